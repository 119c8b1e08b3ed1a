/*
 * Shows a list of file comments in a RecyclerView, each row holding a relative time and the
 * comment text. The adapter keeps its own copy of the given comments, and addItem appends to that
 * copy.
 */
package com.torviro.troopim.FileDeck.Adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.FileDeck.Model.CommentModel;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.R;

import java.util.ArrayList;
import java.util.List;

public class FileCommentAdapter extends RecyclerView.Adapter<FileCommentAdapter.MyViewHolder> {
    List<CommentModel> commentModelList = new ArrayList<>();
    Context context;

    public FileCommentAdapter(Context context, List<CommentModel> commentModelList) {
        this.context = context;
        this.commentModelList.addAll(commentModelList);
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.filecomment_item, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {

        // A null entry is skipped and binds nothing.
        CommentModel data = commentModelList.get(position);
        if (data != null) {
            // When createdAt is null, the time view is cleared.
            if (data.getCreatedAt() != null)
                holder.tvCommentTime.setText(TimeHelper.getInstance().getCommentTimeDiff(data.getCreatedAt()));
            else
                holder.tvCommentTime.setText("");

            // The comment body is passed through replaceSpecialChar and shown in the view whose id
            // is tvCommenterName.
            holder.tvCommenterName.setText(Helper.getInstance().replaceSpecialChar(data.getCommentdata()));

        }

    }

    @Override
    public int getItemCount() {
        return commentModelList.size();
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {

        TextView tvCommentText, tvCommenterName, tvCommentTime;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            tvCommenterName = itemView.findViewById(R.id.tvCommenterName);
            tvCommentTime = itemView.findViewById(R.id.tvCommentTime);
        }


    }


    /**
     * Ignores null and does not notify, so the caller must call a notify method for the new row to
     * appear.
     */
    public void addItem(CommentModel commentModel){

        if (commentModel!=null)
            commentModelList.add(commentModel);
    }

}
