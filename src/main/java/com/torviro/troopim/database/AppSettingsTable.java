/*
 * Reads and writes the troop_profile_settings table through BaseTable's db handle and helpers,
 * treating settings_type as the key. One shared instance is created on first use with the Context
 * of the first caller. Later Context arguments are ignored.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.torviro.troopim.model.Settings;

/**
 * The profile settings (troop_profile_settings), one row for each settings_type.
 */
public class AppSettingsTable extends BaseTable {
    private static volatile AppSettingsTable appSettingsTable;

    public AppSettingsTable(Context context) {
        super(context);
    }

    public static synchronized AppSettingsTable getInstance(Context context) {
        if (appSettingsTable == null) {
            appSettingsTable = new AppSettingsTable(context);
        }
        return appSettingsTable;
    }

    /**
     * Keyed on settings_type: updates that row, or adds it when there is none.
     */
    public boolean addOrUpdate(ContentValues values) {
        // values must carry settings_type, which serves both as the lookup key and as a written
        // column.
        String[] whereArgs = new String[]{values.getAsString("settings_type")};
        if (isExist("troop_profile_settings", "settings_type=?", whereArgs)) {
            // Returns true when at least one row changed.
            return db.update("troop_profile_settings", values, "settings_type=?", whereArgs) > 0;
        }
        // insert returns -1 on failure, so any other id counts as success.
        return insert("troop_profile_settings", values) != -1;
    }

    /**
     * The row of the given settings type, or null when it was never saved.
     */
    public Settings getSettings(int settingsType) {
        Cursor cursor = null;
        try {
            cursor = db.query("troop_profile_settings", null, "settings_type=?", new String[]{String.valueOf(settingsType)}, null, null, null);
            // Only the first matching row is read.
            if (cursor != null && cursor.moveToFirst()) {
                Settings settings = new Settings();
                settings.setSettingsType(cursor.getInt(cursor.getColumnIndexOrThrow("settings_type")));
                settings.setStatus(cursor.getInt(cursor.getColumnIndexOrThrow("status")));
                settings.setType(cursor.getInt(cursor.getColumnIndexOrThrow("type")));
                settings.setValue(cursor.getString(cursor.getColumnIndexOrThrow("value")));
                settings.setPath(cursor.getString(cursor.getColumnIndexOrThrow("attached_file")));
                return settings;
            }
        } catch (Exception e) {
            // A missing column or a query error is printed and treated as no row, so the method
            // returns null.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
