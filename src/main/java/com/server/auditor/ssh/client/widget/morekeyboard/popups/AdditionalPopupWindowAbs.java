/*
 * Builds and places small popups that show a grid of extra keys above a keyboard key. The
 * constructor reads display density, width and visible height into static fields. A subclass then
 * calls initPopupWindow to create the PopupWindow from a layout and find its grid, and fills that
 * grid in initGridView. showWindow places the popup directly above the anchor key and records that
 * key, and the dismiss listener resets it when the popup closes. Key events reaching the content
 * view go to the terminal widget when one is set, and Back also closes the popup.
 */
package com.server.auditor.ssh.client.widget.morekeyboard.popups;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.GridView;
import android.widget.PopupWindow;

import com.valmenex.terminal.TerminalWidget;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.widget.morekeyboard.KeyTextView;

import java.util.ArrayList;
import java.util.List;

public abstract class AdditionalPopupWindowAbs {

    protected Context mContext;
    protected PopupWindow mPopupWindow;
    protected GridView mGridView;
    protected KeyTextView mViewAnchor;
    protected List <String> mArrayListKeys = new ArrayList<String>();
    protected View mRootView;
    protected TerminalWidget mTerminalWidget;
    protected Point mPopupWindowStartPoint = new Point();

    /**
     * These fields are static, so all instances share them, and each new instance overwrites them
     * with the current display values.
     */
    protected static int mWidthScreen;
    protected static int mVisibleHeightScreen;
    protected static float mDensityScreen;

    /**
     * The context must be an Activity, because initDisplay casts it to read the window's visible
     * frame.
     */
    public AdditionalPopupWindowAbs(Context context) {
        mContext = context;
        initDisplay();
    }

    private void initDisplay() {
        DisplayMetrics display = new DisplayMetrics();
        WindowManager wm = ((WindowManager)mContext.getSystemService(Context.WINDOW_SERVICE));
        wm.getDefaultDisplay().getMetrics(display);
        mDensityScreen = display.density;
        mWidthScreen = display.widthPixels;

        // visible height minus one key row
        Rect visibleArea = new Rect();
        ((Activity)mContext).getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleArea);
        // visibleArea.bottom is a pixel edge, and 38 dp is taken off it; for example, density 2.0
        // and bottom 1800 give 1800 - 76 = 1724.
        mVisibleHeightScreen = (int)(visibleArea.bottom - 38*mDensityScreen);
    }

    protected abstract void initGridView();

    /**
     * Width and height are in pixels, so callers multiply dp sizes by the density first.
     */
    protected void initPopupWindow(int width, int height, int layoutId) {
        mPopupWindow = new PopupWindow(mContext);
        mPopupWindow.setWidth(width);
        mPopupWindow.setHeight(height);
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        // With FROM_FOCUSABLE, the focusable flag decides how the popup deals with the input
        // method; ArrowsPopup switches to NEEDED before showing.
        mPopupWindow.setInputMethodMode(PopupWindow.INPUT_METHOD_FROM_FOCUSABLE);
        mPopupWindow.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED);
        // On older platform versions, PopupWindow reacts to outside touches and Back only when a
        // background drawable is set.
        mPopupWindow.setBackgroundDrawable(mContext.getResources().getDrawable(R.drawable.keyboard_popup_panel_trans_background));

        LayoutInflater inflater = LayoutInflater.from(mContext);
        mRootView = inflater.inflate(layoutId, null);
        mPopupWindow.setContentView(mRootView);

        // The layout must contain a GridView with id grid_view_keys, or mGridView stays null and a
        // subclass's initGridView fails.
        mGridView = (GridView)mRootView.findViewById(R.id.grid_view_keys);

        initDismissListener();

        // Lets the content view take focus so its key listener receives events once the popup is
        // focusable.
        mPopupWindow.getContentView().setFocusableInTouchMode(true);
        mPopupWindow.getContentView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Back closes the popup but does not return here, so the terminal still receives
                // the Back event below.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dismissWindow();
                }
                if (mTerminalWidget != null) {
                    mTerminalWidget.dispatchKeyEvent(event);
                }
                // Every key is consumed here, so none passes on past the popup's content view.
                return true;
            }
        });
     }

    private void initDismissListener() {
        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                 // Only showWindow sets mViewAnchor, so a dismiss that comes before any show skips
                 // the reset.
                 if (mViewAnchor != null) {
                     mViewAnchor.setDefaultInitial();
                 }
            }
        });
    }

    public void showWindow(View viewAnchor) {
        // The anchor must be a KeyTextView, or this cast throws.
        mViewAnchor = (KeyTextView)viewAnchor;
        int[] location = new int[2];
        viewAnchor.getLocationOnScreen(location);
        Rect anchorRect = new Rect(location[0], location[1], location[0] + viewAnchor.getWidth(), location[1] + viewAnchor.getHeight());

        mPopupWindowStartPoint.x = anchorRect.left;
        // Subtracting the popup height puts the popup's bottom edge at the anchor's top; for
        // example, anchor top 1600 and height 228 give y = 1372.
        mPopupWindowStartPoint.y = anchorRect.top - mPopupWindow.getHeight();

        mPopupWindow.showAtLocation(viewAnchor, Gravity.NO_GRAVITY, mPopupWindowStartPoint.x, mPopupWindowStartPoint.y);
    }

    public boolean isShowing() {
        return mPopupWindow.isShowing();
    }

    public void dismissWindow() {
        // Calls dismiss only while the popup is showing.
        if (mPopupWindow.isShowing()) {
            mPopupWindow.dismiss();
        }
    }

    public void setTerminalWidget(TerminalWidget terminalWidget) {
        mTerminalWidget = terminalWidget;
    }
}
