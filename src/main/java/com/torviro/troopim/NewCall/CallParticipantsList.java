/*
 * Shows the people in the current call and, for a host, the queue of people asking to join, and
 * lets a host act on each one. The participant and waiting lists come from NewCallService, and
 * rows are drawn by two RecyclerView adapters. Call events arrive as Messages on newUiHanlder,
 * which onCreate registers in HandlerHolder.callpartcipantlist and onDestroy clears. Each event
 * edits Contact objects in participantList and redraws the rows. Row taps come back through
 * uiHanlder (options sheet, retry) and newhandler (join permission). Each resulting action emits a
 * socket event and changes the local lists at once, without waiting for a reply.
 */
package com.torviro.troopim.NewCall;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.Adapter.ParticipantListAdapater;
import com.torviro.troopim.NewCall.Adapter.WaitingListAdapter;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The same instance is the click listener for the back button, the clear-search icon and the Add
 * Members action, all dispatched in onClick.
 */
public class CallParticipantsList extends AppBaseCompactActivity implements View.OnClickListener {
    SharedPreferences sharedPreferences;
    ImageButton actionBack;
    TextView actionLable,actionNext;
    /**
     * Screen height in pixels minus two action bar heights, computed by getDeviceHeight before the
     * views are built. Half of it caps the waiting panel.
     */
    int deviceHeight = 0;
    ConstraintLayout llWaitingtoJoin;
    LinearLayout llParticipantList;
    RecyclerView rvWaitingList, rvParticipantList;
    /**
     * After getBundleData this is the same object as NewCallService.partcipantList, not a copy, so
     * edits made here are seen through the service's field too. Without launch extras it stays the
     * empty list created here. Its ArrayList type is what lets onClick pass it as a parcelable
     * extra.
     */
    ArrayList<Contact> participantList = new ArrayList<>();
    /**
     * A second list, only written by emitAcceptTheJoinCall, which appends an accepted user when
     * that user is not already in it.
     */
    List<Contact> particpantList = new ArrayList<>();
    LinearLayoutManager waitingLayoutManager, participantLayoutManager;
    /**
     * Whether the logged-in user is a host. It is static, so it is shared by every instance and
     * keeps its last value between launches. It is set from the user's own row in getBundleData
     * and onNewIntent, and from HOST_UPDATE and USER_VIDEO_STATUS_UPDATE messages. It gates the
     * options sheet and the waiting panel.
     */
    public static boolean isHost = false;
    WaitingListAdapter waitingListAdapter;
    ParticipantListAdapater participantListAdapater;
    /**
     * Taken from the application in onCreate, falling back to getSocket. The emit methods either
     * test it for null or are only reached after showOptions has checked that it is connected.
     */
    Socket mSocket = null;
    ConversationTable conversationTable;
    PermissionTable permissionTable;
    UsersTable usersTable;
    EditText searchContact;
    ImageView clear_the_text;
    /**
     * Built while the activity is constructed, so this handler runs on the main looper. Other
     * components reach it through HandlerHolder.callpartcipantlist, and each case edits
     * participantList and then posts a redraw.
     */
    Handler newUiHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Shared by the cases that read their payload as a JSONObject. Other cases declare
            // their own local.
            JSONObject obj;
            // While a search is typed the call's own list holds only what it found: a join, leave or status change is
            // written to the whole list (the search's starting list with who joined since), which the search starts from again.
            String typed = searchContact == null ? "" : searchContact.getText().toString();
            // Only the four events that can add, drop or change rows take the search detour. Other
            // events, such as mute changes, update the filtered rows in place, and these are the
            // same Contact objects as in the full list.
            boolean searched = typed.length() > 0 && participantListAdapater != null && (msg.what == Values.VideoCall.CALL_NEW_PARTICIPANT || msg.what == Values.VideoCall.CALL_REMOVE_USER || msg.what == Values.VideoCall.USER_STATUS_UPDATE || msg.what == Values.VideoCall.CALL_LEAVE_USER);
            if (searched) {
                // Snapshot of the filtered rows taken before search("") refills the list. Any
                // snapshot row that is then missing is appended, so a person added while filtering
                // is not lost before the switch runs.
                ArrayList<Contact> found = new ArrayList<>(participantList);
                participantListAdapater.search("");
                for (Contact contact : found) {
                    if (!participantList.contains(contact)) {
                        participantList.add(contact);
                    }
                }
            }
            switch (msg.what) {
                // Message 1 closes the screen without touching the lists.
                case 1:
                    finish();
                    break;
                // Message 10 asks for the socket again, for example after it was null in onCreate.
                case 10:
                    getSocket();
                    break;
                // If the payload is about the logged-in user, isHost is re-read from is_host. An
                // absent key gives optInt's default of 0, so the role becomes non-host. Any open
                // options sheet is dismissed because it was built for the old role. Then only the
                // first row with that user_id gets video_active: 1 becomes true, any other value
                // false.
                case Values.VideoCall.USER_VIDEO_STATUS_UPDATE:
                    obj = (JSONObject) msg.obj;
                    if (obj != null) {
                        if (obj.optString("user_id").equals(AppSocket.loginUserID)) {
                            isHost = (obj.optInt("is_host") == 1) ? true : false;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        if (participantList != null && participantList.size() > 0) {
                            for (int i = 0; i < participantList.size(); i++) {
                                if (participantList.get(i).getUserId().equals(obj.optString("user_id"))) {
                                    participantList.get(i).setVideoAdded((obj.optInt("video_active") == 1) ? true : false);
                                    // Copied into a final local so the Runnable can use it. Only
                                    // that row is redrawn, with the Contact passed as the change
                                    // payload.
                                    int position = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (participantListAdapater != null) {
                                                participantListAdapater.notifyItemChanged(position, participantList.get(position));
                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                        }

                    }
                    break;
                // The redraw runs only while participantList is non-empty. addPartcipantList does
                // not read the payload; it only makes sure usersTable exists and redraws the rows
                // already held.
                case Values.VideoCall.CALL_NEW_PARTICIPANT:
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (participantList != null && participantList.size() > 0) {
                                JSONObject obj = (JSONObject) msg.obj;
                                addPartcipantList(obj);
                            }
                        }
                    });
                    break;
                // The host removed someone. removeTheUser with true deletes that row, or closes
                // this screen when the removed user is the logged-in user.
                case Values.VideoCall.CALL_REMOVE_USER:
                    obj = (JSONObject) msg.obj;
                    if (obj != null) {
                        removeTheUser(obj, true);
                    }
                    break;
                // Only a host sees the panel. The waiting adapter was given
                // NewCallService.waitingList itself, so redrawing is enough to show whatever that
                // list now holds.
                case Values.VideoCall.REQUEST_JOIN_CALL:
                    if (isHost) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if ((llWaitingtoJoin != null) && (llWaitingtoJoin.getVisibility() != View.VISIBLE)) {
                                    llWaitingtoJoin.setVisibility(View.VISIBLE);
                                }
                                if (waitingListAdapter != null) {
                                    waitingListAdapter.notifyDataSetChanged();
                                }
                                if (participantListAdapater != null) {
                                    participantListAdapater.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    break;
                // A permission answer only changes the waiting queue, so only that adapter is
                // redrawn, and only for a host.
                case Values.VideoCall.JOIN_CALL_PERMISSION:
                    if (isHost) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (waitingListAdapter != null) {
                                    waitingListAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                    }
                    break;
                // Sets the first matching row's status to the payload's status. Every row is
                // redrawn, even when no row matched or the payload was null.
                case Values.VideoCall.USER_STATUS_UPDATE:
                    JSONObject statusUpdate = (JSONObject) msg.obj;
                    if (participantList != null && participantList.size() > 0 && statusUpdate != null) {
                        for (int i = 0; i < participantList.size(); i++) {
                            if (participantList.get(i).getUserId().equals(statusUpdate.optString("user_id"))) {
                                participantList.get(i).setCallStatus(statusUpdate.optInt("status"));
                                break;
                            }
                        }
                    }
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (participantListAdapater != null) {
                                participantListAdapater.notifyDataSetChanged();
                            }
                        }
                    });
                    break;

