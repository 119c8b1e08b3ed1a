/*
 * Holds an album row's views: four picture slots, each paired with a video marker image, plus a
 * count text and a download layer. They are found after BaseHolder has set up the shared views and
 * the row's tap handling. Of these views, only the download layer is sent to the listener here; no
 * listener is set on the picture slots.
 */
package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;

/**
 * An album of four or more pictures or videos: the first four and the count of the rest.
 */
public class AttachmentAlbum extends BaseHolder {
    public ImageView imageOneID;
    public ImageView imageOneVideo;
    public ImageView imageTwoID;
    public ImageView imageTwoVideo;
    public ImageView imageThreeID;
    public ImageView imageThreeVideo;
    public ImageView imageFourID;
    public ImageView imageFourVideo;
    public TextView countTVID;
    public View downloadLayer;

    public AttachmentAlbum(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        imageOneID = itemView.findViewById(R.id.imageOneID);
        imageOneVideo = itemView.findViewById(R.id.imageOneVideo);
        imageTwoID = itemView.findViewById(R.id.imageTwoID);
        imageTwoVideo = itemView.findViewById(R.id.imageTwoVideo);
        imageThreeID = itemView.findViewById(R.id.imageThreeID);
        imageThreeVideo = itemView.findViewById(R.id.imageThreeVideo);
        imageFourID = itemView.findViewById(R.id.imageFourID);
        imageFourVideo = itemView.findViewById(R.id.imageFourVideo);
        countTVID = itemView.findViewById(R.id.countTVID);
        downloadLayer = itemView.findViewById(R.id.downloadLayer);
        // clickable skips a null view, so a layout without downloadLayer still builds without
        // error.
        clickable(downloadLayer);
    }
}
