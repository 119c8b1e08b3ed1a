/*
 * Maps each phone-state broadcast to an int state and passes it to onCallStateChanged, which
 * compares it with the previous state to choose the abstract callback a subclass receives. The
 * previous state, start time, direction and number are static, so they carry over between
 * broadcasts even when each one reaches a new receiver instance. An outgoing-call broadcast only
 * stores the dialled number, and the off-hook state that follows reports it.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Date;

/**
 * Turns the phone-state and outgoing-call broadcasts into call events. The state is kept across
 * broadcasts, since each one only tells the new state.
 */
public abstract class PhonecallReceiver extends BroadcastReceiver {

    /**
     * Starts idle, so the first off-hook without ringing counts as an outgoing call.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static boolean isIncoming;
    private static String savedNumber;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_NEW_OUTGOING_CALL.equals(intent.getAction())) {
            savedNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            return;
        }
        String stateStr = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        String number = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
        // Any state string other than off-hook or ringing, including a missing one, is treated as
        // idle.
        int state = TelephonyManager.CALL_STATE_IDLE;
        if (TelephonyManager.EXTRA_STATE_OFFHOOK.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_OFFHOOK;
        } else if (TelephonyManager.EXTRA_STATE_RINGING.equals(stateStr)) {
            state = TelephonyManager.CALL_STATE_RINGING;
        }
        onCallStateChanged(context, state, number);
    }

    protected abstract void onIncomingCallReceived(Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Context ctx, String number, Date start);

    /**
     * Ringing starts an incoming call; off-hook answers it, or starts an outgoing one when it did not
     * ring; idle ends the call, or is a missed call when it only rang.
     */
    public void onCallStateChanged(Context context, int state, String number) {
        // A repeated broadcast of the same state is dropped, so each callback fires once per
        // change.
        if (lastState == state) {
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                // Replaces a number saved from an earlier outgoing broadcast; it is null when the
                // broadcast carries no number.
                savedNumber = number;
                onIncomingCallReceived(context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                // Off-hook straight from idle is an outgoing call: idle, off-hook, idle gives
                // onOutgoingCallStarted and then onOutgoingCallEnded, both with the number from
                // the outgoing-call broadcast.
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(context, savedNumber, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(context, savedNumber, callStartTime);
                }
                break;
            case TelephonyManager.CALL_STATE_IDLE:
                // Ringing then idle gives onIncomingCallReceived and then onMissedCall with the
                // ringing start time; ringing, off-hook, idle instead ends through
                // onIncomingCallEnded, with the start time reset when the call was answered.
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    onMissedCall(context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(context, savedNumber, callStartTime, new Date());
                }
                break;
        }
        // Stored only after the callbacks, so they compared against the earlier state.
        lastState = state;
    }
}
