package com.torviro.troopim.activity.chat.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.NewCall.NewCallerPreview;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import io.socket.client.Ack;
import io.socket.client.Socket;

/**
 * Alice sits on home while the server tells her of other users' doings: a group Bob creates and
 * renames is stored under its name, a favourite marked on her other device shows, and Bob's call
 * rings.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private MainActivity home;

    @Before
    public void start() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
    }

    @After
    public void stop() throws Exception {
        driver.stop();
    }

    @Test
    public void groupBobCreatesAndRenamesIsStoredUnderItsName() throws Exception {
        String bob = "token=" + AppDriver.login(driver.server, "bob@stub.works", "bob123").getJSONObject("user").getString("api_key");
        String groupId = AppDriver.post(driver.server, "/app/create-group-new", bob + "&group_name=Crew&group_members="
                + URLEncoder.encode("[\"1\"]", "UTF-8")).getJSONObject("group_data").getString("group_id");
        ConversationTable table = ConversationTable.getInstance(app);
        AppDriver.waitFor(() -> "Crew".equals(table.getTheUserName(groupId, 2)));

        AppDriver.post(driver.server, "/app/update-group-data", bob + "&group_id=" + groupId + "&group_name=Team&payload=1");
        AppDriver.waitFor(() -> "Team".equals(table.getTheUserName(groupId, 2)));
    }

    @Test
    public void favouriteMarkedOnAnotherDeviceShowsOnHome() throws Exception {
        Socket phone = CallsTest.connect(driver.server, "alice@stub.works", "alice123"); // Alice's other device
        phone.emit("mark_favourite", new JSONObject().put("entity_id", "2").put("entity_type", 1).put("is_favourite", 1));
        AppDriver.waitFor(() -> home.contactList.stream().anyMatch(c -> "2".equals(c.getUserId()) && c.getIsFavourite() == 1));
        phone.close();
    }

    @Test
    public void bobsCallRingsOnHome() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0)); // tones outlast the test: no looping restarts
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST);
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        JSONObject parties = new JSONObject().put("1", new JSONObject().put("user_id", "1").put("status", 0))
                .put("2", new JSONObject().put("user_id", "2").put("status", 1).put("is_host", 1));
        BlockingQueue<JSONObject> placed = new ArrayBlockingQueue<>(1);
        bob.emit("initiate_call", new JSONObject().put("user_id", "2").put("call_type", 3).put("participants", parties),
                (Ack) args -> placed.add((JSONObject) args[1]));
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        assertNotNull(AppDriver.startedService(NewCallerPreview.class).get());
        bob.emit("end_call", new JSONObject().put("call_id", placed.take().getString("call_id")).put("user_id", "2"));
        AppDriver.waitFor(() -> !Helper.iscallPreview); // Bob hangs up: the preview closes
        bob.close();
    }
}
