/*
 * Binds a list of FileModel entries, both files and folders, to RecyclerView rows in either a grid
 * or a swipe-list layout. It turns taps, presses and button clicks into Handler messages that
 * carry the row's FileModel. For a row marked downloaded, each bind checks the file on disk and
 * writes the result to ConversationTable before drawing the preview, the progress state and the
 * selection mark. Selection mode is state shared by all rows: a long press or setSelection(int)
 * toggles an entry, recounts the selected entries, reports the count to a MyDeckFolderFiles
 * context and leaves the mode when the count reaches zero. search() filters the shown list by file
 * name against the otherModel snapshot, and setTheList() replaces the contents without notifying
 * the view.
 */
package com.torviro.troopim.FileDeck.Adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.FileDeck.MyDeckFolderFiles;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.TimeHelper;
import com.torviro.troopim.Helper.ToastUtil;
import com.torviro.troopim.R;
import com.torviro.troopim.database.ConversationTable;
import com.torviro.troopim.socket.AppSocket;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * The row layout is fixed by isGridView for the adapter's whole life. User actions are passed to
 * the Handler rather than carried out here; only selection toggling is handled inside the adapter.
 */
public class MyDeckFolderFilesAdapter extends RecyclerView.Adapter<MyDeckFolderFilesAdapter.ViewHolder> {

    /**
     * Comes from the constructor. When it is null, onCreateViewHolder fills it from the parent
     * view's context. setSelection(int) reports counts only when it is a MyDeckFolderFiles
     * instance.
     */
    Context context;
    /**
     * The list the rows are drawn from. getItemCount, getItem and setSelection(int) all index into
     * it, and search() rewrites its contents in place.
     */
    List<FileModel> fileModelList = new ArrayList<>();
    /**
     * Starts as the very same list object as fileModelList, so clearing or adding to one changes
     * the other until setTheList() gives each a separate list.
     */
    List<FileModel> fileModelListOriginal = new ArrayList<>();
    /**
     * Receives user actions as Messages whose obj is the row's FileModel. The click listeners call
     * it without a null check, while the long-press paths check it first.
     */
    Handler handler;
    /**
     * True when the constructor got view type 1. It picks the layout in onCreateViewHolder and
     * decides which views ViewHolder looks up, so a holder only fills the fields of its own
     * layout.
     */
    boolean isGridView = false;
    /**
     * While true, taps toggle a row's selection instead of opening it. setSelection(int) turns it
     * on, and turns it off again once no entry is left selected.
     */
    boolean selectionMode = false;
    /**
     * The last key passed to search(). Null or empty means no search is active, which tells
     * search() to take a fresh snapshot into otherModel.
     */
    String mSearchText;
    /**
     * A separate copy taken in the constructor and refreshed by setTheList() and by a search that
     * starts outside a search. search() filters from it.
     */
    List<FileModel> otherModel = new ArrayList<>();


