/*
 * Receives content shared into the app (one file, several files, text or a contact card) or a
 * payload of messages to forward, and lets the user pick recipients from tabbed contact lists.
 * handleIntent reads the intent's action and MIME type, resolves shared uris into readable local
 * files on worker threads (copying them into external storage when needed) and collects them as
 * ShareMedia entries in mediaContent. initViews loads every candidate recipient from the local
 * tables on a worker thread into originalContacts, and each tab filters that set into contactList
 * on the UI thread, keeping selection flags in step with selectedContactList. sendDataToActivity
 * opens ChatActivity for one contact with mediaContent, while the send button returns the chosen
 * recipients to the caller through setResult. handleIntent must run before initViews, because the
 * view setup reads the action and forward flags it sets.
 */
package com.torviro.troopim.activity.contacts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.adapter.ContactsAdapter;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.adapter.ContactSelectAdapter;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.PlanTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.dialog.ProgressBar;
import com.torviro.troopim.listner.RecyclerScrollListener;
import com.torviro.troopim.listner.RecylecrItemClickListner;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for every tappable view it registers, dispatching on view id in
 * onClick; the item-click callback from RecylecrItemClickListner has an empty body.
 */
public class SelectContactToShareActivity extends AppBaseCompactActivity implements View.OnClickListener, RecylecrItemClickListner {

    /**
     * The intent being handled. handleIntent stores getIntent() here, the permission callback
     * resumes from it, and sendForwardMessages and sendShareMessages send this same object back as
     * the result.
     */
    Intent intent;
    public static String select_user_id = "";
    /**
     * Action and MIME type of the current intent. They are static, so every instance of this
     * screen shares them and the last handleIntent call wins; handleSingleFile later overwrites
     * type, and sendDataToActivity branches on that rewritten value.
     */
    public static String action;
    public static String type;
    /**
     * App preferences that hold the theme choice, the login state and the stored user id.
     */
    SharedPreferences sp;
    /**
     * Rows shown for the active tab. getTheListInTabType rebuilds it from originalContacts and the
     * adapter is handed this same list object, so clearing it also empties what the adapter shows
     * until it is refilled.
     */
    List<Contact> contactList = new ArrayList<>();
    /**
     * Every candidate recipient loaded by addContactList. Each tab is a filter over this list and
     * the Contact objects are shared, so selection flags set while filtering one tab are still set
     * when another tab shows the same contact.
     */
    List<Contact> originalContacts = new ArrayList<>();
    RecyclerView contactsList;
    /**
     * Recipients picked so far, shown in the horizontal strip. Tab filtering marks a row as
     * selected when an entry here has both the same user id and the same entity type.
     */
    List<Contact> selectedContactList = new ArrayList<>();
    ContactsAdapter contactsAdapter;
    EditText search;
    TextView actionLable, actionSend;
    TextView noData;
    String flag;

    ParcelFileDescriptor p;
    RelativeLayout searchPannel;
    /**
     * Forward payload parsed from the intent extra; sendForwardMessages adds the chosen recipients
     * under forward_to and returns it as a string.
     */
    JSONObject selectedMessageIds;

    /**
     * Items handed to ChatActivity as a parcelable list: files carry message type 1 (or 23),
     * contact cards 2 and plain text 0.
     */
    ArrayList<ShareMedia> mediaContent = new ArrayList<>();
    ArrayList<Uri> imageUris = new ArrayList<>();

    LinearLayoutManager layoutManager;
    LinearLayoutManager linearLayoutManager;
    /**
     * isForwardEnabled comes from AppSocket.isForward and decides whether the marker toggle is
     * shown; is_forward_mark is the toggle's state, returned with forwarded messages, and is
     * forced to false whenever the marker is hidden.
     */
    boolean is_forward_mark = true;
    boolean isForwardEnabled = false;
    private long mLastClickTime = 0;
    /**
     * Adapter for the strip of picked recipients; onClick and sendForwardMessages read the
     * selected ids and contacts from it, and removeMemberintoContactList takes its list as the new
     * selection.
     */
    ContactSelectAdapter contactSelectAdapter;
    RecyclerView selected_contact_list;
    LinearLayout selected_list_view;
    RelativeLayout rl_marker;
    ImageView iv_forward_mark;

    ImageView iv_recentView, iv_favouriteView, iv_groupView, iv_userView;
    RelativeLayout rl_recentTab, rl_favouriteTab, rl_groupTab, rl_userTab;
    View companytab;

    /**
     * Progress indicator shown around the contact load; openProgress creates it on first use and
     * reuses it afterwards.
     */
    ProgressBar progressBar;
    /**
     * Active tab: 1 recent, 2 favourite, 3 users, 4 groups, matching the cases in
     * getTheListInTabType and the tab ids in onClick.
     */
    public int SELECTED_TAB = 1;
    /**
     * Stays -1 unless an audio share reads message_type from the extras; only the value 23 changes
     * how files are labelled, any other value maps to 1.
     */
    int messageType = -1;
    /**
     * calledCount allows a single automatic reload when the list comes back empty; count records
     * how often the share path of setTheListData has reached an already existing adapter.
     */
    int calledCount = 0, count = 0;
    LinearLayout orange_member_actionBar;
    HorizontalScrollView oragnemember;

    /**
     * Scroll-to-top button; the scroll listener shows it once the list is past row 3 and hides it
     * near the top.
     */
    ImageButton scrollUp;
    int totalItemCount, pastVisiblesItems;
    /**
     * Database helpers obtained lazily with getInstance and reused; the methods that use them
     * check for null first because they can run before handleIntent has assigned them.
     */
    PermissionTable permissionTable;
    UsersTable usersTable;
    WorkspaceTable workspaceTable;
    PlanTable planTable;
    ImageView iv_search_close, ivMyDeck;
    /**
     * Loading dialog created by showProgressDialog; each call builds a new one and hideDialog
     * dismisses the one currently referenced.
     */
    Dialog dialog;


    /**
     * Each time the screen returns to the foreground, its handler is registered again in the
     * shared holder and the socket's activity marker is set, so messages posted through
     * HandlerHolder.shareuiHandler reach this instance.
     */
    @Override
    protected void onResume() {
        AppSocket.SOCKET_OPENED_ACTIVITY = 10;
        HandlerHolder.shareuiHandler = uiHandler;
        super.onResume();
    }

    /**
     * Sets the same values as onResume; onRestart runs before onStart and onResume, so both write
     * them on a return from the background.
     */
    @Override
    protected void onRestart() {
        AppSocket.SOCKET_OPENED_ACTIVITY = 10;
        HandlerHolder.shareuiHandler = uiHandler;
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // The saved theme must be applied with setTheme before setContentView, or the layout
        // inflates with the manifest theme; a stored value of 1 selects the dark style and
        // anything else the light one.
        if (sp.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_select_contact_to_share);

        // The app-wide night mode follows the same preference, so AppCompat resources resolve to
        // the same palette as the chosen style.
        if (sp.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }


        // Without a stored login, the socket is torn down and the user is sent to the login
        // screen; this screen finishes without reading the shared intent.
        if (!sp.getBoolean("loginStatus", false)) {
          ((AppSocket) getApplication()).socketDestroy();
            Navigation.getInstance().login(this);
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            finish();
        } else {
            // handleIntent must come first: initViews reads action and isForwardEnabled, which it
            // sets, to choose the title and whether the forward marker shows; planExpiredAndType
            // then captures the plan state that the send paths check.
            handleIntent();
            initViews();
            planExpiredAndType();
        }

        AppSocket.SOCKET_OPENED_ACTIVITY = 10;
        HandlerHolder.shareuiHandler = uiHandler;
    }

    /**
     * Only replaces the stored intent. Shared content is not read again here, so a new share is
     * handled only when the screen is created again, while later getIntent calls, such as the
     * restart in addContactList, see the new intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);

    }

    /**
     * Can be called from worker threads because the work is posted with runOnUiThread; show
     * failures, for example on a window that is going away, are caught and printed.
     */
    public void openProgress(final Context context) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (progressBar == null) {
                        progressBar = new ProgressBar(context);
                    }
                    progressBar.show();
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Dismisses only a bar that exists and is showing, so a call before openProgress or a second
     * call does nothing; it posts through the given activity rather than this one.
     */
    public void closeProgress(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (progressBar != null && progressBar.isShowing()) {
                        progressBar.dismiss();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * Every finish, including those in the send paths and the restart in addContactList, plays the
     * same slide-out animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    @Override
    public void onBackPressed() {
        try{
            // A registered dummy viewer handler is notified with message 1 before any other back
            // handling.
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }

            // While a conference, call preview or active call is in full screen, back is forwarded
            // as message 101 to the handler of that view and this screen stays open; the
            // conference branch also needs CattleCallService running and no preview mode active.
            // The normal back with its animation runs only when none of these match.
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null
                    && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            } else {
                super.onBackPressed();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Created while the activity is constructed on the main thread, so the no-argument Handler
     * binds to the main looper; messages with what 1125 carry a JSONObject that is passed to
     * updatePermission.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1125:
                    JSONObject permissionObj = (JSONObject) msg.obj;
                    updatePermission(permissionObj);
                    break;
                case 10:
                    JSONObject data = (JSONObject) msg.obj;
                    break;
            }
        }
    };
    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScrollUp() {

        }

