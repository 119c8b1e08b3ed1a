/*
 * Shows another user's profile with the avatar in a collapsing header, a tab pager (Info, Files,
 * and Settings only for active users) and a favourite toggle kept in step with the server over the
 * socket and with the local ConversationTable. While this screen is in front it also acts as the
 * app's main UI message target: uiHandler is put into HandlerHolder on create, restart and resume,
 * and it handles relayed events such as alarm-driven chat or tracking shutdowns, avatar changes,
 * favourite changes and notification replies. Shared state lives in AppSocket's static lists and
 * the database tables, and other screens learn of changes through HandlerHolder handlers. onCreate
 * must load the tables and favourite_status before initViews, which reads them, and initViews must
 * load the contact before the pager is built.
 */
package com.torviro.troopim.activity.profile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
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
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.profile.fragments.InfoFragment;
import com.torviro.troopim.activity.profile.fragments.UserMediaFragment;
import com.torviro.troopim.activity.profile.fragments.UserSettingFragment;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.model.LocationSharingModel;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity registers itself as the tab, page-change and click listener, so the callbacks below
 * are driven by the TabLayout, the ViewPager and the header buttons.
 */
public class OtherProfileActivity extends AppBaseCompactActivity implements TabLayout.OnTabSelectedListener, ViewPager.OnPageChangeListener, View.OnClickListener {
    TabLayout tabLayout;
    ViewPager viewPager;
    /**
     * Static, so every instance shares it. Both onPageSelected and onTabSelected write it, and it
     * holds the current pager index, 0 to 2.
     */
    public static int TABPOSITION = 0;
    TextView tabOne, tabTwo, tabThree;

    /**
     * Set in onCreate and cleared in onDestroy only when it still points at the instance being
     * destroyed, so a newer instance's reference survives an older one's teardown.
     */
    public static Context context;
    ImageView user_profile_imageview, change_profile_pic;
    private Toolbar mToolbar;
    private AppBarLayout mAppBarLayout;

    private TextView mTitle;
    private LinearLayout mTitleContainer;

    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    private static final int ALPHA_ANIMATIONS_DURATION = 200;
    static final int RESULT_CROP = 101;

    private boolean mIsTheTitleVisible = false;
    private boolean mIsTheTitleContainerVisible = true;

    LinearLayout parent_view;
    CoordinatorLayout coordinate_layout;
    ImageButton actionBack, support_button, favourite_button;
    ImageView next_button;
    TextView actionLable;

    String AWS_ACCESS_KEY, AWS_SECRET_KEY, AWS_BUCKET_NAME, AWS_RESIZE_BUCKET_NAME, AWS_END_POINT, AWS_REGION, AWS_FILE_KEY, AWS_ANDROID_FILE_PATH;
    String newAvatarPath;

