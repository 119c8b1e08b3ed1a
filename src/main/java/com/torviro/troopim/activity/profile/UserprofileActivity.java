/*
 * Shows the signed-in user's own profile: a header whose avatar is loaded with Glide over a
 * background tinted by the image's dominant colour, the name, mobile, email and business fields
 * read from UsersTable, and a four-page fragment pager with matching custom tabs. A new avatar can
 * come from the camera or the gallery. The picked image is cropped by CropingActivty, posted as a
 * multipart upload, and the returned path is registered with the profile-picture API, then stored
 * in UsersTable and drawn; a delete API removes the avatar instead. The activity puts uiHandler
 * into the shared HandlerHolder.mainActivityUiHandler slot on create, resume and restart. That
 * handler relays codes to other screens' handlers, ends private chats and location tracking for
 * Alarm payloads, and stores and sends notification replies over the socket. State is shared
 * through statics on AppSocket and HandlerHolder, and onCreate must load preferences, tables and
 * intent extras before initViews reads them.
 */
package com.torviro.troopim.activity.profile;

import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.PreferencesUtil;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.profile.fragments.ActivityFragment;
import com.torviro.troopim.activity.profile.fragments.InfoFragment;
import com.torviro.troopim.activity.profile.fragments.SettingsFragment;
import com.torviro.troopim.activity.profile.fragments.UserMediaFragment;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.apiHelper.AttachmentList;
import com.torviro.troopim.apiHelper.FileUploadService;
import com.torviro.troopim.apiHelper.FileuploadResponce;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.model.LocationSharingModel;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

/**
 * The activity is its own tab, page-change, click and permission-dialog listener, so the callbacks
 * below are wired by passing this to the tab layout, pager, views and PermissionDialog.
 */
public class UserprofileActivity extends AppBaseCompactActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener, PermissionDialog.DialgActionsListener {
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;
    /**
     * Request code for the system crop intent started by cropCapturedImage; onActivityResult has
     * no branch for it, so its result ends in the final else-if chain without a match.
     */
    static final int RESULT_CROP = 101;
    ImageView next_button;
    ImageView user_profile_imageview;
    TextView user_profile_name;
    TextView user_status;
    TextView tabOne, tabTwo, tabThree, tabFour, tabFive, tabSix;
    TabLayout tabLayout;
    SimpleFragmentPagerAdapter adapter;
    ViewPager viewPager;
    ViewPagerAdapter viewadapter;
    ImageButton support_button;
    ImageView change_profile_pic;
    /**
     * Content Uri of the MediaStore row created just before the camera is launched with
     * EXTRA_OUTPUT; the camera writes the photo into it, and request code 6 in onActivityResult
     * reads it back to start cropping.
     */
    Uri selectedFileuri;
    ConversationTable conversationTable;
    TextView userMobile, userEmail, userCompany, userLocation, businessCompany, businessDesignation, businessLocation;
    private AppBarLayout mAppBarLayout;
    private Toolbar mToolbar;
    private TextView mTitle;
    private LinearLayout mTitleContainer;
    /**
     * True while the header shows a custom avatar rather than the default drawable; the
     * change-picture sheet shows its remove option only when this is true, and it is set before
     * the Glide load finishes.
     */
    boolean is_available = false;
    /**
     * Tab index from the "tab_position" extra, default 0; setViewpagerAdapter jumps to it only
     * when it is above 0, since 0 is already the pager's first page.
     */
    int showTabPosition = 0;
    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;
    /**
     * Time of the last accepted tab tap, from SystemClock.elapsedRealtime so it does not move with
     * wall-clock changes; onTabSelected ignores taps closer than 800 ms to it.
     */
    private long mLastClickTime = 0;
    public static int TAB_POSITION;
    /**
     * Static handle to the live instance, set in onCreate and cleared in onDestroy only while it
     * still points at the destroyed instance, so a newer instance is not wiped out by an older
     * one.
     */
    public static UserprofileActivity context;
    public static Context context_fragment;
    /**
     * Connectivity snapshot taken once in onCreate; it is not refreshed afterwards, so it can
     * differ from the current network state.
     */
    public static boolean is_net_available;
    public static int showstatusPosition;
    Contact contact;
    TextView actionLable;
    ImageButton actionBack;
    UsersTable usersTable;
    /**
     * Both flags come from intent extras in onCreate: showstatus is passed to every pager fragment
     * through the adapter's bundle, and changeProfilePic makes initViews open the change-picture
     * sheet at once.
     */
    boolean showstatus = false, changeProfilePic = false;
    /**
     * Handler built with the no-argument constructor, so it is bound to the looper of the thread
     * that constructs the activity, which is the main thread; its code runs there whichever thread
     * posts to HandlerHolder.mainActivityUiHandler.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each case picks on msg.what; most cases only forward the same code, with msg.obj
            // where present, to another screen's handler, and when that handler is null the
            // message is dropped with no retry.
            switch (msg.what) {
                case 3:
                    if (HandlerHolder.userinfouiHandler != null) {
                        HandlerHolder.userinfouiHandler.obtainMessage(3).sendToTarget();
                    }
                    break;
                // Code 7 fans out: the screen-share viewer gets 112 in preference to the
                // video-call viewer, so at most one of those two is told, while the conversation
                // and user-info handlers each get 7 if registered.
                case 7:
                    if (HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(112).sendToTarget();
                    } else if (HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(112).sendToTarget();
                    }
                    if (HandlerHolder.conversationHandler != null) {
                        HandlerHolder.conversationHandler.obtainMessage(7).sendToTarget();
                    }
                    if (HandlerHolder.userinfouiHandler != null) {
                        HandlerHolder.userinfouiHandler.obtainMessage(7).sendToTarget();
                    }
                    break;
                // Expects msg.obj to be a JSONObject carrying user_id and user_avatar;
                // updateUserPic redraws the header only when user_id matches the signed-in user.
                case 13:
                    updateUserPic((JSONObject) msg.obj);
                    break;
                case 112:
                    try {
                        if (HandlerHolder.userinfouiHandler != null) {
                            HandlerHolder.userinfouiHandler.obtainMessage(112, msg.obj).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1125:
                    if (HandlerHolder.userinfouiHandler != null) {
                        HandlerHolder.userinfouiHandler.obtainMessage(1125, msg.obj).sendToTarget();
                    }
                    break;
                case 1137:
                    if (HandlerHolder.userinfouiHandler != null) {
                        HandlerHolder.userinfouiHandler.obtainMessage(1137, msg.obj).sendToTarget();
                    }
                    break;
                case 10:
                    if (HandlerHolder.userinfouiHandler != null) {
                        HandlerHolder.userinfouiHandler.obtainMessage(10, msg.obj).sendToTarget();
                    }
                    break;
                case 11:
                    if (HandlerHolder.userinfouiHandler != null) {
                        HandlerHolder.userinfouiHandler.obtainMessage(11, msg.obj).sendToTarget();
                    }
                    break;
                // Codes 1134 and 1135 take the same path: the location-tracking session for the
                // Alarm is stopped locally and over the socket first, and only then does the
                // conversation screen get the Alarm under the same code.
                case 1134:
                    try {
                        Alarm alarm = (Alarm) msg.obj;
                        socketEmitStopLocationTracking(alarm);
                        if (HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(1134, alarm).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1135:
                    try {
                        Alarm alarm = (Alarm) msg.obj;
                        socketEmitStopLocationTracking(alarm);
                        if (HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(1135, alarm).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Ends a private chat for the Alarm, which also rewrites the stored burnout
                // messages, before the conversation screen is told with code 1114.
                case 1114:
                    try {
                        Alarm alarm = (Alarm) msg.obj;
                        socketEmitPrivateChatEnd(alarm);
                        if (HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(1114, alarm).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Cancels a private chat: unlike 1114 it leaves stored messages alone but cancels
                // the reminder alarm, and it emits only when the socket is connected.
                case 1115:
                    try {
                        Alarm alarm = (Alarm) msg.obj;
                        socketEmitCancelPrivateChat(alarm);
                        if (HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(1115, alarm).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // Reply typed into a notification: expects a JSONObject with receiver_id,
                // entity_type, message and an optional lollipop flag.
                case 1116:
                    JSONObject js = (JSONObject) msg.obj;
                    saveAndSendTheNotificationReplyMessage(js);
                    break;
            }
        }
    };
    /**
     * Time of the last maintenance check; callToserverMainTainance skips any call within 2000 ms
     * of it.
     */
    public long mLastCalledTime = 0;
    SharedPreferences sharedPreferences;
    /**
     * Set when the maintenance API reports status 0 and cleared on status 1; while set, onResume
     * sends the user to the update screen and finishes this one.
     */
    boolean is_serverupdateCalled = false;
    /**
     * Local path of the avatar being uploaded, or an empty string after removal; picUpdatePath
     * loads this path into the header and falls back to the server path only when it is null.
     */
    String newAvatarPath;
    /**
     * Upload settings read from shared preferences in onCreate, each defaulting to an empty string
     * when the key is absent.
     */
    String AWS_ANDROID_FILE_PATH, AWS_BUCKET_NAME, AWS_RESIZE_BUCKET_NAME, AWS_SECRET_KEY, AWS_ACCESS_KEY, AWS_FILE_KEY, AWS_END_POINT, AWS_REGION;
    /**
     * Request code kept by showPermissionDialog so that Accept can open app settings with it and
     * onActivityResult can re-request the same permission group on return.
     */
    public int PERMISSION_REQUEST_CODE = 0;
    int transfercount = 0;
    TextView tvCompany;
    TextView tvLocation;
    TextView tvDesignation;
    TextView tvPersonalDetails;
    TextView tvBusinessDetails;
    TextView tvEmail;
    TextView tvName;
    TextView tvMobile;
    TextView userName;

