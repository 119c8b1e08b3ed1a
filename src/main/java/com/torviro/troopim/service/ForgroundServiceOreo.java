/*
 * Posts an ongoing, high-priority incoming-call notification with Answer and End buttons, built
 * from a JSON call payload. Callers go through startJob, which parks the payload in the static
 * object field and then enqueues the work. onHandleWork registers uiHandler in
 * HandlerHolder.forgroundService, and showNotification creates the channel, builds three intents
 * from the payload and posts notification 4414. Because object is static and is read only when the
 * work runs, a second startJob before the first job runs replaces the payload that job will show.
 * Sending message 1 to the registered handler stops the service.
 */
package com.torviro.troopim.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.receiver.CallAnswerReceiver;
import com.torviro.troopim.receiver.CallRejectReceiver;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class ForgroundServiceOreo extends JobIntentService {

    /**
     * Payload of the call to show, set by startJob and read by showNotification; missing keys give
     * 0 or an empty string through optInt and optString.
     */
    static JSONObject object = new JSONObject();
    /**
     * Set to the application context on each onHandleWork and null until then, so createChannels
     * and showNotification need onHandleWork to have run first.
     */
    Context context;


    /**
     * JobIntentService expects the same job id on every enqueue for this service class.
     */
    public static final int JOB_ID = 12020;
    public static final String CHANNEL_NAME = "TM call";
    /**
     * Shared by createChannels and the builder in showNotification, so the notification is posted
     * on the channel configured there.
     */
    public static final String CHANNEL_ID = "com.torviro.troopmessenger";


    /**
     * The payload must be stored before enqueueWork, because the job reads it from the static
     * field later; onHandleWork does not read the intent's extras.
     */
    public static void startJob(Context context, Intent intent, JSONObject object) {
        ForgroundServiceOreo.object = object;
        enqueueWork(context, ForgroundServiceOreo.class, JOB_ID, intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {


        context = getApplicationContext();

        // Registered before posting so that other code can close the service by sending message 1
        // to HandlerHolder.forgroundService.
        HandlerHolder.forgroundService = uiHandler;
        showNotification();
    }

    /**
     * Drops the foreground state along with its notification and ends the service; in this class
     * it is reached only through uiHandler on message 1.
     */
    private void closeTheservice() {
        stopForeground(true);
        stopSelf();
    }


    /**
     * Created in a field initializer, so it binds to the looper of the thread that constructs the
     * service; any message other than 1 is ignored.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                closeTheservice();
            }
        }
    };


    public void createChannels(Context context, int what) {
        // The android.resource URI is built from the package name and a numeric resource id, the
        // same one showNotification gives the builder as its sound.
        final String ringtonePath =
                "android.resource://" + this.context.getPackageName() + "/2131755019";
        Uri ringtoneUri = Uri.parse(ringtonePath);
        // Once a channel with this id exists, creating it again only updates fields such as its
        // name, so the sound, lights and vibration set below keep their first values until the
        // channel is deleted.
        NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        // Configure the notification channel.
        mChannel.enableLights(true);
        mChannel.enableVibration(true);
        mChannel.setLightColor(Color.GREEN);
        mChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        mChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build();
        mChannel.setSound(ringtoneUri, audioAttributes);
        NotificationManager mNotificationManager = getNotificationManager(context);
        mNotificationManager.createNotificationChannel(mChannel);
    }


    private void showNotification() {

        createChannels(getApplicationContext(), 101);

        RemoteViews notificationView = new RemoteViews(getPackageName(),
                R.layout.layout_custom_notification);
        // True on Android 6.0 and later when overlay permission is missing or either helper
        // permission check fails; on older versions it stays false, and Answer always broadcasts
        // to CallAnswerReceiver.
        boolean Requestlistpermission = false;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.canDrawOverlays(context) || !Helper.getInstance().checkVideoCallPermission(context) || !Helper.getInstance().checkCallStatePermission(context)) {
                Requestlistpermission = true;
            }
        }

        // Opens MainActivity and serves as the content tap, the full-screen intent and, when
        // permissions are missing, the Answer button; it is built from AppSocket.context rather
        // than this service's context.
        Intent pintent = new Intent(AppSocket.context, MainActivity.class);

        pintent.putExtra("user_id", AppSocket.loginUserID);
        // calltype 5 is described by call_type, initiator_id, participants, join_call and call_id;
        // other types send share_user_id and the whole payload as caller_object.
        if (object.optInt("calltype") == 5) {
            pintent.putExtra("call_type", object.optInt("call_type"));
            pintent.putExtra("initiator_id", object.optString("initiator_id"));
            pintent.putExtra("participants", object.optString("participants"));
            pintent.putExtra("join_call", object.optInt("join_call"));
            pintent.putExtra("call_id", object.optString("call_id"));
        } else {
            pintent.putExtra("share_user_id", object.optString("share_user_id"));
            pintent.putExtra("caller_object", object.toString());
        }
        pintent.putExtra("notification", true);
        // Flags map calltype 0 to audio, 1 to video, 2 to screen share, 3 to conference and 5 to
        // call; a missing calltype reads as 0 through optInt, so audiocall becomes true.
        pintent.putExtra("screen_share", object.optInt("calltype") == 2);
        pintent.putExtra("videoconf", object.optInt("calltype") == 3);
        pintent.putExtra("audiocall", object.optInt("calltype") == 0);
        pintent.putExtra("videocall", object.optInt("calltype") == 1);
        pintent.putExtra("fcmnotification", false);
        pintent.putExtra("call", object.optInt("calltype") == 5);
        pintent.putExtra("single_notification", false);
        pintent.putExtra("share", false);
        pintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        // The default text covers calltype 0 and any value not matched below. Example: calltype 5
        // with call_type 2 gives "Video call request from" plus the name, while calltype 2 alone
        // gives "Screen Sharing request from" plus the name.
        String message = "Audio Call request from " + object.optString("name");
        // call type

        if (object.optInt("calltype") == 5) {
            int Callingtype = object.optInt("call_type");
            if (Callingtype == 1) {
                message = "Screen Sharing request from " + object.optString("name");
            } else if (Callingtype == 2) {
                message = "Video call request from " + object.optString("name");
            }
        } else {
            int Callingtype = object.optInt("calltype");
            if (Callingtype == 1) {
                message = "Video Call request from " + object.optString("name");
            } else if (Callingtype == 2) {
                message = "Screen Sharing request from " + object.optString("name");
            } else if (Callingtype == 3) {
                message = "Conference request from " + object.optString("name");
            }
        }


        // Unlike pintent, this broadcast always carries call_id and calltype and takes user_id
        // from the payload rather than from AppSocket.loginUserID.
        Intent inte = new Intent(context, CallAnswerReceiver.class);
        inte.putExtra("user_id", object.optString("user_id"));
        if (object.optInt("calltype") == 5) {
            inte.putExtra("call_type", object.optInt("call_type"));
            inte.putExtra("initiator_id", object.optString("initiator_id"));
            inte.putExtra("participants", object.optString("participants"));
            inte.putExtra("join_call", object.optInt("join_call"));
        } else {
            inte.putExtra("share_user_id", object.optString("share_user_id"));
        }

        inte.putExtra("call_id", object.optString("call_id"));
        inte.putExtra("calltype", object.optInt("calltype"));
        inte.putExtra("notification", true);
        inte.putExtra("screen_share", object.optInt("calltype") == 2);
        inte.putExtra("videoconf", object.optInt("calltype") == 3);
        inte.putExtra("audiocall", object.optInt("calltype") == 0);
        inte.putExtra("videocall", object.optInt("calltype") == 1);
        inte.putExtra("fcmnotification", false);
        inte.putExtra("call", object.optInt("calltype") == 5);
        inte.putExtra("single_notification", false);
        inte.putExtra("share", false);
        PendingIntent mIntentAnswer = PendingIntent.getBroadcast(context, 1235, inte, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent rejintent = new Intent(context, CallRejectReceiver.class);
        rejintent.putExtra("calltype", object.optInt("calltype"));
        rejintent.putExtra("call_type", object.optInt("call_type"));
        if (object.optInt("calltype") == 5) {
            rejintent.putExtra("call_id", object.optString("call_id"));
        } else {
            rejintent.putExtra("share_user_id", object.optString("share_user_id"));
        }
        rejintent.putExtra("user_id", object.optString("user_id"));
        // Answer and End share request code 1235 with FLAG_UPDATE_CURRENT, but their intents name
        // different receiver classes, so they stay two separate PendingIntents; a later call with
        // the same receiver overwrites the earlier extras.
        PendingIntent mIntentReject = PendingIntent.getBroadcast(context, 1235, rejintent, PendingIntent.FLAG_UPDATE_CURRENT);

        notificationView.setTextViewText(R.id.title, " TroopGRIT " + message);

        // Theme 2 gets white title text and every other theme gets the message text color.
        int color = ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.message_text_color);
        notificationView.setTextColor(R.id.title, color);
        notificationView.setOnClickPendingIntent(R.id.tvEnd, mIntentReject);
        PendingIntent pin = PendingIntent.getActivity(context, 0, pintent, PendingIntent.FLAG_UPDATE_CURRENT);
        // With permissions missing, Answer opens MainActivity instead of broadcasting to
        // CallAnswerReceiver; End goes to CallRejectReceiver in both cases.
        if (Requestlistpermission) {
            notificationView.setOnClickPendingIntent(R.id.tvAnswer, pin);
        } else {
            notificationView.setOnClickPendingIntent(R.id.tvAnswer, mIntentAnswer);
        }

        String sound_path = "android.resource://" + context.getPackageName() + "/2131755019";
        Uri sound = Uri.parse(sound_path);

        // Ongoing, not auto-cancelled and in the call category, so the notification stays until it
        // is cancelled; the same custom view serves both the collapsed and the expanded layout.
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle("Troop Messenger call request")
                        .setContentIntent(pin)
                        .setContentText(message)
                        .setSound(sound)
                        .setAutoCancel(false)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setSmallIcon(getNotificationIcon())
                        .setFullScreenIntent(pin, true)
                        .setShowWhen(true)
                        .setOngoing(true)
                        .setCustomContentView(notificationView)
                        .setCustomBigContentView(notificationView)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(NotificationCompat.CATEGORY_CALL);

        // The fixed id 4414 means each new call replaces the previous call notification instead of
        // adding another one.
        getNotificationManager(context).notify(4414, builder.build());

    }

    private int getNotificationIcon() {

        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_icon;

    }

    /**
     * Every channel and notification call in this class goes through this Notifcationmanager
     * lookup.
     */
    public NotificationManager getNotificationManager(Context context) {
        return Notifcationmanager.getNotifcationManager(context);
    }

}
