/*
 * A ListView for use inside a bottom sheet. It takes every touch, and while its content is
 * scrolled away from the top it asks its parent not to intercept, so a drag scrolls the list
 * rather than the sheet.
 */
package com.torviro.troopim.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    @Override
   public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true sends every gesture to this view's onTouchEvent instead of letting its
        // rows handle it first.
        return true;
    }

 @Override
public boolean onTouchEvent(MotionEvent ev) {
        if (canScrollVertically(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }

   /**
    * Traced: first visible position 0 with the first child's top at 0 gives false, first visible
    * position 3 gives true, and an empty list gives false.
    */
   public boolean canScrollVertically(AbsListView absListView) {
        boolean canScroll = false;
        if (absListView != null && absListView.getChildCount()>0) {
            boolean originalScrollTop = !(absListView.getFirstVisiblePosition() == 0 && absListView.getChildAt(0).getTop() == 0);
            boolean originalScrollBottom = originalScrollTop && absListView.getLastVisiblePosition() == absListView.getChildCount();
            canScroll = originalScrollTop || originalScrollBottom;
        }
        return canScroll;
    }
}
