/*
 * Shows the details screen for one chat message: a preview of the message, taken from the local
 * conversation table, and who has read it, received it or not yet received it, fetched from the
 * server. onCreate reads the intent extras and binds the views. getMessageData then fills the
 * preview. After that a worker thread runs gettingTheData, and getTheMessageinfoDetails turns the
 * JSON reply into read and delivered times for a one-to-one chat, or into three member lists for a
 * group. The entity_type, ids and message fields set early are shared by every later step, so the
 * extras must be read before the views are filled. A download handler, a media handler and a
 * one-second progress poll keep attachment download and audio playback state on that same message
 * object.
 */
package com.torviro.troopim.activity.chat.singleChat;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.MapView;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileDownLoader;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageDeliveredAdapter;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageReadAdapter;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageundeliveredAdapter;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.chat.singleChat.model.MessageInfoModel;
import com.torviro.troopim.activity.chat.singleChat.model.SharedLocationObject;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;
import com.torviro.troopim.syntax.CodeView;
import com.torviro.troopim.syntax.Language;
import com.torviro.troopim.syntax.SyntaxManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The activity is its own click listener, and intializeWidgets registers it on both the back
 * button and the attachment image.
 */
public class MessageInfoActivity extends AppBaseCompactActivity implements View.OnClickListener {


    RecyclerView read_message_list, delivered_message_list, sent_message_list;
    /**
     * Each RecyclerView gets its own LinearLayoutManager because a layout manager can be attached
     * to only one RecyclerView at a time.
     */
    LinearLayoutManager readLayoutManager, deliveredLayoutManager, sentLayoutManager;
    TextView action_lable, message_read_count, message_delivered_count, message_sent_count,
            user_read_time, user_deliverd_time, user_name, message_time;
    ImageButton actionBack;
    MessageReadAdapter readAdapter;
    MessageDeliveredAdapter deliveredAdapter;
    MessageundeliveredAdapter messageundeliveredAdapter;
    LinearLayout user_view, group_view, attachmentview;
    SharedPreferences sharedPreferences;
    /**
     * Filled in onCreate from ConversationTable.getInstance. While it is null, getMessageData
     * loads nothing and the preview stays empty.
     */
    ConversationTable conversationTable = null;
    /**
     * Set from the "entity_type" extra and sent to the server as conversation_entity. The value 1
     * selects the one-to-one layout and 2 the group layout with member lists. Any other value,
     * including the default 0 when the extra is missing, fills neither layout.
     */
    int entity_type;
    Bundle bundle;
    RelativeLayout message_layout_view;
    /**
     * message_id, id, sender_id and receiver_id come from the intent extras. receiver_name is
     * worked out in getMessageData and is used both as the toolbar label and as an argument to
     * FileDownLoader.
     */
    String message_id, sender_id, receiver_id, receiver_name, id;
    int message_type = 0;
    /**
     * The locally stored message shown in the preview. When the lookup finds nothing it stays
     * null: the preview is not filled, and the audio methods fail inside their catch blocks.
     */
    ChatMessage message = null;
    LinearLayout sent_view, deliver_view, read_view, message_view, attachment_view, contact_view, location_view;
    RelativeLayout locationview;
    TextView txtMsg, location_name, contact_name, attachment_name, attachment_fileName,
            user_sent_time, message_data, contactName, contactPhone, repliedMessage, repliedMsgUserName;
    TextView locationName, locationAddress;
    MapView sharedLocationMap;
    ImageButton sharedContactCall, sharedContactAddtoContacts;
    ImageView iv_readReceipt, image_gif, attachment, attchment, repliedMsgAttachment, attachment_preview, contactPic, videobutton, attachmentOther, video_button, download_doc_attachment;
    RelativeLayout replyItemHolder;
    RelativeLayout rlReadReceipt, attachmentHolder, doc_attachment, audio_view, audioDownLoadPannel,
            download_data, contactSharedHolder;
    LinearLayout llTopView, codesnippetview;
    ImageView groupIcon;
    CodeView cvCodeView;
    ImageButton playAudio, audioDownLoad;
    TextView progress_count, audioDownloadStatus, downloadProgress;
    SeekBar audioProgress;
    ImageButton download_attachment;
    ImageButton download_video;
    /**
     * Created lazily in playAudio and then reused. The STOP, PAUSE and RESUME cases of
     * mediaHandler dereference it, so a MEDIA_PLAY must come before any of them.
     */
    private MediaPlayer mediaPlayer;
    /**
     * -1 means no audio is selected. MEDIA_PLAY sets it from msg.obj, playAudio does nothing while
     * it is negative, and MEDIA_STOP puts it back to -1.
     */
    private int mediaPosition = -1;
    String phone_number;
    /**
     * Server path prefix from Api.getImagePath. It is prepended to attachment paths that do not
     * already contain it before they are downloaded.
     */
    String download_urlPath;
    /**
     * These four codes are both the what values that mediaHandler switches on and the audio states
     * written to the message through updateAudioState.
     */
    public static final int MEDIA_STOP = 0;
    public static final int MEDIA_PLAY = 1;
    public static final int MEDIA_PAUSE = 2;
    public static final int MEDIA_RESUME = 3;
    /**
     * Reposts the progress runnable every second. setProgress replaces it on each call, and
     * quitProgressLooper clears its pending callbacks.
     */
    private Handler progressHandler;
    /**
     * Playback position in milliseconds, captured on MEDIA_PAUSE and used by MEDIA_RESUME. It
     * starts at 0.
     */
    private int audioPlaybackPosition;

    ImageView audioIcon;

