/*
 * Downloads one chat attachment over HTTP into a local file and reports its state to the chat
 * screen through the static handlers in HandlerHolder. Constructing the object starts the work at
 * once. The AsyncTask announces the start, and its worker thread streams the body into a file
 * while sending percentage updates, then records the file path for the message in
 * ConversationTable. The main thread then posts the finished path. Messages to conversationHandler
 * use code 61 for progress, 62 for offline after a failure, 63 for an error text and 64 for
 * completion.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.database.ConversationTable;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Random;

import org.json.JSONObject;

public class DownlodFile {

    Context context;
    Handler handler;
    String downloadedPath;
    /**
     * Of these codes, only DOWNLOAD_STARTED is sent within this class, and it goes to the handler
     * given to the constructor.
     */
    public static final int DOWNLOAD_ERROR_NETWORK = 5;
    public static final int DOWNLOAD_ERROR = 0;
    public static final int DOWNLOAD_COMPETED = 1;
    public static final int DOWNLOAD_START = 2;
    public static final int DOWNLOAD_STARTED = 3;
    public static final int DOWNLOAD_PROGRESS = 4;

    String msg_id;
    String userName = "";
    String  downloadUrl = "";

    /**
     * Starts the download immediately, so every field the task reads is assigned before execute().
     * An AsyncTask runs once, so each download needs a new instance.
     */
    public DownlodFile(Handler handler, Context context, String msg_id, String userName, String downloadUrl) {
        this.msg_id = msg_id;
        this.context = context;
        this.handler = handler;
        this.userName = userName;
        this.downloadUrl = downloadUrl;
        DownlodAsyncTask downlodAsyncTask = new DownlodAsyncTask();
        downlodAsyncTask.execute();
    }

    /**
     * Takes no parameters and returns the saved file path, or null when the download, or the
     * database update after it, did not succeed.
     */
    private class DownlodAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Start notices go out only while the chat adapter's handler is registered: the given
            // handler receives DOWNLOAD_STARTED and the conversation handler a 0% progress entry.
            if (HandlerHolder.chatadapterdata != null) {
                handler.sendEmptyMessage(DOWNLOAD_STARTED);
                updateProgress("0%");

            }
        }


        @Override
        protected String doInBackground(Void... voids) {
            String fileName = "";
            fileName = downloadImagesToSdCard(downloadUrl);
            return fileName;
        }

        /**
         * Runs on the main thread. A null path sends nothing here, because failures are reported
         * from downloadImagesToSdCard itself, and a false database update sends nothing at all.
         */
        @Override
        protected void onPostExecute(String fileName) {
            try {
                if (fileName != null) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("msgId", msg_id);
                    jsonObject.put("path", fileName);
                    if (HandlerHolder.chatadapterdata != null && HandlerHolder.conversationHandler != null) {
                        HandlerHolder.conversationHandler.obtainMessage(64, jsonObject).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Builds a local name from the URL's last path segment, reserves a file for it, streams the
     * response into it and records the path in ConversationTable, returning that path. Any
     * exception returns null after scheduling a delayed error report.
     */
    private String downloadImagesToSdCard(String downloadUrl) {
        try {
            String[] split = downloadUrl.split("/");

            // Every character other than ASCII letters, digits, space and dot becomes '_', e.g.
            // 'my photo(1).jpg' becomes 'my photo_1_.jpg'.
            String filename = split[split.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
            String[] split2 = filename.split("/");
            if((split2.length-1)>0)
            {
                filename=split2[split2.length-1];
            }
            else {
                filename=split[split.length-1].replaceAll("[^A-Za-z0-9 .]", "_");
            }
            // A name whose part before the first dot is empty or 'null' gets a prefix, e.g. '.jpg'
            // becomes 'troop_me..jpg' and 'null.png' becomes 'troop_me.null.png'.
            if (filename.length() > 0) {
                String[] strs = filename.split("\\.");
                if ((strs[0] == null) || (strs[0].trim().isEmpty()) || (strs[0].trim().equals("null"))) {
                    filename = "troop_me." + filename;
                }
            }
            // An empty or 'null' user name falls back to 'troop' before it is passed to
            // createImageFile. The field itself is overwritten.
            if ((userName == null) || (userName.trim().isEmpty()) || (userName.equals("null"))) {
                userName = "troop";
            }
            // Only spaces are percent-encoded; other characters reach URL as they are.
            URL url = new URL(downloadUrl.replaceAll(" ", "%20"));
            File mFile = FileFormatHelper.getInstance().createImageFile(filename, userName);

            // On a name clash a six-digit prefix from 100000 to 999999 is added, e.g.
            // '482913_photo.jpg'. The new name is not checked again.
            if (mFile.exists()) {
                Random random = new Random();
                int get_Random = 100000 + random.nextInt(900000);
                mFile = FileFormatHelper.getInstance().createImageFile(get_Random + "_" + filename, userName);
            }

            int responseStatus = 0;
            InputStream inputStream = null;
            HttpURLConnection urlConnection = null;
            FileOutputStream fileOutput = null;
            boolean completed = false;
            try {
                //not exist the file then create file
                mFile.createNewFile();
                // prepare to download

                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                // Any status other than 200 throws. That runs the finally block, which deletes the
                // empty file, and then the outer catch, which schedules the error report.
                responseStatus = urlConnection.getResponseCode();
                //input stream stores here
                if (responseStatus == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                } else {
                    throw new IOException("HTTP " + responseStatus);
                }

                fileOutput = new FileOutputStream(mFile);
                // getContentLength returns -1 when the server sends no length. The fallback comes
                // from Helper.exists, multiplied by 1024, and becomes the percentage base.
                long totalSize = urlConnection.getContentLength();
                if (totalSize < 0) {
                    totalSize = Helper.exists(downloadUrl) * 1024;
                }
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                double total = 0;
                String oldPercet = "";
                while ((bufferLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
                    fileOutput.write(buffer, 0, bufferLength);
                    total += bufferLength;
                    String percent = Helper.getInstance().getPersentage(total, totalSize);
                    // Progress goes out only when the formatted percentage changes, so 1024-byte
                    // reads of a large file do not send the same value over and over.
                    if (!oldPercet.equals(percent)) {
                        updateProgress(percent + "%");
                        oldPercet = percent;
                    }
                }
                // completed is set only after the output closes without error, so the finally
                // block keeps the file only for a full download.
                fileOutput.close();
                completed = true;
            } catch (final OutOfMemoryError e) {
                if (HandlerHolder.conversationHandler != null) {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("message_id", msg_id);
                    errorJson.put("message", "OutOfMemory");
                    HandlerHolder.conversationHandler.obtainMessage(63, errorJson).sendToTarget();
                }
                e.getMessage();
                return null;
            } finally {
                // Closing again after a successful close has no effect. closeQuietly swallows
                // IOException so that disconnect and the delete still run.
                closeQuietly(fileOutput);
                closeQuietly(inputStream);
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                if (!completed) {
                    mFile.delete();
                }
            }
            // The path is returned only when the database row was updated. On false the downloaded
            // file stays on disk, null is returned and nothing is sent.
            if (ConversationTable.getInstance(context).updateAttachment(mFile.getPath(), msg_id, downloadUrl)) {
                FileFormatHelper fileFormatHelper = new FileFormatHelper();
                fileFormatHelper.galleryAddPic(mFile, context);
                downloadedPath = mFile.getPath();
                return downloadedPath;
            }


        } catch (Exception e) {
            // The report is sent from a new thread after 3 seconds. Offline sends code 62 with the
            // bare message id. Otherwise code 63 is sent with a text chosen by whether the URL,
            // with quotes removed, contains 'storageemulated0'.
            e.printStackTrace();
            new Thread(new Runnable() {
                @Override
                public void run() {

                    try {
                        Thread.sleep(3000);
                        //check whether internet is on or off
                        if (!Helper.getConnectivityStatus(context)) {
                            if (HandlerHolder.chatadapterdata != null && HandlerHolder.conversationHandler != null) {
                                HandlerHolder.conversationHandler.obtainMessage(62, msg_id).sendToTarget();
                            }
                        } else {
                            JSONObject errorJson = new JSONObject();
                            errorJson.put("message_id", msg_id);
                            String downloadUrl1 = downloadUrl.replaceAll("\"", "");
                            if (downloadUrl1.contains("storageemulated0")) {
                                errorJson.put("message", "Unable to download the file");
                            } else {
                                errorJson.put("message", "Error While downloading");
                            }

                            if (HandlerHolder.chatadapterdata != null && HandlerHolder.conversationHandler != null) {
                                HandlerHolder.conversationHandler.obtainMessage(63, errorJson).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }

        return null;
    }

    /**
     * Closes a stream if present and ignores IOException, so one failed close does not stop the
     * remaining cleanup.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Sends code 61 with msgId and a text such as '42%' to the conversation handler. It is called
     * from both the main thread and the worker thread, and Handler message sending allows either.
     */
    public void updateProgress(String percent) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msgId", msg_id);
            jsonObject.put("progress", percent);
            if (HandlerHolder.chatadapterdata != null && HandlerHolder.conversationHandler != null) {
                HandlerHolder.conversationHandler.obtainMessage(61, jsonObject).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
