/*
 * Finds the unread marker's single text view by id once at construction and keeps it for the code
 * that sets its text; nothing here is made clickable.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.TextView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * The marker above the first unread message.
 */
public class UnreadMessageText extends BaseHolder {
    public TextView unread_message_text;

    public UnreadMessageText(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        unread_message_text = itemView.findViewById(R.id.unread_message_text);

    }
}
