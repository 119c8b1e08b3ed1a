/*
 * Binds each History to a row with the entity's initials, capitalised name, last message text,
 * time and unread badge. rowText turns the stored status and type into the shown text, reusing
 * ChatAdapter's wording for calls. Each holder is its own click and long-click listener and reads
 * its History by adapter position at tap time. A tap on a search result opens ChatActivity with
 * extras that make it highlight the searched text. Other taps go through Navigation. A long tap
 * opens a QuickReplyViewDialog wired to the home screen's new-message handler.
 */
package com.torviro.troopim.activity.chat.recent;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.HandlerHolder;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.ChatActivity;
import com.torviro.troopim.activity.chat.singleChat.adapter.ChatAdapter;
import com.torviro.troopim.dialog.QuickReplyViewDialog;

import java.util.List;

/**
 * The recent conversations on the home screen: name, last message, its time and the unread
 * count. A tap opens the conversation, a long tap its quick reply.
 */
public class RecentAdapter extends RecyclerView.Adapter<RecentAdapter.ViewHolder> {
    private final Context context;
    private final List<History> recentList;

    public RecentAdapter(Context context, List<History> recentList) {
        this.context = context;
        this.recentList = recentList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_recent, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        History history = recentList.get(position);
        // A null name becomes "", so the initials and the capitalised name always get a string.
        String name = history.getEntityName() == null ? "" : history.getEntityName();
        holder.no_user_pic.setText(Helper.getInstance().getTheFirstCharFromEachWord(name));
        holder.userName.setText(Helper.getInstance().captilizeText(name));
        holder.lastMessage.setText(rowText(history));
        holder.msgTime.setText(TimeHelper.getInstance().getMessagesTime(history.getCreatedAt()));
        // The count text is set even when hidden. A recycled holder gets its visibility reset on
        // every bind, so a row with 0 unread never shows another row's badge.
        holder.unreadCount.setVisibility(history.getUnreadCount() > 0 ? View.VISIBLE : View.GONE);
        holder.unreadCount.setText(String.valueOf(history.getUnreadCount()));
    }

    /**
     * The last message as the chat's adapter words it: a burnt or deleted one (status 0) and a
     * recalled one (2) by its notice, a call (types 12 to 17 and 20 to 22) by the text of the
     * chat's call row.
     */
    CharSequence rowText(History history) {
        // Status 0 gives the deletion notice only for ordinary rows. A search result with status 0
        // falls through to the recall check and then to callText.
        if (history.getStatus() == 0 && !history.isSearchResult())
            return context.getString(R.string.You_deleted_this_message);
        if (history.getStatus() == 2)
            return history.isMine() ? "You " + context.getString(R.string.recalled_this_message) : context.getString(R.string.This_message_was_recalled);
        return ChatAdapter.callText(context, history.getMessageType(), history.isMine(), history.getMessage());
    }

    @Override
    public int getItemCount() {
        return recentList.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        final TextView no_user_pic, userName, lastMessage, msgTime, unreadCount;

        ViewHolder(View itemView) {
            super(itemView);
            no_user_pic = itemView.findViewById(R.id.no_user_pic);
            userName = itemView.findViewById(R.id.userName);
            lastMessage = itemView.findViewById(R.id.lastMessage);
            msgTime = itemView.findViewById(R.id.msgTime);
            unreadCount = itemView.findViewById(R.id.unreadCount);
            // Registering the holder itself means the listeners are set once per inflated view,
            // not on every bind.
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            History history = recentList.get(getAdapterPosition());
            // ChatActivity.handleIntent reads receiver_id and entityType as the conversation, and
            // filter_search_message with filter_search_text to mark the found text.
            if (history.isSearchResult()) {
                // a found message: the chat highlights the searched text
                Intent intent = new Intent(context, ChatActivity.class);
                intent.putExtra("receiver_id", history.getEntityId());
                intent.putExtra("entityType", history.getEntityType());
                intent.putExtra("message_id", history.getMessageId());
                intent.putExtra("filter_search_message", true);
                intent.putExtra("filter_search_text", history.getSearchString());
                context.startActivity(intent);
                return;
            }
            Navigation.getInstance().chat(context, history.getEntityId(), history.getEntityType(), 0, MainActivity.FILTER_TYPE, "", false, null);
        }

        /**
         * A long tap answers the conversation from here, in the quick reply sheet.
         */
        @Override
        public boolean onLongClick(View v) {
            QuickReplyViewDialog dialog = new QuickReplyViewDialog();
            // The History and its position go to the dialog with
            // HandlerHolder.newmessageUiHandler, the handler that ChatActivity.addMessageInRecent
            // also posts recent-list changes to.
            dialog.setQuickDialog(context, recentList.get(getAdapterPosition()), getAdapterPosition(), HandlerHolder.newmessageUiHandler);
            // The cast needs the adapter to be built with an AppCompatActivity as its context. Any
            // other context throws ClassCastException here.
            dialog.show(((AppCompatActivity) context).getSupportFragmentManager(), "quick_reply");
            // Returning true consumes the long tap, so onClick does not run after it.
            return true;
        }
    }
}
