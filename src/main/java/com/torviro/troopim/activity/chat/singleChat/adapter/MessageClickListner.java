package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.view.View;

/**
 * Taps and long taps on a chat row or on one of its views, with the row's adapter position.
 */
public interface MessageClickListner {

    void onMessageClick(View view, int position);

    boolean onMessageLongClick(View view, int position);
}
