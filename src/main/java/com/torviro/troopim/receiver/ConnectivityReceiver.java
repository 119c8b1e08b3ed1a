package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviro.troopim.Helper.Helper;

/**
 * Registered by NetworkSchedulerService for connectivity and Wi-Fi state broadcasts; tells its
 * listener whether the device is online now.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    public interface ConnectivityReceiverListener {
        void onNetworkConnectionChanged(boolean isConnected);
    }

    private final ConnectivityReceiverListener mConnectivityReceiverListener;

    public ConnectivityReceiver(ConnectivityReceiverListener listener) {
        mConnectivityReceiverListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mConnectivityReceiverListener != null)
            mConnectivityReceiverListener.onNetworkConnectionChanged(Helper.getConnectivityStatus(context));
    }
}
