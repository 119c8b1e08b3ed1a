/*
 * Keeps the views of a call log row, including the live-call container and a join button, all
 * found by id once at construction and kept in public fields.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.TextView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * A call log row: the call's text and duration, and the live marker of an ongoing call.
 */
public class VideoText extends BaseHolder {
    public TextView calling_time_text;
    public TextView call_duration;
    public View call_text_views;
    public View llLiveText;
    public TextView tvJoinButton;

    /**
     * The constructor only looks these views up; unlike CallJoinLayout it passes none of them, the
     * join button included, to clickable.
     */
    public VideoText(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        calling_time_text = itemView.findViewById(R.id.calling_time_text);
        call_duration = itemView.findViewById(R.id.call_duration);
        call_text_views = itemView.findViewById(R.id.call_text_views);
        llLiveText = itemView.findViewById(R.id.llLiveText);
        tvJoinButton = itemView.findViewById(R.id.tvJoinButton);

    }
}
