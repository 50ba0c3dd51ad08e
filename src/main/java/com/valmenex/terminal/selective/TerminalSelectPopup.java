/*
 * Builds QuickAction menus over a terminal view, one for a text selection and one for a lone paste
 * cursor, positions them, and routes item clicks to an OnSelectFinishListener. showWindowSelect
 * builds a fresh menu on each call, picks an anchor point and direction from the selection's pixel
 * bounds, and shows the menu. showWindowPaste does the same for a single Paste item and keeps that
 * menu so dismissPastePopup can close it later. Both menus share the listener set through
 * setOnFinishSelectListener. It must be set before any item is clicked, because the click handlers
 * call it without a null check.
 */
package com.valmenex.terminal.selective;

import android.content.Context;
import android.graphics.Rect;
import android.text.ClipboardManager;
import android.view.View;
import android.widget.PopupWindow;

import net.londatiga.android.ActionItem;
import net.londatiga.android.QuickAction;

public class TerminalSelectPopup {

    private Context mContext;
    private ClipboardManager mClipboardManager;

    private OnSelectFinishListener mOnFinishSelect;
    private boolean mIsToUp;
    private QuickAction mPasteQuickAction;

    /**
     * Last anchor point and direction chosen by showWindowSelect; they are kept as fields but
     * recomputed on every call.
     */
    private int xPosPopup;
    private int yPosPopup;

    private static final String COPY = "Copy";
    private static final String PASTE = "Paste";
    private static final String SELECT_ALL = "Select All";
    private static final String GOOGLE = "Google";
    private static final String SERVER_FAULT = "Serverfault";

    /**
     * Action ids given to each ActionItem and matched in the click switch, so each must be
     * distinct; PASTE_ID is used by both menus.
     */
    private static final int COPY_ID = 0;
    private static final int PASTE_ID = 1;
    private static final int SELECT_ID = 2;
    private static final int GOOGLE_ID = 3;
    private static final int SERVER_FAULT_ID = 4;

