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

public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    public static String CALL_ID;
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    public static ArrayList<Contact> waitingList = new ArrayList<>();
    public static boolean isScreenShareVisible;
    public static boolean isJointlycodeVisible;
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
    int CALL_TYPE = 3;
    Timer timer, connect_timer;
    RelativeLayout twoUserView;
    UsersTable usersTable;
    ConversationTable conversationTable;
    AudioTrack localAudioTrack;
    VideoTrack localVideoTrack;
    Dialog videoRequestdialog = null;
    Dialog audioRequestdialog = null;
    List<Contact> usersList = new ArrayList<>();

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

                    if (CALL_TYPE == 3 || CALL_TYPE == 1) {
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
        vFlotingView = inflateView(1);
        timer = new Timer();
        connect_timer = new Timer();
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
            HandlerHolder.callpartcipantlist.obtainMessage(141).sendToTarget();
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
                HandlerHolder.callpartcipantlist.obtainMessage(145, object).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void openAudioRequest(JSONObject js) {
        if (localAudioTrack != null && localAudioTrack.enabled()) {
            return;
        }
        View view11 = View.inflate(this, R.layout.dialog_ummutevideo_reuest, null);
        audioRequestdialog = new Dialog(getApplicationContext());
        audioRequestdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        audioRequestdialog.setCancelable(true);
        audioRequestdialog.setContentView(view11);
        DisplayMetrics displayMetrics = NewCallService.this.getDeviceMetrics(context);
        double deviceWidth = displayMetrics.widthPixels;
        int dialogWidth93Percent = (int) (deviceWidth * 0.9);
        audioRequestdialog.getWindow().getAttributes().width = dialogWidth93Percent;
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
                        HandlerHolder.callpartcipantlist.obtainMessage(122, js).sendToTarget();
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
        View view11 = View.inflate(this, R.layout.dialogummutevideoreuest, null);
        videoRequestdialog = new Dialog(getApplicationContext());
        videoRequestdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        videoRequestdialog.setCancelable(true);
        videoRequestdialog.setContentView(view11);
        videoRequestdialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        DisplayMetrics displayMetrics = NewCallService.this.getDeviceMetrics(context);
        double deviceWidth = displayMetrics.widthPixels;
        int dialogWidth93Percent = (int) (deviceWidth * 0.9);
        videoRequestdialog.getWindow().getAttributes().width = dialogWidth93Percent;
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
                        HandlerHolder.callpartcipantlist.obtainMessage(125, js).sendToTarget();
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
            HandlerHolder.callpartcipantlist.obtainMessage(143, jsobj).sendToTarget();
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
            HandlerHolder.callpartcipantlist.obtainMessage(140).sendToTarget();
    }
}
