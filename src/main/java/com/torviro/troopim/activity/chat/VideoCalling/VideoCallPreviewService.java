/*
 * Runs the ringing stage of a one-to-one video call, or of a conference invite, as a system
 * overlay window for both the caller and the receiver. It then ends in one of two ways: it moves
 * into the call or conference screen, or it tears down and stops itself. onStartCommand reads the
 * intent extras, starts the ringtone and builds the full-screen overlay. It also starts a
 * one-second timer that sends is_calling_screen_active over the socket and gives up after 30
 * ticks. Other components steer it through uiHandler, which is published as
 * HandlerHolder.videoCallViewer. The flags is_emitted, moveToCall, call_end, callEnd, accept_call
 * and time_complete record what has already happened, so message 7 and the teardown in
 * stopReceivers and onDestroy can pick the next step and skip repeated stop messages.
 */
package com.torviro.troopim.activity.chat.VideoCalling;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.skyfishjy.library.RippleBackground;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.HomeWatcher;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.OnHomePressedListener;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.LockscreenService;
import com.torviro.troopim.service.VideoCallingService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * The class-wide suppression covers the deprecated platform calls used below, such as TYPE_PHONE,
 * setStreamSolo, setAudioStreamType, getDefaultDisplay and the no-argument Handler and
 * GestureDetector constructors.
 */
@SuppressWarnings("deprecation")
public class VideoCallPreviewService extends Service implements View.OnClickListener {

    /**
     * Fetched lazily in getLayoutInflate. It adds and removes the overlay root on every size
     * change and during teardown.
     */
    private WindowManager mWindowManager;
    /**
     * The overlay root that currently belongs in the window. minimize and maximize replace it each
     * time, and stopReceivers and onDestroy remove it only while it is attached.
     */
    private View mFloatingView;
    /**
     * The ringtone player. callRingtone replaces it on every call, and stopReceivers releases it
     * and sets it to null, so later callers must check for null.
     */
    MediaPlayer mp;
    /**
     * The inner content (full-screen or small layout) that intializeViews searches for child
     * views. Each size change inflates it again.
     */
    View myView;
    private Vibrator vib;
    Timer timer, vibrateTimer;
    /**
     * Only one of these two layouts is shown: me_calling_layout for an outgoing call and
     * other_calling_layout for an incoming one. Message 3 reads their visibility to tell that this
     * device is the caller.
     */
    LinearLayout me_calling_layout, other_calling_layout;
    IntentFilter filter;
    TextView caller_name, callerName, callerNameTo;
    ImageView caller_profile_pic, caller_profile_pic2;
    ConversationTable conversationTable;
    ImageView imageview_logo, end_call, endCall, acceptCall, imageview_logo1, iv_speaker;

