/*
 * Caches the system NotificationManager in a static field, fetched from the first Context passed
 * and returned on every later call without locking.
 */
package com.torviro.troopim.Helper;

import android.app.NotificationManager;
import android.content.Context;

public class Notifcationmanager {

    public static NotificationManager notifcationManager;

    public static NotificationManager getNotifcationManager(Context context) {
        if (notifcationManager == null) {
            notifcationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notifcationManager;
    }
}
