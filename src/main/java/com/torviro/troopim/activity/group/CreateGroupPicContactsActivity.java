/*
 * Lets the user pick contacts, either to start a new group or to add members to the group named by
 * a "group_id" extra. The launch intent sets the mode and any preselected ids. setContactsList
 * then loads rows from the local user and permission tables into a shared list that the contacts
 * adapter also holds, and mirrors picked rows in a horizontal strip of selected contacts. The
 * adapters call back into the public add/remove/count methods as rows are toggled. Socket-side
 * code reaches this screen through the handler stored in HandlerHolder.creategroupuiHandler, which
 * can reload the list, drop a user or refresh a permission flag. The next action checks
 * connectivity and per-user permissions, then either opens CreateGroupActivity or returns the
 * picks to the caller.
 */
package com.torviro.troopim.activity.group;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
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
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.adapter.ContactsAdapter;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.adapter.ContactSelectAdapter;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.listner.RecyclerScrollListener;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateGroupPicContactsActivity extends AppBaseCompactActivity implements View.OnClickListener {
    TextView actionNext, noData, lable_addMember, add_member_count;
    RecyclerView contactsList, selected_contact_list;
    ContactsAdapter contactsAdapter;
    ContactSelectAdapter contactSelectAdapter;
    ImageButton scrollUp;
    ImageView clear_the_text, add_the_user;
    EditText searchContact;
    LinearLayoutManager linearLayoutManager, layoutManager;
    LinearLayout selected_list_view;
    SharedPreferences sharedPreferences;
    RelativeLayout searchPannel;
    /**
     * Ids handed over by CreateGroupActivity when this screen was not started for a result; a
     * non-empty list switches setContactsList to preselect those rows.
     */
    List<String> selected_list = new ArrayList<>();
    /**
     * Rows shown by the contacts adapter; once the adapter exists this same list object is
     * refilled in place rather than replaced.
     */
    List<Contact> contactList = new ArrayList<>();
    /**
     * Contacts shown in the horizontal strip; in create mode a "Myself" entry is put at index 0 on
     * the first load.
     */
    List<Contact> selectedContactList = new ArrayList<>();
    String group_id;
    RelativeLayout rlAirGroup;
    CheckBox cbAirtimeGroup;
    boolean is_orange_member = false;
    TextView tvAitGroupText;
    /**
     * True while the screen is adding to an existing group, false while creating one; set on every
     * setContactsList call.
     */
    public static boolean isAddMemeber;
    /**
     * Raw string from EXTRA_DATA when started for a result, passed unchanged to the group-mode
     * user table queries.
     */
    String previouslySelectedList;
    private long mLastClickTime = 0;
    /**
     * Intent key read by handleIntent for the previously selected list when a caller waits for a
     * result.
     */
    public static String EXTRA_DATA = "extra_data";
    @SuppressLint("HandlerLeak")
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1125:
                    JSONObject object = (JSONObject) msg.obj;
                    // The message body is not read; the flag is re-read from the permission table.
                    updatePermission(object);
                    break;
                case 21:
                    // Reload with position 1 so the "Myself" entry and preselected rows are not
                    // added to the strip a second time.
                    setContactsList(1);
                    break;
                case 10:
                    object = (JSONObject) msg.obj;
                    // Status 0 or 2 removes only that user from both lists; any other status
                    // rebuilds the whole list from the tables.
                    if (object.optInt("status") == 0 || object.optInt("status") == 2) {
                        removeTheUserFromList(object);
                        if (contactsAdapter != null) {
                            contactsAdapter.notifyDataSetChanged();
                        }
                        removeTheSelectedUserList(object);
                        if (contactSelectAdapter != null) {
                            contactSelectAdapter.notifyDataSetChanged();
                        }
                    } else {
                        setContactsList(1);
                    }
                    break;
            }
        }
    };
    int totalItemCount;
    int pastVisiblesItems;
    UsersTable usersTable;
    PermissionTable permissionTable;
    /**
     * Preselected ids stored as JSON keys that map to themselves, so setContactsList can test
     * membership with has().
     */
    JSONObject unreadMessagesObj;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme has to be applied before setContentView, otherwise the inflated views keep the
        // default style.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", 0);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_create_group_pic_contacts);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Restores the logged-in id from preferences when it is null, blank or the text "null",
        // because every table query below is keyed by it.
        if ( AppSocket.loginUserID == null|| AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")){
            AppSocket.loginUserID = sharedPreferences.getString("user_id","");
        }
        if (permissionTable == null){
            permissionTable = PermissionTable.getInstance(this);
        }
        if (usersTable == null){
            usersTable = UsersTable.getInstance(this);
        }
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        // Registers this screen's handler so socket messages reach it; onDestroy clears it only if
        // it still points here.
        HandlerHolder.creategroupuiHandler = uiHandler;
        // Must run before initViews, which reads group_id for the label and calls setContactsList
        // that uses selected_list and unreadMessagesObj.
        handleIntent();
        initViews();


    }

    @Override
    protected void onResume() {
        // Registration is repeated on resume and restart so the handler is restored after another
        // screen has replaced it.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        HandlerHolder.creategroupuiHandler = uiHandler;
        super.onResume();
    }

    @Override
    protected void onRestart() {
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        HandlerHolder.creategroupuiHandler = uiHandler;
        super.onRestart();
    }

    @Override
    protected void onDestroy() {
        if (HandlerHolder.creategroupuiHandler == uiHandler) {
            HandlerHolder.creategroupuiHandler = null;
        }
        // Drops pending messages so none are handled after the views are gone.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void updatePermission(JSONObject message){
        if (permissionTable == null){
            permissionTable = PermissionTable.getInstance(this);
        }
        // Permission type 5 drives the adapter's orange-dot flag; the adapter is refreshed only
        // when the flag actually changes.
        boolean isPermissionAccess = permissionTable.getThePermissionStatus(5,AppSocket.loginUserID,1);
        if (contactsAdapter != null && ContactsAdapter.isOrnageDot!=isPermissionAccess){
            ContactsAdapter.isOrnageDot = isPermissionAccess;
            contactsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Removes the first strip entry whose user id equals the message's "user_id" and tells the
     * strip adapter which position went away.
     */
    private void removeTheSelectedUserList(JSONObject message) {
        try {
            if (selectedContactList != null && selectedContactList.size() > 0) {
                for (int h = 0; h < selectedContactList.size(); h++) {
                    if (selectedContactList.get(h).getUserId() != null) {
                        if (selectedContactList.get(h).getUserId().equals(message.optString("user_id"))) {
                            selectedContactList.remove(h);
                            contactSelectAdapter.notifyItemRemoved(h);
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
     * Removes the first matching row; a selected row is unselected first through
     * removeMemberintoContactList so the count label drops by one before the row disappears.
     */
    private void removeTheUserFromList(JSONObject message) {
        try {
            if (contactList != null && contactList.size() > 0) {
                for (int h = 0; h < contactList.size(); h++) {
                    if (contactList.get(h).getUserId() != null) {
                        if (contactList.get(h).getUserId().equals(message.optString("user_id"))) {
                            if (contactList.get(h).isSelected()) {
                                removeMemberintoContactList(contactList.get(h));
                            }
                            contactList.remove(h);
                            contactsAdapter.notifyItemRemoved(h);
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
     * Two launch paths: a caller waiting for a result passes EXTRA_DATA and an optional group_id,
     * while a plain start carries the ids list under CreateGroupActivity's EXTRA_DATA key.
     */
    public void handleIntent() {
        if (getCallingActivity() != null) {
            if (getIntent().getStringExtra(EXTRA_DATA) != null && !getIntent().getStringExtra(EXTRA_DATA).isEmpty()) {
                previouslySelectedList = getIntent().getStringExtra(EXTRA_DATA);
            }
            group_id = getIntent().getStringExtra("group_id");
        } else {
            if (getIntent().getStringArrayListExtra(CreateGroupActivity.EXTRA_DATA) != null) {
                // For example, ids ["a","b"] become the object {"a":"a","b":"b"}.
                selected_list = getIntent().getStringArrayListExtra(CreateGroupActivity.EXTRA_DATA);
                if (selected_list != null && selected_list.size() > 0) {
                    unreadMessagesObj = new JSONObject();
                    for (int i = 0; i < selected_list.size(); i++) {
                        try {
                            unreadMessagesObj.put(selected_list.get(i), selected_list.get(i));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }
    }

    public void initViews() {
        searchContact = findViewById(R.id.searchContact);
        rlAirGroup = findViewById(R.id.rlAirGroup);
        cbAirtimeGroup = findViewById(R.id.cbAirtimeGroup);
        tvAitGroupText = findViewById(R.id.tvAitGroupText);
        Drawable img = getResources().getDrawable(R.drawable.ic_airgroup_small);
        tvAitGroupText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        rlAirGroup.setOnClickListener(this);
        rlAirGroup.setVisibility(View.GONE);
        selected_contact_list = findViewById(R.id.selected_contact_list);
        // The selected strip scrolls horizontally, the main contacts list vertically.
        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);
        selected_contact_list.setLayoutManager(linearLayoutManager);
        lable_addMember = findViewById(R.id.lable_addMember);
        // A non-null group_id means add-member mode, reflected in the header label.
        if (group_id != null) {
            lable_addMember.setText(getString(R.string.Group_Members));
        } else {
            lable_addMember.setText(getString(R.string.Add_Members));
        }
        contactsList = findViewById(R.id.contactsList);
        layoutManager = new LinearLayoutManager(CreateGroupPicContactsActivity.this);
        contactsList.setLayoutManager(layoutManager);
        searchContact.clearFocus();
        searchPannel = findViewById(R.id.searchPannel);
        noData = findViewById(R.id.noData);
        actionNext = findViewById(R.id.actionNext);
        add_member_count = findViewById(R.id.add_member_count);
        clear_the_text = findViewById(R.id.clear_the_text);
        add_the_user = findViewById(R.id.add_the_user);
        scrollUp = findViewById(R.id.scrollUp);
        scrollUp.setOnClickListener(this);
        // Shows or hides the scroll-to-top button as the list moves.
        contactsList.addOnScrollListener(recyclerScrollListener);
        add_the_user.setOnClickListener(this);
        clear_the_text.setOnClickListener(this);
        selected_list_view = findViewById(R.id.selected_list_view);
        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Filtering is left to the adapter, which keeps the full list set through
                // setTheOriginalList.
                if (contactsAdapter != null)
                    contactsAdapter.search(s.toString());
                if (s.toString().length() > 0) {
                    clear_the_text.setVisibility(View.VISIBLE);
                } else {
                    clear_the_text.setVisibility(View.GONE);
                    // An empty query also hides the add button that addMemberintoList shows while
                    // a query is active.
                    add_the_user.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Position 0 marks the first load, which may seed the strip with "Myself" and the
        // preselected rows.
        setContactsList(0);
    }

    /**
     * position is 0 on the first load and 1 on handler-driven reloads; only 0 adds entries to the
     * strip, so a reload keeps it free of repeats.
     */
    public void setContactsList(int position) {
        if (permissionTable == null){
            permissionTable = PermissionTable.getInstance(this);
        }
        if (usersTable == null){
            usersTable = UsersTable.getInstance(this);
        }
        // Remembers the list object the adapter already holds, so new query results can be copied
        // into it below.
        List<Contact> shownList = contactList;
        // Condition built by the permission table and passed to each user table query here.
        String idKey = permissionTable.newHavingCondition(AppSocket.loginUserID);
        if (group_id != null) {
            isAddMemeber = true;
            selected_list_view.setVisibility(View.GONE);
            boolean isPermissionAccess = permissionTable.getThePermissionStatus(2,AppSocket.loginUserID,1);
            // Two group-mode queries: the second call's rows are appended to the first and the
            // whole list is resorted by Contact's natural order.
            List<Contact> exclusivelyAdded = usersTable.getcontactsFiltereds(previouslySelectedList,group_id,AppSocket.loginUserID,idKey,isPermissionAccess,true);

            contactList = usersTable.getcontactsFiltered(previouslySelectedList,group_id,AppSocket.loginUserID,idKey,isPermissionAccess);
            if (exclusivelyAdded != null && exclusivelyAdded.size() > 0) {
                contactList.addAll(exclusivelyAdded);
                Collections.sort(contactList);
            }
        } else {
            isAddMemeber = false;

            Contact profile = usersTable.getProfile(AppSocket.loginUserID);

            // Only the first load adds the logged-in user's own entry, and only when a profile
            // with a picture exists.
            if (position != 1) {
                if (profile != null && profile.getUserPic() != null) {
                    String userPicture = profile.getUserPic();
                    if (selectedContactList != null) {

                        Contact contact = new Contact();
                        contact.setUserPic(userPicture);
                        contact.setName("Myself");
                        contact.setUserId(AppSocket.loginUserID);
                        selectedContactList.add(0, contact);
                    }
                }
            }

            // Permission type 2 is passed to the query that builds the create-group list.
            boolean isPermissionAccess = permissionTable.getThePermissionStatus(2,AppSocket.loginUserID,1);
            contactList = usersTable.getcontactsCreateNewGroup(true,AppSocket.loginUserID,idKey,isPermissionAccess);

        }

        // Once the adapter exists it holds the old list object; copying the new rows into that
        // object keeps the adapter and this activity working on one list. E.g. old list of 5 rows,
        // query returns 7: the old object is cleared, refilled with the 7 rows, and becomes
        // contactList again.
        if (contactsAdapter != null && shownList != null && shownList != contactList) {
            shownList.clear();
            if (contactList != null) {
                shownList.addAll(contactList);
            }
            contactList = shownList;
            contactsAdapter.setTheOriginalList(contactList);
        }
        // An empty result shows the no-data text and hides the list, search and next action;
        // INVISIBLE keeps the next action's layout space.
        if (contactList != null && contactList.size() > 0) {
            noData.setVisibility(View.GONE);
            searchPannel.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.VISIBLE);
            actionNext.setVisibility(View.VISIBLE);
            // Rows whose id was passed in are marked selected, the rest unselected; the strip only
            // gains them on the first load.
            if (selected_list != null && selected_list.size() > 0) {
                for (int k = 0; k < contactList.size(); k++) {
                    final String userID = contactList.get(k).getUserId();
                    if (unreadMessagesObj.has(userID)) {
                        add_member_count.setVisibility(View.VISIBLE);
                        // Shows one more than the number of passed ids, in line with the "(1)"
                        // shown in create mode with nothing preselected; e.g. 3 ids give "(4)".
                        add_member_count.setText("(" + (selected_list.size() + 1) + ")");
                        contactList.get(k).setSelected(true);
                        if (position != 1) {
                            selectedContactList.add(contactList.get(k));
                        }
                    } else {
                        contactList.get(k).setSelected(false);

                    }
                }
            } else {
                // In create mode with no preselection every row starts unselected; in group mode
                // the selection flags come as the query set them.
                if (group_id == null) {
                    for (int k = 0; k < contactList.size(); k++) {
                        contactList.get(k).setSelected(false);

                    }
                }
                if (group_id != null) {
                    add_member_count.setVisibility(View.GONE);
                } else {
                    add_member_count.setVisibility(View.VISIBLE);
                    add_member_count.setText("(" + 1 + ")");
                }
            }
            if (contactsAdapter == null) {
                if (permissionTable == null){
                    permissionTable = PermissionTable.getInstance(this);
                }
                // The adapter gets the type-5 permission flag at creation; updatePermission keeps
                // it current afterwards.
                boolean isPermissionAccess = permissionTable.getThePermissionStatus(5,AppSocket.loginUserID,1);
                contactsAdapter = new ContactsAdapter(contactList, true, false,isPermissionAccess);
                contactsList.setAdapter(contactsAdapter);
            } else {
                contactsAdapter.notifyDataSetChanged();
            }
            // The strip shows whenever it has entries, even after group mode hid it earlier in
            // this call.
            if (selectedContactList != null && selectedContactList.size() > 0) {
                selected_list_view.setVisibility(View.VISIBLE);
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(CreateGroupPicContactsActivity.this, selectedContactList, true, false,false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else {
                    contactSelectAdapter.notifyDataSetChanged();
                }
            } else {
                selected_list_view.setVisibility(View.GONE);
            }

        } else {
            noData.setVisibility(View.VISIBLE);
            searchPannel.setVisibility(View.GONE);
            contactsList.setVisibility(View.GONE);
            actionNext.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onClick(View view) {
        // Restores focusability of the search box on any click handled here.
        if (!searchContact.isFocusable()) {
            searchContact.setFocusable(true);
        }
        switch (view.getId()) {
            case R.id.actionNext:
                doAction();
                break;
            case R.id.arrowd:
                onBackPressed();
                break;
            case R.id.clear_the_text:
                searchContact.getText().clear();
                clear_the_text.setVisibility(View.GONE);
                break;
            case R.id.scrollUp:
                // Scrolling is skipped when there are no rows.
                if (contactList != null && contactList.size() > 0) {
                    contactsList.scrollToPosition(0);
                }
                break;
            case R.id.add_the_user:
                // Clears the query after a pick made while searching, hides this button and closes
                // the keyboard.
                searchContact.getText().clear();
                add_the_user.setVisibility(View.GONE);
                Helper.getInstance().closeKeyBoard(CreateGroupPicContactsActivity.this, view);
                break;
        }
    }

    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScrollUp() {

        }

        @Override
        public void onScrollDown() {

        }

        @Override
        public void onScroll(RecyclerView recyclerView, int dx, int dy) {
            // Only on upward or no movement: once the first fully visible row is among the top
            // three, the button is hidden.
            if (dy <= 0) {
                totalItemCount = layoutManager.getItemCount();
                pastVisiblesItems = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (pastVisiblesItems < 3) {
                    scrollUp.post(new Runnable() {
                        @Override
                        public void run() {
                            if (scrollUp.getVisibility() == View.VISIBLE)
                                scrollUp.setVisibility(View.GONE);
                        }
                    });
                }

            }
            // Shown whenever the first visible row is past index 3, e.g. at row 4 or later.
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            if (firstVisibleItem > 3) {
                // Visibility changes are posted to run after the current scroll callback, and only
                // when the state would change.
                scrollUp.post(new Runnable() {
                    @Override
                    public void run() {
                        if (scrollUp.getVisibility() != View.VISIBLE)
                            scrollUp.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };

    /**
     * Returns permission type 2 only for an orange member with a real group id; otherwise true,
     * and false if a lookup throws.
     */
    private boolean checkPermissions() {
        try {
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(getApplicationContext());
            }
            if (usersTable.isOrangeMember(AppSocket.loginUserID)) {
                if (permissionTable == null){
                    permissionTable = PermissionTable.getInstance(this);
                }
                if (group_id != null && !group_id.trim().isEmpty() && !group_id.equals("null")) {
                    return permissionTable.getThePermissionStatus(2, AppSocket.loginUserID, 1);
                }
            }
        } catch (Exception e){
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Posts the toast to the UI thread so it can be called from any thread.
     */
    private void showToast(final String message){
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(CreateGroupPicContactsActivity.this,message);
            }
        });
    }

    /**
     * Validation order: at least one pick, then network, then for orange members permission types
     * 1 and 2 plus the OCG checks, or for others the orange-user check; any failure shows a toast
     * and stays on screen.
     */
    public void doAction() {
        try {
            if (usersTable == null){
                usersTable = UsersTable.getInstance(getApplicationContext());
            }

            ArrayList<Contact> selectedUserList = contactsAdapter.getSelectedUsersAsParcelable();
            if (selectedUserList != null && selectedUserList.size() > 0) {
                if (Helper.getConnectivityStatus(this)) {
                    if (usersTable.isOrangeMember(AppSocket.loginUserID)) {
                        // Both chat types 1 and 2 must be allowed before the per-user checks run.
                        if (checkPermissions(1) && checkPermissions(2)) {
                            if (checkEachUserPermisssion(true)){
                                moveToNextAction(selectedUserList);
                            } else {
                                if (group_id != null && !group_id.trim().isEmpty()) {
                                    showToast(getString(R.string.addmembers_error_message));
                                } else {
                                    showToast(getString(R.string.creategroup_error_message));
                                }
                            }
                        } else {
                            showToast(getString(R.string.You_dont_have_permission_to_create_group_Please_contact_your_company_admin));
                        }
                    } else {
                        // Non-orange members only pass the check of picked orange users against
                        // their own allowed list.
                        if (checkEachUserPermisssion(false)){
                            moveToNextAction(selectedUserList);
                        } else {
                            // The error text depends on whether members are being added or a group
                            // created.
                            if (group_id != null && !group_id.trim().isEmpty()) {
                                showToast(getString(R.string.addmembers_error_message));
                            } else {
                                showToast(getString(R.string.creategroup_error_message));
                            }
                        }
                    }
                } else {
                    showToast(getString(R.string.Check_network_connection));
                }
            } else {
                showToast(getString(R.string.Select_at_least_one_user));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Without a calling activity the picks go forward to CreateGroupActivity; with one they are
     * returned as RESULT_OK. Both paths finish this screen and use the same extra key.
     */
    private void moveToNextAction(ArrayList<Contact> selectedUserList){
        try {
            if (getCallingActivity() == null && selectedUserList.size() > 0) {
                Intent intent = new Intent(CreateGroupPicContactsActivity.this, CreateGroupActivity.class);
                intent.putParcelableArrayListExtra("com_torviro_troopim_action_data", selectedUserList);
                startActivity(intent);
                finish();
            } else if (getCallingActivity() != null && selectedUserList.size() > 0) {
                Intent intent = new Intent();
                intent.putParcelableArrayListExtra("com_torviro_troopim_action_data", selectedUserList);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of the array for userId; returns true on the first match and false for a null or
     * empty array or when reading throws.
     */
    private boolean checkTheUserStatus(JSONArray users_list, String userId){
        boolean isAccess = false;
        try {
            if (users_list != null && users_list.length() > 0){
                for (int i=0; i<users_list.length(); i++){
                    // Each element's string form has one leading and one trailing double quote
                    // stripped before comparing, so "\"u1\"" matches u1.
                    if (users_list != null && users_list.get(i).toString().replaceAll("^\"|\"$", "").equals(userId)){
                        isAccess = true;
                        break;
                    } else {
                        isAccess = false;
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return isAccess;
    }

    /**
     * Looks up the permission for the given chat type for the logged-in user; a thrown error
     * counts as no access.
     */
    private boolean checkPermissions(int chatType) {
        boolean isAccessGroup = false;
        try {
            if (permissionTable == null){
                permissionTable = PermissionTable.getInstance(this);
            }
            isAccessGroup = permissionTable.getThePermissionStatus(chatType,AppSocket.loginUserID,1);
        } catch (Exception e){
            e.printStackTrace();
            isAccessGroup = false;
        }
        return isAccessGroup;
    }

    /**
     * Returns false only when a picked user is missing from an allowed list; every other path,
     * including missing data or a thrown error, ends in true.
     */
    private boolean checkEachUserPermisssion(boolean isOCGAccess) {
        try {
            if (permissionTable == null) {
                permissionTable = new PermissionTable(this);
            }
            if (!isOCGAccess) {
                // Orange-member list check for non-orange users: the logged-in user's own id is
                // dropped, then each remaining picked orange user must be in getMyOrangeUsers.
                if (contactsAdapter.getSelectedUsersAsParcelable().size() > 0) {
                    List<String> selected_list = contactsAdapter.getSelectedOrangeUser();
                    if (selected_list != null && selected_list.size() > 0){
                        for (int i=0; i < selected_list.size(); i++){
                            if (selected_list.get(i).equals(AppSocket.loginUserID)){
                                selected_list.remove(i);
                            }
                        }
                    }
                    JSONArray myOrangeUsers = permissionTable.getMyOrangeUsers(AppSocket.loginUserID);
                    if (myOrangeUsers != null && myOrangeUsers.length() > 0 && selected_list != null && selected_list.size() > 0){
                        boolean isAccess = true;
                        for (int y=0; y < selected_list.size(); y++){
                            isAccess = checkTheUserStatus(myOrangeUsers,selected_list.get(y).trim());
                            if (!isAccess){
                                isAccess = false;
                                break;
                            }
                        }
                        // The result is returned only when both lists have entries; otherwise
                        // control falls through to the final true.
                        return isAccess;
                    }
                }
            } else {
                // For orange members the type-2 permission info under key "4" holds a
                // communication_with object that may restrict normal and orange users.
                JSONObject permissionObj = permissionTable.getThePermissionInfo(AppSocket.loginUserID,2);
                if (permissionObj != null && AppSocket.loginUserID != null && permissionObj.has("4")) {
                    JSONObject ocgObject = permissionObj.optJSONObject("4");
                    JSONObject communicationWithObj = ocgObject.optJSONObject("communication_with");
                    if (communicationWithObj != null) {
                        // all_users 0 with a non-empty users array restricts normal users: a
                        // picked user outside it returns false at once, a full match moves on to
                        // the orange check.
                        if (communicationWithObj.optInt("all_users") == 0){
                            if (communicationWithObj.optJSONArray("users").length() > 0) {
                                List<String> selected_list = contactsAdapter.getSelectedNormalUser();
                                if (selected_list != null && selected_list.size() > 0){
                                    for (int i=0; i < selected_list.size(); i++){
                                        if (selected_list.get(i).equals(AppSocket.loginUserID)){
                                            selected_list.remove(i);
                                        }
                                    }
                                }
                                JSONArray users_list = communicationWithObj.optJSONArray("users");
                                if (users_list != null && users_list.length() > 0 && selected_list != null && selected_list.size() > 0){
                                    boolean isAccess = true;
                                    for (int y=0; y < selected_list.size(); y++){
                                        isAccess = checkTheUserStatus(users_list,selected_list.get(y).trim());
                                        if (!isAccess){
                                            isAccess = false;
                                            return isAccess;
                                        }
                                    }
                                }
                            }
                        }
                        // all_orange_users 0 with a non-empty orange_users array restricts orange
                        // users, and this check's result is returned directly.
                        if (communicationWithObj.optInt("all_orange_users") == 0) {
                            if (communicationWithObj.optJSONArray("orange_users").length() > 0) {

                                List<String> selected_list = contactsAdapter.getSelectedOrangeUser();
                                if (selected_list != null && selected_list.size() > 0){
                                    for (int i=0; i < selected_list.size(); i++){
                                        if (selected_list.get(i).equals(AppSocket.loginUserID)){
                                            selected_list.remove(i);
                                        }
                                    }
                                }

                                JSONArray orange_users = communicationWithObj.optJSONArray("orange_users");
                                if (orange_users != null && orange_users.length() > 0 && selected_list != null && selected_list.size() > 0){
                                    boolean isAccess = true;
                                    for (int y=0; y < selected_list.size(); y++){
                                        isAccess = checkTheUserStatus(orange_users,selected_list.get(y).trim());
                                        if (!isAccess){
                                            isAccess = false;
                                            break;
                                        }
                                    }
                                    return isAccess;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached when no restriction applied, a list was empty, or a step threw.
        return true;
    }

    @Override
    public void onBackPressed() {
        try {
            // Clearing the search does not consume the back press; the checks below still run.
            if (searchContact.getText().length() > 0) {
                Helper.getInstance().closeKeyBoard(CreateGroupPicContactsActivity.this, searchContact);
                searchContact.setText("");
            }
            // A full-screen call or conference view takes the back press before the activity does
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview
                    && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null
                    && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
            } else {
                // With no call view taking the press, the screen closes with the right-slide
                // animation.
                super.onBackPressed();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every finish, including the ones after the next action, uses the right-slide animation.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * count comes from the caller; 0 and -1 hide the label. In group mode one is subtracted, so 3
     * shows "(2)" and 1 hides the label.
     */
    public void setSelectedCount(int count) {
        try {
            if (count == 0 || count == -1) {
                add_member_count.setVisibility(View.GONE);
            } else {
                clear_the_text.setVisibility(View.GONE);
                add_member_count.setVisibility(View.VISIBLE);
                if (group_id != null){
                    count--;
                }
                if (count != 0) {
                    add_member_count.setText("(" + count + ")");
                } else {
                    add_member_count.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a picked contact to the strip, showing the strip if hidden and scrolling to its end.
     */
    public void addMemberintoList(Contact object) {

        if (object != null) {
            try {
                // While a query is active its text is selected, so the next keystroke replaces it,
                // and the add button appears to clear it.
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                    add_the_user.setVisibility(View.VISIBLE);
                }
                if (selected_list_view == null || selected_list_view.getVisibility() == View.GONE) {
                    selected_list_view.setVisibility(View.VISIBLE);
                }
                selectedContactList.add(object);
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(CreateGroupPicContactsActivity.this, selectedContactList, true, false,false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else {
                    contactSelectAdapter.notifyDataSetChanged();
                }
                selected_contact_list.smoothScrollToPosition(selectedContactList.size());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Removes the contact from the strip by equality and hides the strip once it is empty.
     */
    public void removeMemberintoList(Contact object) {
        if (object != null) {
            try {
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }
                selectedContactList.remove(object);
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(CreateGroupPicContactsActivity.this, selectedContactList, true, false,false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else {
                    contactSelectAdapter.notifyDataSetChanged();
                }
                if (selectedContactList == null || selectedContactList.size() == 0) {
                    if (selected_list_view != null) {
                        selected_list_view.setVisibility(View.GONE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Lowers the count label by one and unselects every non-header row with the same user id.
     */
    public void removeMemberintoContactList(Contact object) {
        if (object != null) {
            try {

                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }
                if (contactList != null && contactList.size() > 0) {
                    if (add_member_count != null) {
                        // Reads the number back from the label text, e.g. "(3)" gives 3; text that
                        // does not parse throws and the catch ends the method before any row is
                        // unselected.
                        int count = Integer.parseInt(add_member_count.getText().toString().trim().replace("(", "").replace(")", ""));
                        // Above 2 the label just drops by one, e.g. "(3)" becomes "(2)".
                        if (count > 2) {
                            add_member_count.setText("(" + (count - 1) + ")");
                        } else {
                            // In group mode "(2)" becomes "(1)" and "(1)" hides the label; in
                            // create mode a count of 2 or less hides it.
                            if (group_id != null && !group_id.trim().isEmpty() && !group_id.trim().equals("null")) {
                                int countF = count - 1;
                                if (countF == 0) {
                                    add_member_count.setVisibility(View.GONE);
                                } else {
                                    add_member_count.setText("(" + countF + ")");
                                    add_member_count.setVisibility(View.VISIBLE);
                                }
                            } else {
                                add_member_count.setVisibility(View.GONE);
                            }
                        }
                    }
                    for (int i = 0; i < contactList.size(); i++) {
                        if (!contactList.get(i).isHeader()) {
                            if (contactList.get(i).getUserId() != null) {
                                if (contactList.get(i).getUserId().equals(object.getUserId())) {
                                    contactList.get(i).setSelected(false);
                                    if (contactsAdapter != null) {
                                        // The row object is passed as payload to the adapter's
                                        // partial update for that position.
                                        contactsAdapter.notifyItemChanged(i, contactList.get(i));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Swaps the list for the no-data text, only when the list is showing.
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
     * Swaps the no-data text back for the list, only when the no-data text is showing.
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
