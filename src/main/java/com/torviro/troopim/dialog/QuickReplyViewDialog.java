/*
 * A bottom-sheet dialog for replying to one conversation without opening it. It lists that
 * conversation's unread messages from the local ConversationTable, shows the contact or group
 * header, and sends a text reply. setQuickDialog must be called before the sheet is shown, because
 * setupDialog reads the context and History it stores. setupDialog then loads the user and
 * receiver ids, takes the shared socket and builds the views. Keystrokes emit typing events and
 * resize the input box, while a send stores the message locally first and emits it to the socket
 * only when the device is online and the socket is connected.
 */
package com.torviro.troopim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.chat.recent.QuickReplyAdapter;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class QuickReplyViewDialog extends BottomSheetDialogFragment implements View.OnClickListener {
    SharedPreferences sharedPreferences;
    int position;
    History message;
    /**
     * Starts empty, so on the first setTheAdapter call the header-merge check is skipped and the
     * list holds only the unread messages read from the database.
     */
    List<ChatMessage> messageList = new ArrayList<>();
    TextView replyunreadMesgCount,replyuserName,reply_no_user_pic;
    ImageView replyuserPic,replygroupIcon,replypined,close_view;
    View replyuserStatus;
    RecyclerView unreadMeessagesList;
    LinearLayoutManager linearLayoutManager;
    EditText replynewMesg;
    ImageButton recordVoice,replysendMessage;
    RelativeLayout newMesgHolder;
    Context context;
    String newMessage,userId,receiverId;
    ConversationTable conversationTable;
    /**
     * Runs onTypingTimeout; the callback is removed and re-posted on each keystroke, so only the
     * last one posted can fire.
     */
    private Handler mTypingHandler = new Handler();
    Socket mSocket;
    int entityType;
    /**
     * Set on every text change and cleared by the timeout, so the stop-typing event is emitted at
     * most once per burst of typing.
     */
    boolean mTyping = false;
    Handler handler;
    View contentView;
    int line_count = 0;
    /**
     * Time of the last accepted send tap, compared against SystemClock.elapsedRealtime in onClick.
     */
    private long mLastClickTime = 0;
    /**
     * Milliseconds without a text change after which the timeout reports that typing stopped.
     */
    private static final int TYPING_TIMER_LENGTH = 1000;
    @Override
    public void setupDialog(Dialog dialog, int style) {
        // The style argument passed in by the framework is replaced with the app's common dialog
        // style.
        super.setupDialog(dialog, R.style.common_dialog);
        sharedPreferences = getActivity().getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        contentView = View.inflate(getContext(), R.layout.quickreply_item_view, null);
        // Once the layout is set as content, its parent container is made transparent so only the
        // inflated layout's own background shows; this uses the context from setQuickDialog, which
        // must already be set.
        dialog.setContentView(contentView);
        ((View) contentView.getParent()).setBackgroundColor(ContextCompat.getColor(context, android.R.color.transparent));
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(getActivity());
        }
        // Must run before initViews, because setTheAdapter and the typing events need message,
        // receiverId and entityType.
        getTheValues();
        // The socket comes from the Application object; setTyping and sendTextMessage check that
        // it is non-null and connected before emitting.
        mSocket = ((AppSocket)getActivity().getApplication()).getSocketOn();
        initViews();
    }
