/*
 * Callback type that receives a query's result as a Cursor.
 */
package com.torviro.troopim.database;

import android.database.Cursor;

public interface DatabaseQueryListner {
    void result(Cursor result);
}
