package com.torviro.troopim.activity.chat.ScreenSharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

/**
 * Bob shares his screen with Alice, logged in on home: his request rings on her
 * preview through the server, her accept opens the share and tells Bob, and his stop closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenShareRequestTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private Socket bob;

    @After
    public void stop() throws Exception {
        bob.close();
        driver.stop();
    }

    @Test
    public void bobsShareIsAcceptedAndStoppedByBob() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> permissions = CallsTest.hears(bob, "screen_share_permission");

        bob.emit("share_screen", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        ScreenSharePreviewService preview = AppDriver.startedService(ScreenSharePreviewService.class).get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        preview.acceptCall.performClick();
        assertEquals("2", AppDriver.startedService(ScreenSharingService.class).get().shareUserId);
        assertEquals(1, permissions.poll(10, TimeUnit.SECONDS).getInt("permission"));
        assertTrue(Helper.isScreenShare);

        bob.emit("stop_screen_sharing", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        assertTrue(CallsTest.until(() -> !Helper.isScreenShare));
    }
}
