/*
 * Lets a signed-in user pick recipients for content shared in from another app or for messages
 * forwarded inside the app, then passes that content on. handleIntent reads the incoming action
 * and MIME type and asks for storage or contacts permission when needed. On worker threads it
 * turns each stream into a local file, a text item or a contact entry in mediaContent, keeping at
 * most five files. initViews then loads recipients from the local database on a worker thread and
 * shows them filtered by the active tab, and public methods such as addMemberintoList,
 * removeMemberintoList and setSelectedCount keep the selection strip and the Send button in step.
 * Sending emits a share_message socket event, returns forward data to the caller through
 * setResult, or opens ChatActivity with the media; state is shared through static fields here, in
 * AppSocket and in HandlerHolder, so handleIntent must run before initViews.
 */
package com.torviro.troopim.FileDeck;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.adapter.ContactsAdapter;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.adapter.ContactSelectAdapter;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves as its own click listener for the toolbar, tab and send views, and as the
 * RecylecrItemClickListner, whose onRecylerItemClick callback does nothing here.
 */
public class FileShareActivity extends AppBaseCompactActivity implements View.OnClickListener, RecylecrItemClickListner {

    /**
     * Visible subset of originalContacts for the active tab. Its entries are the same Contact
     * objects, so selection flags set on them also change originalContacts.
     */
    List<Contact> contactList = new ArrayList<>();
    /**
     * Every recipient loaded from the database by addContactList. It is replaced as a whole on
     * each load and is never filtered in place.
     */
    List<Contact> originalContacts =new ArrayList<>();
    /**
     * Recipients chosen so far, shown in the horizontal strip. When a tab is rebuilt, list rows
     * are matched against it by user ID and entity type.
     */
    List<Contact> selectedContactList=new ArrayList<>();

    /**
     * Items handed to ChatActivity as the media_data extra: text is type 0, files are 1 or 23, and
     * contacts are 2.
     */
    ArrayList<ShareMedia> mediaContent=new ArrayList<>();
    /**
     * Local file URIs resolved from the shared streams; copyFileUris trims this list to its first
     * five entries.
     */
    ArrayList<Uri> imageUris=new ArrayList<>();

    /**
     * Static, so the values read by the most recent handleIntent are visible to every instance.
     * handleSingleFile can rewrite type after it is read, and that changes how sendDataToActivity
     * routes the share.
     */
    public static String action;
    public static String type;

    LinearLayoutManager layoutManager;
    /**
     * Scratch values written by the scroll listener on each scroll event.
     */
    int pastVisiblesItems, totalItemCount;
    /**
     * Whether forwarded copies are marked as forwarded; passed to saveForwardMessages and put in
     * the forward result. It is forced to false when forwarding is disabled or the selection
     * becomes empty.
     */
    boolean is_forward_mark=true;
    /**
     * Copied from AppSocket.isForward in handleIntent; decides whether the marker toggle is
     * offered at all.
     */
    boolean isForwardEnabled=false;
    private long mLastClickTime = 0;
    public static String select_user_id = "";
    /**
     * Tab codes used throughout are 1 recent, 2 favourite, 3 user and 4 group. Tab 1 is the one
     * loaded first.
     */
    public int SELECTED_TAB =1;
    /**
     * Stays -1 unless an audio share supplies message_type. The value 23 is carried into each
     * ShareMedia and into the chat intent; any other value is sent as 1.
     */
    int messageType=-1;
    /**
     * Guards the single retry of addContactList(1,0) when a load yields nothing. The second empty
     * result shows the no-data view instead of retrying again.
     */
    int calledCount=0;
    /**
     * Counts reuses of an existing adapter on the share path of setTheListData. The first reuse
     * keeps the adapter's data, and later reuses replace it.
     */
    int count=0;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // Loaded lazily here because this callback reads the theme flags from it.
        if(sp==null){
            sp=getSharedPreferences("com.torviro.troopim_SP",Context.MODE_PRIVATE);
        }

        // Recreate on a day/night switch while the theme follows the system
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isThemeSelect=sp.getBoolean("theme_selected",false);
            boolean isDefaultTheme=sp.getBoolean("theme_default",false);