//Reads the user and receiver ids used in the socket events
    private void getTheValues() {
        userId = sharedPreferences.getString("user_id", "");
        receiverId = message.getEntityId();
        entityType = message.getEntityType();
    }
    private void initViews() {
        replyuserStatus = contentView.findViewById(R.id.replyuserStatus);
        reply_no_user_pic = contentView.findViewById(R.id.reply_no_user_pic);
        replyuserName = contentView.findViewById(R.id.replyuserName);
        replyunreadMesgCount = contentView.findViewById(R.id.replyunreadMesgCount);
        replyuserPic = contentView.findViewById(R.id.replyuserPic);
        replygroupIcon = contentView.findViewById(R.id.replygroupIcon);
        replypined = contentView.findViewById(R.id.replypined);
        close_view = contentView.findViewById(R.id.close_view);
        close_view.setOnClickListener(this);
        replynewMesg = contentView.findViewById(R.id.replynewMesg);
        recordVoice = contentView.findViewById(R.id.recordVoice);
        replysendMessage = contentView.findViewById(R.id.replysendMessage);
        replysendMessage.setOnClickListener(this);
        unreadMeessagesList = contentView.findViewById(R.id.unreadMeessagesList);
        newMesgHolder = contentView.findViewById(R.id.newMesgHolder);
        linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        // Reverse layout draws the list from the bottom, so the first item in messageList sits at
        // the bottom next to the input box.
        linearLayoutManager.setReverseLayout(true);
        // Fills messageList before the adapter is created below, so the adapter starts with the
        // unread messages already in place.
        setTheAdapter(message);
        Helper.getInstance().openKeyBoard(getActivity(), replynewMesg);
        QuickReplyAdapter quickReplyAdapter = new QuickReplyAdapter(context, messageList);
        unreadMeessagesList.setLayoutManager(linearLayoutManager);
        unreadMeessagesList.setNestedScrollingEnabled(false);
        unreadMeessagesList.setAdapter(quickReplyAdapter);
        setTheViews();
        makeDialogAsFullScreen();
        replynewMesg.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Each change emits typing 1 while the box has text and 0 once it is empty, and
                // the send button shows only when the text has non-space characters; e.g. "  "
                // emits typing 1 but keeps the button hidden.
                try {
                    AppSocket.SOCKET_OPENED_ACTIVITY = 3;
                    mTyping = true;
                    if (s.length() > 0) {
                        setTyping(1);
                    } else {
                        setTyping(0);
                    }
                    if (s.toString().trim().length() > 0) {
                        replysendMessage.setVisibility(View.VISIBLE);
                    } else {
                        replysendMessage.setVisibility(View.GONE);
                    }
                    // The line count drives the box height; e.g. text wrapping onto a third line
                    // switches the holder to the tallest size.
                    line_count = replynewMesg.getLineCount();
                    setTheMessageBoxSize(line_count);
                    // Removing before posting restarts the 1000 ms window, so the timeout fires
                    // only after a full second with no change.
                    mTypingHandler.removeCallbacks(onTypingTimeout);
                    mTypingHandler.postDelayed(onTypingTimeout, TYPING_TIMER_LENGTH);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

    }

    /**
     * Picks one of three fixed heights for the input holder: one line uses chatReplyAttchmentSize,
     * two lines galleryDocLinkItemheight, and three or more groupProfilePic; a count of 0 falls to
     * the one-line size.
     */
    private void setTheMessageBoxSize(int line_count) {
        try{
            if(line_count > 2){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newMesgHolder.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.groupProfilePic);
                newMesgHolder.setLayoutParams(params);
            }else if(line_count > 1){
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newMesgHolder.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.galleryDocLinkItemheight);
                newMesgHolder.setLayoutParams(params);
            }else{
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) newMesgHolder.getLayoutParams();
                params.height = getResources().getDimensionPixelSize(R.dimen.chatReplyAttchmentSize);
                newMesgHolder.setLayoutParams(params);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private Runnable onTypingTimeout = new Runnable() {
        @Override
        public void run() {
            try {
                // If the flag was already cleared, the stop event is not sent again.
                if (!mTyping)
                    return;

                mTyping = false;
                setTyping(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Emits a typing event only when the socket exists and is connected, otherwise does nothing;
     * is_group is 1 for groups and 0 for every other entity type, and the first name is read from
     * preferences on each call.
     */
    public JSONObject setTyping(int type) {
        try {
            if (mSocket != null && mSocket.connected()) {
                JSONObject data = new JSONObject();
                data.put("user_id", userId);
                data.put("receiver_id", receiverId);
                data.put("typing_user_name", sharedPreferences.getString("user_f_name", ""));
                if (entityType == Values.Entity.GROUP)
                    data.put("is_group", 1);
                else
                    data.put("is_group", 0);
                data.put("typing", type);
                mSocket.emit("typing", data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Sets the sheet to wrap its content and, when a BottomSheetBehavior is attached, opens it
     * collapsed at half the screen height and sizes the message list to fit under it.
     */
    public void makeDialogAsFullScreen() {
        View view = (View) contentView.getParent();
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) view.getLayoutParams();
        params.height = CoordinatorLayout.LayoutParams.WRAP_CONTENT;

        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            DisplayMetrics metrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
            int height = metrics.heightPixels;
            ((BottomSheetBehavior) behavior).setPeekHeight(height/2);
            ((BottomSheetBehavior) behavior).setState(BottomSheetBehavior.STATE_COLLAPSED);
            ViewGroup.LayoutParams layoutParams = unreadMeessagesList.getLayoutParams();
            // The list gets half the screen minus four times the input holder's current height;
            // e.g. a 1920 px tall screen with a 100 px holder gives a 960 px peek and a 560 px
            // list.
            layoutParams.height = height/2 - (newMesgHolder.getLayoutParams().height + newMesgHolder.getLayoutParams().height + newMesgHolder.getLayoutParams().height + newMesgHolder.getLayoutParams().height);
            unreadMeessagesList.setLayoutParams(layoutParams);
        }
    }

    /**
     * For single users the status dot is chosen in the order online, then do-not-disturb, then
     * offline, and it is hidden when offline; groups show the group icon and no dot.
     */
    private void setTheViews() {
        if(message.getEntityType() == Values.Entity.USER){
            if(message.isOnline()){
                replyuserStatus.setBackgroundResource(R.color.colorOnline);
                replyuserStatus.setVisibility(View.VISIBLE);
            }else if(message.getIsDnd()) {
                replyuserStatus.setBackgroundResource(R.color.dnd_color);
                replyuserStatus.setVisibility(View.VISIBLE);
            }else{
                replyuserStatus.setBackgroundResource(R.color.colorOfline);
                replyuserStatus.setVisibility(View.INVISIBLE);
            }
            replygroupIcon.setVisibility(View.GONE);
        }else {
            replygroupIcon.setVisibility(View.VISIBLE);
            replyuserStatus.setVisibility(View.INVISIBLE);
        }
        // A missing, blank or literal "null" picture falls back to initials built from the search
        // string.
        if(message.getEntityPic() == null || message.getEntityPic().trim().isEmpty() || message.getEntityPic().equals("null")){
            replyuserPic.setVisibility(View.GONE);
            reply_no_user_pic.setVisibility(View.VISIBLE);
            reply_no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(message.getSearchString()));
            // In the light theme the initials color index is the entity name's length modulo 8, so
            // it stays within 0 to 7; e.g. a six-letter name uses entry 6.
            if(Theme.PRESENT_THEME == Theme.DARK_THEME)
                reply_no_user_pic.setTextColor(ContextCompat.getColor(context, R.color.white_color));
            else
                reply_no_user_pic.setTextColor(Color.parseColor(Values.AppColors.COLOR_GROUP_CHAT_USER_NAMES[message.getEntityName().length()%8]));
        }else{
            replyuserPic.setVisibility(View.VISIBLE);
            reply_no_user_pic.setVisibility(View.GONE);
            // The stored picture value is turned into a loadable path; Glide shows the default
            // avatar while loading and on failure, and rounds the image.
            String filePath = Helper.getInstance().getAttachmentPath(context, message.getEntityPic());
            Glide.with(context).load(filePath)
                    .error(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_no_user_pic))
                    .transform(new GlideRoundImageTransform(context))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(replyuserPic);
        }
        replyuserName.setText(Helper.getInstance().captilizeText(message.getEntityName()));
    }

    /**
     * Loads the unread messages for this conversation and marks which ones start a run from the
     * same sender, so only the first message of each run shows the name and spacing.
     */
    private void setTheAdapter(History message) {
        if(message!=null) {
            replyunreadMesgCount.setText(String.valueOf(message.getUnreadCount()));
            if(conversationTable == null){
                conversationTable = ConversationTable.getInstance(getActivity());
            }
            // Reads the unread messages of this entity for the logged-in user; the arguments false
            // and 0 are passed as they stand.
            List<ChatMessage> unreadChatMessages = conversationTable.getUnreadReadMessagesList(message.getEntityId(), message.getEntityType(), false, 0, AppSocket.loginUserID);

            if (unreadChatMessages != null && unreadChatMessages.size() > 0) {

                // If the first new message has the same date header label as the last held item
                // and that item is a header, the held header is dropped so the label does not show
                // twice.
                if (messageList != null && messageList.size() > 0 && unreadChatMessages.get(0).getChatTimeHeaderLable() != null && messageList.get(messageList.size() - 1).getChatTimeHeaderLable() != null) {
                    if (unreadChatMessages.get(0).getChatTimeHeaderLable().equals(messageList.get(messageList.size() - 1).getChatTimeHeaderLable())) {
                        if (messageList.get(messageList.size() - 1).isHeader()) {
                            messageList.remove(messageList.size() - 1);
                        }
                    }
                }

                messageList.addAll(unreadChatMessages);

                if (messageList != null && messageList.size() > 0) {
                    // The grouping loop walks the reversed list, so runs are counted from the
                    // other end of the database order; the list is reversed back afterwards.
                    Collections.reverse(messageList);

                    String lastSenderId = null;
                    String tempSenderId;
                    // logic to identify the consecutive messages from same user
                    for (int i = 0; i < messageList.size(); i++) {
                        if (messageList.get(i).getEntityType() == Values.Entity.GROUP) {
                            tempSenderId = messageList.get(i).getMessageSenderId();
                        } else {
                            tempSenderId = messageList.get(i).getUserId();
                        }
                        // Worked case: senders A, A, B give A with name and space, the second A
                        // with an empty name and no space, then B with name and space.
                        if (lastSenderId == null || !lastSenderId.equals(tempSenderId)) {
                            lastSenderId = tempSenderId;
                            messageList.get(i).setSetSpace(true); // show the space and the username layout
                            messageList.get(i).setUsername(messageList.get(i).getUsername()); // show the username layout
                        } else {
                            messageList.get(i).setUsername("");
                            messageList.get(i).setSetSpace(false); // hide the space and the username layout
                        }
                        // A header row breaks a run, so the first message after a date header
                        // always shows its sender again.
                        if (messageList.get(i).isHeader()) {
                            lastSenderId = null;
                        }
                    }
                }
            }

            // Restores the original order for the adapter; this also runs when no unread messages
            // were found but the list already held items.
            if (messageList != null && messageList.size() > 0) {
                Collections.reverse(messageList);
            }
        }
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.replysendMessage:
                // ignore repeated taps within 800 ms
                if (SystemClock.elapsedRealtime() - mLastClickTime < 800) return;
                mLastClickTime = SystemClock.elapsedRealtime();
                try {
                    replysendMessage.setVisibility(View.GONE);
                    // The text is read before the box is cleared, because clearing fires
                    // onTextChanged, which emits typing 0 and hides the send button.
                    newMessage = replynewMesg.getText().toString();
                    if (replynewMesg != null)
                        replynewMesg.setText("");

                    sendMessage();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.close_view:
                dismiss();
                break;
        }
    }
//Sends the typed message unless it only contains spaces and new lines
    public void sendMessage() {
        try {
            String sendMsgVal = newMessage;
            // Only spaces and newlines are stripped for this check; e.g. "  \n " is dropped, while
            // the text that passes is sent with its own content and trimmed later.
            String value = sendMsgVal.replaceAll(" ", "");
            value = value.replaceAll("\n", "");

            if(value.length()==0){
                // Not to send messages having all spaces
                return;
            }else{
                sendTextMessage();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

//to send message
    public void sendTextMessage() {
        try {
            // The text is trimmed only after the emptiness check, and the trimmed value is both
            // stored and sent.
            if (!newMessage.isEmpty()) {
                newMessage = newMessage.trim();
                JSONObject data = new JSONObject();
                Calendar calendar = Calendar.getInstance();
                // created_at and updated_at both get this same local time string.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                String formattedDate = sdf.format(calendar.getTime());
                data.put("message_type", Values.MessageType.MESSAGE_TYPE_TEXT);
                data.put("message_id", 0);
                data.put("is_forward", 0);
                data.put("is_forkout", 0);
                data.put("sender_id", userId);
                data.put("receiver_id", receiverId);
                data.put("attachment", "");
                data.put("is_reply", 0);
                data.put("original_message_id", 0);
                data.put("is_sync", 0);
                data.put("is_read", 0);
                data.put("is_delivered", 0);
                data.put("created_at", formattedDate);
                data.put("updated_at", formattedDate);
                data.put("entity", entityType);
                if (entityType == Values.Entity.USER)
                    data.put("is_group", 0);
                else if (entityType ==Values.Entity.GROUP)
                    data.put("is_group", 1);
                data.put("message", newMessage);
                // The message is stored locally first; a positive row id means it was saved, and
                // nothing is posted or sent otherwise.
                long messageId = conversationTable.addNewMessageText(data, true, AppSocket.loginUserID);
                if (messageId > 0) {
                    // Update in the adapter
                    try {
                        JSONObject msg = new JSONObject();
                        msg.put("devMsgId", messageId);
                        msg.put("val", false);
                        if (HandlerHolder.newmessageUiHandler != null) {
                            // Tells whichever screen owns newmessageUiHandler about the new local
                            // message by its row id; what code 11 does is up to that handler.
                            HandlerHolder.newmessageUiHandler.obtainMessage(11, msg).sendToTarget();
                        }

                        // Sending to socket
                        if (Helper.getConnectivityStatus(getActivity())) {
                            // Sending happens only when the device reports connectivity and the
                            // socket is connected; otherwise the message stays only in the local
                            // table.
                            if (mSocket != null && mSocket.connected()) {
                                JSONObject chatMessage = new JSONObject();
                                chatMessage.put("sender_id", AppSocket.loginUserID);
                                chatMessage.put("receiver_id", receiverId);
                                // Joins the local row id with the stored device id and uuid, e.g.
                                // row 42 gives "42" followed by both strings; the same value
                                // derives the encryption key and is sent as android_dev_msg_id.
                                String deviceMessageId = messageId + sharedPreferences.getString("device_id", "") + sharedPreferences.getString("uuid_number", "");
                                // The socket payload carries the encrypted text, while the local
                                // table keeps the plain trimmed text.
                                String encryptedText = Helper.getInstance().cryptLibEncryptMessage(newMessage, Helper.getInstance().getTheEncryptionSecretKey(context, AppSocket.loginUserID, chatMessage.optString("receiver_id"), entityType, deviceMessageId), entityType, receiverId);
                                chatMessage.put("message", encryptedText);
                                chatMessage.put("message_type", Values.MessageType.MESSAGE_TYPE_TEXT);
                                chatMessage.put("attachment", "");
                                chatMessage.put("platform", Values.PLATFORM_ANDROID);
                                chatMessage.put("android_dev_msg_id", deviceMessageId);
                                chatMessage.put("entity", entityType);
                                mSocket.emit("send_message", chatMessage);
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
//To set the dialog
    public void setQuickDialog(Context context, History data, int position, Handler handler) {
        // Stores the values setupDialog depends on, so it has to be called before the sheet is
        // shown.
        this.context = context;
        this.message = data;
        this.position = position;
        this.handler = handler;
    }
}
