package com.torviro.troopim.activity.chat.singleChat;

import org.json.JSONObject;

class AddRecentMessageRunnable2 implements Runnable {
    final ChatActivity chatActivity;
    final long deviceId;

    AddRecentMessageRunnable2(ChatActivity chatActivitity, long deviceId) {
        this.chatActivity = chatActivitity;
        this.deviceId = deviceId;
    }

    /**
     * Marks the message with this device id in the recent list, using type 11. JSON errors are
     * printed rather than rethrown.
     */
    @Override
    public void run() {
        try {
            JSONObject json = new JSONObject();
            json.put("devMsgId", deviceId);
            json.put("val", false);
            json.put("count", true);
            chatActivity.addMessageInRecent(json, 11);
        } catch (Exception es) {
        es.printStackTrace();
    }
    }
}
