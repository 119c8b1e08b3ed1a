/*
 * Keeps one boolean per permission string in the private preferences file
 * "com.torviro.troopim_SP", the same file BaseActivity uses for its sync and tracking keys.
 */
package com.torviro.troopim.Helper;

import android.content.Context;

/**
 * Remembers, per permission, whether the app has already asked for it once.
 */
public class PreferencesUtil {
    private static final String PREFS_FILE = "com.torviro.troopim_SP";

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime) {
        context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission) {
        // A permission with no stored value reads as true, meaning it has not been asked yet.
        return context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE).getBoolean(permission, true);
    }
}
