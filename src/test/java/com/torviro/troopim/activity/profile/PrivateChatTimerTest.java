package com.torviro.troopim.activity.profile;

import static org.junit.Assert.assertEquals;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.DatabaseHelper;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.receiver.AlarmReceiver;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * The private-chat timer with Bob runs out while his profile is open: the messages it covered burn,
 * the others stay, and Bob is told so that his side burns them too.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTimerTest {
    StubServer server;
    Socket bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        if (AppSocket.mSocket != null) AppSocket.mSocket.close();
        AppSocket.mSocket = null;
        server.stop();
    }

    @Test
    public void expiredTimerBurnsTheCoveredMessagesForBoth() throws Exception {
        server = new StubServer(0);
        Context context = RuntimeEnvironment.getApplication();
        JSONObject alice = AppDriver.login(server, "alice@stub.works", "alice123");
        context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).edit()
                .putBoolean("loginStatus", true).putString("user_id", "1").putString("device_id", "d").putString("uuid_number", "u")
                .putString("multidency_token", alice.getJSONObject("user").getString("api_key"))
                .putString("access_token", alice.getString("access_token")).commit();
        AppSocket.LOCAL_CONFIG_PATH = server.url();
        AppSocket.loginUserID = "1";
        ContentValues bobRow = new ContentValues();
        bobRow.put("user_id", 2);
        bobRow.put("name", "Bob");
        bobRow.put("user_status", 1);
        UsersTable.getInstance(context).addUser(bobRow);
        ConversationTable table = ConversationTable.getInstance(context);
        // the tables outlive a test in this runner: only this test's messages
        DatabaseHelper.getInstance(context).getWritableDatabase().execSQL("DELETE FROM messenger");
        stored(table, "101", 1, "before the timer");
        stored(table, "102", 3, "under the timer");

        AtomicReference<JSONObject> told = new AtomicReference<>();
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.query = "token=" + AppDriver.login(server, "bob@stub.works", "bob123").getJSONObject("user").getString("api_key") + "&platform=3";
        bob = IO.socket(server.url(), options);
        bob.on("end_private_chat", args -> told.set((JSONObject) args[0]));
        bob.connect();
        waitFor(bob::connected);

        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        Robolectric.buildActivity(OtherProfileActivity.class, new Intent().putExtra("user_id", "2")).setup();

        Alarm alarm = new Alarm();
        alarm.setId("2");
        alarm.setEntityType(1);
        Bundle bundle = new Bundle();
        bundle.putParcelable("alarm_extra", alarm);
        new AlarmReceiver().onReceive(context, new Intent().putExtra("bundle_extra", bundle));

        waitFor(() -> told.get() != null);
        assertEquals("1", told.get().optString("user_id"));
        List<ChatMessage> messages = table.getConversationMessages("2", 1, "1");
        for (ChatMessage m : messages) {
            assertEquals(m.getMessage(), m.getMessage().equals("under the timer") ? 0 : 1, m.getStatus());
        }
    }

    static void stored(ConversationTable table, String id, int status, String text) throws Exception {
        table.addOrUpdateMessage(new JSONObject().put("message_id", id).put("sender_id", "2").put("receiver_id", "1").put("is_group", 0)
                .put("message_type", 0).put("message", text).put("status", status).put("is_sync", 1).put("created_at", "2026-12-14 10:0" + status + ":00"),
                false, false, false, false, false, true, true);
    }


}
