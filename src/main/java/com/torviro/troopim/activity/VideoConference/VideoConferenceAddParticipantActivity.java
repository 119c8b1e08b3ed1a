/*
 * Lets a user already in a video conference choose more contacts and add them to the call, keeping
 * the candidate list in step with people joining and leaving. onCreate reads the call's group id,
 * call id and participant map from static fields of CattleCallService, counts active videos and
 * leads, then loads candidate contacts on a background thread and drops anyone already in the map.
 * Pressing Add builds a participant payload from the adapter's selection and emits it over the app
 * socket; on success the shared map is extended and other screens are messaged through
 * HandlerHolder. Other components reach this screen through uiHandler, which is registered in
 * HandlerHolder during onCreate, to add or remove list entries or close it.
 */
package com.torviro.troopim.activity.VideoConference;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.VideoConference.Adapters.UsersAdapter;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.adapter.ContactSelectAdapter;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

//Adding & removing Participant from call
public class VideoConferenceAddParticipantActivity extends AppBaseCompactActivity implements View.OnClickListener {

    /**
     * Count of current participants whose video_active is 1. It is static, so onCreate and
     * onRestart reset it to 0 before recounting.
     */
    public static int selcted_video_count = 0;
    /**
     * True once any current participant has is_lead equal to 1; doAction uses it to skip the lead
     * check on the new selection.
     */
    public static boolean isLeadAvailable = false;
    TextView lable_addMember;
    ImageView actionBack;
    TextView actionNext, tvAllVideoMute, tvAllAudioMute;

    EditText searchContact;
    RecyclerView contactsList;
    TextView tv_nocontacts, add_member_count;

    RecyclerView selected_contact_list;
    UsersAdapter contactsAdapter;


    ContactSelectAdapter contactSelectAdapter;
    /**
     * Candidate contacts shown by contactsAdapter. getTheList replaces this reference with the
     * list read from the users table and then hands the new list to the adapter.
     */
    List<Contact> contactList = new ArrayList<>();
    /**
     * Contacts shown in the horizontal strip; addMemberintoList and removeMemberintoList change it
     * and refresh contactSelectAdapter.
     */
    List<Contact> selectedContacts = new ArrayList<>();
    /**
     * Copied from CattleCallService in getBundleData; call_id goes into the socket payload and
     * group_id affects how the count label shrinks.
     */
    public static String group_id, call_id;


    ConversationTable conversationTable;
    UsersTable usersTable;

