/*
 * Runs the app on home under Robolectric and plays other users' socket and server events at it,
 * then checks the local conversation table, the socket's static state, the notifications and
 * home's list rows. Before each test the app is logged in, home is built through an
 * ActivityController so tests can pause, stop, restart and resume it, and the app's socket must be
 * connected. Helpers carry the shared steps: bobsChat() opens Bob's chat from the contacts tab and
 * leaves home stopped, homesRow() and bobsLines() read what home and the notifications show, and
 * bobCreatesAndRenamesAGroup() acts through the server's HTTP routes. Events arrive
 * asynchronously, so most checks poll with waitFor, while time moves through the shadow clock and
 * main looper.
 */
package com.torviro.troopim.activity.chat.recent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.NewCall.NewCallerPreview;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.util.DataSource;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import io.socket.client.Ack;
import io.socket.client.Socket;

/**
 * Alice sits on home while the server tells her of other users' doings: a group Bob creates and
 * renames is stored under its name (on home and in a chat), a favourite marked on her other device
 * shows, Bob's call rings, his private chat request is taken, Carol's unanswered one ends, a
 * private chat's end alarm ends it, his text is notified once she has left the app from home, and
 * his recalled text and missed call read on home and in the notification as the chat words them.
 * Dropped by the server, home connects again once the network is back, and counts each text that came meanwhile once.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Used for string resources, shared preferences and system services such as the notification
     * manager.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    /**
     * Kept so tests can drive home's lifecycle, for example stopping it to stand for pressing Home
     * and later restarting it; home is the activity instance it built.
     */
    private ActivityController<MainActivity> homeScreen;
    private MainActivity home;

    @Before
    public void start() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        // setup() runs create, start and resume, so each test begins with home in the foreground.
        homeScreen = Robolectric.buildActivity(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123")).setup();
        home = homeScreen.get();
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
    }

    @After
    public void stop() throws Exception {
        // Only the driver is stopped here; each test closes any sockets it opened itself.
        driver.stop();
    }

    @Test
    public void groupBobCreatesAndRenamesIsStoredUnderItsName() throws Exception {
        bobCreatesAndRenamesAGroup();
    }

    /** Bob creates a group with Alice and renames it: her app stores it under each name. */
    private void bobCreatesAndRenamesAGroup() throws Exception {
        // Bob logs in over the server's HTTP login; his api_key then goes into each form body as
        // token.
        String bob = "token=" + AppDriver.login(driver.server, "bob@stub.works", "bob123").getJSONObject("user").getString("api_key");
        // group_members is a URL-encoded JSON array that holds only Alice's id; the group's id is
        // read from the response for the lookups below.
        String groupId = AppDriver.post(driver.server, "/app/create-group-new", bob + "&group_name=Crew&group_members="
                + URLEncoder.encode("[\"1\"]", "UTF-8")).getJSONObject("group_data").getString("group_id");
        ConversationTable table = ConversationTable.getInstance(app);
        // The second argument is the entity kind: 2 here for the group, while Bob's one-to-one
        // chat is looked up with 1 further down.
        AppDriver.waitFor(() -> "Crew".equals(table.getTheUserName(groupId, 2)));

        // The rename uses the same token and group id; the wait below shows that the stored name
        // follows it from Crew to Team.
        AppDriver.post(driver.server, "/app/update-group-data", bob + "&group_id=" + groupId + "&group_name=Team&payload=1");
        AppDriver.waitFor(() -> "Team".equals(table.getTheUserName(groupId, 2)));
    }

    @Test
    public void homeConnectsAgainWhenTheNetworkIsBack() throws Exception {
        // The server drops user 1's connection, so the app sees a disconnect it did not cause.
        driver.server.drop("1");
        AppDriver.waitFor(() -> !AppSocket.mSocket.connected());
        // Tells the app that connectivity changed; together with the settle below, this is what
        // has to bring the socket back.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.settle(5000);   // the receiver tells the open screen about 4 s later
        AppDriver.waitFor(() -> AppSocket.mSocket.connected());
    }

    @Test
    public void textsBobSentWhileHerNetworkWasDownCountOnceOnHome() throws Exception {
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        // Capacity two, one slot for the server's ack of each text.
        BlockingQueue<Object> sent = new ArrayBlockingQueue<>(2);
        // Opens the chats tab, whose recent list holds the unread count checked at the end.
        home.findViewById(R.id.tabChats).performClick();
        driver.server.drop("1");
        AppDriver.waitFor(() -> !AppSocket.mSocket.connected());
        // Both texts go to the server while Alice's socket is down, so she can get them only
        // through the sync after she returns.
        for (String text : new String[]{"one", "two"}) {
            bob.emit("send_message", new JSONObject().put("receiver_id", "1").put("is_group", 0)
                    .put("entity", 1).put("message_type", 0).put("message", text).put("android_dev_msg_id", text), (Ack) args -> sent.add(args[0]));
            // Waits for each ack before sending the next text, so both are held by the server
            // before she reconnects.
            assertNotNull(sent.poll(10, TimeUnit.SECONDS));
        }
        ShadowSystemClock.advanceBy(Duration.ofSeconds(11)); // the app syncs at most every 10 s
        homeScreen.pause().stop();   // her network is back: she comes back to home, which connects and syncs
        homeScreen.restart().resume();
        // Bob's one-to-one conversation with Alice: both texts must be stored once, not twice.
        AppDriver.waitFor(() -> ConversationTable.getInstance(app).getConversationMessages("2", 1, "1").size() == 2);
        AppDriver.settle(2000);   // the sync's answers are stored
        RecyclerView recent = home.findViewById(R.id.recentList);
        // A RecyclerView binds no rows until it is measured and laid out, so the list is given a
        // phone-sized frame first.
        recent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recent.layout(0, 0, 1080, 1920);
        // Expecting 2 fails if a text is counted twice across the reconnect and the sync.
        assertEquals("2", ((TextView) recent.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.unreadCount)).getText().toString());
        bob.close();
    }

    @Test
    public void groupBobCreatesAndRenamesWhileAliceIsInAChatIsStored() throws Exception {
        // With Bob's chat open and home stopped, the group events still have to reach the table.
        bobsChat();
        bobCreatesAndRenamesAGroup();
    }

    @Test
    public void favouriteMarkedOnAnotherDeviceShowsOnHome() throws Exception {
        // A second socket logged in as Alice, acting as her other device.
        Socket phone = CallsTest.connect(driver.server, "alice@stub.works", "alice123"); // Alice's other device
        // Entity 2 of type 1 is Bob's one-to-one chat.
        phone.emit("mark_favourite", new JSONObject().put("entity_id", "2").put("entity_type", 1).put("is_favourite", 1));
        // contactList is home's in-memory list; the wait ends when Bob's entry shows as a
        // favourite.
        AppDriver.waitFor(() -> home.contactList.stream().anyMatch(c -> "2".equals(c.getUserId()) && c.getIsFavourite() == 1));
        phone.close();
    }

    @Test
    public void bobsCallRingsOnHome() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0)); // tones outlast the test: no looping restarts
        // Overlay drawing and the video call permissions are granted up front, so the app's checks
        // on them do not stop the ringing.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(app).grantPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST);
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        // The participants map is keyed by user id, with Bob as host and Alice not yet answered.
        JSONObject parties = new JSONObject().put("1", new JSONObject().put("user_id", "1").put("status", 0))
                .put("2", new JSONObject().put("user_id", "2").put("status", 1).put("is_host", 1));
        BlockingQueue<JSONObject> placed = new ArrayBlockingQueue<>(1);
        // The ack's second argument holds the placed call, whose call_id is needed to end it.
        bob.emit("initiate_call", new JSONObject().put("user_id", "2").put("call_type", 3).put("participants", parties),
                (Ack) args -> placed.add((JSONObject) args[1]));
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        assertNotNull(AppDriver.startedService(NewCallerPreview.class).get());
        // take() blocks until the ack has arrived, so the end always names a real call.
        bob.emit("end_call", new JSONObject().put("call_id", placed.take().getString("call_id")).put("user_id", "2"));
        // iscallPreview is cleared once the preview closes.
        AppDriver.waitFor(() -> !Helper.iscallPreview); // Bob hangs up: the preview closes
        bob.close();
    }

    /** Bob's chat, opened from his row in home's contacts; home is left behind. */
    private ActivityController<ChatActivity> bobsChat() throws Exception {
        home.findViewById(R.id.tabContacts).performClick();
        RecyclerView contacts = home.findViewById(R.id.contactList);
        // Waits for the contacts list to load before it is laid out and searched.
        AppDriver.waitFor(() -> contacts.getAdapter().getItemCount() > 0);
        contacts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 1080, 1920);
        // Walks the rows by their shown name until it finds Bob; he must be among the rows laid
        // out in the 1920-pixel frame, because rows off screen have no view holder.
        int bob = 0;
        while (!"Bob".equals(((TextView) contacts.findViewHolderForAdapterPosition(bob).itemView.findViewById(R.id.userName)).getText().toString().trim())) bob++;
        contacts.findViewHolderForAdapterPosition(bob).itemView.performClick();
        // Home is paused and stopped as Android does when another screen covers it, so later
        // events reach a stopped home.
        homeScreen.pause().stop();
        // Starts the chat from the intent home issued on the click.
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // The socket must still be connected after the switch to the chat.
        AppDriver.waitFor(() -> AppSocket.mSocket.connected());
        return chat;
    }

    @Test
    public void bobsPrivateChatRequestOnHomeIsGrantedInHisChat() throws Exception {
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> answered = CallsTest.hears(bob, "private_chat_permission");
        // entity_id is Alice's id, and time is the chat's length in minutes, as the alarm test
        // further down times it.
        bob.emit("init_private_chat", new JSONObject().put("entity_id", "1").put("time", "15"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The request must show as a notification whose text names Bob.
        AppDriver.waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("request from Bob")));
        bobsChat().get().findViewById(R.id.privateChat).performClick();   // his request is granted, not asked again
        // Permission 1 means granted.
        assertEquals(1, answered.poll(10, TimeUnit.SECONDS).getInt("permission"));
        bob.close();
    }

    @Test
    public void carolsUnansweredRequestEndsAndBobsGrantedChatIsKept() throws Exception {
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123"), carol = CallsTest.connect(driver.server, "carol@stub.works", "carol123");
        BlockingQueue<JSONObject> ended = CallsTest.hears(carol, "end_private_chat");
        ShadowAlarmManager.setAutoSchedule(true);   // the device's alarms go off at their time
        carol.emit("init_private_chat", new JSONObject().put("entity_id", "1").put("time", "15"));
        // Server times are formatted in GMT as yyyy-MM-dd HH:mm:ss; start_time is the shadow
        // clock's now, so Bob's granted chat starts at once.
        SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        bob.emit("private_chat_permission", new JSONObject().put("entity_id", "1").put("permission", 1)
                .put("start_time", serverTime.format(new Date(ShadowSystem.currentTimeMillis()))).put("time", "15"));
        // Bob's chat is active, and the active list holds two entries: Bob's granted chat and
        // Carol's pending request.
        AppDriver.waitFor(() -> Helper.getInstance().getTheBurnoutUserAvailable("2", 1) && AppSocket.activeBurnOutUsersList.size() == 2);
        // The active users are also kept in shared preferences as JSON, and Bob's entry must be
        // there.
        assertTrue(app.getSharedPreferences("com.torviro.troopim_SP", 0).getString("burnout_users_array", "").contains("\"user_id\":\"2\""));

        // the app times the request from the device's wall clock: Robolectric's clock goes there, and 31 s on
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() + 31_000 - ShadowSystem.currentTimeMillis()));
        // Runs the alarms due after the jump, which end Carol's request.
        shadowOf(Looper.getMainLooper()).idle();
        // The end reaches Carol naming Alice, id 1; Bob's granted chat was not ended with it.
        assertEquals("1", ended.poll(10, TimeUnit.SECONDS).getString("user_id"));
        bob.close();
        carol.close();
    }

    @Test
    public void carolsRequestUnansweredWhileAliceIsInBobsChatEnds() throws Exception {
        Socket carol = CallsTest.connect(driver.server, "carol@stub.works", "carol123");
        BlockingQueue<JSONObject> ended = CallsTest.hears(carol, "end_private_chat");
        bobsChat();
        ShadowAlarmManager.setAutoSchedule(true);   // the device's alarms go off at their time
        carol.emit("init_private_chat", new JSONObject().put("entity_id", "1").put("time", "15"));
        // One entry only: Carol's pending request.
        AppDriver.waitFor(() -> AppSocket.activeBurnOutUsersList.size() == 1);
        // The same jump as in the test above: to the device's wall clock and then 31 s past it.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() + 31_000 - ShadowSystem.currentTimeMillis()));
        // Runs the alarms now due while Alice is still in Bob's chat.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1", ended.poll(10, TimeUnit.SECONDS).getString("user_id"));
        carol.close();
    }

    @Test
    public void privateChatsEndAlarmOnHomeBurnsItsTextAndTellsBob() throws Exception {
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> asked = CallsTest.hears(bob, "init_private_chat"), ended = CallsTest.hears(bob, "end_private_chat");
        ActivityController<ChatActivity> chat = bobsChat();
        chat.get().findViewById(R.id.privateChat).performClick();
        // The length Alice asked for, in minutes, which sets how far the looper is moved later.
        String minutes = asked.poll(10, TimeUnit.SECONDS).getString("time");
        SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        ShadowAlarmManager.setAutoSchedule(true);   // the device's alarms go off at their time
        bob.emit("private_chat_permission", new JSONObject().put("entity_id", "1").put("permission", 1)
                .put("start_time", serverTime.format(new Date(ShadowSystem.currentTimeMillis()))).put("time", minutes));
        // The reply grants the chat; is_burnout_active is set once the chat enters that mode.
        AppDriver.waitFor(() -> ChatActivity.is_burnout_active);
        ((EditText) chat.get().findViewById(R.id.newMessage)).setText("under the timer");
        chat.get().findViewById(R.id.sendMessage).performClick();
        ConversationTable table = ConversationTable.getInstance(app);
        // Waits for a stored message with status 3, the kind that the end of the chat must clear
        // below.
        AppDriver.waitFor(() -> table.getConversationMessages("2", 1, "1").stream().anyMatch(m -> m.getStatus() == 3));
        // The chat is closed and home is brought back, so the end alarm fires while home is
        // showing.
        chat.pause().stop().destroy();   // back to home
        homeScreen.restart().resume();

        // Moves a minute past the chat's length so the end alarm fires; if the asked time is 15,
        // the looper moves 16 minutes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(minutes) + 1));
        assertEquals("1", ended.poll(10, TimeUnit.SECONDS).getString("user_id"));
        // Bob is no longer listed as being in a private chat.
        assertFalse(Helper.getInstance().getTheBurnoutUserAvailable("2", 1));
        // The burned text leaves no status-3 message in the table.
        AppDriver.waitFor(() -> table.getConversationMessages("2", 1, "1").stream().noneMatch(m -> m.getStatus() == 3));
        home.findViewById(R.id.tabChats).performClick();
        RecyclerView recent = home.findViewById(R.id.recentList);
        AppDriver.waitFor(() -> {   // the list reloads from the table once the burn is stored
            recent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            recent.layout(0, 0, 1080, 1920);
            RecyclerView.ViewHolder row = recent.findViewHolderForAdapterPosition(0);
            return row != null && app.getString(R.string.You_deleted_this_message).equals(((TextView) row.itemView.findViewById(R.id.lastMessage)).getText().toString());
        });
        bob.close();
    }

    /** The last message of home's first row, as home shows it. */
    private String homesRow() {
        RecyclerView recent = home.findViewById(R.id.recentList);
        recent.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recent.layout(0, 0, 1080, 1920);
        RecyclerView.ViewHolder row = recent.findViewHolderForAdapterPosition(0);
        // An empty string when the list has no first row, so callers can keep polling.
        return row == null ? "" : ((TextView) row.itemView.findViewById(R.id.lastMessage)).getText().toString();
    }

    /** The lines of Bob's notifications, as the notification shade lists them. */
    private String bobsLines() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notifications titled Bob are kept, and their lines are joined into one string for
        // contains checks; Arrays.toString gives "null" for one with no lines.
        return shadowOf(manager).getAllNotifications().stream().filter(n -> "Bob".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .map(n -> Arrays.toString(n.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES))).collect(Collectors.joining());
    }

    @Test
    public void bobsRecalledTextAndMissedCallReadOnHomeAndInTheNotificationAsTheChatWordsThem() throws Exception {
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        ConversationTable table = ConversationTable.getInstance(app);
        home.findViewById(R.id.tabChats).performClick();
        homeScreen.pause().stop();   // she presses Home; Bob's text is notified
        // Sent while home is stopped, so the app must post a notification for it.
        bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message", "oops").put("message_type", 0)
                .put("entity", 1).put("is_group", 0).put("message_id", "0").put("android_dev_msg_id", "oops"));
        AppDriver.waitFor(() -> bobsLines().contains("oops"));
        // The recall names the message by the id Alice's table stored for Bob's first message.
        bob.emit("delete_message", new JSONObject().put("message_id", table.getConversationMessages("2", 1, "1").get(0).getMsgId())
                .put("sender_id", "2").put("receiver_id", "1").put("is_group", 0));   // he takes it back
        // Home's first row must show the recalled wording, not the text.
        AppDriver.waitFor(() -> app.getString(R.string.This_message_was_recalled).equals(homesRow()));
        AppDriver.waitFor(() -> bobsLines().contains(app.getString(R.string.This_message_was_recalled)));
        // The original text must be gone from the notification lines too.
        assertFalse(bobsLines().contains("oops"));

        // Bob rings her and hangs up before she answers
        JSONObject parties = new JSONObject().put("1", new JSONObject().put("user_id", "1").put("status", 0))
                .put("2", new JSONObject().put("user_id", "2").put("status", 1).put("is_host", 1));
        BlockingQueue<JSONObject> placed = new ArrayBlockingQueue<>(1);
        bob.emit("initiate_call", new JSONObject().put("user_id", "2").put("call_type", 3).put("participants", parties),
                (Ack) args -> placed.add((JSONObject) args[1]));
        // Ended before Alice answers, so the call counts as missed.
        bob.emit("end_call", new JSONObject().put("call_id", placed.take().getString("call_id")).put("user_id", "2"));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> "Bob".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                && String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).startsWith(app.getString(R.string.you_missed_voicecall))));
        // The missed call must not push the recalled line out of Bob's notification.
        assertTrue(bobsLines().contains(app.getString(R.string.This_message_was_recalled)));
        homeScreen.restart().resume();
        // Back on home, the first row shows the missed call as its last message.
        AppDriver.waitFor(() -> homesRow().startsWith(app.getString(R.string.you_missed_voicecall)));
        bob.close();
    }

    @Test
    public void bobsTextIsNotifiedOnceAliceHasLeftTheAppFromHome() throws Exception {
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        ConversationTable table = ConversationTable.getInstance(app);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String text : new String[]{"on home", "away"}) {
            int before = table.getConversationMessages("2", 1, "1").size();
            // A unique device message id for each send; the key derived from it and both users'
            // ids encrypts the text as Bob's app would.
            String devId = "bob" + System.nanoTime(), key = Helper.getInstance().getTheEncryptionSecretKey(app, "2", "1", 1, devId);
            bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message_type", 0).put("entity", 1)
                    .put("is_group", 0).put("message_id", "0").put("android_dev_msg_id", devId).put("message", Helper.getInstance().cryptLibEncryptMessage(text, key, 1, "1")));
            // Waits for exactly this one text to be stored.
            AppDriver.waitFor(() -> table.getConversationMessages("2", 1, "1").size() == before + 1);
            // Runs the posted main-thread work, so any notification has been posted before the
            // checks.
            shadowOf(Looper.getMainLooper()).idle();
            if (text.equals("on home")) {   // seen on home: not notified; then she presses Home
                // No notification titled Bob while home is showing.
                assertFalse(shadowOf(manager).getAllNotifications().stream().anyMatch(n -> "Bob".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))));
                homeScreen.pause().stop();
            }
        }
        // The text sent after she left home must appear as Bob's notification text.
        AppDriver.waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> "Bob".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))
                && "away".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)))));
        bob.close();
    }
}
