/*
 * An item decoration that gives every RecyclerView item the same space on its left, right and
 * bottom, and top space only for the item at layout position 0.
 */
package com.torviro.troopim.Helper;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpacesItemDecoration extends RecyclerView.ItemDecoration {

    private int space;

    public SpacesItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view,
                               RecyclerView parent, RecyclerView.State state) {
        outRect.left = space;
        outRect.right = space;
        outRect.bottom = space;

        // Add top margin only for the first item to avoid double space between items
        if(parent.getChildLayoutPosition(view) == 0) {
            outRect.top = space;
        } else {
            // Later items get no top offset, so with a space of 10 the gap between rows comes only
            // from the previous item's bottom and stays 10.
            outRect.top = 0;
        }
    }
}
