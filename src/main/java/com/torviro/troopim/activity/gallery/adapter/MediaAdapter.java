/*
 * Lists GalleryModel items in one of three tab styles fixed at construction: media thumbnails in
 * square cells, documents with a shortened name, a size and a type icon, or links shown as text.
 * The adapter type decides which layout onCreateViewHolder inflates and which views the ViewHolder
 * looks up, so holder fields for the other styles stay null. Clicks on images and videos build a
 * JSONObject with sender, receiver, path and entity, and post it to the activity's Handler as
 * message 1 or 2. Other items open through Navigation.openFiles while file sharing is enabled.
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

import java.util.List;

import org.json.JSONObject;

public class MediaAdapter extends RecyclerView.Adapter<MediaAdapter.ViewHolder> {
    /**
     * The list is kept by reference, not copied, so it follows the caller's list. Changes still
     * need a notify call before they are redrawn.
     */
    List<GalleryModel> galleryModels;
    Context context;
    int adapterType;

    /**
     * These are the tab styles passed in as tabType. Any other value matches no case in either
     * switch.
     */
    public static final int GALLERY_TYPE_MEDIA = 0;
    public static final int GALLERY_TYPE_DOCS = 1;
    public static final int GALLERY_TYPE_LINKS = 2;


    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail, mediaPlay, docIcon;
        TextView fileName, fileSize, link;

        public ViewHolder(View itemView) {
            super(itemView);
            switch (adapterType) {
                case GALLERY_TYPE_MEDIA:
                    // Media cells are made square, using the size that Helper.getMediaCellSize
                    // returns for this context.
                    int gridSize = Helper.getMediaCellSize(itemView.getContext());
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(gridSize, gridSize));
                    thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                    mediaPlay = (ImageView) itemView.findViewById(R.id.mediaPlay);
                    break;
                case GALLERY_TYPE_DOCS:

                    fileSize = (TextView) itemView.findViewById(R.id.fileSize);
                    fileName = (TextView) itemView.findViewById(R.id.fileName);
                    docIcon = (ImageView) itemView.findViewById(R.id.docIcon);
                    // The big default document icon shows until onBindViewHolder sets the icon for
                    // the item's type.
                    docIcon.setImageResource(R.drawable.ic_doc_icon_big);
                    break;
                case GALLERY_TYPE_LINKS:
                    link = (TextView) itemView.findViewById(R.id.link);
                    break;
            }
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // The click is acted on only when the clicked view's id is R.id.item.
            if (v.getId() == R.id.item) {
                GalleryModel item = getItem(getAdapterPosition());
                if (item.getType() == 1) {  //For Image
                    try {
                        // The activity receives these four fields as a JSONObject in the message's
                        // obj. If a put fails, the error is printed and nothing is sent.
                        JSONObject fileObj = new JSONObject();
                        fileObj.put("sender_id", item.getSenderid());
                        fileObj.put("receiver_id", item.getReceiverid());
                        fileObj.put("file_path", item.getPath());
                        fileObj.put("entity", item.getEntity());
                        activityHandler.obtainMessage(1, fileObj).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (item.getType() == 2) { //For Video Play
                    try {
                        JSONObject fileObj = new JSONObject();
                        fileObj.put("sender_id", item.getSenderid());
                        fileObj.put("receiver_id", item.getReceiverid());
                        fileObj.put("file_path", item.getPath());
                        fileObj.put("entity", item.getEntity());
                        activityHandler.obtainMessage(2, fileObj).sendToTarget();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if ((item.getType() != 3 || item.getType() != 2 || item.getType() != 1)
                        && AppSocket.FILE_SHARING_IS_ENABLED) {
                    Navigation.getInstance().openFiles(context, item.getPath(), item.getId());
                }

            }
        }
    }

    /**
     * This is supplied by the hosting activity and is used only by clicks.
     */
    Handler activityHandler;

    public MediaAdapter(int tabType, List<GalleryModel> galleryModels, Handler handler) {
        this.adapterType = tabType;
        this.galleryModels = galleryModels;
        this.activityHandler = handler;

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The context is refreshed from each parent. It is used for the Glide error and
        // placeholder drawables and by Navigation.
        context = parent.getContext();
        int resourceId = 0;
        switch (adapterType) {
            case GALLERY_TYPE_MEDIA:
                resourceId = R.layout.item_gallery_media;
                break;
            case GALLERY_TYPE_DOCS:
                resourceId = R.layout.item_gallery_docs;
                break;
            case GALLERY_TYPE_LINKS:
                resourceId = R.layout.item_gallery_links;
                break;
        }
        View convertView = LayoutInflater.from(parent.getContext()).inflate(resourceId, null);
        ViewHolder viewHolder = new ViewHolder(convertView);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {
        GalleryModel item = getItem(position);
        try {
            switch (adapterType) {
                case GALLERY_TYPE_MEDIA:
                    // Thumbnail loads use the thumbnail view's own context. Images are cached on
                    // disk with DiskCacheStrategy.ALL and hide the play overlay.
                    if (item.getType() == 1) {
                        Glide.with(holder.thumbnail.getContext())
                                .load(item.getPath())
                                .error(ContextCompat.getDrawable(context, R.drawable.ic_chat_camera))
                                .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_chat_camera))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.thumbnail);
                        holder.mediaPlay.setVisibility(View.GONE);
                    } else if (item.getType() == 2) {
                        holder.mediaPlay.setVisibility(View.VISIBLE);
                        Glide.with(holder.thumbnail.getContext())
                                .load(item.getPath())
                                .error(ContextCompat.getDrawable(context, R.drawable.mp4))
                                .placeholder(ContextCompat.getDrawable(context, R.drawable.mp4))
                                .into(holder.thumbnail);

                    } else if (item.getType() == 3) {
                        // Type 3 also shows the play overlay, and falls back to the mp3 icon if no
                        // thumbnail can be loaded.
                        holder.mediaPlay.setVisibility(View.VISIBLE);
                        Glide.with(holder.thumbnail.getContext())
                                .load(item.getPath())
                                .error(ContextCompat.getDrawable(context, R.drawable.ic_mp3))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.thumbnail);
                    } else {
                        // Other types only hide the overlay; nothing is loaded into the thumbnail.
                        holder.mediaPlay.setVisibility(View.GONE);
                    }
                    break;
                case GALLERY_TYPE_DOCS:
                    String fileName = "";
                    // A missing, empty or literal "null" name shows as empty. Longer than 20 chars
                    // is shortened, for example "quarterly_summary.pdf" (21) becomes
                    // "quarterly_....ummary.pdf".
                    if (item.getFileName() != null && !item.getFileName().isEmpty() && !item.getFileName().equals("null")) {
                        fileName = item.getFileName();
                        if (fileName.length() > 20) {
                            String p1 = fileName.substring(0, 10);
                            if (p1.startsWith("/")) {
                                p1 = p1.replace("/", "");
                            }
                            String p2 = item.getFileName().substring(item.getFileName().length() - 10, item.getFileName().length());
                            fileName = p1 + "...." + p2;

                        }
                    }
                    holder.fileName.setText(fileName);
                    holder.fileSize.setText(item.getFileSize());
                    // The icon comes from Helper.getAttachmentIcon by item type. It replaces the
                    // default icon set when the holder was created.
                    int d=Helper.getInstance().getAttachmentIcon(item.getType());
                    holder.docIcon.setImageResource(d);
                    break;
                case GALLERY_TYPE_LINKS:
                    // This shows the URL text that Helper.getTheUrlFormString produces from the
                    // stored path.
                    holder.link.setText(Helper.getInstance().getTheUrlFormString(item.getPath()));
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public int getItemCount() {
        return galleryModels.size();
    }

    /**
     * This is public so callers can read the model behind a position. A position outside the list
     * throws IndexOutOfBoundsException.
     */
    public GalleryModel getItem(int position) {
        return galleryModels.get(position);
    }
}
