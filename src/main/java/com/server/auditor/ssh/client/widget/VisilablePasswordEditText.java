/*
 * An EditText that shows an icon in its right-hand drawable slot and toggles the input type
 * between hidden and visible password when a touch is released over that icon. It registers itself
 * as its own touch listener and swaps the icon on each toggle.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.server.auditor.ssh.client.R;

public class VisilablePasswordEditText extends EditText implements View.OnTouchListener {
    private Drawable mDrawableIcon;

    public VisilablePasswordEditText(Context context) {
        super(context);
        init();
    }

    public VisilablePasswordEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public VisilablePasswordEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Index 2 of the compound drawables is the right-hand one, in the order left, top, right,
        // bottom.
        mDrawableIcon = getCompoundDrawables()[2];
        if (mDrawableIcon == null) {
            // Falls back to a system icon when no right drawable was set in the layout.
            mDrawableIcon = getResources().getDrawable(android.R.drawable.presence_offline);
        }
        // setCompoundDrawables draws only drawables that already have bounds, so the bounds are
        // set here.
        mDrawableIcon.setBounds(0, 0, mDrawableIcon.getIntrinsicWidth(), mDrawableIcon.getIntrinsicHeight());
        setClearIconVisible(true);
        // A later setOnTouchListener call from outside would replace this listener and turn off
        // the toggle.
        super.setOnTouchListener(this);
    }

    private void changeDrawableIcon(int iddrawable) {
        mDrawableIcon = getResources().getDrawable(iddrawable);
        mDrawableIcon.setBounds(0, 0, mDrawableIcon.getIntrinsicWidth(), mDrawableIcon.getIntrinsicHeight());
        // Keeps the other three drawables and replaces only the right one.
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], mDrawableIcon, getCompoundDrawables()[3]);
        invalidate();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getCompoundDrawables()[2] != null) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // A hit is any x past the icon's left edge; for example, a width of 400, right
                // padding of 16 and an icon 48 wide give x > 336.
                boolean isTapOnDrawable = (event.getX() > getWidth() - getPaddingRight() - mDrawableIcon.getIntrinsicWidth());
                if (isTapOnDrawable) {
                    // 129: hidden password text, 0x91: visible password text
                    if(getInputType() != 129) {
                        setInputType(129);
                        changeDrawableIcon(R.drawable.eye);
                    } else {
                        setInputType(0x00000091);
                        changeDrawableIcon(R.drawable.not_eye);
                    }
                    // Puts the cursor back at the end of the text after the input type change.
                    setSelection(getText().toString().length());
                }
            }
        }
        // Returning false lets the EditText still handle the touch for focus and cursor placement.
        return false;
    }

    protected void setClearIconVisible(boolean visible) {
        Drawable drawable = visible ? mDrawableIcon : null;
        setCompoundDrawables(getCompoundDrawables()[0], getCompoundDrawables()[1], drawable, getCompoundDrawables()[3]);
    }
}
