package com.torviro.troopim.activity.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Handler;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.TextView;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.service.AudioCallingService;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.service.VideoCallingService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;
import org.json.JSONObject;

/**
 * Group profile screen with three tabs in a ViewPager. It also answers incoming call, screen share
 * and account socket events routed through BaseActivity.
 */
public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {

    TabLayout tabLayout;
    ViewPager viewPager;
    TextView tabOne, tabTWo, tabThree;
    SimpleFragmentPagerAdapter adapter;

    UsersTable usersTable;

    private Socket mSocket;
    /**
     * Both flags are reset to false whenever an incoming call is declined.
     */
    boolean is_audioCall_Detect = false, is_videoCall_Detect = false;
    /**
     * These hold the latest incoming call payload. A decline sets them to null, so readers must
     * allow for null.
     */
    JSONObject get_videoCall_object = new JSONObject(), get_audioCall_object = new JSONObject();

    // SHARED PREFERNCES
    SharedPreferences sharedPreferences;

    int width=0;

    @Override
    protected void verifiedAccount(JSONObject payWalJson) {
        if (HandlerHolder.newmessageUiHandler != null) {
            // The payload is handed to the new-message screen as message 49. It is dropped when
            // that handler isn't set.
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
                    // While the screen-share preview is showing, the stop message is held back
                    // 2000 ms. The service below is still stopped at once, without waiting.
                    new Handler().postDelayed(() -> {
                        if (HandlerHolder.screenShareViewer != null) {
                            HandlerHolder.screenShareViewer.obtainMessage(1).sendToTarget();
                        }
                    }, 2000);
                }
                // The screen-sharing service is stopped only if it is running, after the viewer
                // has been told to stop.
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
                    // The other party is share_user_id when the logged-in user is the sender,
                    // otherwise user_id. The display name is looked up only on API 26 and above.
                    String userId = AppSocket.loginUserID.trim().equals(obj.optString("user_id").trim()) ?
                            obj.optString("share_user_id") : obj.optString("user_id");
                    obj.put("name", usersTable.gettheUserName(userId));
                }
                // Outside the foreground, Android 10 and later get a call notification (kind 2
                // here) instead of an activity start. Older versions close this screen and reopen
                // through the main activity.
                if (!Helper.getInstance().isAppForground(this)) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        NotificationHelper.getInstance().sendCallNotification(obj, this, 2);
                    else {
                        finish();
                        openMainActivityforScreenshare(obj);
                    }
                } else {
                    // Each session that is already showing gets message 101 before the new screen
                    // share is opened.
                    if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null) {
                        HandlerHolder.screenShareViewer.obtainMessage(101).sendToTarget();
                    }
                    if (Helper.isInCall && HandlerHolder.videoCallViewer != null) {
                        HandlerHolder.videoCallViewer.obtainMessage(101).sendToTarget();
                    }
                    if (Helper.isInAudioCall && HandlerHolder.audioCallViewer != null) {
                        HandlerHolder.audioCallViewer.obtainMessage(101).sendToTarget();
                    }
                    // A new preview opens only if none is showing and the socket is connected;
                    // otherwise the request is dropped with no reply.
                    if (!Helper.isInScreenPreview) {
                        if (mSocket != null && mSocket.connected()) {
                            JSONObject screenjob = new JSONObject();
                            screenjob.put("user_id", AppSocket.loginUserID);
                            screenjob.put("share_user_id", obj.optString("user_id"));
                            // The screen flag is set before navigating to the screen-share page.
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
                // payload selects the target: 1 video, 2 screen share, 3 audio. status false sends
                // message 6 after 1000 ms, and status true sends message 7 at once. A missing or
                // other payload value reads as 0 or falls through and does nothing.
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
            // Outside the video preview, both viewers get message 1 at once. During the preview it
            // is posted 1000 ms later. The service is stopped right away in both cases.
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
            // The video service is stopped only if it is running.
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
                // The payload is stored before the phone-state check, so it is kept even when the
                // call is then declined. Each decline below clears it and is_videoCall_Detect only
                // if the socket is connected. Otherwise nothing is emitted and the stored payload
                // stays set.
                TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                // a busy phone line rejects the incoming call
                if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (!Helper.getInstance().isAppForground(this)) {
                        // Call notification kind 1 is for video. Below Android 10 the activity is
                        // finished and the main activity is opened instead.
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
                                    // Permission 2 is the reply sent on every decline path: phone
                                    // line busy, a video call already running, or a video preview
                                    // already open.
                                    mSocket.emit("video_call_permission", jsonObject);
                                }
                            } else {
                                if (!Helper.isInVideoPreview) {
                                    if (mSocket != null && mSocket.connected()) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("user_id", AppSocket.loginUserID);
                                        // share_user_id always names the other party, whichever
                                        // side started the call.
                                        if (AppSocket.loginUserID.trim().equals(obj.optString("user_id").trim())) {
                                            jsonObject.put("share_user_id", obj.optString("share_user_id"));
                                        } else {
                                            jsonObject.put("share_user_id", obj.optString("user_id"));
                                        }
                                        // The alive flag is set before the preview page opens.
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
            // Same order as videoCallStop: the stop message is delayed 1000 ms only while the
            // audio preview is showing, and the service stops at once.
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
            // The audio service is stopped only if it is running.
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
                // The payload is stored before the phone-state check. Each decline clears it and
                // is_audioCall_Detect only when the socket is connected, so with no connection the
                // payload remains.
                TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
                // a busy phone line rejects the incoming call
                if (tm.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (obj != null) {
                        if (!Helper.getInstance().isAppForground(this)) {
                            // Call notification kind 0 is for audio. Below Android 10 this screen
                            // closes and the main activity opens for audio.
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
                                    // Permission 2 declines the new audio call because one is
                                    // already in progress.
                                    mSocket.emit("audio_call_permission", jsonObject);
                                }
                            } else {
                                if (!Helper.isInAudioCall) {
                                    if (mSocket != null && mSocket.connected()) {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("user_id", AppSocket.loginUserID);
                                        if (AppSocket.loginUserID.trim().equals(obj.optString("user_id").trim())) {
                                            jsonObject.put("share_user_id", obj.optString("share_user_id"));
                                        } else {
                                            jsonObject.put("share_user_id", obj.optString("user_id"));
                                        }
                                        // The audio alive flag is set before the audio preview
                                        // page opens.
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
        // The adapter must be set before setupWithViewPager, which builds the tabs from the
        // adapter's pages. Custom tab icons are created after it, because setup replaces any tab
        // views made earlier.
        viewPager.setAdapter(adapter);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setSmoothScrollingEnabled(true);
        createTabIcons();
        tabLayout.setOnTabSelectedListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The preferences are fetched on first use here if they were not set earlier.
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }

        // The UI follows the system theme only from Android 10 on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean chatTheme = sharedPreferences.getBoolean("theme_selected", false);
            boolean chatThemeDefault = sharedPreferences.getBoolean("theme_default", false);
            // The screen follows the system night mode only while no theme was chosen or the
            // default theme was chosen. An explicit choice keeps the current look.
            if (!chatTheme || chatThemeDefault) {
                switch (newConfig.uiMode) {
                    // uiMode holds both the type bits and the night bits, so these cases match
                    // only a normal-type device. Car, television or other types never trigger a
                    // recreate here.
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
        try {
            switch (position){
                // Positions 1 to 3 each give every tab a third of the current screen width. For
                // example, 1080 px gives 360 px per tab, and 1081 px also gives 360 px, with 1 px
                // lost to integer division. Any other position leaves the widths unchanged.
                case 1:
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    // The width field is overwritten with the width read at this call.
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
        try {
            // Nothing is sent while disconnected, so neither the update check nor callingEvents
            // runs on this path.
            if (mSocket != null && mSocket.connected()) {
                // If the version name can't be read, app_version stays null, and JSONObject.put
                // then leaves the key out of the payload.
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
                        // The whole response is kept globally before it is checked. On success the
                        // update check runs. On failure the version is treated as acceptable and
                        // calling events are started.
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
}
