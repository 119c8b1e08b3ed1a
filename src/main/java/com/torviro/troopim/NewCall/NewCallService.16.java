package com.torviro.troopim.NewCall;
import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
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
 * Call service that owns the local media tracks, the signalling socket and the per-user renderers.
 * streamingObject and peerconnectionObject hold one JSONObject per key, and the "1" entry of each
 * is read back as a MediaStream or a PeerConnection.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {
    public static String CALL_ID;
    public static boolean isJointlycodeVisible;
    public static boolean isScreenShareVisible;
    /**
     * Static, so every instance shares this list. The local user is found in it by comparing user
     * ids with AppSocket.loginUserID.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    MyStreamAdapter adapter;
    AudioTrack localAudioTrack;
    private MediaStream localMediaStream;
    VideoTrack localVideoTrack;
    Socket mSocket;
    RecyclerView rvListOfSurfacesList;
    TextView tvToastMessage;
    boolean isFullscreen = true;
    boolean isaudioEnabled = true;
    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();
    /**
     * Set back to 3 whenever emitAudioAddStream runs, matching the call_type it sends.
     */
    int CALL_TYPE = 3;
    private boolean isVideoEnableOrDisable = true;
    JSONObject streamingObject = new JSONObject();
    public JSONObject peerconnectionObject = new JSONObject();
    boolean isVideoPermissionEnabled = true;
    List<Contact> usersList = new ArrayList<>();
    /**
     * Reset to 0 just before a full adapter rebuild in emitAudioAddStream.
     */
    int updateCount = 0;
    JSONObject initObject = new JSONObject();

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
            jsonObject.put("call_type", 3);
            jsonObject.put("user_id", AppSocket.loginUserID);
            mSocket.emit("call_stream_request", jsonObject, new Ack() {
                @Override
                public void call(Object... args) {
                }
            });
            CALL_TYPE = 3;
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

}
