/*
 * Shows the attachments picked for a chat in a pager and lets the user caption each one with
 * styled text and mentions, edit the current image with pen, crop, effect or text editors, and add
 * or delete items. The list is then handed back to the caller or passed on to the forkout screen.
 * onCreate applies the stored theme and runs handleIntent before initViews. handleIntent may
 * compress each image and drop any over the upload limit, so initViews always wires the pager,
 * thumbnail strip and caption box to the prepared list. The shared list imageUris backs both
 * adapters and holds each item's caption plus its current and original bitmap. Send and forkout
 * first run validateFiles on a background thread to settle a file path for every item, then return
 * the list with setResult or start ForkoutActivity.
 */
package com.torviro.troopim.activity.gallery;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.media.ExifInterface;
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
import android.text.Spannable;
import android.text.SpannableString;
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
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
import com.torviro.troopim.activity.gallery.adapter.ImageViewAdapter;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.imageEditing.fragments.BaseEditFragment;
import com.torviro.troopim.imageEditing.fragments.CropFragment;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ImageViewTouch;
import com.torviro.troopim.imageEditing.fragments.CustomViews.ImageViewTouchBase;
import com.torviro.troopim.imageEditing.fragments.EffectFragment;
import com.torviro.troopim.imageEditing.fragments.PenFragment;
import com.torviro.troopim.imageEditing.fragments.TextEditorFragment;
import com.torviro.troopim.imageEditing.fragments.TextFragment;
import com.torviro.troopim.imageEditing.fragments.Utilitys.Bitmaputils;
import com.torviro.troopim.listner.ItemClickListener;
import com.torviro.troopim.model.ShareMedia;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class AttachmentPreviewActivity extends AppBaseCompactActivity implements View.OnKeyListener, MentionDelegate, View.OnClickListener {

    /**
     * Workspace ids copied from the launching intent and forwarded unchanged to ForkoutActivity.
     */
    String WORKSPACEID;
    String WORKSPACE_USERID;
    RecyclerView recyclerviewImages;
    ViewPager imageViewer;
    ImageButton actionForkout, actionAddMore, actionBack, actionDelete, actionReset;
    TextView userName;
    MyEditText newMessage;
    ImageView sendMessage;
    /**
     * valUserName is shown in the header and also passed to compressImage and createImageFile.
     * selectedUserId is used for the profile or group lookup and returned as "user_id".
     */
    String valUserName, selectedUserId;
    SharedPreferences sharedPreferences;
    /**
     * Fetched lazily in handleIntent, only when the intent carries no usable user name.
     */
    UsersTable usersTable;
    ListView listView;
    ImageView actionTrumpet;
    LinearLayout llEditView;
    RelativeLayout rlEditOptions, rlEditPen, rlEditCrop, rlEditMagic, rlEditText;
    CropFragment cropFragment;
    EffectFragment effectFragment;
    PenFragment penFragment;
    TextFragment textFragment;
    TextEditorFragment textEditorFragment;
    /**
     * Thumbnail strip adapter over the same imageUris list as the pager. Created only when the
     * list is non-empty, so callers check it for null.
     */
    ImageViewAdapter imageViewAdapter;
    /**
     * Built in initViews over dummymember_list, which getSuggestions refills on each query.
     */
    MentionController mentionController;
    /**
     * Set when underline is picked from the format menu. spannableString copies underline spans
     * only while it is true and clears it on every return.
     */
    boolean isUnderLineClicked = false;
    boolean isReply;
    /**
     * Read from the intent. Burnout hides forkout and trumpet, isReadReceipt makes forkout ask for
     * confirmation first, and is_forkout_mark is forwarded to the forkout screen.
     */
    boolean is_burnout_active = false, is_forkout_mark = false, isReadReceipt = false;
    boolean sharing_option = false;
    /**
     * Seeded from ChatActivity's static flag, toggled by the trumpet button or cleared by
     * uiHandler, and returned to the caller as "isTrumpet".
     */
    boolean isTrumpetClicked = false;
    /**
     * 1 makes handleIntent look the name up as a contact profile and 2 as a group. The value is
     * also forwarded to forkout.
     */
    int entityType;
    /**
     * The page view and bitmap under edit. openFragments sets them before opening an editor, and
     * changeMainBitmap replaces the bitmap and redraws the view.
     */
    ImageViewTouch mainImage;
    Bitmap mainBitmap;
    boolean isForkout = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme runs before setContentView so the layout is inflated with the chosen style. A
        // stored "theme" of 1 picks dark; anything else, including a missing key (default 0),
        // picks light.
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.attachment_preview_layout);

        if (sharedPreferences.getInt("theme", 0) == 1) {
            // Makes the app-wide default night mode follow the same stored preference as the
            // activity theme.
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        // Copied before initViews, which paints the trumpet icon from this flag.
        isTrumpetClicked = ChatActivity.isTrumpetClicked;
        // Must precede initViews: that method reads file_type, valUserName, isReply,
        // is_burnout_active and imageUris, which handleIntent fills.
        handleIntent();
        initViews();
        // On API 23 and up, storage permission is requested when missing. Nothing here waits for
        // the answer.
        if (!Helper.getInstance().checkStoragePermissions(this) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
        }
        // Publishes uiHandler so other components can post message 0 or 1 here. onDestroy clears
        // the slot again.
        HandlerHolder.attachmentPreview = uiHandler;
        // Only when opened with the "chatactivity" extra set is the socket's opened-activity
        // marker set to 4.
        if (is_chat_activity){
            AppSocket.SOCKET_OPENED_ACTIVITY = 4;
        }
    }

    private void initViews() {
        actionBack = (ImageButton) findViewById(R.id.actionBack);
        userName = (TextView) findViewById(R.id.userName);
        newMessage = (MyEditText) findViewById(R.id.newMessage);
        actionReset = (ImageButton) findViewById(R.id.actionReset);
        actionForkout = (ImageButton) findViewById(R.id.actionForkout);
        actionAddMore = (ImageButton) findViewById(R.id.actionAddMore);
        actionDelete = (ImageButton) findViewById(R.id.actionDelete);
        imageViewer = (ViewPager) findViewById(R.id.imageViewer);
        listView = (ListView) findViewById(R.id.listView);
        actionTrumpet = findViewById(R.id.actionTrumpet);
        recyclerviewImages = findViewById(R.id.recyclerviewImages);
        sendMessage = (ImageView) findViewById(R.id.sendMessage);
        llEditView = findViewById(R.id.llEditView);
        rlEditOptions = findViewById(R.id.rlEditOptions);
        rlEditPen = findViewById(R.id.rlEditPen);
        rlEditCrop = findViewById(R.id.rlEditCrop);
        rlEditMagic = findViewById(R.id.rlEditMagic);
        rlEditText = findViewById(R.id.rlEditText);
        actionTrumpet.setOnClickListener(this);
        // Format menu callback. It maps the picked menu id to 1 bold, 2 italic, 3 strikethrough or
        // 4 underline, then rebuilds the caption's spans around the current selection. Mention
        // handling is switched off for the rebuild and back on after setText.
        newMessage.setListners(new ItemClickListener() {
            @Override
            public void onItemClickListener(int postion) {
                int selectedItem = 0;
                newMessage.setMentionDisable(true);
                switch (postion) {
                    case R.id.itembold:
                        selectedItem = 1;
                        break;
                    case R.id.itemitalic:
                        selectedItem = 2;
                        break;
                    case R.id.itemstrikethrough:
                        selectedItem = 3;
                        break;
                    case R.id.itemunderline:
                        isUnderLineClicked = true;
                        selectedItem = 4;
                        break;
                }
                // Any other menu id leaves selectedItem at 0, and the caption is left untouched.
                if (selectedItem != 0) {
                    int endValue = newMessage.getSelectionEnd();
                    String wholetext = newMessage.getText().toString();
                    StyleSpan[] spans = newMessage.getText().getSpans(0, newMessage.getText().length(), StyleSpan.class);
                    UnderlineSpan[] spansUnderline = newMessage.getText().getSpans(0, newMessage.getText().length(), UnderlineSpan.class);
                    StrikethroughSpan[] spansStrike = newMessage.getText().getSpans(0, newMessage.getText().length(), StrikethroughSpan.class);
                    int startValue;
                    // A negative selection start, meaning no selection, falls back to 0.
                    if (newMessage.getSelectionStart() >= 0) {
                        startValue = newMessage.getSelectionStart();
                    } else {
                        startValue = 0;
                    }
                    // The rebuild starts from plain text. Every existing underline, strikethrough,
                    // bold and italic span is copied with its old range, except one of the chosen
                    // kind whose range exactly equals the selection. The selection then gets a
                    // fresh span of the chosen kind, so an exact match ends with one span rather
                    // than two.
                    SpannableString spannableString = new SpannableString(wholetext);
                    if (spansUnderline.length > 0) {
                        int index = spansUnderline.length;
                        for (int i = 0; i < index; i++) { // iterate over existing spans
                            if (spansUnderline[i] instanceof UnderlineSpan) {
                                int tempStart = newMessage.getText().getSpanStart(spansUnderline[i]);
                                int tempEnd = newMessage.getText().getSpanEnd(spansUnderline[i]);
                                if (selectedItem == 4 && tempStart == startValue && endValue == tempEnd) {
                                    //remove span
                                } else {
                                    spannableString.setSpan(new UnderlineSpan(),
                                            tempStart, tempEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                }
                            }
                        }
                    }
                    if (spansStrike.length > 0) {
                        for (int i = 0; i < spansStrike.length; i++) { // iterate over existing spans
                            if (spansStrike[i] instanceof StrikethroughSpan) {
                                int tempStart = newMessage.getText().getSpanStart(spansStrike[i]);
                                int tempEnd = newMessage.getText().getSpanEnd(spansStrike[i]);
                                if (selectedItem == 3 && tempStart == startValue && endValue == tempEnd) {
                                    //remove span
                                } else {
                                    spannableString.setSpan(new StrikethroughSpan(),
                                            tempStart, tempEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                }
                            }
                        }
                    }
                    if (spans.length > 0) {
                        for (int i = 0; i < spans.length; i++) { // iterate over existing spans
                            StyleSpan tempSpan = spans[i];
                            if (tempSpan instanceof StyleSpan) {
                                int tempStart = newMessage.getText().getSpanStart(tempSpan);
                                int tempEnd = newMessage.getText().getSpanEnd(tempSpan);
                                // StyleSpans with styles other than BOLD or ITALIC, such as
                                // BOLD_ITALIC, are not copied into the rebuilt text.
                                if (tempSpan.getStyle() == Typeface.BOLD) {
                                    if (selectedItem == 1 && tempStart == startValue && endValue == tempEnd) {
                                        //remove span
                                    } else {
                                        spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                                                tempStart, tempEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    }
                                } else if (tempSpan.getStyle() == Typeface.ITALIC) {
                                    if (selectedItem == 2 && tempStart == startValue && endValue == tempEnd) {
                                        //remove span
                                    } else {
                                        spannableString.setSpan(new StyleSpan(Typeface.ITALIC),
                                                tempStart, tempEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                                    }
                                }
                            }
                        }
                    }
                    // The chosen style is applied over startValue to endValue. With no selection
                    // both are equal, giving an empty inclusive span at the caret.
                    if (selectedItem == 1) {
                        spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                                startValue, endValue, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    } else if (selectedItem == 2) {
                        spannableString.setSpan(new StyleSpan(Typeface.ITALIC),
                                startValue, endValue, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    } else if (selectedItem == 3) {
                        spannableString.setSpan(new StrikethroughSpan(),
                                startValue, endValue, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    } else if (selectedItem == 4) {
                        spannableString.setSpan(new UnderlineSpan(),
                                startValue, endValue, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                    // Round-trips through HTML. toHtml wraps the text in a paragraph tag, which is
                    // stripped so fromHtml does not add paragraph line breaks to the caption.
                    String html = Html.toHtml(spannableString);
                    html = html.replaceAll("<p dir=\"ltr\">", "");
                    html = html.replaceAll("</p>", "");
                    newMessage.setText(Html.fromHtml(html));
                    // The caret returns to the old selection end, and any selection collapses.
                    newMessage.setSelection(endValue);
                    newMessage.setMentionDisable(false);
                }

            }
        });
        // Edit options show only when file_type is 1. It keeps its initial 1 when several items
        // arrive, since handleIntent asks getFileIconPath only for a single item.
        if (file_type == 1) {
            rlEditOptions.setVisibility(View.VISIBLE);
        } else {
            rlEditOptions.setVisibility(View.GONE);
        }
        userName.setText(valUserName);
        recyclerviewImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // The controller receives the ids of the suggestion list, the caption box and the row
        // layout pieces, plus the shared contact list that getSuggestions fills.
        mentionController = new MentionController(AttachmentPreviewActivity.this, R.id.listView, R.id.newMessage, R.id.txtUsername, R.id.imgCheckbox, R.id.imgProfile, R.id.rowView, R.layout.row_suggestion, dummymember_list);
        mentionController.getTokenizer().getCommentBody();
        mentionController.getTokenizer().render("");
        // All buttons route to onClick, which dispatches on the view id.
        actionBack.setOnClickListener(this::onClick);
        actionReset.setOnClickListener(this::onClick);
        actionForkout.setOnClickListener(this::onClick);
        actionAddMore.setOnClickListener(this::onClick);
        actionDelete.setOnClickListener(this::onClick);
        sendMessage.setOnClickListener(this::onClick);
        rlEditPen.setOnClickListener(this::onClick);
        rlEditCrop.setOnClickListener(this::onClick);
        rlEditMagic.setOnClickListener(this::onClick);
        rlEditText.setOnClickListener(this::onClick);
        // onKey adds a toast when the caption sits at exactly 300 characters on key-up.
        newMessage.setOnKeyListener(this);
        newMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String maxText = s.toString();

                // At 300 or more characters a toast shows on every change. The text itself is not
                // cut here.
                if (maxText.length() >= 300) {
                    ToastUtil.getInstance().showToast(AttachmentPreviewActivity.this, getString(R.string.You_reached_the_maximum_300_characters_limit_for_caption));
                }
                // A blank caption re-enables mentions and hides the suggestion list.
                if (s.toString().trim().length() == 0) {
                    newMessage.setMentionDisable(false);
                    removeTheMentions();
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Stores the caption on the current pager item. Text with anything besides spaces
                // and newlines is stored as the HTML from spannableString(); otherwise "" is
                // stored. Index errors, such as an empty list, are caught and printed.
                try {
                    if (s.toString().replaceAll(" ", "").replaceAll("\n", "").length() > 0) {
                        imageUris.get(imageViewer.getCurrentItem()).setMessage(spannableString());
                    } else {
                        imageUris.get(imageViewer.getCurrentItem()).setMessage("");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        imageViewer.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            // Keeps the thumbnail highlight, the edit bar and the caption box in step with the
            // page. setNewMessage fires the TextWatcher, which writes the loaded caption back into
            // the now-current item.
            @Override
            public void onPageSelected(int position) {
                if (imagePagerAdapter != null) {
                    // Skips a -1 position, which would index outside the list.
                    if (position != -1) {
                        imageViewAdapter.setCurrntPosition(position);
                        imageViewAdapter.notifyDataSetChanged();
                        updateTheViews(imageUris.get(position).getFilePath());
                        setNewMessage(position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        // Thumbnails and the first caption are set up only for a non-empty list. The pager adapter
        // is created once and later only refreshed.
        if (imageUris != null && imageUris.size() > 0) {
            imageViewAdapter = new ImageViewAdapter(imageUris);
            recyclerviewImages.setAdapter(imageViewAdapter);
            updateTheViews(imageUris.get(0).getFilePath());
            setNewMessage(0);
        }
        if (imagePagerAdapter == null) {
            imagePagerAdapter = new ImagePagerAdapter();
            imageViewer.setAdapter(imagePagerAdapter);
        } else {
            imagePagerAdapter.notifyDataSetChanged();
        }
        // Forkout is hidden for replies or when burnout is active. The non-short-circuit | gives
        // the same result as || here.
        actionForkout.setVisibility(isReply | is_burnout_active ? View.GONE : View.VISIBLE);
        // The trumpet shows only when the socket has trumpet enabled, and then is hidden again for
        // replies or burnout.
        actionTrumpet.setVisibility(AppSocket.isTrumpetEnabled ? View.VISIBLE : View.GONE);
        actionTrumpet.setImageResource(isTrumpetClicked ? R.drawable.ic_pick_trumpet_heighlight : R.drawable.ic_pick_trumpet_dehilight);
        if (actionTrumpet.getVisibility() == View.VISIBLE) {
            actionTrumpet.setVisibility(isReply | is_burnout_active ? View.GONE : View.VISIBLE);
        }
        // Adding more images is hidden for replies.
        actionAddMore.setVisibility(isReply ? View.GONE : View.VISIBLE);
    }

    /**
     * The stored caption is HTML. It is passed through replaceGroup and fromHtml, and the caret is
     * moved to the end. A null caption clears the box. Both paths fire the TextWatcher, which
     * writes the caption back into the current item.
     */
    public void setNewMessage(int postion) {
        if (imageUris.get(postion).getMessage() != null) {
            String value = Helper.getInstance().replaceGroup(imageUris.get(postion).getMessage());
            newMessage.setText(Html.fromHtml(value));
            newMessage.setSelection(newMessage.getText().length(), newMessage.getText().length());
        } else {
            newMessage.setText("");
        }
    }

    /**
     * Defaults to 1 and is overwritten only when exactly one item arrives in the intent.
     */
    int file_type = 1;

    /**
     * Everything is read only when "media_data" is present; otherwise onBackPressed leaves the
     * screen. Any exception is printed, and the fields keep whatever was read before it.
     */
    private void handleIntent() {
        try {
            if (getIntent() != null && getIntent().getParcelableArrayListExtra("media_data") != null) {
                isReply = getIntent().getBooleanExtra("is_reply", false);
                imageUris = getIntent().getParcelableArrayListExtra("media_data");
                // The single item's path decides file_type, which in turn gates compression here
                // and the edit options in initViews.
                if (imageUris != null && imageUris.size() == 1) {
                    file_type = FileFormatHelper.getInstance().getFileIconPath(imageUris.get(0).getFilePath());
                }
                is_chat_activity = getIntent().getBooleanExtra("chatactivity", false);
                sharing_option = getIntent().getBooleanExtra("sharing_option", false);
                valUserName = getIntent().getStringExtra("user_name");
                selectedUserId = getIntent().getStringExtra("user_id");
                entityType = getIntent().getIntExtra("entity_type", 0);
                WORKSPACEID = getIntent().getStringExtra("workspace_id");
                WORKSPACE_USERID = getIntent().getStringExtra("workspace_userid");
                is_burnout_active = getIntent().getBooleanExtra("is_burnout_active", false);
                is_forkout_mark = getIntent().getBooleanExtra("is_forkout_mark", false);
                isReadReceipt = getIntent().getBooleanExtra("is_read_receipt", false);
                // Contacts are kept only when the extra exists; otherwise the field stays an empty
                // list.
                if (getIntent().getParcelableArrayListExtra("com_torviro_troopim_action_data") != null) {
                    selectedContacts = getIntent().getParcelableArrayListExtra("com_torviro_troopim_action_data");
                }
                // A missing, empty or literal "null" name is looked up: entityType 1 reads the
                // contact profile and 2 reads the group. Other types, or a lookup with no name,
                // leave the name unchanged.
                if (valUserName == null || valUserName.isEmpty() || valUserName.equals("null")) {
                    if (usersTable == null) {
                        usersTable = UsersTable.getInstance(this);
                    }
                    if (entityType == 1) {
                        Contact contact = usersTable.getProfile(selectedUserId);
                        if (contact != null && contact.getName() != null) {
                            valUserName = contact.getName();
                        }
                    } else if (entityType == 2) {
                        GroupModel groupModel = usersTable.getGroup(selectedUserId);
                        if (groupModel != null && groupModel.getName() != null) {
                            valUserName = groupModel.getName();
                        }
                    }
                }
                // Compression and bitmap loading run only for file_type 1, and only with at least
                // one item.
                if (file_type == 1) {
                    if (imageUris != null && imageUris.size() > 0) {
                        addTheBitmapToList();
                    }
                }
            } else {
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the whole file as ARGB_8888 with no sampling. Any failure, such as a missing file,
     * is printed and returns null. Try-with-resources closes the stream on both paths.
     */
    public Bitmap getBitmap(String FilePath) {
        try {
            File file = new File(FilePath);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try (FileInputStream inputStream = new FileInputStream(file)) {
                return BitmapFactory.decodeStream(inputStream, null, options);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Each item whose path does not contain ".gif" (case-insensitive) is compressed. The item then
     * takes the compressed path and its decoded bitmap, or is queued for removal when the
     * compressed file exceeds AppSocket.UPLOAD_FILE_SIZE. A negative limit accepts every size.
     * Example: limit 5000000 and a compressed file of 6000000 bytes means the item is dropped.
     */
    private void addTheBitmapToList() {
        try {
            if (imageUris != null && imageUris.size() > 0) {
                List<ShareMedia> itemsTobeRemoved = new ArrayList<>();
                for (int i = 0; i < imageUris.size(); i++) {
                    if (!imageUris.get(i).getFilePath().toLowerCase().contains(".gif")) {
                        String checkPoint = FileFormatHelper.getInstance().compressImage(this, String.valueOf(Uri.fromFile(new File(imageUris.get(i).getFilePath()))), valUserName);
                        if (AppSocket.UPLOAD_FILE_SIZE < 0 || AppSocket.UPLOAD_FILE_SIZE >= new File(checkPoint).length()) {
                            imageUris.get(i).setFilePath(checkPoint);
                            Bitmap compressionBitmap = getBitmap(checkPoint);
                            imageUris.get(i).setBitmap(compressionBitmap);
                            // The same bitmap object is stored as current and original.
                            // validateFiles treats an item as unedited exactly when these two
                            // references are equal.
                            imageUris.get(i).setOrigialBitmap(compressionBitmap);
                        } else {
                            itemsTobeRemoved.add(imageUris.get(i));
                        }
                    }
                }
                // Removal runs after the loop, so indices used inside the loop never shift
                // mid-iteration.
                if (itemsTobeRemoved.size() > 0) {
                    for (int i = 0; i < itemsTobeRemoved.size(); i++) {
                        imageUris.remove(itemsTobeRemoved.get(i));
                    }
                }
            }
            // When nothing is left, the size limit is shown and the activity closes.
            if (imageUris == null || (imageUris != null && imageUris.size() == 0)) {
                showToast("Maximum " + AppSocket.FILE_SIZE_FOR_UPLOAD + " " + AppSocket.FILE_SIZE_UNIT + " allowed");
                finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * One debounce timestamp shared by delete, add more, forkout and send. A tap on any of them
     * within 1000 ms of the last accepted one is ignored. Example: send accepted at 5000 ms
     * elapsed, then delete at 5600 ms does nothing.
     */
    private long mLastClickTime = 0;

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;

            // Deletes the item under the pager. Because getItemPosition returns POSITION_NONE, the
            // refresh rebuilds every page.
            case R.id.actionDelete:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                if (imageUris.size() > 0) {
                    imageUris.remove(imageViewer.getCurrentItem());
                    imagePagerAdapter.notifyDataSetChanged();
                }
                // Deleting the last item leaves the screen; otherwise the thumbnails are refreshed
                // too.
                if (imageUris.size() == 0) {
                    onBackPressed();
                } else if (imageViewAdapter != null) {
                    imageViewAdapter.notifyDataSetChanged();
                }
                break;

            case R.id.actionAddMore:
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // The gallery opens only with storage permission. Without it, the request is made
                // again on API 23 and up, and the tap ends there.
                if (Helper.getInstance().checkStoragePermissions(this)) {
                    addNewImage();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                    }
                }
                break;

            case R.id.actionForkout:
                try {
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();

                    // Without a read receipt, validation runs on a worker thread and a second
                    // thread then starts forkout. With a read receipt, the user must confirm
                    // first. The progress dialog is opened before the worker starts.
                    if (!isReadReceipt) {
                        Helper.getInstance().openProgressWithoutText(this);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (validateFiles()) {
                                    Thread forkoutThread = new Thread(moveToForkout);
                                    forkoutThread.start();
                                } else {
                                    ToastUtil.getInstance().showToast(AttachmentPreviewActivity.this, getString(R.string.Fail_to_Upload_files));
                                    Helper.getInstance().closeProgressWithoutText(AttachmentPreviewActivity.this);
                                }
                            }
                        }).start();
                    } else {
                        showConfirmationDialog(is_forkout_mark);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // The trumpet toggles only when enabled and ChatActivity's burnout is off; under
            // burnout it is forced off. Each toggle is posted to the conversation handler as
            // message 80, with the new boolean as its object.
            case R.id.actionTrumpet:
                if (AppSocket.isTrumpetEnabled) {
                    if (!ChatActivity.is_burnout_active) {
                        if (isTrumpetClicked) {
                            isTrumpetClicked = false;
                        } else {
                            isTrumpetClicked = true;
                        }
                        if (HandlerHolder.conversationHandler != null) {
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
                    // Sending a trumpet message with a socket that exists but is disconnected is
                    // refused. This check runs before the debounce, so a refused tap does not
                    // update mLastClickTime.
                    if (AppSocket.mSocket != null && !AppSocket.mSocket.connected() && isTrumpetClicked) {
                        showToast(getString(R.string.You_cannot_send_trumpet_messge_without_connection));
                        return;
                    }
                    if (SystemClock.elapsedRealtime() - mLastClickTime < 1000L) {
                        return;
                    }
                    mLastClickTime = SystemClock.elapsedRealtime();
                    // The progress dialog is skipped while the activity is finishing.
                    if (!isFinishing()) {
                        Helper.getInstance().openProgressWithoutText(this);
                    }
                    // validateFiles may write edited bitmaps to new files, so it runs off the UI
                    // thread. moveToChat then returns the result.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            if (validateFiles()) {
                                moveToChat();
                            } else {
                                ToastUtil.getInstance().showToast(AttachmentPreviewActivity.this, getString(R.string.Fail_to_Upload_files));
                                Helper.getInstance().closeProgressWithoutText(AttachmentPreviewActivity.this);
                            }
                        }
                    }).start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Reset restores each item's original bitmap and hides the reset button.
            case R.id.actionReset:
                if (imageUris != null && imageUris.size() > 0) {
                    updateTheImageEditors();
                }
                break;

            // Editor codes for openFragments: 0 pen, 1 crop, 2 effect, 3 text.
            case R.id.rlEditPen:
                openFragments(0);
                break;
            case R.id.rlEditCrop:
                openFragments(1);
                break;
            case R.id.rlEditMagic:
                openFragments(2);
                break;
            case R.id.rlEditText:
                openFragments(3);
                break;
        }
    }

    /**
     * Posts to the UI thread, so it can be called from worker threads as well.
     */
    private void showToast(String networkError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(AttachmentPreviewActivity.this, networkError);
            }
        });
    }

    /**
     * Set by changeMainBitmap and cleared by reset. Only while it is true does reset copy the
     * originals back.
     */
    boolean isimageEdited = false;

    /**
     * Each item's current bitmap is swapped for its original. The UI part (hiding reset,
     * refreshing both adapters) is posted to the UI thread.
     */
    private void updateTheImageEditors() {
        if (isimageEdited) {
            for (int i = 0; i < imageUris.size(); i++) {
                imageUris.get(i).setBitmap(imageUris.get(i).getOrigialBitmap());
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                isimageEdited = false;
                if (actionReset != null && actionReset.getVisibility() == View.VISIBLE) {
                    actionReset.setVisibility(View.GONE);
                }
                if (imageViewAdapter != null) {
                    imageViewAdapter.notifyDataSetChanged();
                }
                if (imagePagerAdapter != null) {
                    imagePagerAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Ignored while an edit fragment reports itself active. The current page view is found through
     * the position tag set in instantiateItem. If that view is not found, no editor opens, because
     * changeMainBitmap later draws into its image view.
     */
    private void openFragments(int id) {
        try {
            if (!BaseEditFragment.isActvie) {
                int selected_index = imageViewer.getCurrentItem();

                // the pager keeps at most the current page and its neighbour as children
                if (imageViewer.getCurrentItem() >= 2) {
                    selected_index = 1;
                } else {
                    selected_index = imageViewer.getCurrentItem();
                }
                View currentPage = imageViewer.findViewWithTag(imageViewer.getCurrentItem());
                if (imageViewer != null && currentPage != null) {
                    Fragment fragment = null;
                    Helper.getInstance().closeKeyBoard(this, imageViewer);
                    mainImage = (ImageViewTouch) currentPage.findViewById(R.id.main_image);
                    // The item's current bitmap is handed to the editor, so a new edit builds on
                    // earlier ones rather than on the original.
                    mainBitmap = imageUris.get(imageViewer.getCurrentItem()).getBitmap();
                    switch (id) {
                        case 0:
                            fragment = new PenFragment();
                            break;
                        case 1:
                            fragment = new CropFragment();
                            break;
                        case 2:
                            fragment = new EffectFragment();
                            break;
                        case 3:
                            fragment = new TextEditorFragment();
                            break;
                    }
                    if (fragment != null) {
                        replaceFragment(fragment);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each editor receives the bitmap to work on, and the text editor also receives this activity.
     * The fragment replaces viewContainer's content and goes on the back stack, so onBackPressed
     * pops it before leaving the screen.
     */
    private void replaceFragment(Fragment fragment) {

        fragment.setArguments(new Bundle());
        if (fragment instanceof PenFragment) {
            ((PenFragment) fragment).setBitmapData(mainBitmap);
        } else if (fragment instanceof EffectFragment) {
            ((EffectFragment) fragment).setBitmapData(mainBitmap);
        } else if (fragment instanceof CropFragment) {
            ((CropFragment) fragment).setBitmapData(mainBitmap);
        } else if (fragment instanceof TextEditorFragment) {
            ((TextEditorFragment) fragment).setBitmapData(mainBitmap, this);
        }

        FragmentManager fragmentManager = getSupportFragmentManager();         // begin transaction
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.viewContainer, fragment);
        transaction.addToBackStack(null);                              // add to backstack
        transaction.commit();
    }


    ImagePagerAdapter imagePagerAdapter;

    /**
     * Moving the pager fires onPageSelected, which syncs the thumbnails, edit bar and caption.
     */
    public void updateTheViewPager(int position) {
        if (imageViewer != null) {
            imageViewer.setCurrentItem(position);
        }
    }

    /**
     * Opens the device gallery with request code 1 and passes the current item count. The picked
     * paths come back in onActivityResult case 1.
     */
    public void addNewImage() {
        try {
            Intent photoGallery = new Intent(this, DevicePhotoGalleryActivity.class);
            photoGallery.putExtra("requestType", 1);
            photoGallery.putExtra("filePicType", 2);
            photoGallery.putExtra("pic_avatar", false);
            photoGallery.putExtra("chatactivity", false);
            photoGallery.putExtra("selectedFilesSize", imageUris != null ? imageUris.size() : 0);
            startActivityForResult(photoGallery, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog cannot be dismissed without a choice. Yes posts message 30 to the conversation
     * handler and starts the forkout runnable on a new thread. Cancel only dismisses.
     */
    private void showConfirmationDialog(boolean is_forkout_mark) {
        String message = "";
        if (is_forkout_mark) {
            message = getString(R.string.Do_you_want_to_discard_read_receipt);
        } else {
            message = getString(R.string.Do_you_want_to_discard_read_receipt);
        }
        // Dialog style follows the app's current theme, dark or light.
        int THEME = Theme.PRESENT_THEME == Theme.DARK_THEME ? R.style.AlertDialogCustomDark : R.style.AlertDialogCustom;
        AlertDialog.Builder builder = new AlertDialog.Builder(this, THEME);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
                if (HandlerHolder.conversationHandler != null) {
                    HandlerHolder.conversationHandler.obtainMessage(30).sendToTarget();
                }
                Thread forkoutThread = new Thread(moveToForkout);
                forkoutThread.start();
            }
        });
        builder.setNegativeButton(getString(R.string.CANCEL), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        // Create the Alert dialog
        builder.show();
    }

    /**
     * Posts moveToChat onto the main looper, so it runs on the UI thread whichever thread runs
     * this.
     */
    Runnable movetoStart = new Runnable() {
        @Override
        public void run() {
            try {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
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
     * Carries the item list, with the paths set by validateFiles, to ForkoutActivity together with
     * message type 1, the target and the workspace ids. The answer arrives in onActivityResult
     * under FORK_ATTACHMENTS.
     */
    Runnable moveToForkout = new Runnable() {
        @Override
        public void run() {
            try {
                Intent forkoutIntent = new Intent(AttachmentPreviewActivity.this, ForkoutActivity.class);
                forkoutIntent.putExtra("receiver_id", selectedUserId);
                forkoutIntent.putParcelableArrayListExtra("media_data", imageUris);
                forkoutIntent.putExtra("message_type", 1);
                forkoutIntent.putExtra("entity_type", entityType);
                forkoutIntent.putExtra("workspace_id", WORKSPACEID);
                forkoutIntent.putExtra("workspace_userid", WORKSPACE_USERID);
                forkoutIntent.putExtra("is_forkout_mark", is_forkout_mark);
                forkoutIntent.putParcelableArrayListExtra("com_torviro_troopim_action_data", selectedContacts);
                startActivityForResult(forkoutIntent, Values.MyActionsRequestCode.FORK_ATTACHMENTS);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    };

    /**
     * The single list behind both adapters, the captions and the edit bitmaps. handleIntent
     * replaces this initial empty list with the intent's list.
     */
    ArrayList<ShareMedia> imageUris = new ArrayList<>();
    /**
     * Contacts forwarded to forkout under the same extra key they arrived with.
     */
    ArrayList<Contact> selectedContacts = new ArrayList<>();

    @Override
    protected void onPause() {
        super.onPause();
        // The progress dialog is detached on pause, as it is again on destroy.
        Helper.getInstance().detachProgressWithoutText(this);
    }

    /**
     * Retry counter for validateFiles; it is reset to 0 whenever that method returns.
     */
    int count = 0;

    /**
     * Settles a file path for each item that passes isValidFileSize; items that fail keep their
     * path. Any exception retries the whole list once. Example: the first call raises count to 1
     * and throws, the retry raises it to 2 and throws, so count resets and false is returned. A
     * clean pass resets count and returns true.
     */
    public boolean validateFiles() {
        count++;
        try {
            for (int i = 0; i < imageUris.size(); i++) {
                if (FileFormatHelper.getInstance().isValidFileSize(imageUris.get(i).getUri())) {
                    String resolvedPath = "";
                    // Same reference means the image was not edited, so an existing file is reused
                    // rather than rewritten.
                    if (imageUris.get(i).getBitmap() == imageUris.get(i).getOrigialBitmap()) {
                        // A real path keeps its absolute form when the file exists and is
                        // non-empty; otherwise resolvedPath stays "". A null, blank or "null" path
                        // falls back to FilePathLocator on the URI, then to a MediaStore query.
                        if (imageUris.get(i).getFilePath() != null && !imageUris.get(i).getFilePath().trim().isEmpty() && !imageUris.get(i).getFilePath().trim().equals("null")) {
                            File chckfile = new File(imageUris.get(i).getFilePath());
                            if (chckfile.exists() && chckfile.length() > 0) {
                                resolvedPath = chckfile.getAbsolutePath();
                            }
                        } else {
                            String filePath = imageUris.get(i).getFilePath();
                            File file = filePath != null ? new File(filePath) : null;
                            if (file != null && file.exists() && file.length() > 0) {
                                resolvedPath = file.getAbsolutePath();
                            } else {
                                resolvedPath = FilePathLocator.getPath(getApplicationContext(), Uri.parse(imageUris.get(i).getUri()));
                                if (resolvedPath == null || resolvedPath.trim().isEmpty() || resolvedPath.trim().equals("null")) {
                                    resolvedPath = getRealPathFromURI(Uri.parse(imageUris.get(i).getUri()));
                                }
                            }
                        }
                        // Whatever was resolved, possibly the empty string, becomes the item's
                        // path.
                        imageUris.get(i).setFilePath(resolvedPath);
                    } else {
                        // An edited bitmap is written to a new file named after the old path's
                        // last segment, with characters other than letters, digits, space and dot
                        // replaced by "_". Example: "IMG 1(2).jpg" becomes "IMG 1_2_.jpg".
                        String[] shareFilePath = imageUris.get(i).getFilePath().split("/");
                        String filename = shareFilePath[shareFilePath.length - 1].replaceAll("[^A-Za-z0-9 .]", "_");

                        File imageFile = FileFormatHelper.getInstance().createImageFile(filename, imageUris.get(i).getBitmap(), valUserName, true);
                        imageUris.get(i).setFilePath(imageFile.getPath());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (count == 2) {
                count = 0;
                return false;
            } else {
                return validateFiles();
            }
        }
        count = 0;
        return true;
    }

    /**
     * Reads the MediaStore DATA column for the URI. Any failure, including a null cursor, a
     * missing column or no rows, returns the URI's own path.
     */
    public String getRealPathFromURI(Uri contentUri) {
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            Cursor cursor = managedQuery(contentUri, proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } catch (Exception e) {
            return contentUri.getPath();
        }
    }

    /**
     * An empty list goes back instead of returning a result. The progress dialog is closed on
     * every path, including after finish.
     */
    public void moveToChat() {
        try {
            if (imageUris.size() > 0) {
                Intent intent = new Intent();
                intent.putExtra("user_id", selectedUserId);
                intent.putParcelableArrayListExtra("media_data", imageUris);
                intent.putExtra("forkout", false);
                intent.putExtra("isTrumpet", isTrumpetClicked);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Helper.getInstance().closeProgressWithoutText(this);
    }

    /**
     * Clears the static handler slot and empties the intent's extras by replacing them with a
     * cleared bundle.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        HandlerHolder.attachmentPreview = null;
        if (getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            bundle.clear();
            getIntent().replaceExtras(bundle);
        }
        Helper.getInstance().detachProgressWithoutText(this);
    }

    /**
     * First signals the dummy viewer handler with 1. A full-screen conference, call preview or
     * call gets message 101 on its own handler instead of this screen closing, checked in that
     * order. Otherwise an open editor fragment is popped, or the activity goes back.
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
                FragmentManager fm = getSupportFragmentManager();
                if (fm != null && fm.getBackStackEntryCount() > 0) {
                    if (fm.getBackStackEntryCount() > 0) {
                        fm.popBackStack();
                    }
                } else {
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Message 0 drops the trumpet state when trumpet has been disabled on the socket and repaints
     * the icon. Message 1 finishes the activity. The handler binds to the looper of the thread
     * that constructs the activity.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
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
     * Takes a file path despite the parameter name. The edit bar shows for non-gif files and hides
     * for gifs. A null, blank or "null" path leaves it as it is.
     */
    private void updateTheViews(String fileType) {
        if (fileType != null && !fileType.trim().isEmpty() && !fileType.equals("null")) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!FileFormatHelper.getInstance().isGif(fileType)) {
                        llEditView.setVisibility(View.VISIBLE);
                    } else {
                        llEditView.setVisibility(View.GONE);
                    }
                }
            });

        }

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == Values.Permissions.STORAGE_PERMISSION) {
            if (grantResults.length > 0) {
                int firstCheckValue = grantResults[0];
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * EXIF orientations 90, 180 and 270 map to a clockwise rotation of that many degrees. Every
     * other value, including the flipped orientations, returns the bitmap unchanged.
     */
    private static Bitmap rotateBitmap(Bitmap bitmap, int orientation) {
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                bitmap = rotateImage(bitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                bitmap = rotateImage(bitmap, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                bitmap = rotateImage(bitmap, 270);
                break;
        }
        return bitmap;
    }

    /**
     * Returns a new filtered bitmap rotated by angle about the full source area. Width and height
     * swap for 90 and 270.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    /**
     * @return True if the listener has consumed the event, false otherwise.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // On key-up with a caption of exactly 300 characters, a toast is shown and the event
        // consumed. Key-down and every other length are never consumed.
        try {
            if (v.getId() == R.id.newMessage) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (newMessage.getText().toString().length() == 300) {
                        ToastUtil.getInstance().showToast(AttachmentPreviewActivity.this, getString(R.string.You_reached_the_maximum_300_characters_limit_for_caption));
                        return true;
                    }
                } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    return false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * A null bitmap, or the same object already held, changes nothing. Otherwise the bitmap
     * becomes the current pager item's bitmap and marks the session edited. That makes the
     * reference differ from the original, so validateFiles writes it to a new file.
     */
    public void changeMainBitmap(Bitmap bitmap, boolean leaveTransformatioon) {
        if (bitmap != null) {
            System.out.println("bitmap  not null ");
            if (mainBitmap == null || mainBitmap != bitmap) {
                mainBitmap = bitmap;
                imageUris.get(imageViewer.getCurrentItem()).setBitmap(mainBitmap);
                isimageEdited = true;
                // Redraw, the reset button and the adapter refresh happen only once openFragments
                // has captured a page view.
                if (mainImage != null) {
                    mainImage.setImageBitmap(mainBitmap);
                    mainImage.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (actionReset != null) {
                                if (actionReset.getVisibility() != View.VISIBLE) {
                                    actionReset.setVisibility(View.VISIBLE);
                                }
                            }
                            if (imagePagerAdapter != null) {
                                imagePagerAdapter.notifyDataSetChanged();
                            }
                            if (imageViewAdapter != null) {
                                imageViewAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }
        } else {
            System.out.println("bitmap null return ");
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }


    /**
     * One inflated page per item, tagged with its position so openFragments can find it.
     * POSITION_NONE makes every notifyDataSetChanged destroy and recreate all pages, so edits and
     * deletions show at once.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        public ImagePagerAdapter() {
        }

        @Override
        public void destroyItem(ViewGroup containder, int position, Object object) {
            containder.removeView((View) object);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            try {
                View convertView = LayoutInflater.from(AttachmentPreviewActivity.this).inflate(R.layout.layout_image_viewer_preview_new, null);
                ImageViewTouch imageView = (ImageViewTouch) convertView.findViewById(R.id.main_image);
                // Gifs load through Glide with source caching and a placeholder. Other files show
                // the item's stored bitmap fitted to the screen. A null bitmap or an invalid path
                // leaves the page empty but still added.
                if (imageUris.get(position).getFilePath() != null && !imageUris.get(position).getFilePath().isEmpty() && !imageUris.get(position).getFilePath().equals("null")) {
                    if (FileFormatHelper.getInstance().isGif(imageUris.get(position).getFilePath())) {
                        GlideDrawableImageViewTarget gifImage = new GlideDrawableImageViewTarget(imageView);
                        Glide.with(AttachmentPreviewActivity.this).
                                load(imageUris.get(position).getFilePath())
                                .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                                .placeholder(ContextCompat.getDrawable(AttachmentPreviewActivity.this, R.drawable.ic_attachment_imgs))
                                .crossFade()
                                .into(gifImage);
                    } else {
                        if (imageUris.get(position).getBitmap() != null) {
                            imageView.setImageBitmap(imageUris.get(position).getBitmap());
                            imageView.setDisplayType(ImageViewTouchBase.DisplayType.FIT_TO_SCREEN);
                        }
                    }
                }
                convertView.setTag(position);
                container.addView(convertView);
                return convertView;
            } catch (Exception e) {
                e.printStackTrace();
                // Inflation or lookup errors are printed and return null, without adding any view.
                return null;
            }
        }

        @Override
        public int getCount() {
            return imageUris.size();
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * Shared with MentionController and refilled from AppSocket.allContcts on each suggestion
     * request.
     */
    public List<Contact> dummymember_list = new ArrayList<>();

    /**
     * Set from the "chatactivity" extra; onCreate reads it to set the socket marker.
     */
    boolean is_chat_activity = false;
    /**
     * Works only while mentions are enabled and the passed sequence is longer than 3 characters;
     * otherwise the list is hidden. The query is the text from just before the last "@" up to the
     * cursor. It must contain "@" but not "@ ", and after removing "@" and newlines it needs at
     * least 3 characters. An empty result hides the list.
     */
    @Override
    public void getSuggestions(CharSequence charSequence, MentionSuggestionsCallback mentionSuggestionsCallback) {
        if (AppSocket.mentions_enabled) {
            enableMentions();
            if (charSequence.toString().length() > 3) {
                if (dummymember_list.size() > 0) {
                    dummymember_list.clear();
                }
                dummymember_list.addAll(AppSocket.allContcts);
                ArrayList<Contact> list = new ArrayList<>();
                // Example: caption "hi @joh" with the cursor at 7. The "@" is at 3, stepped back
                // to 2, so the slice is " @joh", the query becomes " joh", and names are matched
                // against "joh" lower-cased.
                int endValue = newMessage.getSelectionEnd();
                int startValue = getTheStartIndex(newMessage.getText().toString(), endValue);
                // Stepping back one character takes in the character before "@". Indices 0 and 1
                // are left as they are.
                if (startValue > 1) {
                    startValue = startValue - 1;
                }
                String mentionCharSequence = newMessage.getText().toString().substring(startValue, endValue);
                if (mentionCharSequence.contains("@") && !mentionCharSequence.contains("@ ") && (startValue == 0 || mentionCharSequence.contains(" ") || mentionCharSequence.contains("@") || (mentionCharSequence.length() > 3 && mentionCharSequence.contains("\n")))) {
                    mentionCharSequence = mentionCharSequence.replaceAll("@", "");
                    mentionCharSequence = mentionCharSequence.replaceAll("\n", "");
                    if (mentionCharSequence != null && !mentionCharSequence.trim().isEmpty() && mentionCharSequence.length() >= 3) {
                        boolean is_contains = false;
                        for (int i = 0; i < dummymember_list.size(); i++) {
                            is_contains = Helper.getInstance().stringMatchWithFirstWordofString(mentionCharSequence.trim().toLowerCase(), dummymember_list.get(i).getName().toLowerCase());
                            if (is_contains) {
                                list.add(dummymember_list.get(i));
                            }
                        }
                    }
                    mentionSuggestionsCallback.onReceived(list);
                }
                if (list.size() == 0) {
                    removeTheMentions();
                }
            } else {
                removeTheMentions();
            }
        } else {
            removeTheMentions();
        }
    }

    /**
     * Scans backwards from the cursor for the nearest "@" and returns its index. It returns 0 when
     * none is found or the cursor is at 0, which getSuggestions cannot tell apart from an "@" at
     * index 0.
     */
    private int getTheStartIndex(String message, int selectionEnd) {
        char[] characters = message.substring(0, selectionEnd).toCharArray();
        if (characters.length > 0) {
            for (int i = characters.length - 1; i >= 0; i--) {
                String valChar = String.valueOf(characters[i]);
                System.out.print(characters[i]);
                if (valChar.equals("@")) {
                    return i;
                }
            }
        }
        return 0;
    }

    /**
     * Posts only when visibility would change, and runs on the UI thread so any thread may call
     * it.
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
     * Like enableMentions: it hides the list only when it is showing, via the UI thread.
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
     * Request 1 is the gallery, which returns path strings under "media_data". Each path is
     * compressed and checked against the upload limit, then checked for a duplicate by
     * case-insensitive file name plus equal size. A duplicate in a single-file pick shows a toast
     * and returns before any refresh; in a multi-file pick it is skipped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    try {
                        if (data.getStringArrayListExtra("media_data").size() > 0) {
                            for (int i = 0; i < data.getStringArrayListExtra("media_data").size(); i++) {
                                if (data.getStringArrayListExtra("media_data").get(i) != null) {
                                    String resultFile = FileFormatHelper.getInstance().compressImage(this, String.valueOf(Uri.fromFile(new File(data.getStringArrayListExtra("media_data").get(i)))), valUserName);
                                    if (AppSocket.UPLOAD_FILE_SIZE < 0 || AppSocket.UPLOAD_FILE_SIZE >= new File(resultFile).length()) {
                                        boolean isAlreadyExists = false;
                                        for (int j = 0; j < imageUris.size(); j++) {
                                            if (imageUris.get(j).getFilePath() != null &&
                                                    FileFormatHelper.getInstance().getFileNameWithExt(imageUris.get(j).getFilePath()).trim().toLowerCase().equals(FileFormatHelper.getInstance().getFileNameWithExt(resultFile).trim().toLowerCase()) &&
                                                    FileFormatHelper.getInstance().getFileSize(imageUris.get(j).getFilePath()).equals(FileFormatHelper.getInstance().getFileSize(resultFile))) {
                                                if (data.getStringArrayListExtra("media_data").size() == 1) {
                                                    ToastUtil.getInstance().showToast(AttachmentPreviewActivity.this, getString(R.string.File_already_existed));
                                                    return;
                                                }
                                                isAlreadyExists = true;
                                                break;
                                            }
                                        }
                                        if (!isAlreadyExists) {
                                            ShareMedia shareMedia = new ShareMedia();
                                            shareMedia.setUri(String.valueOf(Uri.fromFile(new File(data.getStringArrayListExtra("media_data").get(i)))));
                                            shareMedia.setMessageType(1);
                                            shareMedia.setFilePath(resultFile);
                                            // New items keep the picked file's URI and the
                                            // compressed path. Their bitmaps are decoded sampled
                                            // to the device's stored width and height.
                                            shareMedia.setBitmap(Bitmaputils.getSampledBitmap(resultFile, AppSocket.deviceWidth, AppSocket.deviceHeight));
                                            shareMedia.setOrigialBitmap(Bitmaputils.getSampledBitmap(resultFile, AppSocket.deviceWidth, AppSocket.deviceHeight));
                                            imageUris.add(shareMedia);
                                        }
                                    } else {
                                        showToast("Maximum " + AppSocket.FILE_SIZE_FOR_UPLOAD + " " + AppSocket.FILE_SIZE_UNIT + " allowed");
                                    }
                                }
                            }
                            // Both adapters are refreshed once after the whole batch.
                            imageViewAdapter.notifyDataSetChanged();
                            imagePagerAdapter.notifyDataSetChanged();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            // Unless forkout reports a back press, its message type, targets, media and mark are
            // passed straight to this screen's caller with forkout true, and this screen finishes.
            // After a back press the user stays here.
            case Values.MyActionsRequestCode.FORK_ATTACHMENTS:
                if (resultCode == RESULT_OK) {
                    if (!data.getBooleanExtra("isBackPressed", false)) {
                        try {
                            int message_type = data.getIntExtra("message_type", 0);
                            ArrayList<ShareMedia> list = data.getParcelableArrayListExtra("media_data");
                            ArrayList<Contact> userList = data.getParcelableArrayListExtra("com_torviro_troopim_action_data");
                            boolean fork_forkout_mark = data.getBooleanExtra("is_forkout_mark", false);
                            Intent intent = new Intent();
                            intent.putExtra("message_type", message_type);
                            intent.putExtra("is_forkout_mark", fork_forkout_mark);
                            intent.putParcelableArrayListExtra("com_torviro_troopim_action_data", userList);
                            intent.putParcelableArrayListExtra("media_data", list);
                            intent.putExtra("forkout", true);
                            setResult(RESULT_OK, intent);
                            finish();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        isForkout = false;
                    }
                }
                break;
        }
    }

    /**
     * Builds the stored caption. It copies underline spans (only right after an underline pick),
     * strikethrough, bold and italic spans onto plain text, skipping any whose covered text is a
     * valid URL. If any such span was seen, the result is HTML passed through convertHtmlTags and
     * removeBoldForMentions; otherwise it is the plain text.
     */
    public String spannableString() {
        String spanned = newMessage.getText().toString();
        StyleSpan[] spans = newMessage.getText().getSpans(0, newMessage.getText().length(), StyleSpan.class);
        UnderlineSpan[] spansUnderline = newMessage.getText().getSpans(0, newMessage.getText().length(), UnderlineSpan.class);
        StrikethroughSpan[] spansStrike = newMessage.getText().getSpans(0, newMessage.getText().length(), StrikethroughSpan.class);
        SpannableString spannableString = new SpannableString(spanned);
        boolean isContained = false;
        if (isUnderLineClicked) {
            if (spansUnderline.length > 0) {
                int selectedItem = -1;
                int selectionEnd = -1;
                for (int i = 0; i < spansUnderline.length; i++) { // iterate over existing spans
                    if (spansUnderline[i] instanceof UnderlineSpan) {
                        int tempStart = newMessage.getText().getSpanStart(spansUnderline[i]);
                        int tempEnd = newMessage.getText().getSpanEnd(spansUnderline[i]);
                        // Duplicates are skipped only against the previous span's range, so
                        // repeated ranges that are not adjacent in the array are each copied.
                        if (selectedItem != tempStart || selectionEnd != tempEnd) {
                            String tempCharSequence = newMessage.getText().toString().substring(tempStart, tempEnd);
                            if (!Helper.getInstance().isValidUrl(tempCharSequence)) {
                                spannableString.setSpan(new UnderlineSpan(),
                                        tempStart, tempEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                            }
                            selectedItem = tempStart;
                            selectionEnd = tempEnd;
                            isContained = true;
                        }
                    }
                }
            }
        }
        if (spansStrike.length > 0) {
            for (int i = 0; i < spansStrike.length; i++) { // iterate over existing spans
                if (spansStrike[i] instanceof StrikethroughSpan) {
                    isContained = true;
                    int tempStart = newMessage.getText().getSpanStart(spansStrike[i]);
                    int tempEnd = newMessage.getText().getSpanEnd(spansStrike[i]);
                    String tempCharSequence = newMessage.getText().toString().substring(tempStart, tempEnd);
                    if (!Helper.getInstance().isValidUrl(tempCharSequence)) {
                        spannableString.setSpan(new StrikethroughSpan(),
                                tempStart, tempEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                    }
                }
            }
        }
        if (spans.length > 0) {
            for (int i = 0; i < spans.length; i++) { // iterate over existing spans
                StyleSpan tempSpan = spans[i];
                if (tempSpan instanceof StyleSpan) {
                    isContained = true;
                    int tempStart = newMessage.getText().getSpanStart(tempSpan);
                    int tempEnd = newMessage.getText().getSpanEnd(tempSpan);
                    String tempCharSequence = newMessage.getText().toString().substring(tempStart, tempEnd);
                    if (!Helper.getInstance().isValidUrl(tempCharSequence)) {
                        if (tempSpan.getStyle() == Typeface.BOLD) {
                            spannableString.setSpan(new StyleSpan(Typeface.BOLD),
                                    tempStart, tempEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        } else if (tempSpan.getStyle() == Typeface.ITALIC) {
                            spannableString.setSpan(new StyleSpan(Typeface.ITALIC),
                                    tempStart, tempEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                        }
                    }
                }
            }
        }

        // isContained is set even when every span was skipped as a URL, so such text still goes
        // through the HTML path.
        if (isContained) {
            String html = null;
            // API 24 and up uses the two-argument toHtml overload; older versions use the
            // single-argument one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                html = Html.toHtml(spannableString, Html.FROM_HTML_MODE_LEGACY);
            } else {
                html = Html.toHtml(spannableString);
            }
            html = Helper.getInstance().convertHtmlTags(html);
            spanned = Helper.getInstance().removeBoldForMentions(html);
        }
        // Cleared on every call, so a later edit no longer carries underline spans until underline
        // is picked again.
        isUnderLineClicked = false;
        return spanned;
    }

    /**
     * MentionDelegate asks for a host activity and context; this activity serves as both.
     */
    @Override
    public Activity getActivity() {
        return this;
    }

    @Override
    public Context getContext() {
        return this;
    }
}
