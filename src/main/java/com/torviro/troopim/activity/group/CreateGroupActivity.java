/*
 * Lets the user name a new group, optionally add a picture and description, and send the contacts
 * chosen on the previous screen to the server to create it. handleIntent reads the chosen
 * contacts, puts the logged-in user first as a selected admin and binds the list to a
 * ContactsAdapter. onClick validates the form, applies the PermissionTable rules and calls
 * createGroup. When a picture is set, the file is uploaded first and its returned path becomes
 * groupAvatar; createGroupInterFace then posts the request on a background thread, and
 * onGroupCreated stores the group and its members locally and opens its chat. While uiHandler is
 * registered in HandlerHolder, other components can push member removals, permission changes and
 * contact status updates into this screen.
 */
package com.torviro.troopim.activity.group;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.TME2E.E2EConstant;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.adapter.ContactsAdapter;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.profile.CropingActivty;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.apiHelper.AttachmentList;
import com.torviro.troopim.apiHelper.FileUploadService;
import com.torviro.troopim.apiHelper.FileuploadResponce;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.DataBaseValues;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.listner.RecyclerScrollListener;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * The activity is its own click listener, so every view registered with setOnClickListener(this)
 * is dispatched through the id switch in onClick.
 */
public class CreateGroupActivity extends AppBaseCompactActivity implements View.OnClickListener {
    /**
     * Built by setGroupMemebers. validateForm, checkEachUserPermisssion and createGroupInterFace
     * all read selections from it.
     */
    ContactsAdapter membersAdapter;
    LinearLayoutManager layoutManager;
    RecyclerView groupMembers;
    String selectedUsers;
    EditText groupName, groupDescription;
    ImageView groupPic, remove_image, cancle_group;
    /**
     * Starts empty and is replaced in handleIntent by the intent's list, which may be null. After
     * that, index 0 holds the logged-in user's own profile and the adapter shows this same list
     * object.
     */
    List<Contact> membersList = new ArrayList<>();
    String AWS_ACCESS_KEY, AWS_SECRET_KEY, AWS_ANDROID_FILE_PATH,
            AWS_END_POINT, AWS_REGION, AWS_BUCKET_NAME,
            AWS_FILE_KEY, AWS_RESIZE_BUCKET_NAME;
    /**
     * groupSelectedPic is the chosen group picture (null when none). selectedFileuri is the
     * MediaStore row created for the camera to write into.
     */
    Uri groupSelectedPic, selectedFileuri;
    /**
     * Server path of the uploaded picture. createGroupInterFace sends an empty group_avatar when
     * this is blank or the text "null".
     */
    String groupAvatar = "";
    private long mLastClickTime = 0;
    SharedPreferences sp;
    GroupsTable groupsTable;
    UsersTable usersTable;
    ConversationTable conversationTable;
    PermissionTable permissionTable;


