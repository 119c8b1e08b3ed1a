package com.torviro.troopim.activity.profile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.view.View;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.PreferencesUtil;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/**
 * Group profile screen for the group whose id comes in the "group_id" extra. While in front it
 * takes socket and UI events through static handlers, and it registers itself as socket screen 6.
 */
public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {

    ConversationTable conversationTable;

    String groupId;
    SharedPreferences sharedPreferences;

    UsersTable usersTable;
    GroupsTable groupTable;

    List<Contact> membersList=new ArrayList<>();

    boolean updating_group=false;
    boolean newgroup=false;

    int favourite_status = 0;

    String alaram_id = "";

    @Override
    public void onPause() {
        // Cleared on both pause and stop, so events stop coming here once the screen leaves the
        // foreground. handleIntent sets the UI handler again.
        eventHandler = null;
        HandlerHolder.mainActivityUiHandler = null;
        super.onPause();
    }

    @Override
    public void onStop() {
        eventHandler = null;
        HandlerHolder.mainActivityUiHandler = null;
        super.onStop();
    }

    @Override
    protected void updateofflineUserList(JSONObject object) {
        try {
            object.put("updated",true);
            addMessageInRecent(object,18);
            // The recent entry above is still added, but the list refresh is skipped when the
            // offline update is about the logged-in user and the socket is still connected.
            if (object.optString("user_id").equals(AppSocket.loginUserID)) {
                if (mSocket != null && mSocket.connected()) {
                    return;
                }
            }
            // The available-list update runs off the UI thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTheAvailableList(object,6);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static Handler eventHandler;

    @Override
    public void handleIntent() {
        if (sharedPreferences==null){
            sharedPreferences=getSharedPreferences(
                    "com.torviro.troopim_SP", MODE_PRIVATE);
        }
        // The user id is read back from preferences when it is null, blank or the literal text
        // "null". It becomes "" if the preference is missing.
        if(AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null"))
            AppSocket.loginUserID=sharedPreferences.getString("user_id","");

        fetchData();

        AppSocket.eventHandler = socketconnectHandler;

        HandlerHolder.mainActivityUiHandler = uiHandler;

        // This local shadows the field. It reads the same preferences file.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.torviro.troopim_SP", MODE_PRIVATE);

        // The AWS settings are reloaded every time handleIntent runs. Missing keys become "".
        AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
        AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
        AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
        AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");

        AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
        AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
        AWS_REGION = sharedPreferences.getString("aws_region", "");
        AppSocket mChatApplication = (AppSocket) getApplication();
        mSocket = mChatApplication.getSocketOn();

        if(conversationTable==null)
            conversationTable=ConversationTable.getInstance(this);

        // updateTheUserStatus only forwards status changes to
        // checkWhichActivityOpenForStatusUpdate while this value is 6.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
    }

    boolean isplanExpired=false;

    private void planExpiredAndType() {
        isplanExpired = AppSocket.isPlanExpired;
    }

    private void socketEmitPrivateChatEnd(Alarm alarm) {
        if (alarm != null) {

            try {
                JSONObject infoObject = new JSONObject();
                infoObject.put("entity_id", alarm.getId());
                // finishTheBurnout waits for a successful ack. The local cleanup below runs right
                // after the emit, without waiting for the ack.
                mSocket.emit("end_private_chat", infoObject, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            JSONObject object = (JSONObject) args[0];
                            if (object != null && object.optBoolean("success")) {
                                finishTheBurnout();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                updateTheBURNlistModel(String.valueOf(alarm.getId()), false, 0, AppSocket.loginUserID);
                Helper.getInstance().cancelTheRemainderAlarm(GroupprofileActivity.this, String.valueOf(alarm.getId()), 1, AppSocket.loginUserID, false);
                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(GroupprofileActivity.this, String.valueOf(alarm.getId()), 1, AppSocket.loginUserID, false);
                changeTheBurnoutMessages(String.valueOf(alarm.getId()), true);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void fetchData() {
        groupId=getIntent().getStringExtra("group_id");
        newgroup=getIntent().getBooleanExtra("newgroup",false);

        if(usersTable==null)
            usersTable=UsersTable.getInstance(this);

        if(groupTable==null)
            groupTable=GroupsTable.getInstance(this);

        if(conversationTable==null)
            conversationTable=ConversationTable.getInstance(this);

        favourite_status=conversationTable.getTheGroupFavouriteStatus(groupId);

        planExpiredAndType();
    }

    @Override
    public void onBackPressed() {
        try {
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            // While a conference, call preview or call is full screen, back is sent to that view
            // as message 101. This screen handles its own navigation only otherwise.
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview
                    && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, GroupprofileActivity.this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            } else {
                // After a group was created or edited, back opens the group chat (entityType 2)
                // with update_group set instead of returning. NEW_TASK is added because the start
                // uses the application context.
                if(updating_group || newgroup){
                    Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
                    intent.putExtra("receiver_id", groupId);
                    intent.putExtra("entityType", 2);
                    intent.putExtra("update_group", true);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                    finish();
                }else {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    // popBackStack is asynchronous, so the count does not drop inside the loop.
                    // One pop is queued per entry that existed when the loop started.
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                        fragmentManager.popBackStack();
                    }
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The slide-out animation is applied on every finish, including the one after opening the
        // chat.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Below API 23 nothing is requested. For a permission with no rationale and not yet granted:
     * if it was asked before, the app's own dialog is shown for the first such permission and the
     * system request is skipped. On the first ask, that fact is recorded and the system request
     * goes ahead for all permissions together.
     */
    public void requestAppPermissions(String[] requestedPermissions, int requestCode) {
        // check to see if this is 6.0+ os
        if (Build.VERSION.SDK_INT < 23) return;

        // set once the app's own permission dialog has been shown instead of the system request
        boolean dialogShown = false;

        for (String requestedPermission : requestedPermissions) {
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this, requestedPermission)
                    && ActivityCompat.checkSelfPermission(this, requestedPermission) != PackageManager.PERMISSION_GRANTED) {
                //checking for firstTime Asking permission
                boolean firstTimeAskingPermission = PreferencesUtil.isFirstTimeAskingPermission(this, requestedPermission);
                if (!firstTimeAskingPermission) {
                    shouldShowRequestPermissionRationale(requestedPermission);
                    showPermissionDialog(requestedPermission, requestCode);
                    dialogShown = true;
                    break;
                } else {
                    PreferencesUtil.firstTimeAskingPermission(this, requestedPermission, false);
                }
            }
        }

        if (!dialogShown) {
            requestPermissions(requestedPermissions, requestCode);
        }
    }

    private void showPermissionDialog(String requestedPermission, int requestCode) {
        try {
            // The request code is kept so the dialog's callbacks can refer to it.
            PERMISSION_REQUEST_CODE = requestCode;
            Navigation.getInstance().permissionDialog(this, requestedPermission, requestCode, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int PERMISSION_REQUEST_CODE = 0;

    private Socket mSocket;

    boolean is_audioCall_Detect = false;
    boolean is_videoCall_Detect = false;

    JSONObject get_videoCall_object = new JSONObject();
    JSONObject get_audioCall_object = new JSONObject();

    private void emitstopVideoCall() {
        try {
            // A null object means the stop was already sent. The object is cleared only after a
            // connected emit, so if the socket is down a later call can try again.
            if (get_videoCall_object == null) {
                return;
            }
            if (mSocket != null && mSocket.connected()) {
                JSONObject object = new JSONObject();
                object.put("logged_user", AppSocket.loginUserID);

                // user_id is always the other party. If the logged-in user is the sharer, the
                // share's user_id is sent; otherwise the share_user_id is sent. Permission 0
                // withdraws the share.
                if (get_videoCall_object.optString("share_user_id").equals(AppSocket.loginUserID))
                    object.put("user_id", get_videoCall_object.optString("user_id"));
                else
                    object.put("user_id", get_videoCall_object.optString("share_user_id"));

                object.put("permission", 0);

                get_videoCall_object=null;
                is_videoCall_Detect = false;
                mSocket.emit("video_call_permission", object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void emitstopAudioCall() {
        try {
            // A null object means the stop was already sent. Otherwise this behaves the same as
            // the video stop, with the same choice of the other party.
            if (get_audioCall_object == null) {
                return;
            }
            if (mSocket != null && mSocket.connected()) {
                JSONObject object = new JSONObject();
                object.put("logged_user", AppSocket.loginUserID);

                if (get_audioCall_object.optString("share_user_id").equals(AppSocket.loginUserID))
                    object.put("user_id", get_audioCall_object.optString("user_id"));
                else
                    object.put("user_id", get_audioCall_object.optString("share_user_id"));

                object.put("permission", 0);

                get_audioCall_object=null;
                is_audioCall_Detect = false;
                mSocket.emit("audio_call_permission", object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    String AWS_ACCESS_KEY, AWS_SECRET_KEY, AWS_ANDROID_FILE_PATH, AWS_BUCKET_NAME,AWS_RESIZE_BUCKET_NAME,AWS_END_POINT,
            AWS_REGION;

    @Override
    protected void updateTheUserStatus(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if(conversationTable==null)
                    conversationTable=ConversationTable.getInstance(GroupprofileActivity.this);

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(30, jsonObject).sendToTarget();
                }

                // The follow-ups here run only when the table reports a change. The burnout,
                // location and share checks below run for every status update.
                if (conversationTable.updateTheUserStatus(jsonObject)) {

                    // For an inactive user, the map is told to clear their location (message 126).
                    // If that user is the logged-in one, the workspace data is removed too.
                    if(!conversationTable.getUserActive(jsonObject.optString("user_id")))
                    {
                        JSONObject clearLocationData = new JSONObject();
                        clearLocationData.put("user_id",jsonObject.optString("user_id"));
                        if (HandlerHolder.mapUiHandler != null) {
                            HandlerHolder.mapUiHandler.obtainMessage(126, clearLocationData).sendToTarget();
                        }
                        if (jsonObject.optString("user_id").equals(AppSocket.loginUserID)) {
                            removeAllTheDataRelatedWorkspaceid();
                        }
                    }

                    if(AppSocket.SOCKET_OPENED_ACTIVITY==6) {
                        checkWhichActivityOpenForStatusUpdate(jsonObject);
                    }

                    // The profile is rebuilt at most once per update, and only if the user is a
                    // member of this group.
                    if (membersList!=null && membersList.size()>0){
                        for (int i = 0; i < membersList.size(); i++) {
                            if(membersList.get(i).getUserId().equals(jsonObject.optString("user_id"))){
                                setGroupProfile(0);
                                break;
                            }
                        }
                    }
                }
                if(Helper.getInstance().getTheBurnoutUserAvailable(jsonObject.optString("user_id"), 1)){
                    emitBurnoutEvnetToStopPrivateChat(jsonObject.optString("user_id"), AppSocket.loginUserID);
                }
                if(Helper.getInstance().getTheLocationTrackingUserAvailable(jsonObject.optString("user_id"))){
                    emitStopLocationTrackig(jsonObject.optString("user_id"), AppSocket.loginUserID);
                }
                checkandStopTheVideoAudioScreenShare(jsonObject);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    private void emitStopLocationTrackig(String jsonObject, String logged_user) {
        try {
            JSONObject object = new JSONObject();
            object.put("entity_id", jsonObject);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("stop_location_tracking", object, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            JSONObject object1 = (JSONObject) args[0];
                            if (object1 != null && object1.optBoolean("success")) {
                                // The entity id is read back from the request object, not from the
                                // ack.
                                alaram_id = object.getString("entity_id");
                                updateTheLocationTrackingListModel(alaram_id, false, 0, logged_user);
                                Helper.getInstance().removeTheObjectFromLocationTrackingUserArray(GroupprofileActivity.this,alaram_id);
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // On M and later, the notification is updated by the key
                                    // "<userId>_1", for example "42_1". Earlier releases cancel
                                    // the notification id entity id + 99999, so 42 gives 100041. A
                                    // non-numeric id throws there and is caught below.
                                    String anIntNotifiacation = jsonObject + "_" + 1;
                                    Helper.getInstance().checkAndUpdateTheNotifications(GroupprofileActivity.this, jsonObject, anIntNotifiacation);
                                } else {
                                    Notifcationmanager.getNotifcationManager(GroupprofileActivity.this).cancel(Integer.parseInt(alaram_id) + 99999);
                                }
                                Helper.getInstance().removeTheObjectFromLocationTrackingUserArray(GroupprofileActivity.this,alaram_id);
                                Helper.getInstance().cancelTheRemainderAlarm(GroupprofileActivity.this, alaram_id, 1, logged_user, true);
                                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(GroupprofileActivity.this, alaram_id, 1, logged_user,true);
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

}
