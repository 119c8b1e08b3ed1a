/*
 * Holds a file row with a preview picture, adding only that picture to the base views and sending
 * taps on it and on doc_attachment_layout to the listener.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * A file shared with a preview picture of its first page.
 */
public class AttachmentPreview extends BaseHolder {
    public ImageView attachment_preview;

    public AttachmentPreview(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        attachment_preview = itemView.findViewById(R.id.attachment_preview);
        clickable(attachment_preview, itemView.findViewById(R.id.doc_attachment_layout));
    }
}
