package com.torviro.troopim.activity.chat.singleChat;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.NewCall.GroupCallList;
import com.torviro.troopim.activity.Forkout.ForkoutActivity;
import com.torviro.troopim.activity.contacts.PickMobileContactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.contacts.model.MobileContact;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.ChatAdapter;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.gallery.AttachmentPreviewActivity;
import com.torviro.troopim.activity.gallery.DevicePhotoGalleryActivity;
import com.torviro.troopim.activity.gallery.GalleryActivity;
import com.torviro.troopim.activity.gallery.SendAttachmentPreviewActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.dialog.ShowFullMessageDialog;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.service.SingleAttachmetnSentService;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;
import com.torviro.troopim.socket.SocketConstants;
import com.torviro.troopim.model.Alarm;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import io.socket.client.Socket;

/**
 * One conversation, with a user (entity type 1) or a group (entity type 2): its messages, the box
 * to write a new one, and the actions on selected messages (reply, edit, copy, info, delete).
 * While it is open, AppSocket sends its events here (SOCKET_OPENED_ACTIVITY 4) and the static
 * fields below tell the rest of the app which conversation is open.
 */
public class ChatActivity extends AppBaseCompactActivity implements View.OnClickListener {

    public static String receiverId;
    public static String entity_type;
    public static int entityType = 1;
    public static String reciverName;
    public static boolean is_burnout_active;
    public static boolean filter_search_message;
    public static String filter_search_text;
    public static boolean isRecording;
    public static boolean isTrumpetClicked;
    public static boolean employeelable;
    public static boolean isplanExpired;
    public static boolean islandscape;
    public static boolean isReceiverIsOrangeMember;
    public static boolean isOragneGroup;
    public static int notifyItem = 0;
    // a private chat's length, in minutes, as the burn code counts "time" (GroupprofileActivity.setTheAlaramManager)
    static final String PRIVATE_CHAT_MINUTES = "15";

    public ChatAdapter chatAdapter;
    final List<ChatMessage> messageList = new ArrayList<>();
    ConversationTable conversationTable;
    SharedPreferences sharedPreferences;
    Socket mSocket;
    RecyclerView rcvConversationList;
    LinearLayoutManager layoutManager;
    EditText newMessage;
    TextView chatName, chatStatus, selectedCount, replyUserName, replyMessage;
    LinearLayout selectionOptions, replyHolder;
    View optionReply, optionEdit, optionCopy, optionInfo;
    ChatMessage replyTo;
    ChatMessage editing;
    boolean shareHandled;
    // the group members picked to confirm reading this chat's texts (ReadReceiptUserSelectActvity)
    ArrayList<String> readReceiptUsers = new ArrayList<>();
    // the voice message being recorded (recordAudio), and the message whose download waits for the storage permission (1169)
    MediaRecorder recorder;
    String recordingPath;
    String downloadAsked;
    // the open chat's adapter, whose player plays its voice messages
    static ChatAdapter openChatAdapter;

    /**
     * Whether a voice message of the open chat is playing; the adapter tells the chat (1122) before
     * it plays another.
     */
    public static boolean getMediaPlaying() {
        return openChatAdapter != null && openChatAdapter.isMediaPlaying();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        handleIntent();
        initViews();
    }

