package com.torviro.troopim.NewCall;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.DummyActivity;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.IceCandidate;
import org.webrtc.VideoTrack;
import android.content.res.Configuration;
import android.webkit.WebView;
import androidx.recyclerview.widget.RecyclerView;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;
import android.telephony.TelephonyManager;
import io.socket.client.Ack;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import androidx.core.app.NotificationCompat;
import com.torviro.troopim.activity.chat.VideoCalling.CustomSdpObserver;
import com.torviro.troopim.receiver.CallHangUpReceiver;
import org.json.JSONException;
import org.webrtc.MediaConstraints;
import org.webrtc.SessionDescription;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.PlanTable;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import java.util.TimerTask;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import androidx.recyclerview.widget.LinearLayoutManager;
import com.torviro.troopim.CustomView.Flexbox.FlexboxLayoutManager;
import com.torviro.troopim.CustomView.ZoomableRelativeLayout;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.listner.RecyclerScrollListener;
import android.view.inputmethod.InputMethodManager;
import android.opengl.GLES20;
import android.os.Message;
import org.webrtc.EglBase;
import org.webrtc.VideoCapturer;
import org.webrtc.AudioSource;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import com.torviro.troopim.CustomView.CallPeerConnectionClass;
import com.torviro.troopim.activity.chat.VideoCalling.CustomPeerConnectionObserver;
import org.json.JSONArray;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.RendererCommon;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.os.IBinder;
import java.util.Comparator;