            // The activity follows the system's day/night switch only when the user has not picked
            // a theme or has picked the default one.
            if(isThemeSelect==false || isDefaultTheme==true) {
                // The whole uiMode is compared, so a recreate happens only for the normal UI type.
                // Night on gives 0x20|0x01 = 0x21 and matches the second case, while the same
                // night flag with any other UI type matches neither case.
                int nightMode = newConfig.uiMode;
                switch (nightMode) {
                    case Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL:
                        recreate();
                        break;
                    case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL:
                        recreate();
                        break;
                }
            }
        }

        super.onConfigurationChanged(newConfig);

    }


    @Override
    protected void onResume() {
        // Tags the socket layer with this screen's code and points HandlerHolder.shareuiHandler at
        // this instance's handler each time the activity returns to the foreground.
        AppSocket.SOCKET_OPENED_ACTIVITY = 10;
        HandlerHolder.shareuiHandler = uiHandler;
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Same registration as onResume, repeated when the activity restarts.
        AppSocket.SOCKET_OPENED_ACTIVITY = 10;
        HandlerHolder.shareuiHandler = uiHandler;
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Read before setContentView so the chosen style applies when the layout is inflated. A
        // stored theme of 1 means dark; any other value means light.
        sp=getSharedPreferences("com.torviro.troopim_SP",Context.MODE_PRIVATE);

        int currentNightode = sp.getInt("theme", 0);
        if(currentNightode==1){
            setTheme(R.style.DarkTheme);
        }
        else{
            setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.activity_select_contact_to_share);

        // Sets the app-wide AppCompat night mode from the same stored preference.
        int nightTheme = sp.getInt("theme", 0);
        if(nightTheme==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }
        else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        boolean status = sp.getBoolean("loginStatus", false);
        // Without a stored login, the socket is torn down, the user is sent to the login screen
        // and this activity finishes without reading the share.
        if (!status) {
            ((AppSocket) getApplication()).socketDestroy();
            Navigation.getInstance().login(this);
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            finish();
        }
        else {

            // Order matters here: handleIntent sets action, isForwardEnabled and the media list,
            // which initViews then reads for the label and the marker visibility.
            handleIntent();
            initViews();
            planExpiredAndType();
        }
        // Runs on both branches, including the one that has just called finish.
        AppSocket.SOCKET_OPENED_ACTIVITY = 10;
        HandlerHolder.shareuiHandler = uiHandler;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only replaces the value that getIntent returns. handleIntent is not run again, so the
        // intent field and mediaContent still hold what onCreate read.
        setIntent(intent);
    }

    /**
     * Created once, then reused by openProgress and closeProgress.
     */
    ProgressBar progressBar;

    /**
     * Can be called from worker threads because the dialog work is posted to the UI thread. A
     * failure while showing is only logged.
     */
    public void openProgress(Context context) {
        FileShareActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if(progressBar==null) {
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
     * Posts on whichever activity is passed in. Does nothing if the dialog was never created or is
     * already hidden.
     */
    public void closeProgress(Activity activity) {
        activity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    if (progressBar != null) {
                        if(progressBar.isShowing()){
                            progressBar.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void finish()
    {
        // Every finish path, including sends and permission denial, gets the same slide-out
        // transition.
        super.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onBackPressed()
    {
        try {
            // Hides any progress dialog before deciding what Back does.
            closeProgress(this);
            // Message 1 goes to the dummy viewer handler on every Back press while that handler is
            // registered.
            if(HandlerHolder.dummyViewerActivity!=null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            // While a conference, call preview or active call is full screen, Back sends message
            // 101 to that screen's handler instead of leaving. The conference case also requires
            // that no preview flag is set and that its service is running. Only the first matching
            // screen, in this order, is told.
            if(Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler!=null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)){
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            }
            else if(Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview!=null){
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            }
            else if(Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView!=null){
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            }
            else {
                // The activity closes only on this branch.
                super.onBackPressed();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }

        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    LinearLayout selected_list_view,orange_member_actionBar;
    HorizontalScrollView oragnemember;
    LinearLayoutManager linearLayoutManager;

    TextView actionSend,noData,actionLable;
    RecyclerView contactsList,selected_contact_list;
    RelativeLayout rl_allTab,rl_recentTab,rl_favouriteTab,rl_groupTab,rl_userTab,rl_marker;
    RelativeLayout searchPannel;
    ImageView iv_search_close,iv_recentView,iv_favouriteView,iv_groupView,iv_userView,iv_forward_mark;
    ImageButton scrollUp;
    ContactsAdapter contactsAdapter;
    ContactSelectAdapter contactSelectAdapter;

    EditText search;
    /**
     * Built with the looper of the thread that constructs the activity, so messages posted through
     * HandlerHolder.shareuiHandler are handled on the main thread.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    JSONObject messagesObj = (JSONObject) msg.obj;
                    break;

                // Message 1125 carries a JSON object that is handed to updatePermission.
                case 1125:
                    JSONObject nagativObj = (JSONObject) msg.obj;
                    updatePermission(nagativObj);
                    break;

                default:
                    break;
            }
        }
    };

    private void updatePermission(JSONObject messagesObj) {
    }

    JSONArray messagesIdsArray=new JSONArray();
    private void sendTheShareAttachmentList(JSONArray userIdObject, List<String> deviceList, ArrayList<ShareMedia> mediaContents) {
    }

    /**
     * Shows or hides the scroll-to-top button from the list position; only onScroll acts.
     */
    RecyclerScrollListener recyclerScrollListener=new RecyclerScrollListener() {
        @Override
        public void onScrollUp() {

        }


        @Override
        public void onScrollDown() {

        }

        @Override
        public void onScroll(RecyclerView recyclerView, int dx, int dy) {

            // When moving up or not moving (dy <= 0), the button is hidden if the first fully
            // visible row is 0, 1 or 2.
            if (dy <= 0) {
                totalItemCount = layoutManager.getItemCount();
                pastVisiblesItems = layoutManager.findFirstCompletelyVisibleItemPosition();

                if (pastVisiblesItems < 3) {
                    if (scrollUp != null) {
                        if (scrollUp.getVisibility() == View.VISIBLE) {
                            // Visibility changes are posted to the main looper. Each rule checks
                            // the current visibility first, so repeated scroll events post nothing
                            // new.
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

            // Checked on every scroll: past row 3 the button is shown. At exactly row 3 neither
            // rule fires, so the button keeps its current state.
            if (layoutManager.findFirstVisibleItemPosition() > 3) {
                if (scrollUp != null) {
                    if (scrollUp.getVisibility() != View.VISIBLE) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                scrollUp.setVisibility(View.VISIBLE);

                            }
                        });

                    }
                }
            }

        }
    };
    /**
     * Forward payload parsed by handleForwardMessages; the forward and share result methods add
     * forward_to to it.
     */
    JSONObject selectedMessageIds;

    /**
     * Binds the views and listeners, clears any rows already shown, then starts the database load
     * for SELECTED_TAB on a worker thread. The progress dialog opened here is closed by
     * addContactList.
     */
    public void initViews(){

        orange_member_actionBar=findViewById(R.id.orange_member_actionBar);
        oragnemember=findViewById(R.id.oragnemember);

        iv_search_close=findViewById(R.id.iv_search_close);
        iv_search_close.setOnClickListener(this);

        actionLable=findViewById(R.id.actionLable);
        search=findViewById(R.id.search);
        contactsList=findViewById(R.id.contactsList);
        layoutManager=new LinearLayoutManager(this);
        contactsList.setLayoutManager(layoutManager);
        actionSend=findViewById(R.id.actionSend);
        actionSend.setOnClickListener(this);
        noData=findViewById(R.id.noData);
        searchPannel=findViewById(R.id.searchPannel);
        iv_forward_mark=findViewById(R.id.iv_forward_mark);

        rl_marker=findViewById(R.id.rl_marker);
        rl_marker.setOnClickListener(this);

        selected_contact_list=findViewById(R.id.selected_contact_list);
        linearLayoutManager = new LinearLayoutManager(this,RecyclerView.HORIZONTAL,false);
        selected_contact_list.setLayoutManager(linearLayoutManager);

        contactsList.addOnScrollListener(recyclerScrollListener);

        scrollUp=findViewById(R.id.scrollUp);
        scrollUp.setOnClickListener(this);

        // With forwarding enabled, the marker icon follows is_forward_mark. Otherwise the toggle
        // is hidden and marking is switched off.
        if(isForwardEnabled){
            if(is_forward_mark) {
                iv_forward_mark.setImageResource(R.drawable.ic_selected_marker);
            }else {
                iv_forward_mark.setImageResource(R.drawable.ic_unselected_marker);
            }
        }else {
            rl_marker.setVisibility(View.GONE);
            is_forward_mark=false;
        }

        selected_list_view=findViewById(R.id.selected_list_view);

        rl_recentTab=findViewById(R.id.rl_recentTab);
        rl_favouriteTab=findViewById(R.id.rl_favouriteTab);
        rl_groupTab=findViewById(R.id.rl_groupTab);
        rl_userTab=findViewById(R.id.rl_userTab);

        rl_recentTab.setOnClickListener(this);
        rl_favouriteTab.setOnClickListener(this);
        rl_groupTab.setOnClickListener(this);
        rl_userTab.setOnClickListener(this);

        iv_recentView=findViewById(R.id.iv_recentView);
        iv_favouriteView=findViewById(R.id.iv_favouriteView);
        iv_groupView=findViewById(R.id.iv_groupView);
        iv_userView=findViewById(R.id.iv_userView);

        // The forward action string selects the Forward label; every other action, including the
        // platform send actions, shows the share label.
        if("com_torviro_troopim_forward_message".equals(action)){
            actionLable.setText(getString(R.string.Forward_To));
        }else {
            actionLable.setText(getString(R.string.Share_to));
        }

        search.setSelected(false);
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged (CharSequence s, int start, int count, int after){}
            @Override
            public void onTextChanged (CharSequence query, int start, int before, int count) {
                // Filtering is delegated to the adapter on each keystroke. The clear button is
                // visible only while the query is non-empty.
                if(contactsAdapter!=null){
                    contactsAdapter.search(query.toString());
                }

                if (query.toString().length() > 0) {
                    iv_search_close.setVisibility(View.VISIBLE);
                } else {
                    iv_search_close.setVisibility(View.GONE);
                }
            }
            @Override
            public void afterTextChanged (Editable s){}
        });


        Helper.getInstance().openKeyBoard(this, search);

        // Restores the selection strip if recipients were already chosen, and sets the list's
        // bottom margin to the strip's current height.
        if (selectedContactList != null && selectedContactList.size() > 0) {
            selected_list_view.setVisibility(View.VISIBLE);

            int height=selected_contact_list.getHeight();
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contactsList.getLayoutParams();
            params.setMargins(0, 0, 0, height);
            contactsList.setLayoutParams(params);

            if (contactSelectAdapter == null) {
                contactSelectAdapter = new ContactSelectAdapter(this, selectedContactList, true,false,true);
                selected_contact_list.setAdapter(contactSelectAdapter);
            } else {
                contactSelectAdapter.notifyDataSetChanged();
            }

        } else {
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contactsList.getLayoutParams();
            params.setMargins(0, 0, 0, 0);
            selected_list_view.setVisibility(View.GONE);
        }

        // Opened here and closed by addContactList once the database read finishes.
        openProgress(FileShareActivity.this);

        // Empties the visible list and notifies the adapter, so no earlier rows stay on screen
        // while the worker thread loads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if (contactList != null && contactList.size() > 0) {
                    contactList.clear();
                    if(contactsAdapter!=null){
                        contactsAdapter.setTheOriginalList(contactList);
                        contactsAdapter.setTheData(contactList);
                        contactsAdapter.notifyDataSetChanged();
                    }
                }
            }
        });

        // Database queries run off the UI thread; the results come back to the UI thread through
        // getTheListInTabType.
        new Thread(new Runnable() {
            @Override
            public void run() {
                addContactList(SELECTED_TAB,0);
            }
        }).start();
    }

    /**
     * Returns the display width in pixels, taken from the default display's metrics.
     */
    public int getWidth(){
        DisplayMetrics displayMetrics = new DisplayMetrics();
        this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        return displayMetrics.widthPixels;

    }

    PermissionTable permissionTable;
    WorkspaceTable workspaceTable;
    UsersTable usersTable;
    ConversationTable conversationTable;
    /**
     * Runs on a worker thread. Builds the permission condition and reads the earliest conversation
     * date, loads all recipients into originalContacts, then hands off to getTheListInTabType for
     * the given tab with load mode 0.
     */
    public void addContactList(int activeTab, int loadMode){
        try {

            if(permissionTable==null){
                permissionTable=PermissionTable.getInstance(this);
            }

            if(usersTable==null){
                usersTable=UsersTable.getInstance(this);
            }

            // Filter text built from the user's permissions, passed unchanged to the user query.
            String condition=permissionTable.newHavingCondition(AppSocket.loginUserID);

            String createdAt=ConversationTable.getInstance(this).getTheLeastCreatedAt();

            originalContacts = usersTable.getTheForkOutListFromDb(AppSocket.loginUserID,condition,createdAt);

            // An empty result triggers one retry on the recent tab. calledCount makes the second
            // empty result show the no-data view instead of looping.
            if(originalContacts!=null && originalContacts.size()>0) {
                getTheListInTabType(activeTab, 0);
            }
            else{

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(calledCount==0){
                            calledCount++;
                            addContactList(1,0);
                        }
                        else{
                            contactsList.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                            searchPannel.setVisibility(View.GONE);
                        }
                    }
                });
            }

            // Reached on success and on the empty path. An exception skips this line but then
            // restarts the activity.
            closeProgress(FileShareActivity.this);

        }
        catch (Exception e){
            // Any failure restarts the activity with the same intent, so the share is processed
            // again from onCreate.
            e.printStackTrace();
            Intent intent=getIntent();
            finish();
            startActivity(intent);
        }
    }

    @Override
    public void onRecylerItemClick(int position) {

    }

    /**
     * Assigned in onCreate, and lazily in onConfigurationChanged and handleIntent.
     */
    SharedPreferences sp;
    /**
     * Reads the action, the MIME type and the messagelist and pathlist extras, restores the login
     * user ID if it is missing, then dispatches on action and type. Each file branch runs the
     * conversion on a worker thread when storage access is granted. Otherwise Android 6.0 and
     * later request permission and onRequestPermissionsResult continues the work, while older
     * versions go straight to the worker thread.
     */
    public void handleIntent() {
        try{
            intent = getIntent();
            action = intent.getAction();
            type = intent.getType();

            messagesIdsArray=Helper.stringToJsonArray(getIntent().getStringExtra("messagelist"));

            pathsArray=Helper.stringToJsonArray(getIntent().getStringExtra("pathlist"));

            if(sp==null){
                sp=getSharedPreferences("com.torviro.troopim_SP",Context.MODE_PRIVATE);
            }

            // A blank value or the text null both count as missing; the stored user_id replaces
            // it, or an empty string if none is stored.
            if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
                AppSocket.loginUserID = sp.getString("user_id","");
            }

            // Both flags start from the same value: the toggle is offered only when forwarding is
            // allowed, and it then starts marked.
            isForwardEnabled=AppSocket.isForward;
            is_forward_mark=AppSocket.isForward;

            if(permissionTable==null){
                permissionTable=PermissionTable.getInstance(this);
            }

            if(workspaceTable==null){
                workspaceTable=WorkspaceTable.getInstance(this);
            }

            if(usersTable==null){
                usersTable=UsersTable.getInstance(this);
            }

            // Type prefixes are tested in order, so text/plain and text/x-vcard are caught before
            // the general text/ branch. A single send whose type matches none of them adds nothing
            // to mediaContent.
            if (Intent.ACTION_SEND.equals(action) && type != null) {
                if (type.startsWith("image/")) {
                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    }
                    else{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] STORAGE_PERMISSIONS_LIST=Values.Permissions.STORAGE_PERMISSIONS_LIST;
                            final int STORAGE_PERMISSIONS_REQUEST = Values.Permissions.STORAGE_PERMISSION;
                            this.requestPermissions(STORAGE_PERMISSIONS_LIST, STORAGE_PERMISSIONS_REQUEST);
                        } else{
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                }
                else if(type.startsWith("text/x-vcard")){
                    if (Helper.getInstance().checkContactPermissions(this)) {
                        handleContactSendData(intent);
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                            String[] CONTACTS_PERMISSIONS_LIST = Values.Permissions.CONTATCT_PERMISSIONS_LIST;
                            final int CONTACTS_PERMISSIONS_REQUEST = 121;
                            this.requestPermissions(CONTACTS_PERMISSIONS_LIST, CONTACTS_PERMISSIONS_REQUEST);
                        } else {
                            handleContactSendData(intent);
                        }
                    }
                }
                else if(type.startsWith("audio/")){

                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the granted audio branch reads message_type. An absent
                                // extra gives 0, which copyFileUris and sendAttachments turn into
                                // 1.
                                messageType=intent.getExtras().getInt("message_type");
                                handleSingleFile(intent);
                            }
                        }).start();
                    }
                    else{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] STORAGE_PERMISSIONS_LIST=Values.Permissions.STORAGE_PERMISSIONS_LIST;
                            final int STORAGE_PERMISSIONS_REQUEST = Values.Permissions.STORAGE_PERMISSION;
                            this.requestPermissions(STORAGE_PERMISSIONS_LIST, STORAGE_PERMISSIONS_REQUEST);
                        } else{
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                }
                else if(type.startsWith("text/plain")){
                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    }
                    else{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] STORAGE_PERMISSIONS_LIST=Values.Permissions.STORAGE_PERMISSIONS_LIST;
                            final int STORAGE_PERMISSIONS_REQUEST = Values.Permissions.STORAGE_PERMISSION;
                            this.requestPermissions(STORAGE_PERMISSIONS_LIST, STORAGE_PERMISSIONS_REQUEST);
                        } else{
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSingleFile(intent);
                                }
                            }).start();
                        }
                    }
                }
                else if (type.startsWith("*/*")) {
                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] STORAGE_PERMISSIONS_LIST = Values.Permissions.STORAGE_PERMISSIONS_LIST;
                            final int STORAGE_PERMISSIONS_REQUEST = Values.Permissions.STORAGE_PERMISSION;
                            this.requestPermissions(STORAGE_PERMISSIONS_LIST, STORAGE_PERMISSIONS_REQUEST);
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
                else if (type.startsWith("text/")) {
                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] STORAGE_PERMISSIONS_LIST = Values.Permissions.STORAGE_PERMISSIONS_LIST;
                            final int STORAGE_PERMISSIONS_REQUEST = Values.Permissions.STORAGE_PERMISSION;
                            this.requestPermissions(STORAGE_PERMISSIONS_LIST, STORAGE_PERMISSIONS_REQUEST);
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
                else if (type.startsWith("video/")) {
                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] STORAGE_PERMISSIONS_LIST = Values.Permissions.STORAGE_PERMISSIONS_LIST;
                            final int STORAGE_PERMISSIONS_REQUEST = Values.Permissions.STORAGE_PERMISSION;
                            this.requestPermissions(STORAGE_PERMISSIONS_LIST, STORAGE_PERMISSIONS_REQUEST);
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
                else if (type.startsWith("application/")){
                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSingleFile(intent);
                            }
                        }).start();
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] STORAGE_PERMISSIONS_LIST = Values.Permissions.STORAGE_PERMISSIONS_LIST;
                            final int STORAGE_PERMISSIONS_REQUEST = Values.Permissions.STORAGE_PERMISSION;
                            this.requestPermissions(STORAGE_PERMISSIONS_LIST, STORAGE_PERMISSIONS_REQUEST);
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
            }
            else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {

                // Recorded so the storage permission callback calls handleSendMultipleImages
                // instead of handleSingleFile.
                is_multiple=true;
                if (type.startsWith("image/")) {
                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSendMultipleImages(intent);
                            }
                        }).start();
                    }
                    else{
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            String[] STORAGE_PERMISSIONS_LIST=Values.Permissions.STORAGE_PERMISSIONS_LIST;
                            final int STORAGE_PERMISSIONS_REQUEST = Values.Permissions.STORAGE_PERMISSION;
                            this.requestPermissions(STORAGE_PERMISSIONS_LIST, STORAGE_PERMISSIONS_REQUEST);
                        } else{
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    handleSendMultipleImages(intent);
                                }
                            }).start();
                        }
                    }
                }else if (type.startsWith("*/*")) {
                    // For a multiple share of mixed types, Android 6.0 and later ask for storage
                    // permission without checking it first, and the work continues in the
                    // permission callback.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] STORAGE_PERMISSIONS_LIST = Values.Permissions.STORAGE_PERMISSIONS_LIST;
                        final int STORAGE_PERMISSIONS_REQUEST = Values.Permissions.STORAGE_PERMISSION;
                        this.requestPermissions(STORAGE_PERMISSIONS_LIST, STORAGE_PERMISSIONS_REQUEST);
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleSendMultipleImages(intent);
                            }
                        }).start();
                    }
                }
            }
            else if("com_torviro_troopim_forward_message".equals(action)){
                    // Forwarding reads only the payload extra; no permission is requested.
                    handleForwardMessages(intent);
            }
        } catch (Exception e) {
            // A failure is only logged; the screen still opens with whatever media was gathered.
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Only the file name from the URI path is used: openFileInput looks that name up in the app's
     * private files directory, and the lines are joined without separators.
     */
    private void getTheFileData(Uri fileUri) {
        File file=new File(fileUri.getPath());
        if(file.isFile()){
            try{
                FileInputStream fIn = openFileInput(file.getName());
                InputStreamReader isr = new InputStreamReader(fIn);
                BufferedReader bufferedReader = new BufferedReader(isr);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null) {
                    sb.append(line);
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }



    /**
     * Queries phone rows for the given contact ID. Each row overwrites contactPhone and
     * contactName, so with several numbers the last row wins. contactPic is written only when a
     * row has a thumbnail, so an earlier picture survives a later row without one. Returns an
     * empty object if nothing matches or the query fails.
     */
    private JSONObject getTheData(String userId) {

        JSONObject contactObject=new JSONObject();

        try {

            ContentResolver contentResolver = getContentResolver();
            Cursor cursorPhone = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{userId}, null);

            while (cursorPhone.moveToNext()) {
                String contactNumber = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                String contactName = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));

                contactObject.put("contactPhone", contactNumber);
                contactObject.put("contactName", contactName);

                if(cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI))!=null) {
                    String contactPhoto = cursorPhone.getString(cursorPhone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                    contactObject.put("contactPic", contactPhoto);
                }

            }
            cursorPhone.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return contactObject;
    }

    /**
     * Builds one contact entry of message type 2, either from a contactId extra or, when that
     * extra is absent, by resolving the contact ID from the shared stream URI.
     */
    public void handleContactSendData(Intent intent) {

        try {
            Bundle extras = intent.getExtras();
            // The stream is read from getIntent, not from the argument; when called from
            // handleIntent both are the same intent.
            final Uri multiple_data_sharing_logging_uri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
            if (extras.getString("contactId") != null) {
                JSONObject contactObject = getTheData(extras.getString("contactId"));
                if (contactObject != null) {
                    ShareMedia object = new ShareMedia();
                    object.setMessageType(2);
                    object.setFilePath(multiple_data_sharing_logging_uri.getPath());
                    object.setUri(multiple_data_sharing_logging_uri.toString());
                    object.setContactName(contactObject.optString("contactName"));
                    // The phone number is trimmed; the name and the picture are stored as
                    // returned.
                    object.setContactPhone(contactObject.optString("contactPhone").trim());

                    if(contactObject.optString("contactPic") !=null){
                        object.setContactPhoto(contactObject.optString("contactPic"));
                    }
                    mediaContent.add(object);
                }
            } else {
                // If resolving the stream as a contact throws, the stream is treated as an
                // ordinary file instead.
                if(multiple_data_sharing_logging_uri!=null) {
                    try{
                        getTheFileDataFromUri(multiple_data_sharing_logging_uri);
                    }
                    catch (Exception e){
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
     * Reads the _id column of the first row the stream URI yields. When that ID is neither blank
     * nor the text null, adds a contact entry to mediaContent the same way handleContactSendData
     * does.
     */
    private List<String> getTheFileDataFromUri(Uri multiple_data_sharing_logging_uri) {

        Cursor cur = getContentResolver().query(multiple_data_sharing_logging_uri, null, null,null,null);
        String contactId="";
        if ( cur!=null && cur.moveToFirst() ) {
            contactId = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
        }
        // The cursor is closed before getTheData opens its own query.
        if (cur != null) {
            cur.close();
        }

        if(contactId!=null && !contactId.trim().isEmpty() && !contactId.trim().equals("null")) {
            JSONObject contactObject = getTheData(contactId);
            if (contactObject != null) {
                ShareMedia object = new ShareMedia();
                object.setMessageType(2);
                object.setFilePath(multiple_data_sharing_logging_uri.getPath());
                object.setUri(multiple_data_sharing_logging_uri.toString());
                object.setContactName(contactObject.optString("contactName"));
                object.setContactPhone(contactObject.optString("contactPhone").trim());

                if(contactObject.optString("contactPic") !=null){
                    object.setContactPhoto(contactObject.optString("contactPic"));
                }
                mediaContent.add(object);
            }

        }

        return null;
    }

    /**
     * Reads the contact's vCard text through its lookup key, appends it to vCards and writes a
     * copy to a timestamped .vcf file at the root of external storage. Each stream is closed in
     * its own try, so a failing close does not skip the others.
     */
    public void getVCard(Cursor cursor, List<String> vCards) {

        String backupFileName = "Contacts_" + System.currentTimeMillis() + ".vcf";
        String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        AssetFileDescriptor fd = null;
        FileInputStream fis = null;
        FileOutputStream out = null;
        try {
            fd = this.getContentResolver().openAssetFileDescriptor(uri, "r");
            fis = fd.createInputStream();
            // The buffer is sized from the descriptor's declared length.
            byte[] b = new byte[(int) fd.getDeclaredLength()];
            fis.read(b);
            String vCard = new String(b);
            vCards.add(vCard);
            File file1 = new File(Environment.getExternalStorageDirectory().toString() + File.separator + backupFileName);
            out = new FileOutputStream(file1.toString(), false);
            out.write(vCard.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (fd != null) {
                    fd.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds EXTRA_TEXT as a type 0 entry unless it is missing, blank after trimming, or exactly the
     * text null.
     */
    void handleSendText(Intent intent) {
        String sharedText = intent.getStringExtra(Intent.EXTRA_TEXT);
        if (sharedText != null && !sharedText.trim().isEmpty() && !sharedText.equals("null")) {
            ShareMedia object = new ShareMedia();
            object.setMessage(sharedText);
            object.setMessageType(0);
            mediaContent.add(object);
        }
    }

    /**
     * Holds the most recently created loading dialog, which is the one hideDialog dismisses.
     */
    Dialog dialog;
    /**
     * Builds a new full-screen, transparent, non-cancelable dialog on each call and plays the
     * animated loading drawable in it through Glide.
     */
    public void showProgressDialog() {
        FileShareActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                dialog = new Dialog(FileShareActivity.this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setCancelable(false);
                dialog.setContentView(R.layout.custom_loading_layout_new);
                dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
                dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
                final ImageView imageView = (ImageView) dialog.findViewById(R.id.custom_loading_imageView);
                GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(imageView);
                Glide.with(FileShareActivity.this)
                        .load(R.drawable.loading_3)
                        .placeholder(R.drawable.loading_3)
                        .into(imageViewTarget);
                dialog.show();
            }
        });

    }


    /**
     * Posted to the UI thread like showProgressDialog, so a hide requested later from the same
     * worker thread runs after the show.
     */
    public void hideDialog() {
        FileShareActivity.this.runOnUiThread(new Runnable() {
            public void run() {
                if (dialog != null) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }
            }
        });

    }

    /**
     * True only when the URI authority equals the fixed provider string; a URI with no authority
     * gives false.
     */
    public static boolean isNewGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.contentprovider".equals(uri.getAuthority());
    }

    /**
     * Resolves EXTRA_STREAM to a local file and drops it if it points inside the app's own data
     * directory. On success it records the file and rewrites type from the file itself. Without a
     * usable file, a text/plain share falls back to its EXTRA_TEXT, and type becomes text/.
     */
    void handleSingleFile(Intent intent) {

        try {
            Uri fileUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            // URIs whose text already contains the server image path are used as they are; all
            // others are first copied or resolved to a local file.
            if (fileUri != null && !fileUri.toString().contains(Api.getImagePath())) {
               fileUri = getTheFilePath(fileUri);
            }
            if (fileUri != null && isInsideAppDataDir(fileUri)) {
                fileUri = null;
            }
            if (fileUri != null) {
                // type is replaced with whatever FileFormatHelper reports for the file, so later
                // routing in sendDataToActivity uses that value rather than the sender's MIME
                // type.
                type = String.valueOf(FileFormatHelper.getInstance().getFileIconUri(FileShareActivity.this,fileUri));
                imageUris.add(fileUri);
                copyFileUris();
            } else {
                if (type.startsWith("text/plain")) {
                    // With text/ as the type, sendDataToActivity opens the chat as a text message
                    // rather than as an attachment.
                    type="text/";
                    handleSendText(intent);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Turns a shared URI into a readable local file and returns its file URI, or the original URI
     * when nothing usable could be made. When the URI path is not an existing non-empty file, the
     * stream is first saved to external storage. If that yields no file, the path is looked up,
     * and the remaining fallbacks copy the stream into the cache.
     */
    private Uri getTheFilePath(Uri fileUri) {
        try {
            File file = new File(fileUri.getPath());

            // A path that exists but is empty counts as missing, so zero-byte entries are copied
            // too.
            if (!file.exists() || !file.isFile() || file.length()==0) {
                // Each branch shows the loading dialog and makes the same save call. They differ
                // only in which URI test matched, and the final else covers every other provider.
                if (fileUri.toString().contains("com.google.android.apps.photos.content")
                        && FilePathLocator.isGooglePhotosUri(fileUri)) {
                    showProgressDialog();
                    // The name is the MIME type from its last slash onward, slash included:
                    // image/png gives /png.
                    String fileName = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileName);
                } else if (fileUri.toString().contains("com.google.android.apps.photos.contentprovider")
                        && FilePathLocator.isGooglePhotosUris(fileUri)) {
                    showProgressDialog();
                    String fileName = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileName);
                } else if (fileUri.toString().contains("com.google.android.apps.docs.storage.legacy")
                        && FilePathLocator.isGoogleDrive(fileUri)) {
                    showProgressDialog();
                    String fileName = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileName);
                } else if (fileUri.toString().contains("com.google.android.apps.docs.storage")
                        && FilePathLocator.isGoogleDocumentUri(fileUri)) {
                    showProgressDialog();
                    String fileName = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileName);
                } else if (fileUri.toString().contains("com.google.android.inputmethod")) {
                    showProgressDialog();
                    String fileName = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileName);
                } else if (fileUri.toString().contains("com.google.android")) {
                    showProgressDialog();
                    String fileName = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileName);
                } else {
                    showProgressDialog();
                    String fileName = type.substring(type.lastIndexOf("/"));
                    file = FilePathLocator.saveFileIntoExternalStorageByUri(this, fileUri, fileName);
                }
            }

            if(file==null || !file.isFile() ||  (!file.exists() && file.length()<=0)){

                // Looks up a file path for the URI and opens the stream once. The stream is shared
                // by the copy fallbacks below and closed in the finally block.
                String actualaPath=FilePathLocator.getPath(this,fileUri);
                InputStream inputStream = getContentResolver().openInputStream(fileUri);
                try {

                if(actualaPath==null || actualaPath.trim().isEmpty() || actualaPath.trim().equals("null")) {
                        String fileUriPath = getRealPathFromURI(fileUri);
                        if (file != null && file.isFile() && file.exists() && file.length() > 0) {
                            file = createTemporalFile(fileUriPath);
                        } else {
                            // Next fallback: if the helper returns a path that is neither blank
                            // nor the text null, that file is used.
                            String actualaPathData = FileFormatHelper.getInstance().createFileFromUri(FileShareActivity.this, fileUri, "TroopIMSent");
                            if(actualaPathData!=null && !actualaPathData.trim().isEmpty() && !actualaPathData.trim().equals("null")) {
                                file = new File(actualaPathData);
                            }

                            if (file == null || !file.isFile() || !file.exists() || file.length() <= 0) {
                                // Last resort: the stream already opened is copied into a cache
                                // file named after the resolved path.
                                file = createNewFiles(inputStream, fileUri, fileUriPath);
                            }
                        }
                } else {
                        // A path was found; it is used directly when it names an existing
                        // non-empty file.
                        file = new File(actualaPath);

                        if (!file.isFile() || !file.exists() || file.length() <= 0) {
                            String fileUriPath = getRealPathFromURI(fileUri);
                            if (file.isFile() && file.exists() && file.length() > 0) {
                                file = createTemporalFile(fileUriPath);
                            } else {
                                String actualaPathData = FileFormatHelper.getInstance().createFileFromUri(FileShareActivity.this, fileUri, "TroopIMSent");
                                if(actualaPathData!=null && !actualaPathData.trim().isEmpty() && !actualaPathData.trim().equals("null")) {
                                    file = new File(actualaPathData);
                                }

                                if (!file.isFile() || !file.exists() || file.length() <= 0) {
                                    file = createNewFiles(inputStream, fileUri, fileUriPath);
                                }
                            }
                        }
                }
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }
            }

            // Only a usable file changes the result to its own file URI. The size is then checked
            // in whole megabytes by integer division, so 52,428,800 bytes (exactly 50 MB) is
            // rejected, while one byte less gives 49 and passes.
            if (file.exists() && file.length() > 0 && file.isFile()) {
                hideDialog();
                // The result becomes the file's URI before the size check, so that URI is returned
                // even when the check below rejects the file.
                fileUri = Uri.fromFile(file);

                int size = (int) (file.length() / 1024 / 1024);

                if (type.startsWith("image/")) {
                    // An oversized image closes the screen only for a single send. In a multiple
                    // send the toast is shown, but the file URI is still returned.
                    if (size >= 50) {
                        if (Intent.ACTION_SEND.equals(action)) {
                            onBackPressed();
                        }
                        ToastUtil.getInstance().showToast(FileShareActivity.this, getString(R.string.File_size_is_too_large));
                    }

                } else if (type.startsWith("video/")) {
                    if ((int) (file.length() / 1024 / 1024) >= 50) {
                        onBackPressed();
                        ToastUtil.getInstance().showToast(FileShareActivity.this, getString(R.string.File_size_is_too_large));
                    }
                } else if (!type.startsWith("application/") && !type.startsWith("text/") && !type.startsWith("*/*")) {
                    if (size >= 50) {
                        onBackPressed();
                        ToastUtil.getInstance().showToast(FileShareActivity.this, getString(R.string.File_size_is_too_large));
                    }
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Runs on success and after any exception, so the dialog from the save step is hidden on
        // every exit.
        hideDialog();
        return fileUri;
    }

    /**
     * Returns the _data column of the first matching row, or null when the query gives no cursor
     * or no rows. Any opened cursor is closed in the finally block.
     */
    public static String getDataColumn(Context context, Uri uri, String selection,
                                       String[] selectionArgs) {

        Cursor cursor = null;
        final String column = "_data";
        final String[] projection = {
                column
        };

        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs,
                    null);
            if (cursor != null && cursor.moveToFirst()) {
                final int column_index = cursor.getColumnIndexOrThrow(column);
                return cursor.getString(column_index);
            }
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return null;
    }

    /**
     * Copies the URI's stream into a local file and returns its path if the size limits allow.
     * URIs without an authority, streams that cannot be opened and I/O errors all give null.
     */
    public String getImagePathFromInputStreamUri( Uri uri) {
        InputStream inputStream = null;
        String filePath = null;

        if (uri.getAuthority() != null) {
            try {
                inputStream = getContentResolver().openInputStream(uri);
                File photoFile = createTemporalFileFrom(inputStream,uri);

                int size = (int) (photoFile.length() / 1024 / 1024);

                if (type.startsWith("image/")) {
                    if (size < 50) {

                        filePath = photoFile.getPath();
                    } else {
                        if (Intent.ACTION_SEND.equals(action)) {
                            onBackPressed();
                        }
                        ToastUtil.getInstance().showToast(FileShareActivity.this, getString(R.string.File_size_is_too_large));
                    }
                } else if (type.startsWith("video/")) {
                    if ((int) (photoFile.length() / 1024 / 1024) < 50) {

                        filePath = photoFile.getPath();

                    } else {
                        onBackPressed();
                        ToastUtil.getInstance().showToast(FileShareActivity.this, getString(R.string.File_size_is_too_large));
                    }
                } else if (!type.startsWith("application/") && !type.startsWith("text/") && !type.startsWith("*/*")) {
                    if (size < 50) {
                        filePath = photoFile.getPath();
                    } else {
                        onBackPressed();
                        ToastUtil.getInstance().showToast(FileShareActivity.this, getString(R.string.File_size_is_too_large));
                    }
                } else {
                    filePath = photoFile.getPath();
                }
            } catch (FileNotFoundException fileNotFoundException) {

            } catch (IOException ignored) {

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
     * Reads the MediaStore DATA column from the first row; the cursor is closed even when the
     * lookup throws.
     */
    public String getRealPathFromURI( Context context, Uri URI) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(URI,  proj, null, null, null);
            int column_index =  cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close() ;
            }
        }
    }

    /**
     * loadInBackground runs the query synchronously on the calling thread.
     */
    private String getRealPathFromURIs(Uri contentUri) {
        String result;
        String[] proj = {MediaStore.Images.Media.DATA};
        CursorLoader cursorLoader = new CursorLoader(this, contentUri, proj, null, null, null);
        Cursor cursor = cursorLoader.loadInBackground();
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        result = cursor.getString(column_index);
        cursor.close();
        return result;
    }

    private  String getRealPathFromURI(Uri contentUri) {

        String result;
        String[] proj = {MediaStore.MediaColumns.DATA};
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            result = contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int idx = 0;
            if (type.startsWith("image/")) {
                idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            } else if (type.startsWith("video/")) {
                idx = cursor.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
            } else if (type.startsWith("application/")) {
                idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            } else if (type.startsWith("audio/")) {
                idx = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            } else if (type.startsWith("*/*")) {
                idx = cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA);
            }

            result = cursor.getString(idx);
            cursor.close();
        }
        if (type.contains("audio")) {
            if (result.contains(".")) {
                int index = result.lastIndexOf(".");
                if (index != -1) {
                    String result_path = result.substring(0, index) + ".wav";
                    return result_path;
                }
            }
        }
        return result;
    }


    private File createTemporalFileFrom(InputStream inputStream,Uri uri) throws IOException {
        // Falls back to the URI's own path when the lookup gives a blank value or the text null.
        // An exception below falls through to a plain copy into the cache.
        String fileUri=getRealPathFromURI(uri);
        if (fileUri == null || fileUri.trim().isEmpty() || fileUri.trim().equals("null")) {
            fileUri = uri.getPath();
        }
        try {
            File file = new File(fileUri);
            if (file.isFile() || file.exists()) {
                file = createNewFiles(inputStream, uri);
            }
            return file;
        }
        catch (Exception e){
            e.printStackTrace();
        }

        return createNewFiles(inputStream, uri);
    }

    /**
     * Names a new cache file after the URI and copies the stream into it. In the last URI segment,
     * every character other than a letter, digit, space or dot becomes _, only the text after the
     * last _ is kept, and the current time in milliseconds plus _ is put in front.
     */
    private File createNewFiles(InputStream inputStream, Uri uri) {
        File targetFile = null;

        try {

            String fileUri = uri.toString();
            String path_array[] = fileUri.split("/");
            // Example: the segment IMG-01.jpg becomes IMG_01.jpg, then 01.jpg, and finally
            // <millis>_01.jpg.
            String new_imgName = path_array[path_array.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");

            if (new_imgName.contains("_")) {
                int index = new_imgName.lastIndexOf("_");

                new_imgName = new_imgName.substring(index + 1);
            }

            Long timeStamp = System.currentTimeMillis();
            new_imgName = timeStamp + "_" + new_imgName;
            String mime = getContentResolver().getType(uri);
            String extension;

            // The extension comes from the resolver's MIME type after its last slash, so
            // image/jpeg gives jpeg. With no MIME type, whatever follows the last dot of the URI
            // text is used.
            if (mime == null || mime.isEmpty() || mime.equals("null")) {
                String img_path = String.valueOf(uri);
                int index = img_path.lastIndexOf(".");
                mime = img_path.substring(index + 1);
                extension = mime;

            } else {

                String mime_type[] = mime.split("/");

                extension = mime_type[mime_type.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
            }

            // Long subtypes are shortened: a type ending in spreadsheetml.sheet becomes xlsx.
            // audio/mpeg is left alone.
            if (extension != null && !extension.isEmpty() && !extension.equals("null") && !mime.contains("audio/mpeg")) {
                if (extension.contains("android.package-archive")) {
                    extension = "apk";
                } else if (extension.contains("spreadsheetml.sheet")) {
                    extension = "xlsx";
                }
            }

            // Any MIME type containing plain, such as text/plain, forces txt.
            if (mime.contains("plain")) {
                extension = "txt";
            }

            // An existing .extension is stripped first; if the name then has no dot, the extension
            // is appended with its dots removed.
            if (extension != null && !extension.isEmpty() && !extension.equals("null")) {
                new_imgName = replaceExtensions(new_imgName, extension);

                if (!new_imgName.contains(".")) {

                    new_imgName = new_imgName + extension.replace(".","");
                }
            }

            // With no stream, null is returned and no file is made.
            if (inputStream != null) {

                targetFile = createTemporalFile(new_imgName);

                Helper.copyToFile(inputStream, targetFile);
            }

            return targetFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetFile;
    }

    /**
     * Works like the two-argument version, but keeps the given path as the name when its last
     * segment already has a dot. Otherwise it derives an extension from the URI's last segment or
     * from the MIME type and appends it to that path after a dot.
     */
    private File createNewFiles(InputStream inputStream, Uri uri,String fileUri) {
        File targetFile = null;

        try {

            String mimes = getContentResolver().getType(uri);

            boolean contains = false;
            if (fileUri != null && !fileUri.trim().isEmpty() && !fileUri.trim().equals("null")){
                String path_array[] = fileUri.split("/");
                if(path_array[path_array.length - 1]!=null  && path_array[path_array.length - 1].contains(".")) {
                    contains = true;
                }
            }

            String new_imgName=null;
            if(!contains){

                if (uri!=null && !uri.toString().trim().isEmpty() && !uri.toString().trim().equals("null")) {
                    String path_array[] = uri.toString().split("/");
                    if (path_array[path_array.length - 1] != null && path_array[path_array.length - 1].contains(".")) {
                        new_imgName = path_array[path_array.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
                    }
                }

                // Falls back to the MIME subtype, or to the text after the URI's last dot when the
                // resolver has no type.
                if(new_imgName==null || new_imgName.trim().isEmpty() || new_imgName.trim().equals("null")) {
                    if (mimes == null || mimes.isEmpty() || mimes.equals("null")) {
                        String img_path = String.valueOf(uri);
                        int index = img_path.lastIndexOf(".");
                        mimes = img_path.substring(index + 1);
                        new_imgName = mimes;

                    } else {

                        String mime_type[] = mimes.split("/");

                        new_imgName = mime_type[mime_type.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");
                    }
                }

                if (new_imgName  != null && !new_imgName.isEmpty() && !new_imgName.equals("null") && !mimes.contains("audio/mpeg")) {
                    if (new_imgName.contains("android.package-archive")) {
                        new_imgName = "apk";
                    } else if (new_imgName.contains("spreadsheetml.sheet")) {
                        new_imgName = "xlsx";
                    }
                }

                if (mimes.contains("plain")) {
                    new_imgName = "txt";
                }

                if (new_imgName != null && !new_imgName.isEmpty() && !new_imgName.equals("null")) {
                    // Example: for the path /x/report with MIME type text/plain the extension is
                    // txt, and the path becomes /x/report.txt.
                    fileUri = replaceExtensions(fileUri, new_imgName);

                    if (!fileUri.contains(".")) {

                        fileUri = fileUri + "." + new_imgName.replace(".","");
                    }
                }
            }

            if (inputStream != null) {

                // The file is placed under getExternalCacheDir, with the path string as its child
                // name.
                targetFile = createTemporalFile(fileUri);

                Helper.copyToFile(inputStream, targetFile);
            }

            return targetFile;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return targetFile;
    }

    /**
     * Removes every occurrence of .extension from the name, not only a trailing one: a.jpg.jpg
     * with jpg gives a.
     */
    public String replaceExtensions(String filename, String extensions) {
        try {
            filename = filename.replace("." + extensions, "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return filename;
    }

    /**
     * Maps the file's extension to a MIME type through the platform table; an unknown or absent
     * extension gives null.
     */
    public static String getMimeType(String filePath) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(filePath)).toString());
        if (extension != null) {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        return type;
    }

    /**
     * Only builds the File object in the external cache directory; nothing is created on disk
     * here.
     */
    private File createTemporalFile(String imgName) {
        return new File(getExternalCacheDir(), imgName);
    }

    /**
     * Decides whether a URI points into this app's private data directory. Only file URIs and URIs
     * without a scheme are checked; content and other schemes return false. Both paths are made
     * canonical first, which resolves .. segments and symbolic links. With a data dir of
     * /data/user/0/app, /data/user/0/app/files/a.jpg matches and /data/user/0/app2/a.jpg does not,
     * because of the separator check; an I/O error counts as inside.
     */
    private boolean isInsideAppDataDir(Uri uri) {
        String scheme = uri.getScheme();
        if ((scheme != null && !"file".equalsIgnoreCase(scheme)) || uri.getPath() == null) {
            return false;
        }
        try {
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = new File(uri.getPath()).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Resolves each EXTRA_STREAM URI to a local file and keeps those that resolve and lie outside
     * the app's data directory, then builds media entries for them.
     */
    void handleSendMultipleImages(Intent intent) {
        ArrayList<Uri> sharedUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        if (sharedUris != null && sharedUris.size() > 0) {
            for (int i = 0; i < sharedUris.size(); i++) {
                Uri fileUri = null;
                if (!sharedUris.contains(Api.getImagePath())) {
                    fileUri = getTheFilePath(sharedUris.get(i));
                } else {
                    fileUri = sharedUris.get(i);
                }

                if (fileUri != null && !isInsideAppDataDir(fileUri)) {
                    imageUris.add(fileUri);
                }

            }
        }

        // copyFileUris caps the entries at five.
        if (imageUris != null) {
            copyFileUris();
        }
    }

    /**
     * Returns a file URI for a readable local path or copy of the given URI. When none can be
     * produced it returns the input itself, and it returns null for null input or any failure. The
     * stream is opened once and closed before the result is checked.
     */
    private Uri getUsriForFile(Uri intentUri) {
        if(intentUri!=null) {
            try {
                String actualaPath=FilePathLocator.getPath(this,intentUri);
                InputStream inputStream = getContentResolver().openInputStream(intentUri);
                File file;
                try {
                if(actualaPath==null || actualaPath.trim().isEmpty() || actualaPath.trim().equals("null")) {
                    String fileUri = getRealPathFromURI(intentUri);

                    file = createTemporalFile(fileUri);
                    if (file == null || !file.isFile() || !file.exists() || file.length() <= 0) {
                        file = createNewFiles(inputStream, intentUri, fileUri);
                    }
                } else {
                    file = new File(actualaPath);
                    if (!file.isFile() || !file.exists() || file.length() <= 0) {
                        String fileUri = getRealPathFromURI(intentUri);
                        file = createTemporalFile(fileUri);
                        if (file == null || !file.isFile() || !file.exists() || file.length() <= 0) {
                            file = createNewFiles(inputStream, intentUri, fileUri);
                        }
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
                return intentUri;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }

    /**
     * Parses the forward payload extra. If it cannot be parsed into an object, the screen closes
     * through the Back logic.
     */
    void handleForwardMessages(Intent intent) {

        selectedMessageIds=Helper.getInstance().stringToJsonObject(intent.getStringExtra("com_torviro_troopim_action_data"));

        if(selectedMessageIds==null){
            onBackPressed();
        }
    }

    /**
     * Turns each resolved URI into a file entry. At index 5 the list is cut to its first five URIs
     * and a toast is shown: with seven URIs, entries 0 to 4 are added and the last two are
     * dropped.
     */
    public void copyFileUris() {
        try {
            for (int i = 0; i < imageUris.size(); i++) {

                if (i == 5) {
                    imageUris.subList(5, imageUris.size()).clear();
                    ToastUtil.getInstance().showToast(this, "You can send upto 5 images only");
                    break;
                }

                ShareMedia object = new ShareMedia();
                object.setUri(String.valueOf(imageUris.get(i)));

                object.setFilePath(imageUris.get(i).getPath());

                // 23 is kept from an audio share; every other value becomes 1.
                if(messageType==23){
                    object.setMessageType(23);
                }
                else {
                    object.setMessageType(1);
                }
                mediaContent.add(object);
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Snapshot taken once in onCreate; later changes to AppSocket.isPlanExpired are not seen by
     * this screen.
     */
    boolean isplanExpired=false;
    private void planExpiredAndType() {

        isplanExpired=AppSocket.isPlanExpired;
    }

    @Override
    public void onClick(View view) {

        mLastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.actionBack:
                Helper.getInstance().closeKeyBoard(this,view);
                onBackPressed();
                break;
            case R.id.iv_search_close:
                // Clearing the query also hides the close button, through the text watcher.
                if(search!=null){
                    search.getText().clear();
                }
                break;
            case R.id.actionSend:

                // Sending needs both network connectivity and a connected socket; without them
                // only a toast is shown.
                if (!Helper.getConnectivityStatus(this) || AppSocket.mSocket==null || !AppSocket.mSocket.connected()) {
                    ToastUtil.getInstance().showToast(this, getString(R.string.Check_network_connection));
                    break;
                }

                if(!isplanExpired) {
                    if(contactSelectAdapter!=null) {
                        // Recipients come from the selection strip's adapter; with no adapter or
                        // no IDs, nothing is sent.
                        JSONArray selectedIds = contactSelectAdapter.getSelectedUserId();

                        if (selectedIds != null && selectedIds.length() > 0) {
                            Helper.getInstance().openProgress(FileShareActivity.this);
                            // The button is hidden while the share is emitted.
                            actionSend.setVisibility(View.INVISIBLE);
                            addTheShareData(selectedIds);
                        }
                        else{
                            ToastUtil.getInstance().showToast(this, "please select contacts");
                        }
                    }
                    else{
                        ToastUtil.getInstance().showToast(this, "please select contacts");
                    }
                }
                else{
                    ToastUtil.getInstance().showToast(this, getString(R.string.Your_plan_expired));
                }

                break;
            case R.id.scrollUp:
                try {
                    // Scrolls only when the visible list has rows.
                    if (contactList != null && contactList.size() > 0) {
                        contactsList.scrollToPosition(0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                break;
            case R.id.rl_marker:
                // Flips whether forwarded copies are marked, and the icon follows the flag.
                if (is_forward_mark) {
                    is_forward_mark=false;
                    iv_forward_mark.setImageResource(R.drawable.ic_unselected_marker);
                } else {
                    is_forward_mark=true;
                    iv_forward_mark.setImageResource(R.drawable.ic_selected_marker);
                }

                break;
            case R.id.rl_recentTab:
                // The user tab uses code 3 and the group tab uses code 4.
                SELECTED_TAB =1;
                changeTheListAndTabStle(1);
                break;
            case R.id.rl_favouriteTab:
                SELECTED_TAB =2;

                changeTheListAndTabStle(2);
                break;
            case R.id.rl_groupTab:
                SELECTED_TAB =4;
                changeTheListAndTabStle(4);
                break;
            case R.id.rl_userTab:
                SELECTED_TAB =3;
                changeTheListAndTabStle(3);
                break;
        }
    }

    /**
     * Saves a forward copy of each message for each recipient in the local conversation table.
     * Then emits one share_message event listing the messages, the recipients and the per-copy
     * IDs, and closes the screen.
     */
    private void addTheShareData(JSONArray selectedIds) {

        try {

            List<String> strings=new ArrayList<>();
            if(conversationTable==null)
                conversationTable=ConversationTable.getInstance(this);

            if(messagesIdsArray!=null && messagesIdsArray.length()>0) {
                // IDs are built message by message: 2 messages and 3 recipients give 6 IDs, with
                // the three copies of the first message first. Each ID is the saved value followed
                // by the stored device_id and uuid_number, each empty when unset.
                for (int ids = 0; ids < messagesIdsArray.length(); ids++) {
                    for (int i = 0; i < selectedIds.length(); i++) {
                        strings.add(String.valueOf(conversationTable.saveForwardMessages(messagesIdsArray.get(ids).toString(),selectedIds.getJSONObject(i),AppSocket.loginUserID,is_forward_mark)
                                + sp.getString("device_id","") + sp.getString("uuid_number","")));
                    }
                }
            }

            try {
                JSONObject object=new JSONObject();
                // Fixed fields: is_forward 0, platform 3, status 1, and read and write attachment
                // permission both set to 1.
                object.put("is_forward",0);
                object.put("message_id",messagesIdsArray);
                object.put("share_to",selectedIds);
                object.put("sender_id", AppSocket.loginUserID);

                object.put("platform",3);
                object.put("status",1);

                JSONArray androidArray=new JSONArray(strings);
                object.put("android_dev_msg_id", androidArray);

                JSONObject attachment_permission=new JSONObject();
                attachment_permission.put("read",1);
                attachment_permission.put("write",1);

                object.put("attachment_permission",attachment_permission);

                AppSocket.mSocket.emit("share_message", object);

                Helper.getInstance().closeProgress(FileShareActivity.this);

                // Message 15 is sent to the new-message handler when one is registered.
                if(HandlerHolder.newmessageUiHandler!=null) {
                    HandlerHolder.newmessageUiHandler.obtainMessage(15).sendToTarget();
                }
                finish();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

        // Also reached after a failure, so the progress is closed even when nothing was emitted.
        Helper.getInstance().closeProgress(FileShareActivity.this);
    }

    /**
     * Highlights the chosen tab, gives it the white icon and the other tabs gray ones, then
     * rebuilds the list for that tab. Codes outside 1 to 4 do nothing.
     */
    private void changeTheListAndTabStle(int tabActivated) {

        switch (tabActivated){
            case 1:
                rl_recentTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_active_tab));
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                rl_groupTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                rl_userTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_white_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_gray_small);
                iv_groupView.setImageResource(R.drawable.ic_group_gray_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_gray_small);
                filterTheList(1);
                break;
            case 2:
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_active_tab));
                rl_recentTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                rl_groupTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                rl_userTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_gray_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_white_small);
                iv_groupView.setImageResource(R.drawable.ic_group_gray_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_gray_small);
                filterTheList(2);
                break;
            case 4:
                rl_groupTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_active_tab));
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                rl_recentTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                rl_userTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_gray_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_gray_small);
                iv_groupView.setImageResource(R.drawable.ic_group_white_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_gray_small);
                filterTheList(4);
                break;
            case 3:
                rl_userTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_active_tab));
                rl_favouriteTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                rl_groupTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                rl_recentTab.setBackground(ContextCompat.getDrawable(this,R.drawable.shoutout_inactive_tab));
                iv_recentView.setImageResource(R.drawable.ic_forkout_recent_gray_small);
                iv_favouriteView.setImageResource(R.drawable.ic_forkout_favourite_gray_small);
                iv_groupView.setImageResource(R.drawable.ic_group_gray_small);
                iv_userView.setImageResource(R.drawable.ic_forkout_user_white_small);
                filterTheList(3);
                break;
        }
    }

    private void filterTheList(int selectedTab) {
        // Load mode 1 marks a tab switch, which updates the list directly instead of taking the
        // first-load path.
        getTheListInTabType(selectedTab,1);
    }

    /**
     * Rebuilds contactList on the UI thread from originalContacts for the tab and hands it to
     * setTheListData. If originalContacts is empty, the data is first reloaded from the database
     * on a worker thread.
     */
    private void getTheListInTabType(int activeTab, int loadMode) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                try {

                    if (contactList != null && contactList.size() > 0) {
                        contactList.clear();
                        if (contactsAdapter != null) {
                            contactsAdapter.notifyDataSetChanged();
                        }
                    }

                    if (originalContacts != null && originalContacts.size() > 0) {

                        // Tab filters: 1 keeps shoutOutType 1, 2 keeps favourites, 3 keeps entity
                        // type 1 and 4 keeps entity type 2, the last two only when
                        // getAllUserGroups is true.
                        switch (activeTab) {
                            case 1:

                                for (int i = 0; i < originalContacts.size(); i++) {
                                    if (originalContacts.get(i).getShoutOutType() == 1) {

                                        Contact contact = originalContacts.get(i);
                                        // Each entry is reset, then marked selected when
                                        // selectedContactList holds one with the same user ID and
                                        // entity type, so a user and a group that share an ID stay
                                        // distinct.
                                        contact.setSelected(false);

                                        if (selectedContactList != null && selectedContactList.size() > 0) {

                                            for (int k = 0; k < selectedContactList.size(); k++) {

                                                if (selectedContactList.get(k).getUserId().equals(originalContacts.get(i).getUserId()) && (selectedContactList.get(k).getEntityType() == originalContacts.get(i).getEntityType())) {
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

                            case 2:

                                for (int i = 0; i < originalContacts.size(); i++) {
                                    if (originalContacts.get(i).getIsFavourite() == 1) {

                                        Contact contact = originalContacts.get(i);
                                        contact.setSelected(false);

                                        if (selectedContactList != null && selectedContactList.size() > 0) {

                                            for (int k = 0; k < selectedContactList.size(); k++) {
                                                if (selectedContactList.get(k).getUserId().equals(originalContacts.get(i).getUserId()) && (selectedContactList.get(k).getEntityType() == originalContacts.get(i).getEntityType())) {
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

                            case 3:

                                for (int i = 0; i < originalContacts.size(); i++) {
                                    if (originalContacts.get(i).getEntityType() == 1) {
                                        if (originalContacts.get(i).getAllUserGroups()) {

                                            Contact contact = originalContacts.get(i);
                                            contact.setSelected(false);

                                            if (selectedContactList != null && selectedContactList.size() > 0) {
                                                for (int k = 0; k < selectedContactList.size(); k++) {

                                                    if (selectedContactList.get(k).getUserId().equals(originalContacts.get(i).getUserId()) && (selectedContactList.get(k).getEntityType() == originalContacts.get(i).getEntityType())) {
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
                            case 4:

                                for (int i = 0; i < originalContacts.size(); i++) {
                                    if (originalContacts.get(i).getEntityType() == 2) {
                                        if (originalContacts.get(i).getAllUserGroups()) {
                                            Contact contact = originalContacts.get(i);
                                            contact.setSelected(false);

                                            if (selectedContactList != null && selectedContactList.size() > 0) {
                                                for (int k = 0; k < selectedContactList.size(); k++) {

                                                    if (selectedContactList.get(k).getUserId().equals(originalContacts.get(i).getUserId()) && (selectedContactList.get(k).getEntityType() ==originalContacts.get(i).getEntityType())) {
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

                        // The new list is given to the adapter before it is shown.
                        if (contactsAdapter != null) {
                            contactsAdapter.setTheOriginalList(contactList);
                        }
                        setTheListData(contactList, loadMode);

                    } else {
                        // Reload path: progress is shown and addContactList runs again off the UI
                        // thread, which comes back here once data exists.
                        openProgress(FileShareActivity.this);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                addContactList(activeTab, 1);
                            }
                        }).start();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Shows either the list or the no-data view. Load mode 0, the first load, posts its work to
     * the UI thread and may retry once. Load mode 1 runs directly, since it is reached from
     * filterTheList through the UI-thread runnable in getTheListInTabType.
     */
    private void setTheListData(List<Contact> contactList ,int loadMode) {

        if (loadMode==0) {

            if(contactList!=null && contactList.size()>0){
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (contactList != null && contactList.size() > 0) {

                            if(permissionTable==null){
                                permissionTable=PermissionTable.getInstance(FileShareActivity.this);
                            }

                            if(workspaceTable==null){
                                workspaceTable=WorkspaceTable.getInstance(FileShareActivity.this);
                            }

                            if(usersTable==null){
                                usersTable=UsersTable.getInstance(FileShareActivity.this);
                            }

                            // The attachment permission flag is looked up only for users for whom
                            // isOrangeMember returns true, using permission 5 with value 1;
                            // everyone else gets false.
                            boolean hasAttachmentPermission=false;
                            if(usersTable.isOrangeMember(AppSocket.loginUserID)){
                                hasAttachmentPermission=permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                            }

                            // When forwarding, a new adapter is attached at once with the current
                            // query applied; when sharing, it is attached further down, after the
                            // visibility changes.
                            if("com_torviro_troopim_forward_message".equals(action)) {
                                if (contactsAdapter == null) {

                                    contactsAdapter = new ContactsAdapter(contactList, true, false,hasAttachmentPermission);
                                    contactsList.setAdapter(contactsAdapter);
                                    contactsAdapter.search(search.getText().toString());
                                } else {

                                    if(search.getText().toString().length()>0) {
                                        contactsAdapter.search(search.getText().toString());
                                    }
                                    contactsAdapter.notifyDataSetChanged();
                                }
                            }
                            else {
                                if (contactsAdapter == null) {
                                    contactsAdapter = new ContactsAdapter(contactList, true, false,hasAttachmentPermission);
                                    contactsAdapter.search(search.getText().toString());
                                } else {

                                    // The first reuse only increments the counter; later reuses
                                    // push the new tab list into the adapter before searching.
                                    if(count>0){
                                        count++;
                                        contactsAdapter.setTheData(contactList);
                                        contactsAdapter.setTheOriginalList(contactList);
                                    }
                                    else{
                                        count++;
                                    }

                                    if(search.getText().toString().length()>0) {
                                        contactsAdapter.search(search.getText().toString());

                                    }
                                    contactsAdapter.notifyDataSetChanged();
                                }
                            }

                            contactsList.setVisibility(View.VISIBLE);
                            noData.setVisibility(View.GONE);
                            searchPannel.setVisibility(View.VISIBLE);

                            // The adapter is set on every pass, even when it is already attached.
                            contactsList.setAdapter(contactsAdapter);
                        }
                        else{

                            // If the list became empty between posting and running, the same
                            // one-time retry as in addContactList applies.
                            if(calledCount==0){
                                calledCount++;
                                addContactList(1,0);
                            }
                            else{
                                contactsList.setVisibility(View.GONE);

                                noData.setVisibility(View.VISIBLE);
                                searchPannel.setVisibility(View.GONE);
                            }
                        }
                    }
                });
            }
            else{
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if(calledCount==0){
                            calledCount++;
                            addContactList(1,0);
                        }
                        else{
                            contactsList.setVisibility(View.GONE);
                            noData.setVisibility(View.VISIBLE);
                            searchPannel.setVisibility(View.GONE);
                        }
                    }
                });
            }
        }
        else {
            // Tab switch: with rows, the list and search panel are shown and the adapter is
            // created or refreshed with the current query; with no rows, the no-data view replaces
            // them and no retry happens.
            if (contactList != null && contactList.size() > 0) {

                noData.setVisibility(View.GONE);
                contactsList.setVisibility(View.VISIBLE);
                searchPannel.setVisibility(View.VISIBLE);
                if (contactsAdapter == null) {

                    if(permissionTable==null){
                        permissionTable=PermissionTable.getInstance(FileShareActivity.this);
                    }

                    if(workspaceTable==null){
                        workspaceTable=WorkspaceTable.getInstance(FileShareActivity.this);
                    }

                    if(usersTable==null){
                        usersTable=UsersTable.getInstance(FileShareActivity.this);
                    }

                    boolean hasAttachmentPermission=false;
                    if(usersTable.isOrangeMember(AppSocket.loginUserID)){
                        hasAttachmentPermission=permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                    }

                    if("com_torviro_troopim_forward_message".equals(action)) {
                        contactsAdapter = new ContactsAdapter(contactList, true, false,hasAttachmentPermission);
                    }
                    else {
                        contactsAdapter = new ContactsAdapter(contactList, true, false,hasAttachmentPermission);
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
     * Routes a chosen recipient. Text other than vCard opens the chat as text. vCard entries go
     * one by one, as contact messages when they have a phone number and as attachments otherwise,
     * and all other types go as attachments. An expired plan shows a toast instead.
     */
    public void sendDataToActivity(Contact object) {
        if(!isplanExpired) {
            // type is trimmed before the tests, and text/x-vcard is kept out of the plain text
            // route.
            if (type.trim().startsWith("text") && !type.trim().startsWith("text/x-vcard")) {
                sendMessageToChatActivity(object);
            } else if (type.trim().startsWith("text/x-vcard")) {
                if (mediaContent != null) {
                    for (ShareMedia shareMedia : mediaContent) {

                        if (shareMedia.getContactPhone() != null && !shareMedia.getContactPhone().trim().isEmpty() && !shareMedia.getContactPhone().trim().equals("null")) {
                            sendContactMessageToChatActivity(object,shareMedia.getContactName(),shareMedia.getContactPhone());
                        }
                        else{
                            sendAttachments(object);
                        }
                    }
                }
            } else {
                sendAttachments(object);
            }
        }
        else {
            ToastUtil.getInstance().showToast(FileShareActivity.this, getString(R.string.Your_plan_expired));
        }
    }

    /**
     * Adds a recipient to the strip on the UI thread, creates the strip adapter on first use, and
     * scrolls to the end of the strip.
     */
    public void addMemberintoList(final Contact object) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (object != null){

                        // Selecting the whole query means the next keystroke replaces it.
                        if(search!=null && search.getText().toString().length()>0) {
                            search.setSelectAllOnFocus(true);
                            search.selectAll();
                        }

                        if (selected_list_view == null || selected_list_view.getVisibility() == View.GONE) {
                            selected_list_view.setVisibility(View.VISIBLE);
                        }

                        selectedContactList.add(object);
                        if (contactSelectAdapter == null) {
                            contactSelectAdapter = new ContactSelectAdapter(FileShareActivity.this, selectedContactList, true, false,true);
                            selected_contact_list.setAdapter(contactSelectAdapter);
                        } else {
                            contactSelectAdapter.notifyDataSetChanged();
                        }
                        selected_contact_list.smoothScrollToPosition(selectedContactList.size());

                    }
                }
                catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Removes the first strip entry with the same user ID, without comparing entity type. Once the
     * strip is empty, it is hidden and the list margin is cleared.
     */
    public void removeMemberintoList(final Contact object) {

        try {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(search!=null && search.getText().toString().length()>0) {
                            search.setSelectAllOnFocus(true);
                            search.selectAll();
                        }

                        if (object != null && selectedContactList != null && selectedContactList.size() > 0) {
                            for (int i = 0; i < selectedContactList.size(); i++) {
                                if (selectedContactList.get(i).getUserId().equals(object.getUserId())) {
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

                                contactSelectAdapter = new ContactSelectAdapter(FileShareActivity.this, selectedContactList, true, false,true);
                                selected_contact_list.setAdapter(contactSelectAdapter);
                            } else {
                                contactSelectAdapter.notifyDataSetChanged();
                            }
                        }
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Unselects the matching non-header row in the visible list, by user ID and entity type, and
     * refreshes only that row. Then takes the strip adapter's remaining entries as the new
     * selection and updates the Send button.
     */
    public void removeMemberintoContactList(final Contact object) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                try {
                    if (object != null){

                        if(search!=null && search.getText().toString().length()>0) {
                            search.setSelectAllOnFocus(true);
                            search.selectAll();
                        }

                        if (contactList != null && contactList.size() > 0) {

                            for (int i = 0; i < contactList.size(); i++) {

                                if (!contactList.get(i).isHeader()) {
                                    if (contactList.get(i).getUserId() != null && contactList.get(i).getUserId().equals(object.getUserId()) && (contactList.get(i).getEntityType() ==object.getEntityType())) {
                                        contactList.get(i).setSelected(false);

                                        if (contactsAdapter != null) {
                                            contactsAdapter.notifyItemChanged(i, contactList.get(i));
                                        }
                                        break;
                                    }
                                }
                            }

                            // selectedContactList is replaced here by the list the strip adapter
                            // reports.
                            selectedContactList=contactSelectAdapter.getTheAvailableList();

                            if (selectedContactList != null && selectedContactList.size() == 0) {
                                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) contactsList.getLayoutParams();
                                params.setMargins(0, 0, 0, 0);
                                selected_list_view.setVisibility(View.GONE);
                            }

                            // This count is passed on, but setSelectedCount replaces it with the
                            // selection size whenever the selection list exists.
                            int count=0;
                            for(int i=0;i<contactList.size();i++){
                                if(contactList.get(i).isSelected()){
                                    count++;
                                }
                            }

                            setSelectedCount(count);

                        }
                    }

                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Only the first grant result is checked. A granted contacts request (121) or storage request
     * resumes the work handleIntent deferred, here on the calling thread; a denial or an empty
     * result closes the screen.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {

            switch (requestCode) {
                case 121:
                    try {
                        handleContactSendData(intent);
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;
                case Values.Permissions.STORAGE_PERMISSION:
                    try {
                        if (!is_multiple) {
                            handleSingleFile(intent);
                        }else {
                            handleSendMultipleImages(intent);
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    break;

            }
        }
        else{
            finish();
        }

    }

    /**
     * Set for SEND_MULTIPLE so the storage permission callback takes the multiple-file path.
     */
    boolean is_multiple=false;
    /**
     * Parsed from the pathlist extra in handleIntent.
     */
    JSONArray pathsArray=new JSONArray();

    /**
     * Opens the chat for the recipient with the media list and the current type. NEW_TASK together
     * with CLEAR_TASK clears the existing task so the chat becomes its root, and then this screen
     * finishes.
     */
    private void sendMessageToChatActivity( Contact object) {

        try {

            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("media_share", true);
            intent.putExtra("data_type", type);
            intent.putParcelableArrayListExtra("media_data", mediaContent);
            intent.putExtra("user_id", object.getUserId());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra("entityType",object.getEntityType());
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch as the text route, with the contact's name and phone added as extras.
     */
    private void sendContactMessageToChatActivity( Contact object,String contactName,String contactPhone) {

        try {

            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("contact_name", contactName);
            intent.putExtra("contact_phone", contactPhone);
            intent.putExtra("media_share", true);
            intent.putExtra("data_type", type);
            intent.putParcelableArrayListExtra("media_data", mediaContent);
            intent.putExtra("user_id", object.getUserId());
            intent.putExtra("entityType",object.getEntityType());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same launch as the text route, with message_type 23 for audio shares that asked for it and 1
     * otherwise.
     */
    public void sendAttachments( Contact object) {

        try {


            Intent intent = new Intent(this, ChatActivity.class);
            intent.putExtra("media_share", true);
            intent.putExtra("data_type", type);
            intent.putParcelableArrayListExtra("media_data", mediaContent);
            if(messageType==23){
                intent.putExtra("message_type", 23);
            }
            else {
                intent.putExtra("message_type", 1);
            }
            intent.putExtra("user_id", object.getUserId());
            intent.putExtra("entityType",object.getEntityType());
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Empties the visible list and clears the adapter's selection on the UI thread;
     * originalContacts and selectedContactList are kept.
     */
    public void clearData(){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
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
     * Runs only for the forward action. Adds the strip adapter's selected contacts as forward_to
     * to the parsed payload and returns it, with the marker flag, to the caller as RESULT_OK,
     * reusing the launch intent as the result.
     */
    public void sendForwardMessages(){
        try {

            if ("com_torviro_troopim_forward_message".equals(action)) {

                JSONArray selectedIds = contactSelectAdapter.getSelectedContacts();

                selectedMessageIds.put("forward_to", selectedIds);
                intent.putExtra("is_forward_mark",is_forward_mark);
                intent.putExtra("com_torviro_troopim_forward_message", true);
                intent.putExtra("com_torviro_troopim_action_data", String.valueOf(selectedMessageIds));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The launch intent, stored by handleIntent and reused by the permission callback and as the
     * result intent.
     */
    Intent intent;
    /**
     * Runs only for the platform send actions. Returns the list adapter's forward selection inside
     * the payload, with media_share set, as RESULT_OK.
     */
    public void sendShareMessages(){
        try {
            if (Intent.ACTION_SEND.equals(action) || Intent.ACTION_SEND_MULTIPLE.equals(action)) {

                JSONArray selectedIds = contactsAdapter.getSelectedUserIdsForForward();

                selectedMessageIds.put("forward_to", selectedIds);
                intent.putExtra("media_share", true);
                intent.putExtra("com_torviro_troopim_action_data", String.valueOf(selectedMessageIds));
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The argument is used only when selectedContactList is null; otherwise the list's size wins.
     * A positive count shows Send, plus the marker toggle if forwarding is enabled; zero or -1
     * hides both and turns marking off. Example: a selection of 2 with forwarding enabled shows
     * both.
     */
    public void setSelectedCount(int count) {
        try {

            if (selectedContactList != null) {
                count = selectedContactList.size();
            }

            if (count != -1) {

                if (count > 0) {
                    if (actionSend != null) {
                        actionSend.setVisibility(View.VISIBLE);
                        if(isForwardEnabled) {
                            rl_marker.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    if (actionSend != null) {
                        actionSend.setVisibility(View.GONE);
                    }
                    is_forward_mark = false;
                    if(rl_marker!=null){
                        rl_marker.setVisibility(View.GONE);
                    }
                }
            }
            else {
                if (actionSend != null) {
                    actionSend.setVisibility(View.GONE);
                }
                is_forward_mark = false;
                if(rl_marker!=null){
                    rl_marker.setVisibility(View.GONE);
                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Swaps the list for the no-data view only while the list is showing.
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
     * Reverses hideTheListView, acting only while the no-data view is showing.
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
