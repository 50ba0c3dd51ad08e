/*
 * Runs text selection and paste over the terminal view from raw touch events. The first touch
 * picks the mode from the rest of the touched row: any non-space character after it starts a copy
 * selection, and a blank rest of row starts paste mode at the cursor. While a session is active,
 * later events drag the start or end handle, scroll the view by timer near the top or bottom rows,
 * and show the copy popup on release. Popup actions call back through OnSelectFinishListener, read
 * the text from the back buffer with makeCopy, and pass it to OnManagerEventsListener. setSession,
 * setTerminalSettings and setOnCopyListener must run before any touch, because onTouch and several
 * callbacks use them without null checks.
 */
package com.valmenex.terminal.selective;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.valmenex.terminal.BufferElementManager;
import com.valmenex.terminal.R;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.display.TerminalDisplay;
import com.valmenex.terminal.settings.TerminalColorScheme;
import com.valmenex.terminal.settings.TerminalSettings;
import com.valmenex.terminal.utils.SizeUtils;

import net.londatiga.android.QuickAction;

public class TerminalSelectionManager implements View.OnTouchListener, OnSelectFinishListener{
    /**
     * Draws the handles and highlight, holds pointer and buffer positions, and shows the copy and
     * paste popups.
     */
    private TerminalSelectionDrawing mTerminalSelectionDrawing;
    private TerminalSelection mTerminalSelection;
    private TerminalSelectPopup mTerminalSelectPopup;

    private TerminalSession mSession;
    private TerminalSettings mTerminalSettings;
    /**
     * Last popup returned by showWindowSelect, kept so dismissPopupWinds can close it; null until
     * the copy popup is first shown.
     */
    private QuickAction mQActionCopy;
    private OnManagerEventsListener mManagerEvent;

    /**
     * True while a copy or paste session is active; onTouch uses it to choose between starting a
     * session and handling handle drags.
     */
    private boolean isInitialize;
    private Context mContext;
    /**
     * Offset from the grabbed handle's position to the finger at ACTION_DOWN, subtracted on each
     * move so the handle keeps its place relative to the finger instead of jumping under it.
     */
    private float mDiffPointerX;
    private float mDiffPointerY;

    /**
     * Row grid fetched once in setSession, indexed by screen row, with each long cell decoded
     * through BufferElementManager.getChar.
     */
    private long[][] displayData;
    /**
     * 0 before any grab, 1 while the start handle is held, 2 for the end handle; it is only
     * reassigned by the next successful grab, so it keeps its value after release.
     */
    private int pointer;

    /**
     * The bitmap sizes also define the touch hit areas and the popup offsets.
     */
    private Bitmap startPointer;
    private Bitmap endPointer;
    private Bitmap pastePainter;
    /**
     * Chosen when a session starts; draw() uses it to choose between the selection and paste
     * drawings.
     */
    private State mState;

    public TerminalSelectionManager(Context mContext, TerminalColorScheme colorScheme) {
        init(mContext, colorScheme);
    }

