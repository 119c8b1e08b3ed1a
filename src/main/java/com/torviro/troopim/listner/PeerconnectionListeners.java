package com.torviro.troopim.listner;

import org.webrtc.MediaStream;

/**
 * Events of a call's peer connections, handed from the connection objects to the call service.
 */
public interface PeerconnectionListeners {

    void remoteStream(MediaStream mediaStream, int streamType, String userId);

    void connectionChange(int streamType, String name, String id);

    void connectionChanges(int stramType, String name, String id);

    void addStream(MediaStream stream, String uid);

    void connectionChanges(String connectionUID, String connectionState, String peerId);

    void onRegotiationNeeded(String connectionUID, String peerId);

    void iceCondidates(String connectionUID, String sdpMid, int sdpMLineIndex, String sdp);
}
