package com.torviro.troopim.activity.profile;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.adapter.GroupMembersAdapter;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.apiHelper.MultipartUtility;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.socket.AppSocket;
import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {

    private static final int OVERLAY_PERMISSION_REQUEST = 130;
    private Socket mSocket;
    public static GroupprofileActivity groupContext;
    public static Context context;
    public static Handler eventHandler;
    ViewPager viewPager;
    SimpleFragmentPagerAdapter adapter;
    private AppBarLayout mAppBarLayout;
    RelativeLayout parent_view, topPanel;
    CollapsingToolbarLayout collpase_layout;
    TextView mTitle, actionLable,tabOne,tabTWo,tabThree,tabFour,tabFive,action_lable ;
    ImageButton deleteGroup,pinGroup,favourite_button,addMembers;
    LinearLayout groupActionsHolder,mTitleContainer;
    ImageView edit_group_name,groupPhoto,remove_image,next_button,change_profile_pic;
    /**
     * Shared by every instance and read by interfaceUpdateGroup only when it runs, so a change
     * made before the request is sent alters which edit goes out.
     */
    public static int GROUP_EDIT_ACTION;
    public static int SELF_ROLE;
    public static int USER_STATUS;
    public static int TAB_POSITION;
    Fragment fragment;
    CoordinatorLayout coordinate_layout;
    ConversationTable conversationTable;
    GroupsTable groupTable;
    UsersTable usersTable;
    PermissionTable permissionTable;
    TabLayout tabLayout;
    String AWS_ACCESS_KEY, AWS_SECRET_KEY, AWS_BUCKET_NAME, AWS_RESIZE_BUCKET_NAME, AWS_FILE_KEY, AWS_ANDROID_FILE_PATH, AWS_REGION, AWS_END_POINT;
    ScrollView scrollview_touch;
    GroupModel groupData;
    List<Contact> membersList = new ArrayList<>();
    GroupMembersAdapter groupMembersAdapter;
    String onlineUserList,dndList;
    TextView groupName, count_members;
    String path;
    boolean reconnet = false;
    boolean iscalling = false;
    boolean updating_group = false;
    boolean newgroup = false;
    boolean is_available = false;
    boolean is_audioCall_Detect = false;
    boolean mIsTheTitleVisible = false;
    boolean is_videoCall_Detect = false, is_screenShare_Detect = false,isplanExpired=false;
    boolean mIsTheTitleContainerVisible = true;
    boolean is_burnout_active=false;
    int reconnect_count = 0,favourite_status = 0;
    String newGroupName;
    String newAvatarPath;
    String groupId,selectedUserId,selectedGroupMembers;
    int reconnected_time_count = 0;
    int  changedUserRole,user_staus =0;
    Uri selectedFileuri;
    MultipartUtility multipart;
    int CAMERA = 302;
    SharedPreferences sharedPreferences;
    int socket_connect_count = 0;
    int PERMISSION_REQUEST_CODE = 0;

    Timer calculateTimerfor30 = null;
    private long mLastClickTime = 0;

    JSONArray selectedMembersArray=new JSONArray();

    JSONObject get_videoCall_object=new JSONObject(),get_audioCall_object=new JSONObject(),get_screenShare_object=new JSONObject();
    private JSONObject get_videoConf_object=new JSONObject();
    private boolean is_videoConf_Detect=false;
    private boolean isCallDetect=false;
    private JSONObject getCallObject=new JSONObject();
    private boolean is_already_trigger=false;
    int locationTrackingRequestType = -1;
    String alaram_id="";
    int orientation = 1;
    int width = 0;

    // Sends the pending group edit (selected by GROUP_EDIT_ACTION) to the server
    Runnable interfaceUpdateGroup = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject getObject = new JSONObject();
                getObject.put("group_id",groupId);
                getObject.put("user_id",AppSocket.loginUserID);
                // The payload carries the edit action number as a string, so the server gets the
                // same code that picks the fields below.
                getObject.put("payload", String.valueOf(GROUP_EDIT_ACTION));
                    // Only actions 1, 2, 3, 5, 6, 7 and 8 build a request. Any other value shows a
                    // failure toast and returns before anything is sent.
                    switch (GROUP_EDIT_ACTION) {
                        case 1:
                            getObject.put("group_name", newGroupName);
                            break;
                        case 2:
                            // A null, blank or literal "null" avatar path is sent as an empty
                            // string rather than being left out.
                            if (newAvatarPath != null && !newAvatarPath.trim().isEmpty() && !newAvatarPath.equals("null")) {
                                getObject.put("group_avatar", newAvatarPath);
                            } else {
                                getObject.put("group_avatar", "");
                            }
                            break;
                        case 3:
                            getObject.put("delete_group",1);
                            break;
                        case 5:
                            // This replaces the user_id set above, so action 5 names the selected
                            // user instead of the logged-in user.
                            getObject.put("user_id",selectedUserId);
                            break;
                        case 6:
                            getObject.put("group_members",selectedMembersArray);
                            break;
                        case 7:
                            // Action 7 sends a single id under group_members, while action 6 sends
                            // the whole selected array.
                            getObject.put("group_members",selectedUserId);
                            break;
                        case 8:
                            getObject.put("user_role",changedUserRole);
                            getObject.put("member_id",selectedUserId);
                            break;
                        default:
                            ToastUtil.getInstance().showToast(GroupprofileActivity.this, getString(R.string.Fail_to_perform_action));
                            return;
                    }

                JSONObject getResponse = null;
                // Adding members goes to its own endpoint and also needs the keys built from the
                // selected members. Every other action shares the group update endpoint.
                if(GROUP_EDIT_ACTION==6){
                    getObject.put("keys",getTheKeys(selectedMembersArray));
                    getResponse = ApiHelper.getInstance().requestServer(GroupprofileActivity.this, getObject,Api.ApiAddGroupMembers());
                    // The response is passed on as returned, so groupUpdatedResponse must cope
                    // with a null or failed response.
                    groupUpdatedResponse(getResponse);

                }else {
                    getResponse = ApiHelper.getInstance().requestServer(GroupprofileActivity.this, getObject, Api.ApiSocketUpdateGroup());
                    groupUpdatedResponse(getResponse);
                }
            } catch (Exception e) {
                // Any failure while building or sending the request is only logged. No response is
                // handled and nothing reaches the user.
                e.printStackTrace();
            }
        }
    };
    boolean is_serverupdateCalled = false;

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                newGroupName=(String)msg.obj;
                // The edit action is set before calling updateGroup because the request reads it
                // from the static field, not from the argument.
                GroupprofileActivity.GROUP_EDIT_ACTION = 1;
                updateGroup(GroupprofileActivity.GROUP_EDIT_ACTION);
            }
        }
    };
    public long mLastCalledTime = 0;

    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    if (msg.obj != null) {
                        JSONObject getObject = (JSONObject) msg.obj;
                        if (getObject != null && HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(2, getObject).sendToTarget();
                        }
                    }
                    break;
                case 3:
                    // Repeats within 2000 ms are dropped. elapsedRealtime is used so that changes
                    // to the wall clock do not affect the gap.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                        // A missing socket is created, and an existing but disconnected one is
                        // reconnected. An open socket is left as it is.
                        if (mSocket == null) {
                            connectToSocket();
                        } else if (mSocket != null && !mSocket.connected()) {
                            mSocket.connect();
                        }
                        syncOfflineMessages();
                        // The profile refresh waits 1500 ms so the reconnect and offline sync can
                        // start before the group is redrawn.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setGroupProfile(0);
                            }
                        },1500);

                    }
                    break;

                case 7:
                    reconnect_count = 0;
                    // Only one viewer gets message 112, and the screen share viewer wins when both
                    // exist.
                    if(HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(112).sendToTarget();
                    } else if(HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(112).sendToTarget();
                    }
                    break;

                case 12:
                    setGroupProfile(0);
                    // Duplicate user ids are gathered on a separate thread so the table lookup
                    // does not block this handler.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getTheDuplicateUserIds();
                        }
                    }).start();
                    break;

                case 17:
                    if(Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                        if (mSocket == null) {
                            connectToSocket();
                        } else if (mSocket != null && !mSocket.connected()) {
                            mSocket.connect();
                        }
                        // msg.obj must be a JSONObject here. A null value would throw at the first
                        // optInt call.
                        JSONObject callDataJsonObject = (JSONObject) msg.obj;

                        // A message_type of -1 is a call event. It only goes on to the call flow
                        // when call_type is positive, and it is never stored as a message.
                        if (callDataJsonObject.optInt("message_type") == -1) {
                            if (callDataJsonObject.optInt("message_type") == -1 && callDataJsonObject.optInt("call_type") > 0) {
                                String call_time = callDataJsonObject.optString("time");
                                String system_time = Helper.getInstance().getDate(System.currentTimeMillis());
                                Helper.getInstance().getDifferenceBet(call_time, system_time);
                                // An incoming call is ignored while a call or a video preview is
                                // already in progress.
                                if (Helper.isInVideoPreview || Helper.isInCall) {
                                    break;
                                } else {
                                    isCallDetect=true;
                                    // The overlay check uses Settings.canDrawOverlays, which
                                    // exists only from API 23. Older devices start the call with
                                    // no permission checks.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                            if(Helper.getInstance().checkVideoCallPermission(GroupprofileActivity.this)){
                                                if(Helper.getInstance().checkCallStatePermission(GroupprofileActivity.this)){
                                                    if(Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                                        socketOnInitiateCall(callDataJsonObject);
                                                    }else {
                                                        showToast(getString(R.string.Check_network_connection));
                                                    }
                                                }else {
                                                    // Request codes 129 and 127 tell apart the
                                                    // phone-state and video-call permission results.
                                                    // Both differ from OVERLAY_PERMISSION_REQUEST.
                                                    requestAppPermissions(Values.Permissions.READ_PHONE_STATE_PERMISSION_LIST, 129);
                                                }
                                            }else {
                                                requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                                            }
                                        } else {
                                            openAlertDialog(5);
                                        }
                                    } else {

                                        socketOnInitiateCall(callDataJsonObject);
                                    }
                                }

                            }
                        }else if (callDataJsonObject.optInt("message_type") != -1 && callDataJsonObject.optInt("payload")!= 5) {
                            if (conversationTable == null) {
                                conversationTable = ConversationTable.getInstance(GroupprofileActivity.this);
                            }
                            conversationTable.addOrUpdateMessage(callDataJsonObject, false, true, false, false, false, true, true);
                        }
                    }
                    break;

                case 1124:
                    // This handler runs on the looper of the thread that built the activity. If
                    // that is the main thread, runOnUiThread runs the block at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Helper.getInstance().closeKeyBoard(GroupprofileActivity.this, groupPhoto);
                        }
                    });

                    break;
                case 1126:
                    updating_group = true;
                    break;
                case 1131:
                    if (mSocket == null) {
                        connectToSocket();
                    } else if (mSocket != null && !mSocket.connected()) {
                        mSocket.connect();
                    }
                    break;
                case 1137:
                    getTheWorkspaceIdsFromTable();
                    break;
                case 1166:
                    // msg.obj must be an Integer, because unboxing a null throws. The edit is
                    // aimed at the logged-in user.
                    GROUP_EDIT_ACTION=(int)msg.obj;
                    selectedUserId=AppSocket.loginUserID;
                    updateGroup(GROUP_EDIT_ACTION);
                    break;
                case 111:
                    updateFavouriteIcon((JSONObject) msg.obj);
                    break;
                case 112:
                    JSONObject countObject = (JSONObject) msg.obj;
                    if (countObject != null && HandlerHolder.groupinfoUiHandle != null) {
                        HandlerHolder.groupinfoUiHandle.obtainMessage(112, countObject).sendToTarget();

                    }
                    break;
                // Both codes stop location tracking for the given alarm. A wrong object type is
                // caught and only logged.
                case 1134:
                case 1135:
                    try {
                        Alarm alrm = (Alarm) msg.obj;
                        socketEmitStopLocationTracking(alrm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1114:
                        try {
                            Alarm alrm = (Alarm) msg.obj;
                            socketEmitPrivateChatEnd(alrm);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    break;
                case 1115:
                    try {
                        Alarm alrm = (Alarm) msg.obj;
                        socketEmitCancelPrivateChat(alrm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1116:
                    JSONObject replyObject = (JSONObject) msg.obj;
                    if (replyObject != null) {
                        saveAndSendTheNotificationReplyMessage(replyObject);
                    }
                    break;
            }
        }
    };
    MediaPlayer mp = null;
    AudioManager audioManager = null;
    Timer vibrateTimer = null;
    Vibrator vibrator = null;

}
