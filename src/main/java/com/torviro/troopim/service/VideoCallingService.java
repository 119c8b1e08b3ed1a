package com.torviro.troopim.service;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;

import org.webrtc.CameraVideoCapturer;
import org.webrtc.MediaStream;
import org.webrtc.SurfaceTextureHelper;

/**
 * Service of a one-to-one video call: the audio call with the camera's track sent beside the
 * microphone's and the other user's video shown, signalled through the server's video events
 * (video_signal, video_call_permission, stop_video_call). While it runs the app sees it as the
 * video call (Helper.isInCall, HandlerHolder.videoCallViewer). The other call services stop it
 * when they take over.
 */
public class VideoCallingService extends AudioCallingService {
    private SurfaceTextureHelper surfaceTextureHelper;
    {
        kind = "video";
        callLayout = R.layout.video_call_layout;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int started = super.onStartCommand(intent, flags, startId);
        // without the call's extras the audio call has already torn itself down
        if (intent != null && intent.getExtras() != null) {
            Helper.isInCall = true;
            Helper.videoCallUserId = shareUserId;
            HandlerHolder.videoCallViewer = uiHandler;
        }
        return started;
    }

    /**
     * Binds the video views of each full-screen inflate; the tracks are shown again in the new
     * views.
     */
    @Override
    void initVideos() {
        super.initVideos();
        if (localVideoView != null && localVideoTrack != null) {
            localVideoTrack.removeSink(localVideoView);
            localVideoView.release();
        }
        if (remoteVideoView != null && remoteVideoTrack != null) {
            remoteVideoTrack.removeSink(remoteVideoView);
            remoteVideoView.release();
        }
        localVideoView = myView.findViewById(R.id.local_gl_surface_view);
        remoteVideoView = myView.findViewById(R.id.remote_gl_surface_view);
        image_cam_switch = myView.findViewById(R.id.image_cam_switch);
        localVideoView.init(rootEglBase.getEglBaseContext(), null);
        localVideoView.setMirror(is_mirror);
        localVideoView.setZOrderMediaOverlay(true);
        remoteVideoView.init(rootEglBase.getEglBaseContext(), null);
        remoteVideoView.setEnableHardwareScaler(true);
        localVideoView.setOnTouchListener(this);
        remoteVideoView.setOnClickListener(this);
        image_cam_switch.setOnClickListener(this);
        if (localVideoTrack != null) {
            localVideoTrack.addSink(localVideoView);
        }
        if (remoteVideoTrack != null) {
            remoteVideoTrack.addSink(remoteVideoView);
        }
    }

    /**
     * Adds the front camera's track to the local stream before the peer connection takes it.
     */
    @Override
    public void start() {
        super.start();
        try {
            videoCapturer = createVideoCapturer();
            surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", rootEglBase.getEglBaseContext());
            videoSource = peerConnectionFactory.createVideoSource(videoCapturer.isScreencast());
            videoCapturer.initialize(surfaceTextureHelper, getApplicationContext(), videoSource.getCapturerObserver());
            videoCapturer.startCapture(HD_VIDEO_WIDTH, HD_VIDEO_HEIGHT, videoFps);
            localVideoTrack = peerConnectionFactory.createVideoTrack(VIDEO_TRACK_ID, videoSource);
            localVideoTrack.setEnabled(true);
            localMediaStream.addTrack(localVideoTrack);
            localVideoTrack.addSink(localVideoView);
        } catch (Exception exe) {
            exe.printStackTrace();
        }
    }

    @Override
    void gotRemoteStream(MediaStream stream) {
        super.gotRemoteStream(stream);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (stream.videoTracks.size() > 0) {
                    remoteVideoTrack = stream.videoTracks.get(0);
                    remoteVideoTrack.setEnabled(true);
                    if (remoteVideoView != null) {
                        remoteVideoTrack.addSink(remoteVideoView);
                    }
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.image_cam_switch:
                if (videoCapturer != null) {
                    ((CameraVideoCapturer) videoCapturer).switchCamera(this);
                }
                break;
            default:
                super.onClick(v);
        }
    }

    /**
     * The front camera's picture is shown mirrored, the back camera's as it is.
     */
    @Override
    public void onCameraSwitchDone(boolean isFrontCamera) {
        is_mirror = isFrontCamera;
        if (localVideoView != null) {
            localVideoView.setMirror(isFrontCamera);
        }
    }

    @Override
    void stopAllinServices() {
        try {
            if (videoCapturer != null) {
                videoCapturer.stopCapture();
                videoCapturer.dispose();
                videoCapturer = null;
            }
            if (surfaceTextureHelper != null) {
                surfaceTextureHelper.dispose();
                surfaceTextureHelper = null;
            }
        } catch (Exception exe) {
            exe.printStackTrace();
        }
        super.stopAllinServices();
        Helper.isInCall = false;
        Helper.videoCallUserId = "";
        HandlerHolder.videoCallViewer = null;
    }
}
