/*
 * Finds, once per holder, the views shared by the chat row layouts, so that subclasses find only
 * their own, and routes taps and long taps to one MessageClickListner. The row itself and a fixed
 * set of action views report taps, while the row and the message text report long taps. Subclasses
 * add tap targets through clickable after this constructor runs. Each event hands the listener the
 * touched View and the row's current adapter position, so the listener tells the targets apart by
 * view and looks up the message by position.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * The views every chat row may have. A view the row's layout does not hold stays null. Taps on
 * the row and on its action views, and long taps on the row, go to the listener with the row's
 * position.
 */
public class BaseHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

    /**
     * May be null; both handlers check it, so a holder built without a listener ignores taps and
     * reports long taps as unhandled.
     */
    final MessageClickListner listener;

    public LinearLayout llOthersView;
    public TextView timeStamp;
    public TextView txtMsg;
    public ImageView ivRecallImag;
    public ImageView msgSentStatus;
    public TextView messageSentBy;
    public View message_sent_view;
    public TextView tv_userDesignation;
    public View view_item;

    public View replyItemHolder;
    public TextView repliedMessage;
    public ImageView repliedMsgAttachment;
    public TextView repliedMsgUserName;

    public TextView tv_forward_forkout_view;
    public TextView tvTrumpetView;
    public TextView tv_flag_view;
    public TextView tv_edit_message_view;
    public WebView youtube_webview;

    public View rlReadReceipt;
    public ImageView iv_respondLater;
    public ImageView iv_readReceipt;

    public View metadata_holder;
    public ImageView metadata_image;
    public TextView metadata_title;
    public TextView metadata_description;
    public TextView metadata_website;
    public View metadata_url_view;

    public RelativeLayout rlAttachmentPreview;
    public ImageView ivAttachmentPreview;
    public RelativeLayout rlDocAttachment;
    public ImageView ivDocAttachmentPreview;
    public TextView tvDocPreviewFileName;
    public RelativeLayout rlAduioAttachment;
    public TextView tvAudioFileName;
    public View doc_attachment;
    public ImageView download_doc_attachment;
    public ImageView download_attachment;
    public ImageView download_video;
    public View download_data;
    public TextView downloadProgress;
    public ProgressBar docprogressBar;
    public TextView progress_count;

    /**
     * findViewById returns null for any id this row's layout lacks, so callers must check a field
     * before using it.
     */
    public BaseHolder(View itemView, MessageClickListner listener) {
        super(itemView);
        this.listener = listener;
        llOthersView = itemView.findViewById(R.id.llOthersView);
        timeStamp = itemView.findViewById(R.id.timeStamp);
        txtMsg = itemView.findViewById(R.id.txtMsg);
        ivRecallImag = itemView.findViewById(R.id.ivRecallImag);
        msgSentStatus = itemView.findViewById(R.id.msgSentStatus);
        messageSentBy = itemView.findViewById(R.id.messageSentBy);
        message_sent_view = itemView.findViewById(R.id.message_sent_view);
        tv_userDesignation = itemView.findViewById(R.id.tv_userDesignation);
        view_item = itemView.findViewById(R.id.view_item);
        replyItemHolder = itemView.findViewById(R.id.replyItemHolder);
        repliedMessage = itemView.findViewById(R.id.repliedMessage);
        repliedMsgAttachment = itemView.findViewById(R.id.repliedMsgAttachment);
        repliedMsgUserName = itemView.findViewById(R.id.repliedMsgUserName);
        tv_forward_forkout_view = itemView.findViewById(R.id.tv_forward_forkout_view);
        tvTrumpetView = itemView.findViewById(R.id.tvTrumpetView);
        tv_flag_view = itemView.findViewById(R.id.tv_flag_view);
        tv_edit_message_view = itemView.findViewById(R.id.tv_edit_message_view);
        youtube_webview = itemView.findViewById(R.id.youtube_webview);
        rlReadReceipt = itemView.findViewById(R.id.rlReadReceipt);
        iv_respondLater = itemView.findViewById(R.id.iv_respondLater);
        iv_readReceipt = itemView.findViewById(R.id.iv_readReceipt);
        metadata_holder = itemView.findViewById(R.id.metadata_holder);
        metadata_image = itemView.findViewById(R.id.metadata_image);
        metadata_title = itemView.findViewById(R.id.metadata_title);
        metadata_description = itemView.findViewById(R.id.metadata_description);
        metadata_website = itemView.findViewById(R.id.metadata_website);
        metadata_url_view = itemView.findViewById(R.id.metadata_url_view);
        rlAttachmentPreview = itemView.findViewById(R.id.rlAttachmentPreview);
        ivAttachmentPreview = itemView.findViewById(R.id.ivAttachmentPreview);
        rlDocAttachment = itemView.findViewById(R.id.rlDocAttachment);
        ivDocAttachmentPreview = itemView.findViewById(R.id.ivDocAttachmentPreview);
        tvDocPreviewFileName = itemView.findViewById(R.id.tvDocPreviewFileName);
        rlAduioAttachment = itemView.findViewById(R.id.rlAduioAttachment);
        tvAudioFileName = itemView.findViewById(R.id.tvAudioFileName);
        doc_attachment = itemView.findViewById(R.id.doc_attachment);
        download_doc_attachment = itemView.findViewById(R.id.download_doc_attachment);
        download_attachment = itemView.findViewById(R.id.download_attachment);
        download_video = itemView.findViewById(R.id.download_video);
        download_data = itemView.findViewById(R.id.download_data);
        downloadProgress = itemView.findViewById(R.id.downloadProgress);
        docprogressBar = itemView.findViewById(R.id.docprogressBar);
        progress_count = itemView.findViewById(R.id.progress_count);

        // The whole row reports taps and long taps itself, with itemView as the View passed on.
        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);
        // Long presses on the message text also go to the listener, with txtMsg as the view; taps
        // on the text are not wired here.
        if (txtMsg != null)
            txtMsg.setOnLongClickListener(this);
        // Shared action views, each skipped by clickable when absent; a subclass may wire more
        // after this call.
        clickable(replyItemHolder, message_sent_view, rlReadReceipt, doc_attachment, download_doc_attachment,
                download_attachment, download_video);
    }

    /**
     * Sends taps on these views, those the layout holds, to the listener.
     */
    protected void clickable(View... views) {
        // A null entry is skipped, and a call with no views does nothing.
        for (View view : views) {
            if (view != null)
                view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being removed
        // or before layout. It is passed on unchecked, so the listener must test it before
        // indexing its list.
        if (listener != null)
            listener.onMessageClick(v, getAdapterPosition());
    }

    @Override
    public boolean onLongClick(View v) {
        // Returning false leaves the long press unconsumed, and Android then also delivers an
        // ordinary click when the finger lifts; a true from the listener stops that click.
        return listener != null && listener.onMessageLongClick(v, getAdapterPosition());
    }
}
