package com.torviro.troopim.NewCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.app.Dialog;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.receiver.CallHangUpReceiver;
import com.torviro.troopim.receiver.CallRejectReceiver;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * A call between Alice (the app, user 1) and Bob (a second socket, user 2) through the stub server:
 * Bob's call (Carol invited too) rings on Alice's preview and is answered, rejected from the
 * notification, or hung up from the ongoing-call notification; as host Alice removes Carol.
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private StubServer server;
    private Socket alice, bob;
    private JSONObject call;
    private final Application app = org.robolectric.RuntimeEnvironment.getApplication();

    /** Logs in as the app does and opens a socket with the user's api_key as its token. */
    public static Socket connect(StubServer server, String email, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.url() + "/tm-api/user/login").openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        try (OutputStream os = conn.getOutputStream()) {
            os.write(("email=" + email + "&password=" + password).getBytes(StandardCharsets.UTF_8));
        }
        JSONObject user = new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getJSONObject("user");
        IO.Options opts = new IO.Options();
        opts.transports = new String[]{"websocket"};
        opts.query = "token=" + user.getString("api_key") + "&platform=3";
        BlockingQueue<Boolean> connected = new ArrayBlockingQueue<>(1);
        Socket socket = IO.socket(server.url(), opts);
        socket.on(Socket.EVENT_CONNECT, args -> connected.add(true));
        socket.connect();
        assertNotNull(connected.poll(10, TimeUnit.SECONDS));
        return socket;
    }

    /** Bob calls Alice; the server rings her with call_request. */
    @Before
    public void bobCallsAlice() throws Exception {
        server = new StubServer(0);
        alice = connect(server, "alice@stub.works", "alice123");
        bob = connect(server, "bob@stub.works", "bob123");
        AppSocket.context = app;
        AppSocket.loginUserID = "1";
        AppSocket.mSocket = alice;
        BlockingQueue<JSONObject> ringing = new ArrayBlockingQueue<>(1);
        alice.on("call_request", args -> ringing.add((JSONObject) args[0]));
        bob.emit("initiate_call", new JSONObject().put("user_id", "2").put("receiver_id", "1").put("call_type", 3)
                .put("participants", new JSONObject().put("3", new JSONObject())));
        call = ringing.poll(10, TimeUnit.SECONDS);
        assertNotNull(call);
    }

    @After
    public void stop() throws Exception {
        AppSocket.mSocket = null;
        HandlerHolder.mainActivityUiHandler = null;
        alice.close();
        bob.close();
        server.stop();
    }

    private BlockingQueue<JSONObject> bobHears(String event) {
        BlockingQueue<JSONObject> heard = new ArrayBlockingQueue<>(4);
        bob.on(event, args -> heard.add((JSONObject) args[0]));
        return heard;
    }

    @Test
    public void incomingCallRingsAndIsAnswered() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
        ContentValues bobRow = new ContentValues();
        bobRow.put("user_id", "2");
        bobRow.put("name", "Bob");
        ConversationTable.getInstance(app).insert("user", bobRow);
        Intent ring = new Intent(app, NewCallerPreview.class).putExtra("initiator_id", "2")
                .putExtra("call_id", call.getString("call_id")).putExtra("call_type", 3)
                .putExtra("participants", call.getJSONObject("participants").toString()).putExtra("isAmCalling", false);
        NewCallerPreview preview = Robolectric.buildService(NewCallerPreview.class, ring).create().startCommand(0, 1).get();
        assertTrue(Helper.iscallPreview);
        assertTrue(preview.mediaPlayer.isPlaying());

        HandlerHolder.callPreview.obtainMessage(1611919).sendToTarget(); // the audio answer button
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started != null && !NewCallService.class.getName().equals(started.getComponent().getClassName()));
        assertNotNull(started);
        assertEquals(call.getString("call_id"), started.getStringExtra("call_id"));
        assertFalse(Helper.iscallPreview);
        assertNull(preview.mediaPlayer);
    }

    @Test
    public void rejectFromTheNotificationReachesTheCaller() throws Exception {
        BlockingQueue<JSONObject> answers = bobHears("call_permission");
        HandlerHolder.mainActivityUiHandler = new Handler(Looper.getMainLooper());
        app.sendBroadcast(new Intent(app, CallRejectReceiver.class).putExtra("calltype", 5).putExtra("call_type", 3)
                .putExtra("call_id", call.getString("call_id")).putExtra("user_id", "1"));
        shadowOf(Looper.getMainLooper()).idle();
        JSONObject answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(0, answer.getInt("permission"));
        assertEquals("1", answer.getString("user_id"));
    }

    @Test
    public void hangUpFromTheNotificationEndsTheCall() throws Exception {
        BlockingQueue<JSONObject> ended = bobHears("leave_call");
        NewCallService service = Robolectric.buildService(NewCallService.class).create().get();
        service.mSocket = alice;
        NewCallService.CALL_ID = call.getString("call_id");
        Helper.isInCall = true;
        HandlerHolder.callerView = service.uiHandler;
        app.sendBroadcast(new Intent(app, CallHangUpReceiver.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(call.getString("call_id"), ended.poll(10, TimeUnit.SECONDS).getString("call_id"));
        assertFalse(Helper.isInCall);
        assertNull(HandlerHolder.callerView);
    }

    @Test
    public void hostRemovesAParticipant() throws Exception {
        Socket carol = connect(server, "carol@stub.works", "carol123");
        try {
            BlockingQueue<JSONObject> removed = new ArrayBlockingQueue<>(1);
            carol.on("call_remove_user", args -> removed.add((JSONObject) args[0]));
            NewCallService.CALL_ID = call.getString("call_id");
            NewCallService.partcipantList.clear();
            for (String id : new String[]{"1", "2", "3"}) {
                Contact participant = new Contact();
                participant.setUserId(id);
                participant.setName("user" + id);
                participant.setIsHost(id.equals("1"));
                participant.setCallStatus(1);
                NewCallService.partcipantList.add(participant);
            }
            CallParticipantsList screen = Robolectric.buildActivity(CallParticipantsList.class,
                    new Intent(app, CallParticipantsList.class).putExtra("user_id", "1").putExtra("is_host", true)).setup().get();
            RecyclerView list = screen.findViewById(R.id.rvParticipantList);
            assertEquals(3, list.getAdapter().getItemCount());
            list.scrollToPosition(2);
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 1920);

            list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.item).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ((Dialog) ShadowDialog.getLatestDialog()).findViewById(R.id.tvRemoveUser).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("3", removed.poll(10, TimeUnit.SECONDS).getString("user_id"));
            assertEquals(2, NewCallService.partcipantList.size());
        } finally {
            carol.close();
        }
    }
}
