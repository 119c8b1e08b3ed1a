/*
 * Wraps one shared SQLite handle for the messenger's local store. Generic insert, update,
 * existence and query helpers sit under readers that turn user and messenger_group rows into
 * Contact and GroupModel objects. It also creates groups from a server JSON reply, counts pins and
 * wipes tables in bulk. The single instance comes from getInstance, which also refreshes the
 * static Context and SharedPreferences that other methods read. Most methods catch exceptions and
 * return null, false or -1 instead of throwing, so callers must check those values.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.socket.AppSocket;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseTable extends DataBaseContext {

    /**
     * Shared across all instances. Each getInstance call replaces it with the caller's Context,
     * and runQuery and insertGroupMembersInDatabase build their helpers from it.
     */
    public static Context cnt;
    /**
     * Opened on the app-private preferences file. getInstance reopens it only while it is still
     * null.
     */
    public static SharedPreferences sharedPreference;
    /**
     * Built eagerly when the class loads, using the socket layer's static context, so getInstance
     * normally returns this object without constructing a new one.
     */
    private static volatile BaseTable baseTable = new BaseTable(AppSocket.context);
    DatabaseHelper databaseHelper;
    /**
     * Handle taken from the inherited database field in the constructor. Every helper in this
     * class runs against it.
     */
    public SQLiteDatabase db;

    /**
     * Also overwrites the static cnt and sharedPreference, so creating any further instance
     * changes what the existing singleton sees.
     */
    public BaseTable(Context context) {
        super(context);
        this.db = database;
        cnt = context;
        sharedPreference = cnt.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
    }

    /**
     * Returns the single shared instance and creates one only if the field is null. The passed
     * Context always replaces cnt, even when the instance already exists.
     */
    public static synchronized BaseTable getInstance(Context context){
        BaseTable table;
        cnt = context;

        table = baseTable;

        if (baseTable == null) {
            table = new BaseTable(context);
        }

        baseTable = table;
        if (sharedPreference == null)
            sharedPreference = cnt.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        return table;
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, which reports -1 on failure. An exception
     * is also mapped to -1.
     */
    public long insert(String table, ContentValues contentValues) {
        long rowId;
        try {
            rowId = db.insert(table, null, contentValues);
        } catch (Exception e) {
            e.printStackTrace();
            rowId = -1;
        }
        return rowId;
    }

    /**
     * SQLiteDatabase.update returns the count of changed rows, so this yields true even when zero
     * rows matched. Only an exception gives false.
     */
    public boolean update(String table, ContentValues contentValues, String whereClause, String[] whereArgs) {
        long updated;
        try {
            updated = db.update(table, contentValues, whereClause, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return updated != -1;
    }

    /**
     * Runs the selection and reports whether a first row exists. A query error is printed and
     * counts as not found, and the cursor is closed in finally either way.
     */
    public boolean isExist(String table, String selection, String[] selectionArgs) {
        boolean exists = false;
        Cursor query = null;
        try {
            query = this.db.query(table, null, selection, selectionArgs, null, null, null, null);
            if (query != null && query.moveToFirst()) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return exists;
    }

    /**
     * Runs raw SQL with no bind arguments and returns the open cursor, or null on error. The
     * caller must close it.
     */
    public synchronized Cursor selectWithQuery(String query) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }


    /**
     * Hands the SQL to a DatabaseSelectQuery and waits on get() for its cursor. Any exception
     * returns null without printing.
     */
    public Cursor runQuery(String query) {
        Cursor cursor = null;
        DatabaseSelectQuery runTableQuery = new DatabaseSelectQuery(cnt);
        try {
            cursor = runTableQuery.execute(query).get();
        } catch (Exception e) {
            cursor = null;
            return cursor;
        }
        return cursor;
    }

    /**
     * Despite the parameter names, the second argument is passed as the column projection and the
     * fourth as the bind values for the selection. getProfile relies on this by passing null and
     * then the id array. The caller closes the returned cursor.
     */
    public synchronized Cursor selectWithWhere(String table, String[] selectionArgs, String selection, String[] columns) {
        Cursor cursor = null;
        try {
            cursor = db.query(table, selectionArgs, selection, columns, null, null, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    public Cursor selectWithLimit(String tableName, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        try {
            // SQLite reads the limit "1,20" as offset 1 and count 20. The first row in sortOrder
            // is therefore skipped and at most twenty rows follow, for example rows 2 through 21.
            cursor = db.query(tableName, projection, selection, selectionArgs, null, null, sortOrder, "1,20");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }
    /**
     * Uses the same argument order as selectWithWhere, with selectionArgs as the projection and
     * columns as the bind values. orderby is applied as the ORDER BY clause.
     */
    public Cursor selectWithWhereOrderBy(String table, String[] selectionArgs, String selection, String[] columns, String orderby) {
        Cursor cursor = null;
        try {
            cursor = db.query(table, selectionArgs, selection, columns, null, null, orderby);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Behaves like selectWithQuery but is not synchronized on this instance.
     */
    public Cursor importentQuery(String query) {
        Cursor cursor = null;
        try {
            cursor = db.rawQuery(query, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return cursor;
    }

    /**
     * Deletes all rows from the messaging, user, group, permission, plan and file-deck tables,
     * while the tables themselves remain. No transaction wraps the calls, so an exception stops at
     * the failing delete and leaves later tables untouched.
     */
    public void truncateDataBase() {
        try {
            this.db.delete("messenger", null, null);
            this.db.delete("user", null, null);
            this.db.delete("troop_profile_settings", null, null);
            this.db.delete("messenger_group", null, null);
            this.db.delete("group_members", null, null);
            this.db.delete("group_message_status", null, null);
            this.db.delete("messenger_pinned_user", null, null);
            this.db.delete("permission", null, null);
            this.db.delete("plan", null, null);
            //delete file deck entries from database
            this.db.delete("filedeck_meta", null, null);
            this.db.delete("mydeck_folder", null, null);
            this.db.delete("mydeck_folder_comments", null, null);
            this.db.delete("mydeck_folder_tags", null, null);
            this.db.delete("mydeck_folder_paths", null, null);
            this.db.delete("mydeck_files", null, null);
            this.db.delete("mydeck_file_comments", null, null);
            this.db.delete("mydeck_file_tags", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears exactly the same tables, in the same order, as truncateDataBase.
     */
    public void truncateMessageContacts() {
        try {
            this.db.delete("messenger", null, null);
            this.db.delete("user", null, null);
            this.db.delete("troop_profile_settings", null, null);
            this.db.delete("messenger_group", null, null);
            this.db.delete("group_members", null, null);
            this.db.delete("group_message_status", null, null);
            this.db.delete("messenger_pinned_user", null, null);
            this.db.delete("permission", null, null);
            this.db.delete("plan", null, null);
            //delete file deck entries from database
            this.db.delete("filedeck_meta", null, null);
            this.db.delete("mydeck_folder", null, null);
            this.db.delete("mydeck_folder_comments", null, null);
            this.db.delete("mydeck_folder_tags", null, null);
            this.db.delete("mydeck_folder_paths", null, null);
            this.db.delete("mydeck_files", null, null);
            this.db.delete("mydeck_file_comments", null, null);
            this.db.delete("mydeck_file_tags", null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the user row whose user_id matches and maps it into a Contact. Returns null when no
     * row matches or when any exception occurs while reading columns.
     */
    public Contact getProfile(String id) {
        Cursor query = null;
        try {
            query = this.selectWithWhere("user", null, "user_id=?", new String[]{id});
            if (query != null && query.moveToFirst()) {
                Contact contact = new Contact();
                contact.setId(query.getString(query.getColumnIndex("id")));
                contact.setUserId(query.getString(query.getColumnIndex("user_id")));

                contact.setName(query.getString(query.getColumnIndex("name")));
                contact.setEmail(query.getString(query.getColumnIndex("email")));
                contact.setMobile(query.getString(query.getColumnIndex("mobile")));
                contact.setIsFavourite(query.getInt(query.getColumnIndex("is_favourite")));
                contact.setIsMuted(query.getInt(query.getColumnIndex("is_muted")));
                contact.setUserPic(query.getString(query.getColumnIndex("user_avatar")));
                contact.setDesignation(query.getString(query.getColumnIndex("designation_name")));
                contact.setCompany(query.getString(query.getColumnIndex("company")));
                contact.setCompanyCity(query.getString(query.getColumnIndex("company_city")));
                // Integer flags become true only when exactly 1, so a stored user_status of 2
                // reads as inactive.
                contact.setISuserActive(query.getInt(query.getColumnIndex("user_status")) == 1);
                contact.setUserRole(query.getString(query.getColumnIndex("user_role")));
                contact.setPin(query.getInt(query.getColumnIndex("user_pin")) == 1);
                contact.setSelfProfile(query.getInt(query.getColumnIndex("is_self_profile")) == 1);
                contact.setPublicKey(query.getString(query.getColumnIndex("public_key")));

                contact.setIsGlobalUser(query.getInt(query.getColumnIndex("is_global_user")));
                contact.setUnitId(query.getInt(query.getColumnIndex("unit_id")));
                // Fields not stored in the row are fixed here: every profile is a clickable user
                // entry and never a list header.
                contact.setEntityType(Values.Entity.USER);
                contact.setClickable(true);
                contact.setHeader(false);

                contact.setisOrangeMember(query.getInt(query.getColumnIndex("is_orange_member")) == 1);

                return contact;
            }
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Builds a Contact only for an active group (is_active=1). group_id is used for both the id
     * and the user id.
     */
    public Contact getGroupContact(String groupId) {
        Cursor query = null;
        try {
            query = selectWithWhere("messenger_group", null, "group_id=? and is_active=?", new String[]{groupId, String.valueOf(1)});
            if (query == null || !query.moveToFirst()) {
                return null;
            }
            Contact contact = new Contact();
            // The contact is marked shout-out type 1 and not clickable, unlike the profiles from
            // getProfile.
            contact.setShoutOutType(1);
            contact.setId(query.getString(query.getColumnIndex("group_id")));
            contact.setUserId(query.getString(query.getColumnIndex("group_id")));
            contact.setName(query.getString(query.getColumnIndex("group_name")));
            contact.setUserPic(query.getString(query.getColumnIndex("group_avatar")));
            contact.setClickable(false);
            contact.setEntityType(Values.Entity.USER);
            return contact;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (query != null) {
                query.close();
            }
        }
    }

    /**
     * Returns null when no active group matches or reading fails. Otherwise returns a GroupModel
     * carrying the row's keys and timestamps.
     */
    public GroupModel getGroup(String groupId) {
        GroupModel groupModel = null;
        Cursor query = null;
        try {
            query = this.selectWithWhere("messenger_group", null, "group_id=? and is_active=?", new String[]{groupId, String.valueOf(1)});
            if (query != null && query.moveToFirst()) {
                groupModel = new GroupModel();
                groupModel.setId(query.getString(query.getColumnIndex("id")));
                groupModel.setGroupId(query.getString(query.getColumnIndex("group_id")));
                // A null, blank or literal "null" name becomes the empty string; for example, "
                // null " trims to "null" and is replaced.
                if (query.getString(query.getColumnIndex("group_name")) != null) {
                    if (!query.getString(query.getColumnIndex("group_name")).trim().isEmpty() && !query.getString(query.getColumnIndex("group_name")).trim().equals("null")) {
                        groupModel.setName(query.getString(query.getColumnIndex("group_name")));
                    } else
                        groupModel.setName("");
                } else
                    groupModel.setName("");
                // The avatar follows the same rule as the name.
                if (query.getString(query.getColumnIndex("group_avatar")) != null) {
                    if (!query.getString(query.getColumnIndex("group_avatar")).trim().isEmpty() && !query.getString(query.getColumnIndex("group_avatar")).trim().equals("null")) {
                        groupModel.setPic(query.getString(query.getColumnIndex("group_avatar")));
                    } else
                        groupModel.setPic("");
                } else
                    groupModel.setPic("");
                groupModel.setCreatedBy(query.getString(query.getColumnIndex("created_by")));
                groupModel.setCreatedAt(query.getString(query.getColumnIndex("created_at")));
                groupModel.setPublicKey(query.getString(query.getColumnIndex("public_key")));
                groupModel.setPk(query.getString(query.getColumnIndex("private_key")));
                // Only a stored 0 reads as inactive and any other value counts as active, although
                // the query already requires is_active=1.
                if (query.getInt(query.getColumnIndex("is_active")) == 0)
                    groupModel.setActive(false);
                else
                    groupModel.setActive(true);
                groupModel.setIsOrangeGroup(query.getInt(query.getColumnIndex("is_orange_group")) == 1);
                groupModel.setUpdatedAt(query.getString(query.getColumnIndex("updated_at")));
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return groupModel;
    }

    /**
     * Inserts a group from a server reply when success is true and no row has that group_id.
     * Returns the new row id, or -1 when the reply is unsuccessful, the group already exists, or
     * any step throws.
     */
    public long createNewGroup(JSONObject jSONObject)  {
        long groupRowId = -1;
        try {
            if (jSONObject != null) {
                // getBoolean throws when success is missing, and the outer catch turns that into
                // -1.
                if (jSONObject.getBoolean("success")) {
                    JSONObject groupData = jSONObject.optJSONObject("group_data");

                    // optInt yields 0 for a missing or non-numeric group_id, in which case the
                    // existence check looks up group 0.
                    if (!isgroupExits(groupData.optInt("group_id"))) {

                        ContentValues contentValues = new ContentValues();
                        contentValues.put("group_name", groupData.optString("group_name"));
                        contentValues.put("group_id", groupData.optString("group_id"));
                        contentValues.put("is_orange_group", groupData.optInt("is_orange_group"));
                        contentValues.put("group_avatar", groupData.optString("group_avatar"));
                        contentValues.put("created_by", groupData.optString("created_by"));
                        contentValues.put("group_description", groupData.optString("group_description"));
                        contentValues.put("public_key", groupData.optString("public_key"));

                        // the encrypted group key may arrive under either name
                        String encryptedKey = "";
                        if (groupData.has("pk")) {
                            encryptedKey = groupData.optString("pk");
                        } else if (groupData.has("p_key")) {
                            encryptedKey = groupData.optString("p_key");
                        }

                        // A usable key is decrypted with the user's private key stored in the
                        // socket layer's preferences, passing the sender and message id from the
                        // top level of the reply. With no usable key, private_key is left unset.
                        if (encryptedKey != null && !encryptedKey.trim().isEmpty() && !encryptedKey.trim().equals("null")) {
                            String createdBy = jSONObject.optString("created_by");
                            String messageId = jSONObject.optString("message_id");

                            String decryptMessage = Helper.getInstance().cryptLibDecryptMessage(encryptedKey, AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", ""), 1, createdBy, 0, messageId);
                            contentValues.put("private_key", decryptMessage);
                        }
                        contentValues.put("is_active", 1);
                        // When the group data lacks timestamps, they fall back to the current time
                        // converted by localTimeToIndiaTime.
                        contentValues.put("created_at", groupData.optString("created_at", Helper.getInstance().localTimeToIndiaTime(TimeHelper.getInstance().currentTime())));
                        contentValues.put("updated_at", groupData.optString("updated_at", Helper.getInstance().localTimeToIndiaTime(TimeHelper.getInstance().currentTime())));

                        // getJSONArray throws when members is absent, so such a reply inserts
                        // nothing and returns -1.
                        JSONArray jSONArray = groupData.getJSONArray("members");

                        // Members are written before the group row, so a failing group insert
                        // still leaves them in group_members.
                        if (jSONArray != null && jSONArray.length() > 0)
                            insertGroupMembersInDatabase(jSONArray, groupData.getString("group_id"), groupData.optString("created_at"), groupData);
                        groupRowId = insert("messenger_group", contentValues);

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return groupRowId;
    }



    /**
     * Builds the SQL by appending the numeric id and reports whether any row came back. An error
     * counts as not existing.
     */
    private boolean isgroupExits(int groupId) {
        Cursor selectWithQuery = null;
        try {
            selectWithQuery = this.selectWithQuery("select * from messenger_group where group_id=" + groupId);
            return selectWithQuery != null && selectWithQuery.moveToFirst();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (selectWithQuery != null) {
                selectWithQuery.close();
            }
        }
    }

    /**
     * Writes one group_members row per array entry through UsersTable's insert. created_at comes
     * from the caller and is empty when the group data had none, while updated_at is the current
     * time.
     */
    private void insertGroupMembersInDatabase(JSONArray jSONArray, String groupId, String createdAt, JSONObject jSONObject){
        try {
            UsersTable usersTable = UsersTable.getInstance(cnt);
            // SimpleDateFormat treats S as milliseconds padded to the letter count, so 123 ms
            // prints as "000123" in the six-digit field.
            String createdAt2 = Helper.getInstance().localTimeToIndiaTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(Calendar.getInstance().getTime()));

            for (int i = 0; i < jSONArray.length(); i++) {
                ContentValues contentValues = new ContentValues();
                // A non-object entry yields null, so the next put throws. The catch then ends the
                // loop and leaves earlier members already written.
                JSONObject member = jSONArray.optJSONObject(i);
                contentValues.put("user_id", member.optString("user_id"));
                contentValues.put("group_id", groupId);
                contentValues.put("member_color", member.optString("member_color"));
                contentValues.put("user_status", member.optString("user_status"));
                contentValues.put("user_role", member.optString("user_role"));
                contentValues.put("created_at", createdAt);
                contentValues.put("updated_at", createdAt2);

                usersTable.insert("group_members", contentValues);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every message whose receiver is this group, limited to rows flagged is_group = 1, so
     * user messages with the same receiver id are kept.
     */
    public void deleteMessagesOfGroup(String groupId) {
        try {
            db.delete("messenger", "receiver_id=? and is_group= 1", new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Marks the group inactive and then deletes its row outright. Its messages and group_members
     * rows are not touched here.
     */
    public void deleteTheGroup(String groupId) {
        try {
            String sql = "update messenger_group set is_active = 0 where group_id = ?";
            this.db.execSQL(sql, new Object[]{groupId});
            this.db.delete("messenger_group", "group_id=?", new String[]{groupId});
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts pinned groups and pinned users and returns true only while their sum is below the
     * limit; for example, 3 groups and 2 users give 5, so the result is false. Any error also
     * returns false.
     */
    public boolean canIPin() {
        boolean canPin = false;
        int userPinCount = 0;
        int groupPinCount = 0;
        Cursor query = null;
        Cursor query1 = null;
        try {
            query = selectWithQuery("select count(*) as count from messenger_group where group_pin=1");
            query1 = selectWithQuery("select count(*) as count from user where user_pin=1");
            if (query != null && query.moveToFirst()) {
                groupPinCount = query.getInt(query.getColumnIndex("count"));
            }
            if (query1 != null && query1.moveToFirst()) {
                userPinCount = query1.getInt(query1.getColumnIndex("count"));
            }
            // pinned groups and users together are limited to five
            if (userPinCount + groupPinCount < 5) {
                canPin = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            canPin = false;
        } finally {
            if (query1 != null) {
                query1.close();
            }
            if (query != null) {
                query.close();
            }
        }
        return canPin;
    }

    /**
     * Performs the same check as isExist: true when at least one row of table matches selection,
     * false when none match or the query throws.
     */
    public boolean ispermissionUesrExist(String table, String selection, String[] selectionArgs) {
        boolean exists = false;
        Cursor query = null;
        try {
            query = this.db.query(table, null, selection, selectionArgs, null, null, null, null);
            if (query != null && query.moveToFirst()) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return exists;
    }

    /**
     * Performs the same row-existence check as isExist, with errors counted as no match.
     */
    public boolean isCompanyPlanExist(String table, String selection, String[] selectionArgs) {
        boolean exists = false;
        Cursor query = null;
        try {
            query = this.db.query(table, null, selection, selectionArgs, null, null, null, null);
            if (query != null && query.moveToFirst()) {
                exists = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (query != null) {
                query.close();
            }
        }
        return exists;
    }
}
