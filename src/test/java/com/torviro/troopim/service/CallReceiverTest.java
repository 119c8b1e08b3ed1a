/*
 * Sets up a front camera, overlay permission and media tones that outlast the test, logs Alice in,
 * and has Bob's own socket ring her with video_call_user. The incoming-call overlay is found among
 * the window manager's views and accepted, which starts VideoCallingService; the test waits until
 * its local audio track is enabled. Phone-state broadcasts then drive the call: RINGING must
 * disable the track, and OFFHOOK must make the server tell Bob stop_video_call, carrying
 * share_user_id 2.
 */
package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;

import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

/**
 * Alice is in a video call with Bob when her phone rings: her microphone goes off; when she
 * answers the phone call, her video call ends, which Bob hears.
 */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private Socket bob;

    @After
    public void stop() throws Exception {
        bob.close();
        driver.stop();
    }

    private void phone(String state) {
        // The broadcast is delivered on the main looper; idling runs the receivers before the next
        // check.
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private View shown(int id) {
        // Views added by services belong to no activity, so every window the shadow window manager
        // holds is searched; the first match is returned, or null if none has the id.
        for (View window : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            if (window.findViewById(id) != null) return window.findViewById(id);
        }
        return null;
    }

    @Test
    public void phoneCallsReachTheVideoCall() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0)); // tones outlast the test: no looping restarts
        ShadowSettings.setCanDrawOverlays(true);
        // A front-facing camera at id 0 for the video call to open.
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        driver = new AppDriver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the app's socket setup skips a repeat within 3 s of boot
        AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        // The video call permissions are granted before the call arrives.
        shadowOf(app).grantPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST);
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> stopped = CallsTest.hears(bob, "stop_video_call");
        bob.emit("video_call_user", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        // The preview service must have been started for the call.
        AppDriver.startedService(VideoCallPreviewService.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the button's debounce
        // The accept button lives in the overlay window, not in the preview activity.
        shown(R.id.acceptCall).performClick();
        VideoCallingService call = AppDriver.startedService(VideoCallingService.class).get();
        // Polls until the service has made its local audio track and enabled it.
        assertTrue(CallsTest.until(() -> call.localAudioTrack != null && call.localAudioTrack.enabled()));

        phone(TelephonyManager.EXTRA_STATE_RINGING);
        assertFalse(call.localAudioTrack.enabled());
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK); // answered: the video call ends
        // Waits up to 10 s for Bob to be told the call stopped.
        assertEquals("2", stopped.poll(10, TimeUnit.SECONDS).getString("share_user_id"));
    }
}
