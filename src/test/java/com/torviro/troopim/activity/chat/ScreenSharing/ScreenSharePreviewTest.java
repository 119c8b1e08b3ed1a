package com.torviro.troopim.activity.chat.ScreenSharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.service.ScreenSharingService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * Bob's screen-share request rings on Alice's preview; declining it stops the tone and tells Bob
 * through the server. Accepted, Alice's share screen answers Bob's offer and shows his screen
 * until she ends it.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharePreviewTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private Socket alice, bob;

    @Before
    public void connect() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
        server = new StubServer(0);
        alice = CallsTest.connect(server, "alice@stub.works", "alice123");
        bob = CallsTest.connect(server, "bob@stub.works", "bob123");
        AppSocket.context = app;
        AppSocket.loginUserID = "1";
        AppSocket.encryptionType = 0;   // Bob's signals come unencrypted, as bobSignals sends them
        AppSocket.mSocket = alice;
        ContentValues bobRow = new ContentValues();
        bobRow.put("user_id", "2");
        bobRow.put("name", "Bob");
        ConversationTable.getInstance(app).insert("user", bobRow);
    }

    @After
    public void stop() throws Exception {
        AppSocket.mSocket = null;
        alice.close();
        bob.close();
        server.stop();
    }

    private BlockingQueue<JSONObject> bobHears(String event) {
        return CallsTest.hears(bob, event);
    }

    @Test
    public void declinedShareRequestReachesTheSharer() throws Exception {
        BlockingQueue<JSONObject> answers = bobHears("screen_share_permission");
        Intent request = new Intent(app, ScreenSharePreviewService.class).putExtra("share_user_id", "2").putExtra("isAmCalling", false);
        ScreenSharePreviewService preview = Robolectric.buildService(ScreenSharePreviewService.class, request).create().startCommand(0, 1).get();
        assertTrue(Helper.isInScreenPreview);
        assertTrue(preview.mp.isPlaying());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2)); // past the button's debounce
        preview.endCall.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(0, answer.getInt("permission"));
        assertEquals("1", answer.getString("logged_user"));
        assertFalse(Helper.isInScreenPreview);
        assertNull(preview.mp);
    }

    /** Bob's sharing_signal to Alice, as his app sends it (no end-to-end encryption set). */
    private void bobSignals(JSONObject message) throws Exception {
        bob.emit("sharing_signal", new JSONObject().put("share_user_id", "1").put("data", message.toString()));
    }

    @Test
    public void acceptedShareShowsTheScreenUntilEnded() throws Exception {
        BlockingQueue<JSONObject> permissions = bobHears("screen_share_permission"), signals = bobHears("sharing_signal"),
                stopped = bobHears("stop_screen_sharing");
        // as the preview's accept starts it
        Robolectric.buildService(ScreenSharingService.class, new Intent(app, ScreenSharingService.class)
                .putExtra("user_id", "1").putExtra("share_user_id", "2").putExtra("isAmCalling", false)).create().startCommand(0, 1);
        assertEquals(1, permissions.poll(10, TimeUnit.SECONDS).getInt("permission"));
        bobSignals(new JSONObject().put("type", "sdp").put("sdp", new JSONObject().put("type", "offer")
                .put("sdp", "v=0\r\nm=video 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bobscreen bobvideo\r\n")));
        bobSignals(new JSONObject().put("type", "candidate").put("candidate", new JSONObject().put("sdpMid", "0")
                .put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host")));
        View screen = ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews().stream()
                .filter(view -> view.findViewById(R.id.parent_layout) != null).findFirst().get().findViewById(R.id.parent_layout);
        assertTrue(CallsTest.until(() -> signals.size() >= 2));
        assertEquals("answer", new JSONObject(signals.poll().getString("data")).getString("type"));
        assertTrue(CallsTest.until(() -> screen.findViewById(R.id.remote_gl_surface_view).getVisibility() == View.VISIBLE));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // past the button's debounce
        screen.findViewById(R.id.end_screensharing).performClick();
        assertEquals("2", stopped.poll(10, TimeUnit.SECONDS).getString("share_user_id"));
        assertFalse(Helper.isScreenShare);
    }
}
