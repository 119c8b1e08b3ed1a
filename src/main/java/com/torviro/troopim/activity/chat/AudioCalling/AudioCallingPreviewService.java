/*
 * Shows a ringing screen for an audio call as a system overlay window, for both an outgoing call
 * (extra isAmCalling true) and an incoming one, and settles whether it becomes a call or ends.
 * onStartCommand reads the peer from the intent, starts the ringtone, inflates the full-size
 * overlay and starts a one-second timer that emits is_calling_screen_active on the socket. After
 * that, numbered messages sent to uiHandler (published as HandlerHolder.audioCallViewer) and
 * button clicks drive the preview. Accepting ends in moveTocall, which opens the call page. Ending
 * goes through callEnd or stopAudioCall and then stopReceivers, which releases the player, timers,
 * vibrator and overlay and stops the service. The is_emitted and moveToCall flags are shared by
 * these paths, so onDestroy can tell whether an end signal is still owed.
 */
package com.torviro.troopim.activity.chat.AudioCalling;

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
 * The service is its own click listener. intializeViews binds the speaker, end_call, endCall and
 * acceptCall buttons to it again after every inflation, because minimize and maximize replace all
 * views.
 */
public class AudioCallingPreviewService extends Service implements View.OnClickListener {

    /**
     * end_call and endCall are separate buttons with different end paths. onClick makes end_call
     * emit stop_audio_call, and endCall emit audio_call_permission with permission 0. Message
     * 1612125 presses end_call only while meCalling is set.
     */
    ImageView caller_profile_pic, end_call, endCall, caller_profile_pic2, acceptCall, imageview_logo1;
    TextView caller_name, callerName, callerNameTo;
    /**
     * called_user_id is the peer's id from the extra share_user_id. It goes into every socket
     * payload this class sends, and message 1 compares incoming ids against it.
     */
    String caller_user_name, called_user_id, logged_user_name;
    private LinearLayout parentLayout;
    LinearLayout me_calling_layout, other_calling_layout;
    ImageView iv_speaker, imageview_logo;
    private static final int OVERLAY_PERMISSION_REQUEST = 130;
    Socket mSocket;
    AudioManager audioManager;
    View myView;
    /**
     * Ringtone player. callRingtone releases and recreates it for each tone. stopReceivers and
     * onDestroy release it and set it to null, so later code must null-check it.
     */
    MediaPlayer mp;
    Context context;
    IntentFilter filter;
    private Vibrator vib;
    /**
     * Read from the peer's contact in getBundlData. checkThePermissions uses it to choose which
     * rule set applies, and checkUserPermissions uses it to choose between the all_users and
     * all_orange_users blanket flags.
     */
    boolean isReceiverIsOrangeMember = false;
    private View mFloatingView;
    private int device_width, device_height;
    private WindowManager mWindowManager;
    /**
     * True when this device places the call. It selects the layout half, the ringtone and its
     * audio routing, which button message 1612125 presses, and whether a timeout also emits
     * stop_audio_call.
     */
    boolean meCalling;
    /**
     * timer drives the one-second socket tick from setTimer. vibrateTimer repeats the vibration
     * every two seconds. A cancelled java.util.Timer cannot be scheduled again, so each is
     * recreated rather than reused.
     */
    Timer timer, vibrateTimer;
    String caller_user_pic;
    SharedPreferences sharedPreferences;
    boolean is_permission = false, is_music_playing = false;
    int click_count = 1;
    double screenIntches = 0;
    HomeWatcher mHomeWatcher;
    ConversationTable conversationTable;
    /**
     * True while the full-screen layout is attached. getLayoutInflate sets it together with
     * Helper.isFullScreen, and messages 101 and 115 and the home listener minimize only while it
     * is true.
     */
    boolean isFullscreen = true;
    /**
     * Number of one-second ticks since setTimer started. The tick that brings it to 30 marks the
     * ring time as over, and later ticks pass 30 without matching again.
     */
    int count = 0;
    /**
     * Counts ticks on which the socket was not found disconnected. Only the tick that brings it to
     * 1 emits, so a steadily connected socket gets one extra status emit from the timer.
     */
    int socket_connect = 0;
    /**
     * Message 7 reads call_end, callEnd, accept_call and time_complete in that order, and the
     * first one found set decides the outcome. They are set by the end_call click, the endCall
     * click, the accept click and the thirtieth tick.
     */
    boolean call_end = false;
    boolean callEnd = false;
    boolean accept_call = false;
    boolean time_complete = false;
    /**
     * One debounce timestamp is shared by the home listener, the tap that maximizes and both end
     * buttons. A press within 800 ms (or 1500 ms for the end buttons) of any earlier recorded
     * press is ignored.
     */
    private long mLastClickTime = 0;
    JSONObject caller_object;

    public void requestAppPermissions(final String[] requestedPermissions,
                                      final int requestCode) {
    }

