/*
 * A recipient picker that lets the user choose users and groups for a text, an attachment or a
 * shared-contact message, and set a marker flag, then hands the choice back to the calling
 * activity as a result Intent. onCreate applies the saved theme, reads the launch extras in
 * handleIntent, then initViews wires the widgets and starts a worker thread that runs
 * setContactsList. setContactsList loads the candidate list from the local database into
 * originalContacts and fills the tab list and the horizontal strip of chosen contacts on the UI
 * thread. Tab clicks re-filter originalContacts through getTheListInTabType, and the public
 * add/remove/count methods keep selectedContactList, the row ticks and the button label in step.
 * doAction and onBackPressed pack the selection with the original payload into the result, while
 * static fields in HandlerHolder, AppSocket and Helper are set on create or resume and cleared on
 * destroy.
 */
package com.torviro.troopim.activity.Forkout;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.adapter.ContactsAdapter;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.contacts.model.MobileContact;
import com.torviro.troopim.activity.group.adapter.ContactSelectAdapter;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.listner.RecyclerScrollListener;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ForkoutActivity extends AppBaseCompactActivity implements View.OnClickListener{
    EditText search, et_forkout_message;
    RecyclerView contactsList, selected_contact_list;
    ContactsAdapter contactsAdapter;
    ContactSelectAdapter contactSelectAdapter;
    LinearLayoutManager linearLayoutManager,layoutManager;
    /**
     * Rows of the active tab; getTheListInTabType appends to this same list, so callers clear it
     * before re-filtering.
     */
    List<Contact> contactList = new ArrayList<>();
    /**
     * Recipients chosen so far, shown in the horizontal strip and copied into contacts when a
     * result is built.
     */
    List<Contact> selectedContactList = new ArrayList<>();
    List<String> selected_list = new ArrayList<>();
    String group_id;
    TextView actionNext, add_member_count;
    String message = "";
    RelativeLayout  searchPannel,rl_markar,rl_recentTab,rl_favouriteTab,rl_groupTab,rl_userTab;
    TextView noData;
    SharedPreferences sharedPreferences;
    WorkspaceTable workspaceTable;
    PermissionTable permissionTable;
    ImageView iv_search_close,iv_forkout_mark,iv_recentView,iv_favouriteView,iv_groupView,iv_userView;
    LinearLayout selected_list_view;
    /**
     * Entity type of receiver_id from the launch intent; setContactsList uses it to look the
     * receiver up either as a user profile or as a group contact.
     */
    public static int entity_type;

    /**
     * List placed in the result Intent; selectedContactList is appended to it rather than
     * replacing it.
     */
    ArrayList<Contact> contacts = new ArrayList<>();
    List<Contact> recentList = new ArrayList<>();
    List<Contact> favouriteList = new ArrayList<>();
    List<Contact> groupList = new ArrayList<>();
    List<Contact> userList = new ArrayList<>();
    ImageButton scrollUp;
    ArrayList<ShareMedia> mediaFiles = new ArrayList<>();
    List<MobileContact> mobileContacts = new ArrayList<>();

    /**
     * is_forkouk_mark is the marker state toggled by rl_markar and returned under the extra
     * "is_forkout_mark".
     */
    boolean is_orange_member=false,is_forkouk_mark = false;
    String receiver_id, contactName, contactPhone, contactPic;
    int totalItemCount, pastVisiblesItems;
    JSONObject unreadMessagesObj;
    int message_type = 0;
    /**
     * Static copy of receiver_id, assigned in handleIntent.
     */
    public static String select_user_id;
    /**
     * Whether the marker row is offered; handleIntent derives it from the global permission entry
     * and defaults it to true when that entry is absent.
     */
    boolean isForkoutEnabled=true;
    /**
     * Contacts preselected by the caller; setContactsList merges them into selectedContactList
     * once, then replaces this with an empty list so a later run cannot merge them again.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    /**
     * Full candidate list from the database; every tab filter reads from it, and its Contact
     * objects are the same ones placed in contactList.
     */
    List<Contact> originalContacts = new ArrayList<>();
    UsersTable usersTable;
    String previouslySelectedList;
    boolean isTrumpetClicked = false;
    /**
     * Counts retries so setContactsList(1) is re-run at most once when nothing can be shown.
     */
    int calledCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated views pick up its
        // attributes; preference value 1 means dark, any other value means light.
        sharedPreferences = getSharedPreferences("com.torviro.troopim" + "_SP", Context.MODE_PRIVATE);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.forkout_layout_view);
        // Night mode follows the same preference value as the theme chosen above.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Static flag cleared again in onBackPressed and onDestroy.
        Helper.isinForkoutOrAdvance = true;
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;

        // The same activity code and handler are published again in onResume and onRestart, so
        // code outside this class can post to uiHandler through HandlerHolder.
        AppSocket.SOCKET_OPENED_ACTIVITY = 9;
        HandlerHolder.forkoutuiHandler = uiHandler;

        if(usersTable==null){
            usersTable=UsersTable.getInstance(this);
        }

        // handleIntent has to run before initViews, because initViews reads message_type, message,
        // is_forkouk_mark and isForkoutEnabled to pick the button label and marker icon.
        handleIntent();
        initViews();
    }

    // Hides the scroll-up button near the top of the list and shows it once scrolled further down
    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScrollUp() {
        }

        @Override
        public void onScrollDown() {

        }

        @Override
        public void onScroll(RecyclerView recyclerView, int dx, int dy) {
            // A dy of zero or less is no movement or an upward scroll; the button is hidden once
            // the first fully visible row index drops below 3, e.g. index 2.
            if (dy <= 0) {
                ForkoutActivity.this.totalItemCount = ForkoutActivity.this.layoutManager.getItemCount();
                ForkoutActivity.this.pastVisiblesItems = ForkoutActivity.this.layoutManager.findFirstCompletelyVisibleItemPosition();
                if (pastVisiblesItems < 3 && scrollUp != null && scrollUp.getVisibility() == View.VISIBLE) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            scrollUp.setVisibility(View.GONE);
                        }
                    });
                }
            }
            // Regardless of direction, the button appears once the first visible row index passes
            // 3, e.g. 4. At exactly 3 nothing changes, and each change is posted to the main
            // looper rather than applied inside the scroll callback.
            if (layoutManager.findFirstVisibleItemPosition() > 3 && scrollUp != null && scrollUp.getVisibility() != View.VISIBLE) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        scrollUp.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    private void initViews() {
        search = findViewById(R.id.search);
        et_forkout_message = findViewById(R.id.et_forkout_message);

        selected_contact_list = findViewById(R.id.selected_contact_list);
        // Horizontal manager for the strip of chosen contacts; the vertical layoutManager below is
        // the one the scroll listener reads.
        linearLayoutManager = new LinearLayoutManager(ForkoutActivity.this, LinearLayoutManager.HORIZONTAL, false);
        selected_contact_list.setLayoutManager(linearLayoutManager);

        contactsList = findViewById(R.id.contactsList);
        layoutManager = new LinearLayoutManager(ForkoutActivity.this);
        contactsList.setLayoutManager(layoutManager);
        scrollUp = (ImageButton) findViewById(R.id.scrollUp);
        scrollUp.setOnClickListener(this);
        rl_markar = findViewById(R.id.rl_markar);
        rl_markar.setOnClickListener(this);
        contactsList.addOnScrollListener(recyclerScrollListener);
        search.clearFocus();
        searchPannel = findViewById(R.id.searchPannel);
        noData = findViewById(R.id.noData);
        actionNext = findViewById(R.id.actionNext);
        actionNext.setOnClickListener(this);
        iv_forkout_mark = findViewById(R.id.iv_forkout_mark);
        // Text messages with a null or blank body start with the Back label; non-empty text and
        // every other message type start with Send, and setSelectedCount may change the label
        // later.
        if(message_type == Values.MessageType.MESSAGE_TYPE_TEXT) {
            if (message == null || message.trim().isEmpty()) {
                actionNext.setText(getString(R.string.Back));
            } else {
                actionNext.setText(getString(R.string.Send));
            }
        }else{
            actionNext.setText(getString(R.string.Send));
        }

        // When the feature is off, the marker row is hidden and the mark forced to false, so the
        // result carries false even if the caller passed true.
        if (isForkoutEnabled) {
            rl_markar.setVisibility(View.VISIBLE);
            if (is_forkouk_mark) {
                iv_forkout_mark.setImageResource(R.drawable.ic_selected_marker);
            } else {
                iv_forkout_mark.setImageResource(R.drawable.ic_unselected_marker);
            }
        } else {
            rl_markar.setVisibility(View.GONE);
            is_forkouk_mark = false;
        }

        iv_search_close = findViewById(R.id.iv_search_close);
        iv_search_close.setOnClickListener(this);
        selected_list_view = findViewById(R.id.selected_list_view);

        //TabView
        rl_recentTab = findViewById(R.id.rl_recentTab);
        rl_favouriteTab = findViewById(R.id.rl_favouriteTab);
        rl_groupTab = findViewById(R.id.rl_groupTab);
        rl_userTab = findViewById(R.id.rl_userTab);

        rl_recentTab.setOnClickListener(this);
        rl_favouriteTab.setOnClickListener(this);
        rl_groupTab.setOnClickListener(this);
        rl_userTab.setOnClickListener(this);

        iv_recentView = findViewById(R.id.iv_recentView);
        iv_favouriteView = findViewById(R.id.iv_favouriteView);
        iv_groupView = findViewById(R.id.iv_groupView);
        // The inactive group icon follows the present theme: white in dark theme, gray otherwise.
        iv_groupView.setImageResource(Theme.PRESENT_THEME == Theme.DARK_THEME ? R.drawable.ic_group_white_small : R.drawable.ic_group_gray_small);
        iv_userView = findViewById(R.id.iv_userView);

        et_forkout_message.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Each keystroke re-filters the adapter; the adapter may not exist yet while the
                // list is loading, and it picks up the current search text when it is created.
                if (contactsAdapter != null)
                    contactsAdapter.search(charSequence.toString());
                if (charSequence.toString().length() > 0) iv_search_close.setVisibility(View.VISIBLE);
                else {
                    iv_search_close.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // This progress dialog is closed at the end of setContactsList, on both its success and
        // its failure path.
        Helper.getInstance().openProgressWithoutText(this);
        // The database load runs off the main thread and starts on tab 1, the recent list;
        // setContactsList posts every view change back to the UI thread.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                setContactsList(1);
            }
        });
        thread.start();

    }

    private void handleIntent() {
        try {
            if (getIntent() != null) {
                if (sharedPreferences == null) {
                    sharedPreferences = getSharedPreferences("com.torviro.troopim" + "_SP", Context.MODE_PRIVATE);
                }
                // The login id falls back to the stored "user_id" preference when the static value
                // is null, blank or the literal text "null".
                if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
                    AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
                }
                isTrumpetClicked = getIntent().getBooleanExtra("isTrumpet",false);

                message_type = getIntent().getIntExtra("message_type", 0);
                entity_type = getIntent().getIntExtra("entity_type", 0);
                receiver_id = getIntent().getStringExtra("receiver_id");
                is_forkouk_mark = getIntent().getBooleanExtra("is_forkout_mark",false);

                // If the caller passes a preselected list that is empty and no mark was requested,
                // the mark is turned on.
                if(getIntent().getParcelableArrayListExtra("com_torviro_troopim_action_data")!=null){
                    selectedContacts = getIntent().getParcelableArrayListExtra("com_torviro_troopim_action_data");
                    if(is_forkouk_mark == false && (selectedContacts.size() == 0 || selectedContacts == null)){
                        is_forkouk_mark = true;
                    }
                }

                isForkoutEnabled = AppSocket.isForkout;

                if (permissionTable == null){
                    permissionTable = PermissionTable.getInstance(getApplicationContext());
                }

                JSONObject theGlobalPermission = permissionTable.getTheGlobalPermission();
                // The mark default below applies only when no preselection was passed: it then
                // follows whether the feature is enabled, i.e. key "17" with "forkout" equal to 1,
                // or true when that entry is missing.
                if (theGlobalPermission != null && theGlobalPermission.optJSONObject("17") != null) {
                    isForkoutEnabled = theGlobalPermission.optJSONObject("17").optInt("forkout") == 1;
                    if(is_forkouk_mark == false && (selectedContacts.size() == 0 || selectedContacts == null)){
                        is_forkouk_mark = isForkoutEnabled;
                    }
                }else{
                    isForkoutEnabled = true;
                    if(is_forkouk_mark == false && (selectedContacts.size() == 0 || selectedContacts == null)){
                        is_forkouk_mark = isForkoutEnabled;
                    }
                }

                select_user_id = receiver_id;

                // Only the payload matching message_type is read: the text for text messages, the
                // media list for attachments, the mobile contact list for shared contacts; it is
                // later returned unchanged in the result.
                if (message_type == Values.MessageType.MESSAGE_TYPE_TEXT) {
                    message = getIntent().getStringExtra("message");
                } else if (message_type == Values.MessageType.MESSAGE_TYPE_ATTACHMENT) {
                    mediaFiles = getIntent().getParcelableArrayListExtra("media_data");
                } else if (message_type == Values.MessageType.MESSAGE_TYPE_SHARED_CONTACT) {
                    mobileContacts = getIntent().getParcelableArrayListExtra("com_torviro_troopimcontacts");
                }
            }
        } catch (Exception e) {
            // On any failure the fields keep their defaults or the values read before the failure.
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        if (HandlerHolder.dummyViewerActivity != null) {
            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
        }

        // While a full-screen call view is showing, back is forwarded to the first matching call
        // handler in this order (conference, call preview, in call) and this screen stays open.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, ForkoutActivity.this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
        } else {
            Helper.isinForkoutOrAdvance = false;
            // A result is set only when a caller awaits one and at least one contact is chosen;
            // otherwise back just closes the screen.
            if (message_type == Values.MessageType.MESSAGE_TYPE_TEXT) {
                contacts.addAll(selectedContactList);
                if (getCallingActivity() != null && selectedContactList.size() > 0) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("message", message);
                    returnIntent.putExtra("message_type", message_type);
                    // The extra "action" carries the same message text as "message".
                    returnIntent.putExtra("action", message);
                    returnIntent.putExtra("is_forkout_mark", is_forkouk_mark);
                    returnIntent.putParcelableArrayListExtra("com_torviro_troopim_action_data", contacts);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            } else if (message_type == Values.MessageType.MESSAGE_TYPE_ATTACHMENT) {
                if (getCallingActivity() != null && selectedContactList.size() > 0) {
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("message_type", message_type);
                    returnIntent.putParcelableArrayListExtra("com_torviro_troopim_action_data", contacts);
                    returnIntent.putParcelableArrayListExtra("media_data", mediaFiles);
                    // isBackPressed is true here and false in doAction, so the caller can tell
                    // back from an explicit send.
                    returnIntent.putExtra("isBackPressed",true);
                    returnIntent.putExtra("is_forkout_mark",is_forkouk_mark);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            } else if (message_type == Values.MessageType.MESSAGE_TYPE_SHARED_CONTACT) {
                if (getCallingActivity() != null && selectedContactList.size() > 0) {
                    Intent returnIntent = new Intent();
                    returnIntent.putParcelableArrayListExtra("com_torviro_troopim_action_data", contacts);
                    returnIntent.putParcelableArrayListExtra("com_torviro_troopimcontacts", (ArrayList<? extends Parcelable>) mobileContacts);
                    returnIntent.putExtra("isBackPressed",true);
                    returnIntent.putExtra("is_forkout_mark",is_forkouk_mark);
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            }

            // Called on the UI thread, so this runs at once: the adapter ticks and the selection
            // are cleared before the activity closes; the result already holds the separate
            // contacts list.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (contactsAdapter != null)
                            contactsAdapter.unselectContacts();
                        if (selectedContactList != null && selectedContactList.size() > 0)
                            selectedContactList.clear();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });


            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            // Scrolling to the top only happens when the active tab has rows.
            case R.id.scrollUp:
                try {
                    if (contactList != null && contactList.size() > 0) {
                        contactsList.scrollToPosition(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            case R.id.iv_search_close:
                // Clearing the text fires the search watcher, which resets the adapter filter and
                // hides this close icon.
                search.getText().clear();
                break;


            case R.id.actionNext:
                doAction();

                break;

            // Tab numbers follow getTheListInTabType: 1 recent, 2 favourite, 4 group, 3 user.
            case R.id.rl_recentTab:
                changeTheListAndTabStle(1);
                break;
            case R.id.rl_favouriteTab:
                changeTheListAndTabStle(2);
                break;
            case R.id.rl_groupTab:
                changeTheListAndTabStle(4);
                break;
            case R.id.rl_userTab:
                changeTheListAndTabStle(3);
                break;

            case R.id.iv_back:
                // Routed through onBackPressed so the same call checks and result logic apply.
                onBackPressed();
                break;

            case R.id.rl_markar:
                // Toggles the mark and its icon.
                if (is_forkouk_mark) {
                    is_forkouk_mark = false;
                    iv_forkout_mark.setImageResource(R.drawable.ic_unselected_marker);
                } else {
                    is_forkouk_mark = true;
                    iv_forkout_mark.setImageResource(R.drawable.ic_selected_marker);
                }
                if (HandlerHolder.conversationHandler != null) {
                    // The new mark is also sent at once to the conversation handler, when one is
                    // registered, as message 81 with a Boolean as obj, apart from being returned
                    // in the result.
                    HandlerHolder.conversationHandler.obtainMessage(81, is_forkouk_mark).sendToTarget();
                }
                break;

        }
    }

    private void doAction() {
        try{
            // A trumpet send is refused only when a socket object exists and is disconnected; with
            // no socket object the check passes.
            if(AppSocket.mSocket!=null && !AppSocket.mSocket.connected() && isTrumpetClicked){
                showToast(getString(R.string.You_cannot_send_trumpet_messge_without_connection));
                return;
            }
            if (selectedContactList != null && selectedContactList.size() > 0) {
                // The selection is appended to contacts before any branch checks for a caller.
                contacts.addAll(selectedContactList);
                if (message_type == Values.MessageType.MESSAGE_TYPE_TEXT) {
                    // Without a caller waiting for a result, the "select at least one user" toast
                    // is shown and nothing is returned, even though contacts are selected.
                    if (getCallingActivity() != null && selectedContactList.size() > 0) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("message", message);
                        returnIntent.putExtra("message_type", message_type);
                        returnIntent.putExtra("action", message);
                        returnIntent.putExtra("is_forkout_mark", is_forkouk_mark);
                        returnIntent.putParcelableArrayListExtra("com_torviro_troopim_action_data", contacts);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        ToastUtil.getInstance().showToast(this, getString(R.string.Select_at_least_one_user));
                    }

                } else if (message_type == Values.MessageType.MESSAGE_TYPE_ATTACHMENT) {
                    if (getCallingActivity() != null && selectedContactList.size() > 0) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("message_type", message_type);
                        returnIntent.putParcelableArrayListExtra("com_torviro_troopim_action_data", contacts);
                        returnIntent.putParcelableArrayListExtra("media_data", mediaFiles);
                        // false marks an explicit send, as opposed to onBackPressed, which passes
                        // true.
                        returnIntent.putExtra("isBackPressed", false);
                        returnIntent.putExtra("is_forkout_mark", is_forkouk_mark);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        ToastUtil.getInstance().showToast(this, getString(R.string.Select_at_least_one_user));
                    }
                } else if (message_type == Values.MessageType.MESSAGE_TYPE_SHARED_CONTACT) {
                    if (getCallingActivity() != null && selectedContactList.size() > 0) {
                        Intent returnIntent = new Intent();
                        returnIntent.putExtra("message_type", message_type);
                        returnIntent.putParcelableArrayListExtra("com_torviro_troopim_action_data", contacts);
                        returnIntent.putParcelableArrayListExtra("com_torviro_troopimcontacts", (ArrayList<? extends Parcelable>) mobileContacts);
                        returnIntent.putExtra("isBackPressed", false);
                        returnIntent.putExtra("is_forkout_mark", is_forkouk_mark);
                        setResult(Activity.RESULT_OK, returnIntent);
                        finish();
                    } else {
                        ToastUtil.getInstance().showToast(this, getString(R.string.Select_at_least_one_user));
                    }
                }
                try {
                    // After the result is set, the adapter ticks and the selection are cleared;
                    // onClick runs on the UI thread, so this happens before the activity is gone.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (contactsAdapter != null)
                                    contactsAdapter.unselectContacts();
                                if (selectedContactList != null && selectedContactList.size() > 0)
                                    selectedContactList.clear();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // Nothing is chosen: only a toast, and the screen stays open.
                ToastUtil.getInstance().showToast(this, getString(R.string.Select_at_least_one_user));
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * Posts the toast to the UI thread so it can be called from any thread.
     */
    private void showToast(String networkError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(ForkoutActivity.this, networkError);
            }
        });

    }

    /**
     * Each case gives the chosen tab the active background and a white icon, gives the rest the
     * inactive background and gray icons, then re-filters the list with the same number; numbers
     * outside 1 to 4 do nothing.
     */
    private void changeTheListAndTabStle(int activeTab){
        switch (activeTab){
            case 1:
                rl_recentTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_active_tab));
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_groupTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_userTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));

                //image
                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_white_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_gray_small);
                iv_groupView.setImageResource(Theme.PRESENT_THEME == Theme.DARK_THEME ? R.drawable.ic_group_white_small : R.drawable.ic_group_gray_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_gray_small);
                filterTheList(activeTab);
                break;

            case 2:
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_active_tab));
                rl_recentTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_groupTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_userTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));

                //image
                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_gray_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_white_small);
                iv_groupView.setImageResource(Theme.PRESENT_THEME == Theme.DARK_THEME ? R.drawable.ic_group_white_small : R.drawable.ic_group_gray_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_gray_small);
                filterTheList(activeTab);
                break;

            case 3:
                rl_userTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_active_tab));
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_groupTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_recentTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));

                //image
                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_gray_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_gray_small);
                iv_groupView.setImageResource(Theme.PRESENT_THEME == Theme.DARK_THEME ? R.drawable.ic_group_white_small : R.drawable.ic_group_gray_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_white_small);
                filterTheList(activeTab);
                break;
            case 4:
                rl_groupTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_active_tab));
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_recentTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));
                rl_userTab.setBackground(ContextCompat.getDrawable(this, R.drawable.shoutout_inactive_tab));

                //image
                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_gray_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_gray_small);
                // The active group icon is white in both themes.
                iv_groupView.setImageResource(R.drawable.ic_group_white_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_gray_small);
                filterTheList(activeTab);
                break;
        }
    }

    /**
     * Handler built during construction, so it is bound to the looper of the thread that creates
     * the activity; it is exposed as HandlerHolder.forkoutuiHandler.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(final Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 10: {
                    JSONObject jsonObject = (JSONObject) message.obj;

                    break;
                }
                // Message 1125 triggers a re-read of the orange-dot permission; the JSON object it
                // carries is not read by updatePermission.
                case 1125: {
                    JSONObject jsonObject = (JSONObject) message.obj;
                    updatePermission(jsonObject);
                    break;
                }

            }
        }
    };

    /**
     * Reads permission status (5, login user, 1) from the table and, only when it differs from the
     * static ContactsAdapter.isOrnageDot, stores it there and redraws every row; unlike
     * setContactsList, it does not check orange membership.
     */
    private void updatePermission(JSONObject jsonObject) {
        if(permissionTable == null) {
            permissionTable = PermissionTable.getInstance(ForkoutActivity.this);
        }
        boolean status = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
        if (contactsAdapter != null && ContactsAdapter.isOrnageDot != status) {
            ContactsAdapter.isOrnageDot = status;
            contactsAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        // The static fields are set again each time the screen comes to the front, since another
        // instance of this activity can overwrite them.
        AppSocket.SOCKET_OPENED_ACTIVITY = 9;
        HandlerHolder.forkoutuiHandler = uiHandler;
        super.onResume();
    }

    @Override
    protected void onRestart() {
        AppSocket.SOCKET_OPENED_ACTIVITY = 9;
        HandlerHolder.forkoutuiHandler = uiHandler;
        super.onRestart();
    }

    /**
     * Runs on the UI thread. The list is cleared first because getTheListInTabType appends to
     * contactList and returns that same list.
     */
    private void filterTheList(int active_tab) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if(contactList!=null && contactList.size()>0){
                        contactList.clear();
                    }
                    contactList=getTheListInTabType(active_tab);

                    if (contactList != null && contactList.size() > 0) {
                        noData.setVisibility(View.GONE);
                        contactsList.setVisibility(View.VISIBLE);
                        // The first non-empty tab creates the adapter with the permission status;
                        // later tabs hand it the rebuilt list and reapply the current search text,
                        // so the filter survives tab switches.
                        if (contactsAdapter == null) {
                            if(permissionTable == null) {
                                permissionTable = PermissionTable.getInstance(ForkoutActivity.this);
                            }
                            if(workspaceTable == null) {
                                workspaceTable = WorkspaceTable.getInstance(ForkoutActivity.this);
                            }
                            boolean status = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                            contactsAdapter = new ContactsAdapter(contactList, true, false,status);
                            contactsAdapter.search(search.getText().toString());
                            contactsList.setAdapter(contactsAdapter);

                        } else {
                            contactsAdapter.setTheOriginalList(contactList);
                            contactsAdapter.search(search.getText().toString());
                            contactsAdapter.notifyDataSetChanged();
                        }
                    } else {
                        // An empty tab shows the no-data view instead of the list.
                        noData.setVisibility(View.VISIBLE);
                        contactsList.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        });
    }

    /**
     * First run on the worker thread started by initViews; the single retry below calls it again
     * on the UI thread.
     */
    public void setContactsList(int active_tab) {

        try {
            if(usersTable==null) {
                usersTable = UsersTable.getInstance(ForkoutActivity.this);
            }
            Contact selectedContact;
            // The receiver is looked up as a user profile or as a group contact according to
            // entity_type.
            if(entity_type==Values.Entity.USER) {
                selectedContact = usersTable.getProfile(receiver_id);
            }else {
                selectedContact = usersTable.getGroupContact(receiver_id);
            }

            // The receiver is preselected only when nothing is selected yet, so a repeat run does
            // not add it twice; opening from a chat with one user puts that user in the strip.
            if((selectedContactList==null || selectedContactList.size()==0) && selectedContact != null && receiver_id!=null){
                selectedContact.setEntityType(entity_type);
                selectedContactList.add(selectedContact);
            }

            if(selectedContacts!=null && selectedContacts.size()>0){
                for(int i=0;i<selectedContacts.size();i++){
                    // Entries equal to the receiver, by id and entity type, are dropped from the
                    // caller's preselection before merging, since the receiver may already be in
                    // the list.
                    if(selectedContacts.get(i).getUserId().equals(receiver_id) && selectedContacts.get(i).getEntityType() == entity_type){
                        selectedContacts.remove(i);
                    }
                }
                selectedContactList.addAll(selectedContacts);
                selectedContacts = new ArrayList<>();
            }
            if(permissionTable==null){
                permissionTable=PermissionTable.getInstance(ForkoutActivity.this);
            }

            // The database query is built from the login user's permission condition and the
            // earliest created-at value in the conversation table.
            String have_condition = permissionTable.newHavingCondition(AppSocket.loginUserID);

            ConversationTable conversationTable = ConversationTable.getInstance(ForkoutActivity.this);
            String createdate = conversationTable.getTheLeastCreatedAt();
            originalContacts = usersTable.getTheForkOutListFromDb(AppSocket.loginUserID,have_condition,createdate);
            // The Send/Back button is hidden when the database returns no candidates at all.
            final int actionNextVisibility = originalContacts == null || originalContacts.size() <= 0 ? View.GONE : View.VISIBLE;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    actionNext.setVisibility(actionNextVisibility);
                }
            });

            if (originalContacts != null && originalContacts.size() > 0) {
                 contactList=getTheListInTabType(active_tab);
                if(contactList!=null && contactList.size()>0) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            if (contactList != null && contactList.size() > 0) {
                                noData.setVisibility(View.GONE);
                                searchPannel.setVisibility(View.VISIBLE);
                                contactsList.setVisibility(View.VISIBLE);
                                if (contactsAdapter == null) {
                                    if(permissionTable == null) {
                                        permissionTable = PermissionTable.getInstance(ForkoutActivity.this);
                                    }
                                    if(workspaceTable == null) {
                                        workspaceTable = WorkspaceTable.getInstance(ForkoutActivity.this);
                                    }

                                    if(usersTable==null) {
                                        usersTable = UsersTable.getInstance(ForkoutActivity.this);
                                    }

                                    boolean status ;
                                    // The orange-dot flag is true only for an orange member who
                                    // also has permission (5, login user, 1); everyone else gets
                                    // false.
                                    if(usersTable.isOrangeMember(AppSocket.loginUserID)){
                                        status = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                                    }
                                    else{
                                        status = false;
                                    }
                                    contactsAdapter = new ContactsAdapter(contactList, true, false,status);
                                    contactsAdapter.search(search.getText().toString());
                                    contactsList.setAdapter(contactsAdapter);

                                } else {
                                    // An existing adapter re-applies the search only when text is
                                    // present, then redraws.
                                    if (search.getText().toString().length() > 0) {
                                        contactsAdapter.search(search.getText().toString());
                                    }
                                    contactsAdapter.notifyDataSetChanged();
                                }
                            } else {
                                // The first time nothing can be shown, the load is retried once on
                                // tab 1; the second time the no-data view replaces the list and
                                // the search panel.
                                if(calledCount == 0) {
                                    calledCount ++;
                                    setContactsList(1);
                                }else {
                                    noData.setVisibility(View.VISIBLE);
                                    searchPannel.setVisibility(View.GONE);
                                    contactsList.setVisibility(View.GONE);
                                }

                            }


                            // The strip of chosen contacts is shown whenever the selection has
                            // entries, creating its adapter on first use.
                            if (selectedContactList != null && selectedContactList.size() > 0) {
                                selected_list_view.setVisibility(View.VISIBLE);
                                if (contactSelectAdapter == null) {
                                    contactSelectAdapter = new ContactSelectAdapter(ForkoutActivity.this, selectedContactList, true, false,true);
                                    selected_contact_list.setAdapter(contactSelectAdapter);

                                } else {
                                    contactSelectAdapter.notifyDataSetChanged();
                                }


                            } else {
                                selected_list_view.setVisibility(View.GONE);
                            }
                        }
                    });
                }else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(calledCount == 0) {
                                calledCount ++;
                                setContactsList(1);
                            }else {
                                noData.setVisibility(View.VISIBLE);
                                searchPannel.setVisibility(View.GONE);
                                contactsList.setVisibility(View.GONE);
                            }
                        }
                    });
                }


            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(calledCount == 0) {
                            calledCount ++;
                            setContactsList(1);
                        }else {
                            noData.setVisibility(View.VISIBLE);
                            searchPannel.setVisibility(View.GONE);
                            contactsList.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
        catch (Exception e){
            // A failure while loading restarts this screen once with the same intent. The progress
            // dialog is still closed below.
            e.printStackTrace();
            Intent intent = getIntent();
            // The extra is written into this same Intent and so travels to the restarted instance;
            // a failure there finds it true and does not restart again.
            if (!intent.getBooleanExtra("forkout_reloaded", false)) {
                intent.putExtra("forkout_reloaded", true);
                finish();
                startActivity(intent);
            }
        }
        // Reached on every path, including after a retry, from whichever thread ran this method.
        Helper.getInstance().closeProgressWithoutText(this);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The shared handler is cleared only if it is still this instance's, so a newer instance's
        // handler survives; pending messages are dropped.
        Helper.isinForkoutOrAdvance = false;
        if (HandlerHolder.forkoutuiHandler == uiHandler) {
            HandlerHolder.forkoutuiHandler = null;
        }
        uiHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Appends to contactList the rows of originalContacts that match the tab and returns
     * contactList itself; it never clears it, so callers must. Tab 1 keeps shoutOutType 1, tab 2
     * keeps favourites, tab 3 keeps users and tab 4 keeps groups whose getAllUserGroups is true.
     */
    private List<Contact> getTheListInTabType(int actvieTab){

        if(originalContacts != null && originalContacts.size()>0){
            switch (actvieTab){
                case 1:
                    for(int i=0;i<originalContacts.size();i++){
                        // Each row's selected flag is reset, then set when selectedContactList
                        // holds the same id with the same entity type; a contact chosen on one tab
                        // is therefore ticked on every tab, while a user and a group sharing an id
                        // stay apart.
                        if(originalContacts.get(i).getShoutOutType() == 1){
                            Contact contact = originalContacts.get(i);
                            // setSelected changes the shared Contact object, so the flag is also
                            // changed in originalContacts.
                            contact.setSelected(false);
                            if(selectedContactList!=null && selectedContactList.size()>0) {
                                for (int j = 0; j < selectedContactList.size(); j++) {
                                    if (selectedContactList.get(j).getUserId().equals(originalContacts.get(i).getUserId()) && selectedContactList.get(j).getEntityType() == originalContacts.get(i).getEntityType()) {
                                        contact.setSelected(true);
                                        break;
                                    }
                                }
                            }else{
                                contact.setSelected(false);
                            }
                            contactList.add(contact);
                        }
                    }
                    break;
                case 2:
                    for(int i=0;i<originalContacts.size();i++){
                        if(originalContacts.get(i).getIsFavourite() == 1){
                            Contact contact = originalContacts.get(i);
                            contact.setSelected(false);
                            if(selectedContactList!=null && selectedContactList.size()>0) {
                                for (int j = 0; j < selectedContactList.size(); j++) {
                                    if (selectedContactList.get(j).getUserId().equals(originalContacts.get(i).getUserId()) && selectedContactList.get(j).getEntityType() == originalContacts.get(i).getEntityType()) {
                                        contact.setSelected(true);
                                        break;
                                    }
                                }
                            }else{
                                contact.setSelected(false);
                            }
                            contactList.add(contact);
                        }
                    }
                    break;
                case 3:
                    for(int i=0;i<originalContacts.size();i++){
                        if(originalContacts.get(i).getEntityType() == Values.Entity.USER && originalContacts.get(i).getAllUserGroups()){
                            Contact contact = originalContacts.get(i);
                            contact.setSelected(false);
                            if(selectedContactList!=null && selectedContactList.size()>0) {
                                for (int j = 0; j < selectedContactList.size(); j++) {
                                    if (selectedContactList.get(j).getUserId().equals(originalContacts.get(i).getUserId()) && selectedContactList.get(j).getEntityType() == originalContacts.get(i).getEntityType()) {
                                        contact.setSelected(true);
                                        break;
                                    }
                                }
                            }else{
                                contact.setSelected(false);
                            }
                            contactList.add(contact);
                        }
                    }
                    break;
                case 4:
                    for(int i=0;i<originalContacts.size();i++){
                        if(originalContacts.get(i).getEntityType()==Values.Entity.GROUP && originalContacts.get(i).getAllUserGroups()){
                            Contact contact = originalContacts.get(i);
                            contact.setSelected(false);
                            if(selectedContactList!=null && selectedContactList.size()>0) {
                                for (int j = 0; j < selectedContactList.size(); j++) {
                                    if (selectedContactList.get(j).getUserId().equals(originalContacts.get(i).getUserId()) && selectedContactList.get(j).getEntityType() == originalContacts.get(i).getEntityType()) {
                                        contact.setSelected(true);
                                        break;
                                    }
                                }
                            }else{
                                contact.setSelected(false);
                            }
                            contactList.add(contact);
                        }
                    }
                    break;

            }
            // The existing adapter is handed the rebuilt list so its search works on the current
            // tab.
            if(contactsAdapter != null) {
                contactsAdapter.setTheOriginalList(contactList);
            }
        }
        else{
            // With no candidates loaded yet, a background reload runs for the same tab and the
            // current, possibly empty, list is returned at once; the reload updates the views
            // later.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    setContactsList(actvieTab);
                }
            });
            thread.start();
        }
        return contactList;
    }

    /**
     * Count above 1 switches the label to Send, unless the message is null or blank or the label
     * already reads Send; count 0 or 1 switches it to Back unless it already reads "back" in lower
     * case. For example, count 2 with message "hi" and label Back gives Send; count 1 gives Back
     * even for attachments.
     */
    public void setSelectedCount(int count) {
        if(actionNext != null) {
            if (count > 1) {
                if (message == null || message.trim().isEmpty() || actionNext.getText().toString().trim().toLowerCase().equals(getString(R.string.Send).toLowerCase())) {
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            actionNext.setText(getString(R.string.Send));
                        }
                    });
                }
            } else {
                if (!actionNext.getText().toString().trim().toLowerCase().equals("back")) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            actionNext.setText(getString(R.string.Back));
                        }
                    });
                }
            }
        }
    }

    /**
     * Runs on the UI thread. The item is appended without checking for duplicates, and the strip
     * is made visible and scrolled toward the new last entry.
     */
    public void addMemberintoList(Contact item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(item!=null) {
                        // The search text is selected so the next typed character replaces the old
                        // query.
                        if (search != null && search.getText().toString().length() > 0) {
                            search.setSelectAllOnFocus(true);
                            search.selectAll();
                        }
                        if (selected_list_view == null || selected_list_view.getVisibility() == View.GONE)
                            selected_list_view.setVisibility(View.VISIBLE);
                        selectedContactList.add(item);
                        if (contactSelectAdapter == null) {
                            contactSelectAdapter = new ContactSelectAdapter(ForkoutActivity.this, selectedContactList, true, false,true);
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
     * Removes only the first entry with the same id and entity type; when the selection becomes
     * empty, the list margins are reset to zero and the strip is hidden.
     */
    public void removeMemberintoList(Contact item) {
        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (search != null && search.getText().toString().length() > 0) {
                            search.setSelectAllOnFocus(true);
                            search.selectAll();
                        }
                        if (item != null && selectedContactList != null && selectedContactList.size() > 0) {
                            for (int i = 0; i < selectedContactList.size(); i++) {
                                if (selectedContactList.get(i).getUserId().equals(item.getUserId()) && selectedContactList.get(i).getEntityType() == item.getEntityType()) {
                                    selectedContactList.remove(i);
                                    break;
                                }
                            }
                            if(selectedContactList!=null && selectedContactList.size() ==0){
                                ((ViewGroup.MarginLayoutParams) contactsList.getLayoutParams()).setMargins(0, 0, 0, 0);
                                selected_list_view.setVisibility(View.GONE);
                            }
                            if (contactSelectAdapter == null) {
                                contactSelectAdapter = new ContactSelectAdapter(ForkoutActivity.this, selectedContactList, true, false,true);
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
     * Unticks every matching row in the active tab, skipping headers and rows without an id, and
     * redraws each one with the contact as payload.
     */
    public void removeMemberintoContactList(Contact item) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (item != null) {
                        if (search != null && search.getText().toString().length() > 0) {
                            search.setSelectAllOnFocus(true);
                            search.selectAll();
                        }
                        if (contactList != null && contactList.size() > 0) {
                            for (int i = 0; i < contactList.size(); i++) {
                                if (!contactList.get(i).isHeader() && contactList.get(i).getUserId() != null && contactList.get(i).getUserId().equals(item.getUserId()) && contactList.get(i).getEntityType() == item.getEntityType()) {
                                    contactList.get(i).setSelected(false);
                                    if (contactsAdapter != null) {
                                        contactsAdapter.notifyItemChanged(i, contactList.get(i));
                                    }
                                }
                            }
                            // The selection is then replaced by the list the strip adapter
                            // reports, and the strip is hidden when zero or one entry remains.
                            selectedContactList = contactSelectAdapter.getTheAvailableList();
                            if (selectedContactList != null && (selectedContactList.size() == 0 || selectedContactList.size() == 1)) {
                                ((ViewGroup.MarginLayoutParams) contactsList.getLayoutParams()).setMargins(0, 0, 0, 0);
                                selected_list_view.setVisibility(View.GONE);
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


    }

    /**
     * Swaps the list for the no-data view, only when the list is showing.
     */
    public void hideTheListView() {
        try {
            if (contactsList != null && contactsList.getVisibility() == View.VISIBLE) {
                contactsList.setVisibility(View.GONE);
                noData.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Swaps the no-data view back for the list, only when the no-data view is showing.
     */
    public void showTheListView() {
        try {
            if (noData != null && noData.getVisibility() == View.VISIBLE) {
                contactsList.setVisibility(View.VISIBLE);
                noData.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
