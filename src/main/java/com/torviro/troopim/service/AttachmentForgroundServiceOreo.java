/*
 * Uploads the files of chat messages that have not been sent yet and then delivers those messages
 * over the shared Socket.IO connection. It runs as a queued background job that moves itself into
 * the foreground with a progress notification. Work starts in onHandleWork, or when the uiHandler
 * published in HandlerHolder receives what 1, and both routes go through sendTheUnreadAttachmnets,
 * which loads pending rows from ConversationTable. With no local ids, the whole batch is prepared
 * on a worker thread by sendAttachemntToAWSServer, uploaded in one FileUploader call, then
 * encrypted and emitted as one sync_offline_messages event. With local ids, each row goes through
 * a SendMessage object, which first gets a server placeholder id, then uploads its file alone and
 * emits through sendDataToServer. The offline and online flags, the file counters and
 * previousObjects are shared by both routes and their callbacks, and stopWhenIdle ends the service
 * once both flags are false.
 */
package com.torviro.troopim.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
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
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JobIntentService whose work items are Intents with an optional local_ids string list. Upload
 * callbacks and socket acks arrive on other threads and all of them write the same instance
 * fields, so state left by one run can still be present when the next work item starts.
 */
public class AttachmentForgroundServiceOreo extends JobIntentService {
    /**
     * The job id passed to JobIntentService.enqueueWork; JobIntentService expects one fixed id for
     * all work queued for this class.
     */
    static final int JOB_ID = 654321;
    SharedPreferences sharedPreferences;
    /**
     * Upload settings copied from shared preferences at the start of each work item while the user
     * is logged in; a missing key yields an empty string.
     */
    String AWS_ACCESS_KEY, AWS_SECRET_KEY, AWS_ANDROID_FILE_PATH, AWS_BUCKET_NAME, AWS_END_POINT, AWS_REGION, AWS_RESIZE_BUCKET_NAME, AWS_FILE_KEY;
    ConversationTable conversationTable;
    /**
     * A null value means no upload notification exists. The two foreground-start methods set it,
     * progress callbacks fill it lazily when it is null, and teardown cancels notification 112233
     * and sets it back to null, which lets the next batch enter the foreground again.
     */
    NotificationManager nManager = null;
    /**
     * Built by the foreground-start methods and reused by the progress callbacks, which do not
     * check it for null. It is built before any upload starts, because sendAttachemntToAWSServer
     * enters the foreground first whenever nManager is null.
     */
    NotificationCompat.Builder mBuilder;
    String NOTIFICATION_CHANNEL_ID = "com.torviro.troopim";
    String channelName = "TroopIm";
    /**
     * The socket returned by the latest getSocket call; getSocket updates it on each call, so
     * treat it as a cache and not as the owner of the connection.
     */
    Socket mSocket = null;
    /**
     * The list that checkTheObjectAlreadyAvailable scans for an entry whose id matches.
     */
    JSONArray listArray = new JSONArray();
    /**
     * Expected number of files in the current upload. The batch route sets it to the batch size,
     * single uploads raise it by one and lower it when they finish, and it also supplies the total
     * in the notification's (n/total) text.
     */
    int numberFiles = 0;
    /**
     * offline marks a batch upload in flight and online marks single uploads in flight.
     * stopWhenIdle stops the service only when both are false, and onHandleWork clears both at the
     * start of each work item.
     */
    boolean offline = false, online = false;
    /**
     * Works as a set of local ids, stored as keys with empty values, whose first progress tick has
     * already been counted. This makes the (n/total) counter move once per file; it is replaced
     * with an empty object each time the notification is torn down.
     */
    JSONObject previousObjects = new JSONObject();
    List<String> attachment_list, attachmanet_list_ids;

    public AttachmentForgroundServiceOreo() {
    }

    /**
     * Entry point for callers: queues the Intent under JOB_ID. Add a local_ids list to the Intent
     * to limit the work to those messages; leave it out to send every pending attachment.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, AttachmentForgroundServiceOreo.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Preferences are reopened for each work item. Nothing runs unless loginStatus is true, so
        // work queued after logout finishes without doing anything.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        if (sharedPreferences.getBoolean("loginStatus", false)) {
            AWS_ACCESS_KEY = sharedPreferences.getString("aws_access_key", "");
            AWS_SECRET_KEY = sharedPreferences.getString("aws_security_key", "");
            AWS_ANDROID_FILE_PATH = sharedPreferences.getString("aws_androidfile_path", "");
            AWS_BUCKET_NAME = sharedPreferences.getString("aws_buckt_name", "");
            AWS_RESIZE_BUCKET_NAME = sharedPreferences.getString("aws_resize_buckt_name", "");
            AWS_END_POINT = sharedPreferences.getString("aws_end_point", "");
            AWS_REGION = sharedPreferences.getString("aws_region", "");
            // The table singleton is fetched on first use and kept for later work items and
            // callbacks.
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);
            // Publishing the handler lets other components post what 1 with a list of ids to
            // resend, or what 2 to stop the service.
            HandlerHolder.attachmnetUploadService = uiHandler;
            // getSocket also asks a disconnected socket to connect, and starts a socket service
            // when none is found, so it is called before the queries that depend on
            // mSocket.connected().
            mSocket = getSocket();
            // The flags are reset here so that a flag left set by an earlier run does not keep
            // this service from stopping.
            offline = false;
            online = false;
            ArrayList<String> localIds = new ArrayList<>();
            // An absent or empty extra leaves localIds empty, and sendTheUnreadAttachmnets then
            // takes the send-all batch route.
            if (intent != null && intent.getStringArrayListExtra("local_ids") != null && intent.getStringArrayListExtra("local_ids").size() > 0)
                localIds.addAll(intent.getStringArrayListExtra("local_ids"));
            sendTheUnreadAttachmnets(localIds);
        }
    }

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * service, so messages are handled on that thread and not on the JobIntentService worker
     * thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // msg.obj must be an ArrayList of local id strings; an empty list makes the
                    // call a send-all batch, just as an empty local_ids extra does.
                    ArrayList<String> localIDs = (ArrayList<String>) msg.obj;
                    sendTheUnreadAttachmnets(localIDs);
                    break;
                case 2:
                    // The message is ignored unless Helper reports the service as running in the
                    // foreground, so a service that is not in the foreground does not stop itself
                    // this way.
                    if (Helper.isServiceRunningInForeground(AttachmentForgroundServiceOreo.this, AttachmentForgroundServiceOreo.class)) {
                        // Leaving the foreground, cancelling notification 112233 and clearing
                        // previousObjects before stopSelf means a later start rebuilds the
                        // notification and counts files from zero.
                        stopForeground(true);
                        if (nManager != null) {
                            nManager.cancel(112233);
                            nManager = null;
                            previousObjects = new JSONObject();
                        }
                        stopSelf();
                    }
                    break;
            }
        }
    };

    /**
     * previousSingle holds the last percentage posted by a single upload, as previous does for
     * batches; countOfuploadFile is the n in the (n/total) notification text.
     */
    int previousSingle = 0, previuosSingleID = -1, countOfuploadFile = 0;

