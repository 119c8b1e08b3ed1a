/*
 * Rings for an incoming call: it plays a looping tone, vibrates, or stays silent according to the
 * ringer mode, for at most about 30 seconds. onStartCommand publishes uiHanler in
 * HandlerHolder.ringtoneService and calls startTheRingTone. Other code then drives the service
 * through messages 0, 1, 102 and 111, which restart ringing, tear down, pause, and re-read the
 * ringer mode. The player, the vibrator reference and both timers are shared by these paths. Timer
 * ticks are posted to the main looper, so this state is touched on the same thread as the handler.
 * clearTheData is the single teardown: it releases everything, unpublishes the handler and stops
 * the service.
 */
package com.torviro.troopim.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;

import java.util.Timer;
import java.util.TimerTask;

public class RingtonService extends Service {

    MediaPlayer mediaPlayer;
    Timer timer = null;
    /**
     * Counts one-second ticks since the last setTheTimer call; it is compared against 30 to end
     * the ringing.
     */
    int count = 0;
    AudioManager audioManager;
    Vibrator vib;
    Vibrator vibrator;
    Timer vibrateTimer;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            HandlerHolder.ringtoneService = uiHanler;
            startTheRingTone();
        }catch (Exception e){
            e.printStackTrace();
        }
        return START_NOT_STICKY;
    }

    /**
     * Created during construction of the service, which happens on the main thread, so messages
     * are handled there.
     */
    Handler uiHanler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 0:
                    startTheRingTone();
                    break;

                case 1:
                    clearTheData();
                    break;

                case 102:
                    pauseTheMediaPlayer();
                    break;

                case 111:
                    changeTheAudioProfile();
                    break;

            }
        }
    };

    private int getNotificationIcon() {
        boolean useWhiteIcon = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP);
        return useWhiteIcon ? R.drawable.ic_notifictation_logo : R.drawable.notification_icon;
    }

    public void startTheRingTone(){
        try {

            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            boolean isScreenOn = false;
            // isInteractive exists from API 20; older systems fall back to isScreenOn.
            if (android.os.Build.VERSION.SDK_INT >= 20) {
                // If you use API20 or more:
                isScreenOn = powerManager.isInteractive();
            } else {
                // If you use API19 or less:
                isScreenOn = powerManager.isScreenOn();
            }

            if (!isScreenOn) {
                // The dim wake lock with ACQUIRE_CAUSES_WAKEUP turns the screen on. The 3000 ms
                // timeout releases it on its own, so no release call is needed.
                PowerManager.WakeLock wl = powerManager.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "myApp:notificationLock");
                wl.acquire(3000); //set your time in milliseconds
            }

            // On O and later the service enters the foreground under id 1 with a
            // default-importance channel; below O no notification is posted here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String NOTIFICATION_CHANNEL_ID = "ringtone";

                String channelName = "callringtone";
                NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_DEFAULT);

                NotificationManager nManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                nManager.createNotificationChannel(notificationChannel);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.notification_icon))
                        .setSmallIcon(getNotificationIcon())
                        .setContentTitle("call notification")
                        .setContentText("call notification");

                Notification notification = mBuilder.build();

                startForeground(1, notification);

            }

            if(mediaPlayer == null)
                mediaPlayer = new MediaPlayer();
            if(mediaPlayer != null) {

                if (audioManager == null)
                    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                // The old player is released before being replaced by a new, already prepared one
                // from MediaPlayer.create.
                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, R.raw.tm_incoming_audio_call_tone);
                // Each ringer mode first stops the output it does not use. The vibrator reference
                // is set to null so that vibrate fetches a fresh one.
                if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);
                        // setVolume takes left then right volume, so this plays the tone at full
                        // volume on the right channel only.
                        mediaPlayer.setVolume(0.0f, 1.0f);
                    }
                    if(vib != null && vib.hasVibrator()){
                        vib.cancel();
                        vib = null;
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                }else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
                    if(mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    if(vib != null && vib.hasVibrator()){
                        vib.cancel();
                        vib = null;
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                    // Vibrate mode leaves the new player unstarted and starts the repeating
                    // vibration timer instead.
                    vibrate();
                }else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
                    if(mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    if(vib != null && vib.hasVibrator()){
                        vib.cancel();
                        vib = null;
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                }
            }

            // Every call restarts the 30-second window, so a message 0 or a new start command
            // gives a full 30 seconds again.
            setTheTimer();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void setTheTimer() {
        if (timer == null) {
            timer = new Timer();
        } else if (timer != null) {
            timer.cancel();
            timer = new Timer();
        }
        count = 0;
        // The first tick comes after 1000 ms and then every 1000 ms. At tick 30, about 30 seconds
        // in, clearTheData cancels this timer and stops the service. A tick posted just before the
        // cancel would reach 31, and that tick only calls stopSelf.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        count++;
                        if(count == 30){
                            clearTheData();
                        }else if(count > 30){
                            stopSelf();
                        }
                    }
                });
            }
        }, 1000, 1000);
    }

    /**
     * Pausing keeps the player and the vibrator reference and leaves the 30-second timer running,
     * so clearTheData still runs when the count reaches 30.
     */
    private void pauseTheMediaPlayer() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            if (vib != null && vib.hasVibrator()) {
                vib.cancel();
            }
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Re-applies the current ringer mode with a freshly created player, without the wake lock, the
     * notification or a timer reset. After clearTheData has set the player to null, only the pause
     * step has any effect.
     */
    private void changeTheAudioProfile(){
        try {
            if(audioManager == null)
                audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.pause();
            }
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.cancel();
            }
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
            }
            if(mediaPlayer != null) {

                if (audioManager == null)
                    audioManager = (AudioManager) getSystemService(AUDIO_SERVICE);

                mediaPlayer.release();
                mediaPlayer = MediaPlayer.create(this, R.raw.tm_incoming_audio_call_tone);
                if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL) {
                    audioManager.setMode(AudioManager.MODE_NORMAL);
                    audioManager.setSpeakerphoneOn(true);
                    if (!mediaPlayer.isPlaying()) {
                        mediaPlayer.start();
                        mediaPlayer.setLooping(true);
                        mediaPlayer.setVolume(0.0f, 1.0f);
                    }
                    if(vib != null && vib.hasVibrator()){
                        vib.cancel();
                        vib = null;
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                }else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE){
                    if(mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    if(vib != null && vib.hasVibrator()){
                        vib.cancel();
                        vib = null;
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                    vibrate();
                }else if(audioManager.getRingerMode() == AudioManager.RINGER_MODE_SILENT){
                    if(mediaPlayer != null && mediaPlayer.isPlaying())
                        mediaPlayer.stop();
                    if(vib != null && vib.hasVibrator()){
                        vib.cancel();
                        vib = null;
                    }
                    if (vibrateTimer != null) {
                        vibrateTimer.cancel();
                        vibrateTimer = null;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Any earlier vibration timer is cancelled first, so at most one is scheduled. Vibration
     * begins after 2000 ms and is issued again every 2000 ms on the main thread.
     */
    private void vibrate(){
        if (vibrateTimer != null) {
            vibrateTimer.cancel();
            vibrateTimer = null;
        }
        vibrateTimer = new Timer();
        vibrateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if(vib == null)
                            vib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
                        if (vib != null) {
                            // Both paths repeat the 800/800 timing pattern. On O and later it is
                            // tagged with alarm usage, and older systems use the array-based call.
                            long pattern[] = {800, 800};
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                                vib.vibrate(VibrationEffect.createWaveform(pattern, 0), new AudioAttributes.Builder()
                                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                        .setUsage(AudioAttributes.USAGE_ALARM)
                                        .build());
                            }else{
                                vib.vibrate(pattern, 1);
                            }
                        }
                    }
                });
            }
        }, 2000, 2000);
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Removing the app's task stops the ringing and the service at once, without waiting for
        // the 30-second timer.
        clearTheData();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Cancels vibration and both timers first so no tick restarts anything, then stops the tone,
     * removes the call notification, unpublishes the handler and stops the service. A player that
     * is not playing is not stopped but is still released.
     */
    public void clearTheData(){
        try {
            if(vib != null){
                vib.cancel();
                vib = null;
            }
            if(timer != null){
                timer.cancel();
                timer = null;
            }
            if (vibrateTimer != null) {
                vibrateTimer.cancel();
                vibrateTimer = null;
            }
            if(mediaPlayer != null){
                if(mediaPlayer.isPlaying())
                    mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
            // Below M the call notification is left in place; below N stopForeground is skipped,
            // and stopSelf alone ends the service.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Helper.getInstance().removeCallNotification(getApplicationContext(),String.valueOf(311212), "troopmessengercall");
            }
            HandlerHolder.ringtoneService = null;
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                stopForeground(true);
            }
            stopSelf();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
