/*
 * Downloads one attachment URL on a background thread into a local file and reports progress and
 * outcome, keyed by the message id, to the UI handlers held statically in HandlerHolder.
 * onPreExecute announces the start, doInBackground hands the first execute() argument to
 * downloadImagesToSdCard, which derives a file name, streams the HTTP body into the file, then
 * records the path in ConversationTable and notifies trumpetService, and onPostExecute announces
 * completion. The field downloadedPath links the two threads: it is set on the worker thread when
 * a file survives the transfer and read on the UI thread to decide whether to send
 * DOWNLOAD_COMPETED. Exceptions are caught and turned into DOWNLOAD_ERROR or
 * DOWNLOAD_ERROR_NETWORK depending on connectivity, never thrown to the caller.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class DownloadTask extends AsyncTask<String, Integer, String> {

    private PowerManager.WakeLock mWakeLock;
    private Context context;
    Handler handler;

    /**
     * Passed with the derived file name to FileFormatHelper.createImageFile to choose where the
     * file is written.
     */
    String userName = "";
    String msg_id;
    String receiver_id;
    String sender_id;
    String downloadedPath;

    /**
     * Message "what" codes: DOWNLOAD_COMPETED carries a JSONObject {msgId, path},
     * DOWNLOAD_PROGRESS a JSONObject {msgId, progress}, the two error codes carry the msg_id
     * string alone, and DOWNLOAD_STARTED carries nothing.
     */
    public static final int DOWNLOAD_COMPETED = 1;
    public static final int DOWNLOAD_ERROR = 0;
    public static final int DOWNLOAD_ERROR_NETWORK = 5;
    public static final int DOWNLOAD_START = 2;
    public static final int DOWNLOAD_STARTED = 3;
    public static final int DOWNLOAD_PROGRESS = 4;

    /**
     * The URL that is fetched comes from the first execute() argument, not from a constructor
     * parameter.
     */
    public DownloadTask(Context context, String fileurl, String msg_id, String userName, String receiver_id, String sender_id,
                        boolean started_downlod) {
        this.context = context;
        this.msg_id = msg_id;
        this.userName = userName;
        this.receiver_id = receiver_id;
        this.sender_id = sender_id;
    }

    @Override
    protected String doInBackground(String... params) {
        try {
            // Only params[0] is read, and the return value is always null, so onPostExecute relies
            // on downloadedPath rather than its result argument.
            downloadImagesToSdCard(params[0]);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // The initial "0%" is sent only when the chat adapter handler exists, so fileuserHandler
        // gets no starting progress when that handler is absent.
        if(HandlerHolder.chatadapterdata!=null) {
            HandlerHolder.chatadapterdata.sendEmptyMessage(DOWNLOAD_STARTED);
            updateProgress("0%");
        }
    }

    public void updateProgress(String progress)
    {
        try
        {
            // One JSONObject is built per call and the same instance is posted to both handlers;
            // this runs on the worker thread during the transfer, which Handler messaging permits.
            JSONObject downloadedData = new JSONObject();
            downloadedData.put("msgId",msg_id);
            downloadedData.put("progress",progress);
            if(HandlerHolder.chatadapterdata!=null)
                HandlerHolder.chatadapterdata.obtainMessage(DOWNLOAD_PROGRESS, downloadedData).sendToTarget();

            if(HandlerHolder.fileuserHandler != null)
                HandlerHolder.fileuserHandler.obtainMessage(DOWNLOAD_PROGRESS, downloadedData).sendToTarget();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    private void downloadImagesToSdCard(String downloadUrl) {
        String lastpercentage = "";
        if(downloadUrl!=null){
            try {
                // writing image file to local storage
                // From URL get the File name

                String filename= "";
                String[] span = downloadUrl.split("/");
                // Takes the last path segment, maps every character outside letters, digits, space
                // and dot to "_", then drops spaces; for ".../my photo(1).jpg" this gives
                // "myphoto_1_.jpg".
                filename = span[span.length - 1].replaceAll("[^A-Za-z0-9 .]", "_").replaceAll(" ","");
                String file_name = "";
                if(filename != null) {
                    String[] file_span = filename.split("/");
                    // Because filename already contains no "/", file_span has one element and the
                    // else branch runs, rebuilding the name from the raw segment with the
                    // character filter but keeping spaces, so the example becomes "my
                    // photo_1_.jpg".
                    if(file_span != null && file_span.length - 1 > 0) {
                        file_name = file_span[file_span.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
                    } else {
                        file_name = span[span.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
                    }
                    if(file_name != null && file_name.length() > 0) {
                        String[] namesep = file_name.split("\\.");
                        if(namesep != null) {
                            // A name with nothing, or the literal "null", before its first dot
                            // gets a prefix: ".jpg" becomes "troop_me..jpg" and "null.png" becomes
                            // "troop_me.null.png".
                            if(namesep[0] == null || namesep[0].trim().isEmpty() || namesep[0].trim().equals("null")) {
                                file_name = "troop_me."+file_name;
                            }
                        }
                    }
                }
                // Only spaces in the URL are percent-encoded; every other character reaches URL as
                // given.
                URL url = new URL(downloadUrl.replaceAll(" ","%20"));

                FileFormatHelper imageFileObj = FileFormatHelper.getInstance();
                File imageFile = imageFileObj.createImageFile(file_name, userName);
                if (imageFile != null) {
                    // Deleting an existing file and then calling createNewFile means each download
                    // starts from a new empty file; a failed createNewFile is only printed.
                    if (imageFile.exists()) {
                        imageFile.delete();
                    }
                }
                if (imageFile != null) {
                    if (!imageFile.exists()) {
                        try {
                            imageFile.createNewFile();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The cast assumes an http or https URL, so another scheme throws
                        // ClassCastException straight to the outer catch; connect() and
                        // getResponseCode() also sit outside the inner try, so connection failures
                        // end there too.
                        URLConnection urlConnection = url.openConnection();
                        if (urlConnection != null) {
                            InputStream inputStream = null;
                            HttpURLConnection httpUrlConnection = (HttpURLConnection) urlConnection;
                            if (httpUrlConnection != null) {
                                httpUrlConnection.setRequestMethod("GET");
                                httpUrlConnection.connect();
                                // For any other status inputStream stays null and the transfer
                                // below is handled as an error.
                                if (httpUrlConnection.getResponseCode() == 200) {
                                    inputStream = httpUrlConnection.getInputStream();
                                }
                            FileOutputStream fileOutput = null;
                            try {
                                if (inputStream == null) {
                                    throw new IOException("HTTP " + httpUrlConnection.getResponseCode());
                                }
                                fileOutput = new FileOutputStream(imageFile);
                                // getContentLength returns -1 when the server sends no length or
                                // the length exceeds an int, and only then is the Helper.exists
                                // value, scaled by 1024, used as the total for the percentage.
                                long filesize = httpUrlConnection.getContentLength();
                                if (filesize == -1) {
                                    filesize = Helper.exists(downloadUrl) * 1024;
                                }
                                byte[] buffer = new byte[1024];
                                int bufferLength = 0;
                                double totalread = 0;

                                // now, read through the input buffer and
                                // write
                                // the contents to the file

                                if (inputStream != null) {
                                    while ((bufferLength = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                        // add the data in the buffer to
                                        // the file in the file output
                                        // stream (the file on the sd
                                        // card
                                        fileOutput.write(buffer, 0, bufferLength);
                                        totalread = totalread + bufferLength;

                                        // Progress is posted only when the percentage string
                                        // changes, so a 100 KB body read in at least 100 chunks
                                        // produces at most one message per distinct value instead
                                        // of one per chunk.
                                        String percentage = Helper.getInstance().getPersentage(totalread, filesize);

                                        if (!lastpercentage.equals(percentage)) {
                                            updateProgress(percentage + "%");
                                            lastpercentage = percentage;
                                        }
                                    }
                                }
                                fileOutput.close();
                                }
                                catch (OutOfMemoryError e)
                                {
                                    // OutOfMemoryError and AssertionError are not Exceptions, so
                                    // they need their own catches. After this catch or the
                                    // AssertionError one, execution continues to the path and
                                    // database steps below.
                                    if(HandlerHolder.conversationHandler != null) {
                                        // These payloads use the key "message_id", unlike the
                                        // "msgId" key of the progress and completion payloads, and
                                        // go out with code 63; a JSONException from put would
                                        // leave this catch for the outer one.
                                        JSONObject sendMessage = new JSONObject();
                                        sendMessage.put("message_id", msg_id);
                                        sendMessage.put("message", "OutOfMemory");
                                        HandlerHolder.conversationHandler.obtainMessage(63, sendMessage).sendToTarget();
                                    }
                                    if(HandlerHolder.fileuserHandler != null) {
                                        JSONObject sendMessage = new JSONObject();
                                        sendMessage.put("message_id", msg_id);
                                        sendMessage.put("message", "OutOfMemory");
                                        HandlerHolder.fileuserHandler.obtainMessage(63, sendMessage).sendToTarget();
                                    }
                                    e.printStackTrace();
                                }
                                catch (Exception e)
                                {
                                    e.printStackTrace();
                                    // This catch reports DOWNLOAD_ERROR while connected and
                                    // DOWNLOAD_ERROR_NETWORK when not; the incomplete file is
                                    // removed and not recorded.
                                    if (Helper.getConnectivityStatus(context)) {
                                        if (HandlerHolder.chatadapterdata != null) {
                                            HandlerHolder.chatadapterdata.obtainMessage(DOWNLOAD_ERROR, msg_id).sendToTarget();
                                        }
                                        if (HandlerHolder.fileuserHandler != null) {
                                            HandlerHolder.fileuserHandler.obtainMessage(DOWNLOAD_ERROR, msg_id).sendToTarget();

                                        }
                                    } else {
                                        if (HandlerHolder.chatadapterdata != null) {
                                            HandlerHolder.chatadapterdata.obtainMessage(DOWNLOAD_ERROR_NETWORK, msg_id).sendToTarget();
                                        }
                                        if (HandlerHolder.fileuserHandler != null) {
                                            HandlerHolder.fileuserHandler.obtainMessage(DOWNLOAD_ERROR_NETWORK, msg_id).sendToTarget();
                                        }
                                    }
                                    // Nulling imageFile is what makes the path, trumpetService and
                                    // ConversationTable steps below skip this download, and leaves
                                    // downloadedPath null so no completion is announced.
                                    imageFile.delete();
                                    imageFile = null;

                                }
                                catch(AssertionError me)
                                {
                                    // Here the file is neither deleted nor nulled, so whatever was
                                    // written is recorded as the attachment.
                                    me.printStackTrace();
                                }
                                finally
                                {
                                    try {
                                        if (fileOutput != null) fileOutput.close();
                                        if (inputStream != null) inputStream.close();
                                    } catch (IOException ce) {
                                        ce.printStackTrace();
                                    }
                                    // Runs after every inner outcome, including the thrown Errors,
                                    // so the connection is released even when the file is kept
                                    // partially written.
                                    httpUrlConnection.disconnect();
                                }
                            }
                        }
                    }
                }
                if (imageFile != null) {
                    // Set on the worker thread; onPostExecute reads it on the UI thread after
                    // doInBackground returns.
                    downloadedPath  =  imageFile.getPath();
                    if (HandlerHolder.trumpetService != null) {
                        JSONObject trumpetdata = new JSONObject();
                        trumpetdata.put("message_id", msg_id);
                        trumpetdata.put("path", imageFile.getPath());
                        // This code 7 message is sent before the database update and again below
                        // when updateAttachment returns true, so on success trumpetService
                        // receives it twice.
                        HandlerHolder.trumpetService.obtainMessage(7, trumpetdata).sendToTarget();
                    }
                    ConversationTable ContactTableobj = ConversationTable.getInstance(context);
                    if (ContactTableobj.updateAttachment(imageFile.getPath(), msg_id, downloadUrl)) {
                        if (HandlerHolder.trumpetService != null) {
                            JSONObject trumpetdata = new JSONObject();
                            trumpetdata.put("message_id", msg_id);
                            trumpetdata.put("path", imageFile.getPath());
                            HandlerHolder.trumpetService.obtainMessage(7, trumpetdata).sendToTarget();
                        }
                        // The file is offered to the gallery only after the database accepted the
                        // new attachment path.
                        new FileFormatHelper().galleryAddPic(imageFile,context);
                    }
                }
            } catch (Exception e) {
                // Reached by failures before the inner try or in the recording step; unlike the
                // inner catch it deletes nothing, so an empty file created before a failed connect
                // stays on disk while downloadedPath remains null.
                e.printStackTrace();
                if(HandlerHolder.chatadapterdata!=null){
                    if(Helper.getConnectivityStatus(context)){
                        HandlerHolder.chatadapterdata.obtainMessage(DOWNLOAD_ERROR, msg_id).sendToTarget();
                    }
                    else{
                        HandlerHolder.chatadapterdata.obtainMessage(DOWNLOAD_ERROR_NETWORK, msg_id).sendToTarget();
                    }
                }

                if (HandlerHolder.fileuserHandler != null) {
                    if(Helper.getConnectivityStatus(context)) {
                        HandlerHolder.fileuserHandler.obtainMessage(DOWNLOAD_ERROR, msg_id).sendToTarget();
                    }
                    else{
                        HandlerHolder.fileuserHandler.obtainMessage(DOWNLOAD_ERROR_NETWORK, msg_id).sendToTarget();
                    }
                }
            }
        }
    }

    @Override
    protected void onPostExecute(String result) {

        try {
            // A null downloadedPath means the inner error path, the outer catch or a null target
            // file, so no completion message is sent.
            if(downloadedPath!=null) {
                JSONObject downloadedData = new JSONObject();
                downloadedData.put("msgId",msg_id);
                downloadedData.put("path", downloadedPath);
                // Exactly one handler receives the completion: the chat adapter when
                // SOCKET_OPENED_ACTIVITY equals 4, fileuserHandler otherwise, each only if
                // non-null.
                if (AppSocket.SOCKET_OPENED_ACTIVITY == 4) {
                    if (HandlerHolder.chatadapterdata != null) {
                        HandlerHolder.chatadapterdata.obtainMessage(DOWNLOAD_COMPETED, downloadedData).sendToTarget();
                    }
                } else {
                    if (HandlerHolder.fileuserHandler != null) {
                        HandlerHolder.fileuserHandler.obtainMessage(DOWNLOAD_COMPETED, downloadedData).sendToTarget();
                    }
                }
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

    }

    private void updateAndroidSecurityProvider(Context callingContext) {
        try
        {
            // ProviderInstaller asks Google Play services to install an up-to-date security
            // provider; repairable errors are swallowed and unavailability only logged.
            ProviderInstaller.installIfNeeded(callingContext);
            try {
                SSLContext sslContext;
                // A TLSv1.2 context with default key and trust managers is created and an engine
                // built from it; any failure is printed and ignored.
                sslContext = SSLContext.getInstance("TLSv1.2");
                sslContext.init(null, null, null);
                sslContext.createSSLEngine();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }catch (GooglePlayServicesRepairableException e)
        {
            // Repairable errors are ignored here.
        } catch (GooglePlayServicesNotAvailableException e)
        {
            // Indicates a non-recoverable error; the ProviderInstaller is not able
            // to install an up-to-date Provider.
            Log.e("SecurityException", "Google Play Services not available.");
        }
    }
}