    /**
     * Order matters: the theme is set from the "theme" preference before setContentView, because a
     * theme applied after inflation does not restyle views that already exist; value 1 picks dark,
     * and any other value, including the missing-key default 0, picks light.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        HandlerHolder.mainActivityUiHandler = uiHandler;
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.profilepage_newlayout);
        // Sets the app-wide AppCompat night mode to match the stored choice, so other AppCompat
        // screens follow the same light or dark setting.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);

        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Restores the user id from preferences when the static is null, blank or the literal text
        // "null"; the preference default is an empty string, so an unknown user stays empty rather
        // than null.
        if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
            AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
        }

        AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
        AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
        AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
        AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");
        AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
        AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
        AWS_REGION = sharedPreferences.getString("aws_region", "");
        // Tables are singletons fetched lazily; the null checks keep an instance that is already
        // held.
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(this);
        }
        showstatus = getIntent().getBooleanExtra("show_status_dialog", false);
        showTabPosition = getIntent().getIntExtra("tab_position", 0);
        changeProfilePic = getIntent().getBooleanExtra("changeProfilePic", false);
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(this);
        }
        if (Helper.getConnectivityStatus(this)) {
            is_net_available = true;
        } else {
            is_net_available = false;
        }

        // initViews runs last because it reads usersTable, AppSocket.loginUserID and the
        // changeProfilePic extra, all of which are set above.
        context = this;
        context_fragment = getApplicationContext();
        initViews();
    }

    /**
     * On API 29 and later, when the user has not picked a theme or is on the default one, the
     * activity recreates only when uiMode equals exactly 17 or 33; any other uiMode value,
     * including one with extra flag bits, leaves the activity as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        }
        if (Build.VERSION.SDK_INT >= 29) {
            boolean is_theme_selected = sharedPreferences.getBoolean("theme_selected", false);
            boolean is_in_default_theme = sharedPreferences.getBoolean("theme_default", false);
            if (!is_theme_selected || is_in_default_theme) {
                int nightModeFlags = newConfig.uiMode;
                if (nightModeFlags == 17) {
                    recreate();
                } else if (nightModeFlags == 33) {
                    recreate();
                }
            }
        }
    }

    /**
     * setupWithViewPager must run before createTabIcons, because it creates the tabs that
     * createTabIcons fetches with getTabAt(0) to getTabAt(3); the listeners are added afterwards
     * so the setup itself does not trigger them.
     */
    private void setViewpagerAdapter() {
        adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSmoothScrollingEnabled(true);
        createTabIcons();
        tabLayout.setOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(this);
        if (showTabPosition > 0) {
            setTabPage(showTabPosition);
        }
    }

    /**
     * Moves both the tab indicator and the pager so they stay in step; it does nothing if either
     * view is still null.
     */
    public void setTabPage(int tab_position) {
        if (tabLayout != null && viewPager != null) {
            tabLayout.setScrollPosition(tab_position, 0.0f, true);
            viewPager.setCurrentItem(tab_position);
        }
    }