public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    public static String CALL_ID;
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    public static ArrayList<Contact> waitingList = new ArrayList<>();
    public static boolean isScreenShareVisible = false;

    public static boolean isJointlycodeVisible = false;
    public static String joinCodeUserId = "";
    public static boolean codeAvailable = false;
    public static boolean waitformore = false;
    MyStreamAdapter adapter;
    Context context;
    TextView remoteName;
    boolean isFullscreen = true, start = false;
    String stun_array_string, turn_array_string;
    Socket mSocket;
    PowerManager mPowerManager;
    AudioManager audioManager;
    boolean is_permission_accept = false;
    PowerManager.WakeLock mProximityLock, mWakeupLock;
    SharedPreferences sharedPreferences;
    View vFlotingView;
    int CALL_TYPE = Values.NewCallTypes.AUDIO_CALL;
    Timer timer, connect_timer;
    RelativeLayout twoUserView;
    UsersTable usersTable;
    ConversationTable conversationTable;
    AudioTrack localAudioTrack;
    VideoTrack localVideoTrack;
    Dialog videoRequestdialog = null;
    Dialog audioRequestdialog = null;
    List<Contact> usersList = new ArrayList<>();
    TextView internet_view;

    /**
     * Published as HandlerHolder.callerView. The socket, the receivers and the call's own screens
     * post these codes; payloads are the server's event objects.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject data = msg.obj instanceof JSONObject ? (JSONObject) msg.obj : null;
            switch (msg.what) {
                case 1:// the call ended
                    disconnect(false);
                    break;
                case 5:// logout
                case 6:// another call was answered: this one is left
                    if (HandlerHolder.callerView == this)
                        disconnect(true);
                    break;
                case 3:// network back
                    if (internet_view != null)
                        internet_view.setVisibility(View.GONE);
                    break;
                case 7:// network lost
                    if (internet_view != null)
                        internet_view.setVisibility(View.VISIBLE);
                    break;
                case 10:// socket reconnected
                    joinVideoCall();
                    break;
                case Values.VideoCall.HEDSET_PLUGEED:// wired headset plugged
                    setAudioManager(false, true);
                    break;
                case Values.VideoCall.HEDSET_UNPLUGEED:// wired headset unplugged
                case Values.BleToothHeadSetButtonClick.HEDSET_UNPLUGEED:// bluetooth not connected
                    setAudioManager(false, false);
                    break;
                case Values.BleToothHeadSetButtonClick.HEDSET_PLUGEED:// bluetooth connected
                    setAudioManager(true, false);
                    break;
                case Values.VideoCall.BACKBUTTON_PRESS:
                case Values.VideoCall.SYSTEM_DIALOG_REASON_HOME_KEY:
                case Values.VideoCall.SYSTEM_DIALOG_REASON_RECENT_APPS:
                    if (isFullscreen) {
                        click_count = click_count + 1;
                        minimize();
                    }
                    break;
                case Values.VideoCall.MAXIMIZE:// the participant screens closed
                case 16:// back from the screen-share conversation
                    if (!isFullscreen) {
                        maximize();
                    }
                    break;
                case 126:
                    if (data != null && data.optString("remote_user_id").equals(AppSocket.loginUserID)) {
                        disconnect(true);
                    }
                    break;
                case Values.VideoCall.CALL_HANG_UP:// hang up from the notification
                    disconnect(true);
                    break;
                case Values.VideoCall.MUTE_AUDIO:
                    if (data != null) visibleInvisibleMutedIcons(data, 1);
                    break;
                case Values.VideoCall.MUTE_VIDEO:
                    if (data != null) visibleInvisibleMutedIcons(data, 0);
                    break;
                case Values.VideoCall.HOST_MUTE_AUDIO:
                    if (data != null) hostMuteAudioOrVideo(data, 1);
                    break;
                case Values.VideoCall.HOST_MUTE_VIDEO:
                    if (data != null) hostMuteAudioOrVideo(data, 0);
                    break;
                case Values.VideoCall.CALL_MUTE_REQUEST:
                    if (data != null) {
                        if (data.optInt("type") == 1) openAudioRequest(data);
                        else openVideoRequest(data);
                    }
                    break;
                case Values.VideoCall.USER_VIDEO_STATUS_UPDATE:
                    if (data != null) updateTheUserVideoStatus(data);
                    break;
                case Values.VideoCall.CALL_STREAM_REQUEST:
                    if (data != null) updateTheCallTypeAndStream(data);
                    break;
                case Values.VideoCall.CALL_NEW_PARTICIPANT:
                    if (data != null) addNewParticipantAndUpdateTheView(data);
                    break;
                case Values.VideoCall.END_SCREEN_SHARE:
                    removeTheScrennShareView();
                    break;
                case Values.VideoCall.CALL_REMOVE_USER:
                    removeTheUser(data, true);
                    break;
                case Values.VideoCall.CALL_LEAVE_USER:
                    removeTheUser(data, false);
                    break;
                case Values.VideoCall.REQUEST_JOIN_CALL:
                    if (data != null) updateTheJoinCall(data);
                    break;
                case Values.VideoCall.JOIN_CALL_PERMISSION:
                    updateTheJoinCallUser(data);
                    break;
                case Values.VideoCall.USER_STATUS_UPDATE:
                    if (data != null) updateTheUserCallStatus(data);
                    break;
                case Values.VideoCall.HOST_UPDATE:
                    if (data != null) updateTheHost(data);
                    break;
                case Values.VideoCall.JOINTLY_CODE_CLOSE:
                    removeTheJointlyCode();
                    break;
                case 1177:
                    if (data != null) onSignals(data);
                    break;
                case 11:// a user joined the call
                    if (data != null) updateTheUserCallStatus(data);
                    break;
                case 600004:// a participant asks for this user's audio (3) or video (2)
                    if (data != null && data.optInt("call_type") == Values.NewCallTypes.AUDIO_CALL) openAudioRequest(data);
                    else if (data != null && data.optInt("call_type") == Values.NewCallTypes.VIDEO_CALL) openVideoRequest(data);
                    break;
                case Values.VideoCall.STREAM_REQUEST_PERMISSION:// the answer to this user's stream request: granted, the stream is added
                    if (data != null && data.optInt("permission") == Values.NewCallPermissions.ACCEPT) updateTheCallTypeAndStream(data);
                    break;
                case 600006:// a participant's screen share or jointly code ended
                    data = ((Object[]) msg.obj)[0] instanceof JSONObject ? (JSONObject) ((Object[]) msg.obj)[0] : null;
                    if (data != null && data.optInt("call_type") == Values.NewCallTypes.SCREEN_SHARE) removeTheScrennShareView();
                    else if (data != null && data.optInt("call_type") == Values.NewCallTypes.JOINT_CODE) removeTheJointlyCode();
                    break;
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        context = this;
        isScreenShareVisible = false;
        isJointlycodeVisible = false;
        joinCodeUserId = "";
        codeAvailable = false;
        waitformore = false;
        CALL_ID = "";
        if (HandlerHolder.notificationReceiverService != null)
            HandlerHolder.notificationReceiverService.obtainMessage(1).sendToTarget();
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(context);
        }
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(context);
        }
        if (Helper.getInstance().isMyServiceRunning(NewCallerPreview.class, this)) {
            Intent stopIntent = new Intent(this, NewCallerPreview.class);
            stopService(stopIntent);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
        }
        createForeGroundService();
        mSocket = ((AppSocket) getApplication()).getSocketOn();
        if (mSocket == null) {
            mSocket = getSocket();
        }
        if (HandlerHolder.mainActivityUiHandler == null) {
            Navigation.getInstance().home(context, 0, false);
        }
        stun_array_string = sharedPreferences.getString("stun_url_list", "");
        turn_array_string = sharedPreferences.getString("turn_url_list", "");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null)
            audioManager.setMode(AudioManager.MODE_NORMAL);
        mPowerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mProximityLock = mPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "CHESS");
        mProximityLock.setReferenceCounted(false);
        mWakeupLock = mPowerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "CHESS");
        mWakeupLock.setReferenceCounted(false);
        Helper.isInCall = true;
        getBundleData(intent);
        HandlerHolder.callerView = uiHandler;
        if (audioManager != null) {
            if (Helper.bluetoothDeviceConnected && Helper.blueToothOn) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                audioManager.setMicrophoneMute(false);
                audioManager.setSpeakerphoneOn(false);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(3000);
                            audioManager.startBluetoothSco();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
            } else {
                if (audioManager.isWiredHeadsetOn()) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.setSpeakerphoneOn(false);
                } else {

                    if (CALL_TYPE == Values.NewCallTypes.AUDIO_CALL || CALL_TYPE == Values.NewCallTypes.SCREEN_SHARE) {
                        //setting audio
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(false);
                    } else {
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(true);
                    }

                }
                audioManager.setMicrophoneMute(false);
                audioManager.stopBluetoothSco();
            }
        }
        if (!Helper.getInstance().isActivityRunning(DummyActivity.class, this)) {
            Navigation.getInstance().openDummyActivity(context);
        }
        getHeightAndWidth();
        timer = new Timer();
        connect_timer = new Timer();
        vFlotingView = inflateView(1);
        return START_STICKY;
    }

    private Socket getSocket() {
        try {
            if (HandlerHolder.mainActivityUiHandler != null && AppSocket.mSocket != null) {
                mSocket = AppSocket.mSocket;
            } else {
                if (HandlerHolder.backgroundservice != null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        mSocket = BackgroundServiceForOreo.getSocketon();
                    } else {
                        mSocket = SocketService.getSocketOn();
                    }
                }
            }
            if (mSocket != null) {
                if (!mSocket.connected()) {
                    mSocket.connect();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSocket;
    }

    private void intializeOn() {
        mSocket.on("call_signal", new Emitter.Listener() {
            @Override
            public void call(Object... args) {
                try {
                    onSignals((JSONObject) args[0]);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void onSignals(JSONObject js) {
        try {
            String key = js.optString("from") + AppSocket.loginUserID + "SINGLE_CHAT_KEY_PLACEHOLDER";
            String message = Helper.getInstance().cryptLibDecryptMessage(js.optString("data"), key, 1, js.optString("from"), 0, "");
            JSONObject jobj = Helper.stringToJsonObject(message);
            String type = jobj.getString("type");
            is_permission_accept = true;
            switch (type) {
                case "offer":
                    onOffer(jobj.getJSONObject("offer"), getSocketId(CALL_ID, AppSocket.loginUserID, js.optString("from")), js.optString("from"), jobj.optInt("stream_type"));
                    break;
                case "answer":
                    onAnswer(jobj.getJSONObject("answer"), getSocketId(CALL_ID, AppSocket.loginUserID, js.optString("from")), js.optString("from"), jobj.optInt("stream_type"));
                    break;
                case "candidate":
                    JSONObject candidate = jobj.getJSONObject("candidate");
                    onIceCandidateReceived(new IceCandidate(candidate.getString("sdpMid"), candidate.getInt("sdpMLineIndex"), candidate.getString("candidate")), getSocketId(CALL_ID, AppSocket.loginUserID, js.optString("from")), js.optString("from"), jobj.optInt("stream_type"));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void removeTheJointlyCode() {
        isJointlycodeVisible = false;
        if (isFullscreen) {
            callTheView();
        }

    }


    private void updateTheJoinCallUser(JSONObject object) {
        if (waitingList != null && waitingList.size() > 0) {
            if (object != null) {
                for (int i = 0; i < waitingList.size(); i++) {
                    if (waitingList.get(i).getUserId().equals(object.optString("user_id"))) {
                        waitingList.remove(i);
                    }
                }
            }
        }
        if (HandlerHolder.callpartcipantlist != null)
            HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.JOIN_CALL_PERMISSION).sendToTarget();
    }

    private void updateTheHost(JSONObject object) {
        try {
            String userId = object.optString("user_id");
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    if (partcipantList.get(i).getUserId().equals(object.optString("user_id"))) {
                        partcipantList.get(i).setIsHost(object.optInt("is_host") == 1 ? true : false);
                        partcipantList.get(i).setHost(object.optInt("is_host"));
                    }
                }
            }
            if (isFullscreen) {
                if (!isScreenShareVisible && !isJointlycodeVisible
                        && (twoUserView == null || twoUserView.getVisibility() == View.VISIBLE)) {
                    if (twoUserView != null && twoUserView.getVisibility() == View.VISIBLE) {
                        if (!userId.equals(AppSocket.loginUserID)) {
                            Drawable img = context.getResources().getDrawable(R.drawable.ic_host_icon);
                            if (object.optInt("is_host") == 1) {
                                remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                            } else {
                                remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                            }
                        }
                    }
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null && usersList != null && usersList.size() > 0) {
                                for (int i = 0; i < usersList.size(); i++) {
                                    if (usersList.get(i).getUserId().equals(object.optString("user_id"))) {
                                        usersList.get(i).setIsHost(object.optInt("is_host") == 1 ? true : false);
                                        usersList.get(i).setHost(object.optInt("is_host"));
                                        usersList.set(i, usersList.get(i));
                                        if (adapter != null) {
                                            adapter.notifyItemChanged(i, usersList.get(i));
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    });
                }
            }
            if (HandlerHolder.callpartcipantlist != null)
                HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.HOST_UPDATE, object).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void openAudioRequest(JSONObject js) {
        if (localAudioTrack != null && localAudioTrack.enabled()) {
            return;
        }
        View dialogView = View.inflate(this, R.layout.dialog_ummutevideo_reuest, null);
        audioRequestdialog = new Dialog(getApplicationContext());
        audioRequestdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        audioRequestdialog.setCancelable(true);
        audioRequestdialog.setContentView(dialogView);
        DisplayMetrics displayMetrics = NewCallService.this.getDeviceMetrics(context);
        double deviceWidth = displayMetrics.widthPixels;
        int dialogWidth90Percent = (int) (deviceWidth * 0.9);
        audioRequestdialog.getWindow().getAttributes().width = dialogWidth90Percent;
        audioRequestdialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        audioRequestdialog.getWindow().setType(type);
        TextView tvRequestType = (TextView) audioRequestdialog.findViewById(R.id.tvRequestTypeText);
        ImageView ivCancel = (ImageView) audioRequestdialog.findViewById(R.id.iv_Cancel);
        ImageView ivAccept = (ImageView) audioRequestdialog.findViewById(R.id.iv_Accept);
        ImageView ivLogo = (ImageView) audioRequestdialog.findViewById(R.id.ivLogoView);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            VectorDrawableCompat mVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.troopgrit, null);
            VectorDrawableCompat mVectorIvCancel = VectorDrawableCompat.create(getResources(), R.drawable.ic_burnout_cancel_red, null);
            VectorDrawableCompat mVectorIvAccept = VectorDrawableCompat.create(getResources(), R.drawable.ic_burnout_accept_big, null);

            ivLogo.setImageDrawable(mVectorDrawable);
            ivCancel.setImageDrawable(mVectorIvCancel);
            ivAccept.setImageDrawable(mVectorIvAccept);
        } else {
            ivLogo.setImageResource(R.drawable.troopgrit);
            ivCancel.setImageResource(R.drawable.ic_burnout_cancel_red);
            ivAccept.setImageResource(R.drawable.ic_burnout_accept_big);
        }
        tvRequestType.setText(getString(R.string.Host_is_requesting_you_to_unmute_your_audio));
        tvRequestType.setTextColor(ContextCompat.getColor(this, R.color.white_color));

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                audioRequestdialog.dismiss();
            }
        });
        ivAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteTheAudio(false);
                if (HandlerHolder.callpartcipantlist != null)
                    try {
                        JSONObject js = new JSONObject();
                        js.put("audio_muted", 0);
                        js.put("user_id", AppSocket.loginUserID);
                        HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.MUTE_AUDIO, js).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                audioRequestdialog.dismiss();

            }
        });
        audioRequestdialog.show();
    }

    private void openVideoRequest(JSONObject js) {
        if (localVideoTrack != null && localVideoTrack.enabled()) {
            return;
        }
        View dialogView = View.inflate(this, R.layout.dialogummutevideoreuest, null);
        videoRequestdialog = new Dialog(getApplicationContext());
        videoRequestdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        videoRequestdialog.setCancelable(true);
        videoRequestdialog.setContentView(dialogView);
        videoRequestdialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics displayMetrics = NewCallService.this.getDeviceMetrics(context);
        double deviceWidth = displayMetrics.widthPixels;
        int dialogWidth90Percent = (int) (deviceWidth * 0.9);
        videoRequestdialog.getWindow().getAttributes().width = dialogWidth90Percent;
        int type;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        videoRequestdialog.getWindow().setType(type);
        TextView tvRequestType = (TextView) videoRequestdialog.findViewById(R.id.tvRequestTypeText);
        ImageView ivCancel = (ImageView) videoRequestdialog.findViewById(R.id.iv_Cancel);
        ImageView ivAccept = (ImageView) videoRequestdialog.findViewById(R.id.iv_Accept);
        ImageView ivLogo = (ImageView) videoRequestdialog.findViewById(R.id.ivLogoView);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            VectorDrawableCompat mVectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.troopgrit, null);
            VectorDrawableCompat mVectorIvCancel = VectorDrawableCompat.create(getResources(), R.drawable.ic_burnout_cancel_red, null);
            VectorDrawableCompat mVectorIvAccept = VectorDrawableCompat.create(getResources(), R.drawable.ic_burnout_accept_big, null);
            ivLogo.setImageDrawable(mVectorDrawable);
            ivCancel.setImageDrawable(mVectorIvCancel);
            ivAccept.setImageDrawable(mVectorIvAccept);
        } else {
            ivLogo.setImageResource(R.drawable.troopgrit);
            ivCancel.setImageResource(R.drawable.ic_burnout_cancel_red);
            ivAccept.setImageResource(R.drawable.ic_burnout_accept_big);
        }
        tvRequestType.setText(getString(R.string.Host_is_requesting_you_to_unmute_your_video));
        tvRequestType.setTextColor(ContextCompat.getColor(this, R.color.white_color));

        ivCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                videoRequestdialog.dismiss();
            }
        });
        ivAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                muteTheVideo(false);
                if (HandlerHolder.callpartcipantlist != null)
                    try {
                        JSONObject js = new JSONObject();
                        js.put("video_muted", 0);
                        js.put("user_id", AppSocket.loginUserID);
                        HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.MUTE_VIDEO, js).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                videoRequestdialog.dismiss();
            }
        });
        videoRequestdialog.show();
    }

    private void updateTheUserCallStatus(JSONObject jsobj) {
        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getUserId().equals(jsobj.optString("user_id"))) {
                    partcipantList.get(i).setCallStatus(jsobj.optInt("status"));
                    break;
                }
            }
        }
        if (HandlerHolder.callpartcipantlist != null)
            HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.USER_STATUS_UPDATE, jsobj).sendToTarget();
    }

    private void updateTheJoinCall(JSONObject jsobj) {
        boolean isWaiting = false;
        Contact user = null;
        if (waitingList != null && waitingList.size() > 0) {
            for (int i = 0; i < waitingList.size(); i++) {
                if (waitingList.get(i).getUserId().equals(jsobj.optString("user_id"))) {
                    isWaiting = true;
                    break;
                }
            }
        }
        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getUserId().equals(jsobj.optString("user_id"))) {
                    user = partcipantList.get(i);
                    partcipantList.remove(i);
                    break;
                }
            }
        }
        if (!isWaiting) {
            if (jsobj != null) {
                String userId = jsobj.optString("user_id");
                if (user == null) {
                    user = usersTable.getProfile(userId);
                }
                if (user != null) {
                    waitingList.add(user);
                }
            }
        }
        if (HandlerHolder.callpartcipantlist != null)
            HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.REQUEST_JOIN_CALL).sendToTarget();
    }
    RelativeLayout rlWithoutScreenShare,rlWithScreenShare;
    WebView jointCodeWebView;
    RecyclerView rvListOfSurfacesList;
    TextView screenShareUserName;
    ImageView ivExpandView;
    private MediaStream localMediaStream;
    JSONObject streamingObject = new JSONObject();
    public JSONObject peerconnectionObject = new JSONObject();


    //SCREENSHAREVIEW
    SurfaceViewRenderer screenShareSurface ;

    /**
     * Renderers keyed by user id. videoRender holds the main views and adapterVideoRender the list
     * tiles.
     */
    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();
    /**
     * Reset to 0 every time the tile list is rebuilt.
     */
    int updateCount = 0;
    JSONObject initObject = new JSONObject();


    /**
     * Tears down everything held for one user. Null data does nothing. If the user is the
     * logged-in user, the whole service closes instead. callRemoved true drops the participant and
     * sends message 139; false keeps the participant as a non-host with call status 4 and sends
     * 148.
     */
    private synchronized void removeTheUser(JSONObject data, boolean callRemoved) {
        boolean isScrennShareRemoved = false;
        if (data != null && data.optString("user_id").equals(AppSocket.loginUserID)) {
            closeTheService();
        } else {
            if (data != null) {
                // If the departing user owned the jointly-code view, its flag and owner id are
                // reset.
                if (!(joinCodeUserId == null) && !joinCodeUserId.trim().isEmpty() && joinCodeUserId.equals(data.optString("user_id"))) {
                    isJointlycodeVisible = false;
                    joinCodeUserId = "";
                }
                // Every value in peerconnectionObject must be a JSONObject with a "toid" user id.
                // Key "1" holds the camera PeerConnection and key "2" the screen-share one. Only
                // the first matching socket entry is closed, because of the break.
                Iterator<String> peerConnectionIterator = peerconnectionObject.keys();
                while (peerConnectionIterator.hasNext()) {
                    String socketId = peerConnectionIterator.next();
                    if (peerconnectionObject.optJSONObject(socketId).optString("toid").equals(data.optString("user_id"))) {
                        if (peerconnectionObject.optJSONObject(socketId).opt(String.valueOf(2)) != null) {
                            isScrennShareRemoved = true;
                            isScreenShareVisible = false;

                            // The label is cleared by a post to the main looper, so it changes
                            // after this method returns. This method itself can run off the main
                            // thread.
                            new Handler(Looper.getMainLooper())
                                    .post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (screenShareUserName != null) {
                                                screenShareUserName.setText("");
                                            }
                                        }
                                    });
                            PeerConnection peerScreenSchare = (PeerConnection) peerconnectionObject.optJSONObject(socketId).opt(String.valueOf(2));
                            if (!(peerScreenSchare == null)) {
                                // Closing is skipped once signaling is already CLOSED, so a
                                // connection is never closed twice.
                                if (!peerScreenSchare.signalingState().name().trim().toLowerCase().equals("closed")) {
                                    peerScreenSchare.close();
                                }
                            }
                        }
                        if (peerconnectionObject.optJSONObject(socketId).opt(String.valueOf(1)) != null) {
                            PeerConnection peerCamera = (PeerConnection) peerconnectionObject.optJSONObject(socketId).opt(String.valueOf(1));
                            if (!(peerCamera == null)) {
                                if (!peerCamera.signalingState().name().trim().toLowerCase().equals("closed")) {
                                    peerCamera.close();
                                }
                            }
                        }
                        break;
                    }
                }
                // The entry is removed in a second pass, after the connections are closed. The
                // break right after remove keeps the keys() iterator from advancing over a changed
                // map. Only the first entry whose "toid" matches is removed.
                peerConnectionIterator = peerconnectionObject.keys();
                while (peerConnectionIterator.hasNext()) {
                    String socketId = peerConnectionIterator.next();
                    if (peerconnectionObject.optJSONObject(socketId).optString("toid").equals(data.optString("user_id"))) {
                        peerconnectionObject.remove(socketId);
                        break;
                    }
                }

                // If the departing user owned the screen share, any other peer entry that still
                // holds a key "2" connection turns the screen-share flag back on. With no such
                // entry it stays false.
                if (!isScreenShareVisible) {
                    if (isScrennShareRemoved) {
                        Iterator<String> peerConnectionIterator1 = peerconnectionObject.keys();
                        while (peerConnectionIterator1.hasNext()) {
                            String socketId = peerConnectionIterator1.next();
                            if (peerconnectionObject.optJSONObject(socketId).opt(String.valueOf(2)) != null) {
                                isScreenShareVisible = true;
                                break;
                            }
                        }
                    }
                }

                // Ending the loop right after the removal keeps the index from moving past a
                // shifted element.
                if (partcipantList != null && partcipantList.size() > 0) {
                    for (int p = 0; p < partcipantList.size(); p++) {
                        if (partcipantList.get(p).getUserId().equals(data.optString("user_id"))) {
                            if (callRemoved) {
                                partcipantList.remove(p);
                            } else {
                                partcipantList.get(p).setIsHost(false);
                                partcipantList.get(p).setCallStatus(4);
                            }
                            break;
                        }
                    }
                }


                // Each video track drops its renderer as a sink before the renderer is released,
                // so no frames reach a released surface. Key "1" is the camera stream and key "2"
                // the screen-share stream, both keyed by user id.
                if (!(streamingObject == null)) {
                    if (streamingObject.has(data.optString("user_id"))) {
                        // remove the left user's video sinks
                        if (streamingObject.optJSONObject(data.optString("user_id")).opt(String.valueOf(1)) != null) {
                            MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(data.optString("user_id")).opt(String.valueOf(1));
                            if (mediaStream != null && mediaStream.videoTracks.size() > 0) {
                                if (videoRender.get(data.optString("user_id")) != null) {
                                    if (!(mediaStream.videoTracks.get(0) == null)) {
                                        mediaStream.videoTracks.get(0).removeSink(videoRender.get(data.optString("user_id")));
                                        videoRender.get(data.optString("user_id")).release();
                                        videoRender.remove(data.optString("user_id"));
                                    }
                                }
                                if (adapterVideoRender.get(data.optString("user_id")) != null) {
                                    mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(data.optString("user_id")));
                                    adapterVideoRender.get(data.optString("user_id")).release();
                                    adapterVideoRender.remove(data.optString("user_id"));
                                    // The user's initObject entry is dropped together with its
                                    // tile renderer.
                                    if (!(initObject == null)) {
                                        if (initObject.has(data.optString("user_id"))) {
                                            initObject.remove(data.optString("user_id"));
                                        }
                                    }
                                }
                            }

                        }
                        if (streamingObject.optJSONObject(data.optString("user_id")).opt(String.valueOf(2)) != null) {
                            MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(data.optString("user_id")).opt(String.valueOf(2));
                            if (mediaStream != null && mediaStream.videoTracks.size() > 0) {
                                if (videoRender.get(data.optString("user_id")) != null) {
                                    if (!(mediaStream.videoTracks.get(0) == null)) {
                                        mediaStream.videoTracks.get(0).removeSink(videoRender.get(data.optString("user_id")));
                                        videoRender.get(data.optString("user_id")).release();
                                    }
                                }
                                if (adapterVideoRender.get(data.optString("user_id")) != null) {
                                    mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(data.optString("user_id")));
                                    adapterVideoRender.get(data.optString("user_id")).release();
                                }
                                if (!(initObject == null)) {
                                    if (initObject.has(data.optString("user_id"))) {
                                        initObject.remove(data.optString("user_id"));
                                    }
                                }
                            }
                        }
                        // The user's streaming entry goes only after both streams have had their
                        // sinks detached.
                        streamingObject.remove(data.optString("user_id"));
                    }
                }

                // Runs after the participant list is updated, so the departing user no longer
                // counts as status 1 in the recount.
                userRemoved(data.optString("user_id"));


                // The participant-list messages go out only while that handler is registered.
                if (HandlerHolder.callpartcipantlist != null) {
                    if (callRemoved) {
                        HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.CALL_REMOVE_USER, data).sendToTarget();
                    } else {
                        HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.CALL_LEAVE_USER, data).sendToTarget();
                    }
                }

            }
        }
    }

    /**
     * Counts participants with call status 1 and picks a refresh path. A count below 2, or exactly
     * 2, redraws through callTheView. That happens only in fullscreen with the floating view
     * attached. Above 2 the tile list is rebuilt on the main thread. Example: statuses [1,1,1,4]
     * give count 3, so the adapter path runs.
     */
    public void userRemoved(String id) {
        int count = 0;

        if (partcipantList != null && partcipantList.size() > 0) {
            for (int p = 0; p < partcipantList.size(); p++) {
                if (partcipantList.get(p).getCallStatus() == 1) {
                    count = count + 1;
                }
            }
        }
        if (partcipantList != null && partcipantList.size() > 0) {
            if (count < 2) {
                if (isFullscreen) {
                    if (vFlotingView != null) {
                        if (vFlotingView.isAttachedToWindow()) {
                            callTheView();
                        }
                    }
                }
            } else if (count == 2) {
                if (isFullscreen) {
                    if (vFlotingView != null) {
                        if (vFlotingView.isAttachedToWindow()) {
                            callTheView();
                        }
                    }
                }
            } else {
                if (isFullscreen) {
                    new Handler(Looper.getMainLooper())
                            .post(new Runnable() {
                                @Override
                                public void run() {
                                    if (adapter != null) {
                                        // localCount is the list size before it is cleared. The
                                        // list is refilled only when it held entries. A
                                        // participant qualifies with status 1 and audio or video
                                        // added. An empty usersList stays empty here.
                                        int localCount = 0;
                                        if (usersList != null && usersList.size() > 0) {
                                            localCount = usersList.size();
                                            usersList.clear();
                                            // initObject is always replaced with an empty object,
                                            // dropping every per-user entry along with the cleared
                                            // users list.
                                            if (initObject == null) {
                                                initObject = new JSONObject();
                                            } else {
                                                initObject = new JSONObject();
                                            }
                                            updateCount = 0;
                                            if (videoRender != null && videoRender.size() > 0) {
                                                for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                                    if (videoRender.get(entry.getKey()) != null) {
                                                        videoRender.get(entry.getKey()).release();
                                                    }
                                                }
                                            }
                                            if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                                for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                                    if (adapterVideoRender.get(entry.getKey()) != null) {
                                                        adapterVideoRender.get(entry.getKey()).release();
                                                    }
                                                }
                                            }
                                            adapter.notifyDataSetChanged();

                                        }
                                            if (localCount > 0) {
                                                for (int i = 0; i < partcipantList.size(); i++) {
                                                    if (partcipantList.get(i).getCallStatus() == 1) {
                                                        if (partcipantList.get(i).getVideoAdded() || partcipantList.get(i).getAudioAdded()) {
                                                            usersList.add(partcipantList.get(i));
                                                        }
                                                    }
                                                }
                                                adapter.notifyDataSetChanged();
                                            } else if (localCount != 0) {
                                                for (int i = 0; i < usersList.size(); i++) {
                                                    if (usersList.get(i).getUserId().equals(id)) {
                                                         usersList.remove(i);
                                                         adapter.notifyItemRemoved(i);
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                }
                            });

                }
            }
        }
    }

    /**
     * Adds the "participants" object to the list and forwards it as message 137 when the
     * participant-list handler is set. A missing key passes null to both.
     */
    private void addNewParticipantAndUpdateTheView(JSONObject object) {
        JSONObject participantObject = object.optJSONObject("participants");
        addPartcipantList(participantObject, true);
        if (HandlerHolder.callpartcipantlist != null) {
            HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.CALL_NEW_PARTICIPANT, participantObject).sendToTarget();
        }
    }

    /**
     * Stores the new call type and reacts based on whether a screen share is showing. Values used
     * are 1 for starting a screen share, 2 for camera video, 3 for audio and 4 for the
     * jointly-code view. A missing "call_type" reads as 0, which sets CALL_TYPE to 0 and matches
     * no branch.
     */
    private void updateTheCallTypeAndStream(JSONObject object) {
        CALL_TYPE = object.optInt("call_type");
        if (isScreenShareVisible) {
            if (object.optInt("call_type") == Values.NewCallTypes.AUDIO_CALL) {
                if (partcipantList != null && partcipantList.size() > 0) {
                    for (int p = 0; p < partcipantList.size(); p++) {
                        if (partcipantList.get(p).getUserId().equals(object.optString("user_id"))) {
                            partcipantList.get(p).setAudioAdded(true);
                            partcipantList.get(p).setAudioisMuted(false);
                            break;
                        }
                    }
                }
                // The local user, if audio is not yet added, is marked as having audio but muted,
                // and the bottom controls are refreshed. Nothing changes when audio was already
                // added.
                if (partcipantList != null && partcipantList.size() > 0) {
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                            if (!partcipantList.get(i).getAudioAdded()) {
                                partcipantList.get(i).setAudioisMuted(true);
                                partcipantList.get(i).setAudioAdded(true);
                                updateTheBottomViews();
                                break;
                            }
                        }
                    }
                }
                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, object.optString("user_id")), object.optString("user_id"), 1);
            } else if (object.optInt("call_type") == Values.NewCallTypes.VIDEO_CALL) {
                if (partcipantList != null && partcipantList.size() > 0) {
                    for (int p = 0; p < partcipantList.size(); p++) {
                        if (partcipantList.get(p).getUserId().equals(object.optString("user_id"))) {
                            partcipantList.get(p).setVideoAdded(true);
                            partcipantList.get(p).setAudioisMuted(false);
                            partcipantList.get(p).setVideoisMuted(false);
                            break;
                        }
                    }
                }
                if (partcipantList != null && partcipantList.size() > 0) {
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                            if (!partcipantList.get(i).getAudioAdded()) {
                                partcipantList.get(i).setAudioisMuted(true);
                                partcipantList.get(i).setAudioAdded(true);
                                updateTheBottomViews();
                                break;
                            }
                        }
                    }
                }
                // The user's existing camera connection is closed and its key "1" removed before
                // initWebrtc builds a new one of type 1. Only the inner object changes, so the
                // outer iterator stays valid.
                Iterator<String> peerConnectionIterator = peerconnectionObject.keys();
                while (peerConnectionIterator.hasNext()) {
                    String socketId = peerConnectionIterator.next();
                    if (peerconnectionObject.optJSONObject(socketId).has(String.valueOf(1))) {
                        if (!(peerconnectionObject.optJSONObject(socketId).opt(String.valueOf(1)) == null)) {
                            if (peerconnectionObject.optJSONObject(socketId).optString("toid").equals(object.optString("user_id"))) {
                                PeerConnection peerCamera = (PeerConnection) peerconnectionObject.optJSONObject(socketId).opt(String.valueOf(1));
                                if (!(peerCamera == null)) {
                                    if (!peerCamera.signalingState().name().trim().toLowerCase().equals("closed")) {
                                        peerCamera.close();
                                    }
                                }
                                peerconnectionObject.optJSONObject(socketId).remove(String.valueOf(1));
                                break;
                            }
                        }
                    }
                }
                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, object.optString("user_id")), object.optString("user_id"), 1);
            } else if (object.optInt("call_type") == Values.NewCallTypes.JOINT_CODE) {
                isJointlycodeVisible = true;
                isScreenShareVisible = false;
                joinCodeUserId = object.optString("user_id");
                if (AppSocket.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (ivExpandView != null) {
                        ivExpandView.setVisibility(View.VISIBLE);
                    }
                }
                removeTheScrennShareView();
            }
        } else {
            if (object.optInt("call_type") == Values.NewCallTypes.JOINT_CODE) {
                isJointlycodeVisible = true;
                isScreenShareVisible = false;
                joinCodeUserId = object.optString("user_id");
                callTheView();
            } else if (object.optInt("call_type") == Values.NewCallTypes.SCREEN_SHARE) {
                // Starting a screen share clears both code flags. It then opens a type 2
                // connection to the sharing user before the screen-share view is set up.
                codeAvailable = false;
                isJointlycodeVisible = false;
                isScreenShareVisible = true;
                if (AppSocket.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (ivExpandView != null) {
                        ivExpandView.setVisibility(View.VISIBLE);
                    }
                }
                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, object.optString("user_id")), object.optString("user_id"), 2);
                if (isJointlycodeVisible) {
                    if (jointCodeWebView != null) {
                        if (jointCodeWebView.getVisibility() == View.VISIBLE) {
                            jointCodeWebView.setVisibility(View.GONE);
                        }
                    }
                }
                setTheScreenShareView(object.optString("user_id"));
            }
        }
    }

    /**
     * All view changes run posted to the main thread. The surface list and the screen-share layout
     * are shown and the plain layout is hidden. The tile list is then rebuilt.
     */
    private void hideTheNormalView(String id) {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (rvListOfSurfacesList != null) {
                            if (!(rvListOfSurfacesList.getVisibility() == View.VISIBLE)) {
                                rvListOfSurfacesList.setVisibility(View.VISIBLE);
                            }
                        }
                        if (rlWithoutScreenShare != null) {
                            if (rlWithoutScreenShare.getVisibility() == View.VISIBLE) {
                                rlWithoutScreenShare.setVisibility(View.GONE);
                            }
                        }
                        if (rlWithScreenShare != null) {
                            if (!(rlWithScreenShare.getVisibility() == View.VISIBLE)) {
                                rlWithScreenShare.setVisibility(View.VISIBLE);
                            }
                        }

                        // A null participant list fails this test and takes the larger-call
                        // branch.
                        if (partcipantList != null && partcipantList.size() <= 2) {
                            if (!id.equals(AppSocket.loginUserID)) {
                                // With two or fewer participants and a remote id, localMediaStream
                                // must already be set here. Having both a video and an audio track
                                // rebuilds the adapter; otherwise setTheAdapter(false) runs.
                                if (!(localMediaStream.videoTracks.size() == 0) && !(localMediaStream.audioTracks.size() == 0)) {
                                    if (usersList != null) {
                                        if (usersList.size() > 0) {
                                            usersList.clear();
                                            if (initObject == null) {
                                                initObject = new JSONObject();
                                            } else {
                                                initObject = new JSONObject();
                                            }
                                        }
                                    }
                                    if (videoRender != null && videoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                            if (videoRender.get(entry.getKey()) != null) {
                                                videoRender.get(entry.getKey()).release();
                                            }
                                        }
                                    }
                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                            if (adapterVideoRender.get(entry.getKey()) != null) {
                                                adapterVideoRender.get(entry.getKey()).release();
                                            }
                                        }
                                    }
                                    updateCount = 0;
                                    updateTheAdapter();
                                } else {
                                    setTheAdapter(false);
                                }
                            } else {
                                if (adapter != null) {
                                    if (usersList != null) {
                                        if (usersList.size() > 0) {
                                            usersList.clear();
                                            if (initObject == null) {
                                                initObject = new JSONObject();
                                            } else {
                                                initObject = new JSONObject();
                                            }
                                        }
                                    }
                                    if (videoRender != null && videoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                            if (videoRender.get(entry.getKey()) != null) {
                                                videoRender.get(entry.getKey()).release();
                                            }
                                        }
                                    }
                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                            if (adapterVideoRender.get(entry.getKey()) != null) {
                                                adapterVideoRender.get(entry.getKey()).release();
                                            }
                                        }
                                    }
                                    updateCount = 0;
                                    updateTheAdapter();
                                }
                            }
                        } else {
                            if (adapter != null) {
                                if (usersList != null) {
                                    if (usersList.size() > 0) {
                                        usersList.clear();
                                        if (initObject == null) {
                                            initObject = new JSONObject();
                                        } else {
                                            initObject = new JSONObject();
                                        }
                                    }
                                }
                                if (videoRender != null && videoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                        if (videoRender.get(entry.getKey()) != null) {
                                            videoRender.get(entry.getKey()).release();
                                        }
                                    }
                                }
                                if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                        if (adapterVideoRender.get(entry.getKey()) != null) {
                                            adapterVideoRender.get(entry.getKey()).release();
                                        }
                                    }
                                }
                                updateCount = 0;
                                updateTheAdapter();
                            }
                        }
                    }
                });
    }

    /**
     * Runs on the main thread. The screen-share renderer is released, cleared and hidden only
     * while visible, and the jointly-code web view is shown.
     */
    private void hideTheScreenShareView() {
        new Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        if (screenShareSurface != null) {
                            if (screenShareSurface.getVisibility() == View.VISIBLE) {
                                screenShareSurface.release();
                                screenShareSurface.clearImage();
                                screenShareSurface.setVisibility(View.GONE);
                            }
                        }
                        if (jointCodeWebView != null) {
                            if (!(jointCodeWebView.getVisibility() == View.VISIBLE)) {
                                jointCodeWebView.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
    }

    boolean isaudioEnabled = true;

    RelativeLayout rlRemoteImageLoader;

    SurfaceViewRenderer remoteUserSurface;

    int count = 0;

    // Audio mute and speaker
    ImageView ivAudioMute, ivSpeaker;

    /**
     * Update the video status of a remote user when they turn their video on or off.
     */
    private void updateTheUserVideoStatus(JSONObject jsonObject) {
        try {
            if (partcipantList != null && partcipantList.size() > 0) {
                // Any video status change from a remote user switches CALL_TYPE to 2. A later
                // setAudioManager call then routes to the loudspeaker unless bluetooth or a wired
                // headset is in use, and it no longer updates the speaker icon.
                CALL_TYPE = Values.NewCallTypes.VIDEO_CALL;
                Iterator<String> iter = peerconnectionObject.keys();
                while (iter.hasNext()) {
                    String dummyKey = iter.next();
                    // Only the first entry whose "toid" matches the user is handled. The loop
                    // stops there whether or not a connection was stored under "1".
                    if (peerconnectionObject.optJSONObject(dummyKey).optString("toid").equals(jsonObject.optString("user_id"))) {
                        if (peerconnectionObject.optJSONObject(dummyKey).has(String.valueOf(1)) && peerconnectionObject.optJSONObject(dummyKey).opt(String.valueOf(1)) != null) {
                            PeerConnection connection = (PeerConnection) peerconnectionObject.optJSONObject(dummyKey).opt(String.valueOf(1));
                            if (connection != null && !connection.signalingState().name().trim().toLowerCase().equals("closed")) {
                                // The entry is removed before closing, so the closed connection
                                // can no longer be reached through peerconnectionObject. A
                                // connection already in the closed state is left in place.
                                peerconnectionObject.optJSONObject(dummyKey).remove(String.valueOf(1));
                                connection.close();
                            }
                        }
                        break;
                    }
                }

                // More than two participants means the grid adapter is in use. Two or fewer means
                // the single remote surface.
                if (partcipantList.size() > 2) {
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if (partcipantList.get(i).getUserId().equals(jsonObject.optString("user_id"))) {
                            partcipantList.get(i).setVideoAdded(jsonObject.optInt("video_active") == 1);
                            break;
                        }
                    }
                    if (isFullscreen) {
                        // Renderer and adapter changes are posted to the main looper because views
                        // may only be touched on the UI thread. Nothing is posted when not
                        // fullscreen, so the grid is not refreshed then.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    boolean isExecute = false;
                                    // A refresh of one row is tried only while screen share or
                                    // jointly code is visible, or count is above 2. Otherwise the
                                    // whole grid is rebuilt below.
                                    if (isScreenShareVisible || isJointlycodeVisible || count > 2) {
                                        if (usersList != null && usersList.size() > 0) {
                                            for (int i = 0; i < usersList.size(); i++) {
                                                if (usersList.get(i).getUserId().equals(jsonObject.optString("userid"))) {
                                                    isExecute = true;
                                                    // Detach and release the user's renderer
                                                    if (adapterVideoRender != null && adapterVideoRender.get(jsonObject.optString("user_id")) != null && streamingObject.has(jsonObject.optString("user_id"))) {
                                                        MediaStream stream = (MediaStream) streamingObject.optJSONObject(jsonObject.optString("user_id")).opt("1");
                                                        if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(jsonObject.optString("user_id")) != null) {
                                                            stream.videoTracks.get(0).removeSink(adapterVideoRender.get(jsonObject.optString("user_id")));
                                                            adapterVideoRender.get(jsonObject.optString("user_id")).release();
                                                        }
                                                    }
                                                    if (initObject != null && initObject.has(jsonObject.optString("user_id"))) {
                                                        initObject.remove(jsonObject.optString("user_id"));
                                                    }
                                                    if (adapter != null)
                                                        adapter.notifyItemChanged(i, usersList.get(i));
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    // In a full rebuild every renderer is released and initObject
                                    // is replaced, so updateTheAdapter has to set up renderers for
                                    // all users again. updateCount restarts at 0.
                                    if (!isExecute) {
                                        if (usersList != null && usersList.size() > 0)
                                            usersList.clear();
                                        if (initObject == null)
                                            initObject = new JSONObject();
                                        else
                                            initObject = new JSONObject();
                                        if (videoRender != null && videoRender.size() > 0) {
                                            for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                                if (videoRender.get(entry.getKey()) != null) {
                                                    videoRender.get(entry.getKey()).release();
                                                }
                                            }
                                        }
                                        // Adapter video render
                                        if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                            for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                                if (adapterVideoRender.get(entry.getKey()) != null) {
                                                    adapterVideoRender.get(entry.getKey()).release();
                                                }
                                            }
                                        }
                                        updateCount = 0;
                                        updateTheAdapter();
                                    }
                                }
                            }
                        });
                    }
                } else {
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if (partcipantList.get(i).getUserId().equals(jsonObject.optString("user_id"))) {
                            partcipantList.get(i).setVideoAdded(jsonObject.optInt("video_active") == 1);
                            // The placeholder and the remote surface always take opposite states;
                            // a video_active of 1 shows the surface.
                            rlRemoteImageLoader.setVisibility(jsonObject.optInt("video_active") == 1 ? View.GONE : View.VISIBLE);
                            remoteUserSurface.setVisibility(jsonObject.optInt("video_active") == 1 ? View.VISIBLE : View.GONE);
                            if (streamingObject != null) {
                                Iterator<String> iters = streamingObject.keys();
                                while (iters.hasNext()) {
                                    String userid = iters.next();
                                    if (userid.equals(jsonObject.optString("user_id"))) {
                                        JSONObject tempObject = streamingObject.optJSONObject(userid);
                                        if (tempObject.has("1") && tempObject.opt("1") != null) {
                                            MediaStream stream = (MediaStream) tempObject.opt("1");
                                            if (stream != null && stream.videoTracks.size() > 0) {
                                                // This runs for video turned on and for video turned
                                                // off. The first video track is enabled and the
                                                // stream is handed to gotRemoteStream with index 1
                                                // to attach it again. Only the first stream matching
                                                // the user id is used.
                                                stream.videoTracks.get(0).setEnabled(true);
                                                gotRemoteStream(stream, 1, jsonObject.optString("user_id"));
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    }
                }
            }

            // The participant list screen gets message 135 even when there are no participants, as
            // long as nothing above threw.
            if (HandlerHolder.callpartcipantlist != null)
                HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.USER_VIDEO_STATUS_UPDATE, jsonObject).sendToTarget();
        } catch (Exception e) {
            // Any failure, such as a missing map entry, ends the whole update, and message 135 is
            // then not sent.
            e.printStackTrace();
        }
    }

    /**
     * Update the localuser audio state
     *
     * @param n when 2, the local audio track is first set to the current audio state
     */

    private void audioEnableOrDisable(int n) {
        // With n of 2 the track is first set to the stored isaudioEnabled, so the toggle below
        // flips from the stored state, not from the track's own state. When not fullscreen nothing
        // is toggled and isaudioEnabled keeps its value.
        try {
            if (n == 2) {
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(isaudioEnabled);
                }
            }
            if (isFullscreen) {
                if (localAudioTrack != null && localAudioTrack.enabled()) {
                    // The server is told before the local track changes. The argument true means
                    // muted, so disabling the track emits 1.
                    emitToAudioMuteOrUnMute(true);
                    localAudioTrack.setEnabled(false);
                    // Below API 21 vector drawables are loaded through VectorDrawableCompat,
                    // because the platform cannot inflate them there.
                    if (Build.VERSION.SDK_INT >= 21) {
                        ivAudioMute.setImageResource(R.drawable.ic_audio_off);
                    } else {
                        VectorDrawableCompat vector = VectorDrawableCompat.create(getResources(), R.drawable.ic_audio_off, null);
                        ivAudioMute.setImageDrawable(vector);
                    }
                    isaudioEnabled = false;
                } else if (localAudioTrack != null && !localAudioTrack.enabled()) {
                    emitToAudioMuteOrUnMute(false);
                    localAudioTrack.setEnabled(true);
                    if (Build.VERSION.SDK_INT >= 21) {
                        ivAudioMute.setImageResource(R.drawable.ic_audiocall_active);
                    } else {
                        VectorDrawableCompat vector = VectorDrawableCompat.create(getResources(), R.drawable.ic_audiocall_active, null);
                        ivAudioMute.setImageDrawable(vector);
                    }
                    isaudioEnabled = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends audio_muted as 1 for true and 0 for false. Nothing is sent, queued or retried when the
     * socket is missing or disconnected, and the ack reply is ignored.
     */
    private void emitToAudioMuteOrUnMute(boolean value) {

        if (mSocket != null && mSocket.connected()) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", AppSocket.loginUserID);
                object.put("call_id", CALL_ID);
                object.put("audio_muted", value ? 1 : 0);
                mSocket.emit("mute_call_audio", object, new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Works like the audio emit, sending video_muted on mute_call_video.
     */
    private void emitToVideoMuteOrUnMute(boolean value) {

        if (mSocket != null && mSocket.connected()) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", AppSocket.loginUserID);
                object.put("call_id", CALL_ID);
                object.put("video_muted", value ? 1 : 0);
                mSocket.emit("mute_call_video", object, new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Routes call audio to bluetooth, wired headset, earpiece or speaker while no phone call
     * is active, and updates the speaker icon.
     */
    private void setAudioManager(boolean bluetoothOn, boolean isHeadset) {
        TelephonyManager tManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        int state = tManager.getCallState();
        // Routing changes only while no cellular call is active. During one, neither the audio
        // mode nor the speaker icon is touched.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            if (audioManager == null) {
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            }
            if (audioManager != null) {
                // The wired headset flag is set only when bluetooth is not requested. On the
                // bluetooth path it keeps its value.
                if (!bluetoothOn) {
                    audioManager.setWiredHeadsetOn(isHeadset);
                }
                audioManager.setMicrophoneMute(false);
                // SCO starts only when the Helper flags report a connected, enabled device,
                // bluetooth is requested and no headset is in use. Every other path stops SCO.
                if (Helper.bluetoothDeviceConnected && Helper.blueToothOn && bluetoothOn && !isHeadset) {
                    audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    audioManager.setSpeakerphoneOn(false);
                    audioManager.startBluetoothSco();
                } else {
                    if (audioManager.isWiredHeadsetOn()) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(false);
                    } else {
                        // CALL_TYPE 3 keeps the earpiece in communication mode. Any other type
                        // uses normal mode with the loudspeaker.
                        if (CALL_TYPE == Values.NewCallTypes.AUDIO_CALL) {
                            audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            audioManager.setMode(AudioManager.MODE_NORMAL);
                            audioManager.setSpeakerphoneOn(true);
                        }
                    }
                    audioManager.stopBluetoothSco();
                }
            }

            // The icon follows the actual speakerphone state, and only for CALL_TYPE 3 in
            // fullscreen.
            if (CALL_TYPE == Values.NewCallTypes.AUDIO_CALL) {
                // Update the speaker icon
                if (audioManager != null) {
                    boolean audioOn = audioManager.isSpeakerphoneOn();
                    if (isFullscreen) {
                        if (Build.VERSION.SDK_INT >= 21) {
                            ivSpeaker.setImageResource(!audioOn ? R.drawable.ic_call_speaker : R.drawable.ic_callloud_speaker);
                        } else {
                            VectorDrawableCompat vector = VectorDrawableCompat.create(getResources(), !audioOn ? R.drawable.ic_call_speaker : R.drawable.ic_callloud_speaker, null);
                            ivSpeaker.setImageDrawable(vector);
                        }
                    }
                }
            }

        }
    }
    TextView tvToastMessage;
    boolean isReceiverIsOrangeMember = false;
    private boolean stop_call = false;
    /**
     * Becomes true when the server reports the local user with status 4. It decides whether
     * createOffer rebuilds connections or sends offers on them.
     */
    boolean endStatus = false;

    /**
     * Registers this socket for CALL_ID. An ack of "true" loads participants on a background
     * thread, and "false" ends the call. Nothing happens when the socket is null or disconnected.
     */
    private void joinVideoCall()
    {
        try{
            if(mSocket != null && mSocket.connected())
            {
                JSONObject updateCallRequest = new JSONObject();
                updateCallRequest.put("user_id",AppSocket.loginUserID);
                updateCallRequest.put("call_id",CALL_ID);
                mSocket.emit("update_call_socket",updateCallRequest, new Ack() {
                    @Override
                    public void call(Object... args) {
                        // Every "true" entry in the ack starts its own participant fetch.
                        if (args != null) {
                            for (int i = 0; i < args.length; i++) {
                                if(args[i] != null && !args[i].equals("null")){
                                    if(args[i].toString().equals("true")){
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    JSONObject participantsRequest = new JSONObject();
                                                    participantsRequest.put("call_id",CALL_ID);
                                                    participantsRequest.put("user_id",AppSocket.loginUserID);
                                                    mSocket.emit("get_call_participants", participantsRequest, new Ack() {
                                                        @Override
                                                        public void call(final Object... args) {
                                                            // Ack convention: args[0] is an error message, and a
                                                            // non-null value ends the call; otherwise args[1] is
                                                            // the participant map keyed by user id. A literal
                                                            // "null" string counts as no value.
                                                            if(args != null && args != null && args.length > 0){
                                                                if(args[0] != null && !args[0].equals("null")){
                                                                    showToast(args[0].toString());
                                                                    disconnect(false);
                                                                    return;
                                                                }else {
                                                                    if(args[1] != null && !args[1].equals("null")){
                                                                        JSONObject jsonObject = (JSONObject) args[1];
                                                                        if(jsonObject != null){
                                                                            boolean favItemDeleted =  false;
                                                                            boolean isItemExistsInArrayList = false;
                                                                            // Collects server entries that have no matching
                                                                            // Contact in partcipantList yet. They are added to
                                                                            // the list and connected after the views refresh.
                                                                            JSONObject newSateObject = new JSONObject();

                                                                            // set status to particpant list
                                                                            Iterator<String> partcipanentIds = jsonObject.keys();
                                                                            while (partcipanentIds.hasNext()){
                                                                                String userId = partcipanentIds.next();
                                                                                // program for update the user Status even this user is disconnect
                                                                                isItemExistsInArrayList = false;
                                                                                // When partcipantList is empty this whole block is
                                                                                // skipped, so no server entry is collected into
                                                                                // newSateObject and no peer connection is created
                                                                                // from this response.
                                                                                if(partcipantList != null && partcipantList.size() > 0){
                                                                                    for (int i = 0; i < partcipantList.size(); i++) {
                                                                                        if(partcipantList.get(i).getUserId().equals(userId)){
                                                                                            // Every flag is 1 for true. Any other value, or a
                                                                                            // missing key (optInt returns 0), counts as false.
                                                                                            partcipantList.get(i).setCallStatus(jsonObject.optJSONObject(userId).optInt("status"));
                                                                                            partcipantList.get(i).setIsHost(jsonObject.optJSONObject(userId).optInt("is_host") == 1 ? true : false);
                                                                                            partcipantList.get(i).setHost(jsonObject.optJSONObject(userId).optInt("is_host"));
                                                                                            partcipantList.get(i).setAudioisMuted(jsonObject.optJSONObject(userId).optInt("audio_muted") == 1 ? true : false);
                                                                                            partcipantList.get(i).setVideoisMuted(jsonObject.optJSONObject(userId).optInt("video_muted") == 1 ? true : false);
                                                                                            partcipantList.get(i).setVideoAdded(jsonObject.optJSONObject(userId).optInt("video_active") == 1 ? true : false);
                                                                                            partcipantList.get(i).setAudioAdded(jsonObject.optJSONObject(userId).optInt("audio_active") == 1 ? true : false);
                                                                                            partcipantList.get(i).setScreenShareActive(jsonObject.optJSONObject(userId).optInt("screen_share_active") == 1 ? true : false);
                                                                                            partcipantList.get(i).setJointlyCodeActive(jsonObject.optJSONObject(userId).optInt("jointly_code_active") == 1 ? true : false);
                                                                                            partcipantList.get(i).setScreenControlActive(jsonObject.optJSONObject(userId).optInt("control_screen") == 1 ? true : false);
                                                                                            isItemExistsInArrayList = true;
                                                                                            // Only the first list entry with this user id is
                                                                                            // updated, so ids are expected to be unique in the
                                                                                            // list.
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                    if(!isItemExistsInArrayList){
                                                                                        try{
                                                                                            newSateObject.put(userId,jsonObject.optJSONObject(userId));
                                                                                        }catch (JSONException e) {
                                                                                            e.printStackTrace();
                                                                                        }
                                                                                    }else if(userId.equals(AppSocket.loginUserID)){
                                                                                        if(jsonObject.optJSONObject(userId).optInt("status") != 1){
                                                                                            if(jsonObject.optJSONObject(userId).optInt("status") == 4){
                                                                                                try{
                                                                                                    // Set before the emit so that the delayed offer
                                                                                                    // check sees it even when this ack has not arrived
                                                                                                    // yet.
                                                                                                    endStatus = true;
                                                                                                    JSONObject callParticipantsUpdate = new JSONObject();
                                                                                                    callParticipantsUpdate.put("status",1);
                                                                                                    callParticipantsUpdate.put("call_id",CALL_ID);
                                                                                                    callParticipantsUpdate.put("user_id",AppSocket.loginUserID);
                                                                                                    mSocket.emit("call_participant_status_updated",
                                                                                                            callParticipantsUpdate, new Ack() {
                                                                                                                @Override
                                                                                                                public void call(Object... args) {
                                                                                                                    if(args != null && args.length > 0){
                                                                                                                        if(args[0] == null || args[0].equals("null")){
                                                                                                                            for (int i = 0; i < partcipantList.size(); i++) {
                                                                                                                                endStatus = true;
                                                                                                                                if(partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)){
                                                                                                                                    partcipantList.get(i).setCallStatus(1);
                                                                                                                                    break;
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }else{
                                                                                                                            showToast(args[0].toString());
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            });
                                                                                                }catch (Exception e){
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                            }else{
                                                                                                showToast(getString(R.string.you_are_already_disconnected));
                                                                                                disconnect(false);
                                                                                                // This return leaves only the ack callback, so the
                                                                                                // remove, stream and offer steps below are skipped
                                                                                                // for this response.
                                                                                                return;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }

                                                                            // delete Partcipant
                                                                            if(partcipantList != null && partcipantList.size() > 0){
                                                                                // Drops every participant no longer present in the
                                                                                // server map, along with their stream and peer
                                                                                // connection entries, so no stale connection is
                                                                                // offered to later.
                                                                                for (int i = 0; i < partcipantList.size(); i++) {
                                                                                    favItemDeleted = false;
                                                                                    String objkey = partcipantList.get(i).getUserId();
                                                                                    Iterator<String> partcipanentIds1 = jsonObject.keys();
                                                                                    while (partcipanentIds1.hasNext()){
                                                                                        String key = partcipanentIds1.next();
                                                                                        if(key.equals(objkey)){
                                                                                            favItemDeleted = true;
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                    if(!favItemDeleted){

                                                                                        // if stremaobject contains the user id then delete it
                                                                                        if(streamingObject != null && streamingObject.length() > 0 && streamingObject.has(objkey)){
                                                                                            streamingObject.remove(objkey);
                                                                                        }

                                                                                        if(peerconnectionObject != null && peerconnectionObject.length() > 0 && peerconnectionObject.has(objkey)){
                                                                                            peerconnectionObject.remove(objkey);
                                                                                        }

                                                                                        // Removing index i shifts the next participant down
                                                                                        // into slot i, so i-- makes the loop check that slot
                                                                                        // again; for example, removing index 2 of 5 moves
                                                                                        // the old index 3 to index 2.
                                                                                        partcipantList.remove(i);
                                                                                        i--;
                                                                                    }
                                                                                }
                                                                            }

                                                                            // The scan stops at the first user who has screen
                                                                            // share or jointly code active, and screen share is
                                                                            // tested first. Neither static flag is cleared here,
                                                                            // only set to true.
                                                                            Iterator<String> permissions = jsonObject.keys();
                                                                            while (permissions.hasNext()){
                                                                                String userId = permissions.next();
                                                                                if(jsonObject.optJSONObject(userId).optInt("screen_share_active") == 1){
                                                                                    isScreenShareVisible = true;
                                                                                    break;
                                                                                }else if(jsonObject.optJSONObject(userId).optInt("jointly_code_active") == 1){
                                                                                    isJointlycodeVisible = true;
                                                                                    break;
                                                                                }
                                                                            }

                                                                            // The stream object is refreshed before any view
                                                                            // reads it.
                                                                            updateTheStramObject();

                                                                            // In full screen the whole view is rebuilt.
                                                                            // Otherwise streams are bound only when at least one
                                                                            // stream entry exists.
                                                                            if(isFullscreen){
                                                                                callTheView();
                                                                            }else{
                                                                                boolean isStreamObject = streamingObject != null && streamingObject.length() > 0 ? true : false;
                                                                                if(isStreamObject){
                                                                                    setTheStreamingToViews();
                                                                                }

                                                                            }

                                                                            // Create peer connection
                                                                            if(newSateObject.length() > 0){
                                                                                addPartcipantList(newSateObject,false);
                                                                                Iterator<String> keyvalues = newSateObject.keys();
                                                                                while (keyvalues.hasNext()){
                                                                                    String userId = keyvalues.next();
                                                                                    if(newSateObject.optJSONObject(userId).optInt("status") == 1){
                                                                                        // The socket id is derived from the call id and both
                                                                                        // user ids.
                                                                                        String socketId = getSocketId(CALL_ID,AppSocket.loginUserID,userId);
                                                                                        initWebrtc(socketId,userId,1);
                                                                                    }

                                                                                }
                                                                            }
                                                                            // Offers go out about 2000 ms after the peer
                                                                            // connections above are created. endStatus is read
                                                                            // when this thread wakes, not when it is scheduled,
                                                                            // so a late status-4 update is still seen.
                                                                            new Thread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Thread.sleep(2000);
                                                                                        checkAndCreateOffer(endStatus);
                                                                                    }catch (Exception e){
                                                                                        e.printStackTrace();
                                                                                    }

                                                                                }
                                                                            }).start();

                                                                            return;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    }else if(args[i].toString().trim().equals("false")){
                                        disconnect(false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The channel has to exist before the notification is posted on API 26+. CHANNEL_ID must match
     * the id used in createNotificationChannel.
     */
    private void createForeGroundService(){
        createNotificationChannel();
        String title = "TroopMessenger";
        String text = "ongoingcall";
        String CHANNEL_ID = "com.torviro.troopmessenger";
        PendingIntent hangUpPendingIntent = null;
        Intent hangupIntent = new Intent(getApplicationContext(), CallHangUpReceiver.class);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one hang-up PendingIntent and
        // refreshes its intent on each call.
        hangUpPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1235, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(getNotificationIcon())
                        .setContentIntent(null)
                        .addAction(R.drawable.ic_end_call_small, "Hangup",
                                hangUpPendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .build();
        // The fixed id 514 means a repeated call replaces the same notification instead of adding
        // another.
        startForeground(514, notification);
    }

    private int getNotificationIcon() {
        // API 21 and above get the white logo.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_icon;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("com.torviro.troopmessenger", "TM call", importance);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Asks the server whether the call is still active. An error is shown and ends the call on the
     * main thread. "false" ends the call, and "true" sends offers with ICE restart requested for
     * stream type 1.
     */
    private void checkAndCreateOffer(boolean endStatus){
        if(mSocket != null && mSocket.connected()){
            try{
                JSONObject getCallactivestatusRequest = new JSONObject();
                getCallactivestatusRequest.put("call_id",CALL_ID);
                getCallactivestatusRequest.put("user_id",AppSocket.loginUserID);
                mSocket.emit("is_call_active", getCallactivestatusRequest, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try{
                            if(args != null && args != null && args.length > 0){
                                if(args[0] != null && !args[0].equals("null")){
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast((String) args[0]);
                                            disconnect(false);
                                        }
                                    });
                                }
                                // Compared after trim and lower-casing, so "TRUE" and " true "
                                // also match.
                                if(args[1].toString().trim().toLowerCase().equals("false")){
                                    disconnect(false);
                                }else if(args[1].toString().trim().toLowerCase().equals("true")){
                                    createOffer(true, 1,"","",endStatus);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * There are two modes. With endStatus true, each connection is closed and rebuilt through
     * initWebrtc and no offer is sent here. With endStatus false, an offer is created and
     * signalled for every existing connection. socketId and toid are not read in either mode.
     */
    private void createOffer(boolean iceRestart,int streamType,String socketId,String toid,boolean endStatus) {

        if(endStatus){
            if(this.peerconnectionObject != null && this.peerconnectionObject.length() > 0){
                Iterator<String> keyValues = this.peerconnectionObject.keys();
                while (keyValues.hasNext()){
                    String userId = keyValues.next();
                    JSONObject item = this.peerconnectionObject.optJSONObject(userId);
                    if(item.has(String.valueOf(streamType))){
                        item = this.peerconnectionObject.optJSONObject(userId);
                        if(item.has("1") && item.opt("1") != null){
                            PeerConnection pc1 = (PeerConnection) item.opt("1");
                            pc1.close();
                            this.peerconnectionObject.optJSONObject(userId).remove(String.valueOf(streamType));
                            // The remote id comes from the item's "toid" field, not from the map
                            // key.
                            String socketId1 = getSocketId(CALL_ID,AppSocket.loginUserID, item.optString("toid"));
                            initWebrtc(socketId1,item.optString("toid"),1);
                        }else if(item.has("2") && item.opt("2") != null){
                            PeerConnection pc2 = (PeerConnection) item.opt("2");
                            pc2.close();
                            this.peerconnectionObject.optJSONObject(userId).remove(String.valueOf(streamType));
                            String socketId1 = getSocketId(CALL_ID,AppSocket.loginUserID, item.optString("toid"));
                            initWebrtc(socketId1,item.optString("toid"),2);
                        }
                    }
                }
            }
        }else{
            if(this.peerconnectionObject != null && this.peerconnectionObject.length() > 0){
                PeerConnection pc1 = null,pc2 = null;
                Iterator<String> keyValues = this.peerconnectionObject.keys();
                // A single constraints object serves every offer in this loop. An IceRestart pair
                // added for one connection therefore also applies to every offer created after it.
                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                while (keyValues.hasNext()){
                    String toId = keyValues.next();
                    JSONObject item = this.peerconnectionObject.optJSONObject(toId);
                    if(item != null){
                        if(item.has("1") && item.opt("1") != null){
                            pc1 = (PeerConnection) item.opt("1");
                            // ICE restart is requested only when iceRestart is set and the
                            // connection's signaling state is stable.
                            if(pc1.signalingState().name().toLowerCase().equals("stable") && iceRestart){
                                constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
                            }
                            // An effectively final copy so the anonymous observer can reach this
                            // connection.
                            PeerConnection peerConnection = pc1;
                            pc1.createOffer(new CustomSdpObserver("localCreateOffer") {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {
                                    super.onCreateSuccess(sessionDescription);
                                    // setLocalDescription completes asynchronously, and the signal
                                    // below is emitted without waiting for its result.
                                    peerConnection.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                                    JSONObject offerMsg = new JSONObject();
                                    try {
                                        JSONObject offer = new JSONObject();
                                        offer.put("type", sessionDescription.type.toString().toLowerCase());
                                        offer.put("sdp", sessionDescription.description);
                                        offerMsg.put("type", "offer");
                                        offerMsg.put("offer", offer);
                                        offerMsg.put("stream_type",1);
                                        offerMsg.put("from",AppSocket.loginUserID);
                                        offerMsg.put("to",toId);
                                        offerMsg.put("call_id",CALL_ID);

                                        // The whole offer message is encrypted into the data field
                                        // with a key derived from both user ids. The routing
                                        // fields from, to and call_id stay readable in the outer
                                        // request.
                                        String key1 = Helper.getInstance().getTheEncryptionSecretKey(NewCallService.this,AppSocket.loginUserID,toId,1,"YOUR_ENCRYPTION_KEY");
                                        String algoMessagevalue = Helper.getInstance().cryptLibEncryptMessage(offerMsg.toString(),key1,1,toId);


                                        JSONObject request = new JSONObject();
                                        request.put("from",AppSocket.loginUserID);
                                        request.put("to",toId);
                                        request.put("call_id",CALL_ID);
                                        request.put("user_id",AppSocket.loginUserID);
                                        request.put("data",algoMessagevalue);
                                        // If the socket has dropped by the time the offer is
                                        // created, this offer is not sent or retried.
                                        if(mSocket != null && mSocket.connected())
                                            mSocket.emit("call_signal", request);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onSetFailure(String s) {
                                    super.onSetFailure(s);
                                }

                                @Override
                                public void onSetSuccess() {
                                    super.onSetSuccess();
                                }

                                @Override
                                public void onCreateFailure(String s) {
                                    super.onCreateFailure(s);
                                }
                            }, constraints);
                        }

                        if(item.has("2") && item.opt("2") != null){
                            pc2 = (PeerConnection) item.opt("2");
                            if(pc2.signalingState().name().toLowerCase().equals("stable") && iceRestart){
                                constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
                            }
                            PeerConnection peerConnection = pc2;
                            pc2.createOffer(new CustomSdpObserver("localCreateOffer") {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {
                                    super.onCreateSuccess(sessionDescription);
                                    peerConnection.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                                    JSONObject offerMsg = new JSONObject();
                                    try {
                                        JSONObject offer = new JSONObject();
                                        offer.put("type", sessionDescription.type.toString().toLowerCase());
                                        offer.put("sdp", sessionDescription.description);
                                        offerMsg.put("type", "offer");
                                        offerMsg.put("offer", offer);
                                        offerMsg.put("stream_type",2);
                                        offerMsg.put("from",AppSocket.loginUserID);
                                        offerMsg.put("to",toId);
                                        offerMsg.put("call_id",CALL_ID);

                                        String key1 = Helper.getInstance().getTheEncryptionSecretKey(NewCallService.this,AppSocket.loginUserID,toId,1,"YOUR_ENCRYPTION_KEY");
                                        String algoMessagevalue = Helper.getInstance().cryptLibEncryptMessage(offerMsg.toString(),key1,1,toid);

                                        JSONObject request = new JSONObject();
                                        request.put("from",AppSocket.loginUserID);
                                        request.put("to",toId);
                                        request.put("call_id",CALL_ID);
                                        request.put("user_id",AppSocket.loginUserID);
                                        request.put("data",algoMessagevalue);
                                        if(mSocket != null && mSocket.connected())
                                            mSocket.emit("call_signal", request);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onSetFailure(String s) {
                                    super.onSetFailure(s);
                                }

                                @Override
                                public void onSetSuccess() {
                                    super.onSetSuccess();
                                }

                                @Override
                                public void onCreateFailure(String s) {
                                    super.onCreateFailure(s);
                                }
                            }, constraints);
                        }
                    }
                }
            }
        }

    }

    /**
     * A sender who is an orange member is checked with checkUserPermissions. Other senders are
     * checked only when isReceiverIsOrangeMember is set.
     */
    private void checkThePermissions(String toId){
        try{
            if(usersTable == null)
                usersTable = UsersTable.getInstance(NewCallService.this);

            if(usersTable.isOrangeMember(AppSocket.loginUserID)){
                if(!checkUserPermissions(toId)){
                    showToast(getString(R.string.You_cant_call_this_user));
                    stop_call = false;

                }
            }else{
                if(isReceiverIsOrangeMember){
                    if(!checkTheReciverandSenderPermission(toId)){
                        showToast(getString(R.string.You_cant_call_this_user));
                        stop_call = false;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts to the main looper because socket acks call this off the UI thread. tvToastMessage
     * must be assigned before the first call.
     */
    public void showToast(final String message){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tvToastMessage.setVisibility(View.VISIBLE);
                tvToastMessage.setText(message);
                hideTheToast();
            }
        });
    }
    boolean isHost = false;
    boolean meCalling = false;

    RecyclerView rvListOfSurfaces;
    ImageView ivVideoMute;
    PlanTable planTable = null;


    private boolean joinClick = false;
    JSONObject participentsObject = new JSONObject();



    /**
     * Hides the toast text five seconds after the call. The wait runs on its own thread and the
     * view change is posted to the main looper, because views may only be touched on the main
     * thread. An interrupt during the sleep lands in the catch, and the toast then stays visible.
     */
    private void hideTheToast() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        public void run() {
                            // If the view field is still null when the delay ends, nothing is
                            // hidden.
                            if (tvToastMessage != null) {
                                tvToastMessage.setVisibility(View.GONE);
                                tvToastMessage.setText("");
                            }
                        }
                    };
                    mainHandler.post(myRunnable);



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }


    /**
     * Reads the receiver's own permission entry to see whether it lets the logged-in user reach
     * them. The result is true when there is no entry, receiverID is null, key "4" is absent, or
     * it has no "communication_with". Otherwise it is true if all_users is 1, or if all_users is 0
     * and the login user id is listed in "users". Any exception leaves the result false.
     */
    private boolean checkTheReciverandSenderPermission(String receiverID) {
        boolean isReceiverContains = false;
        PermissionTable permissionTable = PermissionTable.getInstance(NewCallService.this);
        try {
            JSONObject permissionObject = permissionTable.getThePermissionInfo(receiverID, 2);
            if (permissionObject != null && receiverID != null) {
                if (permissionObject.has("4")) {
                    if (permissionObject.optJSONObject("4").optJSONObject("communication_with") == null) {
                        isReceiverContains = true;
                        return isReceiverContains;
                    }
                } else {
                    isReceiverContains = true;
                    return isReceiverContains;
                }
                JSONObject communicationWith = permissionObject.optJSONObject("4").optJSONObject("communication_with");
                if (communicationWith != null) {
                    if (communicationWith.optInt("all_users") == 0) {
                        if (communicationWith.optJSONArray("users").length() > 0) {
                            for (int j = 0; j < communicationWith.optJSONArray("users").length(); j++) {
                                // Strips one leading and one trailing double quote so quoted and
                                // bare ids compare alike: "\"42\"" becomes "42", and 42 stays
                                // "42".
                                String receiverUserId = (communicationWith.optJSONArray("users").get(j).toString()).replaceAll("^\"|\"$", "");
                                if (receiverUserId.equals(AppSocket.loginUserID)) {
                                    isReceiverContains = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!isReceiverContains) {
                        if (communicationWith.optInt("all_users") == 1) {
                            isReceiverContains = true;
                        }
                    }
                }
            } else {
                isReceiverContains = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isReceiverContains;
    }

    /**
     * Same shape as checkTheReciverandSenderPermission, but it reads the logged-in user's entry
     * and looks for receiverID. isReceiverIsOrangeMember must be set before calling, because it
     * decides whether the fallback uses all_users or all_orange_users. A missing entry, missing
     * key "4", missing "communication_with" or null receiverID give true; an exception gives
     * false.
     */
    private boolean checkUserPermissions(String receiverID) {
        boolean isReceiverContains = false;
        PermissionTable permissionTable = PermissionTable.getInstance(NewCallService.this);
        try
        {
            JSONObject permissionObject = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);
            if (permissionObject != null && receiverID != null) {
                if (permissionObject.has("4")) {
                    JSONObject communicationWith = permissionObject.optJSONObject("4").optJSONObject("communication_with");
                    if (communicationWith != null){

                        // The explicit lists are searched first, orange_users before users,
                        // whatever the receiver's membership. Only when neither lists the receiver
                        // does the matching "all" flag decide.
                        if (communicationWith.optInt("all_orange_users") == 0) {
                            if (communicationWith.optJSONArray("orange_users").length() > 0) {
                                for (int j = 0; j < communicationWith.optJSONArray("orange_users").length(); j++) {
                                    String receiverUserId = (communicationWith.optJSONArray("orange_users").get(j).toString()).replaceAll("^\"|\"$", "");
                                    if (receiverUserId.equals(receiverID)) {
                                        isReceiverContains = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!isReceiverContains) {
                            if (communicationWith.optInt("all_users") == 0) {
                                if (communicationWith.optJSONArray("users").length() > 0) {
                                    for (int j = 0; j < communicationWith.optJSONArray("users").length(); j++) {
                                        String receiverUserId = (communicationWith.optJSONArray("users").get(j).toString()).replaceAll("^\"|\"$", "");
                                        if (receiverUserId.equals(receiverID)) {
                                            isReceiverContains = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Example: the receiver is in neither list, all_users is 1 and
                        // all_orange_users is 0. The result is true when isReceiverIsOrangeMember
                        // is false and false when it is true.
                        if (!isReceiverContains && !isReceiverIsOrangeMember) {
                            if (communicationWith.optInt("all_users") == 1) {
                                isReceiverContains = true;
                            }
                        }
                        if (!isReceiverContains && isReceiverIsOrangeMember) {

                            if (communicationWith.optInt("all_orange_users") == 1) {
                                isReceiverContains = true;
                            }

                        }





                    }else {
                        isReceiverContains = true;
                        return isReceiverContains;
                    }
                } else {
                    isReceiverContains = true;
                    return isReceiverContains;
                }


            } else {
                isReceiverContains = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return isReceiverContains;
    }









    /**
     * Applies a mute forced by the host: type 1 is audio and 0 is video. It only sets muted and
     * never unmutes. It updates the participant flag and the remote track, and for the logged-in
     * user also the local track and the button icon. The change is then forwarded to
     * callpartcipantlist with a message code that depends on type.
     */
    private void hostMuteAudioOrVideo(JSONObject data, int type) {



        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getUserId().equals(data.optString("user_id"))) {

                    if (type == 1) {
                        partcipantList.get(i).setAudioisMuted(true);
                    } else {
                        partcipantList.get(i).setVideoisMuted(true);

                    }
                    // Only the first participant with a matching user_id is updated.
                    break;
                }
            }
        }
        if (streamingObject != null && streamingObject.length() > 0) {

            JSONObject obj = null;
            Iterator<String> keys = streamingObject.keys();
            while (keys.hasNext()) {

                String key = keys.next();
                obj = streamingObject.optJSONObject(key);

                if (obj != null) {

                    if (obj.optString("user_id").equals(data.optString("user_id"))) {

                        // The stream is read back from the "1" slot; only its first video or audio
                        // track is switched off.
                        if (obj.has("1")) {
                            MediaStream mediaStream = null;
                            mediaStream = (MediaStream) obj.opt("1");
                            if (mediaStream != null) {
                                if (type == 0) {
                                    if (mediaStream.videoTracks.size() > 0) {
                                        mediaStream.videoTracks.get(0).setEnabled(false);

                                    }

                                } else if (type == 1) {

                                    if (mediaStream.audioTracks.size() > 0) {
                                        mediaStream.audioTracks.get(0).setEnabled(false);
                                    }
                                }

                                try {
                                    obj.put("1", mediaStream);
                                    // Writes the entry back keyed by user_id. The break below
                                    // follows directly, so the key iterator is never advanced
                                    // after streamingObject was written to.
                                    streamingObject.put(data.optString("user_id"), obj);

                                    if (type == 0) {

                                        // Only a video change re-runs gotRemoteStream for that
                                        // user.
                                        gotRemoteStream(mediaStream, 1, data.optString("user_id"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        break;
                    }

                }

            }

        }


        if (data.optString("user_id").equals(AppSocket.loginUserID)) {
            // View and local-track changes are posted to the main looper, so views are changed on
            // the main thread whatever thread calls this method.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (type == 1 && ivAudioMute != null) {
                        if (localAudioTrack != null) {
                            localAudioTrack.setEnabled(false);
                        }
                        try {
                            // data is the same object sent to callpartcipantlist below. This flag
                            // is added only when the runnable runs, which can be after that send.
                            data.put("audio_muted", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Below Lollipop, a vector resource cannot be set through
                        // setImageResource, so it is inflated with VectorDrawableCompat instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivAudioMute.setImageResource(R.drawable.ic_audio_off);
                        } else {
                            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_audio_off, null);
                            ivAudioMute.setImageDrawable(vectorDrawable);
                        }
                    } else if (type == 0 && ivVideoMute != null) {
                        if (localVideoTrack != null) {
                            localVideoTrack.setEnabled(false);
                        }
                        try {
                            data.put("video_muted", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivVideoMute.setImageResource(R.drawable.ic_video_off);

                        } else {
                            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_video_off, null);
                            ivVideoMute.setImageDrawable(vectorDrawable);
                        }
                    }
                }
            });

        }


        // The receiving handler gets a different message code for video (type 0) than for any
        // other type.
        if (type == 0) {
            if (HandlerHolder.callpartcipantlist != null) {
                HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.HOST_MUTE_VIDEO, data).sendToTarget();
            }
        } else {
            if (HandlerHolder.callpartcipantlist != null) {
                HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.HOST_MUTE_AUDIO, data).sendToTarget();
            }
        }
    }

    /**
     * Applies a participant's own mute state from data. A nonzero "audio_muted" (type 1) or
     * "video_muted" (type 0) marks the participant muted, and the matching remote track is enabled
     * only when that value is 0. A missing key reads as 0, that is, unmuted.
     */
    private void visibleInvisibleMutedIcons(JSONObject data, int type) {



        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getUserId().equals(data.optString("user_id"))) {

                    if (type == 1) {
                        partcipantList.get(i).setAudioisMuted(data.optInt("audio_muted") != 0);
                    } else {
                        partcipantList.get(i).setVideoisMuted(data.optInt("video_muted") != 0);

                    }
                    break;
                }
            }
        }
        if (streamingObject != null && streamingObject.length() > 0) {

            JSONObject obj = null;
            Iterator<String> keys = streamingObject.keys();
            while (keys.hasNext()) {

                String key = keys.next();
                obj = streamingObject.optJSONObject(key);

                if (obj != null) {

                    if (obj.optString("user_id").equals(data.optString("user_id"))) {

                        if (obj.has("1")) {
                            MediaStream mediaStream = null;
                            mediaStream = (MediaStream) obj.opt("1");
                            if (mediaStream != null) {


                                if (type == 0) {
                                    if (mediaStream.videoTracks.size() > 0) {
                                        mediaStream.videoTracks.get(0).setEnabled((data.optInt("video_muted") == 0) ? true : false);

                                    }

                                } else if (type == 1) {

                                    if (mediaStream.audioTracks.size() > 0) {
                                        mediaStream.audioTracks.get(0).setEnabled((data.optInt("audio_muted") == 0) ? true : false);
                                    }
                                }

                                try {
                                    obj.put("1", mediaStream);
                                    streamingObject.put(data.optString("user_id"), obj);

                                    if (type == 0) {

                                        gotRemoteStream(mediaStream, 1, data.optString("user_id"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        break;
                    }

                }

            }

        }


        if (data.optString("user_id").equals(AppSocket.loginUserID) && data.optInt(type == 1 ? "audio_muted" : "video_muted") != 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (type == 1 && ivAudioMute != null) {
                        if (localAudioTrack != null) {
                            localAudioTrack.setEnabled(false);
                        }
                        try {
                            data.put("audio_muted", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivAudioMute.setImageResource(R.drawable.ic_audio_off);
                        } else {
                            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_audio_off, null);
                            ivAudioMute.setImageDrawable(vectorDrawable);
                        }
                    } else if (type == 0 && ivVideoMute != null) {
                        if (localVideoTrack != null) {
                            localVideoTrack.setEnabled(false);
                        }
                        try {
                            data.put("video_muted", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivVideoMute.setImageResource(R.drawable.ic_video_off);

                        } else {
                            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_video_off, null);
                            ivVideoMute.setImageDrawable(vectorDrawable);
                        }
                    }
                }
            });
        }
        // These codes differ from the ones hostMuteAudioOrVideo sends for the same type.
        if (type == 0) {
            if (HandlerHolder.callpartcipantlist != null) {
                HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.MUTE_VIDEO, data).sendToTarget();
            }
        } else {
            if (HandlerHolder.callpartcipantlist != null) {
                HandlerHolder.callpartcipantlist.obtainMessage(Values.VideoCall.MUTE_AUDIO, data).sendToTarget();
            }
        }


    }






    /**
     * Starts a call from the intent extras. A null intent, or one without extras, changes nothing.
     * Otherwise the participant list, peer connections and streams are reset before call_id is
     * read, so nothing from an earlier call remains. A missing or blank call_id then closes the
     * service.
     */
    private void getBundleData(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            if (planTable == null) {
                planTable = PlanTable.getInstance(NewCallService.this);
            }
            JSONObject planData = planTable.getThePlanData();
            if (planData != null) {
                planType = planData.optInt("plan_type");
            }
            if (partcipantList != null && partcipantList.size() > 0) {
                partcipantList.clear();
            }
            if (partcipantList == null) {
                partcipantList = new ArrayList<>();
            }
            peerconnectionObject = new JSONObject();
            streamingObject = new JSONObject();

            CALL_ID = intent.getStringExtra("call_id");
            if (CALL_ID != null && !CALL_ID.trim().isEmpty() && !CALL_ID.trim().equals("")) {

                // A missing call_type reads as 0 here, not the field default of 3.
                CALL_TYPE = intent.getIntExtra("call_type", 0);

                joinClick = intent.getBooleanExtra("joincall", false);

                // Example: with login user 7 and call id "abc", "user_id=7&call_id=abc" is
                // appended directly to the base returned by Api.ApiJoinCodeUrl().
                jointCodeUrl = Api.ApiJoinCodeUrl() + "user_id=" + AppSocket.loginUserID + "&call_id=" + CALL_ID;


                // addPartcipantList can also raise isJointlycodeVisible and isScreenShareVisible
                // from the payload. The call type check below only adds to that; neither place
                // resets a flag to false.
                participentsObject = Helper.stringToJsonObject(intent.getStringExtra("participants"));

                if (participentsObject != null) {
                    addPartcipantList(participentsObject, false);
                }

                meCalling = intent.getBooleanExtra("isAmCalling", false);

                Helper.callUserID = CALL_ID;



                // call type 1 is a screen share call, 4 a jointly code call
                if (CALL_TYPE == Values.NewCallTypes.SCREEN_SHARE) {
                    isScreenShareVisible = true;
                }else if (CALL_TYPE == Values.NewCallTypes.JOINT_CODE) {
                    isJointlycodeVisible = true;
                }


                // The user who placed the call is treated as host.
                isHost = meCalling;



            } else {
                closeTheService();
            }

        }
    }
    public String jointCodeUrl = "";

    /**
     * Adds every participant in obj that is not yet listed. With disconnected true and
     * Helper.isFullScreen set, it also rebuilds the video views. Entries that are not objects,
     * have a blank user_id, make checkTheList return true, or have no profile in usersTable are
     * skipped.
     */
    private void addPartcipantList(JSONObject obj, boolean disconnected) {

        if (usersTable == null) {

            usersTable = UsersTable.getInstance(NewCallService.this);
        }

        if (obj != null) {
            Iterator<String> keys = obj.keys();

            Contact contacts;
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject object = obj.optJSONObject(key);
                if (object != null) {
                    if (!checkTheList(object.optString("user_id"))) {

                        String userId = object.optString("user_id");
                        if (userId != null && !userId.trim().isEmpty() && !userId.trim().equals("")) {

                            contacts = usersTable.getProfile(userId);

                            if (contacts != null) {
                                contacts.setVideoAdded(object.optInt("video_active") == 1);
                                contacts.setAudioAdded(object.optInt("audio_active") == 1);
                                contacts.setIsHost(object.optInt("is_host") == 1);
                                contacts.setHost(object.optInt("is_host"));
                                // The logged-in user always counts as joined (status 1), whatever
                                // the payload says.
                                if (contacts.getUserId().equals(AppSocket.loginUserID)) {
                                    contacts.setCallStatus(1);
                                } else {
                                    contacts.setCallStatus(object.optInt("status"));
                                }
                                contacts.setVideoisMuted(object.optInt("video_muted") == 1);
                                contacts.setAudioisMuted(object.optInt("audio_muted") == 1);

                                contacts.setScreenShareActive(object.optInt("screen_share_active") == 1);
                                contacts.setJointlyCodeActive(object.optInt("jointly_code_active") == 1);
                                contacts.setScreenControlActive(object.optInt("control_screen") == 1);

                                // Only a participant with status 1 can raise the shared visibility
                                // flags; an inactive sharer does not.
                                if (object.optInt("status") == 1 && object.optInt("jointly_code_active") == 1) {
                                    isJointlycodeVisible = true;
                                }

                                if (object.optInt("status") == 1 && object.optInt("screen_share_active") == 1) {
                                    isScreenShareVisible = true;
                                }

                                partcipantList.add(contacts);

                            }
                        }

                    }
                }



            }


        }


        // Each rebuild branch runs only when adapter exists. It clears usersList, starts a fresh
        // initObject, releases every renderer in both maps, zeroes updateCount and then calls
        // updateTheAdapter.
        if (disconnected && Helper.isFullScreen) {

            if (isScreenShareVisible) {

                if (adapter != null) {
                    if (usersList != null && usersList.size() > 0) {
                        usersList.clear();
                    }
                    if (initObject == null) {
                        initObject = new JSONObject();
                    } else {
                        initObject = new JSONObject();
                    }

                    if (videoRender != null && videoRender.size() > 0) {
                        for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                            if(videoRender.get(entry.getKey()) != null)
                            {
                                videoRender.get(entry.getKey()).release();
                            }
                        }
                    }
                    if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                        for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {

                            if(adapterVideoRender.get(entry.getKey()) != null)
                            {
                                adapterVideoRender.get(entry.getKey()).release();
                            }
                        }
                    }

                    updateCount = 0;

                    updateTheAdapter();

                }

            } else {
                // From the two-user layout, the list view takes over only when more than two
                // participants have status 1. For example, 3 joined switches to the list, while 2
                // joined keeps the two-user view and skips the rebuild.
                if (twoUserView != null && twoUserView.getVisibility() == View.VISIBLE) {

                    int count = 0;
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if (partcipantList.get(i).getCallStatus() == 1) {
                            count++;
                        }
                    }

                    if (partcipantList != null && count > 2) {

                        twoUserView.setVisibility(View.GONE);
                        rvListOfSurfaces.setVisibility(View.VISIBLE);

                        if (adapter != null) {
                            if (usersList != null && usersList.size() > 0) {
                                usersList.clear();
                            }
                            if (initObject == null) {
                                initObject = new JSONObject();
                            } else {
                                initObject = new JSONObject();
                            }

                            if (videoRender != null && videoRender.size() > 0) {
                                for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                    if(videoRender.get(entry.getKey()) != null)
                                    {
                                        videoRender.get(entry.getKey()).release();
                                    }
                                }
                            }
                            if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {

                                    if(adapterVideoRender.get(entry.getKey()) != null)
                                    {
                                        adapterVideoRender.get(entry.getKey()).release();
                                    }
                                }
                            }

                            updateCount = 0;

                            updateTheAdapter();

                        }

                    }
                } else {
                    if (adapter != null) {
                        if (usersList != null && usersList.size() > 0) {
                            usersList.clear();
                        }
                        if (initObject == null) {
                            initObject = new JSONObject();
                        } else {
                            initObject = new JSONObject();
                        }

                        if (videoRender != null && videoRender.size() > 0) {
                            for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {

                                if(videoRender.get(entry.getKey()) != null)
                                {
                                    videoRender.get(entry.getKey()).release();
                                }
                            }
                        }
                        if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                            for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {

                                if(adapterVideoRender.get(entry.getKey()) != null)
                                {
                                    adapterVideoRender.get(entry.getKey()).release();
                                }
                            }
                        }

                        updateCount = 0;
                        updateTheAdapter();
                    }
                }
            }
        }


    }
    /**
     * Set by getHeightAndWidth; device_height has four action bar heights taken off.
     */
    int device_width;
    int device_height;
    public static boolean LANDSCAPE = false;
    boolean isOrangeMember = false;
    /**
     * Read by the call timer: while false, the call is disconnected at the sixtieth tick.
     */
    public static boolean isvideostreaming = false;
    /**
     * Set by getheight once layout has run; 0 until then.
     */
    int viewHeight = 0;
    int click_count = 1;
    /**
     * elapsedRealtime counts from boot, so with 0 the first tap passes once the device has been up
     * for over 2 s.
     */
    long mLastClickTimes = 0L;
    TextView tvCallTime;
    LinearLayout parentLayout;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;


    private boolean checkTheList(String userId) {
        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getUserId().trim().equals(userId.trim())) {
                    return true;
                }
            }
        }
        return false;
    }


    public void updateTheParticipant(String userId, JSONObject data) {
        // A blank or literal "null" id applies the same payload to every participant that has a
        // profile.
        if (userId == null || userId.trim().isEmpty() || userId.trim().equals("null")) {
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    Contact userProfileTable = usersTable.getProfile(partcipantList.get(i).getUserId());
                    if (userProfileTable != null) {
                        // optInt returns 0 for a missing key, so an absent flag reads as false and
                        // an absent status as 0.
                        partcipantList.get(i).setCallStatus(data.optInt("status"));
                        partcipantList.get(i).setVideoAdded(data.optInt("video_active") == 1);
                        partcipantList.get(i).setAudioAdded(data.optInt("audio_active") == 1);
                        partcipantList.get(i).setAudioisMuted(data.optInt("audio_muted") == 1);
                        partcipantList.get(i).setVideoisMuted(data.optInt("video_muted") == 1);
                        partcipantList.get(i).setScreenShareActive(data.optInt("screen_share_active") == 1);
                        partcipantList.get(i).setJointlyCodeActive(data.optInt("jointly_code_active") == 1);
                        partcipantList.get(i).setScreenControlActive(data.optInt("control_screen") == 1);
                        partcipantList.get(i).setIsHost(data.optInt("is_host") == 1);
                        // is_host is kept twice, as a boolean and as the raw int.
                        partcipantList.get(i).setHost(data.optInt("is_host"));
                        partcipantList.get(i).setUserPic(userProfileTable.getUserPic());
                        partcipantList.get(i).setisOrangeMember(userProfileTable.isOrangeMember());

                    }
                }

            }
        } else {
            boolean updated = false;
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    // Exact match, unlike checkTheList, which trims both ids before comparing.
                    if (partcipantList.get(i).getUserId().equals(userId)) {
                        Contact userProfileTable = usersTable.getProfile(userId);
                        if (userProfileTable != null) {
                            partcipantList.get(i).setUserPic(userProfileTable.getUserPic());
                            partcipantList.get(i).setCallStatus(data.optInt("status"));
                            partcipantList.get(i).setVideoAdded(data.optInt("video_active") == 1);
                            partcipantList.get(i).setAudioAdded(data.optInt("audio_active") == 1);
                            partcipantList.get(i).setAudioisMuted(data.optInt("audio_muted") == 1);
                            partcipantList.get(i).setVideoisMuted(data.optInt("video_muted") == 1);
                            partcipantList.get(i).setScreenShareActive(data.optInt("screen_share_active") == 1);
                            partcipantList.get(i).setJointlyCodeActive(data.optInt("jointly_code_active") == 1);
                            partcipantList.get(i).setScreenControlActive(data.optInt("control_screen") == 1);
                            partcipantList.get(i).setIsHost(data.optInt("is_host") == 1);
                            partcipantList.get(i).setHost(data.optInt("is_host"));
                            partcipantList.get(i).setisOrangeMember(userProfileTable.isOrangeMember());
                            updated = true;
                        }
                        break;
                    }
                }
                // Reached both when no entry matches and when the matching entry has no profile.
                // An empty list is never grown here, because this branch only runs when the list
                // already holds someone.
                if (!updated) {
                    // The new entry is looked up by the payload's "user_id", not by the userId
                    // argument, and its picture and orange flag come from the profile as loaded.
                    Contact userProfileTable = usersTable.getProfile(data.optString("user_id"));
                    if (userProfileTable != null) {
                        userProfileTable.setCallStatus(data.optInt("status"));
                        userProfileTable.setVideoAdded(data.optInt("video_active") == 1);
                        userProfileTable.setAudioAdded(data.optInt("audio_active") == 1);
                        userProfileTable.setAudioisMuted(data.optInt("audio_muted") == 1);
                        userProfileTable.setVideoisMuted(data.optInt("video_muted") == 1);
                        userProfileTable.setScreenShareActive(data.optInt("screen_share_active") == 1);
                        userProfileTable.setJointlyCodeActive(data.optInt("jointly_code_active") == 1);
                        userProfileTable.setScreenControlActive(data.optInt("control_screen") == 1);
                        userProfileTable.setIsHost(data.optInt("is_host") == 1);
                        userProfileTable.setHost(data.optInt("is_host"));
                        partcipantList.add(userProfileTable);
                    }
                }
            }

        }

    }


    private void stopServices() {
        // Sends message 1 to the preview page handler, only when one is registered.
        if (HandlerHolder.previewpage != null)
            HandlerHolder.previewpage.sendEmptyMessage(1);

    }

    // Measures the usable call view height once the layout has been drawn.
    public void getheight() {
        if(isScreenShareVisible || isJointlycodeVisible) {
            if (rlWithScreenShare != null) {
                rlWithScreenShare.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        TypedValue tv = new TypedValue();
                        // If the theme has no actionBarSize, viewHeight keeps its previous value.
                        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            // A zero height means layout has not measured yet, so the reduced
                            // display height is used instead.
                            if (rlWithScreenShare.getHeight() == 0) viewHeight = device_height;
                            else {
                                // With screen share, two action bar heights are subtracted.
                                // Example: 1800 px view, 168 px bar, gives 1464.
                                viewHeight = rlWithScreenShare.getHeight() - (actionBarHeight * 2);
                            }
                        }
                        // Removed after the first callback so the height is measured once per call
                        // to getheight.
                        rlWithScreenShare.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }

        }else{
            if (rlWithoutScreenShare != null) {
                rlWithoutScreenShare.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        TypedValue tv = new TypedValue();
                        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            if (rlWithoutScreenShare.getHeight() == 0) viewHeight = device_height;
                            else {
                                // Without screen share, only half a bar is subtracted. Example:
                                // 1800 px view, 168 px bar, gives 1716.
                                viewHeight = rlWithoutScreenShare.getHeight() - (actionBarHeight / 2);
                            }
                        }
                        rlWithoutScreenShare.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    private void setTimer() {
        try {
            // An existing Timer is reused, so each call schedules one more task on it.
            if (timer == null)
                timer = new Timer();

            // First tick after 1 s, then every 1 s.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the text update is posted to
                    // the main looper; count is only touched on the main thread.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The value before the increment is shown, so the first tick shows 0
                            // and count reaches 60 on the sixtieth tick, about 60 s after start.
                            String value = Helper.getInstance().calculateTime(count++);
                            if (tvCallTime != null)
                                tvCallTime.setText(value);
                            // Ends the call after 60 seconds when no video stream is running.
                            if (count == 60 && !isvideostreaming)
                                disconnect(true);
                        }

                    });
                }
            }, 1000, 1000);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getHeightAndWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        device_height = displayMetrics.heightPixels;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            // Example: 2000 px display and a 168 px bar give 2000 - 672 = 1328.
            device_height -= 4 * actionBarHeight;
        }
        // The width is the full display width, with no bar adjustment.
        device_width = displayMetrics.widthPixels;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Orientation changes are ignored when no call is active. Both branches differ only in
            // the LANDSCAPE flag.
            if (Helper.isInCall) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LANDSCAPE = true;
                    // Metrics are refreshed before getheight, whose fallback reads device_height.
                    getHeightAndWidth();
                    getheight();
                    if (isFullscreen) {
                        // DummyActivity is opened only when it is not already running.
                        if (!Helper.getInstance().isActivityRunning(DummyActivity.class, this))
                            Navigation.getInstance().openDummyActivity(context);
                        callTheView();
                    }
                } else {
                    LANDSCAPE = false;
                    getHeightAndWidth();
                    getheight();
                    if (isFullscreen) {
                        if (!Helper.getInstance().isActivityRunning(DummyActivity.class, this))
                            Navigation.getInstance().openDummyActivity(context);
                        callTheView();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tag 1 builds the full-screen call view, tag 2 the small draggable call icon, tag 3 the
     * full-screen view with drag and tap handling gated on Helper.isConf. Any other tag returns
     * the current vFlotingView unchanged, which may be null.
     */
    private View inflateView(int tag) {
        if (tag == 1) {
            // Inflated with a null root, so the XML root's own layout params are dropped; the
            // window params passed to addView decide the size.
            vFlotingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new, null);
            parentLayout = vFlotingView.findViewById(R.id.parent_layout);
            vView = LayoutInflater.from(this).inflate(R.layout.new_call_layout, null);
            parentLayout.removeAllViews();
            parentLayout.addView(vView);
            try {
                Helper.getInstance().closeKeyBoard(this, vView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            initViews(1);

            int LAYOUT_FLAG;
            // Apps cannot add the older system window types to overlays from Android O on, so
            // TYPE_APPLICATION_OVERLAY is required there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.OPAQUE);
            layoutParams.screenOrientation = 2;
            // Black behind the window, primary colour on the call content itself.
            vFlotingView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            vView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            if (windowManager == null)
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                if (windowManager != null) {
                    if (vFlotingView != null && vFlotingView.isAttachedToWindow())
                        windowManager.removeView(vFlotingView);
                    windowManager.addView(vFlotingView, layoutParams);
                    // The full-screen flags change only after addView succeeds; if it throws, they
                    // keep their old values.
                    isFullscreen = true;
                    Helper.isFullScreen = true;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (tag == 2) {
            vFlotingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new_two, null);
            parentLayout = vFlotingView.findViewById(R.id.parent_layout);
            vView = LayoutInflater.from(this).inflate(R.layout.image_item_new, null);
            parentLayout.removeAllViews();
            parentLayout.addView(vView);
            ImageView imageView = vView.findViewById(R.id.imageView);
            // Before Lollipop the platform cannot load vector drawables, so VectorDrawableCompat
            // is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                imageView.setImageResource(R.drawable.contact_phone_dial_icon_white_big);
            else
                imageView.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.contact_phone_dial_icon_white_big, null));
            // In this mode the flags are cleared before addView, so they read false even if adding
            // the icon fails.
            isFullscreen = false;
            Helper.isFullScreen = false;
            final WindowManager.LayoutParams finalParams;
            int LAYOUT_FLAG;
            try {
                Helper.getInstance().closeKeyBoard(this, vView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            finalParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
            // Starting offset of the icon in pixels; dragging moves it from here.
            finalParams.x = 100;
            finalParams.y = 100;
            if (windowManager == null)
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                if (windowManager != null) {
                    if (vFlotingView != null && vFlotingView.isAttachedToWindow())
                        windowManager.removeView(vFlotingView);
                    windowManager.addView(vFlotingView, finalParams);
                    isFullscreen = false;
                    Helper.isFullScreen = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    // Taps within 2 s of the last accepted one are ignored. The stamp is taken
                    // before the other checks, so a tap that stops the service or hits full screen
                    // also starts the 2 s window.
                    if (SystemClock.elapsedRealtime() - mLastClickTimes < 2000) {
                        return false;
                    }
                    mLastClickTimes = SystemClock.elapsedRealtime();
                    try {
                        if (isFullscreen)
                            return true;
                        // Tapping the icon when no call is active stops the service instead of
                        // restoring the call view.
                        if (!Helper.isInCall) {
                            stopSelf();
                            return true;
                        }
                        click_count++;
                        maximize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return super.onSingleTapUp(event);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (isFullscreen)
                        return true;
                    if (!Helper.isInCall) {
                        stopSelf();
                        return true;
                    }
                    return super.onDoubleTap(e);
                }
            });
            // Lets the floating icon be dragged around the screen.
            vFlotingView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                public boolean onTouch(View view, MotionEvent event) {
                    if (!isFullscreen) {
                        // Every event goes to the detector first, so taps are still recognised on
                        // the draggable icon.
                        detector.onTouchEvent(event);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if(!isFullscreen) {
                                    initialX = finalParams.x;
                                    initialY = finalParams.y;
                                    initialTouchX = event.getRawX();
                                    initialTouchY = event.getRawY();
                                }
                                // Returning true on DOWN is what makes the view receive the MOVE
                                // and UP events that follow.
                                return true;
                            case MotionEvent.ACTION_UP:
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                try {
                                    if(!isFullscreen) {
                                        // Raw screen coordinates are used because the window
                                        // itself moves; view-relative ones would shift under the
                                        // finger. Example: x starts at 100 and the finger moves
                                        // from 300 to 380, so x becomes 180.
                                        finalParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                                        finalParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                                        windowManager.updateViewLayout(vFlotingView, finalParams);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                        }
                    }
                    // In full screen the touch is not consumed, so it reaches the child views.
                    return false;
                }
            });
        } else if (tag == 3) {
            vFlotingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new, null);
            parentLayout = vFlotingView.findViewById(R.id.parent_layout);
            vView = LayoutInflater.from(this).inflate(R.layout.new_call_layout, null);
            parentLayout.removeAllViews();
            parentLayout.addView(vView);
            try {
                Helper.getInstance().closeKeyBoard(this, vView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            initViews(1);

            int LAYOUT_FLAG;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.OPAQUE);
            layoutParams.screenOrientation = 2;
            vFlotingView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            vView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            if (windowManager == null)
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                if (windowManager != null) {
                    if (vFlotingView != null && vFlotingView.isAttachedToWindow())
                        windowManager.removeView(vFlotingView);
                    windowManager.addView(vFlotingView, layoutParams);
                    isFullscreen = true;
                    Helper.isFullScreen = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    if (SystemClock.elapsedRealtime() - mLastClickTimes < 2000) {
                        return false;
                    }
                    mLastClickTimes = SystemClock.elapsedRealtime();
                    try {
                        if (isFullscreen)
                            return true;
                        // This mode checks Helper.isConf, not Helper.isInCall as the icon does.
                        if (!Helper.isConf) {
                            stopSelf();
                            return true;
                        }
                        click_count++;
                        maximize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return super.onSingleTapUp(event);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (isFullscreen)
                        return true;
                    if (!Helper.isConf) {
                        stopSelf();
                        return true;
                    }
                    return super.onDoubleTap(e);
                }
            });

            // This is the same object as layoutParams, so dragging in this mode moves the
            // full-screen window's own params; the drag code only acts once isFullscreen has
            // turned false.
            final WindowManager.LayoutParams finalParams = layoutParams;
            vFlotingView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                public boolean onTouch(View view, MotionEvent event) {
                    if (!isFullscreen) {
                        detector.onTouchEvent(event);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if(!isFullscreen) {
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
                                    if(!isFullscreen) {
                                        finalParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                                        finalParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                                        windowManager.updateViewLayout(vFlotingView, finalParams);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                        }
                    }
                    return false;
                }
            });
        }
        return vFlotingView;
    }

    LinearLayout marco;
    RelativeLayout rlSelfView;
    FrameLayout frameview;
    RelativeLayout actionBar,llCallOptions,rlUpArrow,rlDownArrow;
    ZoomableRelativeLayout rlZoomView;
    RelativeLayout rlSelfImageLoader,rlUpandDownArrow;
    TextView actionLable;
    ImageView ivCamSwith, ivEndCall, ivMinimizing,ivUpArrow,ivDownArrow,ivCollapseView;
    ImageView remoteProfilePic,selfProfilePic,ivParticipant;
    ImageButton actionBack;
    boolean isAlreadyRegistered = false;
    public static String callTexting="";
    private long mLastClickTime = 0;
    private long mLastClickTimesss = 0;
    private int closeclick_count=0;
    View vView;
    int small_video_window_height;
    int xDelta;
    int yDelta;
    int switchCam = 1;
    public long mLastClickTimeTap = 0;
    int planType=0;
    FlexboxLayoutManager manager=null;
    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScrollUp()
        {

        }

        @Override
        public void onScrollDown() {

        }
        @Override
        public void onScroll(RecyclerView recyclerView, int dx, int dy) {
            // Scrolling either participant list resets updateCount to 0.
            updateCount = 0;
        }
    };

    private void initViews(int localStreamHeight){
            actionBack=(ImageButton) vView.findViewById(R.id.action_back);
              actionLable=(TextView) vView.findViewById(R.id.actionLabel);

            internet_view = (TextView) vView.findViewById(R.id.internet_view);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_no_internet);
            internet_view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
            frameview = (FrameLayout) vView.findViewById(R.id.frameview);
            twoUserView = (RelativeLayout) vView.findViewById(R.id.twoUserView);
            remoteUserSurface = (SurfaceViewRenderer) vView.findViewById(R.id.remoteUserSurface);
            selfUserSurface = (SurfaceViewRenderer) vView.findViewById(R.id.selfUserSurface);
            screenShareSurface = (SurfaceViewRenderer) vView.findViewById(R.id.screenShareSurface);
            rvListOfSurfaces = (RecyclerView) vView.findViewById(R.id.rvListOfSurfaces);
            ivCollapseView=(ImageView)vView.findViewById(R.id.ivCollapseView);
            ivCollapseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only landscape reacts. If the minimize and action bar views are both hidden,
                    // the controls go INVISIBLE. Otherwise they go GONE, but only while the expand
                    // button is hidden.
                    if(AppSocket.screenOrientation== Configuration.ORIENTATION_LANDSCAPE){
                        if(ivMinimizing!=null&&ivMinimizing.getVisibility()!=View.VISIBLE){
                            if(actionBar!=null&&actionBar.getVisibility()!=View.VISIBLE){
                                startVisibleAnimation(View.INVISIBLE);
                            }else  if(ivExpandView!=null&&ivExpandView.getVisibility()!=View.VISIBLE){
                                startVisibleAnimation(View.GONE);
                            }
                        }else  if(ivExpandView!=null&&ivExpandView.getVisibility()!=View.VISIBLE){
                            startVisibleAnimation(View.GONE);
                        }
                    }
                }
            });

            jointCodeWebView=(WebView)vView.findViewById(R.id.jointCodeWebView);
            jointCodeWebView.getSettings().setJavaScriptEnabled(true);
            jointCodeWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            jointCodeWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            jointCodeWebView.getSettings().setAllowContentAccess(true);
            jointCodeWebView.getSettings().setUseWideViewPort(true);
            jointCodeWebView.setVerticalScrollBarEnabled(true);
            jointCodeWebView.setHorizontalScrollBarEnabled(true);
            jointCodeWebView.setWebViewClient(new AppWebViewClients());
            jointCodeWebView.getSettings().setBuiltInZoomControls(true);
            jointCodeWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            jointCodeWebView.setFocusable(false);
            jointCodeWebView.setSelected(false);

            jointCodeWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Any event that arrives within 500 ms of the last handled one is consumed
                    // here (return true). So only the first event of each 500 ms window, usually
                    // ACTION_DOWN, reaches the page, and the MOVE and UP events of a quick gesture
                    // are swallowed. mLastClickTimeTap is shared with the marco listener, so a
                    // touch on either one starts the window for both.
                    if (SystemClock.elapsedRealtime() - mLastClickTimeTap < 500){
                        return true;
                    }
                    mLastClickTimeTap = SystemClock.elapsedRealtime();
                    if(AppSocket.screenOrientation== Configuration.ORIENTATION_LANDSCAPE){

                        if(ivMinimizing!=null&&ivMinimizing.getVisibility()!=View.VISIBLE){
                            if(actionBar!=null&&actionBar.getVisibility()!=View.VISIBLE){
                                startVisibleAnimation(View.INVISIBLE);
                            }else  if(ivExpandView!=null&&ivExpandView.getVisibility()!=View.VISIBLE){
                                startVisibleAnimation(View.GONE);
                            }
                        }else  if(ivExpandView!=null&&ivExpandView.getVisibility()!=View.VISIBLE){
                            startVisibleAnimation(View.GONE);
                        }
                    }
                    return false;
                }
            });

            // The URL is loaded only after AppWebViewClients is set above, so that links on the
            // first page already open in this view.
            if(isJointlycodeVisible)
                loadWebUrl(jointCodeUrl);

            llCallOptions = (RelativeLayout) vView.findViewById(R.id.llCallOptions);
            ivVideoMute = (ImageView) vView.findViewById(R.id.ivVideoMute);
            ivVideoMute.setOnClickListener(this);
            ivAudioMute = (ImageView) vView.findViewById(R.id.ivAudioMute);
            ivAudioMute.setOnClickListener(this);
            ivCamSwith = (ImageView) vView.findViewById(R.id.ivCamSwith);
            ivCamSwith.setOnClickListener(this);
            ivSpeaker = (ImageView) vView.findViewById(R.id.ivSpeaker);
            ivSpeaker.setOnClickListener(this);
            ivEndCall = (ImageView) vView.findViewById(R.id.ivEndCall);
            actionBar = (RelativeLayout) vView.findViewById(R.id.actionBar);
            actionBar.setBackgroundColor(ContextCompat.getColor(this, Theme.getColor(R.color.colorPrimaryDark, Theme.PRESENT_THEME, true)));
            marco = (LinearLayout) vView.findViewById(R.id.marco);
            rlSelfView = (RelativeLayout) vView.findViewById(R.id.rlSelfView);
            rlUpandDownArrow = (RelativeLayout) vView.findViewById(R.id.rlUpandDownArrow);

            ivUpArrow = (ImageView) vView.findViewById(R.id.ivUpArrow);
            rlUpArrow = (RelativeLayout) vView.findViewById(R.id.rlUpArrow);

            ivDownArrow = (ImageView) vView.findViewById(R.id.ivDownArrow);
            rlDownArrow = (RelativeLayout) vView.findViewById(R.id.rlDownArrow);

            ivMinimizing = (ImageView) vView.findViewById(R.id.ivMinimizing);
            ivExpandView =(ImageView)vView.findViewById(R.id.ivExpandView);

            tvScreenShareConnect =(TextView)vView.findViewById(R.id.tvScreenShareConnect);
            tvToastMessage = (TextView) vView.findViewById(R.id.tvToastMessage);
            ivMinimizing.setOnClickListener(this);
            ivExpandView.setOnClickListener(this);
            // LANDSCAPE is static and copies AppSocket.screenOrientation at the time initViews
            // runs, so it stays stale until initViews runs again.
            if (AppSocket.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                LANDSCAPE = true;
            }else {
                LANDSCAPE = false;
            }

            // The expand button appears only in landscape while a screen share or the joint code
            // page is visible. The minimize button always starts hidden.
            if(AppSocket.screenOrientation== Configuration.ORIENTATION_LANDSCAPE){
                if(isScreenShareVisible||isJointlycodeVisible){
                    ivExpandView.setVisibility(View.VISIBLE);
                }else {
                    ivExpandView.setVisibility(View.GONE);
                }
                ivMinimizing.setVisibility(View.GONE);

            }else {
                ivExpandView.setVisibility(View.GONE);
                ivMinimizing.setVisibility(View.GONE);
            }

             rlRemoteImageLoader=(RelativeLayout)vView.findViewById(R.id.rlRemoteImageLoader);
             rlSelfImageLoader=(RelativeLayout)vView.findViewById(R.id.rlSelfImageLoader);
             remoteProfilePic=(ImageView) vView.findViewById(R.id.remoteProfilePic);
             selfProfilePic=(ImageView) vView.findViewById(R.id.selfProfilePic);
                                 remoteShortName=(TextView)vView.findViewById(R.id.remoteShortName);
             remoteName=(TextView)vView.findViewById(R.id.remoteName);
             selfShortName=(TextView)vView.findViewById(R.id.selfShortName);
             selfName=(TextView)vView.findViewById(R.id.selfName);
             screenShareUserName=(TextView)vView.findViewById(R.id.screenShareUserName);
            rvListOfSurfacesList = (RecyclerView) vView.findViewById(R.id.rvListOfSurfacesList);


             rlZoomView=(ZoomableRelativeLayout)vView.findViewById(R.id.rlZoomView);
            rvListOfSurfaces.addOnScrollListener(recyclerScrollListener);
            rvListOfSurfacesList.addOnScrollListener(recyclerScrollListener);
            rlWithoutScreenShare=(RelativeLayout)vView.findViewById(R.id.rlWithoutScreenShare);
            rlWithScreenShare=(RelativeLayout)vView.findViewById(R.id.rlWithScreenShare);
            ivParticipant=(ImageView)vView.findViewById(R.id.ivParticipant);
            tvCallTime =(TextView)vView.findViewById(R.id.tvCallTime);
            rlZoomView.setTouchlistenr(this);
            rlUpArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(rvListOfSurfaces!=null){
                        rvListOfSurfaces.scrollToPosition(0);

                    }
                }
            });
            rlDownArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(rvListOfSurfaces!=null){
                        // The last position is taken from partcipantList.size(), so the list and
                        // the adapter rows are expected to stay the same length.
                        rvListOfSurfaces.scrollToPosition(partcipantList.size()-1);
                    }
                }
            });

        getheight();
          tvConnectingText = (TextView)vView.findViewById(R.id.tvConnectingText);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              // only for lollipop and newer versions
              actionBack.setImageResource(R.drawable.ic_arrow_new);
              ivMinimizing.setImageResource(R.drawable.ic_minimize_new_small);
              ivExpandView.setImageResource(R.drawable.ic_maximize_new_small);
              ivEndCall.setImageResource(R.drawable.ic_end_call);
              ivUpArrow.setImageResource(R.drawable.ic_uparrow_new);
              ivDownArrow.setImageResource(R.drawable.ic_downarrow_new);
              ivParticipant.setImageResource(R.drawable.ic_participants_new);

              if (localVideoTrack != null && localVideoTrack.enabled()) {
                  ivCamSwith.setImageResource(R.drawable.ic_camera_switch);
              }else{
                  ivCamSwith.setImageResource(R.drawable.ic_camera_switch_gray);
              }
          }else{
              // Before Lollipop, vector resources cannot be set by resource id, so each icon is
              // inflated through VectorDrawableCompat instead.
              Resources res = getResources();
              Drawable vectorDrawableoff = null,vectorDrawableon=null;
              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_maximize_new_small, null);
              vectorDrawableon=
                      VectorDrawableCompat.create(res, R.drawable.ic_minimize_new_small, null);

              ivExpandView.setImageDrawable(vectorDrawableoff);
              ivMinimizing.setImageDrawable(vectorDrawableon);

              res = getResources();
              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_arrow_new, null);
              actionBack.setImageDrawable(vectorDrawableoff);

              res = getResources();
              // On older devices the camera-switch icon follows the parity of switchCam: odd
              // values, including the starting 1, give the coloured icon. On newer devices it
              // follows whether localVideoTrack is enabled.
              vectorDrawableoff = VectorDrawableCompat.create(res, switchCam % 2 != 0 ? R.drawable.ic_camera_switch : R.drawable.ic_camera_switch_gray, null);
              ivCamSwith.setImageDrawable(vectorDrawableoff);

              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_end_call, null);
              ivEndCall.setImageDrawable(vectorDrawableoff);

              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_uparrow_new, null);
              ivUpArrow.setImageDrawable(vectorDrawableoff);

              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_downarrow_new, null);
              ivDownArrow.setImageDrawable(vectorDrawableoff);

              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_participants_new, null);
              ivParticipant.setImageDrawable(vectorDrawableoff);

          }
        ivEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                closeclick_count++;
                boolean ishostcheck = false;
                // The host flag comes from the logged-in user's own entry and stays false when
                // that user is not in the list.
                if(partcipantList!=null&&partcipantList.size()>0){
                    for(int i=0;i<partcipantList.size();i++){
                        if(partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)){
                            ishostcheck =partcipantList.get(i).getIsHost();
                            break;
                        }
                    }
                }
                // Only participants with call status 1 are counted as connected for the end-call
                // dialog.
                int connected=0;
                if(partcipantList!=null&&partcipantList.size()>0) {
                    for(int i=0;i<partcipantList.size();i++){
                        if(partcipantList.get(i).getCallStatus()==1){
                            connected++;
                        }
                    }
                }
                showTheEndCallDialog(ishostcheck,connected);
                // closeclick_count grows on every accepted tap (taps at least 800 ms apart) and
                // nothing in this class resets it. From the fourth such tap onward, System.exit(0)
                // ends the whole process right after the end-call dialog is requested.
                if(closeclick_count>3){
                    System.exit(0);
                }

            }
        });
        llCallOptions.setBackgroundColor(Color.BLACK);

        if (LANDSCAPE) {
            ViewGroup.LayoutParams layoutParams = null;
            layoutParams = rvListOfSurfacesList.getLayoutParams();
            // In landscape, the participant strip becomes a vertical column a quarter of the
            // device width wide. For example, a width of 2400 gives 600 px.
            int width = (int) (AppSocket.deviceWidth * .25);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = width ;
            rvListOfSurfacesList.setLayoutParams(layoutParams);
            rvListOfSurfacesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        } else {
             rvListOfSurfacesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
         }
        // With exactly two participants, the first entry that is not the logged-in user names the
        // remote view and gets the host icon if it is host, then the loop stops. A self entry seen
        // first is labelled and hidden only when it is host. With three or more participants,
        // neither name view is set here.
        if(partcipantList!=null&&partcipantList.size()==2){
            for (int i = 0; i < partcipantList.size(); i++) {
                if (!partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                    if(partcipantList.get(i).getIsHost()){
                        Drawable img = context.getResources().getDrawable(R.drawable.ic_host_icon);
                        remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null,img, null);
                    }else{
                        remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
                    }
                    remoteName.setText(partcipantList.get(i).getName());
                    break;
                } else {
                    if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        if(partcipantList.get(i).getIsHost()){
                            if(partcipantList.get(i).getIsHost()){
                                Drawable img = context.getResources().getDrawable(R.drawable.ic_host_icon);
                                selfName.setCompoundDrawablesWithIntrinsicBounds(null, null,img, null);
                            }else{
                                selfName.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
                            }
                            selfName.setText(getString(R.string.Myself));
                            selfName.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }else {
            // With fewer than two participants, only the logged-in user is present, so the remote
            // slot is labelled Myself and then hidden.
            if(partcipantList.size()<2){
                boolean ishostcheck=false;
                for (int i = 0; i < partcipantList.size(); i++) {
                    if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        ishostcheck=partcipantList.get(i).getIsHost();
                    }
                }
                if(ishostcheck){
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_host_icon);
                    remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null,img, null);
                }else{
                    remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
                }
                remoteName.setText(getString(R.string.Myself));
                remoteName.setVisibility(View.GONE);
            }
        }

        ivParticipant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call view is minimized before the participant list opens, so the list is not
                // drawn under the call overlay.
                minimize();
                Navigation.getInstance().openCallParticipantList(context,partcipantList,AppSocket.loginUserID,isHost);
            }
        });
            actionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This has its own 800 ms debounce timestamp, separate from the end-call
                    // button, and it minimizes only while isFullscreen is true.
                    if (SystemClock.elapsedRealtime() - mLastClickTimesss < 800){
                        return;
                    }
                    mLastClickTimesss = SystemClock.elapsedRealtime();
                    click_count++;
                    if (isFullscreen) {
                        minimize();

                    }

                }
        });


        manager = new FlexboxLayoutManager(this,1);
        manager.setJustifyContent(2);
        rvListOfSurfaces.setLayoutManager(manager);
        adapter = new MyStreamAdapter();
        adapter.setheights(true);
        rvListOfSurfaces.setAdapter(adapter);
        rlSelfView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Dragging the self view works only in portrait. In landscape the listener returns
                // false and the touch is left to other handlers.
                if(AppSocket.screenOrientation==Configuration.ORIENTATION_PORTRAIT) {
                    final int X = (int) event.getRawX();
                    final int Y = (int) event.getRawY();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:
                            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
                                    .getLayoutParams();
                            // X and Y are raw screen coordinates. xDelta and yDelta keep the
                            // finger's offset from the view's top-left margin, so the window moves
                            // with the finger instead of jumping its corner under it.
                            xDelta = X - lParams.leftMargin;
                            yDelta = Y - lParams.topMargin;
                            view.setLayoutParams(lParams);
                            view.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            RelativeLayout.LayoutParams newlp = (RelativeLayout.LayoutParams) view
                                    .getLayoutParams();
                            // After a drag, the anchor rules are removed so that the margins set
                            // during ACTION_MOVE alone place the window. While those rules stay,
                            // RelativeLayout keeps pinning the view to the parent's right or
                            // bottom.
                            newlp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            newlp.removeRule(RelativeLayout.ABOVE);
                            newlp.removeRule(RelativeLayout.ALIGN_PARENT_END);
                            newlp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            newlp.removeRule(RelativeLayout.LEFT_OF);
                            view.setLayoutParams(newlp);
                            view.invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                                    .getLayoutParams();

                            if (llCallOptions.getVisibility() == View.INVISIBLE || actionBar.getVisibility() == View.INVISIBLE) {
                                // Each axis is checked on its own, and a move outside the range is
                                // dropped, not clamped, so the window stops at the last valid
                                // spot. For example, with device_width 1080 and
                                // small_video_window_height 300, leftMargin only takes values from
                                // 1 to 779.
                                if (X - xDelta > 0 && X - xDelta < device_width - small_video_window_height)
                                    layoutParams.leftMargin = X - xDelta;
                                // With both bars hidden, the vertical limit leaves room for the
                                // window plus a quarter of its height. For example, 1920 - 300 -
                                // 300/4 = 1545.
                                if (Y - yDelta > 0 && Y - yDelta < device_height - small_video_window_height - small_video_window_height / 4)
                                    layoutParams.topMargin = Y - yDelta;
                            } else {
                                // With the bars shown, twice the action bar height is kept free at
                                // the bottom. If the action bar reports 0 height, for example
                                // before layout, twice the call options height is used instead.
                                int toolbarheight = actionBar.getHeight() * 2;
                                if (toolbarheight == 0) {
                                    toolbarheight = llCallOptions.getHeight() * 2;
                                }
                                if (X - xDelta > 0 && X - xDelta < device_width - small_video_window_height)
                                    layoutParams.leftMargin = X - xDelta;
                                if (Y - yDelta > 0 && Y - yDelta < device_height - toolbarheight) {
                                    layoutParams.topMargin = Y - yDelta;
                                }
                            }
                            view.setLayoutParams(layoutParams);
                            view.invalidate();
                            break;
                    }
                    marco.invalidate();
                    return true;
                }
                return false;
            }
        });

        // The listener is attached only if sharing is visible at build time. The flags are static
        // and can change later, so they are checked again on each touch.
        if(AppSocket.screenOrientation==Configuration.ORIENTATION_LANDSCAPE){
            if (isScreenShareVisible||isJointlycodeVisible) {
                    marco.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Unlike the WebView listener, events inside the 500 ms window return
                            // false, so they still pass through to the views below.
                            if (SystemClock.elapsedRealtime() - mLastClickTimeTap < 500){
                                return false;
                            }
                            mLastClickTimeTap = SystemClock.elapsedRealtime();
                            if(isScreenShareVisible||isJointlycodeVisible){
                                if(AppSocket.screenOrientation== Configuration.ORIENTATION_LANDSCAPE){
                                    if(ivMinimizing!=null&&ivMinimizing.getVisibility()!=View.VISIBLE){
                                        if(actionBar!=null&&actionBar.getVisibility()!=View.VISIBLE){
                                            startVisibleAnimation(View.GONE);
                                        }
                                    }
                                }
                            }
                            return  false;
                        }
                    });
            }

            }

        // Plan type 1 hides the participant list button.
        if(planType==1){
            ivParticipant.setVisibility(View.GONE);
        }else{
            ivParticipant.setVisibility(View.VISIBLE);
        }
        setTheSurfaceViewVisibleOrGone();
        initVideo();
        updateTheBottomViews();
        // initViews can run again on the same service instance. The start, the socket signalling
        // and the choice of call label happen only the first time. A CALL_TYPE outside 1 to 3
        // leaves the static callTexting as it was.
        if(!isAlreadyRegistered)
        {
            isAlreadyRegistered=true;
            start();

            socketSignalCalling();

            // CALL_TYPE starts at 3, so an unchanged value gives "Audio call".
            switch (CALL_TYPE)
            {

                case 1:
                    callTexting="Screensharing";
                    break;
                case 2:
                    callTexting="Video call";
                    break;
                case 3:
                    callTexting="Audio call";
                    break;

            }
        }
        actionLable.setText(callTexting);
        // The timer gets 0 when the socket is connected and 1 otherwise.
        if(mSocket!=null&&mSocket.connected()){
            setTheConntedTimer(0);
        }else{
            setTheConntedTimer(1);
        }
    }

    public class AppWebViewClients extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from handling the link itself, so this explicit
            // loadUrl is what keeps every link inside jointCodeWebView rather than handing it to
            // another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view,url);
        }
    }
    MediaConstraints sdpConstraints;
    android.app.Dialog callendDialog = null;

    /**
     * Does nothing for a null view.
     */
    private void hideKeyboard(Context contex, View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) contex.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is shown only if the view actually took focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void loadWebUrl(String url) {
        jointCodeWebView.loadUrl(url);


    }

    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }


    private void showTheEndCallDialog(boolean showEndCall, int meadalPlayerCounts) {
        // With two or fewer players the whole call ends with no dialog. The second branch below
        // repeats this condition, so only the dialog path follows for larger calls.
        if (meadalPlayerCounts <= 2) {
            try {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("call_id", CALL_ID);
                    jsonObject.put("user_id", AppSocket.loginUserID);
                    mSocket.emit("end_call", jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {
                        }
                    });
                } else {
                    // With no connected socket nothing is emitted; the end is passed to
                    // storeCallEndData instead.
                    storeCallEndData();
                }
                // Tears down local call state whether or not the server was told.
                disconnect(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (showEndCall && meadalPlayerCounts <= 2) {
            try {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("call_id", CALL_ID);
                    jsonObject.put("user_id", AppSocket.loginUserID);
                    mSocket.emit("end_call", jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {
                        }
                    });
                } else {
                    storeCallEndData();
                }
                disconnect(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        View view = View.inflate(this, R.layout.call_end_layout, null);
        callendDialog = new Dialog(getApplicationContext());
        callendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callendDialog.setCancelable(true);
        callendDialog.setContentView(view);
        callendDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Dialog takes half the screen width, e.g. 1080 px wide gives 540 px.
        callendDialog.getWindow().getAttributes().width = (int) (getDeviceMetrics(context).widthPixels * 0.5);
        int LAYOUT_FLAG;
        // Shown from a Service with no activity window, so it needs an overlay window type. From
        // API 26 only TYPE_APPLICATION_OVERLAY is allowed, and it requires the draw-over-apps
        // permission.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        callendDialog.getWindow().setType(LAYOUT_FLAG);
        TextView tvSelfExits = callendDialog.findViewById(R.id.tvSelfExits);
        View view1 = callendDialog.findViewById(R.id.viewExists);
        TextView tvEndCall = callendDialog.findViewById(R.id.tvEndCall);

        // showEndCall offers both "leave" and "end for all"; otherwise only "leave" shows and the
        // divider is hidden.
        if (showEndCall) {
            tvSelfExits.setVisibility(View.VISIBLE);
            tvEndCall.setVisibility(View.VISIBLE);
        } else {
            view1.setVisibility(View.GONE);
            tvSelfExits.setVisibility(View.VISIBLE);
            tvEndCall.setVisibility(View.GONE);
        }

        tvSelfExits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    callendDialog.dismiss();
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", AppSocket.loginUserID);
                        jsonObject.put("call_id", CALL_ID);
                        // leave_call removes only this user; end_call below ends the call for
                        // everyone.
                        mSocket.emit("leave_call", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                            }
                        });
                    } else {
                        storeCallEndData();
                    }
                    disconnect(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tvEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    callendDialog.dismiss();
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", AppSocket.loginUserID);
                        jsonObject.put("call_id", CALL_ID);
                        mSocket.emit("end_call", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                            }
                        });
                    } else {
                        storeCallEndData();
                    }
                    disconnect(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        callendDialog.show();
    }

    /**
     * Active means call status 1 with audio or video added.
     */
    public void setTheSurfaceViewVisibleOrGone() {
        int activeParticipantSize = 0;
        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getCallStatus() == 1 && (partcipantList.get(i).getAudioAdded() || partcipantList.get(i).getVideoAdded())) {
                    activeParticipantSize = activeParticipantSize + 1;
                }
            }
        }
        // When both flags are set, screen share wins over the jointly code view.
        if (isScreenShareVisible || isJointlycodeVisible) {
            rlWithScreenShare.setVisibility(View.VISIBLE);
            twoUserView.setVisibility(View.GONE);
            rlWithoutScreenShare.setVisibility(View.GONE);
            if (isScreenShareVisible) {
                screenShareSurface.setVisibility(View.VISIBLE);
                jointCodeWebView.setVisibility(View.GONE);
            } else {
                screenShareSurface.setVisibility(View.GONE);
                jointCodeWebView.setVisibility(View.VISIBLE);
            }
            if (activeParticipantSize > 0) {
                rvListOfSurfacesList.setVisibility(View.VISIBLE);
                setTheAdapter(false);
            }
        } else {
            rlWithoutScreenShare.setVisibility(View.VISIBLE);
            rlWithScreenShare.setVisibility(View.GONE);
            // More than two active participants switch to the list of surfaces. Otherwise each
            // participant's image is loaded for the two-user layout.
            if (activeParticipantSize > 2) {
                twoUserView.setVisibility(View.GONE);
                rvListOfSurfaces.setVisibility(View.VISIBLE);
                setTheAdapter(true);
            } else {
                if (partcipantList != null && partcipantList.size() > 0) {
                    for (int i = 0; i < partcipantList.size(); i++) {
                        loadImages(partcipantList.get(i).getUserId());
                    }
                }
            }
        }
    }

    private void socketSignalCalling() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on its own thread so this 2 s wait never blocks the caller. The
                        // socket work below starts immediately.
                        Thread.sleep(2000);
                        if (HandlerHolder.newmessageUiHandler != null)
                            HandlerHolder.newmessageUiHandler.obtainMessage(71).sendToTarget();
                        if (HandlerHolder.conversationHandler != null)
                            HandlerHolder.conversationHandler.obtainMessage(71).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            if (mSocket != null && mSocket.connected()) {
                // joinClick fetches the current participants. Otherwise a non-caller accepts the
                // call via call_permission; the caller sends neither.
                if (joinClick) {
                    JSONObject participantsRequest = new JSONObject();
                    participantsRequest.put("call_id", CALL_ID);
                    participantsRequest.put("user_id", AppSocket.loginUserID);
                    mSocket.emit("get_call_participants", participantsRequest, new Ack() {
                        @Override
                        public void call(Object... args) {
                            // This ack carries the participant map, keyed by user id, in args[1].
                            // A literal "null" is treated as no data.
                            if (args != null && args != null && args.length > 1 && args[1] != null && !args[1].equals("null")) {
                                JSONObject jsonObject = (JSONObject) args[1];
                                if (jsonObject != null) {
                                    Iterator<String> iterator = jsonObject.keys();

                                    // Own entry is updated first; the loop then skips it,
                                    // comparing trimmed ids.
                                    if (jsonObject.has(AppSocket.loginUserID)) {
                                        updateTheParticipant(AppSocket.loginUserID, jsonObject.optJSONObject(AppSocket.loginUserID));
                                    }
                                    for (; iterator.hasNext(); ) {
                                        String key = iterator.next();
                                        if (AppSocket.loginUserID.trim().equals(key.trim())) {
                                            continue;
                                        }
                                        JSONObject participant = jsonObject.optJSONObject(key);
                                        updateTheParticipant(key, participant);
                                        if (participant.optInt("status") == 1) {
                                            if (participant.optInt("jointly_code_active") == 1)
                                                isJointlycodeVisible = true;
                                            if (participant.optInt("screen_share_active") == 1) {
                                                isScreenShareVisible = true;
                                                // Stream type 2 is used for screen share and 1 for
                                                // audio/video. A peer with both gets two initWebrtc
                                                // calls.
                                                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, key), key, 2);
                                            }
                                            if (participant.optInt("audio_active") == 1 || participant.optInt("video_active") == 1)
                                                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, key), key, 1);
                                        }

                                    }

                                }
                            }
                        }
                    });
                    // The emit above returns before its ack runs. So this check uses the flag as
                    // it stood before this response.
                    if (isScreenShareVisible) {
                        int activeParticipantSize = 0;
                        if (partcipantList != null && partcipantList.size() > 0) {
                            for (int i = 0; i < partcipantList.size(); i++) {
                                if (partcipantList.get(i).getCallStatus() == 1 && (partcipantList.get(i).getVideoAdded() || partcipantList.get(i).getAudioAdded())) {
                                    activeParticipantSize = activeParticipantSize + 1;
                                    // Stops at the first active participant, so the count is only
                                    // ever 0 or 1.
                                    break;
                                }
                            }

                            if (activeParticipantSize > 0)
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setTheAdapter(false);
                                    }
                                });
                        }
                    }
                } else {
                    if (!meCalling) {
                        JSONObject permissionRequest = new JSONObject();
                        // permission 1 accepts the call for this user.
                        permissionRequest.put("permission", Values.NewCallPermissions.ACCEPT);
                        permissionRequest.put("call_id", CALL_ID);
                        permissionRequest.put("user_id", AppSocket.loginUserID);
                        mSocket.emit("call_permission", permissionRequest, new Ack() {
                            @Override
                            public void call(Object... args) {
                                // call_permission returns its response in args[0], unlike
                                // get_call_participants above.
                                JSONObject response = (JSONObject) args[0];
                                if (response != null && response.optBoolean("success")) {
                                    JSONObject jsonObject = response.optJSONObject("participants");
                                    if (jsonObject.has(AppSocket.loginUserID)) {
                                        JSONObject participant = jsonObject.optJSONObject(AppSocket.loginUserID);
                                        if (participant.optInt("jointly_code_active") == 1)
                                            isJointlycodeVisible = true;
                                        updateTheParticipant(AppSocket.loginUserID, jsonObject.optJSONObject(AppSocket.loginUserID));
                                    }

                                    Iterator<String> iterator = jsonObject.keys();
                                    for (; iterator.hasNext(); ) {
                                        String key = iterator.next();
                                        if (AppSocket.loginUserID.trim().equals(key.trim())) {
                                            continue;
                                        }
                                        JSONObject participant = jsonObject.optJSONObject(key);
                                        updateTheParticipant(key, participant);
                                        if (participant.optInt("status") == 1) {
                                            if (participant.optInt("jointly_code_active") == 1)
                                                isJointlycodeVisible = true;
                                            if (participant.optInt("screen_share_active") == 1) {
                                                isScreenShareVisible = true;
                                                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, key), key, 2);
                                            }
                                            if (participant.optInt("audio_active") == 1 || participant.optInt("video_active") == 1)
                                                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, key), key, 1);
                                        }

                                    }

                                    if (isScreenShareVisible && partcipantList != null && partcipantList.size() > 0) {
                                        int activeParticipantSize = 0;
                                        for (int i = 0; i < partcipantList.size(); i++) {
                                            if (partcipantList.get(i).getCallStatus() == 1 && (partcipantList.get(i).getVideoAdded() || partcipantList.get(i).getAudioAdded())) {
                                                activeParticipantSize = activeParticipantSize + 1;
                                                break;
                                            }
                                        }

                                        if (activeParticipantSize > 0)
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setTheAdapter(false);
                                                }
                                            });
                                    }
                                }
                            }
                        });

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSocketId(String call_Id, String fromId, String toId) {
        // Orders the two ids so both ends derive the same key. This is a String comparison, not a
        // numeric one. Call "c1" between "7" and "3" gives "c1_7_3" from either side. "12" vs "9"
        // gives "c1_9_12", because "9" sorts after "12".
        if (fromId.compareTo(toId) > 0) {
            return call_Id + "_" + (fromId) + "_" + toId;
        } else {
            return call_Id + "_" + (toId) + "_" + fromId;
        }
    }

    public void onOffer(JSONObject jsonObject, String offerFrom, String offerTo, int streamType) {
        try {
            // The participant status update runs off the calling thread, so it does not delay
            // handling of the offer.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTheParticipantStatus(offerTo);
                }
            }).start();
            // With no connections yet, every offer starts a new connection.
            if (peerconnectionObject == null || peerconnectionObject.length() == 0) {
                initWebrtcWithOffer(streamType, jsonObject, offerFrom, offerTo);
                return;
            } else {
                boolean isAvailable = false;
                Iterator<String> iterator = peerconnectionObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject value = peerconnectionObject.optJSONObject(key);
                    if (value == null) {
                        continue;
                    }
                    // The first entry whose "toid" matches decides. The scan stops there even when
                    // that entry has no connection for this stream type.
                    if (value.optString("toid").equals(offerTo)) {
                        if (value.has(String.valueOf(streamType)) && value.opt(String.valueOf(streamType)) != null) {
                            isAvailable = true;
                        }
                        break;
                    }
                }
                if (!isAvailable) {
                    initWebrtcWithOffer(streamType, jsonObject, offerFrom, offerTo);
                    return;
                } else {
                    // From here the connection is read from the entry keyed by offerTo itself, not
                    // from the entry found by the "toid" scan.
                    if ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType)) != null) {

                        String state = ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).signalingState().name().toLowerCase();

                        if (state.equals("have_local_offer")) {

                            // Offer glare: both sides sent offers at once. The numerically larger
                            // user id keeps its own offer and ignores the incoming one. For
                            // example, local 20 and remote 15 returns here, while local 15 and
                            // remote 20 drops its own connection and answers. Non-numeric ids
                            // throw NumberFormatException, which the outer catch swallows, so the
                            // offer is dropped.
                            if (Integer.parseInt(AppSocket.loginUserID) > Integer.parseInt(offerTo)) {
                                return;
                            } else {
                                ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).close();
                                // Clears this stream-type slot so initWebrtcWithOffer can build a
                                // fresh connection for the remote offer.
                                peerconnectionObject.optJSONObject(offerTo).remove(String.valueOf(streamType));
                                initWebrtcWithOffer(streamType, jsonObject, offerFrom, offerTo);
                                return;
                            }

                        } else {
                            // A connection already in the closed state silently discards the
                            // offer.
                            if (peerconnectionObject == null || peerconnectionObject.optJSONObject(offerTo) == null || ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).signalingState().name().trim().toLowerCase().equals("closed")) {
                                return;
                            } else {
                                MediaConstraints sdpConstraints = new MediaConstraints();
                                ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).setRemoteDescription(new CustomSdpObserver("troopmessengercall") {
                                    @Override
                                    public void onCreateFailure(String s) {
                                        super.onCreateFailure(s);
                                    }

                                    @Override
                                    public void onSetFailure(String s) {
                                        super.onSetFailure(s);
                                    }

                                    @Override
                                    public void onSetSuccess() {
                                        super.onSetSuccess();
                                        ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).createAnswer(new CustomSdpObserver("troopmessengercall") {
                                            @Override
                                            public void onCreateSuccess(SessionDescription sessionDescription) {
                                                super.onCreateSuccess(sessionDescription);
                                                ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).setLocalDescription(new CustomSdpObserver("troopmessengercall"), sessionDescription);
                                                //Send answer
                                                JSONObject postData = new JSONObject();
                                                try {
                                                    JSONObject answerObject = new JSONObject();
                                                    answerObject.put("type", sessionDescription.type.toString().toLowerCase());
                                                    answerObject.put("sdp", sessionDescription.description);
                                                    // The whole answer payload is encrypted for this
                                                    // peer pair. Only the outer envelope's
                                                    // from/to/call_id/user_id fields travel in plain
                                                    // form.
                                                    postData.put("type", "answer");
                                                    postData.put("answer", answerObject);
                                                    postData.put("type", "answer");
                                                    postData.put("answer", answerObject);
                                                    postData.put("stream_type", streamType);
                                                    postData.put("from", AppSocket.loginUserID);
                                                    postData.put("to", offerTo);
                                                    postData.put("call_id", CALL_ID);
                                                    String secretKey = "YOUR_ENCRYPTION_KEY";
                                                    // The key depends on both user ids, so each peer
                                                    // pair gets its own key.
                                                    secretKey = Helper.getInstance().getTheEncryptionSecretKey(NewCallService.this, AppSocket.loginUserID, offerTo, 1, secretKey);
                                                    String encryptedValue = Helper.getInstance().cryptLibEncryptMessage(postData.toString(), secretKey, 1, offerTo);
                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("from", AppSocket.loginUserID);
                                                    jsonObject.put("to", offerTo);
                                                    jsonObject.put("call_id", CALL_ID);
                                                    jsonObject.put("user_id", AppSocket.loginUserID);
                                                    jsonObject.put("data", encryptedValue);
                                                    mSocket.emit("call_signal", jsonObject);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void onCreateFailure(String s) {
                                                super.onCreateFailure(s);
                                            }

                                            @Override
                                            public void onSetFailure(String s) {
                                                super.onSetFailure(s);
                                            }
                                        }, sdpConstraints);
                                    }
                                }, new SessionDescription(SessionDescription.Type.OFFER, jsonObject.getString("sdp")));
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Marks the given participant as in the call once their offer arrives
    private void updateTheParticipantStatus(String userId) {
        try {
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    // The first matching id wins; status is only raised to 1, never lowered.
                    if (partcipantList.get(i).getUserId().equals(userId)) {
                        if (partcipantList.get(i).getCallStatus() != 1) {
                            partcipantList.get(i).setCallStatus(1);
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public EglBase rootEglBase;

    VideoCapturer videoCapturer;
    int reconnected_time_count = 0;
    boolean isCalled = false, isVideoAdded = false, isAudioAdded = false, isAudioEnabled = false, isVideoEnabled = false;
    Timer _Request_Trip_Timer = null;


    /**
     * The loginUserID parameter is the remote user's key in peerconnectionObject, not the local
     * user; the local id comes from AppSocket.loginUserID. The branches below call initWebrtc when
     * the map, the user entry or the cid entry is absent.
     */
    public void onIceCandidateReceived(IceCandidate iceCandidate, String userId,String loginUserID,int cid) {
        if(peerconnectionObject==null||peerconnectionObject.length()==0){
            initWebrtc(userId, loginUserID, cid);
        }else {
            if (peerconnectionObject!=null&&(!peerconnectionObject.has(loginUserID))) {
                initWebrtc(userId, loginUserID, cid);
            }else {
                if (peerconnectionObject!=null&&peerconnectionObject.optJSONObject(loginUserID)!=null&&(!peerconnectionObject.optJSONObject(loginUserID).has(String.valueOf(cid)))) {
                    initWebrtc(userId, loginUserID, cid);
                }
            }
        }
        // Reads the user and cid entry directly and expects it to be present once the branches
        // above have run.
        if (peerconnectionObject.optJSONObject(loginUserID).opt(String.valueOf(cid)) != null) {
            // The state is matched by enum name, so "closed" must stay lowercase to match.
            // Candidates are only handed to a connection that has not been closed.
            if (!((PeerConnection) peerconnectionObject.optJSONObject(loginUserID).opt(String.valueOf(cid))).signalingState().name().trim().toLowerCase().equals("closed")) {
                ((PeerConnection) peerconnectionObject.optJSONObject(loginUserID).opt(String.valueOf(cid))).addIceCandidate(iceCandidate);
            }
        }
    }


    public void onAnswer(final JSONObject answer, String userId,String loginUserID,int cid) {
        try {
            if (peerconnectionObject==null||peerconnectionObject.length() == 0) {
                initWebrtc(userId, loginUserID, cid);
            } else {
                if (peerconnectionObject!=null&&!peerconnectionObject.has(loginUserID)) {
                    initWebrtc(userId, loginUserID, cid);
                }else {
                    if (peerconnectionObject!=null&&peerconnectionObject.optJSONObject(loginUserID)!=null&&!peerconnectionObject.optJSONObject(loginUserID).has(String.valueOf(cid))) {
                        initWebrtc(userId, loginUserID, cid);
                    }
                }
            }
            PeerConnection mPeerConnection = (PeerConnection) peerconnectionObject.optJSONObject(loginUserID).opt(String.valueOf(cid));
            if (mPeerConnection != null) {
                // An answer is only valid while this side's offer is outstanding. Applying it in
                // any other signaling state would be rejected by WebRTC.
                if (mPeerConnection.signalingState().name().trim().toLowerCase().equals("have_local_offer")) {
                    mPeerConnection.setRemoteDescription(new CustomSdpObserver("troopmessengercall") {
                                                             @Override
                                                             public void onCreateSuccess(SessionDescription sessionDescription) {
                                                                 super.onCreateSuccess(sessionDescription);
                                                             }

                                                             @Override
                                                             public void onSetSuccess() {
                                                                 super.onSetSuccess();
                                                             }

                                                             @Override
                                                             public void onCreateFailure(String s) {
                                                                 super.onCreateFailure(s);
                                                             }

                                                             @Override
                                                             public void onSetFailure(String s) {
                                                                 super.onSetFailure(s);
                                                             }
                                                         }
                            , new SessionDescription(SessionDescription.Type.ANSWER, answer.getString("sdp")));
                } else {
                    // Only a caller holding a connection that is not waiting on its own offer
                    // rebuilds it. A callee in the same state ignores the stray answer.
                    if (meCalling) {
                        // only the side with the lower id recreates the connection
                        int currentID = Integer.parseInt(AppSocket.loginUserID);
                        int friendID = Integer.parseInt(loginUserID);
                        // With ids 5 and 9, user 5 closes and rebuilds while user 9 returns and
                        // keeps its connection. Equal ids fall through and rebuild. A non-numeric
                        // id throws NumberFormatException, which the outer catch swallows.
                        if (currentID > friendID)
                            return;
                        ((PeerConnection) peerconnectionObject.optJSONObject(loginUserID).opt(String.valueOf(cid))).close();
                        peerconnectionObject.optJSONObject(loginUserID).remove(String.valueOf(cid));
                        initWebrtc(userId, loginUserID, cid);
                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Does nothing outside fullscreen, where the bottom controls are not shown. The work is posted
     * to the main looper because it touches views.
     */
    public void updateTheBottomViews() {
        if (!isFullscreen)
            return;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (audioManager == null)
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                if(partcipantList != null){
                    if(partcipantList.size()>0)
                    for (int i=0;i<partcipantList.size();i++){

                        // Flags come from the participant whose id matches the logged-in user. If
                        // no match is found or the list is empty, the previous flag values stay.
                        if(partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)){
                            isVideoAdded=partcipantList.get(i).getVideoAdded();
                            isAudioAdded=partcipantList.get(i).getAudioAdded();
                            isAudioEnabled=partcipantList.get(i).isAudioisMuted();
                            isVideoEnabled=partcipantList.get(i).isVideoisMuted();
                            break;
                        }
                    }
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if(isAudioAdded){
                        // When the enabled flag is true the off icon is shown, matching the muted
                        // value it was copied from.
                        ivAudioMute.setImageResource(isAudioEnabled ? R.drawable.ic_audio_off : R.drawable.ic_audiocall_active);
                    }else {
                        ivAudioMute.setImageResource(R.drawable.ic_audiocall_inactive);
                    }

                    if(isVideoAdded){
                        ivVideoMute.setImageResource(isVideoEnabled ? R.drawable.ic_video_off : R.drawable.ic_videocall_active);
                    }else {
                        ivVideoMute.setImageResource(R.drawable.ic_videocall_inactive);
                    }
                    ivSpeaker.setImageResource(audioManager.isSpeakerphoneOn() ? R.drawable.ic_callloud_speaker : R.drawable.ic_call_speaker);
                    ivCamSwith.setImageResource(isVideoAdded ? R.drawable.ic_camera_switch : R.drawable.ic_camera_switch_gray);

                } else {
                    // Below Lollipop the vector icons are built through VectorDrawableCompat
                    // instead of setImageResource.
                    VectorDrawableCompat drawableCompat;
                    if(isAudioAdded){
                        drawableCompat = VectorDrawableCompat.create(getResources(), isAudioEnabled ? R.drawable.ic_audio_off : R.drawable.ic_audiocall_active, null);
                    }else {
                        drawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_audiocall_inactive, null);
                    }
                    ivAudioMute.setImageDrawable(drawableCompat);

                    if(isVideoAdded){
                        drawableCompat = VectorDrawableCompat.create(getResources(), isVideoEnabled ? R.drawable.ic_video_off : R.drawable.ic_videocall_active, null);
                    }else {
                        drawableCompat = VectorDrawableCompat.create(getResources(), R.drawable.ic_videocall_inactive, null);
                    }
                    ivVideoMute.setImageDrawable(drawableCompat);
                    drawableCompat = VectorDrawableCompat.create(getResources(), audioManager.isSpeakerphoneOn() ? R.drawable.ic_callloud_speaker : R.drawable.ic_call_speaker, null);
                    ivSpeaker.setImageDrawable(drawableCompat);
                    drawableCompat = VectorDrawableCompat.create(getResources(), isVideoAdded ? R.drawable.ic_camera_switch : R.drawable.ic_camera_switch_gray, null);
                    ivCamSwith.setImageDrawable(drawableCompat);
                }
            }
        });
    }

    public void closeTheService() {
        // Set first so that onDestroy and onTaskRemoved skip a second cleanup. stopSelf at the end
        // triggers onDestroy, which checks this flag.
        isCalled = true;
        if (videoRequestdialog != null && videoRequestdialog.isShowing()) {
            videoRequestdialog.dismiss();
        }
        if (audioRequestdialog != null && audioRequestdialog.isShowing()) {
            audioRequestdialog.dismiss();
        }
        if (callendDialog != null && callendDialog.isShowing()) {
            callendDialog.dismiss();
        }
        // CALL_ID is static, so it is cleared here so that later code does not see the ended call
        // as active.
        CALL_ID="";
        endActvities();
        // Cleared before the timers and media are released, so the rest of the app stops treating
        // this as a live call right away.
        Helper.isInCall = false;
        if (_Request_Trip_Timer != null) {
            _Request_Trip_Timer.cancel();
            _Request_Trip_Timer = null;
        }

        if (videoRender != null) {
            videoRender.clear();
            videoRender = null;
        }
        if (adapterVideoRender != null) {
            adapterVideoRender.clear();
            adapterVideoRender = null;
        }

        if (initObject != null) {
            initObject = new JSONObject();
        }
        if (selfUserSurface != null) {
            selfUserSurface.release();
            selfUserSurface = null;
        }
        if (remoteUserSurface != null) {
            remoteUserSurface.release();
            remoteUserSurface = null;
        }
        if (screenShareSurface != null) {
            screenShareSurface.release();
            screenShareSurface = null;
        }
        // Only the connections under cid "1" and "2" of each user are closed. Any other cid is
        // left open when the map is replaced below.
        if (peerconnectionObject != null && peerconnectionObject.length() > 0) {
            Iterator<String> iterator = peerconnectionObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (peerconnectionObject.has(key)) {
                    if (peerconnectionObject.optJSONObject(key) != null) {
                        if (peerconnectionObject.optJSONObject(key).has("1") && peerconnectionObject.optJSONObject(key).opt("1") != null) {
                            PeerConnection mPeerConnection = (PeerConnection) peerconnectionObject.optJSONObject(key).opt("1");
                            if (mPeerConnection != null) {
                                if (!mPeerConnection.signalingState().name().trim().toLowerCase().equals("closed")) {
                                    mPeerConnection.close();
                                }
                            }
                        }
                        if (peerconnectionObject.optJSONObject(key).has("2") && peerconnectionObject.optJSONObject(key).opt("2") != null) {
                            PeerConnection mPeerConnection = (PeerConnection) peerconnectionObject.optJSONObject(key).opt("2");
                            if (mPeerConnection != null) {
                                if (!mPeerConnection.signalingState().name().trim().toLowerCase().equals("closed")) {
                                    mPeerConnection.close();
                                }
                            }
                        }
                    }
                }

            }
        }
        if (videoRender != null && videoRender.size() > 0) {
            for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                if (videoRender.get(entry.getKey()) != null) {
                    videoRender.get(entry.getKey()).release();
                    videoRender.get(entry.getKey()).clearImage();
                }
            }
        }
        if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
            for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                if (adapterVideoRender.get(entry.getKey()) != null) {
                    adapterVideoRender.get(entry.getKey()).release();
                    adapterVideoRender.get(entry.getKey()).clearImage();
                }
            }
        }

        if (initObject != null)
            initObject = new JSONObject();
        if (peerconnectionObject != null)
            peerconnectionObject = new JSONObject();
        // Returns audio routing to normal so other apps do not stay in call mode after hang-up.
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager = null;
        }


        // Both wake locks are released so the screen and proximity behaviour go back to normal
        // once the call ends.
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

        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        start = false;

        // stopCapture blocks while the camera shuts down and can throw InterruptedException. The
        // exception is logged so the remaining teardown still runs.
        if (videoCapturer != null) {
            try {
                videoCapturer.stopCapture();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (localVideoTrack != null) {
            localVideoTrack = null;
        }
        if (localAudioTrack != null) {
            localAudioTrack = null;
        }
        if (localMediaStream != null) {
            localMediaStream = null;
        }
        // The EGL surface is released and the buffer cleared before the context itself is
        // released.
        if (rootEglBase != null) {
            try {
                rootEglBase.releaseSurface();
                GLES20.glClearColor(0, 0, 0, 0);
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
                rootEglBase.release();

                // Kept in its own try so that a failure disposing the capturer still lets
                // rootEglBase be set to null.
                try {
                    videoCapturer.dispose();
                } catch (Exception e) {

                    e.printStackTrace();
                }
                rootEglBase = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (vFlotingView != null && vFlotingView.isAttachedToWindow()) {
            windowManager.removeView(vFlotingView);
            vFlotingView = null;
        } else {
            if (vFlotingView != null) {
                windowManager.removeView(vFlotingView);
                vFlotingView = null;
            }
        }
        // Must come last. It leads to onDestroy, which relies on isCalled already being true.
        stopSelf(); // stop service
    }
    @Override
    public void onDestroy() {
        CALL_ID="";
        if (HandlerHolder.dummyViewerActivity != null) {
            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
        }
        if (connect_timer != null) {
            connect_timer.cancel();
            reconnected_time_count = 0;
            connect_timer = null;
        }
        endActvities();
        // Cleanup runs only if closeTheService has not already run. When it has, the service is
        // being destroyed because of its own stopSelf call.
        if (!isCalled)
            closeTheService();
        super.onDestroy();
    }

    /**
     * Sends message 1 to each registered call handler and skips those that are not registered.
     * What the code means is up to each handler.
     */
    private void endActvities() {
        if (HandlerHolder.callpartcipantAddlist != null) {
            Message msg = HandlerHolder.callpartcipantAddlist.obtainMessage(1);
            msg.sendToTarget();
        }
        if (HandlerHolder.callpartcipantlist != null) {
            Message msg = HandlerHolder.callpartcipantlist.obtainMessage(1);
            msg.sendToTarget();
        }
        if (HandlerHolder.dummyViewerActivity != null) {
            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
        }

    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (HandlerHolder.dummyViewerActivity != null) {
            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
        }
        if (connect_timer != null) {
            connect_timer.cancel();
            reconnected_time_count = 0;
            connect_timer = null;
        }

        if (!isCalled)
            closeTheService();
        endActvities();
        super.onTaskRemoved(rootIntent);

    }
    PeerConnectionFactory peerConnectionFactory;
    VideoSource videoSource;
    AudioSource audioSource;
    MediaConstraints videoConstraints;
    MediaConstraints audioConstraints;
    SurfaceViewRenderer selfUserSurface;
    int videoFps;
    /**
     * Elapsed-realtime timestamp of the last accepted callTheView run, used to drop repeated
     * calls.
     */
    public long mLastClickTimecallview = 0;

    /**
     * Builds the media pipeline for the logged-in user. Any exception is caught at the end, so a
     * failure part-way skips every later step, including starting the capture.
     */
    private void start() {
        try {

            // The EGL context is created once and reused. The encoder, the decoder and the capture
            // helper must all share this same context.
            if (rootEglBase == null) {
                rootEglBase = EglBase.create();
            }
            // The factory must be initialized before the builder below can create a
            // PeerConnectionFactory.
            PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(this).createInitializationOptions());
            PeerConnectionFactory.Options options = new PeerConnectionFactory.Options();
            DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(rootEglBase.getEglBaseContext(), true, true);
            DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(rootEglBase.getEglBaseContext());
            peerConnectionFactory = PeerConnectionFactory.builder()
                    .setOptions(options)
                    .setVideoEncoderFactory(defaultVideoEncoderFactory)
                    .setVideoDecoderFactory(defaultVideoDecoderFactory)
                    .createPeerConnectionFactory();
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
            VideoCapturer videoCapturer = createCameraCapturer(true);
            audioConstraints = new MediaConstraints();
            videoConstraints = new MediaConstraints();
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxWidth", "1280"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minWidth", "640"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("maxHeight", "720"));
            videoConstraints.mandatory.add(new MediaConstraints.KeyValuePair("minHeight", "480"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
            audioConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
            // Both tracks start disabled. They are switched on only by the participant flags read
            // further down.
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            localVideoTrack = peerConnectionFactory.createVideoTrack("TroopMessengerv1", videoSource);
            localVideoTrack.setEnabled(false);
            audioSource = peerConnectionFactory.createAudioSource(audioConstraints);
            localAudioTrack = peerConnectionFactory.createAudioTrack("TroopMessengera1", audioSource);
            localAudioTrack.setEnabled(false);
            // The self preview is made square, with small_view_height used for both width and
            // height.
            small_video_window_height = getResources().getDimensionPixelOffset(R.dimen.small_view_height);
            ViewGroup.LayoutParams layoutParams = selfUserSurface.getLayoutParams();
            layoutParams.width = small_video_window_height;
            layoutParams.height = small_video_window_height;
            selfUserSurface.setLayoutParams(layoutParams);
            // A frame rate of 0 means none was configured, so capture falls back to 30 fps.
            if (videoFps == 0) {
                videoFps = 30;
            }
            if (localMediaStream == null) {
                localMediaStream = peerConnectionFactory.createLocalMediaStream("TroopMessenger");
            }
            if (localVideoTrack == null) {
                localVideoTrack = peerConnectionFactory.createVideoTrack("TroopMessengerv1", videoSource);
            }
            if (localAudioTrack == null) {
                localAudioTrack = peerConnectionFactory.createAudioTrack("TroopMessengera1", audioSource);
            }
            // Take the logged-in user's own audio/video flags from the participant list
            boolean isVideoAdded = false;
            boolean isAudioAdded = false;
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int m = 0; m < partcipantList.size(); m++) {
                    if (partcipantList.get(m).getUserId().equals(AppSocket.loginUserID)) {
                        isVideoAdded = partcipantList.get(m).getVideoAdded();
                        isAudioAdded = partcipantList.get(m).getAudioAdded();
                        break;
                    }
                }
            }
            // A video participant gets both tracks added and enabled. The audio check below still
            // has the last word on whether audio stays enabled, so video on with audio off ends
            // with audio disabled.
            if (isVideoAdded) {
                localMediaStream.addTrack(localVideoTrack);
                localMediaStream.addTrack(localAudioTrack);
                localVideoTrack.setEnabled(true);
                localAudioTrack.setEnabled(true);
            }
            if (isAudioAdded) {
                localMediaStream.addTrack(localAudioTrack);
                localAudioTrack.setEnabled(true);
            } else {
                localAudioTrack.setEnabled(false);
            }
            // Only participants with call status 1 are counted. With 3 or more, the grid list is
            // shown; with 2 or fewer, the two-user view with the self preview is shown.
            int count = 0;
            for (int j = 0; j < partcipantList.size(); j++) {
                if (partcipantList.get(j).getCallStatus() == 1) {
                    count = count + 1;
                }
            }
            if (partcipantList != null && count > 2) {
                twoUserView.setVisibility(View.GONE);
                rvListOfSurfaces.setVisibility(View.VISIBLE);
            } else {
                if (isVideoAdded) {
                    localVideoTrack.addSink(selfUserSurface);
                    rlSelfView.setVisibility(View.VISIBLE);
                }
                twoUserView.setVisibility(View.VISIBLE);
                rvListOfSurfaces.setVisibility(View.GONE);
            }
            // The capturer must be initialized with the helper and the source's observer before
            // startCapture.
            videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(),
                    videoSource.getCapturerObserver());
            videoCapturer.startCapture(device_width, device_height, videoFps);
            setTimer();
            // The local stream is handed over under the logged-in user's id with type 1, the same
            // path used for other users' streams.
            gotRemoteStream(localMediaStream, 1, AppSocket.loginUserID);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /*

    Removes the screen share: closes its peer connection, detaches and releases
    the renderers, then rebuilds the call view

     */
    public void removeTheScrennShareView() {
        isScreenShareVisible = false;
        // The jointly-code view comes back only when code is available. Otherwise it keeps its
        // current visibility.
        if (codeAvailable) {
            isJointlycodeVisible = true;
        }
        // In landscape, the controls are animated back into view if the call options or the
        // surface list are hidden.
        if (AppSocket.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (llCallOptions != null && llCallOptions.getVisibility() != View.VISIBLE) {
                startVisibleAnimation(0);
            } else {
                if (rvListOfSurfacesList != null && rvListOfSurfacesList.getVisibility() != View.VISIBLE) {

                    startVisibleAnimation(0);
                }
            }
        }
        // With an empty participant list only the flags change. The connections and renderers are
        // left as they are.
        if (partcipantList != null && partcipantList.size() > 0) {
            // The rest runs on the main looper because it updates views and releases surfaces.
            new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (screenShareUserName != null) {
                        screenShareUserName.setText("");
                    }
                    // Each key is assumed to map to a JSONObject. The loop stops at the first user
                    // holding a key "2" connection, so only one screen-share connection is handled
                    // per call.
                    Iterator<String> keys = peerconnectionObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (peerconnectionObject.optJSONObject(key).has(String.valueOf(2))) {
                            if (peerconnectionObject.optJSONObject(key).opt(String.valueOf(2)) != null) {
                                PeerConnection mediaStream = (PeerConnection) peerconnectionObject.optJSONObject(key).opt(String.valueOf(2));
                                if (mediaStream != null) {
                                    // The entry is removed and closed only when the connection is
                                    // not already closed. An already closed connection stays in
                                    // the map.
                                    if (!mediaStream.signalingState().name().trim().toLowerCase().equals("closed")) {
                                        peerconnectionObject.optJSONObject(key).remove(String.valueOf(2));
                                        mediaStream.close();
                                    }
                                }
                            }
                            break;
                        }
                    }
                    // For each user, the renderers are detached from video track 0 before they are
                    // released. Then they are removed from the maps, so later passes do not touch
                    // released surfaces.
                    Iterator<String> keysiterator = streamingObject.keys();
                    while (keysiterator.hasNext()) {
                        String userid = keysiterator.next();
                        JSONObject userObject = streamingObject.optJSONObject(userid);
                        if (userObject != null && userObject.has("1") && userObject.opt("1") != null) {
                            MediaStream mediaStream = (MediaStream) userObject.opt("1");
                            if (mediaStream != null && mediaStream.videoTracks.size() > 0) {
                                if (videoRender != null && videoRender.size() > 0 && videoRender.get(userid) != null) {
                                    mediaStream.videoTracks.get(0).removeSink(videoRender.get(userid));
                                    videoRender.get(userid).release();
                                    videoRender.remove(userid);
                                }
                                if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(userid) != null) {
                                    mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(userid));
                                    adapterVideoRender.get(userid).release();
                                    adapterVideoRender.remove(userid);
                                }
                                if (initObject == null) {
                                    initObject = new JSONObject();
                                } else {
                                    initObject = new JSONObject();
                                }
                            }
                        }
                        if (userObject != null && userObject.has("2") && userObject.opt("2") != null) {
                            MediaStream mediaStream = (MediaStream) userObject.opt("2");
                            if (mediaStream != null && mediaStream.videoTracks.size() > 0) {
                                if (videoRender != null && videoRender.size() > 0 && videoRender.get(userid) != null) {
                                    mediaStream.videoTracks.get(0).removeSink(videoRender.get(userid));
                                    videoRender.get(userid).release();
                                    videoRender.remove(userid);
                                }
                            }
                            // The screen-share stream entry is dropped even when it had no video
                            // track.
                            userObject.remove("2");
                        }
                    }
                    // The view is rebuilt only in fullscreen mode.
                    if (isFullscreen) {
                        callTheView();
                    }

                }
            });
        }
    }

    /*

    Detaches the renderers from every user's stream and rebuilds the call view
     */
    private void setTheScreenShareView(String announcement) {
        // Renderers are only detached here, not released or removed from the maps. callTheView
        // releases them while it rebuilds the view.
        if (partcipantList != null && partcipantList.size() > 0) {
            Iterator<String> keys = streamingObject.keys();
            while (keys.hasNext()) {
                String userid = keys.next();
                JSONObject userObject = streamingObject.optJSONObject(userid);
                if (userObject != null && userObject.has("1") && userObject.opt("1") != null) {
                    MediaStream mediaStream = (MediaStream) userObject.opt("1");
                    if (mediaStream != null && mediaStream.videoTracks.size() > 0) {
                        if (videoRender != null && videoRender.size() > 0 && videoRender.get(userid) != null) {
                            mediaStream.videoTracks.get(0).removeSink(videoRender.get(userid));
                        }
                        if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(userid) != null) {
                            mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(userid));
                        }
                    }
                }
            }
            callTheView();
        }
    }

    /*

    Releases all renderers, removes the floating view and inflates it again;
    calls within 800 ms of the previous one are ignored
     */
    private void callTheView() {
        // Calls within 800 ms of the last accepted one are ignored. For example, calls at 1000 ms
        // and 1500 ms run only the first; a call at 1900 ms runs again.
        if (SystemClock.elapsedRealtime() - mLastClickTimecallview < 800) {
            return;
        }
        // The timestamp is taken when the rebuild is scheduled, not when it runs.
        mLastClickTimecallview = SystemClock.elapsedRealtime();
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // The fullscreen flag is checked when the posted task runs, not when it was
                // posted.
                if (isFullscreen) {
                    if (usersList != null && usersList.size() > 0) {
                        usersList.clear();
                        if (initObject == null) {
                            initObject = new JSONObject();
                        } else {
                            initObject = new JSONObject();
                        }
                        if (videoRender != null && videoRender.size() > 0) {
                            for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                if (videoRender.get(entry.getKey()) != null) {
                                    videoRender.get(entry.getKey()).release();
                                }
                            }
                        }
                        if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                            for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                if (adapterVideoRender.get(entry.getKey()) != null) {
                                    adapterVideoRender.get(entry.getKey()).release();
                                }
                            }
                        }
                        updateCount = 0;
                        adapter.notifyDataSetChanged();
                        // The adapter is dropped after the final notify, so setTheAdapter builds a
                        // fresh one.
                        if (adapter != null) {
                            updateCount = 0;
                            adapter.notifyDataSetChanged();
                            adapter = null;
                        }
                    }
                    try {
                        if (videoRender != null && videoRender.size() > 0) {
                            for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                if (videoRender.get(entry.getKey()) != null) {
                                    videoRender.get(entry.getKey()).release();
                                }
                            }
                        }
                        if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                            for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                if (adapterVideoRender.get(entry.getKey()) != null) {
                                    adapterVideoRender.get(entry.getKey()).release();
                                    adapterVideoRender.get(entry.getKey()).setVisibility(View.GONE);
                                }
                            }
                        }
                        if (initObject == null) {
                            initObject = new JSONObject();
                        } else {
                            initObject = new JSONObject();
                        }
                        if (callendDialog != null && callendDialog.isShowing()) {
                            callendDialog.dismiss();
                        }
                        // The floating view is removed only while attached, since removing a
                        // detached view throws. The surfaces are then released and nulled so the
                        // new inflation creates its own.
                        if (vFlotingView != null) {
                            try {
                                if (windowManager != null) {
                                    if (vFlotingView.isAttachedToWindow()) {
                                        windowManager.removeView(vFlotingView);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                if (vFlotingView != null) {
                                    if (vFlotingView.isAttachedToWindow()) {
                                        windowManager.removeView(vFlotingView);
                                    }
                                }
                            }
                            if (selfUserSurface != null) {
                                selfUserSurface.release();
                                selfUserSurface = null;
                            }
                            if (remoteUserSurface != null) {
                                remoteUserSurface.release();
                                remoteUserSurface = null;
                            }
                            if (screenShareSurface != null) {
                                screenShareSurface.release();
                                screenShareSurface = null;
                            }
                        }
                        if (initObject == null) {
                            initObject = new JSONObject();
                        } else {
                            initObject = new JSONObject();
                        }
                        updateCount = 0;
                        // The LANDSCAPE flag chooses which layout variant is inflated: 3 for
                        // landscape, 1 otherwise.
                        if (LANDSCAPE) {
                            vFlotingView = inflateView(3);
                        } else {
                            vFlotingView = inflateView(1);
                        }
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /*

     Creates a new stream adapter, releases the renderers and attaches the adapter
     to the grid (true) or to the list (false)

     */
    private void setTheAdapter(boolean isScreenShareRemove) {
        // Outside fullscreen nothing is rebuilt.
        if (!isFullscreen) {
            return;
        }
        new android.os.Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // A new adapter is created on every call, so no state carries over from the
                // previous one.
                if (adapter != null) {
                    adapter = null;
                }
                if (adapter == null) {
                    adapter = new MyStreamAdapter();
                }
                // true attaches the adapter to the grid (rvListOfSurfaces) with setheights(true).
                // false attaches it to the list (rvListOfSurfacesList). The other RecyclerView is
                // emptied first, so one adapter is never attached to both.
                if (isScreenShareRemove) {
                    adapter.setheights(true);
                    if (usersList != null && usersList.size() > 0) {
                        usersList.clear();
                    }
                    if (initObject == null) {
                        initObject = new JSONObject();
                    } else {
                        initObject = new JSONObject();
                    }
                    if (videoRender != null && videoRender.size() > 0) {
                        for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                            if (videoRender.get(entry.getKey()) != null) {
                                videoRender.get(entry.getKey()).release();
                            }
                        }
                    }
                    if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                        for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                            if (adapterVideoRender.get(entry.getKey()) != null) {
                                adapterVideoRender.get(entry.getKey()).release();
                            }
                        }
                    }
                    // updateCount is reset to 0 before updateTheAdapter runs.
                    updateCount = 0;
                    updateTheAdapter();
                    if (rvListOfSurfacesList != null) {
                        rvListOfSurfacesList.setAdapter(null);
                    }
                    rvListOfSurfaces.setAdapter(adapter);
                } else {
                        adapter.setheights(false);
                        if (usersList != null && usersList.size() > 0) {
                            usersList.clear();
                        }
                        if (initObject == null) {
                            initObject = new JSONObject();
                        } else {
                            initObject = new JSONObject();
                        }
                        if (videoRender != null && videoRender.size() > 0) {
                            for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                if (videoRender.get(entry.getKey()) != null) {
                                    videoRender.get(entry.getKey()).release();
                                }
                            }
                        }
                        if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                            for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                if (adapterVideoRender.get(entry.getKey()) != null) {
                                    adapterVideoRender.get(entry.getKey()).release();
                                }
                            }
                        }
                        updateCount = 0;
                        updateTheAdapter();
                        if (rvListOfSurfaces != null) {
                            rvListOfSurfaces.setAdapter(null);
                        }
                        rvListOfSurfacesList.setAdapter(adapter);
                    }
            }
        });
    }

    /**
     * Returns a capturer for the first camera facing the requested way that yields a non-null
     * capturer, or null if none does. The enumerator is built with captureToTexture false.
     */
    private VideoCapturer createCameraCapturer(boolean isFront) {
        Camera1Enumerator enumerator = new Camera1Enumerator(false);
        final String[] deviceNames = enumerator.getDeviceNames();

        // Find a camera facing the requested direction
        for (String deviceName : deviceNames) {
            if (isFront ? enumerator.isFrontFacing(deviceName) : enumerator.isBackFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);
                // Stored before the null check, so the field holds the last capturer tried even
                // when it is null.
                this.videoCapturer = videoCapturer;

                if (videoCapturer != null) {
                    return videoCapturer;
                }
            }
        }
        return null;
    }

    /**
     * Answer side. Builds a connection for one remote socket and stream type, applies the received
     * offer, then creates, sets and sends the answer. Nothing is sent if the factory returns no
     * connection.
     */
    public void initWebrtcWithOffer(int stream_type, JSONObject offer, String user_id, String socket_id) {
        JSONArray stun_servers_array = null, turn_servers_array = null;
        // These are the defaults when the logged-in user is not in the list. The tracks are then
        // added but disabled, because the mute flags are passed straight to setEnabled.
        boolean video = true, audio = true, muteAudio = false, muteVideo = false;
        //ICE servers from the stun and turn configuration
        List<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (NewCallService.partcipantList!=null && NewCallService.partcipantList.size()>0){
            for (int i=0;i<NewCallService.partcipantList.size();i++){
                if (NewCallService.partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)){
                    if (NewCallService.partcipantList.get(i).getVideoAdded()){
                        video = NewCallService.partcipantList.get(i).getVideoAdded();
                    } else {
                        video = false;
                    }

                    if (NewCallService.partcipantList.get(i).getAudioAdded()){
                        audio = NewCallService.partcipantList.get(i).getAudioAdded();
                    } else {
                        audio = false;
                    }

                    // muteAudio ends up true when the user is not muted and is later passed to
                    // setEnabled. A muted user therefore gets a disabled track.
                    if (NewCallService.partcipantList.get(i).isAudioisMuted()){
                        muteAudio = false;
                    } else {
                        muteAudio = true;
                    }

                    if (NewCallService.partcipantList.get(i).isVideoisMuted()){
                        muteVideo = false;
                    } else {
                        muteVideo = true;
                    }
                    break;
                }
            }
        }
        // One malformed server entry stops parsing at that point. Servers added before it are kept
        // and the rest are skipped.
        try {
            if (stun_array_string != null && !stun_array_string.trim().isEmpty() && !stun_array_string.trim().equals("null"))
                stun_servers_array = Helper.stringToJsonArray(stun_array_string);

            if (turn_array_string != null && !turn_array_string.trim().isEmpty() && !turn_array_string.trim().equals("null"))
                turn_servers_array = Helper.stringToJsonArray(turn_array_string);

            if (stun_servers_array != null) {
                if (stun_servers_array.length() > 0) {
                    for (int a = 0; a < stun_servers_array.length(); a++) {
                        iceServers.add(new PeerConnection.IceServer(stun_servers_array.getJSONObject(a).optString("url")));
                    }
                }
            }
            if (turn_servers_array != null) {
                if (turn_servers_array.length() > 0) {
                    for (int k = 0; k < turn_servers_array.length(); k++) {
                        iceServers.add(new PeerConnection.IceServer(turn_servers_array.getJSONObject(k).optString("url"), turn_servers_array.getJSONObject(k).optString("username"), turn_servers_array.getJSONObject(k).optString("credential")));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        MediaConstraints pcConstraints = new MediaConstraints();
        // These constraints are also passed to createAnswer below.
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
        pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
        new PeerConnection.RTCConfiguration(iceServers);
        PeerConnection peerConnection;
        // The connection is created with an empty list when no servers were parsed.
        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, pcConstraints, new CustomPeerConnectionObserver("troopmessengercall") {
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                try {
                    JSONObject jsonObjectin = new JSONObject();

                    // Field names follow the browser RTCIceCandidate JSON shape.
                    jsonObjectin.put("candidate", iceCandidate.sdp);
                    jsonObjectin.put("sdpMid", iceCandidate.sdpMid);
                    jsonObjectin.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("type", "candidate");
                    jsonObject.put("candidate", jsonObjectin);
                    jsonObject.put("stream_type", stream_type);
                    jsonObject.put("from", AppSocket.loginUserID);
                    jsonObject.put("to", socket_id);
                    jsonObject.put("call_id", CALL_ID);
                    // The key is derived for this pair of login user and socket id. The whole
                    // candidate message travels only inside "data". The outer object repeats from,
                    // to and call_id in clear text.
                    String secrete_key = Helper.getInstance().getTheEncryptionSecretKey(NewCallService.this, AppSocket.loginUserID, socket_id, 1, "ENCRYPTION_KEY_PLACEHOLDER");
                    String encrypt_data = Helper.getInstance().cryptLibEncryptMessage(jsonObject.toString(), secrete_key, 1, socket_id);

                    JSONObject data_object = new JSONObject();
                    data_object.put("from", AppSocket.loginUserID);
                    data_object.put("to", socket_id);
                    data_object.put("call_id", CALL_ID);
                    data_object.put("user_id", AppSocket.loginUserID);
                    data_object.put("data", encrypt_data);

                    mSocket.emit("call_signal", data_object);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {
                try {
                    // The stream is handed over for display before the base observer runs. Any
                    // failure is only logged.
                    NewCallService.this.remoteStream(mediaStream, stream_type, socket_id);
                    super.onAddStream(mediaStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                // The state is passed by enum name, for example "CONNECTED".
                NewCallService.this.connectionChanges(stream_type, iceConnectionState.name(), socket_id);
                super.onIceConnectionChange(iceConnectionState);
            }

            @Override
            public void onRenegotiationNeeded() {
            }
        });
        // The stream and tracks are created once and reused by later connections in this call.
        // Only the first creation uses these labels.
        if (null != peerConnection) {
            if (localMediaStream == null)
                localMediaStream = peerConnectionFactory.createLocalMediaStream("TroopMessenger");
            if (localVideoTrack == null)
                localVideoTrack = peerConnectionFactory.createVideoTrack("TroopMessengerv1", videoSource);
            if (localAudioTrack == null)
                localAudioTrack = peerConnectionFactory.createAudioTrack("TroopMessengera1", audioSource);

            // The track is added only while the shared stream has none, so a second peer does not
            // add duplicates.
            if (localMediaStream.audioTracks.size() == 0 && audio){
                localMediaStream.addTrack(localAudioTrack);
            }

            // Adding video also adds the audio track if the stream still has none.
            if (localMediaStream.videoTracks.size() ==0 && video){
                localMediaStream.addTrack(localVideoTrack);
                if (localMediaStream.audioTracks.size() ==0){
                    localMediaStream.addTrack(localAudioTrack);
                }
            }

            if (video){
                if (localVideoTrack!=null){
                    localVideoTrack.setEnabled(muteVideo);
                }
            } else {
                if (localVideoTrack!=null){
                    localVideoTrack.setEnabled(false);
                }
            }

            if (audio){
                if (localAudioTrack!=null){
                    localAudioTrack.setEnabled(muteAudio);
                }
            } else {
                localAudioTrack.setEnabled(false);
            }
            if (null != peerConnection) {
                // The same stream object is attached to every peer connection.
                peerConnection.addStream(localMediaStream);
                if (peerconnectionObject == null)
                    peerconnectionObject = new JSONObject();

                JSONObject jsonObject = new JSONObject();
                try {
                    // Layout: socket id -> {"<stream_type>": PeerConnection, "toid": socket id,
                    // "id": user id}. For example, stream type 1 gives key "1". A connection
                    // already stored for the same socket and stream type is replaced. The
                    // JSONObject serves only as an in-memory map, and entries are read back by
                    // cast.
                    if (peerconnectionObject.has(socket_id) && peerconnectionObject.optJSONObject(socket_id) != null) {
                        jsonObject = peerconnectionObject.optJSONObject(socket_id);
                        jsonObject.put(String.valueOf(stream_type), peerConnection);
                        jsonObject.put("toid", socket_id);
                        jsonObject.put("id", user_id);
                    } else {
                        jsonObject.put(String.valueOf(stream_type), peerConnection);
                        jsonObject.put("toid", socket_id);
                        jsonObject.put("id", user_id);
                    }
                    peerconnectionObject.put(socket_id, jsonObject);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            try {
                // Reads back the connection just stored under socket id and stream type.
                if ((peerConnection = (PeerConnection) peerconnectionObject.optJSONObject(socket_id).opt(String.valueOf(stream_type))) != null) {
                    // Order matters: the remote offer must be set before createAnswer. The answer
                    // must be created before setLocalDescription, and it is sent only after that.
                    peerConnection.setRemoteDescription(new CustomSdpObserver("troopmessengercall") {
                        @Override
                        public void onSetFailure(String s) {
                            super.onSetFailure(s);
                        }

                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            super.onCreateSuccess(sessionDescription);
                        }

                        @Override
                        public void onCreateFailure(String s) {
                            super.onCreateFailure(s);
                        }

                        @Override
                        public void onSetSuccess() {
                            super.onSetSuccess();
                            ((PeerConnection) peerconnectionObject.optJSONObject(socket_id).opt(String.valueOf(stream_type))).createAnswer(new CustomSdpObserver("troopmessengercall") {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {
                                    super.onCreateSuccess(sessionDescription);
                                    ((PeerConnection) peerconnectionObject.optJSONObject(socket_id).opt(String.valueOf(stream_type))).setLocalDescription(new CustomSdpObserver("troopmessengercall"), sessionDescription);
                                    JSONObject jsonObjectin = new JSONObject();
                                    try {
                                        JSONObject jsonObject = new JSONObject();
                                        // The type enum ANSWER becomes "answer", the lower-case
                                        // form the signal uses.
                                        jsonObject.put("type", sessionDescription.type.toString().toLowerCase());
                                        jsonObject.put("sdp", sessionDescription.description);

                                        jsonObjectin.put("type", "answer");
                                        jsonObjectin.put("answer", jsonObject);
                                        jsonObjectin.put("stream_type", stream_type);
                                        jsonObjectin.put("from", AppSocket.loginUserID);
                                        jsonObjectin.put("to", socket_id);
                                        jsonObjectin.put("call_id", CALL_ID);
                                        String secrete_key = Helper.getInstance().getTheEncryptionSecretKey(NewCallService.this, AppSocket.loginUserID, socket_id, 1, "ENCRYPTION_KEY_PLACEHOLDER");
                                        String encrypt_data = Helper.getInstance().cryptLibEncryptMessage(jsonObjectin.toString(), secrete_key, 1, socket_id);

                                        JSONObject data_object = new JSONObject();
                                        data_object.put("from", AppSocket.loginUserID);
                                        data_object.put("to", socket_id);
                                        data_object.put("call_id", CALL_ID);
                                        data_object.put("user_id", AppSocket.loginUserID);
                                        data_object.put("data", encrypt_data);

                                        mSocket.emit("call_signal", data_object);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onCreateFailure(String s) {
                                    super.onCreateFailure(s);
                                }

                                @Override
                                public void onSetFailure(String s) {
                                    super.onSetFailure(s);
                                }

                                @Override
                                public void onSetSuccess() {
                                    super.onSetSuccess();
                                }
                            }, pcConstraints);
                        }
                    }, new SessionDescription(SessionDescription.Type.OFFER, offer.getString("sdp")));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Marks only the first matching participant with call status 1. Nothing happens when the id is
     * absent.
     */
    private void updateTheUserCallStatus(String userId) {
        if (NewCallService.partcipantList!=null && NewCallService.partcipantList.size()>0){
            for (int i=0;i<NewCallService.partcipantList.size();i++){
                if (NewCallService.partcipantList.get(i).getUserId().equals(userId)){
                    NewCallService.partcipantList.get(i).setCallStatus(1);
                    return;
                }
            }
        }
    }

    /**
     * Builds the connection for one remote socket and stream type through CallPeerConnectionClass,
     * attaches the shared local stream, and stores the result. No description is set here.
     */
    private void initWebrtc(String user_id, String socket_id, int stream_type) {
        try {
            boolean video = true, audio = true, muteAudio = false, muteVideo = false;

            if (NewCallService.partcipantList!=null && NewCallService.partcipantList.size()>0){
                for (int i=0;i<NewCallService.partcipantList.size();i++){
                    if (NewCallService.partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)){
                        if (NewCallService.partcipantList.get(i).getVideoAdded()){
                            video = NewCallService.partcipantList.get(i).getVideoAdded();
                        } else {
                            video = false;
                        }

                        if (NewCallService.partcipantList.get(i).getAudioAdded()){
                            audio = NewCallService.partcipantList.get(i).getAudioAdded();
                        } else {
                            audio = false;
                        }

                        if (NewCallService.partcipantList.get(i).isAudioisMuted()){
                            muteAudio = false;
                        } else {
                            muteAudio = true;
                        }

                        if (NewCallService.partcipantList.get(i).isVideoisMuted()){
                            muteVideo = false;
                        } else {
                            muteVideo = true;
                        }
                        break;
                    }
                }
            }

            // Parsing of the server strings sits outside the inner try. A parse failure here
            // therefore ends the whole method with no connection.
            JSONArray stun_servers_array = null, turn_servers_array = null;

            //ICE servers from the stun and turn configuration
            List<PeerConnection.IceServer> iceServers = new ArrayList<>();

            if (stun_array_string != null && !stun_array_string.trim().isEmpty() && !stun_array_string.trim().equals("null"))
                stun_servers_array = Helper.stringToJsonArray(stun_array_string);

            if (turn_array_string != null && !turn_array_string.trim().isEmpty() && !turn_array_string.trim().equals("null"))
                turn_servers_array = Helper.stringToJsonArray(turn_array_string);

            try {
                if (stun_servers_array != null) {
                    if (stun_servers_array.length() > 0) {
                        for (int a = 0; a < stun_servers_array.length(); a++) {
                            iceServers.add(new PeerConnection.IceServer(stun_servers_array.getJSONObject(a).optString("url")));
                        }
                    }
                }
                if (turn_servers_array != null) {
                    if (turn_servers_array.length() > 0) {
                        for (int k = 0; k < turn_servers_array.length(); k++) {
                            iceServers.add(new PeerConnection.IceServer(turn_servers_array.getJSONObject(k).optString("url"), turn_servers_array.getJSONObject(k).optString("username"), turn_servers_array.getJSONObject(k).optString("credential")));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }


            MediaConstraints pcConstraints = new MediaConstraints();
            pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
            pcConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
            PeerConnection peerConnection;
            peerConnection = new CallPeerConnectionClass(peerConnectionFactory, iceServers, pcConstraints, stream_type, CALL_ID, AppSocket.loginUserID, mSocket, NewCallService.this, 0, socket_id).callCandidates();
            if (null != peerConnection) {
                if (localMediaStream == null)
                    localMediaStream = peerConnectionFactory.createLocalMediaStream("true");
                if (localVideoTrack == null)
                    localVideoTrack = peerConnectionFactory.createVideoTrack("TroopMessengerv1", videoSource);
                if (localAudioTrack == null)
                    localAudioTrack = peerConnectionFactory.createAudioTrack("TroopMessengera1", audioSource);

                if (localMediaStream.audioTracks.size() == 0 && audio){
                    localMediaStream.addTrack(localAudioTrack);
                }

                if (localMediaStream.videoTracks.size() ==0 && video){
                    localMediaStream.addTrack(localVideoTrack);
                    if (localMediaStream.audioTracks.size() ==0){
                        localMediaStream.addTrack(localAudioTrack);
                    }
                }

                // As in initWebrtcWithOffer, muteVideo is the enabled state passed to the track.
                if (video){
                    if (localVideoTrack!=null){
                        localVideoTrack.setEnabled(muteVideo);
                    }
                } else {
                    localVideoTrack.setEnabled(false);
                }

                if (audio){
                    if (localAudioTrack!=null){
                        localAudioTrack.setEnabled(muteAudio);
                    }
                } else {
                    localAudioTrack.setEnabled(false);
                }

                // Attached before the connection is stored, so a stored entry always has local
                // media.
                peerConnection.addStream(localMediaStream);
                if (peerconnectionObject == null)
                    peerconnectionObject = new JSONObject();

                // Same layout as in initWebrtcWithOffer: socket id -> {stream type: connection,
                // "toid", "id"}.
                JSONObject jsonObject = new JSONObject();
                try {
                    if (peerconnectionObject.has(socket_id) && peerconnectionObject.optJSONObject(socket_id) != null) {
                        jsonObject = peerconnectionObject.optJSONObject(socket_id);
                        jsonObject.put(String.valueOf(stream_type), peerConnection);
                        jsonObject.put("toid", socket_id);
                        jsonObject.put("id", user_id);
                    } else {
                        jsonObject.put(String.valueOf(stream_type), peerConnection);
                        jsonObject.put("toid", socket_id);
                        jsonObject.put("id", user_id);
                    }
                    peerconnectionObject.put(socket_id, jsonObject);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    //initialising the render surfaces
    private void initVideo() {
        // One EGL context is shared by all three renderers, and it is created only once.
        if (rootEglBase == null)
            rootEglBase = EglBase.create();

        selfUserSurface.init(rootEglBase.getEglBaseContext(), null);
        selfUserSurface.setMirror(false);
        selfUserSurface.setEnableHardwareScaler(true);
        // The self view is drawn above the remote view's surface.
        selfUserSurface.setZOrderOnTop(true);
        selfUserSurface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        remoteUserSurface.init(rootEglBase.getEglBaseContext(), null);
        remoteUserSurface.setMirror(false);
        remoteUserSurface.setEnableHardwareScaler(true);
        // The remote surface is placed in the media overlay layer, below the self view.
        remoteUserSurface.setZOrderMediaOverlay(true);
        remoteUserSurface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);

        screenShareSurface.init(rootEglBase.getEglBaseContext(), null);
        screenShareSurface.setMirror(false);
        screenShareSurface.setEnableHardwareScaler(true);
        // FIT keeps the whole shared screen visible. The camera views use FILL and crop to fill.
        screenShareSurface.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
        // Streams received before the surfaces were ready are attached only now, after init.
        if (streamingObject != null && streamingObject.length() > 0){
            setTheStreamingToViews();
        }
    }


    /**
     * Applies each participant's mute flags to their received type "1" stream. The first video and
     * audio tracks are enabled only when not muted. Participants with no stream or no tracks are
     * skipped.
     */
    private void updateTheStramObject() {
        if (NewCallService.partcipantList!=null && NewCallService.partcipantList.size()>0){
            for (int i=0;i<NewCallService.partcipantList.size();i++){
                String userId = NewCallService.partcipantList.get(i).getUserId();
                if (streamingObject!=null && streamingObject.has(userId) &&streamingObject.optJSONObject(userId).has("1")&& streamingObject.optJSONObject(userId).opt("1") != null){
                    MediaStream stream = (MediaStream) streamingObject.optJSONObject(userId).opt("1");
                    if (stream!=null){
                        if (stream.videoTracks.size()>0){
                            stream.videoTracks.get(0).setEnabled(!NewCallService.partcipantList.get(i).isVideoisMuted());
                        }
                        if (stream.audioTracks.size()>0){
                            stream.audioTracks.get(0).setEnabled(!NewCallService.partcipantList.get(i).isAudioisMuted());
                        }
                    }
                }
            }
        }
    }

    /**
     * Feeds streams held in streamingObject back through gotRemoteStream. A stored stream finds
     * itself as the existing entry, so no tracks move.
     */
    private void setTheStreamingToViews() {
        try {
            int streamingSize = 0;
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    // A participant counts only with call status 1 and audio or video added.
                    if (partcipantList.get(i).getCallStatus() == 1 && (partcipantList.get(i).getAudioAdded() || partcipantList.get(i).getVideoAdded())) {
                        streamingSize++;
                    }
                }
            }
            // With more than two active participants only one stream is replayed: the first stored
            // type 2 stream found in key order, after which the loop breaks. With two or fewer,
            // every stored type 1 and type 2 stream is replayed.
            if (streamingSize > 2) {
                Iterator<String> keys = streamingObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null && streamingObject.optJSONObject(key) != null) {
                        if (streamingObject.optJSONObject(key).has("2")) {
                            gotRemoteStream((MediaStream) streamingObject.optJSONObject(key).opt("2"), 2, key);
                            break;
                        }
                    }
                }
            } else {
                Iterator<String> keys = streamingObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    if (key != null && streamingObject.optJSONObject(key) != null) {
                        if (streamingObject.optJSONObject(key).has("1")) {
                            gotRemoteStream((MediaStream) streamingObject.optJSONObject(key).opt("1"), 1, key);
                        }
                        if (streamingObject.optJSONObject(key).has("2")) {
                            gotRemoteStream((MediaStream) streamingObject.optJSONObject(key).opt("2"), 2, key);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }

    @Override
    public void connectionChange(int streamType, String name, String id) {
        connectionChanges(streamType, name, id);
    }

    @Override
    public void remoteStream(MediaStream mediaStream, int streamType, String userId) {
        // Set for any stream type.
        isvideostreaming = true;
        gotRemoteStream(mediaStream, streamType, userId);
    }

    private void gotRemoteStream(MediaStream mediaStream, int streamType, String userId) {
        if (mediaStream == null || userId == null) {
            return;
        }
        if (streamingObject == null) {
            streamingObject = new JSONObject();
        }
        // When this user already has a stream of this type, a new stream lacking audio or video
        // takes the first matching track from the old one before replacing it.
        if (streamingObject != null && streamingObject.has(userId) && streamingObject.optJSONObject(userId) != null && streamingObject.optJSONObject(userId).has(String.valueOf(streamType)) && streamingObject.optJSONObject(userId).opt(String.valueOf(streamType)) != null) {
            MediaStream existingStrema = (MediaStream) streamingObject.optJSONObject(userId).opt(String.valueOf(streamType));
            if (existingStrema != null) {
                if (mediaStream.audioTracks.size() == 0) {
                    if (existingStrema.audioTracks.size() > 0) {
                        mediaStream.addTrack(existingStrema.audioTracks.get(0));
                    }
                }
                if (mediaStream.videoTracks.size() == 0) {
                    if (existingStrema.videoTracks.size() > 0) {
                        mediaStream.addTrack(existingStrema.videoTracks.get(0));
                    }
                }
                // keep only the first audio track
                while (mediaStream.audioTracks.size() > 1) {
                    mediaStream.audioTracks.remove(1);
                }
            }
        }

        // A user's first stream creates its entry with "user_id". Later streams overwrite the same
        // type key, e.g. "2".
        if (streamingObject != null && !streamingObject.has(userId)) {
            try {
                JSONObject object = new JSONObject();
                object.put("user_id", userId);
                object.put(String.valueOf(streamType), mediaStream);
                if (streamingObject == null) {
                    streamingObject = new JSONObject();
                }
                streamingObject.put(userId, object);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (streamingObject != null && streamingObject.has(userId)) {
                try {
                    streamingObject.optJSONObject(userId).put(String.valueOf(streamType), mediaStream);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // The stream is stored either way, so setTheStreamingToViews can still show it after
        // fullscreen is left.
        if (isFullscreen) {
            updateTheStreams(mediaStream, userId, streamType);
        }
    }

    /**
     * Routes a stream from userid to a view. streamType 2 is a screen share. Any other value is a
     * call stream, placed according to the layout flags and the active member count. stream is
     * read in most paths, so it must be non-null.
     */
    private void updateTheStreams(MediaStream stream, String userid, int streamType) {
        // The counter is reset right away on the calling thread, before the posted work runs.
        updateCount = 0;
        // All view work is posted to the main looper, so it runs after this method has returned.
        // It reads the static flags and partcipantList as they stand at that moment, not as they
        // stood at the call.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Stays empty when the sender is not in partcipantList. Only the two-user remote
                // name uses it.
                String userName = "";
                for (int i = 0; i < partcipantList.size(); i++) {
                    // Every participant needs a non-null user id, since equals is called on it.
                    if (partcipantList.get(i).getUserId().equals(userid)) {
                        userName = partcipantList.get(i).getName();
                        break;
                    }
                }

                // stream type 2 carries a shared screen
                if (streamType == 2) {
                    // While joint code is shown it takes precedence over an incoming screen
                    // stream. The screen surface is released and hidden, the web view is shown,
                    // and the stream itself is never attached.
                    if (isJointlycodeVisible) {
                        if (screenShareSurface != null && screenShareSurface.getVisibility() == View.VISIBLE) {
                            screenShareSurface.release();
                            screenShareSurface.clearImage();
                            screenShareSurface.setVisibility(View.GONE);
                        }
                        // Visibility is only changed when it differs, so repeated updates leave
                        // the view as it is.
                        if (jointCodeWebView != null && jointCodeWebView.getVisibility() != View.VISIBLE) {
                            jointCodeWebView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        boolean hasStream = false;
                        // A screen stream without a video track leaves the layout untouched.
                        if (stream.videoTracks.size() > 0) {
                            hasStream = true;
                        }
                        // Counts participants in the call (call status 1) who have added audio or
                        // video. With three participants at statuses 1, 1 and 0, each with audio
                        // added, the count is 2.
                        int membersCount = 0;
                        if (partcipantList != null && partcipantList.size() > 0) {
                            for (int i = 0; i < partcipantList.size(); i++) {
                                if (partcipantList.get(i).getCallStatus() == 1) {
                                    if (partcipantList.get(i).getAudioAdded() || partcipantList.get(i).getVideoAdded()) {
                                        membersCount += 1;
                                    }

                                }
                            }
                        }
                        if (hasStream) {

                            if (membersCount > 0) {
                                if (rvListOfSurfacesList != null && rvListOfSurfacesList.getVisibility() != View.VISIBLE) {
                                    // The adapter is set up before the list becomes visible, and
                                    // only when the list was hidden, so repeated screen streams do
                                    // not set it up again.
                                    setTheAdapter(false);
                                    rvListOfSurfacesList.setVisibility(View.VISIBLE);
                                }
                            } else {
                                if (rvListOfSurfacesList != null && rvListOfSurfacesList.getVisibility() == View.VISIBLE) {
                                    rvListOfSurfacesList.setVisibility(View.GONE);
                                }
                            }
                            if (screenShareSurface != null && screenShareSurface.getVisibility() != View.VISIBLE) {
                                screenShareSurface.setVisibility(View.VISIBLE);
                            }
                            if (jointCodeWebView != null && jointCodeWebView.getVisibility() == View.VISIBLE) {
                                jointCodeWebView.setVisibility(View.GONE);
                            }

                            if (screenShareSurface != null) {
                                // Index 0 exists because hasStream was only set from a non-empty
                                // track list.
                                stream.videoTracks.get(0).addSink(screenShareSurface);
                            }

                            // If the sender is not in partcipantList, the label keeps its previous
                            // text.
                            for (int i = 0; i < partcipantList.size(); i++) {
                                if (partcipantList.get(i).getUserId().equals(userid)) {
                                    screenShareUserName.setText(getString(R.string.you_are_viewing) + " " + partcipantList.get(i).getName() + "'s screen");
                                    break;
                                }
                            }
                        }
                    }
                } else {

                    // Same rule as the count for screen streams: call status 1 and audio or video
                    // added.
                    int membersCount = 0;
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if (partcipantList.get(i).getCallStatus() == 1) {
                            if (partcipantList.get(i).getVideoAdded() || partcipantList.get(i).getAudioAdded()) {
                                membersCount += 1;
                            }
                        }
                    }


                    // Joint code layout: the list of surfaces and the screen-share layout are
                    // shown, with the web view in place of the screen surface.
                    if (isJointlycodeVisible) {
                        if (rvListOfSurfacesList != null && rvListOfSurfacesList.getVisibility() != View.VISIBLE) {
                            rvListOfSurfacesList.setVisibility(View.VISIBLE);
                        }
                        if (rlWithoutScreenShare != null && rlWithoutScreenShare.getVisibility() == View.VISIBLE) {
                            rlWithoutScreenShare.setVisibility(View.GONE);
                        }
                        if (rlWithScreenShare != null && rlWithScreenShare.getVisibility() != View.VISIBLE) {
                            rlWithScreenShare.setVisibility(View.VISIBLE);
                        }
                        if (jointCodeWebView != null && jointCodeWebView.getVisibility() != View.VISIBLE) {
                            jointCodeWebView.setVisibility(View.VISIBLE);
                        }
                        // The screen surface is released before it is hidden, as for an incoming
                        // screen stream while joint code is shown.
                        if (screenShareSurface != null && screenShareSurface.getVisibility() == View.VISIBLE) {
                            screenShareSurface.release();
                            screenShareSurface.clearImage();
                            screenShareSurface.setVisibility(View.GONE);
                        }
                        // Applies when there are at most two participants and the stream is not
                        // the logged-in user's own. userid must be non-null for this check.
                        if (partcipantList != null && partcipantList.size() <= 2 && !userid.equals(AppSocket.loginUserID)) {
                            // localMediaStream must be set by now. When it lacks a video or an
                            // audio track, the adapter is set up again instead of being refreshed
                            // row by row.
                            if (localMediaStream.videoTracks.size() == 0 || localMediaStream.audioTracks.size() == 0) {
                                setTheAdapter(false);
                            } else {
                                if (adapter != null) {
                                    // a user already shown in the list only gets its tile refreshed
                                    boolean isNew = false;
                                    // The single-row refresh is only tried while screen share or
                                    // joint code is visible, or more than two members are active.
                                    if (isScreenShareVisible || isJointlycodeVisible || membersCount > 2) {
                                        if (usersList != null && usersList.size() > 0) {
                                            for (int i = 0; i < usersList.size(); i++) {
                                                if (usersList.get(i).getUserId().equals(userid)) {
                                                    if (adapterVideoRender != null && adapterVideoRender.get(userid) != null) {
                                                        if (streamingObject.has(userid)) {
                                                            // streamingObject keeps, under each user id, a
                                                            // JSONObject whose key "1" holds that user's
                                                            // MediaStream. opt returns Object, hence the cast.
                                                            MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(userid).opt("1");
                                                            if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(userid) != null) {
                                                                // The sink is taken off the stored track before the
                                                                // renderer is released, so no more frames are pushed
                                                                // into a released surface. The stored stream must
                                                                // carry at least one video track, since get(0)
                                                                // throws on an empty list.
                                                                mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(userid));
                                                                adapterVideoRender.get(userid).release();
                                                            }
                                                        }
                                                    }
                                                    // The user's key is dropped from initObject before
                                                    // its row is rebound.
                                                    if (initObject != null && initObject.has(userid)) {
                                                        initObject.remove(userid);
                                                    }
                                                    if (adapter != null) {
                                                        // The contact is passed as the payload, so only this
                                                        // row is rebound and the rest of the list is left as
                                                        // it is.
                                                        adapter.notifyItemChanged(i, usersList.get(i));
                                                    }
                                                    isNew = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // isNew is set once the user was found in usersList and only
                                    // its row was refreshed. Returning here keeps the full rebuild
                                    // below from clearing the list and releasing every renderer.
                                    if (isNew) {
                                        return;
                                    }

                                    // Full rebuild: the shown users are dropped and initObject
                                    // starts empty. Every renderer in both maps is released, and
                                    // only then is the adapter filled again.
                                    if (usersList != null && usersList.size() > 0) {
                                        usersList.clear();
                                    }

                                    if (initObject == null) {
                                        initObject = new JSONObject();
                                    } else {
                                        initObject = new JSONObject();
                                    }


                                    // Renderers in videoRender are released but stay in the map
                                    // under their user ids.
                                    if (videoRender != null && videoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                            if (videoRender.get(entry.getKey()) != null) {
                                                videoRender.get(entry.getKey()).release();

                                            }
                                        }
                                    }

                                    // An adapter renderer whose user has no entry in
                                    // streamingObject is neither detached nor released here.
                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                            if (adapterVideoRender.get(entry.getKey()) != null) {
                                                if (streamingObject.has(entry.getKey())) {
                                                    MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(entry.getKey()).opt("1");
                                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(entry.getKey()) != null) {
                                                        mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(entry.getKey()));
                                                        adapterVideoRender.get(entry.getKey()).release();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Called only after every renderer above has been detached and
                                    // released.
                                    updateTheAdapter();
                                }
                            }
                        } else {
                            // More than two participants, or the stream is the user's own: same
                            // row refresh or full rebuild as above, without checking the local
                            // tracks.
                            if (adapter != null) {
                                boolean isNew = false;
                                if (isScreenShareVisible || isJointlycodeVisible || membersCount > 2) {
                                    if (usersList != null && usersList.size() > 0) {
                                        for (int i = 0; i < usersList.size(); i++) {
                                            if (usersList.get(i).getUserId().equals(userid)) {
                                                if (adapterVideoRender != null && adapterVideoRender.get(userid) != null) {
                                                    if (streamingObject.has(userid)) {
                                                        MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(userid).opt("1");
                                                        if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(userid) != null) {
                                                            mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(userid));
                                                            adapterVideoRender.get(userid).release();
                                                        }
                                                    }
                                                }
                                                if (initObject != null && initObject.has(userid)) {
                                                    initObject.remove(userid);
                                                }
                                                if (adapter != null) {
                                                    adapter.notifyItemChanged(i, usersList.get(i));
                                                }
                                                isNew = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (isNew) {
                                    return;
                                }
                                if (usersList != null && usersList.size() > 0) {
                                    usersList.clear();
                                }

                                if (initObject == null) {
                                    initObject = new JSONObject();
                                } else {
                                    initObject = new JSONObject();
                                }


                                if (videoRender != null && videoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                        if (videoRender.get(entry.getKey()) != null) {
                                            videoRender.get(entry.getKey()).release();

                                        }
                                    }
                                }

                                if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                        if (adapterVideoRender.get(entry.getKey()) != null) {
                                            if (streamingObject.has(entry.getKey())) {
                                                MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(entry.getKey()).opt("1");
                                                if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(entry.getKey()) != null) {
                                                    mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(entry.getKey()));
                                                    adapterVideoRender.get(entry.getKey()).release();
                                                }
                                            }
                                        }
                                    }
                                }
                                updateTheAdapter();
                            }
                        }
                    } else if (isScreenShareVisible) {
                        if (jointCodeWebView != null && jointCodeWebView.getVisibility() == View.VISIBLE) {
                            jointCodeWebView.setVisibility(View.GONE);
                        }

                        if (screenShareSurface != null && screenShareSurface.getVisibility() != View.VISIBLE) {
                            screenShareSurface.setVisibility(View.VISIBLE);
                        }
                        if (rvListOfSurfacesList != null && rvListOfSurfacesList.getVisibility() != View.VISIBLE) {
                            rvListOfSurfacesList.setVisibility(View.VISIBLE);
                        }
                        if (rlWithoutScreenShare != null && rlWithoutScreenShare.getVisibility() == View.VISIBLE) {
                            rlWithoutScreenShare.setVisibility(View.GONE);
                        }
                        if (rlWithScreenShare != null && rlWithScreenShare.getVisibility() != View.VISIBLE) {
                            rlWithScreenShare.setVisibility(View.VISIBLE);
                        }
                        // Same split as in the joint code branch. A remote stream with at most two
                        // participants first checks the local tracks.
                        if (partcipantList != null && partcipantList.size() <= 2 && !userid.equals(AppSocket.loginUserID)) {
                            if (localMediaStream.videoTracks.size() == 0 || localMediaStream.audioTracks.size() == 0) {
                                setTheAdapter(false);
                            } else {
                                if (adapter != null) {
                                    boolean isNew = false;
                                    if (isScreenShareVisible || isJointlycodeVisible || membersCount > 2) {
                                        if (usersList != null && usersList.size() > 0) {
                                            for (int i = 0; i < usersList.size(); i++) {
                                                if (usersList.get(i).getUserId().equals(userid)) {
                                                    if (adapterVideoRender != null && adapterVideoRender.get(userid) != null) {
                                                        if (streamingObject.has(userid)) {
                                                            MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(userid).opt("1");
                                                            if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(userid) != null) {
                                                                mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(userid));
                                                                adapterVideoRender.get(userid).release();
                                                            }
                                                        }
                                                    }
                                                    if (initObject != null && initObject.has(userid)) {
                                                        initObject.remove(userid);
                                                    }
                                                    if (adapter != null) {
                                                        adapter.notifyItemChanged(i, usersList.get(i));
                                                    }
                                                    isNew = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (isNew) {
                                        return;
                                    }

                                    if (usersList != null && usersList.size() > 0) {
                                        usersList.clear();
                                    }

                                    if (initObject == null) {
                                        initObject = new JSONObject();
                                    } else {
                                        initObject = new JSONObject();
                                    }


                                    if (videoRender != null && videoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                            if (videoRender.get(entry.getKey()) != null) {
                                                videoRender.get(entry.getKey()).release();

                                            }
                                        }
                                    }


                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                            if (adapterVideoRender.get(entry.getKey()) != null) {
                                                if (streamingObject.has(entry.getKey())) {
                                                    MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(entry.getKey()).opt("1");
                                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(entry.getKey()) != null) {
                                                        mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(entry.getKey()));
                                                        adapterVideoRender.get(entry.getKey()).release();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    updateTheAdapter();
                                }
                            }
                        } else {
                            if (adapter != null) {
                                boolean isNew = false;
                                if (isScreenShareVisible || isJointlycodeVisible || membersCount > 2) {
                                    if (usersList != null && usersList.size() > 0) {
                                        for (int i = 0; i < usersList.size(); i++) {
                                            if (usersList.get(i).getUserId().equals(userid)) {
                                                if (adapterVideoRender != null && adapterVideoRender.get(userid) != null) {
                                                    if (streamingObject.has(userid)) {
                                                        MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(userid).opt("1");
                                                        if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(userid) != null) {
                                                            mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(userid));
                                                            adapterVideoRender.get(userid).release();
                                                        }
                                                    }
                                                }
                                                if (initObject != null && initObject.has(userid)) {
                                                    initObject.remove(userid);
                                                }
                                                if (adapter != null) {
                                                    adapter.notifyItemChanged(i, usersList.get(i));
                                                }
                                                isNew = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (isNew) {
                                    return;
                                }

                                if (usersList != null && usersList.size() > 0) {
                                    usersList.clear();
                                }

                                if (initObject == null) {
                                    initObject = new JSONObject();
                                } else {
                                    initObject = new JSONObject();
                                }


                                if (videoRender != null && videoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                        if (videoRender.get(entry.getKey()) != null) {
                                            videoRender.get(entry.getKey()).release();

                                        }
                                    }
                                }

                                if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                        if (adapterVideoRender.get(entry.getKey()) != null) {
                                            if (streamingObject.has(entry.getKey())) {
                                                MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(entry.getKey()).opt("1");
                                                if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(entry.getKey()) != null) {
                                                    mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(entry.getKey()));
                                                    adapterVideoRender.get(entry.getKey()).release();
                                                }
                                            }
                                        }
                                    }
                                }
                                updateTheAdapter();
                            }
                        }
                    } else {
                        if (jointCodeWebView != null && jointCodeWebView.getVisibility() == View.VISIBLE) {
                            jointCodeWebView.setVisibility(View.GONE);
                        }

                        if (rvListOfSurfacesList.getVisibility() == View.VISIBLE) {
                            rvListOfSurfacesList.setVisibility(View.GONE);
                        }
                        if (rlWithoutScreenShare != null && rlWithoutScreenShare.getVisibility() != View.VISIBLE) {
                            rlWithoutScreenShare.setVisibility(View.VISIBLE);
                        }
                        if (rlWithScreenShare != null && rlWithScreenShare.getVisibility() == View.VISIBLE) {
                            rlWithScreenShare.setVisibility(View.GONE);
                        }
                        // With more than two active members the two-user view is hidden. Its
                        // surfaces are released before they are hidden.
                        if (membersCount > 2) {
                            if (twoUserView != null && twoUserView.getVisibility() == View.VISIBLE) {
                                twoUserView.setVisibility(View.GONE);
                                selfUserSurface.release();
                                remoteUserSurface.release();
                                selfUserSurface.setVisibility(View.GONE);
                                rlSelfView.setVisibility(View.GONE);
                                remoteUserSurface.setVisibility(View.GONE);
                            }

                            if (rvListOfSurfacesList != null && rvListOfSurfacesList.getVisibility() != View.VISIBLE) {
                                rvListOfSurfaces.setVisibility(View.VISIBLE);
                            }
                        } else {
                            // Two or fewer active members use the two-user view and hide the grid.
                            twoUserView.setVisibility(View.VISIBLE);
                            rvListOfSurfaces.setVisibility(View.GONE);

                        }

                        // Checked after the branch above, so it reflects the visibility just set.
                        if (twoUserView != null && twoUserView.getVisibility() == View.VISIBLE) {

                            if (partcipantList == null || membersCount <= 2) {
                                for (int i = 0; i < partcipantList.size(); i++) {
                                    if (partcipantList.get(i).getUserId().equals(userid)) {
                                        // The remote audio track's enabled state is set from the
                                        // participant's mute flag on every update.
                                        if (stream.audioTracks.size() > 0) {
                                            AudioTrack remoteAudioTrack = stream.audioTracks.get(0);
                                            if (remoteAudioTrack != null) {
                                                if (!partcipantList.get(i).isAudioisMuted()) {
                                                    remoteAudioTrack.setEnabled(true);
                                                } else {
                                                    remoteAudioTrack.setEnabled(false);
                                                }
                                            }
                                        }

                                        if (stream.videoTracks.size() > 0) {
                                            if (partcipantList.get(i).getVideoAdded()) {
                                                VideoTrack remoteTrack = stream.videoTracks.get(0);

                                                // Video is attached only when the track is enabled
                                                // and the participant's video is not muted. Every
                                                // other case falls back to loadImages for that user.
                                                if (remoteTrack != null && remoteTrack.enabled() && !partcipantList.get(i).isVideoisMuted()) {

                                                    if (videoRender == null) {
                                                        videoRender = new HashMap<>();
                                                    }

                                                    // With fewer than two participants the local sink is
                                                    // removed and the self view hidden, so the incoming
                                                    // track fills the remote surface alone.
                                                    if (partcipantList.size() < 2) {
                                                        localVideoTrack.removeSink(selfUserSurface);
                                                        rlSelfView.setVisibility(View.GONE);
                                                        remoteName.setText(getString(R.string.Myself));
                                                        remoteName.setVisibility(View.GONE);
                                                        remoteTrack.addSink(remoteUserSurface);
                                                        remoteUserSurface.setVisibility(View.VISIBLE);
                                                        rlRemoteImageLoader.setVisibility(View.GONE);
                                                        videoRender.put(userid, remoteUserSurface);
                                                    } else {
                                                        // When the participant is the logged-in user, the
                                                        // self surface shows localVideoTrack rather than the
                                                        // track from the incoming stream.
                                                        if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                                                            selfName.setText(getString(R.string.Myself));
                                                            selfName.setVisibility(View.GONE);
                                                            rlSelfView.setVisibility(View.VISIBLE);
                                                            rlSelfImageLoader.setVisibility(View.GONE);
                                                            if (localVideoTrack != null && selfUserSurface != null) {
                                                                localVideoTrack.addSink(selfUserSurface);
                                                                selfUserSurface.setVisibility(View.VISIBLE);
                                                                videoRender.put(userid, selfUserSurface);
                                                            }
                                                        } else {
                                                            remoteName.setText(userName);
                                                            if (remoteUserSurface != null) {
                                                                remoteTrack.addSink(remoteUserSurface);
                                                                remoteUserSurface.setVisibility(View.VISIBLE);
                                                                rlRemoteImageLoader.setVisibility(View.GONE);
                                                                videoRender.put(userid, remoteUserSurface);
                                                            }
                                                        }
                                                    }
                                                    // Returns as soon as a renderer is attached and
                                                    // recorded in videoRender, skipping the break below.
                                                    return;
                                                } else {

                                                    loadImages(userid);

                                                }

                                            } else {
                                                loadImages(userid);
                                            }
                                        } else {
                                            loadImages(userid);
                                        }
                                        break;
                                    }
                                }
                                // After the two-user handling nothing else runs, whether or not
                                // the sender was found.
                                return;
                            } else {
                                boolean isNew = false;
                                if (isScreenShareVisible || isJointlycodeVisible || membersCount > 2) {
                                    if (usersList != null && usersList.size() > 0) {
                                        for (int i = 0; i < usersList.size(); i++) {
                                            if (usersList.get(i).getUserId().equals(userid)) {
                                                if (adapterVideoRender != null && adapterVideoRender.get(userid) != null) {
                                                    if (streamingObject.has(userid)) {
                                                        MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(userid).opt("1");
                                                        if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(userid) != null) {
                                                            mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(userid));
                                                            adapterVideoRender.get(userid).release();
                                                        }
                                                    }
                                                }
                                                if (initObject != null && initObject.has(userid)) {
                                                    initObject.remove(userid);
                                                }
                                                if (adapter != null) {
                                                    adapter.notifyItemChanged(i, usersList.get(i));
                                                }
                                                isNew = true;
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (isNew) {
                                    return;
                                }
                                // Unlike the other rebuild paths, this one is also guarded by the
                                // adapter being set.
                                if (adapter != null) {
                                    if (usersList != null && usersList.size() > 0) {
                                        usersList.clear();
                                    }

                                    if (initObject == null) {
                                        initObject = new JSONObject();
                                    } else {
                                        initObject = new JSONObject();
                                    }


                                    if (videoRender != null && videoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                            if (videoRender.get(entry.getKey()) != null) {
                                                videoRender.get(entry.getKey()).release();

                                            }
                                        }
                                    }

                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                            if (adapterVideoRender.get(entry.getKey()) != null) {
                                                if (streamingObject.has(entry.getKey())) {
                                                    MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(entry.getKey()).opt("1");
                                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(entry.getKey()) != null) {
                                                        mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(entry.getKey()));
                                                        adapterVideoRender.get(entry.getKey()).release();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    updateTheAdapter();
                                }
                            }
                        } else if (adapter != null) {
                            boolean isNew = false;
                            if (isScreenShareVisible || isJointlycodeVisible || membersCount > 2) {
                                if (usersList != null && usersList.size() > 0) {
                                    for (int i = 0; i < usersList.size(); i++) {
                                        if (usersList.get(i).getUserId().equals(userid)) {
                                            if (adapterVideoRender != null && adapterVideoRender.get(userid) != null) {
                                                if (streamingObject.has(userid)) {
                                                    MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(userid).opt("1");
                                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(userid) != null) {
                                                        mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(userid));
                                                        adapterVideoRender.get(userid).release();
                                                    }
                                                }
                                            }
                                            if (initObject != null && initObject.has(userid)) {
                                                initObject.remove(userid);
                                            }
                                            if (adapter != null) {
                                                adapter.notifyItemChanged(i, usersList.get(i));
                                            }
                                            isNew = true;
                                            break;
                                        }
                                    }
                                }
                            }

                            if (isNew) {
                                return;
                            }

                            if (usersList != null && usersList.size() > 0) {
                                usersList.clear();
                            }

                            if (initObject == null) {
                                initObject = new JSONObject();
                            } else {
                                initObject = new JSONObject();
                            }


                            if (videoRender != null && videoRender.size() > 0) {
                                for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                    if (videoRender.get(entry.getKey()) != null) {
                                        videoRender.get(entry.getKey()).release();

                                    }
                                }
                            }

                            if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                    if (adapterVideoRender.get(entry.getKey()) != null) {
                                        if (streamingObject.has(entry.getKey())) {
                                            MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(entry.getKey()).opt("1");
                                            if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(entry.getKey()) != null) {
                                                mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(entry.getKey()));
                                                adapterVideoRender.get(entry.getKey()).release();
                                            }
                                        }
                                    }
                                }
                            }
                            updateTheAdapter();
                        }
                    }
                }
            }
        });
    }
    TextView selfName, remoteShortName, selfShortName, tvConnectingText, tvScreenShareConnect;
    boolean isVideoAddeds = false, isVideoEnableds = false;
    String userpic = "", username = "";

    private void loadImages(String userid) {
        // Outside fullscreen mode this method changes nothing.
        if (!isFullscreen) {
            return;

        }

        // View changes are posted to the main thread because this can be called from a non-UI
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String status = "";
                int type = 1;
                // If the userid is not in the list, the shared fields below keep the values from
                // the previous call. Status then stays "" and type stays 1.
                if (partcipantList != null && partcipantList.size() > 0)
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if (userid.equals(partcipantList.get(i).getUserId())) {
                            isVideoAddeds = partcipantList.get(i).getVideoAdded();
                            isVideoEnableds = partcipantList.get(i).isVideoisMuted();
                            userpic = partcipantList.get(i).getUserPic();
                            username = partcipantList.get(i).getName();
                            status = partcipantList.get(i).getCallConnectionStatus();
                            type = partcipantList.get(i).getStreamType();
                            break;
                        }
                    }

                // With fewer than two participants only the full-size remote view is used
                if (partcipantList.size() < 2) {
                    if (remoteUserSurface != null) {
                        rlSelfView.setVisibility(View.GONE);

                        // The surface shows only when video has been added and the flag read into
                        // isVideoEnableds is false. Otherwise the picture or initials loader shows
                        // instead.
                        remoteUserSurface.setVisibility(isVideoAddeds && !isVideoEnableds ? View.VISIBLE : View.GONE);
                        rlRemoteImageLoader.setVisibility(isVideoAddeds && !isVideoEnableds ? View.GONE : View.VISIBLE);


                        // A blank picture, or the literal text "null", falls back to capitalised
                        // initials of the name.
                        if (userpic != null && !userpic.trim().isEmpty() && !userpic.trim().equals("null")) {
                            remoteProfilePic.setVisibility(View.VISIBLE);
                            remoteShortName.setVisibility(View.GONE);

                            Glide.with(NewCallService.this)
                                    .load(Helper.getInstance().getAttachmentPath(NewCallService.this, userpic))
                                    .placeholder(R.drawable.default_pic)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .transform(new GlideRoundImageTransform(context))
                                    .into(remoteProfilePic);
                        } else {
                            remoteShortName.setVisibility(View.VISIBLE);
                            remoteProfilePic.setVisibility(View.GONE);
                            remoteShortName.setText(Helper.getInstance().captilizeText(username));
                        }

                        remoteName.setText(getString(R.string.Myself));
                        remoteName.setVisibility(View.GONE);

                    }
                } else {

                    // With two or more participants, the logged-in user always goes to the small
                    // self view and everyone else to the remote view.
                    if (userid.equals(AppSocket.loginUserID)) {

                        if (selfUserSurface != null) {
                            selfUserSurface.setVisibility(isVideoAddeds && !isVideoEnableds ? View.VISIBLE : View.GONE);
                            rlSelfImageLoader.setVisibility(isVideoAddeds && !isVideoEnableds ? View.GONE : View.VISIBLE);
                            rlSelfView.setVisibility(View.VISIBLE);

                            if (userpic != null && !userpic.trim().isEmpty() && !userpic.trim().equals("null")) {
                                selfProfilePic.setVisibility(View.VISIBLE);
                                selfShortName.setVisibility(View.GONE);

                                Glide.with(NewCallService.this)
                                        .load(Helper.getInstance().getAttachmentPath(NewCallService.this, userpic))
                                        .placeholder(R.drawable.default_pic)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .transform(new GlideRoundImageTransform(context))
                                        .into(selfProfilePic);
                            } else {
                                selfShortName.setVisibility(View.VISIBLE);
                                selfProfilePic.setVisibility(View.GONE);
                                selfShortName.setText(Helper.getInstance().captilizeText(username));
                            }

                            selfName.setVisibility(View.GONE);
                            selfName.setText(getString(R.string.Myself));

                        }
                    } else {
                        if (remoteUserSurface != null) {

                            // Stream type 1 reports progress on tvConnectingText. Any other type
                            // uses tvScreenShareConnect. Each branch hides the other label.
                            if (type == 1) {
                                // "connected" and "completed" both count as established. Any other
                                // or empty status shows the connecting text. A null status also
                                // shows it.
                                if (status != null && (status.trim().toLowerCase().equals("connected") || status.toLowerCase().trim().equals("completed"))) {
                                    tvConnectingText.setVisibility(View.GONE);
                                } else {
                                    tvConnectingText.setText(getString(R.string.Connecting));
                                    tvConnectingText.setVisibility(View.VISIBLE);
                                }
                                tvScreenShareConnect.setVisibility(View.GONE);
                            } else {

                                if (status != null && (status.trim().toLowerCase().equals("connected") || status.toLowerCase().trim().equals("completed"))) {
                                    tvScreenShareConnect.setVisibility(View.GONE);
                                } else {
                                    tvScreenShareConnect.setText(getString(R.string.Connecting));
                                    tvScreenShareConnect.setVisibility(View.VISIBLE);
                                }
                                tvConnectingText.setVisibility(View.GONE);
                            }

                            remoteUserSurface.setVisibility(isVideoAddeds && !isVideoEnableds ? View.VISIBLE : View.GONE);
                            rlRemoteImageLoader.setVisibility(isVideoAddeds && !isVideoEnableds ? View.GONE : View.VISIBLE);


                            if (userpic != null && !userpic.trim().isEmpty() && !userpic.trim().equals("null")) {
                                remoteProfilePic.setVisibility(View.VISIBLE);
                                remoteShortName.setVisibility(View.GONE);

                                Glide.with(NewCallService.this)
                                        .load(Helper.getInstance().getAttachmentPath(NewCallService.this, userpic))
                                        .placeholder(R.drawable.default_pic)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .transform(new GlideRoundImageTransform(context))
                                        .into(remoteProfilePic);
                            } else {
                                remoteShortName.setVisibility(View.VISIBLE);
                                remoteProfilePic.setVisibility(View.GONE);
                                remoteShortName.setText(Helper.getInstance().captilizeText(username));
                            }

                            remoteName.setText(username);

                        }

                    }
                }

            }
        });

    }


    /**
     * 0 hides frameview and 1 shows it; any other value does nothing. Visibility is checked first,
     * so a view already in the target state is not set again.
     */
    private void setTheConntedTimer(int startorstop) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (startorstop == 0) {
                        if (frameview != null && frameview.getVisibility() == View.VISIBLE) {
                            frameview.setVisibility(View.GONE);
                        }
                    } else if (startorstop == 1) {
                        if (frameview != null && frameview.getVisibility() != View.VISIBLE) {
                            frameview.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionChanges(int stramType, String name, String id) {
        try {
            // "checking" only records the new state and stream type in both lists and returns. It
            // never changes the UI and never triggers a retry. State names are compared after
            // trimming and lower-casing.
            if (name.trim().toLowerCase().equals("checking")) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    if (partcipantList.get(i).getUserId().trim().toLowerCase().equals(id.trim().toLowerCase())) {
                        partcipantList.get(i).setCallConnectionStatus(name);
                        partcipantList.get(i).setStreamType(stramType);
                        break;
                    }
                }
                for (int i = 0; i < usersList.size(); i++) {
                    if (usersList.get(i).getUserId().trim().toLowerCase().equals(id.trim().toLowerCase())) {
                        usersList.get(i).setCallConnectionStatus(name);
                        usersList.get(i).setStreamType(stramType);
                        break;
                    }
                }

                return;
            }

            boolean isExistAlready = false;

            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    if (partcipantList.get(i).getUserId().trim().toLowerCase().equals(id.trim().toLowerCase())) {
                        isExistAlready = true;
                        partcipantList.get(i).setStreamType(stramType);
                        partcipantList.get(i).setCallConnectionStatus(name);
                        break;
                    }
                }
            }


            // The UI is touched only in fullscreen mode and only for an id already in
            // partcipantList. Unknown ids skip the UI work but still reach the "failed" retry
            // below.
            if (isFullscreen && isExistAlready) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Counts participants whose call status is 1 and who have audio or video
                        // added. For example, three such members give count 3, which moves the
                        // update onto the grid path below.
                        int count = 0;
                        for (int i = 0; i < partcipantList.size(); i++) {
                            if (partcipantList.get(i).getCallStatus() == 1) {
                                if (partcipantList.get(i).getVideoAdded() || partcipantList.get(i).getAudioAdded()) {
                                    count++;
                                }
                            }
                        }


                        boolean isProcessed = false;

                        // With no screen share or jointly-code view and at most two active
                        // participants, the one-to-one layout is in use. Only its connecting
                        // labels change, and the grid adapter is left alone.
                        if (!isScreenShareVisible && !isJointlycodeVisible && count <= 2) {


                            // Types other than 1 and 2 leave both labels unchanged.
                            if (stramType == 1) {
                                if (name.trim().toLowerCase().equals("connected") || name.trim().toLowerCase().equals("completed")) {
                                    tvConnectingText.setVisibility(View.GONE);
                                } else {
                                    tvConnectingText.setVisibility(View.VISIBLE);
                                    tvConnectingText.setText(getString(R.string.Connecting));
                                }

                                tvScreenShareConnect.setVisibility(View.GONE);


                            } else if (stramType == 2) {
                                if (name.trim().toLowerCase().equals("connected") || name.trim().toLowerCase().equals("completed")) {
                                    tvScreenShareConnect.setVisibility(View.GONE);
                                } else {
                                    tvScreenShareConnect.setVisibility(View.VISIBLE);
                                    tvScreenShareConnect.setText(getString(R.string.Connecting));
                                }

                                tvConnectingText.setVisibility(View.GONE);

                            }

                            return;
                        }

                        if (usersList != null && usersList.size() > 0) {
                            for (int i = 0; i < usersList.size(); i++) {
                                if (usersList.get(i).getUserId().equals(id)) {
                                    isProcessed = true;
                                    usersList.get(i).setCallConnectionStatus(name);
                                    usersList.get(i).setStreamType(stramType);

                                    // Only users that already have a grid renderer need their sink
                                    // detached.
                                    if (adapterVideoRender != null && adapterVideoRender.get(id) != null) {
                                        if (streamingObject.has(id)) {
                                            // streamingObject maps a user id to an object whose
                                            // key "1" holds that user's MediaStream.
                                            MediaStream localStream = (MediaStream) streamingObject.optJSONObject(id).opt("1");

                                            if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(id) != null) {
                                                // The sink is removed from the first video track
                                                // before the renderer is released, so the track
                                                // stops feeding a released surface.
                                                localStream.videoTracks.get(0).removeSink(adapterVideoRender.get(id));
                                                adapterVideoRender.get(id).release();
                                            }

                                        }
                                    }

                                    if (initObject != null && initObject.has(id)) {
                                        // Dropping the init entry lets the adapter set this item
                                        // up again when notifyItemChanged rebinds it.
                                        initObject.remove(id);
                                    }


                                    if (adapter != null) {
                                        adapter.notifyItemChanged(i, usersList.get(i));
                                    }

                                    break;
                                }
                            }

                        }


                        // A user already in the grid was refreshed in place, so a full rebuild is
                        // not needed.
                        if (isProcessed) {
                            return;
                        }

                        // Screen share, jointly-code or more than two active participants means
                        // the grid is showing. Its connecting state is shown per item, so the
                        // shared label is hidden.
                        if (isScreenShareVisible || isJointlycodeVisible || count > 2) {

                            if (tvConnectingText != null) {
                                tvConnectingText.setVisibility(View.GONE);
                            }


                            if (adapter != null) {
                                updateCount = 0;

                                if (usersList != null && usersList.size() > 0) {
                                    usersList.clear();
                                }

                                // Both branches end with a new empty object, so every init entry
                                // is discarded before the rebuild.
                                if (initObject == null) {
                                    initObject = new JSONObject();
                                } else {
                                    initObject = new JSONObject();

                                }

                                // These renderers are released, but their map entries are kept.
                                if (videoRender != null && videoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> set : videoRender.entrySet()) {
                                        if (videoRender.get(set.getKey()) != null) {
                                            videoRender.get(set.getKey()).release();
                                        }
                                    }
                                }

                                if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> set : adapterVideoRender.entrySet()) {
                                        if (adapterVideoRender.get(set.getKey()) != null) {
                                            if (streamingObject.has(set.getKey())) {
                                                MediaStream localStream = (MediaStream) streamingObject.optJSONObject(set.getKey()).opt("1");

                                                if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(set.getKey()) != null) {
                                                    localStream.videoTracks.get(0).removeSink(adapterVideoRender.get(set.getKey()));
                                                    adapterVideoRender.get(set.getKey()).release();
                                                }
                                            }
                                        }
                                    }
                                }

                                // Rebuilds the grid from scratch after usersList, initObject and
                                // all renderers have been reset.
                                updateTheAdapter();
                            }

                        } else {

                            if (stramType == 1) {
                                if (name.trim().toLowerCase().equals("connected") || name.trim().toLowerCase().equals("completed")) {
                                    tvConnectingText.setVisibility(View.GONE);
                                } else {
                                    tvConnectingText.setVisibility(View.VISIBLE);
                                    tvConnectingText.setText(getString(R.string.Connecting));
                                }

                                tvScreenShareConnect.setVisibility(View.GONE);
                            } else if (stramType == 2) {

                                if (name.trim().toLowerCase().equals("connected") || name.trim().toLowerCase().equals("completed")) {
                                    tvScreenShareConnect.setVisibility(View.GONE);
                                } else {
                                    tvScreenShareConnect.setVisibility(View.VISIBLE);
                                    tvScreenShareConnect.setText(getString(R.string.Connecting));
                                }

                                tvConnectingText.setVisibility(View.GONE);
                            }


                        }
                    }
                });
            }

            // A failed connection is renegotiated with a fresh offer
            if (name.trim().toLowerCase().equals("failed")) {
                // The offer is sent only while the socket is connected and the device has
                // connectivity. If either is missing, nothing retries until another "failed" event
                // arrives.
                if (mSocket != null && mSocket.connected() && Helper.getConnectivityStatus(context)) {
                    createOffer(true, stramType, id, getSocketId(CALL_ID, AppSocket.loginUserID, id), false);
                }
            }

        } catch (OutOfMemoryError ignored) {
            ignored.printStackTrace();
        }

    }
    boolean is_emitted = false;
    int count_of_call_disconnect = 0;


    /**
     * Ends the call locally whether or not the server hears about it. Global call flags are
     * cleared and the UI handlers told first, so the screens close even if the emit below throws.
     * With emitEndCall false nothing is sent and nothing is stored. is_emitted is set and
     * count_of_call_disconnect bumped on every call, so repeated calls count up.
     */
    private void disconnect(boolean emitEndCall) {
        try {
            if (HandlerHolder.floatinservice != null) {
                HandlerHolder.floatinservice.obtainMessage(1).sendToTarget();
            }
            is_emitted = true;
            count_of_call_disconnect++;
            Helper.isFullScreen = false;
            Helper.isInCall = false;
            Helper.callUserID = "";
            if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.obtainMessage(19).sendToTarget();
            }
            HandlerHolder.callerView = null;
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            // The host sends "end_call" and anyone else sends "leave_call". When the socket is
            // down the end is saved through storeCallEndData.
            if (emitEndCall) {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject object = new JSONObject();
                    object.put("call_id", CALL_ID);
                    object.put("user_id", AppSocket.loginUserID);
                    if (isHost) {
                        mSocket.emit("end_call", object, new Ack() {
                            @Override
                            public void call(Object... args) {

                            }
                        });
                    } else {
                        mSocket.emit("leave_call", object, new Ack() {
                            @Override
                            public void call(Object... args) {

                            }
                        });
                    }
                } else {
                    storeCallEndData();
                }
            }
            closeTheService();
            stopSelf();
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

    // Keeps the ended call locally while the socket is not connected
    public void storeCallEndData() {
        try {
            boolean isAlreadyStored = false;
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            }
            // Empty, blank or the literal "null" count as nothing stored. A call entry with the
            // same CALL_ID is never written twice.
            String storedData = sharedPreferences.getString("offline_video_audio_screen_share", "");
            JSONArray storedArray = new JSONArray();
            if (storedData != null && !storedData.trim().isEmpty() && !storedData.trim().equals("null")) {
                storedArray = new JSONArray(storedData);
                if (storedArray.length() > 0) {
                    for (int i = 0; i < storedArray.length(); i++) {
                        if (storedArray.optJSONObject(i).optBoolean("is_call")
                                && storedArray.optJSONObject(i).optString("call_id").equals(CALL_ID)) {
                            isAlreadyStored = true;
                            break;
                        }
                    }
                }
            }
            if (!isAlreadyStored) {
                SharedPreferences.Editor editor = sharedPreferences.edit();
                JSONObject object = new JSONObject();
                object.put("user_id", AppSocket.loginUserID);
                object.put("call_id", CALL_ID);
                object.put("is_call", true);
                object.put("call_type", CALL_TYPE);
                storedArray.put(object);
                // This call is added to the saved entries. A null entry in the stored array
                // throws into the catch, and nothing is written.
                editor.putString("offline_video_audio_screen_share", storedArray.toString()).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Single taps within 500 ms of the last tap or expand click are ignored. Taps act only when
     * AppSocket.screenOrientation is 2.
     */
    @Override
    public void singleTap() {
        if (SystemClock.elapsedRealtime() - mLastClickTimeTap < 500) {
            return;
        }
        mLastClickTimeTap = SystemClock.elapsedRealtime();
        // With both the minimize icon and the action bar hidden, the tap restores the bars and
        // returns. Without the return, the check below could also fire and hide them again in the
        // same tap.
        if (AppSocket.screenOrientation == 2) {
            if (ivMinimizing != null && ivMinimizing.getVisibility() != View.VISIBLE) {
                if (actionBar != null && actionBar.getVisibility() != View.VISIBLE) {
                    startVisibleAnimation(View.INVISIBLE);
                    return;
                }
            }
        }
        // Reached when the bars are not fully hidden. The tap hides them, unless the expand icon
        // is already showing.
        if (AppSocket.screenOrientation == 2) {
            if (ivExpandView != null && ivExpandView.getVisibility() != View.VISIBLE) {
                startVisibleAnimation(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // This button has its own 800 ms debounce, kept apart from the tap timer.
            case R.id.ivMinimizing:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();

                click_count = click_count + 1;
                startVisibleAnimation(View.VISIBLE);
                break;
            // Shares mLastClickTimeTap with singleTap, so a tap and an expand click within 500 ms
            // count as one action.
            case R.id.ivExpandView:

                if (SystemClock.elapsedRealtime() - mLastClickTimeTap < 500) {
                    return;
                }
                mLastClickTimeTap = SystemClock.elapsedRealtime();
                startVisibleAnimation(View.GONE);
                break;

            // Mute and video toggles need a connected socket because their state is emitted to the
            // server. When offline, only a toast is shown.
            case R.id.ivAudioMute:
                if (mSocket != null && mSocket.connected()) {
                    muteTheAudio(true);
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
                break;
            case R.id.ivVideoMute:
                if (mSocket != null && mSocket.connected()) {
                    muteTheVideo(true);
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
                break;
            case R.id.ivSpeaker:
                if(audioManager == null){
                    audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
                }
                if (audioManager != null) {
                    // Turning the speaker off moves audio to communication mode. Bluetooth SCO is
                    // started only when both Helper Bluetooth flags are set.
                    if (audioManager.isSpeakerphoneOn()) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                        audioManager.setSpeakerphoneOn(false);
                        audioManager.setMicrophoneMute(false);
                        if(Helper.blueToothOn && Helper.bluetoothDeviceConnected) {
                            audioManager.startBluetoothSco();
                        }
                        else{
                            if(audioManager.isWiredHeadsetOn()){
                                audioManager.setWiredHeadsetOn(true);
                            }
                        }
                        // Before API 21 vector drawables cannot be loaded through
                        // setImageResource, so VectorDrawableCompat inflates them.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivSpeaker.setImageResource(R.drawable.ic_call_speaker);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(this.getResources(), R.drawable.ic_call_speaker, null);
                            ivSpeaker.setImageDrawable(vectorDrawableCompat);

                        }
                    } else {
                        // Turning the speaker on also stops Bluetooth SCO, so audio is not held on
                        // the headset.
                        audioManager.setMode(AudioManager.MODE_NORMAL);
                        audioManager.setSpeakerphoneOn(true);
                        audioManager.setMicrophoneMute(false);
                        audioManager.stopBluetoothSco();
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

                            ivSpeaker.setImageResource(R.drawable.ic_callloud_speaker);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(this.getResources(), R.drawable.ic_callloud_speaker, null);
                            ivSpeaker.setImageDrawable(vectorDrawableCompat);

                        }
                    }
                }

                break;
            case R.id.ivCamSwith:
                // The camera switches only while local video is enabled. switchCamera gets no
                // result handler, so switchCam counts requests rather than confirmed switches.
                if (localVideoTrack != null && localVideoTrack.enabled()) {
                    CameraVideoCapturer cameraVideoCapturer = ((CameraVideoCapturer) videoCapturer);
                    if (cameraVideoCapturer != null) {
                        switchCam++;
                        cameraVideoCapturer.switchCamera(null);

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivCamSwith.setImageResource(R.drawable.ic_camera_switch);
                        } else {
                            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(this.getResources(), R.drawable.ic_camera_switch, null);
                            ivCamSwith.setImageDrawable(vectorDrawableCompat);

                        }
                    }
                }
                break;

        }
    }

    /**
     * The argument picks an action and does not set a visibility. GONE slides both bars out,
     * INVISIBLE brings them back from the minimized state, and VISIBLE shows the bars along with
     * the participant strip.
     */
    private void startVisibleAnimation(int visible) {

        switch (visible) {
            case View.GONE:
                ivMinimizing.setVisibility(View.GONE);
                ivExpandView.setVisibility(View.GONE);
                if (isJointlycodeVisible && ivCollapseView != null) {
                    ivCollapseView.setVisibility(View.VISIBLE);
                } else if (ivCollapseView != null) {
                    ivCollapseView.setVisibility(View.GONE);
                }

                Animation slideBottomDown = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.bottom_down);

                Animation slideTopUp = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.animationup);
                slideBottomDown.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // Runs after the slide-down finishes, so the options bar is removed only
                        // once it has moved off screen.
                        llCallOptions.setVisibility(View.GONE);
                        screenShareUserName.setVisibility(View.GONE);
                        // On hide during screen share or jointly code, each stream's first video
                        // track is detached from its renderer before that renderer is released.
                        // The users list and initObject are reset so the strip is rebuilt from
                        // scratch when shown again.
                        if(isScreenShareVisible || isJointlycodeVisible) {
                            if(rvListOfSurfacesList != null && rvListOfSurfacesList.getVisibility() == View.VISIBLE){
                                Iterator<String> keys = streamingObject.keys();
                                while (keys.hasNext()) {
                                    String jsonObjectKey = keys.next();
                                    JSONObject json = streamingObject.optJSONObject(jsonObjectKey);
                                    if(json!= null && json.has("1") && json.opt("1")!= null){
                                        MediaStream mediaStream = (MediaStream) json.opt("1");
                                        if(mediaStream!= null && mediaStream.videoTracks.size() > 0 && adapterVideoRender!= null && adapterVideoRender.size() > 0 && adapterVideoRender.get(jsonObjectKey) != null) {
                                            mediaStream.videoTracks.get(0).removeSink(adapterVideoRender.get(jsonObjectKey));
                                            adapterVideoRender.get(jsonObjectKey).release();
                                            adapterVideoRender.get(jsonObjectKey).setVisibility(View.GONE);
                                        }
                                        if (usersList != null && usersList.size() > 0) {
                                            usersList.clear();
                                        }
                                        if (initObject == null) {
                                            initObject = new JSONObject();
                                        }
                                        else{
                                            initObject = new JSONObject();

                                        }

                                    }
                                }
                                updateTheAdapter();
                                rvListOfSurfacesList.setVisibility(View.GONE);
                            }
                        }

                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                slideTopUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // The action bar is set GONE only when its slide-up animation ends.
                        actionBar.setVisibility(View.GONE);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                llCallOptions.startAnimation(slideBottomDown);
                actionBar.startAnimation(slideTopUp);
                break;

            // Restores from the minimized state. The minimize icon returns only after the action
            // bar has slid down, and the options bar is made visible before it slides up.
            case View.INVISIBLE:
                if (actionBar != null) {
                    ivExpandView.setVisibility(View.GONE);
                    actionBar.setVisibility(View.VISIBLE);
                    if (ivCollapseView != null) {
                        ivCollapseView.setVisibility(View.GONE);
                    }
                    Animation slideTopDown = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.animationdown);
                    slideTopDown.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                            ivMinimizing.setVisibility(View.VISIBLE);

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });

                    actionBar.startAnimation(slideTopDown);
                    if (llCallOptions != null) {
                        if (llCallOptions.getVisibility() != View.VISIBLE) {
                            llCallOptions.setVisibility(View.VISIBLE);
                        }

                    }
                    Animation slideBottomUp = AnimationUtils.loadAnimation(getApplicationContext(),
                            R.anim.bottom_up);
                    slideBottomUp.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {

                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });


                    llCallOptions.startAnimation(slideBottomUp);

                }
                break;
            case View.VISIBLE:

                if (actionBar != null) {
                    if (isScreenShareVisible || isJointlycodeVisible) {
                        ivExpandView.setVisibility(View.VISIBLE);
                        screenShareUserName.setVisibility(View.VISIBLE);

                    } else {
                        ivExpandView.setVisibility(View.GONE);
                    }
                    if (ivCollapseView != null) {
                        ivCollapseView.setVisibility(View.GONE);
                    }
                    if (llCallOptions != null) {
                        if (llCallOptions.getVisibility() != View.VISIBLE) {
                            llCallOptions.setVisibility(View.VISIBLE);
                        }
                    }

                    // Only participants with call status 1 count. isUsersCanDisplay needs audio or
                    // video added, while isVideoAvailable needs video added.
                    boolean isUsersCanDisplay = false,isVideoAvailable = false;
                    if(partcipantList!= null && partcipantList.size() > 0) {
                        for (int i = 0; i < partcipantList.size(); i++) {
                            if (partcipantList.get(i).getCallStatus() == 1) {
                                if (partcipantList.get(i).getVideoAdded() || partcipantList.get(i).getAudioAdded()) {
                                    isUsersCanDisplay = true;
                                    break;
                                }
                            }
                        }

                        for (int i = 0; i < partcipantList.size(); i++) {
                            if (partcipantList.get(i).getCallStatus() == 1) {
                                if (partcipantList.get(i).getVideoAdded()) {
                                    isVideoAvailable = true;
                                    break;
                                }
                            }
                        }
                    }

                    actionBar.setVisibility(View.VISIBLE);
                    ivMinimizing.setVisibility(View.GONE);

                    // The strip is shown only while screen share or jointly code is active, it is
                    // hidden now, and at least one participant qualifies. With no video, the
                    // audio-only adapter is set on a later main-loop pass. Otherwise the screen
                    // share view is rebuilt.
                    if ((isScreenShareVisible || isJointlycodeVisible) && rvListOfSurfacesList.getVisibility() != View.VISIBLE) {
                        if (isUsersCanDisplay) {
                            rvListOfSurfacesList.setVisibility(View.VISIBLE);
                            if(!isVideoAvailable)
                                new Handler(Looper.getMainLooper()).post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                setTheAdapter(false);

                                            }
                                        }
                                );
                            else
                                setTheScreenShareView("");
                        }
                    } else {
                        // Once neither share is active, a strip left visible is hidden.
                        if ((!isScreenShareVisible && !isJointlycodeVisible) && rvListOfSurfacesList != null && rvListOfSurfacesList.getVisibility() == View.VISIBLE) {
                            rvListOfSurfacesList.setVisibility(View.GONE);
                        }
                    }


                }
        }
    }

    /**
     * Toggles the login user's microphone on the main thread. Only the login user's own entry in
     * partcipantList is touched, and the loop stops at that entry. With emitStream false and no
     * audio yet added, nothing happens.
     */
    private void muteTheAudio(boolean emitStream) {
        new Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    @Override
                    public void run() {

                        if (partcipantList != null && partcipantList.size() > 0) {
                            for (int i = 0; i < partcipantList.size(); i++) {
                                if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {

                                    if (partcipantList.get(i).getAudioAdded()) {
                                        if (localAudioTrack != null) {
                                            partcipantList.get(i).setAudioisMuted(true);
                                            // Mute and unmute both set localAudioTrack and the
                                            // first audio track of this user's entry in
                                            // streamingObject. This keeps the published stream in
                                            // step with the local track.
                                            if (localAudioTrack.enabled()) {
                                                localAudioTrack.setEnabled(false);
                                                emitToAudioMuteOrUnMute(true);
                                                if (streamingObject != null && streamingObject.has(AppSocket.loginUserID)) {
                                                    MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(AppSocket.loginUserID).opt("1");
                                                    if (mediaStream.audioTracks.size() >0) {

                                                        mediaStream.audioTracks.get(0).setEnabled(false);
                                                    }

                                                }
                                                isaudioEnabled = false;
                                            } else {
                                                partcipantList.get(i).setAudioisMuted(false);
                                                localAudioTrack.setEnabled(true);
                                                if (streamingObject != null && streamingObject.has(AppSocket.loginUserID)) {
                                                    MediaStream mediaStream = (MediaStream) streamingObject.optJSONObject(AppSocket.loginUserID).opt("1");
                                                    if (mediaStream.audioTracks.size() >0) {
                                                        mediaStream.audioTracks.get(0).setEnabled(true);
                                                    }
                                                }
                                                isaudioEnabled = true;
                                                emitToAudioMuteOrUnMute(false);


                                            }
                                            updateTheBottomViews();

                                        }
                                        break;
                                    } else {
                                        // Audio is not yet part of the call, so it is added
                                        // instead of toggled. This needs the feature enabled in
                                        // AppSocket, otherwise a toast is shown and run ends.
                                        if (emitStream) {
                                            if(!AppSocket.isAudioCallEnabled){
                                                showToast(getString(R.string.audiocall_feature_not_available));
                                                return;
                                            }
                                            // When the local stream has no audio track, the server
                                            // is asked first. The request goes out only while
                                            // tvToastMessage is not visible.
                                            if (localMediaStream != null && localMediaStream.audioTracks.size() == 0) {
                                                if (tvToastMessage != null && (tvToastMessage.getVisibility() != View.VISIBLE)) {
                                                    mSocket.emit("is_audio_call_feature_available", new Ack() {
                                                        @Override
                                                        public void call(Object... args) {

                                                            // An empty args array or a non-object reply throws
                                                            // into the catch and is ignored. On success the
                                                            // unmute state is sent before the audio stream is
                                                            // added.
                                                            if (args != null) {
                                                                try {
                                                                    JSONObject jsonObject = ((JSONObject) args[0]);
                                                                    if (!jsonObject.optBoolean("success")) {
                                                                        showToast(jsonObject.optString("message"));
                                                                    } else {
                                                                        emitToAudioMuteOrUnMute(false);
                                                                        emitAudioAddStream();

                                                                    }

                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }

                                                        }
                                                    });

                                                }
                                                break;
                                            }
                                            // When localMediaStream is null or already has audio,
                                            // the unmute and add-stream emits go out with no
                                            // server check.
                                            emitToAudioMuteOrUnMute(false);
                                            emitAudioAddStream();
                                        }
                                        break;
                                    }


                                }
                            }
                        }

                    }
                }

        );

    }
    private boolean isVideoEnableOrDisable = true;
    boolean isVideoPermissionEnabled = true;

    /**
     * Toggles the local video when it has already been added. If it has not, and the request came
     * from the mic click, this asks to add video instead. Bottom views are refreshed only on the
     * toggle path.
     */
    private void muteTheVideo(boolean isMicClick) {

        // Returns silently with no local track or no participants. Nothing is shown to the user.
        if (localVideoTrack == null ||
                partcipantList == null ||
                partcipantList.size() <= 0) {
            return;
        }
        // Muting needs the socket to notify the others, so a disconnected socket stops the toggle
        // here after the toast.
        if (mSocket == null
                || !mSocket.connected()) {
            showToast(getString(R.string.Check_network_connection));
            return;
        }
        int position = -1;
        boolean success = false;
        MediaStream localStream = null;

        // Both ids are trimmed here, so ids with padding still match. If the local user is not in
        // the list, nothing happens.
        for (int i = 0; i < partcipantList.size(); i++) {
            if ((partcipantList.get(i).getUserId()
                    .trim())
                    .equals(AppSocket.loginUserID.trim())) {
                position = i;
                break;
            }
        }
        if (position != -1) {
            if (partcipantList.get(position).getVideoAdded()) { // mute is possible only if video has been added
                // The track's current enabled state decides the direction. A disabled track means
                // unmute.
                if (localVideoTrack.enabled()) {
                    partcipantList.get(position).setVideoisMuted(true);
                    localVideoTrack.setEnabled(false);
                    isVideoEnableOrDisable = false;
                    emitToVideoMuteOrUnMute(true);
                    // The copy of the local stream kept in streamingObject is disabled too, so
                    // renderers fed from it also stop.
                    if (streamingObject != null &&
                            streamingObject.has(AppSocket.loginUserID)) {
                        MediaStream stream =
                                (MediaStream) streamingObject.
                                        optJSONObject(AppSocket.loginUserID)
                                        .opt("1");
                        if (stream.videoTracks.size() > 0) {
                            stream.videoTracks.get(0).setEnabled(false);
                        }
                    }
                } else {
                    partcipantList.get(position).setVideoisMuted(false);
                    isVideoEnableOrDisable = true;
                    localVideoTrack.setEnabled(true);
                    if (streamingObject != null &&
                            streamingObject.has(AppSocket.loginUserID)) {
                        MediaStream stream =
                                (MediaStream) streamingObject.
                                        optJSONObject(AppSocket.loginUserID)
                                        .opt("1");
                        // success is set only when the stored stream has a video track. Only then
                        // is the stream re-attached in the two-party view below.
                        if (stream.videoTracks.size() > 0) {
                            stream.videoTracks.get(0).setEnabled(true);
                            localStream = stream;
                            success = true;
                        }
                    }
                    emitToVideoMuteOrUnMute(false);
                }
                // Counts users with call status 1 who have audio or video added. For example,
                // three such users plus one with status 1 and nothing added gives 3.
                int activeUsersCount = 0;
                if (partcipantList != null &&
                        partcipantList.size() > 0) {
                    for (int j = 0; j < partcipantList.size(); j++) {
                        if ((partcipantList.get(j).getCallStatus() == 1) &&
                                (partcipantList.get(j).getAudioAdded() ||
                                        partcipantList.get(j).getVideoAdded())
                        ) {
                            activeUsersCount++;
                        }
                    }
                }
                // More than two active users, for example 3, means the list layout. Exactly two,
                // or fewer, falls to the single-view path in the else branch.
                if (activeUsersCount > 2 ||
                        isScreenShareVisible ||
                        isJointlycodeVisible) { // the local surface is shown in the list, so refresh the adapter
                    // The refresh runs later on the main looper. It reads usersList, initObject
                    // and the renderer maps as they are then, not as they are now.
                    new Handler(Looper.
                            getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                boolean posUpdated = false;
                                if (usersList != null
                                        && usersList.size() > 0) {
                                    // If the local user already has a row, only that row is
                                    // refreshed. Its sink is detached and its renderer released.
                                    // Its initObject entry is dropped before notifyItemChanged
                                    // rebinds the row.
                                    for (int i = 0; i < usersList.size(); i++) {
                                        if (usersList.get(i).
                                                getUserId().
                                                equals(AppSocket.loginUserID)) {
                                            if (adapterVideoRender != null &&
                                                    adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                if (streamingObject.has(AppSocket.loginUserID)) {
                                                    MediaStream stream =
                                                            (MediaStream) streamingObject.optJSONObject(AppSocket.loginUserID).opt("1");
                                                    if (adapterVideoRender != null &&
                                                            adapterVideoRender.size() > 0 &&
                                                            adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                        stream.videoTracks.get(0).removeSink(adapterVideoRender.get(AppSocket.loginUserID));
                                                        adapterVideoRender.get(AppSocket.loginUserID).release();
                                                    }
                                                }
                                            }

                                            if (initObject != null &&
                                                    initObject.has(AppSocket.loginUserID)) {
                                                initObject.remove(AppSocket.loginUserID);
                                            }
                                            posUpdated = true;
                                            if (adapter != null) {
                                                adapter.notifyItemChanged(i, usersList.get(i));

                                            }
                                            break;
                                        }
                                    }
                                }
                                // Returns when the single-row update was done. The full rebuild
                                // below is skipped.
                                if (posUpdated)
                                    return;
                                if (usersList != null
                                        && usersList.size() > 0) {
                                    // Full rebuild: the row list is emptied and initObject always
                                    // starts empty. Every renderer in both maps is released before
                                    // updateTheAdapter runs.
                                    usersList.clear();
                                }
                                if (initObject == null) {
                                    initObject = new JSONObject();
                                } else {
                                    initObject = new JSONObject();
                                }
                                if (videoRender != null &&
                                        videoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                        if (videoRender.get(entry.getKey()) != null) {
                                            videoRender.get(entry.getKey()).release();
                                        }
                                    }
                                }
                                if (adapterVideoRender != null &&
                                        adapterVideoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                        if (adapterVideoRender.get(entry.getKey()) != null) {
                                            adapterVideoRender.get(entry.getKey()).release();
                                        }
                                    }
                                }

                                updateTheAdapter();
                            }
                        }
                    });
                } else {
                    // Two-party view: the unmuted stream is re-attached through gotRemoteStream
                    // with type 1. loadImages then runs in both mute and unmute.
                    if (success)
                        if (localStream != null)
                            gotRemoteStream(localStream, 1, AppSocket.loginUserID);
                    loadImages(AppSocket.loginUserID);
                }
                updateTheBottomViews();

            } else if (isMicClick) { //check if the video call feature is enabled or disabled
                if (!AppSocket.isVideoCallEnabled) {
                    showToast(getResources().getString(R.string.videocall_feature_not_available));
                } else {
                    // If the local stream has no video track yet, the server is asked first. A
                    // null local stream skips that check and goes straight to emitToAddVideo.
                    if (localMediaStream != null &&
                            localMediaStream.videoTracks.size() == 0) {
                        // No request is sent while the toast message is visible.
                        if (tvToastMessage != null &&
                                tvToastMessage.getVisibility() != View.VISIBLE) {
                            mSocket.emit("is_video_call_feature_available", new Ack() {
                                @Override
                                public void call(Object... args) {
                                    // A missing or non-object reply throws inside the try. It is
                                    // only logged, and no video is added.
                                    if(args != null) {
                                        try {
                                            JSONObject jsonObject = (JSONObject) args[0];
                                            if (!jsonObject.optBoolean("success")) {
                                                // A refusal clears isVideoPermissionEnabled and
                                                // shows the server's message.
                                                isVideoPermissionEnabled = false;
                                                showToast(jsonObject.optString("message"));
                                            } else {
                                                emitToAddVideo();
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                        }
                    } else {
                        emitToAddVideo();
                    }
                }
                return;
            }
        }
    }


    /**
     * Announces an audio stream (call_type 3) and drops every existing type-1 peer connection. It
     * then marks the local user as having unmuted audio and refreshes whichever layout is showing.
     */
    private void emitAudioAddStream() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("call_id", CALL_ID);
            jsonObject.put("call_type", Values.NewCallTypes.AUDIO_CALL);
            jsonObject.put("user_id", AppSocket.loginUserID);
            mSocket.emit("call_stream_request", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                }
            });
            CALL_TYPE = Values.NewCallTypes.AUDIO_CALL;
            // Every stored type-1 connection is closed unless its signaling state is already
            // CLOSED. Closing twice is skipped.
            Iterator<String> keys = peerconnectionObject.keys();
            while (keys.hasNext()) {
                String peerObjectKey = keys.next();
                if (peerconnectionObject.optJSONObject(peerObjectKey).has(String.valueOf(1))
                        && peerconnectionObject.optJSONObject(peerObjectKey).opt(String.valueOf(1)) != null) {
                    PeerConnection peerConnection = (PeerConnection) peerconnectionObject.optJSONObject(peerObjectKey).opt(String.valueOf(1));
                    if (peerConnection != null) {
                        if (!peerConnection.signalingState().name().trim().toLowerCase().equals("closed"))
                            peerConnection.close();
                    }
                }
            }
            // A second pass removes the "1" entries, so all connections are closed before any
            // entry is cleared.
            Iterator<String> keys1 = peerconnectionObject.keys();
            while (keys1.hasNext()) {
                String peerObjectKey1 = keys1.next();
                if (peerconnectionObject.optJSONObject(peerObjectKey1).has(String.valueOf(1))) {
                    peerconnectionObject.optJSONObject(peerObjectKey1).remove(String.valueOf(1));
                }
            }
            // The track keeps the user's earlier choice in isaudioEnabled instead of always being
            // switched on.
            if (localAudioTrack != null)
                localAudioTrack.setEnabled(isaudioEnabled);
            // Only the first matching entry is updated. Ids are compared untrimmed here.
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                    partcipantList.get(i).setAudioAdded(true);
                    partcipantList.get(i).setAudioisMuted(false);
                    break;
                }
            }
            // Layouts are refreshed only in fullscreen. Otherwise only the participant flags and
            // connections change.
            if (isFullscreen) {
                updateTheBottomViews();
                int activeUsersCount = 0;
                if (partcipantList != null &&
                        partcipantList.size() > 0) {
                    for (int k = 0; k < partcipantList.size(); k++) {
                        if ((partcipantList.get(k).getCallStatus() == 1) &&
                                (partcipantList.get(k).getAudioAdded() ||
                                        partcipantList.get(k).getVideoAdded())
                        ) {
                            activeUsersCount++;
                        }
                    }
                }
                if (!isScreenShareVisible &&
                        !isJointlycodeVisible) {
                    // Exactly two active users means the two-party view, refreshed through
                    // loadImages.
                    if (activeUsersCount == 2) {
                        loadImages(AppSocket.loginUserID);
                    } else {
                        if (adapter != null) {
                            boolean posUpdated = false;
                            // Screen share and jointly code are both hidden in this branch, so
                            // this holds only for more than two users. With 0 or 1 the full
                            // rebuild below runs.
                            if (isScreenShareVisible ||
                                    isJointlycodeVisible ||
                                    activeUsersCount > 2) {
                                if (usersList != null
                                        && usersList.size() > 0) {
                                    for (int i = 0; i < usersList.size(); i++) {
                                        if (usersList.get(i).
                                                getUserId().
                                                equals(AppSocket.loginUserID)) {
                                            if (adapterVideoRender != null &&
                                                    adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                if (streamingObject.has(AppSocket.loginUserID)) {
                                                    MediaStream stream =
                                                            (MediaStream) streamingObject.optJSONObject(AppSocket.loginUserID).opt("1");
                                                    if (adapterVideoRender != null &&
                                                            adapterVideoRender.size() > 0 &&
                                                            adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                        stream.videoTracks.get(0).removeSink(adapterVideoRender.get(AppSocket.loginUserID));
                                                        adapterVideoRender.get(AppSocket.loginUserID).release();
                                                    }
                                                }
                                            }
                                            if (initObject != null &&
                                                    initObject.has(AppSocket.loginUserID)) {
                                                initObject.remove(AppSocket.loginUserID);
                                            }
                                            posUpdated = true;
                                            if (adapter != null) {
                                                adapter.notifyItemChanged(i, usersList.get(i));

                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                            if (posUpdated)
                                return;
                            if (usersList != null
                                    && usersList.size() > 0) {
                                usersList.clear();
                            }
                            if (initObject == null) {
                                initObject = new JSONObject();
                            } else {
                                initObject = new JSONObject();
                            }
                            if (videoRender != null &&
                                    videoRender.size() > 0) {
                                for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                    if (videoRender.get(entry.getKey()) != null) {
                                        videoRender.get(entry.getKey()).release();
                                    }
                                }
                            }
                            if (adapterVideoRender != null &&
                                    adapterVideoRender.size() > 0) {
                                for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                    if (adapterVideoRender.get(entry.getKey()) != null) {
                                        adapterVideoRender.get(entry.getKey()).release();
                                    }
                                }
                            }
                            updateTheAdapter();
                        }
                    }
                } else {
                    if (activeUsersCount > 0) {
                        // While the list is hidden, it is made visible and the adapter is set up
                        // again from scratch.
                        if (rvListOfSurfacesList.getVisibility() != View.VISIBLE) {
                            new Handler(Looper.
                                    getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    rvListOfSurfacesList.setVisibility(View.VISIBLE);
                                }
                            });
                            // setTheAdapter runs at once. The visibility change is posted, so it
                            // can take effect after this call.
                            setTheAdapter(false);
                        } else {
                            if (adapter != null) {
                                boolean posUpdated = false;
                                // Screen share or jointly code is visible in this branch, so this
                                // condition always holds here.
                                if (isScreenShareVisible ||
                                        isJointlycodeVisible ||
                                        activeUsersCount > 2) {
                                    if (usersList != null
                                            && usersList.size() > 0) {
                                        for (int i = 0; i < usersList.size(); i++) {
                                            if (usersList.get(i).
                                                    getUserId().
                                                    equals(AppSocket.loginUserID)) {
                                                if (adapterVideoRender != null &&
                                                        adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                    if (streamingObject.has(AppSocket.loginUserID)) {
                                                        MediaStream stream =
                                                                (MediaStream) streamingObject.optJSONObject(AppSocket.loginUserID).opt("1");
                                                        if (adapterVideoRender != null &&
                                                                adapterVideoRender.size() > 0 &&
                                                                adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                            stream.videoTracks.get(0).removeSink(adapterVideoRender.get(AppSocket.loginUserID));
                                                            adapterVideoRender.get(AppSocket.loginUserID).release();
                                                        }
                                                    }
                                                }
                                                if (initObject != null &&
                                                        initObject.has(AppSocket.loginUserID)) {
                                                    initObject.remove(AppSocket.loginUserID);
                                                }
                                                posUpdated = true;
                                                if (adapter != null) {
                                                    adapter.notifyItemChanged(i, usersList.get(i));

                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (posUpdated)
                                    return;
                                if (usersList != null
                                        && usersList.size() > 0) {
                                    usersList.clear();
                                }
                                if (initObject == null) {
                                    initObject = new JSONObject();
                                } else {
                                    initObject = new JSONObject();
                                }
                                if (videoRender != null &&
                                        videoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                        if (videoRender.get(entry.getKey()) != null) {
                                            videoRender.get(entry.getKey()).release();
                                        }
                                    }
                                }
                                if (adapterVideoRender != null &&
                                        adapterVideoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                        if (adapterVideoRender.get(entry.getKey()) != null) {
                                            adapterVideoRender.get(entry.getKey()).release();
                                        }
                                    }
                                }
                                updateCount = 0;
                                updateTheAdapter();
                            } else {
                                // With no adapter yet, one is created instead of refreshed.
                                setTheAdapter(false);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as a bad cast or a socket error, is only logged. The remaining
            // steps are skipped.
            e.printStackTrace();
        }

    }

    // Turns on the local video in the call and refreshes audio routing and the views that show it.
    private void emitToAddVideo() {
        try {
            // With exactly one participant, only local tracks, routing and views are touched.
            // Nothing is emitted, no connection is rebuilt, CALL_TYPE is unchanged, and the method
            // returns early.
            if (partcipantList != null && partcipantList.size() == 1) {
                if (localMediaStream != null) {
                    // Tracks are added only to an empty list, so calling this again does not put a
                    // second audio or video track on the stream.
                    if (localMediaStream.audioTracks.size() == 0) {
                        localMediaStream.addTrack(localAudioTrack);
                    }
                    if (localMediaStream.videoTracks.size() == 0) {
                        localMediaStream.addTrack(localVideoTrack);
                    }
                }
                if (localVideoTrack != null && !localVideoTrack.enabled()) {
                    localVideoTrack.setEnabled(true);
                }
                if (ivCamSwith != null) {
                    ivCamSwith.setImageResource(R.drawable.ic_camera_switch);
                }
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(isaudioEnabled);
                }
                if (audioManager != null) {
                    // The Bluetooth headset path sets communication mode with the mic on and
                    // speaker off. SCO is started 3 s later on a separate thread, so the caller is
                    // not held up by the sleep.
                    if (Helper.bluetoothDeviceConnected && Helper.blueToothOn) {
                        audioManager.setMode(audioManager.MODE_IN_COMMUNICATION);
                        audioManager.setMicrophoneMute(false);
                        audioManager.setSpeakerphoneOn(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(3000);
                                    audioManager.startBluetoothSco();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        // CALL_TYPE is not changed on this path, so routing follows the type the
                        // call already has.
                        if (CALL_TYPE == Values.NewCallTypes.AUDIO_CALL || CALL_TYPE == Values.NewCallTypes.SCREEN_SHARE) {
                            audioManager.setMode(audioManager.MODE_IN_COMMUNICATION);
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            if (audioManager.isWiredHeadsetOn()) {
                                audioManager.setMode(audioManager.MODE_IN_COMMUNICATION);
                                audioManager.setSpeakerphoneOn(false);
                            } else {
                                audioManager.setMode(audioManager.MODE_NORMAL);
                                audioManager.setSpeakerphoneOn(true);
                            }
                        }
                        audioManager.setMicrophoneMute(false);
                        // Stopping SCO here moves audio off any Bluetooth link when the Bluetooth
                        // flags are not both set.
                        audioManager.stopBluetoothSco();
                    }
                }

                // Counts participants with call status 1 that have audio or video. For example,
                // three participants, two with status 1 and audio: count 2, so images are
                // reloaded. This count is taken before the local user is flagged below, so the
                // local user counts only if already flagged.
                int callUserCount = 0;
                if (partcipantList != null && partcipantList.size() > 0) {
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if ((partcipantList.get(i).getCallStatus() == 1) && (partcipantList.get(i).getAudioAdded() || partcipantList.get(i).getVideoAdded())) {
                            callUserCount = callUserCount + 1;
                        }
                    }
                }

                // Only the first entry matching the local user id is flagged. Every entry must
                // have a non-null user id, or the loop throws.
                for (int i = 0; i < partcipantList.size(); i++) {
                    if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        partcipantList.get(i).setVideoAdded(true);
                        partcipantList.get(i).setVideoisMuted(false);
                        partcipantList.get(i).setAudioAdded(true);
                        break;
                    }
                }
                if (callUserCount <= 2) {
                    loadImages(AppSocket.loginUserID);
                }
                return;

            } else {
                boolean isVideoNotAdded = false;
                // A new stream is requested only while screen share is shown and the local stream
                // has neither audio nor video. Otherwise the other users are told that video is
                // now active.
                if (isScreenShareVisible && localMediaStream != null && localMediaStream.audioTracks.size() == 0 && localMediaStream.videoTracks.size() == 0) {
                    isVideoNotAdded = true;
                }

                if (isVideoNotAdded) {
                    JSONObject requestVideoStream = new JSONObject();
                    requestVideoStream.put("call_id", CALL_ID);
                    requestVideoStream.put("user_id", AppSocket.loginUserID);
                    requestVideoStream.put("call_type", Values.NewCallTypes.VIDEO_CALL);

                    // The ack is empty, so nothing waits on the server's reply.
                    mSocket.emit("call_stream_request", requestVideoStream, new Ack() {
                        @Override
                        public void call(Object... args) {

                        }
                    });
                } else {
                    JSONObject videoActiveObj = new JSONObject();
                    videoActiveObj.put("call_id", CALL_ID);
                    videoActiveObj.put("user_id", AppSocket.loginUserID);
                    videoActiveObj.put("video_active", 1);

                    mSocket.emit("call_user_video_status_updated", videoActiveObj, new Ack() {
                        @Override
                        public void call(Object... args) {

                        }
                    });
                }
                // This must be set before the routing block further down, so that routing takes
                // the speaker-or-wired-headset path.
                CALL_TYPE = Values.NewCallTypes.VIDEO_CALL;

                // Closes the connection stored under "1" for every entry unless its signaling
                // state is already closed. An entry that is not a JSONObject throws here and skips
                // everything after it.
                Iterator<String> keys = peerconnectionObject.keys();
                if (CALL_TYPE == Values.NewCallTypes.VIDEO_CALL) {
                    while (keys.hasNext()) {
                        String key = keys.next();

                        if (peerconnectionObject.optJSONObject(key).has(String.valueOf(1))) {
                            if (peerconnectionObject.optJSONObject(key).opt(String.valueOf(1)) != null) {
                                PeerConnection pcDeleting = (PeerConnection) peerconnectionObject.optJSONObject(key).opt(String.valueOf(1));

                                if (pcDeleting != null) {
                                    if (!pcDeleting.signalingState().name().trim().toLowerCase().equals("closed")) {
                                        pcDeleting.close();
                                    }
                                }
                            }
                        }
                    }

                    // Stored connections are dropped only when a new stream was requested.
                    // Otherwise the keys stay, and the closed connections are replaced through
                    // initWebrtc below.
                    if (isVideoNotAdded) {
                        //remove the video object
                        Iterator<String> keysForVideo = peerconnectionObject.keys();
                        while (keysForVideo.hasNext()) {
                            String key = keysForVideo.next();

                            if (peerconnectionObject.optJSONObject(key).has(String.valueOf(1))) {
                                peerconnectionObject.optJSONObject(key).remove(String.valueOf(1));
                            }
                        }
                    }
                }

                if (audioManager != null) {
                    if (Helper.bluetoothDeviceConnected && Helper.blueToothOn) {
                        audioManager.setMode(audioManager.MODE_IN_COMMUNICATION);
                        audioManager.setMicrophoneMute(false);
                        audioManager.setSpeakerphoneOn(false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(3000);
                                    audioManager.startBluetoothSco();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        if (CALL_TYPE == Values.NewCallTypes.AUDIO_CALL || CALL_TYPE == Values.NewCallTypes.SCREEN_SHARE) {
                            audioManager.setMode(audioManager.MODE_IN_COMMUNICATION);
                            audioManager.setSpeakerphoneOn(false);
                        } else {
                            if (audioManager.isWiredHeadsetOn()) {
                                audioManager.setMode(audioManager.MODE_IN_COMMUNICATION);
                                audioManager.setSpeakerphoneOn(false);
                            } else {
                                audioManager.setMode(audioManager.MODE_NORMAL);
                                audioManager.setSpeakerphoneOn(true);
                            }
                        }
                        audioManager.setMicrophoneMute(false);
                        audioManager.stopBluetoothSco();
                    }
                }

                for (int i = 0; i < partcipantList.size(); i++) {
                    if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        partcipantList.get(i).setVideoAdded(true);
                        partcipantList.get(i).setVideoisMuted(false);
                        partcipantList.get(i).setAudioAdded(true);
                        break;
                    }
                }

                // Rebuilds a connection for each remote user found in an entry's "id". CALL_ID is
                // stripped, the rest is split on "_", and any part equal to the local user, "null"
                // or blank is skipped. For example, CALL_ID "c9", id "c9u1_u2" and local user "u1"
                // give initWebrtc(key, "u2", 1). An id with no "_" is skipped.
                if (CALL_TYPE != Values.NewCallTypes.SCREEN_SHARE && !isVideoNotAdded) {
                    Iterator<String> keysForRemoteVideo = peerconnectionObject.keys();
                    while (keysForRemoteVideo.hasNext()) {
                        String key = keysForRemoteVideo.next();
                        if (peerconnectionObject.optJSONObject(key).optString("id") != null && !peerconnectionObject.optJSONObject(key).optString("id").trim().isEmpty()) {
                            String userId = peerconnectionObject.optJSONObject(key).optString("id").replace(CALL_ID, "");
                            if (userId.contains("_")) {
                                String[] idArray = userId.split("_");
                                if (idArray.length > 0) {
                                    for (int j = 0; j < idArray.length; j++) {
                                        if (!idArray[j].trim().equals(AppSocket.loginUserID)) {
                                            if (idArray[j] != null && !idArray[j].equals("null") && !idArray[j].trim().isEmpty()) {
                                                // Spaces are stripped from the key passed on, so it
                                                // can differ from the key stored in
                                                // peerconnectionObject.
                                                key = key.trim().replace(" ", "");
                                                String keyReceived = key;
                                                String userIdReceived = idArray[j];
                                                initWebrtc(keyReceived, userIdReceived, 1);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                if (localMediaStream != null) {
                    if (localMediaStream.audioTracks.size() == 0) {
                        localMediaStream.addTrack(localAudioTrack);
                    }
                    if (localMediaStream.videoTracks.size() == 0) {
                        localMediaStream.addTrack(localVideoTrack);
                    }
                }
                if (localVideoTrack != null && !localVideoTrack.enabled()) {
                    localVideoTrack.setEnabled(true);
                }

                // View changes are posted to the main looper. Track, socket and connection work in
                // this method runs on the calling thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (ivCamSwith != null) {
                            ivCamSwith.setImageResource(R.drawable.ic_camera_switch);
                        }
                    }
                });
                if (localAudioTrack != null) {
                    localAudioTrack.setEnabled(isaudioEnabled);
                }

                if (localVideoTrack != null && !isScreenShareVisible) {
                    partcipantList.size();
                }
                // The layout is changed only in full screen. Otherwise only tracks, connections
                // and routing change.
                if (isFullscreen) {
                    updateTheBottomViews();
                    int callUserCount = 0;
                    if (partcipantList != null && partcipantList.size() > 0) {
                        for (int i = 0; i < partcipantList.size(); i++) {
                            if ((partcipantList.get(i).getCallStatus() == 1) && (partcipantList.get(i).getAudioAdded() || partcipantList.get(i).getVideoAdded())) {
                                callUserCount = callUserCount + 1;
                            }
                        }
                    }
                    // Without screen share or jointly code, a count of 2 puts local video on the
                    // self surface and a count of 1 puts it on the remote surface. A count of 0
                    // only reloads images. The count is copied into a final variable so the posted
                    // task sees the value taken now.
                    if (!isScreenShareVisible && !isJointlycodeVisible) {
                        if (callUserCount <= 2) {
                            final int finalCount = callUserCount;
                            Handler handler1 = new Handler(Looper.getMainLooper());
                            handler1.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (finalCount == 2) {
                                        localVideoTrack.addSink(selfUserSurface);
                                        rlSelfView.setVisibility(View.VISIBLE);
                                        selfUserSurface.setVisibility(View.VISIBLE);
                                        rlSelfImageLoader.setVisibility(View.GONE);
                                        videoRender.put(AppSocket.loginUserID, selfUserSurface);
                                    } else if (finalCount == 1) {
                                        localVideoTrack.addSink(remoteUserSurface);
                                        rlSelfView.setVisibility(View.VISIBLE);
                                        selfUserSurface.setVisibility(View.GONE);
                                        rlSelfImageLoader.setVisibility(View.GONE);
                                        remoteUserSurface.setVisibility(View.VISIBLE);
                                        rlRemoteImageLoader.setVisibility(View.VISIBLE);
                                        videoRender.put(AppSocket.loginUserID, remoteUserSurface);
                                    }
                                }
                            });

                            loadImages(AppSocket.loginUserID);
                        } else {
                            // If the local user is already in the list, only that row is refreshed
                            // and the method returns. Its sink is detached, its renderer released
                            // and its initObject entry removed before the row is redrawn.
                            boolean isUserAlreadyAvailble = false;
                            if (adapter != null) {

                                if (isScreenShareVisible || isJointlycodeVisible || callUserCount > 2) {
                                    if (usersList != null && usersList.size() > 0) {
                                        for (int k = 0; k < usersList.size(); k++) {
                                            if (usersList.get(k).getUserId().equals(AppSocket.loginUserID)) {
                                                isUserAlreadyAvailble = true;
                                                if (adapterVideoRender != null && adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                    if (streamingObject.has(AppSocket.loginUserID)) {
                                                        // The stream under "1" must have at least one video
                                                        // track. An empty list throws here, and the rest of
                                                        // the method is skipped.
                                                        MediaStream ms = (MediaStream) streamingObject.optJSONObject(AppSocket.loginUserID).opt("1");
                                                        if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                            ms.videoTracks.get(0).removeSink(adapterVideoRender.get(AppSocket.loginUserID));
                                                            adapterVideoRender.get(AppSocket.loginUserID).release();
                                                        }
                                                    }
                                                }
                                                if (initObject != null && initObject.has(AppSocket.loginUserID)) {
                                                    initObject.remove(AppSocket.loginUserID);
                                                }
                                                final int finalK = k;
                                                Handler handler1 = new Handler(Looper.getMainLooper());
                                                handler1.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (adapter != null) {
                                                            // The position is captured when the task is posted.
                                                            // The row at that index when the task runs is the
                                                            // one redrawn.
                                                            adapter.notifyItemChanged(finalK, usersList.get(finalK));
                                                        }
                                                    }
                                                });
                                                break;
                                            }
                                        }
                                    }
                                }

                                if (isUserAlreadyAvailble) {
                                    return;
                                }
                                // The local user is not in the list, so the whole list is rebuilt.
                                // Users are cleared, init state is reset and every renderer is
                                // released before updateTheAdapter runs.
                                if (usersList != null && usersList.size() > 0) {
                                    usersList.clear();
                                }
                                updateCount = 0;
                                if (initObject == null) {
                                    initObject = new JSONObject();
                                } else {
                                    initObject = new JSONObject();
                                }
                                if (videoRender != null && videoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                        if (videoRender.get(entry.getKey()) != null) {
                                            videoRender.get(entry.getKey()).release();
                                        }
                                    }
                                }
                                if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                        if (adapterVideoRender.get(entry.getKey()) != null) {
                                            if (streamingObject.has(entry.getKey())) {
                                                MediaStream ms = (MediaStream) streamingObject.optJSONObject(entry.getKey()).opt("1");
                                                if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(entry.getKey()) != null) {
                                                    ms.videoTracks.get(0).removeSink(adapterVideoRender.get(entry.getKey()));
                                                    adapterVideoRender.get(entry.getKey()).release();
                                                }
                                            }
                                        }
                                    }
                                }
                                updateTheAdapter();
                            }
                        }
                    } else {
                        // With screen share or jointly code showing, a hidden surface list is
                        // shown and set up fresh. If it is already visible, the same
                        // refresh-or-rebuild steps as above are used.
                        if (callUserCount > 0) {
                            if (rvListOfSurfacesList.getVisibility() != View.VISIBLE) {
                                Handler handler1 = new Handler(Looper.getMainLooper());
                                handler1.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        rvListOfSurfacesList.setVisibility(View.VISIBLE);
                                    }
                                });
                                setTheAdapter(false);
                            } else {
                                boolean isUserAlreadyAvailble = false;
                                if (adapter != null) {
                                    if (isScreenShareVisible || isJointlycodeVisible || callUserCount > 2) {
                                        if (usersList != null && usersList.size() > 0) {
                                            for (int k = 0; k < usersList.size(); k++) {
                                                if (usersList.get(k).getUserId().equals(AppSocket.loginUserID)) {
                                                    isUserAlreadyAvailble = true;
                                                    if (adapterVideoRender != null && adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                        if (streamingObject.has(AppSocket.loginUserID)) {
                                                            MediaStream ms = (MediaStream) streamingObject.optJSONObject(AppSocket.loginUserID).opt("1");
                                                            if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(AppSocket.loginUserID) != null) {
                                                                ms.videoTracks.get(0).removeSink(adapterVideoRender.get(AppSocket.loginUserID));
                                                                adapterVideoRender.get(AppSocket.loginUserID).release();
                                                            }
                                                        }
                                                    }
                                                    if (initObject != null && initObject.has(AppSocket.loginUserID)) {
                                                        initObject.remove(AppSocket.loginUserID);
                                                    }
                                                    final int finalK1 = k;
                                                    Handler handler1 = new Handler(Looper.getMainLooper());
                                                    handler1.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            if (adapter != null) {
                                                                adapter.notifyItemChanged(finalK1, usersList.get(finalK1));
                                                            }
                                                        }
                                                    });
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    if (isUserAlreadyAvailble) {

                                        return;
                                    }
                                    if (usersList != null && usersList.size() > 0) {
                                        usersList.clear();
                                    }
                                    if (initObject == null) {
                                        initObject = new JSONObject();
                                    } else {
                                        initObject = new JSONObject();
                                    }
                                    if (videoRender != null && videoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : videoRender.entrySet()) {
                                            if (videoRender.get(entry.getKey()) != null) {
                                                videoRender.get(entry.getKey()).release();
                                            }
                                        }
                                    }
                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                        for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {
                                            if (adapterVideoRender.get(entry.getKey()) != null) {
                                                if (streamingObject.has(entry.getKey())) {
                                                    MediaStream ms = (MediaStream) streamingObject.optJSONObject(entry.getKey()).opt("1");
                                                    if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(entry.getKey()) != null) {
                                                        ms.videoTracks.get(0).removeSink(adapterVideoRender.get(entry.getKey()));
                                                        adapterVideoRender.get(entry.getKey()).release();
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    updateTheAdapter();

                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception ends the method here. Emits, closed connections and flag changes made
            // before the failure stay in effect.
            e.printStackTrace();
        }

    }
    /**
     * Maps user id to the adapter position whose surface received that user's video.
     */
    JSONObject streamAddedObject = new JSONObject();
    private class MyViewHolder extends RecyclerView.ViewHolder {
        private SurfaceViewRenderer  surfaceView;
        TextView tvConnectingText,participantName,participantShortName;
        RelativeLayout rlImageLoader;
        ImageView particpantProfilePic,ivUserPin;

        /**
         * The first holder creates the shared EglBase if none exists. The maps are recreated here
         * if they were nulled.
         */
        public MyViewHolder(View view,int viewType) {
            super(view);

            if(adapterVideoRender == null) {
                adapterVideoRender = new HashMap<>();
            }

            if(initObject == null) {
                initObject = new JSONObject();
            }

            surfaceView=(SurfaceViewRenderer)view.findViewById(R.id.surfaceView);
            if(rootEglBase == null) {
                rootEglBase = EglBase.create();
            }
            rlImageLoader=(RelativeLayout) view.findViewById(R.id.rlImageLoader);
            participantShortName=(TextView) view.findViewById(R.id.participantShortName);
            participantName=(TextView) view.findViewById(R.id.participantName);
            particpantProfilePic=(ImageView)view.findViewById(R.id.particpantProfilePic);
            tvConnectingText=(TextView)view.findViewById(R.id.tvConnectingText);
            ivUserPin=(ImageView)view.findViewById(R.id.ivUserPin);


        }

        /**
         * Reads from the static partcipantList, not usersList. Returns null when the list is empty
         * or the entry is null, but an out-of-range position still throws.
         */
        public String getItem(int position) {
                if(partcipantList!=null && partcipantList.size()>0&&partcipantList.get(position)!=null){
                    return partcipantList.get(position).getUserId();
                }

            return null;
        }

    }
    /**
     * Rebuilds usersList from partcipantList and refreshes the adapter. The work is posted to the
     * main looper because RecyclerView adapter notifications must run on the UI thread. Callers
     * may be on any thread.
     */
    public void updateTheAdapter() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if(usersList!=null) {
                    usersList.clear();
                }
                // This notification goes out while the list is empty. The second one follows the
                // refill within the same main-thread run.
                adapter.notifyDataSetChanged();
                for (int i = 0; i < partcipantList.size(); i++) {
                    // A participant is shown only with call status 1 and at least one added track.
                    // For example, status 1 with audio only is kept, and status 1 with neither
                    // track is dropped.
                    if(partcipantList.get(i).getCallStatus()==1&&(partcipantList.get(i).getVideoAdded()||partcipantList.get(i).getAudioAdded())) {
                        usersList.add(partcipantList.get(i));
                    }
                }
                updateCount = 0;
                adapter.notifyDataSetChanged();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Marks the contact's video as unmuted, matched by user id, in both lists. Only the first
     * match in each list changes, and only the matching usersList row is refreshed.
     */
    private void updateTheListItem(Contact contact,int position){
        if(partcipantList!=null && partcipantList.size()>0){
            for (int i = 0; i < partcipantList.size(); i++) {
                if(partcipantList.get(i).getUserId().equals(contact.getUserId())){
                    partcipantList.get(i).setVideoisMuted(false);
                    break;
                }
            }
        }
        if(usersList!=null && usersList.size()>0){
            for (int i = 0; i < usersList.size(); i++) {
                if(usersList.get(i).getUserId().equals(contact.getUserId())){
                    usersList.get(i).setVideoisMuted(false);
                    // Copied because the runnable needs an effectively final index. It is fixed
                    // when posted, not when run.
                    int finalI = i;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                        if(adapter!=null) {
                            adapter.notifyItemChanged(finalI,usersList.get(finalI));
                        }
                        }
                    };
                    mainHandler.post(myRunnable);
                    break;
                }
            }
        }
    }

    /**
     * Attaches the first video track to the holder's surface on the main thread. It then records
     * the position under the user id and keeps the surface so minimize can detach and release it.
     * If the stream has no video track, addSink throws first and neither map is updated.
     */
    private void updateTheStream(MediaStream stream, MyViewHolder myViewHolder, Contact usersObject, int postion){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    stream.videoTracks.get(0).addSink(myViewHolder.surfaceView);
                    try {
                        streamAddedObject.put(usersObject.getUserId(),postion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(adapterVideoRender==null) {
                        adapterVideoRender = new HashMap<>();
                    }
                    adapterVideoRender.put(usersObject.getUserId(),myViewHolder.surfaceView);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Returns null for an empty list, and also for an out-of-range position because the exception
     * is caught.
     */
    public Contact getContactItem(int position){
        try {
            if (usersList != null && usersList.size() > 0) {
                return usersList.get(position);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }










    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void doubleTap() {

    }

    @Override
    public void addStream(MediaStream stream, String uid) {

    }



    @Override
    public void connectionChanges(String connectionUID, String connectionState, String peerId) {

    }

    @Override
    public void onRegotiationNeeded(String connectionUID, String peerId) {

    }

    @Override
    public void iceCondidates(String connectionUID, String sdpMid, int sdpMLineIndex, String sdp) {

    }

    /**
     * Teardown order matters here. Dialog and handlers come first, then surfaces are released, and
     * adapter surfaces are detached from their streams before release. The old floating view is
     * removed before its reference is replaced. All errors, including OutOfMemoryError, are caught
     * so the service keeps running.
     */
    private void minimize() {
        try {

            try {
                if (callendDialog != null && callendDialog.isShowing()) {
                    callendDialog.dismiss();
                }
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(441).sendToTarget();
                }
                if(HandlerHolder.dummyViewerActivity!=null){
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                }

                if (selfUserSurface != null) {
                    selfUserSurface.release();
                    selfUserSurface = null;
                }

                if (remoteUserSurface != null) {
                    remoteUserSurface.release();
                    remoteUserSurface = null;
                }

                if (screenShareSurface != null) {
                    screenShareSurface.release();
                    screenShareSurface = null;
                }

                // These renderers are released but stay in the map.
                if (videoRender != null && videoRender.size() > 0) {
                    for (Map.Entry<String, SurfaceViewRenderer> map:videoRender.entrySet()){
                        if(videoRender.get(map.getKey())!=null) {
                            videoRender.get(map.getKey()).release();
                        }
                    }
                }

                if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                    for (Map.Entry<String, SurfaceViewRenderer> map:adapterVideoRender.entrySet()){
                        // Only surfaces whose user id also has an entry in streamingObject get
                        // detached, and that user's stream is read from key "1". The sink is
                        // removed before release so the track stops pushing frames into a released
                        // renderer.
                        if(adapterVideoRender.get(map.getKey())!=null&&streamingObject.has(String.valueOf(map.getKey()))){
                            MediaStream stream = (MediaStream) streamingObject.optJSONObject(String.valueOf(map.getKey())).opt("1");
                            if(adapterVideoRender!=null && adapterVideoRender.size()>0) {
                                if (adapterVideoRender.get(map.getKey()) != null) {
                                    stream.videoTracks.get(0).removeSink(adapterVideoRender.get(map.getKey()));
                                    adapterVideoRender.get(map.getKey()).release();
                                }
                            }
                        }
                    }
                }

                if (initObject == null) {
                    initObject = new JSONObject();
                } else {
                    initObject = new JSONObject();
                }
                if (vFlotingView != null) {
                    try {
                        // Removal is guarded by isAttachedToWindow, so a view that was never added
                        // is not passed to removeView. The catch retries once if it is still
                        // attached.
                        if (windowManager != null && vFlotingView.isAttachedToWindow()) {
                            windowManager.removeView(vFlotingView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (vFlotingView != null && vFlotingView.isAttachedToWindow()) {
                            windowManager.removeView(vFlotingView);
                        }

                    }
                }
                updateCount = 0;


                // After this, vFlotingView refers only to the newly inflated view.
                vFlotingView = inflateView(2);
            }catch(OutOfMemoryError e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens DummyActivity only when it is not already running, then swaps the floating view. The
     * static LANDSCAPE flag picks variant 3 over variant 1.
     */
    public void maximize() {
        try{
        if (!Helper.getInstance().isActivityRunning(DummyActivity.class,this)) {
            Navigation.getInstance().openDummyActivity(context);
        }

        if (vFlotingView != null) {
            try {
                if (windowManager != null && vFlotingView.isAttachedToWindow()) {
                    windowManager.removeView(vFlotingView);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (vFlotingView != null && vFlotingView.isAttachedToWindow()) {
                    windowManager.removeView(vFlotingView);
                }

            }
        }
        isFullscreen = true;
        if (LANDSCAPE) {
            vFlotingView = inflateView(3);
        } else {
            vFlotingView = inflateView(1);
        }
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Sizes each participant tile from the screen width, viewHeight, orientation and participant
     * count, then shows that user's video, or their picture or initials.
     */
    private class MyStreamAdapter extends RecyclerView.Adapter<MyViewHolder> {

        /**
         * When false, heights come from the inflated layout and only widths are recomputed.
         */
        boolean setHeight = true;
        int height = 0;

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.itemview, parent, false);
            ViewGroup.MarginLayoutParams layoutParams =
                    (ViewGroup.MarginLayoutParams) itemView.getLayoutParams();
            // Default tile width is half the screen minus the side margins, e.g. device_width 1080
            // with 8 px margins each side gives 540 - 16 = 524.
            layoutParams.width = device_width / 2 - layoutParams.leftMargin - layoutParams.rightMargin;
            if (setHeight) {
                layoutParams.height = height;
            }
            itemView.setLayoutParams(layoutParams);


            itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.video_background_color));
            return new MyViewHolder(itemView, viewType);
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            int callStatus = usersList.get(position).getCallStatus();
            if (callStatus == 1) {
                // a recycled holder may have been hidden by an earlier bind
                holder.itemView.setVisibility(View.VISIBLE);
                if (!LANDSCAPE) {
                    if (isScreenShareVisible || isJointlycodeVisible) {
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                        layoutParams.width = device_width / 2;
                        // -1 is MATCH_PARENT, so the tile fills the available height beside the
                        // shared content.
                        layoutParams.height = -1;
                    } else {
                        // With exactly three users in portrait, the first tile spans the full
                        // width and the other two share the next row. Every tile gets half of
                        // viewHeight, e.g. 1800 gives 900.
                        if (usersList.size() == 3) {
                            if (position == 0) {

                                ViewGroup.MarginLayoutParams layoutParams =
                                        (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                                layoutParams.width = device_width - layoutParams.leftMargin - layoutParams.rightMargin;
                                if (setHeight) {
                                    layoutParams.height = viewHeight / 2;

                                }
                                holder.itemView.setLayoutParams(layoutParams);

                            } else {
                                ViewGroup.MarginLayoutParams layoutParams =
                                        (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                                layoutParams.width = device_width / 2 - layoutParams.leftMargin - layoutParams.rightMargin;
                                if (setHeight) {
                                    layoutParams.height = viewHeight / 2;
                                }
                                holder.itemView.setLayoutParams(layoutParams);
                            }
                        } else if (usersList.size() == 4) {
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = device_width / 2 - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                layoutParams.height = viewHeight / 2;
                            }
                            holder.itemView.setLayoutParams(layoutParams);
                        } else {
                            // Any other count (fewer than 3 or more than 4) uses a two-column grid
                            // with three rows per viewHeight, e.g. 1800 gives 600.
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = device_width / 2 - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                layoutParams.height = viewHeight / 3;
                            }
                            holder.itemView.setLayoutParams(layoutParams);
                        }
                    }

                } else {
                    if (isScreenShareVisible || isJointlycodeVisible) {
                        ViewGroup.MarginLayoutParams layoutParams =
                                (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                        // Width -1 is MATCH_PARENT, so each tile takes the full width at half of
                        // viewHeight while shared content is visible.
                        layoutParams.width = -1;
                        layoutParams.height = viewHeight / 2;
                        holder.itemView.setLayoutParams(layoutParams);

                    } else {
                        if (usersList.size() <= 3) {
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = (device_width / 3) - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                // Each half is divided separately, e.g. viewHeight 900 gives 450 +
                                // 300 = 750, so one row of up to three tiles fills most of the
                                // height.
                                layoutParams.height = ((viewHeight / 2) + (viewHeight / 3));
                            }
                            holder.itemView.setLayoutParams(layoutParams);
                        } else if (usersList.size() == 4) {
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = (device_width / 2) - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                layoutParams.height = viewHeight / 2;

                            }
                            holder.itemView.setLayoutParams(layoutParams);

                        } else {
                            // Five or more users in landscape use three columns at half height
                            // each.
                            ViewGroup.MarginLayoutParams layoutParams =
                                    (ViewGroup.MarginLayoutParams) holder.itemView.getLayoutParams();
                            layoutParams.width = (device_width / 3) - layoutParams.leftMargin - layoutParams.rightMargin;
                            if (setHeight) {
                                layoutParams.height = viewHeight / 2;
                            }
                            holder.itemView.setLayoutParams(layoutParams);
                        }

                    }
                }


                // Video is shown only when the user has video added and it is not muted. Otherwise
                // the avatar or initials placeholder replaces the surface.
                if (usersList.get(position).getVideoAdded() && (usersList.get(position).isVideoisMuted() == false)) {
                    if (streamingObject.optJSONObject(usersList.get(position).getUserId()) != null && streamingObject.has(usersList.get(position).getUserId())) {
                        if (streamingObject.optJSONObject(usersList.get(position).getUserId()) != null
                                && streamingObject.optJSONObject(usersList.get(position).getUserId()).has("1")) {
                            // streamingObject maps a user id to a JSONObject whose key "1" holds
                            // that user's MediaStream object itself, so opt returns the stream and
                            // the cast recovers it.
                            MediaStream mediaStream1 = (MediaStream) streamingObject.optJSONObject(usersList.get(position).getUserId()).opt("1");
                            // Only the first video track is rendered. A stream with no video
                            // tracks leaves the surface uninitialised but still visible.
                            if (mediaStream1.videoTracks.size() > 0) {

                                if (initObject == null) {
                                    initObject = new JSONObject();
                                }
                                // One EglBase is created lazily and shared by every tile's
                                // renderer, so all tiles use the same EGL context.
                                if (rootEglBase == null) {
                                    rootEglBase = EglBase.create();
                                }
                                // Each user's renderer is initialised and given the video sink
                                // only once, keyed by user id in initObject. A later bind for a
                                // user already recorded skips init, scaling and sink, and only the
                                // visibility below runs.
                                if ((rootEglBase != null) && (rootEglBase.getEglBaseContext() != null) && (!initObject.has(usersList.get(position).getUserId()))) {

                                    holder.surfaceView.init(rootEglBase.getEglBaseContext(), null);
                                    holder.surfaceView.setEnableHardwareScaler(true);
                                    // The scaling type is set only when the tile is initialised,
                                    // so rotating the screen later does not change it for tiles
                                    // already set up.
                                    if (LANDSCAPE) {
                                        holder.surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FIT);
                                    } else {
                                        holder.surfaceView.setScalingType(RendererCommon.ScalingType.SCALE_ASPECT_FILL);
                                    }
                                    try {
                                        initObject.put(usersList.get(position).getUserId(), position);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    mediaStream1.videoTracks.get(0).addSink(holder.surfaceView);
                                    if (adapterVideoRender == null) {
                                        adapterVideoRender = new HashMap<>();
                                    }
                                    adapterVideoRender.put(usersList.get(position).getUserId(), holder.surfaceView);
                                }
                            }
                        }
                    }
                    holder.rlImageLoader.setVisibility(View.GONE);
                    holder.surfaceView.setVisibility(View.VISIBLE);

                } else {
                    holder.rlImageLoader.setVisibility(View.VISIBLE);
                    holder.surfaceView.setVisibility(View.GONE);
                    // A blank picture or the literal text "null" counts as no picture, and the
                    // initials are shown instead.
                    if (usersList.get(position).getUserPic() != null
                            && !usersList.get(position).getUserPic()
                            .trim().isEmpty()
                            && !usersList.get(position).getUserPic()
                            .equals("null")) {
                        holder.particpantProfilePic.setVisibility(View.VISIBLE);
                        holder.participantShortName.setVisibility(View.GONE);
                        String imagepath = Helper.getInstance()
                                .getAttachmentPath(context, usersList.get(position).getUserPic());
                        Glide.with(context).load(imagepath).error(ContextCompat.getDrawable(context, R.drawable.ic_user))
                                .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_user))
                                .transform(new GlideRoundImageTransform(context))
                                .dontAnimate()
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.particpantProfilePic);
                    } else {
                        holder.particpantProfilePic.setVisibility(View.GONE);
                        holder.participantShortName.setVisibility(View.VISIBLE);
                        holder.participantShortName.setVisibility(View.VISIBLE);
                        holder.participantShortName.setText(Helper.getInstance()
                                .getTheFirstCharFromEachWord(
                                        usersList.get(position).getName()
                                ));
                    }
                }
                // The logged-in user is labelled with the local string, gets no connecting text
                // and never shows a pin.
                if (usersList.get(position).getUserId().equals(AppSocket.loginUserID)) {
                    holder.participantName
                            .setText(getString(R.string.Myself));
                } else {
                    holder.participantName.setText(usersList.get(position).getName());
                }
                if (usersList.get(position).getIsHost()) {
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_host_icon);
                    holder.participantName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, img, null);
                } else {
                    holder.participantName.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                }

                // For stream type 1, the connecting text is hidden only once the status reads
                // connected or completed, regardless of case and surrounding spaces. A null status
                // keeps it showing.
                if (usersList.get(position).getStreamType() == 1
                        && usersList.get(position).getCallConnectionStatus() != null
                        && (usersList.get(position).getCallConnectionStatus().trim().toLowerCase().equals("connected")
                        || usersList.get(position).getCallConnectionStatus().toLowerCase().trim().equals("completed"))) {
                    holder.tvConnectingText.setVisibility(View.GONE);
                } else if (usersList.get(position).getUserId().equals(AppSocket.loginUserID)) {
                    holder.tvConnectingText.setVisibility(View.GONE);
                } else if (usersList.get(position).getStreamType() == 1) {
                    holder.tvConnectingText.setText(getString(R.string.Connecting));
                    holder.tvConnectingText.setVisibility(View.VISIBLE);
                } else {
                    holder.tvConnectingText.setVisibility(View.GONE);
                }

                if (usersList.get(position).getUserId().equals(AppSocket.loginUserID)) {
                    holder.ivUserPin.setVisibility(View.GONE);
                } else {

                    holder.ivUserPin.setVisibility(usersList.get(position).isPin() ? View.VISIBLE : View.GONE);
                }
            }else {
                // Tiles whose call status is not 1 stay in the count but are hidden.
                holder.itemView.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            return usersList.size();
        }

        public void setHeight(int height) {
            this.height = height;
        }


        public void setheights(boolean setHeight) {
            this.setHeight = setHeight;
        }
    }
    class Sortbyroll implements Comparator<Contact> {
        // Orders contacts by their host value, ascending
        public int compare(Contact a, Contact b) {
            return a.getHost() - b.getHost();
        }
    }
}
