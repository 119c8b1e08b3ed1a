package com.torviro.troopim.NewCall;

import android.app.Service;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    /**
     * Sent as call_id with every mute event.
     */
    public static String CALL_ID;

    boolean isFullscreen = true;

    boolean isaudioEnabled = true;

    /**
     * Shared by all instances. Its size decides between the grid and the single-surface layout.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();

    RelativeLayout rlRemoteImageLoader;

    SurfaceViewRenderer remoteUserSurface;

    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();

    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();

    // call type
    int CALL_TYPE = 3;

    public static boolean isJointlycodeVisible = false;

    public static boolean isScreenShareVisible = false;

    /**
     * Keyed by user id; each value holds that user's MediaStream under "1".
     */
    JSONObject streamingObject = new JSONObject();

    int count = 0;

    /**
     * Each value holds the remote user id under "toid" and its PeerConnection under "1".
     */
    public JSONObject peerconnectionObject = new JSONObject();

    List<Contact> usersList = new ArrayList<>();

    int updateCount = 0;

    Socket mSocket;

    JSONObject initObject = new JSONObject();

    // stream adapters
    MyStreamAdapter adapter;

    AudioManager audioManager;

    // Audio mute and speaker
    ImageView ivAudioMute, ivSpeaker;

    AudioTrack localAudioTrack;

    /**
     * Update the video status of a remote user when they turn their video on or off.
     */
    private void updateTheUserVideoStatus(JSONObject jsonObject) {
        try {
            if (partcipantList != null && partcipantList.size() > 0) {
                // Any video status change from a remote user switches CALL_TYPE to 2. A later
                // setAudioManager call then routes to the loudspeaker unless bluetooth or a wired
                // headset is in use, and it no longer updates the speaker icon.
                CALL_TYPE = 2;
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
                HandlerHolder.callpartcipantlist.obtainMessage(135, jsonObject).sendToTarget();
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
                        if (CALL_TYPE == 3) {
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
            if (CALL_TYPE == 3) {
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

}
