package com.torviro.troopim.NewCall;

import android.app.Service;
import android.media.AudioManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import androidx.recyclerview.widget.RecyclerView;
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
import org.webrtc.VideoTrack;

/**
 * Call service that keeps WebRTC tracks, peer connections, socket signalling and the call views in
 * step. It handles its own clicks, touches and peer connection callbacks.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    /**
     * These static fields are shared by every instance in the process. The switch to video reads
     * the two visibility flags to pick between the fixed surfaces and the surface list.
     */
    public static String CALL_ID;
    public static boolean isJointlycodeVisible;
    public static boolean isScreenShareVisible;
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    boolean isFullscreen = true;
    boolean isaudioEnabled = true;
    boolean start = false;
    /**
     * Holds renderers for the fixed self and remote surfaces, keyed by user id. When local video
     * goes to one of those surfaces, the local user's entry is replaced.
     */
    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();
    /**
     * Holds renderers used by the surface list, keyed by user id. Before any of them is released,
     * its sink is taken off the matching stream in streamingObject.
     */
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();
    /**
     * Starts at 3. The switch to video sets it to 2. For audio routing, 1 and 3 use the earpiece
     * and any other value uses the speaker unless a wired headset is in.
     */
    int CALL_TYPE = 3;
    JSONObject initObject = new JSONObject();
    VideoTrack localVideoTrack;
    AudioTrack localAudioTrack;
    /**
     * Each entry is keyed by user id and holds a JSONObject with that user's MediaStream under
     * "1".
     */
    JSONObject streamingObject = new JSONObject();
    /**
     * Each entry must be a JSONObject. It holds a PeerConnection under "1" and, under "id", a
     * string made of CALL_ID followed by user ids joined with "_".
     */
    public JSONObject peerconnectionObject = new JSONObject();
    List<Contact> usersList = new ArrayList<>();
    int updateCount = 0;
    private MediaStream localMediaStream;
    RelativeLayout rlSelfImageLoader;
    RelativeLayout rlSelfView;
    SurfaceViewRenderer selfUserSurface;
    RelativeLayout rlRemoteImageLoader;
    SurfaceViewRenderer remoteUserSurface;
    RecyclerView rvListOfSurfacesList;
    ImageView ivCamSwith;
    MyStreamAdapter adapter;
    Socket mSocket;
    AudioManager audioManager;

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
                        if (CALL_TYPE == 3 || CALL_TYPE == 1) {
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
                    requestVideoStream.put("call_type", 2);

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
                CALL_TYPE = 2;

                // Closes the connection stored under "1" for every entry unless its signaling
                // state is already closed. An entry that is not a JSONObject throws here and skips
                // everything after it.
                Iterator<String> keys = peerconnectionObject.keys();
                if (CALL_TYPE == 2) {
                    while (keys.hasNext()) {
                        String key = (String) keys.next();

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
                            String key = (String) keysForVideo.next();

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
                        if (CALL_TYPE == 3 || CALL_TYPE == 1) {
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
                if (CALL_TYPE != 1 && !isVideoNotAdded) {
                    Iterator<String> keysForRemoteVideo = peerconnectionObject.keys();
                    while (keysForRemoteVideo.hasNext()) {
                        String key = (String) keysForRemoteVideo.next();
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
}