    /**
     * Created without an explicit Looper, so it uses the looper of the thread that constructs the
     * service, which for a Service is the main thread. Every message therefore runs on the UI
     * thread, alongside onClick and the posted timer work.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Refuses the call with audio_call_permission 0 unless an end signal was already
                // sent, then tears down. stopReceivers runs even after callEnd has already run it,
                // and it tolerates this because it nulls each resource it releases.
                case 5:
                    if (!is_emitted) {
                        callEnd(false);
                    }
                    stopReceivers();
                    break;
                case 6:
                    // Closes the preview without sending anything to the peer, clearing only the
                    // alive flag first.
                    Helper.isAudioAlive = false;
                    stopReceivers();
                    break;
                case 112:
                    Helper.isAudioAlive = false;
                    // Shows the network toast, then closes without any socket signal.
                    ToastUtil.getInstance().showToast(AudioCallingPreviewService.this, getString(R.string.Check_network_connection));
                    stopReceivers();
                    break;
                case 113:
                    // Clears Helper.isScreen before closing; no end signal is sent on this path.
                    Helper.isScreen = false;
                    stopReceivers();
                    break;
                case 114:
                    // Asks again for the screen status; this sends something only while the socket
                    // is connected.
                    socketChecking();
                    break;
                case 116:
                    stopAudioCall();
                    stopReceivers();
                    break;
                case 102:
                    // Silences ringtone and vibration but keeps the overlay and the timer running.
                    pauseTheMediaPlayer();
                    break;
                case 119:
                    // Runs the communication-rule check, which may close the preview.
                    checkThePermissions();
                    break;
                case 120:
                    stopAudioCall();
                    stopReceivers();
                    break;
                case 101:
                    // Shrinks the full-screen overlay to the small one. Nothing happens when it is
                    // already small.
                    if (isFullscreen) {
                        click_count++;
                        minimize();
                    }
                    break;
                case 115:
                    if (isFullscreen) {
                        // Same as 101, but first sends message 1 to dummyViewerActivity when that
                        // handler is set.
                        if (HandlerHolder.dummyViewerActivity != null)
                            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                        click_count++;
                        minimize();
                    }
                    break;
                case 111:
                    // For an incoming call only, stops the current sound and replays the ringtone
                    // so it follows the present ringer mode.
                    if (!meCalling) {
                        changeTheAudioProfile();
                    }
                    break;
                case 1:
                    // A message without payload ends the call locally; callEnd(true) sends no
                    // permission event.
                    if (msg.obj == null) {
                        Helper.isAudioAlive = false;
                        if (!is_emitted) {
                            callEnd(true);
                        }
                        stopReceivers();
                    } else {
                        JSONObject object1 = (JSONObject) msg.obj;
                        String callerUserId = object1.optString("share_user_id");
                        // A payload about a different peer is ignored, so a preview for one user
                        // is not closed by another user's event. Example: called_user_id "u7" and
                        // share_user_id "u9" leaves the preview open.
                        if (!callerUserId.equals(called_user_id)) {
                            // Returning here leaves handleMessage just as break would; nothing
                            // follows the switch.
                            return;
                        } else {
                            Helper.isAudioAlive = false;
                            if (!is_emitted) {
                                callEnd(true);
                            }
                            stopReceivers();
                        }
                    }

                    break;
                case 126:
                    JSONObject sharedObject = (JSONObject) msg.obj;
                    // Unlike message 1, this ends only when share_user_id names the logged-in user
                    // rather than the peer.
                    if (sharedObject != null && sharedObject.optString("share_user_id").equals(AppSocket.loginUserID)) {
                        Helper.isAudioAlive = false;
                        if (!is_emitted) {
                            callEnd(true);
                        }
                        stopReceivers();
                    }
                    break;

                case 1612125:
                    if (!meCalling) {
                        // Simulates a button press. callOnClick runs onClick, so the accept path's
                        // telephony check and the end path's 1500 ms debounce still apply.
                        // Incoming previews accept; outgoing ones press end_call.
                        acceptCall.callOnClick();
                    } else {
                        if (meCalling) {
                            end_call.callOnClick();
                        } else {
                            endCall.callOnClick();
                        }
                    }
                    break;
                case 1611919:
                    // Presses accept whatever the call direction.
                    acceptCall.callOnClick();
                    break;
                case 121:
                    stopAudioCall();
                    stopReceivers();
                    break;

                case 2:
                    // Handles the peer's answer carrying user_id and logged_user. A null obj
                    // throws inside the try, and the catch leaves the preview open.
                    try {
                        is_permission = true;
                        JSONObject obj = (JSONObject) msg.obj;
                        caller_object = new JSONObject();
                        caller_object.put("user_id", obj.optString("user_id"));
                        caller_object.put("share_user_id", obj.optString("logged_user"));
                        // When a screen share viewer is registered, it gets message 15 before the
                        // hand-off. Both branches then call moveTocall at once.
                        if (Helper.isScreenShare && HandlerHolder.screenShareViewer != null) {
                            HandlerHolder.screenShareViewer.obtainMessage(15).sendToTarget();
                            moveTocall();
                        } else {
                            moveTocall();
                        }
                        // Unpublishes this handler so later messages no longer reach a preview
                        // that is handing off.
                        HandlerHolder.audioCallViewer = null;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case 3:
                    // A busy reply matters only while the outgoing half is showing and the
                    // incoming half is gone, which is the meCalling layout. For an incoming
                    // preview it is ignored.
                    if (me_calling_layout != null && me_calling_layout.getVisibility() == View.VISIBLE) {
                        if (other_calling_layout != null && other_calling_layout.getVisibility() == View.GONE) {
                            Helper.isAudioAlive = false;
                            // meCalling is true here, so callRingtone plays the busy tone through
                            // the voice call stream on the earpiece.
                            callRingtone(R.raw.busy);
                            ToastUtil.getInstance().showToast(AudioCallingPreviewService.this, getString(R.string.User_is_busy));
                            // The two-second delay lets the busy tone and toast be noticed before
                            // teardown releases the player.
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (!is_emitted) {
                                        // callEnd(true) marks the end as sent without emitting a
                                        // permission event. If something was already sent, the
                                        // preview just tears down.
                                        callEnd(true);
                                    } else {
                                        stopReceivers();
                                    }
                                }
                            }, 2000);
                        }
                    }

                    break;
                case 7:
                    // Resolves whatever the user or the timer chose, taking the first set flag in
                    // order: end_call, endCall, accept, timeout. No set flag means nothing
                    // happens.
                    if (call_end) {
                        // The end_call path emits stop_audio_call again here. callEnd(true) runs
                        // only if that emit did not mark is_emitted, which happens when the socket
                        // is down.
                        stopAudioCall();
                        if (!is_emitted)
                            callEnd(true);
                        else
                            stopReceivers();
                    } else if (callEnd) {
                        if (!is_emitted)
                            callEnd(false);
                        else
                            stopReceivers();
                    } else if (accept_call) {
                        try {
                            // During a screen share, the viewer gets message 15 and the hand-off
                            // waits one second. Without a share, it happens at once.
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
                        // On timeout the caller also sends stop_audio_call. The callee side closes
                        // silently.
                        if (meCalling)
                            stopAudioCall();
                        stopReceivers();
                    }
                    break;
                case 9:
                    // Sends audio_call_permission 0 without consulting is_emitted, then tears
                    // down.
                    callEnd(false);
                    break;
            }
        }
    };
    /**
     * Set by moveTocall once a hand-off to the call page begins. onDestroy then sends no end
     * signal and leaves audio routing as it is for the call page.
     */
    boolean moveToCall = false;
    /**
     * Counts end and accept clicks. onClick compares it with 3 after each counted click.
     */
    int closeclick_count = 0;
    /**
     * This is set by callEnd and by stopAudioCall once it has sent. Every end path checks it so
     * that only one end signal is sent per preview.
     */
    boolean is_emitted = false;
    int count_of_call_disconnect = 0;

