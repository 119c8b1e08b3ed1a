/*
 * Logs Alice in, plants a push token in the app's shared preferences, and logs out through the
 * home screen's menu. It then checks that the token and login flag are cleared on the device and
 * that the stub server's authenticate endpoint refuses the old access token. Last, it checks that
 * a fresh splash screen leads to login. The server check uses a plain HttpURLConnection, apart
 * from the app.
 */
package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.SharedPreferences;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.SplashScreenActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.login.LoginActivity;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Logging out tells the server to drop this device, ends the session, and the next start
 * goes to login.
 */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void logoutEndsTheSessionAndTheNextStartAsksForLogin() throws Exception {
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        Context context = RuntimeEnvironment.getApplication();
        SharedPreferences sp = context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        sp.edit().putString("fcm_token", "push-token-1").apply(); // this device's push token
        // The token is saved before logout so the old session can be tried against the server
        // afterwards.
        String session = sp.getString("access_token", "");

        AppDriver.start(LoginActivity.class, AppDriver.choose(home, R.string.logout));
        // This waits in rounds of settle(100), at most 100, until the token is empty. An assert
        // right after logout could run before the server answered.
        for (int i = 0; i < 100 && !sp.getString("fcm_token", "").isEmpty(); i++) AppDriver.settle(100);
        assertEquals("", sp.getString("fcm_token", "")); // cleared once the server confirmed
        assertFalse(sp.getBoolean("loginStatus", true));
        HttpURLConnection check = (HttpURLConnection) new URL(app.server.url() + "/tm-api/user/authenticate").openConnection();
        check.setDoOutput(true);
        // With doOutput set, writing the body sends a POST of form fields. The old token goes in
        // an Authorization field of the body, not in a header.
        check.getOutputStream().write(("Authorization=" + session + "&password=alice123").getBytes());
        assertEquals(401, check.getResponseCode()); // the server ended the session

        // The splash screen is started with no intent, as at a fresh launch. The next screen it
        // asks for must be login.
        AppDriver.start(SplashScreenActivity.class, null);
        assertEquals(LoginActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());
    }
}
