/*
 * Shows a screen-share request as a system overlay window drawn over other apps, in either a
 * full-screen card or a small draggable bubble, while a ringtone or vibration plays.
 * onStartCommand reads the other party's id from the intent, starts a one-second timer, inflates
 * the full-screen overlay and watches the home key. The service talks to the server through socket
 * emits and to other screens through static Handlers in HandlerHolder, and it receives numbered
 * messages on uiHandler. Accept, end, timeout and remote events all end in stopReceivers, which
 * releases sound, timers and the overlay, resets static Helper flags and stops the service.
 * onDestroy repeats that cleanup.
 */
package com.torviro.troopim.activity.chat.ScreenSharing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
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
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.LockscreenService;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Implements OnClickListener so that the accept and end buttons of both layouts route to onClick.
 * onBind returns null, so the service only runs through startService.
 */
public class ScreenSharePreviewService extends Service implements View.OnClickListener {

    /**
     * Fetched lazily in getLayoutInflate and reused for every add, update and remove of the
     * overlay.
     */
    private WindowManager mWindowManager;
    /**
     * Root view currently added to the window manager. It is replaced on every minimize and
     * maximize, so a reference taken before a layout switch points at a detached view.
     */
    private View mFloatingView;
    /**
     * Container inside mFloatingView that receives myView; it is cleared and refilled on each
     * inflate.
     */
    private LinearLayout parentLayout;
    TextView callerName;
    ImageView caller_profile_pic;
    ImageView endCall, acceptCall;
    /**
     * Inner content layout for the current mode. initviews looks up every control from it, so it
     * must be inflated before initviews runs.
     */
    View myView;
    RippleBackground content;


    SharedPreferences sharedPreferences;
    private static final int OVERLAY_PERMISSION_REQUEST = 130;
    /**
     * timer ticks once a second from setTimer to drive the timeout; vibrateTimer re-issues the
     * vibration pattern every two seconds.
     */
    Timer timer, vibrateTimer;
    MediaPlayer mp;
    private Vibrator vib;

    boolean is_permission = false;
    boolean is_music_playing = false;
    /**
     * accept_call, end_call and time_complete record which outcome the user or the timeout chose;
     * message 7 on uiHandler checks them in that order.
     */
    boolean accept_call = false;
    boolean end_call = false;
    boolean time_complete = false;
    String caller_user_name;
    String caller_user_pic;
    String logged_user_name;
    boolean isReceiverIsOrangeMember;

    /**
     * Taken from the isAmCalling extra. It picks the outgoing tone over the incoming one and skips
     * ringer-mode handling in callRingtone, audio-mode reset in stopReceivers and profile changes
     * on message 111.
     */
    boolean meCalling;
    /**
     * Shared debounce clock. Home presses and bubble taps ignore repeats within 800 ms, and the
     * end button ignores repeats within 1000 ms.
     */
    private long mLastClickTime = 0;

    /**
     * Timer ticks since setTimer started; on tick 30, about 30 seconds in, the request is treated
     * as timed out.
     */
    int count = 0;
    /**
     * Counts ticks on which the socket was null or connected. Only the first such tick sends the
     * status query, so a connected socket is asked once rather than every second.
     */
    int socket_connect = 0;

    /**
     * Id of the other party, from the share_user_id extra; it is sent in every emit and used for
     * the permission checks.
     */
    String called_user_id;
    JSONObject caller_object;
    Socket mSocket;

    ConversationTable conversationTable;

    int click_count = 1;
    /**
     * Mirrors Helper.isFullScreen for this instance; initviews and the minimize paths read it to
     * know which layout is showing.
     */
    boolean isFullscreen = true;

