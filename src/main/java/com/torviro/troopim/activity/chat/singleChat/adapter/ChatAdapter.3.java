package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentAlbum;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentPreview;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AudioMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.CallJoinLayout;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.ChatHeader;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.CodeSnippet;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.ContactMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.FileNameEditedText;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.LocationMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.TextMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.UnreadMessageText;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.VideoText;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;

import org.json.JSONObject;

public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {

    public boolean selectionMode;
    ConversationTable conversationTable;
    String download_urlPath = null;
    private boolean isLong_click = false;
    private Handler mainHandler;
    SharedPreferences sharedPreferences;
    String AWS_RESIZE_BUCKET_NAME,AWS_BASE_URL;
    private Context context;

    /**
     * Does nothing when the message is null or already downloaded. When offline it only shows a
     * toast. The download is handed to the handler as message 2. Without storage permission the
     * request goes to ChatActivity with both ids, and only if the context is one.
     */
    private void downloadTheFile(ChatMessage message, int itemPosition, int viewType) {

        try {
            if (Helper.getConnectivityStatus(context)) {

                if (message != null) {
                    if (!message.isAttachmentDownloaded()) {
                        if (Helper.getInstance().checkStoragePermissions(context)) {
                            handler.obtainMessage(2, message).sendToTarget();
                        } else {
                            if (context instanceof ChatActivity)
                                ((ChatActivity) context).askStoragePermission(message.getId(), message.getMsgId());
                        }
                    }
                }

            } else {
                ToastUtil.getInstance().showToast(context, context.getString(R.string.Check_network_connection));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An album always opens its first entry as message 6. A single file must exist and be
     * non-empty. Otherwise its download state is reset and the user is asked to download it again.
     */
    private void openTheFile(ChatMessage message, int itemPosition, int viewType) {
        if (message != null) {
            {
                try {
                    if (message.getAlbum() != null && message.getAlbum().size() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("path", message.getAlbum().get(0).getMessageAttachment());
                        jsonObject.put("rowid", message.getAlbum().get(0).getId());
                        mainHandler.obtainMessage(6, jsonObject).sendToTarget();
                    } else {

                        File file = new File(message.getMessageAttachment());

                        if (file.exists() && file.length() > 0) {
                            int file_viewer_identification_number = FileFormatHelper.getInstance().getFileIconPathOpen(message.getMessageAttachment());
                            // The helper's result chooses how to open the file. For 1 it is
                            // handler message 6, for 2 it is message 4, and for 3 or when file
                            // sharing is on it is Navigation.openFiles. In any other case a
                            // document viewer opens a URL built from download_urlPath.
                            switch (file_viewer_identification_number) {
                                case 1: {

                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("path", message.getMessageAttachment());
                                    jsonObject.put("rowid", message.getId());
                                    mainHandler.obtainMessage(6, jsonObject).sendToTarget();
                                    break;
                                }
                                case 2: {
                                    JSONObject jsonObject = new JSONObject();
                                    jsonObject.put("path", message.getMessageAttachment());
                                    jsonObject.put("rowid", message.getId());
                                    mainHandler.obtainMessage(4, jsonObject).sendToTarget();
                                }
                                break;
                                case 3: {
                                    Navigation.getInstance().openFiles(context, message.getMessageAttachment(), message.getId());
                                }
                                break;
                                default:
                                    if (AppSocket.FILE_SHARING_IS_ENABLED) {
                                        Navigation.getInstance().openFiles(context, message.getMessageAttachment(), message.getId());
                                    } else {

                                        // A downloaded message is opened by its file path. An
                                        // undownloaded one uses the attachment value as the URL
                                        // suffix.
                                        if (message.isAttachmentDownloaded()) {
                                            Navigation
                                                    .getInstance()
                                                    .docViewer(((ChatActivity) context)
                                                            .getSupportFragmentManager(), download_urlPath + message.getFilePath(), message.getId());
                                        } else {
                                            Navigation
                                                    .getInstance()
                                                    .docViewer(((ChatActivity) context)
                                                            .getSupportFragmentManager(), download_urlPath + message.getMessageAttachment(), message.getId());
                                        }
                                    }
                                    break;
                            }
                        } else {
                            updateTheMediaFileToAgainDownload(message, itemPosition, message.getMessageType(), message.getId(), message.getMsgId());
                            if (message.getMessageType() == 2 || message.getMessageType() == 1 || message.getMessageType() == 3) {
                                ToastUtil.getInstance().showToast(context, context.getString(R.string.Sorry_this_file_does_not_exits_on_your_device_please_download_the_file));
                            } else {
                                ToastUtil.getInstance().showToast(context, context.getString(R.string.Sorry_this_file_does_not_exits_on_your_device_please_download_the_file));

                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Acts only when the passed type is 1. The table returns the path to store, and the row is
     * marked not downloaded. notifyItemChanged is then given the item as payload so only that row
     * is rebound.
     */
    private void updateTheMediaFileToAgainDownload(ChatMessage message, int itemPosition, int viewType, String messageId, String msgId) {
        if (viewType == 1) {
            try {
                // The table is fetched on first use and kept in the field.
                if (conversationTable == null) {
                    conversationTable = ConversationTable.getInstance(context);
                }
                String filePath = conversationTable.updateTheMessageIsAlreadyDownloads(viewType, messageId, msgId);
                if (getItem(itemPosition) != null) {
                    getItem(itemPosition).setAttachmentDownloaded(false);
                    getItem(itemPosition).setMessageAttachment(filePath);
                    notifyItemChanged(itemPosition, getItem(itemPosition));

                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The return value reports whether the long click was consumed. It is true only when the first
     * message is picked outside selection mode. In selection mode the message is still selected,
     * but false is returned. Only types below 12, 23 and 26 can be picked, and nothing happens
     * while the plan is expired or isLong_click is set.
     */
    @Override
    public boolean onMessageLongClick(View view, int position) {
        try {
            if (getItem(position) != null) {
                if (!ChatActivity.isplanExpired) {
                    if (getItem(position).getMessageType() != 27) {
                        if ((getItem(position).getMessageType() < 12 || (getItem(position).getMessageType() == 26) || (getItem(position).getMessageType() == 23))) {
                            if (!isLong_click) {

                                if (selectionMode) {
                                    selectMessage(position);
                                } else {
                                    selectMessage(position);
                                    return true;
                                }

                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    public BaseHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is taken from the parent here, so it is null until the first holder is made.
        // The file helpers below rely on it, and the cast to ChatActivity in openTheFile assumes
        // it is that activity.
        context = parent.getContext();
        int layout = getLayout(viewType);
        View itemView = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        // These keys are read again for every new holder, so sharedPreferences must be set before
        // the first holder is created.
        AWS_RESIZE_BUCKET_NAME =sharedPreferences.getString("aws_resize_buckt_name","");
        AWS_BASE_URL =sharedPreferences.getString("aws_base_url","");

        switch (viewType) {
            case 0: {
                return new VideoText(itemView, this);
            }
            case 2: {
                return new ChatHeader(itemView, this);
            }
            case 30: {
                return new FileNameEditedText(itemView, this);
            }
            case 1:
            case 15: {
                return new VideoText(itemView, this);
            }
            case 100: {
                return new UnreadMessageText(itemView, this);
            }
            case 34:
            case 33: {
                return new AttachmentAlbum(itemView, this);
            }
            case 3:
            case 9: {
                return new TextMessage(itemView, this);
            }
            case 4:
            case 10: {
                return new AttachmentMessage(itemView, this);
            }
            case 5:
            case 11: {
                return new LocationMessage(itemView, this);
            }
            case 6:
            case 12: {
                return new AudioMessage(itemView, this);
            }
            case 19:
            case 18: {
                return new AudioMessage(itemView, this);
            }
            case 20: {
                return new CallJoinLayout(itemView, this);
            }
            case 7:
            case 13: {
                return new ContactMessage(itemView, this);
            }
            case 27:
            case 26: {
                return new CodeSnippet(itemView, this);
            }
            case 29:
            case 28: {
                return new AttachmentPreview(itemView, this);
            }
            default: {
                return new VideoText(itemView, this);
            }
        }
    }

    /**
     * Maps each message to a holder key that onCreateViewHolder switches on. Most message types
     * give a pair of keys, the first for the user's own messages (isMine) and the second for
     * others, so a new type needs both keys handled there.
     */
    @Override
    public int getItemViewType(int position) {

        if ((getItem(position) != null) && (getItem(position).isHeader())) {
            return 2;
        } else if (getItem(position) != null) {
            ChatMessage messageInfo = getItem(position);
            if (messageInfo != null) {
                if (messageInfo.getMessageType() <= 29) {
                    try {
                        // Any message with four or more album entries becomes an album (33 own, 34
                        // others), whatever its message type. This check runs before the type
                        // switch. A failure while reading the album is logged, and the type switch
                        // is used instead.
                        if (messageInfo.getAlbum() != null && messageInfo.getAlbum().size() >= 4) {
                            return messageInfo.isMine() ? 33 : 34;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    switch (messageInfo.getMessageType()) {
                        case 23:
                            return (getItem(position).isMine()) ? 18 : 19;

                        case 0:
                            return (getItem(position).isMine()) ? 3 : 9;
                        case 1:
                            // audio attachments get their own holder
                            if (messageInfo.getAttachmentIcon() == 3) {
                                return (getItem(position).isMine()) ? 6 : 12;
                            }
                            return (getItem(position).isMine()) ? 4 : 10;
                        case 2:
                            return (getItem(position).isMine()) ? 7 : 13;
                        case 3:
                            return (getItem(position).isMine()) ? 5 : 11;
                        case 100:
                            return 100;
                        case 25:
                            // Type 25 reuses the header key 2, so it is drawn by ChatHeader just
                            // like rows flagged isHeader.
                            return 2;
                        case 26:
                            return (getItem(position).isMine()) ? 26 : 27;

                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                        case 19:
                        case 20:
                        case 21:
                        case 22:
                            // Types 12 to 22 all share key 15, whoever sent them.
                            // onCreateViewHolder builds the same VideoText holder for key 15 as
                            // for key 1.
                            return 15;

                        case 27:
                            return (getItem(position).isMine()) ? 28 : 29;
                        case 28:
                            return 30;

                        default:
                            return (getItem(position).isMine()) ? 0 : 1;
                    }
                } else {
                    // Above type 29, only 100 keeps its own unread marker key. Every other type
                    // falls back to the plain text pair 3/9.
                    if (messageInfo.getMessageType() == 100) {
                        return 100;
                    } else {
                        return (getItem(position).isMine()) ? 3 : 9;
                    }

                }
            } else return (getItem(position) != null) ? (getItem(position).isMine()) ? 0 : 1 : 0;
        }
        // A null item gets key 0, which onCreateViewHolder turns into a VideoText holder.
        return (getItem(position) != null) ? (getItem(position).isMine()) ? 0 : 1 : 0;
    }

}
