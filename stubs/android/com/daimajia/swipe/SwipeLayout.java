// Stand-in for the SwipeLayout library's com.daimajia.swipe.SwipeLayout (its AAR is not served for AndroidX).
// Only the members the app calls: the last child is the surface, which a horizontal drag moves aside to show the
// view added with addDrag, or else the first child, under the surface; close() moves it back. A drag past the touch
// slop, more across than down, toward the side that opens the row (or any way on an open row), is claimed from the
// parents before a pager's (wider) paging slop takes it; another one is left to them.
package com.daimajia.swipe;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class SwipeLayout extends FrameLayout {

    public enum ShowMode { LayDown, PullOut }

    public enum DragEdge { Left, Right, Top, Bottom }

    private boolean swipeEnabled = true;
    private DragEdge dragEdge = DragEdge.Right;
    private View bottomView;
    private float downX, downY;

    public SwipeLayout(Context context) {
        super(context);
    }

    public SwipeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setSwipeEnabled(boolean enabled) {
        swipeEnabled = enabled;
    }

    public void setShowMode(ShowMode mode) {
    }

    public void addDrag(DragEdge edge, View child) {
        dragEdge = edge;
        bottomView = child;
    }

    private View surface() {
        return getChildCount() > 0 ? getChildAt(getChildCount() - 1) : null;
    }

    public void close() {
        if (surface() != null) surface().setTranslationX(0);
    }

    private boolean dragged(MotionEvent ev) {
        float dx = Math.abs(ev.getX() - downX);
        if (!swipeEnabled || dx <= ViewConfiguration.get(getContext()).getScaledTouchSlop() || dx <= Math.abs(ev.getY() - downY)) return false;
        if (surface().getTranslationX() == 0 && (ev.getX() < downX) != (dragEdge == DragEdge.Right)) return false;
        getParent().requestDisallowInterceptTouchEvent(true);
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = ev.getX();
            downY = ev.getY();
        }
        return ev.getActionMasked() == MotionEvent.ACTION_MOVE && dragged(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        View surface = surface();
        if (!swipeEnabled || surface == null) return super.onTouchEvent(ev);
        int width = (bottomView != null ? bottomView : getChildAt(0)).getWidth();
        float dx = ev.getX() - downX;
        float open = dragEdge == DragEdge.Right ? -width : width;
        if (ev.getActionMasked() == MotionEvent.ACTION_MOVE) {
            surface.setTranslationX(dragEdge == DragEdge.Right ? Math.max(open, Math.min(0, dx)) : Math.min(open, Math.max(0, dx)));
        } else if (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            surface.setTranslationX(Math.abs(surface.getTranslationX()) > width / 2f ? open : 0);
        }
        return true;
    }
}
