/*
 * Runs as a queued background job that, when the stored login flag is set, loads upload settings
 * from shared preferences, emits the signed-in user's pending messages from the conversation table
 * on the socket event "sync_offline_messages", and starts the attachment upload service if it is
 * not already in the foreground. A nested S3 transfer listener follows each upload: it pairs
 * transfer ids with local message ids in listArray, reports progress and failures to the
 * conversation screen's handler, and, once the expected number of files has completed, collects
 * the uploaded keys. sendAttachemntToOfflineAWSServer then writes those keys into the matching
 * messages and the conversation table, and checkAndRemoveorUpdateTheMessagesAndsend encrypts
 * captions and attachments, drops messages it cannot send, and emits the rest. listArray and the
 * two attachment lists are instance fields shared by every listener created on the same service
 * instance.
 */
package com.torviro.troopim.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnreadMessagesSentServiceOreo extends JobIntentService {

    /**
     * Elapsed-realtime stamp of the last run that passed the 2-second throttle; it starts at 0, so
     * the first run on an instance is normally accepted.
     */
    private long mLastClickTimeMilli = 0;
    SharedPreferences sharedPreferences;
    String AWS_ACCESS_KEY, AWS_SECRET_KEY, AWS_ANDROID_FILE_PATH, AWS_BUCKET_NAME, AWS_RESIZE_BUCKET_NAME, AWS_END_POINT, AWS_REGION;
    String AWS_FILE_KEY;
    Socket mSocket;
    ConversationTable conversationTable;
    /**
     * Entries shaped {local_id, id} that pair an S3 transfer id with the pathid given to its
     * listener; filled on IN_PROGRESS and read by getTheFileData and
     * checkTheObjectAlreadyAvailable.
     */
    JSONArray listArray = new JSONArray();
    int successlength = 0;

    /**
     * Every enqueue of this service uses the same JOB_ID, since JobIntentService expects one fixed
     * id per service class.
     */
    public static void enqueueWork(@NonNull Context context, Intent intent) {
        enqueueWork(context, UnreadMessagesSentServiceOreo.class, JOB_ID, intent);
    }

    public static final int JOB_ID = 466600;


    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Preferences are reopened on each job; with no saved loginStatus the default false means
        // the job does nothing.
        sharedPreferences = this.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        boolean loginStatus = sharedPreferences.getBoolean("loginStatus", false);
        if (loginStatus) {
            // Missing keys fall back to empty strings rather than null.
            AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
            AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
            AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
            AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");
            AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
            AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
            AWS_REGION = sharedPreferences.getString("aws_region", "");
            // The table instance is fetched lazily and reused for the life of this service
            // instance.
            if (conversationTable==null){
                conversationTable = ConversationTable.getInstance(UnreadMessagesSentServiceOreo.this);
            }
            sendTheUnreadMessages();
        }
    }

    // Sends pending messages without attachments over the socket (at most once every 2 seconds)
    // and makes sure the attachment upload service is running.
    private void sendTheUnreadMessages() {
        try {
            // Throttle: a call less than 2000 ms after the last accepted one returns silently.
            // Example: accepted at 10,000 ms, a call at 11,500 ms is skipped (1,500 < 2,000), and
            // a call at 12,100 ms runs.
            if (SystemClock.elapsedRealtime() - mLastClickTimeMilli < 2000) {
                return;
            }

            // The stamp is taken before any sending, so even a run that later fails blocks the
            // next 2 seconds.
            mLastClickTimeMilli = SystemClock.elapsedRealtime();

            if (conversationTable==null){
                conversationTable = ConversationTable.getInstance(UnreadMessagesSentServiceOreo.this);
            }
            // While the main activity's UI handler exists, the application's socket is used;
            // otherwise the static socket held by SocketService, which may be null.
            if (HandlerHolder.mainActivityUiHandler != null) {
                AppSocket app = (AppSocket) getApplication();
                mSocket = app.getSocketOn();
            } else {
                mSocket = SocketService.mSocket;
            }
            try {
                String connectTime = sharedPreferences.getString("socket_connect_time", "");
                // The query gets the logged-in user id and the saved socket connect time, which is
                // an empty string if none was stored.
                List<JSONObject> messages = conversationTable.getWithOutAttachmentList(AppSocket.loginUserID, connectTime);
                if (messages != null && messages.size() > 0) {
                    JSONArray list = new JSONArray(messages);
                    // If the socket is missing or disconnected, nothing is emitted on this run.
                    if (mSocket != null && mSocket.connected()) {
                        mSocket.emit("sync_offline_messages", list);
                    }
                }
                boolean isServiceRunning;
                // From Oreo on, the JobIntentService variant is checked and enqueued; below it,
                // the plain service is checked and started with startService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    isServiceRunning = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);
                } else {
                    isServiceRunning = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);
                }
                if (!isServiceRunning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AttachmentForgroundServiceOreo.enqueueWork(UnreadMessagesSentServiceOreo.this, new Intent());
                    } else {
                        Intent intents = new Intent(UnreadMessagesSentServiceOreo.this, AttachmentForgroundService.class);
                        startService(intents);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Linear scan of listArray comparing each entry's "id", read as a string, to
     * String.valueOf(id); an id stored as the int 7 matches 7. Returns false for an empty or null
     * list.
     */
    public boolean checkTheObjectAlreadyAvailable(int id) {
        if (listArray != null && listArray.length() > 0) {
            for (int i = 0; i < listArray.length(); i++) {
                if (listArray.optJSONObject(i).optString("id").equals(String.valueOf(id))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Finds the first listArray entry for this transfer id, takes its local_id, then looks in
     * array for a message whose android_dev_msg_id, with the device_id + uuid_number text removed,
     * equals that local_id. Example: prefix "DU", local_id "42", android_dev_msg_id "DU42" gives
     * {"local_id":"42"}. When nothing matches, an empty object is returned, never null.
     */
    private JSONObject getTheFileData(int id, JSONArray array, JSONArray listArray) {
        JSONObject object = new JSONObject();
        if (array != null && array.length() > 0 && listArray != null && listArray.length() > 0) {
            for (int j = 0; j < listArray.length(); j++) {
                if (listArray.optJSONObject(j).optInt("id") == id) {
                    String localId = listArray.optJSONObject(j).optString("local_id");
                    // Blank local ids and the literal text "null" skip the search and yield the
                    // empty object.
                    if (localId != null && !localId.trim().isEmpty() && !localId.trim().equals("null")) {
                        for (int i = 0; i < array.length(); i++) {
                            String dev_id = sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
                            String dev_msg = array.optJSONObject(i).optString("android_dev_msg_id");
                            if (dev_msg.contains(localId)) {
                                dev_msg = dev_msg.replace(dev_id, "");
                                if (dev_msg.trim().equals(localId.trim())) {
                                    try {
                                        object.put("local_id", dev_msg);
                                        return object;
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                        }
                    }
                    // Only the first listArray entry with this id is considered; later entries
                    // with the same id are never reached.
                    return object;
                }
            }
            return object;
        }
        return object;
    }

    /**
     * Parallel lists: position i of attachmanet_list_ids holds the android_dev_msg_id of the
     * message whose upload key sits at position i of attachment_list.
     */
    List<String> attachment_list = new ArrayList<>();
    List<String> attachmanet_list_ids = new ArrayList<>();

    /**
     * Compares trimmed strings exactly; returns false for a null or empty list. path must not be
     * null.
     */
    private boolean checkFileAlreadyExists(List<String> list, String path) {
        boolean isAvailable = false;
        if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) {
                String available = list.get(i);
                if (available.trim().equals(path.trim())) {
                    return true;
                }
            }
        }
        return isAvailable;
    }

    /**
     * One listener per upload, carrying the message batch, message and caption lists, the number
     * of attachments expected in the batch, the uploaded key (awsFileName), and pathid, which is
     * recorded as the transfer's local_id.
     */
    private class UploadAWSListenerOffline implements TransferListener {
        JSONArray jsonArray;
        List<String> message_list, caption_list;
        String awsFileName = "";
        int attachment_count = 0;
        String pathid = "0";
        int loopCount = 0;

        public UploadAWSListenerOffline(String awsFileName, JSONArray array, List<String> message_list, List<String> caption_list, int attachment_count, int loopCount, String pathid) {
            this.jsonArray = array;
            this.message_list = message_list;
            this.caption_list = caption_list;
            this.attachment_count = attachment_count;
            this.awsFileName = awsFileName;
            this.loopCount = loopCount;
            this.pathid = pathid;
        }


        @Override
        public void onStateChanged(int id, TransferState state) {
            try {
                // IN_PROGRESS can arrive many times for one transfer; the availability check keeps
                // a single listArray entry per transfer id.
                if (state == TransferState.IN_PROGRESS) {
                    boolean isObjectAvailable = checkTheObjectAlreadyAvailable(id);
                    if (isObjectAvailable == false) {
                        JSONObject object = new JSONObject();
                        object.put("local_id", pathid);
                        object.put("id", id);
                        listArray.put(object);

                    }
                } else if (state == TransferState.FAILED) {
                    // Failures are reported only while SOCKET_OPENED_ACTIVITY is 4 and the
                    // conversation handler exists, as message 23 with the local_id.
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 4){
                        if (HandlerHolder.conversationHandler != null) {
                            JSONObject object = getTheFileData(id, jsonArray, listArray);
                            if (object != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("local_id", object.optString("local_id"));
                                HandlerHolder.conversationHandler.obtainMessage(23, jsonObject).sendToTarget();
                            }
                        }
                    }
                } else if (state == TransferState.COMPLETED) {
                    // Each message's attachment and the uploaded key are reduced to a comparable
                    // base name: last path segment, non-ASCII and then any character outside
                    // letters, digits, space and dot turned into "_", runs of "_" collapsed,
                    // spaces dropped, lowercase. Example: "/sdcard/My Photo#1.jpg" and key "up/My
                    // Photo#1.jpg" both become "myphoto_1.jpg" and match.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String fileName = jsonArray.optJSONObject(i).optString("attachment");
                        fileName = fileName.replaceAll("[^\\x00-\\x7F]", "_");
                        String file[] = fileName.split("/");
                        fileName = file[file.length - 1];
                        fileName = fileName.replaceAll("[^\\x00-\\x7F]", "_");
                        fileName = fileName.replaceAll("[^A-Za-z0-9 .]", "_");
                        fileName = fileName.replaceAll("_{2,}", "_");
                        String aws_File_Name = awsFileName.replaceAll("[^\\x00-\\x7F]", "_");
                        String fileName1[] = aws_File_Name.split("/");
                        fileName1[fileName1.length - 1] = fileName1[fileName1.length - 1].replaceAll("[^\\x00-\\x7F]", "_");
                        fileName1[fileName1.length - 1] = fileName1[fileName1.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
                        fileName1[fileName1.length - 1] = fileName1[fileName1.length - 1].replaceAll("_{2,}", "_");
                        if (fileName.trim().replace(" ", "").toLowerCase().equals(fileName1[fileName1.length - 1].trim().toLowerCase().replace(" ", ""))) {
                            // A key already in the list is not added again, so a repeated
                            // COMPLETED for the same upload does not raise the count.
                            if (attachment_list != null && attachment_list.size() > 0) {
                                boolean isExists = checkFileAlreadyExists(attachment_list, awsFileName);
                                if (isExists == false) {
                                    attachment_list.add(awsFileName);
                                    attachmanet_list_ids.add(jsonArray.optJSONObject(i).optString("android_dev_msg_id"));
                                }
                            } else {
                                attachment_list.add(awsFileName);
                                attachmanet_list_ids.add(jsonArray.optJSONObject(i).optString("android_dev_msg_id"));
                            }
                        }
                    }
                    // The batch is forwarded only when the number of collected keys equals
                    // attachment_count. With 3 attachments, the third distinct completed key
                    // triggers it.
                    if (attachment_count == attachment_list.size()) {
                        sendAttachemntToOfflineAWSServer(jsonArray, message_list, caption_list, attachment_list, attachmanet_list_ids);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            // Integer percentage, truncated. Example: 512 of 2048 bytes gives 25. A 0 % value is
            // not reported; other values go to the conversation handler as message 22 with
            // local_id and percentage.
            int percentage = (int) (bytesCurrent / (float) bytesTotal * 100);
            if (percentage > 0) {
                JSONObject myObject1 = null;
                try {
                    myObject1 = getTheFileData(id, jsonArray, listArray);
                    if (myObject1 != null) {
                        if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 && HandlerHolder.conversationHandler != null) {
                            JSONObject object = new JSONObject();
                            object.put("local_id", myObject1.optString("local_id"));
                            object.put("percentage", percentage);
                            HandlerHolder.conversationHandler.obtainMessage(22, object).sendToTarget();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(int id, Exception ex) {
            // this method is called when an exception occurs during transfer progress
            try {
                // Handles errors the same way as the FAILED state: message 23 with the local_id,
                // under the same screen and handler conditions.
                if (AppSocket.SOCKET_OPENED_ACTIVITY == 4){
                    if (HandlerHolder.conversationHandler != null) {
                        JSONObject object = getTheFileData(id, jsonArray, listArray);
                        if (object != null) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("local_id", object.optString("local_id"));
                            HandlerHolder.conversationHandler.obtainMessage(23, jsonObject).sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For each entry of messages, it finds the uploaded key whose message id, lowercased, stripped
     * of spaces and of the device_id + uuid_number text, equals that entry. Then each message in
     * array whose normalized attachment base name equals the key's base name either gets the key
     * written to the table and to its "attachment" field, or is removed if the table marks it
     * deleted. Nothing happens when urls is null or empty.
     */
    private void sendAttachemntToOfflineAWSServer(JSONArray array, List<String> messages, List<String> caption, List<String> urls, List<String> ids) {
        try {
            if (conversationTable==null){
                conversationTable = ConversationTable.getInstance(this);
            }
            if (urls != null && urls.size() > 0) {

                for (int i = 0; i < messages.size(); i++) {
                    // Spaces are removed from the message entry so it compares against ids
                    // normalized the same way.
                    String fileName = messages.get(i).trim().replace(" ", "").replace("", "");
                    String pushAttachment = "";
                    for (int j = 0; j < ids.size(); j++) {
                        String attachmentFileName = ids.get(j).trim().toLowerCase().replace(" ", "").replace("", "");
                        attachmentFileName = attachmentFileName.replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), "");
                        if (fileName.trim().toLowerCase().replace(" ", "").replace("", "").equals(attachmentFileName)) {
                            // The scan does not stop at a match, so the last matching key wins.
                            pushAttachment = urls.get(j);
                        }
                    }

                    for (int k = 0; k < array.length(); k++) {
                        String awsFileName = array.optJSONObject(k).optString("attachment");
                        awsFileName = awsFileName.replaceAll("[^\\x00-\\x7F]", "_");
                        String file[] = awsFileName.split("/");
                        awsFileName = file[file.length - 1];
                        awsFileName = awsFileName.replaceAll("[^\\x00-\\x7F]", "_");
                        awsFileName = awsFileName.replace(" ", "");
                        awsFileName = awsFileName.replaceAll("[^A-Za-z0-9 .]", "_");
                        awsFileName = awsFileName.replaceAll("_{2,}", "_");
                        String pushFileName = pushAttachment.replaceAll("[^\\x00-\\x7F]", "_");
                        String file1[] = pushFileName.split("/");
                        pushFileName = file1[file1.length - 1];
                        pushFileName = pushFileName.replaceAll("[^\\x00-\\x7F]", "_");
                        pushFileName = pushFileName.replace(" ", "");
                        pushFileName = pushFileName.replaceAll("[^A-Za-z0-9 .]", "_");
                        pushFileName = pushFileName.replaceAll("_{2,}", "_");
                        if (awsFileName.trim().replaceAll("\"", "").toLowerCase().equals(pushFileName.replaceAll("\"", "").trim().toLowerCase())) {
                            boolean isDeleted = conversationTable.checkMessageDeleted(array.optJSONObject(k).optString("android_dev_msg_id"));
                            if (!isDeleted) {
                                String imagePath = Api.getImagePath();
                                // The table receives the original attachment, the message id
                                // without the device prefix, and a path made of the image path,
                                // "/", and the key with double quotes removed.
                                conversationTable.updateAttachments(array.optJSONObject(k).optString("attachment"), array.optJSONObject(k).optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), ""), imagePath + "/" + pushAttachment.replaceAll("\"", ""));
                                array.optJSONObject(k).put("attachment", pushAttachment.replaceAll("[^\\x00-\\x7F]", "_").replaceAll("\"", ""));
                            } else {
                                // JSONArray.remove shifts the later elements down, so k is
                                // decremented to examine the same index again.
                                array.remove(k);
                                k--;
                            }
                        }
                    }
                }
                // Runs once after all message entries have been processed, whether or not any key
                // matched.
                checkAndRemoveorUpdateTheMessagesAndsend(array);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Walks the batch and removes messages in place: a non-blank caption must encrypt to a
     * non-empty result; entity 1 with status 3 needs getTheBurnoutUserAvailable to confirm the
     * receiver, or the table row is updated and the message dropped; message types 1, 23 and 26
     * are dropped while their attachment still points at device storage; a non-blank attachment
     * must encrypt. Surviving messages are emitted.
     */
    private void checkAndRemoveorUpdateTheMessagesAndsend(JSONArray array) throws JSONException {
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                boolean isAvailable = true;
                // Blank captions and the literal "null" are left unencrypted.
                if (array.optJSONObject(i).optString("caption") != null && !array.optJSONObject(i).optString("caption").trim().isEmpty() && !array.optJSONObject(i).optString("caption").trim().equals("null")) {
                    String cipherText = "";
                    try {
                        // The key is derived from the logged-in user, the receiver, the entity and
                        // the message id, so every message is encrypted with its own key inputs.
                        cipherText = Helper.getInstance().cryptLibEncryptMessage(array.optJSONObject(i).optString("caption"),
                                Helper.getInstance().getTheEncryptionSecretKey(this, AppSocket.loginUserID,
                                        array.optJSONObject(i).optString("receiver_id"), array.optJSONObject(i).optInt("entity"), array.optJSONObject(i).optString("android_dev_msg_id")), array.optJSONObject(i).optInt("entity"),
                                array.optJSONObject(i).optString("receiver_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (cipherText != null && !cipherText.trim().isEmpty() && !cipherText.trim().equals("null")) {
                        array.optJSONObject(i).put("caption", cipherText);
                    } else {
                        // After a removal, i is decremented so the element shifted into this index
                        // is examined, and continue skips the remaining checks for the removed
                        // one.
                        array.remove(i);
                        isAvailable = false;
                        i--;
                        continue;
                    }
                }

                if (array.optJSONObject(i).optInt("entity") == 1 && array.optJSONObject(i).optInt("status") == 3) {
                    String receiver_id = array.optJSONObject(i).optString("receiver_id");
                    boolean isUserExist = Helper.getInstance().getTheBurnoutUserAvailable(receiver_id, 1);
                    if (!isUserExist) {
                        conversationTable.updateTheMessage(array.optJSONObject(i).optString("android_dev_msg_id"));
                        array.remove(i);
                        isAvailable = false;
                        i--;
                        continue;
                    }
                }

                // Both the "/storage/emulated" form and the slash-less "storageemulated" form,
                // checked after stripping double quotes, count as an attachment still on device
                // storage.
                if (array.optJSONObject(i).optInt("message_type") == 1 || array.optJSONObject(i).optInt("message_type") == 23 || array.optJSONObject(i).optInt("message_type") == 26) {
                    if (array.optJSONObject(i).optString("attachment").replaceAll("\"", "").contains("storageemulated")) {
                        array.remove(i);
                        isAvailable = false;
                        i--;
                        continue;
                    } else if (array.optJSONObject(i).optString("attachment").contains("/storage/emulated")) {
                        array.remove(i);
                        isAvailable = false;
                        i--;
                        continue;
                    }
                }

                // The attachment text is encrypted with the same key inputs as the caption; an
                // empty or failed result removes the message.
                if (isAvailable==true && array.optJSONObject(i).optString("attachment") != null && !array.optJSONObject(i).optString("attachment").trim().isEmpty() && !array.optJSONObject(i).optString("attachment").trim().equals("null")) {
                    String cipherText = "";
                    try {
                        cipherText = Helper.getInstance().cryptLibEncryptMessage(array.optJSONObject(i).optString("attachment"),
                                Helper.getInstance().getTheEncryptionSecretKey(this, AppSocket.loginUserID,
                                        array.optJSONObject(i).optString("receiver_id"), array.optJSONObject(i).optInt("entity"), array.optJSONObject(i).optString("android_dev_msg_id")), array.optJSONObject(i).optInt("entity"),
                                array.optJSONObject(i).optString("receiver_id"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    if (cipherText != null && !cipherText.trim().isEmpty() && !cipherText.trim().equals("null")) {
                        array.optJSONObject(i).put("attachment", cipherText);
                    } else {
                        array.remove(i);
                        i--;
                    }
                }
            }
        }
        // Without a connected socket the processed batch is not emitted on this run.
        if (array != null && array.length() > 0) {
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("sync_offline_messages", array);
                // The 5-second wait runs on its own thread, so this method returns at once;
                // afterwards message 16 is sent to the application handler if it exists.
                Thread mythead = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            Thread.sleep(5000);
                            if (HandlerHolder.applicationHandler != null) {
                                HandlerHolder.applicationHandler.obtainMessage(16).sendToTarget();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                mythead.start();
            }
        }
    }

    private void changeTheArrayData(String local_id, String attachment, JSONArray array) {
    }

}
