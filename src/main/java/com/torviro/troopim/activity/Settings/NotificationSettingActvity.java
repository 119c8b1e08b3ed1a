/*
 * Shows and edits notification preferences kept in the app's private SharedPreferences file. These
 * cover a master switch, on/off switches for one-to-one and group notifications, a message-preview
 * switch, and a notification sound for each of the two kinds. onCreate applies the stored theme,
 * then intiviews loads every preference into the views and fills in missing sound entries with the
 * system default. Row taps flip the matching switch and write its key through the shared editor
 * field, while the master switch writes through its own listener. The isUserSoundClicked and
 * isGroupSoundClicked flags are shared state: taps set them, and both the toggle logic and
 * onActivityResult read them to pick which keys to write.
 */
package com.torviro.troopim.activity.Settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;

public class NotificationSettingActvity extends AppBaseCompactActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    ImageButton actionBack;
    TextView actionLable;
    SwitchCompat notificationEnableDisable,swNotificationEnableDisable,groupNotificationEnableDisable,
            messagePreviewEnableDisable;
    RelativeLayout rlNotification,rlGroupNotification,rlNotificationPreview,messagePreview;
    RelativeLayout rlUserSound,rlGroupSound,messageNotification,groupNotification;


    TextView tvUserRingToneName,tvGroupRingToneName;

    /**
     * Request code passed with the ringtone picker intent started by openTheRingTone.
     */
    public static int RINGTONE_RESULT_CODE=111;
    /**
     * Created in intiviews and used by every write path except the master switch, so nothing may
     * write through it before intiviews has run.
     */
    SharedPreferences.Editor editor;
    SharedPreferences sharedPreferences;
    /**
     * Target flags set by the four sound and notification rows. After any of those taps exactly
     * one of them is true; both start false, and the preview row leaves them unchanged.
     */
    boolean isUserSoundClicked=false;
    boolean isGroupSoundClicked=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme must be set before setContentView so the inflated layout picks it up. A stored
        // theme of 1 means dark; anything else, including the missing-key default 0, means light.
        sharedPreferences= getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        // get and apply Theme here
        int flag = sharedPreferences.getInt("theme",0);
        if(flag==1){
            setTheme(R.style.DarkTheme);
        }else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.notification_settings_layout);
        // Also sets the process-wide AppCompat night mode to match the stored theme, which affects
        // activities created afterwards as well.
        if(sharedPreferences.getInt("theme",0)==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        intiviews();

    }

    /**
     * Binds the views, loads each stored setting into its switch or label and wires the listeners;
     * it needs the layout from setContentView and the sharedPreferences field from onCreate.
     */
    private void intiviews() {
        actionBack=(ImageButton)findViewById(R.id.actionBack);
        actionBack.setOnClickListener(this);

        actionLable=(TextView) findViewById(R.id.actionLable);
        actionLable.setText(getString(R.string.Notifications));

        tvUserRingToneName=(TextView) findViewById(R.id.tvUserRingToneName);
        tvGroupRingToneName=(TextView) findViewById(R.id.tvGroupRingToneName);

        rlNotification=(RelativeLayout) findViewById(R.id.rlNotification);
        rlGroupNotification=(RelativeLayout) findViewById(R.id.rlGroupNotification);
        rlNotificationPreview=(RelativeLayout) findViewById(R.id.rlNotificationPreview);

        rlUserSound=(RelativeLayout) findViewById(R.id.rlUserSound);
        rlGroupSound=(RelativeLayout) findViewById(R.id.rlGroupSound);


        messageNotification=(RelativeLayout) findViewById(R.id.messageNotification);
        groupNotification=(RelativeLayout) findViewById(R.id.groupNotification);
        messagePreview=(RelativeLayout) findViewById(R.id.messagePreview);


        swNotificationEnableDisable=(SwitchCompat) findViewById(R.id.swNotificationEnableDisable);
        // notification_status 2 means disabled, while 1 and the unset default 0 both count as
        // enabled. The switch is set before its listener is attached, so loading the value does
        // not write it back.
        boolean status = false;
        int val=sharedPreferences.getInt("notification_status",0);
        if (val!=2){
            status = true;
        }
        swNotificationEnableDisable.setChecked(status);
        swNotificationEnableDisable.setOnCheckedChangeListener(this);




        // setTheViews derives the same checked state from the same key, so the listener attached
        // just before sees no change and does not fire.
        setTheViews();

        rlNotification.setOnClickListener(this);
        rlGroupNotification.setOnClickListener(this);
        rlUserSound.setOnClickListener(this);
        rlGroupSound.setOnClickListener(this);
        rlNotificationPreview.setOnClickListener(this);

        // These three switches get no listener; their rows flip them in
        // updateTheShowHideNotification and updateTheMessagePreviewNotification.
        notificationEnableDisable=(SwitchCompat) findViewById(R.id.notificationEnableDisable);
        groupNotificationEnableDisable=(SwitchCompat) findViewById(R.id.groupNotificationEnableDisable);
        messagePreviewEnableDisable=(SwitchCompat) findViewById(R.id.messagePreviewEnableDisable);


        notificationEnableDisable.setChecked(sharedPreferences.getBoolean("user_notification_enable",false));
        groupNotificationEnableDisable.setChecked(sharedPreferences.getBoolean("group_notification_enable",false));

        messagePreviewEnableDisable.setChecked(sharedPreferences.getBoolean("notification_message_preview",false));


        editor=sharedPreferences.edit();



        // we are not showing group notification options in devices under API 24 levels
        if(Build.VERSION.SDK_INT<Build.VERSION_CODES.N){
            groupNotification.setVisibility(View.GONE);
        }

        if(sharedPreferences.getBoolean("user_notification_enable",false)){
            notificationEnableDisable.setChecked(true);
        }
        if(sharedPreferences.getBoolean("group_notification_enable",false)){
            groupNotificationEnableDisable.setChecked(true);
        }
        if(sharedPreferences.getBoolean("notification_message_preview",false)){
            messagePreviewEnableDisable.setChecked(true);
        }

        String defaultUserRingtoneUri=sharedPreferences.getString("user_notification_uri","");
        // An empty or missing URI means no sound has been chosen yet. The code stores the system
        // default notification URI with the title "Default", so openTheRingTone finds a value
        // later. The label shows the localized default string rather than the stored title.
        if(!(defaultUserRingtoneUri!=null && !defaultUserRingtoneUri.isEmpty())){
            Uri ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            editor.putString("user_notification_title","Default");
            editor.putString("user_notification_uri",String.valueOf(ringtoneUri));
            editor.apply();
            tvUserRingToneName.setText(getString(R.string.Default));
        }else{
            // Shows the stored title, which is whatever onActivityResult last wrote: a ringtone
            // title, "Default" or the "NoSound" marker.
            tvUserRingToneName.setText(sharedPreferences.getString("user_notification_title",""));
        }

        String defaultGroupRingtoneUri=sharedPreferences.getString("group_notification_uri","");
        if(!(defaultGroupRingtoneUri!=null && !defaultGroupRingtoneUri.isEmpty())){
            Uri ringtoneUri = Settings.System.DEFAULT_NOTIFICATION_URI;
            editor.putString("group_notification_title","Default");
            editor.putString("group_notification_uri",String.valueOf(ringtoneUri));
            editor.apply();
            tvGroupRingToneName.setText(getString(R.string.Default));
        }else{
            tvGroupRingToneName.setText(sharedPreferences.getString("group_notification_title",""));
        }

    }

    /**
     * Maps notification_status onto the master switch: 2 unchecks it, and 1 or any other value,
     * including the default 0, checks it.
     */
    private void setTheViews() {
        if (sharedPreferences != null) {
            int val = sharedPreferences.getInt("notification_status", 0);
            switch (val) {
                case 1:
                    swNotificationEnableDisable.setChecked(true);
                    break;
                case 2:
                    swNotificationEnableDisable.setChecked(false);
                    break;
                default:
                    swNotificationEnableDisable.setChecked(true);
                    break;

            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.actionBack:
                onBackPressed();
                break;
            // Each row sets the target flags before acting. The user rows select one-to-one, the
            // group rows select group, and the preview row does not touch the flags.
            case R.id.rlNotification:
                isUserSoundClicked=true;
                isGroupSoundClicked=false;

                updateTheShowHideNotification();
                break;
            case R.id.rlUserSound:
                isUserSoundClicked=true;
                isGroupSoundClicked=false;
                openTheRingTone();
                break;
            case R.id.rlGroupSound:
                isUserSoundClicked=false;
                isGroupSoundClicked=true;
                openTheRingTone();
                break;
            case R.id.rlGroupNotification:
                isUserSoundClicked=false;
                isGroupSoundClicked=true;
                updateTheShowHideNotification();
                break;
            case R.id.rlNotificationPreview:
                updateTheMessagePreviewNotification();
                break;
        }
    }

    /**
     * Flips the preview switch and stores the new state under notification_message_preview; for
     * example, a checked switch becomes unchecked and false is stored.
     */
    private void updateTheMessagePreviewNotification() {
        try {

            if(messagePreviewEnableDisable.isChecked()){
                messagePreviewEnableDisable.setChecked(false);
                editor.putBoolean("notification_message_preview",false);
            }else{
                messagePreviewEnableDisable.setChecked(true);
                editor.putBoolean("notification_message_preview",true);
            }

            if(editor!=null){
                editor.apply();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Flips whichever switch the target flags select and stores its new state. With both flags
     * false nothing is flipped, and apply commits nothing new.
     */
    private void updateTheShowHideNotification() {
        try {
            if(isUserSoundClicked){
                if(notificationEnableDisable.isChecked()){
                    notificationEnableDisable.setChecked(false);
                    editor.putBoolean("user_notification_enable",false);
                }else{
                    notificationEnableDisable.setChecked(true);
                    editor.putBoolean("user_notification_enable",true);
                }
            }else if(isGroupSoundClicked){
                if(groupNotificationEnableDisable.isChecked()){
                    groupNotificationEnableDisable.setChecked(false);
                    editor.putBoolean("group_notification_enable",false);
                }else{
                    groupNotificationEnableDisable.setChecked(true);
                    editor.putBoolean("group_notification_enable",true);
                }
            }

            if(editor!=null){
                editor.apply();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens the system picker for notification sounds with the stored sound of the current target
     * preselected. The choice comes back in onActivityResult, which reads the same flags to know
     * where to store it.
     */
    private void openTheRingTone() {
        Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI,
                RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

        // defaultPath holds only the path part of the system default URI. It serves as the
        // fallback when no URI is stored and as the value that keeps the default URI preselected.
        Uri existingUri = Settings.System.DEFAULT_NOTIFICATION_URI;
        String defaultPath=null;
        if(existingUri!=null){
            defaultPath=existingUri.getPath();
        }

        String oldRingtone=null;
        if(isUserSoundClicked){
            oldRingtone=sharedPreferences.getString("user_notification_uri",defaultPath);
        }else if(isGroupSoundClicked){
            oldRingtone=sharedPreferences.getString("group_notification_uri",defaultPath);
        }

        // keep the default uri when the stored value is the default path
        if(oldRingtone!=null && !oldRingtone.equals("NoSound")){
            if(!oldRingtone.equals(defaultPath)){
                existingUri=Uri.parse(oldRingtone);
            }
        }else{
            existingUri=null;
        }


        intent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, existingUri);
        startActivityForResult(intent, RINGTONE_RESULT_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without data, leaves the preferences and labels
        // unchanged.
        if (data != null && resultCode == RESULT_OK) {
            Uri pickedUri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
            if (pickedUri != null) {
                // If RingtoneManager cannot build a Ringtone for the pick, nothing is stored for
                // it.
                Ringtone ringtone = RingtoneManager.getRingtone(this,  pickedUri);
                if(ringtone!=null){
                    String mRingTitle="Default";
                    // The system default URI gets the fixed title "Default" instead of the
                    // ringtone's own title.
                    if(pickedUri.equals(Settings.System.DEFAULT_NOTIFICATION_URI)){
                        mRingTitle="Default";
                    }else{
                        mRingTitle= ringtone.getTitle(this);
                    }
                    if(isUserSoundClicked){
                        editor.putString("user_notification_title",mRingTitle);
                        editor.putString("user_notification_uri",String.valueOf(pickedUri));
                        if(tvUserRingToneName!=null){
                            tvUserRingToneName.setText(mRingTitle);
                        }
                    }else if(isGroupSoundClicked){
                        editor.putString("group_notification_title",mRingTitle);
                        editor.putString("group_notification_uri",String.valueOf(pickedUri));
                        if(tvGroupRingToneName!=null){
                            tvGroupRingToneName.setText(mRingTitle);
                        }
                    }
                }
            }else {//null means no sound was picked
                if(isUserSoundClicked){
                    // Writing "NoSound" to both keys is what lets openTheRingTone preselect
                    // silence the next time the picker opens.
                    editor.putString("user_notification_title","NoSound");
                    editor.putString("user_notification_uri","NoSound");
                    if(tvUserRingToneName!=null){
                        tvUserRingToneName.setText(getString(R.string.No_sound));
                    }
                }else if(isGroupSoundClicked){
                    editor.putString("group_notification_title","NoSound");
                    editor.putString("group_notification_uri","NoSound");
                    if(tvGroupRingToneName!=null){
                        tvGroupRingToneName.setText(getString(R.string.No_sound));
                    }
                }
            }

            // A single apply commits whichever branch wrote above.
            if(editor!=null){
                editor.apply();
            }

        }

    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        switch (compoundButton.getId()) {
            case R.id.swNotificationEnableDisable: {
                swNotificationEnableDisable.setChecked(isChecked);
                updateTheViewAndSharedPreference(isChecked);
                break;
            }
        }
    }

    /**
     * Stores 1 for enabled and 2 for disabled, the values intiviews and setTheViews read back. It
     * uses a local editor rather than the field and reloads the preferences if the field is null.
     */
    private void updateTheViewAndSharedPreference(boolean status) {
        if (sharedPreferences == null) {
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        }
        SharedPreferences.Editor editor = sharedPreferences.edit();
            if (status) {
                editor.putInt("notification_status", 1).apply();
            } else {
                editor.putInt("notification_status", 2).apply();
            }

    }
}
