/*
 * Builds a filter picker entirely in code, with no layout file. There is one row per PhotoFilter
 * value, in declaration order, and each row shows a small scaled copy of the source image above
 * the filter's name. The thumbnail is scaled once in the constructor, and each bind renders its
 * preview from it. A null source bitmap leaves the images empty but still lists every filter. Taps
 * pass the PhotoFilter straight to FilterListener.
 */
package com.torviro.troopim.imageEditing.fragments.Adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.imageEditing.fragments.Listeners.FilterListener;

import ja.burhanrashid52.photoeditor.PhotoFilter;

/**
 * One thumbnail of the image per filter; a tap hands the filter to the listener.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {
    private static final int THUMB_SIZE = 150;
    private final FilterListener mFilterListener;
    private final Context context;
    private final Bitmap thumbnail;
    private final PhotoFilter[] filters = PhotoFilter.values();

    public FilterAdapter(FilterListener filterListener, Bitmap bitmap, Context context) {
        this.mFilterListener = filterListener;
        this.context = context;
        // The width is fixed at 150 and the height keeps the aspect ratio: a 1200x800 source gives
        // 150*800/1200 = 100, so 150x100. The inner max prevents division by zero, and the outer
        // max keeps the height at least 1, so a 3000x1 source gives 0, which becomes 1.
        this.thumbnail = bitmap == null ? null : Bitmap.createScaledBitmap(bitmap, THUMB_SIZE,
                Math.max(1, THUMB_SIZE * bitmap.getHeight() / Math.max(1, bitmap.getWidth())), true);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LinearLayout item = new LinearLayout(context);
        item.setOrientation(LinearLayout.VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setPadding(8, 8, 8, 8);
        ImageView image = new ImageView(context);
        // The image slot is a 150x150 px square whatever the thumbnail's aspect ratio.
        item.addView(image, new LinearLayout.LayoutParams(THUMB_SIZE, THUMB_SIZE));
        TextView name = new TextView(context);
        name.setGravity(Gravity.CENTER);
        item.addView(name);
        return new ViewHolder(item, image, name);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final PhotoFilter filter = filters[position];
        // BLACK_WHITE is shown as "BLACK WHITE".
        holder.name.setText(filter.name().replace('_', ' '));
        if (thumbnail != null) {
            // For the four matrix cases, each bind allocates a new preview bitmap; every other
            // filter shares the one thumbnail.
            holder.image.setImageBitmap(preview(filter));
        }
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mFilterListener.onFilterSelected(filter);
            }
        });
    }

    /**
     * A colour-matrix look-alike of the filter for its thumbnail: grey for the black-and-white
     * kinds, sepia, negative, and the plain image for the others.
     */
    private Bitmap preview(PhotoFilter filter) {
        ColorMatrix cm = new ColorMatrix();
        switch (filter) {
            case BLACK_WHITE:
            case GRAY_SCALE:
            case DOCUMENTARY:
                cm.setSaturation(0);
                break;
            case SEPIA:
                cm.setSaturation(0);
                // Applied after desaturation, the last column adds +40 to red, +20 to green and
                // -20 to blue. A grey of 100 becomes (140, 120, 80).
                cm.postConcat(new ColorMatrix(new float[]{1, 0, 0, 0, 40, 0, 1, 0, 0, 20, 0, 0, 1, 0, -20, 0, 0, 0, 1, 0}));
                break;
            case NEGATIVE:
                // set replaces the identity matrix, so each channel c becomes 255 - c while alpha
                // is kept: 200 becomes 55.
                cm.set(new float[]{-1, 0, 0, 0, 255, 0, -1, 0, 0, 255, 0, 0, -1, 0, 255, 0, 0, 0, 1, 0});
                break;
            default:
                // These filters have no matrix look-alike, so the preview is the unmodified
                // thumbnail.
                return thumbnail;
        }
        Bitmap result = Bitmap.createBitmap(thumbnail.getWidth(), thumbnail.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        // Drawing through a paint with the colour filter applies the matrix to every pixel of the
        // copy and leaves the thumbnail untouched.
        new Canvas(result).drawBitmap(thumbnail, 0, 0, paint);
        return result;
    }

    @Override
    public int getItemCount() {
        return filters.length;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final TextView name;

        ViewHolder(@NonNull View itemView, ImageView image, TextView name) {
            super(itemView);
            this.image = image;
            this.name = name;
        }
    }
}
