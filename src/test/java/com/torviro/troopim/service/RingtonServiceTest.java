package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.NewCall.NewCallService;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.Socket;

/**
 * Bob calls Alice while her phone is locked: home posts the call notification, whose ringtone
 * service rings until Bob hangs up before she answers, which takes the notification away, or
 * until she answers or declines on the notification.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtonServiceTest {
    private AppDriver driver;
    private Socket bob;
    private String callId;
    private ServiceController<RingtonService> ringtone;
    private ServiceController<NewCallService> call;
    private final NotificationManager shade = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void stop() throws Exception {
        if (call != null) call.destroy(); // its timers post to the main looper
        bob.close();
        driver.stop();
    }

    /** Alice is logged in and her phone is locked; Bob, a plain socket, is online. */
    @Before
    public void aliceLocksHerPhone() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0)); // tones outlast the test: no looping restarts
        driver = new AppDriver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the app's socket setup skips a repeat within 3 s of boot
        AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST);
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        Camera.CameraInfo front = new Camera.CameraInfo(); // a phone with a front camera, which an answered call opens
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(0, front);
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);
    }

    /** Bob calls Alice: returns the call notification home posts, its ringtone service running. */
    private Notification ringsLocked() throws Exception {
        BlockingQueue<JSONObject> placed = new ArrayBlockingQueue<>(1);
        JSONObject parties = new JSONObject().put("1", new JSONObject().put("user_id", "1").put("audio_active", 1))
                .put("2", new JSONObject().put("user_id", "2").put("status", 1).put("audio_active", 1).put("is_host", 1));
        bob.emit("initiate_call", new JSONObject().put("user_id", "2").put("call_type", 3).put("participants", parties),
                (Ack) args -> placed.add((JSONObject) args[1]));
        callId = placed.poll(10, TimeUnit.SECONDS).getString("call_id");
        ringtone = AppDriver.startedService(RingtonService.class);
        assertTrue(ringtone.get().mediaPlayer.isPlaying());
        return Arrays.stream(shade.getActiveNotifications()).filter(n -> "troopmessengercall".equals(n.getTag())).findFirst().get().getNotification();
    }

    /** The notification's view as the locked screen shows it. */
    private static View shown(Notification notification) {
        return notification.contentView.apply(RuntimeEnvironment.getApplication(), null);
    }

    @Test
    public void ringsWhileLockedUntilTheCallerHangsUp() throws Exception {
        ringsLocked();
        bob.emit("end_call", new JSONObject().put("call_id", callId).put("user_id", "2"));
        assertTrue(CallsTest.until(() -> shadowOf(ringtone.get()).isStoppedBySelf()));
        assertTrue(ringtone.get().mediaPlayer == null || !ringtone.get().mediaPlayer.isPlaying());
        assertTrue(Arrays.stream(shade.getActiveNotifications()).noneMatch(n -> "troopmessengercall".equals(n.getTag()))); // the call's notification goes
    }

    /** Alice reads who calls on the notification and answers on it: her call service takes the call, the notification goes, and the call is offered to Bob. */
    @Test
    public void answeredOnTheNotification() throws Exception {
        BlockingQueue<JSONObject> signals = CallsTest.hears(bob, "call_signal");
        View notification = shown(ringsLocked());
        assertTrue(((TextView) notification.findViewById(R.id.title)).getText().toString().endsWith("request from Bob"));
        TextView answer = notification.findViewById(R.id.tvAnswer);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Accept), answer.getText().toString());
        answer.performClick();
        call = AppDriver.startedService(NewCallService.class);
        assertTrue(Arrays.stream(shade.getActiveNotifications()).noneMatch(n -> "troopmessengercall".equals(n.getTag())));
        assertTrue(CallsTest.until(() -> !signals.isEmpty()));
        assertEquals(callId, signals.poll().getString("call_id"));
    }

    /** Alice declines on the notification: Bob hears her refusal and the notification goes. */
    @Test
    public void declinedOnTheNotification() throws Exception {
        BlockingQueue<JSONObject> answers = CallsTest.hears(bob, "call_permission");
        TextView decline = shown(ringsLocked()).findViewById(R.id.tvEnd);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Reject), decline.getText().toString());
        decline.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, answers.poll(10, TimeUnit.SECONDS).getInt("permission"));
        assertTrue(Arrays.stream(shade.getActiveNotifications()).noneMatch(n -> "troopmessengercall".equals(n.getTag())));
    }
}
