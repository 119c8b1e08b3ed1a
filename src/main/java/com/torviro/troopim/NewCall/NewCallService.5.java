package com.torviro.troopim.NewCall;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.PlanTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.AudioTrack;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * A Service that holds the call state and the call views; it receives peer-connection and touch
 * callbacks and handles clicks on its views.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    /**
     * Static, so every reader in the process sees the id of the current call; getBundleData
     * overwrites it on each start intent.
     */
    public static String CALL_ID;
    boolean isHost = false;

    /**
     * Static and shared across the process. getBundleData clears it in place rather than replacing
     * it, so any holder of this list sees the reset.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    MyStreamAdapter adapter;
    boolean meCalling = false;

    public static boolean isJointlycodeVisible = false;
    public static boolean isScreenShareVisible = false;

    RecyclerView rvListOfSurfaces;
    RelativeLayout twoUserView;
    TextView tvToastMessage;
    ImageView ivAudioMute;
    ImageView ivVideoMute;
    VideoTrack localVideoTrack;
    AudioTrack localAudioTrack;

    boolean start = false;
    boolean isReceiverIsOrangeMember = false;


    /**
     * Both maps hold renderers keyed by a string. On a rebuild in addPartcipantList, every
     * non-null renderer in each map is released before updateTheAdapter runs.
     */
    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();


    UsersTable usersTable;
    PlanTable planTable = null;


    private boolean joinClick = false;


    public JSONObject peerconnectionObject = new JSONObject();
    /**
     * Each value is a JSONObject with "user_id" and the remote MediaStream stored as a raw object
     * under "1". The mute handlers cast it back from there.
     */
    JSONObject streamingObject = new JSONObject();
    JSONObject participentsObject = new JSONObject();



    /**
     * Hides the toast text five seconds after the call. The wait runs on its own thread and the
     * view change is posted to the main looper, because views may only be touched on the main
     * thread. An interrupt during the sleep lands in the catch, and the toast then stays visible.
     */
    private void hideTheToast() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(5000);

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        public void run() {
                            // If the view field is still null when the delay ends, nothing is
                            // hidden.
                            if (tvToastMessage != null) {
                                tvToastMessage.setVisibility(View.GONE);
                                tvToastMessage.setText("");
                            }
                        }
                    };
                    mainHandler.post(myRunnable);



                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        thread.start();

    }


    /**
     * Reads the receiver's own permission entry to see whether it lets the logged-in user reach
     * them. The result is true when there is no entry, receiverID is null, key "4" is absent, or
     * it has no "communication_with". Otherwise it is true if all_users is 1, or if all_users is 0
     * and the login user id is listed in "users". Any exception leaves the result false.
     */
    private boolean checkTheReciverandSenderPermission(String receiverID) {
        boolean isReceiverContains = false;
        PermissionTable permissionTable = PermissionTable.getInstance(NewCallService.this);
        try {
            JSONObject permissionObject = permissionTable.getThePermissionInfo(receiverID, 2);
            if (permissionObject != null && receiverID != null) {
                if (permissionObject.has("4")) {
                    if (permissionObject.optJSONObject("4").optJSONObject("communication_with") == null) {
                        isReceiverContains = true;
                        return isReceiverContains;
                    }
                } else {
                    isReceiverContains = true;
                    return isReceiverContains;
                }
                JSONObject communicationWith = permissionObject.optJSONObject("4").optJSONObject("communication_with");
                if (communicationWith != null) {
                    if (communicationWith.optInt("all_users") == 0) {
                        if (communicationWith.optJSONArray("users").length() > 0) {
                            for (int j = 0; j < communicationWith.optJSONArray("users").length(); j++) {
                                // Strips one leading and one trailing double quote so quoted and
                                // bare ids compare alike: "\"42\"" becomes "42", and 42 stays
                                // "42".
                                String receiverUserId = (communicationWith.optJSONArray("users").get(j).toString()).replaceAll("^\"|\"$", "");
                                if (receiverUserId.equals(AppSocket.loginUserID)) {
                                    isReceiverContains = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (!isReceiverContains) {
                        if (communicationWith.optInt("all_users") == 1) {
                            isReceiverContains = true;
                        }
                    }
                }
            } else {
                isReceiverContains = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return isReceiverContains;
    }

    /**
     * Same shape as checkTheReciverandSenderPermission, but it reads the logged-in user's entry
     * and looks for receiverID. isReceiverIsOrangeMember must be set before calling, because it
     * decides whether the fallback uses all_users or all_orange_users. A missing entry, missing
     * key "4", missing "communication_with" or null receiverID give true; an exception gives
     * false.
     */
    private boolean checkUserPermissions(String receiverID) {
        boolean isReceiverContains = false;
        PermissionTable permissionTable = PermissionTable.getInstance(NewCallService.this);
        try
        {
            JSONObject permissionObject = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);
            if (permissionObject != null && receiverID != null) {
                if (permissionObject.has("4")) {
                    JSONObject communicationWith = permissionObject.optJSONObject("4").optJSONObject("communication_with");
                    if (communicationWith != null){

                        // The explicit lists are searched first, orange_users before users,
                        // whatever the receiver's membership. Only when neither lists the receiver
                        // does the matching "all" flag decide.
                        if (communicationWith.optInt("all_orange_users") == 0) {
                            if (communicationWith.optJSONArray("orange_users").length() > 0) {
                                for (int j = 0; j < communicationWith.optJSONArray("orange_users").length(); j++) {
                                    String receiverUserId = (communicationWith.optJSONArray("orange_users").get(j).toString()).replaceAll("^\"|\"$", "");
                                    if (receiverUserId.equals(receiverID)) {
                                        isReceiverContains = true;
                                        break;
                                    }
                                }
                            }
                        }
                        if (!isReceiverContains) {
                            if (communicationWith.optInt("all_users") == 0) {
                                if (communicationWith.optJSONArray("users").length() > 0) {
                                    for (int j = 0; j < communicationWith.optJSONArray("users").length(); j++) {
                                        String receiverUserId = (communicationWith.optJSONArray("users").get(j).toString()).replaceAll("^\"|\"$", "");
                                        if (receiverUserId.equals(receiverID)) {
                                            isReceiverContains = true;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                        // Example: the receiver is in neither list, all_users is 1 and
                        // all_orange_users is 0. The result is true when isReceiverIsOrangeMember
                        // is false and false when it is true.
                        if (!isReceiverContains && !isReceiverIsOrangeMember) {
                            if (communicationWith.optInt("all_users") == 1) {
                                isReceiverContains = true;
                            }
                        }
                        if (!isReceiverContains && isReceiverIsOrangeMember) {

                            if (communicationWith.optInt("all_orange_users") == 1) {
                                isReceiverContains = true;
                            }

                        }





                    }else {
                        isReceiverContains = true;
                        return isReceiverContains;
                    }
                } else {
                    isReceiverContains = true;
                    return isReceiverContains;
                }


            } else {
                isReceiverContains = true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }


        return isReceiverContains;
    }









    /**
     * Applies a mute forced by the host: type 1 is audio and 0 is video. It only sets muted and
     * never unmutes. It updates the participant flag and the remote track, and for the logged-in
     * user also the local track and the button icon. The change is then forwarded to
     * callpartcipantlist with a message code that depends on type.
     */
    private void hostMuteAudioOrVideo(JSONObject data, int type) {



        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getUserId().equals(data.optString("user_id"))) {

                    if (type == 1) {
                        partcipantList.get(i).setAudioisMuted(true);
                    } else {
                        partcipantList.get(i).setVideoisMuted(true);

                    }
                    // Only the first participant with a matching user_id is updated.
                    break;
                }
            }
        }
        if (streamingObject != null && streamingObject.length() > 0) {

            JSONObject obj = null;
            Iterator<String> keys = streamingObject.keys();
            while (keys.hasNext()) {

                String key = keys.next();
                obj = streamingObject.optJSONObject(key);

                if (obj != null) {

                    if (obj.optString("user_id").equals(data.optString("user_id"))) {

                        // The stream is read back from the "1" slot; only its first video or audio
                        // track is switched off.
                        if (obj.has("1")) {
                            MediaStream mediaStream = null;
                            mediaStream = (MediaStream) obj.opt("1");
                            if (mediaStream != null) {
                                if (type == 0) {
                                    if (mediaStream.videoTracks.size() > 0) {
                                        mediaStream.videoTracks.get(0).setEnabled(false);

                                    }

                                } else if (type == 1) {

                                    if (mediaStream.audioTracks.size() > 0) {
                                        mediaStream.audioTracks.get(0).setEnabled(false);
                                    }
                                }

                                try {
                                    obj.put("1", mediaStream);
                                    // Writes the entry back keyed by user_id. The break below
                                    // follows directly, so the key iterator is never advanced
                                    // after streamingObject was written to.
                                    streamingObject.put(data.optString("user_id"), obj);

                                    if (type == 0) {

                                        // Only a video change re-runs gotRemoteStream for that
                                        // user.
                                        gotRemoteStream(mediaStream, 1, data.optString("user_id"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                        break;
                    }

                }

            }

        }


        if (data.optString("user_id").equals(AppSocket.loginUserID)) {
            // View and local-track changes are posted to the main looper, so views are changed on
            // the main thread whatever thread calls this method.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (type == 1 && ivAudioMute != null) {
                        if (localAudioTrack != null) {
                            localAudioTrack.setEnabled(false);
                        }
                        try {
                            // data is the same object sent to callpartcipantlist below. This flag
                            // is added only when the runnable runs, which can be after that send.
                            data.put("audio_muted", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Below Lollipop, a vector resource cannot be set through
                        // setImageResource, so it is inflated with VectorDrawableCompat instead.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivAudioMute.setImageResource(R.drawable.ic_audio_off);
                        } else {
                            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_audio_off, null);
                            ivAudioMute.setImageDrawable(vectorDrawable);
                        }
                    } else if (type == 0 && ivVideoMute != null) {
                        if (localVideoTrack != null) {
                            localVideoTrack.setEnabled(false);
                        }
                        try {
                            data.put("video_muted", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivVideoMute.setImageResource(R.drawable.ic_video_off);

                        } else {
                            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_video_off, null);
                            ivVideoMute.setImageDrawable(vectorDrawable);
                        }
                    }
                }
            });

        }


        // The receiving handler gets a different message code for video (type 0) than for any
        // other type.
        if (type == 0) {
            if (HandlerHolder.callpartcipantlist != null) {
                HandlerHolder.callpartcipantlist.obtainMessage(146, data).sendToTarget();
            }
        } else {
            if (HandlerHolder.callpartcipantlist != null) {
                HandlerHolder.callpartcipantlist.obtainMessage(147, data).sendToTarget();
            }
        }
    }

    /**
     * Applies a participant's own mute state from data. A nonzero "audio_muted" (type 1) or
     * "video_muted" (type 0) marks the participant muted, and the matching remote track is enabled
     * only when that value is 0. A missing key reads as 0, that is, unmuted.
     */
    private void visibleInvisibleMutedIcons(JSONObject data, int type) {



        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getUserId().equals(data.optString("user_id"))) {

                    if (type == 1) {
                        partcipantList.get(i).setAudioisMuted(data.optInt("audio_muted") != 0);
                    } else {
                        partcipantList.get(i).setVideoisMuted(data.optInt("video_muted") != 0);

                    }
                    break;
                }
            }
        }
        if (streamingObject != null && streamingObject.length() > 0) {

            JSONObject obj = null;
            Iterator<String> keys = streamingObject.keys();
            while (keys.hasNext()) {

                String key = keys.next();
                obj = streamingObject.optJSONObject(key);

                if (obj != null) {

                    if (obj.optString("user_id").equals(data.optString("user_id"))) {

                        if (obj.has("1")) {
                            MediaStream mediaStream = null;
                            mediaStream = (MediaStream) obj.opt("1");
                            if (mediaStream != null) {


                                if (type == 0) {
                                    if (mediaStream.videoTracks.size() > 0) {
                                        mediaStream.videoTracks.get(0).setEnabled((data.optInt("video_muted") == 0) ? true : false);

                                    }

                                } else if (type == 1) {

                                    if (mediaStream.audioTracks.size() > 0) {
                                        mediaStream.audioTracks.get(0).setEnabled((data.optInt("audio_muted") == 0) ? true : false);
                                    }
                                }

                                try {
                                    obj.put("1", mediaStream);
                                    streamingObject.put(data.optString("user_id"), obj);

                                    if (type == 0) {

                                        gotRemoteStream(mediaStream, 1, data.optString("user_id"));
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }

                        break;
                    }

                }

            }

        }


        if (data.optString("user_id").equals(AppSocket.loginUserID)) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {

                    if (type == 1 && ivAudioMute != null) {
                        if (localAudioTrack != null) {
                            localAudioTrack.setEnabled(false);
                        }
                        try {
                            data.put("audio_muted", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivAudioMute.setImageResource(R.drawable.ic_audio_off);
                        } else {
                            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_audio_off, null);
                            ivAudioMute.setImageDrawable(vectorDrawable);
                        }
                    } else if (type == 0 && ivVideoMute != null) {
                        if (localVideoTrack != null) {
                            localVideoTrack.setEnabled(false);
                        }
                        try {
                            data.put("video_muted", 1);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            ivVideoMute.setImageResource(R.drawable.ic_video_off);

                        } else {
                            VectorDrawableCompat vectorDrawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_video_off, null);
                            ivVideoMute.setImageDrawable(vectorDrawable);
                        }
                    }
                }
            });
        }
        // These codes differ from the ones hostMuteAudioOrVideo sends for the same type.
        if (type == 0) {
            if (HandlerHolder.callpartcipantlist != null) {
                HandlerHolder.callpartcipantlist.obtainMessage(125, data).sendToTarget();
            }
        } else {
            if (HandlerHolder.callpartcipantlist != null) {
                HandlerHolder.callpartcipantlist.obtainMessage(122, data).sendToTarget();
            }
        }


    }






    /**
     * Starts a call from the intent extras. A null intent, or one without extras, changes nothing.
     * Otherwise the participant list, peer connections and streams are reset before call_id is
     * read, so nothing from an earlier call remains. A missing or blank call_id then closes the
     * service.
     */
    private void getBundleData(Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            if (planTable == null) {
                planTable = PlanTable.getInstance(NewCallService.this);
            }
            if (partcipantList != null && partcipantList.size() > 0) {
                partcipantList.clear();
            }
            if (partcipantList == null) {
                partcipantList = new ArrayList<>();
            }
            peerconnectionObject = new JSONObject();
            streamingObject = new JSONObject();

            CALL_ID = intent.getStringExtra("call_id");
            if (CALL_ID != null && !CALL_ID.trim().isEmpty() && !CALL_ID.trim().equals("")) {

                // A missing call_type reads as 0 here, not the field default of 3.
                CALL_TYPE = intent.getIntExtra("call_type", 0);

                joinClick = intent.getBooleanExtra("joincall", false);

                // Example: with login user 7 and call id "abc", "user_id=7&call_id=abc" is
                // appended directly to the base returned by Api.ApiJoinCodeUrl().
                jointCodeUrl = Api.ApiJoinCodeUrl() + "user_id=" + AppSocket.loginUserID + "&call_id=" + CALL_ID;


                // addPartcipantList can also raise isJointlycodeVisible and isScreenShareVisible
                // from the payload. The call type check below only adds to that; neither place
                // resets a flag to false.
                participentsObject = Helper.stringToJsonObject(intent.getStringExtra("participants"));

                if (participentsObject != null) {
                    addPartcipantList(participentsObject, false);
                }

                meCalling = intent.getBooleanExtra("isAmCalling", false);

                Helper.callUserID = CALL_ID;



                // call type 1 is a screen share call, 4 a jointly code call
                if (CALL_TYPE == 1) {
                    isScreenShareVisible = true;
                }else if (CALL_TYPE == 4) {
                    isJointlycodeVisible = true;
                }


                // The user who placed the call is treated as host.
                isHost = meCalling;



            } else {
                closeTheService();
            }

        }
    }



    List<Contact> usersList = new ArrayList<>();
    int CALL_TYPE = 3;
    public String jointCodeUrl = "";

    /**
     * Adds every participant in obj that is not yet listed. With disconnected true and
     * Helper.isFullScreen set, it also rebuilds the video views. Entries that are not objects,
     * have a blank user_id, make checkTheList return true, or have no profile in usersTable are
     * skipped.
     */
    private void addPartcipantList(JSONObject obj, boolean disconnected) {

        if (usersTable == null) {

            usersTable = UsersTable.getInstance(NewCallService.this);
        }

        if (obj != null) {
            Iterator<String> keys = obj.keys();

            Contact contacts;
            while (keys.hasNext()) {
                String key = keys.next();
                JSONObject object = obj.optJSONObject(key);
                if (object != null) {
                    if (!checkTheList(object.optString("user_id"))) {

                        String userId = object.optString("user_id");
                        if (userId != null && !userId.trim().isEmpty() && !userId.trim().equals("")) {

                            contacts = usersTable.getProfile(userId);

                            if (contacts != null) {
                                contacts.setVideoAdded(object.optInt("video_active") == 1);
                                contacts.setAudioAdded(object.optInt("audio_active") == 1);
                                contacts.setIsHost(object.optInt("is_host") == 1);
                                contacts.setHost(object.optInt("is_host"));
                                // The logged-in user always counts as joined (status 1), whatever
                                // the payload says.
                                if (contacts.getUserId().equals(AppSocket.loginUserID)) {
                                    contacts.setCallStatus(1);
                                } else {
                                    contacts.setCallStatus(object.optInt("status"));
                                }
                                contacts.setVideoisMuted(object.optInt("video_muted") == 1);
                                contacts.setAudioisMuted(object.optInt("audio_muted") == 1);

                                contacts.setScreenShareActive(object.optInt("screen_share_active") == 1);
                                contacts.setJointlyCodeActive(object.optInt("jointly_code_active") == 1);
                                contacts.setScreenControlActive(object.optInt("control_screen") == 1);

                                // Only a participant with status 1 can raise the shared visibility
                                // flags; an inactive sharer does not.
                                if (object.optInt("status") == 1 && object.optInt("jointly_code_active") == 1) {
                                    isJointlycodeVisible = true;
                                }

                                if (object.optInt("status") == 1 && object.optInt("screen_share_active") == 1) {
                                    isScreenShareVisible = true;
                                }

                                partcipantList.add(contacts);

                            }
                        }

                    }
                }



            }


        }


        // Each rebuild branch runs only when adapter exists. It clears usersList, starts a fresh
        // initObject, releases every renderer in both maps, zeroes updateCount and then calls
        // updateTheAdapter.
        if (disconnected && Helper.isFullScreen) {

            if (isScreenShareVisible) {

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
                            if(videoRender.get(entry.getKey()) != null)
                            {
                                videoRender.get(entry.getKey()).release();
                            }
                        }
                    }
                    if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                        for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {

                            if(adapterVideoRender.get(entry.getKey()) != null)
                            {
                                adapterVideoRender.get(entry.getKey()).release();
                            }
                        }
                    }

                    updateCount = 0;

                    updateTheAdapter();

                }

            } else {
                // From the two-user layout, the list view takes over only when more than two
                // participants have status 1. For example, 3 joined switches to the list, while 2
                // joined keeps the two-user view and skips the rebuild.
                if (twoUserView != null && twoUserView.getVisibility() == View.VISIBLE) {

                    int count = 0;
                    for (int i = 0; i < partcipantList.size(); i++) {
                        if (partcipantList.get(i).getCallStatus() == 1) {
                            count++;
                        }
                    }

                    if (partcipantList != null && count > 2) {

                        twoUserView.setVisibility(View.GONE);
                        rvListOfSurfaces.setVisibility(View.VISIBLE);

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
                                    if(videoRender.get(entry.getKey()) != null)
                                    {
                                        videoRender.get(entry.getKey()).release();
                                    }
                                }
                            }
                            if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                                for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {

                                    if(adapterVideoRender.get(entry.getKey()) != null)
                                    {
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

                                if(videoRender.get(entry.getKey()) != null)
                                {
                                    videoRender.get(entry.getKey()).release();
                                }
                            }
                        }
                        if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                            for (Map.Entry<String, SurfaceViewRenderer> entry : adapterVideoRender.entrySet()) {

                                if(adapterVideoRender.get(entry.getKey()) != null)
                                {
                                    adapterVideoRender.get(entry.getKey()).release();
                                }
                            }
                        }

                        updateCount = 0;
                        updateTheAdapter();
                    }
                }
            }
        }


    }

    JSONObject initObject = new JSONObject();
    int updateCount = 0;


}
