package com.torviro.troopim.NewCall;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.VideoCalling.CustomSdpObserver;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.receiver.CallHangUpReceiver;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.SessionDescription;

public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {
    public static String CALL_ID;
    public static boolean isJointlycodeVisible;
    public static boolean isScreenShareVisible;
    Socket mSocket;
    TextView tvToastMessage;
    /**
     * Keyed by remote user id. Each value is a JSONObject holding a PeerConnection under "1"
     * and/or "2" (the stream type) and the remote id under "toid".
     */
    public JSONObject peerconnectionObject = new JSONObject();
    /**
     * Static, so it is shared by every service instance. Each participant response reconciles it
     * against the server map.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<Contact>();
    UsersTable usersTable;
    /**
     * Keyed by user id. Entries are removed here when their user leaves the call.
     */
    JSONObject streamingObject = new JSONObject();

    boolean isFullscreen = true;
    boolean start = false;
    boolean isReceiverIsOrangeMember = false;
    private boolean stop_call = false;
    /**
     * Becomes true when the server reports the local user with status 4. It decides whether
     * createOffer rebuilds connections or sends offers on them.
     */
    boolean endStatus = false;

    /**
     * Registers this socket for CALL_ID. An ack of "true" loads participants on a background
     * thread, and "false" ends the call. Nothing happens when the socket is null or disconnected.
     */
    private void joinVideoCall()
    {
        try{
            if(mSocket != null && mSocket.connected())
            {
                JSONObject updateCallRequest = new JSONObject();
                updateCallRequest.put("user_id",AppSocket.loginUserID);
                updateCallRequest.put("call_id",CALL_ID);
                mSocket.emit("update_call_socket",updateCallRequest, new Ack() {
                    @Override
                    public void call(Object... args) {
                        // Every "true" entry in the ack starts its own participant fetch.
                        if (args != null) {
                            for (int i = 0; i < args.length; i++) {
                                if(args[i] != null && !args[i].equals("null")){
                                    if(args[i].toString().equals("true")){
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try{
                                                    JSONObject participantsRequest = new JSONObject();
                                                    participantsRequest.put("call_id",CALL_ID);
                                                    participantsRequest.put("user_id",AppSocket.loginUserID);
                                                    mSocket.emit("get_call_participants", participantsRequest, new Ack() {
                                                        @Override
                                                        public void call(final Object... args) {
                                                            // Ack convention: args[0] is an error message, and a
                                                            // non-null value ends the call; otherwise args[1] is
                                                            // the participant map keyed by user id. A literal
                                                            // "null" string counts as no value.
                                                            if(args != null && args != null && args.length > 0){
                                                                if(args[0] != null && !args[0].equals("null")){
                                                                    showToast(args[0].toString());
                                                                    disconnect(false);
                                                                    return;
                                                                }else {
                                                                    if(args[1] != null && !args[1].equals("null")){
                                                                        JSONObject jsonObject = (JSONObject) args[1];
                                                                        if(jsonObject != null){
                                                                            boolean favItemDeleted =  false;
                                                                            boolean isItemExistsInArrayList = false;
                                                                            // Collects server entries that have no matching
                                                                            // Contact in partcipantList yet. They are added to
                                                                            // the list and connected after the views refresh.
                                                                            JSONObject newSateObject = new JSONObject();

                                                                            // set status to particpant list
                                                                            Iterator<String> partcipanentIds = jsonObject.keys();
                                                                            while (partcipanentIds.hasNext()){
                                                                                String userId = partcipanentIds.next();
                                                                                // program for update the user Status even this user is disconnect
                                                                                isItemExistsInArrayList = false;
                                                                                // When partcipantList is empty this whole block is
                                                                                // skipped, so no server entry is collected into
                                                                                // newSateObject and no peer connection is created
                                                                                // from this response.
                                                                                if(partcipantList != null && partcipantList.size() > 0){
                                                                                    for (int i = 0; i < partcipantList.size(); i++) {
                                                                                        if(partcipantList.get(i).getUserId().equals(userId)){
                                                                                            // Every flag is 1 for true. Any other value, or a
                                                                                            // missing key (optInt returns 0), counts as false.
                                                                                            partcipantList.get(i).setCallStatus(jsonObject.optJSONObject(userId).optInt("status"));
                                                                                            partcipantList.get(i).setIsHost(jsonObject.optJSONObject(userId).optInt("is_host") == 1 ? true : false);
                                                                                            partcipantList.get(i).setHost(jsonObject.optJSONObject(userId).optInt("is_host"));
                                                                                            partcipantList.get(i).setAudioisMuted(jsonObject.optJSONObject(userId).optInt("audio_muted") == 1 ? true : false);
                                                                                            partcipantList.get(i).setVideoisMuted(jsonObject.optJSONObject(userId).optInt("video_muted") == 1 ? true : false);
                                                                                            partcipantList.get(i).setVideoAdded(jsonObject.optJSONObject(userId).optInt("video_active") == 1 ? true : false);
                                                                                            partcipantList.get(i).setAudioAdded(jsonObject.optJSONObject(userId).optInt("audio_active") == 1 ? true : false);
                                                                                            partcipantList.get(i).setScreenShareActive(jsonObject.optJSONObject(userId).optInt("screen_share_active") == 1 ? true : false);
                                                                                            partcipantList.get(i).setJointlyCodeActive(jsonObject.optJSONObject(userId).optInt("jointly_code_active") == 1 ? true : false);
                                                                                            partcipantList.get(i).setScreenControlActive(jsonObject.optJSONObject(userId).optInt("control_screen") == 1 ? true : false);
                                                                                            isItemExistsInArrayList = true;
                                                                                            // Only the first list entry with this user id is
                                                                                            // updated, so ids are expected to be unique in the
                                                                                            // list.
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                    if(!isItemExistsInArrayList){
                                                                                        try{
                                                                                            newSateObject.put(userId,jsonObject.optJSONObject(userId));
                                                                                        }catch (JSONException e) {
                                                                                            e.printStackTrace();
                                                                                        }
                                                                                    }else if(userId.equals(AppSocket.loginUserID)){
                                                                                        if(jsonObject.optJSONObject(userId).optInt("status") != 1){
                                                                                            if(jsonObject.optJSONObject(userId).optInt("status") == 4){
                                                                                                try{
                                                                                                    // Set before the emit so that the delayed offer
                                                                                                    // check sees it even when this ack has not arrived
                                                                                                    // yet.
                                                                                                    endStatus = true;
                                                                                                    JSONObject callParticipantsUpdate = new JSONObject();
                                                                                                    callParticipantsUpdate.put("status",1);
                                                                                                    callParticipantsUpdate.put("call_id",CALL_ID);
                                                                                                    callParticipantsUpdate.put("user_id",AppSocket.loginUserID);
                                                                                                    mSocket.emit("call_participant_status_updated",
                                                                                                            callParticipantsUpdate, new Ack() {
                                                                                                                @Override
                                                                                                                public void call(Object... args) {
                                                                                                                    if(args != null && args.length > 0){
                                                                                                                        if(args[0] == null || args[0].equals("null")){
                                                                                                                            for (int i = 0; i < partcipantList.size(); i++) {
                                                                                                                                endStatus = true;
                                                                                                                                if(partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)){
                                                                                                                                    partcipantList.get(i).setCallStatus(1);
                                                                                                                                    break;
                                                                                                                                }
                                                                                                                            }
                                                                                                                        }else{
                                                                                                                            showToast(args[0].toString());
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            });
                                                                                                }catch (Exception e){
                                                                                                    e.printStackTrace();
                                                                                                }
                                                                                            }else{
                                                                                                showToast(getString(R.string.you_are_already_disconnected));
                                                                                                disconnect(false);
                                                                                                // This return leaves only the ack callback, so the
                                                                                                // remove, stream and offer steps below are skipped
                                                                                                // for this response.
                                                                                                return;
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }

                                                                            // delete Partcipant
                                                                            if(partcipantList != null && partcipantList.size() > 0){
                                                                                // Drops every participant no longer present in the
                                                                                // server map, along with their stream and peer
                                                                                // connection entries, so no stale connection is
                                                                                // offered to later.
                                                                                for (int i = 0; i < partcipantList.size(); i++) {
                                                                                    favItemDeleted = false;
                                                                                    String objkey = partcipantList.get(i).getUserId();
                                                                                    Iterator<String> partcipanentIds1 = jsonObject.keys();
                                                                                    while (partcipanentIds1.hasNext()){
                                                                                        String key = partcipanentIds1.next();
                                                                                        if(key.equals(objkey)){
                                                                                            favItemDeleted = true;
                                                                                            break;
                                                                                        }
                                                                                    }
                                                                                    if(!favItemDeleted){

                                                                                        // if stremaobject contains the user id then delete it
                                                                                        if(streamingObject != null && streamingObject.length() > 0 && streamingObject.has(objkey)){
                                                                                            streamingObject.remove(objkey);
                                                                                        }

                                                                                        if(peerconnectionObject != null && peerconnectionObject.length() > 0 && peerconnectionObject.has(objkey)){
                                                                                            peerconnectionObject.remove(objkey);
                                                                                        }

                                                                                        // Removing index i shifts the next participant down
                                                                                        // into slot i, so i-- makes the loop check that slot
                                                                                        // again; for example, removing index 2 of 5 moves
                                                                                        // the old index 3 to index 2.
                                                                                        partcipantList.remove(i);
                                                                                        i--;
                                                                                    }
                                                                                }
                                                                            }

                                                                            // The scan stops at the first user who has screen
                                                                            // share or jointly code active, and screen share is
                                                                            // tested first. Neither static flag is cleared here,
                                                                            // only set to true.
                                                                            Iterator<String> permissions = jsonObject.keys();
                                                                            while (permissions.hasNext()){
                                                                                String userId = permissions.next();
                                                                                if(jsonObject.optJSONObject(userId).optInt("screen_share_active") == 1){
                                                                                    isScreenShareVisible = true;
                                                                                    break;
                                                                                }else if(jsonObject.optJSONObject(userId).optInt("jointly_code_active") == 1){
                                                                                    isJointlycodeVisible = true;
                                                                                    break;
                                                                                }
                                                                            }

                                                                            // The stream object is refreshed before any view
                                                                            // reads it.
                                                                            updateTheStramObject();

                                                                            // In full screen the whole view is rebuilt.
                                                                            // Otherwise streams are bound only when at least one
                                                                            // stream entry exists.
                                                                            if(isFullscreen){
                                                                                callTheView();
                                                                            }else{
                                                                                boolean isStreamObject = streamingObject != null && streamingObject.length() > 0 ? true : false;
                                                                                if(isStreamObject){
                                                                                    setTheStreamingToViews();
                                                                                }

                                                                            }

                                                                            // Create peer connection
                                                                            if(newSateObject.length() > 0){
                                                                                addPartcipantList(newSateObject,false);
                                                                                Iterator<String> keyvalues = newSateObject.keys();
                                                                                while (keyvalues.hasNext()){
                                                                                    String userId = keyvalues.next();
                                                                                    if(newSateObject.optJSONObject(userId).optInt("status") == 1){
                                                                                        // The socket id is derived from the call id and both
                                                                                        // user ids.
                                                                                        String socketId = getSocketId(CALL_ID,AppSocket.loginUserID,userId);
                                                                                        initWebrtc(socketId,userId,1);
                                                                                    }

                                                                                }
                                                                            }
                                                                            // Offers go out about 2000 ms after the peer
                                                                            // connections above are created. endStatus is read
                                                                            // when this thread wakes, not when it is scheduled,
                                                                            // so a late status-4 update is still seen.
                                                                            new Thread(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    try {
                                                                                        Thread.sleep(2000);
                                                                                        checkAndCreateOffer(endStatus);
                                                                                    }catch (Exception e){
                                                                                        e.printStackTrace();
                                                                                    }

                                                                                }
                                                                            }).start();

                                                                            return;
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    });
                                                }catch (Exception e){
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();
                                    }else if(args[i].toString().trim().equals("false")){
                                        disconnect(false);
                                    }
                                }
                            }
                        }
                    }
                });
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The channel has to exist before the notification is posted on API 26+. CHANNEL_ID must match
     * the id used in createNotificationChannel.
     */
    private void createForeGroundService(){
        createNotificationChannel();
        String title = "TroopMessenger";
        String text = "ongoingcall";
        String CHANNEL_ID = "com.torviro.troopmessenger";
        PendingIntent hangUpPendingIntent = null;
        Intent hangupIntent = new Intent(getApplicationContext(), CallHangUpReceiver.class);
        // A fixed request code with FLAG_UPDATE_CURRENT reuses one hang-up PendingIntent and
        // refreshes its intent on each call.
        hangUpPendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 1235, hangupIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        Notification notification =
                new NotificationCompat.Builder(this, CHANNEL_ID)
                        .setContentTitle(title)
                        .setContentText(text)
                        .setSmallIcon(getNotificationIcon())
                        .setContentIntent(null)
                        .addAction(R.drawable.ic_end_call_small, "Hangup",
                                hangUpPendingIntent)
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setCategory(Notification.CATEGORY_CALL)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .build();
        // The fixed id 514 means a repeated call replaces the same notification instead of adding
        // another.
        startForeground(514, notification);
    }

    private int getNotificationIcon() {
        // API 21 and above get the white logo.
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_icon;
    }

    private void createNotificationChannel() {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel = new NotificationChannel("com.torviro.troopmessenger", "TM call", importance);

            // Register the channel with the system. You can't change the importance
            // or other notification behaviors after this.
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }


    /**
     * Asks the server whether the call is still active. An error is shown and ends the call on the
     * main thread. "false" ends the call, and "true" sends offers with ICE restart requested for
     * stream type 1.
     */
    private void checkAndCreateOffer(boolean endStatus){
        if(mSocket != null && mSocket.connected()){
            try{
                JSONObject getCallactivestatusRequest = new JSONObject();
                getCallactivestatusRequest.put("call_id",CALL_ID);
                getCallactivestatusRequest.put("user_id",AppSocket.loginUserID);
                mSocket.emit("is_call_active", getCallactivestatusRequest, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try{
                            if(args != null && args != null && args.length > 0){
                                if(args[0] != null && !args[0].equals("null")){
                                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                                        @Override
                                        public void run() {
                                            showToast((String) args[0]);
                                            disconnect(false);
                                        }
                                    });
                                }
                                // Compared after trim and lower-casing, so "TRUE" and " true "
                                // also match.
                                if(args[1].toString().trim().toLowerCase().equals("false")){
                                    disconnect(false);
                                }else if(args[1].toString().trim().toLowerCase().equals("true")){
                                    createOffer(true, 1,"","",endStatus);
                                }
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * There are two modes. With endStatus true, each connection is closed and rebuilt through
     * initWebrtc and no offer is sent here. With endStatus false, an offer is created and
     * signalled for every existing connection. socketId and toid are not read in either mode.
     */
    private void createOffer(boolean iceRestart,int streamType,String socketId,String toid,boolean endStatus) {

        if(endStatus){
            if(this.peerconnectionObject != null && this.peerconnectionObject.length() > 0){
                Iterator<String> keyValues = this.peerconnectionObject.keys();
                while (keyValues.hasNext()){
                    String userId = keyValues.next();
                    JSONObject item = this.peerconnectionObject.optJSONObject(userId);
                    if(item.has(String.valueOf(streamType))){
                        item = this.peerconnectionObject.optJSONObject(userId);
                        if(item.has("1") && item.opt("1") != null){
                            PeerConnection pc1 = (PeerConnection) item.opt("1");
                            pc1.close();
                            this.peerconnectionObject.optJSONObject(userId).remove(String.valueOf(streamType));
                            // The remote id comes from the item's "toid" field, not from the map
                            // key.
                            String socketId1 = getSocketId(CALL_ID,AppSocket.loginUserID, item.optString("toid"));
                            initWebrtc(socketId1,item.optString("toid"),1);
                        }else if(item.has("2") && item.opt("2") != null){
                            PeerConnection pc2 = (PeerConnection) item.opt("2");
                            pc2.close();
                            this.peerconnectionObject.optJSONObject(userId).remove(String.valueOf(streamType));
                            String socketId1 = getSocketId(CALL_ID,AppSocket.loginUserID, item.optString("toid"));
                            initWebrtc(socketId1,item.optString("toid"),2);
                        }
                    }
                }
            }
        }else{
            if(this.peerconnectionObject != null && this.peerconnectionObject.length() > 0){
                PeerConnection pc1 = null,pc2 = null;
                Iterator<String> keyValues = this.peerconnectionObject.keys();
                // A single constraints object serves every offer in this loop. An IceRestart pair
                // added for one connection therefore also applies to every offer created after it.
                MediaConstraints constraints = new MediaConstraints();
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"));
                constraints.mandatory.add(new MediaConstraints.KeyValuePair("OfferToReceiveVideo", "true"));
                while (keyValues.hasNext()){
                    String toId = keyValues.next();
                    JSONObject item = this.peerconnectionObject.optJSONObject(toId);
                    if(item != null){
                        if(item.has("1") && item.opt("1") != null){
                            pc1 = (PeerConnection) item.opt("1");
                            // ICE restart is requested only when iceRestart is set and the
                            // connection's signaling state is stable.
                            if(pc1.signalingState().name().toLowerCase().equals("stable") && iceRestart){
                                constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
                            }
                            // An effectively final copy so the anonymous observer can reach this
                            // connection.
                            PeerConnection peerConnection = pc1;
                            pc1.createOffer(new CustomSdpObserver("localCreateOffer") {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {
                                    super.onCreateSuccess(sessionDescription);
                                    // setLocalDescription completes asynchronously, and the signal
                                    // below is emitted without waiting for its result.
                                    peerConnection.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                                    JSONObject offerMsg = new JSONObject();
                                    try {
                                        JSONObject offer = new JSONObject();
                                        offer.put("type", sessionDescription.type.toString().toLowerCase());
                                        offer.put("sdp", sessionDescription.description);
                                        offerMsg.put("type", "offer");
                                        offerMsg.put("offer", offer);
                                        offerMsg.put("stream_type",1);
                                        offerMsg.put("from",AppSocket.loginUserID);
                                        offerMsg.put("to",toId);
                                        offerMsg.put("call_id",CALL_ID);

                                        // The whole offer message is encrypted into the data field
                                        // with a key derived from both user ids. The routing
                                        // fields from, to and call_id stay readable in the outer
                                        // request.
                                        String key1 = Helper.getInstance().getTheEncryptionSecretKey(NewCallService.this,AppSocket.loginUserID,toId,1,"YOUR_ENCRYPTION_KEY");
                                        String algoMessagevalue = Helper.getInstance().cryptLibEncryptMessage(offerMsg.toString(),key1,1,toId);


                                        JSONObject request = new JSONObject();
                                        request.put("from",AppSocket.loginUserID);
                                        request.put("to",toId);
                                        request.put("call_id",CALL_ID);
                                        request.put("user_id",AppSocket.loginUserID);
                                        request.put("data",algoMessagevalue);
                                        // If the socket has dropped by the time the offer is
                                        // created, this offer is not sent or retried.
                                        if(mSocket != null && mSocket.connected())
                                            mSocket.emit("call_signal", request);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onSetFailure(String s) {
                                    super.onSetFailure(s);
                                }

                                @Override
                                public void onSetSuccess() {
                                    super.onSetSuccess();
                                }

                                @Override
                                public void onCreateFailure(String s) {
                                    super.onCreateFailure(s);
                                }
                            }, constraints);
                        }

                        if(item.has("2") && item.opt("2") != null){
                            pc2 = (PeerConnection) item.opt("2");
                            if(pc2.signalingState().name().toLowerCase().equals("stable") && iceRestart){
                                constraints.mandatory.add(new MediaConstraints.KeyValuePair("IceRestart", "true"));
                            }
                            PeerConnection peerConnection = pc2;
                            pc2.createOffer(new CustomSdpObserver("localCreateOffer") {
                                @Override
                                public void onCreateSuccess(SessionDescription sessionDescription) {
                                    super.onCreateSuccess(sessionDescription);
                                    peerConnection.setLocalDescription(new CustomSdpObserver("localSetLocalDesc"), sessionDescription);
                                    JSONObject offerMsg = new JSONObject();
                                    try {
                                        JSONObject offer = new JSONObject();
                                        offer.put("type", sessionDescription.type.toString().toLowerCase());
                                        offer.put("sdp", sessionDescription.description);
                                        offerMsg.put("type", "offer");
                                        offerMsg.put("offer", offer);
                                        offerMsg.put("stream_type",2);
                                        offerMsg.put("from",AppSocket.loginUserID);
                                        offerMsg.put("to",toId);
                                        offerMsg.put("call_id",CALL_ID);

                                        String key1 = Helper.getInstance().getTheEncryptionSecretKey(NewCallService.this,AppSocket.loginUserID,toId,1,"YOUR_ENCRYPTION_KEY");
                                        String algoMessagevalue = Helper.getInstance().cryptLibEncryptMessage(offerMsg.toString(),key1,1,toid);

                                        JSONObject request = new JSONObject();
                                        request.put("from",AppSocket.loginUserID);
                                        request.put("to",toId);
                                        request.put("call_id",CALL_ID);
                                        request.put("user_id",AppSocket.loginUserID);
                                        request.put("data",algoMessagevalue);
                                        if(mSocket != null && mSocket.connected())
                                            mSocket.emit("call_signal", request);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                public void onSetFailure(String s) {
                                    super.onSetFailure(s);
                                }

                                @Override
                                public void onSetSuccess() {
                                    super.onSetSuccess();
                                }

                                @Override
                                public void onCreateFailure(String s) {
                                    super.onCreateFailure(s);
                                }
                            }, constraints);
                        }
                    }
                }
            }
        }

    }

    /**
     * A sender who is an orange member is checked with checkUserPermissions. Other senders are
     * checked only when isReceiverIsOrangeMember is set.
     */
    private void checkThePermissions(String toId){
        try{
            if(usersTable == null)
                usersTable = UsersTable.getInstance(NewCallService.this);

            if(usersTable.isOrangeMember(AppSocket.loginUserID)){
                if(!checkUserPermissions(toId)){
                    showToast(getString(R.string.You_cant_call_this_user));
                    stop_call = false;

                }
            }else{
                if(isReceiverIsOrangeMember){
                    if(!checkTheReciverandSenderPermission(toId)){
                        showToast(getString(R.string.You_cant_call_this_user));
                        stop_call = false;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posts to the main looper because socket acks call this off the UI thread. tvToastMessage
     * must be assigned before the first call.
     */
    public void showToast(final String message){
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                tvToastMessage.setVisibility(View.VISIBLE);
                tvToastMessage.setText(message);
                hideTheToast();
            }
        });
    }


}
