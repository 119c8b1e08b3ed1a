package com.torviro.troopim.activity.gallery;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.torviro.troopim.CustomView.MyEditText;
import com.torviro.troopim.CustomView.mention.MentionController;
import com.torviro.troopim.CustomView.mention.MentionDelegate;
import com.torviro.troopim.CustomView.mention.MentionSuggestionsCallback;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.Forkout.ForkoutActivity;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.ProgressBar;
import com.torviro.troopim.imageEditing.fragments.Utilitys.Bitmaputils;
import com.torviro.troopim.listner.ItemClickListener;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Acts as its own click listener for the action buttons and thumbnails, as the key listener for
 * the caption box, and as the MentionDelegate that MentionController asks for suggestions and for
 * a Context.
 */
public class SendAttachmentPreviewActivity extends AppBaseCompactActivity implements View.OnClickListener, View.OnKeyListener, MentionDelegate {
    ImageButton actionAddMore;
    TextView userName;
    ImageView sendMessage;
    ViewPager imageViewer;
    MyEditText newMessage;
    /**
     * Shared with ImagePagerAdapter, which stores each page it inflates here before returning it,
     * so after any page is built this field holds the most recently inflated page.
     */
    View view;
    /**
     * Created on the first setImagePreview call and reused afterwards; onClick's delete case calls
     * notifyDataSetChanged on it directly.
     */
    ImagePagerAdapter adapter;
    ProgressBar progressBar;
    SharedPreferences sharedPreferences;
    ImageButton actionForkout;
    ListView listView;
    MentionController mentionController;

    /**
     * Read from the "is_reply" extra; replies hide the trumpet and forkout buttons, and
     * setImagePreview hides the add-more button for them.
     */
    boolean isReply;
    /**
     * Set only by the underline item of the formatting menu and reset at the end of every
     * spannableString call, so underline spans reach the stored caption only from the text change
     * that directly follows an underline action.
     */
    boolean isUnderLineClicked = false;

    String selectedUserId;
    /**
     * Thumbnail slots filled by index: setImagePreview shows slot i for imageUris item i, and the
     * image1 to image5 click cases move the pager to indexes 0 to 4.
     */
    ImageView[] images = new ImageView[5];
    /**
     * Backing list for the pager, thumbnails and captions; the caption box always writes to the
     * item at imageViewer.getCurrentItem(), so list order and pager order must stay the same.
     */
    ArrayList<ShareMedia> imageUris = new ArrayList<>();
    /**
     * These flags all come from intent extras in handleIntent; isReadReceipt sends forkout through
     * a confirmation dialog, and is_forkout_mark both chooses that dialog's message and is passed
     * on to ForkoutActivity.
     */
    boolean is_chat_activity = false;
    boolean sharing_option = false;
    boolean isForkout = false;
    boolean is_burnout_active = false;
    boolean is_forkout_mark = false;
    boolean isReadReceipt = false;

    ImageView actionTrumpet;
    /**
     * One timestamp shared by add, delete, forkout and send, so a tap on any of these within 1000
     * ms of an accepted tap on another is ignored as well; for example, send accepted at 5000 ms
     * makes a forkout tap at 5600 ms return early.
     */
    private long mLastClickTime = 0;
    ArrayList<Contact> selectedContacts = new ArrayList<>();
    /**
     * Published through HandlerHolder.attachmentPreview so other components can post to this
     * screen; what 0 clears the trumpet highlight when the global trumpet feature has been
     * switched off, and what 1 closes the screen.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    // The highlight is cleared only when it is currently on and AppSocket reports
                    // the feature disabled; otherwise message 0 changes nothing.
                    if (isTrumpetClicked && !AppSocket.isTrumpetEnabled) {
                        isTrumpetClicked = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                actionTrumpet.setImageResource(isTrumpetClicked ? R.drawable.ic_pick_trumpet_heighlight : R.drawable.ic_pick_trumpet_dehilight);
                            }
                        });

                    }
                    break;
                case 1:
                    finish();
                    break;
            }
        }
    };
    /**
     * Database access used to look up a display name when the intent carries none; entityType 1
     * looks up a contact profile, 2 looks up a group, and other values keep whatever name was
     * passed.
     */
    UsersTable usersTable;
    String valUserName;
    int entityType;

    /**
     * MentionController receives this exact list object when it is constructed, so getSuggestions
     * clears and refills it in place rather than replacing it.
     */
    public List<Contact> dummymember_list = new ArrayList<>();
    /**
     * Starts from ChatActivity.isTrumpetClicked in onCreate and is toggled by the trumpet button;
     * while true, sending is refused if the socket exists but is not connected.
     */
    boolean isTrumpetClicked = false;

    public static final String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    public static final String[] permissions_write = {Manifest.permission.WRITE_SECURE_SETTINGS};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme value 1 selects the dark style; any other value, including a missing key, selects
        // the light style.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);

