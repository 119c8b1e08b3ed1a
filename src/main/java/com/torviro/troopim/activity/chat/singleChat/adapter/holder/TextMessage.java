package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * A text message row; it has only the common views.
 */
public class TextMessage extends BaseHolder {

    public TextMessage(View itemView, MessageClickListner listener) {
        super(itemView, listener);

    }
}
