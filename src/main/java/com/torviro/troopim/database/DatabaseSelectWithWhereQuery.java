/*
 * Runs a filtered query on a background thread. execute takes the table name and then the WHERE
 * clause. The constructor supplies the selected columns and the values bound to the clause's ?
 * placeholders.
 */
package com.torviro.troopim.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class DatabaseSelectWithWhereQuery extends AsyncTask<String,Void, Cursor> {
    String[] whereArgs;
    String[] columns;
    public SQLiteDatabase db;

    DatabaseSelectWithWhereQuery(Context context,String[] whereArgs, String[] columns){
        DatabaseHelper databaseHelper = DatabaseHelper.getInstance(context);
        this.db = databaseHelper.getDB();
        this.whereArgs = whereArgs;
        this.columns = columns;
    }

    @Override
    protected void onPostExecute(Cursor cursor) {
        super.onPostExecute(cursor);
    }

    @Override
    protected Cursor doInBackground(String... strings) {
        // A null columns array selects every column, and a null WHERE clause selects every row.
        // Grouping, having, ordering and limit are left unset.
        return db.query(strings[0], columns, strings[1], whereArgs, null, null, null, null);
    }
}
