/*
 * Keeps server-sent permission JSON in the local "permission" table and turns it into visibility
 * filters and feature flags. Each row holds user_id, type and a permission JSON string. Type 1
 * marks a global row, and getUserPermission falls back to it when a user has no row of their own.
 * Section "4" of that JSON drives the rest: newHavingCondition turns its communication_with block
 * into a SQL HAVING clause over orange_member and entity_id, and getMyOrangeUsers scans the user
 * table to find which orange members admit a given user. addPermissionData replaces the table in
 * 499-row batches, and updatePermissions upserts one row by user_id.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class PermissionTable extends BaseTable {
    /**
     * Field initialisers run after BaseTable's constructor, so this holds whatever handle that
     * constructor left in database.
     */
    SQLiteDatabase db = super.database;
    /**
     * Built eagerly when the class loads, using AppSocket.context, so getInstance normally returns
     * this object rather than creating one.
     */
    private static volatile PermissionTable permissionTable = new PermissionTable(AppSocket.context);
    String login_user_id;
    String TABLE_NAME = "permission";
    /**
     * Static and overwritten by every getInstance call; newHavingCondition passes it on to
     * UsersTable.getInstance.
     */
    public static Context context;
    public static SharedPreferences sharedPreferences;

    public PermissionTable(Context context_val) {
        super(context_val);
    }

    /**
     * Replaces the static context on every call, even when the instance already exists, but loads
     * shared preferences only once, from the first caller's context.
     */
    public static PermissionTable getInstance(Context context_val) {
        context = context_val;

        if (permissionTable == null) {
            permissionTable = new PermissionTable(context);
        }

        if (sharedPreferences == null)
            sharedPreferences = context_val.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        return permissionTable;
    }

    /**
     * Returns "" when there is no restriction, when data is missing or when parsing fails,
     * otherwise a full "HAVING (...)" clause. Example: user "5" is orange with communication_with
     * {all_users:0, users:["7","9"], all_orange_users:0, orange_users:[3]}. That gives HAVING
     * ((orange_member IN ("0",0) AND entity_id IN (7,9)) OR (orange_member IN ("1",1) AND
     * entity_id IN (3,5))). Ids are pasted in unquoted.
     */
    public String newHavingCondition(String user_id_val) {
        UsersTable usersTable1 = UsersTable.getInstance(context);
        boolean is_orange_member = usersTable1.isOrangeMember(user_id_val);
        String having = "";

        if (is_orange_member) {
            JSONObject loggedUserPermission = getUserPermission(user_id_val);
            if(loggedUserPermission != null){
                try {
                    // Only section "4" carries the communication rules; without it the clause
                    // stays empty and nothing is filtered.
                    if (loggedUserPermission.has("4")) {
                        JSONObject communication_with = loggedUserPermission.optJSONObject("4").optJSONObject("communication_with");

                        if (communication_with != null) {

                            if (communication_with.optInt("all_users") == 1) {
                                // Lists both the text "0" and the integer 0, so rows match
                                // whichever form orange_member was stored in.
                                having = "(orange_member IN (\"0\",0))";
                            } else {

                                if (communication_with.optJSONArray("users") != null && communication_with.optJSONArray("users").length() > 0) {
                                    StringBuilder non_orange_user_ids = new StringBuilder();

                                    for (int i = 0; i < communication_with.optJSONArray("users").length(); i++) {
                                        // The regex strips one leading and one trailing double
                                        // quote, so quoted ids are inlined as bare values.
                                        non_orange_user_ids.append(communication_with.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", ""));
                                        non_orange_user_ids.append(",");
                                    }

                                    // substring drops the comma left after the last id.
                                    String non_orange_users_condition = "(orange_member IN (\"0\",0) AND entity_id IN (" + non_orange_user_ids.toString().substring(0, non_orange_user_ids.toString().length() - 1) + "))";
                                    having = non_orange_users_condition;
                                }
                            }

                            //adding the logged user
                            if (communication_with.optJSONArray("orange_users") == null) {
                                // Creates the list when absent, so the append below always has
                                // somewhere to go.
                                communication_with.put("orange_users", new JSONArray());
                            }
                            // The user is added to their own orange list, so the explicit orange
                            // list below is never empty and they always match themselves. Only the
                            // JSON freshly parsed by getUserPermission is changed, not the stored
                            // row.
                            communication_with.optJSONArray("orange_users").put(user_id_val);


                            if (communication_with.optInt("all_orange_users") == 1) {

                                String all_orange_users_condition = "(orange_member IN (\"1\",1))";

                                // The orange part is OR-ed onto any non-orange part, so a row
                                // passes if it meets either one.
                                if (!having.isEmpty()) {
                                    having += " OR " + all_orange_users_condition;

                                } else {
                                    having += all_orange_users_condition;
                                }

                            } else {

                                if (communication_with.optJSONArray("orange_users").length() > 0) {
                                    StringBuilder orange_users_ids = new StringBuilder();

                                    if (!having.isEmpty()) {
                                        having += " OR ";
                                    }

                                    for (int i = 0; i < communication_with.optJSONArray("orange_users").length(); i++) {
                                        orange_users_ids.append(communication_with.optJSONArray("orange_users").get(i).toString().replaceAll("^\"|\"$", ""));
                                        orange_users_ids.append(",");
                                    }

                                    String orange_users_condition = "(orange_member IN (\"1\",1) AND entity_id IN (" + orange_users_ids.toString().substring(0, orange_users_ids.toString().length() - 1) + "))";
                                    having += orange_users_condition;
                                }
                            }

                            if (!having.isEmpty()) {
                                // Wrapping everything in one pair of parentheses keeps the
                                // OR-joined alternatives together as a single predicate.
                                having = "HAVING (" + having + ")";
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            //handle for non_orange_users where they can only see orange_users

            JSONArray orangeUserList = getMyOrangeUsers(user_id_val);

            // A null list means no rows were found or the query failed; the clause then stays "",
            // which applies no filter.
            if (orangeUserList != null) {
                try {

                    // An empty list leaves only non-orange rows visible.
                    if (orangeUserList.length() > 0) {
                        StringBuilder orange_member_ids_val = new StringBuilder();

                        for (int i = 0; i < orangeUserList.length(); i++) {
                            orange_member_ids_val.append(orangeUserList.get(i).toString().replaceAll("^\"|\"$", ""));
                            orange_member_ids_val.append(",");
                        }
                        // Example: orange ids [3,8] give HAVING ((orange_member IN (1) AND
                        // entity_id IN (3,8)) OR (orange_member IN (0))).
                        String orange_users_condition = "((orange_member IN (1) AND entity_id IN (" + orange_member_ids_val.toString().substring(0, orange_member_ids_val.toString().length() - 1) + ")) OR (orange_member IN (0)))";
                        having = "HAVING " + orange_users_condition;
                    } else {
                        //only non-orange members
                        String orange_users_condition = "(orange_member IN (0))";
                        having += "HAVING " + orange_users_condition;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return having;
    }


    /*INSERT BULK IMPLEMENTATION*/
    public void addPermissionData(JSONArray permissionInfoArray) {
        try {

            // Removing this table's sqlite_sequence entry resets its AUTOINCREMENT counter before
            // the rows are deleted.
            db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '" + TABLE_NAME + "'");
            db.execSQL("delete from " + TABLE_NAME);

            // Both branches end in the same batched insert; the split is on API level 23
            // (Build.VERSION_CODES.M).
            int currentver = Build.VERSION.SDK_INT;
            if (currentver >= Build.VERSION_CODES.M) {
                insertBulkWithUnlimted(permissionInfoArray);
            } else {
                insertBulkWithlimted(permissionInfoArray);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void insertBulkWithlimted(JSONArray permissionInfoArray) {
        // older SQLite caps a compound insert at 500 rows: the same 499-row batches serve it
        insertBulkWithUnlimted(permissionInfoArray);
    }

    /**
     * Builds one "('id',type,'perm')," tuple with a trailing comma. user_id and permission go
     * through sqlEscapeString, and missing keys become "" and 0 by optString and optInt.
     */
    private String getTheobjectData(JSONObject dataList) {
        if (dataList != null) {
            String permission = dataList.optString("permission");
            return " (" + DatabaseUtils.sqlEscapeString(dataList.optString("user_id")) + "," + dataList.optInt("type") + "," + DatabaseUtils.sqlEscapeString(permission) + ")" + ",";
        }
        return null;
    }

    /**
     * Example: 1200 entries give i = 0, 499 and 998, so three INSERTs of 499, 499 and 202 rows.
     */
    private void insertBulkWithUnlimted(JSONArray permissionInfoArray) {
        try {

            if (permissionInfoArray != null && permissionInfoArray.length() > 0) {
                StringBuilder valueStringBuilder = new StringBuilder();

                // insert in batches of 499 rows
                for (int i = 0; i < permissionInfoArray.length(); i = i + 499) {
                    // Clears the buffer so each batch starts empty and rows from the previous
                    // batch are not repeated.
                    valueStringBuilder.setLength(0);

                    for (int j = i; j < (i + 499) && j < permissionInfoArray.length(); j++) {
                        JSONObject dataList = permissionInfoArray.optJSONObject(j);
                        valueStringBuilder.append(getTheobjectData(dataList));
                    }

                    if (valueStringBuilder.length() > 0) {
                        // Drops the trailing comma from the last tuple so the VALUES list is valid
                        // SQL.
                        String changeValueString = valueStringBuilder.toString().substring(0, valueStringBuilder.toString().length() - 1);
                        String insert = " INSERT INTO " + TABLE_NAME + " (user_id,type,permission) VALUES ";
                        String query = insert + changeValueString;
                        // The INSERT is issued through selectWithQuery. Moving the cursor before
                        // closing it makes a lazily filled cursor actually step the statement.
                        Cursor cursor = selectWithQuery(query);
                        if (cursor != null) {
                            cursor.moveToFirst();
                            cursor.close();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


/**
 * Builds a single row from one server object and upserts it; missing keys become "" or 0.
 */
public void updatePermissions(JSONObject permission_dat) {

    if(permission_dat != null){

        try {

            ContentValues values = new ContentValues();
            String permission = permission_dat.optString("permission");
            values.put("user_id", permission_dat.optString("user_id"));
            values.put("permission", permission);
            values.put("type", permission_dat.optInt("type"));
            addOrUpdatePermission(values);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }



}

    /**
     * Upserts keyed on user_id. Returns update's result for an existing row, or whether insert
     * gave a positive row id. Returns false on null input or on an exception.
     */
    public boolean addOrUpdatePermission(ContentValues mInitialValues) {
        try {
            if (mInitialValues != null) {
                String id = mInitialValues.getAsString("user_id");
                String[] where_args = {id};
                if (ispermissionUesrExist(TABLE_NAME, "user_id=?", where_args))
                    return update(TABLE_NAME, mInitialValues, "user_id=?", where_args);
                else
                    return insert(TABLE_NAME, mInitialValues)>0;
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the row with user_id 0 and returns its JSON only if that row has type 1. Otherwise, or
     * when the JSON cannot be parsed, it returns null.
     */
    public JSONObject getTheGlobalPermission() {
        Cursor c = null;
        JSONObject returnPermission = null;

        try {
            String query = " SELECT * FROM " + TABLE_NAME + " WHERE user_id = 0";
            c = selectWithQuery(query);
            if (c != null && c.moveToFirst()) {
                int type = c.getInt(c.getColumnIndex("type"));
                if(type == 1){
                    try {
                        returnPermission = new JSONObject(c.getString(c.getColumnIndex("permission")));
                    }catch (Exception e){

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return returnPermission;
    }

    /**
     * Fetches the user's own row plus every type 1 row, grouped to one row per user_id. The user's
     * own non-global row wins over the global one. Example: rows (5, type 0) and (0, type 1) for
     * user "5" return user 5's JSON. With several type 1 rows, the last one read wins.
     */
    public JSONObject getUserPermission(String user_id) {
        Cursor c = null;
        JSONObject returnPermission = null;
        JSONObject globalPermission = null;

        try {
            String query = " SELECT * FROM " + TABLE_NAME + " WHERE  (user_id = " + DatabaseUtils.sqlEscapeString(String.valueOf(user_id)) +" OR type = 1 )"+" GROUP BY user_id";
            c = selectWithQuery(query);
            if (c != null && c.moveToFirst()) {
                do {
                    int type = c.getInt(c.getColumnIndex("type"));
                    try {
                        if(type == 1){
                            globalPermission = new JSONObject(c.getString(c.getColumnIndex("permission")));
                        }else{
                            // Unparseable JSON is ignored here, leaving the global fallback in
                            // place.
                            returnPermission = new JSONObject(c.getString(c.getColumnIndex("permission")));
                        }
                    } catch (Exception e) {

                    }
                }while (c.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }
        if(returnPermission != null){
            return returnPermission;
        }else if(globalPermission != null){
            return globalPermission;
        }else{
            return null;
        }
    }


    /**
     * Returns the ids of orange members whose rules admit user_id, or null when the query yields
     * no rows. default_permission repeats the user_id 0 row on every result row and is used when a
     * member has no row of their own.
     */
    public JSONArray getMyOrangeUsers(String user_id) {
        Cursor c = null;
        JSONArray orange_users = null;

        try {
            String query = "SELECT u.user_id, p.type, p.permission," +
                    "(select permission from "+TABLE_NAME+" where user_id = 0  limit 1) as default_permission " +
                    "FROM user AS u LEFT JOIN "+TABLE_NAME+" AS p ON u.user_id = p.user_id WHERE (u.is_orange_member = 1 OR p.user_id = 0)  group by u.user_id" +
                    " order by p.user_id ASC";

            c = selectWithQuery(query);

            if (c != null && c.moveToFirst()) {

                do {

                    if (c.getString(c.getColumnIndex("permission")) != null) {

                        try {
                            String permission = c.getString(c.getColumnIndex("permission"));
                            JSONObject objPermission = new JSONObject(permission);
                            JSONObject section = objPermission.optJSONObject("4");
                            JSONObject communication_with = section == null ? null : section.optJSONObject("communication_with");
                            if (orange_users == null)
                                orange_users = new JSONArray();

                            // A missing or empty communication_with, or all_users = 1, admits
                            // everyone, so this orange member is listed.
                            if (communication_with == null || communication_with.length() == 0 || communication_with.optInt("all_users") == 1) {
                                orange_users.put(c.getInt(c.getColumnIndex("user_id")));
                            } else {

                                JSONArray otherUsers = communication_with.getJSONArray("users");
                                for (int i = 0; i < otherUsers.length(); i++) {

                                    // Both ids are compared as integers. A non-numeric value
                                    // throws, and the empty catch then leaves this orange member
                                    // out.
                                    if (Integer.parseInt(otherUsers.getString(i)) == Integer.parseInt(user_id)) {
                                        orange_users.put(c.getInt(c.getColumnIndex("user_id")));
                                    }
                                }
                            }
                        } catch (Exception e) {

                        }

                    } else {

                        // With no own permission and no global row, the member is listed
                        // unconditionally in the else branch.
                        if (c.getString(c.getColumnIndex("default_permission")) != null) {

                            try {
                                if (orange_users == null)
                                    orange_users = new JSONArray();

                                //user has no own permission, fall back to the global permission
                                if (c.getString(c.getColumnIndex("default_permission")) != null) {
                                    JSONObject objPermission = Helper.stringToJsonObject(c.getString(c.getColumnIndex("default_permission")));
                                    if (objPermission == null || !objPermission.has("4")) {
                                        orange_users.put(c.getInt(c.getColumnIndex("user_id")));
                                    } else {

                                        // getJSONObject throws when "communication_with" is
                                        // missing; the catch below then lists the member.
                                        JSONObject communication_with = Helper.stringToJsonObject(c.getString(c.getColumnIndex("default_permission"))).getJSONObject("4").getJSONObject("communication_with");

                                        if (communication_with != null && communication_with.length() > 0) {
                                            if (communication_with.optInt("all_users") == 1) {
                                                orange_users.put(c.getInt(c.getColumnIndex("user_id")));
                                            } else {
                                                JSONArray otherUsers = communication_with.getJSONArray("users");
                                                for (int i = 0; i < otherUsers.length(); i++) {

                                                    if (Integer.parseInt(otherUsers.getString(i)) == Integer.parseInt(user_id)) {
                                                        orange_users.put(c.getInt(c.getColumnIndex("user_id")));
                                                    }
                                                }
                                            }

                                        } else {
                                            orange_users.put(c.getInt(c.getColumnIndex("user_id")));
                                        }
                                    }

                                } else {
                                    orange_users.put(c.getInt(c.getColumnIndex("user_id")));
                                }


                            } catch (Exception e) {
                                // In the fallback path, any failure lists the member rather than
                                // hiding them.
                                orange_users.put(c.getInt(c.getColumnIndex("user_id")));
                            }
                        } else {

                            if (orange_users == null)
                                orange_users = new JSONArray();
                            orange_users.put(c.getInt(c.getColumnIndex("user_id")));
                        }
                    }
                } while (c.moveToNext());

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                c.close();
        }

        return orange_users;
    }

    /**
     * from selects a flag in section "4": 1 create groups, 2 be added to groups, 3 see message
     * info, 4 see profile info, 5 keep the orange dot. Level 1 reads only the global row; other
     * levels use the user's permission with global fallback. Example: from = 2 with
     * {"4":{"cant_be_added_in_groups":1}} gives false.
     */
    public boolean getThePermissionStatus(int from, String user_id, int level) {
        boolean status = false;
        JSONObject globalPermission = null;
        try {

            if (level == 1) {
                globalPermission = getTheGlobalPermission();

            } else {
                globalPermission = getUserPermission(user_id);
            }

            // No permission or no section "4" means nothing is restricted, so the result is true.
            if (globalPermission == null || globalPermission.optJSONObject("4") == null || !globalPermission.has("4")) {
                status = true;
            } else {
                JSONObject theJson = globalPermission.optJSONObject("4");
                if (from == 1) {
                    // A missing flag reads as 0 through optInt, so it counts as allowed. A from
                    // outside 1–5 leaves status false.
                    status = theJson.optInt("cant_create_groups") == 0;

                } else if (from == 2) {
                    status = theJson.optInt("cant_be_added_in_groups") == 0;

                } else if (from == 3) {
                    status = theJson.optInt("cant_see_message_info_of_other_users") == 0;

                } else if (from == 4) {
                    status = theJson.optInt("cant_see_profile_info_of_other_users") == 0;

                }else if (from == 5) {
                    status = theJson.optInt("replace_orange_dot_with_grey_dot") == 0;

                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return status;
    }

    /**
     * Empties the table through selectWithQuery. Unlike addPermissionData, it leaves the
     * sqlite_sequence counter as it is.
     */
    public void removeThePermissionTableWOrkspaceID() {
        Cursor c = null;
        try {
            String query = "DELETE FROM permission";
            c = selectWithQuery(query);
            // Moving the cursor makes a lazily filled cursor run the DELETE; the finally block
            // closes it again.
            if (c != null && c.moveToFirst()) {
                c.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null)
                try {
                    c.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Uses the same level rule as getThePermissionStatus but returns the JSON itself, or null when
     * nothing is stored.
     */
    public JSONObject getThePermissionInfo(String user_id, int level) {
        JSONObject globalPermission = null;
        try {
            if (level == 1) {
                globalPermission = getTheGlobalPermission();

            } else {
                globalPermission = getUserPermission(user_id);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return globalPermission;
    }
}
