/*
 * Base activity whose call handling runs in stages: takeCallEvent first routes answers, stops and
 * engaged states to the open call screens, and for an incoming call stores a copy in waitingCall
 * while it asks for the overlay permission (request 130) or the call permissions. onActivityResult
 * and onRequestPermissionsResult replay that copy through takeCallEvent once the grant arrives.
 * viewer maps a call kind to its screen's handler in HandlerHolder, and most decisions read static
 * flags in Helper and the socket in AppSocket. Touches and back presses send stop and start timing
 * messages to applicationHandler.
 */
package com.torviro.troopim.activity.chat;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.NewCallerPreview;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.TrumpetActivity;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.AudioCallingService;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.service.VideoCallingService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

import io.socket.client.Socket;

/**
 * Base for app screens. It applies the stored theme, may prompt a key export, brings
 * TrumpetActivity forward while it is active, reports touches to applicationHandler, and rings
 * the calls that the screen in front is handed (takeCallEvent).
 */
public class AppBaseCompactActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // AppSocket.sharedPreferences must be set before any subclass is created. The style is
        // applied after super.onCreate, so it only affects views inflated afterwards.
        if(AppSocket.sharedPreferences.getInt("theme",0)==1){
            this.setTheme(R.style.DarkTheme);

        }else{
            this.setTheme(R.style.LightTheme);
        }

        if(AppSocket.sharedPreferences.getInt("theme",0)==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // The export dialog opens on each create while SHOW_EXPORT_KEY_DIALOG is false or missing,
        // and only when encryptionType is 2.
        boolean keyStatus = AppSocket.sharedPreferences.getBoolean("SHOW_EXPORT_KEY_DIALOG", false);
        if(!keyStatus && AppSocket.encryptionType==2 ){
            //export key-dialog
            Navigation.getInstance().openKeyExportDialog(this);
        }
    }

    @Override
    protected void onResume() {
        // While the trumpet service runs or TrumpetActivity is active, resuming any screen built
        // on this class brings TrumpetActivity to the front again.
        if(HandlerHolder.trumpetService!=null || TrumpetActivity.isActive){
            Intent callPreview =new Intent(this, TrumpetActivity.class);
            startActivity(callPreview);
        }
        super.onResume();
    }

    @Override
    public void onBackPressed() {

        if(HandlerHolder.applicationHandler!=null){
                HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.MFA_STOP_TIME).sendToTarget();
        }
        super.onBackPressed();
    }
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every touch event sends MFA_STOP_TIME and a finger lift also sends MFA_START_TIME; e.g.
        // a tap of down then up sends stop, stop, start, so the timer restarts only when the
        // gesture ends.
        if(HandlerHolder.applicationHandler!=null){
                HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.MFA_STOP_TIME).sendToTarget();
        }
        if(ev.getAction()==MotionEvent.ACTION_UP){
            if(HandlerHolder.applicationHandler!=null){
                HandlerHolder.applicationHandler.obtainMessage(Values.AppActivities.MFA_START_TIME).sendToTarget();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /** A call that waits for the overlay or call permissions asked for it. */
    private Message waitingCall;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 130 is the request code used when takeCallEvent opens the overlay settings. The overlay
        // is checked again because that settings screen returns no grant result.
        if (requestCode == 130 && waitingCall != null && Settings.canDrawOverlays(this))
            takeWaitingCall();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied permission leaves the call stored and unanswered; an empty result array
        // passes the loop and counts as all granted.
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED)
                return;
        }
        if ((requestCode == Values.Permissions.AUDIOCALL_PERMISSION || requestCode == Values.Permissions.VIDEO_CALL_PERMISSIONS) && waitingCall != null)
            takeWaitingCall();
    }

    /**
     * takeCallEvent may store the call again if another permission is still missing, or clear it
     * before ringing.
     */
    private void takeWaitingCall() {
        try {
            takeCallEvent(waitingCall);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The screen of the open call, preview or screen share of this kind (payload 1 video, 2
     * screen share, 3 audio).
     */
    private static Handler viewer(int kind) {
        if (kind == 1) {
            return HandlerHolder.videoCallViewer;
        } else if (kind == 2) {
            return HandlerHolder.screenShareViewer;
        } else if (kind == 3) {
            return HandlerHolder.audioCallViewer;
        }
        // Any other kind, including 0 from a missing payload in the engaged case, gives null,
        // which each caller checks.
        return null;
    }

    /**
     * The call events AppSocket hands to the screen in front (home, a chat), taken as
     * GroupprofileActivity takes them. A call (600001), video call (96), audio call (101) or
     * screen share (92) rings its preview, a call once the overlay and call permissions are given
     * (away from the app: a call notification); the open calls hear of it (101), and a video or audio call that meets one of
     * its kind, or a busy phone, is declined (permission 2). The other side's answer (97, 102), a
     * stop (98, 103, 94, a second later while its preview shows) and the engaged state (100) go on
     * to the open call screens.
     */
    public void takeCallEvent(Message msg) throws Exception {
        // msg.obj must be a JSONObject; any other type throws ClassCastException to the caller.
        JSONObject obj = (JSONObject) msg.obj;
        final int kind;
        // 97 and 98 are video, 94 screen share, everything else (102, 103 and incoming calls)
        // audio. Incoming calls do not use kind after the switch.
        if (msg.what == 97 || msg.what == 98) {
            kind = 1;
        } else if (msg.what == 94) {
            kind = 2;
        } else {
            kind = 3;
        }
        switch (msg.what) {
            case 97:
            case 102: {
                // 1 forwards the answer as message 2; 2 sends message 3 and a busy toast; 3 shows
                // "not available"; 0 or 3 closes the placeholder viewer and the call screen with
                // message 1. A missing key reads as 0, so the call is closed.
                int permission = obj.optInt("permission");
                Handler callViewer = viewer(kind);
                if (permission == 1 && callViewer != null)
                    callViewer.obtainMessage(2, obj).sendToTarget();
                if (permission == 2) {
                    if (callViewer != null)
                        callViewer.obtainMessage(3, obj).sendToTarget();
                    ToastUtil.getInstance().showToast(this, getString(R.string.User_is_busy));
                }
                if (permission == 3)
                    ToastUtil.getInstance().showToast(this, getString(kind == 1 ? R.string.videocall_feature_not_available : R.string.audiocall_feature_not_available));
                if (permission == 0 || permission == 3) {
                    if (HandlerHolder.dummyViewerActivity != null)
                        HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                    if (callViewer != null)
                        callViewer.obtainMessage(1).sendToTarget();
                }
                return;
            }
            case 98:
            case 103:
            case 94: {
                // For video and audio the placeholder viewer is closed too; for screen share only
                // the share screen is told to close.
                Runnable stop = new Runnable() {
                    @Override
                    public void run() {
                        if (kind != 2 && HandlerHolder.dummyViewerActivity != null)
                            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                        if (viewer(kind) != null)
                            viewer(kind).obtainMessage(1).sendToTarget();
                    }
                };
                // While the matching preview shows, the stop waits 1000 ms, or 2000 ms for screen
                // share; otherwise it runs without delay. E.g. 94 during a screen preview closes
                // two seconds later.
                boolean inPreview = Helper.isInAudioPreview;
                long previewDelay = 1000;
                Class<?> service = AudioCallingService.class;
                if (kind == 1) {
                    inPreview = Helper.isInVideoPreview;
                    service = VideoCallingService.class;
                } else if (kind == 2) {
                    inPreview = Helper.isInScreenPreview;
                    previewDelay = 2000;
                    service = ScreenSharingService.class;
                }
                // new Handler() binds to the calling thread's Looper, so takeCallEvent must run on
                // a thread that has one, such as the UI thread.
                new Handler().postDelayed(stop, inPreview ? previewDelay : 0);
                // The service of that kind is stopped at once, before the delayed close runs.
                if (Helper.getInstance().isMyServiceRunning(service, this))
                    stopService(new Intent(this, service));
                return;
            }
            case 100:
                // status true sends 7 at once; false sends 6 one second later. payload picks the
                // screen through viewer.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (viewer(obj.optInt("payload")) != null)
                            viewer(obj.optInt("payload")).obtainMessage(obj.optBoolean("status") ? 7 : 6, obj).sendToTarget();
                    }
                }, obj.optBoolean("status") ? 0 : 1000);
                return;
        }
        // Only incoming calls reach here. 101 needs the record-audio permissions and the others
        // the video-call ones; 92 skips both the overlay and the permission checks.
        String[] permissions = msg.what == 101 ? Values.Permissions.AUDIORECORD_PERMISSION_LIST : Values.Permissions.VIDEO_CALL_PERMISSION_LIST;
        // Message.obtain copies the message, so the stored call does not depend on the original,
        // which may be reused once handled.
        waitingCall = Message.obtain(msg);
        if (msg.what != 92 && !Settings.canDrawOverlays(this)) {
            startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())), 130);
            return;
        }
        if (msg.what != 92 && !(msg.what == 101 ? Helper.getInstance().chekRecordAudioPermission(this) : Helper.getInstance().checkVideoCallPermission(this))) {
            ActivityCompat.requestPermissions(this, permissions, msg.what == 101 ? Values.Permissions.AUDIOCALL_PERMISSION : Values.Permissions.VIDEO_CALL_PERMISSIONS);
            return;
        }
        // Cleared only once both checks pass, so a replay that still lacks a grant stores the call
        // again.
        waitingCall = null;
        if (msg.what != 92 && !Helper.getConnectivityStatus(this)) {
            ToastUtil.getInstance().showToast(this, getString(R.string.Check_network_connection));
            return;
        }
        // The other party is whichever of user_id and share_user_id is not the logged-in user;
        // e.g. login "a", user_id "a", share_user_id "b" gives "b". loginUserID must not be null.
        String otherId = AppSocket.loginUserID.trim().equals(obj.optString("user_id").trim()) ? obj.optString("share_user_id") : obj.optString("user_id");
        obj.put("name", UsersTable.getInstance(this).gettheUserName(otherId));
        // Away from the foreground no screen opens and a notification goes out instead, typed
        // 600001 to 5, 96 to 1, 101 to 0, and 92 keeps the default 2.
        if (!Helper.getInstance().isAppForground(this)) {
            int callType = 2;
            if (msg.what == 600001) {
                callType = 5;
            } else if (msg.what == 96) {
                callType = 1;
            } else if (msg.what == 101) {
                callType = 0;
            }
            obj.put("share_user_id", otherId); // the notification's intents name the caller here
            NotificationHelper.getInstance().sendCallNotification(obj, this, callType);
            return;
        }
        Socket mSocket = AppSocket.mSocket;
        // Without a connected socket the call is not rung, and a busy video or audio call is not
        // declined either.
        boolean connected = mSocket != null && mSocket.connected();
        if (msg.what == 600001) {
            // An open call is told only when the event's call_id differs from Helper.callUserID; a
            // running conference is told regardless.
            if (Helper.isInCall && HandlerHolder.callerView != null && !obj.optString("call_id").equals(Helper.callUserID))
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            if (Helper.isConf && HandlerHolder.videoConferenceHandler != null)
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            // An existing call preview suppresses the new one.
            if (Helper.iscallPreview || !connected)
                return;
            if (Helper.getInstance().isMyServiceRunning(NewCallerPreview.class, this))
                stopService(new Intent(this, NewCallerPreview.class));
            JSONObject joinCall = new JSONObject().put("user_id", AppSocket.loginUserID).put("conf", false);
            // Only these fields reach the preview. opt returns null for a missing key and put with
            // null removes it, so absent fields are simply left out.
            for (String key : new String[]{"initiator_id", "call_id", "caller_id", "call_type", "participants", "join_call"})
                joinCall.put(key, obj.opt(key));
            Helper.isAlive = true;
            Navigation.getInstance().callPreviewPage(this, joinCall, false, 0);
            return;
        }
        // Index i maps to viewer kind i+1 (video call, screen share, audio call), so each running
        // call of any kind hears of the new one.
        boolean[] running = {Helper.isInCall, Helper.isScreenShare, Helper.isInAudioCall};
        for (int i = 0; i < 3; i++) {
            if (running[i] && viewer(i + 1) != null)
                viewer(i + 1).obtainMessage(101).sendToTarget();
        }
        JSONObject caller = new JSONObject().put("user_id", AppSocket.loginUserID).put("share_user_id", otherId);
        if (msg.what == 92) {
            if (!Helper.isInScreenPreview && connected) {
                Helper.isScreen = true;
                // For screen share the sharer is the event's user_id, which overwrites otherId in
                // caller.
                Navigation.getInstance().screenSharing(this, caller.put("share_user_id", obj.optString("user_id")), false, 0);
            }
            return;
        }
        boolean video = msg.what == 96;
        // The phone counts as busy when its line is not idle, or, for video, when a video call or
        // preview runs, and for audio when an audio call runs.
        boolean busy = ((TelephonyManager) getSystemService(TELEPHONY_SERVICE)).getCallState() != TelephonyManager.CALL_STATE_IDLE
                || (video ? Helper.isInCall || Helper.isInVideoPreview : Helper.isInAudioCall);
        if (!connected)
            return;
        if (busy) {
            // The decline names the caller as user_id and this user as logged_user.
            mSocket.emit(video ? "video_call_permission" : "audio_call_permission", new JSONObject().put("permission", 2)
                    .put("user_id", obj.optString("user_id")).put("logged_user", AppSocket.loginUserID));
        } else if (video) {
            Helper.isAlive = true;
            Navigation.getInstance().videoPreviewPage(this, caller, false, 0);
        } else {
            Helper.isAudioAlive = true;
            Navigation.getInstance().audioPreviewPage(this, caller, false, 0);
        }
    }
}