    // Handler message codes: 1 more, 2 info, 3 delete, 4 download, 5 share,
    // 6 long click, 7 selection cleared, 8 open item, 9 open folder
    public MyDeckFolderFilesAdapter(Context _context, List<FileModel> _fileModelList, int _viewType, Handler _handler){
        this.context = _context;
        this.isGridView = _viewType == 1;
        // Both fields point at the caller's list itself, so a later clear() on either field also
        // empties the list the caller passed in.
        this.fileModelList = _fileModelList;
        this.fileModelListOriginal = _fileModelList;
        // otherModel gets its own copy, so it keeps the items when the shown list is cleared.
        otherModel.addAll(_fileModelList);
        this.handler = _handler;
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // When the caller passed no context, the parent's context is used so that later binds can
        // load images, drawables and strings.
        if (context== null)
            context = viewGroup.getContext();

        View view;

        // The layout must match isGridView, because ViewHolder reads the same flag to decide which
        // ids to look up.
        if (isGridView)
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.filelist_grid_item, viewGroup, false);
        else
            view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.filelist_swipe_item, viewGroup, false);

        return new ViewHolder(view);
    }

    /**
     * Holds the views of one layout only. Grid fields stay null in list mode and list fields stay
     * null in grid mode, so onBindViewHolder must branch on isGridView the same way.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnLongClickListener {

//        Gridview
        ImageView ivGridImagePreview, ivGridMore, ivGridVideoButton;
        ImageView.ScaleType gridPreviewScaleType;
        TextView tvFileNameGrid;
        RelativeLayout rlGridView;

//        ListView
        SwipeLayout sample_swipe;
        RelativeLayout rlShare,rlDownLoad,rlInfo,rlDelete,top_view;
        LinearLayout bottom_wrapper, top_views;

        ImageView ivAttachmentPreview, ivTag, ivComment, ivSentReceive, ivDownloadView, ivListMore, ivVideoButton,ivDownloadButton;
        TextView tvFileName, tvFileSize, tvFileType, tvSentDateTime;

//        Both
        RelativeLayout download_attachment;
        ImageView cbSelect;
        TextView tv_uploadProgress;
        ProgressBar progressBar;


        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            if (isGridView){
                ivGridImagePreview = itemView.findViewById(R.id.ivGridImagePreview);
                // The layout's own scale type is saved here because binds change it to CENTER_CROP
                // or CENTER. Each grid bind restores it first.
                gridPreviewScaleType = ivGridImagePreview.getScaleType();
                ivGridMore = itemView.findViewById(R.id.ivGridMore);
                tvFileNameGrid = itemView.findViewById(R.id.tvFileNameGrid);
                ivGridVideoButton = itemView.findViewById(R.id.ivGridVideoButton);
                rlGridView = itemView.findViewById(R.id.rlGridView);
            }else{
                sample_swipe = itemView.findViewById(R.id.sample_swipe);
                rlDelete = itemView.findViewById(R.id.rlDelete);
                rlDownLoad = itemView.findViewById(R.id.rlDownLoad);
                rlInfo = itemView.findViewById(R.id.rlInfo);
                rlShare = itemView.findViewById(R.id.rlShare);
                top_view = itemView.findViewById(R.id.top_view);
                bottom_wrapper = itemView.findViewById(R.id.bottom_wrapper);
                top_views = itemView.findViewById(R.id.top_views);
                ivAttachmentPreview = itemView.findViewById(R.id.ivAttachmentPreview);
                ivTag = itemView.findViewById(R.id.ivTag);
                ivComment = itemView.findViewById(R.id.ivComment);
                ivSentReceive = itemView.findViewById(R.id.ivSentReceive);
                // The sent/received marker is hidden once per holder and is not touched again
                // while binding.
                ivSentReceive.setVisibility(View.GONE);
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
            // The check mark only shows selection. Making it non-clickable leaves taps to the
            // row's own gesture handling.
            cbSelect.setClickable(false);
        }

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

    @Override
    public void onBindViewHolder(@NonNull ViewHolder viewHolder, int i) {
        // When the entry is null, nothing is bound, and the recycled holder keeps what it showed
        // last.
        FileModel fileModel = fileModelList.get(i);

        if (fileModel != null){

            // The disk check needs a path that is neither blank nor the text "null". File.length()
            // is 0 both for an empty file and for a missing one, so either case marks the entry
            // not downloaded, in memory and in ConversationTable, with an empty path. A positive
            // length writes status 1 together with the path.
            if (fileModel.isDownloaded() && fileModel.getFilePath() != null && !fileModel.getFilePath().trim().isEmpty() && !fileModel.getFilePath().trim().equals("null")){

                File _file = new File(fileModel.getFilePath());

                if (_file.length() > 0){
                    // Folders are recorded by folder id alone, files by folder id plus file id.
                    if (fileModel.getIsFolder()){
                        ConversationTable.getInstance(context).updateTheDownloadStatusOfFolder(1, fileModel.getFolderId(),_file.getPath());
                        fileModel.setDownloaded(true);
                    }else{
                        fileModel.setDownloaded(true);
                        ConversationTable.getInstance(context).updateTheDownloadStatus(1,fileModel.getFolderId(), fileModel.getFileId(),_file.getPath());
                    }
                }else{
                    if (fileModel.getIsFolder()){
                        ConversationTable.getInstance(context).updateTheDownloadStatusOfFolder(0, fileModel.getFolderId(),"");
                        fileModel.setDownloaded(false);
                    }else{
                        fileModel.setDownloaded(false);
                        ConversationTable.getInstance(context).updateTheDownloadStatus(0,fileModel.getFolderId(), fileModel.getFileId(),"");
                    }
                }

            }

            if (!isGridView){
                // With no file name, one is derived from the path. The text after the last slash
                // is kept, every character other than a letter, digit, space or dot becomes an
                // underscore, and the last extension is dropped. For example, /sdcard/My-photo
                // (1).jpg gives My-photo (1).jpg, then My_photo _1_.jpg, then My_photo _1_. A null
                // path leaves the recycled holder's previous text.
                if (fileModel.getFileName() != null && !fileModel.getFileName().trim().isEmpty()){
                    viewHolder.tvFileName.setText(fileModel.getFileName());
                }else{
                    if (fileModel.getFilePath() != null) {
                        String[] _splitString = fileModel.getFilePath().split("/");
                        String _fileName = _splitString[_splitString.length - 1];

                        String[] fileNames = _fileName.replaceAll("[^A-Za-z0-9 .]", "_").replaceAll("\"","").split("/");
                        _fileName = fileNames[fileNames.length - 1];

                        // Only a name with a dot is cut, and only at its last dot, so a.b.txt
                        // becomes a.b.
                        if (!_fileName.trim().isEmpty() && _fileName.length() > 0 && _fileName.contains("."))
                            _fileName = _fileName.substring(0, _fileName.lastIndexOf("."));
                        viewHolder.tvFileName.setText(_fileName);
                    }
                }

                // A missing creation time is replaced by the current time, formatted as yyyy-MM-dd
                // HH:mm:ss, before TimeHelper formats it for display. A space is appended to the
                // result.
                String dateTimes = fileModel.getCreatedAt() != null ? fileModel.getCreatedAt() : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(System.currentTimeMillis());
                String theTime = TimeHelper.getInstance().getFileDateTime(dateTimes) + " ";
                viewHolder.tvSentDateTime.setText(theTime);



                // Folder rows get padding and a background. The file branch sets the padding back
                // to 0 and the background to null, because one holder can be reused for folder
                // rows and file rows.
                if (fileModel.getIsFolder()){
                    viewHolder.tvFileType.setText(context.getString(R.string.FOLDER));

                    viewHolder.ivVideoButton.setVisibility(View.GONE);
                    viewHolder.ivAttachmentPreview.setPadding(16,16, 16, 16);
                    viewHolder.ivAttachmentPreview.setBackground(ContextCompat.getDrawable(context, R.drawable.mydeck_folder_bg));
                    viewHolder.ivAttachmentPreview.setImageResource(R.drawable.ic_mydeckfolder);
                }else{
                    viewHolder.ivAttachmentPreview.setPadding(0,0, 0, 0);
                    viewHolder.ivAttachmentPreview.setBackground(null);

                    viewHolder.tvFileType.setText(fileModel.getFileExtention());

                    // getType() picks the preview. Type 1 loads the image through
                    // FileFormatHelper, 2 shows a video thumbnail with the play button, 3 shows an
                    // audio icon, and any other value uses the icon from Helper.getAttachmentIcon.
                    if (fileModel.getType() == 1){
                        String filePath = fileModel.getFilePath();

                        viewHolder.ivVideoButton.setVisibility(View.GONE);
                        if (FileFormatHelper.getInstance().isGif(fileModel.getFilePath())){
                            FileFormatHelper.getInstance().loadNormalImage(context, 500, filePath, viewHolder.ivAttachmentPreview, false, fileModel.isDownloaded(),false,true,fileModel.getFileId());
                        }else{
                            FileFormatHelper.getInstance().loadNormalImage(context,500, filePath,viewHolder.ivAttachmentPreview,false, fileModel.isDownloaded(),false,true,fileModel.getFileId());
                        }
                    }else if (fileModel.getType() == 2){
                        viewHolder.ivVideoButton.setVisibility(View.VISIBLE);
                        // For a video not yet downloaded, the preview is the path Helper gives for
                        // the file id, with the text after its last dot replaced: .../abc.mp4
                        // becomes .../abc.jpg. That path must contain a dot; otherwise lastIndexOf
                        // returns -1 and substring throws. With no usable file path, thePath stays
                        // null and Glide is given null.
                        if (!fileModel.isDownloaded()){
                            String thePath = null;
                            if (fileModel.getFilePath() != null && !fileModel.getFilePath().isEmpty() && !fileModel.getFilePath().equals("null")) {
                                String _filePath = Helper.getInstance().getTheMyDeckFilePath(context,fileModel.getFileId());
                                thePath = _filePath.substring(0,_filePath.lastIndexOf(".")) + ".jpg";
                            }
                            // The 50 by 50 override loads a small version, and the video icon is
                            // the error drawable.
                            Glide.with(context)
                                    .load(thePath)
                                    .override(50,50)
                                    .error(ContextCompat.getDrawable(context,R.drawable.ic_attachment_video_white))
                                    .into(viewHolder.ivAttachmentPreview);
                        }else{
                            // A downloaded video first gets a thumbnail bitmap from
                            // FileFormatHelper. If one comes back, it is shown at once, and Glide
                            // then loads the file itself as a bitmap into the same view.
                            Bitmap aBitmap = FileFormatHelper.getInstance().getTheBitmapTHumbnail(context, Uri.parse(fileModel.getFilePath()),true);
                            if (aBitmap != null){
                                // From Lollipop on, the placeholder is given by resource id. Below
                                // Lollipop, a VectorDrawableCompat is built from the vector
                                // resource and passed as a drawable instead.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    viewHolder.ivAttachmentPreview.setImageBitmap(aBitmap);
                                    Glide.with(context)
                                            .load(fileModel.getFilePath())
                                            .asBitmap()
                                            .placeholder(R.drawable.ic_attachment_img_white)
                                            .into(viewHolder.ivAttachmentPreview);
                                }else{
                                    VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);
                                    viewHolder.ivAttachmentPreview.setImageBitmap(aBitmap);
                                    Glide.with(context)
                                            .load(fileModel.getFilePath())
                                            .asBitmap()
                                            .placeholder(vectorDrawableCompat)
                                            .into(viewHolder.ivAttachmentPreview);
                                }
                            }else{
                                // Without a thumbnail bitmap, Glide still loads the file, with the
                                // same placeholder choice by platform version.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    Glide.with(context)
                                            .load(fileModel.getFilePath())
                                            .asBitmap()
                                            .placeholder(R.drawable.ic_attachment_img_white)
                                            .into(viewHolder.ivAttachmentPreview);
                                }else{
                                    VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);
                                    Glide.with(context)
                                            .load(fileModel.getFilePath())
                                            .asBitmap()
                                            .placeholder(vectorDrawableCompat)
                                            .into(viewHolder.ivAttachmentPreview);
                                }

                            }
                        }
                        // Video previews are cropped to fill the view. The other list branches
                        // leave the scale type as it is.
                        viewHolder.ivAttachmentPreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }else if (fileModel.getType() == 3){
                        viewHolder.ivVideoButton.setVisibility(View.GONE);
                        viewHolder.ivAttachmentPreview.setImageResource(R.drawable.ic_mp3);
                    }else{
                        int attachmentImageRes = Helper.getInstance().getAttachmentIcon(fileModel.getType());
                        viewHolder.ivVideoButton.setVisibility(View.GONE);
                        viewHolder.ivAttachmentPreview.setImageResource(attachmentImageRes);
                    }
                }

                // The tag and comment icons only show whether tags or comments exist. Blank tag
                // text counts as none.
                if (fileModel.getTags() != null && !fileModel.getTags().trim().isEmpty()){
                    viewHolder.ivTag.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.ivTag.setVisibility(View.GONE);
                }

                if (fileModel.getNumberOfComments() > 0){
                    viewHolder.ivComment.setVisibility(View.VISIBLE);
                }else{
                    viewHolder.ivComment.setVisibility(View.GONE);
                }

                viewHolder.tvFileSize.setText(Helper.getInstance().convertData(fileModel.getFileSize()));

                // The swipe menu's download action shows only for entries not downloaded yet.
                if (fileModel.isDownloaded()){
                    viewHolder.rlDownLoad.setVisibility(View.GONE);
                }else{
                    viewHolder.rlDownLoad.setVisibility(View.VISIBLE);
                }

                // Each swipe action posts its own code with this row's FileModel. The listeners
                // are set again on every bind, so they carry the entry of the latest bind.
                viewHolder.rlInfo.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.obtainMessage(2,fileModel).sendToTarget();
                    }
                });
                viewHolder.rlDelete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.obtainMessage(3,fileModel).sendToTarget();
                    }
                });
                viewHolder.rlDownLoad.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.obtainMessage(4,fileModel).sendToTarget();
                    }
                });
                // After posting, sharing also closes the swipe menu.
                viewHolder.rlShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        handler.obtainMessage(5,fileModel).sendToTarget();
                        viewHolder.sample_swipe.close();
                    }
                });

                // The more button does nothing while selection mode is on.
                viewHolder.ivListMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectionMode)
                            handler.obtainMessage(1,fileModel).sendToTarget();
                    }
                });

                // Taps on the row body go through a GestureDetector made for this bind. In
                // selection mode, single and double taps toggle the row. Otherwise a double tap
                // posts 9 for a folder and 8 for anything else, and a confirmed single tap always
                // posts 8, for folders too.
                viewHolder.top_views.setOnTouchListener(new View.OnTouchListener() {


                    private GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent event) {

                            if (selectionMode){
                                // i is the position this row was bound at. All listeners use it
                                // until the row is bound again.
                                setSelection(i);
                            }else{
                                if (fileModel.getIsFolder()){
                                    handler.obtainMessage(9, fileModel).sendToTarget();
                                }else{
                                    handler.obtainMessage(8, fileModel).sendToTarget();
                                }
                            }
                            return super.onDoubleTap(event);
                        }

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent event) {
                            if (selectionMode)
                            {
                                setSelection(i);
                            }
                            else
                            {
                                handler.obtainMessage(8, fileModel).sendToTarget();
                            }
                            return super.onSingleTapConfirmed(event);
                        }

                        @Override
                        public void onLongPress(MotionEvent event) {

                            // A long press does nothing while the plan is expired. Outside
                            // selection mode, it selects the row and posts 6. In selection mode,
                            // or with no handler, it only toggles the row.
                            if (!AppSocket.isPlanExpired) {
                                if (handler != null && !selectionMode) {
                                    if (fileModel != null){
                                        setSelection(i);
                                        handler.obtainMessage(6, fileModel).sendToTarget();
                                    }
                                } else {
                                    setSelection(i);
                                }
                            }

                            super.onLongPress(event);
                        }
                    });


                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("TEST", "Raw event: " + event.getAction() + ", (" + event.getRawX() + ", " + event.getRawY() + ")");
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });

                // Setting a click listener, even an empty one, marks top_views as clickable.
                viewHolder.top_views.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });

                // Follows the same rules as the detector's onLongPress. Returning false reports
                // the long click as not consumed.
                viewHolder.top_views.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (!AppSocket.isPlanExpired) {
                            if (handler != null && !selectionMode) {
                                if (fileModel != null){
                                    setSelection(i);
                                    handler.obtainMessage(6, fileModel).sendToTarget();
                                }
                            } else {
                                setSelection(i);
                            }
                        }
                        return false;
                    }
                });


            }else{
                // A grid cell applies the list's long-press rules to the whole cell.
                viewHolder.rlGridView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        if (!AppSocket.isPlanExpired) {
                            if (handler != null && !selectionMode) {
                                if (fileModel != null){
                                    setSelection(i);
                                    handler.obtainMessage(6, fileModel).sendToTarget();
                                }
                            } else {
                                setSelection(i);
                            }
                        }

                        return false;
                    }
                });

                // The preview image gets the same tap and long-press detector as the list row
                // body.
                viewHolder.ivGridImagePreview.setOnTouchListener(new View.OnTouchListener() {

                    private GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                        @Override
                        public boolean onDoubleTap(MotionEvent event) {

                            if (selectionMode){
                                setSelection(i);
                            }else{
                                if (fileModel.getIsFolder()){
                                    handler.obtainMessage(9, fileModel).sendToTarget();
                                }else{
                                    handler.obtainMessage(8, fileModel).sendToTarget();
                                }
                            }
                            return super.onDoubleTap(event);
                        }

                        @Override
                        public boolean onSingleTapConfirmed(MotionEvent event) {
                            if (selectionMode)
                            {
                                setSelection(i);
                            }
                            else
                            {
                                handler.obtainMessage(8, fileModel).sendToTarget();
                            }
                            return super.onSingleTapConfirmed(event);

                        }

                        @Override
                        public void onLongPress(MotionEvent event) {

                            if (!AppSocket.isPlanExpired) {
                                if (handler != null && !selectionMode) {
                                    if (fileModel != null){
                                        setSelection(i);
                                        handler.obtainMessage(6, fileModel).sendToTarget();
                                    }
                                } else {
                                    setSelection(i);
                                }
                            }

                            super.onLongPress(event);
                        }
                    });


                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        Log.d("TEST", "Raw event: " + event.getAction() + ", (" + event.getRawX() + ", " + event.getRawY() + ")");
                        gestureDetector.onTouchEvent(event);
                        return true;
                    }
                });

                // The saved scale type is restored first, because the video, audio and other-type
                // branches below change it and the holder may be reused.
                viewHolder.ivGridImagePreview.setScaleType(viewHolder.gridPreviewScaleType);
                if (fileModel.getIsFolder()){
                    viewHolder.ivGridVideoButton.setVisibility(View.GONE);
                    viewHolder.ivGridImagePreview.setPadding(16,16, 16, 16);
                    viewHolder.ivGridImagePreview.setBackground(ContextCompat.getDrawable(context, R.drawable.mydeck_folder_bg));
                    viewHolder.ivGridImagePreview.setImageResource(R.drawable.ic_mydeckfolder);
                }else{
                    viewHolder.ivGridImagePreview.setPadding(0,0, 0, 0);
                    viewHolder.ivGridImagePreview.setBackground(null);

                    // The type choice matches the list, except that audio uses
                    // ic_attachment_audio, and audio and other icons are centred without scaling.
                    if (fileModel.getType() == 1){
                        viewHolder.ivGridVideoButton.setVisibility(View.GONE);
                        if (FileFormatHelper.getInstance().isGif(fileModel.getFilePath())){
                            FileFormatHelper.getInstance().loadNormalImage(context, 500, fileModel.getFilePath(), viewHolder.ivGridImagePreview, false,  fileModel.isDownloaded(),false,true,fileModel.getFileId());
                        }else{
                            FileFormatHelper.getInstance().loadNormalImage(context,500, fileModel.getFilePath(),viewHolder.ivGridImagePreview, false, fileModel.isDownloaded(),false,true,fileModel.getFileId());
                        }
                    }else if (fileModel.getType() == 2){
                        viewHolder.ivGridVideoButton.setVisibility(View.VISIBLE);

                        if (!fileModel.isDownloaded()){
                            String thePath = null;
                            if (fileModel.getFilePath() != null && !fileModel.getFilePath().isEmpty() && !fileModel.getFilePath().equals("null")) {
                                String _filePath = Helper.getInstance().getTheMyDeckFilePath(context,fileModel.getFileId());
                                thePath = _filePath.substring(0,_filePath.lastIndexOf(".")) + ".jpg";
                            }

                            Glide.with(context)
                                    .load(thePath)
                                    .override(50,50)
                                    .error(ContextCompat.getDrawable(context,R.drawable.ic_attachment_video_white))
                                    .into(viewHolder.ivGridImagePreview);
                        }else{
                            Bitmap aBitmap = FileFormatHelper.getInstance().getTheBitmapTHumbnail(context, Uri.parse(fileModel.getFilePath()),true);
                            if (aBitmap != null){
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    viewHolder.ivGridImagePreview.setImageBitmap(aBitmap);
                                    Glide.with(context)
                                            .load(fileModel.getFilePath())
                                            .asBitmap()
                                            .placeholder(R.drawable.ic_attachment_img_white)
                                            .into(viewHolder.ivGridImagePreview);
                                }else{
                                    VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);
                                    viewHolder.ivGridImagePreview.setImageBitmap(aBitmap);
                                    Glide.with(context)
                                            .load(fileModel.getFilePath())
                                            .asBitmap()
                                            .placeholder(vectorDrawableCompat)
                                            .into(viewHolder.ivGridImagePreview);
                                }
                            }else{
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                                    Glide.with(context)
                                            .load(fileModel.getFilePath())
                                            .asBitmap()
                                            .placeholder(R.drawable.ic_attachment_img_white)
                                            .into(viewHolder.ivGridImagePreview);
                                }else{
                                    VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(context.getResources(), R.drawable.ic_attachment_video_white, null);
                                    Glide.with(context)
                                            .load(fileModel.getFilePath())
                                            .asBitmap()
                                            .placeholder(vectorDrawableCompat)
                                            .into(viewHolder.ivGridImagePreview);
                                }

                            }
                        }

                        viewHolder.ivGridImagePreview.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    }else if (fileModel.getType() == 3){
                        viewHolder.ivGridVideoButton.setVisibility(View.GONE);
                        viewHolder.ivGridImagePreview.setImageResource(R.drawable.ic_attachment_audio);
                        viewHolder.ivGridImagePreview.setScaleType(ImageView.ScaleType.CENTER);
                    }else{
                        int attachmentImageRes = Helper.getInstance().getAttachmentIcon(fileModel.getType());
                        viewHolder.ivGridVideoButton.setVisibility(View.GONE);
                        viewHolder.ivGridImagePreview.setImageResource(attachmentImageRes);
                        viewHolder.ivGridImagePreview.setScaleType(ImageView.ScaleType.CENTER);
                    }
                }


                // isGridView is always true inside this branch. The preview height is a third of
                // AppSocket.deviceWidth minus the view's left and right margins. With a width of
                // 1080 and margins of 8 each, that is 360 − 16 = 344. The cast requires the
                // image's layout params to be MarginLayoutParams.
                if (isGridView){
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) viewHolder.ivGridImagePreview.getLayoutParams();
                    int calculatedSize = (AppSocket.deviceWidth / 3) - layoutParams.leftMargin - layoutParams.rightMargin;
                    layoutParams.height = calculatedSize;
                    viewHolder.ivGridImagePreview.setLayoutParams(layoutParams);
                }

                // Grid cells show getFileName() as is, without the path-based fallback the list
                // uses.
                viewHolder.tvFileNameGrid.setText(fileModel.getFileName());

                // In selection mode, the grid's more button toggles the row instead of posting 1.
                viewHolder.ivGridMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectionMode)
                            handler.obtainMessage(1, fileModel).sendToTarget();
                        else
                            setSelection(i);

                    }
                });
            }

            // This visibility is only provisional: the progress block below sets the final state
            // for both branches.
            viewHolder.download_attachment.setVisibility(!fileModel.isDownloaded() ? View.VISIBLE : View.GONE);


            // Returning true from onTouch consumes the touch stream, so the click listener below
            // runs only for clicks that do not come from touch input.
            viewHolder.download_attachment.setOnTouchListener(new View.OnTouchListener() {

                // The overlay's detector has only the tap rules. A long press on it is not handled
                // here.
                private GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onDoubleTap(MotionEvent event) {

                        if (selectionMode){
                            setSelection(i);
                        }else{
                            if (fileModel.getIsFolder()){
                                handler.obtainMessage(9, fileModel).sendToTarget();
                            }else{
                                handler.obtainMessage(8, fileModel).sendToTarget();
                            }
                        }
                        return super.onDoubleTap(event);
                    }

                    @Override
                    public boolean onSingleTapConfirmed(MotionEvent event) {
                        if (selectionMode)
                        {
                            setSelection(i);
                        }
                        else
                        {
                            handler.obtainMessage(8, fileModel).sendToTarget();
                        }
                        return super.onSingleTapConfirmed(event);
                    }

                });


                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    gestureDetector.onTouchEvent(event);
                    return true;
                }

            });

            // It toggles the row in selection mode, and otherwise posts 8 for folders and files
            // alike.
            viewHolder.download_attachment.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionMode)
                        setSelection(i);
                    else
                        handler.obtainMessage(8, fileModel).sendToTarget();
                }
            });

            // ivDownloadButton is looked up in both layouts and posts 4 with the entry.
            viewHolder.ivDownloadButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    handler.obtainMessage(4, fileModel).sendToTarget();
                }
            });

            if (!fileModel.isDownloaded()) {

                // For an entry not downloaded, a non-null progress string means a transfer is
                // under way. The overlay is hidden, and the text shows the progress string exactly
                // as given.
                if (fileModel.getProgress() != null){
                    viewHolder.download_attachment.setVisibility(View.GONE);
                    viewHolder.tv_uploadProgress.setVisibility(View.VISIBLE);
                    viewHolder.tv_uploadProgress.setText(fileModel.getProgress());

                    // The bar value is parsed after trimming and removing %. So "45%" gives 45 and
                    // an empty string gives 0, while text that is not a whole number throws
                    // NumberFormatException.
                    int downProgress = fileModel.getProgress() != null && fileModel.getProgress().trim().length() > 0 ? Integer.parseInt(fileModel.getProgress().trim().replace("%","")) : 0;

                    if (viewHolder.progressBar != null)
                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                    viewHolder.progressBar.setProgress(downProgress);
                }else{
                    // With no progress, the overlay comes back and the progress text and bar are
                    // hidden.
                    viewHolder.download_attachment.setVisibility(View.VISIBLE);
                    viewHolder.tv_uploadProgress.setVisibility(View.GONE);

                    if (fileModel.getProgress() == null || fileModel.getProgress().trim().isEmpty() || fileModel.getProgress().trim().equals("null")){
                        if (viewHolder.progressBar != null)
                            viewHolder.progressBar.setVisibility(View.GONE);

                        if (viewHolder.progressBar != null)
                            viewHolder.progressBar.setVisibility(View.GONE);
                    }
                }
            }else{
                // A downloaded entry shows no overlay, progress text or bar.
                viewHolder.download_attachment.setVisibility(View.GONE);
                viewHolder.tv_uploadProgress.setVisibility(View.GONE);
                if (viewHolder.progressBar != null)
                    viewHolder.progressBar.setVisibility(View.GONE);
            }

            // The check mark follows the entry's selected flag, which setSelection(int) toggles.
            viewHolder.cbSelect.setVisibility(fileModel.getSelected() ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // Counts fileModelList, so during a search it is the number of matching rows.
        return fileModelList.size();
    }



    /**
     * Replaces the shown contents with _list and refreshes otherModel without calling
     * notifyDataSetChanged, so the caller has to notify. mSearchText is left as it is, and null
     * lists are replaced with new ArrayLists before filling.
     */
    public void setTheList(List<FileModel> _list){
        if (fileModelList != null && fileModelList.size() > 0)
            fileModelList.clear();
        if (fileModelListOriginal != null && fileModelListOriginal.size() > 0)
            fileModelListOriginal.clear();
        if (fileModelList == null)
            fileModelList = new ArrayList<>();
        if (fileModelListOriginal == null)
            fileModelListOriginal = new ArrayList<>();
        fileModelList.addAll(_list);
        fileModelListOriginal.addAll(_list);

        // While both fields still hold the one list from the constructor, both addAll calls land
        // in it. With 5 items in _list, it ends up holding 10. The size check catches this and
        // gives each field a new, separate list of 5.
        if (fileModelList.size() > _list.size()){
            fileModelList = new ArrayList<>();
            fileModelList.addAll(_list);

            fileModelListOriginal = new ArrayList<>();
            fileModelListOriginal.addAll(_list);
        }
        otherModel.clear();
        otherModel.addAll(_list);
    }

    /**
     * Empties both lists without notifying the view. otherModel and mSearchText are left
     * untouched.
     */
    public void resetFileOrginalList(){
        if (fileModelListOriginal != null && fileModelListOriginal.size() > 0)
            fileModelListOriginal.clear();
        if (fileModelList != null && fileModelList.size() > 0)
            fileModelList.clear();
    }

    /**
     * Only sets the flag. Selected entries keep their flags, and the view is not refreshed.
     */
    public void setSelection(boolean _selection){
        selectionMode = _selection;
    }

    /**
     * Toggles the entry at pos, counts the selected entries and sends the count to a
     * MyDeckFolderFiles context. For example, with entries 2 and 4 selected, toggling 4 leaves a
     * count of 1 and the mode stays on. Toggling 2 then gives 0, so selectionMode turns false and
     * message 7 is posted. pos must lie inside fileModelList or get() throws.
     */
    private void setSelection(int pos) {

        if (fileModelList != null && fileModelList.size() > 0){
            fileModelList.get(pos).setSelected(!fileModelList.get(pos).getSelected());
        }
        // The mode is turned on before counting, so the first toggle from a long press enters
        // selection mode.
        selectionMode = true;
        int cnt = 0;
        if (fileModelList != null && fileModelList.size() > 0){
            for (int i = 0; i < fileModelList.size(); i++) {
                if (fileModelList.get(i).getSelected())
                    cnt += 1;
            }
        }


        if (context instanceof MyDeckFolderFiles){
            ((MyDeckFolderFiles)context).setTheCount(cnt);
        }

        if (cnt == 0) {
            selectionMode = false;
            if (handler != null) {
                handler.obtainMessage(7).sendToTarget();
            }
        }
        // Rebinding every row updates the check marks on all of them.
        notifyDataSetChanged();
    }

    /**
     * Returns null for an empty list or position -1, which is RecyclerView.NO_POSITION. Any other
     * index outside the list throws.
     */
    public FileModel getItem(int _position){

        if (fileModelList != null && fileModelList.size() > 0 && _position != -1){
            return fileModelList.get(_position);
        }
        return null;
    }

    /**
     * Filters otherModel by file name, ignoring case. With the names Report.pdf and photo.jpg, the
     * key REP keeps only Report.pdf. Entries with no name never match, and an empty key shows all
     * of otherModel. When nothing matches, a toast says so and the whole of otherModel is shown
     * instead of an empty list.
     */
    public void search(String key){
        try{
            // Outside a search the list holds every item, also those the screen loaded in place.
            if (mSearchText == null || mSearchText.isEmpty()) {
                otherModel.clear();
                otherModel.addAll(fileModelList);
            }
            // The shown list is cleared and the view notified before refilling. While
            // fileModelList still shares its object with fileModelListOriginal, that list is
            // emptied too.
            if (fileModelList != null && fileModelList.size() > 0) {
                fileModelList.clear();
                notifyDataSetChanged();
            }

            // Once a non-empty key is stored, the next call filters the same snapshot rather than
            // the filtered list. After an empty key, the next call takes a new snapshot.
            mSearchText = key;

            if (key.length()>0){
                for (FileModel model : otherModel){
                    if (model.getFileName() != null && model.getFileName().toLowerCase().contains(key.toLowerCase()))
                        fileModelList.add(model);
                }
            }
            else{
                fileModelList.addAll(otherModel);
            }

            if (fileModelList.size()==0){
                if (key.length() > 0)
                    ToastUtil.getInstance().showToast(context,context.getString(R.string.No_results_Found));
                fileModelList.addAll(otherModel);
            }
            notifyDataSetChanged();
        }catch (Exception e){
            // Any exception, such as the one a null key raises at key.length(), is printed, and
            // the list stays in whatever state it had reached.
            e.printStackTrace();
        }
    }
}
