package com.torviro.troopim.activity.profile;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.FilePathLocator;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.apiHelper.FileUploadService;
import com.torviro.troopim.apiHelper.FileuploadResponce;
import com.torviro.troopim.dialog.PermissionDialog;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MultipartBody;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class GroupprofileActivity extends BaseActivity implements View.OnClickListener,
        TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener, View.OnTouchListener {
    ViewPager viewPager;
    Uri selectedFileuri;
    String path;
    TextView tabOne, tabTWo, tabThree, tabFour, tabFive;
    /**
     * This is static, so every instance shares it. Both tab taps and page swipes write it.
     */
    public static int TAB_POSITION;
    private AppBarLayout mAppBarLayout;
    RelativeLayout parent_view;
    ImageView next_button;
    LinearLayout groupActionsHolder;
    /**
     * This is static and shared like TAB_POSITION. onPageSelected reads it together with
     * USER_STATUS.
     */
    public static int SELF_ROLE;
    public static int USER_STATUS;
    ImageView groupPhoto;
    ImageButton addMembers, deleteGroup;
    String newAvatarPath;
    boolean is_audioCall_Detect = false;
    boolean is_videoCall_Detect = false;
    int PERMISSION_REQUEST_CODE = 0;
    private long mLastClickTime = 0L;
    /**
     * These are passed unchanged to the call and screen-share screens once permissions allow. They
     * start empty.
     */
    JSONObject get_videoCall_object = new JSONObject();
    JSONObject get_audioCall_object = new JSONObject();
    JSONObject get_screenShare_object = new JSONObject();

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {

        // Only the first result is checked before dispatching. An empty result array, or a first
        // entry that was denied, lands in the else branch. That branch stops a pending audio or
        // video call.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            switch (requestCode) {
                // camera
                case 122: {
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.TITLE, "New Picture");
                    values.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");

                    // The camera writes the full-size image to this MediaStore row instead of
                    // returning a thumbnail. The result arrives with request code 6, and
                    // selectedFileuri must still hold this URI then.
                    selectedFileuri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, selectedFileuri);
                    startActivityForResult(cameraIntent, 6);

                    break;
                }
                // gallery
                case 123:
                    picGroupAvatar();
                    break;
                // screen share
                case 129:
                    // Below M there is no overlay permission, so the preview opens at once. On M
                    // and above, nothing happens when overlay drawing is not allowed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                            boolean permissionsGranted = true;
                            // The outer check already saw grantResults[0] granted, so only later
                            // entries can be denied here. Any denial blocks the call. The first
                            // denial whose rationale is not to be shown opens the settings dialog
                            // and ends the scan.
                            for (int count = 0; count < permissions.length; count++) {
                                String permission = permissions[count];
                                if (grantResults[count] == PackageManager.PERMISSION_DENIED) {
                                    permissionsGranted = false;
                                    if (!shouldShowRequestPermissionRationale(permission)) {
                                        showPermissionDialog(permission, requestCode);
                                        break;
                                    }
                                }
                            }
                            if (permissionsGranted) {
                                if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                    if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                        moveToScreensharePreviewActivity(get_screenShare_object);
                                    } else
                                        GroupprofileActivity.this.showToast(getString(R.string.Check_network_connection));

                                }
                            }
                        }
                    } else {
                        moveToScreensharePreviewActivity(get_screenShare_object);
                    }
                    break;
                // video call
                case 127:
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                            boolean permissionsGranted = true;
                            for (int count = 0; count < permissions.length; count++) {
                                String permission = permissions[count];
                                if (grantResults[count] == PackageManager.PERMISSION_DENIED) {
                                    permissionsGranted = false;
                                    if (!shouldShowRequestPermissionRationale(permission)) {
                                        showPermissionDialog(permission, requestCode);
                                        break;
                                    }
                                }
                            }
                            if (permissionsGranted)
                                if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                    // Overlay permission alone is not enough for video. If the
                                    // video permission list is still incomplete, it is requested
                                    // again under 127, and the result re-enters case 127.
                                    if (Helper.getInstance().checkVideoCallPermission(GroupprofileActivity.this)) {
                                        if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                            moveToVideoCallActivity(get_videoCall_object);
                                        } else
                                            GroupprofileActivity.this.showToast(getString(R.string.Check_network_connection));
                                    } else
                                        requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);

                                }
                        }
                    } else {
                        moveToVideoCallActivity(get_videoCall_object);
                    }
                    break;
                // audio call
                case 125:
                    try {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                boolean permissionsGranted = true;
                                for (int count = 0; count < permissions.length; count++) {
                                    String permission = permissions[count];
                                    if (grantResults[count] == PackageManager.PERMISSION_DENIED) {
                                        permissionsGranted = false;
                                        if (!shouldShowRequestPermissionRationale(permission)) {
                                            showPermissionDialog(permission, requestCode);
                                            break;
                                        }
                                    }
                                }
                                if (permissionsGranted) {
                                    // Code 125 serves both call kinds. is_audioCall_Detect picks
                                    // audio; otherwise the video path runs. That path may
                                    // re-request under 127, which comes back through this method.
                                    if (is_audioCall_Detect) {
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                                if (Helper.getConnectivityStatus(GroupprofileActivity.this))
                                                    moveToAudioCallActivity(get_audioCall_object);
                                                else
                                                    GroupprofileActivity.this.showToast(getString(R.string.Check_network_connection));
                                            }
                                        } else {
                                            moveToAudioCallActivity(get_audioCall_object);
                                        }

                                    } else {

                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            if (Settings.canDrawOverlays(GroupprofileActivity.this)) {
                                                if (Helper.getInstance().checkVideoCallPermission(GroupprofileActivity.this)) {
                                                    if (Helper.getConnectivityStatus(GroupprofileActivity.this)) {
                                                        moveToVideoCallActivity(get_videoCall_object);
                                                    } else
                                                        GroupprofileActivity.this.showToast(getString(R.string.Check_network_connection));

                                                } else
                                                    requestAppPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST, 127);
                                            }
                                        } else {
                                            moveToVideoCallActivity(get_videoCall_object);
                                        }
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
            }
        } else {
            // A denial only matters for calls. Camera, gallery and screen-share denials are
            // ignored here.
            if (requestCode == 125) {
                emitstopAudioCall();
            } else if (requestCode == 127) {
                emitstopVideoCall();
            }
        }
    }

    private void callingEvents() {
        try {
            // An exception in one step skips the steps after it. Missing socket messages are
            // fetched first, then offline messages, then contacts.
            getTheMissingMessageFromSocket();
            syncOfflineMessagess();
            syncContacts();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void uploadAvatar(String filePath) {
        uploadToAws(filePath);
    }



    /**
     * Only a path that names an existing regular file starts an upload. Any other path does
     * nothing. The progress dialog opens on the calling thread before the background thread
     * starts. newAvatarPath keeps the last requested path.
     */
    private void uploadToAws(String filePath) {
        try {
            newAvatarPath = filePath;
            final File file = new File(newAvatarPath);
            if (file.isFile()) {
                Helper.getInstance().openProgressWithoutText(GroupprofileActivity.this);
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            List<MultipartBody.Part> fileNames = new ArrayList<>();
                            List<MultipartBody.Part> captionsList = new ArrayList<>();
                            Map<String, Object> map = new HashMap<>();
                            // names with '#' or spaces are uploaded from a sanitized copy
                            if (newAvatarPath.contains("#") || newAvatarPath.contains(" ")) {
                                String fileName = file.getName();
                                // The new name keeps only ASCII letters, digits, spaces and dots,
                                // then folds runs of underscores into one. For example, "a##b
                                // c.png" becomes "a__b c.png" and then "a_b c.png". Spaces
                                // survive, so the copy can still contain spaces.
                                fileName = fileName.replaceAll("[^\\x00-\\x7F]", "_");
                                fileName = fileName.replaceAll("[^A-Za-z0-9 .]", "_");
                                fileName = fileName.replaceAll("_{2,}", "_");
                                File f = null;
                                if (file.exists()) {
                                    f = FileFormatHelper.getInstance().createImageFile(fileName, "Sent");
                                    // If a file with the cleaned name already exists in "Sent",
                                    // that file is uploaded as it is. The new content is not
                                    // copied over it.
                                    if (!f.exists()) {
                                        f.createNewFile();
                                        FileFormatHelper.getInstance().copyFile(file, f);
                                    }
                                }
                                // The part index [0] must match the caption index [0] below, so
                                // the server can pair a file with its caption.
                                fileNames.add(Helper.getInstance().prepareFilePart("messenger_attachment[0]", f));
                            } else
                                fileNames.add(Helper.getInstance().prepareFilePart("messenger_attachment[0]", file));

                            // Each attachment needs a caption part, so an empty caption is sent
                            // for the single avatar file.
                            captionsList.add(MultipartBody.Part.createFormData("messenger_attachment_caption[0]", "" ));

                            Call<FileuploadResponce> callObject = FileUploadService.getApiService().getUploadFileListNames(captionsList, fileNames);
                            callObject.enqueue(new retrofit2.Callback<FileuploadResponce>() {
                                @Override
                                public void onResponse(Call<FileuploadResponce> call, Response<FileuploadResponce> response) {
                                    if (response.isSuccessful()) {
                                        if (response.body().getSuccess()) {
                                            // Only a successful response with a non-empty
                                            // attachment list reaches fileUploads. Any other
                                            // outcome leaves the screen unchanged.
                                            if (response.body().getAttachmentList() != null && response.body().getAttachmentList().size() > 0) {
                                                fileUploads(response.body().getAttachmentList());
                                            }
                                        }
                                    }
                                }

                                @Override
                                public void onFailure(Call<FileuploadResponce> call, Throwable t) {
                                }
                            });
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                thread.start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openCropping(Uri selectedImage){
        if(selectedImage!=null){
            String actualPath = FilePathLocator.getPath(GroupprofileActivity.this, selectedImage);
            // FilePathLocator can return null, blank or the literal text "null" for content it
            // cannot map to a path. In those cases the image is copied out through an input stream
            // instead.
            if(actualPath==null||actualPath.trim().isEmpty()||actualPath.equals("null")){
                Helper.getInstance().openProgressWithoutText(this);
                actualPath = Helper.getInstance().getImagePathFromInputStreamUri(GroupprofileActivity.this, selectedImage);
                Helper.getInstance().closeProgressWithoutText(this);
            }
            String extension = FileFormatHelper.getInstance().getFileExtentonFromPath(actualPath);
            // SVG and GIF are refused because the crop screen needs a still raster image. Every
            // other extension goes to cropping, with request code 666.
            if(extension.equals("svg")||extension.equals("gif")){
                showToast("Invalid File");
            }else{
                Intent intent = new Intent(GroupprofileActivity.this, CropingActivty.class);
                intent.putExtra("uri", actualPath);
                startActivityForResult(intent, 666);
            }

        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Helper.getInstance().closeKeyBoard(this, tabOne);
        // A selection within 800 ms of the last accepted one is ignored, although the keyboard is
        // still closed. The timestamp moves only on accepted selections. For example, with
        // selections at 1000, 1500 and 1900 ms, the one at 1500 is dropped and the one at 1900 is
        // taken, 900 ms after 1000.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        TAB_POSITION = tab.getPosition();
        viewPager.setCurrentItem(tab.getPosition());
    }

    /**
     * The tab at position 0 to 4 gets the accent color and the others turn white. tabFive can be
     * null when there are only four tabs. Positions outside 0 to 4 leave all colors unchanged.
     */
    private void setTabSelectTextColor(int position) {
        if (position == 0) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        } else if (position == 1) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        } else if (position == 2) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        } else if (position == 3) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            }
        } else if (position == 4) {
            tabOne.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabTWo.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabThree.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            tabFour.setTextColor(ContextCompat.getColor(this, R.color.colorWhite));
            if (tabFive != null) {
                tabFive.setTextColor(ContextCompat.getColor(this, R.color.colorAccent));
            }
        }
    }


    @Override
    public void onTabReselected(TabLayout.Tab tab) {

        Helper.getInstance().closeKeyBoard(this, parent_view);
    }

    @Override
    public void onPageSelected(int position) {
        TAB_POSITION = position;
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(groupPhoto.getWindowToken(), 0);
        // Pages 3 and 4 have no next step, so the next button is hidden there.
        if (viewPager.getCurrentItem() == 4 || viewPager.getCurrentItem() == 3) {
            next_button.setVisibility(View.GONE);
        } else {
            next_button.setVisibility(View.VISIBLE);
        }
        setTabSelectTextColor(TAB_POSITION);
        // Whatever SELF_ROLE and USER_STATUS are, every branch ends with addMembers and
        // deleteGroup GONE and groupActionsHolder VISIBLE. Only tab 0 expands the app bar.
        switch (TAB_POSITION) {
            case 0:
                groupActionsHolder.setVisibility(View.VISIBLE);
                if (SELF_ROLE == 3 && USER_STATUS == 1) {
                    addMembers.setVisibility(View.GONE);
                    deleteGroup.setVisibility(View.GONE);
                } else {
                    if (SELF_ROLE == 1 && USER_STATUS == 1) {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                    } else {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                    }
                }
                expanding(true, true);
                break;

            case 1:
                // Page 1 refreshes group info through the shared handler, but only while one is
                // registered.
                if (HandlerHolder.groupinfoUiHandle != null) {
                    HandlerHolder.groupinfoUiHandle.sendEmptyMessage(0);
                }
                if (SELF_ROLE == 3 || SELF_ROLE == 1) {
                    if (USER_STATUS == 1) {
                        groupActionsHolder.setVisibility(View.VISIBLE);
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                    } else {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                        groupActionsHolder.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (USER_STATUS == 1) {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                        groupActionsHolder.setVisibility(View.VISIBLE);
                    } else {
                        addMembers.setVisibility(View.GONE);
                        deleteGroup.setVisibility(View.GONE);
                        groupActionsHolder.setVisibility(View.VISIBLE);
                    }
                }
                expanding(false, true);
                break;
            default:
                if (TAB_POSITION > 1) {
                    addMembers.setVisibility(View.GONE);
                    deleteGroup.setVisibility(View.GONE);
                    groupActionsHolder.setVisibility(View.VISIBLE);
                }
                expanding(false, true);
                break;
        }
    }

    /**
     * Each call registers one more offset listener on the app bar, and every listener keeps the
     * expand value it was given. The change of state is always animated.
     */
    private void expanding(boolean expand, boolean animate) {
        AppBarLayout appBarLayout = findViewById(R.id.appbar);
        // The bar is made visible first when expanding, so it is on screen while it opens. For
        // example, with a height of 300 the bar counts as fully collapsed at offset -300.
        appBarLayout.setExpanded(expand, true);
        if (expand) {
            mAppBarLayout.setVisibility(View.VISIBLE);
        }
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                // hide the bar once it is fully collapsed, unless it was asked to expand
                if ((appBarLayout.getHeight() == (-verticalOffset)) && !expand) {
                    mAppBarLayout.setVisibility(View.GONE);
                } else {
                    mAppBarLayout.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only touches on the group photo are consumed, after the keyboard is closed. Touches on
        // any other view pass through.
        switch (v.getId()) {
            case R.id.groupPhoto:
                Helper.getInstance().closeKeyBoard(this, v);
                return true;
        }
        return false;
    }

    /**
     * The dialog was dismissed without going to settings. A pending call for 125 or 127 is
     * stopped; any other code does nothing.
     */
    @Override
    public void cancel() {
        if (PERMISSION_REQUEST_CODE == 125) {
            emitstopAudioCall();
        } else if (PERMISSION_REQUEST_CODE == 127) {
            emitstopVideoCall();
        }
    }

    /**
     * App settings open under PERMISSION_REQUEST_CODE, so the return from settings is reported
     * with the same code that triggered the dialog.
     */
    @Override
    public void Accept() {
        Intent intent = new Intent();
        intent.setAction(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS);

        intent.setData(Uri.fromParts("package", getPackageName(), null));
        startActivityForResult(intent, PERMISSION_REQUEST_CODE);
    }
}
