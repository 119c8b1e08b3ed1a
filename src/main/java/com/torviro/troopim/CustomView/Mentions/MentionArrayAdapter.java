/*
 * Binds contact suggestions to rows of a layout the caller chooses. The ids passed in name the
 * views for the name, an optional second text and the picture. getView fills these views, reusing
 * a recycled row when one is offered. MentionController builds this adapter over its suggestions
 * list and notifies it when that list changes.
 */
package com.torviro.troopim.CustomView.Mentions;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.contacts.model.Contact;

import java.util.List;

/**
 * One row a suggested contact: its name, its designation where the row has a text view for it,
 * and its picture.
 */
public class MentionArrayAdapter<T extends Contact> extends ArrayAdapter<T> {

    /**
     * View ids inside rowLayout; secondId and imageId may match no view in the row, and that part
     * is then skipped.
     */
    private final int rowLayout, nameId, secondId, imageId;

    public MentionArrayAdapter(Context context, int rowLayout, int nameId, int secondId, int imageId, List<T> items) {
        super(context, rowLayout, items);
        this.rowLayout = rowLayout;
        this.nameId = nameId;
        this.secondId = secondId;
        this.imageId = imageId;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        View view = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(rowLayout, parent, false);
        T contact = getItem(position);
        ((TextView) view.findViewById(nameId)).setText(contact.getName());
        View second = view.findViewById(secondId);
        // instanceof is also false for null, so a row with no such view just shows no designation.
        if (second instanceof TextView) {
            ((TextView) second).setText(contact.getDesignation());
        }
        ImageView image = view.findViewById(imageId);
        if (image != null) {
            // Glide shows ic_no_user_pic while the picture loads.
            Glide.with(getContext()).load(contact.getUserPic()).placeholder(R.drawable.ic_no_user_pic).into(image);
        }
        return view;
    }
}
