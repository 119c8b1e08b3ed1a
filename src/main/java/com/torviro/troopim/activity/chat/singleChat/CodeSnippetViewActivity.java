/*
 * Shows a code-file chat message full screen with syntax highlighting, plus reply, forward and
 * message-info actions. onCreate applies the saved theme, reads the message and flags from the
 * launching Intent, then builds the views, and setTheData fills them. The code text comes from the
 * server when the attachment is not yet marked downloaded; otherwise it comes from the message's
 * "codedata" JSON field or the local file. uiHandler is published in
 * HandlerHolder.fullmessageHandler so other components can push an updated message to redraw the
 * screen or ask it to close, and onDestroy withdraws it. Reply and forward hand the message id to
 * the conversation handler and close this screen.
 */
package com.torviro.troopim.activity.chat.singleChat;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileDownLoader;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.syntax.CodingView;
import com.torviro.troopim.syntax.LanguageNew;

public class CodeSnippetViewActivity extends AppCompatActivity implements CodingView.OnHighlightListener {

    ImageButton actionBack;
    ChatMessage chatMessage = null;
    RelativeLayout rlCodeView;
    CodingView cvCodeView;

    TextView tvTitleOfCode, tvCodeExtention, actionLable, timeStamp;
    ImageView messageRply, messageFrwd, actionInfo, msgSentStatus;
    RelativeLayout message_view_holder;
    String download_urlPath;
    Handler handler;
    SharedPreferences sharedPreferences;
    String name;
    String message_id;
    boolean isActiveMember = false;

    /**
     * Recreates the screen when the new uiMode is one of the two listed values, but only on API
     * 29+ and only when no theme was picked in settings or the default one was picked; otherwise
     * the theme applied in onCreate stays.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Loaded here if the field is still unset, so the preference reads below never run on a
        // null reference.
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isThemeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDefaultTheme = sharedPreferences.getBoolean("theme_default", false);
            if (!isThemeSelected || isDefaultTheme) {
                switch (newConfig.uiMode) {
                    case 17:
                        recreate();
                        break;
                    case 33:
                        recreate();
                        break;
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        int flag = sharedPreferences.getInt("theme", 0);
        // The theme must be set before setContentView so the inflated layout takes its colors; a
        // stored value of 1 means dark, and any other value, including the default 0, means light.
        if (flag == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.codesnippet_view_layout);

        // The same stored flag also sets AppCompat's default night mode, which applies app-wide
        // rather than only to this screen.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Order matters: intializeViews reads chatMessage and isActiveMember and calls setTheData,
        // which needs download_urlPath, so both must be filled first; without a "message" extra
        // chatMessage stays null and the isMine() call in view setup throws.
        getBundleData();
        download_urlPath = Api.getImagePath();

        // The handler is registered before the views exist, but it runs on the main thread, so
        // anything sent to it during setup is handled only after onCreate returns.
        HandlerHolder.fullmessageHandler = uiHandler;
        intializeViews();
    }

    /**
     * isActiveMember defaults to false when the extra is absent, which hides the reply button in
     * intializeViews.
     */
    private void getBundleData() {
        chatMessage = (ChatMessage) getIntent().getSerializableExtra("message");
        name = getIntent().getStringExtra("name");
        message_id = getIntent().getStringExtra("message_id");
        isActiveMember = getIntent().getBooleanExtra("isActiveMember", false);
    }

