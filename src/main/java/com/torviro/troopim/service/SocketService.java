package com.torviro.troopim.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.socket.AppSocket;

import io.socket.client.Socket;

/**
 * Keeps the app's socket connected while no screen is open (below Android O; from O on
 * BackgroundServiceForOreo does this as a job). Registered as HandlerHolder.backgroundservice:
 * what 1 (the app came to the foreground) stops it, what 3 and 1022 (network back, or a push
 * while disconnected) reconnect, and a pushed message (17), or one the socket receives, syncs the
 * missed messages, which posts their notifications.
 */
public class SocketService extends Service {
    public static Socket mSocket;

    final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            handleBackgroundMessage(msg.what, SocketService.this);
        }
    };

    /** The shared handling of both background services. */
    static void handleBackgroundMessage(int what, Service service) {
        switch (what) {
            case 1:
                HandlerHolder.backgroundservice = null;
                service.stopSelf();
                break;
            case 3:
            case 1022:
                connect((AppSocket) service.getApplication());
                syncMessages();
                break;
            case 17:
                syncMessages();
                break;
        }
    }

    /**
     * The socket's own events go to a handler of their own, as its codes differ: its connect (1)
     * is no stop, and a received message (8) syncs the missed messages.
     */
    static Socket connect(AppSocket app) {
        Socket socket = app.getSocket(AppSocket.loginUserID, AppSocket.SOCKET_OPENED_ACTIVITY, new Handler(Looper.getMainLooper()) {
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
