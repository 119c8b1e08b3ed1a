/*
 * Runs the screen where a signed-in account adds users, reviews suggested users, or resends its
 * verification email while the account is still unverified. onCreate reads shared preferences and
 * static AppSocket state to settle the login type, member role and verification flag, and
 * initializeViews uses them to pick which panes and labels appear. Each server call (suggested
 * users, resend email, add users) blocks on a plain worker thread; the response handlers return to
 * the UI thread through runOnUiThread or main-looper Handlers and close the shared progress
 * dialog. Verification can also arrive from outside through uiHandler, published in
 * HandlerHolder.signupVerify, or through socketHandler, handed to the socket; both end in
 * navigation to home, restore or login. A one-minute resend countdown is kept in the "resend_time"
 * preference so a recreated screen can resume it.
 */
package com.torviro.troopim.activity.signup;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.login.login.LoginActivity;
import com.torviro.troopim.activity.signup.adapter.DynamicViewAdapter;
import com.torviro.troopim.activity.signup.adapter.SuggestedUserAdapter;
import com.torviro.troopim.activity.signup.model.DomainModel;
import com.torviro.troopim.activity.signup.model.SuggesteduserModel;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.PlanTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.ProgressBar;
import com.torviro.troopim.listner.PopUpMenuClickListner;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddUserActivity extends AppBaseCompactActivity implements View.OnClickListener, PopUpMenuClickListner, SwipeRefreshLayout.OnRefreshListener {
    /**
     * Private preferences opened in onCreate; the screen reads the theme, role, verification flag,
     * session token, "users_added" and the persisted resend countdown from it.
     */
    SharedPreferences sharedPreferences;
    ImageButton actionBack, actionSearch, options;
    View companytab;
    RecyclerView dynamic_views_recyclerview;
    /**
     * Layout manager of the user-entry rows; the add-more click reads its last visible position to
     * scroll after a row is added.
     */
    LinearLayoutManager ayoutManager;
    /**
     * Adapter of the user-entry form rows; its row count starts at user_count and it receives the
     * domain and country lists once they exist.
     */
    DynamicViewAdapter adapter;
    TextView tv_add_button, tv_add_more, tv_resend_email, tv_resend;
    List<DomainModel> domainModelList = new ArrayList<>();
    CheckBox cb_is_orange_member;

    TextView add_user_tab;
    TextView suggest_user_tab, tv_newlyAddText;
    LinearLayout useradding_viewpage;
    RelativeLayout suggesteduser_view;
    HorizontalScrollView oragnemember;
    LinearLayoutManager linearLayoutManager;
    RecyclerView suggested_list;
    SuggestedUserAdapter suggestedUserAdapter;
    List<SuggesteduserModel> suggesteduserModels = new ArrayList<>();
    PlanTable planTable;
    RelativeLayout nodata_view;
    TextView verify_email_text;
    RelativeLayout adduser_pageView, emailresend_pageView;
    TextView resend_emial, tv_add_user_text, resendMail_time, resendMail_time_one;
    LinearLayout resend_view, add_suggest_user_view_layout, orange_member_actionBar, bottomVIew;
    RelativeLayout resend_view_layout;
    /**
     * Number of empty entry rows the form shows; onCreate sets it to 2 before initializeViews
     * builds the adapter, and the add-more click raises it by one per tap.
     */
    int user_count = 0;
    /**
     * Rows collected from the adapter by validateForm and sent by callToServer; it is replaced by
     * an empty array after a successful add.
     */
    JSONArray add_user_list = new JSONArray();
    UsersTable usersTable;
    /**
     * The three statics below are reset at the top of onCreate, so values left by an earlier
     * instance of this screen don't carry into the next one.
     */
    public static int loginType = Values.LoginType.EMAIL;
    public static int member_role = 2;
    public static int loginModelLenght;
    /**
     * Every row object sent so far, appended in callToServer on each submit; getAddUserResponce
     * searches it to map an email in a server error back to its form row.
     */
    JSONArray userList = new JSONArray();
    /**
     * Cached copy of the "isaccount_verified" preference; 1 means verified, 0 (the default) means
     * the verification email is still pending.
     */
    int account_verify = 0;
    Socket mSocket;
    /**
     * Set from the "isverify" intent extra in getBundaleData.
     */
    boolean socket_connect = false;
    /**
     * Count passed in by the caller; a value above zero makes initializeViews show the progress
     * dialog and open the suggested-users tab.
     */
    int suggested_count = 0;
    /**
     * 1 or 0 from the member checkbox, included as "is_orange_member" in every add-user request;
     * onCreate resets it to 0.
     */
    public static int is_orange_member;
    /**
     * Company domains already prefixed with "@", rebuilt by getTheCompanyDomains; the adapter
     * receives this same list at construction.
     */
    List<String> domainStrings = new ArrayList<>();
    List<CountryModel> countryModels = new ArrayList<>();
    ProgressBar progressBar;
    SwipeRefreshLayout swipeRefresh;
    /**
     * Snapshot of AppSocket.isPlanExpired taken once in onCreate by planExpire.
     */
    boolean isplanExpired = false;
    int planType = -1;
    /**
     * Built with the no-argument Handler while the activity is constructed on the main thread, so
     * its messages run on the main looper; connectSocket hands it to the socket. It acts on a
     * single message code: it stores the verified flag, then goes home when a restore has already
     * run, or starts the restore flow unless the login screen is in the task.
     */
    Handler socketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 28) {
                    // The flag is written before navigating so the next screen, and any later read
                    // of the preference, sees the account as verified.
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("isaccount_verified", 1);
                    editor.apply();
                    if (sharedPreferences.getBoolean("restoreStatus", false)) {
                        Navigation.getInstance().home(AddUserActivity.this, 0, false);
                    } else {
                        boolean isLoginActivtyRunning = Helper.getInstance().isLoginActivityRunning(LoginActivity.class, AddUserActivity.this);
                        if (!isLoginActivtyRunning)
                            Navigation.getInstance().restoreData(AddUserActivity.this);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Timestamp and counter that debounce the message code 3 re-check in uiHandler.
     */
    public long mLastCallTime = 0;
    public int calCount = 0;
    /**
     * Published as HandlerHolder.signupVerify while this screen is alive. Code 1 means the account
     * is verified and leads to moveToHomePageAfterVerifyAccount; code 3 asks for a fresh
     * verification check.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    moveToHomePageAfterVerifyAccount();
                    break;
                case 3:
                    // ignore repeated triggers within one second
                    if (SystemClock.elapsedRealtime() - mLastCallTime < 1000) {
                        return;
                    }
                    mLastCallTime = SystemClock.elapsedRealtime();
                    // calCount is raised only by triggers that pass the one-second gap; the check
                    // below needs it above 1, so the first accepted trigger never calls the
                    // server. Trace: first message sets calCount to 1 and stops, a second one at
                    // least 1000 ms later sets it to 2 and proceeds.
                    calCount++;
                    account_verify = sharedPreferences.getInt("isaccount_verified", 0);
                    // Only an unverified, connected device makes the call; a verified account
                    // ignores the trigger entirely.
                    if (account_verify == 0 && Helper.getConnectivityStatus(AddUserActivity.this) && calCount > 1) {
                        openProgress(AddUserActivity.this);
                        // The call is to the resend endpoint; getResendResponce treats errorCode 5
                        // as already verified and moves to the home flow. The progress dialog
                        // opened above is closed by that response handler.
                        Thread verify_thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (Helper.getConnectivityStatus(AddUserActivity.this)) {
                                    callToEmaiVerifyToServer();
                                } else {
                                    showToast(getString(R.string.Check_network_connection));
                                }
                            }
                        });
                        verify_thread.start();
                    }
                    break;
            }
        }
    };
    int current_touch_id = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The static role and login fields are reset before anything below reads the preferences
        // or the socket state.
        loginModelLenght = 0;
        loginType = Values.LoginType.EMAIL;
        member_role = 2;
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // The theme is chosen before setContentView because a theme set after inflation does not
        // restyle the views that were already created.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.add_user_layout);
        // Night mode follows the same "theme" preference value, 1 for dark and anything else for
        // light.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        account_verify = sharedPreferences.getInt("isaccount_verified", 0);
        String user_role_type = sharedPreferences.getString("user_role", "");
        // A stored role of "", "null" or missing leaves member_role at 2; otherwise the string is
        // parsed as the role number.
        if (user_role_type != null && !user_role_type.isEmpty() && !user_role_type.equals("null")) {
            member_role = Integer.parseInt(user_role_type);
        }
        if (AppSocket.loginModelArray != null && AppSocket.loginModelArray.length() > 0) {
            loginModelLenght = AppSocket.loginModelArray.length();
        }
        // Picks the login type from the allowed models: EMAIL wins as soon as it appears,
        // otherwise the last entry is kept. Trace: [MOBILE, ID] ends as ID; [MOBILE, EMAIL, ID]
        // stops at EMAIL. If an entry is not an Integer, the cast throws, the catch logs it and
        // loginType keeps the last value set.
        if (AppSocket.loginModelArray != null && AppSocket.loginModelArray.length() > 0) {
            try {
                for (int i = 0; i < AppSocket.loginModelArray.length(); i++) {
                    loginType = (int) AppSocket.loginModelArray.get(i);
                    if (loginType == Values.LoginType.EMAIL) {
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Country codes are only needed when users are added by mobile number.
        if (loginType == Values.LoginType.MOBILE) {
            setTheCountryData();
        }
        is_orange_member = 0;
        // Runs after the preference role is read, so a role from the local profile, when extras
        // are present, overrides it.
        getBundaleData();
        // Registers uiHandler so other components can report verification to this screen.
        HandlerHolder.signupVerify = uiHandler;
        planExpire();
        // A socket is opened here only when AppSocket has no event handler yet.
        if (AppSocket.eventHandler == null) {
            connectSocket();
        }
        progressBar = new ProgressBar(this);

        // Two blank entry rows are shown on first open; initializeViews passes this count to the
        // adapter.
        user_count = 2;
        initializeViews();
    }

    /**
     * Turns AppSocket.countryArray into CountryModel entries and hands them, sorted, to the
     * entry-row adapter.
     */
    public void setTheCountryData() {
        if (AppSocket.countryArray != null && AppSocket.countryArray.length() > 0) {
            // Each entry reads "name", "dial_code" and "code"; a missing key becomes an empty
            // string through optString.
            for (int i = 0; i < AppSocket.countryArray.length(); i++) {
                CountryModel countryModel = new CountryModel();
                countryModel.setCountryName(AppSocket.countryArray.optJSONObject(i).optString("name"));
                countryModel.setDialCode(AppSocket.countryArray.optJSONObject(i).optString("dial_code"));
                countryModel.setCountryCode(AppSocket.countryArray.optJSONObject(i).optString("code"));
                countryModels.add(countryModel);
            }
        }

        // Called from onCreate on the UI thread, so this runnable runs at once while adapter is
        // still null; initializeViews then passes the list to the new adapter itself.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (countryModels != null && countryModels.size() > 0) {
                    // Collections.sort uses CountryModel's natural ordering, so CountryModel must
                    // be Comparable.
                    Collections.sort(countryModels);
                    if (adapter != null) {
                        adapter.setTheCountryCodes(countryModels);
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        });
    }

    private void planExpire() {
        // Copies the shared flag once; later changes to AppSocket.isPlanExpired are not seen here.
        isplanExpired = AppSocket.isPlanExpired;
    }

    private void getTheDomains() {
        // Blocking request with an empty parameter object; the reply, or null, goes straight to
        // getTheCompanyDomains.
        try {
            JSONObject request_params = new JSONObject();
            JSONObject domain_json = ApiHelper.getInstance().requestServer(AddUserActivity.this, request_params, Api.ApiGetDomains());
            getTheCompanyDomains(domain_json);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getTheCompanyDomains(JSONObject domain_json) {
        try {
            // The list is replaced rather than cleared, so the adapter keeps the old list until
            // setTheDomains hands it the new one.
            domainStrings = new ArrayList<>();
            if (domain_json != null && domain_json.optBoolean("success")) {
                JSONArray domains = domain_json.optJSONArray("domains");
                if (domains != null && domains.length() > 0) {
                    for (int i = 0; i < domains.length(); i++) {
                        String domain = domains.optJSONObject(i).optString("name");
                        domain = domain.replace("www.", "");
                        domain = domain.replace("http//", "");
                        domain = domain.replace("https//", "");
                        domain = "@" + domain;
                        domainStrings.add(domain);
                    }
                }
            }
            // An empty or failed reply leaves the adapter's existing domains untouched.
            if (domainStrings != null && domainStrings.size() > 0 && adapter != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.setTheDomains(domainStrings);
                        adapter.notifyDataSetChanged();
                    }
                });
            }
            // Runs whether or not domains were found, so a dialog opened before the request is
            // always closed on this path.
            closeProgress(AddUserActivity.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getBundaleData() {
        // getBundaleData runs before initializeViews, so this is where usersTable is first
        // obtained.
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(AddUserActivity.this);
        }
        // The role override below only happens when the screen was opened with extras.
        if (getIntent().getExtras() != null) {
            socket_connect = getIntent().getBooleanExtra("isverify", false);
            suggested_count = getIntent().getIntExtra("suggested_count", 0);
            Contact myselfModel = usersTable.getProfile(AppSocket.loginUserID);
            if (myselfModel != null) {
                // The logged-in user's local profile role replaces member_role when it is
                // non-blank and not the text "null".
                if (myselfModel.getUserRole() != null && !myselfModel.getUserRole().trim().isEmpty() && !myselfModel.getUserRole().trim().equals("null")) {
                    String user_role = myselfModel.getUserRole();
                    if (user_role != null && !user_role.isEmpty() && !user_role.trim().equals("null")) {
                        member_role = Integer.parseInt(user_role);
                    }
                }
            }
        }
    }

    private void connectSocket() {
        // The Application object is the AppSocket instance, and it hands out the socket.
        AppSocket eventHandler = (AppSocket) getApplication();
        // socketHandler is registered with the socket here, which is how socket events reach this
        // screen.
        mSocket = eventHandler.getSocket(AppSocket.loginUserID, 3, socketHandler);
        // A socket that is not yet connected is retried about every three seconds through
        // socketTimer; a null socket is not retried.
        if (mSocket != null && !mSocket.connected()) {
            socketTimer();
        }
    }

    /**
     * Schedules one more connectSocket call: a one-second countdown, then a two-second post, about
     * three seconds in all. CountDownTimer calls back on the thread that started it, here the main
     * thread, so the Handler built in onFinish also uses the main looper.
     */
    private void socketTimer() {
        new CountDownTimer(1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        connectSocket();
                    }
                }, 2000);
            }
        }.start();
    }

    /**
     * Always switches to the UI thread first because uiHandler, socket paths and getResendResponce
     * on a worker thread all lead here.
     */
    private void moveToHomePageAfterVerifyAccount() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putInt("isaccount_verified", 1);
                    editor.apply();
                    // apply updates the in-memory preferences at once, so this read already
                    // returns 1.
                    account_verify = sharedPreferences.getInt("isaccount_verified", 0);
                    // Stops the resend countdown and resets its counters to a fresh 0 and 60, so a
                    // later resend starts a full minute.
                    if (resendTimer != null) {
                        resendTimer.cancel();
                        resendTimer = null;
                    }
                    resendTimeCounter = 0;
                    resendTimeCounterMinus = 60;
                    if (resendMail_time != null) {
                        if (resendMail_time.getVisibility() == View.VISIBLE) {
                            resendMail_time.setVisibility(View.GONE);
                        }
                    }
                    if (resendMail_time_one != null) {
                        if (resendMail_time_one.getVisibility() == View.VISIBLE) {
                            resendMail_time_one.setVisibility(View.GONE);
                        }
                    }
                    // A logged-in user stays on this screen when the add-user pane is showing,
                    // with the resend banner hidden and the member checkbox revealed. From the
                    // resend pane it leaves for home or restore. Without a login it goes to the
                    // login screen.
                    if (sharedPreferences.getBoolean("loginStatus", false)) {
                        if (adduser_pageView.getVisibility() == View.VISIBLE) {
                            if (resend_view != null) {
                                if (resend_view.getVisibility() == View.VISIBLE) {
                                    resend_view.setVisibility(View.GONE);
                                }
                            }
                            if (account_verify == 1) {
                                cb_is_orange_member.setVisibility(View.VISIBLE);
                            } else {
                                cb_is_orange_member.setVisibility(View.GONE);
                            }
                        } else if (emailresend_pageView.getVisibility() == View.VISIBLE) {
                            // A completed restore goes straight home; otherwise the restore flow
                            // starts unless the login screen is running.
                            if (sharedPreferences.getBoolean("restoreStatus", false)) {
                                Navigation.getInstance().home(AddUserActivity.this, 0, false);
                            } else {
                                boolean isLoginActivtyRunning = Helper.getInstance().isLoginActivityRunning(LoginActivity.class, AddUserActivity.this);
                                if (!isLoginActivtyRunning)
                                    Navigation.getInstance().restoreData(AddUserActivity.this);
                            }
                        }
                    } else {
                        Navigation.getInstance().login(AddUserActivity.this);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed with the activity so it does not outlive its window.
        if (progressBar != null && progressBar.isShowing()) {
            progressBar.dismiss();
        }
        // Cleared so no later verification messages are sent to a destroyed screen.
        HandlerHolder.signupVerify = null;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // onBackPressed and onDestroy clear this slot; returning to the screen registers uiHandler
        // again if nothing else holds it.
        if (HandlerHolder.signupVerify == null) {
            HandlerHolder.signupVerify = uiHandler;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (HandlerHolder.signupVerify == null) {
            HandlerHolder.signupVerify = uiHandler;
        }
    }

    private void initializeViews() {
        actionSearch = findViewById(R.id.actionSearch);
        options = findViewById(R.id.options);
        cb_is_orange_member = findViewById(R.id.cb_is_orange_member);
        // The member checkbox is offered only to accounts that are already verified.
        if (account_verify == 1) {
            cb_is_orange_member.setVisibility(View.VISIBLE);
        } else {
            cb_is_orange_member.setVisibility(View.GONE);
        }
        resendMail_time = findViewById(R.id.resendMail_time);
        resendMail_time_one = findViewById(R.id.resendMail_time_one);
        // Updates the static flag that callToServer sends, and redraws every entry row so they can
        // reflect the new value.
        cb_is_orange_member.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                is_orange_member = isChecked ? 1 : 0;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        });
        bottomVIew = findViewById(R.id.bottomVIew);
        tv_newlyAddText = findViewById(R.id.tv_newlyAddText);
        actionSearch.setVisibility(View.GONE);
        actionBack = findViewById(R.id.actionBack);
        // Verified accounts get a back button; unverified ones get the options menu, which shows
        // the signup popup instead of the full menu.
        if (account_verify == 1) {
            options.setVisibility(View.GONE);
            actionBack.setVisibility(View.VISIBLE);
        } else {
            options.setVisibility(View.VISIBLE);
            actionBack.setVisibility(View.GONE);
        }
        tv_add_button = findViewById(R.id.tv_add_button);
        tv_add_user_text = findViewById(R.id.tv_add_user_text);
        tv_add_more = findViewById(R.id.tv_add_more);
        resend_view = findViewById(R.id.resend_view);

        // The adapter gets the domainStrings list as it is now, normally empty, and country codes
        // only if setTheCountryData built any.
        adapter = new DynamicViewAdapter(AddUserActivity.this, user_count, domainStrings);
        if (countryModels != null && countryModels.size() > 0)
            adapter.setTheCountryCodes(countryModels);
        dynamic_views_recyclerview = findViewById(R.id.dynamic_views_recyclerview);
        ayoutManager = new LinearLayoutManager(this);
        dynamic_views_recyclerview.setLayoutManager(ayoutManager);

        dynamic_views_recyclerview.setAdapter(adapter);
        add_user_tab = findViewById(R.id.add_user_tab);
        suggest_user_tab = findViewById(R.id.suggest_user_tab);
        useradding_viewpage = findViewById(R.id.useradding_viewpage);
        suggesteduser_view = findViewById(R.id.suggesteduser_view);
        nodata_view = findViewById(R.id.nodata_view);
        suggested_list = findViewById(R.id.suggested_list);
        adduser_pageView = findViewById(R.id.adduser_pageView);
        emailresend_pageView = findViewById(R.id.emailresend_pageView);
        resend_view_layout = findViewById(R.id.resend_view_layout);
        add_suggest_user_view_layout = findViewById(R.id.add_suggest_user_view_layout);
        tv_resend_email = findViewById(R.id.tv_resend_email);
        swipeRefresh = findViewById(R.id.swipeRefresh);
        // Pull-to-refresh reloads suggested users through onRefresh.
        swipeRefresh.setOnRefreshListener(this);

        verify_email_text = findViewById(R.id.verify_email_text);
        // The verification prompt is styled by Html.fromHtml font tags, so its colours come from
        // this string, not from the layout.
        verify_email_text.setText(Html.fromHtml("<font color=\"#666666\">Now </font><font color=\"#e74b3b\">Verify your email </font> <font color=\"#666666\"> to start collaborating. </font>"));
        linearLayoutManager = new LinearLayoutManager(AddUserActivity.this);
        tv_resend = findViewById(R.id.tv_resend);
        // On API 21 and later the vector resources load with getDrawable; older versions need
        // VectorDrawableCompat to read them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Drawable img = getResources().getDrawable(R.drawable.arrow);
            tv_resend.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
            Drawable iv_add = getResources().getDrawable(R.drawable.ic_plus);
            tv_add_more.setCompoundDrawablesWithIntrinsicBounds(iv_add, null, null, null);
            Drawable resend_img = getResources().getDrawable(R.drawable.ic_white_small_right_arrow);
            tv_resend_email.setCompoundDrawablesWithIntrinsicBounds(null, null, resend_img, null);
        } else {
            VectorDrawableCompat img = VectorDrawableCompat.create(getResources(), R.drawable.arrow, null);
            tv_resend.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
            VectorDrawableCompat iv_add = VectorDrawableCompat.create(getResources(), R.drawable.ic_plus, null);
            tv_add_more.setCompoundDrawablesWithIntrinsicBounds(iv_add, null, null, null);
            VectorDrawableCompat resend_img = VectorDrawableCompat.create(getResources(), R.drawable.ic_white_small_right_arrow, null);
            tv_resend_email.setCompoundDrawablesWithIntrinsicBounds(null, null, resend_img, null);
        }
        suggestedUserAdapter = new SuggestedUserAdapter(AddUserActivity.this, suggesteduserModels);
        suggested_list.setLayoutManager(linearLayoutManager);
        suggested_list.setAdapter(suggestedUserAdapter);
        add_user_tab.setOnClickListener(this);
        suggest_user_tab.setOnClickListener(this);
        options.setOnClickListener(this);
        tv_add_button.setOnClickListener(this);
        tv_add_user_text.setOnClickListener(this);
        tv_add_more.setOnClickListener(this);
        resend_view.setOnClickListener(this);
        tv_resend_email.setOnClickListener(this);
        actionBack.setOnClickListener(this);
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(getApplicationContext());
        }
        // This local flag, read from the users table, hides the static field of the same name for
        // the rest of the method and decides the layout.
        boolean is_orange_member = usersTable.isOrangeMember(AppSocket.loginUserID);
        if (!is_orange_member) {
            // A verified admin (role 1) fetches suggested users on a worker thread and hides the
            // resend and add-or-suggest sections.
            if (account_verify == 1 && member_role == 1) {
                if (Helper.getConnectivityStatus(AddUserActivity.this)) {
                    // The dialog is opened only when suggestions are expected;
                    // getThesuggestedUserResponce closes it when the reply arrives.
                    if (suggested_count > 0) {
                        openProgress(AddUserActivity.this);
                    }

                    Thread suggesteduser_thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            getTheSuggestedusers();
                        }
                    });
                    suggesteduser_thread.start();
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
                if (suggested_count > 0) {
                    chagetabPosition(Values.AdminaddUser.SUGGESTED_USER_TAB);
                }
                resend_view_layout.setVisibility(View.GONE);
                add_suggest_user_view_layout.setVisibility(View.GONE);
            } else {
                // Someone who added users before verifying returns to the resend pane; otherwise
                // the resend banner shows only while unverified.
                if (sharedPreferences.getBoolean("users_added", false)) {
                    adduser_pageView.setVisibility(View.GONE);
                    emailresend_pageView.setVisibility(View.VISIBLE);
                } else {
                    if (account_verify == 1) {
                        resend_view.setVisibility(View.GONE);
                    } else {
                        resend_view.setVisibility(View.VISIBLE);
                    }
                    add_suggest_user_view_layout.setVisibility(View.GONE);
                }
            }
            // Resumes a countdown saved by startTheTimer. When the helper's time check on the
            // saved start passes, the elapsed seconds seed both counters; otherwise the saved
            // state is replaced with an empty JSON object.
            if (account_verify != 1) {
                if (sharedPreferences.getString("resend_time", "") != null && !sharedPreferences.getString("resend_time", "").trim().isEmpty() && !sharedPreferences.getString("resend_time", "").trim().equals("null")) {
                    try {

                        JSONObject requestData = new JSONObject(sharedPreferences.getString("resend_time", ""));
                        String start_time = requestData.optString("start_time");
                        if (start_time != null && !start_time.trim().isEmpty() && !start_time.equals("null")) {
                            boolean currentTime = Helper.getInstance().checkTheTimeForDifferenceOneMinute(start_time);
                            if (currentTime) {
                                // Trace: 20 seconds elapsed gives resendTimeCounter 20 and
                                // resendTimeCounterMinus 40, so the display starts at 40 and the
                                // countdown ends after 40 more ticks. startTheTimer, reached
                                // through updateTheResendMailView, then saves the current time as
                                // the new start.
                                long time = Helper.getInstance().getTheSeconds(start_time);
                                resendTimeCounterMinus = 60 - time;
                                resendTimeCounter = (int) time;
                                updateTheResendMailView(true);
                            } else {
                                JSONObject data = new JSONObject();
                                sharedPreferences.edit().putString("resend_time", data.toString()).apply();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            // Admins get "Add Users" labels; other roles get the suggest labels and lose the
            // newly-added caption.
            if (member_role == 1) {
                tv_add_button.setText(getString(R.string.Add_Users));
                tv_add_user_text.setText(getString(R.string.Add_Users));
            } else {
                tv_add_button.setText(getString(R.string.Suggested_Users));
                tv_add_user_text.setText(getString(R.string.Suggested_Users));
                tv_newlyAddText.setVisibility(View.GONE);
            }
        } else {
            // The member branch always shows the add-user pane with the suggest labels, whatever
            // the verification state.
            tv_add_button.setText(getString(R.string.SUGGEST));
            tv_add_user_text.setText(getString(R.string.Suggested_Users));
            adduser_pageView.setVisibility(View.VISIBLE);
            emailresend_pageView.setVisibility(View.GONE);
            resend_view.setVisibility(View.GONE);
            tv_newlyAddText.setVisibility(View.GONE);
            resend_view_layout.setVisibility(View.VISIBLE);
        }
        // A non-admin member also shows the resend section without its banner, and hides the
        // add-or-suggest layout.
        if (member_role != 1) {
            if (is_orange_member) {
                resend_view_layout.setVisibility(View.VISIBLE);
                resend_view.setVisibility(View.GONE);
                tv_newlyAddText.setVisibility(View.GONE);
                tv_add_user_text.setText(getString(R.string.Suggested_Users));
                add_suggest_user_view_layout.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Blocking server call. Callers run it on a worker thread from initializeViews and from
     * onRefresh.
     */
    private void getTheSuggestedusers() {
        try {
            JSONObject request_params = new JSONObject();
            // The session token comes from the "multidency_token" preference and is an empty
            // string when absent.
            request_params.put("token", sharedPreferences.getString("multidency_token", ""));
            request_params.put("user_id", AppSocket.loginUserID);
            // The blocking request returns the parsed reply, or null, which the response method
            // handles.
            JSONObject suggestuser_json = ApiHelper.getInstance().requestServer(AddUserActivity.this, request_params, Api.ApiGetSuggestedUsers());
            getThesuggestedUserResponce(suggestuser_json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getThesuggestedUserResponce(JSONObject suggestuser_json) {
        try {
            if (suggestuser_json != null && suggestuser_json.optBoolean("success")) {
                // Old suggestions are dropped on the UI thread, ahead of the new ones, so a refresh
                // replaces the list instead of adding to it.
                if (suggesteduserModels != null && suggesteduserModels.size() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            suggesteduserModels.clear();
                            suggestedUserAdapter.notifyDataSetChanged();
                        }
                    });
                }
                // getJSONArray throws when "user_suggestions" is missing; the catch logs it, the
                // list is left as it was, and the dialog is still closed at the end.
                JSONArray user_suggestions = suggestuser_json.getJSONArray("user_suggestions");
                if (user_suggestions != null && user_suggestions.length() > 0) {
                    Handler mianThread = new Handler(Looper.getMainLooper());
                    mianThread.post(new Runnable() {
                        @Override
                        public void run() {
                            // The tab label shows how many suggestions the server returned, for
                            // example "Suggested Users(3)" for three entries.
                            suggest_user_tab.setText(getString(R.string.Suggested_Users) + "(" + user_suggestions.length() + ")");
                        }
                    });
                    // Models are built off the UI thread into a local list, and only the UI-thread
                    // runnable below touches the adapter's list, so the adapter never sees it
                    // change mid-layout.
                    List<SuggesteduserModel> loaded = new ArrayList<>();
                    for (int i = 0; i < user_suggestions.length(); i++) {
                        JSONObject suggestusers_obj = user_suggestions.getJSONObject(i);
                        SuggesteduserModel suggesteduserModel = new SuggesteduserModel();
                        suggesteduserModel.setSuggestedUserId(suggestusers_obj.optString("id"));
                        suggesteduserModel.setSuggestedUserName(suggestusers_obj.optString("name"));
                        suggesteduserModel.setSuggestedUserEmail(suggestusers_obj.optString("email"));
                        suggesteduserModel.setSuggestedUserStatus(suggestusers_obj.optString("status"));
                        suggesteduserModel.setSuggestedAccountId(suggestusers_obj.optString("account_id"));
                        suggesteduserModel.setSuggestedUserSuggestedBy(suggestusers_obj.optString("suggested_by"));
                        loaded.add(suggesteduserModel);
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Posted after the clear above on the same UI queue, so the clear
                            // always runs first and the list ends up holding only this reply.
                            suggesteduserModels.addAll(loaded);
                            if (suggesteduserModels != null && suggesteduserModels.size() > 0) {

                                // The adapter is recreated only if it is null; otherwise it is
                                // told its data changed.
                                if (suggestedUserAdapter == null) {
                                    suggestedUserAdapter = new SuggestedUserAdapter(AddUserActivity.this, suggesteduserModels);
                                    suggested_list.setAdapter(suggestedUserAdapter);
                                } else {
                                    suggestedUserAdapter.notifyDataSetChanged();
                                }
                                nodata_view.setVisibility(View.GONE);
                                suggested_list.setVisibility(View.VISIBLE);
                                tv_newlyAddText.setVisibility(View.VISIBLE);

                            }
                        }
                    });

                } else {
                    // A successful reply with no suggestions shows the empty view and hides the
                    // list and caption.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tv_newlyAddText.setVisibility(View.GONE);
                            nodata_view.setVisibility(View.VISIBLE);
                            suggested_list.setVisibility(View.GONE);

                        }
                    });

                }
            } else {

                // A failed or null reply shows the same empty state; a non-null reply also shows
                // its "message" as a toast.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tv_newlyAddText.setVisibility(View.GONE);
                        nodata_view.setVisibility(View.VISIBLE);
                        suggested_list.setVisibility(View.GONE);
                    }
                });


                if (suggestuser_json != null) {
                    showToast(suggestuser_json.optString("message"));
                }
                if (suggesteduserModels != null && suggesteduserModels.size() > 0) {
                    if (HandlerHolder.newmessageUiHandler != null) {
                        // Tells the recent-messages screen how many suggestions are still held,
                        // sending the list size as the message object.
                        HandlerHolder.newmessageUiHandler.obtainMessage(69, suggesteduserModels.size()).sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try block, so the progress dialog is closed even when parsing throws.
        closeProgress(AddUserActivity.this);
    }

    /**
     * Callable from any thread because it posts to the UI thread. The dialog is created lazily and
     * is not shown if the activity is finishing.
     */
    public void openProgress(Activity activity) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!activity.isFinishing()) {
                        if (progressBar == null) {
                            progressBar = new ProgressBar(activity);
                        }
                        progressBar.show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Dismisses the dialog only if it is showing, so a second call, or a call when it never
     * opened, does nothing; the activity argument is not used.
     */
    public void closeProgress(Activity activity) {
        try {
            if (progressBar != null && progressBar.isShowing()) {
                progressBar.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {

        // The three resend ids share one flow: hide the keyboard, show progress, and call the
        // resend endpoint on a worker thread.
        switch (v.getId()) {

            case R.id.actionBack:
                onBackPressed();
                break;
            case R.id.resend_view:
                Helper.getInstance().closeKeyBoard(AddUserActivity.this, tv_add_button);
                openProgress(AddUserActivity.this);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Helper.getConnectivityStatus(AddUserActivity.this)) {
                            callToEmaiVerifyToServer();
                        } else {
                            showToast(getString(R.string.Check_network_connection));
                            // Without a network the endpoint is not called, so its response
                            // handler won't close the dialog; it is closed here instead.
                            closeProgress(AddUserActivity.this);
                        }
                    }
                });
                thread.start();
                break;
            case R.id.tv_resend_email:
                Helper.getInstance().closeKeyBoard(AddUserActivity.this, tv_add_button);
                openProgress(AddUserActivity.this);
                Thread resend_thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Helper.getConnectivityStatus(AddUserActivity.this)) {
                            callToEmaiVerifyToServer();
                        } else {
                            showToast(getString(R.string.Check_network_connection));
                            closeProgress(AddUserActivity.this);
                        }
                    }
                });
                resend_thread.start();
                break;
            case R.id.resend_emial:
                Helper.getInstance().closeKeyBoard(AddUserActivity.this, tv_add_button);
                openProgress(AddUserActivity.this);
                Thread thread_resend = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        if (Helper.getConnectivityStatus(AddUserActivity.this)) {
                            callToEmaiVerifyToServer();
                        } else {
                            showToast(getString(R.string.Check_network_connection));
                            closeProgress(AddUserActivity.this);
                        }
                    }
                });
                thread_resend.start();
                break;
            case R.id.options:

                Helper.getInstance().closeKeyBoard(AddUserActivity.this, tv_add_button);
                // A verified user gets the full popup, which needs the current member flag; an
                // unverified user gets the shorter signup popup.
                if (account_verify == 1) {
                    if (usersTable == null) {
                        usersTable = UsersTable.getInstance(getApplicationContext());
                    }
                    boolean is_orange_member = usersTable.isOrangeMember(AppSocket.loginUserID);
                    Helper.getInstance().showPopMenu(this, v, true, 0, is_orange_member);
                } else {
                    Helper.getInstance().showPopMenuSigup(this, v);
                }
                break;
            case R.id.add_user_tab:
                Helper.getInstance().closeKeyBoard(AddUserActivity.this, tv_add_button);
                chagetabPosition(Values.AdminaddUser.ADD_USER_TAB);
                break;
            case R.id.suggest_user_tab:
                Helper.getInstance().closeKeyBoard(AddUserActivity.this, tv_add_button);
                chagetabPosition(Values.AdminaddUser.SUGGESTED_USER_TAB);
                break;
            case R.id.tv_add_button:

                Helper.getInstance().closeKeyBoard(AddUserActivity.this, tv_add_button);
                try {
                    // Validation runs on the UI thread, where it can focus fields; only the
                    // network call moves to a worker thread.
                    if (validateForm()) {
                        if (Helper.getConnectivityStatus(AddUserActivity.this)) {
                            openProgress(AddUserActivity.this);
                            Thread add_user = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    callToServer();
                                }
                            });
                            add_user.start();
                        } else {
                            // No dialog was opened on this path, so nothing needs closing.
                            showToast(getString(R.string.Check_network_connection));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.id.tv_add_more:
                Helper.getInstance().closeKeyBoard(AddUserActivity.this, tv_add_button);
                if (adapter != null) {

                    // Adds one blank row by raising the count held in both user_count and the
                    // adapter.
                    adapter.setCount(++user_count);
                    try {
                        // The 100 ms delay gives the list time to lay out the new row before it
                        // scrolls to the last visible position.
                        dynamic_views_recyclerview.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                int lastVisiblePosition = ayoutManager.findLastVisibleItemPosition();
                                dynamic_views_recyclerview.scrollToPosition(lastVisiblePosition);
                            }
                        }, 100);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;

        }
    }

    /**
     * Blocking call, run only on worker threads (the resend clicks and the uiHandler re-check);
     * its reply goes to getResendResponce.
     */
    private void callToEmaiVerifyToServer() {
        try {
            JSONObject request_params = new JSONObject();
            request_params.put("token", sharedPreferences.getString("multidency_token", ""));
            request_params.put("user_id", AppSocket.loginUserID);
            JSONObject emailResend_json = ApiHelper.getInstance().requestServer(AddUserActivity.this, request_params, Api.ApiResendVerificationEmail());
            getResendResponce(emailResend_json);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getResendResponce(JSONObject emailResend_json) {
        try {
            // A successful resend starts the one-minute countdown and hides the resend buttons
            // until it ends.
            if (emailResend_json != null && emailResend_json.optBoolean("success")) {
                updateTheResendMailView(true);
                showToast(emailResend_json.optString("message"));

            } else {
                if (emailResend_json != null) {
                    // A failed resend shows the resend controls again so the user can retry; a
                    // null reply shows nothing.
                    updateTheResendMailView(false);
                    showToast(emailResend_json.optString("message"));
                    // errorCode 5 is handled as an account that is already verified, which leads
                    // into the home flow.
                    if (emailResend_json.optInt("errorCode") == 5) {
                        checkTheAccountVerified();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Outside the try block, so the dialog opened by the caller is always closed.
        closeProgress(AddUserActivity.this);
    }

    private void checkTheAccountVerified() {
        try {
            // The work happens on the UI thread inside moveToHomePageAfterVerifyAccount, so this
            // call returns at once.
            moveToHomePageAfterVerifyAccount();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // When a conference, call preview or in-call screen is full screen and has a handler, the
        // back press is forwarded to it first; the conference case also requires its service to be
        // running.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, AddUserActivity.this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
        }
        // The screen still closes after any forwarding, and its verification handler is
        // unregistered.
        super.onBackPressed();
        HandlerHolder.signupVerify = null;
    }

    /**
     * true shows the countdown text and hides the resend buttons, and also starts the countdown;
     * false does the reverse. It always runs on the UI thread, so it can be called from worker
     * threads.
     */
    private void updateTheResendMailView(boolean flag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (flag) {
                        startTheTimer();
                        if (resend_emial != null) {
                            resend_emial.setVisibility(View.GONE);
                        }
                        if (resend_view != null) {
                            resend_view.setVisibility(View.GONE);
                        }
                        if (tv_resend_email != null) {
                            tv_resend_email.setVisibility(View.GONE);
                        }

                        if (resendMail_time != null) {
                            resendMail_time.setVisibility(View.VISIBLE);
                        }
                        if (resendMail_time_one != null) {
                            resendMail_time_one.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (resend_emial != null) {
                            resend_emial.setVisibility(View.VISIBLE);
                        }
                        if (resend_view != null) {
                            resend_view.setVisibility(View.VISIBLE);
                        }
                        if (tv_resend_email != null) {
                            tv_resend_email.setVisibility(View.VISIBLE);
                        }
                        if (resendMail_time != null) {
                            resendMail_time.setVisibility(View.GONE);
                        }
                        if (resendMail_time_one != null) {
                            resendMail_time_one.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Countdown state. resendTimeCounter counts the ticks up to 60, and resendTimeCounterMinus is
     * the number of seconds shown, counting down from 60.
     */
    Timer resendTimer = null;
    int resendTimeCounter = 0;
    long resendTimeCounterMinus = 60;
    /**
     * Cleared when the countdown ends.
     */
    String timerStartWorkspaceId = "";

    private void startTheTimer() {
        try {
            // An existing Timer is reused; a new one is made only after an earlier countdown has
            // finished and set the field to null.
            if (resendTimer == null) {
                resendTimer = new Timer();
            }
            // The start time is saved in local "yyyy-MM-dd HH:mm:ss" form with the user id, so
            // initializeViews can resume the countdown after the screen is recreated.
            JSONObject data = new JSONObject();
            data.put("user_id", AppSocket.loginUserID);
            data.put("start_time", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis()));
            sharedPreferences.edit().putString("resend_time", data.toString()).apply();
            // The first tick is one second after scheduling and then every second. Each tick runs
            // on the Timer's own thread and posts to the main looper, so counters and views change
            // only on the main thread.
            resendTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            resendTimeCounter++;
                            // The sixtieth tick ends the countdown. Trace from a fresh start:
                            // ticks 1 to 59 display 60 down to 2, and tick 60 restores the resend
                            // buttons and resets everything.
                            if (resendTimeCounter == 60) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (resend_emial != null) {
                                            resend_emial.setVisibility(View.VISIBLE);
                                        }
                                        if (resend_view != null) {
                                            resend_view.setVisibility(View.VISIBLE);
                                        }
                                        if (tv_resend_email != null) {
                                            tv_resend_email.setVisibility(View.VISIBLE);
                                        }
                                        if (resendMail_time != null) {
                                            resendMail_time.setVisibility(View.GONE);
                                        }
                                        if (resendMail_time_one != null) {
                                            resendMail_time_one.setVisibility(View.GONE);
                                        }
                                        // Cancelling and nulling the timer lets the next
                                        // startTheTimer create a fresh one.
                                        if (resendTimer != null) {
                                            resendTimer.cancel();
                                            resendTimer = null;
                                        }
                                        resendTimeCounter = 0;
                                        resendTimeCounterMinus = 60;
                                        timerStartWorkspaceId = "";
                                        // Saves an empty JSON object, so a reopened screen finds
                                        // no start_time and does not resume a finished countdown.
                                        sharedPreferences.edit().putString("resend_time", new JSONObject().toString()).apply();
                                    }
                                });
                            } else {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Shows the current value, then lowers it by one. Only the
                                        // first visible countdown view gets the text.
                                        String calculateTime = Helper.getInstance().calculateTime(resendTimeCounterMinus--);
                                        if (resendMail_time != null && resendMail_time.getVisibility() == View.VISIBLE) {
                                            resendMail_time.setText(calculateTime);
                                        } else if (resendMail_time_one != null && resendMail_time_one.getVisibility() == View.VISIBLE) {
                                            resendMail_time_one.setText(calculateTime);
                                        }
                                    }
                                });
                            }
                        }
                    });
                }
            }, 1000, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts to the UI thread, so worker threads can call it with server messages.
     */
    public void showToast(String data) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ToastUtil.getInstance().showToast(AddUserActivity.this, data);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void callToServer() {
        try {
            if (add_user_list != null && add_user_list.length() > 0) {
                for (int i = 0; i < add_user_list.length(); i++) {
                    // usersJson is the same object that sits in add_user_list; removing and
                    // putting "key" keeps its value. userList then refers to these same row
                    // objects.
                    JSONObject usersJson = add_user_list.optJSONObject(i);
                    int key = usersJson.optInt("key");
                    add_user_list.optJSONObject(i).remove("key");
                    usersJson.put("key", key);
                    userList.put(usersJson);
                }
            }
            // The request carries the token, the rows, the user id and the current member flag.
            JSONObject rquest_params = new JSONObject();
            rquest_params.put("token", sharedPreferences.getString("multidency_token", ""));
            rquest_params.put("users", add_user_list);
            rquest_params.put("user_id", AppSocket.loginUserID);
            rquest_params.put("is_orange_member", is_orange_member);
            JSONObject add_user_json = null;
            // Admins (role 1) add users directly; other roles send the same rows to the suggest
            // endpoint.
            if (member_role == 1) {
                add_user_json = ApiHelper.getInstance().requestServer(AddUserActivity.this, rquest_params, Api.ApiComapnyAddNewUser());
                getAddUserResponce(add_user_json);
            } else {
                add_user_json = ApiHelper.getInstance().requestServer(AddUserActivity.this, rquest_params, Api.ApiComapnyAddSuggestedUser());
                getAddUserResponce(add_user_json);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getCurrentImageTitle() {
        String currentFrameTitle = null;
        try {
            // Returns the class name of the top activity in the first running task, or null if the
            // lookup throws, for example on an empty task list.
            ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
            ActivityManager.RunningTaskInfo runningTaskInfo = manager.getRunningTasks(1).get(0);
            ComponentName topActivity = runningTaskInfo.topActivity;
            currentFrameTitle = topActivity.getClassName();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentFrameTitle;
    }

    private void getAddUserResponce(JSONObject output) {
        try {
            if (output != null && output.optBoolean("success")) {
                showToast(output.optString("message"));
                // A successful add empties both the pending array and the adapter's rows.
                if (add_user_list != null && add_user_list.length() > 0) {
                    add_user_list = new JSONArray();
                    if (adapter != null) {
                        adapter.clearTheaddUserList();
                    }
                }
                // Verified accounts leave for home or restore; unverified ones record
                // "users_added" and switch to the resend pane, which initializeViews reopens on
                // the next launch.
                if (sharedPreferences.getInt("isaccount_verified", 0) == 1) {
                    if (sharedPreferences.getBoolean("restoreStatus", false)) {
                        Navigation.getInstance().home(AddUserActivity.this, 0, false);
                    } else {
                        boolean isLoginActivtyRunning = Helper.getInstance().isLoginActivityRunning(LoginActivity.class, AddUserActivity.this);
                        if (!isLoginActivtyRunning)
                            Navigation.getInstance().restoreData(AddUserActivity.this);
                    }
                } else {
                    sharedPreferences.edit().putBoolean("users_added", true).apply();
                    // This runs on a worker thread, so the pane switch is posted to the main
                    // looper.
                    Handler mainThreadHandler = new Handler(Looper.getMainLooper());
                    mainThreadHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            emailresend_pageView.setVisibility(View.VISIBLE);
                            adduser_pageView.setVisibility(View.GONE);
                        }
                    });
                }
            } else {
                if (output != null) {
                    showToast(output.optString("message"));
                    String output_string = output.optString("message");
                    String[] strings = output_string.split(" ");
                    String email = "";
                    if (strings.length > 0) {
                        for (int i = 0; i < strings.length; i++) {
                            if (strings[i].contains("@")) {
                                email = strings[i];
                            }

                        }

                    }
                    if (email != null && !email.trim().isEmpty() && !email.trim().equals("null")) {
                        if (userList != null && userList.length() > 0) {
                            for (int i = 0; i < userList.length(); i++) {
                                if (userList.optJSONObject(i).optString("email").equals(email.trim())) {
                                    // Focuses the email field (field code 2) of the first
                                    // submitted row whose email matches.
                                    focusView(dynamic_views_recyclerview, userList.optJSONObject(i).optInt("key"), 2, userList.optJSONObject(i).optString("email"));
                                    break;
                                }
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        closeProgress(AddUserActivity.this);
    }


    private boolean validateForm() throws JSONException {
        if (adapter != null) {
            // Pulls the current rows from the adapter; an empty result shows the "Please enter
            // name" snackbar and fails validation.
            add_user_list = adapter.getaddUserCount();
            if (add_user_list != null && add_user_list.length() > 0) {
                return getTheValidateResponce(add_user_list);
            } else {
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, "Please enter name");
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Checks rows in order and stops at the first failure: it focuses that row's field, shows a
     * snackbar and returns false. It returns true only when every row passes, and false for an
     * empty array.
     */
    private boolean getTheValidateResponce(JSONArray add_user_list) throws JSONException {
        boolean responcestatus = false;

        for (int i = 0; i < add_user_list.length(); i++) {
            JSONObject usersData = add_user_list.getJSONObject(i);

            // A name that is blank or the text "null" fails first.
            if (usersData.optString("name") == null || usersData.optString("name").trim().isEmpty() || usersData.optString("name").trim().equals("null")) {
                focusView(dynamic_views_recyclerview, usersData.optInt("key"), 1, usersData.optString("name"));
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, "Please enter user name");
                responcestatus = false;
                return responcestatus;
            } else if (usersData.optString("name") != null && !usersData.optString("name").trim().isEmpty() && usersData.optString("name").trim().length() < 1) {
                focusView(dynamic_views_recyclerview, usersData.optInt("key"), 1, usersData.optString("name"));
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, "Please enter valid user name");
                responcestatus = false;
                return responcestatus;
            } else if (loginType == Values.LoginType.EMAIL && (usersData.optString("email") == null || usersData.optString("email").trim().isEmpty() || usersData.optString("eamil").trim().equals("null"))) {
                focusView(dynamic_views_recyclerview, usersData.optInt("key"), 2, usersData.optString("email"));
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, "Please enter email");
                responcestatus = false;
                return responcestatus;
            } else if (loginType == Values.LoginType.EMAIL && usersData.optString("email") != null && !usersData.optString("email").trim().isEmpty() && !Helper.validEmail(usersData.optString("email"))) {
                focusView(dynamic_views_recyclerview, usersData.optInt("key"), 2, usersData.optString("email"));
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, "Please enter valid email");
                responcestatus = false;
                return responcestatus;
            } else if (loginType == Values.LoginType.ID && (usersData.optString("username") == null || usersData.optString("username").trim().isEmpty() || usersData.optString("username").trim().equals("null"))) {
                focusView(dynamic_views_recyclerview, usersData.optInt("key"), 2, usersData.optString("username"));
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, "Please enter user id");
                responcestatus = false;
                return responcestatus;
            } else if (loginType == Values.LoginType.MOBILE && (usersData.optString("mobile") == null || usersData.optString("mobile").trim().isEmpty() || usersData.optString("mobile").trim().equals("null"))) {
                focusView(dynamic_views_recyclerview, usersData.optInt("key"), 2, usersData.optString("mobile"));
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, "Please enter mobile number");
                responcestatus = false;
                return responcestatus;
            } else if (loginType == Values.LoginType.MOBILE && (usersData.optString("mobile").length() < 5 || usersData.optString("mobile").length() > 15)) {
                focusView(dynamic_views_recyclerview, usersData.optInt("key"), 2, usersData.optString("mobile"));
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, "Please enter valid mobile number");
                responcestatus = false;
                return responcestatus;
            } else if (AppSocket.password_model == Values.LoginModelConstants.ADMIN_PASSWORD_MODEL && member_role == 1 && (usersData.optString("password") == null || usersData.optString("password").trim().isEmpty() || usersData.optString("password").trim().equals("null"))) {
                focusView(dynamic_views_recyclerview, usersData.optInt("key"), 3, usersData.optString("password"));
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, "Please enter password");
                responcestatus = false;
                return responcestatus;
            } else if (AppSocket.password_model == Values.LoginModelConstants.ADMIN_PASSWORD_MODEL && member_role == 1 && usersData.optString("password").trim().length() < 6) {
                focusView(dynamic_views_recyclerview, usersData.optInt("key"), 3, usersData.optString("password"));
                ToastUtil.getInstance().showSnackBar(dynamic_views_recyclerview, getString(R.string.password_length_should_be_more_than_6));
                responcestatus = false;
                return responcestatus;
            } else {
                responcestatus = true;

            }
        }

        return responcestatus;
    }

    /**
     * key is used as the row's adapter position. Field code 1 focuses the name, 2 the email field
     * (also used for user id and mobile), and 3 the password.
     */
    private void focusView(final RecyclerView dynamic_views_recyclerview, final int key, final int i, String name) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (dynamic_views_recyclerview != null) {
                        // Returns null for a row that is not bound on screen, in which case
                        // nothing is focused or scrolled.
                        RecyclerView.ViewHolder previousView = dynamic_views_recyclerview.findViewHolderForAdapterPosition(key);
                        if (previousView != null) {
                            View previousRowView = previousView.itemView;
                            final TextView previous_user_name_et = previousRowView.findViewById(R.id.et_user_name);
                            final TextView previous_email_et = previousRowView.findViewById(R.id.et_email);
                            final TextView previous_password_et = previousRowView.findViewById(R.id.et_user_password);
                            if (i == 1) {
                                if (previous_user_name_et != null) {
                                    previous_user_name_et.requestFocus();
                                }
                            } else if (i == 2) {
                                if (previous_email_et != null) {
                                    previous_email_et.requestFocus();
                                }
                            } else if (i == 3) {
                                if (previous_password_et != null) {
                                    previous_password_et.requestFocus();
                                }
                            }
                            dynamic_views_recyclerview.scrollToPosition(key);
                        }
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Switches between the add and suggested panes; only the add tab shows the member checkbox and
     * the add button.
     */
    private void chagetabPosition(int position) {
        switch (position) {
            case Values.AdminaddUser.ADD_USER_TAB:
                cb_is_orange_member.setVisibility(View.VISIBLE);
                add_user_tab.setBackground(ContextCompat.getDrawable(AddUserActivity.this, R.drawable.add_user_background_select));
                suggest_user_tab.setBackground(ContextCompat.getDrawable(AddUserActivity.this, R.drawable.add_suggesteduser_background_unselect));
                useradding_viewpage.setVisibility(View.VISIBLE);
                suggesteduser_view.setVisibility(View.GONE);
                tv_add_button.setVisibility(View.VISIBLE);
                break;
            case Values.AdminaddUser.SUGGESTED_USER_TAB:
                cb_is_orange_member.setVisibility(View.GONE);

                add_user_tab.setBackground(ContextCompat.getDrawable(AddUserActivity.this, R.drawable.add_user_background_unselect));
                suggest_user_tab.setBackground(ContextCompat.getDrawable(AddUserActivity.this, R.drawable.add_suggesteduser_background_select));
                useradding_viewpage.setVisibility(View.GONE);
                suggesteduser_view.setVisibility(View.VISIBLE);
                tv_add_button.setVisibility(View.GONE);
                break;
        }
    }

    @Override
    public void onOptionSelect(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.actionNewGroup:
                Navigation.getInstance().createGroup(AddUserActivity.this);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            case R.id.action_profile:
                Navigation.getInstance().selfProfile(this, AppSocket.loginUserID, false, 0, false);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
            case R.id.action_logout:
                // Logging out destroys the shared socket before opening login, and finishes this
                // screen so back cannot return to it.
                AppSocket eventHandler = (AppSocket) getApplication();
                eventHandler.socketDestroy();
                Navigation.getInstance().login(AddUserActivity.this);
                finish();
                break;
            case R.id.action_writeUs:
                Navigation.getInstance().feedback(AddUserActivity.this);
                overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                break;
        }

    }

    private void getTheSupportUrls(JSONObject support_json) {
        try {
            // Opens the returned "url" with an ACTION_VIEW intent only when the reply succeeded
            // and the url is not blank.
            if (support_json != null && support_json.optBoolean("success")) {
                if (support_json.optString("url") != null && !support_json.optString("url").trim().isEmpty()) {
                    Intent support_intent = new Intent(Intent.ACTION_VIEW);
                    support_intent.setData(Uri.parse(support_json.optString("url")));
                    startActivity(support_intent);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Drops one suggestion on the main thread; -1 means there is no position and nothing happens.
     */
    public void removeItem(final int clickedActionPosition) {
        if (clickedActionPosition != -1) {
            try {
                Handler mainThread = new Handler(Looper.getMainLooper());
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        // The position must be inside the list; the adapter is told the data
                        // changed after each removal.
                        if (suggesteduserModels != null && suggesteduserModels.size() > 0) {
                            suggesteduserModels.remove(clickedActionPosition);
                            suggestedUserAdapter.notifyDataSetChanged();
                        }

                        // When the last suggestion goes, the empty view returns and the tab label
                        // loses its count.
                        if (suggesteduserModels == null || suggesteduserModels.size() == 0) {
                            suggested_list.setVisibility(View.GONE);
                            tv_newlyAddText.setVisibility(View.GONE);
                            nodata_view.setVisibility(View.VISIBLE);
                            suggest_user_tab.setText(getString(R.string.Suggested_Users));

                        } else {
                            suggest_user_tab.setText(getString(R.string.Suggested_Users) + " (" + suggesteduserModels.size() + ")");
                        }
                        // Admins also tell the recent-messages screen to refresh its suggestion
                        // count.
                        if (suggesteduserModels != null && member_role == 1) {
                            if (HandlerHolder.newmessageUiHandler != null) {
                                HandlerHolder.newmessageUiHandler.obtainMessage(Values.RecentPageMessagesUpdate.SUGGEST_USER_COUNT).sendToTarget();
                            }
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();

            }
        }
    }

    @Override
    public void onRefresh() {
        try {
            // The pull spinner stops at once; reloading happens on a worker thread without a
            // progress dialog.
            swipeRefresh.setRefreshing(false);
            if (Helper.getConnectivityStatus(AddUserActivity.this)) {
                Thread suggesteduser_thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        getTheSuggestedusers();
                    }
                });
                suggesteduser_thread.start();
            } else {
                showToast(getString(R.string.Check_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    public void removeItemPosition(int position, int userCount) {
        // user_count drops by one, while the adapter count is taken from the caller's userCount
        // minus one. Trace: userCount 3 gives an adapter count of 2.
        user_count = user_count - 1;
        adapter.setCount(userCount - 1);
        adapter.notifyDataSetChanged();
    }
}
