/*
 * Shows a received screen share in a system overlay window and plays it through a WebRTC peer
 * connection that asks to receive video but not audio. Signalling travels over a socket.io socket:
 * outgoing offers, answers and ICE candidates are encrypted and emitted on "sharing_signal", and
 * incoming ones are decrypted by the listener that socketSignalCalling registers. onStartCommand
 * reads the sharer's id, stops the other calling services, publishes uiHandler in HandlerHolder
 * and builds the first overlay; the first initViews call then runs start, initWebrtc and
 * socketSignalCalling once, in that order. getfloatingLayout swaps the overlay between portrait
 * full screen, a small draggable window and landscape full screen, while static Helper flags and
 * HandlerHolder handlers share session state with other screens. disconnect and stopAllinServices
 * release the socket listener, timers, peer, renderers, EGL context and overlay.
 */
package com.torviro.troopim.service;

import android.app.ActivityManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.HomeWatcher;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.OnHomePressedListener;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AudioCalling.AudioCallingPreviewService;
import com.torviro.troopim.activity.chat.ScreenSharing.ScreenSharePreviewService;
import com.torviro.troopim.activity.chat.VideoCalling.CustomPeerConnectionObserver;
import com.torviro.troopim.activity.chat.VideoCalling.CustomSdpObserver;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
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
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Implements View.OnClickListener so that the end_screensharing, minimize_activity and
 * screen_rotation buttons bound in initViews all report to the onClick method below.
 */
public class ScreenSharingService extends Service implements View.OnClickListener {

    /**
     * One debounce timestamp shared by the home-button listener, onClick and both tap detectors,
     * so a press in one place also blocks the others for that handler's window of 800, 1000 or
     * 2000 ms.
     */
    private long mLastClickTime = 0;

    public String caller_name;
    public String shareUserId;
    /**
     * Read from the "isAmCalling" intent extra. When false, socketSignalCalling emits
     * screen_share_permission. stopStreaming passes this value to disconnect, so it also decides
     * whether a stop is sent to the server there.
     */
    public boolean meCalling = false;
    public boolean stop_call = false;
    /**
     * Kept after onAddStream so that a layout built later (minimize, maximize, rotation) can
     * attach the same remote video track to its freshly inflated renderer.
     */
    private MediaStream remoteMediaStream;

    public VideoTrack remoteVideoTrack;

    ConversationTable conversationTable;

    private MediaStream localMediaStream;

    PeerConnectionFactory peerConnectionFactory;

    public Socket mSocket;

    MediaConstraints audioConstraints;

    MediaConstraints videoConstraints;

    MediaConstraints sdpConstraints;

    VideoSource videoSource;

    VideoTrack localVideoTrack;

    AudioTrack localAudioTrack;

    /**
     * Filled from the sharer's contact profile in getBundleData; it chooses which branch of
     * checkThePermissions and which fallback of checkUserPermissions applies.
     */
    public boolean isReceiverIsOrangeMember = false;

    private WindowManager localWindowManager;

    /**
     * Created lazily in getfloatingLayout; every overlay root is added to and removed from this
     * window manager.
     */
    private WindowManager mWindowManager;

    /**
     * Root of the overlay currently shown. getfloatingLayout overwrites it with a new inflated
     * root, so callers must remove the old root from the window manager first or it stays on
     * screen.
     */
    private View mFloatingView;

    PeerConnection localPeer;

    PeerConnection remotePeer;

    AudioManager audioManager;

    /**
     * Drives the elapsed-time label and the connect timeout in setTimer; cancelled and nulled in
     * stopAllinServices.
     */
    Timer timer;

    /**
     * Counts seconds while ICE is FAILED; setTheConntedTimer cancels it and sets it to null, and
     * the next start creates a new Timer because a cancelled java.util.Timer cannot schedule
     * again.
     */
    Timer connect_timer;

    Context context;

    /**
     * Static and set by onConfigurationChanged; maximize reads it to choose layout 3 (landscape)
     * or layout 1 (portrait).
     */
    public static boolean LANDSCAPE = false;

    TextView caller_time, callerName, reconnected_text;

    /**
     * renderer is the sink for the small floating window (layout 2) and remoteVideoView the sink
     * for the full-screen layouts (1 and 3); gotRemoteStream attaches the track to only one of
     * them.
     */
    SurfaceViewRenderer renderer, remoteVideoView;

    String caller_pic_path;


    RelativeLayout top_Ofview, bottom_view, without_stream_layout;

    ViewGroup marco;

    ImageView minimize_activity, end_screensharing, screen_rotation, image_audio_sound;

    ImageView image_cam_switch, image_hangup, image_video_sound;

    /**
     * Single EGL context shared by the encoder and decoder factories and by both renderers; start
     * and initVideos create it only when null, and stopAllinServices releases it after the
     * renderers.
     */
    private EglBase rootEglBase;

    /**
     * Mirrors the layout last built by getfloatingLayout: 1 portrait full, 2 small window, 3
     * landscape full. gotRemoteStream uses it to choose a sink.
     */
    public static int current_view;

    /**
     * click_count starts at 1 and its parity drives the minimize button: even minimizes, odd
     * maximizes. Home presses, handler codes 101/115/116 and taps on the small window also
     * increment it, so the next button press does the opposite of the current state. Example: 1,
     * press minimize gives 2 (minimize); tap small window gives 3 (maximize); press minimize gives
     * 4 (minimize).
     */
    int click_count = 1, bottom_view_height, small_video_window_height, device_height, device_width;

    LinearLayout parentLayout, video_controlls;

    View myView;

    AudioSource audioSource;

    SharedPreferences sharedPreferences;

    /**
     * isinDisconnected is true between an ICE DISCONNECTED/FAILED and the next CONNECTED, and
     * makes newly built layouts show "Reconnecting". is_permission_accept becomes true once an
     * incoming signal parses with a type, and gates stopStreaming on ICE CLOSED.
     */
    boolean isFullscreen = true, isinDisconnected = false, is_permission_accept = false, is_music_playing = false;

    /**
     * Set true in onAddStream. setTimer ends the session if it is still false at the 16th tick,
     * and the layouts use it to show "Connecting".
     */
    public static boolean isvideostreaming = false;

    /**
     * count is the number of seconds handed to Helper.calculateTime for the time label;
     * count_of_call_disconnect is only incremented, once per disconnect call.
     */
    int count = 0, count_of_call_disconnect = 0;

    HomeWatcher mHomeWatcher;

