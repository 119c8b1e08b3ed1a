/*
 * Holds an audio row's views: a play button with a seek bar and a time text, a download panel with
 * a status text, and progress and retry views that share their names with the document rows. After
 * BaseHolder's setup, taps on the play button, the download button and the upload retry view go to
 * the listener. The seek bar gets no listener here, so any seek handling must be set where the row
 * is bound.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * An audio attachment or voice message: play button, progress and time, and its download state.
 */
public class AudioMessage extends BaseHolder {
    public View audioAttachment;
    public View audioControlsPannel;
    public ImageView audioDownLoad;
    public View audioDownLoadPannel;
    public TextView audioDownloadStatus;
    public TextView audioMessageTime;
    public SeekBar audioProgress;
    public ImageView playAudio;
    public TextView attachment_fileName;
    public ProgressBar docdownloadProgressBar;
    public ProgressBar downloadProgressBar;
    public ProgressBar normalProgress;
    public ProgressBar progressBar;
    public TextView tv_docuploadProgress;
    public View upload_retry_doc_attachment;

    public AudioMessage(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        audioAttachment = itemView.findViewById(R.id.audioAttachment);
        audioControlsPannel = itemView.findViewById(R.id.audioControlsPannel);
        audioDownLoad = itemView.findViewById(R.id.audioDownLoad);
        audioDownLoadPannel = itemView.findViewById(R.id.audioDownLoadPannel);
        audioDownloadStatus = itemView.findViewById(R.id.audioDownloadStatus);
        audioMessageTime = itemView.findViewById(R.id.audioMessageTime);
        audioProgress = itemView.findViewById(R.id.audioProgress);
        playAudio = itemView.findViewById(R.id.playAudio);
        attachment_fileName = itemView.findViewById(R.id.attachment_fileName);
        docdownloadProgressBar = itemView.findViewById(R.id.docdownloadProgressBar);
        downloadProgressBar = itemView.findViewById(R.id.downloadProgressBar);
        normalProgress = itemView.findViewById(R.id.normalProgress);
        progressBar = itemView.findViewById(R.id.progressBar);
        tv_docuploadProgress = itemView.findViewById(R.id.tv_docuploadProgress);
        upload_retry_doc_attachment = itemView.findViewById(R.id.upload_retry_doc_attachment);
        // audioAttachment, the two panels and the seek bar are left out, so this holder does not
        // report taps on them under their own view.
        clickable(playAudio, audioDownLoad, upload_retry_doc_attachment);
    }
}