    private void intializeViews() {

        actionBack = findViewById(R.id.actionBack);
        actionInfo = findViewById(R.id.actionInfo);
        actionInfo.setVisibility(View.VISIBLE);
        actionInfo.setImageResource(R.drawable.ic_message_info_sender);
        messageRply = findViewById(R.id.messageRply);
        messageFrwd = findViewById(R.id.messageFrwd);

        actionLable = findViewById(R.id.actionLable);
        tvTitleOfCode = findViewById(R.id.tvTitleOfCode);
        tvCodeExtention = findViewById(R.id.tvCodeExtention);
        timeStamp = findViewById(R.id.timeStamp);
        msgSentStatus = findViewById(R.id.msgSentStatus);
        message_view_holder = findViewById(R.id.message_view_holder);

        rlCodeView = findViewById(R.id.rlCodeView);
        cvCodeView = findViewById(R.id.cvCodeView);

        if (!isActiveMember) {
            messageRply.setVisibility(View.GONE);
        } else {
            messageRply.setVisibility(View.VISIBLE);
        }

        // Forwarding is hidden while the static burnout flag in ChatActivity is set.
        if (ChatActivity.is_burnout_active) {
            messageFrwd.setVisibility(View.GONE);
        } else {
            messageFrwd.setVisibility(View.VISIBLE);
        }

        // For own messages the shown name becomes the "Myself" string, and this same name is later
        // passed to FileDownLoader in setTheData; the bubble drawable depends on both ownership
        // and whether Theme.PRESENT_THEME is 2.
        if (chatMessage.isMine()) {
            name = getString(R.string.Myself);
            msgSentStatus.setVisibility(View.VISIBLE);
            message_view_holder.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.mines : R.drawable.curved_shadow_mine));
        } else {
            msgSentStatus.setVisibility(View.GONE);
            message_view_holder.setBackground(ContextCompat.getDrawable(this, Theme.PRESENT_THEME == 2 ? R.drawable.others : R.drawable.curved_shadow_other));
        }

        actionLable.setText(name);

        // Reply and forward act only when a conversation handler is registered; they then send
        // code 17 or 18 with the message id and close, otherwise the tap does nothing and the
        // screen stays open.
        messageRply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(17, message_id).sendToTarget();
                    finish();
                }

            }
        });
        messageFrwd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(18, message_id).sendToTarget();
                    finish();
                }
            }
        });
        actionInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Message info needs network access; when offline, a snackbar anchored to the
                    // title label is shown instead and the screen stays open.
                    if (Helper.getConnectivityStatus(CodeSnippetViewActivity.this)) {
                        getMessageInfo();
                    } else {
                        ToastUtil.getInstance().showSnackBar(actionLable, getString(R.string.Check_network_connection));
                    }
                } catch (Exception es) {
                    es.printStackTrace();
                }
            }
        });

        actionBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        setTheData();
    }

    @Override
    public void onBackPressed() {
        // Before the normal back handling, at most one full-screen call view is sent code 101,
        // checked in order: conference, call preview, then an active call; super.onBackPressed
        // runs afterwards in every case.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview
                && HandlerHolder.videoConferenceHandler != null
                && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Clears the global slot only if it still holds this instance's handler, so a newer
        // instance that already registered its own is not unhooked; pending messages are then
        // dropped so none reach a destroyed screen.
        if (HandlerHolder.fullmessageHandler == uiHandler) {
            HandlerHolder.fullmessageHandler = null;
        }
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Opens the message info screen for the current message and closes this one; with no message
     * loaded, nothing happens.
     */
    private void getMessageInfo() {
        try {
            if (chatMessage != null) {
                Navigation.getInstance().messageInfo(CodeSnippetViewActivity.this, chatMessage.getMessageReceiverId(), chatMessage.getMsgId(), chatMessage.getId(), chatMessage.getMessageSenderId(), chatMessage.getEntityType(), chatMessage.isMine());
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills the timestamp, code text, file title, extension and delivery icon from chatMessage; it
     * runs at setup and again whenever updatheViews swaps in a newer copy of the message.
     */
    private void setTheData() {
        String time = TimeHelper.getInstance().getTheMessageTime(chatMessage.getCreatedAt());
        timeStamp.setText(time);
        String theContent = "";

        // When the attachment is not marked downloaded, two independent steps run: a download if
        // storage permission is granted, and a direct fetch of the text for display if the device
        // is online; when offline, the network warning itself becomes the displayed code text.
        if (!chatMessage.isAttachmentDownloaded()) {
            if (Helper.getInstance().checkStoragePermissions(CodeSnippetViewActivity.this)) {
                // Attachments may hold a full URL or a relative path, and the base path is
                // prepended only when missing; for example, "files/a.py" becomes download_urlPath
                // + "files/a.py", while a value already containing the base is used unchanged.
                if (chatMessage.getMessageAttachment().contains(download_urlPath)) {
                    new FileDownLoader(handler, this, chatMessage.getMsgId(), name).execute(chatMessage.getMessageAttachment());
                } else {
                    new FileDownLoader(handler, this, chatMessage.getMsgId(), name).execute(download_urlPath + chatMessage.getMessageAttachment());
                }
            }
            if (Helper.getConnectivityStatus(this)) {
                theContent = Helper.getUrlContents(chatMessage.getMessageAttachment().contains(download_urlPath) ? chatMessage.getMessageAttachment() : download_urlPath + chatMessage.getMessageAttachment(), chatMessage.getMsgId());
            } else {
                theContent = getString(R.string.Check_network_connection);
            }
        } else {
            // For a downloaded attachment the text is first taken from the "codedata" field of the
            // message JSON; a blank message, the literal "null" or a parse failure all yield an
            // empty string.
            if (chatMessage.getMessage() != null && !chatMessage.getMessage().trim().isEmpty() && !chatMessage.getMessage().trim().equals("null")) {
                try {
                    theContent = Helper.stringToJsonObject(chatMessage.getMessage()).optString("codedata");
                } catch (Exception e) {
                    theContent = "";
                    e.printStackTrace();
                }
            } else {
                theContent = "";
            }
            // Empty or "null" content falls back to reading the stored attachment file through
            // Helper.
            if (theContent == null || theContent.trim().isEmpty() || theContent.trim().equals("null")) {
                theContent = Helper.getInstance().getTheFileContent(chatMessage.getMessageAttachment());
            }
        }

        // The title is the last path segment with every character other than letters, digits,
        // space and dot turned into an underscore; for example, "code/my file(1).java" gives "my
        // file_1_.java".
        String arr[] = chatMessage.getMessageAttachment().split("/");
        String fileName = arr[arr.length - 1].replaceAll("[^A-Za-z0-9 .]", "_").replaceAll("\"", "");
        String[] bits = fileName.split("/");
        fileName = bits[bits.length - 1];
        // The extension label is derived from the full attachment path and shown in upper case.
        String type = FileFormatHelper.getInstance().getFileExtentonFromPath(chatMessage.getMessageAttachment());

        tvTitleOfCode.setText(fileName);
        tvCodeExtention.setText(type);
        tvCodeExtention.setAllCaps(true);

        // Configures the highlighter in one chain that ends in apply(): light theme, automatic
        // language detection, no wrapping, 14 sp font, zoom enabled and line numbers from 1, with
        // a trailing newline appended to the code.
        cvCodeView
                .setOnHighlightListener(this)
                .setTheme(com.torviro.troopim.syntax.Theme.ARDUINO_LIGHT)
                .setCode(theContent + "\n")
                .setLanguage(LanguageNew.AUTO)
                .setWrapLine(false)
                .setFontSize(14)
                .setZoomEnabled(true)
                .setShowLineNumber(true)
                .setStartLineNumber(1)
                .apply();

        // The delivery icon follows the first match among read, delivered but unread, synced but
        // undelivered, then unsynced; any other combination leaves the icon unchanged, and the
        // icon is visible only for own messages.
        if (chatMessage.getIsRead() == 1) {
            msgSentStatus.setImageResource(R.drawable.ic_msg_seen);
        } else if (chatMessage.getIsRead() == 0 && chatMessage.getIsDelivered() == 1) {
            msgSentStatus.setImageResource(R.drawable.ic_msg_not_seen);
        } else if (chatMessage.getIsSync() == 1 && chatMessage.getIsDelivered() == 0) {
            msgSentStatus.setImageResource(R.drawable.ic_msg_sent);
        } else if (chatMessage.getIsSync() == 0) {
            msgSentStatus.setImageResource(R.drawable.ic_msg_pending);
        }
    }

    /**
     * Closes the screen only when the given message has the same non-null id as the one shown; a
     * null argument or a different id is ignored.
     */
    private void checkAndDismiss(ChatMessage message) {
        try {
            if (message != null && chatMessage != null) {
                if (chatMessage.getId() != null && chatMessage.getId().equals(message.getId())) {
                    finish();
                }
            }
        } catch (Exception es) {
            es.printStackTrace();
        }
    }

    /**
     * Replaces the shown message and redraws only when the incoming message has the same id;
     * because setTheData runs again, an attachment still not marked downloaded is fetched again,
     * and a null message throws inside the try and is only logged.
     */
    private void updatheViews(ChatMessage message) {
        try {
            if (chatMessage != null && chatMessage != null) {
                if (message.getId() != null && message.getId().equals(chatMessage.getId())) {
                    chatMessage = message;
                    setTheData();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ui handler
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Codes 22, 8, 9 and 10 refresh the view with a newer copy of the message, 77 and 78
            // close only if the message matches, 34, 39 and 40 close unconditionally, and any
            // other code is ignored.
            switch (msg.what) {
                case 22:
                    updatheViews((ChatMessage) msg.obj);
                    break;
                case 77:
                    checkAndDismiss((ChatMessage) msg.obj);
                    break;
                case 34:
                    finish();
                    break;
                case 78:
                    checkAndDismiss((ChatMessage) msg.obj);
                    break;
                case 8:
                    updatheViews((ChatMessage) msg.obj);
                    break;
                case 9:
                    updatheViews((ChatMessage) msg.obj);
                    break;
                case 10:
                    updatheViews((ChatMessage) msg.obj);
                    break;
                case 39:
                    finish();
                    break;
                case 40:
                    finish();
                    break;
            }
        }
    };

    /**
     * The highlight callbacks are required by the CodingView listener interface but trigger no
     * action here.
     */
    @Override
    public void onStartCodeHighlight() {

    }

    @Override
    public void onFinishCodeHighlight() {

    }

    @Override
    public void onLineClicked(int lineNumber, String content) {

    }

    @Override
    public void onFontSizeChanged(int sizeInSp) {

    }

    @Override
    public void onLanguageDetected(LanguageNew language, int accuracy) {

    }
}