    Socket mSocket;
    PermissionTable permissionTable;
    /**
     * Replaced in getBundleData by the service's own participant map, not a copy, so removals and
     * additions made here also change CattleCallService.participentObject.
     */
    JSONObject particpantObject = new JSONObject();

    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_participennt_into_conference_layout);
        // The counters are reset before the participant map is read, because as statics they keep
        // values from any earlier instance of this screen.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        permissionTable = PermissionTable.getInstance(VideoConferenceAddParticipantActivity.this);
        conversationTable = ConversationTable.getInstance(VideoConferenceAddParticipantActivity.this);
        usersTable = UsersTable.getInstance(VideoConferenceAddParticipantActivity.this);
        selcted_video_count = 0;
        isLeadAvailable = false;
        // Registering here lets other components post codes 1, 709 and 710 to this instance;
        // onDestroy clears the registration.
        HandlerHolder.videoConferencePartcipantaddHandler = uiHandler;
        AppSocket application = (AppSocket) getApplication();

        // Reconnects the shared socket only if it exists and is disconnected; onClick still checks
        // the connection again before emitting.
        if (application != null) {
            mSocket = application.getSocketOn();
            if (mSocket != null) {
                if (!mSocket.connected()) {
                    mSocket.connect();
                }
            }
        }
        // getBundleData must run before initViews, because the background load in initViews
        // filters candidates against the participant map that getBundleData fills.
        getBundleData();
        initViews();
    }


    /**
     * Created as a field initializer while the activity is constructed on the main thread, so it
     * is bound to the main looper and may touch views directly.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Clears the registration before finishing, so no later message is delivered to a
                // closing screen.
                case 1:
                    HandlerHolder.videoConferencePartcipantaddHandler = null;
                    finish();
                    break;
                // msg.obj is expected to be a JSONObject with a user_id; addTheUserFromList either
                // closes this screen or adds that user to the list.
                case 709:
                    JSONObject responseObject = (JSONObject) msg.obj;
                    addTheUserFromList(responseObject);
                    break;


                // msg.obj holds a "participants" object keyed by user id. Each entry except the
                // login user's own is passed to removeTheUserFromList; the login user is skipped
                // so it is never taken off the list.
                case 710:
                    JSONObject responseNewuser = (JSONObject) msg.obj;

                    JSONObject jsonPariObject = responseNewuser.optJSONObject("participants");
                    Iterator<String> keys = jsonPariObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        if (!AppSocket.loginUserID.trim().equals(key.trim())) {
                            JSONObject valueObject = jsonPariObject.optJSONObject(key);
                            removeTheUserFromList(valueObject);
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Drops a user from the shared participant map first, then from the visible list. The login
     * user stays in the list. Only the first matching contact is removed, and the adapter is told
     * about that single position on the UI thread.
     */
    private void removeTheUserFromList(JSONObject removeObject) {
        if (particpantObject != null && particpantObject.has(removeObject.optString("user_id"))) {
            try {
                particpantObject.remove(removeObject.optString("user_id"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The map removal above still happens for the login user; only the list update is skipped.
        if (removeObject != null && removeObject.optString("user_id").equals(AppSocket.loginUserID))
            return;
        if (contactList != null && contactList.size() > 0) {
            for (int i = 0; i < contactList.size(); i++) {
                if (contactList.get(i).getUserId().equals(removeObject.optString("user_id"))) {
                    contactList.remove(i);
                    // The loop index is copied into an effectively final local so the Runnable can
                    // capture it.
                    int finalI = i;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (contactsAdapter != null && contactList.size() >= finalI) {
                                contactsAdapter.notifyItemRemoved(finalI);
                            }
                        }
                    });
                    return;
                }
            }
        }
    }

    /**
     * Adds a user to the top of the candidate list, or closes the screen when the user is the one
     * logged in. Nothing is added when contactList is empty or already holds that user id. The new
     * Contact is built from the users table and marked selected, and the incoming object is
     * enriched with name and entity_avatar before it is stored in the shared map.
     */
    private void addTheUserFromList(JSONObject newUserObject) {
        //CHECK for the current login USER
        if (newUserObject != null && newUserObject.optString("user_id").equals(AppSocket.loginUserID))
            finish();
        else {
            // An empty or null contactList means the whole insertion is skipped, not just the
            // duplicate check.
            if (contactList != null && contactList.size() > 0) {
                boolean isContansObject = false;
                for (int i = 0; i < contactList.size(); i++) {
                    if (contactList.get(i).getUserId().equals(newUserObject.optString("user_id"))) {
                        isContansObject = true;
                        break;
                    }
                }
                if (!isContansObject) {

                    // Name, avatar and is_orange_member come from the local users table, not from
                    // the incoming message.
                    JSONObject userDetailsList = usersTable.gettheUserNamePic(newUserObject.optString("user_id"));
                    Contact requestContact = new Contact();
                    requestContact.setName(userDetailsList.optString("name"));
                    requestContact.setClickable(true);
                    requestContact.setUserPic(userDetailsList.optString("entity_avatar"));
                    requestContact.setSelected(true);
                    requestContact.setisOrangeMember(userDetailsList.optInt("is_orange_member") == 1);
                    requestContact.setUserId(newUserObject.optString("user_id"));
                    //added into the contact list
                    contactList.add(0, requestContact);

                    //updating the participant object
                    try {
                        newUserObject.put("name", userDetailsList.optString("name"));
                        newUserObject.put("entity_avatar", userDetailsList.optString("entity_avatar"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // put only runs when the id is absent, so an existing participant entry is
                    // never overwritten here.
                    if (particpantObject != null && !particpantObject.has(newUserObject.optString("user_id"))) {
                        try {
                            particpantObject.put(newUserObject.optString("user_id"), newUserObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // Index 0 matches the add(0, ...) above, so the adapter animates the row at
                    // the top.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (contactsAdapter != null && contactList.size() > 0) {
                                contactsAdapter.notifyItemInserted(0);
                            }
                        }
                    });
                }
            }
        }
    }

    //getting bundle for participant object
    private void getBundleData() {
        // Reads static call state directly from the service; no Intent extras are used.
        group_id = CattleCallService.group_id;
        call_id = CattleCallService.callerid;

        // If the service map is null, keys() throws inside this try and both counters stay at
        // their reset values.
        try {
            particpantObject = CattleCallService.participentObject;
            Iterator<String> keys = particpantObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Empty keys and the literal key "null" are skipped. Example: entries A with
                // video_active 1, B with video_active 1 and is_lead 1, and C with video_active 0
                // give a video count of 2 and isLeadAvailable true.
                if (key != null && !key.trim().isEmpty() && !key.trim().equals("null")) {

                    if (particpantObject.optJSONObject(key) != null && particpantObject.optJSONObject(key).optInt("video_active") == 1) {
                        selcted_video_count++;
                    }
                    if (particpantObject.optJSONObject(key) != null && particpantObject.optJSONObject(key).optInt("is_lead") == 1) {
                        isLeadAvailable = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds views, creates both adapters over the current lists, wires search, then shows a
     * progress dialog and loads candidates on a new thread. getTheList closes the dialog when it
     * finishes.
     */
    private void initViews() {
        actionBack = findViewById(R.id.actionBack);
        actionBack.setOnClickListener(this);
        lable_addMember = findViewById(R.id.lable_addMember);
        lable_addMember.setText(getString(R.string.Participants));
        add_member_count = findViewById(R.id.add_member_count);
        actionNext = findViewById(R.id.actionNext);
        actionNext.setOnClickListener(this);
        actionNext.setText(getString(R.string.Add));
        tvAllVideoMute = findViewById(R.id.tvAllVideoMute);
        // Both mute labels get click listeners but are hidden, and onClick has no case for them.
        tvAllVideoMute.setVisibility(View.GONE);
        tvAllVideoMute.setOnClickListener(this);
        tvAllAudioMute = findViewById(R.id.tvAllAudioMute);
        tvAllAudioMute.setVisibility(View.GONE);
        tvAllAudioMute.setOnClickListener(this);

        searchContact = findViewById(R.id.searchContact);
        tv_nocontacts = findViewById(R.id.tv_nocontacts);
        contactsList = findViewById(R.id.contactsList);

        selected_contact_list = findViewById(R.id.selected_contact_list);


        contactsList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        selected_contact_list.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL,false));


        // The permission result is passed to UsersAdapter as its fourth argument together with the
        // login user id.
        boolean hasPermission = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
        contactsAdapter = new UsersAdapter(contactList, true, true, hasPermission, AppSocket.loginUserID);
        contactSelectAdapter = new ContactSelectAdapter(this, selectedContacts, true, true, false);
        contactsList.setAdapter(contactsAdapter);
        selected_contact_list.setAdapter(contactSelectAdapter);

        searchContact.addTextChangedListener(new TextWatcher() {
            @Override

            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                if (contactsAdapter != null) {
                    contactsAdapter.search(s.toString());
                }
            }
        });


        Helper.getInstance().openProgressWithoutText(this);

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getTheList();
            }
        });
        thread.start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
            // Three checks must pass before doAction: the global socket flag, a non-null connected
            // socket and device connectivity. Any failure shows the same network message.
            case R.id.actionNext:
                if (Helper.socket_conneted) {
                    if (mSocket != null && mSocket.connected()) {
                        if (Helper.getConnectivityStatus(this))
                            doAction();
                        else
                            showToast(getString(R.string.Check_network_connection));
                    } else {
                        showToast(getString(R.string.Check_network_connection));
                    }
                } else {
                    showToast(getString(R.string.Check_network_connection));

                }
                break;
        }
    }


    @Override
    protected void onRestart() {
        super.onRestart();
        //code for video participant count and is lead available count getting
        selcted_video_count = 0;
        isLeadAvailable = false;
        if (CattleCallService.participentObject != null && CattleCallService.participentObject.length() > 0) {
            Iterator<String> keys = CattleCallService.participentObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key != null && !key.trim().isEmpty() && !key.trim().equals("null")) {
                    if (CattleCallService.participentObject.optJSONObject(key) != null && CattleCallService.participentObject.optJSONObject(key).optInt("video_active") == 1) {
                        selcted_video_count++;
                    }
                    if (CattleCallService.participentObject.optJSONObject(key) != null && CattleCallService.participentObject.optJSONObject(key).optInt("is_lead") == 1) {
                        isLeadAvailable = true;
                    }
                }
            }
        }

    }

    /**
     * Validates the selection and emits add_video_conference_users. A lead must exist, either
     * already in the call or among the selected contacts. Example: no lead in the call and two
     * contacts selected, neither marked lead, gives selectedLeadCount 0 and the lead message. With
     * a lead in the call and nothing selected, the outer check passes and the inner one shows
     * Select_at_least_one_user.
     */
    private void doAction() {
        if (isLeadAvailable || contactsAdapter.getSelectedContact().size() > 0) {
            if (contactsAdapter.getSelectedContact() != null && contactsAdapter.getSelectedContact().size() > 0) {

                int selectedLeadCount = 0;
                // When a lead is already present the count is forced to 1, so the selection's lead
                // flags are not inspected.
                if (isLeadAvailable) {
                    selectedLeadCount = 1;
                } else {
                    for (int i = 0; i < contactsAdapter.getSelectedContact().size(); i++) {
                        if (contactsAdapter.getSelectedContact().get(i) != null && contactsAdapter.getSelectedContact().get(i).isSelected() && contactsAdapter.getSelectedContact().get(i).getSelectedLead()) {
                            selectedLeadCount++;
                        }
                    }
                }

                if (selectedLeadCount > 0) {
                    try {

                        JSONObject jsonObject = new JSONObject();

                        // Each selected contact becomes an entry keyed by user id with video and
                        // lead flags from the adapter. is_host, status, video_muted and
                        // audio_muted always start at 0. A repeated user id keeps only the last
                        // entry.
                        for (int i = 0; i < contactsAdapter.getSelectedContact().size(); i++) {
                            JSONObject paritcentObject = new JSONObject();
                            paritcentObject.put("video_active", contactsAdapter.getSelectedContact().get(i).getVideoEnabled() ? 1 : 0);
                            paritcentObject.put("is_host", 0);
                            paritcentObject.put("is_lead", contactsAdapter.getSelectedContact().get(i).getSelectedLead() ? 1 : 0);
                            paritcentObject.put("user_id", contactsAdapter.getSelectedContact().get(i).getUserId());
                            paritcentObject.put("status", 0);
                            paritcentObject.put("video_muted", 0);
                            paritcentObject.put("audio_muted", 0);
                            paritcentObject.put("name", contactsAdapter.getSelectedContact().get(i).getName());
                            jsonObject.put(contactsAdapter.getSelectedContact().get(i).getUserId(), paritcentObject);

                        }
                        JSONObject conferenceObject = new JSONObject();
                        conferenceObject.put("participants", jsonObject);
                        conferenceObject.put("call_id", call_id);
                        // The socket library calls this acknowledgement away from the UI thread;
                        // showToast posts to the UI thread, so it can be used here.
                        mSocket.emit("add_video_conference_users", conferenceObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                                try {
                                    JSONObject response = (JSONObject) args[0];
                                    if (response != null && response.optBoolean("success")) {
                                        // Only ids not yet in the service map are added, each
                                        // enriched with name, is_orange_member and entity_avatar
                                        // from the users table.
                                        Iterator<String> keys = jsonObject.keys();
                                        while (keys.hasNext()) {
                                            String key = keys.next();
                                            if (CattleCallService.participentObject != null && !CattleCallService.participentObject.has(key)) {
                                                JSONObject valueObject = jsonObject.getJSONObject(key);
                                                JSONObject userDetails = usersTable.gettheUserNamePic(key);
                                                valueObject.put("name", userDetails.optString("name"));
                                                valueObject.put("is_orange_member", userDetails.optInt("is_orange_member"));
                                                valueObject.put("entity_avatar", userDetails.optString("entity_avatar"));
                                                CattleCallService.participentObject.put(key, valueObject);
                                            }
                                        }

                                        // Code 710 with the full payload goes to the participant
                                        // screen's handler and code 124 to the conference handler,
                                        // when each is registered, before this screen finishes.
                                        if (HandlerHolder.videoConferencePartcipantHandler != null) {
                                            HandlerHolder.videoConferencePartcipantHandler.obtainMessage(710, conferenceObject).sendToTarget();
                                        }

                                        if (HandlerHolder.videoConferenceHandler != null) {
                                            HandlerHolder.videoConferenceHandler.obtainMessage(124).sendToTarget();
                                        }

                                        finish();
                                    } else if (response != null) {
                                        showToast(response.optString("message"));
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else
                    showToast("You cannot make call without lead");
            } else {
                showToast(getString(R.string.Select_at_least_one_user));
            }
        }else {
                showToast("You cannot make call without lead");
            }

    }

    //loads the contacts that can be added to the call
    private void getTheList() {
        // Runs on the background thread started in initViews. It reads candidates from the
        // database, then posts UI updates to apply the list, because views and adapters must only
        // be touched on the UI thread.
        try {
            String query = permissionTable.newHavingCondition(AppSocket.loginUserID);
            boolean hasPermission = permissionTable.getThePermissionStatus(2, AppSocket.loginUserID, 1);
            // This assignment replaces the list object the adapter was built with, which is why
            // setTheData and setTheOriginalList are called later.
            contactList = usersTable.getcontactsCreateNewGroup(true, AppSocket.loginUserID, query, hasPermission);

            if (contactList != null && contactList.size() > 0) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Only when some contacts are already selected, the login user's entry is
                        // marked selected and written into position 0.
                        if (selectedContacts != null &&
                                selectedContacts.size() > 0) {

                            for (int i = 0; i < contactList.size(); i++) {
                                if (contactList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                                    contactList.get(i).setSelected(true);
                                    contactList.set(0, contactList.get(i));
                                    break;
                                }
                            }
                        }

                        // Takes out candidates whose id is a key in the participant map, other
                        // than the login user, so people already in the call are not offered
                        // again.
                        if (particpantObject != null && contactList != null) {
                            Iterator<String> keys = particpantObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                if (key != null && !key.trim().isEmpty() && !key.trim().equals("null")) {
                                    if (!key.equals(AppSocket.loginUserID)) {
                                        for (int i = 0; i < contactList.size(); i++) {
                                            if (contactList.get(i).getUserId().equals(key)) {
                                                contactList.remove(i);
                                            }
                                        }
                                    }
                                }
                            }
                            add_member_count.setVisibility(View.VISIBLE);
                            // The label shows the strip's size in brackets, for example "(0)" on
                            // first load; removeMemberintoContactList later parses this text back
                            // to a number.
                            add_member_count.setText("" + "(" + selectedContacts.size() + ")");
                        }
                        contactsList.setVisibility(View.VISIBLE);
                        tv_nocontacts.setVisibility(View.GONE);
                        searchContact.setVisibility(View.VISIBLE);
                        contactsAdapter.setTheData(contactList);
                        contactsAdapter.setTheOriginalList(contactList);
                        if (contactsAdapter != null)
                            contactsAdapter.notifyDataSetChanged();
                        if (contactSelectAdapter != null)
                            contactSelectAdapter.notifyDataSetChanged();
                    }

                });
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        searchContact.setVisibility(View.GONE);
                        tv_nocontacts.setVisibility(View.VISIBLE);
                        contactsList.setVisibility(View.GONE);
                    }
                });
            }

            // Posted after the runnables above, so it runs after them. It applies the list state
            // again and always hides the selected-contacts strip.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (contactList != null && contactList.size() > 0) {
                        contactsList.setVisibility(View.VISIBLE);
                        tv_nocontacts.setVisibility(View.GONE);
                        searchContact.setVisibility(View.VISIBLE);
                        contactsAdapter.setTheData(contactList);
                        contactsAdapter.setTheOriginalList(contactList);
                        if (contactsAdapter != null)
                            contactsAdapter.notifyDataSetChanged();
                    } else {
                        searchContact.setVisibility(View.GONE);
                        tv_nocontacts.setVisibility(View.VISIBLE);
                        contactsList.setVisibility(View.GONE);
                    }
                    selected_contact_list.setVisibility(View.GONE);
                }
            });

        } catch (Exception e) {
            Helper.getInstance().closeProgressWithoutText(this);
            e.printStackTrace();
        }
        // Closes the progress dialog opened in initViews once the UI updates are queued.
        Helper.getInstance().closeProgressWithoutText(this);
    }

    /**
     * Safe to call from any thread, because the toast is always shown from a runnable on the UI
     * thread.
     */
    public void showToast(final String msg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(VideoConferenceAddParticipantActivity.this, msg);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Clears the holder only if it still points to this instance's handler, so a newer
        // instance's registration is left in place. Pending messages are removed before
        // super.onDestroy.
        if (HandlerHolder.videoConferencePartcipantaddHandler == uiHandler)
            HandlerHolder.videoConferencePartcipantaddHandler = null;
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before the activity finishes, and closes any progress dialog still
        // open.
        Helper.getInstance().hideKeyboard(VideoConferenceAddParticipantActivity.this);
        super.onBackPressed();
        Helper.getInstance().closeProgressWithoutText(this);
    }


    /**
     * Lowers the bracketed count and unselects the matching candidate. Example: "(3)" becomes
     * "(2)". With "(2)" and a usable group_id it becomes "(1)"; with "(1)" and a usable group_id,
     * or any count of 2 or less without one, the label is hidden. Text that does not parse as a
     * number throws and is caught, which skips the rest of the method.
     */
    public void removeMemberintoContactList(Contact removeParticpent) {
        if (removeParticpent != null) {
            try {
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }
                if (contactList != null && contactList.size() > 0) {
                    if (add_member_count != null) {
                        String countText = add_member_count.getText().toString().trim().replace("(", "").replace(")", "");
                        int count = Integer.parseInt(countText);
                        if (count > 2) {
                            int newCount = count - 1;
                            add_member_count.setText("(" + newCount + ")");
                        } else if (group_id != null && !group_id.trim().isEmpty() && !group_id.trim().equals("null")) {
                            int countValue = count - 1;
                            if (countValue == 0) {
                                add_member_count.setVisibility(View.GONE);
                            } else {
                                add_member_count.setText("(" + countValue + ")");
                                add_member_count.setVisibility(View.VISIBLE);
                            }
                        } else {
                            add_member_count.setVisibility(View.GONE);
                        }
                    }

                    // Header rows and rows without an id are skipped. Every matching row is
                    // unselected, the adapter's original list is updated, and any search text is
                    // cleared so the full list shows again.
                    for (int i = 0; i < contactList.size(); i++) {
                        if (!contactList.get(i).isHeader() && contactList.get(i).getUserId() != null && contactList.get(i).getUserId().equals(removeParticpent.getUserId())) {
                            contactList.get(i).setSelected(false);
                            contactsAdapter.updateTheOriginaleContactList(contactList.get(i).getUserId());
                            if (searchContact != null && searchContact.getText().toString() != null && searchContact.getText().toString().trim().length() > 0) {
                                searchContact.getText().clear();
                            }
                            if (contactsAdapter != null) {
                                contactsAdapter.notifyItemChanged(i, contactList.get(i));
                            }
                        }
                    }
                    // The strip is hidden once contactSelectAdapter reports no selected contacts.
                    if (contactSelectAdapter.getSelectedContacts() == null || contactSelectAdapter.getSelectedContacts().length() == 0) {
                        if (selected_contact_list != null)
                            selected_contact_list.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a contact out of the strip's list; List.remove matches by equals. The strip is hidden
     * when the list becomes empty.
     */
    public void removeMemberintoList(Contact removeParticpent) {
        if (removeParticpent != null) {
            try {
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }
                selectedContacts.remove(removeParticpent);

                // Creates the strip adapter if it does not exist yet; otherwise refreshes the
                // existing one over the same list.
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(this, selectedContacts, true, false, false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else {
                    contactSelectAdapter.notifyDataSetChanged();
                }
                if (selectedContacts == null || selectedContacts.size() == 0) {
                    if (selected_contact_list != null)
                        selected_contact_list.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    //method for add member into the list
    public void addMemberintoList(Contact filteredContact) {
        if (filteredContact != null) {
            try {
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }
                if (selected_contact_list != null && selected_contact_list.getVisibility() != View.VISIBLE)
                    selected_contact_list.setVisibility(View.VISIBLE);
                selectedContacts.add(filteredContact);
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(this, selectedContacts, true, false, false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else {
                    contactSelectAdapter.notifyDataSetChanged();
                }
                selected_contact_list.smoothScrollToPosition(selectedContacts.size());

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show selected items count
     */
    public void setSelectedCount(int removedSize) {
        int size;
        boolean showSelectCount;
        try {

            if (removedSize != 0 && removedSize != -1) {
                size = removedSize;
                add_member_count.setVisibility(View.VISIBLE);
                showSelectCount = true;
            } else {
                size = 0;
                add_member_count.setVisibility(View.GONE);
                showSelectCount = false;
            }
            if (showSelectCount) {
                if (size != 0) {
                    add_member_count.setText("(" + size + ")");
                } else {
                    add_member_count.setVisibility(View.GONE);
                }
            } else {
                add_member_count.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
