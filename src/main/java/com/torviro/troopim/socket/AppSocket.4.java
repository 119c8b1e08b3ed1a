package com.torviro.troopim.socket;
import android.app.Application;
import android.os.Handler;
import android.os.SystemClock;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.PlanTable;
import io.socket.emitter.Emitter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppSocket extends Application implements Application.ActivityLifecycleCallbacks{
    public static Handler eventHandler, applicationHandler;
    public static ConversationTable conversationTable;
    public static int SOCKET_OPENED_ACTIVITY = 0;
    public static boolean planLimitExceeded = false;
    public static String loginUserID = "";
    PermissionTable permissionTable;
    PlanTable planTable;
    Emitter.Listener myDecekNewFileComment = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args!=null&&args[0]!=null) {
               if(conversationTable==null) {
                   conversationTable = ConversationTable.getInstance(getApplicationContext());
               }
                JSONObject object =(JSONObject) args[0];
               conversationTable.addFileComment(object.optInt("comment_id"),object.optInt("user_id"),object.optInt("file_id"),object.optString("comment"),object.optString("time"));
                if(HandlerHolder.mydeckFolderFiles!=null) {
                    HandlerHolder.mydeckFolderFiles.obtainMessage(2010,object).sendToTarget();
                }

                if(HandlerHolder.fileDeckCommentHandler!=null) {
                    HandlerHolder.fileDeckCommentHandler.obtainMessage(2010,object).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener myDecekFileTagAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args!=null&&args[0]!=null) {
               if(conversationTable==null) {
                   conversationTable = ConversationTable.getInstance(getApplicationContext());
               }
                JSONObject object =(JSONObject) args[0];
                JSONArray tags =new JSONArray();
                tags = Helper.stringToJsonArray(object.optString("tags"));
                try {
                    object.put("tags",tags);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
               conversationTable.addorupdateTheMydeckTag(object.optInt("file_id"),tags);
                if(HandlerHolder.mydeckFolderFiles!=null) {
                    HandlerHolder.mydeckFolderFiles.obtainMessage(2011,object).sendToTarget();
                }
                if(HandlerHolder.fileDeckCommentHandler!=null) {
                    HandlerHolder.fileDeckCommentHandler.obtainMessage(2011,object).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener myDecekFileTagRemoved = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args!=null&&args[0]!=null) {
                if(conversationTable==null) {
                    conversationTable = ConversationTable.getInstance(getApplicationContext());
                }
                JSONObject object =(JSONObject) args[0];
                JSONArray tags =new JSONArray();
                   tags.put(object.optString("tag"));
                   conversationTable.addorupdateTheMydeckTag(object.optInt("file_id"),tags);
                if(HandlerHolder.mydeckFolderFiles!=null) {
                    HandlerHolder.mydeckFolderFiles.obtainMessage(2012,object).sendToTarget();
                }
                if(HandlerHolder.fileDeckCommentHandler!=null) {
                    HandlerHolder.fileDeckCommentHandler.obtainMessage(2012,object).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener endScreenShare = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
           if(args!=null&&args[0]!=null) {
               if(HandlerHolder.callerView!=null) {
                   HandlerHolder.callerView.obtainMessage(138).sendToTarget();
               }
           }
        }
    };

    Emitter.Listener fileDeckTagRemoved = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject) args[0];

            conversationTable.removeTags(object.optString("tag"),object.optString("message_id"),"");
            if (HandlerHolder.fileDeckCommentHandler != null) {
                HandlerHolder.fileDeckCommentHandler.obtainMessage(122,args[0]).sendToTarget();
            }
            if (HandlerHolder.fileuserHandler != null) {
                HandlerHolder.fileuserHandler.obtainMessage(122,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener fileDeckTagUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject) args[0];

            conversationTable.addOrUpdateTag(Helper.stringToJsonArray(object.optString("tags")),object.optString("message_id"),loginUserID);
            if (HandlerHolder.fileDeckCommentHandler != null) {
                HandlerHolder.fileDeckCommentHandler.obtainMessage(121,args[0]).sendToTarget();
            }
            if (HandlerHolder.fileuserHandler != null) {
                HandlerHolder.fileuserHandler.obtainMessage(121,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener fileDeckNewComment = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject) args[0];
            conversationTable.addTheCommentToDB(object);
            if (HandlerHolder.fileDeckCommentHandler != null) {
                HandlerHolder.fileDeckCommentHandler.obtainMessage(123,args[0]).sendToTarget();
            }
            if (HandlerHolder.fileuserHandler != null) {
                HandlerHolder.fileuserHandler.obtainMessage(123,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener fileDeckFileNameEdited = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args[0]!=null) {
                JSONObject object = (JSONObject) args[0];
                if(object!=null) {
                    conversationTable.updateTheFileName(object.optString("filename"), object.optString("message_id"));
                    if(HandlerHolder.fileuserHandler!=null) {
                        HandlerHolder.fileuserHandler.obtainMessage(1173,args[0]).sendToTarget();
                    }
                    if(HandlerHolder.tmFileFragment!=null) {
                        HandlerHolder.tmFileFragment.obtainMessage(1173,args[0]).sendToTarget();
                    }
                    if(HandlerHolder.filedeckInfoHanlder!=null) {
                        HandlerHolder.filedeckInfoHanlder.obtainMessage(1173,args[0]).sendToTarget();
                    }
                }
            }
        }
    };
    Emitter.Listener flagmessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject object = (JSONObject) args[0];
                conversationTable.updateTheFlaginMessage(object.optString("message_id"),object.optInt("flag"));
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(1149,object).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener videoconferencepermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
        }
    };

    Emitter.Listener stopvideoconference = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener leavevideoconference = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener videoconferenceparticipantaccessupdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener videoconferencevideomuted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener videoconferenceaudiomuted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener videoconferenceupdatelead = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener addvideoconferenceusers = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener removevideoconferenceusers = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    Emitter.Listener licenseExpired = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            checkTheVideoOrScreenCall();
            clearData();
            if(Helper.getInstance().isAppForground(getApplicationContext())) {
                showToast(getApplicationContext().getString(R.string.license_expired));
            }
        }
    };



    Emitter.Listener globalconstantsUpdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
           try{
               new Thread(new Runnable() {
                   @Override
                   public void run() {
                       callGlobalConstantApi();
                   }
               }).start();
           }catch (Exception e){
               e.printStackTrace();
           }
        }
    };


    public long mLastTimecalled = 0;
    Emitter.Listener planError = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            // ignore plan errors arriving within one second of the previous one
            final long now = SystemClock.elapsedRealtime();
            if (now - mLastTimecalled < 1000) {
                return;
            }else {
                mLastTimecalled = SystemClock.elapsedRealtime();
                if (eventHandler != null) {
                    JSONObject object = (JSONObject) args[0];
                    if(object!=null&&object.optInt("errorCode")==26) {
                        planLimitExceeded = true;
                    }
                    if(object!=null&&object.optInt("silent")==0) {
                        showToast(object.optString("message"));
                    }
                    eventHandler.obtainMessage(115, object).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener readReceipt = new Emitter.Listener(){

        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    JSONObject object = (JSONObject) args[0];
                    updateReadReceiptItem(object);
                }
            }catch (Exception e){
            }
        }
    };
    Emitter.Listener servercheck = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

        }
    };

    public long mLastCalledTime = 0;

    boolean is_serverupdateCalled = false;

    Emitter.Listener isfavourite = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (eventHandler != null) {
                eventHandler.obtainMessage(111, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener ismuted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (eventHandler != null) {
                eventHandler.obtainMessage(112, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener userdataupdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(500001, args[0]).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener plnaExpired = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args[0]!=null){
                if(planTable==null) {
                    planTable =PlanTable.getInstance(getApplicationContext());
                }
                planTable.updatePlanFromSocket((JSONObject) args[0]);
                planLimitExceeded = false;
               checkPlanAndUpdateStatus((JSONObject)args[0]);}
        }
    };

    Emitter.Listener planupdate = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args[0]!=null){
                if(planTable==null) {
                    planTable =PlanTable.getInstance(getApplicationContext());
                }
                planTable.updatePlanFromSocket((JSONObject) args[0]);
                planLimitExceeded = false;
                checkPlanAndUpdateStatus((JSONObject)args[0]);}
        }
    };
    Emitter.Listener permissionUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){

                if(args[0]!=null) {
                    if(permissionTable==null) {
                        permissionTable =PermissionTable.getInstance(getApplicationContext());
                    }
                    permissionTable.updatePermissions((JSONObject) args[0]);
                }
                eventHandler.obtainMessage(400001, args[0]).sendToTarget();

                if(HandlerHolder.applicationHandler!=null){
                    HandlerHolder.applicationHandler.obtainMessage(20).sendToTarget();
                }
            }
        }
    };

    Emitter.Listener globalPermissionUpdated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                JSONObject object =(JSONObject) args[0];
                getThePermissions(1);
                eventHandler.obtainMessage(400002, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener orangememberAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(300001, args[0]).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener orangememberRemoved = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(300002, args[0]).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    Emitter.Listener initprivateChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(200001,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener privateChatpermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(200002,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener endprivateChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                try{
                    JSONObject object = (JSONObject) args[0];
                    endPrivateChat1(object);
                }catch (Exception e){
                    e.printStackTrace();
                }
                eventHandler.obtainMessage(200003,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener getAllBunrnoutList = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(200005,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener checkprivateChat = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(200004,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener initLocationTracking = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(105,args[0]).sendToTarget();
            }
        }
    };


    Emitter.Listener locationTrackingPermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(106,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener stopLocationTracking = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(107,args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener locationTrackingSignal = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){

                JSONObject jsonObject = (JSONObject)(args[0]);
                String data=jsonObject.optString("data");
                //the decryption key is built from the user IDs
                String key=loginUserID+jsonObject.optString("entity_id")+"1veVmXgJnbdfNdSszkZW8voer5v7ryiKbraDWKGOUeLo2muQqoZo+26T0w4sr1VEysDYPAO3j4KR7DX18";
                String decrypted_data=Helper.getInstance().cryptLibDecryptMessage(data,key,1,jsonObject.optString("entity_id"),0,"130");
                JSONObject  decrypted_jsonObject = Helper.stringToJsonObject(decrypted_data);
                try {
                    jsonObject.put("latitude", decrypted_jsonObject.optString("latitude"));
                    jsonObject.put("longitude", decrypted_jsonObject.optString("longitude"));
                }catch (Exception e){
                  e.printStackTrace();
                }
                updateUserLastKnownLocation(jsonObject);
                eventHandler.obtainMessage(109, args[0]).sendToTarget();
            }
        }
    };
    Emitter.Listener checkLocationTracking = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(108,args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener recallMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(100009, args[0]).sendToTarget();
            }
            if(HandlerHolder.fileuserHandler!=null){
                HandlerHolder.fileuserHandler.obtainMessage(100006, args[0]).sendToTarget();
            }
            if(HandlerHolder.filedeckInfoHanlder!=null){
                HandlerHolder.filedeckInfoHanlder.obtainMessage(100006, args[0]).sendToTarget();
            }
            if(HandlerHolder.fileViewrHandler!=null){
                HandlerHolder.fileViewrHandler.obtainMessage(100006, args[0]).sendToTarget();
            }
            if (AppSocket.SOCKET_OPENED_ACTIVITY == 14) {
                if (HandlerHolder.tmFileFragment != null) {
                    HandlerHolder.tmFileFragment.obtainMessage(1172).sendToTarget();
                }
            }
            if (HandlerHolder.trumpetService != null) {
                // send to TrumpetService
                HandlerHolder.trumpetService.obtainMessage(3, args[0]).sendToTarget();
            }else {
                updateTheTrumpetMessage(3,(JSONObject) args[0]);
            }
        }
    };
    Emitter.Listener deleteMessageOffline = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(100007, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener appversion_management = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(eventHandler!=null){
                eventHandler.obtainMessage(100008, args[0]).sendToTarget();
            }
        }
    };

    Emitter.Listener deleteMessage = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                if (eventHandler != null) {
                    eventHandler.obtainMessage(100006, args[0]).sendToTarget();
                }
                if (HandlerHolder.fileuserHandler != null) {
                    HandlerHolder.fileuserHandler.obtainMessage(100006, args[0]).sendToTarget();
                }
                if (HandlerHolder.filedeckInfoHanlder != null) {
                    HandlerHolder.filedeckInfoHanlder.obtainMessage(100006, args[0]).sendToTarget();
                }
                if (HandlerHolder.fileViewrHandler != null) {
                    HandlerHolder.fileViewrHandler.obtainMessage(100006, args[0]).sendToTarget();
                }
                if (AppSocket.SOCKET_OPENED_ACTIVITY == 14) {
                    if (HandlerHolder.tmFileFragment != null) {
                        HandlerHolder.tmFileFragment.obtainMessage(1172).sendToTarget();
                    }
                }
                if (HandlerHolder.trumpetService != null) {
                    // send to TrumpetService
                    HandlerHolder.trumpetService.obtainMessage(2, args[0]).sendToTarget();
                } else {
                    updateTheTrumpetMessage(3, (JSONObject) args[0]);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

}
