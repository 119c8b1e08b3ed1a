package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.content.Context;

import com.torviro.troopim.activity.chat.singleChat.model.MessageInfoModel;

import java.util.List;

/**
 * The members a message has not reached yet, with the time it was sent.
 */
public class MessageundeliveredAdapter extends MessageReadAdapter {

    public MessageundeliveredAdapter(Context context, List<MessageInfoModel> list) {
        super(context, list);
    }

    @Override
    String getTime(MessageInfoModel model) {
        return model.getMemberSentAt();
    }
}
