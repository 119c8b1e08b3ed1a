package com.torviro.troopim.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import org.json.JSONObject;

/**
 * Before Android O the incoming-call payload arrives here serialized in the "data" extra; it is
 * handed to ForgroundServiceOreo's job, which shows the call notification.
 */
public class ForgroundService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            if (intent != null && intent.getStringExtra("data") != null)
                ForgroundServiceOreo.startJob(this, new Intent(), new JSONObject(intent.getStringExtra("data")));
        } catch (Exception e) {
            e.printStackTrace();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
