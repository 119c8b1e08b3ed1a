/*
 * Runs one update on a background thread. execute takes the table name and then the WHERE clause.
 * The constructor supplies the new column values and the arguments bound to the clause's ?
 * placeholders.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class DatabaseUpdateQuery extends AsyncTask<String,Void, Integer> {
    ContentValues contentValues;
    public SQLiteDatabase db;
    String[] whereArgs;

    DatabaseUpdateQuery(Context context, ContentValues contentValues, String[] whereArgs){
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        this.db = databaseHelper.getDB();
        this.contentValues = contentValues;
        this.whereArgs = whereArgs;
    }

    @Override
    protected void onPostExecute(Integer result) {
        super.onPostExecute(result);
    }

    @Override
    protected Integer doInBackground(String... strings) {
        // Returns how many rows changed. A null WHERE clause updates every row in the table.
        return db.update(strings[0], contentValues, strings[1], whereArgs);
    }
}
