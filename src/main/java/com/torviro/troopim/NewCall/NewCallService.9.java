package com.torviro.troopim.NewCall;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.VideoCalling.CustomSdpObserver;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoTrack;

public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {
    WindowManager windowManager = null;
    View vFlotingView;

    boolean isFullscreen = true;
    public EglBase rootEglBase;

    VideoCapturer videoCapturer;

    SurfaceViewRenderer remoteUserSurface, selfUserSurface, screenShareSurface;

    ImageView ivAudioMute, ivVideoMute, ivCamSwith, ivSpeaker;
    private MediaStream localMediaStream;
    VideoTrack localVideoTrack;
    AudioTrack localAudioTrack;

    PowerManager mPowerManager;
    PowerManager.WakeLock mWakeupLock;
    PowerManager.WakeLock mProximityLock;
    AudioManager audioManager;
    Timer timer;
    boolean start = false;
    boolean meCalling = false;
    public static String CALL_ID;
    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();
    Timer connect_timer;
    int reconnected_time_count = 0;
    Dialog videoRequestdialog = null, audioRequestdialog = null, callendDialog = null;
    boolean isCalled = false, isVideoAdded = false, isAudioAdded = false, isAudioEnabled = false, isVideoEnabled = false;
    /**
     * Static and shared with other screens. The call UI reads the local user's mute state from it.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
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


    JSONObject initObject = new JSONObject();
    /**
     * Two levels: the remote user id maps to an object keyed by String.valueOf(cid), whose values
     * are PeerConnection instances. A JSONObject is used as a plain map, so values are cast back
     * on every read.
     */
    public JSONObject peerconnectionObject = new JSONObject();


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
                        if (peerconnectionObject.optJSONObject(key).has(String.valueOf("1")) && peerconnectionObject.optJSONObject(key).opt("1") != null) {
                            PeerConnection mPeerConnection = (PeerConnection) peerconnectionObject.optJSONObject(key).opt("1");
                            if (mPeerConnection != null) {
                                if (!mPeerConnection.signalingState().name().trim().toLowerCase().equals("closed")) {
                                    mPeerConnection.close();
                                }
                            }
                        }
                        if (peerconnectionObject.optJSONObject(key).has(String.valueOf("2")) && peerconnectionObject.optJSONObject(key).opt("2") != null) {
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

}
