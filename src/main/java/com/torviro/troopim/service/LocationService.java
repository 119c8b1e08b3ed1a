/*
 * Runs in the foreground so location fixes keep arriving while the app is in the background.
 * onStartCommand shows the ongoing notification, publishes its handler and registers this object
 * with each enabled provider. Every fix then reaches onLocationChanged, which reads the user list
 * from shared preferences and emits one encrypted signal per user. Because the list is read again
 * on each fix, changes to it apply without a restart; onDestroy removes the listener.
 */
package com.torviro.troopim.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.R;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shares this device's location with the users in "location_tracking_users_array" while that list
 * is not empty: each fix is sent, encrypted for the receiver, as a location_tracking_signal. As
 * HandlerHolder.locationServiceUiHandler, what 1 re-reads the list and what 0 (no one left) stops it.
 */
public class LocationService extends Service implements LocationListener {
    private static final String CHANNEL_ID = "com.torviro.troopim.location";
    /**
     * Passed with a minimum distance of 0, so updates are paced by time alone: at most about one
     * per provider every 10 seconds.
     */
    private static final long MIN_TIME_MS = 10000;
    private LocationManager locationManager;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                stopSelf();
            } else if (msg.what == 1) {
                requestUpdates();
            }
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(112244, buildNotification());
        HandlerHolder.locationServiceUiHandler = handler;
        requestUpdates();
        // If the process is killed, the system recreates the service and calls this again; the
        // intent is not read, so the notification and updates are set up the same way.
        return START_STICKY;
    }

    private Notification buildNotification() {
        // Channels exist only from Android O; creating a channel whose id already exists adds no
        // second channel, so repeating this on each start changes nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Location sharing", NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setOngoing(true)
                .setSmallIcon(R.drawable.ic_notifictation_logo)
                .setContentTitle(getString(R.string.app_name))
                .setContentText("Sharing your location")
                .build();
    }

    private void requestUpdates() {
        // Either fine or coarse permission is enough; with neither, nothing is requested and the
        // service stays in the foreground without sending anything.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (locationManager == null) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
        // Each enabled provider is registered separately, so with GPS and network both on, fixes
        // from each arrive and are sent on their own; with both off, nothing is requested.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                locationManager.requestLocationUpdates(provider, MIN_TIME_MS, 0, this);
            }
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        try {
            SharedPreferences sp = getSharedPreferences("com.torviro.troopim_SP", MODE_PRIVATE);
            JSONArray users = Helper.stringToJsonArray(sp.getString("location_tracking_users_array", ""));
            // When the list comes back null or the socket does not exist yet, this fix is dropped
            // and nothing is kept for later.
            if (users == null || AppSocket.mSocket == null) return;
            JSONObject position = new JSONObject();
            position.put("latitude", String.valueOf(location.getLatitude()));
            position.put("longitude", String.valueOf(location.getLongitude()));
            // Each listed user gets a separate signal encrypted with a key of their own; an
            // exception stops the loop at that user and is logged by the catch below.
            for (int i = 0; i < users.length(); i++) {
                String receiverId = users.optJSONObject(i).optString("user_id");
                // the receiver decrypts with its own id, then this sender's id, then the fixed part
                String key = receiverId + AppSocket.loginUserID + "1veVmXgJnbdfNdSszkZW8voer5v7ryiKbraDWKGOUeLo2muQqoZo+26T0w4sr1VEysDYPAO3j4KR7DX18";
                JSONObject signal = new JSONObject();
                signal.put("user_id", AppSocket.loginUserID);
                signal.put("entity_id", receiverId);
                signal.put("data", Helper.getInstance().cryptLibEncryptMessage(position.toString(), key, 1, receiverId));
                AppSocket.mSocket.emit("location_tracking_signal", signal);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onDestroy() {
        // The manager is null when requestUpdates returned before fetching it because no
        // permission was granted.
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        // Cleared only while it still points at this instance's handler, so a newer instance that
        // replaced it keeps its own.
        if (HandlerHolder.locationServiceUiHandler == handler) {
            HandlerHolder.locationServiceUiHandler = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
