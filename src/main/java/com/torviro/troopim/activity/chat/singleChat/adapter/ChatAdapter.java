package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileDownLoader;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.BaseHolder;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.database.ConversationTable;
import java.util.List;
import org.json.JSONObject;
import android.os.SystemClock;
import android.view.View;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.activity.chat.singleChat.model.SharedLocationObject;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentAlbum;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AttachmentPreview;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.AudioMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.CallJoinLayout;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.ChatHeader;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.CodeSnippet;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.ContactMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.FileNameEditedText;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.LocationMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.TextMessage;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.UnreadMessageText;
import com.torviro.troopim.activity.chat.singleChat.adapter.holder.VideoText;
import com.torviro.troopim.socket.AppSocket;
import java.io.File;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.CountDownTimer;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.TextAppearanceSpan;
import android.widget.RelativeLayout;
import androidx.core.content.ContextCompat;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.TimeHelper;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import android.graphics.Bitmap;
import android.os.Build;
import android.widget.ImageView;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.torviro.troopim.syntax.Language;
import com.torviro.troopim.syntax.SyntaxManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.DisplayMetrics;
import com.torviro.troopim.activity.chat.singleChat.CattleCallConversationActivity;
import org.json.JSONArray;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import android.graphics.PorterDuff;
import android.widget.SeekBar;
import androidx.core.graphics.drawable.DrawableCompat;
import android.annotation.SuppressLint;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import android.text.style.ForegroundColorSpan;
import android.app.Activity;
import android.media.AudioManager;
import com.torviro.troopim.model.ShareMedia;
import java.util.ArrayList;
import java.util.Iterator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;


