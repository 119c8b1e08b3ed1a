/*
 * Lets the user pick members of one group and start a group audio or video call with them over the
 * socket connection. onCreate applies the stored theme, registers a closing handler and reads the
 * call type and group id from the intent. It then loads the group's members on a background thread
 * into a list in which every member starts selected. Select-all and the video row change that
 * selection and the call mode, and two counters keep the select-all box in step with changes to
 * single members. Pressing Done sends an "initiate_call" event with a participants map keyed by
 * user id, and a successful acknowledgement starts NewCallerPreview and closes the screen.
 */
package com.torviro.troopim.NewCall;

import android.content.Context;
import android.content.Intent;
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
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Acts as the click listener for the back button, the Done button, the video-mode row and the
 * select-all row.
 */
public class GroupCallList extends AppBaseCompactActivity implements View.OnClickListener {

    /**
     * Private preference store. Its "theme" int picks the dark theme for 1 and the light theme for
     * any other value. Its "theme_selected" and "theme_default" flags decide whether a system
     * night-mode change rebuilds the screen.
     */
    SharedPreferences sharedPreferences;
    LinearLayout selected_list_view, buttons, llNoViews, llCallModeVideo;

    RecyclerView contactsList;
    ImageButton scrollUp, actionBack;
    TextView noData;
    EditText searchContact;
    ImageView clear_the_text, add_the_user;

    TextView actionNext;

    ConversationTable conversationTable;
    CheckBox cbAllSelect, cbPrefMode;
    TextView tvSelectAll;
    RelativeLayout rlselectAll;
    UsersAdapter usersAdapter;

    RelativeLayout searchPannel;
    String groupid;

    /**
     * Filled on a worker thread in getTheList, then trimmed on the UI thread. The same list
     * reference is passed to UsersAdapter and later re-flagged by updateTheList before
     * notifyDataSetChanged.
     */
    List<Contact> newUserList = new ArrayList<>();
    boolean isHost = false;
    /**
     * Taken once in onCreate from the application object. moveToNextAction refuses to start a call
     * unless it is non-null and connected.
     */
    Socket mSocket = null;
    /**
     * Stays audio until handleIntent overrides it from the "call_type" extra, which gives 0 when
     * extras exist but that key is absent. moveToNextAction then replaces it with the checkbox
     * choice before passing it on.
     */
    int callType = Values.NewCallTypes.AUDIO_CALL;

    WorkspaceTable workspaceTable;
    UsersTable usersTable;

