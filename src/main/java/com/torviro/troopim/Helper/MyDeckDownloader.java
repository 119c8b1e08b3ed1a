/*
 * Downloads one file or folder URL on a background thread into local storage, reports progress,
 * errors and completion to the handler in HandlerHolder.mydeckFolderFiles using the int codes
 * declared here, and records the resulting paths in ConversationTable. The constructor picks file
 * mode when a FileModel is given, otherwise folder mode. doInBackground calls
 * downloadImagesToSdCard, which builds the target file, streams the response into it, and, when
 * the saved name contains ".zip", checks the entries, unzips them, scans the unpacked tree into
 * fileNameArray and matches names to database rows. onPostExecute then uses downloadedPath, set
 * during the background step, to choose the completion message.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.os.AsyncTask;

import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.database.ConversationTable;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("ALL")
public class MyDeckDownloader extends AsyncTask<String, Integer, String> {

    FileModel fileModel;
    FolderModel folderModel;


    /*Message codes sent to the handler*/

    public static final int DOWNLOAD_COMPETED = 1;
    public static final int DOWNLOAD_ERROR = 0;
    public static final int DOWNLOAD_START = 2;
    public static final int DOWNLOAD_STARTED = 3;
    public static final int DOWNLOAD_PROGRESS = 4;
    /**
     * Chosen instead of DOWNLOAD_ERROR by the outer catch in downloadImagesToSdCard when
     * Helper.getConnectivityStatus reports no connection.
     */
    public static final int DOWNLOAD_ERROR_NETWORK = 5;
    /**
     * Sent with no payload by onPostExecute, in place of DOWNLOAD_COMPETED, when fileArray is
     * non-empty.
     */
    public static final int DOWNLOAD_COMPETED_ALL = 6;

    Context context;
    /**
     * Stays null until the post-download step runs; onPostExecute sends no completion message
     * while it is null, so a failure before that step leaves only the error message.
     */
    String downloadedPath;
    /**
     * Decides which path goes to updateMyDeckFileDownloadStatus and the isFolder flag carried by
     * every handler message.
     */
    boolean isFolder = false;
    String fileName = "";

    JSONArray folderArray, fileArray;
    int root_folder_id = 0;


    /**
     * A non-null fileModel wins over folderModel. The two JSON arrays are taken only in folder
     * mode; otherwise they stay empty, so updateProgress keeps sending progress. With both models
     * null, fileOrFolderID stays 0 and fileName stays empty.
     */
    public MyDeckDownloader(Context context, FileModel fileModel, FolderModel folderModel, JSONArray folderArray, JSONArray fileArray, int root_folder_id) {
        this.folderArray = new JSONArray();
        this.fileArray = new JSONArray();
        this.context = context;

        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(context);

        if (fileModel != null) {
            this.fileModel = fileModel;
            this.fileOrFolderID = fileModel.getFileId();
            this.isFolder = false;
            this.fileName = fileModel.getFileName();
        } else if (folderModel != null) {
            this.isFolder = true;
            this.folderModel = folderModel;
            this.fileName = folderModel.getFolderName();
            this.fileOrFolderID = folderModel.getFolderId();
            this.folderArray = folderArray;
            this.fileArray = fileArray;
            this.root_folder_id = root_folder_id;
        } else {
            this.isFolder = true;
            this.root_folder_id = root_folder_id;
        }
    }

    /**
     * Sent as message_id in every handler message and used as the key for path and ancestor
     * lookups in ConversationTable.
     */
    int fileOrFolderID;

    @Override
    protected String doInBackground(String... fileUrl) {
        // Only the first URL is used; escaping exceptions are printed and null is returned, so
        // onPostExecute still runs with whatever downloadedPath was set.
        try {
            downloadImagesToSdCard(fileUrl[0]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    public void updateProgress(String progress) {
        try {
            // A non-empty fileArray means a batch download, so per-item progress is suppressed;
            // otherwise DOWNLOAD_PROGRESS is posted only if a handler is registered.
            if (fileArray != null && fileArray.length() != 0) {
                //Don't send progress
            } else {
                JSONObject dataObject = new JSONObject();
                dataObject.put("message_id", fileOrFolderID);
                dataObject.put("progress", progress);
                dataObject.put("isFolder", isFolder);
                if (HandlerHolder.mydeckFolderFiles != null)
                    HandlerHolder.mydeckFolderFiles.obtainMessage(DOWNLOAD_PROGRESS, dataObject).sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The last percentage string sent; the read loop compares against it so a message goes out
     * only when the string from Helper.getPersentage changes, not once per 1024-byte chunk.
     */
    String last_percentage = "";
    ConversationTable conversationTable;
    /**
     * Directory names from ConversationTable used as path components when building a folder-mode
     * target.
     */
    List<String> folderList = null;

    private void downloadImagesToSdCard(String downloadUrl) {
        if (downloadUrl != null) {
            try {

                // Takes the last URL segment and replaces every character other than letters,
                // digits, space and dot with '_', so "a(1).zip" becomes "a_1_.zip"; it is used
                // only as the fallback folder name.
                String[] split = downloadUrl.split("/");
                String str = split[split.length - 1];
                String encodeFileName = str.replaceAll("[^A-Za-z0-9 .]", "_");

                // Only spaces are escaped; other characters reach URL as given.
                URL url = new URL(downloadUrl.replaceAll(" ", "%20"));

                File file = null;

                if (!isFolder) {
                    String folderPath = null;
                    if (conversationTable == null)
                        conversationTable = ConversationTable.getInstance(context);

                    // File mode writes fileName into the folder of the path already stored for
                    // this id; a stored path without '/' makes substring throw, which the outer
                    // catch reports as an error.
                    String filePath = conversationTable.getFilePath(fileOrFolderID);
                    folderPath = filePath.substring(0, filePath.lastIndexOf('/'));
                    file = FileFormatHelper.getInstance().createFile(fileName, "", folderPath);
                } else {
                    if (conversationTable == null)
                        conversationTable = ConversationTable.getInstance(context);

                    // Folder mode builds the target from the ancestor chain; an empty chain is
                    // filled with the folder's own name or the sanitized URL segment.
                    folderList = conversationTable.getAncestorDirectories(fileOrFolderID);

                    if (folderList == null || folderList != null && folderList.size() == 0) {
                        if (folderModel != null) {
                            folderList.add(folderModel.getFolderName());
                        } else {
                            folderList.add(encodeFileName);
                        }
                    }
                    // Zip endpoints get ".zip" appended so the later name check triggers
                    // unzipping.
                    if (downloadUrl.contains("download/zip")) {
                        file = FileFormatHelper.getInstance().createFolderFiles(fileName + ".zip", "", folderList);
                    } else {
                        file = FileFormatHelper.getInstance().createFolderFiles(fileName, "", folderList);
                    }
                }

                // Any earlier copy is removed so createNewFile below makes a fresh empty file.
                if (file != null && file.exists()) {
                    // delete file
                    file.delete();
                }

                if (file != null && !file.exists()) {
                    file.createNewFile();

                    URLConnection connection = url.openConnection();
                    if (connection != null) {
                        // The cast holds only for http or https URLs; any other scheme throws
                        // ClassCastException, which the outer catch reports.
                        HttpURLConnection httpConnection = (HttpURLConnection) connection;

                        if (httpConnection != null) {

                            httpConnection.setRequestMethod("GET");
                            httpConnection.connect();
                            InputStream in = null;
                            // For any status other than 200, nothing is read and the download is
                            // reported as an error.
                            if (httpConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                                in = httpConnection.getInputStream();
                            } else {
                                httpConnection.disconnect();
                                throw new IOException("Server returned an error status");
                            }

                            FileOutputStream fileOutput = null;
                            try {

                                fileOutput = new FileOutputStream(file);
                                final double contentLength = httpConnection.getContentLength();
                                long length = (long) contentLength;
                                // getContentLength returns -1 when the server sends no length; the
                                // value from Helper.exists, multiplied by 1024, is then used as
                                // the total for percentages.
                                if (length == -1) {
                                    length = Helper.exists(downloadUrl) * 1024;
                                }
                                byte[] buffer = new byte[1024];
                                int bufferLength;
                                // bytes downloaded so far
                                double total = 0;
                                if (in != null) {

                                    while ((bufferLength = in.read(buffer, 0, 1024)) != -1) {
                                        fileOutput.write(buffer, 0, bufferLength);
                                        total += bufferLength;

                                        final String persentage = Helper.getInstance().getPersentage(total, length);

                                        if (!last_percentage.equals(persentage)) {
                                            updateProgress(persentage + "%");
                                            last_percentage = persentage;
                                        }

                                    }
                                }
                                fileOutput.close();
                            } catch (OutOfMemoryError e) {
                                // The error is posted and then swallowed, so execution continues
                                // to the post-download step with whatever bytes were written.
                                if (HandlerHolder.mydeckFolderFiles != null) {

                                    JSONObject dataObject = new JSONObject();
                                    dataObject.put("message_id", fileOrFolderID);
                                    dataObject.put("message", "OutOfMemory");
                                    dataObject.put("isFolder", isFolder);
                                    HandlerHolder.mydeckFolderFiles.obtainMessage(DOWNLOAD_ERROR, dataObject).sendToTarget();
                                }
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                                // Generic transfer errors are reported here while the device is
                                // online; otherwise they go to the outer catch.
                                if (Helper.getConnectivityStatus(context) && HandlerHolder.mydeckFolderFiles != null) {
                                    JSONObject dataObject = new JSONObject();
                                    dataObject.put("message_id", fileOrFolderID);
                                    dataObject.put("message", e.getMessage());
                                    dataObject.put("isFolder", isFolder);
                                    HandlerHolder.mydeckFolderFiles.obtainMessage(DOWNLOAD_ERROR, dataObject).sendToTarget();
                                    // Returning here skips the post-download step, so
                                    // downloadedPath stays null and onPostExecute posts nothing.
                                    return;
                                }
                                throw e;
                            } catch (AssertionError e) {
                                e.printStackTrace();
                            } finally {
                                if (fileOutput != null) {
                                    try {
                                        fileOutput.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                if (in != null) {
                                    try {
                                        in.close();
                                    } catch (IOException ignored) {
                                    }
                                }
                                httpConnection.disconnect();
                            }
                        }
                    }
                }

                // Runs after any transfer outcome that was not rethrown or returned from,
                // including the OutOfMemoryError case.
                if (file != null) {
                    downloadedPath = file.getPath();
                    if (file.getName().contains(".zip")) {
                        if (conversationTable == null)
                            conversationTable = ConversationTable.getInstance(context);

                        // Unzip files
                        String unZipFilePath = file.getParent();
                        // Unpacks one directory above the zip's own folder; for a zip at
                        // /a/b/x.zip the target is /a.
                        unZipFilePath = unZipFilePath.substring(0, unZipFilePath.lastIndexOf("/"));
                        // The entries are checked first, so an entry resolving outside the target
                        // throws before anything is extracted.
                        checkZipEntries(file.getPath(), unZipFilePath);
                        Helper.getInstance().unzips(file.getPath(), unZipFilePath);
                        // Three scans append to fileNameArray in order: nested directories under
                        // the zip's folder, then that folder and its subdirectories again, then
                        // the plain files in each recorded directory; the same directory can
                        // therefore appear more than once.
                        getTheDirectory(new File(file.getParent()));
                        getTheDirectoryAndFileNames(new File(file.getParent()));
                        getTheFileNames();
                        JSONObject fileIdAndFolderCheck = new JSONObject();
                        // For each ancestor row, the files stored under its folder_id are
                        // collected and keyed by that row's JSON text.
                        JSONArray folderList = conversationTable.getAncestorDirectoriesIds(fileOrFolderID);
                        if (folderList != null && folderList.length() > 0) {
                            for (int i = 0; i < folderList.length(); i++) {
                                int folderID = folderList.optJSONObject(i).optInt("folder_id");
                                JSONArray fileIdsForFolder = conversationTable.getTheFileIdsAndFileName(folderID);
                                fileIdAndFolderCheck.put(String.valueOf(folderList.get(i)), fileIdsForFolder);
                            }
                            // Matching and database writes run on a separate thread, so they may
                            // finish after onPostExecute has posted completion.
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    updateTheFileOrFolderDownloadStatus(folderList, fileIdAndFolderCheck, fileNameArray);
                                }
                            }).start();
                        } else {
                            // With no ancestors, rows for the fileArray ids are matched to scanned
                            // files by trimmed name, and each match stores the scanned path and
                            // download status.
                            if (fileArray != null && fileArray.length() > 0) {
                                JSONArray fileNameArray = conversationTable.getTheFileNames(fileArray);
                                if (fileNameArray != null && fileNameArray.length() > 0) {
                                    for (int i = 0; i < fileNameArray.length(); i++) {
                                        JSONObject obj = fileNameArray.optJSONObject(i);
                                        String filename = obj.optString("filename");
                                        if (this.fileNameArray != null && this.fileNameArray.length() > 0) {
                                            for (int k = 0; k < this.fileNameArray.length(); k++) {
                                                String filename1 = this.fileNameArray.optJSONObject(k).optString("filename");
                                                if (filename1.trim().equals(filename.trim())) {
                                                    conversationTable.updateTheFilePathAndDownloadStatus(
                                                            this.fileNameArray.optJSONObject(k).optString("file_path"),
                                                            this.fileNameArray.optJSONObject(k).optString("filename"),
                                                            obj.optInt("file_id"), obj.optInt("folder_id"));
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // For zips the folder holding the archive, not the archive itself, is
                        // reported.
                        downloadedPath = file.getParent();
                    }
                    // Folder downloads store the containing directory; file downloads store the
                    // file path.
                    if (isFolder) {
                        conversationTable.updateMyDeckFileDownloadStatus(file.getParent(), fileOrFolderID, downloadUrl, isFolder);
                    } else {
                        conversationTable.updateMyDeckFileDownloadStatus(file.getPath(), fileOrFolderID, downloadUrl, isFolder);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                // Errors are posted only when a handler is registered; whether the device is
                // online decides between the two error codes.
                if (HandlerHolder.mydeckFolderFiles != null) {
                    JSONObject dataObject = new JSONObject();
                    try {
                        dataObject.put("message_id", fileOrFolderID);
                        dataObject.put("message", e.getMessage());
                        dataObject.put("isFolder", isFolder);

                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }

                    if (Helper.getConnectivityStatus(context)) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(DOWNLOAD_ERROR, dataObject).sendToTarget();
                    } else {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(DOWNLOAD_ERROR_NETWORK, dataObject).sendToTarget();
                    }
                }
            }
        }
    }

    /**
     * Resolves each entry name against the canonical target and throws IOException if the result
     * is neither the target nor below it; for target /a, the entry "../x" resolves to /x and is
     * rejected. The ZipFile is closed even when this throws.
     */
    private static void checkZipEntries(String zipPath, String targetDir) throws IOException {
        File base = new File(targetDir).getCanonicalFile();
        String basePath = base.getPath() + File.separator;
        ZipFile zipFile = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(base, entry.getName()).getCanonicalFile();
                if (!target.equals(base) && !target.getPath().startsWith(basePath)) {
                    throw new IOException("Zip entry outside target folder: " + entry.getName());
                }
            }
        } finally {
            zipFile.close();
        }
    }

    private void getTheFileNames() {
        // Reads the array's length on every pass, but the entries it appends are plain files, so
        // they are never listed again.
        if (fileNameArray != null && fileNameArray.length() > 0) {
            for (int i = 0; i < fileNameArray.length(); i++) {
                if (fileNameArray.optJSONObject(i).optBoolean("is_directory")) {
                    getTheFileNamesFromFolder(new File(fileNameArray.optJSONObject(i).optString("file_path")));
                }
            }
        }
    }

    public void getTheFileNamesFromFolder(File dir) {
        if (dir.isDirectory()) {
            // listFiles returns null when listing fails; requireNonNull turns that into a
            // NullPointerException that is not caught here and reaches the outer catch of the
            // download.
            for (File child : Objects.requireNonNull(dir.listFiles())) {
                if (child.isFile()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("file_path", child.getPath());
                        obj.put("filename", child.getName());
                        obj.put("is_directory", false);
                        fileNameArray.put(obj);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

    }

    /**
     * An instance field shared by all scans and the update thread; it is never cleared, so each
     * task instance should run only once.
     */
    JSONArray fileNameArray = new JSONArray();

    /**
     * Depth-first: every subdirectory is recorded before its own children are visited; the
     * starting directory itself is not recorded.
     */
    private void getTheDirectory(File dir) {
        if (dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                if (child.isDirectory()) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("file_path", child.getPath());
                        obj.put("filename", child.getName());
                        obj.put("is_directory", true);
                        fileNameArray.put(obj);
                        getTheDirectory(child);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

            }
        }

    }

    /**
     * Records the given directory, then each child directory, then recurses into that child, which
     * records it again; a plain file passed in is recorded as a single non-directory entry.
     */
    private void getTheDirectoryAndFileNames(File dir) {
        try {
            if (dir.isDirectory()) {
                JSONObject obj = new JSONObject();
                obj.put("file_path", dir.getPath());
                obj.put("filename", dir.getName());
                obj.put("is_directory", true);
                fileNameArray.put(obj);
                for (File child : dir.listFiles()) {
                    if (child.isDirectory()) {
                        JSONObject obj1 = new JSONObject();
                        obj1.put("file_path", child.getPath());
                        obj1.put("filename", child.getName());
                        obj1.put("is_directory", true);
                        fileNameArray.put(obj1);
                        getTheDirectoryAndFileNames(child);
                    }
                }

            } else {

                JSONObject obj = new JSONObject();
                obj.put("file_path", dir.getPath());
                obj.put("filename", dir.getName());
                obj.put("is_directory", false);
                fileNameArray.put(obj);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * First pass stores a path for each ancestor folder whose folder_name equals a scanned
     * directory name; second pass stores a path for each database file whose name exactly equals a
     * scanned file name. Duplicate scan entries cause repeated updates.
     */
    private void updateTheFileOrFolderDownloadStatus(JSONArray folderList, JSONObject fileIdAndFolderCheck, JSONArray fileNameArray) {
        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(context);

        if (folderList != null && folderList.length() > 0) {
            for (int i = 0; i < folderList.length(); i++) {
                JSONObject obj = folderList.optJSONObject(i);
                String folderName = obj.optString("folder_name");
                for (int j = 0; j < fileNameArray.length(); j++) {
                    if (fileNameArray.optJSONObject(j).optBoolean("is_directory")) {
                        String fileName = fileNameArray.optJSONObject(j).optString("filename");
                        if (folderName.equals(fileName)) {
                            conversationTable.updateMyDeckFileDownloadStatus(fileNameArray.optJSONObject(j).optString("file_path"), obj.optInt("folder_id"), "", true);
                        }
                    }
                }
            }
        }

        if (fileIdAndFolderCheck != null && fileIdAndFolderCheck.length() > 0) {
            try {
                Iterator<String> keys = fileIdAndFolderCheck.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    JSONArray jsonArray = fileIdAndFolderCheck.optJSONArray(key);
                    if (jsonArray != null && jsonArray.length() > 0) {
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject obj = jsonArray.optJSONObject(i);
                            String fileName = obj.optString("filename");
                            for (int j = 0; j < fileNameArray.length(); j++) {
                                if (!fileNameArray.optJSONObject(j).optBoolean("is_directory")) {
                                    String fileName1 = fileNameArray.optJSONObject(j).optString("filename");
                                    if (fileName.equals(fileName1)) {
                                        conversationTable.updateTheFilePathAndDownloadStatus(fileNameArray.optJSONObject(j).optString("file_path"),
                                                obj.optString("filename"), obj.optInt("file_id"), obj.optInt("folder_id"));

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
    protected void onPostExecute(String unused) {
        try {
            // Nothing is posted when the download never reached its post-download step.
            if (downloadedPath != null) {
                if (fileArray != null && fileArray.length() != 0) {
                    if (HandlerHolder.mydeckFolderFiles != null)

                        HandlerHolder.mydeckFolderFiles.obtainMessage(DOWNLOAD_COMPETED_ALL).sendToTarget();

                } else {
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("message_id", fileOrFolderID);
                    dataObject.put("path", downloadedPath);
                    // A file, or a folder download whose folderArray holds more than one entry, is
                    // reported with isFolder false; a folder download with a null or single-entry
                    // folderArray is reported with isFolder true.
                    if (!isFolder || folderArray != null && folderArray.length() > 1) {
                        dataObject.put("isFolder", false);
                        if (HandlerHolder.mydeckFolderFiles != null)
                            HandlerHolder.mydeckFolderFiles.obtainMessage(DOWNLOAD_COMPETED, dataObject).sendToTarget();

                    } else {
                        dataObject.put("isFolder", true);
                        if (HandlerHolder.mydeckFolderFiles != null)
                            HandlerHolder.mydeckFolderFiles.obtainMessage(DOWNLOAD_COMPETED, dataObject).sendToTarget();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
