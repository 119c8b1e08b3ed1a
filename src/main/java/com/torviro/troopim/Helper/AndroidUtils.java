/*
 * Schedules a Runnable on AppSocket.applicationHandler, either at once or after a delay in
 * milliseconds; that handler must be set before either method is called.
 */
package com.torviro.troopim.Helper;

import com.torviro.troopim.socket.AppSocket;

public class AndroidUtils {
    public static void runOnUIThread(Runnable runnable) {
        runOnUIThread(runnable, 0);
    }

    public static void runOnUIThread(Runnable runnable, long delay) {
        if (delay == 0) {
            AppSocket.applicationHandler.post(runnable);
        } else {
            AppSocket.applicationHandler.postDelayed(runnable, delay);
        }
    }
}
