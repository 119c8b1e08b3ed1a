package com.torviro.troopim.socket;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.NewCall.NewCallService;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import io.socket.emitter.Emitter;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Socket event listeners that update the local database and notify the UI handlers.
public class AppSocket extends Application implements  Application.ActivityLifecycleCallbacks  {


    UsersTable usersTable;
    public static  Context context;
    public static SharedPreferences sharedPreferences;

    /**
     * General UI handler for end-call and placeholder-deleted events. It may be null, and every
     * send checks for that first.
     */
    public static Handler eventHandler;

    /**
     * Last value received from the unit request count event. The new message handler is signalled
     * after it changes.
     */
    public static int unitCount = 0;
    /**
     * Shared by all listeners. The deck listeners create it when null; the others use it as is.
     */
    public static ConversationTable conversationTable;
   /**
    * Passed as the user id when the missed call message is updated. It starts out empty.
    */
   public static String loginUserID = "";


    Emitter.Listener endCallStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall){
                if (HandlerHolder.callerView != null) {
                    // The whole argument array is forwarded here, while the other call listeners
                    // send only args[0].
                    HandlerHolder.callerView.obtainMessage(600006, args).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener endCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                // Ignore end events that belong to a different call
                if (NewCallService.CALL_ID != null && !NewCallService.CALL_ID.trim().isEmpty() && !NewCallService.CALL_ID.trim().equals("")) {
                    if (!((JSONObject) args[0]).optString("call_id").equals(NewCallService.CALL_ID)) {
                        return;
                    }
                }
                // Reached when the stored call id is blank or matches the event's call_id. With no
                // stored call id, every end event is handled.
                if (HandlerHolder.floatinservice!=null){
                    HandlerHolder.floatinservice.obtainMessage(1).sendToTarget();
                }
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O && Helper.isCallNotification) {

                    // Notification removal happens only on API 26+ and only while the call
                    // notification flag is set.
                    Helper.getInstance().removeCallNotification(getApplicationContext(),
                            String.valueOf(311212),
                            "troopmessengercall");
                }
            }catch (Exception e){
                e.printStackTrace();
            }

            // Only one UI target is told the call ended: the preview first, then the in-call view,
            // and otherwise the general event handler.
            if (Helper.iscallPreview && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(1).sendToTarget();
            } else if (Helper.isInCall && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(1).sendToTarget();
            }
            else {
                // The general handler is only notified when the event carries a payload.
                if (args[0] != null) {
                    if (eventHandler != null) {
                        eventHandler.obtainMessage(600003).sendToTarget();
                    }
                }
            }

            // This runs on every end event that passed the call id filter, independent of which UI
            // target was notified above.
            try {
                if (Helper.joincallMessageID != null) {
                    // The flag is set on the shared object before it is stored, so the database
                    // row and both handlers see the same ended state.
                    Helper.joincallMessageID.put("call_ended", 1);
                    conversationTable.
                            updateTheMissedCallMessage(loginUserID,
                                    Helper.joincallMessageID, Helper.joincallMessageID.optString("message_id"));
                    if (HandlerHolder.conversationHandler != null) {
                        HandlerHolder.conversationHandler.obtainMessage(1112, Helper.joincallMessageID).sendToTarget();
                    }
                    if (HandlerHolder.newmessageUiHandler != null) {
                        HandlerHolder.newmessageUiHandler.obtainMessage(79, Helper.joincallMessageID).sendToTarget();
                    }
                }
                else {
                    // Without a pending join-call message, the conversation screen still gets a
                    // separate signal.
                    if (HandlerHolder.conversationHandler != null){
                        HandlerHolder.conversationHandler.obtainMessage(1167).sendToTarget();
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener reqestStream = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
                if (Helper.isInCall) {
                    if (args[0] != null) {
                        if (HandlerHolder.callerView != null) {
                            JSONObject object = (JSONObject) args[0];
                            HandlerHolder.callerView.obtainMessage(600004, object).sendToTarget();
                        }
                    }
                }
        }
    };
    Emitter.Listener streamPermission = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

                if (Helper.isInCall) {
                    if (HandlerHolder.floatinservice!=null){
                        HandlerHolder.floatinservice.obtainMessage(1).sendToTarget();
                    }
                    JSONObject object = (JSONObject) args[0];
                    // A permission of 0 is treated as a rejection. Any call_type other than 1 to 3
                    // keeps the generic message.
                    if (object.optInt("permission") == 0) {
                        String message = "User Rejected Call";

                        switch (object.optInt("call_type")) {
                            case 1:
                                message = "User rejected screen share request";
                                break;
                            case 2:
                                message = "User rejected video request";
                                break;
                            case 3:
                                message = "User rejected audio request";

                                break;
                        }
                        showToast(message);
                    }
                    if (Helper.isInCall) {
                        if (args[0] != null) {
                            if (HandlerHolder.callerView != null) {
                                HandlerHolder.callerView.obtainMessage(131, object).sendToTarget();
                            }
                        }
                    }
                }
        }
    };

    Emitter.Listener joincall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if (Helper.isInCall) {
                if (HandlerHolder.callerView != null) {
                    HandlerHolder.callerView.obtainMessage(11, args[0]).sendToTarget();
                }
            }
        }
    };
    Emitter.Listener muteAudioCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
                if (Helper.isInCall) {
                    if (HandlerHolder.callerView != null) {
                        HandlerHolder.callerView.obtainMessage(122, args[0]).sendToTarget();
                    }
                }
        }
    };
    Emitter.Listener muteVideoCall = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

                if (Helper.isInCall) {
                    if (HandlerHolder.callerView != null) {
                        HandlerHolder.callerView.obtainMessage(125, args[0]).sendToTarget();
                    }
                }
        }
    };



    Emitter.Listener message_edit = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject object = (JSONObject) args[0];
                // Message type 26 is stored through the code snippet update and keeps the incoming
                // message text. Every other type is replaced by the text the table returns.
                if (object.optInt("message_type")==26){
                    conversationTable.updateTheEditMessageCodeSnippet(object,object.optString("message_id"),
                                    object.optString("message"),object.optInt("is_edited"),object.optString("edited_at")
                                    , object.optInt("message_type"), object.optString("attachment"), object.optString("sender_id"),
                            object.optString("receiver_id"));

                }
                else {
                    String editedTextMessage = conversationTable.updateTheEditMessageWithMessageId(object,object.optString("message_id")
                            ,object.optString("message"),object.optInt("is_edited"),object.optString("edited_at"), object.optInt("message_type"));
                    // Replacing the text on the shared object means the reply update and every
                    // handler below receive the stored form, not the raw payload.
                    object.put("message",editedTextMessage);
                }
                // Runs for both branches, so replies quoting this message are refreshed whichever
                // update stored it.
                conversationTable.updateTheReplyMessage( object.optString("message_id"),
                        object.optString("message"),object.optInt("message_type"));

                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(1151, object).sendToTarget();
                }


                if (HandlerHolder.trumpetService != null) {
                    // args[0] is the same object that was modified above, so the service sees the
                    // replaced message text.
                    HandlerHolder.trumpetService.obtainMessage(5, args[0]).sendToTarget();
                }else {
                    // With no trumpet service running, the same update is applied directly.
                    updateTheTrumpetMessage(5, (JSONObject) args[0]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    Emitter.Listener respondLater = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject object = (JSONObject) args[0];
                // The incoming workspace_id is replaced through the helper before the handler sees
                // the object.
                object.put("workspace_id",Helper.getInstance().getTheWorkspaceid(getApplicationContext(),object.optString("workspace_id")));
                conversationTable.updateTheFlagOrRespondLaterinMessage( object.optString("message_id"),
                                    object.optInt("is_respond_later"),2);
                if (HandlerHolder.mainActivityUiHandler != null) {

                    HandlerHolder.mainActivityUiHandler.obtainMessage(1150, object).sendToTarget();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };


    Emitter.Listener archivedMessages = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            if(args[0] != null){
                // The cast is only attempted once args[0] is known to be non-null.
                JSONObject jsonData = (JSONObject) args[0];
                if (jsonData != null){
                        conversationTable.updateUserOrGroupAllCounts(jsonData);
                }
            }
        }
    };

    Emitter.Listener unitReqCount = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            Integer unitMessages = (Integer) args[0];
            // The count is stored in the shared static before the handler is signalled, so the
            // handler reads the new value.
            unitCount = unitMessages;
            if (HandlerHolder.newmessageUiHandler!=null){
                HandlerHolder.newmessageUiHandler.obtainMessage(1180).sendToTarget();
            }
        }
    };

    Emitter.Listener mfaKeySet = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject)args[0];
            // A payload without "pin" leaves any previously saved PIN unchanged.
            if (object.has("pin")){
                sharedPreferences.edit().putString("MFA_PIN",object.optString("pin")).apply();
            }
        }
    };

    Emitter.Listener userkey = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            String publickey = jsonObject.optString("public_key");
            final String user_id = jsonObject.optString("user_id");

            // The users table is fetched lazily on the first key event and then reused.
            if (usersTable == null){
                usersTable = UsersTable.getInstance(getApplicationContext());
            }
            // The public key is stored before the resend starts, so the unsent messages for this
            // user can use it.
            usersTable.updatePublicKey(publickey,user_id,1);


            // Resending happens on its own thread so the socket callback returns at once. user_id
            // is final so the Runnable can capture it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    checkAndSentTheUserUnsentMessages(user_id);
                }
            }).start();


        }
    };

    Emitter.Listener groupkey = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject object = (JSONObject) args[0];
            String group_id = object.optString("group_id");
            String pKey = object.optString("p_key");
            String publicKey = object.optString("public_key");
            String groupAdmin = object.optString("group_admin");

            // Decryption uses the private key saved at login. If no key is saved, an empty string
            // is passed.
            String FRPrivateKey = sharedPreferences.getString("TMLOGIN_USERPRKEY","");
            String decryptedKey = Helper.getInstance().cryptLibDecryptMessage(pKey,FRPrivateKey,
                    1,groupAdmin,
                    0,
                    "120");


            GroupsTable groupsTable = GroupsTable.getInstance(context);
            // The decrypted key and the public key are stored together against the group id.
            groupsTable.updateTheGroupKeys(decryptedKey,publicKey,group_id);

        }
    };

    // Clears local data when the device clock differs too much from the server time
    Emitter.Listener serverTime = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            try {
                JSONObject jsonObject = (JSONObject) args[0];
                // Current device time is formatted here, then converted by the helper and parsed
                // back into a Date so it can be compared with the server's "time" field.
                String timeInindia = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
                String localTimeinindia = Helper.getInstance().localTimeToIndiaTime(timeInindia);
                Date currentdate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(jsonObject.optString("time"));
                Date localtime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(localTimeinindia);
                // Both dates are parsed with the same pattern in the device's default time zone,
                // so only the helper's conversion separates them; any parse failure is caught
                // below and skips the check entirely.
                if (Helper.getInstance().checkTheTimeForDifference5mins(currentdate,localtime)){
                    showToast("Difference in DateTime setting is detected. Please re-adjust device DateTime setting and try again.");
                    // Runs after the toast is queued. Local preferences and database contents are
                    // wiped whenever the helper reports the difference.
                    clearSharedDataAndDbData();

                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
    };

    Emitter.Listener attachmentPlaceHolderDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {
            JSONObject jsonObject = (JSONObject) args[0];
            JSONArray messageids = jsonObject.optJSONArray("message_id");
            // Every listed message id gets status 0 in one call.
            conversationTable.updateTheMessageStatus(messageids,0);

            if (eventHandler!=null){
                eventHandler.obtainMessage(100006,args[0]).sendToTarget();

            }
        }
    };


    Emitter.Listener myDecekFileUpload = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!=null){
                if(args[0] != null){
                    // The shared conversation table is created on demand here, because this event
                    // can arrive before it has been set.
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    try {
                        // Marked as synced before insertion, so the stored row carries is_sync =
                        // 1.
                        jsonData.put("is_sync",1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    conversationTable.addRecord(jsonData);

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(2013,jsonData).sendToTarget();
                    }
                }
            }
        }
    };

    Emitter.Listener myDecekNewFolderCreated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    conversationTable.createDirectory(jsonData);
                    // A new folder is reported to the deck fragment only, while a new subfolder
                    // goes to the folder files view.
                    if (HandlerHolder.tmDeckFragment != null) {
                        HandlerHolder.tmDeckFragment.obtainMessage(2001,jsonData).sendToTarget();
                    }

                }
            }
        }
    };

    Emitter.Listener myDecekSubFolderCreated = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!=null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    conversationTable.createDirectory(jsonData);
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(2002,jsonData).sendToTarget();
                    }

                }
            }
        }
    };



    Emitter.Listener myDecekFoldersDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    JSONArray folderIds = jsonData.optJSONArray("folder_id");
                    // Stripping every bracket turns the JSON array into a comma list. For example,
                    // [12,34] becomes "12,34" and ["a","b"] becomes "\"a\",\"b\"" with the quotes
                    // kept.
                    String finalFolderiSs = folderIds.toString().replace("[","");
                    finalFolderiSs = finalFolderiSs.replace("]","");

                    JSONArray rootfolders = jsonData.optJSONArray("root_folder_id");
                    String finalRootfolderIds = rootfolders.toString().replace("[","");
                    finalRootfolderIds = finalRootfolderIds.replace("]","");

                    // The folder list and root folder list are both passed in that comma form.
                    conversationTable.deleteTheFolderINLocal(finalFolderiSs,finalRootfolderIds);
                    if (HandlerHolder.tmDeckFragment != null) {
                        // Every open deck view gets the same code 2003 with the same payload.
                        HandlerHolder.tmDeckFragment.obtainMessage(2003,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(2003,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderinfoHandler != null) {
                        HandlerHolder.folderinfoHandler.obtainMessage(2003,jsonData).sendToTarget();
                    }

                    if (HandlerHolder.folderDeckCommentHandler!= null){
                        HandlerHolder.folderDeckCommentHandler.obtainMessage(2003,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.filedeckInfoHanlder != null) {
                        HandlerHolder.filedeckInfoHanlder.obtainMessage(2003,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderdeckInfoHanlder != null) {
                        HandlerHolder.folderdeckInfoHanlder.obtainMessage(2003,jsonData).sendToTarget();
                    }


                }
            }
        }
    };

    Emitter.Listener myDecekFolderNameEdited = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    conversationTable.updateTheMydeckFolderName(jsonData);
                    if (HandlerHolder.tmDeckFragment != null) {
                        HandlerHolder.tmDeckFragment.obtainMessage(2004,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(2004,jsonData).sendToTarget();
                    }

                    if (HandlerHolder.folderinfoHandler != null) {
                        HandlerHolder.folderinfoHandler.obtainMessage(2004,jsonData).sendToTarget();
                    }

                    if (HandlerHolder.folderdeckInfoHanlder != null) {
                        HandlerHolder.folderdeckInfoHanlder.obtainMessage(2004,jsonData).sendToTarget();
                    }

                }
            }
        }
    };

    Emitter.Listener myDecekNewFolderComment = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    // Comment, user and folder ids are read as ints. A missing key yields 0.
                    conversationTable.addFolderComment(jsonData.optInt("comment_id"),jsonData.optInt("user_id"),
                            jsonData.optInt("folder_id"),jsonData.optString("comment"),jsonData.optString("time"));

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(2005,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderDeckCommentHandler!= null){
                        HandlerHolder.folderDeckCommentHandler.obtainMessage(2005,jsonData).sendToTarget();
                    }
                }

            }
        }
    };


    Emitter.Listener myDecekFolderTagAdded = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    JSONArray tagjsonArray = new JSONArray();
                        // Tags arrive as a string. They are parsed into an array and written back,
                        // so the table and both handlers receive an array.
                        JSONArray tagjsonArrays = Helper.stringToJsonArray(jsonData.optString("tags"));
                        try {
                            jsonData.put("tags",tagjsonArrays);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    // The parsed array is read back from the object, so a failed put leaves the
                    // original string value in place.
                    conversationTable.addorupdateTheMydeckFolderTag(jsonData.optInt("folder_id"),jsonData.optJSONArray("tags"));

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(2006,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderDeckCommentHandler!= null){
                        HandlerHolder.folderDeckCommentHandler.obtainMessage(2006,jsonData).sendToTarget();
                    }
                }

            }
        }
    };

    Emitter.Listener myDecekFolderTagRemoved = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    JSONArray  removetagList = new JSONArray();
                        // The single removed tag is wrapped in a one-element array and passed to
                        // the same add-or-update method used when tags are added.
                        removetagList.put(jsonData.optString("tag"));
                    conversationTable.addorupdateTheMydeckFolderTag(jsonData.optInt("folder_id"),removetagList);

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(2007,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.folderDeckCommentHandler!= null){
                        HandlerHolder.folderDeckCommentHandler.obtainMessage(2007,jsonData).sendToTarget();
                    }
                }

            }
        }
    };

    Emitter.Listener myDecekFileNameEdited = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    conversationTable.updateTheMydeckFileName(jsonData);
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(2008,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.fileinfoHandler != null) {
                        HandlerHolder.fileinfoHandler.obtainMessage(2008,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.filedeckInfoHanlder != null) {
                        HandlerHolder.filedeckInfoHanlder.obtainMessage(2008,jsonData).sendToTarget();
                    }

                }
            }
        }
    };

    Emitter.Listener myDecekFilesDeleted = new Emitter.Listener() {
        @Override
        public void call(Object... args) {

            if (args!= null){
                if(args[0] != null){
                    if (conversationTable == null){
                        conversationTable = ConversationTable.getInstance(getApplicationContext());
                    }
                    JSONObject jsonData = (JSONObject) args[0];
                    JSONArray fileIdsjsonArray = jsonData.optJSONArray("file_id");
                    // Same bracket stripping as for folders. For example, [5,9] becomes "5,9"
                    // before deleteFiles receives it.
                    String finalList = fileIdsjsonArray.toString().replace("[","");
                    finalList = finalList.replace("]","");

                    conversationTable.deleteFiles(finalList);

                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(2009,jsonData).sendToTarget();
                    }

                    if (HandlerHolder.fileDeckCommentHandler != null) {
                        HandlerHolder.fileDeckCommentHandler.obtainMessage(2009,jsonData).sendToTarget();
                    }
                    if (HandlerHolder.filedeckInfoHanlder != null) {
                        HandlerHolder.filedeckInfoHanlder.obtainMessage(2009,jsonData).sendToTarget();
                    }

                }
            }
        }
    };

}
