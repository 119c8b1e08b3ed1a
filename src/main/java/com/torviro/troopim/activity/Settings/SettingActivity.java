/*
 * Reads the stored theme before inflating the layout, then finds the views, builds the bottom bar
 * and fills the profile header from the local users table. State shared with the rest of the app
 * passes through static fields: AppSocket supplies the device width, the login user, the tab icon,
 * title, color and size lists and the feature flags, and is given SOCKET_OPENED_ACTIVITY = 6 on
 * create and on resume. The bottom bar row is kept in a field so onResume can mark cell 2 again.
 * Tile clicks reach onClick, which hands off to Navigation, the language screen or the theme
 * dialog; confirming a changed theme restarts the task with MainActivity beneath this screen.
 */
package com.torviro.troopim.activity.Settings;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.transition.ChangeBounds;
import androidx.transition.TransitionManager;
import androidx.transition.TransitionSet;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.GlideRoundImageTransform;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

/**
 * Settings screen: a grid of setting tiles sized from the device width, a three-cell bottom bar
 * with the third cell highlighted, and a theme dialog that stores its choice in
 * "com.torviro.troopim_SP".
 */
public class SettingActivity extends AppBaseCompactActivity implements View.OnClickListener {

    ImageView userPic;
    ImageButton actionBack;
    TextView actionLable, tvProfileName, tvDesignation;
    UsersTable usersTable;
    Contact contact;
    LinearLayout rlFiles, rlActivity, rlPassword, rlSecurity, rlNotification, rlPreference, rlWallPaper, rlTheme, rlLanguage;
    RelativeLayout topView;
    HorizontalScrollView hsBottomView;
    /**
     * Read from the "isHome" extra on each create and static, so it is shared by every instance.
     * It decides whether bottom cell 0 goes back or navigates home, and cell 1 does the reverse.
     */
    public static boolean isHome = false;
    String WORKSPACEID, WORKSPACEUSERID;
    /**
     * Row of three bottom cells built by addTheViews; it stays null until then, which onResume
     * checks.
     */
    LinearLayout linearLayout = null;
    /**
     * Starts at 1 or 0 depending on isHome, then each highLightTab call overwrites it with the
     * index just highlighted, which is 2 once the row is built.
     */
    int previousPosition = -1;
    HorizontalScrollView filtersTabView;
    /**
     * Holds the latest theme dialog; a new one is built on each tap of the theme tile.
     */
    Dialog dialog = null;
    SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Preferences are read before setTheme because the theme has to be set before
        // setContentView inflates any view. A stored "theme" of 1 means dark; any other value,
        // including the missing-key default 0, gives light.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);

        if (sharedPreferences.getInt("theme", 0) == 1) {
            setTheme(R.style.DarkTheme);

        } else setTheme(R.style.LightTheme);

        setContentView(R.layout.setting_layout_new);

        // The app-wide night-mode default follows the same stored value, so AppCompat resources
        // match the theme set above.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        usersTable = UsersTable.getInstance(this);
        // onResume writes the same value 6 again so it holds each time this screen comes back to
        // the front.
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;

