package com.torviro.troopim.NewCall;

import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.listner.PeerconnectionListeners;
import com.torviro.troopim.listner.TouchLisiners;
import com.torviro.troopim.service.DummyActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.EglBase;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceViewRenderer;

public class NewCallService extends Service implements PeerconnectionListeners,  TouchLisiners, View.OnClickListener {

    WindowManager windowManager = null;
    public static boolean LANDSCAPE = false;
    boolean isFullscreen = true;
    View vFlotingView;
    Context context;
    /**
     * Static, so it is shared by every instance of the service. This is the full list that
     * usersList is filtered from.
     */
    public static ArrayList<Contact> partcipantList = new ArrayList<>();
    MyStreamAdapter adapter;

    HashMap<String, SurfaceViewRenderer> videoRender = new HashMap<>();
    HashMap<String, SurfaceViewRenderer> adapterVideoRender = new HashMap<>();

    JSONObject streamingObject = new JSONObject();

    Dialog callendDialog = null;
    /**
     * The filtered subset the adapter displays, refilled only on the main thread.
     */
    List<Contact> usersList = new ArrayList<>();
    int updateCount = 0;
    JSONObject initObject = new JSONObject();

    SurfaceViewRenderer selfUserSurface;
    SurfaceViewRenderer remoteUserSurface;
    SurfaceViewRenderer screenShareSurface;
    /**
     * Maps user id to the adapter position whose surface received that user's video.
     */
    JSONObject streamAddedObject = new JSONObject();

    public EglBase rootEglBase;
    TextView tvConnectingText;
    private class MyViewHolder extends RecyclerView.ViewHolder {
        private SurfaceViewRenderer  surfaceView;
        TextView tvConnectingText,participantName,participantShortName;
        RelativeLayout rlImageLoader;
        ImageView particpantProfilePic,ivUserPin;

        /**
         * The first holder creates the shared EglBase if none exists. The maps are recreated here
         * if they were nulled.
         */
        public MyViewHolder(View view,int viewType) {
            super(view);

            if(adapterVideoRender == null) {
                adapterVideoRender = new HashMap<>();
            }

            if(initObject == null) {
                initObject = new JSONObject();
            }

            surfaceView=(SurfaceViewRenderer)view.findViewById(R.id.surfaceView);
            if(rootEglBase == null) {
                rootEglBase = EglBase.create();
            }
            rlImageLoader=(RelativeLayout) view.findViewById(R.id.rlImageLoader);
            participantShortName=(TextView) view.findViewById(R.id.participantShortName);
            participantName=(TextView) view.findViewById(R.id.participantName);
            particpantProfilePic=(ImageView)view.findViewById(R.id.particpantProfilePic);
            tvConnectingText=(TextView)view.findViewById(R.id.tvConnectingText);
            ivUserPin=(ImageView)view.findViewById(R.id.ivUserPin);


        }