    /**
     * Can run several times on one instance, so it first clears leftovers of an earlier start.
     * getBundlData must come before getLayoutInflate, because intializeViews reads meCalling, the
     * name and the picture. mSocket must be set before the first socketChecking.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Helper.isInAudioPreview = true;
        // When no audio preview is marked alive but a call is already in progress, the service
        // closes at once. Setting is_emitted makes onDestroy send nothing for this start.
        if (!Helper.isAudioAlive) {
            if (Helper.isInAudioCall) {
                Helper.isInAudioPreview = false;
                is_emitted = true;
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        context = this;
        try {
            // Started alongside the preview; stopReceivers stops it again.
            startService(new Intent(this, LockscreenService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }

        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // Falls back to the stored user id when the static one is missing, blank or the literal
        // text "null".
        if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
            AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
        }
        logged_user_name = sharedPreferences.getString("user_f_name", "");

        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(this);

        // Cancels the previous tick timer and player, and removes the previous overlay, so a
        // repeated start does not stack a second window or a second timer.
        if (timer != null)
            timer.cancel();
        if (mp != null)
            mp.release();
        if (mFloatingView != null && mFloatingView.isAttachedToWindow())
            mWindowManager.removeView(mFloatingView);
        timer = new Timer();
        mp = new MediaPlayer();
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // After a sticky restart with a null intent the preview closes at once.
        if (intent != null && intent.getExtras() != null) {
            // Loads the peer and starts the ringtone before any view exists.
            getBundlData(intent);
        } else {
            stopReceivers();
            return START_NOT_STICKY;
        }

        try {
            if (mHomeWatcher != null) {
                mHomeWatcher.stopWatch();
                mHomeWatcher = null;
            }

            filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
            // The video calling service is stopped, if running, before the audio preview takes
            // over.
            if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, this)) {
                stopService(new Intent(this, VideoCallingService.class));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            Helper.isFullScreen = true;
            // From this point uiHandler receives messages addressed to the audio preview.
            // onDestroy clears the reference only if it still points here.
            HandlerHolder.audioCallViewer = uiHandler;
            mSocket = ((AppSocket) getApplication()).getSocketOn();
            // Emits once right away instead of waiting one second for the first tick.
            socketChecking();
            stopServices();
            // getLayoutInflate(1) already assigns mFloatingView and attaches the full-screen
            // window; the assignment here stores the same view.
            mFloatingView = getLayoutInflate(1);
            setTimer();
            mHomeWatcher = new HomeWatcher(this);
            // Pressing or long-pressing Home shrinks the full-screen overlay rather than leaving
            // it over the launcher. Both callbacks debounce 800 ms against the shared
            // mLastClickTime.
            mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    long currentClickTime = SystemClock.elapsedRealtime();
                    long elapsedTime = currentClickTime - mLastClickTime;
                    if (elapsedTime < 800L) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // Both the local flag and Helper.isFullScreen must be true, so a small overlay
                    // or another full-screen state is left as it is.
                    if (isFullscreen && Helper.isFullScreen) {
                        click_count++;
                        minimize();
                    }
                }

                @Override
                public void onHomeLongPressed() {
                    long currentClickTime = SystemClock.elapsedRealtime();
                    long elapsedTime = currentClickTime - mLastClickTime;
                    if (elapsedTime < 800L) {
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
        // START_STICKY lets the system restart the service after it is killed. Such a restart may
        // bring a null intent, which the extras check above turns into an immediate close.
        return START_STICKY;
    }


    /**
     * Requests record-audio permission only when Helper reports it missing.
     */
    private void checkCallRecordPermission() {
        if (!Helper.getInstance().chekRecordAudioPermission(this)) {
            requestAppPermissions(Values.Permissions.AUDIORECORD_PERMISSION_LIST, Values.Permissions.AUDIOCALL_PERMISSION);
        }
    }

    private void chekstoragePermission() {
        if (!Helper.getInstance().checkStoragePermissions(this)) {
            requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
        }
    }

    private void checkCameraPermission() {
        if (!Helper.getInstance().checkCameraPermissions(this)) {
            requestAppPermissions(Values.Permissions.CAMERA_PERMISSIONS_LIST, Values.Permissions.CAMERA_PERMISSION);
        }
    }

