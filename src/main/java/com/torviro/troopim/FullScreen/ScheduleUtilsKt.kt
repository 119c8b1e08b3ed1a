@file:JvmName("ScheduleUtilsKt")

package com.torviro.troopim.FullScreen

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import org.json.JSONObject

// Utils for scheduling
private const val SCHEDULE_TIME = 5L

fun Context.scheduleNotification(isLockScreen: Boolean, jsonObject: JSONObject) {
    with(getSystemService(Context.ALARM_SERVICE) as AlarmManager) {
        // The trigger time is the current wall-clock time, so the broadcast fires right away;
        // RTC_WAKEUP wakes the device if it is asleep.
        setExact(
            AlarmManager.RTC_WAKEUP,
            System.currentTimeMillis(),
            getReceiver(isLockScreen, jsonObject)
        )
    }
}

/**
 * Request code 0 with FLAG_UPDATE_CURRENT: while an earlier PendingIntent for this receiver still exists,
 * the system returns it with its extras replaced by the new ones, because extras do not distinguish PendingIntents.
 */
private fun Context.getReceiver(isLockScreen: Boolean, jsonObject: JSONObject): PendingIntent =
    PendingIntent.getBroadcast(
        this,
        0,
        NotificationReceiver.build(this, isLockScreen, jsonObject),
        PendingIntent.FLAG_UPDATE_CURRENT
    )
