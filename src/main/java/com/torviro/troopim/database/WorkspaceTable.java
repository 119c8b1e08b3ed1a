/*
 * Shared access object for workspace rows, built on BaseTable the same way as PlanTable.
 * getInstance returns the instance created when the class loads, and addWorkspace passes
 * ContentValues straight to BaseTable's insert.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;

import com.torviro.troopim.socket.AppSocket;

public class WorkspaceTable extends BaseTable {
    public static Context context;
    public static SharedPreferences sharedPreferences;
    private static volatile WorkspaceTable workspaceTable = new WorkspaceTable(AppSocket.context);


    SQLiteDatabase db = BaseTable.database;

    String TABLE_NAME = "";
    String login_user_id;

    public WorkspaceTable(Context context) {
        super(context);
    }


    public static synchronized WorkspaceTable getInstance(Context con) {
        context = con;
        if (workspaceTable == null) {
            workspaceTable = new WorkspaceTable(context);
        }
        if (sharedPreferences == null) {
            // Unlike PlanTable, the preferences come from AppSocket.context and not from the
            // passed context, which only replaces the static context field.
            sharedPreferences = AppSocket.context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        return workspaceTable;
    }

    public String getWorkspaceIds() {

        return null;
    }

    public void addWorkspace(ContentValues cv) {
        // Exceptions from insert are printed and swallowed, and insert's result is dropped, so the
        // caller gets no signal of success.
        try {
            insert(TABLE_NAME,cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