    /**
     * caller_user_pic and caller_user_name come from the stored profile of called_user_id in
     * getBundlData. The names and picture shown in both layouts are drawn from them.
     */
    String caller_user_pic, logged_user_name, caller_user_name;
    SharedPreferences sharedPreferences;
    /**
     * meCalling is true when this device placed the call (extra isAmCalling). It picks the
     * ringtone, the layout, the audio routing and the button that message 1612125 presses.
     */
    boolean meCalling, isReceiverIsOrangeMember = false;
    Socket mSocket;
    /**
     * Screen size in pixels, captured in onStartCommand. The small window is sized from
     * device_width.
     */
    private int device_width, device_height;
    Context context;
    private LinearLayout parentLayout;
    /**
     * Every control message from other components lands here. Each case ends the preview (callEnd
     * or stopReceivers), moves into the call (moveTocall), or changes the overlay or the audio. It
     * is built with the no-argument constructor while the service's fields are initialised, so it
     * runs on the looper of the thread that creates the service.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 1:
                    // With a JSON payload, the end notice only counts when its share_user_id
                    // equals called_user_id, so notices about another peer are ignored. Without a
                    // payload, the preview ends unconditionally.
                    if (msg.obj != null) {
                        if (((org.json.JSONObject) msg.obj).optString("share_user_id").equals(called_user_id)) {
                            Helper.isAlive = false;
                            // is_emitted is already true once a stop or decline has gone out. In
                            // that case only the local teardown runs; otherwise callEnd(true)
                            // clears the call flags without sending anything.
                            if (!is_emitted) {
                                callEnd(true);
                            }
                            stopReceivers();
                        }
                    } else {
                        Helper.isAlive = false;
                        if (!is_emitted) {
                            callEnd(true);
                        }
                        stopReceivers();
                    }

                    break;

                case 2:
                    try {

                        // Message 2 carries the peer's acceptance. caller_object swaps the roles:
                        // its user_id is the payload's user_id, and its share_user_id is the
                        // payload's logged_user.
                        is_permission = true;

                        org.json.JSONObject object = (org.json.JSONObject) msg.obj;

                        caller_object = new JSONObject();
                        caller_object.put("user_id", object.optString("user_id"));
                        caller_object.put("share_user_id", object.optString("logged_user"));

                        // An active screen share is told (message 15) before the call screen
                        // opens.
                        if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null) {
                            HandlerHolder.screenShareViewer.obtainMessage(15).sendToTarget();
                        }

                        moveTocall();
                        // Unhooking the handler after moveTocall keeps later messages from
                        // reaching this instance, which is stopping.
                        HandlerHolder.videoCallViewer = null;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case 3:
                    // The busy notice only counts while the outgoing layout is showing and the
                    // incoming one is hidden, that is, only on the caller's side.
                    if (me_calling_layout != null && me_calling_layout.getVisibility() == View.VISIBLE && other_calling_layout != null && other_calling_layout.getVisibility() == View.GONE) {
                        Helper.isAlive = false;
                        callRingtone(R.raw.busy);
                        ToastUtil.getInstance().showToast(VideoCallPreviewService.this, getString(R.string.User_is_busy));
                        // The 2000 ms delay keeps the busy tone audible, because the teardown
                        // releases mp.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (!is_emitted) {
                                    callEnd(true);
                                } else {
                                    stopReceivers();
                                }
                            }
                        }, 2000);

                    }
                    break;

                case 5:
                    // Unless something was already sent, callEnd(false) emits a
                    // video_call_permission with permission 0 (a decline) before tearing down.
                    if (!is_emitted) {
                        callEnd(false);
                    }
                    stopReceivers();
                    break;

                case 6:
                    // Local teardown only; nothing is sent over the socket.
                    Helper.isAlive = false;
                    stopReceivers();
                    break;

                case 7:
                    // The flags are tested in priority order: call_end from the end_call button,
                    // callEnd from the endCall button, accept_call from acceptCall, then
                    // time_complete from the 30th timer tick. acceptCall and the timeout only set
                    // their flag and send is_calling_screen_active, so the step they need runs
                    // here.
                    if (call_end) {
                        emitStopVideoCall();

                        if (!is_emitted) {
                            callEnd(true);
                        } else {
                            stopReceivers();
                        }

                    } else if (callEnd) {
                        if (!is_emitted) {
                            callEnd(false);
                        } else {
                            stopReceivers();
                        }

                    } else if (accept_call) {
                        try {
                            // With screen sharing on, the viewer gets message 15 and moveTocall
                            // waits 1000 ms. Without it, moveTocall runs at once.
                            if (Helper.isScreenShare) {
                                if (HandlerHolder.screenShareViewer != null) {
                                    HandlerHolder.screenShareViewer.obtainMessage(15).sendToTarget();
                                }

                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        moveTocall();
                                    }
                                }, 1000);
                            } else {
                                moveTocall();
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (time_complete) {
                        // On timeout, the caller sends stop_video_call, while the receiver runs
                        // the local teardown without sending anything.
                        if (meCalling) {
                            emitStopVideoCall();
                        } else {
                            stopReceivers();
                        }
                    }

                    break;

                case 9:
                    // Unlike the other end paths, this one does not check is_emitted, so the
                    // decline is attempted every time.
                    callEnd(false);
                    break;

                case 101:
                    // Messages 101 and 115 shrink the overlay only from full screen. click_count
                    // counts every resize.
                    if (isFullscreen) {
                        click_count++;
                        minimize();
                    }
                    break;

                case 102:
                    // Silences the ring and vibration but keeps the preview open.
                    pauseTheMediaPlayer();
                    break;

                case 111:
                    // Only the receiver restarts its ring to match the current ringer mode. The
                    // caller keeps its outgoing tone.
                    if (!meCalling)
                        changeTheAudioProfile();
                    break;

                case 112:
                    // Network failure: shows a toast and tears down without emitting.
                    Helper.isAlive = false;
                    ToastUtil.getInstance().showToast(VideoCallPreviewService.this, getString(R.string.Check_network_connection));
                    stopReceivers();
                    break;

                case 113:
                    Helper.isScreen = false;
                    stopReceivers();
                    break;

                case 114:
                    // Sends is_calling_screen_active again on request.
                    socketChecking();
                    break;

                case 115:
                    if (isFullscreen) {

                        // Same as 101, but dummyViewerActivity gets message 1 first.
                        if (HandlerHolder.dummyViewerActivity != null)
                            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);

                        click_count++;
                        minimize();
                    }
                    break;

                case 116:
                    // Messages 116, 120 and 121 all send stop_video_call, when connected, and then
                    // tear down.
                    emitStopVideoCall();
                    stopReceivers();
                    break;

                case 119:
                    // Runs the calling-permission check, which may end the preview.
                    checkThePermissions();
                    break;
                case 120:
                    emitStopVideoCall();
                    stopReceivers();
                    break;

                case 121:
                    emitStopVideoCall();
                    stopReceivers();
                    break;

                case 126:
                    // Unlike message 1, this compares share_user_id with this device's own user
                    // id, not with called_user_id. A null payload is ignored.
                    org.json.JSONObject object = (org.json.JSONObject) msg.obj;
                    if (object != null && object.optString("share_user_id").equals(AppSocket.loginUserID)) {
                        Helper.isAlive = false;
                        if (!is_emitted) {
                            callEnd(true);
                        }

                        stopReceivers();
                    }

                    break;

                case 1611919:

                    // Acts as if the user tapped accept.
                    acceptCall.callOnClick();

                    break;

                case 1612125:

                    // The receiver accepts. The caller ends through end_call, which sends
                    // stop_video_call.
                    if (!meCalling) {
                        acceptCall.callOnClick();
                    } else if (meCalling) {
                        end_call.callOnClick();
                    } else {
                        endCall.callOnClick();
                    }
                    break;

            }
        }
    };
    /**
     * Created again on every start. Home and long-home presses shrink the full-screen overlay,
     * debounced with mLastClickTime.
     */
    HomeWatcher mHomeWatcher;
    boolean is_permission = false;
    /**
     * moveTocall sets moveToCall before its teardown. stopReceivers then leaves speakerphone and
     * audio mode as they are for the call screen, and onDestroy skips its stop and end steps.
     */
    boolean is_music_playing = false, moveToCall = false;
    AudioManager audioManager;
    /**
     * closeclick_count counts taps on end_call, endCall and acceptCall. More than three counted
     * taps make onClick end the whole process with System.exit(0).
     */
    int click_count = 1, closeclick_count = 0;
    /**
     * True while the full-screen layout is shown. getLayoutInflate sets it, and intializeViews and
     * the minimize triggers read it.
     */
    boolean isFullscreen = true;
    /**
     * count is the number of timer ticks (seconds) since setTimer, and 30 means timeout.
     * socket_connect counts ticks that were not on the disconnected path, and only the first of
     * them triggers a ping.
     */
    int count = 0, socket_connect = 0;
    /**
     * call_end marks the end_call button. is_emitted marks that stop_video_call or a decline has
     * been sent, or that callEnd ran.
     */
    boolean call_end = false, is_emitted = false;
    boolean callEnd = false;
    boolean accept_call = false;
    boolean time_complete = false;
    /**
     * The other party's user id, from extra share_user_id. It is static, so it is shared by every
     * instance, and every socket payload here carries it.
     */
    public static String called_user_id;
    int count_of_call_disconnect = 0;
    /**
     * One timestamp shared by home presses, small-window taps and the end buttons. Home presses
     * and taps use an 800 ms window; the end buttons use 1500 ms.
     */
    private long mLastClickTime = 0;
    JSONObject caller_object;
    /** A conference invite (BeforePreviewActivty's video_screen 4): conf, and the invite as caller_object. */
    boolean conf;
    String confCallerObject;
    private static final int OVERLAY_PERMISSION_REQUEST = 130;