    public void handleIntent() {
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        conversationTable = ConversationTable.getInstance(this);
        Intent intent = getIntent();
        String id = intent.getStringExtra("receiver_id");
        if (id == null || id.trim().isEmpty())
            id = intent.getStringExtra("user_id");
        receiverId = id;
        entityType = intent.getIntExtra("entityType", 1);
        entity_type = String.valueOf(entityType);
        // opened from a found message: ChatAdapter highlights the searched text
        filter_search_message = intent.getBooleanExtra("filter_search_message", false);
        filter_search_text = intent.getStringExtra("filter_search_text");
        reciverName = conversationTable.getTheUserName(receiverId, entityType);
        islandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public void initViews() {
        chatName = findViewById(R.id.chatName);
        chatStatus = findViewById(R.id.chatStatus);
        rcvConversationList = findViewById(R.id.rcvConversationList);
        newMessage = findViewById(R.id.newMessage);
        selectionOptions = findViewById(R.id.selectionOptions);
        selectedCount = findViewById(R.id.selectedCount);
        optionReply = findViewById(R.id.optionReply);
        optionEdit = findViewById(R.id.optionEdit);
        optionCopy = findViewById(R.id.optionCopy);
        optionInfo = findViewById(R.id.optionInfo);
        replyHolder = findViewById(R.id.replyHolder);
        replyUserName = findViewById(R.id.replyUserName);
        replyMessage = findViewById(R.id.replyMessage);
        for (int viewId : new int[]{R.id.chatBack, R.id.sendMessage, R.id.optionReply, R.id.optionEdit, R.id.optionCopy,
                R.id.optionInfo, R.id.optionDelete, R.id.replyClose, R.id.attachImage, R.id.attachDocument, R.id.attachContact, R.id.chatName, R.id.optionForward, R.id.readReceipt, R.id.groupCall, R.id.recordAudio, R.id.chatMedia, R.id.privateChat})
            findViewById(viewId).setOnClickListener(this);
        chatName.setText(Helper.getInstance().captilizeText(reciverName));
        findViewById(R.id.readReceipt).setVisibility(entityType == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.groupCall).setVisibility(entityType == 2 ? View.VISIBLE : View.GONE);
        findViewById(R.id.privateChat).setVisibility(entityType == 1 ? View.VISIBLE : View.GONE);

        layoutManager = new LinearLayoutManager(this);
        layoutManager.setStackFromEnd(true);
        rcvConversationList.setLayoutManager(layoutManager);
        String userName = sharedPreferences.getString("user_f_name", "") + " " + sharedPreferences.getString("user_l_name", "");
        chatAdapter = new ChatAdapter(this, messageList, uiHandler, userName, entityType);
        rcvConversationList.setAdapter(chatAdapter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppSocket.SOCKET_OPENED_ACTIVITY = 4;
        isplanExpired = AppSocket.isPlanExpired;
        HandlerHolder.conversationHandler = conversationHandler;
        HandlerHolder.mainActivityUiHandler = conversationHandler;
        openChatAdapter = chatAdapter;
        if (receiverId == null)
            handleIntent();
        // a private chat running with the receiver (its timer) is the adapter's burnout mode
        is_burnout_active = Helper.getInstance().getTheBurnoutUserAvailable(receiverId, entityType);
        connectToSocket();
        // what came while away is read again; the notifications are rebuilt from what is still unread, so only this chat's go
        loadMessages();
        markAllSeen();
        NotificationHelper.getInstance().sendNotifications(this, false, true);
        if (!shareHandled) {
            shareHandled = true;
            handleShare(getIntent());
        }
    }

    /**
     * What another app shared into this chat (SelectContactToShareActivity, FileShareActivity):
     * files ("message_type" given) go to the send preview, texts are sent as messages.
     */
    void handleShare(Intent intent) {
        ArrayList<ShareMedia> media = intent.getParcelableArrayListExtra("media_data");
        if (!intent.getBooleanExtra("media_share", false) || media == null)
            return;
        if (intent.hasExtra("contact_name")) {
            try {
                // a phone book contact (SelectContactToShareActivity) goes as a contact message (type 2)
                sendTextMessage(2, new JSONObject().put("contact_name", intent.getStringExtra("contact_name"))
                        .put("contact_number", intent.getStringExtra("contact_phone")).toString());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return;
        }
        if (intent.hasExtra("message_type")) {
            openPreview(SendAttachmentPreviewActivity.class, media);
            return;
        }
        for (ShareMedia item : media) {
            if (item.getMessage() != null && !item.getMessage().trim().isEmpty())
                sendTextMessage(item.getMessage().trim());
        }
    }

    /**
     * The send preview for these files; what it sends comes back under request code 2.
     */
    void openPreview(Class<?> screen, ArrayList<ShareMedia> media) {
        Intent preview = new Intent(this, screen);
        preview.putParcelableArrayListExtra("media_data", media);
        preview.putExtra("chatactivity", true);
        preview.putExtra("user_id", receiverId);
        preview.putExtra("user_name", reciverName);
        preview.putExtra("entity_type", entityType);
        startActivityForResult(preview, 2);
    }

    /**
     * The paths picked in the device gallery (request code 1) go to the preview; each file the
     * preview sends (2) is stored as an unsent attachment message with its caption, shown, and
     * handed to the attachment service, which uploads it and sends the message.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK || data == null)
            return;
        if (receiverId == null)
            handleIntent();
        if (requestCode == 1) {
            ArrayList<ShareMedia> media = new ArrayList<>();
            for (String path : data.getStringArrayListExtra("media_data")) {
                ShareMedia item = new ShareMedia();
                item.setFilePath(path);
                item.setUri(Uri.fromFile(new File(path)).toString());
                media.add(item);
            }
            openPreview(AttachmentPreviewActivity.class, media);
        } else if (requestCode == 4) {
            readReceiptUsers = data.getStringArrayListExtra("com_torviro_troopim_action_data");
        } else if (requestCode == 3) {
            // the forkout screen's pick: its text goes to each user or group, marked as the screen says
            ArrayList<Contact> contacts = data.getParcelableArrayListExtra("com_torviro_troopim_action_data");
            for (Contact contact : contacts)
                forkout(contact.getUserId(), contact.getEntityType(), 0, data.getStringExtra("message"), data.getBooleanExtra("is_forkout_mark", false));
        } else if (requestCode == 5) {
            // the phone book's contacts picked go as contact messages (type 2): to this chat, or to each user or group the forkout screen picked
            try {
                for (MobileContact picked : data.<MobileContact>getParcelableArrayListExtra("com_torviro_troopimcontacts")) {
                    String contact = new JSONObject().put("contact_name", picked.getName()).put("contact_number", picked.getPhone()).toString();
                    if (!data.getBooleanExtra("forkout", false))
                        sendTextMessage(2, contact);
                    else
                        for (Contact to : data.<Contact>getParcelableArrayListExtra("com_torviro_troopim_action_data"))
                            forkout(to.getUserId(), to.getEntityType(), 2, contact, data.getBooleanExtra("is_forkout_mark", false));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            replyTo = null;
            replyHolder.setVisibility(View.GONE);
        } else if (requestCode == 2 && !data.getBooleanExtra("forkout", false)) {
            ArrayList<ShareMedia> media = data.getParcelableArrayListExtra("media_data");
            for (ShareMedia item : media)
                sendAttachment(1, item.getFilePath(), item.getMessage() == null ? "" : item.getMessage());
        }
    }

    /**
     * A file of the login user (a picture or document, 1, or a voice message, 23) is stored as an
     * unsent attachment message with its caption, shown, and handed to the attachment service,
     * which uploads it and sends the message.
     */
    void sendAttachment(int messageType, String path, String caption) {
        try {
            long messageId = conversationTable.addNewMessageText(newMessageData(messageType, "", path, null).put("caption", caption), true, AppSocket.loginUserID);
            if (messageId <= 0)
                return;
            addNewMessage(String.valueOf(messageId));
            new Thread(new AddRecentMessageRunnable(this, messageId)).start();
            startService(new Intent(this, SingleAttachmetnSentService.class).putExtra("local_id", String.valueOf(messageId)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A tap on recordAudio records a voice message from the microphone, once it may; a voice message
     * that plays stops (1117), and the adapter plays none while it records. The next tap sends it.
     */
    void startRecording() {
        try {
            if (HandlerHolder.chatadapterdata != null)
                HandlerHolder.chatadapterdata.obtainMessage(1117).sendToTarget();
            File folder = new File(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? FileFormatHelper.getInstance().android11audio : FileFormatHelper.getInstance().android11BelowAudio);
            folder.mkdirs();
            recordingPath = new File(folder, "voice_" + System.currentTimeMillis() + ".m4a").getPath();
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(recordingPath);
            recorder.prepare();
            recorder.start();
            isRecording = true;
            ((ImageView) findViewById(R.id.recordAudio)).setImageResource(R.drawable.ic_stop_recording);
        } catch (Exception e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
            showToast(getString(R.string.Record_Audio) + ": " + e.getMessage());
        }
    }

    /** The recording ends; it is sent as a voice message (23) when asked. */
    void stopRecording(boolean send) {
        isRecording = false;
        ((ImageView) findViewById(R.id.recordAudio)).setImageResource(R.drawable.ic_attachment_audio);
        try {
            recorder.stop();
            recorder.release();
            recorder = null;
            if (send)
                sendAttachment(23, recordingPath, "");
        } catch (Exception e) {
            e.printStackTrace();
            if (recorder != null) {
                recorder.release();
                recorder = null;
            }
        }
    }

    /**
     * The permissions asked for a download (1169) or a recording (1170): once all are granted, that
     * download or recording starts.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                return;
        if (requestCode == 1169 && downloadAsked != null && HandlerHolder.chatadapterdata != null)
            HandlerHolder.chatadapterdata.obtainMessage(2, downloadAsked).sendToTarget();
        else if (requestCode == 1170)
            startRecording();
    }

    @Override
    public void onPause() {
        // a recording stops with the screen, unsent
        if (isRecording)
            stopRecording(false);
        // Messages that come while the screen is away count as unread and are notified again.
        AppSocket.SOCKET_OPENED_ACTIVITY = 0;
        HandlerHolder.conversationHandler = null;
        HandlerHolder.mainActivityUiHandler = null;
        openChatAdapter = null;
        receiverId = null;
        super.onPause();
    }

    /**
     * Reads the conversation from the database, oldest first, with a date header wherever the day
     * changes.
     */
    void loadMessages() {
        messageList.clear();
        String lastDate = null;
        for (ChatMessage message : conversationTable.getConversationMessages(receiverId, entityType, AppSocket.loginUserID)) {
            String date = TimeHelper.getInstance().getMessagesDate(message.getCreatedAt());
            if (date != null && !date.equals(lastDate)) {
                ChatMessage header = new ChatMessage();
                header.setHeader(true);
                header.setMessageType(-1);
                header.setChatTimeHeaderLable(date);
                header.setCreatedAt(message.getCreatedAt());
                messageList.add(header);
                lastDate = date;
            }
            messageList.add(message);
        }
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    void scrollToBottom() {
        if (messageList.size() > 0)
            rcvConversationList.scrollToPosition(messageList.size() - 1);
    }

    /**
     * The conversation is seen: its received messages are marked read here and a read receipt is
     * sent for each one that has a server id.
     */
    void markAllSeen() {
        if (receiverId == null)
            return;
        List<Integer> unread = conversationTable.getUnreadReadMessages(receiverId, entityType, false, AppSocket.loginUserID);
        for (Integer messageId : unread) {
            if (messageId != null && messageId > 0)
                sendSeenStatus(String.valueOf(messageId));
        }
        conversationTable.updateAllMessagesAsSeenBySelf(receiverId, entityType, AppSocket.loginUserID);
        for (ChatMessage message : messageList) {
            if (!message.isMine() && !message.isHeader())
                message.setIsRead(1);
        }
        addMessageInRecent(new JSONObject(), 12);
    }

    public void connectToSocket() {
        try {
            mSocket = ((AppSocket) getApplication()).getSocket(AppSocket.loginUserID, 4, socketHandler);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chatBack:
                onBackPressed();
                break;
            case R.id.sendMessage:
                sendMessage();
                break;
            case R.id.chatName:
                // a group's title leads to its profile
                if (entityType == 2)
                    Navigation.getInstance().groupProfile(this, receiverId);
                break;
            case R.id.attachImage:
            case R.id.attachDocument: {
                // up to 5 of the device's pictures (1), or one of its documents (5), picked at a tap
                boolean documents = v.getId() == R.id.attachDocument;
                Intent gallery = new Intent(this, DevicePhotoGalleryActivity.class);
                gallery.putExtra("requestType", documents ? 5 : 1);
                gallery.putExtra("filePicType", 1);
                gallery.putExtra("replyToMessageObj", documents);
                gallery.putExtra("chatactivity", true);
                startActivityForResult(gallery, 1);
                break;
            }
            case R.id.attachContact:
                // the phone book's contacts to send (5); in a reply, one contact picked at a tap
                startActivityForResult(new Intent(this, PickMobileContactActivity.class).putExtra("receiver_id", receiverId).putExtra("entity_type", entityType)
                        .putExtra("reply", replyTo != null).putExtra("is_burnout", is_burnout_active).putExtra("is_read_receipt", !readReceiptUsers.isEmpty()), 5);
                break;
            case R.id.replyClose:
                replyTo = null;
                editing = null;
                replyHolder.setVisibility(View.GONE);
                break;
            case R.id.optionReply:
                startReply(selectedMessages().get(0));
                clearSelection();
                break;
            case R.id.optionEdit:
                startEdit(selectedMessages().get(0));
                clearSelection();
                break;
            case R.id.optionCopy:
                copySelected();
                clearSelection();
                break;
            case R.id.recordAudio:
                if (isRecording)
                    stopRecording(true);
                else if (Helper.getInstance().checkAudioRecordPermissions(this))
                    startRecording();
                else
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1170);
                break;
            case R.id.groupCall:
                // a group's call rings the members picked on the group call list (audio, 3; its video box makes it 2)
                startActivity(new Intent(this, GroupCallList.class).putExtra("group_id", receiverId).putExtra("call_type", 3));
                break;
            case R.id.chatMedia:
                // this conversation's media, documents and links (entity 1 a user, 2 a group)
                startActivity(new Intent(this, GalleryActivity.class).putExtra("entity", entityType).putExtra("entityId", receiverId));
                break;
            case R.id.privateChat:
                privateChat();
                break;
            case R.id.readReceipt:
                startActivityForResult(new Intent(this, ReadReceiptUserSelectActvity.class).putExtra("receiver_id", receiverId)
                        .putStringArrayListExtra("com_torviro_troopim_action_data", readReceiptUsers), 4);
                break;
            case R.id.optionForward: {
                // the selected text goes to whom the forkout screen picks (3)
                Intent forkout = new Intent(this, ForkoutActivity.class);
                forkout.putExtra("message_type", 0);
                forkout.putExtra("message", selectedText());
                forkout.putExtra("receiver_id", receiverId);
                forkout.putExtra("entity_type", entityType);
                startActivityForResult(forkout, 3);
                clearSelection();
                break;
            }
            case R.id.optionInfo: {
                ChatMessage message = selectedMessages().get(0);
                Navigation.getInstance().messageInfo(this, message.getMessageReceiverId(), message.getMsgId(), message.getId(),
                        message.getMessageSenderId(), message.getEntityType(), message.isMine());
                clearSelection();
                break;
            }
            case R.id.optionDelete:
                deleteSelected();
                clearSelection();
                break;
        }
    }

    /**
     * Sends the typed text, unless it holds only spaces and line feeds or the plan refuses it (the
     * text then stays in the box). While a message is being edited the text replaces that message
     * instead.
     */
    public void sendMessage() {
        String text = newMessage.getText().toString();
        if (text.replaceAll(" ", "").replaceAll("\n", "").length() == 0 || refusedByPlan())
            return;
        newMessage.setText("");
        if (editing != null) {
            editMessage(editing, text.trim());
        } else {
            sendTextMessage(text.trim());
        }
        replyTo = null;
        editing = null;
        replyHolder.setVisibility(View.GONE);
    }

    /**
     * Stores the message as unsent, shows it, and sends it encrypted when the socket is connected;
     * otherwise it stays stored with is_sync 0 for the offline sync to send.
     */
    void sendTextMessage(String text) {
        sendTextMessage(0, text);
    }

    void sendTextMessage(int messageType, String text) {
        if (refusedByPlan())
            return;
        try {
            JSONObject data = newMessageData(messageType, text, "", replyTo);
            if (!readReceiptUsers.isEmpty())
                data.put("is_read_receipt", 1).put("read_receipt_users", TextUtils.join(",", readReceiptUsers));
            long messageId = conversationTable.addNewMessageText(data, true, AppSocket.loginUserID);
            if (messageId <= 0)
                return;
            addNewMessage(String.valueOf(messageId));
            new Thread(new AddRecentMessageRunnable(this, messageId)).start();

            if (Helper.getConnectivityStatus(this) && mSocket != null && mSocket.connected()) {
                JSONObject chatMessage = outgoingTextMessage(this, messageId, receiverId, entityType, text);
                chatMessage.put("is_reply", data.optInt("is_reply"));
                chatMessage.put("original_message_id", data.optString("original_message_id"));
                chatMessage.put("is_read_receipt", data.optInt("is_read_receipt")).put("read_receipt_users", data.optString("read_receipt_users"));
                chatMessage.put("status", data.optInt("status", 1));
                if (messageType != 0)   // a contact goes as it is
                    chatMessage.put("message_type", messageType).put("message", text);
                // with no key for the receiver yet (encryption type 2) there is no text: it stays unsent until the key is in
                if (chatMessage.has("message"))
                    mSocket.emit(replyTo != null ? "reply_message" : "send_message", chatMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** While the company's plan is expired nothing is sent, as the share screens refuse it: the user is told so. */
    boolean refusedByPlan() {
        if (isplanExpired)
            showToast(getString(R.string.Your_plan_expired));
        return isplanExpired;
    }

    /** Stores a text or contact (type 2) to another user or group (or this one) as unsent, and sends it as the chat sends its own. */
    void forkout(String toId, int toType, int messageType, String text, boolean mark) {
        if (refusedByPlan())
            return;
        try {
            long messageId = conversationTable.addNewMessageText(newMessageData(toId, toType, messageType, text, "").put("is_forkout", mark ? 1 : 0), true, AppSocket.loginUserID);
            if (messageId <= 0)
                return;
            if (toId.equals(receiverId) && toType == entityType)
                addNewMessage(String.valueOf(messageId));
            new Thread(new AddRecentMessageRunnable(this, messageId)).start();
            if (Helper.getConnectivityStatus(this) && mSocket != null && mSocket.connected()) {
                JSONObject chatMessage = outgoingTextMessage(this, messageId, toId, toType, text).put("is_forkout", mark ? 1 : 0);
                if (messageType != 0)   // a contact goes as it is
                    chatMessage.put("message_type", messageType).put("message", text);
                if (chatMessage.has("message"))
                    mSocket.emit("send_message", chatMessage);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A new message of the login user to this conversation, as it is stored before it is sent.
     */
    JSONObject newMessageData(int messageType, String text, String attachment, ChatMessage reply) throws JSONException {
        JSONObject data = newMessageData(receiverId, entityType, messageType, text, attachment);
        // in a private chat (burnout) a message is the private chat's (3), and burns when it ends
        if (is_burnout_active)
            data.put("status", 3);
        if (reply != null) {
            data.put("is_reply", 1);
            data.put("original_message_id", reply.getMsgId());
            data.put("orizinal_message", conversationTable.getRepliedMessagebject(reply.getMsgId()));
        }
        return data;
    }

    /**
     * A new message of the login user to receiverId, as it is stored before it is sent (also used by
     * the notification's Reply action).
     */
    public static JSONObject newMessageData(String receiverId, int entityType, int messageType, String text, String attachment) throws JSONException {
        String formattedDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS").format(Calendar.getInstance().getTime());
        JSONObject data = new JSONObject();
        data.put("message_type", messageType);
        data.put("message_id", 0);
        data.put("sender_id", AppSocket.loginUserID);
        data.put("receiver_id", receiverId);
        data.put("attachment", attachment);
        data.put("is_reply", 0);
        data.put("original_message_id", "0");
        data.put("is_sync", 0);
        data.put("is_read", 0);
        data.put("is_delivered", 0);
        data.put("created_at", formattedDate);
        data.put("updated_at", formattedDate);
        data.put("entity", entityType);
        data.put("is_group", entityType == 2 ? 1 : 0);
        data.put("message", text);
        return data;
    }

    /** The socket payload of a stored text message (local id messageId), encrypted for its receiver. */
    public static JSONObject outgoingTextMessage(Context context, long messageId, String receiverId, int entityType, String text) throws JSONException {
        SharedPreferences sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        String deviceMessageId = messageId + sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
        JSONObject chatMessage = new JSONObject();
        chatMessage.put("sender_id", AppSocket.loginUserID);
        chatMessage.put("receiver_id", receiverId);
        chatMessage.put("message", Helper.getInstance().cryptLibEncryptMessage(text, Helper.getInstance().getTheEncryptionSecretKey(context, AppSocket.loginUserID, receiverId, entityType, deviceMessageId), entityType, receiverId));
        chatMessage.put("message_type", 0);
        chatMessage.put("attachment", "");
        chatMessage.put("platform", 3);
        chatMessage.put("android_dev_msg_id", deviceMessageId);
        chatMessage.put("entity", entityType);
        chatMessage.put("is_group", entityType == 2 ? 1 : 0);
        return chatMessage;
    }

    /**
     * The edited text is saved and shown at once, and sent encrypted as the message's sender would.
     */
    void editMessage(ChatMessage message, String text) {
        try {
            String editedAt = Helper.getInstance().localTimeToIndiaTime(TimeHelper.getInstance().currentTime());
            JSONObject object = new JSONObject();
            object.put("message_id", message.getMsgId());
            object.put("sender_id", AppSocket.loginUserID);
            object.put("receiver_id", receiverId);
            object.put("message_type", message.getMessageType());
            object.put("is_group", entityType == 2 ? 1 : 0);
            object.put("entity", entityType);
            object.put("is_edited", 1);
            object.put("edited_at", editedAt);
            // the id it was sent with: its local id, then this device's ids
            String deviceMessageId = message.getId() + sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
            object.put("android_dev_msg_id", deviceMessageId);
            conversationTable.updateTheEditMessageWithMessageId(object, message.getMsgId(), text, 1, editedAt, message.getMessageType());
            message.setMessage(text, message.getMessageType());
            message.setIsEdited(1);
            message.setEditedAt(editedAt);
            chatAdapter.notifyDataSetChanged();
            if (mSocket != null && mSocket.connected()) {
                String key = Helper.getInstance().getTheEncryptionSecretKey(this, AppSocket.loginUserID, receiverId, entityType, deviceMessageId);
                object.put("message", Helper.getInstance().cryptLibEncryptMessage(text, key, entityType, receiverId));
                if (object.has("message"))
                    mSocket.emit("edit_message", object);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void startReply(ChatMessage message) {
        replyTo = message;
        editing = null;
        replyHolder.setVisibility(View.VISIBLE);
        replyUserName.setText(message.isMine() ? "You" : Helper.getInstance().captilizeText(reciverName));
        replyMessage.setText(message.getMessage());
        newMessage.requestFocus();
    }

    void startEdit(ChatMessage message) {
        editing = message;
        replyTo = null;
        replyHolder.setVisibility(View.VISIBLE);
        replyUserName.setText(optionEdit.getContentDescription());
        replyMessage.setText(message.getMessage());
        newMessage.setText(message.getMessage());
        newMessage.setSelection(newMessage.getText().length());
    }

    /**
     * The selected messages are deleted here, and for their receivers too when they are the login
     * user's own and sent.
     */
    void deleteSelected() {
        JSONArray ids = new JSONArray();
        for (ChatMessage message : selectedMessages()) {
            if (message.getMsgId() != null && !message.getMsgId().equals("0") && !message.getMsgId().isEmpty()) {
                ids.put(message.getMsgId());
                try {
                    if (message.isMine() && mSocket != null && mSocket.connected()) {
                        JSONObject object = new JSONObject();
                        object.put("message_id", new JSONArray().put(message.getMsgId()));
                        object.put("sender_id", AppSocket.loginUserID);
                        object.put("entity_id", receiverId).put("entity_type", entityType).put("user_id", AppSocket.loginUserID); // as the File Deck's delete names it
                        object.put("receiver_id", receiverId);
                        object.put("is_group", entityType == 2 ? 1 : 0);
                        mSocket.emit("delete_message", object);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                conversationTable.removeTheMessagesFromDbbyId(message.getId());
            }
            message.setStatus(0);
        }
        if (ids.length() > 0)
            conversationTable.updateTheMessageStatus(ids, 0);
        chatAdapter.notifyDataSetChanged();
    }

    void copySelected() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("message", selectedText()));
    }

    String selectedText() {
        StringBuilder text = new StringBuilder();
        for (ChatMessage message : selectedMessages())
            text.append(text.length() > 0 ? "\n" : "").append(message.getMessage());
        return text.toString();
    }

    List<ChatMessage> selectedMessages() {
        List<ChatMessage> list = new ArrayList<>();
        for (ChatMessage message : messageList)
            if (message.isSelected())
                list.add(message);
        return list;
    }

    void clearSelection() {
        for (ChatMessage message : messageList)
            message.setSelected(false);
        chatAdapter.selectionMode = false;
        selectionOptions.setVisibility(View.GONE);
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * Adds the stored message with this local id to the list, unless it is already there.
     */
    void addNewMessage(String localId) {
        for (ChatMessage message : messageList)
            if (localId.equals(message.getId()))
                return;
        ChatMessage message = conversationTable.getMessageByUserAndMessageId(AppSocket.loginUserID, localId, entityType, false, "", false, false, AppSocket.loginUserID);
        if (message == null)
            return;
        String date = TimeHelper.getInstance().getMessagesDate(message.getCreatedAt());
        ChatMessage last = messageList.isEmpty() ? null : messageList.get(messageList.size() - 1);
        if (date != null && (last == null || !date.equals(TimeHelper.getInstance().getMessagesDate(last.getCreatedAt())))) {
            ChatMessage header = new ChatMessage();
            header.setHeader(true);
            header.setMessageType(-1);
            header.setChatTimeHeaderLable(date);
            header.setCreatedAt(message.getCreatedAt());
            messageList.add(header);
        }
        messageList.add(message);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
    }

    ChatMessage findByMessageId(String messageId) {
        for (ChatMessage message : messageList)
            if (messageId != null && messageId.equals(message.getMsgId()))
                return message;
        return null;
    }

    /**
     * Hands the change on to the recent list on the home screen.
     */
    public void addMessageInRecent(JSONObject message, int type) {
        if (HandlerHolder.newmessageUiHandler != null)
            HandlerHolder.newmessageUiHandler.obtainMessage(type, message).sendToTarget();
    }

    public void openChatActivity(String entityId) {
        Navigation.getInstance().chat(this, entityId, 1, 0, MainActivity.FILTER_TYPE, "", false, null);
        finish();
    }

    public void askStoragePermission(String id, String msgId) {
        downloadAsked = msgId;
        ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1169);
    }

    public void showToast(String message) {
        ToastUtil.getInstance().showToast(this, message);
    }

    public void updateDownloadFileStatus(String msgId, String receiverId, int entityType, boolean isDownloaded, String path, String loginUserId) {
        conversationTable.updateAttachment(path, msgId, "");
    }

    // ------------------------------------------------------------------ socket events

    /**
     * Stores a message that came over the socket (ConversationTable keeps its text decrypted) and
     * returns its local id. The other screens store them the same way.
     */
    public static long storeReceivedMessage(Context context, JSONObject object) {
        return ConversationTable.getInstance(context).addOrUpdateMessage(object, true, true, false, false, false, true, true);
    }

    /**
     * The server took a message this device sent: it gets its server id and shows as sent.
     */
    public void socketOnMessageSent(String messageDeviceID, String messageServerID, int read, int delivered) {
        String localId = messageDeviceID.replace(sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", ""), "");
        for (ChatMessage chatMessage : messageList) {
            if (localId.equals(chatMessage.getId())) {
                chatMessage.setMsgId(messageServerID);
                chatMessage.setIsSync(1);
                chatMessage.setIsRead(read);
                chatMessage.setIsDelivered(delivered);
                chatAdapter.notifyDataSetChanged();
                break;
            }
        }
        try {
            JSONObject sentMessageData = new JSONObject();
            sentMessageData.put("deviceMsgId", messageDeviceID);
            sentMessageData.put("messageId", messageServerID);
            sentMessageData.put("read", read);
            sentMessageData.put("delivered", delivered);
            addMessageInRecent(sentMessageData, 8);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A receipt for a message of the login user: delivered, or read (in a group, read by all).
     */
    public void socketOnMessageReceipt(JSONObject args, boolean read) {
        ChatMessage message = findByMessageId(args.optString("message_id"));
        if (!read && (message == null || message.getIsRead() != 1))
            conversationTable.updateSeenStatus(args.optString("message_id"), 0);
        if (message != null && (!read || entityType == 1 || args.optInt("is_read_by_all") == 1)) {
            message.setIsDelivered(1);
            if (read)
                message.setIsRead(1);
            chatAdapter.notifyDataSetChanged();
        }
        addMessageInRecent(args, read ? 10 : 9);
    }

    /**
     * A message came: it is acknowledged as delivered, and shown and read at once when it belongs
     * to this conversation; otherwise it goes to the recent list. Returns whether it is of another conversation.
     */
    public boolean socketOnMessageReceived(long lMessageId, String sender_id) {
        ChatMessage message = conversationTable.getMessageByUserAndMessageId(sender_id, String.valueOf(lMessageId), entityType, true, "", false, false, AppSocket.loginUserID);
        if (message == null)
            return false;
        sendDeliveryStatus(message.getMsgId(), message.getMessageType());
        if (receiverId != null && receiverId.equals(message.getEntityId()) && message.getEntityType() == entityType) {
            addNewMessage(String.valueOf(lMessageId));
            markAllSeen();
            return false;
        } else {
            try {
                JSONObject received = new JSONObject();
                received.put("devMsgId", lMessageId);
                received.put("val", true);
                addMessageInRecent(received, 11);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }
    }

    public void socketOnMessageSendingError(JSONObject eventExtraArgs) {
        if (eventExtraArgs != null) {
            String deviceID = sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
            String messageDeviceID = eventExtraArgs.optString("android_dev_msg_id");
            if (messageDeviceID.contains(deviceID)) {
                conversationTable.removeTheMessagesFromDbbyId(messageDeviceID.replace(deviceID, ""));
                loadMessages();
            }
        }
    }

    public void sendSeenStatus(String tempMessageId) {
        try {
            JSONObject sendData = new JSONObject();
            sendData.put("message_id", tempMessageId);
            sendData.put("receiver_id", AppSocket.loginUserID);
            sendData.put("is_group", entityType == 2 ? 1 : 0);
            if (mSocket != null && mSocket.connected())
                mSocket.emit("message_read", sendData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void sendDeliveryStatus(String msgId, int messageType) {
        // Messages of type 27, and ones with no server id, get no delivery receipt.
        if (messageType == 27 || msgId == null || msgId.equals("0"))
            return;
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

    /**
     * Messages deleted (status 0) or recalled (status 2) by their sender; the payload names one id
     * or an array of them.
     */
    public static JSONArray deleteMessageIdsFromDB(Context context, JSONObject delete_message, int status) {
        JSONArray ids = delete_message.optJSONArray("message_id");
        if (ids == null)
            ids = new JSONArray().put(delete_message.optString("message_id"));
        // another user's delete of his own message reads as taken back (2), not as the login user's delete (0)
        if (status == 0 && !delete_message.optString("sender_id", AppSocket.loginUserID).equals(AppSocket.loginUserID))
            status = 2;
        ConversationTable.getInstance(context).updateTheMessageStatus(ids, status);
        return ids;
    }

    /**
     * Asks the receiver for a private chat of PRIVATE_CHAT_MINUTES (init_private_chat); when the receiver has asked for one
     * (pending, status 2, in the burn list), grants it from now instead (private_chat_permission 1, the server's GMT time).
     */
    void privateChat() {
        try {
            JSONObject data = new JSONObject().put("entity_id", receiverId).put("user_id", AppSocket.loginUserID).put("time", PRIVATE_CHAT_MINUTES);
            if (Helper.getInstance().getTheBurnoutUserPendingAvailable(receiverId, entityType)) {
                String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
                mSocket.emit(SocketConstants.PRIVATE_CHAT_PERMISSION, data.put("permission", 1).put("start_time", Helper.getInstance().localTimeToIndiaTime(now)));
            } else {
                mSocket.emit(SocketConstants.INIT_PRIVATE_CHAT, data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A private chat's request (200001), answer (200002) or end (200003), taken as home takes it
     * (MainActivity.takePrivateChat): the open chat turns private, or back, at once.
     */
    void onPrivateChat(int code, JSONObject data) throws Exception {
        MainActivity.takePrivateChat(this, code, data);
        is_burnout_active = Helper.getInstance().getTheBurnoutUserAvailable(receiverId, entityType);
        loadMessages();
    }

    /**
     * The socket events AppSocket hands to this screen; the calls go to takeCallEvent, a group's,
     * a new user's and the server's logout events to home's takeGroupOrSessionEvent.
     */
    public Handler socketHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 8: {
                        JSONArray messages = (JSONArray) msg.obj;
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject object = messages.getJSONObject(i);
                            long localId = storeReceivedMessage(ChatActivity.this, object);
                            if (localId > 0) {
                                boolean otherChat = socketOnMessageReceived(localId, object.optString("sender_id"));
                                // notified as home notifies: this chat's own texts not while it is in front (4), but once the user has left it; another chat's at once
                                NotificationHelper.getInstance().sendNotification(ChatActivity.this, otherChat, false, false);
                            }
                        }
                        break;
                    }
                    case 9: {
                        JSONArray messages = (JSONArray) msg.obj;
                        for (int i = 0; i < messages.length(); i++) {
                            JSONObject object = messages.getJSONObject(i);
                            conversationTable.updateMessageSent(object);
                            socketOnMessageSent(object.optString("android_dev_msg_id"), object.optString("message_id"), object.optInt("is_read"), object.optInt("is_delivered"));
                        }
                        break;
                    }
                    case 1:
                        // connected again: the texts of this chat written offline go out
                        ((AppSocket) getApplication()).checkAndSentTheUserUnsentMessages(receiverId);
                        break;
                    case 18: {
                        // the server took a message sent offline: it gets its server id and shows as sent
                        JSONObject object = (JSONObject) msg.obj;
                        conversationTable.updateMessageSent(object);
                        socketOnMessageSent(object.optString("android_dev_msg_id"), object.optString("message_id"), object.optInt("is_read"), object.optInt("is_delivered"));
                        break;
                    }
                    case 10:
                        socketOnMessageReceipt((JSONObject) msg.obj, false);
                        break;
                    case 11:
                        socketOnMessageReceipt((JSONObject) msg.obj, true);
                        break;
                    case 12:
                        socketOnMessageSendingError((JSONObject) msg.obj);
                        break;
                    case 200001:
                    case 200002:
                    case 200003:
                        onPrivateChat(msg.what, (JSONObject) msg.obj);
                        break;
                    case 13:
                    case 14:
                    case 16:
                    case 19:
                        // a group made or changed, a new user, a logout from the server: taken as home takes them
                        MainActivity.takeGroupOrSessionEvent(ChatActivity.this, msg);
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
                        // a call, its answer, its end: it rings here as on home
                        takeCallEvent(msg);
                        break;
                    case 100006:
                    case 100009: {
                        int status = msg.what == 100006 ? 0 : 2;
                        deleteMessageIdsFromDB(ChatActivity.this, (JSONObject) msg.obj, status);
                        loadMessages();
                        addMessageInRecent((JSONObject) msg.obj, status == 0 ? 77 : 78);
                        // a text taken back is no longer read in its notification
                        NotificationHelper.getInstance().sendNotifications(ChatActivity.this, false, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * What other screens, services and dialogs tell this one (HandlerHolder.conversationHandler):
     * edits (1151), a reply asked from the full message (17), refreshes (20, 28, 30; 2 after a sync, which marks its messages seen), a read
     * receipt asked of the login user (31), the network back (3), attachment downloads (61, 63, 64), a private chat's
     * end (1114, AlarmReceiver) and the other alarms that home ends (1115, 1134, 1135).
     */
    public Handler conversationHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 1151: {
                        JSONObject object = (JSONObject) msg.obj;
                        ChatMessage message = findByMessageId(object.optString("message_id"));
                        if (message != null) {
                            message.setMessage(object.optString("message"), message.getMessageType());
                            message.setIsEdited(1);
                            message.setEditedAt(object.optString("edited_at"));
                            chatAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 17: {
                        ChatMessage message = findByMessageId(String.valueOf(msg.obj));
                        if (message != null)
                            startReply(message);
                        break;
                    }
                    case 2:
                        // the sync stored messages (the chat is in front): they are seen, as a message received here is
                        markAllSeen();
                    case 20:
                    case 28:
                    case 30:
                        loadMessages();
                        break;
                    case 3:
                        // the network is back (NetworkListnerReceiver): the socket connects again
                        connectToSocket();
                        break;
                    case 1114: {
                        // a private chat's end alarm (onPrivateChat): its texts burn here, and the other side is told to burn them
                        String other = String.valueOf(((Alarm) msg.obj).getId());
                        conversationTable.updateTheBurnoutMessages(other, 1, AppSocket.loginUserID);
                        if (mSocket != null && mSocket.connected())
                            mSocket.emit(SocketConstants.END_PRIVATE_CHAT, new JSONObject().put("entity_id", other));
                        onPrivateChat(200003, new JSONObject().put("user_id", other));
                        break;
                    }
                    case 1115:
                    case 1134:
                    case 1135:
                        // an unanswered request's reminder, a location tracking's end: ended as home ends them
                        SocketService.endByAlarm((AppSocket) getApplication(), msg.what, (Alarm) msg.obj);
                        break;
                    case 61:
                        // a download of an attachment (FileDownLoader): its progress, its end and its error
                        chatAdapter.setDownloadProgress((JSONObject) msg.obj);
                        break;
                    case 64:
                        chatAdapter.onDownloadCompleted((JSONObject) msg.obj);
                        break;
                    case 63:
                        chatAdapter.onDownloadError(((JSONObject) msg.obj).optString("message_id"), ((JSONObject) msg.obj).optString("message"));
                        break;
                    case 31: {
                        ChatMessage message = (ChatMessage) msg.obj;
                        conversationTable.updateMessageReadReceiptStatus(message.getMsgId(), receiverId, entityType);
                        message.setReadReceiptStatus(1);
                        JSONObject object = new JSONObject();
                        object.put("message_id", message.getMsgId());
                        object.put("receiver_id", AppSocket.loginUserID);
                        if (mSocket != null && mSocket.connected())
                            mSocket.emit("read_receipt", object);
                        chatAdapter.notifyDataSetChanged();
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * What the chat adapter tells this screen: the selection (8/21 shown, 11/10 its count, 9 none,
     * 14/15 copy shown or not), a long message or snippet to open in full (16), a tap on a reply's
     * quote (19), a contact's number to dial (13) and a downloaded picture or video to view (6, 4).
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                switch (msg.what) {
                    case 8:
                    case 21: {
                        boolean single = msg.what == 8;
                        selectionOptions.setVisibility(View.VISIBLE);
                        optionReply.setVisibility(single ? View.VISIBLE : View.GONE);
                        optionInfo.setVisibility(single ? View.VISIBLE : View.GONE);
                        List<ChatMessage> selected = selectedMessages();
                        boolean ownText = single && selected.size() == 1 && selected.get(0).isMine() && selected.get(0).getMessageType() == 0 && selected.get(0).getStatus() != 0;
                        optionEdit.setVisibility(ownText ? View.VISIBLE : View.GONE);
                        break;
                    }
                    case 11:
                    case 10:
                        selectedCount.setText(String.valueOf(selectedMessages().size()));
                        break;
                    case 9:
                        selectionOptions.setVisibility(View.GONE);
                        break;
                    case 14:
                        optionCopy.setVisibility(View.VISIBLE);
                        break;
                    case 15:
                        optionCopy.setVisibility(View.GONE);
                        break;
                    case 16: {
                        ChatMessage message = (ChatMessage) msg.obj;
                        if (message.getMessageType() == 26) {
                            Intent intent = new Intent(ChatActivity.this, CodeSnippetViewActivity.class);
                            intent.putExtra("message", message);
                            intent.putExtra("name", reciverName);
                            intent.putExtra("message_id", message.getMsgId());
                            intent.putExtra("isActiveMember", true);
                            startActivity(intent);
                        } else {
                            ShowFullMessageDialog dialog = new ShowFullMessageDialog(ChatActivity.this);
                            dialog.setMessageObject(ChatActivity.this, message, conversationHandler, reciverName, false, message.getMsgId());
                            dialog.show();
                        }
                        break;
                    }
                    case 19: {
                        ChatMessage message = messageList.get((int) msg.obj);
                        ChatMessage original = message == null ? null : findByMessageId(String.valueOf(message.getOriginalMessageId()));
                        if (original != null) {
                            original.setBackground(true);
                            rcvConversationList.scrollToPosition(messageList.indexOf(original));
                            chatAdapter.notifyDataSetChanged();
                        }
                        break;
                    }
                    case 13:
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + msg.obj)));
                        break;
                    case 6:
                    case 4: {
                        // a downloaded picture (6) or video (4): the viewer over this chat's media
                        JSONObject file = (JSONObject) msg.obj;
                        Navigation.getInstance().imageViewer(ChatActivity.this, getSupportFragmentManager(), file.optString("path"), file.optString("rowid"), receiverId, entityType, entityType == 2, true);
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
