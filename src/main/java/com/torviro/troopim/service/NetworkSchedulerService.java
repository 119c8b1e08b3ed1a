/*
 * Watches network changes while its scheduled job runs and relays them to whatever parts of the
 * app are currently listening. onStartJob registers a ConnectivityReceiver, built in onCreate with
 * this service as its listener, for connectivity and Wi-Fi state broadcasts, and onStopJob
 * unregisters it. onNetworkConnectionChanged may first start a background socket service when no
 * UI or background handler is published and the app is not in the foreground. When both checks say
 * the device is offline, it clears the shared socket flag and snapshots sync markers into the
 * "com.torviro.troopim_SP" preferences. Three seconds later it re-checks connectivity and sends
 * message 3 or 7 to each non-null handler in HandlerHolder.
 */
package com.torviro.troopim.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.receiver.ConnectivityReceiver;

public class NetworkSchedulerService extends JobService
        implements ConnectivityReceiver.ConnectivityReceiverListener {

    private static final String TAG = NetworkSchedulerService.class.getSimpleName();

    private ConnectivityReceiver mConnectivityReceiver;
    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;
    /**
     * Holds an elapsedRealtime timestamp in milliseconds that throttles storeTheLastSyncMessages
     * to one run per 5000 ms. For example, a run at 10000 blocks a call at 13000 (difference
     * 3000), while a call at 15500 runs and moves the mark. Because the mark starts at 0, the
     * first call runs unless the device booted less than 5 seconds ago.
     */
    public long lastCalledTime = 0;
    JobInfo job = null;

    @Override
    public void onCreate() {
        super.onCreate();
        // This is the same preference file that storeTheLastSyncMessages reopens if this field is
        // still null.
        sharedPreferences = getSharedPreferences("com.torviro.troopim"+"_SP", Context.MODE_PRIVATE);
        mConnectivityReceiver = new ConnectivityReceiver(this);
    }

    @Override
    public boolean onStartJob(JobParameters params) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            // Any registration failure is only printed, and the job is still reported as running.
            registerReceiver(mConnectivityReceiver, filter);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returning true tells JobScheduler that work continues after this method returns, so the
        // job and its receiver stay active until onStopJob or jobFinished.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        try {
            // unregisterReceiver throws if the receiver was never registered, for example after a
            // failed registration, and the catch absorbs that.
            unregisterReceiver(mConnectivityReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Returning true asks JobScheduler to reschedule the job after it is stopped.
        return true;
    }

    @Override
    public void onNetworkConnectionChanged(boolean isConnected) {
        try {
            try {
                // The service is started only when no main UI handler and no background handler
                // are published and the app is not in the foreground. This keeps a second service
                // from starting while one of those is already listening.
                if (HandlerHolder.mainActivityUiHandler == null && !Helper.getInstance().isAppForground(NetworkSchedulerService.this) && HandlerHolder.backgroundservice == null) {
                    if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                        BackgroundServiceForOreo.startJob();
                    } else {
                        Intent service = new Intent(NetworkSchedulerService.this, SocketService.class);
                        startService(service);
                    }
                }
                // The offline path needs both the fresh connectivity check and the reported flag
                // to say disconnected. A reported drop that the fresh check contradicts therefore
                // leaves the socket flag and the stored markers untouched.
                if(!Helper.getConnectivityStatus(getApplicationContext()) && !isConnected){
                    Helper.socket_conneted = false;
                    if(HandlerHolder.serviceSendAttachment != null)
                        HandlerHolder.serviceSendAttachment.obtainMessage(1).sendToTarget();
                    storeTheLastSyncMessages();
                }
                // The Handler binds to the calling thread's looper. After 3000 ms every branch
                // re-reads connectivity instead of relying only on isConnected, so a change that
                // settled during the delay is what gets reported.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (HandlerHolder.serverMaintananceHandler != null && Helper.getConnectivityStatus(NetworkSchedulerService.this.getApplicationContext())) {
                            HandlerHolder.serverMaintananceHandler.obtainMessage(3).sendToTarget();
                        }
                        if (Helper.getConnectivityStatus(NetworkSchedulerService.this.getApplicationContext())) {
                            if (HandlerHolder.signupVerify != null) {
                                HandlerHolder.signupVerify.obtainMessage(3).sendToTarget();
                            }
                        }
                        if (HandlerHolder.applicationHandler != null && Helper.getConnectivityStatus(NetworkSchedulerService.this.getApplicationContext())) {
                            HandlerHolder.applicationHandler.obtainMessage(3).sendToTarget();
                        }
                        if (HandlerHolder.mfaHandler != null && Helper.getConnectivityStatus(NetworkSchedulerService.this.getApplicationContext())) {
                            HandlerHolder.mfaHandler.obtainMessage(3).sendToTarget();
                        }
                        // The caller view always gets a message while its handler is set: 3 when
                        // the fresh check says connected, otherwise 7.
                        if (HandlerHolder.callerView != null && Helper.getConnectivityStatus(NetworkSchedulerService.this.getApplicationContext())) {
                            HandlerHolder.callerView.obtainMessage(3).sendToTarget();
                        }else if(HandlerHolder.callerView != null){
                            HandlerHolder.callerView.obtainMessage(7).sendToTarget();
                        }

                        // The main UI handler takes precedence, and the background handler is
                        // notified only when no main UI handler is published. The main UI handler
                        // gets 7 only when both the parameter and the fresh check say offline.
                        if (HandlerHolder.mainActivityUiHandler != null) {
                            if (!Helper.getConnectivityStatus(NetworkSchedulerService.this.getApplicationContext()) && !isConnected) {
                                if (HandlerHolder.activtyHandler != null) {
                                    HandlerHolder.activtyHandler.obtainMessage(7).sendToTarget();
                                }
                                HandlerHolder.mainActivityUiHandler.sendEmptyMessage(7);
                            }else{
                                HandlerHolder.mainActivityUiHandler.sendEmptyMessage(3);
                                if (HandlerHolder.activtyHandler != null) {
                                    HandlerHolder.activtyHandler.obtainMessage(3).sendToTarget();
                                }
                            }
                        }else if(HandlerHolder.backgroundservice != null){
                            // Either signal counts as connected here, so 7 is sent only when both
                            // the parameter and the fresh check say offline.
                            if(isConnected || Helper.getConnectivityStatus(NetworkSchedulerService.this)){
                                HandlerHolder.backgroundservice.obtainMessage(3).sendToTarget();
                            }else{
                                HandlerHolder.backgroundservice.obtainMessage(7).sendToTarget();
                            }
                        }
                    }
                }, 3000);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Fills in only the markers that are missing: values already stored are left alone, so earlier
     * snapshots are never overwritten.
     */
    private void storeTheLastSyncMessages() {
        try {
            if(SystemClock.elapsedRealtime() - lastCalledTime < 5000)
                return;
            lastCalledTime = SystemClock.elapsedRealtime();
            if(sharedPreferences == null)
                sharedPreferences = getSharedPreferences("com.torviro.troopim"+"_SP", Context.MODE_PRIVATE);
            if(conversationTable == null)
                conversationTable = ConversationTable.getInstance(getApplicationContext());
            String sync_messages_by_time = sharedPreferences.getString("sync_messages_by_time", "");
            String sync_contacts_by_time = sharedPreferences.getString("sync_contacts_by_time", "");
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // A stored marker counts as missing when it is null, blank, or the literal text
            // "null". A string saved from a null value can end up as that literal text.
            if(sync_messages_by_time == null || sync_messages_by_time.trim().isEmpty() || sync_messages_by_time.trim().equals("null") || sync_messages_by_time.trim().length() == 0) {
                editor.putString("sync_messages_by_time", conversationTable.getTheLastUpdateTimeFromDB());
            }
            if(sync_contacts_by_time == null || sync_contacts_by_time.trim().isEmpty() || sync_contacts_by_time.trim().equals("null") || sync_contacts_by_time.trim().length() == 0){
                editor.putString("sync_contacts_by_time", UsersTable.getInstance(getApplicationContext()).getTheLastupdatedTime());
            }
            String db_last_message_id = sharedPreferences.getString("db_last_message_id", "");
            if(db_last_message_id == null || db_last_message_id.trim().isEmpty() || db_last_message_id.trim().equals("null")){
                editor.putString("db_last_message_id", conversationTable.getTheLastMessageId());
            }
            // apply writes all filled-in markers as one asynchronous commit to the preference
            // file.
            editor.apply();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If the service is started with startService rather than as a job, START_NOT_STICKY keeps
        // the system from recreating it after it is killed.
        return START_NOT_STICKY;
    }
}
