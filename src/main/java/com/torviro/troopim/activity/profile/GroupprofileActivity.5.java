package com.torviro.troopim.activity.profile;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.NewCallerPreview;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Group profile screen. Besides the profile and tabs, it handles the socket call and
 * location-tracking hooks inherited from BaseActivity, so these events are processed while this
 * screen is showing.
 */
public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {
    ImageView groupPhoto;
    private AppBarLayout mAppBarLayout;
    LinearLayout groupActionsHolder;
    RelativeLayout topPanel;
    RelativeLayout parent_view;
    ViewPager viewPager;
    TabLayout tabLayout;
    ImageButton deleteGroup,favourite_button,pinGroup,addMembers;
    CollapsingToolbarLayout collpase_layout;
    CoordinatorLayout coordinate_layout;
    LinearLayout mTitleContainer;
    ImageView next_button,change_profile_pic;
    TextView actionLable;
    TextView action_lable;
    /**
     * One pending flag and payload per incoming request kind.
     * emitRejectPermissionAudioVideoScreenShare nulls the payload and clears the flag for the kind
     * it answers.
     */
    boolean is_audioCall_Detect = false,is_videoCall_Detect = false,is_screenShare_Detect = false;
    JSONObject get_videoCall_object = new JSONObject(),get_audioCall_object = new JSONObject(),get_screenShare_object = new JSONObject();
    int favourite_status = 0;
    /**
     * Static, so the value is shared by every instance of this screen. initViews resets it to 0
     * each time a screen is built.
     */
    public static int TAB_POSITION;
    private Socket mSocket;
    SharedPreferences sharedPreferences;
    private JSONObject get_videoConf_object = new JSONObject();
    private boolean is_videoConf_Detect = false,
            isCallDetect = false;
    private JSONObject getCallObject = new JSONObject();
    private boolean is_already_trigger = false;
    int locationTrackingRequestType = -1;
    /**
     * Id of the other party in the last location-tracking permission event. It falls back to the
     * login user id when neither id in the event differs from it.
     */
    String alaram_id = "";
    @Override
    public void initViews() {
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
        if (favourite_status == 0) {
            favourite_button.setImageResource(R.drawable.ic_fav_inactive);
        } else {
            favourite_button.setImageResource(R.drawable.ic_fav_active);
        }
        groupPhoto.setOnTouchListener(this);
        TAB_POSITION = 0;
        change_profile_pic.setOnClickListener(GroupprofileActivity.this);
        // Tapping the top panel hides the keyboard. The touch is consumed only when a focused view
        // supplied the window token. With no focus there is nothing to hide, and the touch passes
        // on.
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
        setGroupProfile(0);
        setViewpagerAdapter();


    }

    @Override
    protected void socketOnCallEnd() {
        getCallObject = null;
        isCallDetect = false;
    }

    @Override
    protected void socketOnInitiateCall(final JSONObject getCallObject) {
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
                            // An open call screen whose call id differs gets message 101. The same
                            // id is left alone.
                            if (!Helper.callUserID.equals(getCallObject.optString("call_id"))) {
                                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
                            }
                        }
                    }
                    // A running conference is sent message 101 whenever a new call arrives,
                    // whatever its id.
                    if (Helper.isConf) {
                        if (HandlerHolder.videoConferenceHandler != null) {
                            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
                        }
                    }
                    if (!Helper.iscallPreview) {
                        try {
                            // From M on, the preview draws over other apps, so overlay permission
                            // is checked first. Below M the join goes ahead with no overlay or
                            // video-permission check.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                if (!Settings.canDrawOverlays(this)) {
                                    openAlertDialog(1);
                                } else {
                                    if (Helper.getInstance().checkVideoCallPermission(this)) {
                                        if (Helper.getConnectivityStatus(this)) {
                                            // Joining needs a connected socket. If it is not
                                            // connected, nothing happens and no message is shown.
                                            if (mSocket != null && mSocket.connected()) {
                                                // Any running NewCallerPreview service is stopped
                                                // first so only one preview is active.
                                                if (Helper.getInstance().isMyServiceRunning(
                                                        NewCallerPreview.class, this))
                                                    stopService(new Intent(this, NewCallerPreview.class));

                                                // The join payload copies the incoming call fields,
                                                // with user_id set to the login user and conf set to
                                                // false.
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
                                                // Pending call state is cleared before navigating,
                                                // so the same event is not handled twice from this
                                                // screen.
                                                this.getCallObject = null;
                                                isCallDetect = false;
                                                is_already_trigger = false;
                                                Navigation.getInstance().callPreviewPage(GroupprofileActivity.this, joinCallObject,false, 0);


                                            }
                                        } else {
                                            showToast(getString(R.string.Check_network_connection));
                                        }
                                    } else {
                                        // Without video-call permissions the call is not joined
                                        // here. Permissions are requested with code 127 instead.
                                        requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                                    }

                                }
                            } else {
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
                        // A preview is already showing. A call with a different id is refused with
                        // permission 2 through request type 5; the same id is ignored.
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
    /**
     * REUEST_TYPE selects the event: 0 audio, 1 video, 2 screen share, 3 conference, 5 call. Any
     * other value emits nothing. Nothing is emitted or cleared unless the socket is connected. The
     * pending payload and flag are cleared before the emit.
     */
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
    /**
     * The payload is marked "updated" and added to recent with code 52. The list update then runs
     * on a worker thread with code 2. The put happens before Thread.start, so the worker sees it.
     */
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

    /**
     * Same pattern as updateStatusOneUserList, with recent code 53 and list code 3.
     */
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

    /**
     * Same pattern as updateStatusOneUserList, with recent code 54 and list code 4.
     */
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

    /**
     * Sends the location to the map screen as message 109. It then rewrites the stored tracking
     * array with the new coordinates, as strings, for every entry whose user_id matches entity_id.
     */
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
            // An empty or "null" stored value leaves the array empty. A stored string that does
            // not parse is replaced with "[]" when written back below.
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

    /**
     * Resolves the other party's id, trying entity_id first and then user_id. Any earlier reminder
     * alarm for that id is always cancelled. Permission 1 also schedules the tracking alarm. Any
     * non-zero permission marks the user active in the list; 0 marks them inactive.
     */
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
                // setTheLocationTrackingAlaramManager reads locationTrackingRequestType, so the
                // "type" assignment above must come first.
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

    /**
     * Order: the map is told first (message 1119), then the stop is emitted. Local cleanup of the
     * list, reminder alarm and burnout alarm runs without waiting for the ack.
     */
    private void socketEmitStopLocationTracking(Alarm alaram) {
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

    /**
     * Tears down tracking for the other party in a stop event. alaram_id stays "" when both ids
     * equal the login user.
     */
    private void updateTheLocationTrackingStatus(JSONObject stopLocationTrackingObject) {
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
                    // From M on, the notification is matched by the key id + "_1". Below M the
                    // numeric id is offset, e.g. id "42" gives notification 100041.
                    String alaram_id_TRACK = alaram_id + "_" + 1;
                    Helper.getInstance().checkAndUpdateTheNotifications(GroupprofileActivity.this, alaram_id, alaram_id_TRACK);
                } else {
                    // This path needs a numeric id. A parse failure jumps to the catch and skips
                    // all cleanup below.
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

                // Message 42 is sent only after the tracking array and list have been updated.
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


    /**
     * The alarm fires distanceTime minutes after the start time. For example, a start of 10:00:00
     * with time "30" gives 10:30:00. A missing, blank or "null" start means now, in the same
     * "yyyy-MM-dd HH:mm:ss" form. The start is converted with indiaTimeTolocalTime before parsing,
     * but the unconverted string is what gets stored.
     */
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
            // The device id is stored as the key only for request_type 2. Otherwise the key is "".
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
            // Id and user id are both the other party's id. Entity type 1 matches the type the
            // cancel calls use.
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

}