        @Override
        public void onScrollDown() {

        }

        // Shows the scroll-to-top button once the first visible row is past index 3 and hides it
        // when scrolling upward with the first fully visible row below index 3. Example: scrolled
        // down to row 10 the button appears; back at row 2 it is hidden, while at exactly row 3
        // neither branch changes it. Visibility changes are posted to the main looper.
        @Override
        public void onScroll(RecyclerView recyclerView, int dx, int dy) {
            if (dy <= 0) {
                totalItemCount = layoutManager.getItemCount();
                pastVisiblesItems = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (pastVisiblesItems < 3) {
                    if (scrollUp != null) {
                        if (scrollUp.getVisibility() == View.VISIBLE) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollUp.setVisibility(View.GONE);
                                }
                            });

                        }
                    }
                }
            }
            if (layoutManager.findFirstVisibleItemPosition() > 3) {
                if (scrollUp != null && scrollUp.getVisibility() != View.VISIBLE) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            scrollUp.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
        }
    };
    boolean isVisibleMyDeck = false;

    boolean is_multiple = false;


    public void initViews() {
        orange_member_actionBar = findViewById(R.id.orange_member_actionBar);
        oragnemember = findViewById(R.id.oragnemember);
        iv_search_close = (ImageView) findViewById(R.id.iv_search_close);
        iv_search_close.setOnClickListener(this);

        actionLable = findViewById(R.id.actionLable);
        search = findViewById(R.id.search);
        contactsList = findViewById(R.id.contactsList);
        // Vertical manager for the contact list; the scroll listener reads item positions from
        // this same instance.
        layoutManager = new LinearLayoutManager(this);
        contactsList.setLayoutManager(layoutManager);

        actionSend = findViewById(R.id.actionSend);
        actionSend.setOnClickListener(this);

        noData = findViewById(R.id.noData);
        searchPannel = findViewById(R.id.searchPannel);
        iv_forward_mark = findViewById(R.id.iv_forward_mark);
        rl_marker = findViewById(R.id.rl_marker);
        rl_marker.setOnClickListener(this);
        selected_contact_list = findViewById(R.id.selected_contact_list);
        // Picked recipients are laid out horizontally in a separate strip with its own manager.
        linearLayoutManager = new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false);
        selected_contact_list.setLayoutManager(linearLayoutManager);
        contactsList.addOnScrollListener(recyclerScrollListener);

        scrollUp = findViewById(R.id.scrollUp);
        scrollUp.setOnClickListener(this);
        ivMyDeck = findViewById(R.id.ivMyDeck);
        ivMyDeck.setOnClickListener(this);
        // Hides the deck button when AppSocket.myDeckAvailable is set.
        updateTheView();
        // With forwarding disabled the marker is hidden and is_forward_mark cleared, so
        // sendForwardMessages returns false for the marker flag.
        if (isForwardEnabled) {
            if (is_forward_mark) {
                iv_forward_mark.setImageResource(R.drawable.ic_selected_marker);
            } else {
                iv_forward_mark.setImageResource(R.drawable.ic_unselected_marker);
            }
        } else {
            rl_marker.setVisibility(View.GONE);
            is_forward_mark = false;
        }
        selected_list_view = findViewById(R.id.selected_list_view);
        rl_recentTab = (RelativeLayout) findViewById(R.id.rl_recentTab);
        rl_favouriteTab = (RelativeLayout) findViewById(R.id.rl_favouriteTab);
        rl_groupTab = (RelativeLayout) findViewById(R.id.rl_groupTab);
        rl_userTab = (RelativeLayout) findViewById(R.id.rl_userTab);
        rl_recentTab.setOnClickListener(this);
        rl_favouriteTab.setOnClickListener(this);
        rl_groupTab.setOnClickListener(this);
        rl_userTab.setOnClickListener(this);
        iv_recentView = (ImageView) findViewById(R.id.iv_recentView);
        iv_favouriteView = (ImageView) findViewById(R.id.iv_favouriteView);
        iv_groupView = (ImageView) findViewById(R.id.iv_groupView);
        // The group icon's inactive colour depends on the theme: white on the dark theme, gray on
        // the light one.
        iv_groupView.setImageResource((Theme.PRESENT_THEME == Theme.DARK_THEME) ? R.drawable.ic_group_white_small : R.drawable.ic_group_gray_small);
        iv_userView = (ImageView) findViewById(R.id.iv_userView);

        // The title reads Forward to only for the app's forward-message action; every share intent
        // gets Share to.
        if ("com_torviro_troopim_forward_message".equals(action)) {
            actionLable.setText(getString(R.string.Forward_To));
        } else {
            actionLable.setText(getString(R.string.Share_to));
        }

        search.setSelected(false);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            // Each keystroke re-filters the adapter with the whole current text and shows the
            // clear button only while the field is non-empty. Before the adapter exists, typing
            // only toggles the button; setTheListData applies the current text when it creates the
            // adapter.
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (contactsAdapter != null) {
                    contactsAdapter.search(s.toString());
                }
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
        Helper.getInstance().openKeyBoard(this, search);
        // With recipients already selected, the list gets a bottom margin equal to the strip's
        // height so its last rows are not covered; getHeight returns 0 if the strip has not been
        // laid out yet.
        if (selectedContactList != null && selectedContactList.size() > 0) {
            selected_list_view.setVisibility(View.VISIBLE);

            int selected_mem_list_height = selected_contact_list.getHeight();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contactsList.getLayoutParams();
            params.setMargins(0, 0, 0, selected_mem_list_height);
            contactsList.setLayoutParams(params);

            if (contactSelectAdapter == null) {
                contactSelectAdapter = new ContactSelectAdapter(this, selectedContactList, true, false, true);
                selected_contact_list.setAdapter(contactSelectAdapter);
            } else {
                contactSelectAdapter.notifyDataSetChanged();
            }
        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contactsList.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            selected_list_view.setVisibility(View.GONE);
        }
        openProgress(this);
        // Rows from an earlier load are cleared on the UI thread and pushed to the adapter before
        // the reload starts.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(contactList!=null&&contactList.size()>0){
                    contactList.clear();
                    if(contactsAdapter!=null){
                        contactsAdapter.setTheOriginalList(contactList);
                        contactsAdapter.setTheData(contactList);
                        contactsAdapter.notifyDataSetChanged();
                    }
                }

            }
        });
        // The database load runs off the UI thread; addContactList posts its UI work back and
        // closes the progress bar opened just above.
        new Thread(new Runnable() {
            @Override
            public void run() {
                addContactList(SELECTED_TAB, 0);

            }
        }).start();

    }

    /**
     * Posts to the UI thread because it is also called from the worker threads in handleSingleFile
     * and handleSendMultipleImages; the deck button is hidden only when AppSocket.myDeckAvailable
     * is true and otherwise left as it is.
     */
    private void updateTheView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (ivMyDeck != null && AppSocket.myDeckAvailable) {
                    ivMyDeck.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Screen width in pixels, read from the metrics of the default display.
     */
    public int getWidth() {
        DisplayMetrics outMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * Runs on a worker thread. It reads the login user's permission group ids and the earliest
     * conversation creation time, then loads every candidate recipient for that user into
     * originalContacts. A non-empty result is filtered for active_tab on the initial-load path
     * (limit flag 0), whatever islimitRequired was; an empty result leads to one reload of the
     * recent tab and then the empty state.
     */
    public void addContactList(final int active_tab, final int islimitRequired) {
        try {

            if (permissionTable == null) {
                permissionTable = PermissionTable.getInstance(this);
            }
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(this);
            }
            String myPermissionGroupIds = permissionTable.newHavingCondition(AppSocket.loginUserID);
            ConversationTable conversationTable = ConversationTable.getInstance(this);
            String lastSeenTime = conversationTable.getTheLeastCreatedAt();
            originalContacts = usersTable.getTheForkOutListFromDb(AppSocket.loginUserID, myPermissionGroupIds, lastSeenTime);

            if (originalContacts != null && originalContacts.size() > 0) {
                getTheListInTabType(active_tab, 0);
            } else {
                // The retry runs inside the UI runnable, so the second database load happens on
                // the main thread; calledCount stops it after one attempt and the next empty
                // result shows the no-data view.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (calledCount == 0) {
                            calledCount += 1;
                            addContactList(1, 0);
                        } else {
                            contactsList.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                            searchPannel.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Reached after both outcomes, so the progress bar opened by initViews or
            // getTheListInTabType is closed even when nothing was found.
            closeProgress(this);

        } catch (Exception e) {
            // Any failure restarts the screen with the same intent, which repeats handleIntent and
            // the whole load.
            e.printStackTrace();
            Intent intent = getIntent();
            finish();
            startActivity(intent);
        }
    }

    public void handleIntent() {
        try {
            intent = getIntent();
            action = intent.getAction();
            type = intent.getType();
            // onCreate normally sets sp first; this covers a call made without it.
            if(sp==null){
                sp = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            }

            // A missing, blank or literal null user id in the socket is restored from the stored
            // user_id, because the database queries in addContactList and setTheListData key on
            // it.
            if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
                AppSocket.loginUserID = sp.getString("user_id", "");
            }
            // Both flags start from AppSocket.isForward; initViews may later clear
            // is_forward_mark.
            isForwardEnabled = is_forward_mark = AppSocket.isForward;
            if (permissionTable == null) {
                permissionTable = PermissionTable.getInstance(this);
            }
            if (workspaceTable == null) {
                workspaceTable = WorkspaceTable.getInstance(this);
            }
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(this);
            }


            // Single shares dispatch on the MIME prefix in the order written, so text/x-vcard and
            // text/plain are matched before the generic text/ case. A type with none of the listed
            // prefixes is not handled and mediaContent stays empty.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    // Pattern used by every file branch: with storage permission granted, the file
                    // is resolved on a new thread; on Android M and later without it, permissions
                    // are requested and onRequestPermissionsResult resumes the work; below M,
                    // permissions are granted at install, so the work starts directly.
                    if (Helper.getInstance().checkStoragePermissions(SelectContactToShareActivity.this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                } else if (type.startsWith("text/x-vcard")) {
                    // Contact cards need the contacts permission; request code 121 routes the
                    // grant back to handleContactSendData.
                    if (Helper.getInstance().checkContactPermissions(SelectContactToShareActivity.this)) {
                        handleContactSendData(intent);
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST, 121);
                        } else {
                            handleContactSendData(intent);
                        }
                    }
                } else if (type.startsWith("audio/")) {

                    if (Helper.getInstance().checkStoragePermissions(SelectContactToShareActivity.this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Audio shares carry a message_type extra; Bundle.getInt returns 0
                                // when it is missing, which sendAttachments and copyFileUris treat
                                // like any value other than 23.
                                Bundle b = intent.getExtras();
                                messageType = b.getInt("message_type");
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                } else if (type.startsWith("text/plain")) {

                    if (Helper.getInstance().checkStoragePermissions(SelectContactToShareActivity.this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                } else if (type.startsWith("*/*")) {

                    if (Helper.getInstance().checkStoragePermissions(SelectContactToShareActivity.this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();

                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                } else if (type.startsWith("text/")) {

                    if (Helper.getInstance().checkStoragePermissions(SelectContactToShareActivity.this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                } else if (type.startsWith("video/")) {

                    if (Helper.getInstance().checkStoragePermissions(SelectContactToShareActivity.this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                } else if (type.startsWith("application/")) {

                    if (Helper.getInstance().checkStoragePermissions(SelectContactToShareActivity.this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                }
            } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
                // Marks the share as multiple so the storage-permission callback resumes with
                // handleSendMultipleImages instead of handleSingleFile.
                is_multiple = true;
                if (type.startsWith("image/")) {

                    if (Helper.getInstance().checkStoragePermissions(SelectContactToShareActivity.this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSendMultipleImages(intent);
                            }
                        }).start();
                    } else {
                        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSendMultipleImages(intent);
                                }
                            }).start();
                        }
                    }
                } else if (type.startsWith("*/*")) {

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSendMultipleImages(intent);
                            }
                        }).start();
                    }
                }
            } else if ("com_torviro_troopim_forward_message".equals(action)) {
                handleForwardMessages(intent);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void getTheFileData(Uri uri) {
        File file = new File(uri.getPath());
        if (file.isFile()) {
            try {
                FileInputStream fis = openFileInput(file.getName());
                InputStreamReader inputStreamReader = new InputStreamReader(fis);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                StringBuilder stringBuilder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    stringBuilder.append(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Queries every phone row for the contact id. Each row overwrites the same keys, so for a
     * contact with two numbers the object holds the name and number of the last row returned;
     * contactPic is added only when a thumbnail uri exists. On an exception the object keeps
     * whatever was filled so far and may be empty, but it is not null.
     */
    private JSONObject getTheData(String contact_id) {
        JSONObject jsonObject = new JSONObject();
        try {
            Cursor cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contact_id}, null);
            while (cursor.moveToNext()) {
                jsonObject.put("contactPhone", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
                jsonObject.put("contactName", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                if (cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)) != null) {
                    jsonObject.put("contactPic", cursor.getString(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)));
                }
            }
            cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonObject;
    }


    /**
     * Builds one entry of message type 2 from the contactId extra when present. Otherwise it reads
     * the contact id behind the EXTRA_STREAM uri, and if that lookup throws, treats the stream as
     * a plain file through handleSingleFile. The stream uri is read from getIntent() rather than
     * from the parameter.
     */
    public void handleContactSendData(Intent intent) {
        try {
            Bundle b = intent.getExtras();
            Uri uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
            if (b.getString("contactId") != null) {
                JSONObject jsonObject = getTheData(b.getString("contactId"));
                if (jsonObject != null) {
                    ShareMedia shareMedia = new ShareMedia();
                    shareMedia.setMessageType(2);
                    shareMedia.setFilePath(uri.getPath());
                    shareMedia.setUri(uri.toString());
                    shareMedia.setContactName(jsonObject.optString("contactName"));
                    shareMedia.setContactPhone(jsonObject.optString("contactPhone").trim());
                    // optString yields an empty string for a missing key, so an entry without a
                    // photo gets an empty photo value rather than none.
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

    /**
     * Reads the _ID column of the first row behind the contact uri and, for an id that is not
     * blank or null, appends the same kind of type-2 entry as handleContactSendData; the return
     * value is null on every path.
     */
    private List<String> getTheFileDataFromUri(Uri uri) {
        String contactId = null;
        Cursor cursor = getContentResolver().query(uri, null, null, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            contactId = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
            cursor.close();
        }
        if (contactId != null && !contactId.trim().isEmpty() && !contactId.trim().equals("null")) {
            JSONObject jsonObject = getTheData(contactId);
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

    public void get(Cursor c, List<String> contactData) {
        String vfile = "Contacts_" + System.currentTimeMillis() + ".vcf";
        AssetFileDescriptor fd;
        FileInputStream fis;
        byte[] buf;
        String VCard = null;

        String lkey = c.getString(c.getColumnIndex("lookup"));
        Uri uri1 = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lkey);
        try {
            fd = getContentResolver().openAssetFileDescriptor(uri1, "r");
            fis = fd.createInputStream();
            buf = new byte[(int) fd.getDeclaredLength()];
            fis.read(buf);
            VCard = new String(buf);
            contactData.add(VCard);
            String path = Environment.getExternalStorageDirectory().toString() + File.separator + vfile;
            FileOutputStream fos = new FileOutputStream(path, false);
            fos.write(VCard.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Adds the EXTRA_TEXT as a type-0 entry; null, blank or the literal text null adds nothing.
     */
    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null && !sharedText.trim().isEmpty() && !sharedText.equals("null")) {
            ShareMedia shareMedia = new ShareMedia();
            shareMedia.setMessage(sharedText);
            shareMedia.setMessageType(0);
            mediaContent.add(shareMedia);
        }
    }

    /**
     * Full-screen, transparent, non-cancelable dialog whose image Glide loads from the loading
     * drawable. It is built on the UI thread because getTheFilePath calls this from worker
     * threads, and it stays up until hideDialog.
     */
    public void showProgressDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = new Dialog(SelectContactToShareActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_loading_layout_new);

                dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

                ImageView imageView = (ImageView) dialog.findViewById(R.id.custom_loading_imageView);
                Glide.with(SelectContactToShareActivity.this).load(R.drawable.loading_3).placeholder(R.drawable.loading_3).into(new GlideDrawableImageViewTarget(imageView));

                if (dialog != null && !dialog.isShowing()) {
                    dialog.show();
                }
            }
        });

    }

    /**
     * Dismisses only a dialog that is showing, so the extra call at the end of getTheFilePath has
     * no effect when the dialog was already closed.
     */
    public void hideDialog() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            }
        });

    }

    /**
     * True when the uri's authority is the Google Photos content provider; a uri with no authority
     * gives false because equals is called on the constant.
     */
    public static boolean isNewGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
    }

    void handleSingleFile(Intent intent) {

        try {

            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // A file uri, or one with no scheme, that points inside this app's data directory is
            // dropped before anything is read from it.
            if (fileUri != null && (fileUri.getScheme() == null || "file".equals(fileUri.getScheme())) && isAppPrivatePath(fileUri.getPath())) {
                return;
            }
            if (fileUri != null) {
                try {
                    String path = getRealPathFromURI(SelectContactToShareActivity.this, fileUri);
                    if (path != null && !path.trim().isEmpty() && !path.trim().equals("null")) {
                        if (isAppPrivatePath(path)) {
                            return;
                        }
                        File file = new File(path);
                        if (file.isFile() && file.length() > 0) {
                            fileUri = Uri.fromFile(file);
                        }
                    }
                } catch (Exception e) {
                    // getRealPathFromURI throws when the provider has no DATA column; the uri is
                    // then resolved by getTheFilePath, which may copy it into local storage and
                    // returns null when the file is refused.
                    fileUri = getTheFilePath(fileUri);
                    e.printStackTrace();
                }
            }

            if (fileUri != null) {
                // type is replaced by the string form of getFileIconUri's result; the size checks
                // and sendDataToActivity read this replaced value.
                type = String.valueOf(FileFormatHelper.getInstance().getFileIconUri(this,fileUri));
                imageUris.add(fileUri);
                // The resolved uri becomes a ShareMedia entry and the deck flag is set.
                copyFileUris();
                isVisibleMyDeck=true;
                updateTheView();
            } else if (type.startsWith("text/plain")) {
                type = "text/";
                handleSendText(intent); // Handle text being sent
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private Uri getTheFilePath(Uri fileUri) {
        try {
            // Same private-path guard as handleSingleFile, because this method is also reached
            // directly for each uri of a multi-share.
            if ((fileUri.getScheme() == null || "file".equals(fileUri.getScheme())) && isAppPrivatePath(fileUri.getPath())) {
                return null;
            }
            File file = new File(fileUri.getPath());
            // Only a uri that does not already name a non-empty local file is copied. Every
            // provider branch below does the same: it shows the loading dialog and saves the
            // stream to external storage with an extension taken from type from its last slash on,
            // so image/png gives /png.
            if (!file.exists() || !file.isFile() || file.length() == 0) {
                if (fileUri.toString().contains("com.google.android.apps.photos.content") && FilePathLocator.isGooglePhotosUri(fileUri)) {
                    showProgressDialog();
                    String fileExt = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileExt);
                } else if (fileUri.toString().contains("com.google.android.apps.photos.contentprovider") && FilePathLocator.isGooglePhotosUris(fileUri)) {
                    showProgressDialog();
                    String fileExt = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileExt);
                } else if (fileUri.toString().contains("com.google.android.apps.docs.storage.legacy") && FilePathLocator.isGoogleDrive(fileUri)) {
                    showProgressDialog();
                    String fileExt = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileExt);
                } else if (fileUri.toString().contains("com.google.android.apps.docs.storage") && FilePathLocator.isGoogleDocumentUri(fileUri)) {
                    showProgressDialog();
                    String fileExt = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileExt);
                } else if (fileUri.toString().contains("com.google.android.inputmethod")) {
                    showProgressDialog();
                    String fileExt = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileExt);
                } else if (fileUri.toString().contains("com.google.android")) {
                    showProgressDialog();
                    String fileExt = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileExt);
                } else {
                    showProgressDialog();
                    String fileExt = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileExt);

                }
            }
            // If saving produced no usable file, the path reported by FilePathLocator is tried,
            // then a copy into a named folder through createFileFromUri, then a raw stream copy
            // into the cache through createNewFiles.
            if (file == null || !file.isFile() || (!file.exists() && file.length() <= 0)) {
                String path = FilePathLocator.getPath(this, fileUri);
                InputStream inputStream = getContentResolver().openInputStream(fileUri);
                if (path != null && !path.trim().isEmpty() && !path.trim().equals("null") && !isAppPrivatePath(path)) {
                    file = new File(path);
                    if (!file.isFile() || !file.exists() || file.length() <= 0) {
                        String realPath = getRealPathFromURI(fileUri);
                        if (file.isFile() && file.exists() && file.length() > 0) {
                            file = createTemporalFile(realPath);
                        } else {
                            String filePath = FileFormatHelper.getInstance().createFileFromUri(this, fileUri, "TroopIMSent");
                            if (filePath != null && !filePath.trim().isEmpty() && !filePath.trim().equals("null")) {
                                file = new File(filePath);
                            }
                            if (!file.isFile() || !file.exists() || file.length() <= 0) {
                                file = createNewFiles(inputStream, fileUri, realPath);
                            }
                        }
                    }
                } else {
                    String realPath = getRealPathFromURI(fileUri);
                    if (file != null && file.isFile() && file.exists() && file.length() > 0) {
                        file = createTemporalFile(realPath);
                    } else {
                        String filePath = FileFormatHelper.getInstance().createFileFromUri(this, fileUri, "TroopIMSent");
                        if (filePath != null && !filePath.trim().isEmpty() && !filePath.trim().equals("null")) {
                            file = new File(filePath);
                        }
                        if (file == null || !file.isFile() || !file.exists() || file.length() <= 0) {
                            file = createNewFiles(inputStream, fileUri, realPath);
                        }
                    }
                }
                // Closes the stream opened for the fallback copy.
                if (inputStream != null) {
                    inputStream.close();
                }
            }
            if (file.exists() && file.length() > 0 && file.isFile()) {
                hideDialog();
                fileUri = Uri.fromFile(file);

                String ext = FileFormatHelper.getInstance().getFileExtentonFromPath(file.getPath());
                if (Helper.getInstance().isValidFileExtention(ext)) {
                    int file_size_in_mb = (int) (file.length() / 1024 / 1024);
                    // An oversized image closes the screen only for single shares, so a
                    // multi-share goes on with its other files; an oversized video or other
                    // limited type backs out in both cases.
                    if (type.startsWith("image/")) {
                        if (file_size_in_mb >= 50) {
                            if ("android.intent.action.SEND".equals(action)) {
                                onBackPressed();
                            }
                            ToastUtil.getInstance().showToast(this, getString(R.string.File_size_is_too_large));
                            return null;
                        }
                    } else if (type.startsWith("video/")) {
                        int vid_size_in_mb = (int) (file.length() / 1024 / 1024);
                        if (vid_size_in_mb >= 50) {
                            onBackPressed();
                            ToastUtil.getInstance().showToast(this, getString(R.string.File_size_is_too_large));
                            return null;
                        }
                    } else if (type.startsWith("application/") || type.startsWith("text/") || type.startsWith("*/*")) {
                    } else {
                        if (file_size_in_mb >= 50) {
                            onBackPressed();
                            ToastUtil.getInstance().showToast(this, getString(R.string.File_size_is_too_large));
                            return null;
                        }
                    }
                } else {
                    // An unsupported extension is reported by name and the file is dropped.
                    showToast(ext + " format is not supported");
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        hideDialog();
        return fileUri;
    }

    /**
     * Compares canonical paths, so ../ segments and symlinks are resolved before the check, and
     * the added separator keeps a sibling such as <dataDir>2/x from matching <dataDir>. When
     * canonicalisation fails the path counts as private, so callers refuse it; a null path does
     * not.
     */
    private boolean isAppPrivatePath(String path) {
        if (path == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.equals(dataDir) || target.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Posts to the UI thread because getTheFilePath uses it from worker threads.
     */
    private void showToast(final String string) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(SelectContactToShareActivity.this, string);
            }
        });
    }

    /**
     * Returns the _data column of the first row that matches the selection, or null when the query
     * yields nothing; the cursor is closed in finally even when getColumnIndexOrThrow throws for a
     * provider without that column.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {column};

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Copies or locates the content behind a uri that has an authority and returns its local path
     * if it passes the same 50 MB rules as getTheFilePath. Oversized, unreadable or authority-less
     * uris give null, and the input stream is closed in finally on every path.
     */
    public String getImagePathFromInputStreamUri(Uri uri) {
        InputStream inputStream = null;
        String filePath = null;


        if (uri.getAuthority() != null) {
            try {
                inputStream = getContentResolver().openInputStream(uri);

                File photoFile = createTemporalFileFrom(inputStream, uri);

                int file_size_in_mb = (int) (photoFile.length() / 1024 / 1024);
                if (type.startsWith("image/")) {
                    if (file_size_in_mb < 50) {
                        filePath = photoFile.getPath();
                    } else {
                        if ("android.intent.action.SEND".equals(action)) {
                            onBackPressed();
                        }
                        ToastUtil.getInstance().showToast(this, getString(R.string.File_size_is_too_large));
                    }
                } else if (type.startsWith("video/")) {
                    int vid_size_in_mb = (int) (photoFile.length() / 1024 / 1024);
                    if (vid_size_in_mb < 50) {
                        filePath = photoFile.getPath();
                    } else {
                        onBackPressed();
                        ToastUtil.getInstance().showToast(this, getString(R.string.File_size_is_too_large));
                    }
                } else if (type.startsWith("application/") || type.startsWith("text/") || type.startsWith("*/*")) {
                    filePath = photoFile.getPath();
                } else {
                    if (file_size_in_mb < 50) {
                        filePath = photoFile.getPath();
                    } else {
                        onBackPressed();
                        ToastUtil.getInstance().showToast(this, getString(R.string.File_size_is_too_large));
                    }
                }

            } catch (FileNotFoundException e) {

            } catch (IOException ignored) {
                // Nothing we can do
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return filePath;
    }

    /**
     * Reads the MediaStore DATA column from the first row. An empty result gives null, and a
     * provider without that column makes getColumnIndexOrThrow throw, which handleSingleFile
     * catches to switch to copying.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                cursor.moveToFirst();
                return cursor.getString(column_index);
            } else {
                return null;
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }


    private String getRealPathFromURIs(Uri contentUri) {
        String[] proj = {MediaStore.Audio.Media.DATA};
        CursorLoader loader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = loader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA);
        cursor.moveToFirst();
        String result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    /**
     * Resolves the file path of the uri; audio paths get a .wav extension.
     *
     * @param sourceUri source uri of the file
     * @return real path of the source file.
     */
    private String getRealPathFromURI(final Uri sourceUri) {

        String cursorData = null;

        Cursor cursor = null;
        String[] filePathColumn = {MediaStore.Images.Media.DATA};

        // The column follows the type prefix: video and audio use their own DATA constants, every
        // other case uses the images one.
        if (type.startsWith("image/")) {
            filePathColumn = new String[]{MediaStore.Images.Media.DATA};
        } else if (type.startsWith("video/")) {
            filePathColumn = new String[]{MediaStore.Video.Media.DATA};
        } else if (type.startsWith("application/")) {
            filePathColumn = new String[]{MediaStore.Images.Media.DATA};
        } else if (type.startsWith("audio/")) {
            filePathColumn = new String[]{MediaStore.Audio.Media.DATA};
        } else if (type.equals("*/*")) {
            filePathColumn = new String[]{MediaStore.Images.Media.DATA};
        }
        // The query has no projection, so the chosen column may be absent; getColumnIndex then
        // gives -1 and Math.max falls back to column 0. Types outside the listed prefixes read
        // column 0 directly, and a null cursor means the uri's own path is used.
        cursor = getContentResolver().query(sourceUri, null, null, null, null);

        if (cursor == null) {
            cursorData = sourceUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = 0;
            if (type.startsWith("image/")) {
                idx = cursor.getColumnIndex(filePathColumn[0]);
            } else if (type.startsWith("video/")) {
                idx = cursor.getColumnIndex(filePathColumn[0]);
            } else if (type.startsWith("application/")) {
                idx = cursor.getColumnIndex(filePathColumn[0]);
            } else if (type.startsWith("audio/")) {
                idx = cursor.getColumnIndex(filePathColumn[0]);
            } else if (type.equals("*/*")) {
                idx = cursor.getColumnIndex(filePathColumn[0]);
            }
            cursorData = cursor.getString(Math.max(idx, 0));
            cursor.close();
        }

        if (type.contains("audio")) {
            if (cursorData != null && cursorData.contains(".")) {
                // Example: /Music/song.mp3 becomes /Music/song.wav; a path with no dot is left as
                // it is.
                String actual_path = cursorData.substring(0, cursorData.lastIndexOf("."));
                cursorData = actual_path + ".wav";
            }
        }

        return cursorData;
    }

    /**
     * Returns the file at the resolved path of the uri when it does not exist,
     * otherwise copies the stream into a new file in the cache directory.
     *
     * @param inputStream raw data.
     * @param sourceUri   uri of the shared content.
     * @return the resulting file
     * @throws IOException if error is generated.
     */
    private File createTemporalFileFrom(InputStream inputStream, final Uri sourceUri) throws IOException {
        String realPath = getRealPathFromURI(sourceUri);
        // A missing, blank or literal null path falls back to the uri's own path.
        if (realPath == null || realPath.trim().isEmpty() || realPath.trim().equals("null")) {
            realPath = sourceUri.getPath();
        }
        File targetFile = null;
        try {
            targetFile = new File(realPath);
            if (targetFile.isFile() || targetFile.exists()) {
                targetFile = createNewFiles(inputStream, sourceUri);
            }
        } catch (Exception e) {
            // A failure while checking the path also falls back to copying the stream.
            e.printStackTrace();
            targetFile = createNewFiles(inputStream, sourceUri);
        }
        return targetFile;
    }

    private File createNewFiles(InputStream inputStream, final Uri sourceUri) {
        File targetFile = null;
        try {
            String fileName = null;
            String ext = null;
            String[] sourceProcess = sourceUri.toString().split("/");
            fileName = sourceProcess[sourceProcess.length - 1];
            // Characters other than letters, digits, space and dot become underscores and only the
            // text after the last underscore is kept, so a segment IMG-20.jpg becomes 20.jpg
            // before the timestamp prefix is added.
            fileName = fileName.replaceAll("[^A-Za-z0-9 .]", "_");
            if (fileName.contains("_")) {
                fileName = fileName.substring(fileName.lastIndexOf("_") + 1);
            }
            fileName = System.currentTimeMillis() + "_" + fileName;
            // The extension is the MIME subtype; without a MIME type it is the text after the last
            // dot of the uri, or the whole uri when it has no dot.
            String s = getContentResolver().getType(sourceUri);
            if (s != null && !s.isEmpty() && !s.equals("null")) {
                String[] ss = s.split("/");
                ext = ss[ss.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
            } else {
                s = String.valueOf(sourceUri);
                s = s.substring(s.lastIndexOf(".") + 1);
                ext = s;
            }
            if (ext != null && !ext.isEmpty() && !ext.equals("null")) {
                // Long subtypes are shortened: vnd.android.package-archive becomes apk and the
                // spreadsheetml.sheet subtype becomes xlsx; any type containing plain becomes txt.
                if (!s.contains("audio/mpeg")) {
                    if (ext.contains("android.package-archive")) {
                        ext = "apk";
                    } else if (ext.contains("spreadsheetml.sheet")) {
                        ext = "xlsx";
                    }
                }
            }
            if (s.contains("plain")) {
                ext = "txt";
            }
            if (ext != null && !ext.isEmpty() && !ext.equals("null")) {
                // The extension is stripped first so it ends up once: <millis>_photo.png with png
                // gives <millis>_photo, and then .png is added back.
                fileName = replaceExtensions(fileName, ext);

                if (!fileName.contains(".")) {
                    fileName = fileName + "." + ext.replace(".", "");
                }
            }
            if (inputStream != null) {
                targetFile = createTemporalFile(fileName);
                Helper.copyToFile(inputStream, targetFile);
            }
            return targetFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetFile;
    }

    /**
     * Keeps the given name when its last path segment already has an extension; otherwise it
     * derives one, first from a dotted last segment of the uri, then from the MIME subtype, then
     * from the uri text after its last dot, with the same apk, xlsx and txt mappings. The name is
     * resolved under the external cache directory and the stream is copied there; a null stream
     * gives null.
     */
    private File createNewFiles(InputStream inputStream, final Uri sourceUri, String fileName) {
        File targetFile = null;
        try {
            String s = getContentResolver().getType(sourceUri);
            String ext = null;

            boolean hasExtention = false;
            if (fileName != null && !fileName.trim().isEmpty() && !fileName.trim().equals("null")) {
                String[] pathextention = fileName.split("/");
                if (pathextention[pathextention.length - 1] != null) {
                    if (pathextention[pathextention.length - 1].contains(".")) {
                        hasExtention = true;
                    }
                }
            }
            if (!hasExtention) {
                if (sourceUri != null && !sourceUri.toString().trim().isEmpty() && !sourceUri.toString().trim().equals("null")) {
                    String[] sourceProcess = sourceUri.toString().split("/");
                    if (sourceProcess[sourceProcess.length - 1] != null) {
                        if (sourceProcess[sourceProcess.length - 1].contains(".")) {
                            ext = sourceProcess[sourceProcess.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
                        }
                    }
                }
                if (ext == null || ext.trim().isEmpty() || ext.trim().equals("null")) {
                    if (s != null && !s.isEmpty() && !s.equals("null")) {
                        String[] ss = s.split("/");
                        ext = ss[ss.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
                    } else {
                        s = String.valueOf(sourceUri);
                        s = s.substring(s.lastIndexOf(".") + 1);
                        ext = s;
                    }
                }
                if (ext != null && !ext.isEmpty() && !ext.equals("null")) {
                    if (!s.contains("audio/mpeg")) {
                        if (ext.contains("android.package-archive")) {
                            ext = "apk";
                        } else if (ext.contains("spreadsheetml.sheet")) {
                            ext = "xlsx";
                        }
                    }
                }
                if (s.contains("plain")) {
                    ext = "txt";
                }
                if (ext != null && !ext.isEmpty() && !ext.equals("null")) {
                    fileName = replaceExtensions(fileName, ext);

                    if (!fileName.contains(".")) {
                        fileName = fileName + "." + ext.replace(".", "");
                    }
                }
            }


            if (inputStream != null) {
                targetFile = createTemporalFile(fileName);
                Helper.copyToFile(inputStream, targetFile);
            }
            return targetFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetFile;
    }

    /**
     * Removes every occurrence of a dot plus the extension, anywhere in the name: photo.png with
     * png gives photo, and a.png.png also gives a.
     */
    public String replaceExtensions(String filename, String extention) {
        try {
            filename = filename.replace("." + extention, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filename;
    }

    /**
     * Maps the file's extension to a MIME type with MimeTypeMap; an unknown or missing extension
     * gives null.
     */
    public static String getMimeType(String filepath) {
        String type = null;
        String extendtion = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(filepath)).toString());
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        type = mimeTypeMap.getMimeTypeFromExtension(extendtion);
        return type;
    }

    /**
     * Returns a file with the given name inside getExternalCacheDir().
     *
     * @param fileName destination file name
     * @return destination file.
     */
    private File createTemporalFile(String fileName) {
        return new File(getExternalCacheDir(), fileName);
    }


    /**
     * Collects the uris shared through Intent.ACTION_SEND_MULTIPLE.
     */
    void handleSendMultipleImages(Intent intent) {
        // Each uri goes through getTheFilePath, which may copy it locally and returns null for a
        // refused file; refused uris are dropped and the rest appended to imageUris. The deck flag
        // and view update happen as soon as the list is non-empty, before any file is checked.
        ArrayList<Uri> imageUris1 = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (imageUris1 != null && imageUris1.size() > 0) {
            isVisibleMyDeck=true;
            updateTheView();

            for(int i=0;i<imageUris1.size();i++){
                Uri fileUri= getTheFilePath(imageUris1.get(i));
                if (fileUri != null) {
                    imageUris.add(fileUri);
                }
            }
        }
        // imageUris is initialised with the field, so copyFileUris runs even when nothing was
        // added and then turns whatever the list holds into entries.
        if(imageUris!=null){
            copyFileUris();
        }
    }

    private Uri getUsriForFile(Uri fileUri) {
        try {
            if(fileUri!=null){
                if ((fileUri.getScheme() == null || "file".equals(fileUri.getScheme())) && isAppPrivatePath(fileUri.getPath())) {
                    return null;
                }
                File file;
                String path = FilePathLocator.getPath(this, fileUri);
                InputStream inputStream = getContentResolver().openInputStream(fileUri);
                try {
                if (path != null && !path.trim().isEmpty() && !path.trim().equals("null") && !isAppPrivatePath(path)) {
                    file = new File(path);
                    if (!file.isFile() || !file.exists() || file.length() <= 0) {
                        String realPath = getRealPathFromURI(fileUri);
                        file = createTemporalFile(realPath);
                        if (file == null || !file.isFile() || !file.exists() || file.length() <= 0) {
                            file = createNewFiles(inputStream, fileUri, realPath);
                        }
                    }
                } else {
                    String realPath = getRealPathFromURI(fileUri);
                    file = createTemporalFile(realPath);
                    if (file == null || !file.isFile() || !file.exists() || file.length() <= 0) {
                        file = createNewFiles(inputStream, fileUri, realPath);
                    }
                }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
                if (file.exists() && file.length() > 0 && file.isFile()) {
                    return Uri.fromFile(file);
                }
                return fileUri;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * The forward payload arrives as a JSON string; when it does not parse, the screen backs out,
     * since sendForwardMessages needs the object to attach recipients.
     */
    void handleForwardMessages(Intent intent) {
        Helper helper = Helper.getInstance();
        String intentData = intent.getStringExtra("com_torviro_troopim_action_data");

        selectedMessageIds = helper.stringToJsonObject(intentData);
        if (selectedMessageIds == null) {
            onBackPressed();
        }

    }

    /**
     * Turns each uri into a ShareMedia entry with its string form and path, typed 23 for that
     * audio message type and 1 otherwise. At most five are kept: with seven uris, entries 0 to 4
     * are added, then at index 5 the list is cut to five and a toast states the limit. Entries are
     * appended to mediaContent on every call.
     */
    public void copyFileUris() {
        try {
            for (int i = 0; i < imageUris.size(); i++) {
                if (i == 5) {
                    imageUris.subList(5, imageUris.size()).clear();
                    ToastUtil.getInstance().showToast(SelectContactToShareActivity.this, "You can send upto 5 images only");
                    return;
                }
                ShareMedia shareMedia=new ShareMedia();
                shareMedia.setUri(String.valueOf(imageUris.get(i)));
                shareMedia.setFilePath(imageUris.get(i).getPath());

                if(messageType==23){
                    shareMedia.setMessageType(23);
                }else{
                    shareMedia.setMessageType(1);
                }
                mediaContent.add(shareMedia);

            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Copies the plan-expired flag once at creation; onClick and sendDataToActivity check this
     * copy, so a later change in AppSocket is not seen by this screen.
     */
    private void planExpiredAndType() {
        isplanExpired = AppSocket.isPlanExpired;
    }

    boolean isplanExpired = false;

    @Override
    public void onClick(View v) {
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.back:
                Helper.getInstance().closeKeyBoard(this, v);
                onBackPressed();
                break;
            // Each tab tap stores its number in SELECTED_TAB before restyling and refiltering.
            case R.id.rl_favouriteTab:
                SELECTED_TAB = 2;
                changeTheListAndTabStle(SELECTED_TAB);
                break;
            case R.id.rl_recentTab:
                SELECTED_TAB = 1;
                changeTheListAndTabStle(SELECTED_TAB);
                break;
            case R.id.rl_groupTab:
                SELECTED_TAB = 4;
                changeTheListAndTabStle(SELECTED_TAB);
                break;
            case R.id.rl_userTab:
                SELECTED_TAB = 3;
                changeTheListAndTabStle(SELECTED_TAB);
                break;
            // Toggles whether forwarded messages carry the marker flag, and swaps the icon to
            // match.
            case R.id.rl_marker:

                if (is_forward_mark) {
                    is_forward_mark = false;
                    iv_forward_mark.setImageResource(R.drawable.ic_unselected_marker);
                } else {
                    is_forward_mark = true;
                    iv_forward_mark.setImageResource(R.drawable.ic_selected_marker);
                }
                break;
            case R.id.actionSend:
                // Sending needs an unexpired plan and at least one recipient in the selection
                // strip. The button is hidden before dispatch so it cannot be tapped again; the
                // forward action returns recipients to the caller and any other action goes
                // through sendShareMessages.
                if (!isplanExpired) {
                    if (contactSelectAdapter != null) {
                        List<String> selectedlist = contactSelectAdapter.getSelectedUserIds();
                        if (selectedlist != null && selectedlist.size() > 0) {
                            actionSend.setVisibility(View.INVISIBLE);
                            if (action.equals("com_torviro_troopim_forward_message")) {
                                sendForwardMessages();
                            } else {
                                sendShareMessages();
                            }
                        } else {
                            ToastUtil.getInstance().showToast(this, "please select contacts");
                        }
                    } else {
                        ToastUtil.getInstance().showToast(this, "please select contacts");
                    }
                } else {
                    ToastUtil.getInstance().showToast(this, getString(R.string.Your_plan_expired));
                }
                break;
            case R.id.scrollUp:
                try {
                    // Jumps to the top only when the current tab has rows.
                    if (contactList != null && contactList.size() > 0) {
                        contactsList.scrollToPosition(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.iv_search_close:
                if (search != null) {
                    search.getText().clear();
                }
                break;
            default:
                break;
        }
    }

    /**
     * Highlights the tapped tab, greys the other three (the inactive group icon follows the
     * theme), then refilters the shared contact set for that tab.
     */
    private void changeTheListAndTabStle(final int active_tab) {
        switch (active_tab) {
            case 1:
                rl_recentTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_active_tab));
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_groupTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_userTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));

                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_white_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_gray_small);
                iv_groupView.setImageResource((Theme.PRESENT_THEME == Theme.DARK_THEME) ? R.drawable.ic_group_white_small : R.drawable.ic_group_gray_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_gray_small);
                filterTheList(active_tab);
                break;
            case 2:
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_active_tab));
                rl_recentTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_groupTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_userTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));

                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_gray_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_white_small);
                iv_groupView.setImageResource((Theme.PRESENT_THEME == Theme.DARK_THEME) ? R.drawable.ic_group_white_small : R.drawable.ic_group_gray_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_gray_small);

                filterTheList(active_tab);
                break;
            case 4:
                rl_groupTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_active_tab));
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_recentTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_userTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));

                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_gray_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_gray_small);
                iv_groupView.setImageResource(R.drawable.ic_group_white_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_gray_small);

                filterTheList(active_tab);
                break;
            case 3:
                rl_userTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_active_tab));
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_groupTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_recentTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));

                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_gray_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_gray_small);
                iv_groupView.setImageResource((Theme.PRESENT_THEME == Theme.DARK_THEME) ? R.drawable.ic_group_white_small : R.drawable.ic_group_gray_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_white_small);

                filterTheList(active_tab);
                break;
        }
    }

    /**
     * Tab switches pass limit flag 1, which makes setTheListData update the views directly rather
     * than posting again.
     */
    private void filterTheList(final int activeTab) {
        getTheListInTabType(activeTab, 1);

    }

    /**
     * On the UI thread, rebuilds contactList from originalContacts for the tab and marks each row
     * selected when selectedContactList has an entry with the same user id and entity type.
     * Example: with A a favourite user, B a group and C a contact of recent type, tab 2 shows A,
     * tab 1 shows C, and tab 4 shows B only if its getAllUserGroups is true. With nothing loaded
     * yet it reloads on a worker thread instead.
     */
    private void getTheListInTabType(final int activeTab, final int islimitReq) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The old rows are cleared and the adapter notified first, since the adapter
                    // was given this same list object.
                    if (contactList != null && contactList.size() > 0) {
                        contactList.clear();
                        if(contactsAdapter!=null){
                            contactsAdapter.notifyDataSetChanged();
                        }
                    }
                    if (originalContacts != null && originalContacts.size() > 0) {

                        switch (activeTab) {
                            case 1://recent
                                for (int i = 0; i < originalContacts.size(); i++) {
                                    if (originalContacts.get(i).getShoutOutType() == 1) {
                                        Contact contact = originalContacts.get(i);
                                        contact.setSelected(false);
                                        if (selectedContactList != null && selectedContactList.size() > 0) {
                                            for (int k = 0; k < selectedContactList.size(); k++) {
                                                if (selectedContactList.get(k).getUserId().equals(originalContacts.get(i).getUserId()) && selectedContactList.get(k).getEntityType() == originalContacts.get(i).getEntityType()) {
                                                    contact.setSelected(true);
                                                    break;
                                                }
                                            }
                                        } else {
                                            contact.setSelected(false);
                                        }
                                        contactList.add(contact);
                                    }
                                }
                                break;
                            case 2://favourite
                                for (int i = 0; i < originalContacts.size(); i++) {
                                    if (originalContacts.get(i).getIsFavourite() == 1) {
                                        Contact contact = originalContacts.get(i);
                                        contact.setSelected(false);
                                        if (selectedContactList != null && selectedContactList.size() > 0) {
                                            for (int k = 0; k < selectedContactList.size(); k++) {
                                                if (selectedContactList.get(k).getUserId().equals(originalContacts.get(i).getUserId()) && selectedContactList.get(k).getEntityType() == originalContacts.get(i).getEntityType()) {
                                                    contact.setSelected(true);
                                                    break;
                                                }
                                            }
                                        } else {
                                            contact.setSelected(false);
                                        }

                                        contactList.add(contact);
                                    }
                                }
                                break;
                            case 3://user

                                for (int i = 0; i < originalContacts.size(); i++) {
                                    if (originalContacts.get(i).getEntityType() == 1) {
                                        if (originalContacts.get(i).getAllUserGroups()) {
                                            Contact contact = originalContacts.get(i);
                                            contact.setSelected(false);
                                            if (selectedContactList != null && selectedContactList.size() > 0) {
                                                for (int k = 0; k < selectedContactList.size(); k++) {
                                                    if (selectedContactList.get(k).getUserId().equals(originalContacts.get(i).getUserId()) && selectedContactList.get(k).getEntityType() == originalContacts.get(i).getEntityType()) {
                                                        contact.setSelected(true);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                contact.setSelected(false);
                                            }

                                            contactList.add(contact);
                                        }
                                    }
                                }
                                break;
                            case 4://group
                                for (int i = 0; i < originalContacts.size(); i++) {
                                    if (originalContacts.get(i).getEntityType() == 2) {
                                        if (originalContacts.get(i).getAllUserGroups()) {
                                            Contact contact = originalContacts.get(i);
                                            contact.setSelected(false);
                                            if (selectedContactList != null && selectedContactList.size() > 0) {
                                                for (int k = 0; k < selectedContactList.size(); k++) {
                                                    if (selectedContactList.get(k).getUserId().equals(originalContacts.get(i).getUserId()) && selectedContactList.get(k).getEntityType() == originalContacts.get(i).getEntityType()) {
                                                        contact.setSelected(true);
                                                        break;
                                                    }
                                                }
                                            } else {
                                                contact.setSelected(false);
                                            }

                                            contactList.add(contact);
                                        }
                                    }

                                }
                                break;
                        }
                        // The adapter's original list is pointed at the filtered rows, so its
                        // search filters within the current tab only.
                        if(contactsAdapter!=null){
                            contactsAdapter.setTheOriginalList(contactList);
                        }

                        setTheListData(contactList, islimitReq);
                    } else {
                        openProgress(SelectContactToShareActivity.this);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                addContactList(activeTab, 1);
                            }
                        }).start();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    /**
     * islimitRequired 0 is the initial-load path reached from addContactList: it posts to the UI
     * thread, works out the permission flag, builds or refreshes the adapter and reloads once when
     * the list is empty. 1 is the tab-switch path, already on the UI thread, which updates the
     * views directly and shows the empty state without reloading.
     */
    private void setTheListData(final List<Contact> contactList, final int islimitRequired) {
        if (islimitRequired == 0) {
            if (contactList != null && contactList.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contactList != null && contactList.size() > 0) {
                            if (permissionTable == null) {
                                permissionTable = PermissionTable.getInstance(SelectContactToShareActivity.this);
                            }
                            if (workspaceTable == null) {
                                workspaceTable = WorkspaceTable.getInstance(SelectContactToShareActivity.this);
                            }
                            if (usersTable == null) {
                                usersTable = UsersTable.getInstance(SelectContactToShareActivity.this);
                            }
                            // The permission flag handed to the adapter is looked up only for a
                            // user that usersTable.isOrangeMember reports; otherwise it stays
                            // false.
                            boolean myPermissionStatus = false;
                            boolean isInOrangeMember = usersTable.isOrangeMember(AppSocket.loginUserID);
                            if (isInOrangeMember) {
                                myPermissionStatus = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                            }
                            if ("com_torviro_troopim_forward_message".equals(action)) {
                                if (contactsAdapter == null) {
                                    // The second constructor argument is true only for the forward
                                    // action; the current search text is applied at once, so a
                                    // query typed during loading takes effect.
                                    contactsAdapter = new ContactsAdapter(contactList, true, false, myPermissionStatus);
                                    contactsList.setAdapter(contactsAdapter);
                                    contactsAdapter.search(search.getText().toString());
                                } else {
                                    if (search.getText().toString().length() > 0) {
                                        contactsAdapter.search(search.getText().toString());
                                    }
                                    contactsAdapter.notifyDataSetChanged();
                                }

                            } else {
                                if (contactsAdapter == null) {

                                    contactsAdapter = new ContactsAdapter(contactList, false, false, myPermissionStatus);
                                    contactsAdapter.search(search.getText().toString());

                                } else {
                                    // On the first pass through an existing adapter, count only
                                    // goes from 0 to 1; from the second pass on, the adapter also
                                    // receives the new list as its data and original list.
                                    if(count>0){
                                        count++;
                                        contactsAdapter.setTheData(contactList);
                                        contactsAdapter.setTheOriginalList(contactList);
                                    }
                                    else{
                                        count++;
                                    }
                                    if (search.getText().toString().length() > 0) {
                                        contactsAdapter.search(search.getText().toString());
                                    }
                                    contactsAdapter.notifyDataSetChanged();
                                }
                            }
                            contactsList.setVisibility(View.VISIBLE);
                            noData.setVisibility(View.GONE);
                            searchPannel.setVisibility(View.VISIBLE);
                            // The adapter is set on the list on every pass, including when it
                            // already existed.
                            contactsList.setAdapter(contactsAdapter);
                        } else {

                            // Same single reload as in addContactList, guarded by calledCount.
                            if (calledCount == 0) {
                                calledCount += 1;
                                addContactList(1, 0);
                            } else {
                                contactsList.setVisibility(View.GONE);
                                noData.setVisibility(View.VISIBLE);
                                searchPannel.setVisibility(View.GONE);

                            }
                        }
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (calledCount == 0) {
                            calledCount += 1;
                            addContactList(1, 0);
                        } else {
                            contactsList.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                            searchPannel.setVisibility(View.GONE);

                        }
                    }
                });
            }
        } else {

            if (contactList != null && contactList.size() > 0) {
                noData.setVisibility(View.GONE);
                contactsList.setVisibility(View.VISIBLE);
                searchPannel.setVisibility(View.VISIBLE);

                if (contactsAdapter == null) {
                    if (permissionTable == null) {
                        permissionTable = PermissionTable.getInstance(SelectContactToShareActivity.this);
                    }
                    if (workspaceTable == null) {
                        workspaceTable = WorkspaceTable.getInstance(SelectContactToShareActivity.this);
                    }
                    if (usersTable == null) {
                        usersTable = UsersTable.getInstance(SelectContactToShareActivity.this);
                    }
                    boolean myPermissionStatus = false;
                    boolean isInOrangeMember = usersTable.isOrangeMember(AppSocket.loginUserID);
                    if (isInOrangeMember) {
                        myPermissionStatus = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                    }
                    if ("com_torviro_troopim_forward_message".equals(action)) {
                        contactsAdapter = new ContactsAdapter(contactList, true, false, myPermissionStatus);
                    } else {
                        contactsAdapter = new ContactsAdapter(contactList, false, false, myPermissionStatus);
                    }
                    contactsAdapter.search(search.getText().toString());
                    contactsList.setAdapter(contactsAdapter);
                } else {
                    contactsAdapter.search(search.getText().toString());
                    contactsAdapter.notifyDataSetChanged();
                }
            } else {
                noData.setVisibility(View.VISIBLE);
                contactsList.setVisibility(View.GONE);
                searchPannel.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Opens the chat for one contact with the collected content, branching on type as left by
     * handleIntent or handleSingleFile. For contact cards, each entry with a usable phone goes
     * through sendContactMessageToChatActivity and any other entry through sendAttachments; other
     * text types send the text message and anything else sends attachments. An expired plan shows
     * a toast instead.
     */
    public void sendDataToActivity(Contact contact) {
        if (!isplanExpired) {
            if (type.trim().startsWith("text/x-vcard")) {
                if (mediaContent != null) {
                    for (ShareMedia content : mediaContent) {
                        if (content.getContactPhone() != null && !content.getContactPhone().trim().isEmpty() && !content.getContactPhone().trim().equals("null")) {
                            sendContactMessageToChatActivity(contact, content.getContactName(), content.getContactPhone());
                        } else {
                            sendAttachments(contact);
                        }
                    }
                }
            } else if (type.trim().startsWith("text")) {
                sendMessageToChatActivity(contact);
            } else {
                sendAttachments(contact);
            }
        } else {
            ToastUtil.getInstance().showToast(this, getString(R.string.Your_plan_expired));
        }
    }

    /**
     * Adds a recipient to the strip on the UI thread. The search text is selected so the next
     * keystroke replaces it, the selection adapter is created on first use, and the strip scrolls
     * toward its end.
     */
    public void addMemberintoList(final Contact contact) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (contact != null) {
                        if (search != null && search.getText().toString().length() > 0) {
                            search.setSelectAllOnFocus(true);
                            search.selectAll();
                        }
                        if (selected_list_view == null || selected_list_view.getVisibility() == View.GONE) {
                            selected_list_view.setVisibility(View.VISIBLE);
                        }
                        selectedContactList.add(contact);
                        if (contactSelectAdapter == null) {
                            contactSelectAdapter = new ContactSelectAdapter(SelectContactToShareActivity.this, selectedContactList, true, false, true);
                            selected_contact_list.setAdapter(contactSelectAdapter);
                        } else {
                            contactSelectAdapter.notifyDataSetChanged();
                        }
                        selected_contact_list.smoothScrollToPosition(selectedContactList.size());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * Removes the first strip entry with the same user id, without comparing entity type. When the
     * strip empties it is hidden and the list's bottom margin is reset to zero.
     */
    public void removeMemberintoList(final Contact contact) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (search != null && search.getText().toString().length() > 0) {
                            search.setSelectAllOnFocus(true);
                            search.selectAll();
                        }
                        if (contact != null && selectedContactList != null && selectedContactList.size() > 0) {
                            for (int i = 0; i < selectedContactList.size(); i++) {
                                if (selectedContactList.get(i).getUserId().equals(contact.getUserId())) {
                                    selectedContactList.remove(i);
                                    break;
                                }
                            }

                            if (selectedContactList != null && selectedContactList.size() == 0) {
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contactsList.getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                selected_list_view.setVisibility(View.GONE);
                            }

                            if (contactSelectAdapter == null) {
                                contactSelectAdapter = new ContactSelectAdapter(SelectContactToShareActivity.this, selectedContactList, true, false, true);
                                selected_contact_list.setAdapter(contactSelectAdapter);
                            } else {
                                contactSelectAdapter.notifyDataSetChanged();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Undoes a selection from the strip side: clears the flag on the matching non-header row (same
     * user id and entity type) and refreshes only that row. selectedContactList is then replaced
     * by the selection adapter's current list, and setSelectedCount uses that list's size rather
     * than the row count passed in.
     */
    public void removeMemberintoContactList(final Contact contact) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (contact != null) {
                        if (search != null && search.getText().toString().length() > 0) {
                            search.setSelectAllOnFocus(true);
                            search.selectAll();
                        }
                        if (contactList != null && contactList.size() > 0) {
                            int selectedCount=0;
                            for (int i = 0; i < contactList.size(); i++) {
                                if(!contactList.get(i).isHeader()){
                                    if (contactList.get(i).getUserId() != null && contactList.get(i).getUserId().equals(contact.getUserId())&&contactList.get(i).getEntityType()==contact.getEntityType()) {
                                        contactList.get(i).setSelected(false);
                                        if (contactsAdapter != null) {
                                            contactsAdapter.notifyItemChanged(i, contactList.get(i));
                                        }
                                        break;
                                    }
                                }
                            }
                            selectedContactList = contactSelectAdapter.getTheAvailableList();
                            if (selectedContactList != null && selectedContactList.size() == 0) {
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contactsList.getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                selected_list_view.setVisibility(View.GONE);
                            }

                            for(int k=0;k<contactList.size();k++){
                                if(contactList.get(k).isSelected()){
                                    selectedCount+=1;
                                }
                            }
                            setSelectedCount(selectedCount);
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });
    }

    @Override
    public void onRecylerItemClick(int pos) {


    }

    /**
     * Only the first result is checked; a denial or an empty result finishes the screen. A grant
     * resumes the work handleIntent deferred, here on the main thread rather than a new thread:
     * 121 resumes the contact card and the storage code resumes the single or multiple file share,
     * chosen by is_multiple.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case 121:
                    try {
                        handleContactSendData(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
                case Values.Permissions.STORAGE_PERMISSION:
                    try {
                        if(!is_multiple){
                            handleSingleFile(intent);
                        }else{
                            handleSendMultipleImages(intent);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;
            }

        } else {
            finish();
        }
    }

    private void updatePermission(JSONObject permission) {
    }

    /**
     * Starts ChatActivity with the shared items, their type and the recipient's id and entity
     * type. NEW_TASK with CLEAR_TASK makes it the root of a fresh task, and this screen finishes.
     */
    private void sendMessageToChatActivity(Contact contact) {
        try {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("media_share", true);
            intent.putExtra("data_type", type);
            intent.putParcelableArrayListExtra("media_data", mediaContent);
            intent.putExtra("user_id", contact.getUserId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("entityType", contact.getEntityType());

            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same hand-off as sendMessageToChatActivity, with the card's name and phone added as extras.
     */
    private void sendContactMessageToChatActivity(Contact contact, String contactName, String contactPhone) {
        try {
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("contact_name", contactName);
            intent.putExtra("contact_phone", contactPhone);
            intent.putExtra("media_share", true);
            intent.putExtra("data_type", type);
            intent.putParcelableArrayListExtra("media_data", mediaContent);
            intent.putExtra("user_id", contact.getUserId());
            intent.putExtra("entityType", contact.getEntityType());


            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Posts message 6 to the application handler when one is registered, then hands the items over
     * with message type 23 for that audio type and 1 otherwise.
     */
    public void sendAttachments(Contact contact) {
        try {
            if (HandlerHolder.applicationHandler != null) {
                HandlerHolder.applicationHandler.obtainMessage(6).sendToTarget();
            }
            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("media_share", true);
            intent.putExtra("data_type", type);
            intent.putParcelableArrayListExtra("media_data", mediaContent);

            if (messageType == 23) {
                intent.putExtra("message_type", 23);
            } else {
                intent.putExtra("message_type", 1);
            }

            intent.putExtra("user_id", contact.getUserId());
            intent.putExtra("entityType", contact.getEntityType());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the forward payload to the starting activity: the selection adapter's contacts go
     * under forward_to, and the marker flag and payload string travel back in the original intent
     * with RESULT_OK.
     */
    public void sendForwardMessages() {
        try {
            if ("com_torviro_troopim_forward_message".equals(action)) {
                selectedMessageIds.put("forward_to", contactSelectAdapter.getSelectedContacts());
                intent.putExtra("is_forward_mark", is_forward_mark);
                intent.putExtra("com_torviro_troopim_forward_message", true);
                intent.putExtra("com_torviro_troopim_action_data", String.valueOf(selectedMessageIds));
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties the current tab's rows and asks the adapter to clear its selection, on the UI
     * thread.
     */
    public void clearData() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    if (contactList != null && contactList.size() > 0) {
                        contactList.clear();
                    }
                    if (contactsAdapter != null) {
                        contactsAdapter.unselectContacts();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });

    }

    /**
     * For share actions, puts the adapter's selected ids under forward_to in the payload and
     * returns it through the original intent with RESULT_OK.
     */
    public void sendShareMessages() {
        try {
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {
                selectedMessageIds.put("forward_to", contactsAdapter.getSelectedUserIdsForForward());
                intent.putExtra("media_share", true);
                intent.putExtra("com_torviro_troopim_action_data", String.valueOf(selectedMessageIds));
                setResult(RESULT_OK, intent);
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }



    /**
     * The argument is replaced by the strip's size whenever selectedContactList exists, so -1
     * takes effect only without that list. In forward mode a positive count shows the send button
     * and, if forwarding is enabled, the marker; zero hides both and clears is_forward_mark. Share
     * actions leave the views unchanged.
     */
    public void setSelectedCount(int selectedCount) {
        try {
            if (selectedContactList != null) {
                selectedCount = selectedContactList.size();
            }
            if (selectedCount == -1) {
                if (actionSend != null) {
                    actionSend.setVisibility(View.GONE);
                }
                is_forward_mark = false;
                if (rl_marker != null) {
                    rl_marker.setVisibility(View.GONE);
                }

            } else if ("com_torviro_troopim_forward_message".equals(action)) {
                if (selectedCount > 0) {
                    if (actionSend != null) {
                        actionSend.setVisibility(View.VISIBLE);
                        if (isForwardEnabled) {
                            rl_marker.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    if (actionSend != null) {
                        actionSend.setVisibility(View.GONE);
                    }
                    is_forward_mark = false;
                    if (rl_marker != null) {
                        rl_marker.setVisibility(View.GONE);
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the empty-state text in place of the list, only when the list is currently visible.
     */
    public void hideTheListView() {
        try{
            if (contactsList != null && contactsList.getVisibility() == View.VISIBLE) {
                contactsList.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Brings the list back only when the empty-state text is showing.
     */
    public void showTheListView() {
        try{
            if (noData != null && noData.getVisibility() == View.VISIBLE) {
                contactsList.setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
            }
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
