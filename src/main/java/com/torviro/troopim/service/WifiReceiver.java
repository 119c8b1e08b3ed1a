/*
 * Forwards Wi-Fi connection changes to the app's registered handlers: a connected network is sent
 * as message 3 and a disconnected one as message 7. The server-maintenance and signup-verify
 * handlers receive only the connected message.
 */
package com.torviro.troopim.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.torviro.troopim.HandlerHolder;

public class WifiReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Broadcasts without network info are ignored entirely.
        NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        if (networkInfo != null) {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo info = manager.getConnectionInfo();
            String ssid = info.getSSID();
            if (HandlerHolder.serverMaintananceHandler != null) {
                if (networkInfo.isConnected()) {
                    HandlerHolder.serverMaintananceHandler.obtainMessage(3).sendToTarget();
                }
            }
            if (networkInfo.isConnected()) {
                if (HandlerHolder.signupVerify != null) {
                    HandlerHolder.signupVerify.obtainMessage(3).sendToTarget();
                }
            }
            // Exactly one branch runs: if the main activity's UI handler exists, it and the
            // activity handler are notified; otherwise the background-service handler is notified.
            if (HandlerHolder.mainActivityUiHandler != null) {
                if (networkInfo.isConnected()) {
                    HandlerHolder.mainActivityUiHandler.sendEmptyMessage(3);
                    if (HandlerHolder.activtyHandler != null) {
                        HandlerHolder.activtyHandler.obtainMessage(3).sendToTarget();
                    }
                } else {
                    if (HandlerHolder.activtyHandler != null) {
                        HandlerHolder.activtyHandler.obtainMessage(7).sendToTarget();
                    }
                    HandlerHolder.mainActivityUiHandler.sendEmptyMessage(7);
                }
            } else if (HandlerHolder.backgroundservice != null) {
                if (networkInfo.isConnected()) {
                    HandlerHolder.backgroundservice.obtainMessage(3).sendToTarget();
                } else {
                    HandlerHolder.backgroundservice.obtainMessage(7).sendToTarget();
                }
            }
        }
    }
}
