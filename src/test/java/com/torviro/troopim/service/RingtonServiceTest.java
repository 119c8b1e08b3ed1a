package com.torviro.troopim.service;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.torviro.troopim.HandlerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The incoming-call tone plays when the service starts, and stops when the call is answered or
 * rejected (message 1 on HandlerHolder.ringtoneService).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RingtonServiceTest {

    @Test
    public void ringsUntilTold() {
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo());
        RingtonService service = Robolectric.buildService(RingtonService.class).create().startCommand(0, 1).get();
        assertSame(service.uiHanler, HandlerHolder.ringtoneService);
        assertTrue(service.mediaPlayer.isPlaying());

        HandlerHolder.ringtoneService.obtainMessage(1).sendToTarget();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(HandlerHolder.ringtoneService);
        assertFalse(service.mediaPlayer != null && service.mediaPlayer.isPlaying());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }
}
