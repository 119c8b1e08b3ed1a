/*
 * Feeds every touch on the layout to two detectors. Pinches scale the whole view, clamped between
 * 1x and 4x, through setScaleX and setScaleY. Taps are reported as single or double taps to the
 * TouchLisiners set with setTouchlistenr. The scale builds up across pinches because each one
 * multiplies the stored value.
 */
package com.torviro.troopim.CustomView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.torviro.troopim.listner.TouchLisiners;

/**
 * A call's video frame: pinching scales it between 1x and 4x, single and double taps go to the
 * listener that the call service sets.
 */
public class ZoomableRelativeLayout extends RelativeLayout {

    /**
     * May be null; taps are then still detected but reported to no one.
     */
    private TouchLisiners touchLisiners;
    private float scale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector tapDetector;

    public ZoomableRelativeLayout(Context context) {
        this(context, null);
    }

    public ZoomableRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // With scale 3.5 and a pinch factor of 1.2, the result 4.2 is clamped to 4.
                scale = Math.max(1f, Math.min(4f, scale * detector.getScaleFactor()));
                // Scaling the view itself zooms around its pivot, which is its centre by default,
                // not around the pinch focus.
                setScaleX(scale);
                setScaleY(scale);
                return true;
            }
        });
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (touchLisiners != null) touchLisiners.singleTap();
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (touchLisiners != null) touchLisiners.doubleTap();
                return true;
            }
        });
    }

    public void setTouchlistenr(TouchLisiners touchLisiners) {
        this.touchLisiners = touchLisiners;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        tapDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view even when neither
        // detector used the event, since both need the moves and the up.
        return true;
    }
}
