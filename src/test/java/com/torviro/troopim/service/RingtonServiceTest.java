package com.torviro.troopim.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;

import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.Socket;

/**
 * Bob calls Alice while her phone is locked: home posts the call notification, whose ringtone
 * service rings until Bob hangs up before she answers.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtonServiceTest {
    private AppDriver driver;
    private Socket bob;

    @After
    public void stop() throws Exception {
        bob.close();
        driver.stop();
    }

    @Test
    public void ringsWhileLockedUntilTheCallerHangsUp() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0)); // tones outlast the test: no looping restarts
        driver = new AppDriver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the app's socket setup skips a repeat within 3 s of boot
        AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST);
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        shadowOf((KeyguardManager) RuntimeEnvironment.getApplication().getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(true);

        BlockingQueue<JSONObject> placed = new ArrayBlockingQueue<>(1);
        JSONObject parties = new JSONObject().put("1", new JSONObject().put("user_id", "1").put("audio_active", 1))
                .put("2", new JSONObject().put("user_id", "2").put("status", 1).put("audio_active", 1).put("is_host", 1));
        bob.emit("initiate_call", new JSONObject().put("user_id", "2").put("call_type", 3).put("participants", parties),
                (Ack) args -> placed.add((JSONObject) args[1]));
        String callId = placed.poll(10, TimeUnit.SECONDS).getString("call_id");
        ServiceController<RingtonService> ringtone = AppDriver.startedService(RingtonService.class);
        assertTrue(ringtone.get().mediaPlayer.isPlaying());

        bob.emit("end_call", new JSONObject().put("call_id", callId).put("user_id", "2"));
        assertTrue(CallsTest.until(() -> shadowOf(ringtone.get()).isStoppedBySelf()));
        assertTrue(ringtone.get().mediaPlayer == null || !ringtone.get().mediaPlayer.isPlaying());
    }
}
