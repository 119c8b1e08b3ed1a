package com.torviro.troopim.activity.profile;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.palette.graphics.Palette;
import androidx.viewpager.widget.ViewPager;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.google.android.material.tabs.TabLayout;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BaseActivity;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.activity.group.model.GroupModel;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.GroupsTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.PermissionDialog;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Ack;
import io.socket.client.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

public class GroupprofileActivity extends BaseActivity implements View.OnClickListener, TabLayout.OnTabSelectedListener, PermissionDialog.DialgActionsListener, ViewPager.OnPageChangeListener,View.OnTouchListener {

    String path;
    boolean is_available = false;
    SharedPreferences sharedPreferences;
    ImageButton addMembers;
    ImageButton deleteGroup;
    ImageButton favourite_button;
    ImageButton pinGroup;
    ImageView change_profile_pic;
    ImageView groupPhoto;
    TextView count_members;
    List<Contact> membersList = new ArrayList<>();

    LinearLayout groupActionsHolder;
    TextView action_lable;

    ConversationTable conversationTable;
    GroupsTable groupTable;
    UsersTable usersTable;
    GroupModel groupData;
    String groupId;
    private Socket mSocket;

    public static int SELF_ROLE;
    public static int USER_STATUS;
    public static int TAB_POSITION;

    JSONObject get_screenShare_object = new JSONObject();
    private JSONObject get_videoConf_object = new JSONObject();
    private boolean is_videoConf_Detect = false;
    boolean is_serverupdateCalled = false;
    public long mLastCalledTime = 0L;

