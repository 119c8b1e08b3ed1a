package com.torviro.troopim.NewCall;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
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

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

/**
 * Service that holds the in-call controls and local media for a call. It also receives peer
 * connection callbacks and taps on the call surface.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {
    public static String CALL_ID;
    RelativeLayout llCallOptions, actionBar;
    ImageView ivMinimizing;
    ImageView ivSpeaker,ivCamSwith, ivExpandView, ivCollapseView;

    private long mLastClickTime = 0;
    int click_count = 1;
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();
    /**
     * Static, so the participant list is shared by every instance and outlives the service.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    public static boolean isScreenShareVisible,isJointlycodeVisible;
    TextView tvToastMessage,screenShareUserName;
    VideoCapturer videoCapturer;
    RecyclerView rvListOfSurfacesList;
    VideoTrack localVideoTrack;
    AudioTrack localAudioTrack;
    private MediaStream localMediaStream;
    Socket mSocket;
    boolean isaudioEnabled = true;
    AudioManager audioManager;
    /**
     * Shared by singleTap and the expand button as one debounce timer.
     */
    public long mLastClickTimeTap = 0;
    boolean isHost;
    SharedPreferences sharedPreferences;
    boolean is_emitted = false;
    /**
     * Written into the offline end-of-call record as call_type.
     */
    int CALL_TYPE = 3;
    int count_of_call_disconnect = 0;
    /**
     * Keyed by user id. Each value is a JSONObject whose "1" entry holds that user's MediaStream.
     */
    JSONObject streamingObject = new JSONObject();
    int switchCam = 1;
    List<Contact> usersList = new ArrayList<>();
    JSONObject initObject = new JSONObject();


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
            if (storedData != null && !storedData.trim().isEmpty() && !storedData.trim().equals("null")) {
                JSONArray storedArray = new JSONArray(storedData);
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
                JSONArray array = new JSONArray();
                JSONObject object = new JSONObject();
                object.put("user_id", AppSocket.loginUserID);
                object.put("call_id", CALL_ID);
                object.put("is_call", true);
                object.put("call_type", CALL_TYPE);
                array.put(object);
                // The saved value is replaced by a one-element array holding this call. A null
                // entry in the stored array throws into the catch, and nothing is written.
                editor.putString("offline_video_audio_screen_share", array.toString()).apply();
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


}
