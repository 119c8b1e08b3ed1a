/*
 * Shows a group's activity log as a list grouped by date inside GroupprofileActivity. Logs are
 * fetched from the server on a background thread when the tab becomes visible or when the handler
 * gets message 3. They become ChatMessage rows, with a header row before each new date, and are
 * handed to LogsAdapter on the UI thread. A single live entry arriving as message 1139 is appended
 * through addNewLogMessage. isLoading keeps fetches from overlapping, settheViews records whether
 * the last fetch succeeded, and the handler is published in HandlerHolder.groupLogsHandler while
 * the view exists.
 */
package com.torviro.troopim.activity.profile.fragments;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.FileDeck.Adapter.LogsAdapter;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.profile.GroupprofileActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.PermissionTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.database.WorkspaceTable;
import com.torviro.troopim.dialog.ProgressBarNew;
import com.torviro.troopim.listner.RecyclerScrollListener;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LogsFragments extends Fragment implements View.OnClickListener {


    ImageView iv_addMember, noData;
    RelativeLayout searchView;
    TextView tvNodataText;
    View rootView;
    ImageButton scrollUp;
    RecyclerView logsRecyclerview;
    ProgressBarNew progressBarNew;
    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;
    UsersTable usersTable;
    GroupsTable groupTable;
    WorkspaceTable workspaceTable;
    PermissionTable permissionTable;

    /**
     * The scroll listener fills these from the layout manager; only pastVisiblesItems is read, to
     * decide when to hide scrollUp.
     */
    int totalItemCount = 0;
    int pastVisiblesItems = 0;

    /**
     * The same list object is given to LogsAdapter, so any change appears after a notify call.
     * Rows follow the order built from the server response, with each date header placed before
     * its rows, and closeView marks the last row of each date group.
     */
    List<ChatMessage> logsData = new ArrayList<>();
    JSONObject groupPermissionObject = new JSONObject();
    LogsAdapter logsAdapter;
    LinearLayoutManager logsLayoutManager;
    String groupId;

    /**
     * Bound to the looper of the thread that constructs the fragment. It receives whatever
     * messages other code sends through HandlerHolder.groupLogsHandler.
     */
    Handler uiHanlder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {

                // 1139 carries one new log entry as a ChatMessage. A null payload is ignored, and
                // the entry is only shown once an adapter exists.
                case 1139: {
                    ChatMessage data = (ChatMessage) msg.obj;
                    if (data != null) {
                        addNewLogMessage(data);
                    }
                }
                break;

                // 3 reloads the whole list. The progress bar is shown only while the tab is
                // visible, the current rows are cleared and the adapter is told, and then a fetch
                // starts on a new thread if the device is online and no fetch is running.
                case 3: {
                    if (progressBarNew == null) {
                        progressBarNew = new ProgressBarNew(((GroupprofileActivity) getActivity()).context);
                    }

                    if (progressBarNew != null && !progressBarNew.isShowing() && is_visible) {
                        progressBarNew.show();
                    }

                    if (logsData != null && logsData.size() > 0) {
                        logsData.clear();
                        if (logsAdapter != null) {
                            logsAdapter.notifyDataSetChanged();
                        }
                    }

                    if (Helper.getConnectivityStatus(((GroupprofileActivity) getActivity()).context)) {
                        if (!isLoading) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public void run() {
                                    callLogsData();
                                }
                            };
                            Thread thread = new Thread(runnable);
                            thread.start();
                        }
                    }

                }
                break;
            }
        }
    };
    /**
     * volatile because callLogsData and getTheLogsData set it on a worker thread while the handler
     * reads it on its own thread. The handler's check only skips starting a thread; the
     * synchronized test in callLogsData is what stops a second fetch.
     */
    volatile boolean isLoading = false;
    int count = 0;
    boolean is_visible = false;
    /**
     * True after a response with success set and false after a failed one. setUserVisibleHint
     * fetches again whenever it is false, even if rows exist.
     */
    boolean settheViews = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // setUserVisibleHint may already have inflated rootView; in that case only the handler is
        // registered again here. The table singletons are fetched only while they are still null,
        // for the same reason.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.group_profile_info_layout,
                    container, false);
            sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
            count=0;
            groupId=getArguments().getString("group_id");
            HandlerHolder.groupLogsHandler=uiHanlder;
            if(conversationTable == null) {
                conversationTable = ConversationTable.getInstance(getActivity());
            }
            if(usersTable == null) {
                usersTable = UsersTable.getInstance(getActivity());
            }
            if(groupTable == null) {
                groupTable = GroupsTable.getInstance(getActivity());
            }
            if(permissionTable == null) {
                permissionTable = PermissionTable.getInstance(getActivity());
            }
            if(workspaceTable == null) {
                workspaceTable = WorkspaceTable.getInstance(getActivity());
            }
            initView(); // to initialize the Views
        }

        HandlerHolder.groupLogsHandler=uiHanlder;
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        HandlerHolder.groupLogsHandler=null;
    }

    /**
     * Reuses the shared group_profile_info_layout: the search bar, the add-member button and the
     * empty state are hidden, the RecyclerView with id groupMemebers holds the logs, and the
     * scroll-up button and scroll listener are attached. The layout manager is created only once
     * per fragment.
     */
    private void initView() {
        searchView = rootView.findViewById(R.id.searchView);
        searchView.setVisibility(View.GONE);
        logsRecyclerview = rootView.findViewById(R.id.groupMemebers);
        if(logsLayoutManager == null){
            logsLayoutManager = new LinearLayoutManager(((GroupprofileActivity) getActivity()).context);
        }
        logsRecyclerview.setLayoutManager(logsLayoutManager);
        iv_addMember = rootView.findViewById(R.id.iv_addMember);
        iv_addMember.setVisibility(View.GONE);
        noData = rootView.findViewById(R.id.noData);
        noData.setVisibility(View.GONE);
        tvNodataText = rootView.findViewById(R.id.tvNodataText);
        tvNodataText.setVisibility(View.GONE);
        tvNodataText.setText(AppSocket.context.getString(R.string.No_Data));
        scrollUp = rootView.findViewById(R.id.scrollUp);
        scrollUp.setOnClickListener(this);
        logsRecyclerview.addOnScrollListener(recyclerScrollListener);
    }

    //requests the group logs from the server
    private void callLogsData() {
        try {
            // Testing and setting isLoading inside synchronized(this) lets only one fetch per
            // fragment proceed; a second caller returns without sending a request. The flag is
            // cleared in getTheLogsData or in the catch below.
            synchronized (this) {
                if (isLoading)
                    return;
                isLoading=true;
            }
            JSONObject object = new JSONObject();
            object.put("group_id", groupId);
            // workspace_id and user_id are both filled with the logged-in user's id.
            object.put("workspace_id", AppSocket.loginUserID);
            object.put("user_id",AppSocket. loginUserID);
            // requestServer is called on this worker thread, and its return value goes straight to
            // getTheLogsData, which also starts here before it switches to the UI thread.
            getTheLogsData(ApiHelper.getInstance().requestServer(((GroupprofileActivity) getActivity()).context, object, Api.getGroupLogs()));
        } catch (Exception e) {
            e.printStackTrace();
            isLoading = false;
            if (progressBarNew != null && progressBarNew.isShowing()) {
                progressBarNew.dismiss();
            }
        }
    }

    //inserts a single new log entry, adding a date header when needed
    private void addNewLogMessage(final ChatMessage data) {
        try {
            if (logsAdapter == null) {
                return;
            }
            // The list is reversed so the newest row sits at index 0, which lets the date check
            // and the inserts work at the front. It is reversed back at the end, so the new rows
            // end up at the tail.
            Collections.reverse(logsData);

            String headerTM = TimeHelper.getInstance().getMessagesDatesWith(data.getCreatedAt());

            boolean new_date_added = false;
            // A header is added when the list is empty or when the newest row's date label differs
            // from the new entry's. For example, rows [H(Mon), A] reversed are [A, H]; a Monday
            // entry M matches A's label, so no header is added, giving [M, A, H], and after
            // reversing, [H, A, M].
            if((logsData != null && logsData.size() == 0) || (logsData.size() > 0 && !headerTM.equals(logsData.get(0).getChatTimeHeaderLable()))) {
                ChatMessage headerMsg = new ChatMessage();
                headerMsg.setHeader(true);
                headerMsg.setCreatedAt(headerTM);
                headerMsg.setMessageType(-1);
                headerMsg.setStcky_header(data.getStcky_header());
                headerMsg.setChatTimeHeaderLable(headerTM);
                logsData.add(0, headerMsg);
                logsAdapter.notifyItemInserted(0);
                new_date_added = true;
            }

            ChatMessage messageModel = new ChatMessage();
            if(data.isMine()){
                messageModel.setMine(true);
            }else {
                messageModel.setMine(false);
            }
            messageModel.setHeader(false);
            messageModel.setUsername(data.getUsername());
            // The incoming entry's header label becomes the shown text, with 0 as the second
            // argument, as in getTheLogsData.
            messageModel.setMessage(data.getHeaderLable(),0);
            messageModel.setChatTimeHeaderLable(headerTM);
            messageModel.setCreatedAt(data.getCreatedAt());
            logsData.add(0, messageModel);
            logsAdapter.notifyItemInserted(0);

            // The new entry becomes the last row of its date group, so its closeView is set. With
            // a new header, index 1 is that header; otherwise index 1 is the previous last row,
            // which loses the flag. In the example above, M gets true and A gets false.
            if(new_date_added){
                if(logsData.size() > 0){
                    logsData.get(1).setCloseView(false);
                    logsData.get(0).setCloseView(true);
                }
            }else {
                logsData.get(0).setCloseView(true);
                logsData.get(1).setCloseView(false);

            }
            Collections.reverse(logsData);
            // A full redraw follows because every position shifts again once the list is reversed
            // back.
            logsAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //builds the log list with date headers from the server response and shows it
    private void getTheLogsData(JSONObject response) {
        try {
            // A null response, or one without success true, leaves logsData unchanged and sets
            // settheViews to false, so the next visibility change fetches again.
            if (response != null && response.optBoolean("success")) {
                final List<ChatMessage> loadedData = new ArrayList<>();
                JSONArray membersArray = response.optJSONArray("logs");

                // Holds the previous entry's date label, so a header row is emitted whenever the
                // label changes between two entries in a row.
                String msgTime = "";

                if (membersArray != null && membersArray.length() > 0) {
                    int countValue = 0;
                    for (int position = 0; position < membersArray.length(); position++) {
                        // Each created_at is converted by indiaTimeTolocalTime and then reduced to
                        // a date label. The converted time is stored on the row, and the label
                        // groups the rows. For example, entries on d1, d1 and d2 build [H d1, m1,
                        // m2, H d2, m3].
                        String localTime = Helper.getInstance().indiaTimeTolocalTime(membersArray.optJSONObject(position).optString("created_at"));
                        String headerTM = TimeHelper.getInstance().getMessagesDatesWith(localTime);

                        if(msgTime != null && !msgTime.equals(headerTM)) {
                            ChatMessage headerMsg = new ChatMessage();
                            headerMsg.setHeader(true);
                            headerMsg.setCreatedAt(headerTM);
                            headerMsg.setChatTimeHeaderLable(headerTM);
                            loadedData.add(headerMsg);
                        }

                        ChatMessage messageModel = new ChatMessage();
                        // Entries whose sender_id is the logged-in user are marked as mine, and
                        // You is passed as the name to the text builders; other entries carry
                        // member_name instead.
                        if(membersArray.optJSONObject(position).optString("sender_id").equals(AppSocket.loginUserID)){
                            messageModel.setMine(true);
                        }else {
                            messageModel.setUsername(membersArray.optJSONObject(position).optString("member_name"));
                        }
                        // message type 25 is a group delete notification
                        if(membersArray.optJSONObject(position).optInt("message_type") == 25) {
                            messageModel.setMessage(conversationTable.getGroupDeleteMessage(membersArray.optJSONObject(position).optString("message"), messageModel.isMine() ? "You" : messageModel.getUsername(), messageModel.isMine(), AppSocket.loginUserID), 0);
                        }else {
                            messageModel.setMessage(conversationTable.getGroupNotification(membersArray.optJSONObject(position).optInt("message_type"), (messageModel.isMine() ? "You" : messageModel.getUsername()), membersArray.optJSONObject(position).optString("message"), messageModel.isMine(), AppSocket.loginUserID), 0);
                        }
                        messageModel.setChatTimeHeaderLable(headerTM);
                        messageModel.setCreatedAt(localTime);

                        if(msgTime != null && !msgTime.equals(headerTM)) {
                            if(position >0 && loadedData.size() >0){
                                countValue ++;
                                if(countValue == 1){
                                    loadedData.get(position).setCloseView(true);
                                }
                            }
                        }

                        loadedData.add(messageModel);

                        msgTime = headerTM;
                    }
                }

                ((GroupprofileActivity) getActivity()).groupContext.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        logsData.addAll(loadedData);
                        for (int position = 0; position < logsData.size(); position++) {
                            if(logsData.get(position).isHeader() && position > 0) {
                                logsData.get(position -1).setCloseView(true);
                            }
                        }
                        if (logsData.size() > 0) {
                            logsData.get(logsData.size() -1).setCloseView(true);
                            noData.setVisibility(View.GONE);
                            tvNodataText.setVisibility(View.GONE);
                        } else {
                            noData.setVisibility(View.VISIBLE);
                            tvNodataText.setVisibility(View.VISIBLE);
                        }
                        // The adapter is created on the first load and reused afterwards with a
                        // full refresh, since it holds logsData itself.
                        if (logsAdapter == null) {
                            logsAdapter = new LogsAdapter(((GroupprofileActivity) getActivity()).context, logsData);
                            logsRecyclerview.setAdapter(logsAdapter);
                        } else {
                            logsAdapter.notifyDataSetChanged();
                        }
                    }
                });
                // These run on the worker thread right after the UI block is posted, possibly
                // before that block has run.
                settheViews = true;

            } else {
                settheViews = false;
            }
            isLoading = false;
        } catch (Exception e) {
            e.printStackTrace();
            isLoading = false;
        }
        // The spinner is dismissed after both the success path and the failure path.
        if (progressBarNew != null && progressBarNew.isShowing()) {
            progressBarNew.dismiss();
        }
    }

    //loads data when the tab becomes visible
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            count=0;
            is_visible = true;
            if (rootView == null)
            {
                LayoutInflater inflater = (LayoutInflater) ((GroupprofileActivity) getActivity()).context.getSystemService
                        (Context.LAYOUT_INFLATER_SERVICE);
                rootView = inflater.inflate(R.layout.group_profile_info_layout,
                        null, false);

                HandlerHolder.groupLogsHandler=uiHanlder;

                if(sharedPreferences == null){
                    sharedPreferences = ((GroupprofileActivity)getActivity()).context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                }

                if (groupId == null || groupId.trim().isEmpty()) {
                    groupId=getArguments().getString("group_id");
                }

                HandlerHolder.groupLogsHandler=uiHanlder;

                if(conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(getActivity());
                }
                if(usersTable == null) {
                    usersTable = UsersTable.getInstance(getActivity());
                }
                if(groupTable == null) {
                    groupTable = GroupsTable.getInstance(getActivity());
                }
                if(permissionTable == null) {
                    permissionTable = PermissionTable.getInstance(getActivity());
                }
                if(workspaceTable == null) {
                    workspaceTable = WorkspaceTable.getInstance(getActivity());
                }
                initView(); // to initialize the Views
            }

            //to get logs from the server
            if (logsData  == null || logsData.size() == 0 || !settheViews) {
                if (Helper.getConnectivityStatus(((GroupprofileActivity) getActivity()).context)) {
                    if (progressBarNew == null) {
                        progressBarNew = new ProgressBarNew(((GroupprofileActivity) getActivity()).context);
                    }

                    if (progressBarNew != null && !progressBarNew.isShowing()) {
                        progressBarNew.show();
                    }
                    if (logsData != null && logsData.size() > 0) {
                        logsData.clear();
                    }

                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            callLogsData();
                        }
                    };
                    // Unlike message 3, this path does not check isLoading first; callLogsData's
                    // own guard drops the call if a fetch is already running.
                    Thread thread = new Thread(runnable);
                    thread.start();
                } else {
                    ToastUtil.getInstance().showToast(((GroupprofileActivity) getActivity()).context, getString(R.string.Check_network_connection));
                }
            }
        } else {
            // Hiding the tab only clears is_visible, which stops message 3 from showing the
            // spinner.
            is_visible = false;
        }

    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.scrollUp:
                if (logsData  != null && logsData.size() > 0) {
                    logsRecyclerview.scrollToPosition(0);
                }
                break;


        }
    }

    /**
     * Toggles scrollUp from the layout manager's positions. The button is hidden when dY is at
     * most 0 and the first fully visible row is below 3, and shown whenever the first visible row
     * is past 3, whatever the direction. For example, first visible row 5 shows it, and scrolling
     * back up until row 2 is fully visible hides it. Changes are posted to the button's queue.
     */
    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScrollUp() {
        }

        @Override
        public void onScrollDown() {

        }

        //set scroll up view while scrolling down
        @Override
        public void onScroll(RecyclerView v, int dX, int dY) {

            if (dY <= 0) {
                totalItemCount = logsLayoutManager.getItemCount();
                pastVisiblesItems = logsLayoutManager.findFirstCompletelyVisibleItemPosition();
                if (pastVisiblesItems < 3) {
                    scrollUp.post(new Runnable() {
                        @Override
                        public void run() {
                            if(scrollUp.getVisibility()==View.VISIBLE) {
                                scrollUp.setVisibility(View.GONE);
                            }
                        }
                    });
                }
            }
            int index = logsLayoutManager.findFirstVisibleItemPosition();
            if (index > 3) {
                scrollUp.post(new Runnable() {
                    @Override
                    public void run() {

                        if(scrollUp.getVisibility()!=View.VISIBLE) {
                            scrollUp.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }
    };

}
