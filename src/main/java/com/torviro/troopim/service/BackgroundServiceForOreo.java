package com.torviro.troopim.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

/**
 * SocketService's work from Android O on, run as a job because a background app may not start a
 * service there: it keeps the socket connected and handles the same background messages.
 */
public class BackgroundServiceForOreo extends JobService {
    private static final int JOB_ID = 1101;
    public static Socket mSocket;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            SocketService.handleBackgroundMessage(msg, BackgroundServiceForOreo.this);
        }
    };

    public static void startJob() {
        JobInfo jobInfo = new JobInfo.Builder(JOB_ID, new ComponentName(AppSocket.context, BackgroundServiceForOreo.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .build();
        JobScheduler jobScheduler = (JobScheduler) AppSocket.context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.schedule(jobInfo);
        }
    }

    public static Socket getSocketon() {
        return mSocket;
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        HandlerHolder.backgroundservice = handler;
        mSocket = SocketService.connect((AppSocket) getApplication());
        // the job stays running to keep the socket until the app opens (what 1)
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        if (HandlerHolder.backgroundservice == handler) {
            HandlerHolder.backgroundservice = null;
        }
        return false;
    }
}
