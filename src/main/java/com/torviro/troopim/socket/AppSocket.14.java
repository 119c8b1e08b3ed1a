package com.torviro.troopim.socket;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;

import io.socket.client.Ack;
import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application subclass whose static fields hold process-wide state shared with activities: socket,
 * preferences, tables, login id and the recent list.
 */
public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {

    public static Socket mSocket;
    public static Context context;
    public static Handler eventHandler;
    public static int SOCKET_OPENED_ACTIVITY = 0;
    public static String havingCondition = "";
    /**
     * Pending items that cause a refresh message when burnouts are cleared. Emptied there.
     */
    public static JSONArray jsonArray = new JSONArray();
    public static List<History> recentlist = new ArrayList<>();
    public static int calledUnreadCount = 0;
    public static SharedPreferences sharedPreferences;
    public static ConversationTable conversationTable;
    public static int deviceWidth = 0;
    public static int deviceHeight = 0;
    public static double screenIntches = 0.0;
    public static String loginUserID = "";
    PermissionTable permissionTable;
    boolean bulk = false;
    UsersTable usersTable;

    /**
     * Starting at 0 lets the first call through once the device has been up for at least 10 s.
     */
    public long mLastClickTimeMillis = 0;
    public long mLastClickTimeLastSync = 0;
    /**
     * Shared between updateTheMessagsInDb and checkAndUpdateList.
     */
    boolean is_matched = false;
    static int i = 0;

    /**
     * Stores pixel size and the diagonal in inches. Example: 1080x1920 at 400 dpi on both axes
     * gives x = 2.7, y = 4.8, diagonal = sqrt(7.29 + 23.04) ≈ 5.51.
     */
    public void getDeviceWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        deviceHeight = metrics.heightPixels;
        deviceWidth = metrics.widthPixels;

        double x = (double) deviceWidth / metrics.xdpi;
        double y = (double) deviceHeight / metrics.ydpi;
        screenIntches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * Seeds the sync markers from the database so later syncs have a start point. Only keys that
     * are missing, blank or the text "null" are written; existing values are kept. An exception
     * before apply() drops all three writes.
     */
    private void checkAndAddTheMessageAndContactsLastSyncTime() {
        try {
            if(sharedPreferences == null)
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            if(conversationTable == null)
                conversationTable = ConversationTable.getInstance(getApplicationContext());
            if(usersTable == null)
                usersTable = UsersTable.getInstance(getApplicationContext());

            String messageTime = sharedPreferences.getString("sync_messages_by_time", "");
            String contatTime = sharedPreferences.getString("sync_contacts_by_time", "");
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The literal text "null" counts as unset, the same as blank.
            if(messageTime == null || messageTime.trim().isEmpty() || messageTime.trim().equals("null") || messageTime.trim().length() == 0) {
                messageTime = conversationTable.getTheLastUpdateTimeFromDB();
                editor.putString("sync_messages_by_time", messageTime);
            }
            if(contatTime == null || contatTime.trim().isEmpty() || contatTime.trim().equals("null") || contatTime.trim().length() == 0) {
                contatTime = usersTable.getTheLastupdatedTime();
                editor.putString("sync_contacts_by_time", contatTime);
            }
            String db_last_message_id = sharedPreferences.getString("db_last_message_id", "");
            if (db_last_message_id == null || db_last_message_id.trim().isEmpty() || db_last_message_id.trim().equals("null")) {
                editor.putString("db_last_message_id", conversationTable.getTheLastMessageId());
            }
            // apply() writes all queued keys together, asynchronously.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getThePermissions(final int i) {
        try {
            // At most one permission request per 10 s of elapsedRealtime, which does not follow
            // wall-clock changes. The window is taken before the connectivity check, so an offline
            // attempt also uses it up.
            if (SystemClock.elapsedRealtime() - mLastClickTimeMillis < 10000){
                return;
            }
            mLastClickTimeMillis = SystemClock.elapsedRealtime();

            if (Helper.getConnectivityStatus(getApplicationContext())) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", loginUserID);
                JSONObject response = ApiHelper.getInstance().requestServer(getApplicationContext(), jsonObject, Api.ApiGetPermission());
                getThePermissions(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a successful reply with a non-empty permissions array updates the table and notifies.
     * Otherwise havingCondition keeps its previous value.
     */
    private void getThePermissions(JSONObject response) {
        try {
            if (response != null && response.optBoolean("success")) {
                JSONArray array = response.optJSONArray("permissions");

                if (array != null && array.length() > 0) {
                    if (permissionTable == null)
                        permissionTable = PermissionTable.getInstance(getApplicationContext());
                    permissionTable.addPermissionData(array);
                    // Recomputed after the store so it reflects the permissions just saved.
                    havingCondition = permissionTable.newHavingCondition(loginUserID);

                    if (HandlerHolder.mainActivityUiHandler != null)
                        HandlerHolder.mainActivityUiHandler.obtainMessage(1138).sendToTarget();
                    if (HandlerHolder.applicationHandler != null)
                        HandlerHolder.applicationHandler.obtainMessage(20).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void emituserAvailableStatus() {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", loginUserID);
            mSocket.emit("get_new_users_available_status", object);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getTheallBurnoutUserList() {
        try{

            JSONObject object = new JSONObject();
            object.put("user_id", loginUserID);
            // Reads sharedPreferences before the socket check, so prefs must already be loaded.
            object.put("token", sharedPreferences.getString("multidency_token",""));
            if(mSocket == null)
                return;
            mSocket.emit("get_all_burnouts", object, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        // The ack's first argument is expected to be a JSONObject. A failed cast
                        // is caught and nothing is forwarded.
                        JSONObject jsonObject = (JSONObject) args[0];
                        updateTheBurnoutMessages(jsonObject);

                        if(eventHandler != null)
                            eventHandler.obtainMessage(200005, args[0]).sendToTarget();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTheBurnoutMessages(JSONObject jsonObject) {
        try {
            // Uses the static context, not getApplicationContext().
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(context);

            if (jsonObject != null && jsonObject.optBoolean("success")) {
                JSONArray array = jsonObject.optJSONArray("data");

                // Only a successful reply with an empty data list changes anything. A non-empty
                // list leaves the database, the counts and jsonArray untouched.
                if (array == null || array.length() <= 0) {
                    conversationTable.updateAllBurnoutMessageStatus();

                    if (recentlist != null && recentlist.size() > 0) {
                        for (int i = 0; i < recentlist.size(); i++) {
                            // Unread counts are recomputed only for one-to-one entries (entity
                            // type 1) that are burnout users or have status 3.
                            if(recentlist.get(i).getEntityType() == 1 && (recentlist.get(i).isBurnoutUser() || recentlist.get(i).getStatus() == 3)) {
                                int count = conversationTable.getTheUnreadCount(recentlist.get(i).getEntityId(), 1, loginUserID);
                                conversationTable.updateTheUserOrGroupCount(recentlist.get(i).getEntityId(), 1, count);
                            }
                        }
                    }

                    // The UI is told only if jsonArray held items. It is emptied afterwards, so
                    // that check must come first.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        if (HandlerHolder.newmessageUiHandler != null)
                            HandlerHolder.newmessageUiHandler.obtainMessage(15).sendToTarget();
                    }
                    jsonArray = new JSONArray();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void emitToSocketForLastSync() {
        try {
            // This throttle has its own timestamp, separate from the permission request's. The
            // timestamp moves before the connection check, so a call made while disconnected still
            // blocks retries for 10 s.
            if (SystemClock.elapsedRealtime() - mLastClickTimeLastSync < 10000){
                return;
            }
            mLastClickTimeLastSync = SystemClock.elapsedRealtime();

            if (mSocket == null || !mSocket.connected())
                return;

            String message_time = sharedPreferences.getString("sync_messages_by_time", "");

            // Falls back to the newest database time. With neither value there is no start point
            // and nothing is sent.
            if (message_time == null || message_time.trim().isEmpty() || message_time.trim().equals("null")) {
                message_time = conversationTable.getTheLastUpdateTimeFromDB();
            }

            if (message_time == null || message_time.trim().isEmpty() || message_time.trim().equals("null")) {
                return;
            }

            JSONObject object = new JSONObject();
            // The archive sync and the message sync get the same adjusted time, and the archive
            // request is emitted first.
            String time = Helper.getInstance().reduceDataOneMinute(message_time);
            callTheArchiveSync(time);
            object.put("time", time);
            object.put("user_id", loginUserID);
            mSocket.emit("sync_messages_by_time", object, new Ack() {
                @Override
                public void call(Object... args) {
                    final JSONObject missing_objects = (JSONObject) args[0];
                    // Success clears the stored sync time even when data is empty, so the next
                    // sync falls back to the newest time in the database.
                    if (missing_objects != null && missing_objects.optBoolean("success"))
                        sharedPreferences.edit().putString("sync_messages_by_time", "").apply();

                    if (missing_objects != null && missing_objects.optBoolean("success") && missing_objects.optJSONArray("data").length() > 0) {
                        // The database merge runs on its own thread, not on the socket's ack
                        // callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    updateMessages(missing_objects);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callTheArchiveSync(String time) {
        try {
            JSONObject object = new JSONObject();
            object.put("time", time);
            mSocket.emit("sync_archives_by_time", object, new Ack() {
                @Override
                public void call(Object... args) {
                    if (args != null){
                        JSONObject jsonObject = (JSONObject) args[0];
                        if (jsonObject != null && jsonObject.optBoolean("success") && jsonObject.has("data")){
                            JSONObject data = jsonObject.optJSONObject("data");
                            conversationTable.updateUserOrGroupAllCounts(data);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateMessages(JSONObject missing_objects) {
        try {
            updateTheMessagsInDb(missing_objects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTheMessagsInDb(JSONObject missing_objects) {
        try {
            if(conversationTable == null)
                conversationTable = ConversationTable.getInstance(context);
            JSONArray array = missing_objects.optJSONArray("data");
            // Reset on every call so a previous batch's match does not carry over.
            is_matched = false;

            if (array != null && array.length() > 0) {

                bulk = false;

                boolean is_success = false;
                // Batches under 40 messages are merged one by one and checked against the open
                // chat. Batches of 40 or more go through the bulk restore with is_matched still
                // false, so the main UI never receives message 2 for them.
                if (array.length() < 40) {
                    if (ChatActivity.receiverId != null && !ChatActivity.receiverId.trim().isEmpty()){
                            for (int j=0;j<array.length();j++){
                                if(ChatActivity.entity_type != null &&
                                        array.optJSONObject(j).optString("is_group").equals(String.valueOf(Integer.parseInt(ChatActivity.entity_type) - 1))){
                                    if(ChatActivity.receiverId.equals(array.optJSONObject(j).optString("sender_id")) || ChatActivity.receiverId.equals(array.optJSONObject(j).optString("receiver_id"))) {
                                        is_matched = true;
                                        break;
                                    }
                                }
                            }
                    }
                    bulk = false;
                    is_success = conversationTable.updateOfflineMessages(array, false, false);
                    if (is_success) {
                        if (HandlerHolder.mainActivityUiHandler != null) {
                            JSONObject data = new JSONObject();
                            data.put("is_matched", is_matched);
                            // The main UI receives is_matched. Only when it has no handler does
                            // the application handler get message 16 instead.
                            HandlerHolder.mainActivityUiHandler.obtainMessage(2, data).sendToTarget();
                        } else {
                            if (HandlerHolder.applicationHandler != null)
                                HandlerHolder.applicationHandler.obtainMessage(16).sendToTarget();
                        }
                    }
                } else {
                    is_success = conversationTable.restoreOfflineMessages(array, false, 0, is_matched, true);
                    // Set after the restore call, so it reports which path the latest batch took.
                    bulk = true;
                }
                if (is_success) {
                    sharedPreferences.edit().putString("sync_messages_by_time", "").apply();
                    if (HandlerHolder.fileuserHandler != null)
                        HandlerHolder.fileuserHandler.obtainMessage(1170).sendToTarget();
                    // Value 3 suppresses notifications after a sync. On API 23 and above a
                    // notification is posted only when none are currently listed.
                    if (SOCKET_OPENED_ACTIVITY != 3) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Helper.getInstance().getTheNotificationListSizes(getApplicationContext()) > 0) {
                            } else {
                                NotificationHelper.getInstance().sendNotification(getApplicationContext(), false, false, false);
                            }
                        } else {
                            NotificationHelper.getInstance().sendNotifications(getApplicationContext(), false, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets is_matched when any message belongs to the chat open in ChatActivity. It never resets
     * the flag, so an earlier true from another caller persists.
     */
    private void checkAndUpdateList(JSONArray array) {
        if(ChatActivity.receiverId != null && !ChatActivity.receiverId.trim().isEmpty()){
            for(int j=0;j<array.length();j++){
                if(ChatActivity.entity_type != null &&
                        array.optJSONObject(j).optString("is_group").equals(String.valueOf(Integer.parseInt(ChatActivity.entity_type) - 1))){
                    if(ChatActivity.receiverId.equals(array.optJSONObject(j).optString("sender_id")) || ChatActivity.receiverId.equals(array.optJSONObject(j).optString("receiver_id"))) {
                        is_matched = true;
                        break;
                    }
                }
            }
        }

        if(is_matched) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("is_matched", true);
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(2, jsonObject).sendToTarget();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkAndSentToUnreadMessageIds() {
        try{
            if(mSocket == null || !mSocket.connected())
                return;

            // Pending read ids are kept as a JSON array string. Empty text, "null" or an empty
            // array sends nothing.
            if(sharedPreferences != null && sharedPreferences.getString("offline_unread_messages_id_list","") != null && !sharedPreferences.getString("offline_unread_messages_id_list","").isEmpty()
                    && !sharedPreferences.getString("offline_unread_messages_id_list","").equals("null")) {
                String deliveredMessageList = sharedPreferences.getString("offline_unread_messages_id_list", "");
                if(deliveredMessageList != null && !deliveredMessageList.trim().isEmpty() && !deliveredMessageList.trim().equals("null")) {
                    JSONArray array = Helper.getInstance().stringToJsonArray(deliveredMessageList);
                    if(array != null && array.length() > 0) {
                        JSONObject object = new JSONObject();
                        object.put("receiver_id", loginUserID);
                        object.put("message_id", array);
                        // Connection is checked again right before the emit.
                        if (mSocket == null || !mSocket.connected())
                            return;
                        // The stored list is reset to "[]" right after the emit, without waiting
                        // for an acknowledgement.
                        mSocket.emit("message_read", object);
                        sharedPreferences.edit().putString("offline_unread_messages_id_list", new JSONArray().toString()).apply();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkAndSentReadReceiptMessageIds() {
        try{
            if(mSocket == null || !mSocket.connected())
                return;

            if(sharedPreferences != null && sharedPreferences.getString("offline_read_receipt_messages_id_list","") != null && !sharedPreferences.getString("offline_read_receipt_messages_id_list","").isEmpty()
                    && !sharedPreferences.getString("offline_read_receipt_messages_id_list","").equals("null")) {
                String deliveredMessageReceiptList = sharedPreferences.getString("offline_read_receipt_messages_id_list", "");
                if(deliveredMessageReceiptList != null && !deliveredMessageReceiptList.trim().isEmpty() && !deliveredMessageReceiptList.trim().equals("null")) {
                    JSONArray array = Helper.getInstance().stringToJsonArray(deliveredMessageReceiptList);
                    if(array != null && array.length() > 0) {
                        JSONObject object = new JSONObject();
                        object.put("receiver_id", loginUserID);
                        object.put("message_id", array);
                        if (mSocket == null || !mSocket.connected())
                            return;
                        // Unlike message_read, this list is cleared only in the ack, so ids stay
                        // stored for the next attempt if no ack arrives. Any ack clears it,
                        // whatever the result says.
                        mSocket.emit("read_receipt", object, new Ack() {
                            @Override
                            public void call(Object... args) {
                                JSONObject result = (JSONObject) args[0];
                                sharedPreferences.edit().putString("offline_read_receipt_messages_id_list", new JSONArray().toString()).apply();
                            }
                        });
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * calledUnreadCount counts emits made by this process. It is incremented only when the socket
     * is connected.
     */
    private void callTheunreadCountEvent() {
        try{
            if(mSocket == null || !mSocket.connected())
                return;

            JSONObject object = new JSONObject();
            object.put("user_id",loginUserID);

            calledUnreadCount++;
            mSocket.emit("user_unread_messages_count", object);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkAndSentTheDeleteMessages() {
        try{
            if(mSocket == null || !mSocket.connected())
                return;

            // Each queue holds an array of objects whose "data" arrays list the items to send.
            if(sharedPreferences != null && sharedPreferences.getString("placeholder_messageids","") != null && !sharedPreferences.getString("placeholder_messageids","").trim().isEmpty()
                    && !sharedPreferences.getString("placeholder_messageids","").trim().equals("null")) {
                String deletePlaceholder = sharedPreferences.getString("placeholder_messageids", "");
                if(deletePlaceholder != null && !deletePlaceholder.trim().isEmpty() && !deletePlaceholder.trim().equals("null")) {
                    JSONArray array = Helper.getInstance().stringToJsonArray(deletePlaceholder);
                    if(array != null && array.length() > 0) {
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null && object.length() > 0) {
                                JSONArray jsonArray = object.optJSONArray("data");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject deleteObj = new JSONObject();
                                        // message_id is sent as an array and entity_type as an
                                        // int.
                                        deleteObj.put("message_id", jsonArray.optJSONObject(j).optJSONArray("message_id"));
                                        deleteObj.put("entity_id", jsonArray.optJSONObject(j).optString("entity_id"));
                                        deleteObj.put("entity_type", jsonArray.optJSONObject(j).optInt("entity_type"));
                                        // One emit per stored item. The first ack with status true
                                        // resets the whole placeholder list to an empty array.
                                        mSocket.emit("delete_attachment_placeholder", deleteObj, new Ack() {
                                            @Override
                                            public void call(Object... args) {
                                                JSONObject res = (JSONObject) args[0];
                                                if(res != null && res.optBoolean("status")) {
                                                    sharedPreferences.edit().putString("placeholder_messageids", new JSONArray().toString()).apply();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if(sharedPreferences != null && sharedPreferences.getString("delete_message_ids","") != null && !sharedPreferences.getString("delete_message_ids","").trim().isEmpty()
                    && !sharedPreferences.getString("delete_message_ids","").trim().equals("null")) {
                String deleteFormLocal = sharedPreferences.getString("delete_message_ids", "");
                if(deleteFormLocal != null && !deleteFormLocal.trim().isEmpty() && !deleteFormLocal.trim().equals("null")) {
                    JSONArray array = Helper.getInstance().stringToJsonArray(deleteFormLocal);
                    if(array != null && array.length() > 0) {
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null && object.length() > 0) {
                                JSONArray jsonArray = object.optJSONArray("data");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject deleteObj = new JSONObject();
                                        deleteObj.put("user_id", loginUserID);
                                        deleteObj.put("data", jsonArray.optJSONObject(j));
                                        // As with placeholders, any single acknowledged item with
                                        // status true empties the whole delete_message_ids list.
                                        mSocket.emit("delete_message_offline", deleteObj, new Ack() {
                                            @Override
                                            public void call(Object... args) {
                                                JSONObject response = (JSONObject) args[0];
                                                if(response != null && response.optBoolean("status")){
                                                    sharedPreferences.edit().putString("delete_message_ids", new JSONArray().toString()).apply();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
