/*
 * Hosts a two-page file screen (page 0 is TmFilesFragment, page 1 is MyDeckFragment) in a
 * ViewPager tied to a TabLayout with custom text tabs, plus a three-item bottom navigation strip
 * built in code. onCreate applies the saved theme, reads the launch extras, then builds the views
 * in a fixed order: bottom strip first, then pager, tabs and listeners. Other components reach the
 * screen through static fields and HandlerHolder: the static context and hsBottomView, and
 * uiHandler, which is registered as HandlerHolder.filedeckHanlder. Back presses and page or tab
 * changes can instead post message codes to call and file-fragment handlers.
 */
package com.torviro.troopim.FileDeck;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.FileDeck.Fragments.MyDeckFragment;
import com.torviro.troopim.FileDeck.Fragments.TmFilesFragment;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

public class FileDeckActivity extends AppBaseCompactActivity implements View.OnClickListener, ViewPager.OnPageChangeListener, TabLayout.OnTabSelectedListener {

    /**
     * Built in setViewpagerAdapter; it supplies the two pages that setupWithViewPager turns into
     * tabs.
     */
    SimpleFragmentPagerAdapter adapter;

    ImageView ivBottomChat;
    ImageView ivBottomSettings;
    ImageView ivBottomContacts;
    ImageView ivBottomFiles;

    LinearLayout llBottomOptions;

    RelativeLayout rlChat;
    RelativeLayout rlSettings;
    RelativeLayout rlContacts;
    RelativeLayout rlFiles;

    /**
     * Holds whichever fragment getItem created last; the adapter returns it straight away.
     */
    Fragment fragment;

    String WORKSPACE_ID,WORKSPACE_USERID;
    int plaType;
    ConversationTable conversationTable;
    UsersTable usersTable;

    TabLayout tabs;
    ViewPager vpFilesPager;

    SharedPreferences sharedPreferences;

