package com.torviro.troopim.service;

import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.torviro.troopim.socket.AppSocket;

/**
 * From Android O on, runs GallaryService's scans of images, videos and documents as a job.
 */
public class GallaryServiceOreo extends JobIntentService {
    static final int JOB_ID = 654322;
    private GallaryService scanner;

    public static void startJob() {
        enqueueWork(AppSocket.context, GallaryServiceOreo.class, JOB_ID, new Intent());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Made on the main thread, since the scanner's handlers need its looper.
        scanner = GallaryService.withContext(this);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        scanner.onStartCommand(intent, 0, 0);
    }
}
