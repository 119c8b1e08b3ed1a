package com.torviro.troopim.NewCall;
import android.app.Service;
import android.view.View;
import com.torviro.troopim.CustomView.CallPeerConnectionClass;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.activity.chat.VideoCalling.CustomPeerConnectionObserver;
import com.torviro.troopim.activity.chat.VideoCalling.CustomSdpObserver;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.socket.AppSocket;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RendererCommon;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoCapturer;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Runs one call: a single local stream is shared by every peer connection, and each remote socket
 * id gets its own connection per stream type.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {
    //    remote user stream view
    SurfaceViewRenderer remoteUserSurface;
    //    screen share or presentation view surface
    SurfaceViewRenderer screenShareSurface;

    /**
     * Static, so every signal from any connection carries the same call id.
     */
    public static String CALL_ID;

    /**
     * Static list shared across the service. The row whose user id matches AppSocket.loginUserID
     * decides which local tracks are added and whether they are enabled.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();

    //    self view
    SurfaceViewRenderer selfUserSurface;

    /**
     * Maps user id to an object of received streams keyed by stream type. updateTheStramObject
     * reads only key "1".
     */
    JSONObject streamingObject = new JSONObject();

    PeerConnectionFactory peerConnectionFactory;

    //    peer connections per remote user
    public JSONObject peerconnectionObject = new JSONObject();

    //    video and audio sources
    AudioSource audioSource;
    VideoSource videoSource;

    //    egl base for view encode or decodes
    public EglBase rootEglBase;

    //    local tracks or capturer
    VideoTrack localVideoTrack;
    VideoCapturer videoCapturer;
    AudioTrack localAudioTrack;

    //    socket of the service
    Socket mSocket;

    /**
     * JSON array text. STUN entries are read for "url"; TURN entries for "url", "username" and
     * "credential". Either may hold the literal text "null", which is treated as no servers.
     */
    String stun_array_string, turn_array_string;

    private MediaStream localMediaStream;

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
}
