/*
 * Turns phone-call events reported by the PhonecallReceiver base into handler messages for the
 * app's own call screens. Each callback sends 55 to the conversation handler, or to the new-chat
 * handler for a missed call, then one code per event to the audio, video and screen-share viewers
 * whose call or preview flag is set: 115 for an incoming call received, 120 answered, 116 outgoing
 * started, 118 outgoing ended and 117 incoming ended or missed. The checks are independent, so
 * several viewers can receive the same event.
 */
package com.torviro.troopim.receiver;

import android.content.Context;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;

import java.util.Date;

public class CallReceiver extends PhonecallReceiver {

    @Override
    protected void onIncomingCallReceived(Context ctx, String number, Date start) {

        if (HandlerHolder.conversationHandler != null) {
            HandlerHolder.conversationHandler.obtainMessage(55).sendToTarget();
        }
        // Video viewers follow isInCall and screen-share viewers isScreenShare, each also while
        // its preview flag is set; a null handler just skips that viewer.
        if (Helper.isInAudioCall || Helper.isInAudioPreview) {
            if (HandlerHolder.audioCallViewer != null) {
                HandlerHolder.audioCallViewer.obtainMessage(115).sendToTarget();
            }
        }

        if (Helper.isInCall || Helper.isInVideoPreview) {
            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(115).sendToTarget();
            }
        }

        if (Helper.isScreenShare || Helper.isInScreenPreview) {
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(115).sendToTarget();
            }
        }
    }

    @Override
    protected void onIncomingCallAnswered(Context ctx, String number, Date start) {

        if (HandlerHolder.conversationHandler != null) {
            HandlerHolder.conversationHandler.obtainMessage(55).sendToTarget();
        }
        if (Helper.isInAudioCall || Helper.isInAudioPreview) {
            if (HandlerHolder.audioCallViewer != null) {
                HandlerHolder.audioCallViewer.obtainMessage(120).sendToTarget();
            }
        }

        if (Helper.isInCall || Helper.isInVideoPreview) {
            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(120).sendToTarget();
            }
        }

        if (Helper.isScreenShare || Helper.isInScreenPreview) {
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(120).sendToTarget();
            }
        }
    }

    @Override
    protected void onIncomingCallEnded(Context ctx, String number, Date start, Date end) {

        if (HandlerHolder.conversationHandler != null) {
            HandlerHolder.conversationHandler.obtainMessage(55).sendToTarget();
        }

        if (Helper.isInAudioCall || Helper.isInAudioPreview) {
            if (HandlerHolder.audioCallViewer != null) {
                HandlerHolder.audioCallViewer.obtainMessage(117).sendToTarget();
            }
        }

        if (Helper.isInCall || Helper.isInVideoPreview) {
            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(117).sendToTarget();
            }
        }

        if (Helper.isScreenShare || Helper.isInScreenPreview) {
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(117).sendToTarget();
            }
        }
    }

    @Override
    protected void onOutgoingCallStarted(Context ctx, String number, Date start) {

        if (HandlerHolder.conversationHandler != null) {
            HandlerHolder.conversationHandler.obtainMessage(55).sendToTarget();
        }

        if (Helper.isInAudioCall || Helper.isInAudioPreview) {
            if (HandlerHolder.audioCallViewer != null) {
                HandlerHolder.audioCallViewer.obtainMessage(116).sendToTarget();
            }
        }

        if (Helper.isInCall || Helper.isInVideoPreview) {
            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(116).sendToTarget();
            }
        }

        if (Helper.isScreenShare || Helper.isInScreenPreview) {
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(116).sendToTarget();
            }
        }
    }

    @Override
    protected void onOutgoingCallEnded(Context ctx, String number, Date start, Date end) {

        if (HandlerHolder.conversationHandler != null) {
            HandlerHolder.conversationHandler.obtainMessage(55).sendToTarget();
        }
        if (Helper.isInAudioCall || Helper.isInAudioPreview) {
            if (HandlerHolder.audioCallViewer != null) {
                HandlerHolder.audioCallViewer.obtainMessage(118).sendToTarget();
            }
        }

        if (Helper.isInCall || Helper.isInVideoPreview) {
            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(118).sendToTarget();
            }
        }

        if (Helper.isScreenShare || Helper.isInScreenPreview) {
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(118).sendToTarget();
            }
        }
    }

    @Override
    protected void onMissedCall(Context ctx, String number, Date start) {

        if (HandlerHolder.newchatUiHandler != null) {
            HandlerHolder.newchatUiHandler.obtainMessage(55).sendToTarget();
        }

        if (Helper.isInAudioCall || Helper.isInAudioPreview) {
            if (HandlerHolder.audioCallViewer != null) {
                HandlerHolder.audioCallViewer.obtainMessage(117).sendToTarget();
            }
        }

        if (Helper.isInCall || Helper.isInVideoPreview) {
            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(117).sendToTarget();
            }
        }

        if (Helper.isScreenShare || Helper.isInScreenPreview) {
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(117).sendToTarget();
            }
        }
    }
}
