/*
 * Creates one WebRTC PeerConnection for a call with a single remote user and relays its signalling
 * over a Socket.IO connection. The constructor only stores the factory, ICE servers, constraints,
 * call id, stream type, peer id, socket and listener. callCandidates then builds the connection.
 * Its observer sends each local ICE candidate and any renegotiation offer as an encrypted
 * call_signal event, and it passes remote streams and ICE state changes to the
 * PeerconnectionListeners. The negotiate flag, shared by the observer callbacks, keeps to one
 * offer at a time.
 */
package com.torviro.troopim.CustomView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.activity.chat.VideoCalling.CustomPeerConnectionObserver;
import com.torviro.troopim.activity.chat.VideoCalling.CustomSdpObserver;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.util.List;

import org.json.JSONObject;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SessionDescription;

public class CallPeerConnectionClass {

    /**
     * Assigned by callCandidates; a callback that fires before createPeerConnection returns sees
     * this as null.
     */
    PeerConnection peerConnection = null;
    PeerConnectionFactory peerConnectionFactory;
    List<PeerConnection.IceServer> iceServers;
    MediaConstraints mediaConstraints;
    String callid, toID;
    Socket mSocket;
    int initcount = 0;
    /**
     * Sent as stream_type in every outgoing signal and passed to each listener callback together
     * with toID.
     */
    int streamType = 0;
    PeerconnectionListeners peerconnectionListeners;
    /**
     * Set when a renegotiation starts. It is cleared only when offer creation fails or when
     * building or sending the offer throws, so after a successful offer all later renegotiation
     * requests are ignored.
     */
    boolean negotiate = false;




    /**
     * Only stores its arguments; no connection exists until callCandidates is called.
     */
    public CallPeerConnectionClass(PeerConnectionFactory peerConnectionFactory, List<PeerConnection.IceServer> iceServers, MediaConstraints mediaConstraints, int streamType, String callid, String callType, Socket socket, PeerconnectionListeners listeners, int initcount, String toID) {
        this.initcount = initcount;
        this.peerConnectionFactory = peerConnectionFactory;
        this.iceServers = iceServers;
        this.mediaConstraints = mediaConstraints;
        this.callid = callid;
        this.toID = toID;
        this.mSocket = socket;
        this.streamType = streamType;
        this.peerconnectionListeners = listeners;

    }




