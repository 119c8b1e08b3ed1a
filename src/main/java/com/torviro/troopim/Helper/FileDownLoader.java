/*
 * Downloads one attachment URL, passed to execute, into a local file and reports start, progress,
 * errors and completion as handler messages. The worker thread streams the body into a file from
 * FileFormatHelper, records it with ConversationTable and notifies trumpetService; onPostExecute
 * then publishes the saved path. Progress, error and completion notices go to
 * HandlerHolder.conversationHandler and are mirrored to the constructor's handler when the context
 * is an ImageviewActivity. The codes are 61 for progress, 62 for offline, 63 for errors and 64 for
 * the finished path. The result travels in the downloadedPath field, since the task's return value
 * is always null.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.ImageviewActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Random;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class FileDownLoader extends AsyncTask<String, String, String> {

    Context context;
    Handler handler;
    String downloadedPath;
    public static final int DOWNLOAD_ERROR_NETWORK = 5;
    public static final int DOWNLOAD_ERROR = 0;
    public static final int DOWNLOAD_COMPETED = 1;
    public static final int DOWNLOAD_START = 2;
    public static final int DOWNLOAD_STARTED = 3;
    public static final int DOWNLOAD_PROGRESS = 4;
    String msg_id;
    String userName = "";

    /**
     * Does not start the download. The caller runs execute with the URL as its first argument, and
     * as an AsyncTask each instance runs once.
     */
    public FileDownLoader(Handler handler, Context context, String msg_id, String userName) {
        this.context = context;
        this.msg_id = msg_id;
        this.handler = handler;
        this.userName = userName;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // While the chat adapter is registered, the given handler gets DOWNLOAD_STARTED, or, when
        // there is no handler, the adapter's handler gets DOWNLOAD_START. A 0% progress notice
        // follows.
        if (HandlerHolder.chatadapterdata != null) {
            if (handler != null) {
                handler.sendEmptyMessage(DOWNLOAD_STARTED);
            } else {
                HandlerHolder.chatadapterdata.sendEmptyMessage(DOWNLOAD_START);
            }
            updateProgress("0%");
        }

        // This runs in addition to the block above. When both hold, the handler receives
        // DOWNLOAD_STARTED twice, and each of the two updateProgress calls reaches both handlers.
        if (handler != null && context instanceof ImageviewActivity) {
            handler.sendEmptyMessage(DOWNLOAD_STARTED);
            updateProgress("0%");
        }
    }

    @Override
    protected String doInBackground(String... f_url) {
        try {
            downloadImagesToSdCard(f_url[0]);
        } catch (Exception e) {
        }
        return null;
    }


    /**
     * After completing background task
     **/
    @Override
    protected void onPostExecute(String file_url) {
        try {
            // The argument is always null and is ignored. downloadedPath is non-null only when the
            // file was fully read and its database update succeeded.
            if (downloadedPath != null) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("msgId", msg_id);
                jsonObject.put("path", downloadedPath);
                if (HandlerHolder.chatadapterdata != null && HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(64, jsonObject).sendToTarget();
                }
                if (handler != null && context instanceof ImageviewActivity) {
                    handler.obtainMessage(64, jsonObject).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds one JSON payload with msgId and the percentage text. It sends it as code 61 to the
     * conversation handler when the chat adapter is registered, and to the given handler for an
     * ImageviewActivity.
     */
    public void updateProgress(String percent) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("msgId", msg_id);
            jsonObject.put("progress", percent);
            if (HandlerHolder.chatadapterdata != null && HandlerHolder.conversationHandler != null) {
                HandlerHolder.conversationHandler.obtainMessage(61, jsonObject).sendToTarget();
            }

            if (handler != null && context instanceof ImageviewActivity) {
                handler.obtainMessage(61, jsonObject).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Derives a file name from the URL, reserves a file and streams a 200 response into it. Only
     * after a full read and a successful ConversationTable update does it notify trumpetService,
     * add the file to the gallery and set downloadedPath. Exceptions end in a delayed error
     * report.
     */
    private void downloadImagesToSdCard(String downloadUrl) {
        try {

            String[] split = downloadUrl.split("/");
            // Characters other than ASCII letters, digits, space and dot become '_', e.g.
            // 'a+b.pdf' becomes 'a_b.pdf'.
            String filename = split[split.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
            String[] split2 = filename.split("/");
            if ((split2.length - 1) > 0) {
                filename = split2[split2.length - 1];
            } else {
                filename = split[split.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
            }
            // Empty or 'null' text before the first dot gets the 'troop_me.' prefix, e.g. '.pdf'
            // becomes 'troop_me..pdf'.
            if (filename.length() > 0) {
                String[] strs = filename.split("\\.");
                if ((strs[0] == null) || (strs[0].trim().isEmpty()) || (strs[0].trim().equals("null"))) {
                    filename = "troop_me." + filename;
                }
            }
            // An empty or 'null' user name is replaced by 'troop' in the field itself before the
            // file is created.
            if ((userName == null) || (userName.trim().isEmpty()) || (userName.equals("null"))) {
                userName = "troop";
            }

            URL url = new URL(downloadUrl.replaceAll(" ", "%20"));
            File mFile = FileFormatHelper.getInstance().createImageFile(filename, userName);

            // A null file skips the clash check. createNewFile below then throws, which passes
            // through the finally block to the outer catch and its delayed report.
            if (mFile != null) {
                if (mFile.exists()) {
                    Random random = new Random();
                    // The prefix is a random number from 100000 to 999999 followed by '_'. The
                    // second name is not checked for a clash.
                    int get_Random = 100000 + random.nextInt(900000);
                    mFile = FileFormatHelper.getInstance().createImageFile(get_Random + "_" + filename, userName);
                }
            }

            HttpURLConnection urlConnection = null;
            InputStream inputStream = null;
            FileOutputStream fileOutput = null;
            boolean completed = false;
            try {
                //not exist the file then create file
                mFile.createNewFile();
                // prepare to download
                URLConnection conection = null;

                conection = url.openConnection();
                urlConnection = (HttpURLConnection) conection;
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                int responseStatus = 0;

                //input stream stores here
                responseStatus = urlConnection.getResponseCode();
                if (responseStatus == HttpURLConnection.HTTP_OK) {
                    inputStream = urlConnection.getInputStream();
                }

                fileOutput = new FileOutputStream(mFile);
                // -1 means the response had no length. The fallback is Helper.exists(downloadUrl)
                // multiplied by 1024.
                long totalSize = urlConnection.getContentLength();
                if (totalSize < 0) {
                    totalSize = Helper.exists(downloadUrl) * 1024;
                }
                byte[] buffer = new byte[1024];
                int bufferLength = 0;
                double total = 0;
                String oldPercet = "";

                // A response other than 200 leaves inputStream null. Nothing is read, code 63 is
                // sent with the "OutOfMemory" text, and the database update is skipped.
                if (inputStream != null) {
                    while ((bufferLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
                        fileOutput.write(buffer, 0, bufferLength);
                        total += bufferLength;
                        String percent = Helper.getInstance().getPersentage(total, totalSize);
                        // A progress notice is sent only when the formatted percentage differs
                        // from the last one sent.
                        if (!oldPercet.equals(percent)) {
                            updateProgress(percent + "%");
                            oldPercet = percent;
                        }
                    }
                    // completed is set after the loop ends normally and gates the database update
                    // below. The file is not deleted anywhere in this method, so a non-200 or
                    // interrupted download leaves it on disk.
                    completed = true;
                } else {
                    JSONObject errorJson = new JSONObject();
                    errorJson.put("message_id", msg_id);
                    errorJson.put("message", "OutOfMemory");
                    if (HandlerHolder.conversationHandler != null) {
                        HandlerHolder.conversationHandler.obtainMessage(63, errorJson).sendToTarget();
                    }
                    if (handler != null && context instanceof ImageviewActivity) {
                        handler.obtainMessage(63, errorJson).sendToTarget();
                    }
                }
                fileOutput.close();
            } catch (final OutOfMemoryError e) {
                // Out-of-memory sends the localized OutOfMemory string read through
                // AppSocket.context, not the literal text used for a non-200 response. completed
                // stays false, so nothing is recorded.
                JSONObject errorJson = new JSONObject();
                errorJson.put("message_id", msg_id);
                errorJson.put("message", AppSocket.context.getString(R.string.OutOfMemory));
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(63, errorJson).sendToTarget();
                }
                if (handler != null && context instanceof ImageviewActivity) {
                    handler.obtainMessage(63, errorJson).sendToTarget();
                }
                e.getMessage();
            } finally {
                // These closes are not guarded, so an IOException here goes to the outer catch and
                // triggers the delayed error report. Closing the output a second time after the
                // close above has no effect.
                if (fileOutput != null) {
                    fileOutput.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            // Both conditions are needed. On success, code 7 goes to trumpetService with
            // message_id and path, a different key from the msgId used in UI messages.
            if (completed && ConversationTable.getInstance(context).updateAttachment(mFile.getPath(), msg_id, downloadUrl)) {
                //Success msg to Service
                if (HandlerHolder.trumpetService != null) {
                    JSONObject progressJson = new JSONObject();
                    progressJson.put("message_id", msg_id);
                    progressJson.put("path", mFile.getPath());
                    HandlerHolder.trumpetService.obtainMessage(7, progressJson).sendToTarget();
                }
                FileFormatHelper fileFormatHelper = new FileFormatHelper();
                fileFormatHelper.galleryAddPic(mFile, context);
                downloadedPath = mFile.getPath();

            }
        } catch (Exception e) {
            // After 3 seconds on a new thread, offline sends code 62 with the bare message id.
            // Otherwise code 63 is sent with a text chosen by whether the quote-stripped URL
            // contains 'storageemulated0'. Each goes to the conversation handler when the chat
            // adapter is registered, and to the given handler for an ImageviewActivity.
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
                            if (handler != null && context instanceof ImageviewActivity) {
                                handler.obtainMessage(62, msg_id).sendToTarget();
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
                            if (handler != null && context instanceof ImageviewActivity) {
                                handler.obtainMessage(63, errorJson).sendToTarget();
                            }

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();


        }
    }

    /**
     * Asks Google Play services to install or update the platform security provider. It then
     * builds a TLSv1.2 SSLContext with default key managers, trust managers and randomness and
     * creates an engine from it. A failure in the TLS step is printed, a repairable Play services
     * error is ignored and an unavailable one is logged.
     */
    private void updateAndroidSecurityProvider(Context callingContext) {
        try {
            ProviderInstaller.installIfNeeded(callingContext);
            try {
                SSLContext sslContext;
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (GooglePlayServicesRepairableException e) {
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }

}
