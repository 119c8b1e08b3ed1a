/*
 * Tests the group profile screen against the in-test server while two socket.io clients, Bob and
 * Carol, queue the events the server sends them. Setup builds a two-member group through the app,
 * opens its profile from the chat title and waits for the app's socket. Each test acts on the
 * profile, or posts straight to the server under Bob's token. It then checks the payload number
 * the clients hear for that kind of change and what the profile shows afterwards. The helpers
 * switch pager tabs and idle the main looper before reading views.
 */
package com.torviro.troopim.activity.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.activity.group.CreateGroupPicContactsActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;

import io.socket.client.Socket;

/**
 * Alice logs in, makes the group "Team" with Bob from the member picker and opens its profile (the
 * screen the group's chat leads to). Bob and Carol, of her unit, are socket.io clients that hear
 * each change the server makes.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupProfileTest {
    AppDriver driver;
    /**
     * Both clients are closed in tearDown before the driver stops.
     */
    Socket bob, carol;
    /**
     * One queue per client, each filled by CallsTest.hears for a single event name; heard takes
     * from them oldest first.
     */
    BlockingQueue<JSONObject> bobHears, carolHears;
    /**
     * The group's id, read from the chat intent that making the group returns.
     */
    String groupId;
    GroupprofileActivity profile;
    CreateGroupPicContactsActivity picker; // the add-member picker the profile opened
    ShadowActivity.IntentForResult pick; // and the request that opened it

    @Before
    public void setUp() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        JSONObject seed = AppDriver.seed();
        // The seed is changed before the driver is built from it, giving the third seeded user
        // unit 1.
        seed.getJSONArray("users").getJSONObject(2).put("unit_id", 1);
        driver = new AppDriver(seed);
        // The clients connect and start listening before Alice logs in, so her changes are queued
        // from the first one on.
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        carol = CallsTest.connect(driver.server, "carol@stub.works", "carol123");
        bobHears = CallsTest.hears(bob, "group_updated");
        carolHears = CallsTest.hears(carol, "group_created");
        MainActivity home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        Intent chat = ContactsAndGroupsTest.makeGroup(home, "Team", "Bob");
        groupId = chat.getStringExtra("receiver_id");
        // The title click only records the profile's intent, and the profile is built from it on
        // the next line.
        AppDriver.start(ChatActivity.class, chat).findViewById(R.id.chatName).performClick(); // the group chat's title
        profile = AppDriver.start(GroupprofileActivity.class, AppDriver.nextScreen());
        // Setup ends only once the app's socket exists and is connected.
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
    }

    @After
    public void tearDown() throws Exception {
        bob.close();
        carol.close();
        driver.stop();
    }

    @Test
    public void membersAreShownAndTheGroupIsRenamed() throws Exception {
        RecyclerView members = members();
        // The list holds Alice and Bob, and row 0, Alice's, shows the Admin label in its
        // lastMessage field.
        assertEquals(2, members.getAdapter().getItemCount());
        assertEquals(profile.getString(R.string.Admin), ((TextView) row(members, 0).findViewById(R.id.lastMessage)).getText().toString());

        profile.findViewById(R.id.edit_group_name).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.newGroupName)).setText("Crew");
        dialog.findViewById(R.id.done).performClick();
        // The rename reaches Bob as a group_updated event with payload 1 and the new name.
        JSONObject heard = heard(bobHears);
        assertEquals(1, heard.getInt("payload"));
        assertEquals("Crew", heard.getString("group_name"));
    }

    @Test
    public void memberIsAddedAndRemoved() throws Exception {
        // Tapping Carol's row picks her, and next ends the picker; its result intent is handed to
        // the profile by hand as the answer to the recorded request.
        carolInAddMemberPicker().performClick();
        picker.findViewById(R.id.actionNext).performClick();
        shadowOf(profile).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());

        // Carol hears group_created for this group and Bob hears payload 6; the list then grows to
        // 3.
        assertEquals(groupId, heard(carolHears).getString("group_id"));
        assertEquals(6, heard(bobHears).getInt("payload"));
        RecyclerView members = members();
        AppDriver.waitFor(() -> members.getAdapter().getItemCount() == 3);

        // A new queue for Carol's group_updated events, opened after she joins.
        BlockingQueue<JSONObject> carolTold = CallsTest.hears(carol, "group_updated");
        // Removing Carol sends payload 7 to both clients, naming her id 3, and the list shrinks
        // back to 2.
        options(members, "Carol").findViewById(R.id.removeFromGroup).performClick();
        JSONObject heard = heard(carolTold);
        assertEquals(7, heard.getInt("payload"));
        assertEquals("3", heard.getString("group_members"));
        assertEquals(7, heard(bobHears).getInt("payload"));
        AppDriver.waitFor(() -> members.getAdapter().getItemCount() == 2);
    }

    /** In the add-member picker Alice taps Carol's admin mark, which picks Carol: the picker counts her with the group's two. */
    @Test
    public void adminMarkPicksTheMemberAndCountsHer() throws Exception {
        // The admin mark sits inside the row and picks her as well; the count shows the group's
        // two plus Carol, in brackets.
        carolInAddMemberPicker().findViewById(R.id.iv_groupAdmin).performClick();
        TextView count = picker.findViewById(R.id.add_member_count);
        assertEquals(View.VISIBLE, count.getVisibility());
        assertEquals("(3)", count.getText().toString());
    }

    @Test
    public void bobIsMadeAdminAndAliceLeaves() throws Exception {
        // Making Bob admin is heard as payload 8 with new_role 1, and row 1, Bob's, then shows the
        // Admin label.
        options(members(), "Bob").findViewById(R.id.makeAsAdmin).performClick();
        JSONObject heard = heard(bobHears);
        assertEquals(8, heard.getInt("payload"));
        assertEquals("1", heard.getString("new_role"));

        RecyclerView members = members();
        AppDriver.waitFor(() -> profile.getString(R.string.Admin).equals(((TextView) row(members, 1).findViewById(R.id.lastMessage)).getText().toString()));
        // Alice leaves through her own row, labelled Myself, and confirms with the dialog's
        // positive button; Bob hears payload 5 naming user 1.
        options(members, "Myself").findViewById(R.id.removeFromGroup).performClick();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        heard = heard(bobHears);
        assertEquals(5, heard.getInt("payload"));
        assertEquals("1", heard.getString("user_id"));
    }

    @Test
    public void chatIsClearedForEveryone() throws Exception {
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Tab 3 holds the delete options; choosing everyone and all messages, then confirming, is
        // heard as payload 9 with type 1.
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.tvEveryOne).performClick();
        profile.findViewById(R.id.rbAll).performClick();
        profile.findViewById(R.id.tvDeleteGroup).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tvYes).performClick();
        JSONObject heard = heard(bobHears);
        assertEquals(9, heard.getInt("payload"));
        assertEquals(1, heard.getInt("type"));
    }

    /** Bob, made admin, makes Alice a plain member: her own screen then offers her no change of the group. */
    @Test
    public void plainMemberIsOfferedNoChange() throws Exception {
        options(members(), "Bob").findViewById(R.id.makeAsAdmin).performClick();
        assertEquals(8, heard(bobHears).getInt("payload"));
        // Logging in straight to the server gets Bob's api key, which is sent as the token field
        // of the form body.
        String bobsKey = "token=" + AppDriver.login(driver.server, "bob@stub.works", "bob123").getJSONObject("user").getString("api_key");
        // Posted as Bob without going through Alice's app: payload 8 again, this time giving
        // member 1, Alice, role 2.
        AppDriver.post(driver.server, "/app/update-group-data", bobsKey + "&group_id=" + groupId + "&payload=8&member_id=1&user_role=2");
        RecyclerView members = members();
        // Waits until row 0, Alice's, no longer shows the Admin label.
        AppDriver.waitFor(() -> !profile.getString(R.string.Admin).equals(((TextView) row(members, 0).findViewById(R.id.lastMessage)).getText().toString()));

        Dialog bobsOptions = options(members, "Bob");
        // As a plain member, Alice sees both admin actions hidden in Bob's options.
        assertEquals(View.GONE, bobsOptions.findViewById(R.id.makeAsAdmin).getVisibility());
        assertEquals(View.GONE, bobsOptions.findViewById(R.id.removeFromGroup).getVisibility());
        bobsOptions.findViewById(R.id.close).performClick();
        profile.findViewById(R.id.edit_group_name).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The latest dialog is still the options sheet closed above, which shows that the
        // edit-name button opened nothing.
        assertEquals(bobsOptions, ShadowDialog.getLatestDialog()); // no name dialog
    }

    /** With the group's profile in front, Bob deletes everywhere a file he sent the group: Alice's copy reads as taken back, and her Docs leave it out. */
    @Test
    public void bobsDeleteOfHisFileReadsAsTakenBack() throws Exception {
        // Bob sends a file message to the group over his own socket, with empty text and an
        // attachment path.
        bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", groupId).put("is_group", 1).put("entity", 2)
                .put("message_type", 1).put("message", "").put("attachment", "attachments/9/plan.pdf").put("android_dev_msg_id", "bob1"));
        ConversationTable table = ConversationTable.getInstance(profile);
        // Waits until Alice's local table holds a message whose sender is Bob, id 2, and then
        // takes the first such message.
        AppDriver.waitFor(() -> table.getConversationMessages(groupId, 2, "1").stream().anyMatch(m -> "2".equals(m.getMessageSenderId())));
        ChatMessage file = table.getConversationMessages(groupId, 2, "1").stream().filter(m -> "2".equals(m.getMessageSenderId())).findFirst().get();
        // Bob's delete names that stored id, and the local copy must then carry status 2.
        bob.emit("delete_message", new JSONObject().put("message_id", file.getMsgId()).put("sender_id", "2").put("receiver_id", groupId).put("is_group", 1));
        AppDriver.waitFor(() -> table.getConversationMessages(groupId, 2, "1").stream().anyMatch(m -> file.getMsgId().equals(m.getMsgId()) && m.getStatus() == 2));
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(4);
        // Tab 4 and its documents switch show the documents list, which must stay hidden because
        // its only document was taken back.
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.doc_view).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, profile.findViewById(R.id.documentsList).getVisibility());
    }

    /** What the socket.io client hears next, the app running meanwhile (10 s at most). */
    static JSONObject heard(BlockingQueue<JSONObject> queue) throws Exception {
        // poll takes the oldest event, so each call uses up one event and the next call sees the
        // one after it.
        CallsTest.until(() -> !queue.isEmpty());
        return queue.poll();
    }

    /** The Users tab's list, as the tab shows it. */
    RecyclerView members() {
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(1);
        // Page 1 is the Users tab; idling the main looper lets the pager build that page before
        // the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return profile.findViewById(R.id.groupMemebers);
    }

    /** Taps the member in the Users tab; returns the options sheet that opens for him. */
    Dialog options(RecyclerView members, String name) {
        // Scans rows from the top by trimmed name; a name that is not among the laid-out rows ends
        // in an exception, because row then finds no holder.
        int at = 0;
        while (!name.equals(((TextView) row(members, at).findViewById(R.id.userName)).getText().toString().trim())) at++;
        row(members, at).performClick();
        // After idling, the latest dialog is the sheet opened for that member.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    /** Opens the add-member picker from the members tab; Carol's row in it. */
    private View carolInAddMemberPicker() throws Exception {
        members();
        profile.findViewById(R.id.iv_addMember).performClick();
        // The picker is built by hand from the recorded request, with the profile set as its
        // calling activity, as if it had been started for a result.
        pick = shadowOf(profile).getNextStartedActivityForResult();
        ActivityController<CreateGroupPicContactsActivity> controller = Robolectric.buildActivity(CreateGroupPicContactsActivity.class, pick.intent);
        shadowOf(controller.get()).setCallingActivity(profile.getComponentName());
        picker = controller.setup().get();
        RecyclerView contacts = picker.findViewById(R.id.contactsList);
        // The contacts load after setup, so the wait runs until the adapter exists and has rows.
        AppDriver.waitFor(() -> contacts.getAdapter() != null && contacts.getAdapter().getItemCount() > 0);
        // Same scan as options, over the picker's contacts.
        int at = 0;
        while (!"Carol".equals(((TextView) row(contacts, at).findViewById(R.id.userName)).getText().toString().trim())) at++;
        return row(contacts, at);
    }

    static View row(RecyclerView list, int position) {
        // Measures and lays the list out at 1080 by 1920 px so rows get bound; only positions laid
        // out within that height have a holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Alice shows her own deletion options; Bob, made admin, adds Carol meanwhile: the options she chose stay shown. */
    @Test
    public void selfOptionsChosenStayAfterAnotherAdminsChange() throws Exception {
        options(members(), "Bob").findViewById(R.id.makeAsAdmin).performClick();
        assertEquals(8, heard(bobHears).getInt("payload"));
        ((ViewPager) profile.findViewById(R.id.viewpager)).setCurrentItem(3);
        // Tab 3's self option is chosen before Bob's change arrives.
        shadowOf(Looper.getMainLooper()).idle();
        profile.findViewById(R.id.tvSelf).performClick();
        String bobsKey = "token=" + AppDriver.login(driver.server, "bob@stub.works", "bob123").getJSONObject("user").getString("api_key");
        // Bob, now admin, adds Carol through a direct server call; group_members is a form-encoded
        // JSON array holding her id 3.
        AppDriver.post(driver.server, "/app/add-group-members", bobsKey + "&group_id=" + groupId + "&group_members=%5B%223%22%5D");
        assertEquals(groupId, heard(carolHears).getString("group_id"));
        AppDriver.settle(1000); // Alice's app takes the change
        // The self options chosen before the change are still the ones showing.
        assertEquals(View.VISIBLE, profile.findViewById(R.id.rlSelf).getVisibility());
        assertEquals(View.GONE, profile.findViewById(R.id.rlEveryOne).getVisibility());
    }
}
