/*
 * A started service that checks authorization every 10 s while the stored loginStatus is true. It
 * sends the stored access token over the shared socket as "is_authorized", and when the reply's
 * first argument reads "false" it wipes all preferences and truncates the local database.
 * getSocket takes the application's socket while the main activity handler is set, or else the
 * background service's socket, and starts that service in the background when neither is
 * available. On task removal it destroys the application socket unless an attachment upload runs
 * in the foreground, records missing sync markers and stops.
 */
package com.torviro.troopim.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;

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

public class ClosingService extends Service {

    /**
     * Reused on every tick once it is non-null; getSocket is called again only while this is still
     * null.
     */
    Socket mSocket;
    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;
    /**
     * One timer per instance; it is replaced on each start command and cancelled in onDestroy.
     */
    Timer timer;

    public void startSocketService(){

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The first check runs at once, then every 10 s. Each start command replaces the previous
        // timer, so only one check loop runs. START_STICKY asks the system to restart the
        // service after it is killed.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TimerTask timerTask = new TimerTask() {
            @Override
            public void run() {
                emitTheEvent();
            }
        };
        timer.scheduleAtFixedRate(timerTask,0,10000);

        return START_STICKY;
    }

    private void emitTheEvent(){

        if(mSocket == null){
            mSocket = getSocket();
        }

        if(sharedPreferences == null){
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP",MODE_PRIVATE);
        }

        // only when the user is logged in
        if(sharedPreferences != null && sharedPreferences.getBoolean("loginStatus",false)){
            if(mSocket != null && mSocket.connected()){
                try {
                    // A missing token is sent as an empty string; the reply arrives later through
                    // the Ack, not as a return value.
                    mSocket.emit("is_authorized", sharedPreferences.getString("access_token", ""), new Ack() {
                        @Override
                        public void call(Object... args) {
                            // The reply is compared by its string form, so a Boolean false and the
                            // text "false" both trigger the wipe; true or any other value leaves
                            // the data in place.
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

    /**
     * Clearing also removes loginStatus, which then reads false, so later ticks stop emitting
     * until a new login stores it again.
     */
    private void clearSharedDataAndDbData() {

        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        }

        sharedPreferences.edit().clear().apply();
        BaseTable.getInstance(getApplicationContext()).truncateDataBase();
    }

    /**
     * Sets the field as well as returning it. It returns null when no source has a socket, and the
     * next tick tries again.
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
                    // connect() only starts connecting, so the caller's connected() check on this
                    // tick may still be false, and the first emit can come a tick later.
                    mSocket.connect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return mSocket;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {

            // The upload service class differs by SDK level, so the check looks for the one this
            // device would run.
            boolean isAttachmentUploadInProgress = false;

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isAttachmentUploadInProgress = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);
            } else {
                isAttachmentUploadInProgress = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);
            }

            // keep the socket while an attachment upload is running
            if (!isAttachmentUploadInProgress) {
                ((AppSocket) getApplication()).socketDestroy();
            }

            // Sync markers are written after the socket is torn down. stopSelf then ends the
            // service, and onDestroy cancels the timer.
            startSocketService();
            storeTheLastSyncMessages(getApplicationContext());
            stopSelf();
            super.onTaskRemoved(rootIntent);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills each of three markers only when it is missing, blank or the literal text "null", and
     * keeps a real stored value. Example: a "sync_messages_by_time" holding "null" is replaced
     * with the conversation table's last update time, while a stored time stays as it is.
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

            // One editor, applied once, so all filled markers are written together.
            SharedPreferences.Editor editor = sharedPreferences.edit();

            if (lastSyncedMessages == null || lastSyncedMessages.trim().isEmpty() ||
                    lastSyncedMessages.trim().equals("null") || lastSyncedMessages.trim().length() == 0) {
                editor.putString("sync_messages_by_time", conversationTable.getTheLastUpdateTimeFromDB());
            }

            if (lastSyncedContacts == null || lastSyncedContacts.trim().isEmpty() ||
                    lastSyncedContacts.trim().equals("null") || lastSyncedContacts.trim().length() == 0) {
                editor.putString("sync_contacts_by_time", UsersTable.getInstance(getApplicationContext()).getTheLastupdatedTime());
            }

            // The variable is reused here for the last stored message id.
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
     * Matches running services by class name; a missing ActivityManager or any exception gives
     * false.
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
