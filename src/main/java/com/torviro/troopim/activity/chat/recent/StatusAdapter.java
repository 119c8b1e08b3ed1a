/*
 * Shows a list of StatusModel options in a RecyclerView. Each row has a coloured marker chosen by
 * optionType, the trimmed status text, and a check mark when the option is selected. The adapter
 * keeps the list it is given, so selection changes made on tap are written into the caller's
 * StatusModel objects. Tapping an unselected row makes it the only selected one and redraws every
 * row, and getSelectedStatus then reports that option, or null.
 */
package com.torviro.troopim.activity.chat.recent;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;
import com.torviro.troopim.model.StatusModel;

import java.util.ArrayList;
import java.util.List;

public class StatusAdapter extends RecyclerView.Adapter<StatusAdapter.ViewHolder> {
    List<StatusModel> statusModels=new ArrayList<>();
    Context context;
    public StatusAdapter(Context context,List<StatusModel> statusModels){
        this.context=context;
        this.statusModels=statusModels;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.staus_view_item, null);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StatusModel statusModel=statusModels.get(position);
        // Types 0 to 4 map to five colour resources. Any other optionType sets no colour, so a
        // recycled row keeps whatever background it last had.
        switch (statusModel.getOptionType()){
            case 0:
                holder.tvStatusColor.setBackgroundColor(ContextCompat.getColor(context,R.color.dnd_color));
                break;
            case 1:
                holder.tvStatusColor.setBackgroundColor(ContextCompat.getColor(context,R.color.available_color));
                break;
            case 2:
                holder.tvStatusColor.setBackgroundColor(ContextCompat.getColor(context,R.color.staus_option_one));
                break;
            case 3:
                holder.tvStatusColor.setBackgroundColor(ContextCompat.getColor(context,R.color.staus_option_two));
                break;
            case 4:
                holder.tvStatusColor.setBackgroundColor(ContextCompat.getColor(context,R.color.staus_option_three));
                break;
        }
        holder.tvStatusColor.setVisibility(View.VISIBLE);
        holder.tvStatusName.setText(statusModel.getStausText().trim());
        if(statusModel.getIsselected()){
            holder.checkMark.setVisibility(View.VISIBLE);
        }else {
            holder.checkMark.setVisibility(View.GONE);
        }

        // horizontalView is hidden only for optionType 4 and shown for every other type.
        if(statusModel.getOptionType()==4){
            holder.horizontalView.setVisibility(View.GONE);
        }else{
            holder.horizontalView.setVisibility(View.VISIBLE);
        }

        // The listener captures the bind-time position. It stays correct because check calls
        // notifyDataSetChanged, which rebinds every row after each change. Tapping the already
        // selected row does nothing, so a tap never clears the selection.
        holder.item.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!statusModel.getIsselected()) {
                    check(position);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return statusModels.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout item;
        ImageView checkMark;
        TextView tvStatusName,tvStatusColor;
        View horizontalView;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            item=itemView.findViewById(R.id.item);
            tvStatusColor=itemView.findViewById(R.id.tvStatusColor);
            horizontalView=itemView.findViewById(R.id.horizontalView);
            tvStatusName=itemView.findViewById(R.id.tvStatusName);
            checkMark=itemView.findViewById(R.id.checkMark);

        }
    }
    /**
     * Scans in list order and returns the first option whose selected flag is set; returns null
     * when the list is null, empty or has nothing selected.
     */
    public StatusModel getSelectedStatus(){
        if(statusModels!=null &&statusModels.size()>0){
            for(int i=0; i<statusModels.size(); i++){
                if(statusModels.get(i).getIsselected()){
                    return statusModels.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Flips the tapped row and clears all others. It is only called for an unselected row, so the
     * flip always sets it: with A selected and C tapped at index 2, C becomes selected and A and B
     * become unselected. A position of -1 or an empty list is ignored.
     */
    private void check(int position) {
        if(position!=-1 && statusModels!=null && statusModels.size()>0){
            statusModels.get(position).setIsselected(!statusModels.get(position).getIsselected());
            for(int k=0; k<statusModels.size(); k++){
                if(k!=position){
                    statusModels.get(k).setIsselected(false);
                }
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Plain lookup by position; a position outside the list throws IndexOutOfBoundsException.
     */
    private StatusModel getItem(int position) {
        return statusModels.get(position);
    }
}
