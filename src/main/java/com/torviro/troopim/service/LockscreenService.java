package com.torviro.troopim.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Runs while a call preview is shown: the keyguard stays off so the call can be taken on a locked
 * device, and comes back when the service stops.
 */
public class LockscreenService extends Service {

    KeyguardManager.KeyguardLock keyguardLock;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (keyguardLock == null) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            keyguardLock = keyguardManager.newKeyguardLock("troopim_call");
            keyguardLock.disableKeyguard();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();
            keyguardLock = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
