/*
 * Stands in for AmazingListView of the AmazingListView library (com.foound.widget), which is not
 * served: a ListView over an AmazingAdapter that keeps the current section's header pinned at its
 * top while scrolling, pushed up by the next section's header.
 */
package com.foound.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

public class AmazingListView extends ListView {

    private View mHeaderView;
    private boolean mHeaderVisible;
    private int mHeaderWidth;
    private int mHeaderHeight;
    private AmazingAdapter mAdapter;

    public AmazingListView(Context context) {
        super(context);
    }

    public AmazingListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AmazingListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPinnedHeaderView(View view) {
        mHeaderView = view;
        if (mHeaderView != null) {
            setFadingEdgeLength(0);
        }
        requestLayout();
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        mAdapter = (AmazingAdapter) adapter;
        setOnScrollListener(mAdapter);
        super.setAdapter(adapter);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mHeaderView != null) {
            measureChild(mHeaderView, widthMeasureSpec, heightMeasureSpec);
            mHeaderWidth = mHeaderView.getMeasuredWidth();
            mHeaderHeight = mHeaderView.getMeasuredHeight();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mHeaderView != null) {
            mHeaderView.layout(0, 0, mHeaderWidth, mHeaderHeight);
            configureHeaderView(getFirstVisiblePosition());
        }
    }

    /** Places and fills the pinned header for the first row shown. */
    void configureHeaderView(int position) {
        if (mHeaderView == null || mAdapter == null) {
            return;
        }
        switch (mAdapter.getPinnedHeaderState(position)) {
            case AmazingAdapter.PINNED_HEADER_GONE:
                mHeaderVisible = false;
                break;
            case AmazingAdapter.PINNED_HEADER_VISIBLE:
                mAdapter.configurePinnedHeader(mHeaderView, position, 255);
                placeHeader(0);
                break;
            case AmazingAdapter.PINNED_HEADER_PUSHED_UP:
                View first = getChildAt(0);
                int y = 0;
                int alpha = 255;
                if (first != null && first.getBottom() < mHeaderHeight) {
                    y = first.getBottom() - mHeaderHeight;
                    alpha = 255 * (mHeaderHeight + y) / mHeaderHeight;
                }
                mAdapter.configurePinnedHeader(mHeaderView, position, alpha);
                placeHeader(y);
                break;
        }
    }

    private void placeHeader(int y) {
        if (mHeaderView.getTop() != y) {
            mHeaderView.layout(0, y, mHeaderWidth, mHeaderHeight + y);
        }
        mHeaderVisible = true;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (mHeaderVisible) {
            drawChild(canvas, mHeaderView, getDrawingTime());
        }
    }
}