        /**
         * Reads from the static partcipantList, not usersList. Returns null when the list is empty
         * or the entry is null, but an out-of-range position still throws.
         */
        public String getItem(int position) {
                if(partcipantList!=null && partcipantList.size()>0&&partcipantList.get(position)!=null){
                    return partcipantList.get(position).getUserId();
                }

            return null;
        }

    }
    /**
     * Rebuilds usersList from partcipantList and refreshes the adapter. The work is posted to the
     * main looper because RecyclerView adapter notifications must run on the UI thread. Callers
     * may be on any thread.
     */
    public void updateTheAdapter() {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                if(usersList!=null) {
                    usersList.clear();
                }
                // This notification goes out while the list is empty. The second one follows the
                // refill within the same main-thread run.
                adapter.notifyDataSetChanged();
                for (int i = 0; i < partcipantList.size(); i++) {
                    // A participant is shown only with call status 1 and at least one added track.
                    // For example, status 1 with audio only is kept, and status 1 with neither
                    // track is dropped.
                    if(partcipantList.get(i).getCallStatus()==1&&(partcipantList.get(i).getVideoAdded()||partcipantList.get(i).getAudioAdded())) {
                        usersList.add(partcipantList.get(i));
                    }
                }
                updateCount = 0;
                adapter.notifyDataSetChanged();
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Marks the contact's video as unmuted, matched by user id, in both lists. Only the first
     * match in each list changes, and only the matching usersList row is refreshed.
     */
    private void updateTheListItem(Contact contact,int position){
        if(partcipantList!=null && partcipantList.size()>0){
            for (int i = 0; i < partcipantList.size(); i++) {
                if(partcipantList.get(i).getUserId().equals(contact.getUserId())){
                    partcipantList.get(i).setVideoisMuted(false);
                    break;
                }
            }
        }
        if(usersList!=null && usersList.size()>0){
            for (int i = 0; i < usersList.size(); i++) {
                if(usersList.get(i).getUserId().equals(contact.getUserId())){
                    usersList.get(i).setVideoisMuted(false);
                    // Copied because the runnable needs an effectively final index. It is fixed
                    // when posted, not when run.
                    int finalI = i;
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                        if(adapter!=null) {
                            adapter.notifyItemChanged(finalI,usersList.get(finalI));
                        }
                        }
                    };
                    mainHandler.post(myRunnable);
                    break;
                }
            }
        }
    }

    /**
     * Attaches the first video track to the holder's surface on the main thread. It then records
     * the position under the user id and keeps the surface so minimize can detach and release it.
     * If the stream has no video track, addSink throws first and neither map is updated.
     */
    private void updateTheStream(MediaStream stream, MyViewHolder myViewHolder, Contact usersObject, int postion){
        Handler mainHandler = new Handler(Looper.getMainLooper());
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    stream.videoTracks.get(0).addSink(myViewHolder.surfaceView);
                    try {
                        streamAddedObject.put(usersObject.getUserId(),postion);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(adapterVideoRender==null) {
                        adapterVideoRender = new HashMap<>();
                    }
                    adapterVideoRender.put(usersObject.getUserId(),myViewHolder.surfaceView);
                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Returns null for an empty list, and also for an out-of-range position because the exception
     * is caught.
     */
    public Contact getContactItem(int position){
        try {
            if (usersList != null && usersList.size() > 0) {
                return usersList.get(position);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return null;
    }










    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void doubleTap() {

    }

    @Override
    public void addStream(MediaStream stream, String uid) {

    }



    @Override
    public void connectionChanges(String connectionUID, String connectionState, String peerId) {

    }

    @Override
    public void onRegotiationNeeded(String connectionUID, String peerId) {

    }

    @Override
    public void iceCondidates(String connectionUID, String sdpMid, int sdpMLineIndex, String sdp) {

    }

    /**
     * Teardown order matters here. Dialog and handlers come first, then surfaces are released, and
     * adapter surfaces are detached from their streams before release. The old floating view is
     * removed before its reference is replaced. All errors, including OutOfMemoryError, are caught
     * so the service keeps running.
     */
    private void minimize() {
        try {

            try {
                if (callendDialog != null && callendDialog.isShowing()) {
                    callendDialog.dismiss();
                }
                if (HandlerHolder.mainActivityUiHandler != null) {
                    HandlerHolder.mainActivityUiHandler.obtainMessage(441).sendToTarget();
                }
                if(HandlerHolder.dummyViewerActivity!=null){
                    HandlerHolder.dummyViewerActivity.sendEmptyMessage(1);
                }

                if (selfUserSurface != null) {
                    selfUserSurface.release();
                    selfUserSurface = null;
                }

                if (remoteUserSurface != null) {
                    remoteUserSurface.release();
                    remoteUserSurface = null;
                }

                if (screenShareSurface != null) {
                    screenShareSurface.release();
                    screenShareSurface = null;
                }

                // These renderers are released but stay in the map.
                if (videoRender != null && videoRender.size() > 0) {
                    for (Map.Entry<String, SurfaceViewRenderer> map:videoRender.entrySet()){
                        if(videoRender.get(map.getKey())!=null) {
                            videoRender.get(map.getKey()).release();
                        }
                    }
                }

                if (adapterVideoRender != null && adapterVideoRender.size() > 0) {
                    for (Map.Entry<String, SurfaceViewRenderer> map:adapterVideoRender.entrySet()){
                        // Only surfaces whose user id also has an entry in streamingObject get
                        // detached, and that user's stream is read from key "1". The sink is
                        // removed before release so the track stops pushing frames into a released
                        // renderer.
                        if(adapterVideoRender.get(map.getKey())!=null&&streamingObject.has(String.valueOf(map.getKey()))){
                            MediaStream stream = (MediaStream) streamingObject.optJSONObject(String.valueOf(map.getKey())).opt("1");
                            if(adapterVideoRender!=null && adapterVideoRender.size()>0) {
                                if (adapterVideoRender.get(map.getKey()) != null) {
                                    stream.videoTracks.get(0).removeSink(adapterVideoRender.get(map.getKey()));
                                    adapterVideoRender.get(map.getKey()).release();
                                }
                            }
                        }
                    }
                }

                if (initObject == null) {
                    initObject = new JSONObject();
                } else {
                    initObject = new JSONObject();
                }
                if (vFlotingView != null) {
                    try {
                        // Removal is guarded by isAttachedToWindow, so a view that was never added
                        // is not passed to removeView. The catch retries once if it is still
                        // attached.
                        if (windowManager != null && vFlotingView.isAttachedToWindow()) {
                            windowManager.removeView(vFlotingView);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (vFlotingView != null && vFlotingView.isAttachedToWindow()) {
                            windowManager.removeView(vFlotingView);
                        }

                    }
                }
                updateCount = 0;


                // After this, vFlotingView refers only to the newly inflated view.
                vFlotingView = inflateView(2);
            }catch(OutOfMemoryError e){
                e.printStackTrace();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Opens DummyActivity only when it is not already running, then swaps the floating view. The
     * static LANDSCAPE flag picks variant 3 over variant 1.
     */
    public void maximize() {
        try{
        if (!Helper.getInstance().isActivityRunning(DummyActivity.class,this)) {
            Navigation.getInstance().openDummyActivity(context);
        }

        if (vFlotingView != null) {
            try {
                if (windowManager != null && vFlotingView.isAttachedToWindow()) {
                    windowManager.removeView(vFlotingView);
                }
            } catch (Exception e) {
                e.printStackTrace();
                if (vFlotingView != null && vFlotingView.isAttachedToWindow()) {
                    windowManager.removeView(vFlotingView);
                }

            }
        }
        isFullscreen = true;
        if (LANDSCAPE) {
            vFlotingView = inflateView(3);
        } else {
            vFlotingView = inflateView(1);
        }
        }catch (OutOfMemoryError e){
            e.printStackTrace();
        }catch (Exception e){
            e.printStackTrace();
        }

    }
}
