/*
 * Computes the offset, extent and range a RecyclerView layout manager reports for its scrollbar,
 * using the first and last laid-out child views. Each method returns 0 when there are no children,
 * no items or a null view. When layoutReversed is false, all three values are item counts. When it
 * is true, they are pixel estimates based on the average decorated size of the visible items.
 * Callers must pass the same flag to all three so the values share units.
 */
package com.torviro.troopim.CustomView;

import android.view.View;

import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

 class ScrollbarHelper {
    static int computeScrollOffset(
            RecyclerView.State state,
            OrientationHelper orientation,
            View startChildren,
            View endChildren,
            RecyclerView.LayoutManager lm,
            boolean layoutReversed,
            boolean reverseLayout) {
        if (lm.getChildCount() == 0 || state.getItemCount() == 0 || startChildren == null ||
                endChildren == null) {
            return 0;
        }
        // Min and max are taken because startChildren may hold the higher adapter position.
        int minPosition = Math.min(lm.getPosition(startChildren), lm.getPosition(endChildren));
        int maxPosition = Math.max(lm.getPosition(startChildren), lm.getPosition(endChildren));
        int itemCount;
        // Counts the items scrolled past. With reverseLayout these are the items after
        // maxPosition, so 50 items and a max of 14 give 35. Otherwise they are the items before
        // minPosition, so a min of 10 gives 10.
        if (reverseLayout) {
            itemCount = Math.max(0, state.getItemCount() - maxPosition - 1);
        } else {
            itemCount = Math.max(0, minPosition);
        }
        if (!layoutReversed) {
            return itemCount;
        }
        int laidOutArea = Math.abs(orientation.getDecoratedEnd(endChildren) -
                orientation.getDecoratedStart(startChildren));
        int itemRange = Math.abs(lm.getPosition(startChildren) - lm.getPosition(endChildren)) +
                1;
        // For example, views at positions 10 to 14 spanning 500px give 100px per item. The offset
        // is then 10*100 plus how far the first view sits before the start padding, so a start of
        // -30 with 0 padding gives 1030.
        float avgSizePerRow = (float) laidOutArea / itemRange;
        return Math.round((float) itemCount * avgSizePerRow + (float) (orientation
                .getStartAfterPadding() - orientation.getDecoratedStart(startChildren)));
    }

    static int computeScrollExtent(
            RecyclerView.State state,
            OrientationHelper orientation,
            View startChildren,
            View endChildren,
            RecyclerView.LayoutManager lm,
            boolean layoutReversed) {
        if (lm.getChildCount() == 0 || state.getItemCount() == 0 || startChildren == null ||
                endChildren == null) {
            return 0;
        }
        if (!layoutReversed) {
            return Math.abs(lm.getPosition(startChildren) - lm.getPosition(endChildren)) +
                    1;
        } else {
            int extend = orientation.getDecoratedEnd(endChildren) - orientation
                    .getDecoratedStart(startChildren);
            // Capped at the padded visible space, because the children can extend past it.
            return Math.min(orientation.getTotalSpace(), extend);
        }
    }

    static int computeScrollRange(
            RecyclerView.State state,
            OrientationHelper orientation,
            View startChildren,
            View endChildren,
            RecyclerView.LayoutManager lm,
            boolean layoutReversed) {
        if (lm.getChildCount() == 0 || state.getItemCount() == 0 || startChildren == null ||
                endChildren == null) {
            return 0;
        }
        if (!layoutReversed) {
            return state.getItemCount();
        } else {
            int laidOutArea = orientation.getDecoratedEnd(endChildren) - orientation
                    .getDecoratedStart(startChildren);
            int itemRange = Math.abs(lm.getPosition(startChildren) - lm.getPosition(endChildren))
                    + 1;
            // The same average size times all items, so 500px over 5 views with 50 items gives
            // 5000.
            return (int) ((float) laidOutArea / itemRange * state.getItemCount());
        }
    }

    private ScrollbarHelper() {
    }
}
