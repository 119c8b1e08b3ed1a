/*
 * Tests the login screen against the stub server. Before each test a fresh AppDriver opens the
 * login screen, and each test submits a user id and password. A good login is checked through the
 * next intent and the shared preferences it leaves. A wrong or empty password is checked through
 * the text on the screen, and for the wrong one also by the lack of any started activity.
 */
package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.login.login.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * From the app's start to the login screen, then a login with the user's email and password.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private AppDriver app;
    private LoginActivity login;

    @Before
    public void openLogin() throws Exception {
        app = new AppDriver();
        login = app.openLogin();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void loginStoresTheSessionAndOpensRestore() throws Exception {
        Intent next = app.login(login, "bob@stub.works", "bob123");
        assertEquals(RestoreActivity.class.getName(), next.getComponent().getClassName());
        SharedPreferences sp = login.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE);
        assertTrue(sp.getBoolean("loginStatus", false));
        // Bob is user "2", the same id the other login tests look up in the seed.
        assertEquals("2", sp.getString("user_id", ""));
        assertTrue(!sp.getString("access_token", "").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessageAndStays() throws Exception {
        app.submit(login, "bob@stub.works", "wrong");
        AppDriver.settle(1500); // less than the message's time on screen
        assertTrue(AppDriver.shows(login, "Invalid credentials"));
        // The rejected login must leave the app on this screen, with no activity started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void emptyPasswordShowsTheScreensMessage() throws Exception {
        app.submit(login, "bob@stub.works", "");
        AppDriver.settle(500);
        // This message comes from the app's own string resource, not from a server answer.
        assertTrue(AppDriver.shows(login, login.getString(R.string.Password_is_required)));
    }
}
