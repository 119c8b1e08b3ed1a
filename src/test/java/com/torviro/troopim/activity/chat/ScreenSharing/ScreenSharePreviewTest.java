package com.torviro.troopim.activity.chat.ScreenSharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * Bob's screen-share request rings on Alice's preview; declining it stops the tone and tells Bob
 * through the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenSharePreviewTest {

    @Test
    public void declinedShareRequestReachesTheSharer() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
        Application app = RuntimeEnvironment.getApplication();
        StubServer server = new StubServer(0);
        Socket alice = CallsTest.connect(server, "alice@stub.works", "alice123");
        Socket bob = CallsTest.connect(server, "bob@stub.works", "bob123");
        try {
            AppSocket.context = app;
            AppSocket.loginUserID = "1";
            AppSocket.mSocket = alice;
            ContentValues bobRow = new ContentValues();
            bobRow.put("user_id", "2");
            bobRow.put("name", "Bob");
            ConversationTable.getInstance(app).insert("user", bobRow);
            BlockingQueue<JSONObject> answers = new ArrayBlockingQueue<>(1);
            bob.on("screen_share_permission", args -> answers.add((JSONObject) args[0]));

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
        } finally {
            AppSocket.mSocket = null;
            alice.close();
            bob.close();
            server.stop();
        }
    }
}
