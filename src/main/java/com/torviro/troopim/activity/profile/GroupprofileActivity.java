/*
 * Runs the group profile screen: a five-page pager (info, users, logs, settings, files) for one
 * group whose id comes from the launching intent, plus the socket and call handling every screen
 * of this app carries while it is in front. Lifecycle methods register socketconnectHandler as
 * AppSocket.eventHandler and uiHandler as HandlerHolder.mainActivityUiHandler, so socket events
 * and UI requests arrive as Message codes that dispatch to override methods. Most of those methods
 * update local tables and then forward a message to other screens' handlers. Group edits set
 * GROUP_EDIT_ACTION; updateGroup then runs interfaceUpdateGroup on a worker thread, and
 * groupUpdatedResponse applies the server's reply on the UI thread. Incoming audio, video,
 * screen-share and joined calls pass an overlay, runtime-permission and connectivity ladder before
 * a preview page opens, and onRequestPermissionsResult and onActivityResult resume the pending
 * call from the saved call objects.
 */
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
import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.content.pm.PackageManager;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentManager;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.PreferencesUtil;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.service.CattleCallService;
import io.socket.client.Ack;
import android.app.Activity;
import android.content.ContentValues;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.inputmethod.InputMethodManager;
import androidx.core.content.ContextCompat;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.apiHelper.FileUploadService;
import com.torviro.troopim.apiHelper.FileuploadResponce;
import java.io.File;
import java.util.HashMap;
import java.util.Map;
import okhttp3.MultipartBody;
import retrofit2.Call;
import retrofit2.Response;
import android.telephony.TelephonyManager;
import android.view.WindowManager;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.NewCall.NewCallerPreview;
import com.torviro.troopim.receiver.AlarmReceiver;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import org.json.JSONException;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.model.LocationSharingModel;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.util.DisplayMetrics;
import com.torviro.troopim.service.AudioCallingService;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.service.VideoCallingService;
import android.util.TypedValue;
import android.view.LayoutInflater;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import android.graphics.Bitmap;
import android.graphics.Color;
import androidx.palette.graphics.Palette;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torviro.troopim.service.ServiceOfflineMesssages;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.VibrationEffect;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import androidx.appcompat.app.AlertDialog;
import com.torviro.troopim.Helper.Theme;
import java.util.TimerTask;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import androidx.fragment.app.FragmentPagerAdapter;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.torviro.troopim.activity.group.CreateGroupPicContactsActivity;
import com.torviro.troopim.activity.profile.fragments.GroupInfoFragment;
import com.torviro.troopim.activity.profile.fragments.GroupMembersfragment;
import com.torviro.troopim.activity.profile.fragments.LogsFragments;
import com.torviro.troopim.activity.profile.fragments.SettingFragment;
import com.torviro.troopim.activity.profile.fragments.UserMediaFragment;
import com.torviro.troopim.apiHelper.AttachmentList;
import java.io.ByteArrayOutputStream;


