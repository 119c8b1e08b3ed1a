/*
 * Runs the same three offline syncs as ServiceOfflineMesssages, but as work queued through
 * JobIntentService. Callers queue an intent with enqueueWork, and onHandleWork goes on only when
 * both loginStatus and restoreStatus are true in preferences; there is no connectivity check here.
 * It then calls ServiceOfflineMesssages.runAndWait, which runs the message, file-deck and my-deck
 * runnables in parallel and waits for them. Each runnable requests changes since a locally stored
 * id or timestamp and passes the response to a method that writes it into ConversationTable, and
 * the message path also posts to handlers in HandlerHolder.
 */
package com.torviro.troopim.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.core.app.JobIntentService;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceOfflineMesssagesOreo extends JobIntentService {
    /**
     * Fixed job id passed on every enqueue; JobIntentService expects the same id for all work
     * queued to one service class.
     */
    public static final int JOB_ID = 466509;
    SharedPreferences sp;
    ConversationTable conversationTable;
    /**
     * Set on each message batch to whether the bulk restore path was taken.
     */
    boolean bulk = false;

    public static void enqueueWork(Context context, Intent work) {
        // Queues the intent for this class under JOB_ID; the work later arrives in onHandleWork on
        // a background thread.
        enqueueWork(context, ServiceOfflineMesssagesOreo.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
       sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        boolean logingStatus = sp.getBoolean("loginStatus",false);
        boolean restoreStatus = sp.getBoolean("restoreStatus",false);
        // Both flags default to false, so a missing key or a fresh install skips all syncing.
        if(logingStatus && restoreStatus) {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(this);
            }
            // Each sync runs on its own thread, and onHandleWork waits for all three. The three
            // requests run in parallel and fail independently.
            ServiceOfflineMesssages.runAndWait(new SyncrThred(), new FileDeckThread(), new MyDeckThread());
        }
    }




    public class SyncrThred implements Runnable {

        @Override
        public void run() {
            try {
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(ServiceOfflineMesssagesOreo.this);
                }
                if(sp ==null) sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                String last_message_id = sp.getString("db_last_message_id","");
                // The stored id is replaced by the newest id in the local table when it is null,
                // blank, "null" or "0". Because updateUI stores "" after each batch, every later
                // run uses the table's id.
                if (last_message_id == null || last_message_id.trim().isEmpty() || last_message_id.trim().equals("null")|| last_message_id.equals("0")) {
                    last_message_id = conversationTable.getTheLastMessageId();
                }
                JSONObject jo = new JSONObject();

                jo.put("user_id",  AppSocket.loginUserID);
                jo.put("last_message_id",  last_message_id);
                // This is a blocking call on the runnable's own thread; if it throws, the catch
                // prints the exception and updateUI never runs.
                JSONObject resObj = ApiHelper.getInstance().requestServer(getBaseContext(), jo, Api.ApigetOfflienMessages());
                updateUI(resObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public class FileDeckThread implements Runnable{
        @Override
        public void run(){
            try {
                if(conversationTable == null) conversationTable = ConversationTable.getInstance(ServiceOfflineMesssagesOreo.this);
                if(sp == null) sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                // Only file-deck meta info updated after this local maximum time is asked for.
                String currentTime = conversationTable.getTheMaxFileDeckUpdateTime();
                JSONObject jo = new JSONObject();
                jo.put("user_id", AppSocket.loginUserID);
                jo.put("updated_time", currentTime);
                JSONObject jsonObject = ApiHelper.getInstance().requestServer(ServiceOfflineMesssagesOreo.this,jo, Api.ApiFileDeckMetaInfo());
                getTheFileDeckMetaInfo(jsonObject);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public class MyDeckThread implements Runnable{
        @Override
        public void run(){
            try {
                if(conversationTable == null) conversationTable =ConversationTable.getInstance(ServiceOfflineMesssagesOreo.this);
                // Supplies one timestamp per my-deck kind; any missing key becomes an empty string
                // through optString.
                JSONObject jsonS = conversationTable.getTheLastMydeckUpdatedTime();
                JSONObject jo = new JSONObject();
                jo.put("user_id", AppSocket.loginUserID);
                jo.put("mydeck_folder_updated_at",jsonS.optString("mydeck_folder_updated_at"));
                jo.put("mydeck_folder_tags_updated_at",jsonS.optString("mydeck_folder_tags_updated_at"));
                jo.put("mydeck_folder_comments_updated_at",jsonS.optString("mydeck_folder_comments_updated_at"));
                jo.put("mydeck_files_updated_at",jsonS.optString("mydeck_files_updated_at"));
                jo.put("mydeck_file_tags_updated_at",jsonS.optString("mydeck_file_tags_updated_at"));
                jo.put("mydeck_file_comments_updated_at",jsonS.optString("mydeck_file_comments_updated_at"));
                JSONObject jsonObject = ApiHelper.getInstance().requestServer(ServiceOfflineMesssagesOreo.this,jo, Api.ApiGetMydeckSyncData());
                getTheMyDeckData(jsonObject);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes every non-empty array from a successful my-deck response into the table. The seven
     * sections are independent, so an absent or empty array only skips its own store call.
     */
    private void getTheMyDeckData(JSONObject jsonObject) {
        if(jsonObject != null) {
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(ServiceOfflineMesssagesOreo.this);
            // A missing or non-boolean success value reads as false, and nothing is stored.
            boolean success = jsonObject.optBoolean("success");
            if (success) {
                JSONObject dataJson = jsonObject.optJSONObject("data");
                JSONArray folders = dataJson.optJSONArray("folders");
                if (folders != null && folders.length() > 0) {
                    conversationTable.storeMyDeckFolder(folders);
                }

                JSONArray folderPaths = dataJson.optJSONArray("folder_paths");
                if (folderPaths != null && folderPaths.length() > 0) {

                    conversationTable.updateTheFolderPath(folderPaths);
                }
                JSONArray folderComments = dataJson.optJSONArray("folder_comments");

                if (folderComments != null && folderComments.length() > 0) {
                    conversationTable.stroeMyDeckFolderComments(folderComments);
                }
                JSONArray folderTags = dataJson.optJSONArray("folder_tags");
                if (folderTags != null && folderTags.length() > 0) {
                    conversationTable.stroeMyDeckFolderTags(folderTags);
                }

                JSONArray fileEntry = dataJson.optJSONArray("files");
                if (fileEntry != null && fileEntry.length() > 0)
                    conversationTable.stroeMyDeckFiles(fileEntry);

                JSONArray file_comments = dataJson.optJSONArray("file_comments");
                if (file_comments != null && file_comments.length() > 0) {
                    conversationTable.stroeMyDeckFilesComments(file_comments);

                }

                JSONArray file_tags = dataJson.optJSONArray("file_tags");
                if (file_tags != null && file_tags.length() > 0) {
                    conversationTable.stroeMyDeckFilesTags(file_tags);
                }
            }
        }
    }

    /**
     * Hands the data array of a successful file-deck response to updateTheMetaInfo; a missing data
     * key gives null.
     */
    private void getTheFileDeckMetaInfo(JSONObject jsonObject){
        if(conversationTable == null) conversationTable = ConversationTable.getInstance(ServiceOfflineMesssagesOreo.this);
        if(jsonObject != null) {
            boolean success = jsonObject.optBoolean("success");
            if (success) {
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                conversationTable.updateTheMetaInfo(jsonArray);
            }
        }
    }



    /**
     * Stores an offline message batch and informs the handlers that exist. is_matched becomes true
     * if any message belongs to the chat open in ChatActivity.
     */
    public void updateUI(JSONObject response){
        try {
            if(response != null && response.getBoolean("success")){
                JSONArray jsonArray = response.getJSONArray("messages");
                int TO_INSERT_TASK = 2;
                if(jsonArray.length() > 0) {
                    if(conversationTable == null){
                        conversationTable = ConversationTable.getInstance(this);
                    }
                    if (jsonArray.length() > 0) {
                        boolean is_matched = false;
                        if (ChatActivity.receiverId != null && !ChatActivity.receiverId.trim().isEmpty()) {
                            for (int i = 0; i < jsonArray.length(); i++) {
                                // The message's is_group must equal entity_type minus one. For
                                // example, entity_type "2" needs is_group "1" and entity_type "1"
                                // needs "0". Then receiverId must match either the sender_id or
                                // the receiver_id.
                                if (ChatActivity.entity_type != null && jsonArray.optJSONObject(i).optString("is_group").equals(String.valueOf(Integer.parseInt(ChatActivity.entity_type) - 1))) {
                                    if (ChatActivity.receiverId.equals(jsonArray.optJSONObject(i).optString("sender_id"))
                                            || ChatActivity.receiverId.equals(jsonArray.optJSONObject(i).optString("receiver_id"))) {
                                        is_matched = true;
                                    }
                                }
                            }
                        }
                        // Small batches are merged directly, larger ones go through the bulk restore
                        if (jsonArray.length() < 40) {
                            bulk = false;
                            // A batch of up to 39 messages is merged here; 40 or more go to
                            // restoreOfflineMessages, which is given is_matched directly.
                            if (conversationTable.updateOfflineMessages(jsonArray, false,false)) {
                                // Runs only when the merge returns true. Message 2 with
                                // {"is_matched": ...} goes to the main screen, or message 16 goes
                                // to the application handler when no main screen handler exists.
                                if (HandlerHolder.mainActivityUiHandler != null) {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("is_matched", is_matched);
                                    HandlerHolder.mainActivityUiHandler.obtainMessage(TO_INSERT_TASK, jsonObject).sendToTarget();
                                } else if(HandlerHolder.applicationHandler != null){
                                    HandlerHolder.applicationHandler.obtainMessage(16).sendToTarget();
                                }
                            }

                        } else {
                            bulk = true;
                            conversationTable.restoreOfflineMessages(jsonArray, false, 0, is_matched, true);
                        }

                        // Sent after either storage path whenever fileuserHandler exists, whether
                        // or not the merge succeeded.
                        if(HandlerHolder.fileuserHandler != null){
                            int UPDATE_CURRENT_USAGE = 1170;
                            HandlerHolder.fileuserHandler.obtainMessage(UPDATE_CURRENT_USAGE).sendToTarget();
                        }

                        // Resetting the stored id to "" sends the next run to the local table for
                        // its last message id.
                        sp.edit().putString("db_last_message_id", "").apply();

                    }
                } else {
                    // Reached only for a successful response with an empty messages array.
                    stopSelf();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
