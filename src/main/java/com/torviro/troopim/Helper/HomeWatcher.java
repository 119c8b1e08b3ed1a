/*
 * Listens for the system's close-system-dialogs broadcast and turns its reason extra into listener
 * calls: "homekey" for a home press and "recentapps" for a long press. The listener must be set
 * before startWatch, because setting it is what creates the receiver, and startWatch registers
 * nothing without one. stopWatch unregisters the receiver and ignores the error raised when it was
 * never registered.
 */
package com.torviro.troopim.Helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * Tells its listener when the home key is pressed or long-pressed, from the system's
 * close-system-dialogs broadcast and its "reason" extra.
 */
public class HomeWatcher {
    private final Context mContext;
    private final IntentFilter mFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener mListener;
    private InnerReceiver mReceiver;

    public HomeWatcher(Context context) {
        mContext = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        mListener = listener;
        mReceiver = new InnerReceiver();
    }

    public void startWatch() {
        if (mReceiver != null) {
            mContext.registerReceiver(mReceiver, mFilter);
        }
    }

    public void stopWatch() {
        if (mReceiver != null) {
            try {
                mContext.unregisterReceiver(mReceiver);
            } catch (IllegalArgumentException ignored) {
                // not registered
            }
        }
    }

    class InnerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra("reason");
            // A broadcast with no reason, or one arriving before a listener is set, is ignored;
            // any reason other than the two below triggers nothing.
            if (reason == null || mListener == null) return;
            if (reason.equals("homekey")) {
                mListener.onHomePressed();
            } else if (reason.equals("recentapps")) {
                mListener.onHomeLongPressed();
            }
        }
    }
}
