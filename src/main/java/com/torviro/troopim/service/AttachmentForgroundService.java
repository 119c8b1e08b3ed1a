/*
 * Uploads chat attachments that the local conversation database still lists as unsent, then
 * delivers the matching messages over a Socket.IO connection, running as a foreground service with
 * a progress notification. Start commands and messages posted to the handler it registers in
 * HandlerHolder both lead to sendTheUnreadAttachmnets, which reads unsent rows and hands them to
 * sendAttachemntToAWSServer. Without local ids a batch path uploads every queued file in one
 * FileUploader call and then emits the whole batch as sync_offline_messages. With ids, each row
 * goes through a SendMessage object that emits a placeholder, uploads its one file and sends the
 * message through sendDataToServer. The offline and online flags record which path still has work,
 * and stopWhenIdle ends the service only when both are false, while numberFiles,
 * countOfuploadFile, previousObjects and notification id 1122 are shared by both paths.
 */
package com.torviro.troopim.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FileUploader;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.R;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start-only Android service whose state lives in plain instance fields, read and written from the
 * main-thread handler, from the worker thread started in sendAttachemntToAWSServer, from upload
 * callbacks and from socket acks, with no locking in the shown code.
 */
public class AttachmentForgroundService extends Service {

    /**
     * A null nManager doubles as the marker that no upload notification is showing:
     * sendAttachemntToAWSServer starts the foreground notification only while it is null, and
     * every teardown cancels id 1122 and sets it back to null.
     */
    NotificationManager nManager = null;
    //nifictaioncreation
    NotificationCompat.Builder mBuilder;
    /**
     * Socket last returned by getSocket; it is kept between calls, so when neither the main
     * activity handler nor a background service is registered, the earlier socket is returned
     * again.
     */
    Socket mSocket = null;
    /**
     * Rows searched by checkTheObjectAlreadyAvailable, matched by their "id" field as text.
     */
    JSONArray listArray = new JSONArray();
    ConversationTable conversationTable;
    SharedPreferences sharedPreferences;
    /**
     * Total shown as the second number in the notification text "(n/total)". The batch path sets
     * it to the batch size, each single upload adds one, and finished or failed uploads subtract;
     * in the single path reaching zero or below clears online.
     */
    int numberFiles = 0;
    /**
     * offline is true while a batch upload started by sendAttachemntToAWSServer runs; online is
     * true while single-file uploads from SendMessage still have files counted. stopWhenIdle stops
     * the service only when both are false, so each path must clear its own flag on success,
     * failure and error.
     */
    boolean offline = false, online = false;
    /**
     * Used as a set of upload ids already counted in the notification: keys are ids first seen by
     * onProgressUpdate, and it is replaced by an empty object whenever the notification is
     * cancelled, so the next run counts from one again.
     */
    JSONObject previousObjects = new JSONObject();
    /**
     * Upload configuration strings, read from preferences on each start in onStartCommand.
     */
    String AWS_ANDROID_FILE_PATH, AWS_BUCKET_NAME, AWS_REGION, AWS_END_POINT, AWS_FILE_KEY, AWS_ACCESS_KEY, AWS_SECRET_KEY,
            AWS_RESIZE_BUCKET_NAME;
    /**
     * Handler published in HandlerHolder.attachmnetUploadService by onStartCommand so other
     * components can drive the service. It takes the looper of the thread constructing the
     * service, which for a Service is the main thread. what 1 carries local ids and starts another
     * send pass; what 2 removes the notification and stops the service, but only when Helper
     * reports it running in the foreground.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // msg.obj must hold an ArrayList of String ids; an empty list leads to the
                    // batch path in sendTheUnreadAttachmnets.
                    ArrayList<String> list = (ArrayList<String>) msg.obj;
                    sendTheUnreadAttachmnets(list);
                    break;
                case 2:
                    if (Helper.isServiceRunningInForeground(AttachmentForgroundService.this, AttachmentForgroundService.class)) {
                        stopForeground(true);
                        if (nManager != null) {
                            nManager.cancel(1122);
                            nManager = null;
                            // Clearing previousObjects together with the notification makes the
                            // next run count its files from one again.
                            previousObjects = new JSONObject();
                        }
                        stopSelf();
                    }
                    break;
            }
        }
    };
    /**
     * Last percentage drawn by the single-file path; the notification is rebuilt only when a new
     * value differs, so there is at most one notify per percentage change.
     */
    int previousSingle = 0;
    int previuosSingleID = -1;
    /**
     * countOfuploadFile is the n in "(n/total)"; lenght is the number of batch rows still expected
     * to upload and successlength the number of successful responses so far; the batch is emitted
     * when the two are equal.
     */
    int countOfuploadFile = 0, lenght = 0, successlength = 0;
    /**
     * Last percentage drawn by the batch path, kept apart from previousSingle.
     */
    int previous = 0;
    /**
     * Map from android_dev_msg_id to the message_id and created_at returned by a placeholder ack
     * in emitSendMessageOrReplyEvent. The batch onFinish reads it to fill a row's "placeholder"
     * field, and sendTheUnreadAttachmnets replaces it with an empty object before each batch.
     */
    JSONObject placeHolderObjectData = new JSONObject();
    List<String> attachment_list, attachmanet_list_ids;

