package com.torviro.troopim.activity.profile;
import android.content.SharedPreferences;
import android.view.View;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.model.LocationSharingModel;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener,
        PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {


    boolean is_burnout_active = false;


    int reconnected_time_count = 0;

    ConversationTable conversationTable;


    private Socket mSocket;

    Timer calculateTimerfor30 = null;


    UsersTable usersTable;

    SharedPreferences sharedPreferences;



    String alaram_id = "";


    /**
     * The user data sits under "user". Message 44 and both follow-up calls receive it even when it
     * is null. checkandStopTheVideoAudioScreenShare does nothing in that case.
     */
    @Override
    protected void onSocketUserUpdate(JSONObject userObject) {
        if (userObject != null) {
            try {
                if (usersTable == null) {
                    usersTable = UsersTable.getInstance(GroupprofileActivity.this);
                }
                JSONObject mUserObject = userObject.optJSONObject("user");
                if (mUserObject != null) {
                    usersTable.updateTheUser(mUserObject);
                }

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(44, mUserObject).sendToTarget();
                }

                if (HandlerHolder.applicationHandler != null) {
                    HandlerHolder.applicationHandler.obtainMessage(8).sendToTarget();
                }


                checkWhichActivityOpenToUpdateUSerdata(mUserObject);

                checkandStopTheVideoAudioScreenShare(mUserObject);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkandStopTheVideoAudioScreenShare(JSONObject mUserObject) {
        if (mUserObject != null) {
            try {
                checkTheAudioandVideoCall();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Per-user and global permission changes both forward the same message 46.
     */
    @Override
    protected void onSocketPermissionUpdated(JSONObject permisionObject) {
        try {
            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(46, permisionObject).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onSocketGlobalPermissionUpdated(JSONObject permisionObject) {
        try {
            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(46, permisionObject).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void onSocketIsorangeMemberremoved(JSONObject userObject) {
        if (userObject != null) {
            try {
                if (HandlerHolder.applicationHandler != null) {
                    HandlerHolder.applicationHandler.obtainMessage(11).sendToTarget();
                }

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(48).sendToTarget();
                }


                // tell any open call / screen share view to stop sharing for the removed user
                try {
                    JSONObject mobject = new JSONObject();
                    mobject.put("share_user_id",AppSocket.loginUserID);
                    if (Helper.isConf){
                        if (HandlerHolder.videoConferenceHandler!=null){
                            HandlerHolder.videoConferenceHandler.obtainMessage(126,mobject).sendToTarget();
                        }
                    }

                    if (Helper.isInVideoPreview || Helper.isInCall){
                        if (HandlerHolder.videoCallViewer!=null){
                            HandlerHolder.videoCallViewer.obtainMessage(126,mobject).sendToTarget();
                        }
                    }

                    if (Helper.isInAudioPreview || Helper.isInAudioCall){
                        if (HandlerHolder.audioCallViewer!=null){
                            HandlerHolder.audioCallViewer.obtainMessage(126,mobject).sendToTarget();
                        }
                    }

                    if (Helper.isInScreenPreview || Helper.isScreenShare){
                        if (HandlerHolder.screenShareViewer!=null){
                            HandlerHolder.screenShareViewer.obtainMessage(126,mobject).sendToTarget();
                        }
                    }

                    // remote_user_id is added only for the call preview and caller views. The same
                    // object was already handed to the viewers above.
                    if (Helper.iscallPreview || Helper.isInCall){
                        mobject.put("remote_user_id",AppSocket.loginUserID);
                        if (HandlerHolder.callPreview!=null){
                            HandlerHolder.callPreview.obtainMessage(126,mobject).sendToTarget();
                        }

                        if (HandlerHolder.callerView!=null){
                            HandlerHolder.callerView.obtainMessage(126,mobject).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Alarms and workspace data are removed only after every open view has been told
                // to stop sharing.
                removeTheBurnoutAndLocationUserAlarams(AppSocket.loginUserID);
                removeAllTheDataRelatedWorkspaceid();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Workspace data is reloaded before the application handler is told with message 11.
     */
    @Override
    protected void onSocketIsorangeMemberAdded(JSONObject userObject) {
        if (userObject != null) {
            try {
                getTheAllDataFromWorkspaceID();
                if (HandlerHolder.applicationHandler != null) {
                    HandlerHolder.applicationHandler.obtainMessage(11).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The other party is user_id unless that is the logged-in user, otherwise entity_id. The event
     * may carry the user's own id in either field.
     */
    @Override
    protected void initPrivateChat(JSONObject prvatechat) {
        if (prvatechat != null) {
            try {


                String entityid = "";

                if (prvatechat.optString("user_id") != null && !prvatechat.optString("user_id").equals(AppSocket.loginUserID)) {
                    entityid = prvatechat.optString("user_id");
                } else {
                    if (prvatechat.optString("entity_id") != null && !prvatechat.optString("entity_id").equals(AppSocket.loginUserID)) {
                        entityid = prvatechat.optString("entity_id");
                    }
                }

                updateTheBURNlistModel(entityid, true, 2, AppSocket.loginUserID);
                NotificationHelper.getInstance().pushPrivateChatNotification(this, entityid, 1, 0);
                // An empty start count means the reminder is counted from now.
                startTheCountDownTimer("", entityid, AppSocket.loginUserID, false);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * alaram_id starts as the logged-in user and switches to whichever of entity_id or user_id
     * names someone else. The old reminder and notification are always cleared before a new end
     * alarm is set. Permission 1 schedules that alarm. Any non-zero permission keeps the list
     * entry with that status, and 0 removes it.
     */
    @Override
    protected void privateChatPermission(JSONObject permissionChatObject) {

        try {

            this.alaram_id = AppSocket.loginUserID;
            if (permissionChatObject != null && !permissionChatObject.optString("entity_id").equals(AppSocket.loginUserID)) {
                alaram_id = permissionChatObject.optString("entity_id");
            } else {
                if (!permissionChatObject.optString("user_id").equals(AppSocket.loginUserID))
                    alaram_id = permissionChatObject.optString("user_id");
            }

            Helper.getInstance().cancelTheRemainderAlarm(this, alaram_id, 1, AppSocket.loginUserID, false);

            Helper.getInstance().clearTheBurnoutNotification(alaram_id, this, false);

            if (permissionChatObject.optInt("permission") == 1) {

                setTheAlaramManager(permissionChatObject.optString("start_time"), permissionChatObject.optString("time"),alaram_id,AppSocket.loginUserID);

            }


            if (permissionChatObject.optInt("permission") != 0) {
                updateTheBURNlistModel(this.alaram_id, true, permissionChatObject.optInt("permission"), AppSocket.loginUserID);
            } else {
                updateTheBURNlistModel(this.alaram_id, false, permissionChatObject.optInt("permission"), AppSocket.loginUserID);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Each end event is handled on its own new thread, so two events arriving close together are
     * not ordered.
     */
    @Override
    protected void endPrivateChat(JSONObject endprivateChatObject) {
        if (endprivateChatObject != null) {

            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateTheBurnoutMessages(endprivateChatObject);

                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The list is replaced only when success is true. A failed response leaves it and the UI
     * untouched. An empty data array still clears the list and sends message 35.
     */
    @Override
    protected void allBurnoutUserList(JSONObject allburnoutUserList) {

        try {

            if (allburnoutUserList != null && allburnoutUserList.optBoolean("success")) {

                if (AppSocket.activeBurnOutUsersList != null) {
                    if (AppSocket.activeBurnOutUsersList.size() > 0)
                        AppSocket.activeBurnOutUsersList.clear();
                }

                JSONArray allBurnlist_array = allburnoutUserList.optJSONArray("data");

                if (allBurnlist_array != null && allBurnlist_array.length() > 0) {
                    for (int i = 0; i < allBurnlist_array.length(); i++) {
                        BurnListModel burnListModel = new BurnListModel();
                        burnListModel.setStatus(allBurnlist_array.optJSONObject(i).optInt("status"));
                        burnListModel.setUserId(AppSocket.loginUserID);


                        // Each element names the other party in user_id unless that is the
                        // logged-in user, in which case entity_id is used.
                        if (allBurnlist_array.optJSONObject(i).optString("user_id") != null && !allBurnlist_array.optJSONObject(i).optString("user_id").equals(AppSocket.loginUserID)) {
                            burnListModel.setEntityId(allBurnlist_array.optJSONObject(i).optString("user_id"));
                        } else {
                            burnListModel.setEntityId(allBurnlist_array.optJSONObject(i).optString("entity_id"));
                        }

                        burnListModel.setEntityType(1);
                        AppSocket.activeBurnOutUsersList.add(burnListModel);
                    }
                }

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(35).sendToTarget();
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Resets the reconnect count and starts a fresh Timer. A blank, null or "null" start means
     * now. The 30-second reminder is scheduled only while Helper reports time left; otherwise any
     * pending reminder is cancelled.
     */
    private void startTheCountDownTimer(String start_cpunt, String entity_id, String login_user_id, boolean isforadmin) {
        try {

            reconnected_time_count = 0;

            calculateTimerfor30 = new Timer();


            long remainder_time = -1;


            // optString turns a JSON null into the text "null", so that literal counts as missing
            // too.
            if (start_cpunt == null || (start_cpunt != null && start_cpunt.trim().isEmpty()) || (start_cpunt != null && start_cpunt.trim().equals("null")) || (start_cpunt != null && start_cpunt.trim().equals("")))
                start_cpunt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());


            remainder_time = Helper.getInstance().returnThesocnds(start_cpunt, 30L);

            if (remainder_time > 0){
                setRemaindercountDownTimer(entity_id, 1, login_user_id, isforadmin);
            }else {
                try {
                    Helper.getInstance().cancelTheRemainderAlarm(this, entity_id, 1, login_user_id, isforadmin);
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Schedules the 30-second reminder alarm, with the entity id as both the alarm id and the user
     * id.
     */
    private void setRemaindercountDownTimer(String entity_id, int entity_type, String login_user_id, boolean isforadmin) {
        try {

            Alarm alarm = new Alarm();
            alarm.setId(entity_id);
            alarm.setUserID(entity_id);
            alarm.setEntityType(entity_type);


            // The format/parse round trip drops milliseconds. Example: now 10:00:05.750 gives an
            // alarm at 10:00:35.000.
            String current_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
            Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(current_date);
            Calendar calender = Calendar.getInstance();
            calender.setTime(startDate);
            calender.add(Calendar.SECOND, 30);


            alarm.setTime(calender.getTimeInMillis());
            alarm.setAlarmActive(true);
            alarm.setRemainderTime(true);



            AlarmReceiver.setReminderAlarm(this, alarm);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local state is cleared first: both alarms are cancelled and the list entry is removed. This
     * happens even when the socket is down and nothing is emitted. The timer is stopped only when
     * the server acknowledges with success.
     */
    private void emitBurnoutEvnetToStopPrivateChat(String entity_id, String login_user_id) {

        try {

            JSONObject object = new JSONObject();
            object.put("entity_id", entity_id);

            Helper.getInstance().cancelTheRemainderAlarm(this, entity_id, 1, login_user_id, false);
            Helper.getInstance().cancleTheBurnoutOutTimeAlarm(this, entity_id, 1, login_user_id, false);
            updateTheBURNlistModel(entity_id, false, 0, login_user_id);

            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("end_private_chat", object, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            // The ack arrives on the socket thread; its first argument is cast to
                            // the result object.
                            JSONObject endOBJ = (JSONObject) args[0];

                            if (endOBJ != null) {
                                if (endOBJ.optBoolean("success")) {
                                    finishTheBurnout();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A cancelled Timer cannot be rescheduled, so the field is nulled and startTheCountDownTimer
     * creates a new one.
     */
    private void finishTheBurnout() {
        try {
            is_burnout_active = false;
            if (calculateTimerfor30 != null) {
                calculateTimerfor30.cancel();
                calculateTimerfor30 = null;
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps AppSocket.activeBurnOutUsersList in step for one entity. Null, blank or "null" ids are
     * ignored. The first match is removed when for_update is false and gets the new status when it
     * is true. The break after removal keeps the index from running past the shortened list.
     */
    private void updateTheBURNlistModel(String entity_id, boolean for_update, int status, String login_user_id) {
        if (entity_id != null && !entity_id.trim().isEmpty() && !entity_id.trim().equals("null")) {
            boolean isupdated = false;
            if (AppSocket.activeBurnOutUsersList != null) {
                if (AppSocket.activeBurnOutUsersList.size() > 0) {
                    for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                        if (AppSocket.activeBurnOutUsersList.get(i).getEntityId().equals(entity_id)) {
                            if (!for_update)
                                AppSocket.activeBurnOutUsersList.remove(i);
                            else {
                                AppSocket.activeBurnOutUsersList.get(i).setStatus(status);
                            }
                            isupdated = true;
                            break;
                        }
                    }
                }
            }


            // An unmatched id is appended even when for_update is false, as an inactive entry with
            // status 0.
            if (!isupdated) {
                BurnListModel burnListModel = new BurnListModel();

                burnListModel.setEntityId(entity_id);
                burnListModel.setEntityType(1);
                // A new entry gets status 1 or 0 from for_update, not the passed status. The UI
                // message below still carries the passed status, such as 2 from initPrivateChat.
                if (for_update)
                    burnListModel.setStatus(1);
                else
                    burnListModel.setStatus(0);
                burnListModel.setUserId(login_user_id);
                burnListModel.setUserActive(for_update);

                AppSocket.activeBurnOutUsersList.add(burnListModel);

            }

            try {
                JSONObject updateObejct = new JSONObject();
                updateObejct.put("entity_id", entity_id);
                updateObejct.put("entity_type", 1);
                updateObejct.put("active", for_update);
                updateObejct.put("status", status);

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(36, updateObejct).sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

    }


    /**
     * Saves or refreshes the persisted burnout entry for entityid and schedules the alarm that
     * ends the private chat "time" minutes after starttime. A blank or "null" start time means
     * now. Example: start 10:00:00 and time "15" give an alarm at 10:15:00, after the local-time
     * conversion.
     */
    private void setTheAlaramManager(String starttime, String time, String entityid, String logged_in_user) {

        try {

            if (starttime == null || starttime.trim().isEmpty() || starttime.trim().equals("null"))
                starttime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            // Only the parsed date goes through indiaTimeTolocalTime; the string stored in
            // preferences below keeps the unconverted start time.
            Date mystartDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Helper.getInstance().indiaTimeTolocalTime(starttime));

            JSONObject object = new JSONObject();
            JSONArray burntout_user_array = new JSONArray();
            boolean isUpdated = false;
            if (sharedPreferences != null && sharedPreferences.getString("burnout_users_array", "") != null && !sharedPreferences.getString("burnout_users_array", "").trim().isEmpty() && !sharedPreferences.getString("burnout_users_array", "").equals("null")) {
                burntout_user_array = new JSONArray(sharedPreferences.getString("burnout_users_array", ""));

                if (burntout_user_array.length() > 0) {
                    for (int i = 0; i < burntout_user_array.length(); i++) {
                        // There is no break, so every stored entry with this user_id gets the new
                        // start_time and time. optJSONObject returns the element held in the
                        // array, so these puts change the array that is written back.
                        if (burntout_user_array.optJSONObject(i).optString("user_id").equals(entityid)) {
                            object = burntout_user_array.optJSONObject(i);
                            object.put("start_time", starttime);
                            object.put("time", time);
                            isUpdated = true;
                        }
                    }
                }
            }


            if (!isUpdated) {
                object.put("user_id", entityid);
                object.put("entity_type", 1);
                object.put("start_time", starttime);
                object.put("time", time);
                object.put("privateChart", true);
                burntout_user_array.put(object);
            }

            // This is written before "time" is parsed. A non-numeric time throws there and is
            // caught, so the entry stays saved but no alarm is set.
            sharedPreferences.edit().putString("burnout_users_array", burntout_user_array.toString()).apply();


            Alarm alarm = new Alarm();
            Calendar calender = Calendar.getInstance();
            calender.setTime(mystartDate);
            // the burnout ends "time" minutes after the start time
            calender.add(Calendar.MINUTE, Integer.parseInt(time));
            alarm.setTime(calender.getTimeInMillis());
            alarm.setId(entityid);
            alarm.setUserID(entityid);
            alarm.setEntityType(1);
            alarm.setAlarmActive(true);
            alarm.setLocationTracking(false);
            alarm.setRemainderTime(false);

            AlarmReceiver.setReminderAlarm(this, alarm);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Resolves the other party the same way as privateChatPermission. It clears the notification,
     * the persisted entry and the list entry, and changes the stored messages. Both alarms are
     * cancelled last.
     */
    private void updateTheBurnoutMessages(JSONObject burnoutEndobject) {

        if (burnoutEndobject != null) {

            try {
                String entity_id = AppSocket.loginUserID;
                if (!burnoutEndobject.optString("entity_id").equals(AppSocket.loginUserID)) {
                    entity_id = burnoutEndobject.optString("entity_id");
                } else {
                    if (!burnoutEndobject.optString("user_id").equals(AppSocket.loginUserID)) {
                        entity_id = burnoutEndobject.optString("user_id");
                    }
                }

                Helper.getInstance().clearTheBurnoutNotification(entity_id, this, false);
                Helper.getInstance().removeTheObjectFromBurnoutUserArray(this, entity_id);
                updateTheBURNlistModel(entity_id, false, 0, AppSocket.loginUserID);
                changeTheBurnoutMessages(entity_id, true);

                Helper.getInstance().cancelTheRemainderAlarm(this, entity_id, 1, AppSocket.loginUserID, false);
                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(this, entity_id, 1, AppSocket.loginUserID, false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * replace_string 0 and 2 drive UI updates. Any other value only updates the message rows.
     */
    @Override
    protected void deleteMessageIdsFromDB(JSONObject delete_message, int replace_string) {
        if (delete_message != null) {
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);

            JSONArray delete_message_array = delete_message.optJSONArray("message_id");


            conversationTable.updateTheMessageStatus(delete_message_array, replace_string);

            if (HandlerHolder.newmessageUiHandler != null) {
                if (replace_string == 0) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(77, delete_message).sendToTarget();
                } else if (replace_string == 2) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(78, delete_message).sendToTarget();
                }
            }

            // The image viewer gets message 77 for both 0 and 2, while the message screen gets 77
            // or 78.
            if (HandlerHolder.imageviewHandler != null) {
                if (replace_string == 2) {
                    HandlerHolder.imageviewHandler.obtainMessage(77, delete_message).sendToTarget();
                }
                if (replace_string == 0) {
                    HandlerHolder.imageviewHandler.obtainMessage(77, delete_message).sendToTarget();
                }
            }


            // Reply objects that quote these messages are updated on a separate thread, after the
            // handlers were posted.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTheDELETEandRECALLmessages(delete_message_array, replace_string);
                }
            }).start();


            // For 2 only, notifications are rebuilt after a 2-second pause on a background thread.
            if (replace_string == 2) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(2000);
                            NotificationHelper.getInstance().sendNotifications(GroupprofileActivity.this, false, true);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }


        }
    }

    private void updateTheDELETEandRECALLmessages(JSONArray delete_message_array, int replace_string) {
        try {
            if (delete_message_array != null && delete_message_array.length() > 0) {
                for (int i = 0; i < delete_message_array.length(); i++) {
                    // toString lets numeric and string message ids both be passed as text.
                    conversationTable.updateTheReplyObject(delete_message_array.get(i).toString(), replace_string);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors updateTheBURNlistModel for location sharing. The difference is that a new entry
     * keeps the passed status, and the UI gets message 41.
     */
    @Override
    public void updateTheLocationTrackingListModel(String entity_id, boolean for_update, int status, String login_user_id) {

        if (entity_id != null && !entity_id.trim().isEmpty() && !entity_id.trim().equals("null")) {
            boolean isupdated = false;


            if (AppSocket.activeLocationTrackingUsersList != null) {
                if (AppSocket.activeLocationTrackingUsersList.size() > 0) {
                    for (int i = 0; i < AppSocket.activeLocationTrackingUsersList.size(); i++) {
                        if (AppSocket.activeLocationTrackingUsersList.get(i).getEntityId().equals(entity_id)) {
                            if (!for_update)
                                AppSocket.activeLocationTrackingUsersList.remove(i);
                            else {
                                AppSocket.activeLocationTrackingUsersList.get(i).setStatus(status);
                            }
                            isupdated = true;
                            break;
                        }
                    }
                }
            }


            if (!isupdated) {
                LocationSharingModel locationSharingModel = new LocationSharingModel();

                locationSharingModel.setEntityId(entity_id);
                locationSharingModel.setEntityType(1);
                locationSharingModel.setStatus(status);
                locationSharingModel.setUserId(login_user_id);
                locationSharingModel.setUserActive(for_update);

                AppSocket.activeLocationTrackingUsersList.add(locationSharingModel);

            }


            try {
                JSONObject updateObejct = new JSONObject();
                updateObejct.put("entity_id", entity_id);
                updateObejct.put("entity_type", 1);
                updateObejct.put("active", for_update);
                updateObejct.put("status", status);

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(41, updateObejct).sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }


}