    /**
     * Builds the overlay for the given size. 1 means full screen; any other value means the small
     * draggable window. Each call inflates fresh views, sets the fullscreen flags, runs
     * intializeViews and attaches the window at the stored X-position and Y-position (100 when
     * absent). It returns mFloatingView, which it also assigns. Exceptions are printed and the
     * current mFloatingView is returned.
     */
    private View getLayoutInflate(int size) {
        try {
            if (size == 1) {
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new_one, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                myView = LayoutInflater.from(this).inflate(R.layout.audiocall_preview_layout, null);
                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The container is freshly inflated, so this only guarantees the preview layout is
                // its single child.
                parentLayout.removeAllViews();
                parentLayout.addView(myView);
                isFullscreen = true;
                Helper.isFullScreen = true;
                // Runs after isFullscreen is set to true so the ripple animations start and the
                // full-size text and images are used.
                intializeViews();

                int LAYOUT_FLAG;
                // From Android O, overlays from ordinary apps must use TYPE_APPLICATION_OVERLAY;
                // older versions use TYPE_PHONE.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
                }

                // Fills the screen, takes no key focus, passes touches outside it to windows
                // behind, keeps the screen on and shows over the lock screen, dismissing the
                // keyguard and turning the screen on so an incoming call is visible.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                        PixelFormat.TRANSLUCENT);
                int X_pos = sharedPreferences.getInt("X-position", 100);
                int Y_pos = sharedPreferences.getInt("Y-position", 100);

                params.x = X_pos;
                params.y = Y_pos;

                if (mWindowManager == null) {
                    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                }
                try {
                    if (mWindowManager != null) {
                        // WindowManager throws when a view that is already attached is added
                        // again, so any attached copy is removed first.
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                        mWindowManager.addView(mFloatingView, params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.audiocall_parent_layout, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                myView = LayoutInflater.from(this).inflate(R.layout.audiocall_preview_layout_new, null);
                parentLayout.removeAllViews();
                parentLayout.addView(myView);
                // Set before intializeViews so it skips the ripples and looks up imageview_logo,
                // which only the small layout uses.
                isFullscreen = false;
                Helper.isFullScreen = false;
                ViewGroup.LayoutParams layoutParams = myView.getLayoutParams();
                // The small window is half the device width and 50 px taller than wide. Example:
                // deviceWidth 1080 gives 540 by 590.
                layoutParams.width = AppSocket.deviceWidth / 2;
                layoutParams.height = (AppSocket.deviceWidth / 2) + 50;
                myView.setLayoutParams(layoutParams);

                intializeViews();

                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                final WindowManager.LayoutParams params;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // WRAP_CONTENT keeps the window the size of the small preview, so the rest of
                    // the screen stays usable.
                    params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                            PixelFormat.TRANSLUCENT);
                } else {
                    params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.WRAP_CONTENT,
                            WindowManager.LayoutParams.TYPE_PHONE,
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                    WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                                    WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                            PixelFormat.TRANSLUCENT
                    );
                }

                int X_pos = sharedPreferences.getInt("X-position", 100);
                int Y_pos = sharedPreferences.getInt("Y-position", 100);

                params.x = X_pos;
                params.y = Y_pos;
                if (mWindowManager == null) {
                    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                }
                try {
                    if (mWindowManager != null) {
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                        mWindowManager.addView(mFloatingView, params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


                // A single tap restores full screen, unless it comes within 800 ms of the last
                // recorded press.
                GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent e) {
                        long currentClickTime = SystemClock.elapsedRealtime();
                        long elapsedTime = currentClickTime - mLastClickTime;
                        if (elapsedTime < 800L) {
                            return false;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        try {
                            click_count++;
                            maximize();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }

                        return super.onSingleTapUp(e);
                    }
                });
                // Drag the minimized window around the screen
                mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                    // Window position and raw finger position captured on ACTION_DOWN, so each
                    // move is computed from the start of the drag rather than accumulated step by
                    // step.
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Every event goes to the gesture detector first, so the window can both
                        // be dragged and tapped.
                        gestureDetector.onTouchEvent(event);
                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                // Returning true on ACTION_DOWN is needed to receive the following
                                // MOVE and UP events.
                                return true;
                            case MotionEvent.ACTION_UP:
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                try {
                                    // Moves the window by the finger's total offset. Example:
                                    // params.x 100 with touch at raw x 300, then the finger at
                                    // 360, gives params.x 160. The position is not written back to
                                    // the preferences here.
                                    params.x = initialX + (int) (event.getRawX() - initialTouchX);
                                    params.y = initialY + (int) (event.getRawY() - initialTouchY);
                                    mWindowManager.updateViewLayout(mFloatingView, params);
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
     * Reads the peer id and call direction, then loads name, picture and orange flag from the
     * stored contact. If the lookup yields null, the exception is caught; the name and picture
     * stay unset and no ringtone starts.
     */
    private void getBundlData(Intent intent) {
        try {
            if (intent == null || intent.getExtras() == null) {
                stopReceivers();
                return;
            }
            called_user_id = intent.getStringExtra("share_user_id");
            meCalling = intent.getBooleanExtra("isAmCalling", false);
            Contact contactFrom = conversationTable.getProfile(called_user_id);
            caller_user_name = contactFrom.getName();
            caller_user_pic = contactFrom.getUserPic();
            isReceiverIsOrangeMember = contactFrom.isOrangeMember();
            // Published so other code can tell which user the open audio preview belongs to.
            // callEnd, stopReceivers and moveTocall set it back to empty.
            Helper.audioCallUserId = called_user_id;
            if (meCalling) {
                // The outgoing ringback and the incoming ringtone are routed differently inside
                // callRingtone, according to meCalling.
                callRingtone(R.raw.outgoing_ringtone);
            } else {
                callRingtone(R.raw.ringtone);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends message 441 to the main activity, takes the current window off the screen, then builds
     * the small window. When the old window was detached, the else branch briefly re-adds it
     * before it is replaced; the branch also runs with a null mWindowManager, whose exception is
     * caught.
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

            // Returns from getLayoutInflate only after the new window is added, so the preview is
            // never left without a view unless inflation fails.
            mFloatingView = getLayoutInflate(2);
        }
    }

    /**
     * Reverse of minimize: replaces the small window with the full-screen one. It does not send
     * message 441.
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
     * Runs the tick every 1000 ms after a 1000 ms delay. TimerTask runs on the Timer's own thread,
     * so each tick posts its work to the main looper, where it can touch the socket fields and
     * flags safely alongside uiHandler.
     */
    private void setTimer() {
        try {
            if (timer == null)
                timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {

                        public void run() {
                            count++;
                            // About 30 seconds after setTimer the ring time is over. Without a
                            // connected socket the preview closes at once; otherwise one more
                            // status emit lets message 7 resolve the timeout through
                            // time_complete.
                            if (count == 30) {
                                Helper.isAudioAlive = false;
                                time_complete = true;
                                if (mSocket == null || !mSocket.connected()) {
                                    stopReceivers();
                                } else {
                                    socketChecking();
                                }
                            } else {
                                // While the socket exists but is disconnected, each tick calls
                                // socketChecking, which sends nothing until the connection is
                                // back.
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
     * Sends the screen-status request with the peer id and payload 3 only while the socket is
     * connected. Otherwise it does nothing, and the timer is what calls it again.
     */
    private void socketChecking() {
        try {
            if (mSocket != null && mSocket.connected()) {
                JSONObject object = new JSONObject();
                object.put("share_user_id", called_user_id);
                object.put("payload", 3);
                mSocket.emit("is_calling_screen_active", object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wires the freshly inflated myView. It must run after getLayoutInflate has set myView and
     * isFullscreen, and after getBundlData has filled meCalling and the peer details. Any
     * exception stops the wiring at that point and is only printed.
     */
    private void intializeViews() {
        try {
            me_calling_layout = myView.findViewById(R.id.me_calling_layout);
            other_calling_layout = myView.findViewById(R.id.other_calling_layout);
            // Ripple animations exist only in the full-screen layout.
            if (isFullscreen && Helper.isFullScreen) {
                RippleBackground rippleBackground = (RippleBackground) myView.findViewById(R.id.content);
                rippleBackground.startRippleAnimation();
                RippleBackground rippleBackground1 = (RippleBackground) myView.findViewById(R.id.content1);
                rippleBackground1.startRippleAnimation();
            }
            iv_speaker = myView.findViewById(R.id.iv_speaker);
            iv_speaker.setOnClickListener(this);
            caller_name = myView.findViewById(R.id.caller_name);
            callerName = myView.findViewById(R.id.callerName);
            caller_profile_pic = myView.findViewById(R.id.caller_profile_pic);
            caller_profile_pic2 = myView.findViewById(R.id.caller_profile_pic2);
            end_call = myView.findViewById(R.id.end_call);
            endCall = myView.findViewById(R.id.endCall);
            acceptCall = myView.findViewById(R.id.acceptCall);
            callerNameTo = myView.findViewById(R.id.callerNameTo);
            if (!isFullscreen)
                imageview_logo = myView.findViewById(R.id.imageview_logo);
            // The outgoing side shows me_calling_layout with caller_profile_pic2. The incoming
            // side shows other_calling_layout with caller_profile_pic.
            if (meCalling) {
                other_calling_layout.setVisibility(View.GONE);
                me_calling_layout.setVisibility(View.VISIBLE);
                caller_profile_pic2.setVisibility(View.VISIBLE);
                caller_profile_pic.setVisibility(View.GONE);
                if (isFullscreen) {
                    // In full screen the outgoing label reads "Calling " plus the name. The small
                    // window shows only the name and hides callerNameTo.
                    caller_name.setText("Calling " + Helper.getInstance().captilizeText(caller_user_name));
                    // A picture is loaded only when the stored value is non-null, non-blank and
                    // not the text "null"; otherwise the default image is set directly.
                    if (caller_user_pic != null && !caller_user_pic.trim().isEmpty() && !caller_user_pic.trim().equals("null")) {
                        // Before Lollipop, vector drawables cannot be loaded by resource id, so a
                        // VectorDrawableCompat is built and passed instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            Glide.with(this).
                                    load(Helper.getInstance().getAttachmentPath(context, caller_user_pic)).
                                    placeholder(ContextCompat.getDrawable(context, R.drawable.default_pic)).
                                    diskCacheStrategy(DiskCacheStrategy.ALL).
                                    transform(new GlideRoundImageTransform(context)).into(caller_profile_pic2);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            Glide.with(this).load(Helper.getInstance().getAttachmentPath
                                    (context, caller_user_pic)).placeholder(vectorDrawableCompat).
                                    diskCacheStrategy(DiskCacheStrategy.ALL).transform(new GlideRoundImageTransform(context)).
                                    into(caller_profile_pic2);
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
                            Glide.with(this).
                                    load(Helper.getInstance().getAttachmentPath(context, caller_user_pic)).
                                    placeholder(ContextCompat.getDrawable(context, R.drawable.default_pic)).
                                    diskCacheStrategy(DiskCacheStrategy.ALL).
                                    transform(new GlideRoundImageTransform(context)).into(caller_profile_pic2);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            Glide.with(this).load(Helper.getInstance().getAttachmentPath
                                    (context, caller_user_pic)).placeholder(vectorDrawableCompat).
                                    diskCacheStrategy(DiskCacheStrategy.ALL).transform(new GlideRoundImageTransform(context)).
                                    into(caller_profile_pic2);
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
                    if (caller_user_pic != null && !caller_user_pic.trim().isEmpty() && !caller_user_pic.trim().equals("null")) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            // For incoming calls the default picture is shown only when loading
                            // fails (error), not while loading, unlike the placeholder used on the
                            // outgoing side.
                            Glide.with(context).load(Helper.getInstance().getAttachmentPath
                                    (context, caller_user_pic)).
                                    error(R.drawable.default_pic).diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .transform(new GlideRoundImageTransform(context)).into(caller_profile_pic);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            Glide.with(context).load(Helper.getInstance().getAttachmentPath(context, caller_user_pic)).
                                    diskCacheStrategy(DiskCacheStrategy.ALL).error(vectorDrawableCompat).transform(new GlideRoundImageTransform(context)).
                                    into(caller_profile_pic);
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
                            Glide.with(context).load(Helper.getInstance().getAttachmentPath
                                    (context, caller_user_pic)).
                                    error(R.drawable.default_pic).diskCacheStrategy(DiskCacheStrategy.ALL).
                                    transform(new GlideRoundImageTransform(context)).into(caller_profile_pic);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                            Glide.with(context).load(Helper.getInstance().getAttachmentPath(context, caller_user_pic)).
                                    diskCacheStrategy(DiskCacheStrategy.ALL).error(vectorDrawableCompat).transform(new GlideRoundImageTransform(context)).
                                    into(caller_profile_pic);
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
            // The speakerphone is switched off only the first time, when audioManager is still
            // null. Later inflations keep the current routing so the icon below matches it.
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                audioManager.setSpeakerphoneOn(false);
            }

            if (audioManager != null) {
                // Speakerphone on shows ic_new_speaker; off shows ic_new_speaker_active. onClick
                // swaps them the same way.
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

            if (isFullscreen) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    end_call.setImageResource(R.drawable.ic_end_call);
                    endCall.setImageResource(R.drawable.ic_end_call);
                    acceptCall.setImageResource(R.drawable.ic_answer);
                } else {
                    VectorDrawableCompat answer = VectorDrawableCompat.create(getResources(), R.drawable.ic_answer, null);
                    VectorDrawableCompat end = VectorDrawableCompat.create(getResources(), R.drawable.ic_end_call, null);
                    end_call.setImageDrawable(end);
                    endCall.setImageDrawable(end);
                    acceptCall.setImageDrawable(answer);
                }
                end_call.setOnClickListener(this);
                endCall.setOnClickListener(this);
                acceptCall.setOnClickListener(this);
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // imageview_logo is looked up only for the small layout, so it stays null on a
                    // first full-screen inflation and is guarded here.
                    if (imageview_logo != null) {
                        imageview_logo.setImageResource(R.drawable.ic_logo_im_small);
                        imageview_logo.setVisibility(View.VISIBLE);
                    }
                    end_call.setImageResource(R.drawable.ic_end_call);
                    endCall.setImageResource(R.drawable.ic_end_call);
                    acceptCall.setImageResource(R.drawable.ic_answer);
                } else {
                    VectorDrawableCompat logo = VectorDrawableCompat.create(getResources(), R.drawable.ic_logo_im_small, null);
                    VectorDrawableCompat answer = VectorDrawableCompat.create(getResources(), R.drawable.ic_answer, null);
                    VectorDrawableCompat end = VectorDrawableCompat.create(getResources(), R.drawable.ic_end_call, null);
                    if (imageview_logo != null) {
                        imageview_logo.setVisibility(View.VISIBLE);
                        imageview_logo.setImageDrawable(logo);
                    }
                    end_call.setImageDrawable(end);
                    endCall.setImageDrawable(end);
                    acceptCall.setImageDrawable(answer);
                }
                end_call.setOnClickListener(this);
                endCall.setOnClickListener(this);
                acceptCall.setOnClickListener(this);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every two seconds, starting after two seconds, a tick posts to the main looper and issues
     * the vibration pattern with repeat index 1. changeTheAudioProfile, pauseTheMediaPlayer and
     * stopReceivers cancel both the vibrator and this timer.
     */
    private void vibrate() {
        vibrateTimer = new Timer();
        vibrateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {

                    public void run() {
                        if (vib != null) {
                            long[] pattern = {800L, 800L};
                            if (Build.VERSION.SDK_INT >= 26) {
                                vib.vibrate(VibrationEffect.createWaveform(pattern, 1));
                            } else {
                                vib.vibrate(pattern, 1);
                            }
                        } else {
                            vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                            vibrate();
                        }
                    }
                });
            }
        }, 2000, 2000);
    }


    /**
     * Plays ringId with routing chosen by direction. For an incoming call the tone plays on the
     * speaker, subject to the ringer mode. For an outgoing call it loops on the voice call stream
     * through the earpiece. When mp is null, an empty player is created and the method calls
     * itself once, reaching the branch that recreates the player from the resource.
     */
    public void callRingtone(int ringId) {
        try {
            if (mp != null) {
                if (audioManager == null)
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (!meCalling) {
                    // The old player is released before MediaPlayer.create makes a prepared one
                    // for the new resource, so only one player holds audio at a time.
                    mp.release();
                    mp = MediaPlayer.create(this, ringId);
                    audioManager.setSpeakerphoneOn(true);
                    // Normal mode starts a looping ringtone, vibrate mode starts the vibration
                    // timer instead, and silent mode makes sure nothing plays.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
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
                    // Communication mode is set after the ringer choice, whichever mode applied.
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    mp.release();
                    mp = MediaPlayer.create(this, ringId);
                    if (!mp.isPlaying()) {
                        if (audioManager != null) {
                            // The ringback goes to the earpiece on the voice call stream, with
                            // that stream soloed. setVolume(0, 1) sets the left channel to 0 and
                            // the right to full.
                            audioManager.setSpeakerphoneOn(false);
                            audioManager.setMode(AudioManager.MODE_IN_CALL);
                            audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
                        }
                        mp.start();
                        mp.setVolume(0, 1);
                        mp.setLooping(true);
                        mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    }
                }
            } else {
                mp = new MediaPlayer();
                callRingtone(ringId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops VideoCallingService when Helper reports it running. onStartCommand performs the same
     * check earlier.
     */
    private void stopServices() {
        try {
            if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, this)) {
                stopService(new Intent(this, VideoCallingService.class));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends stop_audio_call only while connected, and sets is_emitted only in that case. With the
     * socket down, is_emitted stays false, so onDestroy still tries stopCall and callEnd later.
     */
    public void stopAudioCall() {
        if (mSocket != null && mSocket.connected()) {
            try {
                is_emitted = true;
                JSONObject object = new JSONObject();
                object.put("user_id", AppSocket.loginUserID);
                object.put("share_user_id", called_user_id);
                mSocket.emit("stop_audio_call", object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the logged-in user is an orange member, that user's own rules decide. Otherwise the
     * peer's rules decide only when the peer is an orange member, and with neither being a member
     * the call goes ahead unchecked. A refusal shows a toast, sends stop_audio_call if nothing was
     * sent yet, and tears down.
     */
    private void checkThePermissions() {
        try {
            boolean is_user_orange_member = UsersTable.getInstance(this).isOrangeMember(AppSocket.loginUserID);
            if (is_user_orange_member) {
                boolean can_call_this_user = checkUserPermissions(called_user_id);
                if (!can_call_this_user) {
                    ToastUtil.getInstance().showToast(this, getString(R.string.You_cant_call_this_user));
                    if (!is_emitted)
                        stopAudioCall();
                    stopReceivers();
                }
            } else {
                if (isReceiverIsOrangeMember) {
                    boolean can_call_this_user = checkTheReciverandSenderPermission(called_user_id);
                    if (!can_call_this_user) {
                        ToastUtil.getInstance().showToast(this, getString(R.string.You_cant_call_this_user));
                        if (!is_emitted)
                            stopAudioCall();
                        stopReceivers();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the peer's stored permission info of kind 2, under key "4" then "communication_with".
     * With all_users 0, the logged-in id must appear in users; with all_users 1 anyone may call.
     * Missing info allows the call. A missing users array while all_users is 0 throws inside the
     * try, which leaves canICall false.
     */
    private boolean checkTheReciverandSenderPermission(String called_user_id) {
        PermissionTable permissionTable = PermissionTable.getInstance(this);
        boolean canICall = false;
        try {
            JSONObject object = permissionTable.getThePermissionInfo(called_user_id, 2);
            if (object != null && called_user_id != null && object.has("4") && object.optJSONObject("4").optJSONObject("communication_with") != null) {
                JSONObject userPermion = object.optJSONObject("4").optJSONObject("communication_with");
                if (userPermion != null) {
                    if (userPermion.optInt("all_users") == 0) {
                        if (userPermion.optJSONArray("users").length() > 0) {
                            for (int i = 0; i < userPermion.optJSONArray("users").length(); i++) {
                                // Quotes at either end of an entry are stripped before comparing.
                                // Example: the entry "\"u7\"" becomes u7 and matches a logged-in
                                // id u7.
                                String tempMemberId = userPermion.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "");
                                if (tempMemberId.equals(AppSocket.loginUserID)) {
                                    canICall = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!canICall) {
                        if (userPermion.optInt("all_users") == 1) {
                            canICall = true;
                        }
                    }
                }
            } else {
                canICall = true;
            }
        } catch (Exception e) {

            e.printStackTrace();
        }
        return canICall;
    }

    // Without stored communication rules for the logged user, the call is allowed
    private boolean checkUserPermissions(String called_user_id) {
        // Checks the logged-in user's own rules in four steps: the orange_users list when
        // all_orange_users is 0, then the users list when all_users is 0, then all_users 1 for a
        // non-orange peer, then all_orange_users 1 for an orange peer.
        PermissionTable permissionTable = PermissionTable.getInstance(this);
        boolean canICall = false;
        try {
            JSONObject object = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);
            if (object != null && called_user_id != null && object.has("4") && object.optJSONObject("4").optJSONObject("communication_with") != null) {
                JSONObject userPermion = object.optJSONObject("4").optJSONObject("communication_with");
                if (userPermion != null) {
                    if (userPermion.optInt("all_orange_users") == 0) {
                        if (userPermion.optJSONArray("orange_users").length() > 0) {
                            for (int i = 0; i < userPermion.optJSONArray("orange_users").length(); i++) {
                                String tempMemberId = userPermion.optJSONArray("orange_users").get(i).toString().replaceAll("^\"|\"$", "");
                                if (tempMemberId.equals(called_user_id)) {
                                    canICall = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!canICall) {
                        if (userPermion.optInt("all_users") == 0) {
                            if (userPermion.optJSONArray("users").length() > 0) {
                                for (int i = 0; i < userPermion.optJSONArray("users").length(); i++) {
                                    String tempMemberId = userPermion.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "");
                                    if (tempMemberId.equals(called_user_id)) {
                                        canICall = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    // Blanket flags apply only to their own kind of peer. Example: all_users 1,
                    // all_orange_users 0, an empty orange_users list and an orange peer lead to a
                    // refusal.
                    if (!canICall) {
                        if (!isReceiverIsOrangeMember) {
                            if (userPermion.optInt("all_users") == 1) {
                                canICall = true;
                            }
                        }
                    }

                    if (!canICall) {
                        if (isReceiverIsOrangeMember) {
                            if (userPermion.optInt("all_orange_users") == 1) {
                                canICall = true;
                            }
                        }
                    }
                }
            } else {
                canICall = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return canICall;
    }


    /**
     * Silences the current ringtone and vibration, then replays the ringtone for the call
     * direction. Each listed ringer mode takes the same step, and callRingtone itself picks sound,
     * vibration or silence from the mode. A mode outside the three listed leaves everything
     * silent. The local audioManager shadows the field.
     */
    private void changeTheAudioProfile() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mp != null && mp.isPlaying()) {
                mp.pause();
            }
            if (vib != null && vib.hasVibrator())
                vib.cancel();
            if (vibrateTimer != null)
                vibrateTimer.cancel();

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
     * Silences without closing. mp is paused, not released, and the cancelled vibrateTimer is left
     * non-null; vibrate creates a new one when needed.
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
     * Hands off to the audio call page, but only while the socket is connected; otherwise nothing
     * happens and the preview stays open. moveToCall is set before stopReceivers so that the
     * onDestroy following stopSelf treats this as a hand-off, sends no end signal and keeps the
     * audio routing.
     */
    private void moveTocall() {
        try {
            if (mSocket != null && mSocket.connected()) {
                moveToCall = true;
                stopReceivers();
                JSONObject object = new JSONObject();
                object.put("user_id", AppSocket.loginUserID);
                object.put("share_user_id", called_user_id);
                Navigation.getInstance().audioCallPage(this, object, meCalling);
                Helper.isinForkoutOrAdvance = false;
                if (HandlerHolder.conversationHandler != null)
                    HandlerHolder.conversationHandler.obtainMessage(55).sendToTarget();
                Helper.isInAudioPreview = false;
                Helper.audioCallUserId = "";
            }
        } catch (Exception e) {
            try {
                e.printStackTrace();
            } catch (Exception localException) {
                localException.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Only started with startService; binding is not supported.
        return null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The speaker button toggles the route. From speaker it goes to the earpiece and solos
            // the voice call stream; from earpiece it goes to the speaker and solos the music
            // stream. The player's stream and volume follow the route, and the icon is swapped to
            // match.
            case R.id.iv_speaker:
                if (audioManager == null)
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if (audioManager != null) {
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, true);
                        if (mp != null) {
                            mp.setVolume(0, 1);
                            mp.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            iv_speaker.setImageResource(R.drawable.ic_new_speaker_active);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_new_speaker_active, null);
                            iv_speaker.setImageDrawable(vectorDrawableCompat);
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
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_new_speaker, null);
                            iv_speaker.setImageDrawable(vectorDrawableCompat);
                        }

                    }
                }
                break;

            case R.id.end_call:
                // previewpage is notified before the debounce, so even an ignored press sends
                // message 1.
                if (HandlerHolder.previewpage != null) {
                    HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                }

                long currentClickTime = SystemClock.elapsedRealtime();
                long elapsedTime = currentClickTime - mLastClickTime;
                if (elapsedTime < 1500L) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // call_end is recorded so a later message 7 also resolves as an end. The stop
                // signal goes out at once unless one was already sent.
                call_end = true;
                closeclick_count++;
                if (!is_emitted)
                    stopAudioCall();
                stopReceivers();
                if (closeclick_count > 3) {
                    System.exit(0);
                }


                break;
            case R.id.endCall:
                if (HandlerHolder.previewpage != null) {
                    HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                }

                // Unlike end_call, this counts the press before the debounce, so ignored presses
                // also raise closeclick_count.
                closeclick_count++;
                long currentClickTime1 = SystemClock.elapsedRealtime();
                long elapsedTime1 = currentClickTime1 - mLastClickTime;
                if (elapsedTime1 < 1500L) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // callEnd(false) refuses the call with audio_call_permission 0. When an end was
                // already sent, the preview just tears down.
                callEnd = true;
                if (!is_emitted)
                    callEnd(false);
                else
                    stopReceivers();
                if (closeclick_count > 3) {
                    System.exit(0);
                }


                break;

            case R.id.acceptCall:
                TelephonyManager telephonyManager = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
                // Accepting is allowed only while the phone has no cellular call in progress.
                // Otherwise a toast asks the user to close it and nothing else changes.
                if (telephonyManager.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
                    if (HandlerHolder.previewpage != null) {
                        HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                    }


                    if (AppSocket.isAudioCallEnabled) {
                        closeclick_count++;
                        // Accepting only marks accept_call and sends the status request.
                        // moveTocall runs later, when message 7 arrives and finds accept_call set.
                        // Without a network connection a toast appears, but accept_call stays set.
                        accept_call = true;
                        if (Helper.getConnectivityStatus(this)) {
                            if (mSocket != null && mSocket.connected()) {
                                socketChecking();
                            } else {
                                ToastUtil.getInstance().showToast(this, this.getString(R.string.Check_network_connection));
                            }
                        } else {
                            ToastUtil.getInstance().showToast(this, this.getString(R.string.Check_network_connection));
                        }
                        if (closeclick_count > 3) {
                            System.exit(0);
                        }
                    } else {
                        // With the audio call feature switched off, the preview closes without
                        // sending any signal.
                        ToastUtil.getInstance().showToast(this, this.getString(R.string.audiocall_feature_not_available));
                        stopReceivers();
                    }
                } else {
                    ToastUtil.getInstance().showToast(this, this.getString(R.string.Please_close_the_sim_call));
                }

                break;

        }
    }

    /**
     * isEmit false sends audio_call_permission with permission 0 to the peer while connected.
     * isEmit true sends nothing. Both set is_emitted first, so onDestroy and the other end paths
     * skip their own signals, then clear the in-call state and tear down.
     */
    private void callEnd(boolean isEmit) {
        try {
            is_emitted = true;
            Helper.isInAudioCall = false;
            Helper.audioCallUserId = "";
            if (!isEmit) {
                if (mSocket != null && mSocket.connected()) {
                    try {
                        JSONObject object = new JSONObject();
                        object.put("logged_user", AppSocket.loginUserID);
                        object.put("user_id", called_user_id);
                        object.put("permission", 0);
                        mSocket.emit("audio_call_permission", object);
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
     * Central teardown, reached from every end and hand-off path. Each released resource is set to
     * null so a repeated call skips it. It notifies previewpage and the main activity (message
     * 19), stops LockscreenService, clears the shared preview flags, removes the overlay and home
     * watcher, and calls stopSelf, which leads to onDestroy.
     */
    private void stopReceivers() {
        try {
            if (HandlerHolder.previewpage != null) {
                HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
            }
            // Counts how many times teardown ran for this instance.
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

                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
                }

                if (!Helper.isInScreenPreview || !Helper.isInVideoPreview) {
                    stopService(new Intent(this, LockscreenService.class));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
            // The shared flags are cleared outside the inner try, so they are reset even when
            // releasing a resource throws.
            Helper.isAudioAlive = false;
            Helper.isInAudioPreview = false;
            Helper.audioCallUserId = "";
            try {
                if (mFloatingView != null && mFloatingView.isAttachedToWindow())
                    mWindowManager.removeView(mFloatingView);
                if (mHomeWatcher != null) {
                    mHomeWatcher.stopWatch();
                    mHomeWatcher = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (mFloatingView != null && mFloatingView.isAttachedToWindow())
                    mWindowManager.removeView(mFloatingView);
                if (mHomeWatcher != null) {
                    mHomeWatcher = null;
                }
            }

            stopSelf();


        } catch (Exception e) {
            // When anything above throws, the flags are still cleared and the service still stops.
            Helper.isAudioAlive = false;
            Helper.isInAudioPreview = false;
            Helper.audioCallUserId = "";
            stopSelf();
            e.printStackTrace();
        }
    }

    /**
     * This sends the same message as stopAudioCall but leaves is_emitted unchanged. onDestroy
     * relies on that before calling callEnd.
     */
    public void stopCall() {
        if (mSocket != null && mSocket.connected()) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", AppSocket.loginUserID);
                object.put("share_user_id", called_user_id);
                mSocket.emit("stop_audio_call", object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onDestroy() {
        // Repeats the notifications stopReceivers sends, because the service can also be destroyed
        // without passing through it.
        if (HandlerHolder.previewpage != null) {
            HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
        }
        Helper.isinForkoutOrAdvance = false;
        Helper.isFullScreen = false;
        // Clears the published handler only if it is still this instance's, so a newer preview
        // that has replaced it keeps receiving messages.
        if (HandlerHolder.audioCallViewer == uiHandler)
            HandlerHolder.audioCallViewer = null;
        if (HandlerHolder.mainActivityUiHandler != null) {
            HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
        }
        // When the service goes away without any end signal or hand-off, stopCall sends
        // stop_audio_call. callEnd(true) then only sets the end flags and tears down, without
        // sending a second message.
        if (!is_emitted) {
            if (!moveToCall) {
                stopCall();
                callEnd(true);
            }
        }
        // Audio routing is reset to normal only when no hand-off happened, so the call page keeps
        // the routing the preview left.
        if (!moveToCall && audioManager != null) {
            audioManager.setStreamSolo(AudioManager.STREAM_VOICE_CALL, false);
            audioManager.setSpeakerphoneOn(false);
            audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        // Releases again anything still held, for the case where the system destroyed the service
        // without stopReceivers running.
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
            if (mFloatingView != null && mFloatingView.isAttachedToWindow())
                mWindowManager.removeView(mFloatingView);
            if (mHomeWatcher != null) {
                mHomeWatcher = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (mFloatingView != null && mFloatingView.isAttachedToWindow())
                mWindowManager.removeView(mFloatingView);
        }
        super.onDestroy();
    }
}
