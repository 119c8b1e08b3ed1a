/*
 * Makes one view follow a horizontal drag. registerObservedView records the view's resting
 * position and installs this object as its touch listener. onTouch moves the view by the finger's
 * travel since touch-down. When the touch ends or is cancelled, it animates the view back to the
 * resting position. unregisterObservedView removes the listener so the view stops reacting.
 */
package com.torviro.troopim.CustomView.TestingNew;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Drags the observed (top) view of a stack sideways with the finger and brings it back to its
 * place when the finger lifts.
 */
public class SwipeHelper implements View.OnTouchListener {

    private View observedView;
    /**
     * initialX and initialY are the resting position given at registration; downX is the raw
     * screen x at touch-down.
     */
    private float initialX, initialY, downX;

    @SuppressLint("ClickableViewAccessibility")
    public void registerObservedView(View view, float initialX, float initialY) {
        if (view == null) return;
        observedView = view;
        this.initialX = initialX;
        this.initialY = initialY;
        view.setOnTouchListener(this);
    }

    public void unregisterObservedView() {
        if (observedView != null) {
            observedView.setOnTouchListener(null);
        }
        observedView = null;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates are used because event x is relative to the view, which is
                // itself moving.
                downX = event.getRawX();
                // Consuming the down is what lets this listener receive the moves that follow.
                return true;
            case MotionEvent.ACTION_MOVE:
                // With initialX 40, touch-down at 300 and the finger at 360, the view's x becomes
                // 100.
                v.setX(initialX + event.getRawX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                v.animate().x(initialX).y(initialY);
                return true;
        }
        return false;
    }
}