        isHome = getIntent().getBooleanExtra("isHome", false);
        if (!isHome) {
            previousPosition = 1;
        } else {
            previousPosition = 0;
        }
        // initView has to run before setProfile, because setProfile writes into the views that
        // initView looks up.
        initView();
        setProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The row exists once onCreate has run. Marking cell 2 again restores the Settings cell
        // after a tap on cell 0 or 1 highlighted another cell before leaving.
        if (linearLayout != null) {
            highLightTab(2, linearLayout);

        }
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
    }

    private void setProfile() {
        // Profile of the logged-in user from the local table; the name is shown capitalized
        // through Helper.
        contact = usersTable.getProfile(AppSocket.loginUserID);
        tvProfileName.setText(Helper.getInstance().captilizeText(contact.getName()));
        String designation = contact.getDesignation();
        String profilePic = contact.getUserPic();
        // Designation is shown only when it is non-null, not blank and not the literal text "null"
        // after trimming; for example " null " trims to "null" and is skipped, so the layout's own
        // text stays.
        if (designation != null && !designation.trim().isEmpty() && !designation.trim().equals("null")) {
            tvDesignation.setText(designation);
        }
        // The picture follows the same rule. A usable value is resolved to a local attachment path
        // and loaded rounded with full disk caching, and the default picture is used as
        // placeholder and on error.
        if (profilePic != null && !profilePic.trim().isEmpty() && !profilePic.trim().equals("null")) {
            String path = Helper.getInstance().getAttachmentPath(this, profilePic);
            Glide.with(this).load(path).error(ContextCompat.getDrawable(this, R.drawable.ic_no_user_pic)).
                    placeholder(ContextCompat.getDrawable(this, R.drawable.ic_no_user_pic)).
                    transform(new GlideRoundImageTransform(this)).dontAnimate().diskCacheStrategy(DiskCacheStrategy.ALL).into(userPic);
        } else {
            // Without a picture, the default drawable still goes through the rounded transform, so
            // both cases look alike.
            Glide.with(this).load(R.drawable.ic_no_user_pic).
                    error(ContextCompat.getDrawable(this, R.drawable.ic_no_user_pic)).
                    placeholder(ContextCompat.getDrawable(this, R.drawable.ic_no_user_pic)).
                    transform(new GlideRoundImageTransform(this)).into(userPic);
        }
    }
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        // The field can still be unset when this callback runs, so the same preference file is
        // opened here.
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);

        // Only from Android 10 and only while the user has made no explicit choice or chose system
        // default: the screen is recreated so onCreate reads the theme again. It recreates only
        // when the whole uiMode equals one of these two exact values; any other value leaves the
        // screen unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            boolean isThemeSelected = sharedPreferences.getBoolean("theme_selected", false);
            boolean isThemeDefault = sharedPreferences.getBoolean("theme_default", false);
            if (isThemeSelected == false || isThemeDefault == true) {
                int systemTheme = newConfig.uiMode;
                if (systemTheme == 0x00000011) recreate();
                else if (systemTheme == 0x21) recreate();
            }
        }

        super.onConfigurationChanged(newConfig);
    }

    private void initView() {
        actionBack = findViewById(R.id.action_back);
        actionLable = findViewById(R.id.action_lable);
        actionLable.setText(getString(R.string.Settings));

        userPic = findViewById(R.id.userPic);
        tvProfileName = findViewById(R.id.tvProfileName);
        tvDesignation = findViewById(R.id.tvDesignation);

        rlFiles = findViewById(R.id.rlFiles);
        rlActivity = findViewById(R.id.rlActivity);
        rlPassword = findViewById(R.id.rlPassword);
        rlSecurity = findViewById(R.id.rlSecurity);
        rlNotification = findViewById(R.id.rlNotification);
        rlPreference = findViewById(R.id.rlPreference);
        rlWallPaper = findViewById(R.id.rlWallPaper);
        rlTheme = findViewById(R.id.rlTheme);
        rlLanguage = findViewById(R.id.rlLanguage);

        topView = findViewById(R.id.topView);
        topView.setOnClickListener(this);
        hsBottomView = findViewById(R.id.hsBottomView);
        hsBottomView.setVisibility(View.VISIBLE);

        // Needs hsBottomView assigned just above, since addTheViews adds the row to it.
        addTheViews();

        // Square tile side is a third of the device width minus 20 px; e.g. width 1080 gives 360
        // and then 340 px. Integer division truncates, so 1081 also gives 360.
        int width = AppSocket.deviceWidth / 3;
        int itemWidth = width - 20;

        // One LayoutParams object, taken from rlFiles, is set on all nine tiles, so they share it
        // and a later change to it resizes every tile.
        ViewGroup.LayoutParams layoutParams = rlFiles.getLayoutParams();
        layoutParams.height = itemWidth;
        layoutParams.width = itemWidth;
        rlFiles.setLayoutParams(layoutParams);
        rlActivity.setLayoutParams(layoutParams);
        rlPassword.setLayoutParams(layoutParams);
        rlSecurity.setLayoutParams(layoutParams);
        rlNotification.setLayoutParams(layoutParams);
        rlPreference.setLayoutParams(layoutParams);
        rlWallPaper.setLayoutParams(layoutParams);
        rlTheme.setLayoutParams(layoutParams);
        rlLanguage.setLayoutParams(layoutParams);

        actionBack.setOnClickListener(this);
        rlFiles.setOnClickListener(this);
        rlActivity.setOnClickListener(this);
        rlPassword.setOnClickListener(this);
        rlSecurity.setOnClickListener(this);
        rlNotification.setOnClickListener(this);
        rlPreference.setOnClickListener(this);
        rlWallPaper.setOnClickListener(this);
        rlTheme.setOnClickListener(this);
        rlLanguage.setOnClickListener(this);

    }

    private void addTheViews() {
        // Clears any earlier row first so that calling this again does not stack a second row in
        // the scroll view.
        if (hsBottomView != null && hsBottomView.getChildCount() > 0) {
            hsBottomView.requestLayout();
            hsBottomView.removeAllViews();
        }
        linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setWeightSum(3);

        for (int i = 0; i < 3; i++) {
            LinearLayout linearLayout1 = new LinearLayout(this);
            // Each cell is at least a third of the width minus 10 px; for a width of 1080 that is
            // 350 px.
            linearLayout1.setMinimumWidth(AppSocket.deviceWidth / 3 - 10);
            linearLayout1.setGravity(Gravity.CENTER);
            // The Integer tag is the cell's index; the click handler turns it into text and maps
            // it back to a number.
            linearLayout1.setTag(i);
            LayoutInflater inflater = LayoutInflater.from(this);
            View tabView = inflater.inflate(R.layout.custom_tab_bottom, null);
            linearLayout1.addView(tabView);
            linearLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int index = -1;
                    String tab = String.valueOf(view.getTag());
                    // Only tags "0" to "3" map to an index; anything else stays -1. The second
                    // switch acts only on 0 and 1, so tapping cell 2, this screen's own cell, does
                    // nothing.
                    switch (tab) {

                        case "0":
                            index = 0;
                            break;
                        case "1":
                            index = 1;
                            break;
                        case "2":
                            index = 2;
                            break;
                        case "3":
                            index = 3;
                            break;
                    }
                    switch (index) {
                        case 0:
                            // Cell 0: highlight it, then go back when opened from home, otherwise
                            // navigate to home.
                            highLightTab(0, linearLayout);
                            if (isHome) {
                                onBackPressed();
                            } else {
                                Navigation.getInstance().home(SettingActivity.this, 0, false);
                            }
                            break;
                        case 1:
                            // Cell 1 acts only when AppSocket.myDeckAvailable is set; otherwise a
                            // toast is shown and the highlight stays. When not opened from home it
                            // goes back, else it opens the file deck.
                            if (AppSocket.myDeckAvailable) {
                                highLightTab(1, linearLayout);
                                if (!isHome) {
                                    onBackPressed();
                                } else {
                                    Navigation.getInstance().openFileDeck(SettingActivity.this, false);
                                }
                            } else {
                                showToast(getString(R.string.This_feature_is_not_available));
                            }
                            break;
                    }
                }
            });

            linearLayout.addView(linearLayout1);
        }

        // Cell 2 is marked before the row is attached, so Settings shows as selected from the
        // start.
        highLightTab(2, linearLayout);
        hsBottomView.addView(linearLayout);

    }

    private void showToast(String message) {
        // Posting to the UI thread lets showToast be called from any thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(SettingActivity.this, message);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Before the normal back step, a full-screen call view is sent message 101 on its handler.
        // The checks run in order: conference (its service running, no preview open), then call
        // preview, then an active call, so at most one message is sent. The back step itself
        // always runs.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview && HandlerHolder.videoConferenceHandler != null
                && Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
        }
        super.onBackPressed();
    }

    private void highLightTab(int Pos, LinearLayout linearLayout) {
        // The delayed transition animates the constraint changes below with a 250 ms ChangeBounds.
        // Each cell is rebuilt by getTabView, highlighted only at Pos; a Pos outside 0 to
        // childCount-1 leaves every cell plain.
        TransitionManager.beginDelayedTransition(linearLayout, getTransitionSet());
        for (int i = 0; i < linearLayout.getChildCount(); i++) {
            View tab = linearLayout.getChildAt(i);
            if (i == Pos) {
                getTabView(i, tab, true);
            } else {
                getTabView(i, tab, false);
            }
            linearLayout.setBackground(null);
            linearLayout.setPaddingRelative(0, 0, 0, 0);

        }
        previousPosition = Pos;
    }

    //set up tabView
    @SuppressLint("ResourceType")
    private void getTabView(int position, View tab, boolean hasHighlighted) {
        //set up TabImage
        ImageView tabImage = tab.findViewById(R.id.tab_image);

        // Icon, title, color and size come from the AppSocket lists by cell index, so each list
        // needs entries for indexes 0 to 2. With the light theme the title uses the listed color
        // resource, or RGB 40,45,130 when that entry is null; any other theme uses cyan. A
        // non-null size is applied in pixels.
        tabImage.setImageResource(AppSocket.mFragmentIconList.get(position));
        ConstraintLayout rootLayout = tab.findViewById(R.id.root);
        ConstraintSet constraintSet = new ConstraintSet();
        ImageView imageForegroundView = tab.findViewById(R.id.image_foreground);
        ImageView textForegroundView = tab.findViewById(R.id.text_foreground);
        TextView tabTitle = tab.findViewById(R.id.tab_title);
        tabTitle.setText(AppSocket.mFragmentTitleList.get(position));
        tabTitle.setGravity(Gravity.CENTER);
        if (Theme.PRESENT_THEME == Theme.LIGHT_THEME)
            tabTitle.setTextColor((AppSocket.mFragmentColorList.get(position) == null ? Color.argb(255, 40, 45, 130) : getColor(AppSocket.mFragmentColorList.get(position))));
        else
            tabTitle.setTextColor(Color.CYAN);
        if (AppSocket.mFragmentSizeList.get(position) != null)
            tabTitle.setTextSize(TypedValue.COMPLEX_UNIT_PX, AppSocket.mFragmentSizeList.get(position));
        //set up Layout
        constraintSet.clone(rootLayout);

        //set up textForegroundView
        constraintSet.connect(textForegroundView.getId(), ConstraintSet.TOP, hasHighlighted ? tabTitle.getId() : tabImage.getId(), ConstraintSet.BOTTOM);

        //set up tabImage and tabTitle
        //not select
        if (!hasHighlighted) {
            // Plain cell: the icon is pinned to the bottom and the title's top is tied to the
            // parent's bottom, pushing it below the visible area.
            constraintSet.connect(tabImage.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
            constraintSet.clear(tabTitle.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(tabTitle.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        }
        //select
        else {
            // Highlighted cell: the icon's bottom link is freed and the title is tied to both
            // parent edges, which centers it vertically.
            constraintSet.clear(tabImage.getId(), ConstraintSet.BOTTOM);
            constraintSet.connect(tabTitle.getId(), ConstraintSet.TOP, ConstraintSet.PARENT_ID, ConstraintSet.TOP);
            constraintSet.connect(tabTitle.getId(), ConstraintSet.BOTTOM, ConstraintSet.PARENT_ID, ConstraintSet.BOTTOM);
        }

        //set up imageForegroundView
        constraintSet.clear(imageForegroundView.getId(), hasHighlighted ? ConstraintSet.TOP : ConstraintSet.BOTTOM);
        // Highlighted, the image foreground's bottom meets the icon's bottom; plain, its top sits
        // at the icon's bottom. The opposite side was cleared just above so the two links cannot
        // conflict.
        constraintSet.connect(imageForegroundView.getId(), hasHighlighted ? ConstraintSet.BOTTOM : ConstraintSet.TOP, tabImage.getId(), ConstraintSet.BOTTOM);

        //done set up
        constraintSet.applyTo(rootLayout);
    }

    /**
     * Built anew on each call and returned to highLightTab, which hands it to the transition
     * manager.
     */
    private TransitionSet getTransitionSet() {
        TransitionSet transitionSet = new TransitionSet();
        ChangeBounds changeBounds = new ChangeBounds();
        changeBounds.setDuration(250);
        transitionSet.addTransition(changeBounds);
        transitionSet.setOrdering(TransitionSet.ORDERING_TOGETHER);
        return transitionSet;
    }

    /**
     * Metrics of the default display, used to size the theme dialog.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    private void updateTheTheme() {

        dialog = new Dialog(this, R.style.common_dialog);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_theme);
        DisplayMetrics metrics = getDeviceMetrics(this);
        // Dialog width is 90% of the screen width, truncated; e.g. 1080 px gives 972 px.
        dialog.getWindow().getAttributes().width = (int) (metrics.widthPixels * 0.9);
        dialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        TextView tvOk = dialog.findViewById(R.id.tvOk);
        RadioGroup rgTheme = dialog.findViewById(R.id.rgTheme);
        RadioButton rbLight = dialog.findViewById(R.id.rbLight);
        RadioButton rbDark = dialog.findViewById(R.id.rbDark);
        boolean isThemeSelected = sharedPreferences.getBoolean("theme_selected", false);
        boolean isThemeDefault = sharedPreferences.getBoolean("theme_default", false);
        RadioButton rbSystemDefault = dialog.findViewById(R.id.rbSystemDefault);

        // The system-default option exists only from Android 10. It is preselected when no
        // explicit theme was saved or the default flag is set; otherwise light or dark follows the
        // stored int. A stored value other than 0 or 1 leaves both unchecked.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            rbSystemDefault.setVisibility(View.VISIBLE);
            if (!isThemeSelected || isThemeDefault) rbSystemDefault.setChecked(true);
            else {
                rbLight.setChecked((sharedPreferences.getInt("theme", 0) == 0 ? true : false));
                rbDark.setChecked((sharedPreferences.getInt("theme", 0) == 1 ? true : false));
            }
        } else {
            rbSystemDefault.setVisibility(View.GONE);
            rbLight.setChecked((sharedPreferences.getInt("theme", 0) == 0 ? true : false));
            rbDark.setChecked((sharedPreferences.getInt("theme", 0) == 1 ? true : false));
        }

        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                SharedPreferences.Editor editor = sharedPreferences.edit();
                boolean isToChange = false;
                // Choosing system default sets the default flag and stores 1 or 0 from
                // AppSocket.isDarkMode. The restart always follows, even if system default was
                // already active. The "theme_selected" flag is not changed here.
                if (rbSystemDefault.getVisibility() == View.VISIBLE && rbSystemDefault.isChecked()) {
                    editor.putBoolean("theme_default", true).apply();
                    isToChange = true;
                    int systemTheme = getResources().getConfiguration().uiMode;
                    if (AppSocket.isDarkMode) {
                        editor.putInt("theme", 1).apply();

                    } else editor.putInt("theme", 0).apply();

                } else {
                    // Light gives 0; Dark, or no button checked, gives 1.
                    int which = rbLight.isChecked() ? 0 : 1;
                    // An explicit choice is written only if it differs from the stored theme,
                    // leaves system-default mode or is the first one made; confirming the same
                    // choice again changes nothing.
                    if (sharedPreferences.getInt("theme", 0) != which || sharedPreferences.getBoolean("theme_default", false)
                            || !sharedPreferences.getBoolean("theme_selected", false)) {
                        if (which == 1) {
                            editor.putInt("theme", 1);
                            // The in-memory theme is updated too, since getTabView reads
                            // Theme.PRESENT_THEME for the tab title color.
                            Theme.PRESENT_THEME = Theme.DARK_THEME;
                        } else {
                            editor.putInt("theme", 0);
                            Theme.PRESENT_THEME = Theme.LIGHT_THEME;
                        }
                        // An explicit choice clears the default flag and marks a theme as chosen,
                        // all saved with one apply.
                        editor.putBoolean("theme_default", false);
                        editor.putBoolean("theme_selected", true);
                        editor.apply();
                        isToChange = true;
                    }

                }
                if (isToChange) {
                    // rebuild the task so the new theme is applied to the home screen and this page
                    Intent upIntent = new Intent(SettingActivity.this, MainActivity.class);
                    // TaskStackBuilder clears the current task and starts MainActivity with this
                    // screen on top; reusing getIntent() keeps the isHome extra, so the new screen
                    // keeps the same bottom-bar behavior.
                    TaskStackBuilder.create(SettingActivity.this)
                            .addNextIntent(upIntent)
                            .addNextIntent(getIntent())
                            .startActivities();

                }

            }
        });

        dialog.show();
    }

    @Override
    public void onClick(View view) {
        // Tiles route through the Navigation singleton, except language, which starts
        // LanguageActivity directly, and theme, which opens the dialog. The header opens the
        // logged-in user's own profile. Ids not listed do nothing.
        switch (view.getId()) {
            case R.id.action_back:
                onBackPressed();
                break;
            case R.id.rlFiles:
                Navigation.getInstance().openFilesPage(SettingActivity.this);
                break;
            case R.id.rlActivity:
                Navigation.getInstance().openProfileActivity(SettingActivity.this);
                break;
            case R.id.rlPassword:
                Navigation.getInstance().openPasswordPage(this);
                break;
            case R.id.rlSecurity:
                Navigation.getInstance().openSecurityPage(this, false);
                break;
            case R.id.rlNotification:
                Navigation.getInstance().openNotificationSetting(SettingActivity.this);
                break;
            case R.id.rlPreference:
                Navigation.getInstance().openPreferencePage(SettingActivity.this);
                break;
            case R.id.rlWallPaper:
                Navigation.getInstance().openWallpaperpage(SettingActivity.this);
                break;
            case R.id.rlTheme:
                updateTheTheme();
                break;
            case R.id.rlLanguage:
                startActivity(new Intent(SettingActivity.this, LanguageActivity.class));
                break;
            case R.id.topView:
                Navigation.getInstance().selfProfile(SettingActivity.this, AppSocket.loginUserID, false, 0, false);
                break;
        }
    }
}
