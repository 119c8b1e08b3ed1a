package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.Helper.FileDownLoader;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.socket.AppSocket;
import java.util.List;

import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {
    private Context context;
    SharedPreferences sharedPreferences;
    private String userName;
    String download_urlPath = null;
    private List<ChatMessage> messageList;


    /**
     * Fills the quoted-message box of a bubble from the reply JSON. A null reply leaves the box as
     * it was. Any exception is printed and swallowed, so a bad reply can leave the box half
     * filled.
     */
    public void setRepliedMessage(BaseHolder holder, JSONObject jsonReplyMessage, boolean isSenderMsg, int senderType, int msgPosition, int groupType) {
        if (jsonReplyMessage == null) return;

        try {

            // Both views are shown first; the branches below hide the attachment where it does not
            // apply.
            holder.replyItemHolder.setVisibility(View.VISIBLE);

            holder.repliedMsgAttachment.setVisibility(View.VISIBLE);

            // The quoted box never shows the video view.
            if (holder.youtube_webview != null) {
                holder.youtube_webview.setVisibility(View.GONE);
            }

            String senderId = jsonReplyMessage.optString("sender_id");
            // org.json returns the text "null" for a JSON null value, which is why the name checks
            // below also reject that literal.
            boolean isReplyMessageBySender = senderId.equals(AppSocket.loginUserID);

            if (isReplyMessageBySender) {
                holder.repliedMsgUserName.setText(context.getString(R.string.Myself));
            } else if (jsonReplyMessage.optString("sender_name") != null && !jsonReplyMessage.optString("sender_name").isEmpty() && !jsonReplyMessage.optString("sender_name").equals("null")) {
                String userName = jsonReplyMessage.optString("sender_name");
                if (userName != null && !userName.trim().isEmpty() && !userName.equals("null")) {
                    if (isReplyMessageBySender || userName.toLowerCase().equals("myself")) {
                        holder.repliedMsgUserName.setText(context.getString(R.string.Myself));
                    } else {
                        holder.repliedMsgUserName.setText(jsonReplyMessage.optString("sender_name") != null ? jsonReplyMessage.optString("sender_name") : "Replied");
                    }
                }
            } else if (jsonReplyMessage.optString("member_name") != null && !jsonReplyMessage.optString("member_name").isEmpty() && !jsonReplyMessage.optString("member_name").equals("null")) {
                String userName = jsonReplyMessage.optString("member_name");
                if (userName != null && !userName.trim().isEmpty() && !userName.equals("null")) {
                    // A member_name equal to the stored first name, ignoring case and outer
                    // spaces, is also shown as Myself.
                    if (isReplyMessageBySender || userName.toLowerCase().equals("myself") || userName.trim().toLowerCase().equals(sharedPreferences.getString("user_f_name", "").trim().toLowerCase())) {
                        holder.repliedMsgUserName.setText(context.getString(R.string.Myself));
                    } else {
                        holder.repliedMsgUserName.setText(jsonReplyMessage.optString("member_name") != null ? jsonReplyMessage.optString("member_name") : "Replied");
                    }
                }
            }

            String status = "";
            Drawable status_drawable = null;
            // This is tested before status, so a reply of an unknown type shows the update prompt
            // even when it was deleted or recalled.
            if (jsonReplyMessage.optInt("message_type") > 28) {
                // message type unknown to this app version
                if (isSenderMsg) {
                    holder.repliedMessage.setText(context.getResources().getString(R.string.Please_update_the_app_to_see_this_message));
                    // Text colour depends on whose bubble it is and on Theme.PRESENT_THEME.
                    holder.repliedMessage.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.colorWhite : R.color.white_color));
                    status_drawable = context.getResources().getDrawable(R.drawable.ic_danger_sing);
                } else {
                    holder.repliedMessage.setText(context.getResources().getString(R.string.Please_update_the_app_to_see_this_message));
                    holder.repliedMessage.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.colorWhite : R.color.recall_textcolor));
                    status_drawable = context.getResources().getDrawable(R.drawable.ic_danger_sing);
                }
                if (AppSocket.italicTypeface != null) {
                    holder.repliedMessage.setTypeface(AppSocket.italicTypeface);
                }

                holder.repliedMessage.setCompoundDrawablesWithIntrinsicBounds(status_drawable, null, null, null);
                holder.repliedMessage.setCompoundDrawablePadding(12);
                holder.repliedMsgAttachment.setVisibility(View.GONE);
                holder.repliedMsgAttachment.setBackground(ContextCompat.getDrawable(context, R.color.colorPrimary));
                holder.repliedMsgAttachment.setPadding(0, 0, 0, 0);

            } else if (jsonReplyMessage.optString("status") != null && !jsonReplyMessage.optString("status").trim().isEmpty() && (jsonReplyMessage.optInt("status") == 2 || jsonReplyMessage.optInt("status") == 0)) {
                if (jsonReplyMessage.optInt("status") == 0) {
                    //message has deleted by its sender
                    status = context.getResources().getString(R.string.You_deleted_this_message);
                    if (!isReplyMessageBySender && groupType != 1) {
                        if (jsonReplyMessage.optString("message") != null && !jsonReplyMessage.optString("message").trim().isEmpty() && !jsonReplyMessage.optString("message").trim().equals("null")) {
                            try {
                                // The deleted message body is a JSON object whose "name" is
                                // preferred; otherwise sender_name, then member_name. Example:
                                // {"name":"A"} gives "A deleted this message".
                                JSONObject userObj = Helper.stringToJsonObject(jsonReplyMessage.optString("message"));
                                if (userObj != null && !userObj.optString("name").trim().isEmpty() && userObj.optString("name").trim().length() > 0) {
                                    status = userObj.optString("name");
                                } else {
                                    status = !jsonReplyMessage.optString("sender_name").trim().isEmpty() && jsonReplyMessage.optString("sender_name").trim().length() > 0 ? jsonReplyMessage.optString("sender_name") : jsonReplyMessage.optString("member_name");
                                }
                            } catch (Exception e) {
                                status = !jsonReplyMessage.optString("sender_name").trim().isEmpty() && jsonReplyMessage.optString("sender_name").trim().length() > 0 ? jsonReplyMessage.optString("sender_name") : jsonReplyMessage.optString("member_name");
                                e.printStackTrace();
                            }
                        } else {
                            status = !jsonReplyMessage.optString("sender_name").trim().isEmpty() && jsonReplyMessage.optString("sender_name").trim().length() > 0 ? jsonReplyMessage.optString("sender_name") : jsonReplyMessage.optString("member_name");
                        }
                        // This suffix is fixed English text, not a string resource.
                        status += " deleted this message";
                    }
                    if (isSenderMsg) {
                        status_drawable = context.getResources().getDrawable(R.drawable.ic_small_delete_white);
                    } else {
                        status_drawable = context.getResources().getDrawable(R.drawable.ic_small_delete_gray);
                    }

                } else if (jsonReplyMessage.optInt("status") == 2) {
                    //set recall message
                    if (isSenderMsg) {
                        status_drawable = context.getResources().getDrawable(R.drawable.ic_recall_small_white);
                    } else {
                        status_drawable = context.getResources().getDrawable(R.drawable.ic_recall_small_gray);
                    }
                    // Default recall text, kept when the message body is empty or cannot be
                    // parsed.
                    status = isReplyMessageBySender ? "You " + context.getString(R.string.recalled_this_message) : context.getString(R.string.This_message_was_recalled);
                    if (jsonReplyMessage.optString("message") != null && !jsonReplyMessage.optString("message").trim().isEmpty() && !jsonReplyMessage.optString("message").trim().equals("null")) {
                        try {
                            JSONObject userObj = Helper.stringToJsonObject(jsonReplyMessage.optString("message"));
                            // Precedence for a recalled reply: a recaller matching the login user
                            // gives "You ..."; if the quoted message is the user's own, any other
                            // recaller is named; otherwise a recaller is named only when it
                            // differs from the original sender, else the default text stays. Any
                            // parse failure keeps the default.
                            status = isReplyMessageBySender ? (userObj.optString("user_id").equals(AppSocket.loginUserID) ? "You " + context.getString(R.string.recalled_this_message) : userObj.optString("name") + " " + context.getString(R.string.recalled_this_message)) : (userObj.optString("user_id").equals(AppSocket.loginUserID) ? "You " + context.getString(R.string.recalled_this_message) : !userObj.optString("user_id").equals(jsonReplyMessage.optString("sender_id")) ? userObj.optString("name") + " " + context.getString(R.string.recalled_this_message) : status);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (isSenderMsg) {
                    holder.repliedMessage.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.colorWhite : R.color.white_color));
                } else {
                    holder.repliedMessage.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.colorWhite : R.color.recall_textcolor));
                }

                holder.repliedMessage.setText(status);
                if (AppSocket.italicTypeface != null) {
                    holder.repliedMessage.setTypeface(AppSocket.italicTypeface);
                }

                holder.repliedMessage.setCompoundDrawablesWithIntrinsicBounds(status_drawable, null, null, null);
                holder.repliedMessage.setCompoundDrawablePadding(12);
                // Deleted and recalled replies show no attachment.
                holder.repliedMsgAttachment.setVisibility(View.GONE);
                holder.repliedMsgAttachment.setBackground(ContextCompat.getDrawable(context, R.color.colorPrimary));
            } else {
                switch (jsonReplyMessage.optInt("message_type")) {
                    case 0:
                        if (holder.repliedMsgAttachment != null) {
                            holder.repliedMsgAttachment.setVisibility(View.GONE);
                        }
                        // show the quoted text without its colour spans
                        SpannableString spannable = new SpannableString(Helper.getInstance().replaceSpecialChar(jsonReplyMessage.optString("message")));
                        // Colour spans are removed from this copy only; the stored message is
                        // untouched.
                        ForegroundColorSpan[] spans = spannable.getSpans(0, spannable.length(), ForegroundColorSpan.class);
                        if (spans.length > 0) {
                            for (int i = 0; i < spans.length; i++) {
                                if (spans[i] != null) spannable.removeSpan(spans[i]);
                            }
                        }
                        holder.repliedMessage.setText(spannable);
                        // Resets padding a reused holder may carry from the code file case.
                        holder.repliedMsgAttachment.setPadding(0, 0, 0, 0);

                        break;

                    case 1:
                        String attachmentPath_ = jsonReplyMessage.optString("attachment");
                        // Strips quotes and keeps the last path segment, e.g.
                        // "\"docs/a/report.pdf\"" shows "report.pdf". A value without "/" is kept
                        // whole.
                        String attachmentName_ = attachmentPath_.replaceAll("\"", "");
                        String[] splitargs_ = attachmentName_.split("/");
                        attachmentName_ = splitargs_[splitargs_.length - 1];
                        holder.repliedMessage.setText(attachmentName_);
                        // getString throws when "attachment" is missing, ending the method through
                        // the outer catch.
                        int type_ = FileFormatHelper.getInstance().getFileTypeCodeFromPath(jsonReplyMessage.getString("attachment"));
                        if (type_ == 1 || type_ == 2) {
                            String imageUrl_ = jsonReplyMessage.optString("attachment");
                            String thumbnail_ = "";
                            if (type_ == 2) {

                                // Paths on the device are used as they are. Remote paths that
                                // contain one of the stored base URLs go through
                                // getAttachmentPath; others are loaded as given.
                                if (!imageUrl_.contains("/storage/emulated")) {
                                    if (imageUrl_.contains(sharedPreferences.getString("aws_base_url", "")) || imageUrl_.contains(sharedPreferences.getString("aws_androidfile_path", "")) || imageUrl_.contains(sharedPreferences.getString("aws_desktopfile_path", "")) || imageUrl_.contains(sharedPreferences.getString("aws_iosfile_path", "")) || imageUrl_.contains(sharedPreferences.getString("aws_browserfile_path", ""))) {
                                        thumbnail_ = Helper.getInstance().getAttachmentPath(context, jsonReplyMessage.getString("attachment"));
                                        // For type 2 the extension is swapped for ".jpg", e.g.
                                        // ".../clip.mp4" becomes ".../clip.jpg". A path with no
                                        // dot makes substring throw, which the outer catch
                                        // absorbs.
                                        thumbnail_ = thumbnail_.substring(0, thumbnail_.lastIndexOf(".")) + ".jpg";
                                    } else {
                                        thumbnail_ = jsonReplyMessage.getString("attachment");
                                    }
                                } else {
                                    thumbnail_ = imageUrl_;
                                }

                            } else {
                                if (!imageUrl_.contains("/storage/emulated")) {
                                    if (imageUrl_.contains(sharedPreferences.getString("aws_base_url", "")) || imageUrl_.contains(sharedPreferences.getString("aws_androidfile_path", "")) || imageUrl_.contains(sharedPreferences.getString("aws_desktopfile_path", "")) || imageUrl_.contains(sharedPreferences.getString("aws_iosfile_path", "")) || imageUrl_.contains(sharedPreferences.getString("aws_browserfile_path", ""))) {
                                        thumbnail_ = Helper.getInstance().getAttachmentPath(context, jsonReplyMessage.getString("attachment"));
                                    } else {
                                        thumbnail_ = jsonReplyMessage.getString("attachment");
                                    }
                                } else {
                                    thumbnail_ = imageUrl_;
                                }
                            }

                            // Only type 1 is cached on disk with DiskCacheStrategy.ALL.
                            if (type_ == 1) {
                                Glide.with(context)
                                        .load(thumbnail_)
                                        .placeholder(ContextCompat.getDrawable(context, type_ == 1 ? R.drawable.ic_attachment_img_white : R.drawable.mp4))
                                        .error(ContextCompat.getDrawable(context, type_ == 1 ? R.drawable.ic_attachment_img_white : R.drawable.mp4))
                                        .crossFade()
                                        .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.repliedMsgAttachment);
                            } else {
                                Glide.with(context)
                                        .load(thumbnail_)
                                        .placeholder(ContextCompat.getDrawable(context, type_ == 1 ? R.drawable.ic_attachment_img_white : R.drawable.mp4))
                                        .error(ContextCompat.getDrawable(context, type_ == 1 ? R.drawable.ic_attachment_img_white : R.drawable.mp4))
                                        .crossFade()
                                        .into(holder.repliedMsgAttachment);
                            }

                            if (holder.repliedMsgAttachment != null) {
                                holder.repliedMsgAttachment.setVisibility(View.VISIBLE);
                                // Loaded thumbnails fill the box with CENTER_CROP; plain type
                                // icons use CENTER_INSIDE.
                                holder.repliedMsgAttachment.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                holder.repliedMsgAttachment.setBackground(ContextCompat.getDrawable(context, R.color.colorPrimary));
                            }
                        } else {
                            int attachmentRes = Helper.getInstance().getAttachmentIcon(type_);
                            if (holder.repliedMsgAttachment != null) {
                                holder.repliedMsgAttachment.setVisibility(View.VISIBLE);
                                holder.repliedMsgAttachment.setImageResource(attachmentRes);
                                holder.repliedMsgAttachment.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                holder.repliedMsgAttachment.setBackground(ContextCompat.getDrawable(context, R.color.colorPrimary));
                            }
                        }
                        holder.repliedMsgAttachment.setPadding(0, 0, 0, 0);
                        break;

                    case 2:
                        if (holder.repliedMsgAttachment != null) {
                            holder.repliedMsgAttachment.setVisibility(View.VISIBLE);
                            holder.repliedMsgAttachment.setImageResource(R.drawable.ic_no_user_pic);
                            holder.repliedMsgAttachment.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }

                        // A contact reply stores JSON in "message"; only its contact_name is
                        // shown.
                        JSONObject contactUserObj = Helper.stringToJsonObject(jsonReplyMessage.getString("message"));
                        holder.repliedMessage.setText(contactUserObj.optString("contact_name"));
                        holder.repliedMsgAttachment.setPadding(0, 0, 0, 0);
                        break;

                    case 3:
                        if (holder.repliedMsgAttachment != null) {
                            holder.repliedMsgAttachment.setVisibility(View.VISIBLE);
                            holder.repliedMsgAttachment.setImageResource(R.drawable.ic_message_type_location);
                            holder.repliedMsgAttachment.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            holder.repliedMsgAttachment.setBackground(ContextCompat.getDrawable(context, R.color.colorPrimary));
                        }

                        // A location reply stores JSON in "message"; only its location_name is
                        // shown.
                        JSONObject jsonObject = Helper.stringToJsonObject(jsonReplyMessage.getString("message"));
                        holder.repliedMessage.setText(jsonObject.optString("location_name"));
                        holder.repliedMsgAttachment.setPadding(0, 0, 0, 0);
                        break;

                    case 23:
                        holder.repliedMessage.setText(context.getString(R.string.Audio_Message));
                        if (holder.repliedMsgAttachment != null) {
                            if (isSenderMsg) {
                                holder.repliedMsgAttachment.setImageResource(R.drawable.ic_mic_small_white);
                            } else {
                                holder.repliedMsgAttachment.setImageResource(R.drawable.ic_mic_small);
                            }
                            // The mic icon sits on a transparent background, unlike the other
                            // cases.
                            holder.repliedMsgAttachment.setBackground(ContextCompat.getDrawable(context, R.color.transparent));
                            holder.repliedMsgAttachment.setVisibility(View.VISIBLE);
                            holder.repliedMsgAttachment.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        }

                        break;

                    case 24:
                        CharSequence previewText = Helper.getInstance().replaceSpecialChar(jsonReplyMessage.optString("message"));
                        // The preview image comes from "img"; the text from "message".
                        Glide.with(context)
                                .load(jsonReplyMessage.optString("img"))
                                .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_attachment_img_white))
                                .error(ContextCompat.getDrawable(context, R.drawable.ic_attachment_img_white))
                                .crossFade()
                                .diskCacheStrategy(DiskCacheStrategy.ALL).into(holder.repliedMsgAttachment);
                        if (holder.repliedMsgAttachment != null) {
                            holder.repliedMsgAttachment.setVisibility(View.VISIBLE);
                            holder.repliedMsgAttachment.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.repliedMsgAttachment.setBackground(ContextCompat.getDrawable(context, R.color.colorPrimary));
                        }
                        holder.repliedMsgAttachment.setPadding(0, 0, 0, 0);
                        holder.repliedMessage.setText(previewText);
                        break;

                    case 26:
                        String filePath = jsonReplyMessage.optString("attachment");
                        filePath = filePath.replaceAll("\"", "");
                        String[] split = filePath.split("/");
                        filePath = split[split.length - 1];

                        holder.repliedMsgAttachment.setImageResource(R.drawable.ic_code_icon_white);
                        if (holder.repliedMsgAttachment != null) {
                            holder.repliedMsgAttachment.setVisibility(View.VISIBLE);
                            holder.repliedMsgAttachment.setScaleType(ImageView.ScaleType.CENTER_CROP);
                            holder.repliedMsgAttachment.setBackground(ContextCompat.getDrawable(context, R.color.colorPrimary));
                        }

                        // Only the code file icon is inset; every other case resets padding to 0
                        // for the same reuse reason.
                        holder.repliedMsgAttachment.setPadding(16, 16, 16, 16);
                        holder.repliedMessage.setText(filePath);
                        break;
                }

                // Holders are reused, so this tail resets the typeface, drawable and colour that
                // the deleted, recalled or update branches may have left.
                if (holder.repliedMessage != null) {
                    if (AppSocket.regularTypeface != null) {
                        holder.repliedMessage.setTypeface(AppSocket.regularTypeface);
                    }

                    // Clears the left status icon set by the deleted, recalled or update branches.
                    holder.repliedMessage.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    holder.repliedMessage.setVisibility(View.VISIBLE);
                    if (isSenderMsg) {
                        holder.repliedMessage.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.colorWhite : R.color.white_color));
                    } else {
                        holder.repliedMessage.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.colorWhite : R.color.message_text_color));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a negative position, an empty list or a position past the end.
     */
    private ChatMessage getItem(int position) {
        try {
            if (position > -1 && messageList.size() > 0) {
                try {
                    return messageList.get(position);
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getItemCount() {
        return messageList.size();
    }

    private void checkAndDownloadTheFile(ChatMessage message) {
        try {
            FileDownLoader fileDownLoader;
            // The attachment is prefixed with download_urlPath unless it already contains it, e.g.
            // "files/a.png" becomes download_urlPath + "files/a.png".
            String path = message.getMessageAttachment().contains(download_urlPath) ? message.getMessageAttachment() : download_urlPath + message.getMessageAttachment();
            // A new downloader is made for every call, tied to this message id and userName.
            fileDownLoader = new FileDownLoader(handler, context, message.getMsgId(), userName);
            fileDownLoader.execute(path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void showToast(Context context, String message) {

        // The toast appears only when the context is a ChatActivity; otherwise nothing is shown.
        if (context instanceof ChatActivity) {
            ((ChatActivity) context).showToast(message);
        }
    }
}
