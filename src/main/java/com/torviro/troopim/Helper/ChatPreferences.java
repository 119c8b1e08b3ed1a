/*
 * Keeps a list of chat notifications, newest first, as one Gson-serialized JSON string in the
 * private "chat" preferences file, along with a last-notify timestamp. Each add or remove reads
 * the whole list through getNotificationData, edits that copy, then writes the full list back with
 * apply. addNotification keeps at most one entry per booking id, since a repeated id moves the
 * existing entry to the front instead of adding another.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class ChatPreferences {
    private final SharedPreferences mPrefs;
    private static final String TAG = "ChatPreferences";
    private static final String PREF_KEY_FILE_NAME = "chat";
    private static final String PREF_KEY_NOTIFICATION_DATA = "notification data";
    private static final String PREF_KEY_LAST_NOTIFY = "last notify";
    private static ChatPreferences chatPreferences;
    public static synchronized ChatPreferences getInstance(Context context) {
        if (chatPreferences == null) {
            chatPreferences = new ChatPreferences(context);
        }
        return chatPreferences;
    }
    private ChatPreferences(Context context) {
        mPrefs = context.getSharedPreferences(PREF_KEY_FILE_NAME, Context.MODE_PRIVATE);
    }

    /**
     * A null bookingID is ignored. For an id already in the list only the time is updated; its
     * title and senderID stay as first stored.
     */
    public void addNotification(String bookingID, String title,long senderID,long time) {
        if (bookingID == null) {
            return;
        }
        List<NotificationMessage> notifications = getNotificationData();
        boolean added = true;
        for (NotificationMessage notification : notifications) {
            if (bookingID.equals(notification.getBookingID())) {
                added = false;
                notification.setTime(time);
                // The break right after remove ends the for-each before its iterator advances
                // again, which would otherwise throw ConcurrentModificationException.
                notifications.remove(notification);
                notifications.add(0, notification);
                break;
            }
        }
        if (added) {
            NotificationMessage message = new NotificationMessage();
            message.setNotificationID(0);
            message.setBookingID(bookingID);
            message.setTitle(title);
            message.setSenderID(senderID);
            message.setTime(time);
            notifications.add(0,message);
        }
        Type type = new TypeToken<List<NotificationMessage>>() {}.getType();
        String notificationDataJson = new Gson().toJson(notifications, type);
        mPrefs.edit().putString(PREF_KEY_NOTIFICATION_DATA,notificationDataJson).apply();
    }

    public void removeNotificationData(String bookingID) {
        if (bookingID == null) {
            return;
        }
        List<NotificationMessage> notifications = getNotificationData();
        // Only the first entry with a matching id is removed; if none matches, the unchanged list
        // is still written back.
        for (NotificationMessage notification : notifications) {
            if (bookingID.equals(notification.getBookingID())) {
                notifications.remove(notification);
                break;
            }
        }
        Type type = new TypeToken<List<NotificationMessage>>() {}.getType();
        String notificationDataJson = new Gson().toJson(notifications, type);
        mPrefs.edit().putString(PREF_KEY_NOTIFICATION_DATA,notificationDataJson).apply();
    }

    /**
     * Returns a new mutable ArrayList on each call, empty when nothing has been stored, so callers
     * can edit it without changing stored data until they write it back.
     */
    public List<NotificationMessage> getNotificationData() {

        String notificationDataJson = mPrefs.getString(PREF_KEY_NOTIFICATION_DATA,null);
        List<NotificationMessage> notifications = new ArrayList<NotificationMessage>();
        if (notificationDataJson != null) {
            Type type = new TypeToken<List<NotificationMessage>>() {}.getType();
            notifications.addAll(new Gson().<List<NotificationMessage>>fromJson(notificationDataJson, type));
        }
        return notifications;
    }
    /**
     * Returns 0 when no time has been saved.
     */
    public long getLastNotifyTime() {
        return  mPrefs.getLong(PREF_KEY_LAST_NOTIFY,0);
    }

    public void setLastNotifyTime(long lastNotifyTime) {
        mPrefs.edit().putLong(PREF_KEY_LAST_NOTIFY,lastNotifyTime).apply();
    }
}
