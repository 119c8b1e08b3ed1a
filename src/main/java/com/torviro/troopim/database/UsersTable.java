/*
 * Keeps the app's local SQLite copy of users, groups and group members in step with JSON lists
 * from the server, and reads those tables back into Contact lists for the contact, group-member
 * and forward screens. One shared instance comes from getInstance. Writers either upsert entity by
 * entity (addUsers, the checkAndUpdate methods) or build multi-row INSERT text in batches (the
 * addUserWithBlukInsert methods). Readers assemble SQL from AppSocket's current unit id, a caller
 * filter and AppSocket's encryption type. Writers share the calendar and created_at_time fields as
 * scratch space for the update timestamp, and the conversation and groups tables are fetched
 * lazily before group work.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.socket.AppSocket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The row helpers insert, update, isExist, selectWithQuery and selectWithWhere are inherited from
 * BaseTable, and every statement in this class goes through them or through db.rawQuery and
 * db.execSQL on the same database.
 */
public class UsersTable extends BaseTable {

    /**
     * Instance initializers run after super(ctx) returns, so db holds the database reference that
     * the BaseTable constructor left in database; the rawQuery and execSQL calls in this class go
     * through db.
     */
    public SQLiteDatabase db = database;
    /**
     * Table names are joined into SQL by string concatenation. Many queries also spell user,
     * group_members and messenger_group literally, so renaming a table in these fields does not
     * reach those queries.
     */
    String TABLE_NAME = "user";
    String GROUP_TABLE_NAME = "messenger_group";
    String GROUP_MEMBERS_TABLE_NAME = "group_members";
    /**
     * Static, and overwritten by the constructor and by every getInstance call, so it holds the
     * most recent caller's context; addUsers uses it for the foreground check, the notification
     * and fetching the other tables.
     */
    public static Context context;
    /**
     * Fetched on demand from ConversationTable.getInstance before group rows are processed;
     * addUsers asks it whether groups and members already exist, and getTheDuplicateUserIds
     * delegates duplicate cleanup to it.
     */
    public ConversationTable conversationTable;
    /**
     * Fetched on demand; addUsers and checkAndUpdateTheGroups write every group row through its
     * addOrUpdateGroup.
     */
    public GroupsTable groupsTable;

    /**
     * Preferences handle created by the first getInstance call that finds it null, then shared by
     * all later callers.
     */
    public static SharedPreferences sp;
    /**
     * Scratch fields shared by the writer methods. Each writer rebuilds created_at_time from a
     * fresh Calendar in the yyyy-MM-dd HH:mm:ss pattern and passes it through
     * Helper.localTimeToIndiaTime before stamping rows. Because they are instance fields on a
     * shared object, the value seen is whatever the last writer set.
     */
    Calendar calendar;
    String created_at_time;

