package com.torviro.troopim.activity.chat.recent;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;

import com.torviro.troopim.FileDeck.FileDeckActivity;
import com.torviro.troopim.Global.GlobalUsersActivity;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.Settings.SettingActivity;
import com.torviro.troopim.activity.group.CreateGroupPicContactsActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

/**
 * Home's menu opens Settings (and from it File Deck), the global users and a new group.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeMenuTest {
    private AppDriver app;

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void menuOpensSettingsFileDeckGlobalUsersAndNewGroup() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("permissions").put("29", new JSONObject().put("is_enabled", 1)); // the company has File Deck
        app = new AppDriver(seed);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); // as on a phone up for a while: the app asks the permissions at most every 10 s from boot
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        SettingActivity settings = AppDriver.start(SettingActivity.class, AppDriver.choose(home, R.string.Settings));
        AppDriver.waitFor(() -> AppSocket.myDeckAvailable); // home's socket is up and has taken the company's permissions
        ((ViewGroup) ((ViewGroup) settings.findViewById(R.id.hsBottomView)).getChildAt(0)).getChildAt(1).performClick(); // its File Deck tab
        assertEquals(FileDeckActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());

        assertEquals(GlobalUsersActivity.class.getName(), AppDriver.choose(home, R.string.Global_Users).getComponent().getClassName());
        assertEquals(CreateGroupPicContactsActivity.class.getName(), AppDriver.choose(home, R.string.new_group).getComponent().getClassName());
    }
}
