/*
 * Collects a feedback text, a type chosen from a spinner and up to five picked images, then posts
 * them as one multipart request. Paths picked in the gallery screen come back in onActivityResult,
 * are merged into selectedFiles without duplicates, and are shown in the fixed thumbnail slots of
 * attachmentHolder by setAttachments. A clicked view that carries a numeric tag removes the file
 * at that index. Submitting checks the text on the UI thread, then builds and sends the request on
 * a worker thread, and requestCompleted returns to the UI thread to report the result and close
 * the progress opened in between.
 */
package com.torviro.troopim.activity.appInfo;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.AppBaseCompactActivity;
import com.torviro.troopim.activity.gallery.DevicePhotoGalleryActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.FileUploadApiHandler;
import com.torviro.troopim.apiHelper.MultipartUtility;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

public class FeedbackActivity extends AppBaseCompactActivity implements View.OnClickListener {
    /**
     * Child 0 is skipped by setAttachments; each later child is a slot, a RelativeLayout whose
     * first child is the ImageView that one attachment is loaded into.
     */
    LinearLayout attachmentHolder;
    /**
     * Paths of picked files in pick order, null until the first pick returns. Index i is shown in
     * slot i+1 of attachmentHolder and is sent as feedback_attachment[i].
     */
    ArrayList<String> selectedFiles;
    SharedPreferences sharedPreferences;
    private long mLastClickTime = 0;

  @Override
    protected void onCreate(Bundle savedInstanceState) {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
        super.onCreate(savedInstanceState);
        // Theme 1 selects the dark style; any other value, including a missing key, selects the
        // light one. setTheme runs before setContentView so the inflated views take the chosen
        // style.
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        int theme = sharedPreferences.getInt("theme", 0);
        if (theme == 1) {
            this.setTheme(R.style.DarkTheme);

        } else {
            this.setTheme(R.style.LightTheme);
        }
        setContentView(R.layout.activity_feedback);
        // Night mode follows the same stored value, so AppCompat day/night resources agree with
        // the style picked above.
        if (theme == 1) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        attachmentHolder=findViewById(R.id.attachmentHolder);
    }

