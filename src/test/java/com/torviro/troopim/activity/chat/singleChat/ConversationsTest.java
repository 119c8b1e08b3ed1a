/*
 * Runs the messaging app against an in-process stub server under Robolectric, with Alice signed in
 * on the device and Bob, and for some tests Carol, as raw socket.io clients that emit the same
 * events as the app and record what the server forwards. setUp varies the server's seed by the
 * running method's name prefix, clears static socket and notification state that earlier screens
 * left, restores Alice's login and connects Bob's listener; tearDown closes Bob and stops the
 * driver. Helpers open Bob's chat from the contacts tab, lay out RecyclerViews so their rows
 * exist, encrypt and decrypt with the app's own Helper keys, and wait on the database,
 * notifications or socket flags, because server and socket work run on other threads.
 */
package com.torviro.troopim.activity.chat.singleChat;

import okhttp3.RequestBody;

import okhttp3.Request;

import okhttp3.OkHttpClient;

import okhttp3.MultipartBody;

import okhttp3.MediaType;

import java.io.ByteArrayOutputStream;

import com.torviro.troopim.attachmentViewer.ImageViewerFragment;

import com.torviro.troopim.apiHelper.Api;

import androidx.viewpager.widget.ViewPager;

import android.graphics.Color;

import android.graphics.Bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.inputmethod.EditorInfo;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.activity.Forkout.ForkoutActivity;
import com.torviro.troopim.Fcm.MyFirebaseMessagingService;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.Settings.PreferenceActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.dialog.ShowFullMessageDialog;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.SendFromChatTest;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestName;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * Alice (user 1) uses the app against the stub server; Bob (user 2) is a plain socket client.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationsTest {

    /**
     * setUp reads the running method's name from this rule to choose the seed changes.
     */
    @Rule
    public TestName test = new TestName();
    AppDriver driver;
    StubServer server;
    Socket bob;
    /**
     * Written from socket threads and read from the test thread, hence the concurrent map; each
     * event name keeps only its latest payload, so a second event of one kind arriving before it
     * is read replaces the first.
     */
    final Map<String, Object> bobGot = new ConcurrentHashMap<>();
    Context context;
    ConversationTable table;
    Intent homeScreen;
    /**
     * Set by openChat so tests can pause, stop, restart and resume the chat screen as a user
     * leaving and coming back.
     */
    ActivityController<ChatActivity> chatScreen;

    @Before
    public void setUp() throws Exception {
        // a company with end-to-end encryption (type 1) on
        JSONObject seed = AppDriver.seed().put("enc", new JSONObject().put("type", 1));
        // Methods named keyless... get encryption type 2 in place of type 1.
        if (test.getMethodName().startsWith("keyless"))
            seed.put("enc", new JSONObject().put("type", 2));
        // Methods named expiredPlan... get a first plan whose valid_to lies in the past.
        if (test.getMethodName().startsWith("expiredPlan"))
            seed.getJSONArray("plan").getJSONObject(0).put("valid_to", "2020-01-01 00:00:00");
        if (test.getMethodName().startsWith("selectedTextIsForwarded"))
            seed.getJSONArray("users").getJSONObject(2).put("unit_id", 1);   // Carol works in Alice's unit, so the forkout lists her
        // The driver is built from the changed seed, so every change to it must come before this
        // line.
        driver = new AppDriver(seed);
        server = driver.server;
        // a device has been up a while: AppSocket ignores socket setups within 3 s of the clock's start
        ShadowSystemClock.advanceBy(Duration.ofMinutes(1));
        context = RuntimeEnvironment.getApplication();
        // what an earlier test's screens left in the app's statics
        Notifcationmanager.notifcationManager = null;
        AppSocket.eventHandler = null;
        AppSocket.SOCKET_OPENED_ACTIVITY = 0;
        Helper.socket_conneted = false;
        // The intent returned here opens home as a user who has just signed in; some tests start
        // MainActivity from it.
        homeScreen = driver.loginAndRestore("alice@stub.works", "alice123");
        table = ConversationTable.getInstance(context);

        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        // Bob's socket is authenticated with the api_key from a REST login as Bob, the same
        // account his events claim as sender 2.
        options.query = "token=" + AppDriver.login(server, "bob@stub.works", "bob123").getJSONObject("user").getString("api_key") + "&platform=3";
        bob = IO.socket(server.url(), options);
        // Only these events are recorded; bobReceived on any other event name would never find it.
        for (String event : new String[]{"receive_message", "edit_message", "delete_message", "message_read", "message_sent", "init_private_chat", "private_chat_permission", "end_private_chat"})
            bob.on(event, args -> bobGot.put(event, args[0]));
        bob.connect();
        // Waits until Bob is connected, so nothing the server forwards to him is missed.
        waitFor(bob::connected);
    }

    @After
    public void tearDown() throws Exception {
        bob.close();
        AppDriver.forgetEnqueuedWork();   // the voice note's upload work
        driver.stop();
    }



    /**
     * Waits for the event, then removes it, so a later call on the same name waits for a fresh
     * payload; an array payload yields its first object.
     */
    JSONObject bobReceived(String event) throws Exception {
        waitFor(() -> bobGot.containsKey(event));
        Object got = bobGot.remove(event);
        return got instanceof JSONArray ? ((JSONArray) got).getJSONObject(0) : (JSONObject) got;
    }

    /** Bob sends Alice a text, or edits his message that has this device id, encrypted as the app does. */
    void bobSends(String event, String text, String devId, String messageId) throws Exception {
        // The key is derived from sender 2, receiver 1 and the device message id, so an edit must
        // reuse its message's devId to get the same key.
        String key = Helper.getInstance().getTheEncryptionSecretKey(context, "2", "1", 1, devId);
        bob.emit(event, new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message_type", 0).put("entity", 1).put("is_group", 0)
                .put("message_id", messageId).put("is_edited", 1).put("android_dev_msg_id", devId).put("message", Helper.getInstance().cryptLibEncryptMessage(text, key, 1, "1")));
    }

    void bobSends(String text) throws Exception {
        // nanoTime makes each device id distinct; message id "0" marks a new message.
        bobSends("send_message", text, "bob" + System.nanoTime(), "0");
    }

    /** Alice opens her chat with Bob from his row in home's contacts, leaving home behind. */
    ChatActivity openChat() throws Exception {
        // A fresh home is built each time and opened on its contacts tab, which must load before
        // rows can be searched.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        home.get().findViewById(R.id.tabContacts).performClick();
        RecyclerView contacts = home.get().findViewById(R.id.contactList);
        waitFor(() -> contacts.getAdapter().getItemCount() > 0);
        contacts.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        contacts.layout(0, 0, 1080, 1920);
        // Rows are scanned in order for the one titled Bob; if he is not among the laid-out rows,
        // the holder lookup returns null and the loop throws.
        int bob = 0;
        while (!"Bob".equals(((TextView) contacts.findViewHolderForAdapterPosition(bob).itemView.findViewById(R.id.userName)).getText().toString().trim())) bob++;
        contacts.findViewHolderForAdapterPosition(bob).itemView.performClick();
        // The click only records the intent to start; home is then paused and stopped so the chat
        // built from that intent is the screen in front.
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause().stop();
        chatScreen = Robolectric.buildActivity(ChatActivity.class, intent).setup();
        ChatActivity chat = chatScreen.get();
        // The chat keeps its own socket; tests that emit at once depend on it being connected.
        waitFor(() -> chat.mSocket != null && chat.mSocket.connected());
        return chat;
    }

    void type(ChatActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.newMessage)).setText(text);
        chat.findViewById(R.id.sendMessage).performClick();
    }

    /**
     * Returns the laid-out row that shows this message.
     */
    View row(ChatActivity chat, ChatMessage message) {
        RecyclerView list = chat.findViewById(R.id.rcvConversationList);
        // Measured with unspecified size, then laid out at 1080x1920 so view holders exist.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        // The message's position in messageList is used as its adapter position.
        return list.findViewHolderForAdapterPosition(chat.messageList.indexOf(message)).itemView;
    }

    /** Bob's texts, once Alice's app (a screen of it open) has received and stored them. */
    void received(String... texts) throws Exception {
        // Texts sent before the app's socket connects would not reach the app live, so this waits
        // first.
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        for (String text : texts) {
            // Counts stored messages in Alice's chat with Bob before each send and waits for
            // exactly one more; two texts thus take two round trips, kept in order.
            int before = table.getConversationMessages("2", 1, "1").size();
            bobSends(text);
            waitFor(() -> table.getConversationMessages("2", 1, "1").size() == before + 1);
        }
    }

    /** Bob's app puts a file on the server and sends it to Alice as a message of this type. */
    void bobSendsFile(int messageType, String name, String type, byte[] content) throws Exception {
        // The file is posted as multipart form field messenger_attachment[0] with the given name
        // and media type.
        RequestBody upload = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("messenger_attachment[0]", name,
                RequestBody.create(MediaType.parse(type), content)).build();
        // The upload's JSON reply lists the stored files; attachment_list[0].file is the path sent
        // as the message's attachment.
        String body = new OkHttpClient().newCall(new Request.Builder().url(Api.ApiFileUpload()).post(upload).build()).execute().body().string();
        bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message_type", messageType).put("entity", 1).put("is_group", 0)
                .put("message", "").put("android_dev_msg_id", "bob" + System.nanoTime()).put("attachment", new JSONObject(body).getJSONArray("attachment_list").getJSONObject(0).getString("file")));
    }

    /**
     * Returns the message at the end of the chat's list.
     */
    ChatMessage last(ChatActivity chat) {
        return chat.messageList.get(chat.messageList.size() - 1);
    }

    @Test
    public void sentTextIsEncryptedDeliveredAndRead() throws Exception {
        ChatActivity chat = openChat();
        // A text of only spaces and a newline is not sent: the list stays empty.
        type(chat, "  \n ");
        assertEquals(0, chat.messageList.size());
        type(chat, "hello bob");
        JSONObject got = bobReceived("receive_message");
        // The server forwards the text as encrypted; only decrypting it with the key derived for
        // sender 1 and receiver 2 from the message's device id gives back the plain text.
        assertNotEquals("hello bob", got.getString("message"));
        String key = Helper.getInstance().getTheEncryptionSecretKey(context, "1", "2", 1, got.getString("android_dev_msg_id"));
        assertEquals("hello bob", Helper.getInstance().cryptLibDecryptMessage(got.getString("message"), key, 1, "1", 0, got.getString("message_id")));
        ChatMessage mine = last(chat);
        // The status icon's tag moves from sent to delivered to seen as the server's
        // acknowledgement, then Bob's delivered and read events, arrive.
        waitFor(() -> "sent".equals(row(chat, mine).findViewById(R.id.msgSentStatus).getTag()));
        bob.emit("message_delivered", new JSONObject().put("message_id", got.getString("message_id")));
        waitFor(() -> "delivered".equals(row(chat, mine).findViewById(R.id.msgSentStatus).getTag()));
        bob.emit("message_read", new JSONObject().put("message_id", got.getString("message_id")));
        waitFor(() -> "seen".equals(row(chat, mine).findViewById(R.id.msgSentStatus).getTag()));
    }

    @Test
    public void textsThatCameWhileAwayShowWhenTheChatIsBack() throws Exception {
        ChatActivity chat = openChat();
        chatScreen.pause().stop();   // she leaves the app from Bob's chat
        received("one", "two");
        carolSays("hi", "carol1");   // Carol writes too
        // Both senders are notified while the chat screen is stopped.
        waitFor(() -> notified("Bob") && notified("Carol"));
        chatScreen.restart().resume();   // and comes back to Bob's chat
        assertEquals("two", last(chat).getMessage());
        // Coming back to Bob's chat clears his notification only; Carol's, of another chat, stays.
        assertFalse(notified("Bob"));
        assertTrue(notified("Carol"));
    }

    /** Carol (user 3), as a plain socket client, sends Alice a text encrypted as the app does. */
    void carolSays(String text, String devId) throws Exception {
        // Carol's socket lives only for this one text; the latch counts down on the server's
        // message_sent reply, so she is closed only after the server has taken the text.
        Socket carol = CallsTest.connect(server, "carol@stub.works", "carol123");
        java.util.concurrent.CountDownLatch sent = new java.util.concurrent.CountDownLatch(1);
        carol.on("message_sent", args -> sent.countDown());
        String key = Helper.getInstance().getTheEncryptionSecretKey(context, "3", "1", 1, devId);
        carol.emit("send_message", new JSONObject().put("sender_id", "3").put("receiver_id", "1").put("message_type", 0).put("entity", 1).put("is_group", 0)
                .put("message_id", "0").put("android_dev_msg_id", devId).put("message", Helper.getInstance().cryptLibEncryptMessage(text, key, 1, "1")));
        // Fails if the server does not acknowledge within ten seconds.
        assertTrue(sent.await(10, java.util.concurrent.TimeUnit.SECONDS));
        carol.close();
    }

    boolean notified(String title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notifications are matched by title; String.valueOf turns a missing title into "null",
        // which matches no sender's name.
        return shadowOf(manager).getAllNotifications().stream().anyMatch(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))));
    }

    @Test
    public void homeListsTheConversationAndOpensItInOrder() throws Exception {
        // Home is open before Bob's texts arrive, so its recent list must update as they are
        // stored.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        received("first", "second");
        RecyclerView recent = home.findViewById(R.id.recentList);
        recent.layout(0, 0, 1080, 1920);
        // Two texts from one sender make a single conversation row, whose last message is the
        // newer one.
        assertEquals(1, recent.getAdapter().getItemCount());
        View row = recent.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bob", ((TextView) row.findViewById(R.id.userName)).getText().toString().trim());
        assertEquals("second", ((TextView) row.findViewById(R.id.lastMessage)).getText().toString());
        home.findViewById(R.id.tabContacts).performClick();
        // Contacts holds the two other seeded users.
        assertEquals(2, ((RecyclerView) home.findViewById(R.id.contactList)).getAdapter().getItemCount());   // Bob and Carol
        row.performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // Bob's two texts come at list positions 1 and 2, after whatever the chat puts at position
        // 0.
        assertEquals("first", chat.messageList.get(1).getMessage());
        assertEquals("second", chat.messageList.get(2).getMessage());
    }

    @Test
    public void messageReceivedOnHomeRaisesTheUnreadCountUntilOpened() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        bobSends("are you there");
        RecyclerView recent = home.findViewById(R.id.recentList);
        waitFor(() -> recent.getAdapter().getItemCount() == 1);
        recent.layout(0, 0, 1080, 1920);
        View row = recent.findViewHolderForAdapterPosition(0).itemView;
        // One unread text shows a count of 1 on the row before it is opened.
        assertEquals("1", ((TextView) row.findViewById(R.id.unreadCount)).getText().toString());
        assertEquals("are you there", ((TextView) row.findViewById(R.id.lastMessage)).getText().toString());
        row.performClick();
        Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        // Opening the chat sets the stored unread count to 0 and sends Bob a message_read.
        assertEquals(0, table.getTheUnreadCount("2", 1, "1"));
        bobReceived("message_read");
    }

    @Test
    public void ownMessageIsRepliedToEditedAndDeleted() throws Exception {
        ChatActivity chat = openChat();
        type(chat, "original");
        String id = bobReceived("receive_message").getString("message_id");
        ChatMessage mine = last(chat);
        // The local message takes the server's id only after the server replies, and reply, edit
        // and delete all refer to that id.
        waitFor(() -> id.equals(mine.getMsgId()));

        // A long press selects the row and shows the options bar; each of reply, edit and delete
        // starts from it.
        row(chat, mine).performLongClick();
        chat.findViewById(R.id.optionReply).performClick();
        type(chat, "the reply");
        JSONObject reply = bobReceived("receive_message");
        assertEquals(1, reply.getInt("is_reply"));
        // The reply points to the original through original_message_id with is_reply set to 1.
        assertEquals(id, reply.getString("original_message_id"));

        row(chat, mine).performLongClick();
        chat.findViewById(R.id.optionEdit).performClick();
        type(chat, "edited");
        JSONObject edit = bobReceived("edit_message");
        assertEquals(id, edit.getString("message_id"));
        String key = Helper.getInstance().getTheEncryptionSecretKey(context, "1", "2", 1, edit.getString("android_dev_msg_id"));
        // The edit keeps the original message id but carries its own device id, from which the
        // decrypting key is derived.
        assertEquals("edited", Helper.getInstance().cryptLibDecryptMessage(edit.getString("message"), key, 1, "1", 0, id));

        row(chat, mine).performLongClick();
        chat.findViewById(R.id.optionDelete).performClick();
        JSONObject deleted = bobReceived("delete_message"); // in the form his open File Deck reads, as its own delete sends it
        // Expected: a one-element array of the id, entity type 1, the deleter as user 1 and the
        // chat partner as entity 2.
        assertEquals("[\"" + id + "\"] 1 1 2", deleted.getJSONArray("message_id") + " " + deleted.getInt("entity_type") + " " + deleted.getString("user_id") + " " + deleted.getString("entity_id"));
        // Alice's own message ends with status 0 after she deletes it.
        assertEquals(0, mine.getStatus());
    }

    @Test
    public void messageInfoShowsWhenBobReadIt() throws Exception {
        ChatActivity chat = openChat();
        type(chat, "did you read it");
        String id = bobReceived("receive_message").getString("message_id");
        bob.emit("message_read", new JSONObject().put("message_id", id));
        ChatMessage mine = last(chat);
        // isRead turns 1 once Bob's message_read has reached the chat.
        waitFor(() -> mine.getIsRead() == 1);
        row(chat, mine).performLongClick();
        chat.findViewById(R.id.optionInfo).performClick();
        MessageInfoActivity info = Robolectric.buildActivity(MessageInfoActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        TextView readTime = info.findViewById(R.id.user_read_time);
        // The read time shows "..." until the info screen has fetched it, so this waits for any
        // other non-empty text.
        waitFor(() -> readTime.getText().length() > 0 && !readTime.getText().toString().equals("..."));
    }

    @Test
    public void pushShowsANotificationAnsweredByQuickReply() throws Exception {
        // the user turns notifications on in the settings
        ActivityController<PreferenceActivity> settings = Robolectric.buildActivity(PreferenceActivity.class).setup();
        CompoundButton notifications = settings.get().findViewById(R.id.notificationEnableDisable);
        notifications.setChecked(false);
        notifications.setChecked(true);
        settings.pause().stop();
        // he goes home and leaves the app; his phone loses the network, and the server his socket
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, homeScreen).setup();
        waitFor(() -> Helper.socket_conneted);
        home.pause().stop();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The active network is kept here so it can be put back before the push arrives.
        android.net.NetworkInfo wifi = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The server drops Alice's socket, as if the connection had been lost on its side.
        server.drop("1");
        waitFor(() -> !Helper.socket_conneted);
        bobSends("call me");
        // The message_sent reply Bob gets holds the stored message's fields, which are copied into
        // the push.
        JSONObject pushed = bobReceived("message_sent");
        Bundle data = new Bundle();
        // Each field becomes a string, as values arrive in a push's data.
        for (String name : new String[]{"message_id", "sender_id", "receiver_id", "message_type", "is_group", "message", "android_dev_msg_id", "created_at"})
            data.putString(name, pushed.getString(name));
        // the network is back: the push comes first, then the socket is brought up again
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        // The push is handed straight to the messaging service, as the system would deliver it.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Runs the background job the push scheduled; it posts the notification and brings the
        // socket back.
        AppDriver.scheduledJob(BackgroundServiceForOreo.class);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification with actions is the one that offers a reply.
        waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> n.actions != null));
        waitFor(() -> Helper.socket_conneted);
        // The short sleep and the idle let socket callbacks post their work and then run it on the
        // main thread before the service is checked.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("the socket's connect does not stop the service", HandlerHolder.backgroundservice);
        Notification.Action replyAction = shadowOf(manager).getAllNotifications().stream().filter(n -> n.actions != null).findFirst().get().actions[0];
        Bundle typed = new Bundle();
        // The bundle key must equal the action's RemoteInput result key, or the reply text is not
        // found in the intent.
        typed.putCharSequence("Reply", "on my way");
        Intent answer = new Intent();
        android.app.RemoteInput.addResultsToIntent(replyAction.getRemoteInputs(), answer, typed);
        // The action's pending intent is sent with the typed text filled in, as the notification
        // shade does.
        replyAction.actionIntent.send(context, 0, answer);
        JSONObject got = bobReceived("receive_message");
        String replyKey = Helper.getInstance().getTheEncryptionSecretKey(context, "1", "2", 1, got.getString("android_dev_msg_id"));
        assertEquals("on my way", Helper.getInstance().cryptLibDecryptMessage(got.getString("message"), replyKey, 1, "1", 0, got.getString("message_id")));
        // the reply's row is sent: it has the server's id and is not sent again
        waitFor(() -> table.getMessageByUserAndMessageIdInfo("1", got.optString("message_id"), 1, false, "1", false, "1") != null);
        // isSync 1 marks the reply's row as sent, so it is not queued to go out again.
        assertEquals(1, table.getMessageByUserAndMessageIdInfo("1", got.optString("message_id"), 1, false, "1", false, "1").getIsSync());
    }

    @Test
    public void longMessageOpensInFull() throws Exception {
        StringBuilder text = new StringBuilder();
        // Each chunk is 20 characters, so the loop stops after 45 of them, at exactly 900
        // characters with a trailing space.
        while (text.length() < 900)
            text.append("a long line of text ");
        ChatActivity chat = openChat();
        received(text.toString());
        TextView shown = row(chat, last(chat)).findViewById(R.id.txtMsg);
        Spanned spanned = (Spanned) shown.getText();
        // The row shows the long text shortened with a clickable link; clicking the first
        // clickable span opens the full text.
        spanned.getSpans(0, spanned.length(), ClickableSpan.class)[0].onClick(shown);
        // Idling the main looper lets the dialog be shown before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ShowFullMessageDialog dialog = (ShowFullMessageDialog) ShadowDialog.getLatestDialog();
        // Both sides are trimmed, since the built text ends with a space.
        assertEquals(text.toString().trim(), ((TextView) dialog.findViewById(R.id.message)).getText().toString().trim());
    }

    @Test
    public void quickReplySheetAnswersFromHome() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        received("first");
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        RecyclerView recent = home.findViewById(R.id.recentList);
        recent.layout(0, 0, 1080, 1920);
        // A long press on the recent row opens the quick reply sheet, found after idling by its
        // fragment tag.
        recent.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        Dialog sheet = ((DialogFragment) home.getSupportFragmentManager().findFragmentByTag("quick_reply")).getDialog();
        ((EditText) sheet.findViewById(R.id.replynewMesg)).setText("quick one");
        sheet.findViewById(R.id.replysendMessage).performClick();
        bobReceived("receive_message");
        List<ChatMessage> messages = table.getConversationMessages("2", 1, "1");
        assertEquals("quick one", messages.get(messages.size() - 1).getMessage());
        // The sent reply is stored as Alice's own message at the end of the conversation.
        assertTrue(messages.get(messages.size() - 1).isMine());
    }

    @Test
    public void bobsEditShowsInTheOpenChat() throws Exception {
        ChatActivity chat = openChat();
        // The text and its edit share device id bob1, so both are encrypted with the same derived
        // key.
        bobSends("send_message", "draft", "bob1", "0");
        String id = bobReceived("message_sent").getString("message_id");
        waitFor(() -> chat.messageList.size() == 2);
        bobSends("edit_message", "final", "bob1", id);
        waitFor(() -> "final".equals(last(chat).getMessage()));
        // Bob's edit leaves the stored message's type at 0.
        assertEquals(0, table.getMessageByUserAndMessageIdInfo("2", id, 1, false, "2", false, "1").getMessageType());
    }

    @Test
    public void foundMessageOpensTheChatWithItHighlighted() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        // the server searches what it holds: Bob's text as he sends it, not encrypted
        bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message_type", 0).put("entity", 1).put("is_group", 0)
                .put("message", "lunch at noon?").put("android_dev_msg_id", "bob8"));
        waitFor(() -> table.getConversationMessages("2", 1, "1").size() == 1);
        EditText box = home.findViewById(R.id.searchMessage);
        box.setText("noon");
        // The search runs when the keyboard's search action is sent to the box.
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView recent = home.findViewById(R.id.recentList);
        recent.layout(0, 0, 1080, 1920);
        // Search results replace the recent list; the one match is Bob's text.
        assertEquals(1, recent.getAdapter().getItemCount());
        recent.findViewHolderForAdapterPosition(0).itemView.performClick();
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        Spanned text = (Spanned) ((TextView) row(chat, last(chat)).findViewById(R.id.txtMsg)).getText();
        TextAppearanceSpan[] spans = text.getSpans(0, text.length(), TextAppearanceSpan.class);
        // Exactly one appearance span marks the matched word within the shown text.
        assertEquals(1, spans.length);
        assertEquals("noon", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }

    @Test
    public void receivedLocationShowsInTheChat() throws Exception {
        ChatActivity chat = openChat();
        // A location message carries its coordinates as a comma-separated pair in the message
        // text.
        bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message_type", 3).put("entity", 1).put("is_group", 0)
                .put("message", "12.97,77.59").put("android_dev_msg_id", "bob7"));
        waitFor(() -> chat.messageList.size() == 2);
        // The row shows its location holder view.
        assertNotNull(row(chat, last(chat)).findViewById(R.id.locationHolder));
    }

    @Test
    public void advancedSearchKeepsOnlyMessagesInTheChosenDates() throws Exception {
        // Both messages are put into the server's store directly, and the second is backdated, so
        // only the first falls on today.
        server.store.addMessage(new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message_type", 0).put("message", "noon today"));
        server.store.addMessage(new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message_type", 0).put("message", "noon long ago"))
                .put("created_at", "2020-01-01 10:00:00");
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText box = home.findViewById(R.id.searchMessage);
        box.setText("noon");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        RecyclerView recent = home.findViewById(R.id.recentList);
        // The plain search finds both messages before any date filter.
        assertEquals(2, recent.getAdapter().getItemCount());
        home.findViewById(R.id.advancedSearch).performClick();
        // Advanced search is started for a result; its intent is reused to hand the filter's
        // result back.
        Intent asked = shadowOf(home).getNextStartedActivityForResult().intent;
        AdvancedSearchActivity filters = Robolectric.buildActivity(AdvancedSearchActivity.class, asked).setup().get();
        // Tapping the dates row opens a dialog of date presets.
        filters.findViewById(R.id.ll_alldates_view).performClick();
        android.widget.ListView presets = ShadowDialog.getLatestDialog().findViewById(R.id.domain_list);
        shadowOf(presets).performItemClick(0);   // "Today"
        filters.findViewById(R.id.actionApply).performClick();
        // Home receives the filter screen's result code and intent as if that screen had finished.
        shadowOf(home).receiveResult(asked, shadowOf(filters).getResultCode(), shadowOf(filters).getResultIntent());
        // With today's preset only the message not backdated is left.
        assertEquals(1, recent.getAdapter().getItemCount());
    }

    @Test
    public void expiredPlanRefusesSelectingMessages() throws Exception {
        ChatActivity chat = openChat();
        bobSends("still there?");
        waitFor(() -> chat.messageList.size() == 2);
        row(chat, last(chat)).performLongClick();
        // With the plan expired, a long press does not show the selection bar.
        assertEquals(View.GONE, chat.findViewById(R.id.selectionOptions).getVisibility());
    }

    @Test
    public void selectedTextIsForwardedToWhomTheForkoutScreenPicks() throws Exception {
        ChatActivity chat = openChat();
        carolSays("hi", "carol1");   // the forkout screen lists those she has talked with
        waitFor(() -> table.getConversationMessages("3", 1, "1").size() == 1);
        Socket carol = CallsTest.connect(server, "carol@stub.works", "carol123");
        Map<String, Object> carolGot = new ConcurrentHashMap<>();
        // Carol's received payload may be an array or an object; its first element or itself is
        // kept.
        carol.on("receive_message", args -> carolGot.put("receive_message", args[0] instanceof JSONArray ? ((JSONArray) args[0]).opt(0) : args[0]));
        bobSends("meet at 5");
        waitFor(() -> chat.messageList.size() == 2);
        row(chat, last(chat)).performLongClick();
        chat.findViewById(R.id.optionForward).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ActivityController<ForkoutActivity> controller = Robolectric.buildActivity(ForkoutActivity.class, pick.intent);
        // The forkout screen is given the chat as its caller, so it can return a result to it.
        shadowOf(controller.get()).setCallingActivity(chat.getComponentName());
        ForkoutActivity forkout = controller.setup().get();
        RecyclerView list = forkout.findViewById(R.id.contactsList);
        // The list's adapter is set asynchronously.
        waitFor(() -> list.getAdapter() != null);
        AppDriver.tap(forkout.findViewById(R.id.rl_recentTab));   // the tab icons fill in
        AppDriver.searchesAndCloses(forkout.findViewById(R.id.search), forkout.findViewById(R.id.iv_search_close), list, "carol");
        View carolsRow = null;   // her row as laid out in the (default 320x470dp) window
        for (int i = 0; i < list.getChildCount(); i++)
            if ("Carol".equals(((TextView) list.getChildAt(i).findViewById(R.id.userName)).getText().toString().trim())) carolsRow = list.getChildAt(i);
        assertTrue("Carol's row in the list of height " + list.getHeight(), carolsRow != null);
        AppDriver.tap(carolsRow);   // her finger picks Carol, besides Bob, whom the screen picks first
        forkout.findViewById(R.id.actionNext).performClick();
        // The forkout's result intent is handed back to the chat, which then forwards the selected
        // text to everyone picked.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(forkout).getResultIntent());
        JSONObject got = bobReceived("receive_message");
        String key = Helper.getInstance().getTheEncryptionSecretKey(context, "1", "2", 1, got.getString("android_dev_msg_id"));
        assertEquals("meet at 5", Helper.getInstance().cryptLibDecryptMessage(got.getString("message"), key, 1, "1", 0, got.getString("message_id")));
        // The forward also appears in Bob's chat as Alice's own message.
        assertTrue(last(chat).isMine() && "meet at 5".equals(last(chat).getMessage()));
        // Carol, picked on the forkout screen, gets her own copy encrypted with the key for sender
        // 1 and receiver 3.
        waitFor(() -> carolGot.containsKey("receive_message"));
        got = (JSONObject) carolGot.get("receive_message");
        key = Helper.getInstance().getTheEncryptionSecretKey(context, "1", "3", 1, got.getString("android_dev_msg_id"));
        assertEquals("meet at 5", Helper.getInstance().cryptLibDecryptMessage(got.getString("message"), key, 1, "1", 0, got.getString("message_id")));
        carol.close();
    }

    @Test
    public void groupTextAsksTheMembersPickedForAReadReceipt() throws Exception {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // makeGroup opens a group named Team with Bob and returns the intent that opens its chat.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, ContactsAndGroupsTest.makeGroup(home, "Team", "Bob")).setup().get();
        waitFor(() -> chat.mSocket != null && chat.mSocket.connected());
        chat.findViewById(R.id.readReceipt).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
        ActivityController<ReadReceiptUserSelectActvity> controller = Robolectric.buildActivity(ReadReceiptUserSelectActvity.class, pick.intent);
        shadowOf(controller.get()).setCallingActivity(chat.getComponentName());
        ReadReceiptUserSelectActvity select = controller.setup().get();
        RecyclerView members = select.findViewById(R.id.contactsList);
        waitFor(() -> members.getAdapter() != null && members.getAdapter().getItemCount() > 0);
        members.layout(0, 0, 1080, 1920);
        // Every member row is checked at full layout, and only Bob's is clicked.
        for (int i = 0; i < members.getAdapter().getItemCount(); i++) {
            View member = members.findViewHolderForAdapterPosition(i).itemView;
            if ("Bob".equals(((TextView) member.findViewById(R.id.userName)).getText().toString().trim())) member.performClick();
        }
        select.findViewById(R.id.actionNext).performClick();
        // The chosen members go back to the chat as the result of its pick.
        shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(select).getResultIntent());
        type(chat, "read this");
        JSONObject got = bobReceived("receive_message");
        assertEquals(1, got.getInt("is_read_receipt"));
        // The text asks for a read receipt from user 2, Bob.
        assertEquals("2", got.getString("read_receipt_users"));
    }

    @Test
    public void bobsDeleteOfHisMessageReadsAsTakenBack() throws Exception {
        ChatActivity chat = openChat();
        bobSends("send_message", "oops", "bob2", "0");
        String id = bobReceived("message_sent").getString("message_id");
        waitFor(() -> chat.messageList.size() == 2);
        // Bob deletes his own text by its server id.
        bob.emit("delete_message", new JSONObject().put("message_id", id).put("sender_id", "2").put("receiver_id", "1").put("is_group", 0));
        // Status 2 marks the message recalled, and its row then shows the recalled string.
        waitFor(() -> last(chat).getStatus() == 2);
        assertEquals(context.getString(R.string.This_message_was_recalled), ((TextView) row(chat, last(chat)).findViewById(R.id.txtMsg)).getText().toString());
        // she leaves the app and his next text is notified; she loses her connection, and his recall of it comes by push
        chatScreen.pause().stop();
        bobSends("send_message", "oops again", "bob3", "0");
        String again = bobReceived("message_sent").getString("message_id");
        // With the chat stopped, Bob's next text is notified under his name.
        waitFor(() -> "oops again".equals(notice("Bob")));
        server.drop("1");
        waitFor(() -> !Helper.socket_conneted);
        // With Alice's socket gone, the delete reaches her only through the push below.
        bob.emit("delete_message", new JSONObject().put("message_id", again).put("sender_id", "2").put("receiver_id", "1").put("is_group", 0));
        // The push is sent as the system's receive broadcast with the recall's fields as string
        // extras.
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg_type", "-1").putExtra("payload", "6")
                .putExtra("message_id", again).putExtra("sender_id", "2").putExtra("receiver_id", "1").putExtra("is_group", "0"));
        // The recall replaces the text of Bob's notification with the recalled string.
        waitFor(() -> context.getString(R.string.This_message_was_recalled).equals(notice("Bob")));
        chatScreen.restart().resume();
        // Back in the chat, the recalled message is the last one and shows the recalled string.
        waitFor(() -> again.equals(last(chat).getMsgId()));
        assertEquals(context.getString(R.string.This_message_was_recalled), ((TextView) row(chat, last(chat)).findViewById(R.id.txtMsg)).getText().toString());
    }

    /** The text of the notification with this title, as the shade shows it. */
    String notice(String title) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(manager).getAllNotifications().stream().filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .map(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))).findFirst().orElse("");
    }

    @Test
    public void receivedAndOwnMessagesShowTheDevicesTime() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));   // the device is in another zone than the server
        try {
            ChatActivity chat = openChat();
            type(chat, "mine");
            bobSends("his");
            waitFor(() -> chat.messageList.size() == 3);
            // Only the first 16 characters are compared, so the seconds of the two times may
            // differ.
            String own = chat.messageList.get(1).getCreatedAt(), his = last(chat).getCreatedAt();
            assertEquals(own.substring(0, 16), his.substring(0, 16));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void searchFindsBobsEditedText() throws Exception {
        bobSends("send_message", "lunch at noon?", "bob3", "0");
        String id = bobReceived("message_sent").getString("message_id");
        bob.emit("edit_message", new JSONObject().put("message_id", id).put("sender_id", "2").put("receiver_id", "1").put("is_group", 0).put("message", "dinner at eight"));
        // The store holds the edited text before home searches it.
        waitFor(() -> "dinner at eight".equals(server.store.message(id).optString("message")));
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText box = home.findViewById(R.id.searchMessage);
        box.setText("eight");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The search finds Bob's message by its edited text.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.recentList)).getAdapter().getItemCount());
    }

    @Test
    public void keylessReceiverGetsNoEmptyText() throws Exception {
        ChatActivity chat = openChat();
        type(chat, "wait for my key");
        // Two seconds pass with no key for Bob, yet nothing reaches him.
        AppDriver.settle(2000);
        assertTrue(!bobGot.containsKey("receive_message"));
        // The message stays pending while it cannot be encrypted.
        assertEquals("pending", row(chat, last(chat)).findViewById(R.id.msgSentStatus).getTag());
    }

    @Test
    public void textWrittenOfflineGoesOutWhenTheNetworkIsBack() throws Exception {
        ChatActivity chat = openChat();
        chat.mSocket.disconnect();   // the connection drops
        waitFor(() -> !Helper.socket_conneted);
        // The text is written while the socket is down.
        type(chat, "sent later");
        ChatMessage mine = last(chat);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));   // and comes back
        AppDriver.settle(5000);   // the receiver tells the open screen about 4 s later, and its socket connects again
        JSONObject got = bobReceived("receive_message");
        String key = Helper.getInstance().getTheEncryptionSecretKey(context, "1", "2", 1, got.getString("android_dev_msg_id"));
        assertEquals("sent later", Helper.getInstance().cryptLibDecryptMessage(got.getString("message"), key, 1, "1", 0, got.getString("message_id")));
        // the row takes the server's id and is sent: it does not go out again
        waitFor(() -> table.getMessageByUserAndMessageIdInfo("1", got.optString("message_id"), 1, false, "1", false, "1") != null);
        // The sent row is the one written offline, matched by local id; it took the server's id
        // instead of being stored twice.
        assertEquals(mine.getId(), table.getMessageByUserAndMessageIdInfo("1", got.getString("message_id"), 1, false, "1", false, "1").getId());
        assertEquals(1, table.getMessageByUserAndMessageIdInfo("1", got.getString("message_id"), 1, false, "1", false, "1").getIsSync());
    }

    @Test
    public void receivedPictureDownloadsAndOpensFromTheChat() throws Exception {
        ChatActivity chat = openChat();
        // Bob's app puts a picture on the server and sends it
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 green bitmap compressed to PNG stands for Bob's picture.
        Bitmap picture = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.GREEN);
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        bobSendsFile(1, "sea.png", "image/png", png.toByteArray());
        waitFor(() -> chat.messageList.size() == 2);
        ChatMessage his = last(chat);
        // Tapping the attachment starts its download; the message's downloaded flag is what is
        // awaited.
        row(chat, his).findViewById(R.id.attachment).performClick();
        waitFor(his::isAttachmentDownloaded);
        // openChat builds a new home and chat, so the row is bound from what was stored.
        ChatActivity again = openChat();   // the chat opened again shows it downloaded
        row(again, last(again)).findViewById(R.id.attachment).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ImageViewerFragment viewer = (ImageViewerFragment) again.getSupportFragmentManager().findFragmentByTag("image_viewer");
        // The viewer is found by its fragment tag after idling; its pager has one page, the one
        // picture in the chat.
        assertEquals(1, ((ViewPager) viewer.getDialog().findViewById(R.id.image_flippers)).getAdapter().getCount());
    }

    @Test
    public void recordedVoiceNoteGoesToBobAndIsOnTheServer() throws Exception {
        ChatActivity chat = openChat();
        chat.findViewById(R.id.recordAudio).performClick();   // the app asks for the microphone first
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);   // the user allows it
        // Three granted results are handed back as answers to the chat's permission request, which
        // then starts recording.
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(ChatActivity.isRecording);
        // A second tap ends the recording and sends it as a new message.
        chat.findViewById(R.id.recordAudio).performClick();   // done: it is sent
        ChatMessage note = last(chat);
        assertEquals(23, note.getMessageType());
        // what the microphone gave (Robolectric's recorder writes no file)
        java.nio.file.Files.write(java.nio.file.Paths.get(note.getMessageAttachment()), new byte[4096]);
        SendFromChatTest.upload(context);   // the system runs the service the chat started, and the upload work it queues
        JSONObject voice = bobReceived("receive_message");
        if (voice.optInt("message_type") == 27)
            voice = bobReceived("receive_message");   // the upload's placeholder comes first
        assertEquals(23, voice.getInt("message_type"));
        String key = Helper.getInstance().getTheEncryptionSecretKey(context, "1", "2", 1, voice.getString("android_dev_msg_id"));
        // The attachment path is encrypted too, with the key for sender 1 and receiver 2 from the
        // message's device id.
        String file = Helper.getInstance().cryptLibDecryptMessage(voice.getString("attachment"), key, 1, "1", 0, voice.getString("message_id"));
        // The path is URL-encoded into the server's file-path query, and the file is read back
        // from there.
        try (java.io.InputStream in = new java.net.URL(server.url() + "/tm-api/messenger/file-path?file=" + java.net.URLEncoder.encode(file, "UTF-8")).openStream()) {
            // The server holds the 4096 bytes written to the recording's file.
            assertEquals(4096, in.readAllBytes().length);
        }
    }

    @Test
    public void receivedVoiceNotePlaysUntilARecordingStarts() throws Exception {
        ChatActivity chat = openChat();
        // Bob's app puts his voice note on the server and sends it
        bobSendsFile(23, "voice_1.m4a", "audio/mp4", new byte[2048]);
        waitFor(() -> chat.messageList.size() == 2);
        ChatMessage his = last(chat);
        // storage not allowed yet: the download asks for it, and starts once the user allows it
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // With storage denied, tapping download only asks for permission.
        row(chat, his).findViewById(R.id.audioDownLoad).performClick();
        ShadowActivity.PermissionsRequest asked = shadowOf(chat).getLastRequestedPermission();
        // Exactly the permissions asked for are granted, and one granted result is handed back.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        chat.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // The download starts once the result says storage is allowed.
        waitFor(his::isAttachmentDownloaded);
        // the device's player takes a file as ten minutes of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        row(chat, his).findViewById(R.id.playAudio).performClick();
        // while it plays, its progress redraws without a pause: the main thread is run task by task
        for (int i = 0; i < 50 && !ChatActivity.getMediaPlaying(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // Playback starts within 50 main-thread tasks.
        assertTrue(ChatActivity.getMediaPlaying());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Recording is allowed, so this tap starts a recording.
        chat.findViewById(R.id.recordAudio).performClick();   // a recording stops it
        // Up to 50 tasks are run until playback stops; the check after asserts it did.
        for (int i = 0; i < 50 && ChatActivity.getMediaPlaying(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(ChatActivity.isRecording && !ChatActivity.getMediaPlaying());
        chat.findViewById(R.id.recordAudio).performClick();   // the recording ends
        // The second tap ends the recording.
        assertTrue(!ChatActivity.isRecording);
    }

    @Test
    public void privateChatAskedInTheChatRunsOnceBobGrantsIt() throws Exception {
        ChatActivity chat = openChat();
        ShadowAlarmManager.setAutoSchedule(true);   // the device's alarms go off at their time
        JSONObject asked = privateChatGranted(chat);
        // The request names Alice as user 1 and Bob as entity 2.
        assertEquals("1", asked.getString("user_id"));
        assertEquals("2", asked.getString("entity_id"));
        type(chat, "under the timer");   // the private chat's text (3), which burns at its end
        assertEquals(3, bobReceived("receive_message").getInt("status"));
        // its time on, the app's own alarm ends it: the text burns here, and Bob is told
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(Long.parseLong(asked.getString("time")) + 1));
        assertEquals("1", bobReceived("end_private_chat").getString("user_id"));
        // Alice's text under the timer ends with status 0 once the private chat is over.
        assertEquals(0, last(chat).getStatus());
        assertFalse(ChatActivity.is_burnout_active);
    }

    /** Alice asks Bob for a private chat in her open chat and he grants it; gives what he was asked. */
    private JSONObject privateChatGranted(ChatActivity chat) throws Exception {
        chat.findViewById(R.id.privateChat).performClick();
        JSONObject asked = bobReceived("init_private_chat");
        // The grant's start time is the device's current time written as a GMT server timestamp.
        SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        bob.emit("private_chat_permission", new JSONObject().put("entity_id", "1").put("permission", 1)
                .put("start_time", serverTime.format(new Date(ShadowSystem.currentTimeMillis()))).put("time", asked.getString("time")));
        // The chat's burnout flag shows that the grant reached it.
        waitFor(() -> ChatActivity.is_burnout_active);
        return asked;
    }

    @Test
    public void bobsPrivateChatRequestIsGrantedInTheChat() throws Exception {
        ChatActivity chat = openChat();
        bob.emit("init_private_chat", new JSONObject().put("entity_id", "1").put("time", "15"));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Bob's request shows as a notification whose text mentions him.
        waitFor(() -> shadowOf(manager).getAllNotifications().stream().anyMatch(n -> String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("request from Bob")));
        // Tapping the private chat button while his request is pending grants it.
        chat.findViewById(R.id.privateChat).performClick();
        JSONObject granted = bobReceived("private_chat_permission");
        assertEquals("1", granted.getString("user_id"));
        // The grant sent to Bob names Alice as user 1 with permission 1.
        assertEquals(1, granted.getInt("permission"));
        waitFor(() -> ChatActivity.is_burnout_active);   // the server tells Alice's app too
    }

    @Test
    public void keylessTextGoesOutOnceBobsKeyIsFetched() throws Exception {
        ChatActivity chat = openChat();
        // Bob's app gave the server his public key while Alice's app was not listening
        server.store.users.get("2").put("public_key", com.torviro.troopim.TME2E.E2EConstant.getInstance().generateEcKeyPairForGroup().getString("public_key"));
        type(chat, "wait for my key");   // her app has no key for him: it asks the server for it
        JSONObject got = bobReceived("receive_message");
        assertEquals("wait for my key", Helper.getInstance().cryptLibDecryptMessage(got.getString("message"), "", 1, "2", 0, got.getString("message_id")));
        // Once the key is fetched, the text goes out and its row shows sent.
        waitFor(() -> "sent".equals(row(chat, last(chat)).findViewById(R.id.msgSentStatus).getTag()));
    }

    @Test
    public void expiredPlanRefusesATypedText() throws Exception {
        ChatActivity chat = openChat();
        bobSends("still there?");   // the forkout screen lists those she has talked with
        waitFor(() -> chat.messageList.size() == 2);
        type(chat, "yes");
        AppDriver.settle(1000);
        // A typed text is refused with the plan-expired toast.
        assertEquals(context.getString(R.string.Your_plan_expired), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // The refused text stays in the box.
        assertEquals("yes", ((EditText) chat.findViewById(R.id.newMessage)).getText().toString());   // kept for later
        // The toast is reset, so the next check sees only a new toast.
        org.robolectric.shadows.ShadowToast.reset();
        ContactsAndGroupsTest.sendsDave(chat, true, null);   // nor is a contact forked out to Bob
        AppDriver.settle(1000);
        assertEquals(context.getString(R.string.Your_plan_expired), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // Nothing reached Bob, and the chat still holds only his text and whatever comes before
        // it.
        assertFalse(bobGot.containsKey("receive_message"));
        assertEquals(2, chat.messageList.size());
    }

    @Test
    public void videoCallRingsInTheOpenChat() throws Exception {
        openChat();
        ShadowSettings.setCanDrawOverlays(true);   // Alice allows the call screens over other apps, and the camera and microphone
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST);
        // Bob's video call event reaches the open chat, which starts the call preview screen.
        bob.emit("video_call_user", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        Intent preview = AppDriver.nextScreen();
        assertEquals(BeforePreviewActivty.class.getName(), preview.getComponent().getClassName());
        AppDriver.start(BeforePreviewActivty.class, preview);
        // The preview screen starts its service, and the flag below confirms the preview is on.
        AppDriver.startedService(VideoCallPreviewService.class);
        assertTrue(Helper.isInVideoPreview);
    }

    @Test
    public void bobEndsThePrivateChatWhileTheChatIsOpen() throws Exception {
        ChatActivity chat = openChat();
        privateChatGranted(chat);
        // Bob ends the private chat himself.
        bob.emit("end_private_chat", new JSONObject().put("entity_id", "1"));
        waitFor(() -> !ChatActivity.is_burnout_active);
        type(chat, "back to plain texts");
        // After the private chat ends, Alice's next text goes out with status 1, not the 3 used
        // under the timer.
        assertEquals(1, bobReceived("receive_message").getInt("status"));
    }

    @Test
    public void bobsTextIsNotifiedOnceAliceHasLeftTheAppFromTheChat() throws Exception {
        openChat();
        received("in the chat");   // seen in the open chat: not notified
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(notified("Bob"));
        carolSays("hi", "carol2");   // Carol's text, of another chat, is notified at once
        waitFor(() -> "hi".equals(notice("Carol")));
        chatScreen.pause().stop();   // she presses Home: the socket stays up
        received("away");
        waitFor(() -> "away".equals(notice("Bob")));
    }

    @Test
    public void callPushWhoseCallDataComesAsTextRingsAlice() throws Exception {
        // she goes home and leaves the app; her phone loses the network, and the server her socket
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, homeScreen).setup();
        waitFor(() -> Helper.socket_conneted);
        home.pause().stop();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network, then a connectivity broadcast, so the app sees the network gone.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        server.drop("1");
        waitFor(() -> !Helper.socket_conneted);
        // Bob calls her; the push brings the call, its values all text as FCM's data are
        JSONObject parties = new JSONObject().put("1", new JSONObject().put("user_id", "1").put("status", 0).put("is_host", 0))
                .put("2", new JSONObject().put("user_id", "2").put("status", 1).put("is_host", 1));
        java.util.concurrent.BlockingQueue<JSONObject> placed = new java.util.concurrent.ArrayBlockingQueue<>(1);
        // The server's ack returns the placed call as its second argument, which is put in the
        // queue.
        bob.emit("initiate_call", new JSONObject().put("user_id", "2").put("call_type", 3).put("participants", parties),
                (io.socket.client.Ack) args -> placed.add((JSONObject) args[1]));
        // Waits up to ten seconds for the ack; with no ack, poll gives null.
        JSONObject call = placed.poll(10, java.util.concurrent.TimeUnit.SECONDS);
        Bundle data = new Bundle();
        data.putString("msg_type", "-1");
        data.putString("sender_id", "2");
        // The call data goes into the push as one JSON string, not as nested objects.
        data.putString("call_data", new JSONObject().put("initiator_id", call.getString("initiator_id")).put("participants_data", call.getJSONObject("participants"))
                .put("time", call.getString("time")).put("call_type", call.getInt("call_type")).put("call_id", call.getString("call_id")).toString());
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The call notification is looked up by the tag and id the app posts it under.
        waitFor(() -> shadowOf(manager).getNotification("troopmessengercall", 4414) != null);
        // It is posted in the call category.
        assertEquals(Notification.CATEGORY_CALL, shadowOf(manager).getNotification("troopmessengercall", 4414).category);
    }

    /** Alice plays Bob's voice note for five seconds and pauses it: its bar stands five seconds into the clip. */
    @Test
    public void pausedVoiceNoteShowsWhereItStopped() throws Exception {
        ChatActivity chat = openChat();
        bobSendsFile(23, "voice_1.m4a", "audio/mp4", new byte[2048]);
        waitFor(() -> chat.messageList.size() == 2);
        ChatMessage his = last(chat);
        // Storage is not denied here, so the download starts at once.
        row(chat, his).findViewById(R.id.audioDownLoad).performClick();
        waitFor(his::isAttachmentDownloaded);
        // the device's player takes a file as ten minutes of sound
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        row(chat, his).findViewById(R.id.playAudio).performClick();
        for (int i = 0; i < 50 && !ChatActivity.getMediaPlaying(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(ChatActivity.getMediaPlaying());
        // Five seconds pass on the device clock while the note plays.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        // Main-thread tasks run until the message's stored progress reaches 5, at most 50 of them.
        for (int i = 0; i < 50 && his.getAudioProgress() < 5; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        // A tap on play while it is playing pauses it.
        row(chat, his).findViewById(R.id.playAudio).performClick();   // she pauses it
        for (int i = 0; i < 50 && ChatActivity.getMediaPlaying(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertFalse(ChatActivity.getMediaPlaying());
        android.widget.SeekBar bar = row(chat, his).findViewById(R.id.audioProgress);
        // The bar's maximum is the clip's length in milliseconds, 600000 for ten minutes.
        assertEquals(600_000, bar.getMax());
        // The position after five seconds is 5000 ms; the range up to 7000 allows for redraws that
        // ran later.
        assertTrue("progress " + bar.getProgress(), bar.getProgress() >= 5000 && bar.getProgress() < 7000);
    }
}
