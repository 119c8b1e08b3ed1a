/*
 * Shows the shared media of one conversation, with a single contact or a group, as tabs of a
 * ViewPager whose pages come from GalleryFragmentSelectionAdapter. That adapter is given the
 * activity's handler, and messages sent to it carry a JSON payload that the handler turns into a
 * call to Navigation's image viewer. The conversation type and id live in public static fields
 * that the handler reads, and it compares the id with the login user id. That login id is restored
 * from shared preferences when the socket has none. A back press is offered first to a full-screen
 * call or conference screen, and the gallery closes only when none is showing.
 */
package com.torviro.troopim.activity.gallery;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.gallery.adapter.GalleryFragmentSelectionAdapter;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

public class GalleryActivity extends AppBaseCompactActivity implements View.OnClickListener {

    private long mLastClickTime = 0;
    /**
     * Conversation type from the intent: 1 means a contact, and any other value, including the
     * default 0, means a group. Each newly created gallery overwrites this static value.
     */
    public static int entity;
    /**
     * Contact or group id of the conversation; the handler compares it with the login user id.
     */
    public static String entityId;
    private GalleryFragmentSelectionAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    TextView actionLable;
    ConversationTable conversationTable;
    String user_name;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A saved theme value of 1 selects the dark style. setTheme runs before setContentView so
        // the layout inflates with that style, and the night mode below is set to match.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        if (sharedPreferences.getInt("theme",0) == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_gallery);
        if (sharedPreferences.getInt("theme",0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        if(conversationTable==null){
            conversationTable = ConversationTable.getInstance(this);
        }
        entity = getIntent().getIntExtra("entity", 0);
        entityId = getIntent().getStringExtra("entityId");
        // The handler field is set by its initializer when the activity is constructed, so it is
        // already non-null here even though it is declared below onCreate.
        mSectionsPagerAdapter = new GalleryFragmentSelectionAdapter(getSupportFragmentManager(),handler);
        // The handler's own-profile check needs the login user id, so an empty, blank or literal
        // null value is replaced with the stored user_id.
        if (AppSocket.loginUserID == null || AppSocket.loginUserID.trim().isEmpty() || AppSocket.loginUserID.trim().equals("null")) {
            AppSocket.loginUserID = sharedPreferences.getString("user_id","");
        }
        mViewPager = (ViewPager) findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        actionLable = (TextView) findViewById(R.id.action_bar_name);
        // The title comes from the contact profile when entity is 1 and from the group record
        // otherwise. It keeps the layout's text when no usable name is found.
        if (entity == 1) {
            Contact profile = conversationTable.getProfile(entityId);
            if (profile != null && profile.getName() != null) {
                user_name = profile.getName();
            }
        } else {
            GroupModel group = conversationTable.getGroup(entityId);
            if (group != null && group.getName() != null) {
                user_name = group.getName();
            }
        }
        if (user_name != null && !user_name.isEmpty() && !user_name.equals("null")) {
            actionLable.setText(user_name);
        }
        TabLayout tabs = (TabLayout) findViewById(R.id.tabs);
        // Binding the tabs to the pager makes them take their titles and count from the pager
        // adapter.
        tabs.setupWithViewPager(mViewPager);
    }

    @Override
    public void onClick(View view) {
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (view.getId()) {
            case R.id.back:
                onBackPressed();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        try {
            // The dummy viewer handler, when present, is sent message 1 before any of the branches
            // below.
            if (HandlerHolder.dummyViewerActivity != null) {
                HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
            }
            // Checked in this order: a full-screen conference that shows no video, screen or audio
            // preview and has its service running; then a full-screen call preview; then a
            // full-screen active call. The first match gets message 101 and the gallery stays
            // open. The normal back handling runs only when none applies.
            if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
                HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            } else {
                super.onBackPressed();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Receives messages from the gallery pages. Cases 0, 1 and 2 run the same branches on a
     * JSONObject payload with entity, file_path, rowid and receiver_id, and differ only in local
     * names. Any other what value is ignored.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int value = msg.what;
            switch (value) {
                case 0:
                    JSONObject jsonObject1 = (JSONObject) msg.obj;
                    // The viewer gets the payload entity plus one, so entity 0 is passed as 1 and
                    // entity 1 as 2. This local shadows the static entity field.
                    int entity = jsonObject1.optInt("entity");
                    // When the gallery belongs to the login user, the payload's receiver_id is
                    // used and the first boolean argument is true. Otherwise entity 0 uses this
                    // gallery's entityId, entity 1 uses receiver_id, and any other entity opens
                    // nothing.
                    if (GalleryActivity.entityId.equals(AppSocket.loginUserID)) {
                        Navigation.getInstance().imageViewer(getApplicationContext(), getSupportFragmentManager(),
                                jsonObject1.optString("file_path"), jsonObject1.optString("rowid"),
                                jsonObject1.optString("receiver_id"), entity + 1, true, false);
                    } else if (jsonObject1.optInt("entity") == 0) {
                        Navigation.getInstance().imageViewer(getApplicationContext(), getSupportFragmentManager(),
                                jsonObject1.optString("file_path"), jsonObject1.optString("rowid"), GalleryActivity.entityId, entity + 1, false, false);
                    } else if (jsonObject1.optInt("entity") == 1) {
                        Navigation.getInstance().imageViewer(getApplicationContext(), getSupportFragmentManager(),
                                jsonObject1.optString("file_path"), jsonObject1.optString("rowid"),
                                jsonObject1.optString("receiver_id"), entity + 1, false, false);
                    }
                    break;
                case 1:
                    JSONObject jsonObject = (JSONObject) msg.obj;
                    // Same routing as case 0.
                    int imageEntity = jsonObject.optInt("entity");
                    if (GalleryActivity.entityId.equals(AppSocket.loginUserID)) {
                        Navigation.getInstance().imageViewer(getApplicationContext(), getSupportFragmentManager(),
                                jsonObject.optString("file_path"), jsonObject.optString("rowid"),
                                jsonObject.optString("receiver_id"), imageEntity + 1, true, false);
                    } else if (jsonObject.optInt("entity") == 0) {
                        Navigation.getInstance().imageViewer(getApplicationContext(), getSupportFragmentManager(),
                                jsonObject.optString("file_path"), jsonObject.optString("rowid"), GalleryActivity.entityId, imageEntity + 1, false, false);
                    } else if (jsonObject.optInt("entity") == 1) {
                        Navigation.getInstance().imageViewer(getApplicationContext(), getSupportFragmentManager(),
                                jsonObject.optString("file_path"), jsonObject.optString("rowid"),
                                jsonObject.optString("receiver_id"), imageEntity + 1, false, false);
                    }
                    break;
                case 2:
                    JSONObject jsonObject2 = (JSONObject) msg.obj;
                    // Same routing as case 0.
                    int videoEntity = jsonObject2.optInt("entity");
                    if (GalleryActivity.entityId.equals(AppSocket.loginUserID)) {
                        Navigation.getInstance().imageViewer(getApplicationContext(), getSupportFragmentManager(),
                                jsonObject2.optString("file_path"), jsonObject2.optString("rowid"),
                                jsonObject2.optString("receiver_id"), videoEntity + 1, true, false);
                    } else if (jsonObject2.optInt("entity") == 0) {
                        Navigation.getInstance().imageViewer(getApplicationContext(), getSupportFragmentManager(),
                                jsonObject2.optString("file_path"), jsonObject2.optString("rowid"), GalleryActivity.entityId, videoEntity + 1, false, false);
                    } else if (jsonObject2.optInt("entity") == 1) {
                        Navigation.getInstance().imageViewer(getApplicationContext(), getSupportFragmentManager(),
                                jsonObject2.optString("file_path"), jsonObject2.optString("rowid"),
                                jsonObject2.optString("receiver_id"), videoEntity + 1, false, false);
                    }
                    break;
            }
        }
    };
}
