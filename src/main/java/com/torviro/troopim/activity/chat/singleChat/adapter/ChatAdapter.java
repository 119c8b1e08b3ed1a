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

public class ChatAdapter extends RecyclerView.Adapter<BaseHolder> implements MessageClickListner {

    // defines an action for the message handler to stop the execution.
    public static final int MEDIA_STOP = 0;
    // defines an action for the message handler to start the media.
    public static final int MEDIA_PLAY = 1;
    // defines an action for the message handler to pause the media.
    public static final int MEDIA_PAUSE = 2;
    // defines an action for the message handler to play or resume the media.
    public static final int MEDIA_RESUME = 3;
    public boolean selectionMode;
    String AWS_BASE_URL;
    String AWS_RESIZE_BUCKET_NAME;
    float dpWidth;
    float dpHeight;
    int width;
    int height;
    private Handler progressHandler;
    private Context context;
    // Audio playback and other media related operations.
    private MediaPlayer mediaPlayer;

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
                    updateAudioState(0);
                    // Codes 1117 and MEDIA_STOP both reset to -1 after stopping, so no audio item
                    // is left active.
                    mediaPosition = -1;
                    break;
                case 1118:
                    try {
                        //stop it first.
                        if (mediaPosition != -1) {
                            updateAudioState(2);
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
                            updateAudioState(2);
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
                        updateAudioState(0);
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


}
