/*
 * Lets the user narrow a chat search by date and by participants, then hands the choices back to
 * the calling screen through setResult. onCreate applies the stored theme and reads the previous
 * filter from the launching intent (handleIntent). It then builds the views and the participant
 * list (initViews, then setTheList) and fills the date presets. A date range comes either from a
 * preset in a bottom sheet, where getDates fills fromDate and toDate as "yyyy-MM-dd HH:mm:ss"
 * strings, or from two date pickers that also track millis. Apply runs validateForm, which checks
 * the range and packs the result extras. While the screen is alive it also sets shared static
 * state: Helper.isinForkoutOrAdvance, HandlerHolder.advancedSearchUiHandler and
 * AppSocket.SOCKET_OPENED_ACTIVITY.
 */
package com.torviro.troopim.activity.chat.singleChat;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.adapter.ContactsAdapter;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONObject;

/**
 * One onClick switch serves the reset, back and apply buttons, both date fields, the preset row
 * and the search cancel button, all registered in initViews.
 */
public class AdvancedSearchActivity extends AppBaseCompactActivity implements View.OnClickListener {
    RelativeLayout searchPannel;
    TextView actionLable;
    TextView from_date_tv;
    TextView to_date_tv, tv_search_cancel;
    ImageButton actionBack, actionReset;
    LinearLayout below_search_view;
    Button actionApply;
    Calendar calendar;
    DatePickerDialog dialog;
    /**
     * Today's date, captured once in initViews; both date pickers open on it. month is zero-based,
     * as Calendar returns it.
     */
    int year, month, day;
    RecyclerView contactsList;
    /**
     * Static, so its value outlives this instance; it is set true by typing in the search box and
     * false only by the cancel button.
     */
    public static boolean isSearch = false;
    RelativeLayout ll_alldates_view;
    TextView allDatesSpinner;
    EditText searchContact;
    TextView noData;


    /**
     * Static: read from the intent, cleared by reset and written back into the result, so it
     * persists between launches of this screen.
     */
    public static boolean isAllMembersSelected = false;
    /**
     * Both bounds are "yyyy-MM-dd HH:mm:ss" strings, a start at 00:00:00 and an end at 23:59:59;
     * null or blank means no bound.
     */
    String fromDate;
    String toDate;
    LinearLayoutManager layoutManager;
    PermissionTable permissionTable;

    SharedPreferences sharedPreferences;
    /**
     * Comma-joined user ids, built in validateForm with a trailing comma, e.g. ids u1 and u2 give
     * "u1,u2,".
     */
    String selectedUserIds;

    /**
     * From the intent. With entityType 1 both are loaded as profiles; with entityType 2 receiverId
     * is passed as the first argument to getAllGroup_Members.
     */
    String senderId, receiverId;

    /**
     * 1 takes the two-party path in setTheList and 2 loads members through UsersTable; any other
     * value leaves only the All Members row.
     */
    int entityType = 0;

    String searchKey;
    ContactsAdapter contactsAdapter;

    /**
     * Order matters: getDates switches on these indices, and index 6 ("All") means no date filter.
     */
    List<String> dateStringList = new ArrayList<>();
    String[] allDatesArray = new String[]{};
    /**
     * -1 means no preset was restored from the intent; initAllDatesDropdown then shows "All".
     */
    int dateSpinnerSelectedPosition = -1;
    ConversationTable conversationTable;

    /**
     * Index 0 is the "All Members" placeholder, except in the single-party case where it is
     * removed; the selection-restore loop starts at 1 because of this.
     */
    List<Contact> contactList = new ArrayList<>();
    List<Contact> selectedContactList = new ArrayList<>();

