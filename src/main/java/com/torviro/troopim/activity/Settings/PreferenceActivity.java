/*
 * Settings screen that lets the user choose, for photos, videos and documents, which network rule
 * governs downloads, and also pick an image compression level, toggle notifications and set or
 * reset the chat wallpaper. Every setting is read from and written to one private
 * SharedPreferences file opened in onCreate, and each choice is written at once and mirrored into
 * its on-screen label. Choices are made in bottom-sheet dialogs built on demand. Wallpaper images
 * come from the camera or gallery, go through an optional crop step in CropingActivty, and end as
 * a file path stored under "background_image_path".
 */
package com.torviro.troopim.activity.Settings;

import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SwitchCompat;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.profile.CropingActivty;

import java.io.File;

/**
 * Acts as its own click and switch listener, so onClick and onCheckedChanged dispatch on the view
 * id to tell the sources apart.
 */
public class PreferenceActivity extends AppBaseCompactActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    ImageButton actionBack;
    TextView actionLable, chatBackground;
    /**
     * Holds the download category of the last tapped row; it is overwritten on every photo, video
     * or docs tap before the options dialog opens.
     */
    int PREFERENCE = 1;
    /**
     * Opened in onCreate before any view code runs; every other method reads and writes through
     * this one instance.
     */
    SharedPreferences sharedPreferences;
    SwitchCompat notificationEnableDisable;
    /**
     * Reused by the compression and download dialogs, each of which replaces it with a fresh
     * BottomSheetDialog when opened.
     */
    BottomSheetDialog dialog;
    /**
     * Request code for the gallery chooser, matched again in onActivityResult.
     */
    public static final int PICK_IMAGE = 1;
    /**
     * Output URI for the camera capture, kept in a field because it is created before the camera
     * starts and only read back when the result for request code 6 arrives.
     */
    Uri selectedFileuri;
    TextView tv_photo_preference, tv_video_preference, tv_docs_preference, tv_compression_preference;
    LinearLayout linear_docs_view, linear_videos_view, linear_photos_view, linear_image_compress;

    /**
     * Picks the theme from the stored "theme" int before setContentView, since a theme set after
     * inflation would not style the inflated views: 1 gives the dark theme and night mode, and any
     * other value, including a missing key read as 0, gives the light theme. Views are then wired,
     * and the switch state is restored last, after its listener already exists.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        int theme = sharedPreferences.getInt("theme", 0);
        if(theme == 1){
            setTheme(R.style.DarkTheme);
        }else{
            setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.preference_layout_new);
        if(sharedPreferences.getInt("theme", 0) ==1){
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        }else{
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        initializeViews();
        setTheViews();
    }

    /**
     * Binds the header, the four setting rows and their value labels, tints the labels with the
     * colour Theme.getColor returns for the present theme, and registers this activity as
     * listener. The wallpaper row is hidden, but it keeps its click listener. It ends by filling
     * the labels from stored values.
     */
    private void initializeViews() {
        actionLable = (TextView) findViewById(R.id.view_chat_action_lable);
        actionLable.setText(getString(R.string.Preferences));
        actionBack = (ImageButton) findViewById(R.id.view_chat_action_back);
        actionBack.setOnClickListener(this);
        linear_docs_view = findViewById(R.id.linear_docs_view);
        linear_videos_view = findViewById(R.id.linear_videos_view);
        linear_photos_view = findViewById(R.id.linear_photos_view);
        linear_image_compress = findViewById(R.id.linear_image_compress);

        tv_photo_preference = findViewById(R.id.tv_photo_preference);
        tv_photo_preference.setTextColor(ContextCompat.getColor(this, Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true)));
        tv_video_preference = findViewById(R.id.tv_video_preference);
        tv_video_preference.setTextColor(ContextCompat.getColor(this, Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true)));
        tv_docs_preference = findViewById(R.id.tv_docs_preference);
        tv_docs_preference.setTextColor(ContextCompat.getColor(this, Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true)));
        tv_compression_preference = findViewById(R.id.tv_compression_preference);
        tv_compression_preference.setTextColor(ContextCompat.getColor(this, Theme.getColor(R.color.profile_fileld_color, Theme.PRESENT_THEME, true)));
        notificationEnableDisable = (SwitchCompat) findViewById(R.id.notificationEnableDisable);
        notificationEnableDisable.setOnCheckedChangeListener(this);
        chatBackground = findViewById(R.id.chatBackground);
        chatBackground.setVisibility(View.GONE);
        chatBackground.setOnClickListener(this);
        linear_docs_view.setOnClickListener(this);
        linear_image_compress.setOnClickListener(this);
        linear_photos_view.setOnClickListener(this);
        linear_videos_view.setOnClickListener(this);
        setTheDownloadPreference();
    }

    /**
     * Each status is read with a default of 0 when its key was never written. A stored value that
     * matches no case leaves that label with whatever text the layout gave it.
     */
    private void setTheDownloadPreference() {
        int image_download_network_status = sharedPreferences.getInt("image_download_network_status", 0);
        int video_download_network_status = sharedPreferences.getInt("video_download_network_status", 0);
        int docs_download_network_status = sharedPreferences.getInt("docs_download_network_status", 0);

        int image_compression_status = sharedPreferences.getInt("image_compression_status", 0);
        // The same status-to-text mapping is used again in updateTheDownloadPreferenceData, so a
        // value saved there shows the same word here the next time the screen opens.
        switch (image_download_network_status) {
            case Values.Downloadstatus.ALL:
                tv_photo_preference.setText(getResources().getString(R.string.Always));
                break;
            case Values.Downloadstatus.WIFI_DATA:
                tv_photo_preference.setText(getResources().getString(R.string.Wifi));
                break;
            case Values.Downloadstatus.MOBILE_DATA:
                tv_photo_preference.setText(getResources().getString(R.string.Mobile_Data));
                break;
            case Values.Downloadstatus.NEVER:
                tv_photo_preference.setText(getResources().getString(R.string.Never));
                break;
        }
        switch (video_download_network_status) {
            case Values.Downloadstatus.ALL:
                tv_video_preference.setText(getResources().getString(R.string.Always));
                break;
            case Values.Downloadstatus.WIFI_DATA:
                tv_video_preference.setText(getResources().getString(R.string.Wifi));
                break;
            case Values.Downloadstatus.MOBILE_DATA:
                tv_video_preference.setText(getResources().getString(R.string.Mobile_Data));
                break;
            case Values.Downloadstatus.NEVER:
                tv_video_preference.setText(getResources().getString(R.string.Never));
                break;
        }

        switch (docs_download_network_status) {
            case Values.Downloadstatus.ALL:
                tv_docs_preference.setText(getResources().getString(R.string.Always));
                break;
            case Values.Downloadstatus.WIFI_DATA:
                tv_docs_preference.setText(getResources().getString(R.string.Wifi));
                break;
            case Values.Downloadstatus.MOBILE_DATA:
                tv_docs_preference.setText(getResources().getString(R.string.Mobile_Data));
                break;
            case Values.Downloadstatus.NEVER:
                tv_docs_preference.setText(getResources().getString(R.string.Never));
                break;
        }

        switch (image_compression_status) {
            case Values.ImageCompression.COMPRESS_HIGH:
                tv_compression_preference.setText(getResources().getString(R.string.High));
                break;
            case Values.ImageCompression.COMPRESS_MEDIUM:
                tv_compression_preference.setText(getResources().getString(R.string.Medium));
                break;
            case Values.ImageCompression.COMPRESS_LOW:
                tv_compression_preference.setText(getResources().getString(R.string.Low));
                break;
        }
    }

    /**
     * Tapping a download row records its category in PREFERENCE and opens the four-option network
     * dialog. The compression row opens the three-level dialog, and the wallpaper row opens the
     * camera, gallery and default sheet.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.view_chat_action_back:
                onBackPressed();
                break;
            case R.id.linear_photos_view:
                 PREFERENCE = Values.DownloadPreference.PHOTO_DOWNLOAD_PREF;
                 openPreferenceOptions(PREFERENCE);
                break;
            case R.id.linear_videos_view:
                 PREFERENCE = Values.DownloadPreference.VIDEO_DOWNLOAD_PREF;
                 openPreferenceOptions(PREFERENCE);
                break;
            case R.id.linear_docs_view:
                 PREFERENCE = Values.DownloadPreference.DOCS_DOWNLOAD_PREF;
                 openPreferenceOptions(PREFERENCE);
                break;
            case R.id.linear_image_compress:
                openTheImageCompressPref();
                break;
            case R.id.chatBackground:
                openDialog();
                break;
        }
    }

    /**
     * Builds a bottom sheet with camera, gallery, set-default and close entries. Each entry
     * dismisses the sheet, and camera and gallery start activities whose results return through
     * onActivityResult.
     */
    private void openDialog() {
        final BottomSheetDialog dialog = new BottomSheetDialog(this);
        final View contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.option_dialog, null);
        dialog.setContentView(contentView);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();

        ((View) contentView.getParent()).setBackground(ContextCompat.getDrawable(this, R.drawable.shadow_curved_popup));

        // The behaviour is taken from the sheet's parent container, because the inflated view is
        // placed inside that container by setContentView.
        final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());

        // The peek height is set in onShow because the content view has no measured height until
        // it is laid out; using that height lets the whole sheet show without dragging.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mBehavior.setPeekHeight(contentView.getHeight());
            }
        });

        final TextView cameraText = dialog.findViewById(R.id.pic_camera);
        final TextView normalText = dialog.findViewById(R.id.normalText);
        final TextView closeText = dialog.findViewById(R.id.close);
        normalText.setVisibility(View.VISIBLE);
        closeText.setVisibility(View.VISIBLE);
        final TextView galleryText = dialog.findViewById(R.id.pic_gallary);

        final TextView removeText = dialog.findViewById(R.id.remove__photo);

        removeText.setText(getString(R.string.Set_Default));
        cameraText.setVisibility(View.VISIBLE);
        removeText.setVisibility(View.VISIBLE);

        closeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        cameraText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The camera starts only when camera permissions are held and Helper.isInCall is
                // false; during a call the sheet closes and a not-allowed toast is shown instead.
                if (Helper.getInstance().checkCameraPermissions(PreferenceActivity.this)) {
                    if (!Helper.isInCall) {
                        Intent cameraIntent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.TITLE, "New Picture");
                        values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
                        // An empty MediaStore image entry is created first, so the camera app gets
                        // a content URI to write the photo into through EXTRA_OUTPUT.
                        selectedFileuri = getContentResolver().insert(
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);

                        startActivityForResult(cameraIntent, 6);

                        dialog.dismiss();
                    } else {
                        dialog.dismiss();
                        ToastUtil.getInstance().showToast(getApplicationContext(), getString(R.string.Not_allowed_to_access_this_resource));
                    }
                } else {
                    // requestPermissions exists only from API 23 (M), so older devices skip the
                    // request and the sheet simply closes.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestPermissions(Values.Permissions.CAMERA_PERMISSIONS_LIST, 122);
                    dialog.dismiss();
                }
            }
        });
        galleryText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With storage permission the system chooser opens; without it, on API 23 and up,
                // permissions are requested under code 123. The sheet is dismissed in both cases.
                if (Helper.getInstance().checkStoragePermissions(PreferenceActivity.this))
                    picImage();
                else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        requestPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, 123);
                }
                dialog.dismiss();
            }
        });
        removeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                removeBackground();
            }
        });
        dialog.show();
    }

    /**
     * Replaces the stored wallpaper path with an empty string, so the stored key no longer holds a
     * file path, and confirms with the default-wallpaper toast.
     */
    private void removeBackground() {
        sharedPreferences.edit().putString("background_image_path", "").apply();
        ToastUtil.getInstance().showToast(this, getString(R.string.Default_wallpaper_set_successfully));
    }

    private void picImage() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Picture"), PICK_IMAGE);
    }

    /**
     * Results other than RESULT_OK are ignored. The wallpaper flow chains through here: PICK_IMAGE
     * and camera code 6 both lead to openCropping, and crop code 666 returns a path that
     * uploadAvatar stores.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICK_IMAGE:
                    // The gallery result is read from the intent's data URI.
                    Uri selectedImageUri = data.getData();
                    openCropping(selectedImageUri);
                    break;
                case 666:
                    // CropingActivty returns the cropped image's file path as the "profilepicPath"
                    // string extra.
                    String uri = data.getStringExtra("profilepicPath");
                    uploadAvatar(uri);
                    break;
                case 6:
                    // A URI whose string is empty or the literal "null" is treated as no capture,
                    // so nothing is cropped.
                    if (selectedFileuri != null && !selectedFileuri.toString().isEmpty() && !selectedFileuri.toString().equals("null")) {
                        Uri fileUri = selectedFileuri;
                        String selectedfileuri = String.valueOf(fileUri);
                        // First tries the URI string as a plain file path. Only an existing file
                        // with a length above 0 counts; otherwise the path is resolved through
                        // FilePathLocator. If both fail, the original content URI is passed on
                        // unchanged.
                        File file = new File(selectedfileuri);
                        if (file.exists() && file.length() > 0)
                            fileUri = Uri.fromFile(file);
                        else {
                            String path = FilePathLocator.getPath(this.getApplicationContext(), selectedFileuri);
                            File file1 = path != null ? new File(path) : null;

                            if (file1 != null && file1.isFile())
                                fileUri = Uri.fromFile(file1);
                        }
                        openCropping(fileUri);
                    }
                    break;

            }
        }
    }

    /**
     * Turns the URI into a file path, since CropingActivty receives a path string under "uri"
     * rather than a URI. If FilePathLocator returns null, blank or "null", the path comes from
     * Helper.getImagePathFromInputStreamUri, with a progress indicator shown around that call.
     * When no usable path results, the method does nothing.
     */
    private void openCropping(Uri uri) {
        if (uri != null) {
            String srcPath = FilePathLocator.getPath(this, uri);
            if (srcPath == null || srcPath.trim().isEmpty() || srcPath.equals("null")) {
                Helper.getInstance().openProgressWithoutText(this);
                srcPath = Helper.getInstance().getImagePathFromInputStreamUri(this, uri);
                Helper.getInstance().closeProgressWithoutText(this);
            }
            if (srcPath != null && !srcPath.trim().isEmpty() && !(srcPath.trim().equals("null"))) {
                // GIFs skip cropping and go straight to uploadAvatar. Every other format goes to
                // CropingActivty, whose result comes back as request 666.
                if (!FileFormatHelper.getInstance().isGif(srcPath)) {
                    Intent intent = new Intent(this, CropingActivty.class);
                    intent.putExtra("uri", srcPath);
                    startActivityForResult(intent, 666);
                } else {
                    uploadAvatar(srcPath);
                }
            }
        }
    }

    /**
     * Stores the path only when a file exists there. A missing file leaves the old wallpaper and
     * shows no toast.
     */
    private void uploadAvatar(String uri) {
        File file = new File(uri);
        if (file.exists()) {
            sharedPreferences.edit().putString("background_image_path", uri).apply();
            showToast("");
        }
    }

    /**
     * Posts the wallpaper-set toast through runOnUiThread, so a call from any thread shows it on
     * the main thread. The text is always the fixed success message resource.
     */
    private void showToast(String s) {
        PreferenceActivity.this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.getInstance().showToast(PreferenceActivity.this, getString(R.string.Wallpaper_set_successfully));
            }
        });
    }

    /**
     * Builds the three-level compression sheet with the same peek-height handling as the other
     * sheets. Each option saves its level and closes the sheet, and cancel just closes it.
     */
    private void openTheImageCompressPref() {
        dialog = new BottomSheetDialog(this);
        final View contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_image_preference_options, null);
        dialog.setContentView(contentView);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();

        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mBehavior.setPeekHeight(contentView.getHeight());
            }
        });

        final TextView lowText = dialog.findViewById(R.id.tv_low);
        final TextView mediumText = dialog.findViewById(R.id.tv_medium);
        final TextView highText = dialog.findViewById(R.id.tv_high);

        final TextView cancelTextView = dialog.findViewById(R.id.cancel);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        lowText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTheCompressPreferenceData(Values.ImageCompression.COMPRESS_LOW);
                dialog.dismiss();
            }
        });
        mediumText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTheCompressPreferenceData(Values.ImageCompression.COMPRESS_MEDIUM);
                dialog.dismiss();
            }
        });
        highText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTheCompressPreferenceData(Values.ImageCompression.COMPRESS_HIGH);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * Saves the level under "image_compression_status", the key setTheDownloadPreference reads,
     * and updates the label right away.
     */
    private void updateTheCompressPreferenceData(int compressionStatus) {
        try {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            switch (compressionStatus) {

                case Values.ImageCompression.COMPRESS_LOW:
                    editor.putInt("image_compression_status", Values.ImageCompression.COMPRESS_LOW);
                    // apply updates the in-memory preferences at once and writes to disk
                    // asynchronously, so later reads in this process see the new value.
                    editor.apply();
                    tv_compression_preference.setText(getResources().getString(R.string.Low));
                    break;

                case Values.ImageCompression.COMPRESS_MEDIUM:
                    editor.putInt("image_compression_status", Values.ImageCompression.COMPRESS_MEDIUM);
                    editor.apply();
                    tv_compression_preference.setText(getResources().getString(R.string.Medium));
                    break;

                case Values.ImageCompression.COMPRESS_HIGH:
                    editor.putInt("image_compression_status", Values.ImageCompression.COMPRESS_HIGH);
                    editor.apply();
                    tv_compression_preference.setText(getResources().getString(R.string.High));
                    break;

            }
            // After saving, message 26 is sent to HandlerHolder.applicationHandler, but only when
            // that handler is set. Any exception in the whole save is caught and printed, so a
            // failure leaves the screen running.
            if (HandlerHolder.applicationHandler != null) {
                Message msgObj = HandlerHolder.applicationHandler.obtainMessage(26);
                msgObj.sendToTarget();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes each of the three download categories through unchanged. Any other value opens no
     * dialog.
     */
    private void openPreferenceOptions(int pref) {
        switch (pref) {
            case Values.DownloadPreference.PHOTO_DOWNLOAD_PREF:
                openTheDialogOptions(Values.DownloadPreference.PHOTO_DOWNLOAD_PREF);
                break;
            case Values.DownloadPreference.VIDEO_DOWNLOAD_PREF:
                openTheDialogOptions(Values.DownloadPreference.VIDEO_DOWNLOAD_PREF);
                break;
            case Values.DownloadPreference.DOCS_DOWNLOAD_PREF:
                openTheDialogOptions(Values.DownloadPreference.DOCS_DOWNLOAD_PREF);
                break;
        }
    }

    /**
     * The pref argument is captured by the four option listeners, so each choice is saved under
     * the category that opened this dialog, even if PREFERENCE changes later.
     */
    private void openTheDialogOptions(int pref) {
        dialog = new BottomSheetDialog(this);
        final View contentView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_preference_options, null);
        dialog.setContentView(contentView);
        CoordinatorLayout.LayoutParams layoutParams = (CoordinatorLayout.LayoutParams) ((View) contentView.getParent()).getLayoutParams();

        ((View) contentView.getParent()).setBackgroundColor(getResources().getColor(android.R.color.transparent));

        final BottomSheetBehavior mBehavior = BottomSheetBehavior.from((View) contentView.getParent());

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                mBehavior.setPeekHeight(contentView.getHeight());
            }
        });

        final TextView allWaysEnabledTextView = dialog.findViewById(R.id.tv_all_ways);
        final TextView wifiEnabledTextView = dialog.findViewById(R.id.tv_wifi_enabled);
        final TextView mobileDataEnabledTextView = dialog.findViewById(R.id.tv_mobileData_enabled);
        final TextView neverTextView = dialog.findViewById(R.id.tv_never);
        final TextView cancelTextView = dialog.findViewById(R.id.cancel);

        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        allWaysEnabledTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTheDownloadPreferenceData(pref, Values.Downloadstatus.ALL);
                dialog.dismiss();
            }
        });
        wifiEnabledTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTheDownloadPreferenceData(pref, Values.Downloadstatus.WIFI_DATA);
                dialog.dismiss();
            }
        });
        mobileDataEnabledTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTheDownloadPreferenceData(pref, Values.Downloadstatus.MOBILE_DATA);
                dialog.dismiss();
            }
        });
        neverTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateTheDownloadPreferenceData(pref, Values.Downloadstatus.NEVER);
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /**
     * The outer switch picks the key ("image_", "video_" or "docs_download_network_status") and
     * the label, and the inner switch picks the stored value and its text. For example, the video
     * row with WIFI_DATA stores WIFI_DATA under "video_download_network_status" and sets the video
     * label to the Wifi string. A status outside the four cases writes nothing, and the editor is
     * never applied.
     */
    private void updateTheDownloadPreferenceData(int pref, int prefStatus) {
        SharedPreferences.Editor editor = sharedPreferences.edit();
        switch (pref) {
            case Values.DownloadPreference.PHOTO_DOWNLOAD_PREF:
                switch (prefStatus) {
                    case Values.Downloadstatus.ALL:
                        editor.putInt("image_download_network_status", Values.Downloadstatus.ALL);
                        editor.apply();
                        tv_photo_preference.setText(getResources().getString(R.string.Always));
                        break;
                    case Values.Downloadstatus.WIFI_DATA:
                        editor.putInt("image_download_network_status", Values.Downloadstatus.WIFI_DATA);
                        editor.apply();
                        tv_photo_preference.setText(getResources().getString(R.string.Wifi));
                        break;
                    case Values.Downloadstatus.MOBILE_DATA:
                        editor.putInt("image_download_network_status", Values.Downloadstatus.MOBILE_DATA);
                        editor.apply();
                        tv_photo_preference.setText(getResources().getString(R.string.Mobile_Data));
                        break;
                    case Values.Downloadstatus.NEVER:
                        editor.putInt("image_download_network_status", Values.Downloadstatus.NEVER);
                        editor.apply();
                        tv_photo_preference.setText(getResources().getString(R.string.Never));
                        break;
                }
                break;
            case Values.DownloadPreference.VIDEO_DOWNLOAD_PREF:
                switch (prefStatus) {
                    case Values.Downloadstatus.ALL:
                        editor.putInt("video_download_network_status", Values.Downloadstatus.ALL);
                        editor.apply();
                        tv_video_preference.setText(getResources().getString(R.string.Always));
                        break;
                    case Values.Downloadstatus.WIFI_DATA:
                        editor.putInt("video_download_network_status", Values.Downloadstatus.WIFI_DATA);
                        editor.apply();
                        tv_video_preference.setText(getResources().getString(R.string.Wifi));
                        break;
                    case Values.Downloadstatus.MOBILE_DATA:
                        editor.putInt("video_download_network_status", Values.Downloadstatus.MOBILE_DATA);
                        editor.apply();
                        tv_video_preference.setText(getResources().getString(R.string.Mobile_Data));
                        break;
                    case Values.Downloadstatus.NEVER:
                        editor.putInt("video_download_network_status", Values.Downloadstatus.NEVER);
                        editor.apply();
                        tv_video_preference.setText(getResources().getString(R.string.Never));
                        break;
                }
                break;
            case Values.DownloadPreference.DOCS_DOWNLOAD_PREF:
                switch (prefStatus) {
                    case Values.Downloadstatus.ALL:
                        editor.putInt("docs_download_network_status", Values.Downloadstatus.ALL);
                        editor.apply();
                        tv_docs_preference.setText(getResources().getString(R.string.Always));
                        break;
                    case Values.Downloadstatus.WIFI_DATA:
                        editor.putInt("docs_download_network_status", Values.Downloadstatus.WIFI_DATA);
                        editor.apply();
                        tv_docs_preference.setText(getResources().getString(R.string.Wifi));
                        break;
                    case Values.Downloadstatus.MOBILE_DATA:
                        editor.putInt("docs_download_network_status", Values.Downloadstatus.MOBILE_DATA);
                        editor.apply();
                        tv_docs_preference.setText(getResources().getString(R.string.Mobile_Data));
                        break;
                    case Values.Downloadstatus.NEVER:
                        editor.putInt("docs_download_network_status", Values.Downloadstatus.NEVER);
                        editor.apply();
                        tv_docs_preference.setText(getResources().getString(R.string.Never));
                        break;
                }
                break;
        }
    }

    /**
     * A stored 1 checks the switch and a 2 unchecks it. Any other value, including 0 for a missing
     * key, keeps the layout's default. The listener is already registered, so a state change here
     * runs onCheckedChanged and writes the same value back.
     */
    private void setTheViews() {
        if (sharedPreferences != null) {
            int notificationStatus = sharedPreferences.getInt("notification_status", 0);
            switch (notificationStatus) {
                case 1:
                    notificationEnableDisable.setChecked(true);
                    break;
                case 2:
                    notificationEnableDisable.setChecked(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the notification switch is handled. Calling setChecked with the state it already has
     * does not fire the listener again, so this does not loop.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

        switch (buttonView.getId()) {
            case R.id.notificationEnableDisable:
                notificationEnableDisable.setChecked(isChecked);
                updateTheViewAndSharedPreference(isChecked);
                break;
        }
    }

    /**
     * Encodes the switch as 1 for on and 2 for off, the same two values setTheViews reads back.
     * The preferences are re-opened from the same file name if the field is null.
     */
    private void updateTheViewAndSharedPreference(boolean isChecked) {
        if (sharedPreferences == null)
            sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        if (isChecked) {
            editor.putInt("notification_status", 1).apply();
        } else {
            editor.putInt("notification_status", 2).apply();
        }
    }

}
