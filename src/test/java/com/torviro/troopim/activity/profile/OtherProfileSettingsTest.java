package com.torviro.troopim.activity.profile;

import static org.junit.Assert.assertEquals;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.DatabaseHelper;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

/**
 * On Bob's profile Alice clears the messages of their chat through the server; the files stay.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileSettingsTest {
    StubServer server;

    @After
    public void tearDown() throws Exception {
        AppSocket.mSocket.close();
        AppSocket.mSocket = null;
        server.stop();
    }

    @Test
    public void clearingMessagesKeepsTheFiles() throws Exception {
        server = new StubServer(0);
        Context context = RuntimeEnvironment.getApplication();
        JSONObject alice = AppDriver.login(server, "alice@stub.works", "alice123");
        context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).edit()
                .putBoolean("loginStatus", true).putString("user_id", "1").putString("device_id", "d").putString("uuid_number", "u")
                .putString("multidency_token", alice.getJSONObject("user").getString("api_key"))
                .putString("access_token", alice.getString("access_token")).commit();
        AppSocket.LOCAL_CONFIG_PATH = server.url();
        AppSocket.loginUserID = "1";
        ContentValues bob = new ContentValues();
        bob.put("user_id", 2);
        bob.put("name", "Bob");
        bob.put("user_status", 1);
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("DELETE FROM user WHERE user_id=2");
        UsersTable.getInstance(context).addUser(bob);
        ConversationTable table = ConversationTable.getInstance(context);
        // the tables outlive a test in this runner: only this test's messages
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("DELETE FROM messenger");
        table.addOrUpdateMessage(message("301", 0, "hello", ""), false, false, false, false, false, true, true);
        table.addOrUpdateMessage(message("302", 1, "", "attachments/9/plan.pdf"), false, false, false, false, false, true, true);

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        OtherProfileActivity profile = Robolectric.buildActivity(OtherProfileActivity.class, new Intent().putExtra("user_id", "2")).setup().get();
        ((ViewPager) profile.findViewById(R.id.container)).setCurrentItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.rbMessages).performClick();
        profile.findViewById(R.id.tvSubmitOption).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tvYes).performClick();

        waitFor(() -> table.getConversationMessages("2", 1, "1").size() == 1);
        List<ChatMessage> left = table.getConversationMessages("2", 1, "1");
        assertEquals(1, left.get(0).getMessageType());
    }

    static JSONObject message(String id, int type, String text, String attachment) throws Exception {
        return new JSONObject().put("message_id", id).put("sender_id", "2").put("receiver_id", "1").put("is_group", 0)
                .put("message_type", type).put("message", text).put("attachment", attachment).put("status", 1).put("is_sync", 1)
                .put("created_at", "2026-12-14 11:00:0" + type);
    }


}
