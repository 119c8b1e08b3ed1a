/*
 * Writes one debug log line for each WebRTC peer connection callback, showing the value passed in,
 * and does nothing more. Every method only logs under the same tag, so a subclass that overrides
 * some callbacks still logs the rest.
 */
package com.torviro.troopim.activity.chat.VideoCalling;

import android.util.Log;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

/**
 * PeerConnection.Observer that logs each event under its tag; callers override the events they act on.
 */
public class CustomPeerConnectionObserver implements PeerConnection.Observer {

    /**
     * Built once in the constructor and shared by every callback's log line.
     */
    private final String logTag;

    public CustomPeerConnectionObserver(String logTag) {
        // getClass() gives the runtime class, so a subclass logs under its own class name, then a
        // space, then the given tag.
        this.logTag = this.getClass().getCanonicalName() + " " + logTag;
    }

    @Override
    public void onSignalingChange(PeerConnection.SignalingState signalingState) {
        Log.d(logTag, "onSignalingChange() called with: signalingState = [" + signalingState + "]");
    }

    @Override
    public void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        Log.d(logTag, "onIceConnectionChange() called with: iceConnectionState = [" + iceConnectionState + "]");
    }

    @Override
    public void onIceConnectionReceivingChange(boolean b) {
        // The flag reports whether the ICE connection is currently receiving data.
        Log.d(logTag, "onIceConnectionReceivingChange() called with: b = [" + b + "]");
    }

    @Override
    public void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
        Log.d(logTag, "onIceGatheringChange() called with: iceGatheringState = [" + iceGatheringState + "]");
    }

    @Override
    public void onIceCandidate(IceCandidate iceCandidate) {
        Log.d(logTag, "onIceCandidate() called with: iceCandidate = [" + iceCandidate + "]");
    }

    @Override
    public void onIceCandidatesRemoved(IceCandidate[] iceCandidates) {
        // Only the count of removed candidates is logged, not the candidates themselves; a null
        // array would throw a NullPointerException here.
        Log.d(logTag, "onIceCandidatesRemoved() called with: iceCandidates = [" + iceCandidates.length + "]");
    }

    @Override
    public void onAddStream(MediaStream mediaStream) {
        Log.d(logTag, "onAddStream() called with: mediaStream = [" + mediaStream + "]");
    }

    @Override
    public void onRemoveStream(MediaStream mediaStream) {
        Log.d(logTag, "onRemoveStream() called with: mediaStream = [" + mediaStream + "]");
    }

    @Override
    public void onDataChannel(DataChannel dataChannel) {
        Log.d(logTag, "onDataChannel() called with: dataChannel = [" + dataChannel + "]");
    }

    @Override
    public void onRenegotiationNeeded() {
        // This callback carries no argument, so only the call itself is logged.
        Log.d(logTag, "onRenegotiationNeeded() called");
    }
}
