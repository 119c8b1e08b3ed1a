package com.torviro.troopim.socket;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Base64;

import androidx.appcompat.app.AppCompatDelegate;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.HomeWatcher;
import com.torviro.troopim.Helper.OnHomePressedListener;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.R;
import com.torviro.troopim.TME2E.AES256;
import com.torviro.troopim.TME2E.E2EConstant;
import com.torviro.troopim.activity.chat.recent.MFAActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.BaseTable;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.receiver.ScreenReceiver;
import com.torviro.troopim.service.GallaryService;
import com.torviro.troopim.service.GallaryServiceOreo;
import com.torviro.troopim.service.MyForeGroundService;
import io.socket.emitter.Emitter;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Application subclass holding process-wide state as statics. It wires socket listeners to UI
 * handlers, applies the theme, starts background services and arms the MFA session timer when Home
 * is pressed.
 */
public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks {

    public static SharedPreferences sharedPreferences;
    public static Handler eventHandler;
    public static Context context;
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
                    eventHandler.obtainMessage(9, args[0]).sendToTarget();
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
    public static ConversationTable conversationTable;
    public static Handler applicationHandler;
    public static JSONArray extentionArray = new JSONArray();
    public static String havingCondition = "";
    public static boolean isAppOpenForeGround = false;
    public static List<BurnListModel> activeBurnOutUsersList = new ArrayList<>();
    long mLastClickTime = 0;
    public static final List<String> mFragmentTitleList = new ArrayList<>();
    public static final List<Integer> mFragmentIconList = new ArrayList<>();
    public static final List<Integer> mFragmentColorList = new ArrayList<>();
    public static List<Float> mFragmentSizeList = new ArrayList<>();
    public static String loginUserID = "";
    public static boolean isDarkMode = false;
    HomeWatcher mHomeWatcher;
    public static JSONObject e2eObjectData = new JSONObject();
    CountDownTimer mfaTimer = null;
    boolean isStartedMFATimer = false;
    public static int USER_MFA_SESSION_TIME_OUT = 0;
    public static boolean USER_MFA_SESSION_TIME_OUT_ENABLED = false;
    public static boolean USER_MFA_SESSION_MOBILE = false;
    static int i = 0;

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
                    Theme.PRESENT_THEME = 2;
                } else {
                    sharedPreferences.edit().putInt("theme", 0).apply();
                    setTheme(R.style.LightTheme);
                    Theme.PRESENT_THEME = 1;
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
        if (!Helper.getInstance().isActivityRunning(MFAActivity.class, getApplicationContext())) {
            boolean isLoggedIN = sharedPreferences.getBoolean("loginStatus", false);
            if (isLoggedIN && USER_MFA_SESSION_MOBILE && USER_MFA_SESSION_TIME_OUT_ENABLED) {
                if (USER_MFA_SESSION_TIME_OUT == 0) return;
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
        mFragmentColorList.add(Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.tabcseleccolor);
        mFragmentSizeList.add(getResources().getDimension(R.dimen.medium_text_size));

        mFragmentTitleList.add(getString(R.string.Files));
        mFragmentIconList.add(R.drawable.filedeck_bottom_view);
        mFragmentColorList.add(Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.tabcseleccolor);
        mFragmentSizeList.add(getResources().getDimension(R.dimen.medium_text_size));

        mFragmentTitleList.add(getString(R.string.Settings));
        mFragmentIconList.add(R.drawable.setting_bottom_new);
        mFragmentColorList.add(Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.tabcseleccolor);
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

    Runnable conditionTherad = new Runnable() {
        @Override
        public void run() {
            AppSocket.this.updateTheCondition();
        }
    };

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
                    }
                }

                if (eventHandler != null)
                    eventHandler.obtainMessage(8, args[0]).sendToTarget();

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
                    eventHandler.obtainMessage(10, args[0]).sendToTarget();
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

                    eventHandler.obtainMessage(11, args[0]).sendToTarget();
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
                eventHandler.obtainMessage(12, args[0]).sendToTarget();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    private Emitter.Listener newuseradded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (eventHandler != null)
                eventHandler.obtainMessage(16, args[0]).sendToTarget();
        }
    };


    private long mLastClickTimeMilliA = 0;
    public long lastCallingTime = 0;
    int successlength = 0;

}
