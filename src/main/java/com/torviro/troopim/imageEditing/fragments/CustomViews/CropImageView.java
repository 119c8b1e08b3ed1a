/*
 * Keeps two rects in view coordinates: imageRect, the area the image covers, and cropRect, the
 * frame the user edits. Both start empty and are set together through setCropRect or
 * setRatioCropRect. A touch down picks a drag mode from where the finger lands, and each move
 * applies the finger's change since the previous event. onDraw shades the four bands around
 * cropRect and outlines it. getCropRect returns a copy, so changing the result does not move the
 * frame.
 */
package com.torviro.troopim.imageEditing.fragments.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The crop frame drawn over the image. Dragging inside moves it, dragging near a corner resizes it;
 * it never leaves the image rect and keeps the chosen ratio (width over height, -1 for free).
 */
public class CropImageView extends View {
    /**
     * A corner counts as touched inside an 80x80 square centred on it, strictly less than 40 away
     * on each axis.
     */
    private static final float TOUCH_SLOP = 40f;
    /**
     * Resizing is rejected when it would make either side shorter than 40.
     */
    private static final float MIN_SIZE = 40f;
    private final RectF cropRect = new RectF();
    private final RectF imageRect = new RectF();
    /**
     * setCropRect leaves this value as it is, so a ratio set earlier still governs resizing
     * afterwards.
     */
    private float ratio = -1;
    private final Paint shadePaint = new Paint();
    private final Paint framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int dragMode;
    private float lastX, lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Black with alpha 0x99 (153 of 255) darkens the area outside the frame.
        shadePaint.setColor(0x99000000);
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(4);
    }

    public void setCropRect(RectF rect) {
        // The frame starts out covering the whole image.
        imageRect.set(rect);
        cropRect.set(rect);
        invalidate();
    }

    /**
     * The largest rect of the ratio centred in the image rect; -1 takes the whole image rect.
     */
    public void setRatioCropRect(RectF rect, float ratio) {
        this.ratio = ratio;
        imageRect.set(rect);
        if (ratio <= 0) {
            cropRect.set(rect);
        } else {
            // The frame is sized from the width first and falls back to the height when too tall:
            // a 400x300 rect with ratio 1 gives h = 400 > 300, so the frame is 300x300 and sits 50
            // in from the left edge.
            float w = rect.width(), h = w / ratio;
            if (h > rect.height()) {
                h = rect.height();
                w = h * ratio;
            }
            cropRect.set(rect.centerX() - w / 2, rect.centerY() - h / 2, rect.centerX() + w / 2, rect.centerY() + h / 2);
        }
        invalidate();
    }

    public RectF getCropRect() {
        return new RectF(cropRect);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Top and bottom bands span the full width, while the side bands only span between them,
        // so no area is shaded twice.
        canvas.drawRect(0, 0, getWidth(), cropRect.top, shadePaint);
        canvas.drawRect(0, cropRect.bottom, getWidth(), getHeight(), shadePaint);
        canvas.drawRect(0, cropRect.top, cropRect.left, cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect.right, cropRect.top, getWidth(), cropRect.bottom, shadePaint);
        canvas.drawRect(cropRect, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // 1..4: corners left-top, right-top, right-bottom, left-bottom; 5: move
                dragMode = near(x, y, cropRect.left, cropRect.top) ? 1 : near(x, y, cropRect.right, cropRect.top) ? 2
                        : near(x, y, cropRect.right, cropRect.bottom) ? 3 : near(x, y, cropRect.left, cropRect.bottom) ? 4
                        : cropRect.contains(x, y) ? 5 : 0;
                // The corners are tested before containment, so a touch near a corner resizes even
                // inside the frame; mode 0 ignores moves until the next down.
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = x - lastX, dy = y - lastY;
                if (dragMode == 5) {
                    // The delta is clamped so the frame stops at the image's edge: with a left gap
                    // of 10, a dx of -25 becomes -10.
                    dx = Math.max(imageRect.left - cropRect.left, Math.min(imageRect.right - cropRect.right, dx));
                    dy = Math.max(imageRect.top - cropRect.top, Math.min(imageRect.bottom - cropRect.bottom, dy));
                    cropRect.offset(dx, dy);
                } else if (dragMode > 0) {
                    resize(dx, dy);
                }
                invalidate();
                break;
            default:
                // Up, cancel and other actions end the drag.
                dragMode = 0;
        }
        // The last point is stored for every action, so the first move's delta is measured from
        // the down point.
        lastX = x;
        lastY = y;
        return true;
    }

    private void resize(float dx, float dy) {
        RectF r = new RectF(cropRect);
        // Corners 1 and 4 move the left edge; corners 2 and 3 move the right edge.
        if (dragMode == 1 || dragMode == 4) r.left += dx;
        else r.right += dx;
        if (ratio > 0) {
            // With a ratio, dy is ignored and the height follows the new width from the opposite
            // edge: ratio 2 and width 200 give height 100, with the top corners moving the top
            // edge.
            float h = r.width() / ratio;
            if (dragMode == 1 || dragMode == 2) r.top = r.bottom - h;
            else r.bottom = r.top + h;
        } else if (dragMode == 1 || dragMode == 2) r.top += dy;
        else r.bottom += dy;
        // A step that breaks the minimum size or leaves the image is dropped whole rather than
        // clamped, so a fast drag past the edge stops the frame short of it.
        if (r.width() >= MIN_SIZE && r.height() >= MIN_SIZE && imageRect.contains(r)) {
            cropRect.set(r);
        }
    }

    private boolean near(float x, float y, float px, float py) {
        return Math.abs(x - px) < TOUCH_SLOP && Math.abs(y - py) < TOUCH_SLOP;
    }
}
