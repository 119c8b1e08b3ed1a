/*
 * Shows one folder, received as the Serializable intent extra "object", in a two-tab ViewPager
 * with an info fragment and a notes fragment that both get the same FolderModel. onCreate applies
 * the saved theme before inflating the layout. It then has to read the extra before initViews,
 * because every later step reads folderModel. While alive, the activity publishes uiHandler in
 * HandlerHolder.folderdeckInfoHanlder so other code can close the page for a matching folder id
 * (2003) or update its title (2004); onDestroy withdraws it only if no newer instance has replaced
 * it. Tab label colours follow page changes, not the tab callbacks.
 */
package com.torviro.troopim.FileDeck.Adapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.FileDeck.Fragments.FolderCommentFragment;
import com.torviro.troopim.FileDeck.Fragments.FolderInfoFragment;
import com.torviro.troopim.FileDeck.Model.FolderModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

/**
 * Acts as its own listener for pager pages, tabs and the back button; only onPageSelected and
 * onClick do any work.
 */
public class FolderInfoActivity extends AppBaseCompactActivity implements ViewPager.OnPageChangeListener, TabLayout.BaseOnTabSelectedListener, View.OnClickListener {

    ImageButton actionBack;
    TextView actionLable;

    ViewPager vpFilesPager;
    TabLayout tabs;
    Fragment fragment;
    SimpleFragmentPagerAdapter adapter;
    TextView tvFileViewTab;
    TextView tvInfoTab;

