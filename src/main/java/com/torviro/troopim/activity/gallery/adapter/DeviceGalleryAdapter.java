/*
 * Fills a list or grid of items picked from the device, binding each row from a DeviceImageItem in
 * one of three ways chosen by the request type given at construction. Type 1 loads image
 * thumbnails with a GIF badge, type 2 loads video thumbnails, and type 5 shows a document row with
 * a shortened name, a size and an icon chosen from the MIME type. Rows are inflated once and
 * reused through a ViewHolder kept in the row's tag. For every type except 5, a check-mark image
 * shows each item's selected flag. The visible flag set through setCheckboxVisible decides whether
 * that check mark appears on rows inflated after the call.
 */
package com.torviro.troopim.activity.gallery.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.DeviceImageItem;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a raw ArrayAdapter. getView casts each element of data to DeviceImageItem, so every
 * element must be one.
 */
public class DeviceGalleryAdapter extends ArrayAdapter {
    private Context context;
    private int layoutResourceId;
    /**
     * The constructor replaces this with the caller's list, which is the same list handed to the
     * ArrayAdapter superclass, so both see the same items.
     */
    private List<DeviceImageItem> data = new ArrayList<DeviceImageItem>();
    /**
     * This is read only when a row is first inflated. When it is true the check mark is hidden,
     * and when it is false the check mark is shown.
     */
    boolean visible = false;
    /**
     * This value chooses which views are looked up and how each row is bound. Values 1, 2 and 5
     * each get their own binding, and any other value only sets the check mark.
     */
    int requestType;

    public DeviceGalleryAdapter(Context context, int layoutResourceId,  ArrayList data, int type) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
        this.requestType=type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ViewHolder holder = null;

