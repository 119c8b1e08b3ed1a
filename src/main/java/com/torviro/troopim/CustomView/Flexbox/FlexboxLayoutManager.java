/*
 * Arranges a RecyclerView's items into wrapping rows on each layout pass. onLayoutChildren scraps
 * the attached views, then builds one row at a time from the adapter positions, measuring each
 * view to decide where the row breaks. Each finished row is shifted by the free space that
 * justifyContent picks. The direction given at construction mirrors placement inside the content
 * width. setJustifyContent changes the packing and asks for a new pass. The pass lays out all
 * items downward from the top padding, whatever the view's height.
 */
package com.torviro.troopim.CustomView.Flexbox;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Lays a RecyclerView's items out in rows that wrap, like a flex container: direction 0 runs
 * left to right and 1 right to left; justifyContent 0 packs a row at its start, 1 at its end,
 * 2 centres it.
 */
public class FlexboxLayoutManager extends RecyclerView.LayoutManager {

    public static final int ROW = 0, ROW_REVERSE = 1;
    public static final int FLEX_START = 0, FLEX_END = 1, CENTER = 2;

    private final int flexDirection;
    private int justifyContent = FLEX_START;

    public FlexboxLayoutManager(Context context, int flexDirection) {
        this.flexDirection = flexDirection;
    }

    public void setJustifyContent(int justifyContent) {
        this.justifyContent = justifyContent;
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Clearing the old children first keeps getChildCount in step with the views this pass
        // adds, which the placement loop's index arithmetic relies on.
        detachAndScrapAttachedViews(recycler);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        int top = getPaddingTop(), i = 0;
        while (i < state.getItemCount()) {
            // Take the items of one row, then place them.
            int rowStart = i, rowWidth = 0, rowHeight = 0;
            while (i < state.getItemCount()) {
                View view = recycler.getViewForPosition(i);
                addView(view);
                measureChildWithMargins(view, 0, 0);
                int w = getDecoratedMeasuredWidth(view);
                // A view that overflows ends the row unless it is the row's first, so a view wider
                // than the space still gets a row of its own; the overflowing view is removed and
                // the next row fetches position i again.
                if (i > rowStart && rowWidth + w > width) {
                    removeAndRecycleView(view, recycler);
                    break;
                }
                rowWidth += w;
                rowHeight = Math.max(rowHeight, getDecoratedMeasuredHeight(view));
                i++;
            }
            int free = width - rowWidth;
            // Free space sets the row's starting offset: with width 300 and rowWidth 240, free is
            // 60, so CENTER starts at 30, FLEX_END at 60 and FLEX_START at 0.
            int x = justifyContent == CENTER ? free / 2 : justifyContent == FLEX_END ? free : 0;
            for (int p = rowStart; p < i; p++) {
                // The row's views are the last i - rowStart children added, so position p is child
                // getChildCount() - (i - p); with 6 children and a row of positions 3 to 5, p = 3
                // maps to child 3.
                View view = getChildAt(getChildCount() - (i - p));
                int w = getDecoratedMeasuredWidth(view);
                // In reverse, x counts from the right edge: with width 300, x 0 and w 100, the
                // first view spans 200 to 300 past the left padding.
                int left = flexDirection == ROW_REVERSE ? getPaddingLeft() + width - x - w : getPaddingLeft() + x;
                layoutDecoratedWithMargins(view, left, top, left + w, top + getDecoratedMeasuredHeight(view));
                x += w;
            }
            top += rowHeight;
        }
    }
}
