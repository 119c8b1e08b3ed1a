/*
 * Settings screen that lets the user pick one app lock (PIN, image or fingerprint), turn
 * notifications on or off, change an MFA PIN and export a stored preference string to a document
 * the user chooses. Lock changes start in onCheckedChanged, which opens a set-up or verify flow
 * through Navigation. Results come back as Message codes on loackListner (checking the current
 * lock) or setPinListner (setting a new lock). Those handlers call unlock, disableSecurity or
 * addSettings, which write AppSettingsTable row type 1 and then redraw the switches through
 * setSecurityDefultValues. The show_alert_box flag is shared by all these paths so that switches
 * flipped in code do not start another flow. The MFA panel checks the current PIN and then takes a
 * new one in six one-digit fields; export asks for a password, checks it on a background thread
 * and then opens the system create-document picker.
 */
package com.torviro.troopim.activity.Settings;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.hardware.fingerprint.FingerprintManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.gallery.DevicePhotoGalleryActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.AppSettingsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.SetImageLockFragment;
import com.torviro.troopim.model.Settings;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.json.JSONObject;

public class SecurityActivity extends AppBaseCompactActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, TextWatcher, View.OnKeyListener {

    /**
     * Request code for the create-document picker opened by openTheFileExplorer; onActivityResult
     * uses it to tell export results from gallery results.
     */
    private static final int CREATE_FILE = 1;
    /**
     * Request code for the gallery started by picImgFile; its result supplies selectedFileuri.
     */
    private static final int PICK_IMAGE = 2;
    ImageButton actionBack;
    TextView actionLable;
    SwitchCompat pinSecurityStatus;
    SwitchCompat imgSecurityStatus;
    SwitchCompat fingerPrintSecurityStatus;
    SwitchCompat notificationSettingsStatus;
    /**
     * App-lock row (settings type 1) as last read from appSettingsTable. setSecurityDefultValues
     * and deactivateLock reload it, and the switch handlers read it to choose between checking the
     * old lock and setting a new one.
     */
    Settings settingsSecurity;
    RelativeLayout securityFingerPrintHolder;
    boolean is_checked = false;
    /**
     * Guard for onCheckedChanged. True means a switch change may open a flow. It is set false
     * before switches are flipped in code so those changes only restore state, and
     * setSecurityDefultValues raises it again.
     */
    boolean show_alert_box = true;
    /**
     * Fragments returned by Navigation, kept so the handlers can dismiss them when a flow succeeds
     * or is cancelled.
     */
    BottomSheetDialogFragment setImageLockFragment;
    BottomSheetDialogFragment setFingerLockFragment;
    BottomSheetDialogFragment setPinLockFragment;
    Socket mSocket;
    UsersTable usersTable;
    SharedPreferences sharedPreferences;
    /**
     * File Uri of the image picked in the gallery. onActivityResult sets it and addSettings turns
     * it into the image-lock file.
     */
    Uri selectedFileuri;
    AppSettingsTable appSettingsTable;
    LinearLayout rootView;
    RelativeLayout rlKeyExport;
    RelativeLayout rlMFAView;
    TextView tvChangePin;
    TextView tvExport;
    TextView tvShowOrHide;
    EditText etFirstDigit, etSecondDigit, etThirdDigit, etFourthDigit, etFiveDigit, etSixDigit;
    LinearLayout llPinSetting;
    ImageView verifyMFApin;
    TextView tvtextForMfa;
    /**
     * Read from the "openExport" intent extra; when true, initViews opens the export password
     * dialog at once.
     */
    boolean openFileExplorer = false;

    /**
     * Handles the results of checking the lock that is currently stored, reached from
     * deactivateLock and from switching to another lock type.
     */
    Handler loackListner = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // A fingerprint result carries no value to compare, so success closes the
                    // prompt and goes straight to disableSecurity.
                    if (settingsSecurity != null && settingsSecurity.getType() == 3) {
                        if (setFingerLockFragment != null) {
                            setFingerLockFragment.dismiss();
                            disableSecurity(settingsSecurity.getType());
                        }
                    } else {
                        // For PIN and image locks the payload is the value the user entered, which
                        // unlock checks against the stored setting.
                        String value = (String) msg.obj;
                        unlock(value);
                    }
                    break;

                case 2:
                case 7:
                    // Only the first non-null fragment in this chain is dismissed.
                    if (setImageLockFragment != null) {
                        setImageLockFragment.dismiss();
                    } else if (setFingerLockFragment != null) {
                        setFingerLockFragment.dismiss();
                    } else if (setPinLockFragment != null) {
                        setPinLockFragment.dismiss();
                    }
                    // Source 2 makes setSecurityDefultValues put the switches back to the stored
                    // lock without opening a new flow.
                    setSecurityDefultValues(2, false);
                    break;
                case 3:
                    setSecurityDefultValues(2, false);
                    break;

                case 6:

                    // For a fingerprint lock, code 6 reopens the fingerprint screen through
                    // deactivateLock; for other types the payload is checked as in code 1.
                    if (settingsSecurity != null && settingsSecurity.getType() == 3) {
                        deactivateLock();
                    } else {
                        String value = (String) msg.obj;
                        unlock(value);
                    }

