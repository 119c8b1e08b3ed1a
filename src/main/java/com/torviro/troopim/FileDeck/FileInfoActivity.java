/*
 * Shows one file, either a file-deck entry (FileModel) or a chat attachment (GalleryModel), in a
 * screen with a title label and a tabbed ViewPager. The intent's "isMyDeck" extra picks the model,
 * and exactly one of the two model fields is non-null for the whole life of the activity. onCreate
 * applies the stored theme, reads the intent, then builds the title, the comment count, the pager
 * adapter and the custom tab views in that order. While the activity lives, uiHandler is published
 * in HandlerHolder so other components can post rename messages, which update the title, and
 * delete messages, which close the screen when they name this file, its folder or its chat
 * message.
 */
package com.torviro.troopim.FileDeck;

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
import com.torviro.troopim.FileDeck.Fragments.FileCommentFragment;
import com.torviro.troopim.FileDeck.Fragments.FileInfoFragment;
import com.torviro.troopim.FileDeck.Fragments.FileViewFragment;
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

public class FileInfoActivity extends AppBaseCompactActivity implements ViewPager.OnPageChangeListener,
        TabLayout.BaseOnTabSelectedListener, View.OnClickListener {
    ImageButton actionBack;
    TextView actionLable;
    FileModel fileModel;
    /**
     * Chooses the data source for every later step: true means fileModel is set and galleryModel
     * stays null, false the reverse.
     */
    boolean isMyDeck = false;
    GalleryModel galleryModel;
    ViewPager vpFilesPager;
    TabLayout tabs;
    TextView tvFileViewTab, tvInfoTab, tvCommentTab;
    Fragment fragment;
    /**
     * Set to the most recently created instance, and cleared when that instance is destroyed.
     */
    public static Context context;
    SharedPreferences sharedPreferences;

    ConversationTable conversationTable;

    /**
     * Published as HandlerHolder.filedeckInfoHanlder in onCreate and withdrawn in onDestroy. Every
     * case tests isMyDeck before reading a model, so the null model of the other mode is never
     * dereferenced.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // chat attachment renamed
                case Values.RecentList.UPDATE_FILE_NAME:
                    if (msg.obj != null) {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        // The !isMyDeck test short-circuits before galleryModel is read. The title
                        // changes only when the renamed message_id equals this attachment's
                        // message id.
                        if (!isMyDeck && jsonObject != null && jsonObject.optString("message_id").equals(galleryModel.getMessageID())) {
                            message_attachment = jsonObject.optString("filename");
                            // The new name is stored in the shared message_attachment field first,
                            // so the Runnable reads the latest value when it runs.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    actionLable.setText(message_attachment);
                                }
                            });

                        }
                    }
                    break;

                // file deck file deleted
                case 2009:
                    // Only deck files can be removed through this path. The payload goes to
                    // checkAndExistsThePage with type 0, which matches it against the file id.
                    if (isMyDeck) {
                        JSONObject jsonObject = (JSONObject) msg.obj;


                        if (jsonObject != null) {
                            checkAndExistsThePage(jsonObject, 0);
                        }
                    }
                    break;

                // file deck folder deleted
                case 2003:
                    // Same as the file case but with type 1, which matches the payload's folder
                    // ids against the folder that holds this file.
                    if (isMyDeck) {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        if (jsonObject != null) {
                            checkAndExistsThePage(jsonObject, 1);
                        }
                    }
                    break;

                // file deck file renamed
                case 2008:
                    if (msg.obj != null) {
                        JSONObject jsonObject = (JSONObject) msg.obj;
                        // Uses the "file_name" key, where the chat rename case uses "filename".
                        // The title changes only when the numeric "file_id" equals this deck
                        // file's id.
                        if (isMyDeck && jsonObject != null && jsonObject.optInt("file_id") == fileModel.getFileId()) {
                            message_attachment = jsonObject.optString("file_name");
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    actionLable.setText(message_attachment);
                                }
                            });
                        }
                    }
                    break;

                case 100006:
                    if (msg.obj != null) {
                        try {
                            JSONObject jsonObject = (JSONObject) msg.obj;
                            // All three tests must pass before the id list is scanned: same entity
                            // type, and either user_id or entity_id equal to the receiver id. Then
                            // "message_id" must be an array that contains this attachment's
                            // message id. Example: ids ["41","57"] with message id "57" finishes
                            // the screen on the second entry.
                            if (!isMyDeck && jsonObject.optInt("entity_type") == galleryModel.getEntity() && (jsonObject.optString("user_id").equals(galleryModel.getReceiverid()) || jsonObject.optString("entity_id").equals(galleryModel.getReceiverid()))) {
                                if (jsonObject != null) {
                                    JSONArray msgid = jsonObject.optJSONArray("message_id");
                                    if (msgid != null && msgid.length() > 0) {
                                        for (int i = 0; i < msgid.length(); i++) {
                                            String mid = msgid.get(i).toString();
                                            if (mid.equals(galleryModel.getMessageID())) {
                                                finish();
                                                break;
                                            }
                                        }
                                    }
                                }


                            }
                        } catch (Exception e) {
                            // A bad cast of msg.obj or a JSONException from msgid.get ends up
                            // here, and the screen stays open.
                            e.printStackTrace();
                        }
                    }
            }
        }
    };

    /**
     * Set in initViews and read by createTabIcons, so it must be filled before setViewpagerAdapter
     * runs.
     */
    int commentsCount = 0;
    /**
     * Current title text. initViews and both rename cases of uiHandler write it.
     */
    String message_attachment = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Theme values come from the same preferences file that onConfigurationChanged reads. A
        // stored "theme" of 1 selects the dark style and any other value the light one.
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        context = this;
        if (sharedPreferences.getInt("theme", 0) == 1) {
            // setTheme must run before setContentView so the layout inflates with the chosen
            // style.
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.fileinfo_layout);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // From here on, other components can reach this screen through HandlerHolder. onDestroy
        // removes the reference only if it still points at this handler.
        HandlerHolder.filedeckInfoHanlder = uiHandler;

        conversationTable = ConversationTable.getInstance(this);
        // getBundleData must come first because initViews reads whichever model it sets.
        getBundleData();
        initViews();
    }

    /**
     * Closes the screen when a delete payload names this file (type 0) or its folder (any other
     * type). Each id key is first read as an array whose entries are parsed as ints. Only if that
     * parsing throws does the catch block read the same key again with optInt, as a single number.
     * Example: {"file_id":[12,15]} with file id 15 parses "12" and then "15", matches, and
     * finishes.
     */
    private void checkAndExistsThePage(JSONObject jsonObject, int type) {
        if (jsonObject != null) {
            if (type == 0) {
                try {
                    JSONArray fileId = jsonObject.optJSONArray("file_id");
                    if (fileId != null && fileId.length() > 0) {

                        for (int i = 0; i < fileId.length(); i++) {
                            String id = fileId.get(i).toString();
                            // Integer.parseInt throws NumberFormatException for non-numeric
                            // entries, which sends control to the single-value fallback below.
                            if (Integer.parseInt(id) == fileModel.getFileId()) {
                                finish();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        if (jsonObject.optInt("file_id") == fileModel.getFileId()) {
                            finish();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            } else {

                try {
                    // Folder deletions are checked twice against the same folder id: first with
                    // "folder_id", then with "root_folder_id". A match on either one finishes.
                    JSONArray folderId = jsonObject.optJSONArray("folder_id");
                    if (folderId != null && folderId.length() > 0) {

                        for (int i = 0; i < folderId.length(); i++) {
                            String id = folderId.get(i).toString();
                            if ((Integer.parseInt(id)) == fileModel.getFolderId()) {
                                finish();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        if (jsonObject.optInt("folder_id") == fileModel.getFolderId()) {
                            finish();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        // If even the fallback read fails, the method returns before the
                        // "root_folder_id" check.
                        return;
                    }
                }
                try {
                    JSONArray rootfolderId = jsonObject.optJSONArray("root_folder_id");
                    if (rootfolderId != null && rootfolderId.length() > 0) {

                        for (int i = 0; i < rootfolderId.length(); i++) {
                            String id = rootfolderId.get(i).toString();

                            if ((Integer.parseInt(id)) == fileModel.getFolderId()) {
                                finish();
                                break;
                            }
                        }
                    }
                } catch (Exception e) {
                    try {
                        e.printStackTrace();
                        if (jsonObject.optInt("folder_id") == fileModel.getFolderId()) {
                            finish();
                        }
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }

            }
        }

    }

    /**
     * Binds the header views and resolves the title text and the comment count. It then builds the
     * pager last, because the tab views depend on commentsCount.
     */
    private void initViews() {
        actionBack = findViewById(R.id.action_back);
        actionLable = findViewById(R.id.action_lable);
        if (isMyDeck) {
            // A name that is blank after trimming is treated as missing, and the title is then
            // derived from the file path. A name that is kept is shown untrimmed.
            if (fileModel.getFileName() != null && !fileModel.getFileName().trim().isEmpty() && !fileModel.getFileName().trim().equals("")) {
                message_attachment = fileModel.getFileName();
            } else {
                // Example: the path "/sdcard/Docs/my-report (v2).pdf" keeps "my-report (v2).pdf".
                // Each character other than letters, digits, space and dot becomes "_", giving
                // "my_report _v2_.pdf". Cutting at the last dot then gives "my_report _v2_". A
                // name without a dot is kept whole.
                String[] items = fileModel.getFilePath().split("/");
                message_attachment = items[items.length - 1];
                message_attachment = message_attachment.replaceAll("[^A-Za-z0-9 .]", "_");
                message_attachment = message_attachment.replaceAll("\"", "");
                String[] images = message_attachment.split("/");
                message_attachment = images[images.length - 1];
                // strip the extension, if any
                int dotIndex = message_attachment.lastIndexOf(".");
                if (dotIndex >= 0) {
                    message_attachment = message_attachment.substring(0, dotIndex);
                }
            }
        } else {
            // Chat attachments prefer the edited file name and fall back to the same path-based
            // cleanup as deck files.
            if (galleryModel.getEditedFileName() != null && !galleryModel.getEditedFileName().trim().isEmpty()) {
                message_attachment = galleryModel.getEditedFileName();
            } else {
                String[] items = galleryModel.getPath().split("/");
                message_attachment = items[items.length - 1];
                message_attachment = message_attachment.replaceAll("[^A-Za-z0-9 .]", "_");
                message_attachment = message_attachment.replaceAll("\"", "");
                String[] images = message_attachment.split("/");
                message_attachment = images[images.length - 1];
                // strip the extension, if any
                int dotIndex = message_attachment.lastIndexOf(".");
                if (dotIndex >= 0) {
                    message_attachment = message_attachment.substring(0, dotIndex);
                }
            }
        }
        actionLable.setText(message_attachment);
        if (!isMyDeck) {
            // Chat attachments count comments from the local ConversationTable by message id. Deck
            // files use the count carried in FileModel.
            commentsCount = conversationTable.getTheCommentsCount(galleryModel.getMessageID());
        } else {
            commentsCount = fileModel.getNumberOfComments();
        }
        tabs = findViewById(R.id.tabs);
        vpFilesPager = findViewById(R.id.vpFilesPager);

        actionBack.setOnClickListener(this);
        // tabs and vpFilesPager must be bound before this call, because the adapter setup attaches
        // to both.
        setViewpagerAdapter();


    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        }
        // Only on API 29 and later, and only when the user has not picked a theme or follows the
        // device default, a change of night mode rebuilds the activity so the new mode applies.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isThemeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDeviceDefault = sharedPreferences.getBoolean("theme_default", false);

            if (!isThemeSelected || isDeviceDefault) {
                // uiMode is compared as a whole value. Only a normal UI type combined with night
                // yes or night no triggers recreate, and any other type bits fall through
                // unchanged.
                switch (newConfig.uiMode) {
                    case Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL:
                        FileInfoActivity.this.recreate();
                        break;

                    case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL:
                        FileInfoActivity.this.recreate();
                        break;
                }
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Created once per setViewpagerAdapter call. Its page count must agree with tabCount, and both
     * are derived from the model's downloaded flag.
     */
    SimpleFragmentPagerAdapter adapter;

    private void setViewpagerAdapter() {
        adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());
        vpFilesPager.setAdapter(adapter);
        // setupWithViewPager creates one tab per adapter page. That is why createTabIcons runs
        // after it: getTabAt(0..2) only exist once this call has run.
        tabs.setupWithViewPager(vpFilesPager);
        tabs.setSmoothScrollingEnabled(true);
        createTabIcons();
        tabs.setOnTabSelectedListener(this);
        vpFilesPager.addOnPageChangeListener(this);
    }

    /**
     * Number of tabs that createTabIcons built, either 2 or 3, and 0 before it runs.
     * setTabSelectTextColor uses it to tell which tab views exist.
     */
    int tabCount = 0;

    /**
     * A downloaded file gets three tabs (View, Info, My Notes); any other file gets two (Info, My
     * Notes). The first tab starts in the accent color to mark it as selected, and the others
     * start white. tvFileViewTab is inflated only in the three-tab case.
     */
    private void createTabIcons() {
        int isDownloadSelected = 0;
        if (isMyDeck) {
            isDownloadSelected = fileModel.isDownloaded() ? 1 : 0;
        } else {
            isDownloadSelected = galleryModel.isDownloaded() ? 1 : 0;
        }
        if (isDownloadSelected == 1) {
            tabCount = 3;
            tvFileViewTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tvFileViewTab.setText(getString(R.string.View));
            // Both theme branches of these ternaries resolve to the same color, so the color
            // depends only on the tab's position.
            tvFileViewTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.colorAccent : R.color.colorAccent));
            tabs.getTabAt(0).setCustomView(tvFileViewTab);

            tvInfoTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tvInfoTab.setText(getString(R.string.Info));
            tvInfoTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));
            tabs.getTabAt(1).setCustomView(tvInfoTab);

            View itemView = LayoutInflater.from(this).inflate(R.layout.custom_tab_new, null);
            tvCommentTab = itemView.findViewById(R.id.tab_name);
            TextView tvCount = itemView.findViewById(R.id.count_members);
            tvCommentTab.setText(getString(R.string.My_Notes));
            // The count text is filled in, but the badge is set to GONE in both branches, so it is
            // never shown here.
            if (commentsCount > 0) {
                tvCount.setVisibility(View.GONE);
                tvCount.setText(" " + commentsCount + " ");
            } else {
                tvCount.setVisibility(View.GONE);
            }

            tvCommentTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));
            tabs.getTabAt(2).setCustomView(itemView);
        } else {
            tabCount = 2;
            tvInfoTab = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
            tvInfoTab.setText(getString(R.string.Info));
            tvInfoTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.colorAccent : R.color.colorAccent));
            tabs.getTabAt(0).setCustomView(tvInfoTab);

            View itemView = LayoutInflater.from(this).inflate(R.layout.custom_tab_new, null);
            tvCommentTab = itemView.findViewById(R.id.tab_name);
            TextView tvCount = itemView.findViewById(R.id.count_members);
            tvCommentTab.setText(getString(R.string.My_Notes));
            if (commentsCount > 0) {
                tvCount.setVisibility(View.GONE);
                tvCount.setText(" " + commentsCount + " ");
            } else {
                tvCount.setVisibility(View.GONE);
            }

            tvCommentTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));
            tabs.getTabAt(1).setCustomView(itemView);
        }
    }

    /**
     * Tab selection callbacks are empty, so page changes alone drive the recoloring. That covers
     * both swipes and tab taps, since setupWithViewPager links the two.
     */
    @Override
    public void onPageSelected(int position) {
        setTabSelectTextColor(position);
    }

    /**
     * Builds the pages from one Bundle created in the constructor. Every page it creates receives
     * the same Bundle object, holding the model under "object" and the mode under "isMyDeck".
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

        private Context mContext;
        Bundle bundle;

        public SimpleFragmentPagerAdapter(Context context, FragmentManager fm) {
            super(fm);
            mContext = context;
            bundle = new Bundle();
            if (isMyDeck) {
                bundle.putSerializable("object", fileModel);
            } else {
                bundle.putSerializable("object", galleryModel);
            }
            bundle.putBoolean("isMyDeck", isMyDeck);
        }

        // This determines the fragment for each tab
        @Override
        public Fragment getItem(int position) {
            // Both plan-type branches produce the same mapping. Downloaded: 0 View, 1 Info, 2
            // Notes. Not downloaded: 0 Info, 1 Notes. Out-of-range positions fall back to the
            // first page type. The order must match the tab views from createTabIcons.
            if (AppSocket.planType == 3 || AppSocket.planType == 2) {
                int isDownloadSelected = 0;
                if (isMyDeck) {
                    isDownloadSelected = fileModel.isDownloaded() ? 1 : 0;
                } else {
                    isDownloadSelected = galleryModel.isDownloaded() ? 1 : 0;
                }
                if (isDownloadSelected == 1) {

                    switch (position) {
                        case 0:
                            fragment = new FileViewFragment();
                            fragment.setArguments(bundle);
                            break;

                        case 1:
                            fragment = new FileInfoFragment();
                            fragment.setArguments(bundle);
                            break;


                        case 2:
                            fragment = new FileCommentFragment();
                            fragment.setArguments(bundle);
                            break;

                        default:
                            fragment = new FileViewFragment();
                            fragment.setArguments(bundle);
                            break;
                    }
                } else {
                    switch (position) {

                        case 0:
                            fragment = new FileInfoFragment();
                            fragment.setArguments(bundle);
                            break;

                        case 1:
                            fragment = new FileCommentFragment();
                            fragment.setArguments(bundle);
                            break;

                        default:
                            fragment = new FileInfoFragment();
                            fragment.setArguments(bundle);
                            break;
                    }
                }
            } else {
                int isDownloadSelected = 0;
                if (isMyDeck) {
                    isDownloadSelected = fileModel.isDownloaded() ? 1 : 0;
                } else {
                    isDownloadSelected = galleryModel.isDownloaded() ? 1 : 0;
                }
                if (isDownloadSelected == 1) {

                    switch (position) {
                        case 0:
                            fragment = new FileViewFragment();
                            fragment.setArguments(bundle);
                            break;

                        case 1:
                            fragment = new FileInfoFragment();
                            fragment.setArguments(bundle);
                            break;


                        case 2:
                            fragment = new FileCommentFragment();
                            fragment.setArguments(bundle);
                            break;

                        default:
                            fragment = new FileViewFragment();
                            fragment.setArguments(bundle);
                            break;
                    }

                } else {
                    switch (position) {

                        case 0:
                            fragment = new FileInfoFragment();
                            fragment.setArguments(bundle);
                            break;

                        case 1:
                            fragment = new FileCommentFragment();
                            fragment.setArguments(bundle);
                            break;

                        default:
                            fragment = new FileInfoFragment();
                            fragment.setArguments(bundle);
                            break;
                    }
                }
            }

            // The outer fragment field only keeps the most recently created page.
            // FragmentPagerAdapter calls getItem when it has no fragment for a position yet.
            return fragment;
        }

        // This determines the number of tabs
        @Override
        public int getCount() {
            // As in getItem, the plan type does not change the result: 3 pages when downloaded,
            // otherwise 2.
            if (AppSocket.planType == 3 || AppSocket.planType == 2) {
                int isDownloadSelected = 0;
                if (isMyDeck) {
                    isDownloadSelected = fileModel.isDownloaded() ? 1 : 0;
                } else {
                    isDownloadSelected = galleryModel.isDownloaded() ? 1 : 0;
                }

                if (isDownloadSelected == 1) {
                    return 3;
                } else {
                    return 2;
                }
            } else {
                int isDownloadSelected = 0;
                if (isMyDeck) {
                    isDownloadSelected = fileModel.isDownloaded() ? 1 : 0;
                } else {
                    isDownloadSelected = galleryModel.isDownloaded() ? 1 : 0;
                }

                if (isDownloadSelected == 1) {
                    return 3;
                } else {
                    return 2;
                }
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
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    /**
     * Paints the tab at position in the accent color and the rest white. With tabCount 2 it never
     * touches tvFileViewTab, which was not inflated in that case.
     */
    private void setTabSelectTextColor(int position) {
        if (tabCount == 2) {
            if (position == 0) {
                tvInfoTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.colorAccent : R.color.colorAccent));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));
            } else if (position == 1) {
                tvInfoTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.colorAccent : R.color.colorAccent));
            }

        } else {
            if (position == 0) {
                tvFileViewTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.colorAccent : R.color.colorAccent));

                tvInfoTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));

            } else if (position == 1) {
                tvFileViewTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));
                tvInfoTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.colorAccent : R.color.colorAccent));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));

            } else if (position == 2) {
                tvFileViewTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));
                tvInfoTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.white_color : R.color.white_color));
                tvCommentTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == Theme.LIGHT_THEME ? R.color.colorAccent : R.color.colorAccent));

            }
        }

    }

    @Override
    public void onBackPressed() {

        // While a conference or call is full screen, message 101 goes to the first matching
        // handler: conference first, then call preview, then the in-call view. The activity itself
        // still closes afterwards.
        if (Helper.isConf && Helper.isFullScreen && (!Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview) && HandlerHolder.videoConferenceHandler != null && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else {
            if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
                HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
                HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            }
        }
        // Fragment pops are queued after super has begun finishing the activity. popBackStack is
        // asynchronous, so the entry count stays the same during the loop and one pop is queued
        // per entry.
        super.onBackPressed();
        FragmentManager fragmentManager = getSupportFragmentManager();
        for (int i = 0; i < fragmentManager.getBackStackEntryCount(); i++) {
            fragmentManager.popBackStack();
        }


    }

    @Override
    public void onClick(View v) {
        // The header back button goes through onBackPressed so the call-screen forwarding above
        // also applies.
        if (v.getId() == R.id.action_back) {
            onBackPressed();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the global handler only if it still points at this instance, so a newer
        // FileInfoActivity that registered since keeps its handler. Pending messages are then
        // dropped so none reach a destroyed activity.
        if (HandlerHolder.filedeckInfoHanlder == uiHandler) {
            HandlerHolder.filedeckInfoHanlder = null;
        }
        uiHandler.removeCallbacksAndMessages(null);
        // Same ownership rule for the static context: only the instance that set it clears it.
        if (context == this) {
            context = null;
        }
        super.onDestroy();
    }


    private void getBundleData() {
        // Missing "isMyDeck" defaults to false, so a bare intent is treated as a chat attachment
        // and must then carry a GalleryModel under "object".
        isMyDeck = getIntent().getBooleanExtra("isMyDeck", false);
        if (!isMyDeck) {
            galleryModel = (GalleryModel) getIntent().getSerializableExtra("object");
        } else {
            fileModel = (FileModel) getIntent().getSerializableExtra("object");
        }


    }
}
