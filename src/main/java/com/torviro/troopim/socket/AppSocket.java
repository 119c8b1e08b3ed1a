package com.torviro.troopim.socket;

import Mqtt.PahoMqttClient;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.HomeWatcher;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.gallery.model.DeviceImageItem;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.PlanTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.model.LocationSharingModel;
import com.torviro.troopim.socket.SocketConstants.SocketEvents;
import com.torviro.troopim.service.AttachmentForgroundService;
import com.torviro.troopim.service.AttachmentForgroundServiceOreo;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.spongycastle.jce.ECNamedCurveTable;
import org.spongycastle.jce.spec.ECNamedCurveParameterSpec;
import com.torviro.troopim.R;
import org.json.JSONException;
import com.torviro.troopim.NewCall.NewCallService;
import java.text.SimpleDateFormat;
import java.util.Date;
import android.os.SystemClock;
import java.util.Calendar;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.util.Base64;
import androidx.appcompat.app.AppCompatDelegate;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.OnHomePressedListener;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.TME2E.AES256;
import com.torviro.troopim.TME2E.E2EConstant;
import com.torviro.troopim.activity.chat.recent.MFAActivity;
import com.torviro.troopim.database.BaseTable;
import com.torviro.troopim.receiver.ScreenReceiver;
import com.torviro.troopim.service.GallaryService;
import com.torviro.troopim.service.GallaryServiceOreo;
import com.torviro.troopim.service.MyForeGroundService;
import com.torviro.troopim.service.CattleCallService;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.PrivateKey;
import java.util.HashMap;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.Uri;
import androidx.annotation.NonNull;
import androidx.core.app.NotificationManagerCompat;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.receiver.AlarmReceiver;
import android.os.Looper;
import com.torviro.troopim.Helper.Navigation;
import java.io.BufferedReader;
import java.io.FileReader;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.media.session.PlaybackState;
import android.util.Log;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torviro.troopim.CustomView.TypeFaceProvider;
import com.torviro.troopim.receiver.BecomingNoisyReceiver;
import com.torviro.troopim.receiver.NetworkListnerReceiver;
import com.torviro.troopim.service.BluetoothHeadsetBroadcastReceiver;
import com.torviro.troopim.service.ServiceOfflineMesssages;
import com.torviro.troopim.service.ServiceOfflineMesssagesOreo;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InputStreamReader;
import androidx.multidex.MultiDex;
import io.socket.client.IO;
import java.util.Collections;
import com.torviro.troopim.activity.chat.AudioCalling.AudioCallingPreviewService;
import com.torviro.troopim.activity.chat.ScreenSharing.ScreenSharePreviewService;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.service.AudioCallingService;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.service.VideoCallingService;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import io.socket.client.Ack;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.app.Activity;
import android.content.ContentValues;
import android.os.Bundle;
import com.torviro.troopim.activity.ServerUpdateActivity;
import com.torviro.troopim.service.UnreadMessagesSentService;
import com.torviro.troopim.service.UnreadMessagesSentServiceOreo;
import android.database.ContentObserver;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.TrumpetActivity;
import com.torviro.troopim.database.WorkspaceTable;


/**
 * Application subclass that holds process-wide state in static fields, shared by every screen and
 * service. uiHandler and the Runnable fields below run against this instance, so they use its
 * context and preferences.
 */
