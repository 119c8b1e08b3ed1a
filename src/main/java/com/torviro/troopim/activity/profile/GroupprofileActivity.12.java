package com.torviro.troopim.activity.profile;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageButton;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.amazonaws.mobileconnectors.s3.transferutility.TransferListener;
import com.amazonaws.mobileconnectors.s3.transferutility.TransferState;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.CreateGroupPicContactsActivity;
import com.torviro.troopim.activity.profile.fragments.GroupInfoFragment;
import com.torviro.troopim.activity.profile.fragments.GroupMembersfragment;
import com.torviro.troopim.activity.profile.fragments.LogsFragments;
import com.torviro.troopim.activity.profile.fragments.SettingFragment;
import com.torviro.troopim.activity.profile.fragments.UserMediaFragment;
import com.torviro.troopim.apiHelper.AttachmentList;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {

    ImageButton favourite_button;
    String groupId,newAvatarPath;
    
    PermissionTable permissionTable;
    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;
    UsersTable usersTable;
    private Socket mSocket;
    Uri selectedFileuri;
    String path;
    /**
     * These are static, so every instance shares them and they survive activity recreation.
     * GROUP_EDIT_ACTION tells updateGroup which edit to run: 2 for the avatar and 6 for adding
     * members. SELF_ROLE uses the roles built for new members below: 1 admin, 3 moderator, 2
     * otherwise.
     */
    public static int SELF_ROLE,GROUP_EDIT_ACTION,USER_STATUS;
    Fragment fragment;

    boolean is_audioCall_Detect = false;
    boolean is_videoCall_Detect = false;
    boolean is_screenShare_Detect = false;
    int favourite_status = 0;

    JSONArray selectedMembersArray = new JSONArray();

    JSONObject get_videoCall_object = new JSONObject();
    JSONObject get_audioCall_object = new JSONObject();
    JSONObject get_screenShare_object = new JSONObject();

    /**
     * Marks or unmarks this group as a favourite on the server, with entity_type 2.
     * favourite_status, the local table and the button change only after the ack reports success,
     * so local state follows the server. When offline or disconnected, a toast is shown and
     * nothing is sent.
     */
    private void callTheFavouriteEvent(final int status) {
       
                try {
                    if (Helper.getConnectivityStatus(this) && mSocket != null && mSocket.connected()) {

                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("entity_id", groupId);
                            jsonObject.put("is_favourite", status);
                            jsonObject.put("entity_type", 2);

                            // The ack runs off the main thread, so UI work goes through
                            // updateTheFavouriteView and showToast, which both post to the UI
                            // thread.
                            mSocket.emit("mark_favourite", jsonObject, new Ack() {
                                @Override
                                public void call(Object... args) {
                                    JSONObject data = (JSONObject) args[0];
                                    if (data.optBoolean("success")) {
                                        favourite_status = status;
                                        if (conversationTable == null) {
                                            conversationTable = ConversationTable.getInstance(GroupprofileActivity.this);
                                        }
                                        conversationTable.updateTheFavouriteGroup(groupId, status);
                                        updateTheFavouriteView(status);
                                    } else {
                                        if (data != null) {
                                            showToast(data.optString("message"));
                                        }
                                    }
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(getString(R.string.Check_network_connection));
                            }
                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            

    }

    /**
     * Posts to the UI thread because the caller is a socket ack. Besides swapping the icon, it
     * sends what 6 to the application handler and what 51 to the message list handler, with the
     * same payload shape that was emitted.
     */
    private void updateTheFavouriteView(final int status) {
       
            try {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        try {
                            if (status == 1) {
                                favourite_button.setImageResource(R.drawable.ic_fav_active);
                            } else {
                                favourite_button.setImageResource(R.drawable.ic_fav_inactive);
                            }

                            if (HandlerHolder.applicationHandler != null) {
                                HandlerHolder.applicationHandler.obtainMessage(6).sendToTarget();
                            }

                            if (HandlerHolder.newmessageUiHandler != null) {
                                JSONObject jsonObject = new JSONObject();
                                jsonObject.put("entity_id", groupId);
                                jsonObject.put("is_favourite", status);
                                jsonObject.put("entity_type", 2);

                                HandlerHolder.newmessageUiHandler.obtainMessage(51, jsonObject).sendToTarget();
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            } catch (Exception ex) {
                ex.printStackTrace();
            }

    }

    /**
     * When isOrangeMember is true for the logged-in user, the answer comes from the permission
     * table. Otherwise it is always true. Any exception gives false.
     */
    private boolean checkPermissions(int permissionType) {
        try {
            
                if (permissionTable == null) {
                    permissionTable = PermissionTable.getInstance(this);
                }
                if (usersTable == null) {
                    usersTable = UsersTable.getInstance(this);
                }
                if (usersTable.isOrangeMember(AppSocket.loginUserID)) {
                    return permissionTable.getThePermissionStatus(permissionType, AppSocket.loginUserID, 1);
                }
                return true;
            
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The result comes back under request code 1 and goes on to cropping.
     */
    private void picGroupAvatar() {

            Intent intent = new Intent();
            intent.setType("image/*");
            intent.setAction(Intent.ACTION_GET_CONTENT);
            startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);

    }

    /**
     * Opens the member picker only for roles 1 or 3 with USER_STATUS 1. Other users get no
     * feedback. The offline case shows a toast.
     */
    public void addNewMembers(String members) {
        if (Helper.getConnectivityStatus(this)) {
            if (SELF_ROLE == 1 || SELF_ROLE == 3) {

                if (USER_STATUS == 1) {
                    Intent intent = new Intent(this, CreateGroupPicContactsActivity.class);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra(CreateGroupPicContactsActivity.EXTRA_DATA, members);
                    startActivityForResult(intent, 11);
                }
            }
        } else {
            ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
        }
    }

    /**
     * Results are routed by request code. With RESULT_OK: 666 returns the cropped image path, 1 is
     * the gallery pick, 6 is the camera capture, 130 is the return from the overlay permission
     * screen and 11 is the member picker. Without RESULT_OK, codes 121 to 128 ask for the same
     * permission list again under the same code, and any other code resets GROUP_EDIT_ACTION to 0.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == 666) {
                // path of the cropped image
                String profilepic_path=data.getStringExtra("profilepicPath");
                uploadAvatar(profilepic_path);
            } else if (requestCode == 1) {
                // Set before cropping so the eventual updateGroup runs as an avatar change.
                GROUP_EDIT_ACTION = 2;
                Uri uri = data.getData();
                openCropping(uri);
            } else if (requestCode == 6) {
                GROUP_EDIT_ACTION = 2;
                // The literal string "null" counts as no uri. The uri is tried first as a plain
                // file path. If that file is missing or empty, the path is resolved through
                // FilePathLocator, and the original uri is kept when the result is not a file.
                if (selectedFileuri != null && !selectedFileuri.toString().isEmpty() && !selectedFileuri.toString().equals("null")) {
                    String path = String.valueOf(selectedFileuri);
                    File fileImage = new File(path);
                    if (fileImage.exists() && fileImage.length() > 0) {
                        selectedFileuri = Uri.fromFile(fileImage);
                    } else {
                        path = FilePathLocator.getPath(getApplicationContext(), selectedFileuri);
                        File file = new File(path);
                        if (file.isFile()) {
                            selectedFileuri = Uri.fromFile(file);
                        }
                    }
                    openCropping(selectedFileuri);
                } else {
                    // With no stored uri, the camera's "data" extra bitmap is saved to MediaStore
                    // so the cropper gets a Uri to read.
                    if (data != null) {
                        Bitmap resource = (Bitmap) data.getExtras().get("data");
                        Uri imageUri = getImageUri(getApplicationContext(), resource);

                        if (imageUri != null && !imageUri.toString().isEmpty() && !imageUri.toString().equals("null")) {
                            newAvatarPath = String.valueOf(imageUri);
                            File fileImage = new File(newAvatarPath);
                            if (fileImage.exists() && fileImage.length() > 0) {
                                newAvatarPath = String.valueOf(imageUri);
                            } else {
                                newAvatarPath = FilePathLocator.getPath(getApplicationContext(), imageUri);
                            }
                            openCropping(imageUri);
                        }
                    }

                }
            } else if (requestCode == 130) {
                // back from the overlay permission screen
                try {
                    // Only one call type is resumed, checked in this order: video, screen share,
                    // audio. Video and audio go on only when overlay drawing is granted on API
                    // 23+. Screen share skips the overlay check and needs only the call state
                    // permission.
                    if (is_videoCall_Detect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(this)) {
                            if (Helper.getInstance().checkVideoCallPermission(this)) {
                                if (Helper.getConnectivityStatus(this)) {
                                    moveToVideoCallActivity(get_videoCall_object);
                                } else {
                                    showToast(getString(R.string.Check_network_connection));
                                }
                            } else {
                                requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                            }
                        }
                    } else if (is_videoCall_Detect) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(this)) {
                                if (Helper.getInstance().checkVideoCallPermission(this)) {
                                    if (Helper.getConnectivityStatus(this)) {
                                        moveToVideoCallActivity(get_videoCall_object);
                                    } else {
                                        showToast(getString(R.string.Check_network_connection));
                                    }
                                } else {
                                    requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                                }
                            }
                        }
                    } else if (is_screenShare_Detect) {
                        if (Helper.getInstance().checkCallStatePermission(this)) {
                            moveToScreensharePreviewActivity(get_screenShare_object);
                        } else {
                            requestAppPermissions(Values.Permissions.READ_PHONE_STATE_PERMISSION_LIST, 129);
                        }
                    } else if (is_audioCall_Detect && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(this)) {
                            if (Helper.getInstance().chekRecordAudioPermission(this)) {
                                if (Helper.getConnectivityStatus(this)) {
                                    moveToAudioCallActivity(get_audioCall_object);
                                } else {
                                    showToast(getString(R.string.Check_network_connection));
                                }
                            } else {
                                requestAppPermissions(Values.Permissions.AUDIORECORD_PERMISSION_LIST, 125);
                            }
                        }
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if (requestCode == 11) {
                // back from the contact picker with the members to add
                ArrayList ContactData = data.getParcelableArrayListExtra("com_torviro_troopim_action_data");
                // Each picked contact becomes {user_id, role}. Admin wins over moderator: a
                // contact with both flags set gets role 1, one with only moderator gets 3, and one
                // with neither gets 2. updateGroup runs only when at least one contact came back.
                if (ContactData.size() > 0) {
                    for (int i = 0; i < ContactData.size(); i++) {
                        try {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("user_id", ((Contact) ContactData.get(i)).getUserId());
                            jsonObject.put("role", (((Contact) ContactData.get(i)).isAdminClicked() ? 1 : ((Contact) ContactData.get(i)).isModeratorClicked() ? 3 : 2));
                            selectedMembersArray.put(jsonObject);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    GROUP_EDIT_ACTION = 6;
                    updateGroup(GROUP_EDIT_ACTION);
                }
            }
        } else if (requestCode == 127) {
            requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
        } else if (requestCode == 125) {

            requestAppPermissions(Values.Permissions.AUDIORECORD_PERMISSION_LIST, 125);

        } else if (requestCode == 126) {
            requestAppPermissions(Values.Permissions.AUDIO_RECORD_PERMISSIONS_LIST, 126);
        } else if (requestCode == 121) {

            requestAppPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST, 121);

        } else if (requestCode == 123) {

            requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, 123);

        } else if (requestCode == 122) {

            requestAppPermissions(Values.Permissions.CAMERA_PERMISSIONS_LIST, 122);

        } else if (requestCode == 124) {

            requestAppPermissions(Values.Permissions.LOCATION_PERMISSIONS_LIST, 124);

        } else if (requestCode == 128) {

            requestAppPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST, 128);

        }else{
            GROUP_EDIT_ACTION = 0;
        }
    }


    /**
     * Every attachment in a successful response calls awsToServer, so each one triggers its own
     * updateGroup. With three files, three updates run and newAvatarPath ends as the third path.
     */
    private void requestCompleted(String jsonString) {
        if (jsonString != null) {
           
           JSONObject jsonObject = Helper.stringToJsonObject(jsonString);
            if (jsonObject != null && jsonObject.optBoolean("success")) {
                JSONArray attachmentList = jsonObject.optJSONArray("attachment_list");
                if (attachmentList != null && attachmentList.length() > 0) {
                    for (int k = 0; k < attachmentList.length(); k++) {
                        JSONObject eachData = attachmentList.optJSONObject(k);
                        String filestring = eachData.optString("file");
                        awsToServer(filestring,AppSocket.loginUserID);
                    }
                }
            }
        }
    }

    /**
     * Same per-file handling as requestCompleted, for an already parsed list. A null or empty list
     * does nothing.
     */
    private void fileUploads(List<AttachmentList> attachmentLists) {
        if (attachmentLists != null && attachmentLists.size() > 0) {
            for (int k = 0; k < attachmentLists.size(); k++) {
                awsToServer(attachmentLists.get(k).getFile(), AppSocket.loginUserID);
            }
        }
    }

    /**
     * Upload listener. A completed transfer forwards the stored path, and a cancelled or failed
     * one shows an error toast. Progress and onError are ignored, so only the state callback
     * drives the result.
     */
    private class UploadProfilePic implements TransferListener {
        String file_path, user_id;

        public UploadProfilePic(String file_path, String user_id) {
            this.file_path = file_path;
            this.user_id = user_id;
        }

        @Override
        public void onStateChanged(int id, TransferState state) {
            if (state == TransferState.COMPLETED) {
               awsToServer(file_path,user_id);
            } else if (state == TransferState.CANCELED || state == TransferState.FAILED) {
                ToastUtil.getInstance().showToast(GroupprofileActivity.this, getString(R.string.Error_in_uploading_file_Please_try_again));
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
     * Stores the uploaded file path as newAvatarPath before updateGroup runs with action 2, then
     * closes the progress dialog.
     */
    private void awsToServer(String encodedImage,String imgfileLink){
        
        try {
            final JSONObject jsonObject = new JSONObject();
            jsonObject.put("token", sharedPreferences.getString("multidency_token", ""));
            jsonObject.put("user_id", AppSocket.loginUserID);
            jsonObject.put("file_path", encodedImage);
            jsonObject.put("payload", 1);
            newAvatarPath = encodedImage;

            GROUP_EDIT_ACTION = 2;
            updateGroup(GROUP_EDIT_ACTION);
            Helper.getInstance().closeProgressWithoutText(GroupprofileActivity.this);
        } catch (Exception ex){
            ex.printStackTrace();
        }
    }

    public void updateMessageAsSent(String localMessageId, String messageId, int deleteStatus, String chatId, String avatarUrl, int status, int conversationType) {
    }

    /**
     * Saves the bitmap into the shared image store under the title "Title" and returns the Uri
     * string that MediaStore hands back.
     */
    public Uri getImageUri(Context inContext, Bitmap inImage) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        inImage.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
        String path = MediaStore.Images.Media.insertImage(inContext.getContentResolver(), inImage, "Title", null);
        return Uri.parse(path);
    }

    /**
     * Skips null, blank or literal "null" messages so server replies without text show nothing. It
     * posts to the UI thread, so any thread may call it.
     */
    public void showToast(final String message) {
        try {
            if (message != null && !message.trim().isEmpty() && !message.trim().equals("null")) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            ToastUtil.getInstance().showToast(GroupprofileActivity.this, message);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onGroupDeleted(final String message) {

    }

    private void sendTheData(JSONObject jsonObject) {

    }

    @Override
    public int setView() {
        return R.layout.group_profile_layouts_land_new;
    }

    @Override
    protected void videoConferencinginit(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingAddUsers(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingRemoveUsers(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingStop(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingPermission(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingVideoMuted(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingAudioMuted(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingLeadUpdate(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingLeaveVideo(JSONObject jsonObject) {

    }

    @Override
    protected void videoConferencingPaticipentAcessUpdate(JSONObject jsonObject) {

    }

    @Override
    protected void checkPrivateChat(JSONObject jsonObject) {

    }

    @Override
    protected void checkLocationTracking(JSONObject jsonObject) {

    }

    @Override
    protected void allLiveTrackingList(JSONObject jsonObject) {

    }

    /**
     * Five tabs in fixed order: info, members, logs, settings, media. Positions outside 0 to 4
     * fall back to info.
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;
        Bundle bundle;

        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            // Every tab gets this same Bundle. The role is read once here, so later changes to
            // SELF_ROLE do not reach the tabs. Without a usable groupId the activity finishes and
            // the bundle stays null.
            if(groupId!=null&&!groupId.isEmpty()&&!groupId.equals("null")){
                bundle = new Bundle();
                bundle.putString("group_id", groupId);
                bundle.putInt("user_role", SELF_ROLE);
            }else{
                finish();
            }
        }

        @Override
        public int getCount() {
            return 5;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    fragment = new GroupInfoFragment();
                    fragment.setArguments(bundle);
                    break;
                case 1:
                    fragment = new GroupMembersfragment();
                    fragment.setArguments(bundle);
                    break;
                case 2:
                    fragment = new LogsFragments();
                    fragment.setArguments(bundle);
                    break;
                case 3:
                    fragment = new SettingFragment();
                    fragment.setArguments(bundle);
                    break;
                case 4:
                    fragment = new UserMediaFragment();
                    fragment.setArguments(bundle);
                    break;
                default:
                    fragment = new GroupInfoFragment();
                    fragment.setArguments(bundle);
                    break;

            }
            // The field keeps only the most recently created tab.
            return fragment;
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void socketFail() {

    }

    @Override
    public void socketOnConnect() {

    }

    @Override
    public void socketOnDisconnect() {

    }

    @Override
    public void socketOnNewMessage() {

    }

    public void updateMessageStatusDelivered(String messageId, int actionType) {

    }

    public void updateMessageStatusRead(String groupId, int readCount) {

    }

    @Override
    protected void updateUserStatus(JSONObject userObject, int status) {

    }
}
