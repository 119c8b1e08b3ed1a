/*
 * Receives files or contacts shared into the app, turns each shared stream into a readable local
 * file, and lets the user pick a deck folder to copy the files into and record them for upload.
 * onCreate checks login and theme, starts the upload service and runs handleIntent, which fills
 * imageUris, before initViews loads the root folders on a background thread. The adapter drives
 * browsing through adapterHandler. tabModelList holds the breadcrumb path, fileModelList holds the
 * rows shown, and addView rebuilds the breadcrumb from tabModelList. Confirming a folder calls
 * sendFiles, which hands each copied file to FileUploading.
 */
package com.torviro.troopim.FileDeck;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.torviro.troopim.FileDeck.Adapter.MyDeckShareAdapter;
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.PreferencesUtil;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.dialog.ProgressBar;
import com.torviro.troopim.listner.RecyclerScrollListener;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.service.MyDeckFileUploadsService;
import com.torviro.troopim.service.MyDeckFileUploadsSeviceOreo;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MyDeckShareActivity extends AppBaseCompactActivity implements PermissionDialog.DialgActionsListener, View.OnClickListener {
    /**
     * Set by showPermissionDialog to the code of the request that opened the custom dialog. Accept
     * then reuses it as the request code when it opens the system settings screen.
     */
    public int PERMISSION_REQUEST_CODE = 0;
    LinearLayoutManager linearLayoutManager;
    ProgressBar progressBar;
    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;
    WorkspaceTable workspaceTable;
    PermissionTable permissionTable;
    UsersTable usersTable;
    String intentType;
    Dialog dialog;
    ImageButton actionBack;
    ImageButton scrollUp;
    TextView actionLable;
    TextView actionSend;
    LinearLayout orange_member_actionBar;
    EditText search;
    HorizontalScrollView oragnemember, hsFileNames;
    RecyclerView contactsList;
    TextView noData;
    RelativeLayout searchPannel;
    ImageView iv_search_close;
    LinearLayout linearLayout;
    LinearLayout rl_typelist;
    ImageView iv_forward_mark;
    LinearLayout selected_list_view;
    RecyclerView selected_contact_list;
    /**
     * Local file URIs resolved from the incoming share. handleSingleFile and
     * handleSendMultipleImages fill it, copyFileUris trims it to five entries, and sendFiles walks
     * it to copy each file.
     */
    ArrayList<Uri> imageUris = new ArrayList<>();
    /**
     * One ShareMedia per shared item. It holds the file URI and path, plus the shared text for a
     * single-file share or the contact fields for a vCard share.
     */
    ArrayList<ShareMedia> mediaContent = new ArrayList<>();
    ImageView iv_recentView, iv_favouriteView, iv_groupView, iv_userView;
    int messageType = -1;
    /**
     * Rows shown by the folder list. The adapter is built around whichever list instance is
     * current. Later clear() and addAll() calls change that same list, so a notifyDataSetChanged
     * is enough to refresh it. getTheUserRootFolders replaces the instance, so it builds a new
     * adapter.
     */
    List<FileModel> fileModelList = new ArrayList<>();
    /**
     * Breadcrumb path of opened folders, oldest first. addAndGetTheList appends to it, and back
     * presses and breadcrumb tab clicks remove entries from the end.
     */
    List<FileModel> tabModelList = new ArrayList<>();
    MyDeckShareAdapter folderAdapter;
    FileModel selectedFileModel = null;
    LinearLayoutManager layoutManager;
    String intentAction;
    /**
     * The folder opened most recently. getTheFoldersAndFiles sets it, and the send action uses it
     * as the target folder.
     */
    FileModel selectedModel = null;
    /**
     * The adapter posts messages to this handler. It is created as a field of the activity, so it
     * binds to the main looper and its work, including the database query in addAndGetTheList,
     * runs on the UI thread.
     */
    Handler adapterHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // what 1 means a folder row was tapped, so the folder is opened and pushed onto the
            // breadcrumb. what 5 means a share target was chosen, so the confirmation dialog is
            // shown. Any other value, or a null payload, is ignored.
            switch (msg.what) {
                case 1:
                    FileModel fileModel = (FileModel) msg.obj;
                    if (fileModel != null)
                        addAndGetTheList(fileModel);
                    break;
                case 5:
                    FileModel model = (FileModel) msg.obj;
                    if (model != null)
                        showShareCofirmation(model);
                    break;
            }
        }
    };
    int totalItemCount;
    int pastVisiblesItems;
    /**
     * Shows the scroll-up button once the first visible row is past index 3, and hides it when
     * scrolling up brings one of the top three rows fully into view. For example, when row 4 is
     * first visible the button appears, and scrolling up until row 2 is fully visible hides it
     * again.
     */
    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScroll(RecyclerView recyclerView, int dx, int dy) {
            // A dy of zero or less means an upward scroll or no vertical movement. Only then is
            // the hide check made.
            if (dy <= 0) {
                totalItemCount = layoutManager.getItemCount();
                pastVisiblesItems = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (pastVisiblesItems < 3) {
                    // The visibility change is posted to the button's message queue rather than
                    // applied inside the scroll callback. The isVisible check avoids setting the
                    // same state again.
                    scrollUp.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scrollUp.getVisibility() == View.VISIBLE) {
                                scrollUp.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
            if (layoutManager.findFirstVisibleItemPosition() > 3) {
                scrollUp.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollUp.getVisibility() != View.VISIBLE) {
                            scrollUp.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }

        @Override
        public void onScrollDown() {

        }

        @Override
        public void onScrollUp() {

        }
    };
    /**
     * Text from EXTRA_TEXT of a single-file share. copyFileUris attaches it as the message only
     * for type 1, so multi-file shares never carry it.
     */
    String shareData = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        if (!sharedPreferences.getBoolean("loginStatus", false)) {
            finish();
        }
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        // A theme value of 1 selects the dark style and any other value selects the light style.
        // setTheme must run before setContentView so the inflated views pick up the style.
        final int theme_id = sharedPreferences.getInt("theme", 0);

        if (theme_id == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_select_contact_to_share);
        // The night mode is set for the whole app, not just this screen, using the same stored
        // theme value.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Contact permissions are asked for with request code 121. The vCard path reads the
        // contacts provider.
        if (!Helper.getInstance().checkContactPermissions(MyDeckShareActivity.this)) {
            requestAppPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST, 121);
        }
        // The upload service is started only if the helper reports it is not already running. On
        // API 26 and above it is started through its enqueueWork entry with an empty intent; below
        // that it is started with startService.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!Helper.getInstance().isMyServiceRunning(MyDeckFileUploadsSeviceOreo.class, MyDeckShareActivity.this)) {
                Intent service = new Intent();
                MyDeckFileUploadsSeviceOreo.enqueueWork(MyDeckShareActivity.this, service);
            }
        } else {
            if (!Helper.getInstance().isMyServiceRunning(MyDeckFileUploadsService.class, MyDeckShareActivity.this)) {
                Intent service = new Intent(MyDeckShareActivity.this, MyDeckFileUploadsService.class);
                startService(service);
            }
        }
        // handleIntent also creates the table singletons that the background thread in initViews
        // queries. It must run before initViews, or conversationTable would still be null there.
        handleIntent();
        initViews();
    }

    public void initViews() {
        orange_member_actionBar = findViewById(R.id.orange_member_actionBar);
        oragnemember = findViewById(R.id.oragnemember);
        actionBack = findViewById(R.id.actionBack);
        actionBack.setOnClickListener(this);
        iv_search_close = findViewById(R.id.iv_search_close);
        iv_search_close.setOnClickListener(this);
        actionLable = findViewById(R.id.actionLable);
        search = findViewById(R.id.search);
        contactsList = findViewById(R.id.contactsList);
        layoutManager = new LinearLayoutManager(MyDeckShareActivity.this);
        contactsList.setLayoutManager(layoutManager);
        actionSend = findViewById(R.id.actionSend);
        actionSend.setOnClickListener(this);
        noData = findViewById(R.id.noData);
        searchPannel = findViewById(R.id.searchPannel);
        // The search panel, type list and selected-contact strip are hidden because this screen
        // only picks folders. The breadcrumb row is shown.
        searchPannel.setVisibility(View.GONE);
        rl_typelist = findViewById(R.id.rl_typelist);
        rl_typelist.setVisibility(View.GONE);
        iv_forward_mark = findViewById(R.id.iv_forward_mark);
        selected_list_view = findViewById(R.id.selected_list_view);
        selected_list_view.setVisibility(View.GONE);
        hsFileNames = findViewById(R.id.hsFileNames);
        hsFileNames.setVisibility(View.VISIBLE);
        contactsList.addOnScrollListener(recyclerScrollListener);
        scrollUp = findViewById(R.id.scrollUp);
        scrollUp.setOnClickListener(this);
        iv_recentView = findViewById(R.id.iv_recentView);
        iv_favouriteView = findViewById(R.id.iv_favouriteView);
        iv_groupView = findViewById(R.id.iv_groupView);
        iv_groupView.setImageResource(Theme.PRESENT_THEME == 2 ? R.drawable.ic_group_white_small : R.drawable.ic_group_gray_small);
        iv_userView = findViewById(R.id.iv_userView);
        actionLable.setText(getString(R.string.Share_to));
        search.setSelected(false);
        // This watcher only shows the clear icon while the search box has text. It does not filter
        // the list.
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() > 0) {
                    iv_search_close.setVisibility(View.VISIBLE);
                } else {
                    iv_search_close.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // addView is posted to the UI thread to draw the root breadcrumb. getTheUserRootFolders
        // then queries on this worker thread and posts its own UI changes.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        addView();
                    }
                });
                getTheUserRootFolders();
            }
        }).start();
    }

    /**
     * Queries on the calling thread and replaces fileModelList with the root folders. The send
     * action is hidden because no folder is selected at the root. A new adapter is built only when
     * the query returns rows; otherwise the current adapter stays in place. When called from a
     * back press or a tab click, the query runs on the UI thread.
     */
    private void getTheUserRootFolders() {
        fileModelList = conversationTable.getUserRootFolderFiles();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (actionSend != null) {
                    actionSend.setVisibility(View.GONE);
                }
                if (fileModelList != null && fileModelList.size() > 0) {
                    folderAdapter = new MyDeckShareAdapter(MyDeckShareActivity.this, fileModelList, adapterHandler);
                    contactsList.setAdapter(folderAdapter);
                }
            }
        });
    }

    /**
     * Loads the children of a folder and marks that folder as the send target by showing the send
     * action. Callers clear fileModelList first, because the subfolders are appended to it. If
     * nothing is found, the progress indicator is detached instead of refreshing the list.
     */
    private void getTheFoldersAndFiles(FileModel fileModel) {
        selectedModel = fileModel;
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (actionSend != null) {
                        actionSend.setVisibility(View.VISIBLE);
                    }
                }
            });
            JSONObject jsonObject = new JSONObject();
            List<FileModel> fileList = conversationTable.getSubFolders(fileModel.getFolderId(), jsonObject);
            if (fileList != null && fileList.size() > 0) {
                fileModelList.addAll(fileList);
            }
            if (fileModelList != null && fileModelList.size() > 0) {
                setTheAdapter();
            } else {
                Helper.getInstance().detachProgressWithoutText(MyDeckShareActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the shown rows, pushes the folder onto the breadcrumb, redraws the breadcrumb, then
     * loads the folder's contents. The push must come before addView so that the new tab is drawn.
     */
    private void addAndGetTheList(FileModel fileModel) {
        selectedModel = fileModel;
        if (fileModelList != null && fileModelList.size() > 0) {
            fileModelList.clear();
        }
        if (folderAdapter != null) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    folderAdapter.notifyDataSetChanged();
                }
            });
        }
        tabModelList.add(fileModel);
        addView();
        getTheFoldersAndFiles(fileModel);
    }

    /**
     * Creates the adapter on first use and otherwise only notifies it, because it already shares
     * fileModelList. The progress indicator is detached in both cases.
     */
    private void setTheAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (folderAdapter == null) {
                    folderAdapter = new MyDeckShareAdapter(MyDeckShareActivity.this, fileModelList, adapterHandler);
                    contactsList.setAdapter(folderAdapter);
                } else {
                    folderAdapter.notifyDataSetChanged();
                }
                Helper.getInstance().detachProgressWithoutText(MyDeckShareActivity.this);
            }
        });
    }

    /**
     * Shows a dialog that cannot be cancelled, naming the chosen item. Yes copies and records the
     * shared files into it. No passes the model back to the adapter's updateTheItem and closes the
     * dialog.
     */
    private void showShareCofirmation(FileModel model) {
        int themeType = Theme.PRESENT_THEME == 2 ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;
        AlertDialog.Builder builder = new AlertDialog.Builder(MyDeckShareActivity.this, themeType);
        builder.setCancelable(false);
        builder.setTitle("Are you sure you want share this file into this " + model.getFileName());
        builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                sendFiles(model);
            }
        });
        builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                folderAdapter.updateTheItem(model);
                dialog.dismiss();
            }
        });
        builder.show();
    }

    /**
     * For each shared URI whose path is a regular file, the method builds the local folder path
     * for the target, picks a file name that is not already taken, copies the file there, and
     * records it through FileUploading. A failure on one file is printed and the progress
     * indicator is hidden. The loop then moves on to the next file.
     */
    private void sendFiles(FileModel model) {
        try {
            if (imageUris != null && imageUris.size() > 0) {
                for (int i = 0; i < imageUris.size(); i++) {
                    if (imageUris.get(i).getPath() != null) {
                        File file = new File(imageUris.get(i).getPath());
                        if (file.isFile()) {
                            Helper.getInstance().openProgressWithoutText(MyDeckShareActivity.this);
                            try {
                                // The ancestor folder names of the target form the directory chain
                                // that createFolderFiles builds under. When the target has no
                                // ancestors, the target's own folder name is used as the only
                                // level.
                                List<String> parentNames = conversationTable.getAncestorDirectories(model.getFolderId());
                                if (parentNames == null || (parentNames != null && parentNames.size() == 0)) {
                                    if (parentNames == null) {
                                        parentNames = new ArrayList<>();
                                    }
                                    if (model != null) {
                                        parentNames.add(model.getFolderName());
                                    } else {
                                        parentNames.add(file.getName());
                                    }
                                }
                                File file1 = FileFormatHelper.getInstance().createFolderFiles(file.getName(), "", parentNames);
                                // While the candidate already exists, a new candidate name(j).ext
                                // is built in the same parent directory from the current
                                // candidate's name and extension, as given by FileFormatHelper. j
                                // counts up from 1 until a free path is found.
                                int j = 1;
                                while (file1.exists()) {
                                    String fileName = FileFormatHelper.getInstance().getFileName(file1.getName());
                                    String fileExtension = FileFormatHelper.getInstance().getFileExtentonFromPath(file1.getPath());
                                    file1 = new File(file1.getParent(), (fileName + "(" + j + ")" + "." + fileExtension));
                                    j++;
                                }
                                copy(file, file1);
                                // Only a non-empty copy is recorded. A copy that produced an empty
                                // file is left unrecorded.
                                if (file1 != null && file1.length() > 0) {
                                    new FileUploading(file1.getPath(), "", String.valueOf(model.getFolderId()));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                Helper.getInstance().detachProgressWithoutText(MyDeckShareActivity.this);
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
     * Creates the conversation table with the application context if it was not set yet, then
     * stores the upload record in the local database.
     */
    private void addRecord(JSONObject fileObj) {
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getApplicationContext());
        }
        conversationTable.addRecordLocalDb(fileObj);
    }

    /**
     * Streams src into dst through a 1024-byte buffer. The nested finally blocks close the output
     * stream, and the input stream is closed even when opening the output stream throws. An
     * existing dst is overwritten.
     */
    public static void copy(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            OutputStream out = new FileOutputStream(dst);
            try {
                // Transfer bytes from in to out
                byte[] buf = new byte[1024];
                int len;
                // read returns -1 at end of stream, so the loop ends there. An empty source
                // produces an empty destination file.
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
     * Runs only on API 23 and above; below that it does nothing. A permission that is not granted
     * and has no rationale to show is in one of two states. If it was asked for before, the user
     * has blocked it, so the custom dialog leading to Settings is shown and the loop stops. If it
     * is being asked for the first time, it is only marked as asked. If no dialog was shown, all
     * the permissions are requested through the system.
     */
    public void requestAppPermissions(String[] requestedPermissions, int requestCode) {
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean showPermissionDialog = false;
                int length = requestedPermissions.length;
                for (int i = 0; i < length; i++) {
                    String permission = requestedPermissions[i];
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(MyDeckShareActivity.this, permission)
                            && ActivityCompat.checkSelfPermission(MyDeckShareActivity.this, permission) != PackageManager.PERMISSION_GRANTED) {
                        if (!PreferencesUtil.isFirstTimeAskingPermission(MyDeckShareActivity.this, permission)) {
                            shouldShowRequestPermissionRationale(permission);
                            showPermissionDialog = true;
                            showPermissionDialog(permission, requestCode);
                            break;
                        } else {
                            PreferencesUtil.firstTimeAskingPermission(MyDeckShareActivity.this, permission, false);
                        }
                    }
                }
                if (!showPermissionDialog) {
                    requestPermissions(requestedPermissions, requestCode);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showPermissionDialog(String permission, int requestCode) {
        try {
            // The code is stored so that Accept can use the same request code when it opens the
            // settings screen.
            PERMISSION_REQUEST_CODE = requestCode;
            Navigation.getInstance().permissionDialog(MyDeckShareActivity.this, permission, requestCode, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the action and MIME type, and creates the table singletons used later. ACTION_SEND
     * with a vCard type goes to the contact handler, and any other ACTION_SEND goes to the
     * single-file handler. ACTION_SEND_MULTIPLE goes to the multi-file handler. Nothing is loaded
     * when the type is null.
     */
    private void handleIntent() {
        if (getIntent() != null) {
            intentAction = getIntent().getAction();
            intentType = getIntent().getType();
            if (permissionTable == null) {
                permissionTable = PermissionTable.getInstance(MyDeckShareActivity.this);
            }
            if (workspaceTable == null) {
                workspaceTable = WorkspaceTable.getInstance(MyDeckShareActivity.this);
            }
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(MyDeckShareActivity.this);
            }
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(MyDeckShareActivity.this);
            }
            if (Intent.ACTION_SEND.equals(intentAction) && intentType != null) {
                if (intentType.startsWith("text/x-vcard")) {
                    handleContactSendData(getIntent());
                } else {
                    handleSingleFile(getIntent());
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(intentAction) && intentType != null) {
                handleSendMultipleImages(getIntent());
            }
        }
    }

    /**
     * Each stream URI is resolved to a local file URI. URIs that resolve to null are dropped,
     * which covers files inside the app's data directory and files that cannot be read. imageUris
     * is always initialised, so copyFileUris always runs, with type 2, which carries no message
     * text.
     */
    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> mFiles = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (mFiles != null && mFiles.size() > 0) {
            for (int i = 0; i < mFiles.size(); i++) {
                Uri mUri = getTheFilePath(mFiles.get(i));
                if (mUri != null) {
                    imageUris.add(mUri);
                }
            }
        }
        if (imageUris != null) {
            copyFileUris(2);
        }
    }

    /**
     * When the sender supplies a contactId extra, that contact's phone data is looked up and added
     * as a type 2 ShareMedia. Otherwise the stream URI is queried for a contact id. If that query
     * throws, for example because the provider has no _ID column, the share is handled as an
     * ordinary file instead. Any other failure, such as missing extras, is printed and the share
     * is dropped.
     */
    private void handleContactSendData(Intent intent) {
        try {
            Bundle extras = intent.getExtras();
            Uri uri = (Uri) getIntent().getExtras().get((Intent.EXTRA_STREAM));
            if (extras.getString("contactId") != null) {
                JSONObject jsonObject = getTheData(extras.getString("contactId"));
                if (jsonObject != null) {
                    ShareMedia shareMedia = new ShareMedia();
                    shareMedia.setMessageType(2);
                    shareMedia.setFilePath(uri.getPath());
                    shareMedia.setUri(uri.toString());
                    shareMedia.setContactName(jsonObject.optString("contactName"));
                    shareMedia.setContactPhone(jsonObject.optString("contactPhone").trim());
                    if (jsonObject.optString("contactPic") != null) {
                        shareMedia.setContactPhoto(jsonObject.optString("contactPic"));
                    }
                    mediaContent.add(shareMedia);
                }
            } else {
                if (uri != null) {
                    try {
                        getTheFileDataFromUri(uri);
                    } catch (Exception e) {
                        e.printStackTrace();
                        handleSingleFile(intent);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //Attached file
    void handleSingleFile(Intent intent) {
        try {
            Uri mFile = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (mFile != null) {
                mFile = getTheFilePath(mFile);
            }
            if (mFile != null) {
                if (intent.getExtras().getString(Intent.EXTRA_TEXT) != null) {
                    shareData = intent.getStringExtra(Intent.EXTRA_TEXT);
                }
                intentType = String.valueOf(FileFormatHelper.getInstance().getFileIconUri(MyDeckShareActivity.this, mFile));
                imageUris.add(mFile);
                copyFileUris(1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a ShareMedia for each URI, with at most five. For example, with seven URIs, entries
     * are built for indexes 0 to 4. At index 5 the two extra URIs are removed from imageUris, a
     * toast explains the limit, and the loop stops. sendFiles therefore never sees more than five
     * files.
     */
    public void copyFileUris(int type) {
        try {
            for (int i = 0; i < imageUris.size(); i++) {
                if (i == 5) {
                    imageUris.subList(5, imageUris.size()).clear();
                    ToastUtil.getInstance().showToast(MyDeckShareActivity.this, getString(R.string.You_can_upload_only_5_attachments));
                    break;
                }
                ShareMedia shareMedia = new ShareMedia();
                if (type == 1) {
                    shareMedia.setMessage(shareData);
                }
                shareMedia.setUri(String.valueOf(imageUris.get(i)));
                shareMedia.setFilePath(imageUris.get(i).getPath());
                mediaContent.add(shareMedia);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new full-screen dialog with a transparent background and no title, showing an
     * animated loading image through Glide, on the UI thread. The field is replaced on each call,
     * and the dialog is not shown if the activity is finishing.
     */
    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(MyDeckShareActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_loading_layout_new);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                ImageView imageView = (ImageView) dialog.findViewById(R.id.custom_loading_imageView);
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
                Glide.with(MyDeckShareActivity.this).load(R.drawable.loading_3).placeholder(R.drawable.loading_3).into(imageViewTarget);
                if (!isFinishing()) {
                    dialog.show();
                }
            }
        });
    }

    private Uri getTheFilePath(Uri assetUri) {
        try {
            String fpath = FilePathLocator.getPath(getApplicationContext(), assetUri);
            File file = null;
            // The resolver may return null, blank text or the literal text "null". All three fall
            // back to the URI's raw path.
            if (fpath == null || fpath.trim().isEmpty() || fpath.trim().equals("null")) {
                file = new File(assetUri.getPath());
            } else {
                file = new File(fpath);
            }
            // A shared path that resolves into this app's own data directory is refused with null.
            // handleSendMultipleImages skips such entries, and handleSingleFile adds nothing.
            if (isInsideAppData(file)) {
                return null;
            }
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                // Every branch here calls saveFileIntoExternalStorageByUri in the same way; they
                // differ only in which authority substring and FilePathLocator check they test.
                // The suffix is intentType from its last slash, so "image/jpeg" gives "/jpeg". A
                // null intentType throws here and the method returns null.
                if (assetUri.toString().contains("com.google.android.apps.photos.content") && FilePathLocator.isGooglePhotosUri(assetUri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, assetUri, intentType.substring(intentType.lastIndexOf("/")));
                } else if (assetUri.toString().contains("com.google.android.apps.photos.contentprovider") && FilePathLocator.isGooglePhotosUris(assetUri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, assetUri, intentType.substring(intentType.lastIndexOf("/")));
                } else if (assetUri.toString().contains("com.google.android.apps.docs.storage.legacy") && FilePathLocator.isGoogleDrive(assetUri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, assetUri, intentType.substring(intentType.lastIndexOf("/")));
                } else if (assetUri.toString().contains("com.google.android.apps.docs.storage") && FilePathLocator.isGoogleDocumentUri(assetUri)) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, assetUri, intentType.substring(intentType.lastIndexOf("/")));
                } else if (assetUri.toString().contains("com.google.android.inputmethod")) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, assetUri, intentType.substring(intentType.lastIndexOf("/")));
                } else if (assetUri.toString().contains("com.google.android")) {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, assetUri, intentType.substring(intentType.lastIndexOf("/")));
                } else {
                    showProgressDialog();
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, assetUri, intentType.substring(intentType.lastIndexOf("/")));
                }
            }
            // Reached when there is still no usable file: it is null, it is not a regular file, or
            // it neither exists nor has content. A single input stream is opened for the fallbacks
            // below and closed in the finally block.
            if (file == null || (!file.isFile() || !(file.exists() || file.length() > 0))) {

                if (fpath == null || fpath.trim().isEmpty() || fpath.trim().equals("null")) {
                    fpath = FilePathLocator.getPath(this, assetUri);
                }
                InputStream is = getContentResolver().openInputStream(assetUri);
                try {
                if (fpath == null || fpath.trim().isEmpty() || fpath.trim().equals("null")) {
                    fpath = getRealPathFromURI(assetUri);
                    if (file != null && file.isFile() && file.exists() && file.length() > 0) {
                        file = createTemporalFile(fpath);
                    } else {
                        // Asks FileFormatHelper to write the URI's content to a new file and uses
                        // the returned path if there is one. Only if that still gives no valid
                        // file is the open stream copied into a cache file by createNewFiles.
                        String spath = FileFormatHelper.getInstance().createFileFromUri(this, assetUri, "TroopMessengerSent");
                        if (spath != null && !spath.trim().isEmpty() && !spath.trim().equals("null")) {
                            file = new File(spath);
                        }
                        if (file == null || !file.isFile() || !file.exists() || file.length() <= 0) {
                            file = createNewFiles(is, assetUri, fpath);
                        }
                    }
                } else {
                    // When a path was resolved, that path is tried first. The same copy-out
                    // fallbacks run only if it is not a readable, non-empty file.
                    file = new File(fpath);
                    if (!file.isFile() || !file.exists() || file.length() <= 0) {
                        fpath = getRealPathFromURI(assetUri);
                        if (file.isFile() && file.exists() && file.length() > 0) {
                            file = createTemporalFile(fpath);
                        } else {
                            String spath = FileFormatHelper.getInstance().createFileFromUri(this, assetUri, "TroopMessengerSent");
                            if (spath != null && !spath.trim().isEmpty() && !spath.trim().equals("null")) {
                                file = new File(spath);
                            }
                            if (!file.isFile() || !file.exists() || file.length() <= 0) {
                                file = createNewFiles(is, assetUri, fpath);
                            }
                        }
                    }
                }
                } finally {
                    if (is != null) {
                        is.close();
                    }
                }
            }
            // On success the loading dialog is hidden and the result becomes a file URI built from
            // the resolved file, so later code reads the file directly.
            if (file.exists() && file.length() > 0 && file.isFile()) {
                hideDialog();
                long maxSize;
                assetUri = Uri.fromFile(file);
                maxSize = file.length() / 1024 / 1024;
                if (intentType.startsWith("image/")) {

                    maxSize = file.length() / 1024 / 1024;
                } else if (intentType.startsWith("video/")) {
                    maxSize = file.length() / 1024 / 1024;
                } else if (intentType.startsWith("application/") || intentType.startsWith("text/")) {

                    maxSize = file.length() / 1024 / 1024;
                } else if (intentType.startsWith("*/*")) {

                    maxSize = file.length() / 1024 / 1024;
                }

            } else {
                assetUri = null;
                showToast("Invalid file");
            }
        } catch (OutOfMemoryError e) {
            hideDialog();
            showToast(getString(R.string.OutOfMemory));
            e.getMessage();

        } catch (Exception ex) {
            hideDialog();
            ex.printStackTrace();
            assetUri = null;
        }
        // hideDialog checks isShowing before dismissing, so this final call does nothing if an
        // earlier branch already closed the dialog.
        hideDialog();
        return assetUri;
    }

    /**
     * With an open folder, a back press goes up one breadcrumb level instead of leaving the
     * screen. The list is reversed so the current folder is at index 0 and its parent at index 1.
     * The parent is loaded and the current tab is removed. If nothing remains, the root is
     * reloaded, and the list is reversed back at the end. For example, [A, B, C] becomes [C, B,
     * A]; B is loaded and C is removed, leaving [A, B]. With only [A], no parent is loaded, A is
     * removed and the root folders are shown.
     */
    @Override
    public void onBackPressed() {
        if (tabModelList != null && tabModelList.size() >= 1) {
            if (fileModelList != null && fileModelList.size() > 0) {
                fileModelList.clear();
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (folderAdapter != null) {
                        folderAdapter.notifyDataSetChanged();
                    }
                }
            });
            Collections.reverse(tabModelList);
            FileModel fileModel = null;
            for (int i = 0; i < tabModelList.size(); i++) {
                if (i != 0) {
                    getTheFoldersAndFiles(tabModelList.get(i));
                    break;
                } else {
                    fileModel = tabModelList.get(i);
                }
            }
            if (fileModel != null) {
                removeTheView(fileModel.getFolderId());
                if (tabModelList.size() == 0) {
                    getTheUserRootFolders();
                }
            } else {
                getTheUserRootFolders();
            }
            Collections.reverse(tabModelList);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Copies the open stream into the external cache, under fpath's last name component. If that
     * name has no dot, an extension is added. The extension comes from the URI's last segment if
     * that has a dot, otherwise from the MIME subtype, otherwise from the text after the URI's
     * last dot. For example, a URI without a dot, with the spreadsheet MIME type and fpath
     * "/x/report", gives the subtype, which contains "spreadsheetml.sheet" and so maps to xlsx.
     * The result is "report.xlsx".
     */
    private File createNewFiles(InputStream is, Uri assetUri, String fpath) {
        File file = null;
        try {
            String extension = null;
            String mimeType = getContentResolver().getType(assetUri);
            boolean isExtensionPresent = false;
            if (fpath != null && !fpath.trim().isEmpty() && !fpath.trim().equals("null")) {
                String[] files = fpath.split("/");
                if (files[files.length - 1] != null && files[files.length - 1].contains(".")) {
                    isExtensionPresent = true;
                }
            }
            if (!isExtensionPresent) {
                String[] fileNames = null;
                if (assetUri != null && !assetUri.toString().trim().isEmpty() && !assetUri.toString().trim().equals("null")) {
                    fileNames = assetUri.toString().split("/");
                    if (fileNames[fileNames.length - 1] != null && fileNames[fileNames.length - 1].contains(".")) {
                        // Characters other than letters, digits, spaces and dots are replaced with
                        // underscores. For example, the segment "my-file.pdf" becomes
                        // "my_file.pdf".
                        extension = fileNames[fileNames.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
                    }
                }
                if (extension == null || extension.trim().isEmpty() || extension.trim().equals("null")) {
                    if (mimeType != null && !mimeType.isEmpty() && !mimeType.equals("null")) {
                        String[] extensions = mimeType.split("/");
                        extension = extensions[extensions.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
                    } else {
                        String filePath = String.valueOf(assetUri);
                        extension = filePath.substring(filePath.lastIndexOf(".") + 1);
                        mimeType = extension;
                    }
                }
                if (extension != null && !extension.isEmpty() && !extension.equals("null") && !mimeType.contains("audio/mpeg")) {
                    if (extension.contains("android.package-archive")) {
                        extension = "apk";
                    } else if (extension.contains("spreadsheetml.sheet")) {
                        extension = "xlsx";
                    }
                }
                // Any MIME type containing "plain", such as text/plain, forces the txt extension.
                if (mimeType.contains("plain")) {
                    extension = "txt";
                }
                if (extension != null && !extension.isEmpty() && !extension.equals("null")) {
                    // Removes any copy of the extension already in the path, then appends it once
                    // if the last segment still has no dot. Dots inside the extension are removed
                    // before it is appended.
                    fpath = replaceExtensions(fpath, extension);
                    if (!fpath.substring(fpath.lastIndexOf("/") + 1).contains(".")) {
                        fpath = fpath + "." + extension.replace(".", "");
                    }
                }
            }
            if (is != null) {
                file = createTemporalFile(fpath);
                Helper.copyToFile(is, file);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return file;
    }

    /**
     * String.replace removes every occurrence of "." followed by the extension. For example,
     * "/x/report.pdf" with "pdf" becomes "/x/report". A null fileName throws inside this method;
     * the exception is printed and null is returned.
     */
    public String replaceExtensions(String fileName, String extensions) {
        try {
            fileName = fileName.replace("." + extensions, "");
        } catch (Exception e) {
            e.printStackTrace();
        }

        return fileName;
    }

    /**
     * Compares canonical paths, so symlinks and ".." parts cannot hide a file inside the data
     * directory. The trailing separator keeps a sibling such as "/data/user/0/pkg2" from matching
     * a base of "/data/user/0/pkg/". A canonicalisation error counts as inside, so the file is
     * refused.
     */
    private boolean isInsideAppData(File file) {
        try {
            String base = new File(getApplicationInfo().dataDir).getCanonicalPath() + File.separator;
            return file.getCanonicalPath().startsWith(base);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Only the last name component of fpath is used, and it is placed in the app's external cache
     * directory. The canonical check throws IllegalArgumentException if the result leaves that
     * directory, for example when the name is "..". If there is no external cache directory, the
     * check is skipped and a relative File is returned.
     */
    private File createTemporalFile(String fpath) {
        File cacheDir = getExternalCacheDir(); //Get cache dir in Android/data dir
        File file = new File(cacheDir, new File(fpath).getName());
        if (cacheDir != null) {
            try {
                String basePath = cacheDir.getCanonicalPath() + File.separator;
                if (!file.getCanonicalPath().startsWith(basePath)) {
                    throw new IllegalArgumentException("Invalid file path");
                }
            } catch (IOException e) {
                throw new IllegalArgumentException("Invalid file path", e);
            }
        }
        return file;
    }

    /**
     * Queries the content URI for all columns. If there is no cursor, the URI's own path is used.
     * Otherwise the first row is read, and for the listed MIME prefixes the lookup uses the
     * MediaStore data column. Other types keep column index 0.
     */
    private String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        String filePath = null;
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            filePath = contentUri.getPath();
        } else {
            try {
                cursor.moveToFirst();
                int column_index = 0;
                if (intentType.startsWith("image/")) {
                    column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                } else if (intentType.startsWith("video/")) {
                    column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                } else if (intentType.startsWith("application/")) {
                    column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                } else if (intentType.startsWith("audio/")) {
                    column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                } else if (intentType.startsWith("*/*")) {
                    column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                }
                // A provider without the data column is read at column 0, as before.
                filePath = cursor.getString(column_index >= 0 ? column_index : 0);
            } finally {
                cursor.close();
            }
        }
        // Audio paths get a .wav extension
        if (intentType.contains("audio")) {
            if (filePath.contains(".")) {
                // For example, "/storage/music/song.mp3" becomes "/storage/music/song.wav".
                // Everything from the first dot in the whole path onwards is dropped.
                String extension = filePath.substring(0, filePath.indexOf("."));
                filePath = extension + ".wav";
            }
        }
        return filePath;
    }


    /**
     * Posts a long toast to the UI thread, so it can be called from background work.
     */
    public void showToast(final String toast) {
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MyDeckShareActivity.this, toast, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Dismisses the loading dialog, if it is showing, so its window is not left attached to the
     * destroyed activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The dismissal is posted to the UI thread. It only affects the most recently created loading
     * dialog.
     */
    public void hideDialog() {
        runOnUiThread(new Runnable() {
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * Reads the _ID of the first row as a contact id and, when one is found, adds a contact
     * ShareMedia in the same way as the contactId path. If the provider has no _ID column,
     * getString throws and the caller falls back to file handling. The method always returns null.
     */
    private List<String> getTheFileDataFromUri(Uri uri) {
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        String id = null;
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {

                    int idIndex =
                            cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID);
                    id = cursor.getString(idIndex);
                }
            } finally {
                cursor.close();
            }
        }
        if (id != null && !id.trim().isEmpty() && !id.trim().equals("null")) {
            JSONObject jsonObject = getTheData(id);
            if (jsonObject != null) {
                ShareMedia shareMedia = new ShareMedia();
                shareMedia.setMessageType(2);
                shareMedia.setFilePath(uri.getPath());
                shareMedia.setUri(uri.toString());
                shareMedia.setContactName(jsonObject.optString("contactName"));
                shareMedia.setContactPhone(jsonObject.optString("contactPhone").trim());
                if (jsonObject.optString("contactPic") != null) {
                    shareMedia.setContactPhoto(jsonObject.optString("contactPic"));
                }
                mediaContent.add(shareMedia);
            }
        }

        return null;
    }

    /**
     * Collects phone, name and thumbnail for a contact id from the phone data table. Each matching
     * row overwrites the keys, so the last row's phone number wins. The photo is written only when
     * it is present. The result is never null: with no rows, or on any error, an empty object is
     * returned.
     */
    private JSONObject getTheData(String id) {
        JSONObject mJsn = new JSONObject();
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{id}, null);
            while (cursor.moveToNext()) {

                mJsn.put("contactPhone", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                mJsn.put("contactName", cursor.getString(cursor.getColumnIndex(
                        ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                if (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)) != null) {
                    mJsn.put("contactPic", cursor.getString(cursor.getColumnIndex(
                            ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return mJsn;
    }

    /**
     * Called from the permission dialog. It opens this app's details page in system Settings, so
     * the user can grant a blocked permission by hand.
     */
    @Override
    public void Accept() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", this.getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);

    }

    @Override
    public void cancel() {

    }

    /**
     * Back goes through onBackPressed, so it climbs the breadcrumb before leaving the screen. Send
     * targets selectedModel, which is set whenever a folder is opened, and does nothing before
     * that.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
            case R.id.actionSend:
                if (selectedModel != null)
                    sendFiles(selectedModel);
                break;
        }
    }

    /**
     * All the work happens in the constructor. It stores an upload record in the local database,
     * then posts it to the upload service's handler only when that handler exists, the device has
     * connectivity and the socket is connected. Otherwise the record stays only in the database.
     * In every successful case the progress indicator is detached and the activity is finished.
     */
    public class FileUploading {
        public FileUploading(String fpath, String rpath, String appFolderId) {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("folder_id", appFolderId);
                jsonObject.put("file_path", fpath);
                jsonObject.put("relative_path", rpath);
                jsonObject.put("user_id", AppSocket.loginUserID);
                // The size is in whole kilobytes, rounded down. For example, a file of 2,500,000
                // bytes gives 2441.
                jsonObject.put("size", Integer.parseInt(String.valueOf(new File(fpath).length() / 1024)));
                // A random string is stored as reference_id, so two records for copies of the same
                // file can still be told apart.
                jsonObject.put("reference_id", Helper.getInstance().getRandomString());
                addRecord(jsonObject);
                if (HandlerHolder.mydeckFileUploadService != null && Helper.getConnectivityStatus(MyDeckShareActivity.this)) {
                    if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                        HandlerHolder.mydeckFileUploadService.obtainMessage(Values.RecentList.FILE_UPLOAD, jsonObject).sendToTarget();
                    }
                }
                Helper.getInstance().detachProgressWithoutText(MyDeckShareActivity.this);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates the progress bar once, with the given context, and reuses it afterwards. It is shown
     * on the UI thread.
     */
    public void openProgress(final Context context) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBar == null) {
                        progressBar = new ProgressBar(context);
                    }
                    progressBar.show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Posted through the given activity. The bar is dismissed only if it exists and is showing, so
     * repeated calls do nothing.
     */
    public void closeProgress(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });


    }

    /**
     * Returns the screen width in pixels, read from the default display's metrics.
     */
    public int getWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Rebuilds the breadcrumb row from scratch. It starts with a root "My Files" tab, then adds
     * one tab per entry in tabModelList, with a separator after every tab except the last. Each
     * folder tab's id and tag hold the folder id, which the click handlers and removeTheView(s)
     * use to find the matching model.
     */
    private void addView() {
        if (hsFileNames != null && hsFileNames.getChildCount() > 0) {
            hsFileNames.requestLayout();
            hsFileNames.removeAllViews();
        }
        hsFileNames.setBackgroundColor(ContextCompat.getColor(MyDeckShareActivity.this, Theme.PRESENT_THEME == 2 ? R.color.colorPrimary : R.color.grey));
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        View hlistItemView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tabname = (TextView) hlistItemView;
        tabname.setText(getString(R.string.My_Files) + "  /  ");
        // Id and tag 0 mark the root tab. The folder tab handler ignores id 0, and the root tab
        // has its own handler below.
        tabname.setTag(0);
        tabname.setId(0);
        linearLayout.addView(tabname);
        tabname.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root already, a click does nothing. Otherwise the breadcrumb is cleared
                // and redrawn, the list is emptied, and the root folders are reloaded.
                if (tabModelList.size() == 0) {
                    return;
                }
                tabModelList.clear();
                addView();
                if (fileModelList != null && fileModelList.size() > 0) {
                    fileModelList.clear();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (folderAdapter != null) {
                            folderAdapter.notifyDataSetChanged();
                        }
                    }
                });
                getTheUserRootFolders();
            }
        });
        if (tabModelList != null && tabModelList.size() > 0) {
            for (int i = 0; i < tabModelList.size(); i++) {
                View listItemView = LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
                TextView tabName = (TextView) listItemView;
                if (tabModelList.size() - 1 == i) {
                    tabName.setText(tabModelList.get(i).getFolderName());
                } else {
                    tabName.setText(tabModelList.get(i).getFolderName() + "  /  ");
                }
                tabName.setTag(tabModelList.get(i).getFolderId());
                tabName.setId(tabModelList.get(i).getFolderId());
                // tabId is set to the folder id, so removeTheView and removeTheViews can match a
                // tab view's id to its model.
                tabModelList.get(i).setTabId(tabModelList.get(i).getFolderId());
                tabName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (v.getTag() != null) {
                            // Tags are always set to int folder ids above, so the cast holds.
                            int id = (int) v.getTag();
                            if (id != 0) {
                                if (fileModelList != null && fileModelList.size() > 0) {
                                    fileModelList.clear();
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (folderAdapter != null) {
                                            folderAdapter.notifyDataSetChanged();
                                        }
                                    }
                                });
                                if (tabModelList != null && tabModelList.size() > 0) {
                                    for (int i = 0; i < tabModelList.size(); i++) {
                                        if (tabModelList.get(i).getFolderId() == id) {
                                            // Reloads the clicked folder without pushing it onto
                                            // the breadcrumb again, because it is already in
                                            // tabModelList.
                                            getTheFoldersAndFiles(tabModelList.get(i));
                                            break;
                                        }
                                    }
                                }
                                // Drops every tab after the clicked one, together with its model.
                                // For example, with tabs 10, 20 and 30, clicking 10 leaves only
                                // tab 10.
                                removeTheViews(v.getId());
                                if (tabModelList.size() == 0) {
                                    getTheUserRootFolders();
                                }
                            }
                        }

                    }
                });
                linearLayout.addView(tabName);
            }
        }
        hsFileNames.addView(linearLayout);
    }

    /**
     * Scans the breadcrumb views. Once the view with id i is seen, every later view is collected
     * and its model is removed from tabModelList by tabId. The collected views are removed after
     * the scan, so the child indexes do not shift while iterating. The view with id i itself is
     * kept.
     */
    private void removeTheViews(int i) {
        if (linearLayout != null && linearLayout.getChildCount() > 0) {
            List<View> itemList = new ArrayList<>();
            boolean found = false;
            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                View v = linearLayout.getChildAt(j);
                int id = v.getId();

                if (v != null && found) {
                    itemList.add(v);
                    if (tabModelList != null && tabModelList.size() > 0) {
                        for (int k = 0; k < tabModelList.size(); k++) {
                            if (tabModelList.get(k).getTabId() == id) {
                                tabModelList.remove(k);
                                break;
                            }
                        }
                    }
                }
                if (id == i) {
                    found = true;
                }
            }
            if (itemList.size() > 0) {
                for (int k = 0; k < itemList.size(); k++) {
                    linearLayout.removeView(itemList.get(k));
                }
            }
        }
    }

    /**
     * Removes only the first breadcrumb view whose id equals id, together with its model. This
     * pops a single tab, as onBackPressed needs.
     */
    private void removeTheView(int id) {
        if (linearLayout != null && linearLayout.getChildCount() > 0) {
            List<View> itemList = new ArrayList<>();
            for (int j = 0; j < linearLayout.getChildCount(); j++) {
                View view = linearLayout.getChildAt(j);
                int tag = (int) view.getTag();
                int idC = view.getId();
                if (view != null && idC == id) {
                    itemList.add(view);
                    if (tabModelList != null && tabModelList.size() > 0) {
                        for (int k = 0; k < tabModelList.size(); k++) {
                            if (tabModelList.get(k).getTabId() == id) {
                                tabModelList.remove(k);
                                break;
                            }
                        }
                    }
                    break;
                }
            }
            if (itemList.size() > 0) {
                for (int k = 0; k < itemList.size(); k++) {
                    linearLayout.removeView(itemList.get(k));
                }
            }
        }
    }
}
