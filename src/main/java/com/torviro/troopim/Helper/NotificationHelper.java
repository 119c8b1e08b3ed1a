/*
 * Builds and posts the app's Android notifications: one notification per chat conversation plus a
 * group summary, a single combined chat notification on releases before Android 7, burnout and
 * live-tracking request notices, and incoming-call notifications with Answer and End buttons. For
 * chat, sendNotification or sendNotifications first checks the login, restore and notification
 * settings in SharedPreferences. sendNotifictionNew then reads unread messages from
 * ConversationTable, turns each conversation into a Notifications object and hands the list to
 * pushNotificationNew, which picks the grouped path on Android 7 and later or showBelowMarshmallow
 * before it. The class is a process-wide singleton, so its fields are shared by every caller,
 * including the cached preferences, the ConversationTable and the last-post timestamps that keep
 * repeat alerts quiet. A call notification stores the call in Helper.callObject, and while that is
 * set clearNotifications cancels nothing.
 */
package com.torviro.troopim.Helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.app.RemoteInput;
import androidx.core.content.ContextCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.ChatAdapter;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.model.Notifications;
import com.torviro.troopim.receiver.CallAnswerReceiver;
import com.torviro.troopim.receiver.CallRejectReceiver;
import com.torviro.troopim.receiver.NotificationBroadcastReceiver;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.RingtonService;
import com.torviro.troopim.service.RingtonServiceOreo;
import com.torviro.troopim.service.ScreenWakeupAndNotification;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NotificationHelper {

    /**
     * Cached preferences handle. sendNotifictionNew sets it on every pass and the call methods set
     * it only when it is still null. showMarshmallowAboveNotifications writes through it, so it
     * must be set before that method runs.
     */
    SharedPreferences sharedPreferences = null;
    /**
     * Holds the elapsedRealtime of the last post by showBelowMarshmallow. A post that arrives less
     * than 10 ms after it gets its sound cleared.
     */
    public long mLastClickTime = 0;
    public long mLastClickTime1 = 0;
    public long mLastClickTimed = 0;
    public long mLastClickTimeBurnout = 0;
    /**
     * Static, so it lasts for the whole process. The first showBelowMarshmallow post after start
     * is built with setOnlyAlertOnce(true) and sets this to false; later posts use the time-window
     * rule instead.
     */
    static boolean isFirstTime = true;
    static boolean isVibrateFirstTime = true;

    /**
     * Created once when the class loads. getInstance hands this same object to every caller, so
     * all instance fields below act as shared state across services and activities.
     */
    private static NotificationHelper ourInstance = new NotificationHelper();


    public static NotificationHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new NotificationHelper();
        }
        return ourInstance;
    }


    /**
     * Private, so getInstance is the only way to obtain the object.
     */
    private NotificationHelper() {
    }

    /**
     * On each connectivity broadcast, stores the current connected flag. It also stores the
     * wall-clock time of the change, but only when the flag differs from the stored one.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(final Context context, final Intent intent) {
            String action = intent.getAction();
            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                // Connected means an active Wi-Fi or mobile network, as decided by
                // getConnectivityStatus.
                final boolean status = getConnectivityStatus(context);
                Date date = new Date();
                long millis = date.getTime();
                SharedPreferences sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                // Defaults to false. Before any value is stored, a first connected event therefore
                // records a connect time, while a first disconnected event records no time.
                boolean networkConnectedStatus = sharedPreferences.getBoolean("networked_connected_status", false);

                if (status) {
                    // Example: stored false and now true writes networked_connected_time_in_mills.
                    // Stored true and still true writes no time at all.
                    if (networkConnectedStatus != status) {
                        sharedPreferences.edit().putLong("networked_connected_time_in_mills", millis).apply();
                    }
                } else {
                    if (networkConnectedStatus != status) {
                        sharedPreferences.edit().putLong("networked_disconnected_time_in_mills", millis).apply();
                    }
                }

                // Written on every event after the time, so the next broadcast compares against
                // this one.
                sharedPreferences.edit().putBoolean("networked_connected_status", status).apply();
            }
        }
    };

    public static final String CHANNEL_GROUP_NAME = "Group Notifications";
    public static final String CHANNEL_ONE_NAME = "troopgrit one";
    public static final String CHANNEL_TWO_ID = "com.torviro.troopgrit.group";
    /**
     * Message channel id. It is used by createChannels(context, int), by every chat and request
     * builder and by the call builder in sendCallNotificationforBelowOreo.
     */
    public static final String CHANNEL_ID = "com.torviro.troopim";
    public static final String CHANNEL_NAME = "Message Notifications";
    /**
     * Shared id for every conversation notification and for the summary. They are told apart only
     * by their tag: entityId_entity for a conversation and "troopim" for the summary.
     */
    public static final int CHAT_NOTIFICATION_ID = 3;
    public static final int CALL_NOTIFICATION_ID = 311212;
    public static final String PRIMARY_CHANNEL = "default";
    public static final String SECONDARY_CHANNEL = "second";

    private NotificationManager mNotificationManager;
    NotificationManager notificationManager;
    /**
     * Loaded on first use by the chat and request methods.
     */
    ConversationTable conversationTable;

    /**
     * Rebuilds the chat notifications from the unread messages in ConversationTable, one
     * Notifications per user or group conversation, then posts them, or clears everything when
     * none remain. playTone is passed on unchanged. fromMessageService skips the same-time check
     * and, with a service context, marks the post as coming from a service. Any exception is
     * caught and printed here, so a failure stops the rebuild with nothing posted after that
     * point.
     */
    public void sendNotifictionNew(Context context, boolean playTone, boolean fromMessageService) {

        try {

            // Nothing at all is done while SOCKET_OPENED_ACTIVITY is 3.
            if (AppSocket.SOCKET_OPENED_ACTIVITY != 3)  {

                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(context);
                }

                // Starts true, so the rebuild runs unless the time check below says otherwise.
                // After the build this variable is reused with a different meaning: whether the
                // post came from a service.
                boolean isGettingFromService = true;
                // The company count decides whether group lines built before Android 7 carry the
                // company name.
                int comapanyCount = Helper.getInstance().companiesCount(context);
                List<Notifications> notificationsList = new ArrayList<>();

                String maxMessageCreatedAt = conversationTable.getMaxMessageCreatedAt(AppSocket.loginUserID);
                String NoticationCretedTime = sharedPreferences.getString("notification_created_time", "");

                // The check runs only for calls that are not from the message service, and only
                // when both times are non-blank and not the text "null". In every other case the
                // rebuild runs.
                if (!fromMessageService && NoticationCretedTime != null && !NoticationCretedTime.trim().isEmpty() && !NoticationCretedTime.trim().equals("null") && maxMessageCreatedAt != null && !maxMessageCreatedAt.trim().isEmpty() && !maxMessageCreatedAt.trim().equals("null")) {
                    // The rebuild is skipped when checkTheSameORdifferent returns true for the
                    // newest message time and the time saved by the previous rebuild.
                    isGettingFromService = !Helper.getInstance().checkTheSameORdifferent(maxMessageCreatedAt, NoticationCretedTime);
                }
                if (isGettingFromService) {

                    // Expected to hold a "user" object and a "group" object, each mapping a
                    // conversation key to its array of messages. A null result leaves the list
                    // empty, which clears the notifications below on Android 6 and later.
                    JSONObject notificationOfMessages = conversationTable.getTheNotificationData(AppSocket.loginUserID);
                    if (notificationOfMessages != null) {
                        String maxCreatedAt = conversationTable.getMaxMessageCreatedAt(AppSocket.loginUserID);
                        // Saved before the list is built, so the next call compares against this
                        // rebuild's newest message time even if posting fails later.
                        sharedPreferences.edit().putString("notification_created_time", maxCreatedAt).apply();
                        JSONObject userConverastion = notificationOfMessages.optJSONObject("user");
                        JSONObject groupConversation = notificationOfMessages.optJSONObject("group");


                        // A missing "user" or "group" object makes keys() throw. The outer catch
                        // takes that, so nothing is posted on that pass.
                        Iterator<?> userMessages = userConverastion.keys();

                        while (userMessages.hasNext()) {
                            String key = (String) userMessages.next();
                            // worded rewrites each message text in place before any text is read
                            // below.
                            JSONArray objectList = worded(context, userConverastion.optJSONArray(key));
                            if (objectList != null && objectList.length() > 0) {
                                Notifications notifications = new Notifications();
                                // Conversation metadata and the time come from the element at
                                // index 0. For a user conversation the sender's name is stored as
                                // both group name and sender name, and it later becomes the
                                // notification title.
                                notifications.setMessageTime(objectList.optJSONObject(0).optString("created_at"));
                                notifications.setGroupName(objectList.optJSONObject(0).optString("name"));
                                notifications.setUserId(objectList.optJSONObject(0).optString("user_id"));
                                notifications.setSenderName(objectList.optJSONObject(0).optString("name"));
                                notifications.setEntityId(objectList.optJSONObject(0).optString("entity_id"));
                                // user_status later decides whether a user conversation gets the
                                // Reply and Read actions.
                                notifications.setUserStatus(objectList.optJSONObject(0).optInt("user_status"));
                                notifications.setMessageType(objectList.optJSONObject(0).optInt("message_type"));
                                notifications.setAttachment(objectList.optJSONObject(0).optString("attachment"));
                                notifications.setUserAvatar(objectList.optJSONObject(0).optString("sender_profile_pic"));
                                notifications.setIsDownloaded(objectList.optJSONObject(0).optInt("is_downloaded"));
                                // This is the full count, even though at most six messages are
                                // copied into the text below.
                                notifications.setTotalMessage(objectList.length());
                                if (objectList != null && objectList.length() > 0){
                                    // Scans from the last index down and keeps the first trumpet
                                    // message it finds, which is the one with the highest index.
                                    for (int i = objectList.length()-1; i >= 0; i--){
                                        if (objectList.optJSONObject(i).optInt("trumpet") == 1){
                                            notifications.setTrumpetMessageID(objectList.optJSONObject(i).optString("message_id"));
                                            notifications.setIStrumpet(1);
                                            break;
                                        }
                                    }
                                }
                                notifications.setEntity(Values.Entity.USER);
                                StringBuilder messages = new StringBuilder();
                                StringBuilder newMessage = new StringBuilder();
                                // Texts are appended from the highest index down to 0, capped at
                                // indices 5 to 0. Example: 8 messages give totalMessage 8, but
                                // only indices 5, 4, 3, 2, 1 and 0 reach the text, in that order,
                                // each followed by the separator and a newline.
                                if (objectList.length() < 6) {
                                    for (int i = objectList.length()-1; i >= 0; i--) {
                                        // For a user conversation, messages and newMessage end up
                                        // identical.
                                        messages.append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING).append("\n");
                                        newMessage.append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING).append("\n");
                                    }
                                } else {
                                    for (int i = 5; i >= 0; i--) {
                                        messages.append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING).append("\n");
                                        newMessage.append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING).append("\n");
                                    }
                                }
                                notifications.setMessage(messages.toString());
                                notifications.setNewMessage(newMessage.toString());
                                notificationsList.add(notifications);

                            }

                        }

                        Iterator<?> groupMessages = groupConversation.keys();
                        while (groupMessages.hasNext()) {
                            String key = (String) groupMessages.next();
                            JSONArray objectList = worded(context, groupConversation.optJSONArray(key));
                            if (objectList != null && objectList.length() > 0) {
                                Notifications notifications = new Notifications();
                                notifications.setGroupName(objectList.optJSONObject(0).optString("group_name"));
                                notifications.setMessageTime(objectList.optJSONObject(0).optString("created_at"));
                                notifications.setEntityId(objectList.optJSONObject(0).optString("entity_id"));
                                // For a group, the user id passed to ChatActivity and to the reply
                                // receiver is the group's entity_id.
                                notifications.setUserId(objectList.optJSONObject(0).optString("entity_id"));
                                notifications.setMessageType(objectList.optJSONObject(0).optInt("message_type"));
                                notifications.setAttachment(objectList.optJSONObject(0).optString("attachment"));
                                notifications.setUserAvatar(objectList.optJSONObject(0).optString("sender_profile_pic"));
                                notifications.setIsDownloaded(objectList.optJSONObject(0).optInt("is_downloaded"));
                                if (objectList != null && objectList.length() > 0){
                                    for (int i = objectList.length()-1; i >= 0; i--){
                                        if (objectList.optJSONObject(i).optInt("trumpet") == 1){
                                            notifications.setTrumpetMessageID(objectList.optJSONObject(i).optString("message_id"));
                                            notifications.setIStrumpet(1);
                                            break;
                                        }
                                    }
                                }
                                // This overwrites the trumpet flag set by the scan above with the
                                // value from element 0. The trumpet message id found by the scan
                                // is kept.
                                notifications.setIStrumpet(objectList.optJSONObject(0).optInt("trumpet"));
                                notifications.setTotalMessage(objectList.length());
                                notifications.setEntity(Values.Entity.GROUP);
                                StringBuilder messages = new StringBuilder();
                                StringBuilder newMessage = new StringBuilder();

                                if (objectList.length() < 6) {

                                    // beforeUserId groups consecutive messages from one sender. On
                                    // Android 7 and later only the first message of such a run
                                    // carries the name, and the last new sender written becomes
                                    // senderName.
                                    String beforeUserId = null;
                                    for (int i = objectList.length()-1; i >= 0; i--) {
                                        String userId = objectList.optJSONObject(i).optString("user_id");
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            // Example, with SEP for the separator and senders A,
                                            // A, B met in loop order with texts hi, there, yo.
                                            // messages becomes A SEP hi SEP there SEP B SEP yo
                                            // SEP, newMessage becomes A : hi SEP there SEP B : yo
                                            // SEP, and senderName ends as B.
                                            if (beforeUserId != null && beforeUserId.equals(userId)) {
                                                messages.append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                newMessage.append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                            } else {
                                                notifications.setSenderName(objectList.optJSONObject(i).optString("name"));
                                                newMessage.append(objectList.optJSONObject(i).optString("name")).append(" : ").append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                messages.append(objectList.optJSONObject(i).optString("name")).append(REPLACE_STRING).append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                beforeUserId = userId;
                                            }
                                        } else {
                                            // Before Android 7 every line names both the sender
                                            // and the group. When the user has more than one
                                            // company, the company_name comes first, as in
                                            // C:A@Team : hi.
                                            if (comapanyCount > 1) {
                                                notifications.setSenderName(objectList.optJSONObject(i).optString("name"));
                                                newMessage.append(objectList.optJSONObject(i).optString("company_name")).append(":").append(objectList.optJSONObject(i).optString("name")).append("@").append(notifications.getGroupName()).append(" : ").append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                messages.append(objectList.optJSONObject(i).optString("company_name")).append(":").append(objectList.optJSONObject(i).optString("name")).append("@").append(notifications.getGroupName()).append(" : ").append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                            } else {
                                                notifications.setSenderName(objectList.optJSONObject(i).optString("name"));
                                                newMessage.append(objectList.optJSONObject(i).optString("name")).append("@").append(notifications.getGroupName()).append(" : ").append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                messages.append(objectList.optJSONObject(i).optString("name")).append("@").append(notifications.getGroupName()).append(REPLACE_STRING).append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                            }
                                        }

                                    }
                                } else {
                                    // Builds the text the same way as above, but over indices 5
                                    // down to 0 only.
                                    String beforeUserId = null;
                                    for (int i = 5; i >= 0; i--) {
                                        String userId = objectList.optJSONObject(i).optString("user_id");
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                            if (beforeUserId != null && beforeUserId.equals(userId)) {
                                                messages.append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                newMessage.append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                            } else {
                                                notifications.setSenderName(objectList.optJSONObject(i).optString("name"));
                                                newMessage.append(objectList.optJSONObject(i).optString("name")).append(" : ").append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                messages.append(objectList.optJSONObject(i).optString("name")).append(REPLACE_STRING).append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                beforeUserId = userId;
                                            }
                                        } else {
                                            if (comapanyCount > 1) {
                                                notifications.setSenderName(objectList.optJSONObject(i).optString("name"));
                                                newMessage.append(objectList.optJSONObject(i).optString("company_name")).append(":").append(objectList.optJSONObject(i).optString("name")).append("@").append(notifications.getGroupName()).append(" : ").append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                messages.append(objectList.optJSONObject(i).optString("company_name")).append(":").append(objectList.optJSONObject(i).optString("name")).append("@").append(notifications.getGroupName()).append(REPLACE_STRING).append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                            } else {
                                                notifications.setSenderName(objectList.optJSONObject(i).optString("name"));
                                                newMessage.append(objectList.optJSONObject(i).optString("name")).append("@").append(notifications.getGroupName()).append(" : ").append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                                messages.append(objectList.optJSONObject(i).optString("name")).append("@").append(notifications.getGroupName()).append(REPLACE_STRING).append(objectList.optJSONObject(i).optString("message")).append(REPLACE_STRING);
                                            }
                                        }
                                    }
                                }
                                notifications.setMessage(messages.toString());
                                notifications.setNewMessage(newMessage.toString());
                                notificationsList.add(notifications);

                            }

                        }


                    }

                    // From here the flag means the call came from the message service with a
                    // BackgroundServiceForOreo or SocketService context. When it is set,
                    // createSummaryNotification marks the summary only-alert-once.
                    isGettingFromService = false;
                    if (fromMessageService && (context instanceof BackgroundServiceForOreo ||
                            context instanceof SocketService)) {
                        isGettingFromService = true;
                    }

                    if (notificationsList.size() > 0){
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            int activeNotificationsSize = Helper.getInstance().getTheNotificationListSizes(context);
                            // Clears everything first when at least two more notifications are
                            // showing than there are conversations to post. Example: 5 active and
                            // 2 conversations gives 3, so all are cancelled and reposted; 3 active
                            // and 2 conversations gives 1, so nothing is cleared.
                            if ((activeNotificationsSize - notificationsList.size()) >= 2){
                                clearNotifications(context);
                            }
                        }
                        // Both branches pass playTone on unchanged.
                        if (playTone) {
                            pushNotificationNew(context, notificationsList, true, isGettingFromService);
                        } else {
                            pushNotificationNew(context, notificationsList, false, isGettingFromService);
                        }
                    }else {
                        // No conversations are left, so on Android 6 and later all notifications
                        // are cancelled. clearNotifications still skips this while a call is held.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            clearNotifications(context);
                        }
                    }
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Ensures the message channel exists on Android 8 and later, then routes by release. Android 7
     * and later take the grouped per-conversation path, which does not use this builder; older
     * releases fill this builder in showBelowMarshmallow.
     */
    private void pushNotificationNew(Context context, List<Notifications> notificationsList, boolean playTone, boolean getfromService) {
        try {
            Notification.Builder builder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Type 100 is not 1, so the channel gets the default message sound.
                createChannels(context, 100);
                builder = new Notification.Builder(context, CHANNEL_ID);
            } else {
                builder = new Notification.Builder(context);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                showMarshmallowAboveNotifications(context, notificationsList, builder, playTone, getfromService);

            } else {
                showBelowMarshmallow(context, notificationsList, builder, playTone);
            }


        } catch (Exception e) {

            e.printStackTrace();

        }
    }

    public long mLastClickTimedss = 0;
    public long mLastClickTimemLastClickTime = 0;
    /**
     * Wall-clock time of the last chat post. It is also saved as fcm_time_in_mills, which
     * showBelowMarshmallow reads for its repeat-alert windows.
     */
    public long mLastClickTimeInMills = 0;

    /**
     * Posts one notification per conversation plus a summary. playTone is not passed on:
     * createSummaryNotification always receives true from here.
     */
    private void showMarshmallowAboveNotifications(Context context, List<Notifications> notificationsList, Notification.Builder builder, boolean playTone, boolean getfromService) {

        if (notificationsList.isEmpty()) {
            clearNotifications(context);
        } else {

            createSummaryNotification(true, context, notificationsList, getfromService);

            mLastClickTimeInMills = Calendar.getInstance().getTimeInMillis();
            // Saved through the sharedPreferences field, which sendNotifictionNew set earlier in
            // the same call.
            sharedPreferences.edit().putLong("fcm_time_in_mills", mLastClickTimeInMills).apply();

        }

    }


    // Separator placed between the individual messages of a notification text
    private String REPLACE_STRING = " daiw ";

    /**
     * Another user's messages as the chat words them: a recalled one (status 2) by its notice, a
     * call (types 12 to 17 and 20 to 22) by the text of its call row, as home's row shows them,
     * not by their stored text or JSON.
     */
    private static JSONArray worded(Context context, JSONArray messages) throws Exception {
        // Overwrites the message field of each element in place and returns the same array. A null
        // array is returned as null. An element that is not an object makes optJSONObject return
        // null, so put throws to the caller.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject message = messages.optJSONObject(i);
            message.put("message", message.optInt("status") == Values.MessagesStatus.MESSAGE_RECALL ? context.getString(R.string.This_message_was_recalled)
                    : ChatAdapter.callText(context, message.optInt("message_type"), false, message.optString("message")));
        }
        return messages;
    }

    int DUMMY_ID = 100;

    /**
     * Builds one combined notification for releases before Android 7, posted with id 0 and no tag,
     * so each post replaces the last. One conversation opens its ChatActivity; two or more open
     * MainActivity with an inbox drawn from at most two conversations.
     */
    private void showBelowMarshmallow(Context context, List<Notifications> notificationsList, Notification.Builder builder, boolean playTone) {

        if (builder == null) {
            return;
        }

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
            }
            // Local copy that hides the field. The reads and the final write of fcm_time_in_mills
            // in this method go through this copy.
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            PendingIntent pendingIntent;
            Intent intent;
            int comapanyCount = Helper.getInstance().companiesCount(context);

            // Sound URI built from the package name and a fixed numeric raw resource id. It is
            // used only when the alert logic below allows a tone.
            Uri sounduri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755013");
            Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_imicon);
            builder.setLargeIcon(logoBitmap);

            builder.setContentTitle("Troop GRIT");

            if (notificationsList.size() == 1) {

                if (notificationsList.get(0).getMessage() != null && !notificationsList.get(0).getMessage().trim().isEmpty()) {

                    Notification.InboxStyle inboxStyle = null;
                    // With the separators stripped, the content text is every collected message
                    // run together. The user branch below replaces it with only the first piece.
                    builder.setContentText(Helper.getInstance().replaceSpecialChar(notificationsList.get(notificationsList.size() - 1).getMessage().replace(REPLACE_STRING, "")));
                    // This big-text style is replaced by the inbox style set after the loop, so
                    // the inbox lines are what shows when the notification is expanded.
                    builder.setStyle(new Notification.BigTextStyle().bigText(Helper.getInstance().replaceSpecialChar(notificationsList.get(0).getMessage().replace(REPLACE_STRING, ""))));
                    inboxStyle = new Notification.InboxStyle();
                    inboxStyle.setBigContentTitle("Troop GRIT");
                    // split takes a regular expression. The separator contains only letters and
                    // spaces, so it matches literally, and trailing empty pieces are dropped.
                    String[] getMessagesd = notificationsList.get(0).getMessage().split(REPLACE_STRING);

                    for (int i = 0; i < getMessagesd.length; i++) {
                        // Group pieces are added one per line as built. For a user, the first
                        // piece is prefixed with the sender name held in groupName, joined with
                        // "@" when the user has more than one company and with " : " otherwise.
                        if (notificationsList.get(0).getEntity() == Values.Entity.GROUP) {
                            inboxStyle.addLine(getMessagesd[i].replace(REPLACE_STRING, ""));
                        } else {
                            if (i == 0) {
                                if (comapanyCount > 1) {
                                    inboxStyle.addLine(notificationsList.get(0).getGroupName() + "@" + Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));
                                    builder.setContentText(notificationsList.get(0).getGroupName() + "@" + Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));
                                } else {
                                    inboxStyle.addLine(notificationsList.get(0).getGroupName() + " : " + Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));
                                    builder.setContentText(notificationsList.get(0).getGroupName() + " : " + Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));

                                }

                            } else {
                                inboxStyle.addLine(Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));
                            }
                        }

                    }
                    builder.setStyle(inboxStyle);

                    // The first post after process start is quiet. After that, a post less than
                    // 1000 ms after the previous recorded post (fcm_time_in_mills) is a quiet
                    // update. Example: previous post at 10,000 ms and now 10,600 ms gives a
                    // difference of 600, which is under 1000, so it does not alert again.
                    if (isFirstTime) {
                        builder.setOnlyAlertOnce(true);
                        isFirstTime = false;
                    } else {
                        Long timeInmills = sharedPreferences.getLong("fcm_time_in_mills", 0);
                        Date date = new Date();
                        Long millis = date.getTime();

                        Long dif = millis - timeInmills;
                        if (dif < 1000) {
                            builder.setOnlyAlertOnce(true);
                        } else {
                            builder.setOnlyAlertOnce(false);
                        }
                    }

                    intent = new Intent(context, ChatActivity.class);
                    intent.putExtra("notification", true);
                    intent.putExtra("fcmnotification", true);
                    // A unique action per post makes this Intent differ from earlier ones under
                    // Intent.filterEquals. The PendingIntent with request code 0 below therefore
                    // carries this post's extras.
                    intent.setAction(Long.toString(System.currentTimeMillis()));
                    intent.putExtra("com_torviro_troopim_notification", true);
                    intent.putExtra("single_notification", true);
                    intent.putExtra("share", false);
                    // entityType and receiver_id tell ChatActivity which conversation to open. For
                    // a group, receiver_id is the group entity id.
                    intent.putExtra("entityType", notificationsList.get(0).getEntity());
                    intent.putExtra("receiver_id", notificationsList.get(0).getUserId());
                    // unread_count is the number of conversations, which is 1 on this path.
                    intent.putExtra("unread_count", notificationsList.size());
                    intent.putExtra("media_share", false);
                    intent.putExtra("com_torviro_troopim_forward_message", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                }else {
                    intent = null;
                }

            } else if (notificationsList.size() >= 2) {

                // Two or more conversations open MainActivity with a cleared task instead of a
                // single chat.
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("com_torviro_troopim_notification", true);
                intent.putExtra("notification", true);
                intent.putExtra("single_notification", false);
                intent.putExtra("share", false);
                intent.putExtra("fcmnotification", true);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                Notification.InboxStyle inboxStyle = new Notification.InboxStyle();
                inboxStyle.setBigContentTitle("Troop GRIT");
                if (notificationsList.size() > 0) {
                    boolean isFirstAdded = false;
                    int limit;
                    // At most the first two conversations add lines. The rest count only toward
                    // the summary text.
                    if (notificationsList.size() > 2) {
                        limit = 2;
                    } else {
                        limit = notificationsList.size();
                    }
                    for (int li = 0; li < limit; li++) {
                        if (notificationsList.get(li).getMessage() != null && !notificationsList.get(li).getMessage().trim().isEmpty()) {
                            String[] getMessagesd = notificationsList.get(li).getMessage().split(REPLACE_STRING);
                            if (getMessagesd.length > 0) {
                                for (int i = 0; i < getMessagesd.length; i++) {
                                    // In a user conversation the first piece carries the sender
                                    // name prefix, and the other pieces are added plain.
                                    if (notificationsList.get(li).getEntity() == Values.Entity.USER) {
                                        if (i == 0) {
                                            if (comapanyCount > 1) {
                                                inboxStyle.addLine(notificationsList.get(li).getGroupName() + "@" + Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));
                                            } else {
                                                inboxStyle.addLine(notificationsList.get(li).getGroupName() + " :  " + Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));
                                            }
                                        } else {
                                            inboxStyle.addLine(Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));
                                        }

                                    } else {
                                        // Group lines are added for the first conversation, or for
                                        // the second only when the first added no group lines.
                                        // Example: [group A, group B] shows only A's lines, while
                                        // [user X, group B] shows both X's and B's lines.
                                        if (li == 0) {
                                            inboxStyle.addLine(Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));
                                            isFirstAdded = true;
                                        } else if (li == 1 && !isFirstAdded) {
                                            inboxStyle.addLine(Helper.getInstance().replaceSpecialChar(getMessagesd[i].replace(REPLACE_STRING, "")));

                                        }
                                    }

                                }
                            } else {
                                inboxStyle.addLine(Helper.getInstance().replaceSpecialChar(notificationsList.get(li).getMessage()));
                            }
                        }

                    }
                    // Example: 5 conversations show two in the inbox and the summary "+3 more chat
                    // messages".
                    if (notificationsList.size() > 2) {
                        inboxStyle.setSummaryText("+" + (notificationsList.size() - 2) + " more chat messages");
                    }
                } else {
                    inboxStyle.setSummaryText("You have " + notificationsList.size() + " chat messages");
                }

                builder.setStyle(inboxStyle);

                // Same quiet-update rule as the single-conversation case, but with a 5000 ms
                // window.
                if (isFirstTime) {
                    builder.setOnlyAlertOnce(true);
                    isFirstTime = false;
                } else {
                    Long timeInmills = sharedPreferences.getLong("fcm_time_in_mills", 0);
                    Date date = new Date();
                    Long millis = date.getTime();

                    Long dif = millis - timeInmills;
                    if (dif < 5000) {
                        builder.setOnlyAlertOnce(true);
                    } else {
                        builder.setOnlyAlertOnce(false);
                    }
                }

                builder.setContentText("You have " + notificationsList.size() + " chat messages ");
            }else {
                intent = null;
            }

            // Uses request code 0 with FLAG_UPDATE_CURRENT and FLAG_IMMUTABLE. The extras come
            // from whichever intent was built above.
            pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (pendingIntent != null) {
                builder.setContentIntent(pendingIntent);
            }
            builder.setAutoCancel(true);

            // playTone true sets no sound and clears vibration. playTone false decides the alert
            // from the ringer mode.
            if (playTone) {
                builder.setVibrate(null);
            } else {

                // Less than 10 ms since the previous post: normal mode gets no sound, vibrate mode
                // buzzes once for 100 ms and sets the pattern {0}, and silent mode gets neither.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 10) {

                    try {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            builder.setSound(null);
                        } else if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(100);
                            builder.setVibrate(new long[]{0L});
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                } else {
                    // Otherwise, normal mode plays the message sound and vibrate mode buzzes
                    // directly for 200 ms.
                    try {
                        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                            builder.setSound(sounduri);
                        } else if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                            Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                            v.vibrate(200);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            }

            // Updated even when playTone is true, so the 10 ms check always measures from the
            // latest post.
            mLastClickTime = SystemClock.elapsedRealtime();
            if (playTone) {
                builder.setPriority(Notification.PRIORITY_HIGH);
            } else {
                builder.setPriority(Notification.PRIORITY_HIGH);
            }
            builder.setSmallIcon(getNotificationIcon());


            Notification notification = builder.build();
            // Id 0 with no tag, so each post replaces the previous one. It stays separate from the
            // tagged grouped notifications.
            int notifyId = 0;

            NotificationManager manager = getManager(context);
            manager.notify(notifyId, notification);

            mLastClickTimeInMills = Calendar.getInstance().getTimeInMillis();
            // Saved after posting, so the next call's quiet-update window starts from this post.
            sharedPreferences.edit().putLong("fcm_time_in_mills", mLastClickTimeInMills).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Entry point that takes playTone. It posts only for a logged-in, restored user with
     * notification_status 1. It passes fromPageService as sendNotifictionNew's playTone and
     * fromSuperService as its fromMessageService.
     */
    public void sendNotification(Context context, boolean playTone, boolean fromPageService, boolean fromSuperService) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        boolean loginStatus = sharedPreferences.getBoolean("loginStatus", false);
        boolean restoreStatus = sharedPreferences.getBoolean("restoreStatus", false);
        int systemNotificationStatus = sharedPreferences.getInt("notification_status", 0);
        if (loginStatus && restoreStatus && systemNotificationStatus == 1) {
            // When SOCKET_OPENED_ACTIVITY is 3 or 4, the rebuild runs only if playTone is set.
            // sendNotifictionNew itself does nothing while the value is 3, so in effect only 4
            // with playTone gets through.
            if (AppSocket.SOCKET_OPENED_ACTIVITY != 4 && AppSocket.SOCKET_OPENED_ACTIVITY != 3) {
                sendNotifictionNew(context, fromPageService, fromSuperService);
            } else {
                if (playTone) {
                    sendNotifictionNew(context, fromPageService, fromSuperService);
                }
            }
        }

    }

    /**
     * Same login, restore and setting gate, without the activity check here. isFromMessageStore
     * becomes fromMessageService.
     */
    public void sendNotifications(Context context, boolean fromPageService, boolean isFromMessageStore) {

        SharedPreferences sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        boolean loginStatus = sharedPreferences.getBoolean("loginStatus", false);
        boolean restoreStatus = sharedPreferences.getBoolean("restoreStatus", false);
        int systemNotificationStatus = sharedPreferences.getInt("notification_status", 0);
        if (loginStatus && restoreStatus && systemNotificationStatus == 1) {
            sendNotifictionNew(context, fromPageService, isFromMessageStore);
        }


    }

    /**
     * Cancels every notification of the app, but only when no call is held in Helper.callObject,
     * which keeps an incoming call's notification on screen. On Android 8 and later it then sends
     * message 5 to HandlerHolder.notificationReceiverService if ScreenWakeupAndNotification is
     * running.
     */
    public void clearNotifications(Context context) {
        try {

            NotificationManager manager = Notifcationmanager.getNotifcationManager(context);
            if (manager != null && (Helper.callObject == null)) {
                manager.cancelAll();

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    if (Helper.getInstance().isMyServiceRunning(ScreenWakeupAndNotification.class, context)) {
                        if (HandlerHolder.notificationReceiverService != null)
                            HandlerHolder.notificationReceiverService.obtainMessage(5).sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public NotificationManager getManager(Context context) {
        return Notifcationmanager.getNotifcationManager(context);
    }

    /**
     * Creates or updates the message channel. NotificationChannel exists only on Android 8 and
     * later, so callers guard this with an SDK check. The system keeps a channel's sound and
     * vibration from its first creation, so the type and ringer mode seen at that moment decide
     * them; later calls with the same id leave them unchanged.
     */
    public void createChannels(Context context, int type) {
        NotificationChannel notificationChannel = new NotificationChannel(
                CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);

        notificationChannel.setShowBadge(false);
        notificationChannel.setLockscreenVisibility(
                Notification.VISIBILITY_PUBLIC);

        android.media.AudioAttributes attributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        Uri sounduri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755013");

        // Type 1, used for the burnout and live-tracking notices, picks a different resource id.
        // Any other type, such as 100 from chat, keeps the default.
        if (type == 1) {
            sounduri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755010");
        }
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A normal ringer sets the sound, vibrate mode sets the one-element pattern {300}, and
        // silent mode sets neither.
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            notificationChannel.setSound(sounduri, attributes);
        } else if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            long[] vibrationPattern = {300};
            notificationChannel.setVibrationPattern(vibrationPattern);
        }

        mLastClickTimed = SystemClock.elapsedRealtime();
        NotificationManager manager = getManager(context);
        manager.createNotificationChannel(notificationChannel);
    }

    /**
     * The choice depends only on the SDK level: Android 5 and later get ic_notifictation_logo,
     * older releases notification_imicon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_imicon;
    }


    /**
     * Posts a burnout request notice for a user (type 1) or a group (type 2). It uses the tag
     * senderId_type and the id senderId + 99999, so a later notice for the same sender and type
     * replaces it, even a live-tracking one. Any failure is caught, and then nothing is posted.
     */
    public void pushPrivateChatNotification(Context context, String senderId, int notificationtype, int trumpetMessageCount) {

        try {

            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(context);
            }
            if (senderId != null && !senderId.trim().isEmpty() && !senderId.trim().equals("null")) {
                Contact contact = null;
                GroupModel groupModel = null;

                String name = "";
                // Any other type leaves the name empty, giving "Burnout request from ".
                if (notificationtype == 1) {
                    contact = conversationTable.getProfile(senderId);
                    if (contact != null && contact.getName() != null) {
                        name = contact.getName();
                    }
                } else if (notificationtype == 2) {
                    groupModel = conversationTable.getGroup(senderId);
                    if (groupModel != null && groupModel.getName() != null) {
                        name = groupModel.getName();
                    }
                }
                name = "Burnout" + " request from " + name;
                String notificationTag = senderId + "_" + notificationtype;
                Notification.Builder builder = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Creates the channel with the type 1 sound before the builder that names the
                    // channel.
                    createChannels(context, 1);
                    builder = new Notification.Builder(context, CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(context);
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
                }
                Uri sounduri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755010");
                Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_imicon);

                builder.setLargeIcon(logoBitmap);


                builder.setContentTitle("Troop GRIT");

                builder.setContentText(name);

                builder.setStyle(new Notification.BigTextStyle().bigText(name));

                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("notification", true);
                intent.putExtra("fcmnotification", true);
                intent.setAction(Long.toString(System.currentTimeMillis()));
                intent.putExtra("com_torviro_troopim_notification", true);
                intent.putExtra("single_notification", true);
                intent.putExtra("share", false);
                intent.putExtra("entityType", notificationtype);
                intent.putExtra("receiver_id", senderId);
                intent.putExtra("unread_count", 0);
                intent.putExtra("locationTracking", false);
                intent.putExtra("media_share", false);
                intent.putExtra("com_torviro_troopim_forward_message", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                // Sound and vibration follow the ringer mode as on the chat path. A failure here
                // is caught, so the notice is still posted.
                try {

                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        builder.setSound(sounduri);
                    } else if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(200);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                new Random();
                // Example: sender "42" gives 100041. A non-numeric id throws NumberFormatException
                // into the outer catch. Ids above 2147383648 make the sum wrap to a negative
                // number.
                int notificationId = Integer.parseInt(senderId) + 99999;
                // Request code 0 is shared with the other ChatActivity intents; the time-based
                // action keeps this PendingIntent distinct.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null) {
                    builder.setContentIntent(pendingIntent);
                }
                builder.setAutoCancel(true);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setSmallIcon(getNotificationIcon());
                JSONObject activeNoitificationIds = new JSONObject();
                activeNoitificationIds.put("user_id", senderId);
                activeNoitificationIds.put("notification_id", notificationId);
                activeNoitificationIds.put("locationTracking", false);
                activeNoitificationIds.put("notification_tag", notificationTag);

                // Appended to the shared AppSocket.jsonArray before posting, with locationTracking
                // false. It records the tag and id under which this notice is shown.
                AppSocket.jsonArray.put(activeNoitificationIds);
                Notification notification = builder.build();


                NotificationManager manager = getManager(context);
                manager.notify(notificationTag, notificationId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Works like pushPrivateChatNotification, but for live tracking. trackingType 1 reads "Live
     * tracking request from <name>" and any other value reads "Live tracking <name>". The intent
     * and the stored record carry locationTracking true.
     */
    public void pushLocationTrackingNotification(Context context, String senderId, int notificationtype, int trumpetMessageCount, int trackingType) {

        try {

            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(context);
            }
            if (senderId != null && !senderId.trim().isEmpty() && !senderId.trim().equals("null")) {
                Contact contact = null;
                GroupModel groupModel = null;

                String name = "";
                // A user whose stored name is null gives null, which string concatenation prints
                // as "null". A group type with no stored group throws into the catch.
                if (notificationtype == 1) {
                    contact = conversationTable.getProfile(senderId);
                    if (contact != null) {
                        name = contact.getName();
                    }
                } else if (notificationtype == 2) {
                    groupModel = conversationTable.getGroup(senderId);
                    name = groupModel.getName();
                }

                if (trackingType == 1) {
                    name = "Live tracking" + " request from " + name;
                } else {
                    name = "Live tracking" + " " + name;
                }
                String notificationTag = senderId + "_" + notificationtype;
                Notification.Builder builder = null;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    createChannels(context, 1);
                    builder = new Notification.Builder(context, CHANNEL_ID);
                } else {
                    builder = new Notification.Builder(context);
                }


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder.setColor(context.getResources().getColor(R.color.colorPrimaryDark));
                }
                Uri sounduri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755010");
                Bitmap logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_imicon);

                builder.setLargeIcon(logoBitmap);


                builder.setContentTitle("Troop GRIT");

                builder.setContentText(name);

                builder.setStyle(new Notification.BigTextStyle().bigText(name));

                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("notification", true);
                intent.putExtra("fcmnotification", true);
                intent.setAction(Long.toString(System.currentTimeMillis()));
                intent.putExtra("com_torviro_troopim_notification", true);
                intent.putExtra("single_notification", true);
                intent.putExtra("share", false);
                intent.putExtra("entityType", notificationtype);
                intent.putExtra("receiver_id", senderId);
                intent.putExtra("unread_count", 0);
                intent.putExtra("locationTracking", true);
                intent.putExtra("media_share", false);
                intent.putExtra("com_torviro_troopim_forward_message", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);

                try {

                    AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        builder.setSound(sounduri);
                    } else if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                        v.vibrate(200);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                new Random();
                // Same tag and id rule as the burnout notice, so for one sender and type the newer
                // of the two notices replaces the other.
                int notificationId = Integer.parseInt(senderId) + 99999;
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null) {
                    builder.setContentIntent(pendingIntent);
                }
                builder.setAutoCancel(true);
                builder.setPriority(Notification.PRIORITY_HIGH);
                builder.setSmallIcon(getNotificationIcon());
                JSONObject activeNoitificationIds = new JSONObject();
                activeNoitificationIds.put("user_id", senderId);
                activeNoitificationIds.put("notification_id", notificationId);
                activeNoitificationIds.put("locationTracking", true);
                activeNoitificationIds.put("notification_tag", notificationTag);

                AppSocket.jsonArray.put(activeNoitificationIds);
                Notification notification = builder.build();


                NotificationManager manager = getManager(context);
                manager.notify(notificationTag, notificationId, notification);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Converts a stored time to epoch milliseconds. Helper.indiaTimeTolocalTime converts the
     * string first. A value containing "." is parsed with the fractional-seconds pattern, any
     * other with "yyyy-MM-dd HH:mm:ss". Any failure, including null, empty or "null" input, ends
     * in the catch and returns the current time instead of throwing.
     */
    private long getMessageTime(String time) throws ParseException {
        try {
            String mTime = Helper.getInstance().indiaTimeTolocalTime(time);
            Date date;

            if (mTime != null && !mTime.equals("null") && !mTime.isEmpty()) {
                if (mTime.contains(".")) {
                    SimpleDateFormat sdfs = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                    date = sdfs.parse(mTime);
                } else {
                    date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mTime);
                }
            } else {
                date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(mTime);
            }

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            return calendar.getTimeInMillis();
        } catch (Exception w) {
            w.printStackTrace();
        }
        return System.currentTimeMillis();
    }

    /**
     * Returns true only for an active Wi-Fi or mobile network. Any other network type, or no
     * active network, gives false.
     */
    public static boolean getConnectivityStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (null != activeNetwork) {
            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI || activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE)
                return true;
            else
                return false;
        }
        return false;
    }

    /**
     * Posts each conversation's notification in list order, then the group summary. The list index
     * becomes each child's PendingIntent request code, so every conversation keeps its own
     * intents. markNotify is passed on to each child.
     */
    private void createSummaryNotification(boolean playTone, Context context, List<Notifications> notificationsList, boolean getfromService) {
        boolean markNotify = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            markNotify = true;

        int count = 0;
        for (Notifications object : notificationsList) {
            createChatNotification(object, playTone, markNotify, context, 0, count, notificationsList.size(), getfromService);
            count++;
        }

        Intent intent = new Intent(context, MainActivity.class);

        intent.putExtra("single_notification", false);
        intent.putExtra("share", false);
        intent.putExtra("notification", true);
        intent.putExtra("fcmnotification", true);
        intent.putExtra("com_torviro_troopim_notification", true);
        // Tapping the summary opens MainActivity with the task cleared.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Example: 3 conversations give "3  new chat messages", with a double space, as the
        // collapsed text.
        String summaryMessage = notificationsList.size() + "  new chat messages";

        NotificationCompat.Builder nb = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle("Troop GRIT")
                .setContentIntent(pendingIntent)
                .setContentText(summaryMessage)
                .setSmallIcon(getNotificationIcon())
                .setStyle(new NotificationCompat.InboxStyle()
                        .setBigContentTitle(notificationsList.size() + " new chat messages")
                        .setSummaryText("Troop GRIT"))
                .setGroup(KEY_NOTIFICATION_GROUP)
                .setShowWhen(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setGroupSummary(true);

        // Only lights use the default. Sound is added below, and only when the throttle allows it.
        nb.setDefaults(Notification.DEFAULT_LIGHTS);
        // Set when the rebuild came from a service context, so an update to an existing summary
        // does not alert again.
        if (getfromService) {
            nb.setOnlyAlertOnce(true);
        }
        long lastNotifyTime = ChatPreferences.getInstance(context).getLastNotifyTime();
        long nowTime = (new Date()).getTime();
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The summary alerts only when more than 3000 ms have passed since the last summary post.
        // The stored time is updated on every post, even a silent one, so a burst stays quiet.
        // Example: posts at 0, 2 s and 4 s after a long gap alert only at 0, since each later gap
        // is 2000 ms.
        if (nowTime - lastNotifyTime > 3000) {
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE && playTone) {
                Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                v.vibrate(100);
            }
            if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL && playTone)
                nb.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131755013"));
        }
        ChatPreferences.getInstance(context).setLastNotifyTime(nowTime);
        // Posted with tag "troopim" and CHAT_NOTIFICATION_ID; the tag keeps the summary apart from
        // the children that share this id.
        getNotificationManager(context).notify("troopim", CHAT_NOTIFICATION_ID, nb.build());

    }

    /**
     * Crops the centre of the longer side to a square, draws a circle and composites the image
     * into it with SRC_IN, so only the circle keeps pixels. Example: a 200x100 input gives a
     * 100x100 output, source rect (50,0,150,100) and radius 50. The radius uses integer division,
     * so an odd side of 101 gives 50.
     */
    private Bitmap getCircleBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        final Rect rectSrc;

        final Rect rectDest;

        float r = 0;

        Bitmap output;

        if (width > height) {
            output = Bitmap.createBitmap(height, height, Bitmap.Config.ARGB_8888);
            int left = (width - height) / 2;
            int right = left + height;
            rectSrc = new Rect(left, 0, right, height);
            rectDest = new Rect(0, 0, height, height);
            r = height / 2;

        } else {
            output = Bitmap.createBitmap(width, width, Bitmap.Config.ARGB_8888);
            int top = (height - width) / 2;
            int bottom = top + width;
            rectSrc = new Rect(0, top, width, bottom);
            rectDest = new Rect(0, 0, width, width);
            r = width / 2;
        }

        Canvas canvas = new Canvas(output);
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        int color = 0xff424242;

        // Fills the new bitmap with transparent before the mask circle is drawn.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);

        canvas.drawCircle(r, r, r, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rectSrc, rectDest, paint);
        // The input bitmap is recycled here, so callers must not use it after this call.
        bitmap.recycle();
        return output;
    }

    /**
     * Group key shared by the children and the summary. They form one bundle only while both use
     * the same value.
     */
    String KEY_NOTIFICATION_GROUP = "com.torviro.troopim.MESSAGES";


    /**
     * Posts one conversation under tag entityId_entity and CHAT_NOTIFICATION_ID, so reposting the
     * same conversation replaces its earlier notification. Entries with a blank group name are
     * skipped; for users that field holds the sender name. This notification does not alert by
     * itself: only-alert-once and GROUP_ALERT_SUMMARY leave alerting to the summary.
     */
    private void createChatNotification(Notifications object, boolean playTone, boolean markNotify, Context context, int notifyId, int count, int size, boolean fromService) {

        try {
            if (object != null && object.getGroupName() != null && !object.getGroupName().trim().isEmpty()) {
                PendingIntent pendingIntent;
                Intent intent;
                String notificationTag = object.getEntityId() + "_" + object.getEntity();
                intent = new Intent(context, ChatActivity.class);
                intent.putExtra("notification", true);
                intent.putExtra("fcmnotification", true);
                intent.putExtra("single_notification", true);
                intent.putExtra("share", false);
                intent.setAction(Long.toString(System.currentTimeMillis()));
                intent.putExtra("com_torviro_troopim_notification", true);
                intent.putExtra("entityType", object.getEntity());
                intent.putExtra("receiver_id", object.getUserId());
                intent.putExtra("unread_count", 0);
                intent.putExtra("media_share", false);
                intent.putExtra("com_torviro_troopim_forward_message", false);
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // Request code count gives one PendingIntent per list position. The time-based
                // action also differs from post to post.
                pendingIntent = PendingIntent.getActivity(context, count, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);


                NotificationCompat.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    builder = new NotificationCompat.Builder(context, CHANNEL_ID);
                } else {
                    builder = new NotificationCompat.Builder(context);
                }
                builder.setGroup(KEY_NOTIFICATION_GROUP);

                int comapanyCount = Helper.getInstance().companiesCount(context);
                // Every branch sets the same title: the name, plus the message count from 6
                // messages up, for example "Team (8 messages )".
                if (object.getEntity() == Values.Entity.GROUP) {
                    if (comapanyCount > 1) {
                        if (object.getTotalMessage() >= 6) {
                            builder.setContentTitle(object.getGroupName() + " (" + object.getTotalMessage() + " messages )");
                        } else {
                            builder.setContentTitle(object.getGroupName());
                        }
                    } else {
                        if (object.getTotalMessage() >= 6) {
                            builder.setContentTitle(object.getGroupName() + " (" + object.getTotalMessage() + " messages )");
                        } else {
                            builder.setContentTitle(object.getGroupName());
                        }
                    }

                } else {
                    if (comapanyCount > 1) {
                        if (object.getTotalMessage() >= 6) {
                            builder.setContentTitle(object.getGroupName() + " (" + object.getTotalMessage() + " messages )");
                        } else {
                            builder.setContentTitle(object.getGroupName());
                        }
                    } else {
                        if (object.getTotalMessage() >= 6) {
                            builder.setContentTitle(object.getGroupName() + " (" + object.getTotalMessage() + " messages )");
                        } else {
                            builder.setContentTitle(object.getGroupName());
                        }
                    }
                }

                // Newlines are removed before splitting. Example, with SEP for the separator: a
                // user text "hi SEP \nyo SEP \n" becomes ["hi", "yo"], so the content text is "yo"
                // and the big text is "hi".
                String message = object.getMessage().replace("\n", "");

                String[] finalMessage = message.split(REPLACE_STRING);
                if (object.getEntity() == Values.Entity.GROUP) {
                    if (finalMessage.length > 0) {
                        // Groups prefix the last piece with senderName, which is the last new
                        // sender written during the build.
                        builder.setContentText(object.getSenderName() + " : " + Helper.getInstance().replaceSpecialChar(finalMessage[finalMessage.length - 1].replace(REPLACE_STRING, "")));
                        // This big-text style is replaced later by the inbox style or the
                        // big-picture style.
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(Helper.getInstance().replaceSpecialChar(finalMessage[0].replace(REPLACE_STRING, ""))));

                    } else {
                        builder.setContentText(Helper.getInstance().replaceSpecialChar(object.getMessage().replace(REPLACE_STRING, "")));
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(Helper.getInstance().replaceSpecialChar(object.getMessage().replace(REPLACE_STRING, ""))));
                    }
                } else {
                    if (finalMessage.length > 0) {
                        builder.setContentText(Helper.getInstance().replaceSpecialChar(finalMessage[finalMessage.length - 1].replace(REPLACE_STRING, "")));
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(Helper.getInstance().replaceSpecialChar(finalMessage[0].replace(REPLACE_STRING, ""))));

                    } else {
                        builder.setContentText(Helper.getInstance().replaceSpecialChar(object.getMessage().replace(REPLACE_STRING, "")));
                        builder.setStyle(new NotificationCompat.BigTextStyle().bigText(Helper.getInstance().replaceSpecialChar(object.getMessage().replace(REPLACE_STRING, ""))));
                    }
                }


                NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                Bitmap bitmap = null;
                boolean isBigPicture = false;
                // A picture is tried only for a single attachment message whose file type
                // FileFormatHelper reports as 1.
                if (object.getAttachment() != null && !object.getAttachment().trim().isEmpty() && !object.getAttachment().trim().equals("null")) {
                    int fileFormatType = FileFormatHelper.getInstance().getFileIconPath(object.getAttachment());
                    if (object.getTotalMessage() <= 1 && object.getMessageType() == Values.MessageType.MESSAGE_TYPE_ATTACHMENT && fileFormatType == 1) {
                        try {
                            String url = "";
                            // When is_downloaded is 1 the attachment value is used as the URL as
                            // it is; otherwise Helper.getAttachmentPath builds the URL. The stream
                            // is read synchronously on the calling thread.
                            if (object.getIsDownloaded() == 1) {
                                url = object.getAttachment();
                            } else {
                                url = Helper.getInstance().getAttachmentPath(context, object.getAttachment());
                            }
                            // try-with-resources closes the stream even when decoding throws.
                            try (InputStream inputStream = (InputStream) new URL(url).getContent()) {
                                bitmap = BitmapFactory.decodeStream(inputStream);
                            }

                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        if (bitmap != null) {
                            bigPictureStyle.bigPicture(bitmap);
                        }
                        isBigPicture = true;
                    }
                }
                NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
                // The expanded title adds the count only from 7 messages up, so 6 messages show
                // the count when collapsed and the plain name when expanded.
                if (object.getEntity() == Values.Entity.GROUP) {
                    if (comapanyCount > 1) {
                        if (object.getTotalMessage() > 6) {
                            inboxStyle.setBigContentTitle(object.getGroupName() + " (" + object.getTotalMessage() + " messages )");
                        } else {
                            inboxStyle.setBigContentTitle(object.getGroupName());
                        }
                    } else {
                        if (object.getTotalMessage() > 6) {
                            inboxStyle.setBigContentTitle(object.getGroupName() + " (" + object.getTotalMessage() + " messages )");
                        } else {
                            inboxStyle.setBigContentTitle(object.getGroupName());
                        }
                    }

                } else {
                    if (comapanyCount > 1) {
                        if (object.getTotalMessage() > 6) {
                            inboxStyle.setBigContentTitle(object.getGroupName() + " (" + object.getTotalMessage() + " messages )");
                        } else {
                            inboxStyle.setBigContentTitle(object.getGroupName());
                        }
                    } else {
                        if (object.getTotalMessage() > 6) {
                            inboxStyle.setBigContentTitle(object.getGroupName() + " (" + object.getTotalMessage() + " messages )");
                        } else {
                            inboxStyle.setBigContentTitle(object.getGroupName());
                        }
                    }

                }

                // Adds one inbox line per newMessage piece.
                String[] nes = object.getNewMessage().split(REPLACE_STRING);
                for (int i = 0; i < nes.length; i++) {
                    inboxStyle.addLine(Helper.getInstance().replaceSpecialChar(nes[i].replace(REPLACE_STRING, "")));
                }

                Intent replyIntent;
                PendingIntent replyPendingIntent = null, readPendingIntent = null;
                // Reply and Read actions are built only for groups and for users whose user_status
                // is 1.
                if (object.getEntity() == Values.Entity.GROUP || (object.getEntity() == Values.Entity.USER && object.getUserStatus() == 1)) {
                    replyIntent = new Intent(context, NotificationBroadcastReceiver.class);
                    replyIntent.setAction("Reply");
                    replyIntent.putExtra("notification_tag", notificationTag);
                    replyIntent.putExtra("receiver_id", object.getUserId());
                    replyIntent.putExtra("entity_type", object.getEntity());
                    // notification_id is the notifyId argument, which createSummaryNotification
                    // always passes as 0; the tag is what identifies the notification.
                    replyIntent.putExtra("notification_id", notifyId);


                    Intent readIntent = new Intent(context, NotificationBroadcastReceiver.class);
                    readIntent.setAction("Read");
                    readIntent.putExtra("notification_tag", notificationTag);
                    readIntent.putExtra("receiver_id", object.getUserId());
                    readIntent.putExtra("entity_type", object.getEntity());
                    readIntent.putExtra("notification_id", notifyId);

                    // Reply must be mutable so the system can add the typed RemoteInput text,
                    // while Read stays immutable. Both use request code count but different
                    // actions, so they remain separate PendingIntents.
                    replyPendingIntent = PendingIntent.getBroadcast(context,
                            count, replyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);

                    readPendingIntent = PendingIntent.getBroadcast(context,
                            count, readIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                    // The actions are attached only on Android 8 and later. The RemoteInput result
                    // key is "Reply".
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        RemoteInput remoteInput = new RemoteInput.Builder("Reply")
                                .setLabel("type here...")
                                .build();

                        NotificationCompat.Action.Builder actionBuilder =
                                new NotificationCompat.Action.Builder(R.drawable.ic_reply, "Reply", replyPendingIntent)
                                        .addRemoteInput(remoteInput);

                        NotificationCompat.Action.Builder action1Builder =
                                new NotificationCompat.Action.Builder(R.drawable.ic_message_seen, "Read", readPendingIntent);
                        builder.addAction(actionBuilder.build());
                        builder.addAction(action1Builder.build());
                    }
                }

                // Falls back to the current time when the stored time cannot be parsed.
                long timeInmills = getMessageTime(object.getMessageTime());

                Bitmap circleBitmap = null;
                circleBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_imicon);
                // The large icon is the logo resource cut into a circle, not the sender avatar.
                builder.setLargeIcon(getCircleBitmap(circleBitmap));
                builder.setSmallIcon(R.drawable.ic_notifictation_logo);
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/2131755013"));
                builder.setAutoCancel(true);
                builder.setShowWhen(true);
                builder.setOnlyAlertOnce(true);
                builder.setColor(ContextCompat.getColor(context, R.color.colorPrimary));
                builder.setWhen(timeInmills);


                boolean showBigPicture = false;
                // The big picture replaces the inbox style only for a single attachment message
                // for which a download was attempted.
                if (object.getMessageType() == Values.MessageType.MESSAGE_TYPE_ATTACHMENT && object.getTotalMessage() <= 1) {
                    if (isBigPicture) {
                        showBigPicture = true;
                    }
                }
                builder.setStyle(inboxStyle);

                if (showBigPicture) {
                    builder.setStyle(bigPictureStyle);
                }
                builder.setContentIntent(pendingIntent);
                // GROUP_ALERT_SUMMARY leaves sound and vibration for the whole bundle to the
                // summary.
                builder.setGroupAlertBehavior(NotificationCompat.GROUP_ALERT_SUMMARY);
                NotificationManager manager = getNotificationManager(context);
                manager.notify(notificationTag, CHAT_NOTIFICATION_ID, builder.build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public NotificationManager getNotificationManager(Context context) {
        return Notifcationmanager.getNotifcationManager(context);
    }


    NotificationManagerCompat notificationManagerCompat = null;

    /**
     * Created from the first context passed in, then reused for every later call.
     */
    public NotificationManagerCompat getNotificationManagerCompact(Context context) {
        if (notificationManagerCompat == null){
            notificationManagerCompat = NotificationManagerCompat.from(context);
        }
        return notificationManagerCompat;
    }

    /**
     * Posts the ongoing incoming-call notification with a custom layout, Answer and End buttons
     * and a full-screen intent, and starts the ringtone service. It adds calltype to responseJson,
     * then sets its user_id to the logged-in user and stores it in Helper.callObject. While
     * Helper.callObject is set, clearNotifications does nothing.
     */
    public void sendCallNotificationforBelowOreo(JSONObject responseJson, Context context, int callType) {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            }
            // The given callType is stored in the object and read back below as callTypeValue.
            responseJson.put("calltype", callType);
            Intent callIntent = new Intent();
            callIntent.putExtra("data", responseJson.toString());
            Helper.getInstance().stopMusicPlayer(context);


            // One RemoteViews serves as both the collapsed and the expanded custom layout.
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.layout_custom_notification);

            responseJson.put("user_id", AppSocket.loginUserID);
            // From here on the call object's user_id is the logged-in user, so the user_id extras
            // below carry that id and not the caller's.
            Helper.callObject = responseJson;
            Helper.isCallNotification = true;

            // Without overlay or call permissions, "answer" opens the app instead of the answer receiver
            boolean isOverlayFlag = false;
            // Before Android 6 the flag stays false, so Answer always goes to CallAnswerReceiver.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    isOverlayFlag = true;
                } else if (!Helper.getInstance().checkVideoCallPermission(context)) {
                    isOverlayFlag = true;
                } else if (!Helper.getInstance().checkCallStatePermission(context)) {
                    isOverlayFlag = true;
                }
            }

            Intent intent = new Intent(AppSocket.context, MainActivity.class);
            intent.putExtra("user_id", responseJson.optString("user_id"));
            int callTypeValue = responseJson.optInt("calltype");
            // calltype 5 carries call_type, initiator, participants, join_call and call_id. Any
            // other value carries share_user_id and the whole call object.
            if (callTypeValue == 5) {
                intent.putExtra("call_type", responseJson.optInt("call_type"));
                intent.putExtra("initiator_id", responseJson.optString("initiator_id"));
                intent.putExtra("participants", responseJson.optString("participants").toString());
                intent.putExtra("join_call", responseJson.optInt("join_call"));
                intent.putExtra("call_id", responseJson.optString("call_id"));
            } else {
                intent.putExtra("share_user_id", responseJson.optString("share_user_id"));
                intent.putExtra("caller_object", responseJson.toString());
            }

            intent.putExtra("notification", true);
            intent.putExtra("screen_share", callTypeValue == 2);
            intent.putExtra("videoconf", callTypeValue == 3);
            intent.putExtra("audiocall", callTypeValue == 0);
            intent.putExtra("videocall", callTypeValue == 1);
            intent.putExtra("fcmnotification", false);
            intent.putExtra("call", callTypeValue == 5);
            intent.putExtra("single_notification", false);
            intent.putExtra("share", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            // Defaults to the audio text. For calltype 5, call_type picks screen sharing (1) or
            // video (2); otherwise calltype 0 to 3 picks audio, video, screen sharing or
            // conference.
            String callmg = context.getString(R.string.Audio_Call) + " request from " + responseJson.optString("name");
            if (callTypeValue == 5) {
                int mCallType = responseJson.optInt("call_type");
                switch (mCallType) {
                    case 1:
                        callmg = "Screen Sharing request from " + responseJson.optString("name");
                        break;
                    case 2:
                        callmg = AppSocket.context.getString(R.string.Video_Call) + " request from " + responseJson.optString("name");
                        break;
                }
            } else {
                switch (callTypeValue) {
                    case 0:
                        callmg = context.getString(R.string.Audio_Call) + " request from " + responseJson.optString("name");
                        break;
                    case 1:
                        callmg = AppSocket.context.getString(R.string.Video_Call) + " request from " + responseJson.optString("name");
                        break;
                    case 2:
                        callmg = "Screen Sharing request from " + responseJson.optString("name");
                        break;
                    case 3:
                        callmg = "Conference request from " + responseJson.optString("name");
                        break;
                }
            }
            Intent intentAnswer;
            intentAnswer = new Intent(context, CallAnswerReceiver.class);
            intentAnswer.putExtra("user_id", responseJson.optString("user_id"));
            if (callTypeValue == 5) {
                intentAnswer.putExtra("call_type", responseJson.optInt("call_type"));
                intentAnswer.putExtra("initiator_id", responseJson.optString("initiator_id"));
                intentAnswer.putExtra("participants", responseJson.optString("participants").toString());
                intentAnswer.putExtra("join_call", responseJson.optInt("join_call"));
            } else {
                intentAnswer.putExtra("share_user_id", responseJson.optString("share_user_id"));
            }

            intentAnswer.putExtra("call_id", responseJson.optString("call_id"));
            intentAnswer.putExtra("calltype", callTypeValue);
            intentAnswer.putExtra("notification", true);
            intentAnswer.putExtra("screen_share", callTypeValue == 2);
            intentAnswer.putExtra("videoconf", callTypeValue == 3);
            intentAnswer.putExtra("audiocall", callTypeValue == 0);
            intentAnswer.putExtra("videocall", callTypeValue == 1);
            intentAnswer.putExtra("fcmnotification", false);
            intentAnswer.putExtra("call", callTypeValue == 5);
            intentAnswer.putExtra("single_notification", false);
            intentAnswer.putExtra("share", false);
            // Answer and End both use request code 1235 but target different receivers, so they
            // are distinct PendingIntents. FLAG_UPDATE_CURRENT lets a newer call's extras replace
            // the older ones.
            PendingIntent pendingIntentAnswer = PendingIntent.getBroadcast(context, 1235, intentAnswer, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent endIntent = new Intent(context, CallRejectReceiver.class);
            endIntent.putExtra("calltype", responseJson.optInt("calltype"));
            endIntent.putExtra("call_type", responseJson.optInt("call_type"));
            if (callTypeValue == 5) {
                endIntent.putExtra("call_id", responseJson.optString("call_id"));
            } else {
                endIntent.putExtra("share_user_id", responseJson.optString("share_user_id"));
            }
            endIntent.putExtra("user_id", AppSocket.loginUserID);
            PendingIntent pendingIntentend = PendingIntent.getBroadcast(context, 1235, endIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            view.setTextViewText(R.id.title, " TrooGrit " + callmg);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (isOverlayFlag) {
                view.setOnClickPendingIntent(R.id.tvAnswer, pendingIntent);
            } else {
                view.setOnClickPendingIntent(R.id.tvAnswer, pendingIntentAnswer);
            }
            view.setOnClickPendingIntent(R.id.tvEnd, pendingIntentend);

            Uri ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755019");

            String callTitle = "Troop Messenger call request";
            callRingtoe(context);

            // Ongoing and not auto-cancelled, so it stays until the code cancels it. The same
            // content intent also serves as the full-screen intent.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setContentTitle(callTitle)
                    .setContentIntent(pendingIntent)
                    .setContentText(callmg)
                    .setAutoCancel(false)
                    .setSound(ringtoneUri)//This sets the sound to play
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(getNotificationIcon())
                    .setFullScreenIntent(pendingIntent, true)
                    .setShowWhen(true)
                    .setOngoing(true)
                    .setCustomContentView(view)
                    .setCustomBigContentView(view)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_CALL);
            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = getNotificationManager(context);
            // Fixed tag and id, so a new call notification replaces the current one.
            notificationManager.notify("troopmessengercall", 4414, notification);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Same flow as sendCallNotificationforBelowOreo, except that it first creates the call channel
     * and posts on it. It also passes caller_id to MainActivity.
     */
    public void sendCallNotification(JSONObject responseJson, Context context, int callType) {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            }
            responseJson.put("calltype", callType);
            Intent callIntent = new Intent();
            callIntent.putExtra("data", responseJson.toString());
            Helper.getInstance().stopMusicPlayer(context);


            // The call channel must exist before the builder below names it.
            createChannels(context);
            RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.layout_custom_notification);

            responseJson.put("user_id", AppSocket.loginUserID);
            Helper.callObject = responseJson;
            Helper.isCallNotification = true;

            // Without overlay or call permissions, "answer" opens the app instead of the answer receiver
            boolean isOverlayFlag = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (!Settings.canDrawOverlays(context)) {
                    isOverlayFlag = true;
                } else if (!Helper.getInstance().checkVideoCallPermission(context)) {
                    isOverlayFlag = true;
                } else if (!Helper.getInstance().checkCallStatePermission(context)) {
                    isOverlayFlag = true;
                }
            }

            Intent intent = new Intent(AppSocket.context, MainActivity.class);
            intent.putExtra("user_id", responseJson.optString("user_id"));
            intent.putExtra("caller_id", responseJson.optString("caller_id"));
            int callTypeValue = responseJson.optInt("calltype");
            if (callTypeValue == 5) {
                intent.putExtra("call_type", responseJson.optInt("call_type"));
                intent.putExtra("initiator_id", responseJson.optString("initiator_id"));
                intent.putExtra("participants", responseJson.optString("participants").toString());
                intent.putExtra("join_call", responseJson.optInt("join_call"));
                intent.putExtra("call_id", responseJson.optString("call_id"));
            } else {
                intent.putExtra("share_user_id", responseJson.optString("share_user_id"));
                intent.putExtra("caller_object", responseJson.toString());
            }

            intent.putExtra("notification", true);
            intent.putExtra("screen_share", callTypeValue == 2);
            intent.putExtra("videoconf", callTypeValue == 3);
            intent.putExtra("audiocall", callTypeValue == 0);
            intent.putExtra("videocall", callTypeValue == 1);
            intent.putExtra("fcmnotification", false);
            intent.putExtra("call", callTypeValue == 5);
            intent.putExtra("single_notification", false);
            intent.putExtra("share", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);

            String callmg = context.getString(R.string.Audio_Call) + " request from " + responseJson.optString("name");
            if (callTypeValue == 5) {
                int mCallType = responseJson.optInt("call_type");
                switch (mCallType) {
                    case 1:
                        callmg = "Screen Sharing request from " + responseJson.optString("name");
                        break;
                    case 2:
                        callmg = AppSocket.context.getString(R.string.Video_Call) + " request from " + responseJson.optString("name");
                        break;
                }
            } else {
                switch (callTypeValue) {
                    case 0:
                        callmg = context.getString(R.string.Audio_Call) + " request from " + responseJson.optString("name");
                        break;
                    case 1:
                        callmg = AppSocket.context.getString(R.string.Video_Call) + " request from " + responseJson.optString("name");
                        break;
                    case 2:
                        callmg = "Screen Sharing request from " + responseJson.optString("name");
                        break;
                    case 3:
                        callmg = "Conference request from " + responseJson.optString("name");
                        break;
                }
            }
            Intent intentAnswer;
            intentAnswer = new Intent(context, CallAnswerReceiver.class);
            intentAnswer.putExtra("user_id", responseJson.optString("user_id"));
            if (callTypeValue == 5) {
                intentAnswer.putExtra("call_type", responseJson.optInt("call_type"));
                intentAnswer.putExtra("initiator_id", responseJson.optString("initiator_id"));
                intentAnswer.putExtra("participants", responseJson.optString("participants").toString());
                intentAnswer.putExtra("join_call", responseJson.optInt("join_call"));
            } else {
                intentAnswer.putExtra("share_user_id", responseJson.optString("share_user_id"));
            }

            intentAnswer.putExtra("call_id", responseJson.optString("call_id"));
            intentAnswer.putExtra("calltype", callTypeValue);
            intentAnswer.putExtra("notification", true);
            intentAnswer.putExtra("screen_share", callTypeValue == 2);
            intentAnswer.putExtra("videoconf", callTypeValue == 3);
            intentAnswer.putExtra("audiocall", callTypeValue == 0);
            intentAnswer.putExtra("videocall", callTypeValue == 1);
            intentAnswer.putExtra("fcmnotification", false);
            intentAnswer.putExtra("call", callTypeValue == 5);
            intentAnswer.putExtra("single_notification", false);
            intentAnswer.putExtra("share", false);
            PendingIntent pendingIntentAnswer = PendingIntent.getBroadcast(context, 1235, intentAnswer, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            Intent endIntent = new Intent(context, CallRejectReceiver.class);
            endIntent.putExtra("calltype", responseJson.optInt("calltype"));
            endIntent.putExtra("call_type", responseJson.optInt("call_type"));
            if (callTypeValue == 5) {
                endIntent.putExtra("call_id", responseJson.optString("call_id"));
            } else {
                endIntent.putExtra("share_user_id", responseJson.optString("share_user_id"));
            }
            endIntent.putExtra("user_id", AppSocket.loginUserID);
            PendingIntent pendingIntentend = PendingIntent.getBroadcast(context, 1235, endIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            view.setTextViewText(R.id.title, " TroopGrit " + callmg);
            PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (isOverlayFlag) {
                view.setOnClickPendingIntent(R.id.tvAnswer, pendingIntent);
            } else {
                view.setOnClickPendingIntent(R.id.tvAnswer, pendingIntentAnswer);
            }
            view.setOnClickPendingIntent(R.id.tvEnd, pendingIntentend);

            Uri ringtoneUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755019");

            String callTitle = "Troop Grit call request";
            callRingtoe(context);
            // Uses the call channel id created by createChannels(context), not CHANNEL_ID.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "com.torviro.troopmessenger")
                    .setContentTitle(callTitle)
                    .setContentIntent(pendingIntent)
                    .setContentText(callmg)
                    .setAutoCancel(false)
                    .setSound(ringtoneUri)//This sets the sound to play
                    .setVisibility(Notification.VISIBILITY_PUBLIC)
                    .setSmallIcon(getNotificationIcon())
                    .setFullScreenIntent(pendingIntent, true)
                    .setShowWhen(true)
                    .setOngoing(true)
                    .setCustomContentView(view)
                    .setCustomBigContentView(view)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setCategory(Notification.CATEGORY_CALL);
            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager = getNotificationManager(context);
            // Shares its tag and id with sendCallNotificationforBelowOreo, so a notification from
            // either method replaces one from the other.
            notificationManager.notify("troopmessengercall", 4414, notification);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * On Android 8 and later this starts RingtonService in the foreground; below that the try does
     * nothing. If starting the service throws, RingtonServiceOreo is given an empty work intent
     * instead.
     */
    public void callRingtoe(Context context) {
        try {
            Intent intentService = new Intent(context, RingtonService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intentService);
            }
        } catch (Exception e) {
            RingtonServiceOreo.enqueueWork(context,new Intent());
            e.printStackTrace();
        }
    }

    /**
     * Creates the call channel: high importance, lights, vibration, public on the lock screen, and
     * a sound tagged as voice communication. As with the message channel, sound and vibration are
     * fixed when the channel is first created.
     */
    public void createChannels(Context context) {
        int importance = NotificationManager.IMPORTANCE_HIGH;
        // This id must match the channel id that the call builder in sendCallNotification names.
        String notificationChannelId = "com.torviro.troopmessenger";
        String notificationName = "TM call";
        NotificationChannel notificationChannel = new NotificationChannel(notificationChannelId, notificationName, importance);
        notificationChannel.enableLights(true);
        notificationChannel.enableVibration(true);
        notificationChannel.setLightColor(Color.GREEN);
        notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        Uri mediaPlayerUri = Uri.parse("android.resource://" + context.getPackageName() + "/2131755019");
        notificationChannel.setSound(mediaPlayerUri, new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                .build());
        NotificationManager notificationManager = getNotificationManager(context);
        notificationManager.createNotificationChannel(notificationChannel);
    }
}
