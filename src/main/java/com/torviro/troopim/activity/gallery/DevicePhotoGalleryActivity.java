/*
 * Lets the user pick images, videos, GIFs or documents from device storage and hands the chosen
 * absolute paths back to the caller as a "media_data" string list extra. onCreate reads the intent
 * extras and checks storage permission, then startScan opens a progress view and runs getGallery
 * on a background thread. getGallery fills listOfAllFiles, either from the cached lists held
 * statically on AppSocket or from MediaStore queries, and setTheData then binds an adapter on the
 * UI thread. Taps go through selectFile, which enforces a five-file cap, and sendFiles returns the
 * result. In document mode the button opens the system picker instead, and the picked URI goes
 * through validatepickedDocument and getTheFilePath, which copy the content into a readable local
 * file.
 */
package com.torviro.troopim.activity.gallery;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.gallery.adapter.DeviceGalleryAdapter;
import com.torviro.troopim.activity.gallery.model.DeviceImageItem;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Implements View.OnClickListener so the back button and the send button share one onClick. The
 * scanned items and their selection flags live in this activity's fields, not in the adapter.
 */
public class DevicePhotoGalleryActivity extends AppBaseCompactActivity implements View.OnClickListener {

    /**
     * One adapter field serves both the image grid and the document list. setTheData builds a new
     * one on every call.
     */
    DeviceGalleryAdapter gridAdapter;
    /**
     * Items currently shown. ArrayList.addAll copies references, so when this list is filled from
     * an AppSocket cache its items are the same objects as the cached ones. Toggling a selection
     * here therefore also marks the cached item, which is why onDestroy clears the flags on the
     * shared lists.
     */
    ArrayList<DeviceImageItem> listOfAllFiles;

    /**
     * The code branches on 1 (images), 2 (videos), 5 (documents) and 10 (image rows whose MIME
     * type is the one MimeTypeMap gives for "gif"). It is -1 when the extra is absent.
     */
    int requestType;
    /**
     * 0 hides the send button except in document mode. 2 makes selectFile count
     * alreadySelectedFileSize against the cap. Any other value applies the cap to this screen's
     * selections only.
     */
    int filePicType;
    /**
     * Files the caller has already chosen elsewhere. This count only matters when filePicType is
     * 2.
     */
    int alreadySelectedFileSize;

    GridView gridView;
    ListView list_view;

    TextView actionLable, noData;
    Button sendFiles;
    Dialog dialog;

    /**
     * When true, the adapter shows checkboxes and each tap toggles the item and returns at once
     * through sendFiles, with no cap check.
     */
    boolean replyToMessageObj = false;
    /**
     * When true, MediaStore paths ending in ".gif" are dropped and the storage sweep for GIFs is
     * skipped.
     */
    boolean pic_avatar = false;
    boolean is_chat_activity = false;

    SharedPreferences sharedPreferences;

    private long mLastClickTime = 0;

    /**
     * Set by startScan before the background thread starts and cleared by the first setTheData
     * run. While it is true, uiHanlder ignores refresh messages, so a refresh cannot replace the
     * list while the scan is still filling it.
     */
    private boolean scanRunning = false;

