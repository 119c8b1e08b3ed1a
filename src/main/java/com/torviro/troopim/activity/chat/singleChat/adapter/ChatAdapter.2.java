package com.torviro.troopim.activity.chat.singleChat.adapter;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.chat.singleChat.model.SharedLocationObject;

import org.json.JSONObject;

/**
 * This adapter binds chat messages to BaseHolder views and handles their child-view clicks through
 * MessageClickListner.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {

    private Context context;
    private String userName;

    private Handler mainHandler;

    private MediaPlayer mediaPlayer = null;

    /**
     * -1 is the starting value and is never a real adapter position, so the first audio tap always
     * counts as a different item.
     */
    private int mediaPosition = -1;
    /**
     * This is a single timestamp for the 800 ms tap guard. It is measured with elapsedRealtime, so
     * changing the wall clock does not affect it.
     */
    private long mLastClickTime = 0;

    public boolean selectionMode = false;

    /**
     * This prefix is placed before attachment paths for the document viewer.
     */
    String download_urlPath = null;

    @Override
    public void onMessageClick(View view, int position) {
        try {
            // Messages of type 18 ignore every tap, including in selection mode, so they can never
            // be selected this way.
            if (getItem(position) != null && getItem(position).getMessageType() == 18) {
                return;
            }
            ChatMessage selectedMessage = getItem(position);

            // In selection mode a tap on any child view only changes the selection. None of the
            // view-specific actions below run.
            if (selectionMode) {
                selectMessage(position);
                return;
            }

            switch (view.getId()) {
                case R.id.download_video: {
                    try {
                        String progress = getItem(position).getDownloadProgress();
                        boolean needToResume = false;
                        if (progress != null && !progress.trim().isEmpty() && !progress.trim().equals("null")) {
                            try {
                                // Progress is a text such as "45 %", so the percent sign and
                                // spaces are stripped before parsing. A new download starts only
                                // when the value is below 0, at 99 or more, or unparseable. For
                                // example, "45 %" gives 45, which counts as still running and is
                                // left alone, while "99%" or "-1" starts the download again.
                                if (Integer.parseInt(progress.replace("%", "").replace(" ", "")) < 0 || Integer.parseInt(progress.replace("%", "").replace(" ", "")) >= 99) {
                                    needToResume = true;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                needToResume = true;
                            }
                        } else {
                            needToResume = true;
                        }
                        if (needToResume)
                            downloadTheFile(selectedMessage, position, getItem(position).getAttachmentIcon());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                break;
                case R.id.download_doc_attachment: {
                    try {
                        if (getItem(position) != null && !getItem(position).isAttachmentDownloaded()) {
                            String progress = getItem(position).getDownloadProgress();
                            boolean needToResume = false;
                            if (progress != null && !progress.trim().isEmpty() && !progress.trim().equals("null")) {
                                try {
                                    if (Integer.parseInt(progress.replace("%", "").replace(" ", "")) < 0 || Integer.parseInt(progress.replace("%", "").replace(" ", "")) >= 99) {
                                        needToResume = true;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    needToResume = true;
                                }
                            } else {
                                needToResume = true;
                            }
                            if (needToResume)
                                downloadTheFile(selectedMessage, position, getItem(position).getAttachmentIcon());
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
                break;
                case R.id.attachmentHolder: {
                    // ignore repeated taps within 800 ms
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                        return;
                    }
                    // The time is stored before the album check, so a tap that ends up doing
                    // nothing still starts the 800 ms window.
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // Only album messages with at least one item are opened here. A plain
                    // attachment tapped on this view does nothing, whereas downloadLayer falls
                    // back to downloading.
                    if (position != -1 && selectedMessage != null && selectedMessage.getAlbum() != null
                            && selectedMessage.getAlbum().size() > 0) {
                        openTheFile(selectedMessage, position, selectedMessage.getAttachmentIcon());
                    }
                    break;
                }
                case R.id.downloadLayer: {

                    try {
                        // mLastClickTime is shared with the attachmentHolder and
                        // download_attachment cases. A tap on any of these three within 800 ms of
                        // another is dropped, even when it lands on a different view or message.
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        // Album messages open directly. Anything else goes through the progress
                        // rule and is downloaded only when it is not already in progress.
                        if (position != -1 && selectedMessage != null && selectedMessage.getAlbum() != null
                                && selectedMessage.getAlbum().size() > 0) {

                            openTheFile(selectedMessage, position, selectedMessage.getAttachmentIcon());

                        } else {
                            String progress = selectedMessage.getDownloadProgress();
                            boolean needToResume = false;

                            if (progress != null && !progress.trim().isEmpty() && !progress.trim().equals("null")) {
                                try {
                                    if (Integer.parseInt(progress.replace("%", "").replace(" ", "")) < 0 || Integer.parseInt(progress.replace("%", "").replace(" ", "")) >= 99) {
                                        needToResume = true;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    needToResume = true;
                                }
                            } else {
                                needToResume = true;
                            }

                            if (needToResume)
                                downloadTheFile(selectedMessage, position, selectedMessage.getAttachmentIcon());

                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    break;
                }

                case R.id.download_attachment: {
                    try {
                        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();

                        // For an album, every item is checked and downloaded separately, but all
                        // of them are reported with the album's position.
                        if (position != -1 && selectedMessage != null && selectedMessage.getAlbum() != null
                                && selectedMessage.getAlbum().size() > 0) {

                            boolean needToResume = false;

                            for (int index = 0; index < selectedMessage.getAlbum().size(); index++) {

                                ChatMessage messageItem = selectedMessage.getAlbum().get(index);

                                String progress = messageItem.getDownloadProgress();

                                // Each album item is decided on its own. The flag starts true for
                                // every item and is cleared only when the item is not yet
                                // downloaded and its progress parses to 0–98. A parse failure
                                // leaves it true, so that item is passed to downloadTheFile.
                                needToResume = true;
                                if (!messageItem.isAttachmentDownloaded() && progress != null && !progress.trim().isEmpty() && !progress.trim().equals("null")) {
                                    try {
                                        if (Integer.parseInt(progress.replace("%", "").replace(" ", "")) < 0 || Integer.parseInt(progress.replace("%", "").replace(" ", "")) >= 99) {
                                        } else {
                                            needToResume = false;
                                        }
                                    } catch (Exception exception) {
                                        exception.printStackTrace();
                                    }
                                }

                                if (needToResume)
                                    downloadTheFile(messageItem, position, messageItem.getAttachmentIcon());
                            }

                        } else {
                            String progress = selectedMessage.getDownloadProgress();
                            boolean needToResume = false;

                            if (progress != null && !progress.trim().isEmpty() && !progress.trim().equals("null")) {
                                try {
                                    if (Integer.parseInt(progress.replace("%", "").replace(" ", "")) < 0 || Integer.parseInt(progress.replace("%", "").replace(" ", "")) >= 99) {
                                        needToResume = true;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    needToResume = true;
                                }
                            } else {
                                needToResume = true;
                            }

                            if (needToResume)
                                downloadTheFile(selectedMessage, position, selectedMessage.getAttachmentIcon());

                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                }
                case R.id.sharedContactCall:
                    try {
                        if (getItem(position) != null && mainHandler != null) {
                            // Message 13 carries the contact number as a string. If
                            // "contact_number" is absent, getString throws and the catch below
                            // swallows it.
                            mainHandler.obtainMessage(13, getItem(position).getExtraObject().getString("contact_number")).sendToTarget();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;
                case R.id.sharedContactAddtoContacts:
                    try {
                        // Only shared-contact messages (type 2) react. An app contact opens its
                        // chat unless it is the person already being chatted with, and other
                        // contacts go to the device's add-contact screen with name and number.
                        if (getItem(position) != null && getItem(position).getMessageType() == 2) {

                            if (getItem(position).getTroopContact()) {
                                // The entity id must be present, not blank and not the text
                                // "null". ChatActivity.receiverId must be set, or no chat is
                                // opened.
                                if (getItem(position).getEntityId() != null && !getItem(position).getEntityId().trim().isEmpty() && !getItem(position).getEntityId().equals("null") && ChatActivity.receiverId != null && !getItem(position).getEntityId().equals(ChatActivity.receiverId)) {
                                    if (context instanceof ChatActivity)
                                        ((ChatActivity) context).openChatActivity(getItem(position).getEntityId());
                                }
                            } else {
                                JSONObject extraObject = getItem(position).getExtraObject();
                                Navigation.getInstance().addNewContact(context, extraObject.getString("contact_name"), extraObject.getString("contact_number"));
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                case R.id.replyItemHolder:
                    try {
                        if (getItem(position) != null && getItem(position).isReply() && mainHandler != null) {
                            // Message 19 is sent only for reply messages and carries the adapter
                            // position, not the message id.
                            mainHandler.obtainMessage(19, position).sendToTarget();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                case R.id.playAudio:

                    try {
                        // When a different item is tapped while a player exists, message 0 for the
                        // new position is queued before the state message below. The handler
                        // receives them in that order, and the progress looper is stopped first.
                        if (mediaPosition != position && mediaPlayer != null) {
                            mediaHandler.obtainMessage(0, position).sendToTarget();
                            quitProgressLooper();
                        }

                        // Audio state picks the message: 1 sends 2 after stopping the progress
                        // looper, 0 sends 1, and 2 calls setProgress and then sends 3. Any other
                        // state does nothing.
                        if (getItem(position) != null && getItem(position).getAudioState() == 1) {
                            quitProgressLooper();
                            mediaHandler.obtainMessage(2, position).sendToTarget();
                        } else if (getItem(position) != null && getItem(position).getAudioState() == 0) {
                            mediaHandler.obtainMessage(1, position).sendToTarget();
                        } else if (getItem(position) != null && getItem(position).getAudioState() == 2) {
                            setProgress();
                            mediaHandler.obtainMessage(3, position).sendToTarget();
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    break;

                case R.id.audioDownLoad:

                    try {
                        boolean needToResume = false;
                        String progress = getItem(position).getDownloadProgress();
                        if (progress != null && !progress.trim().isEmpty() && !progress.trim().equals("null")) {
                            try {
                                if (Integer.parseInt(progress.replace("%", "").replace(" ", "")) < 0 || Integer.parseInt(progress.replace("%", "").replace(" ", "")) >= 99) {
                                    needToResume = true;
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                                needToResume = true;
                            }
                        } else {
                            needToResume = true;
                        }

                        if (needToResume)
                            downloadTheFile(selectedMessage, position, getItem(position).getAttachmentIcon());
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                case R.id.message_sent_view:
                    // The sender's chat opens only when entityType is 2, the message is someone
                    // else's and a sender id is present. The text "null" counts as absent.
                    if (getItem(position) != null && context instanceof ChatActivity && ChatActivity.entityType == 2 && !getItem(position).isMine() && getItem(position).getMessageSenderId() != null && !getItem(position).getMessageSenderId().trim().isEmpty() && !getItem(position).getMessageSenderId().equals("null")) {
                        ((ChatActivity) context).openChatActivity(getItem(position).getMessageSenderId());
                    }

                    break;

                case R.id.rlReadReceipt:
                    // Message 31 carries the whole message object and is sent only while its
                    // read-receipt status is 0.
                    if (HandlerHolder.conversationHandler != null && getItem(position) != null && getItem(position).getReadReceiptStatus() == 0) {
                        HandlerHolder.conversationHandler.obtainMessage(31, getItem(position)).sendToTarget();
                    }
                    break;

                case R.id.sharedLocationMap:

                    try {
                        if (getItem(position) != null) {
                            Navigation.getInstance().openGoogleMaps(context, getItem(position).getExtraObject(), userName);
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    break;

                case R.id.locationHolder:

                    try {
                        // The stored extra object is preferred. Otherwise one is built from the
                        // location object using the same key names, so openGoogleMaps receives one
                        // format either way.
                        if (getItem(position) != null && getItem(position).getExtraObject() != null) {

                            JSONObject extraObject = getItem(position).getExtraObject();
                            Navigation.getInstance().openGoogleMaps(context, extraObject, userName);

                        } else if (getItem(position) != null && getItem(position).getLocationObject() != null) {

                            SharedLocationObject locationObject = getItem(position).getLocationObject();

                            if (locationObject != null) {
                                JSONObject extraObject = new JSONObject();
                                extraObject.put("location_name", locationObject.getLocationName());
                                extraObject.put("location_address", locationObject.getLocation());
                                // getPoints supplies latitude and longitude. If it returns null,
                                // the catch below ends the tap.
                                extraObject.put("location_latitude", locationObject.getPoints().latitude);
                                extraObject.put("location_longitude", locationObject.getPoints().longitude);

                                Navigation.getInstance().openGoogleMaps(context, extraObject, userName);
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }

                    break;

                case R.id.doc_attachment_layout:
                    try {
                        // An attachment that is not downloaded is shown in the document viewer by
                        // prefixing download_urlPath. Downloaded ones are opened through
                        // openTheFile.
                        if (getItem(position) != null && !getItem(position).isAttachmentDownloaded()) {

                            if (selectedMessage.isAttachmentDownloaded())
                                Navigation.getInstance().docViewer(((ChatActivity) context).getSupportFragmentManager(), download_urlPath + selectedMessage.getFilePath(), selectedMessage.getId());
                            else
                                Navigation.getInstance().docViewer(((ChatActivity) context).getSupportFragmentManager(), download_urlPath + selectedMessage.getMessageAttachment(), selectedMessage.getId());

                        } else if (getItem(position) != null) {
                            openTheFile(selectedMessage, position, getItem(position).getAttachmentIcon());
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                case R.id.attachment_preview:
                    try {
                        if (getItem(position) != null && !getItem(position).isAttachmentDownloaded()) {

                            String progress = getItem(position).getDownloadProgress();
                            boolean needToResume = false;
                            if (progress != null && !progress.trim().isEmpty() && !progress.trim().equals("null")) {

                                try {
                                    // Unlike the other download cases, this one uses "<= 0", so a
                                    // progress of exactly "0%" also starts the download again
                                    // here.
                                    if (Integer.parseInt(progress.replace("%", "").replace(" ", "")) <= 0 || Integer.parseInt(progress.replace("%", "").replace(" ", "")) >= 99) {
                                        needToResume = true;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    needToResume = true;
                                }
                            } else {
                                needToResume = true;
                            }
                            if (needToResume)
                                downloadTheFile(selectedMessage, position, getItem(position).getAttachmentIcon());

                        } else {

                            if (getItem(position) != null) {
                                openTheFile(selectedMessage, position, getItem(position).getAttachmentIcon());
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                case R.id.attachment:
                case R.id.attachmentOther:
                case R.id.doc_attachment:
                    try {
                        if (getItem(position) != null && !getItem(position).isAttachmentDownloaded()) {

                            String progress = getItem(position).getDownloadProgress();
                            boolean needToResume = false;
                            if (progress != null && !progress.trim().isEmpty() && !progress.trim().equals("null")) {

                                try {
                                    if (Integer.parseInt(progress.replace("%", "").replace(" ", "")) < 0 || Integer.parseInt(progress.replace("%", "").replace(" ", "")) >= 99) {
                                        needToResume = true;
                                    }
                                } catch (Exception exception) {
                                    exception.printStackTrace();
                                    needToResume = true;
                                }
                            } else {
                                needToResume = true;
                            }
                            if (needToResume)
                                downloadTheFile(selectedMessage, position, getItem(position).getAttachmentIcon());

                        } else {

                            if (getItem(position) != null) {
                                openTheFile(selectedMessage, position, getItem(position).getAttachmentIcon());
                            }
                        }
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                    break;

                case R.id.upload_retry_attachment:
                    if (HandlerHolder.conversationHandler != null) {
                        if (getItem(position) != null) {
                            // Message 25 carries the message id and is sent only when the item
                            // exists.
                            HandlerHolder.conversationHandler.obtainMessage(25, getItem(position).getId()).sendToTarget();
                        }
                    }
                    break;

                case R.id.upload_retry_doc_attachment:
                    if (HandlerHolder.conversationHandler != null) {
                        HandlerHolder.conversationHandler.obtainMessage(25, getItem(position).getId()).sendToTarget();
                    }
                    break;


                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
