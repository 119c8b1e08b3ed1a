package com.torviro.troopim.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service of a one-to-one video call. The other call services stop it when they take over.
 */
public class VideoCallingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
