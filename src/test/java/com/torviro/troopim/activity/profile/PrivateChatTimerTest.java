package com.torviro.troopim.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import android.widget.TextView;

import androidx.core.content.ContextCompat;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;

import io.socket.client.Socket;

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
        driver = new AppDriver();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the app's socket setup skips a repeat within 3 s of boot
        driver.loginAndRestore("alice@stub.works", "alice123");
        Context context = RuntimeEnvironment.getApplication();
        ConversationTable table = ConversationTable.getInstance(context);
        stored(table, "101", 1, "before the timer");
        stored(table, "102", 3, "under the timer");

        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> told = CallsTest.hears(bob, "end_private_chat");
        ActivityController<GroupprofileActivity> profile = Robolectric.buildActivity(GroupprofileActivity.class, new Intent().putExtra("group_id", "1")).setup(); // the screen that takes the socket's events
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());

        SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        bob.emit("private_chat_permission", new JSONObject().put("entity_id", "1").put("permission", 1)
                .put("start_time", serverTime.format(new Date())).put("time", "1"));
        AppDriver.settle(2000);
        // while it runs, the chat with Bob shows its day in the private chat's colour
        profile.pause();
        ActivityController<ChatActivity> opened = Robolectric.buildActivity(ChatActivity.class, new Intent().putExtra("receiver_id", "2").putExtra("entityType", 1)).setup();
        ChatActivity chat = opened.get();
        RecyclerView list = chat.findViewById(R.id.rcvConversationList);
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        TextView day = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.chatNotificationLable);
        assertEquals(ContextCompat.getColor(chat, R.color.white_color), day.getCurrentTextColor());
        opened.pause();   // back to the profile
        profile.resume();
        // the app's own timer for the chat's end goes off
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        waitFor(() -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();

        waitFor(() -> !told.isEmpty());
        assertEquals("1", told.poll().optString("user_id"));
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
