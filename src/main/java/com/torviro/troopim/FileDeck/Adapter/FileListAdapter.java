/*
 * Feeds a RecyclerView with GalleryModel file entries, drawing each one as a swipeable list row or
 * as a grid tile, depending on a view type fixed at construction. Two lists are kept: a full
 * original list and a displayed list that search() rebuilds from it. Taps, swipe actions and long
 * presses do not act on the files themselves; they post numbered messages carrying the
 * GalleryModel to the supplied Handler. Selection is stored on each GalleryModel. Toggling it
 * recounts the selected items, reports the count to FileDectAllUsersFilesActivity when that is the
 * context, and posts message 7 once nothing is selected.
 */
package com.torviro.troopim.FileDeck.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.bumptech.glide.Glide;
import com.daimajia.swipe.SwipeLayout;
import com.daimajia.swipe.adapters.RecyclerSwipeAdapter;
import com.torviro.troopim.FileDeck.FileDectAllUsersFilesActivity;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.GalleryModel;
import com.torviro.troopim.socket.AppSocket;

import java.util.ArrayList;
import java.util.List;

/**
 * Swipe-aware adapter: in list mode each row is a SwipeLayout whose hidden actions are info,
 * delete, download and share, while grid mode has no swipe layer at all.
 */
public class FileListAdapter extends RecyclerSwipeAdapter<FileListAdapter.MyViewHolder> {


    /**
     * Items currently shown; getItemCount, binding and selection all read this list, and search()
     * clears and refills it.
     */
    List<GalleryModel> galleryModelList = new ArrayList<>();
    /**
     * Unfiltered copy that search() rebuilds the displayed list from; only the constructor,
     * setTheList and resetFileOrginalList change it.
     */
    List<GalleryModel> galleryModelOriginalList = new ArrayList<>();
    /**
     * Fixed at construction and read by both onCreateViewHolder and the MyViewHolder constructor,
     * so every holder matches the one layout chosen.
     */
    boolean isGridView = false;
    /**
     * While true, a tap toggles an item's selection instead of opening it, and the more buttons
     * are ignored.
     */
    boolean selectionMode = false;
    String mSearchText;
    /**
     * May be null at construction; onCreateViewHolder then takes the parent's context.
     */
    Context context;
    Handler handler;

    /**
     * isViewType 1 selects the grid layout and any other value selects the list. Both internal
     * lists receive the same element references, so later adds or removes on mediaFilesList do not
     * reach the adapter.
     */
    public FileListAdapter(Context context, List<GalleryModel> mediaFilesList, Handler handler, int isViewType) {
        this.context = context;
        isGridView = isViewType == 1 ? true : false;
        galleryModelList.addAll(mediaFilesList);
        galleryModelOriginalList.addAll(mediaFilesList);
        this.handler = handler;
    }

    @NonNull
    @Override
    public FileListAdapter.MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Fills in a context the constructor did not get, because binding needs one for Glide,
        // resources and toasts.
        if (context == null) {
            context = parent.getContext();
        }

