/*
 * Shows the device's phone contacts in a searchable, selectable list and returns the chosen ones
 * to the calling screen. onCreate applies the saved theme, reads the caller's extras through
 * handleIntent, then loads contacts through getContacts, either at once or after the permission
 * callback grants access. Selections are kept twice: as flags on the mobileContacts rows the
 * adapter shows, and in selectedMobileContacts, which updateTheSelectedList keeps in step by phone
 * number. The Next path returns the flagged entries of selectedMobileContacts directly. The
 * forkout path rebuilds selectedMobileContacts from the row flags, opens ForkoutActivity with
 * request code 222, and relays its result to the caller in onActivityResult.
 */
package com.torviro.troopim.activity.contacts;

import android.app.Dialog;
import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.Forkout.ForkoutActivity;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.adapter.MobileContactsAdapter;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.contacts.model.MobileContact;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.listner.RecylecrItemClickListner;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as its own click listener for the toolbar buttons and as the row-click callback for the
 * adapter.
 */
public class PickMobileContactActivity extends AppBaseCompactActivity implements View.OnClickListener, RecylecrItemClickListner {
    LinearLayoutManager linearLayoutManager;
    RecyclerView list;
    List<Contact> contacts;
    /**
     * Every accepted address-book row, in display-name order; the adapter gets this same list, so
     * selection flags set on rows are read back here.
     */
    List<MobileContact> mobileContacts = new ArrayList<>();
    MobileContactsAdapter adapter;
    TextView noData, actionLable, actionNext;
    SharedPreferences sharedPreferences;
    RelativeLayout searchPannel;
    EditText searchContact;
    ImageView action1, actionForkout;
    /**
     * Contacts the user has touched; deselected ones stay in the list with their flag set to false
     * rather than being removed.
     */
    List<MobileContact> selectedMobileContacts = new ArrayList<>();
    boolean isForkout = false;
    /**
     * Shared by the Next and forkout buttons, so a tap on either within a second of a tap on the
     * other is ignored too.
     */
    private long mLastClickTime = 0;
    /**
     * App-side contacts received from the caller; passed through to ForkoutActivity unchanged, and
     * stays an empty list if the caller sent none.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    String receiverId;
    int entityType;
    boolean reply = false;
    boolean isBurnout = false;
    boolean is_forkout_mark = false;
    boolean isReadReceiptActive = false;
    UsersTable usersTable;
    Dialog confirmationDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView, or the inflated views would use the default
        // theme.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        int theme = sharedPreferences.getInt("theme", 0);
        if (theme == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_pick_mobile_contact);


        // Also forces the app-wide night mode to match the saved theme.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Runs before the views are set up because the reply and burnout flags it reads decide
        // below whether the forkout button is shown.
        handleIntent();
        if (usersTable == null)
            usersTable = UsersTable.getInstance(this);
        list = findViewById(R.id.list);
        action1 = findViewById(R.id.action1);
        actionForkout = findViewById(R.id.actionForkout);

        // Forkout is offered only when the screen was opened for neither a reply nor a burnout
        // message.
        if (!reply && !isBurnout) {
            actionForkout.setVisibility(View.VISIBLE);
        } else {
            actionForkout.setVisibility(View.GONE);
        }

        action1.setVisibility(View.GONE);
        linearLayoutManager = new LinearLayoutManager(this);
        list.setLayoutManager(linearLayoutManager);
        noData = findViewById(R.id.noData);
        actionNext = findViewById(R.id.actionNext);
        actionNext.setVisibility(View.VISIBLE);
        actionNext.setOnClickListener(this);
        searchPannel = findViewById(R.id.searchPannel);
        // Without contact permission, loading waits for onRequestPermissionsResult.
        boolean isPermissionAllowed = Helper.getInstance().checkContactPermissions(this);
        if (isPermissionAllowed) {
            getContacts();
        } else {
            requestPermissions(Values.Permissions.CONTATCT_PERMISSION, Values.Permissions.CONTACT_PERMISSIONS);
        }
        actionLable = findViewById(R.id.actionLable);
        actionLable.setText(getString(R.string.Pic_contacts));

        searchContact = findViewById(R.id.searchContact);

        searchContact.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // The adapter is null until contacts have loaded, so typing before then is
                // ignored.
                if (adapter!=null){
                    adapter.search(charSequence.toString());
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

    }

    /**
     * Any exception while reading extras is swallowed, leaving the fields at their defaults.
     */
    private void handleIntent() {
        if (getIntent() != null) {
            try {
                if (sharedPreferences == null) {
                    sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
                }
                // Restores the logged-in user id from preferences when it is missing, blank or the
                // literal text "null".
                if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
                    AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
                }
                receiverId = getIntent().getStringExtra("receiver_id");
                entityType = getIntent().getIntExtra("entity_type", 0);
                reply = getIntent().getBooleanExtra("reply", false);
                isBurnout = getIntent().getBooleanExtra("is_burnout", false);
                is_forkout_mark = getIntent().getBooleanExtra("is_forkout_mark", false);
                // The field is replaced only when the extra exists, so selectedContacts never
                // becomes null here.
                ArrayList<Contact> contacts = getIntent().getParcelableArrayListExtra("com_torviro_troopim_action_data");
                if (contacts != null) {
                    selectedContacts = getIntent().getParcelableArrayListExtra("com_torviro_troopim_action_data");
                }
                isReadReceiptActive = getIntent().getBooleanExtra("is_read_receipt", false);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Each call appends to mobileContacts without clearing it first, then either creates the
     * adapter or refreshes the existing one.
     */
    public void getContacts() {
        try {
            // Sorting by display name places rows of the same person next to each other, which the
            // duplicate check below relies on.
            Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
            try {
            if (phones != null && phones.moveToFirst()) {
                String previousContact = "", previousUser = "";
                do {
                    // skip rows repeating the previous number or the previous name
                    if (phones.getInt(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER)) > 0
                            && (!previousContact.trim().toLowerCase().equals(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim().toLowerCase().replace(" ", ""))
                            && !previousUser.trim().toLowerCase().equals(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)).trim().toLowerCase())
                    )) {
                        // A row is kept only if both its number differs from the previous kept
                        // number and its name differs from the previous kept name; for example,
                        // "Ann 555 1234" then "Ann 555 9999" keeps only the first because the
                        // names match.
                        MobileContact contact = new MobileContact();
                        previousUser = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                        // Stored lower-cased with spaces removed so the next row's number,
                        // normalised the same way, can be compared directly.
                        previousContact = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim().toLowerCase().replace(" ", "");
                        contact.setName(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
                        // Strips spaces, parentheses, hyphens and square brackets, so "(555)
                        // 123-4567" is stored as "5551234567".
                        contact.setPhone(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)).trim().replace(" ", "").replace("(", "").replace(")", "").replace("-", "").replace("[", "").replace("]", ""));
                        // A thumbnail is set only when the column holds a real value, not null,
                        // empty or the text "null".
                        if (phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)) != null && !phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)).isEmpty() && !phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)).equals("null")) {
                            contact.setPhoto(phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI)));
                        }
                        contact.setSelected(false);
                        mobileContacts.add(contact);
                    }
                }
                while (phones.moveToNext());
            }
            } finally {
                if (phones != null) {
                    phones.close();
                }
            }
            // With no rows, the list, search panel and Next button are hidden and the empty-state
            // text is shown instead.
            if (adapter == null) {
                if (mobileContacts != null && mobileContacts.size() > 0) {
                    adapter = new MobileContactsAdapter(mobileContacts, this, reply);
                    list.setAdapter(adapter);
                    list.setVisibility(View.VISIBLE);
                    noData.setVisibility(View.GONE);
                    searchPannel.setVisibility(View.VISIBLE);
                    actionNext.setVisibility(View.VISIBLE);


                } else {
                    actionNext.setVisibility(View.GONE);
                    list.setVisibility(View.GONE);
                    noData.setVisibility(View.VISIBLE);
                    searchPannel.setVisibility(View.GONE);

                }
            } else {
                // The adapter already holds mobileContacts, so a change notification is enough to
                // show the appended rows.
                if (mobileContacts != null && mobileContacts.size() > 0) {
                    list.setVisibility(View.VISIBLE);
                    actionNext.setVisibility(View.VISIBLE);
                    noData.setVisibility(View.GONE);
                    searchPannel.setVisibility(View.VISIBLE);

                    adapter.notifyDataSetChanged();
                } else {
                    actionNext.setVisibility(View.GONE);
                    list.setVisibility(View.GONE);
                    noData.setVisibility(View.VISIBLE);
                    searchPannel.setVisibility(View.GONE);

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns null when the contact has no photo row or the query fails; otherwise returns the
     * contact's photo directory URI.
     */
    public Uri getPhotoUri(String contactId) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    null,
                    ContactsContract.Data.CONTACT_ID + "=? AND "
                            + ContactsContract.Data.MIMETYPE + "=?",
                    new String[]{contactId, ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE},
                    null);
            // The cursor is only used to test whether a photo row exists; the finally block closes
            // it before the URI is built.
            if (cursor != null) {
                if (!cursor.moveToFirst()) {
                    return null; // no photo
                }
            } else {

                return null; // error in cursor process
            }
        } catch (Exception e) {
            e.printStackTrace();

            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // For contact id "42" this gives the contacts content URI followed by "/42/photo"; a
        // non-numeric id throws NumberFormatException from here to the caller.
        Uri person = ContentUris.withAppendedId(
                ContactsContract.Contacts.CONTENT_URI, Long.parseLong(contactId));
        return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Values.Permissions.CONTACT_PERMISSIONS) {
            // An empty grant array, as when the request is interrupted, counts as a denial and
            // closes the screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                getContacts();
            } else {
                finish();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backButton:
                onBackPressed();
                break;
            case R.id.actionNext:
                // Debounce: a tap at 10,000 ms after one at 9,400 ms is ignored because 600 is
                // under 1000.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                getSelectedContacts(false);
                break;
            case R.id.actionForkout:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // With read receipts active, the user must confirm before forkout continues.
                if (!isReadReceiptActive) {
                    openTheForkoutList();
                } else {
                    showConfirmationDialog(is_forkout_mark);
                }
                break;

        }

    }

    private void showConfirmationDialog(boolean is_forkout_mark) {
        String message = "";
        if (is_forkout_mark) {
            message = getString(R.string.Do_you_want_to_discard_read_receipt);
        } else {
            message = getString(R.string.Do_you_want_to_discard_read_receipt);
        }

        int builder;
        if (Theme.PRESENT_THEME == Theme.DARK_THEME)
            builder = R.style.AlertDialogCustomDark;
        else
            builder = R.style.AlertDialogCustom;
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(PickMobileContactActivity.this, builder);
        alertDialogBuilder.setMessage(message);
        // Not cancelable, so only Yes or Cancel can close the dialog.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                // Message 30 is sent to the conversation screen only if its handler exists;
                // forkout proceeds either way.
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(30).sendToTarget();
                }
                openTheForkoutList();
            }
        });
        alertDialogBuilder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
            }
        });
        alertDialogBuilder.show();
    }

    /**
     * Does nothing at all when no contacts were loaded.
     */
    private void openTheForkoutList() {
        if (mobileContacts != null && mobileContacts.size() > 0) {
            if (selectedMobileContacts != null && selectedMobileContacts.size() > 0) {
                // Rebuilt from the row flags each time, so earlier entries and deselected ones do
                // not carry over.
                selectedMobileContacts.clear();
            }
            for (int i = 0; i < mobileContacts.size(); i++) {
                if (mobileContacts.get(i).isSelected()) {
                    selectedMobileContacts.add(mobileContacts.get(i));
                }
            }
            // The selected list is sent alongside the caller's own contacts, and the result comes
            // back to onActivityResult under request code 222.
            if (selectedMobileContacts != null && selectedMobileContacts.size() > 0) {
                Intent intent = new Intent(this, ForkoutActivity.class);
                intent.putExtra("receiver_id", receiverId);
                intent.putExtra("message_type", 2);
                intent.putExtra("entity_type", entityType);
                intent.putExtra("is_forkout_mark", is_forkout_mark);
                intent.putParcelableArrayListExtra("com_torviro_troopim_action_data", selectedContacts);
                intent.putParcelableArrayListExtra("com_torviro_troopimcontacts", (ArrayList<? extends Parcelable>) selectedMobileContacts);
                startActivityForResult(intent, 222);
            } else {
                Toast.makeText(PickMobileContactActivity.this, "Please select atleast one contact", Toast.LENGTH_LONG).show();
                actionForkout.setClickable(true);

            }

        }
    }

    /**
     * Does nothing, not even a toast, when no contact has ever been touched.
     */
    private void getSelectedContacts(boolean forlkout) {
        if (selectedMobileContacts != null && selectedMobileContacts.size() > 0) {
            List<MobileContact> selectedContacts = new ArrayList<>();
            for (int i = 0; i < selectedMobileContacts.size(); i++) {
                // Needed because deselected contacts remain in selectedMobileContacts with a false
                // flag.
                if (selectedMobileContacts.get(i).isSelected()) {
                    selectedContacts.add(selectedMobileContacts.get(i));
                }
            }
            if (selectedContacts.size() > 0) {
                setActivtyResult(selectedContacts);
            } else {
                Toast.makeText(PickMobileContactActivity.this, "Please select atleast one contact", Toast.LENGTH_LONG).show();
                actionForkout.setClickable(true);

            }
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The viewer handler is told about the back press before the call checks below.
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            // While a full-screen conference, call preview or call view is up, back is sent to
            // that screen as message 101 and this screen stays open; the conference is checked
            // first.
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            } else {
                // Only this branch actually leaves the screen.
                super.onBackPressed();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Applies the slide animation to every exit, including a permission denial and returning
        // results.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void onRecylerItemClick(int position) {
        // The adapter has already toggled the tapped row; in reply mode the tap also returns the
        // selection at once.
        if (reply) {
            getSelectedContacts(false);
        }
    }

    private void check(int position) {
        if (mobileContacts != null && mobileContacts.size() > 0 && position < mobileContacts.size() && position != -1) {
            if (mobileContacts.get(position).isSelected()) {
                mobileContacts.get(position).setSelected(false);
            } else {
                mobileContacts.get(position).setSelected(true);
            }
        }
    }

    /**
     * Returns the given contacts with "forkout" set to false and finishes.
     */
    public void setActivtyResult(List<MobileContact> selectedContacts) {
        try {
            Intent intent = new Intent();
            intent.putExtra("forkout", false);
            // The cast holds for the list built in getSelectedContacts, which is an ArrayList.
            intent.putParcelableArrayListExtra("com_torviro_troopimcontacts", (ArrayList<? extends Parcelable>) selectedContacts);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            e.printStackTrace();
            // If building the result fails, falls back to the normal back handling, so no result
            // is set.
            onBackPressed();
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // Only a successful forkout result is handled; data is read without a null check.
            if (requestCode == 222) {
                // When ForkoutActivity reports a back press, this screen stays open for another
                // attempt.
                boolean isBackPressed = data.getBooleanExtra("isBackPressed", false);
                if (!isBackPressed) {
                    isForkout = true;
                    try {
                        ArrayList<Contact> selectedContacts = data.getParcelableArrayListExtra("com_torviro_troopim_action_data");
                        data.getParcelableArrayListExtra("com_torviro_troopimcontacts");
                        boolean is_forkout_mark = data.getBooleanExtra("is_forkout_mark", false);
                        Intent intent = new Intent();
                        intent.putParcelableArrayListExtra("com_torviro_troopim_action_data", selectedContacts);
                        // Relays the forkout screen's own contact list and mark flag, but the
                        // phone contacts gathered here before launching it.
                        intent.putParcelableArrayListExtra("com_torviro_troopimcontacts", (ArrayList<? extends Parcelable>) selectedMobileContacts);
                        intent.putExtra("forkout", true);
                        intent.putExtra("is_forkout_mark", is_forkout_mark);
                        setResult(RESULT_OK, intent);
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    // Makes the forkout button clickable again so the user can retry.
                    isForkout = false;
                    actionForkout.setClickable(true);
                }
            }
        }
    }

    /**
     * Records a selection change by phone number; a null contact is ignored, and an exception,
     * such as a null phone, is caught and logged.
     */
    public void updateTheSelectedList(MobileContact contact) {
        if (contact != null) {
            try {
                boolean isContactFound = false;
                if (selectedMobileContacts != null && selectedMobileContacts.size() > 0) {
                    for (int i = 0; i < selectedMobileContacts.size(); i++) {
                        // Every entry with the same phone takes the new flag, not just the first.
                        if (selectedMobileContacts.get(i).getPhone().equals(contact.getPhone())) {
                            selectedMobileContacts.get(i).setSelected(contact.isSelected());
                            isContactFound = true;
                        }
                    }
                }
                // A contact seen for the first time is added as it is, whatever its flag; for
                // example, selecting A adds it, and deselecting A later only clears its flag.
                if (!isContactFound) {
                    selectedMobileContacts.add(contact);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