public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {

    // defines an action for the message handler to stop the execution.
    public static final int MEDIA_STOP = 0;
    // defines an action for the message handler to start the media.
    public static final int MEDIA_PLAY = 1;
    // defines an action for the message handler to pause the media.
    public static final int MEDIA_PAUSE = 2;
    // defines an action for the message handler to play or resume the media.
    public static final int MEDIA_RESUME = 3;

    public boolean selectionMode = false;
    String AWS_BASE_URL;
    String AWS_RESIZE_BUCKET_NAME;
    float dpWidth;
    float dpHeight;
    int width;
    int height;
    private Handler progressHandler;
    private Context context;

    private MediaPlayer mediaPlayer = null;

    private List<ChatMessage> messageList;

    private Handler mainHandler;

    /**
     * -1 marks that no audio message is active; the audio cases check this before changing state.
     */
    private int mediaPosition = -1;

    private long mLastClickTime = 0;
    private String userName;
    private int entity_type = 1;
    boolean long_click = false;
    String download_urlPath = null;
    /**
     * Offset in milliseconds passed to MediaPlayer.seekTo when resuming.
     */
    private int audioPlaybackPosition;
    private boolean isLong_click = false;
    float scale = 0;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the adapter. The
     * adapter must therefore be created on the main thread for these callbacks to touch views.
     * This handler takes download results (0, 1, 4, 5), download starts by message id (2), audio
     * commands (1117 to 1123) and metadata updates (442).
     */
    Handler adapterupdate = new Handler() {
        @Override

        public void handleMessage(Message msg) {
            // Each case catches its own exceptions so one malformed message does not stop later
            // messages from being handled.
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    try {
                        String messageId = (String) msg.obj;
                        onDownloadError(messageId, "Error While downloading");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        JSONObject object = (JSONObject) msg.obj;
                        onDownloadCompleted(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        JSONObject object = (JSONObject) msg.obj;
                        setDownloadProgress(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        // Counted once per download request, before the message lookup, so it
                        // grows even when the id matches no message.
                        ChatActivity.notifyItem++;
                        String messageId = (String) msg.obj;
                        if (messageId != null) {
                            final ChatMessage message = getSelectedDownloadingObject(messageId);
                            if (message != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        // An attachment that already contains the download base
                                        // path is used as the full URL. Otherwise the base path is
                                        // prefixed to the stored relative path.
                                        if (message.getMessageAttachment().contains(download_urlPath)) {
                                            FileDownLoader downLoader = new FileDownLoader(handler, context, message.getMsgId(), userName);
                                            downLoader.execute(message.getMessageAttachment());
                                        } else {
                                            FileDownLoader downLoader = new FileDownLoader(handler, context, message.getMsgId(), userName);
                                            downLoader.execute(download_urlPath + message.getMessageAttachment());
                                        }
                                    }
                                };

                                // The download is started on a separate thread so the handler's
                                // looper is not blocked.
                                Thread thread = new Thread(runnable);
                                thread.start();

                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        String messageId = (String) msg.obj;
                        onDownloadError(messageId, context.getString(R.string.Check_network_connection));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1117:
                    updateAudioState(MEDIA_STOP);
                    // Codes 1117 and MEDIA_STOP both reset to -1 after stopping, so no audio item
                    // is left active.
                    mediaPosition = -1;
                    break;
                case 1118:
                    try {
                        //stop it first.
                        if (mediaPosition != -1) {
                            updateAudioState(MEDIA_PAUSE);
                            quitProgressLooper();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1121:
                    try {
                        if (mediaPosition != -1) {
                            // Moves the tracked audio position forward by one before marking it
                            // paused.
                            mediaPosition++;
                            updateAudioState(MEDIA_PAUSE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1122:
                    try {
                        if (audioPlaybackPosition >= 0) {
                            if (mediaPlayer != null) {
                                updateAudioState(MEDIA_PLAY);
                                // Seeking before start makes playback continue from the saved
                                // offset instead of the beginning.
                                mediaPlayer.seekTo(audioPlaybackPosition);
                                mediaPlayer.start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1123:
                    // obj must be a non-null Integer holding an adapter position, or the unboxing
                    // throws. This case has no try/catch.
                    int position = (int) msg.obj;
                    // Tapping the item that is currently playing stops it. For any other item,
                    // while an audio item is active, the tracked position moves back by one and
                    // the state becomes paused.
                    if (mediaPosition != -1 && position == mediaPosition && !(mediaPlayer == null) && mediaPlayer.isPlaying()) {
                        updateAudioState(MEDIA_STOP);
                    } else if (mediaPosition != -1) {
                        mediaPosition--;
                        updateAudioState(MEDIA_PAUSE);
                    }
                    break;
                case 442:

                    try {

                        JSONObject object = (JSONObject) msg.obj;
                        if (object != null) {
                            updateTheMetaData(object);
                            // The metadata is always applied locally; it is forwarded as code 14
                            // only while a UI handler is registered.
                            if (HandlerHolder.newmessageUiHandler != null) {
                                HandlerHolder.newmessageUiHandler.obtainMessage(14, object).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };

    Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case MEDIA_STOP:
                    try {
                        updateAudioState(MEDIA_STOP);
                        mediaPosition = -1;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MEDIA_PLAY:
                    try {
                        // While recording, playback is refused and only a toast is shown.
                        if (!ChatActivity.isRecording) {
                            // If other media is playing, the main handler is first told with code
                            // 1122 before the new item starts.
                            if (ChatActivity.getMediaPlaying()) {
                                mainHandler.obtainMessage(1122).sendToTarget();
                            }
                            // obj must be an Integer position; a negative value skips playback but
                            // still overwrites mediaPosition.
                            mediaPosition = (int) msg.obj;

                            if (mediaPosition >= 0) {
                                playAudio(MEDIA_PLAY);
                            }
                        } else if (ChatActivity.isRecording) {
                            ToastUtil.getInstance().showToast(context, "You can't play the audio while in recording");

                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case MEDIA_PAUSE:
                    try {
                        updateAudioState(MEDIA_PAUSE);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    break;

                case MEDIA_RESUME:
                    try {
                        if (!ChatActivity.isRecording) {
                            if (ChatActivity.getMediaPlaying()) {
                                mainHandler.obtainMessage(1122).sendToTarget();
                            }

                            updateAudioState(MEDIA_PLAY);

                            // The state is set to playing even when no player exists; seeking and
                            // starting need a non-null player.
                            if (!(mediaPlayer == null)) {
                                mediaPlayer.seekTo(audioPlaybackPosition);
                                mediaPlayer.start();
                            }
                        } else {
                            ToastUtil.getInstance().showToast(context, "You can't play the audio while in recording");

                        }


                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };
    int selectedviewwidth = 0;
    int forwardViewWidth = 0;
    int size = 0;
    /**
     * Download callback handed to FileDownLoader. Unlike adapterupdate, its code 0 carries a
     * JSONObject with "message_id" and "message", and code 2 carries the ChatMessage itself rather
     * than its id.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
                case 0:
                    try {
                        JSONObject object = (JSONObject) msg.obj;
                        String messageId = object.optString("message_id");
                        onDownloadError(messageId, object.optString("message"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        JSONObject object = (JSONObject) msg.obj;
                        onDownloadCompleted(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        JSONObject object = (JSONObject) msg.obj;
                        setDownloadProgress(object);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:

                    try {
                        ChatMessage message = (ChatMessage) msg.obj;

                        if (message != null) {
                            ChatActivity.notifyItem++;
                            if (message != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        if (message.getMessageAttachment() != null && (message.getMessageAttachment().contains("https://s3.amazonaws.com") || (message.getMessageAttachment().contains(download_urlPath)))) {
                                            checkAndDownloadTheFile(message);
                                        } else {
                                            checkAndDownloadTheFile(message);
                                        }
                                    }
                                };

                                // The download check runs on a separate thread so this handler's
                                // looper stays free.
                                Thread thread = new Thread(runnable);
                                thread.start();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 5:
                    try {
                        String messageId = (String) msg.obj;
                        onDownloadError(messageId, context.getString(R.string.Check_network_connection));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }


    };
    int count = 0;
    int position_of_unread_item = -1;
    ConversationTable conversationTable;
    SharedPreferences sharedPreferences;

    public ChatAdapter(Context ctx, List<ChatMessage> messages, Handler mainUIHandler, String userName, int entity_type) {
        context = ctx;
        messageList = messages;
        mainHandler = mainUIHandler;
        this.userName = userName;
        this.entity_type = entity_type;
        // Publishes this adapter's handler globally so other components can post download and
        // audio events to it. Each new adapter replaces the previous registration, so only the
        // most recently built adapter receives them.
        HandlerHolder.chatadapterdata = adapterupdate;
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(ctx);
        }

        // Preferences are kept in a private file local to this app.
        sharedPreferences = ctx.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        // Base path used both to detect absolute attachment URLs and to prefix relative ones.
        download_urlPath = Api.getImagePath();

        if (mediaPlayer != null) {
            mediaPlayer = new MediaPlayer();
        }

    }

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
                            mediaHandler.obtainMessage(MEDIA_STOP, position).sendToTarget();
                            quitProgressLooper();
                        }

                        // Audio state picks the message: 1 sends 2 after stopping the progress
                        // looper, 0 sends 1, and 2 calls setProgress and then sends 3. Any other
                        // state does nothing.
                        if (getItem(position) != null && getItem(position).getAudioState() == 1) {
                            quitProgressLooper();
                            mediaHandler.obtainMessage(MEDIA_PAUSE, position).sendToTarget();
                        } else if (getItem(position) != null && getItem(position).getAudioState() == 0) {
                            mediaHandler.obtainMessage(MEDIA_PLAY, position).sendToTarget();
                        } else if (getItem(position) != null && getItem(position).getAudioState() == 2) {
                            setProgress();
                            mediaHandler.obtainMessage(MEDIA_RESUME, position).sendToTarget();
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
                                        mediaHandler.sendEmptyMessage(MEDIA_STOP);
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

    /**
     * Chooses which one of the three layouts to show: image/video preview, document, or audio. The
     * layouts are chosen only for voice messages and for type 27; other rows keep whatever
     * visibility the holder had.
     */
    private void setTheAttachmentPreview(AttachmentPreview holder, ChatMessage object, int position) {

        int icon_prev = 0;
        String file_name = null;
        boolean is_audio = false;

        // Null, blank and the literal "null" all mean there is no attachment path. The file
        // details then come from the message JSON.
        if (object.getMessageAttachment() == null || object.getMessageAttachment().trim().isEmpty() || object.getMessageAttachment().trim().equals("null")) {
            JSONObject json_obj = Helper.stringToJsonObject(object.getMessage());

            icon_prev = FileFormatHelper.getInstance().getFileType(json_obj.optString("attachment_extension"));
            file_name = json_obj.optString("attachment_name");
            if (json_obj != null && json_obj.optInt("is_audio_message") == 1) {
                is_audio = true;
            }
        } else {

            icon_prev = FileFormatHelper.getInstance().getFileIconPath(object.getMessageAttachment());
            file_name = FileFormatHelper.getInstance().getFileName(object.getMessageAttachment());

        }
        // Only the JSON branch can set the audio flag. A voice message shows the voice layout
        // whatever its file type is.
        boolean finalIs_audio = is_audio;
        if (finalIs_audio) {

            if (holder.rlAttachmentPreview != null) {
                holder.rlAttachmentPreview.setVisibility(View.GONE);

            }
            if (holder.rlDocAttachment != null) {
                holder.rlDocAttachment.setVisibility(View.GONE);

            }

            if (holder.rlAduioAttachment != null) {
                holder.rlAduioAttachment.setVisibility(View.VISIBLE);

            }

            if (holder.tvAudioFileName != null) {
                holder.tvAudioFileName.setText(context.getString(R.string.Voice_Message));
            }

        } else {
            // 27: attachment message
            if (object != null && object.getMessageType() == 27) {


                // Codes: 1 is image, 2 is video, 3 is audio, and anything else is shown as a
                // document. Each case sets all three layouts because holders are recycled. A
                // layout left untouched could still show a previous row's content.
                switch (icon_prev) {
                    // image
                    case 1: {
                        if (holder.rlAttachmentPreview != null) {
                            holder.rlAttachmentPreview.setVisibility(View.VISIBLE);

                        }
                        if (holder.rlDocAttachment != null) {
                            holder.rlDocAttachment.setVisibility(View.GONE);

                        }
                        if (holder.rlAduioAttachment != null) {
                            holder.rlAduioAttachment.setVisibility(View.GONE);

                        }
                        if (holder.ivAttachmentPreview != null) {
                            holder.ivAttachmentPreview.setImageResource(R.drawable.ic_img_preview);
                        }

                        break;
                    }
                    // video
                    case 2: {


                        if (holder.rlAttachmentPreview != null) {
                            holder.rlAttachmentPreview.setVisibility(View.VISIBLE);

                        }
                        if (holder.rlDocAttachment != null) {
                            holder.rlDocAttachment.setVisibility(View.GONE);

                        }
                        if (holder.rlAduioAttachment != null) {
                            holder.rlAduioAttachment.setVisibility(View.GONE);

                        }

                        if (holder.ivAttachmentPreview != null) {
                            holder.ivAttachmentPreview.setImageResource(R.drawable.ic_video_preview);
                        }
                        break;
                    }
                    // audio
                    case 3: {

                        if (holder.rlAttachmentPreview != null) {
                            holder.rlAttachmentPreview.setVisibility(View.GONE);

                        }
                        if (holder.rlDocAttachment != null) {
                            holder.rlDocAttachment.setVisibility(View.GONE);

                        }
                        if (holder.rlAduioAttachment != null) {
                            holder.rlAduioAttachment.setVisibility(View.VISIBLE);

                        }

                        if (holder.tvAudioFileName != null) {
                            holder.tvAudioFileName.setText(context.getString(R.string.Audio_Message));
                        }

                        break;
                    }
                    default: {


                        if (holder.rlAttachmentPreview != null) {
                            holder.rlAttachmentPreview.setVisibility(View.GONE);

                        }
                        if (holder.rlDocAttachment != null) {
                            holder.rlDocAttachment.setVisibility(View.VISIBLE);

                        }
                        if (holder.rlAduioAttachment != null) {
                            holder.rlAduioAttachment.setVisibility(View.GONE);

                        }

                        // The document icon comes from the message's own attachment icon, not from
                        // icon_prev.
                        int icon_path = Helper.getInstance().getAttachmentIcon(object.getAttachmentIcon());
                        if (holder.ivDocAttachmentPreview != null) {
                            holder.ivDocAttachmentPreview.setImageResource(icon_path);
                        }

                        if (holder.tvDocPreviewFileName != null) {
                            holder.tvDocPreviewFileName.setText(file_name);
                        }
                        break;
                    }
                }


            }
        }

    }

    /**
     * Shows a code attachment: starts its download or fetches it when it is not local, otherwise
     * shows a truncated preview with syntax highlighting.
     */
    private void setCodeView(CodeSnippet codeSnippetView, ChatMessage object, int position) {
        if (codeSnippetView != null && codeSnippetView instanceof CodeSnippet) {
            if (codeSnippetView.rlCodeView != null && codeSnippetView.rlCodeView.getVisibility() != View.VISIBLE) {
                codeSnippetView.rlCodeView.setVisibility(View.VISIBLE);
            }
        }

        // A path under the device's shared storage counts as already downloaded, so no download is
        // started for a file that is already on the device.
        if (object.getMessageAttachment().contains("storage/emulated/0")) {
            if (!object.isAttachmentDownloaded()) {
                object.setAttachmentDownloaded(true);
            }
        }

        // A download starts only when no progress is recorded and no earlier download failed.
        // Rebinding the row while a download runs or after it failed therefore never starts a
        // second one.
        if (!object.isAttachmentDownloaded()) {
            if ((object.getDownloadProgress() == null || object.getDownloadProgress().trim().isEmpty() || object.getDownloadProgress().trim().equals("null")) && !object.getDownloadError()) {
                if (Helper.getInstance().checkStoragePermissions(context)) {
                    // The attachment may be a full URL or a relative path. A relative path is
                    // prefixed with download_urlPath, for example download_urlPath +
                    // "files/a.java".
                    if (object.getMessageAttachment().contains(download_urlPath)) {
                        new FileDownLoader(handler, context, object.getMsgId(), userName).execute(object.getMessageAttachment());
                    } else {
                        new FileDownLoader(handler, context, object.getMsgId(), userName).execute(download_urlPath + object.getMessageAttachment());
                    }
                    // Placeholder text shown until the download finishes.
                    codeSnippetView.cvCodeView.setText(context.getString(R.string.loading));
                } else {
                    // Without storage permission the text is fetched straight from the URL, and
                    // only while the view is still empty, so rebinding does not fetch it again.
                    // Message 1169 then asks for the permission.
                    if (codeSnippetView.cvCodeView.getText().toString() == null || codeSnippetView.cvCodeView.getText().toString().trim().isEmpty() || codeSnippetView.cvCodeView.getText().toString().trim().equals("null")) {
                        if (object.getMessageAttachment().contains(download_urlPath)) {
                            codeSnippetView.cvCodeView.setText(Helper.getUrlContents(object.getMessageAttachment(), object.getMsgId()));
                        } else {
                            codeSnippetView.cvCodeView.setText(Helper.getUrlContents(download_urlPath + object.getMessageAttachment(), object.getMsgId()));
                        }
                    }
                    // ask for storage permission
                    mainHandler.obtainMessage(1169).sendToTarget();
                }
            } else {
                // While a download is in progress or after it failed, the text is fetched from the
                // URL once, as long as the view is still empty.
                if (codeSnippetView.cvCodeView.getText().toString() == null || codeSnippetView.cvCodeView.getText().toString().trim().isEmpty() || codeSnippetView.cvCodeView.getText().toString().trim().equals("null")) {
                    codeSnippetView.cvCodeView.setText(Helper.getUrlContents(object.getMessageAttachment().contains(download_urlPath) ? object.getMessageAttachment() : download_urlPath + object.getMessageAttachment(), object.getMsgId()));
                }
            }
        } else {
            //Load the file content if downloaded
            int limit = 500;

            String file_content = "";

            // The "codedata" stored in the message JSON is preferred, so the file is read only
            // when that is blank or the literal "null".
            if (object.getMessage() != null && !object.getMessage().trim().isEmpty() && !object.getMessage().trim().equals("null")) {
                try {
                    JSONObject codeItemObject = Helper.stringToJsonObject(object.getMessage());
                    file_content = codeItemObject.optString("codedata");
                    if (file_content != null && file_content.length() > limit) {
                        file_content = file_content.substring(0, limit);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (file_content == null || file_content.trim().isEmpty() || file_content.trim().equals("null")) {
                try {
                    file_content = Helper.getInstance().getTheFileContent(object.getMessageAttachment());
                } catch (OutOfMemoryError o) {
                    o.printStackTrace();
                }
                if (file_content != null && file_content.length() > limit) {
                    file_content = file_content.substring(0, limit);
                }
            }

            codeSnippetView.cvCodeView.setText(Helper.getInstance().replaceSpecialChar(file_content));

        }

        if (codeSnippetView.txtMsg != null) {
            // Layout params are reset on every bind because the negative margin below applies only
            // to type 26. Without the reset, a recycled view would keep the margin from another
            // row.
            codeSnippetView.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
            codeSnippetView.txtMsg.setText(" ");
            codeSnippetView.txtMsg.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

            // 26: code message
            if (object.getMessageType() == 26) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) codeSnippetView.txtMsg.getLayoutParams();
                // Screens under 7 inches get a larger negative top margin: -20 against -8.
                if (AppSocket.screenIntches < 7) {
                    params.setMargins(0, -20, 0, 0);
                } else {
                    params.setMargins(0, -8, 0, 0);

                }
                codeSnippetView.txtMsg.setLayoutParams(params);
            }
            codeSnippetView.txtMsg.setVisibility(View.VISIBLE);
        }

        // The title is the last path segment with every character other than a letter, digit,
        // space or dot turned into an underscore. For example, "my-file(1).java" becomes
        // "my_file_1_.java".
        String url_items[] = object.getMessageAttachment().split("/");
        String fileName = url_items[url_items.length - 1];
        fileName = fileName.replaceAll("[^A-Za-z0-9 .]", "_").replaceAll("\"", "");
        String items[] = fileName.split("/");
        fileName = items[items.length - 1];

        String fileExt = FileFormatHelper.getInstance().getFileExtentonFromPath(object.getMessageAttachment());

        codeSnippetView.tvFileTitle.setText(fileName);

        // When programmingLanguages has the extension as a key, its mapped value is shown instead
        // of the raw extension. The language choice below compares this mapped value, so the
        // mapping also decides the highlighting.
        if (AppSocket.programmingLanguages != null) {
            if (AppSocket.programmingLanguages.has(fileExt)) {
                fileExt = AppSocket.programmingLanguages.optString(fileExt);
            }

        }
        codeSnippetView.tvFileExtention.setText(fileExt);
        codeSnippetView.tvFileExtention.setAllCaps(true);

        codeSnippetView.cvCodeView.setEnabled(false);
        codeSnippetView.cvCodeView.setHorizontallyScrolling(false);

        // Java files and "pyc", "pyo" and "pyd" files get their own highlighting. Every other
        // extension falls back to GO_LANG.
        Language language = Language.GO_LANG;

        if (fileExt.trim().toLowerCase().equals("java")) {
            language = Language.JAVA;
        } else if (fileExt.trim().toLowerCase().equals("pyc") || fileExt.trim().toLowerCase().equals("pyo") || fileExt.trim().toLowerCase().equals("pyd")) {
            language = Language.PYTHON;
        }


        // The theme is applied only on API 23 and above. Older devices show the text without
        // highlighting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            SyntaxManager.applyNoctisWhiteTheme(context, codeSnippetView.cvCodeView, language, false);
        }

        // The popup receives the item at the position this row was bound with, sent as message 16.
        codeSnippetView.tvTapMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // open the code view popup
                mainHandler.obtainMessage(16, getItem(position)).sendToTarget();
            }
        });


    }

    /**
     * Fills the four album tiles. The download layer shows when any item is not downloaded, and
     * the progress counter shows when any item has progress recorded.
     */
    private void setTheAlbumView(final ChatMessage object, BaseHolder hold) {
        try {

            boolean in_progress = false;
            boolean download_layer_visible = false;
            String text = "";

            for (int i = 0; i < object.getAlbum().size(); i++) {
                if (!object.getAlbum().get(i).isAttachmentDownloaded()) {
                    download_layer_visible = true;
                    break;
                }
            }

            for (int i = 0; i < object.getAlbum().size(); i++) {
                if (object.getAlbum().get(i).getDownloadProgress() != null && object.getAlbum().get(i).getDownloadProgress().trim().length() > 0 && !object.getAlbum().get(i).getDownloadProgress().trim().equals("null")) {
                    in_progress = true;
                    break;
                }
            }

            // Downloaded items are counted only while some download is in progress. With 3 of 7
            // downloaded the text reads "3 / 7". Otherwise it reads "0 / n" but stays hidden.
            int success_cnt = 0;
            if (in_progress) {
                for (int i = 0; i < object.getAlbum().size(); i++) {
                    if (object.getAlbum().get(i).isAttachmentDownloaded()) {
                        success_cnt += 1;
                    }
                }
            }

            text = success_cnt + " / " + object.getAlbum().size();

            // Exactly four tiles, indices 0 to 3, are filled. Items beyond the fourth appear only
            // in the "+N" count.
            for (int i = 0; i < 4; i++) {
                ImageView imageIDPlaceHolder = null;
                // 1: image, 2: video
                int attachment_icon = object.getAlbum().get(i).getAttachmentIcon();
                String path = object.getAlbum().get(i).getMessageAttachment();


                Bitmap bitmap = null;

                // A video that is not downloaded shows a .jpg beside its local attachment path,
                // for example "clip.mp4" becomes "clip.jpg", loaded by Glide. A downloaded video
                // gets a thumbnail that is stored on the item with setThumb, so later binds reuse
                // it instead of decoding again.
                if (attachment_icon == 2 && !object.getAlbum().get(i).isAttachmentDownloaded()) {
                    if (path != null && !path.isEmpty() && !path.equals("null")) {
                        path = Helper.getInstance().getAttachmentPath(context, path);
                        path = path.substring(0, path.lastIndexOf(".")) + ".jpg";
                    }
                } else {
                    if (attachment_icon == 2) {
                        if (object.getAlbum().get(i).getThumb() != null) {
                            bitmap = object.getAlbum().get(i).getThumb();
                        } else {
                            bitmap = FileFormatHelper.getInstance().getTheBitmapTHumbnail(context, Uri.parse(object.getAlbum().get(i).getMessageAttachment()), true);
                            object.getAlbum().get(i).setThumb(bitmap);
                        }
                    }
                }

                if (i == 0) {
                    imageIDPlaceHolder = ((AttachmentAlbum) hold).imageOneID;

                    ((AttachmentAlbum) hold).imageOneID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("path", object.getAlbum().get(0).getMessageAttachment());
                                obj.put("rowid", object.getAlbum().get(0).getId());
                                mainHandler.obtainMessage(6, obj).sendToTarget();

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    ((AttachmentAlbum) hold).imageOneVideo.setVisibility(attachment_icon == 2 ? View.VISIBLE : View.GONE);
                } else if (i == 1) {
                    imageIDPlaceHolder = ((AttachmentAlbum) hold).imageTwoID;

                    ((AttachmentAlbum) hold).imageTwoID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("path", object.getAlbum().get(1).getMessageAttachment());
                                obj.put("rowid", object.getAlbum().get(1).getId());
                                mainHandler.obtainMessage(6, obj).sendToTarget();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ((AttachmentAlbum) hold).imageTwoVideo.setVisibility(attachment_icon == 2 ? View.VISIBLE : View.GONE);
                } else if (i == 2) {
                    imageIDPlaceHolder = ((AttachmentAlbum) hold).imageThreeID;

                    ((AttachmentAlbum) hold).imageThreeID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("path", object.getAlbum().get(2).getMessageAttachment());
                                obj.put("rowid", object.getAlbum().get(2).getId());
                                mainHandler.obtainMessage(6, obj).sendToTarget();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ((AttachmentAlbum) hold).imageThreeVideo.setVisibility(attachment_icon == 2 ? View.VISIBLE : View.GONE);
                } else if (i == 3) {
                    imageIDPlaceHolder = ((AttachmentAlbum) hold).imageFourID;

                    ((AttachmentAlbum) hold).imageFourID.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            try {
                                JSONObject obj = new JSONObject();
                                obj.put("path", object.getAlbum().get(3).getMessageAttachment());
                                obj.put("rowid", object.getAlbum().get(3).getId());
                                mainHandler.obtainMessage(6, obj).sendToTarget();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    ((AttachmentAlbum) hold).imageFourVideo.setVisibility(attachment_icon == 2 ? View.VISIBLE : View.GONE);
                }


                final ImageView finalImageIDPlaceHolder = imageIDPlaceHolder;
                if (attachment_icon == 1) {
                    FileFormatHelper.getInstance().loadNormalImage(context, 500, path, imageIDPlaceHolder, false, object.getAlbum().get(i).isAttachmentDownloaded());
                } else if (attachment_icon == 2) {
                    if (!object.getAlbum().get(i).isAttachmentDownloaded()) {
                        Glide.with(context)
                                .load(path)
                                .asBitmap()
                                .override(500, 500)
                                .listener(new RequestListener<String, Bitmap>() {
                                    @Override
                                    public boolean onException(Exception e, String s, Target<Bitmap> target, boolean b) {
                                        // The placeholder icon is fitted rather than cropped when
                                        // loading fails. Returning false leaves Glide's default
                                        // handling of the target in place.
                                        finalImageIDPlaceHolder.setScaleType(ImageView.ScaleType.FIT_CENTER);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Bitmap bitmap, String s, Target<Bitmap> target, boolean b, boolean b1) {
                                        finalImageIDPlaceHolder.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                        return false;
                                    }
                                })
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .placeholder(ContextCompat.getDrawable(imageIDPlaceHolder.getContext(), R.drawable.ic_attachment_imgs))
                                .crossFade()
                                .into(imageIDPlaceHolder);
                    } else if (bitmap != null) {
                        imageIDPlaceHolder.setImageBitmap(bitmap);
                    }
                }
            }

            ((AttachmentAlbum) hold).countTVID.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("path", object.getAlbum().get(0).getMessageAttachment());
                        obj.put("rowid", object.getAlbum().get(0).getId());
                        mainHandler.obtainMessage(6, obj).sendToTarget();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ((AttachmentAlbum) hold).download_attachment.setVisibility(in_progress ? View.GONE : View.VISIBLE);
            ((AttachmentAlbum) hold).downloadProgress.setVisibility(in_progress ? View.VISIBLE : View.GONE);
            ((AttachmentAlbum) hold).downloadProgress.setText(text);

            ((AttachmentAlbum) hold).countTVID.setVisibility(object.getAlbum().size() > 4 ? View.VISIBLE : View.GONE);
            ((AttachmentAlbum) hold).countTVID.setText("+" + (object.getAlbum().size() - 4));


            ((AttachmentAlbum) hold).downloadLayer.setVisibility(download_layer_visible ? View.VISIBLE : View.GONE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The embed URL is built only when a YouTube id can be read from the message text. Otherwise
     * url stays empty.
     */
    public void openWebView(BaseHolder viewHolder, ChatMessage message) {
        Helper helper = Helper.getInstance();
        String message_data = message.getMessage();
        String url = "";
        String video_id = helper.getYoutubeVideoId(message_data);

        if (video_id != null) {
            url = "http://youtube.com/embed/" + video_id;
        }
    }

    /**
     * The argument goes into the iframe's src exactly as passed, followed by "?fs=0", so callers
     * supply the full source address.
     */
    public String getHTML(String videoId) {
        String html = "<iframe class=\"youtube-player\" style=\"border: 0; width: 100%; height: 95%; padding:0px; margin:0px\" "
                + "id=\"ytplayer\" type=\"text/html\" src="
                + videoId
                + "?fs=0" + " frameborder= 0"
                + "></iframe>";
        return html;
    }

    /**
     * Pixel size comes from whichever of the two chat activities hosts the adapter. Any other
     * context falls back to the sizes stored on AppSocket. Failures are only logged, so the fields
     * keep their earlier values.
     */
    private void getScreenHeightAndWidth() {
        try {
            DisplayMetrics displaymetrics = new DisplayMetrics();
            if (context instanceof ChatActivity) {
                ((ChatActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                height = displaymetrics.heightPixels;
                width = displaymetrics.widthPixels;
            } else if (context instanceof CattleCallConversationActivity) {
                ((CattleCallConversationActivity) context).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
                height = displaymetrics.heightPixels;
                width = displaymetrics.widthPixels;
            } else {
                height = AppSocket.deviceHeight;
                width = AppSocket.deviceWidth;
            }

            float density = context.getResources().getDisplayMetrics().density;
            dpHeight = displaymetrics.heightPixels / density;
            dpWidth = displaymetrics.widthPixels / density;
            // scale is the display density, the factor for converting dp to pixels.
            scale = context.getResources().getDisplayMetrics().density;
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * The holder must be a VideoText. A wrong holder type throws ClassCastException, which is
     * caught and logged, leaving the row unbound.
     */
    private void setTheBurnoutView(ChatMessage message, BaseHolder baseHolder) {
        try {
            Drawable drawable = null;

            drawable = context.getResources().getDrawable(R.drawable.ic_burnout_active_without_beta);

            ((VideoText) baseHolder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);

            ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
            ((VideoText) baseHolder).calling_time_text.setText(context.getResources().getString(R.string.Burnout_Activated));
            ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Renders screen-share events: 15 is a completed session, 16 is a declined one, and 17 is a
     * call with several outcomes. The body must be a JSON object; if parsing fails, the catch
     * leaves the row as it was last bound.
     */
    private void setTheScreenShareView(ChatMessage message, BaseHolder baseHolder) {
        try {
            JSONObject jsonObject = Helper.stringToJsonObject(message.getMessage());
            Drawable drawable = null;

            // Type 15 gets a green icon and every other type a red one, with separate variants for
            // own and received messages.
            if (message.getMessageType() == 15) {
                if (!message.isMine()) {
                    drawable = context.getResources().getDrawable(R.drawable.ic_screensharing_greenme);
                } else {
                    drawable = context.getResources().getDrawable(R.drawable.ic_screensharing_green);
                }
            } else {
                if (!message.isMine()) {
                    drawable = context.getResources().getDrawable(R.drawable.ic_screensharing_red);
                } else {
                    drawable = context.getResources().getDrawable(R.drawable.ic_screensharing_red_me);
                }
            }
            ((VideoText) baseHolder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            ((VideoText) baseHolder).calling_time_text.setText(callText(context, message.getMessageType(), message.isMine(), message.getMessage()));
            // Holders are recycled, so each branch sets the visibility of call_duration and
            // llLiveText itself. Otherwise a row would keep the state of the message it last
            // showed.
            switch (message.getMessageType()) {
                case 15:
                    ((VideoText) baseHolder).call_duration.setVisibility(View.VISIBLE);
                    ((VideoText) baseHolder).call_duration.setText(" (" + jsonObject.optString("duration") + ")");
                    ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                    ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                    break;
                case 16:
                    ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                    ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                    ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                    break;
                case 17:
                    // optString never returns null, but a JSON null can show up as the text
                    // "null". Empty or "null" call_id and call_ended values are treated as a
                    // missed share.
                    if (jsonObject.optString("call_id") != null && !jsonObject.optString("call_id").trim().isEmpty() && !jsonObject.optString("call_id").trim().equals("null")) {
                        if (jsonObject.optString("call_ended") != null && !jsonObject.optString("call_ended").trim().isEmpty() && !jsonObject.optString("call_ended").trim().equals("null")) {
                            // call_ended 0 means the call can still be joined, 2 means the user is
                            // waiting, and any other value means missed.
                            if (jsonObject.optInt("call_ended") == 0) {
                                ((VideoText) baseHolder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) baseHolder).tvJoinButton.setText(context.getString(R.string.Join_Now));
                                ((VideoText) baseHolder).tvJoinButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        try {
                                            JSONObject jsonObject1 = new JSONObject();
                                            jsonObject1.put("message", message.getMessage());
                                            jsonObject1.put("message_id", message.getMsgId());
                                            // What code 20 carries the raw message body and
                                            // message id to the screen's handler, which starts the
                                            // join.
                                            mainHandler.obtainMessage(20, jsonObject1).sendToTarget();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                ((VideoText) baseHolder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                            } else if (jsonObject.optInt("call_ended") == 2) {
                                ((VideoText) baseHolder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) baseHolder).tvJoinButton.setText(context.getString(R.string.Waiting));
                                ((VideoText) baseHolder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                            } else {
                                ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                                ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                                ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                            }
                        } else {
                            ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                            ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                            ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                        }
                    } else {
                        ((VideoText) baseHolder).llLiveText.setVisibility(View.GONE);
                        ((VideoText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                        ((VideoText) baseHolder).call_duration.setVisibility(View.GONE);
                    }
                    break;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Builds the "modified" or "renamed" notice for an attachment and makes only the file name
     * clickable. The holder must be a FileNameEditedText.
     */
    public void setTheFileNameChanged(ChatMessage msgFileNameChanged, BaseHolder baseHolder) {
        try {
            JSONObject jsonObject = Helper.stringToJsonObject(msgFileNameChanged.getMessage());
            // modified_time is converted from India time to local time and then into the chat time
            // format.
            String modified_time = Helper.getInstance().indiaTimeTolocalTime(jsonObject.optString("modified_time"));
            modified_time = TimeHelper.getInstance().getMessagesTime(modified_time);

            int fileType = FileFormatHelper.getInstance().getFileType(jsonObject.optString("attachment_extension"));

            ((FileNameEditedText) baseHolder).ivAttachmentFile.setImageResource(Helper.getInstance().getAttachmentIconSmall(fileType));
            // When modified_by is present, its user_id is compared with the logged-in user to
            // choose "You" or the editor's name. Without it, isMine() and the sender name decide.
            JSONObject object = jsonObject.optJSONObject("modified_by");

            String fileNameChangeInfo = "";
            int starting, ending;
            if (object != null) {
                // Type 1 means the content was modified. Any other type is a rename and also shows
                // the old name.
                if (jsonObject.optInt("type") == 1) {
                    if (object.optString("user_id").equals(AppSocket.loginUserID)) {
                        fileNameChangeInfo = "You modified " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = "You modified ";
                        // starting and ending must cover exactly attachment_name inside
                        // fileNameChangeInfo, so each prefix "one" has to match the start of the
                        // sentence character for character. For example, "You modified " is 13
                        // chars, so "a.pdf" is spanned from 13 to 18.
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    } else {
                        fileNameChangeInfo = object.optString("name") + " modified " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = object.optString("name") + " modified ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    }
                } else {
                    if (object.optString("user_id").equals(AppSocket.loginUserID)) {
                        fileNameChangeInfo = "You renamed " + jsonObject.optString("old_attachment_name") + " to " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = "You renamed " + jsonObject.optString("old_attachment_name") + " to ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    } else {
                        fileNameChangeInfo = object.optString("name") + " renamed " + jsonObject.optString("old_attachment_name") + " to " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = object.optString("name") + " renamed " + jsonObject.optString("old_attachment_name") + " to ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    }
                }
            } else {
                if (!msgFileNameChanged.isMine()) {
                    if (jsonObject.optInt("type") == 1) {
                        fileNameChangeInfo = msgFileNameChanged.getSenderName() + " modified " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = msgFileNameChanged.getSenderName() + " modified ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    } else {
                        fileNameChangeInfo = msgFileNameChanged.getSenderName() + " renamed " + jsonObject.optString("old_attachment_name") + " to " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                        String one = msgFileNameChanged.getSenderName() + " renamed " + jsonObject.optString("old_attachment_name") + " to ";
                        starting = one.length();
                        ending = one.length() + jsonObject.optString("attachment_name").length();
                    }
                } else if (jsonObject.optInt("type") == 1) {
                    fileNameChangeInfo = "You modified " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                    String one = "You modified ";
                    starting = one.length();
                    ending = one.length() + jsonObject.optString("attachment_name").length();
                } else {
                    fileNameChangeInfo = "You renamed " + jsonObject.optString("old_attachment_name") + " to " + jsonObject.optString("attachment_name") + " @ " + modified_time.trim();
                    String one = "You renamed " + jsonObject.optString("old_attachment_name") + " to ";
                    starting = one.length();
                    ending = one.length() + jsonObject.optString("attachment_name").length();
                }
            }

            // Every branch above assigns starting and ending, which the compiler requires before
            // setSpan.
            SpannableString spannablefileNameChangeInfo = new SpannableString(fileNameChangeInfo);

            // The file name part of the text opens the conversation's files
            ClickableSpan clickableSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    // The receiver details come from ChatActivity's static fields, not from this
                    // message.
                    Navigation.getInstance().openUserFiles(context, ChatActivity.receiverId, ChatActivity.reciverName, msgFileNameChanged.getEntityType(),
                            ChatActivity.isReceiverIsOrangeMember, ChatActivity.isOragneGroup, "Tm Files", jsonObject.optString("attachment_name"), true);
                }

                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    // No underline and black text, so the link looks like the rest of the
                    // sentence.
                    ds.setUnderlineText(false);
                    ds.setColor(Color.BLACK);
                }
            };
            // SPAN_EXCLUSIVE_EXCLUSIVE keeps the span from growing onto text inserted at its
            // edges.
            spannablefileNameChangeInfo.setSpan(clickableSpan, starting, ending, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);


            ((FileNameEditedText) baseHolder).calling_time_text.setText(spannablefileNameChangeInfo);
            ((FileNameEditedText) baseHolder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));

            ((FileNameEditedText) baseHolder).calling_time_text.setMovementMethod(LinkMovementMethod.getInstance());
            ((FileNameEditedText) baseHolder).calling_time_text.setHighlightColor(Color.TRANSPARENT);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The words of a call's row (types 12 to 14 video, 15 to 17 screen share, 20 to 22 audio), as
     * the chat's call row, home's row and the notification show it; any other message is its own
     * text. call_time is converted from India time to local time before it is formatted. A call
     * that can still be joined (call_ended 0) or is waiting (2) names who tried calling, with the
     * participants less two ("+3" for 5, none for 2); one with no usable call_id or call_ended, or
     * that ended otherwise, was missed.
     */
    public static String callText(Context context, int type, boolean mine, String message) {
        if (type < 12 || type > 22 || type == 18 || type == 19 || !Helper.getInstance().isJSONValid(message))
            return message;
        JSONObject messageObject = Helper.stringToJsonObject(message);
        String calling_time = TimeHelper.getInstance().getMessagesTime(Helper.getInstance().indiaTimeTolocalTime(messageObject.optString("call_time"))).trim();
        switch (type) {
            case 12:
                return context.getString(R.string.Video_Call) + " @" + calling_time;
            case 15:
                return context.getString(R.string.Screensharing) + calling_time;
            case 20:
                return context.getString(R.string.Audio_Call) + " @" + calling_time;
            case 13:
                return context.getString(mine ? R.string.user_declined_videocall : R.string.you_declined_videocall) + calling_time;
            case 16:
                return context.getString(mine ? R.string.user_declined_screensharing : R.string.you_declined_screensharing) + calling_time;
            case 21:
                return context.getString(mine ? R.string.user_declined_voicecall : R.string.you_declined_voicecall) + calling_time;
        }
        String callId = messageObject.optString("call_id").trim(), callEnded = messageObject.optString("call_ended").trim();
        if (!callId.isEmpty() && !callId.equals("null") && !callEnded.isEmpty() && !callEnded.equals("null")
                && (messageObject.optInt("call_ended") == 0 || messageObject.optInt("call_ended") == 2)) {
            String participantArray = String.valueOf(Helper.stringToJsonArray(messageObject.optString("participants")).length() - 2);
            if (participantArray.trim().equals("0"))
                participantArray = "";
            return messageObject.optString("sender_name") + ", +" + participantArray + " tried calling you @" + calling_time;
        }
        if (type == 14)
            return context.getString(mine ? R.string.user_missed_videocall : R.string.you_missed_videocall) + calling_time;
        if (type == 17)
            return context.getString(mine ? R.string.user_missed_screensharing : R.string.you_missed_screensharing) + calling_time;
        return context.getString(mine ? R.string.user_missed_voicecall : R.string.you_missed_voicecall) + calling_time;
    }

    /**
     * Binds a video-call message of type 12, 13 or 14. The icon is chosen first and the text,
     * colours and join row second, so that the live-call branches can clear the icon that was just
     * set.
     */
    public void setTheVideoCallViews(final ChatMessage chatmMessage, BaseHolder holder) {
        try {
            // The message body is parsed as JSON. Any failure here or below is caught at the end,
            // so the holder can be left partly updated.
            JSONObject messageObject = Helper.stringToJsonObject(chatmMessage.getMessage());

            Drawable video_call_icon = null;
            Resources resources = context.getResources();
            // The icon depends on both the type and the direction. Type 12 uses the duration icon
            // when mine and the incoming icon otherwise.
            switch (chatmMessage.getMessageType()) {
                case 12:
                    video_call_icon = resources.getDrawable(R.drawable.video_call_duration);
                    if (!chatmMessage.isMine()) {
                        video_call_icon = resources.getDrawable(R.drawable.incoming_video_call_active);
                    }
                    break;
                case 14:
                case 13:
                // Types 13, 14 and any unknown type all share the missed-call icons.
                default:
                    video_call_icon = resources.getDrawable(R.drawable.missed_video_call_others);
                    if (!chatmMessage.isMine()) {
                        video_call_icon = resources.getDrawable(R.drawable.missed_video_call_you);
                    }
                    break;
            }
            // Only the icon assignment is guarded by the holder type.
            if (holder instanceof VideoText) {
                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(video_call_icon, null, null, null);
            }
            ((VideoText) holder).calling_time_text.setText(callText(context, chatmMessage.getMessageType(), chatmMessage.isMine(), chatmMessage.getMessage()));
            // Type 12 shows the duration with a green background. Type 13 is red, and type 14
            // depends on call_id and call_ended. Any other type keeps whatever colours the holder
            // already had.
            switch (chatmMessage.getMessageType()) {
                case 12:
                    ((VideoText) holder).call_duration.setVisibility(View.VISIBLE);
                    ((VideoText) holder).call_duration.setText(" (" + messageObject.optString("duration") + ")");
                    ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                    ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                    break;
                case 14:
                    // optString returns "null" for a JSON null value, so both an empty call_id and
                    // a "null" call_id fall through to the missed-call text.
                    if (null != messageObject.optString("call_id") && !messageObject.optString("call_id").trim().isEmpty() && !messageObject.optString("call_id").trim().equals("null")) {
                        //Check for the call end status
                        if (null != messageObject.optString("call_ended") && !messageObject.optString("call_ended").trim().isEmpty() && !messageObject.optString("call_ended").trim().equals("null")) {
                            // optInt returns 0 when call_ended cannot be read as a number. Such a
                            // value therefore takes this live-call branch, where the join row is
                            // shown and the icon is cleared.
                            if (messageObject.optInt("call_ended") == 0) {
                                ((VideoText) holder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) holder).tvJoinButton.setText(context.getString(R.string.Join_Now));
                                ((VideoText) holder).tvJoinButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            JSONObject obj = new JSONObject();
                                            obj.put("message", chatmMessage.getMessage());
                                            obj.put("message_id", chatmMessage.getMsgId());
                                            // The click posts what=20 to mainHandler, carrying the
                                            // raw message body and the message id. The closure
                                            // captures this message, so a recycled holder gets a
                                            // new listener only when it is bound again in this
                                            // state.
                                            mainHandler.obtainMessage(20, obj).sendToTarget();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                            } else if (messageObject.optInt("call_ended") == 2) {
                                // call_ended 2 shows the same caller text as 0, but with the
                                // Waiting label. No click listener is set in this branch.
                                ((VideoText) holder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) holder).tvJoinButton.setText(context.getString(R.string.Waiting));

                                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);

                            } else {
                                // Any other call_ended value is shown as a missed call.
                                ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                            }

                        } else {
                            // A call_id without a usable call_ended is also shown as a missed
                            // call.
                            ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                            ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                            ((VideoText) holder).call_duration.setVisibility(View.GONE);
                        }

                    } else {
                        ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                        ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                        ((VideoText) holder).call_duration.setVisibility(View.GONE);
                    }
                    break;
                // Type 13 is shown as a declined call with a red background, and the join row is
                // hidden.
                case 13:
                    ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                    ((VideoText) holder).call_duration.setVisibility(View.GONE);
                    ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                    break;
                // Unknown types leave the background and visibility untouched; only the icon and
                // text were set.
                default:
                    break;
            }
        } catch (Exception e) {
            // Errors are only logged, and the row keeps whatever values were assigned before the
            // failure.
            e.printStackTrace();
        }
    }

    /**
     * Binds an audio-call message of type 20, 21 or 22. It follows the same order and call_ended
     * rules as the video method, but with voice-call strings.
     */
    public void setTheAudioCallViews(final ChatMessage chatmMessage, BaseHolder holder) {
        try {
            JSONObject messageObject = Helper.stringToJsonObject(chatmMessage.getMessage());

            Drawable video_call_icon = null;
            Resources resources = context.getResources();
            // Here the sent icons are used when the message is mine, and the received icons
            // otherwise.
            switch (chatmMessage.getMessageType()) {
                case 20:
                    video_call_icon = resources.getDrawable(R.drawable.ic_received);
                    if (chatmMessage.isMine()) {
                        video_call_icon = resources.getDrawable(R.drawable.ic_sent);
                    }
                    break;
                case 21:
                // Types 21, 22 and any unknown type share the missed icons.
                default:
                    video_call_icon = resources.getDrawable(R.drawable.ic_receive_missed);
                    if (chatmMessage.isMine()) {
                        video_call_icon = resources.getDrawable(R.drawable.ic_send_missed);
                    }
                    break;
            }
            ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(video_call_icon, null, null, null);
            ((VideoText) holder).calling_time_text.setText(callText(context, chatmMessage.getMessageType(), chatmMessage.isMine(), chatmMessage.getMessage()));

            // Type 20 shows the duration in green. Type 21 shows declined text in red. Type 22
            // follows the call_id and call_ended checks.
            switch (chatmMessage.getMessageType()) {
                case 20:
                    ((VideoText) holder).call_duration.setVisibility(View.VISIBLE);
                    ((VideoText) holder).call_duration.setText(" (" + messageObject.optString("duration") + ")");
                    ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                    ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                    break;
                case 21:
                    ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                    ((VideoText) holder).call_duration.setVisibility(View.GONE);
                    ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                    break;
                case 22:

                    // This check treats an empty call_id and a "null" call_id the same way, as in
                    // the video branch.
                    if (null != messageObject.optString("call_id") && !messageObject.optString("call_id").trim().isEmpty() && !messageObject.optString("call_id").trim().equals("null")) {
                        //Check for the call end status
                        if (null != messageObject.optString("call_ended") && !messageObject.optString("call_ended").trim().isEmpty() && !messageObject.optString("call_ended").trim().equals("null")) {
                            // A non-numeric call_ended reads as 0 here as well, so it shows Join
                            // Now.
                            if (messageObject.optInt("call_ended") == 0) {
                                ((VideoText) holder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) holder).tvJoinButton.setText(context.getString(R.string.Join_Now));
                                ((VideoText) holder).tvJoinButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        try {
                                            JSONObject obj = new JSONObject();
                                            obj.put("message", chatmMessage.getMessage());
                                            obj.put("message_id", chatmMessage.getMsgId());
                                            // This posts the same what=20 payload as the video
                                            // join button.
                                            mainHandler.obtainMessage(20, obj).sendToTarget();
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }

                                    }
                                });

                                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                            } else if (messageObject.optInt("call_ended") == 2) {
                                // call_ended 2 shows Waiting without setting a listener. The icon
                                // is cleared after the background and visibility changes.
                                ((VideoText) holder).llLiveText.setVisibility(View.VISIBLE);
                                ((VideoText) holder).tvJoinButton.setText(context.getString(R.string.Waiting));

                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.green_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                                ((VideoText) holder).calling_time_text.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

                            } else {
                                ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                                ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                                ((VideoText) holder).call_duration.setVisibility(View.GONE);
                            }

                        } else {
                            ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                            ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                            ((VideoText) holder).call_duration.setVisibility(View.GONE);
                        }

                    } else {
                        // A call_id that is missing, empty or "null" is shown as a missed
                        // voice call.
                        ((VideoText) holder).llLiveText.setVisibility(View.GONE);
                        ((VideoText) holder).call_text_views.setBackground(ContextCompat.getDrawable(context, R.drawable.red_dotted_bg));
                        ((VideoText) holder).call_duration.setVisibility(View.GONE);
                    }
                    break;
                // Unknown types keep the previous visibility, as in the video method.
                default:
                    break;
            }

        } catch (Exception e) {
            // Errors are logged only, and nothing is rethrown to the caller.
            e.printStackTrace();
        }


    }

    // Set the width of the message text and the theme colors of the message views
    private void setTheTextHeight(BaseHolder holder, int position, ChatMessage chat) {
        if (chat != null) {
            // The text may use 80% of the width minus a quarter of that, which is 60% overall. For
            // example, width 1080 gives maxWidth 864 and a text max width of 864 - 216 = 648.
            // While width is 0, the max width is 0.
            int maxWidth = (int) (width / 100.0 * 80.0);
            // Status 2 is checked before any view type, so it always gets wrap-content width,
            // whatever the item's view type.
            if (chat.getStatus() == 2) {
                if (holder.txtMsg != null) {
                    holder.txtMsg.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lay.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                    holder.txtMsg.setMaxWidth(maxWidth - maxWidth / 4);
                    holder.txtMsg.setLayoutParams(lay);
                }
            } else if (getItemViewType(position) != 31 && getItemViewType(position) != 32 && getItemViewType(position) != 9
                    && getItemViewType(position) != 3 && getItemViewType(position) != 8 && getItemViewType(position) != 14
                    && getItemViewType(position) != 34 && getItemViewType(position) != 33) {
                // The parentheses group all four alternatives, so the txtMsg null check covers
                // each of them. In effect this matches message type 2 or 3, or view type 26 or 27.
                if ((chat.getMessageType() != -1 && chat.getMessageType() == 2 || chat.getMessageType() == 3
                        || getItemViewType(position) == 26 || getItemViewType(position) == 27) && holder.txtMsg != null) {
                    holder.txtMsg.setVisibility(View.VISIBLE);
                    RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    lay.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    holder.txtMsg.setMaxWidth(maxWidth - maxWidth / 4);
                    holder.txtMsg.setLayoutParams(lay);
                }
            } else if (holder.replyItemHolder != null && holder.replyItemHolder.getVisibility() == View.VISIBLE
                    && holder.txtMsg != null || chat.getMessageType() == 24 || chat.getMessageType() == 29
                    || getItemViewType(position) == 34 || getItemViewType(position) == 33) {
                // This branch is reached only for the eight view types excluded above. It matches
                // when the reply preview is visible, when the message type is 24 or 29, or when
                // the view type is 34 or 33, and it gives those a full-width text.
                holder.txtMsg.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lay.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                holder.txtMsg.setMaxWidth(maxWidth - maxWidth / 4);
                holder.txtMsg.setLayoutParams(lay);
            } else if (holder.txtMsg != null) {
                holder.txtMsg.setVisibility(View.VISIBLE);
                RelativeLayout.LayoutParams lay = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                lay.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
                holder.txtMsg.setMaxWidth(maxWidth - maxWidth / 4);
                holder.txtMsg.setLayoutParams(lay);
            }

            // Theme 2 selects white text. Any other theme uses the light colours.
            if (holder.txtMsg != null) {
                holder.txtMsg.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.chatListLastMessageColorLight));
            }
            boolean isCodeSnippet = holder instanceof CodeSnippet;
            if (isCodeSnippet) {
                CodeSnippet snippet = (CodeSnippet) holder;
                if (snippet.tvFileTitle != null) {
                    snippet.tvFileTitle.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.chatListLastMessageColorLight));
                }
            }
            if (isCodeSnippet) {
                CodeSnippet snippet = (CodeSnippet) holder;
                if (snippet.tvFileExtention != null) {
                    snippet.tvFileExtention.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.colorPrimary));
                }
            }
            // The timestamp colour depends on both the theme and whether the message is the user's
            // own.
            if (holder.timeStamp != null) {
                boolean mine = chat.isMine();
                holder.timeStamp.setTextColor(ContextCompat.getColor(context,
                        Theme.PRESENT_THEME == 2
                                ? mine ? R.color.timestamp_color_mine_dark : R.color.timestamp_color_other_dark
                                : mine ? R.color.timestamp_color_mine : R.color.timestamp_color_other));
            }
            if (holder.tv_edit_message_view != null) {
                holder.tv_edit_message_view.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.message_edit_color));
            }
            if (holder.tv_userDesignation != null) {
                holder.tv_userDesignation.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.userlable_color));
            }
            boolean isLocation = holder instanceof LocationMessage;
            if (isLocation) {
                LocationMessage locationHolder = (LocationMessage) holder;
                if (locationHolder.locationName != null) {
                    locationHolder.locationName.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.message_text_color));
                }
            }
            if (isLocation) {
                LocationMessage locationHolder = (LocationMessage) holder;
                if (locationHolder.locationAddress != null) {
                    locationHolder.locationAddress.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.message_text_color));
                }
            }
            // The condition is written inverted compared with the others, but the mapping is the
            // same: theme 2 gives white.
            if (holder instanceof AudioMessage) {
                AudioMessage audioHolder = (AudioMessage) holder;
                if (audioHolder.audioMessageTime != null) {
                    audioHolder.audioMessageTime.setTextColor(ContextCompat.getColor(context, Theme.PRESENT_THEME != 2 ? R.color.message_text_color : R.color.white_color));
                }
            }
        }
    }

    // Make the metadata image a square as high as the metadata view
    public void setTheMetadataImageViewW_H(BaseHolder holder, int position) {
        // The height is only known after layout, so the square size is applied from a global
        // layout listener. The listener removes itself after its first run. That run replaces the
        // image's layout params with fresh RelativeLayout params, which drops any rules or margins
        // set earlier.
        holder.metadata_url_view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                holder.metadata_url_view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                holder.metadata_image.setLayoutParams(new RelativeLayout.LayoutParams(holder.metadata_url_view.getHeight(), holder.metadata_url_view.getHeight()));
            }
        });
    }

    // Set the header view of the adapter items
    public void chatHeaders(ChatHeader header, ChatMessage chat, int position) {
        // Both shadow views resolve to the same colour for a given theme. Theme 2 selects the dark
        // variant.
        header.view_show.setBackgroundColor(ContextCompat.getColor(context, Theme.PRESENT_THEME == 2 ? R.color.bgShadowColordark : R.color.bgShadowColor));
        header.view_show_right.setBackgroundColor(ContextCompat.getColor(context, Theme.PRESENT_THEME != 2 ? R.color.bgShadowColor : R.color.bgShadowColordark));
        if (chat != null) {
            // The message's own entity type is checked first. The adapter-level entity_type only
            // matters when the message is not of type 2.
            if (chat.getEntityType() == 2) {
                // A non-blank header label other than "null" replaces the time label. It is shown
                // centered in parentheses, and both side wrappers are hidden.
                if (chat.getHeaderLable() != null && !chat.getHeaderLable().trim().isEmpty() && !chat.getHeaderLable().equals("null")) {
                    LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 1.0f);
                    lay.gravity = Gravity.CENTER;
                    header.textview_wrapper.setLayoutParams(lay);
                    header.chatNotificationLable.setGravity(Gravity.CENTER);
                    header.first_view_wrapper.setVisibility(View.GONE);
                    header.second_view_wrapper.setVisibility(View.GONE);
                    header.chatNotificationLable.setText("(" + chat.getHeaderLable() + ")");
                } else {
                    LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                    lay.gravity = Gravity.CENTER;
                    header.first_view_wrapper.setVisibility(View.VISIBLE);
                    header.second_view_wrapper.setVisibility(View.VISIBLE);
                    header.textview_wrapper.setLayoutParams(lay);
                    header.first_view_wrapper.setLayoutParams(lay);
                    header.second_view_wrapper.setLayoutParams(lay);
                    header.chatNotificationLable.setText(chat.getChatTimeHeaderLable());
                }
            } else if (entity_type == 2) {
                LinearLayout.LayoutParams lay = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
                lay.gravity = Gravity.CENTER;
                header.first_view_wrapper.setVisibility(View.VISIBLE);
                header.second_view_wrapper.setVisibility(View.VISIBLE);
                header.textview_wrapper.setLayoutParams(lay);
                header.first_view_wrapper.setLayoutParams(lay);
                header.second_view_wrapper.setLayoutParams(lay);
                header.chatNotificationLable.setText(chat.getChatTimeHeaderLable());
            } else {
                // The burnout colour is applied only on this non-group path. The group paths leave
                // the label colour unchanged.
                if (ChatActivity.is_burnout_active) {
                    header.chatNotificationLable.setTextColor(ContextCompat.getColor(context, R.color.white_color));
                } else {
                    header.chatNotificationLable.setTextColor(ContextCompat.getColor(context, R.color.notification_header_color));
                }
                header.chatNotificationLable.setText(chat.getChatTimeHeaderLable());
            }
            // Headers also get a timestamp and status, because ChatHeader is passed in as a
            // BaseHolder.
            setTimeStatus(header, chat, position);
        }
    }

    /**
     * The result is rounded to the nearest pixel. For example, 8 dp at density 2.75 gives 22 px.
     */
    public int dpToPx(int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    // Set time and status of the message
    public void setTimeStatus(BaseHolder holder, ChatMessage chat, int position) {
        if (chat != null) {


                // Any exception thrown below, including a failed cast to VideoText, is only
                // printed, and the remaining steps for this holder are skipped, so its views keep
                // whatever state the recycled holder last had.
                try {


                    if (chat.getCreatedAt() != null) {
                        if (holder.timeStamp != null) {
                            holder.timeStamp.setText(TimeHelper.getInstance().getMessagesTime(chat.getCreatedAt()));
                        }
                    } else {
                        // Without a creation time, the current time is shown instead. It is
                        // formatted with six fraction digits, and SimpleDateFormat zero-pads the
                        // milliseconds to fill them. The string then passes through both Helper
                        // time conversions before it is formatted for display.
                        if (holder.timeStamp != null) {
                            Calendar calendar = Calendar.getInstance();
                            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
                            String currentTime = dateFormat.format(calendar.getTime());
                            holder.timeStamp.setText(TimeHelper.getInstance().getMessagesTime(Helper.getInstance().indiaTimeTolocalTime(Helper.getInstance().localTimeToIndiaTime(currentTime))));
                        }
                    }

                    // This applies the light-theme timestamp colours without checking
                    // Theme.PRESENT_THEME. If it runs after setTheTextHeight, it replaces the
                    // theme-aware colour set there, so the call order decides the final colour.
                    if (holder.timeStamp != null) {
                        holder.timeStamp.setTextColor(chat.isMine() ? ContextCompat.getColor(context, R.color.timestamp_color_mine) : ContextCompat.getColor(context, R.color.timestamp_color_other));

                    }
                    if (chat.isMine()) {
                        // Type 27 never shows the sent-status icon.
                        if (chat.getMessageType() == 27) {

                            if (holder.msgSentStatus != null)
                                holder.msgSentStatus.setVisibility(View.GONE);
                        } else if (chat.getStatus() == 1 || chat.getStatus() == 3) {
                            if (holder.msgSentStatus != null) {
                                holder.msgSentStatus.setVisibility(View.VISIBLE);
                                // The first matching state wins: read, then delivered, then
                                // synced, then pending. If none matches, the icon and tag left
                                // from the recycled view stay. Each tag names the icon that was
                                // set.
                                if (chat.getIsRead() == 1) {
                                    holder.msgSentStatus.setImageResource(R.drawable.ic_msg_seen);
                                    holder.msgSentStatus.setTag("seen");
                                }
                                else if (chat.getIsRead() == 0 && chat.getIsDelivered() == 1) {
                                    holder.msgSentStatus.setImageResource(R.drawable.ic_msg_not_seen);
                                    holder.msgSentStatus.setTag("delivered");
                                }
                                else if (chat.getIsSync() == 1 && chat.getIsDelivered() == 0) {
                                    holder.msgSentStatus.setImageResource(R.drawable.ic_msg_sent);
                                    holder.msgSentStatus.setTag("sent");
                                }
                                else if (chat.getIsSync() == 0) {
                                    holder.msgSentStatus.setImageResource(R.drawable.ic_msg_pending);
                                    holder.msgSentStatus.setTag("pending");
                                }
                            }
                        } else if (chat.getStatus() == 2) {
                            if (holder.msgSentStatus != null)
                                holder.msgSentStatus.setVisibility(View.GONE);
                        }
                        if (chat.getEntityType() == 2) {
                            // For group chats (entity type 2), the sender row is shown only when
                            // the space flag is set and a username is present. The literal string
                            // "null" counts as no username.
                            if (chat.getSetSpace() ) {
                                if (chat.getUsername() != null && !chat.getUsername().isEmpty() && !chat.getUsername().equals("null")) {
                                    // Message types 13 to 24, except 23, keep their sent view
                                    // inside VideoText rather than in the base holder.
                                    if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 25) {
                                        if (((VideoText) holder).message_sent_view != null)
                                            ((VideoText) holder).message_sent_view.setVisibility(View.VISIBLE);
                                    } else {

                                        if (holder.message_sent_view != null) {
                                            holder.message_sent_view.setVisibility(View.VISIBLE);
                                        }
                                    }
                                }
                                else{
                                    // Here the VideoText range is 13 to 25, except 23 and 27.
                                    if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                        if (holder instanceof VideoText) {
                                            if (((VideoText) holder).message_sent_view != null)
                                                ((VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                        }
                                    } else{

                                        if (holder.message_sent_view != null) {
                                            holder.message_sent_view.setVisibility(View.GONE);
                                        }
                                    }
                                }


                            }
                            else {

                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (holder instanceof VideoText) {
                                        if (((VideoText) holder).message_sent_view != null)
                                            ((VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                    }
                                } else {
                                    if (holder.message_sent_view != null) {
                                        holder.message_sent_view.setVisibility(View.GONE);
                                    }
                                }

                            }

                        } else if (chat.getEntityType() == 1) {

                            if (chat.getSetSpace()) {
                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (((VideoText) holder).message_sent_view != null)
                                        ((VideoText) holder).message_sent_view.setVisibility(View.VISIBLE);
                                } else {
                                    if (holder.message_sent_view != null) {
                                        holder.message_sent_view.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                            else {

                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (((VideoText) holder).message_sent_view != null)
                                        ((VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                } else
                                    if(holder.message_sent_view != null) {

                                        holder.message_sent_view.setVisibility(View.GONE);
                                    }

                            }
                            // One-to-one chats never show a designation.
                            if(holder.tv_userDesignation!=null)
                                holder.tv_userDesignation.setVisibility(View.GONE);
                        }
                    } else {
                        if (chat.getEntityType() == 2) {
                            if(holder.messageSentBy!=null) {
                                if (chat.getSetSpace() && chat.getUsername() != null && !chat.getUsername().trim().isEmpty() && !chat.getUsername().equals("null")) {
                                    // The name header is styled and filled only for senders other
                                    // than the logged-in user. A null user id counts as another
                                    // sender. The same LayoutParams instance is shared by the name
                                    // view and the designation view.
                                    if (chat.getUserId() == null || !chat.getUserId().equals(AppSocket.loginUserID)) {
                                        LinearLayout.LayoutParams layDesign = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                                        layDesign.setMargins(0, context.getResources().getDimensionPixelOffset(R.dimen.domainTextSize), 0, context.getResources().getDimensionPixelOffset(R.dimen.appbar_padding_top));
                                        layDesign.gravity = Gravity.CENTER;
                                        holder.messageSentBy.setLayoutParams(layDesign);

                                        if(holder.tv_userDesignation!=null)
                                            holder.tv_userDesignation.setLayoutParams(layDesign);


                                        holder.messageSentBy.setCompoundDrawablesWithIntrinsicBounds(R.drawable.square, 0, 0, 0);
                                        // The username is shown in lower case.
                                        holder.messageSentBy.setText(chat.getUsername().toLowerCase());
                                    }

                                    if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 25)

                                    {

                                        if (( (VideoText) holder).message_sent_view != null)
                                            (( VideoText) holder).message_sent_view.setVisibility(View.VISIBLE);
                                    } else {

                                        if (holder.messageSentBy != null) {
                                            holder.message_sent_view.setVisibility(View.VISIBLE);
                                            holder.messageSentBy.setVisibility(View.VISIBLE);

                                            if(holder.tv_userDesignation!=null){
                                                // The designation appears only when
                                                // ChatActivity.employeelable is set and the label is
                                                // non-blank and not "null". It is shown in italics
                                                // with a " - " prefix.
                                                if (ChatActivity.employeelable && chat.getUserLable()!=null && !chat.getUserLable().trim().isEmpty() && ! chat.getUserLable().trim().equals("null")) {
                                                    holder.tv_userDesignation.setVisibility(View.VISIBLE);
                                                    holder.tv_userDesignation.setText(" - " + chat.getUserLable());
                                                    holder.tv_userDesignation.setTypeface(Typeface.defaultFromStyle(Typeface.ITALIC), Typeface.ITALIC);
                                                }else {
                                                    holder.tv_userDesignation.setVisibility(View.GONE);
                                                }

                                            }
                                        }

                                    }
                                } else {
                                    if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                        if (((VideoText) holder).message_sent_view != null)
                                            (( VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                    } else {

                                        holder.message_sent_view.setVisibility(View.GONE);

                                        if(holder.messageSentBy!=null)
                                            holder.messageSentBy.setVisibility(View.GONE);

                                        if(holder.tv_userDesignation!=null)
                                            holder.tv_userDesignation.setVisibility(View.GONE);
                                    }
                                }
                            }
                        } else if (chat.getEntityType() == 1) {

                            if (chat.getSetSpace()) {
                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (((VideoText) holder).message_sent_view != null)
                                        ((VideoText) holder).message_sent_view.setVisibility(View.VISIBLE);
                                } else {
                                    if (holder.message_sent_view != null) {
                                        holder.messageSentBy.setVisibility(View.VISIBLE);
                                        holder.message_sent_view.setVisibility(View.VISIBLE);

                                        // The WRAP_CONTENT height given here is replaced on the
                                        // next line. getDimensionPixelOffset truncates the width,
                                        // while getDimensionPixelSize rounds the height and never
                                        // returns less than 1 pixel for a non-zero dimension.
                                        LinearLayout.LayoutParams lay2 = new LinearLayout.LayoutParams(context.getResources().getDimensionPixelOffset(R.dimen.defultSpacing), LinearLayout.LayoutParams.WRAP_CONTENT);
                                        lay2.gravity = Gravity.CENTER;
                                        lay2.height = context.getResources().getDimensionPixelSize(R.dimen.appbar_padding_top);
                                        holder.messageSentBy.setLayoutParams(lay2);


                                    }
                                }
                            } else {

                                if (chat.getMessageType() != 23 && chat.getMessageType() != 27 && chat.getMessageType() > 12 && chat.getMessageType() < 26) {
                                    if (((VideoText) holder).message_sent_view != null)
                                        (( VideoText) holder).message_sent_view.setVisibility(View.GONE);
                                } else if (holder.message_sent_view != null) {

                                    holder.message_sent_view.setVisibility(View.GONE);
                                    holder.messageSentBy.setVisibility(View.GONE);
                                }

                            }
                            // One-to-one chats never show a designation, for incoming messages as
                            // well.
                            if(holder.tv_userDesignation!=null)
                                holder.tv_userDesignation.setVisibility(View.GONE);
                        }
                        // Messages from others never show the sent-status icon.
                        if (holder.msgSentStatus != null) {
                            holder.msgSentStatus.setVisibility(View.GONE);
                        }
                        // Binding an incoming message with status 5 sets it to 4 in the model
                        // before calling updateSeenStatus, so rebinding the same item does not
                        // report it again. Type 27 is never reported.
                        if (chat.getMessageStatus() == 5 && chat.getMessageType() != 27) {
                            chat.setMessageStatus(4);
                            updateSeenStatus(chat.getMsgId());
                        }

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Selection highlight uses a dark shadow colour when PRESENT_THEME is 2, else the selected
     * colour. In selection mode, unselected rows are made transparent. Outside selection mode,
     * rows whose getBackground() is true keep their background.
     */
    public void setViewSelection(BaseHolder baseHolder, boolean selection, int pos, ChatMessage msg) {

        try {
            if (selection || selectionMode) {

                if (selection) {
                    if (baseHolder.itemView != null)
                        baseHolder.view_item.setBackgroundColor(
                                ContextCompat.getColor(context,
                                        Theme.PRESENT_THEME == 2 ? R.color.bgShadowColordark : R.color.burnout_item_selected_color));
                } else {
                    if (baseHolder.view_item != null)
                        baseHolder.view_item.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));
                }
                boolean burnout_alive=ChatActivity.is_burnout_active;

            } else {

                if(msg != null&&!msg.getBackground()) {


                    if(baseHolder.view_item!=null) {

                        baseHolder.view_item.setBackgroundColor(ContextCompat.getColor(context, R.color.transparent));

                    }

                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Binds an audio row either as a playable attachment or as a recall notice. Any exception is
     * logged and the holder stays as far as it was bound.
     */
    public void setAudioView(AudioMessage audioHolder, ChatMessage msg , int pos) {


        try {

            // Only statuses 1 and 3 show the playable audio attachment. Every other status takes
            // the else branch and shows the recalled-message text instead.
            if( msg.getStatus()==1||msg.getStatus()==3) {
                if(audioHolder.ivRecallImag!=null){
                    audioHolder.ivRecallImag.setVisibility(View.GONE);
                }

                audioHolder.audioAttachment.setVisibility(View.VISIBLE);
                if(audioHolder.txtMsg!=null){
                    audioHolder.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    // Clears text and drawables that the recall layout may have left on a recycled
                    // row.
                    audioHolder.txtMsg.setText(" ");
                    audioHolder.txtMsg.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);

                    if(msg.getMessageType() ==23){
                        RelativeLayout.LayoutParams txtMsgParams = (RelativeLayout.LayoutParams) audioHolder.txtMsg.getLayoutParams();
                        // Rows of type 23 pull txtMsg up with a negative top margin: -20 when
                        // screenIntches is under 7, otherwise -8.
                        if(AppSocket.screenIntches<7){
                            txtMsgParams.setMargins(0, -20, 0 , 0);
                        }else {
                            txtMsgParams.setMargins(0, -8, 0 , 0);
                        }
                        audioHolder.txtMsg.setLayoutParams(txtMsgParams);
                    }

                }
                // Upload progress applies only to the user's own message that still has id "0",
                // has its file present and has isSync 0. Any other message hides all three
                // progress views.
                if(msg.getMsgId()!=null&&msg.getMsgId().equals("0")&&msg.isMine()&&audioHolder.tv_docuploadProgress!=null&&msg.isAttachmentDownloaded()&&msg.getIsSync()==0){
                    if(msg.getFileUploadProgress()!=null&&!msg.getFileUploadProgress().trim().isEmpty()&&!msg.getFileUploadProgress().equals("null")){
                        int progress=0;
                        if(msg.getFileUploadProgress().trim().length() > 0) {
                            // Drops a percent sign before parsing, so " 45% " becomes 45. A
                            // non-numeric string throws here, and the outer catch then leaves the
                            // rest of this holder unbound.
                            progress = Integer.parseInt(msg.getFileUploadProgress().trim().replace("%", ""));
                        }


                        // At 0 or 100 the row shows the indeterminate spinner instead of the
                        // determinate bar. For example, 45 shows docprogressBar at 45 and hides
                        // the spinner.
                        if(progress==0||progress==100){

                            if(audioHolder.normalProgress!=null){

                                // Below Lollipop, the spinner is tinted through a DrawableCompat
                                // wrapper. From Lollipop on, an SRC_IN colour filter is applied
                                // straight to the drawable.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    Drawable unwrappedDrawable = audioHolder.normalProgress.getIndeterminateDrawable();
                                    Drawable wrappedDrawable = DrawableCompat.wrap(unwrappedDrawable);
                                    DrawableCompat.setTint(wrappedDrawable, ContextCompat.getColor(context, R.color.colorOnline));
                                    audioHolder.normalProgress.setIndeterminateDrawable(DrawableCompat.unwrap(wrappedDrawable));
                                } else {
                                    audioHolder.normalProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorOnline), PorterDuff.Mode.SRC_IN);
                                }


                                audioHolder.normalProgress.setVisibility(View.VISIBLE);
                            }

                            if(audioHolder.docprogressBar!=null){
                                audioHolder.docprogressBar.setVisibility(View.GONE);
                            }
                        }else {
                            if(audioHolder.normalProgress!=null){
                                audioHolder.normalProgress.setVisibility(View.GONE);
                            }

                            if(audioHolder.docprogressBar!=null){

                                audioHolder.docprogressBar.setVisibility(View.VISIBLE);
                                audioHolder.docprogressBar.setProgress(progress);
                            }
                        }
                    }
                }else {
                    if(audioHolder.docprogressBar!=null){
                        audioHolder.docprogressBar.setVisibility(View.GONE);
                    }

                    if(audioHolder.normalProgress!=null){
                        audioHolder.normalProgress.setVisibility(View.GONE);
                    }

                    if(audioHolder.tv_docuploadProgress!=null){
                        audioHolder.tv_docuploadProgress.setVisibility(View.GONE);
                    }
                }

                if(msg.getMsgId()!=null&&msg.getMsgId().equals("0")&&msg.isMine()) {

                    if(msg.isAttachmentDownloaded()&&audioHolder.upload_retry_doc_attachment!=null&&(msg.getFileUpladError()||msg.getIsSync()==0)) {

                        // The retry icon shows only when there is no upload progress text. Any
                        // non-blank progress string hides it.
                        if(msg.getFileUploadProgress()==null||(msg.getFileUploadProgress().trim().isEmpty()&&msg.getFileUploadProgress().trim().length()==0)) {
                            if(audioHolder.upload_retry_doc_attachment!=null){
                                audioHolder.upload_retry_doc_attachment.setVisibility(View.VISIBLE);
                            }

                            if(audioHolder.tv_docuploadProgress!=null){
                                audioHolder.tv_docuploadProgress.setVisibility(View.GONE);
                            }
                        }else {
                            if(audioHolder.upload_retry_doc_attachment!=null){
                                audioHolder.upload_retry_doc_attachment.setVisibility(View.GONE);
                            }
                        }

                    }else {
                        if(audioHolder.upload_retry_doc_attachment!=null){
                            audioHolder.upload_retry_doc_attachment.setVisibility(View.GONE);
                        }
                    }
                }else {
                    if(audioHolder.upload_retry_doc_attachment!=null){
                        audioHolder.upload_retry_doc_attachment.setVisibility(View.GONE);
                    }
                }

                if(msg.getMessageAttachment()!=null&&!msg.getMessageAttachment().trim().isEmpty()&&!msg.getMessageAttachment().equals("null")) {
                    // Strips quotes and keeps the last path segment. For example,
                    // "\"media/a/voice.mp3\"" gives "voice.mp3". A name with no slash is kept
                    // whole.
                    String attachmentName=msg.getMessageAttachment().replaceAll("\"","");
                    String[] withoutPath=attachmentName.split("/");
                    String fileName=withoutPath[withoutPath.length-1];
                    // A downloaded file shows its name in the attachment label. Otherwise the name
                    // goes in the download status label.
                    if (msg.isAttachmentDownloaded()) {
                        audioHolder.attachment_fileName.setText(fileName);
                    } else {
                        audioHolder.audioDownloadStatus.setText(fileName);
                    }
                }

                if (msg.isAttachmentDownloaded()) {

                    if(audioHolder.downloadProgressBar!=null) {
                        audioHolder.downloadProgressBar.setVisibility(View.GONE);
                    }
                    if(audioHolder.docdownloadProgressBar!=null) {
                        audioHolder.docdownloadProgressBar.setVisibility(View.GONE);
                    }
                    // The upload bars are hidden only once the message is synced and has a server
                    // id other than "0".
                    if (msg.getIsSync()==1&&msg.getMsgId() != null && !msg.getMsgId().equals("0")) {
                        if(audioHolder.docprogressBar!=null) {
                            audioHolder.docprogressBar.setVisibility(View.GONE);
                        }
                        if(audioHolder.progressBar!=null) {
                            audioHolder.progressBar.setVisibility(View.GONE);
                        }
                    }

                    audioHolder.audioControlsPannel.setVisibility(View.VISIBLE);
                    audioHolder.audioDownLoadPannel.setVisibility(View.GONE);

                    // Type 23 uses the green icon pair. In both styles, audio state 1 shows the
                    // pause icon and any other state shows play.
                    if(msg.getMessageType() ==23) {
                        if (msg.getAudioState() != 1) {
                            audioHolder.playAudio.setImageResource(R.drawable.ic_play_right_green);
                        } else {
                            audioHolder.playAudio.setImageResource(R.drawable.ic_pause_left_green);
                        }
                    } else {
                        if (msg.getAudioState() == 1) {
                            audioHolder.playAudio.setImageResource(R.drawable.ic_audio_pause);
                        } else {
                            audioHolder.playAudio.setImageResource(R.drawable.ic_audio_play);
                        }
                    }

                    if(msg.getMessageType() ==23){
                        audioHolder.audioMessageTime.setVisibility(View.VISIBLE);
                        audioHolder.attachment_fileName.setVisibility(View.GONE);
                        // Shows elapsed play time when it holds a real value. Null, blank, "null"
                        // or "0" fall back to the full media length.
                        if(msg.getMediaProgrssTime()==null||msg.getMediaProgrssTime().trim().isEmpty()||msg.getMediaProgrssTime().trim().equals("null")||msg.getMediaProgrssTime().equals("0")){
                            audioHolder.audioMessageTime.setText(msg.getMediaTime());
                        }else {
                            audioHolder.audioMessageTime.setText(msg.getMediaProgrssTime());
                        }
                    }else {
                        audioHolder.attachment_fileName.setVisibility(View.VISIBLE);
                        audioHolder.audioMessageTime.setVisibility(View.GONE);
                    }

                    // The adapter holds a single MediaPlayer. While it is playing this row's clip,
                    // the bar takes that player's position and duration. Otherwise it takes the
                    // progress stored on the message, converted to milliseconds.
                    if (mediaPlayer != null && mediaPlayer.isPlaying() && pos == mediaPosition) {
                        audioHolder.audioProgress.setProgress(mediaPlayer.getCurrentPosition());
                        audioHolder.audioProgress.setMax(mediaPlayer.getDuration());
                    } else {
                        audioHolder.audioProgress.setProgress(msg.getAudioProgress() * 1000);
                        audioHolder.audioProgress.setMax(msg.getAudioTotalProgress());
                    }


                    // The listener is set again on every bind, so a recycled holder never seeks
                    // with a listener left from an earlier message. Seeking happens only when
                    // fromUser is true, so setProgress calls made in code do not move playback.
                    audioHolder.audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            if (mediaPlayer != null && fromUser) {
                                mediaPlayer.seekTo(progress);
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) {

                        }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) {

                        }
                    });
                } else {

                    audioHolder.audioControlsPannel.setVisibility(View.GONE);
                    audioHolder.audioDownLoadPannel.setVisibility(View.VISIBLE);

                    // Any non-null download progress, even blank, shows the status text. A blank
                    // value parses as 0.
                    if (msg.getDownloadProgress() != null) {
                        audioHolder.audioDownLoad.setVisibility(View.GONE);

                        audioHolder.audioDownloadStatus.setVisibility(View.VISIBLE);
                        audioHolder.audioDownloadStatus.setText(msg.getDownloadProgress());
                        int progress = 0;
                        if (msg.getDownloadProgress() != null && msg.getDownloadProgress().trim().length() > 0) {
                            progress = Integer.parseInt(msg.getDownloadProgress().trim().replace("%", ""));
                        }
                        if (null != audioHolder.downloadProgressBar) {
                            audioHolder.downloadProgressBar.setVisibility(View.VISIBLE);
                        }
                        audioHolder.downloadProgressBar.setProgress(progress);
                    } else {
                        audioHolder.audioDownloadStatus.setVisibility(View.GONE);
                        if (msg.getDownloadProgress() == null || msg.getDownloadProgress().trim().isEmpty() || (msg.getDownloadProgress().trim().equals("null"))) {
                            if(audioHolder.downloadProgressBar!=null){
                                audioHolder.downloadProgressBar.setVisibility(View.GONE);
                            }
                            if(audioHolder.docdownloadProgressBar!=null) {
                                audioHolder.docdownloadProgressBar.setVisibility(View.GONE);
                            }
                        }
                        audioHolder.audioDownLoad.setVisibility(View.VISIBLE);
                    }
                }

            }else {
                // The recall layout hides both audio panels and the attachment, and shows only the
                // notice text.
                audioHolder.audioControlsPannel.setVisibility(View.GONE);
                audioHolder.audioDownLoadPannel.setVisibility(View.GONE);
                audioHolder.audioAttachment.setVisibility(View.GONE);
                audioHolder.txtMsg.setVisibility(View.VISIBLE);

                if(audioHolder.msgSentStatus!=null){
                    audioHolder.msgSentStatus.setVisibility(View.GONE);
                }


                // Default recall text, chosen only by ownership. The JSON below may replace it.
                String recalledText="";
                if(msg.isMine()){
                    recalledText="You "+context.getString(R.string.recalled_this_message);
                }else {
                    recalledText=context.getString(R.string.This_message_was_recalled);
                }

                if(msg.getMessage() != null && !msg.getMessage().trim().isEmpty()
                        && !msg.getMessage().trim().equals("null")) {
                    try {
                        // The message body is read as JSON with the recaller's user_id and name.
                        // If the logged-in user recalled it, the text says "You". On a received
                        // message, the recaller's name is used only when the recaller differs from
                        // the sender. A parse failure keeps the default text set above.
                        JSONObject data =  Helper.stringToJsonObject(msg.getMessage());
                        if(msg.isMine()){
                            if(data.optString("user_id").equals(AppSocket.loginUserID)){
                                recalledText="You "+context.getString(R.string.recalled_this_message);
                            }else {
                                recalledText=data.optString("name")+" "+context.getString(R.string.recalled_this_message);
                            }
                        }else {
                            if(data.optString("user_id").equals(AppSocket.loginUserID)){
                                recalledText="You "+context.getString(R.string.recalled_this_message);
                            }else {
                                if(!data.optString("user_id").equals(msg.getMessageSenderId())){
                                    recalledText=data.optString("name")+" "+context.getString(R.string.recalled_this_message);
                                }
                            }
                        }

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }


                if(audioHolder.txtMsg != null) {

                    audioHolder.txtMsg.setText(recalledText);

                    // In the recall layout, type 23 uses 10 above and below instead of the
                    // negative margin used for audio rows.
                    if(msg.getMessageType() ==23){
                        RelativeLayout.LayoutParams txtMsgParams = (RelativeLayout.LayoutParams) audioHolder.txtMsg.getLayoutParams();
                        txtMsgParams.setMargins(0, 10, 0 , 10);
                        audioHolder.txtMsg.setLayoutParams(txtMsgParams);
                    }

                    // Italic is applied only once the shared typeface has been loaded.
                    if(AppSocket.italicTypeface!=null) {
                        audioHolder.txtMsg.setTypeface(AppSocket.italicTypeface);
                    }
                    if(audioHolder.ivRecallImag!=null){
                        audioHolder.ivRecallImag.setVisibility(View.VISIBLE);
                    }
                    audioHolder.txtMsg.setTextColor(ContextCompat.getColor(context, R.color.recall_textcolor));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void handleAttachments(AttachmentMessage attachmentMessage, final ChatMessage chatMessage, int position) {
        // Any exception ends binding at the step that threw. Views not reached yet keep whatever
        // state this recycled holder had from its previous message.
        try {
            // Status 1 or 3 renders the attachment. Any other status renders the recall text
            // instead.
            if (chatMessage.getStatus() == 1||chatMessage.getStatus() == 3) {
                // The recall icon shown by the recall branch is hidden again for a normal
                // attachment on a reused holder.
                if(attachmentMessage.ivRecallImag!=null)
                    attachmentMessage.ivRecallImag.setVisibility(View.GONE);
                if (chatMessage.getStatus() == 3){
                    // Status 3 shows the download layer only while offline and the file is not
                    // local. Once online, the layer and both download bars are hidden even if the
                    // file is missing. Status 1 below shows the layer whenever the file is not
                    // local.
                    if (!Helper.getConnectivityStatus(context) && !chatMessage.isAttachmentDownloaded()) {
                        attachmentMessage.downloadLayer.setVisibility(View.VISIBLE);
                        // A null, blank or literal "null" progress value means no download is
                        // running, so both download bars stay hidden and only the layer shows.
                        if (chatMessage.getDownloadProgress() == null || chatMessage.getDownloadProgress().trim().isEmpty() || chatMessage.getDownloadProgress().trim().equals("null")) {

                            if (attachmentMessage.downloadProgressBar != null) {
                                attachmentMessage.downloadProgressBar.setVisibility(View.GONE);
                            }
                            if (attachmentMessage.docdownloadProgressBar != null) {
                                attachmentMessage.docdownloadProgressBar.setVisibility(View.GONE);
                            }

                        }
                    } else {
                        if (attachmentMessage.downloadProgressBar != null) {
                            attachmentMessage.downloadProgressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.docdownloadProgressBar != null) {
                            attachmentMessage.docdownloadProgressBar.setVisibility(View.GONE);
                        }
                        attachmentMessage.downloadLayer.setVisibility(View.GONE);
                    }
                }else {
                    if (!chatMessage.isAttachmentDownloaded()) {
                        attachmentMessage.downloadLayer.setVisibility(View.VISIBLE);
                        if (chatMessage.getDownloadProgress() == null || chatMessage.getDownloadProgress().trim().isEmpty() || chatMessage.getDownloadProgress().trim().equals("null")) {
                            if (attachmentMessage.downloadProgressBar != null) {
                                attachmentMessage.downloadProgressBar.setVisibility(View.GONE);
                            }
                            if (attachmentMessage.docdownloadProgressBar != null) {
                                attachmentMessage.docdownloadProgressBar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (attachmentMessage.downloadProgressBar != null) {
                            attachmentMessage.downloadProgressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.docdownloadProgressBar != null) {
                            attachmentMessage.docdownloadProgressBar.setVisibility(View.GONE);
                        }
                        attachmentMessage.downloadLayer.setVisibility(View.GONE);
                    }
                }


                // attachment icon: 1 image, 2 video, 3 audio, anything else a document
                final int attachmentIcon = chatMessage.getAttachmentIcon();

                if (!chatMessage.isAttachmentDownloaded()) {
                    if (chatMessage.getDownloadProgress() != null && chatMessage.getDownloadProgress().trim().length() > 0) {
                        if (attachmentIcon == 1 ||
                                attachmentIcon == 2) {
                            if (attachmentMessage.downloadProgressBar != null) {
                                if(attachmentMessage.downloadProgressBar.getVisibility()!=View.VISIBLE){
                                    attachmentMessage.downloadProgressBar.setVisibility(View.VISIBLE);
                                }
                                int progress = 0;
                                if (chatMessage.getDownloadProgress() != null && chatMessage.getDownloadProgress().trim().length() > 0) {
                                    // The progress text carries an optional percent sign that is
                                    // stripped before parsing, e.g. "45%" becomes 45 and " 7 "
                                    // becomes 7.
                                    progress = Integer.parseInt(chatMessage.getDownloadProgress().trim().replace("%", ""));
                                }
                                attachmentMessage.downloadProgressBar.setProgress(progress);
                            }

                        }else
                        {
                            if (attachmentMessage.docdownloadProgressBar != null) {
                                if(attachmentMessage.docdownloadProgressBar.getVisibility()!=View.VISIBLE){
                                    attachmentMessage.docdownloadProgressBar.setVisibility(View.VISIBLE);
                                }
                                int progress = 0;
                                if (chatMessage.getDownloadProgress() != null && chatMessage.getDownloadProgress().trim().length() > 0) {
                                    progress = Integer.parseInt(chatMessage.getDownloadProgress().trim().replace("%", ""));
                                }
                                attachmentMessage.docdownloadProgressBar.setProgress(progress);
                            }
                        }

                    }
                }

                // Resets the caption to full width, a single space and no drawables, because the
                // recall branch writes its own text into this same view on a recycled holder.
                if (attachmentMessage.txtMsg != null) {
                    attachmentMessage.txtMsg.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
                    attachmentMessage.txtMsg.setText(" ");
                    attachmentMessage.txtMsg.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }




                // All three attachment views are hidden first so that only the branch for this
                // icon type turns one back on. A rebound holder then never shows two previews.
                attachmentMessage.attachment.setVisibility(View.GONE);
                attachmentMessage.attachmentOther.setVisibility(View.GONE);
                attachmentMessage.doc_attachment.setVisibility(View.GONE);
                attachmentMessage.attachmentHolder.setVisibility(View.VISIBLE);

                // upload progress and retry state
                if (attachmentIcon == 1 ||
                        attachmentIcon == 2) {

                    // Upload progress applies only to the user's own message that has no server id
                    // yet (id "0"), whose file is local, and that is still unsynced (isSync 0).
                    // Every other case hides all three upload widgets in the else branch.
                    if (chatMessage.getMsgId() != null && chatMessage.getMsgId().equals("0") && chatMessage.isMine() && attachmentMessage.tv_uploadProgress != null && chatMessage.isAttachmentDownloaded() && chatMessage.getIsSync() == 0) {
                        int progress2 = 0;
                        if (chatMessage.getFileUploadProgress() != null && chatMessage.getFileUploadProgress().trim().length() > 0 && !chatMessage.getFileUploadProgress().equals("null")) {
                            if (chatMessage.getFileUploadProgress().trim().length() > 0) {
                                progress2 = Integer.parseInt(chatMessage.getFileUploadProgress().trim().replace("%", ""));
                            }
                            // Only 1 to 99 gets the determinate bar. At 0 or 100 the indeterminate
                            // spinner is shown instead, so an upload that has not started or has
                            // reached the end is not drawn as a bar stuck at either end.
                            if (progress2 != 0 && progress2 != 100) {
                                if (attachmentMessage.normalProgress != null) {
                                    attachmentMessage.normalProgress.setVisibility(View.GONE);
                                }
                                if (attachmentMessage.progressBar != null) {
                                    attachmentMessage.progressBar.setVisibility(View.VISIBLE);
                                    attachmentMessage.progressBar.setProgress(progress2);
                                }

                            } else {
                                attachmentMessage.normalProgress.setVisibility(View.VISIBLE);
                                // Both branches tint the spinner with colorOnline. Before API 21,
                                // tinting goes through a DrawableCompat wrapper, and from 21 a
                                // SRC_IN color filter is applied directly.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                    Drawable drawable = attachmentMessage.normalProgress.getIndeterminateDrawable();
                                    drawable = DrawableCompat.wrap(drawable);
                                    DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.colorOnline));
                                    attachmentMessage.normalProgress.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
                                } else {
                                    attachmentMessage.normalProgress
                                            .getIndeterminateDrawable()
                                            .setColorFilter(ContextCompat.getColor(context, R.color.colorOnline),
                                                    PorterDuff.Mode.SRC_IN);
                                }
                                attachmentMessage.progressBar.setVisibility(View.GONE);
                            }

                        } else {
                            if (attachmentMessage.normalProgress != null) {
                                attachmentMessage.normalProgress.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        if (attachmentMessage.normalProgress != null) {
                            attachmentMessage.normalProgress.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.progressBar != null) {
                            attachmentMessage.progressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.tv_uploadProgress != null) {
                            attachmentMessage.tv_uploadProgress.setVisibility(View.GONE);
                        }
                    }


                    // Shows the retry icon only for the user's own unsent message (id "0") whose
                    // file is local, when the upload failed or is still unsynced, and no upload
                    // progress text is present. Because && binds tighter than ||, the last clause
                    // means null or blank: "" and "  " qualify, while "0" or "45%" keep the icon
                    // hidden.
                    if (chatMessage.getMsgId() != null && chatMessage.getMsgId().equals("0") && chatMessage.isMine() && chatMessage.isAttachmentDownloaded() && attachmentMessage.upload_retry_attachment != null
                            && (chatMessage.getFileUpladError() || chatMessage.getIsSync() == 0) &&
                            (chatMessage.getFileUploadProgress() == null || chatMessage.getFileUploadProgress().trim().isEmpty() && chatMessage.getFileUploadProgress().trim().length() == 0)) {
                        if (attachmentMessage.upload_retry_attachment != null) {
                            attachmentMessage.upload_retry_attachment.setVisibility(View.VISIBLE);
                        }
                        if (attachmentMessage.progressBar != null) {
                            attachmentMessage.progressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.tv_uploadProgress != null) {
                            attachmentMessage.tv_uploadProgress.setVisibility(View.GONE);
                        }

                    } else {
                        if (attachmentMessage.upload_retry_attachment != null) {
                            attachmentMessage.upload_retry_attachment.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // Same upload rules as the image and video branch, applied to the doc widgets.
                    if (chatMessage.getMsgId() != null && chatMessage.getMsgId().equals("0") && chatMessage.isMine() && attachmentMessage.tv_docuploadProgress != null && chatMessage.isAttachmentDownloaded() && chatMessage.getIsSync() == 0) {
                        int progress2 = 0;
                        if (chatMessage.getFileUploadProgress() != null && !chatMessage.getFileUploadProgress().trim().isEmpty()) {
                            if (chatMessage.getFileUploadProgress().trim().length() > 0) {
                                progress2 = Integer.parseInt(chatMessage.getFileUploadProgress().trim().replace("%", ""));
                            }
                            if (progress2 != 0 && progress2 != 100) {
                                if (attachmentMessage.docnormalProgress != null) {
                                    attachmentMessage.docnormalProgress.setVisibility(View.GONE);
                                }
                                if (attachmentMessage.docprogressBar != null) {
                                    attachmentMessage.docprogressBar.setVisibility(View.VISIBLE);
                                    attachmentMessage.docprogressBar.setProgress(progress2);
                                }

                            } else {
                                if (attachmentMessage.docnormalProgress != null) {

                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                        Drawable drawable = attachmentMessage.docnormalProgress.getIndeterminateDrawable();
                                        drawable = DrawableCompat.wrap(drawable);
                                        DrawableCompat.setTint(drawable, ContextCompat.getColor(context, R.color.colorOnline));
                                        attachmentMessage.docnormalProgress.setIndeterminateDrawable(DrawableCompat.unwrap(drawable));
                                    } else {
                                        attachmentMessage.docnormalProgress
                                                .getIndeterminateDrawable()
                                                .setColorFilter(ContextCompat.getColor(context, R.color.colorOnline),
                                                        PorterDuff.Mode.SRC_IN);
                                    }
                                    attachmentMessage.docnormalProgress.setVisibility(View.VISIBLE);
                                }
                                if (attachmentMessage.downloadProgress != null) {
                                    attachmentMessage.downloadProgress.setVisibility(View.GONE);
                                }
                            }

                        } else {
                            if (attachmentMessage.docnormalProgress != null) {
                                attachmentMessage.docnormalProgress.setVisibility(View.GONE);
                            }
                            if (attachmentMessage.docprogressBar != null) {
                                attachmentMessage.docprogressBar.setVisibility(View.GONE);
                            }
                        }
                    } else {
                        if (attachmentMessage.docnormalProgress != null) {
                            attachmentMessage.docnormalProgress.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.docprogressBar != null) {
                            attachmentMessage.docprogressBar.setVisibility(View.GONE);
                        }
                        if (attachmentMessage.tv_docuploadProgress != null) {
                            attachmentMessage.tv_docuploadProgress.setVisibility(View.GONE);
                        }
                    }

                    if (chatMessage.getMsgId() != null && chatMessage.getMsgId().equals("0") && chatMessage.isMine() && chatMessage.isAttachmentDownloaded() && attachmentMessage.upload_retry_doc_attachment != null

                            && (chatMessage.getFileUpladError() || chatMessage.getIsSync() == 0) &&
                            (chatMessage.getFileUploadProgress() == null || chatMessage.getFileUploadProgress().trim().isEmpty() && chatMessage.getFileUploadProgress().trim().length() == 0)) {
                        if (attachmentMessage.upload_retry_doc_attachment != null) {
                            attachmentMessage.upload_retry_doc_attachment.setVisibility(View.VISIBLE);
                        }
                        if (attachmentMessage.tv_docuploadProgress != null) {
                            attachmentMessage.tv_docuploadProgress.setVisibility(View.GONE);
                        }

                    } else {
                        if (attachmentMessage.upload_retry_doc_attachment != null) {
                            attachmentMessage.upload_retry_doc_attachment.setVisibility(View.GONE);
                        }
                    }


                }


                if (attachmentIcon == 1) {
                    attachmentMessage.attachment.setVisibility(View.VISIBLE);
                    attachmentMessage.doc_attachment.setVisibility(View.GONE);
                    attachmentMessage.download_video.setVisibility(View.GONE);

                    // A GIF first shows a static frame from loadNormalImage under the image_gif
                    // overlay. Tapping the overlay hides it and loads the animated version.
                    if (FileFormatHelper.getInstance().isGif(chatMessage.getMessageAttachment())) {

                        attachmentMessage.image_gif.setVisibility(View.VISIBLE);
                        FileFormatHelper.getInstance().loadNormalImage(context,500,chatMessage.getMessageAttachment(),attachmentMessage.attachment, false,chatMessage.isAttachmentDownloaded(), true, false, 0);

                        attachmentMessage.image_gif.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                try {
                                    attachmentMessage.image_gif.setVisibility(View.GONE);
                                    // The drawable target lets Glide 3 play the GIF animation in
                                    // the view, where a plain bitmap load would show one frame.
                                    GlideDrawableImageViewTarget imageViewTarget = new GlideDrawableImageViewTarget(attachmentMessage.attachment);

                                    Glide.with(context)

                                            .load(chatMessage.getMessageAttachment())
                                            .override(500,500)
                                            .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                            .placeholder(ContextCompat.getDrawable(context,R.drawable.ic_attachment_imgs))
                                            .crossFade()
                                            .into(imageViewTarget);
                                }  catch (OutOfMemoryError e) {
                                    // log or print the exception stack trace
                                    e.printStackTrace();
                                }

                                // show the static preview again after the animation has played for a while
                                new CountDownTimer(10000, 10000) {

                                    public void onTick(long millisUntilFinished) {

                                    }

                                    public void onFinish() {
                                        attachmentMessage.image_gif.setVisibility(View.VISIBLE);
                                        FileFormatHelper.getInstance().loadNormalImage(context,500,chatMessage.getMessageAttachment(),attachmentMessage.attachment, false,chatMessage.isAttachmentDownloaded(), true, false, 0);
                                    }
                                }.start();

                            }
                        });


                    } else {
                        attachmentMessage.image_gif.setVisibility(View.GONE);
                        FileFormatHelper.getInstance().loadNormalImage(context,500,chatMessage.getMessageAttachment(),attachmentMessage.attachment, false,
                                chatMessage.isAttachmentDownloaded(), true, false, 0);
                    }


                    attachmentMessage.video_button.setVisibility(View.GONE);
                } else if (attachmentIcon == 2) {

                    attachmentMessage.image_gif.setVisibility(View.GONE);
                    attachmentMessage.video_button.setVisibility(View.VISIBLE);
                    attachmentMessage.attachmentOther.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    attachmentMessage.download_attachment.setVisibility(View.GONE);
                    attachmentMessage.attachmentOther.setVisibility(View.VISIBLE);
                    attachmentMessage.doc_attachment.setVisibility(View.GONE);
                    if(!chatMessage.isAttachmentDownloaded()){
                        // For a video that is not local yet, the thumbnail path is the attachment
                        // path with its last extension swapped to .jpg, e.g. ".../clip.mp4"
                        // becomes ".../clip.jpg". A null, empty or "null" attachment leaves
                        // thumb_url null.
                        String thumb_url = null;
                        if (chatMessage.getMessageAttachment()!=null && !chatMessage.getMessageAttachment().isEmpty() && !chatMessage.getMessageAttachment().equals("null")) {

                            thumb_url = Helper.getInstance().getAttachmentPath(context, chatMessage.getMessageAttachment());
                            thumb_url = thumb_url.substring(0, thumb_url.lastIndexOf(".")) + ".jpg";
                        }

                        // Decoded at no more than 50x50 pixels. If the load fails, the white video
                        // icon is shown.
                        Glide.with(context).load(thumb_url)
                                .override(50, 50)
                                .error(ContextCompat.getDrawable(context, R.drawable.ic_attachment_video_white)).into(attachmentMessage.attachmentOther);
                        attachmentMessage.download_video.setVisibility(View.VISIBLE);
                    }else {
                        attachmentMessage.download_video.setVisibility(View.GONE);
                        // The extracted video thumbnail is stored on the message, so later binds
                        // of the same message reuse it instead of extracting it again.
                        Bitmap thumbnail = null;
                        if(chatMessage.getThumb()!=null){
                            thumbnail = chatMessage.getThumb();
                        }else {

                            thumbnail=FileFormatHelper.getInstance().getTheBitmapTHumbnail(context,Uri.parse(chatMessage.getMessageAttachment()),true);
                            chatMessage.setThumb(thumbnail);
                        }
                        if (thumbnail != null) {
                            // From API 21 the vector placeholder can be passed as a resource id.
                            // Below that, it is built through VectorDrawableCompat, since plain
                            // resource loading of vectors is not available there.
                            if (Build.VERSION.SDK_INT >= 21) {
                                attachmentMessage.attachmentOther.setImageBitmap(thumbnail);
                                Glide.with(context).load(chatMessage.getMessageAttachment())
                                        .asBitmap()
                                        .placeholder(R.drawable.ic_attachment_img_white)
                                        .into(attachmentMessage.attachmentOther);
                            } else {
                                @SuppressLint("RestrictedApi") final VectorDrawableCompat errorImg = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);

                                attachmentMessage.attachmentOther.setImageBitmap(thumbnail);

                                Glide.with(context).load(chatMessage.getMessageAttachment())
                                        .asBitmap()
                                        .placeholder(errorImg)
                                         .into(attachmentMessage.attachmentOther);

                            }

                        } else {
                            // Same API split as above, used when no local thumbnail could be
                            // produced.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                                @SuppressLint("RestrictedApi") final  VectorDrawableCompat errorImg = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);

                                Glide.with(context).load(chatMessage.getMessageAttachment())
                                        .asBitmap()
                                        .placeholder(errorImg)
                                        .into(attachmentMessage.attachmentOther);
                            } else {
                                Glide.with(context).load(chatMessage.getMessageAttachment())
                                        .asBitmap()
                                        .placeholder(R.drawable.ic_attachment_img_white)
                                        .into(attachmentMessage.attachmentOther);

                            }
                        }

                    }


                } else if (attachmentIcon == 3) {
                    attachmentMessage.video_button.setVisibility(View.GONE);
                    attachmentMessage.image_gif.setVisibility(View.GONE);
                    // Audio hides the media holder and shows a fixed audio icon in the preview.
                    attachmentMessage.attachmentHolder.setVisibility(View.GONE);
                    attachmentMessage.attachmentOther.setVisibility(View.GONE);
                    attachmentMessage.download_video.setVisibility(View.GONE);

                    attachmentMessage.attachment_preview.setImageResource(R.drawable.ic_mp3);
                } else {
                    // Other types take their preview icon from the icon number.
                    int imag = Helper.getInstance().getAttachmentIcon(attachmentIcon);
                    attachmentMessage.video_button.setVisibility(View.GONE);
                    attachmentMessage.image_gif.setVisibility(View.GONE);
                    attachmentMessage.attachmentHolder.setVisibility(View.GONE);
                    attachmentMessage.attachmentOther.setVisibility(View.GONE);
                    attachmentMessage.doc_attachment.setVisibility(View.VISIBLE);
                    attachmentMessage.download_video.setVisibility(View.GONE);
                    attachmentMessage.attachment_preview.setImageResource(imag);
                }
                handleDownloadProgress(attachmentMessage, chatMessage, attachmentIcon);

                // Once the message has a real id and isSync is 1, both upload bars are hidden
                // whatever the branches above chose. This keeps a synced row from keeping a bar
                // left over from an earlier bind.
                if (chatMessage.isAttachmentDownloaded() && chatMessage.getMsgId() != null && !chatMessage.getMsgId().trim().equals("0") && chatMessage.getIsSync() == 1) {
                    if (attachmentMessage.docprogressBar != null) {
                        attachmentMessage.docprogressBar.setVisibility(View.GONE);
                    }
                    if (attachmentMessage.progressBar != null) {
                        attachmentMessage.progressBar.setVisibility(View.GONE);
                    }
                }


                // The name shown is the last path segment after quotes are removed, e.g.
                // "\"/files/report.pdf\"" gives "report.pdf". String.split drops trailing empty
                // segments, so "a/b/" gives "b".
                String updatedPath = chatMessage.getMessageAttachment().replaceAll("\"", "");
                String[] attachmentName = updatedPath.split("/");
                String attachmentfilename = attachmentName[attachmentName.length - 1];
                attachmentMessage.attachment_fileName.setText(attachmentfilename);
            }else {
                //recall message layout
                attachmentMessage.attachment.setVisibility(View.GONE);
                attachmentMessage.attachmentOther.setVisibility(View.GONE);
                attachmentMessage.doc_attachment.setVisibility(View.GONE);
                attachmentMessage.attachmentHolder.setVisibility(View.GONE);
                attachmentMessage.txtMsg.setVisibility(View.VISIBLE);
                // The default recall text depends only on who sent the message. The JSON body,
                // when present, can override it with who actually recalled it.
                String recallString = "";
                if (chatMessage.isMine()) {
                    recallString = "You "+context.getString(R.string.recalled_this_message);
                } else {
                    recallString = context.getString(R.string.This_message_was_recalled);
                }
                if(chatMessage.getMessage()!=null && !chatMessage.getMessage().trim().isEmpty() && !chatMessage.getMessage().trim().equals("null")){
                    try {
                        JSONObject data = Helper.stringToJsonObject(chatMessage.getMessage());
                        if(chatMessage.isMine()){
                            // The recaller is compared with the logged-in user first, so the
                            // user's own recall always reads "You …". Another recaller is shown by
                            // the JSON "name".
                            if(data.optString("user_id").equals(AppSocket.loginUserID))
                                recallString ="You "+context.getString(R.string.recalled_this_message);
                            else {
                                String name = data.optString("name");
                                recallString =name + " "+context.getString(R.string.recalled_this_message);
                            }
                        }
                        else {
                            if(data.optString("user_id").equals(AppSocket.loginUserID))
                                recallString ="You "+context.getString(R.string.recalled_this_message);
                            else if(data.optString("user_id").equals(chatMessage.getMessageSenderId())){
                                recallString =context.getString(R.string.This_message_was_recalled);
                            }
                            else {
                                String name = data.optString("name");
                                recallString =name + " "+context.getString(R.string.recalled_this_message);
                            }
                        }


                    }  catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                attachmentMessage.txtMsg.setText(recallString);
                // Recall rows use the italic typeface only when one has been loaded.
                if(AppSocket.italicTypeface!=null)
                    attachmentMessage.txtMsg.setTypeface(AppSocket.italicTypeface);
                if(attachmentMessage.ivRecallImag!=null)
                    attachmentMessage.ivRecallImag.setVisibility(View.VISIBLE);
                attachmentMessage.txtMsg.setTextColor(ContextCompat.getColor(context, R.color.recall_textcolor));

            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Updates an attachment row's download indicators. When status is 3 no indicator changes,
     * except that a downloaded message can still hide docprogressBar.
     */
    public void handleDownloadProgress(AttachmentMessage holder, ChatMessage message, int status) {
        try {
            if (!message.isAttachmentDownloaded()) {
                // A non-null download progress string is shown exactly as given, in place of the
                // download button.
                if (message.getDownloadProgress() != null) {
                    if (status != 3) {
                        // The visibility of doc_attachment decides which views are used. If it is
                        // not GONE, the document views (download_doc_attachment, progress_count)
                        // are updated; otherwise the media views are.
                        if (holder.doc_attachment.getVisibility() != View.GONE) {
                            if (holder.doc_attachment != null && holder.doc_attachment.getVisibility() == View.VISIBLE) {
                                holder.download_doc_attachment.setVisibility(View.GONE);
                                if (holder.download_doc_attachment.getVisibility() == View.GONE) {
                                    holder.progress_count.setVisibility(View.VISIBLE);
                                    holder.progress_count.setText(message.getDownloadProgress());
                                }
                            }
                        } else {
                            if (holder.downloadProgress != null) {
                                holder.downloadProgress.setVisibility(View.VISIBLE);
                                holder.download_video.setVisibility(View.GONE);
                                holder.download_attachment.setVisibility(View.GONE);
                                holder.downloadProgress.setText(message.getDownloadProgress());
                            }
                        }
                    }
                } else {
                    if (status != 3) {
                        if (holder.doc_attachment.getVisibility() != View.GONE) {
                            if (holder.download_doc_attachment != null) {
                                holder.download_doc_attachment.setVisibility(View.VISIBLE);
                                if (holder.download_doc_attachment.getVisibility() == View.VISIBLE && holder.progress_count != null) {
                                    holder.progress_count.setVisibility(View.GONE);
                                }
                                if (holder.download_data != null) {
                                    holder.download_data.setVisibility(View.VISIBLE);
                                }
                            }
                        } else {
                            holder.downloadProgress.setVisibility(View.GONE);
                            // Attachment icon 2 shows the video download button; any other value
                            // shows the generic one.
                            if (message.getAttachmentIcon() == 2) {
                                holder.download_attachment.setVisibility(View.GONE);
                                holder.download_video.setVisibility(View.VISIBLE);
                            } else {
                                holder.download_video.setVisibility(View.GONE);
                                holder.download_attachment.setVisibility(View.VISIBLE);
                            }
                            // Clears old progress text so a reused holder does not show a previous
                            // download's value.
                            holder.downloadProgress.setText("");
                        }
                    }
                }
            } else {
                // Hides the progress bar only for a message whose id is set and is not "0".
                if (message.getMsgId() != null && !message.getMsgId().equals("0")) {
                    if (holder.docprogressBar != null) {
                        holder.docprogressBar.setVisibility(View.GONE);
                    }
                }
                if (status != 3) {
                    if (holder.download_doc_attachment != null) {
                        holder.download_doc_attachment.setVisibility(View.GONE);
                        if (holder.download_data != null) {
                            holder.download_data.setVisibility(View.GONE);
                        }
                    } else if (holder.progress_count != null) {
                        holder.progress_count.setVisibility(View.GONE);
                        if (holder.download_data != null) {
                            holder.download_data.setVisibility(View.GONE);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null location object leaves the holder untouched, so locationHolder keeps its previous
     * visibility.
     */
    public void setSharedLocation(LocationMessage holder, SharedLocationObject sharedLocationObject, boolean right, int position) {
        try {
            if (sharedLocationObject != null) {
                holder.locationHolder.setVisibility(View.VISIBLE);
                String name = sharedLocationObject.getLocationName();
                // The literal text "null" counts as a missing name, so a name is looked up from
                // the coordinates instead.
                if (name == null || name.isEmpty() || name.equals("null")) {
                    name = Helper.getInstance().getLocationName(context,
                            name, sharedLocationObject.getPoints().latitude, sharedLocationObject.getPoints().longitude);
                }
                    holder.locationName.setText(name);
                holder.locationAddress.setText(sharedLocationObject.getLocation());
                holder.setMapLocation(sharedLocationObject);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * getString throws when a key is missing; the catch then blanks both name and phone. A null
     * contactDetail leaves the holder unchanged.
     */
    public void setSharedContactData(ContactMessage holder, JSONObject contactDetail, boolean right, int position) {
        if (contactDetail == null) {
            return;
        }
        try {
            holder.contactPhone.setText(contactDetail.getString("contact_number"));
            holder.contactName.setText(contactDetail.getString("contact_name"));
            String entityID = "";
            boolean isTroopContact = false;
            // optString returns "" for a missing key, so the empty check covers an absent number.
            if (contactDetail.optString("contact_number") != null &&
                    !contactDetail.optString("contact_number").trim().isEmpty() &&
                    !contactDetail.optString("contact_number").equals("null")) {
                entityID = Helper.getInstance().checkExitsTroopContact(context,
                        contactDetail.optString("contact_number"));
                // Only a non-blank id other than "null" marks the number as an existing Troop
                // contact.
                if (entityID != null && !entityID.trim().isEmpty() && !entityID.trim().equals("null")) {
                    isTroopContact = true;
                }
            }
            // Rows with right true use blue icons. Other rows switch the call icon to white only
            // for non-Troop contacts.
            if (right) {
                holder.sharedContactCall.setImageResource(R.drawable.ic_call_blue);
                if (isTroopContact) {
                    holder.sharedContactAddtoContacts.setImageResource(R.drawable.ic_group_view_profile);
                    // The flag and entity id are stored on the item at the holder's current
                    // adapter position, not at the position argument.
                    getItem(holder.getAdapterPosition()).setTroopContact(true);
                    if (entityID != null && !entityID.trim().isEmpty() && !entityID.equals("null")) {
                        getItem(holder.getAdapterPosition()).setEntityId(entityID);
                    }
                } else {
                    holder.sharedContactAddtoContacts.setImageResource(R.drawable.ic_add_contact_blue);
                    getItem(holder.getAdapterPosition()).setTroopContact(false);
                }
            } else {
                holder.sharedContactAddtoContacts.setImageResource(R.drawable.ic_add_contact);
                if (isTroopContact) {
                    holder.sharedContactAddtoContacts.setImageResource(R.drawable.ic_group_view_profile);
                    getItem(holder.getAdapterPosition()).setTroopContact(true);
                    if (entityID != null && !entityID.trim().isEmpty() && !entityID.equals("null")) {
                        getItem(holder.getAdapterPosition()).setEntityId(entityID);
                    }
                } else {
                    holder.sharedContactCall.setImageResource(R.drawable.ic_call_white);
                    getItem(holder.getAdapterPosition()).setTroopContact(false);
                }
            }
        } catch (Exception e) {
            holder.contactName.setText("");
            holder.contactPhone.setText("");
            e.printStackTrace();
        }

        }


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
                                if (messageList.get(i).getAlbum().get(j).getMsgId().equals(object.optString("msgId"))) {
                                    messageList.get(i).getAlbum().get(j).setAttachmentDownloaded(true);
                                    messageList.get(i).getAlbum().get(j).setMessageAttachment(object.getString("path"));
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
                                if (messageList.get(i).getAlbum().get(j).getMsgId().equals(object.optString("msgId"))) {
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
                        mediaHandler.sendEmptyMessage(MEDIA_STOP);
                    }
                });
                updateAudioState(audioState);
            }
        } catch (Exception e) {
            // A failure while setting up the player sends the same message 0 that normal
            // completion sends.
            mediaHandler.sendEmptyMessage(MEDIA_STOP);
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

    /** Whether a voice message plays. */
    public boolean isMediaPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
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
                mainHandler.obtainMessage(1, messageId).sendToTarget();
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
                        media.setMessage(item.getAlbum().get(i).getMessage());
                        media.setFilePath(item.getAlbum().get(i).getMessageAttachment());
                        media.setFilePath(item.getAlbum().get(i).getMessageAttachmentUrl());
                        media.setMessageType(item.getAlbum().get(i).messageType);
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
                            messageIds.add(item.getAlbum().get(i).getId().trim());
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
