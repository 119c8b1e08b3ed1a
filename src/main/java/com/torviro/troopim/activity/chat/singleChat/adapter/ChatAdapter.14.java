package com.torviro.troopim.activity.chat.singleChat.adapter;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.R;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.VideoText;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {

    boolean long_click = false;

    private List<ChatMessage> messageList;
    private Context context;
    private boolean isLong_click = false;


    /**
     * An album message is expanded into the trimmed getId() of each album entry. Its own msgId is
     * used only when it has no album. Messages with a null msgId are skipped. If an exception
     * occurs, the ids gathered so far are still returned.
     */
    public ArrayList<String> getSelectedMessages() {
        ArrayList<String> selectedMsg = new ArrayList<>();
        try {
            for (ChatMessage chatMessage : messageList) {
                if (chatMessage.isSelected()) {
                    if (chatMessage.getMsgId() != null) {
                        if (chatMessage.getAlbum() != null && chatMessage.getAlbum().size() > 0) {
                            for (int i = 0; i < chatMessage.getAlbum().size(); i++) {
                                selectedMsg.add(chatMessage.getAlbum().get(i).getId().trim());
                            }
                        } else {
                            selectedMsg.add(chatMessage.getMsgId().trim());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedMsg;
    }

    /**
     * Returns the type of the first selected message with a non-null id. Returns 0 when there is
     * none.
     */
    public int getSelectedMessageType() {
        try {
            for (ChatMessage chatMessage : messageList) {
                if (chatMessage.isSelected()) {
                    if (chatMessage.getId() != null) {
                        return chatMessage.getMessageType();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Same scan as getSelectedMessageType, but it falls back to 1 when nothing qualifies.
     */
    public int getSelectedAttachmentType() {
        try {
            for (ChatMessage chatMessage : messageList) {
                if (chatMessage.isSelected()) {
                    if (chatMessage.getId() != null) {
                        return chatMessage.getAttachmentIcon();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 1;
    }

    /**
     * Like getSelectedMessages, but it skips ids that are null, "0" or "null". For an album it
     * returns each entry's msgId, and it also drops empty ones. An album parent's own id is never
     * added.
     */
    public ArrayList<String> getSelectedMessagesIds() {
        ArrayList<String> selectedMsg = new ArrayList<>();
        try {
            for (ChatMessage chatMessage : messageList) {
                if (chatMessage.isSelected()) {
                    if (chatMessage.getMsgId() != null && !chatMessage.getMsgId().equals("0") && !chatMessage.getMsgId().equals("null")) {
                        if (chatMessage.getAlbum() != null && chatMessage.getAlbum().size() > 0) {
                            for (int i = 0; i < chatMessage.getAlbum().size(); i++) {
                                if (chatMessage.getAlbum().get(i).getMsgId() != null && !chatMessage.getAlbum().get(i).getMsgId().trim().isEmpty() &&
                                        !chatMessage.getAlbum().get(i).getMsgId().trim().equals("0") && !chatMessage.getAlbum().get(i).getMsgId().trim().equals("null")) {
                                    selectedMsg.add(chatMessage.getAlbum().get(i).getMsgId().trim());
                                }
                            }
                        } else
                            selectedMsg.add(chatMessage.getMsgId().trim());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedMsg;
    }

    /**
     * Only selected messages of type 27 or 23 count. Their body is parsed as JSON, and the
     * "message_id" field is collected, not the row's own id.
     */
    public ArrayList<String> getPlaceHolderMessageIDs() {
        ArrayList<String> selectedMsg = new ArrayList<>();
        try {
            for (ChatMessage chatMessage : messageList) {
                if (chatMessage.isSelected() && (chatMessage.getMessageType() == 27 || chatMessage.getMessageType() == 23)) {
                    if (chatMessage.getMessage() != null && !chatMessage.getMessage().trim().isEmpty() && !chatMessage.getMessage().trim().equals("null")) {
                        JSONObject jsonObject = Helper.stringToJsonObject(chatMessage.getMessage());
                        if (jsonObject != null && jsonObject.has("message_id"))
                            selectedMsg.add(jsonObject.optString("message_id"));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return selectedMsg;
    }

    /**
     * True as soon as any selected message with a usable msgId ("0" and "null" excluded) has
     * status 2.
     */
    public boolean isRecalledMessage() {
        ArrayList<String> selectedMsg = new ArrayList<>();
        try {
            for (ChatMessage chatMessage : messageList) {
                if (chatMessage.isSelected()) {
                    if (chatMessage.getMsgId() != null && !chatMessage.getMsgId().equals("0") && !chatMessage.getMsgId().equals("null")) {
                        if (chatMessage.getStatus() == 2) {
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Only type 1 messages are checked. The result is true if any album entry, or the message
     * itself, is not downloaded. An album with every entry downloaded still depends on the
     * parent's own flag.
     */
    public boolean isNotDownloadFileExists() {
        ArrayList<String> selectedMsg = new ArrayList<>();
        try {
            for (ChatMessage chatMessage : messageList) {
                if (chatMessage.isSelected()) {
                    if (chatMessage.getMsgId() != null && !chatMessage.getMsgId().equals("0") && !chatMessage.getMsgId().equals("null")) {
                        if (chatMessage.getMessageType() == 1) {
                            if (chatMessage.getAlbum() != null && chatMessage.getAlbum().size() > 0) {
                                for (int i = 0; i < chatMessage.getAlbum().size(); i++) {
                                    if (!chatMessage.getAlbum().get(i).isAttachmentDownloaded())
                                        return true;
                                }
                            }
                            if (!chatMessage.isAttachmentDownloaded())
                                return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Walks the list from last to first, so the copied text lists the selected messages in reverse
     * list order. Each message's text is followed by " \n". Returns null when nothing is selected.
     */
    public String copySeectedMessages() {
        String selectedMsg = null;
        try {
            for (int i = messageList.size() - 1; i >= 0; i--) {
                if (messageList.get(i).isSelected()) {
                    // A YouTube message whose body is valid JSON and that has a sender name
                    // contributes only its "message" field. Every other case copies the whole body
                    // through replaceString.
                    if (messageList.get(i).isYouTubeUrl()) {
                        if (Helper.getInstance().isJSONValid(messageList.get(i).getMessage())) {
                            JSONObject jsonObject = new JSONObject(messageList.get(i).getMessage());
                            String ts_string = TimeHelper.getInstance().formatCopiedMsgTimeStamp(messageList.get(i).getCreatedAt());
                            if (selectedMsg == null) {
                                if (messageList.get(i).getSenderName() != null)
                                    selectedMsg = jsonObject.optString("message") + " \n";
                                else
                                    selectedMsg = Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                            } else {
                                if (messageList.get(i).getSenderName() != null)
                                    selectedMsg = selectedMsg + jsonObject.optString("message") + " \n";
                                else
                                    selectedMsg = selectedMsg + Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                            }
                        } else {
                            String ts_string = TimeHelper.getInstance().formatCopiedMsgTimeStamp(messageList.get(i).getCreatedAt());
                            if (selectedMsg == null) {
                                if (messageList.get(i).getSenderName() != null)
                                    selectedMsg = Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                                else
                                    selectedMsg = Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                            } else {
                                if (messageList.get(i).getSenderName() != null)
                                    selectedMsg = selectedMsg + Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                                else
                                    selectedMsg = selectedMsg + Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                            }
                        }
                    } else {
                        String ts_string = TimeHelper.getInstance().formatCopiedMsgTimeStamp(messageList.get(i).getCreatedAt());
                        if (selectedMsg == null) {
                            if (messageList.get(i).getSenderName() != null)
                                selectedMsg = Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                            else
                                selectedMsg = Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                        } else {
                            if (messageList.get(i).getSenderName() != null)
                                selectedMsg = selectedMsg + Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                            else
                                selectedMsg = selectedMsg + Helper.getInstance().replaceString(messageList.get(i).getMessage()) + " \n";
                        }
                    }
                }
            }
            // Selection is cleared after copying, on success and on failure alike, so a second
            // call right after returns null.
            unSelectAllMessage();
        } catch (Exception e) {
            e.printStackTrace();
            unSelectAllMessage();
        }
        return selectedMsg;
    }

    /**
     * Sets long_click, a separate flag from isLong_click, which isMessageLongClick sets.
     */
    public void setClickable(boolean val) {
        this.long_click = val;
    }

    public class AppWebViewClients extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every link opens inside the same WebView instead of being handed to another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
        }
    }


    /**
     * The shake animation is loaded fresh from resources on each call.
     */
    private void setAnimation(View viewToAnimate) {
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.shake);
        animation.start();
        viewToAnimate.startAnimation(animation);
    }

    public void isMessageLongClick(boolean isClick) {

        isLong_click = isClick;

    }


    /**
     * position must lie in 0..size. Outside that range, the exception is caught and logged and
     * nothing is inserted. The full notifyDataSetChanged after notifyItemInserted rebinds every
     * row.
     */
    public void addItem(int position, ChatMessage chatMessageData) {
        try {
            if (messageList != null) {
                messageList.add(position, chatMessageData);
                notifyItemInserted(position);
                notifyDataSetChanged();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * -1 is treated as "not found" and ignored. Any other out-of-range index is caught by the
     * catch block.
     */
    public void remove(int position) {
        try {
            if (messageList == null || position == -1)
                return;
            messageList.remove(position);
            notifyItemRemoved(position);
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the live tracking details on the call view.
     */

    private void setTheLocationTracking(ChatMessage chatMessageData, BaseHolder holder) {
        // The holder must be a VideoText. Any other holder throws a ClassCastException, which is
        // caught here, leaving the row unchanged. start_time goes through indiaTimeTolocalTime
        // before it is formatted.
        try {
            JSONObject jsonObject = Helper.stringToJsonObject(chatMessageData.getMessage());
            if (jsonObject != null) {
                String ts_string = TimeHelper.getInstance().getMessagesTime(Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("start_time")));
                Drawable my_drawable = null;
                if (chatMessageData.getMessageType() == 19) {
                    if (chatMessageData.isMine())
                        my_drawable = context.getResources().getDrawable(R.drawable.live_track_received);
                    else
                        my_drawable = context.getResources().getDrawable(R.drawable.live_track_sent);

                } else {
                    if (chatMessageData.isMine())
                        my_drawable = context.getResources().getDrawable(R.drawable.live_track_received);
                    else
                        my_drawable = context.getResources().getDrawable(R.drawable.live_track_sent);
                }
                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(my_drawable, null, null, null);

                // The label, duration and dotted background are set only for type 19. Other types
                // get just the icon.
                if (chatMessageData.getMessageType() == 19) {
                    ((VideoText) holder).call_duration.setVisibility(View.VISIBLE);
                    ((VideoText) holder).calling_time_text.setText(context.getString(R.string.Live_Tracking) + " @" + ts_string.trim());
                    ((VideoText) holder).call_duration.setText(" " + "(" + jsonObject.optString("duration") + ")");
                    ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Passes the message with the given id on for download once storage permission is granted.
     */

    public void downloadTheFileAfterGivenStoragePermission(String msg_id) {
        // Connectivity is checked before anything else, so without a network only the toast
        // appears. A null id or missing storage permission returns silently. A found message is
        // posted to handler with what code 2.
        try {
            if (Helper.getConnectivityStatus(context)) {
                if (msg_id == null || !Helper.getInstance().checkStoragePermissions(context))
                    return;
                ChatMessage chatMessageData = getTheMessage(msg_id);
                if (chatMessageData != null) {
                    Message message = handler.obtainMessage(2, chatMessageData);
                    message.sendToTarget();
                }
            } else {
                ToastUtil.getInstance().showToast(context, context.getString(R.string.Check_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Matches a top-level msgId first, then searches that message's album. A hit inside an album
     * returns the album entry, not its parent. Every message and album entry must have a non-null
     * msgId, because equals is called on it directly and this method catches nothing.
     */
    private ChatMessage getTheMessage(String message_id) {
        if (messageList != null && messageList.size() > 0) {
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).getMsgId().equals(message_id)) {
                    return messageList.get(i);
                } else {
                    if (messageList.get(i).getAlbum() != null && messageList.get(i).getAlbum().size() > 0) {
                        for (int j = 0; j < messageList.get(i).getAlbum().size(); j++) {
                            if (messageList.get(i).getAlbum().get(j).getMsgId().equals(message_id)) {
                                return messageList.get(i).getAlbum().get(j);
                            }
                        }
                    }
                }
            }
            return null;
        } else return null;
    }

    /**
     * The row position is used as the stable id, so ids shift whenever rows are inserted or
     * removed above.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setAnimatePosition(int position, String download_status) {

    }


    /**
     * Types 33 and 34 are resolved before the switch. Types 0, 1 and 15 share the call layout. Any
     * unlisted type returns 0, which is not a valid layout id.
     */
    public int getLayout(int msgType) {
        int idLayout = 0;
        try {
            if(msgType ==33)
                 return R.layout.item_mine_attachment_album;
            else if(msgType ==34)
                return R.layout.item_other_attachment_album;
            switch (msgType) {
                case 2:
                    idLayout = R.layout.item_chat_header;
                    break;

                case 3:
                    idLayout = R.layout.item_chat_mine_text;
                    break;

                case 4:
                    idLayout = R.layout.item_chat_mine_attachment;
                    break;

                case 5:
                    idLayout = R.layout.item_chat_mine_location;
                    break;
                case 6:
                    idLayout = R.layout.item_chat_mine_audio;
                    break;

                case 7:
                    idLayout = R.layout.item_chat_mine_contact;
                    break;

                case 0:
                    idLayout = R.layout.item_call_view;
                    break;

                case 1:
                    idLayout = R.layout.item_call_view;
                    break;

                case 9:
                    idLayout = R.layout.item_chat_others_text;
                    break;

                case 10:
                    idLayout = R.layout.item_chat_others_attachment;
                    break;

                case 11:
                    idLayout = R.layout.item_chat_others_location;
                    break;

                case 12:
                    idLayout = R.layout.item_chat_others_audio;
                    break;

                case 13:
                    idLayout = R.layout.item_chat_others_contact;
                    break;

                case 15:
                    idLayout = R.layout.item_call_view;
                    break;

                case 8:
                    idLayout = R.layout.item_chat_mine_meta;
                    break;

                case 14:
                    idLayout = R.layout.item_chat_others_meta;
                    break;

                case 18:
                    idLayout = R.layout.item_caht_mine_audio_message;
                    break;

                case 19:
                    idLayout = R.layout.ite_chat_other_audio_message;
                    break;

                case 20:
                    idLayout = R.layout.join_call_layout;
                    break;

                case 26:
                    idLayout = R.layout.code_snippet_mine_layout;
                    break;
                case 27:
                    idLayout = R.layout.code_snippet_others_layout;
                    break;
                case 28:
                    idLayout = R.layout.attachment_preview_mine_layout;
                    break;
                case 29:
                    idLayout = R.layout.attachment_preview_others_layout;
                    break;

                case 100:
                    idLayout = R.layout.unread_message_view_layout;
                    break;

                case 30:
                    idLayout = R.layout.item_file_name_edited;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return idLayout;

    }

}
