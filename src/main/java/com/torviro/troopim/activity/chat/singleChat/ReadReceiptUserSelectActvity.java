/*
 * Lets the user pick contacts for a read receipt and hands the chosen user ids back to the
 * activity that started it. onCreate applies the saved theme, opens the permission and user
 * tables, reads any preselected ids and the receiver id from the intent, then builds the views and
 * loads the list through setContactsList. Contacts are loaded only when a receiver id was passed,
 * and preselected ids are marked and shown as chips in a horizontal strip. Status and permission
 * messages arriving on uiHandler remove users or reload the list. Leaving through the next action
 * or the back key returns RESULT_OK with the ids held by the chip adapter.
 */
package com.torviro.troopim.activity.chat.singleChat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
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
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReadReceiptUserSelectActvity extends AppBaseCompactActivity implements View.OnClickListener {
    ContactsAdapter contactsAdapter;
    TextView actionNext, clear_the_text, add_member_count;
    RelativeLayout rlAirGroup;
    SharedPreferences sharedPreferences;
    PermissionTable permissionTable;
    UsersTable usersTable;
    int totalItemCount, pastVisiblesItems;
    TextView noData, lable_addMember;
    EditText searchContact;
    RecyclerView selected_contact_list;
    RelativeLayout searchPannel;
    /**
     * Rows shown in the main list; it is replaced only by the load in setContactsList and starts
     * empty, so with no receiver id it stays empty and the no-data view is shown.
     */
    List<Contact> contactList = new ArrayList<>();
    /**
     * Contacts shown as chips in the horizontal strip; rebuilt from the intent ids on each load
     * and changed by the add and remove methods below.
     */
    List<Contact> selectedContactList = new ArrayList<>();
    /**
     * User ids passed in by the caller under the same extra key this screen uses for its result,
     * so a previous result can be fed back in.
     */
    List<String> selected_list = new ArrayList<>();
    boolean is_orange_member = false, isReadReceiptCheck = false;
    ImageButton scrollUp;
    public static String EXTRA_DATA = "extra_data";
    LinearLayoutManager linearLayoutManager;
    LinearLayout selected_list_view;
    RecyclerView contactsList;
    LinearLayoutManager layoutManager;
    ImageView add_the_user, ivReadReceiptButton;
    ContactSelectAdapter contactSelectAdapter;
    String receiver_id, previouslySelectedList;
    /**
     * Static, so it is shared by every instance and stays set after this screen closes; set to
     * true whenever a load runs with a receiver id.
     */
    public static boolean isAddMemeber = false;
    /**
     * Lookup of the preselected ids, used only for has() checks; it exists only when the intent
     * supplied at least one id.
     */
    JSONObject unreadMessagesObj;
    private long mLastClickTime = 0;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The configuration change can arrive before onCreate has read the preferences, so they
        // are fetched here if still unset.
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean themeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean themeDefault = sharedPreferences.getBoolean("theme_default", false);

            // The screen follows the system night mode only when the user has not chosen a theme
            // or has picked the default one; an explicit choice is left as it is.
            if (!themeSelected || themeDefault) {
                int nightModeFlags = newConfig.uiMode;
                // uiMode must equal exactly the normal UI type combined with one night flag, so
                // other UI types never trigger a rebuild; either match recreates the activity so
                // the new mode applies.
                if (nightModeFlags == (Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_NO)) {
                    recreate();
                } else if (nightModeFlags == (Configuration.UI_MODE_TYPE_NORMAL | Configuration.UI_MODE_NIGHT_YES)) {
                    recreate();
                }
            }
        }

    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // The theme must be set before setContentView so the layout is inflated with the chosen
        // style; 1 selects dark and any other value, including the default 0, selects light.
        int theme = sharedPreferences.getInt("theme",0);
        if (theme == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_read_receipt_layout);
        // The app-wide night mode is set to match the saved theme so AppCompat resources agree
        // with the style chosen above.
        if (sharedPreferences.getInt("theme",0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        if (permissionTable == null)
            permissionTable = PermissionTable.getInstance(ReadReceiptUserSelectActvity.this);
        if (usersTable == null)
            usersTable = UsersTable.getInstance(ReadReceiptUserSelectActvity.this);
        // The same value is written again in onResume and onRestart, so it is restored each time
        // this screen returns to the front.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        // handleIntent must run before initViews, because initViews ends with the first load,
        // which needs receiver_id and the preselected ids.
        handleIntent();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
    }

    /**
     * Built with the no-argument constructor while the activity is being created, so messages are
     * handled on that thread's looper; code 10 carries a user status object, 21 asks for a full
     * reload and 1125 a permission refresh.
     */
    Handler uiHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 10:
                    JSONObject object = (JSONObject) msg.obj;
                    // Status 0 or 2 takes the user out of the main list and the chip strip in
                    // place; any other status reloads everything and rebuilds the main adapter.
                    if(object.optInt("status") == 0 || object.optInt("status") == 2){
                        removeTheUserFromList(object);
                        if(contactsAdapter != null){
                            contactsAdapter.notifyDataSetChanged();
                        }
                        removeTheSelectedUserList(object);
                        if(contactSelectAdapter != null){
                            contactSelectAdapter.notifyDataSetChanged();
                        }
                    }else{
                        setContactsList(1);
                    }
                    break;
                case 21:
                    setContactsList(1);
                    break;
                case 1125:
                    JSONObject permObj = (JSONObject) msg.obj;
                    updatePermission(permObj);
                    break;
            }
        }
    };

    /**
     * Reads permission type 5 for the logged-in user and stores it in the adapter's static flag,
     * redrawing only when the value actually changed; permObj itself is not read.
     */
    private void updatePermission(JSONObject permObj) {

        if (permissionTable == null)
            permissionTable = PermissionTable.getInstance(ReadReceiptUserSelectActvity.this);

        boolean isOrangeORPermission = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
        if (contactsAdapter != null) {
            if (ContactsAdapter.isOrnageDot != isOrangeORPermission) {
                ContactsAdapter.isOrnageDot = isOrangeORPermission;
                contactsAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Removes only the first chip whose user id matches the status object's user_id; any exception
     * is printed and swallowed, leaving the list as it was.
     */
    private void removeTheSelectedUserList(JSONObject object) {
        try{
            if(selectedContactList != null && selectedContactList.size() > 0){
                for(int i=0; i < selectedContactList.size(); i++){
                    if(selectedContactList.get(i).getUserId() != null && selectedContactList.get(i).getUserId().equals(object.optString("user_id"))){
                        selectedContactList.remove(i);
                        contactSelectAdapter.notifyItemRemoved(i);
                        break;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Only the first matching row is removed. removeMemberintoContactList runs first, while the
     * row is still in the list, so its unselect and strip-hiding see the list before the removal;
     * the row is then dropped and the adapter told of that single position.
     */
    private void removeTheUserFromList(JSONObject object){
        try{
            if(contactList != null && contactList.size() > 0){
                for(int i=0; i < contactList.size(); i++){
                    if(contactList.get(i).getUserId() != null && contactList.get(i).getUserId().equals(object.optString("user_id"))){
                        removeMemberintoContactList(contactList.get(i));
                        contactList.remove(i);
                        contactsAdapter.notifyItemRemoved(i);
                        break;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    boolean isAlreadyOpened = false;

    /**
     * The logged-in id is read back from preferences when the shared value is null, blank or the
     * literal text "null", because the permission and user queries below depend on it.
     */
    public void handleIntent() {
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null"))
            AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
        if (getIntent().getStringArrayListExtra("com_torviro_troopim_action_data") != null) {
            selected_list = getIntent().getStringArrayListExtra("com_torviro_troopim_action_data");
            if (selected_list != null && selected_list.size() > 0) {
                isAlreadyOpened = true;
                unreadMessagesObj = new JSONObject();
                // Each id becomes both key and value, so ["a","b"] yields {"a":"a","b":"b"};
                // setContactsList needs only the keys.
                for(int i=0; i < selected_list.size(); i++){
                    try{
                        unreadMessagesObj.put(selected_list.get(i), selected_list.get(i));
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        }

        // Whether this is null decides whether setContactsList loads any contacts at all.
        receiver_id = getIntent().getStringExtra("receiver_id");
    }

    public void initViews() {
        searchContact = findViewById(R.id.searchContact);
        selected_contact_list = findViewById(R.id.selected_contact_list);
        // The chip strip scrolls horizontally, while the main list below uses a default vertical
        // manager.
        linearLayoutManager = new LinearLayoutManager(ReadReceiptUserSelectActvity.this,
                LinearLayoutManager.HORIZONTAL, false);
        selected_contact_list.setLayoutManager(linearLayoutManager);
        lable_addMember = findViewById(R.id.lable_addMember);
        rlAirGroup = findViewById(R.id.rlAirGroup);
        rlAirGroup.setVisibility(View.GONE);
        lable_addMember.setText(getString(R.string.Read_Receipt));
        contactsList = findViewById(R.id.contactsList);
        layoutManager = new LinearLayoutManager(ReadReceiptUserSelectActvity.this);
        contactsList.setLayoutManager(layoutManager);
        searchContact.clearFocus();
        searchPannel = findViewById(R.id.searchPannel);
        noData = findViewById(R.id.noData);
        actionNext = findViewById(R.id.actionNext);
        add_member_count = findViewById(R.id.add_member_count);
        clear_the_text = findViewById(R.id.clear_the_text);
        ivReadReceiptButton = findViewById(R.id.ivReadReceiptButton);
        ivReadReceiptButton.setOnClickListener(this);

        scrollUp = findViewById(R.id.scrollUp);
        scrollUp.setOnClickListener(this);

        contactsList.addOnScrollListener(recyclerScrollListener); //monitor scroll on list

        clear_the_text.setOnClickListener(this);
        selected_list_view = findViewById(R.id.selected_list_view);

        // Each keystroke filters the current adapter; before the first load builds an adapter,
        // typing has no effect.
        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (contactsAdapter != null) {
                    contactsAdapter.search(s.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Passing 0 builds the adapter only if none exists yet; the handler passes 1 to force a
        // rebuild.
        setContactsList(0);

    }

    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScrollUp() {

        }

        @Override
        public void onScrollDown() {

        }

        // Hides the scroll-up button while scrolling up or not moving vertically once the first
        // fully visible row is below 3, and shows it whenever the first visible row is past 3. At
        // exactly 3 neither branch fires, so the button keeps its state; from row 5, scrolling
        // back until row 2 is fully visible hides it.
        @Override
        public void onScroll(RecyclerView recyclerView,
                             int dx, int dy) {
            if (dy <= 0) {
                totalItemCount = layoutManager.getItemCount();
                pastVisiblesItems = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (pastVisiblesItems < 3) {
                    if (scrollUp != null && scrollUp.getVisibility() == View.VISIBLE)
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                scrollUp.setVisibility(View.GONE);
                            }
                        });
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


    public void setContactsList(int isFromuiHandler) {
        if (permissionTable == null)
            permissionTable = PermissionTable.getInstance(ReadReceiptUserSelectActvity.this);
        if (usersTable == null)
            usersTable = UsersTable.getInstance(ReadReceiptUserSelectActvity.this);

        // The permission table builds a condition from the logged-in id that the user query uses
        // to filter contacts.
        String ids = permissionTable.newHavingCondition(AppSocket.loginUserID);

        boolean isAirGroup = false;
        if (receiver_id != null) {
            isAddMemeber = true;
            selected_list_view.setVisibility(View.GONE);
            // Permission type 2 is read as a flag and passed straight into the user query together
            // with the receiver id.
            boolean isArrenge = permissionTable.getThePermissionStatus(2, AppSocket.loginUserID, 1);
            contactList = usersTable.getcontactsFiltereds(previouslySelectedList, receiver_id, AppSocket.loginUserID, ids, isArrenge, false);
            if (contactList != null && contactList.size() > 0) {
                // Removes the logged-in user's own row so they cannot pick themselves; only the
                // first match is removed.
                for (int i = 0; i < contactList.size(); i++) {
                    if (contactList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        contactList.remove(i);
                        break;
                    }
                }
            }
            isAirGroup = true;
        }
        if (contactList != null && contactList.size() > 0) {
            noData.setVisibility(View.GONE);
            searchPannel.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.VISIBLE);
            actionNext.setVisibility(View.VISIBLE);

            // The chip list is cleared and refilled from the intent ids on every load, so a reload
            // resets the chips to the ids passed in rather than keeping picks made since.
            if(selected_list != null && selected_list.size() > 0){
                selectedContactList.clear();
                for(int i=0; i < contactList.size(); i++){
                    String userID = contactList.get(i).getUserId();
                    if(unreadMessagesObj.has(userID)){
                        contactList.get(i).setSelected(true);
                        selectedContactList.add(contactList.get(i));
                    }else{
                        contactList.get(i).setSelected(false);
                    }
                }
            }else if (isAirGroup == false) {
                    for(int i=0; i < contactList.size(); i++){
                        contactList.get(i).setSelected(false);
                    }
            }

            // The adapter is built on the first non-empty load and rebuilt on every reload, so it
            // holds the list just loaded. The orange-dot permission is read at that moment.
            if (contactsAdapter == null || isFromuiHandler == 1) {

                if (permissionTable == null)
                    permissionTable = PermissionTable.getInstance(ReadReceiptUserSelectActvity.this);

                boolean isOrangeORPermission = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                contactsAdapter = new ContactsAdapter(contactList, true, false, isOrangeORPermission);
                contactsList.setAdapter(contactsAdapter);
                // A rebuilt adapter starts unfiltered, so any text already in the search box is
                // applied again to keep the shown rows consistent with it.
                if (searchContact.getText().length() > 0)
                    contactsAdapter.search(searchContact.getText().toString());
            } else {
                contactsAdapter.notifyDataSetChanged();
            }

            // The strip is shown only when at least one chip exists; its adapter is created once
            // and only notified afterwards.
            if (selectedContactList != null && selectedContactList.size() > 0) {
                selected_list_view.setVisibility(View.VISIBLE);
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(ReadReceiptUserSelectActvity.this, selectedContactList, true, false,false);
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
    public void onClick(View v) {
        // A click restores focusability of the search box before handling the tapped view.
        if (!searchContact.isFocusable())
            searchContact.setFocusable(true);
        switch (v.getId()) {
            case R.id.backArrow:
                onBackPressed();
                break;
            case R.id.actionNext:
                doAction();
                break;
            case R.id.clear_the_text:
                searchContact.getText().clear();
                break;
            case R.id.scrollUp:
                // Scrolls to the top only when there is a row to scroll to.
                if (contactList != null && contactList.size() > 0)
                    contactsList.scrollToPosition(0);
                break;

        }
    }

    /**
     * Posts to the UI thread so it can be called from any thread.
     */
    private void showToast(final String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(ReadReceiptUserSelectActvity.this, message);
            }
        });
    }


    /**
     * With no chip adapter ever created the result is an empty list, so the caller still receives
     * RESULT_OK, just with no ids.
     */
    public void doAction() {
        try {
            ArrayList<String> userList = new ArrayList<>();
            if(contactSelectAdapter != null){
                userList = (ArrayList)contactSelectAdapter.getSelectedUserIds();
            }
            moveToNextAction(userList);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void moveToNextAction(ArrayList<String> selectedUsers) {
        try {
            Intent resultIntent = new Intent();
            // Uses the same extra key that handleIntent reads, so the returned list can be passed
            // back in to preselect the same users.
            resultIntent.putStringArrayListExtra("com_torviro_troopim_action_data", selectedUsers);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each array element is turned into a string and one leading and one trailing double quote are
     * stripped before comparing, so a stored value "\"u1\"" matches "u1". A null or empty array
     * gives false.
     */
    private boolean checkTheUserStatus(JSONArray array, String userID) {
        boolean flag = false;
        try {
            if (array != null && array.length() > 0) {
                for (int i = 0; i < array.length(); i++) {
                    String itemUserId = array.get(i).toString().replaceAll("^\"|\"$", "");
                    if (itemUserId.equals(userID)) {
                        flag = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag;
    }

    /**
     * Returns the stored status of the given permission type for the logged-in user, or false when
     * the lookup throws.
     */
    private boolean checkPermissions(int type) {
        try {
            if (permissionTable == null)
                permissionTable = PermissionTable.getInstance(this);
            return permissionTable.getThePermissionStatus(type, AppSocket.loginUserID, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * For a direct chat, permission set "4" and its communication_with block limit who may be
     * chosen: when all_users is 0 and the users list is non-empty, every selected normal user
     * other than oneself must be in that list, and orange users are checked the same way against
     * orange_users. Otherwise every selected orange user must appear in the user's own orange
     * list. Any failed check returns false; no restriction, no selection or an exception returns
     * true.
     */
    private boolean checkEachUserPermisssion(boolean isDirectChat) {
        try {
            if (permissionTable == null)
                permissionTable = new PermissionTable(this);

            if (isDirectChat) {
                JSONObject permObj = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);
                // Without stored permission info or a known login id there is nothing to restrict,
                // so the method falls through to true.
                if (permObj != null && AppSocket.loginUserID != null) {
                    if (permObj.has("4")) {
                        JSONObject commonPerms = permObj.optJSONObject("4");
                        JSONObject communicationObj = commonPerms.optJSONObject("communication_with");
                        if (communicationObj != null) {
                            if (communicationObj.optInt("all_users") == 0 && communicationObj.optJSONArray("users").length() > 0) {
                                List<String> normalUsersArray = contactsAdapter.getSelectedNormalUser();

                                if (normalUsersArray != null && normalUsersArray.size() > 0) {
                                    for (int i = 0; i < normalUsersArray.size(); i++) {
                                        String id = normalUsersArray.get(i);
                                        // The logged-in user is dropped from the selection before
                                        // checking, since they never have to be on their own
                                        // allowed list.
                                        if (id.equals(AppSocket.loginUserID)) {
                                            normalUsersArray.remove(i);
                                        }
                                    }
                                }

                                JSONArray alUsers = communicationObj.optJSONArray("users");
                                if (alUsers != null && alUsers.length() > 0) {
                                    if (normalUsersArray != null && normalUsersArray.size() > 0) {
                                        for (int i = 0; i < normalUsersArray.size(); i++) {
                                            String userID = normalUsersArray.get(i).trim();
                                            // One selected user missing from the allowed list
                                            // rejects the whole selection, for example selected u1
                                            // and u2 against allowed ["u1"] stops at u2 and
                                            // returns false.
                                            boolean flag = checkTheUserStatus(alUsers, userID);
                                            if (!flag)
                                                return false;
                                        }
                                    }
                                }
                            }
                            if (communicationObj.optInt("all_orange_users") == 0 && communicationObj.optJSONArray("orange_users").length() > 0) {
                                List<String> orangeUserArray = contactsAdapter.getSelectedOrangeUser();

                                if (orangeUserArray != null && orangeUserArray.size() > 0) {
                                    for (int i = 0; i < orangeUserArray.size(); i++) {
                                        String id = orangeUserArray.get(i);
                                        if (id.equals(AppSocket.loginUserID)) {
                                            orangeUserArray.remove(i);
                                        }
                                    }
                                }

                                JSONArray alUsers = communicationObj.optJSONArray("orange_users");
                                if (alUsers != null && alUsers.length() > 0) {
                                    if (orangeUserArray != null && orangeUserArray.size() > 0) {
                                        for (int i = 0; i < orangeUserArray.size(); i++) {
                                            String userID = orangeUserArray.get(i).trim();
                                            boolean flag = checkTheUserStatus(alUsers, userID);
                                            if (!flag)
                                                return false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                // The orange-user check runs only when the adapter reports at least one selected
                // user.
                if (contactsAdapter.getSelectedUsersAsParcelable().size() > 0) {
                    List<String> orangeUserArray = contactsAdapter.getSelectedOrangeUser();

                    if (orangeUserArray != null && orangeUserArray.size() > 0) {
                        for (int i = 0; i < orangeUserArray.size(); i++) {
                            String id = orangeUserArray.get(i);
                            if (id.equals(AppSocket.loginUserID)) {
                                orangeUserArray.remove(i);
                            }
                        }
                    }

                    // An empty or missing list of the user's own orange contacts leaves the
                    // selection unchecked and the method returns true.
                    JSONArray myOrangeUsers = permissionTable.getMyOrangeUsers(AppSocket.loginUserID);
                    if (myOrangeUsers != null && myOrangeUsers.length() > 0) {
                        if (orangeUserArray != null && orangeUserArray.size() > 0) {
                            for (int i = 0; i < orangeUserArray.size(); i++) {
                                String userID = orangeUserArray.get(i).trim();
                                boolean flag = checkTheUserStatus(myOrangeUsers, userID);
                                if (!flag)
                                    return false;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        try {

            // A non-empty search box is cleared and the keyboard closed first, whichever branch
            // follows.
            if (searchContact.getText().length() > 0) {
                Helper.getInstance().closeKeyBoard(ReadReceiptUserSelectActvity.this, searchContact);
                searchContact.setText("");
            }
            // While a conference, call preview or call screen is in full screen, back sends
            // message 101 to that screen's handler and this activity stays open.
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            } else {
                // doAction sets the result and finishes before the default back handling runs, so
                // leaving with back still returns the chosen ids with RESULT_OK.
                doAction();
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every finish, including the one after returning a result, plays the slide-right transition.
     */
    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    public void setSelectedCount(int count) {
        try {

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends the contact as a chip, creating the chip adapter on first use and showing the strip.
     * Any search text is selected so the next typing replaces it.
     */
    public void addMemberintoList(Contact contact) {
        try {
            if (contact != null) {
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }
                if (selected_list_view != null || selected_list_view.getVisibility() == View.GONE)
                    selected_list_view.setVisibility(View.VISIBLE);
                selectedContactList.add(contact);
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(ReadReceiptUserSelectActvity.this, selectedContactList, true, false,false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else {
                    contactSelectAdapter.notifyDataSetChanged();
                }
                // Scrolls toward the end of the strip so the newly added chip comes into view.
                selected_contact_list.smoothScrollToPosition(selectedContactList.size());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes the chip matching the given contact and hides the strip once none are left; any
     * search text is selected as when adding.
     */
    public void removeMemberintoList(Contact contact) {
        try {
            if (contact != null) {
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }
                selectedContactList.remove(contact);
                if (contactSelectAdapter == null) {
                    contactSelectAdapter = new ContactSelectAdapter(ReadReceiptUserSelectActvity.this, selectedContactList, true, false,false);
                    selected_contact_list.setAdapter(contactSelectAdapter);
                } else {
                    contactSelectAdapter.notifyDataSetChanged();
                }
                if (selectedContactList == null || selectedContactList.size() == 0) {
                    if (selected_list_view != null)
                        selected_list_view.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unselects every non-header row with the given contact's user id and redraws each with the
     * row as payload, leaving the row in the list; the chip list itself is not changed here.
     */
    public void removeMemberintoContactList(Contact contact) {
        try {
            if (contact != null) {
                if (searchContact != null && searchContact.getText().toString().length() > 0) {
                    searchContact.setSelectAllOnFocus(true);
                    searchContact.selectAll();
                }
                if (contactList != null && contactList.size() > 0) {
                    for (int i = 0; i < contactList.size(); i++) {
                        Contact cItem = contactList.get(i);
                        if (!cItem.isHeader() && cItem.getUserId() != null && cItem.getUserId().equals(contact.getUserId())) {
                            cItem.setSelected(false);
                            if (contactsAdapter != null) {
                                contactsAdapter.notifyItemChanged(i, cItem);
                            }
                        }
                    }
                }
            }
            // When called from the status handler, this runs before the user is taken out of
            // selectedContactList. A single chip for this same user here therefore means the last
            // chip is about to go, and the strip is hidden ahead of that removal.
            if (selectedContactList != null && (selectedContactList.size() == 0 || (selectedContactList.size() == 1 && contact != null && contact.getUserId() != null && contact.getUserId().equals(selectedContactList.get(0).getUserId())))) {
                if (selected_list_view != null)
                    selected_list_view.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Swaps the list for the no-data view, only when the list is currently visible.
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
     * Swaps the no-data view back for the list, only when the no-data view is currently visible.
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

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }
}
