package com.torviro.troopim.activity.profile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.service.ServiceOfflineMesssages;
import com.torviro.troopim.socket.AppSocket;
import io.socket.client.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group profile screen. It handles group edit responses, tab and page changes, clicks, touches and
 * permission dialog actions.
 */
public class GroupprofileActivity extends BaseActivity
        implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener, PermissionDialog.DialgActionsListener, View.OnTouchListener {

    /**
     * Static, so every instance shares it. groupUpdatedResponse branches on it: 2 reloads the
     * avatar, 3 deletes the group's messages and the group, 5 deletes only the group, and 6 skips
     * all action handling. Set it before sending the request whose response is expected.
     */
    public static  int GROUP_EDIT_ACTION = 0;

    private Socket mSocket;

    ConversationTable conversationTable;
    SharedPreferences sharedPreferences;
    ImageView  groupPhoto;

    String path;
    boolean is_available =false;


    JSONArray  selectedMembersArray = new JSONArray();
    String selectedGroupMembers;

    JSONObject get_videoCall_object = new JSONObject();

    JSONObject get_audioCall_object = new JSONObject();
    boolean is_serverupdateCalled = false;


    /* Handles the server response to a group edit action */
    public void groupUpdatedResponse (final JSONObject jsonObject) {
        // The response may arrive off the main thread, while toasts, Glide loading into groupPhoto
        // and progress detach need the UI thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getBoolean throws when "success" is missing. The catch below then skips
                    // every toast, but the cleanup after it still runs.
                    if (jsonObject !=null && jsonObject.getBoolean("success")) {
                        if (jsonObject.has("message"))
                            showToast(jsonObject.optString("message"));

                        // optString never returns null. The checks filter an empty value and the
                        // text "null" that a JSON null yields. optInt gives 0 for a non-numeric
                        // value.
                        if (jsonObject.optString("is_orange_group") !=null && !jsonObject.optString("is_orange_group").trim().isEmpty()
                                && !jsonObject.optString("is_orange_group").equals("null")) {
                            conversationTable.updateTheOrangeGroup(jsonObject.optInt("is_orange_group"), jsonObject.optString("group_id"));
                        }

                        if (GROUP_EDIT_ACTION != 6) {
                            if (GROUP_EDIT_ACTION == 2) {
                                newAvatarPath = jsonObject.optString("group_avatar");
                                if (newAvatarPath !=null && !newAvatarPath.trim().isEmpty()
                                        && !newAvatarPath.equals("null")) {
                                    Glide.with(getApplicationContext()).load(Helper.getInstance().getProfilePath(getApplicationContext(),
                                            newAvatarPath))
                                            .asBitmap()
                                            .listener(new RequestListener<String, Bitmap>() {
                                                @Override
                                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                                    // Clears the background so no colour from an earlier
                                                    // image stays behind the error drawable.
                                                    groupPhoto.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                                            R.color.transparent));
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                    // Palette is generated synchronously here. Returning
                                                    // false in both callbacks leaves Glide to set the
                                                    // bitmap or the error drawable itself.
                                                    onPalette(Palette.from(resource).generate());
                                                    return false;
                                                }

                                                public void onPalette(Palette palette) {
                                                    if (null != palette) {
                                                        // Alpha 0 makes the fallback fully transparent when
                                                        // no dominant swatch is found, whatever the RGB
                                                        // parts are.
                                                        groupPhoto.setBackgroundColor(palette.getDominantColor(Color.argb(0, Color.red(Color.RED),
                                                                Color.green(Color.GREEN), Color.green(Color.BLUE))));
                                                    }
                                                }
                                            })
                                            .crossFade()
                                            .error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar))
                                            .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(groupPhoto);
                                    // Marks that the group now has a server avatar.
                                    is_available = true;
                                } else {
                                    // No avatar on the server, so the stored path and the
                                    // availability flag are reset together.
                                    path = "";
                                    is_available = false;
                                }
                            } else if (GROUP_EDIT_ACTION == 3) {

                                /* delete  the group*/
                                conversationTable.deleteMessagesOfGroup(groupId);
                                conversationTable.deleteTheGroup(groupId);

                                JSONObject dataObj = new JSONObject();
                                dataObj.put("entity_id", groupId);
                                if (HandlerHolder.applicationHandler != null)
                                    HandlerHolder.applicationHandler.obtainMessage(14,dataObj).sendToTarget();

                                // Sleeps 800 ms off the UI thread, so this runnable finishes and
                                // the progress detach below runs before navigation home starts.
                                java.lang.Thread thread1 = new java.lang.Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            java.lang.Thread.sleep(0 + 800);
                                            Navigation.getInstance().home(GroupprofileActivity.this,0,false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread1.start();
                                /* delete the group*/
                            } else if (GROUP_EDIT_ACTION == 5) {
                                /* delete  the group*/
                                conversationTable.deleteTheGroup(groupId);

                                JSONObject dataObj = new JSONObject();
                                dataObj.put("entity_id", groupId);
                                if (HandlerHolder.applicationHandler != null)
                                    HandlerHolder.applicationHandler.obtainMessage(14,dataObj).sendToTarget();

                                java.lang.Thread thread2 = new java.lang.Thread(new Runnable() {
                                    public void run() {
                                        try {
                                            java.lang.Thread.sleep(0 + 800);
                                            Navigation.getInstance().home(GroupprofileActivity.this,0,false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                thread2.start();
                            }




                        }
                    } else if (jsonObject !=null) {

                        // getString throws if "message" is absent. That is caught, and cleanup
                        // still runs.
                        ToastUtil.getInstance().showToast(GroupprofileActivity.this, jsonObject.getString("message"));

                    }  else {
                        ToastUtil.getInstance().showToast(GroupprofileActivity.this, getString(R.string.Fail_to_perform_action));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Runs after the try/catch, so member selections are cleared and progress detached
                // on success, failure and exception alike.
                if (selectedGroupMembers != null)
                    selectedGroupMembers = null;
                if (selectedMembersArray != null)
                    selectedMembersArray = new JSONArray();
                Helper.getInstance().detachProgress(GroupprofileActivity.this);
            }
        });
    }

    String groupId;

    String  newAvatarPath;


    /**
     * Returns an empty array unless encryptionType is 2. The logged-in user gets no entry. An
     * exception stops the loop, and only the entries built before it are returned.
     */
    private JSONArray getTheKeys(JSONArray membersArray){

        JSONArray return_array = new JSONArray();

        if (AppSocket.encryptionType == 2) {
            JSONObject groupDbObject = conversationTable.getTheGroupPublickey(groupId);
            try{
                for (int j = 0; j <membersArray.length(); j++) {
                    if (!membersArray.optJSONObject(j).optString("user_id").
                            equals(AppSocket.loginUserID)) {
                        JSONObject keyItemObject = new JSONObject();
                        // The group's private key is encrypted separately for each member's
                        // user_id.
                        keyItemObject.put("pk", Helper.getInstance().cryptLibEncryptMessage(
                                groupDbObject.optString("private_key"), "", 1, membersArray.optJSONObject(j).optString("user_id")));
                        keyItemObject.put("user_id", membersArray.optJSONObject(j).optString("user_id"));
                        return_array.put(keyItemObject);
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        return return_array;
    }


    /**
     * Unlike getTheKeys, this includes every member, the logged-in user too. One failing member
     * aborts the whole upload, and an empty member list sends nothing. The groupId parameter hides
     * the field of the same name.
     */
    private void createSession(JSONArray membersArray, String groupId) {
        try {

            JSONObject groupDbObject = conversationTable.getTheGroupPublickey(groupId);
            JSONArray usersArray = new JSONArray();
            for (int j = 0; j <membersArray.length(); j++) {
                JSONObject keyItemObject = new JSONObject();
                keyItemObject.put("pk", Helper.getInstance().cryptLibEncryptMessage(
                        groupDbObject.optString("private_key"), "", 1, membersArray.optJSONObject(j).optString("user_id")));
                keyItemObject.put("user_id", membersArray.optJSONObject(j).optString("user_id"));
                usersArray.put(keyItemObject);
            }
            // store the encrypted group keys on the server

            if (usersArray.length() > 0) {
                JSONObject newObject = new JSONObject();
                newObject.put("public_key", groupDbObject.optString("public_key"));
                newObject.put("group_id", groupId);
                newObject.put("keys", usersArray);
                JSONObject return_data = ApiHelper.getInstance().requestServer(this,
                        newObject, Api.ApiStoreGroupKeys());
                sendTheData (return_data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending call notification resumes at most one call, and video is checked before audio.
        if (Helper.isCallNotification) {
            if (get_videoCall_object != null && get_videoCall_object.length() > 0) {
                moveToVideoCallActivity(get_videoCall_object);
            } else if (get_audioCall_object != null && get_audioCall_object.length() > 0) {
                moveToAudioCallActivity(get_audioCall_object);
            }
        }

        // Re-registered on every resume so socket events and UI messages reach this screen and not
        // the one resumed before it.
        AppSocket.eventHandler = socketconnectHandler;
        HandlerHolder.mainActivityUiHandler =  uiHandler;

        // Records 6 as the active-screen value for AppSocket.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;

        if (HandlerHolder.previewpage != null) {
            HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
        }

        if (HandlerHolder.dummyViewerActivity != null) {
            HandlerHolder.dummyViewerActivity.obtainMessage(1).sendToTarget();
        }


        try {

            // The version check needs a connected socket. The maintenance check applies connected
            // or not. finish() keeps back navigation from returning here.
            if (mSocket != null && mSocket.connected()) {
                if (!AppSocket.version_is_ok) {
                    Navigation.getInstance().openTheUpdateActivity(this, AppSocket.appversionObject.optString("text"), AppSocket.appversionObject.optInt("type"),
                            false);
                    this.finish();

                } else if (is_serverupdateCalled){
                    Navigation.getInstance().openTheUpdateActivity(this, sharedPreferences.getString("server_under_maintenance_text",
                            ""), 2, false);
                    this.finish();
                }
            } else {
                if (is_serverupdateCalled){
                    Navigation.getInstance().openTheUpdateActivity(this, sharedPreferences.getString("server_under_maintenance_text",
                            ""), 2, false);
                    this.finish();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Runs on its own thread and fetches the table lazily, since it may still be null. Each
     * duplicate message_id is removed using its id_count.
     */
    private void removeTheduplicatesMessagesInDatabse() {
        try {

            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (conversationTable == null)
                            conversationTable = ConversationTable.getInstance(GroupprofileActivity.this);

                        List<JSONObject> messageIdList = conversationTable.getDuplicateMessageIds();
                        if (messageIdList != null && messageIdList.size() > 0) {
                            JSONArray jsonArray = new JSONArray(messageIdList);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject itemObject = jsonArray.getJSONObject(i);
                                    conversationTable.removeDuplicateMessage(itemObject.getString("message_id"), itemObject.optInt("id_count"));
                                }
                            }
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

    /**
     * startService can throw IllegalStateException when a background start is not allowed. Both
     * that case and a non-foreground app fall back to SyncThread.
     */
    public void syncOfflineMessagess() {
        try {
            boolean isRunning = Helper.getInstance().isAppForground(this);
            if (isRunning) {

                try {
                    Intent serviceIntent = new Intent(this, ServiceOfflineMesssages.class);
                    startService(serviceIntent);
                }catch (IllegalStateException e){
                    // Fallback sync on a plain thread when the service cannot be started.
                    Thread thread = new Thread(new BaseActivity.SyncThread());
                    thread.start();

                    e.printStackTrace();
                }

            } else {
                Thread thread = new Thread(new BaseActivity.SyncThread());
                thread.start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Saves the reply locally first, then emits it only if the socket is connected. Null data does
     * nothing.
     */
    private void saveAndSendTheNotificationReplyMessage(JSONObject data) {
        if (data != null) {
            try {
                if (conversationTable == null)
                    conversationTable = ConversationTable.getInstance(this);
                JSONObject messageObject = new JSONObject();

                Calendar calendar = Calendar.getInstance();
                // SimpleDateFormat's S is milliseconds, so SSSSSS pads the millisecond count to
                // six digits; 123 ms is written as 000123, not as microseconds.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                String currentTimeStamp = simpleDateFormat.format(calendar.getTime());

                int entityType = data.optInt("entity_type");

                messageObject.put("message_type", 0);
                messageObject.put("message_id", 0);
                messageObject.put("is_forward", 0);
                messageObject.put("is_forkout", 0);
                messageObject.put("sender_id", AppSocket.loginUserID);
                messageObject.put("receiver_id", data.optString("receiver_id"));
                messageObject.put("attachment", "");
                messageObject.put("is_reply", 0);
                messageObject.put("original_message_id", 0);
                messageObject.put("is_sync", 0);
                messageObject.put("is_read", 0);
                messageObject.put("is_delivered", 0);
                messageObject.put("created_at", currentTimeStamp);
                messageObject.put("updated_at", currentTimeStamp);
                messageObject.put("entity", entityType);

                boolean is_burnout_active = Helper.getInstance().getTheBurnoutUserAvailable(
                        data.optString("receiver_id"), entityType);

                // The same burnout-dependent status, 3 or 1, is later sent to the server.
                if (is_burnout_active)
                    messageObject.put("status", 3);
                else
                    messageObject.put("status", 1);


                // is_group is set only for entity types 1 and 2. Any other type leaves it absent.
                if (entityType == 1) {
                    messageObject.put("is_group", 0);
                } else if (entityType == 2) {
                    messageObject.put("is_group", 1);
                }

                messageObject.put("message", data.optString("message"));



                long messageId = conversationTable.addNewMessageText(messageObject, true,
                        AppSocket.loginUserID);


                // A non-positive id means the local insert failed, so nothing is sent, added to
                // recents or marked read.
                if (messageId > 0) {
                    JSONObject updateRecentObject = new JSONObject();
                    updateRecentObject.put("devMsgId", messageId);
                    updateRecentObject.put("val", false);
                    addMessageInRecent(updateRecentObject, 11);
                    addNewMessage(String.valueOf(messageId), false, data.optString("receiver_id"));

                    //send the Message to server
                    try {

                        if (mSocket != null && mSocket.connected()) {

                            JSONObject sendMessageObj = new JSONObject();
                            // Device message id is the local row id followed by device_id and
                            // uuid_number, e.g. 42 + "ab" + "cd" gives "42abcd".
                            String androidDevMsgId = messageId + sharedPreferences.getString("device_id", "") +
                                    sharedPreferences.getString("uuid_number", "");

                            sendMessageObj.put("sender_id", AppSocket.loginUserID);
                            sendMessageObj.put("receiver_id", data.optString("receiver_id"));
                            String encrrypted_message = "";
                            try {
                                encrrypted_message = Helper.getInstance().cryptLibEncryptMessage(
                                        data.optString("message"),
                                        Helper.getInstance().getTheEncryptionSecretKey(this, AppSocket.loginUserID,
                                                data.optString("receiver_id"), entityType, androidDevMsgId),
                                        entityType, data.optString("receiver_id"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // If encryption fails or yields empty or "null" text, the method
                            // returns after a toast. The local row above stays saved and the
                            // read-marking below is skipped.
                            if (encrrypted_message != null && !encrrypted_message.trim().isEmpty()
                                    && !encrrypted_message.trim().equals("null"))
                                sendMessageObj.put("message", encrrypted_message);
                            else {
                                showToast(getString(R.string.Cannot_encrypt_messages_to_this) + " "
                                        + (entityType == 1 ? getString(R.string.user) : getString(R.string.group)) + ".");
                                return;
                            }
                            sendMessageObj.put("message_type",0);
                            sendMessageObj.put("attachment", "");

                            if (is_burnout_active)
                                sendMessageObj.put("status", 3);
                            else
                                sendMessageObj.put("status", 1);

                            sendMessageObj.put("platform", 3);
                            sendMessageObj.put("android_dev_msg_id", androidDevMsgId);
                            sendMessageObj.put("entity",entityType);

                            SimpleDateFormat sdfGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                            String currentTime = sdfGmt.format(System.currentTimeMillis());

                            // Only the outgoing created_at goes through localTimeToIndiaTime. The
                            // stored row keeps device-local time.
                            currentTime = Helper.getInstance().localTimeToIndiaTime(currentTime);

                            sendMessageObj.put("created_at", currentTime);
                            mSocket.emit("send_message", sendMessageObj);
                        } else if (mSocket != null && !mSocket.connected()) {
                            // When disconnected it only starts a reconnect. This message is not
                            // emitted now and its local row keeps is_sync 0.
                            mSocket.connect();
                        }

                        // mark the conversation as read
                        if (Helper.getConnectivityStatus(this)
                                && mSocket != null && mSocket.connected() && Helper.socket_conneted){
                            JSONObject chatReadObj = new JSONObject();
                            chatReadObj.put("receiver_id", AppSocket.loginUserID);
                            if (entityType == 2) {
                                chatReadObj.put("group_id", data.optString("receiver_id"));
                                chatReadObj.put("is_group", 1);
                            } else if (entityType == 1) {
                                chatReadObj.put("sender_id", data.optString("receiver_id"));
                                chatReadObj.put("is_group", 0);
                            }
                            mSocket.emit("message_read", chatReadObj);
                            // updateAboveMessage is applied to one-to-one chats only.
                            if (entityType == 1) {
                                conversationTable.updateAboveMessage(data.optString("receiver_id"),
                                        data.optInt("entity_type"), AppSocket.loginUserID);
                            }
                            conversationTable.updateAllMessagesAsSeenBySelf(data.optString("receiver_id"), entityType,
                                    AppSocket.loginUserID);
                        } else if (!data.optBoolean("lollipop")) {
                            List<Integer> unreadMessages = conversationTable.getUnreadReadMessages(data.optString("receiver_id"), entityType,
                                    false, AppSocket.loginUserID);
                            JSONArray jsonArray = new JSONArray();
                            SharedPreferences.Editor edit = sharedPreferences.edit();
                            if (sharedPreferences.getString("offline_unread_messages_id_list", "") != null &&
                                    !sharedPreferences.getString("offline_unread_messages_id_list", "").trim().isEmpty() &&
                                    !sharedPreferences.getString("offline_unread_messages_id_list", "").equals("null")) {
                                String id_list = sharedPreferences.getString("offline_unread_messages_id_list", "");
                                if (id_list != null && !id_list.trim().isEmpty() && !id_list.trim().equals("null")) {
                                    jsonArray = Helper.getInstance().stringToJsonArray(id_list);
                                } else
                                    edit.putString("offline_unread_messages_id_list", jsonArray.toString()).apply();
                            } else
                                edit.putString("offline_unread_messages_id_list", jsonArray.toString()).apply();

                            for (int i = 0; i < unreadMessages.size(); i++) {
                                if (jsonArray == null || jsonArray.length() <= 0)
                                    jsonArray.put(unreadMessages.get(i));
                                else {
                                    boolean is_exist = false;
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        if (jsonArray.get(j).toString().equals(unreadMessages.get(i).toString())) {
                                            is_exist = true;
                                            break;
                                        }
                                    }
                                    if (!is_exist)
                                        jsonArray.put(unreadMessages.get(i));
                                }
                            }
                            // The list is written back even when nothing new was added.
                            edit.putString("offline_unread_messages_id_list", jsonArray.toString()).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
