package com.torviro.troopim.NewCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.hardware.Camera;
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
import org.robolectric.shadows.ShadowCamera;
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
 * Answered, the call service's WebRTC offer, answer and candidates go through the server (the
 * native engine is the test stand-in in stubs/server/webrtcstub).
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private StubServer server;
    private org.robolectric.android.controller.ServiceController<NewCallService> screen;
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

    /** Bob calls Alice (audio). */
    @Before
    public void bobCallsAlice() throws Exception {
        server = new StubServer(0);
        alice = connect(server, "alice@stub.works", "alice123");
        bob = connect(server, "bob@stub.works", "bob123");
        AppSocket.context = app;
        AppSocket.loginUserID = "1";
        AppSocket.mSocket = alice;
        call = ring(3, "1", "3");
    }

    /**
     * Bob's call as his app sends it: Bob the joined host, the others invited; call type 2 is
     * video, 3 audio. The server rings Alice with call_request.
     */
    private JSONObject ring(int callType, String... invited) throws Exception {
        BlockingQueue<JSONObject> ringing = new ArrayBlockingQueue<>(1);
        alice.once("call_request", args -> ringing.add((JSONObject) args[0]));
        JSONObject parties = new JSONObject();
        for (String id : (String.join(",", invited) + ",2").split(",")) {
            parties.put(id, new JSONObject().put("user_id", id).put("status", id.equals("2") ? 1 : 0).put("audio_active", 1)
                    .put("video_active", callType == 2 ? 1 : 0).put("is_host", id.equals("2") ? 1 : 0));
        }
        bob.emit("initiate_call", new JSONObject().put("user_id", "2").put("call_type", callType).put("participants", parties));
        JSONObject ringed = ringing.poll(10, TimeUnit.SECONDS);
        assertNotNull(ringed);
        return ringed;
    }

    private void user(String id, String name) {
        ContentValues row = new ContentValues();
        row.put("user_id", id);
        row.put("name", name);
        row.put("user_status", 1);
        row.put("unit_id", AppSocket.unitID); // a colleague in the user's unit
        ConversationTable.getInstance(app).insert("user", row);
    }

    /** Runs the main looper (its clock with real time) until the condition holds, or 10 s pass. */
    public static boolean until(java.util.function.BooleanSupplier condition) throws InterruptedException {
        return until(10, condition);
    }

    public static boolean until(int seconds, java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < seconds * 10 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Bob's call_signal to Alice, as his app sends it (no end-to-end encryption set). */
    private void bobSignals(String type, JSONObject payload) throws Exception {
        JSONObject data = new JSONObject().put("type", type).put(type, payload).put("stream_type", 1).put("from", "2").put("to", "1");
        bob.emit("call_signal", new JSONObject().put("from", "2").put("to", "1").put("call_id", call.getString("call_id"))
                .put("user_id", "2").put("data", data.toString()));
    }

    /** Alice's call screen for the ringing call, on a phone with a front and a back camera, as the preview's answer starts it. */
    private NewCallService answer() throws Exception {
        user("1", "Alice");
        user("2", "Bob");
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, camera);
        }
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3)); // the app's socket setup skips a repeat within 3 s of boot
        ((AppSocket) app).socketConnection();
        screen = Robolectric.buildService(NewCallService.class, new Intent(app, NewCallService.class)
                .putExtra("call_id", call.getString("call_id")).putExtra("call_type", call.getInt("call_type"))
                .putExtra("participants", call.getJSONObject("participants").toString())).create().startCommand(0, 1);
        return screen.get();
    }

    /** Alice answers: her call service offers through the server, Bob answers and sends a candidate; both connect. Her hang-up ends it for Bob. */
    @Test
    public void answeredCallConnectsAndHangsUp() throws Exception {
        BlockingQueue<JSONObject> signals = bobHears("call_signal"), ended = bobHears("end_call");
        NewCallService service = answer();
        assertTrue(until(() -> signals.size() >= 2));
        JSONObject offer = new JSONObject(signals.poll().getString("data"));
        assertEquals("offer", offer.getString("type"));
        assertTrue(offer.getJSONObject("offer").getString("sdp").contains("m=audio"));
        assertEquals("candidate", new JSONObject(signals.poll().getString("data")).getString("type"));

        bobSignals("answer", new JSONObject().put("type", "answer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bob bobaudio\r\n"));
        bobSignals("candidate", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host"));
        Contact bobInCall = NewCallService.partcipantList.stream().filter(c -> c.getUserId().equals("2")).findFirst().get();
        assertTrue(until(() -> "CONNECTED".equals(bobInCall.getCallConnectionStatus())));
        assertEquals(View.GONE, service.tvConnectingText.getVisibility());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // past the button's debounce
        service.ivEndCall.performClick();
        assertEquals(call.getString("call_id"), ended.poll(10, TimeUnit.SECONDS).getString("call_id"));
        assertFalse(Helper.isInCall);
    }

    /** A video call offers Alice's camera; the call screen switches to the back camera and mutes her microphone and camera, telling Bob. */
    @Test
    public void videoCallSwitchesCameraAndMutes() throws Exception {
        call = ring(2, "1", "3");
        BlockingQueue<JSONObject> signals = bobHears("call_signal"), audio = bobHears("mute_call_audio"), video = bobHears("mute_call_video");
        NewCallService service = answer();
        assertTrue(until(() -> !signals.isEmpty()));
        assertTrue(new JSONObject(signals.poll().getString("data")).getJSONObject("offer").getString("sdp").contains("m=video"));

        service.ivCamSwith.performClick();
        assertTrue(until(() -> ShadowCamera.getLastOpenedCameraId() == 1));
        service.ivAudioMute.performClick();
        service.ivVideoMute.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(service.localAudioTrack.enabled());
        assertFalse(service.localVideoTrack.enabled());
        assertEquals(1, audio.poll(10, TimeUnit.SECONDS).getInt("audio_muted"));
        assertEquals(1, video.poll(10, TimeUnit.SECONDS).getInt("video_muted"));
    }

    /** Nobody answers Alice's call: on the 30th second of ringing her preview ends it, which the server tells Bob. */
    @Test
    public void unansweredCallEndsAfterThirtySeconds() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
        user("2", "Bob");
        BlockingQueue<JSONObject> placed = new ArrayBlockingQueue<>(1), ended = bobHears("end_call");
        JSONObject parties = new JSONObject().put("1", new JSONObject().put("user_id", "1").put("status", 1).put("audio_active", 1).put("is_host", 1))
                .put("2", new JSONObject().put("user_id", "2").put("audio_active", 1));
        alice.emit("initiate_call", new JSONObject().put("user_id", "1").put("call_type", 3).put("participants", parties),
                (io.socket.client.Ack) args -> placed.add((JSONObject) args[1]));
        String callId = placed.poll(10, TimeUnit.SECONDS).getString("call_id");
        NewCallerPreview preview = Robolectric.buildService(NewCallerPreview.class, new Intent(app, NewCallerPreview.class)
                .putExtra("user_id", "1").putExtra("initiator_id", "1").putExtra("call_type", 3).putExtra("isAmCalling", true)
                .putExtra("participants", parties.toString()).putExtra("call_id", callId).putExtra("is_group", true)).create().startCommand(0, 1).get();
        assertTrue(Helper.iscallPreview);
        assertTrue(until(60, () -> !ended.isEmpty()));
        assertEquals(callId, ended.poll().getString("call_id"));
        assertFalse(Helper.iscallPreview);
    }

    /** Lays the list out and returns the row at this position. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** In a call with Bob, the host adds Carol from the call's add-user list: the server rings her and tells Bob. Then Bob leaves: Alice's list shows him as left. */
    @Test
    public void hostAddsAUserAndAnotherLeaves() throws Exception {
        Socket carol = connect(server, "carol@stub.works", "carol123");
        try {
            BlockingQueue<JSONObject> rung = new ArrayBlockingQueue<>(1), told = bobHears("call_new_participants");
            carol.on("call_request", args -> rung.add((JSONObject) args[0]));
            call = ring(3, "1");
            NewCallService service = answer();
            user("3", "Carol");
            CallParticipantsList participants = Robolectric.buildActivity(CallParticipantsList.class,
                    new Intent(app, CallParticipantsList.class).putExtra("user_id", "1").putExtra("is_host", true)).setup().get();
            participants.findViewById(R.id.actionNext).performClick();
            CallUserAddList add = Robolectric.buildActivity(CallUserAddList.class, shadowOf(participants).getNextStartedActivity()).setup().get();
            RecyclerView users = add.findViewById(R.id.contactsList);
            assertTrue(until(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 2)); // Bob (in the call) and Carol
            row(users, 1).findViewById(R.id.item).performClick();
            add.findViewById(R.id.actionNext).performClick();
            assertEquals(call.getString("call_id"), rung.poll(10, TimeUnit.SECONDS).getString("call_id"));
            assertTrue(told.poll(10, TimeUnit.SECONDS).getJSONObject("participants").has("3"));
            assertTrue(NewCallService.partcipantList.stream().anyMatch(c -> c.getUserId().equals("3")));

            bob.emit("leave_call", new JSONObject().put("call_id", call.getString("call_id")).put("user_id", "2"));
            assertTrue(until(() -> NewCallService.partcipantList.stream().anyMatch(c -> c.getUserId().equals("2") && c.getCallStatus() == 4))); // left
        } finally {
            carol.close();
        }
    }

    @After
    public void stop() throws Exception {
        if (screen != null) screen.destroy(); // its timers post to the main looper
        AppSocket.mSocket = null;
        HandlerHolder.mainActivityUiHandler = null;
        alice.close();
        bob.close();
        server.stop();
    }

    private BlockingQueue<JSONObject> bobHears(String event) {
        return hears(bob, event);
    }

    /** What this plain socket client receives of an event. */
    public static BlockingQueue<JSONObject> hears(Socket socket, String event) {
        BlockingQueue<JSONObject> heard = new ArrayBlockingQueue<>(4);
        socket.on(event, args -> heard.add((JSONObject) args[0]));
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
