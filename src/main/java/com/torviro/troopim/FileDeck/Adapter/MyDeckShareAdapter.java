/*
 * Lists deck files and folders for sharing, reports a tap on a row to the given Handler, and
 * filters the list by a search query. The constructor keeps the caller's list as the shown list
 * and copies it into otherModel, which search uses as the full set to refill from. Because of
 * this, search and updateTheItem change the caller's list in place. A tap on a row sends a message
 * with what 1 that carries the tapped FileModel as msg.obj.
 */
package com.torviro.troopim.FileDeck.Adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;

import java.util.ArrayList;
import java.util.List;

public class MyDeckShareAdapter  extends RecyclerView.Adapter<MyDeckShareAdapter.ViewHolder>{

    Context context;
    List<FileModel> fileModelList = new ArrayList<>();
    Handler handler;
    ArrayList<FileModel> fileModelListOriginal = new ArrayList<>();
    boolean select = false;
    boolean selected = false;
    List<FileModel> otherModel = new ArrayList<>();
    String mSearchText ;


    public MyDeckShareAdapter(Context context, List<FileModel> listOfAllFiles,Handler handler) {
        this.context = context;
        this.fileModelList = listOfAllFiles;
        this.fileModelListOriginal.addAll(fileModelList);
        this.otherModel.addAll(fileModelList);
        this.handler = handler;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view  = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_view_of_share_mydeck, parent,false);
        ViewHolder viewholder = new ViewHolder(view);
        return viewholder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        holder.top_views.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position captured when the row was bound picks the model that is sent.
                handler.obtainMessage(1,fileModelList.get(position)).sendToTarget();
            }
        });

        if (fileModelList.get(position).getIsFolder()) {
            holder.tvFolderName.setText(fileModelList.get(position).getFolderName());
            holder.ivFolder.setImageResource(R.drawable.ic_mydeckfolder);
        } else {
            holder.tvFolderName.setText(fileModelList.get(position).getFileName());
            // Holders are recycled, so a file row must put back the icon the layout started with,
            // because the same holder may have shown the folder icon before.
            holder.ivFolder.setImageDrawable(holder.defaultIcon);
        }
    }

    @Override
    public int getItemCount() {
        return fileModelList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivFolder;
        Drawable defaultIcon;
        TextView tvFolderName,tvFolderCreated,tvFolderCount,tvFileCount;
        RelativeLayout  rlFolderFileCount;
        View middleView;
        LinearLayout top_views;

        public ViewHolder(View itemView) {
            super(itemView);
            top_views = (LinearLayout)itemView.findViewById(R.id.top_views);
            ivFolder  = (ImageView)itemView.findViewById(R.id.ivFolder);
            // This is read before any bind changes the image, so it keeps the icon the layout was
            // inflated with.
            defaultIcon = ivFolder.getDrawable();
            tvFolderName = (TextView)itemView.findViewById(R.id.tvFolderName);
            tvFolderCreated = (TextView)itemView.findViewById(R.id.tvFolderCreated);
            tvFolderCount = (TextView)itemView.findViewById(R.id.tvFolderCount);
            tvFileCount   = (TextView)itemView.findViewById(R.id.tvFileCount);
            middleView    = (View)itemView.findViewById(R.id.middleView);
            rlFolderFileCount = (RelativeLayout)itemView.findViewById(R.id.rlFolderFileCount);

        }
    }

    /**
     * Finds the first row that matches the item, comparing folder names for folders and file names
     * for files. It clears that row's selected flag and redraws only that row. Later rows with the
     * same name stay untouched, and an empty list does nothing.
     */
    public void updateTheItem(FileModel item) {
        if (null != fileModelList && fileModelList.size() > 0){
            for (int i =0; i<fileModelList.size(); i++){
                if (fileModelList.get(i).getIsFolder()){
                    if (fileModelList.get(i).getFolderName().equals(item.getFolderName())){
                    //Update the model here
                        fileModelList.get(i).setSelected(false);
                        notifyItemChanged(i);
                        break;
                    }
                } else {
                    if (fileModelList.get(i).getFileName().equals((item.getFileName()))){
                    //Update the model here
                        fileModelList.get(i).setSelected(false);
                        notifyItemChanged(i);
                        break;
                     }
                }
            }
        }
    }

    /**
     * Rebuilds the shown list from otherModel by a case-insensitive substring match on the file
     * name, and entries with no file name never match a non-empty query. For example, with
     * Report.pdf and photo.png, searching "PDF" leaves only Report.pdf. Searching "xyz" finds
     * nothing, shows the no-results toast and refills the list with both entries. An empty query
     * shows everything without a toast.
     */
    public void search(String text) {
        try {
            if (fileModelList != null && fileModelList.size() > 0) {
                fileModelList.clear();
                notifyDataSetChanged();
            }
            mSearchText = text;
            if (text.length() > 0) {
                for (FileModel items : otherModel) {
                    if (items.getFileName() != null && items.getFileName().toLowerCase().contains(text.toLowerCase())) {
                        fileModelList.add(items);
                    }
                }
            } else {
                fileModelList.addAll(otherModel);
            }

            if (fileModelList.size() == 0) {
                if (text.length() > 0) {
                    ToastUtil.getInstance().showToast(context, context.getString(R.string.No_results_Found));
                }
                fileModelList.addAll(otherModel);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
