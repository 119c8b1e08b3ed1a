/*
 * Keeps the views of a row about a renamed file, a text view, a container and an attachment icon,
 * all found by id at construction with no click wiring.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * A row telling that a shared file's name was changed.
 */
public class FileNameEditedText extends BaseHolder {
    public TextView calling_time_text;
    public View call_text_views;
    public ImageView ivAttachmentFile;

    public FileNameEditedText(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        // These two ids are the same ones VideoText looks up, so both rows can use layouts that
        // share them.
        calling_time_text = itemView.findViewById(R.id.calling_time_text);
        call_text_views = itemView.findViewById(R.id.call_text_views);
        ivAttachmentFile = itemView.findViewById(R.id.ivAttachmentFile);

    }
}
