package com.torviro.troopim.NewCall;
import android.app.Service;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.torviro.troopim.CustomView.Flexbox.FlexboxLayoutManager;
import com.torviro.troopim.CustomView.ZoomableRelativeLayout;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.Theme;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.RecyclerScrollListener;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.socket.AppSocket;
import io.socket.client.Socket;

import java.util.ArrayList;
import org.webrtc.SurfaceViewRenderer;
import org.webrtc.VideoTrack;

/**
 * This service builds and drives the in-call screen from vView. It binds the controls, places the
 * video surfaces and the joint code WebView by orientation, and handles dragging the self preview.
 */
public class NewCallService extends Service implements PeerconnectionListeners, TouchLisiners, View.OnClickListener {

    LinearLayout marco;
    RelativeLayout rlSelfView;
    VideoTrack localVideoTrack;
    SurfaceViewRenderer remoteUserSurface;
    RecyclerView rvListOfSurfaces,rvListOfSurfacesList;
    RelativeLayout twoUserView,rlWithScreenShare;
    FrameLayout frameview;
    SurfaceViewRenderer selfUserSurface, screenShareSurface;
    RelativeLayout actionBar,rlWithoutScreenShare,llCallOptions,rlUpArrow,rlDownArrow;
    ZoomableRelativeLayout rlZoomView;
    RelativeLayout rlRemoteImageLoader,rlSelfImageLoader,rlUpandDownArrow;
    TextView actionLable;
    boolean isFullscreen = true;
    ImageView ivVideoMute, ivAudioMute, ivCamSwith, ivSpeaker, ivEndCall, ivMinimizing,ivExpandView,ivUpArrow,ivDownArrow,ivCollapseView;
    ImageView remoteProfilePic,selfProfilePic,ivParticipant;
    TextView remoteName,selfName,tvScreenShareConnect,tvCallTime,internet_view,
    remoteShortName,screenShareUserName,selfShortName,tvConnectingText,tvToastMessage;
    ImageButton actionBack;
    boolean isAlreadyRegistered = false,isHost;
    boolean start = false;
    int click_count = 1;
    public static String callTexting="";

    int CALL_TYPE = 3;
    private long mLastClickTime = 0;
    private long mLastClickTimesss = 0;
    private int closeclick_count=0;
    Context context;
    View vView;
    int device_height;
    int device_width;
    int small_video_window_height;
    int xDelta;
    int yDelta;
    int switchCam = 1;
    public long mLastClickTimeTap = 0;

    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    int planType=0;

    Socket mSocket;

    WindowManager.LayoutParams layoutParams=null;
    MyStreamAdapter adapter ;
    FlexboxLayoutManager manager=null;
    public static boolean LANDSCAPE=false;
    public String  jointCodeUrl="";
    public static boolean  isJointlycodeVisible=false,isScreenShareVisible=false;
    WebView  jointCodeWebView;
    RecyclerScrollListener recyclerScrollListener = new RecyclerScrollListener() {
        @Override
        public void onScrollUp()
        {

        }

        @Override
        public void onScrollDown() {

        }
        @Override
        public void onScroll(RecyclerView recyclerView, int dx, int dy) {
            // Scrolling either participant list resets updateCount to 0.
            updateCount = 0;
        }
    };

