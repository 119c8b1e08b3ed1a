/*
 * Relays ringer-mode and volume-change broadcasts to the call screens and services that currently
 * hold a handler in HandlerHolder. A ringer-mode change sends message 111 to at most one preview
 * viewer, checked screen share first, then video, then audio, and also to the call preview and
 * ringtone service. A volume change sends 102 to the screen-share or video viewer when one of
 * those previews is open, otherwise to the call preview, and also to the ringtone and notification
 * service handlers when set.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;

public class BecomingNoisyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent != null) {

			// Actions other than these two are ignored.
			if (intent != null && intent.getAction().equals(AudioManager.RINGER_MODE_CHANGED_ACTION)) {
				if (Helper.isInScreenPreview) {
					if (HandlerHolder.screenShareViewer != null) {
						HandlerHolder.screenShareViewer.obtainMessage(111).sendToTarget();
					}
				} else if (Helper.isInVideoPreview) {
					if (HandlerHolder.videoCallViewer != null) {
						HandlerHolder.videoCallViewer.obtainMessage(111).sendToTarget();
					}
				} else if (Helper.isInAudioPreview) {
					if (HandlerHolder.audioCallViewer != null) {
						HandlerHolder.audioCallViewer.obtainMessage(111).sendToTarget();
					}
				}

				// Checked apart from the three previews above, so the call preview can get 111
				// alongside one of them.
				if (Helper.iscallPreview) {
					if (HandlerHolder.callPreview != null) {
						HandlerHolder.callPreview.obtainMessage(111).sendToTarget();
					}
				}

				if (HandlerHolder.ringtoneService != null) {
					HandlerHolder.ringtoneService.obtainMessage(111).sendToTarget();
				}
			} else if (intent != null && intent.getAction().equals("android.media.VOLUME_CHANGED_ACTION")) {
				if (!Helper.isInScreenPreview && !Helper.isInVideoPreview) {
					if (Helper.iscallPreview) {
						if (HandlerHolder.callPreview != null) {
							HandlerHolder.callPreview.obtainMessage(102).sendToTarget();
						}
					}
				} else {
					if (Helper.isInScreenPreview) {
						if (HandlerHolder.screenShareViewer != null) {
							HandlerHolder.screenShareViewer.obtainMessage(102).sendToTarget();
						}
					} else if (Helper.isInVideoPreview) {
						if (HandlerHolder.videoCallViewer != null) {
							HandlerHolder.videoCallViewer.obtainMessage(102).sendToTarget();
						}
					}

				}

				if (HandlerHolder.ringtoneService != null) {
					HandlerHolder.ringtoneService.obtainMessage(102).sendToTarget();
				}

				if (HandlerHolder.notificationReceiverService != null) {
					HandlerHolder.notificationReceiverService.obtainMessage(102).sendToTarget();
				}
			}
		}
	}
}
