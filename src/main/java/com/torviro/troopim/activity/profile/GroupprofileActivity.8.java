package com.torviro.troopim.activity.profile;

import android.content.SharedPreferences;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.adapter.GroupMembersAdapter;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.socket.AppSocket;
import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group profile screen with five tabs; it also receives socket events and forwards them to the
 * handlers in HandlerHolder.
 */
public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {

    ConversationTable conversationTable;
    public static int GROUP_EDIT_ACTION = 0;


    private Socket mSocket;




    SharedPreferences sharedPreferences;

    TabLayout tabLayout;

    TextView tabOne;
    TextView tabTWo;
    TextView tabThree;
    TextView tabFour;
    TextView tabFive;


    List<Contact> membersList = new ArrayList<>();


    GroupMembersAdapter groupMembersAdapter;

    TextView count_members;

    boolean updating_group = false;

    int width = 0;


    /**
     * Requires tabLayout to already hold at least five tabs, since getTabAt returns null for a
     * missing index.
     */
    private void createTabIcons() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // 80 dp in pixels, e.g. 160 px at density 2.0; applied to every custom tab.
        width = (int) Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabOne.setText(getString(R.string.Info));
        tabOne.setWidth(width);
        tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        tabLayout.getTabAt(0).setCustomView(tabOne);

        View tabView = LayoutInflater.from(this).inflate(R.layout.custom_tab_new, null);
        tabTWo = tabView.findViewById(R.id.tab_name);

        count_members = tabView.findViewById(R.id.count_members);

        // With an empty or null member list the count keeps its layout default.
        if (membersList != null && membersList.size() > 0) {

            count_members.setText(Helper.getInstance().getThecountMembers(membersList.size()));

        }

        // The leading spaces are part of the label.
        tabTWo.setText("  Users");
        tabView.setMinimumWidth(width);
        tabLayout.getTabAt(1).setCustomView(tabView);

        tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabThree.setText(getString(R.string.Logs));
        tabThree.setWidth(width);
        tabLayout.getTabAt(2).setCustomView(tabThree);

        tabFour = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabFour.setText(getString(R.string.Settings));
        tabFour.setWidth(width);
        tabLayout.getTabAt(3).setCustomView(tabFour);

        tabFive = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabFive.setText(getString(R.string.Files));
        tabFive.setWidth(width);
        tabLayout.getTabAt(4).setCustomView(tabFive);

    }




    @Override
    protected void updateTheUserProfilePic(String userId, String userPic) {
        try {
            if (userId != null && !userId.isEmpty() && userPic != null && !userPic.isEmpty())
                if (membersList != null && membersList.size() > 0) {
                    for (int i = 0; i < membersList.size(); i++) {
                        // Every matching member is updated, not just the first; the adapter is
                        // notified with the member as payload.
                        if (membersList.get(i).getUserId().equals(userId)) {
                            membersList.get(i).setUserPic(userPic);
                            if (groupMembersAdapter != null)
                                groupMembersAdapter.notifyItemChanged(i, membersList.get(i));
                        }
                    }
                }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateMessageIfAlreadySent(JSONObject messageResponse) {


        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(GroupprofileActivity.this);
        }
        conversationTable.updateMessageSent(messageResponse);

        try {
            // Strips this device's prefix (device_id followed by uuid_number) to get the local
            // message id, e.g. prefix "A7" turns "A7123" into "123".
            String message_id = messageResponse.optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), "");
            JSONObject dataObject = new JSONObject();
            dataObject.put("message_id", messageResponse.optString("message_id"));
            dataObject.put("device_id", message_id);
            // Handler codes used here (8, 9, 10, 11, 12, 16, 17, 74) must match what the receiving
            // handlers switch on.
            addMessageInRecent(dataObject, 74);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void getmissingMessagesFromServer(JSONArray responseData) {
        // Missing messages are stored off the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(GroupprofileActivity.this);
                }
                conversationTable.addMissingMessages(responseData, false, 0, true);

            }
        }).start();
    }

    @Override
    protected void updateDndUserList(JSONObject message) {
        try {
            // The same message object is marked updated, posted to the handler and passed to the
            // background thread.
            message.put("updated", true);
            addMessageInRecent(message, 16);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // 0 marks a DND update, 1 an online update.
                    updateTheAvailableList(message, 0);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateOnlineUserList(JSONObject message) {
        try {
            message.put("updated", true);
            addMessageInRecent(message, 17);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTheAvailableList(message, 1);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void socketUserAvailableStatus(JSONObject message) {
        try {
            if (HandlerHolder.newmessageUiHandler != null)
                HandlerHolder.newmessageUiHandler.obtainMessage(32).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    protected void updateRecentPageUnreadCount(JSONArray argsData) {
        if (HandlerHolder.newmessageUiHandler != null)
            HandlerHolder.newmessageUiHandler.obtainMessage(45, argsData).sendToTarget();
    }

    public void socketConnection() {
        try {
            // On failure mSocket keeps its previous value.
            mSocket = ((AppSocket) getApplication()).getSocket(AppSocket.loginUserID, 6, socketconnectHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectToSocket() {
        socketConnection();
    }


    @Override
    public void socketOnMessageSent(String messageDeviceID, String messageServerID, boolean valid, String time, String message, int read, int delivered, String arguments) {
        // The sent flag is passed as 0 here and in the recent-list payload.
        updateMessageAsSent(messageDeviceID, messageServerID, 0, time, message, read, delivered);
        {
            try {
                JSONObject sentMessageData = new JSONObject();
                sentMessageData.put("deviceMsgId", messageDeviceID);
                sentMessageData.put("messageId", messageServerID);
                sentMessageData.put("sent", 0);
                sentMessageData.put("created_at", time);
                sentMessageData.put("attachment", message);
                sentMessageData.put("read", read);
                sentMessageData.put("delivered", delivered);
                addMessageInRecent(sentMessageData, 8);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void socketOnMessageDelivered(String messageToken, int messageNumber, JSONObject args, String argsOnly) {

        // is_delivered_to_all defaults to 0 when absent.
        updateMessageStatusDelivered(messageToken, args.optInt("is_delivered_to_all"));
        try {
            JSONObject sentMessageData = new JSONObject();
            sentMessageData.put("messageId", messageToken);
            sentMessageData.put("is_delivered_to_all", args.optInt("is_delivered_to_all"));
            sentMessageData.put("useri_id", argsOnly);
            addMessageInRecent(sentMessageData, 9);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void socketOnMessageSeen(String tempMessageId, int messageID, JSONObject args, String oppositeUserID) {
        // is_read_by_all defaults to 0 when absent.
        updateMessageStatusRead(tempMessageId, args.optInt("is_read_by_all"));
        try {

            JSONObject sentMessageData = new JSONObject();
            sentMessageData.put("messageId", tempMessageId);
            sentMessageData.put("is_read_by_all", args.optInt("is_read_by_all"));
            addMessageInRecent(sentMessageData, 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void updateMessageStatus(final String messageIds, final int conversationId,
                                    final int limit, final int seen_by, final int sender_id, final String date) {
        try {
            conversationTable.updateSeenStatus(messageIds, conversationId,
                    limit, false, seen_by, sender_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public void socketOnMessageReceived(long lMessageId, boolean valid, String sender_id, String receiver_id, int stringDeviceMessageId) {
        try {
            // Set before the message is looked up and acknowledged.
            updating_group = true;
            addNewMessage(String.valueOf(lMessageId), true, sender_id);
            JSONObject receievedMesage = new JSONObject();
            receievedMesage.put("devMsgId", lMessageId);
            receievedMesage.put("val", valid);
            // The device message id is sent under the key is_duplicate, so addMessageInRecent
            // forwards it to the conversation handler only when that value is 1.
            receievedMesage.put("is_duplicate", stringDeviceMessageId);
            addMessageInRecent(receievedMesage, 11);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addMessageInRecent(JSONObject message, int type) {
        {
            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(type, message).sendToTarget();
            }
            // Only messages whose is_duplicate field is 1 also go to the conversation handler; the
            // recent-list handler gets every message when present.
            if (message.optInt("is_duplicate") == 1 && HandlerHolder.conversationHandler != null) {
                HandlerHolder.conversationHandler.obtainMessage(type, message).sendToTarget();
            }
        }
    }

    @Override
    public void sendSeenStatus(String tempMessageId, int conversationId, String sender_id, int messageType, String group_id) {

        // Messages of type 27 get no read receipt.
        if (messageType == 27) {
            return;
        }

        try {
            JSONObject sendData = new JSONObject();
            // On a fresh JSONObject this reads as 0, so the else branch builds the payload and
            // sets is_group to 0.
            if (sendData.optInt("is_group") == 1) {
                if (tempMessageId == null) {
                    sendData.put("receiver_id", sender_id);
                    sendData.put("group_id", group_id);
                } else {
                    sendData.put("message_id", tempMessageId);
                    sendData.put("receiver_id", sender_id);

                }
                sendData.put("is_group", 1);
            } else {
                if (tempMessageId == null) {
                    sendData.put("sender_id", group_id);
                    sendData.put("receiver_id", sender_id);
                } else {
                    sendData.put("message_id", tempMessageId);
                }
                sendData.put("is_group", 0);
            }
            // The read receipt is emitted only when the network, the socket object and
            // Helper.socket_conneted all report connected; otherwise the id is queued in
            // preferences.
            if (Helper.getConnectivityStatus(this) && mSocket != null && mSocket.connected() && Helper.socket_conneted) {
                mSocket.emit("message_read", sendData);
                conversationTable.updateAllMessagesAsSeenBySelf(group_id, sendData.optInt("is_group") + 1, sender_id);
            } else {
                if (tempMessageId != null) {
                    // offline: remember the message id so its seen status can be sent later
                    String type1 = "";
                    int type2 = 0;
                    JSONArray mArray = new JSONArray();
                    SharedPreferences.Editor editor = null;
                    editor = sharedPreferences.edit();
                    // The queue is stored as a JSON array string; a missing, blank or literal
                    // "null" value is reset to "[]" before use.
                    if (sharedPreferences.getString("offline_unread_messages_id_list", "") == null || sharedPreferences.getString("offline_unread_messages_id_list", "").trim().isEmpty() || sharedPreferences.getString("offline_unread_messages_id_list", "").equals("null")) {
                        editor.putString("offline_unread_messages_id_list", mArray.toString()).apply();
                    } else {
                        type1 = sharedPreferences.getString("offline_unread_messages_id_list", "");
                        if (type1 == null || type1.trim().isEmpty() || type1.trim().equals("null")) {
                            editor.putString("offline_unread_messages_id_list", mArray.toString()).apply();
                        } else {
                            mArray = Helper.getInstance().stringToJsonArray(type1);
                        }
                    }
                    // An id is appended only if it is not already in the array, so repeated
                    // offline reads of one message queue it once.
                    if (mArray != null && mArray.length() > 0) {
                        type2 = 1;
                        for (int i = 0; i < mArray.length(); i++) {
                            if (mArray.get(i).toString().equals(tempMessageId)) {
                                type2 = 0;
                                break;
                            }
                        }
                    } else {
                        type2 = 1;
                    }

                    if (type2 != 0) {
                        mArray.put(tempMessageId);
                    }
                    // Written back every time, including when nothing was added.
                    editor.putString("offline_unread_messages_id_list", mArray.toString()).apply();
                }
            }

            // Posted from a background thread after 150 ms, whether the receipt was emitted or
            // queued, so the recent list marks the message read by all either way.
            if (tempMessageId != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(150);
                            try {
                                JSONObject sentMessageData = new JSONObject();
                                sentMessageData.put("messageId", tempMessageId);
                                sentMessageData.put("is_read_by_all", 1);
                                addMessageInRecent(sentMessageData, 10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void addNewMessage(String msgid, boolean valid, String sender_id) {
        ChatMessage message;
        if (conversationTable != null) {
            message = conversationTable.getMessageByUserAndMessageId(sender_id, msgid, 2, valid, "", false, false, AppSocket.loginUserID);
            // A null, blank, "null" or "0" message id means the message has no server id yet, so
            // no delivery receipt is sent.
            if (message != null && message.getMsgId() != null && !message.getMsgId().trim().isEmpty() && !message.getMsgId().equals("null") && !message.getMsgId().trim().equals("0")) {
                sendDeliveryStatus(message.getMsgId(), message.getEntityType(), AppSocket.loginUserID, message.getMessageType());
            }
        }

    }

    @Override
    public void sendDeliveryStatus(String msgId, int conversationId, String sender_id, int messageType) {
        // Messages of type 27 get no delivery receipt.
        if (messageType == 27) {
            return;
        }
        try {
            if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                // Ids of "0" are not acknowledged.
                if (msgId != null && !msgId.equals("0")) {
                    JSONObject args = new JSONObject();
                    args.put("message_id", msgId);
                    args.put("receiver_id", AppSocket.loginUserID);
                    mSocket.emit("message_delivered", args);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void socketOnMessageSendingError(JSONObject eventExtraArgs) {
        if (eventExtraArgs != null) {
            try {
                String messageDeviceID = eventExtraArgs.optString("android_dev_msg_id");
                String deviceID = sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
                // Only messages sent from this device carry its prefix; others are left in the
                // database.
                if (messageDeviceID.contains(deviceID)) {
                    removeTheMessagFromDb(messageDeviceID.replace(deviceID, ""));
                }
                // For entity 2 the group is re-fetched, and an inactive group is handled as
                // deleted.
                if (eventExtraArgs.optInt("entity") == 2) {
                    JSONObject args = new JSONObject();
                    args.put("user_id", AppSocket.loginUserID);
                    args.put("group_id", eventExtraArgs.optString("receiver_id"));
                    JSONObject result = ApiHelper.getInstance().requestServer(GroupprofileActivity.this, args, Api.ApiGetGroupData());
                    getTheGroupData(result);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void removeTheMessagFromDb(String deviceMessageID) {
        if (conversationTable == null) {
            conversationTable = new ConversationTable(GroupprofileActivity.this);
        }
        conversationTable.removeTheMessagesFromDbbyId(deviceMessageID);
    }

    private void getTheGroupData(JSONObject result) {
        try {
            if (result != null) {
                JSONObject groupData = result.optJSONObject("group_data");
                // Only is_active 0 triggers deletion; any other value leaves the group as it is.
                if (groupData.optInt("is_active") == 0) {
                    onGroupDeleted(groupData.optString("group_id"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void socketOnUserTyping(String sender_id, String group_id, boolean sender_name, int chatType) {
        try {

            if (HandlerHolder.newmessageUiHandler != null) {
                JSONObject triggertyping = new JSONObject();
                triggertyping.put("entity_id", sender_id);
                triggertyping.put("entity", chatType);
                triggertyping.put("status", sender_name);
                triggertyping.put("text", group_id);
                HandlerHolder.newmessageUiHandler.obtainMessage(82, triggertyping).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onGroupUpdated(String receiver_id, int Event, JSONObject updatedValue) {

        // Events 1 and 2 update name or avatar in the recent list, 9 is routed to whichever
        // handler exists, and every other event reloads the profile.
        if (Event == 1 || Event == 2) {
            try {
                JSONObject updatedGroupData = new JSONObject();
                updatedGroupData.put("entity_id", receiver_id);
                if (Event == 1) {
                    updatedGroupData.put("group_name", updatedValue.optString("group_name"));
                } else if (Event == 2) {
                    updatedGroupData.put("group_avatar", updatedValue.optString("group_avatar"));
                }
                updatedGroupData.put("payload", Event);
                addMessageInRecent(updatedGroupData, 12);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (Event == 9) {
            // The application handler is used only when the recent-list handler is not registered.
            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(15).sendToTarget();
            } else if (HandlerHolder.applicationHandler != null) {
                HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
            }
        } else {
            setGroupProfile(0);
        }
    }


    @Override
    protected void onCreateNewGroup(String args) {
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(67, args).sendToTarget();
        }
    }


    /**
     * The request code is kept in a static field, shared by all instances, before the background
     * update starts.
     */
    public void updateGroup(int requestCode) {
        GROUP_EDIT_ACTION = requestCode;
        Helper.getInstance().openProgress(GroupprofileActivity.this);
        new Thread(interfaceUpdateGroup).start();
    }

}
