/*
 * Keeps the chosen language code in the app's private shared preferences and applies it to the
 * resource configuration. getLanguage falls back to the device's default language when nothing is
 * stored. setLocale saves the code, sets the JVM default locale, then updates both the given
 * context's and the application's resources, and returns the same context.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Stores the language the user picked and applies it to the app's resources.
 */
public class LocaleHelper {
    private static final String SELECTED_LANGUAGE = "selected_language";

    public static String getLanguage(Context context) {
        return context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE)
                .getString(SELECTED_LANGUAGE, Locale.getDefault().getLanguage());
    }

    public static Context setLocale(Context context, String language) {
        context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).edit()
                .putString(SELECTED_LANGUAGE, language).apply();
        Locale locale = new Locale(language);
        Locale.setDefault(locale);
        for (Resources resources : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration configuration = resources.getConfiguration();
            configuration.setLocale(locale);
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }
}
