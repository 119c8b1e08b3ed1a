package com.torviro.troopim.activity.profile;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alice opens her own profile (as home's profile menu does) and taps support: the app asks the
 * server it is set to for the company's support page and opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportLinkTest {
    AppDriver driver;

    @After
    public void stop() throws Exception {
        driver.stop();
    }

    @Test
    public void supportPageOfTheServerOpens() throws Exception {
        driver = new AppDriver();
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        Navigation.getInstance().selfProfile(home, "1", false, 0, false);
        UserprofileActivity profile = AppDriver.start(UserprofileActivity.class, AppDriver.nextScreen());
        profile.findViewById(R.id.support_button).performClick();
        Intent page = AppDriver.nextScreen();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(driver.server.url() + "/support?company_id=1&user_id=1", page.getDataString());
    }
}
