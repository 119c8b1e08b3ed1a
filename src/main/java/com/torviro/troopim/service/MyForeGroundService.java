/*
 * Keeps the app's process running by promoting this started service to the foreground with a
 * persistent notification. onStartCommand picks a builder by API level. On O and later,
 * startMyOwnForeground creates a silent high-importance channel and posts an ongoing notification
 * with an empty progress bar under id 112233. Older versions go through startForegroundService,
 * which posts a big-text, max-priority notification with a full-screen intent under id 545.
 * nManager doubles as a guard: once a branch has stored a non-null manager, later start commands
 * post nothing new.
 */
package com.torviro.troopim.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.IBinder;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.R;

public class MyForeGroundService extends Service{

    NotificationManager nManager = null;

    NotificationCompat.Builder mBuilder;

    @Override
    public int onStartCommand(Intent intent, int flags, int type) {

        // The unbraced if governs the whole if/else below, so either branch runs only while
        // nManager is still null.
        if (nManager == null)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            }else{
                startForegroundService();
            }

        // START_STICKY asks the system to recreate the service after it is killed; a recreated
        // instance starts with nManager null and posts its notification again.
        return START_STICKY;
    }

    // below code is to start the service as foreground service

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){

        String NOTIFICATION_CHANNEL_ID = "com.torviro.troopim";


        String channelName = "TMONGOING";

        NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        // Clearing the channel sound keeps the high importance level from making a sound each time
        // the notification is posted.
        notificationChannel.setSound(null, null);

        nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.createNotificationChannel(notificationChannel);

        mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle(" Troop GRIT ")
                .setSound(null)
                .setProgress(100, 0, false);

        Notification notification = mBuilder.build();

        startForeground(112233, notification);

    }

    private int getNotificationIcon() {
        // The choice depends only on the version: API 21 and up get ic_notifictation_logo,
        // anything older gets notification_imicon.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_imicon;
    }



    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void startForegroundService() {

        Intent notificationIntent = new Intent();

        int NOTIFICATION_IN_CALL_FLAG_PENDING_INTENT = 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(this, NOTIFICATION_IN_CALL_FLAG_PENDING_INTENT, notificationIntent, 0);

        int NOTIFICATION_ID = 545;
        // The builder takes no channel id; onStartCommand reaches this path only below O, where
        // channels do not exist.
        mBuilder = new NotificationCompat.Builder(this);
        nManager = Notifcationmanager.getNotifcationManager(this);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(" Troop GRIT ");
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(getNotificationIcon());
        Bitmap largeicon = BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_imicon);
        mBuilder.setLargeIcon(largeicon);
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        // Max priority plus a full-screen intent asks pre-O systems to show the notification
        // prominently; the intent itself names no target component.
        mBuilder.setFullScreenIntent(pendingIntent, true);
        Notification notification = mBuilder.build();
        startForeground(NOTIFICATION_ID, notification);

    }
}
