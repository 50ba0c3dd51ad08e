/*
 * Lays a two-page pager over the terminal activity: page 0 is an empty placeholder and page 1 the
 * hidden fragment. A floating open button on the activity forwards its touches to the pager, so
 * dragging it swipes the hidden page in. The page listener shows or hides the action bar and, once
 * a swipe settles, either restores the activity's layout and button or hands the current
 * connection to the SFTP fragment. The static button view and pending layout params are shared
 * with the static EmptyFragment, which fills them when it inflates. The constructor must run
 * first; enableImageButtonOpenHiddenFragment and setLayoutParamsForDragToggleBtn use the views it
 * looks up.
 */
package com.server.auditor.ssh.client.ssh.terminal;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragment;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.SshBaseFragmentActivity;
import com.server.auditor.ssh.client.adapters.ScreenSlidePagerAdapter;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.fragments.sftp.SftpFragment;
import com.server.auditor.ssh.client.widget.ScrollableViewPager;

import java.util.ArrayList;
import java.util.List;

public class HidenFragmentManager {
    private static final String LOG_TAG = "HidenViewPagerManager";
    private ImageButton mImageButtonOpenHiddenFragment;
    /**
     * This field is static so the static EmptyFragment can store the button it inflates and this
     * class can reach it. It stays null until that page's view is created, and all instances share
     * it.
     */
    private static View mImageButtonOpenHiddenFragmentPage;
    // Applied once the empty page's button has been inflated
    private static RelativeLayout.LayoutParams mLazyLayoutParams;

    private Context mContext;
    private ScrollableViewPager mHiddenFragmentViewPager;
    private Fragment mHiddenFragment;

    /**
     * Set by any page scroll and cleared on a touch-down on the open button, so the touch-up can
     * tell a tap from a drag.
     */
    private boolean isSelected = false;

    public HidenFragmentManager(Context context, Fragment hiddenFragment) {
        mContext = context;
        mHiddenFragment = hiddenFragment;

        initHiddenLayouts(hiddenFragment);
    }

    private void initHiddenLayouts(Fragment sftpFragment) {
        initHiddenViewPager(sftpFragment);
        setMarginToHiddenViewForActionBar();
    }

    public Fragment getHiddenFragment(){
        return mHiddenFragment;
    }

    private void initHiddenViewPager(Fragment sftpFragment) {
        // The context must be a SshBaseFragmentActivity whose layout has the relative,
        // hidden_fragment_view_pager and button_open_hidden_fragment views. Otherwise the cast
        // throws, or the null views fail when used.
        final SshBaseFragmentActivity fragmentActivity = (SshBaseFragmentActivity) mContext;
        List<Fragment> viewsPages = new ArrayList<Fragment>();
        final View relative = fragmentActivity.findViewById(R.id.relative);
        // The listener's page constants depend on this order: the empty page at index 0 and the
        // hidden fragment at index 1.
        Fragment emptyFragment = new EmptyFragment();
        viewsPages.add(emptyFragment);
        viewsPages.add(sftpFragment);
        ScreenSlidePagerAdapter pagerAdapter =
                new ScreenSlidePagerAdapter(fragmentActivity.getSupportFragmentManager());

        pagerAdapter.setFragmentList(viewsPages);

        mHiddenFragmentViewPager = (ScrollableViewPager) fragmentActivity.findViewById(R.id.hidden_fragment_view_pager);

        mHiddenFragmentViewPager.setAdapter(pagerAdapter);
        mHiddenFragmentViewPager.setCurrentItem(0);
        // Raises the activity's layout above the pager so the pager stays behind it until the open
        // button brings the pager forward.
        relative.bringToFront();
        mImageButtonOpenHiddenFragment = (ImageButton) fragmentActivity.findViewById(R.id.button_open_hidden_fragment);

        mHiddenFragmentViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private static final int ID_PAGE_EMPTY_FRAGMENT = 0;
            private static final int ID_PAGE_HIDDEN_FRAGMENT = 1;
            private int mPageSelected = ID_PAGE_EMPTY_FRAGMENT;

            @Override
            public void onPageSelected(int i) {
                ActionBar actionBar = fragmentActivity.getSupportActionBar();
                // Selecting page 0 hides the action bar and re-enables pager scrolling. Selecting
                // page 1 shows the action bar with the SFTP title and an up arrow.
                mPageSelected = i;

                if (mPageSelected == ID_PAGE_EMPTY_FRAGMENT) {
                    actionBar.hide();
                    mHiddenFragmentViewPager.enableScroll();
                } else {
                    actionBar.setTitle(mContext.getResources().getString(R.string.sftp_label));
                    actionBar.setDisplayHomeAsUpEnabled(true);
                    actionBar.show();
                }
            }

            @Override
            public void onPageScrolled(int i, float v, int i2) {
                // Any scroll marks the current gesture as a drag and hides the soft keyboard.
                isSelected = true;
                InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mHiddenFragmentViewPager.getWindowToken(), 0);
            }