    /**
     * Local state changes first: the entity is removed from the active burnout list and its
     * reminder alarm is cancelled. The end_private_chat event is emitted only when the socket
     * exists and is connected; when it is offline nothing is queued or retried.
     */
    private void socketEmitCancelPrivateChat(Alarm alarm) {
        try {
            if (alarm != null) {
                updateTheBURNlistModel(String.valueOf(alarm.getId()), false, 0, AppSocket.loginUserID);
                Helper.getInstance().cancelTheRemainderAlarm(this, String.valueOf(alarm.getId()), alarm.getEntityType(), AppSocket.loginUserID, false);
                Socket socket = ((AppSocket) getApplication()).getSocketOn();
                if (socket != null && socket.connected()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("entity_id", alarm.getId());
                    // The acknowledgement's success flag is read but not acted on; any error
                    // inside the callback is caught and only printed.
                    socket.emit("end_private_chat", jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                JSONObject data = (JSONObject) args[0];
                                if (data != null) {
                                    data.optBoolean("success");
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
     * Looks up entity_id in the shared burnout list. With isAvailable false the first match is
     * removed; with true its status is updated. When nothing matched, a new entry of entity type 1
     * is appended. Example: list holds "42"; ("42", false) removes it and adds nothing, while
     * ("7", false) appends an inactive entry with status 0. Blank or "null" ids change nothing.
     */
    private void updateTheBURNlistModel(String entity_id, boolean isAvailable, int status, String user_id) {
        if (entity_id != null && !entity_id.trim().isEmpty() && !entity_id.trim().equals("null")) {
            boolean isAvalilable = false;
            if (AppSocket.activeBurnOutUsersList != null && AppSocket.activeBurnOutUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                    if (AppSocket.activeBurnOutUsersList.get(i).getEntityId().equals(entity_id)) {
                        if (!isAvailable) {
                            AppSocket.activeBurnOutUsersList.remove(i);
                            isAvalilable = true;
                            break;
                        } else if (isAvailable) {
                            AppSocket.activeBurnOutUsersList.get(i).setStatus(status);
                            isAvalilable = true;
                            break;
                        }
                    }
                }
            }
            if (!isAvalilable) {
                BurnListModel burnListModel = new BurnListModel();
                burnListModel.setEntityId(entity_id);
                burnListModel.setEntityType(1);
                burnListModel.setStatus(status);
                burnListModel.setUserId(user_id);
                burnListModel.setUserActive(isAvailable);
                AppSocket.activeBurnOutUsersList.add(burnListModel);
            }
            // The new-message screen is told with code 36 and the entity's id, type, active flag
            // and status, so it can refresh its burnout indicator from the same values written to
            // the list.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("entity_id", entity_id);
                jsonObject.put("entity_type", 1);
                jsonObject.put("active", isAvailable);
                jsonObject.put("status", status);
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(36, jsonObject).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Same teardown as socketEmitCancelPrivateChat except that it also rewrites the stored burnout
     * messages and does not cancel the reminder alarm; the socket event is sent only when
     * connected.
     */
    private void socketEmitPrivateChatEnd(Alarm alarm) {
        if (alarm != null) {
            try {
                updateTheBURNlistModel(String.valueOf(alarm.getId()), false, 0, AppSocket.loginUserID);
                changeTheBurnoutMessages(alarm);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("entity_id", alarm.getId());
                Socket socket = ((AppSocket) getApplication()).getSocketOn();
                if (socket != null && socket.connected()) {
                    socket.emit("end_private_chat", jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                JSONObject data = (JSONObject) args[0];
                                if (data != null) {
                                    data.optBoolean("success");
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

    /**
     * Updates the burnout messages for the Alarm's entity in ConversationTable, then posts code 34
     * to the new-message screen so it reloads; a null Alarm does nothing.
     */
    private void changeTheBurnoutMessages(Alarm alarm) {
        try {
            if (alarm != null) {
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(this);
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
     * Each custom tab gets a quarter of the screen width by integer division, for example 1080 px
     * wide gives 270 px per tab. Only the first tab starts in the accent colour, which matches the
     * pager's default page 0.
     */
    private void createTabIcons() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabOne.setText(getString(R.string.Info));
        tabOne.setWidth(width / 4);
        tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        tabLayout.getTabAt(0).setCustomView(tabOne);
        tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabTwo.setText(getString(R.string.activity));
        tabTwo.setWidth(width / 4);
        tabLayout.getTabAt(1).setCustomView(tabTwo);

        tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabThree.setText(getString(R.string.Files));
        tabThree.setWidth(width / 4);
        tabLayout.getTabAt(2).setCustomView(tabThree);

        tabFour = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabFour.setText(getString(R.string.Settings));
        tabFour.setWidth(width / 4);
        tabLayout.getTabAt(3).setCustomView(tabFour);
    }

    /**
     * Passes a message update on to the recent chat screen
     *
     * @param msgId data of the message to show on the recent chat screen
     */
    private void addMessageInRecent(JSONObject msgId, int socketCommand) {
        // socketCommand becomes the Message's what code and msgId its payload; nothing is sent
        // when the new-message screen has no handler registered.
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(socketCommand, msgId).sendToTarget();
        }
    }

    /**
     * Works in two phases. The reply is first stored as an outgoing text row; only a positive row
     * id lets the code go on to notify the recent list and send it. The second phase marks the
     * conversation read, over the socket when online or, when offline, by saving the unread ids in
     * preferences.
     */
    private void saveAndSendTheNotificationReplyMessage(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                Socket socket = ((AppSocket) getApplication()).getSocketOn();
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(UserprofileActivity.this);
                }
                SharedPreferences sp = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
                // entity_type 1 maps to is_group 0 and 2 to is_group 1; any other value leaves
                // is_group out of the stored row, and missing entity_type reads as 0.
                int entityType = jsonObject.optInt("entity_type");
                long messageId = 0;
                JSONObject object = new JSONObject();
                Calendar c = Calendar.getInstance();
                // The pattern SSSSSS pads the millisecond count to six digits, so 123 ms is
                // written as 000123, not as microseconds.
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                String formattedDate = simpleDateFormat.format(c.getTime());
                object.put("message_type", 0);
                object.put("message_id", 0);
                object.put("is_forward", 0);
                object.put("is_forkout", 0);
                object.put("sender_id", AppSocket.loginUserID);
                object.put("receiver_id", jsonObject.optString("receiver_id"));
                object.put("attachment", "");
                object.put("is_reply", 0);
                object.put("original_message_id", 0);
                object.put("is_sync", 0);
                object.put("is_read", 0);
                object.put("is_delivered", 0);
                object.put("created_at", formattedDate);
                object.put("updated_at", formattedDate);
                object.put("entity", entityType);
                // The burnout check picks status 3 or 1; the same flag is reused for the socket
                // payload, so the stored row and the sent message carry the same status.
                boolean isBurnOutAvailable = Helper.getInstance().getTheBurnoutUserAvailable(jsonObject.optString("receiver_id"), entityType);
                if (isBurnOutAvailable) {
                    object.put("status", 3);
                } else {
                    object.put("status", 1);
                }
                if (entityType == 1) {
                    object.put("is_group", 0);
                } else if (entityType == 2) {
                    object.put("is_group", 1);
                }
                object.put("message", jsonObject.optString("message"));
                messageId = conversationTable.addNewMessageText(object, true, AppSocket.loginUserID);
                if (messageId > 0) {
                    JSONObject js = new JSONObject();
                    js.put("devMsgId", messageId);
                    js.put("val", false);
                    addMessageInRecent(js, 11);
                    try {
                        if (socket != null && socket.connected() && Helper.socket_conneted) {
                            JSONObject data = new JSONObject();
                            data.put("sender_id", AppSocket.loginUserID);
                            data.put("receiver_id", jsonObject.optString("receiver_id"));
                            String device_id = sp.getString("device_id", "");
                            String devUUID = sp.getString("uuid_number", "");
                            // Device message id is the local row id followed by the device id and
                            // the uuid, with no separator; row 57 with device "abc" and uuid "x1"
                            // gives "57abcx1".
                            String dev_msg_id = messageId + device_id + devUUID;
                            // The text is encrypted with a key derived from the two parties, the
                            // entity type and this device message id, so the id must be built
                            // before the key is asked for.
                            data.put("message", Helper.getInstance().cryptLibEncryptMessage(jsonObject.optString("message"),
                                    Helper.getInstance().getTheEncryptionSecretKey(getApplicationContext(), AppSocket.loginUserID, jsonObject.optString("receiver_id"), entityType, dev_msg_id), entityType, jsonObject.optString("receiver_id")));
                            data.put("message_type", 0);
                            data.put("attachment", "");
                            if (isBurnOutAvailable) {
                                data.put("status", 3);
                            } else {
                                data.put("status", 1);
                            }
                            data.put("platform", Values.PLATFORM_ANDROID);
                            data.put("android_dev_msg_id", dev_msg_id);
                            data.put("entity", entityType);
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                            String currentTime = sdf.format(System.currentTimeMillis());
                            data.put("created_at", Helper.getInstance().localTimeToIndiaTime(currentTime));
                            socket.emit("send_message", data);
                        } else if (socket != null && !socket.connected()) {
                            socket.connect();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // An error while sending returns at once, so the read-marking phase below
                        // is skipped for this reply.
                        return;
                    }
                    try {
                        // When online, message_read names the signed-in user as receiver; a group
                        // (2) is identified by group_id and a direct chat (1) by sender_id set to
                        // the peer, and only direct chats also get updateAboveMessage before every
                        // message is marked seen locally.
                        if (Helper.getConnectivityStatus(UserprofileActivity.this) && socket != null && socket.connected()) {
                            JSONObject data = new JSONObject();
                            data.put("receiver_id", AppSocket.loginUserID);
                            if (entityType == 2) {
                                data.put("group_id", jsonObject.optString("receiver_id"));
                                data.put("is_group", 1);
                            } else if (entityType == 1) {
                                data.put("sender_id", jsonObject.optString("receiver_id"));
                                data.put("is_group", 0);
                            }
                            socket.emit("message_read", data);
                            if (entityType == 1) {
                                conversationTable.updateAboveMessage(jsonObject.optString("receiver_id"), jsonObject.optInt("entity_type"), AppSocket.loginUserID);
                            }
                            conversationTable.updateAllMessagesAsSeenBySelf(jsonObject.optString("receiver_id"), entityType, AppSocket.loginUserID);
                        } else {
                            // Offline and not flagged lollipop: unread ids are merged into the
                            // JSON array stored under offline_unread_messages_id_list, skipping
                            // any already present by string comparison. Example: stored [3,5] with
                            // unread [5,8] becomes [3,5,8]. With lollipop true nothing is saved.
                            if (!jsonObject.optBoolean("lollipop")) {
                                List<Integer> notificationMessageIds = conversationTable.getUnreadReadMessages(jsonObject.optString("receiver_id"), entityType, false, AppSocket.loginUserID);
                                JSONArray offlineIdList = new JSONArray();
                                SharedPreferences.Editor editor = sp.edit();
                                // A missing, blank or "null" stored list is first replaced by an
                                // empty array, so the merge below always starts from a valid
                                // array.
                                if (sp.getString("offline_unread_messages_id_list", "") != null && !sp.getString("offline_unread_messages_id_list", "").trim().isEmpty() && !sp.getString("offline_unread_messages_id_list", "").equals("null")) {
                                    String listoofUnreadMessages = sp.getString("offline_unread_messages_id_list", "");
                                    if (listoofUnreadMessages != null && !listoofUnreadMessages.trim().isEmpty() && !listoofUnreadMessages.trim().equals("null")) {
                                        offlineIdList = Helper.getInstance().stringToJsonArray(listoofUnreadMessages);
                                    } else {
                                        editor.putString("offline_unread_messages_id_list", offlineIdList.toString()).apply();
                                    }
                                } else {
                                    editor.putString("offline_unread_messages_id_list", offlineIdList.toString()).apply();
                                }
                                for (int i = 0; i < notificationMessageIds.size(); i++) {
                                    if (offlineIdList != null && offlineIdList.length() > 0) {
                                        boolean isAvailable = true;
                                        for (int j = 0; j < offlineIdList.length(); j++) {
                                            if (offlineIdList.get(j).toString().equals(notificationMessageIds.get(i).toString())) {
                                                isAvailable = false;
                                                break;
                                            }
                                        }
                                        if (isAvailable) {
                                            offlineIdList.put(notificationMessageIds.get(i));
                                        }
                                    } else {
                                        offlineIdList.put(notificationMessageIds.get(i));
                                    }
                                }
                                // The merged list is written back even when no new id was added.
                                editor.putString("offline_unread_messages_id_list", offlineIdList.toString()).apply();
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
    }

    /**
     * Throttled to one request per 2000 ms of elapsed time. The timestamp is taken before the
     * request, so a failing request still blocks retries for that window. The request's result
     * goes straight to getTheServerResponce.
     */
    private void callToserverMainTainance() {
        try {
            if (SystemClock.elapsedRealtime() - mLastCalledTime < 2000) {
                return;
            }
            mLastCalledTime = SystemClock.elapsedRealtime();
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("type", "check_status");
            getTheServerResponce(ApiHelper.getInstance().requestServer(getApplicationContext(), jsonObject, Api.SERVER_MAINTAIN_API));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Thin wrapper; the whole upload is handled by uploadToAws.
     */
    private void uploadAvatar(String newAvatarPath) {
        uploadToAws(newAvatarPath);
    }


    /**
     * Uploads the cropped avatar as a multipart request through FileUploadService on a background
     * thread, because the rename-and-copy step does file I/O. A progress dialog is opened first
     * and is closed in picUpdatePath, or when the upload fails. The upload is skipped entirely when the path is not a
     * regular file.
     */
    private void uploadToAws(String newAvatarPath) {
        try {
            // The path is kept in the field so picUpdatePath can draw this local file once the
            // server accepts the new picture.
            this.newAvatarPath = newAvatarPath;
            File resize_file = new File(this.newAvatarPath);
            if (resize_file.isFile()) {
                Helper.getInstance().openProgressWithoutText(this);
                new Thread(new Runnable() {
                    public void run() {
                        try {
                            List<MultipartBody.Part> imagelist = new ArrayList<>();
                            List<MultipartBody.Part> messageAttachmentCapitonList = new ArrayList<>();
                            HashMap<String, List<MultipartBody.Part>> messageAttachmentList = new HashMap<>();
                            // Only paths containing '#' or a space are copied to a renamed file in
                            // the "Sent" folder. The name is cleaned in three passes: non-ASCII
                            // characters become '_', then anything not a letter, digit, space or
                            // dot becomes '_', then runs of underscores collapse, so "a##b.jpg"
                            // becomes "a_b.jpg" and "photo #1.jpg" becomes "photo _1.jpg".
                            if (newAvatarPath.contains("#") || newAvatarPath.contains(" ")) {
                                File originalFile = null;
                                String imageName = resize_file.getName().replaceAll("[^\\x00-\\x7F]", "_");
                                imageName = imageName.replaceAll("[^A-Za-z0-9 .]", "_");
                                imageName = imageName.replaceAll("_{2,}", "_");
                                if (resize_file.exists()) {
                                    originalFile = FileFormatHelper.getInstance().createImageFile(imageName, "Sent");
                                    // The copy is made only when no file of that cleaned name
                                    // exists yet; an existing file with the same name is uploaded
                                    // as it is.
                                    if (!originalFile.exists()) {
                                        originalFile.createNewFile();
                                        FileFormatHelper.getInstance().copyFile(resize_file, originalFile);
                                    }
                                }
                                imagelist.add(Helper.getInstance().prepareFilePart("messenger_attachment[0]", originalFile));
                            } else {
                                imagelist.add(Helper.getInstance().prepareFilePart("messenger_attachment[0]", resize_file));
                            }
                            // One empty caption part is sent at index 0 to pair with the single
                            // attachment at index 0.
                            messageAttachmentCapitonList.add(MultipartBody.Part.createFormData("messenger_attachment_caption[0]", ""));
                            FileUploadService.getApiService().getUploadFileListNames(messageAttachmentCapitonList, imagelist).enqueue(new retrofit2.Callback<FileuploadResponce>() {
                                @Override
                                public void onResponse(Call<FileuploadResponce> call, final Response<FileuploadResponce> response) {
                                    // Success needs a successful HTTP status, a true success flag
                                    // and a non-empty attachment list; then the progress dialog
                                    // stays open for picUpdatePath to close. Every other outcome
                                    // shows a toast and closes the dialog here.
                                    if (response.isSuccessful()) {
                                        if (response.body().getSuccess()) {
                                            if (response.body().getAttachmentList() != null && response.body().getAttachmentList().size() > 0) {
                                                fileUploads(response.body().getAttachmentList());
                                                return;
                                            }
                                        }
                                    }
                                    showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                    Helper.getInstance().closeProgressWithoutText(UserprofileActivity.this);
                                }

                                @Override
                                public void onFailure(Call<FileuploadResponce> call, Throwable t) {
                                    showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                    Helper.getInstance().closeProgressWithoutText(UserprofileActivity.this);
                                }
                            });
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

    /**
     * Registers each returned attachment path with the server as the user's picture, each on its
     * own thread; every call ends in picUpdatePath, which redraws the header and closes the
     * progress dialog.
     */
    private void fileUploads(List<AttachmentList> attachmentLists) {
        if (attachmentLists != null && attachmentLists.size() > 0) {
            for (int i = 0; i < attachmentLists.size(); i++) {
                awsToServer(attachmentLists.get(i).getFile(), AppSocket.loginUserID);
            }
        }
    }

    /**
     * Resolves the Uri to a file path; when that yields nothing usable, the content is copied out
     * through an input stream with a progress dialog shown around the copy. svg and gif files are
     * refused with a toast. The comparison is case-sensitive, so "GIF" is not refused. Other files
     * go to CropingActivty under request code 666.
     */
    private void openCropping(Uri newAvatar) {
        if (newAvatar != null) {
            String profile_pic_path = FilePathLocator.getPath(this, newAvatar);
            if (profile_pic_path == null || profile_pic_path.trim().isEmpty() || profile_pic_path.equals("null")) {
                Helper.getInstance().openProgressWithoutText(this);
                profile_pic_path = Helper.getInstance().getImagePathFromInputStreamUri(this, newAvatar);
                Helper.getInstance().closeProgressWithoutText(this);
            }
            String ext = FileFormatHelper.getInstance().getFileExtentonFromPath(profile_pic_path);
            if(!ext.equals("svg") && !ext.equals(("gif"))) {
                Intent intent = new Intent(this, CropingActivty.class);
                intent.putExtra("uri", profile_pic_path);
                startActivityForResult(intent, 666);
            }else {
                showToast(getString(R.string.Invalid_file));
            }
        }
    }

    /**
     * Reads the maintenance check: success with status 0 stores the message and flag, then opens
     * the update screen and finishes this one only while the app is in the foreground, otherwise
     * onResume does it later. Success with status 1 clears both. Any other status, or success
     * false, changes nothing.
     */
    private void getTheServerResponce(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (jsonObject.optBoolean("success") && jsonObject.optInt("status") == 0) {
                    SharedPreferences.Editor spEditor = sharedPreferences.edit();
                    spEditor.putString("server_under_maintenance_text", jsonObject.optString("message"));
                    spEditor.putBoolean("server_under_maintenance", true);
                    spEditor.apply();
                    is_serverupdateCalled = true;
                    if (Helper.getInstance().isAppForground(this)) {
                        Navigation.getInstance().openTheUpdateActivity(this, jsonObject.optString("message"), 2, false);
                        finish();
                    }
                } else if (jsonObject.optBoolean("success") && jsonObject.optInt("status") == 1) {
                    is_serverupdateCalled = false;
                    SharedPreferences.Editor spEditor = sharedPreferences.edit();
                    spEditor.putString("server_under_maintenance_text", "");
                    spEditor.putBoolean("server_under_maintenance", false);
                    spEditor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The stop_location_tracking event is emitted first; if that throws, the try skips the list
     * update and both alarm cancellations. Those cancellations use entity type 1 for the reminder
     * alarm and the burnout timeout alarm.
     */
    private void socketEmitStopLocationTracking(Alarm alarm) {
        try {
            if (alarm != null) {
                JSONObject data = new JSONObject();
                data.put("entity_id", alarm.getId());
                ((AppSocket) getApplication()).getSocketOn().emit("stop_location_tracking", data, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            JSONObject data = (JSONObject) args[0];
                            if (data != null) {
                                data.optBoolean("success");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                updateTheLocationTrackingListModel(String.valueOf(alarm.getId()), false, 0, AppSocket.loginUserID);
                Helper.getInstance().cancelTheRemainderAlarm(this, String.valueOf(alarm.getId()), 1, AppSocket.loginUserID, true);
                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(this, String.valueOf(alarm.getId()), 1, AppSocket.loginUserID, true);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same find-then-remove-or-update-or-append rule as updateTheBURNlistModel, but on the shared
     * location-tracking list. The new-message screen is told with code 41.
     */
    private void updateTheLocationTrackingListModel(String entity_id, boolean isAvailable, int status, String user_id) {
        if (entity_id != null && !entity_id.trim().isEmpty() && !entity_id.trim().equals("null")) {
            boolean isAvalilable = false;
            if (AppSocket.activeLocationTrackingUsersList != null && AppSocket.activeLocationTrackingUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeLocationTrackingUsersList.size(); i++) {
                    if (AppSocket.activeLocationTrackingUsersList.get(i).getEntityId().equals(entity_id)) {
                        if (!isAvailable) {
                            AppSocket.activeLocationTrackingUsersList.remove(i);
                            isAvalilable = true;
                            break;
                        } else if (isAvailable) {
                            AppSocket.activeLocationTrackingUsersList.get(i).setStatus(status);
                            isAvalilable = true;
                            break;
                        }
                    }
                }
            }
            if (!isAvalilable) {
                LocationSharingModel locationSharingModel = new LocationSharingModel();
                locationSharingModel.setEntityId(entity_id);
                locationSharingModel.setEntityType(1);
                locationSharingModel.setStatus(status);
                locationSharingModel.setUserId(user_id);
                locationSharingModel.setUserActive(isAvailable);
                AppSocket.activeLocationTrackingUsersList.add(locationSharingModel);
            }
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("entity_id", entity_id);
                jsonObject.put("entity_type", 1);
                jsonObject.put("active", isAvailable);
                jsonObject.put("status", status);
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(41, jsonObject).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Redraws the header only for the signed-in user's own id and a non-empty user_avatar.
     * is_available is set at once, before the image finishes loading, so a failed load still
     * counts as a custom avatar.
     */
    public void updateUserPic(JSONObject data) {
        try {
            if (data != null) {
                if (data.optString("user_id").equals(AppSocket.loginUserID)) {
                    if (data.optString("user_avatar") != null && !data.optString("user_avatar").isEmpty()) {

                        Glide.with(getApplicationContext()).load(Helper.getInstance().getProfilePath(this, data.optString("user_avatar"))).asBitmap()
                                .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar)).
                                error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar)).
                                listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                        // Both listener methods return false, so Glide still puts
                                        // the bitmap into the view; the listener only adds the
                                        // background tint.
                                        onPalette(Palette.from(resource).generate());
                                        return false;
                                    }

                                    public void onPalette(Palette palette) {
                                        if (palette != null) {
                                            // The fallback colour has alpha 0: Color.red(RED) is
                                            // 255, Color.green(GREEN) is 255 and Color.green(BLUE)
                                            // is 0, giving 0x00FFFF00. When the palette has no
                                            // dominant swatch the background therefore becomes
                                            // fully transparent.
                                            user_profile_imageview.setBackgroundColor(palette.getDominantColor(Color.argb(0, Color.red(Color.RED), Color.green(Color.GREEN), Color.green(Color.BLUE))));
                                        }
                                    }
                                }).diskCacheStrategy(DiskCacheStrategy.ALL).into(user_profile_imageview);
                        is_available = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds views, hides the support button, and reads the signed-in user's Contact from
     * UsersTable; that read needs usersTable and loginUserID already set by onCreate. Label
     * colours come from Theme.getColor for the current theme.
     */
    private void initViews() {
        mTitleContainer = findViewById(R.id.main_linearlayout_title);
        mAppBarLayout = findViewById(R.id.appbar);
        actionLable = findViewById(R.id.action_lable);
        actionLable.setText(getString(R.string.Info));
        user_profile_imageview = findViewById(R.id.user_profile_imageview);
        change_profile_pic = findViewById(R.id.change_profile_pic);
        actionBack = (ImageButton) findViewById(R.id.action_back);
        support_button = findViewById(R.id.support_button);
        support_button.setVisibility(View.GONE);
        support_button.setOnClickListener(this);
        actionBack.setOnClickListener(this);
        change_profile_pic.setOnClickListener(this);
        // Marks this screen in the shared AppSocket.SOCKET_OPENED_ACTIVITY field; onResume and
        // onRestart write the same value again when the user comes back.
        AppSocket.SOCKET_OPENED_ACTIVITY=6;
        contact = usersTable.getProfile(AppSocket.loginUserID);
        userMobile = (TextView) findViewById(R.id.userMobile);
        userEmail = (TextView) findViewById(R.id.userEmail);
        userCompany = (TextView) findViewById(R.id.userCompany);
        userLocation = (TextView) findViewById(R.id.userLocation);
        businessDesignation = (TextView) findViewById(R.id.businessDesignation);
        businessCompany = (TextView) findViewById(R.id.businessCompany);
        businessLocation = (TextView) findViewById(R.id.businessLocation);
        user_status = (TextView) findViewById(R.id.user_status);
        userName = (TextView) findViewById(R.id.userName);
        tvPersonalDetails = (TextView) findViewById(R.id.tvPersonalDetails);
        tvName = (TextView) findViewById(R.id.tvName);
        tvMobile = (TextView) findViewById(R.id.tvMobile);
        tvEmail = (TextView) findViewById(R.id.tvEmail);
        tvDesignation = (TextView) findViewById(R.id.tvDesignation);
        tvBusinessDetails = (TextView) findViewById(R.id.tvBusinessDetails);
        tvCompany = (TextView) findViewById(R.id.tvCompany);
        tvLocation = (TextView) findViewById(R.id.tvLocation);

        tvPersonalDetails.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.profile_text_color, Theme.PRESENT_THEME, true))));
        tvBusinessDetails.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.profile_text_color, Theme.PRESENT_THEME, true))));
        userName.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true))));
        userEmail.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true))));
        userMobile.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true))));
        tvName.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true))));
        tvMobile.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true))));
        tvEmail.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true))));
        tvDesignation.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true))));
        tvCompany.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true))));
        tvLocation.setTextColor(ContextCompat.getColor(this,
                (Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true))));

        userMobile.setOnClickListener(this);
        userEmail.setOnClickListener(this);
        setProfile();
        // performClick goes through onClick, so the sheet opens only when the device is online;
        // offline the user sees the network snackbar instead.
        if (changeProfilePic){
            change_profile_pic.performClick();
        }
    }

    /**
     * When a maintenance notice is pending, the user goes to the update screen and this one
     * finishes. Otherwise the socket marker is restored and the preview and dummy-viewer screens
     * get code 1 if registered.
     */
    @Override
    protected void onResume() {
        // HandlerHolder.mainActivityUiHandler is a single shared slot that the last screen to
        // register takes over, so this handler is put back on every resume.
        HandlerHolder.mainActivityUiHandler = uiHandler;
        if (is_serverupdateCalled) {
            Navigation.getInstance().openTheUpdateActivity(this, sharedPreferences.getString("server_under_maintenance_text", ""), 2, false);
            finish();
        } else {
            AppSocket.SOCKET_OPENED_ACTIVITY = 6;
            if (HandlerHolder.previewpage != null) {
                HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
            }
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.obtainMessage(1).sendToTarget();
            }

            super.onResume();
        }
    }

    @Override
    protected void onRestart() {
        HandlerHolder.mainActivityUiHandler = uiHandler;
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        super.onRestart();
    }

    /**
     * Only clears the static reference if it still points here, so destroying an older instance
     * does not clear a newer one.
     */
    @Override
    protected void onDestroy() {
        if (context == this)
            context = null;
        super.onDestroy();
    }

    /**
     * A missing Contact leaves the screen through onBackPressed. A stored picture is loaded with
     * the same dominant-colour tint as updateUserPic; otherwise the default drawable is shown on a
     * transparent background and is_available is cleared. Mobile shows "NA" when absent, and the
     * business fields are set only when they hold real values.
     */
    private void setProfile() {
        try {
            if (contact != null) {
                if (contact.getUserPic() != null && !contact.getUserPic().trim().isEmpty() && !contact.getUserPic().equals("null")) {
                    Glide.with(getApplicationContext()).load(Helper.getInstance().getProfilePath(getApplicationContext(), contact.getUserPic())).asBitmap()
                            .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar)).
                            error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar)).
                            listener(new RequestListener<String, Bitmap>() {
                                @Override
                                public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                    onPalette(Palette.from(resource).generate());
                                    return false;
                                }

                                public void onPalette(Palette palette) {
                                    if (palette != null) {
                                        user_profile_imageview.setBackgroundColor(palette.getDominantColor(Color.argb(0, Color.red(Color.RED), Color.green(Color.GREEN), Color.green(Color.BLUE))));
                                    }
                                }
                            }).diskCacheStrategy(DiskCacheStrategy.ALL).into(user_profile_imageview);
                    is_available = true;
                } else {
                    Glide.with(getApplicationContext()).load(R.drawable.profile_avatar).placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar))
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(user_profile_imageview);
                    user_profile_imageview.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));
                    is_available = false;
                }
                userEmail.setText(contact.getEmail());
                userName.setText(Helper.getInstance().captilizeText(contact.getName()));
                if (contact.getMobile() != null && !contact.getMobile().trim().isEmpty() && !contact.getMobile().equals("null")) {
                    userMobile.setText(contact.getMobile());
                } else {
                    userMobile.setText("NA");
                }
                if (contact.getCompanyCity() != null && !contact.getCompanyCity().trim().isEmpty() && !contact.getCompanyCity().equals("null")) {
                    businessLocation.setText(contact.getCompanyCity());
                }
                if (contact.getDesignation() != null && !contact.getDesignation().trim().isEmpty() && !contact.getDesignation().equals("null")) {
                    businessDesignation.setText(contact.getDesignation());
                }
                if (contact.getCompany() != null && !contact.getCompany().trim().isEmpty() && !contact.getCompany().equals("null")) {
                    businessCompany.setText(contact.getCompany());
                }
            } else {
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Taps within 800 ms of the last accepted one are ignored, so quick repeats do not change the
     * page twice; swipes still reach onPageSelected, which updates the colours too.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        TAB_POSITION = tab.getPosition();
        viewPager.setCurrentItem(tab.getPosition());
        setTabSelectTextColor(TAB_POSITION);
    }


    public void updateFavouriteIcon(JSONObject data) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    /**
     * On every page change the keyboard is hidden, next_button is hidden on pages 3 and 4, and the
     * app bar expands only on page 0 and collapses on the others.
     */
    @Override
    public void onPageSelected(int position) {
        TAB_POSITION = position;
        setTabSelectTextColor(position);
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(user_profile_imageview.getWindowToken(), 0);
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + viewPager.getCurrentItem());
        if (viewPager.getCurrentItem() != 4 && viewPager.getCurrentItem() != 3) {
            next_button.setVisibility(View.VISIBLE);
        } else {
            next_button.setVisibility(View.GONE);
        }
        boolean is_expanded = false;
        if (TAB_POSITION == 0) {
            is_expanded = true;
        }
        expanding(is_expanded, true);
        tabLayout.setScrollPosition(position, 0.0f, true);
    }

    /**
     * Expands or collapses the app bar with animation. The added listener hides the bar once it is
     * fully collapsed, which happens when the height equals minus the offset, for example 300 px
     * with offset -300, and only when a collapse was asked for; at any other offset the bar stays
     * visible.
     */
    private void expanding(final boolean expand, final boolean withAnim) {
        final AppBarLayout app = (AppBarLayout) findViewById(R.id.appbar);
        app.setExpanded(expand, withAnim);
        if (expand) {
            mAppBarLayout.setVisibility(View.VISIBLE);
        }
        app.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                if (appBarLayout.getHeight() == -verticalOffset && !expand) {
                    mAppBarLayout.setVisibility(View.GONE);
                } else {
                    mAppBarLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Positions 0 to 3 put the accent colour on that tab and white on the rest; positions 4 and 5
     * make all four white, and any other position changes nothing.
     */
    private void setTabSelectTextColor(int position) {
        if (position == 0) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabTwo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        } else if (position == 1) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTwo.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        } else if (position == 2) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTwo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        } else if (position == 3) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTwo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        } else if (position == 4) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTwo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        } else if (position == 5) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTwo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * Back leaves through onBackPressed. Changing the picture opens a bottom sheet only when
     * online, and the support button opens the support page only when online.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.action_back:
                onBackPressed();
                break;
            case R.id.change_profile_pic:
                if (Helper.getConnectivityStatus(UserprofileActivity.this)) {
                    final BottomSheetDialog dialog = new BottomSheetDialog(this);
                    View contentView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.option_dialog, null);
                    dialog.setContentView(contentView);
                    CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();
                    ((View) contentView.getParent()).setBackground(ContextCompat.getDrawable(this, R.drawable.shadow_curved_popup));
                    // The peek height is set to the content's height once the sheet is shown,
                    // because before that the height is not yet measured; this lets the whole
                    // sheet appear without a drag.
                    final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
                    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                        @Override
                        public void onShow(DialogInterface dialog) {
                            mBehavior.setPeekHeight(contentView.getHeight());
                        }
                    });
                    TextView pic_camera = dialog.findViewById(R.id.pic_camera);
                    TextView pic_gallary = dialog.findViewById(R.id.pic_gallary);
                    TextView remove_photo = dialog.findViewById(R.id.remove__photo);
                    if (is_available) {
                        remove_photo.setVisibility(View.VISIBLE);
                    } else {
                        remove_photo.setVisibility(View.GONE);
                    }
                    pic_camera.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Camera capture needs camera permission and is blocked while
                            // Helper.isInCall is true. Without permission, code 122 is requested,
                            // and on grant onRequestPermissionsResult repeats this same launch.
                            if (Helper.getInstance().checkCameraPermissions(UserprofileActivity.this)) {
                                if (!Helper.isInCall) {
                                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                                    ContentValues values = new ContentValues();
                                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                                    selectedFileuri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                    i.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                                    startActivityForResult(i, 6);
                                    dialog.dismiss();
                                } else {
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
                            // With storage permission the gallery picker opens at once; without it
                            // the request is made, and a grant opens the picker from
                            // onRequestPermissionsResult. The sheet is dismissed either way.
                            if (Helper.getInstance().checkStoragePermissions(UserprofileActivity.this)) {
                                picProfileAvatar();
                            } else {
                                requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                            }
                            dialog.dismiss();
                        }
                    });
                    remove_photo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The local path is cleared before the delete request, so a later
                            // picUpdatePath does not redraw a stale file; the server reply is
                            // handled by removePicUpdate.
                            try {
                                newAvatarPath = "";
                                dialog.dismiss();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("user_id", AppSocket.loginUserID);
                                removePicUpdate(ApiHelper.getInstance().requestServer(UserprofileActivity.this, jsonObject, Api.ApiDeleteUserProfilePic()));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    dialog.show();
                } else {
                    ToastUtil.getInstance().showSnackBar(user_profile_imageview, getString(R.string.Check_network_connection));
                }
                break;
            case R.id.support_button:
                if (Helper.getConnectivityStatus(this)) {
                    callToSupportUri();
                } else {
                    ToastUtil.getInstance().showSnackBar(v, getString(R.string.Check_network_connection));
                }
                break;
        }
    }

    /**
     * A stored support_url is opened directly; otherwise the support-URL API is asked with the
     * user's name, email, phone and company from preferences, and getTheSupportUrl opens what it
     * returns.
     */
    private void callToSupportUri() {
        try {
            if (sharedPreferences != null && sharedPreferences.getString("support_url", "") != null && !sharedPreferences.getString("support_url", "").trim().isEmpty() && !sharedPreferences.getString("support_url", "").trim().equals("null")) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(sharedPreferences.getString("support_url", "")));
                startActivity(i);
            } else {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_name", sharedPreferences.getString("user_f_name", ""));
                jsonObject.put("user_email", sharedPreferences.getString("user_email", ""));
                jsonObject.put("user_phone", sharedPreferences.getString("user_phone", ""));
                jsonObject.put("user_company", sharedPreferences.getString("company_name", ""));
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("platform", Values.PLATFORM_ANDROID);
                getTheSupportUrl(ApiHelper.getInstance().requestServer(this, jsonObject, Api.ApiSupportUrl()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Opens the returned url in a browser only when success is true and url is not blank;
     * otherwise nothing happens.
     */
    private void getTheSupportUrl(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                if (jsonObject.optBoolean("success")) {
                    if (jsonObject.optString("url") != null && !jsonObject.optString("url").trim().isEmpty()) {
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(jsonObject.optString("url")));
                        startActivity(i);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If a full-screen conference, call preview or call is showing, back sends 101 to that
     * screen's handler and this activity stays; the checks run in that order, so a conference
     * wins. Otherwise the back stack is emptied, the activity handler slot is cleared and the
     * activity closes with a slide animation.
     */
    @Override
    public void onBackPressed() {
        if (HandlerHolder.dummyViewerActivity != null) {
            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
        }
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        } else {
            FragmentManager fm = getSupportFragmentManager();
            // popBackStack is asynchronous, so each call queues one pop; calling it once per entry
            // empties the whole stack.
            for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
                fm.popBackStack();
            }
            HandlerHolder.activtyHandler = null;
            super.onBackPressed();
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
        }
    }

    /**
     * Every finish, including the one after the maintenance redirect, uses the same slide-out
     * transition as the back path.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * On success the user's picture is cleared in UsersTable and the header falls back to the
     * default drawable on a transparent background; a failure shows the server message in a
     * snackbar. A missing success key throws, and the error is caught and only printed.
     */
    private void removePicUpdate(JSONObject jsonObject) {
        if (jsonObject != null) {
            try {
                if (jsonObject.getBoolean("success")) {
                    if (usersTable == null) {
                        usersTable = UsersTable.getInstance(this);
                    }
                    is_available = false;
                    newAvatarPath = "";
                    usersTable.updateUserPic(AppSocket.loginUserID, "");
                    Glide.with(getApplicationContext()).load(R.drawable.profile_avatar).placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar))
                            .diskCacheStrategy(DiskCacheStrategy.ALL).into(user_profile_imageview);
                    user_profile_imageview.setBackgroundColor(ContextCompat.getColor(this, R.color.transparent));

                } else {
                    ToastUtil.getInstance().showSnackBar(user_profile_imageview, jsonObject.optString("message"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens a chooser for any image type; the result comes back under request code 1 and is passed
     * to openCropping.
     */
    private void picProfileAvatar() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
    }

    /**
     * Works only on API 23 and later; below that nothing happens. Each permission that is not
     * granted and has no rationale to show is checked against the first-time flag. On the first
     * ask the flag is recorded and the loop goes on; on a later ask the settings dialog opens and
     * no system request is made. Otherwise every listed permission is requested together.
     */
    public void requestAppPermissions(final String[] requestedPermissions,
                                      final int requestCode) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean shouldOpenDialog = false;
            for (String permission : requestedPermissions) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
                        && ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                    boolean iscantask = PreferencesUtil.isFirstTimeAskingPermission(this, permission);
                    if (!iscantask) {
                        shouldShowRequestPermissionRationale(permission);
                        showPermissionDialog(permission, requestCode);
                        shouldOpenDialog = true;
                        break;
                    }
                    PreferencesUtil.firstTimeAskingPermission(this, permission, false);
                }
            }
            if (!shouldOpenDialog) {
                requestPermissions(requestedPermissions, requestCode);
            }
        }
    }

    /**
     * message is the permission name. The request code is kept so Accept can open app settings
     * under it.
     */
    private void showPermissionDialog(String message, int requestedPermission) {
        try {
            PERMISSION_REQUEST_CODE = requestedPermission;
            Navigation.getInstance().permissionDialog(this, message, requestedPermission, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toasts are posted to the UI thread, so this can be called from the upload thread and
     * Retrofit callbacks.
     */
    public void showToast(final String message) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                ToastUtil.getInstance().showToast(UserprofileActivity.this, message);
            }
        });
    }

    /**
     * Opens this app's details page in system settings. On return, the result is not an OK result
     * with data, so onActivityResult matches the stored code in its else-if chain and asks for
     * that permission group again.
     */
    @Override
    public void Accept() {
        final Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }

    @Override
    public void cancel() {

    }

    /**
     * Closes the progress dialog whether or not a response arrived; errors while closing are only
     * printed.
     */
    private void requestCompleted(String response) {
        if (response != null) {
            JSONObject responce = Helper.stringToJsonObject(response);
        }
        try {
            Helper.getInstance().closeProgressWithoutText(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Inserts the bitmap into the shared image store under the title "Title" and parses the
     * returned location into a Uri.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        String path = null;
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return Uri.parse(path);
    }

    /**
     * Successful results that carry data are handled first: 6 crops the camera photo, 666 uploads
     * the cropped file, and 1 crops the gallery pick. Other results go through the else-if chain,
     * which re-asks for permissions after a trip to settings. The last branch catches a camera
     * that returns OK with no data, which is normal when EXTRA_OUTPUT was given, and crops
     * selectedFileuri.
     */
    @Override

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && resultCode == RESULT_OK) {
            try {
                if (requestCode == 6 && selectedFileuri != null) {
                    openCropping(selectedFileuri);
                } else if (requestCode == 666) {
                    uploadAvatar(data.getStringExtra("profilepicPath"));
                } else if (requestCode == 1 && data.getData() != null) {
                    openCropping(data.getData());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 127) {
            requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
        } else if (requestCode == 126) {
            // Returning under code 126 re-requests the audio-record group under code 125.
            requestAppPermissions(Values.Permissions.AUDIORECORD_PERMISSION_LIST, 125);
        } else if (requestCode == 121) {
            requestAppPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST, 121);
        } else if (requestCode == Values.Permissions.STORAGE_PERMISSION) {
            requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
        } else if (requestCode == 122) {
            requestAppPermissions(Values.Permissions.CAMERA_PERMISSIONS_LIST, 122);
        } else if (requestCode == 124) {
            requestAppPermissions(Values.Permissions.LOCATION_PERMISSIONS_LIST, 124);
        }else if (requestCode == 128){
            requestAppPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST,128);
        }else if (requestCode == 6 && resultCode == RESULT_OK) {
            if (selectedFileuri != null && !selectedFileuri.toString().isEmpty() && !selectedFileuri.toString().equals("null"))
                openCropping(selectedFileuri);
        }
    }

    /**
     * Asks the system crop activity for a 1:1 crop scaled to 280 by 280, written back to the same
     * Uri, under request code RESULT_CROP. When no activity handles the intent, the Uri text
     * becomes newAvatarPath and setProfile redraws the header.
     */
    public void cropCapturedImage(Uri picUri) {
        //call the standard crop action intent (the user device may not support it)
        try {
            Intent cropIntent = new Intent("com.android.camera.action.CROP");

            //indicate image type and Uri
            cropIntent.setDataAndType(picUri, "image/*");
            //set crop properties
            cropIntent.putExtra("crop", "true");
            //indicate aspect of desired crop
            cropIntent.putExtra("aspectX", 1);
            cropIntent.putExtra("aspectY", 1);
            //indicate output X and Y
            cropIntent.putExtra("outputX", 280);
            cropIntent.putExtra("outputY", 280);
            cropIntent.putExtra("scale", true);
            cropIntent.putExtra("scaleUpIfNeeded", true);
            cropIntent.putExtra("output", picUri);//Save output image in uri

            cropIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            cropIntent.putExtra("return-data", true);
            startActivityForResult(cropIntent, RESULT_CROP);
        }
        //respond to users whose devices do not support the crop action
        catch (ActivityNotFoundException anfe) {
            newAvatarPath = String.valueOf(picUri);
            setProfile();
            anfe.printStackTrace();
        }
    }

    /**
     * Uris without an authority return null straight away; otherwise the content is copied to the
     * external cache dir and that copy's path is returned. A file that cannot be opened, or a
     * failed copy, also gives null, and the stream is closed in every case.
     */
    public String getImagePathFromInputStreamUri(Uri uri) {
        String authority = uri.getAuthority();
        InputStream inputStream = null;
        String imagePath = null;
        if (authority != null) {
            try {
                inputStream = getContentResolver().openInputStream(uri);
                File cacheFile = createTemporalFileFrom(inputStream, uri);
                if (cacheFile != null) {
                    imagePath = cacheFile.getPath();
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return imagePath;
    }

    /**
     * Builds the cache file name from the last Uri segment. Disallowed characters become '_', only
     * the text after the last '_' is kept, then the current millis and '_' are put in front, and
     * the MIME subtype is added as the extension. Example: ".../pic.png" with type image/png gives
     * "<millis>_pic.png", then "<millis>_pic" once ".png" is stripped, then "<millis>_pic.png"
     * again.
     */
    private File createTemporalFileFrom(InputStream inputStream, Uri uri) throws IOException {
        File targetFile = null;
        String st = uri.toString();
        String[] separated = st.split("/");
        String tempFile = separated[separated.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
        if (tempFile.contains("_")) {
            tempFile = tempFile.substring(tempFile.lastIndexOf("_") + 1);
        }

        //Prefix the current time millis so temp file names stay distinct
        tempFile = String.valueOf(System.currentTimeMillis()) + "_" + tempFile;
        String extension = null;
        String type = getContentResolver().getType(uri);
        if (type != null && !type.isEmpty() && !type.equals("null")) {
            String[] separated1 = type.split("/");
            extension = separated1[separated1.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
        } else {
            String uriString = String.valueOf(uri);
            extension = uriString.substring(uriString.lastIndexOf(".") + 1);
        }

        if (extension != null && !extension.isEmpty() && !extension.equals("null")) {
            if (extension.contains("android.package-archive")) {
                extension = "apk";
            } else if (extension.contains("spreadsheetml.sheet")) {
                extension = "xlsx";
            }
        }
        if (extension != null && !extension.isEmpty() && !extension.equals("null")) {
            tempFile = replaceExtensions(tempFile, extension);
        }
        if (inputStream != null) {
            // The stream is copied by Helper.copyToFile. A null stream yields a
            // null file.
            // An extension that still contains '.' after cleaning is not appended, and the base
            // name is used as it is.
            if (extension == null || extension.isEmpty() || extension.equals("null") || !extension.contains(".")) {
                if (extension != null && !extension.isEmpty() && !extension.equals("null")) {
                    targetFile = createTemporalFile(tempFile + "." + extension);
                } else {
                    targetFile = createTemporalFile(tempFile);
                }
            } else {
                targetFile = createTemporalFile(tempFile);
            }
            Helper.copyToFile(inputStream, targetFile);
        }
        return targetFile;
    }

    /**
     * String.replace removes every occurrence of ".ext", not only a trailing one, so "a.png.png"
     * with "png" becomes "a".
     */
    public String replaceExtensions(String fileName, String originalExtension) {
        try {
            String newExt = "." + originalExtension;
            fileName = fileName.replace(newExt, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileName;
    }

    /**
     * Files live in the app's external cache dir, which the system may clear; callers use them
     * only for the current crop or upload.
     */
    private File createTemporalFile(String tempFile) {
        return new File(getExternalCacheDir(), tempFile);
    }

    /**
     * Only the first grant result is checked. Code 122 repeats the camera launch from onClick with
     * a fresh MediaStore Uri, and the storage code opens the gallery picker; other codes do
     * nothing here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 122:
                    Intent i = new Intent("android.media.action.IMAGE_CAPTURE");
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                    selectedFileuri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    i.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                    startActivityForResult(i, 6);
                    break;
                case Values.Permissions.STORAGE_PERMISSION:
                    picProfileAvatar();
                    break;
            }
        }

    }

    /**
     * The request runs on a new thread because requestServer returns its result to the caller, as
     * callToserverMainTainance also shows. picUpdatePath therefore runs off the main thread and
     * posts its view work with runOnUiThread.
     */
    private void awsToServer(String file, String what) {
        try {
            JSONObject data = new JSONObject();
            data.put("user_id", AppSocket.loginUserID);
            data.put("image_path", file);
            new Thread(new Runnable() {
                public void run() {
                    picUpdatePath(ApiHelper.getInstance().requestServer(UserprofileActivity.this, data, Api.ApiUserUploadProfilePic()));
                }
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On success the new server path is stored in UsersTable and the header is drawn from
     * newAvatarPath with the usual dominant-colour tint. On failure the server message is shown in
     * a snackbar. The progress dialog opened in uploadToAws is closed at the end in every outcome.
     */
    private void picUpdatePath(JSONObject jsonObject) {
        try {
            if (jsonObject != null) {
                if (jsonObject.getBoolean("success")) {
                    try {
                        if (usersTable == null) {
                            usersTable = UsersTable.getInstance(this);
                        }
                        is_available = true;
                        usersTable.updateUserPic(AppSocket.loginUserID, jsonObject.optString("file_path"));
                        // After an upload from this screen newAvatarPath holds the local cropped
                        // file, so the header shows that file; the server path is built only when
                        // the field is null.
                        if (newAvatarPath == null) {
                            newAvatarPath = Helper.getInstance().getProfilePath(UserprofileActivity.this, jsonObject.optString("file_path"));
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                Glide.with(getApplicationContext()).load(newAvatarPath).asBitmap()
                                        .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar)).
                                        error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar)).
                                        listener(new RequestListener<String, Bitmap>() {
                                            @Override
                                            public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                                return false;
                                            }

                                            @Override
                                            public boolean onResourceReady(Bitmap resource, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                                onPalette(Palette.from(resource).generate());
                                                return false;
                                            }

                                            public void onPalette(Palette palette) {
                                                if (palette != null) {
                                                    user_profile_imageview.setBackgroundColor(palette.getDominantColor(Color.argb(0, Color.red(Color.RED), Color.green(Color.GREEN), Color.green(Color.BLUE))));
                                                }
                                            }
                                        }).diskCacheStrategy(DiskCacheStrategy.ALL).into(user_profile_imageview);
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    ToastUtil.getInstance().showSnackBar(user_profile_imageview, jsonObject.optString("message"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Helper.getInstance().closeProgressWithoutText(this);
    }

    /**
     * Transfer listener for a direct storage upload: on COMPLETED the stored path is registered
     * through awsToServer, on FAILED a toast is shown and the progress dialog closed, and every
     * other state is ignored.
     */
    private class UploadProfilePic implements TransferListener {
        String file_path;
        String user_id;

        public UploadProfilePic(String file_path, String user_id) {
            this.file_path = file_path;
            this.user_id = user_id;
        }

        @Override
        public void onError(int id, Exception e) {

        }

        @Override
        public void onProgressChanged(int id, long current, long total) {
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            if (state == TransferState.COMPLETED) {
                awsToServer(file_path, user_id);
            } else if (state == TransferState.FAILED) {
                showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                try {
                    Helper.getInstance().closeProgressWithoutText(UserprofileActivity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * One Bundle with the user id and showstatus is built at construction and handed to every
     * fragment, so a change to showstatus after that does not reach later pages. The fragment
     * field only holds the last fragment created.
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
        Fragment fragment;
        Bundle bundle;
        private Context mContext;

        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            bundle = new Bundle();
            bundle.putString("user_id", AppSocket.loginUserID);
            bundle.putBoolean("showstatus", showstatus);
        }

        // This determines the fragment for each tab
        @Override
        public Fragment getItem(int position) {
            // Positions 0 to 3 map to Info, Activity, UserMedia and Settings; any other position
            // falls back to a new InfoFragment. FragmentPagerAdapter calls this only when it has
            // no fragment cached for a position.
            if (position == 0) {
                fragment = new InfoFragment();
                fragment.setArguments(bundle);
                return fragment;
            } else if (position == 1) {
                fragment = new ActivityFragment();
                fragment.setArguments(bundle);
                return fragment;
            } else if (position == 2) {
                fragment = new UserMediaFragment();
                fragment.setArguments(bundle);
                return fragment;
            } else if (position == 3) {
                fragment = new SettingsFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
            fragment = new InfoFragment();
            fragment.setArguments(bundle);
            return fragment;
        }

        // This determines the number of tabs
        @Override
        public int getCount() {
            // Four pages, matching the four custom tabs that createTabIcons builds; raising this
            // would need a fifth tab view there too.
            return 4;
        }
    }


}
