package com.torviro.troopim.activity.profile;

import static org.junit.Assert.assertEquals;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

import static org.robolectric.Shadows.shadowOf;

/**
 * Bob's app grants a private chat with Alice for one minute: her app sets its own timer for the
 * chat's end. When it goes off, the messages it covered burn, the others stay, and Bob is told so
 * that his side burns them too.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivateChatTimerTest {
    AppDriver driver;
    Socket bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        driver.stop();
    }

    @Test
    public void expiredTimerBurnsTheCoveredMessagesForBoth() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the app's socket setup skips a repeat within 3 s of boot
        driver = new AppDriver();
        Context context = RuntimeEnvironment.getApplication();
        ConversationTable table = ConversationTable.getInstance(context);
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> told = CallsTest.hears(bob, "end_private_chat");
        BlockingQueue<JSONObject> bobGot = new LinkedBlockingQueue<>();
        bob.on("receive_message", args -> bobGot.add(((JSONArray) args[0]).optJSONObject(0)));
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message_type", 0).put("entity", 1)
                .put("is_group", 0).put("message", "before the timer").put("android_dev_msg_id", "bob1"));
        waitFor(() -> table.getConversationMessages("2", 1, "1").size() == 1);

        // the screen that takes the private chat's events: the profile of a group with Bob, from its chat's title
        Intent groupChat = ContactsAndGroupsTest.makeGroup(home, "Team", "Bob");
        AppDriver.start(ChatActivity.class, groupChat).findViewById(R.id.chatName).performClick();
        ActivityController<GroupprofileActivity> profile = Robolectric.buildActivity(GroupprofileActivity.class, AppDriver.nextScreen()).setup();
        ShadowAlarmManager.setAutoSchedule(true);   // the device's alarms go off at their time
        SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        bob.emit("private_chat_permission", new JSONObject().put("entity_id", "1").put("permission", 1)
                .put("start_time", serverTime.format(new Date(ShadowSystem.currentTimeMillis()))).put("time", "1"));
        AppDriver.settle(2000);

        // while it runs, Alice writes to Bob: the chat shows its day in the private chat's colour, and the text is the private chat's
        profile.pause();
        Navigation.getInstance().chat(context, "2", 1, 0, 0, "", false, null);
        ActivityController<ChatActivity> opened = Robolectric.buildActivity(ChatActivity.class, AppDriver.nextScreen()).setup();
        ChatActivity chat = opened.get();
        waitFor(() -> AppSocket.mSocket.connected());
        ((EditText) chat.findViewById(R.id.newMessage)).setText("under the timer");
        chat.findViewById(R.id.sendMessage).performClick();
        assertEquals(3, bobGot.poll(10, TimeUnit.SECONDS).getInt("status"));
        RecyclerView list = chat.findViewById(R.id.rcvConversationList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView day = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chatNotificationLable);
        assertEquals(ContextCompat.getColor(chat, R.color.white_color), day.getCurrentTextColor());
        opened.pause();   // back to the profile
        profile.resume();

        // a minute on, the app's own timer for the chat's end goes off
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        waitFor(() -> !told.isEmpty());
        assertEquals("1", told.poll().optString("user_id"));
        List<ChatMessage> messages = table.getConversationMessages("2", 1, "1");
        assertEquals(2, messages.size());
        for (ChatMessage m : messages) {
            assertEquals(m.getMessage(), m.getMessage().equals("under the timer") ? 0 : 1, m.getStatus());
        }
    }
}
