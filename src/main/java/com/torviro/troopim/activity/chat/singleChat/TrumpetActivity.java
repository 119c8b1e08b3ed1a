/*
 * Shows incoming trumpet messages as a swipeable stack of cards over the lock screen. Each card
 * can be read, answered with typed or preset quick-reply text, or dismissed; a Close All control
 * dismisses the whole stack. Cards live in a local list that mirrors the static
 * AppSocket.messageList. A Handler registered in HandlerHolder.trumpetService lets other
 * components refresh, edit, remove or close cards, and each removal path finishes the activity
 * once either list is empty. A static helper posts a full-screen notification and an alert tone.
 * On Android O and later, a nested foreground service runs while the stack is shown.
 */
package com.torviro.troopim.activity.chat.singleChat;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.PreferencesUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.model.SharedLocationObject;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.SocketService;
import com.torviro.troopim.socket.AppSocket;
import com.torviro.troopim.syntax.CodingView;
import com.torviro.troopim.syntax.LanguageNew;
import com.torviro.troopim.syntax.Theme;

import io.socket.client.Socket;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

/**
 * Implements the permission dialog listener so that Accept can send the user to this app's system
 * settings page when a needed permission was permanently denied.
 */
public class TrumpetActivity extends AppCompatActivity implements PermissionDialog.DialgActionsListener {

    /**
     * Pager that holds one card per entry of messages; its adapter is TrumpetAdapter.
     */
    ViewPager swipeStack;
    /**
     * Set true in onResume and false in onPause and onDestroy, so it reflects whether this screen
     * is currently in the foreground.
     */
    public static boolean isTrumpetViewShowing = false;
    TrumpetAdapter adapter;
    private static final String CHANNEL_ID = "com.torviro.troopim.trumpet";
    public GoogleMap googleMap;
    /**
     * Preset quick-reply strings, built from AppSocket.trumpetResponceArray after
     * Helper.replaceString; every card's TrumpResponceAdapter reads this same list.
     */
    List<String> responce = new ArrayList<>();
    LinearLayoutManager linearLayoutManager =null;
    /**
     * Set true by CreateFullScreenNotification when a trumpet is raised and false again in
     * onDestroy.
     */
    public static boolean isActive = false;
    /**
     * Handler that drives the once-per-second audio progress tick; it is set to null to mark that
     * no tick loop should continue.
     */
    Handler mHandler =null;
    /**
     * Last progress runnable posted on mHandler, kept so pausing, page changes and new playback
     * can cancel it.
     */
    Runnable runnable =null;
    /**
     * Card height derived in initView from AppSocket.deviceWidth; half of it becomes the
     * attachment preview height.
     */
    int deviceHeight =0;
    int deviceWidth =0;
    /**
     * Index of the selected page, shown 1-based in the counter label, e.g. position 1 of 4 cards
     * shows "2/4".
     */
    public int currentPosition = 0;
    /**
     * Result of the size comparison in the refresh case of uiHanlder; when the card count is
     * unchanged the alert tone is not replayed.
     */
    boolean isSame = false;

    /**
     * Filled by ShowForgroundService.onStartCommand with the running service so that onDestroy can
     * stop it through the interface.
     */
    public static CloseTheService closeTheService;

    static final String FULL_SCREEN_ACTION = "full_screen_action";
    /**
     * Notification id used by CreateFullScreenNotification for the full-screen trumpet
     * notification.
     */
    static final int NOTIFICATION_ID = 57878;
    /**
     * Static context set to the current instance in onCreate; static methods and listeners reach
     * it from here.
     */
    public static Context context;
    /**
     * Player for the alert tone; it is static so that CreateFullScreenNotification can start the
     * tone before any activity exists.
     */
    public static MediaPlayer mediaPlayer;
    public static AudioManager audioManager;
    /**
     * Audio mode captured by playSound before it forces MODE_NORMAL; it is restored when the tone
     * completes and in onDestroy.
     */
    public static int presentMode;
    /**
     * Ringer mode captured by playSound, restored together with presentMode.
     */
    public static int ringerMode = AudioManager.RINGER_MODE_NORMAL;

