/*
 * Lets the user pick more contacts to add to a call that is already running, then sends them to
 * the server and updates the shared participant list. onCreate applies the saved theme, gets a
 * socket, registers newUiHanlder in HandlerHolder, opens the database tables and reads the current
 * participants from the intent before initViews starts a worker thread. That thread runs
 * getTheList, which loads the contacts and locks those already in the call as selected. Tapping
 * Next runs doAction, then moveToNextAction builds one JSON entry per chosen user and emits
 * "add_call_users". addPartcipantList then appends those users to NewCallService.partcipantList,
 * messages the participant list and caller screens, and closes this activity.
 */
package com.torviro.troopim.NewCall;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.VideoConference.Adapters.UsersAdapter;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class CallUserAddList extends AppBaseCompactActivity implements View.OnClickListener {
    ImageButton actionBack;
    LinearLayout selected_list_view;
    LinearLayout llCallModeVideo;
    RecyclerView contactsList;
    ImageButton scrollUp;
    TextView actionNext;
    TextView noData;
    LinearLayout buttons;
    LinearLayout llNoViews;

    CheckBox cbPrefMode;

    RelativeLayout searchPannel;
    EditText searchContact;
    ImageView clear_the_text;
    ImageView add_the_user;

    UsersAdapter usersAdapter;

    SharedPreferences sharedPreferences;

    ConversationTable conversationTable;
    PermissionTable permissionTable;
    UsersTable usersTable;
    WorkspaceTable workspaceTable;

    /**
     * Participants already in the call, taken from the "userlist" extra in handleIntent.
     * getTheList uses them to mark matching contacts as selected and locked.
     */
    List<Contact> existUserList = new ArrayList<>();
    /**
     * Replaced on the worker thread in getTheList and then handed to the adapter on the UI thread.
     * It starts empty so the adapter built in initViews has a list before loading ends.
     */
    List<Contact> newUserList = new ArrayList<>();
    boolean isHost = false;

    /**
     * Stays null when neither the application nor getSocket can supply a socket. moveToNextAction
     * then shows the network toast instead of emitting.
     */
    Socket mSocket = null;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is read and applied before setContentView so that the inflated layout uses it.
        // A stored value of 1 selects the dark style and any other value, including a missing key,
        // selects the light style.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        int theme = sharedPreferences.getInt("theme",0);
        if(theme == 1){
            setTheme(R.style.DarkTheme);
        }else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_create_group_pic_contacts);

        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // The application's own socket is tried first. getSocket is the fallback when that returns
        // null.
        AppSocket appSocket = (AppSocket)getApplication();
        if (appSocket != null) {
            mSocket = appSocket.getSocketOn();
        }
        if (mSocket == null) {
            getSocket();
        }
        // Registering this handler lets other components close this screen (what 1) or refresh its
        // socket (what 10). onDestroy clears the registration again.
        HandlerHolder.callpartcipantAddlist = newUiHanlder;
        if(conversationTable == null){
            conversationTable = ConversationTable.getInstance(this);
        }
        if(permissionTable == null){
            permissionTable = PermissionTable.getInstance(this);
        }
        if(workspaceTable == null){
            workspaceTable = WorkspaceTable.getInstance(this);
        }
        if(usersTable == null){
            usersTable = UsersTable.getInstance(this);
        }
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        // handleIntent must run before initViews, because initViews starts the thread whose
        // getTheList reads existUserList.
        handleIntent();
        initViews();
    }

    /**
     * Prefers the shared AppSocket socket while the main activity's handler is alive. Otherwise it
     * falls back to the background service's socket, using the Oreo service from API 26 on.
     * Connects the socket if it is not connected, logs and swallows any exception, and may return
     * null.
     */
    private Socket getSocket(){
        try{
            if(HandlerHolder.mainActivityUiHandler != null && AppSocket.mSocket != null){
                mSocket = AppSocket.mSocket;
            }else if(HandlerHolder.backgroundservice != null){
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    mSocket = BackgroundServiceForOreo.getSocketon();
                }else {
                    mSocket = SocketService.getSocketOn();
                }
            }
            if(mSocket != null && !mSocket.connected()){
                mSocket.connect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return mSocket;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sharedPreferences == null){
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        // From API 29, a change in system day/night mode rebuilds the activity, but only when the
        // user has not picked a theme or picked the default one. A uiMode with any other type bit
        // set matches neither case, so nothing happens.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            boolean isThemeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isThemeDefault = sharedPreferences.getBoolean("theme_default", false);
            if(!isThemeSelected || isThemeDefault){
                int currentNightMode = newConfig.uiMode;
                // full uiMode of a normal-type device in day (17) or night (33) mode
                switch (currentNightMode) {
                    case Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO:
                        recreate();
                        break;
                    case Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES:
                        recreate();
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The registration is cleared only while it still points at this instance's handler, so a
        // newer instance that has already registered keeps its own.
        if (HandlerHolder.callpartcipantAddlist == newUiHanlder) {
            HandlerHolder.callpartcipantAddlist = null;
        }
        // Drops queued messages so a pending finish or socket refresh does not reach an activity
        // that is already destroyed.
        newUiHanlder.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void handleIntent(){
        if(getIntent().getExtras() != null){
            // getParcelableArrayListExtra returns null when the extra is absent, so existUserList
            // can become null here. getTheList checks for that.
            existUserList = getIntent().getParcelableArrayListExtra("userlist");
        }
    }

    private void initViews(){
        actionBack = findViewById(R.id.actionBack);
        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        selected_list_view = findViewById(R.id.selected_list_view);
        // The strip of selected contacts stays hidden on this screen, while the video-mode row is
        // shown and clickable.
        selected_list_view.setVisibility(View.GONE);
        llCallModeVideo = findViewById(R.id.llCallModeVideo);
        llCallModeVideo.setVisibility(View.VISIBLE);
        llCallModeVideo.setOnClickListener(this);
        actionNext = findViewById(R.id.actionNext);
        actionNext.setOnClickListener(this);
        buttons = findViewById(R.id.buttons);
        llNoViews = findViewById(R.id.llNoViews);
        searchPannel =(RelativeLayout)findViewById(R.id.rl_searchContact);
        searchContact = findViewById(R.id.searchContact);
        clear_the_text = findViewById(R.id.clear_the_text);
        clear_the_text.setVisibility(View.VISIBLE);
        clear_the_text.setOnClickListener(this);
        add_the_user = findViewById(R.id.add_the_user);
        contactsList = findViewById(R.id.contactsList);
        scrollUp = findViewById(R.id.scrollUp);
        noData = findViewById(R.id.noData);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        contactsList.setLayoutManager(linearLayoutManager);
        // The permission lookup is done once here, and its result is passed to the adapter along
        // with the logged-in user's id.
        boolean havingPermission = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID,1);
        usersAdapter = new UsersAdapter(newUserList,true,true,havingPermission,AppSocket.loginUserID);
        contactsList.setAdapter(usersAdapter);

        cbPrefMode = findViewById(R.id.cbPrefMode);
        // The checkbox ignores direct taps. Its state changes only through the llCallModeVideo row
        // in onClick.
        cbPrefMode.setClickable(false);
        cbPrefMode.setFocusableInTouchMode(false);

        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (usersAdapter != null) {
                    usersAdapter.search(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        // The progress dialog opened here is closed at the end of getTheList, on both the success
        // and the exception path.
        Helper.getInstance().openProgressWithoutText(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                getTheList();
            }
        }).start();
    }

    @Override
    public void onBackPressed() {
        // When a conference, call preview or active call is shown full screen, only the first
        // matching screen gets message 101. The activity then finishes through super in every
        // case.
        if(Helper.isConf && Helper.isFullScreen && (!Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class,this))){
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        }else if(Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null){
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        }else if(Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null){
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }
        super.onBackPressed();
    }

    /**
     * Runs on the worker thread started in initViews. It loads contacts filtered by the user's
     * workspace condition and the view-all permission, then posts UI updates, because views may
     * only be touched on the main thread.
     */
    private void getTheList(){
        try{
            String oldWorkspaceIds = permissionTable.newHavingCondition(AppSocket.loginUserID);
            boolean canSeeAll = permissionTable.getThePermissionStatus(2, AppSocket.loginUserID,1);
            newUserList = usersTable.getcontactsCreateNewGroup(true,AppSocket.loginUserID,oldWorkspaceIds,canSeeAll);
            if(newUserList != null && newUserList.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Each contact whose id matches an existing participant is marked selected
                        // and made unclickable, so it cannot be toggled off or added twice. For
                        // example, with existing [A] and loaded [A, B, C], A shows as locked and
                        // checked while B and C stay free.
                        if (existUserList != null && existUserList.size() >  0) {
                            for (int i = 0; i < existUserList.size(); i++) {
                                for (int j = 0; j < newUserList.size(); j++) {
                                    if (newUserList.get(j).getUserId().equals(existUserList.get(i).getUserId())) {
                                        newUserList.get(j).setClickable(false);
                                        newUserList.get(j).setSelected(true);
                                    }
                                }
                            }
                        }
                        contactsList.setVisibility(View.VISIBLE);
                        searchContact.setVisibility(View.VISIBLE);
                        usersAdapter.setTheData(newUserList);
                        usersAdapter.setTheOriginalList(newUserList);
                        if(usersAdapter != null){
                            usersAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }else{
                contactsList.post(new Runnable() {
                    @Override
                    public void run() {
                        searchContact.setVisibility(View.GONE);
                        contactsList.setVisibility(View.GONE);
                    }
                });
            }
            // This post runs after either branch above and sets the final visibility from the size
            // of newUserList. A non-empty list is pushed to the adapter again, and an empty one
            // hides both the search box and the list.
            contactsList.post(new Runnable() {
                @Override
                public void run() {
                    if (usersAdapter != null && newUserList.size()>0) {
                        contactsList.setVisibility(View.VISIBLE);
                        searchContact.setVisibility(View.VISIBLE);
                        usersAdapter.setTheData(newUserList);
                        usersAdapter.setTheOriginalList(newUserList);
                        if(usersAdapter != null){
                            usersAdapter.notifyDataSetChanged();
                        }
                    }else {
                        searchContact.setVisibility(View.GONE);
                        contactsList.setVisibility(View.GONE);
                    }
                }
            });

        }catch (Exception e){
            // The progress dialog is closed on failure so the screen is not left blocked.
            Helper.getInstance().closeProgressWithoutText(this);
            e.printStackTrace();
        }

        Helper.getInstance().closeProgressWithoutText(this);
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.clear_the_text:
                searchContact.getText().clear();
                break;
            case R.id.llCallModeVideo:
                // When video calling is disabled, a toast is shown and the method returns before
                // the checkbox is toggled.
                if (!AppSocket.isVideoCallEnabled) {
                    showToast(getString(R.string.videocall_feature_not_available));
                    return;
                }
                if(cbPrefMode.isChecked())
                    cbPrefMode.setChecked(false);
                else
                    cbPrefMode.setChecked(true);
                break;
            case R.id.actionNext:
                doAction();
                break;
        }
    }

    /**
     * The adapter's selected users are forwarded only when at least one is selected and the device
     * reports connectivity. Each failed check shows its own toast.
     */
    public void doAction(){
        try{
            ArrayList<Contact> tempList = usersAdapter.getSelectedUsersAsParcelable();
            if(tempList != null && tempList.size() > 0){
                if(Helper.getConnectivityStatus(this)) {
                    moveToNextAction(tempList);
                }else{
                    showToast(getString(R.string.Check_network_connection));
                }
            }else{
                showToast(getString(R.string.Select_at_least_one_user));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Posting to the UI thread lets showToast be called from any thread.
     */
    private void showToast(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(CallUserAddList.this, message);
            }
        });
    }

    /**
     * Emits only over a connected socket and shows the network toast otherwise.
     */
    private void moveToNextAction(ArrayList<Contact> tempList){
        if(mSocket != null && mSocket.connected()) {
            try{
                JSONObject data = new JSONObject();
                JSONObject participant = new JSONObject();
                // A checked box sets video_active to 1 for every user added in this batch.
                // audio_active follows the global audio-call flag instead.
                boolean videomutedisTrue = cbPrefMode.isChecked();

                if(tempList != null && tempList.size() > 0) {
                    try {
                        for (int i = 0; i < tempList.size(); i++) {
                            // Each new participant starts with is_host, status and every mute or
                            // share flag at 0, plus a name and avatar block. Entries are keyed by
                            // user id, so selecting "u1" and "u2" gives participants {"u1": {...},
                            // "u2": {...}}, and a repeated id overwrites the earlier entry.
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("video_active", videomutedisTrue ? 1 : 0);
                            jsonObject.put("audio_active", AppSocket.isAudioCallEnabled ? 1 : 0);
                            jsonObject.put("is_host", 0);
                            jsonObject.put("user_id", tempList.get(i).getUserId());
                            jsonObject.put("status", 0);
                            jsonObject.put("video_muted", 0);
                            jsonObject.put("audio_muted", 0);
                            jsonObject.put("screen_share_active", 0);
                            jsonObject.put("jointly_code_active", 0);
                            jsonObject.put("control_screen", 0);
                            JSONObject value = new JSONObject();
                            value.put("name",tempList.get(i).getName());
                            value.put("avatar",tempList.get(i).getUserPic());
                            jsonObject.put("user_profile_data",value);
                            participant.put(tempList.get(i).getUserId(),jsonObject);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The payload ties the participants to the current NewCallService.CALL_ID and
                // names the logged-in user as the one adding them.
                data.put("call_id", NewCallService.CALL_ID);
                data.put("participants", participant);
                data.put("user_id", AppSocket.loginUserID);
                // The acknowledgement callback does nothing, so the local list below is updated at
                // once, without waiting for the server's reply.
                mSocket.emit("add_call_users", data, new Ack() {
                    @Override
                    public void call(Object... args) {
                    }
                });
                addPartcipantList(participant,true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }else{
            showToast(getString(R.string.Check_network_connection));
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so the finish call in case 1 runs there.
     */
    Handler newUiHanlder = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    finish();
                    break;
                case 10:
                    getSocket();
                    break;
            }
        }
    };

    /**
     * Turns each entry of the participants object into a Contact from the local users table,
     * copies the call flags onto it, and appends it to NewCallService.partcipantList. It then
     * tells the participant list (message 1) and the caller view (MAXIMIZE) to refresh, and closes
     * this screen.
     */
    private void addPartcipantList(JSONObject participants,boolean fromServiceUpdate) {
        if(usersTable == null){
            usersTable = UsersTable.getInstance(this);
        }
        if(participants != null) {
            Iterator<String> keys = participants.keys();
            while(keys.hasNext()) {
                String key = keys.next();
                JSONObject data = participants.optJSONObject(key);
                if(data != null){
                    String userId = data.optString("user_id");
                    Contact participant = usersTable.getProfile(userId);
                    // optInt returns 0 for a missing key, so any absent flag becomes false, and a
                    // missing status becomes 0.
                    participant.setVideoAdded(data.optInt("video_active") == 1);
                    participant.setAudioAdded(data.optInt("audio_active") == 1);
                    participant.setIsHost(data.optInt("is_host") == 1);
                    participant.setCallStatus(data.optInt("status"));
                    participant.setVideoisMuted(data.optInt("video_muted") == 1);
                    participant.setAudioisMuted(data.optInt("audio_muted") == 1);
                    participant.setScreenShareActive(data.optInt("screen_share_active") == 1);
                    participant.setJointlyCodeActive(data.optInt("jointly_code_active") == 1);
                    participant.setScreenControlActive(data.optInt("control_screen") == 1);
                    NewCallService.partcipantList.add(participant);
                }
            }
        }
        // Both notifications are sent after the shared list has been filled, so their handlers see
        // the new participants.
        if(HandlerHolder.callpartcipantlist!=null){
            HandlerHolder.callpartcipantlist.obtainMessage(1).sendToTarget();
        }
        if(HandlerHolder.callerView!=null){
            HandlerHolder.callerView.obtainMessage(Values.VideoCall.MAXIMIZE).sendToTarget();
        }
        // finish is reached even when participants is null, so the picker always closes after the
        // notifications are sent.
        finish();
    }
}
