/*
 * Logs Bob in against the stub server before each test, with the clock moved 3 s past boot, and
 * drives the app's background services directly. Offline catch-up and contact sync get a change
 * placed on the server, then the test polls the local tables until it lands. Other tests watch the
 * shared AppSocket.mSocket: the closing service must drop it and wipe a refused session, and the
 * background service must follow the network away and back. The alarm tests connect Alice on her
 * own socket, have her grant Bob one minute of private chat or tracking, send his screens to the
 * background and move the main looper 65 s on, then check which end event reached Alice and that
 * local state was cleared.
 */
package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.app.AlarmManager;
import android.widget.EditText;
import android.os.Looper;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;

import com.torviro.troopim.socket.AppSocket;

import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.activity.profile.GroupprofileActivity;
import com.torviro.troopim.database.UsersTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import io.socket.client.Socket;


/** The background services that catch up after the connection was away, close and keep the app alive. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    private AppDriver app;
    /**
     * The intent loginAndRestore returns, reused to start the home screen.
     */
    private Intent home;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        home = app.loginAndRestore("bob@stub.works", "bob123");
    }

    @After
    public void stop() throws Exception {
        // Alice is connected only by the alarm tests.
        if (alice != null) alice.close();
        app.stop();
    }

    @Test
    public void offlineServiceStoresTheMissedMessages() throws Exception {
        // The returned object carries the message_id the store gave it, which the checks below
        // compare with.
        JSONObject missed = app.server.store.addMessage(new JSONObject().put("sender_id", "1").put("receiver_id", "2")
                .put("message", "while you were away").put("message_type", 0).put("entity", 1).put("local_id", "m-away"));
        ConversationTable table = ConversationTable.getInstance(RuntimeEnvironment.getApplication());
        // The work is handed straight to onHandleWork instead of being queued.
        Robolectric.buildService(ServiceOfflineMesssagesOreo.class).create().get().onHandleWork(new Intent());
        // Polls up to 50 rounds of 100 ms; the assertion after it reports the mismatch if the id
        // never arrives.
        for (int i = 0; i < 50 && !missed.getString("message_id").equals(table.getTheLastMessageId()); i++) AppDriver.settle(100);
        assertEquals(missed.getString("message_id"), table.getTheLastMessageId());
    }

    private static void leftTheApp(Context context) {
        // A launcher component, not the app, is made the front screen, so the app counts as left.
        AppDriver.inFront(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
    }

    /** The user has left the app, and the network's return starts the background service, which connects the socket. */
    private static void socketInTheBackground(Context context) throws Exception {
        leftTheApp(context);
        // The broadcast stands for the network's return; the job scheduled for
        // BackgroundServiceForOreo is then run through AppDriver.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.scheduledJob(BackgroundServiceForOreo.class);
        // Up to 100 rounds of 100 ms, 10 s in all.
        for (int i = 0; i < 100 && !(AppSocket.mSocket != null && AppSocket.mSocket.connected()); i++) AppDriver.settle(100);
        assertTrue(AppSocket.mSocket.connected());
    }

    /** The network goes (null) or comes back; the app is told about 4 s later, and its socket follows. */
    private static void network(Context context, android.net.NetworkInfo network) throws Exception {
        // Null active network info means no connection.
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Loops while the socket still contradicts the network, connected with it gone or
        // disconnected with it back; the 10 s limit covers the delay of about 4 s.
        for (int i = 0; i < 100 && AppSocket.mSocket.connected() == (network == null); i++) AppDriver.settle(100);
        assertEquals(network != null, AppSocket.mSocket.connected());
    }

    @Test
    public void contactSyncStoresAChangedContact() throws Exception {
        // A far-future updated_at makes the server's copy of user 1 the newer one.
        app.server.store.users.get("1").put("name", "Alicia").put("updated_at", "2099-01-01 00:00:00");
        UsersTable users = UsersTable.getInstance(RuntimeEnvironment.getApplication());
        Robolectric.buildService(ServiceSyncContactsOreo.class).create().get().onHandleWork(new Intent());
        // Polls up to 5 s for the new name in the local users table.
        for (int i = 0; i < 50 && !"Alicia".equals(users.gettheUserName("1")); i++) AppDriver.settle(100);
        assertEquals("Alicia", users.gettheUserName("1"));
    }

    /** The home screen is up with its socket connected. */
    private io.socket.client.Socket homeScreenSocket() throws Exception {
        AppDriver.start(MainActivity.class, home);
        // The socket is returned even if it never connected within the 10 s.
        for (int i = 0; i < 100 && !(AppSocket.mSocket != null && AppSocket.mSocket.connected()); i++) AppDriver.settle(100);
        return AppSocket.mSocket;
    }

    @Test
    public void closingServiceWipesARevokedSessionAndStoresTheSyncMarksOnTaskRemoval() throws Exception {
        io.socket.client.Socket socket = homeScreenSocket();
        // The mark is removed first, so the assertion proves onTaskRemoved writes it.
        AppSocket.sharedPreferences.edit().remove("db_last_message_id").commit();
        ClosingService closing = Robolectric.buildService(ClosingService.class).create().get();
        closing.onTaskRemoved(null);
        // The stored mark must equal the table's last message id.
        assertEquals(ConversationTable.getInstance(closing).getTheLastMessageId(), AppSocket.sharedPreferences.getString("db_last_message_id", null));
        assertTrue(!socket.connected());

        // A fresh home screen connects again; the same closing service instance serves the second
        // half.
        socket = homeScreenSocket();
        // A token the stub server will not accept; onStartCommand must then end the session, seen
        // as loginStatus going false within 5 s.
        AppSocket.sharedPreferences.edit().putString("access_token", "revoked").commit();
        closing.onStartCommand(new Intent(), 0, 1);
        for (int i = 0; i < 50 && AppSocket.sharedPreferences.getBoolean("loginStatus", false); i++) AppDriver.settle(100);
        assertTrue(!AppSocket.sharedPreferences.getBoolean("loginStatus", false));
    }

    @Test
    public void backgroundServiceLetsTheSocketGoWhileTheNetworkIsAwayAndConnectsItAgain() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The current network is saved before it is taken away, so the same one can come back.
        android.net.NetworkInfo wifi = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        socketInTheBackground(context);
        network(context, null);
        network(context, wifi);
    }

    /** Alice, on her own socket, who grants Bob a private chat or a tracking: what the server tells her of its end. */
    private Socket alice;
    /**
     * Events Alice's socket was told, written from the socket thread, hence copy-on-write.
     */
    private final List<String> told = new CopyOnWriteArrayList<>();

    /**
     * The server's time format in GMT, read from Robolectric's clock so that idling the looper
     * forward also moves it.
     */
    private static String now() {
        SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        return serverTime.format(new Date(ShadowSystem.currentTimeMillis()));
    }

    /** Alice is on line; Bob's home is up, and the device's alarms go off at their time. */
    private ActivityController<MainActivity> aliceAndBobsHome() throws Exception {
        alice = CallsTest.connect(app.server, "alice@stub.works", "alice123");
        // Each listener records its own event name.
        for (String event : new String[]{"end_private_chat", "stop_location_tracking"}) alice.on(event, args -> told.add(event));
        // The shadow alarm manager then fires each alarm once the looper's clock reaches its time.
        ShadowAlarmManager.setAutoSchedule(true);
        return Robolectric.buildActivity(MainActivity.class, this.home).setup();
    }

    /** Bob leaves these screens and the app; a minute on, its own alarm goes off with the background service running. */
    private void aMinuteInTheBackground(ActivityController<?>... screens) throws Exception {
        // Each screen is paused then stopped, in the order given; callers pass the topmost first.
        for (ActivityController<?> screen : screens) screen.pause().stop();
        socketInTheBackground(RuntimeEnvironment.getApplication());
        // 65 s is past the one-minute grant, so its alarm is due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(65));
        for (int i = 0; i < 50 && told.isEmpty(); i++) AppDriver.settle(100);
    }

    @Test
    public void backgroundAlarmEndsAPrivateChatBurnsItsTextsAndTellsTheServer() throws Exception {
        // Bob opens his chat with Alice from home's contacts; Alice grants him a private chat of a minute, and he writes
        ActivityController<MainActivity> home = aliceAndBobsHome();
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, AppDriver.openChat(home.get(), "Alice")).setup();
        // permission 1 grants it and "time" "1" gives the one minute, counted from now.
        alice.emit("private_chat_permission", new JSONObject().put("entity_id", "2").put("permission", 1).put("start_time", now()).put("time", "1"));
        AppDriver.waitFor(() -> ChatActivity.is_burnout_active);
        ((EditText) chat.get().findViewById(R.id.newMessage)).setText("under the timer");
        chat.get().findViewById(R.id.sendMessage).performClick();
        ConversationTable table = ConversationTable.getInstance(RuntimeEnvironment.getApplication());
        // Waits until a message of status 3 shows in the conversation between users 1 and 2.
        AppDriver.waitFor(() -> table.getConversationMessages("1", 1, "2").stream().anyMatch(m -> m.getStatus() == 3));

        aMinuteInTheBackground(chat, home);
        // Exactly one event, and only end_private_chat.
        assertEquals(List.of("end_private_chat"), told);
        assertFalse(Helper.getInstance().getTheBurnoutUserAvailable("1", 1));
        // The status-3 messages must be gone from the conversation.
        AppDriver.waitFor(() -> table.getConversationMessages("1", 1, "2").stream().noneMatch(m -> m.getStatus() == 3));
    }

    @Test
    public void backgroundAlarmEndsATrackingAndTellsTheServer() throws Exception {
        // in a group's profile (the screen that takes the tracking events), Alice asks to follow Bob and is granted a minute
        ActivityController<MainActivity> home = aliceAndBobsHome();
        // A new group with Alice, opened in its chat; tapping the chat name opens the group's
        // profile.
        ActivityController<ChatActivity> group = Robolectric.buildActivity(ChatActivity.class, ContactsAndGroupsTest.makeGroup(home.get(), "Walkers", "Alice")).setup();
        group.get().findViewById(R.id.chatName).performClick();
        ActivityController<GroupprofileActivity> profile = Robolectric.buildActivity(GroupprofileActivity.class, AppDriver.nextScreen()).setup();
        AppDriver.waitFor(() -> AppSocket.mSocket.connected());
        // The request comes first, then the grant of one minute.
        alice.emit("init_location_tracking", new JSONObject().put("entity_id", "2").put("type", 1));
        alice.emit("location_tracking_permission", new JSONObject().put("entity_id", "2").put("permission", 1).put("type", 1)
                .put("start_time", now()).put("time", "1"));
        AppDriver.waitFor(() -> Helper.getInstance().getTheLocationTrackingUserAvailable("1"));

        aMinuteInTheBackground(profile, group, home);
        assertEquals(List.of("stop_location_tracking"), told);
        assertFalse(Helper.getInstance().getTheLocationTrackingUserAvailable("1"));
        Context context = RuntimeEnvironment.getApplication();
        // User 1's entry must be gone from the stored tracking list.
        assertFalse(context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).getString("location_tracking_users_array", "").contains("\"user_id\":\"1\""));
        // No alarm may be left scheduled once the tracking ends.
        assertTrue(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void foregroundServiceKeepsAnOngoingNotification() {
        // startCommand is what puts the service in the foreground, with notification id 112233.
        MyForeGroundService service = Robolectric.buildService(MyForeGroundService.class).create().startCommand(0, 1).get();
        assertEquals(112233, Shadows.shadowOf(service).getLastForegroundNotificationId());
        // The ongoing flag keeps the notification from being swiped away.
        assertTrue((Shadows.shadowOf(service).getLastForegroundNotification().flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