    /**
     * Enters the foreground if needed, then on a new thread walks the pending rows in array. When
     * val is false, each row with an attachment is handed to a SendMessage object; when val is
     * true, one multi-file upload is prepared and the batch is emitted after it, or at once when
     * no file needs uploading.
     */
    private void sendAttachemntToAWSServer(final List<Map<String, String>> convertedPaths, final JSONArray array, final boolean val) {
        try {
            try {
                // A non-null nManager means a notification is already showing, so a second call
                // during an upload reuses it. On API 26 and later a channel must exist before
                // startForeground, which is why that case uses startMyOwnForeground.
                if (nManager == null) {
                    if (Build.VERSION.SDK_INT >= 26) {
                        startMyOwnForeground();
                    } else {
                        startForegroundService();
                    }
                }
                // The walk and the upload run on their own thread. Any exception thrown in it is
                // only printed, so the flags and the notification keep whatever state they had
                // reached.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (array != null && array.length() > 0) {
                                // lenght and successlength are fields so the upload callback can
                                // compare them. lenght starts at the row count and drops by one
                                // for each row that is already on the server; for example, with
                                // three rows of which one already has a server copy, lenght ends
                                // at 2 and two successful responses trigger the emit.
                                lenght = 0;
                                successlength = 0;
                                // The arrays are indexed by row position, so a row that is not
                                // uploaded leaves a null file and caption and a zero id in its
                                // slot.
                                File[] files = new File[array.length()];
                                String[] captions = new String[array.length()];
                                int[] indexOfFiles = new int[array.length()];
                                boolean shouldUpload = false;
                                // Only a send-all batch resets the notification counter and sets
                                // the total; rows handled by SendMessage add to numberFiles
                                // themselves.
                                if (val) {
                                    numberFiles = array.length();
                                    countOfuploadFile = 0;
                                }

                                lenght = array.length();

                                for (int i = 0; i < array.length(); i++) {
                                    // A row is used only when its attachment is non-empty and not
                                    // the text null; optString returns an empty string for a
                                    // missing key, so the null check alone would never skip a row.
                                    if (array.optJSONObject(i).optString("attachment") != null && !array.optJSONObject(i).optString("attachment").trim().isEmpty() && !array.optJSONObject(i).optString("attachment").trim().equals("null")) {
                                        // With specific ids, each row is handled on its own, and
                                        // the multi-file upload below is skipped because val is
                                        // false.
                                        if (!val) {
                                            new SendMessage(array.optJSONObject(i));
                                        } else {
                                            File file = new File(array.optJSONObject(i).optString("attachment"));
                                            // A path that contains # or a space is first copied to
                                            // a file of the same name, which createImageFile
                                            // places under Sent, and that copy is uploaded
                                            // instead. An existing copy is reused without copying
                                            // again.
                                            if (array.optJSONObject(i).optString("attachment").contains("#") || array.optJSONObject(i).optString("attachment").contains(" ")) {
                                                String name = file.getName();
                                                File success = null;
                                                // When the source file does not exist, no copy is
                                                // made and success stays null.
                                                if (file != null && file.exists()) {
                                                    success = FileFormatHelper.getInstance().createImageFile(name, "Sent");
                                                    if (!success.exists()) {
                                                        success.createNewFile();
                                                        FileFormatHelper.getInstance().copyFile(file, success);
                                                    }
                                                }

                                                // file_path holds a server path recorded earlier. A
                                                // nonzero size from Helper.exists is taken to mean
                                                // the file is already on the server, so the row is
                                                // pointed at that path with the image-path prefix
                                                // removed, given the size, marked 0 and removed from
                                                // lenght instead of being uploaded.
                                                String filePath = array.optJSONObject(i).optString("file_path");
                                                if (filePath != null && !filePath.trim().isEmpty() && !filePath.equals("null")) {
                                                    int size = Helper.exists(filePath);
                                                    if (size != 0) {
                                                        lenght = lenght - 1;
                                                        array.optJSONObject(i).put("attachment", filePath.replace(Api.getImagePath(), ""));
                                                        array.optJSONObject(i).put("file_size", size);
                                                        conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 0);
                                                    } else {
                                                        files[i] = success;
                                                        captions[i] = array.optJSONObject(i).optString("caption");
                                                        indexOfFiles[i] = array.optJSONObject(i).optInt("id");
                                                        shouldUpload = true;
                                                        // The placeholder emit stores a server message id
                                                        // for this row in placeHolderObjectData once the ack
                                                        // arrives, and the upload callback reads it when the
                                                        // row's own message field has none. The row is then
                                                        // marked 1 in the table.
                                                        emitSendMessageOrReplyEvent(array.optJSONObject(i));
                                                        conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 1);
                                                    }
                                                } else {
                                                    files[i] = success;
                                                    captions[i] = array.optJSONObject(i).optString("caption");
                                                    indexOfFiles[i] = array.optJSONObject(i).optInt("id");
                                                    shouldUpload = true;
                                                    emitSendMessageOrReplyEvent(array.optJSONObject(i));
                                                    conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 1);
                                                }
                                            } else {
                                                // Same decision as above, except that the original
                                                // file is uploaded because its path has neither #
                                                // nor a space.
                                                String filePath = array.optJSONObject(i).optString("file_path");
                                                if (filePath != null && !filePath.trim().isEmpty() && !filePath.equals("null")) {
                                                    int size = Helper.exists(filePath);
                                                    if (size != 0) {
                                                        lenght = lenght - 1;
                                                        array.optJSONObject(i).put("attachment", filePath.replace(Api.getImagePath(), ""));
                                                        array.optJSONObject(i).put("file_size", size);
                                                        conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 0);
                                                    } else {
                                                        files[i] = file;
                                                        captions[i] = array.optJSONObject(i).optString("caption");
                                                        indexOfFiles[i] = array.optJSONObject(i).optInt("id");
                                                        shouldUpload = true;
                                                        emitSendMessageOrReplyEvent(array.optJSONObject(i));
                                                        conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 1);
                                                    }
                                                } else {
                                                    files[i] = file;
                                                    captions[i] = array.optJSONObject(i).optString("caption");
                                                    indexOfFiles[i] = array.optJSONObject(i).optInt("id");
                                                    shouldUpload = true;
                                                    emitSendMessageOrReplyEvent(array.optJSONObject(i));
                                                    conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 1);
                                                }
                                            }
                                        }
                                    }
                                }

                                // The multi-file upload runs only for a send-all batch with at
                                // least one file to send; offline stays true until the successful
                                // responses reach lenght.
                                if (shouldUpload && val) {
                                    offline = true;
                                    FileUploader uploader = new FileUploader();
                                    // All files go up in one call together with their captions and
                                    // row ids; each id comes back to onProgressUpdate as localID.
                                    uploader.uploadFiles(Api.ApiFileUpload(), "messenger_attachment", files,"messenger_attachment_caption", captions, indexOfFiles, new FileUploader.FileUploaderCallback() {
                                        @Override
                                        public void onFinish(String[] responses) {

                                            // Each response is a JSON string. A successful one
                                            // lists the stored files in attachment_list, and each
                                            // entry is matched to rows by comparing the last path
                                            // segment, that is the bare file name.
                                            for (int j = 0; j < responses.length; j++) {
                                                String response = responses[j];
                                                try {
                                                    JSONObject jsonObject = new JSONObject(response);
                                                    if (jsonObject.optBoolean("success")) {
                                                        successlength = successlength + 1;
                                                        for (int i = 0; i < array.length(); i++) {
                                                            // Example: a row attachment /x/Sent/a.jpg and a
                                                            // listed file up/a.jpg both end in a.jpg, so the row
                                                            // takes that listed file's path and size.
                                                            String[] pathSepated = array.optJSONObject(i).optString("attachment").split("/");
                                                            String file = pathSepated[pathSepated.length - 1];
                                                            JSONArray attachment_list_array = jsonObject.optJSONArray("attachment_list");
                                                            for (int z = 0; z < attachment_list_array.length(); z++) {
                                                                String[] pathSeparated = attachment_list_array.optJSONObject(z).optString("file").split("/");
                                                                String file2 = pathSeparated[pathSeparated.length - 1];
                                                                if (file.equals(file2)) {
                                                                    JSONObject placeHolderObject;
                                                                    // When the row's own message field holds a
                                                                    // message_id, that object becomes the placeholder.
                                                                    // Otherwise the entry that
                                                                    // emitSendMessageOrReplyEvent saved under this row's
                                                                    // android_dev_msg_id is used, and when neither
                                                                    // exists no placeholder is set.
                                                                    if (array.optJSONObject(i) != null && array.optJSONObject(i).optString("message") != null && !array.optJSONObject(i).optString("message").trim().isEmpty() && !array.optJSONObject(i).optString("message").trim().equals("null")) {
                                                                        placeHolderObject = Helper.stringToJsonObject(array.optJSONObject(i).optString("message"));
                                                                        if (placeHolderObject.optString("message_id") != null && !placeHolderObject.optString("message_id").trim().isEmpty() && !placeHolderObject.optString("message_id").trim().equals("null")) {
                                                                            array.optJSONObject(i).put("placeholder", placeHolderObject.toString());
                                                                        }
                                                                    } else {
                                                                        if (placeHolderObjectData != null && placeHolderObjectData.has(array.optJSONObject(i).optString("android_dev_msg_id"))) {
                                                                            placeHolderObject = new JSONObject();
                                                                            placeHolderObject.put("message_id", placeHolderObjectData.optJSONObject(array.optJSONObject(i).optString("android_dev_msg_id")).optString("message_id"));
                                                                            placeHolderObject.put("created_at", placeHolderObjectData.optJSONObject(array.optJSONObject(i).optString("android_dev_msg_id")).optString("created_at"));
                                                                            array.optJSONObject(i).put("placeholder", placeHolderObject.toString());
                                                                        }
                                                                    }
                                                                    conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 0);
                                                                    // Removes the progress-set entry keyed by the id
                                                                    // field of the response object.
                                                                    previousObjects.remove(jsonObject.optString("id"));
                                                                    // The row now holds the server path and size, which
                                                                    // checkAndRemoveorUpdateTheMessagesAndsend later
                                                                    // encrypts and emits.
                                                                    array.optJSONObject(i).put("attachment", attachment_list_array.optJSONObject(z).optString("file"));
                                                                    array.optJSONObject(i).put("file_size", attachment_list_array.optJSONObject(z).optDouble("file_size"));

                                                                    String localID = array.optJSONObject(i).optString("android_dev_msg_id");
                                                                    // The table's local id is android_dev_msg_id with
                                                                    // every occurrence of device_id followed by
                                                                    // uuid_number removed; for example, with d1 and u9,
                                                                    // d1u9123 becomes 123.
                                                                    localID = localID.replace(sharedPreferences.getString("device_id", "") + "" + sharedPreferences.getString("uuid_number", ""), "");

                                                                    String path = attachment_list_array.optJSONObject(z).optString("file");
                                                                    // The table gets the full server address, which is
                                                                    // the image path followed by the returned file path,
                                                                    // stored against the local id.
                                                                    conversationTable.updateAttachmentServerResponcePath(localID, Api.getImagePath() + path);

                                                                    // When SOCKET_OPENED_ACTIVITY is 4 and a
                                                                    // conversation handler is registered, what 22 is
                                                                    // sent with 100 percent and the local_id taken from
                                                                    // the response object.
                                                                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 && HandlerHolder.conversationHandler != null) {
                                                                        JSONObject object = new JSONObject();
                                                                        object.put("local_id", jsonObject.optString("id"));
                                                                        object.put("percentage", 100);
                                                                        HandlerHolder.conversationHandler.obtainMessage(22, object).sendToTarget();
                                                                    }
                                                                }
                                                            }
                                                        }
                                                        // The batch is emitted only when the successful
                                                        // responses reach lenght; a partial success leaves
                                                        // offline true, so the service stays up.
                                                        if (successlength == lenght) {
                                                            offline = false;
                                                            checkAndRemoveorUpdateTheMessagesAndsend(array);
                                                        }
                                                    } else {
                                                        // On a failed response, each row whose local file is
                                                        // larger than a positive AppSocket.UPLOAD_FILE_SIZE
                                                        // is reported as what 23, reset to status 0, and its
                                                        // notification is removed. Smaller rows are left as
                                                        // they are, and nothing happens when no conversation
                                                        // handler is registered.
                                                        if (HandlerHolder.conversationHandler != null) {
                                                            for (int i = 0; i < array.length(); i++) {
                                                                if (array.optJSONObject(i).optString("attachment") != null && !array.optJSONObject(i).optString("attachment").trim().isEmpty() && !array.optJSONObject(i).optString("attachment").trim().equals("null")) {
                                                                    File file = new File(array.optJSONObject(i).optString("attachment"));
                                                                    // length() returns 0 for a missing file, so a row
                                                                    // whose file is gone never passes the size limit.
                                                                    if (AppSocket.UPLOAD_FILE_SIZE > 0 && AppSocket.UPLOAD_FILE_SIZE < new File(file.getPath()).length()) {
                                                                        JSONObject object = new JSONObject();
                                                                        object.put("local_id", array.optJSONObject(i).optString("id"));
                                                                        HandlerHolder.conversationHandler.obtainMessage(23, object).sendToTarget();
                                                                        // stopForeground leaves the foreground but does not
                                                                        // stop the service; offline stays true here.
                                                                        stopForeground(true);
                                                                        conversationTable.updateTheFileUploadingStatus(array.optJSONObject(i).optString("id"), 0);
                                                                        if (nManager != null) {
                                                                            nManager.cancel(112233);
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

                                        // Two checks run here. A localID seen for the first time
                                        // advances the (n/total) counter and shows it as the
                                        // content text; a percentage that differs from the last
                                        // one moves the progress bar and sends what 22 to a
                                        // registered conversation handler when
                                        // SOCKET_OPENED_ACTIVITY is 4.
                                        @Override
                                        public void onProgressUpdate(int percentage, int maxsize, int fileCont, int localID) {

                                            try {
                                                if (!previousObjects.has(String.valueOf(localID))) {
                                                    previousObjects.put(String.valueOf(localID), "");
                                                    // The counter advances only while it has not passed
                                                    // numberFiles, so once n exceeds the total the text
                                                    // stops changing.
                                                    if (countOfuploadFile <= numberFiles) {
                                                        countOfuploadFile = countOfuploadFile + 1;
                                                        mBuilder.setOngoing(true);
                                                        mBuilder.setContentText("(" + countOfuploadFile + "/" + numberFiles + ")");
                                                        if (nManager == null)
                                                            nManager = Notifcationmanager.getNotifcationManager(AttachmentForgroundServiceOreo.this);
                                                        // Progress updates are posted under id 1122 through
                                                        // the same builder.
                                                        nManager.notify(1122, mBuilder.build());
                                                    }
                                                }
                                                // previous is shared by all files in the batch, so a
                                                // repeated percentage is skipped no matter which
                                                // file sent it; for example 40 then 40 posts once,
                                                // and 40 then 41 posts twice.
                                                if (previous != percentage) {
                                                    previous = percentage;
                                                    mBuilder.setOngoing(true);
                                                    mBuilder.setProgress(100, percentage, false);
                                                    if (nManager == null)
                                                        nManager = Notifcationmanager.getNotifcationManager(AttachmentForgroundServiceOreo.this);
                                                    nManager.notify(1122, mBuilder.build());
                                                    if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 && HandlerHolder.conversationHandler != null) {
                                                        JSONObject object = new JSONObject();
                                                        object.put("local_id", localID);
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

                                        }

                                    });
                                } else {
                                    // A send-all batch with nothing to upload, because every row
                                    // was already on the server or none had a usable attachment,
                                    // is filtered and emitted at once.
                                    if (val) {
                                        offline = false;
                                        checkAndRemoveorUpdateTheMessagesAndsend(array);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                }).start();
            } catch (OutOfMemoryError error) {
                error.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps an android_dev_msg_id to a message_id and created_at pair taken from successful
     * placeholder acks. emitSendMessageOrReplyEvent fills it, and sendTheUnreadAttachmnets
     * replaces it before each batch; a lookup that finds no entry sets no placeholder.
     */
    JSONObject placeHolderObjectData = new JSONObject();

    /**
     * Handles one message on its own. The constructor gets a placeholder id unless the message
     * already has one, then calls sendAttachment, which uploads the file and emits the message.
     * All the work starts in the constructor, so creating the object is the call.
     */
    public class SendMessage {

        /**
         * Holds the whole ack of the placeholder emit; sendAttachment reads its data object when
         * the message field has no message_id.
         */
        JSONObject placeHolderObject = new JSONObject();

        public SendMessage(JSONObject data) {
            try {
                // message holds a JSON string. When it already carries a message_id, the
                // placeholder step is skipped and the upload starts at once.
                JSONObject stored = data != null ? Helper.stringToJsonObject(data.optString("message")) : null;
                if (stored != null && stored.optString("message_id") != null && !stored.optString("message_id").trim().isEmpty() && !stored.optString("message_id").trim().equals("null")) {
                    sendAttachment(data);
                } else {
                    // With no connected socket nothing is emitted and sendAttachment is not
                    // called, so the row keeps its unsent state for a later run.
                    if (getSocket() != null && getSocket().connected()) {
                        JSONObject object = new JSONObject();
                        object.put("sender_id", data.optString("sender_id"));
                        object.put("receiver_id", data.optString("receiver_id"));
                        object.put("is_forkout", data.optString("is_forkout"));
                        // The placeholder always goes out as message_type 27. Only row type 1 adds
                        // the file name, extension and caption inside message, and type 23 adds
                        // only the is_audio_message flag.
                        object.put("message_type", 27);
                        object.put("created_at", data.optString("created_at"));

                        JSONObject mainObject = new JSONObject();
                        String fileName = FileFormatHelper.getInstance().getFileName(data.optString("attachment"));
                        String finalPathString = FileFormatHelper.getInstance().getFileExtentonFromPath(data.optString("attachment"));
                        if (data.optInt("message_type") == 1) {
                            mainObject.put("attachment_name", fileName);
                            mainObject.put("attachment_extension", finalPathString);
                            mainObject.put("caption", data.optString("caption"));
                        } else if (data.optInt("message_type") == 23) {
                            mainObject.put("is_audio_message", 1);
                        }
                        object.put("message", mainObject.toString());
                        // attachment is sent as a name plus an extension, so photo and jpg give
                        // photo.jpg, not a device path.
                        object.put("attachment", fileName + "." + finalPathString);
                        object.put("caption", data.optString("caption"));
                        object.put("entity", data.optInt("entity"));
                        if (data.optInt("is_reply") == 1)
                            object.put("message_id", data.optString("message_id"));
                        object.put("status", data.optInt("status"));
                        object.put("android_dev_msg_id", data.optString("android_dev_msg_id"));
                        String eventName = "send_message";
                        // is_reply 1 switches the event to reply_message and, a few lines above,
                        // adds the row's message_id to the payload.
                        if (data.optInt("is_reply") == 1)
                            eventName = "reply_message";
                        // A successful ack's data holds message_id and created_at. They are saved
                        // as placeholder data in the table and sent to a registered conversation
                        // handler as what 1176 with id set to android_dev_msg_id, and then the
                        // upload starts. A failed ack ends the work for this message here.
                        getSocket().emit(eventName, object, new Ack() {
                            @Override
                            public void call(Object... args) {
                                JSONObject acknowledgeObject = (JSONObject) args[0];
                                if (acknowledgeObject != null && acknowledgeObject.optBoolean("success")) {
                                    try {
                                        JSONObject object = new JSONObject();
                                        object.put("message_id", acknowledgeObject.optJSONObject("data").optString("message_id"));
                                        object.put("created_at", acknowledgeObject.optJSONObject("data").optString("created_at"));
                                        conversationTable.updateThePlaceHolderData(data.optString("android_dev_msg_id"), object.toString());
                                        if (HandlerHolder.conversationHandler != null) {
                                            object.put("id", data.optString("android_dev_msg_id"));
                                            HandlerHolder.conversationHandler.obtainMessage(1176, object.toString()).sendToTarget();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // The ack is kept so the upload callback can build the
                                    // placeholder from its data object.
                                    placeHolderObject = acknowledgeObject;
                                    sendAttachment(data);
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
         * Single-file version of the batch preparation. It picks the file to upload, a Sent copy
         * when the path has # or a space, skips the upload when file_path already exists on the
         * server, and otherwise uploads the file alone. The message is emitted through
         * sendDataToServer after a successful upload or when nothing needed uploading, but not
         * after a failed response.
         */
        private void sendAttachment(JSONObject data) {
            File file = null;
            File success = null;
            // One-slot arrays, because FileUploader takes arrays even for one file.
            File[] files = new File[1];
            String[] captions = new String[1];
            int[] indexOfFiles = new int[1];
            boolean shouldUpload = false;
            try {
                file = new File(data.optString("attachment"));
                // Same copy rule as the batch route: a path with # or a space is copied under
                // Sent, and an existing copy is reused.
                if (data.optString("attachment").contains("#") || data.optString("attachment").contains(" ")) {
                    String name = file.getName();
                    if (file != null && file.exists()) {
                        success = FileFormatHelper.getInstance().createImageFile(name, "Sent");
                        if (!success.exists()) {
                            success.createNewFile();
                            FileFormatHelper.getInstance().copyFile(file, success);
                        }
                    }

                    String filePath = data.optString("file_path");
                    if (filePath != null && !filePath.trim().isEmpty() && !filePath.equals("null")) {
                        int size = Helper.exists(filePath);
                        // Already on the server: the message is pointed at the server path with
                        // the image-path prefix removed, marked 0, and emitted directly below.
                        if (size != 0) {
                            data.put("attachment", filePath.replace(Api.getImagePath(), ""));
                            data.put("file_size", size);
                            conversationTable.updateTheFileUploadingStatus(data.optString("id"), 0);
                        } else {
                            files[0] = success;
                            captions[0] = data.optString("caption");
                            indexOfFiles[0] = data.optInt("id");
                            shouldUpload = true;
                            // Status 1 is written before the upload starts; the success and
                            // failure handlers set it back to 0.
                            conversationTable.updateTheFileUploadingStatus(data.optString("id"), 1);
                        }
                    } else {
                        files[0] = success;
                        captions[0] = data.optString("caption");
                        indexOfFiles[0] = data.optInt("id");
                        shouldUpload = true;
                        conversationTable.updateTheFileUploadingStatus(data.optString("id"), 1);
                    }
                } else {
                    String filePath = data.optString("file_path");
                    if (filePath != null && !filePath.trim().isEmpty() && !filePath.equals("null")) {
                        int size = Helper.exists(filePath);
                        if (size != 0) {
                            data.put("attachment", filePath.replace(Api.getImagePath(), ""));
                            data.put("file_size", size);
                            conversationTable.updateTheFileUploadingStatus(data.optString("id"), 0);
                        } else {
                            files[0] = file;
                            captions[0] = data.optString("caption");
                            indexOfFiles[0] = data.optInt("id");
                            shouldUpload = true;
                            conversationTable.updateTheFileUploadingStatus(data.optString("id"), 1);
                        }
                    } else {
                        files[0] = file;
                        captions[0] = data.optString("caption");
                        indexOfFiles[0] = data.optInt("id");
                        shouldUpload = true;
                        conversationTable.updateTheFileUploadingStatus(data.optString("id"), 1);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (shouldUpload) {
                // numberFiles is raised by one for every single-file upload and lowered by the
                // size of each returned attachment list, or by one when it fails. online is
                // cleared once no file is still pending.
                numberFiles = numberFiles + 1;
                online = true;
                FileUploader uploader = new FileUploader();
                uploader.uploadFiles(Api.ApiFileUpload(), "messenger_attachment", files, "messenger_attachment_caption", captions, indexOfFiles, new FileUploader.FileUploaderCallback() {
                    @Override
                    public void onFinish(String[] responses) {
                        for (int j = 0; j < responses.length; j++) {
                            String response = responses[j];
                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                if (jsonObject.optBoolean("success")) {
                                    if (data != null) {
                                        // Matching uses the bare file name as in the batch route;
                                        // the first matching entry is used and the loop then
                                        // stops.
                                        String[] pathSepated = data.optString("attachment").split("/");
                                        String file = pathSepated[pathSepated.length - 1];
                                        JSONArray attachment_list_array = jsonObject.optJSONArray("attachment_list");
                                        // Example: with two single uploads pending, numberFiles is
                                        // 2, and a response listing one file leaves 1, so online
                                        // stays true until the other upload ends.
                                        numberFiles = numberFiles - attachment_list_array.length();
                                        if (numberFiles <= 0)
                                            online = false;
                                        for (int z = 0; z < attachment_list_array.length(); z++) {
                                            String[] pathSeparated = attachment_list_array.optJSONObject(z).optString("file").split("/");
                                            String file2 = pathSeparated[pathSeparated.length - 1];
                                            if (file.equals(file2)) {
                                                JSONObject placeHolderObjectIs;
                                                // A message field with a message_id takes priority.
                                                // Otherwise the placeholder comes from the ack saved
                                                // in the constructor, which exists on this branch
                                                // because the constructor only calls sendAttachment
                                                // without an ack when message already had an id.
                                                if (data != null && data.optString("message") != null && !data.optString("message").trim().isEmpty() && !data.optString("message").trim().equals("null")) {
                                                    placeHolderObjectIs = Helper.stringToJsonObject(data.optString("message"));
                                                    if (placeHolderObjectIs.optString("message_id") != null && !placeHolderObjectIs.optString("message_id").trim().isEmpty() && !placeHolderObjectIs.optString("message_id").trim().equals("null")) {
                                                        data.put("placeholder", placeHolderObjectIs.toString());
                                                    }
                                                } else {
                                                    placeHolderObjectIs = new JSONObject();
                                                    placeHolderObjectIs.put("message_id", placeHolderObject.optJSONObject("data").optString("message_id"));
                                                    placeHolderObjectIs.put("created_at", placeHolderObject.optJSONObject("data").optString("created_at"));
                                                    data.put("placeholder", placeHolderObjectIs.toString());
                                                }
                                                conversationTable.updateTheFileUploadingStatus(data.optString("id"), 0);
                                                data.put("attachment", attachment_list_array.optJSONObject(z).optString("file"));
                                                data.put("file_size", attachment_list_array.optJSONObject(z).optDouble("file_size"));
                                                previousObjects.remove(data.optString("id"));
                                                // The emit happens before the table gets the server
                                                // path. Because sendDataToServer ends with
                                                // stopWhenIdle and online is already false when this
                                                // was the last pending file, the service can stop
                                                // here.
                                                sendDataToServer(data, data.optString("attachment"));
                                                String localID = data.optString("android_dev_msg_id");
                                                localID = localID.replace(sharedPreferences.getString("device_id", "") + "" + sharedPreferences.getString("uuid_number", ""), "");
                                                String path = attachment_list_array.optJSONObject(z).optString("file");
                                                conversationTable.updateAttachmentServerResponcePath(localID, Api.getImagePath() + path);
                                                if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 && HandlerHolder.conversationHandler != null) {
                                                    JSONObject object = new JSONObject();
                                                    object.put("local_id", data.optString("id"));
                                                    object.put("percentage", 100);
                                                    HandlerHolder.conversationHandler.obtainMessage(22, object).sendToTarget();
                                                }
                                                break;
                                            }
                                        }
                                    }
                                } else {
                                    // A failed response counts as one finished file. It reports
                                    // what 23, resets the status and removes the notification, but
                                    // only when a conversation handler is registered; the service
                                    // itself is not stopped here.
                                    numberFiles = numberFiles - 1;
                                    if (numberFiles <= 0)
                                        online = false;
                                    if (HandlerHolder.conversationHandler != null && data != null) {
                                        JSONObject object = new JSONObject();
                                        object.put("local_id", data.optString("id"));
                                        HandlerHolder.conversationHandler.obtainMessage(23, object).sendToTarget();
                                        conversationTable.updateTheFileUploadingStatus(data.optString("id"), 0);
                                        stopForeground(true);
                                        if (nManager != null) {
                                            nManager.cancel(112233);
                                            nManager = null;
                                            previousObjects = new JSONObject();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    @Override
                    public void onProgressUpdate(int percentage, int maxsize, int fileCount, int localID) {
                        try {
                            // Same as the batch progress handler, except that the counter goes
                            // into the content title and previousSingle holds the last percentage.
                            if (!previousObjects.has(String.valueOf(localID))) {
                                previousObjects.put(String.valueOf(localID), "");
                                if (countOfuploadFile <= numberFiles) {
                                    countOfuploadFile = countOfuploadFile + 1;
                                    mBuilder.setOngoing(true);
                                    mBuilder.setContentTitle("(" + countOfuploadFile + "/" + numberFiles + ")");
                                    if (nManager == null)
                                        nManager = Notifcationmanager.getNotifcationManager(AttachmentForgroundServiceOreo.this);
                                    nManager.notify(1122, mBuilder.build());
                                }
                            }
                            if (previousSingle != percentage) {
                                previousSingle = percentage;
                                mBuilder.setOngoing(true);
                                mBuilder.setProgress(100, percentage, false);
                                if (nManager == null)
                                    nManager = Notifcationmanager.getNotifcationManager(AttachmentForgroundServiceOreo.this);
                                nManager.notify(1122, mBuilder.build());
                                if (AppSocket.SOCKET_OPENED_ACTIVITY == 4 && HandlerHolder.conversationHandler != null) {
                                    JSONObject object = new JSONObject();
                                    object.put("local_id", localID);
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
                        // A transport error counts as one finished file, so online can clear once
                        // nothing is pending.
                        numberFiles = numberFiles - 1;
                        if (numberFiles <= 0)
                            online = false;
                    }
                });
            } else {
                // Reached when the file is already on the server, or when an exception stopped the
                // preparation before any file was chosen; in both cases the message is emitted
                // without an upload.
                if (data != null)
                    sendDataToServer(data, data.optString("attachment"));
            }
        }
    }

    /**
     * Batch-route counterpart of the SendMessage placeholder emit. It returns at once when message
     * already holds a message_id; otherwise it emits a type 27 message and, on a successful ack,
     * saves the id in the table, sends what 1176 to a registered conversation handler and records
     * the id in placeHolderObjectData for the upload callback.
     */
    private void emitSendMessageOrReplyEvent(JSONObject data) {
        try {
            if (data != null && data.optString("message") != null && !data.optString("message").trim().isEmpty() && !data.optString("message").trim().equals("null")) {
                JSONObject object = Helper.stringToJsonObject(data.optString("message"));
                if (object.optString("message_id") != null && !object.optString("message_id").trim().isEmpty() && !object.optString("message_id").trim().equals("null"))
                    return;
            }
            // With no connected socket no placeholder is requested, so the upload callback finds
            // no entry for this row.
            if (getSocket() != null && getSocket().connected()) {
                JSONObject object = new JSONObject();
                object.put("sender_id", data.optString("sender_id"));
                object.put("receiver_id", data.optString("receiver_id"));
                object.put("is_forkout", data.optString("is_forkout"));
                object.put("created_at", data.optString("created_at"));
                object.put("message_type", 27);

                JSONObject mainObject = new JSONObject();
                String fileName = FileFormatHelper.getInstance().getFileName(data.optString("attachment"));
                String finalPathString = FileFormatHelper.getInstance().getFileExtentonFromPath(data.optString("attachment"));
                if (data.optInt("message_type") == 1) {
                    mainObject.put("attachment_name", fileName);
                    mainObject.put("attachment_extension", finalPathString);
                    mainObject.put("caption", data.optString("caption"));
                } else if (data.optInt("message_type") == 23) {
                    mainObject.put("is_audio_message", 1);
                }
                object.put("message", mainObject.toString());
                object.put("attachment", fileName + "." + finalPathString);
                object.put("caption", data.optString("caption"));
                object.put("entity", data.optInt("entity"));
                if (data.optInt("is_reply") == 1)
                    object.put("message_id", data.optString("message_id"));
                object.put("status", data.optInt("status"));
                object.put("android_dev_msg_id", data.optString("android_dev_msg_id"));
                String eventName = "send_message";
                if (data.optInt("is_reply") == 1)
                    eventName = "reply_message";
                // The ack arrives asynchronously, so the batch upload can finish before
                // placeHolderObjectData holds this row.
                getSocket().emit(eventName, object, new Ack() {
                    @Override
                    public void call(Object... args) {
                        JSONObject acknowledgeObject = (JSONObject) args[0];
                        if (acknowledgeObject != null && acknowledgeObject.optBoolean("success") == true) {
                            try {
                                JSONObject object = new JSONObject();
                                object.put("message_id", acknowledgeObject.optJSONObject("data").optString("message_id"));
                                object.put("created_at", acknowledgeObject.optJSONObject("data").optString("created_at"));
                                conversationTable.updateThePlaceHolderData(data.optString("android_dev_msg_id"), object.toString());
                                if (HandlerHolder.conversationHandler != null) {
                                    object.put("id", data.optString("android_dev_msg_id"));
                                    HandlerHolder.conversationHandler.obtainMessage(1176, object.toString()).sendToTarget();
                                }
                                JSONObject object2 = new JSONObject();
                                object2.put("message_id", acknowledgeObject.optJSONObject("data").optString("message_id"));
                                object2.put("created_at", acknowledgeObject.optJSONObject("data").optString("created_at"));
                                // A separate object is stored because the one sent to the handler
                                // also gained an id key.
                                placeHolderObjectData.put(data.optString("android_dev_msg_id"), object2);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Final step for one message. Unless the message was deleted, it records the server path in
     * the table, drops the message when the burnout check fails or the attachment is still a
     * device path, encrypts the attachment, and emits send_message or reply_message. It then calls
     * stopWhenIdle, which is skipped only for a deleted message or when an exception is thrown
     * first.
     */
    public void sendDataToServer(JSONObject data, String filePath) {
        try {
            String encryptMessage = "";
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(this);
            if (!conversationTable.checkMessageDeleted(data.optString("android_dev_msg_id"))) {
                int entityType;
                String imagePath = Api.getImagePath();
                // The update gets the attachment value the message had on entry, the stripped
                // local id, and filePath with quotes removed after the image path and a slash; for
                // example up/a.jpg becomes the image path followed by /up/a.jpg.
                conversationTable.updateAttachments(data.optString("attachment"), data.optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), ""), imagePath + "/" + filePath.replaceAll("\"", ""));
                data.put("attachment", filePath);
                // getTheEntityType returns a string that is parsed here. A non-numeric result
                // throws, and the catch below then skips the emit and stopWhenIdle.
                entityType = Integer.parseInt(conversationTable.getTheEntityType(data.optString("is_group"), data.optString("entity"), data.optString("entity_type")));

                if (data != null) {
                    // A message with entity 1 and status 3 is sent only when
                    // getTheBurnoutUserAvailable reports the receiver as available; otherwise
                    // updateTheMessage is applied to the row and nothing is emitted.
                    if (data.optInt("entity") == 1 && data.optInt("status") == 3) {
                        String userID = data.optString("receiver_id");
                        if (Helper.getInstance().getTheBurnoutUserAvailable(userID, 1) == false) {
                            conversationTable.updateTheMessage(data.optString("android_dev_msg_id"));
                            data = null;
                        }
                    }
                    // Types 1, 23 and 26 are not emitted while the attachment still looks like a
                    // local device path, whether or not it contains quotes.
                    if (data != null && (data.optInt("message_type") == 1 || data.optInt("message_type") == 23 || data.optInt("message_type") == 26)) {
                        String msg = data.optString("attachment");
                        if ((msg.replaceAll("\"", "").contains("storageemulated")) || (msg.contains("/storage/emulated"))) {
                            data = null;
                        }
                    }
                }
                if (data != null && getSocket() != null) {
                    if (data.optString("attachment") != null && !data.optString("attachment").trim().isEmpty() && !data.optString("attachment").trim().equals("null")) {
                        try {
                            // The key is derived from the logged-in user, the receiver, the entity
                            // and the message id. An exception leaves encryptMessage empty, and
                            // the message is then not emitted.
                            String secertET = Helper.getInstance().getTheEncryptionSecretKey(AttachmentForgroundServiceOreo.this, AppSocket.loginUserID, data.optString("receiver_id"), data.optInt("entity"), data.optString("android_dev_msg_id"));
                            encryptMessage = Helper.getInstance().cryptLibEncryptMessage(data.optString("attachment"), secertET, entityType, data.optString("receiver_id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (encryptMessage != null && !encryptMessage.trim().isEmpty() && !encryptMessage.trim().equals("null")) {
                            data.put("attachment", encryptMessage);
                        } else
                            data = null;
                    }
                    if (data != null) {
                        // The whole row object, with the encrypted attachment and any placeholder,
                        // is the event payload.
                        if (data.optInt("is_reply") == 1)
                            getSocket().emit("reply_message", data);
                        else
                            getSocket().emit("send_message", data);
                    }
                }
                // Each emit may be the last pending work, so the idle check runs here and not only
                // after the batch.
                stopWhenIdle();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads unsent rows that have attachments and starts the upload. Given ids are joined into a
     * comma-separated list for the query, for example [12, 15] becomes 12, 15; with no ids, every
     * pending row is loaded and the send-all batch route runs.
     */
    private void sendTheUnreadAttachmnets(ArrayList<String> localIDs) {
        String inPath = "";
        boolean shouldSendAll = false;
        if (localIDs != null && localIDs.size() > 0) {
            inPath = localIDs.toString().replace("[", "").replace("]", "");
        } else
            shouldSendAll = true;

        // With a connected socket the query gets an empty sync time; otherwise the stored
        // socket_connect_time is passed.
        String lastSynctime = sharedPreferences.getString("socket_connect_time", "");
        List<JSONObject> messages = new ArrayList<>();
        if (mSocket != null && mSocket.connected())
            messages = conversationTable.getUnsentMessagesswithAttachment(AppSocket.loginUserID, "", inPath);
        else
            messages = conversationTable.getUnsentMessagesswithAttachment(AppSocket.loginUserID, lastSynctime, inPath);
        JSONArray array = null;
        List<Map<String, String>> maps = null;
        Map<String, String> map = null;
        if (messages != null && messages.size() > 0) {
            array = new JSONArray(messages);
            maps = new ArrayList<>();
            if (array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.optJSONObject(i);
                    // Only types 1, 23 and 26 enter maps, but every loaded row stays in array, so
                    // other rows still go through sendAttachemntToAWSServer when at least one
                    // qualifying row exists.
                    if (jsonObject.optInt("message_type") == 1 || jsonObject.optInt("message_type") == 23 || jsonObject.optInt("message_type") == 26) {
                        map = new HashMap<>();
                        map.put("id", jsonObject.optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), ""));
                        map.put("path", jsonObject.optString("attachment"));
                        // A caption that is empty, null or (null) is stored as an empty string.
                        if (jsonObject.optString("caption") != null && !jsonObject.optString("caption").isEmpty() && !jsonObject.optString("caption").equals("null") && !jsonObject.optString("caption").equals("(null)"))
                            map.put("caption", jsonObject.optString("caption"));
                        else
                            map.put("caption", "");
                        maps.add(map);
                    }
                }
            }

        }
        if (messages != null && messages.size() > 0 && maps != null && maps.size() > 0) {
            // Placeholder ids from the previous batch are discarded before the new batch starts.
            placeHolderObjectData = new JSONObject();
            sendAttachemntToAWSServer(maps, array, shouldSendAll);
        }
    }

    /**
     * Sends what 26 with each message's stripped local id and receiver to the conversation
     * handler, but only while SOCKET_OPENED_ACTIVITY is 4; a handler that is missing skips a row
     * without stopping the loop.
     */
    private void sendTheProgressInformationToChatPage(List<JSONObject> messages) {
        try {
            if (messages != null && messages.size() > 0 && AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                for (int i = 0; i < messages.size(); i++) {
                    if (HandlerHolder.conversationHandler != null) {
                        JSONObject object = new JSONObject();
                        object.put("local_id", messages.get(i).optString("android_dev_msg_id").replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), ""));
                        object.put("receiver_id", messages.get(i).optString("receiver_id"));
                        HandlerHolder.conversationHandler.obtainMessage(26, object).sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of listArray that compares each entry's id as a string with the given number; it
     * returns false for a null or empty list.
     */
    public boolean checkTheObjectAlreadyAvailable(int id) {
        if (listArray != null && listArray.length() > 0) {
            for (int i = 0; i < listArray.length(); i++) {
                if (listArray.optJSONObject(i).optString("id").equals(String.valueOf(id)))
                    return true;
            }

        }

        return false;
    }

    /**
     * Finds the row in messages whose id equals the given id, then looks in messagesList for an
     * android_dev_msg_id that equals that row's local_id once the device prefix is removed.
     * Example with prefix d1u9 and local_id 42: d1u942 matches, while d1u9420 contains 42 but
     * strips to 420 and is passed over. It returns a local_id object on a match and an empty
     * object otherwise.
     */
    private JSONObject getTheFileData(int id, JSONArray messagesList, JSONArray messages) {
        JSONObject object = new JSONObject();
        if (messagesList != null && messagesList.length() > 0 && messages != null && messages.length() > 0) {
            for (int i = 0; i < messages.length(); i++) {
                if (messages.optJSONObject(i).optInt("id") == id) {
                    String mainID = messages.optJSONObject(i).optString("local_id");
                    if (mainID != null && !mainID.trim().isEmpty() && !mainID.trim().equals("null")) {
                        for (int j = 0; j < messagesList.length(); j++) {
                            String userIDNumber = sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
                            String androidDevID = messagesList.optJSONObject(j).optString("android_dev_msg_id");
                            if (androidDevID.contains(mainID)) {
                                androidDevID = androidDevID.replace(userIDNumber, "");
                                if (androidDevID.trim().equals(mainID.trim())) {
                                    try {
                                        object.put("local_id", androidDevID);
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
        } else
            return object;

        return object;
    }

    /**
     * Batch counters shared with the upload callback; previous is the last batch percentage posted
     * to the notification.
     */
    int successlength = 0, lenght = 0, previous = 0;

    /**
     * Returns true when any entry of completedIDS equals pathMain after both are trimmed; it
     * returns false for a null or empty list.
     */
    private boolean checkFileAlreadyExists(List<String> completedIDS, String pathMain) {
        boolean shouldUpload = false;
        if (completedIDS != null && completedIDS.size() > 0) {
            for (int i = 0; i < completedIDS.size(); i++) {
                if (completedIDS.get(i).trim().equals(pathMain.trim())) {
                    shouldUpload = true;
                    return shouldUpload;
                }
            }
        }
        return shouldUpload;
    }

    /**
     * Filters the batch in place, removing rows that fail the burnout check, still hold a device
     * path, or cannot be encrypted, and replaces each remaining attachment with its encrypted form
     * before the single emit below. Rows without an attachment pass through unchanged.
     */
    private void checkAndRemoveorUpdateTheMessagesAndsend(JSONArray array) throws JSONException {
        boolean shouldSend = false;
        if (array != null && array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                // shouldSend starts true for each row; a removal sets it false, so the row is not
                // checked again and the else branch steps i back.
                shouldSend = true;
                if (array.optJSONObject(i).optInt("entity") == 1 && array.optJSONObject(i).optInt("status") == 3) {
                    String userID = array.optJSONObject(i).optString("receiver_id");
                    if (Helper.getInstance().getTheBurnoutUserAvailable(userID, 1) == false) {
                        conversationTable.updateTheMessage(array.optJSONObject(i).optString("android_dev_msg_id"));
                        array.remove(i);
                        shouldSend = false;
                    }
                }
                if (shouldSend && (array.optJSONObject(i).optInt("message_type") == 1 || array.optJSONObject(i).optInt("message_type") == 23 || array.optJSONObject(i).optInt("message_type") == 26)) {
                    String msg = array.optJSONObject(i).optString("attachment");
                    // Both the unquoted form and the plain form of a device storage path cause
                    // removal.
                    if ((msg.replaceAll("\"", "").contains("storageemulated"))) {
                        array.remove(i);
                        shouldSend = false;
                    } else if ((msg.contains("/storage/emulated"))) {
                        array.remove(i);
                        shouldSend = false;
                    }
                }
                if (shouldSend) {
                    if (array.optJSONObject(i).optString("attachment") != null && !array.optJSONObject(i).optString("attachment").trim().isEmpty() && !array.optJSONObject(i).optString("attachment").trim().equals("null")) {
                        String encryptMessage = "";
                        try {
                            String secertET = Helper.getInstance().getTheEncryptionSecretKey(AttachmentForgroundServiceOreo.this, AppSocket.loginUserID, array.optJSONObject(i).optString("receiver_id"), array.optJSONObject(i).optInt("entity"), array.optJSONObject(i).optString("android_dev_msg_id"));
                            encryptMessage = Helper.getInstance().cryptLibEncryptMessage(array.optJSONObject(i).optString("attachment"), secertET, array.optJSONObject(i).optInt("entity"), array.optJSONObject(i).optString("receiver_id"));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (encryptMessage != null && !encryptMessage.trim().isEmpty() && !encryptMessage.trim().equals("null")) {
                            array.optJSONObject(i).put("attachment", encryptMessage);
                        } else {
                            // A row that cannot be encrypted is removed and i steps back so the
                            // row that moved up is not skipped. For example, with rows A, B and C,
                            // a failure at B (i is 1) removes B, i becomes 0, and the loop
                            // continues at 1, which is now C.
                            array.remove(i);
                            i--;
                        }
                    }
                } else {
                    // the current element was removed, so the next one now sits at this index
                    i--;
                }
            }
        }

        // The whole remaining batch goes out in one "sync_offline_messages" emit, and only while
        // the socket is connected. Either way the service stops itself only when offline and
        // online are both false.
        if (array != null && array.length() > 0 && getSocket() != null && getSocket().connected()) {
            getSocket().emit("sync_offline_messages", array);
        }
        stopWhenIdle();
    }

    /**
     * Called after emits. When neither batch nor single uploads are in flight, it leaves the
     * foreground, cancels notification 112233, clears the progress set and stops the service;
     * otherwise it does nothing.
     */
    private void stopWhenIdle() {
        if (!offline && !online) {
            stopForeground(true);
            if (nManager != null) {
                nManager.cancel(112233);
                nManager = null;
                previousObjects = new JSONObject();
            }
            stopSelf();
        }
    }

    /**
     * Repeats the teardown so that the foreground notification is removed when the service is
     * destroyed, even if it ended through JobIntentService rather than stopWhenIdle.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(true);
        if (nManager != null) {
            nManager.cancel(112233);
            nManager = null;
            previousObjects = new JSONObject();
        }
        stopSelf();
    }

    /**
     * Takes the socket from whichever owner is registered: the application's socket while the main
     * activity handler is set, otherwise the background service's socket, which comes from the job
     * class on API 26 and later. When neither owner is registered, the cached socket from an
     * earlier call is kept. A null result clears the main handler and, if the app is not in the
     * foreground and no background service is registered, starts one; a disconnected socket is
     * asked to connect.
     */
    private Socket getSocket() {
        try {
            if (HandlerHolder.mainActivityUiHandler != null) {
                mSocket = ((AppSocket) getApplication()).getSocketOn();
            } else if (HandlerHolder.backgroundservice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    mSocket = BackgroundServiceForOreo.getSocketon();
                else
                    mSocket = SocketService.getSocketOn();
            }
            if (mSocket == null) {
                HandlerHolder.mainActivityUiHandler = null;
                if (!Helper.getInstance().isAppForground(this)) {
                    if (HandlerHolder.backgroundservice == null) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                            BackgroundServiceForOreo.startJob();
                        else
                            startService(new Intent(getApplicationContext(), SocketService.class));
                    }
                }
            } else {
                if (mSocket != null && !mSocket.connected()) {
                    mSocket.connect();
                }
            }
            return mSocket;
        } catch (Exception e) {
            e.printStackTrace();
            return mSocket;
        }
    }

    /**
     * Foreground start for API 26 and later: creates a silent high-importance channel, which
     * Android allows to be created again with the same id, and enters the foreground under id
     * 112233 with an empty progress bar.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.torviro.troopim";
        String channelName = "AttachmentUploading";
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_HIGH);
        // On API 26 and later the channel's settings control sound, so the sound is cleared on the
        // channel as well as on the builder.
        chan.setSound(null, null);
        nManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        nManager.createNotificationChannel(chan);

        mBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
        mBuilder.setOngoing(true);
        mBuilder.setSmallIcon(getNotificationIcon());
        mBuilder.setContentTitle("uploading file");
        mBuilder.setSound(null);
        mBuilder.setProgress(100, 0, false);
        Notification notification = mBuilder.build();
        startForeground(112233, notification);
    }

    /**
     * Lollipop and later get the ic_notifictation_logo drawable; older versions get
     * notification_imicon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_imicon;
    }

    /**
     * Foreground start before API 26: builds a max-priority notification with big text, a large
     * icon, a full-screen intent and an empty progress bar, and enters the foreground under the
     * same id, 112233.
     */
    public void startForegroundService() {
        Intent intent = new Intent();
        // The PendingIntent wraps an Intent with no target and no flags.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
        mBuilder = new NotificationCompat.Builder(this);
        nManager = Notifcationmanager.getNotifcationManager(this);
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        String text = "uploading file";
        bigTextStyle.setBigContentTitle(text);
        mBuilder.setStyle(bigTextStyle);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(getNotificationIcon());
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_imicon);
        mBuilder.setLargeIcon(largeIconBitmap);
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setFullScreenIntent(pendingIntent, true);
        mBuilder.setProgress(100, 0, false);
        Notification notification = mBuilder.build();
        startForeground(112233, notification);
    }


}
