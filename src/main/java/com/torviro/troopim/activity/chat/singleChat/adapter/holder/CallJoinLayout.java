/*
 * Holds the join-call row's button view, found by id in the inflated row, and hands it to the
 * inherited clickable helper along with nothing else in the row.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.TextView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * A row offering to join an ongoing group call.
 */
public class CallJoinLayout extends BaseHolder {
    public TextView tvJoinButton;

    public CallJoinLayout(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        tvJoinButton = itemView.findViewById(R.id.tvJoinButton);
        clickable(tvJoinButton);
    }
}
