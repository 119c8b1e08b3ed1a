/*
 * Forwards any broadcast it receives, whatever its action, as message 151 to the caller view's
 * handler when that handler is set.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviro.troopim.HandlerHolder;

public class CallHangUpReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        if (HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(151).sendToTarget();
        }
    }
}
