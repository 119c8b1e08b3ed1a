/*
 * Pulls data the app missed while offline and writes it into the local ConversationTable. When an
 * intent arrives and the device is connected, onHandleIntent opens the preferences and the table,
 * then uses runAndWait to run three runnables on parallel threads. One fetches chat messages newer
 * than a stored or locally derived last message id. One fetches file-deck meta info changed after
 * the newest local update time, and one fetches my-deck folders, files, tags and comments changed
 * after six per-kind timestamps. Each runnable posts its request and hands the response to a
 * method that stores it; the message path also notifies UI handlers kept in HandlerHolder, and the
 * sp and conversationTable fields are shared by all three threads and filled lazily when null.
 */
package com.torviro.troopim.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class ServiceOfflineMesssages extends IntentService {
    /**
     * Preferences holding db_last_message_id; set in onHandleIntent, and set again by a runnable
     * if it is still null.
     */
    SharedPreferences sp;
    ConversationTable conversationTable;
    boolean is_chat_page_available = false;
    /**
     * Records whether the latest message batch took the bulk restore path (true) or the direct
     * merge (false).
     */
    boolean bulk = false;
    public ServiceOfflineMesssages() {
        super("ServiceOfflineMesssages");
    }


    @Override
    public void onCreate() {
        super.onCreate();
    }



    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // START_STICKY asks the system to recreate the service if its process is killed after this
        // start.
        return START_STICKY;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            try {
                // A null intent or no connectivity skips all three syncs, and the method returns
                // without doing anything.
                if( intent != null && Helper.getConnectivityStatus(this)) {
                    sp = this.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                    if (conversationTable == null) {
                        conversationTable = ConversationTable.getInstance(this);
                    }
                    // Each sync runs on its own thread, and onHandleIntent waits for all three.
                    // The three requests run in parallel, and a failure in one does not stop the
                    // others.
                    runAndWait(new SyncrThred(), new FileDeckThread(), new MyDeckThread());
                }
            }catch (OutOfMemoryError e){
                // OutOfMemoryError is an Error, not an Exception, so it needs its own catch; here
                // it is only logged.
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /** Runs each job on a thread of its own and returns once all have ended. */
    static void runAndWait(Runnable... jobs) {
        Thread[] threads = new Thread[jobs.length];
        // Every thread is started before any join, so the jobs overlap, and joining in array order
        // still waits for the slowest one.
        for (int i = 0; i < jobs.length; i++) {
            threads[i] = new Thread(jobs[i]);
            threads[i].start();
        }
        try {
            for (Thread thread : threads) {
                thread.join();
            }
        } catch (InterruptedException e) {
            // If the waiting thread is interrupted, waiting stops early while the started jobs
            // keep running, and the interrupt flag is set again so the caller can see it.
            Thread.currentThread().interrupt();
        }
    }


    /**
     * Fetches messages after the last known id and passes the response to updateUI on this same
     * thread.
     */
    public class SyncrThred implements Runnable {

        @Override
        public void run() {
            try {
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(ServiceOfflineMesssages.this);
                }
                if(sp ==null) sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                String created_id = sp.getString("db_last_message_id","");
                // A stored id is used unless it is null, blank, the text "null" or "0"; in those
                // cases the newest id in the local table is used instead. updateUI writes "" here
                // after storing a batch, so the next run takes the id from the table.
                if (created_id == null || created_id.trim().isEmpty() || created_id.trim().equals("null")|| created_id.equals("0")) {
                    created_id = conversationTable.getTheLastMessageId();
                }
                JSONObject jo = new JSONObject();

                jo.put("user_id",  AppSocket.loginUserID);
                jo.put("last_message_id",  created_id);
                // The request runs synchronously on this worker thread; if it throws, updateUI is
                // skipped and the exception is only printed.
                JSONObject resObj = ApiHelper.getInstance().requestServer(getBaseContext(), jo, Api.ApigetOfflienMessages());
                updateUI(resObj);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Sends the newest local file-deck update time so that the server returns only meta info
     * changed after it.
     */
    public class FileDeckThread implements Runnable{
        @Override
        public void run(){
            try {
                if(conversationTable == null) conversationTable = ConversationTable.getInstance(ServiceOfflineMesssages.this);
                if(sp == null) sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                // The time comes from the local table, not from preferences, so nothing needs
                // resetting after a sync.
                String currentTime = conversationTable.getTheMaxFileDeckUpdateTime();
                JSONObject jo = new JSONObject();
                jo.put("user_id",  AppSocket.loginUserID);
                jo.put("updated_time", currentTime);

                JSONObject jsonObject = ApiHelper.getInstance().requestServer(ServiceOfflineMesssages.this,jo, Api.ApiFileDeckMetaInfo());
                getTheFileDeckMetaInfo(jsonObject);

            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public class MyDeckThread implements Runnable{


        @Override
        public void run() {


            try {
                if(conversationTable == null) conversationTable =ConversationTable.getInstance(ServiceOfflineMesssages.this);
                // Holds one timestamp per my-deck kind; optString turns a missing key into an
                // empty string in the request.
                JSONObject jsonS = conversationTable.getTheLastMydeckUpdatedTime();
                JSONObject jo = new JSONObject();
                jo.put("user_id", AppSocket.loginUserID);
                jo.put("mydeck_folder_updated_at",jsonS.optString("mydeck_folder_updated_at"));
                jo.put("mydeck_folder_tags_updated_at",jsonS.optString("mydeck_folder_tags_updated_at"));
                jo.put("mydeck_folder_comments_updated_at",jsonS.optString("mydeck_folder_comments_updated_at"));
                jo.put("mydeck_files_updated_at",jsonS.optString("mydeck_files_updated_at"));
                jo.put("mydeck_file_tags_updated_at",jsonS.optString("mydeck_file_tags_updated_at"));
                jo.put("mydeck_file_comments_updated_at",jsonS.optString("mydeck_file_comments_updated_at"));
                JSONObject jsonObject = ApiHelper.getInstance().requestServer(ServiceOfflineMesssages.this,jo, Api.ApiGetMydeckSyncData());
                getTheMyDeckData(jsonObject);

            }catch (Exception e){
                e.printStackTrace();
            }


        }
    }

    /**
     * Stores each non-empty section of a successful my-deck response. Each of the seven arrays is
     * checked on its own, so a missing or empty one leads to no store call for that section and
     * does not stop the others.
     */
    private void getTheMyDeckData(JSONObject jsonObject) {
        if(jsonObject != null) {

            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(ServiceOfflineMesssages.this);

            // optBoolean yields false for a missing or non-boolean success value, so such a
            // response stores nothing.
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
     * Passes the data array of a successful file-deck response to updateTheMetaInfo; if data is
     * missing, optJSONArray passes null.
     */
    private void getTheFileDeckMetaInfo(JSONObject jsonObject){
        if(conversationTable == null) conversationTable = ConversationTable.getInstance(ServiceOfflineMesssages.this);
         if(jsonObject != null) {
             boolean success = jsonObject.optBoolean("success");
             if (success) {
                 JSONArray jsonArray = jsonObject.optJSONArray("data");
                 conversationTable.updateTheMetaInfo(jsonArray);
             }
         }
    }



    /**
     * Stores a batch of offline messages and notifies whichever handlers exist. is_matched records
     * whether any message in the batch belongs to the chat currently open in ChatActivity.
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
                                // The group flag is compared against entity_type minus one. With
                                // entity_type "2", a message matches only if is_group is "1"; with
                                // "1", only if it is "0". The open receiverId must then equal the
                                // message's sender or receiver.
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
                            // With 39 messages the batch is merged here; with 40 or more it goes
                            // to restoreOfflineMessages, which receives is_matched as an argument
                            // instead of it being posted as message 2.
                            if (conversationTable.updateOfflineMessages(jsonArray, false,false)) {
                                // Runs only after a successful merge: the main screen gets message
                                // 2 carrying {"is_matched": ...}; when there is no main screen
                                // handler, the application handler gets message 16 instead.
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

                        // Message 1170 goes out after either path whenever the handler exists,
                        // even if the direct merge returned false.
                        if(HandlerHolder.fileuserHandler != null){
                            int UPDATE_CURRENT_USAGE = 1170;
                            HandlerHolder.fileuserHandler.obtainMessage(UPDATE_CURRENT_USAGE).sendToTarget();
                        }

                        // Clearing the stored id makes the next SyncrThred run read the last
                        // message id from the table.
                        sp.edit().putString("db_last_message_id", "").apply();

                    }
                } else {
                    // An empty messages array ends the service here; an unsuccessful or null
                    // response never reaches this branch.
                    stopSelf();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
