/*
 * Posts a high-priority notification whose full-screen intent opens TrumpetActivity, with the JSON
 * payload as its "message" string extra. showNotificationWithFullScreenIntent builds the
 * notification, makes sure the channel exists, then posts it. The notification id and the
 * PendingIntent request code are both fixed at 0, so a new call replaces the previous notification
 * and reuses the earlier PendingIntent with its extras overwritten.
 */
@file:JvmName("UtilsKt")

package com.torviro.troopim.FullScreen

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.torviro.troopim.activity.chat.singleChat.TrumpetActivity
import org.json.JSONObject

// Channel ID for notifications
private const val CHANNEL_ID = "channelId"

// Function to show Notification with FullScreenIntent
fun Context.showNotificationWithFullScreenIntent(
    isLockScreen: Boolean = false,
    jsonObject: JSONObject,
    channelId: String = "channelId",
    title: String = "Trumpet",
    description: String = "Trumpet Message"
) {
    // Building a notification with full screen intent
    val notification = NotificationCompat.Builder(this, channelId)
        .setSmallIcon(android.R.drawable.arrow_up_float)
        .setContentTitle(title)
        .setContentText(description)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setFullScreenIntent(getFullScreenIntent(isLockScreen, jsonObject), true)

    val notificationManager =
        getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // Only CHANNEL_ID is created here, so a caller passing another channelId relies on that
    // channel already existing.
    buildChannel(notificationManager) // add notification channel if not exist
    notificationManager.notify(0, notification.build()) // post the notification
}

/**
 * Building [NotificationChannel] for [CHANNEL_ID]
 * if not exists
 */
private fun buildChannel(manager: NotificationManager) {
    // Channels exist only from API 26; below that, the builder's PRIORITY_HIGH alone sets how
    // prominent the notification is.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val notificationChannel = NotificationChannel(
            CHANNEL_ID,
            "Example Notification Channel",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "This is used to demonstrate the Full Screen Intent"
        }
        // Creating a channel whose id already exists adds no second channel, so running this
        // before every post still leaves one.
        manager.createNotificationChannel(notificationChannel)
    }
}

private fun Context.getFullScreenIntent(isLockScreen: Boolean, jsonObject: JSONObject): PendingIntent {
    val intent = Intent(this, TrumpetActivity::class.java)

    intent.putExtra("message",jsonObject.toString())

    return PendingIntent.getActivity(
        this,
        0,
        intent,
        PendingIntent.FLAG_UPDATE_CURRENT
    )
}
