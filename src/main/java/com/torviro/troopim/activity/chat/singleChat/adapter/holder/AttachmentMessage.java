/*
 * Holds the views of a single picture, video or document row. These are the media and file-name
 * views, separate progress bars and progress texts for media and for documents, and the upload
 * retry views. The constructor runs BaseHolder first, which finds the shared views and wires the
 * row. It then finds these views, each null where the layout lacks it, and hands the tap targets
 * to clickable. The listener learns which view was tapped only from the View it receives.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * A picture, video or document attachment with its download and upload state.
 */
public class AttachmentMessage extends BaseHolder {
    public ImageView attachment;
    public ImageView attachmentOther;
    public View attachmentHolder;
    public TextView attachment_fileName;
    public ImageView attachment_preview;
    public ProgressBar docdownloadProgressBar;
    public ProgressBar docnormalProgress;
    public View downloadLayer;
    public ProgressBar downloadProgressBar;
    public ImageView image_gif;
    public ProgressBar normalProgress;
    public ProgressBar progressBar;
    public TextView tv_docuploadProgress;
    public TextView tv_uploadProgress;
    public View upload_retry_attachment;
    public View upload_retry_doc_attachment;
    public ImageView video_button;

    public AttachmentMessage(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        attachment = itemView.findViewById(R.id.attachment);
        attachmentOther = itemView.findViewById(R.id.attachmentOther);
        attachmentHolder = itemView.findViewById(R.id.attachmentHolder);
        attachment_fileName = itemView.findViewById(R.id.attachment_fileName);
        attachment_preview = itemView.findViewById(R.id.attachment_preview);
        docdownloadProgressBar = itemView.findViewById(R.id.docdownloadProgressBar);
        docnormalProgress = itemView.findViewById(R.id.docnormalProgress);
        downloadLayer = itemView.findViewById(R.id.downloadLayer);
        downloadProgressBar = itemView.findViewById(R.id.downloadProgressBar);
        image_gif = itemView.findViewById(R.id.image_gif);
        normalProgress = itemView.findViewById(R.id.normalProgress);
        progressBar = itemView.findViewById(R.id.progressBar);
        tv_docuploadProgress = itemView.findViewById(R.id.tv_docuploadProgress);
        tv_uploadProgress = itemView.findViewById(R.id.tv_uploadProgress);
        upload_retry_attachment = itemView.findViewById(R.id.upload_retry_attachment);
        upload_retry_doc_attachment = itemView.findViewById(R.id.upload_retry_doc_attachment);
        video_button = itemView.findViewById(R.id.video_button);
        // doc_attachment_layout is wired for taps but kept in no field; it reaches the listener
        // only as the tapped View, so the listener must tell it apart by its id.
        clickable(attachment, attachmentOther, attachmentHolder, attachment_preview, downloadLayer, upload_retry_attachment, upload_retry_doc_attachment, itemView.findViewById(R.id.doc_attachment_layout));
    }
}
