/*
 * Uploads files to MyDeck storage in chunks while the service runs in the foreground with a
 * progress notification. onStartCommand publishes uiHandler in HandlerHolder, and each FILE_UPLOAD
 * message posted there builds a MyDeckFileUploader. Each uploader enters the foreground if
 * nManager is null. On its own thread it then asks the init endpoint for a file id and sends the
 * file one chunk per POST. Every chunk updates the shared builder and notification 1133 and
 * restarts a 30-second main-thread timer. When that timer expires, the service leaves the
 * foreground and clears nManager, so the next upload enters it again.
 */
package com.torviro.troopim.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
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

public class MyDeckFileUploadsService extends Service {

    /**
     * Also serves as the foreground flag: null means no upload notification is up, so the next
     * uploader calls a start method first. The timer's onFinish sets it back to null.
     */
    NotificationManager nManager = null;
    /**
     * One builder is shared by every uploader, and readWrite reposts it with new progress. A start
     * method must therefore have set it before the first chunk is read.
     */
    NotificationCompat.Builder mBuilder;
    ConversationTable conversationTable;
    /**
     * The idle countdown restarts after each chunk; it is created and cancelled only inside
     * runnables posted to the main looper.
     */
    CountDownTimer timer = null;
    Socket mSocket;


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Handler() attaches to the looper of the thread that constructs the service. A FILE_UPLOAD
     * message must carry a JSONObject in obj; messages with any other what value are ignored.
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
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Uploads can only be posted once this runs, because callers reach the handler through
        // HandlerHolder.
        HandlerHolder.mydeckFileUploadService=uiHandler;
        if (conversationTable==null){
            conversationTable=ConversationTable.getInstance(getApplicationContext());
        }
        // Asks the system to restart the service if its process is killed, and that restart
        // republishes the handler.
        return START_STICKY;

    }

    /**
     * Reads the files ConversationTable lists as unsent and starts one uploader for each, entering
     * the foreground first if nManager is null. Any exception is printed and ends the call.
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
                // One thread walks the array, but each uploader starts its own upload thread and
                // returns, so the files upload in parallel rather than one after another.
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
     * On API 26 and above, creates the upload channel and then enters the foreground with an
     * ongoing 0% progress notification under id 1133, the id readWrite updates and onFinish
     * cancels. The job-service variant uses the same channel id, and re-creating an existing
     * channel keeps the importance it was first created with.
     */
    private void startMyOwnForeground() {
        String NOTIFICATION_CHANNEL_ID = "com.torviro.troopgrit_mydeck";
        String channelName = "MyDeckuploading";
        int importance = NotificationManager.IMPORTANCE_NONE;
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
    private int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_imicon;
    }
    /**
     * Pre-O path, so no channel is needed. The PendingIntent wraps an empty Intent and serves as a
     * full-screen intent at maximum priority; the service then enters the foreground under the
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
     * One instance per file. progress and bytesRead belong to the instance, while nManager,
     * mBuilder and timer are service fields shared by all concurrent uploaders.
     */
    public class MyDeckFileUploader {
        int progress=0;
        int bytesRead=0;
        public MyDeckFileUploader(final JSONObject object) {
            // Runs on the caller's thread before the upload thread starts, so mBuilder exists by
            // the first readWrite.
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
                    // The init request, the chunk loop and every POST run on this thread, off the
                    // handler's looper.
                    fileInit(object.optInt("folder_id"), object.optString("file_path"), object.optString("relative_path"), Api.ApiMyDeckUploadFile());
                }
            }).start();
        }

        /**
         * Announces the upload to the init endpoint and passes the reply on. chunks counts 1 MiB
         * (1,048,576-byte) pieces, rounded up, so 2,500,000 bytes give ceil(2.38) = 3. Any
         * exception is printed and ends this file's upload.
         */
        private void fileInit(int folderId, String filePath, String relativePath, String url) {
            try {
                File file = new File(filePath);
                double fileLength = file.length();
                JSONObject header = new JSONObject();
                double chunks=Math.ceil(fileLength / 1048576);

                header.put("X-Content-Length",fileLength);
                // Sends the full path here, not only the file name.
                header.put("X-Content-Name",filePath);
                header.put("X-Chunks-Quantity",chunks);
                header.put("X-Folder-Id", folderId);
                header.put("X-Relative-Path", relativePath);
                header.put("X-User-Id",AppSocket.loginUserID);
                JSONObject fileInitResponse = MyDeckApiHelper.getInstance().requestServer(getApplicationContext(),header, Api.ApiMyDeckFileInIt());
                getTheResponceFromFileinit(fileInitResponse, filePath, chunks);
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Turns the chunk count into a per-chunk byte size by truncating division, 2,500,000 / 3 =
         * 833,333, and starts sending at chunk id 0. A null reply ends the upload without sending
         * anything.
         */
        private void getTheResponceFromFileinit(JSONObject fileInitResponse, String filePath, double chunks) {
            if (fileInitResponse != null) {
                File file = new File(filePath);
                String fileId = fileInitResponse.optString("fileId");

                long chunkSize = file.length();
                // An empty file has chunks 0 and a 1-byte file has chunks 1, so the guard skips
                // the division for both, which also avoids dividing by zero. createFile then
                // rejects the empty file.
                if (file.length() > chunks) {
                    chunkSize = (long) (file.length() / chunks);
                }
                createFile(fileId, 0, file, chunkSize);
            }
        }
        /**
         * chunksQuantity receives the per-chunk byte size. Each readWrite sends one POST under the
         * current chunkCount, which rises by one per POST. A null or empty fileId, or an empty
         * file, returns before the stream opens. An IOException from an unacknowledged chunk
         * leaves the loop, so no later chunk is sent.
         */
        private void createFile(String fileId, int chunkCount, File file, long chunksQuantity) {
            if (fileId == null || fileId.trim().isEmpty() || file == null || file.length() <= 0) {
                return;
            }
            try (FileInputStream fis = new FileInputStream(file)) {

                //this is the main part where we are sending chunks in byte format
                long totalChunks = file.length() / chunksQuantity;
                // With 2,500,000 bytes and chunksQuantity 833,333 this gives totalChunks 3,
                // chunkQuantity 833,333 and leftOverChunks 1. Three reads run in the loop, then
                // one more read sends the final byte.
                long totalLength = file.length();
                long chunkQuantity = totalLength / totalChunks;
                long leftOverChunks = totalLength % totalChunks;
                for (int chunkNum = 1; chunkNum <= totalChunks; chunkNum++) {
                    // chunks larger than 1 MB are sent in 1 MB parts
                    if (chunkQuantity > 1048576) {
                        long quantity = chunkQuantity / 1048576;
                        long leftOver = chunkQuantity % 1048576;
                        for (int i = 0; i < quantity; i++) {
                            readWrite(fis,1048576, chunkCount, fileId);
                            chunkCount++;
                        }
                        if (leftOver <= 0) {
                            // Skips the trailing increment because the inner loop already moved
                            // chunkCount past its last part.
                            continue;
                        }
                        readWrite(fis, leftOver, chunkCount, fileId);
                    } else {
                        readWrite(fis, chunkQuantity, chunkCount, fileId);
                    }
                    chunkCount++;
                }
                if (leftOverChunks > 0) {
                    readWrite(fis, leftOverChunks, chunkCount,fileId);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reads up to quantity bytes into a new buffer, updates the notification, posts the buffer
         * as chunk chunkCount and restarts the idle timer. At end of stream nothing is sent, but
         * the timer is still restarted.
         */
        public void readWrite(FileInputStream fis, long quantity, int chunkCount, String fileId) throws IOException {
            if (chunkCount == 0) {
                progress=0;
                bytesRead=0;
            }
            int length= (int) quantity;
            byte b[] = new byte[length];
            int readCount = fis.read(b);
            String sent = "true";
            if (readCount != -1) {
                bytesRead += readCount;
                NotificationManager manager = nManager;
                if (manager == null){
                    nManager = manager = Notifcationmanager.getNotifcationManager(MyDeckFileUploadsService.this);
                }
                // Percent of the file read so far, measured against the channel size: 833,333 of
                // 2,500,000 bytes gives 83,333,300 / 2,500,000 = 33. The 100L keeps the product in
                // long so it cannot overflow int.
                progress= (int) (bytesRead * 100L / fis.getChannel().size());

                mBuilder.setOngoing(true);
                mBuilder.setProgress(100,progress,false);
                // Reposting id 1133 updates the single ongoing notification in place; with
                // concurrent uploads it shows whichever file reported last.
                manager.notify(1133,mBuilder.build());
                sent = sendFileToServers(Api.ApiMyDeckUploadFile(), fileId, chunkCount, length, b);
            }
            // Cancels any pending expiry before a new countdown starts, so the notification stays
            // up until 30 seconds pass with no chunk.
            if (timer!=null){
                cancelTimer();
            }
            setTheTimer();
            // A null or "error" result becomes an IOException, so createFile stops sending later
            // chunks.
            if (!"true".equals(sent)) {
                throw new IOException("Chunk " + chunkCount + " upload failed");
            }
        }

        /**
         * Posts one chunk as a raw octet-stream body tagged with X-Content-Id and X-Chunk-Id.
         * Returns "true" on HTTP 200, null on any other status, and "error" if opening, writing or
         * reading the reply throws.
         */
        public String sendFileToServers(String urlString, String fileId, int chunkNumber, int length, byte[] aByte) {
            String result = "error";
            try {
                HttpURLConnection httpConnection = (HttpURLConnection) new URL(urlString).openConnection();
                httpConnection.setDoInput(true);
                httpConnection.setDoOutput(true);
                httpConnection.setUseCaches(false);
                // Streams the body without buffering it, so exactly length bytes must be written,
                // which matches the buffer readWrite allocated.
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
                    int serverResponseCode = httpConnection.getResponseCode();
                    String serverResponseMessage = httpConnection.getResponseMessage();
                    String serverResult = serverResponseCode == 200 ? "true" : null;
                    os.flush();
                    result = serverResult;
                } catch (Exception e) {
                    e.printStackTrace();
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
     * Picks a socket by what is running: the application's socket while the main activity handler
     * is set, otherwise the background service's, chosen by API level. If neither handler is set,
     * mSocket keeps its earlier value.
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
            // With no socket, the main activity handler is cleared. If the app is in the
            // background with no background service, one is started without waiting for it, so
            // this call still returns null.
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
     * Posted to the main looper because CountDownTimer creates its Handler on the calling thread,
     * which needs a Looper that the uploader threads lack. After 30 seconds without a chunk,
     * onFinish leaves the foreground, removes notification 1133 and clears nManager, so the next
     * uploader enters the foreground again.
     */
    public void setTheTimer(){
        Handler mainThreadHandler=new Handler(Looper.getMainLooper());
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (timer!=null){
                    // Also covers a reset where readWrite saw timer as null and posted no cancel.
                    timer.cancel();
                }
                timer=new CountDownTimer(30000,1000) {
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
     * Posted before setTheTimer from the same thread, so the main looper runs the cancel first and
     * never clears the new timer.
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