    /**
     * Runs for every start intent. It reads the extras, starts the ringtone, publishes uiHandler,
     * builds the overlay, and starts the ping and timeout timer and the home-key watcher.
     * START_STICKY lets the system restart the service with a null intent; getBundlData is then
     * skipped.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Helper.isInVideoPreview = true;
        // stopSelf only asks for the service to stop, so the rest of this method still runs
        // afterwards.
        if (!Helper.isAlive && Helper.isInCall) {
            stopSelf();
        }
        context = this;

        try {
            // LockscreenService runs next to the preview, and stopReceivers stops it again.
            startService(new Intent(this, LockscreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);

        // The login id falls back to the stored user_id when the socket's id is null, blank or the
        // literal text "null".
        if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
            AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
        }
        logged_user_name = sharedPreferences.getString("user_f_name", "");

        // Must be set before getBundlData, which looks the peer's profile up in it.
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(VideoCallPreviewService.this);
        }

        timer = new Timer();
        mp = new MediaPlayer();
        vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);

        // getBundlData runs before the overlay is built, so meCalling, the names and the picture
        // are ready when intializeViews fills the views.
        if (intent != null && intent.getExtras() != null)
            getBundlData(intent);

        // Sizes are read here. The small window uses half the width: a 1080 px wide screen gives a
        // 540 px wide window.
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        device_height = displayMetrics.heightPixels;
        device_width = displayMetrics.widthPixels;

        try {
            if (mHomeWatcher != null) {
                mHomeWatcher.stopWatch();
                mHomeWatcher = null;
            }

            // A running VideoCallingService is stopped; stopServices repeats this check a few
            // lines below.
            if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, VideoCallPreviewService.this)) {
                stopService(new Intent(this, VideoCallingService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (HandlerHolder.dummyViewerActivity != null)
            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);

        try {
            Helper.isFullScreen = true;
            // uiHandler is published before the overlay and the timer start, so messages they
            // cause can already reach it.
            HandlerHolder.videoCallViewer = uiHandler;

            mSocket = ((AppSocket) getApplication()).getSocketOn();

            // The first ping goes out at once. The timer's first tick follows one second later.
            socketChecking();
            stopServices();

            mFloatingView = getLayoutInflate(1);

            setTimer();

            mHomeWatcher = new HomeWatcher(this);
            mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    // Presses less than 800 ms after the previous one are ignored.
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    if (isFullscreen && Helper.isFullScreen) {
                        click_count++;
                        minimize();
                    }

                }

                @Override
                public void onHomeLongPressed() {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    if (isFullscreen && Helper.isFullScreen) {
                        click_count++;
                        minimize();
                    }
                }
            });
            mHomeWatcher.startWatch();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return Service.START_STICKY;
    }

    public void requestAppPermissions(final String[] requestedPermissions, int requestCode) {

    }

    private void checkCallRecordPermission() {
        if (!Helper.getInstance().chekRecordAudioPermission(VideoCallPreviewService.this)) {
            String[] permission = Values.Permissions.AUDIORECORD_PERMISSION_LIST;
            requestAppPermissions(permission, Values.Permissions.AUDIOCALL_PERMISSION);
        }
    }

    private void chekstoragePermission() {
        if (!Helper.getInstance().checkStoragePermissions(VideoCallPreviewService.this)) {
            String permission[] = Values.Permissions.STORAGE_PERMISSIONS_LIST;
            requestAppPermissions(permission, Values.Permissions.STORAGE_PERMISSION);
        }
    }

    private void checkCameraPermission() {
        if (!Helper.getInstance().checkCameraPermissions(VideoCallPreviewService.this)) {
            String permission[] = Values.Permissions.CAMERA_PERMISSIONS_LIST;
            requestAppPermissions(permission, Values.Permissions.CAMERA_PERMISSION);
        }
    }

    /**
     * A type of 1 builds the full-screen overlay; any other value builds the small draggable
     * window. In both cases isFullscreen and Helper.isFullScreen are set before intializeViews,
     * which reads them. The new root is added to the window and returned, and callers store it in
     * mFloatingView.
     */
    private View getLayoutInflate(int type) {

        int windowLayoutParamType;
        WindowManager.LayoutParams mParams;

        try {
            if (type == 1) {
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new_one, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);

                myView = LayoutInflater.from(this).inflate(R.layout.videocall_preview_layout,
                        null);

                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Clearing parentLayout leaves only the freshly inflated content inside it.
                parentLayout.removeAllViews();
                parentLayout.addView(myView);

                isFullscreen = true;
                Helper.isFullScreen = true;
                intializeViews();

                // TYPE_APPLICATION_OVERLAY is required from API 26. Older versions use TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //noinspection deprecation
                    windowLayoutParamType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    //noinspection deprecation
                    windowLayoutParamType = WindowManager.LayoutParams.TYPE_PHONE;
                }

                // Not focusable and not touch-modal, so the window takes no key focus and touches
                // outside its bounds pass through. The other flags keep the screen on and show the
                // overlay over the lock screen, waking the display.
                mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT, windowLayoutParamType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);

                // The saved window offset, with a default of 100 px on each axis. Both layouts use
                // it.
                int Xpos = sharedPreferences.getInt("X-position", 100);
                int Ypos = sharedPreferences.getInt("Y-position", 100);

                mParams.x = Xpos;
                mParams.y = Ypos;

                if (mWindowManager == null) {
                    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                }

