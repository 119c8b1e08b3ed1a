/*
 * Drives one login through the restore screen against the in-test server. A message is seeded
 * before login and must be fetched and stored locally, the restore flag must be set in shared
 * preferences, and the restore screen must hand over to home. Home's start must then launch the
 * message-restore service.
 */
package com.torviro.troopim.activity.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.torviro.troopim.activity.chat.recent.MainActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.database.UsersTable;
import com.torviro.troopim.service.ServiceRestoreMesssages;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * After login the restore screen fetches contacts and messages, stores them and opens home.
 */
@RunWith(RobolectricTestRunner.class)
public class RestoreTest {
    private AppDriver app;

    @Before
    public void start() throws Exception {
        app = new AppDriver();
    }

    @After
    public void stop() throws Exception {
        app.stop();
    }

    @Test
    public void restoreStoresContactsAndMessagesAndOpensHome() throws Exception {
        // Seeded before login so restore has a message to fetch; the returned object carries the
        // message_id the store gave it, which is compared with the local last id below.
        JSONObject waiting = app.server.store.addMessage(new JSONObject().put("sender_id", "1").put("receiver_id", "2")
                .put("message", "hello").put("message_type", 0).put("entity", 1));
        Intent restore = app.login(app.openLogin(), "bob@stub.works", "bob123");
        RestoreActivity activity = AppDriver.start(RestoreActivity.class, restore);
        Intent next = AppDriver.nextScreen();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Reads the same preferences file and key the app writes; the false default makes the
        // check fail if restore never set it.
        assertTrue(activity.getSharedPreferences("com.torviro.troopim_SP", Context.MODE_PRIVATE).getBoolean("restoreStatus", false));
        assertNotNull(UsersTable.getInstance(activity).getProfile("1"));
        assertEquals(waiting.getString("message_id"), ConversationTable.getInstance(activity).getTheLastMessageId());
        // Home is started from the restore screen's own intent; the first service it starts must
        // be the restore service.
        AppDriver.start(MainActivity.class, next);
        assertEquals(ServiceRestoreMesssages.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }
}