                // Same flow as the video status case, but the matching row gets the host flag
                // instead of the video flag. Example: is_host 1 for user "u5" sets u5's row to
                // host and redraws position i only.
                case Values.VideoCall.HOST_UPDATE:
                    JSONObject hostUpdate = (JSONObject) msg.obj;
                    if (hostUpdate != null) {
                        if (hostUpdate.optString("user_id").equals(AppSocket.loginUserID)) {
                            isHost = (hostUpdate.optInt("is_host") == 1) ? true : false;
                            if (dialog != null && dialog.isShowing()) {
                                dialog.dismiss();
                            }
                        }
                        if (participantList != null && participantList.size() > 0) {
                            for (int i = 0; i < participantList.size(); i++) {
                                if (participantList.get(i).getUserId().equals(hostUpdate.optString("user_id"))) {
                                    participantList.get(i).setIsHost((hostUpdate.optInt("is_host") == 1) ? true : false);
                                    int position = i;
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (participantListAdapater != null) {
                                                participantListAdapater.notifyItemChanged(position, participantList.get(position));
                                            }
                                        }
                                    });
                                    break;
                                }
                            }
                        }

                    }
                    break;
                // Host-forced mutes always set the flag to true. In hostMutedVideoOrAudio 1 means
                // video and 0 means audio.
                case Values.VideoCall.HOST_MUTE_VIDEO:
                    JSONObject hostMutedVideo = (JSONObject) msg.obj;
                    if (hostMutedVideo != null) {
                        hostMutedVideoOrAudio(1, hostMutedVideo);
                    }
                    break;
                case Values.VideoCall.HOST_MUTE_AUDIO:
                    JSONObject hostMutedAudio = (JSONObject) msg.obj;
                    if (hostMutedAudio != null) {
                        hostMutedVideoOrAudio(0, hostMutedAudio);
                    }
                    break;
                // Leaving keeps the row: removeTheUser with false clears the host flag and sets
                // status 4. showOptions then offers remove and retry for that row, since 4 is
                // above 1.
                case Values.VideoCall.CALL_LEAVE_USER:
                    JSONObject leftUser = (JSONObject) msg.obj;
                    if (leftUser != null) {
                        removeTheUser(leftUser, false);
                    }
                    break;
                // Self mutes copy the payload's flag, which can mute or unmute. In
                // updateTheListUpdateMuteAudioVideo 0 means audio and 1 means video.
                case Values.VideoCall.MUTE_AUDIO:
                    JSONObject audioMute = (JSONObject) msg.obj;
                    if (audioMute != null) {
                        updateTheListUpdateMuteAudioVideo(0, audioMute);
                    }
                    break;
                case Values.VideoCall.MUTE_VIDEO:
                    JSONObject videoMute = (JSONObject) msg.obj;
                    if (videoMute != null) {
                        updateTheListUpdateMuteAudioVideo(1, videoMute);
                    }
                    break;
            }
            // The updated full list becomes the adapter's source and the typed text is applied
            // again. The filter then shows the new state, including a newcomer who matches the
            // text.
            if (searched) {
                participantListAdapater.setTheOriginalList(participantList);
                participantListAdapater.search(typed);
            }
        }
    };
    /**
     * Compares by user_id, and a match with the logged-in user finishes the activity instead of
     * editing the list. Otherwise only the first matching row changes. With isCallRemove true it
     * is removed; with false it is kept as a former participant (not host, status 4). A redraw is
     * posted in every case, including the finishing one.
     */
    private void removeTheUser(JSONObject obj, boolean isCallRemove) {
        if (obj.optString("user_id").equals(AppSocket.loginUserID)) {
            finish();
        }else {
            if (participantList != null && participantList.size() > 0) {
                for (int i = 0; i < participantList.size(); i++) {
                    if (participantList.get(i).getUserId().equals(obj.optString("user_id"))) {
                        if (isCallRemove) {
                            participantList.remove(i);
                            break;
                        }else {
                            participantList.get(i).setIsHost(false);
                            participantList.get(i).setCallStatus(4);
                        }
                        break;
                    }
                }
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (participantListAdapater != null) {
                    participantListAdapater.notifyDataSetChanged();
                }
            }
        });


    }

    /**
     * Fetches the UsersTable singleton lazily and redraws the participant rows. The JSON argument
     * is not read.
     */
    private void addPartcipantList(JSONObject obj) {
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(this);
        }
        if (participantListAdapater != null) {
            participantListAdapater.notifyDataSetChanged();
        }
    }


    /**
     * Type 0 reads audio_muted and type 1 reads video_muted, and any non-zero value counts as
     * muted. Example: {"user_id":"u7","audio_muted":2} with type 0 marks u7 audio-muted. A payload
     * without the key reads 0 and unmutes. Only the first matching row is changed and redrawn.
     */
    private void updateTheListUpdateMuteAudioVideo(int type, JSONObject obj) {
        if (participantList != null && participantList.size() > 0) {
            for (int i = 0; i < participantList.size(); i++) {
                if (participantList.get(i).getUserId().equals(obj.optString("user_id"))) {
                    if (type == 0) {
                        participantList.get(i).setAudioisMuted((obj.optInt("audio_muted") == 0) ? false : true);
                    } else if (type == 1) {
                        participantList.get(i).setVideoisMuted((obj.optInt("video_muted") == 0) ? false : true);
                    }
                    participantList.set(i, participantList.get(i));
                    int position = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (participantListAdapater != null) {
                                participantListAdapater.notifyItemChanged(position, participantList.get(position));
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Unlike updateTheListUpdateMuteAudioVideo, this never unmutes: the flag is set to true
     * whatever the payload holds. Only the first row with the payload's user_id is touched.
     */
    private void hostMutedVideoOrAudio(int type, JSONObject obj) {
        if (participantList != null && participantList.size() > 0) {
            for (int i = 0; i < participantList.size(); i++) {
                if (participantList.get(i).getUserId().equals(obj.optString("user_id"))) {
                    if (type == 0) {
                        participantList.get(i).setAudioisMuted(true);
                    } else if (type == 1) {
                        participantList.get(i).setVideoisMuted(true);
                    }
                    participantList.set(i, participantList.get(i));
                    int position = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (participantListAdapater != null) {
                                participantListAdapater.notifyItemChanged(position, participantList.get(position));
                            }
                        }
                    });
                    break;
                }
            }
        }
    }


    /**
     * Passed to WaitingListAdapter. Its what value, 0 or 1, is forwarded unchanged as the
     * permission value, and obj must be the waiting user's id as a String. Any other what value is
     * ignored.
     */
    Handler newhandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 0:
                    emitAcceptTheJoinCall((String) message.obj, 0);
                    break;
                case 1:
                    emitAcceptTheJoinCall((String) message.obj, 1);
                    break;
            }
        }
    };
    /**
     * Passed to ParticipantListAdapater. what 1 carries a Contact and opens the host options sheet
     * for it; what 142 carries a Contact to ring again. Other values are ignored.
     */
    Handler uiHanlder = new Handler() {
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            switch (message.what) {
                case 1:
                    Contact contact = (Contact) message.obj;
                    if (contact != null) {
                        showOptions(contact);
                    }
                    break;
                case 142:
                    emitRetryCall((Contact) message.obj);
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be applied before setContentView so the inflated layout uses it. The same
        // "theme" preference value, 1 for dark, also sets the app-wide night mode.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.call_participantlist_layout);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Makes this instance the receiver of call events. onDestroy clears the slot only if it
        // still points here.
        HandlerHolder.callpartcipantlist = newUiHanlder;
        AppSocket application = (AppSocket) getApplication();
        if (application != null) {
            mSocket = application.getSocketOn();
        }
        // getSocket may also return null. Emit paths then show a network toast or are blocked by
        // showOptions' connected check.
        if (mSocket == null) {
            getSocket();
        }
        // Order matters: intializeViews reads deviceHeight for the panel cap and participantList
        // for the adapter, so both must be set first.
        getDeviceHeight();
        getBundleData();
        intializeViews();
    }

    /**
     * Runs when the activity is brought back with a new Intent. It re-reads the service's list and
     * the user's own host flag and redraws both lists, but only when the Intent has extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.getExtras() != null) {
            participantList = NewCallService.partcipantList;
            if (participantList != null && participantList.size() > 0) {
                for (int i = 0; i < participantList.size(); i++) {
                    if (participantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        isHost = participantList.get(i).getIsHost();
                        break;
                    }
                }
            }
            if (participantListAdapater != null) {
                participantListAdapater.notifyDataSetChanged();
            }
            if (waitingListAdapter != null) {
                waitingListAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Chooses a source in order. AppSocket.mSocket is used when the main activity handler is
     * registered. Otherwise the background service's socket is used: the Oreo service on API 26
     * and above, SocketService below. An existing socket that is not connected is told to connect.
     * Exceptions are only printed, and the result may be null or the value mSocket already held.
     */
    private Socket getSocket() {
        try {
            if (HandlerHolder.mainActivityUiHandler != null && AppSocket.mSocket != null) {
                    mSocket = AppSocket.mSocket;
            } else if (HandlerHolder.backgroundservice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mSocket = BackgroundServiceForOreo.getSocketon();
                } else {
                    mSocket = SocketService.getSocketOn();
                }
            }
            if (mSocket != null && !mSocket.connected()) {
                mSocket.connect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mSocket;
    }

    /**
     * On API 29 and above, and only when the user has not chosen a theme or chose the default, the
     * activity is recreated for either of the two exact uiMode values. Any other value leaves the
     * activity as it is.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            boolean isThemeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDefaultSelected = sharedPreferences.getBoolean("theme_default", false);
            if (!isThemeSelected || isDefaultSelected) {
                if (newConfig.uiMode == 0x11) {
                    recreate();
                } else if (newConfig.uiMode == 0x21) {
                    recreate();
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Another instance may have registered since, so the slot is cleared only when it still
        // holds this handler.
        if (HandlerHolder.callpartcipantlist == newUiHanlder) {
            HandlerHolder.callpartcipantlist = null;
        }
        // Drops queued call events so none run against this destroyed activity.
        newUiHanlder.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Only an Intent with extras picks up the service's list, and the list is shared, not copied.
     * isHost comes from the logged-in user's own row. If that row is absent or the list is empty,
     * the static isHost keeps whatever value it had before.
     */
    private void getBundleData() {
        if (getIntent().getExtras() != null) {
            participantList = NewCallService.partcipantList;
            if (participantList != null && participantList.size() > 0) {
                for (int i = 0; i < participantList.size(); i++) {
                    if (participantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        isHost = participantList.get(i).getIsHost();
                        break;
                    }
                }
            }
        }

    }

    /**
     * Example: a 2000 px tall display with a 168 px action bar gives 2000 - 336 = 1664, so the
     * waiting panel is capped at 832 px. If the theme has no action bar size, the full height is
     * kept.
     */
    private void getDeviceHeight() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics display = new DisplayMetrics();
        Display actualDisplay = wm.getDefaultDisplay();
        actualDisplay.getMetrics(display);
        deviceHeight = display.heightPixels;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            int additionalHeight = 2 * actionBarHeight;
            deviceHeight = deviceHeight - additionalHeight;
        }
    }

    /**
     * Lazily fetches the three table singletons, wires the toolbar and search box, and builds both
     * adapters. The participant adapter gets participantList, the mute permission looked up for
     * the logged-in user, and uiHanlder. The waiting adapter gets the service's waiting list
     * itself and newhandler.
     */
    private void intializeViews() {
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(this);
        }
        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(this);
        }
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(this);
        }
        actionBack = findViewById(R.id.actionBack);
        actionBack.setOnClickListener(this);
        actionLable = findViewById(R.id.actionLable);
        actionLable.setText(getString(R.string.Participants));
        actionNext = findViewById(R.id.actionNext);
        actionNext.setText(getString(R.string.Add_Members));
        actionNext.setVisibility(View.VISIBLE);
        actionNext.setOnClickListener(this);
        llWaitingtoJoin = findViewById(R.id.llWaitingtoJoin);
        llParticipantList = findViewById(R.id.llParticipantList);
        rvWaitingList = findViewById(R.id.rvWaitingList);
        rvParticipantList = findViewById(R.id.rvParticipantList);
        searchContact = findViewById(R.id.searchContact);
        clear_the_text = findViewById(R.id.clear_the_text);
        clear_the_text.setOnClickListener(this);
        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // a search that starts filters the participants as they are now, those who joined since the sheet opened too
                if (s.length() == 0 && participantListAdapater != null) {
                    participantListAdapater.setTheOriginalList(participantList);
                }
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each keystroke filters again. Clearing the box passes "" and brings back every
                // row.
                if (participantListAdapater != null) {
                    participantListAdapater.search(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        waitingLayoutManager = new LinearLayoutManager(this);
        rvWaitingList.setLayoutManager(waitingLayoutManager);
        participantLayoutManager = new LinearLayoutManager(this);
        rvParticipantList.setLayoutManager(participantLayoutManager);
        // Depends on getDeviceHeight having run, otherwise the cap would be 0.
        llWaitingtoJoin.setMaxHeight(deviceHeight / 2);

        boolean isMuteAllowed = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);

        participantListAdapater = new ParticipantListAdapater(participantList, false, false, isMuteAllowed, AppSocket.loginUserID, uiHanlder);
        rvParticipantList.setAdapter(participantListAdapater);
        waitingListAdapter = new WaitingListAdapter(this, NewCallService.waitingList, newhandler);
        rvWaitingList.setAdapter(waitingListAdapter);
        // Shows the waiting panel at once if requests were already queued before the screen
        // opened.
        updateViewJoinView();
        // Registers participantList as the adapter's unfiltered source, which the search and the
        // event handler filter from.
        getAndSetTheList();
    }

    /**
     * Only acts while the waiting list has entries: a host sees the panel and anyone else has it
     * hidden. With an empty list the visibility is left as is, and emitAcceptTheJoinCall hides the
     * panel itself.
     */
    public void updateViewJoinView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (NewCallService.waitingList != null && NewCallService.waitingList.size() > 0) {
                    llWaitingtoJoin.setVisibility(isHost ? View.VISIBLE : View.GONE);
                }
            }
        });
    }

    /**
     * Asks the server to ring this participant again. Only a null socket is caught here, with a
     * toast. If the ack's first argument is present and is not the text "null", it is shown as a
     * toast. A failure to build the JSON is only printed.
     */
    private void emitRetryCall(Contact contact) {
        if (mSocket == null) {
            showToast(getString(R.string.Check_network_connection));
            return;
        }
        try {
            JSONObject call_user_retry = new JSONObject();
            call_user_retry.put("call_id", NewCallService.CALL_ID);
            call_user_retry.put("user_id", contact.getUserId());
            mSocket.emit("call_user_retry", call_user_retry, new Ack() {
                @Override
                public void call(Object... args) {
                    if (args != null && args != null) {
                        if (args.length > 0) {
                            if ((args[0] != null) && !args[0].equals("null")) {
                                showToast(args[0].toString());

                            } else if (args.length > 1 && args[1] != null) {
                                if (!args[1].equals("null")) {
                                }
                            }

                        }

                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sends the permission value for one waiting user. Whatever that value is, 0 or 1, the user is
     * then taken off the waiting list. Example: waiting [A, B], accepting B while the service list
     * holds [me, C] leaves waiting [A] and the service list [me, C, B]. B is appended only if not
     * already present and only when the service list is non-empty. Because participantList shares
     * the service list, B then shows in the adapter.
     */
    private void emitAcceptTheJoinCall(String userId, int permission) {
        if (mSocket == null) {
            showToast(getString(R.string.Check_network_connection));
            return;
        }
        try {
            JSONObject join_call_permission = new JSONObject();
            join_call_permission.put("call_id", NewCallService.CALL_ID);
            join_call_permission.put("user_id", userId);
            join_call_permission.put("permission", permission);
            mSocket.emit("join_call_permission", join_call_permission, new Ack() {
                @Override
                public void call(Object... args) {

                }
            });
            Contact addedWaitingList = null;
            boolean isFound = false;
            boolean isPartcipants = false;
            if (NewCallService.waitingList != null && NewCallService.waitingList.size() > 0) {
                for (int i = 0; i < NewCallService.waitingList.size(); i++) {
                    if (NewCallService.waitingList.get(i).getUserId().equals(userId)) {
                        addedWaitingList = NewCallService.waitingList.get(i);
                        NewCallService.waitingList.remove(i);
                        break;
                    }
                }
            }
            if (NewCallService.partcipantList != null && NewCallService.partcipantList.size() > 0) {
                for (int i = 0; i < NewCallService.partcipantList.size(); i++) {
                    if (NewCallService.partcipantList.get(i).getUserId().equals(userId)) {
                        isFound = true;
                        break;
                    }
                }
                // Same not-already-present check for the second list, so repeated permission
                // messages for one user do not add duplicates.
                for (int i = 0; i < particpantList.size(); i++) {
                    if (particpantList.get(i).getUserId().equals(userId)) {
                        isPartcipants = true;
                        break;
                    }
                }
                if (!isFound && addedWaitingList != null) {
                    NewCallService.partcipantList.add(addedWaitingList);
                }
                if (!isPartcipants && addedWaitingList != null) {
                    particpantList.add(addedWaitingList);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The panel is hidden once the queue is empty. The later updateViewJoinView
                    // call only acts while entries remain.
                    if ((NewCallService.waitingList == null || NewCallService.waitingList.size() == 0) && llWaitingtoJoin != null && llWaitingtoJoin.getVisibility() == View.VISIBLE) {
                        llWaitingtoJoin.setVisibility(View.GONE);
                    }
                    if (waitingListAdapter != null) {
                        waitingListAdapter.notifyDataSetChanged();
                    }
                    if (participantListAdapater != null) {
                        participantListAdapater.notifyDataSetChanged();
                    }
                }
            });
            updateViewJoinView();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the current list as the adapter's unfiltered source and redraws the rows.
     */
    private void getAndSetTheList() {
        if (participantListAdapater != null) {
            participantListAdapater.setTheOriginalList(participantList);
            participantListAdapater.notifyDataSetChanged();
        }
    }

    /**
     * The options sheet most recently built. It is kept so the event handler can dismiss it when
     * the logged-in user's host role changes.
     */
    BottomSheetDialog dialog = null;

    /**
     * Host flag of the participant whose sheet is open, not of the logged-in user. showOptions
     * writes it and the make or revoke click reads it.
     */
    boolean ishost = false;

    /**
     * Only a host gets a sheet. The target's flags are read from participantList, and the loop has
     * no break, so with duplicate user ids the last row wins. If no row matches, every flag stays
     * false and the status stays 0.
     */
    public void showOptions(final Contact contact) {
        if (!isHost) {
            return;
        }
        boolean isVideoAllowed = false, isAudioAllowed = false, isPinned = false, audioisMuted = false, videoisMuted = false;
        int callstatus = 0;
        if (participantList != null && participantList.size() > 0) {
            for (int i = 0; i < participantList.size(); i++) {
                if (participantList.get(i).getUserId().equals(contact.getUserId())) {
                    isVideoAllowed = participantList.get(i).getVideoAdded();
                    isAudioAllowed = participantList.get(i).getAudioAdded();
                    ishost = participantList.get(i).getIsHost();
                    isPinned = participantList.get(i).isPin();
                    audioisMuted = participantList.get(i).isAudioisMuted();
                    videoisMuted = participantList.get(i).isVideoisMuted();
                    callstatus = participantList.get(i).getCallStatus();
                }
            }
        }
        dialog = new BottomSheetDialog(this);
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(R.layout.calluser_options_layout, null);
        dialog.setContentView(contentView);
        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
        final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
        // Setting the peek height to the content height once shown opens the sheet at full height
        // instead of partly collapsed.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mBehavior.setPeekHeight(contentView.getHeight());
            }
        });
        TextView tvRevokeHost = (TextView) dialog.findViewById(R.id.tvRevokeHost);
        if (ishost) {
            tvRevokeHost.setText(getString(R.string.Revoke_host));
        } else {
            tvRevokeHost.setText(getString(R.string.Make_host));
        }
        tvRevokeHost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                // Toggles the role: a host is sent 0 and anyone else 1.
                int isHost = ishost ? 0 : 1;
                if (mSocket != null && mSocket.connected()) {
                    emitHostUpdate(isHost, contact.getUserId());
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            }
        });

        TextView tvRemoveUser = dialog.findViewById(R.id.tvRemoveUser);
        tvRemoveUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (mSocket != null && mSocket.connected()) {
                    emitRemoveUser(contact.getUserId());
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            }
        });

        TextView tvPinUser = (TextView) dialog.findViewById(R.id.tvPinUser);
        // Hidden here, and none of the status branches below sets it visible.
        tvPinUser.setVisibility(View.GONE);
        tvPinUser.setText(isPinned ? "Unpin user" : "Pin user");
        boolean finalIsPinned = isPinned;
        tvPinUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                updateTheUserPin(finalIsPinned, contact.getUserId());
            }
        });

        TextView tvRequestUnMuteAudio = (TextView) dialog.findViewById(R.id.tvRequestUnMuteAudio);
        // A muted user gets the unmute-request label; otherwise the label is a literal mute
        // action. The option only shows if the user has audio added, and the status branch below
        // can still hide it.
        tvRequestUnMuteAudio.setText(audioisMuted ? getString(R.string.Request_to_unmute_audio) : "Mute audio");
        tvRequestUnMuteAudio.setVisibility(isAudioAllowed ? View.VISIBLE : View.GONE);
        boolean finalIsAudioMuted = audioisMuted;
        tvRequestUnMuteAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (mSocket != null && mSocket.connected()) {
                    // Type 1 means audio in emitAudioVideoMuteReuest, and the muted flag captured
                    // when the sheet opened decides between request and forced mute.
                    emitAudioVideoMuteReuest(1, contact.getUserId(), finalIsAudioMuted);
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            }
        });

        TextView tvRequestUnMuteVideo = (TextView) dialog.findViewById(R.id.tvRequestUnMuteVideo);
        tvRequestUnMuteVideo.setText(videoisMuted ? getString(R.string.Request_to_unmute_video) : "Mute video");
        tvRequestUnMuteVideo.setVisibility(isVideoAllowed ? View.VISIBLE : View.GONE);
        TextView tvRetry = dialog.findViewById(R.id.tvRetryUser);
        boolean finalIsVideoMuted = videoisMuted;
        tvRequestUnMuteVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                if (mSocket != null && mSocket.connected()) {
                    // Type 2 means video in the same method.
                    emitAudioVideoMuteReuest(2, contact.getUserId(), finalIsVideoMuted);
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            }
        });
        View tvCancle = dialog.findViewById(R.id.tvCancle);
        tvCancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        tvRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                emitRetryCall(contact);
            }
        });
        // Status 0 offers only removal. Status above 1, such as 4 after leaving, adds retry.
        // Status 1 hides retry and leaves the host, mute and pin options as set above.
        if (callstatus == 0) {
            tvRemoveUser.setVisibility(View.VISIBLE);
            tvRetry.setVisibility(View.GONE);
            tvRequestUnMuteAudio.setVisibility(View.GONE);
            tvRequestUnMuteVideo.setVisibility(View.GONE);
            tvPinUser.setVisibility(View.GONE);
            tvRevokeHost.setVisibility(View.GONE);
        } else if (callstatus > 1) {
            tvRemoveUser.setVisibility(View.VISIBLE);
            tvRetry.setVisibility(View.VISIBLE);
            tvRequestUnMuteAudio.setVisibility(View.GONE);
            tvRequestUnMuteVideo.setVisibility(View.GONE);
            tvPinUser.setVisibility(View.GONE);
            tvRevokeHost.setVisibility(View.GONE);
        } else {
            tvRemoveUser.setVisibility(View.VISIBLE);
            tvRetry.setVisibility(View.GONE);
        }
        dialog.show();

    }

    /**
     * Despite its parameter name, the flag is the target's current muted state for whichever type
     * is passed. If the target is already muted, call_mute_request is sent with type 1 (audio) or
     * 2 (video). Otherwise host_mute_audio or host_mute_video is sent without a type. The
     * workspace_id field carries the logged-in user's id. mSocket is not null-checked here;
     * showOptions checks the connection before calling.
     */
    private void emitAudioVideoMuteReuest(int type, String userid, boolean audioisMuted) {
        try {
            JSONObject call_id_mute_request = new JSONObject();
            call_id_mute_request.put("call_id", NewCallService.CALL_ID);
            call_id_mute_request.put("workspace_id", AppSocket.loginUserID);
            call_id_mute_request.put("user_id", userid);
            if (audioisMuted) {
                call_id_mute_request.put("type", type);
                mSocket.emit("call_mute_request", call_id_mute_request, new Ack() {
                    @Override
                    public void call(Object... args) {

                    }
                });
            } else {
                if (type == 1) {
                    mSocket.emit("host_mute_audio", call_id_mute_request, new Ack() {
                        @Override
                        public void call(Object... args) {

                        }
                    });
                } else if (type == 2) {
                    mSocket.emit("host_mute_video", call_id_mute_request, new Ack() {
                        @Override
                        public void call(Object... args) {

                        }
                    });
                }
            }
            // A forced mute is applied locally at once, in the service's list and in
            // participantList, without waiting for the server. Example: type 2 for "u3" sets u3's
            // video-muted flag and redraws that row only. An unmute request changes nothing
            // locally.
            if (!audioisMuted) {
                if (NewCallService.partcipantList != null && NewCallService.partcipantList.size() > 0) {
                    for (int i = 0; i < NewCallService.partcipantList.size(); i++) {
                        if (NewCallService.partcipantList.get(i).getUserId().equals(userid)) {
                            if (type == 1) {
                                NewCallService.partcipantList.get(i).setAudioisMuted(true);
                            } else if (type == 2) {
                                NewCallService.partcipantList.get(i).setVideoisMuted(true);
                            }
                            break;
                        }
                    }
                }
                if (participantList != null && participantList.size() > 0) {
                    for (int i = 0; i < participantList.size(); i++) {
                        if (participantList.get(i).getUserId().equals(userid)) {
                            if (type == 1) {
                                participantList.get(i).setAudioisMuted(true);
                            } else if (type == 2) {
                                participantList.get(i).setVideoisMuted(true);
                            }
                            int position = i;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (participantListAdapater != null) {
                                        participantListAdapater.notifyItemChanged(position, participantList.get(position));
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
     * Flips the pin flag of the first matching user in the service's list only. No socket event is
     * sent and no row is redrawn here.
     */
    private void updateTheUserPin(boolean finalIsPinned, String userId) {
        if (NewCallService.partcipantList != null && NewCallService.partcipantList.size() > 0) {
            for (int i = 0; i < NewCallService.partcipantList.size(); i++) {
                if (NewCallService.partcipantList.get(i).getUserId().equals(userId)) {
                    NewCallService.partcipantList.get(i).setPin(!finalIsPinned);
                    break;
                }
            }
        }
    }

    /**
     * Emits the removal, then deletes the user from the service's list and from participantList.
     * When both names refer to the same list, the first removal already covers it and the second
     * loop finds no match. Rows are redrawn without waiting for the server's ack.
     */
    private void emitRemoveUser(String userid) {
        try {
            JSONObject call_remove_user = new JSONObject();
            call_remove_user.put("call_id", NewCallService.CALL_ID);
            call_remove_user.put("user_id", userid);
            mSocket.emit("call_remove_user", call_remove_user, new Ack() {
                @Override
                public void call(Object... args) {

                }
            });

            if (NewCallService.partcipantList != null && NewCallService.partcipantList.size() > 0) {
                for (int i = 0; i < NewCallService.partcipantList.size(); i++) {
                    if (NewCallService.partcipantList.get(i).getUserId().equals(userid)) {
                        NewCallService.partcipantList.remove(i);
                        break;
                    }
                }
            }

            if (participantList != null && participantList.size() > 0) {
                for (int i = 0; i < participantList.size(); i++) {
                    if (participantList.get(i).getUserId().equals(userid)) {
                        participantList.remove(i);
                        break;
                    }
                }
            }

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (participantListAdapater != null) {
                        participantListAdapater.notifyDataSetChanged();
                    }
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Posts to the UI thread so it can be called from socket ack callbacks as well as from the
     * main thread.
     */
    private void showToast(String show) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(CallParticipantsList.this, show);
            }
        });
    }


    /**
     * Sends 1 to make the user a host or 0 to revoke, then sets that user's host flag in both
     * lists and redraws every row. The static isHost is not changed here; the logged-in user's own
     * role is only updated by HOST_UPDATE or USER_VIDEO_STATUS_UPDATE.
     */
    private void emitHostUpdate(int ishost, String userId) {
        try {
            JSONObject call_remove_user = new JSONObject();
            call_remove_user.put("call_id", NewCallService.CALL_ID);
            call_remove_user.put("user_id", userId);
            call_remove_user.put("is_host", ishost);
            mSocket.emit("call_update_host", call_remove_user, new Ack() {
                @Override
                public void call(Object... args) {

                }
            });
            if (NewCallService.partcipantList != null && NewCallService.partcipantList.size() > 0) {
                for (int i = 0; i < NewCallService.partcipantList.size(); i++) {
                    if (NewCallService.partcipantList.get(i).getUserId().equals(userId)) {
                        NewCallService.partcipantList.get(i).setIsHost((ishost == 1) ? true : false);
                        break;
                    }
                }
            }
            if (participantList != null && participantList.size() > 0) {
                for (int i = 0; i < participantList.size(); i++) {
                    if (participantList.get(i).getUserId().equals(userId)) {
                        participantList.get(i).setIsHost((ishost == 1) ? true : false);
                        break;
                    }
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (participantListAdapater != null) {
                        participantListAdapater.notifyDataSetChanged();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionBack:
                // Asks the call screen to maximize before this screen closes.
                if(HandlerHolder.callerView!=null){
                    HandlerHolder.callerView.obtainMessage(Values.VideoCall.MAXIMIZE).sendToTarget();
                }
                finish();
                break;
            case R.id.clear_the_text:
                // Clearing the text fires onTextChanged with "", which restores every row.
                searchContact.getText().clear();
                break;
            case R.id.actionNext:
                Intent intent = new Intent(this,CallUserAddList.class);
                intent.putExtra("workspace_userid",AppSocket.loginUserID);
                // The list is passed as it stands, so while a search is typed the add screen
                // receives only the filtered rows.
                intent.putParcelableArrayListExtra("userlist",participantList);
                startActivity(intent);
                break;
        }
    }

    @Override
    public void onBackPressed() {
     // At most one handler gets message 101, checked in order: the conference service screen, then
     // the call preview, then the caller view, each only in full screen. When none qualifies, no
     // 101 is sent.
     if (Helper.isConf && Helper.isFullScreen
                && !Helper.isInVideoPreview && !Helper.isInScreenPreview
                && !Helper.isInAudioPreview
                && HandlerHolder.videoConferenceHandler
                != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler
                    .obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview
                && Helper.isFullScreen
                && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview
                    .obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen
                && HandlerHolder.callerView != null) {
            HandlerHolder.callerView
                    .obtainMessage(101).sendToTarget();
        }
     // The activity is finished first, then the caller view is asked to maximize. When the caller
     // view already got 101 above, it receives both messages.
     super.onBackPressed();
        if(HandlerHolder.callerView!=null){
            HandlerHolder.callerView.obtainMessage(Values.VideoCall.MAXIMIZE).sendToTarget();
        }
    }
}