        // setTheme has to run before setContentView so that the layout is inflated with the chosen
        // style.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_send_attachment);
        // Also sets the app-wide night mode to match the same preference, which affects activities
        // created after this call.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Restores the shared login id from preferences when the static value is null, blank or
        // the literal text "null"; a missing preference gives an empty string.
        if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
            AppSocket.loginUserID = sharedPreferences.getString("user_id", "");
        }
        sharedPreferences.getInt("image_compression_status", 0);
        // Registers uiHandler for other components to use; onDestroy sets this back to null so the
        // static field does not keep pointing at a finished activity's handler.
        HandlerHolder.attachmentPreview = uiHandler;
        progressBar = new ProgressBar(this);
        if (usersTable == null)
            usersTable = UsersTable.getInstance(this);
        isTrumpetClicked = ChatActivity.isTrumpetClicked;
        // handleIntent must run before initViews because initViews reads isReply,
        // is_burnout_active, valUserName and imageUris; without permission both steps wait for
        // onRequestPermissionsResult.
        if (Helper.getInstance().checkStoragePermissions(this)) {
            handleIntent();
            initViews();
        } else {
            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
        }
        // is_chat_activity comes from the "chatactivity" extra read by handleIntent; when it is
        // true, AppSocket records this screen as the one holding the socket.
        if (is_chat_activity)
            AppSocket.SOCKET_OPENED_ACTIVITY = 4;

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HandlerHolder.attachmentPreview = null;
        // Dismissing a dialog that is still showing avoids leaking its window once the activity is
        // destroyed.
        if (confirmationDialog != null && confirmationDialog.isShowing()) {
            confirmationDialog.dismiss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; if it is denied, this method does nothing more
        // and neither the intent data nor the views are loaded.
        if (requestCode == Values.Permissions.STORAGE_PERMISSION) {
            if (grantResults.length > 0) {
                if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    handleIntent();
                    initViews();
                }
            }
        }
    }

    /**
     * Binds the widgets, sets button visibility from the intent flags, attaches the formatting,
     * text and page listeners, and finally fills the preview and loads the first caption; it
     * expects handleIntent to have already filled imageUris.
     */
    public void initViews() {
        imageViewer = findViewById(R.id.imageViewer);
        actionAddMore = findViewById(R.id.actionAddMore);
        actionForkout = findViewById(R.id.actionForkout);
        newMessage = findViewById(R.id.newMessage);
        userName = findViewById(R.id.userName);
        sendMessage = findViewById(R.id.sendMessage);
        sendMessage.setOnClickListener(this);
        actionForkout.setOnClickListener(this);
        actionTrumpet = findViewById(R.id.actionTrumpet);
        listView = findViewById(R.id.listView);

        // Replies and burnout chats hide both trumpet and forkout; otherwise forkout is always
        // shown and trumpet is shown only while the global trumpet feature is enabled.
        if (isReply || is_burnout_active) {
            actionTrumpet.setVisibility(View.GONE);
            actionForkout.setVisibility(View.GONE);
        } else {
            actionTrumpet.setVisibility(AppSocket.isTrumpetEnabled ? View.VISIBLE : View.GONE);
            actionTrumpet.setImageResource(isTrumpetClicked ? R.drawable.ic_pick_trumpet_heighlight : R.drawable.ic_pick_trumpet_dehilight);
            actionForkout.setVisibility(View.VISIBLE);
        }

        // This is only an initial value: setImagePreview, called at the end of this method,
        // recomputes add-more visibility from the list size and isReply.
        actionAddMore.setVisibility(isReply ? View.VISIBLE : View.GONE);
        images[0] = findViewById(R.id.image1);
        images[1] = findViewById(R.id.image2);
        images[2] = findViewById(R.id.image3);
        images[3] = findViewById(R.id.image4);
        images[4] = findViewById(R.id.image5);
        newMessage.setOnKeyListener(this);

        userName.setText(valUserName);
        // The controller is given the view ids for the suggestion list, the caption box and the
        // suggestion row parts, plus the shared member list that getSuggestions fills.
        mentionController = new MentionController(this, R.id.listView, R.id.newMessage, R.id.txtUsername, R.id.txtJobTitle, R.id.imgProfile, R.id.rowView,
                R.layout.row_suggestion, dummymember_list);

        mentionController.getTokenizer().getCommentBody();
        mentionController.getTokenizer().render("");
        actionTrumpet.setOnClickListener(this);

        // The value passed as position is the id of the formatting menu item that was chosen; the
        // handler rebuilds every style span from the current text and then applies the chosen
        // style over the current selection.
        newMessage.setListners(new ItemClickListener() {
            @Override
            public void onItemClickListener(int position) {

                // Mention handling stays off while the text is rebuilt and reset with setText, and
                // is switched back on at the end of the branch for recognised items.
                newMessage.setMentionDisable(true);
                final int mStart;
                final int mEnd;

                // val marks a recognised menu item; style_type 1 is bold, 2 italic, 3
                // strikethrough and 4 underline, and it selects both the span that is left out
                // below and the span added afterwards.
                boolean val = false;
                int style_type = 0;
                switch (position) {
                    case R.id.itemitalic:
                        style_type = 2;
                        val = true;
                        break;
                    case R.id.itembold:
                        style_type = 1;
                        val = true;
                        break;
                    case R.id.itemstrikethrough:
                        style_type = 3;
                        val = true;
                        break;
                    case R.id.itemunderline:
                        isUnderLineClicked = true;
                        val = true;
                        style_type = 4;
                        break;
                }
                if (val) {
                    // The selection end is saved before setText so that the cursor can be put back
                    // to the same place once the rebuilt text is in.
                    int selectionEndPosition = newMessage.getSelectionEnd();
                    String bodyText = newMessage.getText().toString();
                    final StyleSpan[] styleSpans = newMessage.getText().getSpans(0, newMessage.getText().length(), StyleSpan.class);
                    final UnderlineSpan[] underlineSpans = newMessage.getText().getSpans(0, newMessage.getText().length(), UnderlineSpan.class);
                    final StrikethroughSpan[] strikethroughSpans = newMessage.getText().getSpans(0, newMessage.getText().length(), StrikethroughSpan.class);

                    // getSelectionStart returns -1 when the box has no selection or cursor, so it
                    // is clamped to 0 and the style then starts at the beginning of the text.
                    if (newMessage.getSelectionStart() >= 0) {
                        mStart = newMessage.getSelectionStart();
                    } else {
                        mStart = 0;
                    }
                    mEnd = selectionEndPosition;


                    // Rebuild the existing styles, dropping the one that is toggled off on the exact selection
                    SpannableString spannableString = new SpannableString(bodyText);
                    if (underlineSpans.length > 0) {
                        int count = underlineSpans.length;
                        for (int i = 0; i < count; i++) {
                            if (underlineSpans[i] instanceof UnderlineSpan) {
                                int uStart = newMessage.getText().getSpanStart(underlineSpans[i]);
                                int uEnd = newMessage.getText().getSpanEnd(underlineSpans[i]);
                                // An existing underline whose range is exactly the selection is
                                // not copied; the switch below then adds one underline over the
                                // selection, so the selection ends up with exactly one underline
                                // span rather than two. The same rule applies to strikethrough,
                                // bold and italic below.
                                if (!(style_type == 4 && uStart == mStart && mEnd == uEnd)) {
                                    spannableString.setSpan(new UnderlineSpan(), uStart, uEnd,
                                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                }

                            }
                        }
                    }
                    if (strikethroughSpans.length > 0) {
                        int count = strikethroughSpans.length;
                        for (int i = 0; i < count; i++) {
                            if (strikethroughSpans[i] instanceof StrikethroughSpan) {
                                int sStart = newMessage.getText().getSpanStart(strikethroughSpans[i]);
                                int sEnd = newMessage.getText().getSpanEnd(strikethroughSpans[i]);
                                if (!(style_type == 3 && sStart == mStart && mEnd == sEnd)) {
                                    spannableString.setSpan(new StrikethroughSpan(), sStart, sEnd,
                                            Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                }

                            }
                        }
                    }
                    if (styleSpans.length > 0) {
                        int count = styleSpans.length;
                        for (int i = 0; i < count; i++) {

                            if (styleSpans[i] instanceof StyleSpan) {
                                StyleSpan span = (StyleSpan) styleSpans[i];
                                int sStart = newMessage.getText().getSpanStart(span);
                                int sEnd = newMessage.getText().getSpanEnd(span);
                                // Only BOLD and ITALIC StyleSpans are copied; a StyleSpan with any
                                // other style, such as BOLD_ITALIC, is dropped from the rebuilt
                                // text.
                                if (span.getStyle() == Typeface.BOLD) {
                                    if (!(style_type == 1 && sStart == mStart && mEnd == sEnd)) {
                                        spannableString.setSpan(new StyleSpan(Typeface.BOLD), sStart, sEnd,
                                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    }
                                } else if (span.getStyle() == Typeface.ITALIC) {
                                    if (!(style_type == 2 && sStart == mStart && mEnd == sEnd)) {
                                        spannableString.setSpan(new StyleSpan(Typeface.ITALIC), sStart, sEnd,
                                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                                    }
                                }
                            }
                        }
                    }

                    // The chosen style is always added over [mStart, mEnd); for example, with
                    // "hello world" and 0 to 5 selected, bold gives a span over "hello" only.
                    switch (style_type) {

                        case 1: //bold


                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), mStart, mEnd,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                        case 2: //italic


                            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), mStart, mEnd,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                        case 3: //strikethrough


                            spannableString.setSpan(new StrikethroughSpan(), mStart, mEnd,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            break;
                        case 4: //underline

                            spannableString.setSpan(new UnderlineSpan(), mStart, mEnd,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                            break;

                    }

                    // Html.toHtml wraps the text in a paragraph tag with a dir attribute, which
                    // Html.fromHtml would turn back into extra line breaks, so the opening and
                    // closing tags are removed; for the example above the result is roughly
                    // "<b>hello</b> world".
                    String styledTxt = Html.toHtml(spannableString).replaceAll("<p dir=\"ltr\">", "").replaceAll("</p>", "");


                    // setText fires the TextWatcher below, which stores the new caption, built by
                    // spannableString, on the current pager item.
                    newMessage.setText(Html.fromHtml(styledTxt));
                    // This assumes the HTML round trip keeps the text length, so the saved
                    // selection end is still a valid index in the new text.
                    newMessage.setSelection(selectionEndPosition);
                    newMessage.setMentionDisable(false);
                }

            }
        });

        newMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This only shows a warning once the text reaches 300 characters; the watcher
                // itself does not shorten the text.
                if (s.toString().length() >= 300) {
                    ToastUtil.getInstance().showToast(SendAttachmentPreviewActivity.this, getString(R.string.You_reached_the_maximum_300_characters_limit_for_caption));
                }

                // Text that is empty or only whitespace hides the suggestion list and turns
                // mention handling back on.
                if (s.toString().trim().length() == 0) {
                    removeTheMentions();
                    newMessage.setMentionDisable(false);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                try {
                    // Spaces and newlines are removed only to test for visible content; for
                    // example, "  \n" stores an empty caption, while any other text stores the
                    // spannableString result, which is HTML when the text has style spans.
                    String cleanStr = s.toString().replaceAll(" ", "").replaceAll("\n", "");
                    if (cleanStr.length() > 0)
                        imageUris.get(imageViewer.getCurrentItem()).setMessage(spannableString());
                    else
                        imageUris.get(imageViewer.getCurrentItem()).setMessage("");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        // When the user swipes, the caption box is loaded from the newly selected item; the
        // setText inside setNewMessage fires the watcher, which writes the caption back to that
        // same item.
        imageViewer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                setNewMessage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // The first caption is loaded only when there is at least one item, because setNewMessage
        // indexes the list directly.
        setImagePreview();
        if (imageUris.size() > 0)
            setNewMessage(0);
    }

    /**
     * Hides all five slots so setImagePreview can show exactly one slot for each current item; a
     * null slot throws, and the catch then leaves the remaining slots as they were.
     */
    public void resetThumbanails() {
        try {
            for (ImageView imageView : images) {
                imageView.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the thumbnails and pager after the list changes: it resolves each item's file
     * path, loads a thumbnail with Glide, sets add-more visibility and creates or refreshes the
     * pager adapter.
     */
    public void setImagePreview() {

        try {
            resetThumbanails();
            String compressedImagePath = "";
            try {
                for (int i = 0; i < imageUris.size(); i++) {

                    if (i == 0) {
                        imageViewer.setCurrentItem(0);
                    }

                    // A stored path whose file is missing or empty is replaced by one resolved
                    // from the item's URI through FilePathLocator, and the result is written back
                    // so later steps use the resolved path.
                    if(imageUris.get(i).getFilePath() != null && !imageUris.get(i).getFilePath().isEmpty() && !imageUris.get(i).getFilePath().equals("null")) {
                        File file = new File(imageUris.get(i).getFilePath());
                        if (file.exists() && file.length() > 0) {
                            compressedImagePath = file.getAbsolutePath();
                        } else {
                            compressedImagePath = FilePathLocator.getPath(SendAttachmentPreviewActivity.this, Uri.parse(imageUris.get(i).getUri()));
                        }
                        imageUris.get(i).setFilePath(compressedImagePath);
                    }

                    // GIFs are loaded through GlideDrawableImageViewTarget so the thumbnail
                    // animates, with the source bytes cached on disk and a placeholder shown while
                    // loading; other files load straight into the slot.
                    if (FileFormatHelper.getInstance().isGif(compressedImagePath)) {
                        try {
                            GlideDrawableImageViewTarget gifPreview = new GlideDrawableImageViewTarget(images[i]);
                            Glide.with(this).load(compressedImagePath)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .placeholder(ContextCompat.getDrawable(this, R.drawable.ic_attachment_imgs)).crossFade()
                                    .into(gifPreview);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } else {
                        Glide.with(this).load(compressedImagePath)
                                .into(images[i]);
                    }
                    images[i].setVisibility(View.VISIBLE);
                }

                // Add-more is shown unless the list holds exactly five items or the screen was
                // opened for a reply.
                if (imageUris.size() != 5 && !isReply) {
                    actionAddMore.setVisibility(View.VISIBLE);
                } else {
                    actionAddMore.setVisibility(View.GONE);
                }


                // The adapter is created only once; on later calls notifyDataSetChanged, together
                // with getItemPosition returning POSITION_NONE, makes the pager rebuild every
                // page.
                if (adapter == null) {
                    adapter = new ImagePagerAdapter();
                    imageViewer.setAdapter(adapter);
                } else adapter.notifyDataSetChanged();
            } catch (OutOfMemoryError e) {
                onBackPressed();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Kept so onBackPressed and onDestroy can dismiss the forkout confirmation dialog while it is
     * still showing.
     */
    Dialog confirmationDialog = null;

    /**
     * Reads the media list and recipient details from the launching intent; a missing intent or a
     * missing "media_data" list leaves the screen through onBackPressed, and every exception is
     * only logged.
     */
    public void handleIntent() {


        try {
            if (getIntent() != null) {
                ArrayList<ShareMedia> listUris = getIntent().getParcelableArrayListExtra("media_data");
                if (listUris != null) {
                    isReply = getIntent().getBooleanExtra("is_reply", false);
                    imageUris = getIntent().getParcelableArrayListExtra("media_data");
                    is_chat_activity = getIntent().getBooleanExtra("chatactivity", false);
                    sharing_option = getIntent().getBooleanExtra("sharing_option", false);
                    valUserName = getIntent().getStringExtra("user_name");
                    selectedUserId = getIntent().getStringExtra("user_id");
                    entityType = getIntent().getIntExtra("entity_type", 0);
                    is_burnout_active = getIntent().getBooleanExtra("is_burnout_active", false);
                    is_forkout_mark = getIntent().getBooleanExtra("is_forkout_mark", false);
                    isReadReceipt = getIntent().getBooleanExtra("is_read_receipt", false);

                    // Selected contacts are replaced only when the extra is present; otherwise the
                    // empty list from the field declaration stays and is later passed to
                    // ForkoutActivity.
                    if (getIntent().getParcelableArrayListExtra("com_torviro_troopim_action_data") != null)
                        selectedContacts = getIntent().getParcelableArrayListExtra("com_torviro_troopim_action_data");

                    // A missing name, or the text "null", is filled from the local database for
                    // contacts (entityType 1) and groups (entityType 2); if the lookup also fails
                    // the name stays as it was.
                    if (valUserName == null || valUserName.isEmpty() || valUserName.equals("null")) {
                        if (usersTable == null)
                            usersTable = UsersTable.getInstance(this);
                        if (entityType == 1) {
                            Contact mContact = usersTable.getProfile(selectedUserId);
                            if (mContact != null && mContact.getName() != null) {
                                valUserName = mContact.getName();
                            }
                        } else if (entityType == 2) {
                            GroupModel groupModel = usersTable.getGroup(selectedUserId);
                            if (groupModel != null && groupModel.getName() != null) {
                                valUserName = groupModel.getName();
                            }
                        }
                    }
                    // The extras are wiped from the intent once they have been read, so any later
                    // handleIntent call on this same intent finds no "media_data" and leaves the
                    // screen through onBackPressed.
                    if (getIntent().getExtras() != null) {
                        Bundle bundle = getIntent().getExtras();
                        bundle.clear();
                        getIntent().replaceExtras(bundle);
                    }

                } else  onBackPressed();
            } else  onBackPressed();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Routes every button on the screen; add, delete, forkout and send are debounced with the
     * shared mLastClickTime.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
            case R.id.actionAddMore:
                // Debounce: with an accepted tap at 10000 ms, a tap at 10400 ms gives 400, which
                // is under 1000, so it is ignored.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                if (Helper.getInstance().checkStoragePermissions(SendAttachmentPreviewActivity.this))
                    addNewImage();
                else
                    requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                break;
            case R.id.actionDelete:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // Deletes the item on the current page; once the list is empty the screen is left,
                // otherwise thumbnails and pager are rebuilt for the remaining items.
                if (imageUris.size() > 0) {
                    imageUris.remove(imageViewer.getCurrentItem());
                    adapter.notifyDataSetChanged();
                }
                if (imageUris.size() == 0) onBackPressed();
                else setImagePreview();
                break;
            case R.id.actionForkout:
                try {

                        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                            return;
                        }
                        mLastClickTime = SystemClock.elapsedRealtime();
                        // With read receipts on, the user must confirm first, and the Yes button
                        // starts moveToForkout directly without calling validateFiles; without
                        // read receipts the files are validated first.
                        if(isReadReceipt) {
                            showConfirmationDialog(is_forkout_mark);
                        } else {
                            // validateFiles compresses every image, so it runs on a worker thread
                            // to keep the main thread free.
                            Thread thread = new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    if (validateFiles())
                                        new Thread(moveToForkout).start();
                                    else {
                                        ToastUtil.getInstance().showToast(SendAttachmentPreviewActivity.this, getString(R.string.Fail_to_Upload_files));
                                    }
                                }
                            });
                            thread.start();
                        }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case R.id.actionTrumpet:
                // The trumpet state changes only while the feature is enabled; in a burnout chat
                // it is forced off, and otherwise the new state is sent to the conversation
                // handler as message 80 carrying the boolean.
                if (AppSocket.isTrumpetEnabled) {
                    if (!ChatActivity.is_burnout_active) {
                        if (isTrumpetClicked) {
                            isTrumpetClicked = false;
                        } else {

                            isTrumpetClicked = true;
                        }
                        if(HandlerHolder.conversationHandler != null) {
                            HandlerHolder.conversationHandler.obtainMessage(80, isTrumpetClicked).sendToTarget();
                        }
                    } else {
                        isTrumpetClicked = false;
                    }
                    actionTrumpet.setImageResource(isTrumpetClicked ? R.drawable.ic_pick_trumpet_heighlight : R.drawable.ic_pick_trumpet_dehilight);
                }
                break;
            case R.id.sendMessage:
                try {
                    // The connection check runs before the debounce, so a refused trumpet send
                    // does not update mLastClickTime; when the socket object is null the check is
                    // skipped.
                    if (AppSocket.mSocket != null && !AppSocket.mSocket.connected() && isTrumpetClicked) {
                        showToast(getString(R.string.You_cannot_send_trumpet_messge_without_connection));
                        return;
                    }
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // After validation succeeds a progress indicator opens, and
                            // movetoStart moves back to the main thread to return the list;
                            // moveToChat closes the progress indicator again.
                            if (validateFiles()) {
                                Helper.getInstance().openProgressWithoutText(SendAttachmentPreviewActivity.this);
                                new Thread(movetoStart).start();
                            }
                            else
                                ToastUtil.getInstance().showToast(SendAttachmentPreviewActivity.this, getString(R.string.Fail_to_Upload_files));
                        }
                    });
                    thread.start();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;

            // Each thumbnail slot moves the pager to the matching index.
            case R.id.image1:
                setImage(0);
                break;
            case R.id.image2:
                setImage(1);
                break;
            case R.id.image3:
                setImage(2);
                break;
            case R.id.image4:
                setImage(3);
                break;
            case R.id.image5:
                setImage(4);
                break;
        }
    }

    /**
     * Posts the toast to the UI thread so that worker threads can call this method.
     */
    private void showToast(final String networkError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(SendAttachmentPreviewActivity.this, networkError);
            }
        });
    }

    /**
     * Opens ForkoutActivity with the validated media list, receiver, entity type, forkout mark and
     * selected contacts; onActivityResult handles its answer under FORK_ATTACHMENTS.
     */
    Runnable moveToForkout = new Runnable() {
        @Override
        public void run() {
            try {
                Intent intent = new Intent(SendAttachmentPreviewActivity.this, ForkoutActivity.class);
                intent.putExtra("receiver_id", selectedUserId);
                intent.putParcelableArrayListExtra("media_data", imageUris);
                intent.putExtra("message_type", 1);
                intent.putExtra("entity_type", entityType);
                intent.putExtra("is_forkout_mark", is_forkout_mark);
                intent.putParcelableArrayListExtra("com_torviro_troopim_action_data", selectedContacts);
                startActivityForResult(intent, Values.MyActionsRequestCode.FORK_ATTACHMENTS);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * Runs on a worker thread and only posts moveToChat to the main looper, because moveToChat
     * calls setResult, finish and setText, which belong on the main thread.
     */
    Runnable movetoStart = new Runnable() {
        @Override
        public void run() {
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    public void run() {
                        moveToChat();
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };
    /**
     * The dialog cannot be cancelled from outside, so only Yes or Cancel closes it; Yes first
     * sends message 30 to the conversation handler when one is registered, then opens forkout.
     */
    private void showConfirmationDialog(boolean is_forkout_active) {
        String title = is_forkout_active ? "Do you want to discard forkout? " : getString(R.string.Do_you_want_to_discard_read_receipt);
        // The dialog style follows Theme.PRESENT_THEME, not the theme preference read in onCreate.
        int alertDialogTheme = Theme.PRESENT_THEME == Theme.DARK_THEME ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this,
                alertDialogTheme);
        alertDialog.setMessage(title);
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if(HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(30).sendToTarget();
                }
                new Thread(moveToForkout).start();
            }
        });
        alertDialog.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        confirmationDialog = alertDialog.show();
    }

    /**
     * Always tells a registered dummy viewer handler to handle message 1, then, if a full-screen
     * conference, call preview or active call is showing, sends message 101 to that handler
     * instead of closing; only the last branch actually leaves this screen.
     */
    @Override
    public void onBackPressed() {
        try {
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            } else {
                // handleIntent, delete and moveToChat also leave through this method, so while one
                // of the full-screen call states above holds, those paths forward the message and
                // this screen stays open.
                if (confirmationDialog != null && confirmationDialog.isShowing()) {
                    confirmationDialog.dismiss();
                }
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Deletes the file at each item's path; a null path makes the File constructor throw, and the
     * catch then skips the items after it.
     */
    public void removeTempFiles() {
        try {
            if (imageUris != null && imageUris.size() > 0) {
                for (ShareMedia uri : imageUris) {
                    File fileDelete = new File(uri.getFilePath());
                    if (fileDelete.exists()) {
                        fileDelete.delete();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Counts passes of validateFiles so that an exception leads to one retry; it is reset to 0
     * whenever the method returns.
     */
    int count = 0;

    /**
     * For each item whose URI passes FileFormatHelper's size check, this compresses the image and
     * writes the new path back to the item; items that fail the size check are left unchanged and
     * do not make the result false.
     */
    public boolean validateFiles() {
        count++;
        try {
            String compressedImagePath;
            for (int i = 0; i < imageUris.size(); i++) {
                if (FileFormatHelper.getInstance().isValidFileSize(imageUris.get(i).getUri())) {
                    compressedImagePath = "";
                    // With no usable stored path, the image is compressed from its URI; if that
                    // produces no file, the real path is found through FilePathLocator, or else
                    // through MediaStore, and any non-GIF file found there is compressed again.
                    if (imageUris.get(i).getFilePath() == null || imageUris.get(i).getFilePath().trim().isEmpty() || imageUris.get(i).getFilePath().trim().equals("null")) {
                        compressedImagePath = FileFormatHelper.getInstance().compressImage(SendAttachmentPreviewActivity.this, imageUris.get(i).getUri(), valUserName);
                        File file = new File(compressedImagePath);
                        if (file.exists() && file.length() > 0) {
                            compressedImagePath = file.getAbsolutePath();
                        } else {
                            compressedImagePath = FilePathLocator.getPath(getApplicationContext(), Uri.parse(imageUris.get(i).getUri()));
                            if (compressedImagePath != null && !compressedImagePath.trim().isEmpty() && !compressedImagePath.trim().equals("null")) {
                                File file1 = new File(compressedImagePath);
                                if (file1.exists()) {
                                    if (file1.exists()) {
                                        // GIFs are detected by ".gif" anywhere in the lowercased
                                        // path and are kept uncompressed, so the animation
                                        // survives.
                                        if (!compressedImagePath.toLowerCase().contains(".gif"))
                                            compressedImagePath = FileFormatHelper.getInstance().compressImage(SendAttachmentPreviewActivity.this, String.valueOf(Uri.fromFile(file1)), valUserName);
                                    }
                                }
                            } else {
                                compressedImagePath = getRealPathFromURI(Uri.parse(imageUris.get(i).getUri()));
                                if (compressedImagePath != null && !compressedImagePath.trim().isEmpty() && !compressedImagePath.trim().equals("null")) {
                                    File file1 = new File(compressedImagePath);
                                    if (file1.exists()) {
                                        if (file1.exists()) {
                                            if (!compressedImagePath.toLowerCase().contains(".gif"))
                                                compressedImagePath = FileFormatHelper.getInstance().compressImage(SendAttachmentPreviewActivity.this, String.valueOf(Uri.fromFile(file1)), valUserName);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        // With a stored path, the file is compressed only if it exists and is not
                        // empty; a missing or empty file leaves compressedImagePath as "", and
                        // that empty string is written back as the item's path.
                        File file = new File(imageUris.get(i).getFilePath());
                        if (file.exists() && file.length() > 0) {
                            compressedImagePath = file.getAbsolutePath();
                            if (!compressedImagePath.toLowerCase().contains(".gif")) {
                                try {
                                    compressedImagePath = FileFormatHelper.getInstance().compressImage(SendAttachmentPreviewActivity.this, String.valueOf(Uri.fromFile(file)), valUserName);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                    imageUris.get(i).setFilePath(compressedImagePath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Retry once before giving up
            if (count == 2) {
                count = 0;
                return false;
            } else return validateFiles();
        }
        count = 0;
        return true;
    }

    /**
     * Looks up the file system path of a content URI in the MediaStore DATA column; a null cursor,
     * an empty result or a missing column throws, and the catch then returns the URI's own path
     * part.
     */
    public String getRealPathFromURI(Uri contentUri) {
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            @SuppressWarnings("deprecation")
            Cursor cursor = managedQuery(contentUri,
                    proj, // Which columns to return
                    null,       // WHERE clause; which rows to return (all rows)
                    null,       // WHERE clause selection arguments (none)
                    null); // Order-by clause
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return contentUri.getPath();
        }
    }

    /**
     * Moves the pager to the given page; an out-of-range position is handled by ViewPager, and any
     * exception is only logged.
     */
    public void setImage(int position) {
        try {
            imageViewer.setCurrentItem(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads an item's stored caption after passing it through Helper.replaceGroup and parsing it
     * as HTML, then puts the cursor at the end; the position must be a valid index into imageUris,
     * because an invalid one throws here.
     */
    public void setNewMessage(int position) {

        if (imageUris.get(position).getMessage() != null) {
            String value = Helper.getInstance().replaceGroup(imageUris.get(position).getMessage());
            newMessage.setText(Html.fromHtml(value));
            newMessage.setSelection(newMessage.getText().length());
        } else
            newMessage.setText("");
    }

    /**
     * Returns the media list and user id to the caller with forkout set to false and finishes; an
     * empty list leaves through onBackPressed, and the progress indicator opened by the send path
     * is closed in every case.
     */
    public void moveToChat() {

        try {
            if (imageUris.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("user_id", selectedUserId);
                intent.putParcelableArrayListExtra("media_data", imageUris);
                intent.putExtra("forkout", false);
                setResult(RESULT_OK, intent);
                finish();
                newMessage.setText("");
            } else {
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Helper.getInstance().closeProgressWithoutText(this);
    }

    /**
     * On key release, this consumes the event and warns when the caption is exactly 300 characters
     * long; the key press has already returned false, so the edit itself goes through and only the
     * release is stopped.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        try {
            if (v.getId() == R.id.newMessage) {
                if ((event.getAction() == KeyEvent.ACTION_UP)) {
                    if ((newMessage.getText().toString().length() == 300)) {
                        ToastUtil.getInstance().showToast(this, getString(R.string.You_reached_the_maximum_300_characters_limit_for_caption));
                        return true;
                    }
                } else if ((event.getAction() == KeyEvent.ACTION_DOWN)) {
                    return false;
                }
            } else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Called by MentionController with the current query; suggestions need the global mentions
     * flag and a query longer than 3 characters, and in every other case the list is hidden.
     */
    @Override
    public void getSuggestions(CharSequence query, final MentionSuggestionsCallback callback) {
        if (AppSocket.mentions_enabled) {
            enableMentions();
            if (query.toString().length() > 3) {
                if (dummymember_list.size() > 0)
                    dummymember_list.clear();

                // The shared list is refilled from AppSocket.allContcts on each call, so the
                // controller always filters against the current contact set.
                dummymember_list.addAll(AppSocket.allContcts);
                final int endWord = newMessage.getSelectionEnd();
                final int startWord = getTheStartIndex(newMessage.getText().toString(), endWord);
                // For "hi @alex" with the cursor at 8, getTheStartIndex returns 3, so the
                // substring is taken from 2 to 8, giving " @alex"; it contains "@" but not "@ ",
                // so matching goes ahead.
                String queryText = newMessage.getText().toString().substring(startWord > 1 ? startWord - 1 : startWord, endWord);
                final List<Contact> suggestions = new ArrayList<>();
                if (queryText.contains("@") && !queryText.contains("@ ") && (startWord == 0 || queryText.contains(" ") || queryText.contains("@") || (queryText.length() > 3 && queryText.contains("\n")))) {
                    queryText = queryText.replaceAll("@", "");
                    queryText = queryText.replaceAll("\n", "");
                    // After the "@" and newlines are removed the term must be at least 3
                    // characters; " alex" is trimmed to "alex" and compared, lowercased, with each
                    // contact name through Helper.stringMatchWithFirstWordofString.
                    if (queryText != null && !queryText.trim().isEmpty() && queryText.length() >= 3) {
                        for (int i = 0; i < dummymember_list.size(); i++) {
                            if (Helper.getInstance().stringMatchWithFirstWordofString(queryText.trim().toLowerCase(), dummymember_list.get(i).getName().toLowerCase())) {
                                suggestions.add(dummymember_list.get(i));
                            }
                        }

                    }
                    callback.onReceived(suggestions);
                }
                // No match, or text that does not pass the checks above, hides the list; the
                // callback is still called with an empty list when the checks pass but nothing
                // matches.
                if (suggestions.size() == 0) {
                    removeTheMentions();
                }
            } else
                removeTheMentions();
        } else
            removeTheMentions();
    }

    private int getTheStartIndex(String streamText, int startWord) {
        String streamStr = streamText.substring(0, startWord);
        char[] stramArr = streamStr.toCharArray();
        if (stramArr.length > 0) {

            for (int i = stramArr.length - 1; i >= 0; i--) {
                String stringNew = String.valueOf(stramArr[i]);
                System.out.print(stramArr[i]);
                if (stringNew.equals("@")) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Both delegate methods hand MentionController this activity, which it uses for Activity and
     * Context needs.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }

    /**
     * The visibility test runs on the calling thread, but the change is posted to the UI thread so
     * getSuggestions can call this from any thread.
     */
    public void enableMentions() {
        if (listView != null && listView.getVisibility() != View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.VISIBLE);
                }
            });
        }
    }


    /**
     * Hides the suggestion list on the UI thread, and only when it is currently visible.
     */
    public void removeTheMentions() {

        if (listView != null && listView.getVisibility() == View.VISIBLE) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    listView.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Opens the device gallery picker with request code 1; the current item count goes along as
     * selectedFilesSize, and the result is handled in onActivityResult.
     */
    public void addNewImage() {
        try {
            Intent i = new Intent(SendAttachmentPreviewActivity.this, DevicePhotoGalleryActivity.class);
            i.putExtra("requestType", 1);
            i.putExtra("filePicType", 2);
            i.putExtra("pic_avatar", false);
            i.putExtra("chatactivity", false);
            i.putExtra("selectedFilesSize", imageUris != null ? imageUris.size() : 0);
            startActivityForResult(i, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only RESULT_OK results are handled; a cancelled picker or forkout screen changes nothing
     * here.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1: {
                    try {
                        // Each picked path is compressed first, and the compressed file's name and
                        // size are then compared with those of every existing item to find
                        // duplicates.
                        if (data.getStringArrayListExtra("media_data").size() > 0) {
                            for (int i = 0; i < data.getStringArrayListExtra("media_data").size(); i++) {
                                if (data.getStringArrayListExtra("media_data").get(i) != null) {
                                    String path = FileFormatHelper.getInstance().compressImage(SendAttachmentPreviewActivity.this, String.valueOf(Uri.fromFile(new File(data.getStringArrayListExtra("media_data").get(i)))), valUserName);
                                    boolean isExisted = false;
                                    for (int j = 0; j < imageUris.size(); j++) {
                                        if (imageUris.get(j).getFilePath() != null) {
                                            String fileName = FileFormatHelper.getInstance().getFileNameWithExt(imageUris.get(j).getFilePath());

                                            if (fileName.trim().toLowerCase().equals(FileFormatHelper.getInstance().getFileNameWithExt(path).trim().toLowerCase())) {
                                                String outFileSize = FileFormatHelper.getInstance().getFileSize(imageUris.get(j).getFilePath());
                                                String fileSize = FileFormatHelper.getInstance().getFileSize(path);
                                                if (outFileSize.equals(fileSize)) {
                                                    // A duplicate in a single-file pick shows a toast
                                                    // and returns before setImagePreview, leaving the
                                                    // list unchanged; in a multi-file pick the duplicate
                                                    // is skipped silently and the others are added.
                                                    if (data.getStringArrayListExtra("media_data").size() == 1) {
                                                        ToastUtil.getInstance().showToast(SendAttachmentPreviewActivity.this, getString(R.string.File_already_existed));
                                                        return;
                                                    }
                                                    isExisted = true;
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                    if (!isExisted) {
                                        // New items get a file URI built from the picked path,
                                        // message type 1, the compressed path, and two bitmaps
                                        // sampled to the device screen size.
                                        ShareMedia mediaRow = new ShareMedia();
                                        mediaRow.setUri(String.valueOf(Uri.fromFile(new File(data.getStringArrayListExtra("media_data").get(i)))));
                                        mediaRow.setMessageType(1);
                                        mediaRow.setFilePath(path);
                                        mediaRow.setBitmap(Bitmaputils.getSampledBitmap(path, AppSocket.deviceWidth, AppSocket.deviceHeight));
                                        mediaRow.setOrigialBitmap(Bitmaputils.getSampledBitmap(path, AppSocket.deviceWidth, AppSocket.deviceHeight));
                                        imageUris.add(mediaRow);
                                    }
                                }
                            }
                            setImagePreview();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
                // A normal result from ForkoutActivity is passed straight back to this screen's
                // caller with forkout set to true, and the screen finishes; a back press there
                // only clears isForkout and keeps this screen open.
                case Values.MyActionsRequestCode.FORK_ATTACHMENTS: {
                    boolean back_pressed = data.getBooleanExtra("isBackPressed", false);
                    if (!back_pressed) {
                        try {
                            int message_type = data.getIntExtra("message_type", 0);
                            ArrayList<ShareMedia> shareMedias = data.getParcelableArrayListExtra("media_data");
                            ArrayList<Contact> responses = data.getParcelableArrayListExtra("com_torviro_troopim_action_data");
                            boolean is_forkout_mark = data.getBooleanExtra("is_forkout_mark", false);
                            Intent intent = new Intent();
                            intent.putExtra("message_type", message_type);
                            intent.putExtra("is_forkout_mark", is_forkout_mark);
                            intent.putParcelableArrayListExtra("com_torviro_troopim_action_data", responses);
                            intent.putParcelableArrayListExtra("media_data", shareMedias);
                            intent.putExtra("forkout", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else isForkout = false;
                }
                break;
            }

        }
    }

    /**
     * Builds the stored caption from the caption box: when the text has any style spans the result
     * is HTML, otherwise it is the plain text; the underline flag is always reset before
     * returning.
     */
    public String spannableString() {
        String body;
        String bodyText = newMessage.getText().toString();
        boolean isUpdated = false;
        StyleSpan[] styleSpans = newMessage.getText().getSpans(0, newMessage.getText().length(), StyleSpan.class);
        UnderlineSpan[] underlineSpans = newMessage.getText().getSpans(0, newMessage.getText().length(), UnderlineSpan.class);
        StrikethroughSpan[] strikethroughSpans = newMessage.getText().getSpans(0, newMessage.getText().length(), StrikethroughSpan.class);

        // Styles on text that is a valid URL are not carried over
        SpannableString spannableString = new SpannableString(bodyText);
        // Underlines are carried only while isUnderLineClicked is set; a span whose range matches
        // the one just before it is skipped, so a repeated underline on the same range appears
        // once.
        if (isUnderLineClicked) {
            if (underlineSpans.length > 0) {
                isUpdated = true;
                int oldStart = -1;
                int oldEnd = -1;

                for (int i = 0; i < underlineSpans.length; i++) {
                    if (underlineSpans[i] instanceof UnderlineSpan) {
                        int uStart = newMessage.getText().getSpanStart(underlineSpans[i]);
                        int uEnd = newMessage.getText().getSpanEnd(underlineSpans[i]);
                        if (!(oldStart == uStart && oldEnd == uEnd)) {
                            String withUnderline = newMessage.getText().toString().substring(uStart, uEnd);
                            if (!Helper.getInstance().isValidUrl(withUnderline))
                                spannableString.setSpan(new UnderlineSpan(), uStart, uEnd,
                                        Spanned.SPAN_INCLUSIVE_INCLUSIVE);

                            oldStart = uStart;
                            oldEnd = uEnd;
                        }

                    }
                }
            }
        }
        // Strikethrough, bold and italic spans are always carried, except where the styled text is
        // a valid URL; only BOLD and ITALIC StyleSpans are copied.
        if (strikethroughSpans.length > 0) {
            isUpdated = true;
            for (int i = 0; i < strikethroughSpans.length; i++) {
                if (strikethroughSpans[i] instanceof StrikethroughSpan) {
                    int sStart = newMessage.getText().getSpanStart(strikethroughSpans[i]);
                    int sEnd = newMessage.getText().getSpanEnd(strikethroughSpans[i]);
                    String withStrikethrough = newMessage.getText().toString().substring(sStart, sEnd);
                    if (!Helper.getInstance().isValidUrl(withStrikethrough))
                        spannableString.setSpan(new StrikethroughSpan(), sStart, sEnd,
                                Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                }
            }
        }
        if (styleSpans.length > 0) {
            isUpdated = true;
            for (int i = 0; i < styleSpans.length; i++) {

                if (styleSpans[i] instanceof StyleSpan) {
                    StyleSpan span = (StyleSpan) styleSpans[i];
                    int sStart = newMessage.getText().getSpanStart(span);
                    int sEnd = newMessage.getText().getSpanEnd(span);
                    String withoutstyle = newMessage.getText().toString().substring(sStart, sEnd);
                    if (!Helper.getInstance().isValidUrl(withoutstyle)) {
                        if (span.getStyle() == Typeface.BOLD) {
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD), sStart, sEnd,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        } else if (span.getStyle() == Typeface.ITALIC) {
                            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), sStart, sEnd,
                                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
            }
        }

        // isUpdated is true whenever any span array is non-empty, even if every span was skipped
        // as a URL, so such text still goes through the HTML path.
        if (isUpdated) {
            // On API 24 and up, consecutive lines become separate paragraphs in the HTML; the
            // result then passes through Helper.convertHtmlTags and removeBoldForMentions. For
            // example, "hi there" with bold on "hi" comes out roughly as a paragraph holding
            // "<b>hi</b> there" before those helpers run.
            body = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) ? Html.toHtml(spannableString, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE) : Html.toHtml(spannableString);
            body = Helper.getInstance().convertHtmlTags(body);
            body = Helper.getInstance().removeBoldForMentions(body);
        } else
            body = bodyText;
        isUnderLineClicked = false;

        return body;
    }

    /**
     * One page per item in imageUris; returning POSITION_NONE makes every notifyDataSetChanged
     * rebuild all pages, so deletions and additions show at once.
     */
    public class ImagePagerAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return imageUris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            try {
                view = LayoutInflater.from(SendAttachmentPreviewActivity.this).inflate(R.layout.layout_image_viewer_preview, null);
                ImageView imageViewer = view.findViewById(R.id.imageViewer);
                int fileType = 0;
                // A usable stored path is classified by FileFormatHelper.getFileIconPath, while a
                // missing path is treated as fileType 1; fileType 1 takes the resolved-path branch
                // with GIF handling, and every other value loads the stored path or the URI
                // directly.
                if (imageUris.get(position).getFilePath() != null && !imageUris.get(position).getFilePath().isEmpty() && !imageUris.get(position).getFilePath().equals("null"))
                    fileType = FileFormatHelper.getInstance().getFileIconPath(imageUris.get(position).getFilePath());
                else
                    fileType = 1;
                if (fileType == 1) {
                    String compressedImagePath = "";
                    if (imageUris.get(position).getFilePath() != null && !imageUris.get(position).getFilePath().isEmpty() && !imageUris.get(position).getFilePath().equals("null")) {
                        File file = new File(imageUris.get(position).getFilePath());
                        if (file.exists() && file.length() > 0) {
                            compressedImagePath = file.getAbsolutePath();
                        } else {
                            compressedImagePath = FilePathLocator.getPath(SendAttachmentPreviewActivity.this, Uri.parse(imageUris.get(position).getUri()));
                        }
                    }
                    // The GIF test uses the stored path, while Glide loads the resolved path,
                    // which is an empty string when the stored path was missing.
                    if (FileFormatHelper.getInstance().isGif(imageUris.get(position).getFilePath())) {
                        try {
                            GlideDrawableImageViewTarget gifPreview = new GlideDrawableImageViewTarget(imageViewer);
                            Glide.with(SendAttachmentPreviewActivity.this).load(compressedImagePath)
                                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                    .placeholder(ContextCompat.getDrawable(SendAttachmentPreviewActivity.this, R.drawable.ic_attachment_imgs)).crossFade()
                                    .into(gifPreview);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                        }
                    } else {
                        // Without a resolved path the page loads the item's URI instead, with
                        // Glide caching on disk.
                        if (compressedImagePath != null && !compressedImagePath.isEmpty() && !imageUris.get(position).getFilePath().equals("null"))
                            Glide.with(SendAttachmentPreviewActivity.this).load(compressedImagePath).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageViewer);
                        else
                            Glide.with(SendAttachmentPreviewActivity.this).load(imageUris.get(position).getUri()).diskCacheStrategy(DiskCacheStrategy.ALL).into(imageViewer);
                    }
                } else {
                    if (imageUris.get(position).getFilePath() != null && !imageUris.get(position).getFilePath().isEmpty() && !imageUris.get(position).getFilePath().equals("null")) {
                        Glide.with(SendAttachmentPreviewActivity.this).load(imageUris.get(position).getFilePath()).into(imageViewer);
                    } else {
                        Glide.with(SendAttachmentPreviewActivity.this).load(imageUris.get(position).getUri()).into(imageViewer);
                    }
                }

                // The page is added to the container and returned as its own key object, which is
                // why isViewFromObject compares by identity.
                container.addView(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return view;
        }
    }
}
