/*
 * Keeps a one-to-one audio call running as a window drawn over other apps, with no activity behind
 * it. onStartCommand reads the peer from the intent, stops competing call and preview services,
 * loads the STUN and TURN lists and inflates the full-screen view. The first initViews runs start,
 * initWebrtc and socketSignalCalling in that order. Offers, answers and ICE candidates travel
 * encrypted on the socket event kind + "_signal", and ICE state drives the status label and a
 * reconnect countdown. Other components steer the call by sending codes to uiHandler. Most ending
 * paths go through disconnect, which notifies the server or queues the stop and then runs
 * stopAllinServices.
 */
package com.torviro.troopim.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.HomeWatcher;
import com.torviro.troopim.Helper.OnHomePressedListener;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AudioCalling.AudioCallingPreviewService;
import com.torviro.troopim.activity.chat.ScreenSharing.ScreenSharePreviewService;
import com.torviro.troopim.activity.chat.VideoCalling.CustomPeerConnectionObserver;
import com.torviro.troopim.activity.chat.VideoCalling.CustomSdpObserver;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.activity.chat.VideoCalling.VideoMinimizeView;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraEnumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpSender;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * The service is its own click and touch listener. onClick serves the buttons of both the full and
 * the minimized layout. onTouch drags a view with id local_gl_surface_view inside the full layout.
 * Because the socket event names and the full layout come from the kind and callLayout fields, a
 * subclass that changes those two fields gets the same signalling, teardown and offline queue
 * under its own event names.
 */
public class AudioCallingService extends Service implements View.OnClickListener, CameraVideoCapturer.CameraSwitchHandler, View.OnTouchListener, SurfaceHolder.Callback {
    static final int HD_VIDEO_WIDTH = 1280;
    static final int HD_VIDEO_HEIGHT = 720;
    public static final String VIDEO_TRACK_ID = "TroopMessengerv1";
    /**
     * Id of the local microphone track that start and createAudioTrack create. LOCAL_STREAM_ID
     * below names the local media stream that carries this track to the peer through addStream in
     * initWebrtc.
     */
    public static final String AUDIO_TRACK_ID = "TroopMessengera1";
    private static final String LOCAL_STREAM_ID = "TroopMessenger";
    private static final String VIDEO_CODEC_VP8 = "VP8";
    private static final String VIDEO_CODEC_VP9 = "VP9";
    private static final String VIDEO_CODEC_H264 = "H264";
    private static final String VIDEO_CODEC_H264_BASELINE = "H264 Baseline";
    private static final String VIDEO_H264_HIGH_PROFILE_FIELDTRIAL = "WebRTC-H264HighProfile/Enabled/";
    private static final String VIDEO_CODEC_H264_HIGH = "H264 High";
    /**
     * Keys for the audio MediaConstraints built in start. Noise suppression and the
     * echo-cancellation variants are added as optional entries, and the level-control key is added
     * as a mandatory one.
     */
    private static final String AUDIO_AUTO_GAIN_CONTROL_CONSTRAINT = "googAutoGainControl";
    private static final String AUDIO_ECHO_CANCELLATION_CONSTRAINT = "googEchoCancellation";
    private static final String AUDIO_HIGH_PASS_FILTER_CONSTRAINT = "googHighpassFilter";
    private static final String AUDIO_NOISE_SUPPRESSION_CONSTRAINT = "googNoiseSuppression";
    private static final String AUDIO_LEVEL_CONTROL_CONSTRAINT = "levelControl";
    private static final String AUDIO_CODEC_OPUS = "opus";
    private static final String AUDIO_CODEC_ISAC = "ISAC";
    private static final String VIDEO_CODEC_PARAM_START_BITRATE = "x-google-start-bitrate";
    private static final String AUDIO_CODEC_PARAM_BITRATE = "maxaveragebitrate";
    private static final int CAPTURE_PERMISSION_REQUEST_CODE = 1;
    private static final int OVERLAY_PERMISSION_REQUEST = 130;

    /**
     * Static, so other classes can read the orientation the call window last saw.
     * onConfigurationChanged sets it to true for landscape and to false for any other orientation.
     */
    public static boolean LANDSCAPE = false;
    int bottom_view_height;
    private int device_height;
    private int device_width;
    MediaPlayer mediaPlayer;

    WindowManager.LayoutParams params = null;
    AudioManager audioManager;
    /**
     * Shared debounce timestamp in elapsedRealtime milliseconds. Home-button presses within 1000
     * ms of it are ignored. Taps on the overlay and on the remote view within 800 ms are ignored
     * too, and each accepted event writes the new time back.
     */
    private long mLastClickTime = 0;
    /**
     * Taken from the intent extra isAmCalling. When true, this side creates the first offer in
     * socketSignalCalling and may send ICE-restart offers later. When false, this side sends the
     * call-permission event and answers the peer's offer.
     */
    public boolean meCalling = false;
    /**
     * Read by disconnect. When true, the stop event is neither emitted nor queued offline. Paths
     * where the peer or the server already ended the call set it to true; paths where this side
     * ends the call set it to false first.
     */
    public boolean stop_call = false;
    public Context context;
    public String caller_name;
    public boolean isReceiverIsOrangeMember = false;
    public String shareUserId;
    private WindowManager mWindowManager;
    private View mFloatingView;
    View myView;
    View myViews;
    private LinearLayout parentLayout;
    private LinearLayout parentLayouts;
    /**
     * Its parity picks the action of the chat and minimize buttons: even minimizes and odd
     * maximizes. Every other path that calls minimize or maximize also increments it, so the next
     * button press still gets the opposite action. Example: it starts at 1, the first press makes
     * it 2 and minimizes.
     */
    int click_count = 1;
    /**
     * True while the full-screen layout is in the window and false while the small one is.
     * getLayoutInflate sets it only after addView succeeds. The touch listeners, the icon updates
     * and the home watcher read it to decide which view they act on.
     */
    boolean isFullscreen = true;
    boolean is_full_image = true;
    boolean audio_mute_clicked = false;
    boolean video_mute_clicked = false;
    boolean is_mirror = true;
    TextView oncall_text;
    TextView reconnected_text;
    /**
     * Call clock that start schedules on. onStartCommand creates it before inflating the view so
     * that it exists when start runs. stopAllinServices cancels it and sets it to null.
     * connect_timer carries the reconnect countdown that setTheConntedTimer runs.
     */
    public Timer timer;
    public Timer connect_timer;
    TextView caller_time;
    TextView callerName;
    ImageView caller_pic;
    RelativeLayout top_Ofview;
    LinearLayout video_controlls;
    public SurfaceViewRenderer localVideoView;
    public SurfaceViewRenderer remoteVideoView;
    ImageView image_audio_sound;
    ImageView image_cam_switch;
    ImageView image_hangup;
    ImageView image_video_sound;
    ImageView imageChat;
    ImageView minimize_activity;
    private ImageView imagen;
    VideoMinimizeView movie_view;
    TextView no_user_pic;
    PeerConnectionFactory peerConnectionFactory;
    public SurfaceViewRenderer renderer;
    FrameLayout wrapper;
    MediaConstraints audioConstraints;
    MediaConstraints videoConstraints;
    MediaConstraints sdpConstraints;
    EglBase rootEglBase;
    AudioSource audioSource;
    VideoSource videoSource;
    public VideoTrack remoteVideoTrack;
    VideoTrack localVideoTrack;
    public AudioTrack remoteAudioTrack;
    AudioTrack localAudioTrack;
    public Socket mSocket;
    HomeWatcher mHomeWatcher;
    /**
     * Set to true when ICE reports DISCONNECTED or FAILED, and cleared when ICE reports CONNECTED.
     * A rebuilt view uses it to show Reconnecting instead of On Call.
     */
    boolean isinDisconnected = false;
    /**
     * Becomes true when the first signal message from the peer is decrypted. Until then, an ICE
     * CLOSED state does not end the call, so a peer connection that closes before any signalling
     * does not trigger stopStreaming.
     */
    boolean is_permission_accept = false;
    PeerConnection localPeer, remotePeer;
    double screenIntches = 0;
    private int xDelta;
    private int yDelta;
    ConversationTable conversationTable;
    /**
     * Static flag that onStartCommand resets. It turns true once a remote stream is added or ICE
     * connects. The call clock ends the call at its 16th tick if the flag is still false, and the
     * views show Connecting while it is false.
     */
    public static boolean isvideostreaming = false;
    MediaStream localMediaStream;
    private MediaStream remoteMediaStream;
    String caller_pic_path;
    SharedPreferences sharedPreferences;
    /**
     * Ice server lists parsed from the preference strings stun_url_list and turn_url_list. They
     * stay empty arrays when the stored value is blank or the text "null", and initWebrtc reads
     * them when it creates the peer connection.
     */
    JSONArray stun_array = null;
    JSONArray turn_array = null;
    ImageView iv_speaker;
    ImageView iv_end;
    ImageView image_audio_sound_small;
    boolean is_music_playing = false;
    /**
     * Set just before the stop event is emitted, so disconnect emits it at most once. While it is
     * set, an ICE CLOSED state and the reconnect timeout no longer call stopStreaming.
     */
    boolean is_emitted = false;
    /**
     * Seconds counted by the reconnect task. setTheConntedTimer(0) resets it, and so does a
     * CONNECTED ICE state.
     */
    int reconnected_time_count = 0;
    /**
     * Number of call-clock ticks. It is passed to calculateTime before it is incremented, so the
     * label shows elapsed whole seconds starting from 0.
     */
    int count = 0;
    boolean animation_complete = false;
    /**
     * Guards initViews so that start, initWebrtc and socketSignalCalling run once per service
     * instance, although the full view is inflated again on rotation and on every maximize.
     */
    boolean start = false;
    private ViewGroup marco;
    private PowerManager mPowerManager;
    /**
     * Both wake locks are created in onStartCommand as non-reference-counted, so one release
     * undoes any number of acquires. Handler codes 132 and 133 switch between the bright wake lock
     * and the proximity screen-off lock.
     */
    private PowerManager.WakeLock mWakeupLock;
    private WindowManager localWindowManager;
    private PowerManager.WakeLock mProximityLock;
    private String preferredVideoCodec;
    int videoWidth, videoHeight, videoFps;
    VideoCapturer videoCapturer;
    int mirror_count = 1;
    /**
     * The call's kind as the server's events name it (audio_signal, stop_audio_call, ...) and the
     * layout of its full screen; VideoCallingService sets them for a video call.
     */
    String kind = "audio";
    int callLayout = R.layout.audio_call_layout_new;


