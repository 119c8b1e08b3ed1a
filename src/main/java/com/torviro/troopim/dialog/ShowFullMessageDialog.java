/*
 * Dialog that shows one chat message in full, with the chat name, time, delivery status and
 * buttons to reply, forward, open info or close. The caller builds it, calls setMessageObject and
 * then shows it, because onCreate fills the views from the stored fields. While it is open its
 * uiHandler sits in HandlerHolder.fullmessageHandler, so other code can post updates to it. Codes
 * 8, 9, 10 and 22 replace the message and redraw when the ids match; 77 and 78 close it for the
 * same message; 34, 39 and 40 close it in every case. dismiss clears the registration, and reply
 * and forward hand message_id back to the caller's handler.
 */
package com.torviro.troopim.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;

public class ShowFullMessageDialog extends Dialog implements View.OnClickListener {
    Context context;
    View contentView;
    TextView entityName;
    TextView messageHolder;
    LinearLayout message_view_holder;
    ScrollView new_message;

    ImageView msgSentStatus;

    String loginuser_id;
    ChatMessage message;
    SharedPreferences sharedPreferences;
    String userName, chatName;
    ImageView messageClose, messageRply, messageFrwd, messageInfo;
    TextView message_time;
    Handler handler;
    String message_id;
    boolean is_not_group_member = false;

    public ShowFullMessageDialog(Context context) {
        // The context is kept for preferences, resources and the screen metrics used in onCreate.
        super(context, R.style.common_dialog);
        this.context = context;
    }

    /**
     * this is for setting message object to the class when calling this dialog
     *
     * @param context             - context
     * @param message             - Message
     * @param handler             - handler of the activity launching this dialog
     * @param chatName
     * @param is_not_group_member
     * @param message_id
     */
    public void setMessageObject(Context context, ChatMessage message, Handler handler, String chatName, boolean is_not_group_member, String message_id) {
        // Only stores references; the views are filled in onCreate, so calling this after the
        // dialog is shown does not redraw it.
        this.message = message;
        this.chatName = chatName;
        this.handler = handler;
        this.is_not_group_member = is_not_group_member;
        this.message_id = message_id;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //read the logged in user's name from shared preferences
        sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // userName joins the stored first and last names with a space, so two missing names give a
        // single space.
        userName = sharedPreferences.getString("user_f_name", "") + " " + sharedPreferences.getString("user_l_name", "");
        //register the handler so incoming updates refresh the views
        HandlerHolder.fullmessageHandler = uiHandler;
        // uiHandler is put in HandlerHolder before the views exist and stays there until dismiss()
        // clears it.
        setContentView(R.layout.dialogfullmessage);
        // Width is 95 percent of the screen, for example 1080 pixels wide gives 1026.
        getWindow().getAttributes().width = (int) (getDeviceMetrics(context).widthPixels * 0.95);
        initview();

    }

