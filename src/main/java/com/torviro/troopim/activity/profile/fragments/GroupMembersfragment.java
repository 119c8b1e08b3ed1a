/*
 * Shows the members of one group from the local database, lets the user filter them and act on one
 * member through a bottom sheet, and sends role changes or removals to the server. Setup runs
 * once, from onCreateView or setUserVisibleHint, whichever comes first. It ends in
 * getTheGroupMembers, which rebuilds membersList from GroupsTable and UsersTable and hands it to
 * the adapter through setGroupMembers. Tapping a row posts SHOW_USER_OPTIONS to handler with the
 * row position. The sheet's buttons call the GroupOptionsClickListner methods. Edits store the
 * action code, target user and new role in fields that interfaceUpdateGroup reads on a worker
 * thread, so those fields must be set before the thread starts.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.GroupOptionsClickListner;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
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
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.listner.RecyclerScrollListener;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Implements GroupOptionsClickListner, so the member options sheet routes its chat, profile, role
 * and removal actions back into this fragment. It also implements View.OnClickListener for the
 * search-close, add-member and scroll-to-top buttons.
 */
public class GroupMembersfragment extends Fragment implements GroupOptionsClickListner,View.OnClickListener {
    /**
     * Set in onAttach by a cast, so attaching this fragment to any activity other than
     * GroupprofileActivity throws ClassCastException.
     */
    GroupprofileActivity context;
    View rootView;
    RecyclerView groupMemebers;
    EditText et_search;
    ImageView closearch;
    /**
     * Stays empty until the "group_id" argument is read during setup; both the reload path and the
     * server request use this field.
     */
    String groupId = "";
    /**
     * Parsed from the logged-in user's own row on each load and copied into groupData; if that
     * user is not in the list, it keeps its previous value.
     */
    int user_staus = 0;
    TextView group_member_count;
    GroupMembersAdapter groupMembersAdapter;
    LinearLayoutManager layoutManager;
    GroupModel groupData;
    UsersTable usersTable;
    GroupsTable groupTable;
    ConversationTable conversationTable;
    ImageView iv_addMember;
    FragmentManager fragmentManager;
    PermissionTable permissionTable;
    LinearLayoutManager membersLayoutManager;
    /**
     * Static, so every instance shares one pending action code: 5 for exit, 7 for remove member, 8
     * for role change. interfaceUpdateGroup reads whatever value was written last.
     */
    public static int GROUP_EDIT_ACTION;
    SharedPreferences sp;
    /**
     * New role sent as user_role: 1 for admin or 3 for moderator when promoting, and 2 when either
     * role is removed.
     */
    int changedUserRole;
    ImageButton scrollUp;
    int totalItemCount;
    int pastVisiblesItems;
    /**
     * A single list instance that is cleared and refilled in place on every load. The same
     * reference is given to the adapter when it is created and again through updateTheList.
     */
    List<Contact> membersList = new ArrayList<>();
    /**
     * Target of the pending edit; interfaceUpdateGroup reads it for actions 5, 7 and 8.
     */
    String selectedUserId;
    /**
     * Holds only the most recently opened options sheet, which is the one the reload message
     * dismisses.
     */
    BottomSheetDialog dialog = null;
    /**
     * True only after a load that found at least one member; setUserVisibleHint reloads while it
     * is false.
     */
    boolean settheViews = false;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the fragment. It is
     * published in HandlerHolder.groupproileUiHandle so other code can post 2 to dismiss the sheet
     * and reload, or 1125 to refresh the badge flag.
     */
    Handler uihanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 2:
                    if(dialog != null && dialog.isShowing()){
                        dialog.dismiss();
                    }
                    // Reloads with the groupId field, so the list reflects the group this fragment
                    // was opened for.
                    getTheGroupMembers(groupId);
                    break;
                case 1125:
                    // msg.obj must be a JSONObject for message 1125; anything else makes this cast
                    // throw.
                    JSONObject object = (JSONObject) msg.obj;
                    updatePermission(object);
                    break;
            }
        }
    };

    /**
     * Re-reads permission 5 for the logged-in user from PermissionTable and pushes the result into
     * the adapter's isOrangeDot flag.
     */
    private void updatePermission(JSONObject response) {
        if(permissionTable == null){
            permissionTable = PermissionTable.getInstance(getActivity());
        }
        boolean isOrangeDot = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID,1);
        // Redraws only when the flag actually changed. Before the first load there is no adapter,
        // so nothing is updated.
        if (groupMembersAdapter != null && groupMembersAdapter.isOrangeDot != isOrangeDot) {
            groupMembersAdapter.isOrangeDot = isOrangeDot;
            groupMembersAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onDestroy() {
        // Unregisters the shared handler so later posts through HandlerHolder no longer reach this
        // destroyed fragment.
        HandlerHolder.groupproileUiHandle = null;
        super.onDestroy();
    }

    // Shows the member options bottom sheet for the tapped list position
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // For this message, msg.obj carries the tapped row position as an Integer.
            if (msg.what == Values.GroupValues.SHOW_USER_OPTIONS) {
                // When a filter is active, its text is selected so the next keystroke replaces the
                // whole query.
                if(et_search != null && et_search.getText().toString().length() > 0){
                    et_search.setSelectAllOnFocus(true);
                    et_search.selectAll();
                }
                // A new sheet is built on every tap. It overwrites the dialog field, so the reload
                // message can only dismiss the latest sheet.
                dialog = new BottomSheetDialog(getActivity());

                LayoutInflater inflate = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                final View contentView = inflate.inflate(R.layout.dialog_group_user_options, null);
                dialog.setContentView(contentView);

                CoordinatorLayout.LayoutParams layoutParams =
                        (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();

                ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));
                // The behavior is taken from the sheet's parent container, which is where the
                // transparent background was applied.
                final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());
                // The peek height is set in onShow because contentView has no measured height
                // until the dialog is laid out. Using its full height lets the sheet open fully
                // expanded.
                dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                    @Override
                    public void onShow(DialogInterface dialog) {
                        mBehavior.setPeekHeight(contentView.getHeight());
                    }
                });
                // The position indexes membersList directly. If the list is empty, the contact
                // field keeps whatever member the previous tap chose, or stays null.
                if(membersList != null && membersList.size() > 0) {
                        contact = membersList.get((int) msg.obj);
                }
                // The activity's static role for the logged-in user; getTheGroupMembers treats 1
                // as admin and 3 as moderator.
                int role = GroupprofileActivity.SELF_ROLE;
                TextView userName = contentView.findViewById(R.id.userName);
                Button close = contentView.findViewById(R.id.close);
                ImageButton message = contentView.findViewById(R.id.message);
                ImageButton viewProfile = contentView.findViewById(R.id.viewProfile);

                Button makeAsAdmin = contentView.findViewById(R.id.makeAsAdmin);
                Button makeAsModerator = contentView.findViewById(R.id.makeAsModerator);
                Button removeFromGroup = contentView.findViewById(R.id.removeFromGroup);

                if (contact != null) {
                    userName.setText(Helper.getInstance().captilizeText(contact.getName()));
                }
                // Every action button starts hidden and is shown only by the checks below, so an
                // unknown role or status leaves only message, profile and close.
                makeAsAdmin.setVisibility(View.GONE);
                makeAsModerator.setVisibility(View.GONE);
                removeFromGroup.setVisibility(View.GONE);

                if (contact != null) {
                    // On the user's own row, only the remove button is shown, relabelled as exit
                    // from the group.
                    if (AppSocket.loginUserID.equals(contact.getUserId())) {
                        removeFromGroup.setVisibility(View.VISIBLE);
                        removeFromGroup.setText(getString(R.string.Exit_from_group));
                    } else if(GroupprofileActivity.USER_STATUS == 1) {
                        // An admin gets all three actions. Because of the else-if, a member who is
                        // already an admin only has the admin button relabelled; the moderator
                        // relabel is checked only for non-admins.
                        if (role == 1 && !contact.getUserId().equals(AppSocket.loginUserID)) {
                            makeAsAdmin.setVisibility(View.VISIBLE);
                            makeAsModerator.setVisibility(View.VISIBLE);
                            removeFromGroup.setVisibility(View.VISIBLE);
                            if (contact.isgroupAdmin()) {
                                makeAsAdmin.setText(getString(R.string.Remove_as_Group_Admin));
                            } else if (contact.isgroupModerator()) {
                                makeAsModerator.setText(getString(R.string.Remove_as_Group_Moderator));
                            }
                        }else if(role == 3 && !contact.getUserId().equals(AppSocket.loginUserID)){
                            removeFromGroup.setVisibility(contact.isgroupMember() ? View.VISIBLE : View.GONE);
                        }
                    }
                }
                // Each listener below reads the contact field when the button is clicked, not when
                // the sheet was built.
                close.setOnClickListener((view -> {
                    dialog.dismiss();
                }));

                message.setOnClickListener((view -> {
                    dialog.dismiss();
                   chatWithUser(contact.getUserId(),contact.isOrangeMember());
                }));
                viewProfile.setOnClickListener((view -> {
                    dialog.dismiss();
                    viewProfile(contact.getUserId());
                }));

                // Passes the opposite of the current state. An admin goes in with false and
                // becomes role 2; a non-admin goes in with true and becomes role 1.
                makeAsAdmin.setOnClickListener((view -> {
                    dialog.dismiss();
                    // With no connection only a toast appears and nothing is queued, so the user
                    // must repeat the action later.
                    if (Helper.getConnectivityStatus(getActivity())) {
                        makeAsAdmin(contact.getUserId(), !contact.isgroupAdmin());
                    } else {
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                    }
                }));

                makeAsModerator.setOnClickListener(view -> {
                    dialog.dismiss();
                    if (Helper.getConnectivityStatus(getActivity())) {
                        makeAsModerator(contact.getUserId(), !contact.isgroupModerator());
                    } else {
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                    }


                });
                // For the user's own row this leads to the exit confirmation in removeUser; for
                // any other row it removes that member straight away.
                removeFromGroup.setOnClickListener(view -> {
                    dialog.dismiss();
                    if (Helper.getConnectivityStatus(getActivity())) {
                        removeUser(contact.getUserId());
                    } else {
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Check_network_connection));
                    }
                });
                dialog.show();

            }
        }
    };

    /**
     * Shared between the sheet-building handler and its click lambdas; it holds the member from
     * the last tap.
     */
    Contact contact = null;

    /**
     * Shows the scroll-to-top button once the first visible row is past index 3. It hides the
     * button while scrolling up if the first fully visible row is below 3. For example, first
     * visible row 4 shows it, and scrolling back until row 2 is fully visible hides it.
     */
    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScrollUp() {

        }

        @Override
        public void onScrollDown() {

        }

        @Override
        public void onScroll(RecyclerView recyclerView, int dx, int dy) {
            // A dy of zero or less means scrolling up or not moving; only then is hiding
            // considered.
            if (dy <= 0) {
                totalItemCount = membersLayoutManager.getItemCount();
                pastVisiblesItems = membersLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (pastVisiblesItems < 3 && scrollUp != null && scrollUp.getVisibility() == View.VISIBLE) {
                    // The visibility change is posted to the main looper instead of being applied
                    // inside the scroll callback.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            scrollUp.setVisibility(View.GONE);
                        }
                    });
                }
            }
            // This check runs for both scroll directions, so a jump to a far row can also show the
            // button.
            if (membersLayoutManager.findFirstVisibleItemPosition() > 3 && scrollUp != null && scrollUp.getVisibility() != View.VISIBLE) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        scrollUp.setVisibility(View.VISIBLE);
                    }
                });

            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is built only once. Later calls return the cached rootView and skip all setup,
        // including the load in initViews.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.group_profile_info_layout, container, false);
            HandlerHolder.groupproileUiHandle = uihanler;
            sp = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            // Requires arguments containing "group_id"; a fragment created without arguments fails
            // here with a NullPointerException.
            groupId = getArguments().getString("group_id");
            if (usersTable == null)
                usersTable = UsersTable.getInstance(getActivity());
            if (groupTable == null)
                groupTable = GroupsTable.getInstance(getActivity());
            if (permissionTable == null)
                permissionTable = PermissionTable.getInstance(getActivity());
            // Created before initViews because initViews attaches it to the RecyclerView.
            membersLayoutManager = new LinearLayoutManager(getContext());


            initViews();
        }


        return rootView;
    }

    /**
     * The visibility hint can arrive before onCreateView. In that case the view is built here,
     * without a parent, using the activity's static context instead of getActivity.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            if (rootView == null) {
                rootView = ((LayoutInflater) GroupprofileActivity.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.group_profile_info_layout, null, false);
                HandlerHolder.groupproileUiHandle = uihanler;
                if (sp == null)
                    sp = GroupprofileActivity.context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                // Reads the argument only if groupId is still blank, so an id set earlier is kept.
                if (groupId == null || groupId.trim().isEmpty())
                    groupId = getArguments().getString("group_id");
                if (usersTable == null)
                    usersTable = UsersTable.getInstance(GroupprofileActivity.context);
                if (groupTable == null)
                    groupTable = GroupsTable.getInstance(GroupprofileActivity.context);
                if (permissionTable == null)
                    permissionTable = PermissionTable.getInstance(GroupprofileActivity.context);
                if (membersLayoutManager == null)
                    membersLayoutManager = new LinearLayoutManager(GroupprofileActivity.context);


                initViews();
            }
            // Loads again when the last load found no members or never finished. After a
            // successful non-empty load, becoming visible does not reload.
            if(settheViews == false || membersList == null || membersList.size() == 0) {
                getTheGroupMembers(groupId);
            }
        } else {
            // Leaving the page clears the filter, so the list is unfiltered when the user returns.
            if (rootView != null && et_search != null && et_search.getText().toString().length() > 0) {
                et_search.getText().clear();
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        this.context = (GroupprofileActivity) context;
        super.onAttach(context);

    }

    @Override
    public void onDetach() {
        // Drops the reference to the UI handler; any later use of uihanler within this fragment
        // sees null.
        if (uihanler != null) {
            uihanler = null;
        }
        super.onDetach();
    }

    /**
     * Needs permissionTable and groupMemebers to be ready, so it must run after initViews. The
     * first call creates the adapter with the list, the row-tap handler and the badge flag; later
     * calls pass the refreshed list and redraw every row.
     */
    public void setGroupMembers() {
        boolean isOrangeDot = permissionTable.getThePermissionStatus(5, AppSocket.loginUserID,1);
        if(groupMembersAdapter == null){
            groupMembersAdapter = new GroupMembersAdapter(getActivity(), membersList, handler, isOrangeDot);
            groupMemebers.setAdapter(groupMembersAdapter);
        }else{
            groupMembersAdapter.updateTheList(membersList);
            groupMembersAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Requires rootView and membersLayoutManager to exist. It wires the search box, buttons and
     * scroll listener, then finishes by loading the members.
     */
    private void initViews() {
        groupMemebers = rootView.findViewById(R.id.groupMemebers);
        groupMemebers.setLayoutManager(membersLayoutManager);
        et_search = rootView.findViewById(R.id.et_search);
        closearch = rootView.findViewById(R.id.closearch);
        closearch.setOnClickListener(this);
        iv_addMember = rootView.findViewById(R.id.iv_addMember);
        iv_addMember.setOnClickListener(this);
        scrollUp = rootView.findViewById(R.id.scrollUp);
        scrollUp.setOnClickListener(this);
        groupMemebers.addOnScrollListener(recyclerScrollListener);
        // Filtering is delegated to the adapter once members are loaded. The close button depends
        // on the trimmed text, so "  " hides it even though "  " is still passed to search.
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                if (membersList != null && membersList.size() > 0) {
                    if (groupMembersAdapter != null)
                        groupMembersAdapter.search(s.toString());
                }

                if (s.toString().trim().length() >= 1) {
                    closearch.setVisibility(View.VISIBLE);
                } else {
                    closearch.setVisibility(View.GONE);
                }

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        getTheGroupMembers(groupId);
    }

    /**
     * Clears the search box first. Clearing fires onTextChanged with an empty query before the
     * list is rebuilt from the tables.
     */
    public void getTheGroupMembers(String groupId) {
        if (groupData == null) {
            groupData = new GroupModel();
        }
        if(groupTable == null){
            groupTable = GroupsTable.getInstance(getActivity());
        }
        if(et_search != null && et_search.getText().toString().length() > 0){
            et_search.getText().clear();
        }
        // The table result replaces the placeholder created above, so groupData is null here
        // whenever the group is not stored locally.
        groupData = groupTable.getGroup(groupId);
        // With no local group record, the activity is closed through onBackPressed instead of
        // showing an empty list.
        if (groupData == null) {
            ((GroupprofileActivity) getActivity()).onBackPressed();

        } else {

            // Clears rather than replaces, so the adapter and this fragment keep sharing one list
            // object.
            if(membersList != null && membersList.size() > 0){
                membersList.clear();
            }

            if (permissionTable == null)
                permissionTable = PermissionTable.getInstance(getActivity());

            membersList.addAll(usersTable.getGroup_Members(groupData.getGroupId(), AppSocket.loginUserID));
            // The hint shows the Members string followed by the count in parentheses. It counts
            // every loaded member, including the logged-in user.
            et_search.setHint(getString(R.string.Members)+"("+membersList.size()+")");

            if (membersList != null && membersList.size() > 0) {
                List<String> admins = new ArrayList();
                List<String> moderators = new ArrayList();
                List<String> members = new ArrayList();
                for (int i = 0; i < membersList.size(); i++)
                 {
                    // The user's own status is taken from their row. A status or role that is not
                    // numeric makes parseInt throw, and that exception is not caught in this
                    // method.
                    if (membersList.get(i).getUserId().trim().equals(AppSocket.loginUserID)) {
                        user_staus = Integer.parseInt(membersList.get(i).getUserStatus());
                    }
                     // Role 1 goes into admins and role 3 into moderators. Every member, whatever
                     // the role, also goes into members.
                     int roleID = Integer.parseInt(membersList.get(i).getUserRole());
                    if (roleID == 1) {
                        admins.add(membersList.get(i).getUserId().trim());
                    } else if (roleID == 3) {
                        moderators.add(membersList.get(i).getUserId().trim());
                    }
                    members.add(membersList.get(i).getUserId().trim());

                }
                if (groupData != null) {

                    // Turns the list's "[a, b]" form into ",a,b," by stripping brackets and spaces
                    // and wrapping it in commas. An empty list becomes ",,". Any space inside an
                    // id would also be removed.
                    groupData.setAdmin("," + admins.toString().trim().replace("[", "").replace("]", "").replace(" ", "") + ",");
                    groupData.setModeratores( "," + moderators.toString().trim().replace("[", "").replace("]", "").replace(" ", "") + ",");
                    // The loop adds every member, so this list is non-empty whenever this branch
                    // runs.
                    if (members.size() > 0)

                        groupData.setMembers( "," + members.toString().trim().replace("[", "").replace("]", "").replace(" ", "") + ",");

                    groupData.setStatus(user_staus);
                }
                // The add-member button is visible only to an admin or moderator whose status is
                // 1; every other case hides it.
                if(GroupprofileActivity.SELF_ROLE == 3 || GroupprofileActivity.SELF_ROLE == 1){
                    if(GroupprofileActivity.USER_STATUS == 1){
                        if (iv_addMember != null)
                            iv_addMember.setVisibility(View.VISIBLE);
                    }else if(iv_addMember != null){
                        iv_addMember.setVisibility(View.GONE);
                    }
                }else if (iv_addMember != null) {
                    iv_addMember.setVisibility(View.GONE);
                }

                // Move the logged-in user to the top of the list
                if (membersList != null && membersList.size() > 0) {
                    // Moves the first row whose id equals the logged-in id to index 0. The loop
                    // stops at that match because the removal shifts later indexes.
                    for (int i = 0; i < membersList.size(); i++) {
                        if (membersList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                            Contact cmember = membersList.get(i);
                            membersList.remove(i);
                            membersList.add(0, cmember);
                            break;
                        }
                    }

                }

                // Marks the load as done only after the adapter has the reordered list; an empty
                // result leaves the flag false so the next visibility change retries.
                setGroupMembers();
                settheViews = true;

            }else{
                settheViews = false;
            }
        }


    }

    @Override
    public void viewProfile(String userId) {
        if (HandlerHolder.mainActivityUiHandler != null) {
            HandlerHolder.mainActivityUiHandler.obtainMessage(1126).sendToTarget();
        }
        if(!AppSocket.loginUserID.equals(userId)) {
            Contact contact = usersTable.getProfile(userId);
            boolean isTheSenderOrange = usersTable.isOrangeMember(AppSocket.loginUserID);
            if (contact != null) {
                boolean canViewProfile = Helper.getInstance().checkUserPermission(contact, isTheSenderOrange);
                if (canViewProfile) {
                    // Unit ids are compared as numbers against AppSocket.unitID; a global user
                    // (flag 1) passes whatever the unit is.
                    if (contact.getIsGlobalUser() == 1 || (contact.getUnitId() == AppSocket.unitID)) {
                        Navigation.getInstance().profile(getActivity(), userId);
                    } else {
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.You_dont_have_permission_to_view_this_profile));
                    }
                } else {
                    ToastUtil.getInstance().showToast(getActivity(), getString(R.string.You_dont_have_permission_to_view_this_profile));
                }
            }
        }
        else
        {
            Navigation.getInstance().selfProfile(getActivity(),AppSocket.loginUserID, false, 0, false);
            getActivity().overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);
        }
    }


    /**
     * Users who are not orange members always get true. For orange members, the stored permission
     * with the given id is returned. Any exception returns false.
     */
    private boolean checkPermissions(int screenshot_permission) {
        boolean status = true;
        try {
            if(usersTable == null)
                usersTable = UsersTable.getInstance(getActivity());
            if (usersTable.isOrangeMember(AppSocket.loginUserID)) {
                if (permissionTable == null)
                    permissionTable = PermissionTable.getInstance(getActivity());
                status = permissionTable.getThePermissionStatus(screenshot_permission, AppSocket.loginUserID, 1);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = false;
        }
        return status;

    }

    @Override
    public void chatWithUser(String userId, boolean isOranger) {
        if(userId != null) {
            if (HandlerHolder.mainActivityUiHandler != null) {
                HandlerHolder.mainActivityUiHandler.obtainMessage(1126).sendToTarget();
            }

            Contact contact = usersTable.getProfile(userId);
            boolean isTheSenderOrange = usersTable.isOrangeMember(AppSocket.loginUserID);
            if (contact != null) {
                boolean canChat = Helper.getInstance().checkUserPermission(contact, isTheSenderOrange);
                if (canChat) {
                    if (contact.getIsGlobalUser() == 1 || (contact.getUnitId() == AppSocket.unitID)) {
                        Navigation.getInstance().chat(getActivity(), userId, 1, 0, MainActivity.FILTER_TYPE, "", false, null);
                    } else {
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.You_dont_have_permission_to_chat_with_this_user));
                    }
                } else {
                    ToastUtil.getInstance().showToast(getActivity(), getString(R.string.You_dont_have_permission_to_chat_with_this_user));
                }
            }
        }
    }

    /**
     * Reads the other user's type-2 permission info and looks at "communication_with" under key
     * "4". It returns true when no such rule exists, when all_users is 1, or when the users array
     * contains the logged-in id. Any exception, including a missing users array, returns false.
     */
    private boolean checkTheReciverandSenderPermission(String userID, boolean isOrangeUser) {

        if (permissionTable == null)
            permissionTable = PermissionTable.getInstance(getActivity());

        boolean status = false;
        try {
            JSONObject permissionObject = permissionTable.getThePermissionInfo(userID, 2);
            if (permissionObject != null && userID != null && permissionObject.has("4")) {
                JSONObject jsonObject = permissionObject.optJSONObject("4").optJSONObject("communication_with");
                if (jsonObject != null) {
                    if (jsonObject.optInt("all_users") == 0) {
                        if (jsonObject.optJSONArray("users").length() > 0) {
                            for (int i = 0; i < jsonObject.optJSONArray("users").length(); i++) {
                                // The regex strips one leading and one trailing double quote, so
                                // "\"u1\"" becomes u1 before the comparison.
                                String user = jsonObject.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "");
                                if (user.equals(AppSocket.loginUserID)) {
                                    status = true;
                                    break;
                                }
                            }
                        }

                    }

                    if (!status && jsonObject.optInt("all_users") == 1)
                        status = true;

                } else {
                    status = true;
                }
            } else {
                status = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            status = false;
        }

        return status;
    }

    /**
     * Reads the logged-in user's own communication rules. The target passes if listed in
     * orange_users while all_orange_users is 0, or listed in users while all_users is 0. Blanket
     * grants then apply by type: all_users 1 admits non-orange targets, and all_orange_users 1
     * admits orange ones. For example, all_users 1 and all_orange_users 0 with an unlisted orange
     * target gives false.
     */
    private boolean checkUserPermissions(String userID, boolean isOrangeUser) {
        boolean status = false;
        if (permissionTable == null)
            permissionTable = PermissionTable.getInstance(getActivity());
        try {
            JSONObject permissionObject = permissionTable.getThePermissionInfo(AppSocket.loginUserID, 2);
            if (permissionObject != null && userID != null && permissionObject.has("4")) {
                JSONObject jsonObject = permissionObject.optJSONObject("4").optJSONObject("communication_with");
                if (jsonObject != null) {
                    if (jsonObject.optInt("all_orange_users") == 0) {
                        if (jsonObject.optJSONArray("orange_users").length() > 0) {
                            for (int i = 0; i < jsonObject.optJSONArray("orange_users").length(); i++) {
                                String user = jsonObject.optJSONArray("orange_users").get(i).toString().replaceAll("^\"|\"$", "");
                                if (user.equals(userID)) {
                                    status = true;
                                    break;
                                }
                            }
                        }

                    }

                    if (!status && jsonObject.optInt("all_users") == 0) {
                        if (jsonObject.optJSONArray("users").length() > 0) {
                            for (int i = 0; i < jsonObject.optJSONArray("users").length(); i++) {
                                String user = jsonObject.optJSONArray("users").get(i).toString().replaceAll("^\"|\"$", "");
                                if (user.equals(userID)) {
                                    status = true;
                                    break;
                                }
                            }
                        }

                    }

                    if (!status && jsonObject.optInt("all_users") == 1 && !isOrangeUser)
                        status = true;

                    if (!status && jsonObject.optInt("all_orange_users") == 1 && isOrangeUser) {
                        status = true;
                    }
                } else {
                    status = true;
                }
            } else {
                status = true;
            }
        } catch (Exception e) {
            // An exception leaves status as it was at that moment, so a target matched before the
            // failure stays allowed.
            e.printStackTrace();
        }
        return status;
    }

    @Override
    public void makeAsAdmin(String userId, boolean status) {
        GroupMembersfragment.GROUP_EDIT_ACTION = 8;
        selectedUserId = userId;
        if (status) {
            changedUserRole = 1;
        } else {
            changedUserRole = 2;
        }
        updatingGroupmember();
    }

    /**
     * The progress indicator opens on the calling thread; the network call runs on a new thread so
     * the UI thread is not blocked.
     */
    private void updatingGroupmember() {
        Helper.getInstance().openProgress(getActivity());
        new Thread(interfaceUpdateGroup).start();
    }

    @Override
    public void makeAsModerator(String userId, boolean status) {
        GroupMembersfragment.GROUP_EDIT_ACTION = 8;
        selectedUserId = userId;
        if (status) {
            changedUserRole = 3;
        } else {
            changedUserRole = 2;
        }
        updatingGroupmember();
    }

    // Sends the pending group edit (exit, remove member, change role) to the server
    Runnable interfaceUpdateGroup = new Runnable() {
        // Builds the request from the shared edit fields. Action 7 adds the target as
        // group_members, action 5 overwrites user_id with the target, and action 8 adds user_role
        // and member_id. Any other code returns before a request is made.
        @Override
        public void run() {
            try {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("group_id", groupId);
                jsonObject.put("user_id", AppSocket.loginUserID);
                jsonObject.put("payload", String.valueOf(GroupMembersfragment.GROUP_EDIT_ACTION));
                switch (GroupMembersfragment.GROUP_EDIT_ACTION) {
                    case 7:
                        jsonObject.put("group_members", selectedUserId);
                        break;
                    case 5:
                        jsonObject.put("user_id", selectedUserId);
                        break;
                    case 8:
                        jsonObject.put("user_role", changedUserRole);
                        jsonObject.put("member_id", selectedUserId);
                        break;
                    default:
                        ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Fail_to_perform_action));
                        return;
                }

                ApiHelper api = ApiHelper.getInstance();
                // A blocking server call on this worker thread; the response may be null, and
                // groupUpdatedResponse handles that.
                JSONObject response = api.requestServer(getActivity(), jsonObject, Api.ApiSocketUpdateGroup());
                groupUpdatedResponse(response);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Only failures are reported, on the UI thread: the server's message when a response came
     * back, otherwise a generic failure text. detachProgress runs on the calling thread right
     * after the toast task is posted.
     */
    public void groupUpdatedResponse(JSONObject response) {
        try {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (response == null || !response.getBoolean("success")) {
                            if (response != null) {
                                ToastUtil.getInstance().showToast(getActivity(), response.getString("message"));
                            } else {
                                ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Fail_to_perform_action));
                            }

                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }


                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        Helper.getInstance().detachProgress(getActivity());
    }

    @Override
    public void removeUser(String userId) {
        selectedUserId = userId;
        if (AppSocket.loginUserID.equals(userId)) {
            if (groupMembersAdapter.checkForOtherAdmin(selectedUserId)) {
                // The dialog style follows the app's current theme, dark or light.
                int dialogStyle = Theme.PRESENT_THEME == Theme.DARK_THEME ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), dialogStyle);
                builder.setTitle(getString(R.string.Do_you_want_to_exit_from_this_group));
                builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // The static action code is set before the activity is called, so anything
                        // that reads GROUP_EDIT_ACTION sees 5.
                        GROUP_EDIT_ACTION = 5;
                        ((GroupprofileActivity) (getActivity())).updateGroup(GROUP_EDIT_ACTION);

                    }
                });

                builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });


                builder.show();
            } else {
                ToastUtil.getInstance().showToast(getActivity(), getString(R.string.Please_ensure_group_has_other_admin));
            }

        } else {
            GROUP_EDIT_ACTION = 7;
            updatingGroupmember();
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.closearch) {
            Helper.getInstance().closeKeyBoard(getActivity(), v);
            et_search.getText().clear();
        } else if (id == R.id.iv_addMember) {
            if(GroupprofileActivity.context != null)
                ((GroupprofileActivity) GroupprofileActivity.context).addNewMembers(groupData.getMembers());
        } else if (id == R.id.scrollUp) {
            if (membersList != null && membersList.size() > 0) {
                groupMemebers.scrollToPosition(0);
            }
        }
    }

    @Override
    public void available() {

    }

    @Override
    public void donotdisturb() {

    }

}
