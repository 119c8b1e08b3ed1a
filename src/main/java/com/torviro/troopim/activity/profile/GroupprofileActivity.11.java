package com.torviro.troopim.activity.profile;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.socket.AppSocket;
import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Group profile screen. It shows and edits one group's name, avatar, members, pin and favourite
 * state, and applies group change events to the local tables. Every edit needs connectivity and
 * passes the static role and status checks.
 */
public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {

    ImageView edit_group_name,remove_image,change_profile_pic;
    ImageButton deleteGroup,addMembers,pinGroup,favourite_button;
    TextView groupName;

    boolean iscalling = false;
    boolean is_available = false;
    /**
     * Set before each updateGroup call: 1 rename, 2 remove avatar, 3 delete group. It is static,
     * so every instance shares the value.
     */
    public static int GROUP_EDIT_ACTION;
    /**
     * Only roles 1 and 3 with USER_STATUS 1 may rename, change the avatar or add members. Deleting
     * needs role 1.
     */
    public static int SELF_ROLE;
    public static int USER_STATUS;


    /**
     * Holds 0 or 1, and the favourite button sends the opposite value.
     */
    int favourite_status = 0;

    ConversationTable conversationTable;
    UsersTable usersTable;
    GroupsTable groupTable;
    GroupModel groupData;
    String groupId;
    String newAvatarPath;
    Uri selectedFileuri;

    private Socket mSocket;

    /**
     * Asks the server for messages after the last known ids. Nothing is sent when there are no ids
     * or the socket is not connected.
     */
    public void getTheMissingMessageFromSocket(){
        try {
            if (conversationTable == null){
                conversationTable = ConversationTable.getInstance(this);
            }
            JSONArray array = conversationTable.getLastMessageIds();
            if (array != null && array.length() > 0){
                JSONObject obj = new JSONObject();
                if (mSocket != null && mSocket.connected()) {
                    mSocket.emit("get_missing_messages", array);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }




    /**
     * Reacts to the server version check. Type 0 marks the version valid and starts the calling
     * events. Types 1 to 3 mark it invalid and, only while the app is in the foreground, open the
     * update screen with the server text and close this one. Any other type changes nothing.
     */
    private void checkTheServerUpdate(JSONObject loginData) {
        if (loginData != null) {
            try {
                int type = loginData.optInt("type");
                switch (type) {
                    case 0:
                        AppSocket.version_is_ok = true;
                        callingEvents();
                        break;
                    case 1:
                        AppSocket.version_is_ok = false;
                        if (Helper.getInstance().isAppForground(GroupprofileActivity.this)) {
                            Navigation.getInstance().openTheUpdateActivity(GroupprofileActivity.this, loginData.optString("text"), loginData.optInt("type"), false);
                            finish();
                        }
                        break;
                    case 2:
                        AppSocket.version_is_ok = false;
                        if (Helper.getInstance().isAppForground(GroupprofileActivity.this)) {
                            Navigation.getInstance().openTheUpdateActivity(GroupprofileActivity.this, loginData.optString("text"), loginData.optInt("type"), false);
                            finish();
                        }
                        break;
                    case 3:
                        AppSocket.version_is_ok = false;
                        if (Helper.getInstance().isAppForground(GroupprofileActivity.this)) {
                            Navigation.getInstance().openTheUpdateActivity(GroupprofileActivity.this, loginData.optString("text"), loginData.optInt("type"), false);
                            finish();
                        }
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Updates the icon only when entity_id names this group. Events for other chats are ignored.
     */
    public void updateFavouriteIcon(JSONObject data){
        try {
            if (data != null && data.optString("entity_id") != null && !data.optString("entity_id").trim().isEmpty() && !data.optString("entity_id").equals("null") && data.optString("entity_id").equals(groupId)){
                updateTheFavouriteView(data.optInt("is_favourite"));
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Applies a group change event on a background thread and dispatches on payload: 1 rename, 2
     * avatar, 6 member update, 7 member removal, 8 role change, 3 group deleted, 5 a user left.
     * Payload is read with getInt, so an event without it throws and is only logged.
     */
    private void groupupdateData(final JSONObject data) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (data != null) {
                        ContentValues values = new ContentValues();

                        // Events without a usable group_id are dropped before any table is
                        // touched. A JSON null can come back from optString as the text "null",
                        // hence the literal check.
                        if (data.optString("group_id") == null || data.optString("group_id").trim().isEmpty() || data.optString("group_id").trim().equals("null")) {

                            return;
                        }
                        String[] whereArgs = new String[]{data.optString("group_id")};
                        // The orange flag is stored before the payload branch, so it is applied
                        // whatever the payload is.
                        if (data.optString("is_orange_group") != null && !data.optString("is_orange_group").trim().isEmpty() && !data.optString("is_orange_group").equals("null")){
                            conversationTable.updateTheOrangeGroup(data.optInt("is_orange_group"),data.optString("group_id"));
                        }
                        if (data.getInt("payload") == 1) {
                            values.put("group_name", data.getString("group_name"));
                            conversationTable.update("messenger_group", values, "group_id=?", whereArgs);
                            if(HandlerHolder.groupinfoUiHandle !=null) {
                                HandlerHolder.groupinfoUiHandle.obtainMessage(1,data).sendToTarget();

                            }
                            setGroupProfile(1);
                        } else if (data.getInt("payload") == 2) {
                            values.put("group_avatar", data.getString("group_avatar"));
                            conversationTable.update("messenger_group", values, "group_id=?", whereArgs);
                            setGroupProfile(2);
                        }else if (data.getInt("payload") == 6) {
                            if (conversationTable != null && data != null) {
                                // The settings screen is told only when updateGroupMembers does
                                // not return -1.
                                long res = conversationTable.updateGroupMembers(data);
                                if (res != -1){
                                    if (HandlerHolder.groupSettingHandler != null){
                                        HandlerHolder.groupSettingHandler.obtainMessage(8,data).sendToTarget();
                                    }
                                }
                            }
                            setGroupProfile(0);
                        } else if (data.getInt("payload") == 7) {
                            if (conversationTable != null && data != null) {
                                conversationTable.removeGroupMember(data.optString("group_members"), data.optString("group_id"));
                            }
                            if (HandlerHolder.groupSettingHandler != null){
                                HandlerHolder.groupSettingHandler.obtainMessage(8,data).sendToTarget();
                            }
                            setGroupProfile(0);
                        }else if (data.optInt("payload") == 8){
                            if (conversationTable != null) {
                                conversationTable.updataGroupMemberRole(data.optString("group_id"),
                                        data.optString("member_id"),data.optString("new_role"));
                            }
                            setGroupProfile(0);
                            if (HandlerHolder.groupSettingHandler != null){
                                HandlerHolder.groupSettingHandler.obtainMessage(8,data).sendToTarget();
                            }
                        } else if (data.getInt("payload") == 3) {
                            // Messages go before the group row. The app handler then gets message
                            // 14 with the group id as entity_id.
                            conversationTable.deleteMessagesOfGroup(data.getString("group_id"));
                            conversationTable.deleteTheGroup(data.getString("group_id"));

                            JSONObject deleteObj = new JSONObject();
                            deleteObj.put("entity_id",data.getString("group_id"));
                            if (HandlerHolder.applicationHandler != null){
                                HandlerHolder.applicationHandler.obtainMessage(14,deleteObj
                                ).sendToTarget();
                            }

                            // Unless a call is in progress, home opens after 800 ms, and the delay
                            // runs on its own thread.
                            if (!iscalling) {
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Thread.sleep(800);
                                            Navigation.getInstance().home(GroupprofileActivity.this, 0, false);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }).start();
                            }
                        } else if (data.optInt("payload") == 5) {
                            // When the leaving user is the logged-in user, the whole group is
                            // removed locally and the screen goes home, like payload 3 but without
                            // deleting messages. For anyone else only that member is removed.
                            if (AppSocket.loginUserID.equals(data.optString("user_id"))){
                                conversationTable.deleteTheGroup(data.getString("group_id"));

                                JSONObject deleteObj = new JSONObject();
                                deleteObj.put("entity_id",data.getString("group_id"));
                                if (HandlerHolder.applicationHandler != null){
                                    HandlerHolder.applicationHandler.obtainMessage(14,deleteObj
                                    ).sendToTarget();
                                }
                                if (!iscalling) {
                                    new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                Thread.sleep(800);
                                                Navigation.getInstance().home(GroupprofileActivity.this, 0, false);
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    }).start();
                                }
                            }else {
                                conversationTable.removeGroupMember(data.optString("user_id"),data.optString("group_id"));
                                setGroupProfile(0);
                            }
                        }

                        // Name and avatar changes also refresh the recent list through
                        // addMessageInRecent with type 12. The entry is keyed by this screen's
                        // groupId and carries the payload number.
                        if (data.optInt("payload") == 1 || data.optInt("payload") == 2) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("entity_id", groupId);
                                if (data.optInt("payload") == 1) {
                                    obj.put("group_name", data.optString("group_name"));
                                } else if (data.optInt("payload") == 2) {
                                    obj.put("group_avatar", data.optString("group_avatar"));
                                }
                                obj.put("payload",data.optInt("payload"));
                                addMessageInRecent(obj, 12);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }


                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            case R.id.pinGroup:
                // Pinning is refused with a toast when canIPin returns false. The model and icon
                // change only when the table update succeeds, and pinGroup receives the current
                // state.
                if (!groupData.isPin()){
                    if (usersTable.canIPin()){
                        if (groupTable.pinGroup(groupData.getGroupId(),groupData.isPin())){
                            groupData.setPin(true);
                            pinGroup.setImageResource(R.drawable.ic_pin_pink);
                        }
                    }else {
                        ToastUtil.getInstance().showToast(GroupprofileActivity.this,getString(R.string.You_can_pin_only_5_chats));
                    }
                }else {
                    if (groupTable.pinGroup(groupData.getGroupId(),groupData.isPin())){
                        groupData.setPin(false);
                        pinGroup.setImageResource(R.drawable.ic_pin_white);
                    }
                }
                break;

            case R.id.backButton:
                Helper.getInstance().closeKeyBoard(GroupprofileActivity.this,((View) change_profile_pic));
                FragmentManager fm= getSupportFragmentManager();

                // popBackStack is asynchronous, so the entry count stays fixed during the loop and
                // one pop is queued per entry.
                for(int i=0;i<fm.getBackStackEntryCount();i++) {
                    fm.popBackStack();
                }
                onBackPressed();
                break;
            case R.id.change_profile_pic:
                try {

                    // Hides the keyboard before the picker sheet opens. A failure here is only
                    // logged, so the sheet still shows.
                    InputMethodManager imm =
                            (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null && imm.isActive() && GroupprofileActivity.this.getCurrentFocus() != null) {
                        GroupprofileActivity.this.getWindow().setSoftInputMode(
                                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                        imm.hideSoftInputFromInputMethod(GroupprofileActivity.this.getCurrentFocus().getWindowToken(),  0);
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){

                            final BottomSheetDialog dialog = new BottomSheetDialog(GroupprofileActivity.this);

                            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
                            View customDialogView = inflater.inflate(R.layout.option_dialog, null);
                            dialog.setContentView(customDialogView);
                            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View) customDialogView.getParent()).getLayoutParams();
                            ((View) customDialogView.getParent()).setBackground(ContextCompat.getDrawable(GroupprofileActivity.this, R.drawable.shadow_curved_popup));
                            // getHeight is only meaningful once the sheet has been laid out, so
                            // the peek height is set on show. The sheet then opens to the full
                            // height of its content.
                            final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) customDialogView.getParent());
                            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                                @Override
                                public void onShow(DialogInterface dialog) {
                                    mBehavior.setPeekHeight(customDialogView.getHeight());
                                }
                            });

                            TextView pic_camera = (TextView) dialog.findViewById(R.id.pic_camera);
                            TextView pic_gallary = (TextView) dialog.findViewById(R.id.pic_gallary);
                            TextView remove_photo = (TextView) dialog.findViewById(R.id.remove__photo);



                            // Remove photo is offered only while is_available is set.
                            if (is_available){
                                remove_photo.setVisibility(View.VISIBLE);
                            }else {
                                remove_photo.setVisibility(View.GONE);
                            }





                            pic_camera.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Camera capture needs the permission and no ongoing call. The
                                    // MediaStore row is inserted first and kept in
                                    // selectedFileuri, because with EXTRA_OUTPUT the camera writes
                                    // into that Uri and the result intent carries no image.
                                    // Request code 6 identifies the result.
                                    if (Helper.getInstance().checkCameraPermissions(GroupprofileActivity.this)) {
                                        if (!Helper.isInCall) {

                                            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                            ContentValues values = new ContentValues();
                                            values.put(MediaStore.Images.Media.TITLE, "New Picture");
                                            values.put(MediaStore.Images.Media.DESCRIPTION,"From your Camera");

                                            selectedFileuri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);


                                            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                                            startActivityForResult(takePictureIntent, 6);
                                            dialog.dismiss();
                                        }else {
                                            dialog.dismiss();
                                            ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Not_allowed_to_access_this_resource));
                                        }
                                    } else {
                                        // Without permission the request goes out with code 122
                                        // and the sheet closes, so it has to be opened again
                                        // afterwards.
                                        requestAppPermissions(Values.Permissions.CAMERA_PERMISSIONS_LIST, 122);
                                        dialog.dismiss();
                                    }
                                }
                            });
                            pic_gallary.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (Helper.getInstance().checkStoragePermissions(GroupprofileActivity.this)) {
                                        picGroupAvatar();
                                    } else {
                                        // Storage permission is requested with code 123. The sheet
                                        // closes in either branch.
                                        requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, 123);
                                    }
                                    dialog.dismiss();
                                }
                            });
                            remove_photo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The role and status are public statics, so they are checked
                                    // again at click time as well as when the sheet opens.
                                    if ((SELF_ROLE == 1 || SELF_ROLE == 3) && USER_STATUS == 1){
                                        GROUP_EDIT_ACTION = 2;
                                        // An empty path together with action 2 means the avatar is
                                        // removed.
                                        newAvatarPath = "";
                                        dialog.dismiss();
                                        updateGroup(GROUP_EDIT_ACTION);
                                    }
                                }
                            });
                            dialog.show();
                        }
                    }
                }
                else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;
            case R.id.edit_group_name:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){
                            // The dialog gets handler to report the new name, and action 1 marks
                            // the edit as a rename.
                            GROUP_EDIT_ACTION = 1;
                            Navigation.getInstance().dialogGroupNameChange(GroupprofileActivity.this, getSupportFragmentManager(), handler, groupData.getName());
                        }
                    }
                }
                else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }

                break;
            case R.id.remove_image:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){
                            GROUP_EDIT_ACTION = 2;
                            newAvatarPath = "";
                            updateGroup(GROUP_EDIT_ACTION);
                        }
                    }
                }
                else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;

            case R.id.deleteGroup:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    // Deleting is limited to role 1, narrower than the other edits. Yes sets
                    // action 3 and sends it; No only closes the dialog.
                    if (SELF_ROLE == 1){
                        if (USER_STATUS == 1){
                            int THEME_STYLE = 0;
                            // Theme 2 takes the dark dialog style, and every other theme takes the
                            // default one.
                            if (Theme.PRESENT_THEME == 2){
                                THEME_STYLE = R.style.AlertDialogCustomDark;
                            }else {
                                THEME_STYLE = R.style.AlertDialogCustom;
                            }

                            AlertDialog.Builder alert=new AlertDialog.Builder(this,THEME_STYLE);
                            alert.setTitle("Delete this group?");
                            alert.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int whichButton) {
                                    GROUP_EDIT_ACTION = 3;
                                    updateGroup(GROUP_EDIT_ACTION);
                                }
                            });
                            alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface d, int whichButton) {
                                    d.dismiss();
                                }
                            });

                            alert.show();
                        }
                    }
                }else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;
            case R.id.addMembers:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){
                            addNewMembers(groupData.getMembers());
                        }
                    }
                }else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;
            case R.id.groupName:
                if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                    if (SELF_ROLE == 1 || SELF_ROLE == 3){
                        if (USER_STATUS == 1){
                            GROUP_EDIT_ACTION = 1;
                            Navigation.getInstance().dialogGroupNameChange(GroupprofileActivity.this, getSupportFragmentManager(), handler, groupData.getName());
                        }
                    }
                }else {
                    ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Check_network_connection));
                }
                break;

            case R.id.favourite_button:
                if (favourite_status == 0){
                    callTheFavouriteEvent(1);
                }else {
                    callTheFavouriteEvent(0);
                }
                break;
        }
    }
}
