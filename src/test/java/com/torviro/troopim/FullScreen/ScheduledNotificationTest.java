/*
 * Robolectric tests that schedule a trumpet notification with
 * ScheduleUtilsKt.scheduleNotification, fire the resulting alarm by hand through the alarm-manager
 * shadow, and read the posted notification back through the notification-manager shadow. Each
 * check follows the same path: the alarm's type and trigger time, then the channel's importance,
 * then the full-screen PendingIntent and the JSON carried in its "message" extra.
 */
package com.torviro.troopim.FullScreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.torviro.troopim.activity.chat.singleChat.TrumpetActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

/** A scheduled trumpet notification fires and shows with its full-screen intent. */
@RunWith(RobolectricTestRunner.class)
public class ScheduledNotificationTest {
    @Test
    public void scheduledAlarmPostsAFullScreenNotification() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScheduleUtilsKt.scheduleNotification(app, true, new JSONObject().put("message", "Fire drill"));
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertTrue(alarm.getTriggerAtMs() <= System.currentTimeMillis()); // at once

        // Delivers the alarm's PendingIntent now, without waiting for the trigger time.
        shadowOf(alarms).fireAlarm(alarm);
        // Runs the work queued on the main looper, so anything the delivery posted has run before
        // the notifications are read.
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification shown = shadowOf(manager).getAllNotifications().get(0);
        // The channel is found by the id the notification names.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, manager.getNotificationChannel(shown.getChannelId()).getImportance());
        // getSavedIntent unwraps the Intent inside the full-screen PendingIntent, so its target
        // and extras can be checked.
        Intent full = shadowOf(shown.fullScreenIntent).getSavedIntent();
        assertEquals(TrumpetActivity.class.getName(), full.getComponent().getClassName());
        // The extra is a JSON string of the whole object given to scheduleNotification, so it is
        // parsed again: {"message":"Fire drill"} yields "Fire drill".
        assertEquals("Fire drill", new JSONObject(full.getStringExtra("message")).getString("message"));
    }

    @Test
    public void aSecondScheduledNotificationCarriesItsOwnMessage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String message : new String[]{"Fire drill", "All clear"}) {
            ScheduleUtilsKt.scheduleNotification(app, true, new JSONObject().put("message", message));
            shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
            shadowOf(Looper.getMainLooper()).idle();
            // Index 0 is read on both passes, so on the second pass the notification there must
            // hold "All clear", not the earlier "Fire drill".
            Intent full = shadowOf(shadowOf(manager).getAllNotifications().get(0).fullScreenIntent).getSavedIntent();
            assertEquals(message, new JSONObject(full.getStringExtra("message")).getString("message"));
        }
    }
}
