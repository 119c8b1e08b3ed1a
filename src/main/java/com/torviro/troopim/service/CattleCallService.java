package com.torviro.troopim.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Service of a running conference call (cattle call). Navigation.openVideoConference starts it
 * with the server's answer to the call (caller_object, with the agenda) and the participant map
 * (participant_object); it opens the conference's screen (CattleCallConversationActivity, whose
 * buttons lead to the participants screen); the conference screens read the call's state from its
 * static fields while it runs, and Helper.isConf tells the rest of the app that a conference is on.
 */
public class CattleCallService extends Service {

    public static String group_id = "";
    public static String callerid = "";
    public static String agenda = "";
    public static JSONObject participentObject = new JSONObject();
    public static JSONObject callerObject = new JSONObject();

    // The conference screens post their actions here; 123 is the end (host or lead) or leave button, 1612125 the media
    // button's play (a running call's hang-up), 5 another call answered, 126 the user removed from the conference's group;
    // 122 and 125 the conversation's audio and video buttons; 99 and 100 a wired headset plugged and unplugged, 1612127 and
    // 1612126 a bluetooth headset connected and gone.
    Handler uiHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 99 || msg.what == 100 || msg.what == 1612126 || msg.what == 1612127) {
                AudioManager audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
                audioManager.setWiredHeadsetOn(msg.what == 99);
                audioManager.setSpeakerphoneOn(msg.what == 100 || msg.what == 1612126);
                if (msg.what == 1612127) audioManager.startBluetoothSco();
                else audioManager.stopBluetoothSco();
            } else if (msg.what == 122 || msg.what == 125) {
                // the user's own audio or video mute flips: the others hear it, the participants screen shows it
                String key = msg.what == 122 ? "audio_muted" : "video_muted";
                JSONObject mine = participentObject.optJSONObject(AppSocket.loginUserID);
                Socket socket = ((AppSocket) getApplication()).getSocketOn();
                try {
                    if (mine != null && socket != null && socket.connected()) {
                        mine.put(key, 1 - mine.optInt(key));
                        JSONObject data = new JSONObject().put("user_id", AppSocket.loginUserID).put("call_id", callerid).put(key, mine.optInt(key));
                        socket.emit(msg.what == 122 ? "mute_call_audio" : "mute_call_video", data);
                        if (HandlerHolder.videoConferencePartcipantHandler != null)
                            HandlerHolder.videoConferencePartcipantHandler.obtainMessage(msg.what == 122 ? 706 : 705, data).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (msg.what == 123 || msg.what == 1612125 || msg.what == 5 || (msg.what == 126 && msg.obj instanceof JSONObject
                    && ((JSONObject) msg.obj).optString("share_user_id").equals(AppSocket.loginUserID))) {
                JSONObject mine = participentObject.optJSONObject(AppSocket.loginUserID);
                boolean isHost = mine != null && (mine.optInt("is_host") == 1 || mine.optInt("is_lead") == 1);
                Socket socket = ((AppSocket) getApplication()).getSocketOn();
                try {
                    if (socket != null && socket.connected()) {
                        socket.emit(isHost ? "stop_video_conference" : "leave_video_call",
                                new JSONObject().put("call_id", callerid).put("user_id", AppSocket.loginUserID));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                stopSelf();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getExtras() != null) {
            try {
                callerObject = new JSONObject(intent.getStringExtra("caller_object"));
                participentObject = new JSONObject(intent.getStringExtra("participant_object"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            agenda = callerObject.optString("agenda");
            callerid = callerObject.optString("call_id");
            group_id = callerObject.optString("group_id");
            Helper.isConf = true;
            HandlerHolder.videoConferenceHandler = uiHandler;
            Navigation.getInstance().openConferenceConversation(this, callerid);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Helper.isConf = false;
        HandlerHolder.videoConferenceHandler = null;
        AppSocket.cattleCallConversationArray = new JSONArray(); // its chat's messages end with it
        // the conference's screens close with it
        if (HandlerHolder.cattleCallConvesationhandelr != null)
            HandlerHolder.cattleCallConvesationhandelr.obtainMessage(1).sendToTarget();
        if (HandlerHolder.videoConferencePartcipantHandler != null)
            HandlerHolder.videoConferencePartcipantHandler.obtainMessage(1).sendToTarget();
        if (HandlerHolder.videoConferencePartcipantaddHandler != null)
            HandlerHolder.videoConferencePartcipantaddHandler.obtainMessage(1).sendToTarget();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