    /**
     * this handler receives message updates and refreshes or closes the dialog
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Each msg.obj is cast to ChatMessage, so senders of these codes must attach one.
            switch (msg.what) {
                // Codes 8, 9, 10 and 22 all redraw the same way; updatheViews ignores updates for
                // other messages.
                case 8:
                    ChatMessage chatMessage = (ChatMessage) msg.obj;
                    updatheViews(chatMessage);
                    break;
                case 9:
                    ChatMessage chatMessage9 = (ChatMessage) msg.obj;
                    updatheViews(chatMessage9);
                    break;
                // Codes 77 and 78 close the dialog only when the posted message has the same id as
                // the one shown.
                case 78:
                    ChatMessage chatMessage78 = (ChatMessage) msg.obj;
                    checkAndDismiss(chatMessage78);
                    break;
                // Codes 34, 39 and 40 close the dialog without looking at msg.obj.
                case 34:
                    dismiss();
                    break;
                case 10:
                    ChatMessage chatMessage10 = (ChatMessage) msg.obj;
                    updatheViews(chatMessage10);
                    break;
                case 77:
                    ChatMessage chatMessage77 = (ChatMessage) msg.obj;
                    checkAndDismiss(chatMessage77);
                    break;
                case 22:
                    ChatMessage message = (ChatMessage) msg.obj;
                    updatheViews(message);
                    break;
                case 39:
                    dismiss();
                    break;
                case 40:
                    dismiss();
                    break;
            }
        }
    };

    private void checkAndDismiss(ChatMessage chatMessage) {
        try {
            if(chatMessage!=null) {
                // A null update, an unset message or a message without an id leaves the dialog
                // open.
                if (message != null && message.getId() != null && message.getId().equals(chatMessage.getId())) {
                    dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * this method is for checing and updating the views present in the dialog
     *
     * @param chatMessage
     */
    private void updatheViews(ChatMessage chatMessage) {
        try {
            // A null chatMessage throws inside the try and is only logged, leaving the views
            // unchanged.
            if (message != null) {
                if (message != null && message.getId() != null && message.getId().equals(chatMessage.getId())) {
                    // The whole object is replaced so setData picks up the new read, delivery and
                    // sync flags.
                    message = chatMessage;
                    setData();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * this is for getting device width and height
     *
     * @param context
     * @return
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * this is for initializing all the views in the dialog
     */
    private void initview() {
        messageHolder = (TextView) findViewById(R.id.message);
        entityName = (TextView) findViewById(R.id.entityName);
        messageClose = (ImageView) findViewById(R.id.messageClose);
        messageRply = (ImageView) findViewById(R.id.messageRply);
        messageFrwd = (ImageView) findViewById(R.id.messageFrwd);
        msgSentStatus = findViewById(R.id.msgSentStatus);
        messageInfo = (ImageView) findViewById(R.id.messageInfo);
        message_time = findViewById(R.id.message_time);
        message_view_holder = findViewById(R.id.message_view_holder);
        new_message = (ScrollView) findViewById(R.id.new_message);
        messageInfo.setOnClickListener(this);
        messageClose.setOnClickListener(this);
        messageRply.setOnClickListener(this);
        messageFrwd.setOnClickListener(this);
        // Reply is hidden for users outside the group; the flag comes from setMessageObject.
        if (is_not_group_member) {//if the user are not part of group and they viewed this message
            messageRply.setVisibility(View.GONE);
        } else {
            messageRply.setVisibility(View.VISIBLE);
        }
        // The static flags from ChatActivity are read once here, so a later change does not alter
        // an open dialog.
        if (ChatActivity.is_burnout_active) {//if the burn out mode is enables
            messageFrwd.setVisibility(View.GONE);
        } else {
            messageFrwd.setVisibility(View.VISIBLE);
        }

        //we need to set height of the views to confine in the specified screen
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int height = displayMetrics.heightPixels;
        ViewGroup.LayoutParams layoutParams = new_message.getLayoutParams();
        // Each term is an integer division. In portrait a 1920 pixel screen gives 640 + 480 = 1120
        // for the scroll area; in landscape a 1080 pixel screen gives 540.
        if (!ChatActivity.islandscape) {
            layoutParams.height = height / 3 + height / 4;
        } else {
            layoutParams.height = height / 2;
        }
        new_message.setLayoutParams(layoutParams);
        setData();
    }

    @Override
    public void dismiss() {
        super.dismiss();
        // Clearing the holder stops later posts from reaching a dialog that is already closed.
        if (HandlerHolder.fullmessageHandler != null) {
            HandlerHolder.fullmessageHandler = null;
        }
    }

    /**
     * this is for checking message is-sent or delivery or read and set data classes the views present in the dialog
     */
    public void setData() {
        try {
            // A null message throws here and is only logged, leaving every view as it was.
            String time = TimeHelper.getInstance().getTheMessageTime(message.getCreatedAt());
            message_time.setText(time);
            // The text is preferred over the caption, and the literal string "null" counts as
            // empty; when both are empty the text view keeps whatever it showed before.
            if (message.getMessage() != null && !message.getMessage().trim().isEmpty() && !message.getMessage().trim().equals("null")) {
                messageHolder.setText(Helper.getInstance().replaceSpecialChar(message.getMessage()));
            } else if (message.getCaption() != null && !message.getCaption().trim().isEmpty() && !message.getCaption().trim().equals("null")) {
                messageHolder.setText(Helper.getInstance().replaceSpecialChar(message.getCaption()));
            }
            // LinkMovementMethod makes links in the text tappable.
            messageHolder.setMovementMethod(LinkMovementMethod.getInstance());
            messageHolder.setTextColor(ContextCompat.getColor(context, (Theme.PRESENT_THEME == Theme.DARK_THEME) ? R.color.white_color : R.color.full_message_text_color));
            // Own messages show "Myself" and the status icon; because this overwrites the chatName
            // field, later redraws keep "Myself".
            if (message.isMine()) {
                chatName = "Myself";
                msgSentStatus.setVisibility(View.VISIBLE);
                message_view_holder.setBackground(ContextCompat.getDrawable(context, (Theme.PRESENT_THEME == Theme.DARK_THEME) ? R.drawable.mines : R.drawable.curved_shadow_mine));
                messageInfo.setImageResource(R.drawable.ic_message_info_sender);
            } else {
                msgSentStatus.setVisibility(View.GONE);
                message_view_holder.setBackground(ContextCompat.getDrawable(context, (Theme.PRESENT_THEME == Theme.DARK_THEME) ? R.drawable.others : R.drawable.curved_shadow_other));
                messageInfo.setImageResource(R.drawable.ic_message_info_receiver);
            }
            entityName.setText(Helper.getInstance().captilizeText(chatName));
            // The status icon follows this order: read, then delivered, then synced, then pending.
            // For example isRead=0 with isDelivered=1 gives the not-seen icon, and isSync=1 with
            // isDelivered=0 gives the sent icon.
            if (message.getIsRead() == 1) {
                msgSentStatus.setImageResource(R.drawable.ic_msg_seen);
            } else if (message.getIsRead() == 0 && message.getIsDelivered() == 1) {
                msgSentStatus.setImageResource(R.drawable.ic_msg_not_seen);
            } else if (message.getIsSync() == 1 && message.getIsDelivered() == 0) {
                msgSentStatus.setImageResource(R.drawable.ic_msg_sent);
            } else if (message.getIsSync() == 0) {
                msgSentStatus.setImageResource(R.drawable.ic_msg_pending);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.messageRply:
                if (handler != null) {
                    // Reply posts message_id under CHAT_FULL_MSG_REPLY and closes the dialog;
                    // without a handler the tap does nothing.
                    handler.obtainMessage(Values.SingleUserChat.CHAT_FULL_MSG_REPLY, message_id).sendToTarget();
                    dismiss();
                }
                break;
            case R.id.messageInfo:
                try {
                    // Info opens only with a connection; otherwise a snackbar is shown on the
                    // tapped view and the dialog stays open.
                    if (Helper.getConnectivityStatus(context)) {
                        getMessageInfo();
                    } else {
                        ToastUtil.getInstance().showSnackBar(v, context.getString(R.string.Check_network_connection));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.messageFrwd:
                if (handler != null) {
                    // Forward uses code 18 and, like reply, closes only when a handler was
                    // supplied.
                    handler.obtainMessage(18, message_id).sendToTarget();
                    dismiss();
                }
                break;
            case R.id.messageClose:
                dismiss();
                break;
        }
    }

    /**
     * this is for calling the message info dialog to show the message details.
     */
    private void getMessageInfo() {
        try {
            if (message != null) {
                // Hands the receiver, message and sender ids, the entity type and the direction to
                // Navigation, then closes this dialog.
                Navigation.getInstance().messageInfo(context, message.getMessageReceiverId(), message.getMsgId(), message.getId(), message.getMessageSenderId(), message.getEntityType(), message.isMine());
                dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
