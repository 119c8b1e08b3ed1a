/*
 * A job-queued version of the periodic authorization check. enqueueWork queues work under a fixed
 * job id, and onHandleWork fetches the shared socket and starts a static timer. Every 10 s while
 * logged in, the timer sends the stored access token as "is_authorized", and it wipes preferences
 * and the database when the reply reads "false". On task removal it destroys the application
 * socket unless an attachment upload runs in the foreground, restarts the background socket and
 * location services as needed, and records missing sync markers.
 */
package com.torviro.troopim.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.database.BaseTable;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.Timer;
import java.util.TimerTask;

public class ClosingServiceOreo extends JobIntentService {

    /**
     * Assigned on every onHandleWork and then reused by the timer ticks, which look it up again
     * only while it is null.
     */
    Socket mSocket;
    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;
    private Handler handler;
    /**
     * Static so that a later job instance can still reach and cancel the timer an earlier one
     * started.
     */
    private static Timer timer;
    /**
     * All work for this class is queued under this one id.
     */
    public static final int JOB_ID = 466603;
    /**
     * Same value as the period passed to scheduleAtFixedRate below, which uses its own literal, so
     * changing this alone leaves the interval unchanged.
     */
    public static final long DEFAULT_SYNC_INTERVAL = 10000;

   @Override
    protected void onHandleWork(@NonNull Intent intent) {

     // If the lookup returns null here, each tick retries it.
     mSocket = getSocket();


        // onHandleWork returns right after scheduling. The checks continue on the Timer's own
        // thread, independent of the job, until the next enqueue replaces the timer.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                // Each task calls emitTheEvent on the instance that scheduled it, so it uses that
                // instance's cached socket and preferences.
                emitTheEvent();
            }
        };
        timer.scheduleAtFixedRate(timerTask,0,10000);


    }

    private void emitTheEvent(){

        if(mSocket == null){
            mSocket = getSocket();
        }

        if(sharedPreferences == null){
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }

        // only when the user is logged in
        if (sharedPreferences != null && sharedPreferences.getBoolean("loginStatus", false)) {

            if(mSocket != null && mSocket.connected()){
                try {
                    mSocket.emit("is_authorized", sharedPreferences.getString("access_token", ""), new Ack() {
                        @Override
                        public void call(Object... args) {

                            // The reply is compared as a string: a Boolean false or the text
                            // "false" starts the wipe, and anything else keeps the data.
                            if (args[0] != null && args[0].toString().equals("false")) {
                                clearSharedDataAndDbData();
                            }
                        }
                    });

                } catch (Exception e) {

                    e.printStackTrace();

                }
            }
        }
    }

    private void clearSharedDataAndDbData() {

        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        }

        // Clearing also drops loginStatus, so later ticks read it as false and stop sending the
        // check.
        sharedPreferences.edit().clear().apply();
        BaseTable.getInstance(getApplicationContext()).truncateDataBase();
    }

    private class MyAsyncTask extends AsyncTask<Void,Void,String>{

        @Override
        protected String doInBackground(Void... voids) {
            return null;
        }
    }
    /**
     * Uses the application's socket while the main activity handler is set, and otherwise the
     * background service's socket. When none is found, it clears the activity handler and, if the
     * app is in the background and no background service is recorded, starts one. A socket that is
     * found but disconnected is told to connect, which may finish only after this tick's check.
     */
    private Socket getSocket() {
        try {
            if (HandlerHolder.mainActivityUiHandler != null) {
                // in case , activity is active
                mSocket = ((AppSocket) getApplication()).getSocketOn();
            } else if (HandlerHolder.backgroundservice != null) {
                // get socket from the background service
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mSocket = BackgroundServiceForOreo.getSocketon();
                } else {
                    mSocket = SocketService.getSocketOn();
                }
            }

            if (mSocket == null) {

                // no socket available
                HandlerHolder.mainActivityUiHandler = null;

                // app is not in the foreground
                if (!Helper.getInstance().isAppForground(this)) {
                    // start the service only if it is not running
                    if (HandlerHolder.backgroundservice == null) {
                        // start the service to maintain the socket connection
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            BackgroundServiceForOreo.startJob();
                        } else {
                            startService(new Intent(getApplicationContext(), SocketService.class));
                        }
                    }
                }
            } else {
                if(mSocket != null && !mSocket.connected()){
                    mSocket.connect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mSocket;
    }

    /**
     * Entry point for callers; the queued work is delivered to onHandleWork.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, ClosingServiceOreo.class, JOB_ID, work);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {

            boolean isAttachmentUploadInProgress = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isAttachmentUploadInProgress = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);
            } else {
                isAttachmentUploadInProgress = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);
            }

            // With an upload in the foreground, the application socket stays open; otherwise it is
            // destroyed before the background socket service is started below.
            if (!isAttachmentUploadInProgress) {
                ((AppSocket) getApplication()).socketDestroy();
            }

            startSocketService();
            storeTheLastSyncMessages(getApplicationContext());
            stopSelf();
            super.onTaskRemoved(rootIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // Runs after the try block as well, including when a step above threw.
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Fills each sync marker only when it is missing, blank or the literal "null", keeps real
     * stored values, and writes everything with one apply.
     */
    private void storeTheLastSyncMessages(Context context) {

        try {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            }

            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(getApplicationContext());
            }

            String lastSyncedMessages = sharedPreferences.getString("sync_messages_by_time", "");
            String lastSyncedContacts = sharedPreferences.getString("sync_contacts_by_time", "");

            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (lastSyncedMessages == null || lastSyncedMessages.trim().isEmpty() ||
                    lastSyncedMessages.trim().equals("null") || lastSyncedMessages.trim().length() == 0) {
                editor.putString("sync_messages_by_time", conversationTable.getTheLastUpdateTimeFromDB());
            }

            if (lastSyncedContacts == null || lastSyncedContacts.trim().isEmpty() ||
                    lastSyncedContacts.trim().equals("null") || lastSyncedContacts.trim().length() == 0) {
                editor.putString("sync_contacts_by_time", UsersTable.getInstance(getApplicationContext()).getTheLastupdatedTime());
            }

            // Reuses the variable for the last stored message id.
            lastSyncedMessages = sharedPreferences.getString("db_last_message_id", "");

            if (lastSyncedMessages == null || lastSyncedMessages.trim().isEmpty() || lastSyncedMessages.trim().equals("null")) {
                editor.putString("db_last_message_id", conversationTable.getTheLastMessageId());
            }

            editor.apply();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    /**
     * Does nothing while the app is in the foreground. Otherwise it starts the background socket
     * service, on Oreo and later without first checking whether it runs. It then starts or updates
     * the location service according to the stored tracking list.
     */
    public void startSocketService() {

        try {
            try {
                if (!Helper.getInstance().isAppForground(getApplicationContext())) {
                    // initialise
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        BackgroundServiceForOreo.startJob();
                    } else {
                        if (!isMyServiceRunning(SocketService.class)) {
                            startService(new Intent(this, SocketService.class));
                        }
                    }

                    // start the location service only when users are being tracked
                    SharedPreferences sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                    String trackUsers = sharedPreferences.getString("location_tracking_users_array", "");

                    // Example: "[]" loses its brackets and leaves length 0, so it counts as no
                    // tracked users and the else branch runs; "[7]" leaves "7", length 1, so
                    // tracking continues.
                    if (trackUsers != null && !trackUsers.trim().isEmpty() && !trackUsers.equals("null") && trackUsers.replace("[", "").replace("]", "").length() > 0) {

                        // check for the location service
                        if (!Helper.getInstance().isMyServiceRunning(LocationService.class, this)) {

                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                // Oreo and later need startForegroundService to start a service
                                // while the app is in the background.
                                startForegroundService(new Intent(this, LocationService.class));
                            } else {
                                startService(new Intent(this, LocationService.class));
                            }

                        } else {
                            // updating the tracking users
                            if (HandlerHolder.locationServiceUiHandler != null) {
                                // Message 1 goes to a location service that is already running;
                                // message 0 below goes out when the tracking list is empty.
                                HandlerHolder.locationServiceUiHandler.obtainMessage(1).sendToTarget();
                            }
                        }
                    } else {
                        if (HandlerHolder.locationServiceUiHandler != null) {
                            HandlerHolder.locationServiceUiHandler.obtainMessage(0).sendToTarget();
                        }
                    }
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Used for the pre-Oreo SocketService check. It scans running services by class name and gives
     * false when the manager is missing or the lookup throws.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        try {
            ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);

            if (manager != null) {
                for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
                    if (serviceClass.getName().equals(service.service.getClassName())) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


}