        // Picks the inflated layout from isGridView; the holder then looks up only the ids of that
        // layout.
        View view = isGridView ? LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filelist_grid_item, parent, false) : LayoutInflater.from(parent.getContext())
                .inflate(R.layout.filelist_swipe_item, parent, false);
        return new FileListAdapter.MyViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return galleryModelList.size();
    }

    @Override
    public int getSwipeLayoutResourceId(int position) {
        // The list layout reports sample_swipe as the swipe layout id for the swipe adapter, while
        // grid tiles report 0 because they have no swipe layer.
        return !isGridView ? R.id.sample_swipe : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull FileListAdapter.MyViewHolder holder, final int position) {
        // position is captured as a final value by the listeners below, so their setSelection
        // calls use the position from bind time.
        final GalleryModel galleryModel = galleryModelList.get(position);
        if (galleryModel != null) {

            if (!isGridView) {

                // A non-blank edited name takes priority over the name derived from the path.
                if (galleryModel.getEditedFileName() != null && !galleryModel.getEditedFileName().trim().isEmpty()) {
                    holder.tvFileName.setText(galleryModel.getEditedFileName());
                } else {

                    // The display name is the last path segment with every character other than
                    // letters, digits, space and dot replaced by an underscore, and then the
                    // extension removed. For example, "/files/my-photo(1).jpg" becomes
                    // "my_photo_1_.jpg" and is shown as "my_photo_1_".
                    String fileToBeSplited[] = galleryModel.getPath().split("/");
                    String theFileName = fileToBeSplited[fileToBeSplited.length - 1].replaceAll("[^A-Za-z0-9 .]", "_").replaceAll("\"", "");
                    String splitFileName[] = theFileName.split("/");
                    theFileName = splitFileName[splitFileName.length - 1];
                    // The extension is cut only at the last dot, so "a.b.pdf" shows as "a.b", and
                    // a name with no dot, such as "README", stays as it is.
                    if (!theFileName.trim().isEmpty() && theFileName.length() > 0 && theFileName.contains(".")) {
                        theFileName = theFileName.substring(0, theFileName.lastIndexOf("."));
                    }

                    holder.tvFileName.setText(theFileName);
                }


                // Shows the formatted creation time with a trailing space.
                holder.tvSentDateTime.setText(TimeHelper.getInstance().getFileDateTime(galleryModel.getCreatedAt()) + " ");

                // The icon marks the file as sent when its sender id equals the logged-in user id
                // held on AppSocket, and as received otherwise.
                if (galleryModel.getSenderid().equals(AppSocket.loginUserID)) {
                    holder.ivSentReceive.setImageResource(R.drawable.filedeck_ic_sent_file);
                } else {
                    holder.ivSentReceive.setImageResource(R.drawable.ic_filedeck_received_file);
                }

                holder.tvFileType.setText(galleryModel.getFileExtention());

                // Type 1 previews go through FileFormatHelper as images, type 2 gets the video
                // overlay and a thumbnail, type 3 gets a fixed audio icon, and any other type
                // takes its icon from Helper.getAttachmentIcon.
                if (galleryModel.getType() == 1) {
                    String file_path = galleryModel.getPath();
                    holder.ivVideoButton.setVisibility(View.GONE);

                    if (FileFormatHelper.getInstance().isGif(galleryModel.getPath())) {
                        FileFormatHelper.getInstance().loadNormalImage(context, 500, file_path, holder.ivAttachmentPreview, false, galleryModel.isDownloaded(), false, false, 0);
                    } else {
                        FileFormatHelper.getInstance().loadNormalImage(context, 500, file_path, holder.ivAttachmentPreview, false, galleryModel.isDownloaded(), false, false, 0);
                    }
                } else if (galleryModel.getType() == 2) {
                    holder.ivVideoButton.setVisibility(View.VISIBLE);
                    if (!galleryModel.isDownloaded()) {
                        String thumbnailUrl = null;
                        // For a video that is not yet downloaded, the thumbnail URL is the
                        // attachment path with its extension swapped for .jpg, so ".../clip.mp4"
                        // becomes ".../clip.jpg". A null, empty or "null" path leaves thumbnailUrl
                        // null.
                        if (galleryModel.getPath() != null && !galleryModel.getPath().isEmpty() && !galleryModel.getPath().equals("null")) {
                            String imageNameInAWS = Helper.getInstance().getAttachmentPath(context, galleryModel.getPath());
                            String newPath = imageNameInAWS.substring(0, imageNameInAWS.lastIndexOf("."));
                            thumbnailUrl = newPath + ".jpg";
                        }

                        // Decodes at a 50x50 override size and shows the white video icon if the
                        // load fails.
                        Glide.with(context).
                                load(thumbnailUrl).
                                override(50, 50).
                                error(ContextCompat.getDrawable(context, R.drawable.ic_attachment_video_white))
                                .into(holder.ivAttachmentPreview);
                    } else {
                        // For a downloaded video, a thumbnail built from the local Uri is set at
                        // once when available, and Glide then loads the path into the same view.
                        // Below Lollipop the placeholder is built as a VectorDrawableCompat,
                        // because vector resources cannot be inflated as plain drawables there.
                        Bitmap bitmap = FileFormatHelper.getInstance().getTheBitmapTHumbnail(context, Uri.parse(galleryModel.getPath()), true);
                        if (bitmap != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                holder.ivAttachmentPreview.setImageBitmap(bitmap);
                                Glide.with(context).
                                        load(galleryModel.getPath()).
                                        asBitmap().
                                        placeholder(R.drawable.ic_attachment_img_white)
                                        .into(holder.ivAttachmentPreview);

                            } else {
                                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);
                                holder.ivAttachmentPreview.setImageBitmap(bitmap);
                                Glide.with(context).
                                        load(galleryModel.getPath()).
                                        asBitmap().
                                        placeholder(vectorDrawableCompat)
                                        .into(holder.ivAttachmentPreview);

                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Glide.with(context).
                                        load(galleryModel.getPath()).
                                        asBitmap().
                                        placeholder(R.drawable.ic_attachment_img_white)
                                        .into(holder.ivAttachmentPreview);

                            } else {
                                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);
                                Glide.with(context).
                                        load(galleryModel.getPath()).
                                        asBitmap().
                                        placeholder(vectorDrawableCompat)
                                        .into(holder.ivAttachmentPreview);

                            }
                        }
                    }
                    // Center crop fills the square preview with the video frame; the image and
                    // icon branches leave the scale type unchanged.
                    holder.ivAttachmentPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else if (galleryModel.getType() == 3) {
                    holder.ivVideoButton.setVisibility(View.GONE);
                    holder.ivAttachmentPreview.setImageResource(R.drawable.ic_mp3);
                } else {
                    int drawable = Helper.getInstance().getAttachmentIcon(galleryModel.getType());
                    holder.ivVideoButton.setVisibility(View.GONE);
                    holder.ivAttachmentPreview.setImageResource(drawable);
                }

                // The tag and comment markers appear only when the text is non-blank, so
                // whitespace-only values hide them.
                if (galleryModel.getTags() != null && !galleryModel.getTags().trim().isEmpty()) {
                    holder.ivTag.setVisibility(View.VISIBLE);
                } else {
                    holder.ivTag.setVisibility(View.GONE);
                }


                if (galleryModel.getComments() != null && !galleryModel.getComments().trim().isEmpty()) {
                    holder.ivComment.setVisibility(View.VISIBLE);
                } else {
                    holder.ivComment.setVisibility(View.GONE);
                }


                // Shows the file's stored memory size, formatted by Helper.convertData.
                holder.tvFileSize.setText(Helper.getInstance().convertData(galleryModel.getMessageMemory()));


                // The swipe download action is offered only for files not yet on the device.
                if (galleryModel.isDownloaded()) {
                    holder.rlDownLoad.setVisibility(View.GONE);
                } else {
                    holder.rlDownLoad.setVisibility(View.VISIBLE);
                }

                // Swipe actions post info as message 2, delete as 3 and download as 4, each
                // carrying the bound GalleryModel.
                holder.rlInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.obtainMessage(2, galleryModel).sendToTarget();
                    }
                });
                holder.rlDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        handler.obtainMessage(3, galleryModel).sendToTarget();
                    }
                });
                holder.rlDownLoad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        handler.obtainMessage(4, galleryModel).sendToTarget();

                    }
                });
                holder.rlShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Sharing posts message 5 and closes the swipe only while
                        // AppSocket.FILE_SHARING_IS_ENABLED is set; otherwise it shows a toast
                        // through a main-looper post.
                        if (AppSocket.FILE_SHARING_IS_ENABLED) {
                            handler.obtainMessage(5, galleryModel).sendToTarget();
                            holder.sample_swipe.close();
                        } else {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    ToastUtil.getInstance().showToast(context, R.string.External_sharing_is_disable);
                                }
                            });
                        }


                    }
                });
                holder.ivListMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The more menu, message 1, is ignored while selection mode is on.
                        if (!selectionMode) {
                            handler.obtainMessage(1, galleryModel).sendToTarget();
                        }

                    }
                });
                //Click event
                holder.top_views.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A row tap toggles selection in selection mode and otherwise posts
                        // message 8 to open the item.
                        if (selectionMode) {
                            setSelection(position);
                        } else {
                            handler.obtainMessage(8, galleryModel).sendToTarget();
                        }

                    }
                });
                //long click event
                holder.top_views.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Long press does nothing while the plan is expired. Outside selection
                        // mode it selects the item and posts message 6; inside it only toggles.
                        // Returning true consumes the long click, so no click follows on release.
                        if (!AppSocket.isPlanExpired) {
                            if (handler != null && !selectionMode) {
                                if (galleryModel != null) {
                                    setSelection(position);
                                    handler.obtainMessage(6, galleryModel).sendToTarget();
                                }
                            } else {
                                setSelection(position);
                            }
                        }

                        return true;
                    }
                });
            } else {

                // Grid tiles use the same long-press rules as list rows but return false, so the
                // press is not consumed and the view's normal click handling can still run on
                // release.
                holder.rlGridView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if (!AppSocket.isPlanExpired) {
                            if (handler != null && !selectionMode) {
                                if (galleryModel != null) {
                                    setSelection(position);
                                    handler.obtainMessage(6, galleryModel).sendToTarget();
                                }
                            } else {
                                setSelection(position);
                            }
                        }

                        return false;
                    }
                });
                // Tapping the grid preview follows the same rule as a list row tap: toggle while
                // selecting, otherwise post message 8.
                holder.ivGridImagePreview.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (selectionMode) {
                            setSelection(position);
                        } else {
                            handler.obtainMessage(8, galleryModel).sendToTarget();
                        }
                    }
                });

                // The grid preview repeats the list preview rules in the larger tile image view.
                if (galleryModel.getType() == 1) {
                    holder.ivGridVideoButton.setVisibility(View.GONE);

                    if (FileFormatHelper.getInstance().isGif(galleryModel.getPath())) {
                        FileFormatHelper.getInstance().loadNormalImage(context, 500, galleryModel.getPath(), holder.ivGridImagePreview, false, galleryModel.isDownloaded(), false, false, 0);
                    } else {
                        FileFormatHelper.getInstance().loadNormalImage(context, 500, galleryModel.getPath(), holder.ivGridImagePreview, false, galleryModel.isDownloaded(), false, false, 0);
                    }
                } else if (galleryModel.getType() == 2) {
                    holder.ivGridVideoButton.setVisibility(View.VISIBLE);
                    if (!galleryModel.isDownloaded()) {

                        String thumbnailUrl = null;
                        if (galleryModel.getPath() != null && !galleryModel.getPath().isEmpty() && !galleryModel.getPath().equals("null")) {
                            String imageNameInAWS = Helper.getInstance().getAttachmentPath(context, galleryModel.getPath());
                            String newPath = imageNameInAWS.substring(0, imageNameInAWS.lastIndexOf("."));
                            thumbnailUrl = newPath + ".jpg";
                        }

                        Glide.with(context).
                                load(thumbnailUrl).
                                override(50, 50).
                                error(ContextCompat.getDrawable(context, R.drawable.ic_attachment_video_white))

                                .into(holder.ivGridImagePreview);
                    } else {
                        Bitmap bitmap = FileFormatHelper.getInstance().getTheBitmapTHumbnail(context, Uri.parse(galleryModel.getPath()), true);
                        if (bitmap != null) {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                holder.ivGridImagePreview.setImageBitmap(bitmap);
                                Glide.with(context).
                                        load(galleryModel.getPath()).
                                        asBitmap().
                                        placeholder(R.drawable.ic_attachment_img_white)
                                        .into(holder.ivGridImagePreview);

                            } else {
                                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);
                                holder.ivGridImagePreview.setImageBitmap(bitmap);
                                Glide.with(context).
                                        load(galleryModel.getPath()).
                                        asBitmap().
                                        placeholder(vectorDrawableCompat)
                                        .into(holder.ivGridImagePreview);

                            }
                        } else {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Glide.with(context).
                                        load(galleryModel.getPath()).
                                        asBitmap().
                                        placeholder(R.drawable.ic_attachment_img_white)
                                        .into(holder.ivGridImagePreview);

                            } else {
                                VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);
                                Glide.with(context).
                                        load(galleryModel.getPath()).
                                        asBitmap().
                                        placeholder(vectorDrawableCompat)
                                        .into(holder.ivGridImagePreview);

                            }
                        }
                    }
                    holder.ivGridImagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                } else if (galleryModel.getType() == 3) {
                    // The audio and generic icons use CENTER scale, so the icon keeps its own size
                    // instead of being cropped.
                    holder.ivGridVideoButton.setVisibility(View.GONE);
                    holder.ivGridImagePreview.setImageResource(R.drawable.ic_attachment_audio);
                    holder.ivGridImagePreview.setScaleType(ImageView.ScaleType.CENTER);
                } else {
                    int drawable = Helper.getInstance().getAttachmentIcon(galleryModel.getType());
                    holder.ivGridVideoButton.setVisibility(View.GONE);
                    holder.ivGridImagePreview.setImageResource(drawable);
                    holder.ivGridImagePreview.setScaleType(ImageView.ScaleType.CENTER);
                }

                if (isGridView) {
                    // Sets the tile height from AppSocket.deviceWidth, so tiles come out close to
                    // square in a three-column grid. For example, a width of 1080 with margins of
                    // 8 on each side gives 360 - 16 = 344.
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) holder.ivGridImagePreview.getLayoutParams();
                    int width = AppSocket.deviceWidth;
                    // a third of the screen width, minus the horizontal margins
                    layoutParams.height = width / 3 - layoutParams.leftMargin - layoutParams.rightMargin;
                    holder.ivGridImagePreview.setLayoutParams(layoutParams);
                }

                // Grid tiles show the raw getFileName value, without the edited-name priority or
                // character cleanup used for list rows.
                holder.tvFileNameGrid.setText(galleryModel.getFileName());
                holder.ivGridMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectionMode) {
                            handler.obtainMessage(1, galleryModel).sendToTarget();
                        }

                    }
                });
            }

            // The views from here on are looked up in both layouts, so these rules apply to list
            // rows and grid tiles alike.
            holder.download_attachment.setVisibility(galleryModel.isDownloaded() ? View.GONE : View.VISIBLE);

            holder.download_attachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    handler.obtainMessage(4, galleryModel).sendToTarget();

                }
            });

            // Both the download overlay and ivDownloadButton post message 4, the same message as
            // the swipe download action.
            holder.ivDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.obtainMessage(4, galleryModel).sendToTarget();
                }
            });


            // When a file is not downloaded but has a progress string, the percentage text and the
            // bar are shown in place of the download button. For example, "45%" is stripped of its
            // percent sign and parsed to 45.
            if (!galleryModel.isDownloaded()) {
                if (galleryModel.getProgress() != null) {
                    holder.download_attachment.setVisibility(View.GONE);
                    holder.tv_uploadProgress.setVisibility(View.VISIBLE);
                    holder.tv_uploadProgress.setText(galleryModel.getProgress());

                    int progressInt = galleryModel.getProgress() != null && galleryModel.getProgress().trim().length() > 0 ? Integer.parseInt(galleryModel.getProgress().trim().replace("%", "")) : 0;

                    if (holder.progressBar != null) {
                        holder.progressBar.setVisibility(View.VISIBLE);
                    }
                    holder.progressBar.setProgress(progressInt);
                } else {
                    holder.download_attachment.setVisibility(View.VISIBLE);
                    holder.tv_uploadProgress.setVisibility(View.GONE);

                    if (galleryModel.getProgress() == null || galleryModel.getProgress().trim().isEmpty() || galleryModel.getProgress().trim().equals("null")) {
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                        if (holder.progressBar != null) {
                            holder.progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            } else {
                // A downloaded file hides every download and progress view, which resets holders
                // reused from rows still downloading.
                holder.download_attachment.setVisibility(View.GONE);
                holder.tv_uploadProgress.setVisibility(View.GONE);
                if (holder.progressBar != null) {
                    holder.progressBar.setVisibility(View.GONE);
                }
            }


            // The check mark follows the model's selected flag; the view cannot be clicked, so
            // taps reach the row listeners.
            holder.cbSelect.setVisibility(galleryModel.getSelected() ? View.VISIBLE : View.GONE);

        }
    }

    /**
     * Clears the displayed list and then refills it from the original list. An empty title
     * restores every item; otherwise an item stays when Helper.checkContainsString matches the
     * lowercased query against the lowercased file name or edited name, with an empty string used
     * when there is no edited name.
     */
    public void search(String title) {
        try {
            if (galleryModelList != null && galleryModelList.size() > 0) {
                galleryModelList.clear();
                notifyDataSetChanged();
            }

            mSearchText = title;

            if (title.length() > 0) {
                for (GalleryModel view : galleryModelOriginalList) {
                    if (Helper.getInstance().checkContainsString(view.getFileName().toLowerCase(), title.toLowerCase(), view.getEditedFileName() != null ? view.getEditedFileName().toLowerCase() : "")) {
                        galleryModelList.add(view);
                    }
                }
            } else {
                galleryModelList.addAll(galleryModelOriginalList);
            }
            // When nothing matches, a "no results" toast is shown for a non-empty query and the
            // full list is restored, so the view never stays empty because of a search.
            if (galleryModelList.size() == 0) {
                if (title.length() > 0) {
                    ToastUtil.getInstance().showToast(context, context.getString(R.string.No_results_Found));
                }
                galleryModelList.addAll(galleryModelOriginalList);
            }
            notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Empties both lists without notifying the RecyclerView; the caller must trigger a refresh.
     */
    public void resetFileOrginalList() {
        if (galleryModelOriginalList != null && galleryModelOriginalList.size() > 0) {
            galleryModelOriginalList.clear();
        }
        if (galleryModelList != null && galleryModelList.size() > 0) {
            galleryModelList.clear();
        }
    }


    /**
     * Replaces both lists with the same elements and clears any filter in effect. It does not
     * notify, so the caller must refresh the view.
     */
    public void setTheList(List<GalleryModel> galleryModels) {


        if (galleryModelList != null && galleryModelList.size() > 0) {
            galleryModelList.clear();
        }
        if (galleryModelOriginalList != null && galleryModelOriginalList.size() > 0) {
            galleryModelOriginalList.clear();
        }
        if (galleryModelList == null) {
            galleryModelList = new ArrayList<>();
        }
        if (galleryModelOriginalList == null) {
            galleryModelOriginalList = new ArrayList<>();
        }

        galleryModelList.addAll(galleryModels);
        galleryModelOriginalList.addAll(galleryModels);
    }

    /**
     * Public overload taking a boolean: it sets only the mode flag and leaves each model's
     * selected flag as it is.
     */
    public void setSelection(boolean theSelectionInFragment) {
        selectionMode = theSelectionInFragment;
    }


    /**
     * Inserts at the top of the displayed list only, without notifying. Because search() rebuilds
     * from the original list, the new item disappears after a search.
     */
    public void addItem(GalleryModel galleryModel) {
        if (galleryModelList != null) {
            galleryModelList.add(0, galleryModel);
        }
    }

    /**
     * Toggles the item at position, turns selection mode on and then counts the selected items in
     * the displayed list. For example, with two items selected, deselecting one gives a count of 1
     * and the mode stays on; deselecting the last gives 0, which turns the mode off and posts
     * message 7.
     */
    private void setSelection(int position) {

        if (galleryModelList != null && galleryModelList.size() > 0) {
            galleryModelList.get(position).setSelected(!galleryModelList.get(position).getSelected());

        }
        int count = 0;
        selectionMode = true;

        if (galleryModelList != null && galleryModelList.size() > 0) {
            for (int i = 0; i < galleryModelList.size(); i++) {
                if (galleryModelList.get(i).getSelected()) {
                    count++;
                }
            }
        }

        if (count == 0) {
            selectionMode = false;
            if (handler != null) {
                handler.obtainMessage(7).sendToTarget();
            }
        }

        // The count is reported to the host only when the context is
        // FileDectAllUsersFilesActivity.
        if (context instanceof FileDectAllUsersFilesActivity) {
            ((FileDectAllUsersFilesActivity) context).setTheCount(count);
        }


        // A full rebind is needed because selection mode changes how every row handles taps, not
        // just the toggled row.
        notifyDataSetChanged();

    }


    /**
     * Returns null for an empty list or for position -1, which is the value RecyclerView uses for
     * "no position".
     */
    public GalleryModel getItem(int position) {

        if (galleryModelList != null && galleryModelList.size() > 0 && position != -1) {
            return galleryModelList.get(position);
        }
        return null;
    }


    /**
     * Looks up only the ids of the layout chosen by isGridView, so fields that belong to the other
     * layout stay null, and binding touches only the matching set.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {
        SwipeLayout sample_swipe;
        RelativeLayout rlDelete, rlDownLoad, rlInfo, rlShare, download_attachment;
        RelativeLayout top_view;
        LinearLayout bottom_wrapper, top_views;
        ImageView ivAttachmentPreview, ivVideoButton, ivTag, ivComment, ivSentReceive, ivDownloadButton, ivListMore, cbSelect;
        TextView tvFileName, tvFileType, tvFileSize, tvSentDateTime, tv_uploadProgress, tvFileNameGrid;
        ProgressBar progressBar;
        //For Grid

        ImageView ivGridImagePreview, ivGridMore, ivDownloadView, ivGridVideoButton;
        RelativeLayout rlGridView;

        public MyViewHolder(@NonNull View itemView) {
            super(itemView);

            if (isGridView) {
                ivGridImagePreview = itemView.findViewById(R.id.ivGridImagePreview);
                ivGridMore = itemView.findViewById(R.id.ivGridMore);
                tvFileNameGrid = itemView.findViewById(R.id.tvFileNameGrid);
                ivGridVideoButton = itemView.findViewById(R.id.ivGridVideoButton);
                rlGridView = itemView.findViewById(R.id.rlGridView);
            } else {
                sample_swipe = itemView.findViewById(R.id.sample_swipe);
                rlDelete = itemView.findViewById(R.id.rlDelete);
                rlDownLoad = itemView.findViewById(R.id.rlDownLoad);
                rlInfo = itemView.findViewById(R.id.rlInfo);
                rlShare = itemView.findViewById(R.id.rlShare);
                // The share action is made visible for every list row when the holder is created.
                rlShare.setVisibility(View.VISIBLE);
                top_view = itemView.findViewById(R.id.top_view);
                bottom_wrapper = itemView.findViewById(R.id.bottom_wrapper);
                top_views = (LinearLayout) itemView.findViewById(R.id.top_views);
                ivAttachmentPreview = itemView.findViewById(R.id.ivAttachmentPreview);
                ivTag = itemView.findViewById(R.id.ivTag);
                ivComment = itemView.findViewById(R.id.ivComment);
                ivSentReceive = itemView.findViewById(R.id.ivSentReceive);
                tvFileName = itemView.findViewById(R.id.tvFileName);
                tvFileSize = itemView.findViewById(R.id.tvFileSize);
                tvFileType = itemView.findViewById(R.id.tvFileType);
                tvSentDateTime = itemView.findViewById(R.id.tvSentDateTime);
                ivVideoButton = itemView.findViewById(R.id.ivVideoButton);
                ivListMore = itemView.findViewById(R.id.ivListMore);
            }

            download_attachment = itemView.findViewById(R.id.download_attachment);
            cbSelect = itemView.findViewById(R.id.cbSelect);
            tv_uploadProgress = itemView.findViewById(R.id.tv_uploadProgress);
            progressBar = itemView.findViewById(R.id.progressBar);
            ivDownloadButton = itemView.findViewById(R.id.ivDownloadButton);


            // The check mark is made non-clickable so that touches fall through to the row's own
            // click handling.
            cbSelect.setClickable(false);

        }

        /**
         * Uses getAdapterPosition at the time of the press instead of the position captured at
         * bind time, then selects the item and posts message 6, unless the plan is expired.
         */
        @Override
        public boolean onLongClick(View v) {

            if (!AppSocket.isPlanExpired) {
                if (handler != null && getItem(getAdapterPosition()) != null) {
                    setSelection(getAdapterPosition());
                    handler.obtainMessage(6, getItem(getAdapterPosition())).sendToTarget();
                }
            }


            return false;
        }
    }


}
