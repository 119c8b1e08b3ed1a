/*
 * Plays the incoming-call tone or vibration and keeps the job alive until ringing ends.
 * onHandleWork blocks its worker thread on ringLatch while startRinging runs on the main thread.
 * startRinging picks sound, vibration or nothing from the phone's ringer mode, then arms a
 * one-second timer that ends everything after thirty ticks. Other components drive the service
 * through the handler it publishes in HandlerHolder.ringtoneService: message 1 stops, 102 pauses
 * and 111 re-reads the ringer mode. Every full stop goes through releasePlayer, whose latch
 * countdown lets the blocked work return; a second countdown does nothing, so repeated teardown
 * does no harm.
 */
package com.torviro.troopim.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.JobIntentService;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.database.ConversationTable;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;

public class RingtonServiceOreo extends JobIntentService {

    /**
     * JobIntentService ties work for this class to one job id, so every enqueue of
     * RingtonServiceOreo has to pass this same value, as enqueueWork below does.
     */
    public static final int JOB_ID = 466512;
    MediaPlayer mediaPlayer;
    AudioManager audioManager;
    Vibrator vib;
    SharedPreferences sp;
    ConversationTable conversationTable;
    /**
     * timer ends ringing after 30 one-second ticks, while vibrateTimer repeats the vibration every
     * 2 s and is only scheduled in vibrate mode.
     */
    Timer vibrateTimer, timer = null;
    Vibrator vibrator;
    /**
     * Tick counter for timer; it is changed only on the main thread and reset to 0 each time
     * setTheTimer rearms.
     */
    int count = 0;
    /**
     * Volatile because the worker thread assigns it in onHandleWork while releasePlayer counts it
     * down on the main thread.
     */
    volatile CountDownLatch ringLatch;

