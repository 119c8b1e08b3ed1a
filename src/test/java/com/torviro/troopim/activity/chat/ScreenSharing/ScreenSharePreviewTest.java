/*
 * Drives an incoming screen share from end to end under Robolectric, with the app logged in on
 * home and a second socket acting for the sharer (user 2) against the same test server. Before
 * each test, Alice's socket must be connected and a listener must be collecting every
 * screen_share_permission that reaches Bob. rung() sends the request and returns the preview
 * service the system would run; accepted() builds on it by pressing accept. Each test then ends
 * the share in its own way and checks the Helper flags that hold the preview and share state.
 */
package com.torviro.troopim.activity.chat.ScreenSharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

/**
 * Bob shares his screen with Alice, logged in on home: his request rings on her preview through
 * the server. Declined, Bob hears the refusal; stopped by Bob before she answers, his chat says she
 * missed it. Accepted, her share screen answers Bob's offer and
 * shows his screen until she ends it, or until Bob stops.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharePreviewTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private AppDriver driver;
    private MainActivity home;
    private Socket bob;
    /**
     * Filled by the listener set up before each test, so it catches Alice's answer in any test;
     * each poll takes the oldest answer first.
     */
    private BlockingQueue<JSONObject> permissions;

    @Before
    public void aliceIsHome() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0)); // tones outlast the test: no looping restarts
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // as on a phone up for a while: the socket's listeners wait 3 s from boot
        driver = new AppDriver();
        home = AppDriver.start(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123"));
        // Bob's events reach the app only through this socket, so nothing may be emitted before it
        // is connected.
        AppDriver.waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        bob = CallsTest.connect(driver.server, "bob@stub.works", "bob123");
        permissions = CallsTest.hears(bob, "screen_share_permission");
    }

    @After
    public void stop() throws Exception {
        bob.close();
        driver.stop();
    }

    /** Bob's request rings: home opens the preview, which the system runs. */
    private ScreenSharePreviewService rung() throws Exception {
        // Here user_id is the sharer and share_user_id the receiver; the stop events below use the
        // same pair.
        bob.emit("share_screen", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        // Home reacts to the request by starting BeforePreviewActivty; running it from the
        // captured intent is what starts the preview service fetched next.
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        ScreenSharePreviewService preview = AppDriver.startedService(ScreenSharePreviewService.class).get();
        assertTrue(Helper.isInScreenPreview);
        // The tone can play only because the media info provider above gives its source a length.
        assertTrue(preview.mp.isPlaying());
        // Moves the main looper's clock forward instead of sleeping, so the accept and decline
        // buttons take clicks afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the button's debounce
        return preview;
    }

    /** Alice accepts on the preview: the share starts and Bob hears her consent. */
    private void accepted() throws Exception {
        rung().acceptCall.performClick();
        // The sharing service must carry the sharer's id taken from the request.
        assertEquals("2", AppDriver.startedService(ScreenSharingService.class).get().shareUserId);
        assertEquals(1, permissions.poll(10, TimeUnit.SECONDS).getInt("permission"));
        assertTrue(Helper.isScreenShare);
    }

    @Test
    public void declinedShareRequestReachesTheSharer() throws Exception {
        ScreenSharePreviewService preview = rung();
        preview.endCall.performClick();
        // Runs the work the click posted to the main thread, so the decline is sent and the
        // preview is cleared before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = permissions.poll(10, TimeUnit.SECONDS);
        assertEquals(0, answer.getInt("permission"));
        // logged_user identifies who answered: Alice, id 1.
        assertEquals("1", answer.getString("logged_user"));
        assertFalse(Helper.isInScreenPreview);
        assertNull(preview.mp);
    }

    @Test
    public void shareStoppedBeforeTheAnswerIsMissed() throws Exception {
        rung();
        // Sent while the preview is still ringing and unanswered; the app must close the preview
        // by itself.
        bob.emit("stop_screen_sharing", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        assertTrue(CallsTest.until(() -> !Helper.isInScreenPreview));
        RecyclerView recent = home.findViewById(R.id.recentList);
        // A single row is expected: the chat with Bob, where the missed share is stored.
        AppDriver.waitFor(() -> recent.getAdapter().getItemCount() == 1);
        CallsTest.row(recent, 0).performClick(); // Bob's chat
        RecyclerView rows = AppDriver.start(ChatActivity.class, AppDriver.nextScreen()).findViewById(R.id.rcvConversationList);
        // The last row of the conversation is the newest message, which is the missed-share entry.
        TextView missed = CallsTest.row(rows, rows.getAdapter().getItemCount() - 1).findViewById(R.id.calling_time_text);
        assertTrue(missed.getText().toString(), missed.getText().toString().startsWith(app.getString(R.string.you_missed_screensharing)));
    }

    /** Bob's sharing_signal to Alice, as his app sends it (no end-to-end encryption set). */
    private void bobSignals(JSONObject message) throws Exception {
        // The signal goes as a JSON string inside data, not as a nested object.
        bob.emit("sharing_signal", new JSONObject().put("share_user_id", "1").put("data", message.toString()));
    }

    @Test
    public void acceptedShareShowsTheScreenUntilEnded() throws Exception {
        // Both listeners are registered before accepting, so no signal or stop Alice sends is
        // lost.
        BlockingQueue<JSONObject> signals = CallsTest.hears(bob, "sharing_signal"), stopped = CallsTest.hears(bob, "stop_screen_sharing");
        accepted();
        // An offer first, then one ICE candidate; Alice's app has to answer the offer before the
        // remote view can show.
        bobSignals(new JSONObject().put("type", "sdp").put("sdp", new JSONObject().put("type", "offer")
                .put("sdp", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bobscreen bobvideo\r\n")));
        bobSignals(new JSONObject().put("type", "candidate").put("candidate", new JSONObject().put("sdpMid", "0")
                .put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host")));
        // The share screen is a window added through the window manager rather than an activity,
        // so it is picked from the shadow window manager's views as the first one that holds
        // parent_layout.
        View screen = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
                .filter(view -> view.findViewById(R.id.parent_layout) != null).findFirst().get().findViewById(R.id.parent_layout);
        // At least two signals are awaited, and the oldest must be the answer to Bob's offer.
        assertTrue(CallsTest.until(() -> signals.size() >= 2));
        assertEquals("answer", new JSONObject(signals.poll().getString("data")).getString("type"));
        assertTrue(CallsTest.until(() -> screen.findViewById(R.id.remote_gl_surface_view).getVisibility() == View.VISIBLE));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the button's debounce
        screen.findViewById(R.id.end_screensharing).performClick();
        // The stop Alice sends names the sharer in share_user_id.
        assertEquals("2", stopped.poll(10, TimeUnit.SECONDS).getString("share_user_id"));
        assertFalse(Helper.isScreenShare);
    }

    @Test
    public void acceptedShareIsStoppedByTheSharer() throws Exception {
        accepted();
        // The payload is the same as the stop sent before an answer, but here it has to end a
        // share that is already running.
        bob.emit("stop_screen_sharing", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        assertTrue(CallsTest.until(() -> !Helper.isScreenShare));
    }
}
