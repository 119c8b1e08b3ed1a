package com.torviro.troopim.socket;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import com.amazonaws.util.Base64;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.NewCall.NewCallService;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.PlanTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.model.LocationSharingModel;
import com.torviro.troopim.service.AudioCallingService;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.service.VideoCallingService;

import io.socket.client.Ack;
import io.socket.client.Socket;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The application object holds the socket and state shared across screens in static fields. That
 * state lives as long as the process does.
 */
public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {
    public static Socket mSocket;
    static int i = 0;
    boolean bulk = false;
    boolean is_matched = false;
    public static ConversationTable conversationTable;
    GroupsTable groupsTable;
    UsersTable usersTable;
    PlanTable planTable;
    boolean is_serverupdateCalled = false;
    public static int unitCount = 0;
    public static JSONArray jsonArray = new JSONArray();
    public static Handler applicationHandler;
    public static SharedPreferences sharedPreferences;
    public static String loginUserID = "";

    public static boolean isPlanExpired = false;
    public static int planType = 0;


    private void emitToStopLocationTracking(List<LocationSharingModel> list) {
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("entity_id", list.get(i).getEntityId());
                    // Local tracking state and the reminder alarm are cleared before the emit.
                    // They are cleared even if the server never acknowledges it.
                    Helper.getInstance().removeTheObjectFromLocationTrackingUserArray(getApplicationContext(), list.get(i).getEntityId());
                    Helper.getInstance().cancelTheRemainderAlarm(getApplicationContext(), list.get(i).getEntityId(), 1, list.get(i).getUserId(), true);
                    updateTheLocationTrackingListModel(list.get(i).getEntityId(), false, 0, list.get(i).getUserId());
                    // The payload holds only entity_id. The ack is ignored.
                    mSocket.emit("stop_location_tracking", obj, new Ack() {
                        @Override
                        public void call(Object... args) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private void callGlobalConstantApi() {
        try {
            JSONObject object = new JSONObject();
            object.put("token", sharedPreferences.getString("multidency_token", ""));
            object.put("user_id", loginUserID);
            JSONObject serverResponse = ApiHelper.getInstance().requestServer(this, object, Api.ApiGlobalConstants());
            storeApiGlobalTokens(serverResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeApiGlobalTokens(JSONObject serverResponse) {
        try {
            if (serverResponse != null && serverResponse.getBoolean("success")) {
                String data = serverResponse.optString("data");
                // The payload arrives Base64-encoded and holds a JSON object.
                byte[] decrypt = Base64.decode(data);
                String resultObject = new String(decrypt);
                JSONObject jsonObject = Helper.stringToJsonObject(resultObject);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                JSONObject variables = jsonObject.optJSONObject("ice_servers");
                // If ice_servers or either list is missing, the exception is caught and apply is
                // never reached, so neither list is written.
                editor.putString("stun_url_list", variables.optJSONArray("stun").toString());
                editor.putString("turn_url_list", variables.optJSONArray("turn").toString());
                editor.apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void showToast(final String message) {
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(getApplicationContext(), message);
            }
        });
    }

    private void updateReadReceiptItem(JSONObject obj) {
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getApplicationContext());
        }
        // loginUserID is refreshed from preferences here before it is compared.
        loginUserID = sharedPreferences.getString("user_id", "");

        String entity_id = "";
        // In a one-to-one chat the entity is the other party. If the logged-in user is neither
        // sender nor receiver, entity_id stays empty. In a group the receiver_id is the group.
        if (obj.optInt("is_group") == 0) {
            if (loginUserID.equals(obj.optString("sender_id"))) {
                entity_id = obj.optString("receiver_id");
            } else if (loginUserID.equals(obj.optString("receiver_id"))) {
                entity_id = obj.optString("sender_id");
            }
        } else {
            entity_id = obj.optString("receiver_id");
        }
        // update the read receipt status in the messages table
        if (obj.optInt("is_read_by_all") == 1) {
            // The entity type passed on is is_group + 1, so 1 means one-to-one and 2 means group.
            conversationTable.updateMessageReadReceiptStatus(obj.optString("message_id"), entity_id, (obj.optInt("is_group") + 1));

            if (HandlerHolder.conversationHandler != null) {
                HandlerHolder.conversationHandler.obtainMessage(114, obj).sendToTarget();
            }
        } else if (obj.optInt("is_read_by_all") == 0) {
            // A read receipt that is not read by all is applied only when it belongs to the
            // logged-in user.
            if (loginUserID != null && loginUserID.trim().equals(obj.optString("user_id"))) {
                conversationTable.updateMessageReadReceiptStatus(obj.optString("message_id"), entity_id, (obj.optInt("is_group") + 1));

                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(114, obj).sendToTarget();
                }
            }
        }
        String senderId = entity_id;

        try {
            int unreadcount = conversationTable.getTheunreadReadReceiptCount(loginUserID, (obj.optInt("is_group") + 1), senderId);
            // Message 66 is sent only once no unread receipts are left for this entity. The
            // message screen's handler is tried first, then the application handler.
            if (unreadcount == 0) {
                JSONObject object = new JSONObject();
                object.put("entity_id", senderId);
                object.put("entity_type", (obj.optInt("is_group") + 1));
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(66, object).sendToTarget();
                } else if (HandlerHolder.applicationHandler != null) {
                    HandlerHolder.applicationHandler.obtainMessage(66, object).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public long mLastCalledTime = 0;

    private void callServerMainTainApi() {
        try {
            // Calls less than 2000 ms apart are dropped. With a last call at 10000, a call at
            // 11500 is skipped and one at 12000 runs. elapsedRealtime keeps counting through
            // wall-clock changes.
            if ((SystemClock.elapsedRealtime() - mLastCalledTime) < 2000) {
                return;
            }
            // The timestamp is set before the request, so a request that fails still blocks
            // repeats for 2000 ms.
            mLastCalledTime = SystemClock.elapsedRealtime();
            JSONObject object = new JSONObject();
            object.put("type", "check_status");
            JSONObject response = ApiHelper.getInstance().requestServer(getApplicationContext(), object, Api.SERVER_MAINTAIN_API);
            getTheServerResponce(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getTheServerResponce(JSONObject response) {
        if (response != null) {
            try {
                // Only status 0 (maintenance on) and status 1 (maintenance off) change the stored
                // flags. Any other status, or success false, leaves them as they were.
                if (response.optBoolean("success") && response.optInt("status") == 0) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("server_under_maintenance_text", response.optString("message"));
                    editor.putBoolean("server_under_maintenance", true);
                    editor.apply();
                    is_serverupdateCalled = true;
                    // The update screen opens only while the app is in the foreground. The stored
                    // flag is set either way.
                    if (Helper.getInstance().isAppForground(getApplicationContext())) {
                        Navigation.getInstance().openTheUpdateActivity(getApplicationContext(), response.optString("message"), 2, false);
                    }
                } else if (response.optBoolean("success") && response.optInt("status") == 1) {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("server_under_maintenance_text", "");
                    editor.putBoolean("server_under_maintenance", false);
                    editor.apply();
                    is_serverupdateCalled = false;
                    if (HandlerHolder.serverMaintananceHandler != null) {
                        HandlerHolder.serverMaintananceHandler.obtainMessage(1).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkPlanAndUpdateStatus(JSONObject object) {
        try {
            if (planTable == null) {
                planTable = PlanTable.getInstance(getApplicationContext());
            }
            // With no plan data, isPlanExpired and planType keep their previous values. Message 19
            // is still sent.
            JSONObject data = planTable.getThePlanData();
            if (data != null) {
                String valid_to = data.optString("valid_to");
                isPlanExpired = Helper.getInstance().checkThePlanExpired(valid_to);
                planType = data.optInt("plan_type");
            }
            if (HandlerHolder.applicationHandler != null) {
                HandlerHolder.applicationHandler.obtainMessage(19).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void emitUnitCountEvent() {
        mSocket.emit("unit_request_count", new Ack() {
            @Override
            public void call(Object... args) {
                // The first ack argument is cast and unboxed as an Integer.
                unitCount = (int) args[0];
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(1180).sendToTarget();
                }
            }
        });
    }

    /**
     * Sends queued call and share events that were stored while offline.
     */
    private void emitTheVideoScreenshareAudioStopcall() {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
            }
            final String stop_calls = sharedPreferences.getString("offline_video_audio_screen_share", "");
            // An empty value or the literal text "null" counts as nothing queued. Returning here
            // also skips the delayed stop pass.
            if (stop_calls == null || stop_calls.trim().isEmpty() || stop_calls.trim().equals("null")) {
                return;
            }
            // This array is a fresh parse of stop_calls. Removing flag keys or entries here never
            // changes the string handed to the delayed stop pass.
            JSONArray array = new JSONArray(stop_calls);
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i) != null) {
                        // The checks run in a fixed order: is_call, then is_video_call, then
                        // is_audio_call, then is_screen_share. Only the first flag that is true
                        // picks the event for an entry. The flag key is removed before emitting,
                        // so the payload does not carry it.
                        if (array.optJSONObject(i) != null && array.optJSONObject(i).optBoolean("is_call")) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null) {
                                object.remove("is_call");
                                mSocket.emit("update_call_socket", object, new Ack() {
                                    @Override
                                    public void call(Object... args) {
                                    }
                                });
                                array.remove(i);
                            }
                        } else if (array.optJSONObject(i).optBoolean("is_video_call")) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null) {
                                object.remove("is_video_call");
                                mSocket.emit("join_video_call", object);
                                array.remove(i);
                            }
                        } else if (array.optJSONObject(i).optBoolean("is_audio_call")) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null) {
                                object.remove("is_audio_call");
                                mSocket.emit("join_audio_call", object);
                                array.remove(i);
                            }
                        } else if (array.optJSONObject(i).optBoolean("is_screen_share")) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null) {
                                object.remove("is_screen_share");
                                mSocket.emit("join_screen_sharing", object);
                                array.remove(i);
                            }
                        }
                    }
                }
            }
            // stop the queued calls and shares after a short delay
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(3 * 1000);
                        // This parses the original stored string again, so the stop pass covers
                        // every queued entry. That includes entries the join pass above already
                        // sent and removed from its own array.
                        socketEmitStopVideoAudioScreenShare(stop_calls);
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Sends the matching leave or stop event for each queued entry, then stores whatever is left.
     */
    private void socketEmitStopVideoAudioScreenShare(String stop_calls) {
        try {
            if (stop_calls != null && !stop_calls.trim().isEmpty() && !stop_calls.trim().equals("null")) {
                // When the socket is not connected, nothing is emitted and the stored value is
                // left as it was, so the queue stays for a later call.
                if (mSocket != null && mSocket.connected()) {
                    JSONArray array = new JSONArray(stop_calls);
                    if (array.length() > 0) {
                        for (int i = 0; i < array.length(); i++) {
                            if (array.optJSONObject(i) != null) {
                                if (array.optJSONObject(i).optBoolean("is_call")) {
                                    JSONObject object = array.optJSONObject(i);
                                    if (object != null) {
                                        object.remove("is_call");
                                        mSocket.emit("leave_call", object, new Ack() {
                                            @Override
                                            public void call(Object... args) {
                                            }
                                        });
                                        array.remove(i);
                                    }
                                } else if (array.optJSONObject(i).optBoolean("is_video_call")) {
                                    JSONObject object = array.optJSONObject(i);
                                    if (object != null) {
                                        object.remove("is_video_call");
                                        mSocket.emit("stop_video_call", object);
                                        array.remove(i);
                                    }
                                } else if (array.optJSONObject(i).optBoolean("is_audio_call")) {
                                    JSONObject object = array.optJSONObject(i);
                                    if (object != null) {
                                        object.remove("is_audio_call");
                                        mSocket.emit("stop_audio_call", object);
                                        array.remove(i);
                                    }
                                } else if (array.optJSONObject(i).optBoolean("is_screen_share")) {
                                    JSONObject object = array.optJSONObject(i);
                                    if (object != null) {
                                        object.remove("is_screen_share");
                                        mSocket.emit("stop_screen_sharing", object);
                                        array.remove(i);
                                    }
                                }
                            }
                        }
                    }
                    // keep the entries that were not sent
                    sharedPreferences.edit().putString("offline_video_audio_screen_share", array.toString()).apply();
                }
            } else {
                // nothing queued, clear the stored value
                sharedPreferences.edit().putString("offline_video_audio_screen_share", "").apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkAndAddTheJoinVideoCall() {
        try {
            // The caller view is notified on its own. The video, audio and screen share branches
            // below are exclusive, and video is checked first.
            if ((Helper.isInCall || Helper.getInstance().isMyServiceRunning(NewCallService.class, getApplicationContext())) && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(10).sendToTarget();
            }
            // The video branch fires on either the in-call flag or a running service. The audio
            // and screen share branches need both their flag and a running service.
            if (Helper.isInCall || Helper.getInstance().isMyServiceRunning(VideoCallingService.class, getApplicationContext())) {
                if (HandlerHolder.videoCallViewer != null) {
                    HandlerHolder.videoCallViewer.obtainMessage(10).sendToTarget();
                }
            } else if (Helper.isInAudioCall && Helper.getInstance().isMyServiceRunning(AudioCallingService.class, getApplicationContext())) {
                if (HandlerHolder.audioCallViewer != null) {
                    HandlerHolder.audioCallViewer.obtainMessage(10).sendToTarget();
                }
            } else if (Helper.isScreenShare && Helper.getInstance().isMyServiceRunning(ScreenSharingService.class, getApplicationContext())) {
                if (HandlerHolder.screenShareViewer != null) {
                    HandlerHolder.screenShareViewer.obtainMessage(10).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void checkAndGetTheDataFromServer() {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
            }
            getTheDataFromServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getTheDataFromServer() {
        try {
            // Contacts are fetched before messages, so users exist locally when their messages are
            // stored.
            getTheWorkspaceContacts();
            getTheWorkspaceMessages();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // This thread starts even when the requests above threw. Message 1137 goes out about five
        // seconds later.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5 * 1000);
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler.obtainMessage(1137).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }


    private void getTheWorkspaceMessages() {
        try {
            JSONObject object = new JSONObject();
            object.put("limit", 50);
            object.put("token", sharedPreferences.getString("multidency_token", ""));
            object.put("user_id", loginUserID);
            object.put("device_type", 3);
            JSONObject jsonObject = ApiHelper.getInstance().requestServer(getBaseContext(), object, Api.ApiGetMessages());
            updateUI(jsonObject);
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    /**
     * Returns true only when the table call reports success. A null response, a failed response or
     * an empty message list returns false.
     */
    public boolean updateUI(JSONObject serverResponse) {
        boolean flag = false;
        try {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(getApplicationContext());
            }
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP",
                        MODE_PRIVATE);
            }
            if (serverResponse != null && serverResponse.getBoolean("success")) {
                // This local array hides the static jsonArray field. The field is not touched
                // here.
                JSONArray jsonArray = serverResponse.getJSONArray("messages");
                is_matched = false;
                if (jsonArray.length() > 0) {
                    if (ChatActivity.receiverId != null && !ChatActivity.receiverId.trim().isEmpty()) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // ChatActivity.entity_type is 1 or 2, while a message's is_group is 0
                            // or 1, so one is subtracted before comparing as strings. For example,
                            // entity_type "2" matches is_group "1". A non-numeric entity_type
                            // makes parseInt throw, the exception is caught, and false is
                            // returned.
                            if (ChatActivity.entity_type != null && jsonArray.optJSONObject(i).optString("is_group")
                                    .equals(String.valueOf(Integer.parseInt(ChatActivity.entity_type) - 1))) {
                                if (ChatActivity.receiverId.equals(jsonArray.optJSONObject(i).optString("sender_id")) ||
                                        ChatActivity.receiverId.equals(jsonArray.optJSONObject(i).optString("receiver_id"))) {
                                    is_matched = true;
                                }
                            }
                        }
                    }
                    bulk = false;
                    // Fewer than 40 messages go through the incremental update and the UI is
                    // notified. At 40 or more the bulk restore path runs and no message is sent
                    // from here.
                    if (jsonArray.length() < 40) {
                        flag = conversationTable.updateOfflineMessages(jsonArray, false, false);
                        if (flag) {
                            if (HandlerHolder.mainActivityUiHandler != null) {
                                JSONObject object = new JSONObject();
                                object.put("is_matched", is_matched);
                                HandlerHolder.mainActivityUiHandler.obtainMessage(2, object).sendToTarget();
                            } else if (HandlerHolder.applicationHandler != null) {
                                HandlerHolder.applicationHandler.obtainMessage(16).sendToTarget();
                            }
                        }
                    } else {
                        bulk = true;
                        flag = conversationTable.restoreOfflineMessages(jsonArray, false, 0, is_matched, true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    private void getTheWorkspaceContacts() {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", loginUserID);
            JSONObject jsonObject = ApiHelper.getInstance().requestServer(getBaseContext(), object, Api.ApiGetSocketContacts());
            getContacts(jsonObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getContacts(JSONObject jsonObject) {
        try {
            if (jsonObject != null && jsonObject.optBoolean("success")) {
                JSONArray array = jsonObject.optJSONArray("data");
                if (usersTable == null) {
                    usersTable = UsersTable.getInstance(getApplicationContext());
                }
                if (array != null && array.length() > 0) {
                    // add contacts to local db
                    if (Build.VERSION.SDK_INT >= 23) {
                        usersTable.addUserWithBlukInsertBulk(array);
                    } else {
                        usersTable.addUserWithBlukInsert(array);
                    }
                    // Duplicate cleanup runs on a new thread, only after contacts were inserted.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getTheDuplicateUserIds();
                        }
                    }).start();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void getTheDuplicateUserIds() {
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getApplicationContext());
        }
        try {
            List<JSONObject> list = conversationTable.getDuplicateUserIds();
            if (list != null && list.size() > 0) {
                JSONArray array = new JSONArray(list);
                if (array.length() > 0) {
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        // Each row holds a user_id and its id_count, which are passed through
                        // together.
                        conversationTable.removeDuplicateUserIds(jsonObject.optString("user_id"), jsonObject.optInt("id_count"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkAndUpdateWorkspaceData() {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            }
            removeTheDataWithWorkspaceIds();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    public void removeTheDataWithWorkspaceIds() {
        // remove the data that carries workspace ids
        try {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(getApplicationContext());
            }
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(getApplicationContext());
            }
            if (groupsTable == null) {
                groupsTable = GroupsTable.getInstance(getApplicationContext());
            }
            if (planTable == null) {
                planTable = PlanTable.getInstance(getApplicationContext());
            }
            // All workspace-tagged data is removed: messages, users, groups, group members, then
            // plan data.
            conversationTable.removeTheMessagesTableDatas();
            usersTable.removeTheWorkspaceIdUserss();
            groupsTable.removeTheGroupDataWorkspaceIds();
            groupsTable.removeTheGroupMembersDataWorkspaceIds();
            planTable.removeThePlanDataworkspaceIds();
            // The UI refresh (message 1137) is sent about a second after the removals, off the
            // calling thread.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1000);
                        if (HandlerHolder.newmessageUiHandler != null) {
                            HandlerHolder.newmessageUiHandler.obtainMessage(1137).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
