package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.content.Context;

import com.torviro.troopim.activity.chat.singleChat.model.MessageInfoModel;

import java.util.List;

/**
 * The members a message was delivered to and who have not read it, with the delivery time.
 */
public class MessageDeliveredAdapter extends MessageReadAdapter {

    public MessageDeliveredAdapter(Context context, List<MessageInfoModel> list) {
        super(context, list);
    }

    @Override
    String getTime(MessageInfoModel model) {
        return model.getMemberDeiveredAt();
    }
}