                    break;

            }
        }
    };
    /**
     * Handles the results of setting up a new lock; each success code hands the lock value and its
     * type to addSettings.
     */
    Handler setPinListner = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: //set pin success
                    // The payload is the new PIN, stored as the setting's value with type 1.
                    String value = (String) msg.obj;
                    addSettings(value, 1);
                    break;
                case 2:
                case 7:
                    // Set-up failed or was cancelled: the switches are redrawn from the stored
                    // row.
                    setSecurityDefultValues(2, false);

                    break;

                case 3: //set image security success
                    if (setImageLockFragment != null) {
                        setImageLockFragment.dismiss();
                    }
                    // The payload is kept as the setting's value, while addSettings copies the
                    // picked image into its own file.
                    String picPath = (String) msg.obj;
                    addSettings(picPath, 2);
                    break;
                case 4:
                    if (setImageLockFragment != null) {
                        setImageLockFragment.dismiss();
                    }
                    setSecurityDefultValues(2, false);
                    break;
                case 5:// chose image from gallery
                    // The gallery needs storage permission; without it only a permission request
                    // is made and no picker opens.
                    if (Helper.getInstance().checkStoragePermissions(SecurityActivity.this)) {
                        picImgFile();
                    } else {
                        requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, 123);
                    }
                    break;
                case 6:
                    // A fingerprint lock has no value of its own, so it is stored with an empty
                    // value and type 3.
                    addSettings("", 3);
                    break;
            }
        }
    };
    /**
     * Stage of the MFA PIN change. False while the current PIN is being checked, and true once it
     * matched and the fields take the new PIN.
     */
    boolean verifiedMFApin = false;
    /**
     * The six digit fields joined together. isSameOrDifferentMFAPin fills it, and it is sent as
     * new_pin and saved on success.
     */
    String newPin = "";
    /**
     * Export password dialog built by verification.
     */
    Dialog dialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme has to be set before setContentView inflates the layout, or the views keep the
        // default theme.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        int theme = sharedPreferences.getInt("theme", 0);
        if (theme == 1) {
            setTheme(R.style.DarkTheme);
        } else {
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.profile_security_layout_new);
        // Night mode follows the same "theme" preference: 1 means dark and any other value means
        // light.
        if (sharedPreferences.getInt("theme", 0) == 1) {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(
                    AppCompatDelegate.MODE_NIGHT_NO);
        }
        // The table must exist before initViews, which reads the notification row from it.
        if (appSettingsTable == null) {
            appSettingsTable = AppSettingsTable.getInstance(this);
        }
        openFileExplorer = getIntent().getBooleanExtra("openExport", false);
        // Order matters: initViews assigns the views and listeners that checkFingerPrint and
        // setSecurityDefultValues use. Listeners are attached first, so the switches set in code
        // reach onCheckedChanged.
        initViews();
        checkFingerPrint();
        setSecurityDefultValues(0, false);
    }

    // security types: 1 = PIN lock, 2 = image lock, 3 = fingerprint lock
    public void setSecurityDefultValues(int source, boolean setValues) {
        // Redraws the three lock switches from row type 1. Source 2 follows a failed or cancelled
        // flow, 1 follows a lock being disabled, and 0 is the first load. setValues asks the
        // method to continue into the set-up flow of whichever switch is still on. Exceptions are
        // printed and the switches are left as they are.
        try {
            settingsSecurity = appSettingsTable.getSettings(1);
            if (settingsSecurity != null && settingsSecurity.getStatus() != 0) {
                if (settingsSecurity.getStatus() == 1) {
                    // After a failed flow the flag is dropped first, so turning the stored switch
                    // back on only runs the restore branch of onCheckedChanged instead of opening
                    // a prompt.
                    if (source == 2) {
                        show_alert_box = false;
                    }
                    // setChecked fires the listener only on a real change. If the flag is true,
                    // onCheckedChanged sees that this same type is already active and opens
                    // nothing.
                    if (settingsSecurity.getType() == 3) {
                        fingerPrintSecurityStatus.setChecked(true);
                    } else if (settingsSecurity.getType() == 1) {
                        pinSecurityStatus.setChecked(true);
                    } else if (settingsSecurity.getType() == 2) {
                        imgSecurityStatus.setChecked(true);
                    }
                    show_alert_box = true;
                }
            } else {
                // No lock is active here, so isChecked() returns false and the branch taken
                // depends only on setValues.
                show_alert_box = true;
                if (source == 2 && isChecked()) {
                    if (pinSecurityStatus.isChecked()) {
                        pinSecurityStatus.setChecked(true);
                        onCheckedChanged(pinSecurityStatus, true);
                    } else if (imgSecurityStatus.isChecked()) {
                        imgSecurityStatus.setChecked(true);
                        onCheckedChanged(imgSecurityStatus, true);
                    } else if (fingerPrintSecurityStatus.isChecked()) {
                        fingerPrintSecurityStatus.setChecked(true);
                        onCheckedChanged(fingerPrintSecurityStatus, true);
                    }
                } else if ((source == 1 && isChecked()) || setValues) {
                    // Trace: a PIN lock is active and the user turns on the image switch. Once the
                    // PIN is verified, disableSecurity writes status 0 and calls this with (1,
                    // true). The image switch is still on, so onCheckedChanged(img, true) runs
                    // with the flag true and opens image-lock set-up. It is called directly
                    // because setChecked on a switch that is already on fires no event.
                    if (pinSecurityStatus.isChecked()) {
                        pinSecurityStatus.setChecked(true);
                        onCheckedChanged(pinSecurityStatus, true);
                    } else if (imgSecurityStatus.isChecked()) {
                        imgSecurityStatus.setChecked(true);
                        onCheckedChanged(imgSecurityStatus, true);
                    } else if (fingerPrintSecurityStatus.isChecked()) {
                        fingerPrintSecurityStatus.setChecked(true);
                        onCheckedChanged(fingerPrintSecurityStatus, true);
                    }
                } else {
                    // There is no flow to continue, so every switch is cleared. A switch that was
                    // on reaches onCheckedChanged with false and calls deactivateLock, which finds
                    // no active lock and opens nothing.
                    fingerPrintSecurityStatus.setChecked(false);
                    imgSecurityStatus.setChecked(false);
                    pinSecurityStatus.setChecked(false);
                }
                // The flag is not raised here, so a lock that is active only clears it on the
                // status-1 path above.
                is_checked = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the fingerprint row only on API 23 or later, and only when the permission is granted
     * and the hardware is present. Below API 23 the layout's own visibility is kept.
     */
    public void checkFingerPrint() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                FingerprintManager fingerprintManager = (FingerprintManager)
                        getSystemService(Context.FINGERPRINT_SERVICE);
                if (checkPermission() && fingerprintManager.isHardwareDetected()) {
                    securityFingerPrintHolder.setVisibility(View.VISIBLE);
                } else {
                    securityFingerPrintHolder.setVisibility(View.GONE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True only when USE_FINGERPRINT is granted to the app.
     */
    public boolean checkPermission() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Finds the views, attaches this activity as the click, text, key and switch listener, and
     * sets the starting state of the MFA, notification and export controls.
     */
    private void initViews() {
        actionLable = findViewById(R.id.menu_lable);
        actionLable.setText(getString(R.string.Security));
        actionBack = findViewById(R.id.actionBack);
        tvExport = findViewById(R.id.tvExport);
        rlMFAView = findViewById(R.id.rlMFAView);
        tvChangePin = findViewById(R.id.tvChangePin);

        actionBack.setOnClickListener(this);
        tvExport.setOnClickListener(this);
        tvChangePin.setOnClickListener(this);
        etFirstDigit = findViewById(R.id.etFirstDigit);
        etSecondDigit = findViewById(R.id.etSecondDigit);
        etThirdDigit = findViewById(R.id.etThirdDigit);
        etFourthDigit = findViewById(R.id.etFourthDigit);
        etFiveDigit = findViewById(R.id.etFiveDigit);
        etSixDigit = findViewById(R.id.etSixDigit);
        tvShowOrHide = findViewById(R.id.tvShowOrHide);
        tvShowOrHide.setPaintFlags(tvShowOrHide.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        llPinSetting = findViewById(R.id.llPinSetting);
        verifyMFApin = findViewById(R.id.verifyMFApin);
        tvtextForMfa = findViewById(R.id.tvtextForMfa);

        // All six digit fields share this activity as TextWatcher and key listener.
        // afterTextChanged moves the focus forward and onKey moves it back on delete.
        etFirstDigit.addTextChangedListener((TextWatcher) SecurityActivity.this);
        etSecondDigit.addTextChangedListener((TextWatcher) SecurityActivity.this);
        etThirdDigit.addTextChangedListener((TextWatcher) SecurityActivity.this);
        etFourthDigit.addTextChangedListener((TextWatcher) SecurityActivity.this);
        etFiveDigit.addTextChangedListener((TextWatcher) SecurityActivity.this);
        etSixDigit.addTextChangedListener((TextWatcher) SecurityActivity.this);

        etFirstDigit.setOnKeyListener((View.OnKeyListener) SecurityActivity.this);
        etSecondDigit.setOnKeyListener((View.OnKeyListener) SecurityActivity.this);
        etThirdDigit.setOnKeyListener((View.OnKeyListener) SecurityActivity.this);
        etFourthDigit.setOnKeyListener((View.OnKeyListener) SecurityActivity.this);
        etFiveDigit.setOnKeyListener((View.OnKeyListener) SecurityActivity.this);
        etSixDigit.setOnKeyListener((View.OnKeyListener) SecurityActivity.this);

        verifyMFApin.setOnClickListener((View.OnClickListener) SecurityActivity.this);

        // Change PIN is enabled only in a mobile MFA session whose PIN is already set. An alpha of
        // 0.5 marks it disabled, and onClick ignores taps unless the alpha is above 0.5.
        if (AppSocket.USER_MFA_SESSION_MOBILE && sharedPreferences.getBoolean("MFA_PIN_SET", false)) {
            tvChangePin.setAlpha(1);
            verifyMFApin.setVisibility(View.VISIBLE);
        } else {
            tvChangePin.setAlpha(0.5f);
        }

        pinSecurityStatus = findViewById(R.id.pinSecurityStatus);
        imgSecurityStatus = findViewById(R.id.imgSecurityStatus);
        fingerPrintSecurityStatus = findViewById(R.id.fingerPrintSecurityStatus);
        notificationSettingsStatus = findViewById(R.id.notificationSettingsStatus);
        // The notification switch is set from row type 2 before its listener is attached, so this
        // first setChecked writes nothing. If the row is missing, the layout default is kept.
        Settings notificationSettings = appSettingsTable.getSettings(2);
        if (notificationSettings != null) {
            notificationSettingsStatus.setChecked(notificationSettings.getStatus() == 1);
        }
        securityFingerPrintHolder = findViewById(R.id.securityFingerPrintHolder);
        // Export is enabled only when AppSocket.encryptionType is 2, using the same alpha rule
        // that onClick checks.
        tvExport.setAlpha(AppSocket.encryptionType != 2 ? 0.5f : 1);
        pinSecurityStatus.setOnCheckedChangeListener(SecurityActivity.this);
        imgSecurityStatus.setOnCheckedChangeListener(SecurityActivity.this);
        fingerPrintSecurityStatus.setOnCheckedChangeListener(SecurityActivity.this);
        notificationSettingsStatus.setOnCheckedChangeListener(this);
        rootView = findViewById(R.id.rootView);
        // Reached from an intent with "openExport"; the password dialog opens without a tap on
        // Export.
        if (openFileExplorer) {
            verification();
        }
    }

    /**
     * Checks a value entered for the stored PIN or image lock. A null value is ignored.
     */
    public void unlock(String imgLockPath) {
        if (imgLockPath != null) {
            // When takes accepts the value, the lock is disabled; for an image lock the picker
            // fragment is closed only on that success.
            if (settingsSecurity.takes(imgLockPath)) {
                disableSecurity(settingsSecurity.getType());
                if (settingsSecurity.getType() == 2) {
                    if (setImageLockFragment != null) {
                        setImageLockFragment.dismiss();
                    }
                }
            } else {
                // A rejected value leaves the lock active and puts the switches back to the stored
                // type.
                ToastUtil.getInstance().showSnackBar(rootView, getString(R.string.Fail_to_unlock));
                setSecurityDefultValues(2, false);
            }
        }
    }

    /**
     * Marks the app lock inactive by writing status 0 to row type 1. It does nothing unless the
     * lock is currently active.
     */
    public void disableSecurity(int type) {
        try {
            if (settingsSecurity != null && settingsSecurity.getStatus() == 1) {
                ContentValues values = new ContentValues();
                values.put("settings_type", 1);
                values.put("status", 0);

                // addOrUpdate reports whether the write succeeded; only on success are the
                // switches redrawn.
                if (appSettingsTable.addOrUpdate(values)) {
                    // setValues true lets setSecurityDefultValues continue into set-up of any
                    // switch the user left on.
                    setSecurityDefultValues(1, true);
                } else {
                    ToastUtil.getInstance().showSnackBar(rootView, getString(R.string.Error));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        // One handler serves all four switches. For the three lock switches, turning one on with
        // the flag true either checks the active lock of another type or starts set-up of this
        // type. Turning one on with the flag false only restores the switches. Turning one off
        // with the flag true asks for the current lock before disabling it.
        int viewId = compoundButton.getId();
        switch (viewId) {
            case R.id.imgSecurityStatus:
                if (b) {
                    if (show_alert_box) {
                        // The flag is dropped before the other switches are cleared below, so
                        // their off events do not call deactivateLock.
                        show_alert_box = false;
                        String imgLockPath = null;
                        if (settingsSecurity != null) {
                            imgLockPath = settingsSecurity.getPath();
                        }
                        // A lock of another type is active, so it must be checked first through
                        // loackListner. Success disables it, and setSecurityDefultValues(1, true)
                        // comes back here to open image set-up. When the image lock itself is
                        // active, neither branch opens anything.
                        if (settingsSecurity != null && settingsSecurity.getStatus() == 1) {
                            if (settingsSecurity.getType() == 1) {
                                Navigation.getInstance().setSecurityPinCancel(this, loackListner);
                            } else if (settingsSecurity.getType() == 3) {
                                Navigation.getInstance().enableFingerPrint(this, loackListner);
                            }
                        } else if (settingsSecurity == null || settingsSecurity.getStatus() == 0 || settingsSecurity.getType() != 2) {
                            setImageLockFragment = Navigation.getInstance().setImageLock(getSupportFragmentManager(), setPinListner, null);
                        }
                        pinSecurityStatus.setChecked(false);
                        fingerPrintSecurityStatus.setChecked(false);
                    } else {
                        // The change came from code, so the switches are set to match the stored
                        // type; type 0 (no active lock) clears all three.
                        int securityType = getThisSecurityType();
                        if (securityType == 1) {
                            pinSecurityStatus.setChecked(true);
                            imgSecurityStatus.setChecked(false);
                            fingerPrintSecurityStatus.setChecked(false);
                        } else if (securityType == 2) {
                            imgSecurityStatus.setChecked(true);
                            pinSecurityStatus.setChecked(false);
                            fingerPrintSecurityStatus.setChecked(false);
                        } else if (securityType == 3) {
                            fingerPrintSecurityStatus.setChecked(true);
                            pinSecurityStatus.setChecked(false);
                            imgSecurityStatus.setChecked(false);
                        } else {
                            pinSecurityStatus.setChecked(false);
                            imgSecurityStatus.setChecked(false);
                            fingerPrintSecurityStatus.setChecked(false);
                        }
                    }
                } else {
                    // The user turned the switch off; the current lock must be passed before it is
                    // disabled.
                    if (show_alert_box) {
                        deactivateLock();
                    }
                }
                break;
            case R.id.pinSecurityStatus:
                if (b) {
                    // Same pattern as the image switch, but an active image lock is checked
                    // against its stored path and PIN set-up reports code 1.
                    if (show_alert_box) {
                        show_alert_box = false;
                        String imgLockPath = null;
                        if (settingsSecurity != null && settingsSecurity.getStatus() == 1) {
                            if (settingsSecurity.getType() == 3) {
                                Navigation.getInstance().enableFingerPrint(this, loackListner);
                            } else if (settingsSecurity.getType() == 2) {
                                imgLockPath = settingsSecurity != null ? settingsSecurity.getPath() : null;
                                setImageLockFragment = Navigation.getInstance().validateImageLock(getSupportFragmentManager(), loackListner, imgLockPath);
                            }
                        } else if (settingsSecurity == null || settingsSecurity.getStatus() == 0 || settingsSecurity.getType() != 1) {
                            Navigation.getInstance().setSecurityPin(this, setPinListner);
                        }
                        imgSecurityStatus.setChecked(false);
                        fingerPrintSecurityStatus.setChecked(false);
                    } else {
                        // Restore only: puts the switches back to the stored type without opening
                        // anything.
                        int securityType = getThisSecurityType();
                        if (securityType == 1) {
                            pinSecurityStatus.setChecked(true);
                            imgSecurityStatus.setChecked(false);
                            fingerPrintSecurityStatus.setChecked(false);
                        } else if (securityType == 2) {
                            imgSecurityStatus.setChecked(true);
                            pinSecurityStatus.setChecked(false);
                            fingerPrintSecurityStatus.setChecked(false);
                        } else if (securityType == 3) {
                            fingerPrintSecurityStatus.setChecked(true);
                            imgSecurityStatus.setChecked(false);
                            pinSecurityStatus.setChecked(false);
                        } else {
                            pinSecurityStatus.setChecked(false);
                            imgSecurityStatus.setChecked(false);
                            fingerPrintSecurityStatus.setChecked(false);
                        }
                    }
                } else {
                    if (show_alert_box) {
                        deactivateLock();
                    }
                }
                break;
            case R.id.fingerPrintSecurityStatus:
                if (b) {
                    // Same pattern again; fingerprint set-up reports success to setPinListner as
                    // code 6.
                    if (show_alert_box) {
                        show_alert_box = false;
                        String imgLockPath = null;
                        if (settingsSecurity != null && settingsSecurity.getStatus() == 1) {
                            if (settingsSecurity.getType() == 1) {
                                Navigation.getInstance().setSecurityPinCancel(this, loackListner);
                            } else if (settingsSecurity.getType() == 2) {
                                imgLockPath = settingsSecurity != null ? settingsSecurity.getPath() : null;
                                setImageLockFragment = Navigation.getInstance().validateImageLock(getSupportFragmentManager(), loackListner, imgLockPath);
                            }
                        } else if (settingsSecurity == null || settingsSecurity.getStatus() == 0 || settingsSecurity.getType() != 3) {
                            Navigation.getInstance().enableFingerPrint(this, setPinListner);
                        }
                        pinSecurityStatus.setChecked(false);
                        imgSecurityStatus.setChecked(false);
                    } else {
                        int securityType = getThisSecurityType();
                        if (securityType == 1) {
                            pinSecurityStatus.setChecked(true);
                            imgSecurityStatus.setChecked(false);
                            fingerPrintSecurityStatus.setChecked(false);
                        } else if (securityType == 2) {
                            imgSecurityStatus.setChecked(true);
                            pinSecurityStatus.setChecked(false);
                            fingerPrintSecurityStatus.setChecked(false);
                        } else if (securityType == 3) {
                            fingerPrintSecurityStatus.setChecked(true);
                            pinSecurityStatus.setChecked(false);
                            imgSecurityStatus.setChecked(false);
                        } else {
                            pinSecurityStatus.setChecked(false);
                            imgSecurityStatus.setChecked(false);
                            fingerPrintSecurityStatus.setChecked(false);
                        }
                    }
                } else {
                    if (show_alert_box) {
                        deactivateLock();
                    }
                }
                break;
            case R.id.notificationSettingsStatus:
                // Notifications are their own row (settings type 2) with status 1 or 0, apart from
                // the app lock. A snackbar appears only when the write succeeds.
                ContentValues values = new ContentValues();
                values.put("settings_type", 2);
                if (notificationSettingsStatus.isChecked()) {

                    values.put("status", 1);
                    if (appSettingsTable.addOrUpdate(values)) {
                        ToastUtil.getInstance().showSnackBar(notificationSettingsStatus, getString(R.string.Notifications_Enabled));

                    }
                } else {

                    values.put("status", 0);
                    if (appSettingsTable.addOrUpdate(values)) {
                        ToastUtil.getInstance().showSnackBar(notificationSettingsStatus, getString(R.string.Notifications_Disabled));
                    }
                }
                break;
        }
    }


    /**
     * Opens the check for whichever lock is stored, so that the lock can be disabled once the user
     * passes it. All results go to loackListner.
     */
    public void deactivateLock() {
        try {
            // The row is read again so that the type and path match the table and not a copy from
            // before a flow ran.
            settingsSecurity = appSettingsTable.getSettings(1);
            if (settingsSecurity != null && settingsSecurity.getStatus() == 1) {
                if (settingsSecurity.getType() == 3) {
                    // The fingerprint screen is shown only on API 23 or later; below that nothing
                    // opens and the switch stays as the user left it.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        setFingerLockFragment = Navigation.getInstance().showFingerPrintScreen(getSupportFragmentManager(), loackListner);
                    }
                } else if (settingsSecurity.getType() == 1) {
                    Navigation.getInstance().setSecurityPinCancel(this, loackListner);
                } else if (settingsSecurity.getType() == 2) {
                    setImageLockFragment = Navigation.getInstance().validateImageLock(getSupportFragmentManager(), loackListner, settingsSecurity.getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True when the stored app lock is active (status 1).
     */
    private boolean isChecked() {
        if (settingsSecurity != null && settingsSecurity.getStatus() == 1)
            return true;
        return false;
    }


    /**
     * Type of the active lock (1, 2 or 3), or 0 when there is no row or the lock is inactive.
     */
    public int getThisSecurityType() {
        try {
            if (settingsSecurity != null && settingsSecurity.getStatus() == 1) {
                return settingsSecurity.getType();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    private void requestAppPermissions(final String[] requestedPermissions,
                                       final int stringId) {
        // Runtime requests exist only from API 23 on; earlier versions grant the listed
        // permissions at install time.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        this.requestPermissions(requestedPermissions, stringId);
    }

    /**
     * Opens the app's own gallery; the chosen path comes back in onActivityResult under
     * PICK_IMAGE.
     */
    public void picImgFile() {
        try {
            Intent imagePicker = new Intent(SecurityActivity.this, DevicePhotoGalleryActivity.class);
            imagePicker.putExtra("requestType", 1);
            imagePicker.putExtra("filePicType", 0);
            imagePicker.putExtra("pic_avatar", true);
            imagePicker.putExtra("replyToMessageObj", true);
            imagePicker.putExtra("chatactivity", false);
            startActivityForResult(imagePicker, PICK_IMAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a new active app lock in row type 1 with its type and value. An image lock also needs
     * its image copied into a file of its own. Success dismisses the image fragment and redraws
     * the switches with setValues true.
     */
    public void addSettings(String path, int securityType) {
        try {
            ContentValues values = new ContentValues();
            values.put("settings_type", 1);
            values.put("type", securityType);
            values.put("value", path);
            values.put("status", 1);
            if (securityType == 2) {
                // Copies the image picked through onActivityResult. When nothing new was picked,
                // the existing lock file is kept.
                String selectedAvatar = FileFormatHelper.getInstance().createSecurityImageFileFromUri(this, selectedFileuri);
                if (selectedAvatar == null && settingsSecurity != null && settingsSecurity.getPath() != null) {//in updating state
                    selectedAvatar = settingsSecurity.getPath();
                }
                // Without any image file the lock is not written; the switches are redrawn and the
                // method returns.
                if (selectedAvatar == null) {
                    ToastUtil.getInstance().showToast(this, getString(R.string.Error));
                    setSecurityDefultValues(securityType, true);
                    return;
                }
                values.put("attached_file", selectedAvatar);
            }
            // The row is written only here, after every field, including the image file for type
            // 2, has been filled in.
            if (appSettingsTable.addOrUpdate(values)) {
                if (setImageLockFragment != null)
                    setImageLockFragment.dismiss();
                ToastUtil.getInstance().showSnackBar(rootView, getString(R.string.Updated));
                setSecurityDefultValues(securityType, true);
            } else {
                ToastUtil.getInstance().showSnackBar(rootView, getString(R.string.Error));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View view) {
        // Handles back, Export, Change PIN and the MFA verify button.
        switch (view.getId()) {
            case R.id.actionBack:
                onBackPressed();
                break;
            case R.id.tvExport:
                // Alpha above 0.5 means enabled (see initViews). Without storage permission, only
                // a request is made.
                if (tvExport.getAlpha() > 0.5) {
                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        verification();
                    } else {
                        requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, 123);
                    }
                }
                break;
            case R.id.tvChangePin:
                if (tvChangePin.getAlpha() > 0.5) {
                    // The button's label tells the two states apart: while it reads CANCEL the
                    // panel is open and this closes it; otherwise it opens the panel at the
                    // current-PIN stage.
                    if (tvChangePin.getText().toString().trim().equals(getString(R.string.CANCEL).trim())) {
                        verifiedMFApin = true;
                        llPinSetting.setVisibility(View.GONE);
                        tvChangePin.setText(getString(R.string.Change_PIN));
                        tvChangePin.setBackground(ContextCompat.getDrawable(this, R.drawable.blue_button_background));
                        clearThepin();
                    } else {
                        // Opening the panel always starts again at the current-PIN stage, with no
                        // stored newPin.
                        verifiedMFApin = false;
                        newPin = "";
                        tvtextForMfa.setText(getString(R.string.Please_enter_your_current_MFA_pin));
                        verifyMFApin.setImageResource(R.drawable.ic_verify_mfa_pin);
                        tvChangePin.setBackground(ContextCompat.getDrawable(this, R.drawable.background_textview));
                        llPinSetting.setVisibility(View.VISIBLE);
                        tvChangePin.setText(getString(R.string.CANCEL));
                    }
                }

                break;
            case R.id.verifyMFApin:
                // Stage one: all six digits must be filled, and their join must equal the stored
                // MFA_PIN before the fields are cleared for the new PIN.
                if (!verifiedMFApin) {
                    if (checkMFApin()) {
                        if (isSameOrDifferentMFAPin()) {
                            verifiedMFApin = true;
                            tvtextForMfa.setText(getString(R.string.Please_enter_your_new_MFA_pin));
                            verifyMFApin.setImageResource(R.drawable.ic_change_mfa_pin);
                            tvChangePin.setText(getString(R.string.CANCEL));
                            tvChangePin.setBackground(ContextCompat.getDrawable(this, R.drawable.background_textview));
                            clearThepin();
                        } else {
                            showToast(getString(R.string.PIN_doesnt_match));
                        }
                    }
                } else {
                    // Stage two: the new PIN must differ from the stored one.
                    // isSameOrDifferentMFAPin also fills newPin, which the request below sends.
                    if (checkMFApin()) {
                        if (!isSameOrDifferentMFAPin()) {
                            if (Helper.getConnectivityStatus(this)) {
                                try {
                                    Helper.getInstance().openProgressWithoutText(this);
                                    JSONObject jsonObject = new JSONObject();
                                    // The old PIN sent is the one saved in preferences; the server
                                    // reply goes to callApiForChangePin.
                                    jsonObject.put("old_pin", sharedPreferences.getString("MFA_PIN", ""));
                                    jsonObject.put("new_pin", newPin);
                                    jsonObject.put("type", "user");
                                    callApiForChangePin(ApiHelper.getInstance().requestServer(SecurityActivity.this, jsonObject, Api.ApiChageMFAPin()));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                showToast(getString(R.string.Check_network_connection));
                            }
                        } else {
                            showToast(getString(R.string.Please_enter_new_MFA_pin));
                        }
                    }
                }
                break;
        }
    }

    /**
     * Empties all six fields, puts the focus on the first and resets newPin; it runs on the UI
     * thread so it can be called from any thread.
     */
    private void clearThepin() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                etFirstDigit.setText("");
                etFirstDigit.requestFocus();
                etSecondDigit.setText("");
                etThirdDigit.setText("");
                etFourthDigit.setText("");
                etFiveDigit.setText("");
                etSixDigit.setText("");
                newPin = "";
            }
        });

    }

    /**
     * Handles the change-PIN reply. A null reply means the request failed. On success the new PIN
     * is saved and the panel goes back to its closed state. The progress view is closed in every
     * case.
     */
    private void callApiForChangePin(JSONObject object) {
        if (object != null) {
            if (object.optBoolean("success")) {
                verifiedMFApin = false;
                // The new PIN is saved before clearThepin runs, because that call empties newPin.
                sharedPreferences.edit().putString("MFA_PIN", newPin).apply();
                clearThepin();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvtextForMfa.setText(getString(R.string.Please_enter_your_current_MFA_pin));
                        verifyMFApin.setImageResource(R.drawable.ic_verify_mfa_pin);
                        llPinSetting.setVisibility(View.GONE);
                        tvChangePin.setText(getString(R.string.Change_PIN));
                        tvChangePin.setBackground(ContextCompat.getDrawable(SecurityActivity.this, R.drawable.blue_button_background));
                        newPin = "";
                    }
                });
            } else {
                showToast(object.optString("message"));
            }
        } else {
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
        }
        // Runs after every outcome so the progress view opened in onClick does not stay on screen.
        Helper.getInstance().closeProgressWithoutText(SecurityActivity.this);
    }

    /**
     * Joins the six fields into newPin and returns true when the trimmed result equals the saved
     * MFA_PIN. An unsaved PIN compares against an empty string.
     */
    private boolean isSameOrDifferentMFAPin() {
        newPin = new StringBuilder().append(etFirstDigit.getText().toString()).append(etSecondDigit.getText().toString()).append(etThirdDigit.getText().toString()).append(etFourthDigit.getText().toString()).append(etFiveDigit.getText().toString()).append(etSixDigit.getText().toString()).toString();
        if (newPin.trim().equals(sharedPreferences.getString("MFA_PIN", ""))) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks the fields in order and stops at the first empty one, which gets the focus, a message
     * and the keyboard.
     */
    private boolean checkMFApin() {
        if (etFirstDigit.length() == 0) {
            etFirstDigit.requestFocus();
            showToast(getString(R.string.PIN_is_required));
            openKeyboard();
            return false;
        } else if (etSecondDigit.length() == 0) {
            etSecondDigit.requestFocus();
            showToast(getString(R.string.PIN_is_required));
            openKeyboard();
            return false;
        } else if (etThirdDigit.length() == 0) {
            showToast(getString(R.string.PIN_is_required));
            etThirdDigit.requestFocus();
            openKeyboard();
            return false;
        } else if (etFourthDigit.length() == 0) {
            etFourthDigit.requestFocus();
            showToast(getString(R.string.PIN_is_required));
            openKeyboard();
            return false;
        } else if (etFiveDigit.length() == 0) {
            etFiveDigit.requestFocus();
            showToast(getString(R.string.PIN_is_required));
            openKeyboard();
            return false;
        } else if (etSixDigit.length() == 0) {
            etSixDigit.requestFocus();
            showToast(getString(R.string.PIN_is_required));
            openKeyboard();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Waits one second on a background thread and then forces the soft keyboard open, but only
     * when the input method manager reports no active view.
     */
    private void openKeyboard() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (inputMethodManager != null) {
                        if (!inputMethodManager.isActive())
                            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

    }

    /**
     * Fills a DisplayMetrics from the default display of the window service.
     */
    public static DisplayMetrics getDeviceMetrics(Context context) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE))
                .getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    /**
     * Builds the export password dialog. Done checks the password on a background thread; success
     * opens the create-document picker.
     */
    private void verification() {

        dialog = new Dialog(SecurityActivity.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_filename_edit);
        // The dialog takes 90% of the screen width.
        dialog.getWindow().getAttributes().width = (int) (getDeviceMetrics(this).widthPixels * 0.90);

        TextView tvLable = dialog.findViewById(R.id.tvLable);
        tvLable.setText(getString(R.string.Verification));

        EditText newGroupName = dialog.findViewById(R.id.newGroupName);
        newGroupName.setHint(getString(R.string.Password));

        // Password variation so the typed text is masked.
        newGroupName.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
        TextView tvCancel = dialog.findViewById(R.id.tvCancel);
        TextView tvDone = dialog.findViewById(R.id.tvDone);
        // When the field can take focus, the keyboard is kept visible while the dialog is open.
        if (newGroupName != null && newGroupName.isFocusable()) {
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        }
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(SecurityActivity.this, view);
                dialog.dismiss();
            }
        });

        tvDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.getInstance().closeKeyBoard(SecurityActivity.this, view);
                if (Helper.getConnectivityStatus(SecurityActivity.this)) {
                    // The server call runs off the UI thread; its results reach the screen through
                    // showToast and startActivityForResult.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            callApiAndValidate(newGroupName.getText().toString());
                        }
                    }).start();

                    // The dialog closes at once and does not wait for the check.
                    dialog.dismiss();
                } else {
                    showToast(getString(R.string.Check_network_connection));
                    dialog.dismiss();
                }
            }
        });
        dialog.show();
    }

    /**
     * Posts the toast to the UI thread, because callers include the background thread started from
     * the dialog.
     */
    private void showToast(String message) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(SecurityActivity.this, message);
            }
        });
    }

    /**
     * Sends the password to the authenticate API and passes the reply to callApi. Exceptions are
     * printed and nothing is shown.
     */
    private void callApiAndValidate(String password) {
        try {
            // An empty, blank or literal "null" password is refused before any request is made.
            if (password == null || password.trim().isEmpty() || password.equals("null")) {
                showToast(getString(R.string.Password_is_required));
                return;
            }

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("password", password);
            JSONObject object = ApiHelper.getInstance().requestServer(SecurityActivity.this, jsonObject, Api.ApiAuthenticate());
            callApi(object);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * On a delete key-down, clears the focused digit and moves the focus one field back; the first
     * field only clears.
     */
    @Override
    public boolean onKey(View view, int i, KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && i == KeyEvent.KEYCODE_DEL) {
            switch (view.getId()) {
                case R.id.etFirstDigit:
                    etFirstDigit.setText("");
                    break;
                case R.id.etSecondDigit:
                    etSecondDigit.setText("");
                    etFirstDigit.requestFocus();
                    break;
                case R.id.etThirdDigit:
                    etThirdDigit.setText("");
                    etSecondDigit.requestFocus();
                    break;
                case R.id.etFourthDigit:
                    etFourthDigit.setText("");
                    etThirdDigit.requestFocus();
                    break;
                case R.id.etFiveDigit:
                    etFiveDigit.setText("");
                    etFourthDigit.requestFocus();
                    break;
                case R.id.etSixDigit:
                    etSixDigit.setText("");
                    etFiveDigit.requestFocus();
                    break;
            }
        }
        // Returning false lets the default key handling run as well.
        return false;
    }

    /**
     * Success opens the picker. A reply without success shows its message, and a null reply shows
     * a generic error.
     */
    private void callApi(JSONObject object) {
        if (object != null && object.optBoolean("success")) {
            openTheFileExplorer();
        } else if (object != null) {
            showToast(object.optString("message"));
        } else {
            showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
        }
    }

    private void openTheFileExplorer() {
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/*");
        intent.putExtra(Intent.EXTRA_TITLE, "troop.priv");
        startActivityForResult(intent, CREATE_FILE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE) {
            // The gallery returns the picked image's path under "media_data".
            if (resultCode == RESULT_OK && data != null && data.getStringArrayListExtra("media_data") != null && !data.getStringArrayListExtra("media_data").isEmpty()) {
                // Only the first returned path is used, turned into a file Uri.
                selectedFileuri = Uri.fromFile(new File(data.getStringArrayListExtra("media_data").get(0)));
                // The picked image is passed to the open image-lock fragment, but only when it is
                // a SetImageLockFragment.
                if (setImageLockFragment instanceof SetImageLockFragment) {
                    ((SetImageLockFragment) setImageLockFragment).imagePicked(selectedFileuri);
                }
            }
        } else if (requestCode == CREATE_FILE && resultCode == RESULT_OK && data != null) {
            // A null Uri means no document was created, so nothing is written.
            if (data.getData() != null) {
                // Writes the string kept under this preferences key into the chosen document.
                writeInFile(data.getData(), sharedPreferences.getString("TMLOGIN_USERPRKEY", ""));
            } else {
                showToast(getString(R.string.Something_went_wrong_Please_try_again_later));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Saves the document's Uri path in preferences and then writes data through the content
     * resolver. IOExceptions are printed only.
     */
    private void writeInFile(Uri fileUri, String data) {
        try {
            // The path is saved before the write, so it is stored even when the write fails.
            sharedPreferences.edit().putString("SAVE_PRIVATE_KEY_FILE_PATH", fileUri.getPath()).apply();
            OutputStream outputStream = getContentResolver().openOutputStream(fileUri);
            BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(outputStream));
            bw.write(data);
            bw.flush();
            bw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the six digit fields between plain and masked numbers, with the label swapped
     * between Show and Hide.
     */
    public void showOrHideThePin(View view) {
        boolean showPin = false;
        if (tvShowOrHide.getText().toString().equals(getString(R.string.Show))) {
            showPin = true;
            tvShowOrHide.setText(getString(R.string.Hide));
        } else {
            tvShowOrHide.setText(getString(R.string.Show));
        }
        // The label read before the swap decides the mode: Show means the digits become visible.
        if (showPin) {
            etFirstDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
            etSecondDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
            etThirdDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
            etFourthDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
            etFiveDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
            etSixDigit.setInputType(InputType.TYPE_CLASS_NUMBER);
        } else {
            etFirstDigit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            etSecondDigit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            etThirdDigit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            etFourthDigit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            etFiveDigit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
            etSixDigit.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Runs only when the edited field now holds one character; deletes that leave it empty do
        // not move the focus.
        if (editable.length() == 1) {
            // The outer test finds the first field that has a digit, and the inner tests then pick
            // the first empty field. So the focus always goes to the lowest-numbered empty field.
            // Example: with 1, 2 and 4 filled, typing into 4 sends the focus to 3. When all six
            // are full, the focus stays.
            if (etFirstDigit.length() == 1) {
                if (etSecondDigit.length() == 0) {
                    etSecondDigit.requestFocus();
                } else if (etThirdDigit.length() == 0) {
                    etThirdDigit.requestFocus();
                } else if (etFourthDigit.length() == 0) {
                    etFourthDigit.requestFocus();
                } else if (etFiveDigit.length() == 0) {
                    etFiveDigit.requestFocus();
                } else if (etSixDigit.length() == 0) {
                    etSixDigit.requestFocus();
                }
            } else if (etSecondDigit.length() == 1) {
                if (etFirstDigit.length() == 0) {
                    etFirstDigit.requestFocus();
                } else if (etThirdDigit.length() == 0) {
                    etThirdDigit.requestFocus();
                } else if (etFourthDigit.length() == 0) {
                    etFourthDigit.requestFocus();
                } else if (etFiveDigit.length() == 0) {
                    etFiveDigit.requestFocus();
                } else if (etSixDigit.length() == 0) {
                    etSixDigit.requestFocus();
                }
            } else if (etThirdDigit.length() == 1) {
                if (etFirstDigit.length() == 0) {
                    etFirstDigit.requestFocus();
                } else if (etSecondDigit.length() == 0) {
                    etSecondDigit.requestFocus();
                } else if (etFourthDigit.length() == 0) {
                    etFourthDigit.requestFocus();
                } else if (etFiveDigit.length() == 0) {
                    etFiveDigit.requestFocus();
                } else if (etSixDigit.length() == 0) {
                    etSixDigit.requestFocus();
                }

            } else if (etFourthDigit.length() == 1) {
                if (etFirstDigit.length() == 0) {
                    etFirstDigit.requestFocus();
                } else if (etSecondDigit.length() == 0) {
                    etSecondDigit.requestFocus();
                } else if (etThirdDigit.length() == 0) {
                    etThirdDigit.requestFocus();
                } else if (etFiveDigit.length() == 0) {
                    etFiveDigit.requestFocus();
                } else if (etSixDigit.length() == 0) {
                    etSixDigit.requestFocus();
                }
            } else if (etFiveDigit.length() == 1) {
                if (etFirstDigit.length() == 0) {
                    etFirstDigit.requestFocus();
                } else if (etSecondDigit.length() == 0) {
                    etSecondDigit.requestFocus();
                } else if (etThirdDigit.length() == 0) {
                    etThirdDigit.requestFocus();
                } else if (etFourthDigit.length() == 0) {
                    etFourthDigit.requestFocus();
                } else if (etSixDigit.length() == 0) {
                    etSixDigit.requestFocus();
                }
            } else if (etSixDigit.length() == 1) {
                if (etFirstDigit.length() == 0) {
                    etFirstDigit.requestFocus();
                } else if (etSecondDigit.length() == 0) {
                    etSecondDigit.requestFocus();
                } else if (etThirdDigit.length() == 0) {
                    etThirdDigit.requestFocus();
                } else if (etFourthDigit.length() == 0) {
                    etFourthDigit.requestFocus();
                } else if (etFiveDigit.length() == 0) {
                    etFiveDigit.requestFocus();
                }
            }
        }
    }
}
