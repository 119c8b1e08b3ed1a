/*
 * Turns Bluetooth adapter and device-link broadcasts into the shared flags Helper.blueToothOn and
 * Helper.bluetoothDeviceConnected, and into connected or not-connected messages for the call,
 * conference and screen-share handlers held in HandlerHolder. Adapter-off notifies at once. A
 * device connect notifies from a short-lived thread after 4 s, and a disconnect after 2 s.
 * Handlers are read when the message is sent, so a handler registered during the delay is still
 * reached.
 */
package com.torviro.troopim.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;

import java.util.concurrent.TimeUnit;

public class BluetoothHeadsetBroadcastReceiver extends BroadcastReceiver {


    @Override
    public void onReceive(Context context, Intent intent) {

        // A broadcast without an action is ignored before any flag changes.
        if (intent == null || intent.getAction() == null) {
            return;
        }

        // The three checks below are separate ifs, but an action matches at most one of them.
        String action = intent.getAction();

        // message 1612126: bluetooth not connected, 1612127: bluetooth connected
        if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
            // ERROR is the default for a missing extra; it matches no case below, so neither flag
            // changes.
            int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
            // Transitional states such as turning on or turning off fall through the switch and
            // change nothing.
            switch (state) {
                case BluetoothAdapter.STATE_OFF:

                    Helper.blueToothOn = false;

                    if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(1612126).sendToTarget();
                    }

                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(1612126).sendToTarget();
                    }

                    if (HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(1612126).sendToTarget();
                    }

                    if (HandlerHolder.videoConferenceHandler != null) {
                        HandlerHolder.videoConferenceHandler.obtainMessage(1612126).sendToTarget();
                    }

                    if (HandlerHolder.callerView != null) {
                        HandlerHolder.callerView.obtainMessage(1612126).sendToTarget();
                    }

                    break;
                // Adapter-on only sets the flag; this receiver tells the views "connected" only
                // after a device link arrives.
                case BluetoothAdapter.STATE_ON:
                    Helper.blueToothOn = true;
                    break;
            }
        }

        // Runs on its own thread because onReceive runs on the main thread, and sleeping there
        // would block it. The flags change at once; the views are told 4 s later if the device is
        // still connected.
        if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        // Both flags are set before the sleep, so code that reads them sees the
                        // link as up during the 4 s wait.
                        Helper.blueToothOn = true;
                        Helper.bluetoothDeviceConnected = true;
                        TimeUnit.MILLISECONDS.sleep(4000);
                        // A disconnect during the wait clears this flag, which drops this
                        // notification.
                        if (!Helper.bluetoothDeviceConnected) {
                            return;
                        }

                        if (HandlerHolder.callerView != null) {
                            HandlerHolder.callerView.obtainMessage(1612127).sendToTarget();
                        }

                        if (HandlerHolder.videoCallViewer != null) {
                            HandlerHolder.videoCallViewer.obtainMessage(1612127).sendToTarget();
                        }

                        if (HandlerHolder.screenShareViewer != null) {
                            HandlerHolder.screenShareViewer.obtainMessage(1612127).sendToTarget();
                        }


                        if (HandlerHolder.audioCallViewer != null) {
                            HandlerHolder.audioCallViewer.obtainMessage(1612127).sendToTarget();
                        }
                        if (HandlerHolder.videoConferenceHandler != null) {
                            HandlerHolder.videoConferenceHandler.obtainMessage(1612127).sendToTarget();
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }

        if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {

            // Worked order: connect at 0 s, disconnect at 1 s, connect again at 2 s. The
            // disconnect message goes out at 3 s. At 4 s and 6 s the flag reads true, so both
            // connect threads send the connected message.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Helper.blueToothOn = false;
                        // Clearing this flag gates any connect thread that is still waiting.
                        Helper.bluetoothDeviceConnected = false;
                        // Messages follow their delays, not the broadcast order. A disconnect
                        // within 2 s of a connect reaches the views first, and the connect message
                        // is then skipped unless the device has connected again.
                        TimeUnit.MILLISECONDS.sleep(2000);
                        if (HandlerHolder.callerView != null) {
                            HandlerHolder.callerView.obtainMessage(1612126).sendToTarget();
                        }

                        if (HandlerHolder.videoCallViewer != null) {
                            HandlerHolder.videoCallViewer.obtainMessage(1612126).sendToTarget();
                        }

                        if (HandlerHolder.screenShareViewer != null) {
                            HandlerHolder.screenShareViewer.obtainMessage(1612126).sendToTarget();
                        }

                        if (HandlerHolder.audioCallViewer != null) {
                            HandlerHolder.audioCallViewer.obtainMessage(1612126).sendToTarget();
                        }
                        if (HandlerHolder.videoConferenceHandler != null) {
                            HandlerHolder.videoConferenceHandler.obtainMessage(1612126).sendToTarget();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }
}
