/*
 * Shows a list of chat messages as rows of one layout, where each row reuses the same three text
 * views. A date header row puts its label in the message view and hides the name and time. An
 * ordinary row shows its text and a time formatted by TimeHelper. It shows the capitalised sender
 * name only when the message is flagged isSetSpace and its name is not blank.
 */
package com.torviro.troopim.activity.chat.recent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;

import java.util.List;

/**
 * The unread messages shown in the quick reply dialog. The first message of each sender's run
 * shows the sender's name above it; a header row shows its date label.
 */
public class QuickReplyAdapter extends RecyclerView.Adapter<QuickReplyAdapter.ViewHolder> {
    private final Context context;
    private final List<ChatMessage> messageList;

    public QuickReplyAdapter(Context context, List<ChatMessage> messageList) {
        this.context = context;
        this.messageList = messageList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_quick_reply_message, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage message = messageList.get(position);
        if (message.isHeader()) {
            holder.userName.setVisibility(View.GONE);
            holder.time.setVisibility(View.GONE);
            holder.message.setText(message.getChatTimeHeaderLable());
            return;
        }
        holder.time.setVisibility(View.VISIBLE);
        // A name that is null, empty or only spaces hides the name view, even on a flagged
        // message.
        boolean showName = message.isSetSpace() && message.getUsername() != null && !message.getUsername().trim().isEmpty();
        holder.userName.setVisibility(showName ? View.VISIBLE : View.GONE);
        if (showName)
            holder.userName.setText(Helper.getInstance().captilizeText(message.getUsername()));
        holder.message.setText(message.getMessage());
        holder.time.setText(TimeHelper.getInstance().getMessagesTime(message.getCreatedAt()));
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the view asks to bind no rows.
        return messageList == null ? 0 : messageList.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView userName;
        final TextView message;
        final TextView time;

        ViewHolder(View itemView) {
            super(itemView);
            userName = itemView.findViewById(R.id.quickReplyUserName);
            message = itemView.findViewById(R.id.quickReplyMessage);
            time = itemView.findViewById(R.id.quickReplyTime);
        }
    }
}
