/*
 * Receives a scheduled broadcast and turns it into a full-screen notification. build packs a JSON
 * payload as a string extra together with a lock-screen flag. onReceive parses that string back
 * and hands both values to showNotificationWithFullScreenIntent.
 */
package com.torviro.troopim.FullScreen

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.torviro.troopim.Helper.Helper
import org.json.JSONObject

// Extras used
private const val LOCK_SCREEN_KEY = "lockScreenKey"

class NotificationReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val jsonObject = Helper.stringToJsonObject(intent.getStringExtra("message"))
        // If the flag extra is missing, it defaults to true and the lock-screen branch runs.
        if (intent.getBooleanExtra(LOCK_SCREEN_KEY, true)) {
            context.showNotificationWithFullScreenIntent(true, jsonObject)
        } else {
            context.showNotificationWithFullScreenIntent(false, jsonObject)
        }
    }

    companion object {
        fun build(
            context: Context,
            isLockScreen: Boolean,
            jsonObject: JSONObject
        ): Intent {
            return Intent(context, NotificationReceiver::class.java).apply {
                // Intent extras cannot hold a JSONObject, so the payload travels as its text and
                // onReceive rebuilds it with Helper.stringToJsonObject.
                putExtra("message", jsonObject.toString())
                putExtra(LOCK_SCREEN_KEY, isLockScreen)
            }
        }
    }
}
