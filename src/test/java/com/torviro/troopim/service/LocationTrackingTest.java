package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.SplashScreenActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.profile.GroupprofileActivity;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;

import io.socket.client.Socket;

/**
 * Bob's request to follow Alice reaches her app as a notification, and his grant of a location tracking reaches it;
 * from its next start her app sends each fix of her position to Bob, naming her as whose location it is; Bob's fix
 * sent to her is kept as his.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    AppDriver driver;
    Socket bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        driver.stop();
    }

    @Test
    public void grantedTrackingSendsEachFixToBobNamingAlice() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> fixes = CallsTest.hears(bob, "location_tracking_signal");
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        // the group profile is the screen that takes the tracking events
        AppDriver.start(ChatActivity.class, ContactsAndGroupsTest.makeGroup(home, "Walkers", "Bob")).findViewById(R.id.chatName).performClick();
        AppDriver.start(GroupprofileActivity.class, AppDriver.nextScreen());
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());

        // Bob asks to follow Alice: her app tells her so
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        int shown = shadowOf(notifications).getAllNotifications().size();
        bob.emit("init_location_tracking", new JSONObject().put("entity_id", "1").put("type", 1));
        AppDriver.waitFor(() -> shadowOf(notifications).getAllNotifications().size() == shown + 1);

        SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        bob.emit("location_tracking_permission", new JSONObject().put("entity_id", "1").put("permission", 1).put("type", 1)
                .put("start_time", serverTime.format(new Date())).put("time", "30"));
        Context context = RuntimeEnvironment.getApplication();
        AppDriver.waitFor(() -> context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE)
                .getString("location_tracking_users_array", "").contains("\"user_id\":\"2\""));

        // location allowed on the phone; Alice opens the app again
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        AppDriver.start(SplashScreenActivity.class, null);
        AppDriver.startedService(LocationService.class);

        for (int i = 0; i < 2; i++) { // two fixes, 11 s apart
            Location fix = new Location(LocationManager.GPS_PROVIDER);
            fix.setLatitude(38.7223 + i);
            fix.setLongitude(-9.1393);
            fix.setTime(System.currentTimeMillis());
            fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos()); // the platform holds back a fix within 10 s of the last
            shadowOf(locations).simulateLocation(fix);
            AppDriver.waitFor(() -> !fixes.isEmpty());
            assertEquals("1", fixes.poll().getString("entity_id"));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
        }
        // and Bob's own fix, sent to Alice, is kept as his last known place
        bob.emit("location_tracking_signal", new JSONObject().put("user_id", "2").put("entity_id", "1")
                .put("data", new JSONObject().put("latitude", "41.1579").put("longitude", "-8.6291").toString()));
        AppDriver.waitFor(() -> context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE)
                .getString("location_tracking_users_array", "").contains("\"latitude\":\"41.1579\"")); // Bob's is the only entry
    }
}
