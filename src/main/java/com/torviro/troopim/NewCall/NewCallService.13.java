package com.torviro.troopim.NewCall;

import android.app.Service;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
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
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * Service that holds the call's view state and wires incoming WebRTC streams to renderers. A
 * stream goes to the two-user view, the list of surfaces, the screen-share surface, or the joint
 * code web view.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    /**
     * Static and shared. The posted work in updateTheStreams reads it on the main thread.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    /**
     * Keyed by user id. A user's key is removed before that user's row is refreshed, and the whole
     * object is replaced on a full rebuild.
     */
    JSONObject initObject = new JSONObject();
    /**
     * Static layout flags, read by updateTheStreams when its posted work runs.
     */
    public static boolean isScreenShareVisible = false;
    public static boolean isJointlycodeVisible = false;
    /**
     * Per-user JSONObject holding that user's MediaStream under key "1".
     */
    JSONObject streamingObject = new JSONObject();
    List<Contact> usersList = new ArrayList<>();
    private MediaStream localMediaStream;
    VideoTrack localVideoTrack;
    int updateCount = 0;
    MyStreamAdapter adapter;
    /**
     * videoRender maps user ids to the surfaces of the two-user view. adapterVideoRender maps user
     * ids to the surfaces shown in the list.
     */
    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>(), adapterVideoRender = new HashMap<>();
    RelativeLayout rlWithoutScreenShare, twoUserView, rlWithScreenShare, rlSelfView, rlSelfImageLoader, rlRemoteImageLoader;
    SurfaceViewRenderer screenShareSurface, remoteUserSurface, selfUserSurface;
    WebView jointCodeWebView;
    TextView remoteName, selfName, screenShareUserName;

    RecyclerView rvListOfSurfacesList;
    RecyclerView rvListOfSurfaces;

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
}