    private void callToserverMainTainance()
    {
        try
        {
            // Calls within 2000 ms of the previous one are dropped. elapsedRealtime is not
            // affected by wall-clock changes. The timestamp is set before the request, so a failed
            // request still blocks retries for 2 s.
            if (SystemClock.elapsedRealtime() - mLastCalledTime < 2000)
            {
                return;
            }
            mLastCalledTime = SystemClock.elapsedRealtime();
            JSONObject serverCallObj = new JSONObject();
            serverCallObj.put("type", "check_status");
            // A null response is ignored by getTheServerResponce, so stored maintenance flags stay
            // as they were.
            JSONObject response = ApiHelper.getInstance().requestServer(getApplicationContext(), serverCallObj, Api.SERVER_MAINTAIN_API);
            getTheServerResponce(response);

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    private void getTheServerResponce(JSONObject response)
    {
        if (response != null)
        {
            try
            {
                // Any other status, or success false, leaves the stored flags untouched.
                if (response.optBoolean("success") && response.optInt("status") == 0)
                {
                    //server is maintance mode status = 0 (Not working) status = 1 (working)
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("server_under_maintenance_text", response.optString("message"));
                    editor.putBoolean("server_under_maintenance", true);
                    editor.apply();
                    is_serverupdateCalled = true;
                    // The flags are saved even in the background; only a foreground screen is
                    // replaced by the update screen and closed.
                    if(Helper.getInstance().isAppForground(this))
                    {
                        Navigation.getInstance().openTheUpdateActivity(this, response.optString("message"), 2, false);
                        finish();
                    }
                }
                else if (response.optBoolean("success") && response.optInt("status") == 1)
                {
                    // Clearing the flag and text lets other screens stop treating the server as
                    // under maintenance.
                    is_serverupdateCalled = false;
                    //server is working status = 1
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    editor.putString("server_under_maintenance_text", "");
                    editor.putBoolean("server_under_maintenance", false);
                    editor.apply();
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * reuesttype picks what "No" declines: 1 video call, 2 screen share, 3 audio call, 4 video
     * conference. Other values only stop the alert sound.
     */
    public void openAlertDialog(final int reuesttype) {

        if (mp == null) {
            mp = new MediaPlayer();
        }
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        }
        mp.reset();
        final int value = reuesttype;
        this.mp = MediaPlayer.create(this, com.torviro.troopim.R.raw.ringtone);
        audioManager.setSpeakerphoneOn(true);
        // The ringer mode picks the alert: looping ringtone in normal mode, repeating vibration in
        // vibrate mode, and nothing in silent mode.
        if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {

            if (!mp.isPlaying()) {
                mp.start();
                mp.setLooping(true);
            }
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

            vibrateTimer = new Timer();
            // First tick after 2000 ms, then every 2000 ms. Each tick posts to the main looper.
            // Vibration repeats until stopCallRingtone cancels the timer and the vibrator.
            vibrateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (vibrator == null) {
                                vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            }
                            if (vibrator != null) {
                                long pattern[] = {800, 800};
                                // VibrationEffect needs API 26. Older devices use the long[]
                                // overload with the same repeat index.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    vibrator.vibrate(VibrationEffect.createWaveform(pattern, 1));
                                } else {
                                    vibrator.vibrate(pattern, 1);
                                }
                            }
                        }

                    });
                }
            }, 2000, 2000);
        } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
            if (mp != null) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
            }

        }


        int theme;
        // Theme 2 selects the dark dialog style.
        if (Theme.PRESENT_THEME == 2)
            theme = R.style.AlertDialogCustomDark;
        else
            theme = R.style.AlertDialogCustom;
        // The dialog cannot be cancelled, so the user must pick a button. Both buttons stop the
        // alert sound first.
        new AlertDialog.Builder(this, theme)
                .setCancelable(false)
                .setMessage("TroopMessenger needs permission to acess for performing this task. Please grant the permission through Settings screen")
                .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopCallRingtone();
                        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName()));
                        // Request code 130 identifies this overlay-permission request when its
                        // result comes back.
                        startActivityForResult(intent, 130);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        stopCallRingtone();
                        switch (value) {
                            case 1: {
                                emitstopVideoCall();
                                break;
                            }
                            case 2:
                                stopScreenSharing(get_screenShare_object);
                                break;
                            case 3: {
                                emitstopAudioCall();
                                break;
                            }
                            case 4:
                                emitstopVideoConf();
                                break;
                        }
                    }

                }).create()
                .show();


    }
    MediaPlayer mp = null;
    AudioManager audioManager = null;
    Timer vibrateTimer = null;
    Vibrator vibrator = null;

    /**
     * Each field is nulled after release or cancel, so later calls do nothing until
     * openAlertDialog creates them again.
     */
    public void stopCallRingtone() {
        try {
            if (mp != null) {
                mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
                mp.release();
                mp = null;
            }
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
                vibrateTimer = null;
            }
            if (vibrator != null) {
                vibrator.cancel();
                vibrator = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Sends permission 0, which declines the pending conference for the user tied to its
     * workspace.
     */
    private void emitstopVideoConf() {

        try {
            if (get_videoConf_object != null) {
                String workspaceId = Helper.getInstance().getTheWorkspaceid(this, get_videoConf_object.optString("workspace_id"));
                String userId = Helper.getInstance().getTheuserIdFromWorkspaceId(workspaceId);
                if (mSocket != null && mSocket.connected()) {

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("user_id", userId);
                        jsonObject.put("call_id", get_videoConf_object.optString("call_id"));
                        jsonObject.put("permission", 0);
                        jsonObject.put("workspace_id", workspaceId);
                        // The object is cleared before the emit, so a second decline finds it null
                        // and sends nothing. If the socket is not connected, nothing is sent and
                        // the object is kept.
                        get_videoConf_object = null;
                        is_videoConf_Detect = false;
                        mSocket.emit("video_conference_permission", jsonObject, new Ack() {
                            @Override
                            public void call(Object... args) {
                            }
                        });

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    /**
     * Each handler is messaged only if it is registered. A missing handler skips its message.
     */
    private void getTheWorkspaceIdsFromTable() {
        try {
            if (HandlerHolder.applicationHandler != null)
                HandlerHolder.applicationHandler.obtainMessage(9).sendToTarget();
            if (HandlerHolder.applicationHandler != null)
                HandlerHolder.applicationHandler.obtainMessage(6).sendToTarget();
            if (HandlerHolder.newmessageUiHandler != null)
                HandlerHolder.newmessageUiHandler.obtainMessage(1137).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The reminder alarm and the burn list are updated locally even when offline. Only the server
     * notice needs a connected socket. The ack result is read but not acted on.
     */
    private void socketEmitCancelPrivateChat(Alarm data) {

        if (data != null) {

            try {

                Helper.getInstance().cancelTheRemainderAlarm(this, String.valueOf(data.getId()), data.getEntityType(), AppSocket.loginUserID, false);
                updateTheBURNlistModel(String.valueOf(data.getId()), false, 0, AppSocket.loginUserID);

                if (mSocket != null && mSocket.connected()) {
                    JSONObject stopprivateChat = new JSONObject();
                    stopprivateChat.put("entity_id", data.getId());

                    mSocket.emit("end_private_chat", stopprivateChat, new Ack() {
                        @Override
                        public void call(Object... args) {
                            try {
                                JSONObject response = (JSONObject) args[0];
                                if (response != null) {
                                    response.optBoolean("success");
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    });


                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public void setGroupProfile(final int id) {
        try {
            // Runs on the UI thread because it reads tables and then updates views.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        groupData = groupTable.getGroup(groupId);
                        // A group missing from the table closes the screen.
                        if (groupData == null) {
                            onBackPressed();
                            return;
                        }
                        action_lable.setText(Helper.getInstance().captilizeText(groupData.getName()));
                        // An empty value or the literal string "null" counts as no picture.
                        if (groupData.getPic() != null && !groupData.getPic().trim().isEmpty() && !groupData.getPic().equals("null")) {
                            is_available = true;
                            path = Helper.getInstance().getProfilePath(getApplicationContext(), groupData.getPic());
                            Glide.with(getApplicationContext())
                                    .load(path).asBitmap()
                                    .listener(new RequestListener<String, Bitmap>() {
                                        @Override
                                        public boolean onException(Exception e, String model, Target<Bitmap> target, boolean isFirstResource) {
                                            groupPhoto.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));

                                            // Returning false lets Glide still show the error
                                            // drawable.
                                            return false;
                                        }

                                        @Override
                                        public boolean onResourceReady(Bitmap bitmap, String model, Target<Bitmap> target, boolean isFromMemoryCache, boolean isFirstResource) {
                                            onPalette(Palette.from(bitmap).generate());
                                            // Returning false lets Glide still place the bitmap.
                                            // The palette only sets the background colour.
                                            return false;
                                        }

                                        public void onPalette(Palette palette) {
                                            if (null != palette) {

                                                // The fallback has alpha 0, so with no dominant
                                                // swatch the background is fully transparent.
                                                groupPhoto.setBackgroundColor(palette.getDominantColor(Color.argb(0, Color.red(Color.RED),
                                                        Color.green(Color.GREEN), Color.green(Color.BLUE))));
                                            }
                                        }
                                    }).crossFade()
                                    .error(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar))
                                    .placeholder(ContextCompat.getDrawable(getApplicationContext(), R.drawable.profile_avatar)).diskCacheStrategy(DiskCacheStrategy.ALL)
                                    .into(groupPhoto);


                        } else {
                            Glide.with(getApplicationContext())
                                    .load(R.drawable.profile_avatar)
                                    .placeholder(ContextCompat.getDrawable(GroupprofileActivity.this, R.drawable.profile_avatar))
                                    .into(groupPhoto);

                            groupPhoto.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
                            is_available = false;
                        }
                        pinGroup.setVisibility(View.GONE);

                        if (conversationTable == null) {

                            conversationTable = ConversationTable.getInstance(GroupprofileActivity.this);
                        }
                        // If no row exists for this user, SELF_ROLE, USER_STATUS and the action
                        // buttons keep their previous values.
                        JSONObject userGroupDetails = conversationTable.getGroupDetaisl(groupId, AppSocket.loginUserID);
                        if (userGroupDetails != null) {
                            // These are static, so every instance shares the latest role and
                            // status.
                            SELF_ROLE = userGroupDetails.optInt("user_role");
                            USER_STATUS = userGroupDetails.optInt("user_status");
                            // On tab 0, an active role 1 gets delete and picture change, and an
                            // active role 3 gets picture change only. addMembers is hidden in
                            // every branch.
                            if (TAB_POSITION == 0) {
                                if ((SELF_ROLE == 1 && USER_STATUS == 1)) {
                                    groupActionsHolder.setVisibility(View.VISIBLE);
                                    deleteGroup.setVisibility(View.VISIBLE);
                                    addMembers.setVisibility(View.GONE);
                                    change_profile_pic.setVisibility(View.VISIBLE);

                                } else if ((SELF_ROLE == 3 && USER_STATUS == 1)) {
                                    groupActionsHolder.setVisibility(View.VISIBLE);
                                    deleteGroup.setVisibility(View.GONE);
                                    addMembers.setVisibility(View.GONE);
                                    change_profile_pic.setVisibility(View.VISIBLE);

                                } else {
                                    groupActionsHolder.setVisibility(View.VISIBLE);
                                    deleteGroup.setVisibility(View.GONE);
                                    addMembers.setVisibility(View.GONE);
                                    change_profile_pic.setVisibility(View.GONE);

                                }

                            } else if (TAB_POSITION == 1) {
                                if (((SELF_ROLE == 3 || SELF_ROLE == 1) && USER_STATUS == 1)) {
                                    groupActionsHolder.setVisibility(View.VISIBLE);
                                    addMembers.setVisibility(View.GONE);
                                    deleteGroup.setVisibility(View.GONE);

                                } else {
                                    addMembers.setVisibility(View.GONE);
                                    deleteGroup.setVisibility(View.GONE);
                                    groupActionsHolder.setVisibility(View.VISIBLE);

                                }
                            } else if (TAB_POSITION > 1) {
                                addMembers.setVisibility(View.GONE);
                                deleteGroup.setVisibility(View.GONE);
                                groupActionsHolder.setVisibility(View.VISIBLE);
                            }
                            // Status 0 hides the favourite button. Any other status shows it.
                            if (USER_STATUS == 0) {
                                favourite_button.setVisibility(View.GONE);
                            } else {
                                favourite_button.setVisibility(View.VISIBLE);
                            }
                        }


                        // Clearing before addAll keeps members from being listed twice when this
                        // runs again. The same list instance is refilled.
                        if (membersList != null && membersList.size() > 0) {
                            membersList.clear();
                        }
                        membersList.addAll(usersTable.getGroup_Members(groupData.getGroupId(), AppSocket.loginUserID));
                        if (HandlerHolder.groupproileUiHandle != null)
                            HandlerHolder.groupproileUiHandle.sendEmptyMessage(2);

                        if (HandlerHolder.groupinfoUiHandle != null) {
                            // userGroupDetails may be null here and is sent as it is.
                            HandlerHolder.groupinfoUiHandle.obtainMessage(8, userGroupDetails).sendToTarget();
                        }
                        if (membersList != null && membersList.size() > 0) {

                            if (count_members != null) {
                                count_members.setText(Helper.getInstance().getThecountMembers(membersList.size()));

                            }
                        } else {
                            // No members left closes the screen.
                            onBackPressed();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Moves the view from its place down by its own height over 500 ms. The view is made visible
     * when the animation starts.
     */
    public void slideDown(final View view) {
        TranslateAnimation animate = new TranslateAnimation(0, 0, 0, view.getHeight());
        animate.setDuration(500);
        view.startAnimation(animate);
        // The listener is set after startAnimation. Starting happens on a later frame, so
        // onAnimationStart still fires.
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                view.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }


        });
    }

    /**
     * Routes socket and UI events back to this screen. 6 marks this activity as the one that
     * opened the socket.
     */
    @Override
    protected void onRestart() {

        AppSocket.eventHandler = socketconnectHandler;
        HandlerHolder.mainActivityUiHandler = uiHandler;
        AppSocket.SOCKET_OPENED_ACTIVITY = 6;
        // Reconnects only when the network is up. An existing socket is reconnected; otherwise one
        // is obtained from the application.
        if (Helper.getConnectivityStatus(this)) {
            if (mSocket == null) {
                AppSocket appSocket = (AppSocket) getApplication();
                if (appSocket != null) {
                    mSocket = appSocket.getSocket(AppSocket.loginUserID, 6, socketHandler);
                }
            } else if (mSocket != null && !mSocket.connected()) {
                mSocket.connect();
            }
        }
        super.onRestart();
    }

    /**
     * Moves the view from one height below back to its place over 500 ms, then hides it with GONE.
     */
    public void slideUp(final View view) {

        TranslateAnimation animate = new TranslateAnimation(
                0, 0, view.getHeight(), 0);
        animate.setDuration(500);
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        view.startAnimation(animate);

    }
}
