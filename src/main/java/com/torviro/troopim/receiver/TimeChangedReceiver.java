/*
 * Relays each broadcast it receives, whatever its action, as a fixed message code to every app
 * handler currently registered in HandlerHolder, skipping those that are null.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.socket.AppSocket;

public class TimeChangedReceiver extends BroadcastReceiver {

    public TimeChangedReceiver(){

    }

    @Override
    public void onReceive(final Context context, final Intent intent) {

        // Handlers are read when the broadcast arrives, so a screen that registers afterwards gets
        // nothing for this change.
        if(HandlerHolder.applicationHandler != null){
            HandlerHolder.applicationHandler.obtainMessage(19).sendToTarget();
        }

        if(HandlerHolder.mainActivityUiHandler != null){
            HandlerHolder.mainActivityUiHandler.sendEmptyMessage(8);
        }

        if(HandlerHolder.conversationHandler != null){
            HandlerHolder.conversationHandler.obtainMessage(28).sendToTarget();
        }

        // skipped when socket opened activity 3 is in the foreground
        if(!(AppSocket.SOCKET_OPENED_ACTIVITY == 3 && Helper.getInstance().isAppForground(context))){
            if(HandlerHolder.newmessageUiHandler != null)
                HandlerHolder.newmessageUiHandler.obtainMessage(15).sendToTarget();
        }

    }

}