    /**
     * Returns the shared instance and creates it only when the static field is null. Every call
     * records the given context as the static context, and the first call that finds sp null also
     * opens the preferences file.
     */
    public static UsersTable getInstance(Context context) {
        UsersTable.context = context;
        if (usersTable == null) {
            usersTable = new UsersTable(context);
        }
        if (sp == null) {
            sp = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        return usersTable;
    }

    /**
     * Initialised when the class loads, using AppSocket.context, so getInstance normally finds it
     * already set. Being volatile, a write made by one thread is seen by reads on other threads.
     */
    private static volatile UsersTable usersTable = new UsersTable(AppSocket.context);

    /*
     * constructor for UsersTable
     */
    public UsersTable(Context ctx) {
        // BaseTable is built first with ctx, and then the static context is replaced. Creating any
        // instance therefore also changes the context that the shared instance uses.
        super(ctx);
        context = ctx;
    }

    /*
     * adding new user to the database table
     */
    public boolean addUser(ContentValues values) {
        // insert returns a row id. A positive id counts as success, and any other value, such as
        // -1, gives false.
        return insert(TABLE_NAME, values) > 0;

    }

    /**
     * Looks up one user by user_id and returns a JSON object with name, is_orange_member and
     * entity_avatar, the last taken from the user_avatar column. When no row matches or the query
     * fails, the object comes back empty rather than null.
     */
    public JSONObject gettheUserNamePic(String userID) {
        Cursor cursor = null;
        JSONObject jsonObject = new JSONObject();
        try {
            // userID is bound through the ? placeholder, so its text is passed as a value and not
            // parsed as part of the SQL.
            cursor = db.rawQuery(" SELECT name,user_avatar,is_orange_member FROM " + TABLE_NAME + " WHERE user_id = ?", new String[]{userID});
            if (cursor != null && cursor.moveToFirst()) {
                jsonObject.put("name", cursor.getString(cursor.getColumnIndex("name")));
                jsonObject.put("is_orange_member", cursor.getInt(cursor.getColumnIndex("is_orange_member")));
                jsonObject.put("entity_avatar", cursor.getString(cursor.getColumnIndex("user_avatar")));
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return jsonObject;
    }

    /*
     * adding user contacts and groups to the USERS and group tables
     */
    public boolean addUsers(JSONArray jsonArray) {

        // Walks the server array once. A user entry updates the row with the same user_id or
        // inserts a new one. A group entry writes the group row through groupsTable, then inserts
        // or refreshes each member row. An exception that escapes the per-member try blocks aborts
        // the rest of the array and returns false. Otherwise message 12 goes to the main UI
        // handler and true is returned.
        try {
            String[] whereArg = null;
            ContentValues cv = null;

            // For a null or empty array nothing is prepared or written; control skips to message
            // 12 and the method returns true.
            if (jsonArray != null && jsonArray.length() > 0) {
                // The timestamp is built once per call, so every row written in this pass gets the
                // same converted updated_at value.
                calendar = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                created_at_time = df.format(calendar.getTime());
                created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(context);
                }
                if (groupsTable == null) {
                    groupsTable = GroupsTable.getInstance(context);
                }

                // Map group ids to id arrays; after the loop each entry is flattened into a comma
                // list for the NOT IN deletes.
                JSONObject groupsObject = new JSONObject();
                JSONObject groupMemebersObject = new JSONObject();
                for (int i = 0; i < jsonArray.length(); i++) {
                    // whereArg holds entity_id as text for the user_id=? lookup, while the values
                    // written use optInt for the same field.
                    whereArg = new String[]{jsonArray.getJSONObject(i).optString("entity_id")};
                    cv = new ContentValues();
                    // entity_type chooses the branch; an entry whose type is neither
                    // Values.Entity.USER nor Values.Entity.GROUP is skipped without any write.
                    if (jsonArray.getJSONObject(i).optInt("entity_type") == Values.Entity.USER) {
                        // optInt and optString return 0 and an empty string for a missing key, so
                        // absent fields overwrite stored values with those defaults instead of
                        // being left out of the row.
                        cv.put("user_id", jsonArray.getJSONObject(i).optInt("entity_id"));
                        cv.put("unit_id", jsonArray.getJSONObject(i).optInt("unit_id"));
                        cv.put("is_global_user", jsonArray.getJSONObject(i).optInt("is_global_user"));
                        cv.put("user_label", jsonArray.getJSONObject(i).optString("user_label"));
                        cv.put("name", jsonArray.getJSONObject(i).optString("entity_name"));
                        cv.put("user_avatar", jsonArray.getJSONObject(i).optString("entity_avatar"));
                        cv.put("is_favourite", jsonArray.getJSONObject(i).optString("is_favourite"));
                        cv.put("is_muted", jsonArray.getJSONObject(i).optInt("is_muted"));
                        cv.put("mobile", jsonArray.getJSONObject(i).optString("mobile"));
                        cv.put("email", jsonArray.getJSONObject(i).optString("email"));
                        cv.put("public_key", jsonArray.getJSONObject(i).optString("public_key"));
                        cv.put("designation_id", jsonArray.getJSONObject(i).optString("designation_id"));
                        cv.put("designation_name", jsonArray.getJSONObject(i).optString("designation_name"));
                        cv.put("company", jsonArray.getJSONObject(i).optString("company_name"));
                        cv.put("company_city", jsonArray.getJSONObject(i).optString("city"));
                        cv.put("user_status", jsonArray.getJSONObject(i).optString("user_status"));
                        cv.put("user_role", jsonArray.getJSONObject(i).optString("user_role"));
                        // This second put for unit_id, like the one for is_global_user on the next
                        // line, replaces the earlier int value held under the same key, so the
                        // text form is what gets written.
                        cv.put("unit_id", jsonArray.getJSONObject(i).optString("unit_id"));
                        cv.put("is_global_user", jsonArray.getJSONObject(i).optString("is_global_user"));
                        cv.put("created_at", jsonArray.getJSONObject(i).optString("created_at"));
                        // updated_at is the local pass timestamp, while created_at is copied from
                        // the server entry as given.
                        cv.put("updated_at", created_at_time);
                        cv.put("is_orange_member", jsonArray.optJSONObject(i).optString("is_orange_member"));
                        // isExist checks for a row with this user_id. A match is updated in place
                        // with every column set above; otherwise a new row is inserted.
                        if (isExist(TABLE_NAME, "user_id=?", whereArg)) {
                            update(TABLE_NAME, cv, "user_id=?", whereArg);
                        } else {
                            // user_id is already in cv from the first put, so this repeats the
                            // same value before the insert.
                            cv.put("user_id", jsonArray.getJSONObject(i).optInt("entity_id"));
                            // A notification is raised only for a newly inserted user, and only
                            // when Helper reports that the app is not in the foreground; updates
                            // to known users raise none.
                            if (insert(TABLE_NAME, cv) != -1) {
                                if (!Helper.getInstance().isAppForground(context))
                                    NotificationHelper.getInstance().sendNotification(context, true, false, false);
                            }
                        }

                    } else if (jsonArray.getJSONObject(i).optInt("entity_type") == Values.Entity.GROUP) {
                        if (conversationTable != null) {
                            conversationTable = ConversationTable.getInstance(context);
                        }
                        // isgroupExits picks between this branch, which builds a group and its
                        // members from scratch, and the branch below, which rewrites a stored
                        // group. Both end in groupsTable.addOrUpdateGroup.
                        if (!conversationTable.isgroupExits(jsonArray.getJSONObject(i).optInt("entity_id"))) {
                            cv.put("is_orange_group", jsonArray.optJSONObject(i).optInt("is_orange_group"));
                            // group_id is taken as text here and as an int in the other branch.
                            // The creator, name, description and avatar are copied as strings.
                            cv.put("group_id", jsonArray.getJSONObject(i).optString("entity_id"));
                            cv.put("group_name", jsonArray.getJSONObject(i).optString("entity_name"));
                            cv.put("group_avatar", jsonArray.getJSONObject(i).optString("entity_avatar"));
                            cv.put("created_by", jsonArray.getJSONObject(i).optString("created_by"));
                            // optString turns a missing key into an empty string and a JSON null
                            // into the text null, so both checks are needed. When either test
                            // fails, public_key is left out of cv.
                            if (jsonArray.getJSONObject(i).optString("public_key") != null && !jsonArray.getJSONObject(i).optString("public_key").trim().isEmpty() && !jsonArray.getJSONObject(i).optString("public_key").trim().equals("null"))
                                cv.put("public_key", jsonArray.getJSONObject(i).optString("public_key"));
                            String privateKey = "";
                            // pk wins when both keys are present. p_key is read only when pk is
                            // absent, and with neither key the value stays empty and nothing is
                            // decrypted.
                            if (jsonArray.optJSONObject(i).has("pk")) {
                                privateKey = jsonArray.optJSONObject(i).optString("pk");
                            } else if (jsonArray.optJSONObject(i).has("p_key")) {
                                privateKey = jsonArray.optJSONObject(i).optString("p_key");
                            }
                            if (privateKey != null && !privateKey.trim().isEmpty() && !privateKey.trim().equals("null")) {
                                // The encrypted group key is decrypted with the login private key
                                // stored under TMLOGIN_USERPRKEY in AppSocket.sharedPreferences,
                                // together with the creator id. The decrypted text is what gets
                                // stored in private_key.
                                privateKey = Helper.getInstance().cryptLibDecryptMessage(privateKey, AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", ""), 1, jsonArray.optJSONObject(i).optString("created_by"), 0, "120");
                                cv.put("private_key", privateKey);
                            }
                            cv.put("group_description", jsonArray.getJSONObject(i).optString("group_description"));
                            // A group listed by the server is written with is_active 1, whatever
                            // state the stored row had before.
                            cv.put("is_active", 1);
                            cv.put("created_at", jsonArray.getJSONObject(i).optString("created_at"));
                            cv.put("updated_at", created_at_time);
                            cv.put("is_favourite", jsonArray.optJSONObject(i).optInt("is_favourite"));
                            cv.put("is_muted", jsonArray.optJSONObject(i).optInt("is_muted"));

                            // The group row is written only for a non-empty id that is not the
                            // text null; the member loop below still runs for that entry.
                            if (!jsonArray.getJSONObject(i).optString("entity_id").isEmpty() && !jsonArray.getJSONObject(i).optString("entity_id").equals("null")) {
                                groupsTable.addOrUpdateGroup(cv);
                            }
                            // getJSONArray throws JSONException when group_members is missing or
                            // not an array. Only the outer try catches it, so the whole sync stops
                            // and returns false.
                            JSONArray jsonArray1 = jsonArray.getJSONObject(i).getJSONArray("group_members");
                            if (jsonArray1 != null && jsonArray1.length() > 0) {
                                for (int j = 0; j < jsonArray1.length(); j++) {
                                    JSONObject singleUser = jsonArray1.getJSONObject(j);
                                    // Each member is checked by member id and group id. A new pair
                                    // gets a full row, while a known pair only has its status,
                                    // role and updated_at refreshed.
                                    if (!conversationTable.isgroupMemberExits(singleUser.optString("member_id"), jsonArray.getJSONObject(i).optInt("entity_id"))) {
                                        cv = new ContentValues();
                                        cv.put("user_id", singleUser.optInt("member_id"));
                                        cv.put("group_id", jsonArray.getJSONObject(i).optInt("entity_id"));
                                        cv.put("member_color", singleUser.optInt("member_color"));
                                        cv.put("user_status", singleUser.optInt("member_status"));
                                        cv.put("user_role", singleUser.optInt("member_role"));
                                        cv.put("created_at", jsonArray.getJSONObject(i).optString("created_at"));
                                        cv.put("updated_at", created_at_time);
                                        // The insert result is not checked, so a member row that
                                        // fails to insert does not stop the loop.
                                        insert(GROUP_MEMBERS_TABLE_NAME, cv);
                                    } else {
                                        try {
                                            Cursor cursor = null;
                                            try {
                                                // The UPDATE text is built by concatenation from
                                                // optInt values and the quoted timestamp. Example:
                                                // status 1, role 3, group 42 and member 7 give SET
                                                // user_status = 1, updated_at = the timestamp,
                                                // user_role = 3 WHERE group_id = 42 AND user_id = 7.
                                                cursor = selectWithQuery(" UPDATE " + GROUP_MEMBERS_TABLE_NAME + " SET " + "user_status" + " = " + singleUser.optInt("member_status") + "," + "updated_at" + "='" + created_at_time + "'," + "user_role" + " = " + singleUser.optInt("member_role") + " WHERE " + "group_id" + " = " + jsonArray.getJSONObject(i).optInt("entity_id") + " AND " + "user_id" + " = " + singleUser.optInt("member_id"));
                                                // No rows are read from this cursor; it is only
                                                // stepped and then closed.
                                                if (cursor != null && cursor.moveToFirst()) {
                                                    cursor.close();
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            } finally {
                                                if (cursor != null) {
                                                    cursor.close();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // Message 1140 carrying the group id goes to the main activity handler
                            // for each group that was not yet stored, and only when that handler
                            // exists.
                            if (HandlerHolder.mainActivityUiHandler != null) {
                                HandlerHolder.mainActivityUiHandler.obtainMessage(1140, jsonArray.getJSONObject(i).optString("entity_id")).sendToTarget();
                            }
                        } else {
                            // Existing-group branch: the same fields are rebuilt and passed to
                            // addOrUpdateGroup without the entity id check used in the branch
                            // above.
                            cv.put("is_orange_group", jsonArray.optJSONObject(i).optInt("is_orange_group"));
                            cv.put("group_id", jsonArray.getJSONObject(i).optInt("entity_id"));
                            cv.put("group_name", jsonArray.getJSONObject(i).optString("entity_name"));
                            cv.put("group_avatar", jsonArray.getJSONObject(i).optString("entity_avatar"));
                            cv.put("created_by", jsonArray.getJSONObject(i).optString("created_by"));
                            cv.put("group_description", jsonArray.getJSONObject(i).optString("group_description"));
                            if (jsonArray.getJSONObject(i).optString("public_key") != null && !jsonArray.getJSONObject(i).optString("public_key").trim().isEmpty() && !jsonArray.getJSONObject(i).optString("public_key").trim().equals("null")) {
                                cv.put("public_key", jsonArray.getJSONObject(i).optString("public_key"));
                            }
                            String privateKey = "";
                            if (jsonArray.optJSONObject(i).has("pk")) {
                                privateKey = jsonArray.optJSONObject(i).optString("pk");
                            } else if (jsonArray.optJSONObject(i).has("p_key")) {
                                privateKey = jsonArray.optJSONObject(i).optString("p_key");
                            }
                            if (privateKey != null && !privateKey.trim().isEmpty() && !privateKey.trim().equals("null")) {
                                privateKey = Helper.getInstance().cryptLibDecryptMessage(privateKey, AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", ""), 1, jsonArray.optJSONObject(i).optString("created_by"), 0, "120");
                                cv.put("private_key", privateKey);
                            }
                            cv.put("is_active", 1);
                            cv.put("created_at", jsonArray.getJSONObject(i).optString("created_at"));
                            cv.put("updated_at", created_at_time);
                            cv.put("is_favourite", jsonArray.optJSONObject(i).optInt("is_favourite"));
                            cv.put("is_muted", jsonArray.optJSONObject(i).optInt("is_muted"));


                            groupsTable.addOrUpdateGroup(cv);
                            // There is no length check before this loop, so an empty member array
                            // simply runs zero times.
                            JSONArray jsonArray1 = jsonArray.getJSONObject(i).getJSONArray("group_members");
                            for (int j = 0; j < jsonArray1.length(); j++) {
                                JSONObject singleUser = jsonArray1.getJSONObject(j);
                                if (!conversationTable.isgroupMemberExits(singleUser.optString("member_id"), jsonArray.getJSONObject(i).optInt("entity_id"))) {
                                    cv = new ContentValues();
                                    cv.put("user_id", singleUser.optInt("member_id"));
                                    cv.put("group_id", jsonArray.getJSONObject(i).optInt("entity_id"));
                                    cv.put("member_color", singleUser.optString("member_color"));
                                    cv.put("user_status", singleUser.optInt("member_status"));
                                    cv.put("user_role", singleUser.optInt("member_role"));
                                    cv.put("created_at", jsonArray.getJSONObject(i).optString("created_at"));
                                    cv.put("updated_at", created_at_time);
                                    insert(GROUP_MEMBERS_TABLE_NAME, cv);
                                } else {
                                    try {
                                        Cursor cursor = null;
                                        try {
                                            cursor = selectWithQuery("UPDATE " + GROUP_MEMBERS_TABLE_NAME + " SET " + "user_status" + " = " + singleUser.optInt("member_status") + "," + "updated_at" + "='" + created_at_time + "'," + "user_role" + " = " + singleUser.optInt("member_role") + " WHERE " + "group_id" + " = " + jsonArray.getJSONObject(i).optInt("entity_id") + " AND " + "user_id" + " = " + singleUser.optInt("member_id"));
                                            if (cursor != null && cursor.moveToFirst()) {
                                                cursor.close();
                                            }

                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        } finally {
                                            if (cursor != null) {
                                                cursor.close();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                // Each stored entry is a JSON array of ids. toString gives text such as [3,5], and
                // stripping both brackets leaves 3,5 for the NOT IN list in
                // removeTheUsersFormUserTable.
                if (groupsObject.length() > 0) {
                    Iterator<String> keys = groupsObject.keys();
                    while (keys.hasNext()) {
                        String groupId = keys.next();
                        String replace = groupsObject.optJSONArray(groupId).toString().replace("[", "").replace("]", "");
                        removeTheUsersFormUserTable(replace, groupId);
                    }
                }
                // Group id lists are flattened the same way and passed first to the group delete
                // and then to the member delete, so both tables drop the same groups.
                if (groupMemebersObject.length() > 0) {
                    Iterator<String> keys = groupMemebersObject.keys();
                    while (keys.hasNext()) {
                        String groupId = keys.next();
                        String replace = groupMemebersObject.optJSONArray(groupId).toString().replace("[", "").replace("]", "");
                        removeTheGroupsFormGroupTable(replace, groupId);
                        removeTheGroupsMembersFormGroupMembersTable(replace, groupId);
                    }
                }
            }
            // Message 12 is sent on every path that returns true, including an empty array, so the
            // UI is told to refresh after each completed pass.
            if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.sendEmptyMessage(12);
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes every user whose id is not in the comma list, so the list must name each user to
     * keep. Example: userIds 3,5 leaves only users 3 and 5. The list is spliced into the SQL as it
     * stands.
     */
    private void removeTheUsersFormUserTable(String userIds, String groupID) {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("DELETE FROM " + TABLE_NAME + " WHERE user_id NOT IN (" + userIds + ") ");
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
            }
        } catch (Exception r) {
            r.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

    /**
     * Deletes every group whose group_id is not in the comma list, which keeps only the listed
     * groups.
     */
    private void removeTheGroupsFormGroupTable(String groupIds, String groupIdss) {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("DELETE FROM " + GROUP_TABLE_NAME + " WHERE group_id NOT IN (" + groupIds + ") ");
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
            }
        } catch (Exception r) {
            r.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

    /**
     * Deletes the member rows of every group not in the comma list, matching the group delete
     * above.
     */
    private void removeTheGroupsMembersFormGroupMembersTable(String groupIds, String groupIdss) {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("DELETE FROM " + GROUP_MEMBERS_TABLE_NAME + " WHERE group_id NOT IN (" + groupIds + ")");
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
            }
        } catch (Exception r) {
            r.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Opposite of removeTheUsersFormUserTable: it deletes only the users whose ids are in the
     * list. Example: 3,5 removes users 3 and 5 and keeps the rest.
     */
    private void removeTheUsersFormUserTables(String userIds, String groupIds) {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("DELETE FROM " + TABLE_NAME + " WHERE user_id  IN (" + userIds + ") ");
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
            }
        } catch (Exception r) {
            r.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

    /**
     * Deletes only the groups named in the comma list.
     */
    private void removeTheGroupsFormGroupTables(String groupIds, String groupIdss) {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("DELETE FROM " + GROUP_TABLE_NAME + " WHERE group_id IN (" + groupIds + ")");
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
            }
        } catch (Exception r) {
            r.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }


    }

    /**
     * Deletes the member rows of only the listed groups; checkAndUpdateTheGroups calls it right
     * after removeTheGroupsFormGroupTables with the same list.
     */
    private void removeTheGroupsMembersFormGroupMembersTables(String groupIds, String groupIdss) {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("DELETE FROM " + GROUP_MEMBERS_TABLE_NAME + " WHERE group_id IN (" + groupIds + ")");
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
            }
        } catch (Exception r) {
            r.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /*
     * returns all user contacts except the self profile
     */
    public List<Contact> getContacts() {
        // Reads rows through selectWithWhere and maps each to a clickable USER Contact, with
        // column indexes looked up once before the loop. An empty table gives an empty list, and a
        // failure partway through returns the contacts read so far.
        List<Contact> contactList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // Only rows flagged 0 match, so the self profile row is left out; in SQL a NULL flag
            // does not equal 0 either, so such rows are also left out.
            cursor = selectWithWhere(TABLE_NAME, null, "is_self_profile=? ", new String[]{String.valueOf(0)});
            if (cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("id");
                int userIdIndex = cursor.getColumnIndex("user_id");
                int nameIndex = cursor.getColumnIndex("name");
                int userAvatarIndex = cursor.getColumnIndex("user_avatar");
                int isFavouriteIndex = cursor.getColumnIndex("is_favourite");
                int isMutedIndex = cursor.getColumnIndex("is_muted");
                int mobileIndex = cursor.getColumnIndex("mobile");
                int emailIndex = cursor.getColumnIndex("email");
                int isOrangeMemberIndex = cursor.getColumnIndex("is_orange_member");
                do {
                    Contact contact = new Contact();
                    contact.setId(cursor.getString(idIndex));
                    contact.setUserId(cursor.getString(userIdIndex));
                    contact.setName(cursor.getString(nameIndex));
                    contact.setUserPic(cursor.getString(userAvatarIndex));
                    contact.setMobile(cursor.getString(mobileIndex));
                    contact.setEmail(cursor.getString(emailIndex));
                    contact.setIsFavourite(cursor.getInt(isFavouriteIndex));
                    contact.setIsMuted(cursor.getInt(isMutedIndex));
                    contact.setEntityType(Values.Entity.USER);
                    contact.setClickable(true);
                    // Only the stored value 1 sets the flag.
                    contact.setisOrangeMember(cursor.getInt(isOrangeMemberIndex) == 1);
                    contactList.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactList;
    }

    /**
     * Builds the candidate list for a new group: active users other than loginUserID, limited to
     * AppSocket.unitID or global users and further by filterValue, ordered by lower-cased name.
     * Rows with is_orange_member 1 are kept only when isGlobalUser is true.
     */
    public List<Contact> getcontactsCreateNewGroup(boolean isShowOrangeUsers, String loginUserID, String filterValue, boolean isGlobalUser) {
        List<Contact> contactList = new ArrayList<>();
        String query;
        Cursor cursor = null;
        try {
            // filterValue must not be null and arrives as HAVING text; each HAVING becomes AND so
            // it can sit inside the single HAVING built next. Example: unit 7 and HAVING name LIKE
            // '%an%' give HAVING ((entity_unit_id = 7 OR entity_is_global_user = 1)  AND name LIKE
            // '%an%'). An empty filter leaves only the unit test.
            String newFilterValue = filterValue.replace("HAVING", "AND");
            String finalFilterValue = "HAVING ((entity_unit_id = " + AppSocket.unitID + " OR entity_is_global_user = 1)  " + newFilterValue + ")";
            if (isGlobalUser) {
                // GROUP BY entity_id keeps one row per user id. loginUserID is spliced in
                // unquoted, so it has to be numeric text for the comparison to parse.
                query = "SELECT id,unit_id as entity_unit_id,is_global_user as entity_is_global_user,user_id as entity_id,public_key,name,email,mobile,is_favourite,is_muted,user_avatar,is_orange_member as orange_member from user where user_id <> " + loginUserID + " and user_status =1   GROUP BY entity_id " + finalFilterValue + " order by lower (name) ASC";
            } else {
                query = "SELECT id,unit_id as entity_unit_id,is_global_user as entity_is_global_user,user_id as entity_id,public_key,name,email,mobile,is_favourite,is_muted,user_avatar,is_orange_member as orange_member from user where user_id <> " + loginUserID + " and user_status =1   and is_orange_member = 0 GROUP BY entity_id " + finalFilterValue + " order by lower (name) ASC";
            }

            cursor = selectWithQuery(query);
            // A null cursor or a query with no rows leaves the list empty.
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("id");
                int userIdIndex = cursor.getColumnIndex("entity_id");
                int nameIndex = cursor.getColumnIndex("name");
                int userAvatarIndex = cursor.getColumnIndex("user_avatar");
                int isFavouriteIndex = cursor.getColumnIndex("is_favourite");
                int isMutedIndex = cursor.getColumnIndex("is_muted");
                int mobileIndex = cursor.getColumnIndex("mobile");
                int emailIndex = cursor.getColumnIndex("email");
                int isOrangeMemberIndex = cursor.getColumnIndex("orange_member");
                do {
                    String publicKey = cursor.getString(cursor.getColumnIndex("public_key"));
                    // && binds tighter than ||, so the test reads as (type 2 and a usable public
                    // key) or type 1 or type 0. Example: with type 2, a user whose key is empty,
                    // blank or the text null is skipped; with type 0 or 1 every row is kept; any
                    // other type keeps none.
                    if (AppSocket.encryptionType == 2 && publicKey != null && !publicKey.trim().isEmpty() && !publicKey.trim().equals("null") || AppSocket.encryptionType == 1 || AppSocket.encryptionType == 0) {
                        Contact contact = new Contact();
                        contact.setId(cursor.getString(idIndex));
                        contact.setUserId(cursor.getString(userIdIndex));
                        contact.setName(cursor.getString(nameIndex));
                        contact.setUserPic(cursor.getString(userAvatarIndex));
                        contact.setIsFavourite(cursor.getInt(isFavouriteIndex));
                        contact.setIsMuted(cursor.getInt(isMutedIndex));
                        contact.setMobile(cursor.getString(mobileIndex));
                        contact.setEmail(cursor.getString(emailIndex));
                        contact.setEntityType(Values.Entity.USER);
                        contact.setUnitId(cursor.getInt(cursor.getColumnIndex("entity_unit_id")));
                        contact.setIsGlobalUser(cursor.getInt(cursor.getColumnIndex("entity_is_global_user")));
                        contact.setClickable(true);
                        contact.setisOrangeMember(cursor.getInt(isOrangeMemberIndex) == 1);
                        contactList.add(contact);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactList;
    }

    /**
     * Same query shape and filters as getcontactsCreateNewGroup, except that the login user is not
     * excluded, so the caller's own row can appear in the list.
     */
    public List<Contact> getAllContacts(boolean isShowOrangeUsers, String loginUserID, String filterValue, boolean isGlobalUser) {
        List<Contact> contactList = new ArrayList<>();
        String query;
        Cursor cursor = null;
        try {
            String newFilterValue = filterValue.replace("HAVING", "AND");
            String finalFilterValue = "HAVING ((entity_unit_id = " + AppSocket.unitID + " OR entity_is_global_user = 1)  " + newFilterValue + ")";
            if (isGlobalUser) {
                query = "SELECT id,unit_id as entity_unit_id,is_global_user as entity_is_global_user,user_id as entity_id,public_key,name,email,mobile,is_favourite,is_muted,user_avatar,is_orange_member as orange_member from user where  user_status =1   GROUP BY entity_id " + finalFilterValue + " order by lower (name) ASC";
            } else {
                query = "SELECT id,unit_id as entity_unit_id,is_global_user as entity_is_global_user,user_id as entity_id,public_key,name,email,mobile,is_favourite,is_muted,user_avatar,is_orange_member as orange_member from user where  user_status =1   and is_orange_member = 0 GROUP BY entity_id " + finalFilterValue + " order by lower (name) ASC";
            }

            cursor = selectWithQuery(query);
            if (cursor != null && cursor.moveToFirst()) {
                int idIndex = cursor.getColumnIndex("id");
                int userIdIndex = cursor.getColumnIndex("entity_id");
                int nameIndex = cursor.getColumnIndex("name");
                int userAvatarIndex = cursor.getColumnIndex("user_avatar");
                int isFavouriteIndex = cursor.getColumnIndex("is_favourite");
                int isMutedIndex = cursor.getColumnIndex("is_muted");
                int mobileIndex = cursor.getColumnIndex("mobile");
                int emailIndex = cursor.getColumnIndex("email");
                int isOrangeMemberIndex = cursor.getColumnIndex("orange_member");
                do {
                    String publicKey = cursor.getString(cursor.getColumnIndex("public_key"));
                    // Same encryption-type gate as in getcontactsCreateNewGroup, applied to each
                    // row's public_key.
                    if (AppSocket.encryptionType == 2 && publicKey != null && !publicKey.trim().isEmpty() && !publicKey.trim().equals("null") || AppSocket.encryptionType == 1 || AppSocket.encryptionType == 0) {
                        Contact contact = new Contact();
                        contact.setId(cursor.getString(idIndex));
                        contact.setUserId(cursor.getString(userIdIndex));
                        contact.setName(cursor.getString(nameIndex));
                        contact.setUserPic(cursor.getString(userAvatarIndex));
                        contact.setIsFavourite(cursor.getInt(isFavouriteIndex));
                        contact.setIsMuted(cursor.getInt(isMutedIndex));
                        contact.setMobile(cursor.getString(mobileIndex));
                        contact.setEmail(cursor.getString(emailIndex));
                        contact.setEntityType(Values.Entity.USER);
                        contact.setUnitId(cursor.getInt(cursor.getColumnIndex("entity_unit_id")));
                        contact.setIsGlobalUser(cursor.getInt(cursor.getColumnIndex("entity_is_global_user")));
                        contact.setClickable(true);
                        contact.setisOrangeMember(cursor.getInt(isOrangeMemberIndex) == 1);
                        contactList.add(contact);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactList;
    }

    /**
     * Lists active users who are not active members of groupId, under the same unit, filter and
     * encryption rules as the other contact lists, with each contact carrying its public key and
     * starting unselected.
     */
    public List<Contact> getcontactsFiltered(String loginUserID, String groupId, String loginUserIdForChecking, String filterValue, boolean isGlobalUser) {
        List<Contact> contactList = new ArrayList<>();
        String query;
        Cursor cursor = null;
        try {
            String newFilterValue = filterValue.replace("HAVING", "AND");
            String finalFilterValue = "HAVING ((entity_unit_id = " + AppSocket.unitID + " OR entity_is_global_user = 1)  " + newFilterValue + ")";
            if (isGlobalUser) {
                // CASE WHEN (1 = 1) always yields 1, so entity_type is 1 on every row. The NOT IN
                // subquery drops only users whose group_members row for this group has user_status
                // 1, so members with any other status are offered again.
                query = "SELECT CASE WHEN (1 = 1) THEN 1 ELSE 2 end as entity_type,is_orange_member as orange_member,public_key,is_global_user as entity_is_global_user,unit_id as entity_unit_id,user_id as entity_id,is_favourite,is_muted,name,"
                        + "email,mobile,user_avatar FROM user as u WHERE u.user_id NOT IN (SELECT user_id from group_members where group_id= " + groupId + " and user_status=1) and   u.user_status = 1  GROUP BY entity_id " + finalFilterValue + " ORDER BY u.name ASC";
            } else {
                query = "SELECT CASE WHEN (1 = 1) THEN 1 ELSE 2 end as entity_type,is_orange_member as orange_member,public_key,is_global_user as entity_is_global_user,unit_id as entity_unit_id,user_id as entity_id,is_favourite,is_muted,name,"
                        + "email,mobile,user_avatar FROM user as u WHERE  u.user_id NOT IN (SELECT user_id from group_members where group_id= " + groupId + " and user_status=1) and  u.user_status = 1 and u.is_orange_member=0  GROUP BY entity_id " + finalFilterValue + " ORDER BY u.name ASC";
            }

            cursor = selectWithQuery(query);
            // The cursor is used without a null check; a null cursor throws here, and the catch
            // then returns an empty list.
            if (cursor.moveToFirst()) {
                do {
                    String publicKey = cursor.getString(cursor.getColumnIndex("public_key"));
                    if (AppSocket.encryptionType == 2 && publicKey != null && !publicKey.trim().isEmpty() && !publicKey.trim().equals("null") || AppSocket.encryptionType == 1 || AppSocket.encryptionType == 0) {
                        int userIdIndex = cursor.getColumnIndex("entity_id");
                        int nameIndex = cursor.getColumnIndex("name");
                        int userAvatarIndex = cursor.getColumnIndex("user_avatar");
                        int isFavouriteIndex = cursor.getColumnIndex("is_favourite");
                        int isMutedIndex = cursor.getColumnIndex("is_muted");
                        int mobileIndex = cursor.getColumnIndex("mobile");
                        int emailIndex = cursor.getColumnIndex("email");
                        int isOrangeMemberIndex = cursor.getColumnIndex("orange_member");
                        Contact contact = new Contact();
                        contact.setUserId(cursor.getString(userIdIndex));
                        contact.setName(cursor.getString(nameIndex));
                        contact.setUserPic(cursor.getString(userAvatarIndex));
                        contact.setIsFavourite(cursor.getInt(isFavouriteIndex));
                        contact.setIsMuted(cursor.getInt(isMutedIndex));
                        contact.setMobile(cursor.getString(mobileIndex));
                        contact.setEmail(cursor.getString(emailIndex));
                        contact.setEntityType(Values.Entity.USER);
                        contact.setIsGlobalUser(cursor.getInt(cursor.getColumnIndex("entity_is_global_user")));
                        contact.setUnitId(cursor.getInt(cursor.getColumnIndex("entity_unit_id")));
                        contact.setPublicKey(publicKey);
                        contact.setSelected(false);
                        contact.setClickable(true);
                        contact.setisOrangeMember(cursor.getInt(isOrangeMemberIndex) == 1);
                        contactList.add(contact);

                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // The rows are re-sorted with String.compareTo, which is case-sensitive: upper-case
        // letters sort before lower-case ones, so Zoe comes ahead of adam. This sort runs outside
        // the try, so an exception from the comparator, such as one caused by a null name, reaches
        // the caller.
        if (contactList.size() > 0)
            Collections.sort(contactList, new Comparator<Contact>() {
                @Override
                public int compare(Contact u1, Contact u2) {
                    String one = u1.getName();
                    String two = u2.getName();
                    return one.compareTo(two);
                }
            });
        return contactList;
    }

    /**
     * Returns true only when adminIds contains a comma and one of its trimmed, non-empty parts
     * equals the trimmed userID. Example: 4,9 with userID 9 gives true. A list with no comma gives
     * false.
     */
    private boolean checkTheUserExits(String adminIds, String userID) {
        if (adminIds != null && adminIds.contains(",")) {
            String[] ids = adminIds.split(",");
            if (ids != null && ids.length > 0) {
                for (int i = 0; i < ids.length; i++) {
                    if (ids[i] != null && !ids[i].trim().isEmpty() && !ids[i].trim().equals("null") && ids[i].trim().equals(userID.trim())) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Lists the active members of groupId who are also active users, with their group role, under
     * the same unit, filter and encryption rules. With isMentions every contact is selected and
     * not clickable; otherwise contacts start unselected and clickable.
     */
    public List<Contact> getcontactsFiltereds(String loginUserID, String groupId, String loginUserIdForChecking, String filterValue, boolean isGlobalUser, boolean isMentions) {
        List<Contact> contactList = new ArrayList<>();
        String query;
        Cursor cursor = null;
        try {
            String newFilterValue = filterValue.replace("HAVING", "AND");
            String finalFilterValue = "HAVING ((entity_unit_id = " + AppSocket.unitID + " OR entity_is_global_user = 1)  " + newFilterValue + ")";
            // The inner join keeps only users with a row for this group whose gm.user_status is 1,
            // and gm.user_role is returned as group_member_role for the role flags below.
            if (isGlobalUser) {
                query = "SELECT CASE WHEN (1 = 1) THEN 1 ELSE 2 end as entity_type,public_key,unit_id as entity_unit_id,is_global_user as entity_is_global_user,is_orange_member as orange_member,u.user_id"
                        + " as entity_id,u.is_favourite,u.is_muted,u.name,u.email,u.mobile,u.user_avatar,gm.user_role as group_member_role FROM user" +
                        " as u INNER JOIN group_members as gm ON gm.user_id = u.user_id WHERE gm.group_id =" + groupId + " and " +
                        "gm.user_status = 1 and  u.user_status = 1  GROUP BY entity_id " + finalFilterValue + " ORDER BY u.name ASC";
            } else {
                query = "SELECT u.unit_id as entity_unit_id,u.is_global_user as entity_is_global_user" +
                        ",CASE WHEN (1 = 1) THEN 1 ELSE 2 end as entity_type,public_key,is_orange_member as orange_member,u.user_id"
                        + " as entity_id,u.is_favourite,u.is_muted,u.name,u.email,u.mobile,u.user_avatar,gm.user_role as group_member_role FROM user" +
                        " as u INNER JOIN group_members as gm ON gm.user_id = u.user_id WHERE gm.group_id =" + groupId + " and " +
                        "gm.user_status = 1 and u.user_status = 1 and u.is_orange_member=0  GROUP BY entity_id " + finalFilterValue + " ORDER BY u.name ASC";
            }

            cursor = selectWithQuery(query);
            if (cursor.moveToFirst()) {
                int userIdIndex = cursor.getColumnIndex("entity_id");
                int nameIndex = cursor.getColumnIndex("name");
                int userAvatarIndex = cursor.getColumnIndex("user_avatar");
                int isFavouriteIndex = cursor.getColumnIndex("is_favourite");
                int isMutedIndex = cursor.getColumnIndex("is_muted");
                int mobileIndex = cursor.getColumnIndex("mobile");
                int emailIndex = cursor.getColumnIndex("email");
                int isOrangeMemberIndex = cursor.getColumnIndex("orange_member");
                do {
                    String publicKey = cursor.getString(cursor.getColumnIndex("public_key"));
                    if (AppSocket.encryptionType == 2 && publicKey != null && !publicKey.trim().isEmpty() && !publicKey.trim().equals("null") || AppSocket.encryptionType == 1 || AppSocket.encryptionType == 0) {
                        Contact contact = new Contact();
                        contact.setUserId(cursor.getString(userIdIndex));
                        contact.setName(cursor.getString(nameIndex));
                        contact.setUserPic(cursor.getString(userAvatarIndex));
                        contact.setIsFavourite(cursor.getInt(isFavouriteIndex));
                        contact.setIsMuted(cursor.getInt(isMutedIndex));
                        contact.setMobile(cursor.getString(mobileIndex));
                        contact.setEmail(cursor.getString(emailIndex));
                        contact.setIsGlobalUser(cursor.getInt(cursor.getColumnIndex("entity_is_global_user")));
                        contact.setUnitId(cursor.getInt(cursor.getColumnIndex("entity_unit_id")));
                        contact.setEntityType(Values.Entity.USER);
                        if (isMentions) {
                            contact.setSelected(true);
                            contact.setClickable(false);
                        } else {
                            contact.setSelected(false);
                            contact.setClickable(true);
                        }
                        // Role 1 sets the admin flag and role 3 the moderator flag. Every other
                        // role, 0 and 2 included, leaves both false.
                        if (cursor.getInt(cursor.getColumnIndex("group_member_role")) == 1) {
                            contact.setAdminClicked(true);
                            contact.setModeratorClicked(false);
                        } else if (cursor.getInt(cursor.getColumnIndex("group_member_role")) == 3) {
                            contact.setAdminClicked(false);
                            contact.setModeratorClicked(true);
                        } else {
                            contact.setAdminClicked(false);
                            contact.setModeratorClicked(false);
                        }
                        contact.setisOrangeMember(cursor.getInt(isOrangeMemberIndex) == 1);
                        contactList.add(contact);
                    }
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Same case-sensitive name sort as in getcontactsFiltered, also outside the try.
        if (contactList.size() > 0)
            Collections.sort(contactList, new Comparator<Contact>() {
                @Override
                public int compare(Contact u1, Contact u2) {
                    String one = u1.getName();
                    String two = u2.getName();
                    return one.compareTo(two);
                }
            });
        return contactList;
    }

    /*
     * pins every user in the list, stops at the first failed update
     */
    public boolean pinUsers(List<String> userIdList) {

        // A null list returns false, and an empty list returns true because the loop has nothing
        // that can fail. Updates made before a failing one stay in the table.
        if (userIdList != null) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("user_pin", 1);
                for (String userid : userIdList) {
                    if (!update(TABLE_NAME, contentValues, "user_id=?", new String[]{userid}))
                        return false;
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
     * update pin status in USERS table according to user contact ID
     */
    public boolean pinUsers(String userId) {
        if (userId != null) {
            try {
                ContentValues contentValues = new ContentValues();
                contentValues.put("user_pin", 1);
                // Sets user_pin to 1 for this user_id and returns whatever update reports.
                return update(TABLE_NAME, contentValues, "user_id=?", new String[]{userId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
     * update pin status in USers table according to user contact ID
     */
    public boolean pinUsers(String userId, boolean isPinned) {
        if (userId != null) {
            try {
                ContentValues contentValues = new ContentValues();
                // Writes the opposite flag: isPinned true stores 0 and false stores 1.
                contentValues.put("user_pin", isPinned ? 0 : 1);
                return update(TABLE_NAME, contentValues, "user_id=?", new String[]{userId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
     * update UnPin Status for user contact according to userId in USERS table
     */
    public boolean unPinUsers(String userId) {
        if (userId != null) {
            try {
                ContentValues contentValues = new ContentValues();
                // Writes 0 whatever the current value is; a null userId returns false without
                // touching the table.
                contentValues.put("user_pin", 0);
                return update(TABLE_NAME, contentValues, "user_id=?", new String[]{userId});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /*
     * returns all the active Group Members of GroupId params
     */
    public Collection<Contact> getGroup_Members(String groupID, String userId) {
        // Joins group_members with user for groupID, keeps members with status 1 (one row per user
        // id) and applies the encryption-type gate to each member's public key. The member
        // matching userId is named Myself and gets setIsExits(true); every other member keeps the
        // stored name and gets false.
        List<Contact> contactsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            // groupID is spliced in unquoted, so it has to be numeric text. The member columns
            // read below come from mgm.*, while name, avatar, key and the orange flag come from
            // user.
            cursor = selectWithQuery("SELECT mgm.*,u.name,u.user_avatar,u.public_key,u.is_orange_member as orange_member FROM 'group_members' as mgm INNER JOIN user as u ON u.user_id = mgm.user_id WHERE group_id = " + groupID + " and mgm.user_status = 1 group by mgm.user_id");
            if (cursor.moveToFirst()) {
                do {
                    String publicKey = cursor.getString(cursor.getColumnIndex("public_key"));
                    if (AppSocket.encryptionType == 2 && publicKey != null && !publicKey.trim().isEmpty() && !publicKey.trim().equals("null") || AppSocket.encryptionType == 1 || AppSocket.encryptionType == 0) {
                        Contact contact = new Contact();
                        contact.setId(cursor.getString(cursor.getColumnIndex("id")));
                        contact.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                        contact.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                        contact.setUserStatus(String.valueOf(cursor.getInt(cursor.getColumnIndex("user_status"))));
                        contact.setMemberColor(cursor.getString(cursor.getColumnIndex("member_color")));
                        contact.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                        contact.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                        contact.setisOrangeMember(cursor.getInt(cursor.getColumnIndex("orange_member")) == 1);
                        if (contact.getUserId().equals(userId)) {
                            contact.setName("Myself");
                        } else {
                            contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                        }
                        contact.setUserPic(cursor.getString(cursor.getColumnIndex("user_avatar")));
                        String userID = cursor.getString(cursor.getColumnIndex("user_id"));
                        int roleId = 0;
                        // A NULL, empty or text null role is treated as 0 before the flags are
                        // chosen.
                        if (cursor.getString(cursor.getColumnIndex("user_role")) != null && !cursor.getString(cursor.getColumnIndex("user_role")).isEmpty() && !cursor.getString(cursor.getColumnIndex("user_role")).equals("null")) {
                            roleId = cursor.getInt(cursor.getColumnIndex("user_role"));
                        }
                        // role 1 is admin, 0 and 2 are members, 3 is moderator
                        if (roleId == Values.GroupValues.GROUP_ADMIN) {
                            contact.setIsgroupAdmin(true);
                        } else if (roleId == Values.GroupValues.GROUP_MEMBER || roleId == 0) {
                            contact.setIsgroupMember(true);
                        } else if (roleId == Values.GroupValues.GROUP_MODERATOR) {
                            contact.setIsgroupModerator(true);
                        }
                        // The numeric role is also kept as text. A role that matches none of the
                        // constants sets no boolean flag but is still stored here.
                        contact.setUserRole(String.valueOf(roleId));
                        if (userId.equals(userID)) {
                            contact.setIsExits(true);
                        } else {
                            contact.setIsExits(false);
                        }
                        contact.setClickable(true);
                        contactsList.add(contact);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactsList;
    }

    /*
     * returns all the members of the group, whatever their status
     */
    public Collection<Contact> getAllGroup_Members(String groupId, String userId) {
        // Same mapping as getGroup_Members but without the status filter or the encryption gate,
        // so members of any status are returned, each marked as a USER entity.
        List<Contact> contactsList = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("SELECT mgm.*,u.name,u.user_avatar,u.is_orange_member as orange_member FROM group_members as mgm INNER JOIN user as u ON u.user_id = mgm.user_id  WHERE group_id = " + groupId + "   " +
                    " group by mgm.user_id");
            if (cursor.moveToFirst()) {
                do {
                    Contact contact = new Contact();
                    contact.setId(cursor.getString(cursor.getColumnIndex("id")));
                    contact.setGroupId(cursor.getString(cursor.getColumnIndex("group_id")));
                    contact.setUserId(cursor.getString(cursor.getColumnIndex("user_id")));
                    contact.setUserStatus(String.valueOf(cursor.getInt(cursor.getColumnIndex("user_status"))));
                    contact.setMemberColor(cursor.getString(cursor.getColumnIndex("member_color")));
                    contact.setCreatedAt(cursor.getString(cursor.getColumnIndex("created_at")));
                    contact.setUpdatedAt(cursor.getString(cursor.getColumnIndex("updated_at")));
                    contact.setEntityType(Values.Entity.USER);
                    contact.setClickable(true);
                    contact.setisOrangeMember(cursor.getInt(cursor.getColumnIndex("orange_member")) == 1);
                    if (contact.getUserId().equals(userId)) {
                        contact.setName("Myself");
                    } else {
                        contact.setName(cursor.getString(cursor.getColumnIndex("name")));
                    }
                    contact.setUserPic(cursor.getString(cursor.getColumnIndex("user_avatar")));
                    String userID = cursor.getString(cursor.getColumnIndex("user_id"));
                    int roleId = 0;
                    if (cursor.getString(cursor.getColumnIndex("user_role")) != null && !cursor.getString(cursor.getColumnIndex("user_role")).isEmpty() && !cursor.getString(cursor.getColumnIndex("user_role")).equals("null")) {
                        roleId = cursor.getInt(cursor.getColumnIndex("user_role"));
                    }
                    if (roleId == Values.GroupValues.GROUP_ADMIN) {
                        contact.setIsgroupAdmin(true);

                    } else if (roleId == Values.GroupValues.GROUP_MEMBER || roleId == 0) {
                        contact.setIsgroupMember(true);

                    } else if (roleId == Values.GroupValues.GROUP_MODERATOR) {
                        contact.setIsgroupModerator(true);
                    }
                    contact.setUserRole(String.valueOf(roleId));
                    if (userId.equals(userID)) {
                        contact.setIsExits(true);
                    } else {
                        contact.setIsExits(false);
                    }
                    contactsList.add(contact);
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactsList;
    }

    /*
     * get user contacts that are not in the recent list
     */
    public List<Contact> getContactsFiltring(boolean totalContactList, String loginUserID, String sortOrder) {

        // Lists active users for the contacts screen, preceded by a single Users header row. When
        // AppSocket.recentUserIds holds ids, those users are excluded. Otherwise users who appear
        // as sender or receiver of any direct message with status 1, 2 or 3 are excluded, and the
        // login user's own row is kept unless it has a message to itself.
        Cursor cursor = null;
        List<Contact> contactsList = new ArrayList<>();
        String Query = "";
        // The last character of recentUserIds is dropped. Example: 4,9, becomes 4,9. A length of 1
        // or less leaves Query empty and selects the second query.
        if (AppSocket.recentUserIds.toString().length() > 1) {
            Query = AppSocket.recentUserIds.substring(0, AppSocket.recentUserIds.length() - 1);
        }
        try {
            if (Query != null && !Query.trim().isEmpty() && !Query.trim().equals("null")) {
                // sortOrder is placed between GROUP BY and ORDER BY, so it must be empty or SQL
                // that is valid there. entity_type is 2 only for a user_id of 0 and 1 for all
                // others.
                cursor = selectWithQuery("SELECT CASE WHEN (user_id = 0) THEN 2 ELSE 1 end as entity_type,is_orange_member as orange_member,is_favourite,is_muted,user_id as entity_id,name as entity_name,email,mobile,user_avatar as entity_avatar FROM user as u WHERE u.user_id NOT IN (" + Query + ") and u.user_status = 1  GROUP BY entity_id " + sortOrder + " order by lower(entity_name) asc");
            } else {
                cursor = selectWithQuery("SELECT CASE WHEN (user_id = 0) THEN 2 ELSE 1 end as entity_type,is_orange_member as orange_member,is_favourite,is_muted,user_id as entity_id,name as entity_name,email,mobile,user_avatar as entity_avatar FROM user as u WHERE  (u.user_id NOT IN (SELECT sender_id from messenger where is_group <> 1 and status IN (1,2,3) )  AND  u.user_id NOT IN (SELECT receiver_id from messenger where is_group <> 1 and status IN (1,2,3) ) and u.user_status= 1 )  or (u.user_id NOT IN (SELECT sender_id from messenger where sender_id = " + loginUserID + "  AND receiver_id = " + loginUserID + "  and status IN (1,2,3) )   AND u.user_id = " + loginUserID + " and u.user_status = 1 ) GROUP BY entity_id " + sortOrder + " order by lower(entity_name) asc");
            }
            if (cursor != null && cursor.moveToFirst()) {
                int userIdIndex = cursor.getColumnIndex("entity_id");
                int contactUserIdIndex = cursor.getColumnIndex("entity_id");
                int nameIndex = cursor.getColumnIndex("entity_name");
                int userAvatarIndex = cursor.getColumnIndex("entity_avatar");
                int isFavouriteIndex = cursor.getColumnIndex("is_favourite");
                int isMutedIndex = cursor.getColumnIndex("is_muted");
                int mobileIndex = cursor.getColumnIndex("mobile");
                int emailIndex = cursor.getColumnIndex("email");
                int isOrangeMemberIndex = cursor.getColumnIndex("orange_member");

                int i = 0;
                do {
                    // i guards only the header, so exactly one Users header precedes the first
                    // contact, and none is added when the query returns no rows.
                    if (i == 0) {
                        i++;
                        Contact header = new Contact();
                        header.setHeader(true);
                        header.setHeaderLable("Users");
                        contactsList.add(header);
                    }
                    Contact contact = new Contact();
                    // Both id and userId are filled from the user_id column.
                    contact.setId(cursor.getString(userIdIndex));
                    contact.setUserId(cursor.getString(contactUserIdIndex));
                    contact.setName(cursor.getString(nameIndex));
                    contact.setUserPic(cursor.getString(userAvatarIndex));
                    contact.setIsFavourite(cursor.getInt(isFavouriteIndex));
                    contact.setIsMuted(cursor.getInt(isMutedIndex));
                    contact.setMobile(cursor.getString(mobileIndex));
                    contact.setEmail(cursor.getString(emailIndex));
                    contact.setEntityType(Values.Entity.USER);
                    contact.setClickable(true);
                    contact.setisOrangeMember(cursor.getInt(isOrangeMemberIndex) == 1);
                    contactsList.add(contact);
                } while (cursor.moveToNext());
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactsList;
    }

    /*
     * update users profile picture
     */
    public boolean updateUserPic(String userId, String userPicUrl) {
        // Takes a fresh converted timestamp, then updates user_avatar and updated_at for userId,
        // with all three values bound as parameters.
        try {
            calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            created_at_time = df.format(calendar.getTime());
            created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
            Cursor cursor = db.rawQuery(" UPDATE " + TABLE_NAME + " SET " + "user_avatar" + " = ?," + "updated_at" + " = ?" + " WHERE " + "user_id" + " = ?", new String[]{userPicUrl, created_at_time, userId});
            if (cursor != null) {
                // rawQuery only prepares the statement; stepping the cursor with moveToFirst is
                // what makes SQLite run the UPDATE. The result is true whenever a cursor came
                // back, even if no row had this user_id.
                cursor.moveToFirst();
                cursor.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * removes the duplicate user ids reported by the conversation table
     */
    private void getTheDuplicateUserIds() {
        // Asks the conversation table for duplicated user ids and has it remove each one, passing
        // the id and its id_count. Errors, including OutOfMemoryError, are printed and swallowed.
        try {
            // Because this branch is empty, the table is fetched only when the field is still
            // null.
            if (conversationTable != null) {
            } else {
                conversationTable = ConversationTable.getInstance(context);
            }
            try {
                List<JSONObject> duplicateIds = conversationTable.getDuplicateUserIds();
                if (duplicateIds != null && duplicateIds.size() > 0) {
                    // The list of JSONObjects is wrapped in a JSONArray only so that it can be
                    // read by index.
                    JSONArray jsonArray = new JSONArray(duplicateIds);
                    if (jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject object = jsonArray.optJSONObject(i);
                            conversationTable.removeDuplicateUserIds(object.optString("user_id"), object.optInt("id_count"));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (OutOfMemoryError o) {
            o.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds group_members from scratch. It collects member tuples from every GROUP entry, and
     * only when at least one tuple exists does it clear the table and insert all of them in one
     * statement. If no group has members, the existing rows are left as they are.
     */
    private void addGroupMembersBulkData(JSONArray jsonArray) {
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.optJSONObject(i).optInt("entity_type") == Values.Entity.GROUP) {
                        String groupMembersString = getTheEachGroupMembersData(jsonArray.optJSONObject(i));
                        if (groupMembersString != null && !groupMembersString.trim().isEmpty() && !groupMembersString.trim().equals("null")) {
                            sb.append(groupMembersString);
                        }
                    }
                }
                if (sb.length() > 0) {
                    // Removing the table's row from SQLITE_SEQUENCE resets its AUTOINCREMENT
                    // counter, so the rows inserted next are numbered from the start again.
                    db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '" + GROUP_MEMBERS_TABLE_NAME + "'");
                    db.execSQL("delete from " + GROUP_MEMBERS_TABLE_NAME);
                    // Every tuple ends with a comma, so the final character is cut before the
                    // statement is built. Example: (42,7,1,2,'red',T),(42,8,1,0,'blue',T), loses
                    // only its last comma.
                    String queryStr = " INSERT INTO group_members (group_id,user_id,user_status,user_role,member_color,updated_at) VALUES " + sb.toString().substring(0, sb.toString().length() - 1);
                    Cursor cursor = selectWithQuery(queryStr);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as addGroupMembersBulkData: clear the table and its sequence row, then run one
     * INSERT with every collected tuple.
     */
    private void addGroupMembersData(JSONArray jsonArray) {
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.optJSONObject(i).optInt("entity_type") == Values.Entity.GROUP) {
                        String groupMembersString = getTheEachGroupMembersData(jsonArray.optJSONObject(i));
                        if (groupMembersString != null && !groupMembersString.trim().isEmpty() && !groupMembersString.trim().equals("null")) {
                            sb.append(groupMembersString);
                        }
                    }
                }
                if (sb.length() > 0) {
                    db.execSQL("DELETE FROM SQLITE_SEQUENCE WHERE NAME = '" + GROUP_MEMBERS_TABLE_NAME + "'");
                    db.execSQL("delete from " + GROUP_MEMBERS_TABLE_NAME);
                    String queryStr = " INSERT INTO group_members (group_id,user_id,user_status,user_role,member_color,updated_at) VALUES " + sb.toString().substring(0, sb.toString().length() - 1);
                    Cursor cursor = selectWithQuery(queryStr);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.close();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one group's group_members array into VALUES tuples, each followed by a comma: group
     * id, member id, status, role, quoted colour and quoted fresh timestamp. Example: group 42
     * with member 7, status 1, role 2 and colour red gives (42,7,1,2,'red', then the quoted
     * timestamp and a closing ),. A missing array or any exception yields an empty string.
     */
    private String getTheEachGroupMembersData(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONArray array = jsonObject.optJSONArray("group_members");
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject member = array.optJSONObject(i);
                    // A new timestamp is built for every member, so members written in one call
                    // can get different updated_at values if the clock ticks between them.
                    calendar = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    created_at_time = df.format(calendar.getTime());
                    created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
                    // Single quotes in the colour become &apos;, so the quoted SQL literal is not
                    // cut short; the stored text keeps &apos; instead of the quote.
                    String memberColor = member.optString("member_color").replace("'", "&apos;");
                    sb.append("(" + jsonObject.optInt("entity_id") + "," + member.optInt("member_id") + "," + member.optInt("member_status") + "," + member.optInt("member_role") + "," + "'" + memberColor + "'" + "," + "'" + created_at_time + "'" + ")" + ",");
                }
                if (sb.length() > 0) {
                    return sb.toString();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return "";
    }

    /*
     * add the users and groups as bulk data
     */
    public boolean addUserWithBlukInsertBulk(JSONArray jsonArray) {
        // Single-shot bulk load. All USER entries go into one INSERT on user. Then, for each GROUP
        // entry, its members are inserted at once and its tuple is collected, and all groups go
        // into one INSERT on messenger_group. Nothing checks for existing rows first.
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                StringBuilder chat_table_values = new StringBuilder();
                StringBuilder group_table_values = new StringBuilder();
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.optJSONObject(i).optInt("entity_type") == Values.Entity.USER) {
                        // getTheUserObjectToString returns one tuple ending in a comma; the tuples
                        // are joined here and the final comma is removed when the statement is
                        // built.
                        String user_object_string = getTheUserObjectToString(jsonArray.getJSONObject(i));
                        chat_table_values.append(user_object_string);
                    }
                }
                if (chat_table_values.length() > 0) {
                    // The column list here must follow the tuple order produced by
                    // getTheUserObjectToString; changing one without the other shifts values into
                    // the wrong columns.
                    String usersQuery = " INSERT INTO  " + TABLE_NAME + " (user_id,name,email,mobile,user_avatar,designation_id," +
                            "designation_name,user_status,user_role,company,company_city,is_favourite,is_orange_member,is_muted,updated_at,user_label,"
                            + "public_key,unit_id,is_global_user) " +
                            "VALUES " + chat_table_values.toString().substring(0, chat_table_values.toString().length() - 1);
                    Cursor cursor = selectWithQuery(usersQuery);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.close();
                    }
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    if (jsonArray.optJSONObject(i).optInt("entity_type") == Values.Entity.GROUP) {
                        String group_method = getTheGroupObjectToString(jsonArray.optJSONObject(i));
                        // Each group's members are written before the group row itself, which is
                        // inserted only after this loop.
                        getTheGroupMembersStringBulk(jsonArray.optJSONObject(i));
                        group_table_values.append(group_method);
                    }
                }
                if (group_table_values.length() > 0) {
                    // Group tuples from getTheGroupObjectToString follow this column order, ending
                    // with public_key and private_key.
                    String groupQuery = " INSERT INTO " + GROUP_TABLE_NAME + " (group_id,group_name,group_avatar,created_by,created_at,is_active,group_description,is_orange_group,is_favourite,is_muted,updated_at,public_key,private_key) " + "VALUES " + group_table_values.toString().substring(0, group_table_values.toString().length() - 1);
                    Cursor cursor = selectWithQuery(groupQuery);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.close();
                    }
                }
                // True is returned once the statements have been issued. An exception at any step
                // returns false, and rows inserted by earlier steps stay.
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /*
     * add the users and groups as bulk data, 499 entries per insert
     */
    public boolean addUserWithBlukInsert(JSONArray jsonArray) {
        // Same loading as addUserWithBlukInsertBulk, but in windows of 499 entries, each window
        // producing its own user INSERT and group INSERT; members go through
        // getTheGroupMembersString, which batches them the same way. Example with 1200 entries:
        // the windows cover 0 to 498, 499 to 997 and 998 to 1199, after which i becomes 1497 and
        // the loop ends.
        try {
            if (jsonArray != null && jsonArray.length() > 0) {
                int i = 0;
                int j = 0;
                while (i < jsonArray.length()) {
                    StringBuilder chat_table_values = new StringBuilder();
                    StringBuilder group_table_values = new StringBuilder();
                    // The bound j + 499 can pass the end of the array, so the inner check skips
                    // those indexes; within a window only USER entries add to chat_table_values.
                    for (int k = i; k < j + 499; k++) {
                        if (k < jsonArray.length()) {
                            if (jsonArray.optJSONObject(k).optInt("entity_type") == Values.Entity.USER) {
                                String user_object_string = getTheUserObjectToString(jsonArray.getJSONObject(k));
                                chat_table_values.append(user_object_string);
                            }
                        }
                    }
                    if (chat_table_values.length() > 0) {
                        // Same column list as the single-shot loader, and it must match the tuple
                        // order of getTheUserObjectToString.
                        String usersQuery = " INSERT INTO " + TABLE_NAME + " (user_id,name,email,mobile,user_avatar,designation_id," +
                                "designation_name,user_status,user_role,company,company_city,is_favourite,is_orange_member,is_muted,updated_at,user_label,"
                                + "public_key,unit_id,is_global_user) " +
                                "VALUES " + chat_table_values.toString().substring(0, chat_table_values.toString().length() - 1);
                        Cursor cursor = selectWithQuery(usersQuery);
                        if (cursor != null && cursor.moveToFirst()) {
                            cursor.close();
                        }
                    }
                    // A second pass over the same window collects GROUP entries. Members are
                    // inserted group by group during this pass, before the window's group rows.
                    for (int k = i; k < j + 499 && k < jsonArray.length(); k++) {
                        if (jsonArray.optJSONObject(k).optInt("entity_type") == Values.Entity.GROUP) {
                            String group_method = getTheGroupObjectToString(jsonArray.optJSONObject(k));
                            getTheGroupMembersString(jsonArray.optJSONObject(k));
                            group_table_values.append(group_method);
                        }
                    }
                    if (group_table_values.length() > 0) {
                        String groupQuery = " INSERT INTO " + GROUP_TABLE_NAME + " (group_id,group_name,group_avatar,created_by,created_at,is_active,group_description,is_orange_group,is_favourite,is_muted,updated_at,public_key,private_key) " + "VALUES " + group_table_values.toString().substring(0, group_table_values.toString().length() - 1);
                        Cursor cursor = selectWithQuery(groupQuery);
                        if (cursor != null && cursor.moveToFirst()) {
                            cursor.close();
                        }
                    }
                    // i and j always move together to the start of the next window.
                    i = j + 499;
                    j = i;
                }

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Inserts one group's members in INSERT statements of up to 499 rows, using the same tuple
     * format as getTheEachGroupMembersData. Example with 1000 members: batches cover 0 to 498, 499
     * to 997 and 998 to 999. A missing array throws, and the catch prints it.
     */
    private void getTheGroupMembersString(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONArray array = jsonObject.optJSONArray("group_members");

                int k = 0;
                int l = 0;
                while (k < array.length()) {
                    StringBuilder groupMembersString = new StringBuilder();
                    for (int i = k; i < l + 499; i++) {
                        if (i < array.length()) {
                            JSONObject member = array.optJSONObject(i);
                            String memberColor = member.optString("member_color").replace("'", "&apos;");
                            calendar = Calendar.getInstance();
                            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            created_at_time = df.format(calendar.getTime());
                            created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
                            groupMembersString.append("(" + jsonObject.optInt("entity_id") + "," + member.optInt("member_id") + "," + member.optInt("member_status") + "," + member.optInt("member_role") + "," + "'" + memberColor + "'" + "," + "'" + created_at_time + "'" + ")" + ",");
                        }
                    }
                    if (groupMembersString.length() > 0) {
                        String queryString = " INSERT INTO " + GROUP_MEMBERS_TABLE_NAME + " (group_id,user_id,user_status,user_role,member_color,updated_at) VALUES " + groupMembersString.toString().substring(0, groupMembersString.toString().length() - 1);
                        Cursor cursor = selectWithQuery(queryString);
                        if (cursor != null && cursor.moveToFirst()) {
                            cursor.close();
                        }
                    } else {
                        // An empty window means the array is exhausted, so the method returns
                        // instead of advancing to another window.
                        return;
                    }
                    k = l + 499;
                    l = k;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Inserts all members of one group in a single INSERT with no batch limit; only the
     * single-shot bulk loader calls it.
     */
    private void getTheGroupMembersStringBulk(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                JSONArray array = jsonObject.optJSONArray("group_members");
                StringBuilder groupMembersString = new StringBuilder();
                for (int i = 0; i < array.length(); i++) {
                    JSONObject member = array.optJSONObject(i);
                    String memberColor = member.optString("member_color").replace("'", "&apos;");
                    calendar = Calendar.getInstance();
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    created_at_time = df.format(calendar.getTime());
                    created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
                    groupMembersString.append(" (" + jsonObject.optInt("entity_id") + "," + member.optInt("member_id") + "," + member.optInt("member_status") + "," + member.optInt("member_role") + "," + "'" + memberColor + "'" + "," + "'" + created_at_time + "'" + ")" + ",");
                }
                if (groupMembersString.length() > 0) {
                    String queryString = " INSERT INTO " + GROUP_MEMBERS_TABLE_NAME + " (group_id,user_id,user_status,user_role,member_color,updated_at) VALUES " + groupMembersString.toString().substring(0, groupMembersString.toString().length() - 1);
                    Cursor cursor = selectWithQuery(queryString);
                    if (cursor != null && cursor.moveToFirst()) {
                        cursor.close();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds one messenger_group VALUES tuple ending in a comma, in the column order of the group
     * INSERTs: id, name, avatar, creator, created_at, is_active, description, is_orange_group,
     * is_favourite, is_muted, fresh updated_at, public_key and private_key. Text fields have
     * single quotes replaced by &apos;. Returns null for a null object or when an exception
     * occurs.
     */
    private String getTheGroupObjectToString(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                String groupName = jsonObject.optString("entity_name").replace("'", "&apos;");
                String groupAvatar = jsonObject.optString("entity_avatar").replace("'", "&apos;");
                String createdBy = jsonObject.optString("created_by").replace("'", "&apos;");
                String createdAt = jsonObject.optString("created_at").replace("'", "&apos;");
                String groupDescription = jsonObject.optString("group_description").replace("'", "&apos;");
                String publicKey = jsonObject.optString("public_key").replace("'", "&apos;");
                String privateKey = "";
                if (jsonObject.has("pk")) {
                    privateKey = jsonObject.optString("pk");
                } else if (jsonObject.has("p_key")) {
                    privateKey = jsonObject.optString("p_key");
                }
                // The decrypt call is made even when neither pk nor p_key is present, with an
                // empty string in that case; addUsers decrypts only a non-empty key.
                privateKey = Helper.getInstance().cryptLibDecryptMessage(privateKey, AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", ""), 1, jsonObject.optString("created_by"), 0, "120");
                calendar = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                created_at_time = df.format(calendar.getTime());
                created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
                // The bare 1 after created_at is the is_active value, so every bulk-loaded group
                // is stored as active.
                String group_object = " (" + jsonObject.optInt("entity_id") + "," + "'" + groupName + "'" + "," + "'" + groupAvatar + "'" + "," + "'" + createdBy + "'" + "," + "'" + createdAt + "'" + "," + 1 + "," + "'" + groupDescription + "'" + "," + jsonObject.optInt("is_orange_group") + "," + jsonObject.optInt("is_favourite") + "," + jsonObject.optInt("is_muted") + "," + "'" + created_at_time + "'" + "," + "'" + publicKey + "'" + "," + "'" + privateKey + "'" + ")" + ",";
                return group_object;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Builds one user VALUES tuple ending in a comma, in the column order of the user INSERTs:
     * user_id, name, email, mobile, avatar, designation_id, designation_name, user_status,
     * user_role, company, city, is_favourite, is_orange_member, is_muted, fresh updated_at,
     * user_label, public_key, unit_id and is_global_user. Numbers come from optInt, so a missing
     * number becomes 0.
     */
    private String getTheUserObjectToString(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                String name = jsonObject.optString("entity_name").replace("'", "&apos;");
                String email = jsonObject.optString("email").replace("'", "&apos;");
                String mobile = jsonObject.optString("mobile").replace("'", "&apos;");
                String userAvatar = jsonObject.optString("entity_avatar").replace("'", "&apos;");
                String designationName = jsonObject.optString("designation_name").replace("'", "&apos;");
                String companyName = jsonObject.optString("company_name").replace("'", "&apos;");
                String city = jsonObject.optString("city").replace("'", "&apos;");
                String userLabel = jsonObject.optString("user_label").replace("'", "&apos;");
                String publicKey = jsonObject.optString("public_key").replace("'", "&apos;");
                calendar = Calendar.getInstance();
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                created_at_time = df.format(calendar.getTime());
                created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
                // Quoted text carries &apos; for any single quote, so a name such as O'Neil is
                // written as O&apos;Neil.
                String user_object = "(" + jsonObject.optInt("entity_id") + "," + "'" + name + "'" + "," + "'" + email + "'" + "," + "'" + mobile + "'" + "," + "'" + userAvatar + "'" + "," + jsonObject.optInt("designation_id") + "," + "'" + designationName + "'" + "," + jsonObject.optInt("user_status") + "," + jsonObject.optInt("user_role") + "," + "'" + companyName + "'" + "," + "'" + city + "'" + "," + jsonObject.optInt("is_favourite") + "," + jsonObject.optInt("is_orange_member") + "," + jsonObject.optInt("is_muted") + "," + "'" + created_at_time + "'" + "," + "'" + userLabel + "'" + "," + "'" + publicKey + "'" + "," + jsonObject.optInt("unit_id") + "," + jsonObject.optInt("is_global_user") + ")" + ",";
                return user_object;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /*
     * get list of contacts and groups for the fork out list
     */
    public List<Contact> getTheForkOutListFromDb(String loginUserID, String filterValue, String createdAt) {
        // Builds the forward list from blocks appended in this order: recent one-to-one chats and
        // recent groups (shout-out type 1, sorted together newest first), favourite users and
        // favourite groups (type 2), every group of the login user with more than one active
        // member (type 4), and every active user (type 3). An entity can appear in more than one
        // block, and a failure returns the blocks built so far.
        Cursor cursor = null, cursor1 = null, cursor2 = null, cursor3 = null, cursor4 = null;
        List<Contact> contactList = new ArrayList<>();
        try {
            StringBuilder forward_exclude_ids = new StringBuilder();
            StringBuilder forward_exclude_group_ids = new StringBuilder();
            // filterValue must not be null. The combined HAVING is used by the recent-user,
            // favourite-user and all-user blocks, but not by the group blocks.
            String newFilterValue = filterValue.replace("HAVING", "AND");
            String finalFilterValue = "HAVING ((entity_unit_id = " + AppSocket.unitID + " OR entity_is_global_user = 1)   " + newFilterValue + ")";
            // For each direct message the CASE columns pick the other party: when the login user
            // sent it, the receiver's row u1 is used, otherwise the sender's row u. The subquery
            // keys each pair as lower-higher id, so a chat between 12 and 5 gets concat_id 5-12 in
            // either direction, and SQLite takes m.id from the row holding max(created_at), giving
            // each pair its latest message. Only statuses 1, 2 and 3 count.
            cursor2 = selectWithQuery("SELECT CASE WHEN m.sender_id = " + loginUserID + " THEN u1.unit_id ELSE u.unit_id end as entity_unit_id,CASE WHEN " +
                    "m.sender_id = " + loginUserID + " THEN u1.is_global_user ELSE u.is_global_user end as entity_is_global_user" +
                    ",CASE WHEN (m.is_group = 0) THEN 1 ELSE 0 end as entity_type,CASE WHEN (m.sender_id = " + loginUserID + ") THEN m.receiver_id" +
                    " ELSE `m`.`sender_id` end AS `entity_id`,CASE WHEN (m.sender_id = " + loginUserID + ") THEN `u1`.`name` " +
                    "ELSE `u`.`name` end AS `entity_name`,CASE WHEN (m.sender_id = " + loginUserID + ") THEN `u1`.`user_avatar` ELSE " +
                    "`u`.`user_avatar` end AS `entity_avatar`,CASE WHEN (m.sender_id = " + loginUserID + ") THEN `u1`.`is_global_user` ELSE `u`.`is_global_user` end AS `entity_is_global_user`," +
                    "CASE WHEN (m.sender_id = " + loginUserID + ") THEN `u1`.`unit_id` ELSE `u`.`unit_id` end AS `entity_unit_id`,`m`.`created_at` AS `created_at`," +
                    "CASE WHEN m.sender_id = " + loginUserID + " THEN u1.is_orange_member ELSE u.is_orange_member end as orange_member," +
                    "CASE WHEN m.sender_id = " + loginUserID + " THEN u1.public_key ELSE u.public_key end as public_key" +
                    " FROM `messenger` AS `m` INNER JOIN " +
                    "`user` AS `u` ON m.sender_id = u.user_id and u.user_status = 1  INNER JOIN `user` AS `u1` ON " +
                    "m.receiver_id = u1.user_id and u1.user_status=1  WHERE `m`.`id` IN (SELECT `cm`.`id` AS `id` " +
                    "FROM `messenger` AS `cm` INNER JOIN (SELECT m.id AS `id`,CASE WHEN (sender_id < receiver_id) THEN " +
                    "sender_id || '-' || receiver_id ELSE receiver_id || '-' || sender_id END AS `concat_id`,max (`created_at`) AS " +
                    "`created_at` FROM `messenger` AS `m` WHERE (" +
                    "`m`.`sender_id` = " + loginUserID + " and is_group = 0 and m.status IN (1,'1',2,'2','3',3)) OR (`m`.`receiver_id` = " + loginUserID + " and is_group = 0 and m.status IN (1,'1',2,'2','3',3)) GROUP BY `concat_id` ORDER BY " +
                    "`created_at` DESC) AS `cmi` ON `cmi`.`id` = `cm`.`id`)  GROUP BY u.user_id,u1.user_id " + finalFilterValue + " ORDER BY `created_at` DESC");
            if (cursor2 != null && cursor2.moveToFirst()) {
                do {
                    String publicKey = cursor2.getString(cursor2.getColumnIndex("public_key"));
                    if (AppSocket.encryptionType == 2 && publicKey != null && !publicKey.trim().isEmpty() && !publicKey.trim().equals("null") || AppSocket.encryptionType == 1 || AppSocket.encryptionType == 0) {
                        Contact contact = new Contact();
                        contact.setShoutOutType(1);
                        contact.setId(cursor2.getString(cursor2.getColumnIndex("entity_id")));
                        contact.setUserId(cursor2.getString(cursor2.getColumnIndex("entity_id")));
                        // Each recent user id is collected in forward_exclude_ids followed by a
                        // comma.
                        forward_exclude_ids.append(cursor2.getString(cursor2.getColumnIndex("entity_id"))).append(",");
                        contact.setName(cursor2.getString(cursor2.getColumnIndex("entity_name")));
                        contact.setAllUserGroups(false);
                        contact.setUserPic(cursor2.getString(cursor2.getColumnIndex("entity_avatar")));
                        contact.setisOrangeMember(cursor2.getInt(cursor2.getColumnIndex("orange_member")) == 1);
                        contact.setIsGlobalUser(cursor2.getInt(cursor2.getColumnIndex("entity_is_global_user")));
                        contact.setUnitId(cursor2.getInt(cursor2.getColumnIndex("entity_unit_id")));
                        contact.setCreatedAt(cursor2.getString(cursor2.getColumnIndex("created_at")));
                        contact.setPublicKey(publicKey);
                        contact.setEntityType(Values.Entity.USER);
                        contact.setClickable(true);
                        contactList.add(contact);
                    }
                } while (cursor2.moveToNext());
                cursor2.close();
            }
            // Recent groups: for each group in which the login user is an active member, the
            // latest group message with status 1, 2 or 3 is found, and user_count counts the
            // group's active members. The HAVING keeps groups with more than one active member, or
            // rows whose member is the login user with a status other than 1.
            cursor3 = selectWithQuery("SELECT (select count(user_id) from group_members WHERE group_id = mgm.group_id and user_status = 1 ) as user_count," +
                    "CASE WHEN (m.is_group = 1) THEN 2 ELSE 1 end as entity_type" +
                    ",g.group_id AS `entity_id`,g.is_orange_group as orange_group,g.group_name AS `entity_name`, g.group_avatar AS " +
                    "`entity_avatar`,`m`.`created_at` AS `created_at`,g.public_key FROM `messenger` AS `m` " +
                    "INNER JOIN group_members as mgm on mgm.user_id = m.sender_id and mgm.group_id = m.receiver_id INNER JOIN `user` AS `u` ON m.sender_id = u.user_id " +
                    "INNER JOIN `messenger_group` AS `g` ON m.receiver_id = g.group_id WHERE `m`.`message_id` IN (SELECT `cm`.`message_id` AS `id` FROM " +
                    "`messenger` AS `cm` INNER JOIN (SELECT m.id AS `id`, max (created_at) AS `created_at` FROM `messenger` AS `m`" +
                    " WHERE `m`.`receiver_id` in (SELECT group_id from group_members where user_id = " + loginUserID + " and user_status = 1 group by group_id) and is_group = 1 and m.status IN (1,'1',2,'2',3,'3') " +
                    "GROUP BY `receiver_id` ORDER BY `created_at` DESC) AS `cmi` " +
                    "ON `cmi`.`id` = `cm`.`id`)  GROUP BY g.group_id having (user_count > 1) OR (mgm.user_id = " + loginUserID + " AND mgm.user_status != 1) ORDER BY `created_at` DESC");
            if (cursor3 != null && cursor3.moveToFirst()) {
                do {
                    Contact contact = new Contact();
                    contact.setShoutOutType(1);
                    contact.setId(cursor3.getString(cursor3.getColumnIndex("entity_id")));
                    contact.setUserId(cursor3.getString(cursor3.getColumnIndex("entity_id")));
                    forward_exclude_group_ids.append(cursor3.getString(cursor3.getColumnIndex("entity_id")));
                    contact.setName(cursor3.getString(cursor3.getColumnIndex("entity_name")));
                    contact.setUserPic(cursor3.getString(cursor3.getColumnIndex("entity_avatar")));
                    contact.setisOrangeGroup(cursor3.getInt(cursor3.getColumnIndex("orange_group")) == 1);
                    contact.setAllUserGroups(false);
                    contact.setCreatedAt(cursor3.getString(cursor3.getColumnIndex("created_at")));
                    contact.setPublicKey(cursor3.getString(cursor3.getColumnIndex("public_key")));
                    contact.setClickable(true);
                    contact.setEntityType(Values.Entity.GROUP);
                    contactList.add(contact);
                } while (cursor3.moveToNext());
                cursor3.close();
            }
            // The comparator compares u2 to u1, so recent users and groups end up newest first.
            // created_at is compared as text, which follows time order when every value uses the
            // same fixed-width pattern. Later blocks are appended after this sort and are not
            // reordered.
            if (contactList.size() > 0)
                Collections.sort(contactList, new Comparator<Contact>() {
                    @Override
                    public int compare(Contact u1, Contact u2) {
                        String one = u2.getCreatedAt();
                        String two = u1.getCreatedAt();
                        return one.compareTo(two);
                    }
                });
            // Favourite users: active, is_favourite 1, not the login user, and under the unit and
            // filter HAVING. Each gets the caller's createdAt instead of a message time.
            cursor4 = selectWithQuery("select name,is_global_user as entity_is_global_user,unit_id as entity_unit_id,public_key,user_avatar,is_favourite,is_muted,user_id as entity_id,is_orange_member as orange_member from user where (user_id != " + loginUserID + " and user_status = 1 and is_favourite IN (1) ) group by entity_id " + finalFilterValue + " order by name asc");
            if (cursor4 != null && cursor4.moveToFirst()) {
                do {
                    String publicKey = cursor4.getString(cursor4.getColumnIndex("public_key"));
                    if (AppSocket.encryptionType == 2 && publicKey != null && !publicKey.trim().isEmpty() && !publicKey.trim().equals("null") || AppSocket.encryptionType == 1 || AppSocket.encryptionType == 0) {
                        Contact contact = new Contact();
                        contact.setShoutOutType(2);
                        contact.setIsNotInRecent(false);
                        contact.setId(cursor4.getString(cursor4.getColumnIndex("entity_id")));
                        contact.setUserId(cursor4.getString(cursor4.getColumnIndex("entity_id")));
                        contact.setName(cursor4.getString(cursor4.getColumnIndex("name")));
                        contact.setUserPic(cursor4.getString(cursor4.getColumnIndex("user_avatar")));
                        contact.setPublicKey(publicKey);
                        contact.setIsFavourite(cursor4.getInt(cursor4.getColumnIndex("is_favourite")));
                        contact.setIsMuted(cursor4.getInt(cursor4.getColumnIndex("is_muted")));
                        contact.setisOrangeMember(cursor4.getInt(cursor4.getColumnIndex("orange_member")) == 1);
                        contact.setIsGlobalUser(cursor4.getInt(cursor4.getColumnIndex("entity_is_global_user")));
                        contact.setUnitId(cursor4.getInt(cursor4.getColumnIndex("entity_unit_id")));
                        contact.setAllUserGroups(false);
                        contact.setClickable(true);
                        contact.setEntityType(Values.Entity.USER);
                        contact.setCreatedAt(createdAt);
                        contactList.add(contact);
                    }
                } while (cursor4.moveToNext());
                cursor4.close();
            }
            // Favourite groups in which the login user is an active member. is_favourite may match
            // the number 1 or the text 1, and neither the encryption gate nor the unit filter is
            // applied to groups.
            cursor = selectWithQuery("SELECT g.group_id,group_name,public_key,group_avatar,is_muted,is_orange_group,is_favourite FROM messenger_group as g inner join group_members as gm on g.group_id = gm.group_id where gm.user_status = 1 and gm.user_id = " + loginUserID + " and g.is_favourite IN (1,'1') group by g.group_id");
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    Contact contact = new Contact();
                    contact.setShoutOutType(2);
                    contact.setIsNotInRecent(true);
                    contact.setId(cursor.getString(cursor.getColumnIndex("group_id")));
                    contact.setUserId(cursor.getString(cursor.getColumnIndex("group_id")));
                    contact.setName(cursor.getString(cursor.getColumnIndex("group_name")));
                    contact.setPublicKey(cursor.getString(cursor.getColumnIndex("public_key")));
                    contact.setUserPic(cursor.getString(cursor.getColumnIndex("group_avatar")));
                    contact.setIsFavourite(cursor.getInt(cursor.getColumnIndex("is_favourite")));
                    contact.setIsMuted(cursor.getInt(cursor.getColumnIndex("is_muted")));
                    contact.setisOrangeMember(cursor.getInt(cursor.getColumnIndex("is_orange_group")) == 1);
                    contact.setAllUserGroups(false);
                    contact.setEntityType(Values.Entity.GROUP);
                    contact.setClickable(true);
                    contact.setCreatedAt(createdAt);
                    contactList.add(contact);
                } while (cursor.moveToNext());
                cursor.close();
            }

            // All groups in which the login user is active, with user_count counting active
            // members per group; a group whose only active member is the login user has a count of
            // 1 and is dropped.
            cursor1 = selectWithQuery("SELECT (select count(user_id) from group_members WHERE group_id = g.group_id and user_status = 1) as user_count," +
                    "g.group_id as entity_id,g.public_key,g.group_name as entity_name,g.group_avatar as entity_avatar,g.is_orange_group as orange_group " +
                    "FROM " + GROUP_TABLE_NAME + " as g inner join group_members as gm on g.group_id = gm.group_id where gm.user_status = 1 and gm.user_id = " + loginUserID + "  group by g.group_id " +
                    "having (user_count > 1) OR (gm.user_id = " + loginUserID + " AND gm.user_status != 1)");
            if (cursor1 != null && cursor1.moveToFirst()) {
                do {
                    Contact contact = new Contact();
                    contact.setShoutOutType(4);
                    contact.setIsNotInRecent(true);
                    contact.setId(cursor1.getString(cursor1.getColumnIndex("entity_id")));
                    contact.setUserId(cursor1.getString(cursor1.getColumnIndex("entity_id")));
                    contact.setName(cursor1.getString(cursor1.getColumnIndex("entity_name")));
                    contact.setPublicKey(cursor1.getString(cursor1.getColumnIndex("public_key")));
                    contact.setUserPic(cursor1.getString(cursor1.getColumnIndex("entity_avatar")));
                    contact.setisOrangeGroup(cursor1.getInt(cursor1.getColumnIndex("orange_group")) == 1);
                    contact.setAllUserGroups(true);
                    contact.setCreatedAt(createdAt);
                    contact.setClickable(true);
                    contact.setEntityType(Values.Entity.GROUP);
                    contactList.add(contact);
                } while (cursor1.moveToNext());
                cursor1.close();
            }
            if (cursor1 != null) {
                cursor1.close();
            }
            // Every active user under the unit and filter HAVING, the login user included, ordered
            // by name and gated on the public key like the other user blocks.
            cursor1 = selectWithQuery("select is_global_user as entity_is_global_user,unit_id as entity_unit_id,public_key,user_id as " +
                    "entity_id,name as entity_name,user_avatar as entity_avatar,is_orange_member as orange_member from user where user_status = 1  " +
                    "GROUP BY user_id " + finalFilterValue + " order by name asc");
            if (cursor1 != null && cursor1.moveToFirst()) {
                do {
                    String publicKey = cursor1.getString(cursor1.getColumnIndex("public_key"));
                    if (AppSocket.encryptionType == 2 && publicKey != null && !publicKey.trim().isEmpty() && !publicKey.trim().equals("null") || AppSocket.encryptionType == 1 || AppSocket.encryptionType == 0) {
                        Contact contact = new Contact();
                        contact.setShoutOutType(3);
                        contact.setIsNotInRecent(true);
                        contact.setId(cursor1.getString(cursor1.getColumnIndex("entity_id")));
                        contact.setUserId(cursor1.getString(cursor1.getColumnIndex("entity_id")));
                        contact.setName(cursor1.getString(cursor1.getColumnIndex("entity_name")));
                        contact.setPublicKey(publicKey);
                        contact.setUserPic(cursor1.getString(cursor1.getColumnIndex("entity_avatar")));
                        contact.setisOrangeMember(cursor1.getInt(cursor1.getColumnIndex("orange_member")) == 1);
                        contact.setIsGlobalUser(cursor1.getInt(cursor1.getColumnIndex("entity_is_global_user")));
                        contact.setUnitId(cursor1.getInt(cursor1.getColumnIndex("entity_unit_id")));
                        contact.setAllUserGroups(true);
                        contact.setClickable(true);
                        contact.setCreatedAt(createdAt);
                        contact.setEntityType(Values.Entity.USER);
                        contactList.add(contact);
                    }
                } while (cursor1.moveToNext());
                cursor1.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor2 != null) {
                cursor2.close();
            }
            if (cursor3 != null) {
                cursor3.close();
            }
            if (cursor4 != null) {
                cursor4.close();
            }
            if (cursor1 != null) {
                cursor1.close();
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return contactList;
    }

    /**
     * Rewrites one user's profile columns from a JSON payload. Text fields have single quotes
     * replaced by &apos; and are quoted into the SQL, numbers come from optInt, and user_id is
     * bound as a parameter. Role and status come from the keys role and status, not user_role and
     * user_status.
     */
    public void updateTheUser(JSONObject jsonObject) {
        Cursor cursor = null;
        try {
            String name = jsonObject.optString("name").replace("'", "&apos;");
            String email = jsonObject.optString("email").replace("'", "&apos;");
            String mobile = jsonObject.optString("mobile").replace("'", "&apos;");
            String avatar = jsonObject.optString("user_avatar").replace("'", "&apos;");
            String userLabel = jsonObject.optString("user_label").replace("'", "&apos;");
            String publicKey = jsonObject.optString("public_key").replace("'", "&apos;");
            calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            created_at_time = df.format(calendar.getTime());
            created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
            cursor = db.rawQuery("update " + TABLE_NAME + " set unit_id = " + jsonObject.optInt("unit_id") +
                    ",public_key = '" + publicKey + "',name = '" + name + "',email = '" + email + "'," +
                    "is_orange_member = " + jsonObject.optInt("is_orange_member") + "," +
                    "mobile = '" + mobile + "'," +
                    "user_label = '" + userLabel + "',user_role=" + jsonObject.optInt("role") + "," +
                    "user_status = " + jsonObject.optInt("status") +
                    ",user_avatar = '" + avatar + "',updated_at = '" + created_at_time + "' where user_id = ?", new String[]{jsonObject.optString("user_id")});
            // Stepping the rawQuery cursor is what executes the UPDATE.
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * Deletes every row of the user table; removeTheWorkspaceIdUserss issues the same statement.
     */
    public void removeTheWorkspaceIdUsers() {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("DELETE FROM " + TABLE_NAME);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * Same DELETE of every user row as removeTheWorkspaceIdUsers.
     */
    public void removeTheWorkspaceIdUserss() {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("DELETE FROM " + TABLE_NAME);
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * Upserts each user entry by entity_id like the user branch of addUsers, but stamps both
     * created_at and updated_at with the current converted time and raises no notification. Each
     * entry has its own try, so one malformed entry is skipped and the rest continue.
     */
    public void checkAndUpdateTheUsers(JSONArray jsonArray) throws JSONException {
        if (jsonArray != null && jsonArray.length() > 0) {
            calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            created_at_time = df.format(calendar.getTime());
            created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    String[] whereArg = new String[]{jsonArray.optJSONObject(i).optString("entity_id")};
                    ContentValues cv = new ContentValues();
                    cv.put("user_id", jsonArray.getJSONObject(i).optInt("entity_id"));
                    cv.put("unit_id", jsonArray.getJSONObject(i).optInt("unit_id"));
                    cv.put("is_global_user", jsonArray.getJSONObject(i).optInt("is_global_user"));
                    cv.put("user_label", jsonArray.getJSONObject(i).optString("user_label"));
                    cv.put("name", jsonArray.getJSONObject(i).optString("entity_name"));
                    cv.put("user_avatar", jsonArray.getJSONObject(i).optString("entity_avatar"));
                    cv.put("is_favourite", jsonArray.getJSONObject(i).optString("is_favourite"));
                    cv.put("is_muted", jsonArray.getJSONObject(i).optInt("is_muted"));
                    cv.put("mobile", jsonArray.getJSONObject(i).optString("mobile"));
                    cv.put("email", jsonArray.getJSONObject(i).optString("email"));
                    cv.put("public_key", jsonArray.getJSONObject(i).optString("public_key"));
                    cv.put("designation_id", jsonArray.getJSONObject(i).optString("designation_id"));
                    cv.put("designation_name", jsonArray.getJSONObject(i).optString("designation_name"));
                    cv.put("company", jsonArray.getJSONObject(i).optString("company_name"));
                    cv.put("company_city", jsonArray.getJSONObject(i).optString("city"));
                    cv.put("user_status", jsonArray.getJSONObject(i).optString("user_status"));
                    cv.put("user_role", jsonArray.getJSONObject(i).optString("user_role"));
                    cv.put("created_at", created_at_time);
                    cv.put("updated_at", created_at_time);
                    cv.put("is_orange_member", jsonArray.getJSONObject(i).optString("is_orange_member"));
                    // isExist on user_id chooses between update and insert; the insert path
                    // repeats the user_id put already made above.
                    if (isExist(TABLE_NAME, "user_id=?", whereArg))
                        update(TABLE_NAME, cv, "user_id=?", whereArg);
                    else {
                        cv.put("user_id", jsonArray.getJSONObject(i).optInt("entity_id"));
                        insert(TABLE_NAME, cv);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Upserts each group entry through groupsTable.addOrUpdateGroup. It reads the keys group_id,
     * group_name and group_avatar instead of the entity_* keys used by addUsers, and takes
     * is_active from the payload instead of forcing 1. Each entry has its own try, so a bad entry
     * is skipped.
     */
    public void checkAndUpdateTheGroups(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            created_at_time = df.format(calendar.getTime());
            created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);

            if (groupsTable == null) {
                // Unlike addUsers, the helper tables are fetched here with AppSocket.context
                // rather than the static context.
                groupsTable = GroupsTable.getInstance(AppSocket.context);
            }
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(AppSocket.context);
            }
            JSONObject groupsObject = new JSONObject();
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("is_orange_group", jsonArray.optJSONObject(i).optInt("is_orange_group"));
                    cv.put("group_id", jsonArray.getJSONObject(i).optString("group_id"));
                    cv.put("group_name", jsonArray.getJSONObject(i).optString("group_name"));
                    cv.put("group_avatar", jsonArray.getJSONObject(i).optString("group_avatar"));
                    cv.put("created_by", jsonArray.getJSONObject(i).optString("created_by"));
                    cv.put("group_description", jsonArray.getJSONObject(i).optString("group_description"));
                    if (jsonArray.getJSONObject(i).optString("public_key") != null && !jsonArray.getJSONObject(i).optString("public_key").trim().isEmpty() && !jsonArray.getJSONObject(i).optString("public_key").equals("null"))
                        cv.put("public_key", jsonArray.getJSONObject(i).optString("public_key"));
                    String privateKey = "";
                    if (jsonArray.optJSONObject(i).has("pk")) {
                        privateKey = jsonArray.optJSONObject(i).optString("pk");
                    } else if (jsonArray.optJSONObject(i).has("p_key")) {
                        privateKey = jsonArray.optJSONObject(i).optString("p_key");
                    }
                    if (privateKey != null && !privateKey.trim().isEmpty() && !privateKey.trim().equals("null")) {
                        privateKey = Helper.getInstance().cryptLibDecryptMessage(privateKey, AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", ""), 1, jsonArray.optJSONObject(i).optString("created_by"), 0, "120");
                        cv.put("private_key", privateKey);
                    }
                    cv.put("is_active", jsonArray.getJSONObject(i).optInt("is_active"));
                    cv.put("created_at", created_at_time);
                    cv.put("updated_at", created_at_time);
                    cv.put("is_favourite", jsonArray.optJSONObject(i).optInt("is_favourite"));
                    cv.put("is_muted", jsonArray.optJSONObject(i).optInt("is_muted"));
                    groupsTable.addOrUpdateGroup(cv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Each key's id array is flattened to a comma list and passed to the IN deletes, which
            // remove exactly the listed groups and their member rows.
            if (groupsObject.length() > 0) {
                Iterator<String> keys = groupsObject.keys();
                while (keys.hasNext()) {
                    String groupId = keys.next();
                    String replace = groupsObject.optJSONArray(groupId).toString().replace("[", "").replace("]", "");
                    removeTheGroupsFormGroupTables(replace, groupId);
                    removeTheGroupsMembersFormGroupMembersTables(replace, groupId);
                }
            }
        }
    }

    /**
     * Upserts group member rows keyed on the pair of user_id and group_id. A missing pair is
     * inserted, and an existing one has its status, role and both timestamps rewritten. Each entry
     * has its own try.
     */
    public void chcekAndUpdateTheGroupMembers(JSONArray jsonArray) {
        if (jsonArray != null && jsonArray.length() > 0) {
            calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            created_at_time = df.format(calendar.getTime());
            created_at_time = Helper.getInstance().localTimeToIndiaTime(created_at_time);
            for (int i = 0; i < jsonArray.length(); i++) {
                try {
                    ContentValues cv = new ContentValues();
                    cv.put("user_id", jsonArray.getJSONObject(i).optString("user_id"));
                    cv.put("group_id", jsonArray.getJSONObject(i).optInt("group_id"));
                    cv.put("user_status", jsonArray.getJSONObject(i).optInt("user_status"));
                    cv.put("user_role", jsonArray.getJSONObject(i).optInt("user_role"));
                    cv.put("created_at", created_at_time);
                    cv.put("updated_at", created_at_time);
                    // The lookup binds both ids as text from optString, while cv stores group_id
                    // from optInt.
                    if (!isExist(GROUP_MEMBERS_TABLE_NAME, "user_id=? and  group_id =?", new String[]{jsonArray.optJSONObject(i).optString("user_id"), jsonArray.optJSONObject(i).optString("group_id")})) {
                        insert(GROUP_MEMBERS_TABLE_NAME, cv);
                    } else {
                        update(GROUP_MEMBERS_TABLE_NAME, cv, "user_id=? and  group_id =?", new String[]{jsonArray.optJSONObject(i).optString("user_id"), jsonArray.optJSONObject(i).optString("group_id")});

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns the stored name for userid, or an empty string when no row matches or the query
     * fails.
     */
    public String gettheUserName(String userid) {
        Cursor cursor = null;
        String name = "";
        try {
            cursor = db.rawQuery("select name from user where user_id = ?", new String[]{userid});
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(cursor.getColumnIndex("name"));
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return name;
    }

    /**
     * Returns the newest updated_at in the user table, ordered as text. When the table is empty or
     * the value is blank or the text null, the current converted time is returned instead.
     */
    public String getTheLastupdatedTime() {

        Cursor cursor = null;
        String lastUPdated = "";
        try {
            cursor = selectWithQuery(" SELECT updated_at FROM " + TABLE_NAME + " ORDER BY updated_at DESC limit 1 ");
            if (cursor != null && cursor.moveToFirst()) {
                lastUPdated = cursor.getString(cursor.getColumnIndex("updated_at"));
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (lastUPdated == null || lastUPdated.trim().isEmpty() || lastUPdated.trim().equals("null")) {
            calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            return Helper.getInstance().localTimeToIndiaTime(df.format(calendar.getTime()));
        } else {
            return lastUPdated;
        }
    }


    /**
     * Counts the rows of the user table; 0 comes back both for an empty table and when the query
     * fails.
     */
    public int getRowcount() {

        try {
            Cursor cursor = selectWithQuery("select count(*) as count " + " from " + TABLE_NAME);
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                cursor.close();
                return count;
            }
            if (cursor != null) {
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * True only when the user's is_orange_member is 1; a missing user or a failed query gives
     * false.
     */
    public boolean isOrangeMember(String userId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select is_orange_member from user where user_id = ?", new String[]{userId});
            if (cursor != null && cursor.moveToFirst()) {
                int isOrangeMember = cursor.getInt(cursor.getColumnIndex("is_orange_member"));
                cursor.close();
                return isOrangeMember == 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }
    /**
     * Reads the user's role from the user table and replaces it with 4 when is_orange_member is 1;
     * a missing user returns 0.
     */
    public int getTheUSerRole(String userId,String groupId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("select user_role,is_orange_member from user where user_id = ?", new String[]{userId});
            if (cursor != null && cursor.moveToFirst()) {
                int userRole = cursor.getInt(cursor.getColumnIndex("user_role"));
                if(cursor.getInt(cursor.getColumnIndex("is_orange_member")) == 1)
                {
                    userRole = 4;// orange members get role 4
                }
                cursor.close();
                return userRole;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Deletes the user row whose user_id is 1; no other row is affected.
     */
    public void removeUser() {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("DELETE FROM USER WHERE user_id = 1");
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * Writes a fixed public key literal into the row whose user_id is 110. The query is issued
     * outside the try, so an exception from selectWithQuery reaches the caller.
     */
    public void updatenew() {
        Cursor cursor = selectWithQuery("update user set public_key = 'SNF7wTrBg+SjSNC7puj0f7PTLATOwLziPufRgrG14+oNGNRSwDalHyl4oya2fGpNDEfXW27jHfdIXErn12UQfuMGJWX7ptoY08hWe4bdalg=' where user_id = 110");
        try {
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * Type 1 writes the key to the user table, using userId as user_id; any other type writes to
     * messenger_group, using userId as group_id. Both values are bound as parameters.
     */
    public void updatePublicKey(String publicKey, String userId, int type) {
        Cursor cursor = null;
        try {
            String query = "";
            if (type == 1) {
                query = "UPDATE user SET public_key = ? WHERE user_id = ?";
            } else {
                query = "UPDATE messenger_group SET public_key = ? WHERE group_id = ?";

            }
            cursor = db.rawQuery(query, new String[]{publicKey, userId});
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * True when a row with this user_id exists; false when the cursor is null or empty, or when
     * the query fails.
     */
    public boolean isUserExists(String userId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT user_id FROM user where user_id = ?", new String[]{userId});
            // The early return skips the close inside the next if, but finally still closes the
            // cursor.
            if (cursor == null || !cursor.moveToFirst())
                return false;
            if (cursor != null) {
                cursor.close();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return false;
    }

    /**
     * isGlobal is concatenated as an int and userId is bound; stepping the cursor runs the UPDATE.
     */
    public void updateTheUserGlobalStatus(int isGlobal, String userId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("UPDATE user SET is_global_user =" + isGlobal + " WHERE user_id = ?", new String[]{userId});
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * Sets unit_id only, leaving is_global_user as stored.
     */
    public void updateTheUserUnitID(int unitId, String userId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("UPDATE user SET unit_id =" + unitId + " WHERE user_id = ?", new String[]{userId});
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * Sets the new unit id and clears is_global_user in one UPDATE.
     */
    public void removeTheGlobalUser(int unitId, String userId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("UPDATE user SET unit_id =" + unitId + ",is_global_user = 0  WHERE user_id = ?", new String[]{userId});
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * Inserts a user from a JSON payload only when isUserExists finds no row with that user_id, so
     * an existing user is left unchanged. Role and status come from the keys role and status, and
     * is_global_user comes from the isGlobal argument. public_key is included only when the
     * payload has that key.
     */
    public void addNewUser(JSONObject jsonObject, int isGlobal) {
        if (!isUserExists(jsonObject.optString("user_id"))) {
            ContentValues cv = new ContentValues();
            cv.put("user_id", jsonObject.optString("user_id"));
            cv.put("unit_id", jsonObject.optInt("unit_id"));
            cv.put("user_role", jsonObject.optInt("role"));
            cv.put("user_label", jsonObject.optString("user_label"));
            cv.put("is_orange_member", jsonObject.optInt("is_orange_member"));
            cv.put("user_status", jsonObject.optInt("status"));
            cv.put("name", jsonObject.optString("name"));
            cv.put("email", jsonObject.optString("email"));
            cv.put("mobile", jsonObject.optString("mobile"));
            cv.put("user_avatar", jsonObject.optString("user_avatar"));
            cv.put("created_at", jsonObject.optString("created_at"));
            cv.put("updated_at", jsonObject.optString("updated_at"));
            cv.put("designation_name", jsonObject.optString("designation_name"));
            cv.put("is_global_user", isGlobal);
            cv.put("designation_id", jsonObject.optInt("designation_id"));
            if (jsonObject.has("public_key")) {
                cv.put("public_key", jsonObject.optString("public_key"));
            }
            insert(TABLE_NAME, cv);
        }
    }

    /**
     * Sets user_status to 0. The contact queries in this class select user_status = 1, so the user
     * drops out of those lists while the row stays.
     */
    public void updateTheUserStatus(String userId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("UPDATE user SET user_status = 0 where user_id = ?", new String[]{userId});
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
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
     * Returns the stored unit_id, or 0 for an unknown user or a failed query, so a 0 result cannot
     * be told apart from a stored 0.
     */
    public int getTheUnitId(String userId) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery("SELECT unit_id from user where user_id = ?", new String[]{userId});
            if (cursor != null && cursor.moveToFirst()) {
                int unitId = cursor.getInt(cursor.getColumnIndex("unit_id"));
                cursor.close();
                return unitId;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Counts users with a positive unit_id and a status other than 0.
     */
    public int getTheCountOfunitsUser() {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("SELECT count(unit_id) as count from user where unit_id > 0 and user_status != 0 ");
            if (cursor != null && cursor.moveToFirst()) {
                int count = cursor.getInt(cursor.getColumnIndex("count"));
                cursor.close();
                return count;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return 0;
    }

    /**
     * Returns false for any workspace id without touching the database.
     */
    public boolean checkWorkspaceExits(String workspace_id) {
        return false;
    }
}
