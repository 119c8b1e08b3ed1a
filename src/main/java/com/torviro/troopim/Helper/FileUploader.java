/*
 * Uploads a batch of files one after another as multipart POST requests through Retrofit,
 * reporting per-file and overall progress and collecting each server response. uploadFiles resets
 * the shared state and sums the file sizes. uploadNext advances the index and starts each
 * following call from the previous call's response callback, and onFinish receives the responses
 * after the last file. PRRequestBody streams a file in 1024-byte chunks and posts ProgressUpdater
 * runnables to the main looper, which read that shared state. A transport failure ends the chain
 * through onError instead.
 */
package com.torviro.troopim.Helper;

import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.JsonElement;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.apiHelper.ApiClient;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.AttachmentForgroundService;
import com.torviro.troopim.service.AttachmentForgroundServiceOreo;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import okio.BufferedSink;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public class FileUploader {

    /**
     * files, strings and locaid are parallel arrays indexed by uploadIndex, so strings and locaid
     * need at least as many entries as files.
     */
    private File[] files;
    private String[] strings;
    public FileUploaderCallback fileUploaderCallback;
    /**
     * Index of the file in flight: -1 before the first upload, and equal to files.length once the
     * batch has finished.
     */
    public int uploadIndex = -1;
    public int messageLocalId = 0;
    private String uploadURL = "";
    private int[] locaid;
    private String[] responses;
    private UploadInterface uploadInterface;
    /**
     * Byte totals for the overall percentage. totalFileUploaded counts only files whose call has
     * already returned.
     */
    private long totalFileLength = 0;
    private long totalFileUploaded = 0;
    private String filekey = "", captionKey = "";
    private String auth_token = "";

    public FileUploader() {
        uploadInterface = ApiClient.getClient().create(UploadInterface.class);
    }

    /**
     * Passes an empty token, which selects the request without an Authorization header.
     */
    public void uploadFiles(String uploadURL, String filekey, File[] files, String captionKey, String[] strings, int[] messageid, FileUploaderCallback fileUploaderCallback) {
        uploadFiles(uploadURL, filekey, files, captionKey, strings, messageid, fileUploaderCallback, "");
    }

    /**
     * Replaces all per-batch state, which the callbacks of a batch still in flight also read.
     * responses gets one slot per file, and a slot stays null if the chain stops before reaching
     * it.
     */
    public void uploadFiles(String uploadURL, String filekey, File[] files, String captionKey, String[] strings, int[] messageid, FileUploaderCallback fileUploaderCallback, String auth_token) {
        this.fileUploaderCallback = fileUploaderCallback;
        this.files = files;
        this.strings = strings;
        uploadIndex = -1;
        messageLocalId = 0;
        this.uploadURL = uploadURL;
        this.filekey = filekey;
        this.captionKey = captionKey;
        this.auth_token = auth_token;
        locaid = messageid;
        totalFileUploaded = 0;
        totalFileLength = 0;
        uploadIndex = -1;
        responses = new String[files.length];
        for (int i = 0; i < files.length; i++) {
            totalFileLength += files[i].length();
        }
        uploadNext();
    }

    /**
     * Called once to start and then from each response callback. It adds the finished file's size,
     * moves to the next index and either uploads that file or calls onFinish. An empty array calls
     * onFinish at once with an empty response array.
     */
    private void uploadNext() {
        if (files.length > 0) {
            if (uploadIndex != -1)
                totalFileUploaded += files[uploadIndex].length();
            uploadIndex++;
            if (uploadIndex < files.length) {
                uploadSingleFile(uploadIndex);
            } else {
                fileUploaderCallback.onFinish(responses);
            }

        } else {
            fileUploaderCallback.onFinish(responses);
        }
    }


    /**
     * The file part is named by filekey and carries the file's own name; the caption part is named
     * by captionKey. A successful response stores the JSON body as text and a failed status stores
     * an empty string, and both continue with the next file.
     */
    private void uploadSingleFile(final int index) {
        PRRequestBody fileBody = new PRRequestBody(files[index], locaid[index]);
        MultipartBody.Part body = MultipartBody.Part.createFormData(filekey, files[index].getName(), fileBody);
        MultipartBody.Part fileCaption = MultipartBody.Part.createFormData(captionKey, strings[index]);
        Call<JsonElement> uploadCall;
        if (auth_token.isEmpty()) {
            uploadCall = uploadInterface.uploadFile(uploadURL, body, fileCaption);
        } else {
            uploadCall = uploadInterface.uploadFile(uploadURL, body, fileCaption, auth_token);
        }
        uploadCall.enqueue(new Callback<JsonElement>() {
            @Override
            public void onResponse(Call<JsonElement> call, Response<JsonElement> response) {
                if (response.isSuccessful()) {
                    JsonElement resp = response.body();
                    responses[index] = resp.toString();
                } else {
                    responses[index] = "";
                }
                uploadNext();
            }

            @Override
            public void onFailure(Call<JsonElement> call, Throwable t) {
                // A transport failure does not call uploadNext, so later files are not sent and
                // onFinish is not called. It stops the foreground service for the API level (the
                // Oreo variant on API 26 and later), calls updateAttachmnetProgressData, and sends
                // code 2 to the upload service handler and code 27 to the application handler.
                fileUploaderCallback.onError();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AppSocket.context.stopService(new Intent(AppSocket.context, AttachmentForgroundServiceOreo.class));
                } else {
                    AppSocket.context.stopService(new Intent(AppSocket.context, AttachmentForgroundService.class));
                }
                ConversationTable.getInstance(AppSocket.context).updateAttachmnetProgressData();
                if (HandlerHolder.attachmnetUploadService != null) {
                    HandlerHolder.attachmnetUploadService.obtainMessage(2).sendToTarget();
                }
                if (HandlerHolder.applicationHandler != null) {
                    HandlerHolder.applicationHandler.obtainMessage(27).sendToTarget();
                }

            }
        });
    }

    /**
     * Runs on the main looper and turns byte counts into percentages. totalFileUploaded and
     * uploadIndex are read when the runnable runs, not when it is posted.
     */
    private class ProgressUpdater implements Runnable {

        private long mUploaded;
        private long mTotal;
        private int locaMessageId;

        public ProgressUpdater(long uploaded, long total, int locaid) {
            mUploaded = uploaded;
            mTotal = total;
            locaMessageId = locaid;
        }

        @Override
        public void run() {
            // Example with files of 200 and 300 bytes: 100 bytes into the second file gives
            // 100*100/300 = 33 for the file and (200+100)*100/500 = 60 overall. The reported file
            // number is uploadIndex + 1, i.e. 2.
            int percent = (int) (mUploaded * 100 / mTotal);
            int totalpercent = (int) ((totalFileUploaded + mUploaded) * 100 / totalFileLength);
            fileUploaderCallback.onProgressUpdate(percent, totalpercent, uploadIndex + 1, locaMessageId);
        }

    }

    public class PRRequestBody extends RequestBody {

        private static final int DEFAULT_BUFFER_SIZE = 1024;

        private File mFile;
        private int localMessageid;

        public PRRequestBody(final File file, int loca) {
            mFile = file;
            localMessageid = loca;
        }

        @Override
        public MediaType contentType() {
            return MediaType.parse("*/*");
        }

        @Override
        public long contentLength() throws IOException {
            return mFile.length();
        }

        @Override
        public void writeTo(BufferedSink sink) throws IOException {
            long fileLength = mFile.length();
            byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
            FileInputStream in = new FileInputStream(mFile);
            long uploaded = 0;

            try {
                int read;
                Handler handler = new Handler(Looper.getMainLooper());
                // Progress is posted before each chunk is counted, so the values run from 0 up to
                // the start of the last chunk. A 2500-byte file posts 0, 1024 and 2048 bytes,
                // which is 0%, 40% and 81%. An empty file posts nothing, so ProgressUpdater never
                // divides by a zero file length from here.
                while ((read = in.read(buffer)) != -1) {
                    handler.post(new ProgressUpdater(uploaded, fileLength, localMessageid));
                    uploaded += read;
                    sink.write(buffer, 0, read);
                }
            } finally {
                in.close();
            }
        }
    }

    /**
     * onProgressUpdate receives the current file's percent, the overall percent, the 1-based file
     * number and that file's local message id.
     */
    public interface FileUploaderCallback {
        void onProgressUpdate(int currentpercent, int totalpercent, int currentfileIndex, int messageId);

        void onError();

        void onFinish(String[] responses);
    }

    private interface UploadInterface {
        @Multipart
        @POST
        Call<JsonElement> uploadFile(@Url String url, @Part MultipartBody.Part file,
                                     @Part MultipartBody.Part fileCaption);

        @Multipart
        @POST
        Call<JsonElement> uploadFile(@Url String url, @Part MultipartBody.Part file,
                                     @Part MultipartBody.Part fileCaption,
                                     @Header("Authorization") String auth_token);
    }

}
