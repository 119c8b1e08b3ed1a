/*
 * Wraps one OnRotationGestureListener, fixed at construction, whose OnRotation callback receives
 * this detector as its argument.
 */
package com.torviro.troopim.Helper;

/**
 * Reports two-finger rotation gestures to its listener.
 */
public class RotationGestureDetector {
    private final OnRotationGestureListener mListener;

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
    }

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }
}
