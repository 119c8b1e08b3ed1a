/*
 * Draws the drawable through a matrix built in two parts. A base matrix scales the drawable by the
 * display type and centres it in the view, and a user matrix for zoom and pan is applied after it.
 * Setting a bitmap or a display type clears the user matrix and rebuilds the base. A layout change
 * rebuilds only the base, so zoom survives a resize. Every rebuild pushes the combined matrix from
 * getImageViewMatrix to the view, and getBitmapRect maps the drawable's bounds through that same
 * matrix.
 */
package com.torviro.troopim.imageEditing.fragments.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that places its bitmap by its own matrix: a base matrix fitting the bitmap to the
 * view, times a user matrix (zoom and pan).
 */
public class ImageViewTouchBase extends AppCompatImageView {

    /**
     * NONE keeps the drawable at scale 1. FIT_TO_SCREEN scales it up or down to fit. FIT_IF_BIGGER
     * only ever shrinks it.
     */
    public enum DisplayType {NONE, FIT_TO_SCREEN, FIT_IF_BIGGER}

    protected final Matrix mBaseMatrix = new Matrix();
    /**
     * Applied after mBaseMatrix, so its translations are in view pixels, not bitmap pixels.
     */
    protected final Matrix mSuppMatrix = new Matrix();
    /**
     * Scratch matrix reused by getImageViewMatrix; callers only ever get a copy of it.
     */
    private final Matrix mDisplayMatrix = new Matrix();
    protected DisplayType mDisplayType = DisplayType.FIT_TO_SCREEN;

    public ImageViewTouchBase(Context context) {
        this(context, null);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to have any effect on drawing.
        setScaleType(ScaleType.MATRIX);
    }

    public void setDisplayType(DisplayType type) {
        mDisplayType = type;
        // Cleared before the rebuild so that an old zoom is not applied on top of the new fit.
        mSuppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        mSuppMatrix.reset();
        updateBaseMatrix();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The size changes only when changed is true. Before the first layout the width is 0, and
        // updateBaseMatrix then leaves the base as identity.
        if (changed) {
            updateBaseMatrix();
        }
    }

    protected void updateBaseMatrix() {
        mBaseMatrix.reset();
        Drawable d = getDrawable();
        int vw = getWidth(), vh = getHeight();
        // With no drawable, a zero view size or a non-positive intrinsic size, the base stays
        // identity and the scale never divides by zero.
        if (d != null && vw > 0 && vh > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            float dw = d.getIntrinsicWidth(), dh = d.getIntrinsicHeight();
            // A 1080x1920 view and a 2160x1440 drawable give min(0.5, 1.333) = 0.5, so the image
            // is drawn 1080x720 and shifted down by (1920 - 720) / 2 = 600.
            float scale = Math.min(vw / dw, vh / dh);
            // Under FIT_IF_BIGGER, a scale above 1 means the drawable is smaller than the view. It
            // stays at natural size but is still centred by the translate below.
            if (mDisplayType == DisplayType.NONE || (mDisplayType == DisplayType.FIT_IF_BIGGER && scale > 1)) {
                scale = 1;
            }
            mBaseMatrix.postScale(scale, scale);
            mBaseMatrix.postTranslate((vw - dw * scale) / 2f, (vh - dh * scale) / 2f);
        }
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Maps bitmap pixels to view coordinates.
     */
    public Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        // Returns a copy so that callers changing it cannot alter mDisplayMatrix.
        return new Matrix(mDisplayMatrix);
    }

    /**
     * Where the bitmap is drawn, in view coordinates.
     */
    public RectF getBitmapRect() {
        Drawable d = getDrawable();
        if (d == null) {
            // An empty rect at the origin when there is no drawable.
            return new RectF();
        }
        RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        getImageViewMatrix().mapRect(rect);
        return rect;
    }
}
