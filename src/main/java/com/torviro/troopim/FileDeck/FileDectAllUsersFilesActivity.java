/*
 * Shows the files exchanged with one contact or group, read from the local conversation table, in
 * a list or grid that the user can search, filter, download, share and delete. The entity id and
 * type come from the launching intent; onCreate must create the database tables before
 * getBundleData, because it reads the contact or group name, and then calls initView, which loads
 * the rows. Two lists are kept side by side: galleryList is what the adapter shows, which may be
 * filtered, and galleryListOriginal is the unfiltered set, used to restore the list after a
 * search. uiHandler is registered in HandlerHolder so that other components can push new messages,
 * download progress, deletions, renames, tags and comments into both lists, while adapterHanlder
 * carries row actions back from FileListAdapter. Deletions change the local table first, then
 * either send a socket request or store it in shared preferences under "delete_message_ids" for
 * later.
 */
package com.torviro.troopim.FileDeck;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.torviro.troopim.FileDeck.Adapter.FileListAdapter;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.DownloadTask;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as the click listener for every toolbar, search and selection button, and onClick
 * dispatches on the view id. The activity itself is handed to FileListAdapter, which can call the
 * public setTheCount, deleteSelectedFiles and confirmationDilaog methods.
 */
public class FileDectAllUsersFilesActivity extends AppBaseCompactActivity implements View.OnClickListener {
    /**
     * Opened lazily in onCreate or onConfigurationChanged. It holds the theme choice and the queue
     * of server deletes that are waiting for the socket.
     */
    SharedPreferences sharedPreferences;
    ImageButton actionBack;
    ImageButton optionMore;
    /**
     * In initView this button gets the search icon and toggles the search bar, so it has nothing
     * to do with its resource name.
     */
    ImageButton actionForkout;
    ConversationTable conversationTable;
    GroupsTable groupsTable;
    UsersTable usersTable;

    TextView actionLable;
    RelativeLayout actionBar;
    /**
     * The selection bar that replaces actionBar while rows are selected. Its visibility is the
     * test that onBackPressed and deleteSelectedFiles use to decide whether selection mode is on.
     */
    RelativeLayout rlFileOptions;
    /**
     * Shown by searchTheData when a filtered query returns no rows, and hidden again by
     * clearTheSearch.
     */
    RelativeLayout rlNodate;

    ImageButton ibCloseSelection, clearSearch;
    TextView tvSelectedCount;
    ImageButton actionDelete;
    ImageButton actionDownload;
    ImageButton actionShare;
    /**
     * Delete-from-server action in the selection bar. setTheCount shows it whenever at least one
     * row is selected.
     */
    RelativeLayout actionDeleteFromServer;


    RecyclerView rvUserList;
    RecyclerView rvFilesList;
    LinearLayoutManager userListLayoutManager;
    LinearLayoutManager fileListLayoutManager;
    FloatingActionButton fabAddButton;
    /**
     * Holds the most recent bottom sheet. showOptions and showOptionsForSharing both overwrite it,
     * and their row listeners dismiss whichever sheet is current.
     */
    BottomSheetDialog dialog;
    PopupWindow popup;

    /**
     * Read from the "user_id" extra. It is the contact id when entityType is 1 and the group id
     * otherwise, and it is the key for every database query and server payload here.
     */
    String entityID;
    String fileUserName;
    boolean isOrangeMemeber = false;
    boolean isOrangeGroup = false;
    /**
     * Defaults to 1 when the extra is missing. The handler treats 1 as a one-to-one contact and 2
     * as a group when it matches incoming messages.
     */
    int entityType;
    String entityName;
    /**
     * deleteTheFile compares this value with "Tm Files" and "My Deck" to decide whether to tell
     * tmFileFragment to reload.
     */
    String lableName;
    /**
     * Set when the screen is opened from a message search. initView then opens the search bar with
     * seachText already entered and loads the filtered rows first.
     */
    boolean isSearchMessage = false;
    String seachText = "";

    public static int LIST = 1;
    public static int GRID = 2;
    int listType = LIST;

    //Search View
    RelativeLayout rl_searchView;
    EditText search_et;
    TextView tvNodata;

