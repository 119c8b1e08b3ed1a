package com.torviro.troopim.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Holds the one open handle of the app database that every table class works on.
 */
public class DataBaseContext {

    public static SQLiteDatabase database;

    public DataBaseContext(Context context) {
        if (database == null || !database.isOpen()) {
            database = DatabaseHelper.getInstance(context).getDB();
        }
    }
}
