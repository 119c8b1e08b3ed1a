/*
 * Acts on the answer action of an incoming-call notification by opening the matching call screen
 * directly or, failing that, launching MainActivity with the call details. onReceive first sends
 * message 1 to the notification service handler, then, on Android M and later, goes to a call page
 * through Navigation only when overlay, video-call and call-state permissions are granted and the
 * device is online. Any unmet condition routes to mainActivity, which rebuilds the call details as
 * extras with answered set to true.
 */
package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class CallAnswerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent i) {

        // An intent without extras is ignored entirely, so not even message 1 is sent.
        if (i.getExtras() != null) {
            Bundle bundle = i.getExtras();
            int calltype = bundle.getInt("calltype");
            if (HandlerHolder.notificationReceiverService != null) {
                HandlerHolder.notificationReceiverService.obtainMessage(1).sendToTarget();
            }

            // Below Android M nothing further happens after message 1; exceptions from building
            // the JSON or navigating are printed and swallowed.
            try {
                if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (Settings.canDrawOverlays(context)) {
                        if (Helper.getInstance().checkVideoCallPermission(context)) {
                            if (Helper.getInstance().checkCallStatePermission(context)) {
                                if (Helper.getConnectivityStatus(context)) {
                                    // calltype 3 opens the video conference screen; 0, 1 and 2 their
                                    // call; 5 opens the calling page with the call details.
                                    if (calltype == 3) {
                                        Helper.isCallNotification = false;
                                        // The conference path passes the caller object on as a
                                        // string, with isAmCalling false as on the call-type-5
                                        // path.
                                        JSONObject param = new JSONObject();
                                        param.put("user_id", bundle.getString("user_id"));
                                        param.put("share_user_id", bundle.getString("share_user_id"));
                                        param.put("user_id", bundle.getString("user_id"));
                                        param.put("conf", true);
                                        param.put("caller_object", bundle.getString("caller_object"));
                                        param.put("isAmCalling", false);
                                        Helper.isAlive = true;
                                        Navigation.getInstance().videoCallingPageservice(context, param, false);
                                    } else if (calltype != 5) {
                                        // an audio call (0), video call (1) or screen share (2) is answered as its preview answers
                                        // it; its notification goes, as a call's goes once its call service starts
                                        Helper.isCallNotification = false;
                                        Helper.getInstance().removeCallNotification(context, String.valueOf(311212), "troopmessengercall");
                                        JSONObject param = new JSONObject();
                                        // Here user_id is the logged-in user, whereas the
                                        // conference and call-type-5 paths take user_id from the
                                        // bundle.
                                        param.put("user_id", AppSocket.loginUserID);
                                        param.put("share_user_id", bundle.getString("share_user_id"));
                                        // calltype 2, and any value other than 0, 1, 3 and 5,
                                        // opens the screen-sharing page.
                                        if (calltype == 0) {
                                            Navigation.getInstance().audioCallPage(context, param, false);
                                        } else if (calltype == 1) {
                                            Navigation.getInstance().videoCallPage(context, param, false);
                                        } else {
                                            Navigation.getInstance().screenSharingPage(context, param, false);
                                        }
                                    } else {
                                        Helper.isCallNotification = false;
                                        // Copies the call details, reading the bundle's join_call
                                        // into joincall and its user_id into workspace_userid too;
                                        // call_type is an int separate from calltype.
                                        JSONObject param = new JSONObject();
                                        param.put("user_id", bundle.getString("user_id"));
                                        param.put("initiator_id", bundle.getString("initiator_id"));
                                        param.put("workspace_id", bundle.getString("workspace_id"));
                                        param.put("workspace_userid", bundle.getString("user_id"));
                                        param.put("isAmCalling", false);
                                        param.put("join_click", false);
                                        param.put("is_group", false);
                                        param.put("call_type", bundle.getInt("call_type"));
                                        param.put("call_id", bundle.getString("call_id"));
                                        param.put("joincall", bundle.getInt("join_call"));
                                        param.put("initiator_id", bundle.getString("initiator_id"));
                                        param.put("participants", bundle.getString("participants").toString());
                                        Navigation.getInstance().callingPageservice(context, param, false);
                                    }
                                } else {
                                    // Offline falls back to MainActivity; the three else branches
                                    // below do the same for a missing call-state, video-call or
                                    // overlay permission.
                                    mainActivity(context, bundle, calltype);
                                }
                            } else {
                                mainActivity(context, bundle, calltype);
                            }
                        } else {
                            mainActivity(context, bundle, calltype);
                        }
                    } else {
                        mainActivity(context, bundle, calltype);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Launches MainActivity with the call details as extras. The boolean extra matching calltype
     * is true and the rest false, for example calltype 2 gives screen_share true and videoconf,
     * audiocall, videocall and call false; a calltype outside 0 to 3 and 5 sets none. Call type 5
     * carries the call's id, type, initiator, participants and join flag instead of share_user_id.
     */
    public void mainActivity(Context context, Bundle bundle, int calltype) {
        try {

            Intent mainActivityIntent = new Intent(AppSocket.context, MainActivity.class);

            mainActivityIntent.putExtra("user_id", bundle.getString("user_id"));
            mainActivityIntent.putExtra("calltype", bundle.getInt("calltype"));
            if (calltype == 5) {
                mainActivityIntent.putExtra("call_id", bundle.getString("call_id"));
                mainActivityIntent.putExtra("call_type", bundle.getInt("call_type"));
                mainActivityIntent.putExtra("initiator_id", bundle.getString("initiator_id"));
                mainActivityIntent.putExtra("participants", bundle.getString("participants").toString());
                mainActivityIntent.putExtra("join_call", bundle.getInt("join_call"));
            } else {
                mainActivityIntent.putExtra("share_user_id", bundle.getString("share_user_id"));
            }
            mainActivityIntent.putExtra("workspace_id", bundle.getString("workspace_id"));
            mainActivityIntent.putExtra("notification", true);
            mainActivityIntent.putExtra("screen_share", calltype == 2);
            mainActivityIntent.putExtra("videoconf", calltype == 3);
            mainActivityIntent.putExtra("audiocall", calltype == 0);
            mainActivityIntent.putExtra("videocall", calltype == 1);
            mainActivityIntent.putExtra("fcmnotification", false);
            mainActivityIntent.putExtra("call", calltype == 5);
            mainActivityIntent.putExtra("single_notification", false);
            mainActivityIntent.putExtra("share", false);
            mainActivityIntent.putExtra("answered", true);
            // NEW_TASK is needed to start an activity from a non-activity context; CLEAR_TASK with
            // it drops the existing task so MainActivity starts as its root.
            mainActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(mainActivityIntent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
