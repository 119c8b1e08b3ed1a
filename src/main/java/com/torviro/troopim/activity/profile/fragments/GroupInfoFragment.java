/*
 * Shows a group's details inside the group profile activity: it reads the group row from the local
 * conversation table and fills in the name, description, creator, creation time, avatar and mute
 * switch. onCreateView must run first, because it sets the arguments and table instance that
 * initView and getDetailsFromDatabase rely on. It also publishes uiHnalder through HandlerHolder,
 * so other code can ask for a reload, a dialog close or a mute update. A rename goes through a
 * dialog, validateName, a worker thread calling the update-group API, and then
 * groupUpdatedResponse. A mute toggle goes over the socket, and only a successful ack flips
 * isMutedStatus, writes it to the table and redraws the switch.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.adapter.GroupMembersAdapter;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.activity.profile.GroupprofileActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * The checked-change listener has an empty body; taps on the mute row reach onClick instead, which
 * sets the switch from isMutedStatus.
 */
public class GroupInfoFragment extends Fragment implements CompoundButton.OnCheckedChangeListener, View.OnClickListener {

    GroupprofileActivity context;
    View rootView;
    TextView groupcreatedby, group_name_view, no_user_pic;
    FragmentManager fragmentManager;
    EditText newGroupDescription;
    String group_description,group_name;
    TextView  group_description_view, group_member_count;
    EditText newGroupName;
    GroupModel groupData;
    TextView groupcreated_username;
    TextView groupcreated_time;
    RelativeLayout edit_group_name, edit_description_name;
    TextView groupdescription;
    TextView groupName;
    String selectedUserId;
    ImageView userPic, groupDescription_edit, groupName_edit, muted_image;
    RecyclerView groupMemebers;
    GroupMembersAdapter groupMembersAdapter;
    LinearLayoutManager layoutManager,membersLayoutManager;
    TextView mutecaht;
    String userId;
    SwitchCompat pinMuteStatus;
    Socket mSocket;
    SharedPreferences sp;
    /**
     * Group key read from the "group_id" argument in onCreateView; every database query, API
     * payload and mute emit uses it, so it must be set before initView runs.
     */
    String groupId = "";
    ConversationTable conversationTable;
    UsersTable usersTable;
    GroupsTable groupTable;
    String user_id;
    /**
     * The open edit dialog, shared by both dialog builders, the validators that dismiss it,
     * handler case 0 and setUserVisibleHint; each new dialog replaces the previous reference.
     */
    Dialog dialog;
    LinearLayout created_by_click;
    LinearLayout user_change_muted;
    int user_staus = 0, changedUserRole;
    private static int user_role;
    List<Contact> membersList;

    /**
     * SELF_ROLE and USER_STATUS are static and so shared across instances; getDetailsFromDatabase
     * overwrites the role taken from the arguments with the stored row, and the rename click
     * checks both again before opening the dialog.
     */
    public static int SELF_ROLE;
    public static int USER_STATUS;
    // 1 = rename group, 10 = edit group description
    public static int GROUP_EDIT_ACTION;
    boolean fragment_visible;
    /**
     * Cached mute flag: 1 shows the switch checked and any other value unchecked; every setChecked
     * call in this class reads this value, and it changes only on a successful socket ack or a
     * pushed handler update.
     */
    int isMutedStatus = 0;

    LinearLayout rl_pinMuteStatus;


    /**
     * Android needs a public no-argument constructor for fragments; the group id and role come in
     * through the arguments bundle instead.
     */
    public GroupInfoFragment() {
        membersList = new ArrayList<>();
        fragment_visible = false;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_info_layout, container, false);
        // Registering the handler here lets other components post messages 0, 1, 2, 8 and 112 to
        // this fragment; onDestroy clears it again.
        HandlerHolder.groupinfoUiHandle = uiHnalder;
        sp = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // The arguments must be present and hold "group_id" and "user_role"; without a bundle,
        // getArguments returns null and this line throws.
        groupId = getArguments().getString("group_id");
        // The table must exist before initView, which reads the stored mute flag from it.
        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(getActivity());
        if (usersTable == null)
            usersTable = UsersTable.getInstance(getActivity());

