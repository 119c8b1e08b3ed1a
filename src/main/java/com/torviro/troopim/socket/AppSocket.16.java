package com.torviro.troopim.socket;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.TrumpetActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.model.LocationSharingModel;

import io.socket.client.Ack;
import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {

    /**
     * Static and shared by every user of this class; checkIfLoginEmployeeisExits,
     * newTrumepetMessage and SettinContentObserver read it, so it must be set before any of them
     * runs.
     */
    public static Context context;
    public static ConversationTable conversationTable;
    public static Socket mSocket;
    public static SharedPreferences sharedPreferences;
    public static List<LocationSharingModel> activeLocationTrackingUsersList = new ArrayList<>();

    public static List<History> messageList = new ArrayList<>();
    /**
     * Empty until a user is logged in; it is compared against sender ids and sent as user_id in
     * socket and API requests.
     */
    public static String loginUserID = "";

    private void getApi(JSONObject object) {
    }

    /**
     * Loads the shared preferences on first use and returns an empty string when no base path has
     * been stored.
     */
    public String getBasePath(){
        if (sharedPreferences==null){
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP",MODE_PRIVATE);
        }
        return sharedPreferences.getString("base_path","");
    }


    /**
     * Ignores a null id, a blank id and the literal text "null", which optString can return for a
     * JSON null.
     */
    private void updateTheLocationTrackingListModel(String pending_object_id, boolean active, int status, String user_id) {
        if (pending_object_id != null && !pending_object_id.trim().isEmpty() && !pending_object_id.trim().equals("null")) {
            boolean isAvailable = false;
            if (activeLocationTrackingUsersList != null && activeLocationTrackingUsersList.size() > 0) {
                // Only the first matching entry is changed. The loop stops right after a removal,
                // so no index is read after the list shifts.
                for (int i = 0; i < activeLocationTrackingUsersList.size(); i++) {
                    if (activeLocationTrackingUsersList.get(i).getEntityId().equals(pending_object_id)) {
                        if (!active) {
                            activeLocationTrackingUsersList.remove(i);
                        } else if (active) {

                            activeLocationTrackingUsersList.get(i).setStatus(status);
                        }
                        isAvailable = true;
                        break;
                    }
                }
            }
            // An id that is not yet in the list is always added, including when active is false.
            if (!isAvailable) {
                LocationSharingModel model = new LocationSharingModel();
                model.setEntityId(pending_object_id);
                model.setEntityType(1);
                model.setStatus(status);
                model.setUserId(user_id);
                model.setUserActive(active);
                activeLocationTrackingUsersList.add(model);

            }

            try {
                // notify the map and the chat list about the tracking change
                JSONObject object = new JSONObject();
                object.put("entity_id", pending_object_id);
                object.put("entity_type", 1);
                object.put("active", active);
                object.put("status", status);
                // The map handler gets only the user and entity ids, while the chat list handler
                // gets the full tracking state.
                if (HandlerHolder.mapUiHandler != null) {
                    JSONObject object1 = new JSONObject();
                    object1.put("user_id", user_id);
                    object1.put("entity_id", pending_object_id);
                    HandlerHolder.mapUiHandler.obtainMessage(107, object1).sendToTarget();
                }

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(41, object).sendToTarget();
                }


                // The reminder alarm is cancelled and the stored tracking entry is removed on
                // every call, whether the user is becoming active or inactive.
                Helper.getInstance().cancelTheRemainderAlarm(getApplicationContext(), pending_object_id, 1, user_id, true);
                Helper.getInstance().removeTheObjectFromLocationTrackingUserArray(getApplicationContext(), pending_object_id);


                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    // The notification tag is the entity id plus "_1", so id "42" gives "42_1".
                    String tag = pending_object_id + "_" + 1;
                    Helper.getInstance().checkAndUpdateTheNotifications(getApplicationContext(), pending_object_id, tag);
                } else {
                    // The notification id is the numeric entity id plus 99999, so "42" gives
                    // 100041. A non-numeric id throws here, and the catch below only logs it.
                    Notifcationmanager.getNotifcationManager(getApplicationContext()).cancel(Integer.parseInt(pending_object_id) + 99999);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void updateBurnoutMessages(String burnout_id, String messageId) {
        try {


            // The database update and lookup run on a new thread, and results reach the UI only
            // through handler messages.
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    if (conversationTable == null) {
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }

                    // When no matching row is updated, no handler message is sent.
                    boolean isUserAvaialbleOrNot = conversationTable.updateTheBurnoutMessages(messageId, 1, burnout_id);

                    if (isUserAvaialbleOrNot) {
                        if (HandlerHolder.newmessageUiHandler != null) {

                            try {
                                History h = conversationTable.getTheUseLastMessageAfterBurnout(burnout_id, messageId, 1);
                                // Message 65 carries the last message left after the burnout.
                                // Message 15 is sent when none remains.
                                if (h != null && h.getId() != null) {
                                    HandlerHolder.newmessageUiHandler.obtainMessage(65, h).sendToTarget();
                                } else {
                                    HandlerHolder.newmessageUiHandler.obtainMessage(15).sendToTarget();

                                }


                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        } else if (HandlerHolder.newmessageUiHandler != null) {
                            HandlerHolder.newmessageUiHandler.obtainMessage(34).sendToTarget();
                        }
                    }
                }
            });
            t.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The local tables are cleared before the login user's status is checked, so the cleanup
     * happens even when the user is then sent to the login screen.
     */
    private void checkAndDeleteTheWorkspaces(JSONObject jsonObject, Context context) {
        try {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(context);
            }
            WorkspaceTable.getInstance(context);
            UsersTable usersTable = UsersTable.getInstance(context);
            GroupsTable groupsTable = GroupsTable.getInstance(context);
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            }

            conversationTable.removeTheMessagesTableData();
            usersTable.removeTheWorkspaceIdUsers();
            groupsTable.removeTheGroupDataWorkspaceId();
            groupsTable.removeTheGroupMembersDataWorkspaceId();
            boolean is = checkIfLoginEmployeeisExits();
            // An inactive login user, or any failure in the check, logs the user out.
            if (!is) {
                clearDataFromApp(context);
                Navigation.getInstance().login(context);

            } else {
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(1137).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the lookup throws, and that false makes checkAndDeleteTheWorkspaces log
     * out. It uses the static context, not a passed one.
     */
    private boolean checkIfLoginEmployeeisExits() {
        boolean is = false;
        try {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(context);
            }
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            }

            is = conversationTable.getUserActive(loginUserID);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return is;
    }

    /**
     * Requests the contact list for loginUserID and passes the response to getContactsFroServer.
     * Any failure is only logged.
     */
    public class SyncrThredContact implements Runnable {
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                JSONObject jsonObject1 = ApiHelper.getInstance().requestServer(getBaseContext(), jsonObject, Api.ApiGetSocketContacts());
                getContactsFroServer(jsonObject1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void saveKey(JSONObject jsonObject) {
    }

    private void statrtTheTimer() {
    }

    private void callApiToSErver() {
    }


    public void clearDataFromApp(Context context) {
        clearData(context);
    }

    /**
     * Only the loginStatus flag is reset; other stored keys stay. apply() writes asynchronously.
     */
    private void clearData(Context context) {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            }
            sharedPreferences.edit().putBoolean("loginStatus", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Launches MainActivity only when the app is in the background and the main activity handler
     * is not registered. Exactly one of the three call-kind extras is true.
     */
    private void moveToAudioCallActivity(Context context, JSONObject jsonObject) {
        try {
            if (!Helper.getInstance().isAppForground(context)) {//app in background
                if (HandlerHolder.mainActivityUiHandler == null) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("user_id", jsonObject.optString("user_id"));
                    intent.putExtra("share_user_id", jsonObject.optString("share_user_id"));
                    intent.putExtra("notification", true);
                    intent.putExtra("screen_share", false);
                    intent.putExtra("videocall", false);
                    intent.putExtra("audiocall", true);
                    intent.putExtra("fcmnotification", false);
                    intent.putExtra("single_notification", false);
                    intent.putExtra("share", false);
                    // Starting an activity from a non-activity context requires
                    // FLAG_ACTIVITY_NEW_TASK.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveToVideoCallActivity(Context context, JSONObject jsonObject) {
        try {
            if (!Helper.getInstance().isAppForground(context)) {//app in background
                if (HandlerHolder.mainActivityUiHandler == null) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("user_id", jsonObject.optString("user_id"));
                    intent.putExtra("share_user_id", jsonObject.optString("share_user_id"));

                    intent.putExtra("notification", true);
                    intent.putExtra("screen_share", false);
                    intent.putExtra("audiocall", false);
                    intent.putExtra("videocall", true);
                    intent.putExtra("fcmnotification", false);
                    intent.putExtra("single_notification", false);
                    intent.putExtra("share", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(intent);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveToScreenShareActivity(Context context, JSONObject jsonObject) {
        try {
            if (!Helper.getInstance().isAppForground(context)) {//app in background
                if (HandlerHolder.mainActivityUiHandler == null) {
                    Intent intent = new Intent(context, MainActivity.class);
                    intent.putExtra("user_id", jsonObject.optString("user_id"));
                    intent.putExtra("share_user_id", jsonObject.optString("share_user_id"));


                    intent.putExtra("notification", true);
                    intent.putExtra("screen_share", true);
                    intent.putExtra("audiocall", false);
                    intent.putExtra("videocall", false);
                    intent.putExtra("fcmnotification", false);
                    intent.putExtra("single_notification", false);
                    intent.putExtra("share", false);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    context.startActivity(intent);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Acts only for calltype 5 and only when the socket is connected. Otherwise nothing is asked
     * or stopped.
     */
    private void checkCallActiveOrNot(JSONObject jsonObject) {
        if (jsonObject.optInt("calltype") == 5) {
            try {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("call_id", jsonObject.optString("call_id"));
                    jsonObject1.put("user_id", loginUserID);
                    // The ack runs on the socket's thread, and the services are reached only
                    // through their handlers.
                    mSocket.emit("get_call_participants", jsonObject1, new Ack() {
                        @Override
                        public void call(Object... args) {
                            if (args != null && args != null && args.length > 0) {
                                // A first ack argument that is present makes every running service
                                // receive message 1.
                                if (args[0] != null && !args[0].equals("null")) {

                                    if (HandlerHolder.notificationReceiverService != null) {
                                        HandlerHolder.notificationReceiverService.obtainMessage(1).sendToTarget();
                                    }
                                    if (HandlerHolder.ringtoneService != null) {
                                        HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();
                                    }
                                    if (HandlerHolder.forgroundService != null) {
                                        HandlerHolder.forgroundService.obtainMessage(1).sendToTarget();
                                    }
                                } else if (args[1] != null && !args[1].equals("null")) {
                                    JSONObject jsonObject = (JSONObject) args[1];
                                    // Otherwise message 1 is sent only when the participant map
                                    // has an entry for the login user with a non-zero status.
                                    if (jsonObject != null && jsonObject.has(loginUserID) && jsonObject.optJSONObject(loginUserID).optInt("status") != 0) {

                                        if (HandlerHolder.notificationReceiverService != null) {
                                            HandlerHolder.notificationReceiverService.obtainMessage(1).sendToTarget();
                                        }
                                        if (HandlerHolder.ringtoneService != null) {
                                            HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();
                                        }
                                        if (HandlerHolder.forgroundService != null) {
                                            HandlerHolder.forgroundService.obtainMessage(1).sendToTarget();
                                        }
                                    }

                                }

                            }
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void setScoketNull(){
        mSocket = null;
    }
    /**
     * Event 3 removes every listed id, event 4 removes the original message of a reply, and event
     * 5 edits a message in place. Other events are ignored.
     */
    public void updateTheTrumpetMessage(int event, JSONObject data) {
        switch (event) {
            case 3:
                JSONArray array = data.optJSONArray("message_id");
                if (array != null && array.length() > 0) {
                    if (array != null && array.length() > 0 && messageList != null && messageList.size() > 0) {
                        // Matches are collected first and removed afterwards, so the index loop
                        // over messageList never sees a shifted list.
                        List<History> removeList = new ArrayList<>();
                        for (int i = 0; i < array.length(); i++) {
                            for (int j = 0; j < messageList.size(); j++) {
                                if (messageList.get(j).messageId.equals(array.opt(i).toString())) {
                                    removeList.add(messageList.get(j));
                                }
                            }
                        }
                        if (removeList.size() > 0) {
                            for (int i = 0; i < removeList.size(); i++) {
                                messageList.remove(removeList.get(i));
                            }
                        }
                    }
                }


                break;
            case 4:
                JSONObject jsonObject = data.optJSONObject("original_message");
                if (jsonObject != null && jsonObject.has("message_id") && messageList != null && messageList.size() > 0) {
                    for (int i = 0; i < messageList.size(); i++) {
                        if (messageList.get(i).messageId.equals(jsonObject.optString("message_id"))) {
                            messageList.remove(i);
                            break;
                        }
                    }
                }


                break;
            case 5:
                if (data != null && data.has("message_id") && messageList != null && messageList.size() > 0) {
                    for (int i = 0; i < messageList.size(); i++) {
                        if (messageList.get(i).messageId.equals(data.optString("message_id"))) {
                            // Only the message text, type and edit time are replaced. The entry
                            // keeps its position in the list.
                            messageList.get(i).message = data.optString("message");
                            messageList.get(i).messageType = data.optInt("message_type");
                            messageList.get(i).edittedAt = data.optString("edited_at");
                            break;
                        }
                    }
                }

                break;
        }
    }

    public void newTrumepetMessage(final JSONObject jsonObject) {
        if (jsonObject.has("is_trumpet") && jsonObject.optInt("is_trumpet") == 1) {
            // Messages of type 27 and the user's own messages are not shown as trumpets.
            if (jsonObject.optInt("message_type") != 27 && !jsonObject.optString("sender_id").equals(loginUserID)) {

                // A message id that Helper.checkIsAvailableMessageIdOrNot reports is not added
                // again. New entries go to the front, so the newest is first.
                if (!Helper.checkIsAvailableMessageIdOrNot(jsonObject.optString("message_id"))) {
                    ConversationTable conversationTable = ConversationTable.getInstance(context);
                    History h = conversationTable.getRecentMessageByMessageId(jsonObject.optString("message_id"), false, loginUserID);
                    if (h != null) {
                        messageList.add(0, h);
                    }
                }



                if (HandlerHolder.trumpetService == null) {
                    // From Android 10 an app in the background cannot start activities, so a
                    // full-screen notification is used instead.
                    if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q) {
                        if (Helper.getInstance().isAppForground(getApplicationContext())){
                            Intent trumpetActivity = new Intent(getApplicationContext(), TrumpetActivity.class);
                            trumpetActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            trumpetActivity.putExtra("message", jsonObject.toString());
                            startActivity(trumpetActivity);
                        }else{
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                Intent intent = new Intent(context, TrumpetActivity.ShowForgroundService.class);
                                // From Android 8 a service started while the app is in the
                                // background has to be started as a foreground service.
                                startForegroundService(intent);
                            }
                            TrumpetActivity.CreateFullScreenNotification(getApplicationContext(), jsonObject);
                        }
                    }else{
                        // Below Android 10 the activity is started only when it is not already
                        // running, so a second copy is not stacked.
                        if (!Helper.getInstance().checkActivityRunning(TrumpetActivity.class, getApplicationContext())) {
                            Intent intent = new Intent(getApplicationContext(), TrumpetActivity.class);
                            intent.putExtra("message", jsonObject.toString());
                            startActivity(intent);
                        }
                    }
                } else {
                    if (HandlerHolder.trumpetService != null) {
                        // Message 8 is sent only when the trumpet view is not showing. The payload
                        // follows as message 0 one second later on a separate thread.
                        if (!TrumpetActivity.isTrumpetViewShowing) {
                            HandlerHolder.trumpetService.obtainMessage(8).sendToTarget();
                        }

                        Thread t = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1000);
                                    HandlerHolder.trumpetService.obtainMessage(0, jsonObject).sendToTarget();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        t.start();
                    }
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {

    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    /**
     * Reads the ring stream volume through AppSocket.context, so that field must be set before the
     * observer is created.
     */
    private static class SettinContentObserver extends ContentObserver {
        int previousVolume;

        public SettinContentObserver(Handler handler) {
            super(handler);
            AudioManager audio = (AudioManager) AppSocket.context.getSystemService(AUDIO_SERVICE);
            previousVolume = audio.getStreamVolume(AudioManager.STREAM_RING);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            AudioManager audio = (AudioManager) AppSocket.context.getSystemService(AUDIO_SERVICE);
            audio.getStreamVolume(AudioManager.STREAM_RING);
        }
    }
}
