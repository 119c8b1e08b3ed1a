/*
 * Shows the text chat that runs alongside a group call, lets the user post messages into it, and
 * offers buttons that drive the call itself. Messages are kept in the static JSON array
 * AppSocket.cattleCallConversationArray. getTheList reads that array once on a background thread
 * into messageList. Newest is at index 0, drawn at the bottom of a reversed RecyclerView. From
 * then on, sends, server echoes, delivery and read updates change both the list and the array so
 * the two stay alike. Status updates arrive as Handler messages on uiHandler, which onCreate
 * publishes through HandlerHolder, and call buttons forward numeric codes to
 * HandlerHolder.videoConferenceHandler. Call details are copied from static fields of
 * CattleCallService, so getBundleData has to run before initViews reads them.
 */
package com.torviro.troopim.activity.chat.singleChat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.ChatAdapter;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.chat.singleChat.model.SharedLocationObject;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One onClick handles every button; it dispatches on the view id, so each clickable view must be
 * registered with this listener in initViews.
 */
public class CattleCallConversationActivity extends AppBaseCompactActivity implements View.OnClickListener {

    ImageView ivBack;
    ImageButton sendMessage;
    EditText newMesg;
    TextView tvGroupName,tvCountofPartcipants,tvConferenceConf,tvParticipentVideo,tvConferenceVideo,tvConferenceAudio,tvConferenceEndCall;
    RecyclerView rcvConversationList;
    ChatAdapter chatAdapter;
    ConversationTable conversationTable;
    UsersTable usersTable;
    /**
     * Backing list shared with chatAdapter. Index 0 holds the newest item, which the reversed
     * LinearLayoutManager draws at the bottom. Live messages are always inserted at 0. Date header
     * items, with message type -1, are mixed in between days.
     */
    List<ChatMessage> messageList = new ArrayList<>();
    LinearLayoutManager layoutManager;
    SharedPreferences sharedPreferences;
    Socket mSocket;
    /**
     * Set by getTheList to the id of the highest-index entry with a non-null id, which is the
     * oldest loaded message.
     */
    String last_message_id;
    /**
     * Date label of the last message passed through addNewMessage. It is null until the first one,
     * so the first live message of a session never gets a date header.
     */
    String preDate;
    String group_id,groupName,userName,call_id;
    int line_count = 0;
    RelativeLayout newMesgHolder,messageHolder,rlConfView;
    int partcipantsCount = 0;
    /**
     * Participant map keyed by user id, whose values carry flags such as is_lead, is_host,
     * audio_muted and video_muted. It starts empty so the participant count shows 0 if
     * getBundleData copies nothing; getBundleData may also replace it with null, which callers
     * check for.
     */
    JSONObject partcipantObject=new JSONObject(),callerObject=new JSONObject();
    ProgressBar loadinProgressBar;
    /**
     * True from onCreate or onResume until onPause or onStop. addToListView sends read receipts
     * for incoming messages only while it is true.
     */
    boolean isVisible = false;

    /**
     * Handed to ChatAdapter; messages sent to it get only the default Handler handling.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
    /**
     * Built while the activity is constructed on the main thread, so handleMessage runs there and
     * may touch views and messageList directly. Other components reach it through
     * HandlerHolder.cattleCallConvesationhandelr and pick an action with msg.what, passing a
     * JSONObject in msg.obj for every case except 1.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Code 1 closes the chat screen without touching the list.
                case 1:
                    finish();
                    break;
                case 11: {
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    updateMessageAsRead(jsonObject);
                }
                break;
                case 10: {
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    updateMessageAsDelivered(jsonObject);
                }
                break;
                case 9: {
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    updateMessageAsSent(jsonObject);
                }
                break;
                case 8: {
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    updateMessageAsReceive(jsonObject);
                }
                break;

                // Code 705 passes 1, which updateTheParticpantObject applies to the video_muted
                // flag.
                case 705:
                {
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    updateTheParticpantObject(jsonObject,1);
                }
                break;

                // Code 706 passes 0, which updateTheParticpantObject applies to the audio_muted
                // flag.
                case 706:
                {
                    JSONObject jsonObject = (JSONObject)msg.obj;
                    updateTheParticpantObject(jsonObject,0);
                }
                break;
            }
        }
    };

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        // Opened here if not yet set, using the same preferences file as onCreate, so the theme
        // flags below can be read.
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        // On API 29 and later the screen follows the system light or dark mode only when no theme
        // was picked or the default theme is on. For example, theme_selected true with
        // theme_default false skips the recreate entirely.
        if (Build.VERSION.SDK_INT >= 29) {
            boolean app_theme = sharedPreferences.getBoolean("theme_selected", false);
            boolean app_default_theme = sharedPreferences.getBoolean("theme_default", false);

            if (!app_theme || app_default_theme) {
                // normal UI type in light (17) or dark (33) night mode
                switch (configuration.uiMode) {
                    // Any other uiMode value, such as a non-normal UI type, leaves the activity as
                    // it is.
                    case 17:
                        recreate();
                        break;
                    case 33:
                        recreate();
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cattlecallconversation_layout);
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        conversationTable = ConversationTable.getInstance(CattleCallConversationActivity.this);
        usersTable = UsersTable.getInstance(CattleCallConversationActivity.this);
        // Reuses the app-wide socket held by the Application subclass and starts connecting if it
        // is down; sending and read receipts later check connected() again before emitting.
        AppSocket application = ((AppSocket) getApplication());
        if (application != null) {
            mSocket = application.getSocketOn();
            if (mSocket != null && !mSocket.connected()) {
                mSocket.connect();
            }
        }
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                checkAndUpdateTheReadAndDeliveredList();
            }
        });
        thread.start();
        // Marks this screen as the open socket activity with value 12. onResume and onRestart set
        // it again, and onPause and onStop reset it to 0.
        AppSocket.SOCKET_OPENED_ACTIVITY = 12;
        isVisible = true;
        // Publishes uiHandler so status updates for this chat are delivered here; onDestroy
        // withdraws it.
        HandlerHolder.cattleCallConvesationhandelr = uiHandler;
        // getBundleData fills groupName, group_id and partcipantObject, which initViews reads for
        // the title, participant count and host check, so this order must be kept.
        getBundleData();
        initViews();

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // The notification tag is the group id plus "_2", e.g. group "42" gives "42_2". Helper
            // uses it together with the group id to update that chat's notifications.
            String tag = group_id + "_2";
            Helper.getInstance().checkAndUpdateTheNotifications(getApplicationContext(), group_id, tag);

        } else {
            NotificationHelper.getInstance().sendNotification(this, true, true, false);
        }
        AppSocket.SOCKET_OPENED_ACTIVITY = 12;
        // Resuming marks any incoming unread messages as read with one group-wide receipt.
        checkAndSendTheUnreReadMessages();
        isVisible = true;

    }

    /**
     * Counts messages in the shared array that were sent by someone else and still have is_read 0.
     * If there is at least one, it sends a single group-wide receipt with a null message id
     * instead of one per message. For example, three unread messages from others produce one emit,
     * and emitReadMessage then marks all three read locally.
     */
    private void checkAndSendTheUnreReadMessages()
    {
        if(AppSocket.cattleCallConversationArray!=null && AppSocket.cattleCallConversationArray.length()>0)
        {
            int messageCound = 0;
            for (int i = 0; i < AppSocket.cattleCallConversationArray.length(); i++) {
                if(!(AppSocket.cattleCallConversationArray.optJSONObject(i).optString("sender_id").equals(AppSocket.loginUserID)) && AppSocket.cattleCallConversationArray.optJSONObject(i).optInt("is_read")==0)
                {
                    messageCound = messageCound+1;
                }
            }
            if(messageCound>0)
            {
                emitReadMessage(null,AppSocket.loginUserID);
            }
        }
    }
    @Override
    protected void onRestart() {
        AppSocket.SOCKET_OPENED_ACTIVITY = 12;
        super.onRestart();
    }