    public static final String[] permissions = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA};
    boolean is_orange_member = false;
    Calendar calendar;
    private Socket mSocket;
    /**
     * Intent key under which onBackPressed hands the selected member ids back to
     * CreateGroupPicContactsActivity.
     */
    public static String EXTRA_DATA = "extra_data";
    ImageButton scrollUp;
    /**
     * Working values written by recyclerScrollListener on each scroll event.
     */
    int pastVisiblesItems, totalItemCount;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme must be set before setContentView so the inflated layout uses it. A stored
        // value of 1 picks the dark theme; any other value, including the default 0, picks the
        // light one.
        sp = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        int currentTheme = sp.getInt("theme", 0);
        // Initialise app theme...
        if (currentTheme == 1)
            setTheme(R.style.DarkTheme);
        else
            setTheme(R.style.LightTheme);
        setContentView(R.layout.activity_create_group);
        // Keeps the app-wide night mode in step with the same preference.
        if (sp.getInt("theme", 0) == 1)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        // Falls back to the stored user id when the socket layer holds none, only blanks, or the
        // literal text "null". The Myself entry and every permission lookup below key on this id.
        if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null"))
            AppSocket.loginUserID = sp.getString("user_id", "");
        // get aws configuration for upload the images...
        AWS_ACCESS_KEY = sp.getString("aws_access_key", "");
        AWS_SECRET_KEY = sp.getString("aws_security_key", "");
        AWS_ANDROID_FILE_PATH = sp.getString("aws_androidfile_path", "");
        AWS_BUCKET_NAME = sp.getString("aws_buckt_name", "");
        AWS_RESIZE_BUCKET_NAME = sp.getString("aws_resize_buckt_name", "");
        AWS_END_POINT = sp.getString("aws_end_point", "");
        AWS_REGION = sp.getString("aws_region", "");
        // Tables come from their shared instances. The null guards keep a reference that is
        // already set.
        if (groupsTable == null)
            groupsTable = GroupsTable.getInstance(this);
        if (usersTable == null)
            usersTable = UsersTable.getInstance(this);
        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(this);
        groupName = findViewById(R.id.groupName);
        groupDescription = findViewById(R.id.groupDescription);
        // The custom typeface is applied only when the socket layer has loaded one; otherwise the
        // layout's font stays.
        if (AppSocket.regularTypeface != null) {
            groupName.setTypeface(AppSocket.regularTypeface);
            groupDescription.setTypeface(AppSocket.regularTypeface);
        }
        if (permissionTable == null)
            permissionTable = PermissionTable.getInstance(this);
        groupPic = findViewById(R.id.groupPic);
        cancle_group = findViewById(R.id.cancle_group);
        remove_image = findViewById(R.id.remove_image);
        scrollUp = findViewById(R.id.scrollUp);
        // scrollUp, remove_image and cancle_group route to onClick. The other ids handled there
        // are expected to be wired in the layout.
        scrollUp.setOnClickListener(this);
        remove_image.setOnClickListener(this);
        groupMembers = findViewById(R.id.groupMembers);
        layoutManager = new LinearLayoutManager(this);
        groupMembers.setLayoutManager(layoutManager);
        cancle_group.setOnClickListener(this);
        groupMembers.addOnScrollListener(recyclerScrollListener);
        // Both text watchers clear a field whose whole content is a single space, so neither name
        // nor description can start with a blank. Typing one space empties the field again.
        groupDescription.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (s.toString().length() == 1 && s.toString().equals(" "))
                    groupDescription.setText("");

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        groupName.addTextChangedListener(new TextWatcher() {


            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.toString().length() == 1 && s.toString().equals(" "))
                    groupName.setText("");
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Marks this screen as the socket's current screen and registers uiHandler so socket
        // events reach it. onResume and onRestart repeat both steps.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        HandlerHolder.creategroupuiHandler = uiHandler;
        // handleIntent may leave the screen right away if no contacts were passed in.
        handleIntent();
    }


    /**
     * Created while the activity's fields are initialised, so it handles messages on that thread's
     * looper. Each message it handles carries a JSONObject in obj.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                // Code 10 with status 0 removes the user named by user_id from the list. The full
                // refresh afterwards redraws every row.
                case 10:
                    JSONObject object = (JSONObject) msg.obj;
                    if (object.optInt("status") == 0) {
                        removeTheUser(object);
                        if (membersAdapter != null)
                            membersAdapter.notifyDataSetChanged();
                    }
                    break;
                // Code 1125 re-reads the permission state that drives the adapter's isOrnageDot
                // flag. The message object itself is not used.
                case 1125:
                    JSONObject permissionObject = (JSONObject) msg.obj;
                    updatePermission(permissionObject);
                    break;
                // Code 1137 switches a contact's row between clickable and unclickable; a null
                // object is ignored.
                case 1137:
                    JSONObject contactObject = (JSONObject) msg.obj;
                    if (contactObject != null)
                        updateTheContactList(contactObject);
                    break;
            }
        }
    };

    /**
     * Status 1 makes the first matching contact clickable, but only if it was unclickable. Any
     * other status makes it unclickable and clears its moderator, admin and selected flags. In
     * both branches only the first match changes, and the adapter gets a per-item refresh with the
     * contact as payload. Exceptions are printed and swallowed.
     */
    private void updateTheContactList(JSONObject object) {
        try {
            if (membersList != null && membersList.size() > 0) {
                if (object.optInt("status") == 1) {
                    for (int i = 0; i < membersList.size(); i++) {
                        // The clickable test means a contact that is already enabled is skipped,
                        // and the loop goes on to the next entry with that id.
                        if (membersList.get(i).getUserId().equals(object.optString("user_id")) && !membersList.get(i).getClickable()) {
                            membersList.get(i).setClickable(true);
                            if (membersAdapter != null)
                                membersAdapter.notifyItemChanged(i, membersList.get(i));
                            break;
                        }
                    }
                } else {
                    for (int i = 0; i < membersList.size(); i++) {
                        if (membersList.get(i).getUserId().equals(object.optString("user_id"))) {
                            membersList.get(i).setClickable(false);
                            membersList.get(i).setIsgroupModerator(false);
                            membersList.get(i).setAdminClicked(false);
                            membersList.get(i).setSelected(false);
                            if (membersAdapter != null)
                                membersAdapter.notifyItemChanged(i, membersList.get(i));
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
     * The status always comes from PermissionTable (permission 5 for the logged-in user, same
     * arguments as setGroupMemebers), not from the message. The static adapter flag is updated,
     * and the whole list redrawn, only when the value actually changes.
     */
    private void updatePermission(JSONObject object) {
        if (permissionTable == null)
            permissionTable = PermissionTable.getInstance(this);
        boolean status = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
        if (membersAdapter != null && ContactsAdapter.isOrnageDot != status) {
            ContactsAdapter.isOrnageDot = status;
            membersAdapter.notifyDataSetChanged();
        }

    }

    /**
     * Removes only the first entry whose id equals user_id; entries with a null id never match.
     * The loop breaks right after remove, so shifted indices are never revisited, and the same
     * index goes to notifyItemRemoved.
     */
    private void removeTheUser(JSONObject object) {
        if (membersList != null && membersList.size() > 0) {
            for (int i = 0; i < membersList.size(); i++) {
                if (membersList.get(i).getUserId() != null && membersList.get(i).getUserId().equals(object.optString("user_id"))) {
                    membersList.remove(i);
                    membersAdapter.notifyItemRemoved(i);
                    break;
                }
            }
        }
    }


    /**
     * The previous screen sends the chosen contacts as a parcelable list. When it has entries, the
     * user's own profile is loaded from ConversationTable, renamed Myself, marked selected and
     * admin, and inserted at index 0 before the adapter is built. A null or empty list shows a
     * toast and leaves through onBackPressed, which then goes to Navigation.createGroup because
     * there is nothing to send back.
     */
    public void handleIntent() {
        Intent createGroupIntent = getIntent();
        membersList = createGroupIntent.getParcelableArrayListExtra("com_torviro_troopim_action_data");
        if (membersList != null && membersList.size() > 0) {
            Contact profile1 = conversationTable.getProfile(AppSocket.loginUserID);
            profile1.setName("Myself");
            profile1.setSelected(true);
            profile1.setAdminClicked(true);
            membersList.add(0, profile1);
            setGroupMemebers();
        } else if (membersList == null || membersList.size() == 0) {
            ToastUtil.getInstance().showToast(this, getString(R.string.Please_select_at_least_one_user));
            onBackPressed();
        }
    }

    /**
     * The adapter wraps membersList itself, so later edits to that list show after a notify call.
     * The last argument is the same permission-5 status that updatePermission compares against.
     */
    public void setGroupMemebers() {
        try {
            if (permissionTable == null)
                permissionTable = PermissionTable.getInstance(this);
            boolean status = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID, 1);
            membersAdapter = new ContactsAdapter(membersList, true, true, status);
            groupMembers.setAdapter(membersAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The progress indicator is detached first. uiHandler is unregistered only if it is still the
     * registered one, so a newer instance of this screen that took the slot keeps it.
     */
    @Override
    protected void onDestroy() {
        Helper.getInstance().detachProgress(this);
        if (HandlerHolder.creategroupuiHandler == uiHandler)
            HandlerHolder.creategroupuiHandler = null;
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The keyboard is closed for every click before the action runs.
        Helper.getInstance().closeKeyBoard(this, v);
        switch (v.getId()) {
            case R.id.back_view:
                onBackPressed();
                break;
            // Creation requires a valid form and a live connection. A user for whom isOrangeMember
            // is true also needs permissions 1 and 2 and must pass checkEachUserPermisssion(true).
            // Other users only face checkEachUserPermisssion(false). A failed member check shows
            // an error and leaves through onBackPressed, which sends the current selection back to
            // the picker.
            case R.id.actionNext:
                if (validateForm(v)) {
                    if (usersTable == null)
                        usersTable = UsersTable.getInstance(this);
                    if (Helper.getConnectivityStatus(this)) {
                        if (usersTable.isOrangeMember(AppSocket.loginUserID)) {
                            if (checkPermissions(1) && checkPermissions(2)) {
                                if (checkEachUserPermisssion(true))
                                    createGroup();
                                else {
                                    showToast(getString(R.string.creategroup_error_message));
                                    onBackPressed();
                                }
                            } else
                                showToast(getString(R.string.You_dont_have_permission_to_create_group_Please_contact_your_company_admin));
                        } else {
                            // User user_communcation_with
                            if (checkEachUserPermisssion(false))
                                createGroup();
                            else {
                                showToast(getString(R.string.creategroup_error_message));
                                onBackPressed();
                            }
                        }
                    } else
                        showToast(getString(R.string.Check_network_connection));
                }
                break;
            // Cancel discards the form, goes home through Navigation and finishes this activity.
            case R.id.cancle_group:
                Navigation.getInstance().home(this, 0, false);
                finish();
                break;
            // The option sheet opens only when storage permission is held. Otherwise permission is
            // requested, and if it is granted, onRequestPermissionsResult goes straight to the
            // gallery picker without the sheet.
            case R.id.groupPic:
                if (Helper.getInstance().checkStoragePermissions(this)) {
                    try {
                        final BottomSheetDialog dialog = new BottomSheetDialog(this);
                        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                        final View dialogView = inflater.inflate(R.layout.option_dialog, null);
                        dialog.setContentView(dialogView);
                        // The dialog view's parent is the sheet container. Its background is
                        // replaced, and on show the peek height is set to the measured content
                        // height so the whole sheet is visible at once.
                        View parent = (View) dialogView.getParent();
                        parent.setBackground(ContextCompat.getDrawable(this, R.drawable.shadow_curved_popup));
                        final BottomSheetBehavior<View> mBehavior = BottomSheetBehavior.from(parent);
                        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                            @Override
                            public void onShow(DialogInterface dialog) {
                                mBehavior.setPeekHeight(dialogView.getHeight());
                            }
                        });
                        TextView camera = dialog.findViewById(R.id.pic_camera);
                        TextView gallery = dialog.findViewById(R.id.pic_gallary);
                        TextView remove = dialog.findViewById(R.id.remove__photo);
                        // Remove is offered only after a picture has been chosen.
                        if (groupSelectedPic != null)
                            remove.setVisibility(View.VISIBLE);
                        else
                            remove.setVisibility(View.GONE);
                        camera.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The camera needs its own permission and is refused while
                                // Helper.isInCall is set. A MediaStore row is inserted first and
                                // its uri is passed as EXTRA_OUTPUT, so the photo is written there
                                // and onActivityResult reads it back through selectedFileuri.
                                if (Helper.getInstance().checkCameraPermissions(CreateGroupActivity.this)) {
                                    if (!Helper.isInCall) {
                                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                        ContentValues values = new ContentValues();
                                        values.put(MediaStore.Images.Media.TITLE, "New Picture");
                                        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                                        selectedFileuri = getContentResolver().insert(
                                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                                        intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                                        startActivityForResult(intent, Values.MyActionsRequestCode.OPEN_CAMERA);
                                        dialog.dismiss();
                                    } else {
                                        dialog.dismiss();
                                        ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Not_allowed_to_access_this_resource));
                                    }
                                } else {
                                    // Without camera permission the request is made, and
                                    // onRequestPermissionsResult starts the camera if it is
                                    // granted.
                                    requestPermissions(Values.Permissions.CAMERA_PERMISSIONS_LIST, Values.Permissions.CAMERA_PERMISSION);
                                    dialog.dismiss();
                                }
                            }
                        });
                        gallery.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The sheet closes whether the picker opens or a permission
                                // request is made.
                                if (Helper.getInstance().checkStoragePermissions(CreateGroupActivity.this))
                                    picImgFile();
                                else {
                                    requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                                }
                                dialog.dismiss();
                            }
                        });
                        // Same reset as the remove_image case in onClick. With groupSelectedPic
                        // null and groupAvatar empty, createGroup skips the upload and sends an
                        // empty avatar.
                        remove.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // Reset The Group Related Datas
                                    groupSelectedPic = null;
                                    groupAvatar = "";
                                    Glide.with(getApplicationContext()).load(R.drawable.ic_group_upload_pic)
                                            .crossFade()
                                            .transform(new GlideRoundImageTransform(getApplicationContext()))
                                            .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_group_upload_pic))
                                            .error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_group_upload_pic))
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(groupPic);
                                    remove_image.setVisibility(View.GONE);
                                    dialog.dismiss();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    dialog.dismiss();
                                }
                            }
                        });
                        dialog.show();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else
                    requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);

                break;
            // Clearing both fields resets the picture state, shows the upload placeholder in the
            // round transform, and hides the remove button.
            case R.id.remove_image:
                try {
                    // Reset The Group Related Datas
                    groupSelectedPic = null;
                    groupAvatar = "";
                    Glide.with(getApplicationContext()).load(R.drawable.ic_group_upload_pic)
                            .crossFade()
                            .transform(new GlideRoundImageTransform(getApplicationContext()))
                            .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_group_upload_pic))
                            .error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_group_upload_pic))
                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(groupPic);
                    remove_image.setVisibility(View.GONE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Jumps to the first member. The button itself is shown and hidden by
            // recyclerScrollListener.
            case R.id.scrollUp:
                if (membersList != null && membersList.size() > 0)
                    groupMembers.scrollToPosition(0);
                break;
        }
    }

    /**
     * Goes through runOnUiThread so background threads such as the upload path can show a toast.
     */
    private void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(CreateGroupActivity.this, message);
            }
        });
    }

    /**
     * Returns false as soon as one selected member is missing from the allowed list. Otherwise it
     * returns true, including when anything inside throws. Example: selected normal users
     * [creator, a, b] with allowed users [a] gives [a, b] after the creator is dropped; b is not
     * found, so the result is false.
     */
    private boolean checkEachUserPermisssion(boolean isOrange) {
        try {
            if (permissionTable == null)
                permissionTable = new PermissionTable(this);
            if (isOrange) {
                // Current user is an orange user....
                JSONObject permissionInfo = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);
                // Orange creator: the allowed lists come from communication_with inside entry "4"
                // of the permission info. Without that entry, or without the object, nothing is
                // checked and the result is true.
                if (permissionInfo != null && AppSocket.loginUserID != null && permissionInfo.has("4")) {
                    JSONObject jsonObject = permissionInfo.optJSONObject("4").optJSONObject("communication_with");
                    if (jsonObject != null) {
                        // Normal User
                        if (jsonObject.optInt("all_users") == 0 && jsonObject.optJSONArray("users").length() > 0) {
                            List<String> users = membersAdapter.getSelectedNormalUser();
                            if (users != null && users.size() > 0) {
                                for (int i = 0; i < users.size(); i++) {
                                    if (users.get(i).equals(AppSocket.loginUserID)) {
                                        users.remove(i);
                                        break;
                                    }
                                }
                            }
                            JSONArray users_permisssion = jsonObject.optJSONArray("users");
                            if (users_permisssion != null && users_permisssion.length() > 0 && users != null && users.size() > 0) {
                                for (int i = 0; i < users.size(); i++) {
                                    if (!checkTheUserStatus(users_permisssion, users.get(i).trim()))
                                        return false;
                                }
                            }
                        }
                        // Orange User
                        if (jsonObject.optInt("all_orange_users") == 0 && jsonObject.optJSONArray("orange_users").length() > 0) {
                            List<String> orangeUsers = membersAdapter.getSelectedOrangeUser();
                            if (orangeUsers != null && orangeUsers.size() > 0) {
                                for (int i = 0; i < orangeUsers.size(); i++) {
                                    if (orangeUsers.get(i).equals(AppSocket.loginUserID)) {
                                        orangeUsers.remove(i);
                                        break;
                                    }
                                }
                            }
                            JSONArray orange_users_permisssion = jsonObject.optJSONArray("orange_users");
                            if (orange_users_permisssion != null && orange_users_permisssion.length() > 0 && orangeUsers != null && orangeUsers.size() > 0) {
                                for (int i = 0; i < orangeUsers.size(); i++) {
                                    if (!checkTheUserStatus(orange_users_permisssion, orangeUsers.get(i).trim()))
                                        return false;

                                }
                            }
                        }
                    }
                }
            } else {
                // Normal User...
                if (membersAdapter.getSelectedUserIds().size() > 0) {
                    // Non-orange creator: only selected orange members are checked, against
                    // getMyOrangeUsers. The check runs only when at least one user is selected.
                    List<String> orangeUsers = membersAdapter.getSelectedOrangeUser();
                    if (orangeUsers != null && orangeUsers.size() > 0) {
                        for (int i = 0; i < orangeUsers.size(); i++) {
                            if (orangeUsers.get(i).equals(AppSocket.loginUserID)) {
                                // Remove yourself...
                                orangeUsers.remove(i);
                                break;
                            }
                        }
                    }
                    JSONArray myOrangeUsers = permissionTable.getMyOrangeUsers(AppSocket.loginUserID);
                    // An empty or null allowed array skips the loop, which leaves the result true.
                    if (myOrangeUsers != null && myOrangeUsers.length() > 0 && orangeUsers != null && orangeUsers.size() > 0) {
                        for (int i = 0; i < orangeUsers.size(); i++) {
                            if (!checkTheUserStatus(myOrangeUsers, orangeUsers.get(i).trim()))
                                return false;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * Linear search of a JSON array. Each element is converted to text and one leading and one
     * trailing double quote are stripped, so "\"u1\"" and "u1" both match the id u1. Returns false
     * for a null or empty array, when nothing matches, or on an exception.
     */
    private boolean checkTheUserStatus(JSONArray users, String user_id) {
        try {
            if (users != null && users.length() > 0) {
                for (int i = 0; i < users.length(); i++) {
                    if (users.get(i).toString().replaceAll("^\"|\"$", "").equals(user_id)) {
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private boolean checkUserPermission() {
        try {
            // DIsable create group for orange user...
            if (usersTable == null)
                usersTable = UsersTable.getInstance(getApplicationContext());
            if (usersTable.isOrangeMember(AppSocket.loginUserID)) {
                // Current is orange user...
                if (permissionTable == null)
                    permissionTable = PermissionTable.getInstance(this);
                return permissionTable.getThePermissionStatus(1, AppSocket.loginUserID, 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }


    /**
     * The base back handling runs first. If a full-screen conference, call preview or call screen
     * is active, the press is forwarded to its handler as BACKBUTTON_PRESS. Otherwise the selected
     * member ids go back to CreateGroupPicContactsActivity so the picker shows them again. With
     * none selected, Navigation.createGroup opens the picker fresh with a left-slide transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        try {
            // The conference branch also requires that no video, screen or audio preview is open
            // and that CattleCallService is running.
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                // User is on group call screen and go back to video conference screen....
                HandlerHolder.videoConferenceHandler.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null)
                HandlerHolder.callPreview.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
            else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null)
                HandlerHolder.callerView.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
            else {
                // Create group case...
                if (membersList != null && membersList.size() > 0) {
                    List<String> users = new ArrayList<>();
                    for (int i = 0; i < membersList.size(); i++) {
                        // Skips the Myself entry by comparing with the login id, and skips null
                        // ids. Only selected contacts are kept, with trimmed ids.
                        if (membersList.get(i).getUserId() != null && !membersList.get(i).getUserId().equals(AppSocket.loginUserID) && membersList.get(i).isSelected())
                            users.add(membersList.get(i).getUserId().trim());
                    }
                    if (users.size() > 0) {
                        Intent createGroupIntent = new Intent(CreateGroupActivity.this, CreateGroupPicContactsActivity.class);
                        createGroupIntent.putStringArrayListExtra(EXTRA_DATA, (ArrayList<String>) users);
                        // Started for a result with request code 11, which onActivityResult does
                        // not handle.
                        startActivityForResult(createGroupIntent, 11);
                    } else {
                        Navigation.getInstance().createGroup(this);
                        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                    }
                } else {
                    Navigation.getInstance().createGroup(this);
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception counts as not permitted. The third argument matches the other permission
     * lookups in this class.
     */
    private boolean checkPermissions(int permissionFor) {
        try {
            if (permissionTable == null)
                permissionTable = PermissionTable.getInstance(this);
            boolean status = permissionTable.getThePermissionStatus(permissionFor, AppSocket.loginUserID, 1);
            return status;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Fewer than two selected ids is rejected with the same message handleIntent uses for an empty
     * selection. The name is checked trimmed, first for empty and then for length: " a " trims to
     * "a", length 1, and is rejected. An exception, for example with no adapter, gives false.
     */
    public boolean validateForm(View v) {
        try {
            if (membersAdapter.getSelectedUserIds().size() < 2) {
                ToastUtil.getInstance().showSnackBar(v, getString(R.string.Please_select_at_least_one_user));
                return false;
            } else if (groupName.getText().toString().trim().length() == 0) {
                ToastUtil.getInstance().showSnackBar(v, getString(R.string.Please_enter_group_name));
                return false;
            } else if (groupName.getText().toString().trim().length() < 2) {
                ToastUtil.getInstance().showSnackBar(v, getString(R.string.Group_name_should_be_minimum_2_characters_long));
                return false;
            } else {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * Each return to the foreground re-registers the screen id and uiHandler in the shared static
     * slots.
     */
    @Override
    protected void onResume() {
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

    /**
     * When the first result is granted, the interrupted action continues: camera capture repeats
     * the MediaStore setup from the sheet, and storage opens the gallery picker. A denial does
     * nothing more.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Values.Permissions.CAMERA_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                    selectedFileuri = getContentResolver().insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                    startActivityForResult(intent, Values.MyActionsRequestCode.OPEN_CAMERA);
                }
                break;
            case Values.Permissions.STORAGE_PERMISSION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    picImgFile();
                break;

        }
    }


    public void picImgFile() {
        try {
            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), Values.MyActionsRequestCode.PIC_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns the uri into a file path. If FilePathLocator gives nothing usable, the content is
     * copied out through getImagePathFromInputStreamUri while a progress indicator shows. A null
     * uri is ignored.
     */
    private void openCropping(Uri selectedImage) {
        if (selectedImage != null) {
            String selectedfile = FilePathLocator.getPath(this, selectedImage);
            if (selectedfile == null || selectedfile.trim().isEmpty() || selectedfile.equals("null")) {
                Helper.getInstance().openProgressWithoutText(this);
                selectedfile = Helper.getInstance().getImagePathFromInputStreamUri(this, selectedImage);
                Helper.getInstance().closeProgressWithoutText(this);
            }
            String fileExtension = FileFormatHelper.getInstance().getFileExtentonFromPath(selectedfile);
            // SVG and GIF are refused by extension. Any other file goes to CropingActivty, and the
            // cropped file comes back under CROPPING_RESULT.
            if ((!fileExtension.equals("svg") && !fileExtension.equals("gif"))) {
                Intent intent = new Intent(this, CropingActivty.class);
                intent.putExtra("uri", selectedfile);
                startActivityForResult(intent, Values.MyActionsRequestCode.CROPPING_RESULT);
            } else {
                showToast(getString(R.string.Invalid_file));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, so a cancelled picker, camera or crop leaves the picture
        // state as it was.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // At this point the crop has only been started, so groupSelectedPic still holds
                // the previous picture. The remove button reflects that state until the crop
                // result arrives.
                case Values.MyActionsRequestCode.PIC_IMAGE:
                    openCropping(data.getData());
                    if (groupSelectedPic != null)
                        remove_image.setVisibility(View.VISIBLE);
                    else
                        remove_image.setVisibility(View.GONE);
                    break;
                case Values.MyActionsRequestCode.OPEN_CAMERA:
                    // The camera wrote into selectedFileuri. Its text is first tried as a plain
                    // file path; when that is not an existing non-empty file, FilePathLocator
                    // resolves the content uri. groupSelectedPic is replaced by a file uri only
                    // when an actual file is found.
                    if (selectedFileuri != null && !selectedFileuri.toString().isEmpty() && !selectedFileuri.toString().equals("null")) {
                        groupSelectedPic = selectedFileuri;
                        String photopath = String.valueOf(selectedFileuri);
                        File file = new File(photopath);
                        if (file.exists() && file.length() > 0) {
                            groupSelectedPic = Uri.fromFile(file);
                        } else {
                            photopath = FilePathLocator.getPath(getApplicationContext(), groupSelectedPic);
                            File gtFile = new File(photopath);
                            if (gtFile.isFile()) {
                                groupSelectedPic = Uri.fromFile(gtFile);

                            }
                        }
                        // The photo goes to cropping and is previewed at once. The crop result
                        // then replaces it through uploadAvatar.
                        openCropping(groupSelectedPic);
                        Glide.with(getApplicationContext()).load(groupSelectedPic.getPath())
                                .crossFade()
                                .transform(new GlideRoundImageTransform(getApplicationContext()))
                                .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_group_upload_pic))
                                .error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_group_upload_pic))
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(groupPic);
                        if (groupSelectedPic != null)
                            remove_image.setVisibility(View.VISIBLE);
                        else
                            remove_image.setVisibility(View.GONE);
                    }
                    break;
                // The crop screen returns the cropped file's path under profilepicPath.
                case Values.MyActionsRequestCode.CROPPING_RESULT:
                    uploadAvatar(data.getStringExtra("profilepicPath"));
                    break;

            }
        }
    }

    /**
     * Makes the cropped file the group picture and previews it. The server upload happens later,
     * in createGroup.
     */
    private void uploadAvatar(String filepath) {
        groupSelectedPic = Uri.fromFile(new File(filepath));
        Glide.with(getApplicationContext()).load(groupSelectedPic)
                .crossFade()
                .transform(new GlideRoundImageTransform(getApplicationContext()))
                .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_group_upload_pic))
                .error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_group_upload_pic))
                .diskCacheStrategy(DiskCacheStrategy.SOURCE).into(groupPic);
        if (groupSelectedPic != null)
            remove_image.setVisibility(View.VISIBLE);
        else
            remove_image.setVisibility(View.GONE);
    }

    /**
     * Runs on a new thread and sends the file as the multipart part messenger_attachment[0] with
     * an empty caption.
     */
    private void uploadToAws(final String newAvatarPath) {
        try {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        List<MultipartBody.Part> goFiles = new ArrayList<>();
                        List<MultipartBody.Part> fileCaptions = new ArrayList<>();
                        Map<String, String> fileMap = new HashMap<>();
                        File file = new File(newAvatarPath);
                        // A path containing '#' or a space is first copied into the Sent folder
                        // under a cleaned name. Non-ASCII characters and anything other than
                        // letters, digits, space and dot become '_', and runs of underscores
                        // collapse, so "my#pic 1.jpg" becomes "my_pic 1.jpg".
                        if (!newAvatarPath.contains("#") && !newAvatarPath.contains(" ")) {
                            goFiles.add(Helper.getInstance().prepareFilePart("messenger_attachment[0]", file));
                        } else {
                            // Copy the file under a sanitised name before uploading
                            String fileName = file.getName().replaceAll("[^\\x00-\\x7F]", "_").replaceAll("[^A-Za-z0-9 .]", "_").replaceAll("_{2,}", "_");
                            File sentLocation = null;
                            if (file.exists()) {
                                // The copy is made only when no file of that name exists yet;
                                // otherwise the existing file is sent.
                                sentLocation = FileFormatHelper.getInstance().createImageFile(fileName, "Sent");
                                if (!sentLocation.exists()) {
                                    sentLocation.createNewFile();
                                    FileFormatHelper.getInstance().copyFile(file, sentLocation);
                                }
                            }
                            goFiles.add(Helper.getInstance().prepareFilePart("messenger_attachment[0]", sentLocation));
                        }
                        fileCaptions.add(MultipartBody.Part.createFormData("messenger_attachment_caption[0]", ""));
                        // Only a successful body with success set and a non-empty attachment list
                        // reaches fileUploads, which starts group creation. Every other outcome
                        // closes the progress and shows an error, so the group is not created
                        // without its picture.
                        FileUploadService.getApiService().getUploadFileListNames(fileCaptions, goFiles).enqueue(new Callback<FileuploadResponce>() {
                            @Override
                            public void onResponse(@NonNull Call<FileuploadResponce> call, @NonNull Response<FileuploadResponce> response) {
                                if (response.isSuccessful() && response.body() != null && response.body().getSuccess()
                                        && response.body().getAttachmentList() != null && response.body().getAttachmentList().size() > 0)
                                    fileUploads(response.body().getAttachmentList());
                                else
                                    onAvatarUploadFailed();
                            }

                            @Override
                            public void onFailure(@NonNull Call<FileuploadResponce> call, @NonNull Throwable t) {
                                onAvatarUploadFailed();
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the progress opened in createGroup. The user has to press next again to retry.
     */
    private void onAvatarUploadFailed() {
        Helper.getInstance().closeProgress(CreateGroupActivity.this);
        showToast(getString(R.string.Error_in_uploading_file_Please_try_again));
    }

    private void requestCompleted(String response) {
        if (response != null) {
            JSONObject jsonObject = Helper.stringToJsonObject(response);
            if (jsonObject != null && jsonObject.optBoolean("success")) {
                JSONArray attachment_list = jsonObject.optJSONArray("attachment_list");
                if (attachment_list != null && attachment_list.length() > 0) {
                    for (int i = 0; i < attachment_list.length(); i++) {
                        String localPath = attachment_list.optJSONObject(i).optString("file");
                        awsToServer(localPath, AppSocket.loginUserID);
                    }
                }
            }
        }
    }

    /**
     * Each returned attachment goes through awsToServer, and each call starts one
     * createGroupInterFace thread.
     */
    private void fileUploads(List<AttachmentList> attahments) {
        if (attahments != null && attahments.size() > 0) {
            for (int i = 0; i < attahments.size(); i++) {
                awsToServer(attahments.get(i).getFile(), AppSocket.loginUserID);
            }
        }
    }

    /**
     * Stores the returned path in groupAvatar and then starts createGroupInterFace on a new
     * thread, which reads groupAvatar when it builds the request.
     */
    private void awsToServer(String file, String user_id) {
        JSONObject obj_profile_update = null;
        try {
            obj_profile_update = new JSONObject();
            obj_profile_update.put("token", sp.getString("multidency_token", ""));
            obj_profile_update.put("user_id", AppSocket.loginUserID);
            obj_profile_update.put("file_path", file);
            obj_profile_update.put("payload", 1);
            groupAvatar = file;
            new Thread(createGroupInterFace).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Transfer listener holding a path and a user id. On completion it passes the path to
     * awsToServer; on failure or cancellation it shows the upload error. Progress and error
     * callbacks do nothing.
     */
    private class UploadProfilePic implements com.amazonaws.mobileconnectors.s3.transferutility.TransferListener {
        String file_path, user_id;

        public UploadProfilePic(String file_path, String user_id) {
            this.file_path = file_path;
            this.user_id = user_id;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            if (state == TransferState.COMPLETED) {
                awsToServer(file_path, user_id);
            } else if (state == TransferState.FAILED || state == TransferState.CANCELED) {
                ToastUtil.getInstance().showToast(CreateGroupActivity.this, getString(R.string.Error_in_uploading_file_Please_try_again));
            }
        }

        @Override
        public void onProgressChanged(int id, long bytesCurrent, long bytesTotal) {

        }

        @Override
        public void onError(int id, Exception ex) {
        }
    }

    /**
     * Inserts the bitmap into the MediaStore images collection under the title "Title" and returns
     * the string it gets back, parsed as a uri.
     */
    public Uri getImageUri(Context context, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(context.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * The progress opened here is closed by onGroupCreated, by createGroupInterFace if it throws,
     * or when the picture upload fails. Without a picture, creation starts at once. With a
     * picture, it starts only after the upload response arrives.
     */
    public void createGroup() {
        try {
            if (Helper.getConnectivityStatus(this)) {
                com.torviro.troopim.Helper.Helper.getInstance().openProgress(this);
                // The stored uri may be a file uri or a content uri. Its text is tried as a file
                // path first; otherwise it is resolved through FilePathLocator, falling back to
                // the uri's own path when that gives nothing usable.
                if (groupSelectedPic != null && !groupSelectedPic.toString().isEmpty() && !groupSelectedPic.toString().equals("null")) {
                    String photopath = String.valueOf(groupSelectedPic);
                    File file = new File(photopath);
                    String file_path;
                    if (file.exists() && file.length() > 0)
                        file_path = file.getPath();
                    else {
                        groupSelectedPic = Uri.parse(FilePathLocator.getPath(getApplicationContext(), groupSelectedPic));
                        photopath = FilePathLocator.getPath(getApplicationContext(), groupSelectedPic);
                        if (photopath == null || photopath.trim().isEmpty() || photopath.equals("null"))
                            photopath = groupSelectedPic.getPath();
                        file_path = photopath;
                    }
                    // When no path could be derived, the uri's full text is uploaded as the path.
                    if (file_path != null && !file_path.isEmpty() && !file_path.equals("null"))
                        uploadToAws(file_path);
                    else
                        uploadToAws(String.valueOf(groupSelectedPic));
                } else
                    new Thread(createGroupInterFace).start();
            } else
                ToastUtil.getInstance().showToast(this, getString(R.string.Check_network_connection));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs off the UI thread because ApiHelper.requestServer returns the server's reply directly,
     * and that reply goes to onGroupCreated. Any exception closes the progress opened by
     * createGroup.
     */
    Runnable createGroupInterFace = new Runnable() {
        @Override
        public void run() {
            try {
                List<Contact> selectedContact = membersAdapter.getSelectedContact();
                JSONArray members = new JSONArray();
                JSONObject member_details;
                if (selectedContact != null && selectedContact.size() > 0) {
                    for (int i = 0; i < selectedContact.size(); i++) {
                        member_details = new JSONObject();
                        member_details.put("user_id", selectedContact.get(i).getUserId());
                        // Admin takes precedence over moderator; every other selected contact is a
                        // plain member.
                        member_details.put("role", selectedContact.get(i).isAdminClicked() ? Values.GroupValues.GROUP_ADMIN : selectedContact.get(i).isModeratorClicked() ? Values.GroupValues.GROUP_MODERATOR : Values.GroupValues.GROUP_MEMBER);//1 = group_admin, 2 = group_member,3 = moderator
                        members.put(member_details);
                    }
                }
                JSONObject userData = new JSONObject();
                // The group name is sent as typed, without trimming; validateForm has already
                // checked its trimmed length.
                userData.put("group_name", groupName.getText().toString());
                userData.put("created_by", AppSocket.loginUserID);
                userData.put("group_members", members);
                // An avatar that is blank or the text "null" is sent as an empty string.
                if (groupAvatar != null && !groupAvatar.trim().isEmpty() && !groupAvatar.equals("null"))
                    userData.put("group_avatar", groupAvatar);
                else
                    userData.put("group_avatar", "");
                // A blank description is sent as an empty string; any other description is sent
                // untrimmed.
                if (groupDescription != null && groupDescription.getText().toString() != null && !groupDescription.getText().toString().trim().isEmpty())
                    userData.put("group_description", groupDescription.getText().toString());
                else
                    userData.put("group_description", "");
                userData.put("user_id", AppSocket.loginUserID);
                onGroupCreated(ApiHelper.getInstance().requestServer(CreateGroupActivity.this, userData, Api.ApiNewSocketCreateGroup()));
            } catch (Exception e) {
                e.printStackTrace();
                Helper.getInstance().closeProgress(CreateGroupActivity.this);
            }
        }
    };


    /**
     * Runs on the UI thread. On success the group row is built from group_data, with updated_at
     * set to the current time formatted as yyyy-MM-dd HH:mm:ss.SSSSSS and passed through
     * localTimeToIndiaTime, and is_active marked active. A failed response shows the server's
     * message; a null one shows a generic error. Unless something throws, the conversation list is
     * then told to refresh and the progress closes a second later.
     */
    public void onGroupCreated(final JSONObject response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (response != null && response.getBoolean("success")) {
                        // The calendar is created once and reused, so later calls format the time
                        // it was first created with.
                        if (calendar == null)
                            calendar = Calendar.getInstance();
                        String formatted = Helper.getInstance().localTimeToIndiaTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(calendar.getTime()));
                        final JSONObject group_data = response.optJSONObject("group_data");
                        ContentValues values = new ContentValues();
                        values.put("group_name", group_data.getString("group_name"));
                        values.put("group_id", group_data.getString("group_id"));
                        values.put("group_avatar", group_data.getString("group_avatar"));
                        values.put("created_by", group_data.getString("created_by"));
                        values.put("is_orange_group", group_data.optInt("is_orange_group"));
                        values.put("group_description", group_data.getString("group_description"));
                        values.put("created_at", group_data.optString("created_at"));
                        values.put("updated_at", formatted);
                        values.put("is_active", DataBaseValues.ACTIVE);
                        JSONArray members_array = group_data.optJSONArray("members");
                        // Member rows are written when the server returned members, group keys only
                        // when encryptionType is 2 (as adding members builds keys only then). Key
                        // creation runs on its own thread, the member insert here on the UI thread.
                        if (members_array != null && members_array.length() > 0) {
                            if (AppSocket.encryptionType == 2)
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    createSession(members_array, group_data.optString("group_id"));
                                }
                            }).start();
                            // Runs on the UI thread, while createSession may still be generating
                            // keys on its own thread.
                            insertGroupMembersInDatabase(members_array, group_data.getString("group_id"), group_data.optString("created_at"), group_data);
                        }
                        // Only the result of addOrUpdateGroup decides whether the chat opens. Any
                        // member rows are already written by this point.
                        boolean status = groupsTable.addOrUpdateGroup(values);
                        if (status) {
                            // Open the new group's chat
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Intent chatIntent = new Intent(CreateGroupActivity.this, ChatActivity.class);
                                    chatIntent.putExtra("receiver_id", group_data.optString("group_id"));
                                    chatIntent.putExtra("entityType", Values.Entity.GROUP);
                                    chatIntent.putExtra("update_group", true);
                                    // CLEAR_TOP and NEW_TASK are added only when no call is
                                    // active; during a call the chat is started without them.
                                    if (!Helper.isInCall) {
                                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        chatIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    }
                                    startActivity(chatIntent);
                                    CreateGroupActivity.this.finish();
                                }
                            }, 1500);

                        } else
                            ToastUtil.getInstance().showToast(CreateGroupActivity.this, "Fail to create the group..!");

                    } else if (response != null) {
                        ToastUtil.getInstance().showSnackBar(groupName, response.getString("message"));
                    } else
                        ToastUtil.getInstance().showSnackBar(groupName, "Fail to create the group..!");
                    // Message 56 goes to newmessageUiHandler when it is registered; otherwise
                    // UPDATE_LIST goes to the application handler.
                    if (HandlerHolder.newmessageUiHandler != null)
                        HandlerHolder.newmessageUiHandler.obtainMessage(56).sendToTarget();
                    else if (HandlerHolder.applicationHandler != null)
                        HandlerHolder.applicationHandler.obtainMessage(Values.ApplicationValues.UPDATE_LIST).sendToTarget();
                    // The progress closes one second later on every path that reaches here,
                    // success or failure.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Helper.getInstance().closeProgress(CreateGroupActivity.this);
                        }
                    }, 1000);

                } catch (Exception e) {
                    e.printStackTrace();
                    Helper.getInstance().closeProgress(CreateGroupActivity.this);

                }
            }
        });

    }

    /**
     * Runs on its own thread. A new group key pair is generated and saved against the group before
     * any request, so the keys stay on the device even if the request fails. The private key is
     * then encrypted once per member with cryptLibEncryptMessage, using that member's id.
     */
    private void createSession(JSONArray members_array, String group_id) {
        try {
            JSONObject group_key = E2EConstant.getInstance().generateEcKeyPairForGroup();
            JSONArray data = new JSONArray();
            GroupsTable.getInstance(AppSocket.context).updateTheGroupKeys(group_key.optString("private_key"), group_key.optString("public_key"), group_id);
            for (int i = 0; i < members_array.length(); i++) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("pk", Helper.getInstance().cryptLibEncryptMessage(group_key.optString("private_key"), "", 1, members_array.optJSONObject(i).optString("user_id")));
                jsonObject.put("user_id", members_array.optJSONObject(i).optString("user_id"));
                data.put(jsonObject);
            }
            // The public key, group id and per-member entries are posted to ApiStoreGroupKeys only
            // when at least one member entry was built.
            if (data.length() > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("public_key", group_key.optString("public_key"));
                jsonObject.put("group_id", group_id);
                jsonObject.put("keys", data);
                sendTheData(ApiHelper.getInstance().requestServer(this, jsonObject, Api.ApiStoreGroupKeys()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void sendTheData(JSONObject postData) {
    }


    /**
     * Writes one group_members row per member returned by the server, copying member_color,
     * user_status and user_role as text. created_at is the group's server creation time and
     * updated_at the current time, formatted as in onGroupCreated. If an insert throws partway,
     * the rows written before it stay.
     */
    private void insertGroupMembersInDatabase(JSONArray members_array, String groupId, String storedTimeStamp, JSONObject group_data) {
        try {
            if (usersTable == null)
                usersTable = UsersTable.getInstance(this);
            if (calendar == null)
                calendar = Calendar.getInstance();
            String formatted = Helper.getInstance().localTimeToIndiaTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(calendar.getTime()));
            for (int i = 0; i < members_array.length(); i++) {
                ContentValues groupMembersValues = new ContentValues();
                JSONObject object = members_array.getJSONObject(i);
                groupMembersValues.put("user_id", object.optString("user_id"));
                groupMembersValues.put("group_id", groupId);
                groupMembersValues.put("member_color", object.optString("member_color"));
                groupMembersValues.put("user_status", object.optString("user_status"));
                groupMembersValues.put("user_role", object.optString("user_role"));
                groupMembersValues.put("created_at", storedTimeStamp);
                groupMembersValues.put("updated_at", formatted);
                usersTable.insert("group_members", groupMembersValues);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Drives the scroll-to-top button. Only onScroll does anything; the direction callbacks are
     * empty.
     */
    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScrollDown() {
        }

        @Override
        public void onScrollUp() {
        }

        @Override
        public void onScroll(RecyclerView recyclerView, int dx, int dy) {
            // While scrolling up or not moving vertically (dy <= 0), the button is hidden once the
            // first fully visible row is below index 3. Example: coming back up until row 2 is
            // fully visible hides it.
            if (dy <= 0) { // For up scrolling...
                totalItemCount = layoutManager.getItemCount();
                pastVisiblesItems = layoutManager.findFirstCompletelyVisibleItemPosition();
                if (pastVisiblesItems < 3 && scrollUp.getVisibility() == View.VISIBLE) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            scrollUp.setVisibility(View.GONE);
                        }
                    });
                }
            }
            // The button is shown once the first visible row is past index 3, for example at 5,
            // whatever the direction. Both changes are posted to the main looper.
            if (layoutManager.findFirstVisibleItemPosition() > 3 && scrollUp.getVisibility() != View.VISIBLE) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        scrollUp.setVisibility(View.VISIBLE);
                    }
                });
            }
        }
    };
}
