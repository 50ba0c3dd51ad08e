/*
 * Keeps a checked flag on an image view, which each click flips through toggle, and reports each
 * change to one optional listener.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Checkable;
import android.widget.ImageView;

/**
 * Image that toggles its checked state on each click, like the star of the host editor; the
 * listener hears only real changes of the state.
 */
public class CheckableImageView extends ImageView implements Checkable {

    private boolean mChecked;
    private OnCheckedChangeListener mOnCheckedChangeListener;

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableImageView view, boolean isChecked);
    }

    public CheckableImageView(Context context) {
        super(context);
    }

    public CheckableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnCheckedChangeListener(OnCheckedChangeListener listener) {
        mOnCheckedChangeListener = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the state it already has does nothing, so the listener never hears the same
        // value twice in a row.
        if (mChecked != checked) {
            mChecked = checked;
            if (mOnCheckedChangeListener != null) {
                mOnCheckedChangeListener.onCheckedChanged(this, mChecked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return mChecked;
    }

    @Override
    public void toggle() {
        setChecked(!mChecked);
    }

    @Override
    public boolean performClick() {
        // The flag flips before the base click runs, so an OnClickListener called from
        // super.performClick already reads the new state.
        toggle();
        return super.performClick();
    }
}
