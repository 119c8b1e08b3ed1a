/*
 * Binds gallery items from one conversation into one of three row styles chosen once by
 * adapterType: square media thumbnails, document rows or link rows. Media thumbnails and their
 * placeholders load through Glide, document names are cut to a head and a tail, and link text is
 * pulled from the item's path. A tap on a type 1 or type 2 item goes to the host's Handler as a
 * message whose what is the item type and whose obj is a JSON description of the file. Other types
 * open through Navigation when AppSocket.FILE_SHARING_IS_ENABLED is set. The same adapterType
 * chooses the layout, the view lookups in ViewHolder and the binding branch, so those three stay
 * in step.
 */
package com.torviro.troopim.activity.profile.adapter;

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

public class ImageVideoAdapter extends RecyclerView.Adapter<ImageVideoAdapter.ViewHolder> {

    Context context;
    /**
     * One of GALLERY_TYPE_MEDIA, GALLERY_TYPE_DOCS or GALLERY_TYPE_LINKS; fixed for the adapter's
     * lifetime, so every holder uses a single layout.
     */
    int adapterType;
    List<GalleryModel> galleryModels;
    /**
     * Host handler that receives a message for each tapped type 1 or type 2 item.
     */
    Handler activityHandler;

    public static final int GALLERY_TYPE_MEDIA = 0;
    public static final int GALLERY_TYPE_DOCS = 1;
    public static final int GALLERY_TYPE_LINKS = 2;
    List<GalleryModel> galleryModelsList;

    public ImageVideoAdapter(Context context, int adapterType, List<GalleryModel> galleryModels,Handler handler) {
        this.adapterType = adapterType;
        this.context = context;
        this.galleryModels = galleryModels;
        this.galleryModelsList = galleryModels;
        this.activityHandler=handler;
    }

    @Override
    public ImageVideoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        context = parent.getContext();
        // Stays 0 if adapterType is none of the three constants, so callers must pass one of them.
        int layout = 0;
        switch (adapterType) {
            case GALLERY_TYPE_MEDIA:
                layout = R.layout.item_gallery_media_new;
                break;
            case GALLERY_TYPE_DOCS:
                layout = R.layout.item_gallery_docs;
                break;
            case GALLERY_TYPE_LINKS:
                layout = R.layout.item_gallery_links;
                break;
        }
        // Inflated without a parent, so the root's XML layout params are dropped; the media holder
        // sets its own size in the constructor.
        View view = LayoutInflater.from(parent.getContext()).inflate(layout, null);
        ImageVideoAdapter.ViewHolder videofile = new ImageVideoAdapter.ViewHolder(view);

