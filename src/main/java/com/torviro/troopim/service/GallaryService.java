/*
 * Scans device storage for images, videos and documents and fills the three shared lists in
 * AppSocket. onStartCommand empties or creates the lists, registers uiHanlder in
 * HandlerHolder.gallaryService, then runs the image, video and document scans in that order. The
 * image scan also walks the external storage root and its direct subfolders for GIFs that
 * MediaStore did not list, and when it finishes it sends message 1 to
 * HandlerHolder.devicePicHanlder; the video and document scans send nothing. A message 1 to
 * uiHanlder, or the repeating task, reruns only the image scan.
 */
package com.torviro.troopim.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;

import androidx.annotation.Nullable;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.DeviceImageItem;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class GallaryService extends Service {


    /**
     * Size limit in whole megabytes for images and videos. Sizes are truncated: a 52,428,799-byte
     * file counts as 49 MB and is kept, while 52,428,800 bytes counts as 50 and is dropped.
     */
    private static int FILE_SIZE = 50;
    /**
     * Two minutes, 120,000 ms, between the image rescans of mHandlerTask.
     */
    private static final int INTERVAL = 1000 * 60 * 2;
    /**
     * Bound to the looper of the thread that constructs the service; mHandlerTask reposts itself
     * here.
     */
    Handler mHandler = new Handler();

    /**
     * On message 1 the image rescan runs on a new thread, off this handler's thread; any other
     * message is ignored.
     */
    Handler uiHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                Thread video = new Thread(new Runnable() {
                    public void run() {
                        getTheImages();
                    }
                });
                video.start();
            }
        }
    };

    public GallaryService() {

    }

    /**
     * A scanner working in the given context, for GallaryServiceOreo's job.
     */
    static GallaryService withContext(Context context) {
        GallaryService service = new GallaryService();
        // Attaching the context gives this instance the content resolver and resources that
        // getContentResolver and getString need, even though the system never started it as a
        // service.
        service.attachBaseContext(context);
        return service;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Existing lists are cleared and kept rather than replaced, so code that holds the list
        // objects sees the new results; a null list is created.
        if (AppSocket.deviceImageList != null && AppSocket.deviceImageList.size() > 0) {
            AppSocket.deviceImageList.clear();
        }

        if (AppSocket.deviceImageList == null) {
            AppSocket.deviceImageList = new ArrayList<DeviceImageItem>();
        }


        if (AppSocket.deviceVideoList != null && AppSocket.deviceVideoList.size() > 0) {
            AppSocket.deviceVideoList.clear();
        }

        if (AppSocket.deviceVideoList == null) {
            AppSocket.deviceVideoList = new ArrayList<DeviceImageItem>();
        }

        if (AppSocket.deviceDocumentList != null && AppSocket.deviceDocumentList.size() > 0) {
            AppSocket.deviceDocumentList.clear();
        }

        if (AppSocket.deviceDocumentList == null) {
            AppSocket.deviceDocumentList = new ArrayList<DeviceImageItem>();
        }

        // Lets other code request an image rescan by sending message 1 to
        // HandlerHolder.gallaryService.
        HandlerHolder.gallaryService = uiHanlder;
        // All three scans run one after another. Started as a service, they run on a background
        // thread, so onStartCommand returns without waiting for them; GallaryServiceOreo's job calls
        // this on its own work thread, and its job lasts until they end.
        Runnable scans = new Runnable() {
            public void run() {
                getTheImages();
                getVideos();
                getDocuments();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(scans).start();
        } else {
            scans.run();
        }
        // Not sticky: if the process is killed, the system does not restart the service to repeat
        // the scan.
        return START_NOT_STICKY;
    }

    private void getTheImages() {

        // Cleared first so that each rerun from the handler or the repeating task rebuilds the
        // list instead of appending to the previous result.
        if (AppSocket.deviceImageList != null && AppSocket.deviceImageList.size() > 0) {
            AppSocket.deviceImageList.clear();
        }


        // Rows come back newest first by DATE_ADDED, so the list follows the order in which files
        // were added.
        String[] projection = {MediaStore.MediaColumns.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
        //  getting all buckets of media

        final Cursor cursor = this.getContentResolver().query(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,  // Which columns to return
                null,       // Which rows to return (all rows)
                null,       // Selection arguments (none)
                // Ordering
                MediaStore.Images.Media.DATE_ADDED + " DESC");

        if (cursor != null) {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            Set<String> gifPaths = new HashSet<>();

            try {
                while (cursor.moveToNext()) {
                    do {
                        String filePath = cursor.getString(dataColumn);
                        // continue inside the do-while jumps to its moveToNext condition, so a
                        // null path skips only that row.
                        if (filePath == null) {
                            continue;
                        }
                        File file = new File(filePath);
                        // Entries must exist on disk, be non-empty and come under FILE_SIZE
                        // megabytes.
                        if (file.exists() && file.length() > 0) {
                            int fileSize = (int) (file.length() / 1024 / 1024); // it give sizes in MB
                            if (fileSize < FILE_SIZE) {
                                if (filePath != null && !filePath.trim().isEmpty() && !filePath.equals("null")) {
                                    // GIF rows are flagged and their paths kept in gifPaths, so
                                    // the folder walk below does not add them a second time.
                                    if (!filePath.endsWith(".gif")) {
                                        DeviceImageItem obj = new DeviceImageItem();
                                        obj.setImage(filePath);
                                        obj.setIsGif(false);
                                        obj.setFileSize(FileFormatHelper.getInstance().getFileSize(filePath));
                                        obj.setTitle(getString(R.string.Name));
                                        AppSocket.deviceImageList.add(obj);
                                    } else {
                                        DeviceImageItem obj = new DeviceImageItem();
                                        obj.setImage(filePath);
                                        obj.setIsGif(true);
                                        obj.setFileSize(FileFormatHelper.getInstance().getFileSize(filePath));
                                        obj.setTitle(getString(R.string.Name));
                                        AppSocket.deviceImageList.add(obj);
                                        gifPaths.add(filePath);
                                    }
                                }
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception e) {
                // An exception ends the row loop but keeps the entries added so far; the finally
                // block closes the cursor either way.
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // For Gif Handling
            File picturesFolder = Environment.getExternalStorageDirectory();
            // The folder walk runs only when the MediaStore query returned a cursor, and it is
            // skipped when the root listing is null.
            File[] listFile = picturesFolder.listFiles();
            if (listFile != null) {
                // Collect GIF files at the storage root and one folder deep
                for (int i = 0; i < listFile.length; i++) {
                    if (listFile[i].isDirectory()) {
                        File[] newFolderListFile = listFile[i].listFiles();
                        if (newFolderListFile == null) {
                            continue;
                        }
                        // Only the direct children of each top-level folder are checked, so GIFs
                        // deeper down are found only through MediaStore.
                        for (int j = 0; j < newFolderListFile.length; j++) {
                            if (newFolderListFile[j].getName().endsWith(".gif")) {
                                String filePathGif = newFolderListFile[j].getAbsolutePath();
                                File file = new File(filePathGif);
                                if (file.exists() && file.length() > 0) {
                                    int fileSize = (int) (file.length() / 1024 / 1024); // it give sizes in MB
                                    if (fileSize < FILE_SIZE) {
                                        String absolutePath = file.getAbsolutePath();
                                        // Duplicates are matched against gifPaths by exact path
                                        // string.
                                        if (absolutePath != null && !absolutePath.trim().isEmpty() && !absolutePath.equals("null") && !gifPaths.contains(absolutePath)) {
                                            DeviceImageItem obj = new DeviceImageItem();
                                            obj.setImage(absolutePath);
                                            obj.setFileSize(FileFormatHelper.getInstance().getFileSize(absolutePath));
                                            obj.setIsGif(true);
                                            obj.setTitle(getString(R.string.Name));
                                            AppSocket.deviceImageList.add(obj);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (listFile[i].getName().endsWith(".gif")) {
                            String imgname = listFile[i].getAbsolutePath();
                            if (imgname != null && !imgname.trim().isEmpty() && !imgname.equals("null") && !gifPaths.contains(imgname)) {
                                File file = new File(imgname);
                                if (file.exists() && file.length() > 0) {
                                    int fileSize = (int) (file.length() / 1024 / 1024); // it give sizes in MB
                                    if (fileSize < FILE_SIZE) {
                                        DeviceImageItem obj = new DeviceImageItem();
                                        obj.setImage(imgname);
                                        obj.setFileSize(FileFormatHelper.getInstance().getFileSize(imgname));
                                        obj.setIsGif(true);
                                        obj.setTitle(getString(R.string.Name));
                                        AppSocket.deviceImageList.add(obj);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        // Sends message 1 to the registered handler once the image list is rebuilt, including when
        // the query returned no cursor.
        if (HandlerHolder.devicePicHanlder != null) {
            HandlerHolder.devicePicHanlder.obtainMessage(1).sendToTarget();
        }
    }

    private void getVideos() {
        if (AppSocket.deviceVideoList != null && AppSocket.deviceVideoList.size() > 0) {
            AppSocket.deviceVideoList.clear();
        }

        // Uses the image filters without the GIF split, so every video entry is marked not GIF;
        // results come newest first by DATE_ADDED.
        String[] projection = {MediaStore.MediaColumns.DATA};
        Uri videos = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;

        Cursor cursor = getContentResolver().query(videos,
                projection, null, null, MediaStore.Video.Media.DATE_ADDED + " DESC");
        if (cursor != null) {
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA);
            try {
                while (cursor.moveToNext()) {

                    do {
                        String filePath = cursor.getString(dataColumn);
                        if (filePath == null) {
                            continue;
                        }
                        File file = new File(filePath);
                        if (file.exists() && file.length() > 0) {
                            int fileSize = (int) (file.length() / 1024 / 1024); // it give sizes in MB
                            if (fileSize < FILE_SIZE) {
                                if (filePath != null && !filePath.trim().isEmpty() && !filePath.equals("null")) {
                                    DeviceImageItem obj = new DeviceImageItem();
                                    obj.setImage(filePath);
                                    obj.setIsGif(false);
                                    obj.setFileSize(FileFormatHelper.getInstance().getFileSize(filePath));
                                    obj.setTitle(getString(R.string.Name));
                                    AppSocket.deviceVideoList.add(obj);
                                }
                            }
                        }
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * Scans images, then posts itself again INTERVAL later on mHandler, so it keeps repeating
     * until stopRepeatingTask removes the pending post.
     */
    Runnable mHandlerTask = new Runnable() {
        @Override
        public void run() {
            getTheImages();
            mHandler.postDelayed(mHandlerTask, INTERVAL);
        }
    };

    void startRepeatingTask() {
        // The first scan runs at once on the calling thread; the later ones run on mHandler's
        // thread.
        mHandlerTask.run();
    }

    void stopRepeatingTask() {
        // Removes only a pending repost; a scan that is already running still finishes.
        mHandler.removeCallbacks(mHandlerTask);
    }

    private void getDocuments() {
        if (AppSocket.deviceDocumentList != null && AppSocket.deviceDocumentList.size() > 0) {
            AppSocket.deviceDocumentList.clear();
        }
        String[] projection = new String[]{MediaStore.Files.FileColumns.DATA};
        // The Files table covers every indexed file type and the query has no selection, so the
        // MIME check below does all the narrowing.
        Uri videos = MediaStore.Files.getContentUri("external");
        String[] projections = {
                MediaStore.Files.FileColumns._ID,
                MediaStore.Files.FileColumns.DATA,    //This contains file path
                MediaStore.Files.FileColumns.TITLE,
                MediaStore.Files.FileColumns.MIME_TYPE
        };
        Cursor cursor = this.getContentResolver().query(videos, projections, null, null, null);
        if (cursor == null) {
            return;
        }

        try {
        // Images.Media.DATA names the same path column as FileColumns.DATA, so it reads the file
        // path from this Files query.
        int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        if (cursor.moveToFirst()) {
            do {
                String filePath = cursor.getString(dataColumn);
                String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                if (filePath != null && mime != null && !mime.trim().isEmpty() && !mime.equals("null")) {
                    // Only MIME types containing "application" count as documents, and the subtype
                    // becomes the extension: application/pdf with title report gives report.pdf.
                    if (mime.contains("application")) {
                        String[] type = mime.split("/");
                        if (type[1] != null && !type[1].trim().isEmpty() && !type[1].equals("null")) {
                            File file = new File(filePath);
                            if (file.exists() && file.length() > 0) {

                                long fileSizeInBytes = file.length();
                                long fileSizeInKB = fileSizeInBytes / 1024;
                                long fileSizeInMB = fileSizeInKB / 1024;

                                String sizes = FileFormatHelper.getInstance().getFileSize(filePath);
                                // Entries whose formatted size from FileFormatHelper starts with
                                // "0" are left out.
                                if (!sizes.trim().startsWith("0")) {
                                    String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                                    DeviceImageItem obj = new DeviceImageItem();
                                    obj.setImage(filePath);
                                    obj.setIsGif(false);
                                    obj.setMimeType(mimeType);
                                    String fileName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE)) + "." + type[1];
                                    obj.setTitle(fileName);
                                    obj.setFileSize(sizes);
                                    AppSocket.deviceDocumentList.add(obj);
                                }
                            }
                        }
                    }
                }
            }
            while (cursor.moveToNext());
        }
        } finally {
            // Closed in finally; unlike the image and video scans, no exception is caught here, so
            // one reaches the caller after the cursor is closed.
            cursor.close();
        }
    }


}
