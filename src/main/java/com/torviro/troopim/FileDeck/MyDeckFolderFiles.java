package com.torviro.troopim.FileDeck;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.FileDeck.Adapter.MyDeckFolderFilesAdapter;
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.MyDeckDownloader;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.apiHelper.MyDeckApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.service.MyDeckFileUploadsService;
import com.torviro.troopim.service.MyDeckFileUploadsSeviceOreo;
import com.torviro.troopim.socket.AppSocket;
import com.torviro.troopim.socket.SocketConstants;

import io.socket.client.Ack;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements View.OnClickListener so that every toolbar and selection-bar button wired in
 * initViews shares the single onClick dispatcher, which switches on the view id.
 */
public class MyDeckFolderFiles extends AppBaseCompactActivity implements View.OnClickListener {
    TextView actionLable, tvSelectedCount, newFoldeName;
    TextView tvNodata;
    ImageButton actionBack, actionDelete, actionSearch, actionUpload, actionShare;
    ImageButton actionDownload;
    ImageButton actionAddMore;
    FolderModel folderModel;
    EditText search_et;
    MyDeckFolderFilesAdapter adapter;
    RecyclerView rvFilesList;
    LinearLayoutManager linearLayoutManager;
    String folderName = "";
    RelativeLayout rl_searchView, rlNodata;
    ImageView advanced_search_image;
    LinearLayout ll_advanced_search;
    /**
     * Rows currently shown, with folders before files. Every adapter this activity creates gets
     * this same list instance, so callers empty and refill it in place and then notify, rather
     * than assigning a new list.
     */
    List<FileModel> fileModelList = new ArrayList<>();
    /**
     * Unfiltered copy of the folder's rows. clearTheSearch restores the list from it after a
     * search, and openTheAdvanceSearch sends its ids. Socket updates apply their changes to both
     * lists to keep them in step.
     */
    List<FileModel> fileModelListOriginal = new ArrayList<>();
    /**
     * Advanced-search filters returned by the search screen in search. They are sent back to that
     * screen when it is reopened, and clearTheSearch resets them to empty strings.
     */
    String fromDate, toDate, filetype, filetag;
    /**
     * Breadcrumb path. The first entry is the folder from the launching intent and each opened
     * sub-folder is appended, so the last entry is the deepest folder. addView gives each entry a
     * tab id equal to its position plus one, which removeTheViews and onBackPressed use to trim
     * the path.
     */
    List<FolderModel> tabModelList = new ArrayList<>();
    HorizontalScrollView hsFileNames;
    /**
     * Horizontal container of crumb views. Each addView call replaces it, while removeTheViews
     * only removes children from it without rebuilding.
     */
    LinearLayout linearLayout;
    boolean isCustomSelected = false;
    boolean sentChecked = false;
    boolean receivedChecked = false;
    /**
     * Date option position exchanged with the advanced-search screen; clearTheSearch sets it to
     * -1.
     */
    int selectedPosition;
    RelativeLayout rlFileOptions;
    ImageButton ibCloseSelection;
    /**
     * Folder whose contents are listed. getTheFolderFiles sets it on every load, and uploads,
     * downloads and socket events compare against or send this value.
     */
    int folderId = 0;
    /**
     * Holds whichever bottom sheet showOptions or showOptionsForSharing built last, so that its
     * row listeners can dismiss it.
     */
    BottomSheetDialog dialog;
    ConversationTable conversationTable;
    /**
     * Request codes that route picker results in onActivityResult. Code 1 from picImgFile and the
     * camera and search codes from Values share the same switch, so any new code must differ from
     * all of them.
     */
    private static final int PICKFILE_REQUEST_CODE = 100;
    private static final int PICKFOLDER_REQUEST_CODE = 101;
    ImageButton clearSearch;
    RelativeLayout actionBar, actionDeleteFromServer;
    SharedPreferences sharedPreferences;
    /**
     * Popups for the upload button and the list-or-grid button. Each is dismissed before a new one
     * is built, so at most one of each is open.
     */
    PopupWindow uploadWindow, popup;
    Dialog newFolderdialog = null;
    /**
     * Output URI created in MediaStore before the camera starts. onActivityResult reads the photo
     * from it whether or not the result intent is null.
     */
    Uri selectedFileuri;
    /**
     * Copy entries collected as JSON objects with relative_path and file keys. copySingleFile and
     * sendToServer fill it, and onActivityResult resets it before each folder upload.
     */
    JSONArray fileArray = new JSONArray();

    /**
     * Receives socket events and download updates posted through HandlerHolder.mydeckFolderFiles.
     * It is built with the no-argument constructor while the activity is constructed on the main
     * thread, so it takes that thread's looper and every case runs on the main thread. Each socket
     * case casts msg.obj to a JSONObject, so senders must post one.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                case SocketConstants.SocketEvents.MYDECK_CREATE_SUBFOLDER:
                    JSONObject folderObj = (JSONObject) msg.obj;
                    addTheFolderToList(folderObj);
                    break;

                case SocketConstants.SocketEvents.MYDECK_FOLDER_DELETED:

                    JSONObject deleteFolderObj = (JSONObject) msg.obj;
                    removeTheFolderToList(deleteFolderObj);
                    break;


                case SocketConstants.SocketEvents.MYDECK_FOLDER_NAME_EDITED:


                    JSONObject updateFolderObj = (JSONObject) msg.obj;
                    updateTheFolderName(updateFolderObj);
                    break;

                case SocketConstants.SocketEvents.MYDECK_FOLDER_COMMENT_ADD:
                    JSONObject updateFolderCommentObj = (JSONObject) msg.obj;
                    updateTheFolderCommentData(updateFolderCommentObj);
                    break;

                case SocketConstants.SocketEvents.MYDECK_FOLDER_TAG_ADD:
                    JSONObject updateFolderTagAddObj = (JSONObject) msg.obj;
                    // The second argument selects the update: 1 appends the tags carried in the
                    // event, and 0 rereads the tags from the local table, which is how a removal
                    // is reflected.
                    updateTheFolderTagData(updateFolderTagAddObj, 1);
                    break;

                case SocketConstants.SocketEvents.MYDECK_FOLDER_TAG_REMOVE:
                    JSONObject updateFolderTagRemoveObj = (JSONObject) msg.obj;
                    updateTheFolderTagData(updateFolderTagRemoveObj, 0);
                    break;

                case SocketConstants.SocketEvents.MYDECK_FILE_NAME_EDITED:
                    JSONObject updateFileObj = (JSONObject) msg.obj;
                    updateTheFilerName(updateFileObj);
                    break;

                case SocketConstants.SocketEvents.MYDECK_FILE_DELETED:
                    JSONObject deleteFileObj = (JSONObject) msg.obj;
                    removeTheFilerToList(deleteFileObj);
                    break;
                case SocketConstants.SocketEvents.MYDECK_FILE_COMMENT_ADD:
                    JSONObject updateFileCommentObj = (JSONObject) msg.obj;
                    updateTheFilerCommentData(updateFileCommentObj);
                    break;


                case SocketConstants.SocketEvents.MYDECK_FILE_TAG_ADDED:
                    JSONObject updateFileAddTagObj = (JSONObject) msg.obj;
                    updateTheFilerTagData(updateFileAddTagObj, 1);
                    break;

                case SocketConstants.SocketEvents.MYDECK_FILE_TAG_REMOVE:
                    JSONObject updateFileRemoveTagObj = (JSONObject) msg.obj;
                    updateTheFilerTagData(updateFileRemoveTagObj, 0);
                    break;

                case SocketConstants.SocketEvents.MYDECK_FILE_UPLOADED:
                    JSONObject addFileObj = (JSONObject) msg.obj;
                    addTheFileToList(addFileObj);
                    break;


                // Cases 0, 1, 4 and 5 pass their own number as the type to updateTheListItem.
                // Types 0 and 5 clear the downloaded flag and progress and show the event's
                // message, 1 stores the local path and marks the row downloaded, and 4 stores the
                // progress text. All four are skipped while no rows are loaded.
                case 0:
                    if (msg.obj != null && fileModelList != null && fileModelList.size() > 0) {
                        JSONObject downloadWaitingObj = (JSONObject) msg.obj;
                        updateTheListItem(downloadWaitingObj, 0);
                    }
                    break;
                case 1:
                    if (msg.obj != null && fileModelList != null && fileModelList.size() > 0) {

                        JSONObject downloadCompletedObj = (JSONObject) msg.obj;
                        updateTheListItem(downloadCompletedObj, 1);
                    }
                    break;
                case 4:
                    if (msg.obj != null && fileModelList != null && fileModelList.size() > 0) {

                        JSONObject progressObj = (JSONObject) msg.obj;
                        updateTheListItem(progressObj, 4);
                    }
                    break;
                case 5:

                    if (msg.obj != null && fileModelList != null && fileModelList.size() > 0) {

                        JSONObject downloadFailObj = (JSONObject) msg.obj;
                        updateTheListItem(downloadFailObj, 5);
                    }
                    break;

                case 6:
                    // Discards both lists and reloads the current folder from the local table.
                    updateTheALLViews();
                    break;

                default:
                    break;
            }
        }
    };


    /**
     * Receives row actions from MyDeckFolderFilesAdapter, which gets this handler in its
     * constructor. Like uiHandler it runs on the main thread, and every case that uses msg.obj
     * reads it as the FileModel of the tapped row.
     */
    Handler adapterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 1 opens the per-row bottom sheet, 2 and 8 both open the info screen, and 3 asks
                // for confirmation before a local delete of one row.
                case 1:
                    showOptions((FileModel) msg.obj);
                    break;

                case 2:
                    openInfoFileInfPage((FileModel) msg.obj);
                    break;

                case 3:
                    confirmationDilaog((FileModel) msg.obj, false, false);
                    break;

                case 4:
                    // A download needs connectivity; without it only a toast is shown and no
                    // thread is started.
                    if (Helper.getConnectivityStatus(MyDeckFolderFiles.this)) {
                        downloadTheFile((FileModel) msg.obj);
                    } else {
                        ToastUtil.getInstance().showToast(MyDeckFolderFiles.this, getString(R.string.Check_network_connection));
                    }
                    break;

                case 6:
                    // 6 replaces the toolbar with the selection bar, and 7 switches back and
                    // clears every selection flag.
                    setTheViews();
                    break;

                case 7:
                    clearTheSelection();
                    break;



                case 8:
                    openInfoFileInfPage((FileModel) msg.obj);
                    break;

