/*
 * Builds a group settings screen where the signed-in user can clear group chat history for
 * everyone or only for themselves, delete the group, or leave it. onCreateView loads the table
 * singletons and the socket and registers uiHanlder in HandlerHolder. initViews wires the
 * listeners, then getThePermissionData reads the stored group row and AppSocket.permissionObject
 * into three delete flags, which setGroupData turns into visible radio options and tabs. A
 * confirmed choice either forwards message 1166 to the main activity handler (delete or exit) or
 * runs emitGroupDeleteUpdate on a worker thread, whose response callDeleteApi applies locally.
 * USER_STATUS, SELF_ROLE and GROUP_TYPE are static, so every instance shares them, and each
 * permission refresh overwrites them.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.profile.GroupprofileActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.dialog.ProgressBarNew;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import org.json.JSONObject;

/**
 * A single onClick serves all four clickable text views and dispatches on the view id.
 */
public class SettingFragment extends Fragment implements View.OnClickListener {

    View rootView;

    Socket mSocket;

    RadioGroup rgDeleteGroup, rgDeleteUser;
    /**
     * Holds 1 to 4 once an option in rgDeleteGroup is checked (all, messages, files, group); stays
     * -1 until then.
     */
    int deleteSelection = -1;
    /**
     * Holds 5 to 7 once an option in rgDeleteUser is checked (all, messages, files); stays -1
     * until then.
     */
    int deleteSelectionSelf = -1;
    TextView tvExitGroupSubmit,tvDeleteGroup;
    RelativeLayout rlGroupExit,rlGroupDelete;

    RadioButton rbAll,rbFiles,rbMessages,rbGroup,rbExitGroup,rbAllSelf,rbFilesSelf,rbMessagesSelf;

    /**
     * These static fields outlive the fragment and are shared across instances;
     * getThePermissionData reloads them from the conversation table.
     */
    public static int USER_STATUS = 0;
    public static int SELF_ROLE = 0;
    public static int GROUP_TYPE = 0;

    public static int GROUP_EDIT_ACTION;

    UsersTable usersTable;
    ConversationTable conversationTable;
    GroupsTable groupTable;

    ProgressBarNew progressBarNew;

    TextView tvEveryOne,tvSelf;

    RelativeLayout rlEveryOne,rlSelf;

    String groupid;

    LinearLayout tvTabOptions;

    PermissionTable permissionTable;
    WorkspaceTable workspaceTable;

