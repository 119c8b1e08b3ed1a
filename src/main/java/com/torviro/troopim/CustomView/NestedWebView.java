/*
 * Lets a WebView sit inside a nested-scrolling parent. Each touch stream starts a vertical nested
 * scroll. Every move first offers its distance to the parent, and the event, shifted by what the
 * parent took, then goes on to the WebView's own scrolling. lastY and the two arrays carry state
 * from one event to the next.
 */
package com.torviro.troopim.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * A WebView inside a scrolling parent: vertical drags are offered to the parent first, through
 * nested scrolling, and the page scrolls with what the parent leaves.
 */
public class NestedWebView extends WebView {

    private int lastY;
    private final int[] consumed = new int[2];
    private final int[] offset = new int[2];

    public NestedWebView(Context context) {
        this(context, null);
    }

    public NestedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int y = (int) event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(SCROLL_AXIS_VERTICAL);
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive dy means the finger moved up; lastY 500 and y 480 give dy 20.
                int dy = lastY - y;
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) {
                    // Shifting the event by the consumed distance hides from the WebView the part
                    // of the drag the parent used; if the parent consumed all 20, y becomes 500
                    // again and the page does not move.
                    event.offsetLocation(0, consumed[1]);
                }
                // offset holds how far this view moved on screen during the parent's scroll;
                // subtracting it keeps the next dy in the same frame.
                lastY = y - offset[1];
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                stopNestedScroll();
                break;
        }
        return super.onTouchEvent(event);
    }
}