                case 9:
                    // Opens a sub-folder and ignores non-folder rows. The tapped row is copied
                    // into a FolderModel, appended to the breadcrumb and made current, both lists
                    // are emptied, the crumb row is rebuilt with the new crumb last, and the
                    // folder is loaded. For example, with crumbs [Docs], tapping Reports gives
                    // [Docs, Reports], and the row reads My Files / Docs / Reports.
                    FileModel tabModel = (FileModel) msg.obj;
                    if (tabModel != null && tabModel.getIsFolder()) {
                        FolderModel folderModel = new FolderModel();
                        folderModel.setFolderId(tabModel.getFolderId());
                        folderModel.setCreated_at(tabModel.getCreatedAt());
                        folderModel.setDownloaded(tabModel.isDownloaded());
                        folderModel.setFolderAncestor(tabModel.getAncestor());
                        folderModel.setFolderName(tabModel.getFileName());
                        folderModel.setFolderDescendant(tabModel.getDescendant());
                        folderModel.setFolderType(tabModel.getFolderType());
                        folderModel.setTotalSize(tabModel.getFileSize());
                        folderModel.setNumberOfFiles(tabModel.getNumberOfFiles());
                        folderModel.setNumberOfFolders(tabModel.getNumberOfFolders());
                        tabModelList.add(folderModel);
                        // The qualified name is needed because the local folderModel declared
                        // above shadows the field.
                        MyDeckFolderFiles.this.folderModel = folderModel;
                        if (fileModelList != null && fileModelList.size() > 0) {
                            fileModelList.clear();
                        }


                        if (fileModelListOriginal != null && fileModelListOriginal.size() > 0) {
                            fileModelListOriginal.clear();
                        }

                        // This handler already runs on the main thread, so runOnUiThread executes
                        // the notify immediately, before the reload below refills the list.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });

                        addView();
                        // The database query runs on the main thread here, unlike initViews, which
                        // loads on a worker thread.
                        getTheFolderFiles(tabModel.getFolderId(), tabModel.getFolderId());
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Folder being fetched by the most recent downloadTheFile call. It is set together with
     * isFolderDownload on the calling thread and read later by that call's worker thread.
     */
    FolderModel downloadFolderModel = null;
    boolean isFolderDownload = false;
    /**
     * When true, onBackPressed leaves the screen at once instead of walking up the breadcrumb.
     * Every path through onClick and onBackPressed sets it back to false.
     */
    boolean topActionBar = false;
    String relativePath = "";
    /**
     * Running byte total added to by each sendFileToServer call; nothing in this class resets it.
     */
    int buffringSize = 0;
    /**
     * Current layout: 0 for a vertical list, 1 for a three-column grid. openTheOptions compares
     * against it, so choosing the layout already in use does nothing.
     */
    int listorGrid = 0;
    /**
     * Posts one part of an upload as a raw application/octet-stream body, naming the upload in
     * X-Content-Id and the part in X-Chunk-Id. Returns "true" for HTTP 200 and null for any other
     * status. Returns "error" when writing the body fails or when any exception is thrown before
     * the result is stored.
     */
    public String sendFileToServers(String targetUrl, String mFileName, int currentChunk, int length, byte[] fileData) {
        String response = "error";
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {

            URL url = new URL(targetUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // Fixed-length mode streams the body without buffering it and requires exactly length
            // bytes to be written, so length must equal fileData.length. readWrite keeps this true
            // by sizing the array to the part size.
            connection.setFixedLengthStreamingMode(length);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("X-Content-Id", mFileName);
            connection.setRequestProperty("X-Chunk-Id", String.valueOf(currentChunk));
            connection.setRequestProperty("Content-Length", String.valueOf(length));
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());

            try {

                outputStream.write(fileData);
            } catch (Exception e) {
                e.printStackTrace();
                return "error";
            }

            // getResponseCode completes the request; the output stream is flushed and closed only
            // after it.
            int statusCode = connection.getResponseCode();
            String result = statusCode == 200 ? "true" : null;
            Date dNow = new Date(connection.getDate());
            try {
                df.format(dNow);
            } catch (Exception e) {
                e.printStackTrace();
            }


            outputStream.flush();
            outputStream.close();
            response = result;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Reads the next part from the shared stream into an array of exactly fileSize bytes and posts
     * it under the given chunk id. The stream position carries over between calls, so parts must
     * be requested in file order. When the stream is already at its end, nothing is posted.
     */
    public void readWrite(FileInputStream fileInputStream, long fileSize, int currentChunk, String mFileName) throws IOException {
        byte[] buffers = new byte[(int) fileSize];

        if (fileInputStream.read(buffers) != -1) {
            sendFileToServers(Api.ApiMyDeckUploadFile(), mFileName, currentChunk, (int) fileSize, buffers);
        }
    }

    // Sends the file in parts of at most 1 MB, numbering each part with the chunk id
    private void createFile(String fileId, int currentChunk, File file, long byteStart) {
        // A blank upload id, or a file that is empty or missing (length 0), ends the upload before
        // anything is read or sent.
        if (fileId == null || fileId.trim().isEmpty())
            return;
        if (file == null || file.length() <= 0)
            return;
        // One stream serves every part, so each readWrite continues where the previous one
        // stopped. Try-with-resources closes the stream even when a part fails.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            long fileChunk = 0;
            // byteStart is the target part size and must be positive and no larger than the file.
            // Otherwise this division, or the next one by a zero mChunk, throws and the catch
            // below ends the upload. Example from getTheFileInitResponce: a 3,000,000-byte file
            // with byteStart 1,000,000 gives mChunk 3, fileChunk 1,000,000 and remainBytes 0, so
            // three parts with ids 0, 1 and 2 are sent.
            long mChunk = file.length() / byteStart;
            fileChunk = file.length() / mChunk;
            // fileChunk times mChunk plus this remainder equals the file length, so the extra part
            // sent after the loop makes the parts add up to the whole file. For 2,500,000 bytes
            // with byteStart 833,333, that is three parts of 833,333 bytes and one part of 1 byte.
            long remainBytes = file.length() % mChunk;
            for (int i = 1; i <= mChunk; i++) {

                // A round larger than 1,048,576 bytes is split into whole 1 MB reads plus a
                // shorter tail. For example, a 2,500,000-byte round becomes two parts of 1,048,576
                // bytes and one of 402,848 bytes, each with the next chunk id.
                if (fileChunk > 1048576) {
                    long perChunk = (fileChunk / 1048576);
                    long lastChunk = (fileChunk % 1048576);
                    // currentChunk advances after each whole part, so after this loop it already
                    // names the next unused id.
                    for (int j = 0; j < perChunk; j++) {
                        readWrite(fileInputStream, 1048576, currentChunk, fileId);
                        currentChunk += 1;
                    }
                    // With no tail the round ends here and skips the increment at its end. The
                    // inner loop has already advanced the id, so incrementing again would leave a
                    // gap in the chunk ids.
                    if (lastChunk <= 0) {
                        continue;
                    }
                    readWrite(fileInputStream, lastChunk, currentChunk, fileId);
                } else {
                    readWrite(fileInputStream, fileChunk, currentChunk, fileId);
                }
                // Advances past the part just sent, either the tail or the single part of a small
                // round.
                currentChunk += 1;
            }
            // The remainder is sent last, with the id that follows the final round.
            if (remainBytes > 0) {
                readWrite(fileInputStream, remainBytes, currentChunk, fileId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Announces an upload to the server and then sends its parts, both on a new thread. The init
     * request carries the file length, name, part count, current folder id, relative path and user
     * id. The response goes to getTheFileInitResponce, which streams the parts.
     */
    public void uploadFileInit(String filePath, String relativePath) {
        try {


            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        File file = new File(filePath);
                        double length = file.length();
                        String filename = file.getName();
                        // Part count at 1 MB each, rounded up: 3,000,000 bytes gives ceil(2.86) =
                        // 3, and an empty file gives 0.
                        double totalChunk = Math.ceil(length / 1048576);


                        JSONObject params = new JSONObject();
                        String device_id = Helper.getInstance().getRandomString() + sharedPreferences.getString("device_id", "");
                        params.put("X-Content-Length", length);
                        params.put("X-Content-Name", filename);
                        params.put("X-Chunks-Quantity", totalChunk);
                        // folderId is read when the thread runs, so it is whichever folder is
                        // current at that moment.
                        params.put("X-Folder-Id", folderId);
                        params.put("X-Relative-Path", relativePath);
                        params.put("X-User-Id", AppSocket.loginUserID);
                        JSONObject jsonObject = MyDeckApiHelper.getInstance().requestServer(MyDeckFolderFiles.this, params, Api.ApiMyDeckFileInIt());
                        getTheFileInitResponce(jsonObject, (int) length, file, (int) totalChunk, device_id, relativePath);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts sending parts once the init response arrives; a null response sends nothing. The
     * server's fileId names the upload in every part, and chunk ids start at 0. The target part
     * size is the file length divided by the part count, truncated, so 3,000,000 bytes over 3
     * parts gives 1,000,000.
     */
    private void getTheFileInitResponce(JSONObject jsonObject, int length, File file, int totalChunk, String device_id, String relativePath) {

        if (jsonObject != null) {
            try {
                DateFormat dateFormatTwo = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                String indRunDate = Helper.getInstance().localDateToIndiaDate(dateFormatTwo.format(System.currentTimeMillis()));
                sharedPreferences.edit();
                String fileId = jsonObject.optString("fileId");
                int cunkId = 0;
                long perpotionBytes = 0;
                // A file no longer than the part count, such as a 1-byte file with totalChunk 1,
                // is sent as a single part instead of being divided. For an empty file this gives
                // 0, which createFile rejects before dividing.
                if (file.length() <= totalChunk) {
                    perpotionBytes = file.length();
                } else {
                    // A long divided by an int is still integer division, so the leftover bytes
                    // are picked up by createFile's remainder part.
                    perpotionBytes = file.length() / totalChunk;
                }
                createFile(fileId, cunkId, file, perpotionBytes);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Posts the file from its start in one request, reading it in blocks of at most 1 MB and
     * writing length bytes of the buffer for each block read. Returns "true" for HTTP 200, "error"
     * for other statuses or exceptions, and "outofmemoryerror" when a write runs out of memory.
     * The fileSize argument is only added to buffringSize.
     */
    public String sendFileToServer(File file, String targetUrl, String mFileName, int currentChunk, long fileSize, int length, byte[] fileData) {
        String response = "error";
        buffringSize = (int) (buffringSize + fileSize);
        long totalChunks = file.length() / 1048576L;
        String fileName = file.getName();
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            FileInputStream fileInputStream = new FileInputStream(file);
            // On a freshly opened FileInputStream, available reports the bytes left in the file,
            // so the first block is the smaller of the file size and 1,048,576. A 3,000,000-byte
            // file therefore starts with a full 1 MB block.
            int bufferSize = Math.min(fileInputStream.available(), 1048576);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = fileInputStream.read(buffer, 0, bufferSize);
            HttpURLConnection connection = (HttpURLConnection) new URL(targetUrl).openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            // The declared body length is the size of that first block, so exactly that many bytes
            // must reach the stream.
            connection.setFixedLengthStreamingMode(bytesRead);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Content-Type", "application/octet-stream");
            connection.setRequestProperty("X-Content-Id", mFileName);
            connection.setRequestProperty("X-Chunk-Id", String.valueOf(currentChunk));
            connection.setRequestProperty("Content-Length", String.valueOf(bytesRead));
            DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
            Log.i("Connstr", "Content-Disposition: form-data; name=\"uploadedfile\";filename=\"" + fileName + "\"\r\n");
            // Each pass reads the next block. Once available reports 0, read is asked for 0 bytes
            // and returns 0, which ends the loop.
            while (bytesRead > 0) {
                try {
                    try {
                        outputStream.write(buffer, 0, length);
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        return "outofmemoryerror";
                    }
                    bytesRead = fileInputStream.read(buffer, 0, Math.min(fileInputStream.available(), 1048576));
                } catch (Exception e) {
                    e.printStackTrace();
                    return "error";
                }
            }
            int responseCode = connection.getResponseCode();
            String responseMessage = connection.getResponseMessage();
            Log.i("Server Response Code ", "" + responseCode);
            Log.i("Server Response Message", responseMessage);
            // Unlike sendFileToServers, a non-200 status yields "error" rather than null.
            String result = responseCode == 200 ? "true" : "error";
            String serverTime = null;
            Date dNow = new Date(connection.getDate());
            try {
                serverTime = df.format(dNow);
            } catch (Exception e) {
                e.printStackTrace();
            }
            Log.i("File Name in Server : ", serverTime + fileName.substring(fileName.lastIndexOf("."), fileName.length()));
            outputStream.flush();
            outputStream.close();
            response = result;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return response;
    }

    /**
     * Delegates to createFile. The bytes argument is not read; the parts are read from the file
     * itself.
     */
    private void upload4MB(byte[] bytes, String fileId, int currentChunk, File file, long byteStart) {
        createFile(fileId, currentChunk, file, byteStart);
    }

    /**
     * Binds the toolbar, search and list views and wires their click and text listeners. It then
     * shows a progress indicator and loads the current folder on a worker thread. getBundleData
     * must run first, since the title comes from folderName and the load reads folderModel.
     */
    private void initViews() {
        actionBack = findViewById(R.id.actionBack);
        actionSearch = findViewById(R.id.actionSearch);
        actionUpload = findViewById(R.id.actionUpload);
        actionAddMore = findViewById(R.id.actionAddMore);
        ibCloseSelection = findViewById(R.id.ibCloseSelection);
        ibCloseSelection.setOnClickListener(this);
        actionDelete = findViewById(R.id.actionDelete);
        actionDeleteFromServer = findViewById(R.id.actionDeleteFromServer);
        actionDownload = findViewById(R.id.actionDownload);
        actionShare = findViewById(R.id.actionShare);
        clearSearch = findViewById(R.id.clearSearch);
        hsFileNames = findViewById(R.id.hsFileNames);
        rlNodata = findViewById(R.id.rlNodata);
        // hsFileNames must already be bound here, because addView sets its background and adds the
        // crumb row to it.
        addView();
        advanced_search_image = findViewById(R.id.advanced_search_image);
        advanced_search_image.setOnClickListener(this);
        clearSearch.setOnClickListener(this);
        actionLable = findViewById(R.id.actionLable);
        // folderName stays empty when the activity was opened without extras.
        actionLable.setText(folderName);
        tvSelectedCount = findViewById(R.id.tvSelectedCount);
        tvNodata = findViewById(R.id.tvNodata);
        search_et = findViewById(R.id.search_et);
        actionBar = findViewById(R.id.actionBar);


        rlFileOptions = findViewById(R.id.rlFileOptions);
        rl_searchView = findViewById(R.id.rl_searchView);
        ll_advanced_search = findViewById(R.id.ll_advanced_search);
        rvFilesList = findViewById(R.id.rvFilesList);
        // The screen starts as a list, matching the initial listorGrid of 0; updateTheAdapter
        // replaces this manager when the layout changes.
        linearLayoutManager = new LinearLayoutManager(this);
        rvFilesList.setLayoutManager(linearLayoutManager);
        // Each keystroke passes the full query text to the adapter's search, which does the
        // filtering.
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                adapter.search(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

        });





        actionBack.setOnClickListener(this);
        actionSearch.setOnClickListener(this);
        actionAddMore.setOnClickListener(this);
        actionUpload.setOnClickListener(this);
        actionDelete.setOnClickListener(this);
        actionShare.setOnClickListener(this);
        actionDownload.setOnClickListener(this);
        actionDeleteFromServer.setOnClickListener(this);
        // Dismissed by setTheAdapter after a non-empty load, or by getTheFolderFiles when the
        // folder has no rows.
        Helper.getInstance().openProgressWithoutText(MyDeckFolderFiles.this);

        // Keeps the database query off the main thread; setTheAdapter posts the resulting adapter
        // work back to the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {

                getTheFolderFiles(folderModel.getFolderId(), folderModel.getFolderId());
            }
        }).start();


    }

    /**
     * Rebuilds the breadcrumb row from tabModelList. A fixed My Files crumb comes first, with tag
     * and id 0 and no click listener. Each entry follows with its folder id as tag and its
     * position plus one as both view id and stored tab id, and every crumb except the last ends in
     * a separator. With Docs (folder 12) and Reports (folder 30), the row reads My Files / Docs /
     * Reports, with view ids 0, 1 and 2.
     */
    private void addView() {
        if (hsFileNames != null) {
            // A HorizontalScrollView accepts only one direct child, so the previous row must be
            // removed before the new one is added at the end.
            if (hsFileNames.getChildCount() > 0) {
                hsFileNames.requestLayout();
                hsFileNames.removeAllViews();
            }
        }

        // Theme value 2 selects the primary colour for the crumb bar; every other value uses grey.
        if (Theme.PRESENT_THEME == 2) {
            hsFileNames.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary));
        } else {
            hsFileNames.setBackgroundColor(ContextCompat.getColor(this, R.color.grey));
        }

        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);

        TextView tabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        tabView.setText(getString(R.string.My_Files) + "  /  ");
        tabView.setTag(0);
        tabView.setId(0);
        linearLayout.addView(tabView);

        if (tabModelList != null && tabModelList.size() > 0) {
            for (int i = 0; i < tabModelList.size(); i++) {
                TextView customTabView = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                if (tabModelList.size() - 1 == i) {
                    customTabView.setText(tabModelList.get(i).getFolderName());
                } else {
                    customTabView.setText(tabModelList.get(i).getFolderName() + "  /  ");
                }

                customTabView.setTag(tabModelList.get(i).getFolderId());
                customTabView.setId(i + 1);
                tabModelList.get(i).setTabId((i + 1));
                // Tapping a crumb opens that folder. Both lists are emptied, the first breadcrumb
                // entry with the tag's folder id becomes current and is loaded, and every crumb
                // after the tapped one is removed. A tag of 0 is ignored.
                customTabView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (view.getTag() != null) {
                            int folderId = (int) view.getTag();
                            if (folderId != 0) {
                                if (fileModelList != null && fileModelList.size() > 0) {
                                    fileModelList.clear();
                                }


                                if (fileModelListOriginal != null && fileModelListOriginal.size() > 0) {
                                    fileModelListOriginal.clear();
                                }

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                        }
                                    }
                                });

                                if (tabModelList != null && tabModelList.size() > 0) {
                                    for (int i = 0; i < tabModelList.size(); i++) {
                                        if (tabModelList.get(i).getFolderId() == folderId) {
                                            folderModel = tabModelList.get(i);
                                            // Loads on the main thread into the lists emptied
                                            // above, which matters because getTheFolderFiles
                                            // appends rather than replaces.
                                            getTheFolderFiles(tabModelList.get(i).getFolderId(), tabModelList.get(i).getFolderId());
                                            break;
                                        }
                                    }

                                }

                                // Trims by the tapped crumb's view id, which equals that entry's
                                // tab id.
                                removeTheViews(view.getId());

                            }
                        }
                    }
                });
                linearLayout.addView(customTabView);
            }
        }
        hsFileNames.addView(linearLayout);
    }


    /**
     * Removes every crumb whose view id is greater than id. For each crumb removed, it also drops
     * the first breadcrumb entry with a larger tab id. Example: with crumbs 0 to 3 and id 1, views
     * 2 and 3 go, along with the entries whose tab ids are 2 and 3, leaving the tapped crumb last.
     */
    private void removeTheViews(int id) {
        if (linearLayout != null && linearLayout.getChildCount() > 0) {
            // Views are gathered first and removed after the scan. Removing children while
            // indexing through them would shift later children down and skip one.
            List<View> views = new ArrayList<>();
            for (int i = 0; i < linearLayout.getChildCount(); i++) {
                View view = linearLayout.getChildAt(i);
                // Every child needs an Integer tag for this cast. addView tags the root crumb with
                // 0 and every other crumb with its folder id, so the cast holds for every child.
                int folderId = (int) view.getTag();
                int tabId = view.getId();
                if (view != null) {
                    if (tabId > id) {
                        views.add(view);
                        if (tabModelList != null && tabModelList.size() > 0) {
                            for (int k = 0; k < tabModelList.size(); k++) {
                                // Tab ids rise with position, so each pass removes the shallowest
                                // entry still beyond id, and the number of entries removed equals
                                // the number of views removed.
                                if (tabModelList.get(k).getTabId() > id) {
                                    tabModelList.remove(k);
                                    break;
                                }
                            }
                        }


                    }
                }
            }

            if (views.size() > 0) {
                for (int j = 0; j < views.size(); j++) {
                    linearLayout.removeView(views.get(j));
                }
            }

        }
    }

    /**
     * Loads a folder from the local table: first the sub-folders of parentFolderId, then the files
     * of folderId, both with an empty filter object. Rows are appended to fileModelList, so
     * callers empty it first or rows repeat. Every caller passes the same id twice. The method
     * also records folderId as the current folder.
     */
    private void getTheFolderFiles(int folderId, int parentFolderId) {
        this.folderId = folderId;
        List<FileModel> foldersList = conversationTable.getSubFolders(parentFolderId, new JSONObject());
        List<FileModel> filesList = conversationTable.getUserFiles(folderId, new JSONObject(), "");
        fileModelList.addAll(foldersList);
        fileModelList.addAll(filesList);
        // With no rows, only the progress indicator is dismissed. Every caller in this class
        // either empties and notifies first, or calls this while the list is already empty.
        if (fileModelList != null && fileModelList.size() > 0) {
            if (search_et != null) {
                // The snapshot is only refreshed while the search panel around the field is closed, so a reload
                // during a search does not overwrite the unfiltered copy.
                if (!search_et.isShown()) {
                    fileModelListOriginal.addAll(fileModelList);
                }
            }
            setTheAdapter();
        } else {
            Helper.getInstance().detachProgressWithoutText(MyDeckFolderFiles.this);
        }
    }


    /**
     * Creates the adapter on first use, bound to fileModelList, and afterwards only notifies it;
     * both steps run on the main thread. The progress indicator is dismissed on the calling thread
     * without waiting for that post.
     */
    private void setTheAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (adapter == null) {
                    adapter = new MyDeckFolderFilesAdapter(MyDeckFolderFiles.this, fileModelList, 0, adapterHandler);
                    rvFilesList.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
        Helper.getInstance().detachProgressWithoutText(MyDeckFolderFiles.this);
    }

    /**
     * Builds the bottom sheet of actions for one row. Delete from server is always offered, and
     * the download row is hidden for downloaded rows. Delete from local and rlShareToOtherView
     * appear only for downloaded rows, and rlShareToOtherView never for folders. rlView,
     * rlInfoView, rlShareToTMView and rlShareToMyDeckView are hidden here, although listeners are
     * still attached to them below.
     */
    private void showOptions(FileModel model) {


        try {
            dialog = new BottomSheetDialog(this);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.fileoptions_layout, null);
            dialog.setContentView(contentView);
            // The inflated layout's parent is the sheet container created by BottomSheetDialog.
            // Making it transparent lets the layout's own background show.
            View parentView = (View) contentView.getParent();
            parentView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    // The content height is known only after layout, so the peek height is set
                    // once the dialog is shown, and the whole content is visible when the sheet
                    // opens.
                    mBehavior.setPeekHeight(contentView.getHeight());
                }
            });
            RelativeLayout rlView = dialog.findViewById(R.id.rlView);
            RelativeLayout rlInfoView = dialog.findViewById(R.id.rlInfoView);
            RelativeLayout rlDownloadView = dialog.findViewById(R.id.rlDownloadView);
            RelativeLayout rlDeleteView = dialog.findViewById(R.id.rlDeleteView);
            RelativeLayout rlDeleteViewServer = dialog.findViewById(R.id.rlDeleteViewServer);
            RelativeLayout rlShareToTMView = dialog.findViewById(R.id.rlShareToTMView);
            rlShareToTMView.setVisibility(View.GONE);
            RelativeLayout rlShareToMyDeckView = dialog.findViewById(R.id.rlShareToMyDeckView);
            RelativeLayout rlShareToOtherView = dialog.findViewById(R.id.rlShareToOtherView);
            ((TextView) dialog.findViewById(R.id.tvDeleteLocal)).setText(getString(R.string.Delete_From_Local));
            ((TextView) dialog.findViewById(R.id.tvDeleteServer)).setText(getString(R.string.Delete_from_server));
            View viewDownload = dialog.findViewById(R.id.viewDownload);
            rlDeleteViewServer.setVisibility(View.VISIBLE);
            if (model.isDownloaded()) {
                rlDeleteView.setVisibility(View.VISIBLE);
                rlDownloadView.setVisibility(View.GONE);
                viewDownload.setVisibility(View.GONE);
                if (model.getIsFolder()) {
                    rlShareToOtherView.setVisibility(View.GONE);
                } else {
                    rlShareToOtherView.setVisibility(View.VISIBLE);
                }
            } else {
                rlDeleteView.setVisibility(View.GONE);
                rlShareToOtherView.setVisibility(View.GONE);
            }


            rlView.setVisibility(View.GONE);
            rlInfoView.setVisibility(View.GONE);
            rlShareToMyDeckView.setVisibility(View.GONE);
            rlView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (model.isDownloaded()) {
                        openFileViewPage(model);
                    } else {
                        ToastUtil.getInstance().showToast(MyDeckFolderFiles.this, getString(R.string.Download_the_file));
                    }

                }
            });

            rlInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    openInfoFileInfPage(model);
                }
            });

            rlDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    confirmationDilaog(model, false, false);
                }
            });

            rlDeleteViewServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    confirmationDilaog(model, false, true);
                }
            });

            rlDownloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (Helper.getConnectivityStatus(MyDeckFolderFiles.this)) {
                        downloadTheFile(model);
                    } else {
                        ToastUtil.getInstance().showToast(MyDeckFolderFiles.this, getString(R.string.Check_network_connection));
                    }
                }
            });

            // The share rows pass share types 0, 1 and 2 for rlShareToTMView, rlShareToMyDeckView
            // and rlShareToOtherView. Each passes single-element id and path arrays for this row.
            rlShareToTMView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    JSONArray filePath = new JSONArray();
                    JSONArray fileId = new JSONArray();
                    fileId.put(model.getFileId());
                    filePath.put(model.getFilePath());
                    shareTheFile(model, 0, fileId, filePath);
                }
            });

            rlShareToMyDeckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    JSONArray filePath = new JSONArray();
                    JSONArray fileId = new JSONArray();
                    fileId.put(model.getFileId());
                    filePath.put(model.getFilePath());
                    shareTheFile(model, 1, fileId, filePath);
                }
            });

            rlShareToOtherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Sharing to other apps is blocked by the global file-sharing flag, and a
                    // toast is shown instead.
                    if (AppSocket.FILE_SHARING_IS_ENABLED) {
                        JSONArray filePath = new JSONArray();
                        JSONArray fileId = new JSONArray();
                        fileId.put(model.getFileId());
                        filePath.put(model.getFilePath());
                        shareTheFile(model, 2, fileId, filePath);
                    } else {
                        showToast(getString(R.string.External_sharing_is_disable));
                    }

                }
            });


            dialog.show();


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refuses to share while the plan-expired flag is set. Otherwise it hands the row, the share
     * type and the arrays to Navigation unchanged.
     */
    private void shareTheFile(FileModel model, int shareType, JSONArray multipleFileids, JSONArray multipleFilePath) {
        if (AppSocket.isPlanExpired) {
            showToast(getString(R.string.Your_plan_has_been_expired_Please_upgrade));
        } else {
            Navigation.getInstance().shareTheFile(this, model, shareType, multipleFileids, multipleFilePath);
        }
    }

    /**
     * Downloads one row on a new thread. A folder is first packed into an archive on the server,
     * and MyDeckDownloader then fetches that archive. A file is fetched directly from the
     * file-path endpoint with its id appended. The folder details reach the thread through the
     * fields downloadFolderModel and isFolderDownload, which are reset on each call.
     */
    private void downloadTheFile(FileModel model) {
        downloadFolderModel = null;
        isFolderDownload = false;
        if (model.getIsFolder()) {
            isFolderDownload = true;
            downloadFolderModel = new FolderModel();
            downloadFolderModel.setFolderId(model.getFolderId());
            downloadFolderModel.setCreated_at(model.getCreatedAt());
            downloadFolderModel.setDownloaded(model.isDownloaded());
            downloadFolderModel.setFolderAncestor(model.getAncestor());
            downloadFolderModel.setFolderName(model.getFileName());
            downloadFolderModel.setFolderType(model.getFolderType());
            downloadFolderModel.setTotalSize(model.getFileSize());
            downloadFolderModel.setFileExtention(model.getFileExtention());
        }


        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isFolderDownload) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        JSONArray fileArray = new JSONArray();
                        fileArray.put(downloadFolderModel.getFolderId());
                        jsonObject.put("folder_id", fileArray);
                        JSONArray fileIds = new JSONArray();
                        jsonObject.put("file_id", fileIds);
                        jsonObject.put("user_id", AppSocket.loginUserID);
                        // The current folder is sent as parent_folder_id and is also the parent id
                        // passed on to the downloader.
                        jsonObject.put("parent_folder_id", folderId);
                        JSONObject response = ApiHelper.getInstance().requestServer(MyDeckFolderFiles.this, jsonObject, Api.ApiMyDeckArchive());
                        getTheResponceFromArchive(response, fileArray, fileIds, folderId, downloadFolderModel);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // In this branch isFolderDownload is false, so file is always model and
                    // folderModel is always null. Both id arrays are empty for a single file.
                    FileModel file = isFolderDownload ? null : model;
                    FolderModel folderModel = isFolderDownload ? downloadFolderModel : null;
                    JSONArray fileArray = new JSONArray();
                    JSONArray fileIds = new JSONArray();
                    int parentId = folderId;
                    new MyDeckDownloader(MyDeckFolderFiles.this, file, folderModel, fileIds, fileArray, parentId).execute(Api.ApiMyDeckFilePath() + model.getFileId());

                }
            }
        }).start();


    }

    /**
     * Fetches a prepared archive when the archive request succeeded, appending the response's data
     * value to the archive download URL. A null or unsuccessful response ends the download with no
     * message. Both callers pass folder ids as fileArray and file ids as fileIds, and they reach
     * the downloader in that order.
     */
    private void getTheResponceFromArchive(JSONObject jsonObject, JSONArray fileArray, JSONArray fileIds, int parentId, FolderModel downloadFolderModel) {
        if (jsonObject != null) {
            if (jsonObject.optBoolean("success")) {

                new MyDeckDownloader(MyDeckFolderFiles.this, null, downloadFolderModel, fileArray, fileIds, parentId).execute(Api.ApiMyDeckZipDownload() + jsonObject.optString("data"));
            }
        }
    }

    /**
     * Asks for confirmation before deleting. multi selects the wording and, on Yes,
     * deleteSelectedFiles instead of deleteTheFile. deleteInServer adds a warning line under the
     * message and is passed on to the delete. The dialog cannot be cancelled by tapping outside,
     * so one of the two buttons must be chosen. Cancel on a multi-row delete also clears the
     * selection. model is read only for single deletes, so multi callers pass null.
     */
    public void confirmationDilaog(FileModel model, boolean multi, boolean deleteInServer) {
        String message = "";
        String lineTwo = "";
        lineTwo = deleteInServer ? getString(R.string.This_will_delete_files_folders_permanently_everywhere) : "";


        if (multi) {
            message = getString(R.string.Do_you_want_to_delete_the_selected_files);
        } else {
            message = getString(R.string.Do_you_want_to_delete) + "?";
        }


        // Theme value 2 selects the dark dialog style.
        int theme = Theme.PRESENT_THEME == 2 ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;
        AlertDialog.Builder builder = new AlertDialog.Builder(MyDeckFolderFiles.this, theme);
        builder.setMessage(message);
        builder.setCancelable(false);
        // The warning is a custom view under the message: centred text of size 10 with padding of
        // 10 on every side.
        if (deleteInServer) {
            LinearLayout linearViewLayout = new LinearLayout(this);
            linearViewLayout.setOrientation(LinearLayout.VERTICAL);
            TextView tvLineTwo = new TextView(this);
            tvLineTwo.setText(lineTwo);


            tvLineTwo.setPadding(10, 10, 10, 10);
            tvLineTwo.setGravity(Gravity.CENTER);
            tvLineTwo.setTextSize(10);
            linearViewLayout.addView(tvLineTwo);
            builder.setView(linearViewLayout);
        }


        builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (!multi) {
                    deleteTheFile(model, deleteInServer);
                } else {
                    deleteSelectedFiles(deleteInServer);
                }
            }
        });
        builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (multi) {
                    clearTheSelection();
                }
            }
        });

        builder.show();
    }

    /**
     * Deletes every selected row, sending folders and files as separate requests. With
     * deleteInServer, the ids go over the socket and the local table changes only in the
     * acknowledgement. Otherwise the table changes at once and a payload with the same keys is
     * posted to uiHandler, which removes the rows from both lists.
     */
    public void deleteSelectedFiles(boolean deleteInServer) {
        JSONArray folderArray = new JSONArray();
        JSONArray fileArray = new JSONArray();
        for (int i = 0; i < fileModelList.size(); i++) {
            if (fileModelList.get(i).getSelected()) {
                if (fileModelList.get(i).getIsFolder()) {
                    folderArray.put(fileModelList.get(i).getFolderId());
                } else {
                    fileArray.put(fileModelList.get(i).getFileId());
                }

            }
        }

        if (folderArray.length() > 0) {
            if (deleteInServer) {
                // Without a connected socket, nothing is deleted and only a toast is shown.
                if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("folder_id", folderArray);
                        jsonObject.put("root_folder_id", folderModel.getFolderId());
                        // The acknowledgement arrives on the socket's thread. It updates the table
                        // there and reaches the UI through HandlerHolder.mydeckFolderFiles, the
                        // handler set in onCreate.
                        AppSocket.mSocket.emit("mydeck_delete_folders", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                                JSONObject jsonObject = (JSONObject) args[0];
                                if (jsonObject != null) {
                                    if (jsonObject.optBoolean("success")) {
                                        // The table takes comma-separated ids, so the JSON arrays
                                        // are printed and their brackets stripped: [12,30] becomes
                                        // 12,30.
                                        conversationTable.deleteTheFolderINLocal(jsonObject.optJSONArray("folder_id").toString().replace("[", "").replace("]", ""), jsonObject.optJSONArray("root_folder_id").toString().replace("[", "").replace("]", ""));
                                        if (HandlerHolder.mydeckFolderFiles != null) {
                                            HandlerHolder.mydeckFolderFiles.obtainMessage(SocketConstants.SocketEvents.MYDECK_FOLDER_DELETED, jsonObject).sendToTarget();
                                        }

                                    } else {
                                        showToast(jsonObject.optString("message"));
                                    }
                                }
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            } else {
                try {
                    // For a local folder delete, the deleted ids are also sent as root_folder_id.
                    // removeTheFolderToList finishes the activity only when one of them is the
                    // current folder.
                    conversationTable.deleteTheFolderINLocal(folderArray.toString().replace("[","").replace("]",""), folderArray.toString().replace("[","").replace("]",""));
                    JSONObject data = new JSONObject();
                    data.put("folder_id", folderArray);
                    data.put("root_folder_id", folderArray);
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketConstants.SocketEvents.MYDECK_FOLDER_DELETED, data).sendToTarget();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        if (fileArray.length() > 0) {
            if (deleteInServer) {
                if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("file_id", fileArray);
                        jsonObject.put("root_folder_id", folderModel.getFolderId());
                        AppSocket.mSocket.emit("mydeck_delete_files", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                                JSONObject jsonObject = (JSONObject) args[0];
                                if (jsonObject != null) {
                                    if (jsonObject.optBoolean("success")) {
                                        conversationTable.deleteFiles(jsonObject.optJSONArray("file_id").toString().replace("[", "").replace("]", ""));
                                        if (HandlerHolder.mydeckFolderFiles != null) {
                                            HandlerHolder.mydeckFolderFiles.obtainMessage(SocketConstants.SocketEvents.MYDECK_FILE_DELETED, jsonObject).sendToTarget();
                                        }
                                    } else {
                                        showToast(jsonObject.optString("message"));
                                    }
                                }


                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            } else {
                try {
                    conversationTable.deleteFiles(fileArray.toString().replace("[","").replace("]",""));
                    JSONObject data = new JSONObject();
                    JSONArray rootFolders = new JSONArray();
                    // root_folder_id holds the current folder; removeTheFilerToList reads only
                    // file_id.
                    rootFolders.put(folderModel.getFolderId());
                    data.put("file_id", fileArray);
                    data.put("root_folder_id", rootFolders);
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketConstants.SocketEvents.MYDECK_FILE_DELETED, data).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // Server deletes finish asynchronously, so the selection is cleared now and the rows
        // disappear later, when the acknowledgement arrives.
        if (rlFileOptions != null) {
            if (rlFileOptions.getVisibility() == View.VISIBLE) {
                clearTheSelection();
            }
        }


    }

    /**
     * Single-row version of deleteSelectedFiles. A folder row is deleted by folder id and a file
     * row by file id, over the socket with deleteInServer and in the local table otherwise. The
     * same uiHandler messages then remove the row.
     */
    private void deleteTheFile(FileModel fileModel, boolean deleteInServer) {
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(this);
        }
        if (fileModel.getIsFolder()) {
            try {
                if (deleteInServer) {
                    if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                        JSONObject jsonObject = new JSONObject();
                        JSONArray folderArray = new JSONArray();
                        folderArray.put(fileModel.getFolderId());
                        jsonObject.put("folder_id", folderArray);
                        jsonObject.put("root_folder_id", folderModel.getFolderId());
                        AppSocket.mSocket.emit("mydeck_delete_folders", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                                JSONObject jsonObject = (JSONObject) args[0];

                                if (jsonObject != null) {
                                    if (jsonObject.optBoolean("success")) {

                                        conversationTable.deleteTheFolderINLocal(jsonObject.optJSONArray("folder_id").toString().replace("[", "").replace("]", ""), jsonObject.optJSONArray("root_folder_id").toString().replace("[", "").replace("]", ""));
                                        if (HandlerHolder.mydeckFolderFiles != null) {
                                            HandlerHolder.mydeckFolderFiles.obtainMessage(SocketConstants.SocketEvents.MYDECK_FOLDER_DELETED, jsonObject).sendToTarget();


                                        }
                                    } else {
                                        showToast(jsonObject.optString("message"));
                                    }
                                }


                            }
                        });
                    } else {
                        showToast(getString(R.string.Check_network_connection));
                    }
                } else {
                    JSONArray folderArray = new JSONArray();
                    folderArray.put(fileModel.getFolderId());
                    conversationTable.deleteTheFolderINLocal(folderArray.toString().replace("[", "").replace("]", ""), folderArray.toString().replace("[", "").replace("]", ""));
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("folder_id", folderArray);
                    jsonObject.put("root_folder_id", folderArray);
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketConstants.SocketEvents.MYDECK_FOLDER_DELETED, jsonObject).sendToTarget();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (deleteInServer) {
                if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                    try {
                        JSONObject jsonObject = new JSONObject();
                        JSONArray fileArray = new JSONArray();
                        fileArray.put(fileModel.getFileId());
                        jsonObject.put("file_id", fileArray);
                        jsonObject.put("root_folder_id", folderModel.getFolderId());
                        AppSocket.mSocket.emit("mydeck_delete_files", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                                JSONObject jsonObject = (JSONObject) args[0];
                                if (jsonObject != null) {
                                    if (jsonObject.optBoolean("success")) {

                                        conversationTable.deleteFiles(jsonObject.optJSONArray("file_id").toString().replace("[", "").replace("]", ""));
                                        if (HandlerHolder.mydeckFolderFiles != null) {
                                            HandlerHolder.mydeckFolderFiles.obtainMessage(SocketConstants.SocketEvents.MYDECK_FILE_DELETED, jsonObject).sendToTarget();
                                        }

                                    } else {
                                        showToast(jsonObject.optString("message"));
                                    }
                                }

                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            } else {
                try {
                    JSONArray filesArray = new JSONArray();
                    filesArray.put(fileModel.getFileId());
                    conversationTable.deleteFiles(filesArray.toString().replace("[", "").replace("]", ""));
                    JSONObject jsonObject = new JSONObject();
                    JSONArray rootFolderArray = new JSONArray();
                    rootFolderArray.put(folderModel.getFolderId());
                    jsonObject.put("file_id", filesArray);
                    jsonObject.put("root_folder_id", rootFolderArray);
                    if (HandlerHolder.mydeckFolderFiles != null) {
                        HandlerHolder.mydeckFolderFiles.obtainMessage(SocketConstants.SocketEvents.MYDECK_FILE_DELETED, jsonObject).sendToTarget();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }

    private void openFileViewPage(FileModel model) {

        Navigation.getInstance().openFilePreview(this, null, model, false);


    }



    /**
     * Folder rows are copied into a FolderModel, including their file and folder counts, and open
     * the folder info screen. File rows go to the file info screen unchanged.
     */
    private void openInfoFileInfPage(FileModel model) {
        try {
            if (model.getIsFolder()) {
                FolderModel folderModel = new FolderModel();
                folderModel.setFolderId(model.getFolderId());
                folderModel.setCreated_at(model.getCreatedAt());
                folderModel.setDownloaded(model.isDownloaded());
                folderModel.setFolderAncestor(model.getAncestor());
                folderModel.setFolderName(model.getFileName());
                folderModel.setFolderType(model.getFolderType());
                folderModel.setTotalSize(model.getFileSize());
                folderModel.setFileExtention(model.getFileExtention());
                folderModel.setNumberOfFiles(model.getNumberOfFiles());
                folderModel.setNumberOfFolders(model.getNumberOfFolders());
                Navigation.getInstance().openFolderInfo(this, folderModel);
            } else {
                Navigation.getInstance().openFileInfo(this, null, model);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Enters selection mode by replacing the normal toolbar with the selection bar. onBackPressed
     * and deleteSelectedFiles check whether rlFileOptions is visible to tell whether selection
     * mode is on.
     */
    private void setTheViews() {
        actionBar.setVisibility(View.GONE);
        rlFileOptions.setVisibility(View.VISIBLE);
    }


    /**
     * Leaves selection mode: restores the toolbar, hides the keyboard, clears the selected flag on
     * every row, and tells the adapter selection is off before refreshing it. It touches views
     * directly, so it must run on the main thread; setTheCount posts its call there.
     */
    private void clearTheSelection() {
        actionBar.setVisibility(View.VISIBLE);
        rlFileOptions.setVisibility(View.GONE);
        Helper.getInstance().closeKeyBoard(this, search_et);
        if (fileModelList != null && fileModelList.size() > 0) {
            for (int i = 0; i < fileModelList.size(); i++) {
                if (fileModelList.get(i).getSelected()) {
                    fileModelList.get(i).setSelected(false);
                }
            }
        }
        if (adapter != null) {
            adapter.setSelection(false);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Reads the folder passed as the "folder" extra and makes it the current folder, the title and
     * the first breadcrumb entry. Without extras, folderModel stays null and folderId stays 0.
     */
    private void getBundleData() {
        if (getIntent().getExtras() != null) {
            FolderModel folder = (FolderModel) getIntent().getSerializableExtra("folder");
            this.folderModel = folder;
            folderName = folderModel.getFolderName();
            tabModelList.add(folder);
            folderId = folderModel.getFolderId();
        }
    }

    /**
     * Applies the saved theme, inflates the layout, makes sure the upload service is running,
     * registers uiHandler, and then loads the folder.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        // setTheme must come before setContentView, because views take their theme when they are
        // inflated. A saved value of 1 selects the dark style.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.mydeck_folder_files);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(this);
        }

        // From Android O on, work is enqueued through MyDeckFileUploadsSeviceOreo; earlier
        // versions start MyDeckFileUploadsService. In both cases the service is started only when
        // it is not already running.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!Helper.getInstance().isMyServiceRunning(MyDeckFileUploadsSeviceOreo.class, MyDeckFolderFiles.this)) {
                MyDeckFileUploadsSeviceOreo.enqueueWork(MyDeckFolderFiles.this, new Intent());
            }
        } else {
            if (!Helper.getInstance().isMyServiceRunning(MyDeckFileUploadsService.class, MyDeckFolderFiles.this)) {
                Intent notifyIntent = new Intent(MyDeckFolderFiles.this, MyDeckFileUploadsService.class);
                startService(notifyIntent);
            }
        }


        // Registered before loading so that socket events, download updates and delete results
        // reach this screen. Nothing in this class clears the reference.
        HandlerHolder.mydeckFolderFiles = uiHandler;
        getBundleData();
        initViews();
    }

    /**
     * Discards both lists and reloads the current folder. It is called from uiHandler on the main
     * thread, where runOnUiThread runs its task immediately, so the lists are emptied before the
     * reload appends to them.
     */
    private void updateTheALLViews() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fileModelList != null && fileModelList.size() > 0) {
                    fileModelList.clear();
                }
                if(fileModelListOriginal!=null&&fileModelListOriginal.size()>0)
                {
                    fileModelListOriginal.clear();
                }
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });


        getTheFolderFiles(folderId, folderId);
    }

    /**
     * Updates the tags of the first file row whose file id matches the event; folder rows are
     * skipped even if their id matches. Type 1 appends the event's tags, and any other type
     * rereads the tags from the local table. Only fileModelList is changed.
     */
    private void updateTheFilerTagData(JSONObject tagObj, int type) {
        if (fileModelList != null && fileModelList.size() > 0) {
            if (tagObj != null) {
                for (int i = 0; i < fileModelList.size(); i++) {
                    if (fileModelList.get(i).getFileId() == tagObj.optInt("file_id") && !fileModelList.get(i).getIsFolder()) {

                        if (type == 1) {
                            String strFileTags = "";
                            if (fileModelList.get(i).getTags() != null && !fileModelList.get(i).getTags().trim().isEmpty()) {
                                strFileTags = fileModelList.get(i).getTags();
                            }

                            // The tag array is printed and stripped of brackets and quotes, so
                            // existing "work" plus ["a","b"] becomes "work,a,b".
                            fileModelList.get(i).setTags(strFileTags + "," + tagObj.optJSONArray("tags").toString().replace("[", "").replace("]", "").replace("\"", ""));

                        } else {
                            String strTags = conversationTable.getTheMyDeckFileTags(fileModelList.get(i).getFileId());
                            fileModelList.get(i).setTags(strTags);
                        }


                        // The notify is posted to the main looper, so this works whether or not
                        // the caller is already on the main thread.
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }


                            }
                        });

                        break;
                    }
                }

            }
        }
    }


    /**
     * Folder counterpart of updateTheFilerTagData. It matches the first folder row by folder id
     * and either appends the event's tags or rereads the folder's tags from the table.
     */
    private void updateTheFolderTagData(JSONObject tagObj, int type) {
        if (fileModelList != null && fileModelList.size() > 0) {
            if (tagObj != null) {
                for (int i = 0; i < fileModelList.size(); i++) {
                    if (fileModelList.get(i).getFolderId() == tagObj.optInt("folder_id") && fileModelList.get(i).getIsFolder()) {

                        if (type == 1) {
                            String strFileTags = "";
                            if (fileModelList.get(i).getTags() != null && !fileModelList.get(i).getTags().trim().isEmpty()) {
                                strFileTags = fileModelList.get(i).getTags();
                            }

                            fileModelList.get(i).setTags(strFileTags + "," + tagObj.optJSONArray("tags").toString().replace("[", "").replace("]", "").replace("\"", ""));

                        } else {
                            String strTags = conversationTable.getTheMyDeckFolderTag(fileModelList.get(i).getFolderId());
                            fileModelList.get(i).setTags(strTags);
                        }


                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }


                            }
                        });

                        break;
                    }
                }

            }
        }
    }

    /**
     * Adds one to the comment count of the first file row with the event's file id, one per event,
     * without reading the table.
     */
    private void updateTheFilerCommentData(JSONObject commentObj) {
        if (fileModelList != null && fileModelList.size() > 0) {
            if (commentObj != null) {
                for (int i = 0; i < fileModelList.size(); i++) {
                    if (fileModelList.get(i).getFileId() == commentObj.optInt("file_id") && !fileModelList.get(i).getIsFolder()) {

                        fileModelList.get(i).setNumberOfComments(fileModelList.get(i).getNumberOfComments() + 1);
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }


                            }
                        });

                        break;
                    }
                }

            }
        }
    }

    /**
     * Folder counterpart of updateTheFilerCommentData: adds one to the count of the first folder
     * row with the event's folder id.
     */
    private void updateTheFolderCommentData(JSONObject commentObj) {
        if (fileModelList != null && fileModelList.size() > 0) {
            if (commentObj != null) {


                for (int i = 0; i < fileModelList.size(); i++) {
                    if (fileModelList.get(i).getFolderId() == commentObj.optInt("folder_id") && fileModelList.get(i).getIsFolder()) {

                        fileModelList.get(i).setNumberOfComments(fileModelList.get(i).getNumberOfComments() + 1);
                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }


                            }
                        });

                        break;
                    }
                }

            }
        }
    }

    /**
     * Renames the first matching file row to the event's file_name and reloads its stored path
     * from the local table at the same time.
     */
    private void updateTheFilerName(JSONObject filenameObj) {
        try {
            if (fileModelList != null && fileModelList.size() > 0) {
                if (filenameObj != null) {


                    for (int i = 0; i < fileModelList.size(); i++) {
                        if (fileModelList.get(i).getFileId() == filenameObj.optInt("file_id") && !fileModelList.get(i).getIsFolder()) {

                            String filePath = conversationTable.getFilePath(filenameObj.optInt("file_id"));
                            fileModelList.get(i).setFileName(filenameObj.optString("file_name"));
                            fileModelList.get(i).setFilePath(filePath);

                            Handler handler = new Handler(getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }


                                }
                            });

                            break;
                        }
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renames a folder row. When no row matches, it renames any breadcrumb entry with that folder
     * id instead and rebuilds the crumb row. This covers renaming the open folder or one of its
     * ancestors, which are not rows of the list.
     */
    private void updateTheFolderName(JSONObject folderNameObj) {
        try {
            boolean isUpdated = false;
            if (fileModelList != null && fileModelList.size() > 0) {
                if (folderNameObj != null) {


                    for (int i = 0; i < fileModelList.size(); i++) {
                        if (fileModelList.get(i).getFolderId() == folderNameObj.optInt("folder_id") && fileModelList.get(i).getIsFolder()) {
                            isUpdated = true;
                            fileModelList.get(i).setFileName(folderNameObj.optString("folder_name"));


                            Handler handler = new Handler(getMainLooper());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {

                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                    }


                                }
                            });

                            break;
                        }
                    }

                }
            }

            if (!isUpdated) {
                if (tabModelList != null && tabModelList.size() > 0) {
                    for (int j = 0; j < tabModelList.size(); j++) {
                        if (tabModelList.get(j).getFolderId() == folderNameObj.optInt("folder_id")) {
                            tabModelList.get(j).setFolderName(folderNameObj.optString("folder_name"));
                            // addView runs once for each matching entry, and each call rebuilds
                            // the whole row.
                            addView();
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes each id in the event's file_id array from both lists, taking the first non-folder
     * row with that id in each. Ids are compared as strings, so numbers and numeric strings both
     * match: [7, "8"] removes files 7 and 8. Rows that are already gone are ignored.
     */
    private void removeTheFilerToList(JSONObject removeFile) {
        try {
            JSONArray fileArray = removeFile.optJSONArray("file_id");
            if (fileArray != null && fileArray.length() > 0) {
                for (int k = 0; k < fileArray.length(); k++) {
                    String fileId = fileArray.get(k).toString();
                    for (int m = 0; m < fileModelListOriginal.size(); m++) {
                        if (fileModelListOriginal.get(m) != null && String.valueOf(fileModelListOriginal.get(m).getFileId()).equals(fileId.trim()) && !fileModelListOriginal.get(m).getIsFolder()) {
                            fileModelListOriginal.remove(m);
                            break;
                        }
                    }
                    if (fileModelList != null && fileModelList.size() > 0) {
                        for (int n = 0; n < fileModelList.size(); n++) {
                            if (fileModelList.get(n) != null) {
                                if (String.valueOf(fileModelList.get(n).getFileId()).equals(fileId.trim()) && !fileModelList.get(n).getIsFolder()) {
                                    fileModelList.remove(n);

                                    Handler handler = new Handler(getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }

                                        }
                                    });

                                    break;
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

    /**
     * If any root_folder_id equals the open folder, the activity finishes without touching the
     * lists. Otherwise each id in folder_id removes the first folder row with that id from both
     * lists.
     */
    private void removeTheFolderToList(JSONObject removeFolder) {
        try {
            JSONArray fileArray = removeFolder.optJSONArray("folder_id");
            JSONArray rootFolderArray = removeFolder.optJSONArray("root_folder_id");
            if (rootFolderArray != null && rootFolderArray.length() > 0) {
                if (checkAndDeleteTheFolder(rootFolderArray)) {
                    finish();
                    return;
                }
            }


            if (fileArray != null && fileArray.length() > 0) {
                for (int k = 0; k < fileArray.length(); k++) {
                    String fileId = fileArray.get(k).toString();
                    for (int m = 0; m < fileModelListOriginal.size(); m++) {
                        if (fileModelListOriginal.get(m) != null && String.valueOf(fileModelListOriginal.get(m).getFolderId()).equals(fileId.trim()) && fileModelListOriginal.get(m).getIsFolder()) {
                            fileModelListOriginal.remove(m);
                            break;
                        }
                    }

                    if (fileModelList != null && fileModelList.size() > 0) {
                        for (int n = 0; n < fileModelList.size(); n++) {
                            if (fileModelList.get(n) != null) {
                                if (String.valueOf(fileModelList.get(n).getFolderId()).equals(fileId.trim()) && fileModelList.get(n).getIsFolder()) {
                                    fileModelList.remove(n);

                                    Handler handler = new Handler(getMainLooper());
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {

                                            if (adapter != null) {
                                                adapter.notifyDataSetChanged();
                                            }

                                        }
                                    });

                                    break;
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


    /**
     * Returns true when any entry of the array, printed and trimmed, equals the current folder id
     * as a string. An unreadable entry ends the scan and returns false.
     */
    private boolean checkAndDeleteTheFolder(JSONArray rootFolderArray) {
        try {
            for (int j = 0; j < rootFolderArray.length(); j++) {
                String rootFolderId = rootFolderArray.get(j).toString().trim();
                if (rootFolderId.equals(String.valueOf(folderModel.getFolderId()))) {
                    return true;
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


        return false;
    }

    /**
     * Applies an upload event, ignoring it unless its folder_id or parent_folder_id is the open
     * folder. With rows loaded, an event that created folders triggers a full reload. A file added
     * to a child folder grows that folder row's size and file count in both lists. A file added to
     * the open folder, or one with parent_folder_id 0, is read from the table and placed first in
     * both lists. With no rows loaded, the folder is simply reloaded.
     */
    private void addTheFileToList(JSONObject addFile) {
        if (addFile.optInt("folder_id") == folderId || addFile.optInt("parent_folder_id") == folderId) {


            // Holds only for a non-empty list; an empty list takes the reload at the end.
            if (fileModelList != null && (fileModelList == null || fileModelList.size() != 0)) {


                // An event with a non-empty new_folders array empties both lists and reloads the
                // folder instead of patching rows.
                if (addFile.optJSONArray("new_folders") != null && addFile.optJSONArray("new_folders").length() > 0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fileModelList != null && fileModelList.size() > 0) {
                                fileModelList.clear();
                            }

                            if (fileModelListOriginal != null && fileModelListOriginal.size() > 0) {
                                fileModelListOriginal.clear();
                            }

                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    });
                    getTheFolderFiles(folderId, folderId);
                } else {
                    if (addFile.optInt("parent_folder_id") == folderId) {
                        for (int i = 0; i < fileModelList.size(); i++) {
                            if (fileModelList.get(i).getIsFolder() && fileModelList.get(i).getFolderId() == addFile.optInt("folder_id")) {
                                // Example: with open folder 12, an event with folder_id 30,
                                // parent_folder_id 12 and file_size 2048 adds 2048 to row 30's
                                // size and one to its file count.
                                fileModelList.get(i).setFileSize(fileModelList.get(i).getFileSize() + addFile.optDouble("file_size"));
                                fileModelList.get(i).setNumberOfFiles(fileModelList.get(i).getNumberOfFiles() + 1);
                                if (addFile.optJSONArray("new_folders") != null && addFile.optJSONArray("new_folders").length() > 0) {
                                    fileModelList.get(i).setNumberOfFolders(fileModelList.get(i).getNumberOfFolders() + addFile.optJSONArray("new_folders").length());
                                }


                                fileModelList.set(i, fileModelList.get(i));
                                final int finalI = i;
                                Handler handler = new Handler(getMainLooper());
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (adapter != null) {
                                            if (finalI >= 0) {
                                                if (fileModelList.size() > 0) {
                                                    // Only the changed row is redrawn, with the row
                                                    // passed as the payload.
                                                    adapter.notifyItemChanged(finalI, fileModelList.get(finalI));
                                                }

                                            }

                                        }


                                    }
                                });
                                break;
                            }
                        }
                        // The same counters are updated in the unfiltered copy, which is searched
                        // separately because it may hold the row at a different index.
                        for (int i = 0; i < fileModelListOriginal.size(); i++) {
                            if (fileModelListOriginal.get(i).getIsFolder() && fileModelListOriginal.get(i).getFolderId() == addFile.optInt("folder_id")) {
                                fileModelListOriginal.get(i).setFileSize(fileModelListOriginal.get(i).getFileSize() + addFile.optDouble("file_size"));
                                fileModelListOriginal.get(i).setNumberOfFiles(fileModelListOriginal.get(i).getNumberOfFiles() + 1);
                                if (addFile.optJSONArray("new_folders") != null && addFile.optJSONArray("new_folders").length() > 0) {
                                    fileModelListOriginal.get(i).setNumberOfFolders(fileModelListOriginal.get(i).getNumberOfFolders() + addFile.optJSONArray("new_folders").length());
                                }


                                fileModelListOriginal.set(i, fileModelListOriginal.get(i));

                                break;
                            }
                        }
                    } else if (addFile.optInt("parent_folder_id") == 0 || addFile.optInt("folder_id") == folderId) {


                        // The event carries only ids, so the row is built from the table and the
                        // upload must already be stored there. If it is not, nothing is added, but
                        // the adapter is still refreshed.
                        FileModel model = conversationTable.getTheFile(addFile.optInt("file_id"), addFile.optInt("folder_id"));
                        if (model != null) {
                            if (fileModelList == null) {
                                fileModelList = new ArrayList<>();
                            }

                            if (fileModelListOriginal == null) {
                                fileModelListOriginal = new ArrayList<>();
                            }


                            fileModelList.add(0, model);
                            // The same model object goes into both lists, so later changes to it
                            // appear in both.
                            fileModelListOriginal.add(0, model);

                        }

                        Handler handler = new Handler(getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {

                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        });

                    }
                }

            } else {
                getTheFolderFiles(folderId, folderId);
            }
        }
    }

    /**
     * Adds a newly created sub-folder when its parent is the open folder, placing it first in both
     * lists. The row is built from the event alone: it starts not downloaded, uses the new folder
     * id as both file id and folder id, stores the parent id as descendant, and converts the
     * creation time with localDateToIndiaDate. With no rows loaded, the folder is reloaded from
     * the table instead.
     */
    private void addTheFolderToList(JSONObject addFolder) {
        if (addFolder.optInt("parent_folder_id") == folderId) {


            if (fileModelList != null && (fileModelList == null || fileModelList.size() != 0)) {


                FileModel fileModel = new FileModel();
                fileModel.setDownloaded(false);
                fileModel.setIsFolder(true);
                fileModel.setFolderType(addFolder.optInt("folder_type"));
                fileModel.setFileId(addFolder.optInt("folder_id"));
                fileModel.setFolderId(addFolder.optInt("folder_id"));
                fileModel.setDescendant(addFolder.optString("parent_folder_id"));
                fileModel.setFileName(addFolder.optString("folder_name"));
                fileModel.setCreatedAt(Helper.getInstance().localDateToIndiaDate(addFolder.optString("folder_created_at")));
                if (fileModelList == null) {
                    fileModelList = new ArrayList<>();
                }

                if (fileModelListOriginal == null) {
                    fileModelListOriginal = new ArrayList<>();
                }

                fileModelList.add(0, fileModel);
                fileModelListOriginal.add(0, fileModel);
                Handler handler = new Handler(getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }


                    }
                });
            } else {
                getTheFolderFiles(folderId, folderId);
            }
        }
    }

    /**
     * Applies a download update to the row whose folder id (when isFolder is true) or file id
     * equals message_id. Every row, matched or not, is then copied into fileModelListOriginal by
     * id and redrawn. The last non-empty message is shown once as a toast. Example: type 4 with
     * message_id 42 and progress "35" sets file 42's progress to "35".
     */
    private void updateTheListItem(JSONObject msg, int type) {
        if (fileModelList != null && fileModelList.size() > 0) {
            String message = "";
            for (int i = 0; i < fileModelList.size(); i++) {
                if (msg.optBoolean("isFolder")) {
                    if (fileModelList.get(i) != null && fileModelList.get(i).getFolderId() == msg.optInt("message_id")) {
                        switch (type) {
                            case 0:
                                fileModelList.get(i).setDownloaded(false);
                                fileModelList.get(i).setProgress(null);
                                message = msg.optString("message");
                                break;
                            case 1:
                                fileModelList.get(i).setFilePath(msg.optString("path"));
                                fileModelList.get(i).setDownloaded(true);
                                break;
                            case 4:
                                fileModelList.get(i).setProgress(msg.optString("progress"));
                                break;
                            case 5:
                                fileModelList.get(i).setDownloaded(false);
                                fileModelList.get(i).setProgress(null);
                                message = msg.optString("message");

                                break;
                        }
                    }
                } else {
                    if (fileModelList.get(i) != null && fileModelList.get(i).getFileId() == msg.optInt("message_id")) {
                        switch (type) {
                            case 0:
                                fileModelList.get(i).setDownloaded(false);
                                fileModelList.get(i).setProgress(null);
                                message = msg.optString("message");
                                break;
                            case 1:
                                fileModelList.get(i).setFilePath(msg.optString("path"));
                                fileModelList.get(i).setDownloaded(true);
                                break;
                            case 4:
                                fileModelList.get(i).setProgress(msg.optString("progress"));
                                break;
                            case 5:
                                fileModelList.get(i).setDownloaded(false);
                                fileModelList.get(i).setProgress(null);
                                message = msg.optString("message");

                                break;
                        }
                    }
                }


                FileModel fileModel = fileModelList.get(i);
                fileModelList.set(i, fileModelList.get(i));


                // Folder rows are matched on the folder id, and file rows on the file id.
                if (fileModelListOriginal != null && fileModelListOriginal.size() > 0) {
                    for (int k = 0; k < fileModelListOriginal.size(); k++) {
                        if (fileModel.getIsFolder() && fileModelListOriginal.get(k).getIsFolder() && fileModel.getFolderId() == fileModelListOriginal.get(k).getFolderId()) {
                            fileModelListOriginal.set(k, fileModel);
                            break;
                        } else if (!fileModel.getIsFolder() && !fileModelListOriginal.get(k).getIsFolder() && fileModel.getFileId() == fileModelListOriginal.get(k).getFileId()) {
                            fileModelListOriginal.set(k, fileModel);
                            break;
                        }
                    }
                }


                // Each pass of the loop posts its own redraw for index i.
                final int finalI = i;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (adapter != null) {
                            if (finalI >= 0) {
                                adapter.notifyItemChanged(finalI, fileModelList.get(finalI));
                            }

                        }
                    }
                });


            }

            if (message != null && !message.trim().isEmpty()) {
                showToast(message);
            }


        }
    }

    /**
     * Resets the first row whose file id equals fileId to not downloaded with no progress, redraws
     * it and shows message. fileId must be numeric, because Integer.parseInt throws otherwise. The
     * toast is shown even when no row matches.
     */
    private void updateTheListItem(String fileId, String message) {
        if (fileModelList != null && fileModelList.size() > 0) {
            for (int i = 0; i < fileModelList.size(); i++) {
                if (fileModelList.get(i).getFileId() == Integer.parseInt(fileId)) {
                    fileModelList.get(i).setDownloaded(false);
                    fileModelList.get(i).setProgress(null);
                    fileModelList.set(i, fileModelList.get(i));
                    final int finalI = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (adapter != null) {
                                if (finalI >= 0) {
                                    adapter.notifyItemChanged(finalI, fileModelList.get(finalI));
                                }

                            }
                        }
                    });
                    break;
                }
            }
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                ToastUtil.getInstance().showToast(MyDeckFolderFiles.this, message);
            }
        });
    }

    /**
     * Single dispatcher for the toolbar and selection-bar buttons wired in initViews.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // The toolbar's back button goes through onBackPressed with topActionBar false, so it
            // first walks up the breadcrumb.
            case R.id.actionBack:
                topActionBar = false;
                onBackPressed();
                break;

            // The search button toggles the panel; closing it resets the filters and restores the
            // unfiltered rows.
            case R.id.actionSearch:
                if (rl_searchView != null && rl_searchView.getVisibility() != View.VISIBLE) {
                    rl_searchView.setVisibility(View.VISIBLE);
                } else {
                    rl_searchView.setVisibility(View.GONE);
                    clearTheSearch(false);
                }


                break;

            // Clearing the search empties the text, which also fires the text watcher, then closes
            // the panel and restores the rows.
            case R.id.clearSearch:
                search_et.getText().clear();
                rl_searchView.setVisibility(View.GONE);
                clearTheSearch(false);
                break;

            case R.id.actionAddMore:
                openTheOptions(view);
                break;

            case R.id.ibCloseSelection:
                clearTheSelection();
                break;

            // Both delete buttons act on the current selection, so no model is passed;
            // actionDeleteFromServer also deletes on the server.
            case R.id.actionDelete:
                confirmationDilaog(null, true, false);
                break;

            case R.id.actionDeleteFromServer:
                confirmationDilaog(null, true, true);
                break;

            case R.id.actionUpload:
                openTheUploadOptions(view);
                break;

            // downloadTheSelectedFiles reads the selection synchronously before any thread starts,
            // so the selection can be cleared right afterwards.
            case R.id.actionDownload:
                if (Helper.getConnectivityStatus(MyDeckFolderFiles.this)) {
                    downloadTheSelectedFiles();
                    clearTheSelection();
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
                break;

            case R.id.actionShare:
                if (AppSocket.FILE_SHARING_IS_ENABLED) {
                    shareTheSelectedFiles();
                } else {
                    showToast(getString(R.string.External_sharing_is_disable));
                }

                break;

            // Opening advanced search switches its icon to the active state; clearTheSearch
            // switches it back.
            case R.id.advanced_search_image:
                openTheAdvanceSearch();
                break;
        }
    }

    /**
     * Counts the selected rows that are not yet downloaded. If there are more than one, they are
     * fetched as a single archive, with folder ids and file ids sent separately and the open
     * folder as parent; a single row goes through downloadTheFile. Selected rows already
     * downloaded are skipped. Example: three selected rows, two of them not downloaded, give a
     * count of 2 and one archive request.
     */
    private void downloadTheSelectedFiles() {
        int processFile = 0;
        for (int i = 0; i < fileModelList.size(); i++) {
            if (fileModelList.get(i).getSelected()) {
                if (!fileModelList.get(i).isDownloaded()) {
                    processFile += 1;
                }
            }
        }

        if (processFile > 1) {
            try {
                JSONArray fileArray = new JSONArray();
                JSONArray folderArray = new JSONArray();
                for (int i = 0; i < fileModelList.size(); i++) {
                    if (fileModelList.get(i).getSelected()) {
                        if (!fileModelList.get(i).isDownloaded()) {
                            if (fileModelList.get(i).getIsFolder()) {
                                folderArray.put(fileModelList.get(i).getFolderId());
                            } else {
                                fileArray.put(fileModelList.get(i).getFileId());
                            }

                        }
                    }
                }

                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("folder_id", folderArray);
                            jsonObject.put("file_id", fileArray);
                            jsonObject.put("user_id", AppSocket.loginUserID);
                            jsonObject.put("parent_folder_id", folderId);
                            JSONObject response = ApiHelper.getInstance().requestServer(MyDeckFolderFiles.this, jsonObject, Api.ApiMyDeckArchive());
                            getTheResponceFromArchive(response, folderArray, fileArray, folderId, folderModel);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // processFile is 0 or 1 here, so at most one row is downloaded.
            for (int i = 0; i < fileModelList.size(); i++) {
                if (fileModelList.get(i).getSelected()) {
                    if (!fileModelList.get(i).isDownloaded()) {
                        downloadTheFile(fileModelList.get(i));
                    }
                }
            }
        }

    }

    /**
     * Shares the selected rows with share type 0. If any selected row is not downloaded, the whole
     * share is abandoned with a toast.
     */
    private void shareTheSelectedFiles() {
        JSONArray filePaths = new JSONArray();
        JSONArray fileIds = new JSONArray();
        for (int i = 0; i < fileModelList.size(); i++) {
            if (fileModelList.get(i).getSelected()) {
                if (!fileModelList.get(i).isDownloaded()) {
                    showToast(getString(R.string.Download_the_file));
                    return;
                } else {
                    fileIds.put(fileModelList.get(i).getFileId());
                    filePaths.put(fileModelList.get(i).getFilePath());
                }
            }
        }

        shareTheFiles(filePaths, 0, fileIds);
    }

    /**
     * Reuses the options sheet with only its share rows. The share-options group is shown, the
     * view, info, download and delete rows and their dividers are hidden, and the share icons are
     * made invisible. Each row collects the selected rows as shareTheSelectedFiles does, and
     * rlShareToTMView, rlShareToOtherView and rlShareToMyDeckView pass share types 0, 2 and 1.
     * rlShareToOtherView also checks the global file-sharing flag.
     */
    private void showOptionsForSharing() {
        try {
            dialog = new BottomSheetDialog(this);
            LayoutInflater inflater = (LayoutInflater) this.getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);
            View contentView = inflater.inflate(R.layout.fileoptions_layout, null);
            dialog.setContentView(contentView);
            View parentView = (View) contentView.getParent();
            parentView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialogInterface) {

                    mBehavior.setPeekHeight(contentView.getHeight());
                }
            });

            RelativeLayout shareOptionsRL = dialog.findViewById(R.id.rlShareOptions);

            RelativeLayout rlView = dialog.findViewById(R.id.rlView);
            RelativeLayout rlInfoView = dialog.findViewById(R.id.rlInfoView);
            RelativeLayout rlDownloadView = dialog.findViewById(R.id.rlDownloadView);
            RelativeLayout rlDeleteView = dialog.findViewById(R.id.rlDeleteView);

            RelativeLayout rlShareToTMView = dialog.findViewById(R.id.rlShareToTMView);
            RelativeLayout rlShareToMyDeckView = dialog.findViewById(R.id.rlShareToMyDeckView);
            RelativeLayout rlShareToOtherView = dialog.findViewById(R.id.rlShareToOtherView);

            View viewDownload = dialog.findViewById(R.id.viewDownload);
            View viewView = dialog.findViewById(R.id.viewView);
            View viewInfo = dialog.findViewById(R.id.viewInfo);
            View viewDelete = dialog.findViewById(R.id.viewDelete);

            ImageView shareToTMViewImage = dialog.findViewById(R.id.shareToTMView);
            ImageView shareToMyDeckViewImage = dialog.findViewById(R.id.ShareToMyDeckView);
            ImageView shareToOtherViewImage = dialog.findViewById(R.id.ShareToOtherView);

            shareToOtherViewImage.setVisibility(View.INVISIBLE);
            shareToMyDeckViewImage.setVisibility(View.INVISIBLE);
            shareToTMViewImage.setVisibility(View.INVISIBLE);

            shareOptionsRL.setVisibility(View.VISIBLE);

            rlView.setVisibility(View.GONE);
            rlInfoView.setVisibility(View.GONE);
            rlDownloadView.setVisibility(View.GONE);
            rlDeleteView.setVisibility(View.GONE);
            viewDownload.setVisibility(View.GONE);
            viewView.setVisibility(View.GONE);
            viewInfo.setVisibility(View.GONE);
            viewDelete.setVisibility(View.GONE);

            rlShareToTMView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    JSONArray filePaths = new JSONArray();
                    JSONArray fileIds = new JSONArray();
                    for (int i = 0; i < fileModelList.size(); i++) {
                        if (fileModelList.get(i).getSelected()) {
                            if (!fileModelList.get(i).isDownloaded()) {
                                showToast(getString(R.string.Download_the_file));
                                return;
                            } else {
                                fileIds.put(fileModelList.get(i).getFileId());
                                filePaths.put(fileModelList.get(i).getFilePath());
                            }
                        }
                    }
                    shareTheFiles(filePaths, 0, fileIds);
                }
            });

            rlShareToOtherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    if (AppSocket.FILE_SHARING_IS_ENABLED) {
                        JSONArray filePaths = new JSONArray();
                        JSONArray fileIds = new JSONArray();
                        for (int i = 0; i < fileModelList.size(); i++) {
                            if (fileModelList.get(i).getSelected()) {
                                if (!fileModelList.get(i).isDownloaded()) {
                                    showToast(getString(R.string.Download_the_file));
                                    return;
                                } else {
                                    fileIds.put(fileModelList.get(i).getFileId());
                                    filePaths.put(fileModelList.get(i).getFilePath());
                                }
                            }
                        }
                        shareTheFiles(filePaths, 2, fileIds);
                    } else {
                        showToast(getString(R.string.External_sharing_is_disable));
                    }

                }
            });

            rlShareToMyDeckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();

                    JSONArray filePaths = new JSONArray();
                    JSONArray fileIds = new JSONArray();
                    for (int i = 0; i < fileModelList.size(); i++) {
                        if (fileModelList.get(i).getSelected()) {
                            if (!fileModelList.get(i).isDownloaded()) {
                                showToast(getString(R.string.Download_the_file));
                                return;
                            } else {
                                fileIds.put(fileModelList.get(i).getFileId());
                                filePaths.put(fileModelList.get(i).getFilePath());
                            }
                        }
                    }
                    shareTheFiles(filePaths, 1, fileIds);
                }
            });

            dialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hands the paths and ids to Navigation and leaves selection mode.
     */
    private void shareTheFiles(JSONArray filepath, int isShare, JSONArray multipleFileids) {
        Navigation.getInstance().shareTheMultipleMyDeckFile(this, filepath, isShare, multipleFileids);
        clearTheSelection();
    }

    /**
     * Resets every advanced-search filter and the search icon, hides the no-data view and empties
     * the visible list. With isApply false the unfiltered copy is restored; with true the folder
     * is reloaded from the table.
     */
    private void clearTheSearch(boolean isApply) {
        fromDate = "";
        toDate = "";
        selectedPosition = -1;
        isCustomSelected = false;
        sentChecked = false;
        receivedChecked = false;
        filetag = "";
        filetype = "";
        rlNodata.setVisibility(View.GONE);
        if (search_et != null) {
            Helper.getInstance().closeKeyBoard(this, search_et);
        }

        advanced_search_image.setImageResource(R.drawable.advance_search);

        // When called from onClick this already runs on the main thread, so the task runs
        // immediately and the clear below finds the list empty.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fileModelList != null && fileModelList.size() > 0) {
                    fileModelList.clear();
                }

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        });

        if (fileModelList != null && fileModelList.size() > 0) {
            fileModelList.clear();
        }

        // fileModelListOriginal is left unchanged, so closing a search brings back exactly the
        // rows from before it.
        if (!isApply) {
            fileModelList.addAll(fileModelListOriginal);
            setTheList(fileModelList);
        } else {
            getTheFolderFiles(folderModel.getFolderId(), folderModel.getFolderId());
        }

    }

    /**
     * Creates the adapter if there is none and the list is non-empty, otherwise notifies it, and
     * then closes the progress dialog. An empty list leaves the adapter alone.
     */
    private void setTheList(List<FileModel> galleryList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (galleryList != null && galleryList.size() > 0) {
                    if (adapter == null) {
                        adapter = new MyDeckFolderFilesAdapter(MyDeckFolderFiles.this, galleryList, 0, adapterHandler);
                        rvFilesList.setAdapter(adapter);
                    } else {
                        adapter.notifyDataSetChanged();
                    }

                }
                Helper.getInstance().closeProgress(MyDeckFolderFiles.this);
            }
        });
    }


    /**
     * Back presses are handled in this order. First, a full-screen conference, call preview or
     * call view is sent message 101 and the screen closes. Next, selection mode is left. Then the
     * breadcrumb is walked up one level, and only at the first crumb does the screen close.
     */
    @Override
    public void onBackPressed() {

        // The conference case also requires that no video, screen or audio preview is open and
        // that the conference service is running with its handler set.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview) {
            if (HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
                super.onBackPressed();
                topActionBar = false;
                return;
            }

        }

        if (Helper.iscallPreview && Helper.isFullScreen) {
            if (HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
                super.onBackPressed();
                topActionBar = false;
                return;
            }

        }

        if (Helper.isInCall && Helper.isFullScreen) {
            if (HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
                super.onBackPressed();
                topActionBar = false;
                return;
            }

        }


        // Selection mode comes before walking the breadcrumb, so the first back press only clears
        // the selection.
        if (rlFileOptions != null) {
            if (rlFileOptions.getVisibility() == View.VISIBLE) {
                clearTheSelection();
                topActionBar = false;
                return;
            }
        }


        if (topActionBar) {
            topActionBar = false;
            super.onBackPressed();
        } else {
            // Example: with breadcrumb [A (tab 1), B (tab 2), C (tab 3)], crumb 3 and entry C are
            // removed. Reversing then puts B first, so it becomes current and is loaded, and the
            // second reverse restores the order [A, B].
            if (tabModelList != null && tabModelList.size() > 1) {
                if (fileModelList != null && fileModelList.size() > 0) {
                    fileModelList.clear();
                }

                if (fileModelListOriginal != null && fileModelListOriginal.size() > 0) {
                    fileModelListOriginal.clear();
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                });

                removeTheViews(tabModelList.get(tabModelList.size() - 2).getTabId());
                Collections.reverse(tabModelList);
                if (tabModelList.size() > 0) {
                    folderModel = tabModelList.get(0);
                    getTheFolderFiles(tabModelList.get(0).getFolderId(), tabModelList.get(0).getFolderId());
                }
                Collections.reverse(tabModelList);
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Offers camera or gallery as the media source once storage permission is held; otherwise the
     * permission is requested on API 23 and later. The camera needs its own permission and is
     * refused during a call. Before the camera launches, an empty MediaStore image entry is
     * inserted and its URI kept in selectedFileuri so onActivityResult can find the photo.
     */
    public void showMediaOptions() {

        if (Helper.getInstance().checkStoragePermissions(this)) {

            try {

                BottomSheetDialog dialog = new BottomSheetDialog(this);
                LayoutInflater inflater = (LayoutInflater) getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                View contentView = inflater.inflate(R.layout.option_dialog, null);
                dialog.setContentView(contentView);
                View parentView = (View) contentView.getParent();
                parentView.setBackground(ContextCompat.getDrawable(this, R.drawable.shadow_curved_popup));
                BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {

                        mBehavior.setPeekHeight(contentView.getHeight());
                    }
                });

                TextView pic_camera = dialog.findViewById(R.id.pic_camera);
                TextView pic_gallary = dialog.findViewById(R.id.pic_gallary);
                TextView remove__photo = dialog.findViewById(R.id.remove__photo);
                remove__photo.setVisibility(View.GONE);
                pic_camera.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Helper.getInstance().checkCameraPermissions(MyDeckFolderFiles.this)) {
                            if (!Helper.isInCall) {
                                dialog.dismiss();
                                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                                ContentValues values = new ContentValues();
                                values.put(MediaStore.Images.Media.TITLE, "New Picture");
                                values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                                // The camera writes into this URI, which is passed as
                                // EXTRA_OUTPUT.
                                selectedFileuri = getContentResolver().insert(
                                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                                startActivityForResult(cameraIntent, Values.MyActionsRequestCode.OPEN_CAMERA);
                            } else {
                                dialog.dismiss();
                                ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Not_allowed_to_access_this_resource));
                            }
                        } else {
                            // If the permission is granted, onRequestPermissionsResult opens the
                            // camera.
                            if (Build.VERSION.SDK_INT >= 23) {
                                requestPermissions(Values.Permissions.CAMERA_PERMISSIONS_LIST, Values.Permissions.CAMERA_PERMISSION);
                            }
                            dialog.dismiss();
                        }


                    }
                });

                pic_gallary.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();

                        if (Helper.getInstance().checkStoragePermissions(MyDeckFolderFiles.this)) {


                            picImgFile();
                        } else {
                            if (Build.VERSION.SDK_INT >= 23) {
                                requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                            }

                        }
                    }
                });
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
            }
        }

    }

    /**
     * Opens a system chooser for pictures and video with request code 1, which onActivityResult
     * handles like a picked file.
     */
    public void picImgFile() {


        try {

            Intent intent = new Intent();
            intent.setType("image/* video/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }


    /**
     * Shows the upload popup below the given view. Picking a file, picking a folder and creating a
     * folder each require connectivity and a connected socket; the media row goes straight to
     * showMediaOptions.
     */
    private void openTheUploadOptions(View view) {
        if (uploadWindow != null && uploadWindow.isShowing()) {
            uploadWindow.dismiss();
        }
        uploadWindow = new PopupWindow(MyDeckFolderFiles.this);
        View customView = getLayoutInflater().inflate(R.layout.popup_upload, null);
        uploadWindow.setContentView(customView);
        uploadWindow.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        uploadWindow.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        uploadWindow.setOutsideTouchable(true);
        uploadWindow.setFocusable(true);
        // A background drawable is set so that touches outside the popup, enabled just above,
        // dismiss it.
        uploadWindow.setBackgroundDrawable(new BitmapDrawable());
        uploadWindow.showAsDropDown(view);
        RelativeLayout rlUploadMedia = customView.findViewById(R.id.actionUploadMedia);
        RelativeLayout rlUploadFile = customView.findViewById(R.id.actionUploadFile);
        RelativeLayout rlUploadFolder = customView.findViewById(R.id.actionUploadFolder);
        RelativeLayout rlCreateFolder = customView.findViewById(R.id.actionCreateFolder);

        rlUploadMedia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadWindow.dismiss();
                showMediaOptions();
            }
        });

        rlUploadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadWindow.dismiss();

                if (Helper.getConnectivityStatus(MyDeckFolderFiles.this) && AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                    picFiles();
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }


            }
        });

        rlUploadFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadWindow.dismiss();
                if (Helper.getConnectivityStatus(MyDeckFolderFiles.this) && AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                    pickFolders();
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            }
        });

        rlCreateFolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadWindow.dismiss();
                if (Helper.getConnectivityStatus(MyDeckFolderFiles.this) && AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                    createFolder();
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }

            }
        });

    }


    /**
     * Reads the default display's metrics. createFolder uses the width to size its dialog to 90
     * percent, for example 972 pixels on a 1080-pixel-wide screen.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }


    /**
     * Shows the name dialog for a new sub-folder. Done checks connectivity again and only then
     * closes the dialog and sends the request, so an offline tap keeps the dialog open and shows a
     * toast. On dismissal the keyboard is closed and message 1124 is posted to the main activity's
     * handler if that handler exists.
     */
    private void createFolder() {

        newFolderdialog = new Dialog(this);
        newFolderdialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        newFolderdialog.setContentView(R.layout.dialog_filename_edit);
        newFolderdialog.getWindow().getAttributes().width = (int) (getDeviceMetrics(this).widthPixels * 0.9);
        newFoldeName = (EditText) newFolderdialog.findViewById(R.id.newGroupName);
        TextView cancel = (TextView) newFolderdialog.findViewById(R.id.tvCancel);
        TextView tvLable = (TextView) newFolderdialog.findViewById(R.id.tvLable);

        if (Theme.PRESENT_THEME == 2) {
            tvLable.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryLight));
        } else {
            tvLable.setBackgroundColor(ContextCompat.getColor(this, R.color.five_dark_blue));
        }


        TextView done = (TextView) newFolderdialog.findViewById(R.id.tvDone);
        tvLable.setText(getString(R.string.Create_Folder));
        newFoldeName.setHint(getString(R.string.New_Folder));
        // The soft keyboard is forced open because the name field takes focus as soon as the
        // dialog appears.
        newFoldeName.requestFocus();
        if (newFoldeName != null) {
            if (newFoldeName.isFocusable()) {
                newFolderdialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        }
        newFolderdialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(MyDeckFolderFiles.this, view);
                newFolderdialog.dismiss();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(MyDeckFolderFiles.this, view);
                if (Helper.getConnectivityStatus(MyDeckFolderFiles.this) && AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                    newFolderdialog.dismiss();
                    createNewFolder(newFoldeName.getText().toString());
                } else {
                    ToastUtil.getInstance().showToast(MyDeckFolderFiles.this, getString(R.string.Check_network_connection));
                }

            }
        });
        newFolderdialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogCreateGroup) {

                Helper.getInstance().closeKeyBoard(MyDeckFolderFiles.this, newFoldeName);

                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(1124).sendToTarget();
                }

            }
        });
        newFolderdialog.show();

    }

    /**
     * Rejects a blank name, or the literal text "null", with a toast. It then asks the server over
     * the socket to create the folder under the open folder's descendant id. A successful
     * acknowledgement is marked downloaded, stored in the local table and added to the list
     * through addTheFolderToList. An unsuccessful one changes nothing, and a null one shows a
     * toast.
     */
    private void createNewFolder(String folderName) {


        if (folderName != null && !folderName.trim().isEmpty() && !folderName.trim().equals("null")) {
            if (folderName != null && !folderName.trim().isEmpty() && folderName.trim().length() > 0) {
                try {
                    if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                        JSONObject data = new JSONObject();
                        data.put("folder_name", folderName);
                        data.put("descendant_folder_id", folderModel.getFolderDescendant());
                        // The acknowledgement runs on the socket's thread; addTheFolderToList
                        // changes the lists there and posts the redraw to the main looper.
                        AppSocket.mSocket.emit("mydeck_create_sub_folder", data, new Ack() {
                            @Override
                            public void call(Object... args) {
                                if (args != null) {
                                    JSONObject jsonObject = (JSONObject) args[0];
                                    if (jsonObject != null) {
                                        if (jsonObject.optBoolean("success")) {
                                            if (conversationTable == null) {
                                                conversationTable = ConversationTable.getInstance(MyDeckFolderFiles.this);
                                            }
                                            try {
                                                // is_downloaded is set to 1 before storing, so the
                                                // table records the new folder as downloaded.
                                                jsonObject.put("is_downloaded", 1);
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            conversationTable.createDirectory(jsonObject);
                                            addTheFolderToList(jsonObject);
                                        }
                                    } else {
                                        showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                    }


                                } else {
                                    showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
                                }
                            }
                        });
                    } else {
                        showToast(getString(R.string.Check_network_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } else {
            showToast("Enter folder name");
        }

    }


    /**
     * Posts the toast to the main thread, so socket acknowledgements and worker threads can call
     * it.
     */
    private void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    ToastUtil.getInstance().showToast(MyDeckFolderFiles.this, message);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Lets the user pick a file of any type, with the result arriving under PICKFILE_REQUEST_CODE.
     * Without storage permission, the permission is requested instead, and a later grant opens
     * picImgFile rather than this picker.
     */
    private void picFiles() {
        if (Helper.getInstance().checkStoragePermissions(MyDeckFolderFiles.this)) {

            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("*/*");
            startActivityForResult(intent, PICKFILE_REQUEST_CODE);

        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
            }
        }


    }


    /**
     * Asks for a document tree, with read permission granted on the returned URI; the result
     * arrives under PICKFOLDER_REQUEST_CODE.
     */
    private void pickFolders() {
        if (Helper.getInstance().checkStoragePermissions(MyDeckFolderFiles.this)) {

            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            startActivityForResult(Intent.createChooser(intent, "Choose directory"), PICKFOLDER_REQUEST_CODE);

        } else {
            if (Build.VERSION.SDK_INT >= 23) {
                requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
            }
        }
    }

    /**
     * Returns the DATA column of the first row for uri, or the URI's own path when the resolver
     * returns no cursor.
     */
    private String getRealPathFromURI(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor == null) {
            return uri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(idx);
            cursor.close();
            return path;
        }
    }

    /**
     * Each upload source copies the chosen file into a local folder tree that mirrors the open
     * folder's ancestors, renaming on a name collision. The copy is then queued with FileUploading
     * if it is under the size limit. Results without data are still checked for the camera, which
     * writes to selectedFileuri and may return no intent.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (data != null) {
            switch (requestCode) {
                case PICKFILE_REQUEST_CODE:

                    String filePath = FilePathLocator.getPath(this, data.getData());
                    if (filePath != null) {
                        File file = new File(filePath);
                        if (file.isFile()) {
                            if (file.length() > 0) {

                                try {


                                    // The ancestors of the open folder give the local directory
                                    // path; when there are none, the open folder's name alone is
                                    // used.
                                    List<String> paths = conversationTable.getAncestorDirectories(folderModel.getFolderId());

                                    if (paths == null || (paths != null && paths.size() == 0)) {
                                        if (folderModel != null) {
                                            paths.add(folderModel.getFolderName());
                                        } else {
                                            paths.add(file.getName());
                                        }
                                    }
                                    File localFile = FileFormatHelper.getInstance().createFolderFiles(file.getName(), "", paths);
                                    int count = 1;

                                    // Finds a free name by adding (1), (2) and so on to the base
                                    // name from getFileName, keeping the extension, until no file
                                    // exists at that path.
                                    while (localFile.exists()) {
                                        String file_name = FileFormatHelper.getInstance().getFileName(localFile.getName());
                                        String fileExtention = FileFormatHelper.getInstance().getFileExtentonFromPath(localFile.getPath());
                                        localFile = new File(localFile.getParent(), file_name + "(" + count + ")" + "." + fileExtention);
                                        count += 1;
                                    }
                                    copy(file, localFile);
                                    if (localFile.isFile()) {
                                        if (localFile.length() > 0) {

                                            // A non-negative limit refuses files at or above it:
                                            // with a limit of 10,485,760 bytes, a file of exactly
                                            // 10,485,760 bytes is refused with a toast. A negative
                                            // limit disables the check.
                                            if (AppSocket.UPLOAD_FILE_SIZE >= 0 && AppSocket.UPLOAD_FILE_SIZE <= localFile.length()) {
                                                showToast("Maximum " + AppSocket.FILE_SIZE_FOR_UPLOAD + " " + AppSocket.FILE_SIZE_UNIT + " allowed");
                                            } else {
                                                // Constructing FileUploading posts the upload
                                                // request to the service; the object itself is not
                                                // kept.
                                                FileUploading fileUploading = new FileUploading(localFile.getPath(), "");
                                            }

                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    break;


                case PICKFOLDER_REQUEST_CODE:
                    if (data.getData() != null) {
                        Uri treeUri = data.getData();
                        // The tree URI is converted to its root document URI so that
                        // FilePathLocator can resolve a filesystem path.
                        String path = FilePathLocator.getPath(MyDeckFolderFiles.this, DocumentsContract.buildDocumentUriUsingTree(treeUri, DocumentsContract.getTreeDocumentId(treeUri)));
                        File file = new File(String.valueOf(path));
                        if (file.length() > 0) {
                            try {
                                if (file.isDirectory()) {
                                    List<String> paths = conversationTable.getAncestorDirectories(folderModel.getFolderId());
                                    if (paths == null || (paths != null && paths.size() == 0)) {
                                        if (folderModel != null) {
                                            paths.add(folderModel.getFolderName());
                                        } else {
                                            paths.add(file.getName());
                                        }
                                    }
                                    File outputDir = FileFormatHelper.getInstance().createFolderFiles(file.getName(), "", paths);
                                    int count = 1;
                                    // Works like the file case, except that the suffix goes on the
                                    // directory name and there is no extension.
                                    while (outputDir.exists()) {
                                        String file_name = FileFormatHelper.getInstance().getFileName(outputDir.getName());
                                        outputDir = new File(outputDir.getParent(), file_name + "(" + count + ")");
                                        count += 1;
                                    }

                                    // copySingleFile appends to this field, so it is reset before
                                    // the copy to hold only this folder's files.
                                    fileArray = new JSONArray();
                                    String realtivePath = file.getName();
                                    copyDirectory(file, outputDir, realtivePath);
                                    if (fileArray != null) {
                                        if (fileArray.length() > 0) {
                                            for (int k = 0; k < fileArray.length(); k++) {
                                                // Each queued file gets the picked folder's name
                                                // plus its path inside the copy. For example, if
                                                // Photos is copied to Photos(1), the file
                                                // .../Photos(1)/trip/a.jpg gets the relative path
                                                // Photos/trip/a.jpg.
                                                String originalRealtivePath = realtivePath + fileArray.optJSONObject(k).optString("file").replace(outputDir.getPath(), "");
                                                FileUploading fileUploading = new FileUploading(fileArray.optJSONObject(k).optString("file"), originalRealtivePath);
                                            }
                                        }
                                    }
                                }

                            } catch (Exception e) {
                                e.printStackTrace();

                            }
                        }
                    }
                    break;

                case Values.MyActionsRequestCode.OPEN_CAMERA:
                    if (selectedFileuri != null && !selectedFileuri.toString().isEmpty() && !selectedFileuri.toString().equals("null")) {
                        String strPath = FilePathLocator.getPath(MyDeckFolderFiles.this, selectedFileuri);
                        if (strPath == null || strPath.trim().isEmpty() || strPath.equals("null")) {
                            strPath = Helper.getInstance().getImagePathFromInputStreamUri(MyDeckFolderFiles.this, selectedFileuri);
                        }
                        // String.valueOf turns a null path into the text "null", so the File below
                        // is built without a null argument, and isFile then returns false.
                        strPath = String.valueOf(strPath);
                        File file = new File(strPath);
                        if (file.isFile()) {
                            if (file.length() > 0) {

                                try {

                                    List<String> paths = conversationTable.getAncestorDirectories(folderModel.getFolderId());
                                    if (paths == null || (paths != null && paths.size() == 0)) {
                                        if (folderModel != null) {
                                            paths.add(folderModel.getFolderName());
                                        } else {
                                            paths.add(file.getName());
                                        }
                                    }
                                    File localFile = FileFormatHelper.getInstance().createFolderFiles(file.getName(), "", paths);
                                    int count = 1;

                                    while (localFile.exists()) {
                                        String file_name = FileFormatHelper.getInstance().getFileName(localFile.getName());
                                        String fileExtention = FileFormatHelper.getInstance().getFileExtentonFromPath(localFile.getPath());
                                        localFile = new File(localFile.getParent(), file_name + "(" + count + ")" + "." + fileExtention);
                                        count += 1;
                                    }

                                    copy(file, localFile);

                                    if (localFile != null) {
                                        if (localFile.length() > 0) {
                                            if (AppSocket.UPLOAD_FILE_SIZE >= 0 && AppSocket.UPLOAD_FILE_SIZE <= localFile.length()) {
                                                showToast("Maximum " + AppSocket.FILE_SIZE_FOR_UPLOAD + " " + AppSocket.FILE_SIZE_UNIT + " allowed");
                                            } else {
                                                FileUploading fileUploading = new FileUploading(localFile.getPath(), "");
                                            }
                                        }
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    break;

                // Code 1 is the gallery chooser from picImgFile and is handled exactly like a
                // picked file.
                case 1:
                    String filePath1 = FilePathLocator.getPath(this, data.getData());
                    if (filePath1 != null) {
                        File file = new File(filePath1);
                        if (file.isFile()) {
                            if (file.length() > 0) {
                                try {

                                    List<String> paths = conversationTable.getAncestorDirectories(folderModel.getFolderId());
                                    if (paths == null || (paths != null && paths.size() == 0)) {
                                        if (folderModel != null) {
                                            paths.add(folderModel.getFolderName());
                                        } else {
                                            paths.add(file.getName());
                                        }
                                    }
                                    File localFile = FileFormatHelper.getInstance().createFolderFiles(file.getName(), "", paths);
                                    int count = 1;
                                    while (localFile.exists()) {
                                        String file_name = FileFormatHelper.getInstance().getFileName(localFile.getName());
                                        String fileExtention = FileFormatHelper.getInstance().getFileExtentonFromPath(localFile.getPath());

                                        localFile = new File(localFile.getParent(), file_name + "(" + count + ")" + "." + fileExtention);
                                        count += 1;
                                    }
                                    copy(file, localFile);

                                    if (localFile != null) {
                                        if (localFile.length() > 0) {

                                            if (AppSocket.UPLOAD_FILE_SIZE >= 0 && AppSocket.UPLOAD_FILE_SIZE <= localFile.length()) {
                                                showToast("Maximum " + AppSocket.FILE_SIZE_FOR_UPLOAD + " " + AppSocket.FILE_SIZE_UNIT + " allowed");
                                            } else {
                                                FileUploading fileUploading = new FileUploading(localFile.getPath(), "");
                                            }
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                    break;


                // Search results are applied only when the search screen returned data.
                case Values.MyActionsRequestCode.ADVANCED_SEARCH:
                    search(data);
                    break;


            }
        } else {
            // Camera result with no intent: the photo is read from selectedFileuri, as in the
            // branch above.
            if (requestCode == Values.MyActionsRequestCode.OPEN_CAMERA) {

                if (selectedFileuri != null && !selectedFileuri.toString().isEmpty() && !selectedFileuri.toString().equals("null")) {
                    String strFromFilePath = FilePathLocator.getPath(MyDeckFolderFiles.this, selectedFileuri);
                    String strPath = null;
                    if (strFromFilePath != null && !strFromFilePath.trim().isEmpty() && !strFromFilePath.equals("null")) {
                        strPath = strFromFilePath;
                    } else {
                        strPath = Helper.getInstance().getImagePathFromInputStreamUri(MyDeckFolderFiles.this, selectedFileuri);
                    }
                    strPath = String.valueOf(strPath);
                    File file = new File(strPath);
                    if (file.isFile()) {
                        if (file.length() > 0) {
                            try {

                                List<String> paths = conversationTable.getAncestorDirectories(folderModel.getFolderId());
                                if (paths == null || (paths != null && paths.size() == 0)) {
                                    if (folderModel != null) {
                                        paths.add(folderModel.getFolderName());
                                    } else {
                                        paths.add(file.getName());
                                    }
                                }
                                File localFile = FileFormatHelper.getInstance().createFolderFiles(file.getName(), "", paths);
                                int count = 1;
                                while (localFile.exists()) {
                                    String file_name = FileFormatHelper.getInstance().getFileName(localFile.getName());
                                    String fileExtention = FileFormatHelper.getInstance().getFileExtentonFromPath(localFile.getPath());
                                    localFile = new File(localFile.getParent(), file_name + "(" + count + ")" + "." + fileExtention);
                                    count += 1;
                                }

                                copy(file, localFile);

                                if (localFile != null) {
                                    if (localFile.length() > 0) {

                                        if (AppSocket.UPLOAD_FILE_SIZE >= 0 && AppSocket.UPLOAD_FILE_SIZE <= localFile.length()) {
                                            showToast("Maximum " + AppSocket.FILE_SIZE_FOR_UPLOAD + " " + AppSocket.FILE_SIZE_UNIT + " allowed");
                                        } else {
                                            FileUploading fileUploading = new FileUploading(localFile.getPath(), "");
                                        }

                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }






    /**
     * Copies a directory tree into destDir, which is created before the checks, and records each
     * copied file in fileArray through copySingleFile. A missing source, or a file passed as
     * either argument, throws IllegalArgumentException. The same relative string is passed to
     * every level.
     */
    public void copyDirectory(File sourceDir, File destDir, String relative) throws IOException {
        if (!destDir.exists()) {
            destDir.mkdirs();
        }

        if (!sourceDir.exists()) {
            throw new IllegalArgumentException("sourceDir does not exist");
        }
        if (sourceDir.isFile() || destDir.isFile()) {
            throw new IllegalArgumentException("Either sourceDir or destDir is not a directory");
        }
        copyDirectoryImpl(sourceDir, destDir, relative);
    }

    /**
     * Recurses into each sub-directory through copyDirectory, creating it under destDir, and
     * copies plain files one by one. A directory that lists no entries copies nothing.
     */
    private void copyDirectoryImpl(File sourceDir, File destDir, String relative) throws IOException {
        File[] files = sourceDir.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {
                if (file.isDirectory()) {
                    File subdir = new File(destDir, file.getName());
                    subdir.mkdir();
                    copyDirectory(file, subdir, relative);
                } else {
                    File destFile = new File(destDir, file.getName());
                    copySingleFile(file, destFile, relative);
                }
            }
        }
    }

    /**
     * Creates the target if needed, copies the bytes, and appends an entry with relative_path and
     * file for the copy to fileArray, which the folder upload later queues.
     */
    private void copySingleFile(File sourceFile, File destFile, String relative) throws IOException {
        System.out.println("COPY FILE: " + sourceFile.getAbsolutePath() + " TO: " + destFile.getAbsolutePath());
        if (!destFile.exists()) {
            destFile.createNewFile();
        }

        copy(sourceFile, destFile);
        JSONObject fileObj = new JSONObject();
        try {
            fileObj.put("relative_path", relative);
            fileObj.put("file", destFile.getPath());
            fileArray.put(fileObj);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Streams src into dst in 1 KB reads until read returns -1. The nested finally blocks close
     * both streams even when a read or write throws, and the exception still reaches the caller.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /**
     * A camera grant opens the camera at once with a fresh MediaStore output URI, as
     * showMediaOptions does. A storage grant continues with picImgFile, including when the request
     * came from picFiles or pickFolders. Denials do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Values.Permissions.CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                    selectedFileuri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                    startActivityForResult(cameraIntent, Values.MyActionsRequestCode.OPEN_CAMERA);

                }

                break;

            case Values.Permissions.STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    picImgFile();
                }

                break;
        }
    }

    /**
     * Collects every non-empty file under sourceDir, or sourceDir itself when it is a non-empty
     * file, into fileArray with the given relative path, without copying anything. Directories are
     * walked recursively and keep the same relative string.
     */
    public void sendToServer(File sourceDir, String relative) {
        try {
            if (sourceDir.isDirectory()) {
                for (File file : sourceDir.listFiles()) {
                    if (file.isDirectory()) {
                        sendToServer(file, relative);
                    } else if (file.isFile() && file.length() > 0) {
                        JSONObject fileObj = new JSONObject();
                        fileObj.put("relative_path", relative);
                        fileObj.put("file", file.getPath());
                        fileArray.put(fileObj);
                    }
                }
            } else if (sourceDir.isFile() && sourceDir.length() > 0) {
                JSONObject fileObj = new JSONObject();
                fileObj.put("relative_path", relative);
                fileObj.put("file", sourceDir.getPath());
                fileArray.put(fileObj);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void callToServer() {
    }

    /**
     * Wrapper whose constructor sends one upload request to the upload service's handler, carrying
     * the open folder id, the file path and the relative path. If that handler is not registered,
     * the request is dropped without notice.
     */
    public class FileUploading {


        public FileUploading(String path, String relaivePath) {

            try {

                JSONObject jsonObject = new JSONObject();

                // folderId is read at construction, so the upload targets the folder that was open
                // when the file was picked.
                jsonObject.put("folder_id", folderId);
                jsonObject.put("file_path", path);
                jsonObject.put("relative_path", relaivePath);
                if (HandlerHolder.mydeckFileUploadService != null) {
                    HandlerHolder.mydeckFileUploadService.obtainMessage(Values.RecentList.FILE_UPLOAD, jsonObject).sendToTarget();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Stores the filters returned by the search screen and runs the search; data without apply set
     * to true changes nothing.
     */
    private void search(Intent data) {
        if (data.getBooleanExtra("apply", false)) {
            fromDate = data.getStringExtra("fromDate");
            toDate = data.getStringExtra("toDate");
            selectedPosition = data.getIntExtra("selectedPosition", 0);
            isCustomSelected = data.getBooleanExtra("isCustomDateSelected", false);
            filetype = data.getStringExtra("file_type");
            filetag = data.getStringExtra("tags");
            sentChecked = data.getBooleanExtra("sent", false);
            receivedChecked = data.getBooleanExtra("receive", false);
            searchTheData(fromDate, toDate, filetype, filetag, sentChecked, receivedChecked, search_et.getText().toString());

        }
    }

    /**
     * Runs the filtered query on the main thread. The visible list and the adapter's own copy are
     * reset, and the query text comes from the search field. file_type decides what is read: empty
     * means sub-folders and files, "folders" in any case means only sub-folders, and anything else
     * means only files. The no-data view shows when nothing matches, and fileModelListOriginal is
     * untouched, so clearing the search restores the earlier rows.
     */
    private void searchTheData(String fromDate, String toDate, String filetype, String filetag, boolean sentChecked, boolean receivedChecked, String searchText) {

        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(this);
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (fileModelList != null && fileModelList.size() > 0) {
                    fileModelList.clear();
                }
                if (adapter != null) {
                    adapter.resetFileOrginalList();
                    adapter.notifyDataSetChanged();
                }
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("search_query", search_et.getText().toString());
                    jsonObject.put("from_date", fromDate);
                    jsonObject.put("to_date", toDate);
                    jsonObject.put("tag", filetag);
                    jsonObject.put("file_type", filetype);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                List<FileModel> folderFileList = new ArrayList<>();
                List<FileModel> fileList = new ArrayList<>();
                if (filetype.trim().isEmpty()) {
                    folderFileList = conversationTable.getSubFolders(folderModel.getFolderId(), jsonObject);
                    fileList = conversationTable.getUserFiles(folderModel.getFolderId(), jsonObject, "");
                } else if (filetype.toLowerCase().equals("folders")) {
                    folderFileList = conversationTable.getSubFolders(folderModel.getFolderId(), jsonObject);
                } else {
                    fileList = conversationTable.getUserFiles(folderModel.getFolderId(), jsonObject, "");
                }

                fileModelList.addAll(folderFileList);
                fileModelList.addAll(fileList);

                if (fileModelList != null && fileModelList.size() > 0) {
                    rlNodata.setVisibility(View.GONE);
                    setTheList(fileModelList);
                } else {
                    rlNodata.setVisibility(View.VISIBLE);
                }
            }
        });


    }


    /**
     * Popup with list and grid choices; picking the layout already in use only closes it.
     */
    private void openTheOptions(View view) {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
        popup = new PopupWindow(MyDeckFolderFiles.this);
        View customView = getLayoutInflater().inflate(R.layout.popup_content_list_grid, null);
        popup.setContentView(customView);
        popup.setHeight(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAsDropDown(view);

        RelativeLayout rlActionStatus = customView.findViewById(R.id.action_status);

        ImageView actionStatusImage = customView.findViewById(R.id.statusImage);
        actionStatusImage.setVisibility(View.GONE);

        TextView ctvStatus = customView.findViewById(R.id.tvStatusText);
        ctvStatus.setText(getString(R.string.List_View));


        RelativeLayout rlActionSupport = customView.findViewById(R.id.action_support_button);

        ImageView actionSupportImage = customView.findViewById(R.id.supportImage);
        actionSupportImage.setVisibility(View.GONE);

        TextView ctvSupport = customView.findViewById(R.id.tvSupportText);
        ctvSupport.setText(getString(R.string.Grid_View));

        rlActionStatus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (listorGrid != 0) {
                    listorGrid = 0;
                    updateTheAdapter(listorGrid);
                }


            }
        });


        rlActionSupport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (listorGrid != 1) {
                    listorGrid = 1;
                    updateTheAdapter(listorGrid);
                }


            }
        });


    }

    /**
     * Switches layout by giving the view a new layout manager, three columns for type 1 and a
     * vertical list otherwise. A new adapter is created over the same fileModelList with the type
     * passed on, replacing the previous adapter instance.
     */
    private void updateTheAdapter(int type) {
        if (adapter != null) {
            adapter = null;
        }


        GridLayoutManager gridLayoutManager = null;
        LinearLayoutManager linearLayoutManager = null;
        if (type == 1) {
            gridLayoutManager = new GridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
            rvFilesList.setLayoutManager(gridLayoutManager);
        } else {
            linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
            rvFilesList.setLayoutManager(linearLayoutManager);
        }

        adapter = new MyDeckFolderFilesAdapter(this, fileModelList, type, adapterHandler);
        rvFilesList.setAdapter(adapter);
    }




    /**
     * Receives the number of selected rows; 0 leaves selection mode. Otherwise, while the count
     * label is visible, share is hidden when any selected row is a folder, local delete is hidden
     * when any selected row is not downloaded, delete from server is shown, and the count is
     * displayed. The work is posted to the main thread, so callers may be on any thread.
     */
    public void setTheCount(int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (count == 0) {
                    clearTheSelection();
                } else {
                    if (tvSelectedCount != null) {
                        if (tvSelectedCount.getVisibility() == View.VISIBLE) {

                            boolean isFolderAvail = false;
                            if (fileModelList != null && fileModelList.size() > 0) {
                                for (int k = 0; k < fileModelList.size(); k++) {
                                    if (fileModelList.get(k).getIsFolder() && fileModelList.get(k).getSelected()) {
                                        isFolderAvail = true;
                                        break;
                                    }
                                }
                            }

                            if (fileModelList != null && fileModelList.size() > 0) {
                                boolean isAllfileAvailableInLocal = true;
                                for (int j = 0; j < fileModelList.size(); j++) {
                                    if (!fileModelList.get(j).isDownloaded() && fileModelList.get(j).getSelected()) {
                                        isAllfileAvailableInLocal = false;
                                        break;
                                    }
                                }
                                if (!isAllfileAvailableInLocal) {
                                    actionDelete.setVisibility(View.GONE);
                                } else {
                                    actionDelete.setVisibility(View.VISIBLE);
                                }
                                if (actionDeleteFromServer != null) {
                                    if (actionDeleteFromServer.getVisibility() != View.VISIBLE) {
                                        actionDeleteFromServer.setVisibility(View.VISIBLE);
                                    }
                                }


                            }
                            actionShare.setVisibility(isFolderAvail ? View.GONE : View.VISIBLE);
                            tvSelectedCount.setText(String.valueOf(count));
                        }
                    }

                }
            }
        });
    }


    /**
     * Opens the search screen with the open folder, the ids of the unfiltered rows and the current
     * filters, so the screen shows the filters already chosen. Ids are sent as one string: rows
     * with ids 3 and 7 give "3, 7", because List.toString separates entries with a comma and a
     * space and the brackets are stripped.
     */
    private void openTheAdvanceSearch() {

        advanced_search_image.setImageResource(R.drawable.advanced_search_active);

        Intent intent = new Intent(MyDeckFolderFiles.this, FileDeckAdvSearchActivity.class);
        intent.putExtra("object", folderModel);

        if (fileModelListOriginal != null && fileModelListOriginal.size() > 0) {
            List<Integer> fileIds = new ArrayList<>();
            for (int k = 0; k < fileModelListOriginal.size(); k++) {
                fileIds.add(fileModelListOriginal.get(k).getFileId());
            }
            String strFiles = fileIds.toString();

            strFiles = strFiles.replace("[", "").replace("]", "");

            intent.putExtra("file_ids", strFiles);
        } else {
            intent.putExtra("file_ids", "");
        }

        intent.putExtra("isMyDeck", true);
        intent.putExtra("fromDate", fromDate);
        intent.putExtra("toDate", toDate);
        intent.putExtra("selectedPosition", selectedPosition);
        intent.putExtra("isCustomDateSelected", isCustomSelected);
        intent.putExtra("sent", sentChecked);
        intent.putExtra("receive", receivedChecked);
        intent.putExtra("file_type", filetype);
        intent.putExtra("tags", filetag);

        startActivityForResult(intent, Values.MyActionsRequestCode.ADVANCED_SEARCH);

    }
}
