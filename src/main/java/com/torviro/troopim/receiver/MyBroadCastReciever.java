/*
 * Relays screen-off broadcasts as message code 102 to the handler of whichever preview screen is
 * active and to the ringtone handler. Screen preview takes precedence over video preview, so at
 * most one preview handler is notified.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;

public class MyBroadCastReciever extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The null check on the action comes before equals, so an intent without an action is
        // skipped.
        if (intent.getAction() != null && intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
            if (Helper.isInScreenPreview) {
                if (HandlerHolder.screenShareViewer != null)
                    HandlerHolder.screenShareViewer.obtainMessage(102).sendToTarget();
            } else if (Helper.isInVideoPreview) {
                if (HandlerHolder.videoCallViewer != null)
                    HandlerHolder.videoCallViewer.obtainMessage(102).sendToTarget();
            }
            // This sits outside the preview branch, so the ringtone handler gets 102 even when no
            // preview is active.
            if (HandlerHolder.ringtoneService != null)
                HandlerHolder.ringtoneService.obtainMessage(102).sendToTarget();
        }
    }
}
