/*
 * Draws one filled, anti-aliased red circle centred in the view; its diameter is the stroke width,
 * capped at the view's shorter side.
 */
package com.torviro.troopim.imageEditing.fragments.CustomViews;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A dot showing the pen's colour and width.
 */
public class PaintModeView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float strokeWidth = 10;

    public PaintModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.RED);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With strokeWidth 10, a 40x60 view gives radius 5, while a 6x60 view caps it to radius 3.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, Math.min(strokeWidth, Math.min(getWidth(), getHeight())) / 2f, paint);
    }
}
