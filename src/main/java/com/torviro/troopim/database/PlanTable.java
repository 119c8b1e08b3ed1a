/*
 * Keeps the company's plan record in the local "plan" table and describes what each of four plans
 * allows. getThePlanAndFeatureData puts four fixed feature maps, built in code and not read from
 * storage, into one JSON array. updatePlan and updatePlanFromSocket turn incoming JSON into
 * ContentValues stamped with the current time. Both send those values through
 * addOrUpdatePermission, which chooses between insert and update. getThePlanData reads the stored
 * row back, removeThePlanDataworkspaceIds clears the table, and a shared instance reached through
 * getInstance carries the static context and preferences.
 */
package com.torviro.troopim.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.socket.AppSocket;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

public class PlanTable extends BaseTable {


    /**
     * Scratch state written by both update methods: calendar takes the current time and
     * created_at_time its formatted text, which becomes the updated_at column of the row written
     * in that same call.
     */
    Calendar calendar;


    String created_at_time;
    /**
     * Static, so shared by every instance: context is replaced on each getInstance call, while
     * sharedPreferences is opened only once, from the context passed on the first call.
     */
    public static Context context;
    public static SharedPreferences sharedPreferences;
    /**
     * Built as soon as the class loads, using whatever AppSocket.context holds at that moment;
     * since only getInstance assigns this private field and only when it is null, getInstance
     * hands back this same object.
     */
    private static volatile PlanTable planTable = new PlanTable(AppSocket.context);

    /**
     * Copies the reference held by BaseTable.database when this object is constructed; if that
     * static field is assigned later, this field keeps the older value.
     */
    SQLiteDatabase db = BaseTable.database;

    /**
     * Table name used by every query and write in this class, including the select in
     * getThePlanData and the insert or update in addOrUpdatePermission.
     */
    String TABLE_NAME = "plan";
    String login_user_id;

    public PlanTable(Context context) {
        super(context);
    }


