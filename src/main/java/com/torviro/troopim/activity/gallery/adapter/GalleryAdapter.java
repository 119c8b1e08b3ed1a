/*
 * Shows a short preview of GalleryModel items: at most ten of them, plus an eleventh "more" cell
 * when there are more than ten. Each item is drawn as an image, as a video thumbnail with a play
 * icon, as a link icon, or as an attachment icon chosen by its type. Images and videos go to the
 * activity's Handler as messages 1 and 2 carrying the path. The "more" cell sends empty message 0.
 * Valid links open through Navigation.openWebLink, and other items open through
 * Navigation.openFiles when file sharing is enabled.
 */
package com.torviro.troopim.activity.gallery.adapter;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.ViewHolder> {
    List<GalleryModel> galleryModels;
    /**
     * This is set both in onCreateViewHolder and in each ViewHolder constructor, from the view
     * being inflated. Binding and click code use it for Glide and Navigation.
     */
    Context context;


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView image,mediaPlay,other;
        TextView more;

        public ViewHolder(View itemView) {
            super(itemView);
            context = itemView.getContext();
            image = (ImageView) itemView.findViewById(R.id.image);
            mediaPlay = (ImageView) itemView.findViewById(R.id.mediaPlay);
            other = (ImageView) itemView.findViewById(R.id.other);
            more = (TextView)itemView.findViewById(R.id.more);
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The click is acted on only when the clicked view's id is R.id.item, so the root of
            // item_gallery must carry that id.
            if(v.getId()==R.id.item) {
                // Position 10 is the "more" cell. Clicking it sends empty message 0 to the
                // activity instead of opening the item at that index.
                if(getAdapterPosition()==10){
                    activityHandler.sendEmptyMessage(0);
                }else {
                    GalleryModel item = getItem(getAdapterPosition());
                    if (item.getType() == 1) {  //For Image
                        activityHandler.obtainMessage(1, item.getPath()).sendToTarget();
                    } else if (item.getType() == 2) { //For Video Play
                        activityHandler.obtainMessage(2, item.getPath()).sendToTarget();
                    } else if ((item.getType() == 0 || item.getType() == 17) && Helper.getInstance().isValidUrl(item.getLink())) { //For Weblinks

                        Navigation.getInstance().openWebLink(context, item.getLink());
                    }
                    else if(AppSocket.FILE_SHARING_IS_ENABLED) {
                        Navigation.getInstance().openFiles(context, item.getPath(), item.getId());
                    }
                }
            }
        }
    }

    /**
     * This is supplied by the hosting activity. Messages 0, 1 and 2 carry the meanings used in
     * onClick.
     */
    Handler activityHandler;
    public GalleryAdapter(List<GalleryModel> galleryModels,Handler handler){
        // The given items are copied into a new list, so later changes to the caller's list are
        // not seen here.
        this.galleryModels = new ArrayList<>();
        this.galleryModels.addAll(galleryModels);
        this.activityHandler = handler;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        View convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_gallery, null);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        GalleryModel item = getItem(position);
        try {
            // All three views are hidden first, so a recycled holder shows only what this item's
            // type turns back on.
            holder.image.setVisibility(View.GONE);
            holder.mediaPlay.setVisibility(View.GONE);
            holder.other.setVisibility(View.GONE);
            if (item.getType()==1) {
                Glide.with(context)
                        .load(item.getPath())
                        .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_chat_camera))
                        .error(ContextCompat.getDrawable(context, R.drawable.ic_chat_camera))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.image);
                holder.image.setVisibility(View.VISIBLE);
            } else if (item.getType() == 2) {
                Glide.with(context)
                        .load(item.getPath())
                        .error(ContextCompat.getDrawable(context, R.drawable.mp4))
                        .placeholder(ContextCompat.getDrawable(context, R.drawable.mp4))
                        .into(holder.image);
                holder.image.setVisibility(View.VISIBLE);
                holder.mediaPlay.setVisibility(View.VISIBLE);
            } else if (item.getType()==0 && Helper.getInstance().isValidUrl(item.getLink())) {
                holder.other.setVisibility(View.VISIBLE);
                holder.other.setImageResource(R.drawable.ic_link);

            } else {
                int d=Helper.getInstance().getAttachmentIcon(item.getType());
                holder.other.setVisibility(View.VISIBLE);
                holder.other.setImageResource(d);

            }

           // The eleventh cell shows the "more" label and hides the play icon, even when that item
           // is a video.
           if(position==10){
               holder.mediaPlay.setVisibility(View.GONE);
               holder.more.setVisibility(View.VISIBLE);
           }else {
               holder.more.setVisibility(View.GONE);
           }
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        // This caps the count at 11: ten previews plus the "more" cell. For example, 15 items give
        // 11 cells, 7 items give 7 cells, and no items give 0 cells.
        if(galleryModels.size()>10){
            return 11;
        }else if(galleryModels.size()==0|| galleryModels.size()>10){
            return 0;
        }else {
            return galleryModels.size();
        }
    }

    GalleryModel getItem(int position) {
        return galleryModels.get(position);
    }
}