    /**
     * 0 while the everyone panel is active and 1 for the self panel; it picks both the selection
     * code that is read and the endpoint that is called.
     */
    int selfOrEveryOne = 0;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the holder stops later refresh messages from reaching this fragment's handler
        // once its views are gone.
        HandlerHolder.groupSettingHandler = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.group_setting_layout, container, false);
        // Requires the fragment to be created with arguments carrying group_id and user_role;
        // without a Bundle this call throws.
        groupid = getArguments().getString("group_id");
        // The application object must be AppSocket for this cast to succeed.
        AppSocket app = (AppSocket) getActivity().getApplicationContext();
        // Registered before the views exist, but messages are handled later on the main looper,
        // after onCreateView has returned.
        HandlerHolder.groupSettingHandler = uiHanlder;
        if (null != app) {
            mSocket = app.getSocketOn();
        }
        // The null checks keep the singletons across view recreation, because the fields survive
        // while the fragment instance is kept.
        if (usersTable == null) {
            usersTable = UsersTable.getInstance(getActivity());
        }
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getActivity());
        }
        if (groupTable == null) {
            groupTable = GroupsTable.getInstance(getActivity());
        }

        if (permissionTable == null) {
            permissionTable = PermissionTable.getInstance(getActivity());
        }
        if (workspaceTable == null)
        {
            workspaceTable = WorkspaceTable.getInstance(getActivity());
        }

        // This is only the starting role; getThePermissionData replaces it when a stored group row
        // exists and keeps it otherwise.
        SELF_ROLE = getArguments().getInt("user_role");

        initViews();
        return rootView;
    }

    private void initViews() {
        tvDeleteGroup = (TextView) rootView.findViewById(R.id.tvDeleteGroup);
        tvExitGroupSubmit = (TextView) rootView.findViewById(R.id.tvExitGroupSubmit);

        rlGroupExit = (RelativeLayout) rootView.findViewById(R.id.rlGroupExit);
        rlGroupDelete = (RelativeLayout) rootView.findViewById(R.id.rlGroupDelete);
        rbExitGroup = (RadioButton) rootView.findViewById(R.id.rbExitGroup);

        rgDeleteGroup = (RadioGroup) rootView.findViewById(R.id.rgDeleteGroup);
        rgDeleteUser = (RadioGroup) rootView.findViewById(R.id.rgDeleteUser);

        rbAll = (RadioButton) rootView.findViewById(R.id.rbAll);
        rbFiles = (RadioButton) rootView.findViewById(R.id.rbFiles);
        rbMessages = (RadioButton) rootView.findViewById(R.id.rbMessages);
        rbGroup = (RadioButton) rootView.findViewById(R.id.rbGroup);

        rbAllSelf = (RadioButton) rootView.findViewById(R.id.rbAllSelf);
        rbMessagesSelf = (RadioButton) rootView.findViewById(R.id.rbMessagesSelf);
        rbFilesSelf = (RadioButton) rootView.findViewById(R.id.rbFilesSelf);

        tvEveryOne = (TextView) rootView.findViewById(R.id.tvEveryOne);
        tvSelf = (TextView) rootView.findViewById(R.id.tvSelf);

        rlEveryOne = (RelativeLayout) rootView.findViewById(R.id.rlEveryOne);
        rlSelf = (RelativeLayout) rootView.findViewById(R.id.rlSelf);

        tvTabOptions = (LinearLayout) rootView.findViewById(R.id.tvTabOptions);

        tvEveryOne.setOnClickListener(this);
        tvSelf.setOnClickListener(this);
        tvDeleteGroup.setOnClickListener(this);
        tvExitGroupSubmit.setOnClickListener(this);

        rlGroupExit.setVisibility(View.VISIBLE);

        // Converts the checked radio id into the numeric code that onClick and the confirmation
        // dialog switch on.
        rgDeleteGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                switch (i) {
                    case R.id.rbAll:
                        deleteSelection = 1;
                        break;
                    case R.id.rbMessages:
                        deleteSelection = 2;
                        break;
                    case R.id.rbFiles:
                        deleteSelection = 3;
                        break;
                    case R.id.rbGroup:
                        deleteSelection = 4;
                        break;
                }
            }
        });

        // The self codes 5 to 7 cannot overlap with 1 to 4, so a single dialog parameter can carry
        // either set.
        rgDeleteUser.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId)
                {
                    case R.id.rbAllSelf:
                        deleteSelectionSelf = 5;
                        break;
                    case R.id.rbMessagesSelf:
                        deleteSelectionSelf = 6;
                        break;
                    case R.id.rbFilesSelf:
                        deleteSelectionSelf = 7;
                        break;
                }
            }
        });

        // Called last because it ends in setGroupData, which needs every view found above.
        getThePermissionData();
    }

    /**
     * getThePermissionData fills these flags and setGroupData reads them to decide which radio
     * buttons are visible.
     */
    boolean isAllDelete = false;
    boolean isFilesDeleted = false;
    boolean isMessageDeleted = false;

    /**
     * Recomputes role, status and group type and the three delete flags, then redraws the options;
     * uiHanlder also calls it when a refresh message arrives.
     */
    private void getThePermissionData()
    {
        // These fallbacks use the context field of GroupprofileActivity, so the host activity must
        // be that class.
        if (permissionTable == null)
        {
            permissionTable = PermissionTable.getInstance(((GroupprofileActivity) getActivity()).context);
        }

        if (conversationTable == null)
        {
            conversationTable = ConversationTable.getInstance(((GroupprofileActivity) getActivity()).context);
        }
        if (usersTable == null)
        {
            usersTable = UsersTable.getInstance(((GroupprofileActivity) getActivity()).context);
        }

        // Reads this user's row for the group; a null result means no stored details for the pair.
        JSONObject jsonObject = conversationTable.getGroupDetaisl(groupid,AppSocket.loginUserID);
        if (jsonObject != null)
        {
            USER_STATUS = jsonObject.optInt("user_status");
            SELF_ROLE = jsonObject.optInt("user_role");
            GROUP_TYPE = jsonObject.optInt("group_type");
        }
        else
        {
            // SELF_ROLE is left as it was here, while USER_STATUS 0 makes setGroupData fall back
            // to the self-only layout.
            USER_STATUS = 0;
            GROUP_TYPE = 0;
        }

        // The permission entry is chosen by group type: "2" for type 0 and "24" for any other
        // type.
        String key = "";
        if (GROUP_TYPE == 0)
        {
            key = "2";
        }
        else
        {
            key = "24";
        }
        JSONObject jsonObject1 = null;
        // Only roles 1 and 3 consult the permission object; for other roles the flags keep
        // whatever values they already hold.
        if (AppSocket.permissionObject != null && (SELF_ROLE == 3 || SELF_ROLE == 1))
        {
            jsonObject1 = AppSocket.permissionObject;
            if (jsonObject1 != null && jsonObject1.optJSONObject(key) != null)
            {
                // The first call, with mode 0 and an empty option, checks general access; only if
                // it passes are the per-option checks made in mode 1.
                boolean isPermissionAllowed = Helper.getInstance().groupMemberControllsChatHistory(jsonObject1.optJSONObject(key),String.valueOf(SELF_ROLE),GROUP_TYPE, key,0,"",SELF_ROLE);
                if (isPermissionAllowed)
                {
                    isAllDelete = Helper.getInstance().groupMemberControllsChatHistory(jsonObject1.optJSONObject(key),String.valueOf(SELF_ROLE),GROUP_TYPE, key,1,"all",SELF_ROLE);
                    // Permission for "all" implies both narrower options, so the files and
                    // messages checks are skipped.
                    if (isAllDelete)
                    {
                        isFilesDeleted = true;
                        isMessageDeleted = true;
                    }
                    else
                    {
                        isFilesDeleted = Helper.getInstance().groupMemberControllsChatHistory(jsonObject1.optJSONObject(key),String.valueOf(SELF_ROLE),GROUP_TYPE, key,1,"files",SELF_ROLE);
                        isMessageDeleted = Helper.getInstance().groupMemberControllsChatHistory(jsonObject1.optJSONObject(key),String.valueOf(SELF_ROLE),GROUP_TYPE, key,1,"messages",SELF_ROLE);

                    }
                }
                else
                {
                    isAllDelete = false;
                    isFilesDeleted = false;
                    isMessageDeleted = false;
                }
            }
            else
            {
                // With no entry for the key, role 1 is given every option and role 3 none.
                if (SELF_ROLE == 1)
                {
                    isAllDelete = true;
                    isFilesDeleted = true;
                    isMessageDeleted = true;
                }
                else
                {
                    isAllDelete = false;
                    isFilesDeleted = false;
                    isMessageDeleted = false;
                }
            }
        }
        else
        {
            // With no permission object at all, only role 1 has its flags raised; any other role
            // keeps its previous values.
            if (SELF_ROLE == 1)
            {
                isAllDelete = true;
                isFilesDeleted = true;
                isMessageDeleted = true;
            }
        }
        setGroupData();
    }

    /**
     * Turns USER_STATUS, SELF_ROLE and the flags into visible options, tabs and the starting
     * selfOrEveryOne.
     */
    private void setGroupData() {
        // Skipped when detached, for example when a handler message arrives after the activity has
        // gone.
        if (getActivity() != null) {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(getActivity());
            }
            // Only status 1 can see the everyone options; any other status gets the self-only
            // layout in the final else.
            if(USER_STATUS==1) {

                if (SELF_ROLE==1 || SELF_ROLE==3) {
                    // The whole-group delete option is shown to role 1 only; role 3 can clear
                    // history but not delete the group.
                    if (SELF_ROLE==3)
                    {
                        rbGroup.setVisibility(View.GONE);
                    }
                    else
                    {
                        rbGroup.setVisibility(View.VISIBLE);
                    }
                    // Keeps the tab the user is already on across a refresh by checking which
                    // panel is visible.
                    if (rlEveryOne.getVisibility() == View.VISIBLE) {
                        selfOrEveryOne = 0;
                    } else {
                        selfOrEveryOne = 1;
                    }

                    if (isMessageDeleted) {
                        rbMessages.setVisibility(View.VISIBLE);
                    } else {
                        rbMessages.setVisibility(View.GONE);
                    }

                    if (isFilesDeleted) {
                        rbFiles.setVisibility(View.VISIBLE);
                    } else {
                        rbFiles.setVisibility(View.GONE);
                    }

                    if (isAllDelete) {
                        rbAll.setVisibility(View.VISIBLE);
                    } else {
                        rbAll.setVisibility(View.GONE);
                    }

                    // Example: role 3 with only isFilesDeleted true has rbFiles visible, so the
                    // tabs appear and rbFiles is preselected.
                    if (rbMessages.getVisibility() == View.VISIBLE || rbFiles.getVisibility() == View.VISIBLE || rbAll.getVisibility() == View.VISIBLE || rbGroup.getVisibility() == View.VISIBLE) {
                        rlGroupDelete.setVisibility(View.VISIBLE);
                        tvTabOptions.setVisibility(View.VISIBLE);
                        // setTheViews(1) also restyles the tab headers, whereas the everyone
                        // branch only swaps the panels.
                        if (selfOrEveryOne == 1) {
                            setTheViews(1);
                        } else {
                            rlSelf.setVisibility(View.GONE);
                            rlEveryOne.setVisibility(View.VISIBLE);
                        }
                        // Preselects the widest allowed option; setChecked fires the group
                        // listener, so deleteSelection is set without any tap.
                        if (isAllDelete) {
                            rbAll.setChecked(true);
                            rbFiles.setChecked(false);
                            rbMessages.setChecked(false);
                        } else if (isFilesDeleted) {
                            rbFiles.setChecked(true);
                        } else if (isMessageDeleted) {
                            rbMessages.setChecked(true);
                        }
                        else
                        {
                            // Reaching this point with no flag set means rbGroup must be the
                            // visible option, because the check above needs at least one visible.
                            rbGroup.setChecked(true);
                        }
                    } else {
                        // No everyone option is allowed, so the tab strip is hidden and the self
                        // panel is forced.
                        rbAll.setVisibility(View.GONE);
                        rbFiles.setVisibility(View.GONE);
                        rbMessages.setVisibility(View.GONE);
                        rbGroup.setVisibility(View.GONE);
                        rlGroupDelete.setVisibility(View.VISIBLE);
                        tvTabOptions.setVisibility(View.GONE);
                        rlSelf.setVisibility(View.VISIBLE);
                        rlEveryOne.setVisibility(View.GONE);
                        selfOrEveryOne = 1;
                    }
                } else {
                    // Roles other than 1 and 3 can only clear their own copy of the history.
                    rbAll.setVisibility(View.GONE);
                    rbFiles.setVisibility(View.GONE);
                    rbMessages.setVisibility(View.GONE);
                    rbGroup.setVisibility(View.GONE);
                    rlGroupDelete.setVisibility(View.VISIBLE);
                    tvTabOptions.setVisibility(View.GONE);
                    rlSelf.setVisibility(View.VISIBLE);
                    rlEveryOne.setVisibility(View.GONE);
                    selfOrEveryOne = 1;
                }

            }
            else
            {
                rbAll.setVisibility(View.GONE);
                rbFiles.setVisibility(View.GONE);
                rbMessages.setVisibility(View.GONE);
                rbGroup.setVisibility(View.GONE);
                rlGroupDelete.setVisibility(View.VISIBLE);
                tvTabOptions.setVisibility(View.GONE);
                rlSelf.setVisibility(View.VISIBLE);
                rlEveryOne.setVisibility(View.GONE);
                selfOrEveryOne = 1;
            }
        }
    }

    /**
     * Only one confirmation dialog is kept; opening a new one dismisses the previous one.
     */
    Dialog confirmationDialog = null;
    @Override
    public void onClick(View view) {
        switch (view.getId())
        {
            case R.id.tvDeleteGroup:
                // Delete is offered only with network access and a connected socket; otherwise a
                // toast is shown.
                if (Helper.getConnectivityStatus(((GroupprofileActivity)getActivity()).context)&& mSocket!=null && mSocket.connected()) {
                    if (selfOrEveryOne==1)
                    {
                        // If nothing is checked on the self tab (-1), no case matches and nothing
                        // happens.
                        switch (deleteSelectionSelf)
                        {
                            case 5:
                                // The second argument is the selection code and the third is the
                                // payload, 9 for history clears.
                                showDilaogForConfirmation(getString(R.string.all_messages_files) + " ", 5,9);
                                break;
                            case 6:
                                showDilaogForConfirmation(getString(R.string.All_Messages), 6,9);
                                break;
                            case 7:
                                showDilaogForConfirmation(getString(R.string.All_Files), 7,9);
                                break;
                        }
                    }
                    else {
                        // The everyone path also needs Helper.socket_conneted, on top of the
                        // socket check above.
                        if (Helper.socket_conneted) {
                            if (SELF_ROLE == 1 || SELF_ROLE == 3) {
                                if (deleteSelection == -1) {
                                    // When nothing is selected the switch below matches no case,
                                    // so only this toast appears.
                                    ToastUtil.getInstance().showToast(getActivity(),getString(R.string.Please_select_the_option));
                                }
                                    switch (deleteSelection) {
                                        case 1:    // All
                                            showDilaogForConfirmation(getString(R.string.all_messages_files) + " ", 1,9);
                                            break;
                                        case 2: // Messages
                                            showDilaogForConfirmation(getString(R.string.All_Messages), 2,9);
                                            break;
                                        case 3: // Files
                                            showDilaogForConfirmation(getString(R.string.All_Files), 3,9);
                                            break;

                                        case 4:  // Group
                                            // Passing -1 sends the Yes button down the handler
                                            // path, which forwards payload 3 to the main activity
                                            // instead of calling a delete endpoint.
                                            showDilaogForConfirmation(getString(R.string.group), -1,3);
                                            break;
                                    }
                            }
                        }
                    }
                } else {
                    ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                }
                break;
            // The tab headers only switch panels and selfOrEveryOne; the radio selections of both
            // tabs are kept.
            case R.id.tvSelf:
                setTheViews(1);
                break;
            case R.id.tvExitGroupSubmit:
                // Exit uses the same -1 path with payload 5, which also hides the second line of
                // text in the dialog.
                showDilaogForConfirmation(getString(R.string.Do_you_want_to_exit_from_this_group), -1,5);
                break;
            case R.id.tvEveryOne:
                setTheViews(0);
                break;
        }
    }

    /**
     * Shows one panel, highlights its header and sets selfOrEveryOne to match; 0 is everyone and 1
     * is self, and any other value does nothing.
     */
    private void setTheViews(int tab)
    {
        switch (tab)
        {
            case 0:
                // everyone
                rlEveryOne.setVisibility(View.VISIBLE);
                rlSelf.setVisibility(View.GONE);
                tvEveryOne.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.mydeck_tab_background));
                tvSelf.setBackground(null);
                tvEveryOne.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
                tvSelf.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                selfOrEveryOne = 0;
                break;
            case 1:
                // self
                rlEveryOne.setVisibility(View.GONE);
                rlSelf.setVisibility(View.VISIBLE);
                tvSelf.setBackground(ContextCompat.getDrawable(getActivity(), R.drawable.mydeck_tab_background));
                tvEveryOne.setBackground(null);
                tvSelf.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorWhite));
                tvEveryOne.setTextColor(ContextCompat.getColor(getActivity(), R.color.black));
                selfOrEveryOne = 1;
                break;
        }
    }

    /**
     * Builds a custom confirmation dialog; id is the text to display, deleteSelection is a code or
     * -1, and payload goes to the main handler or on to emitGroupDeleteUpdate.
     */
    public void showDilaogForConfirmation(String id, final int deleteSelection,final int payload) {
        if (confirmationDialog != null && confirmationDialog.isShowing()) {
            confirmationDialog.dismiss();
        }
        confirmationDialog = new Dialog(getActivity(), R.style.common_dialog);
        confirmationDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_for_confirmation, null);
        confirmationDialog.setContentView(view);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        // Width is a share of the screen: on a 1080 px wide display that is 756 px on large
        // screens (0.70) and 918 px otherwise (0.85).
        if (Helper.getInstance().getTheLageScreen(getActivity())) {
            confirmationDialog.getWindow().getAttributes().width = (int) (displayMetrics.widthPixels * .70);
        } else {
            confirmationDialog.getWindow().getAttributes().width = (int) (displayMetrics.widthPixels * .85);
        }
        confirmationDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        TextView tvDeleteText = (TextView) confirmationDialog.findViewById(R.id.tvDeleteText);
        TextView tvNormaText = (TextView) confirmationDialog.findViewById(R.id.tvNormaText);
        // Payload 5 (exit) hides tvNormaText; every other payload shows it.
        if (payload==5)
        {
            tvNormaText.setVisibility(View.GONE);
        }
        else
        {
            tvNormaText.setVisibility(View.VISIBLE);
        }
        tvDeleteText.setText(id);
        TextView tvYes = (TextView) confirmationDialog.findViewById(R.id.tvYes);
        TextView tvNo = (TextView) confirmationDialog.findViewById(R.id.tvNo);
        tvYes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                // Connectivity is checked again because it may have changed while the dialog was
                // open.
                if (Helper.getConnectivityStatus(((GroupprofileActivity)getActivity()).context)) {

                    if (mSocket!=null && mSocket.connected()) {
                        confirmationDialog.dismiss();
                        if (deleteSelection==-1) {
                            if (HandlerHolder.mainActivityUiHandler != null) {
                                // The int payload is boxed into Message.obj, not arg1, so the
                                // receiver must read obj.
                                HandlerHolder.mainActivityUiHandler.obtainMessage(1166, payload).sendToTarget();
                            }
                        }
                        else {
                            // The self path starts no progress bar, so the dismissal in
                            // callDeleteApi finds nothing to close.
                            if (selfOrEveryOne==1) {
                                // The request is made on a new thread because requestServer's
                                // result is awaited before callDeleteApi runs.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Reads the field deleteSelectionSelf; onClick passed this
                                        // same field as deleteSelection, so the two agree unless
                                        // the user changed the selection in between.
                                        switch (deleteSelectionSelf) {
                                            case 5:
                                                emitGroupDeleteUpdate(5,payload);
                                                break;
                                            case 6:
                                                emitGroupDeleteUpdate(6,payload);
                                                break;
                                            case 7:
                                                emitGroupDeleteUpdate(7,payload);
                                                break;
                                        }
                                    }
                                }).start();
                            }
                            else {
                                // Created once and reused; the show is posted to the main looper
                                // because views may only be touched there.
                                if (progressBarNew == null) {
                                    progressBarNew = new ProgressBarNew(((GroupprofileActivity)getActivity()).context);
                                }
                                Handler mainHandler = new Handler(Looper.getMainLooper());
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (progressBarNew != null && !progressBarNew.isShowing()) {
                                            progressBarNew.show();
                                        }
                                    }
                                });

                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // Only codes 1 to 3 reach here; the group option uses -1
                                        // and has already taken the handler path.
                                        if (selfOrEveryOne==0) {
                                            switch (deleteSelection) {
                                                case 1:
                                                    emitGroupDeleteUpdate(1,payload);
                                                    break;
                                                case 2:
                                                    emitGroupDeleteUpdate(2,payload);
                                                    break;
                                                case 3:
                                                    emitGroupDeleteUpdate(3,payload);
                                                    break;
                                            }
                                        }
                                    }
                                };
                                Thread t = new Thread(runnable);
                                t.start();
                            }
                        }
                    }
                    else
                    {
                        confirmationDialog.dismiss();
                        ToastUtil.getInstance().showToast(((GroupprofileActivity)getActivity()).context, getString(R.string.Check_network_connection));
                    }
                } else {
                    confirmationDialog.dismiss();
                    ToastUtil.getInstance().showToast(((GroupprofileActivity)getActivity()).context, getString(R.string.Check_network_connection));
                }
            }
        });
        tvNo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                confirmationDialog.dismiss();
            }
        });
        confirmationDialog.show();
    }

    /**
     * Sends the clear request for the active tab and passes the JSON reply to callDeleteApi; it
     * runs on a worker thread, and any exception is printed and the rest skipped.
     */
    private  void emitGroupDeleteUpdate(int payload,int group_screen)
    {
        try {
            JSONObject jsonObject = new JSONObject();
            // The everyone body names the group and the user; the self body names the entity, with
            // entity_type 2 and the same type code.
            if (selfOrEveryOne==0) {
                jsonObject.put("group_id", groupid);
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("type", payload);
            }
            else
            {
                jsonObject.put("entity_id", groupid);
                jsonObject.put("entity_type", 2);
                jsonObject.put("type", payload);
            }
            if (selfOrEveryOne==0)
            {
                // Everyone clears go to the group history endpoint and are tagged 0 for
                // callDeleteApi; self clears go to the user history endpoint and are tagged 1.
                JSONObject jsonObject1 = ApiHelper.getInstance().requestServer(((GroupprofileActivity)getActivity()).context,jsonObject, Api.getGroupChatHistoryDelete());
                callDeleteApi(jsonObject1,0,payload);
            }
            else
            {
                JSONObject jsonObject1 = ApiHelper.getInstance().requestServer(((GroupprofileActivity)getActivity()).context,jsonObject, Api.getUserChatHistoryDelete());
                callDeleteApi(jsonObject1,1,payload);
            }
        } catch (Exception x) {
            x.printStackTrace();
        }
    }

    /**
     * Applies a server reply: on success it deletes local rows; on failure with a body it toasts
     * the server message; in every case it posts dismissal of the progress bar.
     */
    private void callDeleteApi(JSONObject jsonObject,int type,int payload)
    {
        final JSONObject response = jsonObject;
        // A null response skips both branches, so the user gets no message and only the progress
        // bar is closed.
        if (response != null && response.optBoolean("success")) {
            if (conversationTable == null) {
                conversationTable = ConversationTable.getInstance(((GroupprofileActivity)getActivity()).context);
            }
            if (usersTable == null) {
                usersTable = UsersTable.getInstance(((GroupprofileActivity)getActivity()).context);
            }
            // The user's own display name is passed along with the deletion for the local update.
            String self = usersTable.gettheUserName(AppSocket.loginUserID);
            // The local deletion uses the code the request was sent with: 1-3 for the everyone
            // endpoint, 5-7 for the self endpoint. Only the self path (type 1) then sends message
            // 28 to the conversation handler.
            conversationTable.deleteTheGroupData(groupid, payload, "", false, self, AppSocket.loginUserID,type);
            if (type==1)
            {
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(28).sendToTarget();
                }

            }
        } else if (response != null) {
            // This runs on a worker thread, so the toast has to be posted to the main looper.
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    ToastUtil.getInstance().showToast(((GroupprofileActivity)getActivity()).context,response.optString("message"));
                }
            });
        }

        // Posted for every outcome so a shown progress bar is always closed, whether the request
        // succeeded or failed.
        Handler mainHandler1 = new Handler(Looper.getMainLooper());
        mainHandler1.post(new Runnable() {
            @Override
            public void run() {
                if (progressBarNew != null && progressBarNew.isShowing())
                {
                    progressBarNew.dismiss();
                }
            }
        });
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment; messages
     * 2, 8 and 400001 all rerun getThePermissionData to refresh the options.
     */
    Handler uiHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 2:
                case 8:
                    getThePermissionData();
                break;
                case 400001:
                    getThePermissionData();
                    break;
            }
        }
    };

    /**
     * An AlertDialog confirmation: Yes forwards groupEditAction to the main activity handler as
     * Message.obj with what 1166, and No just closes it.
     */
    public void showAlertDialog(String title, final int groupEditAction, final int deleteSelectionId) {
        try {
            // The dialog style follows the app theme, the dark style when Theme.PRESENT_THEME is
            // DARK_THEME.
            int style = ((Theme.PRESENT_THEME == Theme.DARK_THEME) ? R.style.AlertDialogCustomDark
                    : R.style.AlertDialogCustom);
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    ((GroupprofileActivity) getActivity()).context, style);
            builder.setTitle(title);
            builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    if (HandlerHolder.mainActivityUiHandler != null) {
                        HandlerHolder.mainActivityUiHandler.obtainMessage(1166,groupEditAction).sendToTarget();
                    }
                }
            });
            builder.setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    dialog.dismiss();
                }
            });
            builder.show();
        } catch (Exception x) {
            x.printStackTrace();
        }
    }
}
