/*
 * Lets the user pick contacts and start a video conference over a socket connection. onCreate
 * reuses or opens the socket from the application object, then initView wires a vertical contact
 * list and a horizontal strip of selected contacts and starts a background thread running
 * getTheList, which loads rows from the local tables and posts its view changes back with
 * runOnUiThread. The public add, remove and count methods update the shared selectedContacts list
 * and the counter label. The call button runs checks and then doAction, which builds a
 * participants object keyed by user ID and emits it. On a successful acknowledgement it opens the
 * conference screen and finishes.
 */
package com.torviro.troopim.activity.VideoConference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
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
import java.util.List;

import org.json.JSONObject;

public class VideoConferenceAddMemebersActivity extends AppBaseCompactActivity implements View.OnClickListener {

    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;
    PermissionTable permissionTable;
    /**
     * Static, so every instance shares one value. It is never assigned here and is only read in
     * removeMemberintoContactList, where it changes how the counter drops below two.
     */
    public static String group_id;

    ContactSelectAdapter contactSelectAdapter;
    UsersAdapter contactsAdapter;
    UsersTable usersTable;
    EditText searchContact, etTitle;
    TextView add_member_count,actionNext;
    ImageButton actionBack;

    RecyclerView contactsList,selected_contact_list;
    /**
     * Starts as an empty list handed to the adapter in initView. getTheList later replaces this
     * reference from a worker thread, so the adapter sees the loaded rows only after setTheData.
     */
    List<Contact> contactList =  new ArrayList<>();
    /**
     * Backs contactSelectAdapter directly, so adds and removes here appear after
     * notifyDataSetChanged. getTheList inserts the logged-in user at index 0, and doAction reads
     * the host fields from that index.
     */
    List<Contact> selectedContacts =  new ArrayList<>();
    TextView tv_nocontacts;
    Socket mSocket;
    /**
     * Kept in a field because the socket acknowledgement in doAction reads it after doAction has
     * returned.
     */
    String agenda = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_members_into_conference_layout);
        // Mode 0 is Context.MODE_PRIVATE.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
        conversationTable = ConversationTable.getInstance(this);
        usersTable = UsersTable.getInstance(this);
        permissionTable = PermissionTable.getInstance(this);

        getBundleData();

        // The cast assumes the application class is AppSocket; any other class throws
        // ClassCastException here.
        AppSocket app = (AppSocket)getApplication();

        // A socket already returned by getSocketOn is reused and only reconnected if it is down.
        // Otherwise a new one is requested with the login ID and the handlers below, and connect
        // is called only when it is not already connected.
        if(app!= null) {
            mSocket = app.getSocketOn();
            if(mSocket==null) {
                mSocket = app.getSocket(AppSocket.loginUserID,4,handlers);
                if (mSocket != null && !mSocket.connected()) {
                    mSocket.connect();
                }
            }
            else if(!mSocket.connected()) {
                mSocket.connect();
            }
        }

        initView();
    }

    /**
     * Given to getSocket; handleMessage only delegates to the superclass, so messages sent to it
     * cause no action in this screen.
     */
    Handler handlers = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }

    };


    private void getBundleData() {
        getIntent().getExtras();
    }

    private void initView() {
        actionBack = findViewById(R.id.actionBack);
        add_member_count = findViewById(R.id.add_member_count);
        actionNext = findViewById(R.id.actionNext);
        tv_nocontacts = findViewById(R.id.tv_nocontacts);
        etTitle = findViewById(R.id.etTitle);
        searchContact = findViewById(R.id.searchContact);
        contactsList = findViewById(R.id.contactsList);
        selected_contact_list = findViewById(R.id.selected_contact_list);
        contactsList.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false));

        selected_contact_list.setLayoutManager(new LinearLayoutManager(this,LinearLayoutManager.HORIZONTAL,false));
        // Reads the permission status for code 5. getTheList queries code 2 separately for its
        // contact filter, so the two isAdmin values can differ.
        boolean isAdmin = permissionTable.getThePermissionStatus(5,AppSocket.loginUserID,1);
        contactsAdapter = new UsersAdapter(contactList,true,true,isAdmin,AppSocket.loginUserID);
        // Shares the selectedContacts instance, so changes made in the methods below only need a
        // notify call to show.
        contactSelectAdapter = new ContactSelectAdapter(this, selectedContacts, true,true,false);
        contactsList.setAdapter(contactsAdapter);
        selected_contact_list.setAdapter(contactSelectAdapter);
        actionNext.setText(getString(R.string.CALL));

        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Filters through the adapter on every keystroke, passing the full current text.
                if(contactsAdapter!= null)
                    contactsAdapter.search(s.toString());

            }

            @Override
            public void afterTextChanged(Editable s) {


            }
        });

        actionNext.setOnClickListener(this);
        actionBack.setOnClickListener(this);

        // The progress dialog opens on the UI thread before the worker starts. getTheList closes
        // it when it finishes, from the worker thread.
        Helper.getInstance().openProgressWithoutText(this);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getTheList();
            }
        });
        thread.start();
    }

    private void getTheList() {
        try {

            // The returned condition string is passed as-is into the contact query at the
            // getcontactsCreateNewGroup call.
            String getCondition = permissionTable.newHavingCondition(AppSocket.loginUserID);

            // If the user's own profile is missing, no self entry goes into either list.
            Contact contacts = usersTable.getProfile(AppSocket.loginUserID);
            if(contacts!=null) {
                String ownerImageUrl = contacts.getUserPic();
                if(selectedContacts!= null ) {
                    // the logged-in user is always the first selected participant
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Contact self = new Contact();
                            self.setUserPic(ownerImageUrl);
                            self.setName("Myself");
                            self.setUserId(AppSocket.loginUserID);
                            selectedContacts.add(0, self);
                            if (contactSelectAdapter != null)
                                contactSelectAdapter.notifyDataSetChanged();
                        }
                    });

                }
            }

            // Permission code 2 for the logged-in user decides the isAdmin argument of the contact
            // query.
            boolean isAdmin = permissionTable.getThePermissionStatus(2,AppSocket.loginUserID,1);

            contactList = usersTable.getcontactsCreateNewGroup(true,AppSocket.loginUserID,getCondition,isAdmin);

            // A null or empty result shows the no-contacts text and hides the title, search box
            // and list.
            if (contactList != null && contactList.size() > 0) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the UI thread: the logged-in user, when their profile is stored,
                        // is prepended to the loaded list as an already-selected row. The label
                        // counts selectedContacts, e.g. "(1)" when only the user is in it.
                        if (contacts != null) {
                            Contact cont = new Contact();
                            cont.setUserPic(contacts.getUserPic());
                            cont.setName(contacts.getName());
                            cont.setUserId(AppSocket.loginUserID);
                            cont.setSelected(true);
                            // The user also appears in the contact list, already marked selected,
                            // as well as at index 0 of selectedContacts.
                            contactList.add(0, cont);
                        }
                        add_member_count.setVisibility(View.VISIBLE);
                        add_member_count.setText("(" + selectedContacts.size() + ")");
                        etTitle.setVisibility(View.VISIBLE);
                        contactsList.setVisibility(View.VISIBLE);
                        tv_nocontacts.setVisibility(View.GONE);
                        searchContact.setVisibility(View.VISIBLE);
                        // The adapter gets the same list instance both as its shown data and as
                        // its original list.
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
                        etTitle.setVisibility(View.GONE);
                        searchContact.setVisibility(View.GONE);
                        tv_nocontacts.setVisibility(View.VISIBLE);
                        contactsList.setVisibility(View.GONE);
                    }
                });
            }

        } catch (Exception e) {
            Helper.getInstance().closeProgressWithoutText(VideoConferenceAddMemebersActivity.this);
            e.printStackTrace();
        }
        Helper.getInstance().closeProgressWithoutText(VideoConferenceAddMemebersActivity.this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;

            case R.id.actionNext:
                // Checks run in order. An expired plan shows the upgrade toast. A missing or
                // disconnected socket, or no connectivity, shows the network toast. Otherwise the
                // running call service decides whether a call may start.
                if (!AppSocket.isPlanExpired) {
                    if (Helper.socket_conneted && mSocket != null && mSocket.connected() && Helper.getConnectivityStatus(this)) {
                        // If CattleCallService is not running, a leftover Helper.isConf flag is
                        // cleared so it cannot block a new call.
                        boolean status = Helper.getInstance().isMyServiceRunning(CattleCallService.class, this);
                        if (!status) {
                            Helper.isConf = false;
                        }

                        if (!Helper.isConf) {
                            doAction();
                        } else {
                            showToast(getString(R.string.you_are_already_in_call));
                        }
                    } else {
                        showToast(getString(R.string.Check_network_connection));
                    }
                }else{
                    showToast(getString(R.string.Please_upgrade_your_plan));

                }
                break;

        }
    }

    private void doAction() {

        try {
            agenda = etTitle.getText().toString();
            // Rejects blank text and the literal text "null". For example, "   " trims to empty
            // and shows "please enter agenda".
            if(agenda!=null && !agenda.trim().isEmpty() && !agenda.trim().equals("null") && agenda.length() != 0) {
                // An empty selection gets the same toast as having no lead.
                if (contactsAdapter != null && contactsAdapter.getSelectedContact() != null && contactsAdapter.getSelectedContact().size() > 0) {

                    // Counts selected entries whose lead flag is set. For example, two selected
                    // contacts with neither marked lead gives leadCount 0, and no call is made.
                    int leadCount = 0;
                    for (int j = 0; j < contactsAdapter.getSelectedContact().size(); j++) {
                        if (contactsAdapter.getSelectedContact().get(j) != null && contactsAdapter.getSelectedContact().get(j).isSelected() && contactsAdapter.getSelectedContact().get(j).getSelectedLead())
                            leadCount++;
                    }

                    if (leadCount > 0) {

                        // The host entry has is_host 1, status 1 and both mute flags 0. It is
                        // keyed by the login ID.
                        JSONObject param = new JSONObject();
                        JSONObject obj = new JSONObject();
                        obj.put("video_active", 1);
                        obj.put("is_host", 1);
                        obj.put("is_lead", 0);
                        obj.put("user_id", AppSocket.loginUserID);
                        obj.put("status", 1);
                        // Host fields are read from index 0 of selectedContacts, where getTheList
                        // puts the logged-in user.
                        obj.put("name", selectedContacts.get(0).getName());
                        obj.put("video_muted", 0);
                        obj.put("audio_muted", 0);
                        obj.put("entity_avatar", selectedContacts.get(0).getUserPic());
                        param.put(AppSocket.loginUserID, obj);
                        // Each selected contact gets is_host 0 and status 0, plus its own lead,
                        // video and mute flags as 1 or 0. JSONObject.put replaces an existing key,
                        // so an entry with the same user ID as an earlier one overwrites it.
                        for (int i = 0; i < contactsAdapter.getSelectedContact().size(); i++) {
                            JSONObject obj1 = new JSONObject();
                            obj1.put("video_active", contactsAdapter.getSelectedContact().get(i).getVideoEnabled() ? 1 : 0);
                            obj1.put("is_host", 0);
                            obj1.put("is_lead", contactsAdapter.getSelectedContact().get(i).getSelectedLead() ? 1 : 0);
                            obj1.put("user_id", contactsAdapter.getSelectedContact().get(i).getUserId());
                            obj1.put("status", 0);
                            obj1.put("video_muted", contactsAdapter.getSelectedContact().get(i).isVideoisMuted() ? 1 : 0);
                            obj1.put("audio_muted", contactsAdapter.getSelectedContact().get(i).getAudioisMuted() ? 1 : 0);
                            obj1.put("name", contactsAdapter.getSelectedContact().get(i).getName());
                            obj1.put("entity_avatar", contactsAdapter.getSelectedContact().get(i).getUserPic());
                            param.put(contactsAdapter.getSelectedContact().get(i).getUserId(), obj1);
                        }
                        // The payload has the shape {"participants": {userId: {...}}, "agenda":
                        // text}.
                        JSONObject bundle = new JSONObject();
                        bundle.put("participants", param);
                        bundle.put("agenda", agenda);
                        // The acknowledgement runs when the server replies. Its first argument is
                        // cast to JSONObject; a failed cast or a missing argument is caught and
                        // printed.
                        mSocket.emit("initiate_video_conference", bundle, new Ack() {
                            @Override
                            public void call(Object... args) {
                                try {
                                    JSONObject response = (JSONObject) args[0];
                                    // On success the response gains the agenda. It is then
                                    // wrapped, as a string, with the participants string and the
                                    // login ID. Music stops, the conference screen opens, and this
                                    // screen finishes.
                                    if (response != null && response.optBoolean("success")) {
                                        JSONObject obj = new JSONObject();
                                        obj.put("workspace_userid", AppSocket.loginUserID);
                                        response.put("agenda", agenda);
                                        obj.put("caller_object", response.toString());
                                        obj.put("participant_object", param.toString());
                                        Helper.getInstance().stopMusicPlayer(getApplicationContext());
                                        Navigation.getInstance().openVideoConference(VideoConferenceAddMemebersActivity.this, obj, AppSocket.loginUserID, true);
                                        VideoConferenceAddMemebersActivity.this.finish();
                                    } else {
                                        // On failure the server's message is shown, but only if a
                                        // response object arrived.
                                        if(response!=null)
                                        showToast(response.optString("message"));
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }
                        });
                    } else {
                        showToast("You cannot make call without lead");
                    }
                } else {
                    showToast("You cannot make call without lead");
                }
            }
            else{
                        showToast("please enter agenda");
                        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Posts to the UI thread, so it can be called from the socket callback and from the worker
     * thread.
     */
    public void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(VideoConferenceAddMemebersActivity.this, message);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard before leaving, then closes the progress dialog in case loading is
        // still shown.
        Helper.getInstance().hideKeyboard(this);
        super.onBackPressed();
        Helper.getInstance().closeProgressWithoutText(VideoConferenceAddMemebersActivity.this);
    }

    /**
     * The values 0 and -1 hide the counter; any other value shows it as "(count)".
     */
    public void setSelectedCount(int count) {
        try {
            if (count != 0 && count != -1) {
                add_member_count.setVisibility(View.VISIBLE);
                if (count != 0)
                    add_member_count.setText("(" + count + ")");
                else
                    add_member_count.setVisibility(View.GONE);
            } else {
                add_member_count.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses the counter back from its label text, so the label must stay in the "(n)" form. For
     * example, "(3)" becomes 3, which is above 2, so the label shows "(2)". With "(2)", the label
     * shows "(1)" only when group_id is set, and is hidden otherwise. Text that does not parse
     * throws NumberFormatException, which the catch below prints.
     */
    public void removeMemberintoContactList(Contact userData) {
        if (userData != null) {
            try {
                // Selecting the existing search text lets the next keystroke replace it.
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }

                if (contactList != null && contactList.size() > 0) {

                    if (add_member_count != null) {
                        String countData = add_member_count.getText().toString().trim();
                        int countInt = Integer.parseInt(countData.replace("(", "")
                                .replace(")", ""));
                        if (countInt > 2) {
                            add_member_count.setText("(" + (countInt - 1) + ")");
                        } else if (group_id != null && !group_id.trim().isEmpty() && !group_id.trim().equals("null")) {
                            int count = countInt - 1;
                            if (count == 0) {
                                add_member_count.setVisibility(View.GONE);
                            } else {
                                add_member_count.setText("(" + count + ")");
                                add_member_count.setVisibility(View.VISIBLE);
                            }
                        } else {
                            add_member_count.setVisibility(View.GONE);
                        }
                    }


                    // Only the first non-header row whose user ID matches is changed. That row's
                    // ID is passed to the adapter's original list, the row is unselected, and any
                    // search text is cleared before the single row is redrawn.
                    for (int i = 0; i < contactList.size(); i++) {
                        if (!contactList.get(i).isHeader() && contactList.get(i).getUserId() != null && contactList.get(i).getUserId().equals(userData.getUserId())) {
                            contactsAdapter.updateTheOriginaleContactList(contactList.get(i).getUserId());
                            contactList.get(i).setSelected(false);
                            if (searchContact != null && searchContact.getText().toString() != null && searchContact.getText().toString().trim().length() > 0)
                                searchContact.getText().clear();

                            if (contactsAdapter != null) {
                                contactsAdapter.notifyItemChanged(i, contactList.get(i));
                                break;
                            }

                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeMemberintoList(Contact userData) {
        if (userData != null) {
            try {
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }

                // List.remove(Object) removes only the first element that equals userData. Nothing
                // changes if there is no such element.
                selectedContacts.remove(userData);
                if (contactSelectAdapter == null) {
                    // A missing adapter is recreated with different flags from initView's (true,
                    // false, false) and attached to the strip.
                    contactSelectAdapter = new ContactSelectAdapter(this, selectedContacts, true,false,false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else {
                    contactSelectAdapter.notifyDataSetChanged();

                }

                // The strip is hidden once nothing is selected; addMemberintoList shows it again.
                if (selectedContacts == null || selectedContacts.size() == 0) {
                    if (selected_contact_list != null) {
                        selected_contact_list.setVisibility(View.GONE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    private void closeKeyboard(){
    }

    public void addMemberintoList(Contact userData) {
        if (userData != null) {
            try {
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }

                // Shows the strip again if an earlier removal emptied and hid it.
                if (selected_contact_list != null && selected_contact_list.getVisibility() == View.GONE)
                    selected_contact_list.setVisibility(View.VISIBLE);

                selectedContacts.add(userData);
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(this, selectedContacts, true,false,false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else {
                    contactSelectAdapter.notifyDataSetChanged();
                }

                // Scrolls to the new list size. With three items after the add, this passes 3, one
                // past the last index 2.
                int userPosition = selectedContacts.size();
                selected_contact_list.smoothScrollToPosition(userPosition);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

}
