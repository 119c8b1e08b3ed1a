/*
 * Runs one SQLite insert on a background thread as an AsyncTask. The constructor takes the row
 * values and fetches the database handle, and execute's first argument names the target table.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class DatabaseInsertQuery extends AsyncTask<String,Void, Long> {
    ContentValues contentValues;
    public SQLiteDatabase db;

    DatabaseInsertQuery(Context context, ContentValues contentValues){
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        this.db = databaseHelper.getDB();
        this.contentValues = contentValues;
    }

    @Override
    protected void onPostExecute(Long rowId) {
        super.onPostExecute(rowId);
    }

    @Override
    protected Long doInBackground(String... strings) {
        // Returns the new row id, or -1 when SQLiteDatabase.insert reports an error. Calling
        // execute with no arguments throws at strings[0].
        return db.insert(strings[0], null, contentValues);
    }
}
