/*
 * Receives commands recognised from touch gestures: four swipe directions, two-finger paging and
 * home/end, a pinch scale, and line scroll offsets.
 */
package com.valmenex.terminal.gestures;

public interface OnSwipeListener {
    public void bottom2top();

    public void top2bottom();

    public void left2right();

    public void right2left();

    public void pageDown();

    public void pageUp();

    public void end();

    public void home();

    void pinch(float f);

    public void scroll(int offset, boolean uiHandler);
}
