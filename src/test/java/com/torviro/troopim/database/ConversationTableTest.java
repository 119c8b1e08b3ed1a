package com.torviro.troopim.database;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.List;

import io.socket.client.Socket;

/**
 * The store under the conversations, as Alice's home receives her messages: a message that comes again (the sync
 * after a lost connection brings the last minute's messages once more) is stored once, and the conversation of the
 * newest message stays on top with its unread count. Reading it, and a sent message's status changes, are
 * ConversationsTest's.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTableTest {
    private AppDriver driver;
    private Socket bob, carol;

    @After
    public void tearDown() throws Exception {
        for (Socket other : new Socket[]{bob, carol}) if (other != null) other.close();
        driver.stop();
    }

    private static void sends(Socket from, String id, String text) throws Exception {
        from.emit("send_message", new JSONObject().put("receiver_id", "1").put("is_group", 0).put("entity", 1)
                .put("message_type", 0).put("message", text).put("android_dev_msg_id", id));
    }

    @Test
    public void messageReceivedAgainIsStoredOnceAndItsConversationKeepsItsPlaceAndCount() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123")).setup();
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        carol = CallsTest.connect(driver.server, "carol@stub.works", "carol123");
        ConversationTable table = ConversationTable.getInstance(RuntimeEnvironment.getApplication());
        sends(carol, "carol1", "hello");
        AppDriver.waitFor(() -> table.getConversationMessages("3", 1, "1").size() == 1);
        sends(bob, "bob1", "are you there");
        AppDriver.waitFor(() -> table.getConversationMessages("2", 1, "1").size() == 1);

        // the server loses her connection; she leaves home and comes back, and the app connects and syncs again
        driver.server.drop("1");
        AppDriver.waitFor(() -> !AppSocket.mSocket.connected());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // the app syncs at most every 10 s
        home.pause().stop();
        home.restart().resume();
        AppDriver.waitFor(() -> AppSocket.mSocket.connected());
        AppDriver.settle(2000); // the sync's answer is stored

        assertEquals(1, table.getConversationMessages("2", 1, "1").size());
        assertEquals(1, table.getConversationMessages("3", 1, "1").size());
        RecyclerView recent = home.get().findViewById(R.id.recentList);
        recent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recent.layout(0, 0, 1080, 1920);
        View top = recent.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bob", ((TextView) top.findViewById(R.id.userName)).getText().toString().trim());
        assertEquals("1", ((TextView) top.findViewById(R.id.unreadCount)).getText().toString());
    }

    @Test
    public void syncAfterALostConnectionBringsTheDeleteAndTheEditMadeMeanwhile() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        // Bob wrote her two texts a minute before she logged in, which her login restores, and one now
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        sends(bob, "bob1", "take this back");
        sends(bob, "bob2", "at five");
        for (int i = 0; i < 100 && driver.server.store.messagesOf("2", 0).size() < 2; i++) Thread.sleep(50);
        String aMinuteAgo = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (JSONObject m : driver.server.store.messagesOf("2", 0)) m.put("created_at", aMinuteAgo).put("updated_at", aMinuteAgo);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123")).setup();
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        sends(bob, "bob3", "untouched");
        ConversationTable table = ConversationTable.getInstance(RuntimeEnvironment.getApplication());
        AppDriver.waitFor(() -> table.getConversationMessages("2", 1, "1").size() == 3);
        List<ChatMessage> held = table.getConversationMessages("2", 1, "1");

        // her connection is lost; meanwhile Bob deletes the first everywhere and edits the second
        driver.server.drop("1");
        AppDriver.waitFor(() -> !AppSocket.mSocket.connected());
        JSONObject conversation = new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("is_group", 0);
        bob.emit("delete_message", new JSONObject(conversation.toString()).put("message_id", held.get(0).getMsgId()));
        bob.emit("edit_message", new JSONObject(conversation.toString()).put("message_id", held.get(1).getMsgId()).put("message", "at six").put("message_type", 0).put("is_edited", 1));
        AppDriver.waitFor(() -> "at six".equals(driver.server.store.message(held.get(1).getMsgId()).optString("message")));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // the app syncs at most every 10 s
        home.pause().stop();
        home.restart().resume();
        AppDriver.waitFor(() -> AppSocket.mSocket.connected());

        AppDriver.waitFor(() -> table.getConversationMessages("2", 1, "1").get(0).getStatus() == 2);
        AppDriver.waitFor(() -> "at six".equals(table.getConversationMessages("2", 1, "1").get(1).getMessage()));
        ChatMessage untouched = table.getConversationMessages("2", 1, "1").get(2);
        assertEquals(held.get(2).getStatus(), untouched.getStatus());
        assertEquals("untouched", untouched.getMessage());
    }
}