    /**
     * Looks up the clipboard once; initializeWindowSelect checks it on every build to decide
     * whether to offer Paste.
     */
    public TerminalSelectPopup(Context context) {
        mContext = context;
        mClipboardManager = (ClipboardManager) mContext.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    private QuickAction initializeWindowSelect(View mTermView) {
        ActionItem actionItemCopy = new ActionItem(COPY_ID, COPY);
        ActionItem actionItemSelectAll = new ActionItem(SELECT_ID, SELECT_ALL);
        ActionItem actionItemPaste = new ActionItem(PASTE_ID, PASTE);
        ActionItem actionItemGoogle = new ActionItem(GOOGLE_ID, GOOGLE);
        ActionItem actionItemServerFault = new ActionItem(SERVER_FAULT_ID, SERVER_FAULT);

        final QuickAction mCopyQuickAction = new QuickAction(mContext, 0);

        // Paste is offered only while the clipboard holds text, and it is then listed first.
        if (mClipboardManager.hasText()) {
            mCopyQuickAction.addActionItem(actionItemPaste);
        }
        mCopyQuickAction.addActionItem(actionItemCopy);
        mCopyQuickAction.addActionItem(actionItemSelectAll);
        mCopyQuickAction.addActionItem(actionItemGoogle);
        mCopyQuickAction.addActionItem(actionItemServerFault);

        mCopyQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                switch (actionId) {
                    case COPY_ID:
                        copy();
                        break;
                    case SELECT_ID:
                        selectAll();
                        break;
                    case PASTE_ID:
                        paste();
                        break;
                    case GOOGLE_ID:
                        google();
                        break;
                    case SERVER_FAULT_ID:
                        serverFault();
                        break;
                }
                // Every click closes the menu after dispatch, including a click whose id matches
                // no case.
                mCopyQuickAction.dismiss();
            }
        });

        return mCopyQuickAction;
    }

    /**
     * Places the selection menu above the selection's first row when it fits above startTop.
     * Otherwise it goes below the last row when it fits above the view's bottom, and failing that
     * it is centered. The chosen x, y and direction are stored in the fields and passed to
     * QuickAction.show, and the shown menu is returned to the caller.
     */
    public QuickAction showWindowSelect(View mTermView, int startLeft, int startTop, int endLeft, int endTop, int endHeight,
                                        int charWidth, int pointerHeight, int pointerWidth) {
        QuickAction mCopyQuickAction = initializeWindowSelect(mTermView);

        Rect r = new Rect();
        mTermView.getWindowVisibleDisplayFrame(r);
        // The right edge of the visible display frame serves as the usable screen width.
        int screenWidth = r.right;

        if (startTop - mCopyQuickAction.getHeight() > 0) {
            // Centering on the midpoint of startLeft and endLeft would put the menu's left half
            // past startLeft, so it is shifted. E.g. startLeft 100, endLeft 140 and width 120 give
            // midpoint 120, and 120 - 60 = 60 < 100, so x becomes 100 + 60 = 160 unless 100 + 120
            // runs past the screen width.
            if ((endLeft + startLeft) / 2 - mCopyQuickAction.getWidth() / 2 < startLeft) {
                if (startLeft + mCopyQuickAction.getWidth() > screenWidth) {
                    xPosPopup = startLeft - mCopyQuickAction.getWidth() / 2 - pointerWidth;
                    yPosPopup = startTop;
                    mIsToUp = false;
                } else {
                    xPosPopup = startLeft + mCopyQuickAction.getWidth() / 2;
                    yPosPopup = startTop;
                    mIsToUp = false;
                }
            } else {
                // The midpoint fits: e.g. startLeft 100, endLeft 300 and width 120 give 200 - 60 =
                // 140 >= 100, so x = 200.
                xPosPopup = (endLeft + startLeft) / 2;
                yPosPopup = startTop;
                mIsToUp = false;
            }
        } else {
            // With no room above, the menu goes under the end row when it still fits inside the
            // view; mIsToUp is true in every branch here.
            if (endTop + pointerHeight + mCopyQuickAction.getHeight() < mTermView.getHeight()) {
                if ((endLeft + startLeft) / 2 + pointerWidth / 2 + mCopyQuickAction.getWidth() / 2 > endLeft) {
                    if (endLeft - mCopyQuickAction.getWidth() < 0) {
                        xPosPopup = endLeft + mCopyQuickAction.getWidth() / 2 + pointerWidth;
                        yPosPopup = endTop + pointerHeight + mCopyQuickAction.getHeight();
                        mIsToUp = true;
                    } else {
                        // When the end row is no more than pointerHeight below the start row, y
                        // gets an extra half menu height.
                        if (startTop + pointerHeight < endTop) {
                            xPosPopup = endLeft - mCopyQuickAction.getWidth() / 2;
                            yPosPopup = endTop + pointerHeight + mCopyQuickAction.getHeight();
                            mIsToUp = true;
                        } else {
                            xPosPopup = endLeft - mCopyQuickAction.getWidth() / 2;
                            yPosPopup = endTop + pointerHeight + mCopyQuickAction.getHeight() * 3 / 2;
                            mIsToUp = true;
                        }
                    }

                } else {
                    xPosPopup = (endLeft + startLeft) / 2;
                    yPosPopup = endTop + endHeight + mCopyQuickAction.getHeight();
                    mIsToUp = true;
                }
            } else {
                // The menu fits neither above nor below, so it is centered on the visible frame
                // width and the view height.
                xPosPopup = screenWidth / 2;
                yPosPopup = mTermView.getHeight() / 2;
                mIsToUp = false;
            }
        }

        mCopyQuickAction.show(mTermView, xPosPopup, yPosPopup, mIsToUp);
        return mCopyQuickAction;
    }

    /**
     * Shows a one-item Paste menu above the point, at yPos - charHeight, when it fits there.
     * Otherwise it shows below, at yPos + pasteHeight + menu height, with the up flag set. Each
     * call replaces mPasteQuickAction, and the caller's dismiss listener is attached to the new
     * menu.
     */
    public void showWindowPaste(View mTermView, int xPos, int yPos, int pasteHeight, int charHeight, PopupWindow.OnDismissListener dismiss) {
        ActionItem actionItem = new ActionItem(PASTE_ID, PASTE);
        mPasteQuickAction = new QuickAction(mContext, 0);
        mPasteQuickAction.addActionItem(actionItem);

        mPasteQuickAction.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
            @Override
            public void onItemClick(QuickAction source, int pos, int actionId) {
                mPasteQuickAction.dismiss();
                paste();
            }
        });

        mPasteQuickAction.setOnDismissListener(dismiss);

        if (yPos - charHeight - mPasteQuickAction.getHeight() > 0) {
            mPasteQuickAction.show(mTermView, xPos, yPos - charHeight, false);
        } else {
            mPasteQuickAction.show(mTermView, xPos, yPos + pasteHeight + mPasteQuickAction.getHeight(), true);
        }
    }

    private void copy() {
        mOnFinishSelect.copy();
    }

    private void paste() {
        mOnFinishSelect.paste();
    }

    private void selectAll() {
        mOnFinishSelect.selectAll();
    }

    private void google() {
        mOnFinishSelect.google();
    }

    private void serverFault() {
        mOnFinishSelect.serverFault();
    }

    /**
     * A null argument is ignored, so once set the listener can only be replaced, never cleared.
     */
    public void setOnFinishSelectListener(OnSelectFinishListener onFinishSelectListener) {
        if (onFinishSelectListener != null) {
            mOnFinishSelect = onFinishSelectListener;
        }
    }

    /**
     * Does nothing when showWindowPaste has never been called.
     */
    public void dismissPastePopup(){
        if(mPasteQuickAction!=null){
            mPasteQuickAction.dismiss();
        }
    }
}