    private void initViews(int localStreamHeight){
            actionBack=(ImageButton) vView.findViewById(R.id.action_back);
              actionLable=(TextView) vView.findViewById(R.id.actionLabel);

            internet_view = (TextView) vView.findViewById(R.id.internet_view);
            Drawable drawable = getResources().getDrawable(R.drawable.ic_no_internet);
            internet_view.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, drawable, null);
            frameview = (FrameLayout) vView.findViewById(R.id.frameview);
            twoUserView = (RelativeLayout) vView.findViewById(R.id.twoUserView);
            remoteUserSurface = (SurfaceViewRenderer) vView.findViewById(R.id.remoteUserSurface);
            selfUserSurface = (SurfaceViewRenderer) vView.findViewById(R.id.selfUserSurface);
            screenShareSurface = (SurfaceViewRenderer) vView.findViewById(R.id.screenShareSurface);
            rvListOfSurfaces = (RecyclerView) vView.findViewById(R.id.rvListOfSurfaces);
            ivCollapseView=(ImageView)vView.findViewById(R.id.ivCollapseView);
            ivCollapseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Only landscape reacts. If the minimize and action bar views are both hidden,
                    // the controls go INVISIBLE. Otherwise they go GONE, but only while the expand
                    // button is hidden.
                    if(AppSocket.screenOrientation== Configuration.ORIENTATION_LANDSCAPE){
                        if(ivMinimizing!=null&&ivMinimizing.getVisibility()!=View.VISIBLE){
                            if(actionBar!=null&&actionBar.getVisibility()!=View.VISIBLE){
                                startVisibleAnimation(View.INVISIBLE);
                            }else  if(ivExpandView!=null&&ivExpandView.getVisibility()!=View.VISIBLE){
                                startVisibleAnimation(View.GONE);
                            }
                        }else  if(ivExpandView!=null&&ivExpandView.getVisibility()!=View.VISIBLE){
                            startVisibleAnimation(View.GONE);
                        }
                    }
                }
            });

            jointCodeWebView=(WebView)vView.findViewById(R.id.jointCodeWebView);
            jointCodeWebView.getSettings().setJavaScriptEnabled(true);
            jointCodeWebView.getSettings().setAllowFileAccessFromFileURLs(false);
            jointCodeWebView.getSettings().setAllowUniversalAccessFromFileURLs(false);
            jointCodeWebView.getSettings().setAllowContentAccess(true);
            jointCodeWebView.getSettings().setUseWideViewPort(true);
            jointCodeWebView.setVerticalScrollBarEnabled(true);
            jointCodeWebView.setHorizontalScrollBarEnabled(true);
            jointCodeWebView.setWebViewClient(new AppWebViewClients());
            jointCodeWebView.getSettings().setBuiltInZoomControls(true);
            jointCodeWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
            jointCodeWebView.setFocusable(false);
            jointCodeWebView.setSelected(false);

            jointCodeWebView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    // Any event that arrives within 500 ms of the last handled one is consumed
                    // here (return true). So only the first event of each 500 ms window, usually
                    // ACTION_DOWN, reaches the page, and the MOVE and UP events of a quick gesture
                    // are swallowed. mLastClickTimeTap is shared with the marco listener, so a
                    // touch on either one starts the window for both.
                    if (SystemClock.elapsedRealtime() - mLastClickTimeTap < 500){
                        return true;
                    }
                    mLastClickTimeTap = SystemClock.elapsedRealtime();
                    if(AppSocket.screenOrientation== Configuration.ORIENTATION_LANDSCAPE){

                        if(ivMinimizing!=null&&ivMinimizing.getVisibility()!=View.VISIBLE){
                            if(actionBar!=null&&actionBar.getVisibility()!=View.VISIBLE){
                                startVisibleAnimation(View.INVISIBLE);
                            }else  if(ivExpandView!=null&&ivExpandView.getVisibility()!=View.VISIBLE){
                                startVisibleAnimation(View.GONE);
                            }
                        }else  if(ivExpandView!=null&&ivExpandView.getVisibility()!=View.VISIBLE){
                            startVisibleAnimation(View.GONE);
                        }
                    }
                    return false;
                }
            });

            // The URL is loaded only after AppWebViewClients is set above, so that links on the
            // first page already open in this view.
            if(isJointlycodeVisible)
                loadWebUrl(jointCodeUrl);

            llCallOptions = (RelativeLayout) vView.findViewById(R.id.llCallOptions);
            ivVideoMute = (ImageView) vView.findViewById(R.id.ivVideoMute);
            ivVideoMute.setOnClickListener(this);
            ivAudioMute = (ImageView) vView.findViewById(R.id.ivAudioMute);
            ivAudioMute.setOnClickListener(this);
            ivCamSwith = (ImageView) vView.findViewById(R.id.ivCamSwith);
            ivCamSwith.setOnClickListener(this);
            ivSpeaker = (ImageView) vView.findViewById(R.id.ivSpeaker);
            ivSpeaker.setOnClickListener(this);
            ivEndCall = (ImageView) vView.findViewById(R.id.ivEndCall);
            actionBar = (RelativeLayout) vView.findViewById(R.id.actionBar);
            actionBar.setBackgroundColor(ContextCompat.getColor(this, Theme.getColor(R.color.colorPrimaryDark, Theme.PRESENT_THEME, true)));
            marco = (LinearLayout) vView.findViewById(R.id.marco);
            rlSelfView = (RelativeLayout) vView.findViewById(R.id.rlSelfView);
            rlUpandDownArrow = (RelativeLayout) vView.findViewById(R.id.rlUpandDownArrow);

            ivUpArrow = (ImageView) vView.findViewById(R.id.ivUpArrow);
            rlUpArrow = (RelativeLayout) vView.findViewById(R.id.rlUpArrow);

            ivDownArrow = (ImageView) vView.findViewById(R.id.ivDownArrow);
            rlDownArrow = (RelativeLayout) vView.findViewById(R.id.rlDownArrow);

            ivMinimizing = (ImageView) vView.findViewById(R.id.ivMinimizing);
            ivExpandView =(ImageView)vView.findViewById(R.id.ivExpandView);

            tvScreenShareConnect =(TextView)vView.findViewById(R.id.tvScreenShareConnect);
            tvToastMessage = (TextView) vView.findViewById(R.id.tvToastMessage);
            ivMinimizing.setOnClickListener(this);
            ivExpandView.setOnClickListener(this);
            // LANDSCAPE is static and copies AppSocket.screenOrientation at the time initViews
            // runs, so it stays stale until initViews runs again.
            if (AppSocket.screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                LANDSCAPE = true;
            }else {
                LANDSCAPE = false;
            }

            // The expand button appears only in landscape while a screen share or the joint code
            // page is visible. The minimize button always starts hidden.
            if(AppSocket.screenOrientation== Configuration.ORIENTATION_LANDSCAPE){
                if(isScreenShareVisible||isJointlycodeVisible){
                    ivExpandView.setVisibility(View.VISIBLE);
                }else {
                    ivExpandView.setVisibility(View.GONE);
                }
                ivMinimizing.setVisibility(View.GONE);

            }else {
                ivExpandView.setVisibility(View.GONE);
                ivMinimizing.setVisibility(View.GONE);
            }

             rlRemoteImageLoader=(RelativeLayout)vView.findViewById(R.id.rlRemoteImageLoader);
             rlSelfImageLoader=(RelativeLayout)vView.findViewById(R.id.rlSelfImageLoader);
             remoteProfilePic=(ImageView) vView.findViewById(R.id.remoteProfilePic);
             selfProfilePic=(ImageView) vView.findViewById(R.id.selfProfilePic);
                                 remoteShortName=(TextView)vView.findViewById(R.id.remoteShortName);
             remoteName=(TextView)vView.findViewById(R.id.remoteName);
             selfShortName=(TextView)vView.findViewById(R.id.selfShortName);
             selfName=(TextView)vView.findViewById(R.id.selfName);
             screenShareUserName=(TextView)vView.findViewById(R.id.screenShareUserName);
            rvListOfSurfacesList = (RecyclerView) vView.findViewById(R.id.rvListOfSurfacesList);


             rlZoomView=(ZoomableRelativeLayout)vView.findViewById(R.id.rlZoomView);
            rvListOfSurfaces.addOnScrollListener(recyclerScrollListener);
            rvListOfSurfacesList.addOnScrollListener(recyclerScrollListener);
            rlWithoutScreenShare=(RelativeLayout)vView.findViewById(R.id.rlWithoutScreenShare);
            rlWithScreenShare=(RelativeLayout)vView.findViewById(R.id.rlWithScreenShare);
            ivParticipant=(ImageView)vView.findViewById(R.id.ivParticipant);
            tvCallTime =(TextView)vView.findViewById(R.id.tvCallTime);
            rlZoomView.setTouchlistenr(this);
            rlUpArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(rvListOfSurfaces!=null){
                        rvListOfSurfaces.scrollToPosition(0);

                    }
                }
            });
            rlDownArrow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(rvListOfSurfaces!=null){
                        // The last position is taken from partcipantList.size(), so the list and
                        // the adapter rows are expected to stay the same length.
                        rvListOfSurfaces.scrollToPosition(partcipantList.size()-1);
                    }
                }
            });

        getheight();
          tvConnectingText = (TextView)vView.findViewById(R.id.tvConnectingText);
          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
              // only for lollipop and newer versions
              actionBack.setImageResource(R.drawable.ic_arrow_new);
              ivMinimizing.setImageResource(R.drawable.ic_minimize_new_small);
              ivExpandView.setImageResource(R.drawable.ic_maximize_new_small);
              ivEndCall.setImageResource(R.drawable.ic_end_call);
              ivUpArrow.setImageResource(R.drawable.ic_uparrow_new);
              ivDownArrow.setImageResource(R.drawable.ic_downarrow_new);
              ivParticipant.setImageResource(R.drawable.ic_participants_new);

              if (localVideoTrack != null && localVideoTrack.enabled()) {
                  ivCamSwith.setImageResource(R.drawable.ic_camera_switch);
              }else{
                  ivCamSwith.setImageResource(R.drawable.ic_camera_switch_gray);
              }
          }else{
              // Before Lollipop, vector resources cannot be set by resource id, so each icon is
              // inflated through VectorDrawableCompat instead.
              Resources res = getResources();
              Drawable vectorDrawableoff = null,vectorDrawableon=null;
              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_maximize_new_small, null);
              vectorDrawableon=
                      VectorDrawableCompat.create(res, R.drawable.ic_minimize_new_small, null);

              ivExpandView.setImageDrawable(vectorDrawableoff);
              ivMinimizing.setImageDrawable(vectorDrawableon);

              res = getResources();
              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_arrow_new, null);
              actionBack.setImageDrawable(vectorDrawableoff);

              res = getResources();
              // On older devices the camera-switch icon follows the parity of switchCam: odd
              // values, including the starting 1, give the coloured icon. On newer devices it
              // follows whether localVideoTrack is enabled.
              vectorDrawableoff = VectorDrawableCompat.create(res, switchCam % 2 != 0 ? R.drawable.ic_camera_switch : R.drawable.ic_camera_switch_gray, null);
              ivCamSwith.setImageDrawable(vectorDrawableoff);

              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_end_call, null);
              ivEndCall.setImageDrawable(vectorDrawableoff);

              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_uparrow_new, null);
              ivUpArrow.setImageDrawable(vectorDrawableoff);

              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_downarrow_new, null);
              ivDownArrow.setImageDrawable(vectorDrawableoff);

              vectorDrawableoff =
                      VectorDrawableCompat.create(res, R.drawable.ic_participants_new, null);
              ivParticipant.setImageDrawable(vectorDrawableoff);

          }
        ivEndCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (SystemClock.elapsedRealtime() - mLastClickTime < 800) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                closeclick_count++;
                boolean ishostcheck = false;
                // The host flag comes from the logged-in user's own entry and stays false when
                // that user is not in the list.
                if(partcipantList!=null&&partcipantList.size()>0){
                    for(int i=0;i<partcipantList.size();i++){
                        if(partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)){
                            ishostcheck =partcipantList.get(i).getIsHost();
                            break;
                        }
                    }
                }
                // Only participants with call status 1 are counted as connected for the end-call
                // dialog.
                int connected=0;
                if(partcipantList!=null&&partcipantList.size()>0) {
                    for(int i=0;i<partcipantList.size();i++){
                        if(partcipantList.get(i).getCallStatus()==1){
                            connected++;
                        }
                    }
                }
                showTheEndCallDialog(ishostcheck,connected);
                // closeclick_count grows on every accepted tap (taps at least 800 ms apart) and
                // nothing in this class resets it. From the fourth such tap onward, System.exit(0)
                // ends the whole process right after the end-call dialog is requested.
                if(closeclick_count>3){
                    System.exit(0);
                }

            }
        });
        llCallOptions.setBackgroundColor(Color.BLACK);

        if (LANDSCAPE) {
            ViewGroup.LayoutParams layoutParams = null;
            layoutParams = rvListOfSurfacesList.getLayoutParams();
            // In landscape, the participant strip becomes a vertical column a quarter of the
            // device width wide. For example, a width of 2400 gives 600 px.
            int width = (int) (AppSocket.deviceWidth * .25);
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = width ;
            rvListOfSurfacesList.setLayoutParams(layoutParams);
            rvListOfSurfacesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        } else {
             rvListOfSurfacesList.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
         }
        // With exactly two participants, the first entry that is not the logged-in user names the
        // remote view and gets the host icon if it is host, then the loop stops. A self entry seen
        // first is labelled and hidden only when it is host. With three or more participants,
        // neither name view is set here.
        if(partcipantList!=null&&partcipantList.size()==2){
            for (int i = 0; i < partcipantList.size(); i++) {
                if (!partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                    if(partcipantList.get(i).getIsHost()){
                        Drawable img = context.getResources().getDrawable(R.drawable.ic_host_icon);
                        remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null,img, null);
                    }else{
                        remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
                    }
                    remoteName.setText(partcipantList.get(i).getName());
                    break;
                } else {
                    if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        if(partcipantList.get(i).getIsHost()){
                            if(partcipantList.get(i).getIsHost()){
                                Drawable img = context.getResources().getDrawable(R.drawable.ic_host_icon);
                                selfName.setCompoundDrawablesWithIntrinsicBounds(null, null,img, null);
                            }else{
                                selfName.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
                            }
                            selfName.setText(getString(R.string.Myself));
                            selfName.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }else {
            // With fewer than two participants, only the logged-in user is present, so the remote
            // slot is labelled Myself and then hidden.
            if(partcipantList.size()<2){
                boolean ishostcheck=false;
                for (int i = 0; i < partcipantList.size(); i++) {
                    if (partcipantList.get(i).getUserId().equals(AppSocket.loginUserID)) {
                        ishostcheck=partcipantList.get(i).getIsHost();
                    }
                }
                if(ishostcheck){
                    Drawable img = context.getResources().getDrawable(R.drawable.ic_host_icon);
                    remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null,img, null);
                }else{
                    remoteName.setCompoundDrawablesWithIntrinsicBounds(null, null,null, null);
                }
                remoteName.setText(getString(R.string.Myself));
                remoteName.setVisibility(View.GONE);
            }
        }

        ivParticipant.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The call view is minimized before the participant list opens, so the list is not
                // drawn under the call overlay.
                minimize();
                Navigation.getInstance().openCallParticipantList(context,partcipantList,AppSocket.loginUserID,isHost);
            }
        });
            actionBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // This has its own 800 ms debounce timestamp, separate from the end-call
                    // button, and it minimizes only while isFullscreen is true.
                    if (SystemClock.elapsedRealtime() - mLastClickTimesss < 800){
                        return;
                    }
                    mLastClickTimesss = SystemClock.elapsedRealtime();
                    click_count++;
                    if (isFullscreen) {
                        minimize();

                    }

                }
        });


        manager = new FlexboxLayoutManager(this,1);
        manager.setJustifyContent(2);
        rvListOfSurfaces.setLayoutManager(manager);
        adapter = new MyStreamAdapter();
        adapter.setheights(true);
        rvListOfSurfaces.setAdapter(adapter);
        rlSelfView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Dragging the self view works only in portrait. In landscape the listener returns
                // false and the touch is left to other handlers.
                if(AppSocket.screenOrientation==Configuration.ORIENTATION_PORTRAIT) {
                    final int X = (int) event.getRawX();
                    final int Y = (int) event.getRawY();
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {

                        case MotionEvent.ACTION_DOWN:
                            RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) view
                                    .getLayoutParams();
                            // X and Y are raw screen coordinates. xDelta and yDelta keep the
                            // finger's offset from the view's top-left margin, so the window moves
                            // with the finger instead of jumping its corner under it.
                            xDelta = X - lParams.leftMargin;
                            yDelta = Y - lParams.topMargin;
                            view.setLayoutParams(lParams);
                            view.invalidate();
                            break;
                        case MotionEvent.ACTION_UP:
                            RelativeLayout.LayoutParams newlp = (RelativeLayout.LayoutParams) view
                                    .getLayoutParams();
                            // After a drag, the anchor rules are removed so that the margins set
                            // during ACTION_MOVE alone place the window. While those rules stay,
                            // RelativeLayout keeps pinning the view to the parent's right or
                            // bottom.
                            newlp.removeRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            newlp.removeRule(RelativeLayout.ABOVE);
                            newlp.removeRule(RelativeLayout.ALIGN_PARENT_END);
                            newlp.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            newlp.removeRule(RelativeLayout.LEFT_OF);
                            view.setLayoutParams(newlp);
                            view.invalidate();
                            break;
                        case MotionEvent.ACTION_MOVE:
                            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) view
                                    .getLayoutParams();

                            if (llCallOptions.getVisibility() == View.INVISIBLE || actionBar.getVisibility() == View.INVISIBLE) {
                                // Each axis is checked on its own, and a move outside the range is
                                // dropped, not clamped, so the window stops at the last valid
                                // spot. For example, with device_width 1080 and
                                // small_video_window_height 300, leftMargin only takes values from
                                // 1 to 779.
                                if (X - xDelta > 0 && X - xDelta < device_width - small_video_window_height)
                                    layoutParams.leftMargin = X - xDelta;
                                // With both bars hidden, the vertical limit leaves room for the
                                // window plus a quarter of its height. For example, 1920 - 300 -
                                // 300/4 = 1545.
                                if (Y - yDelta > 0 && Y - yDelta < device_height - small_video_window_height - small_video_window_height / 4)
                                    layoutParams.topMargin = Y - yDelta;
                            } else {
                                // With the bars shown, twice the action bar height is kept free at
                                // the bottom. If the action bar reports 0 height, for example
                                // before layout, twice the call options height is used instead.
                                int toolbarheight = actionBar.getHeight() * 2;
                                if (toolbarheight == 0) {
                                    toolbarheight = llCallOptions.getHeight() * 2;
                                }
                                if (X - xDelta > 0 && X - xDelta < device_width - small_video_window_height)
                                    layoutParams.leftMargin = X - xDelta;
                                if (Y - yDelta > 0 && Y - yDelta < device_height - toolbarheight) {
                                    layoutParams.topMargin = Y - yDelta;
                                }
                            }
                            view.setLayoutParams(layoutParams);
                            view.invalidate();
                            break;
                    }
                    marco.invalidate();
                    return true;
                }
                return false;
            }
        });

        // The listener is attached only if sharing is visible at build time. The flags are static
        // and can change later, so they are checked again on each touch.
        if(AppSocket.screenOrientation==Configuration.ORIENTATION_LANDSCAPE){
            if (isScreenShareVisible||isJointlycodeVisible) {
                    marco.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            // Unlike the WebView listener, events inside the 500 ms window return
                            // false, so they still pass through to the views below.
                            if (SystemClock.elapsedRealtime() - mLastClickTimeTap < 500){
                                return false;
                            }
                            mLastClickTimeTap = SystemClock.elapsedRealtime();
                            if(isScreenShareVisible||isJointlycodeVisible){
                                if(AppSocket.screenOrientation== Configuration.ORIENTATION_LANDSCAPE){
                                    if(ivMinimizing!=null&&ivMinimizing.getVisibility()!=View.VISIBLE){
                                        if(actionBar!=null&&actionBar.getVisibility()!=View.VISIBLE){
                                            startVisibleAnimation(View.GONE);
                                        }
                                    }
                                }
                            }
                            return  false;
                        }
                    });
            }

            }

        // Plan type 1 hides the participant list button.
        if(planType==1){
            ivParticipant.setVisibility(View.GONE);
        }else{
            ivParticipant.setVisibility(View.VISIBLE);
        }
        setTheSurfaceViewVisibleOrGone();
        initVideo();
        updateTheBottomViews();
        // initViews can run again on the same service instance. The start, the socket signalling
        // and the choice of call label happen only the first time. A CALL_TYPE outside 1 to 3
        // leaves the static callTexting as it was.
        if(!isAlreadyRegistered)
        {
            isAlreadyRegistered=true;
            start();

            socketSignalCalling();

            // CALL_TYPE starts at 3, so an unchanged value gives "Audio call".
            switch (CALL_TYPE)
            {

                case 1:
                    callTexting="Screensharing";
                    break;
                case 2:
                    callTexting="Video call";
                    break;
                case 3:
                    callTexting="Audio call";
                    break;

            }
        }
        actionLable.setText(callTexting);
        // The timer gets 0 when the socket is connected and 1 otherwise.
        if(mSocket!=null&&mSocket.connected()){
            setTheConntedTimer(0);
        }else{
            setTheConntedTimer(1);
        }
    }

    public class AppWebViewClients extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from handling the link itself, so this explicit
            // loadUrl is what keeps every link inside jointCodeWebView rather than handing it to
            // another app.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onPageFinished(WebView view, final String url) {
            super.onPageFinished(view,url);
        }
    }

}