    public static void enqueueWork(Context context, Intent work) {
        enqueueWork(context, RingtonServiceOreo.class, JOB_ID, work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // The tone is started on the main thread, where uiHanler and the timer ticks also run.
        // The work is held until a stop path releases it, so the job stays alive while ringing.
        ringLatch = new CountDownLatch(1);
        uiHanler.post(new Runnable() {
            @Override
            public void run() {
                startRinging();
            }
        });
        // An interrupt ends the wait early; the method then returns while the tone, vibration and
        // timer keep running on the main thread.
        try {
            ringLatch.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    private void startRinging() {

        try {
            // Publishing uiHanler lets ScreenWakeupAndNotification and others send it message 1 to
            // stop ringing; every teardown path sets this back to null.
            HandlerHolder.ringtoneService = uiHanler;
            if (mediaPlayer == null) {
                mediaPlayer = new MediaPlayer();
            }
            if (mediaPlayer != null) {
                if (audioManager == null) {
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }

                // The current player is released and then replaced by a new one built from the raw
                // tone, so each run starts the tone from the beginning.
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, R.raw.tm_incoming_audio_call_tone);

                // Only these three ringer modes are handled, and each branch shuts off the output
                // it does not use, so sound and vibration are not left running together.
                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                    if (!mediaPlayer.isPlaying()) {
                        // Looping keeps the tone repeating until the 30 s timer or a stop message
                        // releases the player.
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);
                        mediaPlayer.setVolume(0, 1);
                    }
                    if (vib != null) {
                        if (vib.hasVibrator()) {
                            vib.cancel();
                            vib = null;
                        }
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    if (vib != null) {
                        if (vib.hasVibrator()) {
                            vib.cancel();
                            vib = null;
                        }
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                    // The cancel just above comes first because vibrate() overwrites vibrateTimer,
                    // so only one vibration timer is scheduled at a time.
                    vibrate();
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }

                    if (vib != null) {
                        if (vib.hasVibrator()) {
                            vib.cancel();
                            vib = null;
                        }
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                }
            }
            // Reached in every ringer mode, silent included, so the service still stops itself
            // after about 30 s; an exception in the steps above skips it, and then no timeout is
            // armed.
            setTheTimer();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Built with the no-argument Handler constructor while the service is constructed on the main
     * thread, so it uses the main looper; messages sent from other threads run on the same thread
     * as startRinging and the timer ticks.
     */
    Handler uiHanler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // 111 re-reads the ringer mode and restarts the tone from the beginning, but
                // leaves the running 30 s timer as it is.
                case 111:
                    changeTheAudioProfile();
                    break;
                // Full stop; releasePlayer also counts the latch down so onHandleWork returns, and
                // the call notification is removed only on API 23 and up.
                case 1:
                    if (vib != null) {
                        vib.cancel();
                        vib = null;
                    }
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                    releasePlayer();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        Helper.getInstance().removeCallNotification(getApplicationContext(), String.valueOf(311212), "troopmessengercall");
                    HandlerHolder.ringtoneService = null;
                    stopSelf();
                    break;
                // 102 keeps the player and does not count the latch down, so the job stays held
                // until a later stop.
                case 102:
                    pauseTheMediaPlayer();
                    break;
            }
        }
    };

    /**
     * Cancelling the old timer and resetting count restarts the full 30 s window; for example, a
     * second startRinging 20 s in keeps ringing until about 50 s.
     */
    private void setTheTimer() {
        if (timer == null) {
            timer = new Timer();
        } else {
            if (timer != null) {
                timer.cancel();
                timer = new Timer();
            }
        }
        count = 0;
        // Ticks fire on the Timer's own thread and are posted to the main looper, so count and the
        // shared fields change only there; the first tick comes after 1 s and then one each
        // second, so count hits 30 at about 30 s.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        count++;
                        if (count == 30) {
                            if (vib != null) {
                                vib.cancel();
                                vib = null;
                            }
                            if (timer != null) {
                                timer.cancel();
                                timer = null;
                            }
                            if (vibrateTimer != null) {
                                vibrateTimer.cancel();
                                vibrateTimer = null;
                            }
                            releasePlayer();
                            HandlerHolder.ringtoneService = null;
                            stopSelf();
                        } else {
                            // A tick that still arrives after the cancel at 30 only repeats
                            // stopSelf.
                            if (count > 30) {
                                stopSelf();
                            }
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Pausing keeps the player prepared so a later message 111 can replace it, and vib and
     * vibrateTimer are cancelled but left set.
     */
    private void pauseTheMediaPlayer() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            if (vib != null) {
                if (vib.hasVibrator()) {
                    vib.cancel();
                }
            }
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs the same ringer-mode switch as startRinging after pausing the current output, but
     * without touching the 30 s timer.
     */
    private void changeTheAudioProfile() {
        try {
            if (audioManager == null)
                audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (mediaPlayer != null && mediaPlayer.isPlaying())
                mediaPlayer.pause();
            if (vibrator != null) {
                if (vibrator.hasVibrator()) {
                    vibrator.cancel();
                }
            }
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
            }
            // The player is rebuilt only while one still exists, so after a stop has released and
            // nulled it, message 111 leaves everything silent.
            if (mediaPlayer != null) {
                if (audioManager == null) {
                    audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                }

                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, R.raw.tm_incoming_audio_call_tone);

                if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);

                        mediaPlayer.setVolume(0, 1);
                    }

                    if (vib != null) {
                        if (vib.hasVibrator()) {
                            vib.cancel();
                            vib = null;
                        }
                    }

                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) {

                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    if (vib != null) {
                        if (vib.hasVibrator()) {
                            vib.cancel();
                            vib = null;
                        }
                    }

                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }

                    vibrate();
                } else if (audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT) {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }

                    if (vib != null) {
                        if (vib.hasVibrator()) {
                            vib.cancel();
                            vib = null;
                        }
                    }

                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                }

            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The first vibration starts 2 s after this call and is started again every 2 s; API 26 and up
     * use a VibrationEffect waveform, older versions the long[] overload, both with repeat index
     * 1.
     */
    private void vibrate() {
        long[] pattern = {800, 800};
        vibrateTimer = new Timer();
        vibrateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // The vibrator is fetched lazily because the stop paths set vib to null,
                        // so the next tick fetches it again.
                        if (vib == null) {
                            vib = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                        }
                        if (vib != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                vib.vibrate(VibrationEffect.createWaveform(pattern, 1));
                            } else {
                                vib.vibrate(pattern, 1);
                            }
                        }
                    }
                });
            }
        }, 2000, 2000);
    }

    /**
     * Removing the app's task runs the same teardown as message 1 apart from stopSelf and
     * notification removal; releasePlayer still frees the waiting work.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (vib != null) {
            vib.cancel();
            vib = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (vibrateTimer != null) {
            vibrateTimer.cancel();
            vibrateTimer = null;
        }
        releasePlayer();
        HandlerHolder.ringtoneService = null;
    }

    /**
     * The same teardown runs when the service is destroyed, so the player and both timers do not
     * outlive it.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (vib != null) {
            vib.cancel();
            vib = null;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (vibrateTimer != null) {
            vibrateTimer.cancel();
            vibrateTimer = null;
        }
        releasePlayer();
        HandlerHolder.ringtoneService = null;
    }

    /**
     * Stops the tone if it is playing, then releases and drops the player, and lets the held work
     * end.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (ringLatch != null) {
            ringLatch.countDown();
        }
    }
}
