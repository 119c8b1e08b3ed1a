/*
 * Shows a row of thumbnails for the ShareMedia items being previewed and highlights the selected
 * one. Each item is drawn from its bitmap, or with a placeholder image loaded through Glide when
 * the bitmap is null. Tapping a thumbnail calls AttachmentPreviewActivity.updateTheViewPager with
 * that position. setCurrntPosition records which index gets the highlight background.
 */
package com.torviro.troopim.activity.gallery.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.AttachmentPreviewActivity;
import com.torviro.troopim.model.ShareMedia;

import java.util.List;

public class ImageViewAdapter extends RecyclerView.Adapter<ImageViewAdapter.ViewHolder> {
    List<ShareMedia> uriArrayList;
    /**
     * This is the index that gets the highlight. It starts at the first item, and
     * setCurrntPosition never stores -1.
     */
    int selectedPosition = 0;
    Context context;

    public ImageViewAdapter(List<ShareMedia> uriArrayList) {
        this.uriArrayList = uriArrayList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        // The context of the first parent is kept and used for every later bind and click.
        if (context == null) {
            context = viewGroup.getContext();
        }
        View v = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.image_item, viewGroup, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        uriArrayList.get(position).getFilePath();
        Bitmap bitmap=uriArrayList.get(position).getBitmap();
        if (bitmap !=null) {
            holder.imageView.setImageBitmap(bitmap);
        } else {
            Glide.with(context)
                    .load(R.drawable.ic_attachment_imgs)
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_attachment_imgs))
                    .diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(holder.imageView);
        }

        // The click casts the stored context, so the hosting context must be an
        // AttachmentPreviewActivity. The position passed is the one bound here.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AttachmentPreviewActivity) context).updateTheViewPager(position);
            }
        });

        // The background is cleared on every other cell, so a recycled holder loses an old
        // highlight. A new selectedPosition shows only after the cells are bound again, for
        // example after notifyDataSetChanged.
        if (selectedPosition != -1 && selectedPosition == position) {
            holder.item.setBackground(ContextCompat.getDrawable(context, R.drawable.rectangle));
        } else {
            holder.item.setBackground(null);
        }
    }

    @Override
    public int getItemCount() {
        return uriArrayList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        ImageView imageView;
        RelativeLayout item;

        public ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView);
            item = (RelativeLayout) view.findViewById(R.id.item);
        }
    }

    /**
     * This only stores the index. A value of -1 is ignored and the previous selection is kept.
     */
    public void setCurrntPosition(int position) {
        if (position != -1)
            this.selectedPosition = position;
    }
}
