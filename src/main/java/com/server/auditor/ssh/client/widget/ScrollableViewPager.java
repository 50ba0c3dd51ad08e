package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping between pages can be switched on; while it is off, touches pass
 * through to the views below.
 */
public class ScrollableViewPager extends ViewPager {

    /**
     * Swiping starts switched on.
     */
    private boolean mScrollEnabled = true;

    public ScrollableViewPager(Context context) {
        super(context);
    }

    public ScrollableViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableScroll() {
        mScrollEnabled = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // While swiping is off, the pager never intercepts, so its children keep every touch.
        return mScrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // It also consumes nothing, so the touch falls through to the views below.
        return mScrollEnabled && super.onTouchEvent(event);
    }
}