public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {

    public static Socket mSocket;

    public static SharedPreferences sharedPreferences;
    public static Context context;
    public static boolean status_chage;
    public static JSONObject permissionObject = new JSONObject();
    public static int SOCKET_OPENED_ACTIVITY=0;
    public static String TAG = "AppSocket";
    public static int CallCount = 0;
    public static int encryptionType = 0;
    public static List<DeviceImageItem> deviceImageList = new ArrayList<>();
    public static List<DeviceImageItem> deviceVideoList = new ArrayList<>();
    public static List<DeviceImageItem> deviceDocumentList = new ArrayList<>();
    public static JSONArray countryArray = new JSONArray();
    public static JSONObject useravailableObject = new JSONObject();
    public static JSONArray extentionArray = new JSONArray();

    public static String havingCondition = "";
    public static StringBuilder recentUserIds = new StringBuilder();

    public static ConversationTable conversationTable=null;
    public static List<Contact> allContcts = new ArrayList<>();
    public static Typeface regularTypeface, italicTypeface;
    public static boolean isAppOpenForeGround = false;
    public static Handler applicationHandler, eventHandler;
    public static boolean isAskedPin = false;
    public static boolean myDeckAvailable = false;
    public static JSONObject mfaPermissionObject = new JSONObject();
    public static int unitCount = 0;
    public static int trumpetMusicType = 0;
    public static boolean version_is_ok = true;


    public static boolean isTyping = true;
    public static boolean isForward = true;
    public static boolean isForkout = true;
    public static boolean isLastSeen = true;
    public static boolean mentions_enabled = true;
    public static boolean isTrumpetEnabled = true;
    public static boolean employeeLable = true;
    public static boolean isReadReceiptVisible = true;
    public static boolean isLocationEnabled = true;
    public static boolean isLocationTrackEnabled = true;
    public static boolean isAudioCallEnabled = true;
    public static boolean isVideoCallEnabled = true;
    public static boolean isBurnoutEnabled = true;


    public static JSONObject appversionObject = new JSONObject();
    public static int IMAGE_COMPRESSION_SIZE = 90;
    public static JSONObject FILEDECK_FILTER_FILE_TYPE_REGEXP = null;
    public static List<BurnListModel> activeBurnOutUsersList = new ArrayList<>();
    public static List<LocationSharingModel> activeLocationTrackingUsersList = new ArrayList<>();
    public static JSONArray jsonArray = new JSONArray();
    public static JSONArray trumpetResponceArray = new JSONArray();
    public static List<History> recentlist=new ArrayList<>();
    public static JSONArray cattleCallConversationArray = new JSONArray();
    public static JSONArray planandFeaturesArray = new JSONArray();
    public static int calledUnreadCount = 0;
    public static int screenOrientation = 1;
    HomeWatcher mHomeWatcher;
    public static final List<String> mFragmentTitleList = new ArrayList<>();
    public static final List<Integer> mFragmentIconList = new ArrayList<>();
    public static final List<Integer> mFragmentColorList = new ArrayList<>();
    public static List<Float> mFragmentSizeList = new ArrayList<>();
    public static boolean isPlanExpired = false;
    public static boolean planLimitExceeded = false;
    public static int deviceWidth = 0;
    public static int deviceHeight = 0;
    public static int password_model = 1;
    public static int planType = 0;

    public static JSONArray loginModelArray=new JSONArray();
    public static double screenIntches = 0;
    public static List<History> messageList=new ArrayList<>();
    public static String loginUserID = "";
    public static int unitID = 0;
    public static boolean isOrangeMember=false;
    public static int showUnitIcon = 0;
    public static JSONObject programmingLanguages = new JSONObject();
    public static boolean isDarkMode = false;
    /**
     * Both fields name the same curve, secp384r1: one as a JCA spec and one as a SpongyCastle
     * parameter spec. Loading this class therefore needs SpongyCastle on the classpath.
     */
    public static ECGenParameterSpec specs = new ECGenParameterSpec("secp384r1");
    public static ECNamedCurveParameterSpec spec = ECNamedCurveTable.getParameterSpec("secp384r1");
    public static JSONObject e2eObjectData = new JSONObject();
    public static int USER_MFA_TYPE = -1;
    public static int USER_MFA_PIN_DIGITS = -1;
    public static int USER_MFA_SESSION_TIME_OUT = 0;
    public static boolean USER_MFA_SESSION_TIME_OUT_ENABLED = false;
    public static boolean USER_MFA_SESSION_MOBILE = false;
    public static boolean FILE_SHARING_IS_ENABLED = true;
    public static int USER_MFA_OFFLINE_MODE = 0;
    public static boolean isServerChecked = true;
    public static String LOCAL_CONFIG_PATH = "";
    public static long UPLOAD_FILE_SIZE = -1;
    public static long FILE_SIZE_FOR_UPLOAD = 0;
    public static String FILE_SIZE_UNIT = "mb";
    static int i = 0;

    String AWS_FILE_KEY;
    String userId;
    String AWS_ANDROID_FILE_PATH;
    String AWS_BUCKET_NAME;
    String AWS_ACCESS_KEY;
    String AWS_SECRET_KEY;
    String AWS_REGION;
    String AWS_RESIZE_BUCKET_NAME;
    String AWS_END_POINT;
    List<String> attachmanet_list_ids;
    List<String> attachment_list;
    String device_fcm_token;
    UsersTable usersTable;
    private PahoMqttClient pahoMqttClient;
    GroupsTable groupsTable;
    private Boolean isConnected = true;
    String socket_id = "";

    public long lastCallOffline = 0;
    long mLastClickTime = 0;
    PlanTable planTable;
    PermissionTable permissionTable;

    CountDownTimer mfaTimer = null;
    boolean isStartedMFATimer = false;

    int callCount = 0;
    Timer timer = null;
    /**
     * Started on a fresh thread by uiHandler case 20, so updateTheCondition never runs on the
     * handler's thread.
     */
    Runnable conditionTherad = new Runnable() {
        @Override
        public void run() {
            updateTheCondition();
        }
    };
    boolean isSet = false;
    X509Certificate[] mCertificates;

    // Forwards media-button play/pause to whichever call screen is open.
    MediaSession.Callback callback = new MediaSession.Callback() {
        @Override
        public void onPlay() {
            if (HandlerHolder.audioCallViewer != null) {
                HandlerHolder.audioCallViewer.obtainMessage(1612125).sendToTarget();
            }
            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(1612125).sendToTarget();
            }
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(1612125).sendToTarget();
            }
            if (HandlerHolder.videoConferenceHandler != null) {
                HandlerHolder.videoConferenceHandler.obtainMessage(1612125).sendToTarget();
            }
        }

        @Override
        public void onPause() {
            super.onPause();
            if (HandlerHolder.audioCallViewer != null) {
                HandlerHolder.audioCallViewer.obtainMessage(1611919).sendToTarget();
            }
            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(1611919).sendToTarget();
            }
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(1611919).sendToTarget();
            }
            if (HandlerHolder.videoConferenceHandler != null) {
                HandlerHolder.videoConferenceHandler.obtainMessage(1611919).sendToTarget();
            }
        }
    };

    // Saves the FCM token locally and registers or removes it on the server depending on the notification setting.
    Runnable updateFcmId = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject object = new JSONObject();
                object.put("device_id", device_fcm_token);
                object.put("workspace_id", sharedPreferences.getString("workspace_ids", ""));
                object.put("user_id", loginUserID);
                SharedPreferences preferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("fcm_token", device_fcm_token);
                editor.putBoolean("sendfcmid", true);
                editor.apply();
                if (preferences.getInt("notification_status", 0) == 1) {
                    ApiHelper.getInstance().requestServer(getApplicationContext(), object, Api.ApiStoreFcm());
                } else {
                    ApiHelper.getInstance().requestServer(getApplicationContext(), object, Api.ApiRemoveDeviceId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    public long mLastCallTimeMillis = 0;

    /**
     * The no-argument Handler constructor binds to the looper of the thread that creates this
     * object. Cases that start a new Thread keep database and network work off that thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    getTheRecentListMessages();
                    break;
                case 2:
                    // The payload is copied into a local before the worker starts, so the worker
                    // does not read msg after handleMessage returns.
                    JSONObject message_object = (JSONObject) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            newmsageAddInApp(message_object.optLong("store_id"), true, message_object.optString("receiver_id"));
                        }
                    }).start();
                    break;
                case 3:
                    // Offline messages are fetched only when the device is online and loginStatus
                    // is true; otherwise the message is dropped, not queued.
                    if (Helper.getConnectivityStatus(getApplicationContext())) {
                        if (sharedPreferences.getBoolean("loginStatus", false)) {
                            callTheOfflineMessages();
                        }
                    }
                    break;
                case 9:
                    // Both calls run in order on one worker: workspace data first, then the global
                    // constants.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getTheworkspaceData(1);
                            callGlobalConstantApi();
                        }
                    }).start();
                    break;

                case 10:
                    getTheallBurnoutUserList();
                    break;
                case 12:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateTheListAfterPermissionUpdate((JSONObject) msg.obj);
                        }
                    }).start();

                    break;
                case 13:
                    JSONObject messageObject = (JSONObject) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateTheView(messageObject);
                        }
                    }).start();
                    break;

                case 15:
                    JSONObject obj = (JSONObject) msg.obj;
                    updateTheSeenObject(obj);
                    break;

                case 20:
                    new Thread(conditionTherad).start();
                    break;

                case 23:
                    checkAndCreateFile();
                    break;
                case 24:
                    JSONObject replyObject = (JSONObject) msg.obj;
                    saveAndSendTheConfNoticationReply(replyObject);
                    break;

                case 25:
                    boolean isalive = false;
                    // The foreground attachment service has a separate class on API 26 (O) and
                    // above, so the check must match the class that was started.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        isalive = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);

                    } else {
                        isalive = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);

                    }

                    // Unread attachment data is refreshed here only when that service is not
                    // running in the foreground.
                    if (!isalive) {
                        updateTheUnreadAttachmnetData();
                    }
                    break;

                case 26:
                    getTheComparisionSize();
                    break;

                case 27:
                    // Sending is skipped when offline; nothing here retries it later.
                    if (Helper.getConnectivityStatus(getApplicationContext())) {
                        sendMessageToServer(1);
                    }
                    break;

                case 28:
                    History history = (History) msg.obj;
                    updateMessage(history);
                    break;

                case 29:
                    History history_obj = (History) msg.obj;
                    removeUser(history_obj);
                    break;
                case 30:
                    // A null obj is ignored so no empty toast is shown.
                    if (msg.obj != null) {
                        String username = (String) msg.obj;
                        showToast(username);
                    }
                    break;
                case 16:
                    getTheRecentListMessagesAfterSync();
                    break;

                case 17:
                    History deletedHistory = (History) msg.obj;
                    if (deletedHistory != null) {
                        updateTheDeleteItem(deletedHistory);
                    }
                    break;
                case 14:

                    JSONObject deletedGroupObject = (JSONObject) msg.obj;
                    if (deletedGroupObject != null) {
                        deleteTheListItemAfterDeleteGroup(deletedGroupObject);
                    }
                    break;

                case 66:
                    JSONObject readReceiptObject = (JSONObject) msg.obj;
                    updateTheReadReceiptItem(readReceiptObject);
                    break;

                case 70:
                    JSONObject respondLaterObject = (JSONObject) msg.obj;
                    updateTheRespondLaterItem(respondLaterObject);
                    break;

                case 1151:
                    JSONObject editedMessageObject = (JSONObject) msg.obj;
                    updateTheEditMessageItem(editedMessageObject);
                    break;

                case 1178:
                    storeFcmDeviceId();
                    break;

                case Values.AppActivities.UPDATE_PRIVATE_KEY:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            storeTheE2eData();
                        }
                    }).start();

                    break;

                case Values.AppActivities.GET_PUBLIC_KEY:
                    JSONObject encrypt = (JSONObject) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getThePublicAndEncrypt(encrypt);
                        }
                    }).start();

                    break;

                case Values.AppActivities.MFA_START_TIME:
                    setTheTimerforMFA();
                    break;

                case Values.AppActivities.MFA_STOP_TIME:
                    clearTheMFATimer();
                    break;

                case Values.AppActivities.NEW_TRUMPET_MESSAGE:
                    JSONObject trumpetResponceObject = (JSONObject) msg.obj;
                    newTrumepetMessage(trumpetResponceObject);
                    break;
                case Values.AppActivities.TRUMPET_MESSAGE_UPDATE:
                    // msg.obj must be non-null. The "trumpet" value can be null if the key is
                    // missing or is not an object.
                    JSONObject trumpetObject = (JSONObject) msg.obj;
                    updateTheTrumpetMessage(trumpetObject.optInt("type"), trumpetObject.optJSONObject("trumpet"));
                    break;

            }
        }
    };

    long mLastClickTimes = 0;
    boolean isloading = false;

    public long mLastClickTimeLastSyncs = 0;

    long mLastCalledTimeSocket = 0;

    Emitter.Listener ponging = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener pinging = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    Emitter.Listener reconnectAttempt = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };


    Emitter.Listener socketerror = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    /**
     * Handles a server event reporting a user's status change in a unit. The update is applied to
     * the local users table, then fanned out to every open screen.
     */
    Emitter.Listener userAddToUnit = new Emitter.Listener() {

        @Override
        public void call(Object... args) {
            // The first socket argument must be a JSONObject; any other type throws
            // ClassCastException on the socket's thread.
            JSONObject jsonObject = (JSONObject) args[0];
            int status = 0;
            // Created lazily because the event can arrive before anything else has initialised the
            // table.
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(getApplicationContext());

            }

            if (jsonObject.has("data")) {
                // Any status other than 1 is stored as 0, so the table only ever sees 0 or 1.
                // Without a "data" key, status stays 0 for the insert below.
                status = jsonObject.optJSONObject("data").optInt("status");
                if (status == 1) {
                    status = 1;
                } else {

                    status = 0;
                }

                // The status update applies only to users already stored; new users get it through
                // addNewUser below.
                if (usersTable.isUserExists(jsonObject.optString("user_id"))) {
                    usersTable.updateTheUserGlobalStatus(status, jsonObject.optString("user_id"));
                }
            }

            // A user is inserted only when not yet stored and userDetails is present. When the
            // user already exists and userDetails is present, the unit entry is removed instead.
            // The existence check runs after the status update above, so it sees the same stored
            // row.
            if (!usersTable.isUserExists(jsonObject.optString("user_id")) && jsonObject.has("userDetails")) {

                usersTable.addNewUser(jsonObject.optJSONObject("userDetails"), status);

            } else {
                if (jsonObject.has("userDetails")) {
                    usersTable.removeTheGlobalUser(jsonObject.optJSONObject("userDetails").optInt("unit_id"), jsonObject.optJSONObject("userDetails").optString("user_id"));
                }
            }


            // An event about the logged-in user triggers a full contact sync. Other users only
            // need the list refreshed.
            if (jsonObject.optString("user_id").equals(loginUserID)) {

                syncContacts();

            } else {


                // The main screen is preferred; the application handler is the fallback when it is
                // not open, and nothing happens when neither exists.
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(8).sendToTarget();
                } else {
                    if (HandlerHolder.applicationHandler != null) {
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                    }
                }
            }

            // Each open screen gets the same raw payload under code -4. Closed screens have null
            // handlers and are skipped, so none depend on receiving it.
            if (HandlerHolder.conversationHandler != null) {
                HandlerHolder.conversationHandler.obtainMessage(-4, (JSONObject) args[0]).sendToTarget();
            }
            if (HandlerHolder.reqSendHandler != null) {
                HandlerHolder.reqSendHandler.obtainMessage(Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT, (JSONObject) args[0]).sendToTarget();
            }
            if (HandlerHolder.reqReceiveHandler != null) {
                HandlerHolder.reqReceiveHandler.obtainMessage(Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT, (JSONObject) args[0]).sendToTarget();
            }
            if (HandlerHolder.gUserDetais != null) {
                HandlerHolder.gUserDetais.obtainMessage(Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT, (JSONObject) args[0]).sendToTarget();
            }
            if (HandlerHolder.gUserDetaisInfo != null) {
                HandlerHolder.gUserDetaisInfo.obtainMessage(-4, (JSONObject) args[0]).sendToTarget();
            }
            if (HandlerHolder.gUserListPage != null) {
                HandlerHolder.gUserListPage.obtainMessage(Values.UnitAuthorizationEvent.USER_ADDED_TO_UNIT, (JSONObject) args[0]).sendToTarget();
            }

        }
    };


    Emitter.Listener userRemovedFromUnit = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // args[0] must be a JSONObject; the cast throws otherwise.
            JSONObject jsonObject = (JSONObject) args[0];

            // usersTable is created on the first event that needs it. Each listener repeats this
            // check.
            if(null==usersTable) {
                usersTable=UsersTable.getInstance(AppSocket.this.getApplicationContext());
            }
            if(jsonObject.has("data")) {
                // Status is reduced to 0 or 1. Anything except 1, including a missing status,
                // counts as not global.
                int isGlobal=jsonObject.optJSONObject("data").optInt("status");
                if(isGlobal!=1) {
                    isGlobal=0;
                }

                if(usersTable.isUserExists(jsonObject.optString("user_id"))){

                    usersTable.updateTheUserGlobalStatus(isGlobal,jsonObject.optString("user_id"));
                }else {
                    // if new user
                    if(jsonObject.has("userDetails")) {
                        usersTable.addNewUser(jsonObject.optJSONObject("userDetails"),isGlobal);
                    }

                }

            }
            else {
                //get the user_id if it is global or not
                callApiForIsGlobalUser(jsonObject);

                if(jsonObject.has("userDetails") && !usersTable.isUserExists(jsonObject.optJSONObject("userDetails").optString("user_id"))) {
                    usersTable.addNewUser(jsonObject.optJSONObject("userDetails"),0);
                }else {
                    if(jsonObject.has("userDetails"))
                    usersTable.updateTheUserUnitID(jsonObject.optJSONObject("userDetails").optInt("unit_id"),jsonObject.optJSONObject("userDetails").optString("user_id"));
                }
            }

            // For the logged-in user, contacts are resynced. For anyone else, the main list is
            // refreshed, falling back to the application handler when the main activity handler is
            // not registered.
            if(jsonObject.optString("user_id").equals(loginUserID)){
                syncContacts();

            }else {
                if(null!=HandlerHolder.mainActivityUiHandler)
                    HandlerHolder.mainActivityUiHandler.obtainMessage(8).sendToTarget();
                else {
                    if(null!=HandlerHolder.applicationHandler)
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                }
            }
            // Each registered request or user screen gets the raw payload. The negative code tells
            // the event apart: -3 removed from unit, -2 new request authorization, -1 unit
            // authorization update.
            if(null!=HandlerHolder.reqSendHandler)
                HandlerHolder.reqSendHandler.obtainMessage(Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.reqReceiveHandler)
                HandlerHolder.reqReceiveHandler.obtainMessage(Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetais)
                HandlerHolder.gUserDetais.obtainMessage(Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetaisInfo)
                HandlerHolder.gUserDetaisInfo.obtainMessage(-3,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserListPage)
                HandlerHolder.gUserListPage.obtainMessage(Values.UnitAuthorizationEvent.USER_REMOVED_FROM_UNIT,(JSONObject) args[0]).sendToTarget();


        }
    };

    Emitter.Listener newUserRequestAuthorization = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            if(null==usersTable) {
                usersTable=UsersTable.getInstance(AppSocket.this.getApplicationContext());
            }

            if(jsonObject.has("data"))
            {

                int isGlobal=jsonObject.optJSONObject("data").optInt("status");
                if(isGlobal!=1) {
                    isGlobal=0;
                }

                // When the top-level user_id is the logged-in user, the key becomes data.user_id.
                // If that is also the logged-in user, the key becomes userDetails.user_id when
                // present, otherwise data.requested_by. Data is always present inside this block.
                // Example: login "5", user_id "5", data.user_id "5", data.requested_by "9", no
                // userDetails gives key "9".
                String key = jsonObject.optString("user_id");
                if(key.equals(loginUserID)) {

                    key=jsonObject.optJSONObject("data").optString("user_id");
                }
                if(key.equals(loginUserID) && jsonObject.has("userDetails")) {

                    key=jsonObject.optJSONObject("userDetails").optString("user_id");
                }else if(key.equals(loginUserID) && jsonObject.has("data"))
                {
                    key=jsonObject.optJSONObject("data").optString("requested_by");

                }

                if(usersTable.isUserExists(key)){
                    usersTable.updateTheUserGlobalStatus(isGlobal,key);
                }
                else {
                    if(jsonObject.has("userDetails"))
                        usersTable.addNewUser(jsonObject.optJSONObject("userDetails"),isGlobal);
                }

                if(null!=HandlerHolder.newmessageUiHandler)
                    HandlerHolder.newmessageUiHandler.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
                if(null!=HandlerHolder.conversationHandler)
                    HandlerHolder.conversationHandler.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
            }


            if(null!=HandlerHolder.reqSendHandler)
                HandlerHolder.reqSendHandler.obtainMessage(Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.reqReceiveHandler)
                HandlerHolder.reqReceiveHandler.obtainMessage(Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetais)
                HandlerHolder.gUserDetais.obtainMessage(Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetaisInfo)
                HandlerHolder.gUserDetaisInfo.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserListPage)
                HandlerHolder.gUserListPage.obtainMessage(Values.UnitAuthorizationEvent.NEW_USER_REQUEST_AUTHORIZATION,(JSONObject) args[0]).sendToTarget();
        }
    };

    Emitter.Listener updateUnitUserAuthorization = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            if(null==usersTable) {
                usersTable=UsersTable.getInstance(AppSocket.this.getApplicationContext());
            }

            if(jsonObject.has("data"))
            {

                int isGlobal=jsonObject.optJSONObject("data").optInt("status");
                if(isGlobal!=1) {
                    isGlobal=0;
                }

                // Same key resolution as in newUserRequestAuthorization.
                String key = jsonObject.optString("user_id");
                if(key.equals(loginUserID)) {

                    key=jsonObject.optJSONObject("data").optString("user_id");
                }
                if(key.equals(loginUserID) && jsonObject.has("userDetails")) {

                    key=jsonObject.optJSONObject("userDetails").optString("user_id");
                }else if(key.equals(loginUserID) && jsonObject.has("data"))
                {
                    key=jsonObject.optJSONObject("data").optString("requested_by");

                }

                if(usersTable.isUserExists(key)){

                    // A user in the logged-in user's own unit is stored as not global, whatever
                    // status the server sent. This only applies to existing users; a new user
                    // added below keeps the server status.
                    int loginUserUnitId=usersTable.getTheUnitId(loginUserID);
                    if(jsonObject.has("userDetails")) {
                        if(loginUserUnitId==jsonObject.optJSONObject("userDetails").optInt("unit_id")) {
                            isGlobal=0;
                        }

                    }

                    usersTable.updateTheUserGlobalStatus(isGlobal,key);
                }
                else {
                    if(jsonObject.has("userDetails"))
                        usersTable.addNewUser(jsonObject.optJSONObject("userDetails"),isGlobal);
                }


                if(null!=HandlerHolder.newmessageUiHandler)
                    HandlerHolder.newmessageUiHandler.obtainMessage(-1,jsonObject).sendToTarget();
                if(null!=HandlerHolder.conversationHandler)
                    HandlerHolder.conversationHandler.obtainMessage(-1,jsonObject).sendToTarget();
            }


            if(null!=HandlerHolder.reqSendHandler)
                HandlerHolder.reqSendHandler.obtainMessage(Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.reqReceiveHandler)
                HandlerHolder.reqReceiveHandler.obtainMessage(Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetais)
                HandlerHolder.gUserDetais.obtainMessage(Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetaisInfo)
                HandlerHolder.gUserDetaisInfo.obtainMessage(-1,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserListPage)
                HandlerHolder.gUserListPage.obtainMessage(Values.UnitAuthorizationEvent.UPDATE_UNIT_USER_AUTHORIZATION,(JSONObject) args[0]).sendToTarget();
        }
    };


    Emitter.Listener call_signal = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                // Reparses the string form of args[0], so callerView gets a new object. Text that
                // is not JSON ends in the catch and nothing is sent.
                final JSONObject jsonObject = new JSONObject(args[0].toString());
                if(null==HandlerHolder.callerView) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // If no call screen has registered callerView yet, this waits 500
                                // ms off the socket thread, then once more for another 500 ms. A
                                // signal that still finds no callerView after about one second is
                                // dropped.
                                Thread.sleep(500);
                                if(null!=HandlerHolder.callerView) {
                                    HandlerHolder.callerView.obtainMessage(1177,jsonObject).sendToTarget();
                                }else {
                                    Thread.sleep(500);
                                    if(null!=HandlerHolder.callerView) {
                                        HandlerHolder.callerView.obtainMessage(1177,jsonObject).sendToTarget();
                                    }
                                }

                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }else {
                    if(null!=HandlerHolder.callerView)
                    HandlerHolder.callerView.obtainMessage(1177,jsonObject).sendToTarget();

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener unauthorized = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Shared and database data are cleared on every unauthorized event. The toast only
            // shows while the app is in the foreground.
            clearSharedDataAndDbData();
            if(Helper.getInstance().isAppForground(getApplicationContext())) {
                showToast(AppSocket.this.getApplicationContext().getString(R.string.UnAuthorized));

            }


        }
    };

    Emitter.Listener stopJointlyCode = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Call-control events (150, 147, 146, 143) are only forwarded during a call and are
            // dropped otherwise.
            if (Helper.isInCall) {
                if (null != HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(150, args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener hostMuteAudio = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (Helper.isInCall) {
                if (null != HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(147, args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener hostMuteVideo = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (Helper.isInCall) {
                if (null != HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(146, args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener callParticipantStatusUpdate = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if (Helper.isInCall) {
                if (null != HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(143, args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener joinCallPermission = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Outside a call this payload carries the join permission result. Inside a call it
            // goes to the call screen as 141.
            if (!Helper.isInCall) {
                if (null != args[0]) {
                    if (null != eventHandler) {


                        JSONObject initaitorObject = (JSONObject) args[0];
                        JSONObject initialData = initaitorObject.optJSONObject("call_data");
                        if (null != initaitorObject && initaitorObject.optInt("permission") == 1) {
                            try {

                                // Moves the call_data fields to the top level and sets join_call
                                // to 1, so the result takes the same 600001 path as a new incoming
                                // call. Any exception in this block is logged and nothing is sent.
                                initaitorObject.put("initiator_id", initialData.optString("initiator_id"));
                                initaitorObject.put("participants", initialData.optJSONObject("participants_data"));
                                initaitorObject.put("time", initialData.optString("time"));
                                initaitorObject.put("call_type", initialData.optInt("call_type"));
                                initaitorObject.put("call_id", initialData.optString("call_id"));
                                initaitorObject.put("workspace_id", initialData.optString("initiator_workspace_id"));
                                initaitorObject.put("join_call", 1);
                                initaitorObject.remove("call_data");
                                // While a call preview is open, the pending join-call message is
                                // marked ended and the preview gets the call. Otherwise
                                // eventHandler handles it.
                                if (Helper.iscallPreview && null != HandlerHolder.callPreview) {
                                    if (null != Helper.joincallMessageID) {
                                        // put changes the shared Helper.joincallMessageID, so the
                                        // stored row and both UI messages carry call_ended = 1.
                                        Helper.joincallMessageID.put("call_ended", 1);
                                        conversationTable.updateTheMissedCallMessage(loginUserID, Helper.joincallMessageID, Helper.joincallMessageID.optString("message_id"));
                                        if (null != HandlerHolder.conversationHandler)
                                            HandlerHolder.conversationHandler.obtainMessage(1112, Helper.joincallMessageID).sendToTarget();
                                        if (null != HandlerHolder.newmessageUiHandler)
                                            HandlerHolder.newmessageUiHandler.obtainMessage(79, Helper.joincallMessageID).sendToTarget();

                                    }

                                    HandlerHolder.callPreview.obtainMessage(600001, initaitorObject).sendToTarget();
                                } else {
                                    eventHandler.obtainMessage(SocketEvents.INITIATE_CALL, initaitorObject).sendToTarget();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // For any permission other than 1, including a missing one, the
                                // pending join-call message is marked ended and an open preview is
                                // closed with 5.
                                if (null != Helper.joincallMessageID) {
                                    Helper.joincallMessageID.put("call_ended", 1);
                                    conversationTable.updateTheMissedCallMessage(loginUserID, Helper.joincallMessageID, Helper.joincallMessageID.optString("message_id"));
                                    if (null != HandlerHolder.conversationHandler)
                                        HandlerHolder.conversationHandler.obtainMessage(1112, Helper.joincallMessageID).sendToTarget();
                                    if (null != HandlerHolder.newmessageUiHandler)
                                        HandlerHolder.newmessageUiHandler.obtainMessage(79, Helper.joincallMessageID).sendToTarget();

                                }

                                if (Helper.iscallPreview && null != HandlerHolder.callPreview) {
                                    HandlerHolder.callPreview.obtainMessage(5).sendToTarget();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }
            }else {
                if (Helper.isInCall) {
                    if (null != HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(141, args[0]).sendToTarget();
                    }
                }
            }
        }
    };


    Emitter.Listener requestJoinCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // Join requests reach the call screen only during a call.
            if(Helper.isInCall) {
                if(null!=HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(140,args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener leaveCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {

                    if(null!=args) {
                        if(null!=args[0]) {
                            if(null!=HandlerHolder.callerView) {
                               // Leave events go to the call screen whenever it is registered,
                               // whether or not a call is in progress.
                               HandlerHolder.callerView.obtainMessage(148,args[0]).sendToTarget();
                            }

                        }



                    }
                }
            }
        }
    };


    Emitter.Listener callUserVideoStatusUpdated = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

           if(null!=args) {
               if(null!=args[0]) {
                   // Video status changes go to both the preview and the call screen, whichever
                   // are present.
                   if(Helper.iscallPreview && null!=HandlerHolder.callPreview) {
                       HandlerHolder.callPreview.obtainMessage(135,args[0]).sendToTarget();
                   }
                   if (null != HandlerHolder.callerView) {
                       HandlerHolder.callerView.obtainMessage(135, args[0]).sendToTarget();

                   }


               }



           }
        }
    };


    Emitter.Listener callUpdatedHostUpdated = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {

                    if(Helper.isInCall) {
                        if(null!=HandlerHolder.callerView) {
                            HandlerHolder.callerView.obtainMessage(145,args[0]).sendToTarget();
                        }
                    }


                }



            }

        }
    };

    Emitter.Listener callNewParicipants = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {


                    // During a call, new participants go to the call screen. Otherwise they go to
                    // the preview handler if it is registered, without checking iscallPreview.
                    if(Helper.isInCall && null!=HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(137,args[0]).sendToTarget();
                    }else {

                        if(null!=HandlerHolder.callPreview)
                        HandlerHolder.callPreview.obtainMessage(137,args[0]).sendToTarget();
                    }


                }



            }

        }
    };

    Emitter.Listener callRemoveUser = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {


            JSONObject couserRemvoeObject= (JSONObject) args[0];


            // This only applies when the removed user is the logged-in user. It drops the call
            // notification (API 23+), closes any video or call preview, sends 600003 to
            // eventHandler, and marks the missed-call message ended. With no pending message, the
            // conversation screen gets 1167 instead.
            if(loginUserID.equals(couserRemvoeObject.optString("user_id"))) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    Helper.getInstance().removeCallNotification(AppSocket.this.getApplicationContext(),String.valueOf(311212),"troopmessengercall");
                }

                if(Helper.isInVideoPreview && null!=HandlerHolder.videoCallViewer)
                    HandlerHolder.videoCallViewer.obtainMessage(5).sendToTarget();
                if(Helper.iscallPreview && null!=HandlerHolder.callPreview)
                    HandlerHolder.callPreview.obtainMessage(5).sendToTarget();

                if(null!=eventHandler) {

                    eventHandler.obtainMessage(SocketEvents.END_CALL).sendToTarget();

                }


                //update missed call message
                try{

                    if(null!=Helper.joincallMessageID) {
                        Helper.joincallMessageID.put("call_ended",1);
                        conversationTable.updateTheMissedCallMessage(loginUserID,Helper.joincallMessageID,Helper.joincallMessageID.optString("message_id"));
                        if(null!=HandlerHolder.conversationHandler)
                            HandlerHolder.conversationHandler.obtainMessage(1112,Helper.joincallMessageID).sendToTarget();
                        if(null!=HandlerHolder.newmessageUiHandler)
                            HandlerHolder.newmessageUiHandler.obtainMessage(79,Helper.joincallMessageID).sendToTarget();

                    }else {
                        if(null!=HandlerHolder.conversationHandler)
                            HandlerHolder.conversationHandler.obtainMessage(1167).sendToTarget();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Every removal, including of other participants, is also forwarded as 139. It goes to
            // the call screen during a call, otherwise to an open preview.
            if(null!=args) {
                if(null!=args[0]) {

                    if(Helper.isInCall && null!=HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(139,args[0]).sendToTarget();
                    }else {
                        if(Helper.iscallPreview && null!=HandlerHolder.callPreview) {
                            HandlerHolder.callPreview.obtainMessage(139,args[0]).sendToTarget();
                        }

                    }
                }
            }
        }
    };

    Emitter.Listener callMuteRequest = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {

                    if(Helper.isInCall && null!=HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(144,args[0]).sendToTarget();
                    }
                }
            }

        }
    };

    Emitter.Listener callStreamRequest = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {

                    // Stream requests are forwarded without the in-call check that callMuteRequest
                    // uses.
                    if(null!=HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(136,args[0]).sendToTarget();
                    }
                }
            }

        }
    };


    Emitter.Listener callRequest = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args[0]) {
                if(null!=eventHandler) {
                    // Incoming call requests are ignored while in a call or while a call preview
                    // is showing. initiateCall below forwards without these checks.
                    if(!Helper.isInCall) {
                        if(!Helper.iscallPreview) {
                            JSONObject initaitorObject= (JSONObject) args[0];

                            eventHandler.obtainMessage(SocketEvents.INITIATE_CALL,initaitorObject).sendToTarget();
                        }
                    }
                }
            }

        }
    };

    Emitter.Listener initiateCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args[0]) {
                if(null!=eventHandler) {

                        JSONObject initaitorObject= (JSONObject) args[0];

                        if (initaitorObject.optBoolean("conf")) {
                            // a conference invite: its preview (conf, the invite as caller_object) rings the host's call
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Helper.isAlive = true;
                                        Navigation.getInstance().videoPreviewPage(getApplicationContext(), new JSONObject().put("user_id", loginUserID)
                                                .put("share_user_id", initaitorObject.optString("initiator_id")).put("conf", true)
                                                .put("caller_object", initaitorObject.toString()), false, 0);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            return;
                        }
                        eventHandler.obtainMessage(SocketEvents.INITIATE_CALL,initaitorObject).sendToTarget();



                }
            }

        }
    };


    Emitter.Listener callPermission = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args[0]) {



                JSONObject permissionObject= (JSONObject) args[0];
                try {
                    // On Android O and later, a showing call notification is removed first. A
                    // failure there does not stop the permission handling.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                        if(Helper.isCallNotification) {

                            Helper.getInstance().removeCallNotification(getApplicationContext(),String.valueOf(311212),"troopmessengercall");
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if(Helper.iscallPreview) {
                    if(null!=HandlerHolder.callPreview) {

                        // 0 means rejected, 1 accepted, 2 busy; any other value is ignored. A
                        // missing permission reads as 0 and is treated as a rejection. This only
                        // runs while a call preview is open.
                        switch (permissionObject.optInt("permission")) {
                            case 0:
                                showToast("User Rejected Call");
                                HandlerHolder.callPreview.obtainMessage(6,permissionObject).sendToTarget();
                                break;
                            case 1:
                                HandlerHolder.callPreview.obtainMessage(7,permissionObject).sendToTarget();

                                break;
                            case 2:
                                showToast("User Busy");
                                HandlerHolder.callPreview.obtainMessage(3,permissionObject).sendToTarget();
                                break;
                        }


                    }
                }
            }
        }
    };


    Emitter.Listener endCallStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall){
                if (HandlerHolder.callerView != null) {
                    // The whole argument array is forwarded here, while the other call listeners
                    // send only args[0].
                    HandlerHolder.callerView.obtainMessage(600006, args).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener endCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // Ignore end events that belong to a different call
                if (NewCallService.CALL_ID != null && !NewCallService.CALL_ID.trim().isEmpty() && !NewCallService.CALL_ID.trim().equals("")) {
                    if (!((JSONObject) args[0]).optString("call_id").equals(NewCallService.CALL_ID)) {
                        return;
                    }
                }
                // Reached when the stored call id is blank or matches the event's call_id. With no
                // stored call id, every end event is handled.
                if (HandlerHolder.floatinservice!=null){
                    HandlerHolder.floatinservice.obtainMessage(1).sendToTarget();
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && Helper.isCallNotification) {

                    // Notification removal happens only on API 26+ and only while the call
                    // notification flag is set.
                    Helper.getInstance().removeCallNotification(getApplicationContext(),
                            String.valueOf(311212),
                            "troopmessengercall");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Only one UI target is told the call ended: the preview first, then the in-call view,
            // and otherwise the general event handler.
            if (Helper.iscallPreview && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(1).sendToTarget();
            } else if (Helper.isInCall && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(1).sendToTarget();
            }
            else {
                // The general handler is only notified when the event carries a payload.
                if (args[0] != null) {
                    if (eventHandler != null) {
                        eventHandler.obtainMessage(SocketEvents.END_CALL).sendToTarget();
                    }
                }
            }

            // This runs on every end event that passed the call id filter, independent of which UI
            // target was notified above.
            try {
                if (Helper.joincallMessageID != null) {
                    // The flag is set on the shared object before it is stored, so the database
                    // row and both handlers see the same ended state.
                    Helper.joincallMessageID.put("call_ended", 1);
                    conversationTable.
                            updateTheMissedCallMessage(loginUserID,
                                    Helper.joincallMessageID, Helper.joincallMessageID.optString("message_id"));
                    if (HandlerHolder.conversationHandler != null) {
                        HandlerHolder.conversationHandler.obtainMessage(1112, Helper.joincallMessageID).sendToTarget();
                    }
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler.obtainMessage(79, Helper.joincallMessageID).sendToTarget();
                    }
                }
                else {
                    // Without a pending join-call message, the conversation screen still gets a
                    // separate signal.
                    if (HandlerHolder.conversationHandler != null){
                        HandlerHolder.conversationHandler.obtainMessage(1167).sendToTarget();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener reqestStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
                if (Helper.isInCall) {
                    if (args[0] != null) {
                        if (HandlerHolder.callerView != null) {
                            JSONObject object = (JSONObject) args[0];
                            HandlerHolder.callerView.obtainMessage(600004, object).sendToTarget();
                        }
                    }
                }
        }
    };
    Emitter.Listener streamPermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

                if (Helper.isInCall) {
                    if (HandlerHolder.floatinservice!=null){
                        HandlerHolder.floatinservice.obtainMessage(1).sendToTarget();
                    }
                    JSONObject object = (JSONObject) args[0];
                    // A permission of 0 is treated as a rejection. Any call_type other than 1 to 3
                    // keeps the generic message.
                    if (object.optInt("permission") == 0) {
                        String message = "User Rejected Call";

                        switch (object.optInt("call_type")) {
                            case 1:
                                message = "User rejected screen share request";
                                break;
                            case 2:
                                message = "User rejected video request";
                                break;
                            case 3:
                                message = "User rejected audio request";

                                break;
                        }
                        showToast(message);
                    }
                    if (Helper.isInCall) {
                        if (args[0] != null) {
                            if (HandlerHolder.callerView != null) {
                                HandlerHolder.callerView.obtainMessage(131, object).sendToTarget();
                            }
                        }
                    }
                }
        }
    };

    Emitter.Listener joincall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(11, args[0]).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener muteAudioCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
                if (Helper.isInCall) {
                    if (HandlerHolder.callerView != null) {
                        HandlerHolder.callerView.obtainMessage(122, args[0]).sendToTarget();
                    }
                }
        }
    };
    Emitter.Listener muteVideoCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

                if (Helper.isInCall) {
                    if (HandlerHolder.callerView != null) {
                        HandlerHolder.callerView.obtainMessage(125, args[0]).sendToTarget();
                    }
                }
        }
    };



    Emitter.Listener message_edit = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject object = (JSONObject) args[0];
                // Message type 26 is stored through the code snippet update and keeps the incoming
                // message text. Every other type is replaced by the text the table returns.
                if (object.optInt("message_type")==26){
                    conversationTable.updateTheEditMessageCodeSnippet(object,object.optString("message_id"),
                                    object.optString("message"),object.optInt("is_edited"),object.optString("edited_at")
                                    , object.optInt("message_type"), object.optString("attachment"), object.optString("sender_id"),
                            object.optString("receiver_id"));

                }
                else {
                    String editedTextMessage = conversationTable.updateTheEditMessageWithMessageId(object,object.optString("message_id")
                            ,object.optString("message"),object.optInt("is_edited"),object.optString("edited_at"), object.optInt("message_type"));
                    // Replacing the text on the shared object means the reply update and every
                    // handler below receive the stored form, not the raw payload.
                    object.put("message",editedTextMessage);
                }
                // Runs for both branches, so replies quoting this message are refreshed whichever
                // update stored it.
                conversationTable.updateTheReplyMessage( object.optString("message_id"),
                        object.optString("message"),object.optInt("message_type"));

                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(1151, object).sendToTarget();
                }


                if (HandlerHolder.trumpetService != null) {
                    // args[0] is the same object that was modified above, so the service sees the
                    // replaced message text.
                    HandlerHolder.trumpetService.obtainMessage(5, args[0]).sendToTarget();
                }else {
                    // With no trumpet service running, the same update is applied directly.
                    updateTheTrumpetMessage(5, (JSONObject) args[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener respondLater = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject object = (JSONObject) args[0];
                // The incoming workspace_id is replaced through the helper before the handler sees
                // the object.
                object.put("workspace_id",Helper.getInstance().getTheWorkspaceid(getApplicationContext(),object.optString("workspace_id")));
                conversationTable.updateTheFlagOrRespondLaterinMessage( object.optString("message_id"),
                                    object.optInt("is_respond_later"),2);
                if (HandlerHolder.mainActivityUiHandler != null) {

                    HandlerHolder.mainActivityUiHandler.obtainMessage(1150, object).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };


    Emitter.Listener archivedMessages = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args[0] != null){
                // The cast is only attempted once args[0] is known to be non-null.
                JSONObject jsonData = (JSONObject) args[0];
                if (jsonData != null){
                        conversationTable.updateUserOrGroupAllCounts(jsonData);
                }
            }
        }
    };

    Emitter.Listener unitReqCount = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Integer unitMessages = (Integer) args[0];
            // The count is stored in the shared static before the handler is signalled, so the
            // handler reads the new value.
            unitCount = unitMessages;
            if (HandlerHolder.newmessageUiHandler!=null){
                HandlerHolder.newmessageUiHandler.obtainMessage(1180).sendToTarget();
            }
        }
    };

    Emitter.Listener mfaKeySet = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject)args[0];
            // A payload without "pin" leaves any previously saved PIN unchanged.
            if (object.has("pin")){
                sharedPreferences.edit().putString("MFA_PIN",object.optString("pin")).apply();
            }
        }
    };

    Emitter.Listener userkey = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            String publickey = jsonObject.optString("public_key");
            final String user_id = jsonObject.optString("user_id");

            // The users table is fetched lazily on the first key event and then reused.
            if (usersTable == null){
                usersTable = UsersTable.getInstance(getApplicationContext());
            }
            // The public key is stored before the resend starts, so the unsent messages for this
            // user can use it.
            usersTable.updatePublicKey(publickey,user_id,1);


            // Resending happens on its own thread so the socket callback returns at once. user_id
            // is final so the Runnable can capture it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkAndSentTheUserUnsentMessages(user_id);
                }
            }).start();


        }
    };

    Emitter.Listener groupkey = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject) args[0];
            String group_id = object.optString("group_id");
            String pKey = object.optString("p_key");
            String publicKey = object.optString("public_key");
            String groupAdmin = object.optString("group_admin");

            // Decryption uses the private key saved at login. If no key is saved, an empty string
            // is passed.
            String FRPrivateKey = sharedPreferences.getString("TMLOGIN_USERPRKEY","");
            String decryptedKey = Helper.getInstance().cryptLibDecryptMessage(pKey,FRPrivateKey,
                    1,groupAdmin,
                    0,
                    "120");


            GroupsTable groupsTable = GroupsTable.getInstance(context);
            // The decrypted key and the public key are stored together against the group id.
            groupsTable.updateTheGroupKeys(decryptedKey,publicKey,group_id);

        }
    };

    // Clears local data when the device clock differs too much from the server time
    Emitter.Listener serverTime = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject jsonObject = (JSONObject) args[0];
                // Current device time is formatted here, then converted by the helper and parsed
                // back into a Date so it can be compared with the server's "time" field.
                String timeInindia = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
                String localTimeinindia = Helper.getInstance().localTimeToIndiaTime(timeInindia);
                Date currentdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonObject.optString("time"));
                Date localtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(localTimeinindia);
                // Both dates are parsed with the same pattern in the device's default time zone,
                // so only the helper's conversion separates them; any parse failure is caught
                // below and skips the check entirely.
                if (Helper.getInstance().checkTheTimeForDifference5mins(currentdate,localtime)){
                    showToast("Difference in DateTime setting is detected. Please re-adjust device DateTime setting and try again.");
                    // Runs after the toast is queued. Local preferences and database contents are
                    // wiped whenever the helper reports the difference.
                    clearSharedDataAndDbData();

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    Emitter.Listener attachmentPlaceHolderDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            JSONArray messageids = jsonObject.optJSONArray("message_id");
            // Every listed message id gets status 0 in one call.
            conversationTable.updateTheMessageStatus(messageids,0);

            if (eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.DELETE_MESSAGE,args[0]).sendToTarget();

            }
        }
    };


    Emitter.Listener myDecekFileUpload = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!=null){
                if(args[0] != null){
                    // The shared conversation table is created on demand here, because this event
                    // can arrive before it has been set.
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    try {
                        // Marked as synced before insertion, so the stored row carries is_sync =
                        // 1.
                        jsonData.put("is_sync",1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    conversationTable.addRecord(jsonData);

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FILE_UPLOADED,jsonData).sendToTarget();
                    }
                }
            }
        }
    };

    Emitter.Listener myDecekNewFolderCreated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    conversationTable.createDirectory(jsonData);
                    // A new folder is reported to the deck fragment only, while a new subfolder
                    // goes to the folder files view.
                    if (HandlerHolder.tmDeckFragment != null) {
                        HandlerHolder.tmDeckFragment.obtainMessage(SocketEvents.MYDECK_CREATE_FOLDER,jsonData).sendToTarget();
                    }

                }
            }
        }
    };

    Emitter.Listener myDecekSubFolderCreated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!=null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    conversationTable.createDirectory(jsonData);
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_CREATE_SUBFOLDER,jsonData).sendToTarget();
                    }

                }
            }
        }
    };



    Emitter.Listener myDecekFoldersDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    JSONArray folderIds = jsonData.optJSONArray("folder_id");
                    // Stripping every bracket turns the JSON array into a comma list. For example,
                    // [12,34] becomes "12,34" and ["a","b"] becomes "\"a\",\"b\"" with the quotes
                    // kept.
                    String finalFolderiSs = folderIds.toString().replace("[","");
                    finalFolderiSs = finalFolderiSs.replace("]","");

                    JSONArray rootfolders = jsonData.optJSONArray("root_folder_id");
                    String finalRootfolderIds = rootfolders.toString().replace("[","");
                    finalRootfolderIds = finalRootfolderIds.replace("]","");

                    // The folder list and root folder list are both passed in that comma form.
                    conversationTable.deleteTheFolderINLocal(finalFolderiSs,finalRootfolderIds);
                    if (HandlerHolder.tmDeckFragment != null) {
                        // Every open deck view gets the same code 2003 with the same payload.
                        HandlerHolder.tmDeckFragment.obtainMessage(SocketEvents.MYDECK_FOLDER_DELETED,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FOLDER_DELETED,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderinfoHandler != null) {
                        HandlerHolder.folderinfoHandler.obtainMessage(SocketEvents.MYDECK_FOLDER_DELETED,jsonData).sendToTarget();
                    }

                    if (HandlerHolder.folderDeckCommentHandler!= null){
                        HandlerHolder.folderDeckCommentHandler.obtainMessage(SocketEvents.MYDECK_FOLDER_DELETED,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.filedeckInfoHanlder != null) {
                        HandlerHolder.filedeckInfoHanlder.obtainMessage(SocketEvents.MYDECK_FOLDER_DELETED,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderdeckInfoHanlder != null) {
                        HandlerHolder.folderdeckInfoHanlder.obtainMessage(SocketEvents.MYDECK_FOLDER_DELETED,jsonData).sendToTarget();
                    }


                }
            }
        }
    };

    Emitter.Listener myDecekFolderNameEdited = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    conversationTable.updateTheMydeckFolderName(jsonData);
                    if (HandlerHolder.tmDeckFragment != null) {
                        HandlerHolder.tmDeckFragment.obtainMessage(SocketEvents.MYDECK_FOLDER_NAME_EDITED,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FOLDER_NAME_EDITED,jsonData).sendToTarget();
                    }

                    if (HandlerHolder.folderinfoHandler != null) {
                        HandlerHolder.folderinfoHandler.obtainMessage(SocketEvents.MYDECK_FOLDER_NAME_EDITED,jsonData).sendToTarget();
                    }

                    if (HandlerHolder.folderdeckInfoHanlder != null) {
                        HandlerHolder.folderdeckInfoHanlder.obtainMessage(SocketEvents.MYDECK_FOLDER_NAME_EDITED,jsonData).sendToTarget();
                    }

                }
            }
        }
    };

    Emitter.Listener myDecekNewFolderComment = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    // Comment, user and folder ids are read as ints. A missing key yields 0.
                    conversationTable.addFolderComment(jsonData.optInt("comment_id"),jsonData.optInt("user_id"),
                            jsonData.optInt("folder_id"),jsonData.optString("comment"),jsonData.optString("time"));

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FOLDER_COMMENT_ADD,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderDeckCommentHandler!= null){
                        HandlerHolder.folderDeckCommentHandler.obtainMessage(SocketEvents.MYDECK_FOLDER_COMMENT_ADD,jsonData).sendToTarget();
                    }
                }

            }
        }
    };


    Emitter.Listener myDecekFolderTagAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    JSONArray tagjsonArray = new JSONArray();
                        // Tags arrive as a string. They are parsed into an array and written back,
                        // so the table and both handlers receive an array.
                        JSONArray tagjsonArrays = Helper.stringToJsonArray(jsonData.optString("tags"));
                        try {
                            jsonData.put("tags",tagjsonArrays);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    // The parsed array is read back from the object, so a failed put leaves the
                    // original string value in place.
                    conversationTable.addorupdateTheMydeckFolderTag(jsonData.optInt("folder_id"),jsonData.optJSONArray("tags"));

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FOLDER_TAG_ADD,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderDeckCommentHandler!= null){
                        HandlerHolder.folderDeckCommentHandler.obtainMessage(SocketEvents.MYDECK_FOLDER_TAG_ADD,jsonData).sendToTarget();
                    }
                }

            }
        }
    };

    Emitter.Listener myDecekFolderTagRemoved = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    conversationTable.removeMyDeckFolderTags(jsonData.optString("tag"),jsonData.optInt("folder_id"));

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FOLDER_TAG_REMOVE,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderDeckCommentHandler!= null){
                        HandlerHolder.folderDeckCommentHandler.obtainMessage(SocketEvents.MYDECK_FOLDER_TAG_REMOVE,jsonData).sendToTarget();
                    }
                }

            }
        }
    };

    Emitter.Listener myDecekFileNameEdited = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    conversationTable.updateTheMydeckFileName(jsonData);
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FILE_NAME_EDITED,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.fileinfoHandler != null) {
                        HandlerHolder.fileinfoHandler.obtainMessage(SocketEvents.MYDECK_FILE_NAME_EDITED,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.filedeckInfoHanlder != null) {
                        HandlerHolder.filedeckInfoHanlder.obtainMessage(SocketEvents.MYDECK_FILE_NAME_EDITED,jsonData).sendToTarget();
                    }

                }
            }
        }
    };

    Emitter.Listener myDecekFilesDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    JSONArray fileIdsjsonArray = jsonData.optJSONArray("file_id");
                    // Same bracket stripping as for folders. For example, [5,9] becomes "5,9"
                    // before deleteFiles receives it.
                    String finalList = fileIdsjsonArray.toString().replace("[","");
                    finalList = finalList.replace("]","");

                    conversationTable.deleteFiles(finalList);

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FILE_DELETED,jsonData).sendToTarget();
                    }

                    if (HandlerHolder.fileDeckCommentHandler != null) {
                        HandlerHolder.fileDeckCommentHandler.obtainMessage(SocketEvents.MYDECK_FILE_DELETED,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.filedeckInfoHanlder != null) {
                        HandlerHolder.filedeckInfoHanlder.obtainMessage(SocketEvents.MYDECK_FILE_DELETED,jsonData).sendToTarget();
                    }

                }
            }
        }
    };
    Emitter.Listener myDecekNewFileComment = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args!=null&&args[0]!=null) {
               if(conversationTable==null) {
                   conversationTable = ConversationTable.getInstance(getApplicationContext());
               }
                JSONObject object =(JSONObject) args[0];
               conversationTable.addFileComment(object.optInt("comment_id"),object.optInt("user_id"),object.optInt("file_id"),object.optString("comment"),object.optString("time"));
                if(HandlerHolder.mydeckFolderFiles!=null) {
                    HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FILE_COMMENT_ADD,object).sendToTarget();
                }

                if(HandlerHolder.fileDeckCommentHandler!=null) {
                    HandlerHolder.fileDeckCommentHandler.obtainMessage(SocketEvents.MYDECK_FILE_COMMENT_ADD,object).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener myDecekFileTagAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args!=null&&args[0]!=null) {
               if(conversationTable==null) {
                   conversationTable = ConversationTable.getInstance(getApplicationContext());
               }
                JSONObject object =(JSONObject) args[0];
                JSONArray tags =new JSONArray();
                tags = Helper.stringToJsonArray(object.optString("tags"));
                try {
                    object.put("tags",tags);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
               conversationTable.addorupdateTheMydeckTag(object.optInt("file_id"),tags);
                if(HandlerHolder.mydeckFolderFiles!=null) {
                    HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FILE_TAG_ADDED,object).sendToTarget();
                }
                if(HandlerHolder.fileDeckCommentHandler!=null) {
                    HandlerHolder.fileDeckCommentHandler.obtainMessage(SocketEvents.MYDECK_FILE_TAG_ADDED,object).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener myDecekFileTagRemoved = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args!=null&&args[0]!=null) {
                if(conversationTable==null) {
                    conversationTable = ConversationTable.getInstance(getApplicationContext());
                }
                JSONObject object =(JSONObject) args[0];
                conversationTable.removeMyDecFileTags(object.optString("tag"),object.optInt("file_id"));
                if(HandlerHolder.mydeckFolderFiles!=null) {
                    HandlerHolder.mydeckFolderFiles.obtainMessage(SocketEvents.MYDECK_FILE_TAG_REMOVE,object).sendToTarget();
                }
                if(HandlerHolder.fileDeckCommentHandler!=null) {
                    HandlerHolder.fileDeckCommentHandler.obtainMessage(SocketEvents.MYDECK_FILE_TAG_REMOVE,object).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener endScreenShare = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
           if(args!=null&&args[0]!=null) {
               if(HandlerHolder.callerView!=null) {
                   HandlerHolder.callerView.obtainMessage(138).sendToTarget();
               }
           }
        }
    };

    Emitter.Listener fileDeckTagRemoved = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject) args[0];

            conversationTable.removeTags(object.optString("tag"),object.optString("message_id"),"");
            if (HandlerHolder.fileDeckCommentHandler != null) {
                HandlerHolder.fileDeckCommentHandler.obtainMessage(Values.FileDeck.REMOVETAG,args[0]).sendToTarget();
            }
            if (HandlerHolder.fileuserHandler != null) {
                HandlerHolder.fileuserHandler.obtainMessage(Values.FileDeck.REMOVETAG,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener fileDeckTagUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject) args[0];

            conversationTable.addOrUpdateTag(Helper.stringToJsonArray(object.optString("tags")),object.optString("message_id"),loginUserID);
            if (HandlerHolder.fileDeckCommentHandler != null) {
                HandlerHolder.fileDeckCommentHandler.obtainMessage(Values.FileDeck.NEWTAG,args[0]).sendToTarget();
            }
            if (HandlerHolder.fileuserHandler != null) {
                HandlerHolder.fileuserHandler.obtainMessage(Values.FileDeck.NEWTAG,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener fileDeckNewComment = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject) args[0];
            conversationTable.addTheCommentToDB(object);
            if (HandlerHolder.fileDeckCommentHandler != null) {
                HandlerHolder.fileDeckCommentHandler.obtainMessage(Values.FileDeck.NEWCOMMENT,args[0]).sendToTarget();
            }
            if (HandlerHolder.fileuserHandler != null) {
                HandlerHolder.fileuserHandler.obtainMessage(Values.FileDeck.NEWCOMMENT,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener fileDeckFileNameEdited = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args[0]!=null) {
                JSONObject object = (JSONObject) args[0];
                if(object!=null) {
                    conversationTable.updateTheFileName(object.optString("filename"), object.optString("message_id"));
                    if(HandlerHolder.fileuserHandler!=null) {
                        HandlerHolder.fileuserHandler.obtainMessage(Values.RecentList.UPDATE_FILE_NAME,args[0]).sendToTarget();
                    }
                    if(HandlerHolder.tmFileFragment!=null) {
                        HandlerHolder.tmFileFragment.obtainMessage(Values.RecentList.UPDATE_FILE_NAME,args[0]).sendToTarget();
                    }
                    if(HandlerHolder.filedeckInfoHanlder!=null) {
                        HandlerHolder.filedeckInfoHanlder.obtainMessage(Values.RecentList.UPDATE_FILE_NAME,args[0]).sendToTarget();
                    }
                }
            }
        }
    };
    Emitter.Listener flagmessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject object = (JSONObject) args[0];
                conversationTable.updateTheFlaginMessage(object.optString("message_id"),object.optInt("flag"));
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(1149,object).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener videoconferencepermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // an invited user's answer: joined (1) is connected in the conference service's list and on the participants screen, a decline not connected
            if (args.length > 0 && args[0] instanceof JSONObject) {
                try {
                    JSONObject answer = (JSONObject) args[0];
                    JSONObject invitee = CattleCallService.participentObject.optJSONObject(answer.optString("user_id"));
                    if (invitee != null)
                        invitee.put("status", answer.optInt("permission") == 1 ? 1 : 0);
                    if (HandlerHolder.videoConferencePartcipantHandler != null)
                        HandlerHolder.videoConferencePartcipantHandler.obtainMessage(711, new JSONObject().put("user_id", answer.optString("user_id"))
                                .put("status", answer.optInt("permission") == 1 ? 1 : 0)).sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    Emitter.Listener stopvideoconference = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // the host or lead ended the conference: its service stops
            if (args.length > 0 && args[0] instanceof JSONObject && ((JSONObject) args[0]).optString("call_id").equals(CattleCallService.callerid)) {
                stopService(new Intent(getApplicationContext(), CattleCallService.class));
            }
        }
    };

    Emitter.Listener leavevideoconference = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // a participant left: the participants screen keeps the row, marked not connected (status 0)
            if (args.length > 0 && args[0] instanceof JSONObject && HandlerHolder.videoConferencePartcipantHandler != null) {
                HandlerHolder.videoConferencePartcipantHandler.obtainMessage(711, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener videoconferenceparticipantaccessupdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener videoconferencevideomuted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener videoconferenceaudiomuted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener videoconferenceupdatelead = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener addvideoconferenceusers = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener removevideoconferenceusers = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener licenseExpired = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            checkTheVideoOrScreenCall();
            clearData();
            if(Helper.getInstance().isAppForground(getApplicationContext())) {
                showToast(getApplicationContext().getString(R.string.license_expired));
            }
        }
    };



    Emitter.Listener globalconstantsUpdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
           try{
               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       callGlobalConstantApi();
                   }
               }).start();
           }catch (Exception e){
               e.printStackTrace();
           }
        }
    };


    public long mLastTimecalled = 0;
    Emitter.Listener planError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // ignore plan errors arriving within one second of the previous one
            final long now = SystemClock.elapsedRealtime();
            if (now - mLastTimecalled < 1000) {
                return;
            }else {
                mLastTimecalled = SystemClock.elapsedRealtime();
                if (eventHandler != null) {
                    JSONObject object = (JSONObject) args[0];
                    if(object!=null&&object.optInt("errorCode")==26) {
                        planLimitExceeded = true;
                    }
                    if(object!=null&&object.optInt("silent")==0) {
                        showToast(object.optString("message"));
                    }
                    eventHandler.obtainMessage(SocketEvents.PLAN_ERROR, object).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener readReceipt = new Emitter.Listener(){

        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    JSONObject object = (JSONObject) args[0];
                    updateReadReceiptItem(object);
                }
            }catch (Exception e){
            }
        }
    };
    public Emitter.Listener servercheck = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // the server asks for a maintenance check; the request must stay off the main thread
            new Thread(new Runnable() {
                @Override
                public void run() {
                    callServerMainTainApi();
                }
            }).start();
        }
    };

    public long mLastCalledTime = 0;

    boolean is_serverupdateCalled = false;

    Emitter.Listener isfavourite = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (eventHandler != null) {
                eventHandler.obtainMessage(SocketEvents.MARK_FAVOURITE, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener ismuted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (eventHandler != null) {
                eventHandler.obtainMessage(SocketEvents.MUTE_CONVERSATION, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener userdataupdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.USER_UPDATE, args[0]).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener plnaExpired = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args[0]!=null){
                if(planTable==null) {
                    planTable =PlanTable.getInstance(getApplicationContext());
                }
                planTable.updatePlanFromSocket((JSONObject) args[0]);
                planLimitExceeded = false;
               checkPlanAndUpdateStatus((JSONObject)args[0]);}
        }
    };

    Emitter.Listener planupdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args[0]!=null){
                if(planTable==null) {
                    planTable =PlanTable.getInstance(getApplicationContext());
                }
                planTable.updatePlanFromSocket((JSONObject) args[0]);
                planLimitExceeded = false;
                checkPlanAndUpdateStatus((JSONObject)args[0]);}
        }
    };
    Emitter.Listener permissionUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){

                if(args[0]!=null) {
                    if(permissionTable==null) {
                        permissionTable =PermissionTable.getInstance(getApplicationContext());
                    }
                    permissionTable.updatePermissions((JSONObject) args[0]);
                }
                eventHandler.obtainMessage(SocketEvents.PERMISSION_UPDATED, args[0]).sendToTarget();

                if(HandlerHolder.applicationHandler!=null){
                    HandlerHolder.applicationHandler.obtainMessage(20).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener globalPermissionUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                JSONObject object =(JSONObject) args[0];
                getThePermissions(1);
                eventHandler.obtainMessage(SocketEvents.GLOBAL_PERMISSION_UPDATED, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener orangememberAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.IS_ORANGE_MEMBER_ADDED, args[0]).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener orangememberRemoved = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.IS_ORANGE_MEMBER_REMOVED, args[0]).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener initprivateChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.INIT_PRIVATE_CHAT,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener privateChatpermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.PRIVATE_CHAT_PERMISSION,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener endprivateChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                try{
                    JSONObject object = (JSONObject) args[0];
                    endPrivateChat1(object);
                }catch (Exception e){
                    e.printStackTrace();
                }
                eventHandler.obtainMessage(SocketEvents.END_PRIVATE_CHAT,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener getAllBunrnoutList = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.GET_ALL_BURNLIST,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener checkprivateChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.CHECK_PRIVATE_CHAT,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener initLocationTracking = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.INIT_LOCATION_TRACKING,args[0]).sendToTarget();
            }
        }
    };


    Emitter.Listener locationTrackingPermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.LOCATION_TRACKING_PERMISSION,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener stopLocationTracking = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.STOP_LOCATION_TRACKING,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener locationTrackingSignal = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){

                JSONObject jsonObject = (JSONObject)(args[0]);
                String data=jsonObject.optString("data");
                //the decryption key is built from the user IDs
                String key=loginUserID+jsonObject.optString("entity_id")+"1veVmXgJnbdfNdSszkZW8voer5v7ryiKbraDWKGOUeLo2muQqoZo+26T0w4sr1VEysDYPAO3j4KR7DX18";
                String decrypted_data=Helper.getInstance().cryptLibDecryptMessage(data,key,1,jsonObject.optString("entity_id"),0,"130");
                JSONObject  decrypted_jsonObject = Helper.stringToJsonObject(decrypted_data);
                try {
                    jsonObject.put("latitude", decrypted_jsonObject.optString("latitude"));
                    jsonObject.put("longitude", decrypted_jsonObject.optString("longitude"));
                }catch (Exception e){
                  e.printStackTrace();
                }
                updateUserLastKnownLocation(jsonObject);
                eventHandler.obtainMessage(SocketEvents.LOCATION_TRACKING_SIGNAL, args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener checkLocationTracking = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.CHECK_LOCATION_TRACKING,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener recallMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.RECALL_MESSAGE, args[0]).sendToTarget();
            }
            if(HandlerHolder.fileuserHandler!=null){
                HandlerHolder.fileuserHandler.obtainMessage(100006, args[0]).sendToTarget();
            }
            if(HandlerHolder.filedeckInfoHanlder!=null){
                HandlerHolder.filedeckInfoHanlder.obtainMessage(100006, args[0]).sendToTarget();
            }
            if(HandlerHolder.fileViewrHandler!=null){
                HandlerHolder.fileViewrHandler.obtainMessage(100006, args[0]).sendToTarget();
            }
            if (AppSocket.SOCKET_OPENED_ACTIVITY == 14) {
                if (HandlerHolder.tmFileFragment != null) {
                    HandlerHolder.tmFileFragment.obtainMessage(Values.RecentList.UPDATE_THE_LIST).sendToTarget();
                }
            }
            if (HandlerHolder.trumpetService != null) {
                // send to TrumpetService
                HandlerHolder.trumpetService.obtainMessage(3, args[0]).sendToTarget();
            }else {
                updateTheTrumpetMessage(3,(JSONObject) args[0]);
            }
        }
    };
    Emitter.Listener deleteMessageOffline = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.DELETE_MESSAGES_OFFLINE, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener appversion_management = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(SocketEvents.VERSION_MANAGEMENT, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener deleteMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.DELETE_MESSAGE, args[0]).sendToTarget();
                }
                if (HandlerHolder.fileuserHandler != null) {
                    HandlerHolder.fileuserHandler.obtainMessage(100006, args[0]).sendToTarget();
                }
                if (HandlerHolder.filedeckInfoHanlder != null) {
                    HandlerHolder.filedeckInfoHanlder.obtainMessage(100006, args[0]).sendToTarget();
                }
                if (HandlerHolder.fileViewrHandler != null) {
                    HandlerHolder.fileViewrHandler.obtainMessage(100006, args[0]).sendToTarget();
                }
                if (AppSocket.SOCKET_OPENED_ACTIVITY == 14) {
                    if (HandlerHolder.tmFileFragment != null) {
                        HandlerHolder.tmFileFragment.obtainMessage(Values.RecentList.UPDATE_THE_LIST).sendToTarget();
                    }
                }
                if (HandlerHolder.trumpetService != null) {
                    // send to TrumpetService
                    HandlerHolder.trumpetService.obtainMessage(2, args[0]).sendToTarget();
                } else {
                    updateTheTrumpetMessage(3, (JSONObject) args[0]);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener newOnline = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    // The UI handler gets the event unless SOCKET_OPENED_ACTIVITY is 3 and the app
                    // is in the foreground. In this listener both sends depend on eventHandler
                    // being set.
                    if (SOCKET_OPENED_ACTIVITY != 3 || !Helper.getInstance().isAppForground(context)) {
                        if (HandlerHolder.newmessageUiHandler != null) {
                            HandlerHolder.newmessageUiHandler.obtainMessage(17, args[0]).sendToTarget();
                        }
                    }
                    eventHandler.obtainMessage(SocketEvents.NEW_ONLINE, args[0]).sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener newdnd = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // Here the UI-handler forwarding does not depend on eventHandler, so it happens
                // even when eventHandler is null.
                if (SOCKET_OPENED_ACTIVITY != 3 || !Helper.getInstance().isAppForground(context)) {
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler.obtainMessage(16, args[0]).sendToTarget();
                    }
                }
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.NEW_DND, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener statusOptionOne = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {

                // There is no null check. When eventHandler is null, the NullPointerException is
                // caught and the event is lost.
                eventHandler.obtainMessage(SocketEvents.STATUS_OPTION_ONE, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener statusOptionTwo = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {

                eventHandler.obtainMessage(SocketEvents.STATUS_OPTION_TWO, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener statusOptionThree = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.STATUS_OPTION_THREE, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Rebuilds the availability map from one payload that holds "online", "dnd", "status_option1",
     * "status_option2" and "status_option3" arrays. Each id maps to online 1, dnd 0, option1 2,
     * option2 3 and option3 4. If any array is absent, optJSONArray returns null and length()
     * throws. The catch below then leaves the map empty and sends no 10004.
     */
    Emitter.Listener newuseravailablestatus = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (useravailableObject != null) {
                    // The map is cleared before parsing. From here until the assignment at the
                    // end, readers on other threads see an empty object, not the previous
                    // statuses.
                    useravailableObject = new JSONObject();
                }
                // A payload that is not a JSONObject throws ClassCastException, which is caught
                // below.
                JSONObject jsonObject = (JSONObject) args[0];
                JSONObject result = new JSONObject();
                // The loops run in a fixed order and put() overwrites, so a later array wins for
                // an id listed twice. For example, id "7" in both "online" and "status_option2"
                // ends as 3. Reordering these loops changes that precedence.
                for (int i = 0; i < jsonObject.optJSONArray("online").length(); i++) {
                    result.put(jsonObject.optJSONArray("online").get(i).toString(), 1);
                }
                for (int i = 0; i < jsonObject.optJSONArray("dnd").length(); i++) {
                    result.put(jsonObject.optJSONArray("dnd").get(i).toString(), 0);
                }
                for (int i = 0; i < jsonObject.optJSONArray("status_option1").length(); i++) {
                    result.put(jsonObject.optJSONArray("status_option1").get(i).toString(), 2);
                }
                for (int i = 0; i < jsonObject.optJSONArray("status_option2").length(); i++) {
                    result.put(jsonObject.optJSONArray("status_option2").get(i).toString(), 3);
                }
                for (int i = 0; i < jsonObject.optJSONArray("status_option3").length(); i++) {
                    result.put(jsonObject.optJSONArray("status_option3").get(i).toString(), 4);
                }
                // The map is replaced only after every array has been read, so it never holds a
                // half-filled result.
                useravailableObject = result;
                eventHandler.obtainMessage(SocketEvents.NEW_USERAVIALABLE_STATUS, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener newOffline = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {

                // Uses the same foreground rule as newdnd, with code 18 for the UI handler and
                // 10002 for eventHandler.
                if (SOCKET_OPENED_ACTIVITY != 3 || !Helper.getInstance().isAppForground(context)) {
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler.obtainMessage(18, args[0]).sendToTarget();
                    }
                }
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.NEW_OFFLINE, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Calendar calendar = null;
    private Emitter.Listener verifyengage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.VERIFY_ISIN_ENGAGE, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener signupEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            try {
                eventHandler.obtainMessage(SocketEvents.SIGNUP_EVENT_CALLBACK, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener registerEvent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.REGISTER_EVENT_CALLBACK, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getScreenShare = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.GET_SCREEN_SHARE, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener getScreenShareSignals = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.SCREEN_SHARE_SIGNAL, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getScreenSharePermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // On API 29 and above, an open call notification is dismissed before the event is
                // forwarded. It runs in its own try so a failure here still lets the event reach
                // eventHandler below.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            try {
                eventHandler.obtainMessage(SocketEvents.SET_SCREEN_PERMISSION, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener stopScreenShare = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            try {
                eventHandler.obtainMessage(SocketEvents.STOP_SCREEN_SHARE, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener joinVideoCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // The payload is delivered only while Helper.isInCall is set and the viewer
                // handler exists; otherwise it is dropped. The audio and screen-share variants
                // follow the same rule with their own flags.
                if (Helper.isInCall) {
                    if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(11, args[0]).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener joinScreenshareCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Helper.isScreenShare) {
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(11, args[0]).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener joinAudioCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Helper.isInAudioCall) {
                    if (HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(11, args[0]).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener getactivedevice = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.GET_ACTIVE_DEVICES, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getaccountverified = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.ACCOUNTVERIFIED, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };
    private Emitter.Listener getmissingmessages = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.GET_MISSING_MESSAGE, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };
    Emitter.Listener userStatusUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.USER_SATUS_UPDATED, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener stopVideoCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            try {
                eventHandler.obtainMessage(SocketEvents.STOP_VIDEO_CALL, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getvideoCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.GET_VIDEO_CALL, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getVideocallPermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            try {
                eventHandler.obtainMessage(SocketEvents.SET_VIDEOCALL_PERMISSION, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener getvideocallsignals = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.VIDEO_CALL_SIGNAL, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener stopaudioCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
                    }
                }
            } catch (Exception e) {
                try {
                    e.printStackTrace();
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
            }
            try {

                eventHandler.obtainMessage(SocketEvents.STOP_AUDIO_CALL, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getaudioCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.GET_AUDIO_CALL, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getaudiocallPermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    if (Helper.isCallNotification) {
                        Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

            }
            try {
                eventHandler.obtainMessage(SocketEvents.SET_AUDIOCALL_PERMISSION, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener getaudiocallsignals = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.AUDIO_CALL_SIGNAL, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener userpicupdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.USER_PIC_UPDATE, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener all_users_unread_msgcount = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.GET_UNREAD_COUNT, args[0]).sendToTarget();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public long mLastTimSync = 0;
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // Nothing runs unless the stored login flag is true. A connect while logged out
                // leaves Helper.socket_conneted unchanged and starts no sync.
                if (sharedPreferences.getBoolean("loginStatus", false)) {
                    Calendar calendar1 = Calendar.getInstance();
                    final String date_time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(calendar1.getTime());
                    if (date_time != null && !date_time.trim().isEmpty() && !date_time.equals("null")) {
                        // The formatted local time is converted by the helper before being stored
                        // under "socket_connect_time". apply() writes it asynchronously.
                        String socket_connect_time = Helper.getInstance().localTimeToIndiaTime(date_time);
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("socket_connect_time", socket_connect_time);
                        editor.apply();
                    }

                    // The flag is set before the worker threads start, so the code they run sees
                    // the socket as connected.
                    Helper.socket_conneted = true;
                    // The steps inside each thread run one after another in the listed order:
                    // pending unread ids, read receipts and deletes, then availability and last
                    // sync, then unsent messages. The two threads have no ordering between them.
                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkAndSentToUnreadMessageIds();
                            checkAndSentReadReceiptMessageIds();
                            checkAndSentTheDeleteMessages();
                            emituserAvailableStatus();
                            emitToSocketForLastSync();
                            sendUnSentMessagesToServer();
                        }
                    });
                    thread.start();
                    // eventHandler is not null-checked here. If it is null, the exception skips
                    // the viewer notices, the second thread and the call check, though the first
                    // thread has already started.
                    eventHandler.sendEmptyMessage(SocketEvents.EVENT_CONNECT);
                    if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(114).sendToTarget();
                    }
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(114).sendToTarget();
                    }
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler.obtainMessage(27).sendToTarget();
                    }
                    if (HandlerHolder.activtyHandler != null) {
                        HandlerHolder.activtyHandler.obtainMessage(15).sendToTarget();
                    }
                    emitUnitCountEvent();
                    // The second thread handles burnout users, stopping stale calls, permissions
                    // and video-call joins, apart from the first thread's message sync.
                    Thread thread2 = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getTheallBurnoutUserList();
                            emitTheVideoScreenshareAudioStopcall();
                            getThePermissions(0);
                            checkAndAddTheJoinVideoCall();
                        }
                    });
                    thread2.start();
                    // An existing call object is checked only after reconnecting. Without one, no
                    // call state is re-examined.
                    if (Helper.callObject != null) {
                        checkCallActiveOrNot(Helper.callObject);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    boolean bulk = false;
    public long mLastClickTimeMillis = 0;
    public long mLastClickTimeLastSync = 0;
    boolean is_matched = false;
    private Emitter.Listener offlineMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.SYNC_OFFLINE, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener logout = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.GET_LOGOUT_SOCKET).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Object error = args[0];


        }
    };
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // This listener has no try block. The flag is cleared first so handlers that react to
            // 113 and 20 already see the socket as disconnected.
            Helper.socket_conneted = false;
            if (HandlerHolder.screenShareViewer != null) {
                HandlerHolder.screenShareViewer.obtainMessage(113).sendToTarget();
            }

            if (HandlerHolder.videoCallViewer != null) {
                HandlerHolder.videoCallViewer.obtainMessage(113).sendToTarget();
            }
            if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.obtainMessage(20).sendToTarget();
            }
            // The conversation handler gets the disconnect notice unless SOCKET_OPENED_ACTIVITY is
            // 4.
            if (SOCKET_OPENED_ACTIVITY != 4) {
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(20).sendToTarget();
                }
            }
            // The last message id is stored after all handlers have been notified.
            storeTheLastMessageId();
        }
    };

    private Emitter.Listener getusersLastSeen = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                eventHandler.obtainMessage(SocketEvents.GET_USER_LAS_SEEN, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    };
    private Emitter.Listener onTyping = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.EVENT_TYPING, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener onGrpupCreated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.EVENT_GROUP_CREATED, args[0]).sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    private Emitter.Listener onGrpupUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (args[0] != null) {
                    JSONObject data = (JSONObject) args[0];
                    // A payload value of 9 updates group messages directly. This happens whether
                    // or not any handler is registered.
                    if (data.optInt("payload") == 9) {
                        updateTheGroupMessages(data.optString("group_id"), data.optInt("type"), data.optString("workspace_id"));
                    }
                }
                // When eventHandler is missing, the update is applied by groupUpdated only if
                // mainActivityUiHandler is also null. If only the main handler exists, the event
                // is dropped.
                if (eventHandler != null) {
                    eventHandler.obtainMessage(SocketEvents.EVENT_GROUP_UPDATED, args[0]).sendToTarget();
                } else {
                    if (HandlerHolder.mainActivityUiHandler == null) {
                        JSONObject group_object = (JSONObject) args[0];
                        groupUpdated(group_object);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    public Emitter.Listener onMessageSent = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // args[0] is cast before any null check. A payload that is not a JSONArray throws
            // ClassCastException, is caught, and nothing is dispatched.
            try {
                JSONArray jsonArray = (JSONArray) args[0];

                if (args[0] != null && jsonArray != null && jsonArray.length() > 0) {
                    for (int jj = 0; jj < jsonArray.length(); jj++) {
                        // optJSONObject gives null for an entry that is not an object. The next
                        // line then throws, and the catch ends the whole call, so the handler
                        // dispatch and downloads are skipped.
                        JSONObject object = jsonArray.optJSONObject(jj);

                        // Type 28 rows are rewritten before the handler is told. A screen
                        // refreshing on message 9 then reads the updated file names.
                        if (object.optInt("message_type") == 28) {
                            conversationTable.updateTheFileNameChangeOrUpdated(object);
                            conversationTable.updateTheFileNameChangeOrUpdatedDownloaded(object);
                        }
                    }
                }

                if (eventHandler != null)
                    eventHandler.obtainMessage(SocketEvents.EVENT_MESSAGE_SENT, args[0]).sendToTarget();
                if (jsonArray != null && jsonArray.length() > 0) {
                    downloadTheFiles(jsonArray);
                }
                if (jsonArray != null && jsonArray.length() > 0) {
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject object = jsonArray.optJSONObject(j);
                        // Each entry goes to the trumpet service when it is running. Otherwise it
                        // is processed inline on this socket thread.
                        if (HandlerHolder.trumpetService != null) {
                            HandlerHolder.trumpetService.obtainMessage(4, object).sendToTarget();
                        } else {
                            updateTheTrumpetMessage(4, object);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(this);
        context = getApplicationContext();
        // Every static that reads preferences depends on this being set first in onCreate.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // Channel creation is skipped once the notification_channel flag is true.
            if (!sharedPreferences.getBoolean("notification_channel", false)) {
                createNotificationChannel();
            }
        }

        // Register the receiver for screen on/off events
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SCREEN_ON);
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(new ScreenReceiver(), intentFilter);

        if (Helper.getInstance().isAppForground(getApplicationContext())) {
            isAppOpenForeGround = true;
        } else {
            isAppOpenForeGround = false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // 33 = night mode yes with the normal ui mode type
            isDarkMode = getResources().getConfiguration().uiMode == 33;
            // The system night mode only decides the theme when the user has not picked one or
            // picked the default. The stored "theme" value is 1 for dark and 0 for light, while
            // PRESENT_THEME uses 2 and 1.
            boolean isAlranySelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDefault = sharedPreferences.getBoolean("theme_default", false);
            if (!isAlranySelected || isDefault) {
                if (getResources().getConfiguration().uiMode == 33) {
                    sharedPreferences.edit().putInt("theme", 1).apply();
                    setTheme(R.style.DarkTheme);
                    Theme.PRESENT_THEME = Theme.DARK_THEME;
                } else {
                    sharedPreferences.edit().putInt("theme", 0).apply();
                    setTheme(R.style.LightTheme);
                    Theme.PRESENT_THEME = Theme.LIGHT_THEME;
                }
            }
        }

        // Before Android Q only the stored choice applies, and a missing value means light.
        AppCompatDelegate.setDefaultNightMode(sharedPreferences.getInt("theme", 0) == 1 ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        HandlerHolder.applicationHandler = uiHandler;
        havingCondition = "";
        // This must run after the theme is resolved, because the tab colours read PRESENT_THEME.
        updateTheList();
        // This runs before the NOT_VALID_KEY wipe below, so sync times are checked against
        // preferences that may be cleared a moment later.
        if (sharedPreferences.getBoolean("loginStatus", false)) {
            checkAndAddTheMessageAndContactsLastSyncTime();
        }
        getTheComparisionSize();
        if (mHomeWatcher != null) {
            mHomeWatcher.stopWatch();
            mHomeWatcher = null;
        }
        addTheWatcherListener();

        // Clearing preferences also drops loginStatus. The login block below is therefore skipped,
        // and no foreground service or condition thread starts after a wipe.
        if (sharedPreferences.getBoolean("NOT_VALID_KEY", false)) {
            sharedPreferences.edit().clear().apply();
            BaseTable.getInstance(getApplicationContext()).truncateDataBase();
        }
        startTheGallaryService();

        if (sharedPreferences != null && sharedPreferences.getBoolean("loginStatus", false)) {
            // loginUserID stays "" when logged out.
            loginUserID = sharedPreferences.getString("user_id", "");
            foreGroundService();
            Thread thread = new Thread(conditionTherad);
            // Priority 4 is one below Thread.NORM_PRIORITY, so the condition update yields to the
            // UI thread.
            thread.setPriority(4);
            thread.start();
        }

        // New instances are assigned rather than cleared. Code still holding the old list or array
        // keeps its contents.
        if (activeBurnOutUsersList != null && activeBurnOutUsersList.size() > 0)
            activeBurnOutUsersList = new ArrayList<>();

        if (extentionArray != null && extentionArray.length() > 0)
            extentionArray = new JSONArray();

        setTheExtenstionArray();
        updateTheProgrmaFileData();
        init();
    }

    public void fecthMeta() {
        try {
            // The unreachable throw keeps the IOException catch legal, since Java rejects catching
            // a checked exception that the try block cannot throw.
            if (false) {
                throw (IOException) null;
            }
            MediaMetadataRetriever metaRetriver = new MediaMetadataRetriever();
            metaRetriver.setDataSource("http://203.0.113.55:8083/tm-api/download?path=sample/recording.mp3", new HashMap<String, String>());

            metaRetriver.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void startTheGallaryService() {
        // Nothing starts without storage permission. On Android O and later the gallery work is
        // scheduled as a job instead of a started service.
        if (Helper.getInstance().checkStoragePermissions(getApplicationContext())) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!Helper.getInstance().isMyServiceRunning(GallaryServiceOreo.class, getApplicationContext())) {
                    GallaryServiceOreo.startJob();
                }
            } else {
                if (!Helper.getInstance().isMyServiceRunning(GallaryService.class, getApplicationContext())) {
                    startService(new Intent(getApplicationContext(), GallaryService.class));
                }
            }
        }
    }

    private void addTheWatcherListener() {
        try {
            mHomeWatcher = new HomeWatcher(getApplicationContext());
            mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    // Home and long-press share one 1000 ms debounce on mLastClickTime. A long
                    // press right after a press is therefore ignored.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    setTheTimerforMFA();
                    // Calls are told only when both the handler exists and the matching call flag
                    // is set.
                    if (HandlerHolder.callerView != null && Helper.isInCall) {
                        HandlerHolder.callerView.obtainMessage(152).sendToTarget();
                    }
                    if (HandlerHolder.callPreview != null && Helper.iscallPreview) {
                        HandlerHolder.callPreview.obtainMessage(152).sendToTarget();
                    }

                }

                @Override
                public void onHomeLongPressed() {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    setTheTimerforMFA();
                    if (HandlerHolder.callerView != null && Helper.isInCall) {
                        HandlerHolder.callerView.obtainMessage(153).sendToTarget();
                    }
                    if (HandlerHolder.callPreview != null && Helper.iscallPreview) {
                        HandlerHolder.callPreview.obtainMessage(153).sendToTarget();
                    }

                }
            });
            mHomeWatcher.startWatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setTheTimerforMFA() {
        // The timer is not armed while the MFA screen is already showing, or when the timeout is
        // 0.
        if (!Helper.getInstance().checkActivityRunning(MFAActivity.class, getApplicationContext())) {
            boolean isLoggedIN = sharedPreferences.getBoolean("loginStatus", false);
            if (isLoggedIN && USER_MFA_SESSION_MOBILE && USER_MFA_SESSION_TIME_OUT_ENABLED) {
                if (USER_MFA_SESSION_TIME_OUT == 0) return;
                if (mfaTimer != null) mfaTimer.cancel(); // home pressed with a timer running: one idle timer, not two
                isStartedMFATimer = true;
                // USER_MFA_SESSION_TIME_OUT is in minutes. For example, 5 gives 1000 * 300 =
                // 300000 ms with one tick per second. The long literals keep the product from
                // overflowing int.
                mfaTimer = new CountDownTimer(1000L * (USER_MFA_SESSION_TIME_OUT * 60L), 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        boolean isForground = Helper.getInstance().isAppForground(getApplicationContext());
                        // In the foreground the PIN page opens at once. In the background only
                        // ASK_PIN is recorded.
                        if (isForground) {
                            clearTheMFATimer();
                            openTheMFAPage();
                        } else {
                            sharedPreferences.edit().putBoolean("ASK_PIN", true).apply();
                        }
                    }
                }.start();
            }
        }

    }

    private void clearTheMFATimer() {
        // ASK_PIN is reset only when a timer exists. Calling this with no timer leaves a pending
        // flag set.
        if (mfaTimer != null) {
            mfaTimer.cancel();
            mfaTimer = null;
            isStartedMFATimer = false;
            sharedPreferences.edit().putBoolean("ASK_PIN", false).apply();
        }
    }

    private void updateTheList() {
        // The four lists are parallel, one entry per bottom tab in the order Chat, Files,
        // Settings. Index i in each list describes the same tab.
        mFragmentTitleList.clear();
        mFragmentIconList.clear();
        mFragmentColorList.clear();
        mFragmentSizeList.clear();

        mFragmentTitleList.add(getString(R.string.Chat));
        mFragmentIconList.add(R.drawable.chat_bottm_new);
        mFragmentColorList.add(Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.tabcseleccolor);
        mFragmentSizeList.add(getResources().getDimension(R.dimen.medium_text_size));

        mFragmentTitleList.add(getString(R.string.Files));
        mFragmentIconList.add(R.drawable.filedeck_bottom_view);
        mFragmentColorList.add(Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.tabcseleccolor);
        mFragmentSizeList.add(getResources().getDimension(R.dimen.medium_text_size));

        mFragmentTitleList.add(getString(R.string.Settings));
        mFragmentIconList.add(R.drawable.setting_bottom_new);
        mFragmentColorList.add(Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.tabcseleccolor);
        mFragmentSizeList.add(getResources().getDimension(R.dimen.medium_text_size));
    }

    private void checkTheKeyAvailableOrNot() {
        // Despite the variable name, this reads the stored private key.
        String publickey = sharedPreferences
                .getString("TMLOGIN_USERPRKEY", "");

        // Empty, blank or the literal "null" all count as missing.
        if (publickey == null || publickey.trim().isEmpty() || publickey.trim().equals("null")) {
            E2EConstant.getInstance().generateEcKeyPair();
            // The key is re-read after generation, so generation has to have stored it under the
            // same preference name.
            String priverkey = sharedPreferences
                    .getString("TMLOGIN_USERPRKEY", "");

            try {
                File troop = FileFormatHelper.getInstance().getServerConnectDir();
                if (troop != null) {
                    File temp = new File(troop, "troop.priv");
                    if (!temp.exists()) {
                        temp.createNewFile();
                    }
                    if (temp.exists()) {
                        // truncate the file before writing the key
                        PrintWriter pw = new PrintWriter(temp);
                        pw.print("");
                        pw.close();

                        BufferedWriter bufferedWriter = null;
                        FileWriter fileWriter = null;
                        try {
                            fileWriter = new FileWriter(temp.getAbsoluteFile(), true);
                            bufferedWriter = new BufferedWriter(fileWriter);
                            bufferedWriter.write(priverkey);
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (bufferedWriter != null) {
                                bufferedWriter.close();
                            }
                            if (fileWriter != null) {
                                fileWriter.close();
                            }
                        }

                    }

                }
                // The upload happens even when the directory is null and no file was written.
                sendTheKeyToServer();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // This always runs, whether the key was just generated or already stored.
        storeTheE2eData();
    }

    private void sendTheKeyToServer() {
        try {
            JSONObject object = new JSONObject();
            // The server gets only the public key. The private key stays in preferences and the
            // local file.
            object.put("public_key", sharedPreferences.getString("TMLOGIN_USERPUKEY", ""));
            JSONObject response = ApiHelper.getInstance().requestServer(getApplicationContext(), object, Api.ApiSavePublickey());
            saveKey(response);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeTheE2eData() {
        try {
            // Each call starts from an empty object, so stale keys never survive a rebuild.
            if (e2eObjectData != null)
                e2eObjectData = new JSONObject();

            JSONObject object = new JSONObject();
            PrivateKey privateKey = null;
            try {
                // The stored private key is AES256-encrypted Base64. It is decrypted, decoded,
                // then rebuilt as a PrivateKey.
                byte[] b = Base64.decode(AES256.decrypt(sharedPreferences
                        .getString("TMLOGIN_USERPRKEY", "")), Base64.DEFAULT);
                privateKey = E2EConstant.getInstance().getThePrivateFromBytes(b);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // When decryption or parsing fails, "self" is left absent rather than set to null.
            if (privateKey != null) {
                object.put("private_key", privateKey);
                e2eObjectData.put("self", object);
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*-----------------   Here starting the forground service ------------------*/

    private void foreGroundService() {
        // From Android O a background app must use startForegroundService, and the service then
        // has to enter the foreground promptly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(new Intent(this, MyForeGroundService.class));
        } else {
            startService(new Intent(this, MyForeGroundService.class));
        }
    }

    private void createNotificationChannel() {
        createChannels(getApplicationContext());
    }

    private Emitter.Listener onReceiveMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONArray jsonArray = (JSONArray) args[0];

                if (args[0] != null && jsonArray != null && jsonArray.length() > 0) {
                    for (int jj = 0; jj < jsonArray.length(); jj++) {
                        JSONObject object = jsonArray.optJSONObject(jj);

                        if (object.optInt("message_type") == 28) {
                            // Unlike sent messages, received type 28 messages carry "message" as a
                            // string. It is parsed to a JSON object before the table updates.
                            object.put("message", Helper.stringToJsonObject(object.optString("message")));
                            conversationTable.updateTheFileNameChangeOrUpdated(object);
                            conversationTable.updateTheFileNameChangeOrUpdatedDownloaded(object);
                        }
                        // a message to the running conference's group belongs to its chat (CattleCallConversationActivity)
                        if (Helper.isConf && object.optInt("is_group") == 1 && object.optString("receiver_id").equals(CattleCallService.group_id)) {
                            cattleCallConversationArray.put(object);
                            if (HandlerHolder.cattleCallConvesationhandelr != null)
                                HandlerHolder.cattleCallConvesationhandelr.obtainMessage(8, object).sendToTarget();
                        }
                    }
                }

                if (eventHandler != null)
                    eventHandler.obtainMessage(SocketEvents.EVENT_MESSAGE_RECIVE, args[0]).sendToTarget();

                if (jsonArray != null && jsonArray.length() > 0) {
                    downloadTheFiles(jsonArray);
                    for (int j = 0; j < jsonArray.length(); j++) {
                        JSONObject object = jsonArray.optJSONObject(j);
                        if (object.has("is_trumpet") && object.optInt("is_trumpet") == 1) {

                            // Each trumpet message gets its own thread and a 500 ms delay before
                            // it is handled. The socket thread is not blocked, and the message
                            // dispatched on code 8 is handled first.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(500);
                                        newTrumepetMessage(object);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    private Emitter.Listener onMessageDelivered = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null)
                    eventHandler.obtainMessage(SocketEvents.EVENT_MESSAGE_DELIVERED, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener onMessageRead = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    // The seen status is saved only while a handler is registered, and only when
                    // the message was read by all.
                    JSONObject object = (JSONObject) args[0];
                    if (object.optInt("is_read_by_all") == 1)
                        conversationTable.updateSeenStatus(object.optString("message_id"), object.optInt("is_read_by_all"));

                    eventHandler.obtainMessage(SocketEvents.EVENT_MESSAGE_READ, args[0]).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private Emitter.Listener errorWhileSendingMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // Unlike the other listeners there is no null check here. With no handler the
                // NullPointerException is caught and the event is dropped.
                eventHandler.obtainMessage(SocketEvents.EVENT_SEND_MESSAGE_ERROR, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener newuseradded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (eventHandler != null)
                eventHandler.obtainMessage(SocketEvents.NEW_USER_CREATED, args[0]).sendToTarget();
        }
    };


    private long mLastClickTimeMilliA = 0;
    public long lastCallingTime = 0;
    int successlength = 0;
    public void createChannels(Context context)
    {
        Uri notificationSound = Uri.parse("android.resource://"+context.getPackageName()+ "/2131755013");
        // create android channel
        AudioAttributes audioAttributes = new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build();

        // call channel
        NotificationChannel androidChannelCall = new NotificationChannel("com.torviro.troopmessenger", "TM call",
                NotificationManager.IMPORTANCE_HIGH);
        androidChannelCall.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        androidChannelCall.enableVibration(true);
        // Channel sound, vibration and lock-screen settings are fixed once the system has created
        // a channel with this id. Later calls with the same id do not change them, so these values
        // only matter on first creation.
        androidChannelCall.setSound(notificationSound,audioAttributes);
        getNotificationManager(context).createNotificationChannel(androidChannelCall);

        // normal chat channel
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // sharedPreferences must already be set before this method runs, or edit() throws.
        SharedPreferences.Editor editor = sharedPreferences.edit();
        String channelId = "com.torviro.troopim";
        String channelName = "Message Notifications";
        NotificationChannel privateChannel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_HIGH);
        privateChannel.enableLights(true);
        privateChannel.setLightColor(Color.RED);
        privateChannel.setImportance(NotificationManager.IMPORTANCE_HIGH);
        privateChannel.setShowBadge(true);
        privateChannel.enableVibration(true);
        privateChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

        // The ringer mode at the moment the channel is first created decides whether it ever plays
        // the sound. A silent-mode device gets neither the sound nor the custom vibration pattern.
        if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
            privateChannel.setSound(notificationSound, audioAttributes);
        } else if (audioManager != null && audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
            privateChannel.setVibrationPattern(new long[]{300});
            privateChannel.enableVibration(true);
        }
        // Re-registering an existing id leaves its sound and vibration unchanged, so a later
        // ringer-mode change does not reach this channel.
        getNotificationManager(context).createNotificationChannel(privateChannel);
        editor.putBoolean("notification_channel", true).apply();

        // This uses the static AppSocket.context, not the parameter, so that field must be
        // assigned before this call.
        NotificationManager notificationManager = getNotificationManager(AppSocket.context);

        // Check if the notification channel exists.
        String id = "com.torviro.troopim" + ".trumpet";
        // The trumpet channel is created only when it is absent, so a user's changes to it are
        // kept.
        NotificationChannel notificationChannel =
                notificationManager.getNotificationChannel(id);
        // If the notification channel does not exist, create it.
        if (notificationChannel == null) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            notificationChannel = new NotificationChannel(id, "Trumpet", importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    /**
     * All channel calls in this class go through this one lookup.
     */
    public NotificationManager getNotificationManager(Context context) {
        return Notifcationmanager.getNotifcationManager(context);
    }

   private void  setTheExtenstionArray()
    {
       String extenstionString = "[\"exe\", \"sh\", \"bat\", \"vb\", \"\",\"pif\",\"application\",\"gadget\",\"msi\",\"msp\",\"com\",\"scr\",\"hta\",\"cpl\",\"msc\",\"jar\",\"vbs\",\"vbe\",\"ws\",\"wsf\",\"wsc\",\"wsh\",\"ps1\",\"ps1xml\",\"ps2\",\"ps2xml\",\"psc1\",\"psc2\",\"msh\",\"msh1\",\"msh2\",\"mshxml\",\"msh1xml\",\"msh2xml\",\"lnk\",\"inf\",\"scf\",\"reg\",\"dll\",\"cmd\"]";
       // The blocked extensions are kept in the static extentionArray, which replaces the earlier
       // array.
       extentionArray = Helper.stringToJsonArray(extenstionString);
    }

    public boolean  isProgramFile(String extenstion)
    {
        boolean isContined = false;
        // The extension is lowercased before lookup, so only lowercase keys can match. A null
        // extension throws.
        if(programmingLanguages.has(extenstion.toLowerCase()))
            isContined = true;
        return isContined;
    }

    private void  updateTheProgrmaFileData()
    {
        try {
            String string = "{'txt':TEXT'," +
                    "'dyalog':'APL'," +
                    "'apl':'APL'," +
                    "'asc':'PGP'," +
                    "'pgp':'PGP'," +
                    "'sig':'PGP'," +
                    "'asn':'ASN.1'," +
                    "'asn1':'ASN.1'," +
                    "'b':'Brainfuck'," +
                    "'bf':'Brainfuck'," +
                    "'c':'C'," +
                    "'h':'C'," +
                    "'ino':'C'," +
                    "'cpp':'C++'," +
                    "'c++':'C++'," +
                    "'cc':'C++'," +
                    "'cxx':'C++'," +
                    "'hpp':'C++'," +
                    "'h++':'C++'," +
                    "'hh':'C++'," +
                    "'hxx':'C++'," +
                    "'cob':'Cobol'," +
                    "'cpy':'Cobol'," +
                    "'cs':'C#'," +
                    "'clj':'Clojure'," +
                    "'cljc':'Clojure'," +
                    "'cljx':'Clojure'," +
                    "'cljs':'ClojureScript'," +
                    "'gss':'Closure Stylesheets'," +
                    "'cmake':'CMake'," +
                    "'cmake.in':'CMake'," +
                    "'coffee':'CoffeeScript'," +
                    "'cl':'Common Lisp'," +
                    "'lisp':'Common Lisp'," +
                    "'el':'Common Lisp'," +
                    "'cyp':'Cypher'," +
                    "'cypher':'Cypher'," +
                    "'pyx':'Cython', 'pxd':'Cython','pxi':'Cython'," +
                    "'cr':'Crystal'," +
                    "'css':'CSS'," +
                    "'cql':'CQL'," +
                    "'d':'D'," +
                    "'dart':'Dart'," +
                    "'diff':'diff'," +
                    "'patch':'diff'," +
                    "'dtd':'DTD'," +
                    "'dylan':'Dylan'," +
                    "'dyl':'Dylan'," +
                    "'intr':'Dylan'," +
                    "'ecl':'ECL'," +
                    "'edn':'edn'," +
                    "'e':'Eiffel'," +
                    "'elm':'Elm'," +
                    "'ejs':'Embedded Javascript'," +
                    "'erb':'Embedded Ruby'," +
                    "'erl':'Erlang'," +
                    "'sql':'Esper'," +
                    "'factor':'Factor'," +
                    "'forth':'Forth', 'fth':'Forth','4th':'Forth'," +
                    "'f':'Fortran','for':'Fortran','f77':'Fortran','f90':'Fortran','f95':'Fortran'," +
                    "'fs':'F#'," +
                    "'s':'Gas'," +
                    "'feature':'Gherkin'," +
                    "'go':'Go'," +
                    "'groovy':'Groovy'," +
                    "'gradle':'Groovy'," +
                    "'haml':'HAML'," +
                    "'hs':'Haskell'," +
                    "'lhs':'Haskell'," +
                    "'hx':'Haxe'," +
                    "'hxml':'HXML'," +
                    "'aspx':'ASP.NET'," +
                    "'asp':'ASP.NET'," +
                    "'htm':'HTML'," +
                    "'html':'HTML'," +
                    "'handlebars':'HTML'," +
                    "'hbs':'HTML'," +
                    "'pro':'IDL'," +
                    "'jade':'Pug'," +
                    "'pug':'Pug'," +
                    "'java':'Java'," +
                    "'jsp':'Java Server Pages'," +
                    "'js':'JavaScript'," +
                    "'json':'JSON'," +
                    "'map':'JSON'," +
                    "'jsonld':'JSON-LD'," +
                    "'jsx':'JSX'," +
                    "'j2':'Jinja2'," +
                    "'jinja':'Julia'," +
                    "'jinja2':'Julia'," +
                    "'jl':'Julia'," +
                    "'kt':'Kotlin'," +
                    "'less':'LESS'," +
                    "'ls':'LiveScript'," +
                    "'lua':'Lua'," +
                    "'markdown':'Markdown'," +
                    "'md':'Markdown'," +
                    "'mkd':'Markdown'," +
                    "'m':'Mathematica'," +
                    "'nb':'Mathematica'," +
                    "'wl':'Mathematica'," +
                    "'wls':'Mathematica'," +
                    "'mo':'Modelica'," +
                    "'mps':'MUMPS'," +
                    "'mbox':'mbox'," +
                    "'nsh':'NSIS'," +
                    "'nsi':'NSIS'," +
                    "'nt':'ntriples'," +
                    "'nq':'ntriples'," +
                    "'m':'Objective-C'," +
                    "'mm':'Objective-C++'," +
                    "'ml':'OCaml'," +
                    "'mli':'OCaml'," +
                    "'mll':'OCaml'," +
                    "'mly':'OCaml'," +
                    "'oz':'Oz'," +
                    "'p':'Pascal'," +
                    "'pas':'Pascal'," +
                    "'jsonld':'PEG.js'," +
                    "'pl':'Perl'," +
                    "'pm':'Perl'," +
                    "'php':'PHP'," +
                    "'php3':'PHP'," +
                    "'php5':'PHP'," +
                    "'php7':'PHP'," +
                    "'php4':'PHP'," +
                    "'phtml':'PHP'," +
                    "'pig':'Pig'," +
                    "'conf':'Plain'," +
                    "'def':'Plain'," +
                    "'list':'Plain'," +
                    "'log':'Plain'," +
                    "'pls':'PLSQL'," +
                    "'ps1':'PowerShell','psd1':'PowerShell', 'psm1':'PowerShell'," +
                    "'properties':'Properties files','ini':'Properties files','in':'Properties files'," +
                    "'proto':'ProtoBuf'," +
                    "'build':'Python','bzl':'Python','py':'Python','pyw':'Python'," +
                    "'pp':'Puppet'," +
                    "'q':'Q'," +
                    "'r':'R','R':'R'," +
                    "'rst':'reStructuredText'," +
                    "'spec':'RPM Spec'," +
                    "'rb':'Ruby'," +
                    "'rs':'Rust'," +
                    "'sas':'SAS'," +
                    "'sass':'Sass'," +
                    "'scala':'Scala'," +
                    "'scm':'Scheme','ss':'Scheme'," +
                    "'scss':'SCSS', " +
                    "'sh':'Shell','ksh':'Shell','bash':'Shell'," +
                    "'siv':'Sieve','sieve':'Sieve'," +
                    "'slim':'Slim'," +
                    "'st':'Smalltalk'," +
                    "'tpl':'Smarty'," +
                    "'sml':'SML','sig':'SML','fun':'SML','smackspec':'SML'," +
                    "'soy':'Soy'," +
                    "'rq':'SPARQL','sparql':'SPARQL'," +
                    "'formula':'Spreadsheet'," +
                    "'nut':'Squirrel'," +
                    "'styl':'Stylus'," +
                    "'swift':'Swift'," +
                    "'stex':'LaTeX','ltx':'LaTeX','tex':'LaTeX'," +
                    "'v':'SystemVerilog','sv':'SystemVerilog','svh':'SystemVerilog'," +
                    "'tcl':'Tcl'," +
                    "'textile':'Textile'," +
                    "'toml':'TOML'," +
                    "'1':'troff','2':'troff','3':'troff','4':'troff','5':'troff','6':'troff','7':'troff','8':'troff','9':'troff'," +
                    "'ttcn':'TTCN','ttcn3':'TTCN','ttcnpp':'TTCN'," +
                    "'cfg':'TTCN_CFG'," +
                    "'ttl':'Turtle'," +
                    "'ts':'TypeScript'," +
                    "'tsx':'TypeScript-JSX'," +
                    "'twig':'Twig'," +
                    "'webidl':'Web IDL'," +
                    "'vb':'VB.NET'," +
                    "'vbs':'VBScript'," +
                    "'vtl':'Velocity'," +
                    "'v':'Verilog','vhdl':'VHDL', 'vhd':'VHDL'," +
                    "'vue':'Vue.js Component'," +
                    "'xml':'XML','xsl':'XML','xsd':'XML','svg':'XML'," +
                    "'xy':'XQuery','xquery':'XQuery'," +
                    "'ys':'Yacas'," +
                    "'yaml':'YAML','yml':'YAML'," +
                    "'z80':'Z80'," +
                    "'mscgen':'mscgen','mscin':'mscgen','msc':'mscgen'," +
                    "'xu':'xu'," +
                    "'msgenny':'msgenny'," +
                    "'wat':'WebAssembly','wast':'WebAssembly'}";

                // On a parse failure the exception is only logged and programmingLanguages keeps
                // its previous value.
                programmingLanguages = new JSONObject(string);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {

        getDeviceWidth();
        if(HandlerHolder.newmessageUiHandler != null) HandlerHolder.newmessageUiHandler.obtainMessage(75,newConfig.orientation).sendToTarget();
        // This callback may run before sharedPreferences has been assigned, so it is opened here
        // on demand.
        if(sharedPreferences == null)
        {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
        // The system dark theme setting exists from API 29, so older devices keep their stored
        // theme.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.Q)
        {
            // 33 is UI_MODE_NIGHT_YES (0x20) combined with UI_MODE_TYPE_NORMAL (0x01). The whole
            // uiMode is compared, so night mode only matches on a normal-type UI. isDarkMode reads
            // the current resources, while the branch below reads newConfig.
            isDarkMode = (getResources().getConfiguration().uiMode) == 33;
            boolean isThemeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDefault = sharedPreferences.getBoolean("theme_default", false);
            // The system theme is followed only when the user has never picked a theme or has
            // picked the default one.
            if(!isThemeSelected || isDefault) {
                if (newConfig.uiMode == 33) {
                    // dark mode
                    Theme.PRESENT_THEME = Theme.DARK_THEME;
                    editor.putInt("theme", 1).apply();
                } else {
                    // light mode
                    editor.putInt("theme", 0).apply();
                    Theme.PRESENT_THEME = Theme.LIGHT_THEME;
                }
            }
        }
        updateTheList();
        if(HandlerHolder.newmessageUiHandler != null)  HandlerHolder.newmessageUiHandler.obtainMessage(75,newConfig.orientation).sendToTarget();
        if(HandlerHolder.chatadapterdata != null) HandlerHolder.chatadapterdata.obtainMessage(75,newConfig.orientation).sendToTarget();
        // The orientation is recorded after the handlers are posted to. Their messages carry the
        // new value in obj, so they do not depend on this field.
        screenOrientation =  newConfig.orientation;
        super.onConfigurationChanged(newConfig);
    }
 /**
  * A LIMIT 0 query returns no rows but still exposes the column names. Any failure, including a
  * missing table, is reported as false.
  */
 private boolean existsColumnInTable(SQLiteDatabase inDatabase, String inTable, String columnToCheck) {
        Cursor mCursor = null;
        try {
            // Query no rows, only the column names
            mCursor = inDatabase.rawQuery("SELECT * FROM " + inTable + " LIMIT 0", null);

            // getColumnIndex gives us the index (0 to ...) of the column - otherwise we get a -1
            if (mCursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception Exp) {
            // Something went wrong. Missing the database? The table?

            return false;
        } finally {
            // The cursor is closed on every path, including the early returns.
            if (mCursor != null) mCursor.close();
        }
    }
 private void getTheComparisionSize()
    {
        // The compression status defaults to 0 when it was never stored.
        int compressType = sharedPreferences.getInt("image_compression_status",0);
        setThecompressSize(compressType);
        return;
    }
    private void init()
    {

        // Tables are set up before anything that may read them.
        intializeTables();

        getDeviceWidth();
        calledUnreadCount = 0;


        screenOrientation = getResources().getConfiguration().orientation;

        // The config file check does disk and network work, so it runs off the calling thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                    checkAndCreateFile();
            }
        });
       thread.start();
    }

    private void startTheWork() {
       // user_id is reloaded from preferences when the in-memory id is null, blank, or the literal
       // text "null".
       if(loginUserID == null || loginUserID.trim().isEmpty() || loginUserID.trim().equals("null")) loginUserID = sharedPreferences.getString("user_id","");
    }

    private void addTheDataToDb(final JSONObject object)
    {
        try {
        // Every branch requires message_type -1 and picks its action by payload. Other payloads
        // with type -1 fall through and are dropped. optInt gives 0 for a missing key, so a
        // missing message_type reaches the last branch.
        if (object.optInt("message_type") == -1 && object.optInt("payload") == 7) {

            String timeieStamp = object.optString("request_time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
           double timeDifFromMessageServer = Helper.getInstance().getDifferenceBet(timeieStamp,currentTime);
           // Stale requests are dropped. The difference that getDifferenceBet returns between
           // request_time and now must be under 25.
           if(timeDifFromMessageServer<25)
           {

               String id = "";
               // id is whichever party is not the logged-in user. If both user_id and entity_id
               // equal loginUserID, id stays empty.
               if (!object.optString("user_id").equals(AppSocket.loginUserID)) {
                   id = object.optString("user_id");

               } else if (!object.optString("entity_id").equals(AppSocket.loginUserID)) {
                   id = object.optString("entity_id");

               }

               try {
                   Alarm alarm = new Alarm();
                   alarm.setId(id);
                   alarm.setUserID(id);
                   alarm.setEntityType(1);
                   // Formatting to seconds and parsing back drops the milliseconds before 30
                   // seconds are added. For example, 10:00:00.750 gives an alarm at 10:00:30.000.
                   String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
                   Date currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp);
                   Calendar cal = Calendar.getInstance();
                   cal.setTime(currentDate);
                   cal.add(Calendar.SECOND, 30);
                   alarm.setTime(cal.getTimeInMillis());
                   alarm.setAlarmActive(true);
                   alarm.setRemainderTime(true);
                   alarm.setLocationTracking(false);
                   AlarmReceiver.setReminderAlarm(context, alarm);
               } catch (Exception e) {
                   e.printStackTrace();
               }
               NotificationHelper.getInstance().pushPrivateChatNotification(context,id,1,0);
           }
        }
        else if (object.optInt("message_type") == -1 && object.optInt("payload") == 8) {

            String timeieStamp = object.optString("request_time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
            double timeDifFromMessageServer = Helper.getInstance().getDifferenceBet(timeieStamp,currentTime);
            if(timeDifFromMessageServer<25) {
                String id = "";
                if (!object.optString("user_id").equals(AppSocket.loginUserID)) {
                    id = object.optString("user_id");

                } else if (!object.optString("entity_id").equals(AppSocket.loginUserID)) {
                    id = object.optString("entity_id");

                }

                int statusType = object.optInt("type");

                try {
                    Alarm alarm = new Alarm();
                    alarm.setId(id);
                    alarm.setUserID(id);
                    alarm.setEntityType(1);
                    String timeStamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
                    Date currentDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(timeStamp);
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(currentDate);
                    cal.add(Calendar.SECOND, 30);
                    alarm.setTime(cal.getTimeInMillis());
                    alarm.setAlarmActive(true);
                    alarm.setRemainderTime(true);
                    alarm.setLocationTracking(true);
                    AlarmReceiver.setReminderAlarm(context, alarm);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NotificationHelper.getInstance().pushLocationTrackingNotification(context, id, 1, 0,statusType);
            }
        }
        else if (object.optInt("message_type") == -1 && object.optInt("payload") == 10) {
            // Call payloads (10 audio, 2 video, 4 screen share) read their age from "time", not
            // "request_time".
            String time = object.optString("time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
            double diff = Helper.getInstance().getDifferenceBet(time,currentTime);
            if(diff<25)
            {
                moveToAudioCallActivity(context, object);
            }

        }
        else if (object.optInt("message_type") == -1 && object.optInt("payload") == 2) {
            String time = object.optString("time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
            double diff = Helper.getInstance().getDifferenceBet(time,currentTime);
            if(diff<25)
                moveToVideoCallActivity(context, object);
        }else if (object.optInt("message_type") == -1 && object.optInt("payload") == 4) {
            String time = object.optString("time");
            String currentTime = Helper.getInstance().getDate(System.currentTimeMillis());
            double diff = Helper.getInstance().getDifferenceBet(time,currentTime);
            if(diff<25)
                moveToScreenShareActivity(context, object);
        }
        else if (object != null && object.optInt("message_type") != -1) {
            try {
                // Messages of any other type go to gcmNotification on a new thread after a 3
                // second delay, so this caller never blocks. Failures there are only logged.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            conversationTable.gcmNotification(object);
                        }catch (Exception e){
                            e.printStackTrace();
                        }

                    }
                });
                thread.start();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void callTheloginModelAPi() {
        try {
            JSONObject jsonObject = new JSONObject();
            // requestServer's result is handed straight to the parser, so this runs on the calling
            // thread until the response arrives.
            requestTogetTheLoginModels(ApiHelper.getInstance().requestServer(getApplicationContext(),
                    jsonObject, Api.ApiLoginModel()));
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    private void requestTogetTheLoginModels(JSONObject response) {
        try {
            if (response != null && response.optBoolean("success")) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // The whole "login_mode" object is stored under the preference key "login_model".
                // If it is absent, toString() throws and the exception is caught, leaving the
                // earlier values unchanged.
                JSONObject response_object = response.optJSONObject("login_mode");
                editor.putString("login_model", response_object.toString()).apply();
                loginModelArray = response_object.optJSONArray("login_model");
                // optInt gives 0 when the field is missing, replacing the default of 1.
                password_model  = response_object.optInt("password_model");
                if (HandlerHolder.loginHanlder != null) {
                    // Message 1 tells the login screen, if one is registered, that the models have
                    // been refreshed.
                    Message message = HandlerHolder.loginHanlder.obtainMessage(1);
                    message.sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

       private void checkAndCreateFile() {
        // Without storage permission nothing happens, and neither the ping nor getTheServerApi
        // runs.
        if (Helper.getInstance().checkStoragePermissions(getApplicationContext())) {
            try {
                File baseFile = FileFormatHelper.getInstance().getServerConnectDir();
                if(baseFile != null) {
                    File checkConfigFile = new File(baseFile, "server.conf");
                    // server.conf is written only once. Its first creation triggers the gallery
                    // service and the static ping, and later starts go through getTheServerApi
                    // instead.
                    if (!checkConfigFile.exists()) {
                        checkConfigFile.createNewFile();
                        // Printing an empty string empties the new file. The append writer below
                        // then writes the loopback URL as its only content.
                        PrintWriter writer = new PrintWriter(checkConfigFile);
                        writer.print("");
                        writer.close();
                        BufferedWriter bufferedWriter = null;
                        FileWriter fileWriter = null;
                        try {
                            fileWriter = new FileWriter(checkConfigFile.getAbsoluteFile(), true);
                            bufferedWriter = new BufferedWriter(fileWriter);
                            bufferedWriter.write("http://127.0.0.1");
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The BufferedWriter is closed first so its buffer is flushed into the
                            // FileWriter.
                            if (bufferedWriter != null) {
                                bufferedWriter.close();
                            }
                            if (fileWriter != null) {
                                fileWriter.close();
                            }
                        }
                        isServerChecked = true;
                        startTheGallaryService();
                        pingToServer(0);
                    } else {
                        getTheServerApi();
                    }
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    private void pingToServer(int api) {
        try{
            String url = "";
            // api 1 pings the company URL and api 0 the static one. Any other value leaves url
            // empty.
            if(api == 1) {
                url = Api.ApiCompanyPing();
            }
            else if(api == 0) {
                url = Api.API_CHECK_COMPANY_PING_STATIC;
            }
            JSONObject objectReq = ApiHelper.getInstance().requestServer(getApplicationContext(),new JSONObject(),url);
            pingserverRequest(objectReq,api);

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reads the stored global permission JSON and copies each numbered section onto the static
     * flags. When section 17, 19, 8, 5, 12 or 36 is missing, its flags fall back to enabled. When
     * section 18, 29, 31, 33 or 34 is missing, the old values are kept. At the end, message 27 is
     * posted to the conversation handler after every field has been written.
     */
    private void updateTheCondition() {
        if(permissionTable==null){
            permissionTable = PermissionTable.getInstance(getApplicationContext());
        }
        JSONObject permissionObj = permissionTable.getTheGlobalPermission();
        // A null read leaves the last good permissionObject in place rather than clearing it.
        if (permissionObj != null)
            permissionObject = permissionObj;
        /**
         * Chat Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("17") != null) {
            isTyping =
                    (permissionObj.optJSONObject("17").optInt("typing") == 1);
            isLastSeen =
                    (permissionObj.optJSONObject("17").optInt("last_seen") ==
                            1);
            isForkout =
                    (permissionObj.optJSONObject("17").optInt("forkout") ==
                            1);
            isForward =
                    (permissionObj.optJSONObject("17").optInt("forward") ==
                            1);
            employeeLable =
                    (permissionObj.optJSONObject("17").optInt("employee_label") == 1);
            // Read receipts stay visible whatever section 17 holds.
            isReadReceiptVisible =
                    true;
        } else {
            isTyping = true;
            isLastSeen = true;
            isForkout = true;
            isForward = true;
            employeeLable = true;
            isReadReceiptVisible = true;
        }
        /**
         * login permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("18") != null) {
            // If login_model is absent, this becomes null. storeTheDataIntoFile treats null the
            // same as an empty array.
            loginModelArray =
                    permissionObj.optJSONObject("18").optJSONArray("login_model");
            /**
             * password model
             * */
            password_model = permissionObj.optJSONObject("18").optInt(
                    "password_model");
        }
        /**
         * Location Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("19") != null) {
            isLocationEnabled = (permissionObj.optJSONObject("19").optInt("location_message") == 1);
            isLocationTrackEnabled = (permissionObj.optJSONObject("19").optInt("location_tracking") == 1);
        } else {
            isLocationEnabled = true;
            isLocationTrackEnabled = true;
        }
        /**
         * Audio Call Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("8") != null) {
            isAudioCallEnabled = (permissionObj.optJSONObject("8").optInt("audio_call") == 1);
        } else {
            isAudioCallEnabled = true;
        }
        /**
         * Video Call Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("5") != null) {
            isVideoCallEnabled = (permissionObj.optJSONObject("5").optInt("video_call") == 1);
        } else {
            isVideoCallEnabled = true;
        }
        /**
         * Burnout Permission
         * */
        if (permissionObj != null && permissionObj.optJSONObject("12") != null) {
            isBurnoutEnabled = (permissionObj.optJSONObject("12").optInt("burnout") == 1);
        } else {
            isBurnoutEnabled = true;
        }
        /**
         * Deck Permission
         * */
        if (permissionObj != null && permissionObj.has("29")) {
            myDeckAvailable = (permissionObj.optJSONObject("29").optInt("is_enabled") == 1);
        }
        /**
         * File Sharing Permission
         * */
        if (permissionObj != null && permissionObj.has("31")) {
            // optString gives "" for a missing key and "null" for a JSON null, so both checks are
            // needed to keep the previous unit.
            if(permissionObj.optJSONObject("31").optString("max_file_size_unit")!=null&&!permissionObj.optJSONObject("31").optString("max_file_size_unit").trim().isEmpty()&&!permissionObj.optJSONObject("31").optString("max_file_size_unit").equals("null")) {
                FILE_SIZE_UNIT = permissionObj.optJSONObject("31").optString("max_file_size_unit");
            }
            if(permissionObj.optJSONObject("31").optString("max_file_size")!=null&&!permissionObj.optJSONObject("31").optString("max_file_size").trim().isEmpty()&&!permissionObj.optJSONObject("31").optString("max_file_size").equals("null")) {
                // UPLOAD_FILE_SIZE gets the figure converted by FileFormatHelper.
                // FILE_SIZE_FOR_UPLOAD keeps the raw number, which is in FILE_SIZE_UNIT.
                UPLOAD_FILE_SIZE = FileFormatHelper.getInstance().convertFilesizeToBytes(permissionObj.optJSONObject("31").optLong("max_file_size"));
                FILE_SIZE_FOR_UPLOAD = permissionObj.optJSONObject("31").optLong("max_file_size");
            }
            // external_sharing only overrides when the key is present, so an absent key keeps the
            // last value.
            if(permissionObj.optJSONObject("31").has("external_sharing")){
                FILE_SHARING_IS_ENABLED = permissionObj.optJSONObject("31").optInt("external_sharing") == 1;
            }
        }
        /**
         * Encryption Type
         * */
        if (permissionObj != null && permissionObj.has("33")) {
            encryptionType = permissionObj.optJSONObject("33").optInt("type");
        }
        // Decides which trumpet list, orange_users or users, is checked below.
        boolean isOrangeMember = usersTable.isOrangeMember(loginUserID);
        /**
         * Trumpet Permision
         * */
        if (permissionObj != null
                && permissionObj.has("36")

        ) {
            // A list is only enforced when its key exists and the matching all_* flag is not 1. An
            // enforced list that is empty or not an array disables trumpet. Otherwise the login
            // user must appear in it.
            isTrumpetEnabled = (permissionObj.optJSONObject("36").optInt("is_enabled") == 1);

            if (isTrumpetEnabled && permissionObj.optJSONObject("36").has("communication_with")) {
                if (isOrangeMember) {
                    if (!permissionObj.optJSONObject("36").optJSONObject("communication_with").has("orange_users") || permissionObj.optJSONObject("36").optJSONObject("communication_with").optInt("all_orange_users") == 1) {
                        // no restricted list: keep the enabled flag
                    } else {
                        JSONArray userIdsArray =
                                permissionObj.optJSONObject("36").optJSONObject("communication_with").optJSONArray("orange_users");

                        if (userIdsArray == null || userIdsArray.length() <= 0) {
                            isTrumpetEnabled = false;
                        } else {

                            boolean isInclude = false;
                            try {
                                for (int i = 0; i < userIdsArray.length(); i++) {
                                    // toString and trim let a numeric entry 42 or a padded " 42 "
                                    // match loginUserID "42".
                                    if (userIdsArray.get(i).toString().trim().equals(loginUserID)) {
                                        isInclude = true;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isTrumpetEnabled = isInclude;
                        }
                    }
                } else {
                    if (!permissionObj.optJSONObject("36").optJSONObject("communication_with").has("users") || permissionObj.optJSONObject("36").optJSONObject("communication_with").optInt("all_users") == 1) {
                        // no restricted list: keep the enabled flag
                    } else {
                        JSONArray userIdsArray =
                                permissionObj.optJSONObject("36").optJSONObject("communication_with").optJSONArray("users");

                        if (userIdsArray == null || userIdsArray.length() <= 0) {
                            isTrumpetEnabled = false;
                        } else {

                            boolean isInclude = false;
                            try {
                                for (int i = 0; i < userIdsArray.length(); i++) {
                                    if (userIdsArray.get(i).toString().trim().equals(loginUserID)) {
                                        isInclude = true;
                                        break;
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            isTrumpetEnabled = isInclude;
                        }
                    }
                }
            }
            // Music and responses are read even when trumpet ended up disabled for this user.
            trumpetMusicType = permissionObj.optJSONObject("36").optInt("music");
            /**
             * fill the response
             * */
            if (permissionObj.optJSONObject("36").has("responses")&&permissionObj.optJSONObject("36").optJSONArray("responses")!=null&&permissionObj.optJSONObject("36").optJSONArray("responses").length()>0) {
                trumpetResponceArray =
                        permissionObj.optJSONObject("36").optJSONArray("responses");
            } else {
                trumpetResponceArray = new JSONArray();
            }
            if (HandlerHolder.trumpetService != null) {
                // Posted only after the trumpet fields above are set, and only when the service
                // handler exists.
                HandlerHolder.trumpetService.obtainMessage(9).sendToTarget();
            }
        } else {
            // Without section 36, trumpet is on and these six default replies are offered.
            trumpetResponceArray = new JSONArray();
            trumpetResponceArray.put("Noted");
            trumpetResponceArray.put("Ok");
            trumpetResponceArray.put("Sure");
            trumpetResponceArray.put("Roger that");
            trumpetResponceArray.put("Thank you");
            trumpetResponceArray.put("👍");
            isTrumpetEnabled = true;
        }
        /**
         * Encryption key check
         * */
        if (encryptionType == 2) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkTheKeyAvailableOrNot();
                }
            }).start();
        }

        // If section 34 is missing, every MFA field keeps its previous value. Only
        // applied_for.mobile other than 1 resets them.
        if (permissionObj != null
                && permissionObj.has("34")
        ) {
            mfaPermissionObject = permissionObj.optJSONObject("34");
            JSONObject userObj = permissionObj.optJSONObject("34").optJSONObject("user");
            JSONObject typeObj = userObj.optJSONObject("type");
            JSONObject timeoutObj = userObj.optJSONObject("timeout");
            if (userObj.optJSONObject("applied_for").optInt("mobile") == 1) {
                USER_MFA_SESSION_MOBILE = true;
                USER_MFA_SESSION_TIME_OUT_ENABLED = timeoutObj.optInt("enabled") == 1;
                // A running timer is cleared before the new timeout is stored, so it does not keep
                // counting on the old value.
                if (USER_MFA_SESSION_TIME_OUT != timeoutObj.optInt("value") && isStartedMFATimer) {
                    clearTheMFATimer();
                }
                USER_MFA_SESSION_TIME_OUT = timeoutObj.optInt("value");
                USER_MFA_TYPE = typeObj.optInt("value");
                USER_MFA_PIN_DIGITS = typeObj.optInt("pin_digits");
                USER_MFA_OFFLINE_MODE = typeObj.optInt("pin_validation");
                // The timer is started through the main looper because this method can run on the
                // worker thread started with conditionTherad.
                if (!isStartedMFATimer) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            setTheTimerforMFA();
                        }
                    });
                }
                // The server check for PIN types 1 and 7 is skipped once MFA_PIN_SET is cached
                // true, and also while offline.
                if ((USER_MFA_TYPE == 1 || USER_MFA_TYPE == 7) && !sharedPreferences.getBoolean("MFA_PIN_SET", false) && Helper.getConnectivityStatus(getApplicationContext())) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            checkThePinStatus();
                        }
                    }).start();
                }
            } else {
                USER_MFA_SESSION_MOBILE = false;
                USER_MFA_SESSION_TIME_OUT_ENABLED = false;
                USER_MFA_SESSION_TIME_OUT = 0;
                USER_MFA_TYPE = -1;
                USER_MFA_PIN_DIGITS = -1;
                USER_MFA_OFFLINE_MODE = 0;
                if (isStartedMFATimer) {
                    clearTheMFATimer();
                }
            }
        }

        if (HandlerHolder.conversationHandler != null) {
            HandlerHolder.conversationHandler.obtainMessage(27).sendToTarget();
        }
    }

    /**
     * Stores the PIN only on a successful response. A failure leaves any stored PIN untouched.
     */
    private void getThePinValidation(JSONObject responceObj) {
        try {
            if (responceObj != null && responceObj.optBoolean("success")) {
                sharedPreferences.edit().putString("MFA_PIN", responceObj.optString("pin")).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkThePinStatus() {
        try {
            JSONObject jobj = new JSONObject();
            jobj.put("type", "user");
            checkPinSetApi(ApiHelper.getInstance().requestServer(getApplicationContext(), jobj, Api.ApiIsMFASet()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed response leaves MFA_PIN_SET false, so the next permission update asks again. When
     * the server reports no PIN set, the timer is cleared and the MFA page opened.
     */
    private void checkPinSetApi(JSONObject body) {
        if (body != null && body.optBoolean("success")) {
            sharedPreferences.edit().putBoolean("MFA_PIN_SET", body.optBoolean("set")).apply();
            if (!body.optBoolean("set")) {
                clearTheMFATimer();
                openTheMFAPage();
            }
        }
    }

    private void openTheMFAPage() {
        // The MFA page opens only for a logged-in user.
        if (sharedPreferences.getBoolean("loginStatus", false)) {
            Navigation
                    .getInstance()
                    .openMFA(
                            this,
                            mfaPermissionObject.toString(),
                            true,
                            true
                    );
        }
    }

    /**
     * Mode 0 follows an empty server path. On success it writes server.conf, but only with storage
     * permission and when checkFileContent is false. Mode 1 is a recheck that just marks the
     * server reachable. Any failure or null reply clears isServerChecked. After 500 ms, the server
     * input page opens if the user is logged out and the app is in the foreground.
     */
    private void pingserverRequest(JSONObject jObj, int api) {
        try {
            if(jObj!=null&&jObj.optBoolean("success")){
                if(api==0) {
                    if (Helper.getInstance().checkStoragePermissions(getApplicationContext())) {
                        if (!Helper.getInstance().checkFileContent()) {
                            /**
                             * Store The Data Into File
                             * */
                            storeTheDataIntoFile("http://chat-server.example");
                        }
                    }
                }else{
                    isServerChecked = true;
                }
            }else{
                isServerChecked = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try{
                            Thread.sleep(500);
                            if(!sharedPreferences.getBoolean("loginStatus",false)) {
                                if (Helper.getInstance().isAppForground(getApplicationContext())) {
                                    Navigation
                                            .getInstance()
                                            .openServerInputPage(getApplicationContext());
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                }).start();

            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Truncates server.conf with PrintWriter, then appends the link, so the file ends up holding
     * only the link. Close errors after a failed write are thrown out of the finally block and end
     * up in the outer catch, skipping the steps after it.
     */
    private void storeTheDataIntoFile(String link) {
        try {
            File servGetDir = FileFormatHelper.getInstance().getServerConnectDir();
            if (servGetDir != null) {
                File getFile = new File(servGetDir, "server.conf");
                if (!getFile.exists())
                    getFile.createNewFile();
                if (getFile.exists()) {

                    PrintWriter pw = new PrintWriter(getFile);
                    pw.print("");
                    pw.close();


                    FileWriter fw = null;
                    BufferedWriter bw = null;
                    try {

                        fw = new FileWriter(getFile.getAbsoluteFile(), true);
                        bw = new BufferedWriter(fw);
                        bw.write(link);


                    } catch (Exception e) {

                        e.printStackTrace();

                    } finally {

                        if (bw != null)
                            bw.close();

                        if (fw != null)
                            fw.close();

                    }
                    // These steps run only when the writer block did not throw.
                    isServerChecked = true;


                    LOCAL_CONFIG_PATH = link;
                    // The login model is fetched only when the permission data has not supplied
                    // one.
                    if (loginModelArray == null || loginModelArray.length() == 0) {
                        callTheloginModelAPi();
                    }
                    // callCount goes from 0 to 1 only while logged in. The device ID is therefore
                    // sent at most once per instance, and a logged-out call leaves it to a later
                    // one.
                    if (callCount == 0) {
                        if (sharedPreferences.getBoolean("loginStatus", false)) {
                            storeFcmDeviceId();
                            callCount = 1;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks for server.conf in the server connect directory. An empty path or the text "null"
     * leads to ping mode 0, which may write the file. Otherwise, in the foreground and online the
     * login model is fetched. If not, permissions are re-applied on a lower-priority thread. Ping
     * mode 1 then rechecks the server.
     */
    private void getTheServerApi() {
        /**
         * Get The Server Path
         * */
        File servGetDir = FileFormatHelper.getInstance().getServerConnectDir();
        if (servGetDir != null) {
            File outFiles[] = servGetDir.listFiles();
            for (int i = 0; i < outFiles.length; i++) {
                if (outFiles[i].getName().equals("server.conf")) {
                    // Lines are joined with no separator, so "a" and "b" on two lines give "ab".
                    StringBuilder text = new StringBuilder();
                    try {
                        BufferedReader br = new BufferedReader(new FileReader(outFiles[i]));
                        String line;
                        while ((line = br.readLine()) != null) {
                            text.append(line);
                        }
                        br.close();
                    } catch (IOException e) {
                        // whatever was read so far is used as the path
                    }
                    // After an IOException, whatever was read so far still becomes the path, which
                    // may be "".
                    LOCAL_CONFIG_PATH = text.toString();
                    // The gallery service starts whether or not a path was found.
                    startTheGallaryService();
                    if (LOCAL_CONFIG_PATH == null || LOCAL_CONFIG_PATH.trim().isEmpty() || LOCAL_CONFIG_PATH.trim().equals("null")) {
                        pingToServer(0);
                    } else {
                        if (Helper.getInstance().isAppForground(getApplicationContext()) && Helper.getConnectivityStatus(getApplicationContext())) {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    callTheloginModelAPi();
                                }
                            }).start();
                        } else {
                            // One below normal priority, so re-applying permissions yields to the
                            // foreground work.
                            Thread t = new Thread(conditionTherad);
                            t.setPriority(Thread.NORM_PRIORITY - 1);
                            t.start();
                        }
                        if (callCount == 0) {
                            if (sharedPreferences.getBoolean("loginStatus", false)) {
                                storeFcmDeviceId();
                                callCount = 1;
                            }
                        }
                        pingToServer(1);
                    }
                }
            }
        }
    }

    /**
     * context and sharedPreferences must already be set. The users and conversation tables and
     * every loginStatus check read them. Each table is fetched only while its field is still null.
     */
    private void intializeTables() {
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(context);
        }
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(context);
        }
        if (groupsTable == null) {
            groupsTable = GroupsTable.getInstance(getApplicationContext());
        }
        if (planTable == null) {
            planTable = PlanTable.getInstance(getApplicationContext());
        }
        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(getApplicationContext());
        }
        // Any leftover plan data is replaced with a new empty array. A null value stays null.
        if (planandFeaturesArray != null && planandFeaturesArray.length() > 0) {
            planandFeaturesArray = new JSONArray();
        }
        try {
            // The JSON uses single quotes, which org.json's parser accepts. It maps a category
            // name to its extensions. Some extensions are listed under more than one category, for
            // example xls and xlsx under Documents and Spreadsheets. If parsing fails, the field
            // keeps its previous value, which is null on first run.
            FILEDECK_FILTER_FILE_TYPE_REGEXP = new JSONObject("{'Photos': ['jpg','png','jpeg','svg','webp','bmp','gif','tiff','heif','tif','jfif','ico','icns'],\n            'PDFs': ['pdf','epub'],\n            'Documents': ['doc','docx','odt','xls','xlsx','txt','rtf','dot','docm','ott','1st','600','602','abw','acl','ami','ans','asc','aww','cwk','dita','dotx','dwd','egt','ezw','fdx','hwp','hwpml','log','lwp','mbp','md','me','mcw','mobi','nb','nbf','neis','nt','nq','odm','odoc'],\n            'Spreadsheets': ['csv','xls','ods','ots','fods','uos','xlsx','xlt','dif','xlsm','spreadsheetml.sheet'],\n            'Presentations': ['ppt','pptx','afp','odp','otp','odg','uop','ppxs','potm','pps','pot','ppxs','pptm','key','keynote','nb','nbp','pez','prz','sdd','shf','show','shw','slp','sspss','sti','sxi','thmx','watch'],\n            'Audio': ['mp3','wav','midi','3ga','aa','aa3','aac','aax','abc','ac3','acd','acm','act','adg','adts','afc','ahx','aif','aifc','al','amr','amz','aob','apc','ape','apf','atrac','au','avr','awb','bap','bmw','caf','cda','cfa','cidb','cpr','cwp','dac','dcf','dcm','dct','dfc','dig','dsm','dss','dts','dtshd','dvf','efa','enc','f64','fl','flac','flp','fst','g726','gsm','iklax','imw','imy','its','ivc','kar','kfn','koe','koz','m3u','m3u8','m4a','m4b','m4p','m4r','ma1','mid','mmf','mpa','mpc','odm','oga','ogg','oma','omg','omx','ots','pla','raw','wma'],\n            'Videos': ['264','3g2','3gp','3mm','3p2','60d','aaf','aec','aep','aepx','ajp','am4','amv','arf','arv','asd','avd','avi','ax','bdmv','bik','d2v','d3v','dav','divx','dlx','dpg','dvm','dvr','dvx','evo','f4v','gvi','m1pg','m21','m2t','m2v','m4e','m4u','m4v','mj2','mjp','mk3d','mkv','moi','mov','mp21','mp4','mp4v','mpeg','mpg','mpg2','ogv','webm','wp3','flv','wmv','3gp'],\n            'Archive': ['002','7z','7zip','a','a00','ace','adz','ain','alx','alz','apk','app','apz','ar','arc','arj','aswcs','atn','ba','bh','bix','boo','bundle','bz','bz2','bzip','bzip2','car','cbr','cbz','ceb','cpio','cpt','dar','dd','deb','dgc','dist','efw','emz','etc','gzi','j','jgz','mpkg','nsis','package','pzip','ro','rar','rpm','taf','tar','wba','z','zoo','zip','zipx'],\n            'Database': ['4db','4dd','4dindy','4dindx','4dr','accdb','accde','adt','apr','box','chml','daf','dat','db','dbf','dta','egt','ess','eap','fdb','fdb','fp','fp3','frm','gdb','gtable','ldb','mda','mdb','adp','mde','mdf','myd','myi','odb','ora','pdb','pdi','sql','rec','rel','rin','sdb','sdf','sqlite','udl','wdb','wmdb'],\n            'XML': ['xml','3dxml','dbk','stw','sxw','xps','ifx','gpx','kml','mm','sxd','sxm','xslt','ps1xml','xspf','stc','sxc','atom','kprx','rss','xmc'],\n            'HTML': ['html','htm','phtml'],\n            'Fonts': ['ttf','otf','woff','ttc','dfont','sfd'],\n            'Programming': ['php','js','css','java','jsx','jsp','asp','aspx','py','cpp','c','class','json','cgi','pl','cs','h','sh','swift','vb','adb','ads','applescript','as','bat','bas','btm','cmd','coffee','egt','est','erb','hta','ijs','ipynb','jsfl','kt','lua','m','mrc','nuc','nud','nut','pm','ps1','pyc','pyo','r','rb','red','rs','sb2','scpt','sdl','sh','tcl','tns','vbs','xcode','gradle','yaml','dll','phar','pug','jade','ejs','as','actionscript','cf','cfm','cc','cp','cpp','md','markdown','m','pas','diff','patch','erl','groovy','perl','python','rb','ruby','scala','sql','vb','xhtml','xslt','html','rss','atom','xml','nsh','htaccess','log']}");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Everything that reads per-user data runs only when loginStatus is true.
        if (AppSocket.sharedPreferences.getBoolean("loginStatus", false)) {
            boolean myServiceRunning = false;
            // The class checked matches the SDK level, so the check looks at the service variant
            // that can actually be running. Attachment progress rows are only updated when that
            // service is not in the foreground.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
                myServiceRunning= Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);
            }
            else{
                myServiceRunning= Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);

            }            if(!myServiceRunning){
                updateTheUnreadAttachmnetData();
            }
            fetchTheDataFromDb();
            checkPlanAndUpdateStatus(null);
        }
        // This runs off the calling thread, so loginStatus is read again when it starts.
        // Zero-message attachments are deleted before offline messages are sent.
        Thread sendOfflineMessagesThread = new Thread(new Runnable() {
            @Override
            public void run() {
                if(AppSocket.sharedPreferences.getBoolean("loginStatus", false)){
                    conversationTable.checkAndDeleteTheZeroMessageAttachments();
                    sendMessageToServer(0);
                }
            }
        });
        sendOfflineMessagesThread.start();
        // The offline-message fetch needs both a login and connectivity, and it is further
        // throttled inside callTheOfflineMessages.
        if (AppSocket.sharedPreferences.getBoolean("loginStatus", false) && Helper.getConnectivityStatus(getApplicationContext())) {
            callTheOfflineMessages();
        }

        regularTypeface = TypeFaceProvider.getTypeFace(getApplicationContext(), "font/Poppins-Regular.ttf");
        italicTypeface = TypeFaceProvider.getTypeFace(getApplicationContext(), "font/Poppins-LightItalic.otf");
        // These are reread on every initialization and fall back to "" when a key is absent.
        AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
        AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
        AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
        AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");
        AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
        AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
        AWS_REGION = sharedPreferences.getString("aws_region", "");
        try {
            String files = readFromFile(getApplicationContext());
            // countryArray is only replaced when the resource text is non-blank and not the
            // literal "null". Otherwise it keeps its current value.
            if (files != null && !files.trim().isEmpty() && files.trim().equals("null") == false)
                countryArray = Helper.stringToJsonArray(files);
            IntentFilter localIntentFilter = new IntentFilter();
            localIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
            localIntentFilter.addAction("android.net.wifi.WIFI_STATE_CHANGED");
            registerReceiver(new NetworkListnerReceiver(), localIntentFilter);

            BluetoothHeadsetBroadcastReceiver mBluetoohHeadsetReceiver = new BluetoothHeadsetBroadcastReceiver();
            IntentFilter mIntentFilterr = new IntentFilter();
            mIntentFilterr.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            mIntentFilterr.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            mIntentFilterr.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            mIntentFilterr.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            registerReceiver(mBluetoohHeadsetReceiver, mIntentFilterr);


            IntentFilter noisyFilter = new IntentFilter();
            noisyFilter.addAction(AudioManager.RINGER_MODE_CHANGED_ACTION);
            noisyFilter.addAction("android.media.VOLUME_CHANGED_ACTION");
            registerReceiver(new BecomingNoisyReceiver(), noisyFilter);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // The session declares the play, pause, play-pause, stop, skip and fast-forward
                // actions in a playing state at position 0 and speed 1.0, and callback handles
                // them.
                MediaSession session = new MediaSession(context, context.getPackageName());
                session.setPlaybackState(new PlaybackState.Builder()
                        .setActions(
                                PlaybackState.ACTION_PLAY | PlaybackState.ACTION_STOP |
                                        PlaybackState.ACTION_PAUSE | PlaybackState.ACTION_PLAY_PAUSE |
                                        PlaybackState.ACTION_SKIP_TO_NEXT | PlaybackState.ACTION_SKIP_TO_PREVIOUS |
                                        PlaybackState.ACTION_FAST_FORWARD)
                        .setState(PlaybackState.STATE_PLAYING, 0, 1.0f, SystemClock.elapsedRealtime())
                        .build());
                session.setCallback(callback);
            }
            // The receivers only see later headset changes, so a headset already connected at
            // startup is recorded here.
            boolean blueToothStatus = Helper.isBluetoothHeadsetConnected();
            if(blueToothStatus){
                Helper.blueToothOn=true;
                Helper.bluetoothDeviceConnected=true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void fetchAllContacts(String searchTxt) {
        boolean canAddContacts = permissionTable.getThePermissionStatus(2, AppSocket.loginUserID, 1);
        // The whole contact list is replaced, not merged.
        allContcts = usersTable.getAllContacts(true, loginUserID, searchTxt, canAddContacts);
    }

    private void callTheOfflineMessages() {
        // Calls closer than 6000 ms apart are dropped. For example, a last call at 10,000 ms and a
        // new one at 14,500 ms gives a diff of 4,500, so nothing runs. elapsedRealtime ignores
        // wall-clock changes.
        long diff = SystemClock.elapsedRealtime() - lastCallOffline;
        if (diff < 6000)
            return;
        // The timestamp is taken before the start attempt, so a failed start still blocks retries
        // for six seconds.
        lastCallOffline = SystemClock.elapsedRealtime();
        try {
            // From API 26 the work is enqueued instead of started as a background service.
            // startService can throw IllegalStateException when the app may not start one, and the
            // catch keeps startup going.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                ServiceOfflineMesssagesOreo.enqueueWork(getApplicationContext(), new Intent());
            else
                startService(new Intent(getApplicationContext(), ServiceOfflineMesssages.class));
        } catch (IllegalStateException ex) {
            ex.printStackTrace();
        }
    }

    private void updateTheUnreadAttachmnetData() {
        conversationTable.updateAttachmnetProgressData();
    }

    /**
     * The token arrives asynchronously. A failure is only logged, with no retry. The update thread
     * starts only when the device is online and the token is non-blank and not the literal "null".
     */
    public void storeFcmDeviceId() {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(" failed ", "Fetching FCM registration token failed", task.getException());
                                return;
                            }
                            device_fcm_token = task.getResult();
                            boolean connectionStatus = Helper.getConnectivityStatus(getApplicationContext());
                            if (connectionStatus && device_fcm_token != null && !device_fcm_token.trim().isEmpty() && !device_fcm_token.equals("null")) {
                                Thread updateTokenThread = new Thread(updateFcmId);
                                updateTokenThread.start();
                            }
                        }
                    });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void fetchTheDataFromDb() {
        // havingCondition is cached in a static field and rebuilt only when it is null, blank or
        // the literal "null".
        if (havingCondition == null || havingCondition.trim().isEmpty() || havingCondition.trim().equals("null")) {
            havingCondition = permissionTable.newHavingCondition(AppSocket.loginUserID);
        }
        String deviceName = Helper.getInstance().getDeviceName();
        // These names are matched with contains, so longer names holding them also match. On these
        // devices getTheList runs on a new thread. Everywhere else it runs on the calling thread.
        if (deviceName.contains("Samsung Galaxy S10+") || deviceName.contains("Samsung Galaxy Note10+") || deviceName.contains("Samsung Galaxy S20 Ultra 5G") || deviceName.contains("Samsung Galaxy Z Fold2 5G") || deviceName.contains("Google Pixel 3a XL")) {
            Thread getTheListThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    getTheList();
                }
            });
            getTheListThread.start();
        } else {
            getTheList();
        }
    }

    /**
     * Returns "" when the resource cannot be read.
     */
    private String readFromFile(Context context) {

        String ret = "";

        try {
            InputStream inputStream = context.getResources().openRawResource(R.raw.country_codes);

            if (inputStream != null) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                // readLine strips line breaks and the lines are joined with nothing between them.
                // That is harmless for JSON, but tokens split across lines get glued together.
                while ((receiveString = bufferedReader.readLine()) != null) {
                    stringBuilder.append(receiveString);
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return ret;
    }

    private void getTheworkspaceData(int from) {
        try {

            // This is a 1000 ms debounce. Inside the window the recent list is still reloaded when
            // it is null or holds at most one entry, so a burst of calls cannot leave it empty.
            long diff = SystemClock.elapsedRealtime() - mLastCallTimeMillis;
            if (diff < 1000) {
                if (AppSocket.recentlist == null || AppSocket.recentlist.size() <= 1) {
                    getTheRecentListMessages();
                }
                return;
            }
            // The timestamp only advances when a call gets past the debounce.
            mLastCallTimeMillis = SystemClock.elapsedRealtime();
            if (permissionTable == null) {
                permissionTable = PermissionTable.getInstance(getApplicationContext());
            }
            if (havingCondition == null || havingCondition.trim().isEmpty() || havingCondition.trim().equals("null")) {
                havingCondition = permissionTable.newHavingCondition(AppSocket.loginUserID);
            }
            getTheRecentListMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Any exception, including one from the server request, is logged and the payload is not
     * processed.
     */
    private void getThePublicAndEncrypt(JSONObject objectData) {
        try {
            JSONObject rqstObject = new JSONObject();
            rqstObject.put("entity_id", objectData.optString("entityID"));
            rqstObject.put("entity_type", objectData.optString("entityType"));
            JSONObject object = ApiHelper.getInstance().requestServer(getApplicationContext(), rqstObject, Api.ApiGetPublickey());
            getThePublicKey(object, objectData);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * A null response, a false success flag, or a blank or "null" public_key all leave everything
     * unchanged.
     */
    private void getThePublicKey(JSONObject object, JSONObject plaintextObject) {
        if (object != null) {
            Boolean isSuccess = object.optBoolean("success");
            if (isSuccess == true) {
                if (object.optString("public_key") == null || object.optString("public_key").trim().isEmpty() || object.optString("public_key").trim().equals("null")) {
                } else {
                    UsersTable table = UsersTable.getInstance(getApplicationContext());
                    // The key is stored before the encrypt or decrypt call below runs.
                    table.updatePublicKey(object.optString("public_key"), object.optString("entity_id"), object.optInt("entity_type"));
                    if (plaintextObject != null) {
                        // 0 asks for encryption, anything else for decryption
                        if (plaintextObject.optInt("encryptOrdecrypt") == 0) {
                            // The encrypt call keeps the key's data; the texts that waited for the key go out.
                            Helper.getInstance().cryptLibEncryptMessage(plaintextObject.optString("plainText"), plaintextObject.optString("key"), plaintextObject.optInt("entityType"), plaintextObject.optString("entityID"));
                            checkAndSentTheUserUnsentMessages(plaintextObject.optString("entityID"));
                        } else {
                            String decryptedMessage = Helper.getInstance().cryptLibDecryptMessage(plaintextObject.optString("plainText"), plaintextObject.optString("key"), plaintextObject.optInt("entityType"), plaintextObject.optString("entityID"), plaintextObject.optInt("message_type"), plaintextObject.optString("message_id"));
                            // optInt gives 0 for a message_id that is not a number, so such an id
                            // also passes the below-20 test and gets its row updated.
                            if (plaintextObject.optString("message_id") != null && !plaintextObject.optString("message_id").trim().isEmpty() && !plaintextObject.optString("message_id").trim().equals("null") && plaintextObject.optInt("message_id") < 20) {
                                conversationTable.updateTheMesageByMessageId(plaintextObject.optString("message_id"), decryptedMessage);
                            }
                        }
                    }
                }
            }
        }
    }


    private void saveAndSendTheConfNoticationReply(JSONObject dataObject) {
        try {
            JSONObject message = new JSONObject();
            Calendar calendar = Calendar.getInstance();
            // SimpleDateFormat's S is milliseconds, and six letters only zero-pad it. So 12:30:05
            // plus 45 ms formats as 12:30:05.000045, not as microseconds.
            SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String formatted = format1.format(calendar.getTime());
            message.put("message_type", 0);
            message.put("message_id", 0);
            message.put("is_forward", 0);
            message.put("is_forkout", 0);
            message.put("sender_id", loginUserID);
            message.put("receiver_id", "");
            message.put("attachment", "");
            message.put("is_reply", 0);
            message.put("original_message_id", 0);
            message.put("is_sync", 0);
            message.put("is_read", 0);
            message.put("is_delivered", 0);
            message.put("created_at", formatted);
            message.put("updated_at", formatted);
            message.put("entity", 2);
            message.put("member_name", sharedPreferences.getString("user_f_name", ""));
            message.put("member_color", "#FFFFFF");
            message.put("read_receipt_users", "");
            message.put("read_receipt_status", 0);
            message.put("status", 1);
            message.put("is_group", 1);
            // device_id and uuid_number are concatenated. The emitted copy below builds the same
            // value, so the local and sent messages carry one id.
            message.put("android_dev_msg_id", sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""));
            message.put("message", dataObject.optString("message"));
            // The local copy is appended before any send attempt, so it stays in the list even
            // when offline.
            cattleCallConversationArray.put(message);
            try {
                boolean connectionStatus = Helper.getConnectivityStatus(getApplicationContext());
                if (connectionStatus && mSocket != null && mSocket.connected()) {
                    JSONObject messageObject = new JSONObject();
                    messageObject.put("sender_id", loginUserID);
                    messageObject.put("receiver_id", "");
                    messageObject.put("message", dataObject.optString("message"));
                    messageObject.put("message_type", 0);
                    messageObject.put("attachment", "");
                    messageObject.put("status", 1);
                    messageObject.put("platform", 3);
                    messageObject.put("android_dev_msg_id", sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""));
                    messageObject.put("entity", 2);
                    mSocket.emit("send_message", messageObject);
                } else if (connectionStatus && mSocket != null && mSocket.connected() == false) {
                    mSocket.connect();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Connectivity is checked again here. message_read also needs Helper.socket_conneted
            // to be true.
            boolean connectionStatus = Helper.getConnectivityStatus(getApplicationContext());
            if (connectionStatus && mSocket != null && mSocket.connected() && Helper.socket_conneted) {
                JSONObject dataobjectSync = new JSONObject();
                dataobjectSync.put("receiver_id", loginUserID);
                dataobjectSync.put("group_id", "");
                dataobjectSync.put("is_group", 1);
                mSocket.emit("message_read", dataobjectSync);
            }
            // This runs whether or not anything was emitted.
            updateAllConfReceiverMessages();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }



    private void updateTheReadReceiptItem(JSONObject data){
        try {

            // Clears the read-receipt count of the first row matching both entity id and entity
            // type.
            if(recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    if (recentlist.get(i).getEntityId() != null && recentlist.get(i).getEntityId().equals(data.optString("entity_id"))
                            && recentlist.get(i).getEntityType() == data.optInt("entity_type")) {
                        recentlist.get(i).setUnreadReadReceiptCount(0);
                        break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateAllConfReceiverMessages(){
        try {
            if(cattleCallConversationArray != null && cattleCallConversationArray.length() > 0){
                for (int i = 0; i < cattleCallConversationArray.length(); i++) {
                    // Only entries with a non-empty sender_id that are still unread are marked
                    // delivered and read.
                    if(!cattleCallConversationArray.optJSONObject(i).optString("sender_id").equals("") && cattleCallConversationArray.optJSONObject(i).optInt("is_read") == 0) {
                        cattleCallConversationArray.optJSONObject(i).put("is_delivered", 1);
                        cattleCallConversationArray.optJSONObject(i).put("is_read", 1);
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateTheEditMessageItem(JSONObject conObj){
        if(recentlist != null && recentlist.size() > 0){
            for (int i = 0; i < recentlist.size(); i++) {
                if (recentlist.get(i).getMessageId() != null && recentlist.get(i).getMessageId().equals(conObj.optString("message_id"))) {
                    recentlist.get(i).setMessage(conObj.optString("message"), conObj.optInt("message_type"));
                    recentlist.set(i, recentlist.get(i));
                    break;
                }
            }
        }
    }

    private void updateTheRespondLaterItem(JSONObject data){
        try {

            if(recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    if (recentlist.get(i).getEntityId() != null && recentlist.get(i).getEntityId().equals(data.optString("entity_id"))
                            && recentlist.get(i).getEntityType() == data.optInt("entity_type")) {
                        // A missing "count" sets the count to 0.
                        recentlist.get(i).setUnreadReadReceiptCount(data.optInt("count"));
                        break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateTheDeleteItem(History history){
        boolean isFound = false;
        try {

            if(history != null && recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    if (recentlist.get(i).getEntityType() == (history.getEntityType()) && recentlist.get(i).getEntityId().equals(history.getEntityId())) {
                        isFound = true;
                        recentlist.set(i, history);
                        break;
                    }
                }
            }

            // Sorting is done only after a replacement and relies on History's natural ordering.
            if(isFound && recentlist != null && recentlist.size() > 0) {
                Collections.sort(recentlist);
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateTheSeenObject(JSONObject conObj){
        try {
            if(conObj != null && recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    if (recentlist.get(i).getEntityId() != null && recentlist.get(i).getEntityId().equals(conObj.optString("entity_id"))
                            && recentlist.get(i).getEntityType() == (conObj.optInt("entity_type"))) {
                        recentlist.get(i).setUnreadCount(0);
                        break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void deleteTheListItemAfterDeleteGroup(JSONObject data){
        try {
            if(recentlist != null && recentlist.size() > 0){
                for (int i = 0; i < recentlist.size(); i++) {
                    // optString returns an empty string for a missing key, so a blank entity_id
                    // never removes a row. Only the first match is removed.
                    if (data.optString("entity_id") != null && !data.optString("entity_id").trim().isEmpty() &&
                            data.optString("entity_id").equals(recentlist.get(i).getEntityId())) {
                        recentlist.remove(i);
                        break;
                    }
                }
            }

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void updateTheView(JSONObject conObj){
        if(conObj != null && recentlist != null && recentlist.size() > 0){

            try {

                String senderId = conObj.optString("sender_id");
                String entityId = conObj.optString("receiver_id");
                String entityID = "";
                // Sender equal to receiver means a conversation with oneself, keyed by
                // loginUserID. Otherwise the key is whichever side is not the login user. If
                // neither side matches, entityID stays empty and only a row with an empty entity
                // id can match.
                if(senderId.trim().equals(entityId)){
                    entityID = loginUserID;
                }else if(senderId != null && senderId.trim().equals(loginUserID.trim())){
                    entityID = entityId;
                }else if(entityId != null && entityId.trim().equals(loginUserID.trim())){
                    entityID = senderId;
                }

                for (int i = 0; i < recentlist.size(); i++) {

                    if (recentlist.get(i).getEntityId() != null && recentlist.get(i).getEntityType() == conObj.optInt("entity_type")
                            && recentlist.get(i).getEntityId().equals(entityID)) {

                        // Match first on the server message id, then on the local id. A null
                        // lookup result does not break, so later rows are still checked. A row
                        // with status 0 is left as it is, but the loop still stops.
                        if (recentlist.get(i).getId() != null && recentlist.get(i).getMessageId() != null &&
                                recentlist.get(i).getMessageId().trim().equals(conObj.optString("message_id"))) {
                            History mHistory = conversationTable.getRecentMessageByIdD(conObj.optLong("local_id"),
                                    false, recentlist.get(i).getEntityId(), loginUserID);
                            if(mHistory != null){
                                if(mHistory.getStatus() != 0) {
                                    recentlist.get(i).setIsSync(mHistory.getIsSync());
                                    recentlist.get(i).setIsDelivered(mHistory.getIsDelivered());
                                    recentlist.get(i).setIsRead(mHistory.getIsRead());
                                    recentlist.get(i).setisOrangeMember(recentlist.get(i).isOrangeMember());
                                    recentlist.set(i, recentlist.get(i));
                                }
                                break;
                            }
                        } else if (recentlist.get(i).getId() != null &&
                                recentlist.get(i).getId().trim().equals(conObj.optString("local_id"))) {
                            History mHistory = conversationTable.getRecentMessageByIdD(conObj.optLong("local_id"),
                                    false, recentlist.get(i).getEntityId(), loginUserID);
                            if(mHistory != null){
                                if(mHistory.getStatus() != 0) {
                                    recentlist.get(i).setIsSync(mHistory.getIsSync());
                                    recentlist.get(i).setIsDelivered(mHistory.getIsDelivered());
                                    recentlist.get(i).setIsRead(mHistory.getIsRead());
                                    recentlist.set(i, recentlist.get(i));
                                }
                                break;
                            }
                        }
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    private void newmsageAddInApp(final long localId, final boolean isPeer, String entityId) {
        try {

            History history = conversationTable.getRecentMessageById(localId,
                    isPeer, loginUserID);

            boolean isFound = false;

            if(history != null){
                if(recentlist != null && recentlist.size() > 0){
                    for (int i = 0; i < recentlist.size(); i++) {
                        if (recentlist != null && recentlist.get(i) != null && recentlist.size() > 0 &&
                                recentlist.get(i).getEntityId() != null && history.getEntityId() != null &&
                                history.getEntityId().equals(recentlist.get(i).getEntityId()) && history.getEntityType() == (recentlist.get(i).getEntityType())){
                                isFound = true;
                                // Moving the updated conversation to index 0 keeps the list
                                // newest-first without a full sort. A row already at index 0 is
                                // replaced in place.
                                if(i == 0){
                                    recentlist.set(0, history);
                                }else {
                                    recentlist.remove(i);
                                    recentlist.add(0, history);
                                }
                                break;
                        }
                    }
                }

                if(HandlerHolder.applicationHandler != null) {
                    JSONObject mObj = new JSONObject();
                    mObj.put("user_id", history.getEntityId());
                    mObj.put("entity_type", history.getEntityType());
                    HandlerHolder.applicationHandler.obtainMessage(7, mObj).sendToTarget();
                }
            }

            // The whole list is reloaded only when no row for this entity exists. isloading stops
            // this while getTheList is already filling the list.
            if(!isFound && !isloading && HandlerHolder.applicationHandler != null) {
                HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Any non-null payload triggers a full reload on a background thread.
     */
    private void updateTheListAfterPermissionUpdate(JSONObject data){
        if(data != null) {
            getTheRecentListMessages();
        }
    }

    public void updateMessage(History history){
        // The caller returns before the list changes. A row is replaced only when entity type,
        // entity id and trimmed local id all match.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    for (int i = 0; i < recentlist.size(); i++) {
                        if (recentlist.get(i) != null && recentlist.get(i).getId() != null &&
                                String.valueOf(recentlist.get(i).getEntityType()) != null &&
                                recentlist.get(i).getEntityType() == (history.getEntityType()) &&
                                recentlist.get(i).getEntityId().equals(history.getEntityId())){
                            if(recentlist.get(i).getId() != null && recentlist.get(i).getId() != null &&
                                    recentlist.get(i).getId().trim().equals(history.getId())) {
                                recentlist.set(i, history);
                                break;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void removeUser(History history){
        // Runs on its own thread and removes only the first row whose entity type, entity id and
        // trimmed local id match.
        new Thread(new Runnable(){
            @Override
            public void run() {
                try {
                    for (int i = 0; i < recentlist.size(); i++) {
                        if (recentlist.get(i) != null && recentlist.get(i).getId() != null &&
                                String.valueOf(recentlist.get(i).getEntityType()) != null &&
                                recentlist.get(i).getEntityType() == (history.getEntityType()) &&
                                recentlist.get(i).getEntityId().equals(history.getEntityId())){
                            if(recentlist.get(i).getId() != null && recentlist.get(i).getId() != null &&
                                    recentlist.get(i).getId().trim().equals(history.getId())) {
                                recentlist.remove(i);
                                break;
                            }
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        }).start();
    }

    private void getTheRecentListMessagesAfterSync(){
        try {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        getTheListAfterSync();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getTheRecentListMessages(){
        try {
            new Thread(new Runnable(){
                @Override
                public void run() {
                    try {
                        getTheList();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void getTheListAfterSync(){
        if(recentlist == null){
            recentlist = new ArrayList<>();
        }else {
            recentlist.clear();
            // Clearing before replacing also empties the old list object for anyone still holding
            // that reference.
            recentlist = new ArrayList<>();
        }
        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(getApplicationContext());
        }
        // The condition is computed once and then cached in the static field. The literal "null"
        // string counts as unset.
        if(havingCondition == null || havingCondition.trim().isEmpty() || havingCondition.trim().equals("null")) {
            havingCondition = permissionTable.newHavingCondition(loginUserID);
        }
        // A blank or literal "null" login id skips the query, leaving the list empty. The UI
        // handler is still notified.
        if(loginUserID != null && !loginUserID.trim().isEmpty() && !loginUserID.trim().equals("null")) {

            // The list was just recreated, so its size is always 0 and 0 is passed as the first
            // argument.
            recentlist = conversationTable.getRecentList(recentlist.size(), false, 1,
                    loginUserID, havingCondition);
        }
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(15).sendToTarget();
        }
    }
    private void getTheList(){

        try {

            SharedPreferences mPrefs = sharedPreferences;
            if(mPrefs.getBoolean("loginStatus", false)) {
                unitID = usersTable.getTheUnitId(loginUserID);
                showUnitIcon = usersTable.getTheCountOfunitsUser();
            }

            // Skip reloads requested within 1.5 seconds of the previous one
            if (SystemClock.elapsedRealtime() - mLastClickTimeLastSyncs < 1500) {
                return;
            }
            // The timestamp moves only when a reload goes ahead. The unit lookups above still run
            // on throttled calls. With the initial value 0, the first call passes once the device
            // has been up longer than 1500 ms.
            mLastClickTimeLastSyncs = SystemClock.elapsedRealtime();

            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(context);
            }

            if(recentlist == null){
                recentlist = new ArrayList<>();
            }else {
                recentlist.clear();
                recentlist = new ArrayList<>();
            }
            // newmsageAddInApp reads this flag while the list is loading here.
            isloading = true;
            if (permissionTable == null) {
                permissionTable = PermissionTable.getInstance(getApplicationContext());
            }
            if(loginUserID != null && !loginUserID.trim().isEmpty() && !loginUserID.trim().equals("null")) {
                if(havingCondition == null || havingCondition.trim().isEmpty() || havingCondition.trim().equals("null")) {
                    havingCondition = permissionTable.newHavingCondition(loginUserID);
                }

                recentlist = conversationTable.getRecentList(recentlist.size(), false, 1,
                        loginUserID, havingCondition);
            }
            isloading = false;
            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(38).sendToTarget();
            }
            // Contacts load on a further thread using havingCondition as it stands when that
            // thread runs.
            new Thread(new Runnable(){
                @Override
                public void run() {
                    fetchAllContacts(havingCondition);
                }
            }).start();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds the socket once per process and only reconnects it on later calls. The activity id
     * and event handler are overwritten on every call, so the last caller receives events.
     */
    public Socket getSocket(String username, int activity, Handler mHandlerEvent) {
        // Preferences are loaded before getSocketObj runs, because getSocketObj reads
        // sharedPreferences at once and the field is null until first set.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", android.content.Context.MODE_PRIVATE);
        SOCKET_OPENED_ACTIVITY = activity;
        AppSocket.eventHandler = mHandlerEvent;
        if (mSocket == null) {
            mSocket = getSocketObj();
            if(mSocket != null){
                socketConnection();
                if (!mSocket.connected())
                    mSocket.connect();
            }
        } else if (!mSocket.connected()) {
            mSocket.connect();
        }
        return mSocket;
    }

    public Socket getSocketOn() {
        if (mSocket != null)
            return mSocket;
        return null;
    }

    public boolean isSocketConnected(){
        if(mSocket != null){
            return mSocket.connected();
        }
        return false;
    }

    public Socket getSocketObj() {
        try {

            if (mSocket == null) {

                // Without a stored login flag no socket is built, mSocket stays null and getSocket
                // skips socketConnection.
                if(sharedPreferences.getBoolean("loginStatus", false)) {

                    sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", android.content.Context.MODE_PRIVATE);
                    String token = sharedPreferences.getString("multidency_token", "");
                    sharedPreferences.getString("uuid_number", "");

                    try {
                        IO.Options opts = new IO.Options();
                        opts.reconnection = true;
                        String deviceName = android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL + " " + Build.VERSION.RELEASE;
                        // Only the websocket transport is offered, so there is no polling
                        // fallback.
                        opts.transports = new String[]{"websocket"};
                        opts.query = "token=" + token + "&device_name=" + deviceName + "&platform=3&is_background=0&at=" + sharedPreferences.getString("access_token", "");
                        String url = Api.SocketPath();
                        mSocket = IO.socket(url, opts);
                        if (!mSocket.connected())
                            mSocket.connect();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    }

                }
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return mSocket;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed in attachBaseContext, before classes from secondary dex files
        // are loaded.
        MultiDex.install(this);
    }

    /**
     * Starts the shared socket if it is not connected, then binds every server event name to its
     * listener field. Any exception, including a NullPointerException when mSocket was never
     * created, is only printed, and the remaining registrations are skipped.
     */
    public void socketConnection() {
        try {
            // Ignore repeated calls within 3 seconds
            if (SystemClock.elapsedRealtime() - mLastCalledTimeSocket < 3 * 1000) {
                return;
            }

            // The timestamp is taken before anything that can throw. A failed attempt, such as a
            // null mSocket caught below, still blocks further attempts for the next 3 s.
            mLastCalledTimeSocket = SystemClock.elapsedRealtime();
            // connect() is only issued when not already connected, but listener registration below
            // runs on every call that passes the throttle.
            if (!AppSocket.mSocket.connected()) {
                AppSocket.mSocket.connect();
            }
            AppSocket.mSocket.on(Socket.EVENT_CONNECT, onConnect);
            AppSocket.mSocket.on(Socket.EVENT_DISCONNECT, onDisconnect);
            AppSocket.mSocket.on(Socket.EVENT_CONNECT_ERROR, onConnectError);
            AppSocket.mSocket.on("receive_message", onReceiveMessage);
            AppSocket.mSocket.on("message_sending_error", errorWhileSendingMessage);
            AppSocket.mSocket.on("message_sent", onMessageSent);
            AppSocket.mSocket.on("message_read", onMessageRead);
            AppSocket.mSocket.on("message_delivered", onMessageDelivered);
            AppSocket.mSocket.on("group_created", onGrpupCreated);
            AppSocket.mSocket.on("group_updated", onGrpupUpdated);
            AppSocket.mSocket.on("typing", onTyping);
            AppSocket.mSocket.on("user_created", newuseradded);
            AppSocket.mSocket.on("get_user_last_seen", getusersLastSeen);
            AppSocket.mSocket.on("sync_offline_messages", offlineMessage);
            AppSocket.mSocket.on("logout", logout);
            AppSocket.mSocket.on("get_missing_messages", getmissingmessages);
            AppSocket.mSocket.on("user_unread_messages_count", all_users_unread_msgcount);
            AppSocket.mSocket.on("user_pic_updated", userpicupdate);
            AppSocket.mSocket.on("get_active_devices", getactivedevice);
            AppSocket.mSocket.on("account_verified", getaccountverified);
            AppSocket.mSocket.on("user_status_updated", userStatusUpdated);
            AppSocket.mSocket.on("signup_event", signupEvent);
            AppSocket.mSocket.on("register_event", registerEvent);
            AppSocket.mSocket.on("video_call_user", getvideoCall);
            AppSocket.mSocket.on("video_signal", getvideocallsignals);
            AppSocket.mSocket.on("video_call_permission", getVideocallPermission);
            AppSocket.mSocket.on("stop_video_call", stopVideoCall);
            AppSocket.mSocket.on("audio_call_user", getaudioCall);
            AppSocket.mSocket.on("audio_signal", getaudiocallsignals);
            AppSocket.mSocket.on("audio_call_permission", getaudiocallPermission);
            AppSocket.mSocket.on("stop_audio_call", stopaudioCall);
            AppSocket.mSocket.on("share_screen", getScreenShare);
            AppSocket.mSocket.on("sharing_signal", getScreenShareSignals);
            AppSocket.mSocket.on("screen_share_permission", getScreenSharePermission);
            AppSocket.mSocket.on("stop_screen_sharing", stopScreenShare);
            AppSocket.mSocket.on("join_video_call", joinVideoCall);
            AppSocket.mSocket.on("join_audio_call", joinAudioCall);
            AppSocket.mSocket.on("join_screen_sharing", joinScreenshareCall);
            AppSocket.mSocket.on("is_calling_screen_active", verifyengage);
            AppSocket.mSocket.on("new_online", newOnline);
            AppSocket.mSocket.on("new_offline", newOffline);
            AppSocket.mSocket.on("new_dnd", newdnd);
            AppSocket.mSocket.on("get_new_users_available_status", newuseravailablestatus);
            AppSocket.mSocket.on("status_option1", statusOptionOne);
            AppSocket.mSocket.on("status_option2", statusOptionTwo);
            AppSocket.mSocket.on("status_option3", statusOptionThree);
            AppSocket.mSocket.on("delete_message", deleteMessage);
            AppSocket.mSocket.on("delete_message_offline", deleteMessageOffline);
            AppSocket.mSocket.on("recall_message", recallMessage);
            AppSocket.mSocket.on("troopim_version_management", appversion_management);
            AppSocket.mSocket.on("init_private_chat", initprivateChat);
            AppSocket.mSocket.on("private_chat_permission", privateChatpermission);
            AppSocket.mSocket.on("end_private_chat", endprivateChat);
            AppSocket.mSocket.on("check_private_chat", checkprivateChat);
            AppSocket.mSocket.on("get_all_burnouts", getAllBunrnoutList);
            AppSocket.mSocket.on("init_location_tracking", initLocationTracking);
            AppSocket.mSocket.on("location_tracking_permission", locationTrackingPermission);
            AppSocket.mSocket.on("stop_location_tracking", stopLocationTracking);
            AppSocket.mSocket.on("location_tracking_signal", locationTrackingSignal);
            AppSocket.mSocket.on("check_location_tracking", checkLocationTracking);
            AppSocket.mSocket.on("orange_member_added", orangememberAdded);
            AppSocket.mSocket.on("orange_member_removed", orangememberRemoved);
            AppSocket.mSocket.on("permission_updated", permissionUpdated);
            AppSocket.mSocket.on("global_permission_updated", globalPermissionUpdated);
            AppSocket.mSocket.on("plan_updated", planupdate);
            AppSocket.mSocket.on("plan_error", planError);
            AppSocket.mSocket.on("plan_expired", plnaExpired);
            AppSocket.mSocket.on("user_updated", userdataupdate);
            AppSocket.mSocket.on("mark_favourite", isfavourite);
            AppSocket.mSocket.on("mute_conversation", ismuted);
            AppSocket.mSocket.on("server_check", servercheck);
            AppSocket.mSocket.on("read_receipt", readReceipt);
            AppSocket.mSocket.on("global_constants_updated", globalconstantsUpdate);
            AppSocket.mSocket.on("licence_expired", licenseExpired);
            AppSocket.mSocket.on("flag_message", flagmessage);
            AppSocket.mSocket.on("respond_later", respondLater);
            AppSocket.mSocket.on("edit_message", message_edit);
            AppSocket.mSocket.on("video_conference_permission", videoconferencepermission);
            AppSocket.mSocket.on("stop_video_conference", stopvideoconference);
            AppSocket.mSocket.on("leave_video_call", leavevideoconference);
            AppSocket.mSocket.on("participant_video_access_updated", videoconferenceparticipantaccessupdated);
            AppSocket.mSocket.on("video_conference_video_muted", videoconferencevideomuted);
            AppSocket.mSocket.on("video_conference_audio_muted", videoconferenceaudiomuted);
            AppSocket.mSocket.on("video_conference_update_lead", videoconferenceupdatelead);
            AppSocket.mSocket.on("add_video_conference_users", addvideoconferenceusers);
            AppSocket.mSocket.on("video_conference_remove_user", removevideoconferenceusers);
            AppSocket.mSocket.on("call_request", callRequest);
            AppSocket.mSocket.on("call_permission", callPermission);
            AppSocket.mSocket.on("initiate_call", initiateCall);
            AppSocket.mSocket.on("end_call", endCall);
            AppSocket.mSocket.on("request_stream", reqestStream);
            AppSocket.mSocket.on("stream_permission", streamPermission);
            AppSocket.mSocket.on("end_call_stream", endCallStream);
            AppSocket.mSocket.on("join_call", joincall);
            AppSocket.mSocket.on("mute_call_audio", muteAudioCall);
            AppSocket.mSocket.on("mute_call_video", muteVideoCall);
            AppSocket.mSocket.on("end_screen_share", endScreenShare);
            AppSocket.mSocket.on("call_stream_request", callStreamRequest);
            AppSocket.mSocket.on("call_mute_request", callMuteRequest);
            AppSocket.mSocket.on("call_remove_user", callRemoveUser);
            AppSocket.mSocket.on("call_new_participants", callNewParicipants);
            AppSocket.mSocket.on("call_update_host", callUpdatedHostUpdated);
            AppSocket.mSocket.on("call_user_video_status_updated", callUserVideoStatusUpdated);
            AppSocket.mSocket.on("leave_call", leaveCall);
            AppSocket.mSocket.on("request_join_call", requestJoinCall);
            AppSocket.mSocket.on("join_call_permission", joinCallPermission);
            AppSocket.mSocket.on("call_participant_status_updated", callParticipantStatusUpdate);
            AppSocket.mSocket.on("host_mute_audio", hostMuteAudio);
            AppSocket.mSocket.on("host_mute_video", hostMuteVideo);
            AppSocket.mSocket.on("end_jointly_code", stopJointlyCode);
            AppSocket.mSocket.on("call_signal", call_signal);
            AppSocket.mSocket.on("filedeck_tag_added", fileDeckTagUpdated);
            AppSocket.mSocket.on("filedeck_new_comment", fileDeckNewComment);
            AppSocket.mSocket.on("filedeck_filename_edited", fileDeckFileNameEdited);
            AppSocket.mSocket.on("filedeck_tag_removed", fileDeckTagRemoved);
            AppSocket.mSocket.on("mydeck_new_folder_created", myDecekNewFolderCreated);
            AppSocket.mSocket.on("mydeck_sub_folder_created", myDecekSubFolderCreated);
            AppSocket.mSocket.on("mydeck_folders_deleted", myDecekFoldersDeleted);
            AppSocket.mSocket.on("mydeck_folder_name_edited", myDecekFolderNameEdited);
            AppSocket.mSocket.on("mydeck_new_folder_comment", myDecekNewFolderComment);
            AppSocket.mSocket.on("mydeck_folder_tag_added", myDecekFolderTagAdded);
            AppSocket.mSocket.on("mydeck_folder_tag_removed", myDecekFolderTagRemoved);
            AppSocket.mSocket.on("mydeck_files_deleted", myDecekFilesDeleted);
            AppSocket.mSocket.on("mydeck_file_name_edited", myDecekFileNameEdited);
            AppSocket.mSocket.on("mydeck_new_file_comment", myDecekNewFileComment);
            AppSocket.mSocket.on("mydeck_file_tag_added", myDecekFileTagAdded);
            AppSocket.mSocket.on("mydeck_file_tag_removed", myDecekFileTagRemoved);
            AppSocket.mSocket.on("mydeck_file_uploaded", myDecekFileUpload);
            AppSocket.mSocket.on("attachment_placeholder_deleted", attachmentPlaceHolderDeleted);
            AppSocket.mSocket.on("unauthorized", unauthorized);
            AppSocket.mSocket.on("server_time", serverTime);
            AppSocket.mSocket.on("group_key", groupkey);
            AppSocket.mSocket.on("user_key", userkey);
            AppSocket.mSocket.on("mfa_pin_set", mfaKeySet);
            AppSocket.mSocket.on("update_unit_user_authorization", updateUnitUserAuthorization);
            AppSocket.mSocket.on("new_user_request_authorization", newUserRequestAuthorization);
            AppSocket.mSocket.on("user_removed_from_unit", userRemovedFromUnit);
            AppSocket.mSocket.on("user_added_to_unit", userAddToUnit);
            AppSocket.mSocket.on("unit_request_count", unitReqCount);
            AppSocket.mSocket.on("archived_messages", archivedMessages);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * conversationTable is created lazily on first use, so this works even if nothing earlier set
     * it.
     */
    private void updateTheSameUnitGloagId(String unitglobalid) {
       if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getApplicationContext());

        }
        conversationTable.updateTheGloabalStatus(unitglobalid);

    }

    /**
     * The sync work runs on a new thread rather than the caller's. A failure to start that thread
     * is only printed.
     */
    private  void syncContacts(){
        try{
            Thread thread = new Thread(new SyncrThredContact());
            thread.start();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Splits contacts with entity_type 1 into two comma-joined id lists by is_global_user, then
     * marks them active or inactive. For example, ids 7 (global), 9 (not) and 12 (global) give
     * "7,12" as active and "9" as inactive. A missing is_global_user reads as 0 and counts as not
     * global. Other entity types are skipped.
     */
    private void getContactsFroServer(JSONObject jsonObject) {
        if (jsonObject != null && jsonObject.optBoolean("success")) {
            JSONArray jsonArray = jsonObject.optJSONArray("data");
            StringBuilder globalusercontacts = new StringBuilder();
            StringBuilder normalUserContact = new StringBuilder();
            if (jsonArray != null && jsonArray.length() > 0) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    if (jsonArray.optJSONObject(index).optInt("entity_type") == 1) {
                        if (jsonArray.optJSONObject(index).optInt("is_global_user") == 1) {
                            globalusercontacts.append(jsonArray.optJSONObject(index).optString("entity_id"));
                            globalusercontacts.append(",");
                        }else{
                            normalUserContact.append(jsonArray.optJSONObject(index).optString("entity_id"));
                            normalUserContact.append(",");
                        }}}
                  if(globalusercontacts.length()>0){
                      // drop the trailing comma
                      String globalcontacts = globalusercontacts.substring(0, globalusercontacts.toString().length() - 1);
                      // The substring above always drops exactly the last comma. For "7,12," this
                      // gives "7,12", so the list is never empty here.
                      if (globalcontacts != null && globalcontacts.length() > 0) {
                          conversationTable.updateTheGloablStatusAsActive(globalcontacts);
                      }
                  }
                // Same trailing-comma trim as for the global list. The list is non-empty here only
                // if some id was appended.
                if(normalUserContact.length()>0){
                    String localuser = normalUserContact.substring(0, normalUserContact.toString().length() - 1);
                    if (localuser != null && localuser.length() > 0) {
                        conversationTable.updateTheGloablStatusAsINActive(localuser);
                    }
                }

                // The refresh notice goes to the main activity handler (message 8) when it exists,
                // otherwise to the application handler (message 1). If both are null, no one is
                // told. It is only sent when data held at least one entry.
                if(HandlerHolder.mainActivityUiHandler!=null){
                    HandlerHolder.mainActivityUiHandler.obtainMessage(8).sendToTarget();
                }else{
                    if(HandlerHolder.applicationHandler!=null){
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Looks up the global status of userDetails.user_id and stores it. If userDetails is absent,
     * optJSONObject returns null and the chained call throws; that exception is only printed.
     */
    private void callApiForIsGlobalUser(JSONObject data) {
        try {
            JSONObject parameters = new JSONObject();
            parameters.put("user_id", data.optJSONObject("userDetails").optString("user_id"));
            getTheGlobalUserResponce(ApiHelper.getInstance().requestServer(getApplicationContext(), parameters, Api.ApiIsGlobalUser()), data.optJSONObject("userDetails").optString("user_id"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The stored flag is only changed on a successful response. If is_global_user is absent from a
     * successful response, optInt writes 0.
     */
    private void getTheGlobalUserResponce(JSONObject responce, String userid) {
        try {
            if (responce != null && responce.optBoolean("success")) {
                usersTable.updateTheUserGlobalStatus(responce.optInt("is_global_user"), userid);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }



    /**
     * Order matters. Preferences and database are emptied before the login screen opens, so login
     * starts with no stored session.
     */
    private void clearSharedDataAndDbData() {
        //clear sharedPreferences
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        // apply() clears the in-memory preferences at once and writes to disk in the background,
        // so reads made right after this already see them empty.
        sharedPreferences.edit().clear().apply();
        // remove data from db as well
        BaseTable.getInstance(getApplicationContext()).truncateDataBase();
        //pass to login screen
        Navigation.getInstance().login(getApplicationContext());
    }

    /**
     * Tears down the shared socket: disconnects if connected, detaches every listener this class
     * registered, then clears the static field. Any exception is printed and swallowed, so callers
     * never see a failure. A throw partway through leaves mSocket non-null with some listeners
     * still attached.
     */
    public void socketDestroy() {
        try {
            if (mSocket != null) {
                if (mSocket.connected()) {
                    mSocket.disconnect();
                }
                // Each off call is given the same listener instance that was registered, so it
                // removes only that handler and leaves any other listener on the same event in
                // place.
                mSocket.off(Socket.EVENT_CONNECT, onConnect);
                mSocket.off(Socket.EVENT_DISCONNECT, onDisconnect);
                mSocket.off(Socket.EVENT_CONNECT_ERROR, onConnectError);
                mSocket.off("receive_message", onReceiveMessage);
                mSocket.off("message_sending_error", errorWhileSendingMessage);
                mSocket.off("message_sent", onMessageSent);
                mSocket.off("message_read", onMessageRead);
                mSocket.off("message_delivered", onMessageDelivered);
                mSocket.off("group_created", onGrpupCreated);
                mSocket.off("group_updated", onGrpupUpdated);
                mSocket.off("typing", onTyping);
                mSocket.off("user_created", newuseradded);
                mSocket.off("get_user_last_seen", getusersLastSeen);
                mSocket.off("sync_offline_messages", offlineMessage);
                mSocket.off("logout", logout);
                mSocket.off("get_missing_messages", getmissingmessages);
                mSocket.off("user_unread_messages_count", all_users_unread_msgcount);
                mSocket.off("user_pic_updated", userpicupdate);
                mSocket.off("get_active_devices", getactivedevice);
                mSocket.off("account_verified", getaccountverified);
                mSocket.off("user_status_updated", userStatusUpdated);
                mSocket.off("signup_event", signupEvent);
                mSocket.off("register_event", registerEvent);
                mSocket.off("video_call_user", getvideoCall);
                mSocket.off("video_signal", getvideocallsignals);
                mSocket.off("video_call_permission", getVideocallPermission);
                mSocket.off("stop_video_call", stopVideoCall);
                mSocket.off("audio_call_user", getaudioCall);
                mSocket.off("audio_signal", getaudiocallsignals);
                mSocket.off("audio_call_permission", getaudiocallPermission);
                mSocket.off("stop_audio_call", stopaudioCall);
                mSocket.off("share_screen", getScreenShare);
                mSocket.off("sharing_signal", getScreenShareSignals);
                mSocket.off("screen_share_permission", getScreenSharePermission);
                mSocket.off("stop_screen_sharing", stopScreenShare);
                mSocket.off("join_video_call", joinVideoCall);
                mSocket.off("join_audio_call", joinAudioCall);
                mSocket.off("join_screen_sharing", joinScreenshareCall);
                mSocket.off("is_calling_screen_active", verifyengage);
                mSocket.off("new_online", newOnline);
                mSocket.off("new_offline", newOffline);
                mSocket.off("new_dnd", newdnd);
                mSocket.off("get_new_users_available_status", newuseravailablestatus);
                mSocket.off("status_option1", statusOptionOne);
                mSocket.off("status_option2", statusOptionTwo);
                mSocket.off("status_option3", statusOptionThree);
                mSocket.off("delete_message", deleteMessage);
                mSocket.off("delete_message_offline", deleteMessageOffline);
                mSocket.off("recall_message", recallMessage);
                mSocket.off("troopim_version_management", appversion_management);
                mSocket.off("init_private_chat", initprivateChat);
                mSocket.off("private_chat_permission", privateChatpermission);
                mSocket.off("end_private_chat", endprivateChat);
                mSocket.off("check_private_chat", checkprivateChat);
                mSocket.off("get_all_burnouts", getAllBunrnoutList);
                mSocket.off("init_location_tracking", initLocationTracking);
                mSocket.off("location_tracking_permission", locationTrackingPermission);
                mSocket.off("stop_location_tracking", stopLocationTracking);
                mSocket.off("location_tracking_signal", locationTrackingSignal);
                mSocket.off("check_location_tracking", checkLocationTracking);
                mSocket.off("orange_member_added", orangememberAdded);
                mSocket.off("orange_member_removed", orangememberRemoved);
                mSocket.off("permission_updated", permissionUpdated);
                mSocket.off("global_permission_updated", globalPermissionUpdated);
                mSocket.off("plan_updated", planupdate);
                mSocket.off("plan_error", planError);
                mSocket.off("plan_expired", plnaExpired);
                mSocket.off("user_updated", userdataupdate);
                mSocket.off("mark_favourite", isfavourite);
                mSocket.off("mute_conversation", ismuted);
                mSocket.off("server_check", servercheck);
                mSocket.off("read_receipt", readReceipt);
                mSocket.off("global_constants_updated", globalconstantsUpdate);
                mSocket.off("licence_expired", licenseExpired);
                mSocket.off("flag_message", flagmessage);
                mSocket.off("respond_later", respondLater);
                mSocket.off("edit_message", message_edit);
                mSocket.off("video_conference_permission", videoconferencepermission);
                mSocket.off("stop_video_conference", stopvideoconference);
                mSocket.off("leave_video_call", leavevideoconference);
                mSocket.off("participant_video_access_updated", videoconferenceparticipantaccessupdated);
                mSocket.off("video_conference_video_muted", videoconferencevideomuted);
                mSocket.off("video_conference_audio_muted", videoconferenceaudiomuted);
                mSocket.off("video_conference_update_lead", videoconferenceupdatelead);
                mSocket.off("add_video_conference_users", addvideoconferenceusers);
                mSocket.off("video_conference_remove_user", removevideoconferenceusers);
                mSocket.off("call_request", callRequest);
                mSocket.off("initiate_call", initiateCall);
                mSocket.off("call_permission", callPermission);
                mSocket.off("end_call", endCall);
                mSocket.off("request_stream", reqestStream);
                mSocket.off("stream_permission", streamPermission);
                mSocket.off("end_call_stream", endCallStream);
                mSocket.off("join_call", joincall);
                mSocket.off("mute_call_audio", muteAudioCall);
                mSocket.off("mute_call_video", muteVideoCall);
                mSocket.off("end_screen_share", endScreenShare);
                mSocket.off("call_stream_request", callStreamRequest);
                mSocket.off("call_mute_request", callMuteRequest);
                mSocket.off("call_remove_user", callRemoveUser);
                mSocket.off("call_new_participants", callNewParicipants);
                mSocket.off("call_update_host", callUpdatedHostUpdated);
                mSocket.off("call_user_video_status_updated", callUserVideoStatusUpdated);
                mSocket.off("leave_call", leaveCall);
                mSocket.off("request_join_call", requestJoinCall);
                mSocket.off("join_call_permission", joinCallPermission);
                mSocket.off("call_participant_status_updated", callParticipantStatusUpdate);
                mSocket.off("host_mute_audio", hostMuteAudio);
                mSocket.off("host_mute_video", hostMuteVideo);
                mSocket.off("end_jointly_code", stopJointlyCode);
                mSocket.off("call_signal", call_signal);
                mSocket.off("filedeck_tag_added", fileDeckTagUpdated);
                mSocket.off("filedeck_new_comment", fileDeckNewComment);
                mSocket.off("filedeck_filename_edited", fileDeckFileNameEdited);
                mSocket.off("filedeck_tag_removed", fileDeckTagRemoved);
                mSocket.off("mydeck_new_folder_created", myDecekNewFolderCreated);
                mSocket.off("mydeck_sub_folder_created", myDecekSubFolderCreated);
                mSocket.off("mydeck_folders_deleted", myDecekFoldersDeleted);
                mSocket.off("mydeck_folder_name_edited", myDecekFolderNameEdited);
                mSocket.off("mydeck_new_folder_comment", myDecekNewFolderComment);
                mSocket.off("mydeck_folder_tag_added", myDecekFolderTagAdded);
                mSocket.off("mydeck_folder_tag_removed", myDecekFolderTagRemoved);
                mSocket.off("mydeck_file_name_edited", myDecekFileNameEdited);
                mSocket.off("mydeck_files_deleted", myDecekFilesDeleted);
                mSocket.off("mydeck_new_file_comment", myDecekNewFileComment);
                mSocket.off("mydeck_file_tag_added", myDecekFileTagAdded);
                mSocket.off("mydeck_file_tag_removed", myDecekFileTagRemoved);
                mSocket.off("mydeck_file_uploaded", myDecekFileUpload);
                mSocket.off("attachment_placeholder_deleted", attachmentPlaceHolderDeleted);
                mSocket.off("unauthorized",unauthorized);
                mSocket.off("server_time",serverTime);
                mSocket.off("group_key",groupkey);
                mSocket.off("user_key",userkey);
                mSocket.off("mfa_pin_set",mfaKeySet);
                mSocket.off("update_unit_user_authorization", updateUnitUserAuthorization);
                mSocket.off("new_user_request_authorization", newUserRequestAuthorization);
                mSocket.off("user_removed_from_unit", userRemovedFromUnit);
                mSocket.off("user_added_to_unit", userAddToUnit);
                mSocket.off("unit_request_count", unitReqCount);
                mSocket.off("archived_messages", archivedMessages);
                // Cleared only after every listener is off. Because the field is static, every
                // reader of AppSocket.mSocket sees null from here on, and a new socket must be
                // created before the next emit.
                mSocket = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits the rows that getWithOutAttachmentListParticularUser returns for loginUserID and
     * userId as one sync_offline_messages array. It then makes sure the attachment service is
     * running.
     */
    public void checkAndSentTheUserUnsentMessages(final String userId) {
        // Fetched on first use and kept in the field, so later calls reuse the same instance.
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getApplicationContext());
        }
        try {
            List<JSONObject> jsonObjectList = conversationTable.getWithOutAttachmentListParticularUser(loginUserID, userId);
            // A null or empty list sends nothing, so the server never receives an empty batch.
            if (jsonObjectList != null && jsonObjectList.size() > 0) {
                JSONArray jsonArray = new JSONArray(jsonObjectList);
                // All rows go out in a single emit rather than one emit per message.
                mSocket.emit("sync_offline_messages", jsonArray);
            }
            boolean isAttachmentForegroundServiceIsRunning;
            // Android O and later get the Oreo variant, started through enqueueWork. Newer
            // versions restrict starting background services directly with startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                isAttachmentForegroundServiceIsRunning = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);
            } else {
                isAttachmentForegroundServiceIsRunning = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);
            }
            // Start the attachment upload service if it is not already running
            if (!isAttachmentForegroundServiceIsRunning) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AttachmentForgroundServiceOreo.enqueueWork(getApplicationContext(), new Intent());
                } else {
                    startService(new Intent(getApplicationContext(), AttachmentForgroundService.class));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only loginStatus is set to false; every other key in the preference file is kept. apply
     * writes to disk asynchronously, but readers in this process see the new value at once.
     */
    private void clearData() {
        try {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            }
            sharedPreferences.edit().putBoolean("loginStatus", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Closes all running call screens and services, then returns to login if the app is in the foreground
    public void checkTheVideoOrScreenCall() {
        // Each open screen is told through its own handler to close. A screen with no handler is
        // skipped.
        if (HandlerHolder.videoCallViewer != null) {
            HandlerHolder.videoCallViewer.obtainMessage(5).sendToTarget();
        }
        if (HandlerHolder.screenShareViewer != null) {
            HandlerHolder.screenShareViewer.obtainMessage(15).sendToTarget();
        }
        if (HandlerHolder.audioCallViewer != null) {
            HandlerHolder.audioCallViewer.obtainMessage(5).sendToTarget();
        }
        if (HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(5).sendToTarget();
        }
        if (HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(5).sendToTarget();
        }
        // The stop is emitted here, before socketDestroy below sets mSocket to null.
        if (activeLocationTrackingUsersList != null && activeLocationTrackingUsersList.size() > 0) {
            emitToStopLocationTracking(activeLocationTrackingUsersList);
        }
        // Each service is stopped only if it is reported as running.
        if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), VideoCallingService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(ScreenSharingService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), ScreenSharingService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(AudioCallingService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), AudioCallingService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(AudioCallingPreviewService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), AudioCallingPreviewService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(VideoCallPreviewService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), VideoCallPreviewService.class));
        }
        if (Helper.getInstance().isMyServiceRunning(ScreenSharePreviewService.class, getApplicationContext())) {
            stopService(new Intent(getApplicationContext(), ScreenSharePreviewService.class));
        }
        // In the background the socket stays connected and no login screen opens. Only the call
        // screens and services are closed.
        if (Helper.getInstance().isAppForground(getApplicationContext())) {
            socketDestroy();
            Navigation.getInstance().login(getApplicationContext());
        }
    }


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
                byte[] decrypt = com.amazonaws.util.Base64.decode(data);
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
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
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
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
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
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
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

    /**
     * Stores pixel size and the diagonal in inches. Example: 1080x1920 at 400 dpi on both axes
     * gives x = 2.7, y = 4.8, diagonal = sqrt(7.29 + 23.04) ≈ 5.51.
     */
    public void getDeviceWidth() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        deviceHeight = metrics.heightPixels;
        deviceWidth = metrics.widthPixels;

        double x = (double) deviceWidth / metrics.xdpi;
        double y = (double) deviceHeight / metrics.ydpi;
        screenIntches = Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
    }

    /**
     * Seeds the sync markers from the database so later syncs have a start point. Only keys that
     * are missing, blank or the text "null" are written; existing values are kept. An exception
     * before apply() drops all three writes.
     */
    private void checkAndAddTheMessageAndContactsLastSyncTime() {
        try {
            if(sharedPreferences == null)
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            if(conversationTable == null)
                conversationTable = ConversationTable.getInstance(getApplicationContext());
            if(usersTable == null)
                usersTable = UsersTable.getInstance(getApplicationContext());

            String messageTime = sharedPreferences.getString("sync_messages_by_time", "");
            String contatTime = sharedPreferences.getString("sync_contacts_by_time", "");
            SharedPreferences.Editor editor = sharedPreferences.edit();

            // The literal text "null" counts as unset, the same as blank.
            if(messageTime == null || messageTime.trim().isEmpty() || messageTime.trim().equals("null") || messageTime.trim().length() == 0) {
                messageTime = conversationTable.getTheLastUpdateTimeFromDB();
                editor.putString("sync_messages_by_time", messageTime);
            }
            if(contatTime == null || contatTime.trim().isEmpty() || contatTime.trim().equals("null") || contatTime.trim().length() == 0) {
                contatTime = usersTable.getTheLastupdatedTime();
                editor.putString("sync_contacts_by_time", contatTime);
            }
            String db_last_message_id = sharedPreferences.getString("db_last_message_id", "");
            if (db_last_message_id == null || db_last_message_id.trim().isEmpty() || db_last_message_id.trim().equals("null")) {
                editor.putString("db_last_message_id", conversationTable.getTheLastMessageId());
            }
            // apply() writes all queued keys together, asynchronously.
            editor.apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getThePermissions(final int i) {
        try {
            // At most one permission request per 10 s of elapsedRealtime, which does not follow
            // wall-clock changes. The window is taken before the connectivity check, so an offline
            // attempt also uses it up.
            if (SystemClock.elapsedRealtime() - mLastClickTimeMillis < 10000){
                return;
            }
            mLastClickTimeMillis = SystemClock.elapsedRealtime();

            if (Helper.getConnectivityStatus(getApplicationContext())) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", loginUserID);
                JSONObject response = ApiHelper.getInstance().requestServer(getApplicationContext(), jsonObject, Api.ApiGetPermission());
                getThePermissions(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only a successful reply with a non-empty permissions array updates the table and notifies.
     * Otherwise havingCondition keeps its previous value.
     */
    private void getThePermissions(JSONObject response) {
        try {
            if (response != null && response.optBoolean("success")) {
                JSONArray array = response.optJSONArray("permissions");

                if (array != null && array.length() > 0) {
                    if (permissionTable == null)
                        permissionTable = PermissionTable.getInstance(getApplicationContext());
                    permissionTable.addPermissionData(array);
                    // Recomputed after the store so it reflects the permissions just saved.
                    havingCondition = permissionTable.newHavingCondition(loginUserID);

                    if (HandlerHolder.mainActivityUiHandler != null)
                        HandlerHolder.mainActivityUiHandler.obtainMessage(1138).sendToTarget();
                    if (HandlerHolder.applicationHandler != null)
                        HandlerHolder.applicationHandler.obtainMessage(20).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void emituserAvailableStatus() {
        try {
            JSONObject object = new JSONObject();
            object.put("user_id", loginUserID);
            mSocket.emit("get_new_users_available_status", object);
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getTheallBurnoutUserList() {
        try{

            JSONObject object = new JSONObject();
            object.put("user_id", loginUserID);
            // Reads sharedPreferences before the socket check, so prefs must already be loaded.
            object.put("token", sharedPreferences.getString("multidency_token",""));
            if(mSocket == null)
                return;
            mSocket.emit("get_all_burnouts", object, new Ack() {
                @Override
                public void call(Object... args) {
                    try {
                        // The ack's first argument is expected to be a JSONObject. A failed cast
                        // is caught and nothing is forwarded.
                        JSONObject jsonObject = (JSONObject) args[0];
                        updateTheBurnoutMessages(jsonObject);

                        if(eventHandler != null)
                            eventHandler.obtainMessage(SocketEvents.GET_ALL_BURNLIST, args[0]).sendToTarget();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTheBurnoutMessages(JSONObject jsonObject) {
        try {
            // Uses the static context, not getApplicationContext().
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(context);

            if (jsonObject != null && jsonObject.optBoolean("success")) {
                JSONArray array = jsonObject.optJSONArray("data");

                // Only a successful reply with an empty data list changes anything. A non-empty
                // list leaves the database, the counts and jsonArray untouched.
                if (array == null || array.length() <= 0) {
                    conversationTable.updateAllBurnoutMessageStatus();

                    if (recentlist != null && recentlist.size() > 0) {
                        for (int i = 0; i < recentlist.size(); i++) {
                            // Unread counts are recomputed only for one-to-one entries (entity
                            // type 1) that are burnout users or have status 3.
                            if(recentlist.get(i).getEntityType() == 1 && (recentlist.get(i).isBurnoutUser() || recentlist.get(i).getStatus() == 3)) {
                                int count = conversationTable.getTheUnreadCount(recentlist.get(i).getEntityId(), 1, loginUserID);
                                conversationTable.updateTheUserOrGroupCount(recentlist.get(i).getEntityId(), 1, count);
                            }
                        }
                    }

                    // The UI is told only if jsonArray held items. It is emptied afterwards, so
                    // that check must come first.
                    if (jsonArray != null && jsonArray.length() > 0) {
                        if (HandlerHolder.newmessageUiHandler != null)
                            HandlerHolder.newmessageUiHandler.obtainMessage(15).sendToTarget();
                    }
                    jsonArray = new JSONArray();
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void emitToSocketForLastSync() {
        try {
            // This throttle has its own timestamp, separate from the permission request's. The
            // timestamp moves before the connection check, so a call made while disconnected still
            // blocks retries for 10 s.
            if (SystemClock.elapsedRealtime() - mLastClickTimeLastSync < 10000){
                return;
            }
            mLastClickTimeLastSync = SystemClock.elapsedRealtime();

            if (mSocket == null || !mSocket.connected())
                return;

            String message_time = sharedPreferences.getString("sync_messages_by_time", "");

            // Falls back to the newest database time. With neither value there is no start point
            // and nothing is sent.
            if (message_time == null || message_time.trim().isEmpty() || message_time.trim().equals("null")) {
                message_time = conversationTable.getTheLastUpdateTimeFromDB();
            }

            if (message_time == null || message_time.trim().isEmpty() || message_time.trim().equals("null")) {
                return;
            }

            JSONObject object = new JSONObject();
            // The archive sync and the message sync get the same adjusted time, and the archive
            // request is emitted first.
            String time = Helper.getInstance().reduceDataOneMinute(message_time);
            callTheArchiveSync(time);
            object.put("time", time);
            object.put("user_id", loginUserID);
            mSocket.emit("sync_messages_by_time", object, new Ack() {
                @Override
                public void call(Object... args) {
                    final JSONObject missing_objects = (JSONObject) args[0];
                    // Success clears the stored sync time even when data is empty, so the next
                    // sync falls back to the newest time in the database.
                    if (missing_objects != null && missing_objects.optBoolean("success"))
                        sharedPreferences.edit().putString("sync_messages_by_time", "").apply();

                    if (missing_objects != null && missing_objects.optBoolean("success") && missing_objects.optJSONArray("data").length() > 0) {
                        // The database merge runs on its own thread, not on the socket's ack
                        // callback.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    updateMessages(missing_objects);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void callTheArchiveSync(String time) {
        try {
            JSONObject object = new JSONObject();
            object.put("time", time);
            mSocket.emit("sync_archives_by_time", object, new Ack() {
                @Override
                public void call(Object... args) {
                    if (args != null){
                        JSONObject jsonObject = (JSONObject) args[0];
                        if (jsonObject != null && jsonObject.optBoolean("success") && jsonObject.has("data")){
                            JSONObject data = jsonObject.optJSONObject("data");
                            conversationTable.updateUserOrGroupAllCounts(data);
                        }
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateMessages(JSONObject missing_objects) {
        try {
            updateTheMessagsInDb(missing_objects);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateTheMessagsInDb(JSONObject missing_objects) {
        try {
            if(conversationTable == null)
                conversationTable = ConversationTable.getInstance(context);
            JSONArray array = missing_objects.optJSONArray("data");
            // Reset on every call so a previous batch's match does not carry over.
            is_matched = false;

            if (array != null && array.length() > 0) {

                bulk = false;

                boolean is_success = false;
                // Batches under 40 messages are merged one by one and checked against the open
                // chat. Batches of 40 or more go through the bulk restore with is_matched still
                // false, so the main UI never receives message 2 for them.
                if (array.length() < 40) {
                    if (ChatActivity.receiverId != null && !ChatActivity.receiverId.trim().isEmpty()){
                            for (int j=0;j<array.length();j++){
                                if(ChatActivity.entity_type != null &&
                                        array.optJSONObject(j).optString("is_group").equals(String.valueOf(Integer.parseInt(ChatActivity.entity_type) - 1))){
                                    if(ChatActivity.receiverId.equals(array.optJSONObject(j).optString("sender_id")) || ChatActivity.receiverId.equals(array.optJSONObject(j).optString("receiver_id"))) {
                                        is_matched = true;
                                        break;
                                    }
                                }
                            }
                    }
                    bulk = false;
                    is_success = conversationTable.updateOfflineMessages(array, false, false);
                    if (is_success) {
                        if (HandlerHolder.mainActivityUiHandler != null) {
                            JSONObject data = new JSONObject();
                            data.put("is_matched", is_matched);
                            // The main UI receives is_matched. Only when it has no handler does
                            // the application handler get message 16 instead.
                            HandlerHolder.mainActivityUiHandler.obtainMessage(2, data).sendToTarget();
                        } else {
                            if (HandlerHolder.applicationHandler != null)
                                HandlerHolder.applicationHandler.obtainMessage(16).sendToTarget();
                        }
                    }
                } else {
                    is_success = conversationTable.restoreOfflineMessages(array, false, 0, is_matched, true);
                    // Set after the restore call, so it reports which path the latest batch took.
                    bulk = true;
                }
                if (is_success) {
                    sharedPreferences.edit().putString("sync_messages_by_time", "").apply();
                    if (HandlerHolder.fileuserHandler != null)
                        HandlerHolder.fileuserHandler.obtainMessage(Values.RecentList.AFTER_SYNC).sendToTarget();
                    // Value 3 suppresses notifications after a sync. On API 23 and above a
                    // notification is posted only when none are currently listed.
                    if (SOCKET_OPENED_ACTIVITY != 3) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Helper.getInstance().getTheNotificationListSizes(getApplicationContext()) > 0) {
                            } else {
                                NotificationHelper.getInstance().sendNotification(getApplicationContext(), false, false, false);
                            }
                        } else {
                            NotificationHelper.getInstance().sendNotifications(getApplicationContext(), false, false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets is_matched when any message belongs to the chat open in ChatActivity. It never resets
     * the flag, so an earlier true from another caller persists.
     */
    private void checkAndUpdateList(JSONArray array) {
        if(ChatActivity.receiverId != null && !ChatActivity.receiverId.trim().isEmpty()){
            for(int j=0;j<array.length();j++){
                if(ChatActivity.entity_type != null &&
                        array.optJSONObject(j).optString("is_group").equals(String.valueOf(Integer.parseInt(ChatActivity.entity_type) - 1))){
                    if(ChatActivity.receiverId.equals(array.optJSONObject(j).optString("sender_id")) || ChatActivity.receiverId.equals(array.optJSONObject(j).optString("receiver_id"))) {
                        is_matched = true;
                        break;
                    }
                }
            }
        }

        if(is_matched) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("is_matched", true);
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(2, jsonObject).sendToTarget();
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void checkAndSentToUnreadMessageIds() {
        try{
            if(mSocket == null || !mSocket.connected())
                return;

            // Pending read ids are kept as a JSON array string. Empty text, "null" or an empty
            // array sends nothing.
            if(sharedPreferences != null && sharedPreferences.getString("offline_unread_messages_id_list","") != null && !sharedPreferences.getString("offline_unread_messages_id_list","").isEmpty()
                    && !sharedPreferences.getString("offline_unread_messages_id_list","").equals("null")) {
                String deliveredMessageList = sharedPreferences.getString("offline_unread_messages_id_list", "");
                if(deliveredMessageList != null && !deliveredMessageList.trim().isEmpty() && !deliveredMessageList.trim().equals("null")) {
                    JSONArray array = Helper.getInstance().stringToJsonArray(deliveredMessageList);
                    if(array != null && array.length() > 0) {
                        JSONObject object = new JSONObject();
                        object.put("receiver_id", loginUserID);
                        object.put("message_id", array);
                        // Connection is checked again right before the emit.
                        if (mSocket == null || !mSocket.connected())
                            return;
                        // The stored list is reset to "[]" right after the emit, without waiting
                        // for an acknowledgement.
                        mSocket.emit("message_read", object);
                        sharedPreferences.edit().putString("offline_unread_messages_id_list", new JSONArray().toString()).apply();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkAndSentReadReceiptMessageIds() {
        try{
            if(mSocket == null || !mSocket.connected())
                return;

            if(sharedPreferences != null && sharedPreferences.getString("offline_read_receipt_messages_id_list","") != null && !sharedPreferences.getString("offline_read_receipt_messages_id_list","").isEmpty()
                    && !sharedPreferences.getString("offline_read_receipt_messages_id_list","").equals("null")) {
                String deliveredMessageReceiptList = sharedPreferences.getString("offline_read_receipt_messages_id_list", "");
                if(deliveredMessageReceiptList != null && !deliveredMessageReceiptList.trim().isEmpty() && !deliveredMessageReceiptList.trim().equals("null")) {
                    JSONArray array = Helper.getInstance().stringToJsonArray(deliveredMessageReceiptList);
                    if(array != null && array.length() > 0) {
                        JSONObject object = new JSONObject();
                        object.put("receiver_id", loginUserID);
                        object.put("message_id", array);
                        if (mSocket == null || !mSocket.connected())
                            return;
                        // Unlike message_read, this list is cleared only in the ack, so ids stay
                        // stored for the next attempt if no ack arrives. Any ack clears it,
                        // whatever the result says.
                        mSocket.emit("read_receipt", object, new Ack() {
                            @Override
                            public void call(Object... args) {
                                JSONObject result = (JSONObject) args[0];
                                sharedPreferences.edit().putString("offline_read_receipt_messages_id_list", new JSONArray().toString()).apply();
                            }
                        });
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * calledUnreadCount counts emits made by this process. It is incremented only when the socket
     * is connected.
     */
    private void callTheunreadCountEvent() {
        try{
            if(mSocket == null || !mSocket.connected())
                return;

            JSONObject object = new JSONObject();
            object.put("user_id",loginUserID);

            calledUnreadCount++;
            mSocket.emit("user_unread_messages_count", object);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void checkAndSentTheDeleteMessages() {
        try{
            if(mSocket == null || !mSocket.connected())
                return;

            // Each queue holds an array of objects whose "data" arrays list the items to send.
            if(sharedPreferences != null && sharedPreferences.getString("placeholder_messageids","") != null && !sharedPreferences.getString("placeholder_messageids","").trim().isEmpty()
                    && !sharedPreferences.getString("placeholder_messageids","").trim().equals("null")) {
                String deletePlaceholder = sharedPreferences.getString("placeholder_messageids", "");
                if(deletePlaceholder != null && !deletePlaceholder.trim().isEmpty() && !deletePlaceholder.trim().equals("null")) {
                    JSONArray array = Helper.getInstance().stringToJsonArray(deletePlaceholder);
                    if(array != null && array.length() > 0) {
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null && object.length() > 0) {
                                JSONArray jsonArray = object.optJSONArray("data");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject deleteObj = new JSONObject();
                                        // message_id is sent as an array and entity_type as an
                                        // int.
                                        deleteObj.put("message_id", jsonArray.optJSONObject(j).optJSONArray("message_id"));
                                        deleteObj.put("entity_id", jsonArray.optJSONObject(j).optString("entity_id"));
                                        deleteObj.put("entity_type", jsonArray.optJSONObject(j).optInt("entity_type"));
                                        // One emit per stored item. The first ack with status true
                                        // resets the whole placeholder list to an empty array.
                                        mSocket.emit("delete_attachment_placeholder", deleteObj, new Ack() {
                                            @Override
                                            public void call(Object... args) {
                                                JSONObject res = (JSONObject) args[0];
                                                if(res != null && res.optBoolean("status")) {
                                                    sharedPreferences.edit().putString("placeholder_messageids", new JSONArray().toString()).apply();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }

            if(sharedPreferences != null && sharedPreferences.getString("delete_message_ids","") != null && !sharedPreferences.getString("delete_message_ids","").trim().isEmpty()
                    && !sharedPreferences.getString("delete_message_ids","").trim().equals("null")) {
                String deleteFormLocal = sharedPreferences.getString("delete_message_ids", "");
                if(deleteFormLocal != null && !deleteFormLocal.trim().isEmpty() && !deleteFormLocal.trim().equals("null")) {
                    JSONArray array = Helper.getInstance().stringToJsonArray(deleteFormLocal);
                    if(array != null && array.length() > 0) {
                        for(int i = 0; i < array.length(); i++) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null && object.length() > 0) {
                                JSONArray jsonArray = object.optJSONArray("data");
                                if (jsonArray != null && jsonArray.length() > 0) {
                                    for (int j = 0; j < jsonArray.length(); j++) {
                                        JSONObject deleteObj = new JSONObject();
                                        deleteObj.put("user_id", loginUserID);
                                        deleteObj.put("data", jsonArray.optJSONObject(j));
                                        // As with placeholders, any single acknowledged item with
                                        // status true empties the whole delete_message_ids list.
                                        mSocket.emit("delete_message_offline", deleteObj, new Ack() {
                                            @Override
                                            public void call(Object... args) {
                                                JSONObject response = (JSONObject) args[0];
                                                if(response != null && response.optBoolean("status")){
                                                    sharedPreferences.edit().putString("delete_message_ids", new JSONArray().toString()).apply();
                                                }
                                            }
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This instance method writes a static field, so the value is shared process-wide.
     */
    public void setOpenActivity(int activity){
        SOCKET_OPENED_ACTIVITY=activity;
    }

    public Context getContext(){
        return context;
    }


    /**
     * Each group event is applied on a new thread, so callers never block on the database. A null
     * object is ignored, and any failure inside the thread is only logged.
     */
    public void groupUpdated(JSONObject groupObject){
        try{
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        if(groupObject!=null){
                            if(conversationTable==null){
                                conversationTable=ConversationTable.getInstance(getApplicationContext());
                            }
                            if(calendar==null){
                                calendar=Calendar.getInstance();
                            }
                            // Pattern letter S is milliseconds, zero-padded to six digits, so 42
                            // ms prints as ".000042" and not as microseconds.
                            SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                            String updatedAt=Helper.getInstance().localTimeToIndiaTime(formatter.format(calendar.getTime()));

                            ContentValues contentValues=new ContentValues();
                            contentValues.put("updated_at",updatedAt);
                            String[] whereArgs={groupObject.optString("group_id")};

                            // org.json's optString gives "" for a missing key and "null" for a
                            // JSON null, so the orange flag is applied only when a real value is
                            // present.
                            if(groupObject.optString("is_orange_group")!=null &&
                                    !groupObject.optString("is_orange_group").trim().isEmpty() &&
                                    !groupObject.optString("is_orange_group").equals("null")){
                                conversationTable.updateTheOrangeGroup(groupObject.optInt("is_orange_group"),groupObject.optString("group_id"));
                            }

                            // optInt returns 0 for a missing or non-numeric payload. That falls to
                            // the final branch, which forwards 3 to onGroupUpdated, and it has no
                            // case for 3, so nothing is posted.
                            int payload=groupObject.optInt("payload");

                            if(payload==1){
                                contentValues.put("group_name",groupObject.optString("group_name"));
                                conversationTable.update("messenger_group",contentValues,"group_id=?",whereArgs);
                                onGroupUpdated(groupObject.optString("group_id"),1,groupObject);
                            }else if(payload==2){
                                contentValues.put("group_avatar",groupObject.optString("group_avatar"));
                                conversationTable.update("messenger_group",contentValues,"group_id=?",whereArgs);
                                onGroupUpdated(groupObject.optString("group_id"),2,groupObject);
                            }else if(payload==5){
                                // For payload 5, if the removed user is the login user the whole
                                // group and its messages are deleted locally. Otherwise only that
                                // member is removed, and listeners hear of it only when
                                // removeGroupMember reports true.
                                if(loginUserID.equals(groupObject.optString("user_id"))){
                                    conversationTable.deleteMessagesOfGroup(groupObject.optString("group_id"));
                                    conversationTable.deleteTheGroup(groupObject.optString("group_id"));
                                    if(HandlerHolder.applicationHandler!=null){
                                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                                    }
                                }else if(conversationTable.removeGroupMember(groupObject.optString("user_id"),groupObject.optString("group_id"))){
                                    onGroupUpdated(groupObject.optString("group_id"),5,groupObject);
                                }
                            }else if(payload==6){
                                // A result of -1 from updateGroupMembers suppresses the
                                // notification.
                                if(conversationTable.updateGroupMembers(groupObject)!=-1){
                                    onGroupUpdated(groupObject.optString("group_id"),6,groupObject);
                                }
                            }else if(payload==7){
                                // For payload 7 the value under "group_members" is passed as the
                                // member to remove.
                                if(conversationTable.removeGroupMember(groupObject.optString("group_members"),groupObject.optString("group_id"))){
                                    onGroupUpdated(groupObject.optString("group_id"),7,groupObject);
                                }
                            }else if(payload==8){
                                // The role change is notified whatever the update returns, but
                                // onGroupUpdated has no case 8, so no handler message follows.
                                conversationTable.updataGroupMemberRole(groupObject.optString("group_id"),groupObject.optString("member_id"),groupObject.optString("new_role"));
                                onGroupUpdated(groupObject.optString("group_id"),8,groupObject);
                            }else if(payload==3){
                                // Messages are deleted before the group row, and handler message 1
                                // is posted only after both deletes.
                                conversationTable.deleteMessagesOfGroup(groupObject.optString("group_id"));
                                conversationTable.deleteTheGroup(groupObject.optString("group_id"));
                                if(HandlerHolder.applicationHandler!=null){
                                    HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                                }
                            }else if(payload==9){
                                onGroupUpdated(groupObject.optString("group_id"),9,groupObject);
                            }else{
                                onGroupUpdated(groupObject.optString("group_id"),3,groupObject);
                            }
                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Payloads 1 and 2 patch the in-memory recent list. Payloads 5 and 6 post message 1. Payload 9
     * posts message 8 to the main activity handler, or message 1 to the application handler if the
     * former is null. Any other payload does nothing, and nothing is sent while a handler is null.
     */
    private void onGroupUpdated(String groupId,int payload,JSONObject groupObject){
        try{
            JSONObject listItemObject=new JSONObject();
            switch (payload){
                case 1:
                    listItemObject.put("group_name",groupObject.optString("group_name"));
                    listItemObject.put("entity_id",groupId);
                    listItemObject.put("payload",1);
                    updateTheListItem(listItemObject,15);
                    break;
                case 2:
                    listItemObject.put("group_avatar",groupObject.optString("group_avatar"));
                    listItemObject.put("entity_id",groupId);
                    listItemObject.put("payload",2);
                    updateTheListItem(listItemObject,15);
                    break;
                case 5:
                case 6:
                    if(HandlerHolder.applicationHandler!=null){
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                    }
                    break;
                case 9:
                    if(HandlerHolder.mainActivityUiHandler!=null){
                        HandlerHolder.mainActivityUiHandler.obtainMessage(8).sendToTarget();
                    }else if(HandlerHolder.applicationHandler!=null){
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                    }
                    break;
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This runs on the worker thread from groupUpdated and mutates the shared recentlist. It stops
     * at the first matching group entry even when the payload is neither 1 nor 2. A null or empty
     * list is a no-op.
     */
    private void updateTheListItem(JSONObject listItemObject,int type){
        if(listItemObject!=null && recentlist!=null && recentlist.size()>0){
            for(int index=0;index<recentlist.size();index++){
                // only group conversations (entity type 2) are updated here
                if(recentlist.get(index).getEntityId().equals(listItemObject.optString("entity_id")) && recentlist.get(index).getEntityType()==2){
                    int payload=listItemObject.optInt("payload");
                    if(payload==1){
                        recentlist.get(index).setEntityName(listItemObject.optString("group_name"));
                        recentlist.get(index).setSearchString(listItemObject.optString("group_name"));
                        recentlist.set(index,recentlist.get(index));
                    }else if(payload==2){
                        recentlist.get(index).setEntityPic(listItemObject.optString("group_avatar"));
                        recentlist.set(index,recentlist.get(index));
                    }
                    return;
                }
            }
        }
    }

    private void updateTheGroupMessages(String groupId,int deleteType,String groupName){
        if(conversationTable==null){
            conversationTable=ConversationTable.getInstance(getApplicationContext());
        }
        if(usersTable==null){
            usersTable=UsersTable.getInstance(getApplicationContext());
        }
        String loginUserName=usersTable.gettheUserName(loginUserID);
        conversationTable.deleteTheGroupData(groupId,deleteType,"",false,loginUserName,loginUserID,0);
    }

    /**
     * Without storage permission nothing is downloaded. Otherwise a background thread waits 3
     * seconds before downloading, and failures are only logged.
     */
    private void downloadTheFiles(JSONArray attachmentsArray){
        if(Helper.getInstance().checkStoragePermissions(getApplicationContext())){
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        Thread.sleep(3000);
                        Helper.getInstance().downloadAttachments(attachmentsArray);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }


    /**
     * The foreground flag is set on the first activity creation and is not cleared anywhere in
     * this class.
     */
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (!isAppOpenForeGround) {
            isAppOpenForeGround = true;
        }
    }


    @Override
    public void onActivityResumed(Activity activity) {


        // The static sharedPreferences must be set before any activity resumes, or this throws.
        if (sharedPreferences.getBoolean("loginStatus", false)) {

            boolean is_askToLogin=sharedPreferences.getBoolean("ASK_PIN",false);

            // ASK_PIN is one-shot. It is cleared right after the MFA screen opens so the next
            // resume does not open it again.
            if(is_askToLogin) {
                Navigation.getInstance().openMFA(this, mfaPermissionObject.toString(),true,true);

                sharedPreferences.edit().putBoolean("ASK_PIN",false).apply();

            }


        }else {
            clearTheMFATimer();
        }

        try {

            // Only on Android 10 and later, and only while Helper.isCallNotification is set, each
            // resume removes the call notification.
            if(Build.VERSION.SDK_INT>= Build.VERSION_CODES.Q && Helper.isCallNotification){
                Helper.getInstance().removeCallNotification(getApplicationContext(),String.valueOf(311212),"troopmessengercall");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The maintenance screen opens only after is_serverupdateCalled is set and only if
        // ServerUpdateActivity is not already running, so it is never stacked twice.
        if (is_serverupdateCalled) {
            if (sharedPreferences.getBoolean("server_under_maintenance", false)) {
                if (!Helper.getInstance().checkActivityRunning(ServerUpdateActivity.class, getApplicationContext())) {
                    Navigation.getInstance().openTheUpdateActivity(getApplicationContext(), sharedPreferences.getString("server_under_maintenance_text", ""), 2, false);
                }

            }

        }
    }

    /**
     * The main activity is matched by its lowercased local class name.
     */
    @Override
    public void onActivityDestroyed(Activity activity) {

        if(activity.getLocalClassName().toLowerCase().equals("activity.chat.recent.mainactivity")){
            calledUnreadCount=0;

            // When the messages sync time is blank or "null", both sync times are seeded from the
            // current local time converted with localTimeToIndiaTime.
            if(sharedPreferences != null && (sharedPreferences.getString("sync_contacts_by_time","")==null ||
                    sharedPreferences.getString("sync_messages_by_time","").trim().isEmpty() || sharedPreferences.getString("sync_messages_by_time","").equals("null"))) {

                Calendar calendarAUTO = Calendar.getInstance();
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentTime = formatter.format(calendarAUTO.getTime());

                if (currentTime != null && !currentTime.trim().isEmpty() && !currentTime.equals("null")) {

                    String indiaTime = Helper.getInstance().localTimeToIndiaTime(currentTime);

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // An existing contacts sync time is kept. The messages sync time is always
                    // overwritten in this branch.
                    if (sharedPreferences.getString("sync_contacts_by_time", "") == null || sharedPreferences.getString("sync_contacts_by_time", "").trim().isEmpty()) {
                        editor.putString("sync_contacts_by_time", indiaTime);
                    }

                    editor.putString("sync_messages_by_time", indiaTime);
                    editor.apply();

                }

            }


            // The restart broadcast is sent only when the app is not in the foreground.
            if(!Helper.getInstance().isAppForground(this)) {
                Intent sendBroadcast = new Intent("ac.in.ActivityRecognition.RestartSensor");
                sendBroadcast(sendBroadcast);
            }

        }
    }



    /**
     * This does nothing unless the user is logged in and the messages sync time is blank or
     * "null". An existing db_last_message_id is never replaced; only a blank or "null" value is
     * filled from the conversation table.
     */
    private void storeTheLastMessageId(){
        try{

            if(!sharedPreferences.getBoolean("loginStatus",false)){
                return;
            }

            if(sharedPreferences==null){
                return;
            }

            String lastSyncMessagesTime=sharedPreferences.getString("sync_messages_by_time","");

            if(lastSyncMessagesTime==null ||
                    sharedPreferences.getString("sync_messages_by_time","").trim().isEmpty() ||
                    sharedPreferences.getString("sync_messages_by_time","").equals("null")){

                Calendar calendarAUTO= Calendar.getInstance();


                SimpleDateFormat formatter=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String currentTime=formatter.format(calendarAUTO.getTime());

                if(currentTime!=null && !currentTime.trim().isEmpty() && !currentTime.equals("null")){

                    String indiaTime=Helper.getInstance().localTimeToIndiaTime(currentTime);

                    SharedPreferences.Editor editor=sharedPreferences.edit();
                    if(sharedPreferences.getString("sync_contacts_by_time","")==null || sharedPreferences.getString("sync_contacts_by_time","").trim().isEmpty()) {
                        editor.putString("sync_contacts_by_time", indiaTime);
                    }

                    editor.putString("sync_messages_by_time",indiaTime);
                    String dbLastMessageId=sharedPreferences.getString("db_last_message_id","");
                    if(dbLastMessageId==null || dbLastMessageId.trim().isEmpty() || dbLastMessageId.trim().equals("null")) {
                        editor.putString("db_last_message_id", conversationTable.getTheLastMessageId());
                    }
                    editor.apply();
                }
                return;
            }

        }catch(Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Only the first stored user whose user_id matches entity_id gets the new latitude and
     * longitude, stored as strings. Unknown users are not added.
     */
    private void updateUserLastKnownLocation(JSONObject object){

        if(object ==null){
            return;
        }
        String lastKnownLocationUserId=object.optString("entity_id");
        String lastKnownUserLatitude=object.optString("latitude");
        String lastKnownUserLongitude=object.optString("longitude");

        JSONObject getThekeyObject=new JSONObject();
        JSONArray lastKnownLocationusersArray=new JSONArray();

        SharedPreferences sharedPreference = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);

        if(sharedPreference.getString("location_tracking_users_array","")!=null &&
                !sharedPreference.getString("location_tracking_users_array","").trim().isEmpty() &&
                !sharedPreference.getString("location_tracking_users_array","").equals("null")){

            String usersArray=sharedPreference.getString("location_tracking_users_array","");

            try{
                // If the stored value does not parse, the array stays empty, and "[]" replaces it
                // on the write below.
                lastKnownLocationusersArray=new JSONArray(usersArray);

                if(lastKnownLocationusersArray.length()>0){

                    for(int lastKnownLocationUserIndex=0;lastKnownLocationUserIndex<lastKnownLocationusersArray.length();lastKnownLocationUserIndex++){
                        if(lastKnownLocationusersArray.optJSONObject(lastKnownLocationUserIndex).optString("user_id").equals(lastKnownLocationUserId)){
                            JSONObject userObject=lastKnownLocationusersArray.optJSONObject(lastKnownLocationUserIndex);
                            userObject.put("latitude",lastKnownUserLatitude);
                            userObject.put("longitude",lastKnownUserLongitude);
                            break;
                        }
                    }

                }

            }catch(JSONException e){
                e.printStackTrace();
            }
        }

        // The array is written back even when nothing matched.
        sharedPreference.edit().putString("location_tracking_users_array",lastKnownLocationusersArray.toString()).apply();
    }




    /**
     * A null object is ignored. Otherwise notification cleanup runs on a new thread.
     */
    private void endPrivateChat1(JSONObject burnOutObject){

        if(burnOutObject!=null) {
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        updateTheBurnoutMessages1(burnOutObject);
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * The entity is whichever side is not the login user: user_id 12 with login 7 gives 12, and
     * user_id 7 with entity_id 12 also gives 12. If both equal the login user, the login user's id
     * is kept.
     */
    private void updateTheBurnoutMessages1(JSONObject burnOutObject){

        try{

            String entityId= loginUserID;

            if(burnOutObject!=null && !burnOutObject.optString("user_id").equals(loginUserID)){
                entityId=burnOutObject.optString("user_id");
            }else{
                if(!burnOutObject.optString("entity_id").equals(loginUserID)) {
                    entityId = burnOutObject.optString("entity_id");
                }
            }

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                String message_id=entityId+"_1";
                Helper.getInstance().checkAndUpdateTheNotifications(getApplicationContext(),entityId,message_id);
            } else {
                // Below Android M the notification id is the numeric entity id plus 99999, so "12"
                // cancels 100011. A non-numeric id throws NumberFormatException, which is caught
                // and logged below.
                Notifcationmanager.getNotifcationManager(getApplicationContext()).cancel(Integer.parseInt(entityId)+99999);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * This is a debounce. A call within 1000 ms of the last accepted call is dropped. The
     * timestamp is recorded before any work, and elapsedRealtime is used because wall-clock
     * changes do not affect it.
     */
    public void sendUnSentMessagesToServer(){

        if (SystemClock.elapsedRealtime() - mLastClickTimeMilliA < 1000) {
            return;
        }

        mLastClickTimeMilliA=SystemClock.elapsedRealtime();
        if(conversationTable==null){
            conversationTable=ConversationTable.getInstance(getApplicationContext());
        }

        sendMessageToServer(1);
    }

    private void sendMessageToServer(int apiCount){

        if(Helper.getConnectivityStatus(getApplicationContext())) {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(getApplicationContext());
            }

            // A send is queued only when there is connectivity and the table reports a message
            // whose id is zero for the login user.
            if (conversationTable.checkIfMessageIdisZero(loginUserID)) {
                Intent intent = null;
                // From Android O on, the work goes through enqueueWork, because background service
                // starts are restricted there. Older versions start the service directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent = new Intent();
                    UnreadMessagesSentServiceOreo.enqueueWork(getApplicationContext(), intent);
                } else {
                    intent = new Intent(getApplicationContext(), UnreadMessagesSentService.class);
                    startService(intent);
                }

            }

        }
    }

    /**
     * Modes 1, 2 and 3 set quality 90, 80 and 70. Any other mode leaves the current value
     * unchanged.
     */
    private void setThecompressSize(int compressMode){

        switch (compressMode) {

            case 1:
                try {

                    IMAGE_COMPRESSION_SIZE =90;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;


            case 2:
                try {

                    IMAGE_COMPRESSION_SIZE =80;

                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;


            case 3:
                try {
                    IMAGE_COMPRESSION_SIZE=70;


                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
        }
    }



    /**
     * Both names are trimmed before comparing, so " a.jpg" matches "a.jpg". A null or empty list
     * gives false.
     */
    private boolean checkFileAlreadyExists(List<String> downloadTheFilesList,String fileName){

        if(downloadTheFilesList!=null && downloadTheFilesList.size()>0) {

            for(int index=0;index<downloadTheFilesList.size();index++) {
                if(downloadTheFilesList.get(index).trim().equals(fileName.trim())){
                    return true;
                }
            }
        }
        return false;
    }



    /**
     * A null, blank or "null" entity id is ignored. An existing entry is removed when inactive, or
     * else only its status changes. A missing entry is appended even when inactive, always with
     * entity type 1.
     */
    public void updateTheBURNlistModel(String entityId,boolean userActive,int status,String userId){

        if(entityId!=null && !entityId.trim().isEmpty() && !entityId.trim().equals("null")) {



            boolean isUserAvailable=false;

            if(activeBurnOutUsersList!=null && activeBurnOutUsersList.size()>0){

                for(int index=0;index<activeBurnOutUsersList.size();index++){

                    if(activeBurnOutUsersList.get(index).getEntityId().equals(entityId)){
                        isUserAvailable=true;
                        if(!userActive) {
                            // Removing inside the loop is followed directly by break, so no index
                            // is skipped.
                            activeBurnOutUsersList.remove(index);
                        }else{
                            activeBurnOutUsersList.get(index).setStatus(status);
                        }
                        break;
                    }

                }
            }

            if(!isUserAvailable){

                BurnListModel burnListModel = new BurnListModel();
                burnListModel.setEntityId(entityId);
                burnListModel.setEntityType(1);
                burnListModel.setStatus(status);
                burnListModel.setUserId(userId);
                burnListModel.setUserActive(userActive);
                activeBurnOutUsersList.add(burnListModel);
            }

            try{

                JSONObject privateBurnOutObject=new JSONObject();

                privateBurnOutObject.put("entity_id",entityId);
                privateBurnOutObject.put("entity_type",1);
                privateBurnOutObject.put("active",userActive);
                privateBurnOutObject.put("status",status);

                // The state change is posted as message 36, and the alarms and notifications for
                // the entity are cleared whether or not the list changed.
                if(HandlerHolder.newmessageUiHandler!=null){
                    HandlerHolder.newmessageUiHandler.obtainMessage(36,privateBurnOutObject).sendToTarget();
                }
                // From Android M the notification tagged entityId plus "_1" is updated, so "12"
                // gives "12_1". Older versions fall back to NotificationHelper.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                    String message_id=entityId+"_1";
                    Helper.getInstance().checkAndUpdateTheNotifications(getApplicationContext(),entityId,message_id);
                } else {
                    NotificationHelper.getInstance().sendNotification(this, true, true, false);
                }

                Helper.getInstance().removeTheObjectFromBurnoutUserArray(getApplicationContext(),entityId);


                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(getApplicationContext(), entityId, 1, userId, false);

                Helper.getInstance().clearTheBurnoutNotification(entityId, getApplicationContext(),false);
                Helper.getInstance().cancelTheRemainderAlarm(getApplicationContext(),entityId,1,userId,false);
                updateBurnoutMessages(userId,entityId);



            }catch(Exception e){
                e.printStackTrace();
            }
        }
    }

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
    public void updateTheLocationTrackingListModel(String pending_object_id, boolean active, int status, String user_id) {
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
