package com.torviro.troopim.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.RemoteInput;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.NotificationHelper;
import com.torviro.troopim.Helper.Notifcationmanager;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import org.json.JSONObject;

import java.util.List;

import io.socket.client.Ack;
import io.socket.client.Socket;

/**
 * The Reply and Read actions of a chat notification. Reply stores the typed text (RemoteInput
 * key "Reply") as a new message to the notification's chat and sends it encrypted when the socket
 * is connected; otherwise it stays unsent for the offline sync. Both actions then mark the chat
 * read, tell its senders so, and remove the notification.
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String receiverId = intent.getStringExtra("receiver_id");
        int entityType = intent.getIntExtra("entity_type", 1);
        if (receiverId == null)
            return;
        ConversationTable conversationTable = ConversationTable.getInstance(context);
        Socket socket = ((AppSocket) context.getApplicationContext()).getSocketOn();
        boolean connected = socket != null && socket.connected();
        try {
            if ("Reply".equals(intent.getAction())) {
                Bundle results = RemoteInput.getResultsFromIntent(intent);
                CharSequence reply = results == null ? null : results.getCharSequence("Reply");
                String text = reply == null ? "" : reply.toString();
                // Not to send messages having all spaces
                if (text.replaceAll(" ", "").replaceAll("\n", "").length() > 0)
                    sendMessage(context, conversationTable, socket, connected, receiverId, entityType, text.trim());
            }
            List<Integer> unread = conversationTable.getUnreadReadMessages(receiverId, entityType, false, AppSocket.loginUserID);
            if (connected) {
                for (Integer messageId : unread) {
                    JSONObject read = new JSONObject();
                    read.put("message_id", String.valueOf(messageId));
                    read.put("receiver_id", AppSocket.loginUserID);
                    read.put("is_group", entityType == 2 ? 1 : 0);
                    socket.emit("message_read", read);
                }
            }
            conversationTable.updateAllMessagesAsSeenBySelf(receiverId, entityType, AppSocket.loginUserID);
            if (HandlerHolder.newmessageUiHandler != null)
                HandlerHolder.newmessageUiHandler.obtainMessage(15).sendToTarget();
        } catch (Exception e) {
            e.printStackTrace();
        }
        Notifcationmanager.getNotifcationManager(context).cancel(intent.getStringExtra("notification_tag"), NotificationHelper.CHAT_NOTIFICATION_ID);
    }

    private void sendMessage(Context context, ConversationTable conversationTable, Socket socket, boolean connected,
                             String receiverId, int entityType, String text) throws Exception {
        long messageId = conversationTable.addNewMessageText(ChatActivity.newMessageData(receiverId, entityType, 0, text, ""), true, AppSocket.loginUserID);
        // the server's answer gives the stored row its server id and marks it sent
        if (messageId > 0 && connected)
            socket.emit("send_message", ChatActivity.outgoingTextMessage(context, messageId, receiverId, entityType, text), new Ack() {
                @Override
                public void call(Object... answer) {
                    conversationTable.updateMessageSent(((JSONObject) answer[0]).optJSONObject("data"));
                }
            });
    }
}
