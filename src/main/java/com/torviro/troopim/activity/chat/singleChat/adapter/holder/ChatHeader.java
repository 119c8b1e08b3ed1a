/*
 * Looks up a header row's label text view and five plain views by id once, when the holder is
 * built, and keeps them in public fields for the code that fills the row; none of them is passed
 * to clickable.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.TextView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * 
 */
public class ChatHeader extends BaseHolder {
    public TextView chatNotificationLable;
    public View first_view_wrapper;
    public View second_view_wrapper;
    public View textview_wrapper;
    public View view_show;
    public View view_show_right;

    public ChatHeader(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        // findViewById returns null for an id the inflated layout lacks, so any of these fields
        // can be null for such a layout.
        chatNotificationLable = itemView.findViewById(R.id.chatNotificationLable);
        first_view_wrapper = itemView.findViewById(R.id.first_view_wrapper);
        second_view_wrapper = itemView.findViewById(R.id.second_view_wrapper);
        textview_wrapper = itemView.findViewById(R.id.textview_wrapper);
        view_show = itemView.findViewById(R.id.view_show);
        view_show_right = itemView.findViewById(R.id.view_show_right);

    }
}