    /**
     * Filled from the signed-in user's profile in getTheList and used only for the host's own
     * participant entry. Both stay empty if that lookup throws.
     */
    String loginName = "", loginAvatar = "";
    PermissionTable permissionTable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be applied before setContentView so the inflated views pick up its
        // attributes.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        switch (sharedPreferences.getInt("theme", 0)) {
            case 1:
                setTheme(R.style.DarkTheme);
                break;
            default:
                setTheme(R.style.LightTheme);
                break;
        }
        setContentView(R.layout.activity_create_group_pic_contacts);

        // After inflation, the app-wide AppCompat night mode is forced to match the same
        // preference, so resources resolve consistently with the chosen theme.
        switch (sharedPreferences.getInt("theme", 0)) {
            case 1:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }

        AppSocket appSocket = (AppSocket) GroupCallList.this.getApplication();
        if (appSocket != null)
            mSocket = appSocket.getSocketOn();

        // Publishes this screen's handler in a shared holder, so other code can close the screen
        // by sending message 1. onDestroy withdraws it.
        HandlerHolder.callpartcipantAddlist = newUiHanlder;

        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(GroupCallList.this);
        if (permissionTable == null)
            permissionTable = PermissionTable.getInstance(GroupCallList.this);

        if (workspaceTable == null)
            workspaceTable = WorkspaceTable.getInstance(GroupCallList.this);

        if (usersTable == null)
            usersTable = UsersTable.getInstance(GroupCallList.this);

        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        // handleIntent must run before initViews, because initViews starts the background load
        // that reads groupid.
        handleIntent();
        initViews();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean IS_SELECTED = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDefault = sharedPreferences.getBoolean("theme_default", false);
            // A system day/night switch rebuilds the activity only when no theme was picked
            // explicitly or the default was chosen. A uiMode combining the night flag with any
            // type other than normal matches neither case and is ignored.
            if (!IS_SELECTED || isDefault) {
                // uiMode here is the full value (night flag combined with the normal UI type)
                switch (newConfig.uiMode) {
                    case Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL:
                        recreate();
                        break;
                    case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL:
                        recreate();
                        break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the shared slot only if it still points at this instance's handler, so a handler
        // registered by another GroupCallList instance is not wiped.
        if (HandlerHolder.callpartcipantAddlist == newUiHanlder)
            HandlerHolder.callpartcipantAddlist = null;
        super.onDestroy();
    }

    /**
     * Built in a field initializer while the activity is constructed on the main thread, so it is
     * bound to the main looper and finish() runs there. Only message 1 has an effect.
     */
    Handler newUiHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {

                case 1:
                    finish();
                    break;
            }
        }
    };

    private void handleIntent() {
        if (getIntent().getExtras() != null) {
            callType = getIntent().getIntExtra("call_type", 0);
            groupid = getIntent().getStringExtra("group_id");
        }
    }

    private void initViews() {

        selected_list_view = (LinearLayout) findViewById(R.id.selected_list_view);
        selected_list_view.setVisibility(View.GONE);

        // The video-mode row is the only way to flip cbPrefMode, whose own clicks are disabled
        // below.
        llCallModeVideo = (LinearLayout) findViewById(R.id.llCallModeVideo);
        llCallModeVideo.setVisibility(View.VISIBLE);

        llCallModeVideo.setOnClickListener(this);

        actionNext = (TextView) findViewById(R.id.actionNext);
        actionBack = (ImageButton) findViewById(R.id.actionBack);
        actionNext.setOnClickListener(this);
        actionBack.setOnClickListener(this);
        actionNext.setText(getString(R.string.Done));

        rlselectAll = (RelativeLayout) findViewById(R.id.rlselectAll);
        cbAllSelect = (CheckBox) findViewById(R.id.cbAllSelect);
        tvSelectAll = (TextView) findViewById(R.id.tvSelectAll);

        rlselectAll.setOnClickListener(this);
        rlselectAll.setVisibility(View.VISIBLE);
        // Starts checked because getTheList marks every loaded member selected.
        cbAllSelect.setChecked(true);

        buttons = (LinearLayout) findViewById(R.id.buttons);
        llNoViews = (LinearLayout) findViewById(R.id.llNoViews);

        searchPannel = (RelativeLayout) findViewById(R.id.searchPannel);

        searchContact = (EditText) findViewById(R.id.searchContact);
        clear_the_text = (ImageView) findViewById(R.id.clear_the_text);
        add_the_user = (ImageView) findViewById(R.id.add_the_user);

        contactsList = (RecyclerView) findViewById(R.id.contactsList);
        scrollUp = (ImageButton) findViewById(R.id.scrollUp);
        noData = (TextView) findViewById(R.id.noData);

        contactsList.setLayoutManager(new LinearLayoutManager(GroupCallList.this, RecyclerView.VERTICAL, false));

        cbPrefMode = findViewById(R.id.cbPrefMode);
        // The checkbox ignores direct taps, so every toggle passes through onClick's
        // llCallModeVideo branch and its video-availability check.
        cbPrefMode.setClickable(false);
        cbPrefMode.setFocusableInTouchMode(false);

        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Typing before the load finishes does nothing, since usersAdapter is still null
                // then.
                if (usersAdapter != null) {
                    usersAdapter.search(charSequence.toString());
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // The progress indicator shown here is dismissed at the end of getTheList, whether or not
        // the load throws.
        Helper.getInstance().openProgressWithoutText(GroupCallList.this);


        // Database queries run off the main thread. Every view change made with their results is
        // posted back to the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                getTheList();
            }
        }).start();

    }

    private void getTheList() {

        try {
            Contact profile = conversationTable.getProfile(AppSocket.loginUserID);
            loginName = profile.getName();
            loginAvatar = profile.getUserPic();

            permissionTable.newHavingCondition(AppSocket.loginUserID);
            permissionTable.getThePermissionStatus(2, AppSocket.loginUserID, 1);

            // addAll appends, so this load relies on running once per activity instance.
            newUserList.addAll(usersTable.getGroup_Members(groupid, AppSocket.loginUserID));

            if (newUserList != null && newUserList.size() > 0) {
                // Both counters start at the loaded count, meaning everyone is selected. This
                // matches the select-all box being checked in initViews.
                totalSelected = newUserList.size();
                totalUnselected = totalSelected;
                for (int i = 0; i < newUserList.size(); i++) {
                    newUserList.get(i).setSelected(true);
                }

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {


                        // Drops the first entry whose id equals the signed-in user, so callers
                        // cannot invite themselves. This is done on the UI thread before the
                        // adapter is created or notified.
                        for (int i = 0; i < newUserList.size(); i++) {
                            if (newUserList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                                newUserList.remove(i);
                                break;
                            }
                        }

                        if (usersAdapter == null) {
                            // The adapter is created once, taking the permission check's result as
                            // its isFullAccess flag. Any later run only notifies it.
                            boolean isFullAccess = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                            usersAdapter = new UsersAdapter(newUserList, true, true, isFullAccess, AppSocket.loginUserID);
                            contactsList.setAdapter(usersAdapter);
                        } else {
                            if (usersAdapter != null)
                                usersAdapter.notifyDataSetChanged();
                        }

                        contactsList.setVisibility(View.VISIBLE);
                        searchContact.setVisibility(View.VISIBLE);

                    }
                });
            } else {
                // For an empty group, the search field and list are hidden through post, so the
                // view change still happens on the UI thread.
                contactsList.post(new Runnable() {
                    @Override
                    public void run() {
                        searchContact.setVisibility(View.GONE);
                        contactsList.setVisibility(View.GONE);
                    }
                });
            }
        } catch (Exception e) {
            Helper.getInstance().closeProgressWithoutText(GroupCallList.this);
            e.printStackTrace();
        }
        // Reached after both a normal load and a caught exception.
        Helper.getInstance().closeProgressWithoutText(GroupCallList.this);
    }

    @Override
    public void onBackPressed() {

        // Before the normal back handling, at most one of three full-screen call screens is sent
        // message 101. They are checked in order: conference, then call preview, then in-call
        // view. The conference case also needs no preview mode active and CattleCallService
        // running. super always runs afterwards, so this screen closes in every case.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview
                && HandlerHolder.videoConferenceHandler != null
                && Helper.getInstance().isMyServiceRunning(CattleCallService.class, GroupCallList.this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }

        super.onBackPressed();

    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
            case R.id.actionNext:
                doAction();
                break;

            case R.id.llCallModeVideo:
                // When video calls are disabled app-wide, the tap only shows a toast and the mode
                // stays as it was.
                if (!AppSocket.isVideoCallEnabled) {
                    showToast(getString(R.string.videocall_feature_not_available));
                    return;
                }
                if (cbPrefMode.isChecked()) {
                    cbPrefMode.setChecked(false);
                } else {
                    cbPrefMode.setChecked(true);
                }
                break;
            case R.id.rlselectAll:

                // Flips the whole selection. The label always names the action the next tap will
                // perform.
                if (cbAllSelect.isChecked()) {
                    cbAllSelect.setChecked(false);
                    tvSelectAll.setText(getString(R.string.Select_all));
                    updateTheList(false);
                } else {
                    updateTheList(true);
                    cbAllSelect.setChecked(true);
                    tvSelectAll.setText(getString(R.string.Deselect_All));
                }

                break;
        }
    }

    /**
     * totalSelected holds the full member count. totalUnselected, despite its name, tracks how
     * many members are currently selected. The add and remove handlers raise and lower it, and the
     * select-all box is checked exactly when the two are equal.
     */
    int totalSelected = 0, totalUnselected = 0;

    /**
     * Example with 5 members: deselecting sets every flag false and totalUnselected to 0 while
     * totalSelected stays 5. Selecting sets both counters back to 5.
     */
    private void updateTheList(boolean isTrue) {
        if (newUserList != null && newUserList.size() > 0) {
            for (int i = 0; i < newUserList.size(); i++) {

                newUserList.get(i).setSelected(isTrue);
            }
        }
        if (!isTrue) {
            totalUnselected = 0;
        } else {
            totalSelected = newUserList.size();
            totalUnselected = newUserList.size();
        }

        // Called from onClick on the UI thread, where runOnUiThread runs the notify immediately.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (usersAdapter != null)
                    usersAdapter.notifyDataSetChanged();
            }
        });

    }

    public void doAction() {

        try {

            // If the list has not loaded or the group was empty, usersAdapter is null. The
            // resulting exception is caught and printed, and no toast is shown.
            ArrayList<Contact> usersAsParcelable = usersAdapter.getSelectedUsersAsParcelable();


            // A call is attempted only with at least one selected contact and network
            // connectivity. Each failed condition gets its own toast.
            if (usersAsParcelable != null && usersAsParcelable.size() > 0) {
                if (Helper.getConnectivityStatus(GroupCallList.this)) {

                    moveToNextAction(usersAsParcelable);
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            } else {
                showToast(getString(R.string.Select_at_least_one_user));
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showToast(final String message) {
        // Posting to the UI thread lets this be called from the socket acknowledgement callback
        // and other background threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(GroupCallList.this, message);
            }
        });
    }

    private void moveToNextAction(ArrayList<Contact> usersAsParcelable) {
        // With no socket, or a disconnected one, only a network toast is shown and nothing is
        // sent.
        if (mSocket != null && mSocket.connected()) {
            try {
                JSONObject obj = new JSONObject();
                JSONObject objUserParticipant = new JSONObject();

                // The video choice is read once and used for every participant entry, for
                // call_type and for callType.
                boolean isVideocall = cbPrefMode.isChecked();


                if (usersAsParcelable != null && usersAsParcelable.size() > 0) {
                    for (int i = 0; i < usersAsParcelable.size(); i++) {
                        // a failing participant stops the list, but the call is still initiated
                        try {
                            JSONObject objCurrentParticipant = new JSONObject();
                            // Invited users get is_host 0 and status 0 with every media flag off,
                            // except video_active and audio_active. Those follow the checkbox and
                            // the global audio setting.
                            objCurrentParticipant.put("video_active", isVideocall ? 1 : 0);
                            objCurrentParticipant.put("audio_active", AppSocket.isAudioCallEnabled ? 1 : 0);
                            objCurrentParticipant.put("is_host", 0);
                            objCurrentParticipant.put("user_id", usersAsParcelable.get(i).getUserId());
                            objCurrentParticipant.put("status", 0);
                            objCurrentParticipant.put("video_muted", 0);
                            objCurrentParticipant.put("audio_muted", 0);
                            objCurrentParticipant.put("screen_share_active", 0);
                            objCurrentParticipant.put("jointly_code_active", 0);
                            objCurrentParticipant.put("control_screen", 0);

                            JSONObject userProfile = new JSONObject();
                            userProfile.put("name", usersAsParcelable.get(i).getName());
                            userProfile.put("avatar", usersAsParcelable.get(i).getUserPic());


                            objCurrentParticipant.put("user_profile_data", userProfile);
                            // Entries are keyed by user id, so duplicate ids collapse into the
                            // last entry written.
                            objUserParticipant.put(usersAsParcelable.get(i).getUserId(), objCurrentParticipant);
                        } catch (Exception e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }

                // callType follows the video choice, matching the call_type sent below.
                callType = isVideocall ? Values.NewCallTypes.VIDEO_CALL : Values.NewCallTypes.AUDIO_CALL;

                // The host entry has the same shape as an invited one, but with is_host 1, status
                // 1 and the signed-in user's name and avatar.
                JSONObject mObjUserPart = new JSONObject();
                mObjUserPart.put("video_active", isVideocall ? 1 : 0);
                mObjUserPart.put("audio_active", AppSocket.isAudioCallEnabled ? 1 : 0);
                mObjUserPart.put("is_host", 1);
                mObjUserPart.put("user_id", AppSocket.loginUserID);
                mObjUserPart.put("status", 1);
                mObjUserPart.put("video_muted", 0);
                mObjUserPart.put("audio_muted", 0);
                mObjUserPart.put("screen_share_active", 0);
                mObjUserPart.put("jointly_code_active", 0);
                mObjUserPart.put("control_screen", 0);

                JSONObject userProfile = new JSONObject();
                userProfile.put("name", loginName);
                userProfile.put("avatar", loginAvatar);

                mObjUserPart.put("user_profile_data", userProfile);

                // Put last, so it replaces any invited entry carrying the signed-in user's id.
                objUserParticipant.put(AppSocket.loginUserID, mObjUserPart);

                obj.put("user_id", AppSocket.loginUserID);
                obj.put("call_type", isVideocall ? 2 : 3);
                obj.put("participants", objUserParticipant);
                // If groupid is null, org.json's put leaves the group_id key out of the request.
                obj.put("group_id", groupid);

                // The acknowledgement callback reads this reference, so the participants string it
                // forwards includes the host entry.
                JSONObject finalObjUserParticipant = objUserParticipant;
                mSocket.emit("initiate_call", obj, new Ack() {
                    @Override
                    public void call(Object... args) {
                        if (args != null && args.length > 0) {
                            // The first acknowledgement argument carries an error text. Anything
                            // other than null or the literal "null" is shown as a toast and ends
                            // the handling.
                            if (args[0] != null && !args[0].equals("null")) {
                                showToast((String) args[0]);
                                return;
                            }

                            // The second argument is the created call. Its call_id, caller_id and
                            // time are forwarded unchanged, with optString giving an empty string
                            // for a missing key.
                            if (args.length > 1 && args[1] != null && !args[1].equals("null")) {
                                JSONObject obj = (JSONObject) args[1];
                                if (obj != null) {

                                    // If a call preview is already active, nothing is started and
                                    // this screen stays open.
                                    if (!Helper.iscallPreview) {

                                        Helper.getInstance().stopMusicPlayer(getApplicationContext());

                                        // NewCallerPreview is started as a service and marked as
                                        // an outgoing group call with this user as both user and
                                        // initiator. The screen then finishes.
                                        Intent startCallerPreview = new Intent(getApplicationContext(), NewCallerPreview.class);
                                        startCallerPreview.putExtra("user_id", AppSocket.loginUserID);
                                        startCallerPreview.putExtra("initiator_id", AppSocket.loginUserID);
                                        startCallerPreview.putExtra("call_type", callType);
                                        startCallerPreview.putExtra("isAmCalling", true);
                                        startCallerPreview.putExtra("participants", finalObjUserParticipant.toString());
                                        startCallerPreview.putExtra("call_id", obj.optString("call_id"));
                                        startCallerPreview.putExtra("caller_id", obj.optString("caller_id"));
                                        startCallerPreview.putExtra("time", obj.optString("time"));
                                        startCallerPreview.putExtra("is_group", true);
                                        startService(startCallerPreview);
                                        finish();


                                    }
                                }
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
    }

    public void addMemberintoList(Contact user) {
        // Example with totalSelected 4: after one deselection the counter is 3. This call raises
        // it back to 4, which matches, so the box is checked again with the "Deselect All" label.
        totalUnselected++;
        if (totalUnselected == totalSelected) {
            if (!cbAllSelect.isChecked()) {
                cbAllSelect.setChecked(true);
                tvSelectAll.setText(getString(R.string.Deselect_All));
            }
        } else {
            if (cbAllSelect.isChecked()) {
                cbAllSelect.setChecked(false);
                tvSelectAll.setText(getString(R.string.Select_all));
            }
        }
    }

    public void removeMemberintoList(Contact user) {
        // Example with totalSelected 4 and all selected: lowering the counter from 4 to 3 breaks
        // the match, so the box is unchecked and the label reads "Select all".
        totalUnselected--;
        if (totalUnselected == totalSelected) {
            if (!cbAllSelect.isChecked()) {
                cbAllSelect.setChecked(true);
                tvSelectAll.setText(getString(R.string.Deselect_All));
            }
        } else {
            if (cbAllSelect.isChecked()) {
                cbAllSelect.setChecked(false);
                tvSelectAll.setText(getString(R.string.Select_all));
            }
        }

    }
}
