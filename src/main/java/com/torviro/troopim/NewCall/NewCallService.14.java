package com.torviro.troopim.NewCall;
import android.app.Service;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.CustomView.Flexbox.FlexboxLayoutManager;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.socket.AppSocket;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONObject;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

/**
 * Call service that also receives peer-connection state changes, touch events and clicks, and
 * drives the call screen's views. CALL_ID and partcipantList are static, so every instance and
 * other classes share one value.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    public static String CALL_ID;
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    public static boolean isScreenShareVisible = false;
    public static boolean isJointlycodeVisible = false;
    boolean isFullscreen = true;
    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();
    JSONObject streamingObject = new JSONObject();
    Socket mSocket;
    RelativeLayout rlRemoteImageLoader, rlSelfImageLoader, rlSelfView;
    SurfaceViewRenderer remoteUserSurface;
    SurfaceViewRenderer selfUserSurface;
    ImageView remoteProfilePic, selfProfilePic;
    TextView remoteName, selfName, remoteShortName, selfShortName, tvConnectingText, tvScreenShareConnect;
    FlexboxLayoutManager manager = null;
    boolean isVideoAddeds = false, isVideoEnableds = false;
    MyStreamAdapter adapter;
    Context context;
    String userpic = "", username = "";
    List<Contact> usersList = new ArrayList<>();
    JSONObject initObject = new JSONObject();
    FrameLayout frameview;

    private void loadImages(String userid) {
        // Outside fullscreen mode this method changes nothing.
        if (!isFullscreen) {
            return;

        }

        // View changes are posted to the main thread because this can be called from a non-UI
        // thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                String status = "";
                int type = 1;
                // If the userid is not in the list, the shared fields below keep the values from
                // the previous call. Status then stays "" and type stays 1.
                if (partcipantList != null && partcipantList.size() > 0)
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if (userid.equals(partcipantList.get(i).getUserId())) {
                            isVideoAddeds = partcipantList.get(i).getVideoAdded();
                            isVideoEnableds = partcipantList.get(i).isVideoisMuted();
                            userpic = partcipantList.get(i).getUserPic();
                            username = partcipantList.get(i).getName();
                            status = partcipantList.get(i).getCallConnectionStatus();
                            type = partcipantList.get(i).getStreamType();
                            break;
                        }
                    }

                // With fewer than two participants only the full-size remote view is used
                if (partcipantList.size() < 2) {
                    if (remoteUserSurface != null) {
                        rlSelfView.setVisibility(View.GONE);

                        // The surface shows only when video has been added and the flag read into
                        // isVideoEnableds is false. Otherwise the picture or initials loader shows
                        // instead.
                        remoteUserSurface.setVisibility(isVideoAddeds && !isVideoEnableds ? View.VISIBLE : View.GONE);
                        rlRemoteImageLoader.setVisibility(isVideoAddeds && !isVideoEnableds ? View.GONE : View.VISIBLE);


                        // A blank picture, or the literal text "null", falls back to capitalised
                        // initials of the name.
                        if (userpic != null && !userpic.trim().isEmpty() && !userpic.trim().equals("null")) {
                            remoteProfilePic.setVisibility(View.VISIBLE);
                            remoteShortName.setVisibility(View.GONE);

                            Glide.with(NewCallService.this)
                                    .load(Helper.getInstance().getAttachmentPath(NewCallService.this, userpic))
                                    .placeholder(R.drawable.default_pic)
                                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .transform(new GlideRoundImageTransform(context))
                                    .into(remoteProfilePic);
                        } else {
                            remoteShortName.setVisibility(View.VISIBLE);
                            remoteProfilePic.setVisibility(View.GONE);
                            remoteShortName.setText(Helper.getInstance().captilizeText(username));
                        }

                        remoteName.setText(getString(R.string.Myself));
                        remoteName.setVisibility(View.GONE);

                    }
                } else {

                    // With two or more participants, the logged-in user always goes to the small
                    // self view and everyone else to the remote view.
                    if (userid.equals(AppSocket.loginUserID)) {

                        if (selfUserSurface != null) {
                            selfUserSurface.setVisibility(isVideoAddeds && !isVideoEnableds ? View.VISIBLE : View.GONE);
                            rlSelfImageLoader.setVisibility(isVideoAddeds && !isVideoEnableds ? View.GONE : View.VISIBLE);
                            rlSelfView.setVisibility(View.VISIBLE);

                            if (userpic != null && !userpic.trim().isEmpty() && !userpic.trim().equals("null")) {
                                selfProfilePic.setVisibility(View.VISIBLE);
                                selfShortName.setVisibility(View.GONE);

                                Glide.with(NewCallService.this)
                                        .load(Helper.getInstance().getAttachmentPath(NewCallService.this, userpic))
                                        .placeholder(R.drawable.default_pic)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .transform(new GlideRoundImageTransform(context))
                                        .into(selfProfilePic);
                            } else {
                                selfShortName.setVisibility(View.VISIBLE);
                                selfProfilePic.setVisibility(View.GONE);
                                selfShortName.setText(Helper.getInstance().captilizeText(username));
                            }

                            selfName.setVisibility(View.GONE);
                            selfName.setText(getString(R.string.Myself));

                        }
                    } else {
                        if (remoteUserSurface != null) {

                            // Stream type 1 reports progress on tvConnectingText. Any other type
                            // uses tvScreenShareConnect. Each branch hides the other label.
                            if (type == 1) {
                                // "connected" and "completed" both count as established. Any other
                                // or empty status shows the connecting text. A null status also
                                // shows it.
                                if (status != null && (status.trim().toLowerCase().equals("connected") || status.toLowerCase().trim().equals("completed"))) {
                                    tvConnectingText.setVisibility(View.GONE);
                                } else {
                                    tvConnectingText.setText(getString(R.string.Connecting));
                                    tvConnectingText.setVisibility(View.VISIBLE);
                                }
                                tvScreenShareConnect.setVisibility(View.GONE);
                            } else {

                                if (status != null && (status.trim().toLowerCase().equals("connected") || status.toLowerCase().trim().equals("completed"))) {
                                    tvScreenShareConnect.setVisibility(View.GONE);
                                } else {
                                    tvScreenShareConnect.setText(getString(R.string.Connecting));
                                    tvScreenShareConnect.setVisibility(View.VISIBLE);
                                }
                                tvConnectingText.setVisibility(View.GONE);
                            }

                            remoteUserSurface.setVisibility(isVideoAddeds && !isVideoEnableds ? View.VISIBLE : View.GONE);
                            rlRemoteImageLoader.setVisibility(isVideoAddeds && !isVideoEnableds ? View.GONE : View.VISIBLE);


                            if (userpic != null && !userpic.trim().isEmpty() && !userpic.trim().equals("null")) {
                                remoteProfilePic.setVisibility(View.VISIBLE);
                                remoteShortName.setVisibility(View.GONE);

                                Glide.with(NewCallService.this)
                                        .load(Helper.getInstance().getAttachmentPath(NewCallService.this, userpic))
                                        .placeholder(R.drawable.default_pic)
                                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                                        .transform(new GlideRoundImageTransform(context))
                                        .into(remoteProfilePic);
                            } else {
                                remoteShortName.setVisibility(View.VISIBLE);
                                remoteProfilePic.setVisibility(View.GONE);
                                remoteShortName.setText(Helper.getInstance().captilizeText(username));
                            }

                            remoteName.setText(username);

                        }

                    }
                }

            }
        });

    }


    /**
     * 0 hides frameview and 1 shows it; any other value does nothing. Visibility is checked first,
     * so a view already in the target state is not set again.
     */
    private void setTheConntedTimer(int startorstop) {
        try {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (startorstop == 0) {
                        if (frameview != null && frameview.getVisibility() == View.VISIBLE) {
                            frameview.setVisibility(View.GONE);
                        }
                    } else if (startorstop == 1) {
                        if (frameview != null && frameview.getVisibility() != View.VISIBLE) {
                            frameview.setVisibility(View.VISIBLE);
                        }
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reset to 0 whenever the grid is rebuilt.
     */
    int updateCount = 0;

    @Override
    public void connectionChanges(int stramType, String name, String id) {
        try {
            // "checking" only records the new state and stream type in both lists and returns. It
            // never changes the UI and never triggers a retry. State names are compared after
            // trimming and lower-casing.
            if (name.trim().toLowerCase().equals("checking")) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    if (partcipantList.get(i).getUserId().trim().toLowerCase().equals(id.trim().toLowerCase())) {
                        partcipantList.get(i).setCallConnectionStatus(name);
                        partcipantList.get(i).setStreamType(stramType);
                        break;
                    }
                }
                for (int i = 0; i < usersList.size(); i++) {
                    if (usersList.get(i).getUserId().trim().toLowerCase().equals(id.trim().toLowerCase())) {
                        usersList.get(i).setCallConnectionStatus(name);
                        usersList.get(i).setStreamType(stramType);
                        break;
                    }
                }

                return;
            }

            boolean isExistAlready = false;

            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    if (partcipantList.get(i).getUserId().trim().toLowerCase().equals(id.trim().toLowerCase())) {
                        isExistAlready = true;
                        partcipantList.get(i).setStreamType(stramType);
                        partcipantList.get(i).setCallConnectionStatus(name);
                        break;
                    }
                }
            }


            // The UI is touched only in fullscreen mode and only for an id already in
            // partcipantList. Unknown ids skip the UI work but still reach the "failed" retry
            // below.
            if (isFullscreen && isExistAlready) {

                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Counts participants whose call status is 1 and who have audio or video
                        // added. For example, three such members give count 3, which moves the
                        // update onto the grid path below.
                        int count = 0;
                        for (int i = 0; i < partcipantList.size(); i++) {
                            if (partcipantList.get(i).getCallStatus() == 1) {
                                if (partcipantList.get(i).getVideoAdded() || partcipantList.get(i).getAudioAdded()) {
                                    count++;
                                }
                            }
                        }


                        boolean isProcessed = false;

                        // With no screen share or jointly-code view and at most two active
                        // participants, the one-to-one layout is in use. Only its connecting
                        // labels change, and the grid adapter is left alone.
                        if (!isScreenShareVisible && !isJointlycodeVisible && count <= 2) {


                            // Types other than 1 and 2 leave both labels unchanged.
                            if (stramType == 1) {
                                if (name.trim().toLowerCase().equals("connected") || name.trim().toLowerCase().equals("completed")) {
                                    tvConnectingText.setVisibility(View.GONE);
                                } else {
                                    tvConnectingText.setVisibility(View.VISIBLE);
                                    tvConnectingText.setText(getString(R.string.Connecting));
                                }

                                tvScreenShareConnect.setVisibility(View.GONE);


                            } else if (stramType == 2) {
                                if (name.trim().toLowerCase().equals("connected") || name.trim().toLowerCase().equals("completed")) {
                                    tvScreenShareConnect.setVisibility(View.GONE);
                                } else {
                                    tvScreenShareConnect.setVisibility(View.VISIBLE);
                                    tvScreenShareConnect.setText(getString(R.string.Connecting));
                                }

                                tvConnectingText.setVisibility(View.GONE);

                            }

                            return;
                        }

                        if (usersList != null && usersList.size() > 0) {
                            for (int i = 0; i < usersList.size(); i++) {
                                if (usersList.get(i).getUserId().equals(id)) {
                                    isProcessed = true;
                                    usersList.get(i).setCallConnectionStatus(name);
                                    usersList.get(i).setStreamType(stramType);

                                    // Only users that already have a grid renderer need their sink
                                    // detached.
                                    if (adapterVideoRender != null && adapterVideoRender.get(id) != null) {
                                        if (streamingObject.has(id)) {
                                            // streamingObject maps a user id to an object whose
                                            // key "1" holds that user's MediaStream.
                                            MediaStream localStream = (MediaStream) streamingObject.optJSONObject(id).opt("1");

                                            if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(id) != null) {
                                                // The sink is removed from the first video track
                                                // before the renderer is released, so the track
                                                // stops feeding a released surface.
                                                localStream.videoTracks.get(0).removeSink(adapterVideoRender.get(id));
                                                adapterVideoRender.get(id).release();
                                            }

                                        }
                                    }

                                    if (initObject != null && initObject.has(id)) {
                                        // Dropping the init entry lets the adapter set this item
                                        // up again when notifyItemChanged rebinds it.
                                        initObject.remove(id);
                                    }


                                    if (adapter != null) {
                                        adapter.notifyItemChanged(i, usersList.get(i));
                                    }

                                    break;
                                }
                            }

                        }


                        // A user already in the grid was refreshed in place, so a full rebuild is
                        // not needed.
                        if (isProcessed) {
                            return;
                        }

                        // Screen share, jointly-code or more than two active participants means
                        // the grid is showing. Its connecting state is shown per item, so the
                        // shared label is hidden.
                        if (isScreenShareVisible || isJointlycodeVisible || count > 2) {

                            if (tvConnectingText != null) {
                                tvConnectingText.setVisibility(View.GONE);
                            }


                            if (adapter != null) {
                                updateCount = 0;

                                if (usersList != null && usersList.size() > 0) {
                                    usersList.clear();
                                }

                                // Both branches end with a new empty object, so every init entry
                                // is discarded before the rebuild.
                                if (initObject == null) {
                                    initObject = new JSONObject();
                                } else {
                                    initObject = new JSONObject();

                                }

                                // These renderers are released, but their map entries are kept.
                                if (videoRender != null && videoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> set : videoRender.entrySet()) {
                                        if (videoRender.get(set.getKey()) != null) {
                                            videoRender.get(set.getKey()).release();
                                        }
                                    }
                                }

                                if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                    for (Map.Entry<String, SurfaceViewRenderer> set : adapterVideoRender.entrySet()) {
                                        if (adapterVideoRender.get(set.getKey()) != null) {
                                            if (streamingObject.has(set.getKey())) {
                                                MediaStream localStream = (MediaStream) streamingObject.optJSONObject(set.getKey()).opt("1");

                                                if (adapterVideoRender != null && adapterVideoRender.size() > 0 && adapterVideoRender.get(set.getKey()) != null) {
                                                    localStream.videoTracks.get(0).removeSink(adapterVideoRender.get(set.getKey()));
                                                    adapterVideoRender.get(set.getKey()).release();
                                                }
                                            }
                                        }
                                    }
                                }

                                // Rebuilds the grid from scratch after usersList, initObject and
                                // all renderers have been reset.
                                updateTheAdapter();
                            }

                        } else {

                            if (stramType == 1) {
                                if (name.trim().toLowerCase().equals("connected") || name.trim().toLowerCase().equals("completed")) {
                                    tvConnectingText.setVisibility(View.GONE);
                                } else {
                                    tvConnectingText.setVisibility(View.VISIBLE);
                                    tvConnectingText.setText(getString(R.string.Connecting));
                                }

                                tvScreenShareConnect.setVisibility(View.GONE);
                            } else if (stramType == 2) {

                                if (name.trim().toLowerCase().equals("connected") || name.trim().toLowerCase().equals("completed")) {
                                    tvScreenShareConnect.setVisibility(View.GONE);
                                } else {
                                    tvScreenShareConnect.setVisibility(View.VISIBLE);
                                    tvScreenShareConnect.setText(getString(R.string.Connecting));
                                }

                                tvConnectingText.setVisibility(View.GONE);
                            }


                        }
                    }
                });
            }

            // A failed connection is renegotiated with a fresh offer
            if (name.trim().toLowerCase().equals("failed")) {
                // The offer is sent only while the socket is connected and the device has
                // connectivity. If either is missing, nothing retries until another "failed" event
                // arrives.
                if (mSocket != null && mSocket.connected() && Helper.getConnectivityStatus(context)) {
                    createOffer(true, stramType, id, getSocketId(CALL_ID, AppSocket.loginUserID, id), false);
                }
            }

        } catch (OutOfMemoryError ignored) {
            ignored.printStackTrace();
        }

    }
}
