/*
 * A tab strip that reads the "terminal_tabs_settings" preference once, at construction, and uses
 * that mode string to decide how its own visibility answers requests. The modes compared are
 * "show_always", "show_time" and "hide". In "show_time" mode, showTabs shows the strip and then
 * starts a fade-out, and a touch listener shows it again on drag. The fade's end listener is what
 * finally hides the view. setStateTerminalTabs changes the mode later, but it does not add or
 * remove the touch listener installed at construction.
 */
package com.server.auditor.ssh.client.widget;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.astuetz.PagerSlidingTabStrip;
import com.server.auditor.ssh.client.R;

public class TerminalViewPagerTabs extends PagerSlidingTabStrip {
    /**
     * Current mode string; it defaults to "show_always" when the preference has never been set.
     */
    private String mStateSharedPrefs;
    private Animation mAlphaAnimationOut;

    /**
     * GONE hides at once, GONE_ANIMATE fades out only in "show_time" mode, and VISIBLE shows the
     * strip unless the mode is "hide".
     */
    public enum Visibility {
        GONE,
        GONE_ANIMATE,
        VISIBLE
    }

    public TerminalViewPagerTabs(Context context) {
        super(context);
        initTerminalTabs(context);
    }

    public TerminalViewPagerTabs(Context context, AttributeSet attrs) {
        super(context, attrs);
        initTerminalTabs(context);
    }

    public TerminalViewPagerTabs(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initTerminalTabs(context);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Skips the strip's own drawing in the layout editor.
        if (!isInEditMode()) {
            super.onDraw(canvas);
        }
    }

    private void initTerminalTabs(Context context) {
        // Must run before initTouchListener, which installs the listener only when the mode read
        // here is "show_time".
        initState(context);
        // Shrinks the inherited text size by 2, in whatever units getTextSize returns.
        setTextSize(getTextSize() - 2);
        initTouchListener();

        mAlphaAnimationOut = AnimationUtils.loadAnimation(context,
                R.anim.alpha_terminal_tab_out_animation);
        mAlphaAnimationOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The fade only animates alpha, so the view is actually hidden here once the fade
                // finishes.
                TerminalViewPagerTabs.super.setVisibility(View.GONE);
            }
        });
    }

    private void initState(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        mStateSharedPrefs = sharedPreferences.getString("terminal_tabs_settings",
                "show_always");
    }

    public void setVisibility(TerminalViewPagerTabs.Visibility state) {
        switch (state) {
            case GONE:
                // Stops any running fade and removes it from the view before hiding.
                if (mAlphaAnimationOut != null) {
                    mAlphaAnimationOut.cancel();
                    clearAnimation();
                }
                super.setVisibility(View.GONE);
                break;
            case GONE_ANIMATE:
                // In any other mode this request does nothing, so the strip stays as it is.
                if (mStateSharedPrefs.equals("show_time")) {
                    TerminalViewPagerTabs.super.startAnimation(mAlphaAnimationOut);
                }
                break;
            case VISIBLE:
                // The fade is cancelled before the view is made visible, so a running fade does
                // not go on to hide it again.
                if (!mStateSharedPrefs.equals("hide")) {
                    if (mAlphaAnimationOut != null) {
                        mAlphaAnimationOut.cancel();
                    }
                    super.setVisibility(View.VISIBLE);
                }
                break;
            default:
                break;
        }
    }

    public void showTabs() {
        // "show_time" shows the strip and then fades it out; "hide" or an unknown mode does
        // nothing.
        if (mStateSharedPrefs.equals("show_always")) {
            setVisibility(Visibility.VISIBLE);
        } else if (mStateSharedPrefs.equals("show_time")) {
            setVisibility(Visibility.VISIBLE);
            setVisibility(Visibility.GONE_ANIMATE);
        }
    }

    private void initTouchListener() {
        if (mStateSharedPrefs.equals("show_time")) {
            setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only drag moves bring the tabs back; returning false lets the strip still
                    // handle the touch normally.
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                         showTabs();
                    }
                    return false;
                }

            });
        }
    }

    public void setStateTerminalTabs(String state) {
        // Changes how later visibility requests behave.
        mStateSharedPrefs = state;
    }

    public String getStateTerminalTabs() {
        return mStateSharedPrefs;
    }
}