    String userId;
    Socket mSocket;
    ConversationTable conversationTable;
    UsersTable usersTable;
    Contact contact;
    SharedPreferences sharedPreferences;
    SimpleFragmentPagerAdapter adapter;
    ViewPagerAdapter viewadapter;
    /**
     * True after a real avatar is loaded by setProfile or updateUserPic. False when the default
     * drawable is shown.
     */
    boolean is_available = false;
    /**
     * Time of the last accepted tab tap, in elapsedRealtime milliseconds. onTabSelected uses it
     * for its 800 ms debounce.
     */
    private long mLastClickTime = 0L;
    /**
     * 0 means not favourite; any other value is treated as favourite. It is loaded in onCreate and
     * changed after a successful ack or an outside change for this user.
     */
    int favourite_status = 0;
    TextView user_profile_name;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Loaded here when the field is still unset, so a configuration change never reads a null
        // preferences object.
        if (sharedPreferences == null)
            sharedPreferences = this.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);

        // Only on Android 10 and later, and only when the user has not picked a theme or has
        // picked the default, does the screen follow the system. recreate() rebuilds the activity
        // so the new day or night resources apply.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            boolean is_theme_selected=sharedPreferences.getBoolean("theme_selected",false);
            boolean is_theme_default=sharedPreferences.getBoolean("theme_default",false);
            if (is_theme_selected==false||is_theme_default==true){

                // uiMode of a normal device in night / day mode
                switch (newConfig.uiMode) {
                    case 33:
                        recreate();
                        break;

                    case 17:
                        recreate();
                        break;
                }

            }
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated layout uses it. A stored
        // value of 1 selects dark, and any other value, including a missing key (0), selects
        // light.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        int theme=sharedPreferences.getInt("theme",0);
        if (theme==1){
            setTheme(R.style.DarkTheme);

        }else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.profilepage_layout);
        // Sets the process-wide AppCompat night mode, so other AppCompat screens created
        // afterwards follow the same choice.
        if(sharedPreferences.getInt("theme",0)==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Routes app-wide UI messages to this screen's handler. onRestart and onResume do the same
        // again, so the routing comes back after another screen has taken it.
        HandlerHolder.mainActivityUiHandler=uiHandler;
        context = OtherProfileActivity.this;

        mSocket = ((AppSocket) getApplication()).getSocketOn();

        userId = getIntent().getStringExtra("user_id");
        // Falls back to the stored user id when the in-memory login id is null, blank or the
        // literal "null". The whole check is the condition for the single assignment below.
        if(AppSocket.loginUserID==null||AppSocket.loginUserID.trim().isEmpty()||AppSocket.loginUserID.trim().equals("null"))
        AppSocket.loginUserID = sharedPreferences.getString("user_id", "");

        if (usersTable == null)
            usersTable = UsersTable.getInstance(this);
        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(this);

        // Must run before initViews, which picks the favourite icon from this value.
        favourite_status=conversationTable.getTheuserFavouriteStatus(userId);

        initViews();

    }

    /**
     * Sends the requested favourite state for this user over the socket. Nothing local changes
     * until the server acks with success, and then favourite_status, the database row and the icon
     * are updated together. When there is no connectivity or no connected socket, only a network
     * toast appears and the state stays as it was.
     */
    private void callTheFavouriteEvent(final int status) {
        try {

            if (Helper.getConnectivityStatus(this) && mSocket != null && mSocket.connected()) {
                try {
                    JSONObject sendFavourite = new JSONObject();
                    sendFavourite.put("entity_id", userId);
                    sendFavourite.put("is_favourite", status);
                    sendFavourite.put("entity_type", 1);
                    // The ack can arrive off the UI thread. That is why view work goes through
                    // updateTheFavouriteView and the failure toast through runOnUiThread.
                    mSocket.emit("mark_favourite", sendFavourite, new Ack() {
                        @Override
                        public void call(Object... args) {
                            JSONObject jsonObject = (JSONObject) args[0];
                            if (jsonObject.optBoolean("success")) {

                                // Updated only on a successful ack, so the next tap in onClick
                                // toggles from the state the server accepted.
                                favourite_status = status;
                                if (conversationTable == null)
                                    conversationTable = ConversationTable.getInstance(OtherProfileActivity.this);
                                conversationTable.updateTheFavouriteUser(userId, status);
                                updateTheFavouriteView(status);
                            } else {
                                // A reply without success shows the same network toast as the
                                // offline branch, and the stored state is left unchanged.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        ToastUtil.getInstance().showToast(OtherProfileActivity.this, getString(R.string.Check_network_connection));
                                    }
                                });
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ToastUtil.getInstance().showToast(OtherProfileActivity.this, getString(R.string.Check_network_connection));
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Repaints the favourite icon on the UI thread and then tells the other screens. The
     * application handler gets message 6 with no payload. newmessageUiHandler gets message 51
     * carrying entity_id, is_favourite and entity_type 1.
     */
    private void updateTheFavouriteView(final int status) {

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only status 1 shows the active icon here. initViews and updateFavView
                        // treat any non-zero value as favourite.
                        if (status == 1) {
                            favourite_button.setImageResource(R.drawable.ic_fav_active);
                        } else {
                            favourite_button.setImageResource(R.drawable.ic_fav_inactive);
                        }
                        if (HandlerHolder.applicationHandler != null){
                            HandlerHolder.applicationHandler.obtainMessage(6).sendToTarget();
                        }

                        if (HandlerHolder.newmessageUiHandler != null) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("entity_id", userId);
                            jsonObject.put("is_favourite", status);
                            jsonObject.put("entity_type", 1);
                            HandlerHolder.newmessageUiHandler.obtainMessage(51, jsonObject).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Created while the activity is being built on the main thread, so it is bound to the main
     * looper and every case below runs on the UI thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Several cases only relay msg.obj, with the same what code, to the user-info screen's
            // handler when that handler exists. This screen only dispatches them.
            switch (msg.what) {
                case 13:
                    updateUserPic((JSONObject) msg.obj);
                    break;
                // Reconnects the shared socket when it exists but is disconnected. A null socket
                // is ignored.
                case 1131:
                    if (mSocket != null && !mSocket.connected()) {
                        mSocket.connect();
                    }

                    break;
                case 112:
                    try {
                        if (HandlerHolder.userinfouiHandler!=null){
                            HandlerHolder.userinfouiHandler.obtainMessage(112,msg.obj).sendToTarget();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                    break;

                case 1125:
                    if (HandlerHolder.userinfouiHandler!=null){
                        HandlerHolder.userinfouiHandler.obtainMessage(1125,msg.obj).sendToTarget();
                    }
                    break;

                case 1137:
                    if (HandlerHolder.userinfouiHandler!=null){
                        HandlerHolder.userinfouiHandler.obtainMessage(1137,msg.obj).sendToTarget();
                    }

                    break;
                case 10:
                    if (HandlerHolder.userinfouiHandler!=null){
                        HandlerHolder.userinfouiHandler.obtainMessage(10,msg.obj).sendToTarget();
                    }
                    break;
                case 11:
                    if (HandlerHolder.userinfouiHandler!=null){
                        HandlerHolder.userinfouiHandler.obtainMessage(11,msg.obj).sendToTarget();
                    }
                    break;
                // The screen-share viewer takes priority. The video-call viewer is told only when
                // no screen-share handler is set, and both receive message 112 with no payload.
                case 7:
                    if (HandlerHolder.screenShareViewer != null)
                       HandlerHolder.screenShareViewer.obtainMessage(112).sendToTarget();
                    else if(HandlerHolder.videoCallViewer!=null){
                        HandlerHolder.videoCallViewer.obtainMessage(112).sendToTarget();
                    }
                    break;

                // Codes 1134 and 1135 are handled the same way: both stop location tracking for
                // the Alarm's entity. A wrong payload type is caught by the ClassCastException
                // handling.
                case 1134:
                    try {
                        Alarm alarmdata = (Alarm) msg.obj;
                        socketEmitStopLocationTracking(alarmdata);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 1135:
                    try {
                        Alarm alarmdata = (Alarm) msg.obj;
                        socketEmitStopLocationTracking(alarmdata);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 111:
                    updateFavouriteIcon((JSONObject) msg.obj);
                    break;

                case 1114:
                    try {
                        Alarm alarmdata = (Alarm) msg.obj;
                        socketEmitPrivateChatEnd(alarmdata);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 1115:
                    try {
                        Alarm alarmdata = (Alarm) msg.obj;
                        socketEmitCancelPrivateChat(alarmdata);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                // The payload goes straight to saveAndSendTheNotificationReplyMessage, which
                // itself returns on a null object.
                case 1116:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    saveAndSendTheNotificationReplyMessage(jsonObject);

                    break;


            }


        }
    };

    /**
     * Handles a cancelled private chat. The entity is removed from the shared burn-out list, its
     * reminder alarm is cancelled, and then end_private_chat is emitted if the socket is
     * connected. Local cleanup runs even when the socket is offline.
     */
    private void socketEmitCancelPrivateChat(Alarm data) {
        if (data != null) {
            try {
                // Passing active=false removes a matching entry. If no entry matches, a new one
                // with status 0 and userActive false is appended instead.
                updateTheBURNlistModel(String.valueOf(data.getId()), false, 0, AppSocket.loginUserID);
                AlarmReceiver.cancelReminderAlarm(this, data);
                Socket mSocket = ((AppSocket) getApplication()).getSocketOn();
                if (mSocket != null && mSocket.connected()) {
                    JSONObject userobject = new JSONObject();
                    userobject.put("entity_id", data.getId());
                    mSocket.emit("end_private_chat", userobject, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                JSONObject object = (JSONObject) args[0];
                                if (object != null) {
                                    object.optBoolean("success");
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
     * Keeps AppSocket.activeBurnOutUsersList in step for one user entity (type 1) and then tells
     * the message list through newmessageUiHandler (what 36) with entity_id, entity_type, active
     * and status.
     */
    private void updateTheBURNlistModel(String entity_id, boolean active, int status, String userId) {
        // A null, blank or literal "null" id skips both the list update and the notification.
        if (entity_id == null || entity_id.trim().isEmpty() || entity_id.trim().equals("null")) {

        } else {
            boolean isItUpdated = false;
            if (AppSocket.activeBurnOutUsersList != null && AppSocket.activeBurnOutUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeBurnOutUsersList.size(); i++) {
                    // Only the first matching entry is handled. With active=false it is removed,
                    // and with active=true only its status is replaced.
                    if (AppSocket.activeBurnOutUsersList.get(i).getEntityId().equals(entity_id)) {
                        isItUpdated = true;

                        if (active == false) {
                            // remove this object
                            AppSocket.activeBurnOutUsersList.remove(i);
                            break;
                        } else if (active == true) {
                            AppSocket.activeBurnOutUsersList.get(i).setStatus(status);
                        }

                        break;
                    }
                }

            }

            // Appended when no entry matched, including when the list was empty. Here the stored
            // status comes from active (1 or 0), not from the status argument.
            if (isItUpdated == false) {
                // not in the list yet, so add it
                BurnListModel model = new BurnListModel();
                model.setEntityId(entity_id);
                model.setEntityType(1);
                if (active == true) {
                    model.setStatus(1);
                } else {
                    model.setStatus(0);
                }

                model.setUserId(userId);
                model.setUserActive(active);
                AppSocket.activeBurnOutUsersList.add(model);
            }


            // The notification carries the status argument as passed, even when the list entry
            // above was given a status derived from active.
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("entity_id", entity_id);
                jsonObject.put("entity_type", 1);
                jsonObject.put("active", active);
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
     * Ends a private chat when its alarm fires. The burn-out entry is removed and the chat's
     * stored messages are updated before end_private_chat is emitted, so local state changes even
     * when the socket is disconnected.
     */
    private void socketEmitPrivateChatEnd(Alarm data) {
        if (data != null) {
            try {
                updateTheBURNlistModel(String.valueOf(data.getId()), false, 0, AppSocket.loginUserID);
                changeTheBurnoutMessages(data);
                JSONObject userobject = new JSONObject();
                userobject.put("entity_id", data.getId());
                Socket mSocket = ((AppSocket) getApplication()).getSocketOn();
                if (mSocket != null && mSocket.connected()) {
                    mSocket.emit("end_private_chat", userobject, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                JSONObject object = (JSONObject) args[0];
                                if (object != null) {
                                    object.optBoolean("success");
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
     * Stops location sharing for the Alarm's entity. It emits stop_location_tracking on the
     * activity's socket field, then drops the entry from the tracking list and cancels both the
     * reminder alarm and the burn-out time alarm.
     */
    private void socketEmitStopLocationTracking(Alarm data) {
        if (data != null) {
            try {

                JSONObject userobject = new JSONObject();
                userobject.put("entity_id", data.getId());
                // This uses the field socket with no connection check. If the field is null, the
                // emit throws into the catch and the list and alarm cleanup below does not run.
                mSocket.emit("stop_location_tracking", userobject, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            JSONObject object = (JSONObject) args[0];
                            if (object != null) {
                                object.optBoolean("success");
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
                // The local cleanup runs right after the emit, without waiting for the ack.
                updateTheLocationTrackingListModel(String.valueOf(data.getId()), false, 0, AppSocket.loginUserID);
                Helper.getInstance().cancelTheRemainderAlarm(this, String.valueOf(data.getId()), 1, AppSocket.loginUserID, true);
                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(this, String.valueOf(data.getId()), 1, AppSocket.loginUserID, true);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }


    /**
     * Same matching and notification rules as updateTheBURNlistModel, applied to
     * AppSocket.activeLocationTrackingUsersList, with newmessageUiHandler message 41.
     */
    private void updateTheLocationTrackingListModel(String entity_id, boolean active, int status, String userId) {
        if (entity_id == null || entity_id.trim().isEmpty() || entity_id.trim().equals("null")) {

        } else {
            boolean isItUpdated = false;
            if (AppSocket.activeLocationTrackingUsersList != null && AppSocket.activeLocationTrackingUsersList.size() > 0) {
                for (int i = 0; i < AppSocket.activeLocationTrackingUsersList.size(); i++) {
                    if (AppSocket.activeLocationTrackingUsersList.get(i).getEntityId().equals(entity_id)) {
                        isItUpdated = true;

                        if (active == false) {
                            // remove this object
                            AppSocket.activeLocationTrackingUsersList.remove(i);
                            break;
                        } else if (active == true) {
                            AppSocket.activeLocationTrackingUsersList.get(i).setStatus(status);
                        }

                        break;
                    }
                }

            }

            // Unlike the burn-out list, a newly appended entry keeps the status argument as given.
            if (isItUpdated == false) {
                // not in the list yet, so add it
                LocationSharingModel model = new LocationSharingModel();
                model.setEntityId(entity_id);
                model.setEntityType(1);
                model.setStatus(status);
                model.setUserId(userId);
                model.setUserActive(active);
                AppSocket.activeLocationTrackingUsersList.add(model);
            }


            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("entity_id", entity_id);
                jsonObject.put("entity_type", 1);
                jsonObject.put("active", active);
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
     * Marks the entity's burn-out messages in ConversationTable for the logged-in user, then asks
     * the message list to refresh (what 34, no payload).
     */
    private void changeTheBurnoutMessages(Alarm data) {
        if (data != null) {
            try {
                if (conversationTable == null)
                    conversationTable = ConversationTable.getInstance(this);
                conversationTable.updateTheBurnoutMessages(String.valueOf(data.getId()), data.getEntityType(), AppSocket.loginUserID);
                if (HandlerHolder.newmessageUiHandler != null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(34).sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }


    /**
     * Binds the header views and wires clicks. If the profile for userId is missing, setProfile
     * leaves the screen and the pager is never built. Otherwise the favourite button is shown only
     * for active users.
     */
    private void initViews() {
        mTitleContainer = findViewById(R.id.main_linearlayout_title);
        mAppBarLayout = findViewById(R.id.appbar);

        viewPager = findViewById(R.id.container);
        actionLable = findViewById(R.id.action_lable);
        actionLable.setText(getString(R.string.Profile));
        tabLayout = findViewById(R.id.tabs);
        user_profile_imageview = findViewById(R.id.user_profile_imageview);
        change_profile_pic = findViewById(R.id.change_profile_pic);
        actionBack = findViewById(R.id.backbtn);
        next_button = findViewById(R.id.next_button);
        support_button = findViewById(R.id.support_button);
        support_button.setVisibility(View.GONE);
        favourite_button = findViewById(R.id.favourite_button);
        favourite_button.setVisibility(View.VISIBLE);
        favourite_button.setOnClickListener(this);
        // Any non-zero stored status shows the active icon.
        if(favourite_status==0){
            favourite_button.setImageResource(R.drawable.ic_fav_inactive);
        }else {
            favourite_button.setImageResource(R.drawable.ic_fav_active);
        }

        parent_view = findViewById(R.id.parent_view);
        coordinate_layout = findViewById(R.id.coordinate_layout);
        change_profile_pic.setVisibility(View.GONE);
        next_button.setVisibility(View.GONE);
        support_button.setOnClickListener(this);
        actionBack.setOnClickListener(this);
        change_profile_pic.setOnClickListener(this);
        next_button.setOnClickListener(this);

        // Sets AppSocket's static marker for the open screen to this screen's value, which other
        // code can read.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        contact = usersTable.getProfile(userId);
        if (contact == null) {
            setProfile();
            return;
        }
        if (contact.isISuserActive()) {
            favourite_button.setVisibility(View.VISIBLE);
        } else {
            favourite_button.setVisibility(View.GONE);
        }

        setProfile();
        setViewpagerAdapter();


    }

    /**
     * The adapter reads contact, so this must run only after initViews has confirmed the contact
     * is non-null.
     */
    private void setViewpagerAdapter() {
        adapter = new SimpleFragmentPagerAdapter(OtherProfileActivity.this, getSupportFragmentManager());

        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSmoothScrollingEnabled(true);
        createTabIcons();
        // This makes onTabSelected receive tab taps, in addition to the tab-to-page syncing that
        // setupWithViewPager installs.
        tabLayout.setOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    /**
     * Replaces each tab's view with an inflated custom TextView so setTabSelectTextColor can
     * recolour them. Tab 0 starts in the accent colour to match the first page.
     */
    private void createTabIcons() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);

        tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabOne.setText(getString(R.string.Info));
        tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        tabLayout.getTabAt(0).setCustomView(tabOne);

        tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabTwo.setText(getString(R.string.Files));
        tabLayout.getTabAt(1).setCustomView(tabTwo);
        // A third tab exists only when getCount returned 3, so getTabAt(2) is used only under the
        // same active-user condition.
        if (contact.isISuserActive()) {
            tabThree = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tabThree.setText(getString(R.string.Settings));
            tabLayout.getTabAt(2).setCustomView(tabThree);
        }

    }

    @Override
    public void onPageSelected(int position) {
        TABPOSITION = position;
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(user_profile_imageview.getWindowToken(), 0);

        setTabSelectTextColor(TABPOSITION);
        if (TABPOSITION == 0) {
            expanding(true, true);
        } else {
            expanding(false, true);
        }

    }

    /**
     * Positions outside 0 to 2 leave the colours unchanged. tabThree is null for inactive users,
     * hence the null checks.
     */
    private void setTabSelectTextColor(int position) {
        if (position == 0) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabTwo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabThree != null)
                tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        } else if (position == 1) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTwo.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            if (tabThree != null)
                tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
        } else if (position == 2) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTwo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabThree != null)
                tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Taps within 800 ms of the last accepted one are ignored. For example, a tap at 1000 ms
        // is accepted and a tap at 1500 ms is dropped, since 500 is less than 800.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        TABPOSITION = tab.getPosition();
        viewPager.setCurrentItem(tab.getPosition());
        setTabSelectTextColor(TABPOSITION);

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }


    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }


    /**
     * Builds the profile pages. position 0 gives InfoFragment, 1 gives UserMediaFragment, 2 gives
     * UserSettingFragment, and any other value falls back to InfoFragment.
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {
        private Context mContext;
        Fragment fragment;
        Bundle bundle;

        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            bundle = new Bundle();
            // One Bundle holding user_id is created per adapter and given to every fragment it
            // makes.
            bundle.putString("user_id", userId);
        }

        @Override
        public Fragment getItem(int position) {
            if (position == 0) {
                fragment = new InfoFragment();
                fragment.setArguments(bundle);
                return fragment;
            } else if (position == 1) {
                fragment = new UserMediaFragment();
                fragment.setArguments(bundle);
                return fragment;
            } else if (position == 2) {
                fragment = new UserSettingFragment();
                fragment.setArguments(bundle);
                return fragment;
            } else {
                fragment = new InfoFragment();
                fragment.setArguments(bundle);
                return fragment;
            }
        }

        @Override
        public int getCount() {
            // Three pages for an active user and two otherwise, which hides the settings page.
            // This must agree with the tabs that createTabIcons customises.
            if (contact.isISuserActive()) {
                return 3;
            } else {
                return 2;
            }
        }

    }

    /**
     * Applies an outside favourite change only when entity_id is non-blank, not "null", and equal
     * to this screen's userId. favourite_status is updated here too, so the next tap toggles from
     * the state shown.
     */
    public void updateFavouriteIcon(JSONObject jsonObject) {
        try {
            // optString returns an empty string for a missing key, so a payload without entity_id
            // fails the emptiness check and is ignored.
            if (jsonObject != null && jsonObject.optString("entity_id") != null && !jsonObject.optString("entity_id").trim().isEmpty() && !jsonObject.optString("entity_id").equals("null")) {
                if (jsonObject.optString("entity_id").equals(userId)) {
                    favourite_status = jsonObject.optInt("is_favourite");
                    updateTheFavouriteView(jsonObject.optInt("is_favourite"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Opens the home screen through Navigation and then closes this one. Errors are only logged.
     */
    public void backToHome() {
        try {
            Navigation.getInstance().home(this, 0,false);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Runs on the UI thread so callers on other threads can use it. An inactive user hides the
     * button. Otherwise status 0 shows the inactive icon and any other value the active one.
     * favourite_status is not changed here.
     */
    public void updateFavView(boolean isuserActive, final int status) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (favourite_button != null) {
                        if (!isuserActive) {
                            favourite_button.setVisibility(View.GONE);
                        } else {
                            favourite_button.setVisibility(View.VISIBLE);
                            if (status == 0) {
                                favourite_button.setImageResource(R.drawable.ic_fav_inactive);
                            } else {
                                favourite_button.setImageResource(R.drawable.ic_fav_active);
                            }
                        }

                    }
                }
            });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Loads the contact's avatar into the header. A null contact leaves the screen through
     * onBackPressed.
     */
    private void setProfile() {
        try {
            if (contact != null) {
                // A null, blank or literal "null" picture shows the bundled avatar and marks no
                // picture as available.
                if (contact.getUserPic() == null || contact.getUserPic().trim().isEmpty() || contact.getUserPic().equals("null")) {
                    Glide.with(OtherProfileActivity.this).load(R.drawable.profile_avatar).placeholder(R.drawable.profile_avatar).diskCacheStrategy(DiskCacheStrategy.ALL).into(user_profile_imageview);
                    is_available = false;
                } else {
                    // On Android 6 and later the avatar loads as a Bitmap through getProfilePath
                    // so a Palette can tint the background. Older versions load through
                    // getAttachmentPath without tinting.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        Glide.with(OtherProfileActivity.this).load(Helper.getInstance().getProfilePath(OtherProfileActivity.this, contact.getUserPic())).asBitmap().placeholder(R.drawable.profile_avatar)
                                .error(R.drawable.profile_avatar).listener(new RequestListener<String, Bitmap>() {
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
                                if (null != palette) {
                                    // When the palette has no dark vibrant swatch, the fallback
                                    // colour has alpha 0, so the background stays transparent.
                                    user_profile_imageview.setBackgroundColor(palette.getDarkVibrantColor(Color.argb(0, Color.red(Color.RED), Color.green(Color.GREEN), Color.green(Color.BLUE)))
                                    );
                                }
                            }
                        }).diskCacheStrategy(DiskCacheStrategy.ALL).into(user_profile_imageview);
                    } else {
                        Glide.with(OtherProfileActivity.this).load(Helper.getInstance().getAttachmentPath(OtherProfileActivity.this, contact.getUserPic())).placeholder(R.drawable.profile_avatar).diskCacheStrategy(DiskCacheStrategy.ALL).into(user_profile_imageview);
                    }
                    is_available = true;
                }
            } else {
                // A missing profile ends the screen through the same back path a user would take.
                onBackPressed();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    @Override
    public void onBackPressed() {
        if (HandlerHolder.dummyViewerActivity != null)
            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
        // The conference case also requires that no video, screen or audio preview is open and
        // that CattleCallService is running.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, OtherProfileActivity.this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();

        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();

        } else {
            FragmentManager fm = getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++)
                fm.popBackStack();
        }

        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);

    }

    @Override
    public void finish() {
        // Every finish path plays the same right-slide transition as back.
        super.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Expands or collapses the app bar and shows it when expanding. Each call registers another
     * offset listener, and every registered listener keeps the isExpand value it was created with.
     */
    private void expanding(boolean isExpand, boolean animate) {

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.appbar);
        appBarLayout.setExpanded(isExpand, animate);

        if (isExpand)
            mAppBarLayout.setVisibility(View.VISIBLE);

        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // For example, with an app bar 600 px tall, an offset of -600 means it is fully
                // collapsed. It is hidden only then, and only for a collapse request. Any other
                // offset shows it.
                if (appBarLayout.getHeight() == -verticalOffset
                        && !isExpand)
                    mAppBarLayout.setVisibility(View.GONE);
                else
                    mAppBarLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.backbtn) {

            FragmentManager fm = getSupportFragmentManager();
            for (int i = 0; i < fm.getBackStackEntryCount(); i++)
                fm.popBackStack();

            onBackPressed();

        }else if(id==R.id.favourite_button){
            // Status 0 requests 1, and any other value requests 0. The request only takes effect
            // after the server acks it.
            if(favourite_status==0){
                callTheFavouriteEvent(1);
            }else {
                callTheFavouriteEvent(0);
            }

        }
    }


    @Override
    protected void onRestart() {
        // Takes back the app-wide UI handler slot, which another screen may have taken while this
        // one was stopped.
        HandlerHolder.mainActivityUiHandler=uiHandler;
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        // Clears the static reference only when it still points at this instance.
        if (context == this)
            context = null;
        super.onDestroy();
    }
    @Override
    protected void onResume() {


        HandlerHolder.mainActivityUiHandler=uiHandler;
        // Once maintenance has been flagged by getTheServerResponce, resuming opens the update
        // screen with the stored message and closes this one.
        if(is_serverupdateCalled){
            Navigation.getInstance().openTheUpdateActivity(this, sharedPreferences.getString("server_under_maintenance_text", ""),2,false);
            finish();
        }else {
            super.onResume();
        }

    }

    public long mLastCalledTime = 0;

    private void callToserverMainTainance() {
        try {
            // Calls within 2000 ms of the last one return at once. For example, calls at 5000 ms
            // and 6500 ms send only the first, since the difference is 1500.
            if (SystemClock.elapsedRealtime() - mLastCalledTime < 2000) {
                return;
            }
            mLastCalledTime = SystemClock.elapsedRealtime();
            JSONObject subscriptionCheckRequest = new JSONObject();
            subscriptionCheckRequest.put("type", "check_status");
            // Sends a check_status request and passes the result straight to getTheServerResponce,
            // which ignores a null reply.
            JSONObject jsonObject = ApiHelper.getInstance().requestServer(getApplicationContext(), subscriptionCheckRequest, Api.SERVER_MAINTAIN_API);
            getTheServerResponce(jsonObject);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    boolean is_serverupdateCalled = false;

    /**
     * success with status 0 stores the maintenance message and flag and sets
     * is_serverupdateCalled. If the app is in the foreground it then opens the update screen and
     * finishes. success with status 1 clears all three. Any other reply leaves them as they were.
     */
    private void getTheServerResponce(JSONObject response) {
        if (response != null) {
            try {
                if (response.optBoolean("success") && response.optInt("status") == 0) {

                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("server_under_maintenance_text", response.optString("message"));
                    editor.putBoolean("server_under_maintenance", true);
                    editor.apply();
                    is_serverupdateCalled = true;
                    if (Helper.getInstance().isAppForground(this)) {
                        Navigation.getInstance().openTheUpdateActivity(this, response.optString("message"), 2,false);
                        finish();
                    }
                } else if (response.optBoolean("success") && response.optInt("status") == 1) {
                    is_serverupdateCalled = false;
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("server_under_maintenance_text", "");
                    editor.putBoolean("server_under_maintenance", false);
                    editor.apply();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Relays a payload to the message list with the given what code when that handler exists, and
     * does nothing otherwise.
     */
    private void addMessageInRecent(JSONObject devMsgId, int event) {
        if (HandlerHolder.newmessageUiHandler != null) {
            HandlerHolder.newmessageUiHandler.obtainMessage(event, devMsgId).sendToTarget();
        }

    }

    /**
     * Handles a reply typed into a notification. It saves the message locally, reports the new row
     * to the message list, encrypts and emits it if the socket is connected, and then marks the
     * conversation read, either now over the socket or later from a stored list of ids.
     */
    private void saveAndSendTheNotificationReplyMessage(JSONObject jsonObject) {
        if (jsonObject != null) {

            try {
                if (conversationTable == null)
                    conversationTable = ConversationTable.getInstance(this);
                int entity_type = jsonObject.optInt("entity_type");
                final JSONObject messageToAdd = new JSONObject();
                Calendar c = Calendar.getInstance();
                // SimpleDateFormat's S is milliseconds, so six S letters zero-pad the millisecond
                // count. For example, 123 ms formats as 000123.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                String time = df.format(c.getTime());
                messageToAdd.put("message_type", 0);
                messageToAdd.put("message_id", 0);
                messageToAdd.put("is_forward",0);
                messageToAdd.put("is_forkout",0);
                messageToAdd.put("sender_id", AppSocket.loginUserID);
                messageToAdd.put("receiver_id", jsonObject.optString("receiver_id"));
                messageToAdd.put("attachment", "");
                messageToAdd.put("is_reply", 0);
                messageToAdd.put("original_message_id", 0);
                messageToAdd.put("is_sync", 0);
                messageToAdd.put("is_read", 0);
                messageToAdd.put("is_delivered", 0);
                messageToAdd.put("created_at", time);
                messageToAdd.put("updated_at", time);
                messageToAdd.put("entity", entity_type);
                // A receiver found by getTheBurnoutUserAvailable gets status 3 both locally and on
                // the wire. Otherwise the status is 1.
                boolean is_user_avilable_under_burnout = Helper.getInstance().getTheBurnoutUserAvailable(jsonObject.optString("receiver_id"), entity_type);
                if (is_user_avilable_under_burnout) {
                    messageToAdd.put("status", 3);
                } else {
                    messageToAdd.put("status", 1);
                }

                // Only entity types 1 and 2 set is_group. Any other type leaves it out.
                if (entity_type == 1) {
                    messageToAdd.put("is_group", 0);
                } else if (entity_type == 2) {
                    messageToAdd.put("is_group", 1);
                }

                messageToAdd.put("message", jsonObject.optString("message"));

                // A non-positive id means the local insert failed, and the method stops before
                // anything is sent or marked read.
                long devMsgId = conversationTable.addNewMessageText(messageToAdd, true, AppSocket.loginUserID);
                if (devMsgId > 0) {
                    JSONObject devobject = new JSONObject();
                    devobject.put("devMsgId", devMsgId);
                    devobject.put("val", false);
                    addMessageInRecent(devobject, 11);
                } else {
                    return;
                }

                // This local socket shadows the field and is fetched fresh from the application.
                Socket mSocket = ((AppSocket) getApplication()).getSocketOn();
                if (mSocket != null && mSocket.connected()) {

                    JSONObject sendMessageObject = new JSONObject();
                    sendMessageObject.put("sender_id", AppSocket.loginUserID);
                    sendMessageObject.put("receiver_id", jsonObject.optString("receiver_id"));
                    // The server id is the local row id followed by the stored device id and uuid.
                    // For example, row 42 with "d" and "u" gives "42du". The same string is used
                    // to derive the encryption key.
                    String androidDevMsgId = devMsgId + sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
                    String cipherText = "";
                    try {
                        String key = Helper.getInstance().getTheEncryptionSecretKey(this, AppSocket.loginUserID, jsonObject.optString("receiver_id"), entity_type, androidDevMsgId);
                        cipherText = Helper.getInstance().cryptLibEncryptMessage(jsonObject.optString("message"), key, entity_type, jsonObject.optString("receiver_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If encryption fails or yields a blank result, the user sees a toast naming a
                    // user or group, the message is not emitted, and the read-marking below is
                    // skipped. The local row stays saved.
                    if (cipherText == null || cipherText.trim().isEmpty() || cipherText.trim().equals("null")) {
                        showToast(getString(R.string.Cannot_encrypt_messages_to_this) + " " + (entity_type == 1 ? getString(R.string.user) : getString(R.string.group)) + ".");
                        return;
                    }
                    sendMessageObject.put("message", cipherText);
                    sendMessageObject.put("message_type", 0);
                    sendMessageObject.put("attachment", "");
                    if (is_user_avilable_under_burnout) {
                        sendMessageObject.put("status", 3);
                    } else {
                        sendMessageObject.put("status", 1);
                    }
                    sendMessageObject.put("platform", Values.PLATFORM_ANDROID);
                    sendMessageObject.put("android_dev_msg_id", androidDevMsgId);
                    sendMessageObject.put("entity", entity_type);
                    // created_at is sent after conversion by localTimeToIndiaTime. The locally
                    // stored timestamp keeps device time.
                    sendMessageObject.put("created_at", Helper.getInstance().localTimeToIndiaTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(System.currentTimeMillis())));
                    mSocket.emit("send_message", sendMessageObject);


                } else {
                    // When disconnected, a reconnect is started, but this reply is not emitted in
                    // this call.
                    if (mSocket != null && !mSocket.connected()) {
                        mSocket.connect();
                    }
                }

                // Read receipts go out only when the socket is connected and
                // Helper.socket_conneted is set. receiver_id is the logged-in user, and the peer
                // goes in sender_id for a user or group_id for a group.
                if (mSocket != null && mSocket.connected() && Helper.socket_conneted) {
                    JSONObject sendObject = new JSONObject();
                    sendObject.put("receiver_id", AppSocket.loginUserID);
                    if (entity_type == 2) {
                        sendObject.put("group_id", jsonObject.optString("receiver_id"));
                        sendObject.put("is_group", 1);
                    } else if (entity_type == 1) {
                        sendObject.put("sender_id", jsonObject.optString("receiver_id"));
                        sendObject.put("is_group", 0);
                    }


                    mSocket.emit("message_read", sendObject);
                    if (entity_type == 1) {
                        conversationTable.updateAboveMessage(jsonObject.optString("receiver_id"), jsonObject.optInt("entity_type"), AppSocket.loginUserID);
                    }
                    conversationTable.updateAllMessagesAsSeenBySelf(jsonObject.optString("receiver_id"), entity_type, AppSocket.loginUserID);

                } else {
                    try {
                        // offline: remember the unread message ids so they can be marked read later
                        if (!jsonObject.optBoolean("lollipop")) {
                            List<Integer> ussMsgList = conversationTable.getUnreadReadMessages(jsonObject.optString("receiver_id"), entity_type, false, AppSocket.loginUserID);
                            JSONArray unreadMsgIdListTemp = new JSONArray();
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            // A missing or blank stored list is first written as an empty array.
                            // Otherwise the stored array is parsed and extended.
                            if (sharedPreferences.getString("offline_unread_messages_id_list", "") == null || sharedPreferences.getString("offline_unread_messages_id_list", "").trim().isEmpty() || sharedPreferences.getString("offline_unread_messages_id_list", "").equals("null")) {
                                editor.putString("offline_unread_messages_id_list", unreadMsgIdListTemp.toString()).apply();
                            } else {
                                String old_message_id_list = sharedPreferences.getString("offline_unread_messages_id_list", "");
                                if (old_message_id_list == null || old_message_id_list.trim().isEmpty() || old_message_id_list.trim().equals("null")) {
                                    editor.putString("offline_unread_messages_id_list", unreadMsgIdListTemp.toString()).apply();
                                } else {
                                    unreadMsgIdListTemp = Helper.getInstance().stringToJsonArray(old_message_id_list);
                                }
                            }


                            // Ids are compared as strings and only new ones are appended. For
                            // example, stored [5,7] with unread [7,9] becomes [5,7,9].
                            for (int i = 0; i < ussMsgList.size(); i++) {
                                boolean not_exists = true;
                                if (unreadMsgIdListTemp != null && unreadMsgIdListTemp.length() > 0) {
                                    for (int j = 0; j < unreadMsgIdListTemp.length(); j++) {
                                        if (unreadMsgIdListTemp.get(j).toString().equals(String.valueOf(ussMsgList.get(i).toString()))) {
                                            not_exists = false;
                                            break;
                                        }
                                    }
                                }
                                if (not_exists) {
                                    unreadMsgIdListTemp.put(ussMsgList.get(i));
                                }
                            }

                            editor.putString("offline_unread_messages_id_list", unreadMsgIdListTemp.toString()).apply();

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


    }

    /**
     * Posts to the UI thread so it can be called from socket callbacks.
     */
    private void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(OtherProfileActivity.this, message);
            }
        });

    }

    /**
     * Reloads the header avatar when an avatar-change event arrives for the user shown. Events for
     * other users, or with an empty avatar, are ignored.
     */
    public void updateUserPic(JSONObject jsonObject) {
        try {

            if (jsonObject != null) {
                if (jsonObject.optString("user_id").equals(userId) && jsonObject.optString("user_avatar") != null && !jsonObject.optString("user_avatar").isEmpty()) {
                    // The split here is at Android 5, while setProfile splits at Android 6. The
                    // older path also shows the fallback drawable on error but skips palette
                    // tinting and the disk-cache setting.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Glide.with(OtherProfileActivity.this).load(Helper.getInstance().getProfilePath(OtherProfileActivity.this, jsonObject.optString("user_avatar"))).asBitmap().placeholder(R.drawable.profile_avatar)
                                .error(R.drawable.profile_avatar).listener(new RequestListener<String, Bitmap>() {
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
                                if (null != palette) {
                                    user_profile_imageview.setBackgroundColor(palette.getDarkVibrantColor(Color.argb(0, Color.red(Color.RED), Color.green(Color.GREEN), Color.green(Color.BLUE)))
                                    );
                                }
                            }
                        }).diskCacheStrategy(DiskCacheStrategy.ALL).into(user_profile_imageview);
                    } else {
                        Glide.with(OtherProfileActivity.this).load(Helper.getInstance().getAttachmentPath(OtherProfileActivity.this, jsonObject.optString("user_avatar"))).placeholder(R.drawable.profile_avatar).error(R.drawable.profile_avatar).into(user_profile_imageview);
                    }

                    is_available = true;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
