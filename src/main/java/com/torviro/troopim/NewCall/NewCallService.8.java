package com.torviro.troopim.NewCall;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.VideoCalling.CustomSdpObserver;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;
import org.webrtc.SurfaceViewRenderer;

/**
 * Service that runs a group call: socket signalling, one PeerConnection per peer and stream type,
 * and an overlay end-call dialog.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    Socket mSocket;
    MediaConstraints sdpConstraints;
    /**
     * Static, and sent in every emitted call payload, so it must be set before any signalling.
     */
    public static String CALL_ID;
    public static boolean isScreenShareVisible = false;
    public static boolean isJointlycodeVisible = false;
    SurfaceViewRenderer screenShareSurface;
    RecyclerView rvListOfSurfaces, rvListOfSurfacesList;
    boolean start = false;
    RelativeLayout rlWithoutScreenShare, rlWithScreenShare, twoUserView;
    boolean meCalling = false;
    android.app.Dialog callendDialog = null;
    Context context;
    private boolean joinClick = false;
    WebView jointCodeWebView;
    /**
     * Static and shared across instances. It is read and mutated from socket ack callbacks and
     * background threads as well as the UI.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    /**
     * Holds per-peer entries. Each entry is a JSON object with a "toid" field and PeerConnection
     * objects stored under the stream type as a string ("1" or "2").
     */
    public JSONObject peerconnectionObject = new JSONObject();

    /**
     * Does nothing for a null view.
     */
    private void hideKeyboard(Context contex, View view) {
        if (view != null) {
            InputMethodManager inputMethodManager = (InputMethodManager) contex.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public void showSoftKeyboard(View view) {
        // The keyboard is shown only if the view actually took focus.
        if (view.requestFocus()) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Service.INPUT_METHOD_SERVICE);
            imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    private void loadWebUrl(String url) {
        jointCodeWebView.loadUrl(url);


    }

    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }


    private void showTheEndCallDialog(boolean showEndCall, int meadalPlayerCounts) {
        // With two or fewer players the whole call ends with no dialog. The second branch below
        // repeats this condition, so only the dialog path follows for larger calls.
        if (meadalPlayerCounts <= 2) {
            try {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("call_id", CALL_ID);
                    jsonObject.put("user_id", AppSocket.loginUserID);
                    mSocket.emit("end_call", jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {
                        }
                    });
                } else {
                    // With no connected socket nothing is emitted; the end is passed to
                    // storeCallEndData instead.
                    storeCallEndData();
                }
                // Tears down local call state whether or not the server was told.
                disconnect(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        if (showEndCall && meadalPlayerCounts <= 2) {
            try {
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("call_id", CALL_ID);
                    jsonObject.put("user_id", AppSocket.loginUserID);
                    mSocket.emit("end_call", jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {
                        }
                    });
                } else {
                    storeCallEndData();
                }
                disconnect(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

        View view = View.inflate(this, R.layout.call_end_layout, null);
        callendDialog = new Dialog(getApplicationContext());
        callendDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        callendDialog.setCancelable(true);
        callendDialog.setContentView(view);
        callendDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Dialog takes half the screen width, e.g. 1080 px wide gives 540 px.
        callendDialog.getWindow().getAttributes().width = (int) (getDeviceMetrics(context).widthPixels * 0.5);
        int LAYOUT_FLAG;
        // Shown from a Service with no activity window, so it needs an overlay window type. From
        // API 26 only TYPE_APPLICATION_OVERLAY is allowed, and it requires the draw-over-apps
        // permission.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }
        callendDialog.getWindow().setType(LAYOUT_FLAG);
        TextView tvSelfExits = callendDialog.findViewById(R.id.tvSelfExits);
        View view1 = callendDialog.findViewById(R.id.viewExists);
        TextView tvEndCall = callendDialog.findViewById(R.id.tvEndCall);

        // showEndCall offers both "leave" and "end for all"; otherwise only "leave" shows and the
        // divider is hidden.
        if (showEndCall) {
            tvSelfExits.setVisibility(View.VISIBLE);
            tvEndCall.setVisibility(View.VISIBLE);
        } else {
            view1.setVisibility(View.GONE);
            tvSelfExits.setVisibility(View.VISIBLE);
            tvEndCall.setVisibility(View.GONE);
        }

        tvSelfExits.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    callendDialog.dismiss();
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", AppSocket.loginUserID);
                        jsonObject.put("call_id", CALL_ID);
                        // leave_call removes only this user; end_call below ends the call for
                        // everyone.
                        mSocket.emit("leave_call", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                            }
                        });
                    } else {
                        storeCallEndData();
                    }
                    disconnect(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        tvEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    callendDialog.dismiss();
                    if (mSocket != null && mSocket.connected()) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", AppSocket.loginUserID);
                        jsonObject.put("call_id", CALL_ID);
                        mSocket.emit("end_call", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                            }
                        });
                    } else {
                        storeCallEndData();
                    }
                    disconnect(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        callendDialog.show();
    }

    /**
     * Active means call status 1 with audio or video added.
     */
    public void setTheSurfaceViewVisibleOrGone() {
        int activeParticipantSize = 0;
        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getCallStatus() == 1 && (partcipantList.get(i).getAudioAdded() || partcipantList.get(i).getVideoAdded())) {
                    activeParticipantSize = activeParticipantSize + 1;
                }
            }
        }
        // When both flags are set, screen share wins over the jointly code view.
        if (isScreenShareVisible || isJointlycodeVisible) {
            rlWithScreenShare.setVisibility(View.VISIBLE);
            twoUserView.setVisibility(View.GONE);
            rlWithoutScreenShare.setVisibility(View.GONE);
            if (isScreenShareVisible) {
                screenShareSurface.setVisibility(View.VISIBLE);
                jointCodeWebView.setVisibility(View.GONE);
            } else {
                screenShareSurface.setVisibility(View.GONE);
                jointCodeWebView.setVisibility(View.VISIBLE);
            }
            if (activeParticipantSize > 0) {
                rvListOfSurfacesList.setVisibility(View.VISIBLE);
                setTheAdapter(false);
            }
        } else {
            rlWithoutScreenShare.setVisibility(View.VISIBLE);
            rlWithScreenShare.setVisibility(View.GONE);
            // More than two active participants switch to the list of surfaces. Otherwise each
            // participant's image is loaded for the two-user layout.
            if (activeParticipantSize > 2) {
                twoUserView.setVisibility(View.GONE);
                rvListOfSurfaces.setVisibility(View.VISIBLE);
                setTheAdapter(true);
            } else {
                if (partcipantList != null && partcipantList.size() > 0) {
                    for (int i = 0; i < partcipantList.size(); i++) {
                        loadImages(partcipantList.get(i).getUserId());
                    }
                }
            }
        }
    }

    private void socketSignalCalling() {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Runs on its own thread so this 2 s wait never blocks the caller. The
                        // socket work below starts immediately.
                        Thread.sleep(2000);
                        if (HandlerHolder.newmessageUiHandler != null)
                            HandlerHolder.newmessageUiHandler.obtainMessage(71).sendToTarget();
                        if (HandlerHolder.conversationHandler != null)
                            HandlerHolder.conversationHandler.obtainMessage(71).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();
            if (mSocket != null && mSocket.connected()) {
                // joinClick fetches the current participants. Otherwise a non-caller accepts the
                // call via call_permission; the caller sends neither.
                if (joinClick) {
                    JSONObject jsonObject1 = new JSONObject();
                    jsonObject1.put("call_id", CALL_ID);
                    jsonObject1.put("user_id", AppSocket.loginUserID);
                    mSocket.emit("get_call_participants", jsonObject1, new Ack() {
                        @Override
                        public void call(Object... args) {
                            // This ack carries the participant map, keyed by user id, in args[1].
                            // A literal "null" is treated as no data.
                            if (args != null && args != null && args.length > 1 && args[1] != null && !args[1].equals("null")) {
                                JSONObject jsonObject = (JSONObject) args[1];
                                if (jsonObject != null) {
                                    Iterator<String> iterator = jsonObject.keys();

                                    // Own entry is updated first; the loop then skips it,
                                    // comparing trimmed ids.
                                    if (jsonObject.has(AppSocket.loginUserID)) {
                                        updateTheParticipant(AppSocket.loginUserID, jsonObject.optJSONObject(AppSocket.loginUserID));
                                    }
                                    for (; iterator.hasNext(); ) {
                                        String key = iterator.next();
                                        if (AppSocket.loginUserID.trim().equals(key.trim())) {
                                            continue;
                                        }
                                        JSONObject jsonObject1 = jsonObject.optJSONObject(key);
                                        updateTheParticipant(key, jsonObject1);
                                        if (jsonObject1.optInt("status") == 1) {
                                            if (jsonObject1.optInt("jointly_code_active") == 1)
                                                isJointlycodeVisible = true;
                                            if (jsonObject1.optInt("screen_share_active") == 1) {
                                                isScreenShareVisible = true;
                                                // Stream type 2 is used for screen share and 1 for
                                                // audio/video. A peer with both gets two initWebrtc
                                                // calls.
                                                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, key), key, 2);
                                            }
                                            if (jsonObject1.optInt("audio_active") == 1 || jsonObject1.optInt("video_active") == 1)
                                                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, key), key, 1);
                                        }

                                    }

                                }
                            }
                        }
                    });
                    // The emit above returns before its ack runs. So this check uses the flag as
                    // it stood before this response.
                    if (isScreenShareVisible) {
                        int activeParticipantSize = 0;
                        if (partcipantList != null && partcipantList.size() > 0) {
                            for (int i = 0; i < partcipantList.size(); i++) {
                                if (partcipantList.get(i).getCallStatus() == 1 && (partcipantList.get(i).getVideoAdded() || partcipantList.get(i).getAudioAdded())) {
                                    activeParticipantSize = activeParticipantSize + 1;
                                    // Stops at the first active participant, so the count is only
                                    // ever 0 or 1.
                                    break;
                                }
                            }

                            if (activeParticipantSize > 0)
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        setTheAdapter(false);
                                    }
                                });
                        }
                    }
                } else {
                    if (!meCalling) {
                        JSONObject jsonObject2 = new JSONObject();
                        // permission 1 accepts the call for this user.
                        jsonObject2.put("permission", 1);
                        jsonObject2.put("call_id", CALL_ID);
                        jsonObject2.put("user_id", AppSocket.loginUserID);
                        mSocket.emit("call_permission", jsonObject2, new Ack() {
                            @Override
                            public void call(Object... args) {
                                // call_permission returns its response in args[0], unlike
                                // get_call_participants above.
                                JSONObject response = (JSONObject) args[0];
                                if (response != null && response.optBoolean("success")) {
                                    JSONObject jsonObject = response.optJSONObject("participants");
                                    if (jsonObject.has(AppSocket.loginUserID)) {
                                        JSONObject jsonObject1 = jsonObject.optJSONObject(AppSocket.loginUserID);
                                        if (jsonObject1.optInt("jointly_code_active") == 1)
                                            isJointlycodeVisible = true;
                                        updateTheParticipant(AppSocket.loginUserID, jsonObject.optJSONObject(AppSocket.loginUserID));
                                    }

                                    Iterator<String> iterator = jsonObject.keys();
                                    for (; iterator.hasNext(); ) {
                                        String key = iterator.next();
                                        if (AppSocket.loginUserID.trim().equals(key.trim())) {
                                            continue;
                                        }
                                        JSONObject jsonObject1 = jsonObject.optJSONObject(key);
                                        updateTheParticipant(key, jsonObject1);
                                        if (jsonObject1.optInt("status") == 1) {
                                            if (jsonObject1.optInt("jointly_code_active") == 1)
                                                isJointlycodeVisible = true;
                                            if (jsonObject1.optInt("screen_share_active") == 1) {
                                                isScreenShareVisible = true;
                                                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, key), key, 2);
                                            }
                                            if (jsonObject1.optInt("audio_active") == 1 || jsonObject1.optInt("video_active") == 1)
                                                initWebrtc(getSocketId(CALL_ID, AppSocket.loginUserID, key), key, 1);
                                        }

                                    }

                                    if (isScreenShareVisible && partcipantList != null && partcipantList.size() > 0) {
                                        int activeParticipantSize = 0;
                                        for (int i = 0; i < partcipantList.size(); i++) {
                                            if (partcipantList.get(i).getCallStatus() == 1 && (partcipantList.get(i).getVideoAdded() || partcipantList.get(i).getAudioAdded())) {
                                                activeParticipantSize = activeParticipantSize + 1;
                                                break;
                                            }
                                        }

                                        if (activeParticipantSize > 0)
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    setTheAdapter(false);
                                                }
                                            });
                                    }
                                }
                            }
                        });

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public String getSocketId(String call_Id, String fromId, String toId) {
        // Orders the two ids so both ends derive the same key. This is a String comparison, not a
        // numeric one. Call "c1" between "7" and "3" gives "c1_7_3" from either side. "12" vs "9"
        // gives "c1_9_12", because "9" sorts after "12".
        if (fromId.compareTo(toId) > 0) {
            return call_Id + "_" + (fromId) + "_" + toId;
        } else {
            return call_Id + "_" + (toId) + "_" + fromId;
        }
    }

    public void onOffer(JSONObject jsonObject, String offerFrom, String offerTo, int streamType) {
        try {
            // The participant status update runs off the calling thread, so it does not delay
            // handling of the offer.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    updateTheParticipantStatus(offerTo);
                }
            }).start();
            // With no connections yet, every offer starts a new connection.
            if (peerconnectionObject == null || peerconnectionObject.length() == 0) {
                initWebrtcWithOffer(streamType, jsonObject, offerFrom, offerTo);
                return;
            } else {
                boolean isAvailable = false;
                Iterator<String> iterator = peerconnectionObject.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    JSONObject value = peerconnectionObject.optJSONObject(key);
                    if (value == null) {
                        continue;
                    }
                    // The first entry whose "toid" matches decides. The scan stops there even when
                    // that entry has no connection for this stream type.
                    if (value.optString("toid").equals(offerTo)) {
                        if (value.has(String.valueOf(streamType)) && value.opt(String.valueOf(streamType)) != null) {
                            isAvailable = true;
                        }
                        break;
                    }
                }
                if (!isAvailable) {
                    initWebrtcWithOffer(streamType, jsonObject, offerFrom, offerTo);
                    return;
                } else {
                    // From here the connection is read from the entry keyed by offerTo itself, not
                    // from the entry found by the "toid" scan.
                    if ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType)) != null) {

                        String state = ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).signalingState().name().toLowerCase();

                        if (state.equals("have_local_offer")) {

                            // Offer glare: both sides sent offers at once. The numerically larger
                            // user id keeps its own offer and ignores the incoming one. For
                            // example, local 20 and remote 15 returns here, while local 15 and
                            // remote 20 drops its own connection and answers. Non-numeric ids
                            // throw NumberFormatException, which the outer catch swallows, so the
                            // offer is dropped.
                            if (Integer.parseInt(AppSocket.loginUserID) > Integer.parseInt(offerTo)) {
                                return;
                            } else {
                                ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).close();
                                // Clears this stream-type slot so initWebrtcWithOffer can build a
                                // fresh connection for the remote offer.
                                peerconnectionObject.optJSONObject(offerTo).remove(String.valueOf(streamType));
                                initWebrtcWithOffer(streamType, jsonObject, offerFrom, offerTo);
                                return;
                            }

                        } else {
                            // A connection already in the closed state silently discards the
                            // offer.
                            if (peerconnectionObject == null || peerconnectionObject.optJSONObject(offerTo) == null || ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).signalingState().name().trim().toLowerCase().equals("closed")) {
                                return;
                            } else {
                                MediaConstraints sdpConstraints = new MediaConstraints();
                                ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).setRemoteDescription(new CustomSdpObserver("troopmessengercall") {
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
                                        ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).createAnswer(new CustomSdpObserver("troopmessengercall") {
                                            @Override
                                            public void onCreateSuccess(SessionDescription sessionDescription) {
                                                super.onCreateSuccess(sessionDescription);
                                                ((PeerConnection) peerconnectionObject.optJSONObject(offerTo).opt(String.valueOf(streamType))).setLocalDescription(new CustomSdpObserver("troopmessengercall"), sessionDescription);
                                                //Send answer
                                                JSONObject postData = new JSONObject();
                                                try {
                                                    JSONObject answerObject = new JSONObject();
                                                    answerObject.put("type", sessionDescription.type.toString().toLowerCase());
                                                    answerObject.put("sdp", sessionDescription.description);
                                                    // The whole answer payload is encrypted for this
                                                    // peer pair. Only the outer envelope's
                                                    // from/to/call_id/user_id fields travel in plain
                                                    // form.
                                                    postData.put("type", "answer");
                                                    postData.put("answer", answerObject);
                                                    postData.put("type", "answer");
                                                    postData.put("answer", answerObject);
                                                    postData.put("stream_type", streamType);
                                                    postData.put("from", AppSocket.loginUserID);
                                                    postData.put("to", offerTo);
                                                    postData.put("call_id", CALL_ID);
                                                    String secretKey = "YOUR_ENCRYPTION_KEY";
                                                    // The key depends on both user ids, so each peer
                                                    // pair gets its own key.
                                                    secretKey = Helper.getInstance().getTheEncryptionSecretKey(NewCallService.this, AppSocket.loginUserID, offerTo, 1, secretKey);
                                                    String encryptedValue = Helper.getInstance().cryptLibEncryptMessage(postData.toString(), secretKey, 1, offerTo);
                                                    JSONObject jsonObject = new JSONObject();
                                                    jsonObject.put("from", AppSocket.loginUserID);
                                                    jsonObject.put("to", offerTo);
                                                    jsonObject.put("call_id", CALL_ID);
                                                    jsonObject.put("user_id", AppSocket.loginUserID);
                                                    jsonObject.put("data", encryptedValue);
                                                    mSocket.emit("call_signal", jsonObject);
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
                                        }, sdpConstraints);
                                    }
                                }, new SessionDescription(SessionDescription.Type.OFFER, jsonObject.getString("sdp")));
                                return;
                            }
                        }
                    } else {
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Marks the given participant as in the call once their offer arrives
    private void updateTheParticipantStatus(String userId) {
        try {
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    // The first matching id wins; status is only raised to 1, never lowered.
                    if (partcipantList.get(i).getUserId().equals(userId)) {
                        if (partcipantList.get(i).getCallStatus() != 1) {
                            partcipantList.get(i).setCallStatus(1);
                        }
                        return;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
