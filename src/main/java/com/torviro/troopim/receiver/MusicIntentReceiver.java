/*
 * Forwards wired-headset plug and unplug broadcasts to whichever call, conference or screen-share
 * screens are active, as Handler messages. onReceive reads the "state" extra, then checks each
 * screen's Helper flag and its handler in HandlerHolder, posting code 100 on unplug and 99 on
 * plug. The checks are independent ifs rather than else-if, so one broadcast can reach several
 * screens at once.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context ctx, Intent intent) {
        // Only headset-plug broadcasts are acted on; any other action falls through with nothing
        // sent.
        if (intent.getAction().equals(Intent.ACTION_HEADSET_PLUG)) {
            // A missing extra yields -1, which lands in the default branch so no handler is
            // messaged.
            int state = intent.getIntExtra("state", -1);
            switch (state) {
                case 0:
                    // headset unplugged
                    if (Helper.isConf && HandlerHolder.videoConferenceHandler != null)
                        HandlerHolder.videoConferenceHandler.obtainMessage(100).sendToTarget();
                    // Each post needs both the flag and a non-null handler, so a flag still set
                    // after its screen's handler was cleared cannot cause a NullPointerException.
                    if (Helper.iscallPreview && HandlerHolder.callPreview != null)
                        HandlerHolder.callPreview.obtainMessage(100).sendToTarget();

                    if (Helper.isInCall && HandlerHolder.callerView != null)
                        HandlerHolder.callerView.obtainMessage(100).sendToTarget();

                    if (Helper.isInAudioCall && HandlerHolder.audioCallViewer != null)
                        HandlerHolder.audioCallViewer.obtainMessage(100).sendToTarget();

                    // The callerView and videoCallViewer checks both use isInCall, so one in-call
                    // state notifies both handlers when both are registered.
                    if (Helper.isInCall && HandlerHolder.videoCallViewer != null)
                        HandlerHolder.videoCallViewer.obtainMessage(100).sendToTarget();

                    if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null)
                        HandlerHolder.screenShareViewer.obtainMessage(100).sendToTarget();
                    break;
                case 1:
                    // headset plugged in
                    if (Helper.isConf && HandlerHolder.videoConferenceHandler != null)
                        HandlerHolder.videoConferenceHandler.obtainMessage(99).sendToTarget();

                    if (Helper.iscallPreview && HandlerHolder.callPreview != null)
                        HandlerHolder.callPreview.obtainMessage(99).sendToTarget();

                    if (Helper.isInCall && HandlerHolder.callerView != null)
                        HandlerHolder.callerView.obtainMessage(99).sendToTarget();

                    if (Helper.isInAudioCall && HandlerHolder.audioCallViewer != null)
                        HandlerHolder.audioCallViewer.obtainMessage(99).sendToTarget();

                    if (Helper.isInCall && HandlerHolder.videoCallViewer != null)
                        HandlerHolder.videoCallViewer.obtainMessage(99).sendToTarget();

                    if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null)
                        HandlerHolder.screenShareViewer.obtainMessage(99).sendToTarget();
                    break;
                // States other than 0 and 1 are ignored.
                default:
            }
        }
    }
}
