package com.torviro.troopim.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.model.Alarm;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

import io.socket.client.Socket;

/**
 * Keeps the app's socket connected while no screen is open (below Android O; from O on
 * BackgroundServiceForOreo does this as a job). Registered as HandlerHolder.backgroundservice:
 * what 1 (the app came to the foreground) stops it, what 3 and 1022 (network back, or a push
 * while disconnected) reconnect, what 7 (network gone) lets the socket go, a pushed message (17), or
 * one the socket receives, syncs the missed messages, which posts their notifications, and the
 * alarms' ends of a private chat (1114, 1115) or a location tracking (1134, 1135) end it (endByAlarm).
 */
public class SocketService extends Service {
    public static Socket mSocket;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleBackgroundMessage(msg, SocketService.this);
        }
    };

    /** The shared handling of both background services. */
    static void handleBackgroundMessage(Message msg, Service service) {
        switch (msg.what) {
            case 1:
                HandlerHolder.backgroundservice = null;
                service.stopSelf();
                break;
            case 3:
            case 1022:
                connect((AppSocket) service.getApplication());
                syncMessages();
                break;
            case 7:
                // the network is gone: the socket is let go until 3 connects it again
                if (AppSocket.mSocket != null) AppSocket.mSocket.disconnect();
                break;
            case 17:
                syncMessages();
                break;
            case 1114:
            case 1115:
            case 1134:
            case 1135:
                endByAlarm((AppSocket) service.getApplication(), msg.what, (Alarm) msg.obj);
                break;
        }
    }

    /**
     * A private chat's (1114, 1115) or a location tracking's (1134, 1135) alarm ended it, as the screens end it: its entry
     * leaves the burn (or tracking) list, its texts burn and its alarms go (AppSocket), and the server is told.
     */
    public static void endByAlarm(AppSocket app, int code, Alarm alarm) {
        try {
            String id = String.valueOf(alarm.getId());
            boolean tracking = code == 1134 || code == 1135;
            if (tracking) {
                app.updateTheLocationTrackingListModel(id, false, 0, AppSocket.loginUserID);
                Helper.getInstance().cancleTheBurnoutOutTimeAlarm(app, id, 1, AppSocket.loginUserID, true);
            } else {
                app.updateTheBURNlistModel(id, false, 0, AppSocket.loginUserID);
            }
            if (AppSocket.mSocket != null && AppSocket.mSocket.connected()) {
                AppSocket.mSocket.emit(tracking ? "stop_location_tracking" : "end_private_chat", new JSONObject().put("entity_id", alarm.getId()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The socket's own events go to a handler of their own, as its codes differ: its connect (1)
     * is no stop, and a received message (8) syncs the missed messages. A screen left open behind
     * the app keeps them, so a call answered from a notification still hears the other side.
     */
    static Socket connect(AppSocket app) {
        Socket socket = app.getSocket(AppSocket.loginUserID, AppSocket.SOCKET_OPENED_ACTIVITY, AppSocket.eventHandler != null ? AppSocket.eventHandler : new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 8) {
                    syncMessages();
                }
            }
        });
        if (socket != null && !socket.connected()) {
            socket.connect();
        }
        return socket;
    }

    static void syncMessages() {
        if (HandlerHolder.applicationHandler != null) {
            HandlerHolder.applicationHandler.obtainMessage(3).sendToTarget();
        }
    }

    public static Socket getSocketOn() {
        return mSocket;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HandlerHolder.backgroundservice = handler;
        mSocket = connect((AppSocket) getApplication());
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (HandlerHolder.backgroundservice == handler) {
            HandlerHolder.backgroundservice = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
