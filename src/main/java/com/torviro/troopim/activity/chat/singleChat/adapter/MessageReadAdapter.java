/*
 * Binds a list of MessageInfoModel rows to member rows that show the name, the initials in the
 * member's colour and one time chosen by getTime. Subclasses override only getTime, so the binding
 * and the rule that hides an unknown time stay shared. The list is kept as given and read at each
 * bind, so its owner must notify the adapter of any change to it.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.model.MessageInfoModel;

import java.util.List;

/**
 * The members who read a message, each with the time of reading and, when known, of delivery.
 */
public class MessageReadAdapter extends RecyclerView.Adapter<MessageReadAdapter.ViewHolder> {
    final Context context;
    /**
     * May be null; getItemCount then reports 0 rows, so onBindViewHolder never reads it.
     */
    final List<MessageInfoModel> list;

    public MessageReadAdapter(Context context, List<MessageInfoModel> list) {
        this.context = context;
        this.list = list;
    }

    /**
     * The time shown under the member's name.
     */
    String getTime(MessageInfoModel model) {
        // Package-private hook: the delivered and undelivered subclasses return the delivery time
        // and the sent time instead of this one.
        return model.getMemberReadAt();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is still
        // passed so that the row's layout params are built for it.
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.item_message_info_user, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        MessageInfoModel model = list.get(position);
        holder.memberName.setText(Helper.getInstance().captilizeText(model.getMemberName()));
        holder.memberInitials.setText(Helper.getInstance().getTheFirstCharFromEachWord(model.getMemberName()));
        try {
            // Any exception from an unparseable or absent colour string is caught, which leaves
            // the colour already on the view.
            holder.memberInitials.setTextColor(Color.parseColor(model.getMemberColor()));
        } catch (Exception e) {
            // no colour given for this member
        }
        String time = getTime(model);
        // A time of zeros is the server's mark for "not yet".
        boolean known = time != null && !time.trim().isEmpty() && !time.equals("null") && !time.contains("0000-00-00");
        // Visibility is set on every bind, not only when hiding, because a recycled row hidden for
        // one member must show again for the next.
        holder.memberTime.setVisibility(known ? View.VISIBLE : View.GONE);
        if (known)
            holder.memberTime.setText(TimeHelper.getInstance().getMessagesTime(time));
    }

    @Override
    public int getItemCount() {
        return list == null ? 0 : list.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView memberInitials;
        final TextView memberName;
        final TextView memberTime;

        ViewHolder(View itemView) {
            super(itemView);
            memberInitials = itemView.findViewById(R.id.memberInitials);
            memberName = itemView.findViewById(R.id.memberName);
            memberTime = itemView.findViewById(R.id.memberTime);
        }
    }
}
