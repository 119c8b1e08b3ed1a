package com.torviro.troopim.NewCall;

import android.app.Dialog;
import android.app.Service;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {
    /**
     * Static and shared by every instance. The user's own entry is found by matching
     * AppSocket.loginUserID.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    public static boolean isJointlycodeVisible,isScreenShareVisible;
    public static boolean LANDSCAPE, codeAvailable = false;
    WindowManager windowManager = null;
    View vFlotingView;
    boolean isFullscreen = true, start = false;
    PeerConnectionFactory peerConnectionFactory;
    VideoSource videoSource;
    VideoTrack localVideoTrack;
    private MediaStream localMediaStream;
    AudioSource audioSource;
    AudioTrack localAudioTrack;
    MediaConstraints videoConstraints;
    MediaConstraints audioConstraints;
    SurfaceViewRenderer screenShareSurface;
    TextView screenShareUserName;
    SurfaceViewRenderer remoteUserSurface;
    SurfaceViewRenderer selfUserSurface;
    RecyclerView rvListOfSurfaces,rvListOfSurfacesList;
    RelativeLayout llCallOptions;
    RelativeLayout rlSelfView;
    RelativeLayout twoUserView;
    MyStreamAdapter adapter;
    int small_video_window_height, device_height, device_width, videoFps;
    public EglBase rootEglBase;
    /**
     * Renderers are keyed by user id. videoRender holds the main surfaces and adapterVideoRender
     * holds the surfaces used by the stream adapter.
     */
    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();
    /**
     * Maps a user id to a JSONObject whose key "1" holds the camera MediaStream and key "2" holds
     * the screen-share MediaStream.
     */
    JSONObject streamingObject = new JSONObject();
    WindowManager.LayoutParams layoutParams = null;
    Dialog callendDialog = null;
    /**
     * Elapsed-realtime timestamp of the last accepted callTheView run, used to drop repeated
     * calls.
     */
    public long mLastClickTimecallview = 0;
    /**
     * Maps a user id to a JSONObject of that user's PeerConnections, keyed by connection type; key
     * "2" is the one closed when the screen share ends.
     */
    public JSONObject peerconnectionObject = new JSONObject();
    List<Contact> usersList = new ArrayList<>();
    int updateCount = 0;
    JSONObject initObject = new JSONObject();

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
}
