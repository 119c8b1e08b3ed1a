package com.torviro.troopim.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.apiHelper.Api;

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
}
