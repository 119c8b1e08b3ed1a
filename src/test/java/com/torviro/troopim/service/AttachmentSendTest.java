package com.torviro.troopim.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.torviro.troopim.activity.login.AppDriver.waitFor;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;

import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.activity.login.AppDriver;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import io.socket.client.IO;
import io.socket.client.Socket;
import stubserver.StubServer;

/**
 * A picture left unsent while offline goes out when the attachment service runs again: the file is
 * uploaded to the server's storage and Bob receives the message that names it.
 */
@RunWith(RobolectricTestRunner.class)
public class AttachmentSendTest {
    StubServer server;
    Socket bob;

    @After
    public void tearDown() throws Exception {
        if (bob != null) bob.close();
        if (AppSocket.mSocket != null) AppSocket.mSocket.close();
        AppSocket.mSocket = null;
        server.stop();
    }

    @Test
    public void queuedPictureIsUploadedAndReceived() throws Exception {
        server = new AppDriver().server; // a new install: no rows an earlier test left unsent
        Context context = RuntimeEnvironment.getApplication();
        JSONObject alice = AppDriver.login(server, "alice@stub.works", "alice123");
        context.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).edit()
                .putBoolean("loginStatus", true).putString("user_id", "1").putString("device_id", "d").putString("uuid_number", "u")
                .putString("multidency_token", alice.getJSONObject("user").getString("api_key"))
                .putString("access_token", alice.getString("access_token")).commit();
        AppSocket.LOCAL_CONFIG_PATH = server.url();
        AppSocket.loginUserID = "1";
        AppSocket.encryptionType = 0;
        ContentValues bobRow = new ContentValues();
        bobRow.put("user_id", 2);
        bobRow.put("name", "Bob");
        bobRow.put("user_status", 1);
        UsersTable.getInstance(context).addUser(bobRow);

        AtomicReference<JSONObject> received = new AtomicReference<>();
        IO.Options options = new IO.Options();
        options.transports = new String[]{"websocket"};
        options.query = "token=" + AppDriver.login(server, "bob@stub.works", "bob123").getJSONObject("user").getString("api_key") + "&platform=3";
        bob = IO.socket(server.url(), options);
        bob.on("receive_message", args -> {
            Object got = args[0];
            JSONObject message = got instanceof JSONArray ? ((JSONArray) got).optJSONObject(0) : (JSONObject) got;
            if (message.optInt("message_type") == 1 && !message.optString("attachment").isEmpty()) received.set(message);
        });
        bob.connect();
        waitFor(bob::connected);

        // written while offline: stored unsent with the picture's local path
        File picture = new File(context.getCacheDir(), "beach.png");
        Files.write(picture.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        ConversationTable.getInstance(context).addNewMessageText(new JSONObject().put("receiver_id", "2").put("is_group", 0).put("entity", 1)
                .put("message_type", 1).put("message", "").put("caption", "at the beach").put("attachment", picture.getPath())
                .put("message_id", 0).put("created_at", "2026-12-14 10:00:00"), true, "1");

        // back online with the app open: the socket is up and the attachment service runs with no ids, so it sends all
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor(() -> AppSocket.mSocket != null && AppSocket.mSocket.connected());
        AttachmentForgroundServiceOreo service = Robolectric.buildService(AttachmentForgroundServiceOreo.class).create().get();
        service.onHandleWork(new Intent());

        waitFor(() -> received.get() != null);
        JSONObject message = received.get();
        assertEquals("at the beach", message.optString("caption"));
        String stored = message.getString("attachment");
        assertTrue(stored, stored.startsWith("attachments/"));
        URL file = new URL(server.url() + "/tm-api/messenger/file-path?file=" + URLEncoder.encode(stored, "UTF-8"));
        try (InputStream in = file.openStream()) {
            assertEquals(7, in.readAllBytes().length);
        }
    }


}
