package com.torviro.troopim.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.torviro.troopim.activity.chat.recent.History;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.List;

/**
 * The store under the conversations, called as AppSocket and the push service call it. The login user is 1.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConversationTableTest {

    private ConversationTable table;

    @Before
    public void setUp() {
        AppSocket.context = RuntimeEnvironment.getApplication();
        AppSocket.loginUserID = "1";
        table = ConversationTable.getInstance(AppSocket.context);
        table.truncateDataBase();
        for (String id : new String[]{"2", "3"}) {
            ContentValues user = new ContentValues();
            user.put("user_id", id);
            user.put("name", "user" + id);
            table.insert("user", user);
        }
    }

    private static JSONObject message(String messageId, String from, String to, String text) throws Exception {
        return new JSONObject().put("message_id", messageId).put("sender_id", from).put("receiver_id", to)
                .put("message", text).put("message_type", 0).put("is_group", 0);
    }

    @Test
    public void receivedMessageIsStoredOnceAndRaisesItsConversation() throws Exception {
        table.addOrUpdateMessage(message("100", "2", "1", "hi"), true, false, false, true, true, true, true);
        table.addOrUpdateMessage(message("100", "2", "1", "hi"), true, false, false, true, true, true, true);
        table.restoreOfflineMessages(new JSONArray().put(message("101", "3", "1", "hello")), false, 0, false, true);
        table.addOrUpdateMessage(message("102", "2", "1", "again"), true, false, false, true, true, true, true);

        assertEquals(3, table.getRowCount());
        List<History> recent = table.getRecentList(0, false, 1, "1", "");
        assertEquals(2, recent.size());
        assertEquals("2", recent.get(0).getEntityId());
        assertEquals("again", recent.get(0).getMessage());
        assertEquals(2, recent.get(0).getUnreadCount());
        assertEquals("3", recent.get(1).getEntityId());
        List<ChatMessage> messages = table.getConversationMessages("2", 1, "1");
        assertEquals(2, messages.size());
        assertEquals("100", messages.get(0).getMsgId());
        assertEquals("102", messages.get(1).getMsgId());

        table.updateAllMessagesAsSeenBySelf("2", 1, "1");
        assertEquals(0, table.getRecentList(0, false, 1, "1", "").get(0).getUnreadCount());
        assertTrue(table.getUnreadReadMessages("2", 1, false, "1").isEmpty());
    }

    @Test
    public void statusChangesReachTheStoredMessage() throws Exception {
        long localId = table.addNewMessageText(message("0", "1", "2", "draft"), true, "1");
        table.updateMessageSent(new JSONObject().put("android_dev_msg_id", String.valueOf(localId)).put("message_id", "200"));
        History sent = table.getRecentMessageByMessageId("200", false, "1");
        assertEquals(String.valueOf(localId), sent.getId());
        assertEquals(0, sent.getIsRead());

        table.updateSeenStatus("200", 1);
        assertEquals(1, table.getRecentMessageByMessageId("200", false, "1").getIsRead());

        assertEquals("edited", table.updateTheEditMessageWithMessageId(new JSONObject(), "200", "edited", 0, "2026-01-01 10:00:00", 0));
        assertEquals("edited", table.getRecentList(0, false, 1, "1", "").get(0).getMessage());

        table.updateTheMessageStatus(new JSONArray().put("200"), 0);
        assertTrue(table.checkMessageDeleted(String.valueOf(localId)));
    }

    @Test
    public void clearingHistoryEmptiesTheConversationAndSearchFindsFiles() throws Exception {
        table.addOrUpdateMessage(message("300", "2", "1", "text"), true, false, false, true, true, true, true);
        table.addOrUpdateMessage(message("301", "2", "1", "").put("message_type", 1).put("attachment", "files/report.pdf"), true, false, false, true, true, true, true);
        table.addOrUpdateMessage(message("302", "3", "1", "other"), true, false, false, true, true, true, true);

        assertEquals(1, table.getTheFileFileters("2", 1, "", "", "", "", false, false, "report").size());
        assertTrue(table.getTheFileFileters("2", 1, "", "", "", "", false, false, "missing").isEmpty());

        table.deleteTheUserData("2", 7, "", false, "user2", "1");
        assertTrue(table.getTheFileFileters("2", 1, "", "", "", "", false, false, "report").isEmpty());
        assertEquals(1, table.getConversationMessages("2", 1, "1").size());

        table.deleteTheUserData("2", 5, "", false, "user2", "1");
        List<History> recent = table.getRecentList(0, false, 1, "1", "");
        assertEquals(1, recent.size());
        assertEquals("3", recent.get(0).getEntityId());
        assertEquals(0, table.getTheUnreadCount("2", 1, "1"));
    }
}
