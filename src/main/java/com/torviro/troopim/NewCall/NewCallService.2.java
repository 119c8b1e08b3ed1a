package com.torviro.troopim.NewCall;

import android.app.Service;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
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
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.SurfaceViewRenderer;

/**
 * Call service that owns peer connections, media streams and the call views. The static fields are
 * shared across instances and outlive any one service.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    public static String CALL_ID ;
    public static boolean isJointlycodeVisible;
    RelativeLayout rlWithoutScreenShare,rlWithScreenShare;
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    public static boolean isScreenShareVisible = false;
    public static String joinCodeUserId = "";
    WebView jointCodeWebView;
    RecyclerView rvListOfSurfacesList;
    public static boolean codeAvailable = false;
    TextView screenShareUserName;
    ImageView ivExpandView;
    private MediaStream localMediaStream;
    View vFlotingView;
    boolean isFullscreen = true;



    int CALL_TYPE = 3;
    JSONObject streamingObject = new JSONObject();
    public JSONObject peerconnectionObject = new JSONObject();


    //SCREENSHAREVIEW
    SurfaceViewRenderer screenShareSurface ;

    MyStreamAdapter adapter;

    /**
     * Renderers keyed by user id. videoRender holds the main views and adapterVideoRender the list
     * tiles.
     */
    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();



    List<Contact> usersList = new ArrayList<>();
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
                        HandlerHolder.callpartcipantlist.obtainMessage(139, data).sendToTarget();
                    } else {
                        HandlerHolder.callpartcipantlist.obtainMessage(148, data).sendToTarget();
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
            HandlerHolder.callpartcipantlist.obtainMessage(137, participantObject).sendToTarget();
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
            if (object.optInt("call_type") == 3) {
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
            } else if (object.optInt("call_type") == 2) {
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
            } else if (object.optInt("call_type") == 4) {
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
            if (object.optInt("call_type") == 4) {
                isJointlycodeVisible = true;
                isScreenShareVisible = false;
                joinCodeUserId = object.optString("user_id");
                callTheView();
            } else if (object.optInt("call_type") == 1) {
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

}