        try {
            if (row == null) {
                // The cast requires the context passed to the constructor to be an Activity.
                LayoutInflater inflater = ((Activity) context).getLayoutInflater();
                row = inflater.inflate(layoutResourceId, parent, false);
                holder = new ViewHolder();
                // request type 5 lists documents, the others list media
                if(requestType!=5) {
                    holder.image = (ImageView) row.findViewById(R.id.image);
                    holder.itemSelect = (ImageView) row.findViewById(R.id.itemSelect);
                    holder.item = (RelativeLayout) row.findViewById(R.id.item);
                    holder.gif_view = (ImageView) row.findViewById(R.id.gif_view);
                    holder.application_name = (TextView)row.findViewById(R.id.application_name);

                    // The flag is applied only at inflation. A later setCheckboxVisible call does
                    // not change rows that were already created and are now being reused.
                    if(visible){
                        holder.itemSelect.setVisibility(View.GONE);
                    }else {
                        holder.itemSelect.setVisibility(View.VISIBLE);
                    }
                }else {
                    holder.docIcon=row.findViewById(R.id.docIcon);
                    holder.fileName=row.findViewById(R.id.fileName);
                    // This keeps the file name on one line. Long names are also shortened further
                    // down.
                    holder.fileName.setMaxLines(1);
                    holder.fileSize=row.findViewById(R.id.fileSize);
                }
                // Storing the holder in the tag lets a recycled row skip the findViewById lookups.
                row.setTag(holder);
            } else {

                holder = (ViewHolder) row.getTag();
            }
            DeviceImageItem item = (DeviceImageItem) data.get(position);
            if (requestType==2) {
                // The video thumbnail is decoded at 90 by 90 pixels. If Glide cannot load it, the
                // mp4 icon is shown instead.
                Glide.with(context)
                        .load(item.getImage())
                        .override(90, 90)
                        .error(ContextCompat.getDrawable(context,R.drawable.mp4))
                        .into(holder.image);


            }else if(requestType==1){
                // The GIF badge is set in both branches, so a recycled row does not keep the
                // previous item's badge.
                if(item.getIsGif()){
                    holder.gif_view.setVisibility(View.VISIBLE);
                }else {
                    holder.gif_view.setVisibility(View.GONE);
                }
                // This uses the same 90 by 90 load, caches on disk with DiskCacheStrategy.ALL, and
                // falls back to the generic image icon.
                Glide.with(context)
                        .load(item.getImage())
                        .override(90, 90)
                        .error(ContextCompat.getDrawable(context,R.drawable.ic_attachment_img))
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .into(holder.image);
            }else if(requestType==5){
                String title = "";
                // A null, empty or literal "null" title is shown as an empty string.
                if (item.getTitle() != null && !item.getTitle().isEmpty() && !item.getTitle().equals("null")) {
                    title=item.getTitle();
                    // Titles of 20 characters or fewer stay whole. For example,
                    // "/abcdefghijklmnopqrst" (21 chars) keeps its first 10, "/abcdefghi", drops
                    // the slash and becomes "abcdefghi....klmnopqrst".
                    if (title.length() > 20) {
                        String p1 = title.substring(0, 10);
                        if (p1.startsWith("/")) {
                            p1 = p1.replace("/", "");
                        }
                        String p2 = item.getTitle().substring(item.getTitle().length() - 10, item.getTitle().length());
                        title = p1 + "...." + p2;

                    }
                }
                holder.fileName.setText(title);
                holder.fileSize.setText(item.getFileSize());
                // A null MIME type is treated as empty and gets the generic file icon.
                String mimeType=item.getMimeType();
                if (mimeType == null) mimeType = "";
                // The checks run in order and the first substring match wins. Because contains is
                // used, "application/json" matches "application/js" and gets the JS icon. Both
                // "application/vnd.ms-excel" and "application/xls" get the XLS icon.
                if(mimeType.contains("application/zip")){
                    holder.docIcon.setImageResource(R.drawable.zip);
                }else if(mimeType.contains("application/vnd.ms-excel")){
                    holder.docIcon.setImageResource(R.drawable.ic_xls);
                }else if(mimeType.contains("application/msword")){
                    holder.docIcon.setImageResource(R.drawable.ic_doc);
                }else if(mimeType.contains("application/pdf")){
                    holder.docIcon.setImageResource(R.drawable.ic_pdf);
                }else if(mimeType.contains("application/xls")){
                    holder.docIcon.setImageResource(R.drawable.ic_xls);
                }else if(mimeType.contains("application/xml")){
                    holder.docIcon.setImageResource(R.drawable.ic_xml);
                }else if(mimeType.contains("application/js")){
                    holder.docIcon.setImageResource(R.drawable.ic_js);
                }else if(mimeType.contains("application/html")){
                    holder.docIcon.setImageResource(R.drawable.ic_html);
                }else if(mimeType.contains("application/txt")|| mimeType.contains("application/text")){
                    holder.docIcon.setImageResource(R.drawable.ic_txt);
                }else if(mimeType.contains("application/sql")){
                    holder.docIcon.setImageResource(R.drawable.ic_sql);
                }else{
                    holder.docIcon.setImageResource(R.drawable.ic_attachment_file_chat);
                }

            }

            // Document rows have no check mark, so selection is drawn only for the other types.
            if(requestType!=5){
                if (item.isSelected()) {
                    holder.itemSelect.setImageResource(R.drawable.ic_check_mark_active);
                } else {
                    holder.itemSelect.setImageResource(R.drawable.ic_check_mark_normal);
                }
            }
        }catch (Exception e){
            // Any failure while binding is printed, and the row is returned as far as it was
            // bound.
            e.printStackTrace();
        }
        return row;
    }

    /**
     * The holder has fields for both row shapes, but only the group matching requestType is
     * filled; the others stay null.
     */
    static class ViewHolder {
        ImageView image;
        ImageView itemSelect;
        RelativeLayout item;
        ImageView gif_view;
        TextView application_name;
        TextView fileName;
        TextView fileSize;
        ImageView docIcon;
    }

    /**
     * This sets the flag that is read when rows are inflated. It affects only rows created after
     * this call.
     */
    public void setCheckboxVisible(boolean b){
        this.visible=b;
    }

}