    TextView tvCommentTab;
    String gallaryObject;
    /**
     * Gates message 2003: unless this is true, close requests for this folder are ignored.
     */
    boolean isMyDeck = false;
    FolderModel folderModel;
    /**
     * Static, so it holds whichever instance ran onCreate last until that instance is destroyed.
     */
    public static Context context;
    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;
    /**
     * Built while the activity is constructed on the main thread, so its messages are handled on
     * that thread's looper.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            JSONObject object1;

            switch (msg.what) {
                // Finishes the page only when isMyDeck is set and the payload's folder_id matches
                // the shown folder.
                case 2003:
                    if (isMyDeck) {
                        object1 = (JSONObject) msg.obj;
                        if (object1 != null)
                            checkAndExistsThePage(object1, 1);
                    }

                    break;

                case 2004:
                    if (msg.obj != null) {
                        object1 = (JSONObject) msg.obj;
                        if (object1 != null) {
                            // optInt yields 0 when folder_id is missing, so such a payload only
                            // matches a folder whose id is 0.
                            if (object1.optInt("folder_id") == folderModel.getFolderId()) {
                                // The new name is kept in message_attachment as well as shown, so
                                // the field matches the visible title.
                                message_attachment = object1.optString("folder_name");
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        actionLable.setText(message_attachment);
                                    }
                                });
                            }

                        }
                    }
                    break;

            }
        }
    };
    int commentsCount = 0;

    String message_attachment = "";
    int tabCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (sharedPreferences == null) {
            // Same preference file that onConfigurationChanged reads; a "theme" value of 1 selects
            // the dark style, and any other value or a missing key selects the light one.
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        }
        context = this;
        int fontvalue = sharedPreferences.getInt("theme", 0);
        if (fontvalue == 1) {
            // setTheme has to run before setContentView, or the inflated views would not pick up
            // the chosen style.
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.fileinfo_layout);

        // Also sets AppCompat's process-wide night mode from the same key, so night-qualified
        // resources match the chosen theme.
        if (sharedPreferences.getInt("theme", 0) == 1)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        else
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);

        // Overwrites any earlier instance's handler, so the newest FolderInfoActivity receives the
        // 2003/2004 messages.
        HandlerHolder.folderdeckInfoHanlder = uiHandler;
        conversationTable = ConversationTable.getInstance(this);
        // Must precede initViews, which dereferences folderModel; a missing extra leaves it null
        // and initViews throws.
        getBundleData();
        initViews();

    }

    @Override
    protected void onDestroy() {
        // Clears the shared slot only while it still holds this instance's handler, so destroying
        // an older page does not unregister a newer one.
        if (HandlerHolder.folderdeckInfoHanlder == uiHandler)
            HandlerHolder.folderdeckInfoHanlder = null;
        // Drops queued 2003/2004 messages so none run against a destroyed activity.
        uiHandler.removeCallbacksAndMessages(null);
        if (context == this)
            context = null;
        super.onDestroy();
    }

    /**
     * Finishes the activity when the JSON folder_id equals the shown folder's id; exceptions are
     * printed and the page stays open.
     */
    private void checkAndExistsThePage(JSONObject object1, int type) {

        try {
            if (object1 != null) {
                if (object1.optInt("folder_id") == folderModel.getFolderId())
                    finish();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    private void initViews() {

        actionBack = (ImageButton) findViewById(R.id.actionBack);
        actionLable = (TextView) findViewById(R.id.actionLable);
        if (folderModel.getFolderName() != null && !folderModel.getFolderName().trim().isEmpty()) {
            message_attachment = folderModel.getFolderName();
        } else {
            // Only reached for null or blank names. Trace: null becomes "", split yields [""], so
            // the label is empty. A name of "\t " keeps its only segment; the character filter
            // turns the tab into "_", giving "_ ", and with no dot nothing is cut.
            String filePath = folderModel.getFolderName() != null ? folderModel.getFolderName() : "";
            String[] findextention = filePath.split("/");
            String getLasttext = findextention[findextention.length - 1];
            String name = getLasttext.replaceAll("[^A-Za-z0-9 .]", "_");
            String name1 = name.replaceAll("\"", "");

            String[] findextention1 = name1.split("/");
            message_attachment = findextention1[findextention1.length - 1];
            if (message_attachment.lastIndexOf(".") >= 0)
                message_attachment = message_attachment.substring(0, message_attachment.lastIndexOf("."));

        }
        actionLable.setText(message_attachment);

        // Read before the tabs are built, because createTabIcons uses it for the notes count.
        commentsCount = folderModel.getNumberOfComments();
        tabs = (TabLayout) findViewById(R.id.tab_layout);
        vpFilesPager = (ViewPager) findViewById(R.id.vpFilesPager);
        actionBack.setOnClickListener(this);
        setViewpagerAdapter();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        }

        // The system dark-mode switch is followed only on Android 10 and later, and only when the
        // user has not picked a theme or has picked the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean theme_selected = sharedPreferences.getBoolean("theme_selected", false);
            boolean theme_default = sharedPreferences.getBoolean("theme_default", false);
            if (theme_selected == false || theme_default == true) {
                int currentNightMode = newConfig.uiMode;
                // uiMode packs the UI type together with the night flags; 17 and 33 are the normal
                // UI type with night off and on, so other combinations do not recreate. recreate
                // re-runs onCreate, which reapplies the theme from preferences.
                switch (currentNightMode) {
                    case 17:
                        this.recreate();
                        // Night mode is not active, we're using the light theme
                        break;
                    case 33:
                        this.recreate();
                        // Night mode is active, we're using dark theme
                        break;
                }
            }

        }

        super.onConfigurationChanged(newConfig);
    }

    private void setViewpagerAdapter() {
        // The adapter copies folderModel into its Bundle in its constructor, so folderModel must
        // already be loaded.
        adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());
        vpFilesPager.setAdapter(adapter);
        // setupWithViewPager creates one tab per adapter page, and createTabIcons then fills them;
        // it must run first, or getTabAt would return null.
        tabs.setupWithViewPager(vpFilesPager);
        tabs.setSmoothScrollingEnabled(true);
        createTabIcons();


        // The tab callbacks are empty; highlight changes come from onPageSelected through the page
        // listener added next.
        tabs.setOnTabSelectedListener(this);
        vpFilesPager.addOnPageChangeListener(this);
    }

    /**
     * Both branches build the same two custom tabs: Info in the accent colour as the initially
     * selected tab, and My Notes in white. The count text is filled only when there are comments,
     * and the count view is set to GONE in either case.
     */
    private void createTabIcons() {
        if (folderModel.isDownloaded()) {
            tabCount = 2;
            tvInfoTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tvInfoTab.setText(getString(R.string.Info));
            tvInfoTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabs.getTabAt(0).setCustomView(tvInfoTab);

            View view = LayoutInflater.from(this).inflate(R.layout.custom_tab_new, null);
            tvCommentTab = (TextView) view.findViewById(R.id.tab_name);
            TextView count_members = (TextView) view.findViewById(R.id.count_members);
            tvCommentTab.setText(getString(R.string.My_Notes));
            if (commentsCount > 0) {
                count_members.setVisibility(View.GONE);
                // Example: 5 comments give the text " 5 ", padded with a space on each side.
                String colon = " " + commentsCount + " ";
                count_members.setText(colon);
            } else {
                count_members.setVisibility(View.GONE);
            }
            tvCommentTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));

