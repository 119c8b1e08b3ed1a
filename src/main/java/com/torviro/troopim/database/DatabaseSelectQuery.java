/*
 * Runs one raw SQL string, passed as execute's first argument, on a background thread and returns
 * the resulting Cursor. No bind arguments are passed.
 */
package com.torviro.troopim.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class DatabaseSelectQuery extends AsyncTask<String,Void, Cursor> {
    public SQLiteDatabase db;

    DatabaseSelectQuery(Context context){
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        this.db = databaseHelper.getDB();
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        super.onPostExecute(cursor);
    }

    @Override
    protected Cursor doInBackground(String... strings) {
        // The cursor is not closed here, so whoever receives it must close it.
        return db.rawQuery(strings[0], null);
    }
}
