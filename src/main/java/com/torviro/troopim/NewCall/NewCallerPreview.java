/*
 * Runs an incoming or outgoing call preview as a system overlay. onStartCommand reads the call
 * extras through getBundlData, starts a ringtone or vibration, inflates a full-screen preview with
 * getLayoutInflate(1) and starts a one-second timer that ends an unanswered call at 30 ticks.
 * Socket events reach the service as messages to uiHandler, which it publishes in
 * HandlerHolder.callPreview; button taps arrive through onClick. The user can answer (moveTocall
 * hands a JSON payload to the calling page), reject with a canned reply (showRejectOptions,
 * emitRejectOption) or end the call (meEnd, callEnd), and minimize and maximize swap the preview
 * for a draggable bubble and back. Exit paths lead to closeTheService, which releases audio,
 * cancels timers, clears the shared Helper and HandlerHolder flags, removes the overlay and stops
 * the service.
 */
package com.torviro.troopim.NewCall;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.content.pm.ActivityInfo;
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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.skyfishjy.library.RippleBackground;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.LockscreenService;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so the five preview buttons wired in intializeViews share one
 * onClick, which dispatches on the view id.
 */
public class NewCallerPreview extends Service implements View.OnClickListener {

    int click_count = 0;
    /**
     * Timer ticks counted by setTimer, one per second after a one-second delay; the tick that
     * makes it exactly 30 ends the unanswered call.
     */
    int count = 0;
    /**
     * Debounce timestamp shared by the bubble's single-tap handler (2000 ms window) and the
     * stop-call button (1500 ms window), so a tap on one also delays the other.
     */
    long mLastClickTime = 0;
    /**
     * is_emitted turns true once this side has sent or received a refusal (callEnd, meEnd, a
     * decline message); the end paths check it so a refusal is not emitted twice. meCalling is
     * true on the calling device and selects the layout, the tone and which socket event ends the
     * call. videoPrefMode decides whether the video answer button is shown.
     */
    boolean isFullscreen = true, meCalling = false, isReceiverIsOrangeMember = false, time_complete = false, is_emitted = false, videoPrefMode = false, moveToCall = false;
    Context context;
    /**
     * Counts taps on the answer and stop buttons; the check after the fourth counted tap calls
     * System.exit(0) and ends the whole process.
     */
    private int closeclick_count = 0;
    /**
     * stop_call set to true makes callEnd and meEnd skip the socket emit and only tear down
     * locally, for cases where the other side already ended the call.
     */
    private boolean accept_call = false, callEnd = false, stop_call = false, isGroup = false;
    /**
     * Set by the get_call_participants acknowledgement when the server reports this user's status
     * as 1; the timer then closes the service on its next tick once the overlay is attached.
     */
    boolean isCalledEnded = false;
    /**
     * Only caller_id starts as an empty string; the other strings stay null until getBundlData
     * fills them from the intent.
     */
    String logged_user_name, call_id, callTime, caller_user_name, initiator_id, participantList, caller_user_pic, caller_id = "";
    TextView tvCallingText, tvCallTexting, tvcallingName, tvcalledName, actionLable;
    ImageView ivCallerPic, ivSpeaker, ivStopCall, ivVideoAnswer, ivAudioAnswer, ivReject, ivActionBack, imageview_logo;
    RippleBackground rippleView;
    RelativeLayout rlVideoView, rlAudioView, rlRejectView, rlActionBar,rlRejectParentView,rlWaitingForJoinView;
    LinearLayout llMineCallView, llOtherCallView,llPreviewView;
    LinearLayout parentLayout;
    /**
     * Drives the ring timeout; closeTheService cancels it and sets it to null, and setTimer
     * creates a new one when it is null.
     */
    Timer timer;
    AudioManager audioManager;
    /**
     * Replaced in callRingtone on each tone change and released and nulled in closeTheService.
     */
    MediaPlayer mediaPlayer;
    int callType;
    /**
     * mWindowManager holds the preview or bubble window; rejectWindowManger holds the separate
     * reject-options overlay that removeWindow takes down.
     */
    WindowManager mWindowManager,rejectWindowManger;
    /**
     * mFloatingView is the root added to the window manager; rejectView is the reject-options root
     * created by showRejectOptions.
     */
    View mFloatingView,rejectView;
    /**
     * Inner content placed inside parentLayout; intializeViews looks up every widget in it, so it
     * must be inflated first.
     */
    View myView;
    /**
     * joinCall equal to 1 means the intent asked to join a running call: onStartCommand skips the
     * preview and calls moveTocall at once, and getBundlData returns before socketChecking.
     */
    int device_width, device_height, joinCall = 0;
    Socket mSocket;
    long mLastClickTimes = 0;
    JSONObject particpantObject = new JSONObject();
    UsersTable usersTable;
    boolean joinClick=false;
    SharedPreferences sharedPreferences;
    /**
     * One profile per participant entry, built by addPartcipantList. The reject and decline
     * handlers treat a size of exactly 2 as a one-to-one call that must end, and any other size as
     * a group call where only the refusing user is dropped.
     */
    ArrayList<Contact> contactArrayList = new ArrayList<>();
    ConversationTable conversationTable;
    /**
     * Created with no Looper argument, so it binds to the thread that constructs the service,
     * which for an Android Service is the main thread; every case below therefore runs on the UI
     * thread and may touch views.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // With a payload the call ends only when remote_user_id is the initiator; without
                // one it ends unconditionally, and stop_call is set first so callEnd skips the
                // call_permission emit.
                case 1://audio and video end

                    if (msg.obj != null) {
                        JSONObject permissionObject = (JSONObject) msg.obj;
                        if (permissionObject != null && permissionObject.optString("remote_user_id").equals(initiator_id)) {

                            Helper.isAudioAlive = false;
                            if (!is_emitted) {
                                callEnd(true);
                            }
                            Helper.isFullScreen = false;
                            // When callEnd ran it already reached closeTheService; this second
                            // pass works because closeTheService null-checks each resource and
                            // catches its own exceptions.
                            stopReceivers();
                        }
                    } else {
                        Helper.isAudioAlive = false;

                        if (is_emitted == false) {
                            stop_call = true;
                            callEnd(true);
                        }
                        Helper.isFullScreen = false;
                        stopReceivers();
                    }

                    break;
                case 3://reject

                    // Only the caller reacts: it plays the busy tone and shows a toast, then waits
                    // 2000 ms so the tone is heard before deciding whether to end the call.
                    if (meCalling) {
                        Helper.isAudioAlive = false;
                        callRingtone(R.raw.busy);

                        ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.User_is_busy));

                        // Captured as final so the delayed runnable can read the rejecting user_id
                        // after this message has been recycled.
                        final JSONObject permissionObject = (JSONObject) msg.obj;
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (is_emitted == false) {
                                    // Group case: the rejecting user's contact is removed so later
                                    // size checks count only remaining participants, and the
                                    // preview stays open for the others.
                                    if (contactArrayList == null || contactArrayList.size() != 2) {
                                        for (int i = 0; i < contactArrayList.size(); i++) {
                                            if (contactArrayList.get(i).getUserId().equals(permissionObject.optString("user_id"))) {
                                                contactArrayList.remove(i);
                                                break;
                                            }
                                        }
                                    } else {
                                        // One-to-one case: a connected caller emits end_call and
                                        // closes directly; otherwise callEnd runs with stop_call
                                        // set, so it only tears down.
                                        if (mSocket != null && mSocket.connected()) {
                                            if (meCalling) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("call_id", call_id);
                                                    jsonObject.put("user_id", AppSocket.loginUserID);
                                                    mSocket.emit("end_call", jsonObject, new Ack() {
                                                        @Override
                                                        public void call(Object... args) {

                                                        }
                                                    });
                                                    closeTheService();
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            } else {
                                                stop_call = true;
                                                callEnd(false);
                                            }
                                        } else {
                                            stop_call = true;
                                            callEnd(false);
                                        }
                                    }
                                } else {
                                    // A refusal was already sent or received while the busy tone
                                    // played, so the preview just closes.
                                    Helper.isFullScreen = false;
                                    stopReceivers();
                                }
                            }
                        }, 2000);
                    }
                    break;
                case 5://end
                    // The remote side ended the call, so stop_call suppresses any emit and callEnd
                    // only clears flags and closes.
                    if (is_emitted == false) {
                        stop_call = true;
                        callEnd(false);
                    }
                    Helper.isFullScreen = false;
                    stopReceivers();
                    break;
                case 6://decline
                    // is_emitted is set before anything else so a later timeout or tap cannot send
                    // a second refusal for this call. With no payload, nothing else happens.
                    Helper.iscallPreview = false;
                    is_emitted = true;
                    if (msg.obj != null) {
                        JSONObject declineObject = (JSONObject) msg.obj;

                        // Same size rule as the reject case: with 2 contacts the call ends,
                        // otherwise only the decliner is dropped. The null check on getUserId
                        // avoids a crash on a profile with no id.
                        if (contactArrayList == null || contactArrayList.size() != 2) {
                            for (int i = 0; i < contactArrayList.size(); i++) {
                                if (contactArrayList.get(i).getUserId() != null && contactArrayList.get(i).getUserId().equals(declineObject.optString("user_id"))) {
                                    contactArrayList.remove(i);
                                    break;
                                }
                            }
                        } else {
                            if (mSocket != null && mSocket.connected()) {
                                if (meCalling) {
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        jsonObject.put("call_id", call_id);
                                        jsonObject.put("user_id", AppSocket.loginUserID);
                                        mSocket.emit("end_call", jsonObject, new Ack() {
                                            @Override
                                            public void call(Object... args) {

                                            }
                                        });
                                        closeTheService();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    stop_call = true;
                                    callEnd(false);
                                }
                            } else {
                                stop_call = true;
                                callEnd(false);
                            }
                        }
                    }

                    break;
                // Goes to the call screen with audio false, so moveTocall keeps this user's
                // video_active value unchanged.
                case 7://answer

                    moveTocall("", false);

                    break;
                case 9:

                    // stop_call is not set here, so callEnd emits a rejected call_permission when
                    // the socket is connected and is_emitted is still false.
                    callEnd(false);
                    break;
                case Values.VideoCall.BACKBUTTON_PRESS:

                    // Minimizes only from the full-screen preview; in bubble form the back press
                    // is ignored.
                    if (isFullscreen) {
                        click_count = click_count + 1;
                        minimize();
                    }
                    break;
                case 102://pause the media player

                    pauseTheMediaPlayer();
                    break;
                case 111:
                    // Only the receiving side re-applies the ringer mode; the caller's outgoing
                    // tone is left as it is.
                    if (!meCalling) {
                        changeTheAudioProfile();
                    }
                    break;
                case 112:

                    Helper.iscallPreview = false;
                    ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.Check_network_connection));
                    Helper.isFullScreen = false;
                    stopReceivers();

                    break;
                case 113:

                    Helper.isFullScreen = false;
                    Helper.isScreen = false;
                    stopReceivers();
                    break;
                case 114:
                    // On Android O and later the socket is fetched again from its current owner
                    // before asking the server for the participant list.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        getSocket();
                    }
                    socketChecking();


                    break;
                case 115:

                    // Sends message 1 to dummyViewerActivity's handler before shrinking the
                    // preview to the bubble.
                    if (isFullscreen) {
                        if (HandlerHolder.dummyViewerActivity != null) {
                            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                        }

                        click_count = click_count + 1;

                        minimize();
                    }
                    break;
                case 116:

                    stopCall();

                    Helper.isFullScreen = false;
                    stopReceivers();

                    break;
                case 119:

                    // The payload is not read; its presence only triggers the permission check
                    // against the local permission table.
                    if (msg.obj != null) {
                        checkThePermissions();
                    }
                    break;
                case 120:

                    stopCall();
                    Helper.isFullScreen = false;
                    stopReceivers();

                    break;
                case 121:

                    stopCall();
                    Helper.isFullScreen = false;
                    stopReceivers();

                    break;
                case 126:

                    // Mirror of case 1: here the call ends only when remote_user_id is the
                    // logged-in user.
                    if (msg.obj != null) {
                        JSONObject permissionObject = (JSONObject) msg.obj;
                        if (permissionObject != null && permissionObject.optString("remote_user_id").equals(AppSocket.loginUserID)) {

                            Helper.isAudioAlive = false;
                            if (!is_emitted) {
                                callEnd(true);
                            }
                            Helper.isFullScreen = false;
                            stopReceivers();
                        }
                    }

                    break;
                case Values.VideoCall.USER_VIDEO_STATUS_UPDATE:

                    // Updates one entry of the participants JSON string. For example, a payload
                    // user_id "7" with video_active 0 turns {"7":{"video_active":1}} into
                    // {"7":{"video_active":0}}; unknown user ids leave the string as it was, only
                    // re-serialized.
                    if (msg.obj != null) {
                        JSONObject updatevideoObject = (JSONObject) msg.obj;
                        if (participantList!=null)
                        {
                            JSONObject participantjson = Helper.stringToJsonObject(participantList);
                            if (participantjson.has(updatevideoObject.optString("user_id")))
                            {
                                try {
                                    participantjson.optJSONObject(updatevideoObject.optString("user_id")).put("video_active", updatevideoObject.optInt("video_active"));
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                            participantList = participantjson.toString();
                        }
                    }

                    break;
                case Values.VideoCall.CALL_NEW_PARTICIPANT:

                    if (msg.obj != null) {
                        JSONObject newparticipantObject = (JSONObject) msg.obj;
                        addNewParticipantAndUpdateTheView(newparticipantObject);
                    }
                    break;
                case Values.VideoCall.CALL_REMOVE_USER:

                    if (msg.obj != null) {
                        JSONObject removeparticipant = (JSONObject) msg.obj;
                        removeUser(removeparticipant);
                    }
                    break;
                case Values.VideoCall.SYSTEM_DIALOG_REASON_HOME_KEY:

                    // Home and recent-apps keys minimize only when both the local flag and the
                    // global Helper.isFullScreen say the full preview is showing.
                    if (isFullscreen) {
                        if (Helper.isFullScreen) {
                            click_count = click_count + 1;
                            minimize();
                        }
                    }

                    break;
                case Values.VideoCall.SYSTEM_DIALOG_REASON_RECENT_APPS:

                    if (isFullscreen) {
                        if (Helper.isFullScreen) {
                            click_count = click_count + 1;
                            minimize();
                        }
                    }
                    break;
                case 600001:
                    moveTocall("", false);
                    break;
                case 1611919:
                    // Simulates a tap, so the phone-state, connectivity and tap-count checks in
                    // onClick all apply.
                    ivAudioAnswer.callOnClick();
                    break;
                case 1612125:
                    // Incoming calls are answered with video; on the calling side the same message
                    // ends the call.
                    if (!meCalling) {
                        ivVideoAnswer.callOnClick();
                    } else if (meCalling) {
                        ivStopCall.callOnClick();
                    } else {
                        ivReject.callOnClick();
                    }
                    break;

            }
        }
    };
    /**
     * Incremented on each closeTheService run.
     */
    int count_of_call_disconnect = 0;
    /**
     * Set when the reject options open and cleared by removeWindow, so repeated reject taps open a
     * single options window.
     */
    boolean isClicked=false;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {


        try {
            // The shared flags and the handler are published first; getBundlData may close the
            // service, and the check after it relies on closeTheService having cleared
            // HandlerHolder.callPreview.
            Helper.iscallPreview = true;
            HandlerHolder.callPreview = uiHandler;
            context = NewCallerPreview.this;
            // May be null or disconnected; socketChecking and the answer paths check
            // mSocket.connected() before emitting.
            mSocket = ((AppSocket) getApplication()).getSocketOn();

            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
            {
                Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
            }

            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
            // Display size is read into device_width and device_height each time a start command
            // arrives.
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            device_height = displayMetrics.heightPixels;
            device_width = displayMetrics.widthPixels;

            try {
                // The lock screen service is stopped again in closeTheService unless both preview
                // flags are set; a failure to start it is logged and the preview still opens.
                Intent lockIntent = new Intent(this, LockscreenService.class);
                startService(lockIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Preferences supply the user's first name here and, later, the saved bubble position
            // and the device ids used in reply messages.
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            logged_user_name = sharedPreferences.getString("user_f_name", "");
            // conversationTable must exist before getBundlData, which looks up the caller's
            // profile in it.
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);
            if (audioManager == null)
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            timer = new Timer();
            mediaPlayer = new MediaPlayer();
            vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            if (intent != null && intent.getExtras() != null) {
                getBundlData(intent);
                // getBundlData closes the service when initiator_id or call_id is blank;
                // closeTheService nulls HandlerHolder.callPreview, so this check stops a window
                // from being inflated for a call that was already dropped.
                if (HandlerHolder.callPreview == null) {
                    return START_STICKY;
                }
            }

                // A null intent or one without extras skips getBundlData and still reaches this
                // branch, using field defaults.
                if (joinCall!=1) {

                    Helper.isFullScreen = true;
                    mFloatingView = getLayoutInflate(1);
                    // A call joined by tapping join shows the waiting view and gets no 30-second
                    // timeout.
                    if (!joinClick) {
                        setTimer();
                    }


                } else {
                    // Joining a running call bypasses the preview entirely and opens the calling
                    // page at once.
                    moveTocall(AppSocket.loginUserID, false);
                }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    /**
     * Picks a socket in priority order: the app socket while the main activity handler exists,
     * otherwise the one held by the background socket service for the running SDK. If neither
     * applies, the previous mSocket is kept, and a disconnected socket is asked to connect.
     */
    private Socket getSocket() {
        try {
            if (HandlerHolder.mainActivityUiHandler != null && AppSocket.mSocket != null) {
                mSocket = AppSocket.mSocket;
            } else if (HandlerHolder.backgroundservice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mSocket = BackgroundServiceForOreo.getSocketon();
                } else {
                    mSocket = SocketService.getSocketOn();
                }
            }
            if (mSocket != null && !mSocket.connected()) {
                mSocket.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSocket;
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Only the reject-options overlay is removed here; the preview window is taken down by
     * closeTheService before stopSelf.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        removeWindow(rlRejectParentView,rejectWindowManger,rejectView);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        removeWindow(rlRejectParentView,rejectWindowManger,rejectView);
    }

    /**
     * viewType 1 builds the full-screen preview and any other value the small draggable bubble.
     * The returned view is also stored in mFloatingView, so callers assign it back to the same
     * field.
     */
    private View getLayoutInflate(int viewType) {

        try {
            if (viewType == 1) {
                // The current window is detached before inflating so the old preview does not stay
                // on screen beside the new one.
                if (mWindowManager != null && mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                    mWindowManager.removeView(mFloatingView);
                }
                mFloatingView = LayoutInflater.from(NewCallerPreview.this).inflate(R.layout.parent_layout_new_one, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                myView = LayoutInflater.from(NewCallerPreview.this).inflate(R.layout.calling_and_preview_layout, null);

                try {
                    Helper.getInstance().closeKeyBoard(NewCallerPreview.this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                parentLayout.removeAllViews();
                parentLayout.addView(myView);
                // Both flags are set before intializeViews, which starts the ripple animation only
                // when both are true.
                isFullscreen = true;
                Helper.isFullScreen = true;
                intializeViews();
                int LAYOUT_FLAG = 0;
                // Android O and later allow overlays from apps only with TYPE_APPLICATION_OVERLAY;
                // earlier versions use TYPE_SYSTEM_ERROR. Without the draw-over-apps permission
                // addView throws, which the catch below logs.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                // Not focusable and not touch-modal, so key input and touches outside go to other
                // windows; the keep-on, show-when-locked, turn-on and dismiss-keyguard flags let
                // the preview appear over a locked, dark screen.
                WindowManager.LayoutParams finalparams= new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT);
                finalparams.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                int[] xy = new int[2];
                // The position comes from the preferences keys X-position and Y-position, each
                // defaulting to 100 pixels.
                xy[0] = sharedPreferences.getInt("X-position", 100);
                xy[1] = sharedPreferences.getInt("Y-position", 100);
                finalparams.x = xy[0];
                finalparams.y = xy[1];
                if (mWindowManager == null)
                    mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                try {
                    if (mWindowManager != null) {
                        // Checked again right before addView because adding a view that is already
                        // attached throws.
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                        mWindowManager.addView(mFloatingView, finalparams);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                // Bubble branch: a wrap-content window at 100,100 holding a single phone icon;
                // pre-Lollipop devices need VectorDrawableCompat to draw the vector resource.
                mFloatingView = LayoutInflater.from(NewCallerPreview.this).inflate(R.layout.parent_layout_new_two, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                myView = LayoutInflater.from(NewCallerPreview.this).inflate(R.layout.image_item_new, null);

                parentLayout.removeAllViews();
                parentLayout.addView(myView);
                ImageView ivImage = myView.findViewById(R.id.imageView);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    ivImage.setImageResource(R.drawable.contact_phone_dial_icon_white_big);
                } else {
                    ivImage.setImageDrawable(VectorDrawableCompat.create(getResources(),
                            R.drawable.contact_phone_dial_icon_white_big, null));
                }

                isFullscreen = false;
                Helper.isFullScreen = false;
                try {
                    Helper.getInstance().closeKeyBoard(NewCallerPreview.this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                int LAYOUT_FLAG;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }

                final WindowManager.LayoutParams finalParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT);
                finalParams.x = 100;
                finalParams.y = 100;
                if (mWindowManager == null)
                    mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                try {
                    if (mWindowManager != null) {
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                        mWindowManager.addView(mFloatingView, finalParams);
                        // Set again after a successful addView so both flags agree with what is on
                        // screen.
                        isFullscreen = false;
                        Helper.isFullScreen = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }



                // A single tap on the bubble reopens the full preview; taps within 2000 ms of the
                // last accepted one return false and are dropped, so a quick second tap cannot
                // rebuild the window twice.
                final GestureDetector gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 2000) {
                            return false;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        try {
                            click_count = click_count + 1;
                            maximize();

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return super.onSingleTapUp(event);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent event) {
                        if (isFullscreen)
                            return true;
                        return super.onDoubleTap(event);
                    }
                });
                // Drag handling: on ACTION_DOWN the window position and raw finger position are
                // saved; on ACTION_MOVE the window moves by the finger's offset. For example, down
                // at raw (300,500) with the window at (100,100), then a move to (350,540), gives a
                // window at (150,140).
                mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (isFullscreen) {
                            return false;
                        } else {
                            gestureDetector.onTouchEvent(event);
                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    if (!isFullscreen) {
                                        initialX = finalParams.x;
                                        initialY = finalParams.y;
                                        initialTouchX = event.getRawX();
                                        initialTouchY = event.getRawY();
                                    }
                                    // Returning true on ACTION_DOWN claims the gesture so MOVE and
                                    // UP events keep arriving at this listener.
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    return true;
                                case MotionEvent.ACTION_MOVE:
                                    try {
                                        if (!isFullscreen) {
                                            finalParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                                            finalParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                                            mWindowManager.updateViewLayout(mFloatingView, finalParams);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                            }
                        }
                        // Reached only for actions not handled above, such as ACTION_CANCEL,
                        // leaving them unconsumed.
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
     * Removes the bubble if attached, or tries to re-add it if not, then rebuilds the full
     * preview; getLayoutInflate(1) removes any attached window before adding the new one.
     */
    private void maximize() {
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
            isFullscreen = true;
            mFloatingView = getLayoutInflate(1);
        }
    }

    /**
     * Binds the preview widgets from myView and sets texts, icons and visibility from callType,
     * meCalling, videoPrefMode and joinClick. It must run after myView is inflated and before the
     * window is added, since it also attaches the click listeners.
     */
    private void intializeViews() {
        actionLable = myView.findViewById(R.id.tv_call_preview);

        // Call type 3 labels the preview as an audio call, 2 as a video call and 1 as screen
        // share; other values leave the layout's own text.
        switch (callType) {
            case 3:
                actionLable.setText(getString(R.string.Audio_Call));
                break;
            case 2:
                actionLable.setText(getString(R.string.Video_Call));
                break;
            case 1:
                actionLable.setText(getString(R.string.Screen_Share));
                break;
        }
        tvCallingText = myView.findViewById(R.id.tvCallingText);
        tvCallTexting = myView.findViewById(R.id.tvCallTexting);
        tvcallingName = myView.findViewById(R.id.tvcallingName);
        tvcalledName = myView.findViewById(R.id.tvcalledName);
        rippleView = myView.findViewById(R.id.rippleView);
        ivCallerPic = myView.findViewById(R.id.ivCallerPic);
        ivSpeaker = myView.findViewById(R.id.ivSpeaker);
        ivStopCall = myView.findViewById(R.id.ivStopCall);
        ivVideoAnswer = myView.findViewById(R.id.ivVideoAnswer);
        ivAudioAnswer = myView.findViewById(R.id.ivAudioAnswer);
        ivReject = myView.findViewById(R.id.ivReject);
        llMineCallView = myView.findViewById(R.id.llMineCallView);
        llOtherCallView = myView.findViewById(R.id.llOtherCallView);
        rlVideoView = myView.findViewById(R.id.rlVideoView);
        rlAudioView = myView.findViewById(R.id.rlAudioView);
        rlRejectView = myView.findViewById(R.id.rlRejectView);
        rlActionBar = myView.findViewById(R.id.rlActionBar);
        rlWaitingForJoinView = myView.findViewById(R.id.rlWaitingForJoinView);
        llPreviewView = myView.findViewById(R.id.llPreviewView);
        if (callType == Values.NewCallTypes.SCREEN_SHARE) {
            tvCallTexting.setText(getString(R.string.Screen_Share));
        }
        // The back icon gets the logo and a minimize listener but is set to GONE, so only the
        // system back and home key messages minimize.
        if (isFullscreen) {
            ivActionBack = myView.findViewById(R.id.ivActionBack);
            ivActionBack.setVisibility(View.GONE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                ivActionBack.setImageResource(R.drawable.ic_logo_small);
            else {
                VectorDrawableCompat drawablecompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_logo_small, null);
                ivActionBack.setImageDrawable(drawablecompat);
            }
            ivActionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    minimize();

                }
            });
        }
        rlActionBar.setVisibility(View.GONE);
        // In full-screen mode the ripple around the caller picture animates; otherwise the small
        // logo image, when present in the layout, is shown instead.
        if (isFullscreen && Helper.isFullScreen)
            rippleView.startRippleAnimation();
        else {

            imageview_logo = myView.findViewById(R.id.imageview_logo);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (imageview_logo != null) {
                    imageview_logo.setImageResource(R.drawable.ic_logo_small);
                    imageview_logo.setVisibility(View.VISIBLE);
                }
            } else {
                VectorDrawableCompat drawablecompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_logo_small, null);
                if (imageview_logo != null) {
                    imageview_logo.setVisibility(View.VISIBLE);
                    imageview_logo.setImageDrawable(drawablecompat);
                }
            }
        }

        // The caller sees the called name with speaker and end buttons; the receiver sees the
        // caller name with answer and reject buttons.
        if (meCalling) {
            llMineCallView.setVisibility(View.VISIBLE);
            llOtherCallView.setVisibility(View.GONE);
            tvcallingName.setVisibility(View.GONE);
            tvcalledName.setVisibility(View.VISIBLE);

            tvCallingText.setText(getString(R.string.Calling));
            tvcalledName.setText(caller_user_name);

        } else {
            llMineCallView.setVisibility(View.GONE);
            llOtherCallView.setVisibility(View.VISIBLE);
            tvcallingName.setVisibility(View.VISIBLE);
            tvcalledName.setVisibility(View.GONE);

            tvCallingText.setText(getString(R.string.Incoming_Call));
            tvcallingName.setText(caller_user_name);
        }
        // videoPrefMode starts from the intent and is only ever turned on here: it becomes true if
        // this user's participant entry has video_active 1 or the call type is video. For example,
        // an audio call whose entry has video_active 0 keeps the intent value.
        JSONObject jsonObject = Helper.stringToJsonObject(participantList);
        if (jsonObject != null && jsonObject.has(AppSocket.loginUserID)) {
            if (jsonObject.optJSONObject(AppSocket.loginUserID).optInt("video_active") == 1) {
                videoPrefMode = true;
            }
        }
        if (!videoPrefMode) {
            if (callType == Values.NewCallTypes.VIDEO_CALL)
                videoPrefMode = true;
        }

        if (videoPrefMode)
            rlVideoView.setVisibility(View.VISIBLE);
        else
            rlVideoView.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (meCalling) {
                // The active speaker icon is shown while the speakerphone is off, matching the
                // toggle in onClick, which shows it after switching the speaker off.
                if (!audioManager.isSpeakerphoneOn()) {
                    ivSpeaker.setImageResource(R.drawable.ic_new_speaker_active);
                } else {
                    ivSpeaker.setImageResource(R.drawable.ic_new_speaker);
                }
                ivStopCall.setImageResource(R.drawable.ic_end_call);
            } else {
                ivVideoAnswer.setImageResource(R.drawable.ic_videocall_answer);
                // Screen-share invitations use the accept-sharing icon on the audio answer button;
                // otherwise the icon depends on whether the video answer button is also shown.
                if (callType == Values.NewCallTypes.SCREEN_SHARE)
                {
                    ivAudioAnswer.setImageResource(R.drawable.ic_accept_sharing);
                }
                else {
                    if (videoPrefMode)
                        ivAudioAnswer.setImageResource(R.drawable.ic_audiocallnew);
                    else ivAudioAnswer.setImageResource(R.drawable.ic_answer);

                }

                ivReject.setImageResource(R.drawable.ic_call_reject);
            }
        } else {
            if (meCalling) {
                VectorDrawableCompat drawabSpeaker, drawablEndCall;
                drawabSpeaker = VectorDrawableCompat.create(getResources(), !audioManager.isSpeakerphoneOn() ? R.drawable.ic_new_speaker_active : R.drawable.ic_new_speaker, null);
                drawablEndCall = VectorDrawableCompat.create(getResources(), R.drawable.ic_end_call, null);
                ivSpeaker.setImageDrawable(drawabSpeaker);
                ivStopCall.setImageDrawable(drawablEndCall);
            } else {
                VectorDrawableCompat drawableVideo, drawableAudio, drawableReject;
                if (callType == Values.NewCallTypes.SCREEN_SHARE)
                {
                    drawableAudio = VectorDrawableCompat.create(getResources(), R.drawable.ic_accept_sharing, null);
                }
                else {
                    drawableAudio = VectorDrawableCompat.create(getResources(), videoPrefMode?R.drawable.ic_audiocallnew:R.drawable.ic_answer, null);
                }

                drawableVideo = VectorDrawableCompat.create(getResources(), R.drawable.ic_videocall_answer, null);
                drawableReject = VectorDrawableCompat.create(getResources(), R.drawable.ic_call_reject, null);
                ivVideoAnswer.setImageDrawable(drawableVideo);
                ivAudioAnswer.setImageDrawable(drawableAudio);
                ivReject.setImageDrawable(drawableReject);
            }
        }

        // A picture is loaded only when the value is non-null, not blank and not the literal text
        // "null"; Glide loads it with a round transform and the default picture as placeholder,
        // while other values show the default picture directly.
        if (caller_user_pic != null && !caller_user_pic.trim().isEmpty() && !caller_user_pic.trim().equals("null")) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Glide.with(NewCallerPreview.this).load(Helper.getInstance().getAttachmentPath(context, caller_user_pic)).placeholder(ContextCompat.getDrawable(context, R.drawable.default_pic)).diskCacheStrategy(DiskCacheStrategy.ALL).
                        transform( new GlideRoundImageTransform(context)).into(ivCallerPic);
            } else {

                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                Glide.with(NewCallerPreview.this).load(Helper.getInstance().getAttachmentPath(context, caller_user_pic)).placeholder(vectorDrawableCompat).diskCacheStrategy(DiskCacheStrategy.ALL).
                        transform( new GlideRoundImageTransform(context)).into(ivCallerPic);
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                ivCallerPic.setImageResource(R.drawable.default_pic);
            } else {
                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.default_pic, null);
                ivCallerPic.setImageDrawable(vectorDrawableCompat);
            }
        }


        if (isFullscreen && Helper.isFullScreen)
            rippleView.startRippleAnimation();

        // The listeners are attached after all icons are set so a tap cannot reach onClick with
        // views still unbound.
        ivSpeaker.setOnClickListener(this);
        ivStopCall.setOnClickListener(this);
        ivVideoAnswer.setOnClickListener(this);
        ivAudioAnswer.setOnClickListener(this);
        ivReject.setOnClickListener(this);


        // When the user joined by tapping join, the waiting-for-join view replaces the normal
        // preview.
        if (joinClick) {
            rlWaitingForJoinView.setVisibility(View.VISIBLE);
            llPreviewView.setVisibility(View.GONE);
        }
        else {
            llPreviewView.setVisibility(View.VISIBLE);
            rlWaitingForJoinView.setVisibility(View.GONE);
        }
    }

    /**
     * Closes any open reject options, sends message 441 to the main activity handler, detaches the
     * full preview and replaces it with the bubble.
     */
    private void minimize() {
        removeWindow(rlRejectParentView,rejectWindowManger,rejectView);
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
     * A Timer thread fires every second after a one-second delay and posts each tick to the main
     * looper, so count and all call state change only on the UI thread.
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
                            count += 1;
                            // Once the server has reported the call as ended, each tick tries to
                            // close; the close waits until the overlay is attached.
                            if (isCalledEnded == true) {
                                Handler handler = new Handler(Looper.getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                                            closeTheService();
                                        }
                                    }
                                });

                            } else {
                                // First tick is at 1 s, so count reaches 30 about 30 s after
                                // setTimer. Any tick already queued after the timer is cancelled
                                // sees 31 and does nothing, so the timeout runs once.
                                if (count == 30) {

                                    Helper.isAudioAlive = false;
                                    Helper.isFullScreen = false;
                                    time_complete = true;
                                    if (mSocket != null && mSocket.connected()) {
                                        // The caller gives up with end_call; the receiver sends a
                                        // rejected call_permission through callEnd, and without a
                                        // socket callEnd only tears down.
                                        if (meCalling) {
                                            try {
                                                JSONObject jsonObject = new JSONObject();
                                                jsonObject.put("call_id", call_id);
                                                jsonObject.put("user_id", AppSocket.loginUserID);
                                                mSocket.emit("end_call", jsonObject, new Ack() {
                                                    @Override
                                                    public void call(Object... args) {

                                                    }
                                                });
                                                closeTheService();
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        } else {
                                            callEnd(true);
                                        }
                                    } else {
                                        stop_call = true;
                                        callEnd(true);
                                    }
                                    // Runs after every branch above; repeated teardown passes are
                                    // tolerated because closeTheService nulls each resource after
                                    // releasing it.
                                    closeTheService();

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
     * Reads the call description from the intent; a missing or blank initiator_id or call_id
     * closes the service at once. It then loads participants, picks the profile to show and starts
     * the tone, and for joinCall 1 returns before asking the server for the participant list.
     */
    private void getBundlData(Intent intent) {
        try {
            if (intent != null && intent.getExtras() != null) {
                initiator_id = intent.getStringExtra("initiator_id");
                call_id = intent.getStringExtra("call_id");
                if (intent.getStringExtra("caller_id") != null)
                    caller_id = intent.getStringExtra("caller_id");
                // The trim().isEmpty() and trim().equals("") tests cover the same blank case; null
                // is tested first, so trim never runs on null.
                if (initiator_id == null || initiator_id.trim().isEmpty() || initiator_id.trim().equals("") || call_id == null || call_id.trim().equals("") || call_id.trim().isEmpty()) {
                    stopReceivers();
                    return;
                }
                isGroup = intent.getBooleanExtra("is_group", false);
                meCalling = intent.getBooleanExtra("isAmCalling", false);
                callType = intent.getIntExtra("call_type", 0);
                videoPrefMode = intent.getBooleanExtra("videoPrefMode", false);
                participantList = intent.getStringExtra("participants");
                joinClick = intent.getBooleanExtra("join_click",false);
                // The participants extra is a JSON object keyed by user id; each value holds at
                // least user_id and video_active.
                JSONObject jsonObject = Helper.stringToJsonObject(participantList);
                if (jsonObject != null) {
                    addPartcipantList(jsonObject, false);
                }
                joinCall = intent.getIntExtra("join_call", 0);
                Contact contact;
                // caller_id counts only when it is non-empty and not the text "null" or "0";
                // otherwise the initiator's profile is shown. emitRejectOption uses the same rule
                // to choose the reply's receiver.
                if (caller_id != null && !caller_id.trim().isEmpty() && !caller_id.trim().equals("null") && !caller_id.trim().equals("0")) {
                    contact = conversationTable.getProfile(caller_id);
                } else {
                    contact = conversationTable.getProfile(initiator_id);
                }
                caller_user_name = contact.getName();
                caller_user_pic = contact.getUserPic();
                isReceiverIsOrangeMember = contact.isOrangeMember();
                // Published so other screens can tell which user this preview belongs to; every
                // end path resets it to an empty string.
                Helper.callUserID = initiator_id;
                if (meCalling) {
                    callRingtone(R.raw.outgoing_ringtone);
                } else {
                    callRingtone(R.raw.tm_incoming_audio_call_tone);
                }
                if (joinCall == 1)
                    return;
                socketChecking();
            } else {
                stopReceivers();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks every value of the participants map, looks up the profile for its user_id and appends
     * it to contactArrayList. There is no duplicate check, so an id already listed is appended
     * again.
     */
    private void addPartcipantList(JSONObject jsonObject, boolean newPartcipant) {
        if (usersTable == null) usersTable = UsersTable.getInstance(this);
        if (jsonObject != null) {
            Iterator iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                JSONObject participantObject = jsonObject.optJSONObject((String) iterator.next());
                if (participantObject != null) {
                    String userid = participantObject.optString("user_id");
                    Contact contact = usersTable.getProfile(userid);
                    contactArrayList.add(contact);
                }
            }
        }
    }

    /**
     * Plays the ring or ringback tone according to direction and ringer mode. It returns at once
     * for a call joined by tapping join, so such calls stay silent.
     */
    private void callRingtone(int ring) {
        try {


            if (joinClick)
                return;

            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            if (mediaPlayer != null) {

                if (audioManager == null)
                    audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);

                boolean bluetoothheadsetConnected = Helper.isBluetoothHeadsetConnected();

                if (!meCalling) {

                    // MediaPlayer.create returns a new prepared player, so the release only affects
                    // the instance being replaced.
                    mediaPlayer.release();
                    mediaPlayer = MediaPlayer.create(NewCallerPreview.this, ring);
                    // Receiving side, normal ringer: the tone loops, on the speaker unless a
                    // Bluetooth headset is connected, and any running vibration is stopped.
                    if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

                        if (!bluetoothheadsetConnected) {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setSpeakerphoneOn(true);
                        }

                        if (!mediaPlayer.isPlaying()) {
                            mediaPlayer.start();
                            mediaPlayer.setLooping(true);
                        }

                        if (vibrator != null && vibrator.hasVibrator()) {
                            vibrator.cancel();
                            // The vibrator is nulled after cancel; vibrate fetches the system
                            // service again on its next tick.
                            vibrator = null;
                        }
                        if (vibrateTimer != null) {
                            vibrateTimer.cancel();
                            vibrateTimer = null;
                        }
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        vibrate();
                    } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {

                        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                            mediaPlayer.stop();
                        }
                        if (vibrator != null && vibrator.hasVibrator()) {
                            vibrator.cancel();
                            vibrator = null;
                        }
                        if (vibrateTimer != null) {
                            vibrateTimer.cancel();
                            vibrateTimer = null;
                        }
                    }

                } else {

                    // Calling side: the ringback plays on the voice call stream so it follows
                    // in-call volume and routing.
                    mediaPlayer.release();
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                    // The player needs the descriptor only during setDataSource, so it can be
                    // closed right after; prepare then loads the tone synchronously before start.
                    AssetFileDescriptor afd = getResources().openRawResourceFd(ring);
                    mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    afd.close();
                    mediaPlayer.prepare();
                    if (!mediaPlayer.isPlaying()) {
                        // Audio calls and any call with a Bluetooth headset route to communication
                        // mode, over Bluetooth SCO when a headset is present or the earpiece
                        // otherwise; a video call without headset plays on the speaker.
                        if (callType == Values.NewCallTypes.AUDIO_CALL || bluetoothheadsetConnected) {
                            if (audioManager != null) {
                                if (bluetoothheadsetConnected) {
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    audioManager.startBluetoothSco();
                                } else if (audioManager != null) {
                                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                                    audioManager.setSpeakerphoneOn(false);
                                }
                            }
                        } else {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setSpeakerphoneOn(true);
                        }
                        mediaPlayer.start();
                        mediaPlayer.setVolume(0, 1);
                        mediaPlayer.setLooping(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both are cancelled and nulled in closeTheService; pauseTheMediaPlayer and
     * changeTheAudioProfile cancel them without nulling.
     */
    Vibrator vibrator;
    Timer vibrateTimer;

    /**
     * Re-issues the vibration every 2000 ms after a 2000 ms delay, on the main looper. The
     * waveform alternates off and on durations of 800 ms, with repeat index 1.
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
                        if (vibrator == null)
                            vibrator = (Vibrator) NewCallerPreview.this.getSystemService(Context.VIBRATOR_SERVICE);
                        if (vibrator != null) {
                            long pattern[] = {800, 800};
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vibrator.vibrate(VibrationEffect.createWaveform(pattern, 1));
                            } else {
                                vibrator.vibrate(pattern, 1);
                            }
                        }
                    }
                });
            }
        }, 2000, 2000);

    }

    /**
     * Called from socket acknowledgement callbacks, which do not run on the main thread, so the
     * toast is posted to the main looper.
     */
    public void showToast(String msg) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(NewCallerPreview.this, msg);
            }
        });
    }

    /**
     * Name kept for its callers; it only forwards to closeTheService.
     */
    private void stopReceivers() {
        closeTheService();
    }

    /**
     * Receiving side only: asks the server for the participants of call_id. A non-null first
     * acknowledgement argument other than "null" is shown as a toast and closes the preview;
     * otherwise the second argument is the participant map.
     */
    private void socketChecking() {
        try {

            if (!meCalling) {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject objectCheck = new JSONObject();

                    objectCheck.put("call_id", call_id);
                    objectCheck.put("user_id", AppSocket.loginUserID);

                    mSocket.emit("get_call_participants", objectCheck, new Ack() {
                        @Override
                        public void call(Object... args) {

                            if ((args != null) && (args != null)
                                    && (args.length > 0)) {

                                if ((args[0] != null) && (!args[0].equals("null"))) {
                                    showToast(args[0].toString());
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            closeTheService();
                                        }
                                    });
                                } else if ((args[1] != null) && (!args[1].equals("null"))) {
                                    JSONObject participant_object = (JSONObject) args[1];
                                    if (participant_object != null && participant_object.has(AppSocket.loginUserID)) {
                                        JSONObject details = participant_object.optJSONObject(AppSocket.loginUserID);
                                        // Status 1 in this user's own entry means the call is
                                        // already settled for this device; isCalledEnded lets the
                                        // timer close later if the window is not attached yet.
                                        if (details.optInt("status") == 1) {
                                            isCalledEnded = true;
                                            if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        closeTheService();
                                                    }

                                                });

                                            }
                                        }
                                    }
                                }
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
     * Takes the "participants" object from the event, adds their profiles and forwards the same
     * object to the participant list screen; the participantList string is not changed here.
     */
    private void addNewParticipantAndUpdateTheView(JSONObject jsonObject) {
        JSONObject object = jsonObject.optJSONObject("participants");
        addPartcipantList(object, true);
        if (HandlerHolder.callpartcipantlist != null)
            HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.CALL_NEW_PARTICIPANT, object).sendToTarget();
    }

    private void removeUser(JSONObject removeParticipant) {
        // Removal of the logged-in user ends the call without emitting; any other user is deleted
        // from the participantList JSON by key.
        if (removeParticipant.optString("user_id").equals(AppSocket.loginUserID)) {
            stop_call = true;
            callEnd(false);
        } else {
            JSONObject jsonObject = Helper.stringToJsonObject(participantList);
            if (jsonObject.has(removeParticipant.optString("user_id"))) {
                jsonObject.remove(removeParticipant.optString("user_id"));
            }
            participantList = jsonObject.toString();
        }
    }

    /**
     * Stops whatever is sounding, then replays the tone for this call's direction. All three
     * ringer modes take the same call because callRingtone itself branches on the ringer mode.
     */
    private void changeTheAudioProfile() {
        try {
            if (audioManager == null)
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.cancel();
            }
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
            }

            int mode = audioManager.getRingerMode();

            switch (mode) {
                case AudioManager.RINGER_MODE_SILENT:

                    if (meCalling) {
                        callRingtone(R.raw.outgoing_ringtone);
                    } else {
                        callRingtone(R.raw.tm_incoming_audio_call_tone);
                    }
                    break;

                case AudioManager.RINGER_MODE_VIBRATE:

                    if (meCalling) {
                        callRingtone(R.raw.outgoing_ringtone);
                    } else {
                        callRingtone(R.raw.tm_incoming_audio_call_tone);
                    }

                    break;
                case AudioManager.RINGER_MODE_NORMAL:
                    if (meCalling) {
                        callRingtone(R.raw.outgoing_ringtone);
                    } else {
                        callRingtone(R.raw.tm_incoming_audio_call_tone);
                    }

                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Silences tone and vibration without releasing them; the player is kept for a later
     * callRingtone.
     */
    private void pauseTheMediaPlayer() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.cancel();
            }
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Hands the call to the calling page. Nothing happens unless the socket is connected. audio
     * true on a video call turns this user's video off first.
     */
    private void moveTocall(String from, boolean audio) {

        try {
            if (mSocket != null && mSocket.connected()) {
                moveToCall = true;
                Helper.isFullScreen = false;
                if (Helper.isInCall && HandlerHolder.callerView != null)
                    HandlerHolder.callerView.obtainMessage(6).sendToTarget();
                // closeTheService runs before the payload is built; it clears handlers and media
                // but leaves call_id, participantList and mSocket, which the rest of this method
                // still reads.
                stopReceivers();
                // Audio answer to a video call: this user's entry gets video_active 0 and the
                // server is told. For example, {"7":{"user_id":"7","video_active":1}} for
                // logged-in user 7 becomes video_active 0.
                if (audio && callType == Values.NewCallTypes.VIDEO_CALL) {
                    JSONObject jsonObject = Helper.stringToJsonObject(participantList);
                    Iterator iterator = jsonObject.keys();
                    while (iterator.hasNext()) {
                        JSONObject p = jsonObject.optJSONObject((String) iterator.next());
                        if (p != null && p.optString("user_id").equals(AppSocket.loginUserID)) {
                            p.put("video_active", 0);
                            JSONObject mute_video = new JSONObject();
                            mute_video.put("call_id", call_id);
                            mute_video.put("user_id", AppSocket.loginUserID);
                            mute_video.put("video_active", 0);
                            mSocket.emit("call_user_video_status_updated", mute_video, new Ack() {
                                @Override
                                public void call(Object... args) {

                                }
                            });
                            break;
                        }
                    }
                    participantList = jsonObject.toString();
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("initiator_id", initiator_id);
                jsonObject.put("call_id", call_id);
                jsonObject.put("time", callTime);
                jsonObject.put("participants", participantList);
                jsonObject.put("call_type", callType);
                jsonObject.put("is_group", isGroup);
                // A direct join forces joinClick, so the calling page receives joincall true.
                if (joinCall==1)
                {
                    joinClick= true;
                }
                jsonObject.put("joincall", joinClick);
                jsonObject.put("user_id", AppSocket.loginUserID);

                // Screens for an existing call or conference are sent message 5 before the new
                // calling page is opened.
                if (Helper.isInCall) {
                    if (HandlerHolder.callerView != null)
                        HandlerHolder.callerView.obtainMessage(5).sendToTarget();
                }
                if (Helper.isConf)
                    if (HandlerHolder.videoConferenceHandler != null)
                        HandlerHolder.videoConferenceHandler.obtainMessage(5).sendToTarget();

                // The payload carries call_id, initiator, participants, call type, group flag and
                // join flag, plus whether this device placed the call.
                Navigation.getInstance().callingPageservice(NewCallerPreview.this, jsonObject, meCalling);

                Helper.isinForkoutOrAdvance = false;
                if (HandlerHolder.conversationHandler != null)
                    HandlerHolder.conversationHandler.obtainMessage(55).sendToTarget();

                // Repeats the clears closeTheService made, so they hold even if teardown threw
                // before reaching them.
                Helper.iscallPreview = false;
                Helper.callUserID = "";
                HandlerHolder.callPreview = null;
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
     * For a logged-in user with the orange flag, the user's own permission record must allow the
     * initiator; otherwise, if the caller has the flag, the caller's record must allow this user.
     * A refusal shows a toast and closes the preview.
     */
    private void checkThePermissions() {
        try {
            if (usersTable.isOrangeMember(AppSocket.loginUserID)) {
                boolean canthecallerMakeCall = checkUserPermissions(initiator_id);
                if (!canthecallerMakeCall) {
                    ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.You_cant_call_this_user));
                    if (!is_emitted) {
                        stopCall();
                    }
                    stopReceivers();
                }
            } else {
                if (isReceiverIsOrangeMember) {
                    boolean kms = checkTheReciverandSenderPermission(initiator_id);
                    if (!kms) {
                        ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.You_cant_call_this_user));
                        if (!is_emitted) {
                            stopCall();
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
     * Reads receiverId's permission record of type 2 and returns true if its key "4"
     * communication_with lets the logged-in user through: all_users 1 allows everyone, all_users 0
     * allows only ids listed in users.
     */
    private boolean checkTheReciverandSenderPermission(String receiverId) {
        PermissionTable permissionTable = PermissionTable.getInstance(NewCallerPreview.this);
        boolean permission = false;
        try {
            JSONObject jsonObject = permissionTable.getThePermissionInfo(receiverId, 2);
            if (jsonObject != null && receiverId != null) {

                if (jsonObject.has("4")) {
                    if (jsonObject.optJSONObject("4").optJSONObject("communication_with") != null) {
                        JSONObject communication_with = jsonObject.optJSONObject("4").optJSONObject("communication_with");
                        if (communication_with != null) {
                            if (communication_with.optInt("all_users") == 0) {
                                JSONArray userArray = communication_with.optJSONArray("users");
                                if (userArray.length() > 0) {
                                    for (int i = 0; i < communication_with.optJSONArray("users").length(); i++) {
                                        // Each entry is stringified and one leading and one
                                        // trailing double quote are stripped, so "\"17\"" and 17
                                        // both match logged-in id 17.
                                        if (communication_with.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "").equals(AppSocket.loginUserID)) {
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
                        return permission;
                    }
                }
            }
            // no restriction configured for this user
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only when an exception was thrown; the result is then whatever was decided
        // before it, false when nothing was.
        return permission;
    }

    /**
     * Decides whether the logged-in user may talk to the given user from the user's own record.
     * Order: the orange_users list when all_orange_users is 0, then the users list when all_users
     * is 0, then all_users 1 for a receiver without the orange flag, then all_orange_users 1 for a
     * receiver with it.
     */
    private boolean checkUserPermissions(String selectedusersellect) {
        PermissionTable permissionTable = PermissionTable.getInstance(NewCallerPreview.this);
        boolean isallowedtosend = false;

        try {
            JSONObject jsonObject = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);
            if (jsonObject != null && selectedusersellect != null && jsonObject.has("4")) {
                JSONObject communication_with = jsonObject.optJSONObject("4").optJSONObject("communication_with");
                if (communication_with != null) {
                    if (communication_with.optInt("all_orange_users") == 0) {
                        JSONArray userArray = communication_with.optJSONArray("orange_users");
                        if (userArray.length() > 0) {
                            for (int i = 0; i < communication_with.optJSONArray("orange_users").length(); i++) {
                                if (communication_with.optJSONArray("orange_users").get(i).toString().replaceAll("^\"|\"$", "").equals(selectedusersellect)) {
                                    isallowedtosend = true;
                                    break;
                                }
                            }
                        }
                    }
                    // For example, with all_orange_users 0, an empty orange_users list, all_users
                    // 0 and users ["5"], target 5 is allowed by this second list.
                    if (!isallowedtosend) {
                        if (communication_with.optInt("all_users") == 0) {
                            JSONArray userArray = communication_with.optJSONArray("users");
                            if (userArray.length() > 0) {
                                for (int i = 0; i < communication_with.optJSONArray("users").length(); i++) {
                                    if (communication_with.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "").equals(selectedusersellect)) {
                                        isallowedtosend = true;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                    if (!isallowedtosend) {
                        if (!isReceiverIsOrangeMember) {
                            if (communication_with.optInt("all_users") == 1) {
                                isallowedtosend = true;
                            }
                        }

                    }
                    if (!isallowedtosend) {
                        if (isReceiverIsOrangeMember) {
                            if (communication_with.optInt("all_orange_users") == 1) {
                                isallowedtosend = true;
                            }
                        }
                    }
                } else {
                    // A key "4" with no communication_with object means no restriction.
                    isallowedtosend = true;
                }
            } else {
                // no restriction configured for the logged-in user
                isallowedtosend = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isallowedtosend;
    }

    /**
     * Ends the call from this device: flags are cleared and, unless stop_call is set, the caller
     * sends end_call while the receiver sends a rejected call_permission. The preview always
     * closes at the end.
     */
    public void meEnd() {
        try {
            is_emitted = true;
            Helper.isFullScreen = false;
            Helper.isInCall = false;
            Helper.callUserID = "";
            if (stop_call == false) {
                if (mSocket != null && mSocket.connected()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", AppSocket.loginUserID);
                        jsonObject.put("call_id", call_id);
                        jsonObject.put("permission", Values.NewCallPermissions.REJECTED);
                        jsonObject.put("call_type", callType);
                        if (meCalling) {
                            mSocket.emit("end_call", jsonObject, new Ack() {
                                @Override
                                public void call(Object... args) {

                                }
                            });

                        } else {
                            mSocket.emit("call_permission", jsonObject, new Ack() {
                                @Override
                                public void call(Object... args) {

                                }
                            });
                        }

                        // A background thread waits 2000 ms and then sends message 71 to the
                        // new-message and conversation handlers, leaving the main thread free.
                        Thread thread = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(2000);
                                    if (HandlerHolder.newmessageUiHandler != null) {
                                        HandlerHolder.newmessageUiHandler.obtainMessage(71).sendToTarget();
                                    }
                                    if (HandlerHolder.conversationHandler != null) {
                                        HandlerHolder.conversationHandler.obtainMessage(71).sendToTarget();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        thread.start();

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
     * Refuses or leaves the call from the receiving side: unless stop_call is set, a rejected
     * call_permission is emitted whatever the direction, then the preview closes.
     */
    private void callEnd(boolean audio) {
        try {
            is_emitted = true;
            Helper.isFullScreen = false;
            Helper.isInCall = false;
            Helper.callUserID = "";
            if (stop_call == false) {
                    if (mSocket != null && mSocket.connected()) {
                        try {

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", AppSocket.loginUserID);
                            jsonObject.put("call_id", call_id);
                            jsonObject.put("permission", Values.NewCallPermissions.REJECTED);
                            jsonObject.put("call_type", callType);
                            mSocket.emit("call_permission", jsonObject, new Ack() {
                                @Override
                                public void call(Object... args) {

                                }
                            });

                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        Thread.sleep(2000);
                                        if (HandlerHolder.newmessageUiHandler != null) {
                                            HandlerHolder.newmessageUiHandler.obtainMessage(71).sendToTarget();
                                        }
                                        if (HandlerHolder.conversationHandler != null) {
                                            HandlerHolder.conversationHandler.obtainMessage(71).sendToTarget();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                            thread.start();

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


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ivAudioAnswer:

                // Answering is allowed only while the telephony state is idle; during a phone call
                // a toast asks the user to end it first.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                int callState = telephonyManager.getCallState();
                if (callState == TelephonyManager.CALL_STATE_IDLE) {
                    if (HandlerHolder.previewpage != null) {
                        HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                    }
                    // The tap counter rises before the connectivity checks, so failed attempts
                    // also count toward the fourth-tap exit.
                    closeclick_count = closeclick_count + 1;
                    accept_call = true;
                    // Both device connectivity and a connected socket are required; either failure
                    // leaves the preview open with a toast.
                    if (Helper.getConnectivityStatus(NewCallerPreview.this)) {

                        if (mSocket != null && mSocket.connected()) {
                            moveTocall("", true);
                        } else {
                            ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.Check_network_connection));
                        }
                    } else {
                        ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.Check_network_connection));
                    }
                    if (closeclick_count > 3)
                        System.exit(0);
                } else {
                    ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.Please_close_the_sim_call));
                }
                break;
            case R.id.ivReject:

                if (!isClicked)
                {
                    isClicked = true;
                    showRejectOptions();
                }


                break;

            // Toggles output: speaker on switches to communication mode on the earpiece with the
            // voice call stream, speaker off switches to normal mode on the speaker with the music
            // stream, and the icon follows.
            case R.id.ivSpeaker:
                if (audioManager == null)
                    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (audioManager != null) {
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(false);
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(0, 1);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            ivSpeaker.setImageResource(R.drawable.ic_new_speaker_active);
                        else {
                            VectorDrawableCompat drawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_new_speaker_active, null);
                            ivSpeaker.setImageDrawable(drawableCompat);
                        }
                    } else {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(true);
                        if (mediaPlayer != null) {
                            mediaPlayer.setVolume(0, 1);
                            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            ivSpeaker.setImageResource(R.drawable.ic_new_speaker);
                        else {
                            VectorDrawableCompat drawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_new_speaker, null);
                            ivSpeaker.setImageDrawable(drawableCompat);
                        }
                    }
                }
                break;
            case R.id.ivStopCall:

                // The preview page is notified and the tap counted before the 1500 ms debounce, so
                // even ignored rapid taps count toward the exit.
                if (HandlerHolder.previewpage != null) {
                    HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                }
                closeclick_count = closeclick_count + 1;
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1500) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                callEnd = true;
                if (meCalling) {
                    meEnd();
                } else {
                    // A receiver whose refusal was already sent only closes the preview.
                    if (!is_emitted)
                        callEnd(false);
                    else {
                        stopReceivers();
                    }
                }
                if (closeclick_count > 3)
                    System.exit(0);
                break;
            case R.id.ivVideoAnswer:
                TelephonyManager telephonyManagers = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                int callStates = telephonyManagers.getCallState();
                if (callStates == TelephonyManager.CALL_STATE_IDLE) {
                    if (HandlerHolder.previewpage != null) {
                        HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
                    }
                    closeclick_count = closeclick_count + 1;
                    accept_call = true;
                    if (Helper.getConnectivityStatus(NewCallerPreview.this)) {

                        if (mSocket != null && mSocket.connected()) {
                            moveTocall("", false);
                        } else {
                            ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.Check_network_connection));
                        }
                    } else {
                        ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.Check_network_connection));
                    }
                    if (closeclick_count > 3)
                        System.exit(0);
                } else {
                    ToastUtil.getInstance().showToast(NewCallerPreview.this, getString(R.string.Please_close_the_sim_call));
                }

                break;
        }
    }
    /**
     * Central teardown. The order is: reject overlay, preview page message, timers, audio mode and
     * Bluetooth SCO, player, vibration, main activity message 19, lock screen service, shared
     * flags, window, stopSelf. Each resource is nulled after release so repeated calls pass.
     */
    private void closeTheService() {
        try {
            removeWindow(rlRejectParentView,rejectWindowManger,rejectView);
            if (HandlerHolder.previewpage != null) {
                HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
            }
            count_of_call_disconnect = count_of_call_disconnect + 1;
            try {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
                if (audioManager != null) {
                    audioManager.stopBluetoothSco();
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager = null;
                }
                if (mediaPlayer != null) {
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    mediaPlayer.release();
                    mediaPlayer = null;
                }
                if (vibrateTimer != null) {
                    vibrateTimer.cancel();
                    vibrateTimer = null;
                }
                if (vibrator != null) {
                    vibrator.cancel();

                    vibrator = null;
                }
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
                }
                // The lock screen service keeps running only when both isInScreenPreview and
                // isInVideoPreview are true.
                if (!(Helper.isInScreenPreview && Helper.isInVideoPreview)) {
                    Intent lockintent = new Intent(this, LockscreenService.class);
                    stopService(lockintent);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            Helper.isInCall = false;
            Helper.iscallPreview = false;
            Helper.callUserID = "";
            // Clearing the handler reference stops other components from routing call events here;
            // onStartCommand also reads it to detect that the service closed during setup.
            HandlerHolder.callPreview = null;
            try {
                // An added window has a parent at once; it is attached only at its first frame.
                if (mFloatingView != null && mFloatingView.getParent() != null) {
                    mWindowManager.removeView(mFloatingView);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Fallback when the first removal threw: only a view that is attached is removed
                // again.
                if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                    mWindowManager.removeView(mFloatingView);
                }
            }

            stopSelf();
        } catch (Exception e) {
            // If teardown fails midway, the shared flags are still cleared and the service still
            // stops, so other screens do not keep seeing a live preview.
            Helper.isInCall = false;
            Helper.iscallPreview = false;
            Helper.callUserID = "";
            HandlerHolder.callPreview = null;
            stopSelf();
            e.printStackTrace();
        }
    }


    /**
     * Opens a full-screen translucent overlay anchored to the bottom with canned reject replies.
     * Alpha 128 of 255 dims the background to about half, a tap on it only closes the options, and
     * each reply calls emitRejectOption.
     */
    private void showRejectOptions() {
        rejectWindowManger =(WindowManager) getSystemService(Context.WINDOW_SERVICE);
        rejectView =
                ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.call_reject_options_layout, null);
        int LAYOUT_FLAG = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(WindowManager.LayoutParams.MATCH_PARENT,  WindowManager.LayoutParams.MATCH_PARENT,
                LAYOUT_FLAG,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.BOTTOM;
        rlRejectParentView = rejectView.findViewById(R.id.rlParentView);
        ConstraintLayout csView = rejectView.findViewById(R.id.csView);
        // The sheet background and text color follow the current app theme.
        if (Theme.PRESENT_THEME == Theme.DARK_THEME)
        {
            csView.setBackground(ContextCompat.getDrawable(this,R.drawable.calldiaolobottom));
        }
        else
        {
            csView.setBackground(ContextCompat.getDrawable(this, R.drawable.calldiaolobottom_light));
        }
        rlRejectParentView.getBackground().setAlpha(128);

        rlRejectParentView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                removeWindow(rlRejectParentView,rejectWindowManger,rejectView);
            }
        });

        TextView tvCannotTakeCall = rejectView.findViewById(R.id.tvCannotTakeCall);
        tvCannotTakeCall.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.calltextcolor));
        tvCannotTakeCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitRejectOption( getString(R.string.Sorry_cant_take_call),true);
            }
        });
        TextView tvIWillCall = rejectView.findViewById(R.id.tvIWillCallLater);
        tvIWillCall.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.calltextcolor));
        tvIWillCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitRejectOption( getString(R.string.Ill_call_you_later), true);
            }
        });
        TextView tvIAmBusy = rejectView.findViewById(R.id.tvIamBusy);
        tvIAmBusy.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.calltextcolor));
        tvIAmBusy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitRejectOption( getString(R.string.Im_busy), true);
            }
        });
        TextView tvOnOtherCall = rejectView.findViewById(R.id.tvOnOtherCall);
        tvOnOtherCall.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.calltextcolor));
        tvOnOtherCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitRejectOption( getString(R.string.On_another_call), true);
            }
        });
        TextView tviamInMeeting = rejectView.findViewById(R.id.tviamInMeeting);
        tviamInMeeting.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.calltextcolor));
        tviamInMeeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emitRejectOption( getString(R.string.Im_in_meeting), true);
            }
        });
        TextView tvignore = rejectView.findViewById(R.id.tvignore);
        tvignore.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.calltextcolor));
        tvignore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Ignore sends the refusal with an empty message and no saved reply.
                emitRejectOption( "", false);
            }
        });
        // Added only after every listener is set, so the first tap already has a handler.
        rejectWindowManger.addView(rejectView, params);
    }

    /**
     * The decline is sent first, so the call is refused even if saving the reply fails. The ignore
     * option closes the preview after the decline. The others also save the text as a chat
     * message to the caller and send it.
     */
    private void emitRejectOption(String message, boolean isNeedToSave) {
        // The options window goes away before any socket or database work.
        removeWindow(rlRejectParentView,rejectWindowManger,rejectView);
        if (mSocket != null && mSocket.connected())
        {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("call_id", call_id);
                jsonObject.put("permission", Values.NewCallPermissions.REJECTED);
                jsonObject.put("call_type", callType);
                mSocket.emit("call_permission", jsonObject, new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (!isNeedToSave)
        {
            closeTheService();
            return;
        }

        try {
            Calendar cal = Calendar.getInstance();
            // In SimpleDateFormat the S field counts milliseconds, so six S letters zero-pad them:
            // 123 ms prints as 000123.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String reg_date = sdf.format(cal.getTime());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("message_type", 0);
            jsonObject.put("message_id", 0);
            jsonObject.put("is_forward", 0);
            jsonObject.put("is_forkout", 0);
            jsonObject.put("sender_id", AppSocket.loginUserID);
            if (caller_id != null && !caller_id.trim().isEmpty() && !caller_id.trim().equals("null") && !caller_id.trim().equals("0")) {
                jsonObject.put("receiver_id", caller_id);
            } else {
                jsonObject.put("receiver_id", initiator_id);
            }
            jsonObject.put("attachment", "");
            jsonObject.put("is_reply", 0);
            jsonObject.put("original_message_id", 0);
            jsonObject.put("is_sync", 0);
            jsonObject.put("is_read", 0);
            jsonObject.put("is_delivered", 0);
            jsonObject.put("created_at", reg_date);
            jsonObject.put("updated_at", reg_date);
            jsonObject.put("entity", 1);
            jsonObject.put("status", 1);
            jsonObject.put("is_group", 0);
            jsonObject.put("message", message);

            // The reply is stored locally first; the returned device id keys the recent-list
            // update and the server message id.
            long devmsgid = conversationTable.addNewMessageText(jsonObject, true, AppSocket.loginUserID);
            {
                JSONObject json = new JSONObject();
                json.put("devMsgId", devmsgid);
                json.put("val", true);
                // The recent list is updated for initiator_id with handler message 11 and a raised
                // unread count, even when the reply goes to caller_id.
                addMessageInRecent(json, 11, true, initiator_id);
            }
            if (mSocket != null && mSocket.connected()) {
                JSONObject messageObject = new JSONObject();
                String device_id = sharedPreferences.getString("device_id", "");
                String uuid_number = sharedPreferences.getString("uuid_number", "");
                String deviceMessageId = String.valueOf(devmsgid);
                // The message id is the local id with device_id and uuid_number appended; for
                // example 42, abc and xyz give 42abcxyz.
                deviceMessageId = deviceMessageId + device_id + uuid_number;
                messageObject.put("android_dev_msg_id", deviceMessageId);
                messageObject.put("sender_id", AppSocket.loginUserID);
                if (caller_id != null && !caller_id.trim().isEmpty() && !caller_id.trim().equals("null") && !caller_id.trim().equals("0")) {
                    messageObject.put("receiver_id", caller_id);
                } else {
                    messageObject.put("receiver_id", initiator_id);
                }


                // The text is encrypted with a key that Helper derives from sender, receiver and
                // this message id.
                String encrypt_msg = Helper.getInstance().cryptLibEncryptMessage(message, Helper.getInstance().getTheEncryptionSecretKey(getApplicationContext(),AppSocket.loginUserID,messageObject.optString("receiver_id"),1,deviceMessageId),1,messageObject.optString("receiver_id"));


                messageObject.put("message", encrypt_msg);
                // created_at is formatted from the current time and passed through
                // localTimeToIndiaTime before sending.
                messageObject.put("created_at", Helper.getInstance().localTimeToIndiaTime(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.getDefault()).format(System.currentTimeMillis())));
                messageObject.put("message_type", 0);
                messageObject.put("attachment", "");
                messageObject.put("status", 1);
                messageObject.put("platform", 3);
                messageObject.put("entity", 1);
                mSocket.emit("send_message", messageObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Helper.isFullScreen = false;
        removeWindow(rlRejectParentView,rejectWindowManger,rejectView);
        closeTheService();
    }

    /**
     * A new-message handler, when present, takes the raw update. Otherwise the application handler
     * receives either a count object as message 2 or the raw update. The conversation handler,
     * when present, gets the raw update in every case.
     */
    private void addMessageInRecent(final JSONObject jsonObject, int handlerMsg, boolean increase_count, String partner_id) {
        if (HandlerHolder.newmessageUiHandler != null)
            HandlerHolder.newmessageUiHandler.obtainMessage(handlerMsg, jsonObject).sendToTarget();
        else if (HandlerHolder.applicationHandler != null) {
            try {
                if (increase_count) {
                    JSONObject countObject = new JSONObject();
                    countObject.put("store_id", jsonObject.optLong("devMsgId"));
                    countObject.put("val", jsonObject.optBoolean("val"));
                    countObject.put("receiver_id", partner_id);
                    countObject.put("count", true);
                    HandlerHolder.applicationHandler.obtainMessage(2, countObject).sendToTarget();
                } else {
                    HandlerHolder.applicationHandler.obtainMessage(handlerMsg, jsonObject).sendToTarget();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (HandlerHolder.conversationHandler != null) {

            HandlerHolder.conversationHandler.obtainMessage(handlerMsg, jsonObject).sendToTarget();
        }
    }
    /**
     * Resets isClicked before anything else, so the reject options can open again even when the
     * view was never attached. A removal failure is only logged.
     */
    public void removeWindow(RelativeLayout rlView, WindowManager windowManger, View view) {
        try {
            isClicked = false;
            if (view != null && view.isAttachedToWindow()) {
                windowManger.removeView(view);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    private void stopCall() {
    }
}
