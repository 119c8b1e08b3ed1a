package com.torviro.troopim.activity.VideoConference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.NewCall.CallsTest;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.login.AppDriver;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import io.socket.client.Socket;

/**
 * Alice, logged in, starts a conference with Bob as its lead: the server rings Bob with the
 * agenda. While the company's plan is expired the conference is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoConferenceTest {
    private AppDriver app;
    private Socket bob;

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
        assertTrue(CallsTest.until(() -> list.getAdapter().getItemCount() == 2)); // Alice herself and Bob
        CallsTest.row(list, 1).findViewById(R.id.item).performClick(); // the first one picked leads
        ((EditText) members.findViewById(R.id.etTitle)).setText("Weekly review");
        members.findViewById(R.id.actionNext).performClick();
        return rung;
    }

    @Test
    public void conferenceRingsItsLead() throws Exception {
        app = new AppDriver();
        JSONObject call = callBob().poll(10, TimeUnit.SECONDS);
        assertEquals("Weekly review", call.getString("agenda"));
        assertEquals(1, call.getJSONObject("participants").getJSONObject("2").getInt("is_lead"));
        assertEquals(1, call.getJSONObject("participants").getJSONObject("1").getInt("is_host"));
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
}
