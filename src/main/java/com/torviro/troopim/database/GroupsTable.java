/*
 * Reads and writes the messenger_group and group_members tables through the row helpers inherited
 * from BaseTable, as one shared instance handed out by getInstance. Group rows are keyed by
 * group_id: addOrUpdateGroup either inserts or updates one row, pinGroup and updateTheGroupKeys
 * change single columns, and the remove methods empty a whole table. getInstance must run before
 * anything reads the static sp, because that is the only place the preferences handle is created.
 * Errors are caught and printed inside each method and are never rethrown to the caller.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.torviro.troopim.socket.AppSocket;

public class GroupsTable extends BaseTable {
    public static Context context;
    public static SharedPreferences sp;

    /**
     * Built eagerly when the class loads, from AppSocket.context, so the null check in getInstance
     * only rebuilds it if this field has been cleared.
     */
    private static volatile GroupsTable groupsTable = new GroupsTable(AppSocket.context);

    /**
     * Takes the inherited database reference once, when the instance is constructed.
     */
    SQLiteDatabase db = database;

    public GroupsTable(Context mContext) {
        super(mContext);
    }

    public static synchronized GroupsTable getInstance(Context appContext) {

        // Every call replaces the static context, but sp is built only from the context seen on
        // the first call that finds it null.
        context = appContext;
        if (groupsTable == null) {
            groupsTable = new GroupsTable(context);
        }

        if (sp == null) {
            sp = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        return groupsTable;
    }

    /**
     * Returns false for null input, for a failed insert and for any exception; otherwise returns
     * the result of update, or true when insert gives a row id above 0.
     */
    public boolean addOrUpdateGroup(ContentValues contentValues) {
        try {
            if (contentValues != null) {

                String whereClause = "group_id=?";
                String[] whereArgs = new String[]{contentValues.getAsString("group_id")};
                if (isExist("messenger_group", whereClause, whereArgs)) {
                    // group_id and created_at are taken out so an update keeps the row's key and
                    // creation time. This changes the caller's ContentValues object.
                    contentValues.remove("group_id");
                    contentValues.remove("created_at");
                    return update("messenger_group", contentValues, whereClause, whereArgs);
                } else {
                    long id = insert("messenger_group", contentValues);
                    if (id > 0) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null group_id returns false without touching the table; otherwise the result of update is
     * returned for the matching row.
     */
    public boolean pinGroup(String group_id, boolean isPinned) {
        try {
            if (group_id != null) {

                ContentValues contentValues = new ContentValues();
                contentValues.put("group_pin", isPinned ? 0 : 1);
                String whereClause = "group_id=?";
                String[] whereArgs = new String[]{group_id};
                return update("messenger_group", contentValues, whereClause, whereArgs);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The statement has no WHERE clause, so every messenger_group row is removed. The cursor is
     * closed in finally whether or not the query throws.
     */
    public void removeTheGroupDataWorkspaceId() {
        Cursor cursor = null;
        try {
            String query = "DELETE FROM messenger_group";
            cursor = selectWithQuery(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void removeTheGroupDataWorkspaceIds() {
        Cursor cursor = null;
        try {
            String query = "DELETE FROM messenger_group";
            cursor = selectWithQuery(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Clears every row of group_members with no filter, closing the cursor the same way as the
     * group removals.
     */
    public void removeTheGroupMembersDataWorkspaceId() {
        Cursor cursor = null;
        try {
            String query = "DELETE FROM group_members";
            cursor = selectWithQuery(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    public void removeTheGroupMembersDataWorkspaceIds() {
        Cursor cursor = null;
        try {
            String query = "DELETE FROM group_members";
            cursor = selectWithQuery(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    /**
     * String.valueOf turns a null argument into the text "null", which is then escaped and stored
     * as that word. A key such as ab'c becomes the literal 'ab''c' in the statement.
     */
    public void updateTheGroupKeys(String privateKey, String publicKey, String group_id) {
        Cursor cursor = null;
        try {
            // values are escaped as SQL string literals before being placed in the statement
            String query = "update messenger_group set public_key =" + DatabaseUtils.sqlEscapeString(String.valueOf(publicKey)) + "," + "private_key=" + DatabaseUtils.sqlEscapeString(String.valueOf(privateKey)) + " where group_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(group_id));

            cursor = selectWithQuery(query);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }
}
