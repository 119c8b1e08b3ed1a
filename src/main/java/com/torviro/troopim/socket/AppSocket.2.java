package com.torviro.troopim.socket;
import android.app.Application;
import android.os.Build;
import android.os.Handler;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import io.socket.emitter.Emitter;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the socket event listeners. Each listener updates local tables where needed, then forwards
 * the payload to whichever screen Handlers are registered in HandlerHolder. A handler that is not
 * registered misses the event, and each message code only has meaning to its receiving handler.
 */
public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks{

    public static Handler applicationHandler;
    public static ConversationTable conversationTable;
    public static Handler eventHandler;
    /**
     * Compared with user ids in payloads to tell events about the logged-in user apart from events
     * about others.
     */
    public static String loginUserID = "";
    UsersTable usersTable;

    Emitter.Listener userRemovedFromUnit = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // args[0] must be a JSONObject; the cast throws otherwise.
            JSONObject jsonObject = (JSONObject) args[0];

            // usersTable is created on the first event that needs it. Each listener repeats this
            // check.
            if(null==usersTable) {
                usersTable=UsersTable.getInstance(AppSocket.this.getApplicationContext());
            }
            if(jsonObject.has("data")) {
                // Status is reduced to 0 or 1. Anything except 1, including a missing status,
                // counts as not global.
                int isGlobal=jsonObject.optJSONObject("data").optInt("status");
                if(isGlobal!=1) {
                    isGlobal=0;
                }

                if(usersTable.isUserExists(jsonObject.optString("user_id"))){

                    usersTable.updateTheUserGlobalStatus(isGlobal,jsonObject.optString("user_id"));
                }else {
                    // if new user
                    if(jsonObject.has("userDetails")) {
                        usersTable.addNewUser(jsonObject.optJSONObject("userDetails"),isGlobal);
                    }

                }

            }
            else {
                //get the user_id if it is global or not
                callApiForIsGlobalUser(jsonObject);

                if(jsonObject.has("userDetails") && !usersTable.isUserExists(jsonObject.optJSONObject("userDetails").optString("user_id"))) {
                    usersTable.addNewUser(jsonObject.optJSONObject("userDetails"),0);
                }else {
                    if(jsonObject.has("userDetails"))
                    usersTable.updateTheUserUnitID(jsonObject.optJSONObject("userDetails").optInt("unit_id"),jsonObject.optJSONObject("userDetails").optString("user_id"));
                }
            }

            // For the logged-in user, contacts are resynced. For anyone else, the main list is
            // refreshed, falling back to the application handler when the main activity handler is
            // not registered.
            if(jsonObject.optString("user_id").equals(loginUserID)){
                syncContacts();

            }else {
                if(null!=HandlerHolder.mainActivityUiHandler)
                    HandlerHolder.mainActivityUiHandler.obtainMessage(8).sendToTarget();
                else {
                    if(null!=HandlerHolder.applicationHandler)
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                }
            }
            // Each registered request or user screen gets the raw payload. The negative code tells
            // the event apart: -3 removed from unit, -2 new request authorization, -1 unit
            // authorization update.
            if(null!=HandlerHolder.reqSendHandler)
                HandlerHolder.reqSendHandler.obtainMessage(-3,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.reqReceiveHandler)
                HandlerHolder.reqReceiveHandler.obtainMessage(-3,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetais)
                HandlerHolder.gUserDetais.obtainMessage(-3,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetaisInfo)
                HandlerHolder.gUserDetaisInfo.obtainMessage(-3,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserListPage)
                HandlerHolder.gUserListPage.obtainMessage(-3,(JSONObject) args[0]).sendToTarget();


        }
    };

    Emitter.Listener newUserRequestAuthorization = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            if(null==usersTable) {
                usersTable=UsersTable.getInstance(AppSocket.this.getApplicationContext());
            }

            if(jsonObject.has("data"))
            {

                int isGlobal=jsonObject.optJSONObject("data").optInt("status");
                if(isGlobal!=1) {
                    isGlobal=0;
                }

                // When the top-level user_id is the logged-in user, the key becomes data.user_id.
                // If that is also the logged-in user, the key becomes userDetails.user_id when
                // present, otherwise data.requested_by. Data is always present inside this block.
                // Example: login "5", user_id "5", data.user_id "5", data.requested_by "9", no
                // userDetails gives key "9".
                String key = jsonObject.optString("user_id");
                if(key.equals(loginUserID)) {

                    key=jsonObject.optJSONObject("data").optString("user_id");
                }
                if(key.equals(loginUserID) && jsonObject.has("userDetails")) {

                    key=jsonObject.optJSONObject("userDetails").optString("user_id");
                }else if(key.equals(loginUserID) && jsonObject.has("data"))
                {
                    key=jsonObject.optJSONObject("data").optString("requested_by");

                }

                if(usersTable.isUserExists(key)){
                    usersTable.updateTheUserGlobalStatus(isGlobal,key);
                }
                else {
                    if(jsonObject.has("userDetails"))
                        usersTable.addNewUser(jsonObject.optJSONObject("userDetails"),isGlobal);
                }

                if(null!=HandlerHolder.newmessageUiHandler)
                    HandlerHolder.newmessageUiHandler.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
                if(null!=HandlerHolder.conversationHandler)
                    HandlerHolder.conversationHandler.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
            }


            if(null!=HandlerHolder.reqSendHandler)
                HandlerHolder.reqSendHandler.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.reqReceiveHandler)
                HandlerHolder.reqReceiveHandler.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetais)
                HandlerHolder.gUserDetais.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetaisInfo)
                HandlerHolder.gUserDetaisInfo.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserListPage)
                HandlerHolder.gUserListPage.obtainMessage(-2,(JSONObject) args[0]).sendToTarget();
        }
    };

    Emitter.Listener updateUnitUserAuthorization = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            if(null==usersTable) {
                usersTable=UsersTable.getInstance(AppSocket.this.getApplicationContext());
            }

            if(jsonObject.has("data"))
            {

                int isGlobal=jsonObject.optJSONObject("data").optInt("status");
                if(isGlobal!=1) {
                    isGlobal=0;
                }

                // Same key resolution as in newUserRequestAuthorization.
                String key = jsonObject.optString("user_id");
                if(key.equals(loginUserID)) {

                    key=jsonObject.optJSONObject("data").optString("user_id");
                }
                if(key.equals(loginUserID) && jsonObject.has("userDetails")) {

                    key=jsonObject.optJSONObject("userDetails").optString("user_id");
                }else if(key.equals(loginUserID) && jsonObject.has("data"))
                {
                    key=jsonObject.optJSONObject("data").optString("requested_by");

                }

                if(usersTable.isUserExists(key)){

                    // A user in the logged-in user's own unit is stored as not global, whatever
                    // status the server sent. This only applies to existing users; a new user
                    // added below keeps the server status.
                    int loginUserUnitId=usersTable.getTheUnitId(loginUserID);
                    if(jsonObject.has("userDetails")) {
                        if(loginUserUnitId==jsonObject.optJSONObject("userDetails").optInt("unit_id")) {
                            isGlobal=0;
                        }

                    }

                    usersTable.updateTheUserGlobalStatus(isGlobal,key);
                }
                else {
                    if(jsonObject.has("userDetails"))
                        usersTable.addNewUser(jsonObject.optJSONObject("userDetails"),isGlobal);
                }


                try {
                    // Writes the adjusted 0/1 status back into the payload before dispatch.
                    // jsonObject and args[0] are the same object, so every handler below also sees
                    // the adjusted status, including those sent args[0] with -1. A failure is
                    // logged and dispatch continues with the payload as it was.
                    jsonObject.optJSONObject("data").put("status",isGlobal);

                }catch (Exception e) {
                    e.printStackTrace();
                }

                if(null!=HandlerHolder.newmessageUiHandler)
                    HandlerHolder.newmessageUiHandler.obtainMessage(-1,jsonObject).sendToTarget();
                if(null!=HandlerHolder.conversationHandler)
                    HandlerHolder.conversationHandler.obtainMessage(-1,jsonObject).sendToTarget();
            }


            if(null!=HandlerHolder.reqSendHandler)
                HandlerHolder.reqSendHandler.obtainMessage(-1,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.reqReceiveHandler)
                HandlerHolder.reqReceiveHandler.obtainMessage(-1,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetais)
                HandlerHolder.gUserDetais.obtainMessage(-1,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserDetaisInfo)
                HandlerHolder.gUserDetaisInfo.obtainMessage(-1,(JSONObject) args[0]).sendToTarget();
            if(null!=HandlerHolder.gUserListPage)
                HandlerHolder.gUserListPage.obtainMessage(-1,(JSONObject) args[0]).sendToTarget();
        }
    };


    Emitter.Listener call_signal = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            try {
                // Reparses the string form of args[0], so callerView gets a new object. Text that
                // is not JSON ends in the catch and nothing is sent.
                final JSONObject jsonObject = new JSONObject(args[0].toString());
                if(null==HandlerHolder.callerView) {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try{
                                // If no call screen has registered callerView yet, this waits 500
                                // ms off the socket thread, then once more for another 500 ms. A
                                // signal that still finds no callerView after about one second is
                                // dropped.
                                Thread.sleep(500);
                                if(null!=HandlerHolder.callerView) {
                                    HandlerHolder.callerView.obtainMessage(1177,jsonObject).sendToTarget();
                                }else {
                                    Thread.sleep(500);
                                    if(null!=HandlerHolder.callerView) {
                                        HandlerHolder.callerView.obtainMessage(1177,jsonObject).sendToTarget();
                                    }
                                }

                            }catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                }else {
                    if(null!=HandlerHolder.callerView)
                    HandlerHolder.callerView.obtainMessage(1177,jsonObject).sendToTarget();

                }


            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener unauthorized = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Shared and database data are cleared on every unauthorized event. The toast only
            // shows while the app is in the foreground.
            clearSharedDataAndDbData();
            if(Helper.getInstance().isAppForground(getApplicationContext())) {
                showToast(AppSocket.this.getApplicationContext().getString(R.string.UnAuthorized));

            }


        }
    };

    Emitter.Listener stopJointlyCode = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Call-control events (150, 147, 146, 143) are only forwarded during a call and are
            // dropped otherwise.
            if (Helper.isInCall) {
                if (null != HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(150, args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener hostMuteAudio = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (Helper.isInCall) {
                if (null != HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(147, args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener hostMuteVideo = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            if (Helper.isInCall) {
                if (null != HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(146, args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener callParticipantStatusUpdate = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if (Helper.isInCall) {
                if (null != HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(143, args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener joinCallPermission = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Outside a call this payload carries the join permission result. Inside a call it
            // goes to the call screen as 141.
            if (!Helper.isInCall) {
                if (null != args[0]) {
                    if (null != eventHandler) {


                        JSONObject initaitorObject = (JSONObject) args[0];
                        JSONObject initialData = initaitorObject.optJSONObject("call_data");
                        if (null != initaitorObject && initaitorObject.optInt("permission") == 1) {
                            try {

                                // Moves the call_data fields to the top level and sets join_call
                                // to 1, so the result takes the same 600001 path as a new incoming
                                // call. Any exception in this block is logged and nothing is sent.
                                initaitorObject.put("initiator_id", initialData.optString("initiator_id"));
                                initaitorObject.put("participants", initialData.optJSONObject("participants_data"));
                                initaitorObject.put("time", initialData.optString("time"));
                                initaitorObject.put("call_type", initialData.optInt("call_type"));
                                initaitorObject.put("call_id", initialData.optString("call_id"));
                                initaitorObject.put("workspace_id", initialData.optString("initiator_workspace_id"));
                                initaitorObject.put("join_call", 1);
                                initaitorObject.remove("call_data");
                                // While a call preview is open, the pending join-call message is
                                // marked ended and the preview gets the call. Otherwise
                                // eventHandler handles it.
                                if (Helper.iscallPreview && null != HandlerHolder.callPreview) {
                                    if (null != Helper.joincallMessageID) {
                                        // put changes the shared Helper.joincallMessageID, so the
                                        // stored row and both UI messages carry call_ended = 1.
                                        Helper.joincallMessageID.put("call_ended", 1);
                                        conversationTable.updateTheMissedCallMessage(loginUserID, Helper.joincallMessageID, Helper.joincallMessageID.optString("message_id"));
                                        if (null != HandlerHolder.conversationHandler)
                                            HandlerHolder.conversationHandler.obtainMessage(1112, Helper.joincallMessageID).sendToTarget();
                                        if (null != HandlerHolder.newmessageUiHandler)
                                            HandlerHolder.newmessageUiHandler.obtainMessage(79, Helper.joincallMessageID).sendToTarget();

                                    }

                                    HandlerHolder.callPreview.obtainMessage(600001, initaitorObject).sendToTarget();
                                } else {
                                    eventHandler.obtainMessage(600001, initaitorObject).sendToTarget();
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // For any permission other than 1, including a missing one, the
                                // pending join-call message is marked ended and an open preview is
                                // closed with 5.
                                if (null != Helper.joincallMessageID) {
                                    Helper.joincallMessageID.put("call_ended", 1);
                                    conversationTable.updateTheMissedCallMessage(loginUserID, Helper.joincallMessageID, Helper.joincallMessageID.optString("message_id"));
                                    if (null != HandlerHolder.conversationHandler)
                                        HandlerHolder.conversationHandler.obtainMessage(1112, Helper.joincallMessageID).sendToTarget();
                                    if (null != HandlerHolder.newmessageUiHandler)
                                        HandlerHolder.newmessageUiHandler.obtainMessage(79, Helper.joincallMessageID).sendToTarget();

                                }

                                if (Helper.iscallPreview && null != HandlerHolder.callPreview) {
                                    HandlerHolder.callPreview.obtainMessage(5).sendToTarget();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }
            }else {
                if (Helper.isInCall) {
                    if (null != HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(141, args[0]).sendToTarget();
                    }
                }
            }
        }
    };


    Emitter.Listener requestJoinCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            // Join requests reach the call screen only during a call.
            if(Helper.isInCall) {
                if(null!=HandlerHolder.callerView) {
                    HandlerHolder.callerView.obtainMessage(140,args[0]).sendToTarget();
                }
            }

        }
    };

    Emitter.Listener leaveCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {

                    if(null!=args) {
                        if(null!=args[0]) {
                            if(null!=HandlerHolder.callerView) {
                               // Leave events go to the call screen whenever it is registered,
                               // whether or not a call is in progress.
                               HandlerHolder.callerView.obtainMessage(148,args[0]).sendToTarget();
                            }

                        }



                    }
                }
            }
        }
    };


    Emitter.Listener callUserVideoStatusUpdated = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

           if(null!=args) {
               if(null!=args[0]) {
                   // Video status changes go to both the preview and the call screen, whichever
                   // are present.
                   if(Helper.iscallPreview && null!=HandlerHolder.callPreview) {
                       HandlerHolder.callPreview.obtainMessage(135,args[0]).sendToTarget();
                   }
                   if (null != HandlerHolder.callerView) {
                       HandlerHolder.callerView.obtainMessage(135, args[0]).sendToTarget();

                   }


               }



           }
        }
    };


    Emitter.Listener callUpdatedHostUpdated = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {

                    if(Helper.isInCall) {
                        if(null!=HandlerHolder.callerView) {
                            HandlerHolder.callerView.obtainMessage(145,args[0]).sendToTarget();
                        }
                    }


                }



            }

        }
    };

    Emitter.Listener callNewParicipants = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {


                    // During a call, new participants go to the call screen. Otherwise they go to
                    // the preview handler if it is registered, without checking iscallPreview.
                    if(Helper.isInCall && null!=HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(137,args[0]).sendToTarget();
                    }else {

                        if(null!=HandlerHolder.callPreview)
                        HandlerHolder.callPreview.obtainMessage(137,args[0]).sendToTarget();
                    }


                }



            }

        }
    };

    Emitter.Listener callRemoveUser = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {


            JSONObject couserRemvoeObject= (JSONObject) args[0];


            // This only applies when the removed user is the logged-in user. It drops the call
            // notification (API 23+), closes any video or call preview, sends 600003 to
            // eventHandler, and marks the missed-call message ended. With no pending message, the
            // conversation screen gets 1167 instead.
            if(loginUserID.equals(couserRemvoeObject.optString("user_id"))) {
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    Helper.getInstance().removeCallNotification(AppSocket.this.getApplicationContext(),String.valueOf(311212),"troopmessengercall");
                }

                if(Helper.isInVideoPreview && null!=HandlerHolder.videoCallViewer)
                    HandlerHolder.videoCallViewer.obtainMessage(5).sendToTarget();
                if(Helper.iscallPreview && null!=HandlerHolder.callPreview)
                    HandlerHolder.callPreview.obtainMessage(5).sendToTarget();

                if(null!=eventHandler) {

                    eventHandler.obtainMessage(600003).sendToTarget();

                }


                //update missed call message
                try{

                    if(null!=Helper.joincallMessageID) {
                        Helper.joincallMessageID.put("call_ended",1);
                        conversationTable.updateTheMissedCallMessage(loginUserID,Helper.joincallMessageID,Helper.joincallMessageID.optString("message_id"));
                        if(null!=HandlerHolder.conversationHandler)
                            HandlerHolder.conversationHandler.obtainMessage(1112,Helper.joincallMessageID).sendToTarget();
                        if(null!=HandlerHolder.newmessageUiHandler)
                            HandlerHolder.newmessageUiHandler.obtainMessage(79,Helper.joincallMessageID).sendToTarget();

                    }else {
                        if(null!=HandlerHolder.conversationHandler)
                            HandlerHolder.conversationHandler.obtainMessage(1167).sendToTarget();
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Every removal, including of other participants, is also forwarded as 139. It goes to
            // the call screen during a call, otherwise to an open preview.
            if(null!=args) {
                if(null!=args[0]) {

                    if(Helper.isInCall && null!=HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(139,args[0]).sendToTarget();
                    }else {
                        if(Helper.iscallPreview && null!=HandlerHolder.callPreview) {
                            HandlerHolder.callPreview.obtainMessage(139,args[0]).sendToTarget();
                        }

                    }
                }
            }
        }
    };

    Emitter.Listener callMuteRequest = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {

                    if(Helper.isInCall && null!=HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(144,args[0]).sendToTarget();
                    }
                }
            }

        }
    };

    Emitter.Listener callStreamRequest = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args) {
                if(null!=args[0]) {

                    // Stream requests are forwarded without the in-call check that callMuteRequest
                    // uses.
                    if(null!=HandlerHolder.callerView) {
                        HandlerHolder.callerView.obtainMessage(136,args[0]).sendToTarget();
                    }
                }
            }

        }
    };


    Emitter.Listener callRequest = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args[0]) {
                if(null!=eventHandler) {
                    // Incoming call requests are ignored while in a call or while a call preview
                    // is showing. initiateCall below forwards without these checks.
                    if(!Helper.isInCall) {
                        if(!Helper.iscallPreview) {
                            JSONObject initaitorObject= (JSONObject) args[0];

                            eventHandler.obtainMessage(600001,initaitorObject).sendToTarget();
                        }
                    }
                }
            }

        }
    };

    Emitter.Listener initiateCall = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args[0]) {
                if(null!=eventHandler) {

                        JSONObject initaitorObject= (JSONObject) args[0];

                        eventHandler.obtainMessage(600001,initaitorObject).sendToTarget();



                }
            }

        }
    };


    Emitter.Listener callPermission = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {

            if(null!=args[0]) {



                JSONObject permissionObject= (JSONObject) args[0];
                try {
                    // On Android O and later, a showing call notification is removed first. A
                    // failure there does not stop the permission handling.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                        if(Helper.isCallNotification) {

                            Helper.getInstance().removeCallNotification(getApplicationContext(),String.valueOf(311212),"troopmessengercall");
                        }
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                if(Helper.iscallPreview) {
                    if(null!=HandlerHolder.callPreview) {

                        // 0 means rejected, 1 accepted, 2 busy; any other value is ignored. A
                        // missing permission reads as 0 and is treated as a rejection. This only
                        // runs while a call preview is open.
                        switch (permissionObject.optInt("permission")) {
                            case 0:
                                showToast("User Rejected Call");
                                HandlerHolder.callPreview.obtainMessage(6,permissionObject).sendToTarget();
                                break;
                            case 1:
                                HandlerHolder.callPreview.obtainMessage(7,permissionObject).sendToTarget();

                                break;
                            case 2:
                                showToast("User Busy");
                                HandlerHolder.callPreview.obtainMessage(3,permissionObject).sendToTarget();
                                break;
                        }


                    }
                }
            }
        }
    };


}
