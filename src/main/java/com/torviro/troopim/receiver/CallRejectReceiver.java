/*
 * Handles a broadcast that declines an incoming call. It reads the call's identifiers from the
 * intent extras and signals the notification handler. It then picks and connects a socket and
 * emits a refusal over it. onReceive stores the context and extras in fields before calling
 * getSocket and then callReject, and callReject depends on the mSocket field and the extras those
 * steps set. The event and payload depend on the calltype extra, and type 5 uses its own event and
 * permission value.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Message;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import org.json.JSONObject;

public class CallRejectReceiver extends BroadcastReceiver {
    Context context;
    /**
     * share_user_id is only read from the intent when calltype is not 5, and only the non-5 branch
     * uses it.
     */
    String workspace_userid="",call_id,share_user_id;
    Socket mSocket;
    /**
     * call_type, from the calltype extra, selects the event; call_call_type, from the call_type
     * extra, is sent only in the type 5 payload.
     */
    int call_type=0,call_call_type=0;

    @Override
    public void onReceive(Context mContext, Intent intent) {
        context=mContext;
        // With no extras, nothing happens: no handler message, no socket and no emit.
        if (intent.getExtras() != null){

            call_type=intent.getIntExtra("calltype",0);
            call_call_type=intent.getIntExtra("call_type",0);
            call_id=intent.getStringExtra("call_id");
            workspace_userid=intent.getExtras().getString("user_id","");
            if(call_type!=5)
            share_user_id=intent.getStringExtra("share_user_id");

            if (HandlerHolder.notificationReceiverService!=null){
                // Message 1 is delivered on the notification handler's own thread; what it
                // triggers lies with that handler.
                Message m = HandlerHolder.notificationReceiverService.obtainMessage(1);
                m.sendToTarget();
            }
            // getSocket must run first because callReject emits on the mSocket field that it sets;
            // its return value is not used here.
            getSocket();
            callReject();

        }

    }

    private void callReject(){
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // The notification is removed only on API 23 and above, by a fixed id passed as a
                // string.
                int id=311212;
                Helper.getInstance().removeCallNotification(context,String.valueOf(id),"troopmessengercall");
            }

            // Type 5 answers with call_permission and permission 0. Other types answer with
            // permission 2 under their own permission event.
            if (call_type==5){
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("user_id",AppSocket.loginUserID);
                jsonObject.put("call_id",call_id);
                jsonObject.put("permission",0);
                jsonObject.put("call_type",call_call_type);
                mSocket.emit("call_permission",jsonObject, new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });

            }else {

                // If the socket is missing, no rejection is sent; one not yet connected buffers the emit.
                if (mSocket != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("permission",2);
                    // user_id ends up as share_user_id unless workspace_userid differs only by
                    // surrounding whitespace: for ' 7' against '7', ' 7' is sent.
                    if (workspace_userid.trim().equals(share_user_id)){
                        jsonObject.put("user_id",workspace_userid);
                    } else {
                        jsonObject.put("user_id", share_user_id);
                    }
                    // Holds the user_id extra, or an empty string when that extra was absent.
                    jsonObject.put("logged_user",workspace_userid);
                    jsonObject.put("call_id",call_id);
                    // an audio call (0), video call (1) or screen share (2) is declined under its own event
                    String event = "video_conference_permission";
                    if (call_type == 0) {
                        event = "audio_call_permission";
                    } else if (call_type == 1) {
                        event = "video_call_permission";
                    } else if (call_type == 2) {
                        event = "screen_share_permission";
                    }
                    // The ack callback ignores any reply, so the outcome is never checked.
                    mSocket.emit(event, jsonObject, new Ack() {
                        @Override
                        public void call(Object... args) {

                        }
                    });

                }
            }
        }catch (Exception e){
            // A failure such as a JSON error is only printed, and onReceive then returns normally.
            e.printStackTrace();
        }
    }

    private Socket getSocket(){
        try {
            // Prefer the app's socket while the UI handler exists. Otherwise use the background
            // service's socket for the running API level, or the app's without that service.
            if (HandlerHolder.mainActivityUiHandler != null && AppSocket.mSocket != null) {
                mSocket = AppSocket.mSocket;
            }else if (HandlerHolder.backgroundservice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mSocket = BackgroundServiceForOreo.getSocketon();
                } else {
                    mSocket = SocketService.getSocketOn();
                }
            } else {
                // away from the app, with no background service: the app's own socket
                mSocket = AppSocket.mSocket;
            }
            // connect is called only when not already connected, so a live socket is reused as it
            // is.
            if (mSocket != null && !mSocket.connected()){
                mSocket.connect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Null if no source had a socket.
        return mSocket;
    }

}
