package com.torviro.troopim.activity.chat.singleChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.apiHelper.Api;
import com.torviro.troopim.apiHelper.ApiHelper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.activity.login.AppDriver;
import io.socket.client.Socket;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.Collections;

import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * Screens that show messages outside a chat, logged in as Alice (1), with Bob (2) sending.
 */
@RunWith(RobolectricTestRunner.class)
public class TrumpetAndCattleCallTest {

    private AppSocket app;
    private ConversationTable table;

    @Before
    public void setUp() {
        app = (AppSocket) RuntimeEnvironment.getApplication();
    }

    private void aliceAndBobStored() {
        AppSocket.context = app;
        AppSocket.loginUserID = "1";
        table = ConversationTable.getInstance(app);
        table.truncateDataBase();
        ContentValues bob = new ContentValues();
        bob.put("user_id", "2");
        bob.put("name", "Bob");
        bob.put("user_status", 1);
        table.insert("user", bob);
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void trumpetShowsWithItsToneAndIsDismissed() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("permissions").put("36", new JSONObject().put("is_enabled", 1).put("music", 1)); // the company's trumpet and its tone
        AppDriver driver = new AppDriver(seed);
        Socket bob = null;
        try {
            ShadowLooper.idleMainLooper(3, java.util.concurrent.TimeUnit.SECONDS); // the app's socket setup skips a repeat within 3 s of boot
            AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
            bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
            bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message", "Fire drill now")
                    .put("message_type", 0).put("is_group", 0).put("entity", 1).put("is_trumpet", 1).put("status", 1));
            trumpetShown();
        } finally {
            if (bob != null) bob.close();
            driver.stop();
        }
    }

    /** The trumpet screen the app opens shows the message with its tone, and closes on its close button. */
    private void trumpetShown() throws Exception {
        Intent shown = AppDriver.nextScreen();
        assertEquals(TrumpetActivity.class.getName(), shown.getComponent().getClassName());
        TrumpetActivity activity = Robolectric.buildActivity(TrumpetActivity.class, shown).setup().get();
        ShadowLooper.idleMainLooper();
        assertTrue(shows(activity.findViewById(R.id.swipeStack), "Fire drill now"));
        assertTrue(TrumpetActivity.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.trumpet_tone_3),
                shadowOf(TrumpetActivity.mediaPlayer).getDataSource());

        activity.findViewById(R.id.ivCloseTheSingleView).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertTrue(AppSocket.messageList.isEmpty());
    }

    @Test
    public void cattleCallConversationListsAndSendsItsMessages() throws Exception {
        aliceAndBobStored();
        StubServer server = new StubServer(0);
        try {
            AppSocket.LOCAL_CONFIG_PATH = server.url();
            JSONObject login = ApiHelper.getInstance().requestServer(app, new JSONObject().put("email", "alice@stub.works").put("password", "alice123"), Api.LoginApi());
            app.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).edit().putBoolean("loginStatus", true).putString("user_id", "1")
                    .putString("multidency_token", login.getJSONObject("user").getString("api_key")).putString("access_token", login.getString("access_token")).commit();
            ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
            Socket socket = app.getSocket("1", 3, new Handler(Looper.getMainLooper()));
            for (int i = 0; i < 200 && !(socket.connected() && Helper.socket_conneted); i++) Thread.sleep(50);

            String group = ApiHelper.getInstance().requestServer(app, new JSONObject().put("group_name", "Standup")
                    .put("group_members", new JSONArray().put(new JSONObject().put("user_id", "2"))), Api.ApiNewSocketCreateGroup()).getJSONObject("group_data").getString("group_id");
            CattleCallService.group_id = group;
            CattleCallService.agenda = "Standup";
            CattleCallService.participentObject = new JSONObject().put("1", new JSONObject().put("is_host", 1)).put("2", new JSONObject());
            AppSocket.cattleCallConversationArray = new JSONArray().put(new JSONObject().put("message_id", "901").put("sender_id", "2").put("receiver_id", group)
                    .put("message", "Morning all").put("message_type", 23).put("is_group", 1).put("member_name", "Bob").put("status", 1)
                    .put("created_at", "2026-01-01 10:00:00")).put(new JSONObject().put("message_id", "902").put("sender_id", "2").put("receiver_id", "1")
                    .put("message", "Psst").put("message_type", 23).put("is_group", 0).put("status", 1).put("created_at", "2026-01-01 10:01:00"));
            CattleCallConversationActivity activity = Robolectric.buildActivity(CattleCallConversationActivity.class,
                    new Intent(app, CattleCallConversationActivity.class).putExtra("group_id", group)).setup().get();
            RecyclerView list = activity.findViewById(R.id.rcvConversationList);
            for (int i = 0; i < 50 && list.getAdapter().getItemCount() == 0; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            assertEquals("Standup", ((TextView) activity.findViewById(R.id.tvGroupName)).getText().toString());
            assertTrue(list.getAdapter().getItemCount() > 0);
            for (ChatMessage m : activity.messageList) if ("902".equals(m.getMsgId())) assertEquals("Bob", m.getSenderName());

            ((TextView) activity.findViewById(R.id.newMesg)).setText("On my way");
            activity.findViewById(R.id.sendMessage).performClick();
            JSONArray found = new JSONArray();
            for (int i = 0; i < 50 && found.length() == 0; i++) {
                Thread.sleep(100);
                found = ApiHelper.getInstance().requestServer(app, new JSONObject().put("search_text", "on my way"), Api.ApiSearchText()).getJSONArray("data");
            }
            assertEquals(group, found.getJSONObject(0).getString("receiver_id"));
            socket.disconnect();
        } finally {
            server.stop();
        }
    }
}
