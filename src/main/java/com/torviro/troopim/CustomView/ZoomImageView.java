/*
 * Zooms an image between 1x and 5x. A ScaleGestureDetector feeds pinch factors into one Matrix,
 * and one-finger moves while zoomed translate that matrix. At 1x the image shows with FIT_CENTER;
 * when zoomed it switches to MATRIX scaling. The matrix is seeded from the fitted image so the
 * first pinch starts from what is on screen. scale holds the total zoom and decides whether
 * touches are consumed or passed to the default handling.
 */
package com.torviro.troopim.CustomView;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image that pinches between 1x and 5x around the fingers and pans with one finger while
 * zoomed; taps still reach its click listener.
 */
public class ZoomImageView extends AppCompatImageView {

    private final Matrix matrix = new Matrix();
    private float scale = 1f, lastX, lastY;
    private ScaleGestureDetector detector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                // The clamped target divided by the current scale gives the step that lands inside
                // the range; with scale 4 and a pinch factor of 1.5, the target 6 clamps to 5, so
                // factor is 1.25.
                float factor = Math.max(1f, Math.min(5f, scale * d.getScaleFactor())) / scale;
                scale *= factor;
                // Once the zoom is back at 1x the matrix is reset, and applyMatrix returns the
                // view to the fitted picture.
                if (scale == 1f) {
                    matrix.reset();
                } else {
                    matrix.postScale(factor, factor, d.getFocusX(), d.getFocusY());
                }
                applyMatrix();
                return true;
            }
        });
    }

    private void applyMatrix() {
        setScaleType(scale == 1f ? ScaleType.FIT_CENTER : ScaleType.MATRIX);
        if (scale != 1f) setImageMatrix(matrix);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (scale == 1f && getScaleType() != ScaleType.MATRIX) {
            // Start zooming from what is shown, the fitted image.
            matrix.set(getImageMatrix());
        }
        detector.onTouchEvent(event);
        // Panning is skipped while a pinch is in progress, so two-finger moves only scale.
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && scale > 1f && !detector.isInProgress()) {
            matrix.postTranslate(event.getX() - lastX, event.getY() - lastY);
            applyMatrix();
        }
        // The position is stored on every event, including the down, so the first move's delta
        // starts from the touch point.
        lastX = event.getX();
        lastY = event.getY();
        // At 1x and outside a pinch the event goes to the ImageView's own handling, which keeps
        // its click listener working.
        return scale > 1f || detector.isInProgress() || super.onTouchEvent(event);
    }
}