    /**
     * Synchronized on the class, so two concurrent first calls cannot both open the preferences;
     * mode 0 is Context.MODE_PRIVATE.
     */
    public static synchronized PlanTable getInstance(Context con) {
        context = con;
        if (planTable == null) {
            planTable = new PlanTable(context);
        }
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", 0);
        }
        return planTable;
    }

    /**
     * Each array element is a one-key object whose key is that element's position as a string, so
     * a reader gets the premium map with getJSONObject(1).getJSONObject("1"). A builder that
     * caught an exception returns null, and org.json's put with a null value removes the key, so
     * that element becomes an empty object and the whole array does not fail.
     */
    public JSONArray getThePlanAndFeatureData() {
        JSONArray jsonArray = new JSONArray();
        try {
            JSONObject freeObject = new JSONObject();
            JSONObject premiumObject = new JSONObject();
            JSONObject enterprisesObject = new JSONObject();
            JSONObject freeTrailObject = new JSONObject();

            JSONObject freePlanObject = getTheFreePlnaObject();
            JSONObject premiumPlanObject = getThePremiumPlanObject();
            JSONObject enterPrisesPlanObject = getTheEnterPrisesPlanObject();
            JSONObject freeTrailPlanObject = getTheFreeTrailPlanObject();

            freeObject.put("0", freePlanObject);
            premiumObject.put("1", premiumPlanObject);
            enterprisesObject.put("2", enterPrisesPlanObject);
            freeTrailObject.put("3", freeTrailPlanObject);


            jsonArray.put(freeObject);
            jsonArray.put(premiumObject);
            jsonArray.put(enterprisesObject);
            jsonArray.put(freeTrailObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonArray;
    }


    /**
     * Feature map for the free plan. Booleans switch single features on or off, and three numbers
     * set limits: group_count 5, storage_limit 50 and users_count 50. All four builders write the
     * same keys in the same order, so readers can compare plans key by key.
     */
    private JSONObject getTheFreePlnaObject() {
        try {
            JSONObject freePlanObject = new JSONObject();
            freePlanObject.put("one_to_one_message", true);
            freePlanObject.put("message_forwarding", true);
            freePlanObject.put("message_info", true);
            freePlanObject.put("reply_message", true);
            freePlanObject.put("read_receipts", true);
            freePlanObject.put("typing_indicator", true);
            freePlanObject.put("group_count", 5);
            freePlanObject.put("file_sharing", true);
            freePlanObject.put("gloabla_search", true);
            freePlanObject.put("one_to_one_search", true);
            freePlanObject.put("conversation_search_filters", true);
            freePlanObject.put("cross_platforms", true);
            freePlanObject.put("favourite_user_group", true);
            freePlanObject.put("public_domains", true);
            freePlanObject.put("troop_pannel_basic", true);
            freePlanObject.put("orange_member", true);
            freePlanObject.put("splash_board", true);
            freePlanObject.put("slips", false);
            freePlanObject.put("list", false);
            freePlanObject.put("read_receipt_markar", true);
            freePlanObject.put("live_tracking", false);
            freePlanObject.put("analytics", false);
            freePlanObject.put("audio_call", false);
            freePlanObject.put("audio_message", false);
            freePlanObject.put("video_call", false);
            freePlanObject.put("screen_sharing", false);
            freePlanObject.put("delete_recall", false);
            freePlanObject.put("troop_panel_advanced", false);
            freePlanObject.put("fizzle_out", false);
            freePlanObject.put("forkout", false);
            freePlanObject.put("code_transfer", false);
            freePlanObject.put("storage_limit", 50);
            freePlanObject.put("multiple_domain_merging", false);
            freePlanObject.put("video_conferencing", false);
            freePlanObject.put("screen_shareing_controlling", false);
            freePlanObject.put("jumper", false);
            freePlanObject.put("burnout", false);
            freePlanObject.put("shoutout", false);
            freePlanObject.put("bunchit", false);
            freePlanObject.put("data_record", false);
            freePlanObject.put("deactivated_accoutn_manager", false);
            freePlanObject.put("users_count", 50);

            return freePlanObject;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Differs from the free map in these ways: every feature from slips through code_transfer is
     * on, group_count is -1 where free has 5, storage_limit is 150 and users_count is 100. The
     * last block, from multiple_domain_merging to deactivated_accoutn_manager, stays off.
     */
    private JSONObject getThePremiumPlanObject() {
        try {
            JSONObject freePlanObject = new JSONObject();
            freePlanObject.put("one_to_one_message", true);
            freePlanObject.put("message_forwarding", true);
            freePlanObject.put("message_info", true);
            freePlanObject.put("reply_message", true);
            freePlanObject.put("read_receipts", true);
            freePlanObject.put("typing_indicator", true);
            freePlanObject.put("group_count", -1);
            freePlanObject.put("file_sharing", true);
            freePlanObject.put("gloabla_search", true);
            freePlanObject.put("one_to_one_search", true);
            freePlanObject.put("conversation_search_filters", true);
            freePlanObject.put("cross_platforms", true);
            freePlanObject.put("favourite_user_group", true);
            freePlanObject.put("public_domains", true);
            freePlanObject.put("troop_pannel_basic", true);
            freePlanObject.put("orange_member", true);
            freePlanObject.put("splash_board", true);
            freePlanObject.put("slips", true);
            freePlanObject.put("list", true);
            freePlanObject.put("read_receipt_markar", true);
            freePlanObject.put("live_tracking", true);
            freePlanObject.put("analytics", true);
            freePlanObject.put("audio_call", true);
            freePlanObject.put("audio_message", true);
            freePlanObject.put("video_call", true);
            freePlanObject.put("screen_sharing", true);
            freePlanObject.put("delete_recall", true);
            freePlanObject.put("troop_panel_advanced", true);
            freePlanObject.put("fizzle_out", true);
            freePlanObject.put("forkout", true);
            freePlanObject.put("code_transfer", true);
            freePlanObject.put("storage_limit", 150);
            freePlanObject.put("multiple_domain_merging", false);
            freePlanObject.put("video_conferencing", false);
            freePlanObject.put("screen_shareing_controlling", false);
            freePlanObject.put("jumper", false);
            freePlanObject.put("burnout", false);
            freePlanObject.put("shoutout", false);
            freePlanObject.put("bunchit", false);
            freePlanObject.put("data_record", false);
            freePlanObject.put("deactivated_accoutn_manager", false);
            freePlanObject.put("users_count", 100);
            return freePlanObject;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    /**
     * Every boolean here is true, and group_count, storage_limit and users_count are all -1.
     */
    private JSONObject getTheEnterPrisesPlanObject() {
        try {
            JSONObject freePlanObject = new JSONObject();
            freePlanObject.put("one_to_one_message", true);
            freePlanObject.put("message_forwarding", true);
            freePlanObject.put("message_info", true);
            freePlanObject.put("reply_message", true);
            freePlanObject.put("read_receipts", true);
            freePlanObject.put("typing_indicator", true);
            freePlanObject.put("group_count", -1);
            freePlanObject.put("file_sharing", true);
            freePlanObject.put("gloabla_search", true);
            freePlanObject.put("one_to_one_search", true);
            freePlanObject.put("conversation_search_filters", true);
            freePlanObject.put("cross_platforms", true);
            freePlanObject.put("favourite_user_group", true);
            freePlanObject.put("public_domains", true);
            freePlanObject.put("troop_pannel_basic", true);
            freePlanObject.put("orange_member", true);
            freePlanObject.put("splash_board", true);
            freePlanObject.put("slips", true);
            freePlanObject.put("list", true);
            freePlanObject.put("read_receipt_markar", true);
            freePlanObject.put("live_tracking", true);
            freePlanObject.put("analytics", true);
            freePlanObject.put("audio_call", true);
            freePlanObject.put("audio_message", true);
            freePlanObject.put("video_call", true);
            freePlanObject.put("screen_sharing", true);
            freePlanObject.put("delete_recall", true);
            freePlanObject.put("troop_panel_advanced", true);
            freePlanObject.put("fizzle_out", true);
            freePlanObject.put("forkout", true);
            freePlanObject.put("code_transfer", true);
            freePlanObject.put("storage_limit", -1);
            freePlanObject.put("multiple_domain_merging", true);
            freePlanObject.put("video_conferencing", true);
            freePlanObject.put("screen_shareing_controlling", true);
            freePlanObject.put("jumper", true);
            freePlanObject.put("burnout", true);
            freePlanObject.put("shoutout", true);
            freePlanObject.put("bunchit", true);
            freePlanObject.put("data_record", true);
            freePlanObject.put("deactivated_accoutn_manager", true);
            freePlanObject.put("users_count", -1);
            return freePlanObject;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }


    /**
     * Turns on every boolean, as the enterprise map does, but keeps the free map's numbers:
     * group_count 5, storage_limit 50 and users_count 50.
     */
    private JSONObject getTheFreeTrailPlanObject() {
        try {
            JSONObject freePlanObject = new JSONObject();
            freePlanObject.put("one_to_one_message", true);
            freePlanObject.put("message_forwarding", true);
            freePlanObject.put("message_info", true);
            freePlanObject.put("reply_message", true);
            freePlanObject.put("read_receipts", true);
            freePlanObject.put("typing_indicator", true);
            freePlanObject.put("group_count", 5);
            freePlanObject.put("file_sharing", true);
            freePlanObject.put("gloabla_search", true);
            freePlanObject.put("one_to_one_search", true);
            freePlanObject.put("conversation_search_filters", true);
            freePlanObject.put("cross_platforms", true);
            freePlanObject.put("favourite_user_group", true);
            freePlanObject.put("public_domains", true);
            freePlanObject.put("troop_pannel_basic", true);
            freePlanObject.put("orange_member", true);
            freePlanObject.put("splash_board", true);
            freePlanObject.put("slips", true);
            freePlanObject.put("list", true);
            freePlanObject.put("read_receipt_markar", true);
            freePlanObject.put("live_tracking", true);
            freePlanObject.put("analytics", true);
            freePlanObject.put("audio_call", true);
            freePlanObject.put("audio_message", true);
            freePlanObject.put("video_call", true);
            freePlanObject.put("screen_sharing", true);
            freePlanObject.put("delete_recall", true);
            freePlanObject.put("troop_panel_advanced", true);
            freePlanObject.put("fizzle_out", true);
            freePlanObject.put("forkout", true);
            freePlanObject.put("code_transfer", true);
            freePlanObject.put("storage_limit", 50);
            freePlanObject.put("multiple_domain_merging", true);
            freePlanObject.put("video_conferencing", true);
            freePlanObject.put("screen_shareing_controlling", true);
            freePlanObject.put("jumper", true);
            freePlanObject.put("burnout", true);
            freePlanObject.put("shoutout", true);
            freePlanObject.put("bunchit", true);
            freePlanObject.put("data_record", true);
            freePlanObject.put("deactivated_accoutn_manager", true);
            freePlanObject.put("users_count", 50);
            return freePlanObject;
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        }
    }

    public JSONArray checkTheCompanyPlan(Context context, int plan_type, String valid_to, int user_id) {
        if (valid_to != null && !valid_to.trim().isEmpty() && !valid_to.trim().equals("null")) {
            JSONArray jsonArray = new JSONArray();
            boolean isExpired = Helper.getInstance().checkThePlanExpired(valid_to);
            if (isExpired) {
                if (plan_type == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return null;
    }


    /**
     * A null or empty array writes nothing, and entries that are not JSON objects are skipped by
     * the optJSONObject check. A missing plan_type becomes 0 through optInt. The timestamp is
     * taken once before the loop, so every entry of one call carries the same updated_at and
     * reaches addOrUpdatePermission in array order.
     */
    public void updatePlan(JSONArray jsonArray) {
        calendar = Calendar.getInstance();
        // S in SimpleDateFormat counts milliseconds, so the six-letter field zero-pads the
        // millisecond count: 123 ms past 14:05:09 is written as 14:05:09.000123.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        created_at_time = df.format(calendar.getTime());
        if (jsonArray != null && jsonArray.length() > 0) {
            for (int i = 0; i < jsonArray.length(); i++) {
                if (jsonArray.optJSONObject(i) != null) {
                    JSONObject jsonObject = jsonArray.optJSONObject(i);
                    ContentValues cv = new ContentValues();//create content values
                    cv.put("plan", jsonObject.optString("plan"));
                    cv.put("plan_type", jsonObject.optInt("plan_type"));
                    cv.put("valid_from", jsonObject.optString("valid_from"));
                    cv.put("valid_to", jsonObject.optString("valid_to"));
                    cv.put("updated_at", created_at_time);
                    addOrUpdatePermission(cv);
                }
            }
        }
    }

    /**
     * Single-object form of updatePlan's loop body, writing the same five columns. A null object
     * writes nothing and leaves calendar and created_at_time untouched.
     */
    public void updatePlanFromSocket(JSONObject jsonObject) {
        if (jsonObject != null) {
            calendar = Calendar.getInstance();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            created_at_time = df.format(calendar.getTime());
            ContentValues cv = new ContentValues();//create content values
            cv.put("plan", jsonObject.optString("plan"));
            cv.put("plan_type", jsonObject.optInt("plan_type"));
            cv.put("valid_from", jsonObject.optString("valid_from"));
            cv.put("valid_to", jsonObject.optString("valid_to"));
            cv.put("updated_at", created_at_time);
            addOrUpdatePermission(cv);
        }
    }

    public void removeTheGroupMembersDataWorkspaceIds(String qb_group_id) {

    }

    /**
     * Only the first row the cursor returns is read. The result is null when the cursor is null,
     * the table has no row, or any call throws, so callers must handle null.
     */
    public JSONObject getThePlanData() {
        Cursor cursor = null;
        try {
            cursor = selectWithQuery("select * from " + TABLE_NAME);
            if (cursor != null && cursor.moveToFirst()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("valid_from", cursor.getString(cursor.getColumnIndex("valid_from")));
                jsonObject.put("valid_to", cursor.getString(cursor.getColumnIndex("valid_to")));
                jsonObject.put("plan", cursor.getString(cursor.getColumnIndex("plan")));
                jsonObject.put("plan_type", cursor.getInt(cursor.getColumnIndex("plan_type")));
                return jsonObject;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public void removeThePlanDataworkspaceIds() {
        Cursor cursor = null;
        try {
            // the delete runs when the raw query cursor is moved
            cursor = selectWithQuery("DELETE FROM plan");
            // The cursor is closed either here on success or in finally below; setting the
            // variable to null after the first close keeps finally from closing it a second time.
            if (cursor != null && cursor.moveToFirst()) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }
    }

    /** The company has one plan: its row is written the first time and replaced after. */
    public boolean addOrUpdatePermission(ContentValues cv) {
        // isExist gets no selection and update gets no where clause, so both the choice and the
        // update apply to the table as a whole, not to one plan value; the method returns update's
        // own result on this path.
        if (isExist(TABLE_NAME, null, null))
            return update(TABLE_NAME, cv, null, null);
        // Insert counts as success only when its returned value is greater than zero.
        return insert(TABLE_NAME, cv) > 0;
    }
}
