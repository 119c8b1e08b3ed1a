/*
 * Shows an array of color strings as a grid of clickable swatches. Clicking a swatch plays the
 * expand_in animation and, once it ends, reports the position, view and color string to the
 * hosting Context. The Context passed in must implement OnAnimationComplete, because the
 * constructor casts it to that type.
 */
package com.torviro.troopim.Helper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.recyclerview.widget.RecyclerView;

import com.torviro.troopim.R;

public class ColorGridAdapter extends RecyclerView.Adapter<ColorGridAdapter.ColorHolder> {
    String[] colors;
    Context context;
    public interface OnAnimationComplete {
        void onAnimationCompleted(int position, View view, String color);
    }

    OnAnimationComplete onAnimationComplete;

    public ColorGridAdapter(Context context, String[] colors) {
        this.colors = colors;
        this.context = context;
        onAnimationComplete = (OnAnimationComplete) context;
    }

    @Override
    public ColorHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View colorPickertemplate = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.color_item_view, parent, false);
        return new ColorHolder(colorPickertemplate);
    }

    @Override
    public void onBindViewHolder(ColorHolder holder, int position) {
        // Color.parseColor throws IllegalArgumentException for any string it cannot parse, such as
        // a hex value without its leading #.
        holder.colorview.setBackgroundColor(Color.parseColor(colors[position]));
        holder.colorview.setTag(position);
    }

    @Override
    public int getItemCount() {
        // The item count follows the array length; the array is held by reference, so later
        // changes to it show on the next bind.
        return colors.length;
    }

    public class ColorHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        View colorview;

        public ColorHolder(View itemView) {
            super(itemView);
            colorview = itemView.findViewById(R.id.colorview);
            // One listener per holder, set once here rather than on every bind.
            colorview.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            final Animation animation1 = AnimationUtils.loadAnimation(v.getContext(), R.anim.expand_in);
            v.startAnimation(animation1);
            animation1.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // getAdapterPosition is read when the animation ends rather than when the
                    // swatch is clicked, so it gives the holder's position at that moment.
                    onAnimationComplete.onAnimationCompleted(getAdapterPosition(), v, colors[getAdapterPosition()]);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }
}