    /**
     * Published as HandlerHolder.screenShareViewer in onStartCommand so other components can steer
     * this session by message code. It is built with the no-argument constructor, so it runs on
     * the looper of the thread that created the service.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message inputMessage) {
            super.handleMessage(inputMessage);
            switch (inputMessage.what) {
                // Code 1 ends the session locally with disconnect(false): nothing is emitted and
                // no offline stop record is written.
                case 1:
                    Helper.isScreenShare = false;
                    Helper.screenshareUserId = "";
                    disconnect(false);
                    break;
                // Codes 5, 15 and 128 end the session with disconnect(true), which emits
                // stop_screen_sharing when the socket is connected or otherwise queues a stop
                // record in SharedPreferences.
                case 5:
                case 15:
                case 128:
                    Helper.isScreenShare = false;
                    Helper.screenshareUserId = "";
                    disconnect(true);
                    break;
                // disconnect also clears Helper.isScreenShare and Helper.screenshareUserId, so
                // code 6 ends the same way as code 1.
                case 6:
                    disconnect(false);
                    break;
                // Waits 2 s on a separate thread so the main looper is not blocked; joinVideoCall
                // then waits another 3 s before checkAndCreateOffer, about 5 s from message to
                // server check.
                case 10:
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Thread.sleep(2000);
                                joinVideoCall();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                    break;
                // Asks the server whether the share is still active; a negative or empty
                // acknowledgement ends the session.
                case 11:
                    checkAndCreateOffer();
                    break;
                case 112:
                    ToastUtil.getInstance().showToast(context, getString(R.string.Check_network_connection));
                    break;
                // Runs the communication-permission check, which shows a toast and calls
                // disconnect(true) when the rules do not allow this user pair.
                case 119:
                    String data = (String) inputMessage.obj;
                    checkThePermissions();
                    break;
                case 126:
                    // only the logged user's own share is stopped here
                    JSONObject stopData = (JSONObject) inputMessage.obj;
                    // Only a stop carrying the logged user's own id as share_user_id tears down; a
                    // null payload or another user's id leaves the session running.
                    if (stopData != null && stopData.optString("share_user_id").equals(AppSocket.loginUserID)) {
                        Helper.isScreenShare = false;
                        Helper.screenshareUserId = "";
                        disconnect(false);
                    }
                    break;
                // Codes 101, 115 and 116 minimize only from full screen; click_count is bumped so
                // the minimize button stays in step, as in the home-button listener.
                case 101:
                case 115:
                case 116:
                    if (isFullscreen) {
                        if (HandlerHolder.dummyViewerActivity != null) {
                            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                        }
                        click_count = click_count + 1;
                        minimize();
                    }
                    break;
                case 99:
                    // wired headset
                    if (audioManager != null) {
                        audioManager.setMicrophoneMute(false);
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setWiredHeadsetOn(true);
                        audioManager.stopBluetoothSco();
                    }
                    break;
                case 100:
                case 1612126:
                    // speaker
                    if (audioManager != null) {
                        audioManager.setMicrophoneMute(false);
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setWiredHeadsetOn(false);
                        audioManager.stopBluetoothSco();
                    }
                    break;
                case 1612127:
                    // bluetooth
                    if (audioManager != null) {
                        audioManager.setMicrophoneMute(false);
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setWiredHeadsetOn(false);
                        audioManager.startBluetoothSco();
                    }
                    break;
                // In full screen the end button's own click path runs, including its 800 ms
                // debounce and offline queueing. In the small window code 15 is posted to
                // HandlerHolder.screenShareViewer, which onStartCommand set to this handler, and
                // ends in disconnect(true).
                case 1612125:
                    if (isFullscreen) {
                        end_screensharing.callOnClick();
                    } else {
                        HandlerHolder.screenShareViewer.obtainMessage(15).sendToTarget();
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            try {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LANDSCAPE = true;
                    if (isFullscreen) {//will change layout based on the orientation
                        // isActivityRunning checks the top activity of the running tasks; when it
                        // reports false, DummyActivity is opened through Navigation before the
                        // overlay is rebuilt.
                        if (!isActivityRunning(DummyActivity.class)) {
                            Navigation.getInstance().openDummyActivity(context);
                        }
                        if (mFloatingView != null) {
                            if ((mWindowManager != null) && (mFloatingView.isAttachedToWindow()))
                                mWindowManager.removeView(mFloatingView);
                            mFloatingView = getfloatingLayout(3);
                        }

                    }
                } else {
                    LANDSCAPE = false;
                    if (isFullscreen) {//will change layout based on the orientation
                        if (!isActivityRunning(DummyActivity.class)) {
                            Navigation.getInstance().openDummyActivity(context);
                        }
                        if (mFloatingView != null) {
                            if ((mWindowManager != null) && (mFloatingView.isAttachedToWindow()))
                                mWindowManager.removeView(mFloatingView);
                            mFloatingView = getfloatingLayout(1);
                        }
                    }

                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            try {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(this);
                }
                getBundleData(intent);
                context = getApplicationContext();
                Helper.isinForkoutOrAdvance = false;
                Helper.isInScreenPreview = false;
                stopServices();//will stop all services
                HandlerHolder.screenShareViewer = uiHandler;
                isvideostreaming = false;
                Helper.isScreenShare = true;
                Helper.isFullScreen = true;
                // Any previous home watcher is stopped before addTheWatcherListener creates a new
                // one, so repeated starts do not stack listeners.
                if (mHomeWatcher != null) {
                    mHomeWatcher.stopWatch();
                    mHomeWatcher = null;
                }
                IntentFilter filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
                mSocket = ((AppSocket) getApplication()).getSocketOn();
                if (!isActivityRunning(DummyActivity.class)) {
                    Navigation.getInstance().openDummyActivity(context);
                }
                // Only the first start builds the overlay and timers; a later onStartCommand on a
                // live service reuses them and only refreshes the shared flags and the sharer
                // data.
                if (mFloatingView == null) {
                    timer = new Timer();
                    connect_timer = new Timer();
                    mFloatingView = getfloatingLayout(1);
                }
                addTheWatcherListener();
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return START_STICKY;
    }

    /**
     * Short and long home presses act alike: within 1 s of the last press nothing happens;
     * otherwise, when both this service and Helper report full screen, DummyActivity is told to
     * finish (message 1) and the overlay is minimized.
     */
    private void addTheWatcherListener() {
        try {
            mHomeWatcher = new HomeWatcher(this);
            mHomeWatcher.setOnHomePressedListener(new OnHomePressedListener() {
                @Override
                public void onHomePressed() {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    if (isFullscreen) {
                        if (Helper.isFullScreen) {
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }
                            click_count = click_count + 1;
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
                    if (isFullscreen) {
                        if (Helper.isFullScreen) {
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }
                            click_count = click_count + 1;
                            minimize();
                        }
                    }
                }
            });
            mHomeWatcher.startWatch();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends message 1 to HandlerHolder.previewpage, then stops the video call, audio call and the
     * three preview services, but only the ones Helper reports as running.
     */
    private void stopServices() {
        try {
            if (HandlerHolder.previewpage != null) {
                HandlerHolder.previewpage.sendEmptyMessage(1);
            }
            if (Helper.getInstance().isMyServiceRunning(VideoCallingService.class, this)) {
                stopService(new Intent(this, VideoCallingService.class));
            }
            if (Helper.getInstance().isMyServiceRunning(AudioCallingService.class, this)) {
                stopService(new Intent(this, AudioCallingService.class));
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
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Initializes WebRTC and creates the factory that initWebrtc needs; it must run before
     * initWebrtc, or createPeerConnection hits a null factory and localPeer stays null. The
     * encoder factory enables Intel VP8 and H.264 High Profile and shares the EGL context with the
     * decoder. It also stores the screen size and starts the one-second timer.
     */
    private void start() {
        try {
            if (rootEglBase == null) {
                rootEglBase = EglBase.create();
            }
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(
                    rootEglBase.getEglBaseContext(),  /* enableIntelVp8Encoder */true,  /* enableH264HighProfile */true);
            DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());

            peerConnectionFactory = PeerConnectionFactory.builder().setOptions(options).setVideoEncoderFactory(defaultVideoEncoderFactory)
                    .setVideoDecoderFactory(defaultVideoDecoderFactory).createPeerConnectionFactory();
            audioManager = ((AudioManager) getSystemService(Context.AUDIO_SERVICE));
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getMetrics(displayMetrics);
            }
            device_height = displayMetrics.heightPixels;
            device_width = displayMetrics.widthPixels;
            setTimer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ticks every second after a first delay of 1 s. Each tick posts to the main looper because
     * TimerTask runs on the timer's own thread and views may only be changed on the main thread.
     */
    private void setTimer() {
        try {
            try {
                if (timer == null) {
                    timer = new Timer();
                }
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {

                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                // Post-increment: the first tick formats 0 and leaves count at 1,
                                // so the label shows the seconds elapsed before this tick.
                                String startTime = Helper.getInstance().calculateTime(count++);
                                if (caller_time != null) {
                                    caller_time.setText(startTime);
                                }
                                // On the 16th tick, about 16 s after start, a session with no
                                // remote stream yet is ended with disconnect(true). The check uses
                                // equality, so it can fire only once per session.
                                if (count == 16 && !isvideostreaming) {
                                    disconnect(true);
                                }
                            }
                        });

                    }
                }, 1000, 1000);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        try {
            try {
                Helper.isinForkoutOrAdvance = false;
                if (HandlerHolder.dummyViewerActivity != null) {
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                }
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
                }
                if (Helper.isScreenShare) {
                    disconnect(true);
                } else {
                    Helper.isScreenShare = false;
                    Helper.screenshareUserId = "";
                    stopAllinServices();
                    HandlerHolder.screenShareViewer = null;
                    stopSelf();
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Releases in dependency order. The socket listener goes first so no signal reaches a disposed
     * peer, then the timers, then the peer (closed and disposed) before the factory that created
     * it, then both renderers before the EGL context they draw with, and finally the overlay and
     * home watcher.
     */
    private void stopAllinServices() {
        try {
            if (mSocket != null) {
                mSocket.off("sharing_signal");
            }
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
            Helper.isFullScreen = false;
            if (connect_timer != null) {
                connect_timer.cancel();
                connect_timer = null;
            }
            if (localPeer != null) {
                localPeer.close();
                localPeer.dispose();
                localPeer = null;
            }
            if (peerConnectionFactory != null) {
                peerConnectionFactory.dispose();
                peerConnectionFactory = null;
            }
            if (remoteVideoView != null) {
                remoteVideoView.release();
                remoteVideoView = null;
            }
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            if (renderer != null) {
                renderer.release();
                renderer = null;
            }
            if (rootEglBase != null) {
                // The current EGL surface is released and the colour buffer cleared before the
                // context itself is released; any failure here is logged and cleanup continues.
                try {
                    rootEglBase.releaseSurface();
                    GLES20.glClearColor(0, 0, 0, 0);
                    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                    rootEglBase.release();
                    rootEglBase = null;
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            try {
                // Both branches call removeView. A root that is not attached makes removeView
                // throw IllegalArgumentException, so the catch below takes over: it stops the home
                // watcher, tells DummyActivity to finish and stops the service.
                if ((mFloatingView != null) && (mFloatingView.isAttachedToWindow())) {
                    mWindowManager.removeView(mFloatingView);

                } else if (mFloatingView != null) {
                    mWindowManager.removeView(mFloatingView);
                }
                if (mHomeWatcher != null) {
                    mHomeWatcher.stopWatch();
                    mHomeWatcher = null;
                }
            } catch (Exception e) {
                e.getMessage();
                if ((mFloatingView != null) && (mFloatingView.isAttachedToWindow())) {
                    mWindowManager.removeView(mFloatingView);

                }
                if (mHomeWatcher != null) {
                    mHomeWatcher.stopWatch();
                    mHomeWatcher = null;
                }
                if (HandlerHolder.dummyViewerActivity != null) {
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                }
                stopSelf();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true when any running task's top activity name, trimmed and lowercased, equals the
     * fixed class-name string. It returns false when none match or any call throws.
     */
    protected Boolean isActivityRunning(Class activityClass) {
        try {
            ActivityManager activityManager = (ActivityManager) getBaseContext().getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(Integer.MAX_VALUE);


            for (ActivityManager.RunningTaskInfo task : tasks) {
                if (task.topActivity.getClassName().trim().toLowerCase().equals("com.torviro.troopmessenger.service.dummyactivity"))
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        try {
            Helper.isScreenShare = false;
            Helper.screenshareUserId = "";
            HandlerHolder.screenShareViewer = null;
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            stopAllinServices();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Emits is_calling_screen_active with share_user_id and payload 2 only when the socket is
     * connected; otherwise nothing is sent.
     */
    private void callToSocketConfirmation() {
        try {
            if (mSocket != null && mSocket.connected()) {
                JSONObject jsonObject;
                jsonObject = new JSONObject();
                jsonObject.put("share_user_id", shareUserId);
                jsonObject.put("payload", 2);
                mSocket.emit("is_calling_screen_active", jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An orange-member viewer is checked against its own communication rules for the sharer. A
     * non-orange viewer is checked against the sharer's rules, and only when the sharer is an
     * orange member. A non-orange pair passes with no check. A refusal shows a toast and calls
     * disconnect(true).
     */
    private void checkThePermissions() {
        try {
            WorkspaceTable workspaceTable = WorkspaceTable.getInstance(this);
            boolean isLoggedUserOrangeMember = UsersTable.getInstance(this).isOrangeMember(AppSocket.loginUserID);

            if (isLoggedUserOrangeMember) {
                if (!checkUserPermissions(shareUserId)) {
                    ToastUtil.getInstance().showToast(this, this.getString(R.string.You_cant_call_this_user));
                    stop_call = false;
                    disconnect(true);
                }
            } else {
                if (isReceiverIsOrangeMember) {
                    if (!checkTheReciverandSenderPermission(shareUserId)) {
                        ToastUtil.getInstance().showToast(this, this.getString(R.string.You_cant_call_this_user));
                        stop_call = false;
                        disconnect(true);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the sharer's permission info (kind 2) and looks at "4" then "communication_with".
     * Missing data of any of these kinds returns true. Otherwise the logged user passes if listed
     * in "users" while all_users is 0, or if all_users is 1. Example:
     * {"all_users":0,"users":["u1"]} allows login "u1" and refuses "u2".
     */
    private boolean checkTheReciverandSenderPermission(String shareUserId) {
        PermissionTable permissionTable = PermissionTable.getInstance(this);
        JSONObject rec_per_obj;
        JSONObject permission_of_both;

        boolean is_ORANGE_found = false;

        try {
            rec_per_obj = permissionTable.getThePermissionInfo(shareUserId, 2);
            if (rec_per_obj != null && shareUserId != null && rec_per_obj.has("4") && rec_per_obj.optJSONObject("4").optJSONObject("communication_with") != null) {
                permission_of_both = rec_per_obj.optJSONObject("4").optJSONObject("communication_with");
                if (permission_of_both != null) {
                    if (permission_of_both.optInt("all_users") == 0 && permission_of_both.optJSONArray("users").length() > 0) {
                        for (int i = 0; i < permission_of_both.optJSONArray("users").length(); i++) {
                            // The regex strips one leading and one trailing double quote, so ids
                            // stored as quoted strings still compare equal to the raw login id.
                            if (permission_of_both.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "").equals(AppSocket.loginUserID)) {
                                is_ORANGE_found = true;
                                break;
                            }
                        }
                    }
                    if (!is_ORANGE_found) {
                        if (permission_of_both.optInt("all_users") == 1) {
                            is_ORANGE_found = true;
                        }
                    }
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return is_ORANGE_found;
        }
        return is_ORANGE_found;
    }

    /**
     * Applies the logged user's own rules to the sharer: an explicit orange_users entry (when
     * all_orange_users is 0) or users entry (when all_users is 0) allows the share. Otherwise
     * all_users 1 allows a non-orange sharer and all_orange_users 1 allows an orange one. Example:
     * all_orange_users 1, all_users 0, users ["x"], orange sharer "y": no list match, second
     * fallback allows.
     */
    private boolean checkUserPermissions(String shareUserId) {
        PermissionTable permissionTable = PermissionTable.getInstance(this);

        JSONObject logged_per_obj;
        JSONObject permission_of_both;
        boolean is_found = false;
        boolean is_ORANGE_found = false;

        try {
            logged_per_obj = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);

            // without communication rules the user may be called
            if (logged_per_obj != null && shareUserId != null && logged_per_obj.has("4")) {
                permission_of_both = logged_per_obj.optJSONObject("4").optJSONObject("communication_with");
                if (permission_of_both != null) {
//            check if orange user
                    if (permission_of_both.optInt("all_orange_users") == 0 && permission_of_both.optJSONArray("orange_users").length() > 0) {
                        for (int i = 0; i < permission_of_both.optJSONArray("orange_users").length(); i++) {
                            if (permission_of_both.optJSONArray("orange_users").get(i).toString().replaceAll("^\"|\"$", "").equals(shareUserId)) {
                                is_ORANGE_found = true;
                                break;
                            }
                        }
                    }
//                check users
                    if (!is_ORANGE_found) {
                        if (permission_of_both.optInt("all_users") == 0 && permission_of_both.optJSONArray("users").length() > 0) {
                            for (int i = 0; i < permission_of_both.optJSONArray("users").length(); i++) {
                                if (permission_of_both.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "").equals(shareUserId)) {
                                    is_found = true;
                                    break;
                                }
                            }
                        }
                    }

                    // The two fallbacks are split by the sharer's membership, so all_users only
                    // covers non-orange sharers and all_orange_users only orange sharers.
                    if (!is_found && !is_ORANGE_found) {
                        if (!isReceiverIsOrangeMember) {
                            if (permission_of_both.optInt("all_users") == 1) {
                                is_found = true;
                            }
                        }
                    }
                    if (!is_found && !is_ORANGE_found) {
                        if (isReceiverIsOrangeMember) {
                            if (permission_of_both.optInt("all_orange_users") == 1) {
                                is_found = true;
                            }
                        }
                    }
                } else {
                    return true;
                }
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return is_ORANGE_found;
        }
        return is_ORANGE_found || is_found;
    }

    /**
     * Emits join_screen_sharing for the logged user and sharer, then after 3 s on a background
     * thread asks the server whether the share is still active. Nothing happens while the socket
     * is disconnected.
     */
    private void joinVideoCall() {
        try {
            if (mSocket != null && mSocket.connected()) {

                JSONObject jsonObject;
                jsonObject = new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("share_user_id", shareUserId);
                mSocket.emit("join_screen_sharing", jsonObject);
                new Thread(new Runnable() {

                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            checkAndCreateOffer();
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
     * Only queries the server with is_screen_sharing_active and an acknowledgement; no offer is
     * made here. A false "success" or a null first argument ends the session with
     * disconnect(false), called from the socket's callback thread; a non-JSONObject argument is
     * caught and ignored.
     */
    private void checkAndCreateOffer() {
        if (mSocket != null && mSocket.connected()) {
            try {
                JSONObject jsonObject;
                jsonObject = new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("share_user_id", shareUserId);
                mSocket.emit("is_screen_sharing_active", jsonObject, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                            JSONObject jsonObject = (JSONObject) args[0];
                            if (jsonObject != null) {
                                if (!jsonObject.optBoolean("success")) {
                                    disconnect(false);
                                }
                            } else {
                                disconnect(false);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends 441 to the main activity handler and message 1 to DummyActivity, removes the
     * full-screen root, then builds the small window. isFullscreen turns false inside
     * getfloatingLayout, and only if addView succeeds.
     */
    private void minimize() {
        try {
            try {
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(441).sendToTarget();
                }
                if (HandlerHolder.dummyViewerActivity != null) {
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                }
                if (mFloatingView != null) {
                    try {
                        if ((mWindowManager != null) && (mFloatingView.isAttachedToWindow())) {
                            mWindowManager.removeView(mFloatingView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                    }
                }
                mFloatingView = getfloatingLayout(2);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reopens DummyActivity if it is not on top, removes the small window and marks full screen
     * before rebuilding, so layout building and touch handlers see the full-screen state;
     * LANDSCAPE picks layout 3 or 1.
     */
    public void maximize() {
        try {
            try {
                if (!isActivityRunning(DummyActivity.class)) {
                    Navigation.getInstance().openDummyActivity(context);
                }
                if (mFloatingView != null) {
                    try {
                        if ((mWindowManager != null) && (mFloatingView.isAttachedToWindow())) {
                            mWindowManager.removeView(mFloatingView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if ((mFloatingView != null) && (mFloatingView.isAttachedToWindow())) {
                            mWindowManager.removeView(mFloatingView);
                        }
                    }
                }
                isFullscreen = true;

                if (LANDSCAPE) {
                    mFloatingView = getfloatingLayout(3);
                } else {
                    mFloatingView = getfloatingLayout(1);
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * is_emitted is set first so later ICE CLOSED events and the reconnect countdown do not call
     * stopStreaming again. Shared flags and the handler slot are cleared before teardown so other
     * screens stop routing to this session. With isMeCalling the server is told directly, or a
     * stop record is queued when the socket is down.
     */
    private void disconnect(boolean isMeCalling) {
        try {
            is_emitted = true;
            count_of_call_disconnect++;
            Helper.isScreenShare = false;
            Helper.isFullScreen = false;
            Helper.screenshareUserId = "";
            if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
            }
            HandlerHolder.screenShareViewer = null;
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            if (isMeCalling) {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject;
                    jsonObject = new JSONObject();
                    jsonObject.put("user_id", AppSocket.loginUserID);
                    jsonObject.put("share_user_id", shareUserId);
                    mSocket.emit("stop_screen_sharing", jsonObject);
                } else {
                    // remember the stop so it can be sent once the socket is back
                    try {
                        if (sharedPreferences == null) {
                            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                        }
                        String offlineData = sharedPreferences.getString("offline_video_audio_screen_share", "");
                        boolean onlineDataisAvailable = false;
                        JSONArray jsonArray = new JSONArray();
                        // The stored queue may be missing, blank or the literal "null", and all
                        // three start a new empty array. Example: queue
                        // [{"share_user_id":"b","is_screen_share":true}] with shareUserId "b" adds
                        // nothing; with "c" it appends a second record.
                        if (offlineData != null && !offlineData.trim().isEmpty() && !offlineData.trim().equals("null")) {
                            jsonArray = new JSONArray(offlineData);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    if (jsonArray.optJSONObject(i).optBoolean("is_screen_share") && jsonArray.optJSONObject(i).optString("share_user_id").equals(shareUserId)) {
                                        onlineDataisAvailable = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!onlineDataisAvailable) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("user_id", AppSocket.loginUserID);
                            jsonObject1.put("share_user_id", shareUserId);
                            jsonObject1.put("is_screen_share", true);
                            jsonArray.put(jsonObject1);
                            editor.putString("offline_video_audio_screen_share", jsonArray.toString()).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Runs on every path that reaches here, including when the stop was only queued, so
            // local resources are freed whatever the network state.
            stopAllinServices();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
        }
    }

    /**
     * Builds the ICE server list from the JSON arrays stored under "stun_url_list" and
     * "turn_url_list". STUN entries use "url" only; TURN entries add "username" and "credential".
     * A malformed entry stops the loops at that point but keeps the servers already added. It
     * needs the factory from start; without it the peer stays null.
     */
    private void initWebrtc() {
        try {
            List<PeerConnection.IceServer> peerIceServers = new ArrayList<>();
            String defaultStunURI = sharedPreferences.getString("stun_url_list", "");
            String defaultTurnURI = sharedPreferences.getString("turn_url_list", "");
            JSONArray defaultStunJSONARRAY = null;
            JSONArray defaultTurnJSONARRAY = null;
            if (defaultStunURI != null && !defaultStunURI.trim().isEmpty() && !defaultStunURI.trim().equals("null")) {
                defaultStunJSONARRAY = Helper.stringToJsonArray(defaultStunURI);
            }
            if (defaultTurnURI != null && !defaultTurnURI.trim().isEmpty() && !defaultTurnURI.trim().equals("null")) {
                defaultTurnJSONARRAY = Helper.stringToJsonArray(defaultTurnURI);
            }
            try {
                if (defaultStunJSONARRAY != null && defaultStunJSONARRAY.length() > 0) {
                    for (int i = 0; i < defaultStunJSONARRAY.length(); i++) {
                        peerIceServers.add(new PeerConnection.IceServer(defaultStunJSONARRAY.getJSONObject(i).optString("url")));
                    }
                }
                if (defaultTurnJSONARRAY != null && defaultTurnJSONARRAY.length() > 0) {
                    for (int i = 0; i < defaultTurnJSONARRAY.length(); i++) {
                        peerIceServers.add(new PeerConnection.IceServer(defaultTurnJSONARRAY.getJSONObject(i).optString("url"),
                                defaultTurnJSONARRAY.getJSONObject(i).optString("username"),
                                defaultTurnJSONARRAY.getJSONObject(i).optString("credential")));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // The offer constraints request video and not audio from the other side, which matches
            // a screen share with no sound.
            sdpConstraints = new MediaConstraints();
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveAudio", "false"));
            sdpConstraints.mandatory.add(new MediaConstraints.KeyValuePair("offerToReceiveVideo", "true"));

            try {
                localPeer = peerConnectionFactory.createPeerConnection(peerIceServers,
                        sdpConstraints,
                        new CustomPeerConnectionObserver("localPeerCreation") {
                            @Override
                            public void onIceCandidate(IceCandidate iceCandidate) {
                                super.onIceCandidate(iceCandidate);
                                JSONObject message = new JSONObject();
                                try {
                                    JSONObject payload = new JSONObject();
                                    payload.put("candidate", iceCandidate.sdp);
                                    payload.put("sdpMid", iceCandidate.sdpMid);
                                    payload.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);
                                    message.put("type", "candidate");
                                    message.put("candidate", payload);
                                    message.put("user_id", AppSocket.loginUserID);
                                    String secret_key = Helper.getInstance().getTheEncryptionSecretKey(ScreenSharingService.this, AppSocket.loginUserID, shareUserId, 854125685, "YOUR_ENCRYPTION_STATIC_CODE");
                                    String encrypted_Message = Helper.getInstance().cryptLibEncryptMessage(message.toString(), secret_key, 1, shareUserId);
                                    JSONObject messageObj = new JSONObject();
                                    messageObj.put("share_user_id", shareUserId);
                                    messageObj.put("data", encrypted_Message);
                                    mSocket.emit("sharing_signal", messageObj);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAddStream(MediaStream mediaStream) {
                                super.onAddStream(mediaStream);
                                try {
                                    try {
                                        isvideostreaming = true;
                                        gotRemoteStream(mediaStream);
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                                super.onIceConnectionChange(iceConnectionState);
                                try {
                                    try {
                                        if (iceConnectionState.name().trim().toLowerCase().equals("closed") && iceConnectionState.name().equals("CLOSED")) {
                                            if (!is_emitted) {
                                                if (is_permission_accept) {
                                                    stopStreaming();
                                                }
                                            }
                                        } else {
                                            if ((iceConnectionState.name().equals("DISCONNECTED") && iceConnectionState.name().trim().toLowerCase().equals("disconnected")) || (iceConnectionState.name().equals("FAILED") && iceConnectionState.name().trim().toLowerCase().equals("failed"))) {
                                                isinDisconnected = true;
                                                Handler handler = new Handler(Looper.getMainLooper());
                                                handler.post(new Runnable() {
                                                    public void run() {
                                                        if (reconnected_text != null) {
                                                            reconnected_text.setText(getString(R.string.Reconnecting));
                                                            // In the small window the SurfaceView renderer is
                                                            // hidden and taken off the top of the Z order,
                                                            // because a SurfaceView on top would cover the
                                                            // status text.
                                                            if (!isFullscreen) {
                                                                if (renderer != null) {
                                                                    renderer.setZOrderOnTop(false);
                                                                    renderer.setVisibility(View.GONE);
                                                                }
                                                            }
                                                            reconnected_text.setVisibility(View.VISIBLE);
                                                        }
                                                    }
                                                });

                                                // DISCONNECTED alone starts no countdown, since ICE
                                                // can return to CONNECTED by itself; only FAILED
                                                // starts the 60 s limit.
                                                if (iceConnectionState.name().equals("FAILED") && iceConnectionState.name().trim().toLowerCase().equals("failed")) {
                                                    setTheConntedTimer(1);
                                                    isinDisconnected = true;
                                                }
                                            } else {
                                                if (iceConnectionState.name().equals("CONNECTED") && iceConnectionState.name().trim().toLowerCase().equals("connected")) {
                                                    Handler handler1 = new Handler(Looper.getMainLooper());
                                                    handler1.post(new Runnable() {
                                                        public void run() {
                                                            if (reconnected_text != null) {
                                                                if (!isFullscreen) {
                                                                    if (renderer != null) {
                                                                        renderer.setZOrderOnTop(true);
                                                                        renderer.setVisibility(View.VISIBLE);
                                                                    }
                                                                }
                                                                reconnected_text.setVisibility(View.GONE);
                                                            }
                                                        }
                                                    });
                                                    if (mSocket != null && !mSocket.connected()) {
                                                        mSocket.connect();
                                                    }
                                                    isinDisconnected = false;
                                                    reconnected_time_count = 0;
                                                    setTheConntedTimer(0);
                                                }
                                            }
                                        }
                                    } catch (OutOfMemoryError e) {
                                        e.printStackTrace();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an offer with the receive-video constraints, sets it as the local description and
     * sends it encrypted as {type:"sdp", sdp:{type, sdp}, user_id}. Nothing happens while
     * localPeer is null.
     */
    private void createOffer(boolean isRotate) {
        if (localPeer != null)
            localPeer.createOffer(new CustomSdpObserver("localCreateOffer") {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    super.onCreateSuccess(sessionDescription);
                    localPeer.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                    JSONObject message = new JSONObject();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("type", sessionDescription.type.toString().toLowerCase());
                        payload.put("sdp", sessionDescription.description);
                        message.put("type", "sdp");
                        message.put("sdp", payload);
                        message.put("user_id", AppSocket.loginUserID);
                        String secret_key = Helper.getInstance().getTheEncryptionSecretKey(ScreenSharingService.this, AppSocket.loginUserID, shareUserId, 854125685, "YOUR_ENCRYPTION_STATIC_CODE");
                        String encrypted_Message = Helper.getInstance().cryptLibEncryptMessage(message.toString(), secret_key, 1, shareUserId);

                        JSONObject messageObj = new JSONObject();
                        messageObj.put("share_user_id", shareUserId);
                        messageObj.put("data", encrypted_Message);
                        mSocket.emit("sharing_signal", messageObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, sdpConstraints);


    }

    /**
     * Seconds counted by connect_timer since the last FAILED ICE state; it is reset on CONNECTED.
     */
    int reconnected_time_count = 0;

    /**
     * State 1 starts a one-second tick that calls stopStreaming once 60 ticks pass, about a minute
     * after FAILED, unless teardown has already begun. Any other state cancels and nulls the
     * timer, resets the count and hides the status text on the main thread.
     */
    private void setTheConntedTimer(int state) {
        try {
            try {
                if (connect_timer == null) {
                    connect_timer = new Timer();
                }
                if (state == 1) {
                    connect_timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            reconnected_time_count = reconnected_time_count + 1;
                            // Equality makes the timeout fire at most once even if the timer keeps
                            // ticking.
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
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            if (reconnected_text != null) {
                                reconnected_text.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Guard that tells the ICE callbacks and the reconnect countdown a teardown is under way; it
     * is set by disconnect and stopStreaming and nothing in this class clears it.
     */
    boolean is_emitted = false;

    /**
     * Sets the guard at once, then on the main thread shows "Network Lost" when there is no
     * connectivity or " Call ended" otherwise, and calls disconnect with meCalling, so a stop is
     * sent only when that flag is true.
     */
    private void stopStreaming() {
        try {
            try {
                is_emitted = true;
                if (HandlerHolder.dummyViewerActivity != null) {
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                }
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        if (!Helper.getConnectivityStatus(context)) {
                            stop_call = false;
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }
                            ToastUtil.getInstance().showToast(context, "Network Lost");
                        } else {
                            stop_call = false;
                            if (HandlerHolder.dummyViewerActivity != null) {
                                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                            }
                            ToastUtil.getInstance().showToast(context, " Call ended");
                        }
                        disconnect(meCalling);
                    }
                });
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Loads meCalling and shareUserId from the intent, then the sharer's display name and
     * orange-member flag from the conversation table. A missing contact leaves both unchanged. An
     * intent with no extras stops the other services and ends the session without emitting.
     */
    private void getBundleData(Intent intent) {
        try {
            if (intent != null && intent.getExtras() != null) {
                meCalling = intent.getBooleanExtra("isAmCalling", false);
                shareUserId = intent.getStringExtra("share_user_id");
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(this);
                }
                Contact contact = conversationTable.getProfile(shareUserId);
                if (contact != null) {
                    caller_name = contact.getName();
                    isReceiverIsOrangeMember = contact.isOrangeMember();
                }
                Helper.screenshareUserId = shareUserId;
            } else {
                stopServices();
                disconnect(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    int closeclick_count = 0;

    /**
     * The end button removes the overlay before disconnect(true), and retries disconnect if
     * removal throws. If connectivity or the socket is down afterwards, a stop record is queued;
     * the share_user_id check keeps it from duplicating one that disconnect already wrote. A
     * fourth counted press, each at least 800 ms after the last, ends the process with
     * System.exit(0).
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.end_screensharing:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                closeclick_count++;
                try {
                    if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                        mWindowManager.removeView(mFloatingView);
                    }
                    disconnect(true);
                } catch (Exception e) {
                    disconnect(true);
                    e.printStackTrace();
                }
                if (!Helper.getConnectivityStatus(this) || mSocket == null || !mSocket.connected()) {
                    try {
                        String offlineData = "";
                        if (sharedPreferences == null) {
                            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                        }
                        offlineData = sharedPreferences.getString("offline_video_audio_screen_share", "");
                        boolean onlineDataisAvailable = false;
                        JSONArray jsonArray = new JSONArray();
                        if (offlineData != null && !offlineData.trim().isEmpty() && !offlineData.trim().equals("null")) {
                            jsonArray = new JSONArray(offlineData);
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    if (jsonArray.optJSONObject(i).optBoolean("is_screen_share") && jsonArray.optJSONObject(i).optString("share_user_id").equals(shareUserId)) {
                                        onlineDataisAvailable = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!onlineDataisAvailable) {
                            SharedPreferences.Editor editor = sharedPreferences.edit();
                            JSONObject jsonObject1 = new JSONObject();
                            jsonObject1.put("user_id", AppSocket.loginUserID);
                            jsonObject1.put("share_user_id", shareUserId);
                            jsonObject1.put("is_screen_share", true);
                            jsonArray.put(jsonObject1);
                            editor.putString("offline_video_audio_screen_share", jsonArray.toString()).apply();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (closeclick_count > 3) {
                    System.exit(0);

                }
                break;

            // Parity of click_count picks the action: even minimizes (and tells DummyActivity to
            // finish), odd maximizes. See the field's comment for a trace.
            case R.id.minimize_activity:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                click_count++;
                if ((click_count % 2) == 0) {
                    if (HandlerHolder.dummyViewerActivity != null) {
                        HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                    }
                    minimize();
                } else {
                    maximize();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Emits the same stop_screen_sharing payload as disconnect's online branch but changes no
     * local state; nothing is sent while the socket is down.
     */
    private void stopScreenSharing() {
        try {
            if (mSocket != null && mSocket.connected()) {

                JSONObject jsonObject;
                jsonObject = new JSONObject();
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("share_user_id", shareUserId);
                mSocket.emit("stop_screen_sharing", jsonObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean getIsFullScreen() {
        return isFullscreen;
    }

    // 1 - full screen, 2 - small floating view, 3 - landscape full screen
    private View getfloatingLayout(int state) {
        // Portrait full screen: initViews(1) binds the views, and on its first call also starts
        // WebRTC and signalling. The overlay type is TYPE_APPLICATION_OVERLAY on Android O and
        // later and TYPE_SYSTEM_ERROR before. NOT_FOCUSABLE and NOT_TOUCH_MODAL let touches
        // outside the window reach the apps behind it.
        if (state == 1) {
            try {
                try {
                    int view_param;
                    current_view = 1;
                    mFloatingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new, null);
                    parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                    myView = LayoutInflater.from(this).inflate(R.layout.screensharing_layout, null);
                    parentLayout.removeAllViews();
                    parentLayout.addView(myView);
                    try {
                        Helper.getInstance().closeKeyBoard(this, myView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    initViews(1);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        view_param = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                    } else {
                        view_param = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                    }

                    final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                            WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                            view_param,
                            WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                    | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                    | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // show over the lock screen and keep it on
                                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                            PixelFormat.OPAQUE);
                    params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;

                    // caller_time is bound by initViews, so this must follow that call; the stored
                    // X/Y position defaults to 100 when nothing is saved.
                    caller_time.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                    int FloatWincurrentX, FloatWincurrentY;
                    FloatWincurrentX = sharedPreferences.getInt("X-position", 100);
                    FloatWincurrentY = sharedPreferences.getInt("Y-position", 100);
                    params.x = FloatWincurrentX;
                    params.y = FloatWincurrentY;
                    // initViews released the previous remoteVideoView, so an existing stream is
                    // re-attached to the new view on the main looper, and its first audio track is
                    // re-enabled.
                    if (remoteMediaStream != null) {
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            public void run() {
                                if (remoteMediaStream.videoTracks.size() > 0) {
                                    remoteVideoTrack = remoteMediaStream.videoTracks.get(0);
                                    if (remoteMediaStream.audioTracks.size() > 0) {
                                        remoteMediaStream.audioTracks.get(0).setEnabled(true);
                                    }
                                    remoteVideoTrack.setEnabled(true);
                                    remoteVideoTrack.addSink(remoteVideoView);
                                    Handler handler1 = new Handler(Looper.getMainLooper());
                                    handler1.post(new Runnable() {
                                        public void run() {
                                            if (remoteVideoView != null) {
                                                remoteVideoView.setVisibility(View.VISIBLE);
                                            }
                                        }
                                    });
                                }
                            }
                        });
                    }
                    mFloatingView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                    myView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                    if (mWindowManager == null) {
                        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    }
                    try {
                        if (mWindowManager != null) {
                            // mFloatingView already holds the new unattached root here, so this
                            // removal only matters if it were attached; callers remove the
                            // previous root before calling.
                            if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                                mWindowManager.removeView(mFloatingView);
                            }
                            mWindowManager.addView(mFloatingView, params);
                            // isFullscreen and Helper.isFullScreen change only after addView
                            // succeeds; a failed add leaves the previous values in place.
                            isFullscreen = true;
                            Helper.isFullScreen = true;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (state == 2) {
            // Small window: shows the sharer's name and a compact renderer. The old renderer is
            // detached from the track and released before the new one is initialised with the
            // shared EGL context. Z order on top lets the SurfaceView draw above the window's
            // other content.
            try {
                current_view = 2;
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.parent_layout, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                TextView tv_name_user = mFloatingView.findViewById(R.id.tv_name_user);
                tv_name_user.setText(Helper.getInstance().captilizeText(caller_name));
                tv_name_user.setTextColor(ContextCompat.getColor(context, R.color.colorWhite));
                myView = LayoutInflater.from(this).inflate(R.layout.small_video_view, null);
                parentLayout.removeAllViews();
                parentLayout.addView(myView);
                reconnected_text = (TextView) myView.findViewById(R.id.reconnected_text);
                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (renderer != null) {
                    if (remoteVideoTrack != null) {
                        remoteVideoTrack.removeSink(renderer);
                    }
                    renderer.release();
                }
                renderer = myView.findViewById(R.id.remote_gl_surface_view);
                renderer.init(rootEglBase.getEglBaseContext(), null);
                renderer.setZOrderMediaOverlay(false);
                renderer.setEnableHardwareScaler(true);
                renderer.setZOrderOnTop(true);
                renderer.setMirror(false);
                // The track is re-attached only if one was received before; if the stream arrives
                // later, gotRemoteStream attaches it to this renderer because current_view is 2.
                if (remoteVideoTrack != null) {
                    if (remoteMediaStream.videoTracks.size() > 0) {
                        remoteVideoTrack = remoteMediaStream.videoTracks.get(0);
                        if (remoteMediaStream.audioTracks.size() > 0) {
                            remoteMediaStream.audioTracks.get(0).setEnabled(true);
                        }
                        remoteVideoTrack.setEnabled(true);
                        remoteVideoTrack.addSink(renderer);
                    }
                }
                // Status text: "Connecting" before any stream, "Reconnecting" during an ICE
                // outage, hidden otherwise. The renderer leaves the top of the Z order whenever
                // the text must be visible.
                if (!isvideostreaming) {
                    reconnected_text.setText(getString(R.string.Connecting));
                    reconnected_text.setVisibility(View.VISIBLE);
                    renderer.setZOrderOnTop(false);

                } else {
                    if (isinDisconnected) {
                        reconnected_text.setText(getString(R.string.Reconnecting));
                        reconnected_text.setVisibility(View.VISIBLE);
                        renderer.setZOrderOnTop(false);
                    } else {
                        reconnected_text.setVisibility(View.GONE);
                        renderer.setZOrderOnTop(true);

                    }
                }
                int view_param;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    view_param = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    view_param = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }
                // WRAP_CONTENT in both directions sizes the window to the small layout instead of
                // the screen width used by the full-screen layouts.
                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        view_param,
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // show over the lock screen and keep it on
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888);

                int FloatWincurrentX, FloatWincurrentY;
                FloatWincurrentX = sharedPreferences.getInt("X-position", 100);
                FloatWincurrentY = sharedPreferences.getInt("Y-position", 100);
                params.x = FloatWincurrentX;
                params.y = FloatWincurrentY;

                mFloatingView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));

                if (mWindowManager == null) {
                    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                }
                try {
                    if (mWindowManager != null) {
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);
                        }
                        mWindowManager.addView(mFloatingView, params);
                        isFullscreen = false;
                        Helper.isFullScreen = false;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final WindowManager.LayoutParams finalParams = params;
                // A single tap maximizes at most once per 2 s. A double tap is consumed only in
                // full screen; otherwise the default is returned.
                final GestureDetector gesture = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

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
                        if (isFullscreen) {
                            return true;
                        }
                        return super.onDoubleTap(event);
                    }
                });

                // drag the small view around the screen
                mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View view, MotionEvent touch) {
                        // In full screen the listener returns false so touches are not consumed
                        // here; in the small window every event also goes to the gesture detector
                        // before dragging.
                        if (!isFullscreen) {
                            gesture.onTouchEvent(touch);
                            switch (touch.getAction()) {

                                case MotionEvent.ACTION_DOWN:
                                    if (!isFullscreen) {
                                        initialX = finalParams.x;
                                        initialY = finalParams.y;
                                        initialTouchX = touch.getRawX();
                                        initialTouchY = touch.getRawY();
                                    }
                                    return true;
                                case MotionEvent.ACTION_UP:
                                    return true;
                                case MotionEvent.ACTION_MOVE:
                                    try {
                                        if (!isFullscreen) {
                                            // New position is the starting window position plus
                                            // the finger's travel. Example: window at (100,100),
                                            // finger down at raw (300,500), moved to (350,480),
                                            // giving window (150,80).
                                            finalParams.x = initialX + (int) (touch.getRawX() - initialTouchX);
                                            finalParams.y = initialY + (int) (touch.getRawY() - initialTouchY);
                                            mWindowManager.updateViewLayout(mFloatingView, finalParams);
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return true;
                            }
                        } else {
                            return false;
                        }
                        return false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (state == 3) {
            // Landscape full screen uses the landscape layout and an RGBA_8888 window; it
            // otherwise matches state 1, except that the remote view is made visible only if still
            // in full screen when the posted work runs.
            try {
                current_view = 3;
                mFloatingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new, null);
                parentLayout = mFloatingView.findViewById(R.id.parent_layout);
                myView = LayoutInflater.from(this).inflate(R.layout.screen_sharing_layout_land, null);
                parentLayout.removeAllViews();
                parentLayout.addView(myView);
                try {
                    Helper.getInstance().closeKeyBoard(this, myView);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                initViews(3);
                int view_param;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    view_param = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
                } else {
                    view_param = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
                }

                final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                        WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT,
                        view_param,
                        WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                                | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON // show over the lock screen and keep it on
                                | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                        PixelFormat.RGBA_8888);

                params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_USER;
                caller_time.setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.colorWhite));
                int FloatWincurrentX, FloatWincurrentY;
                FloatWincurrentX = sharedPreferences.getInt("X-position", 100);
                FloatWincurrentY = sharedPreferences.getInt("Y-position", 100);
                params.x = FloatWincurrentX;
                params.y = FloatWincurrentY;
                if (remoteMediaStream != null) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        public void run() {
                            if (remoteMediaStream.videoTracks.size() > 0) {
                                remoteVideoTrack = remoteMediaStream.videoTracks.get(0);
                                if (remoteMediaStream.audioTracks.size() > 0) {
                                    remoteMediaStream.audioTracks.get(0).setEnabled(true);
                                }
                                remoteVideoTrack.setEnabled(true);
                                remoteVideoTrack.addSink(remoteVideoView);
                                Handler handler1 = new Handler(Looper.getMainLooper());
                                handler1.post(new Runnable() {
                                    public void run() {
                                        if (isFullscreen && remoteVideoView != null) {
                                            remoteVideoView.setVisibility(View.VISIBLE);
                                        }
                                    }
                                });
                            }
                        }
                    });

                }

                mFloatingView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
                myView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
                if (mWindowManager == null) {
                    mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                }
                if (mWindowManager != null) {
                    try {
                        if (mFloatingView != null && mFloatingView.isAttachedToWindow()) {
                            mWindowManager.removeView(mFloatingView);

                        }
                        mWindowManager.addView(mFloatingView, params);
                        isFullscreen = true;
                        Helper.isFullScreen = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                final GestureDetector gesture = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

                    @Override
                    public boolean onSingleTapUp(MotionEvent event) {
                        // Taps within 800 ms of the last one are ignored unless stopAnimation has
                        // finished hiding the bars.
                        if ((SystemClock.elapsedRealtime() - mLastClickTime < 800) && !animation_complete) {
                            return false;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        try {
                            if (LANDSCAPE) {
                                if (top_Ofview.getVisibility() == View.GONE) {
                                    bottom_view.getVisibility();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        return super.onSingleTapUp(event);
                    }
                });

                // The landscape overlay consumes every touch and feeds it to the gesture detector;
                // no dragging happens in this layout.
                mFloatingView.setOnTouchListener(new View.OnTouchListener() {
                    private int initialX;
                    private int initialY;
                    private float initialTouchX;
                    private float initialTouchY;

                    @Override
                    public boolean onTouch(View view, MotionEvent touch) {
                        gesture.onTouchEvent(touch);
                        touch.getAction();
                        return true;
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return mFloatingView;
    }

    /**
     * Takes the bars' current visibility: GONE slides both bars in and shows them, VISIBLE slides
     * them out and hides them. Other values, or a missing bar, do nothing.
     */
    private void startVisibleAnimation(int visibility) {
        switch (visibility) {
            case View.GONE:
                if (top_Ofview != null && bottom_view != null) {
                    Animation slideUp_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down_new);
                    top_Ofview.startAnimation(slideUp_right);
                    top_Ofview.setVisibility(View.VISIBLE);

                    Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up);
                    bottom_view.startAnimation(slideUp);
                    bottom_view.setVisibility(View.VISIBLE);
                }
                break;
            case View.VISIBLE:
                if (top_Ofview != null && bottom_view != null) {

                    Animation slidedown_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up_new);
                    top_Ofview.startAnimation(slidedown_right);
                    top_Ofview.setVisibility(View.GONE);

                    Animation slidedown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                    bottom_view.startAnimation(slidedown);
                    bottom_view.setVisibility(View.GONE);
                }
                break;
            default:
                break;
        }
    }


    /**
     * Set true by stopAnimation once the landscape bars are hidden; the landscape tap handler then
     * skips its 800 ms debounce.
     */
    boolean animation_complete = false;

    /**
     * Guards the one-time WebRTC and signalling setup in initViews, so rebuilding layouts does not
     * make a second factory, peer or socket listener.
     */
    boolean start = false;

    /**
     * After 2 s on the looper of the calling thread, and only in landscape, slides both bars out
     * and marks the animation complete; it must be called from a thread that has a looper.
     */
    private void stopAnimation() {
        try {
            try {
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        if (LANDSCAPE) {
                            Animation slidedown_right = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_up_new);
                            top_Ofview.startAnimation(slidedown_right);
                            top_Ofview.setVisibility(View.GONE);

                            Animation slidedown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bottom_down);
                            bottom_view.startAnimation(slidedown);
                            bottom_view.setVisibility(View.GONE);
                            animation_complete = true;

                        }
                    }
                }, 2000);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Prepares the full-screen SurfaceViewRenderer with the shared EGL context, creating the
     * context if this runs before start. Media-overlay Z order places it above the window surface
     * but under any on-top surface.
     */
    private void initVideos(int state) {
        try {
            if (rootEglBase == null) {
                rootEglBase = EglBase.create();
            }
            remoteVideoView.init(rootEglBase.getEglBaseContext(), null);
            remoteVideoView.setMirror(false);
            remoteVideoView.setEnableHardwareScaler(true);
            remoteVideoView.setZOrderMediaOverlay(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the full-screen views from the newly inflated myView. The previous remoteVideoView is
     * detached from the track and released first, so frames are not pushed into a released sink.
     */
    private void initViews(int state) {
        try {
            marco = myView.findViewById(R.id.marco);
            caller_time = myView.findViewById(R.id.caller_time);

            callerName = myView.findViewById(R.id.callerName);
            if (remoteVideoView != null) {
                if (remoteVideoTrack != null) {
                    remoteVideoTrack.removeSink(remoteVideoView);
                }
                remoteVideoView.release();
            }
            remoteVideoView = myView.findViewById(R.id.remote_gl_surface_view);
            minimize_activity = myView.findViewById(R.id.minimize_activity);
            end_screensharing = myView.findViewById(R.id.end_screensharing);
            screen_rotation = myView.findViewById(R.id.screen_rotation);

            bottom_view = myView.findViewById(R.id.bottom_view);
            top_Ofview = myView.findViewById(R.id.top_Ofview);
            without_stream_layout = myView.findViewById(R.id.without_stream_layout);
            reconnected_text = myView.findViewById(R.id.reconnected_text);

            // Same three-way status text as the small window: "Connecting" before a stream,
            // "Reconnecting" during an ICE outage, hidden otherwise.
            if (!isvideostreaming) {
                reconnected_text.setText(getString(R.string.Connecting));
                reconnected_text.setVisibility(View.VISIBLE);
            } else {
                if (isinDisconnected) {
                    reconnected_text.setText(getString(R.string.Reconnecting));
                    reconnected_text.setVisibility(View.VISIBLE);
                } else {
                    reconnected_text.setVisibility(View.GONE);
                }
            }
            minimize_activity.setOnClickListener(this);
            end_screensharing.setOnClickListener(this);
            screen_rotation.setOnClickListener(this);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                minimize_activity.setImageResource(R.drawable.ic_minimize);
                end_screensharing.setImageResource(R.drawable.ic_end);
                screen_rotation.setImageResource(R.drawable.ic_video_un_mute);
            } else {
                VectorDrawableCompat vectorDrawableminimize_activity = VectorDrawableCompat.
                        create(getResources(), R.drawable.ic_minimize, null);
                VectorDrawableCompat vectorDrawableend_screensharing = VectorDrawableCompat.
                        create(getResources(), R.drawable.ic_end, null);
                VectorDrawableCompat vectorDrawablescreen_rotation = VectorDrawableCompat.
                        create(getResources(), R.drawable.ic_video_un_mute, null);

                minimize_activity.setImageDrawable(vectorDrawableminimize_activity);
                end_screensharing.setImageDrawable(vectorDrawableend_screensharing);
                screen_rotation.setImageDrawable(vectorDrawablescreen_rotation);
            }
            top_Ofview.setVisibility(View.VISIBLE);
            bottom_view.setVisibility(View.VISIBLE);
            if (!LANDSCAPE) {
                top_Ofview.setVisibility(View.VISIBLE);
                bottom_view.setVisibility(View.VISIBLE);
            }
            // The name is shown only when it is non-blank and not the literal "null"; otherwise
            // the layout keeps its default text.
            if (caller_name != null && !caller_name.trim().isEmpty() && !caller_name.equals("null")) {
                callerName.setText(Helper.getInstance().captilizeText(caller_name));
            }
            marco.setBackgroundColor(ContextCompat.getColor(context, R.color.black));

            // The order matters: the renderer is prepared first, then start builds the factory,
            // initWebrtc builds the peer from it, and socketSignalCalling registers the listener
            // that feeds that peer.
            initVideos(state);
            // the peer connection is set up only once
            if (!start) {
                start = true;
                start();
                initWebrtc();
                socketSignalCalling();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the stream for later layouts, then on the main looper picks the first video track and
     * enables the first audio track. The full-screen view is the sink when in full screen or when
     * current_view is 1 or 3; otherwise the small renderer is, if present. Example: minimized,
     * current_view 2, so renderer.
     */
    private void gotRemoteStream(MediaStream stream) {
        try {
            remoteMediaStream = stream;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    if (remoteMediaStream.videoTracks.size() > 0) {
                        remoteVideoTrack = remoteMediaStream.videoTracks.get(0);
                        if (remoteMediaStream.audioTracks.size() > 0) {
                            remoteMediaStream.audioTracks.get(0).setEnabled(true);
                        }
                        remoteVideoTrack.setEnabled(true);
                        if (remoteVideoView != null) {
                            remoteVideoView.setVisibility(View.VISIBLE);
                        }
                        if (isFullscreen || current_view == 1 || current_view == 3) {
                            remoteVideoTrack.addSink(remoteVideoView);
                        } else {
                            if (renderer != null) {
                                remoteVideoTrack.addSink(renderer);
                            }
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After 2 s on a background thread sends 71 to the new-message and conversation handlers. If
     * the socket is connected, a viewer who is not calling requests permission from the sharer,
     * then the "sharing_signal" listener is registered; if the socket is down at this moment, no
     * listener is registered.
     */
    private void socketSignalCalling() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(2000);
                        Handler handler = HandlerHolder.newmessageUiHandler;
                        if (handler != null) {
                            handler.obtainMessage(71).sendToTarget();
                        }
                        if (HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(71).sendToTarget();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            if (mSocket != null && mSocket.connected()) {
                try {
                    if (!meCalling) {
                        JSONObject jsonObject1 = new JSONObject();
                        jsonObject1.put("permission", 1);
                        jsonObject1.put("user_id", shareUserId);
                        jsonObject1.put("logged_user", AppSocket.loginUserID);
                        mSocket.emit("screen_share_permission", jsonObject1);
                    }

                    mSocket.on("sharing_signal", new Emitter.Listener() {
                        @Override
                        public void call(Object... args) {
                            try {
                                JSONObject message = new JSONObject(args[0].toString());
                                // Incoming signals use a key built from the login id, the sharer
                                // id and a fixed suffix, while outgoing ones use
                                // Helper.getTheEncryptionSecretKey.
                                String secret_key = AppSocket.loginUserID + shareUserId + "YOUR_SIGNAL_SECRET_KEY";
                                String decrypted_Data = Helper.getInstance().cryptLibDecryptMessage(message.optString("data"), secret_key, 1, shareUserId, 0, "110");
                                JSONObject jsonObject = Helper.stringToJsonObject(decrypted_Data);

                                String type = jsonObject.getString("type");
                                is_permission_accept = true;
                                // Types "sdp", "answer" and "candidate" go to onOffer, onAnswer
                                // and addIceCandidate. Any other type is ignored, and any parse or
                                // decrypt failure is dropped silently. The listener runs on the
                                // socket's thread.
                                switch (type) {

                                    case "sdp":
                                        onOffer(jsonObject.getJSONObject("sdp"));
                                        break;
                                    case "answer":
                                        onAnswer(jsonObject.getJSONObject("answer"));
                                        break;
                                    case "candidate":
                                        JSONObject candidateObj = jsonObject.getJSONObject("candidate");
                                        onIceCandidateReceived(new IceCandidate(candidateObj.getString("sdpMid"), candidateObj.getInt("sdpMLineIndex"), candidateObj.getString("candidate")));
                                        break;
                                }

                            } catch (Exception e) {
                                e.getMessage();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.getMessage();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the candidate straight to localPeer; a null peer throws, and the signal listener's
     * catch drops the candidate.
     */
    public void onIceCandidateReceived(IceCandidate iceCandidate) {
        localPeer.addIceCandidate(iceCandidate);
    }

    /**
     * Only the "sdp" string of the payload is used; the type is always set to ANSWER, whatever the
     * payload says.
     */
    public void onAnswer(JSONObject sdp) {
        try {
            localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemoteDesc"),
                    new SessionDescription(SessionDescription.Type.ANSWER, sdp.getString("sdp")));
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Applies the remote offer, then creates an answer with empty constraints. On success it
     * becomes the local description and is sent encrypted as {type:"answer", answer:{type, sdp},
     * user_id} on "sharing_signal".
     */
    public void onOffer(final JSONObject sdp) {
        try {
            localPeer.setRemoteDescription(new CustomSdpObserver("localSetRemoteDesc"),
                    new SessionDescription(SessionDescription.Type.OFFER, sdp.getString("sdp")));
            localPeer.createAnswer(new CustomSdpObserver("localSetRemoteDesc") {
                @Override
                public void onCreateSuccess(SessionDescription sessionDescription) {
                    super.onCreateSuccess(sessionDescription);
                    localPeer.setLocalDescription(new CustomSdpObserver("localSetRemoteDesc"),
                            new SessionDescription(SessionDescription.Type.ANSWER, sessionDescription.description));
                    JSONObject message = new JSONObject();
                    try {
                        JSONObject payload = new JSONObject();
                        payload.put("type", sessionDescription.type.toString().toLowerCase());
                        payload.put("sdp", sessionDescription.description);
                        message.put("type", "answer");
                        message.put("answer", payload);
                        message.put("user_id", AppSocket.loginUserID);
                        String secret_key = Helper.getInstance().getTheEncryptionSecretKey(ScreenSharingService.this, AppSocket.loginUserID, shareUserId, 854125685, "YOUR_ENCRYPTION_STATIC_CODE");
                        String encrypted_Message = Helper.getInstance().cryptLibEncryptMessage(message.toString(), secret_key, 1, shareUserId);
                        JSONObject messageObj = new JSONObject();
                        messageObj.put("share_user_id", shareUserId);
                        messageObj.put("data", encrypted_Message);
                        mSocket.emit("sharing_signal", messageObj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, new MediaConstraints());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
