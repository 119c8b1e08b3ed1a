/*
 * Subclasses give the layout and the handler for each event; this class turns socket payloads, a
 * JSONArray or a JSONObject depending on the event code, into those calls. Changes that other
 * screens must see are posted as numbered messages to the static handlers in HandlerHolder, each
 * checked for null because no screen may have registered one. Persistent state is spread over the
 * preferences file com.torviro.troopim_SP, ConversationTable, UsersTable, GroupsTable and
 * AppSocket's static fields. Incoming calls are not run here but handed to MainActivity as intent
 * extras.
 */
package com.torviro.troopim.activity.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.ServiceOfflineMesssages;
import com.torviro.troopim.service.ServiceOfflineMesssagesOreo;
import com.torviro.troopim.service.ServiceSyncContacts;
import com.torviro.troopim.service.ServiceSyncContactsOreo;
import com.torviro.troopim.socket.AppSocket;
import com.torviro.troopim.socket.SocketConstants.SocketEvents;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A screen that lives on the app's socket. onCreate shows setView(), then runs initViews(),
 * handleIntent() and connectToSocket(). socketHandler hands each socket event that AppSocket
 * reports to the screen's method for it; the screen implements them. The shared steps (syncs,
 * call hand-over to the home screen, availability, burnout and tracking data, and telling the
 * open group views) are here.
 */
