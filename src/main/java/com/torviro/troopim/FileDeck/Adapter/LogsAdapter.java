/*
 * Feeds a RecyclerView a mixed list of ChatMessage rows: a message marked as a header shows only a
 * date label, and every other message shows log text, a formatted time and a timeline line.
 * getItemViewType turns the header flag into type 1 or 0. onCreateViewHolder picks the layout from
 * that type, and onBindViewHolder fills only the views that layout contains.
 */
package com.torviro.troopim.FileDeck.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.CustomView.TimelineView;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.model.ChatMessage;

import java.util.ArrayList;
import java.util.List;

public class LogsAdapter extends RecyclerView.Adapter<LogsAdapter.ViewHolder> {

    /**
     * This list is the caller's list, not a copy, so setData clears and refills a list the caller
     * also holds.
     */
    List<ChatMessage> logsData;
    Context context;
    LinearLayoutManager linearLayoutManager;


    public LogsAdapter(Context mcontext, List<ChatMessage> data){
        logsData = data;
        context = mcontext;
        linearLayoutManager = new LinearLayoutManager(mcontext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (context == null){
            context = parent.getContext();
        }
        // view type 0 is a log entry, anything else is a date header
        final View viewInflater =
                LayoutInflater.from(parent.getContext())
                        .inflate(viewType == 0 ? R.layout.logs_layout : R.layout.item_message_filter_header, null);
        return new ViewHolder(viewInflater, viewType);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Each branch touches only the views of its own layout, because the other layout's fields
        // are null in this holder.
        if (!logsData.get(position).isHeader()) {

            holder.tvLogText.setText(logsData.get(position).getMessage());
            holder.tvTimeText.setText(TimeHelper.getInstance().getMessagesTime(logsData.get(position).getCreatedAt()));
            // A true close flag hides the line with GONE, so it takes no space. A false flag shows
            // it.
            holder.lineView.setVisibility(logsData.get(position).getCloseView() ? View.GONE : View.VISIBLE);

        } else {
            // Header rows show the raw createdAt value as it is, while log rows pass it through
            // TimeHelper.
            holder.filterHeader.setText(logsData.get(position).getCreatedAt());
        }
    }

    @Override
    public int getItemCount() {
        return logsData.size();
    }

    /**
     * Passing the adapter's own list returns at once, because clearing it first would empty the
     * data about to be copied. Otherwise the list is emptied in place and refilled. No notify call
     * happens here, so the RecyclerView shows the new rows only after the caller notifies it.
     */
    public void setData(List<ChatMessage> messageMDelete){
        if (messageMDelete != null && messageMDelete == logsData){
            return;
        }
        if (logsData != null && logsData.size() > 0){
            logsData.clear();
        }
        if (logsData == null){
            logsData = new ArrayList<>();
        }
        logsData.addAll(messageMDelete);
    }

    @Override
    public int getItemViewType(int position) {
        // Must agree with the isHeader test in onBindViewHolder, because the layout chosen from
        // this type decides which views exist.
        return logsData.get(position).isHeader() ? 1 : 0;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{

        TextView tvTimeText,tvLogText;
        RecyclerView listOflogs;
        View lineView;
        TimelineView timelineView;
        View underlineView;
        TextView filterHeader;



        /**
         * One holder class serves both layouts. findViewById returns null for ids that are not in
         * the inflated layout, so a header holder has only filterHeader, and a log holder lacks
         * it.
         */
        public ViewHolder(View view, int messageType) {
            super(view);

            tvTimeText = (TextView)view.findViewById(R.id.tvTimeText);
            tvLogText  = (TextView)view.findViewById(R.id.tvLogText);
            if (linearLayoutManager == null){
                linearLayoutManager = new LinearLayoutManager(context);
            }

            filterHeader = (TextView)view.findViewById(R.id.filterHeader);

            lineView = view.findViewById(R.id.lineView);
        }
    }

}
