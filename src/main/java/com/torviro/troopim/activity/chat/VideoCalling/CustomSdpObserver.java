/*
 * Writes a debug log line for each WebRTC session description result (create or set, success or
 * failure) with the description or error text it receives.
 */
package com.torviro.troopim.activity.chat.VideoCalling;

import android.util.Log;

import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;

/**
 * SdpObserver that logs each result under its tag; callers override the results they act on.
 */
public class CustomSdpObserver implements SdpObserver {

    private final String tag;

    public CustomSdpObserver(String logTag) {
        // The tag joins the runtime class's canonical name and the caller's tag, so each subclass
        // logs under its own name.
        tag = this.getClass().getCanonicalName() + " " + logTag;
    }

    @Override
    public void onCreateSuccess(SessionDescription sessionDescription) {
        Log.d(tag, "onCreateSuccess() called with: sessionDescription = [" + sessionDescription + "]");
    }

    @Override
    public void onSetSuccess() {
        Log.d(tag, "onSetSuccess() called");
    }

    @Override
    public void onCreateFailure(String s) {
        Log.d(tag, "onCreateFailure() called with: s = [" + s + "]");
    }

    @Override
    public void onSetFailure(String s) {
        Log.d(tag, "onSetFailure() called with: s = [" + s + "]");
    }
}
