/*
 * Drives Alice's logged-in app against the stub server and checks two actions on Bob's profile
 * screen, each reached through the same navigation in bobsProfile. In the first test Bob sends a
 * text and an attachment message, Alice picks the messages option on the profile's third page and
 * confirms, and only the attachment message remains in her conversation table. In the second a
 * second socket logged in as Alice mutes another conversation and stars Bob; the profile's mute
 * switch stays off, and her unstar tap on the phone reaches that socket as a mark_favourite event.
 * Extra sockets live in fields so that tearDown can close them.
 */
package com.torviro.troopim.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.R;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

/**
 * On Bob's profile Alice clears the messages of their chat through the server; the files stay.
 */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileSettingsTest {
    /**
     * Set in every test before anything else, because tearDown stops it unconditionally.
     */
    AppDriver driver;
    /**
     * Extra clients of the stub server; each stays null in the test that doesn't open it, hence
     * the null checks in tearDown.
     */
    Socket bob, alicesTablet;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        if (alicesTablet != null) alicesTablet.close();
        // The driver holds the server, so the clients are closed before it stops.
        driver.stop();
    }

    @Test
    public void clearingMessagesKeepsTheFiles() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        // Bob's messages are emitted live, so Alice's socket has to be connected first or they
        // would not reach her app now.
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        // Type 0 with text and no attachment; the next is type 1 with an attachment path and no
        // text, so the two messages can be told apart by type.
        bob.emit("send_message", message("bob1", 0, "hello", ""));
        bob.emit("send_message", message("bob2", 1, "", "attachments/9/plan.pdf"));
        ConversationTable table = ConversationTable.getInstance(RuntimeEnvironment.getApplication());
        // Conversation of user "2" (Bob), entity 1, seen by user "1" (Alice); both messages must
        // be stored before the clear runs.
        waitFor(() -> table.getConversationMessages("2", 1, "1").size() == 2);

        OtherProfileActivity profile = bobsProfile(home);
        ((ViewPager) profile.findViewById(R.id.container)).setCurrentItem(2);
        // Runs the queued main-thread work so the third page, index 2, is built before its buttons
        // are clicked.
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.rbMessages).performClick();
        // Submitting queues a confirmation dialog, which the idle below makes current.
        profile.findViewById(R.id.tvSubmitOption).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.tvYes).performClick();

        // Waits for the server-driven delete to reach the table: two messages become one.
        waitFor(() -> table.getConversationMessages("2", 1, "1").size() == 1);
        List<ChatMessage> left = table.getConversationMessages("2", 1, "1");
        // The survivor is type 1, the attachment message, so only the text "hello" was cleared.
        assertEquals(1, left.get(0).getMessageType());
    }

    @Test
    public void changesOnHerOtherDeviceShowOnBobsProfileOnlyForHim() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3));
        driver = new AppDriver();
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        OtherProfileActivity profile = bobsProfile(home);
        shadowOf(Looper.getMainLooper()).idle();

        alicesTablet = CallsTest.connect(driver.server, "alice@stub.works", "alice123");
        // Collects every mark_favourite payload the tablet hears, in arrival order.
        BlockingQueue<JSONObject> marked = new ArrayBlockingQueue<>(4);
        alicesTablet.on("mark_favourite", args -> marked.add((JSONObject) args[0]));
        alicesTablet.emit("mute_conversation", new JSONObject().put("entity_id", "3").put("entity_type", 1).put("is_muted", 1)); // she mutes Carol there
        alicesTablet.emit("mark_favourite", new JSONObject().put("entity_id", "2").put("entity_type", 1).put("is_favourite", 1)); // and stars Bob
        // Alice's phone now holds Bob ("2") as favourite, which shows that the tablet's events
        // have reached it.
        waitFor(() -> ConversationTable.getInstance(RuntimeEnvironment.getApplication()).getTheuserFavouriteStatus("2") == 1);
        // Extra time so that the mute for Carol ("3"), emitted first, has surely been handled
        // before the switch is read.
        AppDriver.settle(500);
        assertFalse(((CompoundButton) profile.findViewById(R.id.pinMuteStatus)).isChecked()); // Bob is not muted

        profile.findViewById(R.id.favourite_button).performClick(); // she unstars Bob on the phone
        // Waits up to 10 s; the test expects the first payload the tablet hears to be the phone's
        // unstar, with is_favourite 0.
        JSONObject tap = marked.poll(10, TimeUnit.SECONDS);
        assertEquals(0, tap.getInt("is_favourite"));
    }

    /** Bob's profile, from his sheet among the members of a group with him. */
    private static OtherProfileActivity bobsProfile(MainActivity home) throws Exception {
        // Creates the group "Team" with Bob, opens its chat and taps the title, which opens the
        // group's profile.
        AppDriver.start(ChatActivity.class, ContactsAndGroupsTest.makeGroup(home, "Team", "Bob")).findViewById(R.id.chatName).performClick();
        GroupprofileActivity group = AppDriver.start(GroupprofileActivity.class, AppDriver.nextScreen());
        ((ViewPager) group.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Lets the switch to the members page, index 1, finish before its rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView members = group.findViewById(R.id.groupMemebers);
        // Scans rows from 0 until the trimmed name is "Bob", so the test does not depend on the
        // members' order.
        int at = 0;
        while (!"Bob".equals(((TextView) GroupProfileTest.row(members, at).findViewById(R.id.userName)).getText().toString().trim())) at++;
        GroupProfileTest.row(members, at).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Tapping a member opens a dialog whose view-profile entry starts OtherProfileActivity.
        ShadowDialog.getLatestDialog().findViewById(R.id.viewProfile).performClick();
        return AppDriver.start(OtherProfileActivity.class, AppDriver.nextScreen());
    }

    /** Bob's message to Alice, as his app sends it. */
    static JSONObject message(String devId, int type, String text, String attachment) throws Exception {
        // Sender "2" is Bob and receiver "1" is Alice; devId becomes android_dev_msg_id, so each
        // call needs its own.
        return new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("is_group", 0).put("entity", 1)
                .put("message_type", type).put("message", text).put("attachment", attachment).put("android_dev_msg_id", devId);
    }
}
