/*
 * Runs the sign-in screen and first tears down any earlier session: it resets static session state
 * in AppSocket, drops shared handlers in HandlerHolder, stops background services and, when a push
 * token is stored, logs the device out on the server. Credentials go to a LoginPresenter, which
 * calls back through the LoginView methods. storeUserData then either keeps local data for a
 * returning user or wipes preferences and tables before saving a new profile. With encryption type
 * 2, a private key read from a local file is matched against the server's public key before the
 * MFA, home, restore or add-user screen opens.
 */
package com.torviro.troopim.activity.login.login;

import android.Manifest;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.tasks.Task;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.messaging.FirebaseMessaging;
import com.torviro.troopim.Fcm.FirebaseIDService;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.PreferencesUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.TME2E.AES256;
import com.torviro.troopim.TME2E.E2EConstant;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.ScreenSharing.ScreenSharePreviewService;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.activity.login.login.presenter.LoginPresenter;
import com.torviro.troopim.activity.login.login.presenter.LoginPresenterimplimentation;
import com.torviro.troopim.activity.login.login.view.LoginView;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiCallHelperMap;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.BaseTable;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.DatabaseHelper;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.ClosingService;
import com.torviro.troopim.service.ClosingServiceOreo;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.service.ServiceOfflineMesssages;
import com.torviro.troopim.service.ServiceOfflineMesssagesOreo;
import com.torviro.troopim.service.ServiceSendAttachments;
import com.torviro.troopim.service.ServiceSyncContacts;
import com.torviro.troopim.service.ServiceSyncContactsOreo;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.service.UnreadMessagesSentService;
import com.torviro.troopim.service.VideoCallingService;
import com.torviro.troopim.socket.AppSocket;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class LoginActivity extends AppBaseCompactActivity implements LoginView, View.OnClickListener, View.OnTouchListener, PermissionDialog.DialgActionsListener {

    /**
     * Views are looked up in initViews, which runs late in onCreate, so they stay null until then
     * and nothing earlier may touch them.
     */
    EditText userId, password;
    /**
     * Preferences file shared with the rest of the app; several methods reload it when it is still
     * null before they use it.
     */
    SharedPreferences sp;
    DatabaseHelper dbHelper;
    /**
     * Users table into which storeAndMoveToActivity inserts the self profile row; initViews
     * creates it, so storeAndMoveToActivity depends on initViews having run.
     */
    UsersTable usersTable;
    private LoginPresenter presenter;
    ImageView password_visible;
    /**
     * Set only in storeUserData. checkAndValidateTheKey and storeAndMoveToActivity format its
     * time, so they must run after storeUserData has created it; the time is fixed at that first
     * creation.
     */
    Calendar calendar;
    WorkspaceTable workspaceTable;
    /**
     * Obtained lazily by the deck sync threads and their result handlers, which run on worker
     * threads.
     */
    ConversationTable conversationTable;
    ScrollView scrollview_touch;
    String user_id;
    RelativeLayout forgotPassword;
    /**
     * Its checked state is passed as the third argument of both presenter.login calls.
     */
    CheckBox cbLDAPSSO;

    private long mLastClickTime = 0;

    /*Handling here finish and forgot password visibility messages*/
    Handler handler = new Handler() {
        // Message 0 closes this screen and message 1 refreshes the forgot-password link; other
        // codes are ignored. The handler is published as HandlerHolder.loginHanlder in onCreate
        // and removed in onDestroy, so other components reach this screen only while it exists.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:    /*Killing Activity*/
                    finish();
                    break;
                case 1: {
                    showPassword();
                }
            }
        }
    };
    /**
     * Held so that stopAllServices can cancel every job scheduled by the app.
     */
    JobScheduler jobScheduler;
    /**
     * Set by requestAppPermissions when a permission needs the settings dialog instead of the
     * system prompt; while true, the system request is skipped.
     */
    boolean ischeckTheNeverAskAgain = false;
    /**
     * Request code remembered by showPermissionDialog and reused by Accept when it opens the
     * settings screen, so onActivityResult receives the same code back.
     */
    public int PERMISSION_REQUEST_CODE = 0;
    private Tracker mTracker;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Push token found by storeFcmData and read by updateFcmId; it stays empty until storeFcmData
     * assigns it.
     */
    String device_fcm_token = "";
    /**
     * Sends the push token to the server and records it locally. storeFcmData starts it only after
     * checking that the token is non-blank and not the text null.
     */
    Runnable updateFcmId = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject object = new JSONObject();
                object.put("device_id", device_fcm_token);
                object.put("user_id", AppSocket.loginUserID);
                SharedPreferences sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                // The token and the sendfcmid flag are saved before the request is made, so they
                // are recorded even if the request fails; clearData later reads fcm_token to
                // decide whether to call the logout API.
                editor.putString("fcm_token", device_fcm_token);
                editor.putBoolean("sendfcmid", true);
                editor.apply();

                // notification_status defaults to 0 when it is absent, so a device without that
                // setting has its id removed rather than stored; checkAndValidateTheKey and
                // storeAndMoveToActivity set it to 1.
                if (sp.getInt("notification_status", 0) == 1) {
                    ApiHelper.getInstance().requestServer(getApplicationContext(), object, Api.ApiStoreFcm());
                } else {
                    ApiHelper.getInstance().requestServer(getApplicationContext(), object, Api.ApiRemoveDeviceId());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Private key text read by getTheDataFromFile. It is empty when storage permission was missing
     * at start or the key file has no content. Both key-check paths treat empty, blank or the text
     * null as no local key.
     */
    String localKey = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView inflates the layout; theme value 1 selects
        // dark and anything else light.
        sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (sp.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        }else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_login);

        // Without storage permission the server address and key file cannot be read, so
        // removeTheFolder loads them once the permission result arrives. With permission, a
        // missing, blank or literal null server address sends the user to the server entry page.
        if (!Helper.getInstance().checkStoragePermissions(getApplicationContext())) {
            requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
        } else {
            localKey = getTheDataFromFile();
            String ipAddress = getTheIpAddress();
            if (ipAddress == null || ipAddress.trim().isEmpty() || ipAddress.trim().equals("null")) {
                Navigation.getInstance().openServerInputPage(this);
                finish();
            }
        }

        // Night mode follows the same theme value and is applied app-wide through
        // AppCompatDelegate.
        if (sp.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        presenter = new LoginPresenterimplimentation(LoginActivity.this);
        HandlerHolder.loginHanlder = handler;
        workspaceTable = WorkspaceTable.getInstance(this);
        /*init and recheck status of server here*/

        if (!AppSocket.isServerChecked) {
            // When the server has not been verified yet, the server page opens and this activity
            // finishes; onCreate still runs to its end, because finish only schedules the close.
            moveToIpAddress();
        } else {
            // If the server is verified but no login model data is loaded, the application handler
            // is asked to run its CREATE_FILE step.
            if ((AppSocket.loginModelArray == null || AppSocket.loginModelArray.length() == 0) && HandlerHolder.applicationHandler != null) {
                HandlerHolder.applicationHandler.obtainMessage(Values.ApplicationValues.CREATE_FILE).sendToTarget();
            }
        }

        // These teardown steps run on every creation of this screen, not only after an explicit
        // logout, so opening the login page always ends the previous session.
        clearData(); /*Clear here Data and shared Preferences*/
        /*Clear Handlers Here*/
        clearHandlers();
        /*Stop Services Here*/
        stopAllServices();

        onLogOutButtonClicked();

        /*Checking here Reject call*/
        checkTheVideoOrScreenCall();

        // Views are looked up only after the teardown; the listeners below need the fields that
        // initViews fills.
        initViews();

        scrollview_touch.setOnTouchListener(this);
        password_visible.setOnClickListener(this);
        if (user_id != null && user_id.length() > 0) {
            userId.setText(user_id);
            userId.setSelection(user_id.length());
        }

        password.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Pressing Done on the keyboard logs in directly, without the storage, server and
                // network checks that the login button performs in onClick. Returning false keeps
                // the default editor action handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    presenter.login(userId.getText().toString(), password.getText().toString(),cbLDAPSSO.isChecked());
                }
                return false;
            }
        });

        password.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The reveal icon shows only while the trimmed password has characters, so a
                // password made only of spaces keeps it hidden. INVISIBLE keeps its layout space
                // so the field does not shift.
                if (s.toString().trim().length() > 0) {
                    password_visible.setVisibility(View.VISIBLE);
                } else {
                    password_visible.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

    }

    /**
     * Shows the forgot-password link for the user password model and hides it for the admin model;
     * any other model value leaves it as it is. It posts to the UI thread, so the handler or
     * background code may call it, but forgotPassword must already be set by initViews.
     */
    public void showPassword() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppSocket.password_model == Values.LoginModelConstants.USER_PASSWORD_MODEL) {
                    forgotPassword.setVisibility(View.VISIBLE);
                } else if (AppSocket.password_model == Values.LoginModelConstants.ADMIN_PASSWORD_MODEL) {
                    forgotPassword.setVisibility(View.GONE);
                }
            }
        });
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (sp == null) {
            sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }

        // The theme follows the system only on Android 10 and later and only while this activity
        // is running. If the user has picked a theme (theme_selected true, theme_default false),
        // the change is passed on without recreating.
        boolean isActivityRunning = Helper.getInstance().checkActivityRunning(LoginActivity.class, this);
        int currentNightMode = 0;
        if (isActivityRunning &&  Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean themeSelected = sp.getBoolean("theme_selected", false);
            boolean themeDefault = sp.getBoolean("theme_default", false);
            if (themeSelected && !themeDefault) {
                super.onConfigurationChanged(newConfig);
                return; /*Don't Change the theme*/
            }
            // uiMode must equal exactly a night bit plus the normal type. For example, night yes
            // (0x20) with normal type (0x01) gives 0x21 and recreates; a mode with another type,
            // such as car (0x03), gives 0x23, matches neither branch, and nothing is recreated.
            currentNightMode = newConfig.uiMode;
            if (currentNightMode == (Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL)) {
                recreate();
            } else if (currentNightMode == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)) {
                recreate();
            }
        }
        // Reached when the theme logic did not apply, or after a recreate was requested.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Opens the server page through the application context and finishes this screen; a failure is
     * only logged, which leaves the login screen open.
     */
    private void moveToIpAddress() {
        try {
            Navigation.getInstance().openServerInputPage(this.getApplicationContext());
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the database helper and the users table and looks up the views. showPassword is
     * called right after forgotPassword is found, because it sets that view's visibility.
     */
    private void initViews() {
        dbHelper = new DatabaseHelper(this.getApplicationContext());
        password = (EditText) findViewById(R.id.password);
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(this);
        }
        cbLDAPSSO = (CheckBox) findViewById(R.id.cbLDAPSSO);
        forgotPassword = (RelativeLayout) findViewById(R.id.forgotPassword);
        showPassword();
        userId = (EditText) findViewById(R.id.userId);
        scrollview_touch = (ScrollView) findViewById(R.id.scrollview_touch);
        password_visible = (ImageView) findViewById(R.id.password_visible);
    }
    /**
     * Runs on a worker thread after storage permission is granted, or before an old user's data is
     * replaced. It reloads the local key and server address, then deletes the app root folder: on
     * Android 11 and later the path comes from FileFormatHelper.android11root, earlier from a
     * dot-named folder at the external storage root. The key is read into localKey before the
     * deletion, so later key checks use the in-memory value.
     */
    private void removeTheFolder() {
        try {
            localKey = getTheDataFromFile();
            String ipAddress = getTheIpAddress();
            if (ipAddress == null || ipAddress.trim().isEmpty() || ipAddress.trim().equals("null")) {
                Navigation.getInstance().openServerInputPage(this);
                finish();
            }
            File fdelete = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                fdelete = new File(FileFormatHelper.getInstance().android11root);
            } else {
                fdelete = new File(Environment.getExternalStorageDirectory() + "/.TroopIM");
            }
            deleteRecursive(fdelete);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the lines of server.conf from the server connect directory, joined without line
     * breaks. It returns null when that directory is null or has no server.conf, and also when
     * listFiles returns null, because the resulting exception is caught. A read error yields
     * whatever was read before it, possibly an empty string.
     */
    private String getTheIpAddress() {
        try {
            File serverSource = FileFormatHelper.getInstance().getServerConnectDir();  /*Reading here server address from server.conf*/
            if (serverSource != null) {
                for (File fName : serverSource.listFiles()) {
                    if (fName.getName().equals("server.conf")) {
                        BufferedReader br;
                        StringBuilder sb = new StringBuilder();
                        try {
                            br = new BufferedReader(new FileReader(fName));
                            String line = "";
                            while ((line = br.readLine()) != null) {
                                sb.append(line);
                            }
                            br.close();
                        } catch (IOException e) {
                        }
                        return sb.toString();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Deletes the children first, because File.delete cannot remove a non-empty directory. The
     * delete result is ignored, so a file that cannot be removed stays without notice; a null
     * listFiles result throws, is caught, and leaves that directory undeleted.
     */
    void deleteRecursive(File fileOrDirectory) {
        try {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }

            fileOrDirectory.delete();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*Clearing here Handlers based on moving to Login Page*/
    private void clearHandlers() {
        // Nulling these static handlers stops screens from the previous session from receiving
        // messages; this class itself checks each holder for null before posting.
        HandlerHolder.mainActivityUiHandler = null;
        HandlerHolder.groupproileUiHandle = null;
        HandlerHolder.groupinfoUiHandle = null;
        HandlerHolder.currentViewpager = null;
        HandlerHolder.getcurrentViewpager = null;
        HandlerHolder.videoCallViewer = null;  /*Ending call screen*/
        HandlerHolder.signupVerify = null;
        HandlerHolder.screenShareViewer = null;
        HandlerHolder.dummyViewerActivity = null;
        HandlerHolder.backgroundservice = null;
        HandlerHolder.chatadapterdata = null;
        HandlerHolder.previewpage = null;
        AppSocket.eventHandler = null;
        // Resets the lock fragment flag so the next session does not start with it marked open.
        Helper.isLockFragmentOpened = false;
    }

    /*Stopping here all services related to TroopIM*/
    private void stopAllServices() {
        try {
            // On Android 8 and later, if BackgroundServiceForOreo is running, every job scheduled
            // by the app is cancelled, not only that service's jobs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Helper.getInstance().isMyServiceRunning(BackgroundServiceForOreo.class, this)) {
                jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
                if (jobScheduler != null)
                    jobScheduler.cancelAll();
            }
            // Each service is stopped only if it is found running. All the stops share one try
            // block, so an exception from any check skips the stops that follow it.
            if (Helper.getInstance().isMyServiceRunning(ClosingService.class, this)) {
                stopService(new Intent(LoginActivity.this, ClosingService.class));
            }
            if (Helper.getInstance().isMyServiceRunning(ClosingServiceOreo.class, this)) {
                stopService(new Intent(LoginActivity.this, ClosingServiceOreo.class));
            }
            if (Helper.getInstance().isMyServiceRunning(ScreenSharingService.class, this)) {
                stopService(new Intent(LoginActivity.this, ScreenSharingService.class));
            }
            if (Helper.getInstance().isMyServiceRunning(ScreenSharePreviewService.class, this)) {
                stopService(new Intent(LoginActivity.this, ScreenSharePreviewService.class));
            }
            if (Helper.getInstance().isMyServiceRunning(ServiceOfflineMesssages.class, this)) {
                stopService(new Intent(LoginActivity.this, ServiceOfflineMesssages.class));
            }
            if (Helper.getInstance().isMyServiceRunning(ServiceSendAttachments.class, this)) {
                stopService(new Intent(LoginActivity.this, ServiceSendAttachments.class));
            }

            if (Helper.getInstance().isMyServiceRunning(ServiceSyncContacts.class, this)) {
                stopService(new Intent(LoginActivity.this, ServiceSyncContacts.class));
            }
            if (Helper.getInstance().isMyServiceRunning(SocketService.class, this)) {
                stopService(new Intent(LoginActivity.this, SocketService.class));
            }

            if (Helper.getInstance().isMyServiceRunning(ServiceSyncContactsOreo.class, this)) {
                stopService(new Intent(LoginActivity.this, ServiceSyncContactsOreo.class));
            }

            if (Helper.getInstance().isMyServiceRunning(VideoCallPreviewService.class, this)) {
                stopService(new Intent(LoginActivity.this, VideoCallPreviewService.class));
            }
            if (Helper.getInstance().isMyServiceRunning(ServiceOfflineMesssagesOreo.class, this)) {
                stopService(new Intent(LoginActivity.this, ServiceOfflineMesssagesOreo.class));
            }

            if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, this)) {
                stopService(new Intent(LoginActivity.this, VideoCallingService.class));
            }

            if (Helper.getInstance().isMyServiceRunning(UnreadMessagesSentService.class, this)) {
                stopService(new Intent(LoginActivity.this, UnreadMessagesSentService.class));
            }

            // BackgroundServiceForOreo is stopped last, after its jobs were cancelled at the top.
            if (Helper.getInstance().isMyServiceRunning(BackgroundServiceForOreo.class, this)) {
                stopService(new Intent(LoginActivity.this, BackgroundServiceForOreo.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Getting here top activity class name*/
    private String getCurrentImageTitle() {
        // Returns the class name of the top activity in the current task, or null if the lookup
        // throws.
        String runningActivity = null;
        try {
            ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1);
            runningActivity = taskInfo.get(0).topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return runningActivity;
    }

    /*Checking here if video or screen call destroy before load login view of Troopim*/
    private void checkTheVideoOrScreenCall() {
        // Message code 5 goes to each registered call screen handler and code 15 to the
        // screen-share viewer, and the calling and sharing services are stopped. When called from
        // onCreate after clearHandlers, videoCallViewer and screenShareViewer are already null, so
        // there only callPreview and callerView receive messages.
        if (HandlerHolder.videoCallViewer != null) {
            HandlerHolder.videoCallViewer.obtainMessage(5).sendToTarget();
        }
        if (HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(5).sendToTarget();
        }
        if (HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(5).sendToTarget();
        }
        if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, this)) {
            stopService(new Intent(LoginActivity.this, VideoCallingService.class));
        }
        if (HandlerHolder.screenShareViewer != null) {
            HandlerHolder.screenShareViewer.obtainMessage(15).sendToTarget();
        }
        if (Helper.getInstance().isMyServiceRunning(ScreenSharingService.class, this)) {
            stopService(new Intent(LoginActivity.this, ScreenSharingService.class));
        }
    }

    /*Disconnect Firebase App Indexing*/
    private void onLogOutButtonClicked() {
        try {
            // Removes every App Indexing entry for the app; a failure is only logged, so the
            // teardown continues.
            FirebaseAppIndex.getInstance().removeAll();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both external storage permissions, requested together by checkPermissions.
     */
    public static final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Requests both permissions when either one is missing on Android 6 and later; earlier
     * versions grant them at install, so nothing is done there.
     */
    public void checkPermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            if (ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(LoginActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(permissions, Values.Permissions.STORAGE_PERMISSION);
            }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage request code is handled; other codes are ignored.
        switch (requestCode) {
            case Values.Permissions.STORAGE_PERMISSION: {
                // If request is cancelled, the result arrays are empty.
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // Only the first grant result is checked, and a cancelled request gives an
                    // empty array, so nothing happens. On a grant, a worker thread asks the
                    // application handler for CREATE_FILE, then removeTheFolder reloads the key
                    // and server address and deletes the old root folder.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (HandlerHolder.applicationHandler != null) {
                                HandlerHolder.applicationHandler.obtainMessage(Values.ApplicationValues.CREATE_FILE).sendToTarget();
                            }
                            removeTheFolder();
                        }
                    }).start();
                }
            }
            break;
        }
    }

    /*Clearing Here Notification*/
    public void clearNotifications() {
        // Cancels every notification this app has shown; a null manager is skipped.
        try {
            NotificationManager mNotificationManager = Notifcationmanager.getNotifcationManager(this);
            if (mNotificationManager != null) {
                mNotificationManager.cancelAll();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Clearing here OLD data*/
    public void clearData() {
        // Resets the static session values in AppSocket to their logged-out defaults and marks
        // loginStatus false. Every step sits in one try block, so an exception stops the steps
        // after it.
        try {
            /*Clear here Notifications*/
            clearNotifications();
            /*Clearing here any pending Attachemnt files*/
            if (HandlerHolder.attachmnetUploadService != null) {
                // Message 2 is posted to the attachment upload handler when one is registered.
                HandlerHolder.attachmnetUploadService.obtainMessage(2).sendToTarget();
            }
            /*Clearing Here Cloud Object*/
            if (AppSocket.e2eObjectData != null) {
                AppSocket.e2eObjectData = new JSONObject();
            }
            AppSocket.planLimitExceeded = false;
            // The socket is destroyed through the application object, and the cast requires the
            // application to be an AppSocket.
            if (AppSocket.mSocket != null) {
                AppSocket app = (AppSocket) this.getApplication();
                app.socketDestroy();
            }
            if (AppSocket.recentlist != null && AppSocket.recentlist.size() > 0) {
                AppSocket.recentlist.clear();
            }
            /*Checking & Clearing Again Using Available Objects*/
            if (AppSocket.useravailableObject != null) {
                AppSocket.useravailableObject = new JSONObject();
            }

            if (AppSocket.appversionObject != null) {
                AppSocket.appversionObject = new JSONObject();
            }

            // Counters go back to zero and the feature switches back to true, so no previous
            // user's settings carry over.
            AppSocket.CallCount = 0;
            AppSocket.calledUnreadCount = 0;
            AppSocket.version_is_ok = true;
            AppSocket.isTyping = true;
            AppSocket.isForward = true;
            AppSocket.isForkout = true;
            AppSocket.isLastSeen = true;
            AppSocket.employeeLable = true;
            AppSocket.isReadReceiptVisible = true;
            AppSocket.permissionObject = new JSONObject();

            // When recentlist has entries it is cleared and replaced with a fresh list; an empty
            // list is left as it is.
            if (AppSocket.recentlist != null && AppSocket.recentlist.size() > 0) {
                AppSocket.recentlist.clear();
                AppSocket.recentlist = new ArrayList<>();
            }

            AppSocket.isPlanExpired = false;
            if (AppSocket.planandFeaturesArray != null && AppSocket.planandFeaturesArray.length() > 0) {
                AppSocket.planandFeaturesArray = new JSONArray();
            }
            // The MFA settings return to their unset values: -1 for type and digit count, and 0 or
            // false for the session fields.
            AppSocket.USER_MFA_TYPE = -1;
            AppSocket.USER_MFA_PIN_DIGITS = -1;
            AppSocket.USER_MFA_SESSION_TIME_OUT = 0;
            AppSocket.USER_MFA_SESSION_TIME_OUT_ENABLED = false;
            AppSocket.USER_MFA_SESSION_MOBILE = false;
            AppSocket.USER_MFA_OFFLINE_MODE = 0;
            // The user id is captured before it is blanked, because the logout request below still
            // needs it.
            final String logoutUserID = AppSocket.loginUserID;
            if (AppSocket.loginUserID != null) {
                AppSocket.loginUserID = "";
            }
            if (sp == null) {
                sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            }
            SharedPreferences.Editor editor1 = sp.edit();
            // loginStatus false is written before the logout call, so the stored state is logged
            // out even if the request fails.
            editor1.putBoolean("loginStatus", false).apply();
            // The logout request is sent only when a push token is stored and the device is
            // online; when offline, the token stays stored and no request is made.
            if (sp.getString("fcm_token", null) != null && !sp.getString("fcm_token", null).isEmpty() && Helper.getConnectivityStatus(this)) {
                try {
                    Map<String, String> fcm_params = new HashMap<String, String>();
                    JSONObject jsonObject = new JSONObject();
                    // The request carries the device type, the push token, the stored
                    // multidency_token and the captured user id.
                    fcm_params.put("device_type", String.valueOf(Values.DEVICE_TYPE_ANDROID));
                    fcm_params.put("device_id", sp.getString("fcm_token", ""));
                    fcm_params.put("token", sp.getString("multidency_token", ""));
                    fcm_params.put("user_id", logoutUserID);
                    ApiCallHelperMap apiCallHelperMap = new ApiCallHelperMap(getApplicationContext(), Api.LogoutApi(), fcm_params);
                    apiCallHelperMap.execute();
                    apiCallHelperMap.setApiCallBackListener(new ApiCallHelperMap.ApiCallBackListener() {
                        @Override
                        public void onCompleteTask(String result) {
                            try {
                                if (result != null) {
                                    JSONObject resultObject = new JSONObject(result);
                                    // Only a response with success true clears the stored tokens.
                                    // A failure, a timeout or a null result keeps them, so a later
                                    // clearData will try the logout again when online.
                                    if (resultObject.getBoolean("success")) {
                                        SharedPreferences sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putString("fcm_token", "");
                                        editor.putString("multidency_token", "");
                                        editor.apply();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onFailedToCompleteTask(Exception exception) {

                        }

                        @Override
                        public void onRequestTimeout(String message) {

                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /*Destroying  Presenter & Handlers*/
    @Override
    protected void onDestroy() {
        // The login handler is unregistered before the presenter is destroyed, so posts through
        // HandlerHolder.loginHanlder stop reaching this screen.
        Helper.getInstance().detachProgress(this);
        HandlerHolder.loginHanlder = null;
        presenter.onDestroy();
        super.onDestroy();
    }


    /*EndPoint for Login action*/
    @Override
    public void onClick(View v) {
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.viewHolder:
                Helper.getInstance().closeKeyBoard(this, v);
                break;
            case R.id.login:
                // Login needs storage permission first; without it the permission flow starts and
                // the click ends. With a verified server, the network is checked before the
                // presenter gets the credentials; with an unverified server, the click only asks
                // the application handler to run CREATE_FILE.
                if(!Helper.getInstance().checkStoragePermissions(this)) {
                    requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                    return;
                }
                if (AppSocket.isServerChecked) {
                    if (Helper.getConnectivityStatus(this)) { /*Checking here network status*/
                        presenter.login(userId.getText().toString(), password.getText().toString(),cbLDAPSSO.isChecked());
                    } else {
                        Helper.getInstance().pushToast(this, getString(R.string.Check_network_connection));
                    }
                } else {
                    if(Helper.getInstance().checkStoragePermissions(this)) {
                        if (HandlerHolder.applicationHandler != null) {
                            HandlerHolder.applicationHandler.obtainMessage(Values.ApplicationValues.CREATE_FILE).sendToTarget();
                        }
                    }else {
                        requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                    }
                }
                break;

            case R.id.password_visible:
                togglePasswordVisiblity();
                break;
            case R.id.forgotPassword:
                // Opens the forgot-password screen with a slide-in transition; this screen is not
                // finished here.
                Navigation.getInstance().forgotPassword(LoginActivity.this);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
        }


    }

    /**
     * For each permission that is neither granted nor due a rationale, PreferencesUtil says
     * whether it is being asked for the first time. On a first ask, the flag is cleared and the
     * loop goes on, so the system prompt follows. Otherwise the settings dialog opens for that one
     * permission, the loop stops and the system prompt is skipped. Example: on a fresh install,
     * rationale is false and first time is true, so the system request runs.
     */
    public void requestAppPermissions(String[] requestedPermissions, int requestCode) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                int REQUEST_PERMISSION_CODE = requestCode;
                ischeckTheNeverAskAgain = false;
                for (String permission : requestedPermissions) {
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission) && (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)) {
                        if (!PreferencesUtil.isFirstTimeAskingPermission(this, permission)) {
                            shouldShowRequestPermissionRationale(permission);
                            ischeckTheNeverAskAgain = true;
                            showPermissionDialog(permission, REQUEST_PERMISSION_CODE);
                            break;
                        } else {
                            PreferencesUtil.firstTimeAskingPermission(this, permission, false);
                        }
                    }
                }
                if (!ischeckTheNeverAskAgain) {
                    // All requested permissions go to the system prompt together, including any
                    // that are already granted.
                    requestPermissions(requestedPermissions, REQUEST_PERMISSION_CODE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the request code in PERMISSION_REQUEST_CODE before opening the dialog; Accept reads
     * it when the user chooses to open settings.
     */
    private void showPermissionDialog(String permission, int REQUEST_PERMISSION_CODE) {
        try {
            PERMISSION_REQUEST_CODE = REQUEST_PERMISSION_CODE;
            Navigation.getInstance().permissionDialog(this, permission,REQUEST_PERMISSION_CODE,this);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // && binds tighter than ||, so this reads as a result code of RESULT_OK, or the storage
        // code with the permission now granted. Returning from the settings screen with the
        // permission granted therefore passes even when resultCode is not RESULT_OK.
        if (resultCode == RESULT_OK || requestCode == Values.Permissions.STORAGE_PERMISSION && Helper.getInstance().checkStoragePermissions(this)) {
            switch (requestCode) {
                case Values.Permissions.STORAGE_PERMISSION: {
                    // Same follow-up as a granted runtime request: CREATE_FILE on the application
                    // handler, then removeTheFolder, both on a worker thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (HandlerHolder.applicationHandler != null) {
                                HandlerHolder.applicationHandler.obtainMessage(Values.ApplicationValues.CREATE_FILE).sendToTarget();
                            }
                            removeTheFolder();
                        }
                    }).start();
                }
                    break;
                default:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (HandlerHolder.applicationHandler != null) {
                                HandlerHolder.applicationHandler.obtainMessage(Values.ApplicationValues.CREATE_FILE).sendToTarget();
                            }
                            removeTheFolder();
                        }
                    }).start();
                    throw new IllegalStateException("Unexpected value: " + requestCode);
            }
        }
    }

    /*Toggle visiblity and action*/
    private void togglePasswordVisiblity() {
        // Does nothing for an empty password. If the field has the masked type (text class with
        // password variation), it is set to the password variation alone and the hide icon is
        // shown; any other type is set back to the masked type with the view icon.
        try {
            String passwordToCheck = password.getText().toString();
            if (passwordToCheck.length() > 0) {
                int inputStatus = password.getInputType();
                if (inputStatus == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)) {
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password_visible.setImageResource(R.drawable.ic_hide);
                } else {
                    password_visible.setImageResource(R.drawable.ic_view);
                    password.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                }
                // Puts the cursor back at the end of the text after the input type change.
                password.setSelection(password.getText().toString().length());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void showProgress() {
        Helper.getInstance().openProgress(this);
    }

    @Override
    public void hideProgress() {
        Helper.getInstance().closeProgress(this);
    }

    /*Checking Here Public Key And Private Key*/
    public void checkAndValidateTheKey(JSONObject object) {
        // Used for a returning user whose local data is kept. enc.type selects the encryption
        // mode, and is 0 when the response has no enc object.
        int enctype = 0;
        if (object.has("enc")) {
            enctype = object.optJSONObject("enc").optInt("type");
        }

        /*Here Data From Login With Key settings*/
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        // calendar is created in storeUserData, which must run first. The formatted time is
        // converted by localTimeToIndiaTime and used only as a default sync time.
        String createdTime = df.format(calendar.getTime());
        String currentDateandTime = Helper.getInstance().localTimeToIndiaTime(createdTime);
        AppSocket.encryptionType = enctype;
        // Profile fields are read from the nested user object into AppSocket.sharedPreferences.
        // optString gives an empty string for a missing field, but a missing user object throws,
        // and the exception reaches the catch in storeUserData.
        SharedPreferences.Editor editor = AppSocket.sharedPreferences.edit();
        editor.putString("user_id", object.optJSONObject("user").optString("user_id"));
        editor.putInt("UNIT_ID", object.optJSONObject("user").optInt("unit_id"));
        AppSocket.unitID = object.optJSONObject("user").optInt("unit_id");
        editor.putString("user_f_name", object.optJSONObject("user").optString("name"));
        editor.putString("user_l_name", object.optJSONObject("user").optString("last_name"));
        editor.putString("user_phone", object.optJSONObject("user").optString("mobile"));
        editor.putString("user_phone_c_code", object.optJSONObject("user").optString("mobile_prefix"));
        editor.putString("user_pic", object.optJSONObject("user").optString("user_avatar"));
        editor.putString("user_email", object.optJSONObject("user").optString("email"));
        editor.putString("designation", object.optJSONObject("user").optString("designation"));
        editor.putString("department", object.optJSONObject("user").optString("department"));
        editor.putString("user_role", object.optJSONObject("user").optString("role"));
        editor.putString("dob", object.optJSONObject("user").optString("dob"));
        editor.putString("joining_date", object.optJSONObject("user").optString("joining_date"));
        editor.putString("emp_id", object.optJSONObject("user").optString("emp_id"));
        editor.putString("company_id", object.optJSONObject("user").optString("company_id"));
        editor.putString("reporting_boss_id", object.optJSONObject("user").optString("reporting_boss_id"));
        editor.putString("is_profile_complete", object.optJSONObject("user").optString("is_profile_complete"));
        editor.putBoolean("is_can_track", object.optJSONObject("user").optBoolean("is_track"));
        editor.putString("multidency_token", object.optJSONObject("user").optString("api_key"));
        editor.putString("company_name", object.optJSONObject("user").optString("company_name"));
        editor.putString("company_db_name", object.optJSONObject("user").optString("db_adapter_name"));
        editor.putInt("isaccount_verified", object.optJSONObject("user").optInt("is_account_verified"));
        editor.putBoolean("loginStatus", true);
        editor.putBoolean("notification_message_preview", true);
        editor.putBoolean("group_notification_enable", true);
        editor.putBoolean("user_notification_enable", true);
        // Existing sync times are kept; only an empty, blank or literal null value is replaced
        // with the current time, so a returning user resumes syncing from the earlier time.
        String time = sp.getString("sync_messages_by_time", "");
        String timeforcontact = sp.getString("sync_contacts_by_time", "");
        if (time == null || time.trim().isEmpty() || time.trim().equals("null") || time.trim().length() == 0) {
            editor.putString("sync_messages_by_time", currentDateandTime);
        }
        if (timeforcontact == null || timeforcontact.trim().isEmpty() || timeforcontact.trim().equals("null") || timeforcontact.trim().length() == 0) {
            editor.putString("sync_contacts_by_time", currentDateandTime);
        }
        AppSocket.loginUserID = object.optJSONObject("user").optString("user_id");
        editor.putInt("new_update", 1);
        editor.putString("uuid_number", object.optJSONObject("user").optString("uuid"));
        editor.putString("access_token", object.optString("access_token"));
        // users_added is set only to true here, when user_count is above 1; a count of 1 or less
        // leaves any stored value unchanged.
        if (object.optJSONObject("user").optInt("user_count") > 1) {
            editor.putBoolean("users_added", true);
        }
        // The download network settings reset to 0, image compression to 2 and notifications to
        // on, even for a returning user.
        editor.putInt("image_download_network_status", 0);
        editor.putInt("video_download_network_status", 0);
        editor.putInt("docs_download_network_status", 0);
        editor.putInt("image_compression_status", 2);
        editor.putInt("notification_status", 1);
        editor.putBoolean("loginStatus", true);
        editor.putInt("app_open_time", 0);
        editor.apply();
        /*Checking here if enctype is 2 and label key*/
        if (enctype == 2) {
            // Type 2 needs a key check. With a non-blank local key, the server public key and the
            // local key are both decrypted with AES256 and compared by checkTheKeys.
            if (localKey != null && !(localKey.trim().isEmpty()) && !localKey.equals("null")) {
                String pukey = object.optJSONObject("user").optString("public_key");
                String savedPublicKey = AES256.decrypt(pukey);
                String decryptedLocalKEy = AES256.decrypt(localKey);
                if (E2EConstant.instance.checkTheKeys(decryptedLocalKEy, savedPublicKey)) {
                    // When the keys match, both encrypted strings are stored and the application
                    // handler is sent UPDATE_PRIVATE_KEY.
                    editor.putString("TMLOGIN_USERPRKEY", localKey);
                    editor.putString("TMLOGIN_USERPUKEY", pukey);
                    editor.apply();
                    if (HandlerHolder.applicationHandler != null) {
                        HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.UPDATE_PRIVATE_KEY).sendToTarget();
                    }
                } else {
                    /*Means Here Key has been changed*/
                    if (pukey != null && !(pukey.trim().isEmpty()) && !pukey.trim().equals("null")) {
                        // When the keys differ and the server holds a public key, that key is
                        // stored and the key file upload page opens with the decrypted key and the
                        // full response, which ends this flow.
                        if (pukey != null && !(pukey.trim().isEmpty()) && !pukey.trim().equals("null")) {
                            editor.putString("TMLOGIN_USERPUKEY", object.optJSONObject("user").optString("public_key")).apply();
                            Navigation.getInstance().fileUploadPage(this, savedPublicKey, true, object.toString());
                            finish();
                            return;
                        }
                    } else {
                        // When the keys differ and the server holds no public key, a new pair is
                        // generated on a worker thread and saveTheKey writes and uploads it, while
                        // this method continues.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                E2EConstant.getInstance().generateEcKeyPair();   /*Generating here new key pair*/
                                saveTheKey();
                            }
                        }).start();
                    }
                }
            } else {
                /*No local key, moving to key file upload page*/
                String publicKey = object.optJSONObject("user").optString("public_key");
                // With no local key: if the server's public key decrypts to something non-blank,
                // the upload page opens and this flow ends; otherwise the code falls through to
                // the block below.
                String decryptedPublicKey = AES256.decrypt(publicKey);
                if (decryptedPublicKey != null && !(decryptedPublicKey.trim().isEmpty()) && !decryptedPublicKey.trim().equals("null")) {
                    editor.putString("TMLOGIN_USERPUKEY", object.optJSONObject("user").optString("public_key")).apply();
                    Navigation.getInstance().fileUploadPage(this, decryptedPublicKey, true, object.toString());
                    finish();
                    return;
                }
            }
            /*Storing here local key or generating new key pair*/
            if (localKey != null && !(localKey.trim().isEmpty()) && !localKey.equals("null")) {
                // Reached when no branch above returned. A non-blank local key is stored together
                // with the server public key, including after a match or a fresh generation;
                // without one, a key pair is generated on a worker thread.
                editor.putString("TMLOGIN_USERPRKEY", localKey);
                editor.putString("TMLOGIN_USERPUKEY", object.optJSONObject("user").optString("public_key"));
                editor.apply();
            } else {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        E2EConstant.getInstance().generateEcKeyPair();   /*Generating here new key pair*/
                        saveTheKey();
                    }
                }).start();
            }
        }

        // The MFA object chain is read without null checks, so a response lacking mfa, user or
        // applied_for throws here. A mobile value of 1 opens the MFA screen, otherwise home opens;
        // either way this screen finishes.
        if(object.optJSONObject("mfa").optJSONObject("user").optJSONObject("applied_for").optInt("mobile")==1){
            AppSocket.USER_MFA_SESSION_MOBILE = true;
            Navigation.getInstance().openMFA(this,object.toString(),true,false);
            finish();
        }else {
            Navigation.getInstance().home(this, 0, false);
            finish();
        }
    }

    @Override
    public void storeUserData(JSONObject responseObject) {
        // Entry point after a successful login response. It starts the push token work on its own
        // thread, saves the token and login flags, then compares the stored user id with the
        // response's user.user_id after trimming both; for example, stored 42 and response " 42"
        // count as the same user.
        try {
            if (workspaceTable == null) {
                workspaceTable = WorkspaceTable.getInstance(this);
            }
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    storeFcmData();
                }
            }).start();

            String storedUserID = sp.getString("user_id", "");
            SharedPreferences.Editor editor = sp.edit();
            /*Save here Token*/
            editor.putString("access_token", responseObject.optString("access_token")).apply();
            // These writes go to sp and are erased by clearSharedDataAndDbData on the wipe paths
            // below. storeAndMoveToActivity then writes SHOW_EXPORT_KEY_DIALOG again, and writes
            // access_token and loginStatus again once the profile row is added.
            editor.putBoolean("loginStatus", true).apply();
            editor.putBoolean("SHOW_EXPORT_KEY_DIALOG", true).apply();

            /*Checking here new User and Old User with DB*/
            if (storedUserID.trim().equals(responseObject.optJSONObject("user").optString("user_id").trim())) {   /*Old User*/
                /*Checking here New Data */
                AppSocket.loginUserID = storedUserID;
                editor.putString("user_id", AppSocket.loginUserID).apply();
                // Local data counts as restorable only when the users table and the conversation
                // table both have rows. Users without conversations are truncated, and an empty
                // users table also leads to the wipe path.
                int usersRecordCount = UsersTable.getInstance(this).getRowcount();
                boolean restoreStatus = false;
                if (usersRecordCount > 0) {
                    int conversaionRecords = ConversationTable.getInstance(this).getRowCount();
                    if (conversaionRecords > 0) {
                        editor.putBoolean("restoreStatus", true).apply();
                        restoreStatus = true;
                    } else {
                        /*Clearing here users table*/
                        UsersTable.getInstance(this).truncateDataBase();
                    }
                }
                // The restore path keeps preferences and the database, and validates keys through
                // checkAndValidateTheKey.
                if (restoreStatus) {   /*Means existing data available*/
                    if (HandlerHolder.applicationHandler != null) {
                        HandlerHolder.applicationHandler.obtainMessage(Values.ApplicationValues.UPDATE_PROGRESS_ATTACHMNETLIST).sendToTarget();
                    }
                    checkAndValidateTheKey(responseObject);
                } else {
                    /*Removing here old ROOt folder*/
                    if (Helper.getInstance().checkStoragePermissions(LoginActivity.this)) {
                        // Folder removal runs on a worker thread while the wipe and the profile
                        // save continue here, so the two overlap in time.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                removeTheFolder();
                            }
                        }).start();
                    }
                    // Wipes every preference in sp, including the values written above, and
                    // truncates the database before the new profile is saved.
                    clearSharedDataAndDbData();
                    storeAndMoveToActivity(responseObject);
                }
            } else {
                /*New User Here Working*/
                AppSocket.loginUserID = responseObject.optJSONObject("user").optString("user_id");
                // A different user always gets a wipe, with no restore check.
                editor.putString("user_id", AppSocket.loginUserID).apply();
                /*Clearing Old data here of different user id*/
                clearSharedDataAndDbData();
                storeAndMoveToActivity(responseObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void storeFcmData() {
        try {
            String fcm_token = null;
            // A stored token that is non-blank and not the text null is reused. Otherwise the
            // getToken Task is checked at once without waiting; a task still running is not
            // successful, so the refresh token from FirebaseIDService is used instead.
            if (sp != null && sp.getString("fcm_token", "") != null && !sp.getString("fcm_token", "").trim().isEmpty() && !sp.getString("fcm_token", "").equals("null")) {
                device_fcm_token = sp.getString("fcm_token", "");
            } else {
                if (FirebaseMessaging.getInstance().getToken() != null) {
                    Task<String> task = FirebaseMessaging.getInstance().getToken();
                    if (task.isSuccessful()) {
                        fcm_token = task.getResult();
                        device_fcm_token = fcm_token;
                    } else {
                        device_fcm_token = FirebaseIDService.getRefreshToken();
                    }
                } else {
                    device_fcm_token = FirebaseIDService.getRefreshToken();
                }
            }
            // updateFcmId runs on another thread, and only when the device is online and the token
            // is usable.
            if (Helper.getConnectivityStatus(this) && !(device_fcm_token == null || device_fcm_token.trim().isEmpty() || device_fcm_token.equals("null"))) {
                new Thread(updateFcmId).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*Reading here private key file data*/
    public String getTheDataFromFile() {
        // Reads the private key from the path saved under SAVE_PRIVATE_KEY_FILE_PATH. If no path
        // is saved, or that file is missing or empty (length 0), it falls back to troop.priv in
        // the server connect directory and creates that file empty when absent. Lines are joined
        // without breaks, and the result is an empty string when no file exists or nothing could
        // be read.
        String locDat = "";
        File keyFile = null;
        String localPath = AppSocket.sharedPreferences.getString("SAVE_PRIVATE_KEY_FILE_PATH", "");
        if (localPath != null && !(localPath.trim().isEmpty()) && !localPath.equals("null")) {
            keyFile = new File(AppSocket.sharedPreferences.getString("SAVE_PRIVATE_KEY_FILE_PATH", ""));
        }
        File serverSource = FileFormatHelper.getInstance().getServerConnectDir();  /*Checking here key File exists and read data*/
        if (keyFile == null || keyFile.length() <= 0) {
            if (serverSource != null) {
                keyFile = new File(serverSource, "troop.priv");
                if (!keyFile.exists()) {
                    try {
                        keyFile.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        if (keyFile != null && keyFile.exists()) {
            BufferedReader br;
            StringBuilder sb = new StringBuilder();
            try {
                br = new BufferedReader(new FileReader(keyFile));
                String line = "";
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                }
                br.close();
            } catch (IOException e) {
            }
            locDat = sb.toString();
        }
        return locDat;
    }

    /*Storing here all user Data into Table of Users with Current id*/
    private void storeAndMoveToActivity(JSONObject object) {
        try {
            // Saves the signed-in user as the self profile row and copies the profile into sp,
            // then handles keys, MFA and navigation. calendar and usersTable must already be set
            // by storeUserData and initViews.
            SharedPreferences.Editor editor = sp.edit();
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String createdTime = df.format(calendar.getTime());
            String currentDateandTime = Helper.getInstance().localTimeToIndiaTime(createdTime);
            ContentValues contentValues = new ContentValues();
            int enctype = 0;
            if (object.has("enc")) {
                enctype = object.optJSONObject("enc").optInt("type");
            }
            editor.putBoolean("SHOW_EXPORT_KEY_DIALOG", true).apply();
            // ENCRYPTION_TYPE is committed by the next apply on this editor, which comes inside
            // the successful addUser branch.
            editor.putInt("ENCRYPTION_TYPE", enctype);
            AppSocket.encryptionType = enctype;
            // user_id is stored as an int from optInt, so a non-numeric id becomes 0 in the row
            // while the preference copy keeps the string.
            contentValues.put("user_id", object.optJSONObject("user").optInt("user_id"));
            contentValues.put("unit_id", object.optJSONObject("user").optInt("unit_id"));
            contentValues.put("is_global_user", object.optJSONObject("user").optInt("is_global_user"));
            contentValues.put("user_label", object.optJSONObject("user").optString("user_label"));
            contentValues.put("name", object.optJSONObject("user").optString("name"));
            contentValues.put("user_avatar", object.optJSONObject("user").optString("user_avatar"));
            contentValues.put("is_favourite", object.optJSONObject("user").optString("is_favourite"));
            contentValues.put("is_muted", object.optJSONObject("user").optInt("is_muted"));

            contentValues.put("mobile", object.optJSONObject("user").optString("mobile"));
            contentValues.put("email", object.optJSONObject("user").optString("email"));
            contentValues.put("designation_name", object.optJSONObject("user").optString("designation_name"));
            contentValues.put("designation_id", object.optJSONObject("user").optString("designation"));
            contentValues.put("created_at", object.optJSONObject("user").optString("created_at"));
            contentValues.put("public_key", object.optJSONObject("user").optString("public_key"));
            contentValues.put("updated_at", currentDateandTime);
            contentValues.put("user_status", 1);
            // role is parsed with Integer.parseInt; an empty or non-numeric role throws
            // NumberFormatException, which is caught at the end, so no row is added and no screen
            // opens.
            contentValues.put("user_role", Integer.parseInt(object.optJSONObject("user").optString("role")));
            contentValues.put("company", object.optJSONObject("user").optString("company_name"));
            contentValues.put("company_city", object.optJSONObject("user").optString("city"));
            /*Marking here as Self Profile*/
            contentValues.put("is_self_profile", 1);
            // Preferences are written only if the row insert succeeds; otherwise loginError shows
            // a generic message.
            if (usersTable.addUser(contentValues)) {
                editor.putString("user_id", object.optJSONObject("user").optString("user_id"));
                editor.putInt("UNIT_ID", object.optJSONObject("user").optInt("unit_id"));
                AppSocket.unitID = object.optJSONObject("user").optInt("unit_id");
                editor.putString("user_f_name", object.optJSONObject("user").optString("name"));
                editor.putString("user_l_name", object.optJSONObject("user").optString("last_name"));
                editor.putString("user_phone", object.optJSONObject("user").optString("mobile"));
                editor.putString("user_phone_c_code", object.optJSONObject("user").optString("mobile_prefix"));
                editor.putString("user_pic", object.optJSONObject("user").optString("user_avatar"));
                editor.putString("user_email", object.optJSONObject("user").optString("email"));
                editor.putString("designation", object.optJSONObject("user").optString("designation"));
                editor.putString("department", object.optJSONObject("user").optString("department"));
                editor.putString("user_role", object.optJSONObject("user").optString("role"));
                editor.putString("dob", object.optJSONObject("user").optString("dob"));
                editor.putString("joining_date", object.optJSONObject("user").optString("joining_date"));
                editor.putString("emp_id", object.optJSONObject("user").optString("emp_id"));
                editor.putString("company_id", object.optJSONObject("user").optString("company_id"));
                editor.putString("reporting_boss_id", object.optJSONObject("user").optString("reporting_boss_id"));
                editor.putString("is_profile_complete", object.optJSONObject("user").optString("is_profile_complete"));
                editor.putBoolean("is_can_track", object.optJSONObject("user").optBoolean("is_track"));
                editor.putString("multidency_token", object.optJSONObject("user").optString("api_key"));
                editor.putString("company_name", object.optJSONObject("user").optString("company_name"));
                editor.putString("company_db_name", object.optJSONObject("user").optString("db_adapter_name"));
                editor.putInt("isaccount_verified", object.optJSONObject("user").optInt("is_account_verified"));
                editor.putBoolean("loginStatus", true);
                editor.putBoolean("notification_message_preview", true);
                editor.putBoolean("group_notification_enable", true);
                editor.putBoolean("user_notification_enable", true);
                String time = sp.getString("sync_messages_by_time", "");
                String timeforcontact = sp.getString("sync_contacts_by_time", "");
                if (time == null || time.trim().isEmpty() || time.trim().equals("null") || time.trim().length() == 0) {
                    editor.putString("sync_messages_by_time", currentDateandTime);
                }
                if (timeforcontact == null || timeforcontact.trim().isEmpty() || timeforcontact.trim().equals("null") || timeforcontact.trim().length() == 0) {
                    editor.putString("sync_contacts_by_time", currentDateandTime);
                }

                AppSocket.loginUserID = object.optJSONObject("user").optString("user_id");
                editor.putInt("new_update", 1);
                editor.putString("uuid_number", object.optJSONObject("user").optString("uuid"));
                editor.putString("access_token", object.optString("access_token"));
                if (object.optJSONObject("user").optInt("user_count") > 1) {
                    editor.putBoolean("users_added", true);
                }
                editor.putInt("image_download_network_status", 0);
                editor.putInt("video_download_network_status", 0);
                editor.putInt("docs_download_network_status", 0);
                editor.putInt("image_compression_status", 2);
                editor.putInt("notification_status", 1);
                editor.putBoolean("loginStatus", true);
                editor.putInt("app_open_time", 0);
                editor.apply();
                // value is true when is_account_verified is 0 or 1 and false for any other number;
                // it is passed to the key upload page.
                boolean value = true;  /*Switching here Value boolean to yes*/
                if (object.getJSONObject("user").optInt("is_account_verified") == 1)
                    value = true;
                else if (object.optJSONObject("user").optInt("is_account_verified") == 0) {
                    value = true;
                } else {
                    value = false;
                }
                /*Checking here if enctype is 2 and label key*/
                if (enctype == 2) {
                    // Same key check as in checkAndValidateTheKey, except that the upload page
                    // receives value instead of true.
                    if (localKey != null && !(localKey.trim().isEmpty()) && !localKey.equals("null")) {
                        String pukey = object.optJSONObject("user").optString("public_key");
                        String savedPublicKey = AES256.decrypt(pukey);
                        String decryptedLocalKEy = AES256.decrypt(localKey);
                        if (E2EConstant.instance.checkTheKeys(decryptedLocalKEy, savedPublicKey)) {
                            editor.putString("TMLOGIN_USERPRKEY", localKey);
                            editor.putString("TMLOGIN_USERPUKEY", pukey);
                            editor.apply();
                            if (HandlerHolder.applicationHandler != null) {
                                HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.UPDATE_PRIVATE_KEY).sendToTarget();
                            }
                        } else {
                            /*Means Here Key has been changed*/
                            if (pukey != null && !(pukey.trim().isEmpty()) && !pukey.trim().equals("null")) {
                                if (pukey != null && !(pukey.trim().isEmpty()) && !pukey.trim().equals("null")) {
                                    editor.putString("TMLOGIN_USERPUKEY", object.optJSONObject("user").optString("public_key")).apply();
                                    Navigation.getInstance().fileUploadPage(this, savedPublicKey, value, object.toString());
                                    finish();
                                    return;
                                }
                            } else {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        E2EConstant.getInstance().generateEcKeyPair();   /*Generating here new key pair*/
                                        saveTheKey();
                                    }
                                }).start();
                            }
                        }
                    } else {
                        /*No local key, moving to key file upload page*/
                        String publicKey = object.optJSONObject("user").optString("public_key");
                        String decryptedPublicKey = AES256.decrypt(publicKey);
                        if (decryptedPublicKey != null && !(decryptedPublicKey.trim().isEmpty()) && !decryptedPublicKey.trim().equals("null")) {
                            editor.putString("TMLOGIN_USERPUKEY", object.optJSONObject("user").optString("public_key")).apply();
                            Navigation.getInstance().fileUploadPage(this, decryptedPublicKey, value, object.toString());
                            finish();
                            return;
                        }
                    }
                    /*Storing here local key or generating new key pair*/
                    if (localKey != null && !(localKey.trim().isEmpty()) && !localKey.equals("null")) {
                        editor.putString("TMLOGIN_USERPRKEY", localKey);
                        editor.putString("TMLOGIN_USERPUKEY", object.optJSONObject("user").optString("public_key"));
                        editor.apply();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                E2EConstant.getInstance().generateEcKeyPair();   /*Generating here new key pair*/
                                saveTheKey();
                            }
                        }).start();
                    }
                }
                // The application handler receives WORKSPACE_UPDATE and then message 1178.
                if (HandlerHolder.applicationHandler != null) {
                    HandlerHolder.applicationHandler.obtainMessage(Values.ApplicationValues.WORKSPACE_UPDATE).sendToTarget();
                }
                if (HandlerHolder.applicationHandler != null) {
                    HandlerHolder.applicationHandler.obtainMessage(1178).sendToTarget();
                }
                // MFA opens only when mobile is 1 and the type value is not 3. This path returns
                // without finishing the screen and without starting the deck sync threads below; a
                // missing mfa, user or type object throws and skips them as well.
                JSONObject mfa=object.optJSONObject("mfa");
                JSONObject mfa_user=mfa.optJSONObject("user");
                JSONObject mfa_user_type=mfa_user.optJSONObject("type");
                int mobile=mfa_user.optJSONObject("applied_for").optInt("mobile");
                if(mobile==1 && mfa_user_type.optInt("value")!=3){
                    AppSocket.USER_MFA_SESSION_MOBILE = true;
                    Navigation.getInstance().openMFA(this,object.toString(),false,false);
                    return;
                }
                // Verified values 0 and 1 both go to the restore screen; any other value opens the
                // add-user screen.
                if(object.getJSONObject("user").optInt("is_account_verified")==1){
                    navigateToRestore();
                }
                else if (object.optJSONObject("user").optInt("is_account_verified") == 0) {
                    navigateToRestore();
                } else {
                    Navigation.getInstance().addNewUser(this, true, 0);
                    finish();
                }
            } else {
                loginError(getString(R.string.Something_went_wrong));
            }
            // Both deck syncs start after a successful or a failed insert, but not after an early
            // return to MFA or to key upload.
            new Thread(new FileDeckThread()).start();/*Calling here File RMeta Deck Api*/
            new Thread(new MyDeckThread()).start();/*Calling here my Cloud Api*/
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /*Writing here private key to file and sending public key to server*/
    private void saveTheKey() {
        /*Creating here Key File and get Data From here*/
        String privateKey = AppSocket.sharedPreferences.getString("TMLOGIN_USERPRKEY", "");
        // Writes the private key string held under TMLOGIN_USERPRKEY into troop.priv in the server
        // connect directory, then sends the public key. The PrintWriter empties the file before
        // the key is written in append mode, so only the new key remains. If the directory is
        // null, the file step is skipped but the upload still runs.
        try {
            File serverSource = FileFormatHelper.getInstance().getServerConnectDir();
            if (serverSource != null) {
                File sourceMessageFile = new File(serverSource, "troop.priv");
                if (!sourceMessageFile.exists()) {
                    sourceMessageFile.createNewFile();
                }
                if (sourceMessageFile.exists()) {
                    PrintWriter writer = new PrintWriter(sourceMessageFile);
                    writer.print("");
                    writer.close();
                    FileWriter fw = null;
                    BufferedWriter bw = null;
                    try {
                        fw = new FileWriter(sourceMessageFile.getAbsoluteFile(), true);
                        bw = new BufferedWriter(fw);
                        bw.write(privateKey);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        if (bw != null) {
                            bw.close();
                        }
                        if (fw != null) {
                            fw.close();
                        }
                    }
                }
            }
            sendTheKeyToServer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendTheKeyToServer() {
        try {
            // Sends the public key stored under TMLOGIN_USERPUKEY and passes the requestServer
            // result straight to saveKey.
            JSONObject params = new JSONObject();
            params.put("public_key", AppSocket.sharedPreferences.getString("TMLOGIN_USERPUKEY", ""));
            JSONObject responseObject = ApiHelper.getInstance().requestServer(getApplicationContext(), params, Api.ApiSavePublickey());
            saveKey(responseObject);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends UPDATE_PRIVATE_KEY to the application handler and updates the self profile's public
     * key on a worker thread; the response object is not inspected.
     */
    private void saveKey(JSONObject responseObject) {
        if (HandlerHolder.applicationHandler != null) {
            HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.UPDATE_PRIVATE_KEY).sendToTarget();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                UsersTable.getInstance(LoginActivity.this).updatePublicKey(AppSocket.sharedPreferences.getString("TMLOGIN_USERPUKEY", ""), AppSocket.loginUserID, 1);
            }
        }).start();
    }

    /*Clearing here All Shared Preferences and Data before Moving to User To Main Activity*/
    private void clearSharedDataAndDbData() {
        // Clears every key in this preferences file, not only the login values, then truncates
        // tables through BaseTable.
        if (sp == null) {
            sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        sp.edit().clear().apply();
        BaseTable.getInstance(this).truncateDataBase();
    }

    @Override
    public void loginError(String error_message) {
        // Runs on the UI thread so the presenter may call it from any thread. The keyboard is
        // closed first so the snackbar anchored to the user id field is visible.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Helper.getInstance().closeKeyBoard(LoginActivity.this, userId);
                Snackbar snackbar = Snackbar.make(userId, error_message, Snackbar.LENGTH_LONG).setAction("Action", null);
                snackbar.setTextColor(ContextCompat.getColor(LoginActivity.this, R.color.white_color));
                snackbar.show();
            }
        });

    }



    @Override
    public void navigateToRestore() {
        // Opens the restore screen and finishes this one.
        Navigation.getInstance().restoreData(LoginActivity.this);
        finish();
    }


    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch to the scroll view's own handling.
        return false;
    }

    @Override
    public void Accept() {
        // Opens this app's details page in system settings with the request code from
        // showPermissionDialog, so onActivityResult can continue the storage flow after the user
        // returns.
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }

    /**
     * Declining the dialog does nothing; pressing the login button starts the permission flow
     * again.
     */
    @Override
    public void cancel() {

    }

    /**
     * Fetches file deck metadata changed since the newest time stored in the conversation table
     * and hands the response to getTheFileDeckMetaInfo. It reads AppSocket.loginUserID when it
     * runs, which storeAndMoveToActivity sets before starting it.
     */
    public class FileDeckThread implements Runnable {
        @Override
        public void run() {
            try {
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(LoginActivity.this);
                }
                String lastUpdate = conversationTable.getTheMaxFileDeckUpdateTime();
                JSONObject params = new JSONObject();
                params.put("user_id", AppSocket.loginUserID);
                params.put("updated_time", lastUpdate);
                JSONObject object = ApiHelper.getInstance().requestServer(LoginActivity.this, params, Api.ApiFileDeckMetaInfo());
                getTheFileDeckMetaInfo(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /*My Deck Meta Info*/
    public class MyDeckThread implements Runnable {
        /**
         * Sends the six last-update times from the conversation table with the user id, and passes
         * the response to getTheMyDeckData.
         */
        @Override
        public void run() {
            try {
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(LoginActivity.this);
                }
                JSONObject myDeckMetaInfo = conversationTable.getTheLastMydeckUpdatedTime();
                JSONObject params = new JSONObject();
                params.put("user_id", AppSocket.loginUserID);
                params.put("mydeck_folder_updated_at", myDeckMetaInfo.optString("mydeck_folder_updated_at"));
                params.put("mydeck_folder_tags_updated_at", myDeckMetaInfo.optString("mydeck_folder_tags_updated_at"));
                params.put("mydeck_folder_comments_updated_at", myDeckMetaInfo.optString("mydeck_folder_comments_updated_at"));
                params.put("mydeck_files_updated_at", myDeckMetaInfo.optString("mydeck_files_updated_at"));
                params.put("mydeck_file_tags_updated_at", myDeckMetaInfo.optString("mydeck_file_tags_updated_at"));
                params.put("mydeck_file_comments_updated_at", myDeckMetaInfo.optString("mydeck_file_comments_updated_at"));
                JSONObject object = ApiHelper.getInstance().requestServer(LoginActivity.this, params, Api.ApiGetMydeckSyncData());
                getTheMyDeckData(object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores a returned array only when the response has success true and that array is non-empty.
     * A missing data object throws, and the calling thread catches it.
     */
    private void getTheMyDeckData(JSONObject resultObject) {
        /*Saving here mydeck Tables*/
        if (resultObject != null) {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(LoginActivity.this);
            }
            if (resultObject.optBoolean("success")) {
                JSONObject dataObject = resultObject.optJSONObject("data");
                JSONArray folders = dataObject.optJSONArray("folders");
                if (folders != null && folders.length() > 0) {
                    conversationTable.storeMyDeckFolder(folders);
                }
                JSONArray folderpaths = dataObject.optJSONArray("folder_paths");
                if (folderpaths != null && folderpaths.length() > 0) {
                    conversationTable.stroeMyDeckFolderPaths(folderpaths);
                }
                JSONArray foldercomments = dataObject.optJSONArray("folder_comments");
                if (foldercomments != null && foldercomments.length() > 0) {
                    conversationTable.stroeMyDeckFolderComments(foldercomments);
                }
                JSONArray folder_tags = dataObject.optJSONArray("folder_tags");
                if (folder_tags != null && folder_tags.length() > 0) {
                    conversationTable.stroeMyDeckFolderTags(folder_tags);
                }
                JSONArray files = dataObject.optJSONArray("files");
                if (files != null && files.length() > 0) {
                    conversationTable.stroeMyDeckFiles(files);
                }
                JSONArray file_comments = dataObject.optJSONArray("file_comments");
                if (file_comments != null && file_comments.length() > 0) {
                    conversationTable.stroeMyDeckFilesComments(file_comments);
                }
                JSONArray file_tags = dataObject.optJSONArray("file_tags");
                if (file_tags != null && file_tags.length() > 0) {
                    conversationTable.stroeMyDeckFilesTags(file_tags);
                }
            }
        }
    }

    /**
     * Passes the data array to updateTheMetaInfo when success is true; the array is null if the
     * response lacks it.
     */
    private void getTheFileDeckMetaInfo(JSONObject object) {
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(this);
        }
        if (object != null && object.optBoolean("success")) {
            JSONArray dataArray = object.optJSONArray("data");
            conversationTable.updateTheMetaInfo(dataArray);
        }
    }

}