                if (HandlerHolder.dummyViewerActivity != null)
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);

                try {
                    if (mWindowManager != null) {
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                        mWindowManager.addView(mFloatingView, mParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mFloatingView = LayoutInflater.from(this).inflate(
                        R.layout.audiocall_parent_layout, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);

                myView = LayoutInflater.from(this).inflate(R.layout.audiocall_preview_layout_new, null);

                parentLayout.removeAllViews();
                parentLayout.addView(myView);

                isFullscreen = false;
                Helper.isFullScreen = false;
                // getLayoutParams is non-null here only because myView was just added to
                // parentLayout. For a 1080 px wide screen, the window is 540 × 590 px.
                ViewGroup.LayoutParams layoutParams = myView.getLayoutParams();
                layoutParams.width = device_width / 2;
                layoutParams.height = ((device_width / 2) + 50);
                myView.setLayoutParams(layoutParams);

                intializeViews();

                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    //noinspection deprecation
                    windowLayoutParamType = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    //noinspection deprecation
                    windowLayoutParamType = WindowManager.LayoutParams.TYPE_PHONE;
                }

                mParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, windowLayoutParamType, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD, PixelFormat.TRANSLUCENT);

                int Xpos = sharedPreferences.getInt("X-position", 100);
                int Ypos = sharedPreferences.getInt("Y-position", 100);

                mParams.x = Xpos;
                mParams.y = Ypos;

                if (mWindowManager == null) {
                    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                }

                try {
                    if (mWindowManager != null) {
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                        mWindowManager.addView(mFloatingView, mParams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final WindowManager.LayoutParams finalParams = mParams;

                // A single tap on the small window brings back the full-screen overlay. It uses
                // the shared 800 ms debounce, so a tap right after a home press is ignored.
                final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {

                        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                            return false;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        try {
                            click_count++;
                            maximize();
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }

                        return super.onSingleTapUp(e);
                    }

                });

                // Drag handling: DOWN records the window origin and the raw touch point, and MOVE
                // sets the origin plus the finger's raw displacement. Starting at (100, 100), a
                // finger moving from (300, 400) to (350, 380) puts the window at (150, 80).
                mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // The detector sees every event first. This way taps are recognised even
                        // though this listener consumes DOWN and UP.
                        detector.onTouchEvent(event);

                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:

                                initialX = finalParams.x;
                                initialY = finalParams.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                // Returning true on DOWN is what makes the MOVE events arrive.
                                return true;

                            case MotionEvent.ACTION_UP:

                                return true;

                            case MotionEvent.ACTION_MOVE:

                                try {
                                    finalParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                                    finalParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                                    mWindowManager.updateViewLayout(mFloatingView, finalParams);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                                return true;
                        }
                        return false;
                    }
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return mFloatingView;
    }

    /**
     * Reads the peer id, the direction, the conference flags and the invite, then loads the peer's
     * stored profile and starts the matching ringtone. An exception is only printed: fields set
     * before it keep their values, and the rest stay unset.
     */
    private void getBundlData(Intent intent) {
        try {
            if (intent != null && intent.getExtras() != null) {

                called_user_id = intent.getStringExtra("share_user_id");
                meCalling = intent.getBooleanExtra("isAmCalling", false);
                conf = intent.getBooleanExtra("conf", false);
                confCallerObject = intent.getStringExtra("caller_object");

                Contact userinfo = conversationTable.getProfile(called_user_id);

                caller_user_name = userinfo.getName();
                caller_user_pic = userinfo.getUserPic();
                isReceiverIsOrangeMember = userinfo.isOrangeMember();

                // Shared with other components as the id of the video peer. callEnd, moveTocall
                // and stopReceivers reset it to an empty string.
                Helper.videoCallUserId = called_user_id;

                if (meCalling) {
                    callRingtone(R.raw.outgoing_ringtone);
                } else {
                    callRingtone(R.raw.ringtone);
                }

            } else {
                stopReceivers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the main activity (message 441), takes the current root out of the window when it is
     * attached, and lets getLayoutInflate(2) add the small window in its place. Nothing changes
     * while mFloatingView is null.
     */
    public void minimize() {
        if (HandlerHolder.mainActivityUiHandler != null) {
            HandlerHolder.mainActivityUiHandler.obtainMessage(441).sendToTarget();
        }

        if (mFloatingView != null) {
            if (mWindowManager != null && mFloatingView.isAttachedToWindow()) {
                mWindowManager.removeView(mFloatingView);
            } else {
                try {
                    mWindowManager.addView(mFloatingView, mFloatingView.getLayoutParams());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            mFloatingView = getLayoutInflate(2);
        }
    }

    /**
     * The reverse of minimize: the current root is taken out and getLayoutInflate(1) adds the
     * full-screen overlay.
     */
    public void maximize() {
        if (mFloatingView != null) {
            if (mWindowManager != null && mFloatingView.isAttachedToWindow()) {
                mWindowManager.removeView(mFloatingView);
            } else {
                try {
                    mWindowManager.addView(mFloatingView, mFloatingView.getLayoutParams());
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            mFloatingView = getLayoutInflate(1);
        }
    }

    /**
     * Ticks every 1000 ms after a 1000 ms delay, on the timer's thread. Each tick is posted to the
     * main looper, so count and the flags change on the same thread as uiHandler. With the socket
     * connected throughout, tick 1 pings (socket_connect becomes 1), ticks 2 to 29 send nothing,
     * and tick 30 sets time_complete and pings again; message 7 then finishes the call.
     */
    private void setTimer() {
        try {
            if (timer == null) {
                timer = new Timer();
            }
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            count++;
                            if (count == 30) {
                                Helper.isAlive = false;
                                time_complete = true;
                                if (mSocket != null && mSocket.connected()) {
                                    socketChecking();
                                } else {
                                    // At the timeout with no connection, no answer can arrive, so
                                    // the teardown runs here.
                                    stopReceivers();
                                }

                            } else {
                                if (mSocket != null && !mSocket.connected()) {
                                    socketChecking();
                                } else {
                                    socket_connect++;
                                    if (socket_connect == 1) {
                                        socketChecking();
                                    }
                                }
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
     * Sends is_calling_screen_active with the peer id and payload 1. When the socket is null or
     * disconnected, nothing is sent and nothing is reported.
     */
    private void socketChecking() {
        try {
            if (mSocket != null && mSocket.connected()) {
                JSONObject object = new JSONObject();
                object.put("share_user_id", called_user_id);
                object.put("payload", 1);
                mSocket.emit("is_calling_screen_active", object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finds every control in the layout that was just inflated and fills it in for the call's
     * direction and the current size. Exceptions are only printed, so one missing view leaves the
     * rest of the setup undone.
     */
    private void intializeViews() {
        try {
            me_calling_layout = (LinearLayout) myView.findViewById(R.id.me_calling_layout);
            other_calling_layout = (LinearLayout) myView.findViewById(R.id.other_calling_layout);

            // The ripple animations run only in the full-screen layout.
            if (isFullscreen && Helper.isFullScreen) {
                RippleBackground content = (RippleBackground) myView.findViewById(R.id.content);
                content.startRippleAnimation();

                RippleBackground content1 = (RippleBackground) myView.findViewById(R.id.content1);
                content1.startRippleAnimation();
            }

            iv_speaker = myView.findViewById(R.id.iv_speaker);
            iv_speaker.setOnClickListener(this);

            caller_name = (TextView) myView.findViewById(R.id.caller_name);
            callerName = (TextView) myView.findViewById(R.id.callerName);
            caller_profile_pic = (ImageView) myView.findViewById(R.id.caller_profile_pic);
            caller_profile_pic2 = (ImageView) myView.findViewById(R.id.caller_profile_pic2);

            end_call = (ImageView) myView.findViewById(R.id.end_call);
            endCall = (ImageView) myView.findViewById(R.id.endCall);

            acceptCall = (ImageView) myView.findViewById(R.id.acceptCall);
            callerNameTo = (TextView) myView.findViewById(R.id.callerNameTo);

            if (!isFullscreen) {
                imageview_logo = (ImageView) myView.findViewById(R.id.imageview_logo);
            }

            // Outgoing calls show caller_profile_pic2 in me_calling_layout; incoming calls show
            // caller_profile_pic in other_calling_layout.
            if (meCalling) {
                other_calling_layout.setVisibility(View.GONE);
                me_calling_layout.setVisibility(View.VISIBLE);
                caller_profile_pic2.setVisibility(View.VISIBLE);
                caller_profile_pic.setVisibility(View.GONE);

                if (isFullscreen) {
                    // The "Calling " prefix appears only for an outgoing call at full size.
                    caller_name.setText("Calling " + Helper.getInstance().captilizeText(caller_user_name));

                    // The picture is loaded only when it is not null, not blank and not the
                    // literal text "null"; otherwise the default drawable is set directly.
                    if (caller_user_pic != null && !caller_user_pic.trim().isEmpty() && !caller_user_pic.trim().equals("null")) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Glide.with(this).load(Helper.getInstance().getAttachmentPath(VideoCallPreviewService.this, caller_user_pic)).placeholder(ContextCompat.getDrawable(context, R.drawable.default_pic))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)}).into(caller_profile_pic2);
                        } else {
                            // Below Lollipop, the default picture is a vector and is inflated
                            // through VectorDrawableCompat.
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            Glide.with(this).load(Helper.getInstance().getAttachmentPath(VideoCallPreviewService.this, caller_user_pic)).placeholder(vectorDrawableCompat).diskCacheStrategy(DiskCacheStrategy.ALL).transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)}).into(caller_profile_pic2);
                        }

                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            caller_profile_pic2.setImageResource(R.drawable.default_pic);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            caller_profile_pic2.setImageDrawable(vectorDrawableCompat);
                        }
                    }
                } else {
                    caller_name.setText(Helper.getInstance().captilizeText(caller_user_name));
                    callerNameTo.setVisibility(View.GONE);

                    if (caller_user_pic != null && !caller_user_pic.trim().isEmpty() && !caller_user_pic.trim().equals("null")) {

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Glide.with(this).load(Helper.getInstance().getAttachmentPath(VideoCallPreviewService.this, caller_user_pic)).placeholder(ContextCompat.getDrawable(context, R.drawable.default_pic))
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)}).into(caller_profile_pic2);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            Glide.with(this).load(Helper.getInstance().getAttachmentPath(VideoCallPreviewService.this, caller_user_pic)).placeholder(vectorDrawableCompat).diskCacheStrategy(DiskCacheStrategy.ALL).transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)}).into(caller_profile_pic2);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            caller_profile_pic2.setImageResource(R.drawable.default_pic);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            caller_profile_pic2.setImageDrawable(vectorDrawableCompat);
                        }
                    }
                }
            } else {
                other_calling_layout.setVisibility(View.VISIBLE);
                me_calling_layout.setVisibility(View.GONE);
                callerName.setText(Helper.getInstance().captilizeText(caller_user_name));
                caller_profile_pic2.setVisibility(View.GONE);
                caller_profile_pic.setVisibility(View.VISIBLE);

                if (isFullscreen) {
                    if (caller_user_pic != null  && !caller_user_pic.trim().isEmpty() && !caller_user_pic.trim().equals("null")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // The incoming branch uses error() instead of placeholder(), so the
                            // default appears only if loading fails.
                            Glide.with(context).load(Helper.getInstance().getAttachmentPath(VideoCallPreviewService.this, caller_user_pic)).error(R.drawable.default_pic)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)}).into(caller_profile_pic);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            Glide.with(context).load(Helper.getInstance().getAttachmentPath(VideoCallPreviewService.this, caller_user_pic)).diskCacheStrategy(DiskCacheStrategy.ALL).error(vectorDrawableCompat).transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)}).into(caller_profile_pic);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            caller_profile_pic.setImageResource(R.drawable.default_pic);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            caller_profile_pic.setImageDrawable(vectorDrawableCompat);
                        }
                    }
                } else {
                    if (caller_user_pic != null && !caller_user_pic.trim().isEmpty() && !caller_user_pic.trim().equals("null")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Glide.with(context).load(Helper.getInstance().getAttachmentPath(VideoCallPreviewService.this, caller_user_pic)).error(R.drawable.default_pic)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL).transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)}).into(caller_profile_pic);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            Glide.with(context).load(Helper.getInstance().getAttachmentPath(VideoCallPreviewService.this, caller_user_pic)).diskCacheStrategy(DiskCacheStrategy.ALL).error(vectorDrawableCompat).transform(new BitmapTransformation[]{new GlideRoundImageTransform(context)}).into(caller_profile_pic);
                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            caller_profile_pic.setImageResource(R.drawable.default_pic);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            caller_profile_pic.setImageDrawable(vectorDrawableCompat);
                        }
                    }
                }
            }

            // When callRingtone has already set audioManager (getBundlData runs it before the
            // overlay is built), this block is skipped and speakerphone is not forced on here.
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(true);

            }

            // The speaker icon follows the current routing in the same way as the toggle in
            // onClick: speakerphone on shows ic_new_speaker, and off shows ic_new_speaker_active.
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        iv_speaker.setImageResource(R.drawable.ic_new_speaker);
                    } else {
                        VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_new_speaker, null);
                        iv_speaker.setImageDrawable(vectorDrawableCompat);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        iv_speaker.setImageResource(R.drawable.ic_new_speaker_active);
                    } else {
                        VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_new_speaker_active, null);
                        iv_speaker.setImageDrawable(vectorDrawableCompat);
                    }
                }
            }

            // Both sizes set the same button icons and listeners; only the small window also shows
            // the logo.
            if (isFullscreen) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    end_call.setImageResource(R.drawable.ic_end_call);
                    endCall.setImageResource(R.drawable.ic_end_call);
                    acceptCall.setImageResource(R.drawable.ic_videocall_answer);
                } else {
                    VectorDrawableCompat acceptimage = VectorDrawableCompat.create(getResources(), R.drawable.ic_videocall_answer, null);
                    VectorDrawableCompat rejectedimage = VectorDrawableCompat.create(getResources(), R.drawable.ic_end_call, null);
                    end_call.setImageDrawable(rejectedimage);
                    endCall.setImageDrawable(rejectedimage);
                    acceptCall.setImageDrawable(acceptimage);
                }
                end_call.setOnClickListener(this);
                endCall.setOnClickListener(this);
                acceptCall.setOnClickListener(this);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (imageview_logo != null) {
                        imageview_logo.setImageResource(R.drawable.ic_logo_im_small);
                        imageview_logo.setVisibility(View.VISIBLE);
                    }
                    end_call.setImageResource(R.drawable.ic_end_call);
                    endCall.setImageResource(R.drawable.ic_end_call);
                    acceptCall.setImageResource(R.drawable.ic_videocall_answer);
                } else {
                    VectorDrawableCompat logo = VectorDrawableCompat.create(getResources(), R.drawable.ic_logo_im_small, null);
                    VectorDrawableCompat acceptimage = VectorDrawableCompat.create(getResources(), R.drawable.ic_videocall_answer, null);
                    VectorDrawableCompat rejectedimage = VectorDrawableCompat.create(getResources(), R.drawable.ic_end_call, null);
                    if (imageview_logo != null) {
                        imageview_logo.setVisibility(View.VISIBLE);
                        imageview_logo.setImageDrawable(logo);
                    }
                    end_call.setImageDrawable(rejectedimage);
                    endCall.setImageDrawable(rejectedimage);
                    acceptCall.setImageDrawable(acceptimage);
                }

                end_call.setOnClickListener(this);
                endCall.setOnClickListener(this);
                acceptCall.setOnClickListener(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Every 2000 ms, starting after 2000 ms, a waveform of 800 ms off and 800 ms on is started on
     * the main thread, repeating from index 1. Each tick starts it again.
     */
    private void vibrate() {
        vibrateTimer = new Timer();
        vibrateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (vib != null) {
                            long[] pattern = {800, 800};
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vib.vibrate(VibrationEffect.createWaveform(pattern, 1));
                            } else {
                                vib.vibrate(pattern, 1);
                            }
                        } else {
                            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            vibrate();
                        }
                    }
                });
            }
        }, 2000, 2000);
    }

    /**
     * Every call releases the current player and creates a new one from the raw resource. The
     * receiver plays on the speaker, but only in normal ringer mode: vibrate mode vibrates
     * instead, and silent mode leaves the new player unstarted. The caller hears the tone through
     * the earpiece routing.
     */
    public void callRingtone(int ringtone) {
        try {
            if (mp != null) {
                if (audioManager == null) {
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }

                if (!meCalling) {
                    // A receiver on silent still gets a new prepared player that is never started,
                    // so later pause and stop calls find it not playing.
                    mp.release();
                    mp = MediaPlayer.create(VideoCallPreviewService.this, ringtone);

                    audioManager.setSpeakerphoneOn(true);

                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);
                        if (!mp.isPlaying()) {
                            mp.start();
                            mp.setLooping(true);
                        }
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        vibrate();
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {

                        if (mp != null && mp.isPlaying()) {
                            mp.stop();
                        }
                    }

                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {

                    mp.release();
                    mp = MediaPlayer.create(VideoCallPreviewService.this, ringtone);

                    if (!mp.isPlaying()) {

                        if (audioManager != null) {
                            audioManager.setSpeakerphoneOn(false);
                            audioManager.setStreamSolo(AudioManager.STREAM_RING, true);
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        }

                        mp.start();
                        // Left channel at 0 and right channel at full volume.
                        mp.setVolume(0, 1);
                        mp.setLooping(true);
                        mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }



                }
            } else {
                // With no player, one is created and the method calls itself once; the second pass
                // takes the non-null branch.
                mp = new MediaPlayer();
                callRingtone(ringtone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void stopServices() {
        try {
            if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, VideoCallPreviewService.this)) {
                stopService(new Intent(this, VideoCallingService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When connected, sets is_emitted and sends stop_video_call from this user to the peer. When
     * offline, nothing is sent and is_emitted stays false, so later paths can still send.
     */
    public void emitStopVideoCall() {
        if (mSocket != null && mSocket.connected()) {
            try {
                is_emitted = true;
                JSONObject shoot = new JSONObject();
                shoot.put("user_id", AppSocket.loginUserID);
                shoot.put("share_user_id", called_user_id);
                mSocket.emit("stop_video_call", shoot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the logged-in user is an orange member, their own permission info must allow the peer.
     * When only the receiver is one, the receiver's info must allow this user. When neither is, no
     * check runs. A denial shows a toast, sends stop_video_call unless one was sent already, and
     * tears down.
     */
    private void checkThePermissions() {
        try {
            if (UsersTable.getInstance(VideoCallPreviewService.this).isOrangeMember(AppSocket.loginUserID)) {
                if (!checkUserPermissions(called_user_id)) {
                    ToastUtil.getInstance().showToast(VideoCallPreviewService.this, getString(R.string.You_cant_call_this_user));
                    if (!is_emitted) {
                        emitStopVideoCall();
                    }
                    stopReceivers();
                }
            } else {
                if (isReceiverIsOrangeMember) {
                    if (!checkTheReciverandSenderPermission(called_user_id)) {
                        ToastUtil.getInstance().showToast(VideoCallPreviewService.this, getString(R.string.You_cant_call_this_user));
                        if (!is_emitted) {
                            emitStopVideoCall();
                        }
                        stopReceivers();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads the receiver's record and its "4".communication_with block. all_users 1 allows anyone;
     * all_users 0 allows only ids listed in users. With users ["a","b"] and all_users 0, login "b"
     * gives true and "c" gives false. A missing record or block gives true, and any exception
     * leaves false.
     */
    private boolean checkTheReciverandSenderPermission(String to) {
        PermissionTable permissionTable = PermissionTable.getInstance(VideoCallPreviewService.this);
        boolean permission = false;
        try {
            JSONObject jsonObject = permissionTable.getThePermissionInfo(to, 2);
            if (jsonObject != null && to != null && jsonObject.has("4") && jsonObject.optJSONObject("4").optJSONObject("communication_with") != null) {

                JSONObject communication_with = jsonObject.optJSONObject("4").optJSONObject("communication_with");

                if (communication_with != null) {
                    if (communication_with.optInt("all_users") == 0) {
                        if (communication_with.optJSONArray("users").length() > 0) {
                            for (int i = 0; i < communication_with.optJSONArray("users").length(); i++) {
                                // The regex removes one leading and one trailing double quote, so
                                // a quoted "b" matches b.
                                String uid = communication_with.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "");
                                if (uid.equals(AppSocket.loginUserID)) {
                                    permission = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!permission) {
                        if (communication_with.optInt("all_users") == 1) {
                            permission = true;
                        }
                    }
                }
            } else {
                permission = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return permission;
    }

    /**
     * Reads the logged-in user's own record. The peer passes when listed in orange_users
     * (all_orange_users 0) or in users (all_users 0). Failing that, all_users 1 admits a
     * non-orange receiver and all_orange_users 1 an orange one. For example, all_users 1 with an
     * orange receiver and all_orange_users 0 gives false unless the peer is listed.
     */
    private boolean checkUserPermissions(String uid) {
        PermissionTable permissionTable = PermissionTable.getInstance(VideoCallPreviewService.this);
        boolean permission = false;
        try {
            JSONObject jsonObject = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);

            if (jsonObject != null && uid != null && jsonObject.has("4")) {

                JSONObject communication_with = jsonObject.optJSONObject("4").optJSONObject("communication_with");

                if (communication_with != null) {

                    if (communication_with.optInt("all_orange_users") == 0) {
                        if (communication_with.optJSONArray("orange_users").length() > 0) {
                            for (int i = 0; i < communication_with.optJSONArray("orange_users").length(); i++) {
                                String uid1 = communication_with.optJSONArray("orange_users").get(i).toString().replaceAll("^\"|\"$", "");
                                if (uid1.equals(uid)) {
                                    permission = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!permission) {
                        if (communication_with.optInt("all_users") == 0) {
                            if (communication_with.optJSONArray("users").length() > 0) {
                                for (int i = 0; i < communication_with.optJSONArray("users").length(); i++) {
                                    String uid1 = communication_with.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "");
                                    if (uid1.equals(uid)) {
                                        permission = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    if (!permission) {
                        if (!isReceiverIsOrangeMember) {
                            if (communication_with.optInt("all_users") == 1) {
                                permission = true;
                            }
                        }
                    }

                    if (!permission) {
                        if (isReceiverIsOrangeMember) {
                            if (communication_with.optInt("all_orange_users") == 1) {
                                permission = true;
                            }
                        }
                    }
                } else {
                    // A record without a communication_with block places no limit.
                    permission = true;
                }
            } else {
                permission = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return permission;
    }

    /**
     * Stops the current ring and vibration, then starts the tone for this call's direction again.
     * All three ringer modes make the same call, because callRingtone itself branches on the
     * ringer mode.
     */
    private void changeTheAudioProfile() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mp != null && mp.isPlaying()) {
                mp.pause();
            }
            if (vib != null && vib.hasVibrator()) {
                vib.cancel();
            }

            if (vibrateTimer != null) {
                vibrateTimer.cancel();
            }

            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    if (meCalling) {
                        callRingtone(R.raw.outgoing_ringtone);
                    } else {
                        callRingtone(R.raw.ringtone);
                    }
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    if (meCalling) {
                        callRingtone(R.raw.outgoing_ringtone);
                    } else {
                        callRingtone(R.raw.ringtone);
                    }
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    if (meCalling) {
                        callRingtone(R.raw.outgoing_ringtone);
                    } else {
                        callRingtone(R.raw.ringtone);
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses only; the player is kept, so the ring can be started again later.
     */
    private void pauseTheMediaPlayer() {
        try {

            if (mp != null && mp.isPlaying()) {
                mp.pause();
            }
            if (vib != null && vib.hasVibrator()) {
                vib.cancel();
            }

            if (vibrateTimer != null) {
                vibrateTimer.cancel();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs only while the socket is connected; otherwise the preview stays open. moveToCall is set
     * before stopReceivers so the teardown keeps the audio routing. The call or conference screen
     * is opened after it, because stopSelf does not stop this method.
     */
    private void moveTocall() {
        try {
            if (mSocket != null && mSocket.connected()) {
                moveToCall = true;
                stopReceivers();
                if (conf) {
                    // the conference invite answered: the host hears the join, the conference's service takes the call
                    JSONObject call = new JSONObject(confCallerObject);
                    JSONObject permission = new JSONObject();
                    // Accepts the invite (permission 1) for this user in the invite's call_id.
                    permission.put("call_id", call.optString("call_id"));
                    permission.put("user_id", AppSocket.loginUserID);
                    permission.put("permission", 1);
                    mSocket.emit("video_conference_permission", permission);
                    JSONObject conference = new JSONObject();
                    conference.put("caller_object", confCallerObject);
                    conference.put("participant_object", call.optJSONObject("participants"));
                    Navigation.getInstance().openVideoConference(this, conference, AppSocket.loginUserID, false);
                    Helper.isInVideoPreview = false;
                    return;
                }
                JSONObject shoot = new JSONObject();
                shoot.put("user_id", AppSocket.loginUserID);
                shoot.put("share_user_id", called_user_id);
                // Opens the call screen with this user and the peer; meCalling tells it which side
                // this device is.
                Navigation.getInstance().videoCallPage(VideoCallPreviewService.this, shoot, meCalling);
                Helper.isinForkoutOrAdvance = false;
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(55).sendToTarget();
                }

                Helper.isInVideoPreview = false;
                Helper.videoCallUserId = "";
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }


    /**
     * end_call and endCall both notify previewpage (message 1) even on debounced taps, and both
     * end within a 1500 ms debounce. end_call sends stop_video_call, while endCall sends a decline
     * through callEnd(false). acceptCall is not debounced: while no phone call is active, it sets
     * accept_call and pings, and message 7 completes the move into the call.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.end_call:
                if (HandlerHolder.previewpage != null) {
                    HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                }

                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                call_end = true;
                closeclick_count++;
                if (!is_emitted) {
                    emitStopVideoCall();
                }
                stopReceivers();
                if (closeclick_count > 3) {
                    System.exit(0);
                }

                break;

            case R.id.endCall:

                if (HandlerHolder.previewpage != null) {
                    HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                }
                // Counted before the debounce, unlike end_call, so fast repeated taps still count
                // toward the exit threshold.
                closeclick_count++;

                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                callEnd = true;
                if (!is_emitted) {
                    callEnd(false);
                } else {
                    stopReceivers();
                }

                if (closeclick_count > 3) {
                    System.exit(0);
                }

                break;

            case R.id.acceptCall:

                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                // Accepting is refused while a phone call is ringing or active.
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (HandlerHolder.previewpage != null) {
                        HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                    }
                    closeclick_count++;

                    accept_call = true;
                    if (Helper.getConnectivityStatus(VideoCallPreviewService.this)) {
                        if (mSocket != null && mSocket.connected()) {
                            socketChecking();
                        } else {
                            ToastUtil.getInstance().showToast(VideoCallPreviewService.this, getString(R.string.Check_network_connection));
                        }
                    } else {
                        ToastUtil.getInstance().showToast(VideoCallPreviewService.this, getString(R.string.Check_network_connection));
                    }

                    if (closeclick_count > 3) {
                        System.exit(0);
                    }
                } else {
                    ToastUtil.getInstance().showToast(VideoCallPreviewService.this, getString(R.string.Please_close_the_sim_call));
                }

                break;

            case R.id.iv_speaker:
                if (audioManager == null) {
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }
                if (audioManager != null) {
                    // Speaker off: voice-call stream soloed, ring player moved to the voice-call
                    // stream, and the active icon shown. Speaker on: music stream soloed.
                    if (audioManager.isSpeakerphoneOn()) {
                        if (audioManager != null) {
                            audioManager.setSpeakerphoneOn(false);
                            audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        }

                        if (mp != null) {
                            mp.setVolume(0, 1);
                            mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            iv_speaker.setImageResource(R.drawable.ic_new_speaker_active);
                        } else {
                            VectorDrawableCompat mWidImage = VectorDrawableCompat.create(getResources(), R.drawable.ic_new_speaker_active, null);
                            iv_speaker.setImageDrawable(mWidImage);
                        }

                    } else {

                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, true);

                        if (mp != null) {
                            mp.setVolume(0, 1);

                            mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            iv_speaker.setImageResource(R.drawable.ic_new_speaker);
                        } else {
                            VectorDrawableCompat mWidImage = VectorDrawableCompat.create(getResources(), R.drawable.ic_new_speaker, null);
                            iv_speaker.setImageDrawable(mWidImage);
                        }
                    }
                }
                break;
        }
    }

    /**
     * With is_video true, nothing is sent and only the local teardown runs. With false,
     * video_call_permission (for a conference invite,
     * video_conference_permission) is sent with permission 0. is_emitted is set before the send, even
     * when the socket is offline.
     */
    private void callEnd(boolean is_video) {
        try {
            // The shared in-call flags are cleared before anything else, so other components see
            // the call as over even if the send fails.
            Helper.isInCall = false;
            Helper.videoCallUserId = "";
            is_emitted = true;
            if (!is_video) {
                if (mSocket != null && mSocket.connected()) {
                    try {
                        org.json.JSONObject object = new org.json.JSONObject();
                        // logged_user is this device's user, user_id is the peer, and permission 0
                        // marks the decline.
                        object.put("logged_user", AppSocket.loginUserID);
                        object.put("user_id", called_user_id);
                        object.put("permission", 0);
                        if (conf) { // a conference invite declined: the one declining, in the invite's call
                            object.put("user_id", AppSocket.loginUserID);
                            object.put("call_id", new JSONObject(confCallerObject).optString("call_id"));
                        }
                        mSocket.emit(conf ? "video_conference_permission" : "video_call_permission", object);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            }
            stopReceivers();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Local teardown. Each resource is set to null after release, so repeated calls, which are
     * common here, skip what is already gone. Speakerphone and audio mode are restored unless the
     * call screen takes over. The overlay and home watcher are removed, and the service stops
     * itself.
     */
    private void stopReceivers() {
        try {

            Helper.isFullScreen = false;

            if (HandlerHolder.previewpage != null) {
                HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
            }

            count_of_call_disconnect++;

            try {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }

                if (mp != null) {
                    mp.release();
                    mp = null;
                }

                if (vibrateTimer != null) {
                    vibrateTimer.cancel();
                    vibrateTimer = null;
                }

                if (vib != null) {
                    vib.cancel();
                    vib = null;
                }

                if (audioManager != null) {
                    // All three solo settings made by callRingtone and the speaker toggle are
                    // undone.
                    audioManager.setStreamSolo(AudioManager.STREAM_MUSIC, false);
                    audioManager.setStreamSolo(AudioManager.STREAM_RING, false);
                    audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
                    if (!moveToCall) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                    }
                }

                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
                }

                // LockscreenService is stopped unless both isInScreenPreview and isInVideoPreview
                // are true. isInVideoPreview is cleared only below, after this check.
                if (!(Helper.isInScreenPreview) || !(Helper.isInVideoPreview)) {
                    stopService(new Intent(VideoCallPreviewService.this, LockscreenService.class));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            Helper.isAlive = false;
            Helper.isInVideoPreview = false;
            Helper.videoCallUserId = "";

            try {
                if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                    mWindowManager.removeView(mFloatingView);
                }

                if (mHomeWatcher != null) {
                    mHomeWatcher.stopWatch();
                    mHomeWatcher = null;
                }
            } catch (Exception e) {
                e.printStackTrace();

                if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                    mWindowManager.removeView(mFloatingView);
                }

                if (mHomeWatcher != null) {
                    mHomeWatcher = null;
                }
            }

            stopSelf();

        } catch (Exception e) {
            Helper.isAlive = false;
            Helper.isInVideoPreview = false;
            Helper.videoCallUserId = "";
            stopSelf();
            e.printStackTrace();
        }
    }

    /**
     * Sends stop_audio_call with the same payload as stop_video_call, without touching is_emitted.
     */
    public void stopCall() {
        if (mSocket != null && mSocket.connected()) {
            try {
                JSONObject shoot = new JSONObject();
                shoot.put("user_id", AppSocket.loginUserID);
                shoot.put("share_user_id", called_user_id);
                mSocket.emit("stop_audio_call", shoot);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // When nothing was sent and no call screen took over, the peer is sent stop_audio_call and
        // callEnd(true) runs the local teardown.
        if (!is_emitted && !moveToCall) {
            stopCall();
            callEnd(true);
        }

        Helper.isFullScreen = false;
        Helper.isinForkoutOrAdvance = false;

        if (HandlerHolder.previewpage != null) {
            HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
        }

        if (HandlerHolder.mainActivityUiHandler != null) {
            HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
        }

        Helper.isFullScreen = false;

        // These releases repeat those in stopReceivers. The null checks skip whatever is already
        // released.
        try {
            if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                mWindowManager.removeView(mFloatingView);
            }

            if (mHomeWatcher != null) {
                mHomeWatcher.stopWatch();
                mHomeWatcher = null;
            }

            if (timer != null) {
                timer.cancel();
                timer = null;
            }

            if (mp != null) {
                mp.release();
                mp = null;
            }

            if (vibrateTimer != null) {
                vibrateTimer.cancel();
                vibrateTimer = null;
            }

            if (vib != null) {
                vib.cancel();
                vib = null;
            }
        } catch (Exception e) {

            if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                mWindowManager.removeView(mFloatingView);
            }

            e.printStackTrace();
        }
        // The holder is cleared only when it still points to this instance's handler, so a handler
        // published by a newer instance stays in place.
        if (HandlerHolder.videoCallViewer == uiHandler) {
            HandlerHolder.videoCallViewer = null;
        }
        super.onDestroy();
    }
}
