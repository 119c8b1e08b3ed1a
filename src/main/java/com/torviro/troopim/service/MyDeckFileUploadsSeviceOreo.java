/*
 * Runs the same chunked MyDeck upload as a JobIntentService, queued under JOB_ID through
 * enqueueWork. onHandleWork publishes uiHandler in HandlerHolder and loads the app's shared
 * preferences. Uploads then arrive as FILE_UPLOAD messages, and each MyDeckFileUploader enters the
 * foreground if nManager is null. On its own thread it asks the init endpoint for a file id and
 * posts the file chunk by chunk. Every chunk refreshes notification 1133 and restarts a 10-second
 * main-thread timer; on expiry the service leaves the foreground and clears nManager.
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
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.MyDeckApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONObject;

public class MyDeckFileUploadsSeviceOreo extends JobIntentService {
    /**
     * Doubles as the foreground flag: null makes the next uploader call a start method, and the
     * timer's onFinish resets it.
     */
    NotificationManager nManager = null;
    /**
     * Builder shared by every uploader for progress updates; a start method sets it before the
     * first chunk.
     */
    NotificationCompat.Builder mBuilder;
    ConversationTable conversationTable;
    CountDownTimer timer = null;
    SharedPreferences sharedPreferences;
    Socket mSocket;
    /**
     * Passed with every enqueueWork call; JobIntentService requires the same id for all work of
     * this class.
     */
    static final int JOB_ID = 11551;

    /**
     * Turns each FILE_UPLOAD message, whose obj must be a JSONObject, into one uploader; other
     * what values are ignored.
     */
    Handler uiHandler=new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if (msg.what==Values.RecentList.FILE_UPLOAD){
                JSONObject fileobject= (JSONObject) msg.obj;
                new MyDeckFileUploader(fileobject);
            }
        }
    };
    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Runs on the job's worker thread and returns at once, so the job ends as soon as the
        // handler is published. Uploads arrive later through that handler and run on their own
        // threads.
        HandlerHolder.mydeckFileUploadService=uiHandler;
        sharedPreferences=getSharedPreferences("com.torviro.troopim_SP",Context.MODE_PRIVATE);

    }
    /**
     * Static entry point that hands the Intent to the job queue, which later delivers it to
     * onHandleWork.
     */
    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, MyDeckFileUploadsSeviceOreo.class, JOB_ID, work);
    }
    /**
     * Takes the application's socket while the main activity handler is set, otherwise the
     * background service's, chosen by API level. With no socket, it clears that handler and, when
     * the app is in the background without a background service, starts one without waiting, so
     * null is returned. A disconnected socket is asked to connect.
     */
    private Socket getSocket() {
        try {
            if (HandlerHolder.mainActivityUiHandler != null) {
                mSocket = ((AppSocket)getApplication()).getSocketOn();
            } else if (HandlerHolder.backgroundservice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mSocket = BackgroundServiceForOreo.getSocketon();
                } else {
                    mSocket = SocketService.getSocketOn();
                }
            }
            if (mSocket == null) {
                HandlerHolder.mainActivityUiHandler = null;

                if (!Helper.getInstance().isAppForground(this) && HandlerHolder.backgroundservice == null) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        BackgroundServiceForOreo.startJob();

                    } else {
                        startService(new Intent(getApplicationContext(), SocketService.class));

                    }
                }

            }else {
                if (mSocket!=null&&!mSocket.connected()){
                    mSocket.connect();
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return mSocket;
    }

    /**
     * API 21 and above get ic_notifictation_logo; older releases get notification_imicon.
     */
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_imicon;
    }
    /**
     * Uses the same channel id as the plain service but with importance HIGH. Re-creating an
     * existing channel keeps its first importance, so whichever service creates the channel first
     * decides it. Then enters the foreground with an ongoing 0% progress notification under id
     * 1133.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.torviro.troopgrit_mydeck";
        String channelName = "MyDeckuploading";
        int importance = NotificationManager.IMPORTANCE_HIGH;
        NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, importance);
        chan.setLightColor(Color.BLUE);
        chan.setSound(null,null);
        chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        nManager=Notifcationmanager.getNotifcationManager(this);
        nManager.createNotificationChannel(chan);

        mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
        Notification notification = mBuilder.setOngoing(true)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle("uploading file")
                .setSound(null)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setProgress(100,0,false)
                .build();
        startForeground(1133, notification);
    }

    /**
     * Pre-O path without a channel. A PendingIntent wrapping an empty Intent serves as the
     * full-screen intent at maximum priority, then the service enters the foreground under the
     * same id 1133.
     */
    public void startForegroundService() {
        Intent notificationIntent = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
        mBuilder = new NotificationCompat.Builder(this);
        nManager=Notifcationmanager.getNotifcationManager(this);

        NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
        style.setBigContentTitle("uploading file");
        mBuilder.setStyle(style);
        mBuilder.setWhen(System.currentTimeMillis());
        mBuilder.setSmallIcon(getNotificationIcon());
        Bitmap largeIconBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.notification_imicon);
        mBuilder.setLargeIcon(largeIconBitmap);
        mBuilder.setPriority(Notification.PRIORITY_MAX);
        mBuilder.setFullScreenIntent(pendingIntent, true);
        mBuilder.setProgress(100,0,false);
        Notification notification = mBuilder.build();
        startForeground(1133,notification);
    }
    /**
     * Starts one uploader per row that ConversationTable reports as unsent. Each uploader spawns
     * its own thread, so the files upload in parallel. Any exception is printed and ends the call.
     */
    private void sendTheUnreadAttachmnets() {
        try {
            if (nManager == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startMyOwnForeground();
                } else {
                    startForegroundService();
                }
            }
            if (conversationTable==null){
                conversationTable=ConversationTable.getInstance(getApplicationContext());
            }
            JSONArray array=conversationTable.getTheMyDeckUnsentFiles();
            if (array!=null&&array.length()>0){
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        for (int i = 0; i <array.length() ; i++) {
                            new MyDeckFileUploader(array.optJSONObject(i));
                        }
                    }
                }).start();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * One instance per file; progress and bytesRead are per instance, while nManager, mBuilder and
     * timer are shared by all uploaders.
     */
    public class MyDeckFileUploader {
        int progress = 0;
        int bytesRead = 0;

        public MyDeckFileUploader(final JSONObject object) {
            // Enters the foreground on the caller's thread before the upload thread starts, so
            // mBuilder is set by the first readWrite.
            if (nManager == null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    startMyOwnForeground();
                } else {
                    startForegroundService();
                }
            }
            new Thread(new Runnable() {
                @Override
                public void run() {
                    fileInit(object.optInt("folder_id"), object.optString("file_path"), object.optString("relative_path"), Api.ApiMyDeckUploadFile());
                }
            }).start();
        }

        /**
         * Announces the upload to the init endpoint. chunks is the count of 1 MiB (1,048,576-byte)
         * pieces, rounded up, so 2,500,000 bytes give 3. Any exception ends this file's upload.
         */
        private void fileInit(int folderId, String filePath, String relativePath, String url) {
            try {
                File file = new File(filePath);
                double fileLength = file.length();


                double chunks=Math.ceil(fileLength / 1048576);
                JSONObject header = new JSONObject();
                header.put("X-Content-Length", fileLength);
                // Only the last path segment is sent as the name.
                header.put("X-Content-Name", file.getName());
                header.put("X-Chunks-Quantity", chunks);
                header.put("X-Folder-Id", folderId);
                header.put("X-Relative-Path", relativePath);
                header.put("X-User-Id", AppSocket.loginUserID);
                JSONObject fileInitResponse = MyDeckApiHelper.getInstance().requestServer(getApplicationContext(), header, Api.ApiMyDeckFileInIt());
                getTheResponceFromFileinit(fileInitResponse, filePath, chunks, relativePath, folderId);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Divides the length by the chunk count to get bytes per chunk, 2,500,000 / 3 = 833,333.
         * Lengths of 0 or 1 skip the division and keep the length, and a null reply ends the
         * upload.
         */
        private void getTheResponceFromFileinit(JSONObject fileInitResponse, String filePath, double chunks, String relativePath, int folderId) {
            if (fileInitResponse != null) {
                File file = new File(filePath);
                String fileId = fileInitResponse.optString("fileId");

                long chunkSize = file.length();
                if (file.length() > chunks) {
                    chunkSize = (long) (file.length() / chunks);
                }
                createFile(fileId, 0, file, chunkSize);
            }
        }
        /**
         * chunksQuantity arrives as the per-chunk byte size. A null or empty fileId, or an empty
         * file, returns before the stream opens. An IOException from an unacknowledged chunk
         * leaves the loop, so no later chunk is sent.
         */
        private void createFile(String fileId, int chunkCount, File file, long chunksQuantity) {
            if (fileId == null || fileId.trim().isEmpty() || file == null || file.length() <= 0) {
                return;
            }
            try (FileInputStream fis = new FileInputStream(file)) {

                long totalLength = file.length();
                // chunkQuantity ends up as the number of reads and totalChunks as the bytes per
                // read. For 2,500,000 bytes at 833,333 this gives chunkQuantity 3, totalChunks
                // 833,333 and leftOverChunks 1, the final byte read after the loop.
                long chunkQuantity = totalLength / chunksQuantity;
                long totalChunks = totalLength / chunkQuantity;
                long leftOverChunks = totalLength % chunkQuantity;


                //this is the main part where we are sending chunks in byte format

                for (int chunkNum = 1; chunkNum <= chunkQuantity; chunkNum++) {
                    // chunks larger than 1 MB are sent in 1 MB parts
                    if (totalChunks > 1048576) {
                        long quantity = totalChunks / 1048576;
                        long leftOver = totalChunks % 1048576;
                            for (int i = 0; i < quantity; i++) {
                                readWrite(fis, 1048576, chunkCount, fileId, totalLength);
                                chunkCount++;
                            }
                            if (leftOver <=0){
                                // Skips the trailing increment, as the inner loop already advanced
                                // chunkCount past its last part.
                                continue;
                            }
                            readWrite(fis, leftOver, chunkCount, fileId, totalLength);
                    } else {
                        readWrite(fis, totalChunks, chunkCount, fileId, totalLength);
                    }
                    chunkCount++;
                }
                // The remainder goes last, under the next unused chunk id.
                if (leftOverChunks>0){
                    readWrite(fis,leftOverChunks,chunkCount,fileId,totalLength);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads up to quantity bytes, updates the notification, posts the buffer as chunk
         * chunkCount and restarts the idle timer. The timer is restarted even at end of stream,
         * when nothing is sent.
         */
        public void readWrite(FileInputStream fis, long quantity, int chunkCount, String fileId, double fileLength) throws IOException {
            // Chunk id 0 starts a file, so the per-file counters reset here.
            if (chunkCount == 0) {
                progress = 0;
                bytesRead = 0;
            }
            int length = (int) quantity;
            byte b[] = new byte[length];
            int readCount = fis.read(b);
            String sent = "true";
            if (readCount != -1) {
                bytesRead += readCount;
                NotificationManager nm = nManager;
                if (nm == null) {
                    nManager = nm = Notifcationmanager.getNotifcationManager(MyDeckFileUploadsSeviceOreo.this);
                }
                // fileLength is a double, so the cast truncates the quotient: 833,333 * 100 /
                // 2,500,000.0 = 33.33 gives 33.
                progress = (int) (bytesRead * 100L / fileLength);

                mBuilder.setOngoing(true);
                mBuilder.setProgress(100, progress, false);
                // Updates the single notification 1133 in place, so concurrent uploads overwrite
                // each other's progress.
                nm.notify(1133, mBuilder.build());
                sent = sendFileToServers(Api.ApiMyDeckUploadFile(), fileId, chunkCount, length, b);
            }
            // Cancelling and then restarting keeps the notification up until 10 seconds pass with
            // no chunk.
            if (timer != null) {
                cancelTimer();
            }
            setTheTimer();
            // A null or "error" result stops the chunk loop in createFile.
            if (!"true".equals(sent)) {
                throw new IOException("Chunk " + chunkCount + " upload failed");
            }
        }

        /**
         * Sends one POST per chunk with a raw octet-stream body, tagged by X-Content-Id and
         * X-Chunk-Id. Returns "true" on HTTP 200, null on other statuses, and "error" if anything
         * throws.
         */
        public String sendFileToServers(String urlString, String fileId, int chunkNumber, int length, byte[] aByte) {
            String result = "error";
            try {
                HttpURLConnection httpConnection = (HttpURLConnection) new URL(urlString).openConnection();
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.setUseCaches(false);
                // Exactly length bytes must be written, which is the size of the buffer readWrite
                // allocated.
                httpConnection.setFixedLengthStreamingMode(length);
                httpConnection.setRequestMethod("POST");
                httpConnection.setRequestProperty("Connection", "Keep-Alive");
                httpConnection.setRequestProperty("Content-Type", "application/octet-stream");
                httpConnection.setRequestProperty("X-Content-Id", fileId);
                httpConnection.setRequestProperty("X-Chunk-Id", String.valueOf(chunkNumber));
                httpConnection.setRequestProperty("Content-Length", String.valueOf(length));

                DataOutputStream os = new DataOutputStream(httpConnection.getOutputStream());
                try {
                    os.write(aByte);
                    String serverResult = httpConnection.getResponseCode() == 200 ? "true" : null;
                    os.flush();
                    result = serverResult;
                } catch (Exception e) {
                    e.printStackTrace();
                    // Returns "error" after the finally block closes the stream and disconnects.
                    return result;
                } finally {
                    os.close();
                    httpConnection.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }
    }

    /**
     * Posted to the main looper because CountDownTimer needs a Looper on its creating thread.
     * After 10 seconds without a chunk, onFinish leaves the foreground, cancels notification 1133
     * and clears nManager, so the next uploader re-enters the foreground.
     */
    public void setTheTimer(){
        Handler mainThreadHandler=new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (timer != null) {
                    // Covers a reset where readWrite saw timer as null and posted no cancel.
                    timer.cancel();
                }
                timer=new CountDownTimer(10000,1000) {
                    @Override
                    public void onTick(long l) {

                    }

                    @Override
                    public void onFinish() {
                        stopForeground(true);
                        if (nManager!=null){
                            nManager.cancel(1133);
                            nManager=null;

                        }
                    }
                }.start();
            }
        });

    }
    /**
     * Posted before setTheTimer's runnable from the same thread, so the cancel runs first on the
     * main looper.
     */
    private void cancelTimer() {
        Handler mainThreadHandler=new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (timer!=null){
                    timer.cancel();
                    timer=null;
                }
            }
        });
    }
}
