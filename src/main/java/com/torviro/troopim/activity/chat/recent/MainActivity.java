package com.torviro.troopim.activity.chat.recent;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.activity.chat.singleChat.AdvancedSearchActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.adapter.ContactsAdapter;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.profile.GroupprofileActivity;
import com.torviro.troopim.database.BaseTable;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.listner.PopUpMenuClickListner;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.model.BurnListModel;
import com.torviro.troopim.service.ServiceRestoreMesssages;
import com.torviro.troopim.service.ServiceSyncContactsOreo;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import io.socket.client.Socket;

/**
 * The home screen: the recent conversations, newest first with their unread counts, and the
 * contacts. While it is open, AppSocket sends its events here (SOCKET_OPENED_ACTIVITY 3) and the
 * other screens tell it of changes to the recent list through HandlerHolder.newmessageUiHandler.
 */
public class MainActivity extends AppBaseCompactActivity implements View.OnClickListener, PopUpMenuClickListner {

    /**
     * The filter type the chat screens are opened with from here.
     */
    public static int FILTER_TYPE = 1146;

    final List<History> recentList = new ArrayList<>();
    final List<Contact> contactList = new ArrayList<>();
    RecentAdapter recentAdapter;
    ContactsAdapter contactsAdapter;
    ConversationTable conversationTable;
    Socket mSocket;
    RecyclerView recentView, contactView;
    TextView noDataView, tabChats, tabContacts;
    EditText searchMessage;
    /** The filters last applied on the advanced search screen (fromDate, toDate and its own state). */
    Bundle searchFilters = new Bundle();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        conversationTable = ConversationTable.getInstance(this);
        initViews();
        // reached from the restore screen: the latest messages are fetched once more, their unread
        // counted, and the app reads its lists (the contacts offered for @mentions) from what was restored
        if (getIntent().getBooleanExtra("is_restored", false)) {
            startService(new Intent(this, ServiceRestoreMesssages.class));
            HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
        }
        handleCallIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleCallIntent(intent);
    }

    /**
     * A call notification or push hands its call here. A one-to-one video call, audio call or
     * screen share (videocall, audiocall, screen_share; the caller in share_user_id) opens its
     * preview as the screens' base rings it (takeCallEvent), answered its call; a conference invite
     * (videoconf, the invite in caller_object) its preview, where it is answered. A call ("call"):
     * an answered call opens the call screen, any other the incoming call preview.
     */
    void handleCallIntent(Intent intent) {
        if (intent == null)
            return;
        try {
            boolean answered = intent.getBooleanExtra("answered", false);
            JSONObject caller = new JSONObject().put("user_id", AppSocket.loginUserID).put("share_user_id", intent.getStringExtra("share_user_id"));
            if (intent.getBooleanExtra("videocall", false)) {
                if (answered) {
                    Navigation.getInstance().videoCallPage(this, caller, false);
                } else {
                    Helper.isAlive = true;
                    Navigation.getInstance().videoPreviewPage(this, caller, false, 0);
                }
            } else if (intent.getBooleanExtra("audiocall", false)) {
                if (answered) {
                    Navigation.getInstance().audioCallPage(this, caller, false);
                } else {
                    Helper.isAudioAlive = true;
                    Navigation.getInstance().audioPreviewPage(this, caller, false, 0);
                }
            } else if (intent.getBooleanExtra("screen_share", false)) {
                if (answered) {
                    Navigation.getInstance().screenSharingPage(this, caller, false);
                } else {
                    Helper.isScreen = true;
                    Navigation.getInstance().screenSharing(this, caller, false, 0);
                }
            } else if (intent.getBooleanExtra("videoconf", false)) {
                Helper.isAlive = true;
                Navigation.getInstance().videoPreviewPage(this, caller.put("conf", true).put("caller_object", intent.getStringExtra("caller_object")), false, 0);
            }
            if (!intent.getBooleanExtra("call", false))
                return;
            JSONObject call = new JSONObject();
            call.put("call_id", intent.getStringExtra("call_id"));
            call.put("call_type", intent.getIntExtra("call_type", 0));
            call.put("initiator_id", intent.getStringExtra("initiator_id"));
            call.put("participants", new JSONObject(intent.getStringExtra("participants")));
            call.put("join_call", intent.getIntExtra("join_call", 0));
            if (answered)
                Navigation.getInstance().callingPageservice(this, call, false);
            else
                Navigation.getInstance().callingPreivewservice(this, call, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void initViews() {
        recentView = findViewById(R.id.recentList);
        contactView = findViewById(R.id.contactList);
        noDataView = findViewById(R.id.noDataView);
        tabChats = findViewById(R.id.tabChats);
        tabContacts = findViewById(R.id.tabContacts);
        searchMessage = findViewById(R.id.searchMessage);
        searchMessage.setOnEditorActionListener((v, actionId, event) -> {
            searchMessages(v.getText().toString().trim());
            return true;
        });
        searchFilters.putString("fromDate", "");
        searchFilters.putString("toDate", "");
        findViewById(R.id.advancedSearch).setOnClickListener(v -> startActivityForResult(new Intent(this, AdvancedSearchActivity.class)
                .putExtras(searchFilters).putExtra("searchKey", searchMessage.getText().toString().trim()), Values.MyActionsRequestCode.ADVANCED_SEARCH));
        findViewById(R.id.options).setOnClickListener(v -> Helper.getInstance().showPopMenu(this, v, false, 0, UsersTable.getInstance(this).isOrangeMember(AppSocket.loginUserID)));
        tabChats.setOnClickListener(this);
        tabContacts.setOnClickListener(this);
        recentView.setLayoutManager(new LinearLayoutManager(this));
        recentAdapter = new RecentAdapter(this, recentList);
        recentView.setAdapter(recentAdapter);
        contactView.setLayoutManager(new LinearLayoutManager(this));
        contactsAdapter = new ContactsAdapter(contactList, false, false, false);
        contactView.setAdapter(contactsAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSocket.SOCKET_OPENED_ACTIVITY = 3;
        HandlerHolder.newmessageUiHandler = uiHandler;
        HandlerHolder.mainActivityUiHandler = uiHandler;
        connectToSocket();
        loadRecentList();
        loadContacts();
    }

    @Override
    public void onPause() {
        // away from home, messages are notified again
        AppSocket.SOCKET_OPENED_ACTIVITY = 0;
        HandlerHolder.mainActivityUiHandler = null;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (HandlerHolder.newmessageUiHandler == uiHandler)
            HandlerHolder.newmessageUiHandler = null;
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the advanced search screen's filters applied: the text is searched again between their dates
        if (requestCode == Values.MyActionsRequestCode.ADVANCED_SEARCH && resultCode == RESULT_OK && data != null && data.getBooleanExtra("apply", false)) {
            searchFilters = data.getExtras();
            searchMessages(searchMessage.getText().toString().trim());
        }
    }

    void loadRecentList() {
        // while a search is shown, its results stay in the list
        if (!searchMessage.getText().toString().trim().isEmpty())
            return;
        recentList.clear();
        recentList.addAll(conversationTable.getRecentList(0, false, FILTER_TYPE, AppSocket.loginUserID, AppSocket.havingCondition));
        recentAdapter.notifyDataSetChanged();
        if (recentView.getVisibility() == View.VISIBLE)
            showNodataView(recentList.isEmpty() ? 1 : 0, getString(R.string.No_Data));
    }

    /**
     * The messages holding this text, as the server finds them, are listed in place of the recent
     * conversations; a tap opens the conversation with the text highlighted. No text: the recent list.
     */
    void searchMessages(String text) {
        if (text.isEmpty()) {
            loadRecentList();
            return;
        }
        recentList.clear();
        try {
            JSONObject args = new JSONObject();
            args.put("user_id", AppSocket.loginUserID);
            args.put("search_text", text);
            args.put("custom_from_date", searchFilters.getString("fromDate", ""));
            args.put("custom_to_date", searchFilters.getString("toDate", ""));
            JSONObject result = ApiHelper.getInstance().requestServer(this, args, Api.ApiSearchText());
            JSONArray data = result == null || result.optJSONArray("data") == null ? new JSONArray() : result.optJSONArray("data");
            for (int i = 0; i < data.length(); i++) {
                JSONObject m = data.getJSONObject(i);
                int entityType = m.optInt("is_group") == 1 ? 2 : 1;
                String entityId = entityType == 1 && m.optString("receiver_id").equals(AppSocket.loginUserID) ? m.optString("sender_id") : m.optString("receiver_id");
                History history = new History();
                history.setEntityType(entityType);
                history.setEntityId(entityId);
                history.setEntityName(conversationTable.getTheUserName(entityId, entityType));
                history.setMessageId(m.optString("message_id"));
                history.setMessageType(m.optInt("message_type"));
                history.setMessage(m.optString("message"), m.optInt("message_type"));
                history.setCreatedAt(m.optString("created_at"));
                history.setSearchResult(true);
                history.setSearchString(text);
                recentList.add(history);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        recentAdapter.notifyDataSetChanged();
        showNodataView(recentList.isEmpty() ? 1 : 0, getString(R.string.No_Data));
    }

    void loadContacts() {
        contactList.clear();
        contactList.addAll(UsersTable.getInstance(this).getContacts());
        contactsAdapter.notifyDataSetChanged();
    }

    /**
     * Code 1 shows the no-data view with this text; code 0 hides it.
     */
    public void showNodataView(int code, String text) {
        noDataView.setVisibility(code == 1 ? View.VISIBLE : View.GONE);
        noDataView.setText(text);
    }

    @Override
    public void onClick(View v) {
        boolean chats = v.getId() == R.id.tabChats;
        recentView.setVisibility(chats ? View.VISIBLE : View.GONE);
        contactView.setVisibility(chats ? View.GONE : View.VISIBLE);
        showNodataView((chats ? recentList.isEmpty() : contactList.isEmpty()) ? 1 : 0, getString(R.string.No_Data));
    }

    /**
     * The home menu (R.menu.menu_main, shown by Helper.showPopMenu): each entry opens its screen.
     * Settings opens as from home, so its File Deck tab opens File Deck.
     */
    @Override
    public void onOptionSelect(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.addUsers:
                Navigation.getInstance().addNewUser(this, true, 0);
                break;
            case R.id.actionNewGroup:
                Navigation.getInstance().createGroup(this);
                break;
            case R.id.action_global:
                Navigation.getInstance().openGlobal(this);
                break;
            case R.id.action_settings:
                Navigation.getInstance().openSettingPage(this, true);
                break;
            case R.id.action_profile:
                Navigation.getInstance().selfProfile(this, AppSocket.loginUserID, false, 0, false);
                break;
            case R.id.action_writeUs:
                Navigation.getInstance().feedback(this);
                break;
            case R.id.action_logout:
                ((AppSocket) getApplication()).socketDestroy();
                Navigation.getInstance().login(this);
                finish();
                break;
        }
    }

    public void connectToSocket() {
        try {
            mSocket = ((AppSocket) getApplication()).getSocket(AppSocket.loginUserID, 3, socketHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A message came while home is open: it is stored and acknowledged as delivered, and its
     * conversation rises to the top of the list with its unread count. It is notified as the sync
     * notifies, which posts nothing while home is in front (SOCKET_OPENED_ACTIVITY 3) but does once
     * the user has left it.
     */
    void socketOnMessageReceived(JSONObject object) {
        long localId = ChatActivity.storeReceivedMessage(this, object);
        if (localId > 0)
            NotificationHelper.getInstance().sendNotification(this, false, false, false);
        String msgId = object.optString("message_id");
        if (localId > 0 && object.optInt("message_type") != 27 && !msgId.isEmpty() && !msgId.equals("0")) {
            try {
                JSONObject args = new JSONObject();
                args.put("message_id", msgId);
                args.put("receiver_id", AppSocket.loginUserID);
                if (mSocket != null && mSocket.connected())
                    mSocket.emit("message_delivered", args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A private chat's events, taken as the group profile takes them: another user's request (200001)
     * is pending (2) in the burn list and notified, and ends unanswered 30 s on (its reminder alarm);
     * an answer to either side's request (200002) with permission 1 runs it (1), kept in
     * burnout_users_array with its end alarm "time" minutes after start_time. A refusal (0) and an
     * end (200003) drop it as AppSocket drops it: its texts burn and its alarms go.
     */
    public static void takePrivateChat(Context context, int code, JSONObject data) throws Exception {
        String other = data.optString("user_id").equals(AppSocket.loginUserID) ? data.optString("entity_id") : data.optString("user_id");
        int status = code == 200001 ? 2 : code == 200002 ? data.optInt("permission") : 0;
        if (status == 0) {
            ((AppSocket) context.getApplicationContext()).updateTheBURNlistModel(other, false, 0, AppSocket.loginUserID);
            return;
        }
        BurnListModel burn = null;
        for (BurnListModel entry : AppSocket.activeBurnOutUsersList)
            if (other.equals(entry.getEntityId())) burn = entry;
        if (burn == null) {
            burn = new BurnListModel();
            burn.setEntityId(other);
            burn.setEntityType(1);
            burn.setUserId(AppSocket.loginUserID);
            burn.setUserActive(true);
            AppSocket.activeBurnOutUsersList.add(burn);
        }
        burn.setStatus(status);
        if (status == 2) {
            NotificationHelper.getInstance().pushPrivateChatNotification(context, other, 1, 0);
            GroupprofileActivity.setRemaindercountDownTimer(context, other, 1, AppSocket.loginUserID, false);
            return;
        }
        GroupprofileActivity.setTheAlaramManager(context, data.optString("start_time"), data.optString("time"), other, AppSocket.loginUserID);
    }

    /**
     * A new group (13) is stored through the recent list's handler (67), as the other screens hand
     * it on; a changed group (14) is stored as the app stores it with no screen open. A new user
     * (16) comes with the next contact sync; a logout from the server (19) ends the session. Home
     * and the chat take them so.
     */
    public static void takeGroupOrSessionEvent(Activity screen, Message msg) throws Exception {
        AppSocket app = (AppSocket) screen.getApplication();
        switch (msg.what) {
            case 13:
                if (HandlerHolder.newmessageUiHandler != null)
                    HandlerHolder.newmessageUiHandler.obtainMessage(67, msg.obj.toString()).sendToTarget();
                break;
            case 14:
                app.groupUpdated((JSONObject) msg.obj);
                break;
            case 16:
                ServiceSyncContactsOreo.enqueueWork(screen, new Intent());
                break;
            case 19:
                app.socketDestroy();
                app.clearDataFromApp(screen);
                Navigation.getInstance().login(screen);
                screen.finish();
                break;
        }
    }

    /**
     * The socket events AppSocket hands to this screen: messages received (8), sent (9), delivered
     * (10), read (11), deleted (100006), recalled (100009), sent while offline (18), marked
     * favourite on another device (111) and a private chat's request, answer and end (200001-200003,
     * takePrivateChat). Each changes the recent list. A new or changed group, a new user and a
     * logout from the server (13, 14, 16, 19) go to takeGroupOrSessionEvent. The active devices
     * (27) go on to the settings' activity screen; the calls to base's takeCallEvent.
     */
    public Handler socketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 8: {
                        JSONArray messages = (JSONArray) msg.obj;
                        for (int i = 0; i < messages.length(); i++)
                            socketOnMessageReceived(messages.getJSONObject(i));
                        break;
                    }
                    case 9: {
                        JSONArray messages = (JSONArray) msg.obj;
                        for (int i = 0; i < messages.length(); i++)
                            conversationTable.updateMessageSent(messages.getJSONObject(i));
                        break;
                    }
                    case 10:
                        conversationTable.updateSeenStatus(((JSONObject) msg.obj).optString("message_id"), 0);
                        break;
                    case 100006:
                    case 100009:
                        ChatActivity.deleteMessageIdsFromDB(MainActivity.this, (JSONObject) msg.obj, msg.what == 100006 ? 0 : 2);
                        // a text taken back is no longer read in its notification
                        NotificationHelper.getInstance().sendNotifications(MainActivity.this, false, true);
                        break;
                    case 18:
                        conversationTable.updateMessageSent((JSONObject) msg.obj);
                        break;
                    case 111:
                        BaseActivity.storeFavourite(MainActivity.this, (JSONObject) msg.obj);
                        loadContacts();
                        break;
                    case 13:
                    case 14:
                    case 16:
                    case 19:
                        takeGroupOrSessionEvent(MainActivity.this, msg);
                        return;
                    case 27: // the active devices, for the settings' activity screen (6) when it is open
                        if (AppSocket.SOCKET_OPENED_ACTIVITY == 6 && HandlerHolder.activtyHandler != null)
                            HandlerHolder.activtyHandler.obtainMessage(14, msg.obj).sendToTarget();
                        return;
                    case 200001:
                    case 200002:
                    case 200003:
                        takePrivateChat(MainActivity.this, msg.what, (JSONObject) msg.obj);
                        break;
                    case 600001:
                    case 96:
                    case 97:
                    case 98:
                    case 100:
                    case 101:
                    case 102:
                    case 103:
                    case 92:
                    case 94:
                        takeCallEvent(msg);
                        return;
                }
                loadRecentList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Every change another screen or service tells the home screen of (a message written, read,
     * edited or deleted, a name, picture or status changed) is shown by reading the list again. A
     * group created by another user (67) is stored first; after a contact sync (8), which tells home
     * in place of the app, home shows the contacts and the app reads its lists again (the contacts
     * offered for @mentions). A private chat's or a location tracking's alarm (1114, 1115, 1134,
     * 1135, AlarmReceiver) ends it as the background service ends it. The network back (3)
     * connects the socket again.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                if (msg.what == 67) // the event carries the group as the creation's answer carries it (group_data)
                    BaseTable.getInstance(MainActivity.this).createNewGroup(new JSONObject().put("success", true).put("group_data", new JSONObject((String) msg.obj)));
                if (msg.what == 1114 || msg.what == 1115 || msg.what == 1134 || msg.what == 1135)
                    SocketService.endByAlarm((AppSocket) getApplication(), msg.what, (Alarm) msg.obj);
                if (msg.what == 3) // the network is back (NetworkListnerReceiver): the socket connects again
                    connectToSocket();
                if (msg.what == 8) {
                    loadContacts();
                    if (HandlerHolder.applicationHandler != null)
                        HandlerHolder.applicationHandler.obtainMessage(1).sendToTarget();
                }
                loadRecentList();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