    //Advanced Filter
    String fromDate;
    String toDate;
    String filetype;
    String filetag;
    ImageView advanced_search_image;
    /**
     * Position of the chosen date range in the advanced search screen. clearTheSearch sets it to
     * -1, and a result without the extra makes it 0.
     */
    int selectedPosition;
    boolean isCustomSelected = false;
    boolean sentChecked = false;
    boolean receivedChecked = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // The theme must be applied before setContentView so the layout is inflated with the right
        // styles. A stored value of 1 means dark; any other value, including the default 0, gives
        // the light theme.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.filedeck_files_layout);
        // Also sets the app-wide AppCompat night mode to match the stored choice, so later screens
        // use the same mode.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Marks this screen as the one in front for the socket layer. onResume sets the same value
        // again, so it is current whenever the screen comes back.
        AppSocket.SOCKET_OPENED_ACTIVITY = 13;
        // Publishes uiHandler so other components can post events here. onDestroy sets it back to
        // null.
        HandlerHolder.fileuserHandler = uiHandler;
        // The tables have to exist before getBundleData, which looks up the contact or group name
        // through usersTable or groupsTable.
        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(this);
        if (usersTable == null)
            usersTable = UsersTable.getInstance(this);
        if (groupsTable == null)
            groupsTable = GroupsTable.getInstance(this);
        // getBundleData must run before initView, because initView puts fileUserName in the title
        // and starts the queries that use entityID and entityType.
        getBundleData();
        initView();
    }

    /**
     * Created without a Looper while the activity is built on the main thread, so it is bound to
     * the main looper and handleMessage runs on the UI thread. Each case reads msg.obj as the type
     * its sender supplies.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // new message for this conversation
                case 1171: {
                    if (msg.obj != null) {
                        if (conversationTable == null)
                            conversationTable = ConversationTable.getInstance(FileDectAllUsersFilesActivity.this);
                        JSONObject messageData = (JSONObject) msg.obj;
                        // getTheEntityType works out the conversation type from the message's
                        // is_group, entity and entity_type fields. It returns a string, so it is
                        // compared with entityType turned into text.
                        String entityTypeMessage = conversationTable.getTheEntityType(messageData.optString("is_group"),
                                messageData.optString("entity"), messageData.optString("entity_type"));
                        if (entityTypeMessage.equals(String.valueOf(entityType))) {
                            // For a contact, a message belongs to this screen when the contact is
                            // either the sender or the receiver. For a group, only a receiver id
                            // equal to the group id counts.
                            if (entityType == 1) {
                                if (messageData.optString("sender_id").equals(entityID) || messageData.optString("receiver_id").equals(entityID)) {
                                    // The file row is rebuilt from the local table by message id.
                                    // A null result is skipped, so the list changes only when the
                                    // table returns a row.
                                    GalleryModel mode = conversationTable.getGallayModelObjectByMessageId(messageData.optString("message_id"), entityType);
                                    if (mode != null) {
                                        addTheFileToList(mode);
                                    }
                                }

                            } else if (entityType == 2 && messageData.optString("receiver_id").equals(entityID)) {
                                GalleryModel mode = conversationTable.getGallayModelObjectByMessageId(messageData.optString("message_id"), entityType);
                                if (mode != null) {
                                    addTheFileToList(mode);
                                }
                            }
                        }
                    }
                }
                break;
                // download progress
                case 4: {
                    if (msg.obj != null && galleryList != null && galleryList.size() > 0) {
                        JSONObject mData = (JSONObject) msg.obj;
                        if (mData != null && mData.optString("msgId") != null) {
                            updateTheListItem(mData.optString("msgId"), mData.optString("path"), true, mData.optString("progress"), false);
                        }

                    }
                }
                break;
                // download failed
                case 0: {
                    if (msg.obj != null && galleryList != null && galleryList.size() > 0) {
                        String messageID = (String) msg.obj;
                        if (messageID != null && !messageID.trim().isEmpty()) {
                            updateTheListItem(messageID, "Error While downloading");
                        }
                    }
                }
                break;
                // download failed for lack of network
                case 5: {
                    if (msg.obj != null && galleryList != null && galleryList.size() > 0) {
                        String messageID = (String) msg.obj;
                        if (messageID != null && !messageID.trim().isEmpty()) {
                            updateTheListItem(messageID, getString(R.string.Check_network_connection));
                        }
                    }
                }
                break;
                // download failed with a message to show
                case 63: {
                    if (msg.obj != null && galleryList != null && galleryList.size() > 0) {
                        JSONObject mData = (JSONObject) msg.obj;
                        if (mData != null && mData.optString("message_id") != null) {
                            updateTheListItem(mData.optString("message_id"), mData.optString("message"));
                        }
                    }
                }
                break;
                // download finished
                case 1: {
                    if (msg.obj != null && galleryList != null && galleryList.size() > 0) {
                        JSONObject mData = (JSONObject) msg.obj;
                        if (mData != null && mData.optString("msgId") != null) {
                            updateTheListItem(mData.optString("msgId"), mData.optString("path"), false, "", true);
                        }

                    }
                }
                break;
                // files deleted
                case 100006: {
                    if (msg.obj != null) {
                        try {
                            JSONObject messageData = (JSONObject) msg.obj;
                            if (messageData.optInt("entity_type") == entityType) {
                                if (messageData.optString("user_id").equals(entityID) || messageData.optString("entity_id").equals(entityID)) {
                                    JSONArray deletedMessageList = messageData.optJSONArray("message_id");
                                    if (deletedMessageList != null && deletedMessageList.length() > 0) {
                                        for (int i = 0; i < deletedMessageList.length(); i++) {
                                            for (int j = 0; j < galleryList.size(); j++) {
                                                if (galleryList.get(j).getMessageID() != null && galleryList.get(j).getMessageID().equals(deletedMessageList.get(i).toString()))
                                                    galleryList.remove(j);
                                            }
                                            for (int k = 0; k < galleryListOriginal.size(); k++) {
                                                if (galleryListOriginal.get(k).getMessageID() != null && galleryListOriginal.get(k).getMessageID().equals(deletedMessageList.get(i).toString()))
                                                    galleryListOriginal.remove(k);
                                            }
                                        }
                                    }
                                    // Once the unfiltered list is empty, nothing is left to show,
                                    // so the screen opens the file deck and finishes. The adapter
                                    // update below is still posted.
                                    if (galleryListOriginal!=null && galleryListOriginal.size()==0){
                                        Navigation.getInstance().openFileDeck(FileDectAllUsersFilesActivity.this,false);
                                        finish();
                                    }
                                    // This handler already runs on the main thread, so
                                    // runOnUiThread runs the block at once. It gives the adapter
                                    // the current galleryList, because that reference may have
                                    // been replaced by a search.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (fileListAdapter != null) {
                                                fileListAdapter.setTheList(galleryList);
                                                fileListAdapter.notifyDataSetChanged();
                                            }
                                        }
                                    });

                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
                // file renamed
                case Values.RecentList.UPDATE_FILE_NAME: {
                    if (msg.obj != null) {
                        JSONObject messageObject = (JSONObject) msg.obj;
                        for (int i = 0; i < galleryList.size(); i++) {
                            if (galleryList.get(i).getMessageID() != null && galleryList.get(i).getMessageID().equals(messageObject.optString("message_id"))) {
                                galleryList.get(i).setEditedFileName(messageObject.optString("filename"));
                                break;
                            }
                        }
                        for (int i = 0; i < galleryListOriginal.size(); i++) {
                            if (galleryListOriginal.get(i).getMessageID() != null && galleryListOriginal.get(i).getMessageID().equals(messageObject.optString("message_id"))) {
                                galleryListOriginal.get(i).setEditedFileName(messageObject.optString("filename"));
                                break;
                            }
                        }
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (fileListAdapter != null) {
                                    fileListAdapter.setTheList(galleryList);
                                    fileListAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                }
                break;
                // After a sync the rows are reloaded from the database, but only while the search
                // bar is hidden, so an active search is not thrown away.
                case Values.RecentList.AFTER_SYNC: {
                    if (rl_searchView != null && rl_searchView.getVisibility() == View.GONE) {
                        clearTheSearch(true);
                    }
                }
                break;
                // tag added
                case Values.FileDeck.NEWTAG: {
                    JSONObject tagObject = (JSONObject) msg.obj;
                    updateTheTagData(tagObject, 1);
                }
                break;
                // tag removed
                case Values.FileDeck.REMOVETAG: {
                    JSONObject tagObject = (JSONObject) msg.obj;
                    updateTheTagData(tagObject, 0);
                }
                break;
                // comment added
                case Values.FileDeck.NEWCOMMENT: {
                    JSONObject tagObject = (JSONObject) msg.obj;
                    updateTheCommentData(tagObject);
                }
                break;
                default: {

                }
            }
        }
    };

    /**
     * Appends the new comment text to the matching row in galleryList only, with no separator. For
     * example, existing "ok" plus "done" gives "okdone". galleryListOriginal is not touched, and
     * the method returns at once when the list is empty or the payload is null.
     */
    private void updateTheCommentData(JSONObject tagObject) {
        if (galleryList == null || galleryList.size() <= 0 || tagObject == null) {
            return;
        }
        for (int i = 0; i < galleryList.size(); i++) {
            if (galleryList.get(i).getMessageID().equals(tagObject.optString("message_id"))) {
                String comments = "";

                if (galleryList.get(i).getComments() != null && !galleryList.get(i).getComments().trim().isEmpty()) {
                    comments = galleryList.get(i).getComments();
                }
                comments += tagObject.optJSONObject("comment").optString("comment");
                galleryList.get(i).setComments(comments);
                // The refresh is posted to the main looper, so the adapter is always changed on
                // the UI thread, whatever thread called in.
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fileListAdapter != null) {
                            fileListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * type 1 appends the tags from the payload: the "tags" string is parsed as a JSON array, and
     * brackets and quotes are stripped. For example, existing "a" with tags ["b","c"] becomes
     * "a,b,c". Any other type replaces the row's tags with what conversationTable now holds for
     * that message. Only the first match in galleryList is changed.
     */
    private void updateTheTagData(JSONObject tagObject, int type) {
        if (galleryList == null || galleryList.size() <= 0) {
            return;
        }
        for (int i = 0; i < galleryList.size(); i++) {
            if (galleryList.get(i).getMessageID() != null && tagObject.optString("message_id") != null && galleryList.get(i).getMessageID().equals(tagObject.optString("message_id"))) {
                if (type == 1) {
                    String tags = "";

                    if (galleryList.get(i).getTags() != null && !galleryList.get(i).getTags().trim().isEmpty()) {
                        tags = galleryList.get(i).getTags();
                    }
                    String tag = Helper.stringToJsonArray(tagObject.optString("tags")).toString().replace("[", "").replace("]", "").replace("\"", "");
                    tags = tags + "," + tag;
                    galleryList.get(i).setTags(tags);
                } else {
                    String tags = conversationTable.getTheTags(galleryList.get(i).getMessageID());
                    galleryList.get(i).setTags(tags);
                }
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (fileListAdapter != null) {
                            fileListAdapter.notifyDataSetChanged();
                        }
                    }
                });
                break;
            }
        }
    }

    /**
     * Failure path for a download: the first matching row is marked not downloaded, its progress
     * is cleared and only that row is redrawn. The toast with the given text is shown even if no
     * row matches.
     */
    private void updateTheListItem(String messageID, String message) {
        if (galleryList != null && galleryList.size() > 0) {
            for (int i = 0; i < galleryList.size(); i++) {
                if (galleryList.get(i).getMessageID() != null && messageID != null && galleryList.get(i).getMessageID().equals(messageID)) {
                    galleryList.get(i).setDownloaded(false);
                    galleryList.get(i).setProgress(null);
                    galleryList.set(i, galleryList.get(i));
                    // The index is copied to a final local, because the anonymous Runnable can
                    // only capture effectively final variables. The row is redrawn by position
                    // with notifyItemChanged.
                    final int finalI = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fileListAdapter != null && finalI >= 0) {
                                fileListAdapter.notifyItemChanged(finalI, galleryList.get(finalI));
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
                ToastUtil.getInstance().showToast(FileDectAllUsersFilesActivity.this, message);
            }
        });
    }

    /**
     * A new file always goes to the top of the unfiltered list. While the search bar is visible it
     * is kept out of galleryList and the adapter, so the search results stay as they are until the
     * search is cleared.
     */
    private void addTheFileToList(final GalleryModel galleryModel) {
        if (rl_searchView != null && rl_searchView.getVisibility() == View.VISIBLE) {
            galleryListOriginal.add(0, galleryModel);
        } else {
            galleryListOriginal.add(0, galleryModel);
            if (galleryList != null) {
                galleryList.add(0, galleryModel);
            }
            // The model is also passed to the adapter through addItem before the full refresh, so
            // the adapter's own copy of the rows gets the file as well.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fileListAdapter != null) {
                        fileListAdapter.addItem(galleryModel);
                        fileListAdapter.notifyDataSetChanged();
                    }
                }
            });

        }

    }

    /**
     * Shared by the progress and completion events. With isDowndloading true, only the progress
     * text is stored. Otherwise path is stored, and the downloaded flag is set from isDonwloaded.
     * For example, (id, p, true, "40", false) shows 40 on that row, and (id, p, false, "", true)
     * saves p and marks the row downloaded.
     */
    private void updateTheListItem(String messageID, String path, boolean isDowndloading, String progress, boolean isDonwloaded) {
        if (galleryList != null && galleryList.size() > 0) {
            for (int i = 0; i < galleryList.size(); i++) {
                if (galleryList.get(i).getMessageID() != null && messageID != null && galleryList.get(i).getMessageID().equals(messageID)) {
                    if (isDowndloading) {
                        galleryList.get(i).setProgress(progress);
                    } else {
                        galleryList.get(i).setPath(path);
                    }
                    galleryList.get(i).setDownloaded(isDonwloaded);
                    galleryList.set(i, galleryList.get(i));
                    final int finalI = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (fileListAdapter != null && finalI >= 0) {
                                fileListAdapter.notifyItemChanged(finalI, galleryList.get(finalI));
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters uiHandler, so events posted after the screen is gone no longer reach it.
        HandlerHolder.fileuserHandler = null;

    }

    private void initView() {
        actionBack = findViewById(R.id.backButton);
        optionMore = findViewById(R.id.optionMore);
        actionDeleteFromServer = findViewById(R.id.actionDeleteFromServer);
        // optionMore opens the popup that switches between list and grid.
        optionMore.setVisibility(View.VISIBLE);
        optionMore.setOnClickListener(this);

        actionLable = findViewById(R.id.label);
        actionLable.setText(fileUserName);
        fabAddButton = findViewById(R.id.fabAddButton);


        actionForkout = findViewById(R.id.forkOutButton);
        actionForkout.setVisibility(View.VISIBLE);
        // The button is given the search icon and used as the toggle for the search bar, which
        // onClick handles under forkOutButton.
        actionForkout.setImageResource(R.drawable.ic_search);
        actionForkout.setOnClickListener(FileDectAllUsersFilesActivity.this);

        actionBar = findViewById(R.id.actionBar);
        rlFileOptions = findViewById(R.id.rlFileOptions);
        rlNodate = findViewById(R.id.rlNodate);
        tvNodata = findViewById(R.id.tvNodata);


        rl_searchView = findViewById(R.id.rl_searchView);
        search_et = findViewById(R.id.search_et);
        advanced_search_image = findViewById(R.id.advanced_search_image);
        clearSearch = findViewById(R.id.clearSearch);

        clearSearch.setOnClickListener(this);
        advanced_search_image.setOnClickListener(this);

        ibCloseSelection = findViewById(R.id.ibCloseSelection);
        tvSelectedCount = findViewById(R.id.tvSelectedCount);


        actionDelete = findViewById(R.id.actionDelete);
        actionDownload = findViewById(R.id.actionDownload);
        actionShare = findViewById(R.id.actionShare);
        actionDelete.setOnClickListener(this);
        actionDownload.setOnClickListener(this);
        actionShare.setOnClickListener(this);
        actionDeleteFromServer.setOnClickListener(this);

        actionBack.setOnClickListener(this);
        fabAddButton.setOnClickListener(this);
        ibCloseSelection.setOnClickListener(this);


        rvFilesList = findViewById(R.id.rvFilesList);
        // The screen starts as a vertical list. updateTheAdapter later swaps in a three-column
        // grid when the user asks.
        fileListLayoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        rvFilesList.setLayoutManager(fileListLayoutManager);

        // The progress indicator is opened here. setTheList and searchTheData close it on the UI
        // thread once rows are ready.
        new Thread(new Runnable() {
            @Override
            public void run() {
                Helper.getInstance().openProgress(FileDectAllUsersFilesActivity.this);
            }
        }).start();

        // When launched from a message search, the bar opens with the search text already entered,
        // and the thread below loads filtered rows instead of the full set.
        if (isSearchMessage) {
            search_et.setText(seachText);
            search_et.requestFocus();
            rl_searchView.setVisibility(View.VISIBLE);
        }
        search_et.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing filters through the adapter's own search. Blank text is ignored, so
                // clearing the field by hand does not restore the list; clearSearch and the toggle
                // do that through clearTheSearch.
                if (fileListAdapter != null && !s.toString().trim().isEmpty()) {
                    fileListAdapter.search(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Loads rows on a worker thread. In search mode, searchTheData posts its query to the UI
        // thread and getTheOriginalList fills the unfiltered list here. Otherwise getTheUsersList
        // loads both lists with no filter.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (isSearchMessage) {
                    searchTheData("", "", "", "", false, false,search_et.getText().toString());
                    getTheOriginalList();
                }else{
                    getTheUsersList();
                }
            }
        }).start();
    }

    /**
     * Fills only galleryListOriginal, with every filter empty, and leaves galleryList as the
     * search set it. The list returned by the table replaces the old reference.
     */
    private void getTheOriginalList() {
        if (galleryListOriginal == null) {
            galleryListOriginal = new ArrayList<>();
        }
        galleryListOriginal = conversationTable.getTheFileFileters(entityID, entityType, "", "", "", "", false, false,"");
    }
    /**
     * Loads every file for the entity with no filters. galleryListOriginal is emptied and refilled
     * with the same model objects, so a change to a row shows in both lists, while adding or
     * removing rows must still be done on each list.
     */
    private void getTheUsersList() {
        galleryList = conversationTable.getTheFileFileters(entityID, entityType, "", "", "", "", false, false,"");
        if (galleryListOriginal != null && galleryListOriginal.size() > 0) {
            galleryListOriginal.clear();
        }
        if (galleryListOriginal == null) {
            galleryListOriginal = new ArrayList<>();
        }
        galleryListOriginal.addAll(galleryList);
        setTheList(galleryList);
    }

    /**
     * Runs on the UI thread. The first non-empty list creates the adapter and attaches it, later
     * lists are handed to the existing adapter, and a null or empty list leaves the adapter as it
     * is. The progress indicator is closed in every case.
     */
    private void setTheList(List<GalleryModel> galleryList) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (galleryList != null && galleryList.size() > 0) {
                    if (fileListAdapter == null) {
                        fileListAdapter = new FileListAdapter(FileDectAllUsersFilesActivity.this, galleryList, adapterHanlder,0);
                        rvFilesList.setAdapter(fileListAdapter);
                    } else {
                        fileListAdapter.setTheList(galleryList);
                        fileListAdapter.notifyDataSetChanged();
                    }

                }
                Helper.getInstance().closeProgress(FileDectAllUsersFilesActivity.this);
            }
        });
    }

    /**
     * galleryList is what the adapter currently shows and may be a search result.
     * galleryListOriginal is the full set for the entity, used to restore after a search and to
     * send message ids to advanced search.
     */
    List<GalleryModel> galleryList = new ArrayList<>();
    List<GalleryModel> galleryListOriginal = new ArrayList<>();
    FileListAdapter fileListAdapter;

    /**
     * Row actions posted by FileListAdapter: 1 opens the options sheet, 2 and 8 open file info, 3
     * asks to delete locally, 4 downloads if the network is up, 6 enters selection mode and 7
     * leaves it. Any other code is ignored.
     */
    Handler adapterHanlder = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    showOptions((GalleryModel) msg.obj);
                    break;
                case 2:
                    openInfoFileInfPage((GalleryModel) msg.obj);
                    break;
                case 3:
                    confirmationDilaog((GalleryModel) msg.obj, false, false);
                    break;
                case 4:
                    if (Helper.getConnectivityStatus(FileDectAllUsersFilesActivity.this))
                        downloadTheFile((GalleryModel) msg.obj);
                    else
                        ToastUtil.getInstance().showToast(FileDectAllUsersFilesActivity.this, getString(R.string.Check_network_connection));
                    break;
                case 6:
                    setTheViews();
                    break;
                case 7:
                    clearTheSelection();
                    break;
                case 8:
                    openInfoFileInfPage((GalleryModel) msg.obj);
                    break;

            }
        }

    };

    /**
     * Selection mode hides the normal toolbar and shows the bar with the bulk actions.
     * clearTheSelection reverses both steps.
     */
    private void setTheViews() {
        actionBar.setVisibility(View.GONE);
        rlFileOptions.setVisibility(View.VISIBLE);
    }

    /**
     * Runs on its own thread. A stored path that already contains the server image path is used as
     * it is. Otherwise it is appended to that path, so a relative "a.pdf" becomes
     * Api.getImagePath() + "a.pdf". The message id and both user ids go to DownloadTask with the
     * URL.
     */
    private void downloadTheFile(GalleryModel galleryModel) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (galleryModel.getPath().contains(Api.getImagePath())) {
                    new DownloadTask(FileDectAllUsersFilesActivity.this, galleryModel.getPath(), galleryModel.getMessageID(), fileUserName,
                            galleryModel.getReceiverid(), galleryModel.getSenderid(), false).execute(galleryModel.getPath());
                } else
                    new DownloadTask(FileDectAllUsersFilesActivity.this, galleryModel.getPath(), galleryModel.getMessageID(), fileUserName,
                            galleryModel.getReceiverid(), galleryModel.getSenderid(), false).execute(Api.getImagePath() + galleryModel.getPath());
            }
        }).start();
    }

    /**
     * Options sheet for one row. Delete from server is always offered. Local delete and sharing
     * outside the app appear only for downloaded files, and the download row is hidden only for
     * them. View, info and share-to-My-Deck are always hidden here.
     */
    private void showOptions(GalleryModel galleryModel) {
        try {
            dialog = new BottomSheetDialog(this);
            LayoutInflater mInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View contentView = mInflater.inflate(R.layout.fileoptions_layout, null);
            dialog.setContentView(contentView);
            View parent = (View) contentView.getParent();
            // The sheet's container is made transparent so only the inflated layout's own
            // background is drawn.
            parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
            // The peek height can only be read once the content has been laid out, so it is set in
            // the show listener. The sheet then opens at full content height.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    mBehavior.setPeekHeight(contentView.getHeight());
                }
            });
            RelativeLayout rlView = dialog.findViewById(R.id.rlView);
            RelativeLayout rlInfoView = dialog.findViewById(R.id.rlInfoView);
            RelativeLayout rlDownloadView = dialog.findViewById(R.id.rlDownloadView);
            RelativeLayout rlDeleteView = dialog.findViewById(R.id.rlDeleteView);
            RelativeLayout rlDeleteViewServer = dialog.findViewById(R.id.rlDeleteViewServer);
            RelativeLayout rlShareToTMView = dialog.findViewById(R.id.rlShareToTMView);
            RelativeLayout rlShareToMyDeckView = dialog.findViewById(R.id.rlShareToMyDeckView);
            RelativeLayout rlShareToOtherView = dialog.findViewById(R.id.rlShareToOtherView);
            TextView tvDeleteLocal = dialog.findViewById(R.id.tvDeleteLocal);
            TextView tvDeleteServer = dialog.findViewById(R.id.tvDeleteServer);
            tvDeleteLocal.setText(getString(R.string.Delete_From_Local));
            tvDeleteServer.setText(getString(R.string.Delete_from_server));

            View viewDownload = dialog.findViewById(R.id.viewDownload);
            rlDeleteViewServer.setVisibility(View.VISIBLE);
            if (galleryModel.isDownloaded()) {
                rlDeleteView.setVisibility(View.VISIBLE);
                rlDownloadView.setVisibility(View.GONE);
                viewDownload.setVisibility(View.GONE);
                rlShareToOtherView.setVisibility(View.VISIBLE);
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
                    if (galleryModel.isDownloaded()) {
                        openFileViewPage(galleryModel);
                    } else {
                        ToastUtil.getInstance().showToast(FileDectAllUsersFilesActivity.this, "download the file");
                    }
                }
            });
            rlInfoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    openInfoFileInfPage(galleryModel);
                }
            });
            rlDeleteView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    confirmationDilaog(galleryModel, false, false);
                }
            });
            rlDeleteViewServer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    confirmationDilaog(galleryModel, false, true);
                }
            });
            rlDownloadView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (Helper.getConnectivityStatus(FileDectAllUsersFilesActivity.this))
                        downloadTheFile(galleryModel);
                    else
                        ToastUtil.getInstance().showToast(FileDectAllUsersFilesActivity.this, getString(R.string.Check_network_connection));
                }
            });
            // The int passed to shareTheFile is the share target: 0 for the TM row, 1 for My Deck
            // and 2 for other apps. Each call sends one-element arrays of message id and path.
            rlShareToTMView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    JSONArray mPath = new JSONArray();
                    JSONArray mMessageID = new JSONArray();
                    mMessageID.put(galleryModel.getMessageID());
                    mPath.put(galleryModel.getPath());
                    shareTheFile(galleryModel, 0, mMessageID, mPath);
                }
            });
            rlShareToMyDeckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    JSONArray mPath = new JSONArray();
                    JSONArray mMessageID = new JSONArray();
                    mMessageID.put(galleryModel.getMessageID());
                    mPath.put(galleryModel.getPath());
                    shareTheFile(galleryModel, 1, mMessageID, mPath);
                }
            });
            rlShareToOtherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    // Sharing outside the app is refused with a toast while the global
                    // FILE_SHARING_IS_ENABLED flag is off.
                    if (AppSocket.FILE_SHARING_IS_ENABLED) {
                        JSONArray mPath = new JSONArray();
                        JSONArray mMessageID = new JSONArray();
                        mMessageID.put(galleryModel.getMessageID());
                        mPath.put(galleryModel.getPath());

                        shareTheFile(galleryModel, 2, mMessageID, mPath);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.getInstance().showToast(FileDectAllUsersFilesActivity.this, getString(R.string.External_sharing_is_disable));
                            }
                        });
                    }
                }
            });
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Hides any keyboard left open by the search field, and sets the socket screen marker
        // again, because this screen may be coming back from another one.
        hideKeyboard();
        AppSocket.SOCKET_OPENED_ACTIVITY = 13;
    }

    /**
     * Does anything only when the input method manager is active. Exceptions are caught and
     * printed, so a failure here never stops onResume.
     */
    private void hideKeyboard() {
        try {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputManager != null) {
                if (inputManager.isActive()) {
                    // SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    getWindow().setSoftInputMode(3);
                    if (getCurrentFocus() != null) {
                        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order of work: the local database row is deleted first, then the item is removed from the
     * shown and unfiltered lists, then the server request is sent or queued, then the screen and other handlers
     * are updated.
     */
    private void deleteTheFile(GalleryModel galleryModel, boolean isDeleteServer) {
        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(this);

        // The table receives the path and downloaded flag along with the id, so it can deal with
        // the local file as well as the message row.
        conversationTable.deleteTheMessage(galleryModel.getMessageID(), galleryModel.getPath(), galleryModel.isDownloaded());
        if (galleryList != null && galleryList.size() > 0) {
            for (int i = 0; i < galleryList.size(); i++) {
                if (galleryList.get(i).getMessageID().equals(galleryModel.getMessageID())) {
                    galleryList.remove(i);
                }
            }
        }

        if (galleryListOriginal != null) {
            for (int i = 0; i < galleryListOriginal.size(); i++) {
                if (galleryModel.getMessageID().equals(galleryListOriginal.get(i).getMessageID())) {
                    galleryListOriginal.remove(i);
                }
            }
        }

        // The server payload lists the ids as an array even for one file, so single and bulk
        // deletes send the same shape.
        JSONArray mMessageArray = new JSONArray();
        mMessageArray.put(galleryModel.getMessageID());
        JSONObject mMessageObject = new JSONObject();
        try {
            mMessageObject.put("message_id", mMessageArray);
            mMessageObject.put("entity_id", entityID);
            mMessageObject.put("entity_type", entityType);
            mMessageObject.put("user_id", AppSocket.loginUserID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (isDeleteServer) {
            // The offline queue in "delete_message_ids" is a JSON array of objects, each with a
            // "data" array of payloads. The payload is appended to the last object. For example, a
            // stored [{"data":[A]}] becomes [{"data":[A,B]}], and an empty preference becomes
            // [{"data":[B]}].
            if (AppSocket.mSocket == null || !AppSocket.mSocket.connected()) {
                // keep the request until the socket is back
                try {
                    SharedPreferences.Editor mSharedPreferenceEdit = sharedPreferences.edit();
                    JSONObject parentObject = new JSONObject();
                    JSONArray parentArray = new JSONArray();
                    JSONArray dataArray = new JSONArray();
                    if (sharedPreferences != null && sharedPreferences.getString("delete_message_ids", "") != null && !sharedPreferences.getString("delete_message_ids", "").trim().equals("null") && !sharedPreferences.getString("delete_message_ids", "").trim().isEmpty()) {
                        String data = sharedPreferences.getString("delete_message_ids", "");
                        if (data != null && !data.trim().isEmpty() && !data.trim().equals("null")) {
                            parentArray = new JSONArray(data);
                            if (parentArray != null && parentArray.length() > 0) {
                                for (int i = 0; i < parentArray.length(); i++) {
                                    parentObject = parentArray.optJSONObject(i);
                                }
                            }
                        }
                        if (parentObject != null && parentObject.length() > 0) {
                            dataArray = parentObject.optJSONArray("data");
                        } else {
                            parentObject.put("data", new JSONArray());
                            parentArray.put(parentObject);
                        }
                    } else {
                        parentObject.put("data", new JSONArray());
                        parentArray.put(parentObject);
                        mSharedPreferenceEdit.putString("delete_message_ids", parentArray.toString()).apply();
                    }
                    dataArray.put(mMessageObject);
                    parentObject.put("data", dataArray);
                    mSharedPreferenceEdit.putString("delete_message_ids", parentArray.toString()).apply();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With the socket connected, the request goes out at once as "delete_message". The
                // acknowledgement callback is empty, so the reply is not checked.
                AppSocket.mSocket.emit("delete_message", mMessageObject, new Ack() {
                    @Override
                    public void call(Object... args) {


                    }
                });
            }
        }

        // The shown list being empty sends the user back to the file deck. Otherwise the adapter
        // is given the current list and redrawn.
        if (galleryList != null && galleryList.size() == 0) {
            Navigation.getInstance().openFileDeck(FileDectAllUsersFilesActivity.this, false);
            finish();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (fileListAdapter != null) {
                        fileListAdapter.setTheList(galleryList);
                        fileListAdapter.notifyDataSetChanged();
                    }
                }
            });

        }
        // For either label, the TM files fragment is told to reload, if it is registered. Other
        // labels send nothing to it.
        if (lableName.equals("Tm Files") && HandlerHolder.tmFileFragment != null) {
            HandlerHolder.tmFileFragment.obtainMessage(Values.RecentList.UPDATE_THE_LIST).sendToTarget();
        } else if (lableName.equals("My Deck") && HandlerHolder.tmFileFragment != null) {
            HandlerHolder.tmFileFragment.obtainMessage(Values.RecentList.UPDATE_THE_LIST).sendToTarget();
        }
        try {
            // Also tells the new-message screen, with code 77 and the entity id and type, so it
            // can update that conversation.
            if (HandlerHolder.newmessageUiHandler != null) {
                JSONObject data = new JSONObject();
                data.put("entity_id", entityID);
                data.put("entity_type", entityType);
                HandlerHolder.newmessageUiHandler.obtainMessage(77, data).sendToTarget();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openFileViewPage(GalleryModel galleryModel) {
        Navigation.getInstance().openFilePreview(this, galleryModel, null, false);
    }

    private void openInfoFileInfPage(GalleryModel galleryModel) {
        try {
            Navigation.getInstance().openFileInfo(FileDectAllUsersFilesActivity.this, galleryModel, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * From Android Q on, if the user never chose a theme or chose to follow the system, a change
     * of night mode in uiMode recreates the screen so the theme matches. Other uiMode values leave
     * it as it is.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isThemeSetteShared = sharedPreferences.getBoolean("theme_selected", false);
            boolean isFollowsystem = sharedPreferences.getBoolean("theme_default", false);
            if (!isThemeSetteShared || isFollowsystem) {
                // normal UI type combined with night mode off (17) or on (33)
                switch (newConfig.uiMode) {
                    case 17:
                        recreate();
                        break;
                    case 33:
                        recreate();
                        break;
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * The parameter named entityType hides the field. It carries the share target (0 TM, 1 My
     * Deck, 2 other apps), not the conversation's type.
     */
    private void shareTheFile(GalleryModel galleryModel, int entityType, JSONArray messageID, JSONArray path) {
        Navigation.getInstance().shareTheFile(this, galleryModel, entityType, messageID, path);
    }

    /**
     * Reads every launch extra. fileUserName comes from the user profile when entityType is 1 and
     * from the group table otherwise; a missing profile leaves it null, so the title stays empty.
     */
    private void getBundleData() {
        entityID = getIntent().getStringExtra("user_id");
        isOrangeMemeber = getIntent().getBooleanExtra("orange_member", false);
        isOrangeGroup = getIntent().getBooleanExtra("orange_group", false);
        entityType = getIntent().getIntExtra("entity_type", 1);
        entityName = getIntent().getStringExtra("entiytname");
        lableName = getIntent().getStringExtra("lableName");
        isSearchMessage = getIntent().getBooleanExtra("isSerchMessage", false);
        seachText = getIntent().getStringExtra("searchtext");
        if (entityType == 1) {
            Contact contactModel = usersTable.getProfile(entityID);
            if (contactModel != null) {
                fileUserName = contactModel.getName();
            }
        } else {
            Contact contactModel = groupsTable.getGroupContact(entityID);
            fileUserName = contactModel.getName();
        }
    }

    @Override
    public void onClick(View view) {
        // forkOutButton shows the search bar, or, when it is already visible, hides it and
        // restores the full list. clearSearch also empties the text first.
        switch (view.getId()) {
            case R.id.backButton:
                onBackPressed();
                break;
            case R.id.advanced_search_image:
                openTheAdvanceSearch();
                break;
            case R.id.forkOutButton:
                if (rl_searchView != null && rl_searchView.getVisibility() != View.VISIBLE) {
                    rl_searchView.setVisibility(View.VISIBLE);
                } else {
                    rl_searchView.setVisibility(View.GONE);
                    clearTheSearch(false);
                }
                break;
            case R.id.clearSearch:
                search_et.getText().clear();
                rl_searchView.setVisibility(View.GONE);
                clearTheSearch(false);
                break;
            case R.id.ibCloseSelection:
                clearTheSelection();
                break;
            case R.id.actionDownload:
                if (Helper.getConnectivityStatus(FileDectAllUsersFilesActivity.this))
                    downloadTheSelectedFiles();
                else
                    ToastUtil.getInstance().showToast(FileDectAllUsersFilesActivity.this, getString(R.string.Check_network_connection));
                break;
            case R.id.actionShare:
                // Sharing selected files is blocked while the global sharing flag is off. The
                // toast is posted to the main looper.
                if (AppSocket.FILE_SHARING_IS_ENABLED) {
                    shareTheSelectedFiles();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.getInstance().showToast(FileDectAllUsersFilesActivity.this, getString(R.string.External_sharing_is_disable));
                        }
                    });
                }
                break;
            case R.id.actionDelete:
                // Both delete buttons go through the confirmation dialog in bulk mode. They differ
                // only in whether a server request follows.
                deleteTheSelectedFiles(false);
                break;
            case R.id.actionDeleteFromServer:
                deleteTheSelectedFiles(true);
                break;
            case R.id.optionMore:
                openTheOptions(view);
                break;
        }

    }

    /**
     * The advanced icon switches to its active look before launch. Message ids are taken from the
     * unfiltered list and joined by removing the brackets from List.toString, so ids m1 and m2 are
     * sent as "m1, m2". The result arrives in onActivityResult.
     */
    private void openTheAdvanceSearch() {
        advanced_search_image.setImageResource(R.drawable.advanced_search_active);
        List<String> messageIDList = new ArrayList<>();
        for (int i = 0; i < galleryListOriginal.size(); i++) {
            messageIDList.add(galleryListOriginal.get(i).getMessageID().trim());
        }
        Intent advsearchintent = new Intent(FileDectAllUsersFilesActivity.this, FileDeckAdvSearchActivity.class);
        advsearchintent.putExtra("entity_id", entityID);
        advsearchintent.putExtra("entity_type", entityType);
        advsearchintent.putExtra("isMyDeck", false);
        advsearchintent.putExtra("message_ids", messageIDList.toString().trim().replace("[", "").replace("]", ""));
        advsearchintent.putExtra("fromDate", fromDate);
        advsearchintent.putExtra("toDate", toDate);
        advsearchintent.putExtra("selectedPosition", selectedPosition);
        advsearchintent.putExtra("isCustomDateSelected", isCustomSelected);

        advsearchintent.putExtra("sent", sentChecked);
        advsearchintent.putExtra("receive", receivedChecked);
        advsearchintent.putExtra("file_type", filetype);
        advsearchintent.putExtra("tags", filetag);
        startActivityForResult(advsearchintent, Values.MyActionsRequestCode.ADVANCED_SEARCH);
    }

    /**
     * Resets every advanced filter field, hides the no-data view, closes the keyboard and restores
     * the idle icon. isEntityList false refills galleryList from galleryListOriginal without a
     * query; true reloads both lists from the table, which the after-sync event uses.
     */
    private void clearTheSearch(boolean isEntityList) {
        fromDate = "";
        toDate = "";
        selectedPosition = -1;
        isCustomSelected = false;
        sentChecked = false;
        receivedChecked = false;
        filetag = "";
        filetype = "";
        rlNodate.setVisibility(View.GONE);
        if (search_et!=null)
            Helper.getInstance().closeKeyBoard(this,search_et);
        advanced_search_image.setImageResource(R.drawable.advance_search);
        // Callers run on the main thread, so this block runs at once and empties the list the
        // adapter may be holding before it is refilled below.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (galleryList!=null && galleryList.size()>0){
                    galleryList.clear();
                }
                if (fileListAdapter!=null){
                    fileListAdapter.notifyDataSetChanged();
                }
            }
        });
        if (galleryList!=null && galleryList.size()>0){
            galleryList.clear();
        }
        if (!isEntityList) {
            galleryList.addAll(galleryListOriginal);
            setTheList(galleryList);
        }else{
            getTheUsersList();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results from advanced search that carry data are handled, so backing out without a
        // result keeps the current rows.
        if (data != null && requestCode == Values.MyActionsRequestCode.ADVANCED_SEARCH) {
            search(data);
        }
    }

    /**
     * Filters change only when the result's "apply" flag is true. The typed search text is
     * combined with the returned filters in one query.
     */
    private void search(Intent data) {
        boolean apply = data.getBooleanExtra("apply", false);
        if (apply) {
            fromDate = data.getStringExtra("fromDate");
            toDate = data.getStringExtra("toDate");
            selectedPosition = data.getIntExtra("selectedPosition", 0);
            isCustomSelected = data.getBooleanExtra("isCustomDateSelected", false);
            filetype = data.getStringExtra("file_type");
            filetag = data.getStringExtra("tags");

            sentChecked = data.getBooleanExtra("sent", false);
            receivedChecked = data.getBooleanExtra("receive", false);
            searchTheData(fromDate, toDate, filetype, filetag, sentChecked, receivedChecked,search_et.getText().toString());
        }
    }

    /**
     * The whole body is posted to the UI thread, including the table query. The Runnable's
     * fromDate to searchText are this method's parameters, which hide the fields, so entityID and
     * entityType are named through the activity. A non-empty result goes through setTheList; an
     * empty one shows the no-data view and leaves the emptied adapter in place.
     */
    private void searchTheData(String fromDate, String toDate, String filetype, String filetag, boolean sentChecked, boolean receivedChecked,String searchText) {
        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(this);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (galleryList != null && galleryList.size() > 0) {
                    galleryList.clear();
                }
                // The adapter's own unfiltered copy is reset, so its text search works on the new
                // result rather than on the old rows.
                if (fileListAdapter != null) {
                    fileListAdapter.resetFileOrginalList();
                    fileListAdapter.notifyDataSetChanged();
                }

                galleryList =   conversationTable.getTheFileFileters(FileDectAllUsersFilesActivity.this.entityID, FileDectAllUsersFilesActivity.this.entityType, fromDate, toDate, filetype, filetag, sentChecked, receivedChecked,searchText);
                if (galleryList != null && galleryList.size() > 0) {
                    rlNodate.setVisibility(View.GONE);
                    setTheList(galleryList);
                } else {
                    rlNodate.setVisibility(View.VISIBLE);
                }
                Helper.getInstance().closeProgress(FileDectAllUsersFilesActivity.this);
            }
        });
    }

    /**
     * Starts one download thread for each selected row that is not yet downloaded. Downloaded
     * selections are skipped.
     */
    private void downloadTheSelectedFiles() {
        for (int i = 0; i < galleryList.size(); i++) {
            if (galleryList.get(i).getSelected() && !galleryList.get(i).isDownloaded()) {
                downloadTheFile(galleryList.get(i));
            }
        }
    }

    private void shareTheSelectedFiles() {
        showOptionsForSharing();
    }

    /**
     * Reuses the options layout but shows only the share rows, with their icons hidden. TM and My
     * Deck share every selected row. Other apps need every selected file downloaded: one missing
     * file shows a toast and shares nothing, even if the others are ready.
     */
    private void showOptionsForSharing() {
        try {
            dialog = new BottomSheetDialog(this);
            LayoutInflater mInflater = (LayoutInflater) getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View contentView = mInflater.inflate(R.layout.fileoptions_layout, null);
            dialog.setContentView(contentView);
            View parent = (View) contentView.getParent();
            parent.setBackgroundColor(getResources().getColor(android.R.color.transparent));
            BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    mBehavior.setPeekHeight(contentView.getHeight());
                }
            });
            RelativeLayout rlShareOptions = dialog.findViewById(R.id.rlShareOptions);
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
            ImageView shareToTMView = dialog.findViewById(R.id.shareToTMView);
            ImageView shareToMyDeckView = dialog.findViewById(R.id.ShareToMyDeckView);
            ImageView shareToOtherDeckView = dialog.findViewById(R.id.ShareToOtherView);
            shareToOtherDeckView.setVisibility(View.INVISIBLE);
            shareToMyDeckView.setVisibility(View.INVISIBLE);
            shareToTMView.setVisibility(View.INVISIBLE);
            rlShareOptions.setVisibility(View.VISIBLE);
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
                    JSONArray mPath = new JSONArray();
                    JSONArray mMessageID = new JSONArray();
                    for (int j = 0; j < galleryList.size(); j++) {
                        if (galleryList.get(j).getSelected()) {
                            mMessageID.put(galleryList.get(j).getMessageID());
                            mPath.put(galleryList.get(j).getPath());

                        }
                    }
                    shareTheFiles(mPath, 0, mMessageID);
                }
            });
            rlShareToOtherView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    if (AppSocket.FILE_SHARING_IS_ENABLED) {
                        JSONArray mPath = new JSONArray();
                        JSONArray mMessageID = new JSONArray();
                        for (int j = 0; j < galleryList.size(); j++) {
                            if (galleryList.get(j).getSelected()) {
                                if (!galleryList.get(j).isDownloaded()) {
                                    ToastUtil.getInstance().showToast(FileDectAllUsersFilesActivity.this, getString(R.string.Download_the_media_file));
                                    return;
                                }
                                mMessageID.put(galleryList.get(j).getMessageID());
                                mPath.put(galleryList.get(j).getPath());

                            }
                        }
                        shareTheFiles(mPath, 2, mMessageID);
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.getInstance().showToast(FileDectAllUsersFilesActivity.this, getString(R.string.External_sharing_is_disable));
                            }
                        });
                    }
                }
            });
            rlShareToMyDeckView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dialog.dismiss();
                    JSONArray mPath = new JSONArray();
                    JSONArray mMessageID = new JSONArray();
                    for (int j = 0; j < galleryList.size(); j++) {
                        if (galleryList.get(j).getSelected()) {
                            mMessageID.put(galleryList.get(j).getMessageID());
                            mPath.put(galleryList.get(j).getPath());
                        }
                    }
                    shareTheFiles(mPath, 1, mMessageID);
                }
            });
            dialog.show();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The target int (0, 1 or 2) is passed through to Navigation, and the selection is cleared
     * once the share has been handed off.
     */
    private void shareTheFiles(JSONArray mPath, int entityType, JSONArray mMessageID) {

        Navigation.getInstance().shareTheMultipleFile(this, mPath, entityType, mMessageID);
        clearTheSelection();
    }

    /**
     * A null model with isMultipleFiles true makes the confirmation call deleteSelectedFiles.
     */
    private void deleteTheSelectedFiles(boolean isDeleteServer) {
        confirmationDilaog(null, true, isDeleteServer);
    }

    /**
     * Deletes every selected file in galleryList. The local status is updated first, then one
     * server request is sent or queued for all the ids together, then the items are removed from
     * the shown and unfiltered lists.
     */
    public void deleteSelectedFiles(boolean isDeleteServer) {
        JSONArray mMessageArray = new JSONArray();
        for (int i = 0; i < galleryList.size(); i++) {
            if (galleryList.get(i).getSelected()) {
                mMessageArray.put(galleryList.get(i).getMessageID());
            }
        }
        try {
            if (mMessageArray.length() > 0) {
                // The local change is made for the whole id array in one call, then for each id in
                // turn.
                conversationTable.updateTheMessageStatus2(mMessageArray, 0, true);
                for (int i = 0; i < mMessageArray.length(); i++) {
                    conversationTable.getheMessageId(mMessageArray.get(i).toString(), 0, true);
                }
                if (isDeleteServer) {
                    // The payload has the same keys as the single delete, with every selected id
                    // in "message_id", for example ["m1","m2"].
                    JSONObject mMessageObject = new JSONObject();
                    mMessageObject.put("entity_id", entityID);
                    mMessageObject.put("entity_type", entityType);
                    mMessageObject.put("message_id", mMessageArray);
                    mMessageObject.put("user_id", AppSocket.loginUserID);

                    // Uses the same "delete_message_ids" queue format as deleteTheFile, appending
                    // this payload to the last stored object.
                    if (AppSocket.mSocket == null || !AppSocket.mSocket.connected()) {
                        // keep the request until the socket is back
                        try {
                            SharedPreferences.Editor mSharedPreferenceEdit = sharedPreferences.edit();
                            JSONObject parentObject = new JSONObject();
                            JSONArray parentArray = new JSONArray();
                            JSONArray dataArray = new JSONArray();
                            if (sharedPreferences != null && sharedPreferences.getString("delete_message_ids", "") != null && !sharedPreferences.getString("delete_message_ids", "").trim().equals("null") && !sharedPreferences.getString("delete_message_ids", "").trim().isEmpty()) {
                                String data = sharedPreferences.getString("delete_message_ids", "");
                                if (data != null && !data.trim().isEmpty() && !data.trim().equals("null")) {
                                    parentArray = new JSONArray(data);
                                    if (parentArray != null && parentArray.length() > 0) {
                                        for (int i = 0; i < parentArray.length(); i++) {
                                            parentObject = parentArray.optJSONObject(i);
                                        }
                                    }
                                }
                                if (parentObject != null && parentObject.length() > 0) {
                                    dataArray = parentObject.optJSONArray("data");
                                } else {
                                    parentObject.put("data", new JSONArray());
                                    parentArray.put(parentObject);
                                }
                            } else {
                                parentObject.put("data", new JSONArray());
                                parentArray.put(parentObject);
                                mSharedPreferenceEdit.putString("delete_message_ids", parentArray.toString()).apply();
                            }
                            dataArray.put(mMessageObject);
                            parentObject.put("data", dataArray);
                            mSharedPreferenceEdit.putString("delete_message_ids", parentArray.toString()).apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        AppSocket.mSocket.emit("delete_message", mMessageObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                            }
                        });
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Each deleted id is removed from both lists, so a search cleared later does not bring the
        // rows back.
        try {
            for (int i = 0; i < mMessageArray.length(); i++) {
                for (int j = 0; j < galleryList.size(); j++) {
                    if (galleryList.get(j).getMessageID().equals(mMessageArray.get(i).toString()))
                        galleryList.remove(j);
                }
                for (int k = 0; k < galleryListOriginal.size(); k++) {
                    if (mMessageArray.get(i).toString().equals(galleryListOriginal.get(k).getMessageID()))
                        galleryListOriginal.remove(k);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty shown list returns the user to the file deck. Otherwise selection mode ends if
        // the selection bar is still showing.
        if (galleryList != null && galleryList.size() == 0) {
            Navigation.getInstance().openFileDeck(FileDectAllUsersFilesActivity.this, false);
            finish();
        } else {
            if (rlFileOptions != null && rlFileOptions.getVisibility() == View.VISIBLE) {
                clearTheSelection();
            }
        }
        try {
            // Unlike the single delete, this notifies the TM files fragment whatever the label,
            // using code 77 with entity id and type.
            if (HandlerHolder.tmFileFragment != null) {
                JSONObject data = new JSONObject();
                data.put("entity_id", entityID);
                data.put("entity_type", entityType);
                HandlerHolder.tmFileFragment.obtainMessage(77, data).sendToTarget();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (HandlerHolder.newmessageUiHandler != null) {
                JSONObject data = new JSONObject();
                data.put("entity_id", entityID);
                data.put("entity_type", entityType);
                HandlerHolder.newmessageUiHandler.obtainMessage(77, data).sendToTarget();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Asks before deleting. A null model with isMultipleFiles true means a bulk delete. The dialog
     * cannot be dismissed by tapping outside, so only Yes or Cancel closes it, and Yes sends the
     * choice to the single or bulk delete method.
     */
    public void confirmationDilaog(GalleryModel galleryModel, boolean isMultipleFiles, boolean isDeleteServer) {
        String warning = "";
        if (isDeleteServer){
            warning = getString(R.string.This_will_delete_files_folders_permanently_everywhere);
        }
        String msg = isMultipleFiles ? getString(R.string.Do_you_want_to_delete_the_selected_files) : getString(R.string.Do_you_want_to_delete)+"?";
        // A PRESENT_THEME value of 2 picks the dark alert style; any other value uses the light
        // one.
        int theme = Theme.PRESENT_THEME == 2 ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;
        androidx.appcompat.app.AlertDialog.Builder alertDialog = new androidx.appcompat.app.AlertDialog.Builder(FileDectAllUsersFilesActivity.this, theme);
        int padding = 10;
        alertDialog.setMessage(msg);
        alertDialog.setCancelable(false);
        // Server deletes add a small centred warning under the question. setPadding takes pixels,
        // so 10 is 10 px, and setTextSize(10) is 10 sp.
        if (isDeleteServer){
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            TextView textView = new TextView(this);
            textView.setText(warning);
            textView.setPadding(padding,padding,padding,padding);
            textView.setGravity(Gravity.CENTER);
            textView.setTextSize(10);

            layout.addView(textView);
            alertDialog.setView(layout);
        }
        alertDialog.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
                if (!isMultipleFiles) {
                    deleteTheFile(galleryModel, isDeleteServer);
                } else {
                    deleteSelectedFiles(isDeleteServer);
                }
            }
        });
        alertDialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        alertDialog.show();
    }

    /**
     * Leaves selection mode: the normal toolbar comes back, the keyboard closes, every row is
     * unselected and the adapter is told to stop selecting. The adapter gets the current
     * galleryList, because a search may have replaced it.
     */
    private void clearTheSelection() {
        actionBar.setVisibility(View.VISIBLE);
        rlFileOptions.setVisibility(View.GONE);
        Helper.getInstance().closeKeyBoard(FileDectAllUsersFilesActivity.this,search_et);
        if (galleryList != null && galleryList.size() > 0) {
            for (int i = 0; i < galleryList.size(); i++) {
                if (galleryList.get(i).getSelected()) {
                    galleryList.get(i).setSelected(false);
                }
            }
        }
        if (fileListAdapter != null) {
            fileListAdapter.setTheList(galleryList);
            fileListAdapter.setSelection(false);
            fileListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onBackPressed() {
        // While a conference, call preview or call screen is full screen, back sends code 101 to
        // that screen's handler and this screen stays open. The conference case also needs the
        // call service to be running.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        } else {
            // Otherwise back first leaves selection mode, and only a second press closes the
            // screen.
            if (rlFileOptions != null && rlFileOptions.getVisibility() == View.VISIBLE) {
                clearTheSelection();
            } else {
                super.onBackPressed();
            }
        }

    }

    /**
     * Popup anchored under the menu button with List and Grid entries, their icons hidden. A
     * background drawable is set, which PopupWindow needs on older platform versions so that
     * touches outside can dismiss it. Picking the mode already in use only closes the popup.
     */
    private void openTheOptions(View view) {
        popup = new PopupWindow(this);
        LayoutInflater li = getLayoutInflater();
        View layout = li.inflate(R.layout.popup_content_list_grid, null);
        popup.setContentView(layout);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setWidth(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setOutsideTouchable(true);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new BitmapDrawable());
        popup.showAsDropDown(view);
        RelativeLayout listView = layout.findViewById(R.id.action_status);
        ImageView listImage = layout.findViewById(R.id.statusImage);
        listImage.setVisibility(View.GONE);
        TextView listTv = layout.findViewById(R.id.tvStatusText);
        listTv.setText(getString(R.string.List_View));
        RelativeLayout gridView = layout.findViewById(R.id.action_support_button);
        ImageView gridImage = layout.findViewById(R.id.supportImage);
        gridImage.setVisibility(View.GONE);
        TextView supportTv = layout.findViewById(R.id.tvSupportText);
        supportTv.setText(getString(R.string.Grid_View));
        listView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.dismiss();
                if (listorGrid != 0) {
                    listorGrid = 0;
                    updateTheAdapter(listorGrid);
                }
            }
        });
        gridView.setOnClickListener(new View.OnClickListener() {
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
     * 0 for list and 1 for grid. The value is also passed to FileListAdapter as its layout mode.
     */
    int listorGrid = 0;

    /**
     * Switching modes builds a new adapter over the current galleryList with a matching layout
     * manager, three columns for grid. Selection flags live on the models, so they carry over to
     * the new adapter.
     */
    private void updateTheAdapter(int position) {
        if (fileListAdapter != null)
            fileListAdapter = null;
        if (position == 1) {
            GridLayoutManager layoutManager = new GridLayoutManager(this, 3, RecyclerView.VERTICAL, false);
            rvFilesList.setLayoutManager(layoutManager);
        } else {
            rvFilesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        }
        fileListAdapter = new FileListAdapter(FileDectAllUsersFilesActivity.this, galleryList, adapterHanlder,position);
        rvFilesList.setAdapter(fileListAdapter);
    }

    /**
     * Called with the number of selected rows. A count of 0 leaves selection mode; otherwise the
     * action buttons are updated from the download state of the selected rows. The work is posted
     * to the UI thread, so any thread may call it.
     */
    public void setTheCount(int count) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (count == 0) {
                    clearTheSelection();
                } else {

                    // Buttons and the count are updated only while the count view is visible, and
                    // only when rows are loaded.
                    if (tvSelectedCount != null && tvSelectedCount.getVisibility() == View.VISIBLE) {
                        if (galleryList != null && galleryList.size() > 0) {
                            boolean isAllSelectedDownloaded = true;
                            boolean isNoSelectedDownloaded = true;
                            for (int i = 0; i < galleryList.size(); i++) {
                                if (!galleryList.get(i).isDownloaded() && galleryList.get(i).getSelected()) {
                                    isAllSelectedDownloaded = false;
                                    break;
                                }

                            }
                            for (int i = 0; i < galleryList.size(); i++) {
                                if (galleryList.get(i).isDownloaded() && galleryList.get(i).getSelected()) {
                                    isNoSelectedDownloaded = false;
                                    break;
                                }
                            }
                            // Download is shown only when no selected file is downloaded. Local
                            // delete is shown only when all of them are, and share always (its
                            // sheet itself stops a share outside the app while one is not
                            // downloaded). For example, one downloaded and one not-downloaded
                            // file hide download and delete and show share.
                            actionDownload.setVisibility(isNoSelectedDownloaded ? View.VISIBLE : View.GONE);
                            if (!isAllSelectedDownloaded) {
                                actionDelete.setVisibility(View.GONE);
                            } else {
                                actionDelete.setVisibility(View.VISIBLE);

                            }
                            // Delete from server is shown for any selection, whatever the download
                            // state.
                            if (actionDeleteFromServer != null && actionDeleteFromServer.getVisibility() != View.VISIBLE) {
                                actionDeleteFromServer.setVisibility(View.VISIBLE);
                            }
                            actionShare.setVisibility(View.VISIBLE);
                        }
                        tvSelectedCount.setText(String.valueOf(count));
                    }
                }
            }
        });

    }

    /**
     * A RecyclerView adapter for userlist_item rows. getItemCount returns 0 and onBindViewHolder
     * is empty, so a RecyclerView given this adapter would show no rows.
     */
    private class FileUserAdapter extends RecyclerView.Adapter<FileUserAdapter.MyViewHolder> {

        @NonNull
        @Override
        public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View listview = LayoutInflater.from(parent.getContext()).inflate(R.layout.userlist_item, parent, false);
            return new MyViewHolder(listview);
        }

        @Override
        public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        }

        @Override
        public int getItemCount() {
            return 0;
        }

        /**
         * Finds the picture, name, placeholder and badge views of one userlist_item row when it is
         * created.
         */
        public class MyViewHolder extends RecyclerView.ViewHolder {
            ImageView userPic;
            TextView tvUserName;
            TextView no_user_pic;
            ImageView iv_orange_member_view;

            public MyViewHolder(@NonNull View itemView) {
                super(itemView);
                no_user_pic = itemView.findViewById(R.id.no_user_pic);
                tvUserName = itemView.findViewById(R.id.tvUserName);
                userPic = itemView.findViewById(R.id.userPic);
                iv_orange_member_view = itemView.findViewById(R.id.iv_orange_member_view);
            }
        }
    }
}
