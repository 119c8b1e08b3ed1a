package com.torviro.troopim.activity.chat.singleChat.adapter;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentPreview;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AudioMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.ChatHeader;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.CodeSnippet;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.ContactMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.LocationMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.UnreadMessageText;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * RecyclerView adapter that binds ChatMessage items to BaseHolder subclasses and also receives
 * message clicks through MessageClickListner. The view type chosen for each row must match the
 * holder cast used for that message's type in onBindViewHolder.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {


    ConversationTable conversationTable;
    int width;
    /**
     * Starts at 0 for a new adapter.
     */
    int size = 0;
    SharedPreferences sharedPreferences;
    private Context context;
    private Handler mainHandler;
    /**
     * -1 means no row currently owns mediaPlayer. Otherwise it is the adapter position of the row
     * whose audio is loaded.
     */
    private int mediaPosition = -1;
    private MediaPlayer mediaPlayer;

    /**
     * Binds one chat row. The order is: bubble background, then a header, an unread marker or a
     * full message. For a full message the status picks the branch: type above 28 gets the update
     * prompt, status 2 is recalled, status 0 is deleted, and status 1 or 3 is a normal message.
     * Any exception is caught and logged, so a bad row is left partly bound and the list does not
     * crash.
     */
    @Override
    public void onBindViewHolder(BaseHolder baseHolder, int position) {
        // A null item is skipped entirely, and the holder keeps whatever it showed before.
        ChatMessage message = getItem(position);
        if (message != null) {
            try {
                // The preferences are created on the first bind that finds the field null, then
                // reused for all later binds.
                if (sharedPreferences == null)
                    sharedPreferences = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
                // Type 27 uses the placeholder bubbles whatever the theme. Every other type picks
                // by theme 2 and by side. For example, an own message in theme 2 gets
                // R.drawable.mines, and in any other theme R.drawable.ic_chat_mine_new.
                if (message.getMessageType() == 27) {
                    if (baseHolder.llOthersView != null)
                        baseHolder.llOthersView.setBackground(ContextCompat.getDrawable(context, message.isMine() ? R.drawable.placeholder : R.drawable.placeholder_others));
                } else {
                    if (baseHolder.llOthersView != null)
                        baseHolder.llOthersView.setBackground(ContextCompat.getDrawable(context, message.isMine() ? Theme.PRESENT_THEME == 2 ? R.drawable.mines : R.drawable.ic_chat_mine_new : Theme.PRESENT_THEME == 2 ? R.drawable.others : R.drawable.ic_chat_other_new));
                }

                // Runs on every bind, before the width field is read in the YouTube branch.
                getScreenHeightAndWidth();
                // Headers are checked before the type, so a header never reaches the message
                // branches. Type 100 takes the unread branch only with an UnreadMessageText
                // holder. With any other holder it is bound as an ordinary message.
                if (message.isHeader()) {
                    chatHeaders((ChatHeader) baseHolder, message, position);
                } else if (message.getMessageType() == 100 && baseHolder instanceof UnreadMessageText) {
                    ((UnreadMessageText) baseHolder).unread_message_text.setText(message.getMessage());
                } else {
                    // Everything in this try shares one catch. A ClassCastException from a holder
                    // cast, or a JSON failure, skips the rest of the block. That includes
                    // setViewSelection, setTimeStatus and setTheTextHeight, so the row keeps those
                    // views as they were from its last bind.
                    try {

                        if (baseHolder.timeStamp != null)
                            baseHolder.timeStamp.setText(TimeHelper.getInstance().getMessagesTime(message.getCreatedAt()));

                        // briefly highlight the row, then clear the highlight
                        if (message.getBackground()) {
                            // The shadow colour follows the theme: the dark variant in theme 2,
                            // the light one otherwise.
                            baseHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.bgShadowColordark : R.color.bgShadowColor));
                            // Period and interval are both 1500 ms, so this acts as a single 1.5 s
                            // delay. All the work is in onFinish and onTick is left empty.
                            CountDownTimer timer = new CountDownTimer(1500, 1500) {
                                @Override
                                public void onTick(long millisUntilFinished) {

                                }

                                @Override
                                public void onFinish() {
                                    baseHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                                    // The flag must be cleared before the rebind below. Otherwise
                                    // the new bind would see getBackground() still true, paint the
                                    // shadow again and start another timer, and the highlight
                                    // would never end.
                                    message.setBackground(false);
                                    // position is the value captured when this bind ran, not the
                                    // row's position 1.5 s later. The redraw goes to whatever row
                                    // sits at that index then, and only when the index is not
                                    // negative and the item there is not null.
                                    if (position > -1) {
                                        if (getItem(position) != null) {
                                            notifyItemChanged(position, getItem(position));
                                        }

                                    }

                                }
                            };
                            timer.start();
                        }
                        // message types unknown to this app version
                        if (message.getMessageType() > 28) {
                            // Types above 28 show the update prompt in italics with the warning
                            // icon in the recall-icon slot. A reply quote is still drawn when the
                            // message has one.
                            if (baseHolder.txtMsg != null) {
                                if (message.isMine())
                                    baseHolder.txtMsg.setText(context.getResources().getString(R.string.Please_update_the_app_to_see_this_message));
                                else
                                    baseHolder.txtMsg.setText(context.getResources().getString(R.string.Please_update_the_app_to_see_this_message));
                                if (AppSocket.italicTypeface != null)
                                    baseHolder.txtMsg.setTypeface(AppSocket.italicTypeface);

                                if (baseHolder.ivRecallImag != null) {

                                    baseHolder.ivRecallImag.setImageResource(R.drawable.ic_danger_sing);
                                    baseHolder.ivRecallImag.setVisibility(View.VISIBLE);
                                }

                                baseHolder.txtMsg.setTextColor(ContextCompat.getColor(context, R.color.recall_textcolor));
                            }
                            if (message.isReply() && message.getRepliedObject() != null) {
                                setRepliedMessage(baseHolder, message.getRepliedObject(), message.isMine(), message.getStatus(), position, message.getEntityType());
                            } else {
                                if (baseHolder.replyItemHolder != null)
                                    baseHolder.replyItemHolder.setVisibility(View.GONE);
                            }
                            // Decorations that a reused holder may still show are hidden, because
                            // none of them apply to an unknown type.
                            if (baseHolder.tv_forward_forkout_view != null)
                                baseHolder.tv_forward_forkout_view.setVisibility(View.GONE);

                            if (baseHolder.tvTrumpetView != null)
                                baseHolder.tvTrumpetView.setVisibility(View.GONE);

                            if (baseHolder.tv_flag_view != null)
                                baseHolder.tv_flag_view.setVisibility(View.GONE);


                            if (baseHolder.youtube_webview != null)
                                baseHolder.youtube_webview.setVisibility(View.GONE);

                            if (baseHolder.tv_edit_message_view != null)
                                baseHolder.tv_edit_message_view.setVisibility(View.GONE);

                            if (baseHolder instanceof LocationMessage) {

                                if (((LocationMessage) baseHolder).locationHolder != null)
                                    ((LocationMessage) baseHolder).locationHolder.setVisibility(View.GONE);
                            }
                            if (baseHolder instanceof ContactMessage) {

                                if (((ContactMessage) baseHolder).contactSharedHolder != null)
                                    ((ContactMessage) baseHolder).contactSharedHolder.setVisibility(View.GONE);
                            }
                            if (baseHolder instanceof CodeSnippet) {
                                if (((CodeSnippet) baseHolder).rlCodeView != null) {
                                    // The code view is hidden only if it is currently visible; a
                                    // view already gone or invisible is left as it is.
                                    if (((CodeSnippet) baseHolder).rlCodeView.getVisibility() == View.VISIBLE)
                                        ((CodeSnippet) baseHolder).rlCodeView.setVisibility(View.GONE);
                                }
                            }

                            // The container is shown if either marker applies. The two icons
                            // inside are then switched on one by one, so a row with only
                            // respond-later shows no read-receipt icon.
                            if (message.getIsReadReceipt() == 1 || message.getIsRespondLater() == 1) {
                                if (baseHolder.rlReadReceipt != null) {
                                    baseHolder.rlReadReceipt.setVisibility(View.VISIBLE);
                                    baseHolder.iv_respondLater.setVisibility(message.getIsRespondLater() == 1 ? View.VISIBLE : View.GONE);
                                    baseHolder.iv_readReceipt.setVisibility(message.getIsReadReceipt() == 1 ? View.VISIBLE : View.GONE);
                                    if (message.getIsReadReceipt() == 1) {
                                        if (message.getReadReceiptStatus() == 1) {
                                            baseHolder.iv_readReceipt.setImageResource(R.drawable.ic_read_recipt_active_small);
                                        } else
                                            baseHolder.iv_readReceipt.setImageResource(R.drawable.ic_read_recipt_inactive_small);
                                    }
                                }
                            } else if (baseHolder.rlReadReceipt != null)
                                baseHolder.rlReadReceipt.setVisibility(View.GONE);

                        }
                        //show recall message text
                        else if (message.getStatus() == 2 || message.getStatus() == 0) {
                            // Status 2 means recalled and status 0 means deleted. In both cases
                            // the row shows only an italic notice with an icon, and every content
                            // panel is hidden further down.
                            String recall_text = null;
                            if (message.getStatus() == 2) {
                                if (message.isMine())
                                    recall_text = "You " + context.getString(R.string.recalled_this_message);
                                else
                                    recall_text = context.getString(R.string.This_message_was_recalled);

                                // A recalled message body may hold JSON naming who recalled it,
                                // under user_id and name. If the body is empty, or is the literal
                                // text "null", the default wording set above is kept.
                                if (message.getMessage() != null && !message.getMessage().trim().isEmpty() && !message.getMessage().trim().equals("null")) {
                                    try {
                                        JSONObject jsonObject = Helper.stringToJsonObject(message.getMessage());
                                        if (message.isMine()) {
                                            // On your own message, the notice says "You" when you
                                            // recalled it and otherwise gives the recaller's name.
                                            // On someone else's message it says "You" when you
                                            // recalled it, and gives the name only when the
                                            // recaller is not the sender. When the sender recalled
                                            // their own message, the generic "This message was
                                            // recalled" stays. A parse failure is caught here and
                                            // also keeps the text chosen before.
                                            if (jsonObject.optString("user_id").equals(AppSocket.loginUserID))
                                                recall_text = "You " + context.getString(R.string.recalled_this_message);
                                            else
                                                recall_text = jsonObject.optString("name") + " " + context.getString(R.string.recalled_this_message);
                                        } else if (jsonObject.optString("user_id").equals(AppSocket.loginUserID))
                                            recall_text = "You " + context.getString(R.string.recalled_this_message);
                                        else if (!jsonObject.optString("user_id").equals(message.getMessageSenderId()))
                                            recall_text = jsonObject.optString("name") + " " + context.getString(R.string.recalled_this_message);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                // This branch picks the grey recall icon; the deleted branch below
                                // picks the delete icon. The notice text is set in the shared
                                // block after both.
                                baseHolder.ivRecallImag.setImageResource(R.drawable.ic_recall_small_gray);
                            } else {
                                // Status 0 always uses the "You deleted this message" wording and
                                // the delete icon; no JSON is read.
                                recall_text = context.getResources().getString(R.string.You_deleted_this_message);
                                baseHolder.ivRecallImag.setImageResource(R.drawable.ic_small_delete_gray);
                            }

                            if (baseHolder.txtMsg != null) {
                                baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                if (AppSocket.italicTypeface != null)
                                    baseHolder.txtMsg.setTypeface(AppSocket.italicTypeface);
                                baseHolder.txtMsg.setText(recall_text);
                                baseHolder.ivRecallImag.setVisibility(View.VISIBLE);

                                baseHolder.txtMsg.setTextColor(ContextCompat.getColor(context, R.color.recall_textcolor));
                            }
                            // mediaPosition -1 means no row owns the player. Only a recall (status
                            // 2) of the row that owns the playing player posts message 0 to
                            // mediaHandler. A deleted row (status 0) at that position leaves
                            // playback running.
                            if (mediaPosition != -1) {
                                if (mediaPosition == position && message.getStatus() == 2) {
                                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                        mediaHandler.sendEmptyMessage(0);
                                    }
                                }
                            }

                            // Recycled holders may still show panels from the message they bound
                            // before. Each optional panel is hidden here so a recalled or deleted
                            // row shows only the notice.
                            if (baseHolder.rlReadReceipt != null)
                                baseHolder.rlReadReceipt.setVisibility(View.GONE);
                            if (baseHolder instanceof AttachmentMessage) {
                                if (((AttachmentMessage) baseHolder).attachment != null)
                                    ((AttachmentMessage) baseHolder).attachment.setVisibility(View.GONE);

                                if (((AttachmentMessage) baseHolder).attachmentOther != null)
                                    ((AttachmentMessage) baseHolder).attachmentOther.setVisibility(View.GONE);

                                if (((AttachmentMessage) baseHolder).attachmentHolder != null)
                                    ((AttachmentMessage) baseHolder).attachmentHolder.setVisibility(View.GONE);
                            } else if (baseHolder instanceof AudioMessage) {
                                if (((AudioMessage) baseHolder).audioControlsPannel != null)
                                    ((AudioMessage) baseHolder).audioControlsPannel.setVisibility(View.GONE);

                                if (((AudioMessage) baseHolder).audioControlsPannel != null)
                                    ((AudioMessage) baseHolder).audioDownLoadPannel.setVisibility(View.GONE);


                                if (((AudioMessage) baseHolder).audioAttachment != null) {
                                    ((AudioMessage) baseHolder).audioAttachment.setVisibility(View.GONE);
                                }

                            } else if (baseHolder instanceof LocationMessage) {

                                if (((LocationMessage) baseHolder).locationHolder != null)
                                    ((LocationMessage) baseHolder).locationHolder.setVisibility(View.GONE);
                            } else if (baseHolder instanceof ContactMessage) {

                                if (((ContactMessage) baseHolder).contactSharedHolder != null)
                                    ((ContactMessage) baseHolder).contactSharedHolder.setVisibility(View.GONE);
                            } else if (baseHolder instanceof CodeSnippet) {
                                if (((CodeSnippet) baseHolder).rlCodeView != null) {
                                    if (((CodeSnippet) baseHolder).rlCodeView.getVisibility() == View.VISIBLE)
                                        ((CodeSnippet) baseHolder).rlCodeView.setVisibility(View.GONE);
                                }
                            }

                            if (baseHolder.doc_attachment != null)
                                baseHolder.doc_attachment.setVisibility(View.GONE);

                            if (baseHolder.tv_forward_forkout_view != null)
                                baseHolder.tv_forward_forkout_view.setVisibility(View.GONE);

                            if (baseHolder.tvTrumpetView != null)
                                baseHolder.tvTrumpetView.setVisibility(View.GONE);

                            if (baseHolder.tv_flag_view != null)
                                baseHolder.tv_flag_view.setVisibility(View.GONE);

                            if (baseHolder.youtube_webview != null)
                                baseHolder.youtube_webview.setVisibility(View.GONE);

                            if (baseHolder.tv_edit_message_view != null)
                                baseHolder.tv_edit_message_view.setVisibility(View.GONE);

                            if (baseHolder.replyItemHolder != null)
                                baseHolder.replyItemHolder.setVisibility(View.GONE);

                            if (baseHolder.msgSentStatus != null)
                                baseHolder.msgSentStatus.setVisibility(View.GONE);

                            if (baseHolder.replyItemHolder != null)
                                baseHolder.replyItemHolder.setVisibility(View.GONE);


                        } else {

                            // Status 1 or 3 is a normal message. The italic typeface, grey colour
                            // and icon left by an earlier recall bind are reset first, because
                            // holders are reused.
                            if (message.getStatus() == 1 || message.getStatus() == 3) {
                                if (baseHolder.ivRecallImag != null)
                                    baseHolder.ivRecallImag.setVisibility(View.GONE);
                                // Compound drawables are cleared so icons set on this text view
                                // for an earlier row do not remain.
                                if (baseHolder.txtMsg != null) {
                                    if (AppSocket.regularTypeface != null)
                                        baseHolder.txtMsg.setTypeface(AppSocket.regularTypeface);
                                    baseHolder.txtMsg.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                    baseHolder.txtMsg.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.chatListLastMessageColorLight));
                                }

                                // The reply quote is drawn only when the message is a reply and
                                // its replied object is present. Otherwise the quote area from a
                                // reused holder is hidden.
                                if (message.isReply() && message.getRepliedObject() != null) {
                                    setRepliedMessage(baseHolder, message.getRepliedObject(), message.isMine(), message.getStatus(), position, message.getEntityType());
                                } else {
                                    if (baseHolder.replyItemHolder != null)
                                        baseHolder.replyItemHolder.setVisibility(View.GONE);
                                }

                                // The trumpet marker exists only on some holder layouts. Where the
                                // view is null, nothing is shown or hidden.
                                if (baseHolder.tvTrumpetView != null) {
                                    if (message.isTrumpet()) {
                                        baseHolder.tvTrumpetView.setVisibility(View.VISIBLE);
                                        Drawable ivTrumpet = context.getResources().getDrawable(
                                                R.drawable.ic_trumpet);
                                        baseHolder.tvTrumpetView.setCompoundDrawablesWithIntrinsicBounds(ivTrumpet, null, null, null);
                                    } else
                                        baseHolder.tvTrumpetView.setVisibility(View.GONE);
                                }

                                Drawable ivForwardForkout = null;
                                // When a message is both forwarded and forked out, only the
                                // forward marker is shown.
                                if (message.isForwarded() || message.isForkout()) {
                                    if (message.isForwarded())
                                        ivForwardForkout = context.getResources().getDrawable(
                                                R.drawable.forward_markar);
                                    else if (message.isForkout()) {
                                        ivForwardForkout = context.getResources().getDrawable(
                                                R.drawable.ic_forkout_markar);
                                    }

                                    if (baseHolder.tv_forward_forkout_view != null) {
                                        baseHolder.tv_forward_forkout_view.setVisibility(View.VISIBLE);
                                        baseHolder.tv_forward_forkout_view.setCompoundDrawablesWithIntrinsicBounds(ivForwardForkout, null, null, null);
                                    }
                                } else {
                                    if (baseHolder.tv_forward_forkout_view != null)
                                        baseHolder.tv_forward_forkout_view.setVisibility(View.GONE);
                                }
                                // Flag value 1 shows the red flag; any other value hides it.
                                if (message.getIsFlag() == 1) {
                                    if (baseHolder.tv_flag_view != null) {
                                        Drawable ivFlag = context.getResources().getDrawable(
                                                R.drawable.ic_flag_red);
                                        baseHolder.tv_flag_view.setVisibility(View.VISIBLE);
                                        baseHolder.tv_flag_view.setCompoundDrawablesWithIntrinsicBounds(ivFlag, null, null, null);
                                    }
                                } else {
                                    if (baseHolder.tv_flag_view != null)
                                        baseHolder.tv_flag_view.setVisibility(View.GONE);
                                }

                                // Edit value 1 shows the edited time. Any other value hides the
                                // line.
                                if (message.getIsEdited() == 1) {
                                    if (baseHolder.tv_edit_message_view != null) {
                                        Drawable ivEdit = context.getResources().getDrawable(
                                                R.drawable.ic_writing_gray_small);
                                        baseHolder.tv_edit_message_view.setVisibility(View.VISIBLE);

                                        // Only code snippets (type 26) name who edited them. If
                                        // edited_by equals the logged-in user the name is
                                        // "Myself"; otherwise it is edited_name. If that is
                                        // missing, blank or "null", the name is looked up through
                                        // conversationTable with the message id and edited_by.
                                        if (message.getMessageType() == 26) {
                                            JSONObject jsonObject = null;
                                            String updatedName = "";

                                            try {

                                                if (message.getMessage() != null && !message.getMessage().trim().isEmpty() && !message.getMessage().trim().equals("null")) {
                                                    jsonObject = Helper.stringToJsonObject(message.getMessage());
                                                    if (jsonObject != null) {
                                                        // optString returns an empty string for a missing
                                                        // key, so an absent edited_by never matches a real
                                                        // login id and goes to the name lookup.
                                                        if (jsonObject.optString("edited_by").equals(AppSocket.loginUserID)) {
                                                            updatedName = "Myself";
                                                        } else {
                                                            updatedName = jsonObject.optString("edited_name");
                                                            if (updatedName == null || updatedName.trim().isEmpty() || updatedName.trim().equals("null")) {
                                                                updatedName = conversationTable.getTheNameAndUpdateMessage(message.getMsgId(), jsonObject, jsonObject.optString("edited_by"));
                                                            }
                                                        }
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }


                                            // The text is the edited time, a space, then the name.
                                            // If parsing failed the name stays empty, leaving just
                                            // the time and a trailing space; other types always
                                            // get the time and a trailing space.
                                            baseHolder.tv_edit_message_view.setText(TimeHelper.getInstance().getMessagesDateTime(message.getEditedAt()) + " " + updatedName);
                                        } else
                                            baseHolder.tv_edit_message_view.setText(TimeHelper.getInstance().getMessagesDateTime(message.getEditedAt()) + " ");
                                        baseHolder.tv_edit_message_view.setCompoundDrawablesWithIntrinsicBounds(ivEdit, null, null, null);
                                    }

                                } else {
                                    if (baseHolder.tv_edit_message_view != null)
                                        baseHolder.tv_edit_message_view.setVisibility(View.GONE);
                                }

                                // The casts in this switch rely on the view type having produced
                                // the matching holder subclass. A mismatch throws
                                // ClassCastException, which the catch below logs, and the row is
                                // left unfinished. Types not listed here (0, 4 to 11, 24, 25) get
                                // no type-specific panel and rely only on the text handling
                                // further down.
                                switch (message.getMessageType()) {
                                    case 1:
                                        // An album with 4 or more items is drawn as a grid. With 3
                                        // or fewer, the item is shown as a single attachment.
                                        // Attachment icon 3 sends it to the audio holder; any
                                        // other value sends it to the attachment holder.
                                        if (message.getAlbum() != null && message.getAlbum().size() >= 4) {
                                            setTheAlbumView(message, baseHolder);
                                        } else {
                                            if (message.getAttachmentIcon() == 3) {
                                                setAudioView(((AudioMessage) baseHolder), message, position);
                                            } else {
                                                handleAttachments((AttachmentMessage) baseHolder, message, position);
                                            }
                                        }
                                        break;
                                    case 2:
                                        if (((ContactMessage) baseHolder).contactSharedHolder != null)
                                            ((ContactMessage) baseHolder).contactSharedHolder.setVisibility(View.VISIBLE);
                                        setSharedContactData((ContactMessage) baseHolder, message.getExtraObject(), message.isMine(), position);
                                        if (baseHolder.txtMsg != null) {
                                            // Contacts and locations put a single space in the
                                            // text view and stretch it to the full width, instead
                                            // of leaving it empty. The same is done for type 3
                                            // below.
                                            baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                            baseHolder.txtMsg.setText(" ");
                                        }
                                        break;
                                    case 3:
                                        if (((LocationMessage) baseHolder).locationHolder != null)
                                            ((LocationMessage) baseHolder).locationHolder.setVisibility(View.VISIBLE);
                                        setSharedLocation(((LocationMessage) baseHolder), message.getLocationObject(), message.isMine(), position);
                                        if (baseHolder.txtMsg != null) {
                                            baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                            baseHolder.txtMsg.setText(" ");
                                        }
                                        break;
                                    // Types 12 to 14 are video-call events, 15 to 17 screen-share
                                    // events and 20 to 22 audio-call events. Each group shares one
                                    // setter, which receives the message and reads its type
                                    // itself.
                                    case 12:
                                    case 13:
                                    case 14:
                                        setTheVideoCallViews(message, baseHolder);
                                        break;
                                    case 15:
                                    case 16:
                                    case 17:
                                        setTheScreenShareView(message, baseHolder);
                                        break;
                                    case 18:
                                        setTheBurnoutView(message, baseHolder);
                                        break;
                                    case 19:
                                        setTheLocationTracking(message, baseHolder);
                                        break;
                                    case 20:
                                    case 21:
                                    case 22:
                                        setTheAudioCallViews(message, baseHolder);
                                        break;
                                    case 23:
                                        setAudioView(((AudioMessage) baseHolder), message, position);
                                        break;
                                    case 26:
                                        setCodeView((CodeSnippet) baseHolder, message, position);
                                        break;
                                    case 27:
                                        setTheAttachmentPreview((AttachmentPreview) baseHolder, message, position);
                                        break;
                                    case 28:
                                        setTheFileNameChanged(message, baseHolder);
                                        break;
                                }

                                // Same receipt and respond-later rules as for unknown types, but
                                // each icon is null-checked separately, because not every layout
                                // has both.
                                if (baseHolder.rlReadReceipt != null)
                                    baseHolder.rlReadReceipt.setVisibility((message.getIsRespondLater() == 1 || message.getIsReadReceipt() == 1) ? View.VISIBLE : View.GONE);

                                if (baseHolder.iv_readReceipt != null) {
                                    baseHolder.iv_readReceipt.setVisibility(message.getIsReadReceipt() == 1 ? View.VISIBLE : View.GONE);
                                    if (message.getIsReadReceipt() == 1) {
                                        if (message.getReadReceiptStatus() == 1) {
                                            baseHolder.iv_readReceipt.setImageResource(R.drawable.ic_read_recipt_active_small);
                                        } else
                                            baseHolder.iv_readReceipt.setImageResource(R.drawable.ic_read_recipt_inactive_small);
                                    }
                                }
                                if (baseHolder.iv_respondLater != null)
                                    baseHolder.iv_respondLater.setVisibility(message.getIsRespondLater() == 1 ? View.VISIBLE : View.GONE);

                                // message body text, metadata and YouTube previews
                                if (message.getMessageType() == 1 && (message.getMessageType() < 12 || message.getMessageType() == 23 || message.getMessageType() == 26)) {
                                    if (message.getMessageType() == 24) {
                                        if (baseHolder.youtube_webview != null)
                                            baseHolder.youtube_webview.setVisibility(View.VISIBLE);
                                        if (baseHolder.metadata_holder != null)
                                            baseHolder.metadata_holder.setVisibility(View.VISIBLE);

                                        JSONObject metaOBject = Helper.stringToJsonObject(message.getMessage());
                                        Glide.with(context).load(metaOBject.optString("img").replace("'", "&apos")).placeholder(R.drawable.ic_youtubeimage_preview)
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.ic_youtubeimage_preview)
                                                .into(baseHolder.metadata_image);
                                        baseHolder.metadata_title.setText(metaOBject.optString("title").replace("'", "&apos"));
                                        baseHolder.metadata_description.setText(metaOBject.optString("description").replace("'", "&apos"));
                                        baseHolder.metadata_website.setText("");
                                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                                        baseHolder.txtMsg.setLayoutParams(layoutParams);
                                        baseHolder.txtMsg.setText(metaOBject.optString("url"));
                                        setTheMetadataImageViewW_H(baseHolder, position);
                                        if (baseHolder.youtube_webview != null) {
                                            if (baseHolder.youtube_webview.getVisibility() == View.VISIBLE) {
                                                baseHolder.youtube_webview.setOnClickListener(new View.OnClickListener() {

                                                    @Override
                                                    public void onClick(View v) {
                                                        try {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(metaOBject.optString("url")));
                                                            context.startActivity(intent);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }

                                        }


                                    } else {

                                        if (message.getCaption() != null && baseHolder.txtMsg != null) {
                                            // Stripping spaces and "(null)" only decides whether
                                            // the caption has visible content. A caption of
                                            // "(null)" alone counts as empty and blanks the text.
                                            String captionCheck = message.getCaption().trim().replace(" ", "").replace("", "").replace("(null)", "");
                                            if (captionCheck != null && !captionCheck.trim().isEmpty() && captionCheck.trim().length() > 0) {
                                                // Captions longer than 200 characters are cut. For
                                                // example, a 250-character caption shows characters
                                                // 0 to 199 and then "....more". Captions of 200
                                                // characters or fewer are shown whole.
                                                if (message.getCaption() != null && message.getCaption().length() > 200) {
                                                    baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                    baseHolder.txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
                                                    baseHolder.txtMsg.setText(Helper.getInstance().replaceSpecialCharss(message.getCaption().substring(0, 200) + "....more", mainHandler, message));
                                                } else if (message.getCaption() != null && !message.getCaption().isEmpty() && !message.getCaption().equals("(null)") && !message.getCaption().equals("")) {
                                                    baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                    baseHolder.txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
                                                    CharSequence captionMsg = Helper.getInstance().replaceSpecialChar(message.getCaption());
                                                    baseHolder.txtMsg.setText(captionMsg);
                                                }
                                            } else {
                                                if (message.getAttachmentIcon() == 3)
                                                    baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                else
                                                    baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                if (baseHolder.txtMsg != null)
                                                    baseHolder.txtMsg.setText("");
                                            }

                                        } else {


                                            // With no caption at all, the text view stays visible
                                            // but empty and shrinks to its content, so old text
                                            // from a reused holder is cleared.
                                            if (baseHolder.txtMsg != null) {
                                                baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                baseHolder.txtMsg.setText("");
                                                baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                            }
                                            if (baseHolder.youtube_webview != null)
                                                baseHolder.youtube_webview.setVisibility(View.GONE);

                                        }

                                        // Whichever caption path ran, this branch always ends with
                                        // the video preview hidden.
                                        if (baseHolder.youtube_webview != null)
                                            baseHolder.youtube_webview.setVisibility(View.GONE);
                                    }


                                } else if (message.getMessageType() >= 12 && message.getMessageType() != 24 || message.getMessageType() == 2 || message.getMessageType() == 3) {
                                    // Java's && binds tighter than ||, so this reads as (type >=
                                    // 12 and type != 24) or type 2 or type 3. Type 24 never enters
                                    // here and falls through to the preview branches below. Types
                                    // 23 and 26 enter but keep their text view; every other type
                                    // here hides both the text and the preview.
                                    if (message.getMessageType() != 23 && message.getMessageType() != 26) {
                                        if (baseHolder.txtMsg != null)
                                            baseHolder.txtMsg.setVisibility(View.GONE);

                                        if (baseHolder.youtube_webview != null)
                                            baseHolder.youtube_webview.setVisibility(View.GONE);

                                    }
                                } else if (ChatActivity.filter_search_message) {

                                    // Highlighting needs a non-blank search text that is not
                                    // "null" and a non-blank body; otherwise this falls to the
                                    // next else-if.
                                    if (ChatActivity.filter_search_text != null && !ChatActivity.filter_search_text.trim().isEmpty() && !ChatActivity.filter_search_text.trim().equals("null") && message.getMessage() != null && !message.getMessage().trim().isEmpty()) {
                                        // The search text has to appear both in the processed
                                        // message text and in the raw message. If it appears only
                                        // in one, the row falls through to the plain text branches
                                        // below, without highlighting.
                                        if (Helper.getInstance().replaceSpecialChar(message.getMessage()).toString().toLowerCase().indexOf(ChatActivity.filter_search_text.trim().toLowerCase()) != -1) {
                                            if (message.getMessage().toLowerCase().contains(ChatActivity.filter_search_text.trim().toLowerCase())) {
                                                CharSequence charSequence = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                // The spans go on a copy of the processed text, so
                                                // the text view's original CharSequence is not
                                                // edited in place.
                                                Spannable spannable = Spannable.Factory.getInstance().newSpannable(charSequence);

                                                // the search text is matched literally
                                                Matcher matcher = Pattern.compile(Pattern.quote(ChatActivity.filter_search_text.trim().toLowerCase())).matcher(message.getMessage().toLowerCase());
                                                // Each literal match gets a bold span coloured cyan
                                                // in theme 2 and blue otherwise. The span runs from
                                                // the match start for the length of the trimmed
                                                // search text.
                                                while (matcher.find()) {
                                                    // A single empty state array makes this one colour
                                                    // apply in every view state.
                                                    ColorStateList color = new ColorStateList(
                                                            new int[][]{new int[0]},
                                                            new int[]{
                                                                    Theme.PRESENT_THEME == 2 ? Color.CYAN : Color.BLUE

                                                            }
                                                    );
                                                    // A null family, -1 size and null link colour keep
                                                    // the text view's own settings; only weight and
                                                    // colour change.
                                                    TextAppearanceSpan textAppearanceSpan = new TextAppearanceSpan(null, Typeface.BOLD, -1, color, null);
                                                    spannable.setSpan(textAppearanceSpan, matcher.start(), matcher.start() + ChatActivity.filter_search_text.trim().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                                }
                                                baseHolder.txtMsg.setText(spannable);

                                            }
                                        } else if (message.getMessageType() == 24) {
                                            // Type 24 is a link preview stored as JSON with img,
                                            // title, description and url. The url becomes the
                                            // visible text and tapping the preview opens it with
                                            // ACTION_VIEW. A missing key gives an empty string,
                                            // not an exception.
                                            if (baseHolder.youtube_webview != null)
                                                baseHolder.youtube_webview.setVisibility(View.VISIBLE);
                                            if (baseHolder.metadata_holder != null)
                                                baseHolder.metadata_holder.setVisibility(View.VISIBLE);

                                            JSONObject metaOBject = Helper.stringToJsonObject(message.getMessage());
                                            Glide.with(context).load(metaOBject.optString("img").replace("'", "&apos")).placeholder(R.drawable.ic_youtubeimage_preview)
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.ic_youtubeimage_preview)
                                                    .into(baseHolder.metadata_image);
                                            baseHolder.metadata_title.setText(metaOBject.optString("title").replace("'", "&apos"));
                                            baseHolder.metadata_description.setText(metaOBject.optString("description").replace("'", "&apos"));
                                            baseHolder.metadata_website.setText("");
                                            baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                                            baseHolder.txtMsg.setText(metaOBject.optString("url"));
                                            setTheMetadataImageViewW_H(baseHolder, position);

                                            if (baseHolder.youtube_webview != null) {
                                                if (baseHolder.youtube_webview.getVisibility() == View.VISIBLE) {
                                                    baseHolder.youtube_webview.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(metaOBject.optString("url")));
                                                                context.startActivity(intent);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }

                                            }

                                        } else if (message.isYouTubeUrl()) {

                                            if (baseHolder.txtMsg != null)
                                                baseHolder.txtMsg.setVisibility(View.VISIBLE);


                                            // isJSONValid is checked first, so a body that is not
                                            // JSON skips the preview. If it is non-blank, it is
                                            // shown as plain text.
                                            if (Helper.getInstance().isJSONValid(message.getMessage())) {
                                                final JSONObject jsonObject = Helper.stringToJsonObject(message.getMessage());

                                                if (baseHolder.youtube_webview != null)
                                                    baseHolder.youtube_webview.setVisibility(View.VISIBLE);

                                                if (baseHolder.metadata_holder != null)
                                                    baseHolder.metadata_holder.setVisibility(View.VISIBLE);

                                                // is_available true means the stored JSON carries a
                                                // resolved video preview: url_thumb, title,
                                                // description and link. The preview replaces the
                                                // text, which is emptied.
                                                if (jsonObject.optBoolean("is_available")) {
                                                    Glide.with(context).load(jsonObject.optString("url_thumb").replace("'", "&apos")).placeholder(R.drawable.ic_youtubeimage_preview)
                                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.ic_youtubeimage_preview)
                                                            .into(baseHolder.metadata_image);
                                                    baseHolder.metadata_title.setText(jsonObject.optString("title").replace("'", "&apos"));
                                                    baseHolder.metadata_description.setText(jsonObject.optString("description").replace("'", "&apos"));
                                                    baseHolder.metadata_website.setText(jsonObject.optString("link"));

                                                    baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                                                    baseHolder.txtMsg.setText("");

                                                    setTheMetadataImageViewW_H(baseHolder, position);

                                                } else {

                                                    CharSequence msg = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                    baseHolder.txtMsg.setText(msg);

                                                    // When no preview is available, the raw body is
                                                    // shown. Only a plain type 0 message asks Helper to
                                                    // fetch metadata, keyed by position, msgId and id.
                                                    if (message.getMessageType() == 0) {
                                                        Helper.getInstance().getTheMetadata(position, message.getMessage(), message.getMsgId(), message.getId(), context);
                                                    }

                                                }


                                                // A click listener is attached only while the
                                                // preview is visible. A hidden preview gets no new
                                                // listener in this bind.
                                                if (baseHolder.youtube_webview != null) {
                                                    if (baseHolder.youtube_webview.getVisibility() == View.VISIBLE) {
                                                        baseHolder.youtube_webview.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                try {

                                                                    // Tries the app's vnd.youtube: scheme first. If
                                                                    // nothing handles it, ActivityNotFoundException is
                                                                    // caught and the same youtube_id opens as a watch
                                                                    // page in the browser. Any other failure is logged.
                                                                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + jsonObject.optString("youtube_id")));
                                                                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                                                            Uri.parse("http://www.youtube.com/watch?v=" + jsonObject.optString("youtube_id")));
                                                                    try {
                                                                        context.startActivity(appIntent);
                                                                    } catch (ActivityNotFoundException ex) {
                                                                        context.startActivity(webIntent);
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    }

                                                }

                                            } else if (message.getMessage() != null && !message.getMessage().trim().isEmpty()) {

                                                CharSequence msg = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                baseHolder.txtMsg.setText(msg);

                                                if (baseHolder.youtube_webview != null)
                                                    baseHolder.youtube_webview.setVisibility(View.GONE);

                                                if (message.getMessageType() == 0) {
                                                    Helper.getInstance().getTheMetadata(position, message.getMessage(), message.getMsgId(), message.getId(), context);
                                                }

                                            }

                                        } else {

                                            if (baseHolder.txtMsg != null)
                                                baseHolder.txtMsg.setVisibility(View.VISIBLE);

                                            if (baseHolder.youtube_webview != null)
                                                baseHolder.youtube_webview.setVisibility(View.GONE);

                                            if (message.getMessage() != null && baseHolder.txtMsg != null) {
                                                // Spaces and "(null)" are stripped only to decide
                                                // whether there is anything to show. For example, "
                                                // (null) " becomes empty and the text is left unset.
                                                // The text that is displayed is the original body.
                                                String messageTextCheck = message.getMessage().trim().replace(" ", "").replace("(null)", "");
                                                if (messageTextCheck != null && !messageTextCheck.trim().isEmpty() && messageTextCheck.trim().length() > 0) {

                                                    baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                    // Bodies longer than 800 characters are cut. For
                                                    // example, a 1000-character message shows characters
                                                    // 0 to 799 followed by "....more". The cut text goes
                                                    // through replaceSpecialCharss with mainHandler and
                                                    // the message; shorter bodies use
                                                    // replaceSpecialChar.
                                                    if (message.getMessage() != null && message.getMessage().length() > 800) {
                                                        baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                        baseHolder.txtMsg.setText(Helper.getInstance().replaceSpecialCharss(message.getMessage().substring(0, 800) + "....more", mainHandler, message));

                                                        baseHolder.txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
                                                    } else if (message.getMessage() != null && !message.getMessage().isEmpty() && !message.getMessage().equals("(null)") && message.getMessage().length() > 0) {
                                                        baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                        baseHolder.txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
                                                        CharSequence msg = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                        baseHolder.txtMsg.setText(msg);
                                                    }
                                                }

                                            }

                                        }
                                    } else if (message.getMessage() != null && !message.getMessage().trim().isEmpty()) {

                                        // Same type 24 link preview as above, used when search
                                        // filtering is on but the search text is blank or has no
                                        // match.
                                        if (message.getMessageType() == 24) {
                                            if (baseHolder.youtube_webview != null)
                                                baseHolder.youtube_webview.setVisibility(View.VISIBLE);
                                            if (baseHolder.metadata_holder != null)
                                                baseHolder.metadata_holder.setVisibility(View.VISIBLE);

                                            JSONObject metaOBject = Helper.stringToJsonObject(message.getMessage());
                                            Glide.with(context).load(metaOBject.optString("img").replace("'", "&apos")).placeholder(R.drawable.ic_youtubeimage_preview)
                                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.ic_youtubeimage_preview)
                                                    .into(baseHolder.metadata_image);
                                            baseHolder.metadata_title.setText(metaOBject.optString("title").replace("'", "&apos"));
                                            baseHolder.metadata_description.setText(metaOBject.optString("description").replace("'", "&apos"));
                                            baseHolder.metadata_website.setText("");
                                            baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                                            baseHolder.txtMsg.setText(metaOBject.optString("url"));
                                            setTheMetadataImageViewW_H(baseHolder, position);
                                            if (baseHolder.youtube_webview != null) {
                                                if (baseHolder.youtube_webview.getVisibility() == View.VISIBLE) {
                                                    baseHolder.youtube_webview.setOnClickListener(new View.OnClickListener() {
                                                        @Override
                                                        public void onClick(View v) {
                                                            try {
                                                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(metaOBject.optString("url")));
                                                                context.startActivity(intent);
                                                            } catch (Exception e) {
                                                                e.printStackTrace();
                                                            }
                                                        }
                                                    });
                                                }


                                            }

                                        } else {

                                            if (message.isYouTubeUrl()) {

                                                if (baseHolder.txtMsg != null)
                                                    baseHolder.txtMsg.setVisibility(View.VISIBLE);


                                                if (Helper.getInstance().isJSONValid(message.getMessage())) {
                                                    // This parse is guarded by isJSONValid above. If it
                                                    // still throws, the shared catch ends the bind
                                                    // early.
                                                    final JSONObject jsonObject = new JSONObject(message.getMessage());

                                                    if (jsonObject.optBoolean("is_available")) {
                                                        if (baseHolder.youtube_webview != null)
                                                            baseHolder.youtube_webview.setVisibility(View.VISIBLE);

                                                        if (baseHolder.metadata_holder != null)
                                                            baseHolder.metadata_holder.setVisibility(View.VISIBLE);

                                                        Glide.with(context).load(jsonObject.optString("url_thumb").replace("'", "&apos")).placeholder(R.drawable.ic_youtubeimage_preview)
                                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.ic_youtubeimage_preview)
                                                                .into(baseHolder.metadata_image);
                                                        baseHolder.metadata_title.setText(jsonObject.optString("title").replace("'", "&apos"));
                                                        baseHolder.metadata_description.setText(jsonObject.optString("description").replace("'", "&apos"));
                                                        baseHolder.metadata_website.setText(jsonObject.optString("link"));
                                                        baseHolder.txtMsg.setText("");

                                                        // Unlike the other preview branches, which use
                                                        // MATCH_PARENT or WRAP_CONTENT, this one sizes the
                                                        // text to the width field. getScreenHeightAndWidth
                                                        // runs on every bind before this point.
                                                        baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(width, RelativeLayout.LayoutParams.WRAP_CONTENT));

                                                        setTheMetadataImageViewW_H(baseHolder, position);

                                                    } else {

                                                        if (baseHolder.youtube_webview != null)
                                                            baseHolder.youtube_webview.setVisibility(View.GONE);


                                                        CharSequence msg = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                        baseHolder.txtMsg.setText(msg);

                                                        if (message.getMessageType() == 0) {
                                                            Helper.getInstance().getTheMetadata(position, message.getMessage(), message.getMsgId(), message.getId(), context);
                                                        }

                                                    }


                                                    if (baseHolder.youtube_webview != null) {
                                                        if (baseHolder.youtube_webview.getVisibility() == View.VISIBLE) {
                                                            baseHolder.youtube_webview.setOnClickListener(new View.OnClickListener() {
                                                                @Override
                                                                public void onClick(View v) {
                                                                    try {

                                                                        Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + jsonObject.optString("youtube_id")));
                                                                        Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                                                                Uri.parse("http://www.youtube.com/watch?v=" + jsonObject.optString("youtube_id")));
                                                                        try {
                                                                            context.startActivity(appIntent);
                                                                        } catch (ActivityNotFoundException ex) {
                                                                            context.startActivity(webIntent);
                                                                        }
                                                                    } catch (Exception e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                }
                                                            });
                                                        }

                                                    }

                                                } else if (message.getMessage() != null && !message.getMessage().trim().isEmpty()) {

                                                    CharSequence msg = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                    baseHolder.txtMsg.setText(msg);

                                                    if (baseHolder.youtube_webview != null)
                                                        baseHolder.youtube_webview.setVisibility(View.GONE);

                                                    if (message.getMessageType() == 0) {
                                                        Helper.getInstance().getTheMetadata(position, message.getMessage(), message.getMsgId(), message.getId(), context);
                                                    }

                                                }

                                            } else {

                                                if (baseHolder.txtMsg != null)
                                                    baseHolder.txtMsg.setVisibility(View.VISIBLE);

                                                if (baseHolder.youtube_webview != null)
                                                    baseHolder.youtube_webview.setVisibility(View.GONE);

                                                if (message.getMessage() != null && baseHolder.txtMsg != null) {
                                                    String messageTextCheck = message.getMessage().trim().replace(" ", "").replace("(null)", "");
                                                    if (messageTextCheck != null && !messageTextCheck.trim().isEmpty() && messageTextCheck.trim().length() > 0) {

                                                        baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                        if (message.getMessage() != null && message.getMessage().length() > 800) {
                                                            baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                            baseHolder.txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
                                                            baseHolder.txtMsg.setText(Helper.getInstance().replaceSpecialCharss(message.getMessage().substring(0, 800) + "....more", mainHandler, message));
                                                        } else if (message.getMessage() != null && !message.getMessage().isEmpty() && !message.getMessage().equals("(null)") && message.getMessage().length() > 0) {
                                                            baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                            baseHolder.txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
                                                            CharSequence msg = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                            baseHolder.txtMsg.setText(msg);
                                                        }
                                                    }

                                                }

                                            }
                                        }
                                    } else {

                                        if (baseHolder.txtMsg != null) {
                                            baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                            baseHolder.txtMsg.setText("");
                                            baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                        }
                                        if (baseHolder.youtube_webview != null)
                                            baseHolder.youtube_webview.setVisibility(View.GONE);

                                    }

                                } else if (message.getMessage() != null && !message.getMessage().trim().isEmpty()) {

                                    // Without search filtering, a non-blank body goes through the
                                    // same checks in order: link preview (24), then video URL,
                                    // then plain text.
                                    if (message.getMessageType() == 24) {
                                        if (baseHolder.youtube_webview != null)
                                            baseHolder.youtube_webview.setVisibility(View.VISIBLE);
                                        if (baseHolder.metadata_holder != null)
                                            baseHolder.metadata_holder.setVisibility(View.VISIBLE);

                                        JSONObject metaOBject = Helper.stringToJsonObject(message.getMessage());
                                        Glide.with(context).load(metaOBject.optString("img").replace("'", "&apos")).placeholder(R.drawable.ic_youtubeimage_preview)
                                                .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.ic_youtubeimage_preview)
                                                .into(baseHolder.metadata_image);
                                        baseHolder.metadata_title.setText(metaOBject.optString("title").replace("'", "&apos"));
                                        baseHolder.metadata_description.setText(metaOBject.optString("description").replace("'", "&apos"));
                                        baseHolder.metadata_website.setText("");
                                        baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                                        baseHolder.txtMsg.setText(metaOBject.optString("url"));
                                        setTheMetadataImageViewW_H(baseHolder, position);
                                        if (baseHolder.youtube_webview != null) {
                                            if (baseHolder.youtube_webview.getVisibility() == View.VISIBLE) {
                                                baseHolder.youtube_webview.setOnClickListener(new View.OnClickListener() {
                                                    @Override
                                                    public void onClick(View v) {
                                                        try {
                                                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(metaOBject.optString("url")));
                                                            context.startActivity(intent);
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                        }
                                                    }
                                                });
                                            }


                                        }

                                    } else {

                                        if (message.isYouTubeUrl()) {

                                            if (baseHolder.txtMsg != null)
                                                baseHolder.txtMsg.setVisibility(View.VISIBLE);


                                            if (Helper.getInstance().isJSONValid(message.getMessage())) {
                                                final JSONObject jsonObject = new JSONObject(message.getMessage());

                                                if (jsonObject.optBoolean("is_available")) {
                                                    if (baseHolder.youtube_webview != null)
                                                        baseHolder.youtube_webview.setVisibility(View.VISIBLE);

                                                    if (baseHolder.metadata_holder != null)
                                                        baseHolder.metadata_holder.setVisibility(View.VISIBLE);

                                                    Glide.with(context).load(jsonObject.optString("url_thumb").replace("'", "&apos")).placeholder(R.drawable.ic_youtubeimage_preview)
                                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.ic_youtubeimage_preview)
                                                            .into(baseHolder.metadata_image);
                                                    baseHolder.metadata_title.setText(jsonObject.optString("title").replace("'", "&apos"));
                                                    baseHolder.metadata_description.setText(jsonObject.optString("description").replace("'", "&apos"));
                                                    baseHolder.metadata_website.setText(jsonObject.optString("link"));
                                                    baseHolder.txtMsg.setText("");

                                                    baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));

                                                    setTheMetadataImageViewW_H(baseHolder, position);

                                                } else {

                                                    if (baseHolder.youtube_webview != null)
                                                        baseHolder.youtube_webview.setVisibility(View.GONE);


                                                    CharSequence msg = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                    baseHolder.txtMsg.setText(msg);

                                                    if (message.getMessageType() == 0) {
                                                        Helper.getInstance().getTheMetadata(position, message.getMessage(), message.getMsgId(), message.getId(), context);
                                                    }

                                                }


                                                if (baseHolder.youtube_webview != null) {
                                                    if (baseHolder.youtube_webview.getVisibility() == View.VISIBLE) {
                                                        baseHolder.youtube_webview.setOnClickListener(new View.OnClickListener() {
                                                            @Override
                                                            public void onClick(View v) {
                                                                try {

                                                                    Intent appIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + jsonObject.optString("youtube_id")));
                                                                    Intent webIntent = new Intent(Intent.ACTION_VIEW,
                                                                            Uri.parse("http://www.youtube.com/watch?v=" + jsonObject.optString("youtube_id")));
                                                                    try {
                                                                        context.startActivity(appIntent);
                                                                    } catch (ActivityNotFoundException ex) {
                                                                        context.startActivity(webIntent);
                                                                    }
                                                                } catch (Exception e) {
                                                                    e.printStackTrace();
                                                                }
                                                            }
                                                        });
                                                    }

                                                }

                                            } else if (message.getMessage() != null && !message.getMessage().trim().isEmpty()) {

                                                CharSequence msg = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                baseHolder.txtMsg.setText(msg);

                                                if (baseHolder.youtube_webview != null)
                                                    baseHolder.youtube_webview.setVisibility(View.GONE);

                                                if (message.getMessageType() == 0) {
                                                    Helper.getInstance().getTheMetadata(position, message.getMessage(), message.getMsgId(), message.getId(), context);
                                                }

                                            }

                                        } else {

                                            if (baseHolder.txtMsg != null)
                                                baseHolder.txtMsg.setVisibility(View.VISIBLE);

                                            if (baseHolder.youtube_webview != null)
                                                baseHolder.youtube_webview.setVisibility(View.GONE);

                                            if (message.getMessage() != null && baseHolder.txtMsg != null) {
                                                String messageTextCheck = message.getMessage().trim().replace(" ", "").replace("(null)", "");
                                                if (messageTextCheck != null && !messageTextCheck.trim().isEmpty() && messageTextCheck.trim().length() > 0) {

                                                    baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                    if (message.getMessage() != null && message.getMessage().length() > 800) {
                                                        baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                        baseHolder.txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
                                                        baseHolder.txtMsg.setText(Helper.getInstance().replaceSpecialCharss(message.getMessage().substring(0, 800) + "....more", mainHandler, message));
                                                    } else if (message.getMessage() != null && !message.getMessage().isEmpty() && !message.getMessage().equals("(null)") && message.getMessage().length() > 0) {
                                                        baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                                        baseHolder.txtMsg.setMovementMethod(LinkMovementMethod.getInstance());
                                                        CharSequence msg = Helper.getInstance().replaceSpecialChar(message.getMessage());
                                                        baseHolder.txtMsg.setText(msg);
                                                    }
                                                }

                                            }

                                        }
                                    }
                                } else {

                                    // A blank or null body leaves an empty, content-sized text
                                    // view and no preview, replacing anything a reused holder
                                    // showed.
                                    if (baseHolder.txtMsg != null) {
                                        baseHolder.txtMsg.setVisibility(View.VISIBLE);
                                        baseHolder.txtMsg.setText("");
                                        baseHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                                    }
                                    if (baseHolder.youtube_webview != null)
                                        baseHolder.youtube_webview.setVisibility(View.GONE);

                                }
                            } else {
                                // A status other than 0 to 3 only hides the recall icon. The row
                                // skips all the flag, edit, reply and content binding above.
                                if (baseHolder.ivRecallImag != null)
                                    baseHolder.ivRecallImag.setVisibility(View.GONE);
                            }

                        }

                        // Selection state is applied only to types up to 26. Attachment previews
                        // (27), file-name changes (28) and unknown types above 28 keep whatever
                        // selection look the holder already had.
                        if (message.getMessageType() <= 26) {
                            setViewSelection(baseHolder, message.isSelected(), position, message);
                        }

                        // These two run last, after the text is final, for every row that is not a
                        // header or an unread marker. That includes recalled, deleted and
                        // unknown-type rows.
                        setTimeStatus(baseHolder, message, position);
                        setTheTextHeight(baseHolder, position, message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
