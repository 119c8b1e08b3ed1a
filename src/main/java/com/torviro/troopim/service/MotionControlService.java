package com.torviro.troopim.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Service that runs for the length of an audio call; the audio call service starts and stops it.
 */
public class MotionControlService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