    /**
     * Must run before any signalling can happen. Each call replaces the peerConnection field with
     * a newly created connection and returns it.
     */
    public PeerConnection callCandidates() {
        PeerConnection.RTCConfiguration rtcConfiguration = new PeerConnection.RTCConfiguration(iceServers);

        peerConnection = peerConnectionFactory.createPeerConnection(iceServers, mediaConstraints, new CustomPeerConnectionObserver("troopmessengercall") {
            @Override
            public void onIceCandidate(IceCandidate iceCandidate) {
                try {
                    // A candidate produced while the socket is missing or disconnected is dropped,
                    // not queued.
                    if (mSocket != null && mSocket.connected()) {
                        // The inner payload uses the standard candidate, sdpMid and sdpMLineIndex
                        // fields and wraps them with type, stream, sender, receiver and call id.
                        JSONObject candidateobj = new JSONObject();
                        candidateobj.put("candidate", iceCandidate.sdp);
                        candidateobj.put("sdpMid", iceCandidate.sdpMid);
                        candidateobj.put("sdpMLineIndex", iceCandidate.sdpMLineIndex);

                        JSONObject object = new JSONObject();
                        object.put("type", "candidate");
                        object.put("candidate", candidateobj);
                        object.put("stream_type", streamType);
                        object.put("from", AppSocket.loginUserID);
                        object.put("to", toID);
                        object.put("call_id", callid);

                        // A shared key is fetched from the helper using both user ids, and the
                        // whole inner JSON is then encrypted into a single string.
                        String sharedSecretKey = Helper.getInstance().getTheEncryptionSecretKey(AppSocket.context, AppSocket.loginUserID, toID, 1, "YOUR_16_CHAR_IV_");

                        String encryptmsg = Helper.getInstance().cryptLibEncryptMessage(object.toString(), sharedSecretKey, 1, toID);

                        // The outer envelope carries from, to, call_id and user_id in clear text
                        // next to the encrypted data.
                        JSONObject senderObject = new JSONObject();
                        senderObject.put("from", AppSocket.loginUserID);
                        senderObject.put("to", toID);
                        senderObject.put("call_id", callid);
                        senderObject.put("user_id", AppSocket.loginUserID);
                        senderObject.put("data", encryptmsg);
                        mSocket.emit("call_signal", senderObject);
                        




                    }
                } catch (Exception e) {
                    // A JSON or encryption failure is only logged, and that candidate is lost.
                    e.printStackTrace();
                }
            }

            @Override
            public void onAddStream(MediaStream mediaStream) {


                // The remote stream goes to the listener, with its stream type and peer id, before
                // the base observer sees it.
                peerconnectionListeners.remoteStream(mediaStream, streamType, toID);

                super.onAddStream(mediaStream);
            }

            @Override
            public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
                super.onIceConnectionChange(iceConnectionState);

                // The state is reported by its enum name, for example CONNECTED or FAILED, after
                // the base observer has handled it.
                peerconnectionListeners.connectionChange(streamType, iceConnectionState.name(), toID);
            }


            @Override
            public void onRenegotiationNeeded() {
                // Only the first request goes ahead. The flag is set before the state check, so a
                // request that arrives outside the stable state still leaves it set, and no later
                // offer is made.
                if (negotiate){
                    return;
                }
                negotiate=true;

                // Offers are created only in the STABLE signalling state, compared by the
                // lowercased enum name.
                if (peerConnection != null && !peerConnection.signalingState().name().trim().toLowerCase().equals( "stable")) {
                    return;
                }
                if (peerConnection != null) {
                    // Asks to receive both audio and video, whatever this side is sending.
                    MediaConstraints sdpMediaConstraints = new MediaConstraints();
                    sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                    sdpMediaConstraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                    peerConnection.createOffer(new CustomSdpObserver("troopmessengercall") {
                        @Override
                        public void onCreateSuccess(SessionDescription sessionDescription) {
                            super.onCreateSuccess(sessionDescription);

                            // The offer is set locally and sent straight away, without waiting for
                            // setLocalDescription to finish.
                            peerConnection.setLocalDescription(new CustomSdpObserver("troopmessengercall"), sessionDescription);


                            try {
                                if (mSocket != null && mSocket.connected()) {
                                    JSONObject sdpobj = new JSONObject();
                                    // The type enum name is lowercased, so OFFER becomes offer.
                                    sdpobj.put("type", sessionDescription.type.toString().toLowerCase());
                                    sdpobj.put("sdp", sessionDescription.description);

                                    JSONObject object = new JSONObject();
                                    // Uses the same encrypted envelope as candidates, but the type
                                    // is offer and the SDP goes under the offer key.
                                    object.put("type", "offer");
                                    object.put("offer", sdpobj);
                                    object.put("stream_type", streamType);
                                    object.put("from", AppSocket.loginUserID);
                                    object.put("to", toID);
                                    object.put("call_id", callid);

                                    String sharedSecretKey = Helper.getInstance().getTheEncryptionSecretKey(AppSocket.context, AppSocket.loginUserID, toID, 1, "YOUR_16_CHAR_IV_");

                                    String encryptmsg = Helper.getInstance().cryptLibEncryptMessage(object.toString(), sharedSecretKey, 1, toID);

                                    JSONObject senderObject = new JSONObject();
                                    senderObject.put("from", AppSocket.loginUserID);
                                    senderObject.put("to", toID);
                                    senderObject.put("call_id", callid);
                                    senderObject.put("user_id", AppSocket.loginUserID);
                                    senderObject.put("data", encryptmsg);
                                    mSocket.emit("call_signal", senderObject);
                                }
                            } catch (Exception e) {
                                // Clearing the flag lets a later renegotiation request try again.
                                negotiate=false;
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onCreateFailure(String s) {
                            // A failed offer clears the flag so a new offer can be created later.
                            negotiate=false;
                            super.onCreateFailure(s);
                        }

                        @Override
                        public void onSetFailure(String s) {
                            negotiate=false;
                            super.onSetFailure(s);
                        }
                    }, sdpMediaConstraints);
                }

            }
        });


        return peerConnection;

    }
}