    private static final String FILE_TYPE_NO_MEDIA = ".nomedia";
    private static final String FILE_TYPE_TROPPMESSENGER = ".TroopMessenger";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The preference read comes before setContentView because setTheme has to run before the
        // layout is inflated to affect it.
        super.onCreate(savedInstanceState);
        // The "theme" key uses 1 for dark; any other value, including a missing key (default 0),
        // selects the light theme.
        if (sharedPreferences == null) sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            this.setTheme(R.style.DarkTheme);
        } else {
            this.setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_device_photos);

        // AppCompatDelegate.setDefaultNightMode sets a process-wide default, so this also changes
        // the night mode of other AppCompat activities, not just this one.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Publishes this activity's handler so other code can post message 1 when the shared image
        // list changes. onDestroy sets the field back to null.
        HandlerHolder.devicePicHanlder= uiHanlder;
        // The login id is restored from preferences when the static value is null, blank or the
        // literal text "null".
        if (AppSocket.loginUserID==null||AppSocket.loginUserID.trim().isEmpty()||AppSocket.loginUserID.trim().equals("null")) {
            AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
        }
        // Both values default to -1 when the extra is missing, which matches none of the handled
        // branches below.
        requestType = getIntent().getIntExtra("requestType", -1);
        filePicType = getIntent().getIntExtra("filePicType", -1);

        pic_avatar = getIntent().getBooleanExtra("pic_avatar", false);
        replyToMessageObj = getIntent().getBooleanExtra("replyToMessageObj", false);
        alreadySelectedFileSize = getIntent().getIntExtra("selectedFilesSize", 0);
        is_chat_activity = getIntent().getBooleanExtra("chatactivity", false);

        sendFiles = findViewById(R.id.sendFiles);
        sendFiles.setOnClickListener(this);
        actionLable = findViewById(R.id.actionLable);
        // For images, message 1 is also posted to HandlerHolder.gallaryService when it is
        // registered. Videos and documents only set the title.
        if (requestType == 1) {
            actionLable.setText(getString(R.string.Image));
            if (HandlerHolder.gallaryService != null) {
                HandlerHolder.gallaryService.obtainMessage(1).sendToTarget();
            }
        } else if (requestType == 2) {
            actionLable.setText(getString(R.string.Videos));
        } else if (requestType == 5) {
            actionLable.setText(getString(R.string.Documents));
        }

        // Single-pick mode has no send step, but document mode keeps the button because it is the
        // only way to open the system document picker.
        if (filePicType == 0 && requestType != 5) {
            sendFiles.setVisibility(View.GONE);
        }
        // onResume sets the same value on every resume regardless of this flag. Here it takes
        // effect before the first resume.
        if (is_chat_activity) {
            AppSocket.SOCKET_OPENED_ACTIVITY = 7;
        }
        noData = findViewById(R.id.noData);
        gridView = findViewById(R.id.gridView);
        list_view = findViewById(R.id.list_view);
        // Scanning starts only when storage permission is already held. Otherwise it waits for
        // onRequestPermissionsResult; if the user denies, no scan runs and the screen stays empty.
        if (Helper.getInstance().checkStoragePermissions(this)) {
            startScan();
        } else {
            requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
        }
    }

    /**
     * Refreshes the grid from AppSocket.deviceImageList when message 1 arrives. This only happens
     * in image mode, only when no scan is running, only when either list is null or their sizes
     * differ, and only when the shared list is non-empty. Example: the screen holds 40 items and
     * the shared list grows to 42, so the local list is cleared, refilled with the 42 references
     * and rebound. Equal sizes with different contents do not trigger a reload. The no-argument
     * Handler binds to the looper of the thread that builds the activity, which is the main
     * thread.
     */
    Handler uiHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 1) {
                if (requestType == 1 && !scanRunning) {
                    if (AppSocket.deviceImageList == null ||
                            listOfAllFiles == null ||
                            (AppSocket.deviceImageList.size() != listOfAllFiles.size())) {
                        if (AppSocket.deviceImageList != null && AppSocket.deviceImageList.size() > 0) {
                            if (listOfAllFiles != null && listOfAllFiles.size() > 0) {
                                // Clearing and refilling keeps the same list instance. The old
                                // adapter reference is dropped because setTheData creates a new
                                // one.
                                listOfAllFiles.clear();
                                if (gridAdapter != null) {
                                    gridAdapter = null;
                                }
                            }
                            if (listOfAllFiles == null) {
                                listOfAllFiles = new ArrayList<>();
                            }
                            listOfAllFiles.addAll(AppSocket.deviceImageList);
                            setTheData();
                        }
                    }
                }
            }
        }
    };

    /**
     * Binds listOfAllFiles to the visible view. It posts to the UI thread because getGallery calls
     * it from the scan thread. On the first run after a scan it clears scanRunning and posts
     * message 1, so uiHanlder can compare the result with the shared image list, which may have
     * changed during the scan.
     */
    private void setTheData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (scanRunning) {
                    scanRunning = false;
                    uiHanlder.sendEmptyMessage(1);
                }
                // Non-document modes use the grid with the image item layout. Document mode,
                // handled in the else branch, uses the list with the document item layout.
                if (requestType != 5) {
                    if (listOfAllFiles != null && listOfAllFiles.size() > 0) {
                        noData.setVisibility(View.GONE);
                        gridView.setVisibility(View.VISIBLE);
                        list_view.setVisibility(View.GONE);
                        sendFiles.setVisibility(View.VISIBLE);

                        // The adapter receives the same listOfAllFiles instance, so the flags that
                        // selectFile toggles appear after notifyDataSetChanged without rebuilding
                        // the adapter.
                        gridAdapter = new DeviceGalleryAdapter(DevicePhotoGalleryActivity.this, R.layout.item_gallery_image, listOfAllFiles, requestType);
                        if (replyToMessageObj) {
                            gridAdapter.setCheckboxVisible(replyToMessageObj);
                        }
                        gridView.setAdapter(gridAdapter);
                        // The click listener is replaced on every bind. Each tap passes its
                        // position straight to selectFile, which indexes listOfAllFiles.
                        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                selectFile(position);
                            }
                        });
                    } else {
                        if (requestType == 5) {
                            noData.setText(getResources().getString(R.string.No_Documents));
                        } else if (requestType == 1) {
                            noData.setText(getResources().getString(R.string.No_Images));
                        } else if (requestType == 2) {
                            noData.setText(getResources().getString(R.string.No_Videos));
                        }
                        // When there is nothing to pick the send button is hidden. For requestType
                        // 10 no message text is set, so the layout's own text stays.
                        sendFiles.setVisibility(View.GONE);
                        noData.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (listOfAllFiles != null && listOfAllFiles.size() > 0) {
                        noData.setVisibility(View.GONE);
                        gridView.setVisibility(View.GONE);
                        list_view.setVisibility(View.VISIBLE);
                        sendFiles.setVisibility(View.VISIBLE);

                        gridAdapter = new DeviceGalleryAdapter(DevicePhotoGalleryActivity.this, R.layout.item_gallery_docs, listOfAllFiles, requestType);
                        if (replyToMessageObj) {
                            gridAdapter.setCheckboxVisible(replyToMessageObj);
                        }
                        list_view.setAdapter(gridAdapter);
                        list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                            @Override
                            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                                selectFile(position);
                            }
                        });
                    } else {
                        if (requestType == 5) {
                            noData.setText(getResources().getString(R.string.No_Documents));
                        } else if (requestType == 1) {
                            noData.setText(getResources().getString(R.string.No_Images));
                        } else if (requestType == 2) {
                            noData.setText(getResources().getString(R.string.No_Videos));
                        }
                        // In document mode the button stays visible even with no results, because
                        // it opens the system picker rather than sending.
                        sendFiles.setVisibility(View.VISIBLE);
                        noData.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    @Override
    protected void onResume() {
        // Reset on every resume so the value is back to 7 after returning from another screen that
        // changed it.
        AppSocket.SOCKET_OPENED_ACTIVITY = 7;
        // If they are registered, the preview and viewer handlers are each sent message 1 before
        // the superclass resume runs.
        if (HandlerHolder.previewpage != null){
            HandlerHolder.previewpage.obtainMessage(1).sendToTarget();
        }
        if (HandlerHolder.dummyViewerActivity != null) {
            HandlerHolder.dummyViewerActivity.obtainMessage(1).sendToTarget();
        }
        super.onResume();
    }

    /**
     * Toggles the item at position under a five-file cap and then refreshes the title. The cap is
     * checked against the selection count taken before the toggle. Below the cap any tap toggles;
     * at or above it, only deselecting is allowed and selecting shows a toast. Example: with
     * filePicType 2, alreadySelectedFileSize 3 and 2 items selected here, 2 + 3 = 5 is not below
     * 5, so an unselected item cannot be added but a selected one can be removed. An out-of-range
     * position throws inside the try and is only printed.
     */
    public void selectFile(int position) {
        try {
            int selectedCount = 0;
            for (DeviceImageItem data : listOfAllFiles) {
                if (data.isSelected()) {
                    selectedCount++;
                }
            }
            // Reply mode skips the cap and notifyDataSetChanged, because sendFiles finishes the
            // activity straight away.
            if (replyToMessageObj) {
                listOfAllFiles.get(position).setSelected(!listOfAllFiles.get(position).isSelected());
                sendFiles();
            } else {
                if (filePicType == 1) {
                    if (selectedCount < 5) {
                        listOfAllFiles.get(position).setSelected(!listOfAllFiles.get(position).isSelected());
                        gridAdapter.notifyDataSetChanged();
                    }
                    else {
                        if (listOfAllFiles.get(position).isSelected()) {
                            listOfAllFiles.get(position).setSelected(!listOfAllFiles.get(position).isSelected());
                            gridAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtil.getInstance().showToast(this, getString(R.string.You_can_select_only_5_files));
                        }
                    }
                } else if (filePicType == 2) {
                    if (selectedCount + alreadySelectedFileSize < 5) {
                        listOfAllFiles.get(position).setSelected(!listOfAllFiles.get(position).isSelected());
                        gridAdapter.notifyDataSetChanged();
                    }
                    else {
                        if (listOfAllFiles.get(position).isSelected()) {
                            listOfAllFiles.get(position).setSelected(!listOfAllFiles.get(position).isSelected());
                            gridAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtil.getInstance().showToast(this, getString(R.string.You_can_select_only_5_files));
                        }
                    }
                } else {
                    if (selectedCount < 5) {
                        listOfAllFiles.get(position).setSelected(!listOfAllFiles.get(position).isSelected());
                        gridAdapter.notifyDataSetChanged();
                    }
                    else {
                        if (listOfAllFiles.get(position).isSelected()) {
                            listOfAllFiles.get(position).setSelected(!listOfAllFiles.get(position).isSelected());
                            gridAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtil.getInstance().showToast(this, getString(R.string.You_can_select_only_5_files));
                        }
                    }
                }
            }
            // The count is taken again after the toggle, since the first count reflects the state
            // before the tap.
            int numberOfselected = 0;
            for (DeviceImageItem data : listOfAllFiles) {
                if (data.isSelected()) {
                    numberOfselected++;
                }
            }
            // The "Selected(n)" text is built inline. When nothing is selected, the mode's plain
            // title is restored.
            if (numberOfselected > 0) {
                actionLable.setText("Selected(" + numberOfselected + ")");
            } else if (requestType == 2) {
                actionLable.setText(getString(R.string.Videos));
            } else if (requestType == 5) {
                actionLable.setText(getString(R.string.Documents));
            } else {
                actionLable.setText(getString(R.string.Images));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the scan thread started by startScan. It replaces listOfAllFiles with a fresh list,
     * fills it according to requestType, then closes the progress view and calls setTheData. The
     * early returns for cached lists do the same two calls themselves. Any exception is printed,
     * and whatever was collected by then is still shown.
     */
    public void getGallery(Activity activity) {
        try {
            Uri uri = null;
            listOfAllFiles = new ArrayList<>();
            Cursor cursor;
            String[] projection = {};
            // Title and button text must be changed on the UI thread because this method runs on a
            // worker thread. The button reads "more" because in this mode it opens the system
            // picker.
            if (requestType == 5) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (requestType == 5) {
                            actionLable.setText(getResources().getString(R.string.Documents));
                        } else {
                            actionLable.setText(getResources().getString(R.string.No_Documents));
                        }
                        sendFiles.setText(getResources().getString(R.string.more));
                    }
                });
                // A non-empty cached document list is reused without any query. The items are the
                // same objects, so their selection flags are shared.
                if (AppSocket.deviceDocumentList != null && AppSocket.deviceDocumentList.size() > 0) {
                    listOfAllFiles.addAll(AppSocket.deviceDocumentList);
                    Helper.getInstance().closeProgressWithoutText(this);
                    setTheData();
                    return;
                } else {
                    // Queries every row of the external files collection with no selection;
                    // filtering happens row by row below.
                    Uri mImageUri = MediaStore.Files.getContentUri("external");

                    final String[] columns = {MediaStore.Files.FileColumns._ID, MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.TITLE, MediaStore.Files.FileColumns.MIME_TYPE};

                    Cursor allDocs = getContentResolver().query(mImageUri,
                            columns,
                            null,
                            null,
                            null);
                    try {
                        int dataIndex = allDocs.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
                        if (allDocs.moveToFirst()) {
                            do {
                                String data = allDocs.getString(dataIndex);
                                String documentType = allDocs.getString(allDocs.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE));
                                // Keeps rows whose MIME type contains "application" and adds the
                                // subtype after the slash to the title as an extension. Example:
                                // MIME "application/pdf" with title "report" gives the name
                                // "report.pdf". Rows with a null, blank or "null" MIME type are
                                // skipped.
                                if (documentType != null && !documentType.trim().isEmpty() && !documentType.equals("null")) {
                                    if (documentType.contains("application")) {
                                        String type = documentType.split("/")[1];
                                        if (type != null && !type.trim().isEmpty() && !type.equals("null")) {
                                            File file = new File(data);
                                            // Each row must exist on disk and be non-empty. A
                                            // negative AppSocket.UPLOAD_FILE_SIZE means no limit;
                                            // otherwise it is compared with the length in bytes.
                                            // Example: with a limit of 10485760 a 12000000-byte
                                            // file is left out.
                                            if (file.exists() && file.length() > 0 && ((AppSocket.UPLOAD_FILE_SIZE < 0) || (AppSocket.UPLOAD_FILE_SIZE >= file.length()))) {
                                                String size = FileFormatHelper.getInstance().getFileSize(data);
                                                // Rows whose formatted size from FileFormatHelper
                                                // begins with "0" are left out as well.
                                                if (!size.trim().startsWith("0")) {
                                                    DeviceImageItem item = new DeviceImageItem();
                                                    item.setImage(data);
                                                    item.setIsGif(false);
                                                    item.setMimeType(allDocs.getString(allDocs.getColumnIndexOrThrow(MediaStore.Files.FileColumns.MIME_TYPE)));
                                                    item.setTitle(allDocs.getString(allDocs.getColumnIndexOrThrow(MediaStore.Files.FileColumns.TITLE)) + "." + type);
                                                    item.setFileSize(size);
                                                    listOfAllFiles.add(item);
                                                }
                                            }
                                        }
                                    }
                                }
                            } while (allDocs.moveToNext());
                        }
                    } finally {
                        // The finally block closes the cursor even when a column lookup throws
                        // partway through.
                        if (allDocs != null) {
                            allDocs.close();
                        }
                    }
                }
            } else {
                // Images and videos use no selection. GIF mode (10) filters on the MIME type that
                // MimeTypeMap maps to "gif".
                String mediaSelection = null;
                String[] mediaSelectionArgs = null;
                if (requestType == 1) {
                    // Images and videos reuse their non-empty caches the same way documents do.
                    // GIF mode has no cache and always queries.
                    if (AppSocket.deviceImageList != null && AppSocket.deviceImageList.size() > 0) {
                        listOfAllFiles.addAll(AppSocket.deviceImageList);
                        Helper.getInstance().closeProgressWithoutText(this);
                        setTheData();
                        return;
                    }
                    // Only the DATA column is read from the result below.
                    projection = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.BUCKET_DISPLAY_NAME};
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if (requestType == 2) {
                    if (AppSocket.deviceVideoList != null && AppSocket.deviceVideoList.size() > 0) {
                        listOfAllFiles.addAll(AppSocket.deviceVideoList);
                        Helper.getInstance().closeProgressWithoutText(this);
                        setTheData();
                        return;
                    }
                    projection = new String[]{MediaStore.Video.Media.DATA};
                    uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                }
                else if (requestType == 10) {
                    projection = new String[]{MediaStore.Images.Media.DATA};
                    mediaSelection = MediaStore.Images.Media.MIME_TYPE + "=?";
                    mediaSelectionArgs = new String[]{MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension("gif")};
                    uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                }
                String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_NONE + " AND " + MediaStore.Files.FileColumns.TITLE + " LIKE ?";
                String[] selectionArgs={"%.TroopMessenger%"};

                Cursor mCursor = getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{MediaStore.Files.FileColumns.DATA},
                        selection, selectionArgs, null);
                if (mCursor!=null&& mCursor.moveToFirst()) {
                    do {
                        mCursor.getString(mCursor.getColumnIndex("_data"));
                    } while (mCursor.moveToNext());
                }
                if (mCursor != null) {
                    mCursor.close();
                }
                // The Images column names also work on the video URI, because DATA and DATE_ADDED
                // are shared MediaStore media columns. Ordering by DATE_ADDED DESC puts the newest
                // files first.
                cursor = activity.getContentResolver().query(uri, projection, mediaSelection, mediaSelectionArgs, MediaStore.Images.Media.DATE_ADDED + " DESC");
                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                // Collect info for every item
                try {
                    // A row is kept only if its file exists and is non-empty. Every item gets the
                    // fixed title "name" and isGif false, including GIFs that come from the image
                    // query.
                    while (cursor.moveToNext()) {
                        String imageLocation = cursor.getString(columnIndex);
                        File image = new File(imageLocation);
                        if(image.exists()){
                            if(image.length() > 0){
                                long size = (image.length() / 1024) / 1024;
                                if ((image!= null) && image.length()>0&&imageLocation != null && !imageLocation.trim().isEmpty() && !imageLocation.equals("null")) {
                                    if (pic_avatar) {
                                        if (!imageLocation.endsWith(".gif")) {
                                            DeviceImageItem item = new DeviceImageItem();
                                            item.setImage(imageLocation);
                                            item.setIsGif(false);
                                            item.setFileSize(FileFormatHelper.getInstance().getFileSize(imageLocation));
                                            item.setTitle("name");
                                            listOfAllFiles.add(item);
                                        }
                                    } else {
                                        DeviceImageItem item = new DeviceImageItem();
                                        item.setImage(imageLocation);
                                        item.setIsGif(false);
                                        item.setFileSize(FileFormatHelper.getInstance().getFileSize(imageLocation));
                                        item.setTitle("name");
                                        listOfAllFiles.add(item);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                // In image mode, unless picking an avatar, the top level of external storage and
                // one level of subfolders are swept for names ending ".gif". These are appended
                // after the MediaStore rows with isGif true. Example: Download/a.gif is found, but
                // DCIM/Camera/b.gif is two levels down and is not reached by this sweep. listFiles
                // can return null, for example when access is refused, so both levels check for
                // it.
                if (!pic_avatar) {
                    if (requestType == 1) {
                        File dir = Environment.getExternalStorageDirectory();
                        File[] allFiles = dir.listFiles();
                        if (allFiles != null) {
                            for (int i = 0; i < allFiles.length; i++) {
                                if (allFiles[i].isDirectory()) {
                                    File[] files = allFiles[i].listFiles();
                                    for (int j = 0; files != null && j < files.length; j++) {
                                        if (files[j].getName().endsWith(".gif")) {
                                            String gifLocation = files[j].getAbsolutePath();
                                            File gif = new File(gifLocation);
                                            if(gif.exists()){
                                                if(gif.length() > 0){
                                                    if (gif.length()>0) {
                                                        String name = gif.getAbsolutePath();
                                                        if (name != null && !name.trim().isEmpty() && !name.equals("null")) {
                                                            DeviceImageItem item = new DeviceImageItem();
                                                            item.setImage(name);
                                                            item.setFileSize(FileFormatHelper.getInstance().getFileSize(name));
                                                            item.setIsGif(true);
                                                            item.setTitle("name");
                                                            listOfAllFiles.add(item);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    if (allFiles[i].getName().endsWith(".gif")) {
                                        String name = allFiles[i].getAbsolutePath();
                                        if (name != null && !name.trim().isEmpty() && !name.equals("null")) {
                                            File file = new File(name);
                                            if(file.exists()){
                                                if(file.length() > 0){
                                                    if (file.length()>0) {
                                                        DeviceImageItem item = new DeviceImageItem();
                                                        item.setImage(name);
                                                        item.setFileSize(FileFormatHelper.getInstance().getFileSize(name));
                                                        item.setIsGif(true);
                                                        item.setTitle("name");
                                                        listOfAllFiles.add(item);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached on every path that does not return early, including after a caught exception, so
        // the progress view always closes and the view is always rebound.
        Helper.getInstance().closeProgressWithoutText(this);
        setTheData();
    }

    private void walkdir(File dir) {
    }

    @Override
    protected void onDestroy() {
        // Unregisters the handler so later posts are not delivered to a destroyed activity.
        HandlerHolder.devicePicHanlder = null;
        // The cached lists share item objects with listOfAllFiles. Clearing the flags here keeps
        // the next opening from showing this screen's selections.
        if (AppSocket.deviceDocumentList != null && AppSocket.deviceDocumentList.size() > 0) {
            for (int i = 0; i < AppSocket.deviceDocumentList.size(); i++) {
                AppSocket.deviceDocumentList.get(i).setSelected(false);
            }
        }
        if (AppSocket.deviceImageList != null && AppSocket.deviceImageList.size() > 0) {
            for (int i = 0; i < AppSocket.deviceImageList.size(); i++) {
                AppSocket.deviceImageList.get(i).setSelected(false);
            }
        }
        if (AppSocket.deviceVideoList != null && AppSocket.deviceVideoList.size() > 0) {
            for (int i = 0; i < AppSocket.deviceVideoList.size(); i++) {
                AppSocket.deviceVideoList.get(i).setSelected(false);
            }
        }

        super.onDestroy();
    }

    private void Search_Dir(File path) {
        String pdfPattern = ".pdf";
        File listFile[] = path.listFiles();
        if (listFile != null) {
            for (int i = 0; i < listFile.length; i++) {
                if (listFile[i].isDirectory()) {
                    Search_Dir(listFile[i]);
                } else {
                    if (listFile[i].getName().endsWith(pdfPattern)) {
                    }
                }

            }
        }
    }

    @Override
    public void onClick(View view) {
        // leftButton goes through onBackPressed, so the call-screen routing there applies to it as
        // well.
        switch (view.getId()) {
            case R.id.leftButton:
                onBackPressed();
                break;
            case R.id.sendFiles:
                if (requestType == 5) {
                    Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/*,text/*");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        String[] mimeTypes = {"application/*","text/*"};
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                    }
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    startActivityForResult(Intent.createChooser(intent, "Documents"), Values.MyActionsRequestCode.PIC_DOCUMENT);
                } else {
                    sendFiles();
                }
                break;
        }
    }

    /**
     * When a call or conference screen is in full-screen mode, back is forwarded to that screen's
     * handler as message 101 instead of closing this activity. The first matching branch wins: a
     * conference (only while CattleCallService runs and no preview is open), then a call preview,
     * then an active call. The viewer handler gets message 1 every time. Exceptions are printed
     * and swallowed.
     */
    @Override
    public void onBackPressed() {
        try {
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview
                    && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dismisses the progress dialog so it is not left attached to a window that is going away.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(dialog != null){
            if(dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * Collects the paths of selected items in list order, not tap order. With none selected a
     * toast is shown and the activity stays open. Otherwise it sets RESULT_OK with the
     * "media_data" extra and finishes.
     */
    public void sendFiles() {
        try {
            ArrayList<String> fileString = new ArrayList<>();
            for (DeviceImageItem item : listOfAllFiles) {
                if (item.isSelected()) {
                    fileString.add(item.getImage());
                }
            }
            if(fileString.size() == 0){
                ToastUtil.getInstance().showToast(this, getString(R.string.Please_select_file_to_send));
            }
            else{
                Intent intent = new Intent();
                intent.putStringArrayListExtra("media_data", fileString);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked. A null Intent ends here without effect.
        if (requestCode == Values.MyActionsRequestCode.PIC_DOCUMENT) {
            if (data != null) {
                Uri uri = data.getData();
                validatepickedDocument(uri);
            }
        }
    }
    private Uri getTheFilePath(Uri uri) {
        Uri picked = null;
        try{
            File file = new File(uri.getPath());
            String extension = FileFormatHelper.getInstance().getFileExtentonFromPath(uri.getPath());
            if((file.exists())&& (file.isFile()) && (file.length() != 0)){
            }
            else{
                // Every branch of this chain, including the final else, calls showProgressDialog
                // and then saveFileIntoExternalStorageByUri. Whichever authority string matches
                // first, the result is the same.
                if (uri.toString().contains("com.google.android.apps.photos.content") && FilePathLocator.isGooglePhotosUri(uri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,extension);
                }
                else if (uri.toString().contains("com.google.android.apps.photos.contentprovider") && FilePathLocator.isGooglePhotosUris(uri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,extension);
                }
                else if (uri.toString().contains("com.google.android.apps.docs.storage.legacy") && FilePathLocator.isGoogleDrive(uri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,extension);
                }
                else if (uri.toString().contains("com.google.android.apps.docs.storage") && FilePathLocator.isGoogleDocumentUri(uri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,extension);
                }
                else if (uri.toString().contains("com.google.android.inputmethod")) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,extension);
                }
                else if (uri.toString().contains("com.google.android")) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,extension);
                }
                else {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,extension);
                }
            }
            // The fallbacks run only when the copy gave no usable file. Each later step runs only
            // if the file from the earlier steps is still missing, empty or not a regular file.
            if((file == null) || !file.isFile() || (!file.exists() && (file.length() <= 0))){
                String fileLocation = FilePathLocator.getPath(this, uri);
                if ((fileLocation != null) && !fileLocation.trim().isEmpty() && !fileLocation.trim().equals("null")) {
                    file = new File(fileLocation);
                    if((file.isFile()) && (file.exists()) && (file.length() > 0)){
                    }else{
                        String document = getRealPathFromURI(uri);
                        if((file.isFile()) && (file.exists()) && (file.length() > 0)){
                            file = createTemporalFile(document);
                        }else{
                            String tempPath = FileFormatHelper.getInstance().createFileFromUri(DevicePhotoGalleryActivity.this, uri, "TroopIMSent");
                            if ((tempPath != null) && !tempPath.trim().isEmpty() && !tempPath.trim().equals("null")) {
                                file = new File(tempPath);
                            }
                            if((file.isFile()) && (file.exists()) && (file.length() > 0)){
                            }else{
                                // The last resort opens the URI as a stream. createNewFiles closes
                                // that stream itself.
                                file = createNewFiles(getContentResolver().openInputStream(uri), uri, document);
                            }
                        }
                    }
                }else{
                    String document = getRealPathFromURI(uri);
                    if((file != null) && file.isFile() && (file.exists()) && (file.length() > 0)){
                        file = createTemporalFile(document);
                    }else{
                        String tempPath = FileFormatHelper.getInstance().createFileFromUri(DevicePhotoGalleryActivity.this, uri, "TroopIMSent");
                        if ((tempPath != null) && !tempPath.trim().isEmpty() && !tempPath.trim().equals("null")) {
                            file = new File(tempPath);
                        }
                        if((file != null) && file.isFile() && (file.exists()) && (file.length() > 0)){
                        }else{
                            file = createNewFiles(getContentResolver().openInputStream(uri), uri, document);
                        }
                    }
                }
            }
            // Sizes are in whole megabytes using integer division. Example: 52428800 bytes gives
            // 52428800 / 1024 / 1024 = 50, which counts as too large; 52428799 bytes gives 49 and
            // passes. A too-large file triggers onBackPressed and a toast, but picked has already
            // been set, so the Uri is still returned.
            if(file.exists() && (file.length() > 0) && (file.isFile())) {
                hideDialog();
                picked = Uri.fromFile(file);
                long sizeA = file.length();
                int fileSize = (int) ((sizeA / 1024) / 1024);
                if (fileSize >= 50) {
                    onBackPressed();
                    ToastUtil.getInstance().showToast(this, getString(R.string.File_size_is_too_large));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // Runs again outside the try so the dialog is also dismissed when an exception skipped the
        // inner call. hideDialog posts to the UI thread, so it can be called from any thread.
        hideDialog();
        return picked;
    }

    public void hideDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dialog != null){
                    if(dialog.isShowing()){
                        dialog.dismiss();
                    }
                }
            }
        });
    }
    /**
     * Builds a new full-screen, transparent, non-cancelable dialog with an animated loading
     * drawable loaded through Glide, and stores it in the dialog field that hideDialog and onPause
     * dismiss. Each call replaces the stored reference. The dialog is shown only if the activity
     * is not finishing.
     */
    public void showProgressDialog(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(DevicePhotoGalleryActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_loading_layout_new);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ImageView imageView = (ImageView) dialog.findViewById(R.id.custom_loading_imageView);
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
                Glide.with(DevicePhotoGalleryActivity.this)
                        .load(R.drawable.loading_3)
                        .placeholder(R.drawable.loading_3)
                        .into(imageViewTarget);
                if(!isFinishing()){
                    dialog.show();
                }
            }
        });
    }
    /**
     * Resolves the picked URI through getTheFilePath and checks its byte length against
     * AppSocket.UPLOAD_FILE_SIZE, where a negative value means no limit. Example: with a limit of
     * 20971520, a 25000000-byte file shows the "Maximum ..." toast built from FILE_SIZE_FOR_UPLOAD
     * and FILE_SIZE_UNIT. A file within the limit is returned as a one-element "media_data" list,
     * the same extra sendFiles uses. A null URI does nothing.
     */
    public void validatepickedDocument(Uri uri) {
        try {
            ArrayList<String> fileString = new ArrayList<>();
            if (uri != null) {
                Uri fileUri = getTheFilePath(uri);
                String theFilePath = (fileUri != null) ? fileUri.getPath() : null;
                if((theFilePath != null) && !theFilePath.trim().isEmpty() && !theFilePath.equals("null")){
                    long size = new File(theFilePath).length();
                    if((AppSocket.UPLOAD_FILE_SIZE >= 0) && (AppSocket.UPLOAD_FILE_SIZE < size)){
                        showToast("Maximum " + AppSocket.FILE_SIZE_FOR_UPLOAD + " " +
                                AppSocket.FILE_SIZE_UNIT + " allowed");
                    }else{
                        fileString.add(theFilePath);
                        Intent intent = new Intent();
                        intent.putStringArrayListExtra("media_data", fileString);
                        setResult(Activity.RESULT_OK, intent);
                        finish();
                    }
                }else{
                    showToast(getString(R.string.File_not_existed_in_device));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Posts to the UI thread so it can be called from threads without a looper.
     */
    private void showToast(String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(DevicePhotoGalleryActivity.this, message);
            }
        });
    }
    /**
     * Resolves a URI to a local path string through a chain like getTheFilePath's, returning null
     * when every attempt fails. Unlike that method it shows no progress dialog and has no 50 MB
     * check. URIs that match none of the authority strings skip the copy step. The extension
     * argument is the last path segment including its slash, e.g. "/document/123" gives "/123".
     */
    public String getFilePath(Uri uri) {
        try {
            String filePath = uri.getPath();
            File file = new File(uri.getPath());

            if((file.exists()) && (file.isFile()) && (file.length() != 0)){
                if (file.exists() && (file.length() > 0)) {
                    return file.getPath();
                }
            }else{

                // Each authority branch makes the same copy call. Only the strings matched against
                // the URI differ.
                if (uri.toString().contains("com.google.android.apps.photos.content") && FilePathLocator.isGooglePhotosUri(uri)) {
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,filePath.substring(filePath.lastIndexOf("/")));
                }
                else if (uri.toString().contains("com.google.android.apps.photos.contentprovider") && FilePathLocator.isGooglePhotosUris(uri)) {
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,filePath.substring(filePath.lastIndexOf("/")));
                }
                else if (uri.toString().contains("com.google.android.apps.docs.storage.legacy") && FilePathLocator.isGoogleDrive(uri)) {
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,filePath.substring(filePath.lastIndexOf("/")));
                }
                else if (uri.toString().contains("com.google.android.apps.docs.storage") && FilePathLocator.isGoogleDocumentUri(uri)) {
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri, filePath.substring(filePath.lastIndexOf("/")));
                }
                else if (uri.toString().contains("com.google.android.inputmethod")) {
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,filePath.substring(filePath.lastIndexOf("/")));
                }
                else if (uri.toString().contains("com.google.android")) {
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, uri,filePath.substring(filePath.lastIndexOf("/")));
                }

                if (file.exists() && (file.length() > 0)==true) {
                    return file.getPath();
                }else{
                    // The fallback order matches getTheFilePath: a resolved path, then the "_data"
                    // column, then a copy into "TroopIMSent", then streaming into the external
                    // cache.
                    if((file == null) || !file.isFile() || (!file.exists() && (file.length() <= 0))){
                        String fileLocation = FilePathLocator.getPath(this, uri);
                        if ((fileLocation != null) && !fileLocation.trim().isEmpty() && !fileLocation.trim().equals("null")) {
                            file = new File(fileLocation);
                            if((file.isFile()) && (file.exists()) && (file.length() > 0)){
                            }else{
                                String document = getRealPathFromURI(uri);
                                if((file.isFile()) && (file.exists()) && (file.length() > 0)){
                                    file = createTemporalFile(document);
                                }else{
                                    String tempPath = FileFormatHelper.getInstance().createFileFromUri(DevicePhotoGalleryActivity.this, uri, "TroopIMSent");
                                    if ((tempPath != null) && !tempPath.trim().isEmpty() && !tempPath.trim().equals("null")) {
                                        file = new File(tempPath);
                                    }
                                    if((file.isFile()) && (file.exists()) && (file.length() > 0)){
                                    }else{
                                        file = createNewFiles(getContentResolver().openInputStream(uri), uri, document);
                                    }
                                }
                            }
                        }else{
                            String document = getRealPathFromURI(uri);
                            if((file != null) && file.isFile() && (file.exists()) && (file.length() > 0)){
                                file = createTemporalFile(document);
                            }else{
                                String tempPath = FileFormatHelper.getInstance().createFileFromUri(DevicePhotoGalleryActivity.this, uri, "TroopIMSent");
                                if ((tempPath != null) && !tempPath.trim().isEmpty() && !tempPath.trim().equals("null")) {
                                    file = new File(tempPath);
                                }
                                if((file != null) && file.isFile() && (file.exists()) && (file.length() > 0)){
                                }else{
                                    file = createNewFiles(getContentResolver().openInputStream(uri), uri, document);
                                }
                            }
                        }
                    }
                    if (file.exists() && (file.length() > 0)==true) {
                        return file.getPath();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Maps a path to a file of the same name directly under the external cache directory and drops
     * any folders. Example: "/sdcard/Download/a.pdf" maps to a.pdf in the cache. It only builds
     * the File and does not create it. Empty, "." and ".." names are rejected. A null argument
     * makes new File throw NullPointerException, which the callers catch. If getExternalCacheDir
     * returns null, the File(File, String) constructor treats the name as a plain relative path.
     */
    private File createTemporalFile(String document) {
        String name = new File(document).getName();
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            throw new IllegalArgumentException("Invalid file name: " + document);
        }
        return new File(getExternalCacheDir(), name);
    }

    /**
     * Every "." followed by the second argument is removed. For example, ("a.pdf", "pdf") returns
     * "a".
     */
    public String replaceExtensions(String underTestString, String regex) {
        try{
            // String.replace matches literally and is case-sensitive, including in the middle of a
            // name: ("a.pdfx", "pdf") gives "ax". A null first argument throws here; the exception
            // is printed and null is returned.
            underTestString = underTestString.replace("."+regex, "");
        }catch (Exception e){
            e.printStackTrace();
        }
        return underTestString;
    }

    /**
     * Streams fis into a cache file named after the last part of the file argument, adding an
     * extension when that name has none, and returns the file or null on failure. The extension
     * comes from the URI's last segment if it contains a dot, otherwise from the MIME subtype,
     * otherwise from the text after the last dot in the URI string. Characters other than letters,
     * digits, spaces and dots become "_". Example: file "/x/12345", URI ".../document/12345", MIME
     * "application/pdf" gives the extension "pdf" and the cache file "12345.pdf".
     */
    private File createNewFiles(InputStream fis, Uri uri, String file) {
        File tempFile = null;
        try {
            String extension = null;
            String contentType = getContentResolver().getType(uri);
            int contains = 0;
            if((file != null) && !file.trim().isEmpty() && !file.trim().equals("null")){
                String[] filePath = file.split("/");
                String nameOrId = filePath[filePath.length - 1];
                if((nameOrId != null) && nameOrId.contains(".")){
                    contains = 1;
                }
            }
            if(contains == 0){
                if((uri != null) && !uri.toString().trim().isEmpty() && !uri.toString().trim().equals("null")){
                    String id = uri.toString();
                    String[] uriString = id.split("/");
                    String uriPath = uriString[uriString.length - 1];
                    if((uriPath != null) && uriPath.contains(".")){
                        extension = uriPath.replaceAll("[^A-Za-z0-9 .]", "_");
                    }
                }
                if((extension == null) || extension.trim().isEmpty() || extension.trim().equals(("null"))){
                    if((contentType != null) && !contentType.isEmpty() && !contentType.equals("null")){
                        String[] details = contentType.split("/");
                        extension = details[details.length - 1];
                        extension = extension.replaceAll("[^A-Za-z0-9 .]", "_");
                    }
                    else{
                        String pathString = String.valueOf(uri);
                        int index = pathString.lastIndexOf(".");
                        String substring = pathString.substring(index + 1);
                        contentType = substring;
                        extension = substring;
                    }
                }
                if((extension != null) && !extension.isEmpty() && !extension.equals("null")){
                    // Unless the content type is audio/mpeg, long MIME subtypes are shortened: one
                    // containing "android.package-archive" becomes "apk" and one containing
                    // "spreadsheetml.sheet" becomes "xlsx".
                    if((contentType == null) || !contentType.contains("audio/mpeg")){
                        if(extension.contains("android.package-archive")){
                            extension = "apk";
                        }
                        else if(extension.contains("spreadsheetml.sheet")){
                            extension = "xlsx";
                        }
                    }
                }
                // Any content type containing "plain" forces "txt", overriding the earlier choice.
                if((contentType != null) && contentType.contains("plain")){
                    extension = "txt";
                }
                if((extension != null) && !extension.isEmpty() && !extension.equals("null")){
                    // Any existing "." + extension is stripped first, and the extension is
                    // appended only if the name part still has no dot, so the result does not end
                    // up with a doubled suffix.
                    file = replaceExtensions(file,extension);
                    if(!new File(file).getName().contains(".")){
                        file = file+"."+extension.replace(".","");
                    }
                }
            }
            // The copy into the cache file goes through Helper.copyToFile. With a null stream no
            // file is made and null is returned.
            if (fis != null) {

                tempFile = createTemporalFile(file);
                Helper.copyToFile(fis, tempFile);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in every case, including after a failed copy, so callers never
            // need to close it.
            try {
                if (fis != null) fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return tempFile;
    }

    /**
     * Queries the URI with all columns and returns the "_data" value of the first row. If the
     * resolver returns no cursor, it falls back to the URI's own path. If the column is absent or
     * there are no rows, it returns null. The cursor is closed in the finally block.
     */
    private String getRealPathFromURI(Uri uri) {
        String result = null;
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = getContentResolver().query(uri, null, null, null,
                null);
        if (cursor == null) {
            result = uri.getPath();
        } else {
            try {
                int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
                if (idx >= 0 && cursor.moveToFirst()) {
                    result = cursor.getString(idx);
                }
            } finally {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Runtime permission requests exist from API 23. Below that, the permissions are granted at
     * install, so there is nothing to request. The result arrives in onRequestPermissionsResult
     * with stringId as its request code.
     */
    public void requestAppPermissions(final String[] requestedPermissions, final int stringId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(requestedPermissions, stringId);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode){
            case Values.Permissions.STORAGE_PERMISSION:
                // Only the first grant result is checked. An empty result, which can happen if the
                // request is interrupted, starts nothing.
                if((grantResults.length > 0) && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    startScan();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Opens the progress view, sets scanRunning before the thread starts so handler messages
     * arriving during the scan are ignored, and runs getGallery on a plain background thread.
     * getGallery hands control back to the UI thread through setTheData, which also closes the
     * scan window.
     */
    private void startScan() {
        Helper.getInstance().openProgressWithoutText(this);
        scanRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                getGallery(DevicePhotoGalleryActivity.this);
            }
        }).start();
    }
}