    /**
     * Opens the gallery picker with request code 1, which onActivityResult matches in order to
     * merge the returned paths; the extras are read by DevicePhotoGalleryActivity.
     */
    public void picImgFile() {
        try {

            Intent compose = new Intent(this, DevicePhotoGalleryActivity.class);
            compose.putExtra("requestType", 1);
            compose.putExtra("filePicType", 0);
            compose.putExtra("pic_avatar", false);
            compose.putExtra("chatactivity", false);
            startActivityForResult(compose, 1);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(resultCode==RESULT_OK){
            switch (requestCode){
                case 1:
                    // The files returned under media_data are added to the selection. Nothing
                    // changes when the picker is cancelled or returns an empty list.
                    ArrayList<String> pickedFiles=data.getStringArrayListExtra("media_data");
                    if (pickedFiles != null && pickedFiles.size()>0) {
                        if(selectedFiles==null) selectedFiles=new ArrayList<>();
                        for(String str:pickedFiles){
                            if(str==null) continue;

                            // contains keeps the paths unique, e.g. selected [a, b] plus picked
                            // [b, c] gives [a, b, c]. The five-file limit in onClick is checked
                            // before the picker opens, not here, so the count after merging
                            // depends on how many paths the picker returns.
                            if(!selectedFiles.contains(str)) selectedFiles.add(str);
                        }
                        setAttachments();
                    }
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btnBack:
                onBackPressed();
                break;
            case R.id.submit:
                // Connectivity is checked here for a quick toast; submitFeedback checks it again
                // on its worker thread just before sending.
                if (Helper.getConnectivityStatus(this)) {
 
                        submitFeedback();

     
                } else {
                    ToastUtil.getInstance().showToast(this,getString(R.string.Check_network_connection));

                }
                break;
            case R.id.picAttachment:
                // Picking is refused once five files are chosen; with a null list (nothing picked
                // yet) the picker opens.
                if(this.selectedFiles!=null && this.selectedFiles.size()>= 5) {
                    ToastUtil.getInstance().showToast(this, "You can upload only 5 attachments");
                }else {
                    // Without storage permission the request goes out, and
                    // onRequestPermissionsResult opens the picker if the first result is granted.
                    if (Helper.getInstance().checkStoragePermissions(this)) {
                        picImgFile();
                    } else {
                        requestAppPermissions(Values.Permissions.STORAGE_PERMISSIONS_LIST, Values.Permissions.STORAGE_PERMISSION);
                    }
                }
                break;
            default:
                // Any other clicked view is taken as a remove button whose tag holds the list
                // index of its file as a decimal string; e.g. tag "0" removes the first path.
                if (v.getTag() != null) {
                    removeAttacment(Integer.parseInt(v.getTag().toString()));
                } else {
                    ToastUtil.getInstance().showToast(this, "Invalid Action..!");
                }
                break;
        }
    }



    @Override
    public void onBackPressed() {
        // While a conference, call preview or call runs full screen, its screen is told of the
        // back press before this one closes. The checks go in order, so only the first matching
        // handler gets a message.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview
                && HandlerHolder.videoConferenceHandler != null &&
                Helper.getInstance().isMyServiceRunning(CattleCallService.class,this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(Values.VideoCall.BACKBUTTON_PRESS).sendToTarget();
        }
        // super goes through AppBaseCompactActivity.onBackPressed, which messages
        // applicationHandler before the default back handling closes this screen.
        super.onBackPressed();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    @Override
    public void finish() {
        // Every finish, including the one reached through onBackPressed and after a successful
        // submit, plays the right-slide transition.
        super.finish();
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    private void requestAppPermissions(final String[] requestedPermissions,
                                       final int stringId) {
        // Runtime permissions exist from API 23; below that nothing is requested. stringId is the
        // request code that onRequestPermissionsResult compares.
        if (Build.VERSION.SDK_INT >= 23) {
            requestPermissions(requestedPermissions, stringId);
        }
    }

    @Override
    protected void onDestroy() {
        // Hands this activity to Helper.detachProgress before it goes away, since submitFeedback
        // opens progress on it.
        Helper.getInstance().detachProgress(this);
        super.onDestroy();
    }
    /**
     * Slot i shows file i-1: slots up to selectedFiles.size() are loaded and shown, the rest
     * hidden. E.g. with 3 files and 6 children, slots 1 to 3 show files 0 to 2 and slots 4 and 5
     * are hidden; files past the last slot are not shown.
     */
    public void setAttachments(){
        try {
            for(int i=1;i<attachmentHolder.getChildCount();i++){
                if(i<=selectedFiles.size()){
                    loadImage(i);
                }else{
                    ((RelativeLayout) attachmentHolder.getChildAt(i)).setVisibility(View.GONE);
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * pos is a slot index starting at 1, so the file shown is selectedFiles[pos-1]. Glide uses the
     * upload icon as both placeholder and error image and caches to disk; the application context
     * ties the load to the app rather than this screen.
     */
    public void loadImage(int pos) {
        try {
            ((RelativeLayout) attachmentHolder.getChildAt(pos)).setVisibility(View.VISIBLE);
            Glide.with(this.getApplicationContext())
                    .load(selectedFiles.get(pos - 1))
                    .crossFade()
                    .centerCrop()
                    .error(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_upload_attachment))
                    .placeholder(ContextCompat.getDrawable(this.getApplicationContext(), R.drawable.ic_upload_attachment))
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .into(((ImageView) ((RelativeLayout) attachmentHolder.getChildAt(pos)).getChildAt(0)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public void removeAttacment(int pos) {
        try {
            // pos is a list index starting at 0, and indexes past the end are ignored. E.g. with
            // two files, pos 1 removes the second and setAttachments then hides slot 2, while pos
            // 2 does nothing.
            if(selectedFiles!=null && selectedFiles.size()>0 && (selectedFiles.size()-1)>=pos){
                selectedFiles.remove(pos);
                setAttachments();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
    public void submitFeedback(){
        try {
            final String feedback=((EditText)findViewById(R.id.feedback)).getText().toString();
            // Spinner positions start at 0 while feedback_type starts at 1, so the first entry
            // sends 1.
            final int feedbackType=((Spinner)findViewById(R.id.feedbackType)).getSelectedItemPosition()+1;
            // Texts under three characters are rejected before any progress or network work; three
            // or more pass.
            if(feedback.length()<3){
                ToastUtil.getInstance().showToast(this,"Feedback length should be more than 3");
                return;
            }
            // The progress opened here is closed on the no-network path, when the worker catches
            // an exception, and by requestCompleted.
            Helper.getInstance().openProgress(this);
            // The request is built and sent off the UI thread; feedback and feedbackType were read
            // on the UI thread beforehand and are captured as finals.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try{
                        MultipartUtility multipart = new MultipartUtility(Api.ApiSaveFeedBack(), "UTF-8");
                        multipart.addFormField("feedback",feedback);
                        multipart.addFormField("feedback_type", String.valueOf(feedbackType));
                        multipart.addFormField("user_id", AppSocket.loginUserID);
                        // Device metadata is attached only when the bug type is chosen.
                        if(feedbackType==Values.Feedback.FEEDBACK_TYPE_BUG)
                            multipart.addFormField("deviceInfo", String.valueOf(Helper.getInstance().getDeviceMetaData()));
                        if(selectedFiles!=null && selectedFiles.size()>0) {
                            for (int i = 0; i < selectedFiles.size(); i++) {
                                // Each file goes in its own indexed part, e.g. two files become
                                // feedback_attachment[0] and feedback_attachment[1].
                                multipart.addFilePart("feedback_attachment[" + i + "]", new File(selectedFiles.get(i)));
                            }
                        }
                        FileUploadApiHandler uploadApiHandler = new FileUploadApiHandler(FeedbackActivity.this, multipart);
                        if (Helper.getConnectivityStatus(getApplicationContext())) {
                            // get() blocks this worker until the upload handler's result string is
                            // ready, which requestCompleted then handles.
                            String response= uploadApiHandler.execute().get();
                            requestCompleted(response);
                        } else {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.getInstance().showToast(getApplicationContext(),getString(R.string.Check_network_connection));
                                    Helper.getInstance().closeProgress(FeedbackActivity.this);
                                }
                            });

                        }
                    }catch(Exception e){
                        Helper.getInstance().closeProgress(FeedbackActivity.this);
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the UI thread. A body with success true thanks the user and leaves through
     * onBackPressed; success false shows the body's message field; a null or unparsable response
     * shows a generic failure. A missing success or message key throws JSONException, which is
     * logged with no toast, and the progress is still closed after the try.
     */
    public void requestCompleted(final String response) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (response != null) {
                        JSONObject jsonObject = Helper.stringToJsonObject(response);
                        if (jsonObject != null && jsonObject.getBoolean("success")) {
                            ToastUtil.getInstance().showToast(FeedbackActivity.this, "Thank you for your feedback");
                            onBackPressed();

                        } else if (jsonObject != null) {
                                ToastUtil.getInstance().showToast(FeedbackActivity.this,jsonObject.getString("message"));
                        }
                        else
                        {
                            ToastUtil.getInstance().showToast(FeedbackActivity.this, "Failed to submit your feedback!");

                        }
                    } else {
                        ToastUtil.getInstance().showToast(FeedbackActivity.this, "Failed to submit your feedback!");

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Helper.getInstance().closeProgress(FeedbackActivity.this);
            }
        });

    }
    @Override
    public void onRequestPermissionsResult(int requestCode,@NonNull String[] permissions,@NonNull int[] grantResults) {
        // Only the first result is checked, and only the storage request code reopens the picker;
        // a denial does nothing. This override does not call super, so AppBaseCompactActivity's
        // handling of call permission results does not run on this screen.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == Values.Permissions.STORAGE_PERMISSION) {
                picImgFile();
            }
        }

    }

}
