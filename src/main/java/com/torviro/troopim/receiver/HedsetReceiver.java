/*
 * Relays wired-headset plug events to the call screens. State 0 sends message 100 and state 1
 * sends message 99, to the video call handler and to the screen share handler, whichever are set.
 * Any other state, including the -1 used when the extra is missing, sends nothing.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviro.troopim.HandlerHolder;

public class HedsetReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // Any other action is ignored. The two handlers are checked separately, so when both are
        // set, each receives the same code.
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)){
            // state 0: unplugged, 1: plugged in
            int state = intent.getIntExtra("state", -1);
            if ( HandlerHolder.videoCallViewer != null) {
                switch (state) {
                    case 0:
                        if ( HandlerHolder.videoCallViewer != null) {
                            HandlerHolder.videoCallViewer.obtainMessage(100).sendToTarget();
                        }
                        break;
                    case 1:
                        if ( HandlerHolder.videoCallViewer != null) {
                            HandlerHolder.videoCallViewer.obtainMessage(99).sendToTarget();
                        }
                        break;
                    default:
                        break;
                }
            }
            if ( HandlerHolder.screenShareViewer != null) {
                switch (state) {
                    case 0:
                        if ( HandlerHolder.screenShareViewer != null) {
                            HandlerHolder.screenShareViewer.obtainMessage(100).sendToTarget();
                        }
                        break;
                    case 1:
                        if ( HandlerHolder.screenShareViewer != null) {
                            HandlerHolder.screenShareViewer.obtainMessage(99).sendToTarget();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
