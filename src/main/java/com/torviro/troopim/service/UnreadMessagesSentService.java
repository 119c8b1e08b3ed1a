/*
 * Android started service that, on each start while the stored login flag is set, emits stored
 * messages from the conversation table over the socket as "sync_offline_messages" and makes sure
 * the attachment upload service is running. Upload results arrive by several routes: the
 * FileUploader callback in sendAttachemntToAWSServer, requestCompleted, fileUploads, and the S3
 * listener UploadAWSListenerOffline through sendAttachemntToOfflineAWSServer. Each route rewrites
 * message attachments to server paths and then calls checkAndRemoveorUpdateTheMessagesAndsend,
 * which encrypts, filters and emits the batch. Progress and failures go to
 * HandlerHolder.conversationHandler as numbered messages. sharedPreferences and mSocket are set by
 * onStartCommand and sendTheUnreadMessages and read by the rest, while listArray, attachment_list
 * and successlength are shared across callbacks.
 */
package com.torviro.troopim.service;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FileUploader;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.AttachmentList;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UnreadMessagesSentService extends Service {

    /**
     * Obtained lazily through ConversationTable.getInstance. onStartCommand, sendTheUnreadMessages
     * and sendAttachemntToOfflineAWSServer each fill it when null, so the other helpers depend on
     * one of these having run first.
     */
    ConversationTable conversationTable;
    /**
     * Shared record of S3 transfers in progress, with one {local_id, id} object per transfer id.
     * UploadAWSListenerOffline writes it on IN_PROGRESS, and getTheFileData reads it to turn a
     * transfer id back into a message local id.
     */
    JSONArray listArray = new JSONArray();
    //AWS
    List<String> attachment_list = new ArrayList<>(), attachmanet_list_ids = new ArrayList<>();
    /**
     * Read from the private shared preferences in onStartCommand, and only while the login flag is
     * set.
     */
    String AWS_ACCESS_KEY, AWS_SECRET_KEY, AWS_ANDROID_FILE_PATH, AWS_BUCKET_NAME, AWS_RESIZE_BUCKET_NAME, AWS_END_POINT, AWS_REGION, AWS_FILE_KEY;
    /**
     * Set on every onStartCommand. sendTheUnreadMessages, sendTheProgressInformationToChatPage,
     * sendAttachemntToOfflineAWSServer and getTheFileData read device_id, uuid_number or
     * socket_connect_time from it, so they need onStartCommand to have run first.
     */
    SharedPreferences sharedPreferences;

    /**
     * Elapsed-realtime stamp of the last accepted sendTheUnreadMessages run, used to debounce
     * repeated starts.
     */
    private long mLastClickTimeMilli = 0;
    /**
     * Chosen in sendTheUnreadMessages and reused by checkAndRemoveorUpdateTheMessagesAndsend for
     * its emit; while it is null or disconnected, nothing is emitted.
     */
    Socket mSocket;
    /**
     * Count of successful upload responses for the current sendAttachemntToAWSServer batch. It is
     * reset to 0 when each batch starts.
     */
    int successlength = 0;

    /**
     * Reads the login flag and the AWS settings from the private preferences file and runs
     * sendTheUnreadMessages only when logged in. START_STICKY asks the system to recreate the
     * service after it is killed, which brings another call here.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        boolean isLoggedIn = sharedPreferences.getBoolean("loginStatus", false);
        if (isLoggedIn) {
            AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
            AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
            AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
            AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");
            AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
            AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
            AWS_REGION = sharedPreferences.getString("aws_region", "");
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(UnreadMessagesSentService.this);
            }
            sendTheUnreadMessages();
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Runs one send cycle on the calling thread: debounce, pick the socket, emit the stored list,
     * then ensure the attachment upload service runs. Exceptions are caught and printed, so a
     * failing step ends this cycle without stopping the service.
     */
    private void sendTheUnreadMessages() {
        try {
            long currentClickTimeMilli = SystemClock.elapsedRealtime();
            // Debounce: a call less than 5000 ms after the last accepted one returns with no work.
            // For example, with the last accepted call at 20000 ms, a call at 23000 gives 3000 <
            // 5000 and returns, while a call at 25000 gives 5000, passes, and becomes the new
            // stamp.
            if ((currentClickTimeMilli - mLastClickTimeMilli) < 5000) {
                return;
            }
            mLastClickTimeMilli = currentClickTimeMilli;

            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(UnreadMessagesSentService.this);
            }
            // With the main activity's UI handler present, the application's socket is used;
            // otherwise the one held statically by SocketService is used. Either may be null,
            // which the connected checks below handle.
            if (HandlerHolder.mainActivityUiHandler != null) {
                AppSocket app = (AppSocket) getApplication();
                mSocket = app.getSocketOn();
            } else {
                mSocket = SocketService.mSocket;
            }
            try {
                // The stored socket connect time, or "" when unset, is passed with the login user
                // id to choose which stored messages the table returns.
                String s_connect_time = sharedPreferences.getString("socket_connect_time", "");
                //Get the Offline messages List
                List<JSONObject> letList = conversationTable.getWithOutAttachmentList(AppSocket.loginUserID, s_connect_time);
                //Send to the Server
                if (letList != null && letList.size() > 0) {
                    // Emitted only while connected; otherwise nothing from this list is sent on
                    // this run. The JSONArray built here is local and separate from the listArray
                    // field used by the S3 listener.
                    if (mSocket != null && mSocket.connected()) {
                        JSONArray listArray = new JSONArray(letList);
                        mSocket.emit("sync_offline_messages", listArray);
                    }
                }
                //Check the attachment file uploading Service is running or not
                boolean isServiceRunning = false;
                // Both the running check and the start below pick the class by API level: Android
                // 8.0 (O) and later use AttachmentForgroundServiceOreo, and earlier versions use
                // AttachmentForgroundService.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    isServiceRunning = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundServiceOreo.class);
                } else {
                    isServiceRunning = Helper.isServiceRunningInForeground(getApplicationContext(), AttachmentForgroundService.class);
                }
                // The service is started only when the check finds it not running, so a running
                // instance is not started again. On O and later, work is enqueued with an empty
                // intent; earlier versions use startService.
                if (!isServiceRunning) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        AttachmentForgroundServiceOreo.enqueueWork(UnreadMessagesSentService.this, new Intent());
                    } else {
                        Intent attachmentFileUploadService = new Intent(UnreadMessagesSentService.this, AttachmentForgroundService.class);
                        startService(attachmentFileUploadService);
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
     * Returns null, so the service can only be started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void uploadFileServerice() {
    }

    /**
     * Tells an open chat page which messages are being sent by posting code 26 with the local id
     * and receiver id to conversationHandler for each message. Nothing is posted unless
     * SOCKET_OPENED_ACTIVITY is 4 and the handler exists, and a null or empty list does nothing.
     * ProgressInformationTask.run calls it.
     */
    final void sendTheProgressInformationToChatPage(final List<JSONObject> messageArray) {
        try {
            if (messageArray != null && messageArray.size() > 0) {
                if (AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                    for (int k = 0; k < messageArray.size(); k++) {
                        if (HandlerHolder.conversationHandler != null) {
                            JSONObject handller_Success = new JSONObject();
                            // The local id is android_dev_msg_id with every occurrence of
                            // device_id + uuid_number removed. For example, with device_id "d1"
                            // and uuid_number "u9", "d1u9123" becomes "123".
                            handller_Success.put("local_id", messageArray.get(k).optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), ""));
                            handller_Success.put("receiver_id", messageArray.get(k).optString("receiver_id"));
                            HandlerHolder.conversationHandler.obtainMessage(26, handller_Success).sendToTarget();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the attachments of sendMessge through FileUploader on a new thread. It then rewrites
     * each matched message's attachment to its server path and hands the array to
     * checkAndRemoveorUpdateTheMessagesAndsend once the success count reaches the message count.
     */
    private void sendAttachemntToAWSServer(final List<Map<String, String>> multipartTypedOutput, final JSONArray sendMessge) {
        try {
            Thread notimsgThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        if (sendMessge != null && sendMessge.length() > 0) {
                            // files, captionFiles and intValues run parallel to sendMessge by
                            // index. A message with no usable attachment leaves null, null and 0
                            // in its slots.
                            File[] files = new File[sendMessge.length()];
                            String[] captionFiles = new String[sendMessge.length()];
                            // lenght counts every message in the array, with or without an
                            // attachment, and onFinish compares the success count against it.
                            final int lenght = sendMessge.length();
                            successlength = 0;
                            int intValues[] = new int[sendMessge.length()];

                            for (int i = 0; i < sendMessge.length(); i++) {
                                // An attachment counts as present when it is neither blank nor the
                                // text "null".
                                if (sendMessge.optJSONObject(i).optString("attachment") != null && !sendMessge.optJSONObject(i).optString("attachment").trim().isEmpty() && !sendMessge.optJSONObject(i).optString("attachment").trim().equals("null")) {
                                    File file = new File(sendMessge.optJSONObject(i).optString("attachment"));
                                    // Paths containing '#' or a space are uploaded from a
                                    // sanitized copy: non-ASCII characters become '_', then
                                    // anything other than letters, digits, space and '.' becomes
                                    // '_', then runs of '_' collapse to one. For example,
                                    // "x##y.png" becomes "x__y.png" and then "x_y.png".
                                    if (sendMessge.optJSONObject(i).optString("attachment").contains("#") || sendMessge.optJSONObject(i).optString("attachment").contains(" ")) {
                                        String filename = file.getName().replaceAll("[^\\x00-\\x7F]", "_");
                                        filename = filename.replaceAll("[^A-Za-z0-9 .]", "_");
                                        filename = filename.replaceAll("_{2,}", "_");
                                        File renamedFile = null;
                                        // The copy is made only when the source exists and the
                                        // renamed file does not, so an existing copy is reused. A
                                        // missing source leaves this slot null.
                                        if (file.exists()) {
                                            renamedFile = FileFormatHelper.getInstance().createImageFile(filename, "Sent");
                                            if (!renamedFile.exists()) {
                                                renamedFile.createNewFile();
                                                FileFormatHelper.getInstance().copyFile(file, renamedFile);
                                            }
                                        }
                                        files[i] = renamedFile;
                                    } else {
                                        files[i] = file;
                                    }

                                    captionFiles[i] = sendMessge.optJSONObject(i).optString("caption");
                                    intValues[i] = sendMessge.optJSONObject(i).optInt("id");
                                    // Marks the row as uploading (status 1) before the upload
                                    // starts; a matching success response later sets it back to 0.
                                    conversationTable.updateTheFileUploadingStatus(sendMessge.optJSONObject(i).optString("id"), 1);
                                }
                            }

                            FileUploader object = new FileUploader();
                            object.uploadFiles(Api.ApiFileUpload(), "messenger_attachment", files, "messenger_attachment_caption", captionFiles, intValues, new FileUploader.FileUploaderCallback() {
                                @Override
                                public void onFinish(String[] responses) {
                                    // Response Success or Error
                                    for (int i = 0; i < responses.length; i++) {
                                        // Each response is parsed separately; a parse or JSON
                                        // failure is printed and the loop moves on to the next
                                        // response.
                                        try {
                                            String response = responses[i];

                                            JSONObject attachmentObject = new JSONObject(response);
                                            boolean success = attachmentObject.optBoolean("success");
                                            if (success) {

                                                // Every message is matched against this one
                                                // response's attachment_list, so one response may
                                                // update several messages.
                                                successlength++;
                                                for (int k = 0; k < sendMessge.length(); k++) {

                                                    String filespath = sendMessge.optJSONObject(k).optString("attachment");
                                                    // The last path segment is compared. It is sanitized
                                                    // as at upload time, and only when it holds '#' or a
                                                    // space, so it lines up with the name of the renamed
                                                    // copy.
                                                    String[] parts = filespath.split("/");
                                                    String fileName = parts[parts.length - 1];
                                                    if (fileName.contains("#") || fileName.contains(" ")) {
                                                        fileName = parts[parts.length - 1].replaceAll("[^\\x00-\\x7F]", "_");
                                                        fileName = fileName.replaceAll("[^A-Za-z0-9 .]", "_");
                                                        fileName = fileName.replaceAll("_{2,}", "_");
                                                    }
                                                    JSONArray attachmentList = attachmentObject.optJSONArray("attachment_list");
                                                    for (int l = 0; l < attachmentList.length(); l++) {
                                                        String file = attachmentList.optJSONObject(l).optString("file");
                                                        String[] filesplit = file.split("/");
                                                        String fileName_ = filesplit[filesplit.length - 1];
                                                        // On a name match, the row's uploading status
                                                        // returns to 0 and the message takes the server path
                                                        // and file_size; a later match for the same message
                                                        // overwrites an earlier one.
                                                        if (fileName.equals(fileName_)) {
                                                            conversationTable.updateTheFileUploadingStatus(sendMessge.optJSONObject(k).optString("id"), 0);

                                                            sendMessge.optJSONObject(k).put("attachment", attachmentList.optJSONObject(l).optString("file"));
                                                            sendMessge.optJSONObject(k).put("file_size", attachmentList.optJSONObject(l).optDouble("file_size"));
                                                        }
                                                    }
                                                }
                                                // Forwarding waits for as many successes as there
                                                // are messages. For example, 3 messages answered by
                                                // 3 successful responses are sent on the third,
                                                // while a failed response keeps the count below 3.
                                                if (successlength == lenght) {
                                                    checkAndRemoveorUpdateTheMessagesAndsend(sendMessge);
                                                }


                                            } else {

                                                // A failed response posts code 23 to the chat page,
                                                // using the response's own id as local_id.
                                                if (HandlerHolder.conversationHandler != null) {
                                                    JSONObject handller_Success = new JSONObject();
                                                    handller_Success.put("local_id", attachmentObject.optString("id"));
                                                    HandlerHolder.conversationHandler.obtainMessage(23, handller_Success).sendToTarget();
                                                }
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                @Override
                                public void onError() {
                                }

                                @Override
                                public void onProgressUpdate(int currentpercent, int totalpercent, int filenumber, int msgid) {
                                    try {
                                        // Progress reaches the chat page as code 22 with the
                                        // message id and current percent, and only while
                                        // SOCKET_OPENED_ACTIVITY is 4 and conversationHandler is
                                        // set.
                                        if (AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                                            if (HandlerHolder.conversationHandler != null) {
                                                JSONObject handller_Success = new JSONObject();
                                                handller_Success.put("local_id", msgid);
                                                handller_Success.put("percentage", currentpercent);
                                                HandlerHolder.conversationHandler.obtainMessage(22, handller_Success).sendToTarget();
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            });
            // The work runs on the new thread, so this method returns before any upload begins.
            notimsgThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Wraps a plain string as a multipart form body.
     */
    private RequestBody createPartFromString(String descriptionString) {
        return RequestBody.create(MultipartBody.FORM, descriptionString);
    }

    /**
     * Handles a raw upload response string. When it parses, reports success and holds a non-empty
     * attachment_list, each message whose last path segment equals a returned file's last segment
     * takes that file path and file_size. Every message then gets a 100% progress update, and the
     * array goes to checkAndRemoveorUpdateTheMessagesAndsend. Any other response, including a null
     * string, does nothing.
     */
    public void requestCompleted(String s, JSONArray sendMessge) {

        if (s != null) {
            try {
                JSONObject response = Helper.stringToJsonObject(s);
                if (response != null) {
                    // getBoolean throws when "success" is missing or cannot be read as a boolean,
                    // and the catch below turns that into no action.
                    boolean success = response.getBoolean("success");
                    if (success) {
                        JSONArray jsonArray = response.optJSONArray("attachment_list");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            for (int j = 0; j < sendMessge.length(); j++) {
                                String filespath = sendMessge.optJSONObject(j).optString("attachment");
                                String[] parts = filespath.split("/");
                                // Unlike fileUploads, no sanitizing is applied to the local name
                                // here before comparing.
                                String fileName = parts[parts.length - 1];
                                for (int m = 0; m < jsonArray.length(); m++) {
                                    String file = jsonArray.optJSONObject(m).optString("file");
                                    String[] filesplit = file.split("/");
                                    String fileName_ = filesplit[filesplit.length - 1];
                                    if (fileName.equals(fileName_)) {
                                        sendMessge.optJSONObject(j).put("attachment", jsonArray.optJSONObject(m).optString("file"));
                                        sendMessge.optJSONObject(j).put("file_size", jsonArray.optJSONObject(m).optDouble("file_size"));
                                    }
                                }
                            }
                            for (int k = 0; k < sendMessge.length(); k++) {
                                JSONObject jsonObject = sendMessge.optJSONObject(k);
                                if (jsonObject != null) {
                                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                                        if (HandlerHolder.conversationHandler != null) {
                                            JSONObject handller_Success = new JSONObject();
                                            // The 100% update uses each message's own local_id
                                            // field, not android_dev_msg_id.
                                            handller_Success.put("local_id", jsonObject.optString("local_id"));
                                            handller_Success.put("percentage", 100);
                                            HandlerHolder.conversationHandler.obtainMessage(22, handller_Success).sendToTarget();
                                        }
                                    }
                                }
                            }
                            checkAndRemoveorUpdateTheMessagesAndsend(sendMessge);
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Follows the same flow as requestCompleted for an already parsed list of AttachmentList
     * items: match by last path segment, copy the file path and size, send 100% progress, then
     * forward. Local names with '#' or a space are first sanitized by the same rule as in
     * sendAttachemntToAWSServer.
     */
    public void fileUploads(List<AttachmentList> response, JSONArray messageList) {
        try {
            if (response != null && response.size() > 0) {
                for (int j = 0; j < messageList.length(); j++) {
                    String filespath = messageList.optJSONObject(j).optString("attachment");
                    String[] parts = filespath.split("/");
                    String fileName = parts[parts.length - 1];
                    if (fileName.contains("#") || fileName.contains(" ")) {
                        fileName = parts[parts.length - 1].replaceAll("[^\\x00-\\x7F]", "_");
                        fileName = fileName.replaceAll("[^A-Za-z0-9 .]", "_");
                        fileName = fileName.replaceAll("_{2,}", "_");
                    }
                    for (int m = 0; m < response.size(); m++) {
                        String file = response.get(m).getFile();
                        String[] filesplit = file.split("/");
                        String fileName_ = filesplit[filesplit.length - 1];
                        if (fileName.equals(fileName_)) {
                            messageList.optJSONObject(j).put("attachment", response.get(m).getFile());
                            messageList.optJSONObject(j).put("file_size", response.get(m).getFileSize());
                        }
                    }
                }
                for (int k = 0; k < messageList.length(); k++) {
                    JSONObject jsonObject = messageList.optJSONObject(k);
                    if (jsonObject != null) {
                        if (AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                            if (HandlerHolder.conversationHandler != null) {
                                JSONObject handller_Success = new JSONObject();
                                handller_Success.put("local_id", jsonObject.optString("local_id"));
                                handller_Success.put("percentage", 100);
                                HandlerHolder.conversationHandler.obtainMessage(22, handller_Success).sendToTarget();
                            }
                        }
                    }
                }
                checkAndRemoveorUpdateTheMessagesAndsend(messageList);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether listArray already records this transfer id. Ids are compared as strings, so
     * 7 matches an entry whose id is 7 or "7".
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
     * names and customs are parallel by index, as are paths and awsids. awsfile becomes
     * paths.get(k) when awsids.get(k) equals names.get(i) after both are lowercased, have spaces removed and lose
     * the device_id + uuid_number prefix. With no match awsfile stays "".
     */
    private void sendAttachemntToOfflineAWSServer(final JSONArray sendMessge, List<String> names, List<String> customs, List<String> paths, List<String> awsids) {
        // UploadAWSListenerOffline calls this with its message array as sendMessge, its two lists
        // as names and customs, and the shared attachment_list and attachmanet_list_ids as paths
        // and awsids.
        try {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(UnreadMessagesSentService.this);
            }

            // Nothing is sent when paths is null or empty; otherwise the array is forwarded once,
            // after every name has been processed.
            if (paths != null && paths.size() > 0) {
                for (int i = 0; i < names.size(); i++) {
                    String nameWithOutSpecialCharactersOne = names.get(i);
                    nameWithOutSpecialCharactersOne = nameWithOutSpecialCharactersOne.trim();
                    nameWithOutSpecialCharactersOne = nameWithOutSpecialCharactersOne.replace(" ", "");
                    nameWithOutSpecialCharactersOne = nameWithOutSpecialCharactersOne.replace("", "");

                    String awsfile = "";
                    // All awsids are scanned without a break, so when several match, the last
                    // matching path wins.
                    for (int k = 0; k < awsids.size(); k++) {
                        String nameWithOutSpecialCharacters = nameWithOutSpecialCharactersOne.trim().toLowerCase();
                        nameWithOutSpecialCharacters = nameWithOutSpecialCharacters.replace(" ", "");
                        nameWithOutSpecialCharacters = nameWithOutSpecialCharacters.replace("", "");


                        String idsname = awsids.get(k);
                        idsname = idsname.trim().toLowerCase();
                        idsname = idsname.replace(" ", "");
                        idsname = idsname.replace("", "");
                        // For example, with device_id "d1" and uuid_number "u9", the id "d1u9 abc"
                        // becomes "d1u9abc" and then "abc", which matches the name "ABC" after
                        // lowercasing.
                        idsname = idsname.replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), "");
                        if (nameWithOutSpecialCharacters.trim().equals(idsname)) {
                            awsfile = paths.get(k);
                        }
                    }

                    // Each message's local file name is normalized: non-ASCII characters become
                    // '_', spaces are removed, anything else outside letters, digits and '.'
                    // becomes '_', runs of '_' collapse, and the result is lowercased. The chosen
                    // S3 path's last segment gets the same treatment. For example, ".../My
                    // Pic#1.JPG" becomes "mypic_1.jpg".
                    for (int j = 0; j < sendMessge.length(); j++) {
                        String filespath = sendMessge.optJSONObject(j).optString("attachment");
                        filespath = filespath.replaceAll("[^\\x00-\\x7F]", "_");
                        String[] parts = filespath.split("/");
                        String fileNameFromLocal = parts[parts.length - 1];
                        fileNameFromLocal = fileNameFromLocal.replaceAll("[^\\x00-\\x7F]", "_");
                        fileNameFromLocal = fileNameFromLocal.replace(" ", "");
                        fileNameFromLocal = fileNameFromLocal.replaceAll("[^A-Za-z0-9 .]", "_");
                        fileNameFromLocal = fileNameFromLocal.replaceAll("_{2,}", "_");

                        String filespath_aws = awsfile;
                        filespath_aws = filespath_aws.replaceAll("[^\\x00-\\x7F]", "_");
                        String[] parts_aws = filespath_aws.split("/");
                        String fileNameFromAws = parts_aws[parts_aws.length - 1];
                        fileNameFromAws = fileNameFromAws.replaceAll("[^\\x00-\\x7F]", "_");
                        fileNameFromAws = fileNameFromAws.replace(" ", "");
                        fileNameFromAws = fileNameFromAws.replaceAll("[^A-Za-z0-9 .]", "_");
                        fileNameFromAws = fileNameFromAws.replaceAll("_{2,}", "_");
                        String fileName_aws = fileNameFromAws;
                        String fileName_local = fileNameFromLocal;
                        fileName_local = fileName_local.trim().replaceAll("\"", "").toLowerCase();
                        fileName_aws = fileName_aws.replaceAll("\"", "");
                        fileName_aws = fileName_aws.trim().toLowerCase();
                        if (fileName_local.equals(fileName_aws)) {
                            // A message that is not deleted gets its stored attachment set to the
                            // image base path plus "/" and the S3 path, and its outgoing
                            // attachment set to the S3 path with non-ASCII characters replaced and
                            // quotes removed. A deleted message leaves the array, and j-- makes
                            // the loop check the element that moved into slot j.
                            if (!conversationTable.checkMessageDeleted(sendMessge.optJSONObject(j).optString("android_dev_msg_id"))) {
                                String attachment_url = Api.getImagePath();
                                conversationTable.updateAttachments(sendMessge.optJSONObject(j).optString("attachment"), sendMessge.optJSONObject(j).optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), ""), attachment_url + "/" + awsfile.replaceAll("\"", ""));
                                sendMessge.optJSONObject(j).put("attachment", awsfile.replaceAll("[^\\x00-\\x7F]", "_").replaceAll("\"", ""));
                            } else {
                                sendMessge.remove(j);
                                j--;
                            }
                        }
                    }

                }
                checkAndRemoveorUpdateTheMessagesAndsend(sendMessge);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an S3 transfer id to a message local id in two steps. The first listArray entry with
     * that id gives its local_id, and then the first message whose android_dev_msg_id, with
     * device_id + uuid_number removed, equals that local_id is used. Returns an object with that
     * local_id, or an empty object when a step finds nothing, so callers read "". For example, the
     * entry {id 5, local_id "123"} and the message "d1u9123" with prefix "d1u9" give {local_id
     * "123"}.
     */
    private JSONObject getTheFileData(int id, JSONArray sendmessages, JSONArray responseObjects) {
        JSONObject jsonObject = new JSONObject();
        if (sendmessages != null && sendmessages.length() > 0) {
            if (responseObjects != null && responseObjects.length() > 0) {
                for (int j = 0; j < responseObjects.length(); j++) {
                    int object_id = responseObjects.optJSONObject(j).optInt("id");
                    if (object_id == id) {
                        String idsname = responseObjects.optJSONObject(j).optString("local_id");
                        if (idsname != null && !idsname.trim().isEmpty() && !idsname.trim().equals("null")) {
                            for (int k = 0; k < sendmessages.length(); k++) {
                                String msgid = sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
                                String msg_data = sendmessages.optJSONObject(k).optString("android_dev_msg_id");
                                if (msg_data.contains(idsname)) {
                                    msg_data = msg_data.replace(msgid, "");
                                    if (msg_data.trim().equals(idsname.trim())) {
                                        try {
                                            jsonObject.put("local_id", msg_data);
                                            break;
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            }
                        }
                        // Only the first entry with this id is examined, whether or not a message
                        // matched it.
                        break;
                    }
                }
                return jsonObject;
            }
        }
        return jsonObject;
    }

    /**
     * True when any entry, trimmed, equals the trimmed path; a null or empty list gives false. The
     * scan runs to the end instead of stopping at the first hit.
     */
    private boolean checkFileAlreadyExists(List<String> workingFiles, String filePathToCheck) {
        boolean fileExists = false;
        if (workingFiles != null && workingFiles.size() > 0) {
            for (int i = 0; i < workingFiles.size(); i++) {
                String filespath = workingFiles.get(i);
                filespath = filespath.trim();

                if (filespath.equals(filePathToCheck.trim())) {
                    fileExists = true;
                }
            }

        }
        return fileExists;
    }

    /**
     * Prepares and sends a batch. For each message it encrypts a non-blank caption, drops burnout
     * messages whose receiver is not available, drops attachment types still pointing at device
     * storage, and encrypts the attachment; a message whose encryption comes back blank is
     * removed. The array is changed in place, so the caller's array shows the removals, and what
     * remains is emitted as "sync_offline_messages" when the socket is connected.
     */
    private void checkAndRemoveorUpdateTheMessagesAndsend(JSONArray sendMessge) throws JSONException {
        if (sendMessge != null && sendMessge.length() > 0) {
            // Every removal is followed by e--, so the element that shifts into the freed slot is
            // checked on the next pass. For example, removing index 2 of 5 moves the old index 3
            // to 2, and the loop reaches it again after e-- and e++.
            for (int e = 0; e < sendMessge.length(); e++) {
                boolean isRemoved = false;
                String data = "";
                String caption = "";

                if (sendMessge.optJSONObject(e).optString("caption") != null && !sendMessge.optJSONObject(e).optString("caption").trim().isEmpty() && !sendMessge.optJSONObject(e).optString("caption").trim().equals("null")) {

                    try {
                        // The key comes from the login user, receiver, entity and
                        // android_dev_msg_id. An exception here, or a blank or "null" result,
                        // removes the message, so its caption is not sent unencrypted.
                        String encryption_data = Helper.getInstance().getTheEncryptionSecretKey(UnreadMessagesSentService.this, AppSocket.loginUserID, sendMessge.optJSONObject(e).optString("receiver_id"), sendMessge.optJSONObject(e).optInt("entity"), sendMessge.optJSONObject(e).optString("android_dev_msg_id"));
                        String message = sendMessge.optJSONObject(e).optString("caption");
                        data = Helper.getInstance().cryptLibEncryptMessage(message, encryption_data, sendMessge.optJSONObject(e).optInt("entity"), sendMessge.optJSONObject(e).optString("receiver_id"));
                    } catch (Exception en) {
                        en.printStackTrace();
                        data = "";
                    }
                    if (data != null && !data.trim().isEmpty() && !data.trim().equals("null")) {
                        caption = data;
                        sendMessge.optJSONObject(e).put("caption", caption);
                    } else {
                        isRemoved = true;

                        sendMessge.remove(e);
                        e--;
                        continue;
                    }
                }
                // For entity 1 with status 3, the receiver is checked for burnout; when not
                // available, the row is updated through updateTheMessage and the message is
                // removed.
                if (sendMessge.optJSONObject(e).optInt("entity") == 1) {
                    int burnout = sendMessge.optJSONObject(e).optInt("status");
                    if (burnout == 3) {
                        String receiver_id = sendMessge.optJSONObject(e).optString("receiver_id");
                        boolean isBurnoutAvailable = Helper.getInstance().getTheBurnoutUserAvailable(receiver_id, 1);
                        if (!isBurnoutAvailable) {
                            isRemoved = true;
                            conversationTable.updateTheMessage(sendMessge.optJSONObject(e).optString("android_dev_msg_id"));
                            sendMessge.remove(e);
                            e--;
                            continue;
                        }
                    }
                }


                // Drop attachment messages that still point to a local device path
                if (sendMessge.optJSONObject(e).optInt("message_type") == 1 || sendMessge.optJSONObject(e).optInt("message_type") == 23 || sendMessge.optJSONObject(e).optInt("message_type") == 26) {
                    // Two forms are caught: the path with quotes removed containing
                    // "storageemulated", or the raw path containing "/storage/emulated".
                    if (sendMessge.optJSONObject(e).optString("attachment").replaceAll("\"", "").contains("storageemulated")) {
                        sendMessge.remove(e);
                        isRemoved = true;
                        e--;
                        continue;
                    } else if (sendMessge.optJSONObject(e).optString("attachment").contains("/storage/emulated")) {
                        sendMessge.remove(e);
                        isRemoved = true;
                        e--;
                        continue;
                    }

                }

                if (!isRemoved) {
                    // A remaining non-blank attachment is encrypted with the same key lookup as
                    // the caption and replaced by the result; a blank result drops the message.
                    if (sendMessge.optJSONObject(e).optString("attachment") != null && !sendMessge.optJSONObject(e).optString("attachment").trim().isEmpty() && !sendMessge.optJSONObject(e).optString("attachment").trim().equals("null")) {
                        try {
                            String encryption_data = Helper.getInstance().getTheEncryptionSecretKey(UnreadMessagesSentService.this, AppSocket.loginUserID, sendMessge.optJSONObject(e).optString("receiver_id"), sendMessge.optJSONObject(e).optInt("entity"), sendMessge.optJSONObject(e).optString("android_dev_msg_id"));
                            String message = sendMessge.optJSONObject(e).optString("attachment");
                            data = Helper.getInstance().cryptLibEncryptMessage(message, encryption_data, sendMessge.optJSONObject(e).optInt("entity"), sendMessge.optJSONObject(e).optString("receiver_id"));
                        } catch (Exception en) {
                            en.printStackTrace();
                            data = "";
                        }
                        if (data != null && !data.trim().isEmpty() && !data.trim().equals("null")) {
                            sendMessge.optJSONObject(e).put("attachment", data);
                        } else {
                            sendMessge.remove(e);
                            e--;
                        }
                    }
                }
            }
        }
        // Sent only while mSocket is connected; otherwise the prepared array is not emitted from
        // here.
        if (sendMessge != null && sendMessge.length() > 0) {
            if (mSocket != null && mSocket.connected()) {
                mSocket.emit("sync_offline_messages", sendMessge);
                // 5000 ms after the emit, a separate thread posts code 16 to applicationHandler if
                // it exists, so the wait never blocks the caller.
                Thread timerThread = new Thread(new Runnable() {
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
                timerThread.start();
            }
        }
    }

    private void changeTheArrayData(String msgid, String ids_name, JSONArray objectid) {
    }

    /**
     * S3 transfer listener for one uploaded file. It records its transfer id against pathid while
     * uploading, reports progress and failure to the chat page, and on completion adds awsFileName
     * to the shared attachment_list. The listener whose completion brings that list to
     * attachment_count triggers sendAttachemntToOfflineAWSServer.
     */
    private class UploadAWSListenerOffline implements TransferListener {
        /**
         * objectid holds the message objects of the batch. updatemessage and updaterandom are
         * passed on as the names and customs lists of sendAttachemntToOfflineAWSServer.
         */
        JSONArray objectid;
        List<String> updatemessage, updaterandom;
        /**
         * Number of uploaded files the batch expects before sending. It is compared with the size
         * of the shared attachment_list, so the count covers every listener adding to that list.
         */
        int attachment_count = 0;
        int loopCount = 0;
        String awsFileName = "";
        /**
         * Local id recorded with this listener's transfer id in listArray; "0" unless the
         * constructor sets it.
         */
        String pathid = "0";

        public UploadAWSListenerOffline(String awsFileName, JSONArray objectid, List<String> updatemessage, List<String> updaterandom, int attachment_count, int loopcount, String pathid) {
            this.objectid = objectid;
            this.updatemessage = updatemessage;
            this.updaterandom = updaterandom;
            this.attachment_count = attachment_count;
            this.awsFileName = awsFileName;
            this.loopCount = loopcount;
            this.pathid = pathid;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            try {
                // The first IN_PROGRESS event for a transfer id adds {local_id: pathid, id} to
                // listArray; later events find the entry and add nothing.
                if (state == TransferState.IN_PROGRESS) {
                    boolean isAvailable = checkTheObjectAlreadyAvailable(id);
                    if (!isAvailable) {
                        JSONObject object = new JSONObject();

                        object.put("local_id", pathid);
                        object.put("id", id);
                        listArray.put(object);

                    }
                } else if (state == TransferState.FAILED) {
                    // A failed transfer posts code 23 with the local id looked up through
                    // getTheFileData, which is "" when the transfer was never recorded.
                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                        if (HandlerHolder.conversationHandler != null) {
                            JSONObject successObject = getTheFileData(id, this.objectid, listArray);
                            if (successObject != null) {
                                JSONObject handller_Success = new JSONObject();
                                handller_Success.put("local_id", successObject.optString("local_id"));
                                HandlerHolder.conversationHandler.obtainMessage(23, handller_Success).sendToTarget();
                            }
                        }
                    }

                } else if (state == TransferState.COMPLETED) {
                    // Finds the messages whose local file name matches awsFileName once both are
                    // normalized: non-ASCII characters become '_', other characters outside
                    // letters, digits, space and '.' become '_', runs of '_' collapse, then spaces
                    // are removed and the name is lowercased. For example, "/x/My Photo#2.PNG" and
                    // "up/MyPhoto_2.png" both become "myphoto_2.png".
                    for (int k = 0; k < this.objectid.length(); k++) {
                        String filespath = this.objectid.optJSONObject(k).optString("attachment");
                        filespath = filespath.replaceAll("[^\\x00-\\x7F]", "_");
                        String[] parts = filespath.split("/");
                        String fileNameFromLocal = parts[parts.length - 1];
                        fileNameFromLocal = fileNameFromLocal.replaceAll("[^\\x00-\\x7F]", "_");
                        fileNameFromLocal = fileNameFromLocal.replaceAll("[^A-Za-z0-9 .]", "_");
                        fileNameFromLocal = fileNameFromLocal.replaceAll("_{2,}", "_");

                        String filespath_aws = awsFileName;
                        filespath_aws = filespath_aws.replaceAll("[^\\x00-\\x7F]", "_");
                        String[] parts_aws = filespath_aws.split("/");
                        String fileNameFromAws = parts_aws[parts_aws.length - 1];
                        fileNameFromAws = fileNameFromAws.replaceAll("[^\\x00-\\x7F]", "_");
                        fileNameFromAws = fileNameFromAws.replaceAll("[^A-Za-z0-9 .]", "_");
                        fileNameFromAws = fileNameFromAws.replaceAll("_{2,}", "_");
                        String fileName_aws = fileNameFromAws;
                        String fileName_local = fileNameFromLocal;

                        fileName_local = fileName_local.trim().replace(" ", "");
                        fileName_local = fileName_local.toLowerCase();
                        fileName_aws = fileName_aws.trim().toLowerCase();
                        fileName_aws = fileName_aws.replace(" ", "");

                        if (fileName_local.equals(fileName_aws)) {
                            // A matching path is added with the message's android_dev_msg_id only
                            // when not already listed, so the two lists stay parallel and a file
                            // reported twice counts once.
                            if (attachment_list != null && attachment_list.size() > 0) {
                                boolean isFileExists = checkFileAlreadyExists(attachment_list, awsFileName);
                                if (!isFileExists) {
                                    attachment_list.add(awsFileName);
                                    attachmanet_list_ids.add(objectid.optJSONObject(k).optString("android_dev_msg_id"));
                                }
                            } else {
                                attachment_list.add(awsFileName);
                                attachmanet_list_ids.add(objectid.optJSONObject(k).optString("android_dev_msg_id"));
                            }
                        }
                    }

                    // Checked on every COMPLETED event. For example, with attachment_count 3, the
                    // event that adds the third distinct path triggers the offline send.
                    if (this.attachment_count == attachment_list.size()) {
                        sendAttachemntToOfflineAWSServer(this.objectid, this.updatemessage, this.updaterandom, attachment_list, attachmanet_list_ids);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {
            // Float division keeps the fraction: 512 of 2048 bytes gives 0.25 * 100 = 25. With
            // both values at 0 the result is NaN, which casts to 0 and is skipped below.
            int percentage = (int) ((float) bytesCurrent / bytesTotal * 100);

            // Only positive percentages are reported, as code 22 with the local id from
            // getTheFileData, while SOCKET_OPENED_ACTIVITY is 4.
            if (percentage > 0) {
                try {
                    JSONObject object = getTheFileData(id, this.objectid, listArray);
                    if (object != null) {
                        if (AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                            if (HandlerHolder.conversationHandler != null) {
                                JSONObject handller_Success = new JSONObject();
                                handller_Success.put("local_id", object.optString("local_id"));
                                handller_Success.put("percentage", percentage);
                                HandlerHolder.conversationHandler.obtainMessage(22, handller_Success).sendToTarget();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void onError(int id, Exception ex) {
            try {
                if (AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                    if (HandlerHolder.conversationHandler != null) {
                        JSONObject successObject = getTheFileData(id, this.objectid, listArray);
                        if (successObject != null) {
                            JSONObject handller_Success = new JSONObject();
                            handller_Success.put("local_id", successObject.optString("local_id"));
                            HandlerHolder.conversationHandler.obtainMessage(23, handller_Success).sendToTarget();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