        return videofile;
    }

    /**
     * Converts density-independent pixels with the current context's density, rounding to the
     * nearest pixel: 8 dp at density 2.75 gives 22 px.
     */
    public int dpToPx(int dp) {
        float density = context.getResources().getDisplayMetrics().density;
        return Math.round((float) dp * density);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        GalleryModel galleryItem = getItem(position);
        try {
            switch (adapterType) {
                case GALLERY_TYPE_MEDIA:
                    // Binding runs after construction, so this overrides the size the ViewHolder
                    // set: each tile becomes a square a fifth of AppSocket.deviceWidth wide, e.g.
                    // 1080 px gives 216 px, matching the five columns of the media grid.
                    ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
                    params.height = AppSocket.deviceWidth / 5;
                    params.width = AppSocket.deviceWidth / 5;
                    holder.itemView.setLayoutParams(params);
                    holder.itemView.setBackgroundColor(ContextCompat.getColor(context,R.color.bgShadowColor));
                    // Type 1 loads the path as an image with the camera icon while loading or on
                    // error, caches everything on disk and hides the play overlay.
                    if (galleryItem.getType() == 1) {
                        Glide.with(context)
                                .load(galleryItem.getPath())
                                .error(ContextCompat.getDrawable(context, R.drawable.ic_chat_camera))
                                .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_chat_camera))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.thumbnail);
                        holder.mediaPlay.setVisibility(View.GONE);

                    } else if (galleryItem.getType() == 2) {
                        // Type 2 shows the play overlay and uses the mp4 icon as placeholder and
                        // error image; no disk cache strategy is set, so Glide's default applies.
                        holder.mediaPlay.setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(galleryItem.getPath())
                                .error(ContextCompat.getDrawable(context, R.drawable.mp4))
                                .placeholder(ContextCompat.getDrawable(context, R.drawable.mp4))
                                .into(holder.thumbnail);
                    } else if (galleryItem.getType() == 3) {
                        // Type 3 also shows the overlay but sets only an error image, so no
                        // placeholder appears while loading.
                        holder.mediaPlay.setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(galleryItem.getPath())
                                .error(ContextCompat.getDrawable(context, R.drawable.ic_mp3))
                                .diskCacheStrategy(DiskCacheStrategy.ALL)
                                .into(holder.thumbnail);
                    } else {
                        // Other types hide the overlay and leave the thumbnail unchanged.
                        holder.mediaPlay.setVisibility(View.GONE);
                    }
                    break;
                case GALLERY_TYPE_DOCS:
                    // Starts empty so that a missing name, or the literal "null", clears the text
                    // a recycled row held.
                    String fileContent = "";
                    if (galleryItem.getFileName() != null && !galleryItem.getFileName().isEmpty() && !galleryItem.getFileName().equals("null")) {
                        fileContent = galleryItem.getFileName();
                        // long names keep the first and last 10 characters
                        if (fileContent.length() > 20) {
                            // Example: "quarterly_summary.pdf" (21 chars) becomes
                            // "quarterly_....ummary.pdf". Names of up to 20 characters are
                            // shown whole, so the head and tail never overlap.
                            String filname = fileContent.substring(0, 10);
                            // Only a leading slash triggers the strip, and replace then removes
                            // every slash in the 10-character head, e.g. "/docs/repo" becomes
                            // "docsrepo".
                            if (filname.startsWith("/")) {
                                filname = filname.replace("/", "");
                            }
                            // The tail is cut from the original name, not from the stripped head,
                            // so it is the last 10 characters of the name.
                            fileContent = filname
                                    + "...."
                                    + galleryItem.getFileName().substring(galleryItem.getFileName().length() - 10, galleryItem.getFileName().length());
                        }
                    }
                    holder.fileName.setText(fileContent);
                    holder.fileSize.setText(galleryItem.getFileSize());
                    // The icon comes from Helper by item type and replaces the generic document
                    // icon set when the holder was created.
                    int iconresourse = Helper.getInstance().getAttachmentIcon(galleryItem.getType());
                    holder.docIcon.setImageResource(iconresourse);
                    break;
                case GALLERY_TYPE_LINKS:
                    // Extracts the link text from the stored path; the row is hidden when nothing
                    // usable comes back, including the literal "null".
                    String link = Helper.getInstance().pullLinks(galleryItem.getPath());
                    if (link != null && !link.trim().isEmpty() && !link.equals("null")) {
                        holder.link.setText(link);
                        holder.link.setVisibility(View.VISIBLE);
                    }else {
                        holder.link.setVisibility(View.GONE);
                    }
                    break;
            }

        } catch (Exception err) {
            // A binding failure is only printed, and the row keeps whatever it showed before.
            err.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return galleryModels.size();
    }

    /**
     * Returns the item at a position in the current list; a position outside the list throws
     * IndexOutOfBoundsException.
     */
    public GalleryModel getItem(int position) {
        return this.galleryModels.get(position);
    }

    /**
     * Finds only the views that the current adapterType's layout has; the fields for the other
     * types stay null, so binding must take the same adapterType branch.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        ImageView thumbnail, mediaPlay;
        TextView more, fileSize, fileName, link;
        ImageView docIcon;

        public ViewHolder(View itemView) {
            super(itemView);
            switch (adapterType) {
                case GALLERY_TYPE_MEDIA:
                    // Gives the tile a square size from Helper first; onBindViewHolder later
                    // overwrites both sides with a fifth of the device width.
                    int cellSize = Helper.getMediaCellSize(itemView.getContext());
                    itemView.setLayoutParams(new ViewGroup.LayoutParams(cellSize, cellSize));
                    thumbnail = (ImageView) itemView.findViewById(R.id.thumbnail);
                    mediaPlay = (ImageView) itemView.findViewById(R.id.mediaPlay);
                    more = (TextView) itemView.findViewById(R.id.more);
                    break;
                case GALLERY_TYPE_DOCS:
                    fileSize = (TextView) itemView.findViewById(R.id.fileSize);
                    fileName = (TextView) itemView.findViewById(R.id.fileName);
                    docIcon = (ImageView) itemView.findViewById(R.id.docIcon);
                    // Generic document icon shown until binding sets the icon for the item's type.
                    docIcon.setImageResource(R.drawable.ic_doc_icon_big);
                    break;
                case GALLERY_TYPE_LINKS:
                    link = (TextView) itemView.findViewById(R.id.link);
                    break;
            }
            // The whole row is the click target; onClick then acts only when that row view's id is
            // R.id.item.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.item) {
                // Position is read at tap time rather than captured at bind, so it stays right
                // after inserts or removals; NO_POSITION means the row is being removed or the
                // data is changing, and the tap is ignored.
                int position = getAdapterPosition();
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                GalleryModel galleryItem = getItem(position);
                if (galleryItem.getType() == 1) {

                    try {
                        // Sends what 1 with a JSON object holding sender, receiver, file path and
                        // entity; the host decides how to open it.
                        JSONObject object=new JSONObject();
                        object.put("sender_id",galleryItem.getSenderid());
                        object.put("receiver_id",galleryItem.getReceiverid());
                        object.put("file_path",galleryItem.getPath());
                        object.put("entity",galleryItem.getEntity());
                        activityHandler.obtainMessage(1,object).sendToTarget();

                    }catch (Exception err) {
                        err.printStackTrace();
                    }
                } else if (galleryItem.getType() == 2) {

                    try {
                        JSONObject object=new JSONObject();
                        object.put("sender_id",galleryItem.getSenderid());
                        object.put("receiver_id",galleryItem.getReceiverid());
                        object.put("file_path",galleryItem.getPath());
                        object.put("entity",galleryItem.getEntity());
                        // Same payload as type 1 but sent with what 2, so the host can tell the
                        // two types apart.
                        activityHandler.obtainMessage(2,object).sendToTarget();

                    }catch (Exception err) {
                        err.printStackTrace();
                    }
                } else if ((galleryItem.getType() != 3 ||
                        galleryItem.getType() != 2
                        || galleryItem.getType() != 1) && AppSocket.FILE_SHARING_IS_ENABLED) {
                    // Reached for types other than 1 and 2 when file sharing is enabled; opens the
                    // file by path and id through Navigation.
                    Navigation.getInstance().openFiles(context,galleryItem.getPath(),galleryItem.getId());
                }
            }
        }
    }
}
