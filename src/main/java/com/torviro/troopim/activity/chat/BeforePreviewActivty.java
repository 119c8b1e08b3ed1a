/*
 * Turns launch-intent extras into preview flags in Helper and a caller JSON object, hands that to
 * the Navigation service starter chosen by video_screen, then finishes. While it lives, uiHandler
 * is registered as HandlerHolder.previewpage so other code can close it with message 1, and
 * onDestroy clears that reference. The window flags let it appear over the lock screen and wake
 * the display.
 */
package com.torviro.troopim.activity.chat;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

/*
*	BeforePreviewActivity is starting point for various call activites.
* 	Depending on type of call, the call data is passed on to the matching preview service.
*/
public class BeforePreviewActivty extends AppBaseCompactActivity {
    /**
     * Filled from the launch intent in getBundlData; call_id, initiator_id, participantList,
     * isGroup and joinCall are only read when video_screen is 5 and otherwise keep their defaults.
     */
    String called_user_id,caller_user_name,caller_user_pic,participantList,call_id,initiator_id,logged_user_name;
    SharedPreferences sharedPreferences;
    ConversationTable conversationTable;
    boolean meCalling;
    boolean isGroup =false,conf=false;
    int video_screen=0, callType=0;
    String caller_id="";

    /**
     * Created with the activity on the UI thread, so it runs there; message 1 finishes this screen
     * and other codes are ignored.
     */
    Handler uiHandler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    finish();
                    break;
            }
        }
    };


    String callerObjcet="";
    int joinCall=0;

    /*
    * 	video_screen=1 for video call, video_screen=2 for screen share, video_screen=3 for audio call,
    * 	video_screen=4 for conference call and video_screen=5 for call preview.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        HandlerHolder.previewpage=uiHandler;
        // Shows this screen over the keyguard, turns the display on and keeps it on while the call
        // is handed off.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        Helper.getInstance().stopMusicPlayer(getApplicationContext());
        sharedPreferences = getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        logged_user_name = sharedPreferences.getString("user_f_name", "");
        conversationTable = ConversationTable.getInstance(this);
        if (getIntent().getExtras() != null || savedInstanceState != null) {

            getBundlData();
        }

    }

    @Override
    protected void onDestroy() {
        if(HandlerHolder.previewpage!=null)HandlerHolder.previewpage=null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(HandlerHolder.callerView!=null && Helper.isScreenShareConversationVisible){ //Screen share conversation is visible: let the caller view handle back.
            HandlerHolder.callerView.obtainMessage(16).sendToTarget();
            return;
        }

        if(HandlerHolder.dummyViewerActivity!=null){
            HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
        }

        // Each full-screen branch tells its call screen with 101 and finishes; only the last
        // branch also runs the default back handling, which goes through the base class's
        // applicationHandler message.
        if (Helper.isConf && Helper.isFullScreen && !Helper.isInVideoPreview && !Helper.isInScreenPreview && !Helper.isInAudioPreview
                && HandlerHolder.videoConferenceHandler != null &&
                Helper.getInstance().isMyServiceRunning(CattleCallService.class, this)) {
            HandlerHolder.videoConferenceHandler.obtainMessage(101).sendToTarget();
            finish();
        } else if (Helper.iscallPreview && Helper.isFullScreen && HandlerHolder.callPreview != null) {
            HandlerHolder.callPreview.obtainMessage(101).sendToTarget();
            finish();
        } else if (Helper.isInCall && Helper.isFullScreen && HandlerHolder.callerView != null) {
            HandlerHolder.callerView.obtainMessage(101).sendToTarget();
            finish();
        } else {
            finish();
            super.onBackPressed();
        }
    }

    //getting extras form the launched intent and taking corresponding actions.
    private void getBundlData(){
        try {
            if (getIntent().getExtras() != null ) {
                callType = getIntent().getIntExtra("call_type", 0);
                meCalling=getIntent().getBooleanExtra("isAmCalling", false);
                video_screen=getIntent().getExtras().getInt("video_screen");
                if(getIntent().getStringExtra("caller_id")!=null)caller_id=getIntent().getStringExtra("caller_id");
                called_user_id=getIntent().getStringExtra("share_user_id");
                // Call-preview fields are read only for video_screen 5.
                if(video_screen==5) {
                    call_id=getIntent().getStringExtra("call_id");
                    initiator_id=getIntent().getStringExtra("initiator_id");
                    participantList=getIntent().getStringExtra("participants");
                    isGroup =getIntent().getBooleanExtra("is_group", false);
                    joinCall =getIntent().getIntExtra("join_call", 0);
                }
                meCalling=getIntent().getBooleanExtra("isAmCalling", false);
                this.conf=getIntent().getBooleanExtra("conf", false);
                // For conferences the caller is passed through as caller_object; otherwise name
                // and picture come from the profile of initiator_id, which is null unless
                // video_screen is 5.
                if(conf){
                    callerObjcet=getIntent().getStringExtra("caller_object");

                }
                else{

                    Contact userObject= conversationTable.getProfile(initiator_id);
                    if(userObject!=null){
                        caller_user_name = userObject.getName();
                        caller_user_pic=userObject.getUserPic();
                    }
                }
                // The matching preview flag is set before the service starts, so onBackPressed and
                // takeCallEvent in the base class see it; 4 reuses the video preview flag with the
                // conference id.
                if (video_screen==1) {
                    Helper.isInVideoPreview=true;;
                    Helper.videoCallUserId=called_user_id;
                }else if (video_screen==3){
                    Helper.isInAudioPreview =true;
                    Helper.audioCallUserId=called_user_id;
                }else if (video_screen==2){
                    Helper.isInScreenPreview=true;
                    Helper.screenshareUserId=called_user_id;
                }else if (video_screen==4){
                    Helper.isInVideoPreview=true;
                    Helper.confshareUserId=called_user_id;
                }
                else if (video_screen==5){
                    Helper.iscallPreview=true;
                    Helper.callUserID=initiator_id;
                }

                moveTocall();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //moves to respective call.
    private void moveTocall(){
        try
        {
            JSONObject callerInfo = new JSONObject();
            callerInfo.put("user_id",AppSocket.loginUserID);
            callerInfo.put("caller_id",caller_id);
            // share_user_id is set for kinds 1 to 4 and the call and group fields for 5;
            // workspace_userid repeats the logged-in id.
            if(video_screen!=5) {
                callerInfo.put("share_user_id", called_user_id);
            }else{
                callerInfo.put("call_id",call_id);
                callerInfo.put("participants",participantList);
                callerInfo.put("initiator_id",initiator_id);
                callerInfo.put("is_group", isGroup);
                callerInfo.put("join_call", joinCall);
            }
            callerInfo.put("conf", conf);
            callerInfo.put("call_type", callType);
            callerInfo.put("workspace_userid", AppSocket.loginUserID);
            if(conf) callerInfo.put("caller_object", callerObjcet);
            // A video_screen outside 1 to 5 starts nothing, and the screen still finishes below.
            if (video_screen == 1  || video_screen == 4){

                Navigation.getInstance().videoCallingPageservice(this, callerInfo, meCalling);

            } else if (video_screen == 2 ){
                Navigation.getInstance().screenSharingPreviewservice(this, callerInfo, false);
            } else if (video_screen == 3) {
                Navigation.getInstance().audioCallingPreviewservice(this, callerInfo, false);
            }
            else if(video_screen == 5){
                Navigation.getInstance().callingPreivewservice(this, callerInfo, meCalling);
            }
            // With the extras emptied, a later getBundlData on this intent reads video_screen 0
            // and starts nothing.
            getIntent().replaceExtras(new Bundle());
            // This screen only hands off and finishes once the service is started; if Navigation
            // throws, the catch logs it and the screen stays open.
            finish();

        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
