package com.torviro.troopim.database;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.ReadReceiptUserSelectActvity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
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
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import io.socket.client.Socket;

/**
 * The store under the conversations, as Alice's home receives her messages: a message that comes again (the sync
 * after a lost connection brings the last minute's messages once more) is stored once, and the conversation of the
 * newest message stays on top with its unread count. Reading it, and a sent message's status changes, are
 * ConversationsTest's. In a company whose users may not be added to groups, a group's read receipt picker lists its members.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationTableTest {
    private AppDriver driver;
    private Socket bob, carol, phone;
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void tearDown() throws Exception {
        TimeZone.setDefault(zone);
        for (Socket other : new Socket[]{bob, carol, phone}) if (other != null) other.close();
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

    /** The texts of the rows her open chat shows. */
    private static List<String> shown(ChatActivity chat) {
        RecyclerView list = chat.findViewById(R.id.rcvConversationList);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.txtMsg);
            if (text != null) texts.add(text.getText().toString());
        }
        return texts;
    }

    @Test
    public void syncAfterALostConnectionBringsTheDeleteAndTheEditMadeMeanwhile() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata")); // her phone's zone, ahead of the server's
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // her phone is on a while: it syncs at its first connect (at most every 10 s from boot)
        driver = new AppDriver();
        // Bob wrote her three texts a minute before she logged in, which her login restores, and one now
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        sends(bob, "bob1", "take this back");
        sends(bob, "bob2", "at five");
        sends(bob, "bob3", "not for her phone");
        for (int i = 0; i < 100 && driver.server.store.messagesOf("2", 0).size() < 3; i++) Thread.sleep(50);
        String aMinuteAgo = LocalDateTime.now(ZoneOffset.UTC).minusMinutes(1).format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        for (JSONObject m : driver.server.store.messagesOf("2", 0)) m.put("created_at", aMinuteAgo).put("updated_at", aMinuteAgo);
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123")).setup();
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        sends(bob, "bob4", "untouched");
        ConversationTable table = ConversationTable.getInstance(RuntimeEnvironment.getApplication());
        AppDriver.waitFor(() -> table.getConversationMessages("2", 1, "1").size() == 4);
        List<ChatMessage> held = table.getConversationMessages("2", 1, "1");
        // she opens his chat, which stays open through what follows
        Intent opened = AppDriver.openChat(home.get(), "Bob");
        home.pause().stop();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, opened).setup().get();

        // her phone loses the network (the app keeps its newest message's time to sync from), then the server her socket;
        // meanwhile Bob deletes the first everywhere and edits the second, and on her other phone she deletes the third for
        // herself from its File Deck (FileDectAllUsersFilesActivity.deleteTheFile's request)
        ConnectivityManager connectivity = (ConnectivityManager) chat.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        driver.server.drop("1");
        AppDriver.waitFor(() -> !AppSocket.mSocket.connected());
        JSONObject conversation = new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("is_group", 0);
        bob.emit("delete_message", new JSONObject(conversation.toString()).put("message_id", held.get(0).getMsgId()));
        bob.emit("edit_message", new JSONObject(conversation.toString()).put("message_id", held.get(1).getMsgId()).put("message", "at six").put("message_type", 0).put("is_edited", 1));
        phone = CallsTest.connect(driver.server, "alice@stub.works", "alice123");
        phone.emit("delete_message", new JSONObject().put("message_id", new JSONArray().put(held.get(2).getMsgId())).put("entity_id", "2").put("entity_type", 1).put("user_id", "1"));
        sends(bob, "bob5", "meanwhile");
        AppDriver.waitFor(() -> "at six".equals(driver.server.store.message(held.get(1).getMsgId()).optString("message"))
                && driver.server.store.message(held.get(2).getMsgId()).has("deleted_for"));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // the app syncs at most every 10 s
        shadowOf(connectivity).setActiveNetworkInfo(wifi); // her network is back
        chat.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.settle(5000); // the receiver tells the open chat about 4 s later, and it connects again
        AppDriver.waitFor(() -> AppSocket.mSocket.connected());

        AppDriver.waitFor(() -> table.getConversationMessages("2", 1, "1").get(0).getStatus() == 2);
        AppDriver.waitFor(() -> "at six".equals(table.getConversationMessages("2", 1, "1").get(1).getMessage()));
        AppDriver.waitFor(() -> table.getConversationMessages("2", 1, "1").get(2).getStatus() == 0); // as her File Deck's delete stores it
        ChatMessage untouched = table.getConversationMessages("2", 1, "1").get(3);
        assertEquals(held.get(3).getStatus(), untouched.getStatus());
        assertEquals("untouched", untouched.getMessage());
        // her open chat shows them so, without her leaving it
        List<String> rows = Arrays.asList(chat.getString(R.string.This_message_was_recalled), "at six", chat.getString(R.string.You_deleted_this_message), "untouched", "meanwhile");
        AppDriver.waitFor(() -> rows.equals(shown(chat)));
        assertEquals(0, table.getTheUnreadCount("2", 1, "1")); // what came meanwhile is read, as a text received in the open chat is
    }

    @Test
    public void groupsReadReceiptPickerListsItsMembersWhereUsersMayNotBeAddedToGroups() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("permissions").getJSONObject("4").put("cant_be_added_in_groups", 1);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the socket's listeners wait 3 s from boot
        driver = new AppDriver(seed);
        MainActivity home = Robolectric.buildActivity(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123")).setup().get();
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ContactsAndGroupsTest.makeGroup(home, "Team", "Bob")).setup().get();
        chat.findViewById(R.id.readReceipt).performClick();
        ReadReceiptUserSelectActvity select = Robolectric.buildActivity(ReadReceiptUserSelectActvity.class, shadowOf(chat).getNextStartedActivityForResult().intent).setup().get();
        RecyclerView members = select.findViewById(R.id.contactsList);
        AppDriver.waitFor(() -> members.getAdapter() != null && members.getAdapter().getItemCount() == 1);
        members.layout(0, 0, 1080, 1920);
        assertEquals("Bob", ((TextView) members.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.userName)).getText().toString().trim());
    }
}
