package com.torviro.troopim.activity.chat.recent;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;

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

    /** Taps home's menu button, then the entry with this title; returns the screen the app opens. */
    private static Intent choose(MainActivity home, int title) throws Exception {
        home.findViewById(R.id.options).performClick();
        PopupWindow popup = shadowOf(home.getApplication()).getLatestPopupWindow();
        ListView list = popup.getContentView() instanceof ListView ? (ListView) popup.getContentView() : popup.getContentView().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            if (home.getString(title).contentEquals(list.getAdapter().getItem(i).toString())) list.performItemClick(null, i, i);
        }
        return AppDriver.nextScreen();
    }

    @Test
    public void menuOpensSettingsFileDeckGlobalUsersAndNewGroup() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("permissions").put("29", new JSONObject().put("is_enabled", 1)); // the company has File Deck
        app = new AppDriver(seed);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10)); // as on a phone up for a while: the app asks the permissions at most every 10 s from boot
        MainActivity home = AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        SettingActivity settings = AppDriver.start(SettingActivity.class, choose(home, R.string.Settings));
        AppDriver.waitFor(() -> AppSocket.myDeckAvailable); // home's socket is up and has taken the company's permissions
        ((ViewGroup) ((ViewGroup) settings.findViewById(R.id.hsBottomView)).getChildAt(0)).getChildAt(1).performClick(); // its File Deck tab
        assertEquals(FileDeckActivity.class.getName(), AppDriver.nextScreen().getComponent().getClassName());

        assertEquals(GlobalUsersActivity.class.getName(), choose(home, R.string.Global_Users).getComponent().getClassName());
        assertEquals(CreateGroupPicContactsActivity.class.getName(), choose(home, R.string.new_group).getComponent().getClassName());
    }
}