    /**
     * Local-midnight millis of the dates picked in the dialogs; 0 means not picked, and choosing a
     * preset sets both back to 0.
     */
    long fromDateTimeInMills = 0;
    long toDateTimeInMills = 0;
    /**
     * True while no date filter applies; validateForm then skips every date check. A preset other
     * than "All" or any picked date sets it false.
     */
    boolean isAllselected = true;
    /**
     * Set once a picker date is chosen and passed out in the result, so on the next launch
     * setTheList shows the restored dates in the two text fields.
     */
    boolean isCustomDateSelected = false;


    boolean isFirstTime = true;


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Fetched lazily so the preference read below cannot hit a null field.
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        }

        int currentNightMode = newConfig.uiMode;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean themeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDefault = sharedPreferences.getBoolean("theme_default", false);

            if (!themeSelected || isDefault) {

                /*******************Dark Theme******************/
                if (currentNightMode == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)) {
                    recreate();
                }
                /********************Light Theme*********************/
                else if (currentNightMode == (Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL)) {
                    recreate();
                }
            }
        }
    }


    @Override
    protected void onResume() {
        AppSocket.SOCKET_OPENED_ACTIVITY = 11;
        HandlerHolder.advancedSearchUiHandler = uiHandler;
        super.onResume();
    }

    @Override
    protected void onRestart() {
        AppSocket.SOCKET_OPENED_ACTIVITY = 11;
        HandlerHolder.advancedSearchUiHandler = uiHandler;
        super.onRestart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);

        // setTheme must run before setContentView so that the inflated views use the chosen style;
        // a stored value of 1 means dark and anything else means light.
        int theme = sharedPreferences.getInt("theme", 0);
        if (theme == 1) {
            this.setTheme(R.style.DarkTheme);
        } else {
            this.setTheme(R.style.LightTheme);
        }

        setContentView(R.layout.activity_advanced_search);

        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // handleIntent must run first: setTheList, called from initViews, reads entityType, the
        // ids, the dates and the selections it restores. initAllDatesDropdown needs
        // allDatesSpinner, found in initViews.
        handleIntent();

        initViews();

        // Raised while this screen is open; cleared in onDestroy and on a normal back press.
        Helper.isinForkoutOrAdvance = true;

        initAllDatesDropdown();

        AppSocket.SOCKET_OPENED_ACTIVITY = 11;
        HandlerHolder.advancedSearchUiHandler = uiHandler;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Helper.isinForkoutOrAdvance = false;
        if (HandlerHolder.advancedSearchUiHandler == uiHandler) {
            HandlerHolder.advancedSearchUiHandler = null;
        }
    }


    /**
     * Created during field initialisation, so it binds to the looper of the thread that builds the
     * activity. Message 1125 must carry a JSONObject in obj, because it is cast before use.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject jsonObject;
            switch (msg.what) {
                // permission update
                case 1125: {
                    jsonObject = (JSONObject) msg.obj;
                    updatePermission(jsonObject);
                }
                break;

                case 10: {
                    jsonObject = (JSONObject) msg.obj;
                }
                break;
            }
        }
    };


    /**
     * The JSON argument is not read; permission 5 for the login user is re-read from
     * PermissionTable. The list redraws only when that value differs from the static
     * ContactsAdapter.isOrnageDot flag, which is shared by every adapter instance.
     */
    private void updatePermission(JSONObject jsonObject) {

        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(AdvancedSearchActivity.this);
        }

        boolean showClockColor = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
        if (contactsAdapter != null) {
            if (ContactsAdapter.isOrnageDot != showClockColor) {
                ContactsAdapter.isOrnageDot = showClockColor;
                contactsAdapter.notifyDataSetChanged();
            }
        }
    }


    /**
     * Restores the filter the caller passed back from a previous run of this screen, so reopening
     * shows the earlier choices.
     */
    private void handleIntent() {
        if (getIntent() != null) {
            if (sharedPreferences == null) {
                sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            }
            entityType = getIntent().getIntExtra("entity_type", 0);
            senderId = getIntent().getStringExtra("sender_id");
            receiverId = getIntent().getStringExtra("receiver_id");

            // The login id is reloaded from preferences (key "user_id", default "") when it is
            // null, blank or the literal text "null".
            if (AppSocket.loginUserID == null ||
                    AppSocket.loginUserID.trim().isEmpty() ||
                    AppSocket.loginUserID.trim().equals("null")) {

                AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
            }

            fromDate = getIntent().getStringExtra("fromDate");
            searchKey = getIntent().getStringExtra("searchKey");
            toDate = getIntent().getStringExtra("toDate");
            selectedUserIds = getIntent().getStringExtra("selectedUserIds");

            // -1 and false are the fallbacks when the caller sent no previous state.
            dateSpinnerSelectedPosition = getIntent().getIntExtra("selectedPosition", -1);
            isCustomDateSelected = getIntent().getBooleanExtra("isCustomDateSelected", false);
            isAllMembersSelected = getIntent().getBooleanExtra("isAllMembersSelected", false);
        }
    }

    private void initViews() {

        // Must be set before setTheList, which reads profiles from it.
        conversationTable = ConversationTable.getInstance(this);

        searchPannel = (RelativeLayout) findViewById(R.id.search_layout_in_action_bar);
        allDatesSpinner = (TextView) findViewById(R.id.allDatesSpinner);
        actionLable = (TextView) findViewById(R.id.custom_action_lable);
        from_date_tv = (TextView) findViewById(R.id.from_date_tv);
        to_date_tv = (TextView) findViewById(R.id.to_date_tv);
        actionReset = (ImageButton) findViewById(R.id.actionReset);
        actionBack = (ImageButton) findViewById(R.id.custom_back_button);
        actionApply = (Button) findViewById(R.id.actionApply);
        ll_alldates_view = (RelativeLayout) findViewById(R.id.ll_alldates_view);
        searchContact = findViewById(R.id.searchContact);
        tv_search_cancel = findViewById(R.id.tv_search_cancel);
        noData = findViewById(R.id.noData);

        // The search box starts unfocused with its cursor hidden, so the keyboard does not open
        // when the screen appears.
        searchContact.clearFocus();
        searchContact.setCursorVisible(false);

        below_search_view = (LinearLayout) findViewById(R.id.below_search_view);

        actionReset.setVisibility(View.VISIBLE);
        actionLable.setText(getString(R.string.Advance_Search));

        contactsList = findViewById(R.id.contactsList);
        layoutManager = new LinearLayoutManager(this);
        contactsList.setLayoutManager(layoutManager);
        calendar = Calendar.getInstance();
        year = calendar.get(Calendar.YEAR);
        month = calendar.get(Calendar.MONTH);
        day = calendar.get(Calendar.DAY_OF_MONTH);



        // Every edit filters the adapter. isSearch only turns true here: deleting the text back to
        // empty hides the cancel button but leaves isSearch true until cancel is pressed.
        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (contactsAdapter != null) {
                    contactsAdapter.search(s.toString());
                }
                if (s.toString().length() > 0) {
                    isSearch = true;
                    tv_search_cancel.setVisibility(View.VISIBLE);
                } else {
                    tv_search_cancel.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        actionReset.setOnClickListener(this);
        actionBack.setOnClickListener(this);
        actionApply.setOnClickListener(this);
        from_date_tv.setOnClickListener(this);
        to_date_tv.setOnClickListener(this);
        ll_alldates_view.setOnClickListener(this);
        tv_search_cancel.setOnClickListener(this);

        // Called last because it sets visibility on views bound above.
        setTheList();
    }

    /**
     * Builds the rows in a fixed order (the All Members placeholder, then the participants for the
     * entity type), marks the earlier selections and only then creates the adapter, which receives
     * the already marked list.
     */
    private void setTheList() {


        Contact contact_All_Members = new Contact();
        contact_All_Members.setName("All Members");
        contactList.add(contact_All_Members);

        // Restores a custom range for display: the stored strings are parsed as "yyyy-MM-dd
        // HH:mm:ss" and shown as "dd MMM yy". A parse failure is only logged and leaves both
        // fields empty.
        if (isCustomDateSelected) {
            if (fromDate != null && !fromDate.equals("") && toDate != null && !toDate.equals("")) {
                try {
                    Date sysdate1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(fromDate);
                    Date sysdate2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(toDate);
                    from_date_tv.setText(new SimpleDateFormat("dd MMM yy").format(sysdate1));
                    to_date_tv.setText(new SimpleDateFormat("dd MMM yy").format(sysdate2));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
        }

        if (entityType == 1) {

            if (senderId != null && !senderId.isEmpty()) {
                // The returned profile object is relabelled "Myself" before it is listed.
                Contact myself = conversationTable.getProfile(senderId);

                if (myself != null) {
                    myself.setName("Myself");
                    contactList.add(myself);
                }
            }

            if (receiverId != null && !receiverId.isEmpty()) {

                // Only two distinct parties get the receiver row and the visible search panel and
                // list.
                if (senderId != null && !senderId.isEmpty() && !receiverId.equals(senderId)) {
                    Contact receiverContact = conversationTable.getProfile(receiverId);
                    if (receiverContact != null) {
                        contactList.add(receiverContact);
                    }

                    below_search_view.setVisibility(View.VISIBLE);
                    searchPannel.setVisibility(View.VISIBLE);
                    contactsList.setVisibility(View.VISIBLE);
                } else {
                    // Reached when senderId is missing or equals receiverId: the placeholder at
                    // index 0 is dropped and the picker UI is hidden, since at most one person
                    // remains.
                    if (contactList != null) {
                        if (contactList.size() > 0) {
                            contactList.remove(0);
                        }
                    }
                    /*
                    only one user is in contactList list the all members option is removed
                     */
                    below_search_view.setVisibility(View.GONE);
                    contactsList.setVisibility(View.GONE);
                    searchPannel.setVisibility(View.GONE);
                }
            }

        } else if (entityType == 2) {
            List<Contact> group_member_list = new ArrayList<>();
            UsersTable usersTable = UsersTable.getInstance(this);
            // Called with the login user id as the second argument; any rows it returns follow the
            // placeholder.
            group_member_list.addAll(usersTable.getAllGroup_Members(receiverId, AppSocket.loginUserID));
            if (group_member_list.size() > 0)
                contactList.addAll(group_member_list);

            below_search_view.setVisibility(View.VISIBLE);
            contactsList.setVisibility(View.VISIBLE);
            searchContact.setVisibility(View.VISIBLE);
        }

        /* mark the previously selected contacts as selected */

        if (selectedUserIds != null && !selectedUserIds.equals("")) {
            if (isAllMembersSelected) {
                contactList.get(0).setSelected(true);
            }
            String[] selectedIds = selectedUserIds.split(",");
            if (selectedIds != null && selectedIds.length > 0) {
                for (int i = 0; i < selectedIds.length; i++) {
                    String userId = selectedIds[i];
                    for (int j = 1; j < contactList.size(); j++) {
                        if (userId.equals(contactList.get(j).getUserId())) {
                            contactList.get(j).setSelected(true);
                            break;
                        }
                    }
                }
            }
        }
        // In the two-party path an adapter is created only when the ids differ, which matches the
        // branch that showed the list above.
        if (entityType == 1) {
            if (senderId != null && !senderId.isEmpty()) {
                if (!receiverId.equals(senderId)) {
                    if (contactList != null) {
                        if (contactList.size() > 0) {


                            if (permissionTable == null) {
                                permissionTable = PermissionTable.getInstance(AdvancedSearchActivity.this);
                            }
                            boolean showClockColor = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                            contactsAdapter = new ContactsAdapter(contactList, true, false, showClockColor);
                            contactsList.setAdapter(contactsAdapter);
                        }
                    }
                }
            }

        } else {
            // For every other entity type the placeholder keeps the list non-empty, so an adapter
            // is always created here.
            if (contactList != null) {
                if (contactList.size() > 0) {


                    if (permissionTable == null) {
                        permissionTable = PermissionTable.getInstance(AdvancedSearchActivity.this);
                    }
                    boolean showClockColor = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
                    contactsAdapter = new ContactsAdapter(contactList, true, false, showClockColor);
                    contactsList.setAdapter(contactsAdapter);
                }
            }
        }

    }

    /**
     * Labels must stay in the order getDates expects. A restored position indexes the list
     * directly, and -1 falls back to index 6, "All".
     */
    private void initAllDatesDropdown() {
        dateStringList.add("Today");
        dateStringList.add("Yesterday");
        dateStringList.add("Last 7 days");
        dateStringList.add("Last 30 days");
        dateStringList.add("This Month");
        dateStringList.add("This Year");
        dateStringList.add("All");

        if (dateSpinnerSelectedPosition == -1) {
            allDatesSpinner.setText(dateStringList.get(6));
        } else {
            allDatesSpinner.setText(dateStringList.get(dateSpinnerSelectedPosition));
        }
    }

    @Override
    public void onBackPressed() {
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview
                && HandlerHolder.videoConferenceHandler != null
                && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        } else {
            Helper.isinForkoutOrAdvance = false;
            super.onBackPressed();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.actionReset:
                reset();
                break;
            case R.id.custom_back_button:
                onBackPressed();
                break;
            case R.id.actionApply:
                // Clearing the text first fires the TextWatcher, which calls search("") on the
                // adapter before validateForm reads the selected contacts.
                searchContact.getText().clear();
                validateForm();
                break;
            case R.id.from_date_tv:
                pickFromDate();
                break;
            case R.id.to_date_tv:
                pickToDate();
                break;
            case R.id.ll_alldates_view:
                // The keyboard is closed so it does not sit over the bottom sheet.
                Helper.getInstance().closeKeyBoard(this, v);
                openBottomSheetDilaog();
                break;
            case R.id.tv_search_cancel:
                // Resets the search state; checkList is then called on the adapter, and the
                // keyboard is closed.
                isSearch = false;
                searchContact.getText().clear();
                searchContact.setCursorVisible(false);
                contactsAdapter.checkList();
                Helper.getInstance().closeKeyBoard(this, searchContact);
                break;
        }
    }

    /**
     * Shows the presets in a bottom sheet. The local dialog shadows the DatePickerDialog field,
     * and the listeners close over this local.
     */
    private void openBottomSheetDilaog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(AdvancedSearchActivity.this);

        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View domain_view = inflater.inflate(R.layout.dialog_domain_view, null);
        dialog.setContentView(domain_view);

        ListView domain_lv = dialog.findViewById(R.id.domain_list);
        TextView cancel = dialog.findViewById(R.id.cancel);
        ArrayAdapter arrayAdapter = new ArrayAdapter(AdvancedSearchActivity.this, android.R.layout.simple_list_item_1, dateStringList);
        domain_lv.setAdapter(arrayAdapter);
        domain_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String dateValue = parent.getAdapter().getItem(position).toString();
                allDatesSpinner.setText(dateValue);
                dateSpinnerSelectedPosition = position;
                // getDates fills fromDate and toDate for the chosen index; only index 6 leaves the
                // filter off.
                getDates(dateSpinnerSelectedPosition);

                if (dateSpinnerSelectedPosition == 6) {
                    isAllselected = true;
                } else {
                    isAllselected = false;
                }
                // A preset replaces any picked range: the millis and both date labels are cleared
                // and the range no longer counts as custom.
                toDateTimeInMills = 0;
                fromDateTimeInMills = 0;
                isCustomDateSelected = false;
                from_date_tv.setText("");
                to_date_tv.setText("");
                dialog.dismiss();
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /**
     * Clears both date bounds, the search text, the selection mark on every row and the saved
     * selection flags and ids, then closes the keyboard.
     */
    private void reset() {
        fromDate = "";
        toDate = "";
        fromDateTimeInMills = 0;
        toDateTimeInMills = 0;
        from_date_tv.setText("");
        to_date_tv.setText("");

        searchContact.setText("");
        tv_search_cancel.setVisibility(View.GONE);


        // Each row's flag is cleared on the shared list, so a single notify redraws the whole
        // adapter.
        if (contactList != null) {
            if (contactList.size() > 0) {
                for (int i = 0; i < contactList.size(); i++) {
                    contactList.get(i).setSelected(false);
                }
                if (contactsAdapter != null) {
                    contactsAdapter.notifyDataSetChanged();
                }
            }
        }

        isAllMembersSelected = false;
        isCustomDateSelected = false;
        selectedUserIds = "";
        searchContact.setCursorVisible(false);
        Helper.getInstance().closeKeyBoard(this, searchContact);

    }

    /**
     * Collects the ids of the selected rows, checks the date range unless no date filter applies,
     * and on success returns the filter to the caller with RESULT_OK and finishes. Each failed
     * check only shows a toast and keeps the screen open.
     */
    private void validateForm() {
        selectedUserIds = "";
        if (contactsAdapter != null) {
            // If no adapter exists, the list from the previous call, empty at first, is used.
            selectedContactList = contactsAdapter.getSelectedContacts();
        }

        if (selectedContactList != null && selectedContactList.size() > 0) {
            for (int i = 0; i < selectedContactList.size(); i++) {
                if (selectedContactList.get(i).isSelected()) {
                    selectedUserIds += selectedContactList.get(i).getUserId() + ",";
                }
            }
        }

        // The first check names the missing bound, and the from date is reported first. Example:
        // picking only a to date leaves fromDate blank, so "Please select from date" shows.
        if (!isAllselected && (fromDate == null || fromDate.trim().isEmpty() || toDate == null || toDate.trim().isEmpty())) {
            if (fromDate == null || fromDate.trim().isEmpty()) {
                ToastUtil.getInstance().showToast(AdvancedSearchActivity.this, getString(R.string.Please_select_from_date));
            } else {
                ToastUtil.getInstance().showToast(AdvancedSearchActivity.this, getString(R.string.Please_select_to_date));
            }
            actionApply.setClickable(true);
        } else if (!isAllselected && ((toDateTimeInMills != 0 && fromDateTimeInMills > toDateTimeInMills) || fromDate.compareTo(toDate) > 0)) {
            // A preset resets both millis to 0 and a 0 side counts as unpicked, so the range
            // strings are compared as well.
            ToastUtil.getInstance().showToast(AdvancedSearchActivity.this, getString(R.string.To_date_should_be_greater_than_from_date));
        } else {

            // The fields are overwritten with the converted values just before they are sent; with
            // no date filter the empty strings go through the conversion too.
            fromDate = Helper.getInstance().localDateToIndiaDateTime(fromDate);
            toDate = Helper.getInstance().localDateToIndiaDateTime(toDate);

            Intent intent = new Intent();
            intent.putExtra("fromDate", fromDate);
            intent.putExtra("toDate", toDate);
            intent.putExtra("apply", true);
            intent.putExtra("selectedUserIds", selectedUserIds);
            // Everything handleIntent reads is sent back here, so the next launch can restore the
            // same state.
            intent.putExtra("selectedPosition", dateSpinnerSelectedPosition);
            intent.putExtra("isCustomDateSelected", isCustomDateSelected);
            intent.putExtra("isAllMembersSelected", isAllMembersSelected);
            intent.putExtra("searchKey", searchKey);
            setResult(RESULT_OK, intent);
            finish();
        }
    }


    /**
     * Opens a picker on today's date with max date today; Theme.PRESENT_THEME 2 selects the dark
     * dialog style.
     */
    private void pickFromDate() {

        int style;
        if (Theme.PRESENT_THEME == 2) {
            style = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        } else {
            style = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        }

        dialog = new DatePickerDialog(this, style, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // The text is built without zero padding, e.g. month index 0 and day 5 give
                // "-1-5"; the SimpleDateFormat parse accepts single digits, and the reformat below
                // pads them.
                String date = String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth);

                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());

                try {
                    isCustomDateSelected = true;

                    Date sysdate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
                    // Parsed in the default time zone, so the millis are local midnight of the
                    // picked day.
                    fromDateTimeInMills = sysdate.getTime();
                    // A from date later than an already picked to date is refused with a toast,
                    // and the label and fromDate keep their old values.
                    if (toDateTimeInMills != 0 && fromDateTimeInMills > toDateTimeInMills) {
                        ToastUtil.getInstance().showToast(AdvancedSearchActivity.this, getString(R.string.From_date_should_be_less_than_to_date));
                    } else {
                        from_date_tv.setText(new SimpleDateFormat("dd MMM yy").format(sysdate));
                        fromDate = new SimpleDateFormat("yyyy-MM-dd").format(sysdate) + " 00:00:00";
                    }

                    isAllselected = false;
                    // A picked date sets the preset label to "All" (index 6) while isAllselected
                    // is false, so validateForm still checks the range.
                    dateSpinnerSelectedPosition = 6;
                    allDatesSpinner.setText(dateStringList.get(6));

                } catch (ParseException e) {
                    e.printStackTrace();

                }

            }
        }, year, month, day);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
        }
        dialog.show();

    }

    /**
     * Opens a picker whose minimum is the from date read back from its "dd MMM yy" label, and
     * whose maximum is now.
     */
    private void pickToDate() {

        int style;
        if (Theme.PRESENT_THEME == 2) {
            style = AlertDialog.THEME_DEVICE_DEFAULT_DARK;
        } else {
            style = AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        }

        dialog = new DatePickerDialog(this, style, new DatePickerDialog.OnDateSetListener() {

            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                String date = String.valueOf(year) + "-" + String.valueOf(monthOfYear + 1) + "-" + String.valueOf(dayOfMonth);

                if (from_date_tv != null && from_date_tv.getText().toString() != null && !from_date_tv.getText().toString().trim().isEmpty()) {
                    try {
                        // The label is the only record of the from date shown here, so it is
                        // parsed back from display form to set the minimum.
                        Date sysdate = new SimpleDateFormat("dd MMM yy").parse(from_date_tv.getText().toString());
                        dialog.getDatePicker().setMinDate(sysdate.getTime());
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
                try {

                    Date sysdate = new SimpleDateFormat("yyyy-MM-dd").parse(date);
                    toDateTimeInMills = sysdate.getTime();
                    // Equal millis are allowed, so the same day for both ends gives a full-day
                    // range from 00:00:00 to 23:59:59.
                    if (fromDateTimeInMills > toDateTimeInMills) {
                        ToastUtil.getInstance().showToast(AdvancedSearchActivity.this, getString(R.string.To_date_should_be_greater_than_from_date));
                    } else {
                        to_date_tv.setText(new SimpleDateFormat("dd MMM yy").format(sysdate));
                        // The 23:59:59 suffix makes the end day inclusive.
                        toDate = new SimpleDateFormat("yyyy-MM-dd").format(sysdate) + " 23:59:59";
                    }

                    isCustomDateSelected = true;
                    isAllselected = false;
                    dateSpinnerSelectedPosition = 6;
                    allDatesSpinner.setText(dateStringList.get(6));

                } catch (ParseException e) {
                    e.printStackTrace();
                }

            }
        }, year, month, day);
        // The bounds are set before show() so the user cannot pick a day outside them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (from_date_tv != null && from_date_tv.getText().toString() != null && !from_date_tv.getText().toString().trim().isEmpty()) {
                try {
                    Date sysdate = new SimpleDateFormat("dd MMM yy").parse(from_date_tv.getText().toString());
                    dialog.getDatePicker().setMinDate(sysdate.getTime());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            dialog.getDatePicker().setMaxDate(System.currentTimeMillis());
        }
        dialog.show();

    }

    /**
     * Indices match the labels in initAllDatesDropdown. Case 6 clears both strings, meaning no
     * bound; any other index leaves the strings unchanged.
     */
    private void getDates(int position) {
        switch (position) {
            case 0:
                today();
                break;
            case 1:
                yesterday();
                break;
            case 2:
                lastSevenDays();
                break;
            case 3:
                lastThirtyDays();
                break;
            case 4:
                thisMonth();
                break;
            case 5:
                thisYear();
                break;
            case 6:
                fromDate = "";
                toDate = "";
                break;
        }
    }

    /**
     * Runs from day 1 to the month's actual last day, e.g. 30 for a 30-day month, with whole-day
     * times added.
     */
    private void thisMonth() {
        Date today = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(today);
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
        String startDayOfMonth = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
        String endDayOfMonth = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        fromDate = startDayOfMonth + " 00:00:00";
        toDate = endDayOfMonth + " 23:59:59";
    }

    /**
     * Subtracting 30 days from today gives a start 30 days back, so the range spans 31 calendar
     * days including today.
     */
    private void lastThirtyDays() {
        Date today = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(today);
        String dayAfter = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        toDate = dayAfter + " 23:59:59";
        calendar.add(Calendar.DAY_OF_MONTH, -30);
        String dayBefore = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        fromDate = dayBefore + " 00:00:00";

    }

    /**
     * Subtracting 7 days gives a range of 8 calendar days including today.
     */
    private void lastSevenDays() {
        Date today = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(today);
        String dayAfter = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        toDate = dayAfter + " 23:59:59";
        calendar.add(Calendar.DAY_OF_MONTH, -7);
        String dayBefore = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        fromDate = dayBefore + " 00:00:00";
    }

    /**
     * Sets fromDate to day 1 of the current year at 00:00:00; both strings carry whole-day times.
     */
    private void thisYear() {
        Date today = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(today);
        calendar.set(Calendar.DAY_OF_YEAR, calendar.getActualMinimum(Calendar.DAY_OF_YEAR));
        String startDayOfYear = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_YEAR));
        String endDayOfYear = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        fromDate = startDayOfYear + " 00:00:00";
        toDate = endDayOfYear + " 23:59:59";
    }

    /**
     * Both bounds fall on today, from 00:00:00 to 23:59:59.
     */
    private void today() {
        Date today = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(today);
        String todayStart = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        toDate = todayStart + " 23:59:59";
        fromDate = todayStart + " 00:00:00";
    }

    private void yesterday() {
        Date yesterday = new Date();
        Calendar calendar = new GregorianCalendar();
        calendar.setTime(yesterday);
        // Calendar.add moves back across month and year boundaries, so on the first of a month
        // this yields the last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        String yesterDay = new SimpleDateFormat("yyyy-MM-dd").format(calendar.getTime());
        toDate = yesterDay + " 23:59:59";
        fromDate = yesterDay + " 00:00:00";
    }


    /**
     * Swaps the list for the no-data text only while the list is visible, so repeated calls change
     * nothing; any exception is logged.
     */
    public void hideTheListView() {
        try {
            if (contactsList != null) {
                if (contactsList.getVisibility() == View.VISIBLE) {
                    contactsList.setVisibility(View.GONE);
                    noData.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The reverse swap runs only while the no-data text is visible, so calling it when the list
     * already shows has no effect.
     */
    public void showTheListView() {
        try {
            if (noData != null) {
                if (noData.getVisibility() == View.VISIBLE) {
                    contactsList.setVisibility(View.VISIBLE);
                    noData.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