    /**
     * Taken from the "ismine" extra. It chooses between the mine bubble drawable and the
     * other-person bubble drawable for the preview.
     */
    boolean is_mine = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);

        // The theme comes from the "theme" preference, where 1 means dark, and must be applied
        // before setContentView, because a theme set after inflation does not restyle views that
        // already exist.
        int mode = sharedPreferences.getInt("theme", 0);
        if (mode == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.message_info_layout);

        // The app-wide night mode follows the same preference, so the AppCompat day/night
        // resources agree with the theme chosen above.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Read before intializeWidgets because getMessageData, which it calls, can build download
        // URLs from this prefix for code snippets.
        download_urlPath = Api.getImagePath();
        // The logged-in user id is restored from preferences when the socket's static copy is
        // null, blank or the literal "null". Both the local message lookup and the server request
        // depend on it.
        if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
            AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
        }
        // The table must exist before intializeWidgets runs, because its last step,
        // getMessageData, reads the message and the group or contact from it.
        if (conversationTable == null) {
            conversationTable = ConversationTable.getInstance(this);
        }
        // Extras are read before the views are bound, since intializeWidgets and getMessageData
        // both use entity_type and the ids. Without extras the ids stay null and entity_type stays
        // 0.
        bundle = getIntent().getExtras();
        if (bundle != null) {
            getBndleData();
        }
        intializeWidgets();
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        // The server request runs on a new thread only when a connection is available. Offline, a
        // toast is shown and the screen keeps only the preview loaded from the local table.
        if (Helper.getConnectivityStatus(this)) {
            new Thread(getInfo).start();
        } else {
            ToastUtil.getInstance().showToast(this, getString(R.string.Check_network_connection));
        }
    }

    /**
     * Runs on the worker thread. It opens the progress dialog and then makes the blocking request,
     * and the end of getTheMessageinfoDetails posts the dialog's closing.
     */
    Runnable getInfo = new Runnable() {
        @Override
        public void run() {
            Helper.getInstance().openProgressWithoutText(MessageInfoActivity.this);
            gettingTheData();

        }
    };


    /**
     * Builds the request body from the logged-in user, the message id, the conversation entity and
     * the stored token, with an empty string when no token is saved. The JSONObject returned by
     * requestServer is handed directly to getTheMessageinfoDetails on this same worker thread.
     */
    private void gettingTheData() {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("user_id", AppSocket.loginUserID);
            jsonObject.put("message_id", message_id);
            jsonObject.put("conversation_entity", entity_type);
            jsonObject.put("token", sharedPreferences.getString("multidency_token", ""));
            getTheMessageinfoDetails(ApiHelper.getInstance().requestServer(this, jsonObject, Api.ApiGetMessageInfo()));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        // A system light/dark switch rebuilds the screen only on Android 10 (Q) and above. Older
        // versions keep the current theme until the activity restarts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean theme_selected = sharedPreferences.getBoolean("theme_selected", false);
            boolean theme_default = sharedPreferences.getBoolean("theme_default", false);
            // When the user has picked a theme inside the app and has not chosen the default one,
            // system theme changes are ignored.
            if (theme_selected && !theme_default) {
                return;
            } else {
                // uiMode is compared as a whole value, so it matches only when the type bits equal
                // UI_MODE_TYPE_NORMAL. For example, night mode together with a different UI type
                // matches neither branch and nothing is recreated.
                int nightMode = newConfig.uiMode;
                if (nightMode == (Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL)) {
                    // It's a white theme
                    recreate();
                } else if (nightMode == (Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL)) {
                    // It's a dark theme
                    recreate();
                }
            }
        }

    }


    /**
     * Called on the worker thread, so every view change is posted with runOnUiThread. A null
     * reply, or a reply whose "success" is false, only closes the progress dialog. The final post
     * after the if block runs on every path, so the dialog is closed even when the reply is null
     * or parsing throws.
     */
    private void getTheMessageinfoDetails(JSONObject js) {
        if (js != null) {
            try {
                if (js.getBoolean("success")) {
                    final JSONObject jsonObject = js;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Helper.getInstance().closeProgressWithoutText(MessageInfoActivity.this);
                                JSONObject object = jsonObject.getJSONObject("data");
                                // One-to-one chat: only the user layout is shown, with a single
                                // read time and a single delivered time taken from the reply's
                                // "data" object.
                                if (entity_type == 1) {
                                    user_view.setVisibility(View.VISIBLE);
                                    group_view.setVisibility(View.GONE);
                                    // The read-receipt icon comes from the locally stored message,
                                    // not from the server reply. It is shown only when that
                                    // message's read-receipt flag is 1, and uses the active icon
                                    // when its status is also 1.
                                    if (message != null && message.getIsReadReceipt() == 1) {
                                        rlReadReceipt.setVisibility(View.VISIBLE);
                                        if (message.getReadReceiptStatus() == 1) {
                                            iv_readReceipt.setImageResource(R.drawable.ic_read_recipt_active_small);
                                        } else
                                            iv_readReceipt.setImageResource(R.drawable.ic_read_recipt_inactive_small);
                                    } else {
                                        rlReadReceipt.setVisibility(View.GONE);
                                    }
                                    user_read_time.setTypeface(user_read_time.getTypeface(), Typeface.ITALIC);
                                    user_deliverd_time.setTypeface(user_read_time.getTypeface(), Typeface.ITALIC);
                                    // Each timestamp has three outcomes. A real time goes through
                                    // indiaTimeTolocalTime, is formatted by TimeHelper and gets a
                                    // trailing space. A value containing the all-zero date shows "
                                    // N/A ". An empty, missing or "null" value shows "...".
                                    if (object.optString("read_at") != null && !object.optString("read_at").isEmpty() && !object.optString("read_at").equals("null")) {
                                        if (!object.optString("read_at").contains("0000-00-00 00:00:00")) {
                                            user_read_time.setText(TimeHelper.getInstance().getMessagesInfoDateTime(Helper.getInstance().indiaTimeTolocalTime(object.optString("read_at"))) + " ");
                                        } else {
                                            user_read_time.setText(" N/A ");
                                        }
                                    } else {
                                        user_read_time.setText("...");
                                    }
                                    // delivered_at follows the same three cases as read_at. For
                                    // example, a missing value shows "..." while the read time may
                                    // still show a real time.
                                    if (object.optString("delivered_at") != null && !object.optString("delivered_at").isEmpty() && !object.optString("delivered_at").equals("null")) {
                                        if (!object.optString("delivered_at").contains("0000-00-00 00:00:00")) {
                                            user_deliverd_time.setText(TimeHelper.getInstance().getMessagesInfoDateTime(Helper.getInstance().indiaTimeTolocalTime(object.optString("delivered_at"))) + " ");
                                        } else {
                                            user_deliverd_time.setText(" N/A ");
                                        }
                                    } else {
                                        user_deliverd_time.setText("...");
                                    }
                                } else if (entity_type == 2) {
                                    // Group chat: the three server arrays are turned into a read
                                    // list, a delivered list and a not-delivered list, and a
                                    // member appears in only one of them where the rules below
                                    // allow.
                                    group_view.setVisibility(View.VISIBLE);
                                    user_view.setVisibility(View.GONE);
                                    List<MessageInfoModel> readReceiptList = new ArrayList<>();
                                    List<MessageInfoModel> deliverReceiptList = new ArrayList<>();
                                    List<MessageInfoModel> sentReceiptList = new ArrayList<>();
                                    // Both objects serve as sets of user ids, with each id stored
                                    // as both key and value, so that has() can test membership
                                    // while the later arrays are processed.
                                    JSONObject readUserJsonObject = new JSONObject();
                                    JSONObject deliverUserJsonObject = new JSONObject();
                                    // getJSONArray throws when "read_users" is missing. That jumps
                                    // to the catch block and skips all three sections.
                                    // "delivered_users" is read with optJSONArray and may be
                                    // absent.
                                    JSONArray readReceiptArray = object.getJSONArray("read_users");
                                    if (readReceiptArray != null) {
                                        if (readReceiptArray.length() > 0) {
                                            for (int i = 0; i < readReceiptArray.length(); i++) {
                                                MessageInfoModel model = new MessageInfoModel();
                                                model.setMemberName(readReceiptArray.optJSONObject(i).optString("member_name"));
                                                model.setMemberColor(readReceiptArray.optJSONObject(i).optString("member_color"));
                                                model.setMemberAvatar(readReceiptArray.optJSONObject(i).optString("member_avatar"));
                                                model.setIsReadReceipt(readReceiptArray.optJSONObject(i).optInt("is_read_receipt"));
                                                model.setReadReceiptStatus(readReceiptArray.optJSONObject(i).optInt("read_receipt_status"));

                                                // A read time that contains the all-zero date is
                                                // stored unconverted. Only real times pass through
                                                // indiaTimeTolocalTime.
                                                if (!readReceiptArray.optJSONObject(i).optString("read_at").contains("0000-00-00 00:00:00")) {
                                                    model.setMemberReadAt(Helper.getInstance().indiaTimeTolocalTime(readReceiptArray.getJSONObject(i).optString("read_at")));
                                                } else {
                                                    model.setMemberReadAt(readReceiptArray.getJSONObject(i).optString("read_at"));
                                                }
                                                model.setUserId(readReceiptArray.optJSONObject(i).optString("user_id"));
                                                // Records this reader's id so that the delivered
                                                // loop merges this member into the read entry
                                                // instead of listing them twice.
                                                readUserJsonObject.put(readReceiptArray.optJSONObject(i).optString("user_id"), readReceiptArray.getJSONObject(i).optString("user_id"));
                                                readReceiptList.add(model);
                                            }
                                        }
                                    }

                                    // A delivered user who also read is not listed again; their
                                    // delivered time is copied onto the matching read entry, and
                                    // any other delivered user gets an entry of their own. For
                                    // example, read [A] and delivered [A, B] give a read list of
                                    // A, carrying both times, and a delivered list of B.
                                    JSONArray deliverReceiptArray = object.optJSONArray("delivered_users");
                                    if (deliverReceiptArray != null) {
                                        if (deliverReceiptArray.length() > 0) {
                                            for (int i = 0; i < deliverReceiptArray.length(); i++) {
                                                // The test is on whether anyone has read at all.
                                                // When the read list is empty, every delivered user
                                                // becomes a delivered entry without any membership
                                                // check.
                                                if (readReceiptList.size() > 0) {
                                                    String user_id = deliverReceiptArray.getJSONObject(i).optString("user_id");
                                                    if (!readUserJsonObject.has(deliverReceiptArray.optJSONObject(i).optString("user_id"))) {
                                                        MessageInfoModel model = new MessageInfoModel();
                                                        model.setMemberName(deliverReceiptArray.optJSONObject(i).optString("member_name"));
                                                        model.setMemberColor(deliverReceiptArray.optJSONObject(i).optString("member_color"));
                                                        model.setMemberAvatar(deliverReceiptArray.optJSONObject(i).optString("member_avatar"));
                                                        model.setIsReadReceipt(deliverReceiptArray.optJSONObject(i).optInt("is_read_receipt"));
                                                        model.setReadReceiptStatus(deliverReceiptArray.optJSONObject(i).optInt("read_receipt_status"));

                                                        if (!deliverReceiptArray.optJSONObject(i).optString("delivered_at").contains("0000-00-00 00:00:00")) {
                                                            model.setMemberDeiveredAt(Helper.getInstance().indiaTimeTolocalTime(deliverReceiptArray.optJSONObject(i).optString("delivered_at")));
                                                        } else {
                                                            model.setMemberDeiveredAt(deliverReceiptArray.optJSONObject(i).optString("delivered_at"));
                                                        }
                                                        model.setUserId(deliverReceiptArray.optJSONObject(i).optString("user_id"));
                                                        deliverReceiptList.add(model);
                                                    } else {
                                                        // Scans every read entry for the matching id and
                                                        // copies the delivered time onto each match,
                                                        // converting it unless it holds the all-zero date.
                                                        for (int k = 0; k < readReceiptList.size(); k++) {
                                                            if (readReceiptList.get(k).getUserId().equals(deliverReceiptArray.getJSONObject(i).optString("user_id"))) {
                                                                if (!deliverReceiptArray.optJSONObject(i).optString("delivered_at").contains("0000-00-00 00:00:00")) {
                                                                    readReceiptList.get(k).setMemberDeiveredAt(Helper.getInstance().indiaTimeTolocalTime(deliverReceiptArray.optJSONObject(i).optString("delivered_at")));
                                                                } else {
                                                                    readReceiptList.get(k).setMemberDeiveredAt(deliverReceiptArray.optJSONObject(i).optString("delivered_at"));
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    MessageInfoModel model = new MessageInfoModel();
                                                    model.setMemberName(deliverReceiptArray.optJSONObject(i).optString("member_name"));
                                                    model.setMemberColor(deliverReceiptArray.optJSONObject(i).optString("member_color"));
                                                    model.setMemberAvatar(deliverReceiptArray.optJSONObject(i).optString("member_avatar"));
                                                    model.setIsReadReceipt(deliverReceiptArray.optJSONObject(i).optInt("is_read_receipt"));
                                                    model.setReadReceiptStatus(deliverReceiptArray.optJSONObject(i).optInt("read_receipt_status"));
                                                    if (!deliverReceiptArray.optJSONObject(i).optString("delivered_at").contains("0000-00-00 00:00:00")) {
                                                        model.setMemberDeiveredAt(Helper.getInstance().indiaTimeTolocalTime(deliverReceiptArray.optJSONObject(i).optString("delivered_at")));
                                                    } else {
                                                        model.setMemberDeiveredAt(deliverReceiptArray.optJSONObject(i).optString("delivered_at"));
                                                    }
                                                    model.setUserId(deliverReceiptArray.optJSONObject(i).optString("user_id"));
                                                    deliverReceiptList.add(model);
                                                }
                                                // Every delivered user id is recorded, including
                                                // those merged into the read list, so the
                                                // not-delivered loop treats them as already
                                                // delivered.
                                                deliverUserJsonObject.put(deliverReceiptArray.optJSONObject(i).optString("user_id"), deliverReceiptArray.optJSONObject(i).optString("user_id"));
                                            }
                                        }
                                    }

                                    // A not-delivered user whose id is in the delivered set is not
                                    // listed; instead the message's created_at becomes the sent
                                    // time of every delivered entry. When the delivered list is
                                    // empty, which also happens when all delivered users were
                                    // merged into the read list, every not-delivered user is
                                    // listed. For example, delivered [B] and not-delivered [B, C]
                                    // give an undelivered list of C.
                                    JSONArray sentReceiptArray = object.getJSONArray("not_delivered_users");
                                    if (sentReceiptArray != null) {
                                        if (sentReceiptArray.length() > 0) {
                                            for (int i = 0; i < sentReceiptArray.length(); i++) {
                                                if (deliverReceiptList.size() > 0) {
                                                    if (!deliverUserJsonObject.has(sentReceiptArray.optJSONObject(i).optString("user_id"))) {
                                                        MessageInfoModel model = new MessageInfoModel();
                                                        model.setMemberName(sentReceiptArray.optJSONObject(i).optString("member_name"));
                                                        model.setMemberColor(sentReceiptArray.optJSONObject(i).optString("member_color"));
                                                        model.setMemberAvatar(sentReceiptArray.optJSONObject(i).optString("member_avatar"));
                                                        model.setIsReadReceipt(sentReceiptArray.optJSONObject(i).optInt("is_read_receipt"));
                                                        model.setReadReceiptStatus(sentReceiptArray.optJSONObject(i).optInt("read_receipt_status"));
                                                        // Undelivered members carry the message's created_at
                                                        // as their sent time, so all of them show the same
                                                        // time.
                                                        model.setMemberSentAt(Helper.getInstance().indiaTimeTolocalTime(object.optString("created_at")));
                                                        model.setUserId(sentReceiptArray.optJSONObject(i).optString("user_id"));
                                                        sentReceiptList.add(model);
                                                    } else {
                                                        for (int k = 0; k < deliverReceiptList.size(); k++) {
                                                            deliverReceiptList.get(k).setMemberSentAt(Helper.getInstance().indiaTimeTolocalTime(object.optString("created_at")));
                                                        }
                                                    }
                                                } else {
                                                    MessageInfoModel model = new MessageInfoModel();
                                                    model.setMemberName(sentReceiptArray.optJSONObject(i).optString("member_name"));
                                                    model.setMemberColor(sentReceiptArray.optJSONObject(i).optString("member_color"));
                                                    model.setMemberAvatar(sentReceiptArray.optJSONObject(i).optString("member_avatar"));
                                                    model.setIsReadReceipt(sentReceiptArray.optJSONObject(i).optInt("is_read_receipt"));
                                                    model.setReadReceiptStatus(sentReceiptArray.optJSONObject(i).optInt("read_receipt_status"));
                                                    model.setMemberSentAt(Helper.getInstance().indiaTimeTolocalTime(object.optString("created_at")));
                                                    model.setUserId(sentReceiptArray.optJSONObject(i).optString("user_id"));
                                                    sentReceiptList.add(model);
                                                }
                                            }

                                        }
                                    }


                                    // A section becomes visible only when its list has entries,
                                    // with the count in its header; for example, three readers
                                    // show " 3 read ". Each adapter is created on the first reply,
                                    // and a later reply only calls notifyDataSetChanged on the
                                    // adapter that already exists.
                                    if (readReceiptList.size() > 0) {
                                        read_view.setVisibility(View.VISIBLE);
                                        read_message_list.setVisibility(View.VISIBLE);
                                        message_read_count.setText(" " + readReceiptList.size() + " read ");
                                        if (readAdapter == null) {
                                            readAdapter = new MessageReadAdapter(getApplicationContext(), readReceiptList);
                                            read_message_list.setAdapter(readAdapter);
                                        } else {
                                            readAdapter.notifyDataSetChanged();
                                        }
                                    }

                                    if (deliverReceiptList.size() > 0) {
                                        deliver_view.setVisibility(View.VISIBLE);
                                        delivered_message_list.setVisibility(View.VISIBLE);
                                        message_delivered_count.setText(deliverReceiptList.size() + " delivered ");
                                        if (deliveredAdapter == null) {
                                            deliveredAdapter = new MessageDeliveredAdapter(getApplicationContext(), deliverReceiptList);
                                            delivered_message_list.setAdapter(deliveredAdapter);
                                        } else {
                                            deliveredAdapter.notifyDataSetChanged();
                                        }

                                    }

                                    if (sentReceiptList.size() > 0) {
                                        sent_view.setVisibility(View.VISIBLE);
                                        sent_message_list.setVisibility(View.VISIBLE);
                                        message_sent_count.setText(sentReceiptList.size() + " undelivered ");
                                        if (messageundeliveredAdapter == null) {
                                            messageundeliveredAdapter = new MessageundeliveredAdapter(getApplicationContext(), sentReceiptList);
                                            sent_message_list.setAdapter(messageundeliveredAdapter);
                                        } else {
                                            messageundeliveredAdapter.notifyDataSetChanged();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            // Closes the dialog once more after the lists are bound. Because this
                            // comes after the catch block, it also runs when parsing the group
                            // arrays throws.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Helper.getInstance().closeProgressWithoutText(MessageInfoActivity.this);
                                }
                            });

                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Helper.getInstance().closeProgressWithoutText(MessageInfoActivity.this);
                        }
                    });
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Helper.getInstance().closeProgressWithoutText(MessageInfoActivity.this);
            }
        });
    }

    /**
     * Binds and styles the views and wires the click listeners. It must run after getBndleData
     * because it shows or hides the sender name and group icon from entity_type, and it ends by
     * filling the preview.
     */
    private void intializeWidgets() {
        action_lable = (TextView) findViewById(R.id.action_lable);
        actionBack = (ImageButton) findViewById(R.id.actionBack);
        message_read_count = (TextView) findViewById(R.id.message_read_count);
        message_read_count.setTypeface(message_read_count.getTypeface(), Typeface.ITALIC);
        read_message_list = (RecyclerView) findViewById(R.id.read_message_list);
        message_delivered_count = (TextView) findViewById(R.id.message_delivered_count);
        message_delivered_count.setTypeface(message_delivered_count.getTypeface(), Typeface.ITALIC);
        delivered_message_list = (RecyclerView) findViewById(R.id.delivered_message_list);
        sent_message_list = (RecyclerView) findViewById(R.id.sent_message_list);
        message_sent_count = (TextView) findViewById(R.id.message_sent_count);
        message_layout_view = (RelativeLayout) findViewById(R.id.message_layout_view);
        attachmentview = (LinearLayout) findViewById(R.id.attachmentview);
        groupIcon = (ImageView) findViewById(R.id.groupIcon);
        cvCodeView = findViewById(R.id.cvCodeView);
        codesnippetview = (LinearLayout) findViewById(R.id.codesnippetview);
        llTopView = (LinearLayout) findViewById(R.id.llTopView);
        // The top background and the message text colour switch to an alternate drawable and
        // colour when Theme.PRESENT_THEME is 2.
        llTopView.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.messenger_background_new : R.drawable.messenger_background));
        rlReadReceipt = findViewById(R.id.rlReadReceipt);
        iv_readReceipt = findViewById(R.id.iv_readReceipt);
        message_sent_count.setTypeface(message_sent_count.getTypeface(), Typeface.ITALIC);

        // Every list gets its own vertical layout manager, and nested scrolling is turned off on
        // all three so they do not scroll on their own inside the page.
        readLayoutManager = new LinearLayoutManager(this);
        deliveredLayoutManager = new LinearLayoutManager(this);
        sentLayoutManager = new LinearLayoutManager(this);

        read_message_list.setLayoutManager(readLayoutManager);
        delivered_message_list.setLayoutManager(deliveredLayoutManager);
        sent_message_list.setLayoutManager(sentLayoutManager);

        read_message_list.setNestedScrollingEnabled(false);
        delivered_message_list.setNestedScrollingEnabled(false);
        sent_message_list.setNestedScrollingEnabled(false);
        user_view = (LinearLayout) findViewById(R.id.user_view);
        group_view = (LinearLayout) findViewById(R.id.group_view);
        user_read_time = (TextView) findViewById(R.id.user_read_time);
        user_deliverd_time = (TextView) findViewById(R.id.user_deliverd_time);
        sent_view = (LinearLayout) findViewById(R.id.sent_view);
        deliver_view = (LinearLayout) findViewById(R.id.deliver_view);
        read_view = (LinearLayout) findViewById(R.id.read_view);
        message_view = (LinearLayout) findViewById(R.id.message_view);
        attachment_view = (LinearLayout) findViewById(R.id.attachment_view);
        contact_view = (LinearLayout) findViewById(R.id.contact_view);
        location_view = (LinearLayout) findViewById(R.id.location_view);
        attachment_name = (TextView) findViewById(R.id.attachment_name);
        txtMsg = (TextView) findViewById(R.id.txtMsg);
        txtMsg.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.message_text_color));
        location_name = (TextView) findViewById(R.id.location_name);
        contact_name = (TextView) findViewById(R.id.contact_name);
        attchment = (ImageView) findViewById(R.id.attchment);
        videobutton = (ImageView) findViewById(R.id.videobutton);
        attchment.setOnClickListener(this);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        int width = metrics.widthPixels;
        // Caps the text bubble at two thirds of the screen width. For example, a width of 1080 px
        // gives 1080 − 360 = 720 px.
        int messageWidth = width - (width / 3);
        txtMsg.setMaxWidth(messageWidth);

        // From Lollipop on, the platform loads the vector resource directly. Older versions need
        // VectorDrawableCompat to inflate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            actionBack.setImageResource(R.drawable.ic_back_blue);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            actionBack.setImageResource(R.drawable.ic_back_blue);
        } else {
            Resources resources = getResources();
            VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(resources, R.drawable.ic_back_blue, null);
            actionBack.setImageDrawable(vectorDrawableCompat);
        }


        actionBack.setOnClickListener(this);

        user_name = (TextView) findViewById(R.id.user_name);
        message_time = (TextView) findViewById(R.id.message_time);
        message_time.setTypeface(message_time.getTypeface(), Typeface.ITALIC);
        // The sender name and the group icon are shown only for group messages (entity_type 2).
        // They are hidden in every other case.
        if (entity_type == 2) {
            user_name.setVisibility(View.VISIBLE);
        } else {
            user_name.setVisibility(View.GONE);
        }

        if (entity_type == 2) {
            groupIcon.setVisibility(View.VISIBLE);
        } else {
            groupIcon.setVisibility(View.GONE);
        }
        // Runs last because it writes into the views bound above.
        getMessageData();
    }


    /**
     * Copies the extras into fields. A missing string extra becomes null and a missing
     * "entity_type" becomes 0, the Bundle defaults.
     */
    private void getBndleData() {
        message_id = bundle.getString("message_id");
        id = bundle.getString("id");
        entity_type = bundle.getInt("entity_type");
        sender_id = bundle.getString("sender_id");
        receiver_id = bundle.getString("receiver_id");
        is_mine = bundle.getBoolean("ismine");


    }

    /**
     * Looks up the stored message by receiver, message id, entity type and sender for the
     * logged-in user, works out the toolbar label, and then shows one of five preview layouts
     * according to the message type. Any exception is printed, and whatever had not yet been
     * filled stays empty.
     */
    private void getMessageData() {
        try {
            if (conversationTable != null) {
                message = conversationTable.getMessageByUserAndMessageIdInfo(receiver_id, message_id, entity_type, false, sender_id, false, AppSocket.loginUserID);
                if (entity_type == 2) {
                    // For a group the toolbar shows the group name. If getGroup returns a group
                    // without a usable name object, the call throws into the catch block and the
                    // preview is skipped.
                    receiver_name = conversationTable.getGroup(receiver_id).getName();
                } else {
                    // For a one-to-one chat the label is "Myself" when the logged-in user sent the
                    // message, and the sender's contact name otherwise. With no contact or name
                    // found, receiver_name keeps its previous value, which starts as null.
                    if (message != null && AppSocket.loginUserID.equals(message.getMessageSenderId())) {
                        receiver_name = "Myself";
                    } else if (message != null) {
                        Contact contact = conversationTable.getProfile(message.getMessageSenderId());
                        if (contact != null && contact.getName() != null) {
                            receiver_name = contact.getName();
                        }
                    }
                }
                action_lable.setText(receiver_name);

                if (message != null) {
                    user_name.setText(message.getSenderName());
                    // The send time is prefixed with "Sent " and followed by a space, formatted by
                    // TimeHelper from the stored creation time.
                    message_time.setText("Sent " + TimeHelper.getInstance().getMessagesInfoDateTime(message.getCreatedAt()) + " ");
                    // Types 0 and 24 share the plain text bubble, and the text passes through
                    // replaceSpecialChar before display.
                    if (message.getMessageType() == 0 || message.getMessageType() == 24) {
                        message_view.setVisibility(View.VISIBLE);
                        attachment_view.setVisibility(View.GONE);
                        contact_view.setVisibility(View.GONE);
                        location_view.setVisibility(View.GONE);
                        codesnippetview.setVisibility(View.GONE);
                        txtMsg.setText(Helper.getInstance().replaceSpecialChar(message.getMessage()));
                        //login user sent message background color
                        if (is_mine) {
                            message_view.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.mines : R.drawable.ic_chat_mine_new));
                        } else {
                            message_view.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.others : R.drawable.ic_chat_other_new));
                        }
                    } else if (message.getMessageType() == 1) {
                        message_view.setVisibility(View.GONE);
                        attachment_view.setVisibility(View.VISIBLE);
                        contact_view.setVisibility(View.GONE);
                        location_view.setVisibility(View.GONE);
                        codesnippetview.setVisibility(View.GONE);
                        if (is_mine) {
                            message_view.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.mines : R.drawable.ic_chat_mine_new));
                        } else {
                            message_view.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.others : R.drawable.ic_chat_other_new));
                        }
                        // The displayed name is the last path segment, with every character other
                        // than letters, digits, spaces and dots replaced by an underscore. For
                        // example, "docs/my report(1).pdf" becomes "my report_1_.pdf".
                        String[] parts = message.getMessageAttachment().split("/");
                        String attchmentname = parts[parts.length - 1];
                        attchmentname = attchmentname.replaceAll("[^A-Za-z0-9 .]", "_");
                        attachment_name.setText(attchmentname);
                        int attchmentID = message.getAttachmentIcon();
                        // Icon id 1 loads the image itself. Id 2 loads a video thumbnail and shows
                        // the play button. Any other id shows a fixed icon from
                        // Helper.getAttachmentIcon.
                        if (attchmentID == 1) {
                            // A downloaded attachment is loaded from its stored value. Otherwise
                            // Helper.getAttachmentPath resolves that value to a path first.
                            if (message.isAttachmentDownloaded()) {
                                Glide.with(this).load(message.getMessageAttachment()).diskCacheStrategy(DiskCacheStrategy.ALL).into(attchment);
                            } else {
                                Glide.with(this).load(Helper.getInstance().getAttachmentPath(this, message.getMessageAttachment())).diskCacheStrategy(DiskCacheStrategy.ALL).into(attchment);
                            }
                        } else if (attchmentID == 2) {
                            videobutton.setVisibility(View.VISIBLE);
                            attchment.setVisibility(View.VISIBLE);
                            if (message.isAttachmentDownloaded()) {
                                Glide.with(this).load(message.getMessageAttachment()).asBitmap().placeholder(R.drawable.mp4).into(attchment);
                            } else {
                                // For a video that is not downloaded, the thumbnail is expected
                                // beside it with a .jpg extension, so "media/clip.mp4" becomes
                                // "media/clip.jpg", and the mp4 drawable is shown if loading
                                // fails. A path with no dot makes substring throw into the outer
                                // catch block.
                                String path = Helper.getInstance().getAttachmentPath(this, message.getMessageAttachment());
                                path = path.substring(0, path.lastIndexOf("."));
                                path = path + ".jpg";
                                Glide.with(this).load(path).error(ContextCompat.getDrawable(this, R.drawable.mp4)).into(attchment);
                            }
                        } else {
                            int attachmentIcon = Helper.getInstance().getAttachmentIcon(attchmentID);
                            attchment.setImageResource(attachmentIcon);
                        }
                    } else if (message.getMessageType() == 2) {
                        message_view.setVisibility(View.GONE);
                        attachment_view.setVisibility(View.GONE);
                        contact_view.setVisibility(View.VISIBLE);
                        location_view.setVisibility(View.GONE);
                        codesnippetview.setVisibility(View.GONE);
                        JSONObject messageObject = message.getExtraObject();
                        if (messageObject != null) {
                            if (messageObject.optString("contact_name") != null && !messageObject.optString("contact_name").isEmpty() && !messageObject.optString("contact_name").equals("null")) {
                                contact_name.setText(messageObject.optString("contact_name"));
                            } else if (messageObject.optString("contact_number") != null && !messageObject.optString("contact_number").isEmpty() && !messageObject.optString("contact_number").equals("null")) {
                                contact_name.setText(messageObject.optString("contact_number"));
                            }

                        }
                        if (is_mine) {
                            message_view.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.mines : R.drawable.ic_chat_mine_new));
                        } else {
                            message_view.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.others : R.drawable.ic_chat_other_new));
                        }
                    } else if (message.getMessageType() == 3) {
                        message_view.setVisibility(View.GONE);
                        attachment_view.setVisibility(View.GONE);
                        contact_view.setVisibility(View.GONE);
                        location_view.setVisibility(View.VISIBLE);
                        codesnippetview.setVisibility(View.GONE);
                        SharedLocationObject locObject = message.getLocationObject();
                        if (locObject != null) {
                            if (locObject.getLocationName() != null && !locObject.getLocationName().isEmpty() && !locObject.getLocationName().equals("null")) {
                                location_name.setText(locObject.getLocationName());
                            } else if (locObject.getLocation() != null && !locObject.getLocation().isEmpty() && !locObject.getLocation().equals("null")) {
                                location_name.setText(locObject.getLocation());
                            }
                        }
                        if (is_mine) {
                            message_view.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.mines : R.drawable.ic_chat_mine_new));
                        } else {
                            message_view.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.others : R.drawable.ic_chat_other_new));
                        }
                    } else if (message.getMessageType() == 26) {
                        message_view.setVisibility(View.GONE);
                        attachment_view.setVisibility(View.GONE);
                        contact_view.setVisibility(View.GONE);
                        location_view.setVisibility(View.GONE);
                        codesnippetview.setVisibility(View.VISIBLE);
                        // When the snippet is not downloaded and checkStoragePermissions returns
                        // false, a FileDownLoader reports to handler and the view shows the
                        // loading text. When it returns true and the view is still empty, the text
                        // is fetched through Helper.getUrlContents. In both cases the server
                        // prefix is added unless the path already contains it.
                        if (!message.isAttachmentDownloaded()) {
                            if (!Helper.getInstance().checkStoragePermissions(this)) {
                                if (message.getMessageAttachment().contains(download_urlPath)) {
                                    FileDownLoader downLoader = new FileDownLoader(handler, this, message.getMsgId(), receiver_name);
                                    downLoader.execute(message.getMessageAttachment());
                                } else {
                                    FileDownLoader downLoader = new FileDownLoader(handler, this, message.getMsgId(), receiver_name);
                                    downLoader.execute(download_urlPath + message.getMessageAttachment());
                                }
                                cvCodeView.setText(getString(R.string.loading));
                            } else {
                                if (cvCodeView.getText().toString() == null || cvCodeView.getText().toString().trim().isEmpty() || cvCodeView.getText().toString().trim().equals("null")) {
                                    if (message.getMessageAttachment().contains(download_urlPath)) {
                                        cvCodeView.setText(Helper.getUrlContents(message.getMessageAttachment(), message.getMsgId()));
                                    } else {
                                        cvCodeView.setText(Helper.getUrlContents(download_urlPath + message.getMessageAttachment(), message.getMsgId()));
                                    }
                                }
                            }

                        } else {
                            // For a downloaded snippet, "codedata" from the message JSON is used
                            // first and cut to 500 characters. If that is empty or fails to parse,
                            // the file content is read and cut to 200 characters.
                            String codeContent = "";
                            if (message.getMessage() != null && !message.getMessage().trim().isEmpty() && !message.getMessage().trim().equals("null")) {
                                try {
                                    JSONObject jsonObject = Helper.stringToJsonObject(message.getMessage());
                                    codeContent = jsonObject.optString("codedata");
                                    if (codeContent != null && codeContent.length() > 500) {
                                        codeContent = codeContent.substring(0, 500);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                            if (codeContent == null || codeContent.trim().isEmpty() || codeContent.trim().equals("null")) {
                                try {
                                    codeContent = Helper.getInstance().getTheFileContent(message.getMessageAttachment());
                                } catch (OutOfMemoryError err) {
                                    err.printStackTrace();
                                }
                                if (codeContent != null && codeContent.length() > 200) {
                                    codeContent = codeContent.substring(0, 200);
                                }
                            }
                            cvCodeView.setText(Helper.getInstance().replaceSpecialChar(codeContent));
                        }
                        // The code view is read-only and wraps long lines. The syntax theme is
                        // applied only on API 23 and above.
                        cvCodeView.setEnabled(false);
                        cvCodeView.setHorizontallyScrolling(false);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            SyntaxManager.applyNoctisWhiteTheme(this, cvCodeView, Language.JAVA, false);
                        }

                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Handles file download callbacks; on what == 2 the attachment download is started again
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    String filePath = (String) msg.obj;
                    break;
                case 1:
                    JSONObject js1 = (JSONObject) msg.obj;
                    break;
                case 4:
                    JSONObject js4 = (JSONObject) msg.obj;
                    break;
                case 2:
                    String message = (String) msg.obj;
                    if (message != null) {
                        // The message is captured before the thread starts. The new downloader
                        // reports back to this same handler, so every later what == 2 callback
                        // starts one more download.
                        final ChatMessage chatMessage1 = MessageInfoActivity.this.message;
                        if (MessageInfoActivity.this.message != null) {
                            Runnable downloadChatMessage = new Runnable() {
                                @Override
                                public void run() {
                                    // The server prefix is added only when the attachment path
                                    // does not already contain it, as in the first download in
                                    // getMessageData.
                                    if (chatMessage1.getMessageAttachment().contains(download_urlPath)) {
                                        FileDownLoader downLoader = new FileDownLoader(handler, MessageInfoActivity.this.getApplicationContext(), chatMessage1.getId(), receiver_name);
                                        downLoader.execute(chatMessage1.getMessageAttachment());
                                    } else {
                                        FileDownLoader downLoader = new FileDownLoader(handler, MessageInfoActivity.this.getApplicationContext(), chatMessage1.getId(), receiver_name);
                                        downLoader.execute(download_urlPath + chatMessage1.getMessageAttachment());
                                    }
                                }
                            };
                            Thread downloadThread = new Thread(downloadChatMessage);
                            downloadThread.start();
                        }
                    }
                    break;


            }
        }
    };


    @Override
    public void onBackPressed() {
        try {
            // The dummy viewer handler receives what 1 on every back press, before any decision
            // about closing.
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            // While a full-screen call view is active, the back press goes with what 101 to the
            // first matching handler, in the order conference, call preview, in-call, and the
            // screen stays open. The conference case also requires every preview flag to be off
            // and CattleCallService to be running.
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            } else {
                // Otherwise the activity closes normally with the slide-right transition.
                // Exceptions are printed, and the back press is then lost.
                super.onBackPressed();
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void finish() {
        super.finish();
        // Applying the transition here gives the same animation on every way the activity
        // finishes, not only on a back press.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }


    @Override
    public void onClick(View v) {
        // Only the back button has a case. Clicks on any other registered view match nothing.
        switch (v.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
        }

    }

    /**
     * Removes all pending callbacks of the most recent progressHandler, which stops the one-second
     * progress poll. Before setProgress has run, this does nothing.
     */
    public void quitProgressLooper() {
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
        }
    }

    public void requestAppPermissions(final String[] requestedPermissions,
                                      final int requestCode) {
        try {
            // Below API 23 nothing is requested, since runtime permissions exist only from
            // Marshmallow on.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                requestPermissions(requestedPermissions, requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is inspected. A granted call permission places the call to
        // the phone_number field.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                case Values.Permissions.CAll_PERMISSION:
                    Helper.getInstance().call(this, phone_number);
                    break;
            }
        }

    }

    public void playAudio(int currentActionMode) {
        try {
            // Does nothing unless MEDIA_PLAY has already set mediaPosition to 0 or more. The
            // attachment value is treated as a local file path.
            if (mediaPosition >= 0) {
                Uri myUri = Uri.fromFile(new File(message.getMessageAttachment()));
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                }
                // reset lets the reused player take a new data source, whatever state the previous
                // track left it in.
                mediaPlayer.reset();
                mediaPlayer.setDataSource(MessageInfoActivity.this, myUri);
                mediaPlayer.prepareAsync();
                if (message.getAudioProgress() != 0) {
                    // Stored progress is kept in seconds, so it is converted to milliseconds. For
                    // example, 12 becomes 12000.
                    mediaPlayer.seekTo(message.getAudioProgress() * 1000);
                }
                // Playback and the progress poll begin only when the asynchronous prepare
                // completes.
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        mediaPlayer.start();
                        setProgress();
                    }
                });
                // The requested state is written to the message immediately, before playback has
                // actually started.
                updateAudioState(currentActionMode);
            }
        } catch (Exception e) {
            // Any failure sends MEDIA_STOP, which marks the message stopped and clears
            // mediaPosition.
            mediaHandler.sendEmptyMessage(MEDIA_STOP);
            e.printStackTrace();
        }
    }

    public void updateAudioState(int actionMode) {
        try {
            // The catch block covers a null message, so a state change on a missing message is
            // only printed.
            message.setAudioState(actionMode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    Handler mediaHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MEDIA_STOP:
                    updateAudioState(MEDIA_STOP);
                    mediaPlayer.stop();
                    mediaPosition = -1;
                    break;
                case MEDIA_PLAY:
                    // msg.obj must be an Integer, since it is unboxed here. A negative value
                    // leaves playback untouched.
                    mediaPosition = (int) msg.obj;
                    if (mediaPosition >= 0) {
                        playAudio(MEDIA_PLAY);
                    }
                    break;
                case MEDIA_PAUSE:
                    updateAudioState(MEDIA_PAUSE);
                    // The position is saved in milliseconds before pausing, so that MEDIA_RESUME
                    // can continue from the same point.
                    audioPlaybackPosition = mediaPlayer.getCurrentPosition();
                    mediaPlayer.pause();
                    break;
                case MEDIA_RESUME:
                    // Resumes from the saved position. With no earlier pause it is 0, so playback
                    // starts again from the beginning.
                    if (audioPlaybackPosition >= 0) {
                        updateAudioState(MEDIA_PLAY);
                        mediaPlayer.seekTo(audioPlaybackPosition);
                        mediaPlayer.start();
                    }
                    break;
            }
        }
    };

    /**
     * The first run is posted with runOnUiThread, and each run then schedules the next through
     * progressHandler one second later.
     */
    public void setProgress() {
        progressHandler = new Handler();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    // Positions are stored in whole seconds, so 45300 ms becomes 45. The total
                    // duration is stored once, while it is still 0; for example, 183000 ms becomes
                    // 183.
                    int progres = mediaPlayer.getCurrentPosition() / 1000;
                    if (message.getAudioTotalProgress() == 0) {
                        int duration = mediaPlayer.getDuration() / 1000;
                        message.setAudioTotalProgress(duration);
                    }
                    message.setAudioProgress(progres);
                }
                // The runnable reposts itself even when mediaPlayer is null, so it keeps running
                // until quitProgressLooper clears it.
                progressHandler.postDelayed(this, 1000);
            }
        });
    }

}
