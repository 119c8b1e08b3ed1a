/*
 * Routes the app at launch to the server-address page, login, data restore, new-user setup, a lock
 * screen or home, based on flags in the "com.torviro.troopim_SP" preferences. When "loginStatus"
 * is false, a background thread reads server.conf and pings the server, then opens login or the
 * server-address page. When logged in, it restarts or stops background services and schedules the
 * network job, then checks the restore flag, whether the login user is active and the app lock
 * before going home. It shares static state with other components: Helper.isUnLocked,
 * AppSocket.isServerChecked and LOCAL_CONFIG_PATH, and the HandlerHolder handlers. Lock fragments
 * report back through loackListner.
 */
package com.torviro.troopim.activity;

import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Constants;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.login.login.presenter.LoginPresenter;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.AppSettingsTable;
import com.torviro.troopim.database.BaseTable;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.model.Settings;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.ClosingService;
import com.torviro.troopim.service.LocationService;
import com.torviro.troopim.service.NetworkSchedulerService;
import com.torviro.troopim.service.ServiceSendAttachments;
import com.torviro.troopim.service.UnreadMessagesSentService;
import com.torviro.troopim.socket.AppSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Calendar;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class SplashScreenActivity extends AppBaseCompactActivity {
    BaseTable baseTable;
    UsersTable usersTable;
    ConversationTable conversationTable;
    /**
     * Only assigned in the logged-in branch of onCreate; checkForLock reads it without a null
     * check, so it must be set before that call.
     */
    AppSettingsTable appSettingsTable;
    ImageView logo_image;
    Calendar calendar;
    /**
     * Loaded by checkForLock from settings row 1 and later read by loackListner and validateLock
     * to decide how to unlock.
     */
    Settings settingsSecurity;
    private LoginPresenter presenter;
    /**
     * The lock dialog currently shown, kept so it can be dismissed once unlocking succeeds.
     */
    BottomSheetDialogFragment setImageLockFragment;
    SharedPreferences sharedPreferences;

    /**
     * Receives results from the lock fragments. With what 1, fingerprint locks (type 3) unlock
     * directly; other types pass msg.obj as the entered lock string to validateLock. With what 2,
     * the lock is cancelled: isUnLocked is reset and the activity backs out.
     */
    Handler loackListner = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if (settingsSecurity != null && settingsSecurity.getType() == 3) {
                        Helper.isUnLocked = true;
                        if (setImageLockFragment != null) {
                            setImageLockFragment.dismiss();
                        }
                        openHomePage(0);
                    } else {
                        String lock = (String) msg.obj;
                        validateLock(lock);
                    }
                    break;
                case 2:
                    Helper.isUnLocked = false;
                    onBackPressed();
                    break;
            }
        }
    };

    /**
     * Built with the no-argument constructor during activity construction, so it runs on the main
     * thread's looper. Each message 2 calls sendEventHandler, which sends message 2 to
     * HandlerHolder.mainActivityUiHandler 3000 ms later. While that holder still points here, this
     * repeats every three seconds.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            super.handleMessage(msg);
            if (msg.what == 2) {
                sendEventHandler();
            }
        }
    };
    JobScheduler jobScheduler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen_layout);
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        // Marks this activity as the one holding the socket; the value 3 is used as it stands.
        AppSocket.SOCKET_OPENED_ACTIVITY = 3;
        logo_image = findViewById(R.id.logo_image);
        // Native vector drawables start at Lollipop; older devices need VectorDrawableCompat to
        // inflate the same resource.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            logo_image.setImageResource(R.drawable.ic_logo_im);
        } else {
            VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_logo_im, null);
            logo_image.setImageDrawable(drawable);
        }
        // Not logged in: the server config read and the ping do file and network I/O, so they run
        // off the main thread.
        if (!sharedPreferences.getBoolean("loginStatus", false)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkAndCreateFile();
                }
            }).start();
        } else {
            if (appSettingsTable == null)
                appSettingsTable = AppSettingsTable.getInstance(this);
            if (usersTable == null)
                usersTable = UsersTable.getInstance(this);
            baseTable = BaseTable.getInstance(this);
            // A "new_update" of 0 (also the default when the key is absent) sends the user to
            // login before any services are touched.
            if (sharedPreferences.getInt("new_update", 0) == 0) {
                Navigation.getInstance().login(this);
                finish();
            } else {
                // runBackgroundService must run before scheduleJob, because on Oreo and later it
                // may cancel all of the app's jobs, and scheduleJob then registers the network job
                // again.
                runBackgroundService();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // ClosingService is started only while the app is in the foreground and not
                    // already running.
                    if (Helper.getInstance().isAppForground(this)) {
                        if (!Helper.getInstance().isMyServiceRunning(ClosingService.class, this)) {
                            startService(new Intent(this, ClosingService.class));
                        }
                    }
                    scheduleJob();
                }
                // Only the values 0 and 1 (or a missing key) continue to the restore check; any
                // other "isaccount_verified" value opens new-user setup instead.
                if (sharedPreferences.getInt("isaccount_verified", 0) == 1 || sharedPreferences.getInt("isaccount_verified", 0) == 0) {
                    if (sharedPreferences.getBoolean("restoreStatus", false)) {
                        if (checkIfLoginEmployeeisExits()) {
                            if (conversationTable == null)
                                conversationTable = ConversationTable.getInstance(this);
                            // Registered only when there is connectivity, so the three-second
                            // uiHandler loop can reach this activity.
                            if (Helper.getConnectivityStatus(this)) {
                                HandlerHolder.mainActivityUiHandler = uiHandler;
                            }
                            checkForLock();
                        } else {
                            ((AppSocket) getApplication()).socketDestroy();
                            FirebaseUserActions.getInstance().end(getMessengerViewAction());
                            if (!AppSocket.isServerChecked) {
                                moveToIpAddress();
                            } else {
                                Navigation.getInstance().login(this);
                                finish();
                            }
                        }
                    } else {
                        // Data has not been restored: loginStatus is cleared first so a later
                        // launch takes the not-logged-in path, then the restore screen opens after
                        // 1500 ms.
                        clearData();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(1500);
                                    Navigation.getInstance().restoreData(SplashScreenActivity.this);
                                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                                    finish();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    }
                } else {
                    Navigation.getInstance().addNewUser(SplashScreenActivity.this, false, 0);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    finish();
                }
            }
        }
    }

    /**
     * Runs on a background thread. Without storage permission it goes straight to login. A missing
     * config directory or server.conf opens the server-address page. Otherwise the file's lines
     * are joined with no separators into AppSocket.LOCAL_CONFIG_PATH, and the configured server is
     * pinged.
     */
    private void checkAndCreateFile() {
        if (Helper.getInstance().checkStoragePermissions(getApplicationContext())) {
            try {
                File serverConnectDir;
                serverConnectDir = FileFormatHelper.getInstance().getServerConnectDir();
                if (serverConnectDir != null) {
                    File json_config_file = new File(serverConnectDir, "server.conf");
                    if (!json_config_file.exists()) {
                        Navigation.getInstance().openServerInputPage(getApplicationContext());
                        finish();
                    } else {
                        StringBuilder text = new StringBuilder();
                        try {
                            BufferedReader br = new BufferedReader(new FileReader(json_config_file));
                            String line;

                            while ((line = br.readLine()) != null) {
                                text.append(line);

                            }
                            br.close();
                        } catch (IOException ignored) {
                        }
                        AppSocket.LOCAL_CONFIG_PATH = text.toString();
                        pingToServer(1);
                    }
                } else {
                    Navigation.getInstance().openServerInputPage(getApplicationContext());
                    finish();
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Navigation.getInstance().login(getApplicationContext());
            finish();
        }
    }

    // type 1 pings the configured local server, type 0 the static ping address
    private void pingToServer(int type) {
        try {
            String pingUrl = "";
            if (type == 1) {
                pingUrl = Api.ApiCompanyPing();
            } else if (type == 0) {
                pingUrl = Api.API_CHECK_COMPANY_PING_STATIC;
            }
            // An empty JSON body is posted; the response is handled by pingserverRequest on the
            // same thread.
            pingserverRequest(ApiHelper.getInstance().requestServer(getApplicationContext(), new JSONObject(), pingUrl), type);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A response with "success" true marks the server as checked and opens login. Without
     * connectivity the server-address page opens. With connectivity but a failed or null response,
     * only the flag is cleared unless the user is logged out and the app is in the foreground.
     */
    private void pingserverRequest(JSONObject response, int type) {
        try {
            if (Helper.getConnectivityStatus(this)) {
                if (response != null && response.optBoolean("success")) {
                    AppSocket.isServerChecked = true;
                    Navigation.getInstance().login(getApplicationContext());
                    finish();
                } else {
                    AppSocket.isServerChecked = false;
                    // not logged in yet: ask for the server address again
                    if (!sharedPreferences.getBoolean("loginStatus", false)) {
                        if (Helper.getInstance().isAppForground(getApplicationContext())) {
                            Navigation.getInstance().openServerInputPage(getApplicationContext());
                            finish();
                        }
                    }
                }
            } else {
                Navigation.getInstance().openServerInputPage(getApplicationContext());
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveToIpAddress() {
        try {
            Navigation.getInstance().openServerInputPage(getApplicationContext());
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If already unlocked this process, home opens after 1500 ms. Otherwise settings row 1 is
     * loaded. Status 1 means a lock is enabled: type 3 shows the fingerprint screen (only on
     * Android M and later), type 1 the lock screen, type 2 the image lock with its stored path.
     * Each reports to loackListner. Any other status, or no row, unlocks and goes home.
     */
    public void checkForLock() {
        try {
            if (!Helper.isUnLocked) {
                try {
                    settingsSecurity = appSettingsTable.getSettings(1);
                    if (settingsSecurity != null && settingsSecurity.getStatus() == 1) {
                        if (settingsSecurity.getType() == 3) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                                setImageLockFragment = Navigation.getInstance().showFingerPrintScreen(getSupportFragmentManager(), loackListner);
                        } else if (settingsSecurity.getType() == 1) {
                            setImageLockFragment = Navigation.getInstance().showLockScreen(getSupportFragmentManager(), loackListner);
                        } else if (settingsSecurity.getType() == 2) {
                            setImageLockFragment = Navigation.getInstance().validateImageLock(getSupportFragmentManager(), loackListner, settingsSecurity.getPath());
                        }
                    } else {
                        Helper.isUnLocked = true;
                        openHomePage(1500);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                openHomePage(1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sleeps on a new thread so the splash stays visible for delayMillis, then opens home with
     * arguments 1 and false and closes the splash.
     */
    private void openHomePage(final int delayMillis) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMillis);
                    Navigation.getInstance().home(SplashScreenActivity.this, 1, false);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Takes the text after "q=" as the data value: "x?q=abc" splits into ["x?", "abc"], so data is
     * "abc" and the token is added. "x?q=" splits into one element, because String.split drops
     * trailing empty strings, so the login page opens. A URL without "q=" does nothing.
     */
    private void callApi(String url) {
        try {
            JSONObject jsonObject = new JSONObject();
            if (url.contains("q=")) {
                String[] keys = url.split("q=");
                if (keys.length > 1) {
                    jsonObject.put("data", keys[1]);
                    jsonObject.put("token", Constants.API_SECURITY_KEY);
                } else {
                    openLoginPage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void navigateToRestore() {
        Navigation.getInstance().restoreData(this);
        finish();
    }

    public void openLoginPage() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1500);
                    Navigation.getInstance().login(SplashScreenActivity.this);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();

                }
            }
        }).start();
    }

    /**
     * A null lock is ignored. Otherwise Settings.takes decides whether it matches: a match
     * unlocks, dismisses the dialog and opens home at once, and a mismatch shows "Invalid" and
     * leaves the dialog up.
     */
    public void validateLock(final String lock) {
        if (lock != null) {
            if (settingsSecurity.takes(lock)) {
                Helper.isUnLocked = true;
                if (setImageLockFragment != null) {
                    setImageLockFragment.dismiss();
                }
                openHomePage(0);
            } else {
            ToastUtil.getInstance().showToast(SplashScreenActivity.this, "Invalid");
            }
        }
    }

    private void sendEventHandler() {
        try {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (HandlerHolder.mainActivityUiHandler != null) {
                        HandlerHolder.mainActivityUiHandler.obtainMessage(2).sendToTarget();
                    }
                }
            }, 3000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false when the lookup throws, which onCreate treats the same as an inactive user.
     */
    private boolean checkIfLoginEmployeeisExits() {
        boolean checkEmployee = false;
        try {
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);
            if (sharedPreferences == null)
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            checkEmployee = conversationTable.getUserActive(AppSocket.loginUserID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return checkEmployee;
    }

    /**
     * The device id is ANDROID_ID with the current time in milliseconds appended as text, e.g.
     * "abc" and 12345 give "abc12345". It is stored with default values for compression,
     * notification and updates flags.
     */
    private void setTheWifiState() {
        String androidId = android.provider.Settings.System.getString(getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        long timeInMillis = System.currentTimeMillis();
        SharedPreferences sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        androidId = androidId + timeInMillis;
        editor.putString("device_id", androidId);
        editor.putInt("image_compression_status", 2);
        editor.putInt("notification_status", 1);
        editor.putInt("updates", 1);
        editor.apply();
    }

    /**
     * Scheduled only when NetworkSchedulerService is not running. It uses job id 0, needs charging
     * and any network, waits at least 1000 ms, has a 2000 ms override deadline after which
     * JobScheduler runs it even if the constraints are unmet, and persists across reboots.
     */
    private void scheduleJob() {
        try {
            if (!Helper.getInstance().isMyServiceRunning(NetworkSchedulerService.class, this)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    JobInfo jobInfo = new JobInfo.Builder(0, new ComponentName(this, NetworkSchedulerService.class)).
                            setRequiresCharging(true).
                            setMinimumLatency(1000).
                            setOverrideDeadline(2000).
                            setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).
                            setPersisted(true).build();
                    JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    if (jobScheduler != null) {
                        jobScheduler.schedule(jobInfo);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runBackgroundService() {
        try {
            // On Oreo and later, a running BackgroundServiceForOreo causes every job this app has
            // scheduled to be cancelled.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (Helper.getInstance().isMyServiceRunning(BackgroundServiceForOreo.class, this)) {
                    jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
                    jobScheduler.cancelAll();
                }
            }
            String locationusers = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE).getString("location_tracking_users_array", "");
            // Location tracking starts only when the stored array has content after its brackets
            // are removed: "[]" becomes "" and is skipped, while "[5]" becomes "5" and starts the
            // service. When no users are stored, message 0 is sent to the location service handler
            // if it is registered.
            if (locationusers != null && !locationusers.trim().isEmpty() && !locationusers.equals("null") && locationusers.replace("[", "").replace("]", "").length() > 0) {
                if (!Helper.getInstance().isMyServiceRunning(LocationService.class, this)) {
                    // From API 26, background-started services must be started as foreground
                    // services.
                    if (Build.VERSION.SDK_INT >= 26) {
                        startForegroundService(new Intent(this, LocationService.class));
                    } else {
                        startService(new Intent(this, LocationService.class));
                    }
                } else if (HandlerHolder.locationServiceUiHandler != null) {
                    HandlerHolder.locationServiceUiHandler.obtainMessage(1).sendToTarget();
                }
            } else {
                if (HandlerHolder.locationServiceUiHandler != null) {
                    HandlerHolder.locationServiceUiHandler.obtainMessage(0).sendToTarget();
                }
            }
            // Services that run while the app is in the background are stopped now that the app is
            // in the foreground. The background service handler, if registered, then gets message
            // 1.
            if (Helper.getInstance().isMyServiceRunning(BackgroundServiceForOreo.class, this)) {
                stopService(new Intent(this, BackgroundServiceForOreo.class));
            }
            if (Helper.getInstance().isMyServiceRunning(ServiceSendAttachments.class, this)) {
                stopService(new Intent(this, ServiceSendAttachments.class));
            }
            if (Helper.getInstance().isMyServiceRunning(UnreadMessagesSentService.class, this)) {
                stopService(new Intent(this, UnreadMessagesSentService.class));
            }
            if (HandlerHolder.backgroundservice != null) {
                HandlerHolder.backgroundservice.obtainMessage(1).sendToTarget();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * When the launch intent carries a data Uri, its last path segment is appended as a path to a
     * fixed base Uri.
     */
    private void handleIntent() {
        Intent intent = getIntent();
        String appLinkAction = intent.getAction();
        Uri appLinkData = intent.getData();
        if (appLinkData != null) {
             String recipeId = appLinkData.getLastPathSegment();
            Uri appData = Uri.parse("https://www.messenger.example")
                    .buildUpon()
                    .appendPath(recipeId)
                    .build();
        }
    }

    /**
     * Every exit from the splash, including those from background threads above, gets the
     * left-slide transition here.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
    }

    /**
     * Ends the indexing action that onStart began, so the two calls stay paired over the
     * activity's visible lifetime.
     */
    @Override
    protected void onStop() {
        FirebaseUserActions.getInstance().end(getMessengerViewAction());
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        FirebaseUserActions.getInstance().start(getMessengerViewAction());
    }

    /**
     * Builds a fresh action with the same name and object on each call; the metadata marks it not
     * to be uploaded.
     */
    private Action getMessengerViewAction() {
        return new Action.Builder("CommentAction")
                .setObject("troopim", "https://www.im.example")
                .setMetadata(new Action.Metadata.Builder()
                        .setUpload(false))
                .build();
    }

    public void clearData() {
        try {
            if (sharedPreferences == null)
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            sharedPreferences.edit().putBoolean("loginStatus", false).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks Play services to update the security provider, then creates a TLSv1.2 context with
     * default keys, trust and randomness, and an engine from it. Failures in that second step are
     * only logged. If Play services can be repaired, its error dialog for the status code is
     * requested; if it is unavailable, an error is logged.
     */
    private void updateAndroidSecurityProvider(Activity callingActivity) {
        try {
            ProviderInstaller.installIfNeeded(this);
            try {
                final SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (GooglePlayServicesRepairableException e) {
            GooglePlayServicesUtil.getErrorDialog(e.getConnectionStatusCode(), callingActivity, 0);
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }
}
