/*
 * Runnable that downloads one conversation attachment by joining the API image path with the
 * stored attachment path and passing the message id to Helper.getUrlContents.
 */
package com.torviro.troopim.database;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.apiHelper.Api;

import org.json.JSONObject;

class ConversationAttachmentDownloader implements Runnable {

    final ConversationTable conversationTable;
    final String encryptedAttachment;
    final JSONObject object;

    ConversationAttachmentDownloader(ConversationTable table, String url, JSONObject object) {
        this.conversationTable = table;
        this.encryptedAttachment = url;
        this.object = object;
    }

    @Override
    public void run() {
        Helper.getUrlContents(Api.getImagePath() + encryptedAttachment, object.optString("message_id"));
    }
}