    /**
     * Counts accept and end clicks across both buttons; on the sixth click, onClick kills the
     * process with System.exit.
     */
    int closeclick_count = 0;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Can run again while the service is alive. Each call resets the timer and the media player
     * and rebuilds the full-screen overlay, so a second start replaces the first request's view.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Set first so that the other code reading this static flag sees the preview as active
        // during setup.
        Helper.isInScreenPreview = true;
        // When a share is marked active but no screen request is pending, the service stops
        // itself. stopSelf only requests the stop, so the rest of this method still runs.
        if (!Helper.isScreen && Helper.isScreenShare)
            stopSelf();
        // Must be loaded before getLayoutInflate, which reads the saved X-position and Y-position
        // from it.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
        logged_user_name = sharedPreferences.getString("user_f_name", "");
        // getBundlData looks up the contact through this table, so it must exist before the extras
        // are read.
        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(ScreenSharePreviewService.this);
        // Falls back to the stored user id when the socket's static id is null, blank or the
        // literal text "null".
        if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
            AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
        }

        // A cancelled Timer cannot be rescheduled, so the old one is cancelled and replaced;
        // otherwise two timers would tick and count would rise twice a second.
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        // Releases the player left by an earlier start before getBundlData creates a new one
        // through callRingtone.
        if (mp != null)
            mp.release();
        mp = new MediaPlayer();
        vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        if (intent != null && intent.getExtras() != null) {
            getBundlData(intent);
        }

        try {
            Helper.isFullScreen = true;
            // Registers uiHandler so that socket listeners and other screens can post the numbered
            // messages handled below.
            HandlerHolder.screenShareViewer = uiHandler;
            mSocket = ((AppSocket) getApplication()).getSocketOn();
            // Sends the status query at once instead of waiting for the first timer tick a second
            // later.
            socketChecking();

            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            try {
                // Drops the watcher from an earlier start so that only one home-key listener
                // minimizes the overlay.
                if (mHomeWatcher != null) {
                    mHomeWatcher.stopWatch();
                    mHomeWatcher = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            stopServices();
            setTimer();
            // Type 1 builds the full-screen layout and adds it as an overlay window.
            mFloatingView = getLayoutInflate(1);

            mHomeWatcher = new HomeWatcher(this);
            mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {

                // Minimizes only when both the local and the global full-screen flags are set, so
                // a press while in bubble mode does nothing.
                @Override
                public void onHomePressed() {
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

        // START_STICKY lets the system recreate the service after killing it. It then calls this
        // method with a null intent, so the extras block is skipped and called_user_id stays
        // unset.
        return START_STICKY;
    }

    /**
     * view_type 1 builds the full-screen card and any other value builds the draggable bubble.
     * Both branches assign mFloatingView and add it to the window manager, and the new root is
     * also returned for callers that reassign it.
     */
    private View getLayoutInflate(int view_type) {

        try {
            if (view_type == 1) {
                // Only the full-screen branch removes the previous root before inflating. Without
                // this, the old overlay would stay on screen under the new one.
                if (mFloatingView != null && mWindowManager != null && mFloatingView.isAttachedToWindow()) {
                    mWindowManager.removeView(mFloatingView);
                }
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new_one, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                myView = LayoutInflater.from(this).inflate(R.layout.screensharing_preview_layout, null);
                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                parentLayout.removeAllViews();
                parentLayout.addView(myView);
                // initviews reads isFullscreen, so the flag is set before the views are bound.
                isFullscreen = true;
                Helper.isFullScreen = true;
                initviews();


                int LAYOUT_FLAG;
                // From Android O onward, overlays must use TYPE_APPLICATION_OVERLAY; older
                // versions use TYPE_PHONE. Both need the draw-over-other-apps permission.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
                }
                // FLAG_NOT_FOCUSABLE leaves key input with the app below, and FLAG_NOT_TOUCH_MODAL
                // passes touches outside the window through. The lock-screen and turn-screen-on
                // flags let the request appear on a locked or sleeping device.
                WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT);

                // Stored offset, defaulting to 100 pixels on each axis. This class only reads
                // these keys and never writes them.
                int Xpos = sharedPreferences.getInt("X-position", 100);
                int Ypos = sharedPreferences.getInt("Y-position", 100);
                params.x = Xpos;
                params.y = Ypos;
                if (mWindowManager == null) {
                    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                }
                try {
                    if (mWindowManager != null) {
                        // addView throws for a view that is already attached, so an attached root
                        // is removed first.
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                        mWindowManager.addView(mFloatingView, params);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else {
                // Bubble branch. Unlike the full-screen branch, it does not remove the previous
                // root, so minimize detaches the old view before calling it.
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new_two, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                myView = LayoutInflater.from(this).inflate(R.layout.screensharing_preview_layout_new, null);
                parentLayout.removeAllViews();
                parentLayout.addView(myView);
                // Cleared before initviews so the bubble's accept icon is bound instead of the
                // caller details.
                isFullscreen = false;
                Helper.isFullScreen = false;
                initviews();
                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int LAYOUT_FLAG;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_PHONE;
                }
                // WRAP_CONTENT keeps the window the size of the bubble. The params are final
                // because the touch listener mutates their x and y while dragging.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT);

                int Xpos = sharedPreferences.getInt("X-position", 100);
                int Ypos = sharedPreferences.getInt("Y-position", 100);
                params.x = Xpos;
                params.y = Ypos;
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
                // A single tap on the bubble maximizes it, debounced to 800 ms so that one tap
                // cannot toggle twice.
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
                        } catch (Exception exe) {
                            exe.printStackTrace();
                        }
                        return super.onSingleTapUp(e);
                    }
                });
                // Dragging adds the finger's movement to the window's starting position. For
                // example, a window at x=100 touched at rawX 300 and moved to 350 goes to x=150.
                // The new position is not saved, so the next layout starts again from the stored
                // value.
                mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        // Each event goes to the gesture detector first, so tap detection sees the
                        // same stream the drag uses.
                        detector.onTouchEvent(event);
                        switch (event.getAction()) {

                            case MotionEvent.ACTION_DOWN:
                                initialX = params.x;
                                initialY = params.y;
                                initialTouchX = event.getRawX();
                                initialTouchY = event.getRawY();
                                // Returning true for ACTION_DOWN is what makes the view receive
                                // the following MOVE and UP events.
                                return true;
                            case MotionEvent.ACTION_UP:

                                return true;
                            case MotionEvent.ACTION_MOVE:
                                try {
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
     * Sends 441 to the main activity, detaches the current root, then builds the bubble. Does
     * nothing when there is no root view.
     */
    public void minimize() {
        if (HandlerHolder.mainActivityUiHandler != null) {
            HandlerHolder.mainActivityUiHandler.obtainMessage(441).sendToTarget();
        }
        if (mFloatingView != null) {
            if (mWindowManager != null) {
                // Detaching here is needed because the bubble branch of getLayoutInflate only
                // checks the newly inflated view.
                if (mFloatingView.isAttachedToWindow()) {
                    mWindowManager.removeView(mFloatingView);
                } else {
                    try {
                        mWindowManager.addView(mFloatingView, mFloatingView.getLayoutParams());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            mFloatingView = getLayoutInflate(2);
        }
    }

    /**
     * Reverse of minimize. It sends nothing to the main activity, and getLayoutInflate(1) also
     * removes any still-attached root itself.
     */
    public void maximize() {
        if (mFloatingView != null) {
            if (mWindowManager != null) {
                if (mFloatingView.isAttachedToWindow()) {
                    mWindowManager.removeView(mFloatingView);
                } else {
                    try {
                        mWindowManager.addView(mFloatingView, mFloatingView.getLayoutParams());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            mFloatingView = getLayoutInflate(1);
        }
    }

    /**
     * Binds the controls of the current myView and points both buttons at onClick. Any exception
     * stops the remaining setup and is only logged.
     */
    private void initviews() {
        try {
            callerName = myView.findViewById(R.id.callerName);
            caller_profile_pic = myView.findViewById(R.id.caller_profile_pic);
            endCall = myView.findViewById(R.id.endCall);
            acceptCall = myView.findViewById(R.id.acceptCall);
            endCall.setOnClickListener(this);
            acceptCall.setOnClickListener(this);


            if (isFullscreen) {
                callerName.setText(Helper.getInstance().captilizeText(caller_user_name));
                // Loads the picture only when the path is not null, blank or the literal "null";
                // otherwise it shows the default picture.
                if (caller_user_pic != null && !caller_user_pic.trim().isEmpty() && !caller_user_pic.trim().equals("null")) {
                    // Platforms below Lollipop cannot inflate vector resources, so the fallback
                    // path builds them through VectorDrawableCompat.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        Glide.with(ScreenSharePreviewService.this)
                                .load(Helper.getInstance().getAttachmentPath(ScreenSharePreviewService.this, caller_user_pic))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(R.drawable.default_pic)
                                .transform(new GlideRoundImageTransform(ScreenSharePreviewService.this)).into(caller_profile_pic);
                    } else {
                        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                        Glide.with(ScreenSharePreviewService.this)
                                .load(Helper.getInstance().getAttachmentPath(ScreenSharePreviewService.this, caller_user_pic))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .error(drawable)
                                .transform(new GlideRoundImageTransform(ScreenSharePreviewService.this)).into(caller_profile_pic);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        caller_profile_pic.setImageResource(R.drawable.default_pic);
                    } else {
                        VectorDrawableCompat drawable = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                        caller_profile_pic.setImageDrawable(drawable);
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    endCall.setImageResource(R.drawable.ic_end);
                    acceptCall.setImageResource(R.drawable.ic_accept_sharing);
                } else {
                    VectorDrawableCompat drawable3 = VectorDrawableCompat.create(getResources(), R.drawable.ic_accept_sharing, null);
                    VectorDrawableCompat drawable2 = VectorDrawableCompat.create(getResources(), R.drawable.ic_end, null);
                    endCall.setImageDrawable(drawable2);
                    acceptCall.setImageDrawable(drawable3);
                }
            } else {
                // In bubble mode the picture view shows the large accept icon with the same
                // rounded transform instead of the caller's photo.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Glide.with(ScreenSharePreviewService.this)
                            .load(R.drawable.ic_accept_sharing_big)
                            .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_accept_sharing_big))
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                            .transform(new GlideRoundImageTransform(ScreenSharePreviewService.this)).into(caller_profile_pic);
                } else {
                    VectorDrawableCompat drawable3 = VectorDrawableCompat.create(getResources(), R.drawable.ic_accept_sharing_big, null);
                    caller_profile_pic.setImageDrawable(drawable3);
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Called on every start, before the timer and overlay are set up, so a running
     * ScreenSharingService is stopped while this request shows.
     */
    private void stopServices() {
        try {
            if (Helper.getInstance().isMyServiceRunning(ScreenSharingService.class, ScreenSharePreviewService.this))
                stopService(new Intent(ScreenSharePreviewService.this, ScreenSharingService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts one second after scheduling and ticks every second on the timer thread. Each tick
     * posts its work to the main looper because it touches the socket, uiHandler state and static
     * flags.
     */
    private void setTimer() {
        try {
            if (timer == null)
                timer = new Timer();
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    count++;
                                    // On the 30th tick the request times out. With a connected
                                    // socket, it sends the status query and leaves the ending to
                                    // message 7, which sees time_complete. Without one, it tears
                                    // down directly.
                                    if (count == 30) {
                                        Helper.isAlive = false;
                                        time_complete = true;
                                        if (mSocket != null && mSocket.connected())
                                            callToSocketConfirmation();
                                        else
                                            stopReceivers();
                                    } else {
                                        // Before the timeout, a disconnected socket is retried
                                        // each tick. socketChecking emits only once the socket is
                                        // connected again.
                                        if (mSocket != null && !mSocket.connected())
                                            socketChecking();
                                        else {
                                            socket_connect++;
                                            if (socket_connect == 1)
                                                socketChecking();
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
     * Set just before navigating to the sharing page. It keeps the audio mode unchanged in
     * stopReceivers and stops onDestroy from sending the end events.
     */
    boolean moveToCall = false;

    /**
     * type is a raw resource id, played through a fresh player each time. For the receiver, sound
     * loops only in normal ringer mode, vibrate mode vibrates instead, and silent mode releases
     * the player; the audio mode is then set to MODE_IN_COMMUNICATION. For the caller, the tone
     * plays whatever the ringer mode.
     */
    private void callRingtone(int type) {
        try {
            if (mp != null) {
                if (!meCalling) {
                    mp.release();
                    mp = MediaPlayer.create(this, type);
                    AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                        if (!mp.isPlaying()) {
                            mp.start();
                            mp.setLooping(true);
                        }
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {
                        vibrate();
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                        if (mp != null && mp.isPlaying())
                            mp.release();
                    }
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                } else {
                    mp.release();
                    mp = MediaPlayer.create(this, type);
                    if (!mp.isPlaying()) {
                        mp.start();
                        mp.setLooping(true);
                    }
                }
            } else {
                mp = new MediaPlayer();
                callRingtone(type);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels any earlier vibration timer, then re-issues the pattern every two seconds from the
     * main thread. The pattern {800, 800} means wait 800 ms, then vibrate 800 ms, with repeat
     * index 1 looping from the second entry until cancel is called.
     */
    private void vibrate() {
        if (vibrateTimer != null)
            vibrateTimer.cancel();
        vibrateTimer = new Timer();
        vibrateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper())
                        .post(new Runnable() {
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
                                    vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                                    vibrate();
                                }
                            }
                        });
            }
        }, 2000, 2000);
    }

    /**
     * Incremented once per stopReceivers call.
     */
    int count_of_call_disconnect = 0;

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Accepting sends the status query over the socket, and message 7 then moves to the
            // sharing page because accept_call is set. If offline, only a toast shows, but
            // accept_call stays true, so a later message 7 still proceeds. Accept has no debounce.
            case R.id.acceptCall:
                if (HandlerHolder.previewpage != null) {
                    HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                }
                accept_call = true;
                closeclick_count = closeclick_count + 1;
                if (Helper.getConnectivityStatus(ScreenSharePreviewService.this)) {
                    if (mSocket != null && mSocket.connected())
                        callToSocketConfirmation();
                    else {
                        ToastUtil.getInstance().showToast(ScreenSharePreviewService.this, getString(R.string.Check_network_connection));
                    }
                } else
                    ToastUtil.getInstance().showToast(ScreenSharePreviewService.this, getString(R.string.Check_network_connection));
                if (closeclick_count > 5) {
                    System.exit(0);
                }
                break;
            case R.id.endCall:
                // The preview page is notified before the 1000 ms debounce check, so even an
                // ignored second tap still sends message 1.
                if (HandlerHolder.previewpage != null)
                    HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                end_call = true;
                closeclick_count = closeclick_count + 1;
                // is_emitted ensures the decline emit happens once; later end paths only tear
                // down.
                if (!is_emitted)
                    callEnd(false);
                else
                    stopReceivers();
                if (closeclick_count > 5) {
                    System.exit(0);

                }
                break;
        }

    }

    /**
     * Same payload as socketChecking but without the connection check, so callers must confirm the
     * socket is connected first.
     */
    private void callToSocketConfirmation() {
        try {
            JSONObject data = new JSONObject();
            data.put("share_user_id", called_user_id);
            data.put("payload", 2);
            mSocket.emit("is_calling_screen_active", data);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Silences current sound and vibration, then restarts through callRingtone. Every ringer mode
     * picks the same tone here; callRingtone itself decides whether to play, vibrate or stay
     * silent. It runs only for the receiver, through message 111.
     */
    private void changeTheAudioProfile() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (mp != null && mp.isPlaying())
                mp.pause();
            if (vib != null && vib.hasVibrator())
                vib.cancel();
            if (vibrateTimer != null)
                vibrateTimer.cancel();

            switch (audioManager.getRingerMode()) {
                case AudioManager.RINGER_MODE_NORMAL:
                    if (meCalling)
                        callRingtone(R.raw.outgoing_ringtone);
                    else
                        callRingtone(R.raw.ringtone);
                    break;
                case AudioManager.RINGER_MODE_SILENT:
                    if (meCalling)
                        callRingtone(R.raw.outgoing_ringtone);
                    else
                        callRingtone(R.raw.ringtone);
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:
                    if (meCalling)
                        callRingtone(R.raw.outgoing_ringtone);
                    else
                        callRingtone(R.raw.ringtone);
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Pauses without releasing, so mp stays non-null and a later callRingtone can replace it.
     */
    private void pauseTheMediaPlayer() {
        try {
            if (mp != null && mp.isPlaying()) {
                mp.pause();
            }

            if (vib != null && vib.hasVibrator())
                vib.cancel();
            if (vibrateTimer != null)
                vibrateTimer.cancel();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Works only with a connected socket; otherwise nothing happens and the preview stays up.
     * moveToCall is set before stopReceivers so that the audio mode is kept and onDestroy skips
     * the end events. It then opens the sharing page with this user and the other party, passing
     * false.
     */
    private void moveToScreenShare() {
        try {
            if (mSocket != null && mSocket.connected()) {
                moveToCall = true;
                stopReceivers();
                JSONObject data = new JSONObject();
                data.put("user_id", AppSocket.loginUserID);
                data.put("share_user_id", called_user_id);
                Navigation.getInstance().screenSharingPage(ScreenSharePreviewService.this, data, false);
                Helper.isinForkoutOrAdvance = false;
                if (HandlerHolder.conversationHandler != null)
                    HandlerHolder.conversationHandler.obtainMessage(55).sendToTarget();
            }


        } catch (Exception e) {
            try {
                e.printStackTrace();

            } catch (Exception e1) {
                e1.printStackTrace();
            }
        }
    }

    boolean is_emitted = false;

    /**
     * Marks the request as emitted and clears the static call flags. Unless is_only_for_close is
     * set, it sends screen_share_permission with permission 0 to the other party, and it always
     * finishes with stopReceivers.
     */
    private void callEnd(boolean is_only_for_close) {
        try {
            is_emitted = true;
            Helper.isInCall = false;
            Helper.videoCallUserId = "";
            Helper.isScreen = false;
            if (!is_only_for_close) {
                if (mSocket != null && mSocket.connected()) {
                    try {
                        JSONObject data = new JSONObject();
                        data.put("logged_user", AppSocket.loginUserID);
                        data.put("user_id", called_user_id);
                        data.put("permission", 0);
                        mSocket.emit("screen_share_permission", data);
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
     * Full teardown. It notifies the preview and dummy viewer screens and the main activity,
     * releases timers, player and vibrator, resets audio, removes the overlay and stops the
     * service. Each resource is set to null after release, so a repeated call skips what is
     * already gone.
     */
    private void stopReceivers() {
        try {

            Helper.isFullScreen = false;
            if (HandlerHolder.previewpage != null)
                HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            count_of_call_disconnect++;
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
                vibrateTimer = null;
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (mp != null) {
                mp.release();
                mp = null;
            }
            if (vib != null) {
                vib.cancel();
                vib = null;
            }
            // Audio returns to MODE_NORMAL only when the user is neither moving into the share nor
            // the caller.
            if (!moveToCall && !meCalling) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null)
                    audioManager.setMode(AudioManager.MODE_NORMAL);
            }
            if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
            }

            try {
                // The lock-screen service is stopped unless both the screen preview and the video
                // preview flags are set.
                if (!Helper.isInScreenPreview || !Helper.isInVideoPreview)
                    stopService(new Intent(ScreenSharePreviewService.this, LockscreenService.class));

                if (mHomeWatcher != null) {
                    mHomeWatcher.stopWatch();
                    mHomeWatcher = null;
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (mHomeWatcher != null)
                    mHomeWatcher = null;
            }

            try {
                if (mFloatingView != null && mFloatingView.isAttachedToWindow())
                    mWindowManager.removeView(mFloatingView);
            } catch (Exception e) {
                e.printStackTrace();
                if (mFloatingView != null && mFloatingView.isAttachedToWindow())
                    mWindowManager.removeView(mFloatingView);
            }

            Helper.isScreen = false;
            // stopSelf runs here and again after the catch block, so the stop is still requested
            // when a teardown step throws.
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // These static markers are cleared after the outer catch, so they reset even when teardown
        // failed part way.
        Helper.isInScreenPreview = false;
        Helper.screenshareUserId = "";
        stopSelf();
    }

    /**
     * Tells the server the other party's session is stopped; called only from onDestroy, and only
     * when the socket is connected.
     */
    public void stopCall() {
        if (mSocket != null && mSocket.connected()) {
            try {
                JSONObject data = new JSONObject();
                data.put("user_id", AppSocket.loginUserID);
                data.put("share_user_id", called_user_id);
                mSocket.emit("stop_audio_call", data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * When the service is destroyed without an explicit end or a move to the share, it sends
     * stop_audio_call and then callEnd(true), which tears down without the decline emit. The
     * releases that follow cover resources still held if stopReceivers had not run.
     */
    @Override
    public void onDestroy() {
        Helper.isFullScreen = false;
        if (HandlerHolder.previewpage != null)
            HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
        Helper.isinForkoutOrAdvance = false;
        if (HandlerHolder.mainActivityUiHandler != null) {
            HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
        }
        Helper.isFullScreen = false;
        try {
            if (!is_emitted && !moveToCall) {
                stopCall();
                callEnd(true);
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
            if (mFloatingView != null && mFloatingView.isAttachedToWindow())
                mWindowManager.removeView(mFloatingView);
            if (vib != null) {
                vib.cancel();
                vib = null;
            }

        } catch (Exception e) {
            e.printStackTrace();
            if (mFloatingView != null && mFloatingView.isAttachedToWindow())
                mWindowManager.removeView(mFloatingView);
        }

        super.onDestroy();
    }


    /**
     * Created on the thread that builds the service, the main thread, so messages posted from
     * socket listeners and other screens run on the UI thread. It is registered as
     * HandlerHolder.screenShareViewer in onStartCommand.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 119 checks whether this user may share with the other party before the request
                // continues.
                case 119:
                    checkThePermissions();
                    break;
                case 126:
                    // Ends only when the payload's share_user_id equals this logged-in user, so
                    // events meant for other sessions are ignored.
                    JSONObject data = (JSONObject) msg.obj;
                    if (data != null && data.optString("share_user_id").equals(AppSocket.loginUserID)) {
                        Helper.isScreen = false;
                        if (!is_emitted)
                            callEnd(true);
                        else {
                            stopReceivers();
                        }
                    }
                    break;
                case 1:
                    Helper.isScreen = false;
                    if (!is_emitted)
                        callEnd(true);
                    else {
                        stopReceivers();
                    }
                    break;

                // 102 silences the ringtone and vibration without ending the request.
                case 102:
                    pauseTheMediaPlayer();
                    break;

                // 101, 115 and 116 all minimize from full screen; 115 and 116 also notify the
                // dummy viewer activity first.
                case 101:
                    if (isFullscreen) {
                        click_count++;
                        minimize();
                    }
                    break;

                case 115:
                    if (isFullscreen) {
                        if (HandlerHolder.dummyViewerActivity != null) {
                            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                        }
                        click_count++;
                        minimize();
                    }
                    break;
                case 116:
                    if (isFullscreen) {
                        if (HandlerHolder.dummyViewerActivity != null) {
                            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                        }
                        click_count++;
                        minimize();
                    }
                    break;

                // Simulates a tap on the end button, but only for the caller's preview.
                case 1612125:
                    if (meCalling)
                        endCall.callOnClick();
                    break;

                // Simulates a tap on the accept button.
                case 1611919:
                    acceptCall.callOnClick();
                    break;
                // Acts on the outcome chosen earlier: accept moves to the share, end declines or
                // tears down, and timeout tears down. With no flag set, the message is ignored.
                case 7:
                    if (accept_call) {
                        try {
                            // During an ongoing call, it tells the video call viewer first (5) and
                            // waits one second before opening the share.
                            if (Helper.isInCall) {
                                if (HandlerHolder.videoCallViewer != null) {
                                    HandlerHolder.videoCallViewer.obtainMessage(5).sendToTarget();
                                }
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        moveToScreenShare();
                                    }
                                }, 1000);
                            } else {
                                moveToScreenShare();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    } else if (end_call) {
                        if (!is_emitted)
                            callEnd(false);
                        else {
                            stopReceivers();
                        }
                    } else if (time_complete)
                        stopReceivers();
                    break;
                // 3 plays the busy tone, subject to callRingtone's ringer-mode rules for a
                // receiver, then closes after two seconds without the decline emit.
                case 3:
                    Helper.isScreen = false;
                    callRingtone(R.raw.busy);
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!is_emitted)
                                callEnd(true);
                            else {
                                stopReceivers();
                            }
                        }
                    }, 2000);

                    break;
                // 2 means the share is granted. The payload's user_id and logged_user become
                // user_id and share_user_id of the page data, opened with the flag true, and then
                // the preview is torn down.
                case 2:
                    try {
                        is_permission = true;
                        JSONObject result = (JSONObject) msg.obj;
                        caller_object = new JSONObject();
                        caller_object.put("user_id", result.optString("user_id"));
                        caller_object.put("share_user_id", result.optString("logged_user"));
                        Navigation.getInstance().screenSharingPage(ScreenSharePreviewService.this, caller_object, true);
                        Helper.isScreen = false;
                        stopReceivers();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                // 112 shows the network toast and tears down; 113 and 6 tear down silently.
                case 112:
                    Helper.isScreen = false;
                    ToastUtil.getInstance().showToast(ScreenSharePreviewService.this, getString(R.string.Check_network_connection));
                    stopReceivers();
                    break;
                case 113:
                    Helper.isScreen = false;
                    stopReceivers();
                    break;
                // 9 always sends the decline emit, even if one was already sent, because it does
                // not check is_emitted.
                case 9:
                    callEnd(false);
                    break;
                // 5 declines once, then calls stopReceivers a second time, which only repeats the
                // parts still held.
                case 5:
                    if (!is_emitted)
                        callEnd(false);
                    stopReceivers();
                    break;
                case 6:
                    Helper.isScreen = false;
                    stopReceivers();
                    break;
                // 111 refreshes the tone for the current ringer mode, for the receiver only.
                case 111:
                    if (!meCalling)
                        changeTheAudioProfile();
                    break;
            }
        }
    };

    /**
     * Emits the status query only when connected; when disconnected it does nothing, so the
     * timer's retries cost nothing until the socket returns.
     */
    private void socketChecking() {
        try {
            if (mSocket != null && mSocket.connected()) {
                JSONObject data = new JSONObject();
                data.put("share_user_id", called_user_id);
                data.put("payload", 2);
                mSocket.emit("is_calling_screen_active", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the other party's id and the caller flag, loads the name, picture and membership from
     * the local profile, records the id in Helper.screenshareUserId and starts the matching tone.
     * If the profile lookup throws or returns null, the exception is logged and no tone starts.
     */
    private void getBundlData(Intent intent) {
        try {
            if (intent != null && intent.getExtras() != null) {
                called_user_id = intent.getStringExtra("share_user_id");
                meCalling = intent.getBooleanExtra("isAmCalling", false);

                Contact contact = conversationTable.getProfile(called_user_id);
                caller_user_name = contact.getName();
                caller_user_pic = contact.getUserPic();
                isReceiverIsOrangeMember = contact.isOrangeMember();
                Helper.screenshareUserId = called_user_id;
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
     * When the logged-in user is an orange member, that user's own rights are checked against the
     * other party. Otherwise, only an orange-member receiver's rights are checked for this user,
     * and a non-member pair is allowed with no check. When denied, it shows a toast and ends with
     * the decline emit if that has not been sent.
     */
    private void checkThePermissions() {
        try {
            if (UsersTable.getInstance(ScreenSharePreviewService.this).isOrangeMember(AppSocket.loginUserID)) {
                boolean isAllow = checkUserPermissions(called_user_id);
                if (!isAllow) {
                    ToastUtil.getInstance().showToast(ScreenSharePreviewService.this, getString(R.string.You_cant_call_this_user));
                    if (!is_emitted)
                        callEnd(false);
                    else {
                        stopReceivers();
                    }
                }
            } else {
                if (isReceiverIsOrangeMember) {
                    boolean isAllow = checkTheReciverandSenderPermission(called_user_id);
                    if (!isAllow) {
                        ToastUtil.getInstance().showToast(ScreenSharePreviewService.this, getString(R.string.You_cant_call_this_user));
                        if (!is_emitted)
                            callEnd(false);
                        else {
                            stopReceivers();
                        }
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the receiver's type-2 permission record and its communication_with entry under "4".
     * Access is allowed when users lists this user while all_users is 0, or when all_users is 1. A
     * missing record, entry or communication_with allows access, while an exception leaves it
     * denied.
     */
    private boolean checkTheReciverandSenderPermission(String receiver_id) {
        PermissionTable permissionTable = PermissionTable.getInstance(ScreenSharePreviewService.this);
        boolean isAllow = false;
        try {
            JSONObject rightsJsonObject = permissionTable.getThePermissionInfo(receiver_id, 2);
            if (rightsJsonObject != null && receiver_id != null && rightsJsonObject.has("4") && rightsJsonObject.optJSONObject("4").optJSONObject("communication_with") != null) {
                JSONObject communcate = rightsJsonObject.optJSONObject("4").optJSONObject("communication_with");
                if (communcate != null) {
                    if (communcate.optInt("all_users") == 0 && communcate.optJSONArray("users").length() > 0) {
                        for (int J = 0; J < communcate.optJSONArray("users").length(); J++) {
                            // List items may carry surrounding quotes, so one leading and one
                            // trailing double quote are stripped before comparing. For example,
                            // the item "\"42\"" becomes 42 and matches a logged-in id of 42.
                            if (communcate.optJSONArray("users").get(J).toString().replaceAll("^\"|\"$", "").equals(AppSocket.loginUserID)) {
                                isAllow = true;
                                break;
                            }
                        }
                    }
                    if (!isAllow && communcate.optInt("all_users") == 1) {
                        isAllow = true;
                    }
                }
            } else
                isAllow = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAllow;
    }

    /**
     * Checks the logged-in user's own record. Access is allowed when user_id appears in
     * orange_users (while all_orange_users is 0) or in users (while all_users is 0). Failing that,
     * all_users equal to 1 admits a non-member receiver, and all_orange_users equal to 1 admits an
     * orange-member receiver.
     */
    private boolean checkUserPermissions(String user_id) {
        PermissionTable permissionTable = PermissionTable.getInstance(ScreenSharePreviewService.this);
        boolean isAllow = false;
        try {
            JSONObject rightsJsonObject = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);

            // With no record, no user id or no entry "4", access is allowed. Access is also
            // allowed further down when communication_with is absent.
            if (rightsJsonObject != null && user_id != null && rightsJsonObject.has("4")) {


                JSONObject communcate = rightsJsonObject.optJSONObject("4").optJSONObject("communication_with");
                if (communcate != null) {
                    if (communcate.optInt("all_orange_users") == 0 && communcate.optJSONArray("orange_users").length() > 0) {
                        for (int J = 0; J < communcate.optJSONArray("orange_users").length(); J++) {
                            if (communcate.optJSONArray("orange_users").get(J).toString().replaceAll("^\"|\"$", "").equals(user_id)) {
                                isAllow = true;
                                break;

                            }
                        }
                    }
                    if (!isAllow) {
                        // The users list is checked only when orange_users gave no match, so a
                        // match in either list allows access.
                        if (communcate.optInt("all_users") == 0 && communcate.optJSONArray("users").length() > 0) {
                            for (int J = 0; J < communcate.optJSONArray("users").length(); J++) {
                                if (communcate.optJSONArray("users").get(J).toString().replaceAll("^\"|\"$", "").equals(user_id)) {
                                    isAllow = true;
                                    break;
                                }
                            }
                        }
                    }

                    if (!isAllow) {
                        if (!isReceiverIsOrangeMember && communcate.optInt("all_users") == 1)
                            isAllow = true;
                    }
                    if (!isAllow) {
                        if (isReceiverIsOrangeMember && communcate.optInt("all_orange_users") == 1)
                            isAllow = true;
                    }

                } else
                    isAllow = true;

            } else
                isAllow = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isAllow;
    }

    /**
     * Home-key watcher. It is replaced on each start and stopped and cleared in stopReceivers.
     */
    HomeWatcher mHomeWatcher;
}