    @Override
    protected void onPause() {
        // Cleared before super so the screen stops counting as open as soon as it starts pausing.
        AppSocket.SOCKET_OPENED_ACTIVITY = 0;
        super.onPause();
        isVisible = false;

    }

    @Override
    protected void onStop() {
        super.onStop();
        AppSocket.SOCKET_OPENED_ACTIVITY = 0;
        isVisible=false;
    }

    @Override
    protected void onDestroy() {
        // The holder is cleared only if it still points at this instance's handler. A newer
        // instance that registered its own handler keeps it.
        if (HandlerHolder.cattleCallConvesationhandelr == uiHandler) {
            HandlerHolder.cattleCallConvesationhandelr = null;
        }
        // Drops queued status messages so none is handled after the views are gone.
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    private void getBundleData() {
        // The presence of any extra is only a gate. The values themselves come from
        // CattleCallService's static fields. Without extras, groupName and group_id stay null and
        // partcipantObject stays the empty object.
        if (getIntent().getExtras() != null) {
            groupName = CattleCallService.agenda;
            group_id = CattleCallService.group_id;
            partcipantObject = CattleCallService.participentObject;
            callerObject = CattleCallService.callerObject;
            // The user's own name is looked up once here and later sent as member_name with every
            // outgoing message.
            userName = usersTable.gettheUserName(AppSocket.loginUserID);
            call_id = CattleCallService.callerid;

        }
    }

    /**
     * Binds views, fills the header bar from the call data, starts the history load, wires the
     * input box and all buttons, and sets the mute icons. It must run after getBundleData.
     */
    private void initViews() {
        ivBack = (ImageView) findViewById(R.id.ivBack);
        sendMessage = (ImageButton) findViewById(R.id.sendMessage);
        tvGroupName = (TextView) findViewById(R.id.tvGroupName);
        tvCountofPartcipants=(TextView) findViewById(R.id.tvCountofPartcipants);
        tvConferenceConf = (TextView) findViewById(R.id.tvConferenceConf);
        tvParticipentVideo = (TextView) findViewById(R.id.tvParticipentVideo);
        tvConferenceVideo = (TextView) findViewById(R.id.tvConferenceVideo);
        tvConferenceAudio = (TextView) findViewById(R.id.tvConferenceAudio);
        tvConferenceEndCall = (TextView) findViewById(R.id.tvConferenceEndCall);
        newMesg = (EditText) findViewById(R.id.newMesg);
        newMesgHolder = (RelativeLayout) findViewById(R.id.newMesgHolder);
        messageHolder = (RelativeLayout) findViewById(R.id.messageHolder);
        loadinProgressBar = (ProgressBar) findViewById(R.id.loadinProgressBar);

        rlConfView = (RelativeLayout) findViewById(R.id.rlConfView);

        // Theme.PRESENT_THEME value 2 selects the alternate chat background drawable; any other
        // value uses the standard one.
        rlConfView.setBackground(ContextCompat.getDrawable(CattleCallConversationActivity.this, Theme.PRESENT_THEME == 2 ?
                R.drawable.messenger_background_new : R.drawable.messenger_background));
        rcvConversationList = (RecyclerView) findViewById(R.id.rcvConversationList);
        // JSONObject has no size here, so participants are counted by walking its keys. Three keys
        // give a leading space, the number 3, and the lowercased Participants string.
        int count = 0;
        if(partcipantObject!=null) {
            for (Iterator<String> keys = partcipantObject.keys(); keys.hasNext();) {
                keys.next();
                count = count+1;
            }
        }
        tvCountofPartcipants.setText(" "+count+" "+getString(R.string.Participants).toLowerCase());
        tvGroupName.setText(groupName);
        boolean isHost = false;

        // The user is treated as host when its own entry has is_lead or is_host equal to 1.
        // Without an entry for the user, isHost stays false and the button reads Leave Call.
        if (partcipantObject!= null && partcipantObject.has(AppSocket.loginUserID)) {
            if (partcipantObject.optJSONObject(AppSocket.loginUserID).optInt("is_lead") == 1 ||
                    partcipantObject.optJSONObject(AppSocket.loginUserID).optInt("is_host") == 1) {

                isHost = true;
            }
            else
            {
                isHost= false;
            }
        }

        if (isHost) {

            tvConferenceEndCall.setText(getString(R.string.End_Call));
        } else
        {

            tvConferenceEndCall.setText(getString(R.string.Leave_Call));
        }

        // History is parsed off the main thread because it may decrypt messages and query the
        // database. getTheList posts its result back to the main thread itself.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                getTheList(AppSocket.cattleCallConversationArray, AppSocket.loginUserID);
            }
        });
        thread.start();

        newMesg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The send button is shown only when the text has a non-whitespace character, so a
                // box of spaces cannot be sent from here.
                if(s.toString()!=null && s.toString().trim().length()>0)
                {
                    sendMessage.setVisibility(View.VISIBLE);
                }
                else{
                    sendMessage.setVisibility(View.GONE);
                }
                // The current line count of the input decides the height of the input area on each
                // keystroke.
                line_count = newMesg.getLineCount();
                setTheMessageBoxSize(line_count);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // The third argument turns on reverse layout, so adapter position 0, the newest message,
        // is drawn at the bottom.
        layoutManager = new LinearLayoutManager(CattleCallConversationActivity.this, RecyclerView.VERTICAL, true);
        rcvConversationList.setLayoutManager(layoutManager);

        // Guards against replacing an adapter that getTheList's posted block may already have
        // created.
        if (chatAdapter == null) {
            chatAdapter = new ChatAdapter(CattleCallConversationActivity.this, messageList, handler, "", 2);
        }
        chatAdapter.isMessageLongClick(true);
        rcvConversationList.setAdapter(chatAdapter);
        loadinProgressBar.setVisibility(View.GONE);
        ivBack.setOnClickListener(this);
        sendMessage.setOnClickListener(this);
        tvConferenceConf.setOnClickListener(this);
        tvCountofPartcipants.setOnClickListener(this);
        tvParticipentVideo.setOnClickListener(this);
        tvConferenceVideo.setOnClickListener(this);
        tvConferenceAudio.setOnClickListener(this);
        tvConferenceEndCall.setOnClickListener(this);

        // Sets the initial mute icons from the participant flags copied in getBundleData.
        setTheVideoAudioMuteUnMuteViews();


    }

    /**
     * Refreshes the two mute buttons from the user's own participant entry. It is wrapped in
     * runOnUiThread so any thread may call it. tvConferenceAudio's top icon follows audio_muted
     * and tvConferenceVideo's follows video_muted. A flag of 0, or a missing flag since optInt
     * defaults to 0, picks the unmute icon, and any other value picks the mute icon. Nothing
     * changes when the user has no entry.
     */
    private  void setTheVideoAudioMuteUnMuteViews()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                if(partcipantObject!=null && partcipantObject.optJSONObject(AppSocket.loginUserID)!=null) {
                    Drawable topIcon = partcipantObject.optJSONObject(AppSocket.loginUserID).optInt("audio_muted")==0 ?
                            getResources().getDrawable(R.drawable.ic_conference_video_unmute) :getResources().getDrawable(R.drawable.ic_conference_video_mute);
                    tvConferenceAudio.setCompoundDrawablesWithIntrinsicBounds(null,topIcon,null,null) ;
                    Drawable topIcon1 = partcipantObject.optJSONObject(AppSocket.loginUserID).optInt("video_muted")==0 ?
                            getResources().getDrawable(R.drawable.ic_conference_audio_unmute) :getResources().getDrawable(R.drawable.ic_conference_audio_mute);
                    tvConferenceVideo.setCompoundDrawablesWithIntrinsicBounds(null,topIcon1,null,null) ;
                }

            }
        });
    }

    /**
     * Picks the heights of the input box holder and its container from the line count. More than
     * two lines use groupProfilePic for both. Exactly two lines use galleryDocLinkItemheight for
     * both. Zero or one line uses chatReplyAttchmentSize for the box and
     * profileUserDetailsItemSize for the container. A failure, such as layout params of another
     * type, is only printed.
     */
    private void setTheMessageBoxSize(int lines) {
        try {
            if (lines > 2) {
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) newMesgHolder.getLayoutParams();
                layoutParams1.height = getResources().getDimensionPixelSize(R.dimen.groupProfilePic);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) messageHolder.getLayoutParams();
                layoutParams2.height = getResources().getDimensionPixelSize(R.dimen.groupProfilePic);
                newMesgHolder.setLayoutParams(layoutParams1);
                messageHolder.setLayoutParams(layoutParams2);
            } else if (lines > 1) {
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) newMesgHolder.getLayoutParams();
                layoutParams1.height = getResources().getDimensionPixelSize(R.dimen.galleryDocLinkItemheight);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) messageHolder.getLayoutParams();
                layoutParams2.height = getResources().getDimensionPixelSize(R.dimen.galleryDocLinkItemheight);
                newMesgHolder.setLayoutParams(layoutParams1);
                messageHolder.setLayoutParams(layoutParams2);
            } else {
                RelativeLayout.LayoutParams layoutParams1 = (RelativeLayout.LayoutParams) newMesgHolder.getLayoutParams();
                layoutParams1.height = getResources().getDimensionPixelSize(R.dimen.chatReplyAttchmentSize);
                RelativeLayout.LayoutParams layoutParams2 = (RelativeLayout.LayoutParams) messageHolder.getLayoutParams();
                layoutParams2.height = getResources().getDimensionPixelSize(R.dimen.profileUserDetailsItemSize);
                newMesgHolder.setLayoutParams(layoutParams1);
                messageHolder.setLayoutParams(layoutParams2);
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Turns the raw message array into ChatMessage rows, including date headers, group notice
     * rows, decrypted text, replies, contact and location extras. It then runs a grouping pass
     * that hides repeated sender names and records last_message_id. Finally it posts the rows to
     * the main thread, where they are appended to messageList. Any exception while parsing stops
     * the loop, but rows already built are still shown.
     */
    private void getTheList(JSONArray messageArray, String current_userID) {
        String header =null;
        List<ChatMessage> chatMessageList = new ArrayList<>();
        try {
            // When rows are already shown, the date header check starts from the label of the
            // highest-index entry, the oldest one on screen.
            if(messageList!=null && messageList.size()>0) {
                header = messageList.get(messageList.size() - 1).getChatTimeHeaderLable();
            }
            // sendTextMessage appends new messages to the end of the shared array, so walking it
            // backwards yields newest first. That matches messageList, where index 0 is newest.
            for (int i=messageArray.length()-1;i>=0;i--){
                JSONObject jsonObject = messageArray.optJSONObject(i);
                // The server time in created_at is converted to local time before the day label is
                // derived. The header checks below compare these labels.
                String date = TimeHelper.getInstance().getMessagesDate(Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("created_at")));
                ChatMessage chatMessage = new ChatMessage();
                // a date header labelled with the previous date is added when the date changes
                if (header != null && !header.equals(date)) {
                    ChatMessage chatMessage1 = new ChatMessage();
                    chatMessage1.setHeader(true);
                    chatMessage1.setEntityType(2);
                    chatMessage1.setChatTimeHeaderLable(header);
                    chatMessage1.setMessageType(-1);
                    chatMessage1.setStcky_header(date);
                    chatMessage1.setCreatedAt(Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("created_at")));
                    chatMessageList.add(chatMessage1);
                }
                // Each row keeps its own day label as the sticky header, and header rows carry the
                // older day's label in the same field.
                chatMessage.setStcky_header(date);
                chatMessage.setMsgId(jsonObject.optString("message_id"));
                chatMessage.setMessageType(jsonObject.optInt("message_type"));
                chatMessage.setIsSync(1);

                String sender_id = jsonObject.optString("sender_id");
                String recieverId = jsonObject.optString("receiver_id");
                int isGroup = jsonObject.optInt("is_group");
                int isReply = jsonObject.optInt("is_reply");
                // Compared case-insensitively after trimming, so "AB12 " and "ab12" count as the
                // same user.
                if (sender_id.trim().toLowerCase().equals(AppSocket.loginUserID.trim().toLowerCase())) {
                    chatMessage.setMine(true);
                    chatMessage.setSenderName("Myself");
                } else if (jsonObject.optInt("is_group") == 0) {
                    Contact profile = conversationTable.getProfile(jsonObject.optString("sender_id"));
                    if (profile != null && profile.getName() != null) {
                        chatMessage.setSenderName(profile.getName());
                    }
                }
                chatMessage.setMessageSenderId(sender_id);
                chatMessage.setMessageReceiverId(recieverId);
                chatMessage.setStatus(jsonObject.optInt("status"));
                // is_group 0 maps to entity type 1, one-to-one, and anything else maps to 2,
                // group. Entity type feeds the decryption key and the notice-row rule below.
                int entityType = isGroup == 0 ? 1 : 2;
                if (isGroup != 0) {
                    chatMessage.setMemberColor(jsonObject.optString("member_color"));
                    chatMessage.setReplyUserName(jsonObject.optString("member_name"));
                    chatMessage.setUsername(jsonObject.optString("member_name"));
                    chatMessage.setSenderName(jsonObject.optString("member_name"));
                }
                // Status 2 rows get empty text and skip decryption.
                if (jsonObject.optInt("status") == 2) chatMessage.setMessage("", jsonObject.optInt("message_type"));
                else if (jsonObject.optInt("message_type") == 0) {
                    // Text messages are decrypted with a key joined from sender id, receiver id,
                    // entity type, android_dev_msg_id and a fixed suffix. For sender "5", receiver
                    // "9", a group and dev id "7x" the key begins "5927x". It must match the key
                    // built at send time.
                    String decrypt_key = jsonObject.optString("sender_id") + jsonObject.optString("receiver_id") + entityType + jsonObject.optString("android_dev_msg_id") + "YOUR_MESSAGE_KEY_SALT";
                    // For one-to-one chats this picks the other party: the receiver, or the sender
                    // when the receiver is the logged-in user. For groups it is the receiver id,
                    // i.e. the group.
                    String here_user_id = entityType == 1 ? !recieverId.equals(AppSocket.loginUserID) ? recieverId : sender_id : recieverId;
                    String original_message = jsonObject.optString("message");
                    String message_id = jsonObject.optString("message_id");
                    String decyptedMessage = Helper.getInstance().cryptLibDecryptMessage(original_message, decrypt_key, entityType, here_user_id, jsonObject.optInt("message_type"), message_id);
                    chatMessage.setMessage(decyptedMessage, jsonObject.optInt("message_type"));
                } else chatMessage.setMessage(jsonObject.optString("message"), jsonObject.optInt("message_type"));
                chatMessage.setIsReadReceipt(jsonObject.optInt("is_read_receipt"));
                chatMessage.setReadReceiptStatus(jsonObject.optInt("read_receipt_status"));
                chatMessage.setCaption(jsonObject.optString("caption"));
                chatMessage.setEntityType(entityType);
                // In groups, types 0 to 3 are normal bubbles. Types 4 to 11 become notice rows
                // whose text comes from getGroupNotification, using "You" for the user's own
                // actions. Types 12 and up keep the header flag unset.
                if (chatMessage.getEntityType() == 2 && (chatMessage.getMessageType() == 1 || chatMessage.getMessageType() == 0 || chatMessage.getMessageType() == 3 || chatMessage.getMessageType() == 2)) {
                    chatMessage.setHeader(false);
                } else if (chatMessage.getEntityType() == 2 && chatMessage.getMessageType() < 12) {
                    chatMessage.setHeader(true);
                    String username = chatMessage.isMine() ? "You" : chatMessage.getUsername();
                    chatMessage.setHeaderLable(conversationTable.getGroupNotification(chatMessage.getMessageType(), username, chatMessage.getMessage(), chatMessage.isMine(), current_userID));
                }
                // A reply prefers the original message embedded as JSON text. The literal text
                // "null" counts as absent. Only then does it fall back to looking up
                // original_message_id in ConversationTable.
                if( isReply == 1){
                    chatMessage.setReply(true);
                    String original_message=jsonObject.optString("original_message");
                    if(original_message!=null && !original_message.trim().isEmpty() && !original_message.equals("null") && original_message.trim().length()>0) {
                        JSONObject obj2 = Helper.stringToJsonObject(original_message);
                        if (obj2 != null) {
                            chatMessage.setRepliedObject(obj2);
                        }
                    }
                    else
                    {
                        JSONObject obj = conversationTable.getRepliedMessagebject(jsonObject.optString("original_message_id"));
                        if (obj != null) {
                            chatMessage.setRepliedObject(obj);
                        }
                    }
                } else chatMessage.setReply(false);
                chatMessage.setOriginalMessageId(jsonObject.optInt("original_message_id"));
                chatMessage.setIsDelivered(jsonObject.optInt("is_delivered"));
                chatMessage.setIsRead(jsonObject.optInt("is_read"));
                chatMessage.setForwarded(jsonObject.optInt("is_forward") == 1);
                chatMessage.setForkout(jsonObject.optInt("is_forkout") == 1);
                chatMessage.setIsFlag(jsonObject.optInt("is_flag"));
                chatMessage.setIsEdited(jsonObject.optInt("is_edited"));
                chatMessage.setEditedAt(jsonObject.optString("edited_at"));
                chatMessage.setIsRespondLater(jsonObject.optInt("is_respond_later"));
                chatMessage.setChatTimeHeaderLable(date);
                String createdAt = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("created_at"));
                chatMessage.setTimeStamp(createdAt);
                chatMessage.setCreatedAt(createdAt);
                chatMessage.setUpdatedAt(createdAt);
                chatMessage.setMessageStatus(jsonObject.optInt("is_read"));
                chatMessage.setUserId(jsonObject.optString("sender_id"));
                // Type 2 message text is itself JSON. The whole object is kept as the extra
                // object, and the visible text becomes its inner "message" field. Text that does
                // not parse leaves the row as it was.
                if (chatMessage.getMessageType() == 2 && chatMessage.getMessage() != null && !(chatMessage.getMessage().trim().isEmpty()) && !(chatMessage.getMessage().equals("null"))) {
                    try {
                        String message = chatMessage.getMessage();
                        JSONObject object = new JSONObject(message);
                        String jsonString = chatMessage.getMessage();
                        JSONObject contactShareDataObject = Helper.stringToJsonObject(jsonString);
                        chatMessage.setExtraObject(contactShareDataObject);
                        chatMessage.setMessage(object.optString("message"), jsonObject.optInt("message_type"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (chatMessage.getMessageType() == 3) {
                    try {
                        String message = chatMessage.getMessage();
                        JSONObject locationObject = new JSONObject(message);
                        SharedLocationObject sharedLocationObject = new SharedLocationObject();
                        try {
                            sharedLocationObject.setLocationName(locationObject.optString("location_name"));
                            sharedLocationObject.setLocation(locationObject.optString("location_address"));
                            sharedLocationObject.setPoints(new LatLng(locationObject.getDouble("location_latitude"), locationObject.getDouble("location_longitude")));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        chatMessage.setLocationObject(sharedLocationObject);
                        chatMessage.setMessage(locationObject.optString("message"), jsonObject.optInt("message_type"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }


                // A synced one-to-one message sent to oneself with a positive id is shown as
                // delivered and read at once.
                if (entityType == 1 && jsonObject.optString("sender_id").equals(jsonObject.optString("receiver_id")) && jsonObject.optInt("message_id") > 0 && jsonObject.optInt("is_sync") == 1) {
                    chatMessage.setIsDelivered(1);
                    chatMessage.setIsRead(1);
                }
                chatMessageList.add(chatMessage);
                // Remembers this row's day so the next, older message can tell whether the day
                // changed. The oldest day in the array therefore gets no header row from this
                // loop.
                header = date;

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reversed into array order, oldest first, so consecutive rows from the same sender can be
        // grouped. With senders A, A, B only the first A row and the B row keep their name and
        // spacing, and the second A row has its name cleared.
        if(chatMessageList.size()>0) {
            Collections.reverse(chatMessageList);
            String user_id = null;
            for (int i=0;i<chatMessageList.size();i++){
                String userid = null;
                if(chatMessageList.get(i).getEntityType()==2) userid = chatMessageList.get(i).getMessageSenderId();
                else userid = chatMessageList.get(i).getUserId();

                if(user_id!=null && user_id.equals(userid)) {
                    chatMessageList.get(i).setUsername("");
                    chatMessageList.get(i).setSetSpace(false);
                }else {
                    chatMessageList.get(i).setSetSpace(true);
                    chatMessageList.get(i).setUsername(chatMessageList.get(i).getUsername());
                    user_id = userid;
                }
                // A header row breaks a run, so the first message after a date or notice row
                // always shows its sender again.
                if(chatMessageList.get(i).isHeader()) {
                    user_id = null;
                }
            }
        }
        if(chatMessageList.size()>0)
        {
            // Restores newest-first order to match messageList before the rows are handed over.
            Collections.reverse(chatMessageList);
            // Scans from the highest index, the oldest row, and keeps the first non-null id found.
            for (int i=chatMessageList.size()-1;i>=0;i--){
                if(chatMessageList.get(i).getMsgId()!=null) {
                    last_message_id = chatMessageList.get(i).getMsgId();
                    break;
                }
            }
        }

        // The list and adapter are touched only on the main thread, so the parsed rows are handed
        // over there.
        Looper mainLooper = Looper.getMainLooper();
        Handler mainThreadHandler = new Handler(mainLooper);
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if(chatMessageList.size()>0) {
                    // Loaded rows go after any existing items, which places them above whatever is
                    // already on screen.
                    messageList.addAll(chatMessageList);
                }
                loadinProgressBar.setVisibility(View.GONE);
                if(messageList!=null && messageList.size()>0) {
                    if (chatAdapter != null) chatAdapter.notifyDataSetChanged();
                    else chatAdapter = new ChatAdapter(CattleCallConversationActivity.this, messageList, handler, "", 2);
                }


            }
        });
    }
    /**
     * Writes one mute flag from a status update into the user's own participant entry and
     * refreshes both icons. isAudio 0 writes audio_muted and 1 writes video_muted; other values
     * write nothing but still refresh. When getBundleData copied it, this is the same object as
     * CattleCallService.participentObject, so the change shows there too.
     */
    private void updateTheParticpantObject(JSONObject responseObj,int isAudio)
    {
        try
        {
            if(partcipantObject!=null && partcipantObject.optJSONObject(AppSocket.loginUserID)!=null) {
               if(isAudio==0) {
                   partcipantObject.optJSONObject(AppSocket.loginUserID).put("audio_muted", responseObj.optInt("audio_muted"));
               }

                else if(isAudio==1)
               {
                   partcipantObject.optJSONObject(AppSocket.loginUserID).put("video_muted", responseObj.optInt("video_muted"));
               }

                setTheVideoAudioMuteUnMuteViews();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Handles a read receipt for one message id. The matching rows are marked synced, delivered
     * and read, each change is repainted on the main thread, and the same flags are written into
     * the shared array. Then every older pending message of the user's own is marked read too.
     */
    private void updateMessageAsRead(JSONObject jsonObject)
    {
        if(messageList!=null && messageList.size()>0)
        {
            for (int i = 0; i < messageList.size(); i++) {
                if(jsonObject.optString("message_id").equals(messageList.get(i).getMsgId()))
                {
                    messageList.get(i).setIsSync(1);
                    messageList.get(i).setIsDelivered(1);
                    messageList.get(i).setIsRead(1);
                    int finalI = i;
                    // The adapter update is posted with the row as payload so only that row is
                    // rebound, whichever thread called this.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(chatAdapter!=null)
                            {
                                chatAdapter.notifyItemChanged(finalI,messageList.get(finalI));
                            }
                        }
                    });
                }
            }

            // Keeps the shared array in step so a later reload through getTheList shows the same
            // state.
            for (int i=0;i<AppSocket.cattleCallConversationArray.length();i++){
                try {
                    if(AppSocket.cattleCallConversationArray.optJSONObject(i).optString("message_id").equals(jsonObject.optString("message_id")))
                    {
                        AppSocket.cattleCallConversationArray.optJSONObject(i).put("is_sync",1);
                        AppSocket.cattleCallConversationArray.optJSONObject(i).put("is_delivered",1);
                        AppSocket.cattleCallConversationArray.optJSONObject(i).put("is_read",1);
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            updateAllAboveSelfMessages(jsonObject.optString("message_id"), 1);
        }
    }
    /**
     * Carries a receipt back to the user's own earlier messages. Type 0 marks them delivered, type
     * 1 marks them read and delivered. Rows qualify when they are synced, still pending for that
     * flag, sent by the user and have a lower numeric id. A read receipt for id 120 thus also
     * marks own synced unread rows 118 and 119. msgId and each candidate id must be numeric text.
     */
    private void updateAllAboveSelfMessages(String msgId,int updatedType)
    {
        for(int i=0 ;i<messageList.size();i++)
        {
            int messageId = Integer.parseInt(msgId);
            boolean isPendingUpdate=false;
            if(updatedType==0)
            {
                isPendingUpdate = messageList.get(i).getIsDelivered()==0;
            }
            else
            {
                isPendingUpdate = messageList.get(i).getIsRead()==0;
            }
            // Unsent rows, with is_sync 0 and id "0", and other people's messages are left alone.
            // Header rows have no id, so the first check skips them.
            if(messageList.get(i).getMsgId()!=null && !(messageList.get(i).getMsgId().trim().isEmpty()) && messageList.get(i).getMessageSenderId().equals(AppSocket.loginUserID) && isPendingUpdate ==true && messageList.get(i).getIsSync()==1 && Integer.parseInt(messageList.get(i).getMsgId())<messageId)
            {
                if(AppSocket.cattleCallConversationArray!=null && AppSocket.cattleCallConversationArray.length()>0) {
                    for (int k = 0; k < AppSocket.cattleCallConversationArray.length(); k++) {
                        if (AppSocket.cattleCallConversationArray.optJSONObject(k).optString("message_id").equals(messageList.get(i).getMsgId())) {
                            try {
                                if(updatedType==1) {
                                    AppSocket.cattleCallConversationArray.optJSONObject(k).put("is_read", 1);
                                }
                                AppSocket.cattleCallConversationArray.optJSONObject(k).put("is_delivered", 1);
                                // Ids are taken as unique in the array, so the search stops at the
                                // first match, even when the write fails.
                                break;
                            } catch (Exception e) {
                                e.printStackTrace();
                                break;
                            }
                        }
                    }
                }

                if(updatedType==1) {
                    messageList.get(i).setIsRead(1);
                }
                messageList.get(i).setIsDelivered(1);
                int finalI = i;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(chatAdapter!=null)
                        {
                            chatAdapter.notifyItemChanged(finalI,messageList.get(finalI));
                        }
                    }
                });
            }
        }
    }
    /**
     * Same flow as updateMessageAsRead for a delivery receipt. It marks the matching row and array
     * entry as synced and delivered, not read, and then marks the user's own older pending
     * messages as delivered.
     */
    private void updateMessageAsDelivered(JSONObject jsonObject)
    {
        if(messageList!=null && messageList.size()>0)
        {
            for (int i = 0; i < messageList.size(); i++) {
                if(jsonObject.optString("message_id").equals(messageList.get(i).getMsgId()))
                {
                    messageList.get(i).setIsSync(1);
                    messageList.get(i).setIsDelivered(1);
                    int finalI = i;
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if(chatAdapter!=null)
                            {
                                chatAdapter.notifyItemChanged(finalI,messageList.get(finalI));
                            }
                        }
                    });
                }
            }
            for (int i=0;i<AppSocket.cattleCallConversationArray.length();i++) {
                try {
                    if(AppSocket.cattleCallConversationArray.optJSONObject(i).optString("message_id").equals(jsonObject.optString("message_id")))
                    {
                        AppSocket.cattleCallConversationArray.optJSONObject(i).put("is_sync",1);
                        AppSocket.cattleCallConversationArray.optJSONObject(i).put("is_delivered",1);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            updateAllAboveSelfMessages(jsonObject.optString("message_id"), 0);
        }
    }
    /**
     * An incoming message goes through addNewMessage with the duplicate check on, so an id already
     * in the list is ignored.
     */
    private void updateMessageAsReceive(JSONObject jsonObject)
    {
        addNewMessage(jsonObject,true);
    }
    /**
     * Matches the server echo of a sent message to its local row, which still has id "0" and
     * is_sync 0, by comparing message text. It copies the real id and server time onto the row.
     */
    private void updateMessageAsSent(JSONObject jsonObject)
    {
        if(messageList!=null && messageList.size()>0)
        {
            // Scans from the highest index, the oldest row. With two pending identical texts, the
            // older one takes the first echo's id.
            for (int i = messageList.size() - 1; i >= 0; i--) {
                if(messageList.get(i).getIsSync()==0 && messageList.get(i).isMine() && messageList.get(i).getMessage().equals(jsonObject.optString("message")))
                {
                        int finalI = i;
                        messageList.get(i).setIsSync(1);
                        messageList.get(i).setMsgId(jsonObject.optString("message_id"));
                        messageList.get(i).setCreatedAt(Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("created_at")));
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (chatAdapter != null) {
                                    chatAdapter.notifyItemChanged(finalI, messageList.get(finalI));
                                }
                            }
                        });
                        break;

                }
            }
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.ivBack:
                onBackPressed();
                break;
            case R.id.sendMessage:
                // Sending needs the app-wide socket flag, a connected socket and network.
                // Otherwise only a toast is shown and the typed text stays in the box.
                if(!Helper.socket_conneted||mSocket==null ||!mSocket.connected() || !Helper.getConnectivityStatus(this)) {
                    ToastUtil.getInstance().showToast(CattleCallConversationActivity.this, getString(R.string.Check_network_connection));
                }
                else {
                    sendMessage();
                }
                break;
            case R.id.tvConferenceConf:
                // Call controls send bare message codes to the conference screen's handler: 124
                // for the conference button, 123 for end or leave, 122 for audio and 125 for
                // video. If that handler is not registered the tap does nothing.
                if(HandlerHolder.videoConferenceHandler!=null)
                {
                    Message messageobj =  HandlerHolder.videoConferenceHandler.obtainMessage(124);
                    messageobj.sendToTarget();
                }
                break;
            case R.id.tvConferenceEndCall:
                if(HandlerHolder.videoConferenceHandler!=null)
                {
                    Message messageobj =  HandlerHolder.videoConferenceHandler.obtainMessage(123);
                    messageobj.sendToTarget();
                }
                break;
            case R.id.tvParticipentVideo:
                openPartcipentView();
                break;
            case R.id.tvConferenceAudio:
                if(HandlerHolder.videoConferenceHandler!=null)
                {
                    Message messageobj =  HandlerHolder.videoConferenceHandler.obtainMessage(122);
                    messageobj.sendToTarget();
                }
                break;
            case R.id.tvConferenceVideo:
                if(HandlerHolder.videoConferenceHandler!=null)
                {
                    Message messageobj =  HandlerHolder.videoConferenceHandler.obtainMessage(125);
                    messageobj.sendToTarget();
                }
                break;
        }
    }
    @Override
    public void onBackPressed() {
        Helper.getInstance().hideKeyboard(this);
        super.onBackPressed();
    }
    /**
     * Passes the live static participant map from CattleCallService rather than the copy held in
     * partcipantObject.
     */
    private void openPartcipentView()
    {
        Navigation.getInstance().openParticipants(CattleCallConversationActivity.this,CattleCallService.participentObject,AppSocket.loginUserID,group_id,call_id);
    }
    /**
     * Hand-off field from sendMessage's worker thread to sendTextMessage, read and written only
     * inside the activity lock.
     */
    String newMessage = "";
    private void sendMessage()
    {
        // The text is read before the box is cleared, so the worker thread still gets what was
        // typed.
        final String text = newMesg.getText().toString();
        if(newMesg!=null) {
            newMesg.setText("");
        }
        // Only spaces and line feeds are stripped for this check. For example, "  \n " becomes
        // empty and nothing is sent.
        String dummyNewMessage = text.replaceAll(" ","").replaceAll("\n", "");
        if (dummyNewMessage.length()==0 ) {
            return;
        }

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                try{
                    // Each send runs on its own thread. The lock stops two quick sends from
                    // overwriting newMessage before sendTextMessage has used it.
                    synchronized (CattleCallConversationActivity.this) {
                        newMessage = text;
                        sendTextMessage();
                    }
                } catch (Exception e)
                {
                    e.printStackTrace();
                }


            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }
    /**
     * Builds the full local record of an outgoing group text, appends it to the shared array, and
     * shows it at once through addNewMessage. It then emits a shorter payload on "send_message"
     * when online. The server echo later reaches updateMessageAsSent, which fills in the real id.
     */
    public void sendTextMessage() {
        try {

            if(!newMessage.trim().isEmpty()) {

                newMessage = newMessage.trim();

                JSONObject params = new JSONObject();

                Calendar c = Calendar.getInstance();
                // Pattern letter S counts milliseconds, so six S letters zero-pad them. For
                // example, 45 ms prints as ".000045". The result is passed through Helper's
                // localTimeToIndiaTime before it is stored.
                SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                String currentDateTime = Helper.getInstance().localTimeToIndiaTime(df.format(c.getTime()));

                params.put("message_type", 0);
                // Placeholder id 0 and is_sync 0 mark the row as unsent until the server echo
                // replaces them.
                params.put("message_id", 0);
                params.put("is_forward", 0);
                params.put("is_forkout", 0);
                params.put("sender_id", AppSocket.loginUserID);
                params.put("receiver_id", group_id);
                params.put("attachment", "");
                params.put("is_reply", 0);
                params.put("original_message_id", 0);
                params.put("is_sync", 0);
                params.put("is_read", 0);
                params.put("is_delivered", 0);
                params.put("created_at", currentDateTime);
                params.put("updated_at", currentDateTime);
                params.put("entity",2);
                params.put("member_name", userName);
                params.put("member_color", "#" + "FFFFFF");
                params.put("read_receipt_users", "");
                params.put("read_receipt_status", 0);
                params.put("status", 1);
                params.put("is_group", 1);
                // nextInt(900000) gives 0 to 899999, so adding 100000 always yields six digits,
                // from 100000 to 999999. The device id and uuid preferences are appended to it.
                int temp = (new Random()).nextInt(900000) + 100000;
                String dev_msg_id = temp + sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
                params.put("android_dev_msg_id", dev_msg_id);
                params.put("message", newMessage);

                // The array is appended before the row is shown. getTheList reads the array's last
                // entry as the newest message, so a reload keeps this order.
                AppSocket.cattleCallConversationArray.put(params);
                // isReciever false skips the duplicate check, which would otherwise compare the
                // placeholder id "0".
                addNewMessage(params,false);

                try {
                    if (Helper.getConnectivityStatus(this)) {
                        if (mSocket != null && mSocket.connected()) {
                            // The emitted payload carries only what the server needs, plus
                            // platform 3 and the same android_dev_msg_id. created_at is taken
                            // again here, so it can differ slightly from the local row's time.
                            JSONObject send_message = new JSONObject();
                            send_message.put("sender_id", AppSocket.loginUserID);
                            send_message.put("receiver_id", group_id);
                            send_message.put("message", newMessage);
                            send_message.put("message_type", 0);
                            send_message.put("attachment", "");
                            send_message.put("status", 1);
                            send_message.put("platform", 3);
                            send_message.put("android_dev_msg_id", dev_msg_id);
                            send_message.put("entity", 2);
                            SimpleDateFormat currentTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                            String dtvalue = currentTimeFormat.format(System.currentTimeMillis());
                            String indiaCreatedTime = Helper.getInstance().localTimeToIndiaTime(dtvalue);
                            send_message.put("created_at", indiaCreatedTime);
                            mSocket.emit("send_message", send_message);
                        }
                        else {
                            // When the socket is down it only starts reconnecting. The message
                            // stays in the list and array with is_sync 0, and this method does not
                            // emit it again.
                            if(mSocket!=null && !mSocket.connected())
                            {
                                mSocket.connect();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Reports whether messageList already holds a row with this id, comparing trimmed text. A
     * null, blank or "null" id always reports false, so such messages are never treated as
     * duplicates.
     */
    private boolean checkAndAddTheMessage(String messageID)
    {
        boolean isWorks = false;
        if(messageID!=null && !(messageID.trim().isEmpty()) && !(messageID.trim().equals("null"))) {
            if(messageList!=null && messageList.size()>0)
            {
                for (int i = 0; i < messageList.size(); i++) {
                    if(messageList.get(i).getMsgId()!=null && messageList.get(i).getMsgId().trim().equals(messageID.trim()))
                    {
                        isWorks = true;
                        break;
                    }
                }

            }
        }
        return isWorks;
    }
    /**
     * Builds one ChatMessage from a JSON record, whether sent locally or received, and inserts it
     * at index 0. It uses the same parsing rules as getTheList. It also adds a date header on a
     * day change and decides whether to show the sender name by comparing with the current newest
     * row.
     */
    private void addNewMessage(JSONObject jsonObject,boolean isReciever)
    {
        String user_id = "";
        int LastmessageHeader = 0;
        if (messageList != null && messageList.size() > 0) {
            try {
                // Looks at index 0, the newest row. If it is a header, the next message always
                // shows its sender name; otherwise that row's sender is compared with this one.
                layoutManager = (LinearLayoutManager) rcvConversationList.getLayoutManager();
                if (messageList.get(0).isHeader() == false) {
                    user_id = messageList.get(0).getMessageSenderId();
                } else LastmessageHeader = 1;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if(isReciever==true)
        {
            // Only received messages are checked. This drops a message that arrives again with an
            // id already in the list.
            boolean isMessageExit = checkAndAddTheMessage(jsonObject.optString("message_id"));
            if(isMessageExit==true)
            {
                return;
            }
        }

        String date = TimeHelper.getInstance().getMessagesDate(Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("created_at")));
        ChatMessage chatMessage = new ChatMessage();
        // a date header labelled with the previous date is added when the date changes
        if (preDate != null && !preDate.equals(date)) {
            ChatMessage chatMessage1 = new ChatMessage();
            chatMessage1.setHeader(true);
            chatMessage1.setEntityType(2);
            chatMessage1.setChatTimeHeaderLable(preDate);
            chatMessage1.setMessageType(-1);
            chatMessage1.setStcky_header(date);
            chatMessage1.setCreatedAt(Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("created_at")));
            // Queued before the message, whose insert at index 0 comes later through
            // addToListView. The header therefore ends at index 1, just above the new message in
            // the reversed layout.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    messageList.add(0, chatMessage1);
                    if (chatAdapter != null) {
                        chatAdapter.notifyItemInserted(0);
                    }
                }
            });
        }
        // Updated even when no header was added, so the next message compares with this one's day.
        preDate = date;
        chatMessage.setStcky_header(date);
        chatMessage.setMsgId(jsonObject.optString("message_id"));
        chatMessage.setMessageType(jsonObject.optInt("message_type"));
        chatMessage.setIsSync(jsonObject.optInt("is_sync"));

        String sender_id = jsonObject.optString("sender_id");
        String recieverId = jsonObject.optString("receiver_id");
        int isGroup = jsonObject.optInt("is_group");
        int isReply = jsonObject.optInt("is_reply");
        if (sender_id.trim().toLowerCase().equals(AppSocket.loginUserID.trim().toLowerCase())) {
            chatMessage.setMine(true);
            chatMessage.setSenderName("Myself");
        } else if (jsonObject.optInt("is_group") == 0) {
            Contact profile = conversationTable.getProfile(jsonObject.optString("sender_id"));
            if (profile != null && profile.getName() != null) {
                chatMessage.setSenderName(profile.getName());
            }
        }
        chatMessage.setMessageSenderId(sender_id);
        chatMessage.setMessageReceiverId(recieverId);
        chatMessage.setStatus(jsonObject.optInt("status"));
        int entityType = isGroup == 0 ? 1 : 2;
        if (isGroup != 0) {
            chatMessage.setMemberColor(jsonObject.optString("member_color"));
            chatMessage.setReplyUserName(jsonObject.optString("member_name"));
            chatMessage.setUsername(jsonObject.optString("member_name"));
            chatMessage.setSenderName(jsonObject.optString("member_name"));
        }
        if (jsonObject.optInt("status") == 2) chatMessage.setMessage("", jsonObject.optInt("message_type"));
        else if (jsonObject.optInt("message_type") == 0) {
            String decrypt_key = jsonObject.optString("sender_id") + jsonObject.optString("receiver_id") + entityType + jsonObject.optString("android_dev_msg_id") + "YOUR_MESSAGE_KEY_SALT";
            String here_user_id = entityType == 1 ? !recieverId.equals(AppSocket.loginUserID) ? recieverId : sender_id : recieverId;
            String original_message = jsonObject.optString("message");
            String message_id = jsonObject.optString("message_id");
            String decyptedMessage = Helper.getInstance().cryptLibDecryptMessage(original_message, decrypt_key, entityType, here_user_id, jsonObject.optInt("message_type"), message_id);
            chatMessage.setMessage(decyptedMessage, jsonObject.optInt("message_type"));
        } else chatMessage.setMessage(jsonObject.optString("message"), jsonObject.optInt("message_type"));
        chatMessage.setIsReadReceipt(jsonObject.optInt("is_read_receipt"));
        chatMessage.setReadReceiptStatus(jsonObject.optInt("read_receipt_status"));
        chatMessage.setCaption(jsonObject.optString("caption"));

        // A change of sender shows the member name with extra spacing, and the same sender as the
        // newest row hides it. On an empty list user_id is "", so the first message shows its
        // name.
        if( user_id!=null && !user_id.equals(sender_id)){
            chatMessage.setSetSpace(true);
            chatMessage.setUsername(jsonObject.optString("member_name"));
        }
        else {
            chatMessage.setSetSpace(false);
            chatMessage.setUsername("");
        }
        // After a header row the name is always shown, overriding the same-sender rule above.
        if(LastmessageHeader!=0){
            chatMessage.setSetSpace(true);
            chatMessage.setUsername(jsonObject.optString("member_name"));
        }

        chatMessage.setEntityType(entityType);
        if (chatMessage.getEntityType() == 2 && (chatMessage.getMessageType() == 1 || chatMessage.getMessageType() == 0 || chatMessage.getMessageType() == 3 || chatMessage.getMessageType() == 2)) {
            chatMessage.setHeader(false);
        } else if (chatMessage.getEntityType() == 2 && chatMessage.getMessageType() < 12) {
            chatMessage.setHeader(true);
            String username = chatMessage.isMine() ? "You" : chatMessage.getUsername();
            chatMessage.setHeaderLable(conversationTable.getGroupNotification(chatMessage.getMessageType(), username, chatMessage.getMessage(), chatMessage.isMine(), AppSocket.loginUserID));
        }
        if( isReply == 1){
            chatMessage.setReply(true);
            String original_message=jsonObject.optString("original_message");
            if(original_message!=null && !original_message.trim().isEmpty() && !original_message.equals("null") && original_message.trim().length()>0) {
                JSONObject obj2 = Helper.stringToJsonObject(original_message);
                if (obj2 != null) {
                    chatMessage.setRepliedObject(obj2);
                }
            }
            else
            {
                JSONObject obj = conversationTable.getRepliedMessagebject(jsonObject.optString("original_message_id"));
                if (obj != null) {
                    chatMessage.setRepliedObject(obj);
                }
            }
        } else chatMessage.setReply(false);
        chatMessage.setOriginalMessageId(jsonObject.optInt("original_message_id"));
        chatMessage.setIsDelivered(jsonObject.optInt("is_delivered"));
        chatMessage.setIsRead(jsonObject.optInt("is_read"));
        chatMessage.setForwarded(jsonObject.optInt("is_forward") == 1);
        chatMessage.setForkout(jsonObject.optInt("is_forkout") == 1);
        chatMessage.setIsFlag(jsonObject.optInt("is_flag"));
        chatMessage.setIsEdited(jsonObject.optInt("is_edited"));
        chatMessage.setEditedAt(jsonObject.optString("edited_at"));
        chatMessage.setIsRespondLater(jsonObject.optInt("is_respond_later"));
        chatMessage.setChatTimeHeaderLable(date);
        String createdAt = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("created_at"));
        chatMessage.setTimeStamp(createdAt);
        chatMessage.setCreatedAt(createdAt);
        chatMessage.setUpdatedAt(createdAt);
        chatMessage.setMessageStatus(jsonObject.optInt("is_read"));
        chatMessage.setUserId(jsonObject.optString("sender_id"));
        if (chatMessage.getMessageType() == 2 && chatMessage.getMessage() != null && !(chatMessage.getMessage().trim().isEmpty()) && !(chatMessage.getMessage().equals("null"))) {
            try {
                String message = chatMessage.getMessage();
                JSONObject object = new JSONObject(message);
                String jsonString = chatMessage.getMessage();
                JSONObject contactShareDataObject = Helper.stringToJsonObject(jsonString);
                chatMessage.setExtraObject(contactShareDataObject);
                chatMessage.setMessage(object.optString("message"), jsonObject.optInt("message_type"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (chatMessage.getMessageType() == 3) {
            try {
                String message = chatMessage.getMessage();
                JSONObject locationObject = new JSONObject(message);
                SharedLocationObject sharedLocationObject = new SharedLocationObject();
                try {
                    sharedLocationObject.setLocationName(locationObject.optString("location_name"));
                    sharedLocationObject.setLocation(locationObject.optString("location_address"));
                    sharedLocationObject.setPoints(new LatLng(locationObject.getDouble("location_latitude"), locationObject.getDouble("location_longitude")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                chatMessage.setLocationObject(sharedLocationObject);
                chatMessage.setMessage(locationObject.optString("message"), jsonObject.optInt("message_type"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        if (entityType == 1 && jsonObject.optString("sender_id").equals(jsonObject.optString("receiver_id")) && jsonObject.optInt("message_id") > 0 && jsonObject.optInt("is_sync") == 1) {
            chatMessage.setIsDelivered(1);
            chatMessage.setIsRead(1);
        }
        // The last three arguments do not affect how addToListView inserts the row.
        addToListView(chatMessage,false,true,AppSocket.loginUserID);
    }
    /**
     * Inserts the row at index 0 on the main thread, scrolls to position 0, the bottom, and
     * refreshes the adapter. For a message from someone else, it sends a per-message read receipt
     * while the screen is visible.
     */
    private void addToListView(ChatMessage message,boolean fromHistory,boolean isMine,String user_id)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {

                    messageList.add(0, message);
                    if (chatAdapter != null) {
                        chatAdapter.notifyItemInserted(0);
                        rcvConversationList.scrollToPosition(0);
                        chatAdapter.notifyDataSetChanged();
                    }
                    if (message.isMine() == false) {
                        if (isVisible == true) {
                            emitReadMessage(message.getMsgId(), message.getMessageSenderId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
    private void checkAndUpdateTheReadAndDeliveredList() {

    }
    /**
     * Sends a read receipt and marks the matching rows read locally. A null msgId sends a
     * group-wide receipt, with receiver_id set to the user and the group id, and then marks every
     * incoming message read. Otherwise the payload carries message_id with receiver_id set to the
     * original sender, and only that message and the user's own older ones are updated.
     */
    private void emitReadMessage(String msgId,String senderId)
    {
        try{
            JSONObject object = new JSONObject();
            if(msgId==null)
            {
                object.put("receiver_id",AppSocket.loginUserID);
                object.put("group_id",group_id);
            }
            else
            {
                object.put("message_id",msgId);
                object.put("receiver_id",senderId);
            }

            object.put("is_group",1);
            // The emit needs network, a connected socket and the app-wide socket flag, but the
            // local read state below is updated either way.
            if (Helper.getConnectivityStatus(this)) {
                if (mSocket != null && mSocket.connected() && Helper.socket_conneted) {
                    mSocket.emit("message_read", object);
                }
            }
            // Wraps the id in a minimal object because updateMessageAsRead only reads message_id.
            if(msgId!=null) {
                JSONObject obj = new JSONObject();
                obj.put("message_id", msgId);
                updateMessageAsRead(obj);
            }
            else
            {
                updateAllReceivedMessagesAsRead();
            }
        }catch (Exception e)
        {
            e.printStackTrace();
        }

    }
    /**
     * Marks every message from others with is_read 0 in the shared array as synced, read and
     * delivered. It then sets delivered and read on the matching rows of messageList. Only the
     * model values change here; this method posts no adapter notification.
     */
    private void updateAllReceivedMessagesAsRead()
    {
        if(AppSocket.cattleCallConversationArray!=null && AppSocket.cattleCallConversationArray.length()>0) {
            for (int k = 0; k < AppSocket.cattleCallConversationArray.length(); k++) {
                if(!(AppSocket.cattleCallConversationArray.optJSONObject(k).optString("sender_id").equals(AppSocket.loginUserID)) && AppSocket.cattleCallConversationArray.optJSONObject(k).optInt("is_read")==0)
                {
                    try {
                        AppSocket.cattleCallConversationArray.optJSONObject(k).put("is_sync", 1);
                        AppSocket.cattleCallConversationArray.optJSONObject(k).put("is_read", 1);
                        AppSocket.cattleCallConversationArray.optJSONObject(k).put("is_delivered", 1);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        if(messageList!=null && messageList.size()>0) {
            for (int k = 0; k < messageList.size(); k++) {
                if(!(messageList.get(k).getMessageSenderId().equals(AppSocket.loginUserID)) && messageList.get(k).getIsRead()!=1)
                {
                    messageList.get(k).setIsDelivered(1);
                    messageList.get(k).setIsRead(1);
                }
            }
        }
    }
}