    boolean isHome = false;
    /**
     * Handler registered in HandlerHolder so other components can post to this screen; message
     * code 100006 is routed to updateTheList.
     */
    Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            if(msg.what == 100006){
                updateTheList();
            }
        }
    };
    private void updateTheList() {

    }

    /**
     * Static so other classes can reach the showing instance; onResume assigns it and onDestroy
     * clears it only when it still points to the instance being destroyed.
     */
    public static Activity context;
    TextView tvMyDeckTab,tvTmFileTab;
    LinearLayout linearLayout = null;
    /**
     * Set from the isHome extra and then overwritten by every highLightTab call.
     */
    int previousPosition = -1;
    /**
     * Static handle on the bottom navigation strip so showOrHideBottomViews can be called without
     * an instance.
     */
    public static HorizontalScrollView hsBottomView;
    /**
     * Posts to the main looper so callers on any thread can change visibility; goneOrVisible goes
     * straight to setVisibility, for example View.GONE. The second null check inside the runnable
     * is needed because onDestroy may clear the field before the posted work runs.
     */
    public static void showOrHideBottomViews(final int goneOrVisible) {
        if(hsBottomView != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    if (hsBottomView != null)
                        hsBottomView.setVisibility(goneOrVisible);
                }
            });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        // Uses the same preference file that onConfigurationChanged reopens if this field is still
        // null.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        HandlerHolder.filedeckHanlder = uiHandler;
        AppSocket.SOCKET_OPENED_ACTIVITY = 14;
        // setTheme has to run before setContentView so that filedeck_layout is inflated with the
        // chosen style; a stored "theme" of 1 selects DarkTheme and any other value, including a
        // missing key, selects LightTheme.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);
        } else
            setTheme(R.style.LightTheme);
        setContentView(R.layout.filedeck_layout);
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        // Extras have to be read before initViews, because the bottom strip's click handlers
        // branch on isHome.
        getBundleData();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another instance's onDestroy may have cleared these, so the shown screen sets them again.
        context = this;
        // Looks the strip up again because another instance may have replaced or cleared the
        // static reference.
        hsBottomView = findViewById(R.id.hsBottomView);
        hideKeyboard();
        // Highlights the files entry again. linearLayout is null only if addTheViews has not run.
        if(linearLayout != null)
            highLightTab(1,linearLayout);
        AppSocket.SOCKET_OPENED_ACTIVITY = 14;
    }

    @Override
    protected void onDestroy() {
        // Drops pending messages so that nothing reaches updateTheList after the activity is gone.
        uiHandler.removeCallbacksAndMessages(null);
        // Clears the shared handler slot only if a newer instance has not already registered its
        // own handler there.
        if (HandlerHolder.filedeckHanlder == uiHandler)
            HandlerHolder.filedeckHanlder = null;
        // Clearing the statics without checking could wipe the references of a newer instance that
        // is already on screen.
        if (context == this) {
            context = null;
            hsBottomView = null;
        }
        super.onDestroy();
    }

    private void hideKeyboard(){
        try {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

            // Forces the window to keep the keyboard hidden and also dismisses any keyboard
            // attached to the focused view. Any failure is only logged, so onResume carries on.
            if (imm != null && imm.isActive()){
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                if(getCurrentFocus() != null)
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void getBundleData() {
        WORKSPACE_ID = getIntent().getStringExtra("workspace_id");
        WORKSPACE_USERID = getIntent().getStringExtra("workspace_userid");
        isHome = getIntent().getBooleanExtra("isHome",false);
        // Gives 0 when opened from home and 1 otherwise; addTheViews then sets it to 1 through
        // highLightTab(1).
        previousPosition = isHome ? 0 : 1;
    }

    private void initViews() {

        if (conversationTable == null)
            conversationTable = ConversationTable.getInstance(this);
        if (usersTable == null)
            usersTable = UsersTable.getInstance(this);

        // An indicator height of 0 hides the stock underline; selection is shown instead by the
        // custom tab views that setTabSelectTextColor restyles.
        tabs = findViewById(R.id.tabs); tabs.setSelectedTabIndicatorHeight(0);
        vpFilesPager = findViewById(R.id.vpFilesPager);
        // The strip is forced visible here, since showOrHideBottomViews may have hidden it on an
        // earlier screen.
        hsBottomView = findViewById(R.id.hsBottomView); hsBottomView.setVisibility(View.VISIBLE);
        addTheViews();
        setViewpagerAdapter();
    }

    @Override
    public void onClick(View view) {
        view.getId();
    }

    /**
     * Rebuilds the bottom strip from scratch, first removing any earlier content so repeated calls
     * do not stack tabs. Each of the three tabs is tagged with its index, and that tag drives both
     * the click handling and the icon and title lookups in getTabView.
     */
    private void addTheViews() {
        if (hsBottomView != null && hsBottomView.getChildCount() > 0) {
            hsBottomView.requestLayout();
            hsBottomView.removeAllViews();
        }
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        float weight = 3.0f;
        linearLayout.setWeightSum(weight);
        for(int i =0 ; i < 3 ; i ++)
        {
            LinearLayout tab = new LinearLayout(FileDeckActivity.this);
            // Each tab is given about a third of the screen width, for example a deviceWidth of
            // 1080 gives 1080/3 - 10 = 350 px.
            tab.setMinimumWidth(AppSocket.deviceWidth/3 -10);
            tab.setGravity(Gravity.CENTER);
            tab.setTag(i);
            tab.addView(LayoutInflater.from(this).inflate(R.layout.custom_tab_bottom, null));
            tab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The tag is compared as a string. Tag "1" is this screen and falls through to
                    // default, so tapping it does nothing.
                    String s = String.valueOf(v.getTag());
                    switch (s){
                        case "0":
                            highLightTab(0,linearLayout);
                            // The same tab leads to a different screen depending on how this
                            // screen was opened. When opened from home, tab 0 goes back and tab 2
                            // opens settings; otherwise tab 0 navigates home and tab 2 goes back.
                            if(isHome){
                                onBackPressed();
                            }else {
                                Navigation.getInstance().home(FileDeckActivity.this, 0, false);
                            }
                            break;
                        case "2":
                            highLightTab(2,linearLayout);
                            if(isHome){
                                Navigation.getInstance().openSettingPage(FileDeckActivity.this, false);
                            }else {
                                onBackPressed();
                            }
                            break;
                        default:
                            break;
                    }
                }
            });
            linearLayout.addView(tab);
        }
        // Position 1 is always the highlighted entry for this screen.
        highLightTab(1,linearLayout);
        hsBottomView.addView(linearLayout);
    }

    /**
     * Starts a delayed ChangeBounds transition first, so the constraint edits that getTabView
     * makes to every child animate over 250 ms instead of jumping. Exactly one child, the one at
     * position, is built in the selected layout.
     */
    private void highLightTab(int position, LinearLayout linearLayout) {
        TransitionManager.beginDelayedTransition(linearLayout, getTransitionSet());

        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View tabView = linearLayout.getChildAt(i);
            if (i == position) {
                getTabView(i, tabView, true);
            } else
                getTabView(i, tabView, false);
            linearLayout.setBackground(null);
            linearLayout.setPaddingRelative(0, 0, 0, 0);

        }
        previousPosition = position;
    }

    /**
     * On Android 10 and later, this follows the system dark-mode switch only when the user has not
     * chosen a theme or has chosen the default. The match is on the whole uiMode value, so
     * NIGHT_YES | TYPE_NORMAL (0x20 | 0x01 = 0x21) triggers recreate, but a uiMode with a
     * different type bit, such as a car mode, does not.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean selected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isDefault = sharedPreferences.getBoolean("theme_default" ,false);
            if(!selected || isDefault)
            switch (newConfig.uiMode) {
                case Configuration.UI_MODE_NIGHT_YES | Configuration.UI_MODE_TYPE_NORMAL:
                    recreate();
                    break;
                case Configuration.UI_MODE_NIGHT_NO | Configuration.UI_MODE_TYPE_NORMAL:
                    recreate();
                    break;
            }
        }
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fills one bottom tab from AppSocket's parallel lists indexed by position, then moves its
     * parts with a ConstraintSet cloned from the current layout, so only the listed constraints
     * change.
     */
    private void getTabView(int position, View view, boolean selected) {

        ImageView tabIcon = view.findViewById(R.id.tab_image);
        tabIcon.setImageResource(AppSocket.mFragmentIconList.get(position));


        ConstraintLayout root = view.findViewById(R.id.root);

        ConstraintSet cl = new ConstraintSet();
        ImageView image_foreground = view.findViewById(R.id.image_foreground);
        ImageView text_foreground = view.findViewById(R.id.text_foreground);

        TextView tabTitle = view.findViewById(R.id.tab_title);
        tabTitle.setText(AppSocket.mFragmentTitleList.get(position));
        tabTitle.setGravity(Gravity.CENTER);
        if (Theme.PRESENT_THEME == 1) {
            // Under theme 1 the title uses the per-tab colour resource, or rgb(40,45,130) when the
            // list holds null. Any other theme uses cyan.
            tabTitle.setTextColor(AppSocket.mFragmentColorList.get(position) == null ? Color.argb(255, 40, 45, 130) : getColor(AppSocket.mFragmentColorList.get(position)));
        } else {
            tabTitle.setTextColor(Color.CYAN);
        }

        // A null size entry keeps the size set in the layout; a non-null entry is applied as raw
        // pixels.
        if(AppSocket.mFragmentSizeList.get(position) != null)
            tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX,AppSocket.mFragmentSizeList.get(position));

        cl.clone(root);
        cl.connect(text_foreground.getId(), ConstraintSet.TOP, selected ? tabTitle.getId() : tabIcon.getId(), ConstraintSet.BOTTOM);
        // Selected layout: the icon's bottom anchor is removed and the title is centred vertically
        // in the tab, with text_foreground placed under the title.
        if(selected){
            cl.clear(tabIcon.getId(), ConstraintSet.BOTTOM);

            cl.connect(tabTitle.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            cl.connect(tabTitle.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        }
        else
        {
            // Unselected layout: the icon is pinned to the bottom, and the title's top is tied to
            // the parent's bottom, which places it below the tab's bounds.
            cl.connect(tabIcon.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            cl.clear(tabTitle.getId(), ConstraintSet.BOTTOM);
            cl.connect(tabTitle.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);

        }
        // image_foreground sits above the icon's bottom edge when selected and below it when not.
        cl.clear(image_foreground.getId(), selected? ConstraintSet.TOP : ConstraintSet.BOTTOM);
        cl.connect(image_foreground.getId(), selected? ConstraintSet.BOTTOM : ConstraintSet.TOP, tabIcon.getId(), ConstraintSet.BOTTOM);
        cl.applyTo(root);

    }

    private TransitionSet getTransitionSet() {
        TransitionSet set = new TransitionSet();
        set.addTransition(new ChangeBounds().setDuration(250));
        set.setOrdering(TransitionSet.ORDERING_TOGETHER);
        return set;
    }

    /**
     * Sets the adapter for the file deck view pager.
     */
    private void setViewpagerAdapter() {

        adapter = new SimpleFragmentPagerAdapter(this, getSupportFragmentManager());
        vpFilesPager.setAdapter(adapter);
        // setupWithViewPager creates the tabs from the adapter's count, so createTabIcons has to
        // run after it, because getTabAt(0) and getTabAt(1) only exist then.
        tabs.setupWithViewPager(vpFilesPager);
        tabs.setSmoothScrollingEnabled(true);
        createTabIcons();
        tabs.setOnTabSelectedListener(this);
        vpFilesPager.addOnPageChangeListener(this);
    }

    /**
     * Custom pager_adapter for view pager setup.
     */
    public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

        /**
         * One Bundle object is passed to every fragment this adapter creates.
         */
        Bundle bundle;

        /**
         * Constructor.
         *
         * @param mContext - Context.
         * @param fm       - Pager's Fragment Manager
         */
        public SimpleFragmentPagerAdapter(Context mContext, FragmentManager fm) {
            super(fm);
            this.mContext = mContext;
            bundle = new Bundle();

        }

        /**
         * return the Fragment in a specific position.
         *
         * @param position - Position of the fragment to be returned.
         * @return - Fragment at the specified position
         */
        @Override
        public Fragment getItem(int position) {

            // Both branches give the same mapping: position 0 is TmFilesFragment, 1 is
            // MyDeckFragment, and any other position falls back to TmFilesFragment.
            if (plaType == 3 || plaType == 2) {
                switch (position) {
                    case 0:
                        fragment = new TmFilesFragment();
                        fragment.setArguments(bundle);
                        break;
                    case 1:
                        fragment = new MyDeckFragment();
                        fragment.setArguments(bundle);
                        break;

                    default:
                        fragment = new TmFilesFragment();
                        fragment.setArguments(bundle);
                        break;
                }
            } else {
                switch (position) {
                    case 0:
                        fragment = new TmFilesFragment();
                        fragment.setArguments(bundle);
                        break;
                    case 1:
                        fragment = new MyDeckFragment();
                        fragment.setArguments(bundle);
                        break;

                    default:
                        fragment = new TmFilesFragment();
                        fragment.setArguments(bundle);
                        break;
                }

            }
            return fragment;
        }

        /**
         * Returns the number of view to be loaded.
         *
         * @return - Number of Fragments to be loaded.
         */
        @Override
        public int getCount() {

            // Returns 2 for every plaType value, which matches the two custom tabs that
            // createTabIcons sets up.
            if (plaType == 3)
                return 2;
            else if (plaType == 2)
                return 2;
            else
                return 2;
        }

        private Context mContext;

    }

    @Override
    public void onBackPressed() {
        // A full-screen call view takes the back press first, checked in order: conference (which
        // also needs CattleCallService running), call preview, then an active call. Each of these
        // gets message 101 instead of this screen closing.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview
                && HandlerHolder.videoConferenceHandler != null
                && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if(Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        }else if(Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null){
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }
        else {
            // With a file filter active, back is passed on as message 1153 to the TM files
            // fragment, and the activity stays open.
            if (Helper.filterActivated) {
                if (HandlerHolder.tmFileFragment != null) {
                    HandlerHolder.tmFileFragment.obtainMessage(1153).sendToTarget();
                }
            } else {
                FragmentManager fm = getSupportFragmentManager();
                 // popBackStack is asynchronous, so the entry count stays the same during the loop
                 // and one pop is queued for each entry before the activity closes.
                 for (int i = 0; i < fm.getBackStackEntryCount(); i++) {
                     fm.popBackStack();
                }
                super.onBackPressed();
            }
        }
    }

    /**
     * Method to create the Tab icons
     */
    private void createTabIcons() {
        // The initial styling matches setTabSelectTextColor(0): TM starts highlighted on the tab
        // background, and My Files starts black, or white under theme 2.
        tvTmFileTab = (TextView)
                LayoutInflater.from(this).inflate(R.layout.custom_tabs, null);
        tvTmFileTab.setText("TM");
        if (Theme.PRESENT_THEME == 1) {
            tvTmFileTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
        } else {
            tvTmFileTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
        }
        tvTmFileTab.setBackgroundResource(R.drawable.mydeck_tab_background);
        tabs.getTabAt(0).setCustomView(tvTmFileTab);


        tvMyDeckTab = (TextView)
                LayoutInflater.from(this).inflate(R.layout.custom_tabs, null);
        tvMyDeckTab.setText(getString(R.string.My_Files));
        if (Theme.PRESENT_THEME != 2) {
            tvMyDeckTab.setTextColor(ContextCompat.getColor(this, R.color.black));
        } else {
            tvMyDeckTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
        }
        tabs.getTabAt(1).setCustomView(tvMyDeckTab);

    }


    /**
     * Sets the deck title text to the selected color
     *
     * @param tabPosition Position of the tab
     */
    private void setTabSelectTextColor(int tabPosition) {
        // Moves the highlight between the two text tabs: the selected one gets white text and the
        // background drawable, and the other loses its background and is black, or white under
        // theme 2. Positions other than 0 and 1 leave both tabs as they are.
        if (tabPosition == 0) {
            tvTmFileTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
            tvMyDeckTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.black));
            tvMyDeckTab.setBackground(null);
            tvTmFileTab.setBackgroundResource(R.drawable.mydeck_tab_background);

        } else if (tabPosition == 1) {
            tvTmFileTab.setTextColor(ContextCompat.getColor(this, Theme.PRESENT_THEME == 2 ? R.color.white_color : R.color.black));
            tvMyDeckTab.setTextColor(ContextCompat.getColor(this, R.color.white_color));
            tvTmFileTab.setBackground(null);
            tvMyDeckTab.setBackgroundResource(R.drawable.mydeck_tab_background);
        }
    }

    @Override
    public void onPageScrolled(int i, float v, int i1) {

    }

    @Override
    public void onPageSelected(int position) {
        // While a filter is active, a page change sends message 1153 to the TM files fragment and
        // does not restyle the tabs.
        if (Helper.filterActivated) {
            if (HandlerHolder.tmFileFragment != null) {
                HandlerHolder.tmFileFragment.obtainMessage(1153).sendToTarget();
            }
        } else {
            setTabSelectTextColor(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int i) {

    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Only forwards message 1153 while a filter is active; tab restyling happens through
        // onPageSelected once the pager moves.
        if (Helper.filterActivated) {
            if (HandlerHolder.tmFileFragment != null) {
                HandlerHolder.tmFileFragment.obtainMessage(1153).sendToTarget();
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


}
