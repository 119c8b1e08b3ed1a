package com.torviro.troopim.activity.chat.singleChat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.VideoConference.VideoConferenceAddMemebersActivity;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.service.CattleCallService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Ack;
import io.socket.client.Socket;

/**
 * Screens that show messages outside a chat, logged in as Alice (1): the trumpet Bob (2) sends, and the chat of a conference she holds.
 */
@RunWith(RobolectricTestRunner.class)
public class TrumpetAndCattleCallTest {

    private AppSocket app;

    @Before
    public void setUp() {
        app = (AppSocket) RuntimeEnvironment.getApplication();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString().trim())) return true;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
        }
        return false;
    }

    @Test
    public void trumpetShowsWithItsToneAndIsDismissed() throws Exception {
        trumpetsFromBob(this::trumpetShown);
    }

    /**
     * In landscape (891x411dp) the card is taller than the window: with two trumpets come, a finger's drag brings Close All in,
     * and its tap closes them.
     */
    @Test
    @Config(qualifiers = "w891dp-h411dp")
    public void trumpetClosesAllInLandscape() throws Exception {
        trumpetsFromBob((bob, activity) -> {
            TextView closeAll = activity.findViewById(R.id.tvCloseAll);
            trumpet(bob, "Gather at the gate");
            AppDriver.waitFor(() -> closeAll.isShown() && closeAll.getText().toString().contains("2"));
            View screen = activity.getWindow().getDecorView();
            for (int drag = 0; drag < 3; drag++) AppDriver.touch(screen, new int[] {880, 400}, new int[] {880, 390}, new int[] {880, 10}, new int[] {880, 10});
            AppDriver.wholeInWindow(closeAll);
            AppDriver.tap(closeAll);
            assertTrue(activity.isFinishing());
        });
    }

    private interface Steps {
        void run(Socket bob, TrumpetActivity activity) throws Exception;
    }

    /**
     * Logged in as Alice, whose company has the trumpet with its tone: Bob sends her a trumpet, the app opens its screen, and the
     * steps go on there; the screen they closed is then destroyed, as the system does.
     */
    private static void trumpetsFromBob(Steps steps) throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        JSONObject seed = AppDriver.seed();
        seed.getJSONObject("permissions").put("36", new JSONObject().put("is_enabled", 1).put("music", 2)); // the company's trumpet and its tone
        AppDriver driver = new AppDriver(seed);
        Socket bob = null;
        try {
            ShadowLooper.idleMainLooper(11, TimeUnit.SECONDS); // as on a phone up for a while: the app asks the permissions at most every 10 s from boot
            AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
            bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
            trumpet(bob, "Fire drill now");
            Intent shown = AppDriver.nextScreen();
            assertEquals(TrumpetActivity.class.getName(), shown.getComponent().getClassName());
            ActivityController<TrumpetActivity> screen = Robolectric.buildActivity(TrumpetActivity.class, shown).setup();
            steps.run(bob, screen.get());
            screen.destroy();
        } finally {
            if (bob != null) bob.close();
            driver.stop();
        }
    }

    /** Bob's trumpet to Alice; its stored id. */
    private static String trumpet(Socket bob, String text) throws Exception {
        BlockingQueue<JSONObject> sent = new ArrayBlockingQueue<>(1);
        bob.emit("send_message", new JSONObject().put("sender_id", "2").put("receiver_id", "1").put("message", text)
                .put("message_type", 0).put("is_group", 0).put("entity", 1).put("is_trumpet", 1).put("status", 1),
                (Ack) args -> sent.add(((JSONObject) args[0]).optJSONObject("data")));
        return sent.poll(10, TimeUnit.SECONDS).getString("message_id");
    }

    /**
     * The trumpet screen the app opens shows the message with its tone. With a second trumpet, the shown page's sender and
     * text, reply field, Send and close (each its picture, 48dp high) and Close All stand whole in the (default 320x470dp)
     * window; a finger closes the page's trumpet; with two more come, a reply typed on the shown one's page and sent by a
     * finger reaches Bob as a reply to it, and a finger's tap on Close All closes the rest.
     */
    private void trumpetShown(Socket bob, TrumpetActivity activity) throws Exception {
        ShadowLooper.idleMainLooper();
        ViewGroup pager = activity.findViewById(R.id.swipeStack);
        assertTrue(shows(pager, "Fire drill now"));
        assertTrue(TrumpetActivity.mediaPlayer.isPlaying());
        assertEquals(DataSource.toDataSource("android.resource://" + app.getPackageName() + "/" + R.raw.trumpet_tone_2),
                shadowOf(TrumpetActivity.mediaPlayer).getDataSource());

        trumpet(bob, "Gather at the gate");
        TextView closeAll = activity.findViewById(R.id.tvCloseAll);
        AppDriver.waitFor(() -> closeAll.getText().toString().contains("2") && shows(pager, "Gather at the gate"));
        AppDriver.settle(100);
        View page = shownPage(pager);
        for (int id : new int[] {R.id.userName, R.id.tvMessage, R.id.etMessage, R.id.ivSendButton, R.id.ivCloseTheSingleView}) AppDriver.wholeInWindow(page.findViewById(id));
        for (int id : new int[] {R.id.ivSendButton, R.id.ivCloseTheSingleView}) {
            ImageView button = page.findViewById(id);
            assertTrue(app.getResources().getResourceEntryName(id) + " " + button.getHeight() + " px, " + button.getDrawable(), button.getDrawable() != null && button.getHeight() >= 48 * app.getResources().getDisplayMetrics().density);
        }
        assertEquals("Bob", ((TextView) page.findViewById(R.id.userName)).getText().toString().trim());
        assertEquals("Gather at the gate", ((TextView) page.findViewById(R.id.tvMessage)).getText().toString());
        AppDriver.wholeInWindow(closeAll);
        AppDriver.tap(page.findViewById(R.id.ivCloseTheSingleView));
        assertEquals(1, AppSocket.messageList.size());
        assertFalse(activity.isFinishing());

        BlockingQueue<JSONObject> received = new ArrayBlockingQueue<>(1);
        bob.on("receive_message", args -> received.add(((JSONArray) args[0]).optJSONObject(0)));
        trumpet(bob, "All clear");
        String drillOver = trumpet(bob, "Drill over");
        AppDriver.waitFor(() -> closeAll.isShown() && closeAll.getText().toString().contains("3") && shows(pager, "Drill over"));
        AppDriver.settle(100);
        View shownPage = shownPage(pager);
        assertEquals("Drill over", ((TextView) shownPage.findViewById(R.id.tvMessage)).getText().toString());
        ((TextView) shownPage.findViewById(R.id.etMessage)).setText("On my way");
        AppDriver.tap(shownPage.findViewById(R.id.ivSendButton));
        JSONObject reply = received.poll(10, TimeUnit.SECONDS);
        assertEquals(1, reply.getInt("is_reply"));
        assertEquals(drillOver, reply.getString("original_message_id"));
        assertEquals("Drill over", reply.getJSONObject("original_message").getString("message")); // as the receiver's chat shows it above the reply
        AppDriver.tap(closeAll);
        assertTrue(activity.isFinishing());
    }

    private static View shownPage(ViewGroup pager) {
        for (int i = 0; i < pager.getChildCount(); i++) if (pager.getChildAt(i).getLeft() == pager.getScrollX()) return pager.getChildAt(i);
        return null;
    }

    /**
     * Alice holds a conference with Bob: what she writes on the screen it opens reaches him, and what he writes to it is listed there.
     * She ends it and holds another: its screen lists what is written to it, and nothing of the first.
     */
    @Test
    public void cattleCallConversationListsAndSendsItsMessages() throws Exception {
        AppDriver driver = new AppDriver();
        Socket bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> invite = CallsTest.hears(bob, "initiate_call");
        BlockingQueue<JSONObject> received = new ArrayBlockingQueue<>(1);
        bob.on("receive_message", args -> received.add(((JSONArray) args[0]).optJSONObject(0)));
        try {
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS); // the app's socket setup skips a repeat within 3 s of boot
            driver.loginAndRestore("alice@stub.works", "alice123");
            ServiceController<CattleCallService> first = holdConferenceWithBob();
            CattleCallConversationActivity conference = AppDriver.start(CattleCallConversationActivity.class, AppDriver.nextScreen()); // the conference opens its screen
            String chat = invite.poll(10, TimeUnit.SECONDS).getString("group_id"); // the conference's chat, as Bob's invite names it

            ((TextView) conference.findViewById(R.id.newMesg)).setText("On my way");
            conference.findViewById(R.id.sendMessage).performClick();
            AppDriver.waitFor(() -> conference.messageList.stream().anyMatch(m -> "On my way".equals(m.getMessage())));
            JSONObject message = received.poll(10, TimeUnit.SECONDS);
            assertEquals("On my way", message.getString("message"));
            assertEquals(chat, message.getString("receiver_id"));

            bob.emit("send_message", new JSONObject().put("receiver_id", chat).put("message", "Starting now").put("message_type", 0)
                    .put("entity", 2).put("is_group", 1).put("status", 1));
            AppDriver.waitFor(() -> conference.messageList.stream().anyMatch(m -> "Starting now".equals(m.getMessage()) && !m.isMine()));

            conference.findViewById(R.id.tvConferenceEndCall).performClick();
            AppDriver.waitFor(() -> shadowOf(first.get()).isStoppedBySelf());
            first.destroy(); // as the system does
            ServiceController<CattleCallService> again = holdConferenceWithBob();
            CattleCallConversationActivity second = AppDriver.start(CattleCallConversationActivity.class, AppDriver.nextScreen());
            bob.emit("send_message", new JSONObject().put("receiver_id", invite.poll(10, TimeUnit.SECONDS).getString("group_id"))
                    .put("message", "Round two").put("message_type", 0).put("entity", 2).put("is_group", 1).put("status", 1));
            AppDriver.waitFor(() -> second.messageList.stream().anyMatch(m -> "Round two".equals(m.getMessage())));
            assertTrue(second.messageList.stream().noneMatch(m -> "Starting now".equals(m.getMessage()) || "On my way".equals(m.getMessage())));
            again.destroy();
        } finally {
            bob.close();
            driver.stop();
        }
    }

    /** On the add-members screen Alice picks Bob, names the agenda and presses CALL; the system runs the conference's service the app started. */
    private static ServiceController<CattleCallService> holdConferenceWithBob() throws Exception {
        VideoConferenceAddMemebersActivity members = AppDriver.start(VideoConferenceAddMemebersActivity.class, null);
        RecyclerView list = members.findViewById(R.id.contactsList);
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() > 1);
        CallsTest.row(list, 1).findViewById(R.id.item).performClick();
        ((TextView) members.findViewById(R.id.etTitle)).setText("Standup");
        members.findViewById(R.id.actionNext).performClick();
        return AppDriver.startedService(CattleCallService.class);
    }
}
