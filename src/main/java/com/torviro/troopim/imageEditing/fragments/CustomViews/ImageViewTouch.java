/*
 * Adds pinch scaling and panning on top of the base view's supplementary matrix, tracking the
 * total zoom in currentScale so it can be clamped. While zoom is on, both gesture detectors see
 * every event, and each handled gesture pushes the combined matrix from getImageViewMatrix back
 * into the view. A new bitmap or display type resets the tracked scale to 1; turning zoom off also
 * clears the supplementary matrix. Panning only applies while zoomed in.
 */
package com.torviro.troopim.imageEditing.fragments.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Adds pinch zoom (1x to 4x) and drag to ImageViewTouchBase while zoom is enabled.
 */
public class ImageViewTouch extends ImageViewTouchBase {
    private static final float MAX_SCALE = 4f;
    private boolean zoomEnabled = true;
    private float currentScale = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public ImageViewTouch(Context context) {
        this(context, null);
    }

    public ImageViewTouch(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The factor is chosen so the total lands inside 1..4: at 3.5 with a detector
                // factor of 1.5, the target 5.25 is clamped to 4, giving a factor of 4/3.5 ≈
                // 1.143.
                float factor = Math.max(1f, Math.min(MAX_SCALE, currentScale * detector.getScaleFactor())) / currentScale;
                currentScale *= factor;
                // Scaling about the focus point keeps the spot between the fingers in place.
                mSuppMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                setImageMatrix(getImageViewMatrix());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (currentScale > 1f) {
                    // The scroll distances run from the current point back to the previous one, so
                    // they are negated to move the image with the finger.
                    mSuppMatrix.postTranslate(-distanceX, -distanceY);
                    setImageMatrix(getImageViewMatrix());
                }
                return true;
            }
        });
    }

    public void setZoom(boolean enabled) {
        zoomEnabled = enabled;
        if (!enabled) {
            currentScale = 1f;
            mSuppMatrix.reset();
            setImageMatrix(getImageViewMatrix());
        }
    }

    @Override
    public void setDisplayType(DisplayType type) {
        // The tracked scale restarts at 1 so the 1x–4x clamp counts from the new display.
        currentScale = 1f;
        super.setDisplayType(type);
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        currentScale = 1f;
        super.setImageBitmap(bm);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!zoomEnabled) {
            // With zoom off, touch handling falls back to the base class.
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        // Returning true keeps the rest of the gesture coming to this view.
        return true;
    }
}
