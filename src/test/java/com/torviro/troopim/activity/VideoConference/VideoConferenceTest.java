package com.torviro.troopim.activity.VideoConference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.Helper.Values;
import com.torviro.troopim.activity.chat.BeforePreviewActivty;
import com.torviro.troopim.activity.chat.VideoCalling.VideoCallPreviewService;
import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.chat.singleChat.CattleCallConversationActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.service.CattleCallService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

/**
 * Alice, logged in, starts a conference with Bob as its lead: the server rings Bob with the
 * agenda, the conference's service runs and opens its screen, whose button opens its participants
 * screen, whose actions reach Bob through the server; Bob's leaving shows there. While the company's plan is expired the conference is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConferenceTest {
    private AppDriver app;
    private Socket bob;
    private ServiceController<CattleCallService> service;
    private CattleCallConversationActivity conversation;

    @After
    public void stop() throws Exception {
        bob.close();
        app.stop();
    }

    /** Logs Alice in, connects Bob, picks Bob on the add-members screen, names the agenda and presses CALL; returns what Bob hears. */
    private BlockingQueue<JSONObject> callBob() throws Exception {
        app.loginAndRestore("alice@stub.works", "alice123");
        AppDriver.settle(1000);
        bob = CallsTest.connect(app.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> rung = new ArrayBlockingQueue<>(1);
        bob.on("initiate_call", args -> rung.add((JSONObject) args[0]));
        VideoConferenceAddMemebersActivity members = Robolectric.buildActivity(VideoConferenceAddMemebersActivity.class).setup().get();
        RecyclerView list = members.findViewById(R.id.contactsList);
        assertTrue(CallsTest.until(() -> list.getAdapter().getItemCount() > 1)); // Alice herself and Bob (and Carol)
        android.view.View row = CallsTest.row(list, 1);
        assertTrue(row.getHeight() < list.getHeight()); // a row as high as its own views, not the list
        row.findViewById(R.id.item).performClick(); // the first one picked leads
        ((EditText) members.findViewById(R.id.etTitle)).setText("Weekly review");
        members.findViewById(R.id.actionNext).performClick();
        return rung;
    }

    /** Starts the conference's service from the intent the app sent, as the system does; returns the participants screen that its screen's button opens. */
    private VideoConferenceParticipentActivtiy startConference() throws Exception {
        service = AppDriver.startedService(CattleCallService.class);
        Intent opened = AppDriver.nextScreen();
        assertEquals(CattleCallConversationActivity.class.getName(), opened.getComponent().getClassName());
        conversation = AppDriver.start(CattleCallConversationActivity.class, opened);
        conversation.findViewById(R.id.tvParticipentVideo).performClick();
        return AppDriver.start(VideoConferenceParticipentActivtiy.class, AppDriver.nextScreen());
    }

    @Test
    public void conferenceRingsItsLeadAndEnds() throws Exception {
        app = new AppDriver();
        BlockingQueue<JSONObject> rung = callBob();
        VideoConferenceParticipentActivtiy participants = startConference();
        JSONObject call = rung.poll(10, TimeUnit.SECONDS);
        assertEquals("Weekly review", call.getString("agenda"));
        assertEquals(1, call.getJSONObject("participants").getJSONObject("2").getInt("is_lead"));
        assertEquals(1, call.getJSONObject("participants").getJSONObject("1").getInt("is_host"));
        assertTrue(Helper.isConf);
        assertEquals("Weekly review", CattleCallService.agenda);
        assertEquals(call.getString("call_id"), CattleCallService.callerid);
        assertEquals(call.getString("call_id"), VideoConferenceParticipentActivtiy.call_id);
        assertTrue(AppDriver.shows(conversation, "Weekly review"));
        RecyclerView list = participants.findViewById(R.id.contactsList);
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 2);

        // a headset takes the sound; she mutes her microphone from the conference's chat screen: Bob hears it, the participants screen shows it
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        AppDriver.settle(100);
        AudioManager audio = (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        assertTrue(audio.isWiredHeadsetOn());
        // a bluetooth headset connects, then goes: it takes the sound from the wire, then gives it to the loudspeaker
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        AppDriver.waitFor(() -> !audio.isWiredHeadsetOn() && !audio.isSpeakerphoneOn());
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED));
        AppDriver.waitFor(audio::isSpeakerphoneOn);
        BlockingQueue<JSONObject> muted = CallsTest.hears(bob, "mute_call_audio");
        conversation.findViewById(R.id.tvConferenceAudio).performClick();
        AppDriver.waitFor(() -> !muted.isEmpty());
        assertEquals(1, muted.poll().getInt("audio_muted"));
        AppDriver.waitFor(() -> participants.contactList.stream().anyMatch(c -> c.getUserId().equals("1") && !c.isAudioisMuted()));

        // the host ends it from the conference's chat screen: Bob hears it, the service stops and its screens close
        BlockingQueue<JSONObject> ended = CallsTest.hears(bob, "stop_video_conference");
        conversation.findViewById(R.id.tvConferenceEndCall).performClick();
        AppDriver.waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        assertEquals(call.getString("call_id"), ended.poll(10, TimeUnit.SECONDS).getString("call_id"));
        service.destroy();
        AppDriver.settle(100);
        assertFalse(Helper.isConf);
        assertTrue(participants.isFinishing() && conversation.isFinishing());
    }

    /** The host adds Carol from the participants screen, then removes her: Bob hears both through the server. Bob leaves, which shows; then, the lead, he ends it. */
    @Test
    public void hostAddsAndRemovesAParticipant() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONArray("users").getJSONObject(2).put("unit_id", 1); // Carol works beside them
        app = new AppDriver(seed);
        callBob();
        VideoConferenceParticipentActivtiy participants = startConference();
        BlockingQueue<JSONObject> added = CallsTest.hears(bob, "add_video_conference_users"), removed = CallsTest.hears(bob, "video_conference_remove_user");
        participants.findViewById(R.id.actionNext).performClick();
        VideoConferenceAddParticipantActivity add = AppDriver.start(VideoConferenceAddParticipantActivity.class, AppDriver.nextScreen());
        RecyclerView users = add.findViewById(R.id.contactsList);
        AppDriver.waitFor(() -> users.getAdapter().getItemCount() > 0);
        CallsTest.row(users, 0).findViewById(R.id.item).performClick(); // Carol, the one not yet in it
        add.findViewById(R.id.actionNext).performClick();
        assertTrue(added.poll(10, TimeUnit.SECONDS).getJSONObject("participants").has("3"));
        AppDriver.waitFor(() -> CattleCallService.participentObject.has("3"));

        RecyclerView list = participants.findViewById(R.id.contactsList);
        AppDriver.waitFor(() -> list.getAdapter().getItemCount() == 3);
        CallsTest.row(list, 1).findViewById(R.id.item).performClick(); // Bob, Carol, Myself
        AppDriver.waitFor(() -> ShadowDialog.getLatestDialog() instanceof BottomSheetDialog);
        ShadowDialog.getLatestDialog().findViewById(R.id.remove__photo).performClick();
        assertEquals("3", removed.poll(10, TimeUnit.SECONDS).getString("participant_id"));
        AppDriver.waitFor(() -> !CattleCallService.participentObject.has("3"));

        // Bob answers: his row's state is connected; he leaves: his row stays, marked not connected; the lead's end still reaches Alice
        bob.emit("video_conference_permission", new JSONObject().put("call_id", CattleCallService.callerid).put("user_id", "2").put("permission", 1));
        AppDriver.waitFor(() -> participants.particpantObject.optJSONObject("2").optInt("status") == 1);
        assertEquals(1, CattleCallService.participentObject.optJSONObject("2").optInt("status")); // the conference's own list too
        bob.emit("leave_video_call", new JSONObject().put("call_id", CattleCallService.callerid).put("user_id", "2"));
        AppDriver.waitFor(() -> participants.contactList.stream().anyMatch(c -> c.getUserId().equals("2") && c.getUserConfStatus() == 2));
        bob.emit("stop_video_conference", new JSONObject().put("call_id", CattleCallService.callerid));
        Intent[] stopped = new Intent[1];
        AppDriver.waitFor(() -> stopped[0] != null || (stopped[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService()) != null);
        assertEquals(CattleCallService.class.getName(), stopped[0].getComponent().getClassName());
        service.destroy(); // as the system does, so no conference is left on for the next test
    }

    /** Logs Alice in on home; Bob hosts a conference with her invited as its lead, which rings its preview on her app; returns Bob's hearing of her answer. */
    private BlockingQueue<JSONObject> inviteAlice() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(600_000, 0));
        ShadowSettings.setCanDrawOverlays(true);
        app = new AppDriver();
        AppDriver.settle(3000); // the app's socket setup skips a repeat within 3 s of boot
        AppDriver.start(MainActivity.class, app.loginAndRestore("alice@stub.works", "alice123"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Values.Permissions.VIDEO_CALL_PERMISSION_LIST);
        bob = CallsTest.connect(app.server, "bob@stub.works", "bob123");
        BlockingQueue<JSONObject> answers = CallsTest.hears(bob, "video_conference_permission");
        JSONObject invited = new JSONObject().put("2", new JSONObject().put("user_id", "2").put("is_host", 1).put("status", 1).put("video_active", 1))
                .put("1", new JSONObject().put("user_id", "1").put("is_lead", 1).put("video_active", 1));
        bob.emit("initiate_video_conference", new JSONObject().put("participants", invited).put("agenda", "Budget"));

        AppDriver.start(BeforePreviewActivty.class, AppDriver.nextScreen());
        AppDriver.startedService(VideoCallPreviewService.class);
        assertTrue(Helper.isInVideoPreview);
        AppDriver.settle(2000); // past the button's debounce
        return answers;
    }

    /** Alice answers Bob's invite: she joins (Bob hears it) and the conference's screens open. */
    @Test
    public void invitedUserAnswersAndJoins() throws Exception {
        BlockingQueue<JSONObject> answers = inviteAlice();
        AppDriver.shown(R.id.acceptCall).performClick();
        VideoConferenceParticipentActivtiy participants = startConference();
        JSONObject answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(1, answer.getInt("permission"));
        assertEquals("1", answer.getString("user_id"));
        assertEquals("Budget", CattleCallService.agenda);
        assertEquals(answer.getString("call_id"), CattleCallService.callerid);
        AppDriver.waitFor(() -> participants.contactList.stream().anyMatch(c -> c.getUserId().equals("2")));
        service.destroy();
    }

    /** Alice declines Bob's invite: Bob hears it as the conference's answer, and no conference starts on her app. */
    @Test
    public void invitedUserDeclines() throws Exception {
        BlockingQueue<JSONObject> answers = inviteAlice();
        AppDriver.shown(R.id.endCall).performClick();
        JSONObject answer = answers.poll(10, TimeUnit.SECONDS);
        assertEquals(0, answer.getInt("permission"));
        assertEquals("1", answer.getString("user_id"));
        assertFalse(Helper.isConf);
    }

    @Test
    public void expiredPlanRefusesAConference() throws Exception {
        JSONObject seed = AppDriver.seed();
        seed.getJSONArray("plan").getJSONObject(0).put("valid_to", "2020-01-01 00:00:00");
        app = new AppDriver(seed);
        BlockingQueue<JSONObject> rung = callBob();
        assertTrue(CallsTest.until(() -> "Please upgrade your plan".equals(ShadowToast.getTextOfLatestToast())));
        assertNull(rung.poll(2, TimeUnit.SECONDS));
    }

    /** Bob answers, leaves, then joins again: the participants screen shows him connected again. */
    @Test
    public void participantWhoLeftAndJoinsAgainShowsConnected() throws Exception {
        app = new AppDriver();
        callBob();
        VideoConferenceParticipentActivtiy participants = startConference();
        JSONObject joins = new JSONObject().put("call_id", CattleCallService.callerid).put("user_id", "2").put("permission", 1);
        bob.emit("video_conference_permission", joins);
        AppDriver.waitFor(() -> participants.particpantObject.optJSONObject("2").optInt("status") == 1);
        bob.emit("leave_video_call", new JSONObject().put("call_id", CattleCallService.callerid).put("user_id", "2"));
        AppDriver.waitFor(() -> participants.contactList.stream().anyMatch(c -> c.getUserId().equals("2") && c.getUserConfStatus() == 2));
        bob.emit("video_conference_permission", joins);
        AppDriver.waitFor(() -> participants.contactList.stream().anyMatch(c -> c.getUserId().equals("2") && c.getUserConfStatus() == 1));
        service.destroy();
    }
}