    private void init(Context mContext, TerminalColorScheme colorScheme) {
        this.mContext = mContext;
        pointer = 0;

        isInitialize = false;
        mIsInverseEndHandler = false;
        mIsInverseStartHandler = false;

        // Created before the drawing and popup objects, because every later step reads or writes
        // its positions.
        mTerminalSelection = new TerminalSelection();

        startPointer = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.text_select_handle_left);
        endPointer = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.text_select_handle_right);
        pastePainter = BitmapFactory.decodeResource(mContext.getResources(),
                R.drawable.text_select_handle_middle);

        // Repeats a one-line scroll every 50 ms while a handle is held near the top or bottom
        // edge. It runs for at most 100 s and stops early on the first tick where
        // scrollBySelection returns false.
        mCountDownTimer = new CountDownTimer(100000L, 50L) {

            @Override
            public void onTick(long millisUntilFinished) {
                // scrollBySelection returns false once no further scroll is possible, which ends
                // the timer so a later edge touch can start it again.
                if (!scrollBySelection(mToUp)) {
                    cancel();
                    mIsScrollTimerActive = false;
                }
            }

            @Override
            public void onFinish() {
                mIsScrollTimerActive = false;
            }
        };

        mTerminalSelectionDrawing = new TerminalSelectionDrawing(startPointer, endPointer, pastePainter, colorScheme);
        mTerminalSelectPopup = new TerminalSelectPopup(mContext);
        // The popup calls copy, selectAll, paste, google and serverFault on this manager when the
        // user picks an action.
        mTerminalSelectPopup.setOnFinishSelectListener(this);
        // The drawing reports when a handle is drawn mirrored; the flags move the hit area used on
        // ACTION_DOWN to the side where the bitmap is.
        mTerminalSelectionDrawing.setOnInverseHandlersListener(new OnInverseHandlersListener() {
            @Override
            public void onInverseStartHandlers(boolean inverse) {
                mIsInverseStartHandler = inverse;
            }

            @Override
            public void onInverseEndHandlers(boolean inverse) {
                mIsInverseEndHandler = inverse;
                // The scroll bar is hidden while the end handle is mirrored and shown again when
                // it is not; mManagerEvent is called without a null check here.
                if (inverse) {
                    mManagerEvent.onActivateScBar(false);
                } else {
                    mManagerEvent.onActivateScBar(true);
                }
            }
        });
    }
    /**
     * Closing the paste popup ends the session and reports a cancel, so the next touch starts a
     * new session.
     */
    private PopupWindow.OnDismissListener mPastePopupDisList = new PopupWindow.OnDismissListener() {
        @Override
        public void onDismiss() {
            setInitializeState(false);
            if (mManagerEvent != null)
                mManagerEvent.onCancel();
        }
    };

    /**
     * The view from the latest touch; showPopupCopyWindow anchors popups to it and selectAll reads
     * its height, so both need at least one touch first.
     */
    private View mTerminalView;

    /**
     * Always returns false, so the event is never marked consumed and other handlers still receive
     * it.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        TerminalDisplay terminalDisplay = mSession.getTerminalDisplay();
        mTerminalView = v;
        // The size is refreshed on every event so pixel-to-cell conversion follows the view's
        // current size.
        mTerminalSelection.setTerminalWidth(v.getWidth());
        mTerminalSelection.setTerminalHeight(v.getHeight());
        if (!isInitialize) {
            // Raw screen coordinates are used, not view-relative ones, and the same raw frame is
            // used for hit tests and drags.
            int col = (int) event.getRawX();
            int line = (int) event.getRawY();

            int correctX = SizeUtils.correctX(col, v.getWidth(), terminalDisplay.getColumnsCount(), mTerminalSettings.getCharWidth());
            int correctY = SizeUtils.correctY(line, v.getHeight(), terminalDisplay.getRowsCount(), mTerminalSettings.getCharHeight(), mTerminalSettings.getCharBottom());

            int currentLine = SizeUtils.pixelsToLineNumber(correctY, terminalDisplay.getRowsCount(), mTerminalSettings.getCharHeight());
            int currentColumn = SizeUtils.pixelsToColumnNumber(correctX, terminalDisplay.getColumnsCount(), mTerminalSettings.getCharWidth());

            // Clamps the row to the grid: with 24 rows, a computed line of 30 becomes 23 and -1
            // becomes 0. The column is not clamped; a column at or past the row end leaves the
            // loop empty and selects paste mode.
            if (currentLine < 0){
                currentLine = 0;
            } else if (currentLine >= displayData.length) {
                currentLine = displayData.length - 1;
            }

            // Stays true only when every cell from the touched column to the row end is a space;
            // true here leads to paste mode.
            boolean isCopy = true;
            long[] currentLineList = displayData[currentLine];
            for (int i = currentColumn; i < currentLineList.length; i++) {
                if (BufferElementManager.getChar(currentLineList[i]) != ' '){
                    isCopy = false;
                    break;
                }
            }

            if (!isCopy){
                // The start pointer goes at the touch, and the end pointer five characters right
                // and one row lower. With char width 10 and height 20, a touch at (100, 200) gives
                // an end at (150, 220).
                mTerminalSelection.setStartPointerPos(correctX, correctY);
                // Buffer positions also take the show screen offset, which ties the selection to
                // buffer rows rather than to what is on screen.
                mTerminalSelection.setStartBufferPos(correctX, correctY, mSession.getTerminalDisplay().getShowScreenOffset());

                mTerminalSelection.setEndPointerPos(correctX + mTerminalSettings.getCharWidth()*5, correctY + mTerminalSettings.getCharHeight());
                mTerminalSelection.setEndBufferPos(correctX + mTerminalSettings.getCharWidth()*5, correctY + mTerminalSettings.getCharHeight(),
                        mSession.getTerminalDisplay().getShowScreenOffset());
                setInitializeState(true);
                mState = State.copy;
            } else {
                // The paste handle goes under the cursor: the cursor row plus one is converted to
                // pixels, so the handle sits below the cursor's line.
                int globalScreenX = mSession.getTerminalDisplay().getCursorX();
                int globalScreenY = mSession.getTerminalDisplay().getScreenCursorY();

                int pasteScreenY = SizeUtils.lineNumberToPixels(globalScreenY + 1, mTerminalSettings.getCharHeight(), mTerminalSettings.getCharBottom());
                int pasteScreenX = SizeUtils.columnNumberToPixels(globalScreenX, mTerminalSettings.getCharWidth());

                setInitializeState(true);
                mTerminalSelection.setPastePointerPos(pasteScreenX, pasteScreenY);
                mState = State.paste;

                // The popup is anchored at the paste pointer, and its dismissal runs
                // mPastePopupDisList.
                mTerminalSelectPopup.showWindowPaste(v, mTerminalSelection.getPasterPointerPos().x,
                        mTerminalSelection.getPasterPointerPos().y,
                        pastePainter.getHeight(),
                        mTerminalSettings.getCharHeight(), mPastePopupDisList);
                // Requests a scroll of startScreenY minus the show offset with toUp false;
                // selectAll makes the same request.
                mManagerEvent.onScroll(mSession.getTerminalDisplay().getStartScreenY() - mSession.getTerminalDisplay().getShowScreenOffset(), false);
            }
        } else {
            int columnNumber;
            int lineNumber;
            switch (event.getAction()) {
                // A down event during a session either grabs a handle or ends the session.
                case (MotionEvent.ACTION_DOWN):
                    if (mState == State.copy) {
                        int dx;
                        // A mirrored handle is drawn on the other side of its anchor, so the
                        // centre of the hit area moves by half the bitmap width.
                        if (mIsInverseStartHandler) {
                            dx = startPointer.getWidth()/2;
                        } else {
                            dx = -startPointer.getWidth()/2;
                        }
                        // Hit if the horizontal distance from the handle centre is less than one
                        // full handle width.
                        if (Math.abs(event.getRawX() - (mTerminalSelection.getStartPointerPos().x + dx)) < startPointer.getWidth()) {
                            // Measured from the bottom of the start row (pointer y plus char
                            // height), where the handle hangs. With a handle 40 px high, start y
                            // 200 and char height 20, a raw y strictly between 200 and 280 grabs
                            // it.
                            int height = (int) (event.getRawY() - mTerminalSelection.getStartPointerPos().y - mTerminalSelection.getCharHeight());
                            if ((height <= 0 && height > -startPointer.getHeight()/2) || (height >= 0 && height < startPointer.getHeight() * 3/2)) {
                                mDiffPointerX = event.getRawX() - mTerminalSelection.getStartPointerPos().x;
                                mDiffPointerY = event.getRawY() - mTerminalSelection.getStartPointerPos().y;
                                pointer = 1;
                                // The scroll bar stays hidden during the drag; the break leaves
                                // the switch, so the end handle is not tested.
                                mManagerEvent.onActivateScBar(false);
                                break;
                            }
                        }
                        // Same test for the end handle with the mirror direction reversed; its
                        // pointer y already lies one row below its text, so no char height is
                        // added.
                        if (mIsInverseEndHandler) {
                            dx = -endPointer.getWidth()/2;
                        } else {
                            dx = endPointer.getWidth()/2;
                        }
                        if (Math.abs(event.getRawX() - (mTerminalSelection.getEndPointerPos().x + dx)) < endPointer.getWidth()) {
                            int height = (int) (event.getRawY() - mTerminalSelection.getEndPointerPos().y);
                            if ((height <= 0 && height > -endPointer.getHeight()/2) || (height >= 0 && height < endPointer.getHeight() * 3/2)) {
                                mDiffPointerX = event.getRawX() - mTerminalSelection.getEndPointerPos().x;
                                mDiffPointerY = event.getRawY() - mTerminalSelection.getEndPointerPos().y;
                                pointer = 2;
                                mManagerEvent.onActivateScBar(false);
                                break;
                            }
                        }
                        // A down event away from both handles ends the copy session.
                        mManagerEvent.onCancel();
                        setInitializeState(false);
                    } else {
                        mManagerEvent.onCancel();
                        setInitializeState(false);
                    }
                    break;
                case (MotionEvent.ACTION_CANCEL):
                case (MotionEvent.ACTION_UP):
                    // Ignores the release that follows a down event which just ended the session.
                    if (!isInitialize) break;

                    // Releasing the finger stops any running auto-scroll.
                    if (mIsScrollTimerActive) {
                        mCountDownTimer.cancel();
                        mIsScrollTimerActive = false;
                    }

                    // The copy popup is shown again after every release in copy mode, including
                    // after a drag.
                    if (mState == State.copy) {
                        showPopupCopyWindow();
                    }

                    break;
                case (MotionEvent.ACTION_MOVE):
                    // The handle position is the finger position minus the offset stored at grab
                    // time, then passed through SizeUtils like the first touch.
                    if (pointer == 1) {
                        columnNumber = SizeUtils.correctX((int)(event.getRawX() - mDiffPointerX), v.getWidth(), terminalDisplay.getColumnsCount(), mTerminalSettings.getCharWidth());
                        lineNumber = SizeUtils.correctY((int)(event.getRawY() - mDiffPointerY),v.getHeight(), terminalDisplay.getRowsCount(), mTerminalSettings.getCharHeight(), mTerminalSettings.getCharBottom());
                    } else {
                        columnNumber = SizeUtils.correctX((int)(event.getRawX() - mDiffPointerX), v.getWidth(), terminalDisplay.getColumnsCount(), mTerminalSettings.getCharWidth());
                        lineNumber = SizeUtils.correctY((int)(event.getRawY() - mDiffPointerY),v.getHeight(), terminalDisplay.getRowsCount(), mTerminalSettings.getCharHeight(), mTerminalSettings.getCharBottom());
                    }
                    // Keeps the start above the end. With end y 220 and char height 20, dragging
                    // the start to 230 sets it to 200; the end is likewise kept at least one row
                    // below the start.
                    if (pointer == 1) {
                        if (lineNumber >= mTerminalSelection.getEndPointerPos().y) lineNumber = mTerminalSelection.getEndPointerPos().y - mTerminalSettings.getCharHeight();
                    } else {
                        if (lineNumber <= mTerminalSelection.getStartPointerPos().y) lineNumber = mTerminalSelection.getStartPointerPos().y + mTerminalSettings.getCharHeight();
                    }
                    int currentLine = SizeUtils.pixelsToLineNumber(lineNumber, terminalDisplay.getRowsCount(), mTerminalSettings.getCharHeight());
                    Log.i("current line = ", Integer.toString(currentLine));
                    // The end handle's y is one row below its text row, so its text row is one
                    // less; a move that maps to row 0 is ignored.
                    if (pointer == 2) {
                        if (currentLine == 0) break;
                        currentLine -= 1;
                    }
                    // In the top row, scrolling up only starts if the view is scrolled away from
                    // offset 0. For the end handle, the selection must also span more than two
                    // buffer rows: start row 5 with end row 8 qualifies, end row 7 does not.
                    if (currentLine == 0) {
                        if (mSession.getTerminalDisplay().getShowScreenOffset() != 0) {
                            if (pointer == 1) {
                                if (!mIsScrollTimerActive) {
                                    mToUp = true;
                                    mCountDownTimer.start();
                                    mIsScrollTimerActive = true;
                                }
                            } else {
                                if (mTerminalSelection.getStartBufferPos().y < (mTerminalSelection.getEndBufferPos().y - 2)) {
                                   if (!mIsScrollTimerActive) {
                                       mToUp = true;
                                       mCountDownTimer.start();
                                       mIsScrollTimerActive = true;
                                   }
                                }
                            }
                        }
                    } else if (currentLine >= mSession.getTerminalDisplay().getRowsCount() - 3) {
                        if (mSession.getTerminalDisplay().getShowScreenOffset() != mSession.getTerminalDisplay().getStartScreenY()){
                            if (pointer == 2) {
                                if (!mIsScrollTimerActive) {
                                    mToUp = false;
                                    mCountDownTimer.start();
                                    mIsScrollTimerActive = true;
                                }
                            } else {
                                if (mTerminalSelection.getStartBufferPos().y < (mTerminalSelection.getEndBufferPos().y - 2)) {
                                    if (!mIsScrollTimerActive) {
                                        mToUp = false;
                                        mCountDownTimer.start();
                                        mIsScrollTimerActive = true;
                                    }

                                }
                            }
                        }
                    } else {
                        // In the middle rows, any running auto-scroll is stopped.
                        if (mIsScrollTimerActive) {
                            mCountDownTimer.cancel();
                            mIsScrollTimerActive = false;
                        }
                    }
                    // Pixel x of the last non-space cell in the handle's row, or 0 when the row is
                    // blank or the row index is outside the grid; the index error goes to the
                    // shared exception callback.
                    int correctEndLine = 0;
                    try {
                        long[] currentLineList = displayData[currentLine];
                        correctEndLine = endLineX(currentLineList);
                    } catch (IndexOutOfBoundsException e) {
                        CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
                        e.printStackTrace();
                    }

                    if (pointer == 1) {
                        // The start is on the end's text row and its next cell would reach past
                        // the end's x, so the move is dropped to keep the start before the end.
                        if ((lineNumber + mTerminalSettings.getCharHeight() == mTerminalSelection.getEndPointerPos().y) && (columnNumber + mTerminalSettings.getCharWidth() > mTerminalSelection.getEndPointerPos().x)) {
                            break;
                        } else {
                            // x is limited to one cell past the row's last non-space cell. With
                            // char width 10 and the last text in column 7, the limit is 80, so a
                            // drag to x 120 puts the start at 80. When the limit value is 0, as
                            // for a blank row or one whose only text is in column 0, x becomes 0.
                            if (columnNumber <= correctEndLine + mTerminalSettings.getCharWidth()) {
                                mTerminalSelection.setStartPointerPos(columnNumber, lineNumber);
                                mTerminalSelection.setStartBufferPos(columnNumber, lineNumber, mSession.getTerminalDisplay().getShowScreenOffset());
                            } else if (correctEndLine != 0) {
                                mTerminalSelection.setStartPointerPos(correctEndLine + mTerminalSettings.getCharWidth(), lineNumber);
                                mTerminalSelection.setStartBufferPos(correctEndLine + mTerminalSettings.getCharWidth(), lineNumber, mSession.getTerminalDisplay().getShowScreenOffset());
                            } else {
                                mTerminalSelection.setStartPointerPos(correctEndLine, lineNumber);
                                mTerminalSelection.setStartBufferPos(correctEndLine, lineNumber, mSession.getTerminalDisplay().getShowScreenOffset());
                            }
                        }
                         } else if (pointer == 2) {
                        // Mirror of the start-handle rule: on the row just below the start, an end
                        // whose x minus one cell is less than the start's x is dropped.
                        if (((lineNumber - mTerminalSettings.getCharHeight() == mTerminalSelection.getStartPointerPos().y) && (columnNumber - mTerminalSettings.getCharWidth()) < mTerminalSelection.getStartPointerPos().x)) {
                            break;
                        } else {
                            if (columnNumber <= correctEndLine + mTerminalSettings.getCharWidth()) {
                                mTerminalSelection.setEndPointerPos(columnNumber, lineNumber);
                                mTerminalSelection.setEndBufferPos(columnNumber, lineNumber, mSession.getTerminalDisplay().getShowScreenOffset());
                            } else if (correctEndLine != 0) {
                                mTerminalSelection.setEndPointerPos(correctEndLine + mTerminalSettings.getCharWidth(), lineNumber);
                                mTerminalSelection.setEndBufferPos(correctEndLine + mTerminalSettings.getCharWidth(), lineNumber, mSession.getTerminalDisplay().getShowScreenOffset());
                            } else {
                                mTerminalSelection.setEndPointerPos(correctEndLine, lineNumber);
                                mTerminalSelection.setEndBufferPos(correctEndLine, lineNumber, mSession.getTerminalDisplay().getShowScreenOffset());
                            }
                        }
                    }
                    break;
            }
        }

        return false;
    }

    private boolean mIsInverseEndHandler;
    private boolean mIsInverseStartHandler;
    /**
     *
     * @param toUp scroll position is up or down
     */
    private boolean scrollBySelection(boolean toUp) {
        boolean isCanScroll = isCanScroll(toUp);
        if (!isCanScroll) {
            return false;
        }

        // While the view scrolls by one line, the handle not being dragged moves one char height
        // the other way so it stays on the same text; moving up shifts screen content down, so its
        // y grows.
        if (pointer == 1) {
            if (toUp) {
                mTerminalSelection.setEndPointerPosY(mTerminalSelection.getEndPointerPos().y + mTerminalSettings.getCharHeight());
            } else {
                mTerminalSelection.setEndPointerPosY(mTerminalSelection.getEndPointerPos().y - mTerminalSettings.getCharHeight());
            }
        } else {
            if (toUp) {
                mTerminalSelection.setStartPointerPosY(mTerminalSelection.getStartPointerPos().y + mTerminalSettings.getCharHeight());
            } else {
                mTerminalSelection.setStartPointerPosY(mTerminalSelection.getStartPointerPos().y - mTerminalSettings.getCharHeight());
            }
        }
        // Asks the listener to scroll one line: -1 with toUp true, or 1 with toUp false.
        mManagerEvent.onScroll(toUp? -1 : 1, toUp);
        return true;
    }

    public void scrollByTerminalScroller(int shiftY, boolean toUp) {
        // Scrolling from the terminal scroller ends a paste session, then moves both pointers by
        // the scrolled amount.
        boolean isCanScroll = isCanScroll(toUp);
        if (!isCanScroll) return;
        if (mState == State.paste) {
            setInitializeState(false);
            if (mManagerEvent != null) {
                mManagerEvent.onCancel();
            }
        }
        int shiftScroll;
        if (toUp) {
            // Despite the name, this holds a line count. Upward movement is capped at the show
            // offset: with offset 3, shiftY 5 and char height 20, the pointers move 60 px.
            int topOffsetInPixels = mSession.getTerminalDisplay().getShowScreenOffset();
            if (shiftY > topOffsetInPixels) {
                shiftScroll = mTerminalSettings.getCharHeight()*mSession.getTerminalDisplay().getShowScreenOffset();
            } else {
                shiftScroll = mTerminalSettings.getCharHeight() * shiftY;
            }
        } else {
            // Downward movement is capped at the lines left before startScreenY, also a line
            // count.
            int topOffsetInPixels = mSession.getTerminalDisplay().getStartScreenY() - mSession.getTerminalDisplay().getShowScreenOffset();
            if (shiftY > topOffsetInPixels) {
                shiftScroll = (mSession.getTerminalDisplay().getStartScreenY() -
                        mSession.getTerminalDisplay().getShowScreenOffset())*mTerminalSettings.getCharHeight();
            } else {
                shiftScroll = mTerminalSettings.getCharHeight() * shiftY;
            }
        }
        if (toUp) {
            mTerminalSelection.setStartPointerPosY(mTerminalSelection.getStartPointerPos().y + shiftScroll);
            mTerminalSelection.setEndPointerPosY(mTerminalSelection.getEndPointerPos().y + shiftScroll);
        } else {
            mTerminalSelection.setStartPointerPosY(mTerminalSelection.getStartPointerPos().y - shiftScroll);
            mTerminalSelection.setEndPointerPosY(mTerminalSelection.getEndPointerPos().y - shiftScroll);
        }
    }


    /**
     *
     * @param toUp scroll up or down
     * @return true, if we can scroll
     */
    private boolean isCanScroll(boolean toUp) {
        // Upward needs a positive show offset. Downward is refused only once the offset exceeds
        // startScreenY, so with startScreenY 10 it is still allowed at offset 10.
        int currentDrawingOffset = mSession.getTerminalDisplay().getShowScreenOffset();
        if (toUp) {
            if (currentDrawingOffset <= 0) return false;
        } else {
            if (currentDrawingOffset >= mSession.getTerminalDisplay().getStartScreenY() + 1) return false;
        }
        return true;
    }

    /**
     * Appends the selected text from the back buffer and returns the number of rows. Rows are
     * sorted; columns are sorted only for a one-row selection, so a multi-row selection keeps the
     * start column on its first row. The last row is exclusive, so a selection ending at row r copies rows up to r-1.
     * For example, a start of (x=3, row 2) and an end of (x=5, row 4) give row 2 from column 3 to
     * the end, then row 3 from column 0 to column 4. Rows are joined by "\n", with none after the
     * last row.
     */
    private int makeCopy(StringBuilder strCopy) {
        // Reads the back buffer rather than displayData, using the buffer positions rather than
        // pointer pixels.
        long[][] screenData = mSession.getTerminalDisplay().getScreenBackBufferData();

        // The x-named variables hold rows (buffer y) and the y-named ones hold columns (buffer x).
        int xMin = mTerminalSelection.getStartBufferPos().y;
        int xMax = mTerminalSelection.getEndBufferPos().y;

        int yMin = mTerminalSelection.getStartBufferPos().x;
        int yMax = mTerminalSelection.getEndBufferPos().x;

        if (xMin > xMax) {
            int tmp = xMin;
            xMin = xMax;
            xMax = tmp;
        }

        if (xMax - xMin == 1 && yMin > yMax) {
            int tmp = yMin;
            yMin = yMax;
            yMax = tmp;
        }

        for (int i = xMin; i < xMax; i++) {
            long[] currentLine = screenData[i];
            if ((i == xMin) && (i == xMax -1)) {
                for (int j = yMin; j < yMax; j++) {
                    strCopy.append(BufferElementManager.getChar(currentLine[j]));
                }
            } else if (i == xMin) {
                for (int j = yMin; j < currentLine.length; j++) {
                    strCopy.append(BufferElementManager.getChar(currentLine[j]));
                }
            } else if (i == xMax-1) {
                for (int j = 0; j < yMax; j++) {
                    strCopy.append(BufferElementManager.getChar(currentLine[j]));
                }
            } else {
                for (int j = 0; j < currentLine.length; j++) {
                    strCopy.append(BufferElementManager.getChar(currentLine[j]));
                }
            }
            if (i != xMax - 1)
                strCopy.append("\n");
        }
        // A start and end on the same buffer row give 0 rows and an empty string.
        return (xMax - xMin);
    }

    /**
     * Anything other than copy state, including the unset state before the first touch, draws the
     * paste handle.
     */
    public void draw(Canvas cv) {
        if (mState == State.copy) {
            mTerminalSelectionDrawing.drawSelect(cv, mTerminalSelection);
        } else {
            mTerminalSelectionDrawing.drawPaste(cv, mTerminalSelection);
        }
    }

    private int endLineX(long[] lineInfo) {
        int pos  = endLinePosX(lineInfo);
        return SizeUtils.columnNumberToPixels(pos, mTerminalSettings.getCharWidth());
    }

    /**
     * Scans from the right for the last non-space cell; returns 0 both for a blank row and for a
     * row whose only text is in column 0.
     */
    private int endLinePosX(long[] lineInfo) {
        int pos = 0;

        for (int i = lineInfo.length - 1; i >= 0; i--) {
            if (BufferElementManager.getChar(lineInfo[i]) != ' ') {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Finds the last row whose endLinePosX result is not 0; returns 0 if none qualifies.
     */
    private int endLinePosY(long[][] lineInfo) {
        int pos = 0;

        for (int i = lineInfo.length - 1; i >= 0; i--) {
            if (endLinePosX(lineInfo[i]) != 0) {
                pos = i;
                break;
            }
        }
        return pos;
    }


    /**
     * Built in init; it scrolls the view while a handle is held in an edge row.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Direction read by onTick on every tick; set just before each start.
     */
    private boolean mToUp;
    /**
     * Prevents restarting a timer that is already running, and is cleared whenever it is cancelled
     * or finishes.
     */
    private boolean mIsScrollTimerActive = false;

    /**
     * Must run before any touch: onTouch reads the session and the cached grid reference.
     */
    public void setSession(TerminalSession session) {
        mSession = session;
        displayData = mSession.getTerminalDisplay().getDisplayData();

        mTerminalSelection.setRowColCount(mSession.getTerminalDisplay().getRowsCount(), mSession.getTerminalDisplay().getColumnsCount());
    }

    /**
     * The selection keeps its own copy of the character size, so call this again if the font
     * metrics change.
     */
    public void setTerminalSettings(TerminalSettings mTerminalSettings) {
        this.mTerminalSettings = mTerminalSettings;

        mTerminalSelection.setCharHeight(mTerminalSettings.getCharHeight());
        mTerminalSelection.setCharWidth(mTerminalSettings.getCharWidth());
    }

    public TerminalSelectionDrawing getTerminalSelectionDrawing() {
        return mTerminalSelectionDrawing;
    }


    @Override
    public void copy() {
        StringBuilder strCopy = new StringBuilder();
        int results = makeCopy(strCopy);

        if (mManagerEvent != null)
            mManagerEvent.onCopy(strCopy.toString(), results);
        setInitializeState(false);
    }

    @Override
    public void selectAll() {
        mManagerEvent.onScroll(mSession.getTerminalDisplay().getStartScreenY() - mSession.getTerminalDisplay().getShowScreenOffset(), false);
        int line = endLinePosY(mSession.getTerminalDisplay().getDisplayData());
        int column = endLinePosX(mSession.getTerminalDisplay().getDisplayData()[line]) + 1;
        int correctX = SizeUtils.columnNumberToPixels(column, mTerminalSettings.getCharWidth());
        int correctY = SizeUtils.lineNumberToPixels(line + 2, mTerminalSettings.getCharHeight(), mTerminalSettings.getCharBottom());
        correctY = SizeUtils.correctY(correctY, mTerminalView.getHeight(), mSession.getTerminalDisplay().getRowsCount(), mTerminalSettings.getCharHeight(), mTerminalSettings.getCharBottom());
        // The negative show offset places the start handle that many rows above the screen top,
        // where buffer row 0 lies at the current scroll.
        int correctYLineStart= SizeUtils.lineNumberToPixels(-mSession.getTerminalDisplay().getShowScreenOffset(), mTerminalSettings.getCharHeight(), mTerminalSettings.getCharBottom());
        mTerminalSelection.setStartPointerPos(0, correctYLineStart);
        mTerminalSelection.setEndPointerPos(correctX, correctY);
        // Recomputed without correctY, so the buffer end position does not depend on the view
        // height.
        correctY = SizeUtils.lineNumberToPixels(line + 2, mTerminalSettings.getCharHeight(), mTerminalSettings.getCharBottom());

        mTerminalSelection.setStartBufferPos(0, 0, 0);
        mTerminalSelection.setEndBufferPos(correctX, correctY, mSession.getTerminalDisplay().getShowScreenOffset());

        showPopupCopyWindow();
        Log.v("TermSelectionManager", "selectAll");
    }

    /**
     * A null listener is ignored and the previous one stays set.
     */
    public void setOnCopyListener(OnManagerEventsListener onCopy) {
        if (onCopy != null)
            this.mManagerEvent = onCopy;
    }

    public boolean isInitialized() {
        return isInitialize;
    }

    public void setInitializeState(boolean initialize) {
        isInitialize = initialize;
    }

    @Override
    public void paste() {
        setInitializeState(false);
        if (mManagerEvent != null) {
            mManagerEvent.onPaste();
        }
    }

    @Override
    public void google() {
        StringBuilder strCopy = new StringBuilder();
        int results = makeCopy(strCopy);
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.google.com/search?q=" + Uri.encode(strCopy.toString())));
            mContext.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "You don't have browser", Toast.LENGTH_LONG).show();
        }
        if (mManagerEvent != null)
            mManagerEvent.onGoogle(strCopy.toString(), results);
    }

    @Override
    public void serverFault() {
        StringBuilder strCopy = new StringBuilder();
        int results = makeCopy(strCopy);
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://serverfault.com/search?q=" + Uri.encode(strCopy.toString())));
            mContext.startActivity(browserIntent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(mContext, "You don't have browser", Toast.LENGTH_LONG).show();
        }
        if (mManagerEvent != null)
            mManagerEvent.onServerFault(strCopy.toString(), results);
    }

    /**
     * The returned popup is kept so dismissPopupWinds can close it later.
     */
    private void showPopupCopyWindow() {
        mQActionCopy = mTerminalSelectPopup.showWindowSelect(mTerminalView, mTerminalSelection.getStartPointerPos().x,
                mTerminalSelection.getStartPointerPos().y, mTerminalSelection.getEndPointerPos().x,
                mTerminalSelection.getEndPointerPos().y,
                mTerminalSettings.getCharHeight(), mTerminalSettings.getCharWidth(),
                startPointer.getHeight(), startPointer.getWidth());
    }

    /**
     * A key press closes both popups, ends the session and reports a cancel.
     */
    public void onKeyEvent() {
        dismissPopupWinds();
        setInitializeState(false);
        if (mManagerEvent != null)
            mManagerEvent.onCancel();
    }

    public void dismissPopupWinds() {
        // The copy popup is closed only if it was shown; the paste popup is closed by the popup
        // object.
        if (mQActionCopy != null) mQActionCopy.dismiss();
        mTerminalSelectPopup.dismissPastePopup();
    }
}