public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {

    /**
     * Request code for the system overlay-permission screen. onActivityResult matches it to resume
     * whichever video, screen-share, audio or joined call was waiting for overlay drawing.
     */
    private static final int OVERLAY_PERMISSION_REQUEST = 130;
    /**
     * The socket shared through the application object. It is taken in handleIntent,
     * socketConnection and onRestart, and most emits check it for null and for a live connection
     * first.
     */
    private Socket mSocket;
    /**
     * Static handles to the live instance. onCreate sets both, and onDestroy clears each one only
     * while it still points at this instance, so destroying an older instance cannot wipe a newer
     * one's values.
     */
    public static GroupprofileActivity groupContext;
    public static Context context;
    /**
     * Static handler slot that onPause and onStop set to null. No line in this class gives it a
     * handler.
     */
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
     * Static edit code read by interfaceUpdateGroup and groupUpdatedResponse. In the request, 1
     * adds group_name, 2 group_avatar, 3 delete_group, 5 replaces user_id with selectedUserId, 6
     * sends selectedMembersArray, 7 sends selectedUserId as group_members and 8 sends user_role
     * and member_id. It must keep its value until the worker thread has sent the request and the
     * response has been handled.
     */
    public static int GROUP_EDIT_ACTION = 0;
    /**
     * Role and membership status of the login user in this group, loaded by setGroupProfile from
     * the conversation table. onClick allows editing the name and picture for role 1 or 3 with
     * status 1, and deleting the group for role 1 with status 1.
     */
    public static int SELF_ROLE;
    public static int USER_STATUS;
    /**
     * Current pager page. Tab selection and page changes keep it in step, setGroupProfile reads it
     * to choose the header buttons, and initViews resets it to 0 because the field is static.
     */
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
    /**
     * Members of this group. setGroupProfile clears and refills it from the users table, and an
     * empty list after the refill makes the screen back out.
     */
    List<Contact> membersList = new ArrayList<>();
    GroupMembersAdapter groupMembersAdapter;
    String onlineUserList,dndList;
    TextView groupName, count_members;
    String path;
    /**
     * Set by incoming messages, group update events and uiHandler code 1126. When it is true, back
     * navigation opens the group chat instead of just closing this screen.
     */
    boolean reconnet = false;
    boolean iscalling = false;
    boolean updating_group = false;
    boolean newgroup = false;
    /**
     * Whether the group currently has a picture. setGroupProfile and groupUpdatedResponse keep it
     * current, and the picture dialog shows its remove option only when it is true.
     */
    boolean is_available = false;
    /**
     * Flags that mark which kind of incoming request is pending. onActivityResult and
     * onRequestPermissionsResult read them to decide what to resume when the user returns from a
     * permission or settings screen.
     */
    boolean is_audioCall_Detect = false;
    boolean mIsTheTitleVisible = false;
    boolean is_videoCall_Detect = false, is_screenShare_Detect = false,isplanExpired=false;
    boolean mIsTheTitleContainerVisible = true;
    boolean is_burnout_active=false;
    /**
     * favourite_status is 0 or 1, first read from the conversation table in fetchData; the
     * favourite button asks the server for the opposite value.
     */
    int reconnect_count = 0,favourite_status = 0;
    String newGroupName;
    String newAvatarPath;
    String groupId,selectedUserId,selectedGroupMembers;
    int reconnected_time_count = 0;
    int  changedUserRole,user_staus =0;
    /**
     * MediaStore URI the camera is told to write into. onActivityResult reads it back for request
     * code 6.
     */
    Uri selectedFileuri;
    MultipartUtility multipart;
    int CAMERA = 302;
    SharedPreferences sharedPreferences;
    int socket_connect_count = 0;
    /**
     * Request code of the last permission dialog the app showed itself. cancel() uses it to
     * decline a pending audio (125) or video (127) request, and Accept() passes it as the request
     * code of the settings screen.
     */
    int PERMISSION_REQUEST_CODE = 0;

    /**
     * Timer created by startTheCountDownTimer and cancelled and cleared by finishTheBurnout.
     */
    Timer calculateTimerfor30 = null;
    /**
     * Times from SystemClock.elapsedRealtime used to debounce tab taps (800 ms) and reconnect
     * requests (2000 ms).
     */
    private long mLastClickTime = 0;
    private long mLastReconnectTime = 0;

    /**
     * Members picked in the contact picker, each as {user_id, role}. groupUpdatedResponse replaces
     * it with an empty array after every response.
     */
    JSONArray selectedMembersArray=new JSONArray();

    /**
     * Last video, audio and screen-share request objects. The permission and overlay paths replay
     * them, and the decline paths set them to null.
     */
    JSONObject get_videoCall_object=new JSONObject(),get_audioCall_object=new JSONObject(),get_screenShare_object=new JSONObject();
    private JSONObject get_videoConf_object=new JSONObject();
    private boolean is_videoConf_Detect=false;
    private boolean isCallDetect=false;
    /**
     * Pending joined-call data with its flag isCallDetect. socketOnInitiateCall and
     * rejectPendingCall read it, and socketOnCallEnd and the navigation path clear it.
     */
    private JSONObject getCallObject=new JSONObject();
    private boolean is_already_trigger=false;
    /**
     * The type field of the last location tracking permission event, -1 until one arrives;
     * setTheLocationTrackingAlaramManager stores it with the user's entry.
     */
    int locationTrackingRequestType = -1;
    /**
     * Id of the other party in the latest burnout or location tracking event. Several handlers
     * write this one shared field, so a later event overwrites it.
     */
    String alaram_id="";
    int orientation = 1;
    int width = 0;

    // Sends the pending group edit (selected by GROUP_EDIT_ACTION) to the server
    Runnable interfaceUpdateGroup = new Runnable() {
        @Override
        public void run() {
            try {
                // Every request carries the group, the login user and the action code as a string
                // payload. The switch then adds the fields of that action.
                JSONObject getObject = new JSONObject();
                getObject.put("group_id",groupId);
                getObject.put("user_id",AppSocket.loginUserID);
                getObject.put("payload", String.valueOf(GROUP_EDIT_ACTION));
                    switch (GROUP_EDIT_ACTION) {
                        case 1:
                            getObject.put("group_name", newGroupName);
                            break;
                        case 2:
                            // An empty, blank or "null" avatar path is sent as an empty
                            // group_avatar. The remove-photo paths set newAvatarPath to "" before
                            // calling updateGroup.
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
                            // Action 5 overwrites the user_id put above, so the request names
                            // selectedUserId rather than the caller. uiHandler code 1166 sets
                            // selectedUserId to the login user before starting the update.
                            getObject.put("user_id",selectedUserId);
                            break;
                        case 6:
                            getObject.put("group_members",selectedMembersArray);
                            break;
                        case 7:
                            getObject.put("group_members",selectedUserId);
                            break;
                        case 8:
                            getObject.put("user_role",changedUserRole);
                            getObject.put("member_id",selectedUserId);
                            break;
                        // Codes outside the list, such as 0 or 4, only show a failure toast and
                        // return without contacting the server.
                        default:
                            ToastUtil.getInstance().showToast(GroupprofileActivity.this, getString(R.string.Fail_to_perform_action));
                            return;
                    }

                JSONObject getResponse = null;
                // Adding members uses its own endpoint and also sends the group key wrapped for
                // each new member (getTheKeys). Every other action shares the group update
                // endpoint.
                if(GROUP_EDIT_ACTION==6){
                    getObject.put("keys",getTheKeys(selectedMembersArray));
                    getResponse = ApiHelper.getInstance().requestServer(GroupprofileActivity.this, getObject,Api.ApiAddGroupMembers());
                    // requestServer returns the reply directly, possibly null, and
                    // groupUpdatedResponse switches to the UI thread to apply it.
                    groupUpdatedResponse(getResponse);

                }else {
                    getResponse = ApiHelper.getInstance().requestServer(GroupprofileActivity.this, getObject, Api.ApiSocketUpdateGroup());
                    groupUpdatedResponse(getResponse);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    boolean is_serverupdateCalled = false;

    /**
     * Receives the new name from the rename dialog as what 2 with the name as obj, then starts
     * update action 1. onClick hands this handler to Navigation.dialogGroupNameChange.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                newGroupName=(String)msg.obj;
                GroupprofileActivity.GROUP_EDIT_ACTION = 1;
                updateGroup(GroupprofileActivity.GROUP_EDIT_ACTION);
            }
        }
    };
    public long mLastCalledTime = 0;

    /**
     * Registered as HandlerHolder.mainActivityUiHandler while this screen is active. Other
     * components post UI-side requests to it by code.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                    // Passes a conversation object on to the open conversation screen, when one is
                    // registered.
                    if (msg.obj != null) {
                        JSONObject getObject = (JSONObject) msg.obj;
                        if (getObject != null && HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(2, getObject).sendToTarget();
                        }
                    }
                    break;
                case 3:
                    // Reconnect requests less than 2000 ms apart are dropped. With a request
                    // accepted at 9000 ms, one at 10500 ms returns early, and one at 11200 ms goes
                    // on and becomes the new reference.
                    if (SystemClock.elapsedRealtime() - mLastReconnectTime < 2000) {
                        return;
                    }
                    mLastReconnectTime = SystemClock.elapsedRealtime();

                    // With a network, this case connects or reconnects the socket, starts the
                    // offline sync and refreshes the profile 1500 ms later. Without a network
                    // nothing happens.
                    if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                        if (mSocket == null) {
                            connectToSocket();
                        } else if (mSocket != null && !mSocket.connected()) {
                            mSocket.connect();
                        }
                        syncOfflineMessages();
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                setGroupProfile(0);
                            }
                        },1500);

                    }
                    break;

                case 7:
                    // Resets the reconnect counter and sends 112 to the screen-share viewer if one
                    // is open, otherwise to the video viewer.
                    reconnect_count = 0;
                    if(HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(112).sendToTarget();
                    } else if(HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(112).sendToTarget();
                    }
                    break;

                case 12:
                    // Refreshes the header and members at once, then runs getTheDuplicateUserIds
                    // on a worker thread.
                    setGroupProfile(0);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getTheDuplicateUserIds();
                        }
                    }).start();
                    break;

                case 17:
                    // Call data delivered from outside the socket. message_type -1 with a positive
                    // call_type is treated as an incoming call. Any other message_type with
                    // payload other than 5 is stored as a message through the conversation table.
                    // Nothing is done without a network.
                    if(Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                        if (mSocket == null) {
                            connectToSocket();
                        } else if (mSocket != null && !mSocket.connected()) {
                            mSocket.connect();
                        }
                        JSONObject callDataJsonObject = (JSONObject) msg.obj;

                        if (callDataJsonObject.optInt("message_type") == -1) {
                            if (callDataJsonObject.optInt("message_type") == -1 && callDataJsonObject.optInt("call_type") > 0) {
                                String call_time = callDataJsonObject.optString("time");
                                String system_time = Helper.getInstance().getDate(System.currentTimeMillis());
                                Helper.getInstance().getDifferenceBet(call_time, system_time);
                                // When a video preview or call is already showing, the new call is
                                // dropped here with no reply.
                                if (Helper.isInVideoPreview || Helper.isInCall) {
                                    break;
                                } else {
                                    // The call is saved before any check so that the overlay
                                    // dialog, the permission results or the overlay screen's
                                    // return can resume it through getCallObject.
                                    isCallDetect=true;
                                    getCallObject = callDataJsonObject;
                                    // On API 23 and above the order is overlay drawing, then the
                                    // video-call permissions (request 127), then phone state
                                    // (request 129), then network. A missing overlay shows alert
                                    // 5, whose No button rejects the call and whose Yes button
                                    // opens the overlay settings.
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
                            // Non-call data is stored with the same flags every time; the table is
                            // created here if this runs before fetchData.
                            if (conversationTable == null) {
                                conversationTable = ConversationTable.getInstance(GroupprofileActivity.this);
                            }
                            conversationTable.addOrUpdateMessage(callDataJsonObject, false, true, false, false, false, true, true);
                        }
                    }
                    break;

                case 1124:
                    // Closes the keyboard on the UI thread, using the group photo's window.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Helper.getInstance().closeKeyBoard(GroupprofileActivity.this, groupPhoto);
                        }
                    });

                    break;
                case 1126:
                    // Marks the group as changed so that back opens the group chat.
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
                    // obj carries an edit action code. selectedUserId is set to the login user so
                    // that action 5 names this user.
                    GROUP_EDIT_ACTION=(int)msg.obj;
                    selectedUserId=AppSocket.loginUserID;
                    updateGroup(GROUP_EDIT_ACTION);
                    break;
                case 111:
                    // Favourite change for some chat. updateFavouriteIcon ignores it unless its
                    // entity_id is this group.
                    updateFavouriteIcon((JSONObject) msg.obj);
                    break;
                case 112:
                    // Passes a count object on to the group info screen, when it is registered.
                    JSONObject countObject = (JSONObject) msg.obj;
                    if (countObject != null && HandlerHolder.groupinfoUiHandle != null) {
                        HandlerHolder.groupinfoUiHandle.obtainMessage(112, countObject).sendToTarget();

                    }
                    break;
                case 1134:
                case 1135:
                    try {
                        // Codes 1134 and 1135 carry an Alarm whose tracking is stopped through the
                        // socket. A wrong obj type throws ClassCastException and is only logged.
                        Alarm alrm = (Alarm) msg.obj;
                        socketEmitStopLocationTracking(alrm);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1114:
                        try {
                            // The Alarm's private chat is ended through the socket, and the local
                            // cleanup follows at once.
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
                    // A reply typed in a notification, saved and sent by
                    // saveAndSendTheNotificationReplyMessage.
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


    @SuppressLint("HandlerLeak")
    public Handler socketconnectHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            try {
                // Code 1 sends the version check first. callingEvents runs here only if an earlier
                // check already passed. The ack of emitVersionMamangement also starts it when the
                // check passes.
                if (msg.what == 1) {
                    emitVersionMamangement();
                    if (AppSocket.version_is_ok) {
                        callingEvents();
                    }
                } else if (msg.what == 2) {
                    // Code 2 clears the shared availability object and then runs
                    // socketOnDisconnect.
                    AppSocket.useravailableObject = new JSONObject();
                    socketOnDisconnect();
                } else if (msg.what == 3) {
                    socketFail();
                } else if (msg.what == 18) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    updateMessageIfAlreadySent(get_data);
                } else if (msg.what == 8) {
                    JSONArray get_data = (JSONArray) msg.obj;
                    onMessageReceive(get_data);
                } else if (msg.what == 9) {
                    JSONArray get_data = (JSONArray) msg.obj;
                    onMessageSent(get_data);
                } else if (msg.what == 10) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    onMessageDelivered(get_data);
                } else if (msg.what == 11) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    onMessageRead(get_data);
                } else if (msg.what == 12) {
                    socketOnMessageSendingError((JSONObject) msg.obj);
                } else if (msg.what == 19) {
                    clearDataFromApp();
                } else if (msg.what == 5) {
                    usertyping((JSONObject) msg.obj);
                } else if (msg.what == 16) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    onAddNewUser(get_data);
                    // 6 is the value this screen writes to SOCKET_OPENED_ACTIVITY in onCreate,
                    // handleIntent, onResume and onRestart. The extra checks run only while that
                    // value is still set.
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenForNewUserAdd(get_data);
                    }
                } else if (msg.what == 13) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    onNewGroupCreated(get_data);
                } else if (msg.what == 14) {
                    // Marks the group as changed before the update is applied on a worker thread
                    // by groupupdateData.
                    updating_group = true;
                    JSONObject get_data = (JSONObject) msg.obj;
                    groupupdateData(get_data);
                } else if (msg.what == 27) {
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkProfilePageOpen(msg.obj);
                    }
                } else if (msg.what == 25) {
                    JSONArray get_data = (JSONArray) msg.obj;
                    getmissingMessagesFromServer(get_data);
                } else if (msg.what == 26) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    updateUserPic(get_data);
                } else if (msg.what == 28) {
                    updateAccountVerify((JSONObject) msg.obj);
                    if (HandlerHolder.signupVerify != null) {
                        HandlerHolder.signupVerify.obtainMessage(1).sendToTarget();
                    }
                } else if (msg.what == 22) {
                    JSONArray get_data = (JSONArray) msg.obj;
                    updateRecentPageUnreadCount(get_data);
                } else if (msg.what == 10001) {
                    // Availability events each go to their own update method and, for 10001,
                    // 100010 to 100012 and 10003, to checkWhichActivityOpenDND with a flag and a
                    // level (1, 2, 3, 4, or false and 0).
                    JSONObject get_data = (JSONObject) msg.obj;
                    updateOnlineUserList(get_data);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenDND(get_data, true, 1);
                    }
                } else if (msg.what == 10002) {
                    JSONObject get_data = (JSONObject) msg.obj;
                    updateofflineUserList(get_data);
                } else if (msg.what == 100010) {
                    JSONObject statusOneObject = (JSONObject) msg.obj;
                    updateStatusOneUserList(statusOneObject);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenDND(statusOneObject, true, 2);
                    }

                } else if (msg.what == 100011) {
                    JSONObject statusTwoObject = (JSONObject) msg.obj;
                    updateStatusTwoUserList(statusTwoObject);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenDND(statusTwoObject, true, 3);
                    }

                } else if (msg.what == 100012) {
                    JSONObject statusThreeObject = (JSONObject) msg.obj;
                    updateStatusThreeUserList(statusThreeObject);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenDND(statusThreeObject, true, 4);
                    }
                } else if (msg.what == 10003) {
                    updateDndUserList((JSONObject) msg.obj);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpenDND((JSONObject) msg.obj, false, 0);
                    }

                } else if (msg.what == 10004) {
                    // The shared availability object is used here, not msg.obj.
                    socketUserAvailableStatus(AppSocket.useravailableObject);
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 6) {
                        checkWhichActivityOpen(AppSocket.useravailableObject);
                    }

                } else if (msg.what == 100005) {
                    JSONObject statusObject = (JSONObject) msg.obj;
                    updateTheUserStatus(statusObject);
                    checkWhichActivityOpenForUserStatusUpdate(statusObject);
                } else if (msg.what == 100006) {
                    // Deletes for 100006 pass status 0 and for 100009 status 2.
                    // deleteMessageIdsFromDB shows how each status updates the UI.
                    JSONObject get_message_ids =(JSONObject) msg.obj;
                    deleteMessageIdsFromDB(get_message_ids,0);
                } else if (msg.what == 100009) {
                    JSONObject get_message_ids =(JSONObject) msg.obj;
                    deleteMessageIdsFromDB(get_message_ids,2);
                } else if (msg.what == 110) {
                    JSONObject get_object = (JSONObject) msg.obj;
                    allLiveTrackingList(get_object);
                } else if (msg.what == 108) {
                    JSONObject get_object = (JSONObject) msg.obj;
                    checkLocationTracking(get_object);
                } else if (msg.what == 105) {
                    JSONObject object = (JSONObject) msg.obj;
                    initLocationTracking(object);
                } else if (msg.what == 106) {
                    JSONObject object = (JSONObject) msg.obj;
                    locationTrackingPermission(object);
                } else if (msg.what == 107) {
                    JSONObject object = (JSONObject) msg.obj;
                    stopLocationTracking(object);
                } else if (msg.what == 109) {
                    JSONObject object = (JSONObject) msg.obj;
                    updateUserLastKnownLocation(object);
                } else if (msg.what == 200001) {
                    JSONObject object = (JSONObject) msg.obj;
                    initPrivateChat(object);
                } else if (msg.what == 200002) {
                    JSONObject object = (JSONObject) msg.obj;
                    privateChatPermission(object);
                } else if (msg.what == 200003) {
                    JSONObject object = (JSONObject) msg.obj;
                    endPrivateChat(object);
                } else if (msg.what == 200004) {
                    JSONObject object = (JSONObject) msg.obj;
                    checkPrivateChat(object);
                } else if (msg.what == 200005) {
                    JSONObject object = (JSONObject) msg.obj;
                    allBurnoutUserList(object);
                } else if (msg.what == 300001) {
                    JSONObject object = (JSONObject) msg.obj;
                    onSocketIsorangeMemberAdded(object);

                } else if (msg.what == 300002) {
                    JSONObject object = (JSONObject) msg.obj;
                    onSocketIsorangeMemberremoved(object);

                } else if (msg.what == 400001) {
                    JSONObject object = (JSONObject) msg.obj;
                    // A permission update is forwarded at once and then checked against the open
                    // screen in the same turn.
                    onSocketPermissionUpdated(object);
                    checkWhichActivityOpenForPermissionUpdate(object);
                }  else if (msg.what == 400002) {
                    JSONObject groupObject = (JSONObject) msg.obj;
                    onSocketGlobalPermissionUpdated(groupObject);
                    // For a global permission update the open screen is checked 2000 ms later on a
                    // worker thread.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                checkWhichActivityOpenForPermissionUpdate(groupObject);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    thread.start();
                } else if (msg.what == 500001) {
                    JSONObject userObject = (JSONObject) msg.obj;
                    onSocketUserUpdate(userObject);
                }
                else if (msg.what == 600001) {
                    socketOnInitiateCall((JSONObject) msg.obj);
                } else if (msg.what == 600003) {
                    socketOnCallEnd();
                }
                else if (msg.what == 111) {
                    onSocketUpdateFavourite((JSONObject) msg.obj);
                } else if (msg.what == 112) {
                    onSocketUpdateMuteConversation((JSONObject) msg.obj);
                }

                //------------Video_call Calling Module---------------------//

                /*Video-Call*/        else if (msg.what == 96) {
                    // Marks a video request pending and clears the audio flag, then runs the
                    // overlay, permission and network ladder. A missing overlay opens the system
                    // overlay screen, and onActivityResult resumes the request on return.
                    is_videoCall_Detect = true;
                    is_audioCall_Detect = false;
                    try {
                        get_videoCall_object = (JSONObject) msg.obj;

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                if (Helper.getInstance().checkVideoCallPermission(GroupprofileActivity.this)) {
                                    if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                        moveToVideoCallActivity(get_videoCall_object);
                                    } else {
                                        showToast(getString(R.string.Check_network_connection));
                                    }
                                } else {
                                    requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                                }
                            } else {
                                Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                                startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
                            }
                        } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                            moveToVideoCallActivity(get_videoCall_object);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                /*Video-Call*/        else if (msg.what == 97) {

                    try {
                        JSONObject get_attempts_obj = (JSONObject) msg.obj;

                        // Reply to a video request, chosen by permission. 1 forwards it to the
                        // viewer as 2. 0 closes the dummy viewer and sends 1 to the viewer. 2
                        // forwards it as 3 and shows the busy toast. 3 shows the
                        // feature-not-available toast and closes both.
                        if (get_attempts_obj.optInt("permission") == 1) {

                            if (HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(2, get_attempts_obj).sendToTarget();
                            }


                        } else if (get_attempts_obj.optInt("permission") == 0) {
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }

                            if (HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(1).sendToTarget();
                            }


                        } else if (get_attempts_obj.optInt("permission") == 2) {
                            if (HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(3, get_attempts_obj).sendToTarget();
                            }

                            ToastUtil.getInstance().showToast(GroupprofileActivity.this,
                                    getString(R.string.User_is_busy));

                        } else if (get_attempts_obj.optInt("permission") == 3) {
                            showToast(getString(R.string.videocall_feature_not_available));
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }

                            if (HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(1).sendToTarget();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 98) {
                    videoCallStop((JSONObject) msg.obj);
                } else if (msg.what == 100) {
                    stopIfAlreadyEngage((JSONObject) msg.obj);
                }

                //------------Audio_call Calling Module---------------------//


                /*Audio-Call*/        else if (msg.what == 101) {
                    // Marks an audio request pending without clearing the video flag, then runs
                    // the same ladder with the record-audio permissions (request 125).
                    is_audioCall_Detect = true;

                    get_audioCall_object = (JSONObject) msg.obj;

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                            if (Helper.getInstance().chekRecordAudioPermission(GroupprofileActivity.this)) {
                                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                    moveToAudioCallActivity(get_audioCall_object);
                                } else {
                                    showToast(getString(R.string.Check_network_connection));
                                }
                            } else {
                                requestAppPermissions(Values.Permissions.AUDIORECORD_PERMISSION_LIST, 125);
                            }
                        } else {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
                        }
                    } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        moveToAudioCallActivity(get_audioCall_object);
                    }


                }


                /*Audio-Call*/        else if (msg.what == 102) {

                    try {
                        JSONObject get_attempts_obj = (JSONObject) msg.obj;
                        // Same reply handling as code 97, sent to the audio viewer.
                        if (get_attempts_obj.optInt("permission") == 1) {

                            if (HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(2, get_attempts_obj).sendToTarget();
                            }


                        } else if (get_attempts_obj.optInt("permission") == 0) {
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }

                            if (HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(1).sendToTarget();
                            }

                        } else if (get_attempts_obj.optInt("permission") == 2) {
                            if (HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(3, get_attempts_obj).sendToTarget();
                            }

                            ToastUtil.getInstance().showToast(GroupprofileActivity.this,
                                    getString(R.string.User_is_busy));

                        } else if (get_attempts_obj.optInt("permission") == 3) {
                            ToastUtil.getInstance().showToast(GroupprofileActivity.this,
                                    getString(R.string.audiocall_feature_not_available));
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }

                            if (HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(1).sendToTarget();
                            }

                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (msg.what == 103) {
                    audioCallStop((JSONObject) msg.obj);
                } else if (msg.what == 92) {

                    // Marks a screen-share request pending and goes to the preview, which
                    // moveToScreensharePreviewActivity builds without any overlay check.
                    is_screenShare_Detect = true;
                    moveToScreensharePreviewActivity((JSONObject) msg.obj);


                } else if (msg.what == 94) {

                    stopScreenSharing((JSONObject) msg.obj);


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Marks this screen as the socket owner (6) and publishes the static handles. The handlers
        // are registered in handleIntent, onResume and onRestart.
        super.onCreate(savedInstanceState);

        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        context = this;
        groupContext = this;
    }


    @Override
    public void onPause() {
        // Removes the UI handler registration. AppSocket.eventHandler still points at
        // socketconnectHandler, so socket events keep reaching this instance while it is paused or
        // stopped.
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
            // Marks the event as updated and forwards it to the recent list as type 18.
            object.put("updated",true);
            addMessageInRecent(object,18);
            // An event for the login user while the socket is still connected leaves the available
            // list alone. Any other event updates the list with type 6 on a worker thread.
            if (object.optString("user_id").equals(AppSocket.loginUserID)) {
                if (mSocket != null && mSocket.connected()) {
                    return;
                }
            }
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

    @Override
    public void handleIntent() {
        // When the static login id is missing, blank or "null", it falls back to the stored
        // user_id. The intent data is then loaded before the handlers are registered and the
        // socket is taken.
        if (sharedPreferences==null){
            sharedPreferences=getSharedPreferences(
                    "com.torviro.troopim_SP", MODE_PRIVATE);
        }
        if(AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null"))
            AppSocket.loginUserID=sharedPreferences.getString("user_id","");

        fetchData();

        AppSocket.eventHandler = socketconnectHandler;

        HandlerHolder.mainActivityUiHandler = uiHandler;

        // A local of the same name shadows the field here. Both open the same preferences file.
        SharedPreferences sharedPreferences = getSharedPreferences(
                "com.torviro.troopim_SP", MODE_PRIVATE);

        AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
        AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
        AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
        AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");

        AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
        AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
        AWS_REGION = sharedPreferences.getString("aws_region", "");
        AppSocket mChatApplication = (AppSocket) getApplication();
        // Takes the application's current socket through getSocketOn.
        mSocket = mChatApplication.getSocketOn();

        if(conversationTable==null)
            conversationTable=ConversationTable.getInstance(this);

        // Writes the owner code again after setup.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
    }


    private void planExpiredAndType() {
        // Copies the app-wide plan-expired flag into this screen.
        isplanExpired = AppSocket.isPlanExpired;
    }

    private void socketEmitPrivateChatEnd(Alarm alarm) {
        // Ends the private chat named by the alarm id. The ack only finishes the local timer on
        // success. The list model, both alarms and the messages are updated at once, without
        // waiting for the ack.
        if (alarm != null) {

            try {
                JSONObject infoObject = new JSONObject();
                infoObject.put("entity_id", alarm.getId());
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
        // Reads group_id and the newgroup flag from the launching intent. A missing group_id makes
        // the pager adapter finish the screen.
        groupId=getIntent().getStringExtra("group_id");
        newgroup=getIntent().getBooleanExtra("newgroup",false);

        if(usersTable==null)
            usersTable=UsersTable.getInstance(this);

        if(groupTable==null)
            groupTable=GroupsTable.getInstance(this);

        if(conversationTable==null)
            conversationTable=ConversationTable.getInstance(this);

        // Favourite status is read here. initViews reads it to choose the button icon.
        favourite_status=conversationTable.getTheGroupFavouriteStatus(groupId);

        planExpiredAndType();
    }

    @Override
    public void onBackPressed() {
        try {
            // Tells the dummy viewer to close first, whatever branch back then takes.
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            // When a full-screen conference, call preview or call is showing, back is handed to
            // that view as message 101 and this screen stays open.
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview
                    && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, GroupprofileActivity.this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            } else {
                // After group changes, or for a newly created group, back opens the group chat
                // (entityType 2, update_group true) as a new task and finishes this screen.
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
                    // Otherwise one popBackStack per back-stack entry is queued before the default
                    // back handling.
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
        // Every finish, including the calls inside this class, plays the slide-right transition.
        super.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    public void requestAppPermissions(String[] requestedPermissions, int requestCode) {
        // check to see if this is 6.0+ os
        if (Build.VERSION.SDK_INT < 23) return;

        // set once the app's own permission dialog has been shown instead of the system request
        boolean dialogShown = false;

        // A denied permission with no rationale that has been asked before gets the app's own
        // dialog and stops the loop. One asked for the first time is only marked as asked. For
        // example, camera denied for good brings up the dialog, and a first camera request goes to
        // the system prompt.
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
            // Reached when no dialog was shown. The whole list is requested, including permissions
            // already granted.
            requestPermissions(requestedPermissions, requestCode);
        }
    }

    private void showPermissionDialog(String requestedPermission, int requestCode) {
        try {
            // Remembers the request code so that cancel() and Accept() know which request the
            // dialog belongs to.
            PERMISSION_REQUEST_CODE = requestCode;
            Navigation.getInstance().permissionDialog(this, requestedPermission, requestCode, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void emitstopVideoCall() {
        // Declines the pending video request with permission 0. The other side is share_user_id
        // unless that is the login user, in which case it is user_id. The state is cleared only
        // when the socket is connected.
        try {
            if (get_videoCall_object == null) {
                return;
            }
            if (mSocket != null && mSocket.connected()) {
                JSONObject object = new JSONObject();
                object.put("logged_user", AppSocket.loginUserID);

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
        // Same as emitstopVideoCall for the pending audio request, sent on audio_call_permission.
        try {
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


    @Override
    protected void updateTheUserStatus(JSONObject jsonObject) {
        // Applies a status change for one user. It is forwarded to the new-message screen (30) and
        // written to the table, and the follow-ups run only when the table reports a change.
        if (jsonObject != null) {
            try {
                if(conversationTable==null)
                    conversationTable=ConversationTable.getInstance(GroupprofileActivity.this);

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(30, jsonObject).sendToTarget();
                }

                if (conversationTable.updateTheUserStatus(jsonObject)) {

                    // An inactive user's map location is cleared. When that user is the login
                    // user, all workspace data is removed as well.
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

                    // The profile is refreshed once when the changed user is a member of this
                    // group.
                    if (membersList!=null && membersList.size()>0){
                        for (int i = 0; i < membersList.size(); i++) {
                            if(membersList.get(i).getUserId().equals(jsonObject.optString("user_id"))){
                                setGroupProfile(0);
                                break;
                            }
                        }
                    }
                }
                // These checks run whether or not the table changed. A burnout or location
                // tracking session with that user is stopped, and the open calls are checked.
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

    private void emitStopLocationTrackig(String entity_id, String logged_user) {
        // All local cleanup waits for a successful ack. Nothing changes locally when the socket is
        // down or the server refuses.
        try {
            JSONObject object = new JSONObject();
            object.put("entity_id", entity_id);
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("stop_location_tracking", object, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            JSONObject object1 = (JSONObject) args[0];
                            if (object1 != null && object1.optBoolean("success")) {
                                alaram_id = object.getString("entity_id");
                                updateTheLocationTrackingListModel(alaram_id, false, 0, logged_user);
                                Helper.getInstance().removeTheObjectFromLocationTrackingUserArray(GroupprofileActivity.this,alaram_id);
                                // On API 23 and above the notification is found by the key
                                // entity_id + "_1", such as 42_1. Older versions cancel the
                                // numeric id alaram_id + 99999, so 42 gives 100041, and a
                                // non-numeric id throws inside the ack and is only logged.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    String anIntNotifiacation = entity_id + "_" + 1;
                                    Helper.getInstance().checkAndUpdateTheNotifications(GroupprofileActivity.this, entity_id, anIntNotifiacation);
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

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the first result decides whether the grant branch runs. A denial of the first
        // permission goes to the else branch at the end.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // camera
                case 122: {
                    // Camera granted: a MediaStore entry is created and the camera is asked to
                    // write into it. onActivityResult request 6 then reads selectedFileuri.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");

                    selectedFileuri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                    startActivityForResult(cameraIntent, 6);

                    break;
                }
                // gallery
                case Values.Permissions.STORAGE_PERMISSION:
                    // Gallery granted: the image picker opens with request 1.
                    picGroupAvatar();
                    break;
                // screen share, or the phone-state request of an incoming call
                case 129:
                    // Below M there is no overlay permission, so the pending call or preview opens
                    // at once. On M and above, nothing happens when overlay drawing is not allowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                            boolean permissionsGranted = true;
                            // Any denied permission fails the whole set, and the first denied one
                            // with no rationale gets the app's dialog.
                            for (int count = 0; count < permissions.length; count++) {
                                String permission = permissions[count];
                                if (grantResults[count] == PackageManager.PERMISSION_DENIED) {
                                    permissionsGranted = false;
                                    if (!shouldShowRequestPermissionRationale(permission)) {
                                        showPermissionDialog(permission, requestCode);
                                        break;
                                    }
                                }
                            }
                            if (permissionsGranted) {
                                if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                    if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                        // A pending joined call takes priority over the saved
                                        // screen-share request.
                                        if (isCallDetect && getCallObject != null)
                                            socketOnInitiateCall(getCallObject);
                                        else
                                            moveToScreensharePreviewActivity(get_screenShare_object);
                                    } else
                                        GroupprofileActivity.this.showToast(getString(R.string.Check_network_connection));

                                }
                            }
                        }
                    } else {
                        if (isCallDetect && getCallObject != null)
                            socketOnInitiateCall(getCallObject);
                        else
                            moveToScreensharePreviewActivity(get_screenShare_object);
                    }
                    break;
                // video call
                case 127:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                            // The same loop as above for the video-call permission set. When
                            // everything is granted, the saved video request goes on if the
                            // permissions still check out.
                            boolean permissionsGranted = true;
                            for (int count = 0; count < permissions.length; count++) {
                                String permission = permissions[count];
                                if (grantResults[count] == PackageManager.PERMISSION_DENIED) {
                                    permissionsGranted = false;
                                    if (!shouldShowRequestPermissionRationale(permission)) {
                                        showPermissionDialog(permission, requestCode);
                                        break;
                                    }
                                }
                            }
                            if (permissionsGranted)
                                if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                    if (Helper.getInstance().checkVideoCallPermission(GroupprofileActivity.this)) {
                                        if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                            moveToVideoCallActivity(get_videoCall_object);
                                        } else
                                            GroupprofileActivity.this.showToast(getString(R.string.Check_network_connection));
                                    } else
                                        requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);

                                }
                        }
                    } else {
                        // Below API 23 the saved video request is opened at once.
                        moveToVideoCallActivity(get_videoCall_object);
                    }
                    break;
                // audio call
                case 125:
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                boolean permissionsGranted = true;
                                for (int count = 0; count < permissions.length; count++) {
                                    String permission = permissions[count];
                                    if (grantResults[count] == PackageManager.PERMISSION_DENIED) {
                                        permissionsGranted = false;
                                        if (!shouldShowRequestPermissionRationale(permission)) {
                                            showPermissionDialog(permission, requestCode);
                                            break;
                                        }
                                    }
                                }
                                if (permissionsGranted) {
                                    // Code 125 serves both kinds: an audio request is pending, so
                                    // audio goes on, otherwise the saved video request continues
                                    // with its own checks.
                                    if (is_audioCall_Detect) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                                if (Helper.getConnectivityStatus(GroupprofileActivity.this))
                                                    moveToAudioCallActivity(get_audioCall_object);
                                                else
                                                    GroupprofileActivity.this.showToast(getString(R.string.Check_network_connection));
                                            }
                                        } else {
                                            moveToAudioCallActivity(get_audioCall_object);
                                        }

                                    } else {

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                                if (Helper.getInstance().checkVideoCallPermission(GroupprofileActivity.this)) {
                                                    if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                                        moveToVideoCallActivity(get_videoCall_object);
                                                    } else
                                                        GroupprofileActivity.this.showToast(getString(R.string.Check_network_connection));

                                                } else
                                                    requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                                            }
                                        } else {
                                            moveToVideoCallActivity(get_videoCall_object);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        } else {
            // After a denial, a pending audio (125) or video (127) request is declined to the
            // other side. Other codes do nothing.
            if (requestCode == 125) {
                emitstopAudioCall();
            } else if (requestCode == 127) {
                emitstopVideoCall();
            }
        }
    }

    private void callingEvents() {
        // Runs after the version check passes: missing messages are requested, the offline sync is
        // started and contacts are synced, in that order.
        try {
            getTheMissingMessageFromSocket();
            syncOfflineMessagess();
            syncContacts();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void uploadAvatar(String filePath) {
        // The avatar upload has one path, uploadToAws.
        uploadToAws(filePath);
    }



    private void uploadToAws(String filePath) {
        // Uploads the file through the multipart FileUploadService. On success the server's file
        // path goes through fileUploads to awsToServer, which starts avatar update action 2. A
        // path that is not a file does nothing, not even a toast.
        try {
            newAvatarPath = filePath;
            final File file = new File(newAvatarPath);
            if (file.isFile()) {
                Helper.getInstance().openProgressWithoutText(GroupprofileActivity.this);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<MultipartBody.Part> fileNames = new ArrayList<>();
                            List<MultipartBody.Part> captionsList = new ArrayList<>();
                            Map<String, Object> map = new HashMap<>();
                            // names with '#' or spaces are uploaded from a sanitized copy
                            if (newAvatarPath.contains("#") || newAvatarPath.contains(" ")) {
                                String fileName = file.getName();
                                fileName = fileName.replaceAll("[^\\x00-\\x7F]", "_");
                                fileName = fileName.replaceAll("[^A-Za-z0-9 .]", "_");
                                fileName = fileName.replaceAll("_{2,}", "_");
                                File f = null;
                                if (file.exists()) {
                                    // The copy goes to the Sent folder under the cleaned name. An
                                    // existing file of that name is reused without copying.
                                    f = FileFormatHelper.getInstance().createImageFile(fileName, "Sent");
                                    if (!f.exists()) {
                                        f.createNewFile();
                                        FileFormatHelper.getInstance().copyFile(file, f);
                                    }
                                }
                                fileNames.add(Helper.getInstance().prepareFilePart("messenger_attachment[0]", f));
                            } else
                                fileNames.add(Helper.getInstance().prepareFilePart("messenger_attachment[0]", file));

                            // Each upload carries one empty caption at index 0.
                            captionsList.add(MultipartBody.Part.createFormData("messenger_attachment_caption[0]", "" ));

                            Call<FileuploadResponce> callObject = FileUploadService.getApiService().getUploadFileListNames(captionsList, fileNames);
                            // Retrofit calls back asynchronously. The progress is closed here on
                            // the error paths and by awsToServer on success.
                            callObject.enqueue(new retrofit2.Callback<FileuploadResponce>() {
                                @Override
                                public void onResponse(Call<FileuploadResponce> call, Response<FileuploadResponce> response) {
                                    if (response.isSuccessful()) {
                                        if (response.body().getSuccess()) {
                                            // Only a successful response with a non-empty
                                            // attachment list reaches fileUploads. Any other
                                            // outcome closes the progress and shows an error.
                                            if (response.body().getAttachmentList() != null && response.body().getAttachmentList().size() > 0) {
                                                fileUploads(response.body().getAttachmentList());
                                                return;
                                            }
                                        }
                                    }
                                    Helper.getInstance().closeProgressWithoutText(GroupprofileActivity.this);
                                    showToast(getString(R.string.Error_in_uploading_file_Please_try_again));
                                }

                                @Override
                                public void onFailure(Call<FileuploadResponce> call, Throwable t) {
                                    Helper.getInstance().closeProgressWithoutText(GroupprofileActivity.this);
                                    showToast(getString(R.string.Error_in_uploading_file_Please_try_again));
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCropping(Uri selectedImage){
        // Resolves a real path, reading through the URI's input stream when FilePathLocator finds
        // none. svg and gif files are refused, and any other file goes to the cropper with request
        // 666.
        if(selectedImage!=null){
            String actualPath = FilePathLocator.getPath(GroupprofileActivity.this, selectedImage);
            if(actualPath==null||actualPath.trim().isEmpty()||actualPath.equals("null")){
                Helper.getInstance().openProgressWithoutText(this);
                actualPath = Helper.getInstance().getImagePathFromInputStreamUri(GroupprofileActivity.this, selectedImage);
                Helper.getInstance().closeProgressWithoutText(this);
            }
            String extension = FileFormatHelper.getInstance().getFileExtentonFromPath(actualPath);
            if(extension.equals("svg")||extension.equals("gif")){
                showToast("Invalid File");
            }else{
                Intent intent = new Intent(GroupprofileActivity.this, CropingActivty.class);
                intent.putExtra("uri", actualPath);
                startActivityForResult(intent, 666);
            }

        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // The keyboard closes on every tap, even on taps the debounce then ignores.
        Helper.getInstance().closeKeyBoard(this, tabOne);
        // Taps within 800 ms of the last accepted one are ignored. With a tap accepted at 5000 ms,
        // one at 5600 ms is dropped and one at 5900 ms switches the page.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        TAB_POSITION = tab.getPosition();
        viewPager.setCurrentItem(tab.getPosition());
    }

    private void setTabSelectTextColor(int position) {
        // Paints the tab at position in the accent colour and the others white. Only tabFive is
        // null-checked, so createTabIcons must have run first.
        if (position == 0) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        } else if (position == 1) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        } else if (position == 2) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        } else if (position == 3) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        } else if (position == 4) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            }
        }
    }


    @Override
    public void onTabReselected(TabLayout.Tab tab) {

        Helper.getInstance().closeKeyBoard(this, parent_view);
    }

    @Override
    public void onPageSelected(int position) {
        // Keeps TAB_POSITION in step with swipes, hides the keyboard and hides the next button on
        // pages 3 and 4.
        TAB_POSITION = position;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(groupPhoto.getWindowToken(), 0);
        if (viewPager.getCurrentItem() == 4 || viewPager.getCurrentItem() == 3) {
            next_button.setVisibility(View.GONE);
        } else {
            next_button.setVisibility(View.VISIBLE);
        }
        setTabSelectTextColor(TAB_POSITION);
        // In every branch here addMembers and deleteGroup end up hidden and the action bar shown.
        // Page 0 expands the app bar, and the others collapse it.
        switch (TAB_POSITION) {
            case 0:
                groupActionsHolder.setVisibility(View.VISIBLE);
                if (SELF_ROLE == 3 && USER_STATUS == 1) {
                    addMembers.setVisibility(View.GONE);
                    deleteGroup.setVisibility(View.GONE);
                } else {
                    if (SELF_ROLE == 1 && USER_STATUS == 1) {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                    } else {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                    }
                }
                expanding(true, true);
                break;

            case 1:
                // Tells the info fragment to refresh (0) when the users page is selected.
                if (HandlerHolder.groupinfoUiHandle != null) {
                    HandlerHolder.groupinfoUiHandle.sendEmptyMessage(0);
                }
                if (SELF_ROLE == 3 || SELF_ROLE == 1) {
                    if (USER_STATUS == 1) {
                        groupActionsHolder.setVisibility(View.VISIBLE);
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                    } else {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                        groupActionsHolder.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (USER_STATUS == 1) {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                        groupActionsHolder.setVisibility(View.VISIBLE);
                    } else {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                        groupActionsHolder.setVisibility(View.VISIBLE);
                    }
                }
                expanding(false, true);
                break;
            default:
                if (TAB_POSITION > 1) {
                    addMembers.setVisibility(View.GONE);
                    deleteGroup.setVisibility(View.GONE);
                    groupActionsHolder.setVisibility(View.VISIBLE);
                }
                expanding(false, true);
                break;
        }
    }

    private void expanding(boolean expand, boolean animate) {
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        // The bar is always animated. A new offset listener is added on each call.
        appBarLayout.setExpanded(expand, true);
        if (expand) {
            mAppBarLayout.setVisibility(View.VISIBLE);
        }
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // hide the bar once it is fully collapsed, unless it was asked to expand
                if ((appBarLayout.getHeight() == (-verticalOffset)) && !expand) {
                    mAppBarLayout.setVisibility(View.GONE);
                } else {
                    mAppBarLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touching the group photo closes the keyboard and consumes the event. Touches on other
        // views fall through.
        switch (v.getId()) {
            case R.id.groupPhoto:
                Helper.getInstance().closeKeyBoard(this, v);
                return true;
        }
        return false;
    }

    @Override
    public void cancel() {
        // Called when the user dismisses the app's permission dialog. It declines the pending
        // audio (125) or video (127) request, and other codes do nothing.
        if (PERMISSION_REQUEST_CODE == 125) {
            emitstopAudioCall();
        } else if (PERMISSION_REQUEST_CODE == 127) {
            emitstopVideoCall();
        }
    }

    @Override
    public void Accept() {
        // Opens this app's details page in the system settings. Its return comes back to
        // onActivityResult with the same code, and the permissions are requested again there.
        Intent intent = new Intent();
        intent.setAction(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }
    @Override
    public void initViews() {
        // Binds the header views and wires their listeners, then loads the profile and builds the
        // pager.
        next_button =findViewById(R.id.next_button);
        groupPhoto = findViewById(R.id.groupPhoto);
        deleteGroup = findViewById(R.id.deleteGroup);
        addMembers = findViewById(R.id.addMembers);
        favourite_button = findViewById(R.id.favourite_button);
        pinGroup = findViewById(R.id.pinGroup);
        topPanel = findViewById(R.id.topPanel);
        viewPager = findViewById(R.id.viewpager);
        tabLayout = findViewById(R.id.tabs);
        mTitleContainer = findViewById(R.id.main_linearlayout_title);
        mAppBarLayout = findViewById(R.id.appbar);
        coordinate_layout = findViewById(R.id.coordinate_layout);
        actionLable = findViewById(R.id.actionLable);
        action_lable = findViewById(R.id.action_lable);
        groupActionsHolder = findViewById(R.id.groupActionsHolder);
        change_profile_pic = findViewById(R.id.change_profile_pic);
        collpase_layout = findViewById(R.id.collpase_layout);
        parent_view = findViewById(R.id.parent_view);


        favourite_button.setVisibility(View.VISIBLE);
        favourite_button.setOnClickListener(GroupprofileActivity.this);
        // favourite_status was set by fetchData, so the icon matches the stored state when the
        // screen opens.
        if (favourite_status == 0) {
            favourite_button.setImageResource(R.drawable.ic_fav_inactive);
        } else {
            favourite_button.setImageResource(R.drawable.ic_fav_active);
        }
        groupPhoto.setOnTouchListener(this);
        // Reset because the field is static and may still hold the page from an earlier instance.
        TAB_POSITION = 0;
        change_profile_pic.setOnClickListener(GroupprofileActivity.this);
        // Touches on the top panel hide the keyboard. They are consumed only when an input method
        // is active and some view has focus.
        topPanel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                InputMethodManager imm =
                        (InputMethodManager) getSystemService(GroupprofileActivity.this.INPUT_METHOD_SERVICE);

                if (imm != null && imm.isActive()) {
                    if (getCurrentFocus() == null)
                        return false;

                    getWindow().setSoftInputMode(WindowManager.LayoutParams.
                            SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);

                    return true;
                } else {
                    return false;
                }
            }
        });
        // setGroupProfile runs first. On the UI thread runOnUiThread runs its body at once, so
        // SELF_ROLE is loaded before the adapter copies it into the fragments' bundle.
        setGroupProfile(0);
        setViewpagerAdapter();


    }

    @Override
    protected void socketOnCallEnd() {
        // Call end: the pending joined call is dropped so that permission results no longer resume
        // it.
        getCallObject = null;
        isCallDetect = false;
    }

    @Override
    protected void socketOnInitiateCall(final JSONObject getCallObject) {
        // Handles a call to join. The phone line must be idle. In the background the app posts a
        // notification on API 26 and above, or finishes and reopens through the main activity. In
        // front, the current call and conference are told to end and the call preview opens.
        if (getCallObject != null) {
            this.getCallObject = getCallObject;
            final TelephonyManager mgr_one_to_one_call_incoming = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (mgr_one_to_one_call_incoming.getCallState() == TelephonyManager.CALL_STATE_IDLE) {

                if (!Helper.getInstance().isAppForground(this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationHelper.getInstance().sendCallNotification(getCallObject, this, 5);
                    } else {
                        finish();
                        openMainActivityforCall(getCallObject);
                    }
                } else {
                    isCallDetect = true;
                    is_videoCall_Detect = false;
                    is_audioCall_Detect = false;
                    is_screenShare_Detect = false;
                    this.getCallObject = getCallObject;
                    if (Helper.isInCall) {
                        if (HandlerHolder.callerView != null) {
                            // Only a call with a different call_id ends the current caller view.
                            if (!Helper.callUserID.equals(getCallObject.optString("call_id"))) {
                                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
                            }
                        }
                    }
                    if (Helper.isConf) {
                        if (HandlerHolder.videoConferenceHandler != null) {
                            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
                        }
                    }
                    // With no call preview showing, the preview opens after the overlay,
                    // permission, network and socket checks. When the socket is down, nothing
                    // happens and no message is shown.
                    if (!Helper.iscallPreview) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(this)) {
                                    openAlertDialog(1);
                                } else {
                                    if (Helper.getInstance().checkVideoCallPermission(this)) {
                                        if (Helper.getConnectivityStatus(this)) {
                                            if (mSocket != null && mSocket.connected()) {
                                                if (Helper.getInstance().isMyServiceRunning(
                                                        NewCallerPreview.class, this))
                                                    stopService(new Intent(this, NewCallerPreview.class));

                                                JSONObject joinCallObject = new JSONObject();
                                                joinCallObject.put("user_id", AppSocket.loginUserID);
                                                joinCallObject.put("initiator_id",
                                                        getCallObject.optString("initiator_id"));
                                                joinCallObject.put("call_id", getCallObject.optString("call_id"));
                                                joinCallObject.put("caller_id", getCallObject.optString("caller_id"));
                                                joinCallObject.put("call_type", getCallObject.optInt("call_type"));
                                                joinCallObject.put("participants",
                                                        getCallObject.optJSONObject("participants"));
                                                joinCallObject.put("join_call", getCallObject.optInt("join_call"));
                                                joinCallObject.put("conf", false);
                                                Helper.isAlive = true;
                                                // The pending call is cleared before the preview
                                                // opens, so a later permission result or overlay
                                                // return cannot open it again.
                                                this.getCallObject = null;
                                                isCallDetect = false;
                                                is_already_trigger = false;
                                                Navigation.getInstance().callPreviewPage(GroupprofileActivity.this, joinCallObject,false, 0);


                                            }
                                        } else {
                                            showToast(getString(R.string.Check_network_connection));
                                        }
                                    } else {
                                        requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                                    }

                                }
                            } else {
                                // Below API 23 there is no overlay or runtime permission step;
                                // only network and socket are checked.
                                if (Helper.getConnectivityStatus(this)) {
                                    if (mSocket != null && mSocket.connected()) {
                                        if (Helper.getInstance().isMyServiceRunning(
                                                NewCallerPreview.class, this))
                                            stopService(new Intent(this, NewCallerPreview.class));

                                        JSONObject joinCallObject = new JSONObject();
                                        joinCallObject.put("user_id", AppSocket.loginUserID);
                                        joinCallObject.put("initiator_id",
                                                getCallObject.optString("initiator_id"));
                                        joinCallObject.put("call_id", getCallObject.optString("call_id"));
                                        joinCallObject.put("caller_id", getCallObject.optString("caller_id"));
                                        joinCallObject.put("call_type", getCallObject.optInt("call_type"));
                                        joinCallObject.put("participants", getCallObject.optJSONObject("participants"));
                                        joinCallObject.put("join_call", getCallObject.optInt("join_call"));
                                        joinCallObject.put("caller_id", getCallObject.optString("caller_id"));
                                        joinCallObject.put("conf", false);
                                        Helper.isAlive = true;
                                        this.getCallObject = null;
                                        isCallDetect = false;
                                        Navigation.getInstance().callPreviewPage(this, joinCallObject,false, 0);
                                    }
                                } else {
                                    showToast(getString(R.string.Check_network_connection));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // While a call preview is showing, a different call is refused as busy
                        // with permission 2. The same call_id is left alone.
                        if (!Helper.callUserID.equals(getCallObject.optString("call_id"))) {
                            JSONObject callRejectObject = new JSONObject();
                            try {
                                callRejectObject.put("user_id", AppSocket.loginUserID);
                                callRejectObject.put("call_id", getCallObject.optString("call_id"));
                                callRejectObject.put("permission", 2);
                                emitRejectPermissionAudioVideoScreenShare(callRejectObject, 5);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }
    }
    private void emitRejectPermissionAudioVideoScreenShare(JSONObject callPermissionObject,
                                                           int REUEST_TYPE) {
        try {
            if (mSocket != null && mSocket.connected()) {
                switch (REUEST_TYPE) {
                    //Audio call
                    case 0:
                        get_audioCall_object = null;
                        is_audioCall_Detect = false;
                        mSocket.emit("audio_call_permission", callPermissionObject);
                        break;
                    //Video call
                    case 1:
                        get_videoCall_object = null;
                        is_videoCall_Detect = false;
                        mSocket.emit("video_call_permission", callPermissionObject);
                        break;
                    //Screenshare
                    case 2:
                        get_screenShare_object = null;
                        is_screenShare_Detect = false;
                        mSocket.emit("screen_share_permission", callPermissionObject);
                        break;
                    //Video conference
                    case 3:
                        get_videoConf_object = null;
                        is_videoConf_Detect = false;
                        mSocket.emit("video_conference_permission", callPermissionObject
                                , new Ack() {

                                    @Override
                                    public void call(Object... args) {
                                    }
                                });
                        break;
                    case 5: {
                        getCallObject = null;
                        isCallDetect = false;
                        mSocket.emit("call_permission", callPermissionObject
                                , new Ack() {
                                    @Override
                                    public void call(Object... args) {
                                    }
                                });
                    }
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    protected void updateStatusOneUserList(JSONObject jsonObject) {
        try {
            jsonObject.put("updated", true);
            addMessageInRecent(jsonObject, 52);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTheAvailableList(jsonObject, 2);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateStatusTwoUserList(JSONObject jsonObject) {
        try {
            jsonObject.put("updated", true);
            addMessageInRecent(jsonObject, 53);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTheAvailableList(jsonObject, 3);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateStatusThreeUserList(JSONObject jsonObject) {
        try {
            jsonObject.put("updated", true);
            addMessageInRecent(jsonObject, 54);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTheAvailableList(jsonObject, 4);
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateUserLastKnownLocation(JSONObject locationObject) {
        if (locationObject != null) {
            if (HandlerHolder.mapUiHandler != null) {
                HandlerHolder.mapUiHandler.obtainMessage(109, locationObject).sendToTarget();
            }
            String user_id = locationObject.optString("entity_id");
            String lat = locationObject.optString("latitude");
            String longi = locationObject.optString("longitude");
            JSONObject locationPack = new JSONObject();
            JSONArray userLocationArray = new JSONArray();
            // The array is written back even when the stored value is empty or cannot be parsed.
            // In that case "[]" is stored.
            if (sharedPreferences.getString("location_tracking_users_array", "") != null
                    && !sharedPreferences.getString("location_tracking_users_array", "").trim().isEmpty()
                    && !sharedPreferences.getString("location_tracking_users_array", "").equals("null")
            ) {
                String userDataStr = sharedPreferences.getString("location_tracking_users_array", "");
                try {
                    userLocationArray = new JSONArray(userDataStr);
                    if (userLocationArray.length() > 0) {
                        for (int position = 0; position < userLocationArray.length(); position++) {
                            JSONObject userObejct = userLocationArray.optJSONObject(position);
                            if (userObejct.optString("user_id").equals(user_id)) {
                                userObejct.put("latitude", String.valueOf(lat));
                                userObejct.put("longitude", String.valueOf(longi));

                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            sharedPreferences.edit().putString("location_tracking_users_array", userLocationArray.toString()).apply();
        }
    }

    @Override
    protected void locationTrackingPermission(JSONObject getLocationTrackingPermissionObject) {
        try {
            alaram_id = AppSocket.loginUserID;

            if (getLocationTrackingPermissionObject != null &&
                    !getLocationTrackingPermissionObject.optString("entity_id").equals(AppSocket.loginUserID)) {
                alaram_id = getLocationTrackingPermissionObject.optString("entity_id");
            } else if (
                    !getLocationTrackingPermissionObject.optString("user_id").equals(AppSocket.loginUserID)) {
                alaram_id = getLocationTrackingPermissionObject.optString("user_id");
            }

            //Cancel the location tracking reaminder alaram
            locationTrackingRequestType = getLocationTrackingPermissionObject.optInt("type");
            Helper.getInstance().cancelTheRemainderAlarm(GroupprofileActivity.this, alaram_id, 1,
                    AppSocket.loginUserID, true);

            //Create the Tracking alaram Manager
            if (getLocationTrackingPermissionObject.optInt("permission") == 1) {
                setTheLocationTrackingAlaramManager(getLocationTrackingPermissionObject.optString("start_time"),
                        getLocationTrackingPermissionObject.optString("time"), alaram_id,
                        AppSocket.loginUserID, getLocationTrackingPermissionObject);

            }

            Helper.getInstance().clearTheBurnoutNotification(String.valueOf(alaram_id), GroupprofileActivity.this, true);

            //Update the location tracking list model
            if (getLocationTrackingPermissionObject.optInt("permission") != 0) {
                updateTheLocationTrackingListModel(alaram_id, true,
                        getLocationTrackingPermissionObject.optInt("permission"), AppSocket.loginUserID);
            } else {
                updateTheLocationTrackingListModel(alaram_id, false,
                        getLocationTrackingPermissionObject.optInt("permission"), AppSocket.loginUserID);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void stopLocationTracking(final JSONObject stopLocationTrackingObject) {
        if (stopLocationTrackingObject != null) {
            try {
                // The status work runs on a worker thread. updateTheLocationTrackingStatus posts
                // to the map handler and changes the list model from there.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateTheLocationTrackingStatus(stopLocationTrackingObject);
                    }
                }).start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void socketEmitStopLocationTracking(Alarm alaram) {
        // Tells the map to stop and emits the stop. The ack is read but nothing acts on it. The
        // list entry and both alarms are cleared at once, without waiting.
        try {
            if (alaram != null) {
                JSONObject obect = new JSONObject();
                obect.put("entity_id", alaram.getId());

                if (HandlerHolder.mapUiHandler != null) {
                    HandlerHolder.mapUiHandler.obtainMessage(1119, alaram).sendToTarget();
                }

                mSocket.emit("stop_location_tracking", obect, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            JSONObject getObject = (JSONObject) args[0];
                            if (getObject != null) {
                                getObject.optBoolean("success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
            //Update the location tracking list model
            updateTheLocationTrackingListModel(String.valueOf(alaram.getId()), false,
                    0, AppSocket.loginUserID);

            //Cancel the reminder alaram
            Helper.getInstance().cancelTheRemainderAlarm(GroupprofileActivity.this, String.valueOf(alaram.getId()), 1,
                    AppSocket.loginUserID, true);

            //Cancel the burnout time limit
            Helper.getInstance().cancleTheBurnoutOutTimeAlarm(GroupprofileActivity.this, String.valueOf(alaram.getId()), 1,
                    AppSocket.loginUserID, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTheLocationTrackingStatus(JSONObject stopLocationTrackingObject) {
        // Applies a stop pushed by the server. The other party is resolved as entity_id, then
        // user_id. When both are the login user, the id stays "" and the cleanup runs on that.
        if (stopLocationTrackingObject != null) {
            try {
                if (HandlerHolder.mapUiHandler != null) {
                    HandlerHolder.mapUiHandler.obtainMessage(107, stopLocationTrackingObject).sendToTarget();
                }

                //Resolve the id of the other user
                String alaram_id = "";
                if (!stopLocationTrackingObject.optString("entity_id").equals(AppSocket.loginUserID)) {
                    alaram_id = stopLocationTrackingObject.optString("entity_id");
                } else if (!stopLocationTrackingObject.optString("user_id").equals(AppSocket.loginUserID)) {
                    alaram_id = stopLocationTrackingObject.optString("user_id");
                }

                //Cancle the Notification
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    String alaram_id_TRACK = alaram_id + "_" + 1;
                    Helper.getInstance().checkAndUpdateTheNotifications(GroupprofileActivity.this, alaram_id, alaram_id_TRACK);
                } else {
                    Notifcationmanager.getNotifcationManager(GroupprofileActivity.this).cancel(Integer.parseInt(alaram_id) + 99999);
                }

                //Remove the user from the location tracking array and update the list model
                Helper.getInstance().removeTheObjectFromLocationTrackingUserArray(GroupprofileActivity.this, alaram_id);
                updateTheLocationTrackingListModel(alaram_id, false, 0, AppSocket.loginUserID);

                //Cancel the reminder alaram
                Helper.getInstance().cancelTheRemainderAlarm(GroupprofileActivity.this, alaram_id, 1, AppSocket.loginUserID, true);

                //Cancel the burnout time limit
                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(GroupprofileActivity.this, alaram_id, 1,
                        AppSocket.loginUserID, true);

                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(42).sendToTarget();
                }

                Helper.getInstance().clearTheBurnoutNotification(alaram_id, GroupprofileActivity.this, true);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void initLocationTracking(final JSONObject initeLocationObject) {
        // Here user_id is preferred over entity_id, the reverse of locationTrackingPermission. The
        // entry is marked active with status 2, a notification is pushed and the 30-second
        // reminder is scheduled.
        if (initeLocationObject != null) {
            try {
                String alaramID = "";
                if (initeLocationObject.optString("user_id") != null
                        && !initeLocationObject.optString("user_id").equals(AppSocket.loginUserID)) {
                    alaramID = initeLocationObject.optString("user_id");
                } else if (initeLocationObject.optString("entity_id") != null
                        && !initeLocationObject.optString("entity_id").equals(AppSocket.loginUserID)) {
                    alaramID = initeLocationObject.optString("entity_id");
                }

                int requestType = initeLocationObject.optInt("type");

                //Update the location tracking list model
                updateTheLocationTrackingListModel(alaramID, true,
                        2, AppSocket.loginUserID);

                //Push the notification.
                NotificationHelper.getInstance().pushLocationTrackingNotification(GroupprofileActivity.this, alaramID, 1, 0, requestType);

                //Start the count down timer
                startTheCountDownTimer("", alaramID, AppSocket.loginUserID, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    private void setTheLocationTrackingAlaramManager(String startTime, String distanceTime, String uniqID,
                                                     String loginUserID, JSONObject locationTracKingObject) {
        try {
            if (startTime == null || startTime.trim().isEmpty() || startTime.trim().equals("null")) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentDateandTime = sdf.format(Calendar.getInstance().getTime());
                startTime = currentDateandTime;
            }

            //Parse the start time as local time
            SimpleDateFormat mysqlDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            Date getBirthDate = mysqlDateTimeFormat.parse(Helper.getInstance().indiaTimeTolocalTime(startTime));

            String key = "";
            // request_type 2 stores this device's id as the key with the entry, and any other type
            // stores "".
            if (locationTracKingObject.optInt("request_type") == 2) {
                key = sharedPreferences.getString("device_id", "");
            }

            //Add the user Data In array
            addTheTrackingUserData(startTime, distanceTime, loginUserID, uniqID, locationTrackingRequestType, key);

            //crate Alaram object
            Alarm alaram = new Alarm();
            Calendar cal = Calendar.getInstance();
            cal.setTime(getBirthDate);
            cal.add(Calendar.MINUTE, Integer.parseInt(distanceTime));
            alaram.setTime(cal.getTimeInMillis());
            alaram.setId(uniqID);
            alaram.setUserID(uniqID);
            alaram.setEntityType(1);
            alaram.setAlarmActive(true);
            alaram.setRemainderTime(false);
            alaram.setLocationTracking(true);
            AlarmReceiver.setReminderAlarm(GroupprofileActivity.this, alaram);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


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
        // The object only gates the call. checkTheAudioandVideoCall takes no argument.
        if (mUserObject != null) {
            try {
                checkTheAudioandVideoCall();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    @Override
    protected void onSocketPermissionUpdated(JSONObject permisionObject) {
        try {
            // Permission updates reach the new-message screen as 46. The global variant below
            // forwards the same way.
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

                    // remote_user_id is added only for the call preview and caller views.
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

                removeTheBurnoutAndLocationUserAlarams(AppSocket.loginUserID);
                removeAllTheDataRelatedWorkspaceid();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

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
                startTheCountDownTimer("", entityid, AppSocket.loginUserID, false);


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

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

            // Permission 1 schedules the alarm that ends the chat. Any non-zero permission keeps
            // the entry with that status, and 0 removes it.
            if (permissionChatObject.optInt("permission") == 1) {

                setTheAlaramManager(this, permissionChatObject.optString("start_time"), permissionChatObject.optString("time"),alaram_id,AppSocket.loginUserID);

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

    @Override
    protected void endPrivateChat(JSONObject endprivateChatObject) {
        if (endprivateChatObject != null) {

            try {
                // The burnout end is applied on a worker thread.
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


                        if (allBurnlist_array.optJSONObject(i).optString("user_id") != null && !allBurnlist_array.optJSONObject(i).optString("user_id").equals(AppSocket.loginUserID)) {
                            burnListModel.setEntityId(allBurnlist_array.optJSONObject(i).optString("user_id"));
                        } else {
                            burnListModel.setEntityId(allBurnlist_array.optJSONObject(i).optString("entity_id"));
                        }

                        burnListModel.setEntityType(1);
                        AppSocket.activeBurnOutUsersList.add(burnListModel);
                    }
                }

                // The new-message screen is told (35) on success, even when data was empty and the
                // list is now empty.
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(35).sendToTarget();
                }


            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void startTheCountDownTimer(String start_cpunt, String entity_id, String login_user_id, boolean isforadmin) {
        // Creates a new Timer without scheduling any task. When Helper.returnThesocnds(start, 30)
        // is positive the 30-second reminder is scheduled, otherwise the reminder is cancelled.
        // The callers shown here pass "", so the start is now.
        try {

            reconnected_time_count = 0;

            calculateTimerfor30 = new Timer();


            long remainder_time = -1;


            if (start_cpunt == null || (start_cpunt != null && start_cpunt.trim().isEmpty()) || (start_cpunt != null && start_cpunt.trim().equals("null")) || (start_cpunt != null && start_cpunt.trim().equals("")))
                start_cpunt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());


            remainder_time = Helper.getInstance().returnThesocnds(start_cpunt, 30L);

            if (remainder_time > 0){
                setRemaindercountDownTimer(this, entity_id, 1, login_user_id, isforadmin);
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
     * id. Home takes a private chat's request so too (MainActivity.takePrivateChat).
     */
    public static void setRemaindercountDownTimer(Context context, String entity_id, int entity_type, String login_user_id, boolean isforadmin) {
        try {

            Alarm alarm = new Alarm();
            alarm.setId(entity_id);
            alarm.setUserID(entity_id);
            alarm.setEntityType(entity_type);


            // Formatting and parsing again drops the milliseconds. A call at 12:00:05.700
            // therefore fires at 12:00:35.000.
            String current_date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
            Date startDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(current_date);
            Calendar calender = Calendar.getInstance();
            calender.setTime(startDate);
            calender.add(Calendar.SECOND, 30);


            alarm.setTime(calender.getTimeInMillis());
            alarm.setAlarmActive(true);
            alarm.setRemainderTime(true);



            AlarmReceiver.setReminderAlarm(context, alarm);


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    private void finishTheBurnout() {
        // Clears the active flag and cancels the timer. The UI runnable posted afterwards has an
        // empty body.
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

    private void updateTheBURNlistModel(String entity_id, boolean for_update, int status, String login_user_id) {
        // Upserts the shared burnout list by entity id. A found entry is removed when for_update
        // is false and gets the new status when true. Blank or "null" ids are ignored.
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


            // A missing entry is appended with status 1 or 0 from for_update, not from the status
            // argument, and this also happens when for_update is false.
            if (!isupdated) {
                BurnListModel burnListModel = new BurnListModel();

                burnListModel.setEntityId(entity_id);
                burnListModel.setEntityType(1);
                if (for_update)
                    burnListModel.setStatus(1);
                else
                    burnListModel.setStatus(0);
                burnListModel.setUserId(login_user_id);
                burnListModel.setUserActive(for_update);

                AppSocket.activeBurnOutUsersList.add(burnListModel);

            }

            // The new-message screen gets 36 with entity_id, active and status in every accepted
            // case.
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
     * conversion. Home takes a granted private chat so too (MainActivity.takePrivateChat).
     */
    public static void setTheAlaramManager(Context context, String starttime, String time, String entityid, String logged_in_user) {

        try {
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);

            if (starttime == null || starttime.trim().isEmpty() || starttime.trim().equals("null"))
                starttime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
            Date mystartDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(Helper.getInstance().indiaTimeTolocalTime(starttime));

            JSONObject object = new JSONObject();
            JSONArray burntout_user_array = new JSONArray();
            boolean isUpdated = false;
            // Every stored entry whose user_id matches gets the new times. optJSONObject returns
            // the element held by the array, so toString below includes the change.
            if (sharedPreferences != null && sharedPreferences.getString("burnout_users_array", "") != null && !sharedPreferences.getString("burnout_users_array", "").trim().isEmpty() && !sharedPreferences.getString("burnout_users_array", "").equals("null")) {
                burntout_user_array = new JSONArray(sharedPreferences.getString("burnout_users_array", ""));

                if (burntout_user_array.length() > 0) {
                    for (int i = 0; i < burntout_user_array.length(); i++) {
                        if (burntout_user_array.optJSONObject(i).optString("user_id").equals(entityid)) {
                            object = burntout_user_array.optJSONObject(i);
                            object.put("start_time", starttime);
                            object.put("time", time);
                            isUpdated = true;
                        }
                    }
                }
            }


            // A missing entry is appended with entity_type 1 and privateChart true.
            if (!isUpdated) {
                object.put("user_id", entityid);
                object.put("entity_type", 1);
                object.put("start_time", starttime);
                object.put("time", time);
                object.put("privateChart", true);
                burntout_user_array.put(object);
            }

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

            AlarmReceiver.setReminderAlarm(context, alarm);


        } catch (Exception e) {
            e.printStackTrace();
        }

    }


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
     * status 0 and 2 drive UI updates. Any other value only updates the message rows.
     */
    @Override
    protected void deleteMessageIdsFromDB(JSONObject delete_message, int status) {
        if (delete_message != null) {
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);

            // one id or an array of them; another user's delete of his own message is stored as taken back (2)
            JSONArray delete_message_array = ChatActivity.deleteMessageIdsFromDB(this, delete_message, status);

            if (HandlerHolder.newmessageUiHandler != null) {
                if (status == 0) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(77, delete_message).sendToTarget();
                } else if (status == 2) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(78, delete_message).sendToTarget();
                }
            }

            // The image viewer gets 77 for both status 0 and status 2.
            if (HandlerHolder.imageviewHandler != null) {
                if (status == 2) {
                    HandlerHolder.imageviewHandler.obtainMessage(77, delete_message).sendToTarget();
                }
                if (status == 0) {
                    HandlerHolder.imageviewHandler.obtainMessage(77, delete_message).sendToTarget();
                }
            }


            // Each resolved id is updated in the table on a worker thread with the same status.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTheDELETEandRECALLmessages(delete_message_array, status);
                }
            }).start();


            // For status 2 the notifications are rebuilt 2000 ms later on another worker thread.
            if (status == 2) {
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

    private void updateTheDELETEandRECALLmessages(JSONArray delete_message_array, int status) {
        // Updates the reply data of each id in delete_message_array with the given status. An
        // empty or null array does nothing.
        try {
            if (delete_message_array != null && delete_message_array.length() > 0) {
                for (int i = 0; i < delete_message_array.length(); i++) {
                    conversationTable.updateTheReplyObject(delete_message_array.get(i).toString(), status);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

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

    @Override
    protected void verifiedAccount(JSONObject payWalJson) {
        // Forwards the paywall data to the new-message screen as 49.
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(49, payWalJson).sendToTarget();
        }
    }

    @Override
    protected void stopScreenSharing(JSONObject obj) {
        if (obj != null) {
            try {
                if (!Helper.isInScreenPreview) {
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(1).sendToTarget();
                    }
                } else {
                    new Handler().postDelayed(() -> {
                        if (HandlerHolder.screenShareViewer != null) {
                            HandlerHolder.screenShareViewer.obtainMessage(1).sendToTarget();
                        }
                    }, 2000);
                }
                if (Helper.getInstance().isMyServiceRunning(ScreenSharingService.class, this))
                    stopService(new Intent(this, ScreenSharingService.class));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void moveToScreensharePreviewActivity(JSONObject obj) {
        if (obj != null) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    if (usersTable == null)
                        usersTable = UsersTable.getInstance(this);
                    String userId = AppSocket.loginUserID.trim().equals(obj.optString("user_id").trim()) ?
                            obj.optString("share_user_id") : obj.optString("user_id");
                    obj.put("name", usersTable.gettheUserName(userId));
                }
                if (!Helper.getInstance().isAppForground(this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        NotificationHelper.getInstance().sendCallNotification(obj, this, 2);
                    else {
                        finish();
                        openMainActivityforScreenshare(obj);
                    }
                } else {
                    // In front, any screen share, video call or audio call is ended (101) and the
                    // preview opens, unless one is already showing or the socket is down.
                    if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                    }
                    if (Helper.isInCall && HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(101).sendToTarget();
                    }
                    if (Helper.isInAudioCall && HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                    }
                    if (!Helper.isInScreenPreview) {
                        if (mSocket != null && mSocket.connected()) {
                            JSONObject screenjob = new JSONObject();
                            screenjob.put("user_id", AppSocket.loginUserID);
                            // share_user_id is taken from the request's user_id as it stands, with
                            // no swap for the login user.
                            screenjob.put("share_user_id", obj.optString("user_id"));
                            Helper.isScreen = true;
                            Navigation.getInstance().screenSharing(this, screenjob, false, 0);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void stopIfAlreadyEngage(JSONObject obj) {
        if (obj != null) {
            try {
                if (obj.optInt("payload") == 1) {
                    if (!obj.optBoolean("status")) {
                        new Handler().postDelayed(() -> {
                            if (HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(6, obj).sendToTarget();
                            }
                        }, 1000);
                    } else {
                        if (HandlerHolder.videoCallViewer != null) {
                            HandlerHolder.videoCallViewer.obtainMessage(7, obj).sendToTarget();
                        }
                    }
                } else if (obj.optInt("payload") == 2) {
                    if (!obj.optBoolean("status")) {
                        new Handler().postDelayed(() -> {
                            if (HandlerHolder.screenShareViewer != null) {
                                HandlerHolder.screenShareViewer.obtainMessage(6, obj).sendToTarget();
                            }
                        }, 1000);
                    } else {
                        if (HandlerHolder.screenShareViewer != null) {
                            HandlerHolder.screenShareViewer.obtainMessage(7, obj).sendToTarget();
                        }
                    }
                } else if (obj.optInt("payload") == 3) {
                    if (!obj.optBoolean("status")) {
                        new Handler().postDelayed(() -> {
                            if (HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(6, obj).sendToTarget();
                            }
                        }, 1000);
                    } else {
                        if (HandlerHolder.audioCallViewer != null) {
                            HandlerHolder.audioCallViewer.obtainMessage(7, obj).sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void videoCallStop(JSONObject obj) {
        if (obj != null) {
            if (!Helper.isInVideoPreview) {
                if (HandlerHolder.dummyViewerActivity != null) {
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                }
                if (HandlerHolder.videoCallViewer != null) {
                    HandlerHolder.videoCallViewer.obtainMessage(1).sendToTarget();
                }
            } else {
                new Handler().postDelayed(() -> {
                    if (HandlerHolder.dummyViewerActivity != null) {
                        HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                    }
                    if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(1).sendToTarget();
                    }
                }, 1000);
            }
            if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, this))
                stopService(new Intent(this, VideoCallingService.class));
        }
    }

    @Override
    protected void moveToVideoCallActivity(JSONObject obj) {
        if (obj != null) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    if (usersTable == null)
                        usersTable = UsersTable.getInstance(this);
                    String userId = AppSocket.loginUserID.trim().equals(obj.optString("user_id").trim()) ?
                            obj.optString("share_user_id") : obj.optString("user_id");
                    obj.put("name", usersTable.gettheUserName(userId));
                }
                get_videoCall_object = obj;
                TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                // a busy phone line rejects the incoming call
                if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (!Helper.getInstance().isAppForground(this)) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                            NotificationHelper.getInstance().sendCallNotification(obj, this, 1);
                        else {
                            finish();
                            openMainActivityforVideo(obj);
                        }
                    } else {
                        if (obj != null) {
                            if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null) {
                                HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                            }
                            if (Helper.isInAudioCall && HandlerHolder.audioCallViewer != null) {
                                HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                            }
                            // During a call the current video viewer is also told to end (101)
                            // while the new request is refused as busy.
                            if (Helper.isInCall) {
                                if (HandlerHolder.videoCallViewer != null) {
                                    HandlerHolder.videoCallViewer.obtainMessage(101).sendToTarget();
                                }
                                if (mSocket != null && mSocket.connected()) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("permission", 2);
                                    jsonObject.put("user_id", obj.optString("user_id"));
                                    jsonObject.put("logged_user", AppSocket.loginUserID);
                                    get_videoCall_object = null;
                                    is_videoCall_Detect = false;
                                    mSocket.emit("video_call_permission", jsonObject);
                                }
                            } else {
                                if (!Helper.isInVideoPreview) {
                                    if (mSocket != null && mSocket.connected()) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("user_id", AppSocket.loginUserID);
                                        // The other party goes in share_user_id: the request's
                                        // share_user_id when its user_id is the login user,
                                        // otherwise its user_id.
                                        if (AppSocket.loginUserID.trim().equals(obj.optString("user_id").trim())) {
                                            jsonObject.put("share_user_id", obj.optString("share_user_id"));
                                        } else {
                                            jsonObject.put("share_user_id", obj.optString("user_id"));
                                        }
                                        Helper.isAlive = true;
                                        Navigation.getInstance().videoPreviewPage(this, jsonObject, false, 0);
                                    }
                                } else {
                                    if (mSocket != null && mSocket.connected()) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("permission", 2);
                                        jsonObject.put("user_id", obj.optString("user_id"));
                                        jsonObject.put("logged_user", AppSocket.loginUserID);
                                        get_videoCall_object = null;
                                        is_videoCall_Detect = false;
                                        mSocket.emit("video_call_permission", jsonObject);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("permission", 2);
                        jsonObject.put("user_id", obj.optString("user_id"));
                        jsonObject.put("logged_user", AppSocket.loginUserID);
                        get_videoCall_object = null;
                        is_videoCall_Detect = false;
                        mSocket.emit("video_call_permission", jsonObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void audioCallStop(JSONObject obj) {
        if (obj != null) {
            if (!Helper.isInAudioPreview) {
                if (HandlerHolder.dummyViewerActivity != null) {
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                }
                if (HandlerHolder.audioCallViewer != null) {
                    HandlerHolder.audioCallViewer.obtainMessage(1).sendToTarget();
                }
            } else {
                new Handler().postDelayed(() -> {
                    if (HandlerHolder.dummyViewerActivity != null) {
                        HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                    }
                    if (HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(1).sendToTarget();
                    }
                }, 1000);
            }
            if (Helper.getInstance().isMyServiceRunning(AudioCallingService.class, this))
                stopService(new Intent(this, AudioCallingService.class));
        }
    }

    @Override
    protected void moveToAudioCallActivity(JSONObject obj) {
        if (obj != null) {
            try {
                if (Build.VERSION.SDK_INT >= 26) {
                    if (usersTable == null)
                        usersTable = UsersTable.getInstance(this);
                    String userId = AppSocket.loginUserID.trim().equals(obj.optString("user_id").trim()) ?
                            obj.optString("share_user_id") : obj.optString("user_id");
                    obj.put("name", usersTable.gettheUserName(userId));
                }
                get_audioCall_object = obj;
                TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                // a busy phone line rejects the incoming call
                if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (obj != null) {
                        if (!Helper.getInstance().isAppForground(this)) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                                NotificationHelper.getInstance().sendCallNotification(obj, this, 0);
                            else {
                                finish();
                                openMainActivityforAudio(obj);
                            }
                        } else {
                            if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null) {
                                HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                            }
                            if (Helper.isInCall && HandlerHolder.videoCallViewer != null) {
                                HandlerHolder.videoCallViewer.obtainMessage(101).sendToTarget();
                            }
                            if (Helper.isInAudioCall) {
                                if (HandlerHolder.audioCallViewer != null) {
                                    HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                                }
                                if (mSocket != null && mSocket.connected()) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("permission", 2);
                                    jsonObject.put("user_id", obj.optString("user_id"));
                                    jsonObject.put("logged_user", AppSocket.loginUserID);
                                    get_audioCall_object = null;
                                    is_audioCall_Detect = false;
                                    mSocket.emit("audio_call_permission", jsonObject);
                                }
                            } else {
                                if (!Helper.isInAudioPreview) {
                                    if (mSocket != null && mSocket.connected()) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("user_id", AppSocket.loginUserID);
                                        if (AppSocket.loginUserID.trim().equals(obj.optString("user_id").trim())) {
                                            jsonObject.put("share_user_id", obj.optString("share_user_id"));
                                        } else {
                                            jsonObject.put("share_user_id", obj.optString("user_id"));
                                        }
                                        Helper.isAudioAlive = true;
                                        Navigation.getInstance().audioPreviewPage(this, jsonObject, false, 0);
                                    }
                                } else {
                                    if (mSocket != null && mSocket.connected()) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("permission", 2);
                                        jsonObject.put("user_id", obj.optString("user_id"));
                                        jsonObject.put("logged_user", AppSocket.loginUserID);
                                        get_audioCall_object = null;
                                        is_audioCall_Detect = false;
                                        mSocket.emit("audio_call_permission", jsonObject);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("permission", 2);
                        jsonObject.put("user_id", obj.optString("user_id"));
                        jsonObject.put("logged_user", AppSocket.loginUserID);
                        get_audioCall_object = null;
                        is_audioCall_Detect = false;
                        mSocket.emit("audio_call_permission", jsonObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void setViewpagerAdapter() {
        // create adapter and link between the fragments and tablayout
        adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSmoothScrollingEnabled(true);
        // setupWithViewPager creates the five tabs, so createTabIcons must run after it.
        createTabIcons();
        tabLayout.setOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean chatTheme = sharedPreferences.getBoolean("theme_selected", false);
            boolean chatThemeDefault = sharedPreferences.getBoolean("theme_default", false);
            if (!chatTheme || chatThemeDefault) {
                switch (newConfig.uiMode) {
                    case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL:
                        recreate();
                        break;
                    case Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL:
                        recreate();
                        break;
                }
            }
        }
    }

    private void createTabIconsSize(int position){
        // Positions 1 to 3 all set the first three tabs to a third of the screen width, such as
        // 360 px on a 1080 px screen. Other positions do nothing.
        try {
            switch (position){
                case 1:
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    width = displayMetrics.widthPixels;
                    if(tabOne != null)
                        tabOne.setWidth((width/3));
                    if(tabTWo != null)
                        tabTWo.setWidth(width/3);
                    if(tabThree != null)
                        tabThree.setWidth(width/3);
                    break;
                case 2:
                    DisplayMetrics displayMetrics1 = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics1);
                    width = displayMetrics1.widthPixels;
                    if(tabOne != null)
                        tabOne.setWidth((width/3));
                    if(tabTWo != null)
                        tabTWo.setWidth(width/3);
                    if(tabThree != null)
                        tabThree.setWidth(width/3);

                    break;
                case 3:
                    DisplayMetrics displayMetrics2 = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics2);
                    width = displayMetrics2.widthPixels;
                    if(tabOne != null)
                        tabOne.setWidth((width/3));
                    if(tabTWo != null)
                        tabTWo.setWidth(width/3);
                    if(tabThree != null)
                        tabThree.setWidth(width/3);
                    break;
                default:
                    break;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void emitVersionMamangement() {
        // Sends the app version. The ack stores the reply, passes it to checkTheServerUpdate on
        // success, and otherwise marks the version as fine and starts the post-connect syncs.
        try {
            if (mSocket != null && mSocket.connected()) {
                String app_version = null;
                try {
                    PackageInfo pInfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
                    app_version = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("app_version", app_version);

                mSocket.emit("troopim_version_management", jsonObject, new Ack() {
                    @Override
                    public void call(Object... args) {
                        JSONObject jsonObject = (JSONObject) args[0];
                        AppSocket.appversionObject = jsonObject;
                        if (jsonObject.optBoolean("success")) {
                            checkTheServerUpdate(jsonObject);
                        } else {
                            AppSocket.version_is_ok = true;
                            callingEvents();
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void createTabIcons() {

        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Each tab is an 80 dp custom view, for example 240 px at density 3. The metrics read just
        // above are not what sets this width.
        width = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 80, getResources().getDisplayMetrics()));
        tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabOne.setText(getString(R.string.Info));
        tabOne.setWidth(width);
        tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        tabLayout.getTabAt(0).setCustomView(tabOne);

        View tabView = LayoutInflater.from(this).inflate(R.layout.custom_tab_new, null);
        tabTWo = tabView.findViewById(R.id.tab_name);

        count_members = tabView.findViewById(R.id.count_members);

        // The users tab shows the member count when membersList is not empty here. setGroupProfile
        // keeps count_members current after that.
        if (membersList != null && membersList.size() > 0) {

            count_members.setText(Helper.getInstance().getThecountMembers(membersList.size()));

        }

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
        // The table first marks the message as sent.
        conversationTable.updateMessageSent(messageResponse);

        try {
            // Removes this device's suffix (device_id + uuid_number) to get the local id back. For
            // example, with device_id "ab" and uuid_number "cd", "57abcd" gives "57". The recent
            // list then gets the ids as type 74.
            String message_id = messageResponse.optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), "");
            JSONObject dataObject = new JSONObject();
            dataObject.put("message_id", messageResponse.optString("message_id"));
            dataObject.put("device_id", message_id);
            addMessageInRecent(dataObject, 74);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void getmissingMessagesFromServer(JSONArray responseData) {
        // Missing messages are stored on a worker thread.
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
            message.put("updated", true);
            addMessageInRecent(message, 16);
            new Thread(new Runnable() {
                @Override
                public void run() {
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
            // Asks the application for a socket bound to the login user, screen code 6 and this
            // screen's event handler.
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
        // Reports the sent message to the recent list as type 8, with sent 0 and the given read
        // and delivered counts.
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

        // Reports delivery to the recent list as type 9, with is_delivered_to_all taken from args.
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
        // Reports reading to the recent list as type 10, with is_read_by_all taken from args.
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
            // Passes the seen range to the table, with false as the fourth argument.
            conversationTable.updateSeenStatus(messageIds, conversationId,
                    limit, false, seen_by, sender_id);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    @Override
    public void onDestroy() {
        // Clears the statics only when they still point at this instance.
        if (context == this)
            context = null;
        if (groupContext == this)
            groupContext = null;
        super.onDestroy();
    }


    @Override
    public void socketOnMessageReceived(long lMessageId, boolean valid, String sender_id, String receiver_id, int stringDeviceMessageId) {
        try {
            // Any received message marks the group as changed. A delivery receipt goes out through
            // addNewMessage, and the recent list gets type 11.
            updating_group = true;
            addNewMessage(String.valueOf(lMessageId), true, sender_id);
            JSONObject receievedMesage = new JSONObject();
            receievedMesage.put("devMsgId", lMessageId);
            receievedMesage.put("val", valid);
            receievedMesage.put("is_duplicate", stringDeviceMessageId);
            addMessageInRecent(receievedMesage, 11);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void addMessageInRecent(JSONObject message, int type) {
        {
            // The recent-list handler gets every event while it is registered. The conversation
            // handler gets it only when is_duplicate is 1.
            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(type, message).sendToTarget();
            }
            if (message.optInt("is_duplicate") == 1 && HandlerHolder.conversationHandler != null) {
                HandlerHolder.conversationHandler.obtainMessage(type, message).sendToTarget();
            }
        }
    }

    @Override
    public void sendSeenStatus(String tempMessageId, int conversationId, String sender_id, int messageType, String group_id) {

        // Message type 27 never sends a read receipt.
        if (messageType == 27) {
            return;
        }

        try {
            JSONObject sendData = new JSONObject();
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
            // Online, the read event is emitted and all messages of the conversation are marked as
            // seen locally.
            if (Helper.getConnectivityStatus(this) && mSocket != null && mSocket.connected() && Helper.socket_conneted) {
                mSocket.emit("message_read", sendData);
                conversationTable.updateAllMessagesAsSeenBySelf(group_id, sendData.optInt("is_group") + 1, sender_id);
            } else {
                // Offline, the message id is added to the stored offline list unless it is already
                // there. For example, ["5","9"] with id "9" is unchanged, and with id "12" becomes
                // ["5","9","12"].
                if (tempMessageId != null) {
                    // offline: remember the message id so its seen status can be sent later
                    String id_list = "";
                    int isNewId = 0;
                    JSONArray mArray = new JSONArray();
                    SharedPreferences.Editor editor = null;
                    editor = sharedPreferences.edit();
                    if (sharedPreferences.getString("offline_unread_messages_id_list", "") == null || sharedPreferences.getString("offline_unread_messages_id_list", "").trim().isEmpty() || sharedPreferences.getString("offline_unread_messages_id_list", "").equals("null")) {
                        editor.putString("offline_unread_messages_id_list", mArray.toString()).apply();
                    } else {
                        id_list = sharedPreferences.getString("offline_unread_messages_id_list", "");
                        if (id_list == null || id_list.trim().isEmpty() || id_list.trim().equals("null")) {
                            editor.putString("offline_unread_messages_id_list", mArray.toString()).apply();
                        } else {
                            mArray = Helper.getInstance().stringToJsonArray(id_list);
                        }
                    }
                    if (mArray != null && mArray.length() > 0) {
                        isNewId = 1;
                        for (int i = 0; i < mArray.length(); i++) {
                            if (mArray.get(i).toString().equals(tempMessageId)) {
                                isNewId = 0;
                                break;
                            }
                        }
                    } else {
                        isNewId = 1;
                    }

                    if (isNewId != 0) {
                        mArray.put(tempMessageId);
                    }
                    editor.putString("offline_unread_messages_id_list", mArray.toString()).apply();
                }
            }

            // 150 ms later the recent list is told that the message is read by all, on a worker
            // thread.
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
        // Looks the message up and sends a delivery receipt when it has a server id that is not
        // blank, "null" or "0".
        ChatMessage message;
        if (conversationTable != null) {
            message = conversationTable.getMessageByUserAndMessageId(sender_id, msgid, 2, valid, "", false, false, AppSocket.loginUserID);
            if (message != null && message.getMsgId() != null && !message.getMsgId().trim().isEmpty() && !message.getMsgId().equals("null") && !message.getMsgId().trim().equals("0")) {
                sendDeliveryStatus(message.getMsgId(), message.getEntityType(), AppSocket.loginUserID, message.getMessageType());
            }
        }

    }

    @Override
    public void sendDeliveryStatus(String msgId, int conversationId, String sender_id, int messageType) {
        // Message type 27 never sends a delivery receipt. Otherwise message_delivered is emitted
        // only with a network and an id other than "0".
        if (messageType == 27) {
            return;
        }
        try {
            if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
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
                if (messageDeviceID.contains(deviceID)) {
                    removeTheMessagFromDb(messageDeviceID.replace(deviceID, ""));
                }
                if (eventExtraArgs.optInt("entity") == 2) {
                    JSONObject args = new JSONObject();
                    args.put("user_id", AppSocket.loginUserID);
                    args.put("group_id", eventExtraArgs.optString("receiver_id"));
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject result = ApiHelper.getInstance().requestServer(GroupprofileActivity.this, args, Api.ApiGetGroupData());
                            getTheGroupData(result);
                        }
                    }).start();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void removeTheMessagFromDb(String deviceMessageID) {
        if (conversationTable == null) {
            // Creates a table object directly when none is held yet.
            conversationTable = new ConversationTable(GroupprofileActivity.this);
        }
        conversationTable.removeTheMessagesFromDbbyId(deviceMessageID);
    }

    private void getTheGroupData(JSONObject result) {
        try {
            if (result != null) {
                // A group whose is_active is 0 goes to onGroupDeleted with its group_id.
                JSONObject groupData = result.optJSONObject("group_data");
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

        // Events 1 (name) and 2 (avatar) go to the recent list as type 12. Event 9 goes to the
        // new-message screen (15), or to the application handler (1) when that screen is not
        // registered. Any other event refreshes the profile.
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
        // Passes the new group data to the new-message screen as 67.
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(67, args).sendToTarget();
        }
    }


    public void updateGroup(int requestCode) {
        // Shows the progress and runs interfaceUpdateGroup on a new thread. The response handler
        // closes the progress. The static action is set again here, so callers may set it either
        // before or through this call.
        GROUP_EDIT_ACTION = requestCode;
        Helper.getInstance().openProgress(GroupprofileActivity.this);
        new Thread(interfaceUpdateGroup).start();
    }


    /* Handles the server response to a group edit action */
    public void groupUpdatedResponse (final JSONObject jsonObject) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getBoolean throws when success is missing. The catch then skips the toasts,
                    // but the cleanup after the try still runs.
                    if (jsonObject !=null && jsonObject.getBoolean("success")) {
                        if (jsonObject.has("message"))
                            showToast(jsonObject.optString("message"));

                        // An is_orange_group value in the reply updates the group's flag in the
                        // table.
                        if (jsonObject.optString("is_orange_group") !=null && !jsonObject.optString("is_orange_group").trim().isEmpty()
                                && !jsonObject.optString("is_orange_group").equals("null")) {
                            conversationTable.updateTheOrangeGroup(jsonObject.optInt("is_orange_group"), jsonObject.optString("group_id"));
                        }

                        if (GROUP_EDIT_ACTION != 6) {
                            if (GROUP_EDIT_ACTION == 2) {
                                // The reply's avatar path is loaded into the header. An empty or
                                // "null" path means the picture is gone.
                                newAvatarPath = jsonObject.optString("group_avatar");
                                if (newAvatarPath !=null && !newAvatarPath.trim().isEmpty()
                                        && !newAvatarPath.equals("null")) {
                                    Glide.with(getApplicationContext()).load(Helper.getInstance().getProfilePath(getApplicationContext(),
                                            newAvatarPath))
                                            .asBitmap()
                                            .listener(new RequestListener<String, Bitmap>() {
                                                @Override
                                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                                    groupPhoto.setBackgroundColor(ContextCompat.getColor(getApplicationContext(),
                                                            R.color.transparent));
                                                    return false;
                                                }

                                                @Override
                                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                    onPalette(Palette.from(resource).generate());
                                                    return false;
                                                }

                                                public void onPalette(Palette palette) {
                                                    if (null != palette) {
                                                        // The picture's dominant colour fills the background
                                                        // behind it. The fallback colour has alpha 0, so it
                                                        // is fully transparent.
                                                        groupPhoto.setBackgroundColor(palette.getDominantColor(Color.argb(0, Color.red(Color.RED),
                                                                Color.green(Color.GREEN), Color.green(Color.BLUE))));
                                                    }
                                                }
                                            })
                                            .animate(android.R.anim.fade_in)
                                            .error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar))
                                            .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(groupPhoto);
                                    is_available = true;
                                } else {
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

                        // A failure reply shows the server's message. A null reply shows the
                        // generic failure text.
                        ToastUtil.getInstance().showToast(GroupprofileActivity.this, jsonObject.getString("message"));

                    }  else {
                        ToastUtil.getInstance().showToast(GroupprofileActivity.this, getString(R.string.Fail_to_perform_action));

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The selections are reset after every response, success or not, so a retry needs
                // a fresh pick.
                if (selectedGroupMembers != null)
                    selectedGroupMembers = null;
                if (selectedMembersArray != null)
                    selectedMembersArray = new JSONArray();
                Helper.getInstance().detachProgress(GroupprofileActivity.this);
            }
        });
    }


    private JSONArray getTheKeys(JSONArray membersArray){

        JSONArray return_array = new JSONArray();

        if (AppSocket.encryptionType == 2) {
            JSONObject groupDbObject = conversationTable.getTheGroupPublickey(groupId);
            try{
                for (int j = 0; j <membersArray.length(); j++) {
                    if (!membersArray.optJSONObject(j).optString("user_id").
                            equals(AppSocket.loginUserID)) {
                        JSONObject keyItemObject = new JSONObject();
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


    private void createSession(JSONArray membersArray, String groupId) {
        // Wraps the group key for every member, login user included, and stores the keys with the
        // group's public key. The reply goes to sendTheData.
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
        // When the app is opened from a call notification, a saved video request is resumed first,
        // otherwise a saved audio request.
        if (Helper.isCallNotification) {
            if (get_videoCall_object != null && get_videoCall_object.length() > 0) {
                moveToVideoCallActivity(get_videoCall_object);
            } else if (get_audioCall_object != null && get_audioCall_object.length() > 0) {
                moveToAudioCallActivity(get_audioCall_object);
            }
        }

        // The handlers are registered again because onPause and onStop cleared the UI handler.
        AppSocket.eventHandler = socketconnectHandler;
        HandlerHolder.mainActivityUiHandler =  uiHandler;

        AppSocket.SOCKET_OPENED_ACTIVITY = 6;

        if (HandlerHolder.previewpage != null) {
            HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
        }

        if (HandlerHolder.dummyViewerActivity != null) {
            HandlerHolder.dummyViewerActivity.obtainMessage(1).sendToTarget();
        }


        try {

            // A failed version check or the maintenance flag sends the user to the update screen
            // and finishes this one. With the socket down only the maintenance flag is checked.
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

    private void removeTheduplicatesMessagesInDatabse() {
        try {

            // For each message_id the table reports as duplicated, removeDuplicateMessage is
            // called with its id_count, on a worker thread.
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

    public void syncOfflineMessagess() {
        // In front, the offline-message service is started. If startService throws
        // IllegalStateException, or the app is in the background, the sync runs on a plain thread
        // instead.
        try {
            boolean isRunning = Helper.getInstance().isAppForground(this);
            if (isRunning) {

                try {
                    Intent serviceIntent = new Intent(this, ServiceOfflineMesssages.class);
                    startService(serviceIntent);
                }catch (IllegalStateException e){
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

    private void saveAndSendTheNotificationReplyMessage(JSONObject data) {
        // Turns a reply typed in a notification into a text message. It is stored, reported,
        // receipted, encrypted and emitted, and then the conversation is marked read or its unread
        // ids are queued for later.
        if (data != null) {
            try {
                if (conversationTable == null)
                    conversationTable = ConversationTable.getInstance(this);
                JSONObject messageObject = new JSONObject();

                Calendar calendar = Calendar.getInstance();
                // Timestamps carry six fraction digits.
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

                // This local shadows the field. An active burnout with the receiver gives status 3
                // instead of 1, both locally and in the socket message.
                boolean is_burnout_active = Helper.getInstance().getTheBurnoutUserAvailable(
                        data.optString("receiver_id"), entityType);

                if (is_burnout_active)
                    messageObject.put("status", 3);
                else
                    messageObject.put("status", 1);


                // Entity type 1 is stored as is_group 0, and type 2 as is_group 1.
                if (entityType == 1) {
                    messageObject.put("is_group", 0);
                } else if (entityType == 2) {
                    messageObject.put("is_group", 1);
                }

                messageObject.put("message", data.optString("message"));



                long messageId = conversationTable.addNewMessageText(messageObject, true,
                        AppSocket.loginUserID);


                // A positive id means the row was stored. Nothing is sent otherwise.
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
                            // The device message id is the local id followed by device_id and
                            // uuid_number. updateMessageIfAlreadySent and
                            // socketOnMessageSendingError remove the same suffix.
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
                            // An empty or "null" ciphertext stops the send with a toast, and the
                            // message stays stored locally.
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

                            sendMessageObj.put("platform", Values.PLATFORM_ANDROID);
                            sendMessageObj.put("android_dev_msg_id", androidDevMsgId);
                            sendMessageObj.put("entity",entityType);

                            SimpleDateFormat sdfGmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                            String currentTime = sdfGmt.format(System.currentTimeMillis());

                            // The send time is converted with localTimeToIndiaTime before it is
                            // emitted.
                            currentTime = Helper.getInstance().localTimeToIndiaTime(currentTime);

                            sendMessageObj.put("created_at", currentTime);
                            mSocket.emit("send_message", sendMessageObj);
                        } else if (mSocket != null && !mSocket.connected()) {
                            // When the socket is disconnected it only reconnects. This message is
                            // not sent again here.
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

    private void callToserverMainTainance()
    {
        try
        {
            if (SystemClock.elapsedRealtime() - mLastCalledTime < 2000)
            {
                return;
            }
            mLastCalledTime = SystemClock.elapsedRealtime();
            JSONObject serverCallObj = new JSONObject();
            serverCallObj.put("type", "check_status");
            JSONObject response = ApiHelper.getInstance().requestServer(getApplicationContext(), serverCallObj, Api.SERVER_MAINTAIN_API);
            getTheServerResponce(response);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void getTheServerResponce(JSONObject response)
    {
        if (response != null)
        {
            try
            {
                if (response.optBoolean("success") && response.optInt("status") == 0)
                {
                    //server is maintance mode status = 0 (Not working) status = 1 (working)
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("server_under_maintenance_text", response.optString("message"));
                    editor.putBoolean("server_under_maintenance", true);
                    editor.apply();
                    is_serverupdateCalled = true;
                    if(Helper.getInstance().isAppForground(this))
                    {
                        Navigation.getInstance().openTheUpdateActivity(this, response.optString("message"), 2, false);
                        finish();
                    }
                }
                else if (response.optBoolean("success") && response.optInt("status") == 1)
                {
                    is_serverupdateCalled = false;
                    //server is working status = 1
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("server_under_maintenance_text", "");
                    editor.putBoolean("server_under_maintenance", false);
                    editor.apply();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * reuesttype picks what "No" declines: 1 video call or a pending incoming call, 2 screen
     * share, 3 audio call, 4 video conference, 5 incoming call. Other values only stop the alert
     * sound.
     */
    public void openAlertDialog(final int reuesttype) {

        if (mp == null) {
            mp = new MediaPlayer();
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        // Any earlier player is released and a new ringtone player is created, so repeated dialogs
        // do not stack sounds.
        mp.release();
        this.mp = MediaPlayer.create(this, com.torviro.troopim.R.raw.ringtone);
        audioManager.setSpeakerphoneOn(true);
        // Normal ringer mode loops the ringtone. Vibrate mode runs an 800/800 ms pattern from a
        // timer every 2000 ms, starting after 2000 ms. Silent mode stops any playback.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

            if (!mp.isPlaying()) {
                mp.start();
                mp.setLooping(true);
            }
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

            vibrateTimer = new Timer();
            vibrateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (vibrator == null) {
                                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            }
                            if (vibrator != null) {
                                long pattern[] = {800, 800};
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    // Repeat index 1 keeps the pattern looping until
                                    // stopCallRingtone cancels the vibrator.
                                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 1));
                                } else {
                                    vibrator.vibrate(pattern, 1);
                                }
                            }
                        }

                    });
                }
            }, 2000, 2000);
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
            }

        }


        int theme;
        if (Theme.PRESENT_THEME == Theme.DARK_THEME)
            theme = R.style.AlertDialogCustomDark;
        else
            theme = R.style.AlertDialogCustom;
        new AlertDialog.Builder(this, theme)
                .setCancelable(false)
                .setMessage("TroopMessenger needs permission to acess for performing this task. Please grant the permission through Settings screen")
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopCallRingtone();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopCallRingtone();
                        // Codes 1 and 5 decline a pending joined call. Code 1 declines the video
                        // request instead when no joined call is pending.
                        switch (reuesttype) {
                            case 1: {
                                if (isCallDetect)
                                    rejectPendingCall();
                                else
                                    emitstopVideoCall();
                                break;
                            }
                            case 2:
                                stopScreenSharing(get_screenShare_object);
                                break;
                            case 3: {
                                emitstopAudioCall();
                                break;
                            }
                            case 4:
                                emitstopVideoConf();
                                break;
                            case 5:
                                rejectPendingCall();
                                break;
                        }
                    }

                }).create()
                .show();


    }

    public void stopCallRingtone() {
        // Releases the player and cancels the vibration timer and the vibrator. Each one is set to
        // null, so a second call does nothing.
        try {
            if (mp != null) {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.release();
                mp = null;
            }
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
                vibrateTimer = null;
            }
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void rejectPendingCall() {
        // Declines the pending joined call with permission 0 and its call_type on call_permission.
        // Nothing is sent when no call is pending.
        try {
            if (getCallObject != null) {
                JSONObject callRejectObject = new JSONObject();
                callRejectObject.put("user_id", AppSocket.loginUserID);
                callRejectObject.put("call_id", getCallObject.optString("call_id"));
                callRejectObject.put("permission", 0);
                callRejectObject.put("call_type", getCallObject.optInt("call_type"));
                emitRejectPermissionAudioVideoScreenShare(callRejectObject, 5);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void emitstopVideoConf() {

        try {
            if (get_videoConf_object != null) {
                String workspaceId = Helper.getInstance().getTheWorkspaceid(this, get_videoConf_object.optString("workspace_id"));
                String userId = Helper.getInstance().getTheuserIdFromWorkspaceId(workspaceId);
                if (mSocket != null && mSocket.connected()) {

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", userId);
                        jsonObject.put("call_id", get_videoConf_object.optString("call_id"));
                        jsonObject.put("permission", 0);
                        jsonObject.put("workspace_id", workspaceId);
                        get_videoConf_object = null;
                        is_videoConf_Detect = false;
                        mSocket.emit("video_conference_permission", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void getTheWorkspaceIdsFromTable() {
        // Asks the application handler to reload (9, then 6) and the new-message screen to refresh
        // (1137).
        try {
            if (HandlerHolder.applicationHandler != null)
                HandlerHolder.applicationHandler.obtainMessage(9).sendToTarget();
            if (HandlerHolder.applicationHandler != null)
                HandlerHolder.applicationHandler.obtainMessage(6).sendToTarget();
            if (HandlerHolder.newmessageUiHandler != null)
                HandlerHolder.newmessageUiHandler.obtainMessage(1137).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void socketEmitCancelPrivateChat(Alarm data) {

        if (data != null) {

            try {

                Helper.getInstance().cancelTheRemainderAlarm(this, String.valueOf(data.getId()), data.getEntityType(), AppSocket.loginUserID, false);
                updateTheBURNlistModel(String.valueOf(data.getId()), false, 0, AppSocket.loginUserID);

                if (mSocket != null && mSocket.connected()) {
                    JSONObject stopprivateChat = new JSONObject();
                    stopprivateChat.put("entity_id", data.getId());

                    mSocket.emit("end_private_chat", stopprivateChat, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                JSONObject response = (JSONObject) args[0];
                                if (response != null) {
                                    response.optBoolean("success");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setGroupProfile(final int id) {
        // Reloads the group on the UI thread and applies the header, the role-based buttons and
        // the member list. A missing group or an empty member list backs out of the screen.
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        groupData = groupTable.getGroup(groupId);
                        if (groupData == null) {
                            onBackPressed();
                            return;
                        }
                        action_lable.setText(Helper.getInstance().captilizeText(groupData.getName()));
                        // A stored picture is loaded through Glide with a palette background.
                        // Without one, the default avatar is shown on a transparent background.
                        if (groupData.getPic() != null && !groupData.getPic().trim().isEmpty() && !groupData.getPic().equals("null")) {
                            is_available = true;
                            path = Helper.getInstance().getProfilePath(getApplicationContext(), groupData.getPic());
                            Glide.with(getApplicationContext())
                                    .load(path).asBitmap()
                                    .listener(new RequestListener<String, Bitmap>() {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                            groupPhoto.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            onPalette(Palette.from(bitmap).generate());
                                            return false;
                                        }

                                        public void onPalette(Palette palette) {
                                            if (null != palette) {

                                                groupPhoto.setBackgroundColor(palette.getDominantColor(Color.argb(0, Color.red(Color.RED),
                                                        Color.green(Color.GREEN), Color.green(Color.BLUE))));
                                            }
                                        }
                                    }).animate(android.R.anim.fade_in)
                                    .error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar))
                                    .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar)).diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(groupPhoto);


                        } else {
                            Glide.with(getApplicationContext())
                                    .load(R.drawable.profile_avatar)
                                    .placeholder(ContextCompat.getDrawable(GroupprofileActivity.this, R.drawable.profile_avatar))
                                    .into(groupPhoto);

                            groupPhoto.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
                            is_available = false;
                        }
                        // The pin button stays hidden on this screen.
                        pinGroup.setVisibility(View.GONE);

                        if (conversationTable == null) {

                            conversationTable = ConversationTable.getInstance(GroupprofileActivity.this);
                        }
                        // On the info page, role 1 with status 1 sees delete and change picture,
                        // role 3 with status 1 sees only change picture, and any other combination
                        // sees neither. addMembers is hidden in every case.
                        JSONObject userGroupDetails = conversationTable.getGroupDetaisl(groupId, AppSocket.loginUserID);
                        if (userGroupDetails != null) {
                            SELF_ROLE = userGroupDetails.optInt("user_role");
                            USER_STATUS = userGroupDetails.optInt("user_status");
                            if (TAB_POSITION == 0) {
                                if ((SELF_ROLE == 1 && USER_STATUS == 1)) {
                                    groupActionsHolder.setVisibility(View.VISIBLE);
                                    deleteGroup.setVisibility(View.VISIBLE);
                                    addMembers.setVisibility(View.GONE);
                                    change_profile_pic.setVisibility(View.VISIBLE);

                                } else if ((SELF_ROLE == 3 && USER_STATUS == 1)) {
                                    groupActionsHolder.setVisibility(View.VISIBLE);
                                    deleteGroup.setVisibility(View.GONE);
                                    addMembers.setVisibility(View.GONE);
                                    change_profile_pic.setVisibility(View.VISIBLE);

                                } else {
                                    groupActionsHolder.setVisibility(View.VISIBLE);
                                    deleteGroup.setVisibility(View.GONE);
                                    addMembers.setVisibility(View.GONE);
                                    change_profile_pic.setVisibility(View.GONE);

                                }

                            } else if (TAB_POSITION == 1) {
                                if (((SELF_ROLE == 3 || SELF_ROLE == 1) && USER_STATUS == 1)) {
                                    groupActionsHolder.setVisibility(View.VISIBLE);
                                    addMembers.setVisibility(View.GONE);
                                    deleteGroup.setVisibility(View.GONE);

                                } else {
                                    addMembers.setVisibility(View.GONE);
                                    deleteGroup.setVisibility(View.GONE);
                                    groupActionsHolder.setVisibility(View.VISIBLE);

                                }
                            } else if (TAB_POSITION > 1) {
                                addMembers.setVisibility(View.GONE);
                                deleteGroup.setVisibility(View.GONE);
                                groupActionsHolder.setVisibility(View.VISIBLE);
                            }
                            // Status 0 hides the favourite button.
                            if (USER_STATUS == 0) {
                                favourite_button.setVisibility(View.GONE);
                            } else {
                                favourite_button.setVisibility(View.VISIBLE);
                            }
                        }


                        // The list is refilled from the users table for this group and the login
                        // user.
                        if (membersList != null && membersList.size() > 0) {
                            membersList.clear();
                        }
                        membersList.addAll(usersTable.getGroup_Members(groupData.getGroupId(), AppSocket.loginUserID));
                        // The members fragment gets 2 and the info fragment gets 8 with the role
                        // details.
                        if (HandlerHolder.groupproileUiHandle != null)
                            HandlerHolder.groupproileUiHandle.sendEmptyMessage(2);

                        if (HandlerHolder.groupinfoUiHandle != null) {
                            HandlerHolder.groupinfoUiHandle.obtainMessage(8, userGroupDetails).sendToTarget();
                        }
                        if (membersList != null && membersList.size() > 0) {

                            if (count_members != null) {
                                count_members.setText(Helper.getInstance().getThecountMembers(membersList.size()));

                            }
                        } else {
                            onBackPressed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void slideDown(final View view) {
        // Moves the view from its place down by its own height over 500 ms and makes it visible
        // when the animation starts.
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());
        animate.setDuration(500);
        view.startAnimation(animate);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }


        });
    }

    @Override
    protected void onRestart() {

        // Registers the handlers again and reconnects or creates the socket before the restart
        // goes on.
        AppSocket.eventHandler = socketconnectHandler;
        HandlerHolder.mainActivityUiHandler = uiHandler;
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        if (Helper.getConnectivityStatus(this)) {
            if (mSocket == null) {
                AppSocket appSocket = (AppSocket) getApplication();
                if (appSocket != null) {
                    mSocket = appSocket.getSocket(AppSocket.loginUserID, 6, socketconnectHandler);
                }
            } else if (mSocket != null && !mSocket.connected()) {
                mSocket.connect();
            }
        }
        super.onRestart();
    }

    public void slideUp(final View view) {

        // Moves the view up from its own height below to its place over 500 ms, then hides it when
        // the animation ends.
        TranslateAnimation animate = new TranslateAnimation(
                0, 0, view.getHeight(), 0);
        animate.setDuration(500);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(animate);

    }

    public void getTheMissingMessageFromSocket(){
        try {
            if (conversationTable == null){
                conversationTable = ConversationTable.getInstance(this);
            }
            // Sends the table's last message ids on get_missing_messages, only when there are some
            // and the socket is connected.
            JSONArray array = conversationTable.getLastMessageIds();
            if (array != null && array.length() > 0){
                JSONObject obj = new JSONObject();
                if (mSocket != null && mSocket.connected()) {
                    mSocket.emit("get_missing_messages", array);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }




    private void checkTheServerUpdate(JSONObject loginData) {
        if (loginData != null) {
            try {
                // Type 0 accepts the version and starts the syncs. Types 1 to 3 block it, and in
                // front the update screen opens with the reply's text and type. Other types leave
                // the flag unchanged.
                int type = loginData.optInt("type");
                switch (type) {
                    case 0:
                        AppSocket.version_is_ok = true;
                        callingEvents();
                        break;
                    case 1:
                        AppSocket.version_is_ok = false;
                        if (Helper.getInstance().isAppForground(GroupprofileActivity.this)) {
                            Navigation.getInstance().openTheUpdateActivity(GroupprofileActivity.this, loginData.optString("text"), loginData.optInt("type"), false);
                            finish();
                        }
                        break;
                    case 2:
                        AppSocket.version_is_ok = false;
                        if (Helper.getInstance().isAppForground(GroupprofileActivity.this)) {
                            Navigation.getInstance().openTheUpdateActivity(GroupprofileActivity.this, loginData.optString("text"), loginData.optInt("type"), false);
                            finish();
                        }
                        break;
                    case 3:
                        AppSocket.version_is_ok = false;
                        if (Helper.getInstance().isAppForground(GroupprofileActivity.this)) {
                            Navigation.getInstance().openTheUpdateActivity(GroupprofileActivity.this, loginData.optString("text"), loginData.optInt("type"), false);
                            finish();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the icon and favourite_status only when entity_id names this group. Events for other
     * chats are ignored.
     */
    public void updateFavouriteIcon(JSONObject data){
        try {
            // Updates the field and icon only when entity_id names this group.
            if (data != null && data.optString("entity_id") != null && !data.optString("entity_id").trim().isEmpty() && !data.optString("entity_id").equals("null") && data.optString("entity_id").equals(groupId)){
                favourite_status = data.optInt("is_favourite");
                updateTheFavouriteView(data.optInt("is_favourite"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void groupupdateData(final JSONObject data) {
        // Applies a group change pushed by the socket on a worker thread. Without a group_id
        // nothing is applied.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data != null) {
                        ContentValues values = new ContentValues();

                        if (data.optString("group_id") == null || data.optString("group_id").trim().isEmpty() || data.optString("group_id").trim().equals("null")) {

                            return;
                        }
                        String[] whereArgs = new String[]{data.optString("group_id")};
                        if (data.optString("is_orange_group") != null && !data.optString("is_orange_group").trim().isEmpty() && !data.optString("is_orange_group").equals("null")){
                            conversationTable.updateTheOrangeGroup(data.optInt("is_orange_group"),data.optString("group_id"));
                        }
                        // A missing payload makes getInt throw. The update then ends after the
                        // orange-group step.
                        if (data.getInt("payload") == 1) {
                            values.put("group_name", data.getString("group_name"));
                            conversationTable.update("messenger_group", values, "group_id=?", whereArgs);
                            if(HandlerHolder.groupinfoUiHandle !=null) {
                                HandlerHolder.groupinfoUiHandle.obtainMessage(1,data).sendToTarget();

                            }
                            setGroupProfile(1);
                        } else if (data.getInt("payload") == 2) {
                            values.put("group_avatar", data.getString("group_avatar"));
                            conversationTable.update("messenger_group", values, "group_id=?", whereArgs);
                            setGroupProfile(2);
                        }else if (data.getInt("payload") == 6) {
                            if (conversationTable != null && data != null) {
                                // Member additions notify the settings fragment (8) only when the
                                // table update did not return -1.
                                long res = conversationTable.updateGroupMembers(data);
                                if (res != -1){
                                    if (HandlerHolder.groupSettingHandler != null){
                                        HandlerHolder.groupSettingHandler.obtainMessage(8,data).sendToTarget();
                                    }
                                }
                            }
                            setGroupProfile(0);
                        } else if (data.getInt("payload") == 7) {
                            if (conversationTable != null && data != null) {
                                conversationTable.removeGroupMember(data.optString("group_members"), data.optString("group_id"));
                            }
                            if (HandlerHolder.groupSettingHandler != null){
                                HandlerHolder.groupSettingHandler.obtainMessage(8,data).sendToTarget();
                            }
                            setGroupProfile(0);
                        }else if (data.optInt("payload") == 8){
                            if (conversationTable != null) {
                                conversationTable.updataGroupMemberRole(data.optString("group_id"),
                                        data.optString("member_id"),data.optString("new_role"));
                            }
                            setGroupProfile(0);
                            if (HandlerHolder.groupSettingHandler != null){
                                HandlerHolder.groupSettingHandler.obtainMessage(8,data).sendToTarget();
                            }
                        } else if (data.getInt("payload") == 3) {
                            conversationTable.deleteMessagesOfGroup(data.getString("group_id"));
                            conversationTable.deleteTheGroup(data.getString("group_id"));

                            JSONObject deleteObj = new JSONObject();
                            deleteObj.put("entity_id",data.getString("group_id"));
                            if (HandlerHolder.applicationHandler != null){
                                HandlerHolder.applicationHandler.obtainMessage(14,deleteObj
                                ).sendToTarget();
                            }

                            // Deleting the group removes its messages and row, tells the
                            // application handler (14) and, unless iscalling, opens home after 800
                            // ms.
                            if (!iscalling) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(800);
                                            Navigation.getInstance().home(GroupprofileActivity.this, 0, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        } else if (data.optInt("payload") == 5) {
                            // Removal of the login user drops the group row and goes home. Removal
                            // of another member only removes that member and refreshes the screen.
                            if (AppSocket.loginUserID.equals(data.optString("user_id"))){
                                conversationTable.deleteTheGroup(data.getString("group_id"));

                                JSONObject deleteObj = new JSONObject();
                                deleteObj.put("entity_id",data.getString("group_id"));
                                if (HandlerHolder.applicationHandler != null){
                                    HandlerHolder.applicationHandler.obtainMessage(14,deleteObj
                                    ).sendToTarget();
                                }
                                if (!iscalling) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(800);
                                                Navigation.getInstance().home(GroupprofileActivity.this, 0, false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }else {
                                conversationTable.removeGroupMember(data.optString("user_id"),data.optString("group_id"));
                                setGroupProfile(0);
                            }
                        }

                        // Name and avatar changes also reach the recent list as type 12, using
                        // this screen's groupId.
                        if (data.optInt("payload") == 1 || data.optInt("payload") == 2) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("entity_id", groupId);
                                if (data.optInt("payload") == 1) {
                                    obj.put("group_name", data.optString("group_name"));
                                } else if (data.optInt("payload") == 2) {
                                    obj.put("group_avatar", data.optString("group_avatar"));
                                }
                                obj.put("payload",data.optInt("payload"));
                                addMessageInRecent(obj, 12);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.pinGroup:
                // Pins when the group is not pinned and canIPin allows it, with a toast when the
                // limit is reached. Unpins otherwise. pinGroup receives the current state.
                if (!groupData.isPin()){
                    if (usersTable.canIPin()){
                        if (groupTable.pinGroup(groupData.getGroupId(),groupData.isPin())){
                            groupData.setPin(true);
                            pinGroup.setImageResource(R.drawable.ic_pin_pink);
                        }
                    }else {
                        ToastUtil.getInstance().showToast(GroupprofileActivity.this,getString(R.string.You_can_pin_only_5_chats));
                    }
                }else {
                    if (groupTable.pinGroup(groupData.getGroupId(),groupData.isPin())){
                        groupData.setPin(false);
                        pinGroup.setImageResource(R.drawable.ic_pin_white);
                    }
                }
                break;

            case R.id.backButton:
                Helper.getInstance().closeKeyBoard(GroupprofileActivity.this,change_profile_pic);
                FragmentManager fm= getSupportFragmentManager();

                // Queues one pop per back-stack entry and then runs the full back logic.
                for(int i=0;i<fm.getBackStackEntryCount();i++) {
                    fm.popBackStack();
                }
                onBackPressed();
                break;
            case R.id.change_profile_pic:
                try {

                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive() && GroupprofileActivity.this.getCurrentFocus() != null) {
                        GroupprofileActivity.this.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        imm.hideSoftInputFromWindow(GroupprofileActivity.this.getCurrentFocus().getWindowToken(),  0);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // The picture dialog opens only with a network, role 1 or 3, and status 1. It
                // offers camera, gallery, and remove only when a picture exists.
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){

                            final BottomSheetDialog dialog = new BottomSheetDialog(GroupprofileActivity.this);

                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View customDialogView = inflater.inflate(R.layout.option_dialog, null);
                            dialog.setContentView(customDialogView);
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) customDialogView.getParent()).getLayoutParams();
                            ((View) customDialogView.getParent()).setBackground(ContextCompat.getDrawable(GroupprofileActivity.this, R.drawable.shadow_curved_popup));
                            final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) customDialogView.getParent());
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    // The peek height is set to the full content, so the sheet
                                    // opens fully expanded.
                                    mBehavior.setPeekHeight(customDialogView.getHeight());
                                }
                            });

                            TextView pic_camera = (TextView) dialog.findViewById(R.id.pic_camera);
                            TextView pic_gallary = (TextView) dialog.findViewById(R.id.pic_gallary);
                            TextView remove_photo = (TextView) dialog.findViewById(R.id.remove__photo);



                            if (is_available){
                                remove_photo.setVisibility(View.VISIBLE);
                            }else {
                                remove_photo.setVisibility(View.GONE);
                            }





                            pic_camera.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    if (Helper.getInstance().checkCameraPermissions(GroupprofileActivity.this)) {
                                        // During a call the camera is refused with a toast.
                                        // Without the camera permission, request 122 continues in
                                        // onRequestPermissionsResult.
                                        if (!Helper.isInCall) {

                                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.Images.Media.TITLE, "New Picture");
                                            values.put(MediaStore.Images.Media.DESCRIPTION,"From your Camera");

                                            selectedFileuri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                                            startActivityForResult(takePictureIntent, 6);
                                            dialog.dismiss();
                                        }else {
                                            dialog.dismiss();
                                            ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Not_allowed_to_access_this_resource));
                                        }
                                    } else {
                                        requestAppPermissions(Values.Permissions.CAMERA_PERMISSIONS_LIST, 122);
                                        dialog.dismiss();
                                    }
                                }
                            });
                            pic_gallary.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (Helper.getInstance().checkStoragePermissions(GroupprofileActivity.this)) {
                                        picGroupAvatar();
                                    } else {
                                        requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                                    }
                                    dialog.dismiss();
                                }
                            });
                            remove_photo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The role and status are checked again before the picture is
                                    // removed through update action 2 with an empty path.
                                    if ((SELF_ROLE == 1 || SELF_ROLE == 3) && USER_STATUS == 1){
                                        GROUP_EDIT_ACTION = 2;
                                        newAvatarPath = "";
                                        dialog.dismiss();
                                        updateGroup(GROUP_EDIT_ACTION);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                }
                else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;
            case R.id.edit_group_name:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){
                            GROUP_EDIT_ACTION = 1;
                            // The new name comes back to this screen through handler what 2.
                            Navigation.getInstance().dialogGroupNameChange(GroupprofileActivity.this, getSupportFragmentManager(), handler, groupData.getName());
                        }
                    }
                }
                else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }

                break;
            case R.id.remove_image:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){
                            GROUP_EDIT_ACTION = 2;
                            newAvatarPath = "";
                            updateGroup(GROUP_EDIT_ACTION);
                        }
                    }
                }
                else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;

            case R.id.deleteGroup:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    // Only role 1 with status 1 may delete, after a confirmation dialog that
                    // starts action 3.
                    if (SELF_ROLE == 1){
                        if (USER_STATUS == 1){
                            int THEME_STYLE = 0;
                            if (Theme.PRESENT_THEME == Theme.DARK_THEME){
                                THEME_STYLE = R.style.AlertDialogCustomDark;
                            }else {
                                THEME_STYLE = R.style.AlertDialogCustom;
                            }

                            AlertDialog.Builder alert=new AlertDialog.Builder(this,THEME_STYLE);
                            alert.setTitle("Delete this group?");
                            alert.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int whichButton) {
                                    GROUP_EDIT_ACTION = 3;
                                    updateGroup(GROUP_EDIT_ACTION);
                                }
                            });
                            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int whichButton) {
                                    d.dismiss();
                                }
                            });

                            alert.show();
                        }
                    }
                }else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;
            case R.id.addMembers:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){
                            // The current members are passed to the picker so that it can show who
                            // is already in.
                            addNewMembers(groupData.getMembers());
                        }
                    }
                }else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;
            case R.id.groupName:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){
                            GROUP_EDIT_ACTION = 1;
                            Navigation.getInstance().dialogGroupNameChange(GroupprofileActivity.this, getSupportFragmentManager(), handler, groupData.getName());
                        }
                    }
                }else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;

            case R.id.favourite_button:
                // Asks for the opposite of the current favourite state.
                if (favourite_status == 0){
                    callTheFavouriteEvent(1);
                }else {
                    callTheFavouriteEvent(0);
                }
                break;
        }
    }

    private void callTheFavouriteEvent(final int status) {
       
                try {
                    if (Helper.getConnectivityStatus(this) && mSocket != null && mSocket.connected()) {

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("entity_id", groupId);
                            jsonObject.put("is_favourite", status);
                            jsonObject.put("entity_type", 2);

                            mSocket.emit("mark_favourite", jsonObject, new Ack() {
                                @Override
                                public void call(Object... args) {
                                    JSONObject data = (JSONObject) args[0];
                                    if (data.optBoolean("success")) {
                                        favourite_status = status;
                                        if (conversationTable == null) {
                                            conversationTable = ConversationTable.getInstance(GroupprofileActivity.this);
                                        }
                                        conversationTable.updateTheFavouriteGroup(groupId, status);
                                        updateTheFavouriteView(status);
                                    } else {
                                        if (data != null) {
                                            showToast(data.optString("message"));
                                        }
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.Check_network_connection));
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            

    }

    private void updateTheFavouriteView(final int status) {
       
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (status == 1) {
                                favourite_button.setImageResource(R.drawable.ic_fav_active);
                            } else {
                                favourite_button.setImageResource(R.drawable.ic_fav_inactive);
                            }

                            if (HandlerHolder.applicationHandler != null) {
                                HandlerHolder.applicationHandler.obtainMessage(6).sendToTarget();
                            }

                            if (HandlerHolder.newmessageUiHandler != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("entity_id", groupId);
                                jsonObject.put("is_favourite", status);
                                jsonObject.put("entity_type", 2);

                                HandlerHolder.newmessageUiHandler.obtainMessage(51, jsonObject).sendToTarget();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

    }

    private boolean checkPermissions(int permissionType) {
        // For users where isOrangeMember is true, the permission table decides for the given type.
        // Other users are allowed. An exception gives false.
        try {
            
                if (permissionTable == null) {
                    permissionTable = PermissionTable.getInstance(this);
                }
                if (usersTable == null) {
                    usersTable = UsersTable.getInstance(this);
                }
                if (usersTable.isOrangeMember(AppSocket.loginUserID)) {
                    return permissionTable.getThePermissionStatus(permissionType, AppSocket.loginUserID, 1);
                }
                return true;
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    private void picGroupAvatar() {

            // Opens an image chooser whose result returns with request 1.
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);

    }

    public void addNewMembers(String members) {
        // Opens the contact picker for this group with request 11, only with a network, role 1 or
        // 3, and status 1.
        if (Helper.getConnectivityStatus(this)) {
            if (SELF_ROLE == 1 || SELF_ROLE == 3) {

                if (USER_STATUS == 1) {
                    Intent intent = new Intent(this, CreateGroupPicContactsActivity.class);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra(CreateGroupPicContactsActivity.EXTRA_DATA, members);
                    startActivityForResult(intent, 11);
                }
            }
        } else {
            ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Request 666 is the cropper's result, request 1 the gallery pick and request 6 the
            // camera. Each ends in an upload of the cropped file.
            if (requestCode == 666) {
                // path of the cropped image
                String profilepic_path=data.getStringExtra("profilepicPath");
                uploadAvatar(profilepic_path);
            } else if (requestCode == 1) {
                GROUP_EDIT_ACTION = 2;
                Uri uri = data.getData();
                openCropping(uri);
            } else if (requestCode == 6) {
                GROUP_EDIT_ACTION = 2;
                // The camera URI is first tried as a plain path, then resolved through
                // FilePathLocator. Whichever file exists becomes a file URI for the cropper.
                if (selectedFileuri != null && !selectedFileuri.toString().isEmpty() && !selectedFileuri.toString().equals("null")) {
                    String path = String.valueOf(selectedFileuri);
                    File fileImage = new File(path);
                    if (fileImage.exists() && fileImage.length() > 0) {
                        selectedFileuri = Uri.fromFile(fileImage);
                    } else {
                        path = FilePathLocator.getPath(getApplicationContext(), selectedFileuri);
                        File file = new File(path != null ? path : "");
                        if (file.isFile()) {
                            selectedFileuri = Uri.fromFile(file);
                        }
                    }
                    openCropping(selectedFileuri);
                } else {
                    // Without a saved URI, the thumbnail bitmap in the extras is inserted into
                    // MediaStore and cropped from there.
                    if (data != null) {
                        Bitmap resource = (Bitmap) data.getExtras().get("data");
                        Uri imageUri = getImageUri(getApplicationContext(), resource);

                        if (imageUri != null && !imageUri.toString().isEmpty() && !imageUri.toString().equals("null")) {
                            newAvatarPath = String.valueOf(imageUri);
                            File fileImage = new File(newAvatarPath);
                            if (fileImage.exists() && fileImage.length() > 0) {
                                newAvatarPath = String.valueOf(imageUri);
                            } else {
                                newAvatarPath = FilePathLocator.getPath(getApplicationContext(), imageUri);
                            }
                            openCropping(imageUri);
                        }
                    }

                }
            } else if (requestCode == OVERLAY_PERMISSION_REQUEST) {
                // back from the overlay permission screen
                try {
                    // Only one call type is resumed, checked in this order: video, screen share,
                    // audio, incoming call. Video and audio go on only when overlay drawing is granted on API
                    // 23+. Screen share skips the overlay check and needs only the call state
                    // permission.
                    if (is_videoCall_Detect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(this)) {
                            if (Helper.getInstance().checkVideoCallPermission(this)) {
                                if (Helper.getConnectivityStatus(this)) {
                                    moveToVideoCallActivity(get_videoCall_object);
                                } else {
                                    showToast(getString(R.string.Check_network_connection));
                                }
                            } else {
                                requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                            }
                        }
                    } else if (is_videoCall_Detect) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(this)) {
                                if (Helper.getInstance().checkVideoCallPermission(this)) {
                                    if (Helper.getConnectivityStatus(this)) {
                                        moveToVideoCallActivity(get_videoCall_object);
                                    } else {
                                        showToast(getString(R.string.Check_network_connection));
                                    }
                                } else {
                                    requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                                }
                            }
                        }
                    } else if (is_screenShare_Detect) {
                        if (Helper.getInstance().checkCallStatePermission(this)) {
                            moveToScreensharePreviewActivity(get_screenShare_object);
                        } else {
                            requestAppPermissions(Values.Permissions.READ_PHONE_STATE_PERMISSION_LIST, 129);
                        }
                    } else if (is_audioCall_Detect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(this)) {
                            if (Helper.getInstance().chekRecordAudioPermission(this)) {
                                if (Helper.getConnectivityStatus(this)) {
                                    moveToAudioCallActivity(get_audioCall_object);
                                } else {
                                    showToast(getString(R.string.Check_network_connection));
                                }
                            } else {
                                requestAppPermissions(Values.Permissions.AUDIORECORD_PERMISSION_LIST, 125);
                            }
                        }
                    } else if (isCallDetect && getCallObject != null) {
                        socketOnInitiateCall(getCallObject);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == 11) {
                // back from the contact picker with the members to add
                ArrayList ContactData = data.getParcelableArrayListExtra("com_torviro_troopim_action_data");
                // Each picked contact becomes {user_id, role}, with role 1 when isAdminClicked, 3
                // when isModeratorClicked, and 2 otherwise. A non-empty pick starts add-members
                // action 6.
                if (ContactData.size() > 0) {
                    for (int i = 0; i < ContactData.size(); i++) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", ((Contact) ContactData.get(i)).getUserId());
                            jsonObject.put("role", (((Contact) ContactData.get(i)).isAdminClicked() ? 1 : ((Contact) ContactData.get(i)).isModeratorClicked() ? 3 : 2));
                            selectedMembersArray.put(jsonObject);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    GROUP_EDIT_ACTION = 6;
                    updateGroup(GROUP_EDIT_ACTION);
                }
            }
        } else if (requestCode == 127) {
            requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
        } else if (requestCode == 125) {

            requestAppPermissions(Values.Permissions.AUDIORECORD_PERMISSION_LIST, 125);

        } else if (requestCode == 126) {
            requestAppPermissions(Values.Permissions.AUDIO_RECORD_PERMISSIONS_LIST, 126);
        } else if (requestCode == 121) {

            requestAppPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST, 121);

        } else if (requestCode == Values.Permissions.STORAGE_PERMISSION) {

            requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);

        } else if (requestCode == 122) {

            requestAppPermissions(Values.Permissions.CAMERA_PERMISSIONS_LIST, 122);

        } else if (requestCode == 124) {

            requestAppPermissions(Values.Permissions.LOCATION_PERMISSIONS_LIST, 124);

        } else if (requestCode == 128) {

            requestAppPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST, 128);

        }else{
            // Any other result clears the pending edit action.
            GROUP_EDIT_ACTION = 0;
        }
    }


    private void requestCompleted(String jsonString) {
        // Sends each attachment's file path from a successful upload reply to awsToServer.
        if (jsonString != null) {
           
           JSONObject jsonObject = Helper.stringToJsonObject(jsonString);
            if (jsonObject != null && jsonObject.optBoolean("success")) {
                JSONArray attachmentList = jsonObject.optJSONArray("attachment_list");
                if (attachmentList != null && attachmentList.length() > 0) {
                    for (int k = 0; k < attachmentList.length(); k++) {
                        JSONObject eachData = attachmentList.optJSONObject(k);
                        String filestring = eachData.optString("file");
                        awsToServer(filestring,AppSocket.loginUserID);
                    }
                }
            }
        }
    }

    private void fileUploads(List<AttachmentList> attachmentLists) {
        // Each file path in the upload reply starts an avatar update through awsToServer.
        if (attachmentLists != null && attachmentLists.size() > 0) {
            for (int k = 0; k < attachmentLists.size(); k++) {
                awsToServer(attachmentLists.get(k).getFile(), AppSocket.loginUserID);
            }
        }
    }

    /**
     * Transfer listener that starts the avatar update when the transfer completes and shows the
     * upload error toast when it is cancelled or fails.
     */
    private class UploadProfilePic implements TransferListener {
        String file_path, user_id;

        public UploadProfilePic(String file_path, String user_id) {
            this.file_path = file_path;
            this.user_id = user_id;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            if (state == TransferState.COMPLETED) {
               awsToServer(file_path,user_id);
            } else if (state == TransferState.CANCELED || state == TransferState.FAILED) {
                ToastUtil.getInstance().showToast(GroupprofileActivity.this, getString(R.string.Error_in_uploading_file_Please_try_again));
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

        }

        @Override
        public void onError(int id, Exception ex) {

        }
    }
    private void awsToServer(String encodedImage,String imgfileLink){
        
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", sharedPreferences.getString("multidency_token", ""));
            jsonObject.put("user_id", AppSocket.loginUserID);
            jsonObject.put("file_path", encodedImage);
            jsonObject.put("payload", 1);
            newAvatarPath = encodedImage;

            GROUP_EDIT_ACTION = 2;
            updateGroup(GROUP_EDIT_ACTION);
            Helper.getInstance().closeProgressWithoutText(GroupprofileActivity.this);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void updateMessageAsSent(String localMessageId, String messageId, int deleteStatus, String chatId, String avatarUrl, int status, int conversationType) {
    }

    public Uri getImageUri(Context inContext, Bitmap inImage) {
        // Inserts the bitmap into MediaStore under the title "Title" and returns the URI of the
        // new entry.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    public void showToast(final String message) {
        // Drops null, blank and "null" messages. Others are shown on the UI thread, so socket and
        // worker threads may call it.
        try {
            if (message != null && !message.trim().isEmpty() && !message.trim().equals("null")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ToastUtil.getInstance().showToast(GroupprofileActivity.this, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onGroupDeleted(final String message) {

    }

    private void sendTheData(JSONObject jsonObject) {

    }

    @Override
    public int setView() {
        return R.layout.group_profile_layouts_land_new;
    }

    @Override
    protected void videoConferencinginit(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingAddUsers(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingRemoveUsers(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingStop(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingPermission(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingVideoMuted(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingAudioMuted(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingLeadUpdate(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingLeaveVideo(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingPaticipentAcessUpdate(JSONObject jsonObject) {

    }

    @Override
    protected void checkPrivateChat(JSONObject jsonObject) {

    }

    @Override
    protected void checkLocationTracking(JSONObject jsonObject) {

    }

    @Override
    protected void allLiveTrackingList(JSONObject jsonObject) {

    }

    /**
     * Supplies the five pages. They all share one bundle holding group_id and the role at
     * construction time, and a blank or "null" group id finishes the screen instead.
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;
        Bundle bundle;

        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            if(groupId!=null&&!groupId.isEmpty()&&!groupId.equals("null")){
                bundle = new Bundle();
                bundle.putString("group_id", groupId);
                // SELF_ROLE is copied once here, so later role changes do not reach these
                // arguments.
                bundle.putInt("user_role", SELF_ROLE);
            }else{
                finish();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            // Pages map in order to info, members, logs, settings and media. Any other position
            // gives info.
            switch (position) {
                case 0:
                    fragment = new GroupInfoFragment();
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    fragment = new GroupMembersfragment();
                    fragment.setArguments(bundle);
                    break;
                case 2:
                    fragment = new LogsFragments();
                    fragment.setArguments(bundle);
                    break;
                case 3:
                    fragment = new SettingFragment();
                    fragment.setArguments(bundle);
                    break;
                case 4:
                    fragment = new UserMediaFragment();
                    fragment.setArguments(bundle);
                    break;
                default:
                    fragment = new GroupInfoFragment();
                    fragment.setArguments(bundle);
                    break;

            }
            return fragment;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void socketFail() {

    }

    @Override
    public void socketOnConnect() {

    }

    @Override
    public void socketOnDisconnect() {

    }

    @Override
    public void socketOnNewMessage() {

    }

    public void updateMessageStatusDelivered(String messageId, int actionType) {

    }

    public void updateMessageStatusRead(String groupId, int readCount) {

    }

    @Override
    protected void updateUserStatus(JSONObject userObject, int status) {

    }

}
