package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Message;
import android.os.Looper;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.socket.AppSocket;

import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.ArrayList;
import java.util.List;

/** Issue 13, jobs 4 to 7: the background services that catch up after the connection was away, close and keep the app alive. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
        app.loginAndRestore("bob@stub.works", "bob123");
    }

    @After
    public void stop() throws Exception {
        HandlerHolder.mainActivityUiHandler = null;
        app.stop();
    }

    @Test
    public void offlineServiceStoresTheMissedMessages() throws Exception {
        JSONObject missed = app.server.store.addMessage(new JSONObject().put("sender_id", "1").put("receiver_id", "2")
                .put("message", "while you were away").put("message_type", 0).put("entity", 1).put("local_id", "m-away"));
        ConversationTable table = ConversationTable.getInstance(RuntimeEnvironment.getApplication());
        Robolectric.buildService(ServiceOfflineMesssagesOreo.class).create().get().onHandleWork(new Intent());
        for (int i = 0; i < 50 && !missed.getString("message_id").equals(table.getTheLastMessageId()); i++) AppDriver.settle(100);
        assertEquals(missed.getString("message_id"), table.getTheLastMessageId());
    }

    @Test
    public void unreadServiceSendsWhatWasWrittenOffline() throws Exception {
        ContentValues typed = new ContentValues();
        typed.put("sender_id", "2");
        typed.put("receiver_id", "1");
        typed.put("message", "typed offline");
        typed.put("message_type", 0);
        typed.put("is_group", 0);
        typed.put("is_sync", 0);
        ConversationTable.getInstance(RuntimeEnvironment.getApplication()).insert("messenger", typed);
        homeScreenSocket();
        Robolectric.buildService(UnreadMessagesSentServiceOreo.class).create().get().onHandleWork(new Intent());
        String sent = "";
        for (int i = 0; i < 50 && !sent.contains("typed offline"); i++) {
            AppDriver.settle(100);
            sent = app.server.store.messagesOf("1", 0).toString();
        }
        assertTrue(sent.contains("typed offline"));
    }

    @Test
    public void contactSyncStoresAChangedContact() throws Exception {
        app.server.store.users.get("1").put("name", "Alicia").put("updated_at", "2099-01-01 00:00:00");
        UsersTable users = UsersTable.getInstance(RuntimeEnvironment.getApplication());
        Robolectric.buildService(ServiceSyncContactsOreo.class).create().get().onHandleWork(new Intent());
        for (int i = 0; i < 50 && !"Alicia".equals(users.gettheUserName("1")); i++) AppDriver.settle(100);
        assertEquals("Alicia", users.gettheUserName("1"));
    }

    /** The home screen is up with its socket connected. */
    private io.socket.client.Socket homeScreenSocket() throws Exception {
        HandlerHolder.mainActivityUiHandler = new Handler(Looper.getMainLooper());
        io.socket.client.Socket socket = ((AppSocket) RuntimeEnvironment.getApplication()).getSocket("2", 3, HandlerHolder.mainActivityUiHandler);
        for (int i = 0; i < 100 && !socket.connected(); i++) AppDriver.settle(100);
        return socket;
    }

    @Test
    public void closingServiceWipesARevokedSessionAndStoresTheSyncMarksOnTaskRemoval() throws Exception {
        io.socket.client.Socket socket = homeScreenSocket();
        AppSocket.sharedPreferences.edit().remove("db_last_message_id").commit();
        ClosingService closing = Robolectric.buildService(ClosingService.class).create().get();
        closing.onTaskRemoved(null);
        assertEquals(ConversationTable.getInstance(closing).getTheLastMessageId(), AppSocket.sharedPreferences.getString("db_last_message_id", null));
        assertTrue(!socket.connected());

        socket = homeScreenSocket();
        AppSocket.sharedPreferences.edit().putString("access_token", "revoked").commit();
        closing.onStartCommand(new Intent(), 0, 1);
        for (int i = 0; i < 50 && AppSocket.sharedPreferences.getBoolean("loginStatus", false); i++) AppDriver.settle(100);
        assertTrue(!AppSocket.sharedPreferences.getBoolean("loginStatus", false));
    }

    @Test
    public void networkJobRelaysTheLossAndReturnOfTheConnection() throws Exception {
        List<Integer> told = new ArrayList<>();
        HandlerHolder.mainActivityUiHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                told.add(msg.what);
            }
        };
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo wifi = cm.getActiveNetworkInfo();
        Robolectric.buildService(NetworkSchedulerService.class).create().get().onStartJob(null);
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.settle(3500);
        assertEquals(List.of(7), told); // offline
        Shadows.shadowOf(cm).setActiveNetworkInfo(wifi);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppDriver.settle(3500);
        assertEquals(3, (int) told.get(1)); // back online
    }

    @Test
    public void foregroundServiceKeepsAnOngoingNotification() {
        MyForeGroundService service = Robolectric.buildService(MyForeGroundService.class).create().startCommand(0, 1).get();
        assertEquals(112233, Shadows.shadowOf(service).getLastForegroundNotificationId());
        assertTrue((Shadows.shadowOf(service).getLastForegroundNotification().flags & android.app.Notification.FLAG_ONGOING_EVENT) != 0);
    }
}
