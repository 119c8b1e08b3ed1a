/*
 * Shows one user's profile details (name, mobile, email, business fields, status and a mute
 * switch) from the local tables, and reacts to events that other components post to uiHandler,
 * which onCreateView publishes as HandlerHolder.userinfouiHandler. Incoming messages drive
 * permission checks, mute refreshes, status display, and socket emits that end private chats, stop
 * location tracking or send a notification reply. On the logged-in user's own profile a bottom
 * sheet emits user_status_update with status 0 to 4. For another user, a row toggles mute through
 * mute_conversation, and its ack updates ConversationTable and notifies newmessageUiHandler. The
 * fragment shares static state with the rest of the app through AppSocket and HandlerHolder:
 * loginUserID, activeBurnOutUsersList, activeLocationTrackingUsersList and the handlers.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.GroupOptionsClickListner;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.PreferencesUtil;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.profile.OtherProfileActivity;
import com.torviro.troopim.activity.profile.UserprofileActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.model.LocationSharingModel;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * This class demonstrates the Info tab of a user profile
 */
public class InfoFragment extends Fragment implements View.OnClickListener, GroupOptionsClickListner, CompoundButton.OnCheckedChangeListener {

    /**
     * Inflated in onCreateView before initViews runs, because initViews looks up every view
     * through it.
     */
    View rootView;
    TextView userMobile;
    TextView userEmail;
    TextView userCompany;
    TextView userLocation;
    TextView businessDesignation;
    TextView businessCompany;
    TextView businessLocation;
    TextView user_status;
    TextView mutecaht;
    LinearLayout user_change_status;
    /**
     * The three table singletons are fetched in onCreateView, and again through getInstance by any
     * method that finds its field null, so each method can run on its own.
     */
    UsersTable usersTable;
    ConversationTable conversationTable;
    PermissionTable permissionTable;
    TextView userName;
    ImageView status_image, muted_image;
    /**
     * Set from the "user_id" fragment argument. Comparing it with AppSocket.loginUserID decides
     * whether this is the user's own profile, and handler messages are filtered against it so that
     * events for other users are ignored.
     */
    String user_id;
    Contact contact;
    SharedPreferences sharedPreferences;
    Context context;
    /**
     * Reassigned from the application's getSocketOn() by most emitting methods. available() and
     * donotdisturb() emit on whatever socket was stored last.
     */
    Socket mSocket;
    boolean is_in_dnd = false;
    boolean fragment_visible = false;
    SwitchCompat pinMuteStatus;
    TextView tvName, tvMobile, tvEmail, tvDesignation, tvCompany, tvLocation;
    LinearLayout user_change_muted, rl_pinMuteStatus;
    String dnduser;
    /**
     * Every place that sets pinMuteStatus takes the checked state from this field. The mute ack
     * flips it, message 112 overwrites it, and updateTheUserMutedStatus writes it to the table.
     */
    int isMutedStatus = 0;
    /**
     * isReceiverIsOrangeMember is copied from the contact in initViews and picks between the
     * all_users and all_orange_users rules in checkUserPermissions and in message 1125. showstatus
     * comes from the "showstatus" argument and is cleared when the sheet opens.
     */
    public boolean isReceiverIsOrangeMember = false, showstatus = false;
    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates the
     * fragment. Each case casts msg.obj to the type it expects, so a sender must pass a JSONObject
     * or an Alarm to match the what value it uses.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // Only one viewer receives 112: the screen share viewer wins when both are set.
                case 7: // forward to the active screen share or video call viewer
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(112).sendToTarget();
                    } else if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(112).sendToTarget();
                    }
                    break;
                // Applies only when entity_id, trimmed, is non-empty, is not the text "null" and
                // equals user_id. For example, {"entity_id":"42","is_muted":1} with user_id "42"
                // sets isMutedStatus to 1 and refreshes the switch with type 0, so nothing is
                // written back to the table or rebroadcast.
                case 112:
                    try {

                        JSONObject obj = (JSONObject) msg.obj;
                        if (obj != null && obj.optString("entity_id") != null && !obj.optString("entity_id").trim().isEmpty() && !obj.optString("entity_id").trim().equals("null") && obj.optString("entity_id").trim().equals(user_id)) {
                            isMutedStatus = obj.optInt("is_muted");
                            updateTheUserMutedStatus(false, 0);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 111: // the handler for add the favourite icon
                    ((OtherProfileActivity) getActivity()).updateFavouriteIcon((JSONObject) msg.obj);
                    break;

                case 13:
                    ((UserprofileActivity) getActivity()).updateUserPic((JSONObject) msg.obj);
                    break;
                // updateTheView ignores the object unless its user_id matches this profile, so a
                // 1120 for another user changes nothing.
                case 1120:
                    JSONObject obj = (JSONObject) msg.obj;
                    updateTheView(obj);
                    break;
                case 1114: // if the user want to stop the chat but reminder have not finised so for end the chat for Private Chat
                    try {
                        // Both the cast and the emit sit inside try, so a payload of the wrong
                        // type is printed instead of stopping the handler.
                        Alarm tempAlarm = (Alarm) msg.obj;
                        socketEmitPrivateChatEnd(tempAlarm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1115: // the handler for cancel the Burnout from the notification panel
                    try {
                        Alarm tempAlarm = (Alarm) msg.obj;
                        socketEmitCancelPrivateChat(tempAlarm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1116: // the handler for saving and sending the notification reply message
                    JSONObject msgJson = (JSONObject) msg.obj;
                    saveAndSendTheNotificationReplyMessage(msgJson);
                    break;
                case 17: // the hnadler for connection status change
                    // Message 60 is forwarded only while Helper reports connectivity; when
                    // offline, a 17 is dropped.
                    if (Helper.getConnectivityStatus(getActivity())) {
                        if (HandlerHolder.newmessageUiHandler != null) {
                            HandlerHolder.newmessageUiHandler.obtainMessage(60).sendToTarget();
                        }
                    }
                    break;
                // Cases 1134 and 1135 do the same work: they stop tracking locally and on the
                // server, then forward the same Alarm to conversationHandler. They differ only in
                // the what value passed on.
                case 1134: // call the socket end location tracking for the end the Location tracking from the admin side
                    try {
                        Alarm tempAlarm = (Alarm) msg.obj;
                        socketEmitStopLocationTracking(tempAlarm);
                        if (HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(1134, tempAlarm).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1135:// call the socket end location tracking for the end the Location tracking from the admin side
                    try {
                        Alarm tempAlarm = (Alarm) msg.obj;
                        socketEmitStopLocationTracking(tempAlarm);
                        if (HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(1135, tempAlarm).sendToTarget();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // On another user's profile, a login user whose isOrangeMember is true must pass
                // checkUserPermissions for user_id and then checkPermissions(4). Otherwise, if the
                // viewed user is such a member, checkTheReciverandSenderPermission must pass. Any
                // failed check shows a toast, calls backToHome and returns from handleMessage. On
                // the own profile the status sheet is dismissed instead.
                case 1125:
                    // This local user_status shadows the TextView field of the same name within
                    // this case.
                    JSONObject user_status = (JSONObject) msg.obj;
                    if (OtherProfileActivity.context != null) {
                        if (usersTable == null) {
                            usersTable = UsersTable.getInstance(getActivity());
                        }
                        boolean loginUser = usersTable.isOrangeMember(AppSocket.loginUserID);
                        if (loginUser) {
                            if (!checkUserPermissions(user_id, OtherProfileActivity.context)) {
                                ToastUtil.getInstance().showToast(OtherProfileActivity.context, getString(R.string.You_dont_have_permission_to_chat_with_this_user));
                                ((OtherProfileActivity) getActivity()).backToHome();
                                return;
                            } else if (!checkPermissions(4, OtherProfileActivity.context)) {
                                ToastUtil.getInstance().showToast(OtherProfileActivity.context, getString(R.string.You_dont_have_permission_to_view_this_profile));
                                ((OtherProfileActivity) getActivity()).backToHome();
                                return;
                            }
                        } else if (isReceiverIsOrangeMember) {
                            if (!checkTheReciverandSenderPermission(user_id, OtherProfileActivity.context)) {
                                ToastUtil.getInstance().showToast(OtherProfileActivity.context, getString(R.string.You_dont_have_permission_to_chat_with_this_user));
                                ((OtherProfileActivity) getActivity()).backToHome();
                                return;

                            } else if (loginUser) {
                                if (!checkPermissions(4, OtherProfileActivity.context)) {
                                    ToastUtil.getInstance().showToast(OtherProfileActivity.context, getString(R.string.You_dont_have_permission_to_view_this_profile));
                                    ((OtherProfileActivity) getActivity()).backToHome();
                                    return;
                                }
                            }
                        }
                    } else if (UserprofileActivity.context != null) {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        updateTheUserStatus(user_status);
                    }

                    break;
                // When the payload's user_id matches this profile, the contact is reloaded from
                // UsersTable and setTheUserOptions re-evaluates the mute row and the favourite
                // view from the new data.
                case 1137:
                    if (OtherProfileActivity.context != null) {
                        JSONObject userDetails = (JSONObject) msg.obj;
                        if (userDetails != null && userDetails.optString("user_id") != null && userDetails.optString("user_id").equals(user_id)) {
                            if (usersTable != null) {
                                usersTable = UsersTable.getInstance(OtherProfileActivity.context);
                            }
                            contact = usersTable.getProfile(user_id);
                            setTheUserOptions(contact);
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Fragments are re-created by the framework through a public no-argument constructor, so
     * per-user data arrives only through the arguments read in onCreateView.
     */
    public InfoFragment() {

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // getArguments() is dereferenced directly, so the fragment must be created with an
        // arguments bundle that carries "user_id" and "showstatus".
        rootView = inflater.inflate(R.layout.profile_info_layout, container, false);
        user_id = getArguments().getString("user_id");
        showstatus = getArguments().getBoolean("showstatus");
        // Mode 0 is Context.MODE_PRIVATE. Several methods open the same file again in local
        // variables instead of using this field.
        sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", 0);
        // The application context is kept so that socketEmitCancelPrivateChat can still reach the
        // application object if the fragment has lost its activity.
        context = getActivity().getApplicationContext();

        // The tables must be ready before initViews, which calls conversationTable and usersTable
        // without null checks.
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(getActivity());
        }
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getActivity());
        }
        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(getActivity());
        }
        // Publishing the handler makes this fragment the receiver of every message posted through
        // HandlerHolder.userinfouiHandler. A later onCreateView, from this or another instance,
        // replaces it.
        HandlerHolder.userinfouiHandler = uiHandler;
        initViews();
        return rootView;
    }


    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
    }


    /**
     * Of the GroupOptionsClickListner callbacks shown, only available() and donotdisturb() do any
     * work in this fragment.
     */
    @Override
    public void chatWithUser(String userId, boolean isAdmin) {
    }

    @Override
    public void makeAsAdmin(String userId, boolean isAdmin) {
    }

    @Override
    public void removeUser(String userId) {
    }

    @Override
    public void viewProfile(String userId) {
    }

    @Override
    public void makeAsModerator(String userId, boolean isModerator) {
    }

    /**
     * The mute switch is driven by clicks on rl_pinMuteStatus and by isMutedStatus, not by this
     * callback.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {

    }

    /**
     * This method is used for Change the socket action for the end the Burnout
     *
     * @param alarm
     */
    private void socketEmitPrivateChatEnd(Alarm alarm) {
        // Order: the burnout entry is dropped, the stored messages are rewritten, and only then is
        // end_private_chat emitted if the socket is connected. When offline, the local changes
        // still happen but nothing is emitted.
        try {
            if (alarm != null && getActivity() != null) {

                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", 0);
                // The alarm id, turned into a string, is the entity key. Passing isActive false
                // removes its entry from the shared burnout list.
                updateTheBURNlistModel(String.valueOf(alarm.getId()), false, AppSocket.loginUserID, 0, AppSocket.loginUserID);
                changeTheBurnoutMessages(alarm);
                mSocket = ((AppSocket) getActivity().getApplication()).getSocketOn();
                if (mSocket != null && mSocket.connected()) {
                    JSONObject js = new JSONObject();
                    js.put("entity_id", alarm.getId());
                    // The ack runs on the socket's thread and touches no views; its success flag
                    // does not change any state here.
                    mSocket.emit("end_private_chat", js, new Ack() {
                        @Override
                        public void call(final Object... args) {
                            JSONObject dataJson = null;
                            try {
                                dataJson = (JSONObject) args[0];
                                if (dataJson != null) {

                                    boolean success = dataJson.optBoolean("success");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Upserts AppSocket.activeBurnOutUsersList keyed by entity id, then posts message 36 with the
     * same fields. A match with isActive false removes the entry; a match with isActive true only
     * updates its status. With no match, a new entry with entity type 1 is appended whatever
     * isActive is, so ending id "42" when it is not listed leaves one inactive entry for "42".
     */
    private void updateTheBURNlistModel(String users_id, boolean isActive, String userId, int status, String loginUserID) {
        // An empty, blank or literal "null" id returns before either the list or the handler is
        // touched.
        if (users_id != null && !users_id.trim().isEmpty() && !users_id.trim().equals("null")) {
            // Add the user in the List
            boolean isUserAlreadyAvailable = false;
            if (AppSocket.activeBurnOutUsersList != null && AppSocket.activeBurnOutUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                    if (AppSocket.activeBurnOutUsersList.get(i).getEntityId().equals(users_id)) {
                        // Active true and false
                        if (!isActive) {
                            AppSocket.activeBurnOutUsersList.remove(i);
                        } else if (isActive) {
                            AppSocket.activeBurnOutUsersList.get(i).setStatus(status);
                        }
                        isUserAlreadyAvailable = true;
                        // The loop stops at the first match, so removing inside the indexed loop
                        // never shifts a later element into the checked position, and duplicates
                        // beyond the first are left alone.
                        break;
                    }
                }
            }
            if (!isUserAlreadyAvailable) {
                BurnListModel burnListModel = new BurnListModel();
                burnListModel.setEntityId(users_id);
                burnListModel.setEntityType(1);
                burnListModel.setStatus(status);
                burnListModel.setUserId(loginUserID);
                burnListModel.setUserActive(isActive);
                AppSocket.activeBurnOutUsersList.add(burnListModel);
            }
            // The message 36 payload mirrors the list change: entity_type is fixed at 1, and
            // active and status are the values just applied.
            try {
                JSONObject simpleJson = new JSONObject();
                simpleJson.put("entity_id", users_id);
                simpleJson.put("entity_type", 1);
                simpleJson.put("active", isActive);
                simpleJson.put("status", status);
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(36, simpleJson).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the burnout from all the messages
     *
     * @param alarm
     */
    private void changeTheBurnoutMessages(Alarm alarm) {
        // Rewrites the stored messages for the alarm's id and entity type on behalf of the login
        // user, then posts message 34 with no payload. A missing activity skips both steps.
        try {
            if (alarm != null && getActivity() != null) {
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(getActivity());
                }
                conversationTable.updateTheBurnoutMessages(String.valueOf(alarm.getId()), alarm.getEntityType(), AppSocket.loginUserID);
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(34).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used for emit the socket to the end the Private chat of the Burnout from the Notification
     * First we have to end the alaram with the entity id
     * call the Socket emit event
     *
     * @param alarm
     */
    private void socketEmitCancelPrivateChat(Alarm alarm) {
        // Unlike socketEmitPrivateChatEnd, this path first cancels the alarm through AlarmReceiver
        // and does not rewrite the stored messages; the list update and emit follow.
        try {
            if (alarm != null) {
                if (getActivity() != null) {
                    AlarmReceiver.cancelReminderAlarm(getActivity().getApplicationContext(), alarm);
                }
                updateTheBURNlistModel(String.valueOf(alarm.getId()), false, AppSocket.loginUserID, 0, AppSocket.loginUserID);

                // When the fragment has no activity, the stored application context is cast to
                // AppSocket instead, so the emit can still go out after a detach.
                mSocket = ((AppSocket) (getActivity() != null ? getActivity().getApplication() : context)).getSocketOn();
                if (mSocket != null && mSocket.connected()) {
                    JSONObject js = new JSONObject();
                    js.put("entity_id", alarm.getId());
                    mSocket.emit("end_private_chat", js, new Ack() {
                        @Override
                        public void call(final Object... args) {
                            JSONObject dataJson = null;
                            try {
                                dataJson = (JSONObject) args[0];
                                if (dataJson != null) {
                                    boolean success = dataJson.optBoolean("success");
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Needs an attached fragment, because getActivity() is dereferenced directly. Any exception,
     * including one from a missing socket, ends in the outer catch after the local list and alarms
     * may already have changed.
     */
    private void socketEmitStopLocationTracking(Alarm tempAlarm) {
        // Removes the tracking entry and cancels the reminder and burnout alarms keyed by the
        // login user with entity type 1 before telling the server, on the app's socket.
        try {
            if (tempAlarm != null) {
                // Passing false removes the tracking entry for this alarm id and posts message 41
                // to newmessageUiHandler.
                updateTheLocationTrackingListModel(String.valueOf(tempAlarm.getId()), false, 0, AppSocket.loginUserID);
                Helper.getInstance().cancelTheRemainderAlarm(getActivity().getApplicationContext(), AppSocket.loginUserID, 1, AppSocket.loginUserID, true);
                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(getActivity().getApplicationContext(), AppSocket.loginUserID, 1, AppSocket.loginUserID, true);
                JSONObject simpleJson = new JSONObject();
                simpleJson.put("entity_id", tempAlarm.getId());
                mSocket = ((AppSocket) getActivity().getApplication()).getSocketOn();
                mSocket.emit("stop_location_tracking", simpleJson, new Ack() {
                    @Override
                    public void call(final Object... args) {
                        JSONObject dataJson = null;
                        try {
                            dataJson = (JSONObject) args[0];
                            if (dataJson != null) {
                                boolean success = dataJson.optBoolean("success");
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
     * Forwards the payload under the given what value. When newmessageUiHandler is not registered,
     * the message is dropped with no error.
     */
    private void addMessageInRecent(JSONObject msgJsn, int type) {
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(type, msgJsn).sendToTarget();
        }
    }

    /**
     * This method is used for the save the Message in the Database and send to the server
     *
     * @param msgJsn
     */
    private void saveAndSendTheNotificationReplyMessage(JSONObject msgJsn) {
        // Stores the reply as a local row first, announces it with message 11, and then emits
        // send_message if the socket is connected. It then marks the conversation read, either by
        // emitting message_read or, when offline, by saving unread ids in preferences. A row that
        // fails to store ends the method before any network work.
        try {
            if (msgJsn != null && getActivity() != null) {
                mSocket = ((AppSocket) getActivity().getApplication()).getSocketOn();
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(getActivity());
                }
                SharedPreferences sharedPreferences = getActivity().getApplicationContext().getSharedPreferences("com.torviro.troopim_SP", 0);
                int msg_entity_type = msgJsn.optInt("entity_type");
                JSONObject js = new JSONObject();
                Calendar c = Calendar.getInstance();
                // Pattern letter S is milliseconds padded to the letter count, so 123 ms is
                // written as ".000123" rather than as microseconds.
                String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(c.getTime());
                // The zero fields describe a fresh plain-text message with no attachment that is
                // not forwarded, replied to, synced, read or delivered.
                js.put("message_type", 0);
                js.put("message_id", 0);
                js.put("is_forward", 0);
                js.put("is_forkout", 0);
                js.put("sender_id", AppSocket.loginUserID);
                js.put("receiver_id", msgJsn.optString("receiver_id"));
                js.put("attachment", "");
                js.put("is_reply", 0);
                js.put("original_message_id", 0);
                js.put("is_sync", 0);
                js.put("is_read", 0);
                js.put("is_delivered", 0);
                js.put("created_at", formattedDate);
                js.put("updated_at", formattedDate);
                js.put("entity", msg_entity_type);

                // The status is 3 when Helper reports an active burnout entry for this receiver
                // and entity type, and 1 otherwise. The emitted copy repeats the same choice.
                boolean entityStatusAvailable = Helper.getInstance().getTheBurnoutUserAvailable(msgJsn.optString("receiver_id"), msg_entity_type);
                if (entityStatusAvailable) {
                    js.put("status", 3);
                } else {
                    js.put("status", 1);
                }

                // Entity type 1 maps to is_group 0 and 2 maps to 1. Any other type leaves is_group
                // out of the stored row.
                if (msg_entity_type == 1) {
                    js.put("is_group", 0);
                } else if (msg_entity_type == 2) {
                    js.put("is_group", 1);
                }
                js.put("message", msgJsn.optString("message"));
                // addNewMessageText returns the new local row id. Zero or less means the row was
                // not stored, so the method returns before announcing or sending it.
                long notifyMsgId = conversationTable.addNewMessageText(js, true, AppSocket.loginUserID);
                if (notifyMsgId <= 0) {
                    return;
                }
                // Message 11 carries the local id as devMsgId with val false.
                JSONObject jss = new JSONObject();
                jss.put("devMsgId", notifyMsgId);
                jss.put("val", false);
                addMessageInRecent(jss, 11);


                // When the socket exists but is disconnected, only connect() is called here; the
                // stored row is not re-sent by this method.
                if (mSocket != null && mSocket.connected()) {
                    JSONObject js1 = new JSONObject();
                    js1.put("sender_id", AppSocket.loginUserID);
                    js1.put("receiver_id", msgJsn.optString("receiver_id"));

                    // Built as local row id + device_id + uuid_number, so 57, "d1" and "u9" give
                    // "57d1u9". The key below is derived from this value and the emit below sends the same
                    // concatenation, so both must be built alike.
                    String android_dev_msg_id = notifyMsgId + sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
                    // Starts empty, so if key lookup or encryption throws, the check below stops
                    // the send and shows a toast.
                    String newMsgData = "";
                    // Encrypt the Message
                    try {
                        // The key depends on sender, receiver, entity type and android_dev_msg_id,
                        // so the emitted android_dev_msg_id must match the value used here.
                        String encryptionSecretKey = Helper.getInstance().getTheEncryptionSecretKey(getActivity(), AppSocket.loginUserID, msgJsn.optString("receiver_id"), msg_entity_type, android_dev_msg_id);
                        newMsgData = Helper.getInstance().cryptLibEncryptMessage(msgJsn.optString("message"), encryptionSecretKey, msg_entity_type, msgJsn.optString("receiver_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Empty, blank or literal "null" output aborts the emit. The toast names a
                    // user for entity type 1 and a group for any other type.
                    if (newMsgData == null || newMsgData.trim().isEmpty() || newMsgData.trim().equals("null")) {
                        Toast.makeText(getActivity(), getString(R.string.Cannot_encrypt_messages_to_this) + " " + (msg_entity_type == 1 ? getString(R.string.user) : getString(R.string.group)) + ".", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    js1.put("message_type", 0);
                    js1.put("attachment", "");
                    if (entityStatusAvailable) {
                        js1.put("status", 3);
                    } else {
                        js1.put("status", 1);
                    }
                    js1.put("platform", Values.PLATFORM_ANDROID);
                    js1.put("android_dev_msg_id", notifyMsgId + sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""));
                    js1.put("entity", msg_entity_type);
                    // The stored row keeps device local time from formattedDate; only the emitted copy is
                    // converted by localTimeToIndiaTime.
                    String timestamp = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(System.currentTimeMillis());
                    js1.put("created_at", Helper.getInstance().localTimeToIndiaTime(timestamp));
                    mSocket.emit("send_message", js1);
                } else if (mSocket != null && !mSocket.connected()) {
                    mSocket.connect();

                }


                try {
                    // Read receipts go out only when connectivity, a connected socket and
                    // Helper.socket_conneted all hold. receiver_id is the login user, and the
                    // other side is sent as group_id for groups or sender_id for one-to-one chats.
                    if (Helper.getConnectivityStatus(getActivity()) && mSocket != null && mSocket.connected() && Helper.socket_conneted) {
                        JSONObject js11 = new JSONObject();

                        js11.put("receiver_id", AppSocket.loginUserID);
                        if (msg_entity_type == 2) {
                            js11.put("group_id", msgJsn.optString("receiver_id"));
                            js11.put("is_group", 1);
                        } else if (msg_entity_type == 1) {
                            js11.put("sender_id", msgJsn.optString("receiver_id"));
                            js11.put("is_group", 0);
                        }
                        mSocket.emit("message_read", js11);

                        // For one-to-one chats updateAboveMessage runs first, using the payload's
                        // own entity_type. All messages of the conversation are then marked as
                        // seen by the login user.
                        if (msg_entity_type == 1) {
                            conversationTable.updateAboveMessage(msgJsn.optString("receiver_id"), msgJsn.optInt("entity_type"), AppSocket.loginUserID);
                        }
                        conversationTable.updateAllMessagesAsSeenBySelf(msgJsn.optString("receiver_id"), msg_entity_type, AppSocket.loginUserID);

                    } else {
                        // The offline branch is skipped when the payload has lollipop set to true.
                        // Otherwise the unread ids of this conversation are merged into the JSON
                        // array string kept under "offline_unread_messages_id_list".
                        if (!msgJsn.optBoolean("lollipop")) {
                            List<Integer> updateMessageList = conversationTable.getUnreadReadMessages(msgJsn.optString("receiver_id"), msg_entity_type, false, AppSocket.loginUserID);

                            JSONArray unreadMessagesIDArray = new JSONArray();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // A missing, blank or literal "null" stored value is reset to "[]"
                            // before merging, so the array that is parsed or written always starts
                            // as valid JSON.
                            if (sharedPreferences.getString("offline_unread_messages_id_list", "") != null && !sharedPreferences.getString("offline_unread_messages_id_list", "").trim().isEmpty() && !sharedPreferences.getString("offline_unread_messages_id_list", "").equals("null")) {
                                String unreadIds = sharedPreferences.getString("offline_unread_messages_id_list", "");

                                if (unreadIds != null && !unreadIds.trim().isEmpty() && !unreadIds.trim().equals("null")) {
                                    unreadMessagesIDArray = Helper.getInstance().stringToJsonArray(sharedPreferences.getString("offline_unread_messages_id_list", ""));
                                } else {
                                    editor.putString("offline_unread_messages_id_list", unreadMessagesIDArray.toString()).apply();
                                }
                            } else {
                                editor.putString("offline_unread_messages_id_list", unreadMessagesIDArray.toString()).apply();
                            }

                            // Each unread id is appended only if its string form is not already
                            // stored. For example, a stored [5,7] merged with [7,9] gives [5,7,9].
                            for (int i = 0; i < updateMessageList.size(); i++) {
                                boolean isUnique = true;
                                if (unreadMessagesIDArray != null && unreadMessagesIDArray.length() > 0) {
                                    for (int j = 0; j < unreadMessagesIDArray.length(); j++) {
                                        if (unreadMessagesIDArray.get(j).toString().equals(updateMessageList.get(i).toString())) {
                                            isUnique = false;
                                            break;
                                        }
                                        isUnique = true;
                                    }
                                    if (isUnique) {
                                        unreadMessagesIDArray.put(updateMessageList.get(i));
                                    }

                                } else {
                                    unreadMessagesIDArray.put(updateMessageList.get(i));
                                }
                            }
                            // Written after the merge, even when nothing was added.
                            editor.putString("offline_unread_messages_id_list", unreadMessagesIDArray.toString()).apply();

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * A login user whose isOrangeMember is false is always allowed. Otherwise the result is
     * PermissionTable's status for this permission number, the login user and type 1. An exception
     * returns false.
     */
    private boolean checkPermissions(int permission, Context context) {
        try {
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(getActivity());
            }
            boolean isLoginUserOrangeMember = usersTable.isOrangeMember(AppSocket.loginUserID);
            if (isLoginUserOrangeMember) {
                if (permissionTable == null) {
                    permissionTable = PermissionTable.getInstance(context);
                }
                return permissionTable.getThePermissionStatus(permission, AppSocket.loginUserID, 1);
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reads the receiver's permission info with type 2. Without a "4" entry holding
     * communication_with, the check passes. Otherwise the login user must be listed in users while
     * all_users is 0, or all_users must be 1. For example, {"all_users":0,"users":["7","9"]}
     * allows login "9" and refuses login "3".
     */
    private boolean checkTheReciverandSenderPermission(String receiver_id, Context context) {
        boolean isPermisionAllowed = false;
        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(context);
        }
        try {
            JSONObject js = permissionTable.getThePermissionInfo(receiver_id, 2);

            if (js != null && receiver_id != null && js.has("4") && js.optJSONObject("4").optJSONObject("communication_with") != null) {
                JSONObject qpmJson = js.optJSONObject("4").optJSONObject("communication_with");
                if (qpmJson == null) {
                    return false;
                }

                //check the selected user id;s
                if (qpmJson.optInt("all_users") == 0) {
                    // check for selected user_
                    if (qpmJson.optJSONArray("users").length() > 0) {
                        for (int j = 0; j < qpmJson.optJSONArray("users").length(); j++) {
                            // The regex strips one leading and one trailing double quote, so an
                            // element "\"9\"" still equals the id 9.
                            if (qpmJson.optJSONArray("users").get(j).toString().replaceAll("^\"|\"$", "").equals(AppSocket.loginUserID)) {
                                isPermisionAllowed = true;
                                break;
                            }
                        }
                    }
                }
                if (!isPermisionAllowed) {
                    //check for the all User
                    if (qpmJson.optInt("all_users") == 1) {
                        isPermisionAllowed = true;
                    }
                }

            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPermisionAllowed;
    }

    /**
     * Reads the login user's own permission info with type 2, and passes when communication_with
     * is absent. The target may be found in orange_users when all_orange_users is 0, or in users
     * when all_users is 0. Failing both, all_users 1 admits receivers whose isOrangeMember is
     * false, and all_orange_users 1 admits those where it is true.
     */
    private boolean checkUserPermissions(String onCallUserId, Context context) {
        boolean isPermisionAllowed = false;
        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(context);
        }
        try {
            JSONObject js = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);

            if (js != null && onCallUserId != null && js.has("4") && js.optJSONObject("4").optJSONObject("communication_with") != null) {
                JSONObject qpmJson = js.optJSONObject("4").optJSONObject("communication_with");
                if (qpmJson == null) {
                    return false;
                }
                if (qpmJson.optInt("all_orange_users") == 0) {
                    // check for selected user_
                    if (qpmJson.optJSONArray("orange_users").length() > 0) {
                        for (int j = 0; j < qpmJson.optJSONArray("orange_users").length(); j++) {
                            if (qpmJson.optJSONArray("orange_users").get(j).toString().replaceAll("^\"|\"$", "").equals(onCallUserId)) {
                                isPermisionAllowed = true;
                                break;
                            }
                        }
                    }
                }
                //check the selected user id;s
                if (!isPermisionAllowed) {
                    if (qpmJson.optInt("all_users") == 0) {
                        // check for selected user_
                        if (qpmJson.optJSONArray("users").length() > 0) {
                            for (int j = 0; j < qpmJson.optJSONArray("users").length(); j++) {
                                if (qpmJson.optJSONArray("users").get(j).toString().replaceAll("^\"|\"$", "").equals(onCallUserId)) {
                                    isPermisionAllowed = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // The two fallbacks are mutually exclusive through isReceiverIsOrangeMember. For
                // example, all_users 1 with all_orange_users 0 admits only receivers whose
                // isOrangeMember is false.
                if (!isPermisionAllowed && !isReceiverIsOrangeMember) {
                    //check for the all User
                    if (qpmJson.optInt("all_users") == 1) {
                        isPermisionAllowed = true;
                    }
                }
                if (!isPermisionAllowed && isReceiverIsOrangeMember) {
                    //check for the all User
                    if (qpmJson.optInt("all_orange_users") == 1) {
                        isPermisionAllowed = true;
                    }
                }

            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isPermisionAllowed;
    }

    /**
     * Same upsert as updateTheBURNlistModel, applied to AppSocket.activeLocationTrackingUsersList
     * with LocationSharingModel entries, and announced as message 41.
     */
    private void updateTheLocationTrackingListModel(String entity_id, boolean isActive, int status, String loginUserID) {
        if (entity_id != null && !entity_id.trim().isEmpty() && !entity_id.trim().equals("null")) {
            // Add the user in the List
            boolean isUserAlreadyAvailable = false;
            if (AppSocket.activeLocationTrackingUsersList != null && AppSocket.activeLocationTrackingUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeLocationTrackingUsersList.size(); i++) {
                    if (AppSocket.activeLocationTrackingUsersList.get(i).getEntityId().equals(entity_id)) {
                        // Active true and false
                        if (!isActive) {
                            // As in updateTheBURNlistModel, break follows the removal.
                            AppSocket.activeLocationTrackingUsersList.remove(i);
                        } else if (isActive) {
                            AppSocket.activeLocationTrackingUsersList.get(i).setStatus(status);
                        }
                        isUserAlreadyAvailable = true;
                        break;
                    }
                }
            }
            if (!isUserAlreadyAvailable) {
                LocationSharingModel locationSharingModel = new LocationSharingModel();
                locationSharingModel.setEntityId(entity_id);
                locationSharingModel.setEntityType(1);
                locationSharingModel.setStatus(status);
                locationSharingModel.setUserId(loginUserID);
                locationSharingModel.setUserActive(isActive);
                AppSocket.activeLocationTrackingUsersList.add(locationSharingModel);
            }
            try {
                JSONObject simpleJson = new JSONObject();
                simpleJson.put("entity_id", entity_id);
                simpleJson.put("entity_type", 1);
                simpleJson.put("active", isActive);
                simpleJson.put("status", status);
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(41, simpleJson).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updating the values in the UI of the Profile Information
     *
     * @param userInfo updating the UI Of the Profile Information
     */
    private void updateTheView(JSONObject userInfo) {
        // Applies only while attached and only when the payload's user_id equals this profile.
        // Name and email are set even when empty, but the mobile text is replaced only when it is
        // non-empty and not "null".
        try {
            if (getActivity() != null) {
                if (user_id != null && user_id.equals(userInfo.optString("user_id"))) {
                    userName.setText(userInfo.optString("name"));
                    if (userInfo.optString("mobile") != null && !userInfo.optString("mobile").trim().isEmpty() && !userInfo.optString("mobile").trim().equals("null")) {
                        userMobile.setText(userInfo.optString("mobile"));
                    }
                    userEmail.setText(userInfo.optString("email"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used for the set the status of the logged in user
     *
     * @param userStatus
     */
    public void setTheUserStatus(JSONObject userStatus) {
        // The option comes from Helper for the login user. Option 0 shows DND, while 1, 6 and any
        // negative value show Available. Options 2 to 4 show the matching custom status text only
        // when global permission "16" has conditions_enable 1 and that status is enabled;
        // otherwise the text stays empty. With no global permission it shows Available. For
        // example, option 3 with custom_status_2 {"enable":1,"text":"At lunch"} shows "At lunch".
        try {
            String user_status_text = "";
            int userStatusOption = Helper.getInstance().getTheUserStatusOption(AppSocket.loginUserID);
            if (userStatusOption == 1 || userStatusOption == 6 || userStatusOption <= 1) {// Setting the AVailabel and the Metting
                user_status_text = userStatusOption == 0 ? getString(R.string.DND) : (userStatusOption == 1 || userStatusOption == 6) ? getString(R.string.Available) : getString(R.string.Available);
            } else {
                if (permissionTable == null) {
                    permissionTable = PermissionTable.getInstance(getActivity());
                }
                JSONObject permissionJson = permissionTable.getTheGlobalPermission();
                if (permissionJson != null) {
                    JSONObject ownJSON = permissionJson.optJSONObject("16");
                    if (ownJSON != null && ownJSON.optInt("conditions_enable") == 1) {
                        JSONObject statusOptions = ownJSON.optJSONObject("status");

                        if (userStatusOption == 2) {
                            if (statusOptions != null && statusOptions.optJSONObject("custom_status_1") != null && statusOptions.optJSONObject("custom_status_1").optInt("enable") == 1) {
                                user_status_text = statusOptions.optJSONObject("custom_status_1").optString("text");
                            }
                        } else if (userStatusOption == 3) {
                            if (statusOptions != null && statusOptions.optJSONObject("custom_status_2") != null && statusOptions.optJSONObject("custom_status_2").optInt("enable") == 1) {
                                user_status_text = statusOptions.optJSONObject("custom_status_2").optString("text");
                            }
                        } else if (userStatusOption == 4) {
                            if (statusOptions != null && statusOptions.optJSONObject("custom_status_3") != null && statusOptions.optJSONObject("custom_status_3").optInt("enable") == 1) {
                                user_status_text = statusOptions.optJSONObject("custom_status_3").optString("text");
                            }
                        }

                    }
                } else {
                    user_status_text = getString(R.string.Available);
                }
            }

            // &apos; entities in the stored text are shown as apostrophes, so "Don&apos;t" becomes
            // "Don't".
            user_status.setText(user_status_text.replace("&apos;", "'"));
            user_status.setVisibility(View.VISIBLE);
            status_image.setVisibility(View.VISIBLE);
            // Values not listed here leave the previous icon in place. The text colour is
            // colorPrimary in every listed case.
            switch (userStatusOption) {
                case 0:// Setting the DND
                    status_image.setImageResource(R.drawable.ic_red_arrrow);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 1:// Setting the AVailabel
                    status_image.setImageResource(R.drawable.ic_green_arrrow);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 2:// Setting the CUSTOM_STATUS_1
                    status_image.setImageResource(R.drawable.ic_user_status_option_one);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 3:// Setting the CUSTOM_STATUS_2
                    status_image.setImageResource(R.drawable.ic_user_status_option_two);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 4:// Setting the CUSTOM_STATUS_3
                    status_image.setImageResource(R.drawable.ic_user_status_option_three);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 6: // setting the METTING
                    status_image.setImageResource(R.drawable.ic_green_arrrow);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same mapping as setTheUserStatus, but it takes the "status" field of the payload and applies
     * only when the payload's user_id is the login user. It uses fixed English labels. A disabled
     * or unknown custom status gives empty text, and with no global permission the default
     * "Available" is kept.
     */
    public void setTheUserStatusJson(JSONObject userStatus) {

        if (userStatus.optString("user_id").equals(AppSocket.loginUserID) && userStatus != null) {
            String user_status_text = "Available";
            if (userStatus.optInt("status") == 1 || userStatus.optInt("status") == 6 || userStatus.optInt("status") <= 1) {
                user_status_text = userStatus.optInt("status") == 0 ? "DND" : (userStatus.optInt("status") == 1 || userStatus.optInt("status") == 6) ? "Available" : "Available";
            } else {
                if (permissionTable == null) {
                    permissionTable = PermissionTable.getInstance(getActivity());
                }
                JSONObject permissionJson = permissionTable.getTheGlobalPermission();
                if (permissionJson != null) {
                    JSONObject ownJSON = permissionJson.optJSONObject("16");
                    if (ownJSON != null && ownJSON.optInt("conditions_enable") == 1) {
                        JSONObject statusOptions = ownJSON.optJSONObject("status");

                        if (userStatus.optInt("status") == 2) {
                            if (statusOptions != null && statusOptions.optJSONObject("custom_status_1") != null && statusOptions.optJSONObject("custom_status_1").optInt("enable") == 1) {
                                user_status_text = statusOptions.optJSONObject("custom_status_1").optString("text");
                            } else {
                                user_status_text = "";
                            }
                        } else if (userStatus.optInt("status") == 3) {
                            if (statusOptions != null && statusOptions.optJSONObject("custom_status_2") != null && statusOptions.optJSONObject("custom_status_2").optInt("enable") == 1) {
                                user_status_text = statusOptions.optJSONObject("custom_status_2").optString("text");
                            } else {
                                user_status_text = "";
                            }
                        } else if (userStatus.optInt("status") == 4) {
                            if (statusOptions != null && statusOptions.optJSONObject("custom_status_3") != null && statusOptions.optJSONObject("custom_status_3").optInt("enable") == 1) {
                                user_status_text = statusOptions.optJSONObject("custom_status_3").optString("text");
                            } else {
                                user_status_text = "";
                            }
                        } else {
                            user_status_text = "";
                        }

                    } else {
                        user_status_text = "";
                    }

                }
            }

            user_status.setText(user_status_text.replace("&apos;", "'"));
            user_status.setVisibility(View.VISIBLE);
            status_image.setVisibility(View.VISIBLE);
            switch (userStatus.optInt("status")) {
                case 0:// Setting the DND
                    status_image.setImageResource(R.drawable.ic_red_arrrow);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 1:// Setting the AVailabel
                    status_image.setImageResource(R.drawable.ic_green_arrrow);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 2:// Setting the CUSTOM_STATUS_1
                    status_image.setImageResource(R.drawable.ic_user_status_option_one);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 3:// Setting the CUSTOM_STATUS_2
                    status_image.setImageResource(R.drawable.ic_user_status_option_two);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 4:// Setting the CUSTOM_STATUS_3
                    status_image.setImageResource(R.drawable.ic_user_status_option_three);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
                case 6: // setting the METTING
                    status_image.setImageResource(R.drawable.ic_green_arrrow);
                    user_status.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                    break;
            }
        }
    }

    /**
     * initializ the View components
     */
    private void initViews() {
        // The status row starts hidden; setTheUserOptions hides it again on the user's own
        // profile.
        user_change_status = (LinearLayout) rootView.findViewById(R.id.user_change_status);
        user_change_status.setVisibility(View.GONE);

        user_change_muted = (LinearLayout) rootView.findViewById(R.id.user_change_muted);
        pinMuteStatus = (SwitchCompat) rootView.findViewById(R.id.pinMuteStatus);
        userMobile = (TextView) rootView.findViewById(R.id.userMobile);
        userEmail = (TextView) rootView.findViewById(R.id.userEmail);
        userCompany = (TextView) rootView.findViewById(R.id.userCompany);
        userLocation = (TextView) rootView.findViewById(R.id.userLocation);
        businessDesignation = (TextView) rootView.findViewById(R.id.businessDesignation);
        businessCompany = (TextView) rootView.findViewById(R.id.businessCompany);
        businessLocation = (TextView) rootView.findViewById(R.id.businessLocation);
        user_status = (TextView) rootView.findViewById(R.id.user_status);
        userName = (TextView) rootView.findViewById(R.id.userName);
        status_image = (ImageView) rootView.findViewById(R.id.status_image);
        muted_image = (ImageView) rootView.findViewById(R.id.muted_image);
        rl_pinMuteStatus = (LinearLayout) rootView.findViewById(R.id.rl_pinMuteStatus);
        mutecaht = (TextView) rootView.findViewById(R.id.mutecaht);
        tvName = (TextView) rootView.findViewById(R.id.tvName);
        tvMobile = (TextView) rootView.findViewById(R.id.tvMobile);
        tvEmail = (TextView) rootView.findViewById(R.id.tvEmail);
        tvDesignation = (TextView) rootView.findViewById(R.id.tvDesignation);
        tvCompany = (TextView) rootView.findViewById(R.id.tvCompany);
        tvLocation = (TextView) rootView.findViewById(R.id.tvLocation);

        // Labels use the theme's colorPrimary and value fields use profile_fileld_color.
        // Theme.getColor maps each base colour for Theme.PRESENT_THEME.
        mutecaht.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        tvName.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        tvMobile.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        tvEmail.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        tvDesignation.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        tvCompany.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        tvLocation.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        userName.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true)));
        userMobile.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true)));
        userEmail.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true)));

        isMutedStatus = conversationTable.getTheUserIsMuted(user_id); // 1 for a muted user, 0 for an unmuted user
        if (isMutedStatus == 1) {
            pinMuteStatus.setChecked(true);
        } else {
            pinMuteStatus.setChecked(false);
        }


        // Only the mobile, email and mute rows receive this fragment as click listener.
        userMobile.setOnClickListener(this);
        userEmail.setOnClickListener(this);
        rl_pinMuteStatus.setOnClickListener(this);
        // A profile is looked up only for a usable id. With no contact the screen goes back and
        // returns early, because setTheUserOptions and setProfile dereference contact.
        if (user_id != null && !user_id.isEmpty() && !user_id.equals("null")) {
            contact = usersTable.getProfile(user_id);
        }
        if (contact == null) {
            getActivity().onBackPressed();
            return;
        }
        // Cached here so that message 1125 and checkUserPermissions do not have to reload the
        // contact.
        isReceiverIsOrangeMember = contact.isOrangeMember();
        setTheUserOptions(contact);


        if (Helper.getConnectivityStatus(getActivity()) && !user_id.equals(AppSocket.loginUserID)) {
        }
        setProfile();


    }

    /**
     * On the own profile, the status and mute rows are hidden, and the sheet opens only when
     * showstatus is set and UserprofileActivity.showstatusPosition is still 0. Opening it clears
     * the flag and increments the counter, so later calls do not reopen it. For another user, the
     * mute row follows isISuserActive, and OtherProfileActivity's favourite view is refreshed when
     * that activity is alive.
     */
    private void setTheUserOptions(Contact contact) {
        if (AppSocket.loginUserID.equals(user_id)) {
            user_change_status.setVisibility(View.GONE);
            user_change_muted.setVisibility(View.GONE);
            if (showstatus && UserprofileActivity.showstatusPosition == 0) {
                // The sheet opens when it has never been built or is built but hidden. A sheet
                // that is already showing is left alone.
                if (dialog != null && !dialog.isShowing()) {
                    if (getActivity() != null) {
                        openBottomsheetDialog();
                    }

                } else if (dialog == null && getActivity() != null) {
                    openBottomsheetDialog();
                }
            }

        } else {
            if (contact.isISuserActive()) {

                user_change_muted.setVisibility(View.VISIBLE);
            } else {
                user_change_muted.setVisibility(View.GONE);
            }
            if (OtherProfileActivity.context != null) {

                ((OtherProfileActivity) getActivity()).updateFavView(contact.isISuserActive(), contact.getIsFavourite());
            }

        }
    }

    /**
     * Mobile and email fall back to "NA". The business fields keep their layout text when the
     * value is missing, blank or "null".
     */
    private void setProfile() {
        userName.setText(Helper.getInstance().captilizeText(contact.getName()));
        if (contact.getMobile() != null && !contact.getMobile().trim().isEmpty() && !contact.getMobile().equals("null"))
            userMobile.setText(contact.getMobile());
        else {
            userMobile.setText("NA");
        }

        if (contact.getEmail() != null && !contact.getEmail().trim().isEmpty() && !contact.getEmail().equals("null"))
            userEmail.setText(contact.getEmail());
        else {
            userEmail.setText("NA");
        }

        if (contact.getCompanyCity() != null && !contact.getCompanyCity().trim().isEmpty() && !contact.getCompanyCity().equals("null"))
            businessLocation.setText(contact.getCompanyCity());

        if (contact.getDesignation() != null && !contact.getDesignation().trim().isEmpty() && !contact.getDesignation().equals("null"))
            businessDesignation.setText(contact.getDesignation());

        if (contact.getCompany() != null && !contact.getCompany().trim().isEmpty() && !contact.getCompany().equals("null"))
            businessCompany.setText(contact.getCompany());
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The switch is first reset to isMutedStatus, so a tap never flips it on its own; only
            // a successful ack changes the state. When offline the reset is posted to the main
            // looper and a toast is shown.
            case R.id.rl_pinMuteStatus:
                if (getActivity() != null) {
                    if (Helper.getConnectivityStatus(getActivity())) {
                        if (isMutedStatus == 1) {
                            pinMuteStatus.setChecked(true);
                        } else {
                            pinMuteStatus.setChecked(false);
                        }
                        updateTheMuteConversation(false);
                    } else {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                if (isMutedStatus == 1) {
                                    pinMuteStatus.setChecked(true);
                                } else {
                                    pinMuteStatus.setChecked(false);
                                }            }
                        });
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                    }
                }
                break;
            case R.id.userMobile:

                // Without contact permissions the request uses code 121, which
                // onRequestPermissionsResult answers by dialling after a grant.
                if (Helper.getInstance().checkCallContactPermissions(getActivity())) {
                    if (contact.getMobile() != null && !contact.getMobile().trim().isEmpty() && !contact.getMobile().equals("null")) {
                        Helper.getInstance().call(getActivity(), contact.getMobile());
                    }
                } else {
                    requestAppPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST, 121);
                }
                break;
            case R.id.userEmail:
                if (contact != null && contact.getEmail() != null && !contact.getEmail().isEmpty() && !contact.getEmail().equals("null")) {
                    // ACTION_SENDTO with a mailto: URI targets apps that handle email, with the
                    // address already filled in.
                    Intent mailIntent = new Intent(Intent.ACTION_SENDTO);
                    mailIntent.setData(Uri.parse("mailto:" + contact.getEmail()));
                    startActivity(mailIntent);
                }
                break;
            case R.id.user_change_status:
                if (getActivity() != null) {
                    openBottomsheetDialog();
                }
                break;
        }
    }

    /**
     * Shared by openBottomsheetDialog, setTheUserOptions and message 1125, which dismisses it when
     * the status changes on the own profile.
     */
    BottomSheetDialog dialog = null;

    /**
     * showstatus is cleared and the counter incremented before anything else, so a
     * setTheUserOptions call during setup cannot open a second sheet. Each button dismisses the
     * sheet and emits user_status_update with a fixed status: dnd 0, available 1, options 1 to 3
     * give 2 to 4. It emits only when the socket is connected and the device is online; otherwise
     * it shows a toast through UserprofileActivity.context.
     */
    private void openBottomsheetDialog() {
        showstatus = false;
        UserprofileActivity.showstatusPosition++;
        dialog = new BottomSheetDialog(getActivity());
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.dialog_user_options, null);
        dialog.setContentView(contentView);

        CoordinatorLayout.LayoutParams params =
                (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();


        // contentView has a parent only after setContentView above, so these lookups must follow
        // it.
        View parent = (View) contentView.getParent();
        parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        BottomSheetBehavior mBehavior = BottomSheetBehavior.from(parent);

        // The content height is known only after layout, so the peek height is set when the sheet
        // shows, which makes the sheet open to its full content height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                mBehavior.setPeekHeight(contentView.getHeight());
            }
        });
        View dndline = (View) contentView.findViewById(R.id.dnd_line);
        View option1 = (View) contentView.findViewById(R.id.option1_line);
        View option2 = (View) contentView.findViewById(R.id.option2_line);
        View option3 = (View) contentView.findViewById(R.id.option3_line);
        final TextView option3_tv = (TextView) contentView.findViewById(R.id.option3);
        final TextView option2_tv = (TextView) contentView.findViewById(R.id.option2);
        final TextView option1_tv = (TextView) contentView.findViewById(R.id.option1);

        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(getActivity());
        }
        JSONObject permissionJson = permissionTable.getTheGlobalPermission();
        if (permissionJson != null) {
            JSONObject ownJSON = permissionJson.optJSONObject("16");
            if (ownJSON != null && ownJSON.optInt("conditions_enable") == 1) {
                JSONObject statusOptions = ownJSON.optJSONObject("status");
                // Each enabled custom status reveals its text and the divider above it: option1
                // uses dnd_line, option2 uses option1_line, and option3 uses option2_line. With
                // only custom_status_2 enabled, just option1_line and option2 appear.
                if (statusOptions != null && statusOptions.optJSONObject("custom_status_1") != null && statusOptions.optJSONObject("custom_status_1").optInt("enable") == 1) {
                    option1_tv.setText(statusOptions.optJSONObject("custom_status_1").optString("text").replace("&apos;", "'"));
                    dndline.setVisibility(View.VISIBLE);
                    option1_tv.setVisibility(View.VISIBLE);
                }
                if (statusOptions != null && statusOptions.optJSONObject("custom_status_2") != null && statusOptions.optJSONObject("custom_status_2").optInt("enable") == 1) {
                    option1.setVisibility(View.VISIBLE);
                    option2_tv.setText(statusOptions.optJSONObject("custom_status_2").optString("text").replace("&apos;", "'"));
                    option2_tv.setVisibility(View.VISIBLE);
                }
                if (statusOptions != null && statusOptions.optJSONObject("custom_status_3") != null && statusOptions.optJSONObject("custom_status_3").optInt("enable") == 1) {
                    option2.setVisibility(View.VISIBLE);
                    option3_tv.setText(statusOptions.optJSONObject("custom_status_3").optString("text").replace("&apos;", "'"));
                    option3_tv.setVisibility(View.VISIBLE);
                }
            }
        }

        Button close = (Button) contentView.findViewById(R.id.close);
        ImageButton message = (ImageButton) contentView.findViewById(R.id.message);
        ImageButton viewProfile = (ImageButton) contentView.findViewById(R.id.viewProfile);
        Button available = (Button) contentView.findViewById(R.id.available);
        Button dnd = (Button) contentView.findViewById(R.id.dnd);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        option1_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                    // A socket is fetched only when none is stored, so a previously stored
                    // instance is reused even if another one has replaced it.
                    if (mSocket == null) {
                        AppSocket application = (AppSocket) getActivity().getApplication();
                        mSocket = application.getSocketOn();
                    }
                    if (mSocket != null && mSocket.connected() && Helper.getConnectivityStatus(getActivity())) {
                        try {
                            JSONObject js1 = new JSONObject();
                            js1.put("status", 2);
                            js1.put("user_id", AppSocket.loginUserID);
                            mSocket.emit("user_status_update", js1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The toast goes through the static UserprofileActivity.context, which
                        // this sheet relies on being set, because the sheet opens only on the own
                        // profile.
                        UserprofileActivity.context.showToast(getString(R.string.Check_network_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        option2_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                    if (mSocket == null) {
                        AppSocket application = (AppSocket) getActivity().getApplication();
                        mSocket = application.getSocketOn();
                    }
                    if (mSocket != null && mSocket.connected() && Helper.getConnectivityStatus(getActivity())) {
                        try {
                            JSONObject js1 = new JSONObject();
                            js1.put("status", 3);
                            js1.put("user_id", AppSocket.loginUserID);
                            mSocket.emit("user_status_update", js1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        UserprofileActivity.context.showToast(getString(R.string.Check_network_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        option3_tv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                    if (mSocket == null) {
                        AppSocket application = (AppSocket) getActivity().getApplication();
                        mSocket = application.getSocketOn();
                    }
                    if (mSocket != null && mSocket.connected() && Helper.getConnectivityStatus(getActivity())) {
                        try {
                            JSONObject js1 = new JSONObject();
                            js1.put("status", 4);
                            js1.put("user_id", AppSocket.loginUserID);
                            mSocket.emit("user_status_update", js1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        UserprofileActivity.context.showToast(getString(R.string.Check_network_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        available.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                    if (mSocket == null) {
                        AppSocket application = (AppSocket) getActivity().getApplication();
                        mSocket = application.getSocketOn();
                    }
                    if (mSocket != null && mSocket.connected() && Helper.getConnectivityStatus(getActivity())) {
                        try {
                            JSONObject js1 = new JSONObject();
                            js1.put("status", 1);
                            js1.put("user_id", AppSocket.loginUserID);
                            mSocket.emit("user_status_update", js1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        UserprofileActivity.context.showToast(getString(R.string.Check_network_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        dnd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                    if (mSocket == null) {
                        AppSocket application = (AppSocket) getActivity().getApplication();
                        mSocket = application.getSocketOn();
                    }
                    if (mSocket != null && mSocket.connected() && Helper.getConnectivityStatus(getActivity())) {
                        try {
                            JSONObject js1 = new JSONObject();
                            js1.put("status", 0);
                            js1.put("user_id", AppSocket.loginUserID);
                            mSocket.emit("user_status_update", js1);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        UserprofileActivity.context.showToast(getString(R.string.Check_network_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        dialog.show();
    }


    /**
     * This method will be called when a Request for the permission
     *
     * @param requestCode
     */
    public void requestAppPermissions(String[] requestedPermissions, final int requestCode) {
        // Before API 23 permissions are granted at install time, so there is nothing to request.
        if (Build.VERSION.SDK_INT < 23 || getActivity() == null) {
            return;
        }
        for (String permission : requestedPermissions) {
            // For each permission that is not granted and has no rationale pending: if it was
            // asked before, the settings dialog replaces the system prompt and the method returns;
            // on the first ask the flag is recorded and the loop continues. All permissions are
            // then requested together with the given code.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), permission) && ActivityCompat.checkSelfPermission(getActivity(), permission) != PackageManager.PERMISSION_GRANTED) {
                if (!PreferencesUtil.isFirstTimeAskingPermission(getActivity(), permission)) {
                    shouldShowRequestPermissionRationale(permission);
                    showPermissionDialog(permission, requestCode);
                    return;
                } else {
                    PreferencesUtil.firstTimeAskingPermission(getActivity(), permission, false);
                }
            }
        }
        requestPermissions(requestedPermissions, requestCode);
    }

    /**
     * Show the popup to request the Multiplr permission access
     *
     * @param permissionName
     */
    private void showPermissionDialog(String permissionName, final int REQUEST_COIDE) {
        try {
            // Known request codes replace the permission string with a readable label; code 123
            // uses the literal "storage ". Unknown codes keep the raw permission name in the
            // message.
            switch (REQUEST_COIDE) {
                case 121:
                    permissionName = getString(R.string.Contact);
                    break;
                case 122:
                    permissionName = getString(R.string.Camera);
                    break;
                case 123:
                    permissionName = "storage ";
                    break;
                case 124:
                    permissionName = getString(R.string.Location);
                    break;
                case 125:
                    permissionName = getString(R.string.Video_Call);
                    break;
                case 126:
                    permissionName = getString(R.string.Record_Audio);
                    break;
                case 127:
                    permissionName = getString(R.string.Video_Call);
                    break;

            }

            int THEME = Theme.PRESENT_THEME == Theme.DARK_THEME ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;

            AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(), THEME);
            alert.setMessage("Troop GRIT needs permission to acess " + permissionName + " for performing this task. Please grant the permission through Settings screen.\n\nSelect Permissions -> Enable permission");
            alert.setCancelable(false);
            final String finalPermission = permissionName;
            // Opens this app's details screen in system settings, addressed by a package URI, and
            // passes the label and the request code along.
            alert.setPositiveButton(("Permit Manually"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    Intent intent = new Intent();
                    intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    Uri uri = Uri.fromParts("package", getActivity().getPackageName(), null);
                    intent.setData(uri);
                    intent.putExtra("permission", finalPermission);
                    startActivityForResult(intent, REQUEST_COIDE);
                }
            });
            alert.setNegativeButton(getString(R.string.CANCEL), null);
            alert.show();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first result and code 121 are handled: after a grant, the contact's mobile is
        // dialled.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && requestCode == 121) {
            if (contact != null && contact.getMobile() != null) {
                Helper.getInstance().call(getActivity(), contact.getMobile());
            }
        }
    }


    /**
     * Emits on the stored mSocket without a connection check. If no socket has been stored yet,
     * the exception ends in the catch and nothing is sent.
     */
    @Override
    public void available() {
        try {
            JSONObject js1 = new JSONObject();
            js1.put("status", 1);
            js1.put("user_id", AppSocket.loginUserID);
            mSocket.emit("user_status_update", js1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void donotdisturb() {
        try {
            JSONObject js1 = new JSONObject();
            js1.put("status", 0);
            js1.put("user_id", AppSocket.loginUserID);
            mSocket.emit("user_status_update", js1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used for update the mute conversation status
     *
     * @param isMuteChecked
     */
    private void updateTheMuteConversation(final boolean isMuteChecked) {
        // Sends the opposite of isMutedStatus for this user with entity_type 1. A successful ack
        // flips isMutedStatus on the main thread and saves it through updateTheUserMutedStatus
        // with type 1. A failed ack shows the server's message, and the state is left unchanged.
        try {

            mSocket = ((AppSocket) getActivity().getApplication()).getSocketOn();
            if (mSocket != null && mSocket.connected()) {
                JSONObject js = new JSONObject();
                js.put("entity_type", 1);
                js.put("entity_id", user_id);

                // For example, isMutedStatus 0 sends is_muted 1; the local value changes only
                // after the ack reports success.
                if (isMutedStatus == 0) {
                    js.put("is_muted", 1);
                } else {
                    js.put("is_muted", 0);
                }
                mSocket.emit("mute_conversation", js, new Ack() {
                    @Override
                    public void call(Object... objects) {
                        try {
                            JSONObject userIdJson = (JSONObject) objects[0];
                            if (userIdJson != null) {

                                if (userIdJson.optBoolean("success")) {
                                    // The ack arrives on the socket's thread, so the field change
                                    // and the UI refresh are posted to the main looper together.
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        public void run() {
                                            if (isMutedStatus == 1) {
                                                isMutedStatus = 0;
                                            } else {
                                                isMutedStatus = 1;
                                            }
                                            updateTheUserMutedStatus(isMuteChecked, 1);
                                        }
                                    });

                                } else {
                                    if (userIdJson != null) {
                                        ToastUtil.getInstance().showToast(getActivity(), userIdJson.optString("message"));
                                    }
                                }

                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } else {
                if (Helper.getConnectivityStatus(getActivity()) && mSocket != null && mSocket.connected()) {
                    return;
                }
                // When the socket is missing or disconnected, the switch is reset to the unchanged
                // isMutedStatus after the toast.
                ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                if (isMutedStatus == 1) {
                    pinMuteStatus.setChecked(true);
                } else {
                    pinMuteStatus.setChecked(false);
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Update the User Muted status in the database
     *
     * @param isMuteChecked
     */
    private void updateTheUserMutedStatus(boolean isMuteChecked, int type) {
        // The value written and the switch state both come from isMutedStatus, so callers must
        // update that field first, as the mute ack and message 112 do.
        try {
            if (getActivity() != null) {
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(getActivity());
                }
                // type 1 marks a change made from this screen, which is written to the table and
                // broadcast as message 50. With type 0, as from message 112, only the switch is
                // refreshed.
                if (type == 1) {
                    conversationTable.updateTheUserMutedStatus(user_id, isMutedStatus);
                    if (HandlerHolder.newmessageUiHandler != null) {
                        JSONObject muteJson = new JSONObject();
                        muteJson.put("entity_id", user_id);
                        muteJson.put("is_muted", isMutedStatus);
                        muteJson.put("entity_type", 1);
                        HandlerHolder.newmessageUiHandler.obtainMessage(50, muteJson).sendToTarget();
                    }
                }

                // The switch is touched only through the main looper.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (isMutedStatus == 1) {
                            pinMuteStatus.setChecked(true);
                        } else {
                            pinMuteStatus.setChecked(false);
                        }
                    }
                });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Has no body, so on the own profile message 1125 only dismisses the status sheet.
     */
    private void updateTheUserStatus(JSONObject user_status) {
    }
}