        SELF_ROLE = getArguments().getInt("user_role");
        // initView binds the views that getDetailsFromDatabase then fills, so these two calls must
        // stay in this order.
        initView();
        getDetailsFromDatabase();
        return rootView;
    }

    /**
     * When the page stops being visible, any open edit dialog is dismissed and the keyboard
     * closed, so neither stays on screen.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (!isVisibleToUser) {
            if (rootView != null && dialog != null && dialog.isShowing()) {
                dialog.dismiss();
                Helper.getInstance().closeKeyBoard(getActivity(),rootView);
            }
        }
    }

    /**
     * Reloads the group row and rebinds every field; handler messages 1, 2 and 8 also call it, so
     * it reattaches the click listeners each time. It returns without changes if the fragment is
     * detached or the row is missing.
     */
    private void getDetailsFromDatabase() {
        if (getActivity() != null) {
    if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(getActivity());
            JSONObject tempGroupData = conversationTable.getGroupDetaisl(groupId, AppSocket.loginUserID);
            if (tempGroupData != null) {
                group_name = tempGroupData.optString("group_name");
                group_description = tempGroupData.optString("group_description");
                groupName.setText(Helper.getInstance().captilizeText(group_name));
                user_id = tempGroupData.optString("user_id");
                // created_at is shown only when it is neither empty nor the literal string "null";
                // otherwise the time reads N/A.
                if (tempGroupData.optString("created_at")!=null && !tempGroupData.optString("created_at").isEmpty()
                        && !tempGroupData.optString("created_at").equals("null"))
                    groupcreated_time.setText(" on " + TimeHelper.getInstance().getMessagesInfoDate(tempGroupData.optString("created_at")) + " ");
                else
                    groupcreated_time.setText(" N/A  ");
                // A blank or "null" description hides the label, the text and the edit row
                // together; for example "   " trims to empty and hides all three.
                if (tempGroupData.optString("group_description") != null && !tempGroupData.optString("group_description").trim().isEmpty()
                        && !tempGroupData.optString("group_description").equals("null")) {
                    groupdescription.setText(tempGroupData.optString("group_description"));
                    groupdescription.setVisibility(View.VISIBLE);
                    group_description_view.setVisibility(View.VISIBLE);
                    edit_description_name.setVisibility(View.VISIBLE);
                } else {
                    edit_description_name.setVisibility(View.GONE);
                    groupdescription.setVisibility(View.GONE);
                    group_description_view.setVisibility(View.GONE);
                }
                // The creator line shows the localized Myself text for the logged-in user;
                // otherwise it shows the part of "name" before the first space, so "Ann Lee"
                // becomes Ann before capitalizing.
                if (user_id.equals(AppSocket.loginUserID))
                    groupcreated_username.setText((getString(R.string.Myself)));
                else
                    groupcreated_username.setText(Helper.getInstance().captilizeText(tempGroupData.optString("name").split(" ")[0]));
                // A usable user_avatar loads as a round image, and Glide shows the no-user
                // drawable if loading fails; without one, the initials from "name" are shown
                // instead.
                String groupAvatar = tempGroupData.optString("user_avatar");
                if (groupAvatar != null && !groupAvatar.isEmpty() && !groupAvatar.equals("null")) {
                    userPic.setVisibility(View.VISIBLE);
                    no_user_pic.setVisibility(View.GONE);
                    Glide.with(getActivity()).load(Helper.getInstance().getAttachmentPath(getActivity(), groupAvatar)).
                            transform(new GlideRoundImageTransform(getActivity())).error(ContextCompat.getDrawable(GroupInfoFragment.this.getActivity(), R.drawable.ic_no_user_pic)).
                            diskCacheStrategy(DiskCacheStrategy.ALL).into(userPic);
                } else {
                    userPic.setVisibility(View.GONE);
                    no_user_pic.setVisibility(View.VISIBLE);
                    no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(tempGroupData.optString("name")));
                }

                // The placeholder text is white in the dark theme and the primary colour
                // otherwise.
                no_user_pic.setTextColor(ContextCompat.getColor(getActivity(), Theme.PRESENT_THEME == Theme.DARK_THEME ? R.color.white_color : R.color.colorPrimary));

                // The stored role and status replace the values from the arguments; only role 1 or
                // 3 together with status 1 shows the pencil and makes the name row clickable.
                SELF_ROLE = tempGroupData.optInt("user_role");
                USER_STATUS = tempGroupData.optInt("user_status");
                if ((SELF_ROLE == 3 || SELF_ROLE == 1) && USER_STATUS == 1) {
                    groupName_edit.setVisibility(View.VISIBLE);
                    edit_group_name.setClickable(true);
                } else {
                    groupName_edit.setVisibility(View.GONE);
                    edit_group_name.setClickable(false);
                }


                edit_group_name.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (Helper.getConnectivityStatus(getActivity())) {
                            // The role check runs again at tap time because a later reload can
                            // change the statics before the user taps.
                            if ((SELF_ROLE == 1 || SELF_ROLE == 3) && USER_STATUS == 1) {
                                // Setting the action before the dialog opens decides which field
                                // interfaceUpdateGroup puts into the request.
                                GROUP_EDIT_ACTION = 1;
                                dialogForgroupName(group_name);
                            }
                        }else {
                            ToastUtil.getInstance().showToast(GroupInfoFragment.this.getActivity(),getString(R.string.Check_network_connection));

                        }
                    }
                });

                created_by_click.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Message 1126 goes to the main activity only if its handler is
                        // registered; then the creator's chat opens, using user_id from the row.
                        if(HandlerHolder.mainActivityUiHandler != null) {
                            HandlerHolder.mainActivityUiHandler.obtainMessage(1126).sendToTarget();
                        }
                        Navigation.getInstance().chat(GroupInfoFragment.this.getActivity(), user_id, 1, 0, MainActivity.FILTER_TYPE, "",false,null);
                    }
                });


                // Status 0 hides the mute row entirely; any other status shows it.
                if (USER_STATUS == 0) {
                    user_change_muted.setVisibility(View.GONE);
                } else {
                    user_change_muted.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Binds the views and tints the text with the theme's primary colour; it needs
     * conversationTable and groupId already set, because it seeds the switch from the stored mute
     * flag.
     */
    private void initView() {
        mutecaht = rootView.findViewById(R.id.mutecaht);
        mutecaht.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        groupcreatedby = rootView.findViewById(R.id.groupcreatedby);
        no_user_pic = rootView.findViewById(R.id.no_user_pic);
        userPic = rootView.findViewById(R.id.userPic);
        groupcreated_username = rootView.findViewById(R.id.groupcreated_username);
        groupcreated_time = rootView.findViewById(R.id.groupcreated_time);
        groupdescription = rootView.findViewById(R.id.groupdescription);
        groupName = rootView.findViewById(R.id.groupName);
        group_name_view = rootView.findViewById(R.id.group_name_view);
        group_description_view = rootView.findViewById(R.id.group_description_view);
        created_by_click = rootView.findViewById(R.id.created_by_click);

        edit_group_name = rootView.findViewById(R.id.edit_group_name);
        edit_description_name = rootView.findViewById(R.id.edit_description_name);

        groupName.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        groupdescription.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));
        groupcreated_username.setTextColor(ContextCompat.getColor(getActivity(), Theme.getColor(R.color.colorPrimary, Theme.PRESENT_THEME, true)));

        groupName_edit = (ImageView) rootView.findViewById(R.id.groupName_edit);
        groupDescription_edit = (ImageView) rootView.findViewById(R.id.groupDescription_edit);
        user_change_muted = rootView.findViewById(R.id.user_change_muted);
        muted_image = rootView.findViewById(R.id.muted_image);

        pinMuteStatus = rootView.findViewById(R.id.pinMuteStatus);

        rl_pinMuteStatus = rootView.findViewById(R.id.rl_pinMuteStatus);

        isMutedStatus = conversationTable.getTheGroupIsMuted(groupId);
        if (isMutedStatus == 1) {
            pinMuteStatus.setChecked(true);
        } else {
            pinMuteStatus.setChecked(false);
        }
        // Only the row gets a listener, so a mute change always starts in onClick.
        rl_pinMuteStatus.setOnClickListener(this);
    }

    /**
     * Checks the rename text in this order: empty, shorter than 3, longer than 20, then equal to
     * the current name ignoring case. For example "ab" fails on length and keeps the dialog open,
     * while "TEAM" against "team" shows a toast and closes it. Only text that passes every check
     * starts the update and dismisses the dialog; exceptions are printed and swallowed.
     */
    public boolean validateName() {
        try {
            String validLogin = newGroupName.getText().toString();

            if (newGroupName.getText().toString().length() == 0) {
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.Please_enter_group_name));
                return false;
            } else if (newGroupName.getText().toString().length() < 3) {
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.Group_Name_should_be_minimum_of_3_characters));
                return false;
            } else if (newGroupName.getText().toString().length() > 20) {
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.Group_name_should_not_be_more_than_20_characters));
                return false;
            } else if (validLogin.toLowerCase().equals(group_name.toLowerCase())) {
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.New_group_name_should_not_be_same));
                dialog.dismiss();
                return false;
            } else {
                updatingGroupmember();
                dialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Runs the same length bounds of 3 to 20 on the description; unlike the name check, the
     * comparison with the stored description is case-sensitive, so "Hello" against "hello" passes
     * and starts the same update path.
     */
    public boolean validateDescription() {
        try {
            if (newGroupDescription.getText().toString().length() == 0) {
                ToastUtil.getInstance().showToast(getContext(), "Enter group description");
                return false;
            }
            else if (newGroupDescription.getText().toString().length() < 3) {
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.Group_Name_should_be_minimum_of_3_characters));
                return false;
            }
            else if (newGroupDescription.getText().toString().length() > 20) {
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.Group_name_should_not_be_more_than_20_characters));
                return false;
            }
            else if (newGroupDescription.getText().toString().equals(group_description)) {
                ToastUtil.getInstance().showToast(getContext(), getString(R.string.New_group_name_should_not_be_same));
                dialog.dismiss();
                return false;
            } else {
                updatingGroupmember();
                dialog.dismiss();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }


    /**
     * The progress indicator appears before the network call, and the call runs on a new thread so
     * the UI thread is not blocked; groupUpdatedResponse removes the progress afterwards.
     */
    private void updatingGroupmember() {
        Helper.getInstance().openProgress(getActivity());
        Thread thread = new Thread(interfaceUpdateGroup);
        thread.start();
    }

    /**
     * Builds the update payload from groupId, the logged-in user and GROUP_EDIT_ACTION as a
     * string; action 1 adds the new name, action 10 the new description, and any other value sends
     * only these base fields.
     */
    Runnable interfaceUpdateGroup = new Runnable() {
        @Override
        public void run() {
            try {
                JSONObject object = new JSONObject();
                object.put("group_id", groupId);
                object.put("user_id", AppSocket.loginUserID);
                object.put("payload", String.valueOf(GROUP_EDIT_ACTION));

                switch (GROUP_EDIT_ACTION) {
                    case 1:
                        object.put("group_name", newGroupName.getText().toString());
                        break;
                    case 10:
                        object.put("group_description",newGroupDescription.getText().toString());
                        break;
                }
                // The request runs synchronously on this worker thread, and its result, which may
                // be null, goes straight to groupUpdatedResponse.
                groupUpdatedResponse(ApiHelper.getInstance().requestServer(getActivity(), object, Api.ApiSocketUpdateGroup()));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * A success flag needs no local action here; a failure that has a body shows the server's
     * message through the hosting activity. A null result or a parse error shows nothing, but the
     * progress is removed in every case because that call sits after the try block.
     */
    public void groupUpdatedResponse(JSONObject object) {
        try {
            if (object != null && object.getBoolean("success")) {

            } else {
                if (object != null) {
                    if(getActivity()!=null)
                        ((GroupprofileActivity) getActivity()).showToast(object.optString("message"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Helper.getInstance().detachProgress(getActivity());
    }

    /**
     * Reads the current display metrics; both dialogs size themselves from widthPixels.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics;
    }


    /**
     * Builds the rename dialog at 90 percent of the screen width, so 1080 pixels gives 972,
     * prefilled with the capitalized current name and with the cursor placed at the end.
     */
    private void dialogForgroupName(String groupName) {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_groupname);
        int width = (int) (getDeviceMetrics(getActivity()).widthPixels * 0.90);
        dialog.getWindow().getAttributes().width = width;
        newGroupName = dialog.findViewById(R.id.newGroupName);
        TextView canceltext = dialog.findViewById(R.id.cancel);
        TextView done = dialog.findViewById(R.id.done);

        newGroupName.requestFocus();
        newGroupName.setText(Helper.getInstance().captilizeText(group_name));
        newGroupName.setSelection(group_name.length());
        if (newGroupName != null && newGroupName.isFocusable()) {
            // The keyboard is forced visible so the user can type right away.
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        canceltext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(getActivity(), view);
                dialog.dismiss();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(getActivity(), view);
                validateName();
            }
        });
        // On any dismissal, whether from cancel, done or the handler, the keyboard is hidden using
        // the fragment's window token, and message 1124 is sent to the main activity handler if it
        // exists.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                try {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(HandlerHolder.mainActivityUiHandler!=null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(1124).sendToTarget();
                }
            }
        });

        dialog.show();
    }

    /**
     * Same sizing and prefill steps for the description dialog; it has no dismiss listener, so the
     * keyboard is closed only by the cancel and done taps.
     */
    private void dialogForgroupDescription(String group_description) {
        dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_change_groupdescription);
        int width = (int) (getDeviceMetrics(getActivity()).widthPixels * 0.90);
        dialog.getWindow().getAttributes().width = width;
        newGroupDescription = dialog.findViewById(R.id.newGroupDescription);
        TextView canceltext = dialog.findViewById(R.id.cancel);
        TextView done = dialog.findViewById(R.id.done);

        newGroupDescription.requestFocus();
        newGroupDescription.setText(group_description);
        newGroupDescription.setSelection(newGroupDescription.getText().length());
        if (newGroupDescription != null && newGroupDescription.isFocusable()) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        canceltext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(getActivity(), view);
                dialog.dismiss();
            }
        });
        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(getActivity(), view);
                validateDescription();
            }
        });

        dialog.show();
    }
    /**
     * Receives messages through HandlerHolder.groupinfoUiHandle: 0 closes the keyboard and any
     * dialog, 1, 2 and 8 reload from the database, and 112 carries a JSONObject with a mute
     * update.
     */
    Handler uiHnalder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    Helper.getInstance().closeKeyBoard(getActivity(), rootView);
                    if (dialog != null)
                        dialog.dismiss();
                    break;
                case 1:
                    getDetailsFromDatabase();
                    break;
                case 2:
                    getDetailsFromDatabase();
                    break;
                case 112:
                    checkAndUpdateTheMuteStatus((JSONObject) msg.obj);
                    break;
                case 8:
                    getDetailsFromDatabase();
                    break;
            }
        }
    };

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }


    /**
     * Applies a pushed mute state only when the object has an entity_id that is not blank and not
     * "null"; is_muted is taken as it is and passed with type 0, so only the switch is redrawn and
     * nothing is written or broadcast.
     */
    private void checkAndUpdateTheMuteStatus(JSONObject object) {
        try {

            if (object != null && object.optString("entity_id") != null && !object.optString("entity_id").trim().isEmpty() &&
                    !object.optString("entity_id").trim().equals("null")) {
                isMutedStatus = object.optInt("is_muted");
                updateTheUserMutedStatus(false, 0);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        // Clearing the static handler stops later messages from reaching this destroyed fragment's
        // views.
        HandlerHolder.groupinfoUiHandle = null;
        super.onDestroy();
    }


    /**
     * Asks the server over the socket to flip the mute state: the request carries entity_type 2,
     * the group id and the opposite of isMutedStatus, so 0 sends 1 and 1 sends 0. The
     * isMuteChecked argument is only passed along.
     */
    private void updateTheMuteConversation(boolean isMuteChecked) {
        try {
            mSocket = ((AppSocket) getActivity().getApplication()).getSocketOn();
            if (mSocket!=null && mSocket.connected()) {
                JSONObject muteObject = new JSONObject();
                muteObject.put("entity_type", 2);
                muteObject.put("entity_id", groupId);
                if (isMutedStatus==0)
                    muteObject.put("is_muted", 1);
                else
                    muteObject.put("is_muted", 0);
                mSocket.emit("mute_conversation", muteObject, new Ack() {
                    @Override
                    public void call(Object... args) {
                        try {
                           // args[0] is cast to JSONObject; an ack with no arguments or of another
                           // type ends in the catch and changes nothing.
                           JSONObject object = (JSONObject) args[0];
                            // Only a successful ack flips the cached flag and saves it through
                            // type 1; a failure shows the server message and leaves the switch as
                            // it was.
                            if (object!=null && object.optBoolean("success")) {
                                if (isMutedStatus==1)
                                    isMutedStatus = 0;
                                else
                                    isMutedStatus = 1;
                                updateTheUserMutedStatus(isMuteChecked, 1);
                            }else
                            {
                                if (object!=null) {
                                    ToastUtil.getInstance().showToast(getActivity(), object.optString("message"));
                                }
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else {
                // When the socket is down, the toast and switch reset happen only if the device
                // also reports no connectivity; with a network but no socket, nothing is shown.
                if (!Helper.getConnectivityStatus(getActivity())) {
                    if (mSocket==null || !mSocket.connected()) {
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                        if (isMutedStatus == 1) {
                            pinMuteStatus.setChecked(true);
                        } else {
                            pinMuteStatus.setChecked(false);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Type 1 writes isMutedStatus to the table and, if the new-message handler is registered,
     * sends it message 50 with entity_id, is_muted and entity_type 2; other types skip both steps.
     * The switch redraw is posted to the main looper so it runs on the UI thread even when the
     * socket ack calls in.
     */
    private void updateTheUserMutedStatus(boolean isMuteChecked, int type) {
        try {
            if (getActivity()!=null) {
                if (conversationTable == null)
                    conversationTable = ConversationTable.getInstance(getActivity());
                if (type == 1) {
                    conversationTable.updateTheGroupMutedStatus(groupId, isMutedStatus);
                    if (HandlerHolder.newmessageUiHandler != null) {
                        JSONObject object = new JSONObject();
                        object.put("entity_id", groupId);
                        object.put("is_muted", isMutedStatus);
                        object.put("entity_type", 2);
                        HandlerHolder.newmessageUiHandler.obtainMessage(50, object).sendToTarget();
                    }
                }


                Handler mainhalder = new Handler(Looper.getMainLooper());
                mainhalder.post(new Runnable() {
                    @Override
                    public void run() {
                        if (isMutedStatus == 1) {
                            pinMuteStatus.setChecked(true);
                        } else {
                            pinMuteStatus.setChecked(false);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rl_pinMuteStatus:
                if (getActivity()!=null) {
                    if (Helper.getConnectivityStatus(getActivity())) {
                        Handler mainhalder = new Handler(Looper.getMainLooper());
                        mainhalder.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isMutedStatus == 1) {
                                    pinMuteStatus.setChecked(true);
                                } else {
                                    pinMuteStatus.setChecked(false);
                                }
                            }
                        });
                        // false only travels through to updateTheUserMutedStatus; it does not
                        // change what is requested.
                        updateTheMuteConversation(false);
                    } else {
                        Handler mainhalder = new Handler(Looper.getMainLooper());
                        mainhalder.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isMutedStatus == 1) {
                                    pinMuteStatus.setChecked(true);
                                } else {
                                    pinMuteStatus.setChecked(false);
                                }
                            }
                        });
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                    }
                }
                break;
        }

    }
}
