package com.torviro.troopim.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.profile.GroupprofileActivity;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/** The server's maintenance notice blocks the app, which asks again when the network comes back. */
@RunWith(RobolectricTestRunner.class)
public class ServerUpdateTest {
    private AppDriver app;
    private final String vendorCheck = Api.SERVER_MAINTAIN_API;

    @After
    public void stop() throws Exception {
        Api.SERVER_MAINTAIN_API = vendorCheck;
        app.stop();
    }

    @Test
    public void maintenanceScreenClosesOnceTheServerIsUpWhenTheNetworkReturns() throws Exception {
        app = new AppDriver();
        Api.SERVER_MAINTAIN_API = app.server.url() + "/webdemo/tm_maintenance/server.php"; // the setting points the check at this machine
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        AppDriver.start(MainActivity.class, app.loginAndRestore("bob@stub.works", "bob123"));
        AppDriver.settle(1000);
        app.server.maintenance("Back at noon");
        ServerUpdateActivity notice = AppDriver.start(ServerUpdateActivity.class, AppDriver.nextScreen());
        assertEquals("Back at noon", ((TextView) notice.findViewById(R.id.tvUpdateMessage)).getText().toString());

        app.server.store.maintenance = null; // up again, and the app is not told
        AppDriver.settle(2500);
        assertFalse(notice.isFinishing());
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        for (int i = 0; i < 100 && !notice.isFinishing(); i++) AppDriver.settle(100);
        assertTrue(notice.isFinishing());
    }

    /** The server holds a newer version than the app's: the group profile, on its socket, asks for the update. */
    @Test
    public void olderAppIsAskedToUpdate() throws Exception {
        JSONObject seed = AppDriver.seed().put("app_version", "1.0.40");
        app = new AppDriver(seed);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        AppDriver.start(ChatActivity.class, ContactsAndGroupsTest.makeGroup(home, "Team", "Bob")).findViewById(R.id.chatName).performClick();
        AppDriver.start(GroupprofileActivity.class, AppDriver.nextScreen());
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        AppSocket.mSocket.disconnect(); // the connection drops
        AppDriver.waitFor(() -> !Helper.socket_conneted);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)); // and comes back
        Intent update = null;
        for (int i = 0; i < 100 && update == null; i++) {
            AppDriver.settle(100);
            update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        ServerUpdateActivity notice = AppDriver.start(ServerUpdateActivity.class, update);
        assertTrue(((TextView) notice.findViewById(R.id.tvUpdateMessage)).getText().toString().contains("1.0.40"));
        assertEquals(View.VISIBLE, notice.findViewById(R.id.btnUpdate).getVisibility());
    }
}