    /**
     * Clears other sessions before this call starts. It sends message 1 to the preview page
     * handler and stops, when they are running, the screen-share service, the other call service
     * and the three preview services. Any exception is printed, so a failing stop does not block
     * the call.
     */
    private void stopServices() {
        try {
            if (HandlerHolder.previewpage != null) {
                HandlerHolder.previewpage.sendEmptyMessage(1);
            }
            if (Helper.getInstance().isMyServiceRunning(ScreenSharingService.class, this)) {
                stopService(new Intent(this, ScreenSharingService.class));
            }
            // When this object is a VideoCallingService, the audio service is stopped, and
            // otherwise the video service is stopped. Stopping this object's own class would end
            // the call that is starting.
            Class<?> otherCall = this instanceof VideoCallingService ? AudioCallingService.class : VideoCallingService.class;
            if (Helper.getInstance().isMyServiceRunning(otherCall, this)) {
                stopService(new Intent(this, otherCall));
            }
            if (Helper.getInstance().isMyServiceRunning(VideoCallPreviewService.class, this)) {
                stopService(new Intent(this, VideoCallPreviewService.class));
            }
            if (Helper.getInstance().isMyServiceRunning(ScreenSharePreviewService.class, this)) {
                stopService(new Intent(this, ScreenSharePreviewService.class));
            }

            if (Helper.getInstance().isMyServiceRunning(AudioCallingPreviewService.class, this)) {
                stopService(new Intent(this, AudioCallingPreviewService.class));
            }

        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Entry point for every startService call. The full call is built only when mFloatingView is
     * still null. A later start with extras refreshes the peer data, stops other services,
     * re-reads the server lists and the socket, recreates the wake locks and starts the motion
     * service, and then returns START_STICKY without inflating again. A start without extras stops
     * the service instead.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPreferences = this.getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(this);
        }
        // Runs before the null check so that a missing intent or missing extras go through
        // getBundleData's teardown, which stops other services and disconnects, before stopSelf.
        getBundleData(intent);
        if (intent == null || intent.getExtras() == null) {
            // getBundleData has torn the call down: there is no peer to call.
            stopSelf();
            return START_NOT_STICKY;
        }
        // Must be set before getLayoutInflate, which passes context to ContextCompat.getColor for
        // the background colours.
        context = getApplicationContext();
        // Publishes uiHandler so that other components can send the call codes handled at the end
        // of this class. stopAllinServices, onTaskRemoved and onDestroy clear it again.
        HandlerHolder.audioCallViewer = uiHandler;
        Helper.isFullScreen = true;
        isvideostreaming = false;
        Helper.isinForkoutOrAdvance = false;
        stopServices();
        String stun_url_list = sharedPreferences.getString("stun_url_list", "");
        String turn_url_list = sharedPreferences.getString("turn_url_list", "");
        stun_array = new JSONArray();
        turn_array = new JSONArray();
        // A stored text "null" counts as absent, as does a blank value, so the server list stays
        // an empty JSONArray instead of being parsed.
        if (stun_url_list != null && !stun_url_list.trim().isEmpty() && !stun_url_list.trim().equals("null")) {
            stun_array = Helper.stringToJsonArray(stun_url_list);
        }
        if (turn_url_list != null && !turn_url_list.trim().isEmpty() && !turn_url_list.trim().equals("null")) {
            turn_array = Helper.stringToJsonArray(turn_url_list);
        }

        mSocket = ((AppSocket) getApplication()).getSocketOn();

        try {
            // A restart can reach this point with a watcher still registered from an earlier
            // start, so the old watcher is stopped before the block below creates a new one.
            if (mHomeWatcher != null) {
                mHomeWatcher.stopWatch();
                mHomeWatcher = null;
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Neither lock is acquired here. Codes 132 and 133 acquire and release them, and
        // onDestroy, onTaskRemoved and stopAllinServices release them and set them to null.
        mProximityLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "CHESS");
        mProximityLock.setReferenceCounted(false);
        mWakeupLock = mPowerManager.newWakeLock(PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "CHESS");
        mWakeupLock.setReferenceCounted(false);

        // The motion service runs alongside the call. onDestroy, onTaskRemoved and
        // stopAllinServices stop it again.
        Intent motionControlIntent = new Intent(getApplicationContext(), MotionControlService.class);
        startService(motionControlIntent);
        if (mFloatingView == null) {
            mediaPlayer = new MediaPlayer();
            Helper.isInAudioCall = true;
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            // Routes audio to a Bluetooth headset through SCO only when a device is connected and
            // Bluetooth is on. Otherwise SCO is stopped. The microphone is unmuted in both cases.
            if (Helper.bluetoothDeviceConnected && Helper.blueToothOn) {
                audioManager.setMicrophoneMute(false);
                audioManager.startBluetoothSco();
            } else {
                audioManager.stopBluetoothSco();
                audioManager.setMicrophoneMute(false);
            }

            timer = new Timer();
            connect_timer = new Timer();
            // Inflating the full view runs initViews, which starts WebRTC and signalling once.
            // Its call clock goes on the timer above, so that stopAllinServices cancels it.
            mFloatingView = getLayoutInflate(1);
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            mHomeWatcher = new HomeWatcher(this);
            // Home-button presses within one second of the last handled event are dropped. When
            // the full view is showing, a press minimizes the call, and click_count is incremented
            // first so that the button parity stays in step. A long press does the same.
            mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (!isFullscreen) {

                    } else {
                        if (Helper.isFullScreen) {
                            click_count++;
                            minimize();
                        }
                    }
                }

                @Override
                public void onHomeLongPressed() {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (!isFullscreen) {

                    } else {
                        if (Helper.isFullScreen) {
                            click_count++;
                            minimize();
                        }
                    }

                }
            });
            mHomeWatcher.startWatch();
        }
        // START_STICKY asks the system to recreate the service after it is killed. The redelivered
        // intent is then null, and that start takes the teardown branch above.
        return START_STICKY;
    }

    /**
     * Starts signalling for a new call. A background thread waits 2 s and then sends code 71 to
     * the message and conversation handlers. On a connected socket, the callee announces
     * permission and a listener for kind + "_signal" is registered. Finally, the caller sends the
     * first offer. When the socket is down, no listener is registered, so incoming signals are not
     * handled.
     */
    private void socketSignalCalling() {
        try {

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
                    } catch (Exception exe) {
                        exe.printStackTrace();

                    }

                }
            });
            thread.start();
            if (mSocket != null && mSocket.connected()) {
                try {
                    if (!meCalling) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("permission", 1);
                        jsonObject.put("user_id", shareUserId);
                        jsonObject.put("logged_user", AppSocket.loginUserID);
                        // The event name follows kind, for example audio_call_permission. It
                        // carries permission 1, the peer id and the logged-in id.
                        mSocket.emit(kind + "_call_permission", jsonObject);
                    }


                    // The listener runs on the socket's thread. Each payload's data field is
                    // decrypted and dispatched by its type: sdp goes to onOffer, candidate to
                    // onIceCandidateReceived, and answer to onAnswer. Other types are ignored, and
                    // parse or decrypt failures are swallowed.
                    mSocket.on(kind + "_signal", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            try {
                                JSONObject signal_data = new JSONObject(args[0].toString());
                                // The decrypt key is the logged-in user id, then the peer id, then
                                // a fixed suffix, joined in that order.
                                String user_id = AppSocket.loginUserID + shareUserId + "SIGNAL_DECRYPT_KEY_PLACEHOLDER";
                                JSONObject message = Helper.stringToJsonObject(Helper.getInstance().cryptLibDecryptMessage(signal_data.optString("data"), user_id, 1, shareUserId, 0, "110"));
                                // Any decryptable signal counts as acceptance, even an ICE
                                // candidate, before its type is checked.
                                is_permission_accept = true;
                                switch (message.getString("type")) {
                                    case "sdp":
                                        onOffer(message.getJSONObject("sdp"));
                                        break;
                                    case "candidate":
                                        JSONObject candidate = message.getJSONObject("candidate");
                                        onIceCandidateReceived(new IceCandidate(
                                                candidate.getString("sdpMid"),
                                                candidate.getInt("sdpMLineIndex"),
                                                candidate.getString("candidate")
                                        ));
                                        break;
                                    case "answer":
                                        onAnswer(message.getJSONObject("answer"));
                                        break;
                                }

                            } catch (Exception ex) {
                                ex.getMessage();
                            }

                        }
                    });
                } catch (Exception e) {
                    e.getMessage();
                }


            }
            // The first offer carries no ICE-restart flag. Restart offers come only from
            // checkAndCreateOffer when the server confirms that the call is active.
            if (meCalling) {
                createOffer(false);
            }

        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Needs localPeer to be non-null. A candidate that arrives after stopAllinServices nulled the
     * peer throws here, and the signal listener's catch absorbs the exception.
     */
    public void onIceCandidateReceived(IceCandidate iceCandidate) {
        localPeer.addIceCandidate(iceCandidate);
    }

    /**
     * Applies the peer's answer to our offer. Only the caller side sends offers, so this is the
     * caller's path, and a missing sdp field is printed and ignored.
     */
    public void onAnswer(JSONObject mesage) {
        try {
            localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemoteDesc"),
                    new SessionDescription(SessionDescription.Type.ANSWER, mesage.getString("sdp")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds and sends an offer. With isIceForRestart, an IceRestart pair is appended to the
     * shared sdpConstraints, so it stays in force for every later offer from this object. On
     * success, the local description is set, then the message {type: sdp, sdp: {type, sdp},
     * user_id} is encrypted and emitted, and this happens only while the socket is connected.
     */
    public void createOffer(boolean isIceForRestart) {
        if (isIceForRestart) {
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
        }
        localPeer.createOffer(new CustomSdpObserver("localCreateOffer") {
            @Override
            public void onCreateSuccess(SessionDescription sessionDescription) {
                super.onCreateSuccess(sessionDescription);
                localPeer.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                JSONObject message = new JSONObject();
                JSONObject sdpJsonObject;
                try {
                    sdpJsonObject = new JSONObject();
                    sdpJsonObject.put("type", sessionDescription.type.toString().toLowerCase());
                    sdpJsonObject.put("sdp", sessionDescription.description);
                    message.put("type", "sdp");
                    message.put("sdp", sdpJsonObject);
                    message.put("user_id", AppSocket.loginUserID);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (mSocket != null && mSocket.connected()) {
                    try {
                        // The same key derivation is used for offers, answers and ICE candidates,
                        // so the three outgoing message types share one encryption key per pair of
                        // users.
                        String secretKey = Helper.getInstance().getTheEncryptionSecretKey(AudioCallingService.this, AppSocket.loginUserID, shareUserId, 854125685, "SIGNAL_KEY_PLACEHOLDER");
                        String cypherText = Helper.getInstance().cryptLibEncryptMessage(message.toString(), secretKey, 1, shareUserId);
                        JSONObject data = new JSONObject();
                        // The cipher text is wrapped with share_user_id, so the server can route
                        // it to the peer without reading it.
                        data.put("share_user_id", shareUserId);
                        data.put("data", cypherText);
                        mSocket.emit(kind + "_signal", data);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }, sdpConstraints);

    }

    /**
     * Callee path: sets the peer's offer, creates an answer, sets it as the local description and
     * emits it as type answer. When localPeer is null, initWebrtc runs instead, and this offer is
     * not applied, so the caller must send another one.
     */
    public void onOffer(JSONObject mesage) {
        try {
            if (localPeer != null) {
                localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemoteDesc"),
                        new SessionDescription(SessionDescription.Type.OFFER, mesage.getString("sdp")));
                localPeer.createAnswer(new CustomSdpObserver("localSetRemoteDesc") {
                    @Override
                    public void onCreateSuccess(SessionDescription sessionDescription) {
                        super.onCreateSuccess(sessionDescription);
                        // The description is rebuilt with type ANSWER from the generated text
                        // rather than passed on as the object itself.
                        localPeer.setLocalDescription(new CustomSdpObserver("localSetRemoteDesc"),
                                new SessionDescription(SessionDescription.Type.ANSWER, sessionDescription.description));
                        JSONObject message = new JSONObject();
                        JSONObject sdpJsonObject;
                        try {
                            sdpJsonObject = new JSONObject();
                            sdpJsonObject.put("type", sessionDescription.type.toString().toLowerCase());
                            sdpJsonObject.put("sdp", sessionDescription.description);
                            message.put("type", "answer");
                            message.put("answer", sdpJsonObject);
                            message.put("user_id", AppSocket.loginUserID);
                            String secretKey = Helper.getInstance().getTheEncryptionSecretKey(AudioCallingService.this, AppSocket.loginUserID, shareUserId, 854125685, "SIGNAL_KEY_PLACEHOLDER");
                            String cypherText = Helper.getInstance().cryptLibEncryptMessage(message.toString(), secretKey, 1, shareUserId);
                            JSONObject data = new JSONObject();
                            data.put("share_user_id", shareUserId);
                            data.put("data", cypherText);
                            mSocket.emit(kind + "_signal", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new MediaConstraints());
            } else {
                initWebrtc();
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the remote stream so that a rebuilt view can re-enable its audio. Enabling the first
     * audio track is posted to the main thread, and a stream without audio tracks leaves
     * remoteAudioTrack unchanged.
     */
    void gotRemoteStream(MediaStream stream) {
        try {
            remoteMediaStream = stream;
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (stream.audioTracks.size() > 0) {
                                remoteAudioTrack = stream.audioTracks.get(0);
                                if (stream.audioTracks.size() > 0) {
                                    remoteAudioTrack.setEnabled(true);
                                }
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the peer connection. Each STUN entry contributes its url, and each TURN entry its
     * url, username and credential. Both loops share one try, so a malformed entry drops it and
     * all the entries after it, and the peer is created with the servers gathered so far. It needs
     * peerConnectionFactory and localAudioTrack from start.
     */
    private void initWebrtc() {
        try {
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();
            try {
                if (stun_array != null && stun_array.length() > 0) {
                    for (int i = 0; i < stun_array.length(); i++) {
                        iceServers.add(new PeerConnection.IceServer(stun_array.getJSONObject(i).optString("url")));
                    }
                }
                if (turn_array != null && turn_array.length() > 0) {
                    for (int j = 0; j < turn_array.length(); j++) {
                        iceServers.add(
                                new PeerConnection.IceServer(turn_array.getJSONObject(j).optString("url"), turn_array.getJSONObject(j).optString("username"), turn_array.getJSONObject(j).optString("credential")));
                    }
                }

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The same constraints object serves as the peer-connection constraints and as the
            // offer constraints in createOffer. Both directions ask to receive audio and video.
            sdpConstraints = new MediaConstraints();
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", "true"));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveVideo", "true"));
            try {
                localPeer = peerConnectionFactory.createPeerConnection(iceServers, sdpConstraints, new CustomPeerConnectionObserver("localPeerCreation") {
                    @Override
                    public void onIceCandidate(IceCandidate iceCandidate) {
                        super.onIceCandidate(iceCandidate);
                        JSONObject message = new JSONObject();
                        JSONObject iceCandidateJsonObject;
                        try {
                            iceCandidateJsonObject = new JSONObject();
                            iceCandidateJsonObject.put("candidate", iceCandidate.sdp);
                            iceCandidateJsonObject.put("sdpMid", iceCandidate.sdpMid);
                            iceCandidateJsonObject.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                            message.put("type", "candidate");
                            message.put("candidate", iceCandidateJsonObject);
                            message.put("user_id", AppSocket.loginUserID);
                            String secretKey = Helper.getInstance().getTheEncryptionSecretKey(AudioCallingService.this, AppSocket.loginUserID, shareUserId, 854125685, "SIGNAL_KEY_PLACEHOLDER");
                            String cypherText = Helper.getInstance().cryptLibEncryptMessage(message.toString(), secretKey, 1, shareUserId);
                            JSONObject data = new JSONObject();
                            data.put("share_user_id", shareUserId);
                            data.put("data", cypherText);
                            mSocket.emit(kind + "_signal", data);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }


                    }

                    @Override
                    public void onAddStream(MediaStream mediaStream) {
                        isvideostreaming = true;
                        gotRemoteStream(mediaStream);
                        super.onAddStream(mediaStream);
                    }

                    @Override
                    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                        super.onIceConnectionChange(iceConnectionState);

                        // Both parts of each test compare the enum name, so this branch matches
                        // the CLOSED state alone.
                        if ((iceConnectionState.name().trim().toLowerCase().equals("closed")) && (iceConnectionState.name().equals("CLOSED"))) {
                            if (!is_emitted) {
                                if (is_permission_accept) {
                                    stopStreaming();
                                }
                            }

                        } else if (((iceConnectionState.name().equals("DISCONNECTED")) && (iceConnectionState.name().trim().toLowerCase().equals("disconnected"))) || (iceConnectionState.name().equals("FAILED") && iceConnectionState.name().trim().toLowerCase().equals("failed"))) {
                            isinDisconnected = true;
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (oncall_text != null) {
                                                oncall_text.setText(getString(R.string.Reconnecting));
                                            }
                                        }
                                    });
                            // Only FAILED starts the countdown. A DISCONNECTED state can recover
                            // on its own, and a later CONNECTED state cancels any running
                            // countdown.
                            if (iceConnectionState.name().equals("FAILED") && iceConnectionState.name().trim().toLowerCase().equals("failed")) {
                                setTheConntedTimer(1);
                                isinDisconnected = true;
                            }
                        } else if ((iceConnectionState.name().equals("CONNECTED")) && (iceConnectionState.name().trim().toLowerCase().equals("connected"))) {
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (oncall_text != null) {
                                                oncall_text.setText(getString(R.string.On_Call));
                                            }
                                        }
                                    });

                            // Reconnecting the socket here lets later signalling and the stop
                            // event reach the server after a network change.
                            if (!(mSocket == null)) {
                                if (!mSocket.connected()) {
                                    mSocket.connect();
                                }
                            }
                            isvideostreaming = true;
                            isinDisconnected = false;
                            reconnected_time_count = 0;
                            setTheConntedTimer(0);
                        }
                    }
                });
            } catch (Exception exe) {
                exe.printStackTrace();
            }

            // Normally start has already created the stream with the microphone track. This
            // creates it only when start failed before reaching that step.
            if (localMediaStream == null) {
                localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_STREAM_ID);
                localMediaStream.addTrack(localAudioTrack);
            }

            // Throws when createPeerConnection failed and left localPeer null. The outer catch
            // then leaves the call without a peer.
            localPeer.addStream(localMediaStream);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts the teardown to the main thread because the ICE observer and the Timer call it from
     * background threads. The toast says Network Lost when there is no connectivity and Call ended
     * otherwise. stop_call is set to false, so disconnect still notifies the server or queues the
     * stop.
     */
    private void stopStreaming() {
        try {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (!Helper.getConnectivityStatus(context)) {
                                stop_call = false;
                                ToastUtil.getInstance().showToast(context, "Network Lost");
                            } else {
                                stop_call = false;
                                ToastUtil.getInstance().showToast(context, " Call ended");

                            }
                            hangup(meCalling);
                        }
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * With 1, it shows Reconnecting and counts once per second, starting after one second. When
     * the count reaches 60, about a minute after the failure, the call is ended unless a stop was
     * already emitted. With any other value, the timer is cancelled and set to null and the count
     * is reset to 0.
     */
    private void setTheConntedTimer(int start) {
        if (connect_timer == null) {
            connect_timer = new Timer();
        }
        if (start == 1) {
            new Handler(Looper.getMainLooper())
                    .post(new Runnable() {
                        @Override
                        public void run() {
                            if (oncall_text != null) {
                                oncall_text.setText(getString(R.string.Reconnecting));
                            }
                        }
                    });
            connect_timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    reconnected_time_count = reconnected_time_count + 1;
                    // The equality test fires once. Ticks after 60 do nothing, so the call is not
                    // torn down twice by this task.
                    if (reconnected_time_count == 60) {
                        if (!is_emitted) {
                            stopStreaming();
                        }
                    }
                }
            }, 1000, 1000);
        } else {
            if (connect_timer != null) {
                connect_timer.cancel();
                connect_timer = null;
            }
            reconnected_time_count = 0;
        }
    }

    private void findVideoSender() {
        for (RtpSender sender : localPeer.getSenders()) {
            if (sender.track() != null) {
                String trackType = sender.track().kind();
                if (trackType.equals("video")) {

                }
            }
        }
    }


    /**
     * Creates an enabled microphone track from audioConstraints and stores both the source and the
     * track in their fields. It needs peerConnectionFactory from start.
     */
    private AudioTrack createAudioTrack() {
        audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
        localAudioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
        localAudioTrack.setEnabled(true);
        return localAudioTrack;
    }

    VideoCapturer createVideoCapturer() {
        VideoCapturer videoCapturer;

        // The false argument disables texture capture, so frames are delivered as byte buffers
        // through the Camera1 API.
        videoCapturer = createCameraCapturer(new Camera1Enumerator(false));

        return videoCapturer;
    }

    /**
     * Returns the first front-facing camera for which a capturer could be created, and also stores
     * it in videoCapturer. It returns null when there are no devices or no front camera, and back
     * cameras are not tried.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        final String[] deviceNames = enumerator.getDeviceNames();


        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {

                VideoCapturer frontFacingCamera = enumerator.createCapturer(deviceName, null);
                videoCapturer = frontFacingCamera;
                if (frontFacingCamera != null) {
                    return frontFacingCamera;
                }
            }
        }

        return null;
    }


    /**
     * Sets up the media side in an order the later steps depend on. It creates EGL, initializes
     * WebRTC and builds the factory, configures the audio constraints and routing, creates the
     * microphone track and local stream, reads the screen size, and schedules the call clock.
     * initWebrtc needs the factory and the track, so it must run afterwards.
     */
    public void start() {
        try {
            if (rootEglBase == null) {
                rootEglBase = EglBase.create();
            }
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this)
                    .createInitializationOptions());
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            DefaultVideoEncoderFactory defaultVideoEncoderFactory =
                    new DefaultVideoEncoderFactory(
                            rootEglBase.getEglBaseContext(), true, true);
            DefaultVideoDecoderFactory defaultVideoDecoderFactory =
                    new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(defaultVideoEncoderFactory)
                    .setVideoDecoderFactory(defaultVideoDecoderFactory)
                    .createPeerConnectionFactory();
            audioConstraints = new MediaConstraints();
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(AUDIO_NOISE_SUPPRESSION_CONSTRAINT, "true"));
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair(AUDIO_ECHO_CANCELLATION_CONSTRAINT, "true"));
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("echoCancellation", "true"));
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
            audioConstraints.optional.add(
                    new MediaConstraints.KeyValuePair("googDAEchoCancellation", "true"));
            audioConstraints.mandatory.add(
                    new MediaConstraints.KeyValuePair(AUDIO_LEVEL_CONTROL_CONSTRAINT, "true"));

            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (audioManager != null) {
                // Calls start on the earpiece. The speaker buttons switch to the loudspeaker
                // later, and their icons read isSpeakerphoneOn to show the current route.
                audioManager.setSpeakerphoneOn(false);
                if (Helper.bluetoothDeviceConnected && Helper.blueToothOn) {
                    audioManager.setMicrophoneMute(false);
                    audioManager.startBluetoothSco();
                } else {
                    audioManager.setMicrophoneMute(false);
                    audioManager.stopBluetoothSco();
                }
            }

            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            localAudioTrack = peerConnectionFactory.createAudioTrack(AUDIO_TRACK_ID, audioSource);
            localAudioTrack.setEnabled(true);
            DisplayMetrics displaysMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();
            display.getMetrics(displaysMetrics);
            device_height = displaysMetrics.heightPixels;
            device_width = displaysMetrics.widthPixels;

            // An unset frame rate defaults to 30. A caller that assigned a value beforehand keeps
            // it.
            if (videoFps == 0) {
                videoFps = 30;
            }
            // Height of the small video window in pixels. onTouch subtracts it from the screen
            // size to keep a dragged view on screen.
            small_video_window_height = getResources().getDimensionPixelOffset(R.dimen.small_view_height);
            if (localMediaStream == null) {
                localMediaStream = peerConnectionFactory.createLocalMediaStream(LOCAL_STREAM_ID);
                localMediaStream.addTrack(localAudioTrack);
            }
            if (timer == null) {
                timer = new Timer();
            }

            // Ticks every second, starting after one second, and posts to the main thread so that
            // the label can be updated. The tick that makes count reach 16, about 16 s after the
            // view was built, ends the call with a server notice if no remote media or connection
            // arrived. Example: tick 1 shows calculateTime(0), and tick 16 shows calculateTime(15)
            // and then runs the check.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    String val = Helper.getInstance().calculateTime(count++);
                                    if (caller_time != null) {
                                        caller_time.setText(val);
                                    }
                                    if (count == 16) {
                                        if (!isvideostreaming) {
                                            stop_call = false;
                                            disconnect();
                                        }
                                    }

                                }
                            });

                }
            }, 1000, 1000);

        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * initViews calls this on every inflation, before start, so start finds rootEglBase already
     * set. Each rebuild of the full view assigns a new context here.
     */
    void initVideos() {
        rootEglBase = EglBase.create();

    }

    /**
     * Binds the minimized layout. The label follows the call state, the speaker and mute icons
     * follow the audio route and the track, the name and avatar come from the stored profile, and
     * the three buttons route to onClick. It reads myView, so getLayoutInflate must have attached
     * the small layout first.
     */
    private void initSmallViews() {
        caller_pic = (ImageView) myView.findViewById(R.id.caller_pic);
        iv_end = (ImageView) myView.findViewById(R.id.iv_end);
        image_audio_sound_small = (ImageView) myView.findViewById(R.id.image_audio_sound_small);
        callerName = (TextView) myView.findViewById(R.id.callerName);
        iv_speaker = (ImageView) myView.findViewById(R.id.iv_speaker);
        no_user_pic = (TextView) myView.findViewById(R.id.no_user_pic_small);
        oncall_text = (TextView) myView.findViewById(R.id.oncall_text);
        reconnected_text = (TextView) myView.findViewById(R.id.reconnected_text);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image_audio_sound_small.setImageResource(R.drawable.ic_audio_mute_small);
            iv_end.setImageResource(R.drawable.ic_end_call_small);
        } else {
            Drawable iv_end_Drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_end_call_small, null);
            Drawable image_audio_sound_small_Drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_audio_mute_small, null);
            image_audio_sound_small.setImageDrawable(image_audio_sound_small_Drawable);
            iv_end.setImageDrawable(iv_end_Drawable);
        }
        // Not streaming wins over disconnected, so a call that never connected shows Connecting
        // even when ICE has failed.
        if (!isvideostreaming) {
            oncall_text.setText(getString(R.string.Connecting));
        } else if (isinDisconnected) {
            oncall_text.setText(getString(R.string.Reconnecting));
        } else {
            oncall_text.setText(getString(R.string.On_Call));
        }
        reconnected_text.setVisibility(View.GONE);
        if (audioManager != null) {
            // The icon is inverted. The speaker-on state shows the plain icon, and the earpiece
            // shows the active variant. onClick keeps the same mapping when it toggles.
            if (audioManager.isSpeakerphoneOn()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iv_speaker.setImageResource(R.drawable.ic_new_speaker_small);
                } else {
                    Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                            .ic_new_speaker_small, null);
                    iv_speaker.setImageDrawable(image_video_sound_drawable);
                }
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    iv_speaker.setImageResource(R.drawable.ic_new_speaker_small_active);
                } else {
                    Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                            .ic_new_speaker_small_active, null);
                    iv_speaker.setImageDrawable(image_video_sound_drawable);
                }
            }
        }

        if (localMediaStream != null) {
            // Takes the first audio track of the local stream, which start filled with the
            // microphone track. An empty stream would throw here, and the exception is not caught
            // in this method.
            AudioTrack audioTrack = localMediaStream.audioTracks.get(0);
            if (!audioTrack.enabled()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    image_audio_sound_small.setImageResource(R.drawable.ic_audio_mute_blue_small);
                } else {
                    Drawable audio_mute_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                            .ic_audio_mute_blue_small, null);
                    image_audio_sound_small.setImageDrawable(audio_mute_drawable);
                }
            }
        }
        // The text "null" is treated like a missing name, so the layout's placeholder stays.
        if (caller_name != null && !caller_name.trim().isEmpty() && !caller_name.equals("null")) {
            callerName.setText(Helper.getInstance().captilizeText(caller_name));
        }
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(this);
        }
        // The lookup runs with whatever shareUserId holds, but its result is used only when the id
        // is non-null. Otherwise the avatar path is empty.
        Contact contact = conversationTable.getProfile(shareUserId);
        if (shareUserId != null) {
            if ((contact != null) && (contact.getUserPic() != null)) {
                caller_pic_path = contact.getUserPic();
            } else {
                caller_pic_path = "";
            }
        } else {
            caller_pic_path = "";
        }

        // With a stored picture, Glide shows it rounded and cached on disk. Otherwise the picture
        // is hidden and the initials of caller_name are shown instead.
        if (caller_pic_path != null && !caller_pic_path.trim().isEmpty() && !caller_pic_path.trim().equals("null")) {
            caller_pic.setVisibility(View.VISIBLE);
            no_user_pic.setVisibility(View.GONE);
            Glide.with(getApplicationContext()).load(
                    Helper.getInstance().getAttachmentPath(getApplicationContext(), caller_pic_path))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .transform(new GlideRoundImageTransform(getApplicationContext())).into(caller_pic);
        } else {
            caller_pic.setVisibility(View.GONE);
            no_user_pic.setVisibility(View.VISIBLE);
            no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(caller_name));
        }


        iv_speaker.setOnClickListener(this);
        iv_end.setOnClickListener(this);
        image_audio_sound_small.setOnClickListener(this);


    }

    /**
     * Binds the full-screen layout, sets the icons for the API level, reflects the speaker and
     * mute state, loads the caller's picture, and then starts the call on the first run only.
     * Every rebuild of the full view comes through here: first inflation, rotation and maximize.
     */
    private void initViews() {
        try {
            marco = myView.findViewById(R.id.marco);
            marco.setFocusableInTouchMode(false);
            // marco receives this service's onTouch, which handles only the local_gl_surface_view
            // id, so touches on marco itself return false.
            marco.setOnTouchListener(this);

            reconnected_text = (TextView) myView.findViewById(R.id.reconnected_text);
            caller_time = (TextView) myView.findViewById(R.id.caller_time);
            callerName = (TextView) myView.findViewById(R.id.callerName);
            image_audio_sound = (ImageView) myView.findViewById(R.id.image_audio_sound);
            imageChat = (ImageView) myView.findViewById(R.id.imageChat);
            imageChat.setOnClickListener(this);
            image_hangup = (ImageView) myView.findViewById(R.id.image_hangup);
            image_video_sound = (ImageView) myView.findViewById(R.id.image_video_sound);
            imageChat = (ImageView) myView.findViewById(R.id.imageChat);
            oncall_text = (TextView) myView.findViewById(R.id.oncall_text);
            video_controlls = (LinearLayout) myView.findViewById(R.id.video_controlls);
            minimize_activity = (ImageView) myView.findViewById(R.id.minimize_activity);
            top_Ofview = (RelativeLayout) myView.findViewById(R.id.top_Ofview);
            if (!isvideostreaming) {
                oncall_text.setText(getString(R.string.Connecting));
            } else if (isinDisconnected) {
                oncall_text.setText(getString(R.string.Reconnecting));
            } else {
                oncall_text.setText(getString(R.string.On_Call));
            }
            reconnected_text.setVisibility(View.GONE);
            caller_pic = (ImageView) myView.findViewById(R.id.caller_pic);
            // The full layout switches icon loading at API 23, while the other icon code in this
            // class switches at API 21. Below the limit, vector drawables come from
            // VectorDrawableCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                imageChat.setImageResource(R.drawable.ic_audio_to_chat);
                image_audio_sound.setImageResource(R.drawable.ic_audio_mute);
                image_hangup.setImageResource(R.drawable.ic_end_call_big);
                minimize_activity.setImageResource(R.drawable.ic_minimize);
            } else {
                Drawable minimize_active_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                        .ic_minimize, null);
                Drawable cam_switch_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                        .switch_cam, null);
                Drawable image_hangup_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                        .ic_end_call_big, null);
                Drawable image_audio_sound_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                        .ic_audio_mute, null);
                Drawable imageChat_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                        .ic_audio_to_chat, null);
                imageChat.setImageDrawable(imageChat_drawable);
                image_audio_sound.setImageDrawable(image_audio_sound_drawable);
                image_hangup.setImageDrawable(image_hangup_drawable);
                minimize_activity.setImageDrawable(minimize_active_drawable);
            }
            if (audioManager != null) {
                if (audioManager.isSpeakerphoneOn()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        image_video_sound.setImageResource(R.drawable.ic_new_speaker);
                    } else {
                        Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                                .ic_new_speaker, null);
                        image_video_sound.setImageDrawable(image_video_sound_drawable);
                    }
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        image_video_sound.setImageResource(R.drawable.ic_new_speaker_active);
                    } else {
                        Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(
                        ), R.drawable.ic_new_speaker_active, null);
                        image_video_sound.setImageDrawable(image_video_sound_drawable);
                    }
                }
            }

            if (localMediaStream != null) {
                AudioTrack audioTrack = localMediaStream.audioTracks.get(0);
                if (!audioTrack.enabled()) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        image_audio_sound.setImageResource(R.drawable.ic_audio_mute_blue);
                    } else {
                        Drawable audio_mute_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                                .ic_audio_mute_blue, null);
                        image_audio_sound.setImageDrawable(audio_mute_drawable);
                    }
                }
            }
            minimize_activity.setOnClickListener(this);
            image_audio_sound.setOnClickListener(this);
            image_video_sound.setOnClickListener(this);
            image_hangup.setOnClickListener(this);
            imageChat.setOnClickListener(this);
            if (caller_name != null && !caller_name.trim().isEmpty() && !caller_name.equals("null")) {
                callerName.setText(Helper.getInstance().captilizeText(caller_name));
            }
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(this);
            }
            Contact contact = conversationTable.getProfile(shareUserId);
            if (shareUserId != null) {
                if ((contact != null) && (contact.getUserPic() != null)) {
                    caller_pic_path = contact.getUserPic();
                } else {
                    caller_pic_path = "";
                }
            } else {
                caller_pic_path = "";
            }

            if (caller_pic_path != null && !caller_pic_path.trim().isEmpty() && !caller_pic_path.trim().equals("null")) {
                Glide.with(getApplicationContext()).load(
                        Helper.getInstance().getAttachmentPath(getApplicationContext(), caller_pic_path))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .transform(new GlideRoundImageTransform(getApplicationContext())).into(caller_pic);
            } else {
                // Without a stored picture, the full view shows the default avatar, whereas the
                // small view shows initials.
                Glide.with(getApplicationContext()).load(
                        R.drawable.profile_avatar)
                        .transform(new GlideRoundImageTransform(getApplicationContext())).into(caller_pic);
            }
            initVideos();
            // The order matters. start makes the factory and microphone track, initWebrtc needs
            // both to create localPeer, and socketSignalCalling needs localPeer for the caller's
            // first offer. The flag keeps later rebuilds from creating a second peer.
            if (!start) {
                start = true;
                start();
                initWebrtc();
                socketSignalCalling();

            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * After 3 s, slides the top bar and the control row out and marks them invisible. It then sets
     * animation_complete, which lets quick taps through the full view's gesture detector.
     */
    private void startAnimation() {
        new android.os.Handler().postDelayed(
                new Runnable() {
                    public void run() {
                        Animation animation1 = AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.bottom_up_new);
                        top_Ofview.startAnimation(animation1);
                        top_Ofview.setVisibility(View.INVISIBLE);

                        Animation animation2 = AnimationUtils.loadAnimation(getApplicationContext(),
                                R.anim.bottom_down);
                        video_controlls.startAnimation(animation2);
                        video_controlls.setVisibility(View.INVISIBLE);
                        animation_complete = true;
                    }
                }, 3000);
    }


    /**
     * Adjusts routing after a headset event, only while no cellular call is active and only while
     * the loudspeaker is off. With is_headset false, the wired flag takes return_close. SCO starts
     * only for (true, false) with Bluetooth connected and on. The handler codes map as follows: 99
     * is (false, true), 100 is (false, false), 1612127 starts SCO and 1612126 stops it.
     */
    private void setAudioManager(boolean is_headset, boolean return_close) {
        try {
            TelephonyManager tm = (TelephonyManager) getSystemService(
                    this.TELEPHONY_SERVICE);
            int call_state = tm.getCallState();
            if (call_state == TelephonyManager.CALL_STATE_IDLE) {
                if (!(audioManager == null)) {
                    if (!audioManager.isSpeakerphoneOn()) {
                        audioManager.setMicrophoneMute(false);
                        audioManager.setSpeakerphoneOn(false);
                        if (!is_headset) {
                            audioManager.setWiredHeadsetOn(return_close);
                        } else {
                            audioManager.setWiredHeadsetOn(false);
                        }
                        if (Helper.bluetoothDeviceConnected && Helper.blueToothOn && is_headset && !return_close) {
                            audioManager.startBluetoothSco();
                        } else {
                            audioManager.stopBluetoothSco();
                        }
                        // After rerouting, the speaker icon of the shown view is set to its active
                        // variant, which marks the earpiece route, and the update is posted onto
                        // that view's thread.
                        if (isFullscreen) {
                            if (!(image_audio_sound == null)) {
                                image_audio_sound.post(new Runnable() {
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            image_video_sound.setImageResource(R.drawable.ic_new_speaker_active);
                                        } else {
                                            Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(
                                            ), R.drawable.ic_new_speaker_active, null);
                                            image_video_sound.setImageDrawable(image_video_sound_drawable);
                                        }
                                    }
                                });
                            }
                        } else {
                            if (!(iv_speaker == null)) {
                                iv_speaker.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                            iv_speaker.setImageResource(R.drawable.ic_new_speaker_small_active);
                                        } else {
                                            Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(
                                            ), R.drawable.ic_new_speaker_small_active, null);
                                            iv_speaker.setImageDrawable(image_video_sound_drawable);
                                        }
                                    }
                                });
                            }

                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Applies workspace rules when a call is set up. An orange-member caller is checked against
     * its own rules for the peer. Otherwise, an orange-member receiver is checked against the
     * receiver's rules for us. A denial shows a toast and ends the call with a server notice, and
     * with neither side an orange member nothing is checked.
     */
    private void checkThePermissions() {
        try {
            WorkspaceTable workspaceTable = WorkspaceTable.getInstance(this);
            UsersTable usersTable = UsersTable.getInstance(this);
            if (usersTable.isOrangeMember(AppSocket.loginUserID)) {
                if (!this.checkUserPermissions(shareUserId)) {
                    ToastUtil.getInstance().showToast(AudioCallingService.this, getString(R.string.You_cant_call_this_user));
                    stop_call = false;
                    disconnect();
                }
            } else if (isReceiverIsOrangeMember) {
                boolean is_permitted_user = checkTheReciverandSenderPermission(shareUserId);
                if (!is_permitted_user) {
                    ToastUtil.getInstance().showToast(AudioCallingService.this, getString(R.string.You_cant_call_this_user));
                    stop_call = false;
                    disconnect();
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the peer's permission record of type 2. A missing record, or one without
     * 4.communication_with, allows the call. Otherwise, access needs all_users equal to 1, or
     * all_users equal to 0 with our id in users. Example: all_users 0 and users ["7"] allow user 7
     * only.
     */
    private boolean checkTheReciverandSenderPermission(String shareUserId) {
        PermissionTable permissionTable = PermissionTable.getInstance(this);
        boolean is_access = false;
        try {
            JSONObject workspace_permission = permissionTable.getThePermissionInfo(shareUserId, 2);
            if (workspace_permission == null) {
                return true;
            } else if ((shareUserId != null) && (workspace_permission.has("4")) && (workspace_permission.optJSONObject("4").optJSONObject("communication_with") != null)) {
                JSONObject jsonObject = workspace_permission.optJSONObject("4").optJSONObject("communication_with");
                if (jsonObject != null) {
                    // If users is absent while all_users is 0, length() throws, the catch prints
                    // the exception, and the method returns false.
                    if (jsonObject.optInt("all_users") == 0 && jsonObject.optJSONArray("users").length() > 0) {
                        for (int i = 0; i < jsonObject.optJSONArray("users").length(); i++) {
                            // Entries may arrive quoted, so one leading and one trailing double
                            // quote are stripped before the id is compared.
                            String u_id = jsonObject.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "");
                            if (u_id.equals(AppSocket.loginUserID)) {
                                is_access = true;
                                break;
                            }
                        }
                    }
                    if (!is_access) {
                        if (jsonObject.optInt("all_users") == 1) {
                            is_access = true;
                        }
                    }
                }
            } else {
                return true;
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
        return is_access;
    }

    /**
     * Reads our own permission record of type 2, and a missing record or section allows the call.
     * Access comes from the peer being listed in orange_users, or in users, or from all_users
     * equal to 1 for a non-orange peer, or from all_orange_users equal to 1 for an orange peer.
     * Example: all_users 1 with an unlisted orange peer and all_orange_users 0 is denied.
     */
    private boolean checkUserPermissions(String shareUserId) {
        PermissionTable permissionTable = PermissionTable.getInstance(this);
        boolean is_access = false;
        try {
            JSONObject workspace_permission = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);
            if ((workspace_permission != null) && (shareUserId != null) && (workspace_permission.has("4")) && (workspace_permission.optJSONObject("4").optJSONObject("communication_with") != null)) {
                JSONObject jsonObject = workspace_permission.optJSONObject("4").optJSONObject("communication_with");
                if (jsonObject != null) {

                    boolean is_orange = false;
                    // The orange list is searched only when all_orange_users is 0. With 1,
                    // is_orange stays false, and the grant comes later from the orange-receiver
                    // test.
                    if (jsonObject.optInt("all_orange_users") == 0 && jsonObject.optJSONArray("orange_users").length() > 0) {
                        for (int i = 0; i < jsonObject.optJSONArray("orange_users").length(); i++) {
                            String u_id = jsonObject.optJSONArray("orange_users").get(i).toString().replaceAll("^\"|\"$", "");
                            if (u_id.equals(shareUserId)) {
                                is_orange = true;
                                break;

                            }
                        }
                    }
                    if (!is_orange) {
                        if (jsonObject.optInt("all_users") == 0 && jsonObject.optJSONArray("users").length() > 0) {
                            for (int i = 0; i < jsonObject.optJSONArray("users").length(); i++) {
                                String u_id = jsonObject.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "");
                                if (u_id.equals(shareUserId)) {
                                    is_access = true;
                                    break;
                                }
                            }
                        }
                    } else {
                        is_access = true;
                    }
                    if (!is_access) {
                        if (!isReceiverIsOrangeMember && jsonObject.optInt("all_users") == 1) {
                            is_access = true;
                        }
                    }

                    if (!is_access) {
                        if (isReceiverIsOrangeMember && jsonObject.optInt("all_orange_users") == 1) {
                            is_access = true;
                        }
                    }

                }
            } else {
                return true;
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
        return is_access;
    }

    /**
     * Used to rejoin after a connection change: code 10 calls it after a 2 s delay. It announces
     * join_ + kind + _call with both ids, then checkAndCreateOffer runs on a new thread 3 s later,
     * about 5 s after the code arrived. A disconnected socket skips both steps.
     */
    private void joinVideoCall() {
        try {
            if (mSocket != null && mSocket.connected()) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("share_user_id", shareUserId);
                mSocket.emit("join_" + kind + "_call", jsonObject);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            checkAndCreateOffer();
                        } catch (Exception exe) {
                            exe.printStackTrace();

                        }

                    }
                });
                thread.start();
            } else if (mSocket != null) {
                boolean is_connected = mSocket.connected();
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Asks the server whether the call is still active, using an ack callback. On success, the
     * caller sends an ICE-restart offer, and the callee waits for it. A false result or a null
     * payload ends the call with stop_call true, so no stop event is sent for a call the server
     * already dropped.
     */
    private void checkAndCreateOffer() {
        if (mSocket != null && mSocket.connected()) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("share_user_id", shareUserId);
                mSocket.emit("is_" + kind + "_call_active", jsonObject, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            // A payload that is not a JSONObject throws ClassCastException, which
                            // is printed, and the call stays as it is.
                            JSONObject data = (JSONObject) args[0];
                            if (!(data == null)) {
                                if (data.optBoolean("success")) {
                                    if (meCalling) {
                                        createOffer(true);
                                    }
                                } else {
                                    stop_call = true;
                                    hangup(false);
                                }
                            } else {
                                stop_call = true;
                                hangup(false);
                            }
                        } catch (Exception exe) {
                            exe.printStackTrace();
                        }

                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (mSocket != null) {
            boolean is_connected = mSocket.connected();
        }

    }


    /**
     * Ends the call through disconnect. Whether the server hears about it is decided by stop_call,
     * which each caller sets before calling this.
     */
    private void hangup(boolean is_remote) {
        disconnect();
    }

    /**
     * If Helper.isInAudioCall is still true, the service is going away mid-call, so disconnect
     * runs its full path, including the server notice when stop_call allows it. Otherwise only the
     * global flags are cleared and the resources are released through stopAllinServices.
     */
    @Override
    public void onDestroy() {
        if (Helper.getInstance().isMyServiceRunning(MotionControlService.class, this)) {
            stopService(new Intent(this.getApplicationContext(), MotionControlService.class));
        }
        if (HandlerHolder.mainActivityUiHandler != null) {
            HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
        }

        Helper.isinForkoutOrAdvance = false;

        if (mWakeupLock != null) {
            mWakeupLock.release();
            mWakeupLock = null;
        }
        if (mProximityLock != null) {
            mProximityLock.release();
            mProximityLock = null;
        }
        if (mPowerManager != null) {
            mPowerManager = null;
        }

        if (Helper.isInAudioCall) {
            disconnect();
        } else {
            Helper.isInAudioCall = false;
            Helper.audioCallUserId = "";
            HandlerHolder.audioCallViewer = null;
            stopAllinServices();
        }

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Clears Helper.isInAudioCall before stopSelf. When onDestroy follows, it therefore takes the
     * branch without disconnect, and no stop event is emitted or queued.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);


        if (Helper.getInstance().isMyServiceRunning(MotionControlService.class, this)) {
            stopService(new Intent(this.getApplicationContext(), MotionControlService.class));
        }
        if (mWakeupLock != null) {
            mWakeupLock.release();
            mWakeupLock = null;
        }
        if (mProximityLock != null) {
            mProximityLock.release();
            mProximityLock = null;
        }
        if (mPowerManager != null) {
            mPowerManager = null;
        }
        HandlerHolder.audioCallViewer = null;
        Helper.isInAudioCall = false;
        Helper.audioCallUserId = "";
        this.stopSelf();
    }


    /**
     * Ends the call from any path. It resets the media player, clears the global call flags, sends
     * message 19 to the main activity, and sends or queues the stop unless stop_call is set or a
     * stop was already emitted. It then releases everything through stopAllinServices, which runs
     * whatever happened before it.
     */
    private void disconnect() {
        try {
            count_of_call_disconnect++;
            if (mediaPlayer != null) {
                mediaPlayer.reset();
            }

            Helper.isInAudioCall = false;
            Helper.audioCallUserId = "";
            Helper.isFullScreen = false;
            if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
            }

            if (!stop_call) {
                if (!is_emitted) {
                    if (mSocket != null && mSocket.connected()) {
                        try {
                            // Set before emitting, so a second disconnect and the ICE-closed or
                            // timeout paths cannot send the stop again. The offline branch below
                            // does not set it, so repeated offline calls rely on the stored-entry
                            // check instead.
                            is_emitted = true;
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", AppSocket.loginUserID);
                            jsonObject.put("share_user_id", shareUserId);
                            mSocket.emit("stop_" + kind + "_call", jsonObject);
                        } catch (Exception exe) {
                            exe.printStackTrace();
                        }
                    } else {
                        // With the socket down, the stop is kept in preferences under
                        // offline_video_audio_screen_share. Nothing is written if an audio-call
                        // entry for this share_user_id is already stored. Otherwise this call is
                        // added to the stored entries.
                        try {
                            if (sharedPreferences == null) {
                                sharedPreferences = this.getSharedPreferences(
                                        "com.torviro.troopim_SP", MODE_PRIVATE);
                            }
                            String video_users_list = sharedPreferences.getString("offline_video_audio_screen_share", "");
                            boolean isAlreadyStored = false;
                            JSONArray jsonArray = new JSONArray();
                            if ((video_users_list != null) && !video_users_list.trim().isEmpty() && !video_users_list.trim().equals("null")) {
                                jsonArray = new JSONArray(video_users_list);
                                if (jsonArray.length() > 0) {
                                    for (int i = 0; i < jsonArray.length(); i++) {
                                        JSONObject object = jsonArray.optJSONObject(i);
                                        // The entry flag is named by kind, for example
                                        // is_audio_call, so stored audio and video stops for the
                                        // same peer are kept apart.
                                        if (object.optBoolean("is_" + kind + "_call")) {
                                            if ((object.optString("share_user_id").equals(shareUserId))) {
                                                isAlreadyStored = true;
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (!isAlreadyStored) {
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("user_id", AppSocket.loginUserID);
                                jsonObject.put("share_user_id", shareUserId);
                                jsonObject.put("is_" + kind + "_call", true);
                                jsonArray.put(jsonObject);
                                String finalUserList = jsonArray.toString();
                                editor.putString("offline_video_audio_screen_share", finalUserList).apply();
                            }

                        } catch (Exception exe) {
                            exe.printStackTrace();
                        }
                    }

                }


            }

            stopAllinServices();
        } catch (Exception exe) {
            exe.printStackTrace();
        }

    }


    /**
     * Releases the call in an order with reasons. The signal listener goes first so that late
     * signals do not reach a closed peer. Then come the peer, the wake locks, both timers, the
     * renderers, EGL, the global flags and finally the overlay window. Each step checks for null,
     * so calling it again is harmless.
     */
    void stopAllinServices() {
        try {
            if (Helper.getInstance().isMyServiceRunning(MotionControlService.class, this)) {
                stopService(new Intent(this.getApplicationContext(), MotionControlService.class));
            }
            if (mSocket != null) {
                // off removes every listener on this event, including any registered by earlier
                // starts of this object.
                mSocket.off(kind + "_signal");
            }
            if (localPeer != null) {
                localPeer.close();
            }

            if (mWakeupLock != null) {
                mWakeupLock.release();
                mWakeupLock = null;
            }
            if (mProximityLock != null) {
                mProximityLock.release();
                mProximityLock = null;
            }
            if (mPowerManager != null) {
                mPowerManager = null;
            }
            Helper.isFullScreen = false;

            // Nulling the peer makes a later initViews or onOffer see no connection. onOffer would
            // then call initWebrtc, and that needs a factory that is still alive.
            localPeer = null;
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            if (connect_timer != null) {
                connect_timer.cancel();
                connect_timer = null;
            }
            if (localVideoView != null) {
                localVideoView.release();
                localVideoView = null;
            }
            if (remoteVideoView != null) {
                remoteVideoView.release();
                remoteVideoView = null;
            }
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }

            if (rootEglBase != null) {
                try {
                    rootEglBase.releaseSurface();
                    GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f); //Black background
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT); //Clear current buffer
                    rootEglBase.release();
                    rootEglBase = null;
                } catch (Exception exe) {
                    exe.printStackTrace();
                }

            }

            Helper.isInAudioCall = false;
            Helper.audioCallUserId = "";
            HandlerHolder.audioCallViewer = null;

            try {
                if (mHomeWatcher != null) {
                    mHomeWatcher.stopWatch();
                    mHomeWatcher = null;
                }
                // When the view is not attached, removeView throws. The catch below then runs
                // instead: it retries removal if the view is attached, stops a remaining home
                // watcher, and ends the service with stopSelf.
                if (!(mFloatingView == null)) {
                    if (mFloatingView.isAttachedToWindow()) {
                        mWindowManager.removeView(mFloatingView);
                    } else {
                        if (mFloatingView != null) {
                            mWindowManager.removeView(mFloatingView);
                        }

                    }
                }
            } catch (Exception e) {
                if (!(mWindowManager == null)) {
                    if (!(mFloatingView == null)) {
                        if (mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                    }
                }
                if (mHomeWatcher != null) {
                    mHomeWatcher.stopWatch();
                    mHomeWatcher = null;
                }
                e.getMessage();
                this.stopSelf();
            }

        } catch (Exception exe) {
            exe.printStackTrace();
        }


    }


    /**
     * Set in start from a dimension resource. onTouch uses it as the size margin that keeps the
     * dragged local view inside the screen.
     */
    private int small_video_window_height;

    /**
     * Refreshes the screen size used for sizing and dragging on every rotation. When the full view
     * is showing, it is rebuilt for the new orientation through getLayoutInflate(1), which rebinds
     * the views but does not restart WebRTC because start is already set. A minimized window is
     * left unchanged.
     */
    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        final WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            LANDSCAPE = true;
            DisplayMetrics displaysMetrics = new DisplayMetrics();
            Display display = windowService.getDefaultDisplay();
            display.getMetrics(displaysMetrics);
            device_height = displaysMetrics.heightPixels;
            device_width = displaysMetrics.widthPixels;
            if (isFullscreen) {
                if (!(mFloatingView == null)) {
                    if (!(mWindowManager == null)) {
                        if (mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                    }
                    mFloatingView = getLayoutInflate(1);
                }
            }
        } else {
            LANDSCAPE = false;
            DisplayMetrics displaysMetrics = new DisplayMetrics();
            Display display = windowService.getDefaultDisplay();
            display.getMetrics(displaysMetrics);
            device_height = displaysMetrics.heightPixels;
            device_width = displaysMetrics.widthPixels;
            if (isFullscreen) {
                if (!(mFloatingView == null)) {
                    if (!(mWindowManager == null)) {
                        if (mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                    }
                    mFloatingView = getLayoutInflate(1);
                }
            }
        }
    }

    /**
     * Builds and attaches the call window. With 1, it builds the full-screen layout, binds it
     * through initViews and consumes every touch. Any other value builds the small draggable
     * layout, bound through initSmallViews, whose tap maximizes. Either way the old view is
     * removed before the new one is added, and the same isFullscreen flag is set. It returns the
     * new mFloatingView, or whatever was assigned before a failure.
     */
    private View getLayoutInflate(int align) {
        try {
            if (align == 1) {
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);


                // The content layout comes from callLayout, so a subclass that sets that field
                // gets its own screen inside the same window and logic.
                myView = LayoutInflater.from(this).inflate(callLayout, null);
                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                myView.setBackgroundColor(ContextCompat.getColor(context, R.color.audiocall_color));
                parentLayout.removeAllViews();
                parentLayout.addView(myView);
                initViews();

                int LAYOUT_FLAG;


                // From API 26 on, overlays must use TYPE_APPLICATION_OVERLAY. Older versions use
                // the system-error type, which also draws above other apps.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }

                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT);
                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                // The window's x and y come from the preferences X-position and Y-position, each
                // defaulting to 100 when unset.
                int fullX = sharedPreferences.getInt("X-position", 100);
                int fullY = sharedPreferences.getInt("Y-position", 100);
                params.x = fullX;
                params.y = fullY;
                // Re-enables the peer's first audio track after a rebuild, on the main thread, so
                // audio continues in the new view.
                if (remoteMediaStream != null) {
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    if (remoteMediaStream.audioTracks.size() > 0) {
                                        remoteAudioTrack = remoteMediaStream.audioTracks.get(0);
                                        remoteAudioTrack.setEnabled(true);
                                    }
                                }
                            });
                }
                mFloatingView.setBackgroundColor(ContextCompat.getColor(context,
                        R.color.audiocall_color));
                myView.setBackgroundColor(ContextCompat.getColor(context, R.color.audiocall_color));
                if (mWindowManager == null)
                    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                try {
                    if (!(mWindowManager == null)) {
                        if (!(mFloatingView == null)) {
                            // Removing an attached view first keeps addView from failing with a
                            // view that is already in the window.
                            if (mFloatingView.isAttachedToWindow()) {
                                mWindowManager.removeView(mFloatingView);
                            }
                        }
                        mWindowManager.addView(mFloatingView, params);
                        isFullscreen = true;
                        Helper.isFullScreen = true;
                    }
                } catch (Exception exe) {
                    exe.printStackTrace();

                }

                if (HandlerHolder.dummyViewerActivity != null) {
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                }
                final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {


                    public boolean onSingleTapUp(MotionEvent e) {
                        // A tap within 800 ms of the last one is dropped until animation_complete
                        // is set. Otherwise the tap time is recorded.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                            if (!animation_complete) {
                                return false;
                            }
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        try {
                            if (top_Ofview.getVisibility() == View.INVISIBLE) {
                                if (video_controlls.getVisibility() == View.VISIBLE) {

                                }
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return super.onSingleTapUp(e);
                    }
                });
                // set on touch listener
                mFloatingView.setOnTouchListener(new View.OnTouchListener() {

                    @Override

                    public boolean onTouch(View v, MotionEvent event) {
                        detector.onTouchEvent(event);

                        // Returning true for down, up and move consumes the whole gesture on the
                        // full view, so touches do not reach the window's children through this
                        // listener.
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                            case MotionEvent.ACTION_UP:
                            case MotionEvent.ACTION_MOVE:
                                return true;
                        }
                        return false;
                    }
                });
            } else {
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.parent_audio_layout, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                myView = LayoutInflater.from(this).inflate(R.layout.small_audio_view, null);
                parentLayout.removeAllViews();
                parentLayout.addView(myView);

                ViewGroup.LayoutParams layoutParams = myView.getLayoutParams();
                // The small window is sized from the screen width. Above 4.3 inches it is half the
                // width wide and half plus 50 px tall. Example: width 1080 gives 540 by 590. On
                // smaller screens only the width is set, to half plus 50 px, and the height stays
                // as the layout gives it.
                if (AppSocket.screenIntches > 4.3) {
                    layoutParams.height = device_width / 2 + 50;
                    layoutParams.width = device_width / 2;
                } else {
                    layoutParams.width = device_width / 2 + 50;
                }
                myView.setLayoutParams(layoutParams);
                initSmallViews();
                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Audio is re-enabled only if a remote track was taken before, because this reads
                // remoteMediaStream without posting to the main thread.
                if (remoteAudioTrack != null) {
                    if (remoteMediaStream.audioTracks.size() > 0) {
                        remoteAudioTrack = remoteMediaStream.audioTracks.get(0);
                        remoteAudioTrack.setEnabled(true);
                    }
                }

                int LAYOUT_FLAG;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }

                params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT,
                        LAYOUT_FLAG,
                        WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                        PixelFormat.TRANSLUCENT);
                int fullX = sharedPreferences.getInt("X-position", 100);
                int fullY = sharedPreferences.getInt("Y-position", 100);
                params.x = fullX;
                params.y = fullY;
                if (mWindowManager == null) {
                    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                }
                try {
                    if (!(mWindowManager == null)) {
                        if (!(mFloatingView == null)) {
                            if (mFloatingView.isAttachedToWindow()) {
                                mWindowManager.removeView(mFloatingView);
                            }
                        }
                        mWindowManager.addView(mFloatingView, params);
                        isFullscreen = false;
                        Helper.isFullScreen = false;
                    }

                } catch (Exception exe) {
                    exe.printStackTrace();
                }

                final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                    // A single tap that comes more than 800 ms after the last event expands the
                    // call again. click_count is incremented first so that the button parity stays
                    // in step.
                    public boolean onSingleTapUp(MotionEvent e) {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                            return false;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        try {
                            click_count++;
                            maximize();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        return super.onSingleTapUp(e);
                    }

                    @Override
                    public boolean onDoubleTap(MotionEvent e) {
                        if ((isFullscreen)) {
                            return true;
                        }
                        return super.onDoubleTap(e);
                    }
                });
                final WindowManager.LayoutParams finalParams = params;
                // set on touch listener
                mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                    // The window position and the raw finger position are captured on down. On
                    // move, the offset is applied, for example x = 100 + (350 - 300) = 150.
                    // Dragged positions are not written back to the preferences.
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override

                    public boolean onTouch(View v, MotionEvent event) {
                        // Once the full view is showing, this listener passes every event on by
                        // returning false.
                        if (!isFullscreen) {
                            detector.onTouchEvent(event);

                            switch (event.getAction()) {
                                case MotionEvent.ACTION_DOWN:
                                    if (!isFullscreen) {
                                        initialX = finalParams.x;
                                        initialY = finalParams.y;
                                        initialTouchX = event.getRawX();
                                        initialTouchY = event.getRawY();
                                    }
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

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                    return true;
                            }
                            return false;
                        } else {
                            return false;
                        }
                    }
                });
            }

        } catch (Exception exe) {
            exe.printStackTrace();
        }


        return mFloatingView;
    }

    /**
     * Reads the current display width in pixels on each call, so it follows rotation, unlike
     * device_width, which is cached.
     */
    public int getWidth() {
        WindowManager windowService = (WindowManager) getSystemService(WINDOW_SERVICE);
        DisplayMetrics displaysMetrics = new DisplayMetrics();
        Display display = windowService.getDefaultDisplay();
        display.getMetrics(displaysMetrics);
        return displaysMetrics.widthPixels;
    }

    /**
     * Counts presses of either end button. On the fourth press, the process exits through
     * System.exit(0).
     */
    int closeclick_count = 0;

    /**
     * Dispatches the button presses of both layouts. Chat and minimize toggle the view size by
     * parity. The mute buttons toggle the microphone only while no cellular call is active. The
     * end buttons hang up after 500 ms and queue the stop while offline. The speaker buttons
     * switch between earpiece and loudspeaker.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.imageChat:
                if (imageChat.getVisibility() == View.VISIBLE) {
                    if (top_Ofview.getVisibility() == View.VISIBLE) {
                        click_count++;
                        if (click_count % 2 == 0) {
                            minimize();
                        } else {
                            maximize();
                        }
                    }
                }

                break;
            case R.id.image_audio_sound:
                TelephonyManager tm = (TelephonyManager) getSystemService(
                        this.TELEPHONY_SERVICE);
                int call_state = tm.getCallState();
                if (call_state == TelephonyManager.CALL_STATE_IDLE) {
                    audioEnableOrDisable(0);
                } else {
                    ToastUtil.getInstance().showToast(this, "You are on call ");
                }
                break;
            case R.id.image_audio_sound_small:
                TelephonyManager tm1 = (TelephonyManager) getSystemService(
                        this.TELEPHONY_SERVICE);
                int call_state1 = tm1.getCallState();
                if (call_state1 == TelephonyManager.CALL_STATE_IDLE) {
                    audioEnableOrDisable(0);
                } else {
                    ToastUtil.getInstance().showToast(this, "You are on call ");
                }
                break;
            case R.id.image_hangup:
                closeclick_count++;
                // Hangup is delayed by 500 ms and happens only while the button and the control
                // row are visible. stop_call is set to false so that disconnect tells the server.
                // The overlay is then removed, although stopAllinServices has usually already
                // removed it.
                if (image_hangup.getVisibility() == View.VISIBLE) {
                    if (video_controlls.getVisibility() == View.VISIBLE) {

                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        try {
                                            stop_call = false;
                                            hangup(false);
                                            if (!(mFloatingView == null)) {
                                                if (mFloatingView.isAttachedToWindow()) {
                                                    mWindowManager.removeView(mFloatingView);
                                                }
                                            }
                                        } catch (Exception e) {
                                            stop_call = false;
                                            hangup(false);
                                            e.printStackTrace();
                                        }
                                    }
                                }, 500);
                    }
                }


                // The stop is queued as soon as the button is pressed when there is no
                // connectivity or no connected socket. The duplicate check means the delayed
                // disconnect finds this entry and adds no second one. Lost connectivity alone also
                // queues an entry while disconnect may still emit on a socket that reports
                // connected.
                if (!Helper.getConnectivityStatus(this) || mSocket == null || !mSocket.connected()) {
                    try {
                        if (sharedPreferences == null) {
                            sharedPreferences = this.getSharedPreferences(
                                    "com.torviro.troopim_SP", MODE_PRIVATE);
                        }
                        String video_users_list = sharedPreferences.getString("offline_video_audio_screen_share", "");
                        boolean isAlreadyStored = false;
                        JSONArray jsonArray = new JSONArray();
                        if ((video_users_list != null) && !video_users_list.trim().isEmpty() && !video_users_list.trim().equals("null")) {
                            jsonArray = new JSONArray(video_users_list);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.optJSONObject(i);
                                    if (object.optBoolean("is_" + kind + "_call")) {
                                        if ((object.optString("share_user_id").equals(shareUserId))) {
                                            isAlreadyStored = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (!isAlreadyStored) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", AppSocket.loginUserID);
                            jsonObject.put("share_user_id", shareUserId);
                            jsonObject.put("is_" + kind + "_call", true);
                            jsonArray.put(jsonObject);
                            String finalUserList = jsonArray.toString();
                            editor.putString("offline_video_audio_screen_share", finalUserList).apply();
                        }

                    } catch (Exception exe) {
                        exe.printStackTrace();
                    }
                }
                if (closeclick_count > 3) {
                    System.exit(0);
                }
                break;
            case R.id.iv_end:
                closeclick_count++;
                // The guard reads image_hangup and video_controlls, which initViews bound, so this
                // button acts only if the full view was built earlier and its controls are still
                // marked visible.
                if (image_hangup.getVisibility() == View.VISIBLE) {
                    if (video_controlls.getVisibility() == View.VISIBLE) {

                        new android.os.Handler().postDelayed(
                                new Runnable() {
                                    public void run() {
                                        try {
                                            stop_call = false;
                                            hangup(false);
                                            if (!(mFloatingView == null)) {
                                                if (mFloatingView.isAttachedToWindow()) {
                                                    mWindowManager.removeView(mFloatingView);
                                                }
                                            }
                                        } catch (Exception e) {
                                            stop_call = false;
                                            hangup(false);
                                            e.printStackTrace();
                                        }
                                    }
                                }, 500);
                    }
                }


                if (!Helper.getConnectivityStatus(this) || mSocket == null || !mSocket.connected()) {
                    try {
                        if (sharedPreferences == null) {
                            sharedPreferences = this.getSharedPreferences(
                                    "com.torviro.troopim_SP", MODE_PRIVATE);
                        }
                        String video_users_list = sharedPreferences.getString("offline_video_audio_screen_share", "");
                        boolean isAlreadyStored = false;
                        JSONArray jsonArray = new JSONArray();
                        if ((video_users_list != null) && !video_users_list.trim().isEmpty() && !video_users_list.trim().equals("null")) {
                            jsonArray = new JSONArray(video_users_list);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject object = jsonArray.optJSONObject(i);
                                    if (object.optBoolean("is_" + kind + "_call")) {
                                        if ((object.optString("share_user_id").equals(shareUserId))) {
                                            isAlreadyStored = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        if (!isAlreadyStored) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", AppSocket.loginUserID);
                            jsonObject.put("share_user_id", shareUserId);
                            jsonObject.put("is_" + kind + "_call", true);
                            jsonArray.put(jsonObject);
                            String finalUserList = jsonArray.toString();
                            editor.putString("offline_video_audio_screen_share", finalUserList).apply();
                        }

                    } catch (Exception exe) {
                        exe.printStackTrace();
                    }
                }
                if (closeclick_count > 3) {
                    System.exit(0);
                }
                break;
            case R.id.iv_speaker:
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (!(audioManager == null)) {
                    // Speaker on switches to the earpiece and restarts SCO when a Bluetooth device
                    // is connected and on, and then shows the active icon. Speaker off switches to
                    // the loudspeaker and shows the plain icon. The microphone is unmuted in both
                    // directions.
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMicrophoneMute(false);
                        if (Helper.blueToothOn && Helper.bluetoothDeviceConnected) {
                            audioManager.startBluetoothSco();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            iv_speaker.setImageResource(R.drawable.ic_new_speaker_small_active);
                        } else {
                            Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                                    .ic_new_speaker_small_active, null);
                            iv_speaker.setImageDrawable(image_video_sound_drawable);
                        }
                    } else {
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setMicrophoneMute(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            iv_speaker.setImageResource(R.drawable.ic_new_speaker_small);
                        } else {
                            Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                                    .ic_new_speaker_small, null);
                            iv_speaker.setImageDrawable(image_video_sound_drawable);
                        }
                    }
                }
                break;
            case R.id.image_video_sound:
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                if (!(audioManager == null)) {
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMicrophoneMute(false);
                        if (Helper.blueToothOn && Helper.bluetoothDeviceConnected) {
                            audioManager.startBluetoothSco();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            image_video_sound.setImageResource(R.drawable.ic_new_speaker_active);
                        } else {
                            Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                                    .ic_new_speaker_active, null);
                            image_video_sound.setImageDrawable(image_video_sound_drawable);
                        }

                    } else {
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setMicrophoneMute(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            image_video_sound.setImageResource(R.drawable.ic_new_speaker);
                        } else {
                            Drawable image_video_sound_drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_new_speaker, null);
                            image_video_sound.setImageDrawable(image_video_sound_drawable);
                        }
                    }

                }
                break;
            case R.id.minimize_activity:

                // Acts only while the top bar is visible. The incremented click_count decides the
                // action: even minimizes and odd maximizes.
                if (minimize_activity.getVisibility() == View.VISIBLE) {
                    if (top_Ofview.getVisibility() == View.VISIBLE) {
                        click_count++;
                        if (click_count % 2 == 0) {
                            minimize();
                        } else {
                            maximize();
                        }
                    }
                }

                break;
            case R.id.remote_gl_surface_view:
                // Only the debounce time is updated here. Presses within 800 ms of the last event
                // return early.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                try {

                    if (top_Ofview.getVisibility() == View.INVISIBLE) {
                        if (video_controlls.getVisibility() == View.VISIBLE) {

                        }

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    /**
     * The microphone state the user chose. It is updated from the track whenever a mute icon is
     * redrawn, and code 117 or 118 restores the track from it after a forced mute.
     */
    boolean isaudioEnabled = true;

    /**
     * is_other 0 toggles the local microphone, 1 forces it off, and 2 restores the state saved in
     * isaudioEnabled, which a forced off leaves as it was. Only the icon of the shown view is
     * updated, and only while the control row is visible.
     */
    private void audioEnableOrDisable(int is_other) {
        // The chosen state is saved so that a forced mute, which redraws the icon as muted and
        // writes false, can restore it at the end. Example: mic on, code 115 mutes and keeps true,
        // and code 117 then re-enables the track.
        boolean saved = isaudioEnabled;
        try {
            if (isFullscreen) {
                if (is_other == 1) {
                    if (localAudioTrack != null) {
                        if (localAudioTrack.enabled()) {
                            localAudioTrack.setEnabled(false);
                        }
                    }
                } else if (is_other == 2) {
                    if (localAudioTrack != null) {
                        localAudioTrack.setEnabled(isaudioEnabled);
                    }
                } else if (is_other == 0) {
                    if (localAudioTrack != null) {
                        if (localAudioTrack.enabled()) {
                            localAudioTrack.setEnabled(false);
                        } else if (!localAudioTrack.enabled()) {
                            localAudioTrack.setEnabled(true);
                        }
                    }
                }
                // When the icon or the control row is hidden, the track still changes, but
                // isaudioEnabled keeps its old value.
                if (image_audio_sound.getVisibility() == View.VISIBLE) {
                    if (video_controlls.getVisibility() == View.VISIBLE) {
                        // A null localAudioTrack throws here, and the catch below swallows the
                        // exception, so the icon and the saved state stay unchanged.
                        if (localAudioTrack.enabled()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                image_audio_sound.setImageResource(R.drawable.ic_audio_mute);
                            } else {
                                Drawable audio_mute_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                                        .ic_audio_mute, null);
                                image_audio_sound.setImageDrawable(audio_mute_drawable);
                            }
                            isaudioEnabled = true;
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                image_audio_sound.setImageResource(R.drawable.ic_audio_mute_blue);
                            } else {
                                Drawable audio_mute_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                                        .ic_audio_mute_blue, null);
                                image_audio_sound.setImageDrawable(audio_mute_drawable);
                            }
                            isaudioEnabled = false;
                        }
                    }
                }
            } else {
                if (is_other == 1) {
                    if (localAudioTrack != null) {
                        if (localAudioTrack.enabled()) {
                            localAudioTrack.setEnabled(false);
                        }
                    }
                } else if (is_other == 2) {
                    if (localAudioTrack != null) {
                        localAudioTrack.setEnabled(isaudioEnabled);
                    }
                } else if (is_other == 0) {
                    if (localAudioTrack != null) {
                        if (localAudioTrack.enabled()) {
                            localAudioTrack.setEnabled(false);
                        } else if (!localAudioTrack.enabled()) {
                            localAudioTrack.setEnabled(true);
                        }
                    }
                }
                if (image_audio_sound_small.getVisibility() == View.VISIBLE) {
                    if (video_controlls.getVisibility() == View.VISIBLE) {
                        if (localAudioTrack.enabled()) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                image_audio_sound_small.setImageResource(R.drawable.ic_audio_mute_small);
                            } else {
                                Drawable audio_mute_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                                        .ic_audio_mute_small, null);
                                image_audio_sound_small.setImageDrawable(audio_mute_drawable);
                            }
                            isaudioEnabled = true;

                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                image_audio_sound_small.setImageResource(R.drawable.ic_audio_mute_blue_small);
                            } else {
                                Drawable audio_mute_drawable = VectorDrawableCompat.create(getResources(), R.drawable
                                        .ic_audio_mute_blue_small, null);
                                image_audio_sound_small.setImageDrawable(audio_mute_drawable);
                            }
                            isaudioEnabled = false;
                        }
                    }
                }
            }
            // Restores the saved state after a forced mute, so that the icon redraw above does not
            // overwrite the user's choice.
            if (is_other == 1) {
                isaudioEnabled = saved;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onCameraSwitchDone(boolean b) {
    }

    @Override
    public void onCameraSwitchError(String errorDescription) {

    }

    /**
     * Opens the single chat with the peer in a new, cleared task. entityType 1 and an unread count
     * of 0 are passed along with empty search filters.
     */
    private void openChatPage() {

        try {
            Intent intent = new Intent(context, ChatActivity.class);
            intent.putExtra("receiver_id", shareUserId);
            intent.putExtra("entityType", 1);
            intent.putExtra("unread_count", 0);
            intent.putExtra("is_clicked_contact", false);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("filter_search_message", false);
            intent.putExtra("filter_search_text", "");
            startActivity(intent);
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    /**
     * Swaps to the full view. An attached overlay is removed. A detached one is re-added with its
     * own layout parameters before getLayoutInflate(1) builds and attaches the full layout, which
     * reruns initViews.
     */
    public void maximize() {
        if (!(mFloatingView == null)) {
            if (mWindowManager != null) {
                if (mFloatingView.isAttachedToWindow())
                    mWindowManager.removeView(mFloatingView);
                else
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
     * Tells the main activity with code 441 before swapping to the small view. Otherwise it
     * mirrors maximize, ending in getLayoutInflate(2).
     */
    public void minimize() {
        if (HandlerHolder.mainActivityUiHandler != null) {
            HandlerHolder.mainActivityUiHandler.obtainMessage(441).sendToTarget();
        }
        if (!(mFloatingView == null)) {
            if (mWindowManager != null) {
                if (mFloatingView.isAttachedToWindow())
                    mWindowManager.removeView(mFloatingView);
                else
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
     * Created with the no-argument constructor, so it runs on the thread that constructed the
     * service, which is the main thread, and UI work in the cases is safe to do directly. Codes
     * that end the call set stop_call first. Codes outside the listed set are ignored.
     */
    android.os.Handler uiHandler = new android.os.Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // Ends the call without notifying the server, because the peer ended it. A
                    // payload whose share_user_id differs from the current peer is ignored, and a
                    // message without a payload ends the call unconditionally.
                    if (msg.obj != null) {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        String share_user_id = jsonObject.optString("share_user_id");
                        if (share_user_id.equals(shareUserId)) {
                            stop_call = true;
                            hangup(true);
                            Helper.isInAudioCall = false;
                            Helper.audioCallUserId = "";
                        }
                    } else {
                        stop_call = true;
                        hangup(true);
                        Helper.isInAudioCall = false;
                        Helper.audioCallUserId = "";
                    }
                    break;
                // Codes 5, 15 and 128 end the call from this side with stop_call false, so the
                // stop is emitted or queued. Code 6 ends it silently.
                case 5:
                    Helper.isInAudioCall = false;
                    Helper.audioCallUserId = "";
                    stop_call = false;
                    hangup(false);
                    break;
                case 6:
                    stop_call = true;
                    hangup(false);
                    break;
                case 10:
                    // The wait runs on a new thread so that the handler is not blocked.
                    // joinVideoCall and its socket emit therefore run off the main thread.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                joinVideoCall();
                            } catch (Exception exe) {
                                exe.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                case 11:
                    checkAndCreateOffer();
                    break;
                case 15:
                    Helper.isInAudioCall = false;
                    Helper.audioCallUserId = "";
                    stop_call = false;
                    hangup(false);
                    break;
                // Minimizes only from the full view, keeping the button parity in step. In the
                // small view the code is ignored.
                case 101:
                    if (isFullscreen) {
                        click_count = click_count + 1;
                        minimize();
                    }
                    break;
                case 126:
                    // Unlike code 1, the payload is compared with our own id, so the call ends
                    // when the closing event names this user as the target.
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    if (!(jsonObject == null)) {
                        String close_share_user_id = jsonObject.optString("share_user_id");
                        if (close_share_user_id.equals(AppSocket.loginUserID)) {
                            stop_call = true;
                            hangup(true);
                            Helper.isInAudioCall = false;
                            Helper.audioCallUserId = "";
                        }
                    }
                    break;
                case 99:// wired headset plugged
                    setAudioManager(false, true);
                    break;
                case 100:// wired headset unplugged
                    setAudioManager(false, false);
                    break;
                case 115:
                    // Forces the microphone off, keeps the user's saved choice and shrinks a
                    // full-screen call to the small window. Codes 117 and 118 undo the mute later.
                    audioEnableOrDisable(1);
                    if (isFullscreen) {
                        if (HandlerHolder.dummyViewerActivity != null) {
                            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                        }
                        click_count = click_count + 1;
                        minimize();
                    }
                    break;
                case 117:
                    audioEnableOrDisable(2);
                    break;
                case 118:
                    audioEnableOrDisable(2);
                    break;
                case 119:
                    checkThePermissions();
                    break;
                // Codes 116, 120 and 121 end the call from this side with a server notice.
                case 116:
                    stop_call = false;
                    disconnect();
                    break;

                case 1612127:
                    setAudioManager(true, false);
                    break;

                case 1612126:
                    setAudioManager(true, true);
                    break;
                // Simulates a press of the end button of the view that is showing, so the hangup
                // goes through onClick with its delay and offline queueing.
                case 1612125:
                    if (isFullscreen) {
                        image_hangup.callOnClick();
                    } else {
                        iv_end.callOnClick();
                    }
                    break;
                case 120:
                    stop_call = false;
                    disconnect();
                    break;
                case 121:
                    stop_call = false;
                    disconnect();
                    break;
                // Does not end the call. It only marks stop_call, so a later disconnect neither
                // emits nor queues the stop, and it warns about the network.
                case 112:
                    stop_call = true;
                    ToastUtil.getInstance().showToast(context, getString(R.string.Check_network_connection));
                    break;
                case 128:
                    Helper.isInAudioCall = false;
                    Helper.audioCallUserId = "";
                    stop_call = false;
                    hangup(false);
                    break;
                // 132 lights the screen and drops the proximity lock. 133 does the reverse,
                // letting the proximity sensor turn the screen off. Both read the locks without
                // null checks, so after teardown these codes throw.
                case 132:
                    mWakeupLock.acquire();
                    mProximityLock.release();
                    break;

                case 133:
                    mProximityLock.acquire();
                    mWakeupLock.release();
                    break;
            }

        }
    };
    /**
     * Incremented at the start of every disconnect run of this service instance.
     */
    int count_of_call_disconnect = 0;

    @Override
    public void surfaceCreated(SurfaceHolder holder) {

    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    /**
     * Drags the view with id local_gl_surface_view by its margins. Down stores the finger's offset
     * from the margins, move applies the new margins only if they stay in bounds, and up drops the
     * alignment rules so that the margins alone place the view. Example: width 1080 and window 300
     * accept x from 1 to 779.
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        final int touch_X = (int) motionEvent.getRawX();
        final int touch_Y = (int) motionEvent.getRawY();
        switch (v.getId()) {
            case R.id.local_gl_surface_view:

                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();

                        xDelta = touch_X - layoutParams.leftMargin;
                        yDelta = touch_Y - layoutParams.topMargin;
                        v.setLayoutParams(layoutParams);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_UP:
                        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        params.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        params.removeRule(RelativeLayout.ABOVE);
                        params.removeRule(RelativeLayout.ALIGN_PARENT_END);
                        params.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        params.removeRule(RelativeLayout.LEFT_OF);
                        v.setLayoutParams(params);
                        v.invalidate();
                        break;
                    case MotionEvent.ACTION_MOVE:


                        RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) v.getLayoutParams();
                        if (video_controlls.getVisibility() == View.INVISIBLE ||
                                top_Ofview.getVisibility() == View.INVISIBLE) {
                            // The vertical bound depends on the controls. While hidden, the view
                            // must end above the height minus 1.25 windows, for example 300 + 75.
                            // While shown, it must end above the height minus the window and two
                            // call-clock heights.
                            if (touch_X - xDelta > 0 && touch_X - xDelta < device_width - small_video_window_height) {
                                layoutParams1.leftMargin = touch_X - xDelta;
                            }
                            if (touch_Y - yDelta > 0
                                    && touch_Y - yDelta < device_height -
                                    (small_video_window_height +
                                            small_video_window_height / 4)) {
                                layoutParams1.topMargin = (touch_Y - yDelta);
                            }
                        } else {
                            if (touch_X - xDelta > 0 && touch_X - xDelta < device_width - small_video_window_height) {
                                layoutParams1.leftMargin = touch_X - xDelta;
                            }
                            if (touch_Y - yDelta > 0
                                    && touch_Y - yDelta < device_height -
                                    (small_video_window_height +
                                            (caller_time.getHeight() + caller_time.getHeight()))) {
                                layoutParams1.topMargin = (touch_Y - yDelta);
                            }
                        }
                        v.setLayoutParams(layoutParams1);
                        v.invalidate();
                        break;

                }
                break;
            default:
                // Other views are not handled, so false lets them process the event and marco is
                // not redrawn.
                return false;

        }

        marco.invalidate();
        return true;
    }

    /**
     * Fills the call target from the intent. isAmCalling gives meCalling, share_user_id gives the
     * peer, the stored contact gives caller_name and the orange-member flag, and
     * Helper.audioCallUserId is published. A missing intent or missing extras stops the other
     * services and runs disconnect.
     */
    private void getBundleData(Intent intent) {
        if (!(intent == null)) {
            if (!(intent.getExtras() == null)) {
                meCalling = intent.getBooleanExtra("isAmCalling", false);
                shareUserId = intent.getStringExtra("share_user_id");
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(this);
                }
                // A peer without a stored contact leaves caller_name and isReceiverIsOrangeMember
                // as they were, so the views fall back to their placeholders.
                Contact contact = conversationTable.getProfile(shareUserId);
                if (!(contact == null)) {
                    caller_name = contact.getName();
                    isReceiverIsOrangeMember = contact.isOrangeMember();
                }
                Helper.audioCallUserId = shareUserId;
            } else {
                stopServices();
                disconnect();
            }
        } else {
            stopServices();
            disconnect();
        }
    }

}
