/*
 * Tracks screen and unlock broadcasts. Screen off and user present toggle the shared flag
 * Helper.isScreenPresent, and screen on reconnects whichever socket is in use. When no background
 * service is recorded, the application's static socket is reconnected, but only while the stored
 * loginStatus is true. Otherwise the background service's socket is reconnected, chosen by SDK
 * level. The countdown methods share the timer field and write through the preferences cached by
 * onReceive, so onReceive must have run before a countdown finishes.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;

public class ScreenReceiver extends BroadcastReceiver {

    Context context;
    /**
     * Refreshed on every broadcast; the countdown's onFinish writes through this field.
     */
    SharedPreferences sharedPreferences;
    /**
     * Null whenever no countdown is pending.
     */
    CountDownTimer timer = null;

    @Override
    public void onReceive(Context context, Intent intent) {

        sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        this.context = context;

        if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){

            // In this receiver the flag returns to true only on ACTION_USER_PRESENT, after unlock,
            // not on screen on.
            Helper.isScreenPresent = false;

        }else if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){

            SharedPreferences sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);

            if (HandlerHolder.backgroundservice == null) {
                // no background service, reconnect the application socket
                if (sharedPreferences.getBoolean("loginStatus", false)) {
                    if (AppSocket.mSocket != null && !AppSocket.mSocket.connected()) {
                        AppSocket.mSocket.connect();
                    }
                }
            } else {
                // background service running, reconnect its socket
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (BackgroundServiceForOreo.mSocket != null && !BackgroundServiceForOreo.mSocket.connected()) {
                        BackgroundServiceForOreo.mSocket.connect();
                    }
                } else {
                    if (SocketService.mSocket != null && !SocketService.mSocket.connected()) {
                        SocketService.mSocket.connect();
                    }
                }
            }

        }else if(intent.getAction().equals(Intent.ACTION_USER_PRESENT)){

            Helper.isScreenPresent = true;
        }
    }

    /**
     * Cancels and forgets any pending countdown, so a later start runs the full timeout again.
     */
    private void stopTheTimer() {

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void startTheTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }

        // A timeout of 0 disables the countdown; any earlier timer was already cancelled above.
        if(AppSocket.USER_MFA_SESSION_TIME_OUT == 0){
            return;
        }

        // session time out is in minutes
        long timeStamp = AppSocket.USER_MFA_SESSION_TIME_OUT * 60L;

        // Example: a timeout of 5 gives 300 s, so the countdown lasts 300000 ms and ticks every
        // 1000 ms.
        timer = new CountDownTimer(timeStamp * 1000, 1000) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {

                sharedPreferences.edit().putBoolean("ASK_PIN",true).apply();
            }
        }.start();

    }

    /**
     * Lists the three actions onReceive handles, for registering this receiver at runtime.
     */
    public IntentFilter getFilter(){
        final IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        return filter;
    }

}
