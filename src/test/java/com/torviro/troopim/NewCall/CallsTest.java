package com.torviro.troopim.NewCall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.torviro.troopim.Fcm.MyFirebaseMessagingService;
import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.R;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.activity.chat.AudioCalling.AudioCallingPreviewService;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.contacts.ContactsAndGroupsTest;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.service.AudioCallingService;
import com.torviro.troopim.service.BackgroundServiceForOreo;
import com.torviro.troopim.service.VideoCallingService;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Scanner;
import java.util.TimeZone;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * A call between Alice (the app, user 1) and Bob (a second socket, user 2) through the stub server:
 * Bob's call (Carol invited too) rings on Alice's preview and is answered, rejected, missed, or
 * hung up from the ongoing-call notification; as host Alice removes Carol. Alice's group call rings out. Away from the
 * app, Bob's one-to-one calls ring Alice through the call notification.
 * Answered, the call service's WebRTC offer, answer and candidates go through the server (the
 * native engine is the test stand-in in stubs/server/webrtcstub).
 */
@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private AppDriver driver;
    private ActivityController<MainActivity> homeScreen;
    private MainActivity home;
    private StubServer server;
    private org.robolectric.android.controller.ServiceController<NewCallService> screen;
    private Socket bob;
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

    /** Alice logs in and is on her home screen; Bob, a plain socket, is online. */
    @Before
    public void aliceLogsIn() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONArray("users").getJSONObject(2).put("unit_id", 1); // Carol works beside them
        driver = new AppDriver(seed);
        // a phone is on for more than 3 s before the app starts: the app's socket setup skips a repeat within 3 s of boot
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
        server = driver.server;
        homeScreen = Robolectric.buildActivity(MainActivity.class, driver.loginAndRestore("alice@stub.works", "alice123")).setup();
        home = homeScreen.get();
        ShadowSettings.setCanDrawOverlays(true); // Alice allows the call screens over other apps, and the camera and microphone
        shadowOf(app).grantPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST);
        bob = connect(server, "bob@stub.works", "bob123");
        for (int id = 0; id < 2; id++) { // a phone with a front and a back camera
            Camera.CameraInfo camera = new Camera.CameraInfo();
            camera.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            ShadowCamera.addCameraInfo(id, camera);
        }
        // tones last longer than a test rings, so no looping tone restarts inside the looper's idling (it could spin there)
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
    }

    /**
     * Bob's call as his app sends it: Bob the joined host (Alice too where she hosts), the others
     * invited; call type 2 is video, 3 audio. The server rings Alice with call_request.
     */
    private JSONObject ring(int callType, boolean aliceHosts, String... invited) throws Exception {
        BlockingQueue<JSONObject> placed = new ArrayBlockingQueue<>(1);
        JSONObject parties = new JSONObject();
        for (String id : (String.join(",", invited) + ",2").split(",")) {
            parties.put(id, new JSONObject().put("user_id", id).put("status", id.equals("2") ? 1 : 0).put("audio_active", 1)
                    .put("video_active", callType == 2 ? 1 : 0).put("is_host", id.equals("2") || (aliceHosts && id.equals("1")) ? 1 : 0));
        }
        bob.emit("initiate_call", new JSONObject().put("user_id", "2").put("call_type", callType).put("participants", parties),
                (io.socket.client.Ack) args -> placed.add((JSONObject) args[1]));
        return call = placed.poll(10, TimeUnit.SECONDS);
    }

    /** Home rings Bob's call: its preview screen starts the preview service, as the system runs them. */
    private NewCallerPreview preview() throws Exception {
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        return AppDriver.startedService(NewCallerPreview.class).get();
    }

    /** Alice answers on the preview; the system runs the call service the preview started. */
    private NewCallService answer() throws Exception {
        NewCallerPreview preview = preview();
        assertTrue(Helper.iscallPreview);
        assertTrue(preview.mediaPlayer.isPlaying());
        preview.ivAudioAnswer.performClick();
        screen = AppDriver.startedService(NewCallService.class);
        assertFalse(Helper.iscallPreview);
        assertNull(preview.mediaPlayer);
        return screen.get();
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

    /**
     * Alice rejects Bob's call (Carol invited too) on its preview with a canned reply: Bob hears the refusal and gets the
     * reply; the preview closes. Bob has her rung again: she answers, and her offer carries her audio.
     */
    @Test
    public void rejectedOnThePreviewWithAReply() throws Exception {
        BlockingQueue<JSONObject> answers = bobHears("call_permission"), replies = new ArrayBlockingQueue<>(4), signals = bobHears("call_signal");
        bob.on("receive_message", args -> replies.add(((org.json.JSONArray) args[0]).optJSONObject(0)));
        ring(3, false, "1", "3");
        NewCallerPreview preview = preview();
        preview.ivReject.performClick();
        TextView option = preview.rejectView.findViewById(R.id.tvCannotTakeCall);
        assertEquals(app.getString(R.string.Sorry_cant_take_call), option.getText().toString());
        option.performClick();
        assertEquals(0, answers.poll(10, TimeUnit.SECONDS).getInt("permission"));
        assertEquals("1", replies.poll(10, TimeUnit.SECONDS).getString("sender_id"));
        assertTrue(until(() -> !Helper.iscallPreview));

        bob.emit("call_user_retry", new JSONObject().put("call_id", call.getString("call_id")).put("user_id", "1"));
        answer();
        assertTrue(until(() -> !signals.isEmpty()));
        assertTrue(new JSONObject(signals.poll().getString("data")).getJSONObject("offer").getString("sdp").contains("m=audio"));
    }

    /** Bob ends his call before Alice answers: her preview closes, and Bob's chat, on top of her home, says she missed his call. */
    @Test
    public void callEndedBeforeTheAnswerIsMissed() throws Exception {
        ring(3, false, "1");
        preview();
        bob.emit("end_call", new JSONObject().put("call_id", call.getString("call_id")).put("user_id", "2"));
        assertTrue(until(() -> !Helper.iscallPreview));
        RecyclerView recent = home.findViewById(R.id.recentList);
        assertTrue(until(() -> recent.getAdapter().getItemCount() == 1));
        assertEquals("Bob", ((TextView) row(recent, 0).findViewById(R.id.userName)).getText().toString().trim());
        row(recent, 0).performClick();
        ChatActivity chat = AppDriver.start(ChatActivity.class, AppDriver.nextScreen());
        RecyclerView rows = chat.findViewById(R.id.rcvConversationList);
        TextView missed = row(rows, rows.getAdapter().getItemCount() - 1).findViewById(R.id.calling_time_text);
        assertTrue(missed.getText().toString(), missed.getText().toString().startsWith(app.getString(R.string.you_missed_voicecall)));
    }

    /** Alice answers: her call service offers through the server, Bob answers and sends a candidate; both connect. A headset takes the sound; her tap on the End her call window shows ends it for Bob. */
    @Test
    public void answeredCallConnectsAndHangsUp() throws Exception {
        BlockingQueue<JSONObject> signals = bobHears("call_signal"), ended = bobHears("end_call");
        ring(3, false, "1", "3");
        NewCallService service = answer();
        assertTrue(until(() -> signals.size() >= 2));
        JSONObject offer = new JSONObject(signals.poll().getString("data"));
        assertEquals("offer", offer.getString("type"));
        assertTrue(offer.getJSONObject("offer").getString("sdp").contains("m=audio"));
        assertEquals("candidate", new JSONObject(signals.poll().getString("data")).getString("type"));

        bobSignals("answer", new JSONObject().put("type", "answer").put("sdp", "v=0\r\nm=audio 9 UDP/TLS/RTP/SAVPF 96\r\na=msid:bob bobaudio\r\n"));
        bobSignals("candidate", new JSONObject().put("sdpMid", "0").put("sdpMLineIndex", 0).put("candidate", "candidate:1 1 udp 1 127.0.0.1 9 typ host"));
        assertTrue(until(() -> NewCallService.partcipantList.stream().anyMatch(c -> c.getUserId().equals("2") && "CONNECTED".equals(c.getCallConnectionStatus()))));
        assertEquals(View.GONE, service.tvConnectingText.getVisibility());
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1)); // she plugs in a headset: the call's sound goes to it
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((android.media.AudioManager) app.getSystemService(android.content.Context.AUDIO_SERVICE)).isWiredHeadsetOn());

        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)); // past the button's debounce
        View end = AppDriver.shown(R.id.ivEndCall); // the End her call window shows
        assertTrue(end.getHeight() > 0);
        end.performClick();
        assertEquals(call.getString("call_id"), ended.poll(10, TimeUnit.SECONDS).getString("call_id"));
        assertFalse(Helper.isInCall);
    }

    /** A video call offers Alice's camera; the call screen switches to the back camera and mutes her microphone and camera, telling Bob. */
    @Test
    public void videoCallSwitchesCameraAndMutes() throws Exception {
        ring(2, false, "1", "3");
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

    /** Alice mutes herself; Bob asks for her audio: her call screen asks her to unmute. */
    @Test
    public void aParticipantAsksForAudio() throws Exception {
        ring(3, false, "1");
        NewCallService service = answer();
        service.ivAudioMute.performClick();
        bob.emit("request_stream", new JSONObject().put("call_id", call.getString("call_id")).put("to", "1").put("user_id", "2").put("call_type", 3));
        assertTrue(until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tvRequestTypeText) != null));
        assertEquals(app.getString(R.string.Host_is_requesting_you_to_unmute_your_audio),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tvRequestTypeText)).getText().toString());
    }

    /** Alice calls her group from its chat; nobody answers: on the 30th second of ringing her preview ends it, which the server tells Bob. */
    @Test
    public void unansweredCallEndsAfterThirtySeconds() throws Exception {
        BlockingQueue<JSONObject> rung = bobHears("call_request"), ended = bobHears("end_call");
        Intent chat = ContactsAndGroupsTest.makeGroup(home, "Call team", "Bob");
        AppDriver.start(ChatActivity.class, chat).findViewById(R.id.groupCall).performClick();
        GroupCallList members = AppDriver.start(GroupCallList.class, AppDriver.nextScreen());
        RecyclerView list = members.findViewById(R.id.contactsList);
        assertTrue(until(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1)); // Bob, Alice herself left out
        members.findViewById(R.id.actionNext).performClick();
        JSONObject ring = rung.poll(10, TimeUnit.SECONDS);
        assertEquals(chat.getStringExtra("receiver_id"), ring.getString("group_id"));
        assertTrue(ring.getJSONObject("participants").has("2"));
        String callId = ring.getString("call_id");
        AppDriver.startedService(NewCallerPreview.class);
        assertTrue(Helper.iscallPreview);
        assertTrue(until(60, () -> !ended.isEmpty()));
        assertEquals(callId, ended.poll().getString("call_id"));
        assertFalse(Helper.iscallPreview);
    }

    /**
     * Bob's one-to-one call of this kind (video, audio) rings Alice away from the app: the call notification she gets.
     * By push, her connection is lost first, and his video call reaches her as the push service hands it to the app.
     */
    private Notification ringsAway(String kind, boolean byPush) throws Exception {
        NotificationManager shade = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(until(() -> Arrays.stream(shade.getActiveNotifications()).noneMatch(n -> "troopmessengercall".equals(n.getTag()))));
        if (byPush) {
            server.drop("1");
            assertTrue(until(() -> !Helper.socket_conneted));
        }
        bob.emit(kind + "_call_user", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        if (byPush) {
            SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
            app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("msg_type", "-1").putExtra("payload", "2")
                    .putExtra("user_id", "2").putExtra("share_user_id", "1").putExtra("time", serverTime.format(new Date())));
            AppDriver.scheduledJob(BackgroundServiceForOreo.class); // the job the push scheduled connects her again
            assertTrue(until(() -> Helper.socket_conneted));
        }
        assertTrue(until(() -> Arrays.stream(shade.getActiveNotifications()).anyMatch(n -> "troopmessengercall".equals(n.getTag()))));
        return Arrays.stream(shade.getActiveNotifications()).filter(n -> "troopmessengercall".equals(n.getTag())).findFirst().get().getNotification();
    }

    /**
     * Alice has left the app (the launcher in front). Bob's video call, then his audio call, ring her through the call
     * notification: her tap opens the preview naming Bob, whose Accept, tapped where it shows, answers the call; the
     * notification's Reject declines the call, and its Accept joins it, which Bob hears.
     * Then his video call rings her by a push: Accept answers it too.
     */
    @Test
    public void oneToOneCallsRingThroughTheNotification() throws Exception {
        homeScreen.pause().stop();
        AppDriver.inFront(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        for (String kind : new String[]{"video", "audio"}) {
            BlockingQueue<JSONObject> answers = bobHears(kind + "_call_permission");
            JSONObject bobsCall = new JSONObject().put("user_id", "2").put("share_user_id", "1");
            Class<? extends Service> preview = kind.equals("video") ? VideoCallPreviewService.class : AudioCallingPreviewService.class,
                    service = kind.equals("video") ? VideoCallingService.class : AudioCallingService.class;
            preview(kind, preview);
            for (int control : new int[]{R.id.iv_speaker, R.id.end_call, R.id.endCall, R.id.acceptCall}) { // each stands whole in the window
                AppDriver.wholeInWindow(AppDriver.shown(control));
            }
            AppDriver.tap(AppDriver.shown(R.id.acceptCall)); // her finger on Accept where it shows
            AppDriver.startedService(service);
            assertEquals(1, answers.poll(10, TimeUnit.SECONDS).getInt("permission"));
            bob.emit("stop_" + kind + "_call", bobsCall);
            assertTrue(until(() -> !Helper.isInCall && !Helper.isInAudioCall));

            preview(kind, preview);
            bob.emit("stop_" + kind + "_call", bobsCall);
            assertTrue(until(() -> !Helper.isInVideoPreview && !Helper.isInAudioPreview));

            shown(ringsAway(kind, false)).findViewById(R.id.tvEnd).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(2, answers.poll(10, TimeUnit.SECONDS).getInt("permission"));

            shown(ringsAway(kind, false)).findViewById(R.id.tvAnswer).performClick();
            AppDriver.startedService(service);
            assertEquals(1, answers.poll(10, TimeUnit.SECONDS).getInt("permission"));
            bob.emit("stop_" + kind + "_call", bobsCall);
            assertTrue(until(() -> !Helper.isInCall && !Helper.isInAudioCall));
        }
        BlockingQueue<JSONObject> answers = bobHears("video_call_permission");
        shown(ringsAway("video", true)).findViewById(R.id.tvAnswer).performClick();
        AppDriver.startedService(VideoCallingService.class);
        assertEquals(1, answers.poll(10, TimeUnit.SECONDS).getInt("permission"));
        bob.emit("stop_video_call", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        assertTrue(until(() -> !Helper.isInCall));
    }

    /** Her tap on Bob's call notification opens the app, which opens the preview naming him. */
    private void preview(String kind, Class<? extends Service> preview) throws Exception {
        ringsAway(kind, false).contentIntent.send();
        Robolectric.buildActivity(MainActivity.class, AppDriver.nextScreen()).setup().pause().stop();
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        AppDriver.startedService(preview);
        assertEquals("Bob", ((TextView) AppDriver.shown(R.id.callerName)).getText().toString().trim());
    }

    /** The notification's view as the shade shows it. */
    private View shown(Notification notification) {
        return notification.contentView.apply(app, null);
    }

    /**
     * Bob's video call rings Alice and he hangs up; a moment later her connection drops and comes back as he calls again:
     * that preview stays, and she answers. In the call, her connection drops; Bob hangs up meanwhile: once she is back,
     * her call asks the server and ends.
     */
    @Test
    public void videoCallHungUpWhileAliceWasOfflineEndsOnHerReturn() throws Exception {
        BlockingQueue<JSONObject> answers = bobHears("video_call_permission");
        JSONObject bobsCall = new JSONObject().put("user_id", "2").put("share_user_id", "1");
        bob.emit("video_call_user", bobsCall);
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        var hungUp = AppDriver.startedService(VideoCallPreviewService.class);
        bob.emit("stop_video_call", bobsCall);
        assertTrue(until(() -> shadowOf(hungUp.get()).isStoppedBySelf()));
        hungUp.destroy(); // as the system does
        until(2, () -> false); // a moment later
        server.drop("1");
        AppDriver.waitFor(() -> !AppSocket.mSocket.connected());
        homeScreen.pause().stop().restart().start().resume(); // she comes back to home, which connects again
        assertTrue(until(() -> AppSocket.mSocket.connected()));
        bob.emit("video_call_user", bobsCall);
        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        AppDriver.startedService(VideoCallPreviewService.class);
        assertFalse(until(3, () -> !Helper.isInVideoPreview)); // it stays, past the button's debounce
        AppDriver.shown(R.id.acceptCall).performClick();
        AppDriver.startedService(VideoCallingService.class);
        assertEquals(1, answers.poll(10, TimeUnit.SECONDS).getInt("permission"));
        server.drop("1");
        AppDriver.waitFor(() -> !AppSocket.mSocket.connected());
        bob.emit("stop_video_call", bobsCall);
        homeScreen.pause().stop().restart().start().resume(); // she comes back to home, which connects again
        assertTrue(Helper.isInCall);
        assertTrue(until(20, () -> !Helper.isInCall));
    }

    /** Lays the list out and returns the row at this position. */
    public static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * In a call with Bob, Alice (a host) opens the participants from the call screen and adds Carol:
     * the server rings her and tells Bob; Alice has her rung again, then removes her; then Bob leaves, which ends her call.
     */
    @Test
    public void hostAddsAndRemovesAUserAndAnotherLeaves() throws Exception {
        Socket carol = connect(server, "carol@stub.works", "carol123");
        try {
            BlockingQueue<JSONObject> rung = hears(carol, "call_request"), removed = hears(carol, "call_remove_user"), told = bobHears("call_new_participants");
            ring(3, true, "1");
            NewCallService service = answer();
            service.ivParticipant.performClick();
            CallParticipantsList participants = AppDriver.start(CallParticipantsList.class, AppDriver.nextScreen());
            participants.findViewById(R.id.actionNext).performClick();
            CallUserAddList add = AppDriver.start(CallUserAddList.class, AppDriver.nextScreen());
            RecyclerView users = add.findViewById(R.id.contactsList);
            assertTrue(until(() -> users.getAdapter() != null && users.getAdapter().getItemCount() == 2)); // Bob (in the call) and Carol
            row(users, 1).findViewById(R.id.item).performClick();
            add.findViewById(R.id.actionNext).performClick();
            assertEquals(call.getString("call_id"), rung.poll(10, TimeUnit.SECONDS).getString("call_id"));
            assertTrue(told.poll(10, TimeUnit.SECONDS).getJSONObject("participants").has("3"));
            assertTrue(until(() -> NewCallService.partcipantList.stream().anyMatch(c -> c.getUserId().equals("3"))));

            RecyclerView list = participants.findViewById(R.id.rvParticipantList);
            assertTrue(until(() -> list.getAdapter().getItemCount() == 3));
            EditText search = participants.findViewById(R.id.searchContact);
            search.setText("carol"); // she is found though she joined after the sheet opened
            assertEquals(1, list.getAdapter().getItemCount());
            var carolRow = NewCallService.partcipantList.stream().filter(c -> c.getUserId().equals("3")).findFirst().get();
            search.setText("bob"); // she is out of the search when she turns the call down
            carol.emit("leave_call", new JSONObject().put("call_id", call.getString("call_id")).put("user_id", "3"));
            assertTrue(until(() -> carolRow.getCallStatus() > 1));
            search.setText("");
            assertEquals(3, list.getAdapter().getItemCount());
            int carolAt = NewCallService.partcipantList.indexOf(carolRow);
            assertTrue(NewCallService.partcipantList.get(carolAt).getCallStatus() > 1); // the clear keeps her leave
            row(list, carolAt).findViewById(R.id.item).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.tvRetryUser).performClick(); // the server rings her again
            assertEquals(call.getString("call_id"), rung.poll(10, TimeUnit.SECONDS).getString("call_id"));
            carol.emit("call_permission", new JSONObject().put("permission", 1).put("call_id", call.getString("call_id")).put("user_id", "3")); // she joins
            assertTrue(until(() -> participants.participantList.get(carolAt).getCallStatus() == 1)); // her open row says so
            assertEquals(View.GONE, row(list, carolAt).findViewById(R.id.tvPariticipantCallStaus).getVisibility());
            row(list, carolAt).findViewById(R.id.item).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            ShadowDialog.getLatestDialog().findViewById(R.id.tvRemoveUser).performClick();
            assertEquals("3", removed.poll(10, TimeUnit.SECONDS).getString("user_id"));

            bob.emit("leave_call", new JSONObject().put("call_id", call.getString("call_id")).put("user_id", "2"));
            assertTrue(until(() -> !Helper.isInCall)); // the last one with her left: her call ends
        } finally {
            carol.close();
        }
    }

    /** In the call, Alice hangs up from the ongoing-call notification: Bob hears her leave. */
    @Test
    public void hangUpFromTheNotificationEndsTheCall() throws Exception {
        BlockingQueue<JSONObject> left = bobHears("leave_call");
        ring(3, false, "1", "3");
        NewCallService service = answer();
        shadowOf(service).getLastForegroundNotification().actions[0].actionIntent.send(); // her tap on its Hangup
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(call.getString("call_id"), left.poll(10, TimeUnit.SECONDS).getString("call_id"));
        assertFalse(Helper.isInCall);
        assertNull(HandlerHolder.callerView);
    }

    @After
    public void stop() throws Exception {
        if (screen != null) screen.destroy(); // its timers post to the main looper
        bob.close();
        driver.stop();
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

    /** Bob's call rings Alice and she leaves it: on the 30th second of ringing her preview declines it, which the server tells Bob. */
    @Test
    public void unansweredIncomingCallIsDeclinedAfterThirtySeconds() throws Exception {
        BlockingQueue<JSONObject> answers = bobHears("call_permission");
        ring(3, false, "1");
        preview();
        assertTrue(until(60, () -> !answers.isEmpty()));
        assertEquals(0, answers.poll().getInt("permission"));
        assertFalse(Helper.iscallPreview);
    }

    /**
     * Away from the app, Alice answers or rejects Bob's video call on its notification: as her phone has just lost its
     * network, her Accept opens home, which answers the call; as her connection is lost, her Reject still reaches Bob.
     */
    @Test
    public void answeredAndRejectedOnTheNotificationAsTheNetworkGoes() throws Exception {
        homeScreen.pause().stop();
        AppDriver.inFront(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        BlockingQueue<JSONObject> answers = bobHears("video_call_permission");
        View notification = shown(ringsAway("video", false));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        notification.findViewById(R.id.tvAnswer).performClick();
        Robolectric.buildActivity(MainActivity.class, AppDriver.nextScreen()).setup().pause().stop(); // home opens and answers it
        AppDriver.startedService(VideoCallingService.class);
        assertEquals(1, answers.poll(10, TimeUnit.SECONDS).getInt("permission"));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        bob.emit("stop_video_call", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        assertTrue(until(() -> !Helper.isInCall));

        notification = shown(ringsAway("video", false));
        server.drop("1");
        assertTrue(until(() -> !Helper.socket_conneted));
        notification.findViewById(R.id.tvEnd).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, answers.poll(10, TimeUnit.SECONDS).getInt("permission"));
    }

    /**
     * Away from the app and offline, Alice gets the push of Bob's call a minute after he placed it: nothing rings her.
     * The push of his call as he places it rings her.
     */
    @Test
    public void callPushDeliveredLateRingsNoOne() throws Exception {
        ringsOnlyWhenFresh(callData -> app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("msg_type", "-1").putExtra("sender_id", "2").putExtra("call_data", callData)));
    }

    /** The same late push through Firebase rings no one either; the push as he places it rings her. */
    @Test
    public void callPushDeliveredLateByFirebaseRingsNoOne() throws Exception {
        ringsOnlyWhenFresh(callData -> {
            Bundle data = new Bundle();
            data.putString("msg_type", "-1");
            data.putString("sender_id", "2");
            data.putString("call_data", callData);
            Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        });
    }

    private void ringsOnlyWhenFresh(Consumer<String> push) throws Exception {
        homeScreen.pause().stop();
        AppDriver.inFront(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        server.drop("1");
        assertTrue(until(() -> !Helper.socket_conneted));
        ring(3, false, "1");
        SimpleDateFormat serverTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        serverTime.setTimeZone(TimeZone.getTimeZone("GMT"));
        NotificationManager shade = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (String time : new String[]{serverTime.format(new Date(System.currentTimeMillis() - 60_000)), call.getString("time")}) {
            push.accept(new JSONObject().put("initiator_id", call.getString("initiator_id")).put("participants_data", call.getJSONObject("participants"))
                    .put("time", time).put("call_type", call.getInt("call_type")).put("call_id", call.getString("call_id")).toString());
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(time.equals(call.getString("time")), shadowOf(shade).getNotification("troopmessengercall", 4414) != null);
        }
    }

    /** The system restarts Alice's audio call service without its intent, as it restarts a sticky service: no call window opens, and it stops. */
    @Test
    public void callServiceRestartedWithoutIntentStartsNoCall() throws Exception {
        AudioCallingService restarted = Robolectric.buildService(AudioCallingService.class).create().get();
        restarted.onStartCommand(null, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(AppDriver.shown(R.id.parent_layout));
        assertTrue(shadowOf(restarted).isStoppedBySelf());
    }

    /** In the call, the server reports Alice's own microphone as on: it stays on. */
    @Test
    public void ownUnmuteReportKeepsTheMicrophoneOn() throws Exception {
        ring(3, false, "1");
        NewCallService service = answer();
        assertTrue(until(() -> service.localAudioTrack != null && service.localAudioTrack.enabled()));
        bob.emit("mute_call_audio", new JSONObject().put("call_id", call.getString("call_id")).put("user_id", "1").put("audio_muted", 0));
        assertFalse(until(3, () -> !service.localAudioTrack.enabled()));
    }

    /** Bob hangs up as his call rings Alice: her preview asks the server, hears that the call has ended, and its window goes. */
    @Test
    public void previewOfACallEndedMeanwhileCloses() throws Exception {
        ring(3, false, "1");
        Intent page = AppDriver.nextScreen();
        bob.emit("end_call", new JSONObject().put("call_id", call.getString("call_id")).put("user_id", "2"));
        until(1, () -> false); // a moment later
        AppDriver.start(BeforePreviewActivty.class, page);
        AppDriver.startedService(NewCallerPreview.class);
        assertTrue(until(() -> AppDriver.shown(R.id.ivAudioAnswer) == null));
        assertFalse(Helper.iscallPreview);
    }

    /**
     * In Bob's audio call, Alice mutes and unmutes herself and shrinks the call to its small window; a phone call rings
     * and she lets it go: her microphone, off while it rang, is on again.
     */
    @Test
    public void phoneCallRingingOverTheSmallCallWindowGivesTheMicrophoneBack() throws Exception {
        homeScreen.pause().stop();
        AppDriver.inFront(new ComponentName("com.android.launcher", "com.android.launcher.Launcher"));
        shown(ringsAway("audio", false)).findViewById(R.id.tvAnswer).performClick();
        AppDriver.startedService(AudioCallingService.class);
        AppDriver.shown(R.id.image_audio_sound).performClick();
        AppDriver.shown(R.id.image_audio_sound).performClick();
        AppDriver.shown(R.id.minimize_activity).performClick();
        for (String state : new String[]{android.telephony.TelephonyManager.EXTRA_STATE_RINGING, android.telephony.TelephonyManager.EXTRA_STATE_IDLE}) {
            app.sendBroadcast(new Intent(android.telephony.TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(android.telephony.TelephonyManager.EXTRA_STATE, state));
            shadowOf(Looper.getMainLooper()).idle();
        }
        android.widget.ImageView mic = (android.widget.ImageView) AppDriver.shown(R.id.image_audio_sound_small);
        assertEquals(R.drawable.ic_audio_mute_small, shadowOf(mic.getDrawable()).getCreatedFromResId());
        bob.emit("stop_audio_call", new JSONObject().put("user_id", "2").put("share_user_id", "1"));
        assertTrue(until(() -> !Helper.isInAudioCall));
    }
}
