package com.torviro.troopim.NewCall;

import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.service.DummyActivity;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import org.json.JSONObject;

/*
 * Call overlay service: keeps the call screen, or a small floating call icon,
 * drawn above other apps.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    //Variables
    public static boolean isScreenShareVisible = false;
    /**
     * Set by getHeightAndWidth; device_height has four action bar heights taken off.
     */
    int device_width;
    int device_height;
    public static boolean isJointlycodeVisible = false;
    public static boolean LANDSCAPE = false;
    UsersTable usersTable;
    boolean isFullscreen = true;
    /**
     * Static, so the list outlives this service instance and is shared with every other user of
     * the class.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    boolean isOrangeMember = false;
    /**
     * Read by the call timer: while false, the call is disconnected at the sixtieth tick.
     */
    public static boolean isvideostreaming = false;
    int count = 0;
    /**
     * Set by getheight once layout has run; 0 until then.
     */
    int viewHeight = 0;
    int click_count = 1;
    /**
     * elapsedRealtime counts from boot, so with 0 the first tap passes once the device has been up
     * for over 2 s.
     */
    long mLastClickTimes = 0L;
    TextView tvCallTime;
    Timer timer;


    //Views
    RelativeLayout rlWithoutScreenShare, rlWithScreenShare;
    LinearLayout parentLayout;
    View vView, vFlotingView;
    WindowManager windowManager = null;
    WindowManager.LayoutParams layoutParams = null;
    Context context;


    private boolean checkTheList(String userId) {
        if (partcipantList != null && partcipantList.size() > 0) {
            for (int i = 0; i < partcipantList.size(); i++) {
                if (partcipantList.get(i).getUserId().trim().equals(userId.trim())) {
                    return true;
                }
            }
        }
        return false;
    }


    public void updateTheParticipant(String userId, JSONObject data) {
        // A blank or literal "null" id applies the same payload to every participant that has a
        // profile.
        if (userId == null || userId.trim().isEmpty() || userId.trim().equals("null")) {
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    Contact userProfileTable = usersTable.getProfile(partcipantList.get(i).getUserId());
                    if (userProfileTable != null) {
                        // optInt returns 0 for a missing key, so an absent flag reads as false and
                        // an absent status as 0.
                        partcipantList.get(i).setCallStatus(data.optInt("status"));
                        partcipantList.get(i).setVideoAdded(data.optInt("video_active") == 1);
                        partcipantList.get(i).setAudioAdded(data.optInt("audio_active") == 1);
                        partcipantList.get(i).setAudioisMuted(data.optInt("audio_muted") == 1);
                        partcipantList.get(i).setVideoisMuted(data.optInt("video_muted") == 1);
                        partcipantList.get(i).setScreenShareActive(data.optInt("screen_share_active") == 1);
                        partcipantList.get(i).setJointlyCodeActive(data.optInt("jointly_code_active") == 1);
                        partcipantList.get(i).setScreenControlActive(data.optInt("control_screen") == 1);
                        partcipantList.get(i).setIsHost(data.optInt("is_host") == 1);
                        // is_host is kept twice, as a boolean and as the raw int.
                        partcipantList.get(i).setHost(data.optInt("is_host"));
                        partcipantList.get(i).setUserPic(userProfileTable.getUserPic());
                        partcipantList.get(i).setisOrangeMember(userProfileTable.isOrangeMember());

                    }
                }

            }
        } else {
            boolean updated = false;
            if (partcipantList != null && partcipantList.size() > 0) {
                for (int i = 0; i < partcipantList.size(); i++) {
                    // Exact match, unlike checkTheList, which trims both ids before comparing.
                    if (partcipantList.get(i).getUserId().equals(userId)) {
                        Contact userProfileTable = usersTable.getProfile(userId);
                        if (userProfileTable != null) {
                            partcipantList.get(i).setUserPic(userProfileTable.getUserPic());
                            partcipantList.get(i).setCallStatus(data.optInt("status"));
                            partcipantList.get(i).setVideoAdded(data.optInt("video_active") == 1);
                            partcipantList.get(i).setAudioAdded(data.optInt("audio_active") == 1);
                            partcipantList.get(i).setAudioisMuted(data.optInt("audio_muted") == 1);
                            partcipantList.get(i).setVideoisMuted(data.optInt("video_muted") == 1);
                            partcipantList.get(i).setScreenShareActive(data.optInt("screen_share_active") == 1);
                            partcipantList.get(i).setJointlyCodeActive(data.optInt("jointly_code_active") == 1);
                            partcipantList.get(i).setScreenControlActive(data.optInt("control_screen") == 1);
                            partcipantList.get(i).setIsHost(data.optInt("is_host") == 1);
                            partcipantList.get(i).setHost(data.optInt("is_host"));
                            partcipantList.get(i).setisOrangeMember(userProfileTable.isOrangeMember());
                            updated = true;
                        }
                        break;
                    }
                }
                // Reached both when no entry matches and when the matching entry has no profile.
                // An empty list is never grown here, because this branch only runs when the list
                // already holds someone.
                if (!updated) {
                    // The new entry is looked up by the payload's "user_id", not by the userId
                    // argument, and its picture and orange flag come from the profile as loaded.
                    Contact userProfileTable = usersTable.getProfile(data.optString("user_id"));
                    if (userProfileTable != null) {
                        userProfileTable.setCallStatus(data.optInt("status"));
                        userProfileTable.setVideoAdded(data.optInt("video_active") == 1);
                        userProfileTable.setAudioAdded(data.optInt("audio_active") == 1);
                        userProfileTable.setAudioisMuted(data.optInt("audio_muted") == 1);
                        userProfileTable.setVideoisMuted(data.optInt("video_muted") == 1);
                        userProfileTable.setScreenShareActive(data.optInt("screen_share_active") == 1);
                        userProfileTable.setJointlyCodeActive(data.optInt("jointly_code_active") == 1);
                        userProfileTable.setScreenControlActive(data.optInt("control_screen") == 1);
                        userProfileTable.setIsHost(data.optInt("is_host") == 1);
                        userProfileTable.setHost(data.optInt("is_host"));
                        partcipantList.add(userProfileTable);
                    }
                }
            }

        }

    }


    private void stopServices() {
        // Sends message 1 to the preview page handler, only when one is registered.
        if (HandlerHolder.previewpage != null)
            HandlerHolder.previewpage.sendEmptyMessage(1);

    }

    // Measures the usable call view height once the layout has been drawn.
    public void getheight() {
        if(isScreenShareVisible || isJointlycodeVisible) {
            if (rlWithScreenShare != null) {
                rlWithScreenShare.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        TypedValue tv = new TypedValue();
                        // If the theme has no actionBarSize, viewHeight keeps its previous value.
                        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            // A zero height means layout has not measured yet, so the reduced
                            // display height is used instead.
                            if (rlWithScreenShare.getHeight() == 0) viewHeight = device_height;
                            else {
                                // With screen share, two action bar heights are subtracted.
                                // Example: 1800 px view, 168 px bar, gives 1464.
                                viewHeight = rlWithScreenShare.getHeight() - (actionBarHeight * 2);
                            }
                        }
                        // Removed after the first callback so the height is measured once per call
                        // to getheight.
                        rlWithScreenShare.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }

        }else{
            if (rlWithoutScreenShare != null) {
                rlWithoutScreenShare.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        TypedValue tv = new TypedValue();
                        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
                            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
                            if (rlWithoutScreenShare.getHeight() == 0) viewHeight = device_height;
                            else {
                                // Without screen share, only half a bar is subtracted. Example:
                                // 1800 px view, 168 px bar, gives 1716.
                                viewHeight = rlWithoutScreenShare.getHeight() - (actionBarHeight / 2);
                            }
                        }
                        rlWithoutScreenShare.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    }
                });
            }
        }
    }

    private void setTimer() {
        try {
            // An existing Timer is reused, so each call schedules one more task on it.
            if (timer == null)
                timer = new Timer();

            // First tick after 1 s, then every 1 s.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's own thread, so the text update is posted to
                    // the main looper; count is only touched on the main thread.
                    Handler handler = new Handler(Looper.getMainLooper());

                    handler.post(new Runnable() {

                        @Override
                        public void run() {
                            // The value before the increment is shown, so the first tick shows 0
                            // and count reaches 60 on the sixtieth tick, about 60 s after start.
                            String value = Helper.getInstance().calculateTime(count++);
                            if (tvCallTime != null)
                                tvCallTime.setText(value);
                            // Ends the call after 60 seconds when no video stream is running.
                            if (count == 60 && !isvideostreaming)
                                disconnect(true);
                        }

                    });
                }
            }, 1000, 1000);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void getHeightAndWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowmanager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowmanager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        device_height = displayMetrics.heightPixels;
        TypedValue tv = new TypedValue();
        if (getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            // Example: 2000 px display and a 168 px bar give 2000 - 672 = 1328.
            device_height -= 4 * actionBarHeight;
        }
        // The width is the full display width, with no bar adjustment.
        device_width = displayMetrics.widthPixels;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        try {
            // Orientation changes are ignored when no call is active. Both branches differ only in
            // the LANDSCAPE flag.
            if (Helper.isInCall) {
                if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    LANDSCAPE = true;
                    // Metrics are refreshed before getheight, whose fallback reads device_height.
                    getHeightAndWidth();
                    getheight();
                    if (isFullscreen) {
                        // DummyActivity is opened only when it is not already running.
                        if (!Helper.getInstance().isActivityRunning(DummyActivity.class, this))
                            Navigation.getInstance().openDummyActivity(context);
                        callTheView();
                    }
                } else {
                    LANDSCAPE = false;
                    getHeightAndWidth();
                    getheight();
                    if (isFullscreen) {
                        if (!Helper.getInstance().isActivityRunning(DummyActivity.class, this))
                            Navigation.getInstance().openDummyActivity(context);
                        callTheView();
                    }
                }
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Tag 1 builds the full-screen call view, tag 2 the small draggable call icon, tag 3 the
     * full-screen view with drag and tap handling gated on Helper.isConf. Any other tag returns
     * the current vFlotingView unchanged, which may be null.
     */
    private View inflateView(int tag) {
        if (tag == 1) {
            // Inflated with a null root, so the XML root's own layout params are dropped; the
            // window params passed to addView decide the size.
            vFlotingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new, null);
            parentLayout = vFlotingView.findViewById(R.id.parent_layout);
            vView = LayoutInflater.from(this).inflate(R.layout.new_call_layout, null);
            parentLayout.removeAllViews();
            parentLayout.addView(vView);
            try {
                Helper.getInstance().closeKeyBoard(this, vView);
            } catch (Exception e) {
                e.printStackTrace();
            }

            initViews(1);

            int LAYOUT_FLAG;
            // Apps cannot add the older system window types to overlays from Android O on, so
            // TYPE_APPLICATION_OVERLAY is required there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.OPAQUE);
            layoutParams.screenOrientation = 2;
            // Black behind the window, primary colour on the call content itself.
            vFlotingView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            vView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            if (windowManager == null)
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                if (windowManager != null) {
                    if (vFlotingView != null && vFlotingView.isAttachedToWindow())
                        windowManager.removeView(vFlotingView);
                    windowManager.addView(vFlotingView, layoutParams);
                    // The full-screen flags change only after addView succeeds; if it throws, they
                    // keep their old values.
                    isFullscreen = true;
                    Helper.isFullScreen = true;

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } else if (tag == 2) {
            vFlotingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new_two, null);
            parentLayout = vFlotingView.findViewById(R.id.parent_layout);
            vView = LayoutInflater.from(this).inflate(R.layout.image_item_new, null);
            parentLayout.removeAllViews();
            parentLayout.addView(vView);
            ImageView imageView = vView.findViewById(R.id.imageView);
            // Before Lollipop the platform cannot load vector drawables, so VectorDrawableCompat
            // is used.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                imageView.setImageResource(R.drawable.contact_phone_dial_icon_white_big);
            else
                imageView.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.contact_phone_dial_icon_white_big, null));
            // In this mode the flags are cleared before addView, so they read false even if adding
            // the icon fails.
            isFullscreen = false;
            Helper.isFullScreen = false;
            final WindowManager.LayoutParams finalParams;
            int LAYOUT_FLAG;
            try {
                Helper.getInstance().closeKeyBoard(this, vView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            finalParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
            // Starting offset of the icon in pixels; dragging moves it from here.
            finalParams.x = 100;
            finalParams.y = 100;
            if (windowManager == null)
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                if (windowManager != null) {
                    if (vFlotingView != null && vFlotingView.isAttachedToWindow())
                        windowManager.removeView(vFlotingView);
                    windowManager.addView(vFlotingView, finalParams);
                    isFullscreen = false;
                    Helper.isFullScreen = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    // Taps within 2 s of the last accepted one are ignored. The stamp is taken
                    // before the other checks, so a tap that stops the service or hits full screen
                    // also starts the 2 s window.
                    if (SystemClock.elapsedRealtime() - mLastClickTimes < 2000) {
                        return false;
                    }
                    mLastClickTimes = SystemClock.elapsedRealtime();
                    try {
                        if (isFullscreen)
                            return true;
                        // Tapping the icon when no call is active stops the service instead of
                        // restoring the call view.
                        if (!Helper.isInCall) {
                            stopSelf();
                            return true;
                        }
                        click_count++;
                        maximize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return super.onSingleTapUp(event);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (isFullscreen)
                        return true;
                    if (!Helper.isInCall) {
                        stopSelf();
                        return true;
                    }
                    return super.onDoubleTap(e);
                }
            });
            // Lets the floating icon be dragged around the screen.
            vFlotingView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                public boolean onTouch(View view, MotionEvent event) {
                    if (!isFullscreen) {
                        // Every event goes to the detector first, so taps are still recognised on
                        // the draggable icon.
                        detector.onTouchEvent(event);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if(!isFullscreen) {
                                    initialX = finalParams.x;
                                    initialY = finalParams.y;
                                    initialTouchX = event.getRawX();
                                    initialTouchY = event.getRawY();
                                }
                                // Returning true on DOWN is what makes the view receive the MOVE
                                // and UP events that follow.
                                return true;
                            case MotionEvent.ACTION_UP:
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                try {
                                    if(!isFullscreen) {
                                        // Raw screen coordinates are used because the window
                                        // itself moves; view-relative ones would shift under the
                                        // finger. Example: x starts at 100 and the finger moves
                                        // from 300 to 380, so x becomes 180.
                                        finalParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                                        finalParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                                        windowManager.updateViewLayout(vFlotingView, finalParams);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                        }
                    }
                    // In full screen the touch is not consumed, so it reaches the child views.
                    return false;
                }
            });
        } else if (tag == 3) {
            vFlotingView = LayoutInflater.from(this).inflate(R.layout.parent_layout_new, null);
            parentLayout = vFlotingView.findViewById(R.id.parent_layout);
            vView = LayoutInflater.from(this).inflate(R.layout.new_call_layout, null);
            parentLayout.removeAllViews();
            parentLayout.addView(vView);
            try {
                Helper.getInstance().closeKeyBoard(this, vView);
            } catch (Exception e) {
                e.printStackTrace();
            }
            initViews(1);

            int LAYOUT_FLAG;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
            else
                LAYOUT_FLAG = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
            layoutParams = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT,
                    LAYOUT_FLAG,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_FULLSCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.OPAQUE);
            layoutParams.screenOrientation = 2;
            vFlotingView.setBackgroundColor(ContextCompat.getColor(context, R.color.black));
            vView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            if (windowManager == null)
                windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
            try {
                if (windowManager != null) {
                    if (vFlotingView != null && vFlotingView.isAttachedToWindow())
                        windowManager.removeView(vFlotingView);
                    windowManager.addView(vFlotingView, layoutParams);
                    isFullscreen = true;
                    Helper.isFullScreen = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            final GestureDetector detector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent event) {
                    if (SystemClock.elapsedRealtime() - mLastClickTimes < 2000) {
                        return false;
                    }
                    mLastClickTimes = SystemClock.elapsedRealtime();
                    try {
                        if (isFullscreen)
                            return true;
                        // This mode checks Helper.isConf, not Helper.isInCall as the icon does.
                        if (!Helper.isConf) {
                            stopSelf();
                            return true;
                        }
                        click_count++;
                        maximize();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return super.onSingleTapUp(event);
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    if (isFullscreen)
                        return true;
                    if (!Helper.isConf) {
                        stopSelf();
                        return true;
                    }
                    return super.onDoubleTap(e);
                }
            });

            // This is the same object as layoutParams, so dragging in this mode moves the
            // full-screen window's own params; the drag code only acts once isFullscreen has
            // turned false.
            final WindowManager.LayoutParams finalParams = layoutParams;
            vFlotingView.setOnTouchListener(new View.OnTouchListener() {
                private int initialX;
                private int initialY;
                private float initialTouchX;
                private float initialTouchY;

                public boolean onTouch(View view, MotionEvent event) {
                    if (!isFullscreen) {
                        detector.onTouchEvent(event);
                        switch (event.getAction()) {
                            case MotionEvent.ACTION_DOWN:
                                if(!isFullscreen) {
                                    initialX = finalParams.x;
                                    initialY = finalParams.y;
                                    initialTouchX = event.getRawX();
                                    initialTouchY = event.getRawY();
                                }
                                return true;
                            case MotionEvent.ACTION_UP:
                                return true;
                            case MotionEvent.ACTION_MOVE:
                                try {
                                    if(!isFullscreen) {
                                        finalParams.x = initialX + (int) (event.getRawX() - initialTouchX);
                                        finalParams.y = initialY + (int) (event.getRawY() - initialTouchY);
                                        windowManager.updateViewLayout(vFlotingView, finalParams);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                        }
                    }
                    return false;
                }
            });
        }
        return vFlotingView;
    }


}
