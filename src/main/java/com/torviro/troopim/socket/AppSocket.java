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
    public static ConversationTable conversationTable;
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
                SharedPreferences preferences = getSharedPreferences("com.torviro.troopim_SP", 0);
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
                    JSONObject object8 = (JSONObject) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            updateTheView(object8);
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
                    History obd = (History) msg.obj;
                    if (obd != null) {
                        updateTheDeleteItem(obd);
                    }
                    break;
                case 14:

                    JSONObject jsonObjectvice = (JSONObject) msg.obj;
                    if (jsonObjectvice != null) {
                        deleteTheListItemAfterDeleteGroup(jsonObjectvice);
                    }
                    break;

                case 66:
                    JSONObject object1 = (JSONObject) msg.obj;
                    updateTheReadReceiptItem(object1);
                    break;

                case 70:
                    JSONObject oveObj = (JSONObject) msg.obj;
                    updateTheRespondLaterItem(oveObj);
                    break;

                case 1151:
                    JSONObject object9 = (JSONObject) msg.obj;
                    updateTheEditMessageItem(object9);
                    break;

                case 1178:
                    storeFcmDeviceId();
                    break;

                case 2002:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            storeTheE2eData();
                        }
                    }).start();

                    break;

                case 2003:
                    JSONObject encrypt = (JSONObject) msg.obj;
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getThePublicAndEncrypt(encrypt);
                        }
                    }).start();

                    break;

                case 2004:
                    setTheTimerforMFA();
                    break;

                case 2005:
                    clearTheMFATimer();
                    break;

                case 2006:
                    JSONObject trumpetResponceObject = (JSONObject) msg.obj;
                    newTrumepetMessage(trumpetResponceObject);
                    break;
                case 2007:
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
            JSONObject popula = (JSONObject) args[0];
            int status = 0;
            // Created lazily because the event can arrive before anything else has initialised the
            // table.
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(getApplicationContext());

            }

            if (popula.has("data")) {
                // Any status other than 1 is stored as 0, so the table only ever sees 0 or 1.
                // Without a "data" key, status stays 0 for the insert below.
                status = popula.optJSONObject("data").optInt("status");
                if (status == 1) {
                    status = 1;
                } else {

                    status = 0;
                }

                // The status update applies only to users already stored; new users get it through
                // addNewUser below.
                if (usersTable.isUserExists(popula.optString("user_id"))) {
                    usersTable.updateTheUserGlobalStatus(status, popula.optString("user_id"));
                }
            }

            // A user is inserted only when not yet stored and userDetails is present. When the
            // user already exists and userDetails is present, the unit entry is removed instead.
            // The existence check runs after the status update above, so it sees the same stored
            // row.
            if (!usersTable.isUserExists(popula.optString("user_id")) && popula.has("userDetails")) {

                usersTable.addNewUser(popula.optJSONObject("userDetails"), status);

            } else {
                if (popula.has("userDetails")) {
                    usersTable.removeTheGlobalUser(popula.optJSONObject("userDetails").optInt("unit_id"), popula.optJSONObject("userDetails").optString("user_id"));
                }
            }


            // An event about the logged-in user triggers a full contact sync. Other users only
            // need the list refreshed.
            if (popula.optString("user_id").equals(loginUserID)) {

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
                HandlerHolder.reqSendHandler.obtainMessage(-4, (JSONObject) args[0]).sendToTarget();
            }
            if (HandlerHolder.reqReceiveHandler != null) {
                HandlerHolder.reqReceiveHandler.obtainMessage(-4, (JSONObject) args[0]).sendToTarget();
            }
            if (HandlerHolder.gUserDetais != null) {
                HandlerHolder.gUserDetais.obtainMessage(-4, (JSONObject) args[0]).sendToTarget();
            }
            if (HandlerHolder.gUserDetaisInfo != null) {
                HandlerHolder.gUserDetaisInfo.obtainMessage(-4, (JSONObject) args[0]).sendToTarget();
            }
            if (HandlerHolder.gUserListPage != null) {
                HandlerHolder.gUserListPage.obtainMessage(-4, (JSONObject) args[0]).sendToTarget();
            }

        }
    };

}
