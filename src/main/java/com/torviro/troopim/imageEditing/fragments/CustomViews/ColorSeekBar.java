/*
 * A custom slider that draws its seed colours as a gradient bar with a round thumb filled with the
 * picked colour. position is the one piece of state that both drawing and getColor read: touch
 * sets it from the finger's x, and setMaxPosition can only lower it. Seeds come from a resource
 * array, with black, white and red as the default. While disabled, touches are ignored and the
 * thumb takes the disabled colour.
 */
package com.torviro.troopim.imageEditing.fragments.CustomViews;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A horizontal bar of colour seeds blended into each other; touching it picks the colour under the
 * finger at a position from 0 to maxPosition.
 */
public class ColorSeekBar extends View {

    public interface OnColorChangeListener {
        void onColorChangeListener(int colorBarPosition, int alphaBarPosition, int color);
    }

    private int[] colorSeeds = {Color.BLACK, Color.WHITE, Color.RED};
    private int maxPosition = 100;
    private int position = 0;
    private float thumbHeight = 30;
    private int disabledColor = Color.GRAY;
    private OnColorChangeListener listener;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setColorSeeds(int resId) {
        // Entries that are not colours read as black. An empty array keeps the previous seeds, so
        // colorSeeds is never empty, which getColor relies on when it reads index 0.
        TypedArray array = getResources().obtainTypedArray(resId);
        int[] colors = new int[array.length()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = array.getColor(i, Color.BLACK);
        }
        // A TypedArray from obtainTypedArray must be recycled once it has been read.
        array.recycle();
        if (colors.length > 0) {
            colorSeeds = colors;
        }
        invalidate();
    }

    public void setThumbHeight(float thumbHeight) {
        this.thumbHeight = thumbHeight;
        // A new layout is needed because onMeasure derives the height from thumbHeight.
        requestLayout();
    }

    public void setMaxPosition(int maxPosition) {
        this.maxPosition = maxPosition;
        // A shrinking maximum pulls position down with it: position 80 with a new maximum of 50
        // becomes 50.
        position = Math.min(position, maxPosition);
    }

    public void setDisabledColor(int disabledColor) {
        this.disabledColor = disabledColor;
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    /**
     * The seed colours blended linearly at the current position.
     */
    public int getColor() {
        if (!isEnabled()) {
            return disabledColor;
        }
        // With a single seed there is no pair to blend, and a maximum of 0 or less would divide by
        // zero below.
        if (colorSeeds.length == 1 || maxPosition <= 0) {
            return colorSeeds[0];
        }
        // With the seeds black, white and red, a maximum of 100 and position 75, at is 1.5, so i
        // is 1 and t is 0.5. That blends white and red halfway into argb(255, 255, 128, 128).
        float at = (float) position / maxPosition * (colorSeeds.length - 1);
        // At the full position, at equals length - 1, so i is capped at length - 2 with t = 1,
        // which gives exactly the last seed instead of an index past the end.
        int i = Math.min((int) at, colorSeeds.length - 2);
        float t = at - i;
        int a = colorSeeds[i], b = colorSeeds[i + 1];
        return Color.argb(mix(Color.alpha(a), Color.alpha(b), t), mix(Color.red(a), Color.red(b), t),
                mix(Color.green(a), Color.green(b), t), mix(Color.blue(a), Color.blue(b), t));
    }

    private static int mix(int from, int to, float t) {
        return Math.round(from + (to - from) * t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is twice the thumb size (60 px for the default 30), resolved against the
        // parent's spec; the width is whatever the parent offers.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize((int) (thumbHeight * 2), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float pad = thumbHeight / 2, cy = getHeight() / 2f;
        // The gradient is inset by half a thumb at each end so the thumb's centre can reach both
        // ends, and it spaces the seeds evenly, matching the linear blend in getColor.
        barPaint.setShader(new LinearGradient(pad, 0, getWidth() - pad, 0, colorSeeds, null, Shader.TileMode.CLAMP));
        // The bar is a third of the thumb size thick and centred vertically.
        canvas.drawRect(pad, cy - thumbHeight / 6, getWidth() - pad, cy + thumbHeight / 6, barPaint);
        thumbPaint.setColor(getColor());
        // This mirrors the touch mapping below; the max with 1 keeps a maximum of 0 from dividing
        // by zero.
        float x = pad + (getWidth() - 2 * pad) * position / Math.max(1, maxPosition);
        canvas.drawCircle(x, cy, thumbHeight / 2, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        float pad = thumbHeight / 2, width = Math.max(1, getWidth() - 2 * pad);
        // The finger's x is mapped into 0..1 across the inset bar and scaled: with a width of 330
        // and a pad of 15, x = 165 gives 150/300 = 0.5, so position 50.
        position = Math.round(Math.max(0, Math.min(1, (event.getX() - pad) / width)) * maxPosition);
        invalidate();
        if (listener != null) {
            // The listener fires on every touch event, including moves and the final up, and alpha
            // is always reported as 255.
            listener.onColorChangeListener(position, 255, getColor());
        }
        return true;
    }
}
