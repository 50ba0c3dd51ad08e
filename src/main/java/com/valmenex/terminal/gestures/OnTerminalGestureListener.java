/*
 * Callbacks for long-press, single-click and double-click touch events.
 */
package com.valmenex.terminal.gestures;

import android.view.MotionEvent;

public interface OnTerminalGestureListener {

   public void onLongPress(MotionEvent e);
   public void onClick();
   public void onDoubleClick();
}
