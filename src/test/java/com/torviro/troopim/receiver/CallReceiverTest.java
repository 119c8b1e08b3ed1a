package com.torviro.troopim.receiver;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/**
 * A phone call or a headset plugged in during a call reaches the call screen through the
 * manifest's receivers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CallReceiverTest {

    private final List<Integer> codes = new ArrayList<>();

    @After
    public void tearDown() {
        Helper.isInAudioCall = false;
        Helper.isInCall = false;
        HandlerHolder.audioCallViewer = null;
        HandlerHolder.callerView = null;
    }

    private void send(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void phone(String state) {
        send(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, state));
    }

    @Test
    public void phoneCallsAndHeadsetReachTheCallScreen() {
        Handler screen = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(android.os.Message msg) {
                codes.add(msg.what);
            }
        };
        Helper.isInAudioCall = true;
        HandlerHolder.audioCallViewer = screen;
        // rings and stops ringing: missed
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // rings, is answered, ends
        phone(TelephonyManager.EXTRA_STATE_RINGING);
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        // dialled out
        phone(TelephonyManager.EXTRA_STATE_OFFHOOK);
        phone(TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(List.of(115, 117, 115, 120, 117, 116, 118), codes);

        codes.clear();
        Helper.isInAudioCall = false;
        Helper.isInCall = true;
        HandlerHolder.callerView = screen;
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 1));
        send(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        assertEquals(List.of(99, 100), codes);
    }
}