public abstract class BaseActivity extends AppBaseCompactActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires super.onCreate before setContentView.
        super.onCreate(savedInstanceState);
        setContentView(setView());
        // the intent names what the views show (GroupprofileActivity's group), so it is read first
        handleIntent();
        initViews();
        // Runs last, once the views exist, so whatever the subclass starts here finds them
        // initialised.
        connectToSocket();
    }

    /**
     * Returns the layout resource id given to setContentView.
     */
    public abstract int setView();

    /**
     * Runs after handleIntent, so the intent's data can be used while binding views.
     */
    public abstract void initViews();

    public abstract void handleIntent();

    public abstract void connectToSocket();

    // ---- socket events, in the codes of SocketConstants

    @SuppressLint("HandlerLeak")
    public Handler socketHandler = new Handler() {
        // The no-argument Handler binds to the looper of the thread that builds the activity, the
        // main thread, so every handler below runs on the UI thread.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // A payload of an unexpected type fails its cast with ClassCastException, caught
            // below, so one bad event is printed and dropped without stopping later events.
            try {
                Object obj = msg.obj;
                // Event codes without a case are ignored.
                switch (msg.what) {
                    case SocketEvents.EVENT_CONNECT: socketOnConnect(); break;
                    case SocketEvents.EVENT_DISCONNECT: socketOnDisconnect(); break;
                    case SocketEvents.EVENT_CONNECT_ERROR: socketFail(); break;
                    case SocketEvents.EVENT_TYPING: usertyping((JSONObject) obj); break;
                    // Received and sent messages arrive in batches as arrays; most other events
                    // carry a single object.
                    case SocketEvents.EVENT_MESSAGE_RECIVE: onMessageReceive((JSONArray) obj); break;
                    case SocketEvents.EVENT_MESSAGE_READ: onMessageRead((JSONObject) obj); break;
                    case SocketEvents.NEW_USER_CREATED: onAddNewUser((JSONObject) obj); break;
                    case SocketEvents.MARK_FAVOURITE: onSocketUpdateFavourite((JSONObject) obj); break;
                    case SocketEvents.EVENT_MESSAGE_SENT: onMessageSent((JSONArray) obj); break;
                    case SocketEvents.EVENT_MESSAGE_DELIVERED: onMessageDelivered((JSONObject) obj); break;
                    case SocketEvents.EVENT_SEND_MESSAGE_ERROR: socketOnMessageSendingError((JSONObject) obj); break;
                    case SocketEvents.EVENT_GROUP_CREATED: onNewGroupCreated((JSONObject) obj); break;
                    case SocketEvents.SYNC_OFFLINE: updateMessageIfAlreadySent((JSONObject) obj); break;
                    case SocketEvents.GET_LOGOUT_SOCKET: clearDataFromApp(); break;
                    case SocketEvents.GET_UNREAD_COUNT: updateRecentPageUnreadCount((JSONArray) obj); break;
                    case SocketEvents.GET_MISSING_MESSAGE: getmissingMessagesFromServer((JSONArray) obj); break;
                    case SocketEvents.USER_PIC_UPDATE: updateUserPic((JSONObject) obj); break;
                    // The device list is only forwarded, so it is passed without a cast.
                    case SocketEvents.GET_ACTIVE_DEVICES: checkProfilePageOpen(obj); break;
                    case SocketEvents.ACCOUNTVERIFIED: updateAccountVerify((JSONObject) obj); break;
                    case SocketEvents.NEW_ONLINE: updateOnlineUserList((JSONObject) obj); break;
                    case SocketEvents.NEW_OFFLINE: updateofflineUserList((JSONObject) obj); break;
                    case SocketEvents.NEW_DND: updateDndUserList((JSONObject) obj); break;
                    // The event's own payload is ignored; the screen gets AppSocket's whole
                    // availability object, which updateTheAvailableList keeps.
                    case SocketEvents.NEW_USERAVIALABLE_STATUS: socketUserAvailableStatus(AppSocket.useravailableObject); break;
                    case SocketEvents.STATUS_OPTION_ONE: updateStatusOneUserList((JSONObject) obj); break;
                    case SocketEvents.STATUS_OPTION_TWO: updateStatusTwoUserList((JSONObject) obj); break;
                    case SocketEvents.STATUS_OPTION_THREE: updateStatusThreeUserList((JSONObject) obj); break;
                    case SocketEvents.USER_SATUS_UPDATED: updateTheUserStatus((JSONObject) obj); break;
                    // Delete and recall share one handler and differ only in the status: 0 for
                    // delete, 2 for recall.
                    case SocketEvents.DELETE_MESSAGE: deleteMessageIdsFromDB((JSONObject) obj, 0); break;
                    case SocketEvents.RECALL_MESSAGE: deleteMessageIdsFromDB((JSONObject) obj, 2); break;
                    case SocketEvents.GET_ALL_LIVE_TRACKING_LIST: allLiveTrackingList((JSONObject) obj); break;
                    case SocketEvents.CHECK_LOCATION_TRACKING: checkLocationTracking((JSONObject) obj); break;
                    case SocketEvents.INIT_LOCATION_TRACKING: initLocationTracking((JSONObject) obj); break;
                    case SocketEvents.LOCATION_TRACKING_PERMISSION: locationTrackingPermission((JSONObject) obj); break;
                    case SocketEvents.STOP_LOCATION_TRACKING: stopLocationTracking((JSONObject) obj); break;
                    case SocketEvents.LOCATION_TRACKING_SIGNAL: updateUserLastKnownLocation((JSONObject) obj); break;
                    case SocketEvents.INIT_PRIVATE_CHAT: initPrivateChat((JSONObject) obj); break;
                    case SocketEvents.PRIVATE_CHAT_PERMISSION: privateChatPermission((JSONObject) obj); break;
                    case SocketEvents.END_PRIVATE_CHAT: endPrivateChat((JSONObject) obj); break;
                    case SocketEvents.CHECK_PRIVATE_CHAT: checkPrivateChat((JSONObject) obj); break;
                    case SocketEvents.GET_ALL_BURNLIST: allBurnoutUserList((JSONObject) obj); break;
                    case SocketEvents.IS_ORANGE_MEMBER_ADDED: onSocketIsorangeMemberAdded((JSONObject) obj); break;
                    case SocketEvents.IS_ORANGE_MEMBER_REMOVED: onSocketIsorangeMemberremoved((JSONObject) obj); break;
                    case SocketEvents.PERMISSION_UPDATED:
                        // The screen handles the permission change first, then the same object
                        // goes to the open group screens.
                        onSocketPermissionUpdated((JSONObject) obj);
                        checkWhichActivityOpenForPermissionUpdate((JSONObject) obj);
                        break;
                    case SocketEvents.GLOBAL_PERMISSION_UPDATED: onSocketGlobalPermissionUpdated((JSONObject) obj); break;
                    case SocketEvents.USER_UPDATE: onSocketUserUpdate((JSONObject) obj); break;
                    case SocketEvents.INITIATE_CALL: socketOnInitiateCall((JSONObject) obj); break;
                    case SocketEvents.END_CALL: socketOnCallEnd(); break;
                    case SocketEvents.MUTE_CONVERSATION: onSocketUpdateMuteConversation((JSONObject) obj); break;
                    case SocketEvents.GET_VIDEO_CALL: moveToVideoCallActivity((JSONObject) obj); break;
                    case SocketEvents.STOP_VIDEO_CALL: videoCallStop((JSONObject) obj); break;
                    case SocketEvents.GET_AUDIO_CALL: moveToAudioCallActivity((JSONObject) obj); break;
                    case SocketEvents.STOP_AUDIO_CALL: audioCallStop((JSONObject) obj); break;
                    case SocketEvents.GET_SCREEN_SHARE: moveToScreensharePreviewActivity((JSONObject) obj); break;
                    case SocketEvents.STOP_SCREEN_SHARE: stopScreenSharing((JSONObject) obj); break;
                    case SocketEvents.VERIFY_ISIN_ENGAGE: stopIfAlreadyEngage((JSONObject) obj); break;
                    case SocketEvents.INIT_VIDEO_CONFERENCE: videoConferencinginit((JSONObject) obj); break;
                    case SocketEvents.VIDEO_CONFERENCE_PERMISSION: videoConferencingPermission((JSONObject) obj); break;
                    case SocketEvents.STOP_VIDEO_CONFERENCE: videoConferencingStop((JSONObject) obj); break;
                    case SocketEvents.LEAVE_VIDEO_CONFERENCE: videoConferencingLeaveVideo((JSONObject) obj); break;
                    case SocketEvents.VIDEO_CONFERENCE_PARTICIPENT_ACCESS_UPDATED: videoConferencingPaticipentAcessUpdate((JSONObject) obj); break;
                    case SocketEvents.VIDEO_CONFERENCE_VIDEO_MUTED: videoConferencingVideoMuted((JSONObject) obj); break;
                    case SocketEvents.VIDEO_CONFERENCE_AUDIO_MUTED: videoConferencingAudioMuted((JSONObject) obj); break;
                    case SocketEvents.VIDEO_CONFERENCE_UPDATE_LEAD: videoConferencingLeadUpdate((JSONObject) obj); break;
                    case SocketEvents.ADD_VIDEO_CONFERENCE_USERS: videoConferencingAddUsers((JSONObject) obj); break;
                    case SocketEvents.REMOVE_VIDEO_CONFERENCE_USERS: videoConferencingRemoveUsers((JSONObject) obj); break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Called on EVENT_CONNECT; like all hooks below, it runs on the main thread through
     * socketHandler.
     */
    public abstract void socketOnConnect();

    public abstract void socketOnDisconnect();

    public abstract void socketFail();

    public abstract void socketOnNewMessage();

    /**
     * Called by onMessageSent once per stored message with valid set to true and arguments holding
     * the entry's whole JSON text.
     */
    public abstract void socketOnMessageSent(String messageDeviceID, String messageServerID, boolean valid, String time, String message, int read, int delivered, String arguments);

    /**
     * Called by onMessageDelivered: messageToken gets message_id, messageNumber gets is_group and
     * argsOnly gets the receiver's user_id.
     */
    public abstract void socketOnMessageDelivered(String messageToken, int messageNumber, JSONObject args, String argsOnly);

    /**
     * Called by onMessageRead: tempMessageId gets message_id, messageID gets is_group and
     * oppositeUserID gets the reader's user_id.
     */
    public abstract void socketOnMessageSeen(String tempMessageId, int messageID, JSONObject args, String oppositeUserID);

    /**
     * Called by onMessageReceive: lMessageId is the local id from
     * ChatActivity.storeReceivedMessage, valid is true when it is positive, and
     * stringDeviceMessageId is 1 or 0 to match valid.
     */
    public abstract void socketOnMessageReceived(long lMessageId, boolean valid, String sender_id, String receiver_id, int stringDeviceMessageId);

    public abstract void sendSeenStatus(String tempMessageId, int conversationId, String sender_id, int messageType, String group_id);

    /**
     * Called by onMessageReceive after each message with the server message_id, is_group as
     * conversationId, the sender and message_type.
     */
    public abstract void sendDeliveryStatus(String msgId, int conversationId, String sender_id, int messageType);

    public abstract void socketOnMessageSendingError(JSONObject eventExtraArgs);

    /**
     * Called by usertyping: sender_id is the group id or the typing user, group_id gets
     * typing_user_name, sender_name gets the typing flag, and chatType is 2 for a group and 1
     * otherwise.
     */
    public abstract void socketOnUserTyping(String sender_id, String group_id, boolean sender_name, int chatType);

    public abstract void onGroupUpdated(String receiver_id, int Event, JSONObject updatedValue);

    /**
     * Receives the new group's JSON as text from onNewGroupCreated.
     */
    protected abstract void onCreateNewGroup(String args);

    public abstract void onGroupDeleted(String message);

    protected abstract void updateMessageIfAlreadySent(JSONObject messageResponse);

    protected abstract void getmissingMessagesFromServer(JSONArray responseData);

    protected abstract void updateRecentPageUnreadCount(JSONArray argsData);

    /**
     * Receives user_id and user_avatar from updateUserPic.
     */
    protected abstract void updateTheUserProfilePic(String userId, String userPic);

    /**
     * Receives the ACCOUNTVERIFIED payload unchanged, null included.
     */
    protected abstract void verifiedAccount(JSONObject payWalJson);

    /**
     * This hook and the status hooks after it each get their event object from socketHandler.
     */
    protected abstract void updateOnlineUserList(JSONObject message);

    protected abstract void updateofflineUserList(JSONObject object);

    protected abstract void updateDndUserList(JSONObject message);

    /**
     * Receives AppSocket.useravailableObject rather than the event's payload.
     */
    protected abstract void socketUserAvailableStatus(JSONObject message);

    protected abstract void updateStatusOneUserList(JSONObject jsonObject);

    protected abstract void updateStatusTwoUserList(JSONObject jsonObject);

    protected abstract void updateStatusThreeUserList(JSONObject jsonObject);

    protected abstract void updateTheUserStatus(JSONObject jsonObject);

    protected abstract void updateUserStatus(JSONObject userObject, int status);

    /**
     * status is 0 for a delete and 2 for a recall.
     */
    protected abstract void deleteMessageIdsFromDB(JSONObject delete_message, int status);

    /**
     * Location tracking hooks, from GET_ALL_LIVE_TRACKING_LIST through LOCATION_TRACKING_SIGNAL,
     * each given its event object.
     */
    protected abstract void allLiveTrackingList(JSONObject jsonObject);

    protected abstract void checkLocationTracking(JSONObject jsonObject);

    protected abstract void initLocationTracking(JSONObject initeLocationObject);

    protected abstract void locationTrackingPermission(JSONObject getLocationTrackingPermissionObject);

    protected abstract void stopLocationTracking(JSONObject stopLocationTrackingObject);

    protected abstract void updateUserLastKnownLocation(JSONObject locationObject);

    public abstract void updateTheLocationTrackingListModel(String entity_id, boolean for_update, int status, String login_user_id);

    /**
     * Private chat hooks, one per private chat event.
     */
    protected abstract void initPrivateChat(JSONObject prvatechat);

    protected abstract void privateChatPermission(JSONObject permissionChatObject);

    protected abstract void endPrivateChat(JSONObject endprivateChatObject);

    protected abstract void checkPrivateChat(JSONObject jsonObject);

    protected abstract void allBurnoutUserList(JSONObject allburnoutUserList);

    protected abstract void onSocketIsorangeMemberAdded(JSONObject userObject);

    protected abstract void onSocketIsorangeMemberremoved(JSONObject userObject);

    /**
     * Runs before checkWhichActivityOpenForPermissionUpdate forwards the same object.
     */
    protected abstract void onSocketPermissionUpdated(JSONObject permisionObject);

    protected abstract void onSocketGlobalPermissionUpdated(JSONObject permisionObject);

    protected abstract void onSocketUserUpdate(JSONObject userObject);

    /**
     * Call hooks; socketOnCallEnd is the only one without a payload.
     */
    protected abstract void socketOnInitiateCall(JSONObject getCallObject);

    protected abstract void socketOnCallEnd();

    protected abstract void moveToVideoCallActivity(JSONObject obj);

    protected abstract void videoCallStop(JSONObject obj);

    protected abstract void moveToAudioCallActivity(JSONObject obj);

    protected abstract void audioCallStop(JSONObject obj);

    protected abstract void moveToScreensharePreviewActivity(JSONObject obj);

    protected abstract void stopScreenSharing(JSONObject obj);

    protected abstract void stopIfAlreadyEngage(JSONObject obj);

    /**
     * Video conference hooks, one per conference event.
     */
    protected abstract void videoConferencinginit(JSONObject jsonObject);

    protected abstract void videoConferencingAddUsers(JSONObject jsonObject);

    protected abstract void videoConferencingRemoveUsers(JSONObject jsonObject);

    protected abstract void videoConferencingStop(JSONObject jsonObject);

    protected abstract void videoConferencingPermission(JSONObject jsonObject);

    protected abstract void videoConferencingVideoMuted(JSONObject jsonObject);

    protected abstract void videoConferencingAudioMuted(JSONObject jsonObject);

    protected abstract void videoConferencingLeadUpdate(JSONObject jsonObject);

    protected abstract void videoConferencingLeaveVideo(JSONObject jsonObject);

    protected abstract void videoConferencingPaticipentAcessUpdate(JSONObject jsonObject);

    // ---- events turned into the screen's calls

    /** message_sent: one entry per message the server stored. */
    public void onMessageSent(JSONArray messages) {
        // The loop condition checks for null on every pass, so a null array does nothing;
        // optJSONObject gives null for a non-object entry, which is skipped.
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            // The opt getters give "" or 0 for a missing key, so an entry without
            // android_dev_msg_id reaches the screen with an empty device id.
            socketOnMessageSent(m.optString("android_dev_msg_id"), m.optString("message_id"), true, m.optString("created_at"),
                    m.optString("message"), m.optInt("is_read"), m.optInt("is_delivered"), m.toString());
        }
    }

    /** receive_message: each message is stored and its delivery acknowledged. */
    public void onMessageReceive(JSONArray messages) {
        for (int i = 0; messages != null && i < messages.length(); i++) {
            JSONObject m = messages.optJSONObject(i);
            if (m == null) continue;
            // A result of 0 or less is taken as not stored.
            long localId = ChatActivity.storeReceivedMessage(this, m);
            socketOnMessageReceived(localId, localId > 0, m.optString("sender_id"), m.optString("receiver_id"), localId > 0 ? 1 : 0);
            // Delivery is acknowledged for every entry, whether or not storing gave a positive id.
            sendDeliveryStatus(m.optString("message_id"), m.optInt("is_group"), m.optString("sender_id"), m.optInt("message_type"));
        }
    }

    /** message_read: a receiver (user_id) read the message. */
    public void onMessageRead(JSONObject receipt) {
        if (receipt != null) {
            socketOnMessageSeen(receipt.optString("message_id"), receipt.optInt("is_group"), receipt, receipt.optString("user_id"));
        }
    }

    /** user_created: the new user comes with the next contact sync. */
    public void onAddNewUser(JSONObject user) {
        // The payload is ignored; the whole contact list is synced again.
        syncContacts();
    }

    /** message_delivered: a receiver (user_id) got the message. */
    public void onMessageDelivered(JSONObject receipt) {
        if (receipt != null) {
            socketOnMessageDelivered(receipt.optString("message_id"), receipt.optInt("is_group"), receipt, receipt.optString("user_id"));
        }
    }

    /** typing: in a group the group is the conversation, otherwise the typing user. */
    public void usertyping(JSONObject typing) {
        if (typing == null) return;
        // Only is_group 1 means a group; any other value, a missing key included, is treated as a
        // one-to-one chat.
        boolean isGroup = typing.optInt("is_group") == 1;
        // For example {is_group:1, receiver_id:"g7", user_id:"u3"} reports typing in conversation
        // "g7" with chatType 2.
        socketOnUserTyping(isGroup ? typing.optString("receiver_id") : typing.optString("user_id"),
                typing.optString("typing_user_name"), typing.optBoolean("typing"), isGroup ? 2 : 1);
    }

    public void onNewGroupCreated(JSONObject group) {
        // A null payload is dropped; otherwise the screen gets the group as JSON text.
        if (group != null) onCreateNewGroup(group.toString());
    }

    public void updateUserPic(JSONObject user) {
        if (user != null) updateTheUserProfilePic(user.optString("user_id"), user.optString("user_avatar"));
    }

    public void updateAccountVerify(JSONObject account) {
        verifiedAccount(account);
    }

    /** logout from the server: the socket and the login are dropped and login opens. */
    public void clearDataFromApp() {
        // The socket is torn down before the stored data is cleared; then the login screen starts
        // and this screen finishes.
        AppSocket app = (AppSocket) getApplication();
        app.socketDestroy();
        app.clearDataFromApp(this);
        Navigation.getInstance().login(this);
        finish();
    }

    // ---- syncs

    /** Fetches the messages missed while offline, through the sync service (as a job from O). */
    public void syncOfflineMessages() {
        try {
            // From Android O, starting a background service is restricted, so there the work is
            // enqueued instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceOfflineMesssagesOreo.enqueueWork(this, new Intent());
            } else {
                startService(new Intent(this, ServiceOfflineMesssages.class));
            }
        } catch (IllegalStateException e) {
            // If either start fails with IllegalStateException, SyncThread fetches the offline
            // messages directly on a new thread.
            new Thread(new SyncThread()).start();
        }
    }

    public void syncContacts() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ServiceSyncContactsOreo.enqueueWork(this, new Intent());
            } else {
                startService(new Intent(this, ServiceSyncContacts.class));
            }
        } catch (IllegalStateException e) {
            // Contact sync has no fallback; a failed start is only printed.
            e.printStackTrace();
        }
    }

    public void getTheDuplicateUserIds() {
        ((AppSocket) getApplication()).getTheDuplicateUserIds();
    }

    /** The user joined a workspace: its data and constants are fetched again. */
    public void getTheAllDataFromWorkspaceID() {
        if (HandlerHolder.applicationHandler != null) {
            // Message 9 to the application handler starts the fetch; nothing happens when no
            // handler is registered.
            HandlerHolder.applicationHandler.obtainMessage(9).sendToTarget();
        }
    }

    /** The login user left the workspace: its messages, users and groups are removed. */
    public void removeAllTheDataRelatedWorkspaceid() {
        // Messages, workspace users, groups and group members are all removed, each by its own
        // table.
        ConversationTable.getInstance(this).removeTheMessagesTableData();
        UsersTable.getInstance(this).removeTheWorkspaceIdUsers();
        GroupsTable groupsTable = GroupsTable.getInstance(this);
        groupsTable.removeTheGroupDataWorkspaceId();
        groupsTable.removeTheGroupMembersDataWorkspaceId();
    }

    /** Fetches the messages missed while offline on a plain thread, when the sync service cannot start. */
    public static class SyncThread implements Runnable {
        @Override
        public void run() {
            try {
                // Being static, the thread uses AppSocket.context and the same preferences file as
                // the rest of the app.
                SharedPreferences sp = AppSocket.context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                String lastId = sp.getString("db_last_message_id", "");
                // A blank value, the text "null" or "0" counts as no stored id, and the newest id
                // in ConversationTable is used instead.
                if (lastId == null || lastId.trim().isEmpty() || lastId.trim().equals("null") || lastId.equals("0")) {
                    lastId = ConversationTable.getInstance(AppSocket.context).getTheLastMessageId();
                }
                // The request body carries the login user and the last known message id; the
                // server's answer goes to AppSocket.updateUI.
                JSONObject request = new JSONObject();
                request.put("user_id", AppSocket.loginUserID);
                request.put("last_message_id", lastId);
                ((AppSocket) AppSocket.context).updateUI(ApiHelper.getInstance().requestServer(AppSocket.context, request, Api.ApigetOfflienMessages()));
            } catch (Exception e) {
                // Any failure, in the network request included, is only printed.
                e.printStackTrace();
            }
        }
    }

    // ---- availability, burnout and location tracking

    /** Keeps AppSocket.useravailableObject: status 0 dnd, 1 online, 2-4 the status options, 6 offline (removed). */
    public void updateTheAvailableList(JSONObject user, int status) {
        try {
            String userId = user.optString("user_id");
            // An offline user is removed instead of being stored with status 6.
            if (status == 6) {
                AppSocket.useravailableObject.remove(userId);
            } else {
                AppSocket.useravailableObject.put(userId, status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** A burnout (private chat) ended: its messages go and the recent list is redrawn. */
    public void changeTheBurnoutMessages(String entityId, boolean isUser) {
        // isUser gives entity type 1 for a user and 2 otherwise; message 34 then tells the recent
        // list to redraw.
        ConversationTable.getInstance(this).updateTheBurnoutMessages(entityId, isUser ? 1 : 2, AppSocket.loginUserID);
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(34).sendToTarget();
        }
    }

    /** Cancels the alarms of every burnout and location tracking and forgets both lists. */
    public void removeTheBurnoutAndLocationUserAlarams(String loginUserId) {
        SharedPreferences sp = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        // Index 0 is the burnout list and index 1 the tracking list; the last argument of the two
        // cancel calls is true only for the tracking list.
        String[] lists = {"burnout_users_array", "location_tracking_users_array"};
        for (int l = 0; l < lists.length; l++) {
            JSONArray users = Helper.stringToJsonArray(sp.getString(lists[l], ""));
            // stringToJsonArray may give null, and the loop guard then skips this list.
            for (int i = 0; users != null && i < users.length(); i++) {
                String id = users.optJSONObject(i).optString("user_id");
                // Both the reminder alarm and the end-time alarm are cancelled for each user.
                Helper.getInstance().cancelTheRemainderAlarm(this, id, 1, loginUserId, l == 1);
                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(this, id, 1, loginUserId, l == 1);
            }
            // The list is reset to an empty array once its alarms are cancelled, even when it
            // could not be parsed.
            sp.edit().putString(lists[l], "[]").apply();
        }
    }

    /** Adds (or renews) a location tracking in "location_tracking_users_array". */
    public void addTheTrackingUserData(String startTime, String time, String loginUserId, String userId, int requestType, String key) {
        try {
            SharedPreferences sp = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            JSONArray users = Helper.stringToJsonArray(sp.getString("location_tracking_users_array", ""));
            // An absent or unreadable list starts empty.
            if (users == null) users = new JSONArray();
            JSONObject entry = null;
            // The loop does not stop at a match, so if a user appears twice, the later entry is
            // the one renewed.
            for (int i = 0; i < users.length(); i++) {
                if (users.optJSONObject(i).optString("user_id").equals(userId)) entry = users.optJSONObject(i);
            }
            // A new entry gets entity_type 1; an existing one keeps its stored entity_type.
            if (entry == null) {
                entry = new JSONObject();
                entry.put("user_id", userId);
                entry.put("entity_type", 1);
                users.put(entry);
            }
            // The entry is changed in place, and the array holds that same object, so the update
            // is included when the array is serialized below.
            entry.put("start_time", startTime);
            entry.put("time", time);
            entry.put("login_user_id", loginUserId);
            entry.put("request_type", requestType);
            entry.put("key", key);
            sp.edit().putString("location_tracking_users_array", users.toString()).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ---- calls handed to the home screen, which runs them

    private void openMainActivity(JSONObject call, int callType) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("user_id", call.optString("user_id"));
        intent.putExtra("share_user_id", call.optString("share_user_id"));
        intent.putExtra("calltype", callType);
        // Only call type 5 carries the conference details: call id, type, initiator, participants
        // and join flag.
        if (callType == 5) {
            intent.putExtra("call_id", call.optString("call_id"));
            intent.putExtra("call_type", call.optInt("call_type"));
            intent.putExtra("initiator_id", call.optString("initiator_id"));
            intent.putExtra("participants", call.optString("participants"));
            intent.putExtra("join_call", call.optInt("join_call"));
        }
        intent.putExtra("notification", true);
        // Exactly one of these four flags is true, for call types 0, 1, 2 and 5.
        intent.putExtra("audiocall", callType == 0);
        intent.putExtra("videocall", callType == 1);
        intent.putExtra("screen_share", callType == 2);
        intent.putExtra("call", callType == 5);
        intent.putExtra("fcmnotification", false);
        intent.putExtra("single_notification", false);
        intent.putExtra("share", false);
        // CLEAR_TOP closes any screens above an existing MainActivity in the task, so the call
        // opens on the home screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    public void openMainActivityforAudio(JSONObject call) {
        // The call types used: 0 audio, 1 video, 2 screen share, 5 call.
        openMainActivity(call, 0);
    }

    public void openMainActivityforVideo(JSONObject call) {
        openMainActivity(call, 1);
    }

    public void openMainActivityforScreenshare(JSONObject call) {
        openMainActivity(call, 2);
    }

    public void openMainActivityforCall(JSONObject call) {
        openMainActivity(call, 5);
    }

    /** After a user changed, a call with a user who is no longer active is closed. */
    public void checkTheAudioandVideoCall() {
        ConversationTable table = ConversationTable.getInstance(this);
        // A viewer is closed only when its call user id is non-empty, ConversationTable reports
        // that user inactive and the viewer has a registered handler; video and audio get message
        // 5, screen share gets 15.
        if (!Helper.videoCallUserId.isEmpty() && !table.getUserActive(Helper.videoCallUserId) && HandlerHolder.videoCallViewer != null) {
            HandlerHolder.videoCallViewer.obtainMessage(5).sendToTarget();
        }
        if (!Helper.audioCallUserId.isEmpty() && !table.getUserActive(Helper.audioCallUserId) && HandlerHolder.audioCallViewer != null) {
            HandlerHolder.audioCallViewer.obtainMessage(5).sendToTarget();
        }
        if (!Helper.screenshareUserId.isEmpty() && !table.getUserActive(Helper.screenshareUserId) && HandlerHolder.screenShareViewer != null) {
            HandlerHolder.screenShareViewer.obtainMessage(15).sendToTarget();
        }
    }

    // ---- the open group views are told of a change

    private void reloadMembers() {
        // Sends message 2 to the group profile handler when one is registered.
        if (HandlerHolder.groupproileUiHandle != null) {
            HandlerHolder.groupproileUiHandle.obtainMessage(2).sendToTarget();
        }
    }

    /**
     * This method and the other checkWhichActivityOpen variants below ignore their arguments and
     * only send the group profile message.
     */
    public void checkWhichActivityOpen(JSONObject availability) {
        reloadMembers();
    }

    public void checkWhichActivityOpenDND(JSONObject user, boolean available, int status) {
        reloadMembers();
    }

    public void checkWhichActivityOpenForNewUserAdd(JSONObject user) {
        reloadMembers();
    }

    public void checkWhichActivityOpenForStatusUpdate(JSONObject user) {
        reloadMembers();
    }

    public void checkWhichActivityOpenForUserStatusUpdate(JSONObject user) {
        reloadMembers();
    }

    public void checkWhichActivityOpenToUpdateUSerdata(JSONObject user) {
        reloadMembers();
        // The group info screen also gets message 8.
        if (HandlerHolder.groupinfoUiHandle != null) {
            HandlerHolder.groupinfoUiHandle.obtainMessage(8).sendToTarget();
        }
    }

    public void checkWhichActivityOpenForPermissionUpdate(JSONObject permission) {
        if (HandlerHolder.groupproileUiHandle != null) {
            // Group profile gets the permission object under 1125, and group settings gets it
            // under the event's own code.
            HandlerHolder.groupproileUiHandle.obtainMessage(1125, permission).sendToTarget();
        }
        if (HandlerHolder.groupSettingHandler != null) {
            HandlerHolder.groupSettingHandler.obtainMessage(SocketEvents.PERMISSION_UPDATED, permission).sendToTarget();
        }
    }

    /** The active devices list goes to the profile's activity tab. */
    public void checkProfilePageOpen(Object devices) {
        if (HandlerHolder.activtyHandler != null) {
            // Forwarded under message 14.
            HandlerHolder.activtyHandler.obtainMessage(14, devices).sendToTarget();
        }
    }

    /** mark_favourite from another device: stored, then shown by the open screen (111). */
    public void onSocketUpdateFavourite(JSONObject favourite) {
        // The change is stored before the open screen is told, so that screen reads the new value.
        storeFavourite(this, favourite);
        if (HandlerHolder.mainActivityUiHandler != null) {
            HandlerHolder.mainActivityUiHandler.obtainMessage(SocketEvents.MARK_FAVOURITE, favourite).sendToTarget();
        }
    }

    /** A user or group (entity_type 2) marked favourite, or no longer, on another device. */
    public static void storeFavourite(Context context, JSONObject favourite) {
        // Static and context-based, so it can run without an activity.
        ConversationTable table = ConversationTable.getInstance(context);
        // entity_type 2 marks a group; any other value, a missing key included, is treated as a
        // user; is_favourite is stored as received.
        if (favourite.optInt("entity_type") == 2) {
            table.updateTheFavouriteGroup(favourite.optString("entity_id"), favourite.optInt("is_favourite"));
        } else {
            table.updateTheFavouriteUser(favourite.optString("entity_id"), favourite.optInt("is_favourite"));
        }
    }

    /** mute_conversation: the open screen shows it (112). */
    public void onSocketUpdateMuteConversation(JSONObject mute) {
        if (HandlerHolder.mainActivityUiHandler != null) {
            // The mute change is not stored here, only forwarded.
            HandlerHolder.mainActivityUiHandler.obtainMessage(SocketEvents.MUTE_CONVERSATION, mute).sendToTarget();
        }
    }
}
