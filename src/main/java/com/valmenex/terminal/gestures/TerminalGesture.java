/*
 * Turns a GestureDetector's callbacks into the terminal's own click, double-click and long-press
 * events. Any event that arrives while no listener is set is dropped.
 */
package com.valmenex.terminal.gestures;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Passes a confirmed single tap, a double tap and a long press on the terminal view to its
 * listener.
 */
public class TerminalGesture extends GestureDetector.SimpleOnGestureListener {

    private OnTerminalGestureListener mOnGesture;

    public TerminalGesture() {
    }

    public void setOnGesture(OnTerminalGestureListener listener) {
        mOnGesture = listener;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning true claims the gesture at its first touch, so the detector reports the touch
        // as handled and the view keeps getting the rest of the sequence.
        return true;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // A tap is confirmed only when no second tap follows within the double-tap timeout, so a
        // double tap never also fires onClick.
        if (mOnGesture != null) {
            mOnGesture.onClick();
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        if (mOnGesture != null) {
            mOnGesture.onDoubleClick();
        }
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        if (mOnGesture != null) {
            mOnGesture.onLongPress(e);
        }
    }
}