            tabs.getTabAt(1).setCustomView(view);
        } else {
            tabCount = 2;
            tvInfoTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tvInfoTab.setText(getString(R.string.Info));
            tvInfoTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabs.getTabAt(0).setCustomView(tvInfoTab);

            View view = LayoutInflater.from(this).inflate(R.layout.custom_tab_new, null);
            tvCommentTab = (TextView) view.findViewById(R.id.tab_name);
            TextView count_members = (TextView) view.findViewById(R.id.count_members);
            tvCommentTab.setText(getString(R.string.My_Notes));
            if (commentsCount > 0) {
                count_members.setVisibility(View.GONE);
                String colon = " " + commentsCount + " ";
                count_members.setText(colon);
            } else {
                count_members.setVisibility(View.GONE);
            }
            tvCommentTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));

            tabs.getTabAt(1).setCustomView(view);
        }

    }

    @Override
    public void onPageSelected(int position) {
        setTabSelectTextColor(position);
    }

    /**
     * Paints the selected tab's label in the accent colour and the others white; with tabCount 2,
     * position 0 is Info and position 1 is My Notes, matching getItem.
     */
    private void setTabSelectTextColor(int position) {

        if (tabCount==2){
            if (position == 0) {
                tvInfoTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));

            }

            else if (position == 1) {
                tvInfoTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

            }
        }
        else {
            if (position == 0) {
                tvFileViewTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                tvInfoTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));

            } else if (position == 1) {
                tvFileViewTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
                tvInfoTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));

            } else if (position == 2) {
                tvFileViewTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
                tvInfoTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));

            }
        }

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onBackPressed() {
        // While a conference, a call preview or a call is full screen, message 101 is posted to
        // that screen's handler before this page closes; the conditions are tested in that order
        // and at most one message is sent.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }
        super.onBackPressed();
        // popBackStack only queues a pop, so the entry count stays fixed during the loop and one
        // pop is queued per entry.
        FragmentManager fm = getSupportFragmentManager();
        for (int i = 0; i < fm.getBackStackEntryCount(); ++i) {
            fm.popBackStack();
        }
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.actionBack) {
            onBackPressed();
        }

    }


    /**
     * FragmentPagerAdapter creates pages lazily and calls getItem only for a position whose
     * fragment is not already held by the FragmentManager.
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;
        Bundle bundle;


        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            // One Bundle, holding folderModel under "object", is shared as the arguments of every
            // fragment this adapter creates.
            bundle = new Bundle();
            bundle.putSerializable("object", folderModel);

        }


        @Override
        public Fragment getItem(int position) {
            // This method return the fragment for the every position in the View Pager
            if (AppSocket.planType != 3 && AppSocket.planType != 2) {
                if (folderModel.isDownloaded()) {
                    switch (position) {
                        case 0:
                            fragment = new FolderInfoFragment();
                            fragment.setArguments(bundle);
                            break;
                        case 1:
                            fragment = new FolderCommentFragment();
                            fragment.setArguments(bundle);
                            break;

                        default:
                            fragment = new FolderInfoFragment();
                            fragment.setArguments(bundle);
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            fragment = new FolderInfoFragment();
                            fragment.setArguments(bundle);
                            break;

                        case 1:
                            fragment = new FolderCommentFragment();
                            fragment.setArguments(bundle);
                            break;
                        default:
                            fragment = new FolderInfoFragment();
                            fragment.setArguments(bundle);
                            break;
                    }
                }

            } else {
                if (folderModel.isDownloaded()) {
                    switch (position) {
                        case 0:
                            fragment = new FolderInfoFragment();
                            fragment.setArguments(bundle);
                            break;

                        case 1:
                            fragment = new FolderCommentFragment();
                            fragment.setArguments(bundle);
                            break;
                        default:
                            fragment = new FolderInfoFragment();
                            fragment.setArguments(bundle);
                            break;
                    }
                } else {
                    switch (position) {
                        case 0:
                            fragment = new FolderInfoFragment();
                            fragment.setArguments(bundle);
                            break;

                        case 1:
                            fragment = new FolderCommentFragment();
                            fragment.setArguments(bundle);
                            break;
                        default:
                            fragment = new FolderInfoFragment();
                            fragment.setArguments(bundle);
                            break;
                    }
                }
            }
            // fragment is an activity field overwritten on each call, so it holds only the most
            // recently created page.
            return fragment;
        }

        @Override
        public int getCount() {
            // createTabIcons calls getTabAt(0) and getTabAt(1), which rely on this count being at
            // least 2.
            return 2;
        }


    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    private void getBundleData() {
        // The sender must put the FolderModel under "object"; without it this yields null and the
        // later folderModel reads throw.
        folderModel = (FolderModel) getIntent().getSerializableExtra("object");
    }


}