            @Override
            public void onPageScrollStateChanged(int i) {
                // State 0 is ViewPager.SCROLL_STATE_IDLE, so these branches run once a swipe
                // settles. Back on page 0, the activity layout and its button return to the front
                // and the page's copy of the button is hidden. On page 1, if the activity is a
                // SshTerminalActivity, the hidden fragment gets its current URI, id and this
                // pager. Each branch also sends an analytics event.
                if ((mPageSelected == ID_PAGE_EMPTY_FRAGMENT) && (i == 0)) {
                    EasyTracker.getTracker().sendEvent(LOG_TAG,
                            "HiddenFragment",
                            "Close",
                            0L);

                    relative.bringToFront();
                    mImageButtonOpenHiddenFragment.setVisibility(View.VISIBLE);
                    mImageButtonOpenHiddenFragmentPage.setVisibility(View.INVISIBLE);
                    mHiddenFragmentViewPager.enableScroll();
                } else if ((mPageSelected == ID_PAGE_HIDDEN_FRAGMENT) && (i == 0)) {
                    EasyTracker.getTracker().sendEvent(LOG_TAG,
                            "HiddenFragment",
                            "Open",
                            0L);

                    if (mContext instanceof SshTerminalActivity) {
                        SshTerminalActivity activity = (SshTerminalActivity) mContext;
                        ((SftpFragment) mHiddenFragment).setCurrentConnection(activity.getCurrentUri(), activity.getCurrentId());
                        ((SftpFragment) mHiddenFragment).setHidenFragmentViewPager(mHiddenFragmentViewPager);
                    }
                }
            }
        });
    }

    public static class EmptyFragment extends SherlockFragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            super.onCreateView(inflater, container, savedInstanceState);
            // Inflates the view without a parent and records the page's open button in the shared
            // static field. If setLayoutParamsForDragToggleBtn ran before inflation, its params
            // are applied here.
            View view = inflater.inflate(R.layout.second, null);

            mImageButtonOpenHiddenFragmentPage = view.findViewById(R.id.imageButtonOpen);
            if (mLazyLayoutParams != null) {
                mImageButtonOpenHiddenFragmentPage.setLayoutParams(mLazyLayoutParams);
            }

            return view;
        }
    }

    /**
     * Every touch on the activity's open button brings the pager forward and is forwarded to it,
     * so a drag swipes the hidden page in. A touch-up with no scroll since the touch-down counts
     * as a tap and puts the activity layout back in front. Returning false leaves the button's own
     * touch handling in place.
     */
    public void enableImageButtonOpenHiddenFragment() {
        final RelativeLayout relative = (RelativeLayout) ((FragmentActivity)mContext).findViewById(R.id.relative);
        mImageButtonOpenHiddenFragment.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                mImageButtonOpenHiddenFragmentPage.setVisibility(View.VISIBLE);
                mHiddenFragmentViewPager.bringToFront();
                mHiddenFragmentViewPager.dispatchTouchEvent(motionEvent);

                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    isSelected = false;
                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    if (!isSelected) {
                        relative.bringToFront();
                        mImageButtonOpenHiddenFragment.setVisibility(View.VISIBLE);
                        mImageButtonOpenHiddenFragmentPage.setVisibility(View.INVISIBLE);
                        mHiddenFragmentViewPager.enableScroll();
                    }
                }
                return false;
            }
        });
    }

    public void setMarginToHiddenViewForActionBar() {
        int actionBarHeight = getActionBarHeight(mContext);
        mHiddenFragmentViewPager.setPadding(0,actionBarHeight,0,0);
    }

    /**
     * Tries the platform actionBarSize attribute first, then the app's own attribute when the
     * first gives 0. It returns 0 when neither resolves, and converts the value to pixels for the
     * current display.
     */
    private int getActionBarHeight(Context context) {
        int actionBarHeight = 0;
        TypedValue tv = new TypedValue();
        if (context.getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }

        if(actionBarHeight == 0 && (context.getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)))
        {
            actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, context.getResources().getDisplayMetrics());
        }
        return actionBarHeight;
    }

    public void initHiddenFragmentOpenBtn() {
        // The open button is visible only in pro mode; INVISIBLE keeps its layout space.
        if (ServerAuditorStorage.getInstance().isProModeActive()) {
            mImageButtonOpenHiddenFragment.setVisibility(View.VISIBLE);
        } else {
            mImageButtonOpenHiddenFragment.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * The button's top margin is the screen height minus 114 times the factor, and the bottom
     * margin copies it. For example, factor 1.5 and height 1280 give 171 and 1109. The page's copy
     * of the button subtracts the action bar height, matching the pager's top padding of that
     * height: with 96 it becomes 1013. It is also aligned to the parent's right. If the page is
     * not inflated yet, the params wait in mLazyLayoutParams.
     */
    public void setLayoutParamsForDragToggleBtn(float closedItemHeightFactor, int screenHeight) {
        ViewGroup.MarginLayoutParams param = (RelativeLayout.LayoutParams) mImageButtonOpenHiddenFragment.getLayoutParams();
        int bot = (int) (114.0F * closedItemHeightFactor);
        param.topMargin = screenHeight - bot;
        param.bottomMargin = param.topMargin;
        mImageButtonOpenHiddenFragment.setLayoutParams(param);

        ViewGroup.MarginLayoutParams paramWithCorrection = new RelativeLayout.LayoutParams(param);
        paramWithCorrection.topMargin = param.topMargin - getActionBarHeight(mContext);

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(paramWithCorrection);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        if (mImageButtonOpenHiddenFragmentPage != null) {
            mImageButtonOpenHiddenFragmentPage.setLayoutParams(params);
        } else
            mLazyLayoutParams = params;

    }

    public void setVisibility(int visibility) {
        mImageButtonOpenHiddenFragment.setVisibility(visibility);
    }

    public boolean onBackPressed() {
        boolean onBackPressedWasHandled = true;
        // Returns false when there is no pager or page 0 is already shown, leaving Back to the
        // caller. Otherwise it animates back to page 0 and reports Back as handled.
        if (mHiddenFragmentViewPager == null || mHiddenFragmentViewPager.getCurrentItem() == 0) {
            onBackPressedWasHandled = false;
        } else {
            mHiddenFragmentViewPager.setCurrentItem(0,true);
        }

        return onBackPressedWasHandled;
    }

    public ScrollableViewPager getViewPager(){
        return mHiddenFragmentViewPager;
    }
}
