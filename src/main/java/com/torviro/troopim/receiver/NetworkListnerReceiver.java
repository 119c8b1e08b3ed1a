/*
 * Reacts to connectivity-change broadcasts by starting background socket work when no part of the
 * app is running, saving sync markers when the network is down, and later telling registered
 * handlers about the connection state. The fan-out runs about four seconds after the broadcast: a
 * one-second CountDownTimer whose onFinish posts a Runnable delayed a further three seconds.
 * Connectivity is re-read at that moment, not taken from the broadcast. Most handlers receive code
 * 3 only while connected, and a few also receive 7 while offline.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.NetworkUtil;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.SocketService;

public class NetworkListnerReceiver extends BroadcastReceiver {
    /**
     * Static, so every receiver instance shares it; each broadcast overwrites it and the delayed
     * Runnable reads whichever context was stored last.
     */
    static Context context;
    SharedPreferences sharedPreferences;
    public int TIME_DELAY = 5000;
    /**
     * Holds the elapsedRealtime of the last store that was not throttled; starting at 0 lets the
     * first call through once the device has been up for at least 5 s.
     */
    public long lastCalledTime = 0;
    ConversationTable conversationTable;

    @Override
    public void onReceive(final Context context, Intent intent) {
        NetworkListnerReceiver.context = context;
        // The same preferences file is reopened lazily in storeTheLastSyncMessages if this field
        // is still null there.
        sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        NetworkUtil.getConnectivityStatusString(context);
        // The worker is started only when there is no main UI handler, the app is not in the
        // foreground and no background-service handler is registered, so it is not started while
        // one of these already exists.
        if ((HandlerHolder.mainActivityUiHandler == null) && ! Helper.getInstance().isAppForground(context) && HandlerHolder.backgroundservice == null) {
            // From Android O, background service starts are restricted, so a job is scheduled
            // instead of calling startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                BackgroundServiceForOreo.startJob();
            } else {
                context.startService(new Intent(context, SocketService.class));
            }
        }
        // When offline, the socket flag is cleared, the attachment sender gets code 1 and the
        // current sync markers are saved.
        if (!Helper.getConnectivityStatus(context)) {
            Helper.socket_conneted = false;
            if (HandlerHolder.serviceSendAttachment != null)
                HandlerHolder.serviceSendAttachment.obtainMessage(1).sendToTarget();
            storeTheLastSyncMessages();
        }

        // onTick is empty, so only onFinish matters; the total wait before handlers are notified
        // is 1000 ms plus the 3000 ms post delay.
        new CountDownTimer(1000, 1000) {

            public void onTick(long millisUntilFinished) {
            }

            public void onFinish() {

                // new Handler() binds to the looper of the thread running onFinish, which is where
                // the Runnable later executes.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        // The server-maintenance, signup, application and MFA handlers get 3 when
                        // connected and nothing when offline.
                        if (HandlerHolder.serverMaintananceHandler != null && Helper.getConnectivityStatus(NetworkListnerReceiver.context)) {

                            HandlerHolder.serverMaintananceHandler.obtainMessage(3).sendToTarget();
                        }
                        // The upload service gets 3 when connected and 7 when offline, sent
                        // through sendEmptyMessage.
                        if (Helper.getConnectivityStatus(NetworkListnerReceiver.context) && HandlerHolder.mydeckFileUploadService != null) {
                            HandlerHolder.mydeckFileUploadService.obtainMessage(3).sendToTarget();
                        } else if (HandlerHolder.mydeckFileUploadService != null && !Helper.getConnectivityStatus(NetworkListnerReceiver.context)) {
                            HandlerHolder.mydeckFileUploadService.sendEmptyMessage(7);
                        }

                        // callerView gets 3 when connected and 7 otherwise.
                        if (HandlerHolder.callerView != null && Helper.getConnectivityStatus(NetworkListnerReceiver.context)) {
                            HandlerHolder.callerView.obtainMessage(3).sendToTarget();
                        } else if (HandlerHolder.callerView != null) {
                            HandlerHolder.callerView.obtainMessage(7).sendToTarget();
                        }

                        if (Helper.getConnectivityStatus(NetworkListnerReceiver.context) && HandlerHolder.signupVerify != null) {
                            HandlerHolder.signupVerify.obtainMessage(3).sendToTarget();
                        }

                        if (HandlerHolder.applicationHandler != null && Helper.getConnectivityStatus(NetworkListnerReceiver.context)) {
                            HandlerHolder.applicationHandler.obtainMessage(3).sendToTarget();
                        }

                        if (HandlerHolder.mfaHandler != null && Helper.getConnectivityStatus(NetworkListnerReceiver.context)) {
                            HandlerHolder.mfaHandler.obtainMessage(3).sendToTarget();
                        }

                        // The main UI and background service are alternatives: the background
                        // service is notified only when the main UI handler is null, and
                        // activtyHandler only together with the main UI.
                        if (HandlerHolder.mainActivityUiHandler != null) {
                            if (Helper.getConnectivityStatus(NetworkListnerReceiver.context)) {
                                HandlerHolder.mainActivityUiHandler.sendEmptyMessage(3);

                                if (HandlerHolder.activtyHandler != null)
                                    HandlerHolder.activtyHandler.obtainMessage(3).sendToTarget();
                            } else {
                                HandlerHolder.mainActivityUiHandler.sendEmptyMessage(7);

                                if (HandlerHolder.activtyHandler != null)
                                    HandlerHolder.activtyHandler.obtainMessage(7).sendToTarget();
                            }
                        } else if (HandlerHolder.backgroundservice != null && Helper.getConnectivityStatus(NetworkListnerReceiver.context)) {
                            HandlerHolder.backgroundservice.obtainMessage(3).sendToTarget();
                        } else if (HandlerHolder.backgroundservice != null) {
                            HandlerHolder.backgroundservice.obtainMessage(7).sendToTarget();
                        }
                    }
                }, 3000);
            }
        }.start();
    }

    /**
     * store the last messages updated time if network is unavailable
     */
    private void storeTheLastSyncMessages() {
        try {
            // Example: calls at 10000 ms and 12000 ms elapsed; the second returns early since 2000
            // < 5000.
            if ((SystemClock.elapsedRealtime() - lastCalledTime) < 5000) { // throttle repeated calls
                return;
            }
            // The timestamp is set before the work, so an attempt that throws still blocks further
            // attempts for 5 s.
            lastCalledTime = SystemClock.elapsedRealtime();
            // Either field may be null if this runs on an instance where onReceive has not set
            // them; the static context is used to rebuild them.
            if(sharedPreferences==null)sharedPreferences=context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            if(conversationTable==null)conversationTable=ConversationTable.getInstance(context);
            String LastMessageSyncDB= sharedPreferences.getString("sync_messages_by_time", "");
            String LastcontactSyncDB= sharedPreferences.getString("sync_contacts_by_time", "");
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // Empty, blank or the literal string "null" count as missing; an existing value is
            // kept, so only the first offline save writes the marker.
            if(LastMessageSyncDB==null || LastMessageSyncDB.trim().isEmpty() || LastMessageSyncDB.trim().equals("null") || LastMessageSyncDB.trim().length()==0)
                edit.putString("sync_messages_by_time",conversationTable.getTheLastUpdateTimeFromDB());
            if(LastcontactSyncDB==null || LastcontactSyncDB.trim().isEmpty() || LastcontactSyncDB.trim().equals("null") || LastcontactSyncDB.trim().length()==0){
                UsersTable usersTable = UsersTable.getInstance(context);
                edit.putString("sync_contacts_by_time", usersTable.getTheLastupdatedTime());
            }
            // The last message id follows the same rule and is written only when nothing usable is
            // stored.
            String msgId = sharedPreferences.getString("db_last_message_id", "");
            if(msgId==null || msgId.trim().isEmpty() || msgId.trim().equals("null"))
                edit.putString("db_last_message_id",conversationTable.getTheLastMessageId());
            // All queued puts are written together and asynchronously.
            edit.apply();
        } catch (Exception e) {
            // An exception, for example from a table lookup, skips apply, so none of the queued
            // values are saved on that attempt.
            e.printStackTrace();
        }
    }
}
