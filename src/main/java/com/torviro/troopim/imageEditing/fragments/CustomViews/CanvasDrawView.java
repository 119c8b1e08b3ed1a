/*
 * Keeps every stroke as a Path with its own Paint in two parallel lists and repaints the whole
 * list into an offscreen bitmap after each change; onDraw only copies that bitmap. A stroke starts
 * on touch down with the colour and width set at that moment, and that down clears the redo lists,
 * so redo only works until the next stroke. getBitmap returns the bitmap field itself, which later
 * strokes keep changing. The bitmap is rebuilt whenever the view's size stops matching it.
 */
package com.torviro.troopim.imageEditing.fragments.CustomViews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.torviro.troopim.HandlerHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The pen layer: strokes drawn with the finger onto a transparent bitmap of the view's size.
 * Undo moves the last stroke to the redo list and tells the pen screen (message 0) to show redo.
 */
public class CanvasDrawView extends View {
    /**
     * paths and paints stay index-aligned: every add and remove below touches both lists at once.
     */
    private final List<Path> paths = new ArrayList<>();
    private final List<Paint> paints = new ArrayList<>();
    /**
     * The undone lists act as stacks, so the last stroke undone is the first one redone.
     */
    private final List<Path> undonePaths = new ArrayList<>();
    private final List<Paint> undonePaints = new ArrayList<>();
    /**
     * Changing the colour or width only affects later strokes, because each stroke copies them
     * into its own Paint on touch down.
     */
    private int paintColor = Color.RED;
    private float strokeWidth = 10;
    private Path currentPath;
    private Bitmap bitmap;
    private Canvas bitmapCanvas;

    public CanvasDrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPaintColor(int color) {
        paintColor = color;
    }

    public void setPaintStrokeWidth(float width) {
        strokeWidth = width;
    }

    public void undo() {
        if (!paths.isEmpty()) {
            undonePaths.add(paths.remove(paths.size() - 1));
            undonePaints.add(paints.remove(paints.size() - 1));
            redraw();
            if (HandlerHolder.penFragmentHandler != null) {
                // The message is sent only when a stroke was actually undone; what is 0 and obj is
                // the current paintColor as an Integer.
                Message message = Message.obtain(HandlerHolder.penFragmentHandler, 0, paintColor);
                message.sendToTarget();
            }
        }
    }

    public void redo() {
        if (!undonePaths.isEmpty()) {
            paths.add(undonePaths.remove(undonePaths.size() - 1));
            paints.add(undonePaints.remove(undonePaints.size() - 1));
            redraw();
        }
    }

    /**
     * The strokes so far, in view coordinates.
     */
    public Bitmap getBitmap() {
        ensureBitmap();
        return bitmap;
    }

    private void ensureBitmap() {
        // Bitmap.createBitmap rejects zero sizes, so a view that has not been laid out yet gets a
        // 1x1 bitmap, which is replaced once the size is known.
        int w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        if (bitmap == null || bitmap.getWidth() != w || bitmap.getHeight() != h) {
            bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmapCanvas = new Canvas(bitmap);
            // The new bitmap starts empty, so the kept strokes are repainted onto it at their
            // original coordinates.
            redraw();
        }
    }

    private void redraw() {
        // When no canvas exists yet, ensureBitmap creates one and then calls redraw itself. The
        // return prevents drawing twice, and there is no loop because the canvas exists by then.
        if (bitmapCanvas == null) {
            ensureBitmap();
            return;
        }
        // CLEAR wipes the bitmap to full transparency; without it, undone strokes would stay
        // visible under the rest.
        bitmapCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        for (int i = 0; i < paths.size(); i++) {
            bitmapCanvas.drawPath(paths.get(i), paints.get(i));
        }
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        ensureBitmap();
        float x = event.getX(), y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(paintColor);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeJoin(Paint.Join.ROUND);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeWidth(strokeWidth);
                currentPath = new Path();
                currentPath.moveTo(x, y);
                // The zero-length segment lets a tap with no movement still leave a dot through
                // the round cap.
                currentPath.lineTo(x, y);
                paths.add(currentPath);
                paints.add(paint);
                undonePaths.clear();
                undonePaints.clear();
                break;
            case MotionEvent.ACTION_MOVE:
                if (currentPath != null) {
                    currentPath.lineTo(x, y);
                }
                break;
            default:
                // UP, CANCEL and a second finger's POINTER_DOWN all end the stroke, and later MOVE
                // events are ignored until the next DOWN.
                currentPath = null;
        }
        // Every touch event repaints all strokes, so the cost grows with the number of strokes
        // kept.
        redraw();
        return true;
    }
}