    /**
     * Main-thread handler published as HandlerHolder.trumpetService in onCreate; msg.what selects
     * the action and msg.obj carries the payload. It is created during activity construction,
     * which runs on the main thread, so its callbacks touch views on the UI thread.
     */
    Handler uiHanlder = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Both this case and case 2 pass the message_id array to updateTheTrumpetView,
                // which drops every card whose id appears in it.
                case 3://update trumpet view
                    JSONObject resulmsg = (JSONObject)msg.obj;
                    JSONArray filter = resulmsg.optJSONArray("message_id");
                    if(filter!=null && filter.length()>0){
                        updateTheTrumpetView(filter);
                    }
                    break;
                case 2://remove all trumpet view
                    JSONObject removeAllTrumpets = (JSONObject)msg.obj;
                    JSONArray removeAll = removeAllTrumpets.optJSONArray("message_id");
                    if(removeAll!=null && removeAll.length()>0){
                        updateTheTrumpetView(removeAll);
                    }
                    break;
                // For a single removal, the id sits inside the nested original_message object, not
                // at the top level.
                case 4://remove single trumpet view
                    JSONObject single = (JSONObject)msg.obj;
                    JSONObject singleObj = single.optJSONObject("original_message");
                    if(singleObj!=null){
                        if(singleObj.has("message_id"))
                        removeTheTrumpetMessae(singleObj.optString("message_id"));
                    }
                    break;
                // Applies an edited text and type to the matching card in both lists, then
                // rebuilds the pages.
                case 5://update trumpet single message editted
                    JSONObject edited = (JSONObject)msg.obj;
                    if(edited!=null){
                        if(edited.has("message_id"))
                            updateTheTrumpetMessageEdit(edited);
                    }
                    break;
                // The payload is a user id string; the profile and the login user's orange status
                // go to Helper.checkUserPermission. A user who is not global and belongs to
                // another unit also gets the no-permission message.
                case 6:
                    String permissionMsg = (String)msg.obj;
                    if(permissionMsg!=null && !permissionMsg.trim().isEmpty() && !permissionMsg.trim().equals("null")){
                        Contact existingUser = UsersTable.getInstance(getApplicationContext()).getProfile(permissionMsg);
                        boolean isOranngeMemeber = UsersTable.getInstance(getApplicationContext()).isOrangeMember(AppSocket.loginUserID);
                        if(existingUser!=null) {
                            if (!Helper.getInstance().checkUserPermission(existingUser, isOranngeMemeber)
                                    || (existingUser.getIsGlobalUser()!=1 && existingUser.getUnitId()!=AppSocket.unitID)) {
                                showToast(getString(R.string.You_dont_have_permission_to_chat_with_this_user));
                            }
                        }
                    }
                    break;
                // Sent when a code snippet file has finished downloading; the card is rebuilt so
                // it can read the file content.
                case 7://update the code snippets
                    JSONObject codeSnippet = (JSONObject)msg.obj;
                    if(codeSnippet!=null){
                        if(codeSnippet.has("message_id")){
                            updateTheCodeSnippetView(codeSnippet);
                        }
                    }
                    break;
                // Close request: it unregisters the handler first so that later messages are not
                // delivered to a finishing activity, then finishes.
                case -1:
                    HandlerHolder.trumpetService = null;
                    TrumpetActivity.this.finish();
                    break;
                // Refresh from the shared list. A null payload is ignored, so senders must attach
                // an object to trigger it.
                case 0:
                    if((JSONObject)msg.obj!=null) {
                        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
                        // isInteractive exists from API 20; older devices fall back to isScreenOn.
                        if (Build.VERSION.SDK_INT >= 20 ? !pm.isInteractive() : !pm.isScreenOn()) { // check if screen is on
                            // The wake lock is acquired with a 3000 ms timeout, so it releases
                            // itself without an explicit release call.
                            PowerManager.WakeLock wl = pm.newWakeLock((PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP), "myApp:notificationLock");
                            wl.acquire(3000);
                        }

                        // Both runnables go to the main looper in order, so isSame is computed
                        // here before the second runnable reads it to decide whether to play the
                        // tone.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (adapter != null) {
                                    // The count comparison happens before clearing, e.g. 2 cards
                                    // shown and 3 in the shared list gives isSame false, so the
                                    // tone plays.
                                    isSame = messages.size() == AppSocket.messageList.size();
                                    // Because getItemPosition returns POSITION_NONE, each
                                    // notifyDataSetChanged makes the pager destroy and recreate
                                    // every page from the rebuilt list.
                                    messages.clear();
                                    adapter.notifyDataSetChanged();
                                    messages.addAll( AppSocket.messageList);
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        });
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isSame)
                                        playSound();
                                    // Close All only appears when more than one card is stacked,
                                    // and its label carries the count, e.g. "Close All( 3 )".
                                    if (messages != null && messages.size() > 1) {
                                        tvCloseView.setVisibility(View.VISIBLE);
                                    } else {
                                        tvCloseView.setVisibility(View.GONE);
                                    }
                                    tvCloseView.setText(getString(R.string.Close_All) + "( " + messages.size() + " )");
                                    tvCountOfViews.setVisibility(messages.size() > 1 ? View.VISIBLE : View.GONE);
                                    tvCountOfViews.setText((currentPosition + 1) + "/" + messages.size());
                                }catch (Exception e){
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    break;
                // Label-only refresh after a card was dismissed; unlike the refresh case it leaves
                // the counter's visibility untouched.
                case -2:
                    //size change
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            if (adapter != null) {
                                if (messages != null && messages.size() > 1) {
                                    tvCloseView.setVisibility(View.VISIBLE);
                                } else {
                                    tvCloseView.setVisibility(View.GONE);
                                }
                                tvCloseView.setText(getString(R.string.Close_All) + "( " + messages.size() + " )");
                                tvCountOfViews.setText((currentPosition + 1) + "/" + messages.size());
                            }
                        }
                    });

                    break;
                // Brings this activity's task to the foreground without counting it as a user
                // action.
                case 8:
                    ActivityManager am = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
                    am.moveTaskToFront(getTaskId(), ActivityManager.MOVE_TASK_NO_USER_ACTION);
                    break;

                // Rebuilds the quick-reply list; when the shared array is null or empty, the
                // previous replies are kept.
                case 9://trumpet responce messages
                    if(AppSocket.trumpetResponceArray!=null && AppSocket.trumpetResponceArray.length()>0){
                        responce.clear();
                        for(int i=0;i<AppSocket.trumpetResponceArray.length();i++){
                            String str = AppSocket.trumpetResponceArray.opt(i).toString();
                            responce.add(Helper.getInstance().replaceString(str));
                        }
                    }
                    break;
            }
        }
    };
    /**
     * Fetched lazily in onCreate, sendReadMessage and storeOfflineUnreadMessages; sendTextMessage
     * relies on one of these having run first.
     */
    ConversationTable conversationTable;
    @SuppressLint("MissingPermission")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // An empty shared list means there is nothing to show, so the activity closes right away
        // without inflating its layout.
        if(AppSocket.messageList!=null && AppSocket.messageList.size()==0){
            finish();
        }else{
            setContentView(R.layout.trumpet_view);
            // These flags let the card stack appear over the lock screen and wake the display;
            // onDestroy clears them.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
            // The handler must be registered before initView and playSound so that close and
            // refresh messages reach this instance.
            HandlerHolder.trumpetService = uiHanlder;
            if (conversationTable == null)
                conversationTable = ConversationTable.getInstance(getApplicationContext());
            initView();
            // On Android O and later, starts the foreground service unless Helper reports it
            // already running, and clears the trumpet notification because the full screen now
            // shows the content.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isServiceRunning = Helper.getInstance().isMyServiceRunning(ShowForgroundService.class, TrumpetActivity.this);
                if (!isServiceRunning) {
                    Intent serviceIntent = new Intent(context, ShowForgroundService.class);
                    startForegroundService(serviceIntent);
                }
                Helper.getInstance().clearTheTrumpetNotification(this);
            }
            // If the tone from CreateFullScreenNotification is still playing, playSound returns
            // without restarting it.
            playSound();
        }
    }

    /**
     * Loads the quick replies, wires the Close All and counter labels, sizes the card container
     * from the screen width and attaches the pager to a copy of the shared list.
     */
    private void initView(){
        linearLayoutManager = new LinearLayoutManager(getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);
        if(AppSocket.trumpetResponceArray!=null && AppSocket.trumpetResponceArray.length()>0){
            for(int i=0;i<AppSocket.trumpetResponceArray.length();i++){
                String str = AppSocket.trumpetResponceArray.opt(i).toString();
                responce.add(Helper.getInstance().replaceString(str));
            }
        }
        tvCloseView = findViewById(R.id.tvCloseAll);
        tvCountOfViews = findViewById(R.id.tvCountOfViews);
        // Close All goes through the same -1 handler message as every other close path instead of
        // finishing directly.
        tvCloseView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(HandlerHolder.trumpetService!=null)
                    HandlerHolder.trumpetService.obtainMessage(-1).sendToTarget();
            }
        });
        ConstraintLayout ccLayout = findViewById(R.id.ccLayout);
        ViewGroup.LayoutParams layout = ccLayout.getLayoutParams();
        // Sizes derive from AppSocket.deviceWidth, e.g. 1080 gives container height 1080+360=1440
        // and width 1080-135=945, deviceHeight 1080+270=1350 and thus a 675-pixel preview.
        layout.height = AppSocket.deviceWidth+AppSocket.deviceWidth/3;
        deviceHeight = AppSocket.deviceWidth+AppSocket.deviceWidth/4;
        layout.width = AppSocket.deviceWidth - (AppSocket.deviceWidth/8);
        deviceWidth = AppSocket.deviceWidth - (AppSocket.deviceWidth/8);
        ccLayout.setLayoutParams(layout);
        swipeStack = findViewById(R.id.swipeStack);
        // The local list is a separate copy, so later removals have to update both lists.
        messages.clear();
        messages.addAll(AppSocket.messageList);
        adapter = new TrumpetAdapter();
        swipeStack.setAdapter(adapter);
        swipeStack.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
            @Override
            public void onPageSelected(int position) {
                try {
                    // Leaving a page that is playing audio or video stops and releases the shared
                    // player and cancels the tick. All pages are then rebuilt so no card keeps
                    // showing a pause icon or running video.
                    if(mediaPlaying){
                        mediaPlaying = false;
                        if(mplayer!=null){
                            mplayer.stop();
                            mplayer.release();
                            mplayer = null;
                        }
                        if(runnable!=null){
                            if(mHandler!=null) {
                                mHandler.removeCallbacks(runnable);
                                mHandler = null;
                            }
                        }
                        adapter.notifyDataSetChanged();
                    }
                    currentPosition = position;
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            tvCountOfViews.setVisibility(messages.size() > 1 ? View.VISIBLE : View.GONE);
                            tvCountOfViews.setText((currentPosition + 1) + "/" + messages.size());
                        }
                    });
                }catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * Linear scan of the local list by message id; it returns false for an empty list and skips
     * entries with a null id.
     */
    public boolean checkIsAvailableMessageIdOrNot(String messageId) {
        if (messages != null && messages.size() > 0) {
            for (int i = 0; i < messages.size(); i++) {
                if (messages.get(i) != null && messages.get(i).getMessageId() != null && messages.get(i).getMessageId().equals(messageId)) {
                    return true;
                }
            }
        }
        return false;
    }

    TextView tvCloseView,tvCountOfViews;

    /**
     * Builds one card view per message. It implements the highlight listener with empty callbacks
     * only so that it can be handed to CodingView for code snippets.
     */
    public class TrumpetAdapter extends PagerAdapter implements CodingView.OnHighlightListener {
        @Override
        public void onStartCodeHighlight() {

        }

        @Override
        public void onFinishCodeHighlight() {

        }

        @Override
        public void onLanguageDetected(LanguageNew language, int matchedPercent) {

        }

        @Override
        public void onFontSizeChanged(int sizeInSp) {

        }

        @Override
        public void onLineClicked(int lineNumber, String content) {

        }

        /**
         * Inflates a card and shows only the section for its messageType. The types handled are 0
         * text, 1 attachment, 2 contact, 3 location, 23 voice, 24 link preview and 26 code
         * snippet; types above 29 show an update prompt instead.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            isUpdatedTheAdapter = true;
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.row_item, container, false);
            History message = messages.get(position);
            // Dismisses one card: the read receipt goes out first, then the message leaves both
            // lists. checkAndCloseTheService then finishes the activity if nothing remains.
            view.findViewById(R.id.ivCloseTheSingleView).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sendReadMessage(message);
                        AppSocket.messageList.remove(message);
                        messages.remove(message);
                        notifyDataSetChanged();
                        checkAndCloseTheService();
                    }catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
            TextView nameHeader =  view.findViewById(R.id.name_letter);
            TextView userName =  view.findViewById(R.id.userName);
            TextView tvGroupName =  view.findViewById(R.id.tvGroupName);
            ImageView profileImg =  view.findViewById(R.id.profile_img);
            ImageView gpImage =  view.findViewById(R.id.groupIcon);
            TextView tvMessage = view.findViewById(R.id.tvMessage);
            tvMessage.setVisibility(message.messageType == 0 ? View.VISIBLE : View.GONE);
            // The code treats categories 1 and 2 with the image preview (2 also gets a play button
            // and a .jpg thumbnail), 3 with the audio player, and any other value with the
            // document row.
            int attachment = FileFormatHelper.getInstance().getFileIconPath(message.getAttachment());
            RelativeLayout rlAttachmentView = view.findViewById(R.id.rlAttachmentView);
            RelativeLayout rlImageView = view.findViewById(R.id.rlImageView);
            RelativeLayout rlDocView = view.findViewById(R.id.rlDocument);
            RelativeLayout rlDocPreviewView = view.findViewById(R.id.rlDocPreivewView);
            rlImageView.setVisibility(attachment == 1 || attachment == 2 ? View.VISIBLE : View.GONE);
            rlDocView.setVisibility(attachment == 1 || attachment == 2 ? View.GONE : View.VISIBLE);
            // Type 1 attachments other than audio use the preview block; audio attachments use
            // rlAudioView instead.
            rlAttachmentView.setVisibility(message.messageType == 1 && attachment != 3 ? View.VISIBLE : View.GONE);
            ImageView ivAttachmentView = view.findViewById(R.id.ivAttachmentView);
            ImageView ivICon = view.findViewById(R.id.attachment_preview);
            ImageView ivVideoButton = view.findViewById(R.id.ivVideoButton);
            ImageView ivGifView = view.findViewById(R.id.ivGifView);
            TextView tvCaption = view.findViewById(R.id.tvCaption);
            TextView tvFileName = view.findViewById(R.id.attachment_fileName);
            VideoView vvVideoView = view.findViewById(R.id.vvVideoView);

            ProgressBar progressView = view.findViewById(R.id.progressView);

            RelativeLayout rlContactView =  view.findViewById(R.id.rlContactView);
            rlContactView.setVisibility(message.messageType == 2?View.VISIBLE:View.GONE);
            ImageView contactPhoto = view.findViewById(R.id.contactPic);
            TextView contactName = view.findViewById(R.id.contactName);
            TextView contactNumber = view.findViewById(R.id.contactPhone);
            ImageButton callContact = view.findViewById(R.id.sharedContactCall);
            ImageButton addtoContacts = view.findViewById(R.id.sharedContactAddtoContacts);

            RelativeLayout rlLocationView = view.findViewById(R.id.rlLocationView);
            RelativeLayout locationHolder = view.findViewById(R.id.locationHolder);
            rlLocationView.setVisibility(message.messageType == 3?View.VISIBLE:View.GONE);
            MapView mapView = view.findViewById(R.id.sharedLocationMap);
            TextView locationName = view.findViewById(R.id.locationName);
            TextView locationAddress = view.findViewById(R.id.locationAddress);

            //metadata views
            RelativeLayout rlMetaDataView = view.findViewById(R.id.rlMetaDataView);
            rlMetaDataView.setVisibility(message.messageType == 24?View.VISIBLE:View.GONE);
            ImageView metaDataImage = view.findViewById(R.id.metadata_image);
            TextView metaDataTitle = view.findViewById(R.id.metadata_title);
            TextView metaDataDescription = view.findViewById(R.id.metadata_description);
            TextView metaDataWebsite = view.findViewById(R.id.metadata_website);

            RelativeLayout rlCodeSnippetView = view.findViewById(R.id.rlCodeSnippetView);
            rlCodeSnippetView.setVisibility(message.messageType == 26 ? View.VISIBLE : View.GONE);
            CodingView cvCodeView = view.findViewById(R.id.cvCodeView);

            RelativeLayout rlAudioView = view.findViewById(R.id.rlAudioView);
            // Audio controls appear for attachment or voice messages whose file category is audio;
            // the voice case below also forces them visible.
            rlAudioView.setVisibility((message.messageType == 1 ||  message.messageType == 23) && attachment == 3 ? View.VISIBLE : View.GONE);
            ImageButton playButton = view.findViewById(R.id.playAudio);
            TextView audioProgressTime = view.findViewById(R.id.audioMessageTime);
            SeekBar audioProgress = view.findViewById(R.id.audioProgress);

            // One-to-one chats with a global user show the globe icon. Otherwise the icon appears
            // only for groups, with groupType 2 getting the air-group drawable.
            if(message.getEntityType() == 1 && message.getIsGlobalUser()==1){
                gpImage.setImageResource(R.drawable.ic_globe_user);
            }else{
                gpImage.setVisibility(message.getEntityType() == 2 ? View.VISIBLE : View.GONE);
                gpImage.setImageResource(message.getGroupType() == 2 ? R.drawable.ic_airgroup_24 : R.drawable.ic_group_blue);
            }

            tvGroupName.setText(message.getEntityName());
            tvGroupName.setVisibility(message.getEntityType() == 2 ? View.VISIBLE : View.GONE);

            ImageView sentButon = view.findViewById(R.id.ivSendButton);

            ImageView orangeMember = view.findViewById(R.id.iv_orange_member_view);
            // The orange badge follows the user flag for one-to-one chats and the group flag for
            // groups.
            orangeMember.setVisibility(((message.entityType == 1 &&  message.isOrangeMember()) || (message.entityType == 2 &&  message.isOrangeGroup())) ? View.VISIBLE : View.GONE);

            EditText editText = view.findViewById(R.id.etMessage);
            // Pages are recreated on every data change, so the draft stored on the History object
            // is restored here; without it, text typed on a card would vanish whenever another
            // card changed.
            if (message.getEnteredText() != null && !message.getEnteredText().trim().isEmpty() && !message.getEnteredText().trim().equals("null")) {
                editText.setText(message.getEnteredText());
            }
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Each edit is copied back into the History object, which lets the draft
                    // survive page recreation.
                    message.setEnteredText(s.toString());
                }
            });

            // Shows the rounded avatar when a picture path exists, otherwise the initials that
            // Helper derives from the entity name.
            if (message.entityPic != null && !message.entityPic.isEmpty()) {
                profileImg.setVisibility(View.VISIBLE);
                nameHeader.setVisibility(View.GONE);
                String url = Helper.getInstance().getAttachmentPath(getApplicationContext(), message.entityPic);
                Glide.with(getApplicationContext())
                        .load(url)
                        .error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_user_pic))
                        .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_no_user_pic))
                        .transform(new GlideRoundImageTransform(TrumpetActivity.this))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(profileImg);

            } else {
                profileImg.setVisibility(View.GONE);
                nameHeader.setVisibility(View.VISIBLE);
                nameHeader.setText(Helper.getInstance().getTheFirstCharFromEachWord(message.entityName));
            }
            // One-to-one cards are titled with the contact's name; group cards with the sender's
            // name, while the group name shows in tvGroupName.
            userName.setText(Helper.getInstance().captilizeText(message.entityType == 1 ? message.entityName : message.getSenderName()));
            RecyclerView trumpetRes = view.findViewById(R.id.rcvTrumpResponce);
            trumpetRes.setLayoutManager(new LinearLayoutManager(container.getContext(),LinearLayoutManager.HORIZONTAL,false));
            // Per-card handler that receives a tapped quick reply as what 1 and appends it after a
            // space, e.g. draft "Hi" plus "On my way" becomes "Hi On my way" with the cursor at
            // the end.
            TrumpResponceAdapter adapter = new TrumpResponceAdapter(new Handler(){
                @Override
                public void handleMessage(@NonNull Message msg) {
                    super.handleMessage(msg);
                    if(msg.what==1){
                        String text = editText.getText().toString()+" "+(String)msg.obj;
                        editText.setText(text);
                        editText.setSelection(editText.length());
                    }
                }
            });
            // The reply strip is hidden when the shared response array is null or empty.
            if(AppSocket.trumpetResponceArray!=null && AppSocket.trumpetResponceArray.length()>0){
                trumpetRes.setVisibility(View.VISIBLE);
            }else{
                trumpetRes.setVisibility(View.GONE);
            }
            trumpetRes.setAdapter(adapter);
            RelativeLayout rlUpdateApp = view.findViewById(R.id.rlUpdateAppView);
            rlUpdateApp.setVisibility(message.getMessageType() > 29 ? View.VISIBLE : View.GONE);
            ImageView ivUpdateView = view.findViewById(R.id.ivUpdateMessageImg);
            TextView tvUpdateText = view.findViewById(R.id.tvUpdateText);
            TextView tvUpdateButton = view.findViewById(R.id.tvUpdateButton);
            TextView tvIWillUpdateLater = view.findViewById(R.id.tvIwillUpdateLater);

            // Tapping a document opens the local file once it is downloaded; otherwise it opens
            // the in-app viewer on the remote path from Helper.getAttachmentPath.
            if (message.getMessageType() == 1 && attachment != 1 && attachment != 2 && attachment != 3) {
                rlDocPreviewView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (message.getAttachmentDownloaded() == 1) {
                            Navigation.getInstance().openFiles(AppSocket.context, message.getAttachment(), message.getId());
                        } else {
                            Navigation.getInstance().docViewer(getSupportFragmentManager(), Helper.getInstance().getAttachmentPath(AppSocket.context, message.getAttachment()), message.getId());
                        }
                    }
                });
            }

            // Types above 29 hide every content section and show only the update prompt; this
            // branch attaches no send handler.
            if (message.getMessageType() > 29) {
                tvMessage.setVisibility(View.GONE);
                rlAttachmentView.setVisibility(View.GONE);
                rlAudioView.setVisibility(View.GONE);
                rlContactView.setVisibility(View.GONE);
                rlCodeSnippetView.setVisibility(View.GONE);
                rlLocationView.setVisibility(View.GONE);
                rlMetaDataView.setVisibility(View.GONE);
                tvUpdateText.setText(AppSocket.context.getResources().getString(R.string.Please_update_the_app_to_see_this_message));
                tvUpdateButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tries the store app's market link first and falls back to the web page
                        // when no activity handles it.
                        final String appPackageName = getPackageName(); // getPackageName() from Context or Activity object
                        try {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                        } catch (ActivityNotFoundException anfe) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                        }
                    }
                });
            } else {
                switch (message.getMessageType()) {
                    case 0:
                        // Special characters are converted by Helper, and LinkMovementMethod makes
                        // any links in the text tappable.
                        tvMessage.setText(Helper.getInstance().replaceSpecialChar(messages.get(position).getMessage()));
                        tvMessage.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    case 1:
                        ivVideoButton.setVisibility(attachment == 2 ? View.VISIBLE : View.GONE);
                        ivVideoButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                try {
                                    // mediaPlaying lets a page switch stop playback and rebuild
                                    // the pages.
                                    mediaPlaying = true;
                                    progressView.setVisibility(View.VISIBLE);
                                    String videoUrl = message != null ? message.getAttachment() : "";
                                    // A downloaded video plays from its stored attachment path;
                                    // otherwise the remote path from Helper is streamed.
                                    String videoPath = message.getIsDownloaded() != 1 ? Helper.getInstance().getAttachmentPath(getApplicationContext(), message.getAttachment()) : videoUrl;
                                    ivAttachmentView.setVisibility(View.INVISIBLE);
                                    vvVideoView.setVisibility(View.VISIBLE);
                                    vvVideoView.setVideoURI(Uri.parse(videoPath));
                                    vvVideoView.requestFocus();
                                    vvVideoView.start();
                                    ivVideoButton.setVisibility(View.GONE);

                                    final MediaController mediaController = new MediaController(TrumpetActivity.this);
                                    mediaController.setAnchorView(vvVideoView);
                                    mediaController.setMediaPlayer(vvVideoView);
                                    vvVideoView.setMediaController(mediaController);

                                    vvVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                        @Override
                                        public void onPrepared(MediaPlayer mp) {
                                            // The spinner stays visible until the stream is
                                            // prepared and starts.
                                            mp.start();
                                            progressView.setVisibility(View.GONE);
                                        }
                                    });
                                    // When playback ends, the thumbnail and play button return and
                                    // the pages are rebuilt to a clean state.
                                    vvVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                        @Override
                                        public void onCompletion(MediaPlayer mp) {
                                            try {
                                                mediaPlaying = false;
                                                vvVideoView.setVisibility(View.GONE);
                                                ivAttachmentView.setVisibility(View.VISIBLE);
                                                ivVideoButton.setVisibility(View.VISIBLE);
                                                TrumpetAdapter.this.notifyDataSetChanged();
                                            }catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    // Returning true marks the error as handled, so VideoView does
                                    // not show its own error dialog.
                                    vvVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                                        @Override
                                        public boolean onError(MediaPlayer mp, int what, int extra) {
                                            try {
                                                ivAttachmentView.setVisibility(View.VISIBLE);
                                                vvVideoView.setVisibility(View.GONE);
                                                ivVideoButton.setVisibility(View.VISIBLE);
                                                TrumpetAdapter.this.notifyDataSetChanged();
                                                mediaPlaying = false;
                                            }catch (Exception e) {
                                                e.printStackTrace();
                                            }
                                            return true;
                                        }
                                    });
                                }catch (Exception e){
                                    mediaPlaying = false;
                                    e.printStackTrace();
                                }

                            }
                        });
                        ivGifView.setVisibility(FileFormatHelper.getInstance().isGif(message.attachment) ? View.VISIBLE : View.GONE);
                        ivAttachmentView.setVisibility(message.messageType == 1 ? View.VISIBLE : View.GONE);
                        ViewGroup.LayoutParams lp = ivAttachmentView.getLayoutParams();
                        // The preview is half of deviceHeight, e.g. 675 pixels when deviceHeight
                        // is 1350.
                        lp.height = deviceHeight / 2;
                        lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        ivAttachmentView.setLayoutParams(lp);
                        if (message.messageType == 1) {
                            switch (attachment) {
                                case 3:
                                    ivAttachmentView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                                    rlAudioView.setVisibility(View.VISIBLE);
                                    // For a local file the duration is read synchronously. A
                                    // remote source is read on a worker thread, because fetching
                                    // metadata over the network would block the UI; only the label
                                    // update is posted back to the UI thread.
                                    if (message.getIsDownloaded() == 1) {
                                        Uri uri = Uri.fromFile(new File(message.getAttachment()));
                                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                        retriever.setDataSource(TrumpetActivity.this, uri);
                                        String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        try {
                                            retriever.release();
                                        } catch (IOException e) {
                                            e.printStackTrace();
                                        }
                                        long millis = Long.parseLong(ms);
                                        String durationTime = Helper.getInstance().milliSecondsToTimer(millis);
                                        // The formatted duration is stored on the message so the
                                        // completion listener can put the label back after
                                        // playback.
                                        message.setTotalMediaDurationTime(durationTime);
                                        audioProgressTime.setText(durationTime);
                                    } else {
                                        new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    String url = Helper.getInstance().getAttachmentPath(getApplicationContext(), message.getAttachment()).replaceAll(" ", "%20");
                                                    MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                                    retriever.setDataSource(url, new HashMap<String, String>());
                                                    String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                                    retriever.release();
                                                    long millis = Long.parseLong(ms);
                                                    String durationTime = Helper.getInstance().milliSecondsToTimer(millis);
                                                    message.setTotalMediaDurationTime(durationTime);
                                                    runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            audioProgressTime.setText(durationTime);
                                                        }
                                                    });
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        }).start();


                                    }
                                    // Seeks only for touch-driven changes, so the tick loop's own
                                    // setProgress calls do not cause seeks.
                                    audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                        public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
                                            if (mplayer != null && fromTouch) {
                                                mplayer.seekTo(progress);
                                            }
                                        }

                                        public void onStartTrackingTouch(SeekBar seek) {
                                        }

                                        public void onStopTrackingTouch(SeekBar seek) {
                                        }
                                    });
                                    playButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Taps within 2000 ms of the previous one are ignored,
                                            // e.g. a tap at 10.0 s then another at 11.5 s keeps
                                            // only the first.
                                            if (SystemClock.elapsedRealtime() - mLastClickTimes < 2000) {
                                                return;
                                            }
                                            mLastClickTimes = SystemClock.elapsedRealtime();
                                            String audioUrl = message != null ? message.getAttachment() : "";
                                            String audioPath = message.getIsDownloaded() != 1 ? Helper.getInstance().getAttachmentPath(getApplicationContext(), message.getAttachment()).replaceAll(" ", "%20") : audioUrl;
                                            // With no player, a fresh one is created and prepared
                                            // from the source. Otherwise the tap toggles pause and
                                            // resume on the single player that all cards share.
                                            if (mplayer == null) {
                                                mplayer = new MediaPlayer();
                                                playTheMediaPlayer(audioPath, audioProgress, playButton, audioProgressTime, message.getTotalMediaDurationTime());
                                            } else {
                                                if (mplayer != null && mplayer.isPlaying()) {
                                                    mplayer.pause();
                                                    // Pausing cancels the tick and nulls both fields, so
                                                    // updateProgressBar starts a new loop on resume.
                                                    if(mHandler!=null && runnable!=null){
                                                        mHandler.removeCallbacks(runnable);
                                                        mHandler = null;
                                                        runnable = null;
                                                    }
                                                    playButton.setImageResource(R.drawable.ic_play_right_green);
                                                } else {
                                                    playButton.post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            mplayer.start();
                                                            playButton.setImageResource(R.drawable.ic_pause_left_green);
                                                            updateProgressBar(mplayer, playButton, audioProgress, audioProgressTime);
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    });
                                    break;
                                case 1:
                                case 2:
                                    ivAttachmentView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    rlAudioView.setVisibility(View.GONE);
                                    // Images and downloaded videos load their stored path. A
                                    // remote video instead loads a sibling .jpg thumbnail, e.g.
                                    // ".../clip.mp4" becomes ".../clip.jpg".
                                    String path = message.getIsDownloaded() == 1 ? message.getAttachment() : Helper.getInstance().getAttachmentPath(getApplicationContext(), message.getAttachment());
                                    if (attachment == 2 && message.getIsDownloaded() != 1) {
                                        path = Helper.getInstance().getAttachmentPath(getApplicationContext(), message.getAttachment());
                                        path = path.substring(0, path.lastIndexOf(".")) + ".jpg";
                                    }
                                    Glide.with(getApplicationContext())
                                            .load(path)
                                            .error(ContextCompat.getDrawable(TrumpetActivity.this, attachment == 1 ? R.drawable.gallary_black : R.drawable.ic_video))
                                            .placeholder(ContextCompat.getDrawable(TrumpetActivity.this, attachment == 1 ? R.drawable.gallary_black : R.drawable.ic_video))
                                            .diskCacheStrategy(DiskCacheStrategy.ALL)
                                            .into(ivAttachmentView);
                                    break;
                                default:
                                    // Documents show a type icon from Helper and the file name
                                    // with its extension.
                                    ivICon.setImageResource(Helper.getInstance().getAttachmentIcon(attachment));
                                    tvFileName.setText(FileFormatHelper.getInstance().getFileNameWithExt(message.getAttachment()));
                                    break;
                            }
                        }
                        // A real caption wins; otherwise image and video cards fall back to the
                        // file name, and documents show no caption.
                        if (message.getCaption() != null && !message.getCaption().trim().isEmpty() && !message.getCaption().trim().equals("null")) {
                            tvCaption.setText(Helper.getInstance().replaceSpecialChar(message.getCaption()));
                        } else {
                            if (attachment == 2 || attachment == 1) {
                                tvCaption.setText(FileFormatHelper.getInstance().getFileNameWithExt(message.getAttachment()));
                            }
                        }
                        break;
                    case 2:
                        // Contact cards read contact_number and contact_name from the JSON message
                        // body.
                        JSONObject contactDetails = Helper.stringToJsonObject(message.getMessage());
                        contactNumber.setText(contactDetails.optString("contact_number"));
                        contactName.setText(contactDetails.optString("contact_name"));
                        // The icon depends on whether the number resolves to an existing contact
                        // id; the click handler below uses the same test to open a chat or add a
                        // contact.
                        if (Helper.getInstance().checkExitsTroopContact(context, contactDetails.optString("contact_number")) != null && !Helper.getInstance().checkExitsTroopContact(context, contactDetails.optString("contact_number")).trim().isEmpty() && !Helper.getInstance().checkExitsTroopContact(context, contactDetails.optString("contact_number")).trim().equals("null")) {
                            addtoContacts.setImageResource(R.drawable.ic_add_contact_blue);
                        } else {
                            addtoContacts.setImageResource(R.drawable.ic_group_view_profile);
                        }

                        callContact.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Calls directly when Helper reports the call permissions granted;
                                // otherwise it starts the permission flow, which may show the
                                // settings dialog.
                                if (Helper.getInstance().checkCallContactPermissions(TrumpetActivity.this))
                                    Helper.getInstance().call(TrumpetActivity.this, contactDetails.optString("contact_number"));
                                else
                                    requestAppPermissions(Values.Permissions.CONTATCT_PERMISSIONS_LIST, Values.Permissions.CAll_PERMISSION);
                            }
                        });
                        addtoContacts.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                String exitingContactID = Helper.getInstance().checkExitsTroopContact(context, contactDetails.optString("contact_number"));
                                if (exitingContactID != null && !exitingContactID.trim().isEmpty() && !exitingContactID.trim().equals("null")) {
                                    Navigation.getInstance().chat(TrumpetActivity.this, exitingContactID, 1, 0, MainActivity.FILTER_TYPE, "", false, null);
                                } else {
                                    Navigation.getInstance().addNewContact(context, contactDetails.optString("contact_name"), contactDetails.optString("contact_number"));
                                }
                            }
                        });
                        break;
                    case 3:
                        // Location cards read the address, name and coordinates from the JSON
                        // body; MapLocation then starts the embedded map and places the marker.
                        JSONObject locationDetails = Helper.stringToJsonObject(message.getMessage());
                        locationAddress.setText(locationDetails.optString("location_address"));
                        locationName.setText(locationDetails.optString("location_name"));
                        MapLocation maplocation = new MapLocation(mapView, locationDetails);
                        mapView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Navigation.getInstance().openGoogleMaps(AppSocket.context, locationDetails, "");
                            }
                        });
                        break;
                    case 24://link meta data
                        JSONObject metadata = Helper.stringToJsonObject(message.getMessage());
                        // Apostrophes in the image URL, title and description are replaced with
                        // "&apos" before display.
                        Glide.with(context).load(metadata.optString("img").replace("'", "&apos")).placeholder(R.drawable.ic_youtubeimage_preview).diskCacheStrategy(DiskCacheStrategy.SOURCE).error(R.drawable.ic_youtubeimage_preview).into(metaDataImage);
                        metaDataTitle.setText(metadata.optString("title").replace("'", "&apos"));
                        metaDataDescription.setText(metadata.optString("description").replace("'", "&apos"));
                        metaDataWebsite.setText("");
                        break;
                    // Voice messages use the same duration lookup and shared player flow as audio
                    // attachments.
                    case 23://voice message
                        rlAudioView.setVisibility(View.VISIBLE);
                        if (message.getIsDownloaded() == 1) {
                            Uri uri = Uri.fromFile(new File(message.getAttachment()));
                            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                            retriever.setDataSource(TrumpetActivity.this, uri);
                            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            try {
                                retriever.release();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            long millis = Long.parseLong(ms);
                            String durationTime = Helper.getInstance().milliSecondsToTimer(millis);
                            message.setTotalMediaDurationTime(durationTime);
                            audioProgressTime.setText(durationTime);
                        } else {
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        String url = Helper.getInstance().getAttachmentPath(getApplicationContext(), message.getAttachment()).replaceAll(" ", "%20");
                                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                        retriever.setDataSource(url, new HashMap<String, String>());
                                        String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                                        retriever.release();
                                        long millis = Long.parseLong(ms);
                                        String durationTime = Helper.getInstance().milliSecondsToTimer(millis);
                                        message.setTotalMediaDurationTime(durationTime);
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                audioProgressTime.setText(durationTime);
                                            }
                                        });
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }).start();


                        }
                        audioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                            public void onProgressChanged(SeekBar seek, int progress, boolean fromTouch) {
                                if (mplayer != null && fromTouch) {
                                    mplayer.seekTo(progress);
                                }
                            }

                            public void onStartTrackingTouch(SeekBar seek) {
                            }

                            public void onStopTrackingTouch(SeekBar seek) {
                            }
                        });
                        playButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (SystemClock.elapsedRealtime() - mLastClickTimes < 2000) {
                                    return;
                                }
                                mLastClickTimes = SystemClock.elapsedRealtime();
                                String audioUrl = message != null ? message.getAttachment() : "";
                                String audioPath = message.getIsDownloaded() != 1 ? Helper.getInstance().getAttachmentPath(getApplicationContext(), message.getAttachment()).replaceAll(" ", "%20") : audioUrl;
                                if (mplayer == null) {
                                    mplayer = new MediaPlayer();
                                    playTheMediaPlayer(audioPath, audioProgress, playButton, audioProgressTime, message.getTotalMediaDurationTime());
                                } else {
                                    if (mplayer != null && mplayer.isPlaying()) {
                                        mplayer.pause();
                                        if (mHandler != null && runnable != null) {
                                            mHandler.removeCallbacks(runnable);
                                            mHandler = null;
                                            runnable = null;
                                        }
                                        playButton.setImageResource(R.drawable.ic_play_right_green);
                                    } else {
                                        playButton.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                mplayer.start();
                                                playButton.setImageResource(R.drawable.ic_pause_left_green);
                                                updateProgressBar(mplayer, playButton, audioProgress, audioProgressTime);
                                            }
                                        });
                                    }
                                }
                            }
                        });
                        break;
                    case 26: //code snippet
                        // The code comes from the codedata JSON field, then from the attachment
                        // file, and otherwise shows "Loading..." until a download update rebuilds
                        // the card with the file path.
                        String code = "";
                        if(message.getMessage()!=null && !message.getMessage().trim().isEmpty() && !message.getMessage().trim().equals("null")) {
                            try {
                                JSONObject dataObj = Helper.stringToJsonObject(message.getMessage());
                                code = dataObj.optString("codedata");
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                        if(code==null || code.trim().isEmpty() || code.trim().equals("null")){
                            code = Helper.getInstance().getTheFileContent(message.getAttachment());
                        }
                        if(code==null || code.trim().isEmpty() || code.trim().equals("null")){
                            code = "Loading...";
                        }
                        // Configures the highlighter with automatic language detection, line
                        // numbers from 1, no wrapping and zoom; a newline is appended to the code
                        // first.
                        cvCodeView.setOnHighlightListener(this)
                                .setTheme(Theme.ARDUINO_LIGHT)
                                .setCode(code+"\n")
                                .setLanguage(LanguageNew.AUTO)
                                .setWrapLine(false)
                                .setFontSize(14)
                                .setZoomEnabled(true)
                                .setShowLineNumber(true)
                                .setStartLineNumber(1)
                                .apply();
                        break;
                    default:
                        break;
                }
                // Sending ignores a blank draft. Otherwise it marks the message read, sends the
                // reply, drops the card from both lists and closes the screen if it was the last
                // one.
                sentButon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (!editText.getText().toString().trim().isEmpty()) {
                                sendReadMessage(message);
                                sendTextMessage(editText.getText().toString(), message.getEntityType(), message.getEntityId(), message.getMessageId());
                                messages.remove(message);
                                AppSocket.messageList.remove(message);
                                notifyDataSetChanged();
                                checkAndCloseTheService();
                            }
                        }catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                });
            }
            // The inflated view doubles as the page key that isViewFromObject compares against.
            container.addView(view);
            return view;
        }


        /**
         * Fetches the page with Jsoup on the calling thread and prints its keywords and
         * description meta tags. Any failure, such as a missing tag making first() return null, is
         * caught and printed.
         */
        public void printUrlMatadata(String url) {
            try {
                Document doc = Jsoup
                        .connect(url)
                        .ignoreContentType(true)
                        .get();

                String keywords = doc.select("meta[name=keywords]").first().attr("content");
                System.out.println("Meta keyword : " + keywords);

                String description = doc.select("meta[name=description]").get(0).attr("content");
                System.out.println("Meta description : " + description);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        /**
         * Resets the shared player, cancels any running tick, then sets the source and prepares
         * asynchronously. Playback and the tick loop start in onPrepared. Completion releases the
         * player and nulls the field, so the next tap builds a new one.
         */
        private void playTheMediaPlayer(String audioPath, SeekBar audioProgress, ImageView playButton, TextView audioProgressTime, String durationTime) {
            mediaPlaying = true;
            if (mplayer == null) {
                mplayer = new MediaPlayer();
                mplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            }
            if (mHandler == null) {
                mHandler = new Handler();
            } else {
                if(runnable!=null){
                    mHandler.removeCallbacks(runnable);
                }
            }
            if (runnable != null)
                runnable = null;
            // reset returns the player to the idle state, which setDataSource requires even when
            // the instance was used before.
            mplayer.reset();
            try {
                mplayer.setDataSource(audioPath);
                // prepareAsync keeps remote streams from blocking the UI thread; nothing plays
                // until onPrepared runs.
                mplayer.prepareAsync();
            } catch (IOException e) {
                e.printStackTrace();
            }
            mplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                public void onCompletion(MediaPlayer mp) {
                    mediaPlaying = false;
                    if (mHandler != null && runnable != null) {
                        mHandler.removeCallbacks(runnable);
                        mHandler = null;
                    }
                    // On completion the bar and label return to their starting state and the play
                    // icon comes back.
                    audioProgress.setProgress(0);
                    audioProgress.setMax(mp.getDuration());
                    audioProgressTime.setText(durationTime);
                    playButton.setImageResource(R.drawable.ic_play_right_green);
                    mp.release();
                    mplayer = null;
                }
            });
            mplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

                @Override
                public void onPrepared(MediaPlayer mp) {
                    mediaPlaying = true;
                    mp.start();
                    audioProgress.setProgress(0);
                    audioProgress.setMax(mp.getDuration());
                    audioProgressTime.setText("00:00");
                    playButton.setImageResource(R.drawable.ic_pause_left_green);
                    updateProgressBar(mplayer, playButton, audioProgress, audioProgressTime);
                }
            });

        }
        /**
         * Every 1000 ms it copies the player position into the seek bar and label. Once the player
         * is no longer playing it removes and nulls mHandler, so the trailing check does not
         * repost and the loop ends.
         */
        private void updateProgressBar(MediaPlayer mplayer, ImageView playButton, SeekBar audioProgress, TextView audioProgressTime) {
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mplayer != null) {
                        // Storing the running instance lets pause and page-change code remove
                        // exactly this callback.
                        runnable = this;
                        audioProgress.setProgress(mplayer.getCurrentPosition());
                        audioProgress.setMax(mplayer.getDuration());

                        // Integer division truncates, e.g. a position of 65,400 ms gives 65
                        // seconds for calculateTime.
                        long seconds = mplayer.getCurrentPosition() / 1000;
                        String calculateTime = Helper.getInstance().calculateTime((int) seconds);

                        if (mplayer.isPlaying()) {

                        } else {
                            if (mHandler != null) {
                                mHandler.removeCallbacks(this);
                                mHandler = null;
                            }
                        }
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                audioProgressTime.setText(calculateTime);
                            }
                        });
                    }
                    if (mHandler != null)
                        mHandler.postDelayed(this, 1000);
                }
            }, 1000);
        }
        public void addVIews(List<History> messages) {

        }
        /**
         * POSITION_NONE makes the pager treat every page as stale, so each data change recreates
         * all cards; this is how removals and edits become visible.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }
        @Override
        public int getCount() {
            return messages.size();
        }
        /**
         * Location pages get their MapView paused and destroyed here, because MapLocation started
         * its lifecycle manually with onCreate and onResume.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View page = (View) object;
            if (page.findViewById(R.id.rlLocationView).getVisibility() == View.VISIBLE) {
                MapView pageMap = page.findViewById(R.id.sharedLocationMap);
                pageMap.onPause();
                pageMap.onDestroy();
            }
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == ((View) object);
        }
    }

    /**
     * True when the launch intent carries the launched-from-history flag bit.
     */
    protected boolean wasLaunchedFromRecents() {
        return (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }
    boolean isDialogOpened = false;
    @Override
    protected void onResume() {
        isTrumpetViewShowing = true;
        super.onResume();
    }

    @Override
    protected void onPause() {
        isTrumpetViewShowing = false;
        super.onPause();
    }


    /**
     * Stops the alert tone and any card audio. If either list is empty it sends the close message;
     * otherwise it sends the size-change message and refreshes the labels itself.
     */
    private void checkAndCloseTheService() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (mplayer != null) {
            mplayer.stop();
            mplayer.release();
            mplayer = null;
        }
        // Dismissing the last card leaves messages empty, so the -1 message finishes the activity.
        if ((AppSocket.messageList != null && AppSocket.messageList.size() == 0) || (messages != null && messages.size() == 0)) {
            if (HandlerHolder.trumpetService != null)
                HandlerHolder.trumpetService.obtainMessage(-1).sendToTarget();
        } else {
            //size change
            if (HandlerHolder.trumpetService != null)
                HandlerHolder.trumpetService.obtainMessage(-2).sendToTarget();

            // Besides the -2 handler refresh, this also updates the counter's visibility, which
            // the -2 case does not touch.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messages != null && messages.size() > 1) {
                        tvCloseView.setVisibility(View.VISIBLE);
                    } else {
                        tvCloseView.setVisibility(View.GONE);
                    }
                    tvCloseView.setText(getString(R.string.Close_All) + " ( " + messages.size() + " ) ");
                    tvCountOfViews.setVisibility(messages.size() > 1 ? View.VISIBLE : View.GONE);
                    tvCountOfViews.setText((currentPosition + 1) + "/" + messages.size());
                }
            });
        }
    }

    Socket mSocket;
    /**
     * With a connected socket it emits message_read for the current user, with group_id and
     * is_group 1 for groups or sender_id and is_group 0 for direct chats, then marks the row read
     * locally. Without a connection it queues the id.
     */
    private void sendReadMessage(History main) {
        if (main != null) {
            mSocket = getSocket();
            if (mSocket != null && mSocket.connected()) {
                try {
                    JSONObject dataObj = new JSONObject();
                    dataObj.put("receiver_id", AppSocket.loginUserID);
                    if (main.getEntityType() == 2) {
                        dataObj.put("group_id", main.getEntityId());
                        dataObj.put("is_group", 1);
                    } else if (main.getEntityType() == 1) {
                        dataObj.put("sender_id", main.getEntityId());
                        dataObj.put("is_group", 0);
                    }
                    mSocket.emit("message_read", dataObj);

                    if (conversationTable == null) {
                        conversationTable = ConversationTable.getInstance(AppSocket.context);
                    }
                    conversationTable.updateMessageReadStatusByMessageid(main.getMessageId());
                }catch (Exception e){
                    e.printStackTrace();
                }
            } else {
                // An offline read is queued in shared preferences so it can be reported later.
                storeOfflineUnreadMessages(main.getMessageId(), main.getEntityId(), main.getEntityType());
            }
        }
    }

    /**
     * Keeps a JSON array of unread message ids under offline_unread_messages_id_list, adds the id
     * if it is absent and notifies the new-message handler with what 58 and an unread count of 1.
     * Blank or "null" ids are ignored.
     */
    private void storeOfflineUnreadMessages(String messageID, String entityId, int entityType) {
        try {
            if(conversationTable==null){
                conversationTable = ConversationTable.getInstance(AppSocket.context);
            }
            if (messageID != null && !messageID.trim().isEmpty() && !messageID.trim().equals("null")) {
                JSONArray msgIdListJsonArray = new JSONArray();
                SharedPreferences.Editor editor = AppSocket.sharedPreferences.edit();
                // A missing or blank stored value is first replaced by an empty array; otherwise
                // the stored string is parsed.
                if (AppSocket.sharedPreferences.getString("offline_unread_messages_id_list", "") != null && !AppSocket.sharedPreferences.getString("offline_unread_messages_id_list", "").trim().isEmpty() && !AppSocket.sharedPreferences.getString("offline_unread_messages_id_list", "").equals("null")) {
                    String msgIdList = AppSocket.sharedPreferences.getString("offline_unread_messages_id_list", "");
                    if (msgIdList != null && !msgIdList.trim().isEmpty() && !msgIdList.trim().equals("null")) {
                        msgIdListJsonArray = Helper.getInstance().stringToJsonArray(msgIdList);
                    } else {
                        editor.putString("offline_unread_messages_id_list", msgIdListJsonArray.toString()).apply();
                    }
                } else {
                    editor.putString("offline_unread_messages_id_list", msgIdListJsonArray.toString()).apply();
                }
                if (msgIdListJsonArray != null && msgIdListJsonArray.length() > 0) {
                    boolean isAvailable = false;
                    // isAvailable becomes true only when the scan reaches the last entry without a
                    // match, e.g. stored ["a","b"] with id "c" appends it, while id "a" breaks at
                    // index 0 and adds nothing.
                    for (int fetchNo = 0; fetchNo < msgIdListJsonArray.length(); fetchNo++) {
                        if (msgIdListJsonArray.get(fetchNo).toString().equals(messageID)) {
                            break;
                        } else if (fetchNo == (msgIdListJsonArray.length() - 1)) {
                            isAvailable = true;
                            break;
                        }
                    }
                    if (isAvailable)
                        msgIdListJsonArray.put(messageID);

                } else {
                    msgIdListJsonArray.put(messageID);
                }
                editor.putString("offline_unread_messages_id_list", msgIdListJsonArray.toString()).apply();

                if (HandlerHolder.newmessageUiHandler != null) {
                    JSONObject entity = new JSONObject();
                    entity.put("entity_id", entityId);
                    entity.put("entity_type", entityType);
                    entity.put("unread_count", 1);
                    HandlerHolder.newmessageUiHandler.obtainMessage(58, entity).sendToTarget();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void showToast(String stringId) {

    }

    /**
     * Saves the reply locally through ConversationTable.saveReply and stops if no row id comes
     * back. It then tells the conversation or application handler and the new-message handler
     * about the new row id. Finally, if the network is up and the socket connected, it encrypts
     * the text and emits reply_message.
     */
    private void sendTextMessage(String textMsg,int entityType,String entityId,String originalMsgID) {
        try {
            if (textMsg.trim().isEmpty()) {
                return;
            }
            JSONObject dataObj = new JSONObject();
            Calendar cal = Calendar.getInstance();
            // With SimpleDateFormat, six S letters zero-pad the millisecond value, e.g. 123 ms
            // renders as "000123".
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", Locale.getDefault());
            String createdAt = sdf.format(cal.getTime());
            dataObj.put("message_type", 0);
            dataObj.put("message_id", 0);
            dataObj.put("is_forward", 0);
            dataObj.put("is_forkout", 0);
            dataObj.put("sender_id", AppSocket.loginUserID);
            dataObj.put("receiver_id", entityId);
            dataObj.put("attachment", "");
            dataObj.put("is_reply", 1);
            dataObj.put("original_message_id", originalMsgID);
            dataObj.put("is_sync", 0);
            dataObj.put("is_read", 0);
            dataObj.put("is_delivered", 0);
            dataObj.put("created_at", createdAt);
            dataObj.put("updated_at", createdAt);
            dataObj.put("entity", entityType);
            dataObj.put("status",1);
            if (entityType == 1) {
                dataObj.put("is_group", 0);
            } else if (entityType == 2) {
                dataObj.put("is_group", 1);
            }
            dataObj.put("message", textMsg);
            // The local row is written before any network step, so the reply exists locally even
            // when sending fails or is skipped.
            long rowsId = conversationTable.saveReply(dataObj);
            if (rowsId <= 0) {
                return;
            }

            JSONObject transactionID = new JSONObject();
            transactionID.put("devMsgId", rowsId);
            transactionID.put("val", true);
            transactionID.put("count", true);
            // The conversation handler is preferred; the application handler only receives the row
            // id when no conversation handler is registered.
            if (HandlerHolder.conversationHandler != null) {
                HandlerHolder.conversationHandler.obtainMessage(11, transactionID).sendToTarget();
            } else {
                if (HandlerHolder.applicationHandler != null) {
                    JSONObject appHandelObjct = new JSONObject();
                    appHandelObjct.put("store_id", rowsId);
                    appHandelObjct.put("receiver_id", entityId);
                    HandlerHolder.applicationHandler.obtainMessage(2, transactionID).sendToTarget();
                }
            }

            if (HandlerHolder.newmessageUiHandler != null) {
                HandlerHolder.newmessageUiHandler.obtainMessage(11, transactionID).sendToTarget();
            }
            mSocket = getSocket();

            try {
                // With no connectivity the method returns after the local save and handler
                // notices, without touching the socket.
                boolean isInternetAvailable = Helper.getConnectivityStatus(getApplicationContext());
                if (!isInternetAvailable) {
                    return;
                }
                if (mSocket != null && mSocket.connected()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("sender_id", AppSocket.loginUserID);
                    jsonObject.put("receiver_id", entityId);
                    // The device message id is the row id followed by the stored device_id and
                    // uuid_number strings, e.g. row 42 gives "42" plus both values. It also feeds
                    // the encryption key lookup.
                    String attachment16Digit = rowsId + AppSocket.sharedPreferences.getString("device_id", "") + AppSocket.sharedPreferences.getString("uuid_number", "");
                    jsonObject.put("android_dev_msg_id", attachment16Digit);

                    String encryptedMessage = "";
                    try {
                        Helper instance = Helper.getInstance();
                        String cryptkey = instance.getTheEncryptionSecretKey(getApplicationContext(), AppSocket.loginUserID, entityId, entityType, attachment16Digit);
                        encryptedMessage = instance.cryptLibEncryptMessage(textMsg, cryptkey, entityType, entityId);
                    }catch (Exception e) {
                        e.printStackTrace();
                    }
                    // If encryption produced nothing, the reply is not emitted and the method
                    // returns.
                    if (encryptedMessage != null && !encryptedMessage.trim().isEmpty()) {
                        jsonObject.put("message", encryptedMessage);
                    } else {
                        showToast(getApplicationContext().getString(R.string.Cannot_encrypt_messages_to_this) + " " + (entityType == 1 ? getApplicationContext().getString(R.string.user) : getApplicationContext().getString(R.string.group)) + ".");
                        return;
                    }
                    // message_id carries the id of the trumpet message being answered, which links
                    // the reply to it.
                    jsonObject.put("message_id", originalMsgID);
                    jsonObject.put("message_type", 0);
                    jsonObject.put("attachment", "");
                    // The timestamp is taken again at send time and converted by
                    // Helper.localTimeToIndiaTime before going out.
                    createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS",Locale.getDefault()).format(System.currentTimeMillis());
                    String indianTime = Helper.getInstance().localTimeToIndiaTime(createdAt);
                    jsonObject.put("created_at", indianTime);
                    jsonObject.put("status",1);
                    jsonObject.put("platform", 3);
                    jsonObject.put("entity", entityType);
                    mSocket.emit("reply_message", jsonObject);
                } else if (mSocket != null && !mSocket.connected()) {
                    mSocket.connect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * Uses AppSocket.mSocket while the main activity's handler is registered, otherwise the socket
     * of the background service for the current API level. It starts a connect when the socket is
     * disconnected. If neither source applies, the previous mSocket value is returned.
     */
    private Socket getSocket() {
        try {
            if (HandlerHolder.mainActivityUiHandler != null && AppSocket.mSocket != null) {
                mSocket = AppSocket.mSocket;
            } else if (HandlerHolder.backgroundservice != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    mSocket = BackgroundServiceForOreo.getSocketon();
                } else {
                    mSocket = SocketService.getSocketOn();
                }
            }
            if (mSocket != null && !mSocket.connected()) {
                mSocket.connect();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return mSocket;
    }

    /**
     * Fills display metrics from the default display of the window manager.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Starts an embedded MapView by hand and places a marker at the shared coordinates once the
     * map is ready.
     */
    private class MapLocation implements OnMapReadyCallback {
        GoogleMap mGoogleMap;
        SharedLocationObject mSharedLocationObject = new SharedLocationObject();
        JSONObject object = new JSONObject();

        @Override
        public void onMapReady(GoogleMap googleMap) {
            this.mGoogleMap = googleMap;
            MapsInitializer.initialize(TrumpetActivity.this);
            googleMap.getUiSettings().setMapToolbarEnabled(false);
            if (mSharedLocationObject != null)
                updateMapContents();
        }

        public MapLocation(MapView mapView, JSONObject object) {
            // A MapView outside a fragment needs its lifecycle calls forwarded; destroyItem later
            // pauses and destroys it.
            mapView.onCreate(null);
            mapView.onResume();
            mapView.onLowMemory();
            mapView.getMapAsync(this);
            this.object = object;
            if (object != null) {
                try {
                    mSharedLocationObject.setLocationName(object.optString("location_name"));
                    mSharedLocationObject.setLocation(object.optString("location_address"));
                    // Missing coordinates make getDouble throw, which is caught, so points stays
                    // unset and no marker is drawn.
                    mSharedLocationObject.setPoints(new LatLng(object.getDouble("location_latitude"), object.getDouble("location_longitude")));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        private void updateMapContents() {
            if (mSharedLocationObject.points != null) {
                mGoogleMap.clear();
                mGoogleMap.addMarker(new MarkerOptions().position(mSharedLocationObject.points));
                // Centers the camera on the marker at zoom level 15.
                CameraUpdate center = CameraUpdateFactory.newLatLngZoom(mSharedLocationObject.points, 15);
                mGoogleMap.moveCamera(center);
            }
        }
    }

    /**
     * Lollipop and later get ic_notifictation_logo; older versions get notification_imicon.
     */
    private static int getNotificationIcon() {
        boolean useWhiteIcon = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_imicon;
    }

    /**
     * Unregisters the handler, clears both card lists and stops the foreground service. It
     * restores the audio mode and ringer that playSound changed, releases both players and removes
     * the lock-screen window flags.
     */
    @Override
    protected void onDestroy() {
        HandlerHolder.trumpetService = null;
        isTrumpetViewShowing = false;
        isActive = false;
        if (AppSocket.messageList != null && AppSocket.messageList.size() > 0)
            AppSocket.messageList.clear();
        if (messages != null && messages.size() > 0)
            messages.clear();
        if (closeTheService != null)
            closeTheService.stopForground();
        if (audioManager != null) {
            audioManager.setMode(presentMode);
            audioManager.setRingerMode(ringerMode);
        }
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if(mplayer!=null){
            mplayer.stop();
            mplayer.release();
            mplayer = null;
        }
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getIntent().setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        super.onDestroy();
    }

    /**
     * Lets static activity code stop the running service instance without a reference to the
     * concrete class.
     */
    private interface CloseTheService {
        void stopForground();
    }

    /**
     * Foreground service that runs while the stack is shown on Android O and later. onStartCommand
     * publishes the instance to closeTheService, and onDestroy of the activity uses it to stop the
     * service.
     */
    public static class ShowForgroundService extends Service implements CloseTheService {
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            }
            closeTheService = this;
            // START_STICKY asks the system to recreate the service if it is killed while the stack
            // is still showing.
            return Service.START_STICKY;
        }

        private void startMyOwnForeground() {
            String NOTIFICATION_CHANNEL_ID = "com.torviro.troopim";
            String channelName = "TroopIm";
            // The channel uses IMPORTANCE_NONE and the notification minimum priority, keeping the
            // required foreground notification as unobtrusive as the platform allows; tapping it
            // reopens TrumpetActivity.
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(Color.BLUE);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager =  Notifcationmanager.getNotifcationManager(this);
            manager.createNotificationChannel(chan);
            Intent notificationIntent = new Intent(AppSocket.context, TrumpetActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(AppSocket.context, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(getNotificationIcon())
                    .setContentTitle("Trumpet Message")
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationManager.IMPORTANCE_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            // A foreground service on Android O must call startForeground soon after being started
            // with startForegroundService, or the system stops it.
            startForeground(22512, notification);
        }

        @Override
        public void stopForground() {
            // Removes the foreground notification, then stops the service itself.
            stopForeground(true);
            stopSelf();
        }

        @Nullable
        @Override
        public IBinder onBind(Intent intent) {
            // The service is started, not bound, so binding returns null.
            return null;
        }
    }



    /**
     * Raises a trumpet from outside the activity. It marks it active and starts the tone, then
     * posts a max-priority notification whose full-screen intent opens TrumpetActivity in a new
     * task. NEW_TASK is needed because the given context may not be an activity.
     */
    @SuppressLint("MissingPermission")
    public static void CreateFullScreenNotification(Context context, JSONObject dataObj) {

        Intent fullScreenIntent = new Intent(context, TrumpetActivity.class);
        fullScreenIntent.putExtra("message", dataObj.toString());
        fullScreenIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        isActive = true;
        playSound();

        PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(context, 0,
                fullScreenIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // setPriority(2) is the PRIORITY_MAX value, which older platforms use to decide on
        // heads-up or full-screen display.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,
                CHANNEL_ID)
                .setSmallIcon(getNotificationIcon())
                .setContentTitle("Trumpet")
                .setContentText("Trumpet Message")
                .setPriority(2)
                .setCategory(NotificationCompat.CATEGORY_REMINDER)
                .setContentIntent(fullScreenPendingIntent)
                .setAutoCancel(false)
                .setFullScreenIntent(fullScreenPendingIntent, true);
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.notify(NOTIFICATION_ID, builder.build());
    }


    /**
     * Plays the configured alert tone unless one is already playing. It saves the audio mode and
     * ringer, forces normal mode and maximum music volume, and restores mode and ringer when the
     * tone completes.
     */
    private static void playSound() {
        if (mediaPlayer != null && mediaPlayer.isPlaying())
            return;

        if (mediaPlayer == null)
            mediaPlayer = new MediaPlayer();
        if (audioManager == null)
            audioManager = (AudioManager) AppSocket.context.getSystemService(AUDIO_SERVICE);
        // The held player, including one created just above, is released before MediaPlayer.create
        // assigns a new one.
        mediaPlayer.release();
        // trumpetMusicType picks one of four bundled tones; any other value uses the same tone as
        // type 1.
        switch (AppSocket.trumpetMusicType) {
            case 1:
                mediaPlayer = MediaPlayer.create(AppSocket.context, R.raw.trumpet_tone_3);
                break;
            case 2:
                mediaPlayer = MediaPlayer.create(AppSocket.context, R.raw.trumpet_tone_2);
                break;
            case 3:
                mediaPlayer = MediaPlayer.create(AppSocket.context, R.raw.trumpet_tone_1);
                break;
            case 4:
                mediaPlayer = MediaPlayer.create(AppSocket.context, R.raw.tune4);
                break;
            default:
                mediaPlayer = MediaPlayer.create(AppSocket.context, R.raw.trumpet_tone_3);
                break;
        }
        // Captured before anything changes, so the completion listener and onDestroy can restore
        // the user's settings.
        presentMode = audioManager.getMode();
        ringerMode = audioManager.getRingerMode();
        audioManager.setMode(AudioManager.MODE_NORMAL);
        int maxVol = audioManager.getStreamVolume(audioManager.getMode());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            boolean isMute = audioManager.isStreamMute(AudioManager.STREAM_MUSIC);
        }
        audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // Raises the music stream to its maximum with no flags, so no volume UI is shown.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.setVolume(100.0f, 100.0f);
            mediaPlayer.start();
            mediaPlayer.setLooping(false);
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(final MediaPlayer mp) {
                    if (audioManager != null) {
                        audioManager.setMode(presentMode);
                        audioManager.setRingerMode(ringerMode);
                        if (ringerMode == AudioManager.RINGER_MODE_SILENT) {
                            mediaPlayer.setVolume(0.0f, 0.0f);
                        }else if(ringerMode == AudioManager.RINGER_MODE_VIBRATE){
                            mediaPlayer.setVolume(0.0f, 0.0f);
                        }
                        else {
                            mediaPlayer.setVolume(0.0f, maxVol);
                        }
                    }
                }
            });
        }
    }



    /**
     * On API 23 and later it walks the permissions. One that is denied, has no rationale and was
     * asked before counts as never-ask-again: the settings dialog is shown and the loop stops. A
     * first-time denial is only recorded. If no dialog was shown, all permissions are then
     * requested.
     */
    public void requestAppPermissions(final String[] requestedPermissions,
                                      final int requestCode) {
        try {
            if (Build.VERSION.SDK_INT >= 23) {
                ischeckTheNeverAskAgain = false;
                for (String permission : requestedPermissions) {
                    boolean shouldShowRequestPermissionRationale = ActivityCompat.shouldShowRequestPermissionRationale(this, permission);
                    if (!shouldShowRequestPermissionRationale) {
                        int permissionCheck = ActivityCompat.checkSelfPermission(this, permission);
                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                            //permission denied: show the never ask again dialog or
                            //remember the first request
                            if (!PreferencesUtil.isFirstTimeAskingPermission(this, permission)) {
                                // When set, this flag suppresses the system request below, so the
                                // user sees only the settings dialog.
                                ischeckTheNeverAskAgain = true;
                                showPermissionDialog(permission, requestCode);
                                break;
                            } else {
                                //user has denied permission but not checked never show again.
                                PreferencesUtil.firstTimeAskingPermission(this, permission, false);
                            }
                        }
                    }
                }
                if (!ischeckTheNeverAskAgain) {
                    requestPermissions(requestedPermissions, requestCode);
                }
            }
        }catch (Exception e ){
            e.printStackTrace();
        }
    }
    /**
     * Reset at the start of each request and set when the never-ask-again dialog is chosen.
     */
    boolean ischeckTheNeverAskAgain = false;
    private void showPermissionDialog(String permissionCode, int requestCode) {
        try {
            Navigation.getInstance().permissionDialog(this, permissionCode, requestCode, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void cancel() {

    }

    /**
     * Opens this app's details page in system settings so the user can grant a permanently denied
     * permission.
     */
    @Override
    public void Accept() {
        Intent intent = new Intent();
        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivityForResult(intent, 0);
    }

    /**
     * Timestamp of the last accepted play tap, shared by all cards for the 2000 ms debounce.
     */
    long mLastClickTimes = 0l;
    /**
     * True while card audio or video plays, so a page switch knows to stop playback and rebuild
     * the pages.
     */
    boolean mediaPlaying = false;
    /**
     * One player shared by every card's audio controls, so only one clip plays at a time.
     */
    MediaPlayer mplayer = null;

    /**
     * Finds the snippet by message_id in both lists, marks it downloaded and points attachment at
     * the new path. It then rebuilds the pages so the card reads the file instead of showing
     * "Loading...".
     */
    private void updateTheCodeSnippetView(JSONObject data) {
        for(int i=0;i<AppSocket.messageList.size();i++){
            if(AppSocket.messageList!=null && AppSocket.messageList.size()>0) {
                History codeSnippetView = AppSocket.messageList.get(i);
                if(codeSnippetView.messageId.equals(data.optString("message_id"))){
                    AppSocket.messageList.get(i).setAttachmentDownloaded(1);
                    AppSocket.messageList.get(i).setIsDownloaded(1);
                    AppSocket.messageList.get(i).attachment = data.optString("path");
                    break;
                }
            }
        }
        for(int i=0;i<messages.size();i++){
            if(messages!=null && messages.size()>0) {
                History codeSnippetViewHistory = messages.get(i);
                if(codeSnippetViewHistory.messageId.equals(data.optString("message_id"))){
                    messages.get(i).setAttachmentDownloaded(1);
                    messages.get(i).setIsDownloaded(1);
                    messages.get(i).attachment = data.optString("path");
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(adapter!=null){
                                    adapter.notifyDataSetChanged();
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                }
            }
        }
    }

    boolean isUpdatedTheAdapter = false;
    /**
     * Data source of TrumpetAdapter; every update path changes it alongside AppSocket.messageList.
     */
    List<History> messages = new ArrayList();
    /**
     * Copies the new text, type and edited time onto the first matching entry in each list, then
     * rebuilds the pages so the card shows the edited content.
     */
    private void updateTheTrumpetMessageEdit(JSONObject filterMessge) {
        if(AppSocket.messageList!=null && AppSocket.messageList.size()>0) {
            for(int i=0;i<AppSocket.messageList.size();i++){
                if(AppSocket.messageList.get(i).messageId.equals(filterMessge.optString("message_id"))){
                    AppSocket.messageList.get(i).message = filterMessge.optString("message");
                    AppSocket.messageList.get(i).messageType = filterMessge.optInt("message_type");
                    AppSocket.messageList.get(i).edittedAt = filterMessge.optString("edited_at");
                    break;
                }
            }
            for(int i=0;i<messages.size();i++){
                if(messages.get(i).messageId.equals(filterMessge.optString("message_id"))){
                    messages.get(i).message = filterMessge.optString("message");
                    messages.get(i).messageType = filterMessge.optInt("message_type");
                    messages.get(i).edittedAt = filterMessge.optString("edited_at");
                    break;
                }
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    try {
                        if(adapter!=null){
                            adapter.notifyDataSetChanged();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Removes the first entry with the given id from each list. It closes the activity if either
     * list became empty, otherwise rebuilds the pages and refreshes the labels.
     */
    private void removeTheTrumpetMessae(String messageId) {
        if(AppSocket.messageList!=null && AppSocket.messageList.size()>0) {
            for(int i=0;i<AppSocket.messageList.size();i++){
                if(AppSocket.messageList.get(i).messageId.equals(messageId)){
                    AppSocket.messageList.remove(i);
                    break;
                }
            }
            for(int i=0;i<messages.size();i++){
                if(messages.get(i).getMessageId().equals(messageId)){
                    messages.remove(i);
                    break;
                }
            }
            if((AppSocket.messageList!=null && AppSocket.messageList.size()==0) || (messages!=null && messages.size()==0)){
                uiHanlder.obtainMessage(-1).sendToTarget();
            }else{
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(adapter!=null){
                                adapter.notifyDataSetChanged();
                                if(AppSocket.messageList!=null && AppSocket.messageList.size()>1){
                                    tvCloseView.setVisibility(View.VISIBLE);
                                }else{
                                    tvCloseView.setVisibility(View.GONE);
                                }
                                // This Close All count is taken from the shared list, while the
                                // counter uses the local list.
                                tvCloseView.setText(getString(R.string.Close_All)+"( "+AppSocket.messageList.size()+" )");
                                tvCountOfViews.setText((currentPosition+1)+"/"+messages.size());
                            }
                        }catch (Exception e){
                            e.printStackTrace();
                        }
                    }
                });
            }
        }
    }

    /**
     * Removes every card whose id appears in the filter from both lists, then closes the screen or
     * refreshes the labels. For example, ids [a,b,c,d] with filter [b,d] collect indices [1,3],
     * remove 3 then 1 and leave [a,c].
     */
    private void updateTheTrumpetView(JSONArray filter) {
        if(filter!=null && filter.length()>0) {
            if (AppSocket.messageList != null && AppSocket.messageList.size() > 0) {
                List<Integer> position = new ArrayList<>();
                for(int i=0;i<filter.length();i++){
                    for(int k=0;k<AppSocket.messageList.size();k++){
                        // The contains check keeps one index per entry, so a filter listing the
                        // same id twice removes that card only once.
                        if(AppSocket.messageList.get(k).messageId.equals(filter.opt(i).toString()) && !position.contains(k)){
                            position.add(k);
                        }
                    }
                }
                if(position.size()>0){
                    // remove from the highest index so earlier removals do not shift later ones
                    Collections.sort(position, Collections.reverseOrder());
                    for(int k=0;k<position.size();k++){
                        AppSocket.messageList.remove((int)position.get(k));
                    }
                }
                // The same index collection runs on the local list separately, because its order
                // can differ from the shared list.
                List<Integer> positionMessages = new ArrayList<>();
                for(int i=0;i<filter.length();i++){
                    for(int k=0;k<messages.size();k++){
                        if(messages.get(k).getMessageId().equals(filter.opt(i).toString()) && !positionMessages.contains(k)){
                            positionMessages.add(k);
                        }
                    }
                }
                if(positionMessages.size()>0){
                    Collections.sort(positionMessages, Collections.reverseOrder());
                    for(int k=0;k<positionMessages.size();k++){
                        messages.remove((int)positionMessages.get(k));
                    }
                }
                // The activity closes when either list is empty, matching the rule in the other
                // removal paths.
                if((AppSocket.messageList!=null && AppSocket.messageList.size()==0) || (messages!=null && messages.size()==0)){
                    uiHanlder.obtainMessage(-1).sendToTarget();
                }else{
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if(adapter!=null){
                                    adapter.notifyDataSetChanged();
                                    if(messages!=null && messages.size()>1){
                                        tvCloseView.setVisibility(View.VISIBLE);
                                    }else{
                                        tvCloseView.setVisibility(View.GONE);
                                    }
                                    tvCloseView.setText(getString(R.string.Close_All)+" ( "+messages.size()+" ) ");
                                    tvCountOfViews.setText((currentPosition+1)+"/"+messages.size());
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }
        }
    }

    /*******************
     * TrumpetResponce Adapter Start Here
     *********************/
    public class TrumpResponceAdapter extends RecyclerView.Adapter<TrumpResponceAdapter.ViewHolder>{

        /**
         * Shows the shared quick-reply strings as tappable chips; a tap sends the chip's text as
         * what 1 to the owning card's handler, which appends it to that card's draft.
         */
        Handler uiHanlder =null;
        public TrumpResponceAdapter(Handler uiHanlder){
            this.uiHanlder = uiHanlder;
        }
        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.trumpet_reply_item, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull  ViewHolder holder, int position) {
            // Binds from the outer responce list, so a case 9 rebuild affects every card's strip.
            holder.tvTagName.setText(responce.get(position));
            holder.tvTagName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The text is read from the view at tap time, so it matches what the user
                    // sees.
                    uiHanlder.obtainMessage(1,holder.tvTagName.getText().toString()).sendToTarget();
                }
            });
        }

        @Override
        public int getItemCount() {
            // Counts the same outer list that onBindViewHolder reads, keeping positions in range.
            return responce.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            TextView tvTagName;
            public ViewHolder(@NonNull  View itemView) {
                super(itemView);
                tvTagName = itemView.findViewById(R.id.tvTagName);
            }
        }
    }

    /*******************
     * TrumpetResponce Adapter End Here
     *********************/
}
