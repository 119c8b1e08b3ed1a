/*
 * Handles an incoming call: wakes the screen, starts the ringtone and the call notification, and
 * ends ringing after 30 s or when told to stop. startJob stores the call data in the static object
 * before enqueuing. onHandleWork reads it, registers handler in
 * HandlerHolder.notificationReceiverService and arms the timeout, then returns while the handler
 * and timer keep working on the main thread. For calltype 5 it asks the server for the call's
 * participants over the socket and stops ringing depending on the reply. Stopping sends message 1
 * to the ringtone and foreground handlers in HandlerHolder, clears object and calls stopSelf.
 */
package com.torviro.troopim.service;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.core.app.JobIntentService;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.R;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ScreenWakeupAndNotification extends JobIntentService {

    /**
     * JobIntentService ties work for this class to this id, so every enqueue of
     * ScreenWakeupAndNotification has to use the same value.
     */
    public static final int JOB_ID = 14212;
    public static final String CHANNEL_ID = "com.torviro.troopmessenger";
    public static final String CHANNEL_NAME = "TM call";

    /**
     * Static, so it is shared by all instances and readable through getTheCallObject; each
     * startJob replaces it, so a call enqueued before earlier work runs overwrites the earlier
     * call's data, and the stop paths set it to null.
     */
    static JSONObject object = new JSONObject();
    Timer timer = null;
    int count = 0;
    /**
     * Both are set to the logged-in user id in onHandleWork and are only read for the
     * leave_video_call payload.
     */
    String workspace_id, workspace_userid;

    public static void startJob(Context context, Intent work, JSONObject callingObj) {
        object = callingObj;
        enqueueWork(context, ScreenWakeupAndNotification.class, JOB_ID, work);
    }

    /**
     * An empty object counts as no call, so callers get either real call data or null, never an
     * empty object.
     */
    public static JSONObject getTheCallObject() {
        if (object != null && object.length() > 0) {
            return object;
        } else {
            return null;
        }
    }

    /**
     * Created on the main thread, so messages sent from the socket's acknowledgement callback run
     * their stop work on the main thread.
     */
    Handler handler = new Handler() {
        @SuppressLint("CheckResult")
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 11111 repeats the participants check, which does nothing unless calltype is 5.
                case 11111:
                    if (object != null) {
                        checkCallActiveOrNot(object.optInt("calltype") == 5);
                    }
                    break;
                case 111:
                    changeAudioProfile();
                    break;
                // Full stop, sent either from outside or by the participants check; it also stops
                // the ringtone handler and the foreground service and removes the call
                // notification on API 23 and up.
                case 1:
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (HandlerHolder.ringtoneService != null) {
                        HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();
                    }
                    if (HandlerHolder.forgroundService != null) {
                        HandlerHolder.forgroundService.obtainMessage(1).sendToTarget();
                    }
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
                    object = null;
                    HandlerHolder.notificationReceiverService = null;
                    stopSelf();
                    break;
                // Shows the notification again, but only on API 26 and up.
                case 5:
                    if (Build.VERSION.SDK_INT >= 26) {
                        showNotification("notification", "alarm", ScreenWakeupAndNotification.this);
                    }
                    break;
                case 102:
                    pauseTheMediaPlayer();
                    break;
            }
        }
    };

    /**
     * Returns without arming when there is no call data; rearming cancels the old timer and resets
     * count, so the 30 s window starts over.
     */
    private void setTheTimer() {
        if (object == null) {
            return;
        }
        if (timer == null) {
            timer = new Timer();
        } else {
            if (timer != null) {
                timer.cancel();
                timer = new Timer();
            }
        }
        count = 0;
        // The first tick comes after 1 s and then one each second, each posted to the main looper,
        // so count reaches 30 at about 30 s.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        count++;
                        // At tick 30 ringing ends as for message 1; for a calltype other than 5
                        // the server also gets leave_video_call with user_id, workspace_id and
                        // call_id, but only over a connected socket.
                        if (count == 30) {
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            if (HandlerHolder.ringtoneService != null) {
                                HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();
                            }
                            if (HandlerHolder.forgroundService != null) {
                                HandlerHolder.forgroundService.obtainMessage(1).sendToTarget();
                            }
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");

                            Socket socket = getSocket();
                            if (socket != null) {
                                if (socket.connected()) {
                                    try {
                                        // If another stop path has already cleared object, run
                                        // returns here before stopSelf.
                                        if (object == null) {
                                            return;
                                        }
                                        if (object.optInt("calltype") != 5) {
                                            JSONObject obj = new JSONObject();
                                            obj.put("user_id", workspace_userid);
                                            obj.put("workspace_id", workspace_id);
                                            obj.put("call_id", object.optString("call_id"));
                                            socket.emit("leave_video_call", obj);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                            object = null;
                            stopSelf();
                        } else {
                            // A tick that still arrives after the cancel only repeats stopSelf.
                            if (count > 30) {
                                stopSelf();
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Starts RingtonService as a started service; any failure to start it is printed and ignored.
     */
    public void callRingtoe() {
        try {
            Intent intent = new Intent(this, RingtonService.class);
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the socket from whichever component is registered: the application's socket when the
     * main activity handler is set, otherwise the background service's socket, from
     * BackgroundServiceForOreo on API 26 and up and SocketService below; null when neither is
     * registered or the lookup throws.
     */
    private Socket getSocket() {
        try {
            if (HandlerHolder.mainActivityUiHandler != null)
                return ((AppSocket) getApplication()).getSocketOn();
            else if (HandlerHolder.backgroundservice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    return BackgroundServiceForOreo.getSocketon();
                } else {
                    return SocketService.getSocketOn();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    /**
     * Message 111 just starts the ringtone service again.
     */
    private void changeAudioProfile() {
        callRingtoe();
    }

    /**
     * Sends message 1 to the registered ringtone handler; in RingtonServiceOreo that message
     * releases the player and ends the service.
     */
    private void pauseTheMediaPlayer() {
        if (HandlerHolder.ringtoneService != null) {
            HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();
        }
    }

    /**
     * Nothing is torn down here; the timer and object are cleared by message 1, the timeout tick
     * or onTaskRemoved, and the handler registration only by message 1 or onTaskRemoved.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onHandleWork(@NonNull Intent intent) {

        // Work with no call data ends at once, before anything is registered or started.
        if (object == null || object.length() == 0)
            return;

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        HandlerHolder.notificationReceiverService = handler;
        // The leave sent after 30 s names the logged-in user, as the app's other call events do.
        workspace_userid = workspace_id = AppSocket.loginUserID;

        // Wake locks are taken only while the screen is off, each with a 15 s timeout (15 * 1000L
        // = 15000 ms), so each releases itself; ACQUIRE_CAUSES_WAKEUP turns the screen on and
        // ON_AFTER_RELEASE keeps it on briefly after release.
        if (!powerManager.isInteractive()) {
            powerManager.newWakeLock(
                    PowerManager.FULL_WAKE_LOCK |
                            PowerManager.ACQUIRE_CAUSES_WAKEUP |
                            PowerManager.ON_AFTER_RELEASE
                    , "MH24_SCREENLOCK").acquire(15 * 1000L);
            powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MH24_SCREENLOCK").acquire(15 * 1000L);
        }
        Helper.getInstance().stopMusicPlayer(getApplicationContext());
        try {
            callRingtoe();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // The ringtone is started before this check so that a stop from the participants reply can
        // end it; the notification and timeout follow, and only calltype 5 triggers the check.
        checkCallActiveOrNot(object.optInt("calltype") == 5);
        if (Build.VERSION.SDK_INT >= 26) {
            showNotification("notification", "alarm", ScreenWakeupAndNotification.this);
        }
        setTheTimer();
    }

    /**
     * Removing the task cancels the timer, stops the ringtone handler and clears the call data and
     * the handler registration.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (HandlerHolder.ringtoneService != null) {
            HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();
        }
        object = null;
        HandlerHolder.notificationReceiverService = null;
    }

    @SuppressLint("CheckResult")
    private void checkCallActiveOrNot(boolean videoCall) {
        try {
            if (videoCall) {
                if (getSocket() != null) {
                    if (getSocket().connected()) {
                        JSONObject obj = new JSONObject();
                        obj.put("call_id", object.optString("call_id"));
                        obj.put("user_id", AppSocket.loginUserID);
                        getSocket().emit("get_call_participants", obj, new Ack() {
                            @Override
                            public void call(Object... args) {
                                if (args != null) {
                                    if (args != null) {
                                        if (args.length > 0) {
                                            if (args[0] != null && !args[0].equals("null")) {

                                                if (HandlerHolder.notificationReceiverService != null) {
                                                    HandlerHolder.notificationReceiverService.obtainMessage(1).sendToTarget();
                                                }
                                                if (HandlerHolder.ringtoneService != null) {
                                                    HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();
                                                }
                                                if (HandlerHolder.forgroundService != null) {
                                                    HandlerHolder.forgroundService.obtainMessage(1).sendToTarget();
                                                }

                                            } else {

                                                if (args[1] != null && !args[1].equals("null")) {
                                                    JSONObject jsonObject = (JSONObject) args[1];
                                                    if (jsonObject != null) {
                                                        if (jsonObject.has(AppSocket.loginUserID)) {
                                                            JSONObject jsonObject_user = jsonObject.optJSONObject(AppSocket.loginUserID);
                                                            if (jsonObject_user.optInt("status") != 0) {

                                                                if (HandlerHolder.notificationReceiverService != null) {
                                                                    HandlerHolder.notificationReceiverService.obtainMessage(1).sendToTarget();
                                                                }
                                                                if (HandlerHolder.ringtoneService != null) {
                                                                    HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();
                                                                }
                                                                if (HandlerHolder.forgroundService != null) {
                                                                    HandlerHolder.forgroundService.obtainMessage(1).sendToTarget();
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds user_id to the shared static object, so getTheCallObject later returns it with that
     * key. On API 26 and up ForgroundServiceOreo gets the object itself; below that
     * ForgroundService gets its JSON text as the "data" extra. The callers in this class only call
     * it on API 26 and up, so from them only the first branch runs.
     */
    private void showNotification(String type, String pgmtype,Context context) {
        if(object==null){
            return;
        }
        try{
            object.put("user_id", AppSocket.loginUserID);
        }catch (JSONException e){
            e.printStackTrace();
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ForgroundServiceOreo.startJob(context, new Intent(), object);

        } else {
            Intent intent = new Intent(context, ForgroundService.class);
            intent.putExtra("data", object.toString());
            startService(intent);
        }
        Helper.isCallNotification = true;
    }
    public NotificationManager getNotificationManager(Context context) {
        return Notifcationmanager.getNotifcationManager(context);
    }
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_icon;
    }
    /**
     * Needs API 26; builds a channel under CHANNEL_ID and CHANNEL_NAME with green lights and
     * vibration on, and lockscreen visibility 0, the value of Notification.VISIBILITY_PRIVATE.
     */
    @RequiresApi(api = Build.VERSION_CODES.O)
    public void createChannels(Context context, int importance) {
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, importance);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(0);
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
