package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Adapter over messageList; every position passed to notifyItemChanged or getItem is an index into
 * that list, and album rows hold their items in getAlbum() rather than as separate rows.
 */
public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {


    /**
     * Index of the row the audio player is bound to; -1 means none, and playAudio does nothing
     * while it is negative.
     */
    private int mediaPosition = -1;
    int count = 0;
    private MediaPlayer mediaPlayer;
    /**
     * Player position in milliseconds, taken at the last pause.
     */
    private int audioPlaybackPosition;

    private Handler progressHandler;

    private Context context;

    private List<ChatMessage> messageList;

    private Handler mainHandler;

    //Selection
    public boolean selectionMode = false;


    /**
     * This method to update the metadata of the message matching the given id or message_id
     */
    public void updateTheMetaData(JSONObject object) {
        if (object!=null) {
            try {
                int index = -1;
                for (ChatMessage item : messageList) {
                    index++;
                    // A row matches on id or on message_id; only the first matching row is
                    // updated, then the loop stops.
                    if (item.getId() != null && item.getId().equals(object.optString("id"))) {
                        // Only the content changes: the whole JSON text becomes the message and
                        // the existing message type is kept.
                        messageList.get(index).setMessage(object.toString(), messageList.get(index).getMessageType());
                        // Passing the item as payload lets the holder rebind that row partially
                        // instead of fully.
                        notifyItemChanged(index, messageList.get(index));
                        break;
                    } else if (item.getMsgId() != null && item.getMsgId().equals(object.optString("message_id"))) {
                        messageList.get(index).setMessage(object.toString(), messageList.get(index).getMessageType());
                        notifyItemChanged(index, messageList.get(index));
                        break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void onDownloadNewMessageCompleted(JSONObject object) {
        try {
            // getString throws when "path" is absent; the catch below then leaves every row
            // unchanged.
            if (object != null && object.getString("path") != null) {
                int index = -1;

                for (ChatMessage item : messageList) {
                    index++;
                    if (item.getMsgId() != null && item.getMsgId().equals(object.getString("msgId"))) {
                        messageList.get(index).setAttachmentDownloaded(true);
                        messageList.get(index).setMessageAttachment(object.getString("path"));
                        // The download status is persisted only when the adapter is hosted by
                        // ChatActivity.
                        if (context instanceof ChatActivity) {
                            ((ChatActivity) context).updateDownloadFileStatus(messageList.get(index).getMsgId(), messageList.get(index).getMessageReceiverId(), messageList.get(index).getEntityType(), true, object.optString("path"), AppSocket.loginUserID);
                        }
                        notifyItemChanged(index, messageList.get(index));
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Top-level rows are searched first; album items are searched only when no top-level msgId
     * matched.
     */
    public void onDownloadCompleted(JSONObject object) {
        try {
            if (object != null && object.getString("path") != null) {
                int index = -1;
                boolean isAlbumFileDownlaoded = false;
                for (ChatMessage item : messageList) {
                    index++;
                    if (item.getMsgId() != null && item.getMsgId().equals(object.getString("msgId"))) {
                        messageList.get(index).setAttachmentDownloaded(true);
                        messageList.get(index).setMessageAttachment(object.getString("path"));
                        isAlbumFileDownlaoded = true;

                        // For type 23 the displayed media time is rebuilt from the duration of the
                        // downloaded file.
                        if (messageList.get(index).getMessageType() == 23) {
                            long duration = Helper.getInstance().getAudioDuaration(context, object.optString("path"));

                            String mediaTime = Helper.getInstance().milliSecondsToTimer(duration);
                            messageList.get(index).setMediaTime(mediaTime);
                        }
                        if (context instanceof ChatActivity) {
                            ((ChatActivity) context).updateDownloadFileStatus(messageList.get(index).getMsgId(), messageList.get(index).getMessageReceiverId(), messageList.get(index).getEntityType(), true, object.optString("path"), AppSocket.loginUserID);
                        }
                        notifyItemChanged(index, messageList.get(index));
                        break;
                    }
                }

                // The break below leaves only the inner loop, so every album row holding an item
                // with this msgId is updated, and the parent row index i is what gets redrawn.
                if (!isAlbumFileDownlaoded) {
                    for (int i = 0; i < messageList.size(); i++) {
                        if (messageList.get(i).getAlbum() != null && messageList.get(i).getAlbum().size() > 0) {
                            for (int j = 0; j < messageList.get(i).getAlbum().size(); j++) {
                                if (((ChatMessage) messageList.get(i).getAlbum().get(j)).getMsgId().equals(object.optString("msgId"))) {
                                    ((ChatMessage) messageList.get(i).getAlbum().get(j)).setAttachmentDownloaded(true);
                                    ((ChatMessage) messageList.get(i).getAlbum().get(j)).setMessageAttachment(object.getString("path"));
                                    notifyItemChanged(i, messageList.get(i));
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first top-level row with this msgId, or null; album items are not searched.
     */
    public ChatMessage getSelectedDownloadingObject(String msgId) {
        try {
            for (ChatMessage item : messageList) {
                if (item.getMsgId() != null && item.getMsgId().equals(msgId)) {
                    return item;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Progress is stored as the string sent in the event, not parsed.
     */
    public void setDownloadProgress(JSONObject object) {
        if (object != null) {
            try {
                boolean isAlbumFileDownloading = false;

                for (int i = 0; i < messageList.size(); i++) {
                    if (messageList.get(i).getMsgId() != null && messageList.get(i).getMsgId().equals(object.optString("msgId"))) {
                        messageList.get(i).setDownloadProgress(object.getString("progress"));
                        notifyItemChanged(i, messageList.get(i));
                        isAlbumFileDownloading = true;
                        break;
                    }
                }

                if (!isAlbumFileDownloading) {
                    for (int i = 0; i < messageList.size(); i++) {
                        if (messageList.get(i).getAlbum() != null && messageList.get(i).getAlbum().size() > 0) {
                            for (int j = 0; j < messageList.get(i).getAlbum().size(); j++) {
                                if (((ChatMessage) messageList.get(i).getAlbum().get(j)).getMsgId().equals(object.optString("msgId"))) {
                                    // For an album item the progress is written to the parent row,
                                    // not to the album item itself.
                                    messageList.get(i).setDownloadProgress(object.getString("progress"));
                                    notifyItemChanged(i, messageList.get(i));
                                    break;
                                }
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    /**
     * On failure the row drops its progress, is marked not downloaded and flagged with an error;
     * only the first matching row is changed and the toast is shown once.
     */
    public void onDownloadError(String msgId, String message) {
        if (msgId != null) {
            try {
                int index = -1;
                for (ChatMessage item : messageList) {
                    index++;
                    if (item.getId() != null) {
                        if (item.getMsgId() != null && item.getMsgId().equals(msgId)) {
                            messageList.get(index).setDownloadProgress(null);
                            messageList.get(index).setAttachmentDownloaded(false);
                            messageList.get(index).setDownloadError(true);
                            notifyItemChanged(index, messageList.get(index));
                            ToastUtil.getInstance().showToast(context, message);
                            break;
                        }
                    } else {
                        if (item.getMsgId() != null && item.getMsgId().equals(msgId)) {

                            messageList.get(index).setDownloadProgress(null);
                            messageList.get(index).setAttachmentDownloaded(false);
                            messageList.get(index).setDownloadError(true);
                            notifyItemChanged(index, messageList.get(index));
                            ToastUtil.getInstance().showToast(context, message);
                            break;
                        }

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * This method to initialse the audio player and start playing the attachment at mediaPosition
     */
    public void playAudio(int audioState) {
        // Order matters: the player is reused, reset before each new source, and only started from
        // onPrepared once the async prepare finishes.
        try {
            if (mediaPosition >= 0) {
                Uri myUri = Uri.fromFile(new File(getItem(mediaPosition).getMessageAttachment()));
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                mediaPlayer.reset();
                mediaPlayer.setDataSource(context, myUri);
                mediaPlayer.prepareAsync();

                // Stored audio progress is in seconds while seekTo takes milliseconds, so 7
                // becomes seekTo(7000).
                if (getItem(mediaPosition).getAudioProgress() != 0) {
                    mediaPlayer.seekTo(getItem(mediaPosition).getAudioProgress() * 1000);
                }
                if (mainHandler != null) {
                    mainHandler.obtainMessage(1118).sendToTarget();
                }
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                    @Override
                    public void onPrepared(MediaPlayer player) {
                        //playing
                        mediaPlayer.start();
                        setProgress();
                    }
                });

                mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // Returning false from onError makes MediaPlayer also call the completion
                        // listener, so mediaHandler receives message 0 after an error as well.
                        if (context instanceof ChatActivity) {
                            if (getItem(mediaPosition) != null) {
                                Navigation.getInstance().openFiles(context, getItem(mediaPosition).getMessageAttachment(), getItem(mediaPosition).getId());
                            }
                        }
                        return false;
                    }
                });

                mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mediaHandler.sendEmptyMessage(0);
                    }
                });
                updateAudioState(audioState);
            }
        } catch (Exception e) {
            // A failure while setting up the player sends the same message 0 that normal
            // completion sends.
            mediaHandler.sendEmptyMessage(0);
            e.printStackTrace();
        }
    }

    /**
     * This method to set the progress of the running audio
     */
    public void setProgress() {
        // Requires context to be an Activity; any other context throws here and the exception is
        // only logged.
        try {
            if (progressHandler == null) {
                progressHandler = new Handler();
            }
            count = 0;
            ((Activity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {


                    try {
                        if (mediaPlayer == null || getItem(mediaPosition) == null) {
                            return;
                        }

                        // Whole seconds only, e.g. a position of 12500 ms gives 12.
                        int strCurrentDuration = mediaPlayer.getCurrentPosition() / 1000;

                        int audioTotalDuration = 0;

                        if (getItem(mediaPosition) == null) {
                            return;
                        } else if (getItem(mediaPosition).getAudioTotalProgress() == 0) {
                            getItem(mediaPosition).setAudioTotalProgress(mediaPlayer.getDuration());
                            audioTotalDuration = mediaPlayer.getDuration() / 1000;
                        }

                        String currentTime = Helper.getInstance().calculateTime(strCurrentDuration);
                        getItem(mediaPosition).setMediaProgrssTime(currentTime);
                        getItem(mediaPosition).setAudioProgress(strCurrentDuration);

                        notifyItemChanged(mediaPosition, getItem(mediaPosition));

                        // The runnable reposts itself with no delay, so it keeps running until
                        // quitProgressLooper clears the handler or the player or item becomes
                        // null.
                        progressHandler.postDelayed(this, 0);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * This method to stop the looper for progress bar
     */
    public void quitProgressLooper() {
        try {
            if (progressHandler != null) {
                progressHandler.removeCallbacksAndMessages(null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This method to update the state for the audio, Media player(Play,stop,Pause)
     */
    public void updateAudioState(int audioState) {
        try {
            if (getItem(mediaPosition) == null) {
                return;
            }
            getItem(mediaPosition).setAudioState(audioState);
            if (audioState == 0) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    // After stop() the player cannot be restarted without a new prepare; playAudio
                    // always resets and prepares again.
                    mediaPlayer.stop();
                }

            } else if (audioState == 2) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    audioPlaybackPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                }
            }

            // Keep the playback progress and time unless stopped
            if (audioState != 0) {
                getItem(mediaPosition).setAudioProgress(getItem(mediaPosition).getAudioProgress());
                getItem(mediaPosition).setMediaProgrssTime(getItem(mediaPosition).getMediaProgrssTime());
            } else {
                // A stopped row shows a progress of 0 and the time "0".
                getItem(mediaPosition).setAudioProgress(0);
                getItem(mediaPosition).setMediaProgrssTime(String.valueOf(0));
            }

            notifyItemChanged(mediaPosition, getItem(mediaPosition));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method to update the seen state of particular message
     *
     * @param messageId msgId
     */
    public void updateSeenStatus(String messageId) {
        try {
            if (mainHandler != null) {
                mainHandler.obtainMessage(1, messageId);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method to select and and de select the messages based on the conditions, three cases
     * 1.When burnout active
     * 2.When click on already selected msgs
     * 3.when Not selected any msgs
     */
    public void selectMessage(int position) {
        // Nothing happens for position -1, headers, type 27, or any type 12 and above except 23,
        // 24 and 26.
        try {
            if (position == -1 || messageList.get(position) == null || messageList.get(position).isHeader() || messageList.get(position).getMessageType() == 27
                    || (messageList.get(position).getMessageType() >= 12 && messageList.get(position).getMessageType() != 26 && messageList.get(position).getMessageType() != 24 && messageList.get(position).getMessageType() != 23)) {
                return;
            }
            messageList.get(position).setSelected(!messageList.get(position).isSelected());
            // Counted after the toggle, and an album counts each of its items, so the count can
            // exceed the number of selected rows.
            int selectedSize = isAnySelected();

            // In burnout mode everything is cleared and then, if anything had been selected, only
            // the tapped row is reselected below, so at most one row stays selected.
            if (ChatActivity.is_burnout_active) {
                unSelectAllMessage();
                selectionMode = false;
                isMessageLongClick(false);

            }
            if (!ChatActivity.is_burnout_active) {
                if (selectedSize == 1) {
                    mainHandler.obtainMessage(8, position).sendToTarget();
                    mainHandler.obtainMessage(11, position).sendToTarget();
                    selectionMode = true;
                    handleClipboard(selectedSize);
                } else if (selectedSize > 1) {
                    mainHandler.obtainMessage(21, position).sendToTarget();
                    mainHandler.obtainMessage(10, position).sendToTarget();
                    selectionMode = true;
                    // With several messages selected, a tapped message of status 2 leaves the copy
                    // option as it was.
                    if (messageList.get(position).getStatus() != 2) {
                        handleClipboard(selectedSize);
                    }
                } else {
                    mainHandler.sendEmptyMessage(9);
                    selectionMode = false;
                    isMessageLongClick(false);
                }
            } else {
                if (selectedSize > 0) {
                    unSelectAllMessage(position);
                    mainHandler.obtainMessage(8, position).sendToTarget();
                    mainHandler.obtainMessage(11, position).sendToTarget();
                    selectionMode = true;
                    handleClipboard(selectedSize);
                } else {
                    mainHandler.sendEmptyMessage(9);
                    selectionMode = false;
                    isMessageLongClick(false);
                }
            }
            // A full refresh is needed because the clears above can change many rows.
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method to show or hide the copy option, copy is shown only when all selected messages are text messages
     */
    public void handleClipboard(int selectionCount) {
        // No selection always sends 15, the same as a selection containing a non-text message.
        try {
            if (selectionCount > 0) {
                if (checkIsTextMessage()) {
                    mainHandler.sendEmptyMessage(14);
                } else {
                    mainHandler.sendEmptyMessage(15);
                }
            } else {
                mainHandler.sendEmptyMessage(15);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This will check if selected message is a text message or not
     */
    public boolean checkIsTextMessage() {
        // True when nothing is selected; type 0 counts only when its status is not 2, type 24
        // always counts. An exception also ends in true.
        try {
            for (ChatMessage item : messageList) {
                if (item.isSelected()) {
                    if ((item.getMessageType() == 0 && item.getStatus() != 2) || item.getMessageType() == 24)
                        continue;
                    else return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * This method is used to unselect all messages in the view
     */
    public void unSelectAllMessage() {
        try {
            for (int i = 0; i < messageList.size(); i++) {
                messageList.get(i).setSelected(false);
            }
            notifyDataSetChanged();

            selectionMode = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This method is used to unselect all messages in the view except the one at the given position
     */
    public void unSelectAllMessage(int position) {
        // Leaves selectionMode false even though one row stays selected; selectMessage sets it
        // back to true after this call.
        try {
            for (int i = 0; i < messageList.size(); i++) {
                messageList.get(i).setSelected(false);
            }
            messageList.get(position).setSelected(true);
            selectionMode = false;
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This will return the selected count of messages from the chat
     */
    public int isAnySelected() {
        // Album rows add their item count, e.g. a selected album of 3 plus one selected text gives
        // 4.
        int count = 0;
        try {
            for (int i = 0; i < messageList.size(); i++) {
                if (messageList.get(i).isSelected()) {
                    if (messageList.get(i).getAlbum() != null && messageList.get(i).getAlbum().size() > 0) {
                        count += messageList.get(i).getAlbum().size();
                    } else {
                        count += 1;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return count;
    }

    /**
     * This will return the selected message to perform the reply action
     */
    public ChatMessage getSelectedMessageToreply() {
        // Only the first selected row in list order is considered; if it is an album the result is
        // null, so albums cannot be replied to.
        try {
            for (ChatMessage item : messageList) {
                if (item.isSelected()) {
                    if (item.getAlbum() != null && item.getAlbum().size() > 0) {
                        return null;
                    } else {
                        return item;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * This method to collect the selected messages to forward, a selected album adds each of its items
     */
    public ArrayList<ShareMedia> getSelectedMessagesToForward() {
        // Unlike the other selection helpers this has no catch, so an exception here reaches the
        // caller.
        ArrayList<ShareMedia> shareMedia = new ArrayList<>();
        for (ChatMessage item : messageList) {
            if (item.isSelected()) {
                if (item.getAlbum() != null && item.getAlbum().size() > 0) {
                    for (int i = 0; i < item.getAlbum().size(); i++) {
                        ShareMedia media = new ShareMedia();
                        media.setMessage(((ChatMessage) item.getAlbum().get(i)).getMessage());
                        media.setFilePath(((ChatMessage) item.getAlbum().get(i)).getMessageAttachment());
                        media.setFilePath(((ChatMessage) item.getAlbum().get(i)).getMessageAttachmentUrl());
                        media.setMessageType(((ChatMessage) item.getAlbum().get(i)).messageType);
                        shareMedia.add(media);
                    }
                } else {
                    ShareMedia media = new ShareMedia();
                    media.setMessage(item.getMessage());
                    media.setFilePath(item.getMessageAttachment());
                    media.setFilePath(item.getMessageAttachmentUrl());
                    media.setMessageType(item.messageType);
                    shareMedia.add(media);
                }
            }
        }
        return shareMedia;
    }

    /**
     * This will return the selected messageIds to perform the forward, copy , delete actions
     */
    public ArrayList<String> getSelectedMessageIds() {
        // Selected rows with a null id are skipped, and an album contributes its item ids only
        // when the album row's own id is non-null.
        ArrayList<String> messageIds = new ArrayList<>();
        try {
            for (ChatMessage item : messageList) {
                if (item.isSelected() && item.getId() != null) {
                    if (item.getAlbum() != null && item.getAlbum().size() > 0) {
                        for (int i = 0; i < item.getAlbum().size(); i++) {
                            messageIds.add(((ChatMessage) item.getAlbum().get(i)).getId().trim());
                        }
                    } else {
                        messageIds.add(item.getId().trim());
                    }

                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return messageIds;
    }


}
