/*
 * Builds the file-view page from its arguments. The isMyDeck flag decides whether "object" is read
 * as a FileModel or a GalleryModel, and the page takes the path, id, type and display name from
 * it. Type 1 is loaded as an image through FileFormatHelper; any other type shows the attachment
 * icon for its type. In both cases, tapping the view hands the path and id to
 * Navigation.openFiles.
 */
package com.torviro.troopim.FileDeck.Fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.torviro.troopim.FileDeck.Model.FileModel;
import com.torviro.troopim.Helper.FileFormatHelper;
import com.torviro.troopim.Helper.Helper;
import com.torviro.troopim.Helper.Navigation;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.gallery.model.GalleryModel;

/**
 * First page of FileInfoActivity for a downloaded file: shows the file itself (an image, or the
 * icon of its type that opens the file when tapped). Arguments as for FileInfoFragment: "object"
 * is a FileModel when "isMyDeck", else a GalleryModel.
 */
public class FileViewFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fileview_fragment_layout, container, false);
        ImageView ivFileView = rootView.findViewById(R.id.ivFileView);
        TextView tvFileViewName = rootView.findViewById(R.id.tvFileViewName);

        // The fragment must be created with arguments holding isMyDeck and object, and the cast
        // below must match the flag.
        boolean isMyDeck = getArguments().getBoolean("isMyDeck");
        // These are final so the click listener below can capture them.
        final String path, id;
        int type;
        if (isMyDeck) {
            FileModel fileModel = (FileModel) getArguments().getSerializable("object");
            path = fileModel.getFilePath();
            id = String.valueOf(fileModel.getFileId());
            type = fileModel.getType();
            tvFileViewName.setText(fileModel.getFileName());
            // Only type 1 is loaded as an image; own-deck loads pass true and the file id as the
            // last two arguments, while gallery loads pass false and 0.
            if (type == 1)
                FileFormatHelper.getInstance().loadNormalImage(getActivity(), 500, path, ivFileView, false, false, false, true, fileModel.getFileId());
        } else {
            GalleryModel galleryModel = (GalleryModel) getArguments().getSerializable("object");
            path = galleryModel.getPath();
            id = galleryModel.getId();
            type = galleryModel.getType();
            // An edited name that is null, empty or only whitespace falls back to the original
            // file name.
            tvFileViewName.setText(galleryModel.getEditedFileName() != null && !galleryModel.getEditedFileName().trim().isEmpty()
                    ? galleryModel.getEditedFileName() : galleryModel.getFileName());
            if (type == 1)
                FileFormatHelper.getInstance().loadNormalImage(getActivity(), 500, path, ivFileView, false, false, false, false, 0);
        }
        // Every non-image type gets the icon chosen by its type alone.
        if (type != 1)
            ivFileView.setImageResource(Helper.getInstance().getAttachmentIcon(type));
        ivFileView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Navigation.getInstance().openFiles(getActivity(), path, id);
            }
        });
        return rootView;
    }
}
