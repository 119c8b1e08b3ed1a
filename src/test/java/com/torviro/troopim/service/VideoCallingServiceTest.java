/*
 * Plays one video call from Bob's ring to Alice's hang-up against the stub server, with Bob as a
 * plain socket and two shadow cameras, front as id 0 and back as id 1. Bob's listeners are
 * registered before he rings, so none of Alice's replies can be missed. The call then runs in
 * order: the ring opens the preview screen and its service, Alice's accept starts
 * VideoCallingService and sends permission 1, Bob's offer and candidate are answered with an SDP
 * that carries video, and the call screen shows it is on call once the remote track arrives. The
 * camera switch, mute and hang-up are checked last, each against the running service's fields.
 */
package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
import android.os.Looper;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

/**
 * Bob video-calls Alice, logged in on home: his call rings on her preview through
 * the server, her answer starts her video call, which answers his offer with her camera and
 * connects. Her call screen switches the camera and mutes her microphone; her
 * hang-up reaches Bob.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoCallingServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private Socket bob;

    @After
    public void stop() throws Exception {
        if (bob != null) bob.close();
        driver.stop();
    }

    /** Bob's video_signal to Alice, as his app sends it (no end-to-end encryption set). */
    private void bobSignals(JSONObject message) throws Exception {
        // The signal is addressed to user "1", Alice, with the message as a string inside data,
        // which is why her replies are parsed from a string as well.
        bob.emit("video_signal", new JSONObject().put("share_user_id", "1").put("data", message.toString()));
    }

    @Test
    public void answeredVideoCallConnectsAndHangsUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
        ShadowSettings.setCanDrawOverlays(true);
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            // Two cameras, front first, give the switch below a different camera to open.
            ShadowCamera.addCameraInfo(id, camera);
        }
        driver = new AppDriver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the app's socket setup skips a repeat within 3 s of boot
        AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        shadowOf(app).grantPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST);
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> permissions = CallsTest.hears(bob, "video_call_permission"),
                signals = CallsTest.hears(bob, "video_signal"), stopped = CallsTest.hears(bob, "stop_video_call");

        // Bob, user "2", rings Alice, user "1"; the server relays this to her app.
        bob.emit("video_call_user", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        AppDriver.startedService(VideoCallPreviewService.class);
        assertTrue(Helper.isInVideoPreview);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the button's debounce
        // The accept button is taken from the screen that is showing.
        AppDriver.shown(R.id.acceptCall).performClick();
        VideoCallingService call = AppDriver.startedService(VideoCallingService.class).get();
        // Accepting sends permission 1, where a refusal sends 0.
        assertEquals(1, permissions.poll(10, TimeUnit.SECONDS).getInt("permission"));
        assertTrue(Helper.isInCall);

        // A minimal offer with one audio and one video line, enough for Alice to answer with both.
        bobSignals(new JSONObject().put("type", "sdp").put("sdp", new JSONObject().put("type", "offer")
                .put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bob bobaudio\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bob bobvideo\r\n")));
        bobSignals(new JSONObject().put("type", "candidate").put("candidate", new JSONObject().put("sdpMid", "0")
                .put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host")));
        assertTrue(CallsTest.until(() -> signals.size() >= 2));
        // The data field holds the answer as a JSON string, so it is parsed again.
        JSONObject answer = new JSONObject(signals.poll().getString("data"));
        assertEquals("answer", answer.getString("type"));
        assertTrue(answer.getJSONObject("answer").getString("sdp").contains("m=video"));
        assertTrue(CallsTest.until(() -> app.getString(R.string.On_Call).contentEquals(call.oncall_text.getText())));
        // The remote track appears only after the offer is answered and connected.
        assertTrue(CallsTest.until(() -> call.remoteVideoTrack != null));

        call.image_cam_switch.performClick();
        // The switch moves from the front camera to the back camera, id 1.
        assertTrue(CallsTest.until(() -> ShadowCamera.getLastOpenedCameraId() == 1));
        call.image_audio_sound.performClick();
        // Mute disables the local audio track rather than removing it.
        assertFalse(call.localAudioTrack.enabled());

        call.image_hangup.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the hang-up runs 500 ms later
        // Bob receives the stop addressed to his own id, "2".
        assertEquals("2", stopped.poll(10, TimeUnit.SECONDS).getString("share_user_id"));
        assertTrue(CallsTest.until(() -> !Helper.isInCall));
    }
}
