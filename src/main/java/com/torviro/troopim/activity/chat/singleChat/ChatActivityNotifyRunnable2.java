package com.torviro.troopim.activity.chat.singleChat;

class ChatActivityNotifyRunnable2 implements Runnable {
    final ChatActivity chatActivity;

    ChatActivityNotifyRunnable2(ChatActivity chatActivity) {
        this.chatActivity = chatActivity;
    }

    /**
     * The adapter may not exist yet, so the refresh is skipped until it does.
     */
    @Override
    public void run() {
        if (chatActivity.chatAdapter != null) {
            chatActivity.chatAdapter.notifyDataSetChanged();
        }
    }
}