    /**
     * Runs on every start request. START_STICKY lets the system recreate the service with a null
     * intent; that case yields an empty id list, which sendTheUnreadAttachmnets treats as a
     * request to sync every unsent attachment.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // When the user is not logged in, nothing is started but START_STICKY is still returned.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("loginStatus", false)) {

            //initialize AWS KEYS
            AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
            AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
            AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
            AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");
            AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
            AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
            AWS_REGION = sharedPreferences.getString("aws_region", "");

            //initialize the database
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(AttachmentForgroundService.this);
            }
            // The handler is published before any send, so messages posted from elsewhere during
            // this pass reach this instance.
            HandlerHolder.attachmnetUploadService = uiHandler;
            //initialize the socket
            getSocket();
            this.offline = false;
            this.online = false;
            ArrayList<String> ids = new ArrayList<>();
            // Each layer of the intent is checked for null or emptiness, so a sticky restart or a
            // start without extras still reaches sendTheUnreadAttachmnets, with an empty list.
            if (intent != null)
                if (intent.getStringArrayListExtra("local_ids") != null)
                    if (intent.getStringArrayListExtra("local_ids").size() > 0)
                        ids.addAll(intent.getStringArrayListExtra("local_ids"));

            // Runs on the main thread: database reads happen here, and only the upload work moves
            // to a new thread inside sendAttachemntToAWSServer.
            sendTheUnreadAttachmnets(ids);
        }

        return START_STICKY;
    }


    /**
     * Shows the foreground notification if none is up, then does all work on a new thread. With
     * offlineSync false each row with an attachment gets its own SendMessage. With offlineSync
     * true the rows are sorted into already-uploaded ones and ones to upload, the latter go to the
     * server in one FileUploader call, and its results later lead to
     * checkAndRemoveorUpdateTheMessagesAndsend.
     */
    private void sendAttachemntToAWSServer(List<Map<String, String>> attachemnet_list,
                                           JSONArray array, boolean offlineSync) {

        try {
            try {
                // Checked on the calling thread so mBuilder exists before any progress callback
                // writes to it; the API 26 split is needed because NotificationChannel exists only
                // from API 26.
                if (nManager == null) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        startMyOwnForeground();
                    } else {
                        startForegroundService();
                    }
                }

                // The loop copies files and queries the database, so it runs off the main thread;
                // an exception inside is printed and ends this thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (array != null && array.length() > 0) {
                                boolean storePlaceHolder = false;
                                // The three parallel arrays are sized to the whole row list and
                                // indexed by row, so a row that is skipped or already uploaded
                                // leaves a null File, a null caption and id 0 at its index, and
                                // FileUploader receives them as they are.
                                File[] files = new File[array.length()];
                                String[] captions = new String[array.length()];
                                int[] ids = new int[array.length()];
                                // Only the batch path resets the counters: numberFiles becomes the
                                // row count, e.g. 4 rows give a total of 4 in the notification,
                                // and both progress counts start from 0.
                                if (offlineSync) {
                                    numberFiles = array.length();
                                    countOfuploadFile = 0;
                                    successlength = 0;
                                }
                                // lenght starts at the full row count and drops by one for each
                                // row found already uploaded. Example: 3 rows, one with an
                                // existing file_path, give lenght 2, so two successful responses
                                // trigger the sync.
                                lenght = array.length();
                                for (int i = 0; i < array.length(); i++) {

                                    // Rows whose attachment is empty or the text "null" are
                                    // skipped by both paths and keep their empty slot in the
                                    // upload arrays.
                                    if (array.optJSONObject(i).optString("attachment") != null &&
                                            !array.optJSONObject(i).optString("attachment").trim().isEmpty() &&
                                            !array.optJSONObject(i).optString("attachment").trim().equals("null")) {

                                        if (!offlineSync) {
                                            // The SendMessage constructor does all the work for
                                            // the row (placeholder emit, upload and send), so the
                                            // instance is not kept.
                                            SendMessage sendMessage = new SendMessage(array.optJSONObject(i));
                                        } else {
                                            File localAttachment = new File(array.optJSONObject(i).optString("attachment"));
                                            // A path containing '#' or a space is first copied to
                                            // a "Sent" file from FileFormatHelper, and that copy
                                            // is uploaded; an existing copy is reused without
                                            // copying again. If the source file does not exist,
                                            // file stays null and a null entry is queued.
                                            if (array.optJSONObject(i).optString("attachment").contains("#") ||
                                                    array.optJSONObject(i).optString("attachment").contains(" ")) {
                                                String attachment = localAttachment.getName();
                                                File file = null;
                                                if (localAttachment.exists()) {
                                                    file = FileFormatHelper.getInstance().createImageFile(attachment, "Sent");
                                                    if (!file.exists()) {
                                                        file.createNewFile();
                                                        FileFormatHelper.getInstance().copyFile(localAttachment, file);
                                                    }
                                                }
                                                // A non-empty file_path means the file may already
                                                // be on the server: a non-zero result from
                                                // Helper.exists is stored as file_size, the
                                                // attachment becomes file_path with
                                                // Api.getImagePath() removed, status is set to 0 and
                                                // the row is left out of the upload; a zero result
                                                // queues the file like a row without file_path.
                                                String filePath = array.optJSONObject(i).optString("file_path");
                                                if (filePath != null &&
                                                        !filePath.trim().isEmpty() && !filePath.equals("null")) {
                                                    int fileSize = Helper.exists(filePath);
                                                    if (fileSize != 0) {
                                                        lenght--;
                                                        array.optJSONObject(i).put("attachment", filePath.replace(Api.getImagePath(), ""));
                                                        array.optJSONObject(i).put("file_size", fileSize);
                                                        conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 0);
                                                    } else {
                                                        // Queued rows get a placeholder emit and upload
                                                        // status 1 now; the emit's ack later fills
                                                        // placeHolderObjectData, which onFinish reads.
                                                        storePlaceHolder = true;
                                                        files[i] = file;
                                                        captions[i] = array.optJSONObject(i).optString("caption");
                                                        ids[i] = array.optJSONObject(i).optInt("id");
                                                        emitSendMessageOrReplyEvent(array.optJSONObject(i));
                                                        conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 1);
                                                    }
                                                } else {
                                                    storePlaceHolder = true;
                                                    files[i] = file;
                                                    captions[i] = array.optJSONObject(i).optString("caption");
                                                    ids[i] = array.optJSONObject(i).optInt("id");
                                                    emitSendMessageOrReplyEvent(array.optJSONObject(i));
                                                    conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 1);
                                                }

                                            } else {
                                                // Same sorting for paths without '#' or spaces,
                                                // except the original file is uploaded directly, not
                                                // a copy.
                                                String filePath = array.optJSONObject(i).optString("file_path");
                                                if (filePath != null &&
                                                        !filePath.trim().isEmpty() && !filePath.equals("null")) {
                                                    int fileSize = Helper.exists(filePath);
                                                    if (fileSize != 0) {
                                                        lenght--;
                                                        array.optJSONObject(i).put("attachment", filePath.replace(Api.getImagePath(), ""));
                                                        array.optJSONObject(i).put("file_size", fileSize);
                                                        conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 0);
                                                    } else {
                                                        storePlaceHolder = true;
                                                        files[i] = localAttachment;
                                                        captions[i] = array.optJSONObject(i).optString("caption");
                                                        ids[i] = array.optJSONObject(i).optInt("id");
                                                        emitSendMessageOrReplyEvent(array.optJSONObject(i));
                                                        conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 1);
                                                    }
                                                } else {
                                                    storePlaceHolder = true;
                                                    files[i] = localAttachment;
                                                    captions[i] = array.optJSONObject(i).optString("caption");
                                                    ids[i] = array.optJSONObject(i).optInt("id");
                                                    emitSendMessageOrReplyEvent(array.optJSONObject(i));
                                                    conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 1);
                                                }
                                            }
                                        }
                                    }
                                }

                                // Upload starts only in batch mode and only when at least one file
                                // was queued; nManager is checked again because a teardown in
                                // between sets it back to null.
                                if (storePlaceHolder && offlineSync) {
                                    if (nManager == null) {
                                        if (Build.VERSION.SDK_INT >= 26) {
                                            startMyOwnForeground();
                                        } else {
                                            startForegroundService();
                                        }
                                    }
                                    // offline is set before the upload starts, so a stopWhenIdle
                                    // from the single-file path cannot stop the service while this
                                    // batch runs.
                                    offline = true;

                                    FileUploader fileUploader = new FileUploader();
                                    // FileUploader posts the files to Api.ApiFileUpload() under
                                    // the given form field names for files and captions, with the
                                    // ids used as upload ids in progress callbacks; results arrive
                                    // in onFinish as an array of response strings.
                                    fileUploader.uploadFiles(Api.ApiFileUpload(), "messenger_attachment", files, "messenger_attachment_caption", captions,
                                            ids, new FileUploader.FileUploaderCallback() {
                                                @Override
                                                public void onFinish(String[] responses) {


                                                    // Each response is matched to rows by file name: the
                                                    // last '/' segment of a row's attachment is compared
                                                    // with the last segment of every file in the
                                                    // response's attachment_list, so rows that share a
                                                    // file name are all updated from the same entry.
                                                    for (int i = 0; i < responses.length; i++) {
                                                        String response = responses[i];
                                                        try {
                                                            JSONObject object = new JSONObject(response);
                                                            if (object.optBoolean("success")) {
                                                                // successlength counts successful responses, not
                                                                // files, and is compared with lenght after each one.
                                                                successlength++;

                                                                //after uploading update the attachment path
                                                                for (int j = 0; j < array.length(); j++) {
                                                                    String[] attachname = array.optJSONObject(j).optString("attachment").split("/");
                                                                    String nameofTheAttachment = attachname[attachname.length - 1];
                                                                    // object1 is the response's attachment_list; a
                                                                    // success response without it throws inside the try,
                                                                    // which prints and skips the rest of that response.
                                                                    JSONArray object1 = object.optJSONArray("attachment_list");
                                                                    for (int k = 0; k < object1.length(); k++) {
                                                                        String[] filename = object1.optJSONObject(k).optString("file").split("/");
                                                                        String fname = filename[filename.length - 1];
                                                                        if (nameofTheAttachment.equals(fname)) {
                                                                            // The placeholder is taken from the stored message
                                                                            // when it already holds a message_id; otherwise from
                                                                            // placeHolderObjectData, which has an entry for the
                                                                            // row only once the ack from
                                                                            // emitSendMessageOrReplyEvent for it has arrived.
                                                                            if (array.optJSONObject(j) != null &&
                                                                                    array.optJSONObject(j).optString("message") != null &&
                                                                                    (!array.optJSONObject(j).optString("message").trim().isEmpty() &&
                                                                                            !array.optJSONObject(j).optString("message").trim().equals("null"))) {
                                                                                JSONObject fromthe = Helper.stringToJsonObject(array.optJSONObject(j).optString("message"));
                                                                                if (fromthe.optString("message_id") != null &&
                                                                                        !fromthe.optString("message_id").trim().isEmpty() &&
                                                                                        !fromthe.optString("message_id").trim().equals("null")) {
                                                                                    array.optJSONObject(j).put("placeholder", fromthe.toString());
                                                                                }
                                                                            } else {
                                                                                if (placeHolderObjectData != null &&
                                                                                        placeHolderObjectData.has(array.optJSONObject(j)
                                                                                        .optString("android_dev_msg_id"))) {
                                                                                    JSONObject ary = new JSONObject();
                                                                                    ary.put("message_id", placeHolderObjectData.optJSONObject(array.optJSONObject(j)
                                                                                            .optString("android_dev_msg_id")).optString("message_id"));
                                                                                    ary.put("created_at", placeHolderObjectData.optJSONObject(array.optJSONObject(j)
                                                                                            .optString("android_dev_msg_id")).optString("created_at"));
                                                                                    array.optJSONObject(j).put("placeholder", ary.toString());
                                                                                }
                                                                            }
                                                                            conversationTable.updateTheFileUploadingStatus(array.optJSONObject(j)
                                                                                    .optString("id"), 0);
                                                                            // previousObjects is keyed by upload id; removing
                                                                            // the response's id lets that id be counted again in
                                                                            // a later run.
                                                                            previousObjects.remove(object.optString("id"));
                                                                            // The row now carries the server-relative file path
                                                                            // and size, which
                                                                            // checkAndRemoveorUpdateTheMessagesAndsend later
                                                                            // encrypts and emits.
                                                                            array.optJSONObject(j).put("attachment", object1.optJSONObject(k).optString("file"));
                                                                            array.optJSONObject(j).put("file_size", object1.optJSONObject(k).optDouble("file_size"));

                                                                            // The local id is android_dev_msg_id with every
                                                                            // occurrence of device_id followed by uuid_number
                                                                            // removed; e.g. values "AB" and "CD" turn "ABCD17"
                                                                            // into "17".
                                                                            String localID = array.optJSONObject(j).optString("android_dev_msg_id")
                                                                                    .replace(sharedPreferences.getString("device_id", "") +
                                                                                            sharedPreferences.getString("uuid_number", ""), "");
                                                                            conversationTable.updateAttachmentServerResponcePath(localID, Api.getImagePath() +
                                                                                    object1.optJSONObject(k).optString("file"));

                                                                            // The chat screen gets a 100 percent update with
                                                                            // handler code 22 only when
                                                                            // AppSocket.SOCKET_OPENED_ACTIVITY is 4 and a
                                                                            // conversation handler is registered.
                                                                            if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 &&
                                                                                    HandlerHolder.conversationHandler != null) {
                                                                                JSONObject data = new JSONObject();
                                                                                data.put("local_id", array.optJSONObject(j).optString("id"));
                                                                                data.put("percentage", 100);
                                                                                HandlerHolder.conversationHandler.obtainMessage(22, data).sendToTarget();
                                                                            }

                                                                        }
                                                                    }
                                                                }
                                                                // offline is cleared before the sync so the
                                                                // stopWhenIdle at the end of
                                                                // checkAndRemoveorUpdateTheMessagesAndsend can stop
                                                                // the service.
                                                                if (successlength == lenght) {
                                                                    offline = false;
                                                                    checkAndRemoveorUpdateTheMessagesAndsend(array,
                                                                            lenght);
                                                                }


                                                            } else {
                                                                // On failure, a size check runs for each item only
                                                                // when a conversation handler exists. A file larger
                                                                // than a positive AppSocket.UPLOAD_FILE_SIZE is
                                                                // reported with code 23, reset to status 0, and the
                                                                // foreground notification is removed. A limit of 0
                                                                // or less turns the check off. Any failure clears
                                                                // offline, and the service stops when no upload runs.
                                                                offline = false;
                                                                stopWhenIdle();
                                                                if (HandlerHolder.conversationHandler != null) {
                                                                    for (int j = 0; j < array.length(); j++) {

                                                                        if (array.optJSONObject(j).optString("attachment") != null &&
                                                                                !array.optJSONObject(j).optString("attachment").trim().isEmpty() &&
                                                                                !array.optJSONObject(j).optString("attachment").trim().equals("null")) {
                                                                            // The size check measures the file at the row's
                                                                            // current attachment path; File.length returns 0 for
                                                                            // a path that does not exist, so such a row is never
                                                                            // reported as too large.
                                                                            File localPath = new File(array.optJSONObject(j).optString("attachment"));
                                                                            if (AppSocket.UPLOAD_FILE_SIZE > 0 &&
                                                                                    AppSocket.UPLOAD_FILE_SIZE < new File(localPath.getPath()).length()) {
                                                                                JSONObject objectSend = new JSONObject();
                                                                                objectSend.put("local_id", array.optJSONObject(j).
                                                                                        optString("id"));
                                                                                HandlerHolder.conversationHandler.obtainMessage(23, objectSend).sendToTarget();
                                                                                stopForeground(true);
                                                                                conversationTable.updateTheFileUploadingStatus(array.optJSONObject(j).optString("id"), 0);
                                                                                if (nManager != null) {
                                                                                    nManager.cancel(1122);
                                                                                    nManager = null;
                                                                                    previousObjects = new JSONObject();
                                                                                }
                                                                            }
                                                                        }
                                                                    }

                                                                }
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                }

                                                @Override
                                                public void onProgressUpdate(int percentage, int position, int change, int id) {

                                                    try {
                                                        // The first progress event for an upload id raises
                                                        // the count in "(n/total)", capped at numberFiles;
                                                        // e.g. with numberFiles 3 the text goes (1/3),
                                                        // (2/3), (3/3).
                                                        if (!previousObjects.has(String.valueOf(id))) {
                                                            previousObjects.put(String.valueOf(id), "");
                                                            if (countOfuploadFile < numberFiles) {
                                                                countOfuploadFile++;
                                                                mBuilder.setContentText("(" + countOfuploadFile + "/" + numberFiles + ")");
                                                                // nManager is fetched again when a teardown has
                                                                // cleared it, so notify still has a manager to call.
                                                                if (nManager == null)
                                                                    nManager = Notifcationmanager.getNotifcationManager(AttachmentForgroundService.this);
                                                                nManager.notify(1122, mBuilder.build());
                                                            }
                                                        }
                                                        // Notification and chat updates are sent only when
                                                        // the percentage differs from the shared previous
                                                        // value, so several uploads reporting different
                                                        // percentages in turn each cause an update.
                                                        if (previous != percentage) {
                                                            previous = percentage;
                                                            mBuilder.setProgress(100, percentage, false);
                                                            if (nManager == null)
                                                                nManager = Notifcationmanager.getNotifcationManager(AttachmentForgroundService.this);
                                                            nManager.notify(1122, mBuilder.build());

                                                            if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 &&
                                                                    HandlerHolder.conversationHandler != null) {
                                                                JSONObject object = new JSONObject();
                                                                object.put("local_id", id);
                                                                object.put("percentage", percentage);
                                                                HandlerHolder.conversationHandler.obtainMessage(22, object).sendToTarget();
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }

                                                }

                                                @Override
                                                public void onError() {
                                                    // onError only clears offline and tries to stop; no
                                                    // row's upload status or chat screen is updated
                                                    // here.
                                                    offline = false;
                                                    stopWhenIdle();
                                                }
                                            });
                                } else {
                                    // In batch mode with nothing to upload, because every row is
                                    // already on the server or has no attachment, the rows are
                                    // synced at once with lenght as the file count.
                                    if (offlineSync) {
                                        offline = false;
                                        checkAndRemoveorUpdateTheMessagesAndsend(array, lenght);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (OutOfMemoryError memoryError) {
                memoryError.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes one single-path message after its file is on the server: it records the new path
     * for the row, drops the message if it was deleted, fails the burnout check or still points at
     * local storage, and otherwise encrypts the attachment path and emits it. s is the
     * server-relative file path; double quotes are stripped before it is joined to
     * Api.getImagePath() with a '/'.
     */
    public void sendDataToServer(JSONObject dta, String s) {

        try {
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(AttachmentForgroundService.this);
            // A deleted message returns with no update, no emit and no stopWhenIdle call.
            if (!conversationTable.checkMessageDeleted(dta.optString("android_dev_msg_id"))) {
                String url = Api.getImagePath();
                // Stores the new path for the row found by its local id; the first argument is the
                // attachment value before the next statement replaces it, so these two steps must
                // stay in this order.
                conversationTable.updateAttachments(dta.optString("attachment"),
                        dta.optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") +
                                sharedPreferences.getString("uuid_number", ""), ""), url + "/" + s.replaceAll("\"", ""));
                dta.put("attachment", s);


                // chatID comes from the entity type stored for the conversation and goes to the
                // encryption call; a non-numeric value throws NumberFormatException, which the
                // outer catch prints, and nothing is sent.
                int chatID = Integer.parseInt(conversationTable.getTheEntityType(dta.optString("is_group"), dta.optString("entity"),
                        dta.optString("entity_type")));

                if (dta != null) {
                    // For entity 1 with status 3, Helper.getTheBurnoutUserAvailable decides
                    // whether the message may still go out; if it returns false the row is updated
                    // through updateTheMessage and nothing is emitted.
                    if (dta.optInt("entity") == 1) {
                        if (dta.optInt("status") == 3) {
                            String receiverid = dta.optString("receiver_id");
                            if (!Helper.getInstance().getTheBurnoutUserAvailable(receiverid, 1)) {
                                conversationTable.updateTheMessage(dta.optString("android_dev_msg_id"));
                                dta = null;
                            }
                        }
                    }
                }


                if (dta != null) {
                    // Messages of types 1, 23 and 26 whose attachment still holds a local storage
                    // path are not emitted; the first test removes double quotes before looking
                    // for the joined text storageemulated, the second looks for /storage/emulated.
                    if (dta.optInt("message_type") == 1 ||
                            dta.optInt("message_type") == 23 ||
                            dta.optInt("message_type") == 26) {
                        if (dta.optString("attachment").replaceAll("\"", "").contains("storageemulated")) {
                            dta = null;
                        } else {
                            if (dta.optString("attachment").contains("/storage/emulated")) {
                                dta = null;
                            }
                        }
                    }
                }

                // Only a null socket is checked here; the connection state is not tested before
                // the emit.
                if (dta != null && getSocket() != null) {
                    if (dta.optString("attachment") != null &&
                            !dta.optString("attachment").trim().isEmpty() &&
                            !dta.optString("attachment").trim().equals("null")) {
                        String encrypted_message = "";
                        // The key depends on the logged-in user, the receiver, the entity and the
                        // message id; any exception leaves encrypted_message empty, which drops
                        // the message below.
                        try {
                            String key = Helper.getInstance().getTheEncryptionSecretKey(AttachmentForgroundService.this, AppSocket.loginUserID, dta.optString("receiver_id"),
                                    dta.optInt("entity"), dta.optString("android_dev_msg_id"));
                            encrypted_message = Helper.getInstance().cryptLibEncryptMessage(dta.optString("attachment"), key, chatID, dta.optString("receiver_id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (encrypted_message != null && !encrypted_message.trim().isEmpty() &&
                                !encrypted_message.trim().equals("null")) {
                            dta.put("attachment", encrypted_message);
                        } else {
                            dta = null;
                        }
                    }

                    // is_reply 1 selects the reply_message event, any other value send_message;
                    // the payload is the row itself with its attachment replaced by the encrypted
                    // path.
                    if (dta != null) {
                        if (dta.optInt("is_reply") == 1) {
                            getSocket().emit("reply_message", dta);
                        } else {
                            getSocket().emit("send_message", dta);
                        }
                    }
                }
                // Reached for every message that was not deleted, whether or not it was emitted;
                // it stops the service only when both flags are false.
                stopWhenIdle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //sends the unsent attachments
    private void sendTheUnreadAttachmnets(ArrayList<String> ids) {


        // The id list becomes a comma-separated filter through toString with brackets removed:
        // [12, 15] becomes "12, 15". A null or empty list leaves the filter empty and sets
        // typeRequest, which selects the batch path.
        String localUUIDS = "";
        boolean typeRequest = false;
        if (ids != null && ids.size() > 0) {
            localUUIDS += ids.toString().replace("[", "").replace("]", "");
        } else {
            typeRequest = true;
        }
        // socket_connect_time is used as the time filter only while the socket is not connected;
        // with a connected socket the filter is empty.
        String time = sharedPreferences.getString("socket_connect_time", "");

        List<JSONObject> unsentAttachment = new ArrayList<>();
        if (mSocket != null && mSocket.connected()) {
            unsentAttachment = conversationTable.getUnsentMessagesswithAttachment(AppSocket.loginUserID, "", localUUIDS);
        } else {
            unsentAttachment = conversationTable.getUnsentMessagesswithAttachment(AppSocket.loginUserID, time, localUUIDS);
        }
        JSONArray array = null;
        List<Map<String, String>> attachment_list = null;
        // attachment_list collects only rows of message type 1, 23 or 26, each with its local id,
        // local path and caption, the caption being empty for "", "null" or "(null)"; the full row
        // array, other types included, is what goes to sendAttachemntToAWSServer.
        if (unsentAttachment != null && unsentAttachment.size() > 0) {
            array = new JSONArray(unsentAttachment);
            attachment_list = new ArrayList<>();
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    if (array.optJSONObject(i).optInt("message_type") == 1 ||
                            array.optJSONObject(i).optInt("message_type") == 23 ||
                            array.optJSONObject(i).optInt("message_type") == 26) {
                        Map<String, String> map = new HashMap<>();
                        String id = array.optJSONObject(i).optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") +
                                sharedPreferences.getString("uuid_number", ""), "");
                        map.put("id", id);
                        map.put("path", array.optJSONObject(i).optString("attachment"));
                        if (array.optJSONObject(i).optString("caption") != null &&
                                !array.optJSONObject(i).optString("caption").isEmpty() &&
                                !array.optJSONObject(i).optString("caption").equals("null") &&
                                !array.optJSONObject(i).optString("caption").equals("(null)")) {
                            map.put("caption", array.optJSONObject(i).optString("caption"));
                        } else {
                            map.put("caption", "");
                        }
                        attachment_list.add(map);
                    }
                }
            }
        }
        // Nothing starts, and no notification is shown, unless at least one row has one of those
        // types; placeHolderObjectData is cleared so entries from an earlier batch are not read
        // for this one.
        if (unsentAttachment != null && unsentAttachment.size() > 0)
            if (attachment_list != null && attachment_list.size() > 0) {
                placeHolderObjectData = new JSONObject();
                sendAttachemntToAWSServer(attachment_list, array, typeRequest);
            }
    }

    /**
     * Posts handler code 26 once per row, with the local id stripped of device_id and uuid_number
     * plus receiver_id, while AppSocket.SOCKET_OPENED_ACTIVITY is 4; rows are skipped one by one
     * whenever no conversation handler is registered.
     */
    private void sendTheProgressInformationToChatPage(List<JSONObject> array) {

        try {
            if (array != null && array.size() > 0 &&
                    AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                for (int j = 0; j < array.size(); j++) {
                    if (HandlerHolder.conversationHandler != null) {
                        JSONObject object = new JSONObject();
                        String localID = array.get(j).optString("android_dev_msg_id")
                                .replace(sharedPreferences.getString("device_id", "") +
                                        sharedPreferences.getString("uuid_number", ""), "");
                        object.put("local_id", localID);
                        object.put("receiver_id", array.get(j).optString("receiver_id"));
                        HandlerHolder.conversationHandler.obtainMessage(26, object).sendToTarget();
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of listArray; a row matches when its "id" text equals the decimal form of the
     * int, so "07" does not match 7, and an empty array gives false.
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
     * Finds the first entry in attach whose id equals the given id, takes its local_id, and looks
     * for a row in array whose android_dev_msg_id, with device_id plus uuid_number removed and
     * trimmed, equals it exactly. Returns {"local_id": ...} on a match, otherwise an empty object;
     * only that first attach entry is examined, even when it has no usable local_id.
     */
    private JSONObject getTheFileData(int id, JSONArray array, JSONArray attach) {

        JSONObject object = new JSONObject();
        if (array != null && array.length() > 0) {
            if (attach != null && attach.length() > 0) {
                for (int s = 0; s < attach.length(); s++) {
                    if (attach.optJSONObject(s).optInt("id") == id) {
                        String id1 = attach.optJSONObject(s).optString("local_id");
                        if (id1 != null && !id1.trim().isEmpty() && !id1.trim().equals("null")) {
                            for (int j = 0; j < array.length(); j++) {
                                String msgid = sharedPreferences.getString("device_id", "") +
                                        sharedPreferences.getString("uuid_number", "");
                                String localid = array.optJSONObject(j).optString("android_dev_msg_id");
                                // The contains test is only a quick filter; the exact comparison
                                // after removing the prefix keeps an id such as 17 from matching
                                // inside 117.
                                if (localid.contains(id1)) {
                                    localid = localid.replace(msgid, "");
                                    if (localid.trim().equals(id1.trim())) {
                                        try {
                                            object.put("local_id", localid);
                                            return object;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        return object;
                    }
                }
            }
        }
        return object;
    }

    /**
     * True when any name equals path after both are trimmed; a null or empty list gives false.
     */
    private boolean checkFileAlreadyExists(List<String> fileNames, String path) {

        if (fileNames != null && fileNames.size() > 0) {
            for (int j = 0; j < fileNames.size(); j++) {
                if (fileNames.get(j).trim().equals(path.trim()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Final step of the batch path: filters the rows, encrypts each attachment path, emits what
     * remains as one sync_offline_messages event if the socket is connected, lowers numberFiles by
     * fileCount without going below 0 and calls stopWhenIdle. The array is changed in place.
     */
    private void checkAndRemoveorUpdateTheMessagesAndsend(JSONArray array, int fileCount) {

        try {
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    boolean conti = true;
                    if (array.optJSONObject(i).optInt("entity") == 1) {
                        if (array.optJSONObject(i).optInt("status") == 3) {
                            String receiverid = array.optJSONObject(i).optString("receiver_id");
                            if (!Helper.getInstance().getTheBurnoutUserAvailable(receiverid, 1)) {
                                conversationTable.updateTheMessage(array.optJSONObject(i).optString("android_dev_msg_id"));
                                // JSONArray.remove shifts later rows down, so i-- makes the loop
                                // look at the same index again; without it the row after a removed
                                // one would be skipped.
                                array.remove(i);
                                conti = false;
                                i--;
                                continue;
                            }
                        }
                    }

                    // Rows of types 1, 23 and 26 whose attachment is still a local storage path
                    // are dropped from the batch, using the same two tests as sendDataToServer.
                    if (array.optJSONObject(i).optInt("message_type") == 1 ||
                            array.optJSONObject(i).optInt("message_type") == 23 ||
                            array.optJSONObject(i).optInt("message_type") == 26) {
                        if (array.optJSONObject(i).optString("attachment").replaceAll("\"", "").contains("storageemulated")) {
                            array.remove(i);
                            conti = false;
                            i--;
                            continue;
                        } else {
                            if (array.optJSONObject(i).optString("attachment").contains("/storage/emulated")) {
                                array.remove(i);
                                conti = false;
                                i--;
                                continue;
                            }
                        }
                    }

                    // Rows with an empty attachment stay in the batch and are sent without
                    // encryption; among rows with an attachment, a failed or empty encryption
                    // removes the row.
                    if (conti && array.optJSONObject(i).optString("attachment") != null &&
                            !array.optJSONObject(i).optString("attachment").trim().isEmpty() &&
                            !array.optJSONObject(i).optString("attachment").trim().equals("null")) {
                        String encrypted_message = "";
                        try {
                            String key = Helper.getInstance().getTheEncryptionSecretKey(AttachmentForgroundService.this, AppSocket.loginUserID, array.optJSONObject(i).optString("receiver_id"),
                                    array.optJSONObject(i).optInt("entity"), array.optJSONObject(i).optString("android_dev_msg_id"));
                            encrypted_message = Helper.getInstance().cryptLibEncryptMessage(array.optJSONObject(i).optString("attachment"), key,
                                    array.optJSONObject(i).optInt("entity"), array.optJSONObject(i).optString("receiver_id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (encrypted_message != null && !encrypted_message.trim().isEmpty() && !encrypted_message.trim().equals("null")) {
                            array.optJSONObject(i).put("attachment", encrypted_message);
                        } else {
                            array.remove(i);
                            i--;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the socket is missing or not connected, the filtered rows are not emitted, but
        // numberFiles still drops and stopWhenIdle still runs.
        if (array != null && array.length() > 0 && getSocket() != null &&
                getSocket().connected()) {

            getSocket().emit("sync_offline_messages", array);
        }
        // Example: numberFiles 5 and fileCount 3 leave 2; fileCount 7 would give -2, which is
        // raised to 0.
        numberFiles = numberFiles - fileCount;
        if (numberFiles < 0) {
            numberFiles = 0;
        }
        stopWhenIdle();
    }

    /**
     * The shared stop point for upload work: with offline and online both false it removes the
     * foreground notification, cancels id 1122, resets the seen-id set and calls stopSelf. With
     * either flag set the call does nothing, so the other path must call it again when it
     * finishes.
     */
    private void stopWhenIdle() {
        if (!offline && !online) {
            stopForeground(true);
            if (nManager != null) {
                nManager.cancel(1122);
                nManager = null;
                previousObjects = new JSONObject();
            }
            stopSelf();
        }
    }

    /**
     * Same notification cleanup as stopWhenIdle without stopSelf, so a stop by the system does not
     * leave notification 1122 showing; exceptions are printed so they do not skip super.onDestroy.
     */
    @Override
    public void onDestroy() {

        try {
            stopForeground(true);
            if (nManager != null) {
                nManager.cancel(1122);
                nManager = null;
                previousObjects = new JSONObject();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Picks the socket source by what is registered: the application's socket when the main
     * activity handler exists, otherwise the background service's socket, the Oreo job class from
     * API 26 and SocketService below it. With no socket it clears the main activity handler and,
     * if the app is in the background with no background service, starts one, yet still returns
     * null this time. A disconnected socket gets connect(), which does not wait, so callers test
     * connected() themselves.
     */
    private Socket getSocket() {

        try {
            //initialize the socket
            if (HandlerHolder.mainActivityUiHandler != null) {
                mSocket = ((AppSocket) getApplication()).getSocketOn();
            } else {
                if (HandlerHolder.backgroundservice != null) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        mSocket = BackgroundServiceForOreo.getSocketon();
                    } else {
                        mSocket = SocketService.getSocketOn();
                    }
                }
            }
            if (mSocket == null) {
                HandlerHolder.mainActivityUiHandler = null;
                if (!Helper.getInstance().isAppForground(AttachmentForgroundService.this)) {
                    if (HandlerHolder.backgroundservice == null) {
                        if (Build.VERSION.SDK_INT >= 26) {
                            BackgroundServiceForOreo.startJob();
                        } else {
                            startService(new Intent(getApplicationContext(), SocketService.class));
                        }
                    }
                }
            } else if (mSocket != null && !mSocket.connected()) {
                mSocket.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSocket;
    }

    /**
     * Foreground start for API 26 and later: creates the channel at IMPORTANCE_NONE with sound off
     * and private lock-screen visibility, builds an ongoing notification with a progress bar at 0
     * and keeps the builder in mBuilder for the progress callbacks.
     */
    private void startMyOwnForeground() {

        String NOTIFICATION_CHANNEL_ID = "com.torviro.troopim";
        String channelName = "Attachmentuploading";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
        chan.setLightColor(Color.BLUE);
        chan.setSound(null, null);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nManager = Notifcationmanager.getNotifcationManager(AttachmentForgroundService.this);
        nManager.createNotificationChannel(chan);
        mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = mBuilder.setOngoing(true)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle("uploading file")
                .setSound(null)
                .setPriority(Notification.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setProgress(100, 0, false)
                .build();
        // startForeground posts the notification and marks the service foreground in one call;
        // notify later reuses id 1122 for progress, and every teardown cancels that same id.
        startForeground(1122, notification);
    }

    /**
     * Lollipop and later get the ic_notifictation_logo drawable, earlier versions
     * notification_imicon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_imicon;
    }

    /**
     * Foreground start below API 26, where no channel exists: builds a big-text notification with
     * a large icon and a 0 percent progress bar, stores it in mBuilder and nManager, and posts it
     * under id 1122. The PendingIntent wraps an empty Intent with flags 0 and is set as the
     * full-screen intent.
     */
    public void startForegroundService() {

        Intent intent = new Intent();
        PendingIntent contentIntent = PendingIntent.getActivity(this,
                0, intent, 0);
        mBuilder = new NotificationCompat.Builder(this);
        nManager = Notifcationmanager.getNotifcationManager(this);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle("uploading file");
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(getNotificationIcon());
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notification_imicon);
        mBuilder.setLargeIcon(largeIconBitmap);
        // PRIORITY_MAX is honoured on the versions that take this path, where priority is set per
        // notification rather than per channel.
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setFullScreenIntent(contentIntent, true);
        mBuilder.setProgress(100, 0, false);
        // Start service in foreground mode
        startForeground(1122, mBuilder.build());
    }

    /**
     * Emits a placeholder message of message_type 27 for a batch row whose stored message has no
     * message_id yet. The ack's message_id and created_at are saved to the database, posted to the
     * chat screen with handler code 1176 and stored in placeHolderObjectData, where the batch
     * onFinish picks them up. Nothing is sent when the socket is missing or not connected.
     */
    private void emitSendMessageOrReplyEvent(JSONObject array) {
        try {
            if (array != null && array.optString("message") != null &&
                    !array.optString("message").trim().isEmpty() &&
                    !array.optString("message").trim().equals("null")) {
                JSONObject object = Helper.stringToJsonObject(array.optString("message"));
                // A row whose stored message already has a message_id needs no new placeholder, so
                // this branch does nothing.
                if (object.optString("message_id") != null &&
                        !object.optString("message_id").trim().isEmpty() &&
                        !object.optString("message_id").trim().equals("null")) {
                } else {
                    if (getSocket() != null && getSocket().connected()) {
                        JSONObject object1 = new JSONObject();
                        object1.put("sender_id", array.optString("sender_id"));
                        object1.put("receiver_id", array.optString("receiver_id"));
                        object1.put("is_forkout", array.optString("is_forkout"));
                        object1.put("created_at", array.optString("created_at"));
                        object1.put("message_type", 27);
                        JSONObject ary = new JSONObject();
                        // The payload carries only the file's name and extension, not its path:
                        // type 1 puts name, extension and caption in the inner message JSON, type
                        // 23 puts is_audio_message 1, other types leave it empty.
                        String name = FileFormatHelper.getInstance().getFileName(array.optString("attachment"));
                        String extenstion = FileFormatHelper.getInstance().getFileExtentonFromPath(array.optString("attachment"));
                        if (array.optInt("message_type") == 1) {
                            ary.put("attachment_name", name);
                            ary.put("attachment_extension", extenstion);
                            ary.put("caption", array.optString("caption"));
                        } else {
                            if (array.optInt("message_type") == 23) {
                                ary.put("is_audio_message", 1);
                            }
                        }
                        object1.put("status", array.optInt("status"));
                        object1.put("message", ary.toString());
                        object1.put("attachment", name + "." + extenstion);
                        object1.put("caption", array.optString("caption"));
                        object1.put("entity", array.optInt("entity"));
                        // Replies also carry the row's message_id and go out as reply_message
                        // instead of send_message.
                        if (array.optInt("is_reply") == 1) {
                            object1.put("message_id", array.optString("message_id"));
                        }
                        object1.put("android_dev_msg_id", array.optString("android_dev_msg_id"));

                        String emitter = "send_message";
                        if (array.optInt("is_reply") == 1) {
                            emitter = "reply_message";
                        }
                        // The ack runs after this method has returned; array is captured, and its
                        // android_dev_msg_id keys both the database update and the map entry.
                        getSocket().emit(emitter, object1, new Ack() {
                            @Override
                            public void call(Object... args) {

                                // The ack must report success true and hold a data object with
                                // message_id and created_at; a missing data object throws inside
                                // the try and is printed.
                                JSONObject object = (JSONObject) args[0];
                                if (object != null && object.optBoolean("success")) {
                                    try {
                                        JSONObject ary = new JSONObject();
                                        ary.put("message_id", object.optJSONObject("data").optString("message_id"));
                                        ary.put("created_at", object.optJSONObject("data").optString("created_at"));
                                        conversationTable.updateThePlaceHolderData(array.optString("android_dev_msg_id"), ary.toString());
                                        if (HandlerHolder.conversationHandler != null) {
                                            ary.put("id", array.optString("android_dev_msg_id"));
                                            HandlerHolder.conversationHandler.obtainMessage(1176, ary.toString()).sendToTarget();
                                        }
                                        JSONObject obj = new JSONObject();
                                        obj.put("message_id", object.optJSONObject("data").optString("message_id"));
                                        obj.put("created_at", object.optJSONObject("data").optString("created_at"));
                                        placeHolderObjectData.put(array.optString("android_dev_msg_id"), obj);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                    }
                }
            } else {
                // For a row with no stored message at all, the same placeholder payload is built
                // and its ack handled exactly as above.
                if (getSocket() != null && getSocket().connected()) {
                    JSONObject object1 = new JSONObject();
                    object1.put("sender_id", array.optString("sender_id"));
                    object1.put("receiver_id", array.optString("receiver_id"));
                    object1.put("is_forkout", array.optString("is_forkout"));
                    object1.put("created_at", array.optString("created_at"));
                    object1.put("message_type", 27);
                    JSONObject ary = new JSONObject();
                    String name = FileFormatHelper.getInstance().getFileName(array.optString("attachment"));
                    String extenstion = FileFormatHelper.getInstance().getFileExtentonFromPath(array.optString("attachment"));
                    if (array.optInt("message_type") == 1) {
                        ary.put("attachment_name", name);
                        ary.put("attachment_extension", extenstion);
                        ary.put("caption", array.optString("caption"));
                    } else {
                        if (array.optInt("message_type") == 23) {
                            ary.put("is_audio_message", 1);
                        }
                    }
                    object1.put("status", array.optInt("status"));
                    object1.put("message", ary.toString());
                    object1.put("attachment", name + "." + extenstion);
                    object1.put("caption", array.optString("caption"));
                    object1.put("entity", array.optInt("entity"));
                    if (array.optInt("is_reply") == 1) {
                        object1.put("message_id", array.optString("message_id"));
                    }
                    object1.put("android_dev_msg_id", array.optString("android_dev_msg_id"));

                    String emitter = "send_message";
                    if (array.optInt("is_reply") == 1) {
                        emitter = "reply_message";
                    }
                    getSocket().emit(emitter, object1, new Ack() {
                        @Override
                        public void call(Object... args) {

                            JSONObject object = (JSONObject) args[0];
                            if (object != null && object.optBoolean("success")) {
                                try {
                                    JSONObject ary = new JSONObject();
                                    ary.put("message_id", object.optJSONObject("data").optString("message_id"));
                                    ary.put("created_at", object.optJSONObject("data").optString("created_at"));
                                    conversationTable.updateThePlaceHolderData(array.optString("android_dev_msg_id"), ary.toString());
                                    if (HandlerHolder.conversationHandler != null) {
                                        ary.put("id", array.optString("android_dev_msg_id"));
                                        HandlerHolder.conversationHandler.obtainMessage(1176, ary.toString()).sendToTarget();
                                    }
                                    JSONObject obj = new JSONObject();
                                    obj.put("message_id", object.optJSONObject("data").optString("message_id"));
                                    obj.put("created_at", object.optJSONObject("data").optString("created_at"));
                                    placeHolderObjectData.put(array.optString("android_dev_msg_id"), obj);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start-only service: binding returns null.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * One-row send for the non-batch path. The constructor does all the work: it emits a
     * placeholder unless the stored message already has a message_id, waits for the ack, then
     * uploads the file in sendAttachment, and placeHolderObject keeps the ack so the upload's
     * onFinish can copy its message_id and created_at into the row.
     */
    public class SendMessage {

        JSONObject placeHolderObject = new JSONObject();

        public SendMessage(JSONObject array) {
            try {
                // A null row gives a null fromthe and falls into the emit branch, where the first
                // access throws and the catch prints it.
                JSONObject fromthe = array != null ? Helper.stringToJsonObject(array.optString("message")) : null;
                // With a stored message_id, the upload starts at once. Otherwise the placeholder
                // is emitted first.
                if (fromthe != null && fromthe.optString("message_id") != null &&
                        !fromthe.optString("message_id").trim().isEmpty() &&
                        !fromthe.optString("message_id").trim().equals("null")) {
                    sendAttachment(array);
                } else {
                    // With no connected socket the row is left untouched: no placeholder, no
                    // upload, and online is not set.
                    if (getSocket() != null && getSocket().connected()) {

                        JSONObject object1 = new JSONObject();
                        object1.put("sender_id", array.optString("sender_id"));
                        object1.put("receiver_id", array.optString("receiver_id"));
                        object1.put("is_forkout", array.optString("is_forkout"));
                        object1.put("created_at", array.optString("created_at"));
                        object1.put("message_type", 27);
                        JSONObject ary = new JSONObject();
                        String name = FileFormatHelper.getInstance().getFileName(array.optString("attachment"));
                        String extenstion = FileFormatHelper.getInstance().getFileExtentonFromPath(array.optString("attachment"));
                        if (array.optInt("message_type") == 1) {
                            ary.put("attachment_name", name);
                            ary.put("attachment_extension", extenstion);
                            ary.put("caption", array.optString("caption"));
                        } else {
                            if (array.optInt("message_type") == 23) {
                                ary.put("is_audio_message", 1);
                            }
                        }
                        object1.put("message", ary.toString());
                        object1.put("attachment", name + "." + extenstion);
                        object1.put("caption", array.optString("caption"));
                        object1.put("entity", array.optInt("entity"));
                        if (array.optInt("is_reply") == 1) {
                            object1.put("message_id", array.optString("message_id"));
                        }
                        object1.put("status", array.optInt("status"));
                        object1.put("android_dev_msg_id", array.optString("android_dev_msg_id"));

                        String emitter = "send_message";
                        if (array.optInt("is_reply") == 1) {
                            emitter = "reply_message";
                        }
                        // Same ack handling as emitSendMessageOrReplyEvent, except the result is
                        // kept in placeHolderObject instead of placeHolderObjectData.
                        getSocket().emit(emitter, object1, new Ack() {
                            @Override
                            public void call(Object... args) {
                                JSONObject object = (JSONObject) args[0];
                                if (object != null && object.optBoolean("success")) {
                                    try {
                                        JSONObject ary = new JSONObject();
                                        ary.put("message_id", object.optJSONObject("data").optString("message_id"));
                                        ary.put("created_at", object.optJSONObject("data").optString("created_at"));
                                        conversationTable.updateThePlaceHolderData(array.optString("android_dev_msg_id"), ary.toString());
                                        if (HandlerHolder.conversationHandler != null) {
                                            ary.put("id", array.optString("android_dev_msg_id"));
                                            HandlerHolder.conversationHandler.obtainMessage(1176, ary.toString()).sendToTarget();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The upload starts only after a successful ack; a failed ack
                                    // leaves the row as it was.
                                    placeHolderObject = object;
                                    sendAttachment(array);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Decides for one row whether its file still needs uploading, with the same '#'/space copy
         * rule and file_path test as the batch path. If it does, the file goes up alone through
         * FileUploader and onFinish hands the row to sendDataToServer; if not, sendDataToServer
         * runs at once with the row's current attachment.
         */
        private void sendAttachment(JSONObject array) {

            File[] files = new File[1];
            String[] captions = new String[1];
            int[] ids = new int[1];
            boolean send = false;
            try {
                // The '#' and space test below decides whether a copy from FileFormatHelper or
                // this file itself is uploaded.
                File localAttachment = new File(array.optString("attachment"));
                if (array.optString("attachment").contains("#") ||
                        array.optString("attachment").contains(" ")) {
                    String attachment = localAttachment.getName();
                    File file = null;
                    if (localAttachment.exists()) {
                        file = FileFormatHelper.getInstance().createImageFile(attachment, "Sent");
                        if (!file.exists()) {
                            file.createNewFile();
                            FileFormatHelper.getInstance().copyFile(localAttachment, file);
                        }
                    }
                    String filePath = array.optString("file_path");
                    if (filePath != null &&
                            !filePath.trim().isEmpty() && !filePath.equals("null")) {
                        int fileSize = Helper.exists(filePath);
                        if (fileSize != 0) {
                            // The attachment becomes file_path with Api.getImagePath() removed,
                            // e.g. that prefix followed by "a/b.jpg" leaves "a/b.jpg".
                            array.put("attachment", filePath.replace(Api.getImagePath(), ""));
                            array.put("file_size", fileSize);
                            conversationTable.updateTheFileUploadingStatus(array.optString("id"), 0);
                        } else {
                            send = true;
                            files[0] = file;
                            captions[0] = array.optString("caption");
                            ids[0] = array.optInt("id");
                            conversationTable.updateTheFileUploadingStatus(array.optString("id"), 1);
                        }
                    } else {
                        send = true;
                        files[0] = file;
                        captions[0] = array.optString("caption");
                        ids[0] = array.optInt("id");
                        conversationTable.updateTheFileUploadingStatus(array.optString("id"), 1);
                    }

                } else {
                    String filePath = array.optString("file_path");
                    if (filePath != null &&
                            !filePath.trim().isEmpty() && !filePath.equals("null")) {
                        int fileSize = Helper.exists(filePath);
                        if (fileSize != 0) {
                            array.put("attachment", filePath.replace(Api.getImagePath(), ""));
                            array.put("file_size", fileSize);
                            conversationTable.updateTheFileUploadingStatus(array.optString("id"), 0);
                        } else {
                            send = true;
                            files[0] = localAttachment;
                            captions[0] = array.optString("caption");
                            ids[0] = array.optInt("id");
                            conversationTable.updateTheFileUploadingStatus(array.optString("id"), 1);
                        }
                    } else {
                        send = true;
                        files[0] = localAttachment;
                        captions[0] = array.optString("caption");
                        ids[0] = array.optInt("id");
                        conversationTable.updateTheFileUploadingStatus(array.optString("id"), 1);
                    }
                }
            } catch (Exception error) {
                error.printStackTrace();
            }

            // numberFiles is raised and online set before the upload starts, so stopWhenIdle keeps
            // the service running until this file is accounted for.
            if (send) {
                numberFiles = numberFiles + 1;
                online = true;
                FileUploader fileUploader = new FileUploader();
                fileUploader.uploadFiles(Api.ApiFileUpload(), "messenger_attachment", files, "messenger_attachment_caption", captions,
                        ids, new FileUploader.FileUploaderCallback() {
                            @Override
                            public void onFinish(String[] responses) {
                                for (int i = 0; i < responses.length; i++) {
                                    String response = responses[i];
                                    try {
                                        JSONObject object = new JSONObject(response);
                                        if (object.optBoolean("success")) {
                                            //after uploading update the attachment path
                                            if (array != null) {
                                                // Matching uses the last '/' segment of the row's
                                                // current attachment against each returned file;
                                                // only the first match is used because of the break
                                                // below.
                                                String[] attachname = array.optString("attachment").split("/");
                                                String nameofTheAttachment = attachname[attachname.length - 1];
                                                JSONArray object1 = object.optJSONArray("attachment_list");

                                                // The total is lowered by the number of files in the
                                                // response. online is cleared once no file
                                                // remains.
                                                numberFiles = numberFiles - object1.length();
                                                // Example: two SendMessage uploads make numberFiles
                                                // 2; the first response with one file leaves 1, so
                                                // online stays true; the second brings it to 0 and
                                                // clears online.
                                                if (numberFiles <= 0) {
                                                    online = false;
                                                }

                                                for (int k = 0; k < object1.length(); k++) {
                                                    String[] filename = object1.optJSONObject(k).optString("file").split("/");
                                                    String fname = filename[filename.length - 1];
                                                    if (nameofTheAttachment.equals(fname)) {
                                                        if (array != null &&
                                                                array.optString("message") != null &&
                                                                (!array.optString("message").trim().isEmpty() &&
                                                                        !array.optString("message").trim().equals("null"))) {
                                                            JSONObject fromthe = Helper.stringToJsonObject(array.optString("message"));
                                                            if (fromthe.optString("message_id") != null &&
                                                                    !fromthe.optString("message_id").trim().isEmpty() &&
                                                                    !fromthe.optString("message_id").trim().equals("null")) {
                                                                array.put("placeholder", fromthe.toString());
                                                            }
                                                        } else {
                                                            JSONObject ary = new JSONObject();
                                                            // placeHolderObject is set only by the ack in the
                                                            // constructor, so for a row whose stored message was
                                                            // empty this reads the data object from the ack that
                                                            // came before the upload began.
                                                            ary.put("message_id", placeHolderObject.optJSONObject("data").optString("message_id"));
                                                            ary.put("created_at", placeHolderObject.optJSONObject("data").optString("created_at"));
                                                            array.put("placeholder", ary.toString());
                                                        }
                                                        conversationTable.updateTheFileUploadingStatus(array.optString("id"), 0);
                                                        array.put("attachment", object1.optJSONObject(k).optString("file"));
                                                        array.put("file_size", object1.optJSONObject(k).optDouble("file_size"));
                                                        // Cleared by row id before sendDataToServer, whose
                                                        // stopWhenIdle may end the service; the database
                                                        // path update and the 100 percent post still run
                                                        // after it.
                                                        previousObjects.remove(array.optString("id"));
                                                        sendDataToServer(array, array.optString("attachment"));
                                                        String localID = array.optString("android_dev_msg_id")
                                                                .replace(sharedPreferences.getString("device_id", "") +
                                                                        sharedPreferences.getString("uuid_number", ""), "");
                                                        conversationTable.updateAttachmentServerResponcePath(localID,
                                                                Api.getImagePath() + object1.optJSONObject(k).optString("file"));
                                                        if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 &&
                                                                HandlerHolder.conversationHandler != null) {
                                                            JSONObject data = new JSONObject();
                                                            data.put("local_id", array.optString("id"));
                                                            data.put("percentage", 100);
                                                            HandlerHolder.conversationHandler.obtainMessage(22, data).sendToTarget();
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        } else {
                                            // A failed response counts the file as done; the chat
                                            // screen is told with code 23, the row's status goes
                                            // to 0 and the notification is removed, but only when
                                            // a conversation handler is registered.
                                            numberFiles = numberFiles - 1;
                                            if (numberFiles <= 0) {
                                                online = false;
                                            }
                                            if (HandlerHolder.conversationHandler != null) {
                                                if (array != null) {
                                                    JSONObject objectSend = new JSONObject();
                                                    objectSend.put("local_id", array.optString("id"));
                                                    conversationTable.updateTheFileUploadingStatus(array.optString("id"),
                                                            0);
                                                    HandlerHolder.conversationHandler.obtainMessage(23, objectSend).sendToTarget();
                                                    stopForeground(true);
                                                    if (nManager != null) {
                                                        nManager.cancel(1122);
                                                        nManager = null;
                                                        previousObjects = new JSONObject();
                                                    }
                                                }
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            @Override
                            public void onProgressUpdate(int percentage, int position, int change, int id) {

                                try {
                                    if (!previousObjects.has(String.valueOf(id))) {
                                        previousObjects.put(String.valueOf(id), "");
                                        // This path writes the count into the title, while the
                                        // batch path uses the content text; the test allows
                                        // counting while countOfuploadFile is at most numberFiles.
                                        if (countOfuploadFile <= numberFiles) {
                                            countOfuploadFile++;
                                            mBuilder.setOngoing(true);
                                            mBuilder.setContentTitle("(" + countOfuploadFile + "/" + numberFiles + ")");
                                            if (nManager == null)
                                                nManager = Notifcationmanager.getNotifcationManager(AttachmentForgroundService.this);
                                            nManager.notify(1122, mBuilder.build());
                                        }
                                    }
                                    // previousSingle filters repeated percentages for this path
                                    // the way previous does for the batch path.
                                    if (previousSingle != percentage) {
                                        previousSingle = percentage;
                                        mBuilder.setOngoing(true);
                                        mBuilder.setProgress(100, percentage, false);
                                        if (nManager == null)
                                            nManager = Notifcationmanager.getNotifcationManager(AttachmentForgroundService.this);
                                        nManager.notify(1122, mBuilder.build());

                                        if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 &&
                                                HandlerHolder.conversationHandler != null) {
                                            JSONObject object = new JSONObject();
                                            object.put("local_id", id);
                                            object.put("percentage", percentage);
                                            HandlerHolder.conversationHandler.obtainMessage(22, object).sendToTarget();
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onError() {
                                // An upload error only lowers numberFiles and clears online at
                                // zero; the row's status and the notification are left as they
                                // are.
                                numberFiles = numberFiles - 1;
                                if (numberFiles <= 0) {
                                    online = false;
                                }
                            }
                        });
            } else {
                // No upload was queued for this row, so it is sent at once with its current
                // attachment value.
                if (array != null) {
                    sendDataToServer(array, array.optString("attachment"));
                }
            }
        }
    }
}
