/*
 * Holds the state of a character-cell terminal screen and applies control characters and
 * escape-sequence operations to it: cursor moves, erasing, scrolling, line and character insertion
 * and deletion, attributes, modes and tab stops. Two ScreenBackBuffers exist, a normal one and an
 * alternate one, and mScreenBackBuffer points at the active one, while scroll margins and saved
 * cursors are kept once per mode. Each edit marks screen rows in a boolean dirty array;
 * getDisplayBuffer turns those marks into a row list, copies just those rows and clears the marks,
 * or hands back the whole data when nothing is marked. Resizing reflows wrapped lines in the
 * normal buffer and truncates or pads rows in the alternate one. Drawing of a full-size bitmap and
 * a scaled-down preview is handed to a TerminalDrawerManager, and replies, bell, flush and resize
 * requests go out through two optional listeners.
 */
package com.valmenex.terminal.display;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.Log;

import com.valmenex.terminal.BufferElementManager;
import com.valmenex.terminal.TerminalDisplayQuery;
import com.valmenex.terminal.TerminalStateChanged;
import com.valmenex.terminal.buffer.ScreenBackBuffer;
import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.settings.ScreenBackBufferSettings;
import com.valmenex.terminal.settings.TerminalColorScheme;
import com.valmenex.terminal.settings.TerminalSettings;

import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.ArrayUtils;

public class TerminalDisplay {

    /**
     * Divisor for the small preview: its font size, bitmap width and height, and canvas offsets
     * are all divided by it, so a 1080 by 1920 zone gives a 360 by 640 preview and font size 30
     * becomes 10.
     */
    public final static float DEFAULT_SCALE = 3.0f;

    private final static String sLogTag = "TerminalDisplay";

    /**
     * Both listeners are optional; each place in this class that calls one first checks it for
     * null, so an unset listener just drops bells, flushes, replies and resize requests.
     */
    protected TerminalStateChanged mTerminalStateChanged;
    protected TerminalDisplayQuery mTerminalDisplayStateQuery;

    private Bitmap mScreenBitmapBuffer;
    private Bitmap mSmallScreenBitmapBuffer;
    /**
     * The buffer every edit goes to; it is one of the two entries of mScreenBackBuffers and is
     * switched only by changeAlternateScreen.
     */
    protected ScreenBackBuffer mScreenBackBuffer;
    /**
     * Index 0 is the normal screen with scrollback and index 1 the alternate screen; both are
     * created with the same size in init.
     */
    protected ScreenBackBuffer[] mScreenBackBuffers = new ScreenBackBuffer[2];

    /**
     * While false, makeFlushDisplay sends no cursor or flush notifications.
     */
    private boolean mIsOnlineMode = true;
    private TerminalSettings mTerminalSettings = new TerminalSettings();

    private boolean mFullDrawMode = true;
    /**
     * Rebuilt from boolDirtyLines on each getDisplayBuffer call; it holds screen-relative row
     * numbers in ascending order.
     */
    protected CopyOnWriteArrayList<Integer> mDirtyLines;
    protected boolean mAlternateScreenMode;
    protected boolean mReverseVideoMode;
    protected boolean mLineFeedMode;
    protected int mScrollTop;
    protected int mScrollBottom;
    /**
     * Margins used instead of mScrollTop and mScrollBottom while the alternate screen is active;
     * getScrollTop, getScrollBottom and the private setters choose between the two pairs.
     */
    protected int mAlternateScrollTop;
    protected int mAlternateScrollBottom;
    /**
     * True for the duration of resize; addChar drops every character and makeFlushDisplay stays
     * silent while it is set.
     */
    protected boolean mIsResize;
    /**
     * One flag per visible row, indexed from the top of the screen (0 to rows - 1), not by
     * absolute buffer row; it is reallocated when the row count changes.
     */
    private boolean[] boolDirtyLines;
    /**
     * Added to the scaled-down font size of the small preview after division by DEFAULT_SCALE.
     */
    private int mFixForFontSize = 0;

    //TerminalSaveItems
    protected int mSavedCursorX;
    protected int mSavedCursorY;
    protected int mAlternativeSavedCursorX;
    protected int mAlternativeSavedCursorY;
    //Params
    protected boolean mCursorVisibility;

    /**
     * Stored as passed and returned by getTerminalId.
     */
    protected byte[] mTerminalId;

    private TerminalDrawerManager mTerminalDrawer;


    /**
     * Builds both buffers at the given size, zeroes the saved cursors of both modes and binds a
     * drawer to this display.
     */
    public TerminalDisplay(int rowsCount, int columnsCount, byte[] term_id) {
        init(rowsCount, columnsCount);
        mSavedCursorX = 0;
        mSavedCursorY = 0;
        mAlternativeSavedCursorX = 0;
        mAlternativeSavedCursorY = 0;
        mTerminalId = term_id;
        mTerminalDrawer = new TerminalDrawerManager(this);

    }

    /**
     * The buffers must exist before createBoolDirtyLines, because getRowsCount reads the active
     * buffer; every row then starts marked dirty, so the first getDisplayBuffer call returns every
     * row.
     */
    private void init(int rowsCount, int columnsCount) {

        mScreenBackBuffers[0] = new ScreenBackBuffer(rowsCount, columnsCount);
        mScreenBackBuffers[1] = new ScreenBackBuffer(rowsCount, columnsCount);
        mScreenBackBuffer = mScreenBackBuffers[0];
        mDirtyLines = new CopyOnWriteArrayList<>();
        mCursorVisibility = true;
        createBoolDirtyLines();
        initBoolDirtyLines();
        initOptions();
    }

    /**
     * Both margin pairs start spanning the whole screen, e.g. rows 0 to 23 on a 24-row screen,
     * which isMarginsOn treats as no margins.
     */
    private void initOptions() {
        mLineFeedMode = false;
        mReverseVideoMode = false;
        mAlternateScreenMode = false;
        setIsResize(false);
        mScrollTop = 0;
        mScrollBottom = getRowsCount() - 1;

        mAlternateScrollTop = 0;
        mAlternateScrollBottom = getRowsCount() - 1;
    }

    /**
     * Only reaches the listener; no state changes here.
     */
    protected void makeBell() {
        if (mTerminalStateChanged != null)
            mTerminalStateChanged.onBell();
    }

    /**
     * Rows outside the screen are ignored without error, which lets callers pass ranges such as
     * scrollTop - 1 when scrollTop is 0.
     */
    protected void addDirtyLine(int lineNumber) {
        if (lineNumber < 0 || lineNumber >= boolDirtyLines.length) {
            return;
        }
        boolDirtyLines[lineNumber] = true;
    }

    /**
     * Half-open range: from is marked, to is not, so addDirtyLine(3, 6) marks rows 3, 4 and 5.
     */
    protected void addDirtyLine(int from, int to) {
        for (int i = from; i < to; i++) {
            addDirtyLine(i);
        }
    }

    private void clearBoolDirtyLines() {
        Arrays.fill(boolDirtyLines, false);
    }

    private void createBoolDirtyLines() {
        boolDirtyLines = new boolean[getRowsCount()];
    }

    private void initBoolDirtyLines() {
        Arrays.fill(boolDirtyLines, true);
    }

    /**
     * Collects the indices of set flags in ascending order; the flags themselves are left set, and
     * getDisplayBuffer clears them afterwards.
     */
    private void initDirtyLineByBool() {
        mDirtyLines.clear();
        for (int i = 0; i < boolDirtyLines.length; i++) {
            if (boolDirtyLines[i]) {
                mDirtyLines.add(i);
            }
        }
    }


    /**
     * Returns true for every code from 0 to 0x1F and for 0xFFFD and 0xAFAF, even those with no
     * case here such as 0x1B or 0xFFFD, so addChar never prints them; any other value returns
     * false and changes nothing.
     */
    public boolean writeSpecial(int charValue) {
        boolean result = true;
        // && binds tighter than ||, so this is the range 0 to 0x1F or either of the two single
        // values, the same test as isSpecial.
        if ((charValue >= 0) && (charValue <= 0x1F) || (charValue == 0xFFFD) || (charValue == 0xAFAF)) {
            switch (charValue) {
                case 0x07:
                    makeBell();
                    break;
                // Line feed, vertical tab and form feed all take the same path; carriage return
                // only moves the cursor column and marks no row dirty.
                case 0x0A:
                case 0x0B:
                case 0x0C:
                    setNewLine();
                    break;
                case 0x0D:
                    mScreenBackBuffer.returnCar();
                    break;

                case 0x08:
                    mScreenBackBuffer.backspace(true);
                    addDirtyLine(getScreenCursorY());
                    break;

                case 0x09:
                    mScreenBackBuffer.horizontalTab();
                    addDirtyLine(getScreenCursorY());
                    break;
                // Same backspace call as 0x08 but with false passed and no row marked dirty.
                case 0xAFAF:
                    mScreenBackBuffer.backspace(false);
                    break;

                // 0x0E switches to the alternative character set and 0x0F back, via the active
                // buffer's settings.
                case 0x0E:
                    mScreenBackBuffer.getSettings().setIsAlternativeCharset(true);
                    break;
                case 0x0F:
                    mScreenBackBuffer.getSettings().setIsAlternativeCharset(false);
                    break;

                default:
                    break;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Moves the cursor down one row, or scrolls when it already sits on the bottom margin or on
     * the last screen row.
     */
    protected void setNewLine() {
        int y = getScreenCursorY();
        int scrollBottom = getScrollBottom();
        int top = getScrollTop();
        // The cursor simply moves down when it is above the bottom margin, or below the bottom
        // margin but not on the last row; e.g. with margins 5 to 10 on 24 rows, y = 7 goes to 8
        // and y = 15 goes to 16.
        if (!((y < scrollBottom) || ((y < getRowsCount() - 1) && (y > getScrollBottom())))) {
            // Without margins this branch is reached only on the last row, e.g. y = 23 on 24 rows.
            if (!isMarginsOn()) {
                if (y >= getRowsCount() - 1) {
                    // The buffer grows by one line; setScreenCursorY recomputes the absolute row
                    // from getStartScreenY, so the cursor keeps screen row y, and that row is then
                    // cleared and every row marked dirty.
                    mScreenBackBuffer.addLine();
                    setScreenCursorY(y);
                    mScreenBackBuffer.clearLine(mScreenBackBuffer.getStartScreenY() + y);
                    initBoolDirtyLines();
                }
            } else {
                // With margins, e.g. 5 to 10 and y = 10, only rows 5 to 10 shift up and the cursor
                // row is unchanged.
                scrollUp(isMarginsOn(), top, scrollBottom);
            }
        } else {
            setScreenCursorY(++y);
        }
    }


    public ScreenBackBuffer getScreenBackBuffer() {
        return mScreenBackBuffer;
    }

    public void setScreenBackBuffer(ScreenBackBuffer screenBackBuffer) {
        mScreenBackBuffer = screenBackBuffer;
    }

    /**
     * Synchronized so a reader gets a consistent snapshot; each call consumes the dirty marks, so
     * a second call with no edits in between gets the whole screen data with an empty row list.
     */
    public synchronized TerminalDisplayBuffer getDisplayBuffer() {
        int start = mScreenBackBuffer.getStartScreenY();
        initDirtyLineByBool();
        clearBoolDirtyLines();
        long screen[][];
        if (mDirtyLines == null || mDirtyLines.size() == 0) {
            screen = mScreenBackBuffer.getData();
        } else {
            // Dirty rows are screen-relative, so each copy is taken at row + start; e.g. with
            // start 100 and dirty rows 2 and 5, buffer rows 102 and 105 are copied and paired with
            // the array {2, 5}.
            screen = new long[mDirtyLines.size()][getColumnsCount()];
            int i = 0;
            for (int dirtiLine : mDirtyLines) {
                screen[i++] = mScreenBackBuffer.getLineCopy(dirtiLine + start);
            }

        }

        return new TerminalDisplayBuffer(
                mDirtyLines.toArray(new Integer[mDirtyLines.size()]),
                getRowsCount(),
                getColumnsCount(),
                screen
        );
    }

    public long[][] getDisplayData() {
        return mScreenBackBuffer.getData();
    }

    /**
     * Passes null as the row list and leaves the dirty marks untouched, unlike getDisplayBuffer.
     */
    public TerminalDisplayBuffer getAllDisplayBuffer() {
        long[][] screen = mScreenBackBuffer.getData();
        return new TerminalDisplayBuffer(
                null,
                getRowsCount(),
                getColumnsCount(),
                screen
        );
    }

    public int getStartScreenY() {
        return  mScreenBackBuffer.getStartScreenY();
    }

    public int getShowScreenOffset() {
        return  mScreenBackBuffer.getShowScreenOffset();
    }

    public long[][] getScreenBackBufferData() {
        return mScreenBackBuffer.getAllData();
    }

    /**
     * Control codes go through writeSpecial; a printable character arriving when the cursor sits
     * one past the last column with auto-wrap on first causes a carriage return and new line, so
     * on 80 columns a character with the cursor at 80 lands in column 0 of the next row.
     */
    public void addChar(char currentCharValue) {
        if (!mIsResize) {
            if (!writeSpecial(currentCharValue)) {
                if (mScreenBackBuffer.mCursorX == mScreenBackBuffer.mColumnsCount && mScreenBackBuffer.isAutoWrapping()) {
                    // The row being left is marked before the wrap moves the cursor, since the
                    // mark below only covers the row the cursor ends on.
                    addDirtyLine(mScreenBackBuffer.mCursorY - mScreenBackBuffer.mStartScreenY);
                    mScreenBackBuffer.returnCar();
                    setNewLine();
                }
                mScreenBackBuffer.addChar(currentCharValue);
            }
            // Runs for control codes too, marking whichever row the cursor is on after the
            // character was handled.
            addDirtyLine(mScreenBackBuffer.mCursorY - mScreenBackBuffer.mStartScreenY);
        }
    }

    /**
     * When the view is scrolled back (show offset differs from the screen start), snaps it back to
     * the live screen.
     */
    public void focusInput() {
        int currDrawingOffset = mScreenBackBuffer.getShowScreenOffset();
        int currYOffset = mScreenBackBuffer.getStartScreenY();
        if (currDrawingOffset != currYOffset) {
            mScreenBackBuffer.setShowScreenOffset(currYOffset);
        }
    }

    public int getCursorX() {
        return  mScreenBackBuffer.getCursorX();
    }

    /**
     * Clamps to 0 through columns - 1, e.g. 95 on an 80-column screen becomes 79.
     */
    public void setCursorX(int x) {
        x = x < 0 ? 0 : x;
        x = x >= getColumnsCount() ? getColumnsCount() - 1 : x;
        mScreenBackBuffer.setCursorX(x);
    }

    /**
     * Absolute cursor row minus the first visible row, e.g. absolute 120 with start 100 gives
     * screen row 20.
     */
    public int getScreenCursorY() {
        return  mScreenBackBuffer.getCursorY() - mScreenBackBuffer.getStartScreenY();
    }

    /**
     * Clamps to 0 through rows - 1 before adding the screen start, e.g. y = 30 on 24 rows with
     * start 100 gives absolute row 123.
     */
    public void setScreenCursorY(int y) {
        int offset = mScreenBackBuffer.getStartScreenY();
        int rows = getRowsCount();
        y = y < 0 ? 0 : y;
        y = y >= rows? rows - 1 : y;
        mScreenBackBuffer.setCursorY(offset + y);
    }

    /**
     * True when the view shows the live screen rather than scrollback.
     */
    public boolean isNotScrolled() {
        int currDrawingOffset = mScreenBackBuffer.getShowScreenOffset();
        int currYOffset = mScreenBackBuffer.getStartScreenY();
        return currDrawingOffset == currYOffset;
    }

    public int getRowsCount() {
        return mScreenBackBuffer.getRowsCount();
    }

    public int getTotalRowsCount() {
        return mScreenBackBuffer.getTotalRows();
    }


    public int getColumnsCount() {
        return mScreenBackBuffer.getColumnsCount();
    }

    public boolean isLineFeedMode() {
        return mLineFeedMode;
    }

    /**
     * Adds lines to the show offset and caps it at the screen start, which is the live position,
     * so it never scrolls past the live screen.
     */
    public synchronized void scrollToUp(int lines) {
        int currDrawingOffset = mScreenBackBuffer.getShowScreenOffset();
        currDrawingOffset += lines;
        int maxDownPosition = mScreenBackBuffer.getStartScreenY();
        if (currDrawingOffset > maxDownPosition) {
            currDrawingOffset = maxDownPosition;
        }
        mScreenBackBuffer.setShowScreenOffset(currDrawingOffset);
    }

    /**
     * Adds lines and floors the result at 0, so a negative count moves toward the top of the
     * buffer; e.g. offset 10 and lines -15 give 0.
     */
    public synchronized void scrollToDown(int lines) {
        int currDrawingOffset = mScreenBackBuffer.getShowScreenOffset();
        currDrawingOffset += lines;
        if (currDrawingOffset < 0) {
            currDrawingOffset = 0;
        }
        mScreenBackBuffer.setShowScreenOffset(currDrawingOffset);
    }

    public int getScrollTop() {
        return mAlternateScreenMode == false ? mScrollTop : mAlternateScrollTop;
    }


    protected int getScrollBottom() {
        return mAlternateScreenMode == false ? mScrollBottom : mAlternateScrollBottom;
    }

    /**
     * Sends the screen-relative cursor position before the flush notice, and only when online, not
     * resizing and a listener is set.
     */
    public void makeFlushDisplay() {
        if (mIsOnlineMode && !isResize() && mTerminalStateChanged != null) {
            mTerminalStateChanged.onCursorPosChanged(getCursorX(), getScreenCursorY());
            mTerminalStateChanged.onFlushed();
        }
    }

    public boolean isReverseVideoMode() {
        return mReverseVideoMode;
    }

    public boolean isAlternateScreenMode() {
        return mAlternateScreenMode;
    }


    /**
     * Same test that decides whether writeSpecial consumes a character.
     */
    public static boolean isSpecial(char value) {
        return ((value >= 0) && (value <= 0x1F) || (value == 0xFFFD) || (value == 0xAFAF)) ? true : false;
    }

    public void setOnTerminalChangedListener(TerminalStateChanged onTerminalChangedListener) {
        mTerminalStateChanged = onTerminalChangedListener;
    }

    public void setOnTerminalDisplayQueryListener(TerminalDisplayQuery onTerminalDisplateStateQueryListener) {
        mTerminalDisplayStateQuery = onTerminalDisplateStateQueryListener;
    }

    /**
     * Clears every visible row through absolute rows start to start + rows - 1 but marks none
     * dirty; callers that need a redraw mark rows themselves.
     */
    protected void clearAll() {
        int start = mScreenBackBuffer.getStartScreenY();
        for (int i = start; i < getRowsCount() + start; i++) {
            mScreenBackBuffer.clearLine(i);
        }

    }

    public void clearDisplay() {
        clearAll();
    }

    /**
     * Reflows columns first, then adjusts rows, both with the screen start read before either
     * step; any exception is printed and swallowed, and the cursor, dirty flags and saved cursor
     * are still fixed up afterwards.
     */
    public void resize(int newRows, int newColumns) {
        // Blocks addChar and flush notifications until the end of this method.
        setIsResize(true);
        int currentRows = this.getRowsCount();
        int currentColumns = this.getColumnsCount();
        int start = mScreenBackBuffer.getStartScreenY();
        try {
            resizeColumns(newColumns, newRows, currentRows, currentColumns, start);
            resizeRows(newRows, newColumns, currentRows, currentColumns, start);


        } catch (Exception e) {
            e.printStackTrace();
        }
        // Read after both steps, so clamping uses the new size.
        int curX = getCursorX();
        int curY = getScreenCursorY();
        curX = curX >= newColumns ? newColumns - 1 : curX;
        curY = curY >= newRows ? newRows - 1 : curY;
        setCursorX(curX);
        setScreenCursorY(curY);
        // getRowsCount now returns the new row count set in resizeRows, so the flag array matches
        // the new height; in the alternate screen no row is marked, otherwise all are.
        createBoolDirtyLines();
        if (isAlternateScreenMode()) {
            clearBoolDirtyLines();
        } else {
            initBoolDirtyLines();
        }

        setIsResize(false);
        // Only the saved cursor of the current mode is adjusted, and only when it exceeds the new
        // size; e.g. saved X 100 with 80 new columns becomes 79.
        if (getSavedCursorX() > newColumns) {
            setSavedCursorX(newColumns - 1);
        }
        if (getSavedCursorY() > newRows) {
            setSavedCursorY(newRows - 1);
        }

    }

    /**
     * When shrinking the normal screen with the cursor below the new bottom, the screen start
     * advances one line per removed row and the view is kept live, e.g. 30 to 24 rows with the
     * cursor on row 28 advances the start by 6; with the cursor above the new bottom nothing
     * moves.
     */
    private void resizeRows(int newRows, int newColumns, int currentRows, int currentColumns, int start) {
        if (newRows < currentRows) {
            if (mAlternateScreenMode == false) {
                if (getScreenCursorY() >= newRows) {
                    for (int i = newRows; i < currentRows; i++) {
                        mScreenBackBuffer.incrementLinePos();
                        mScreenBackBuffer.setShowScreenOffset(mScreenBackBuffer.getStartScreenY());
                    }
                }
            } else {
                // The alternate screen has no scrollback, so its surplus rows are deleted instead
                // of scrolled.
                for (int i = newRows; i < currentRows; i++) {
                    mScreenBackBuffer.deleteLine(i + start);
                }
            }

        } else {
            if (newRows > currentRows) {
                // New empty rows are added only when the width is unchanged or in the alternate
                // screen; in the normal screen a width change leaves the row layout to
                // resizeColumns.
                if (newColumns == currentColumns || isAlternateScreenMode()) {
                    for (int i = currentRows; i < newRows; i++) {
                        mScreenBackBuffer.setLine(i + start, mScreenBackBuffer.generateEmptyLine(newColumns));
                    }

                }
            }
        }

        // Margins of the current mode are reset to the full new height, e.g. 0 to 19 for 20 rows.
        setScrollTop(0);
        setScrollBottom(newRows - 1);
        mScreenBackBuffer.setRowsCount(newRows);
    }

    /**
     * Alternate-screen rows are cut or padded to the new width; normal-screen rows are reflowed,
     * using the new-line mask on a row's first cell to mark a row that holds the continuation of
     * the row above.
     */
    private void resizeColumns(int newColumns, int newRows, int currentRows, int currentColumns, int start) {
        if (newColumns < currentColumns) {
            // Each visible row keeps only its first newColumns cells.
            if (isAlternateScreenMode()) {  // Alternate mode: truncate lines
                for (int i = 0; i < currentRows; i++) {
                    long[] buffer = mScreenBackBuffer.getLine(start + i);
                    long[] temp = mScreenBackBuffer.generateEmptyLine(newColumns);
                    System.arraycopy(buffer, 0, temp, 0, newColumns);
                    mScreenBackBuffer.setLine(start + i, temp);
                }
            } else {
                //Algorithm for reflow
                long[] s1, s2, s_tmp, s_tmp2 = null;
                // getTotalRows is re-read every pass, so rows inserted below are visited too; an
                // overflow longer than the new width is split again on the next pass, e.g. 200 to
                // 80 columns leaves a 120-cell row that is cut once more.
                for (int i = 0; i < mScreenBackBuffer.getTotalRows() - 1; i++) {
                    s1 = mScreenBackBuffer.getLine(i);
                    s2 = mScreenBackBuffer.getLine(i + 1);
                    s_tmp2 = mScreenBackBuffer.generateEmptyLine(newColumns);
                    // Next row is not a continuation, so the cells past newColumns go into a new
                    // row after this one, padded to at least newColumns, e.g. 100 to 80 columns
                    // puts cells 80 to 99 at the start of an 80-cell row.
                    if (BufferElementManager.isNewLine(s2[0]) == false) {
                        s_tmp = mScreenBackBuffer.generateEmptyLine(s1.length - newColumns < newColumns ? newColumns : s1.length - newColumns);
                        System.arraycopy(s1, 0, s_tmp2, 0, newColumns);
                        System.arraycopy(s1, newColumns, s_tmp, 0, s1.length - newColumns);
                        mScreenBackBuffer.setLine(i, s_tmp2);
                        int elements = s_tmp.length;
                        // A new row is inserted only if the overflow has at least one cell that is
                        // neither EMPTY_ELEMENT nor 0, so trailing blanks are dropped.
                        for (int k = 0; k < elements; k++) {
                            if ((s_tmp[k] != BufferElementManager.EMPTY_ELEMENT) && (s_tmp[k] != 0)) {
                                s_tmp[0] = BufferElementManager.setNewLineMask(s_tmp[0], true);
                                mScreenBackBuffer.addLine(i + 1, s_tmp);
                                // Each inserted row pushes the absolute cursor row down one unless
                                // this row is the cursor row, and advances the screen start with
                                // the view kept live.
                                if (i != mScreenBackBuffer.getCursorY()) {
                                    mScreenBackBuffer.setCursorY(mScreenBackBuffer.getCursorY() + 1);
                                }
                                mScreenBackBuffer.incrementLinePos();
                                mScreenBackBuffer.setShowScreenOffset(getStartScreenY());
                                break;

                            }
                        }
                    } else {
                        // Next row already continues this one, so the overflow is put in front of
                        // it instead; the combined row can be wider than newColumns and gets cut
                        // on the next pass, e.g. 20 overflow cells plus an 80-cell row make 100
                        // cells.
                        s2[0] = BufferElementManager.setNewLineMask(s2[0], false);
                        s_tmp = mScreenBackBuffer.generateEmptyLine(s2.length + s1.length - newColumns);
                        System.arraycopy(s1, 0, s_tmp2, 0, newColumns);
                        System.arraycopy(s1, newColumns, s_tmp, 0, s1.length - newColumns);
                        System.arraycopy(s2, 0, s_tmp, s1.length - newColumns, s2.length);
                        s_tmp[0] = BufferElementManager.setNewLineMask(s_tmp[0], true);
                        mScreenBackBuffer.setLine(i, s_tmp2);
                        mScreenBackBuffer.setLine(i + 1, s_tmp);
                    }

                }
                // The last row has no successor, so it is split on its own and any non-empty
                // overflow is appended as a new final row.
                s1 = mScreenBackBuffer.getLine(mScreenBackBuffer.getTotalRows() - 1);
                s_tmp2 = mScreenBackBuffer.generateEmptyLine(newColumns);
                s_tmp = mScreenBackBuffer.generateEmptyLine(s1.length - newColumns < newColumns ? newColumns : s1.length - newColumns);
                System.arraycopy(s1, 0, s_tmp2, 0, newColumns);
                System.arraycopy(s1, newColumns, s_tmp, 0, s1.length - newColumns);
                mScreenBackBuffer.setLine(mScreenBackBuffer.getTotalRows() - 1, s_tmp2);
                int elemts = currentColumns - newColumns;
                for (int k = 0; k < elemts; k++) {
                    if ((s_tmp[k] != BufferElementManager.EMPTY_ELEMENT) && (s_tmp[k] != 0)) {
                        s_tmp[0] = BufferElementManager.setNewLineMask(s_tmp[0], true);
                        if (mScreenBackBuffer.getTotalRows() - 1 != mScreenBackBuffer.getCursorY()) {
                            mScreenBackBuffer.setCursorY(mScreenBackBuffer.getCursorY() + 1);
                        }
                        mScreenBackBuffer.addLine(mScreenBackBuffer.getTotalRows(), s_tmp);
                        mScreenBackBuffer.incrementLinePos();
                        mScreenBackBuffer.setShowScreenOffset(getStartScreenY());
                        break;
                    }
                }
            }
        } else {
            if (currentColumns < newColumns) {
                if (isAlternateScreenMode() == false) {
                    // Join wrapped lines back together
                    long[] s1, s2, s_tmp, s_tmp2;
                    // Joins continuation rows back onto the row above while they fit, otherwise
                    // fills the row above to the new width and leaves the rest in a shorter
                    // continuation row.
                    for (int i = 0; i < mScreenBackBuffer.getTotalRows() - 1; i++) {
                        s1 = mScreenBackBuffer.getLine(i);
                        s2 = mScreenBackBuffer.getLine(i + 1);
                        if (BufferElementManager.isNewLine(s2[0])) {
                            int last_index_nonEmptyElement = 0;
                            // Finds the last cell in the continuation that is neither
                            // EMPTY_ELEMENT nor 0; index 0 is never tested, so a row with only its
                            // first cell used gives 0.
                            for (int j = s2.length - 1; j > 0; j--) {
                                if ((s2[j] != BufferElementManager.EMPTY_ELEMENT) && (s2[j] != 0)) {
                                    last_index_nonEmptyElement = j;
                                    break;
                                }
                            }
                            s_tmp2 = mScreenBackBuffer.generateEmptyLine(newColumns);
                            // The mask is cleared on the continuation's first cell before its
                            // cells are copied into the row above.
                            s2[0] = BufferElementManager.setNewLineMask(s2[0], false);
                            // E.g. 80 to 100 columns: a continuation used through index 9 needs 80
                            // + 10 = 90 cells and is merged, deleting its row, moving the cursor
                            // up unless this is the cursor row, and moving the screen start back
                            // one line.
                            if (currentColumns + last_index_nonEmptyElement + 1 <= newColumns) {
                                System.arraycopy(s1, 0, s_tmp2, 0, currentColumns);
                                System.arraycopy(s2, 0, s_tmp2, currentColumns, last_index_nonEmptyElement + 1);
                                mScreenBackBuffer.setLine(i, s_tmp2);
                                mScreenBackBuffer.deleteLine(i + 1);

                                if (i != mScreenBackBuffer.getCursorY()) {
                                    mScreenBackBuffer.setCursorY(mScreenBackBuffer.getCursorY() - 1);
                                }
                                mScreenBackBuffer.decrementLinePos();
                                mScreenBackBuffer.setShowScreenOffset(getStartScreenY());

                            } else {
                                // A continuation used through index 29 needs 110 cells: the row
                                // above takes its first 20 cells and a new 100-cell continuation
                                // holds the remaining 10.
                                s_tmp = mScreenBackBuffer.generateEmptyLine(newColumns);
                                System.arraycopy(s1, 0, s_tmp2, 0, currentColumns);
                                System.arraycopy(s2, 0, s_tmp2, currentColumns, newColumns - currentColumns);
                                System.arraycopy(s2, newColumns - currentColumns, s_tmp, 0, last_index_nonEmptyElement + 1 - newColumns + currentColumns);
                                s_tmp[0] = BufferElementManager.setNewLineMask(s_tmp[0], true);
                                mScreenBackBuffer.setLine(i, s_tmp2);
                                mScreenBackBuffer.setLine(i + 1, s_tmp);

                            }
                        } else {
                            // Rows not followed by a continuation are only padded with empty cells
                            // to the new width.
                            s_tmp2 = mScreenBackBuffer.generateEmptyLine(newColumns);
                            System.arraycopy(s1, 0, s_tmp2, 0, s1.length);
                            mScreenBackBuffer.setLine(i, s_tmp2);
                        }
                    }
                    // The last row has no successor, so it is only padded.
                    s1 = mScreenBackBuffer.getLine(mScreenBackBuffer.getTotalRows() - 1);
                    s_tmp2 = mScreenBackBuffer.generateEmptyLine(newColumns);
                    System.arraycopy(s1, 0, s_tmp2, 0, s1.length);
                    mScreenBackBuffer.setLine(mScreenBackBuffer.getTotalRows() - 1, s_tmp2);
                } else {    //Alternate mode
                    for (int i = 0; i < currentRows; i++) {
                        long[] buffer = mScreenBackBuffer.getLine(start + i);
                        long[] temp = mScreenBackBuffer.generateEmptyLine(newColumns);
                        System.arraycopy(buffer, 0, temp, 0, buffer.length < newColumns ? buffer.length : newColumns);
                        mScreenBackBuffer.setLine(start + i, temp);
                    }
                }

            }
        }
        // The new width is stored only after every row has been rebuilt.
        mScreenBackBuffer.setColumnsCount(newColumns);
    }

    public int getScrollBackSize() {
        return mScreenBackBuffer.getBufferLimit();
    }

    /**
     * Sets the limit on the active buffer only.
     */
    public void setScrollBackSize(int scrollBackSize) {
        mScreenBackBuffer.setBufferLimit(scrollBackSize);
    }

    public String toString() {
        return getClass().getName() + "\r\n" + mScreenBackBuffer.toString();
    }

    public boolean isResize() {
        return mIsResize;
    }

    public void setIsResize(boolean isResize) {
        mIsResize = isResize;
    }

    public boolean isCursorVisibile() {
        return mCursorVisibility;
    }

    /**
     * Does nothing when the mode is unchanged; the flag is set before any resize, so resize takes
     * its alternate or normal paths to match the buffer being switched to.
     */
    protected final void changeAlternateScreen(boolean enable) {
        if (mAlternateScreenMode != enable) {
            mAlternateScreenMode = enable;
            if (enable) {
                mScreenBackBuffer = mScreenBackBuffers[1];
                // Entering: the alternate buffer is resized to the normal buffer's size only when
                // they differ and a query listener is set.
                if ((mScreenBackBuffer.getColumnsCount() != mScreenBackBuffers[0].getColumnsCount() ||
                        mScreenBackBuffer.getRowsCount() != mScreenBackBuffers[0].getRowsCount()) && mTerminalDisplayStateQuery != null) {
                    resize(mScreenBackBuffers[0].getRowsCount(), mScreenBackBuffers[0].getColumnsCount());
                }
                // Copied after the resize, which had reset the alternate margins, so the alternate
                // screen starts with the normal screen's margins.
                mAlternateScrollTop = mScrollTop;
                mAlternateScrollBottom = mScrollBottom;
                clearBoolDirtyLines();
            } else {
                // Leaving: the normal buffer is reflowed to the alternate buffer's size if they
                // differ, then every row is marked dirty so the normal screen is drawn in full.
                mScreenBackBuffer = mScreenBackBuffers[0];
                if ((mScreenBackBuffer.getColumnsCount() != mScreenBackBuffers[1].getColumnsCount() ||
                        mScreenBackBuffer.getRowsCount() != mScreenBackBuffers[1].getRowsCount()) && mTerminalDisplayStateQuery != null) {
                    resize(mScreenBackBuffers[1].getRowsCount(), mScreenBackBuffers[1].getColumnsCount());
                }
                initBoolDirtyLines();
            }
        }
    }

    /**
     * False only when the margins of the current mode span row 0 through the last row.
     */
    protected boolean isMarginsOn() {
        return !(getScrollTop() == 0 && getScrollBottom() == (getRowsCount() - 1));
    }

    /**
     * Mode 0 blanks from the cursor to the line end and then full-width rows below the cursor;
     * mode 1 blanks the row start through the cursor and the rows from the top margin to the row
     * above the cursor; mode 2 blanks the whole screen; other values do nothing.
     */
    public void clearScreen(int param) {
        int curX = getCursorX();
        int curY = getScreenCursorY();
        int top = getScrollTop();
        int bottom = getScrollBottom();
        if (param == 0) {
            try {
                mScreenBackBuffer.blockSet(curX, curY, getColumnsCount() - curX, 1, ' ', true);
                mScreenBackBuffer.blockSet(0, curY + 1, getColumnsCount(), bottom - curY + 1, ' ', true);
                addDirtyLine(curY, bottom + 1);
            } catch (Exception ex) {
                // Failures go to the registered exception callback and the log with cursor and
                // margins; nothing is rethrown, so the screen may be left partly blanked.
                CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(ex);
                Log.e("args:", String.format("Cursor: (%d:%d) Scroll regions: %d %d", curX, curY, top, bottom));
                ex.printStackTrace();
            }

        } else {
            if (param == 1) {
                try {
                    mScreenBackBuffer.blockSet(0, curY, curX + 1, 1, ' ', true);
                    mScreenBackBuffer.blockSet(0, top, getColumnsCount(), curY - top, ' ', true);
                    addDirtyLine(0, curY);
                } catch (Exception ex) {
                    CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(ex);
                    Log.e("args:", String.format("Cursor: (%d:%d) Scroll regions: %d %d", curX, curY, top, bottom));
                    ex.printStackTrace();
                }
            } else {
                if (param == 2) {
                    try {
                        mScreenBackBuffer.blockSet(0, 0, getColumnsCount(), getRowsCount(), ' ', true);
                        addDirtyLine(0, getRowsCount());
                    } catch (Exception ex) {
                        CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(ex);
                        Log.e("args:", String.format("Cursor: (%d:%d) Scroll regions: %d %d", curX, curY, top, bottom));
                        ex.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Mode 0 clears cursor to line end, 1 line start through the cursor, 2 the whole line; e.g.
     * cursor at 10 on 80 columns clears 70 cells for mode 0 and 11 for mode 1. Any other value
     * gives width 0 but still marks the row dirty.
     */
    public void clearLine(int param) {
        int curX = getCursorX();
        int curY = getScreenCursorY();
        int clearX1 = 0;
        int clearX2 = 0;
        switch (param) {
            case 0:
                clearX1 = curX;
                clearX2 = getColumnsCount();
                break;
            case 1:
                clearX1 = 0;
                clearX2 = curX + 1;
                break;
            case 2:
                clearX1 = 0;
                clearX2 = getColumnsCount();
                break;
        }
        mScreenBackBuffer.blockSet(clearX1, curY, clearX2 - clearX1, 1, ' ', false);
        addDirtyLine(curY);

    }


    /**
     * marg_clip 0 ignores margins; 1 keeps the target inside a margin only when the cursor is
     * already on the inside of it; 2 always keeps it inside. E.g. margins 5 to 10: from row 7 a
     * target of 2 becomes 5, from row 3 it stays 2 with 1 but becomes 5 with 2.
     */
    public void move(int x2, int y2, int marg_clip) {
        int y1;
        int st;
        int sb;

        y1 = getScreenCursorY();
        st = getScrollTop();
        sb = getScrollBottom();
        if (x2 < 0) // clip to screen width
            x2 = 0;
        if (x2 >= getColumnsCount())
            x2 = getColumnsCount() - 1;
        if (marg_clip != 0) {
            if (((y1 >= st) || (marg_clip == 2)) && (y2 < st)) {
                y2 = st;
            }
            if (((y1 <= sb) || (marg_clip == 2)) && (y2 > sb)) {
                y2 = sb;
            }
        }
        if (y2 < 0)
            y2 = 0;
        if (y2 >= getRowsCount())
            y2 = getRowsCount() - 1;
        setCursorX(x2);
        setScreenCursorY(y2);
        // Both the old and new rows are marked so the drawer can move the cursor.
        addDirtyLine(y1);
        addDirtyLine(y2);

    }

    /**
     * Goes to column 0; on the bottom margin the region scrolls up and the cursor stays, elsewhere
     * it moves down one row, and on the last row outside the margin it does not move.
     */
    public void moveToNextLine() {
        setCursorX(0);
        int y = getScreenCursorY();
        if (y == getScrollBottom())
            scrollUp(isMarginsOn(), getScrollTop(), getScrollBottom());
        else if (y < getRowsCount() - 1) {
            addDirtyLine(y);
            y++;
            setScreenCursorY(y);
            addDirtyLine(y);
        }
    }

    /**
     * The bottom is clamped to the last row, and a region must span at least two rows, otherwise
     * margins reset to the whole screen; e.g. on 24 rows (4, 30) gives 4 to 23 and (5, 5) gives 0
     * to 23.
     */
    public void setMargins(int top, int bot) {
        Log.d(sLogTag, String.format("setMargins(int top = %d, int bot = %d)", top, bot));
        if (bot >= getRowsCount())
            bot = getRowsCount() - 1;
        if ((bot - top) > 0) {
            setScrollTop(top);
            setScrollBottom(bot);
            setCursorX(0);
            // The cursor goes to column 0 and to the top margin in origin mode, else to row 0.
            setScreenCursorY(mScreenBackBuffer.isOriginMode() ? mScrollTop : 0);
        } else {
            mScrollTop = 0;
            mScrollBottom = (getRowsCount() - 1);
            setCursorX(0);
            setScreenCursorY(0);
        }
    }

    /**
     * reverse moves up and scrolls the region down when on the top margin; otherwise it moves down
     * and scrolls up when on the bottom margin; moves use no margin clipping.
     */
    public void scrollWindow(boolean reverse) {
        int y = getScreenCursorY();
        if (reverse) {
            if (y == getScrollTop()) {
                scrollDown(isMarginsOn(), getScrollTop(), getScrollBottom());
            } else
                move(getCursorX(), getScreenCursorY() - 1, 0);
        } else {
            if (y == getScrollBottom()) {
                scrollUp(isMarginsOn(), getScrollTop(), getScrollBottom());
            } else
                move(getCursorX(), getScreenCursorY() + 1, 0);
        }

    }


    /**
     * Rows are copied from bottom - 1 upward so each row is read before it is overwritten; e.g.
     * top 2, bottom 5 copies 4 to 5, 3 to 4, 2 to 3, loses the old row 5 and puts a fresh row with
     * the current attributes at 2.
     */
    protected void scrollDown(boolean margins, int scrollTop, int scrollBottom) {
        if (scrollTop >= scrollBottom)
            return;
        int offset = mScreenBackBuffer.getStartScreenY();
        long[] buff;
        for (int i = scrollBottom - 1; i >= scrollTop; i--) {
            buff = mScreenBackBuffer.getLine(offset + i);
            mScreenBackBuffer.clearLine(offset + i + 1);
            mScreenBackBuffer.setLine(offset + i + 1, buff);
        }
        mScreenBackBuffer.setLine(offset + scrollTop, mScreenBackBuffer.generateLineWithCurrentSettings(getColumnsCount()));
        // Marks top - 1 to bottom; when top is 0 the -1 is ignored by addDirtyLine.
        addDirtyLine(scrollTop - 1, scrollBottom + 1);
    }


    /**
     * Unlike scrollDown there is no top-below-bottom guard; rows are copied upward in increasing
     * order, e.g. 0 to 23 copies 1 to 0 up to 23 to 22, overwriting the old top row and putting a
     * fresh row at 23.
     */
    protected void scrollUp(boolean margins, int scrollTop, int scrollBottom) {
        int offset = mScreenBackBuffer.getStartScreenY();
        long[] tmp;
        for (int i = scrollTop + 1; i < scrollBottom + 1; i++) {
            tmp = mScreenBackBuffer.getLine(offset + i);
            mScreenBackBuffer.clearLine(offset + i);
            mScreenBackBuffer.setLine(offset + i - 1, tmp);
        }
        mScreenBackBuffer.setLine(offset + scrollBottom, mScreenBackBuffer.generateLineWithCurrentSettings(getColumnsCount()));
        addDirtyLine(scrollTop - 1, scrollBottom + 1);
    }

    /**
     * An empty array resets all attributes; otherwise count is the index of the last parameter,
     * since the loop runs while i <= count, so {1, 31} needs count 1.
     */
    public void changeCharsAttrs(int s[], int count) {
        ScreenBackBufferSettings screenSettings = mScreenBackBuffer.getSettings();
        if(s.length == 0) {
            screenSettings.reset();
        }
        else {
            int i = 0;
            while (i <= count) {
                switch (s[i]) {
                    case -1:
                    case 0:
                        screenSettings.reset();
                        i++;
                        break;

                    case 1:
                        screenSettings.setBoldMode(true);
                        i++;
                        break;

                    case 22:
                        screenSettings.setBoldMode(false);
                        i++;
                        break;

                    case 21:
                        screenSettings.setBoldMode(false);
                        i++;
                        break;

                    case 4:
                        screenSettings.setUnderlineMode(true);
                        i++;
                        break;

                    case 24:
                        screenSettings.setUnderlineMode(false);
                        i++;
                        break;

                    case 5:
                        screenSettings.setBlinkSlow(true);
                        i++;
                        break;

                    case 6:
                        screenSettings.setBlinkRapid(true);
                        i++;
                        break;

                    case 25:
                        screenSettings.setBlinkRapid(false);
                        screenSettings.setBlinkSlow(false);
                        i++;
                        break;

                    case 7:
                        screenSettings.setInverseMode(true);
                        i++;
                        break;
                    case 11:
                        screenSettings.setIsAlternativeCharset(true);
                        i++;
                        break;
                    case 10:
                        screenSettings.setIsAlternativeCharset(false);
                        i++;
                        break;
                    default:
                        // Values 30 to 39 set the font colour and 40 to 49 the background colour,
                        // stored as the raw code, e.g. 31 stays 31; any other unlisted code, such
                        // as 2 or 90, resets all attributes.
                        if(s[i] < 30 || s[i] > 49) {
                            screenSettings.reset();
                        }
                        else if (s[i] <= 39) {
                            screenSettings.setFontColor((byte) s[i]);
                        }
                        else {
                            screenSettings.setBackColor((byte) s[i]);
                        }
                        i++;
                        break;
                }
            }
        }

    }

    /**
     * Saves the column and screen-relative row into the slot of the current mode; restoreCursor
     * reads the same slot, clamping through the setters.
     */
    public void saveCursor() {
        if (isAlternateScreenMode() == false) {
            mSavedCursorX = getCursorX();
            mSavedCursorY = getScreenCursorY();
        } else {
            mAlternativeSavedCursorX = getCursorX();
            mAlternativeSavedCursorY = getScreenCursorY();
        }
    }

    public void restoreCursor() {
        if (isAlternateScreenMode() == false) {
            setCursorX(mSavedCursorX);
            setScreenCursorY(mSavedCursorY);
        } else {
            setCursorX(mAlternativeSavedCursorX);
            setScreenCursorY(mAlternativeSavedCursorY);
        }
    }

    /**
     * These private accessors pick the slot by mode; resize uses them to clamp the saved cursor.
     */
    private void setSavedCursorY(int y) {
        if (isAlternateScreenMode() == false) {
            mSavedCursorY = y;
        } else {
            mAlternativeSavedCursorY = y;
        }
    }

    private int getSavedCursorY() {
        return (isAlternateScreenMode() == false ? mSavedCursorY : mAlternativeSavedCursorY);
    }

    private void setSavedCursorX(int x) {
        if (isAlternateScreenMode() == false) {
            mSavedCursorX = x;
        } else {
            mAlternativeSavedCursorX = x;
        }
    }

    private int getSavedCursorX() {
        return (isAlternateScreenMode() == false ? mSavedCursorX : mAlternativeSavedCursorX);
    }

    /**
     * Handles non-private modes: 4 switches insert mode and 20 the line feed flag; 2 only logs and
     * other values are ignored.
     */
    public void setModes(int s, boolean enabled) {
        switch (s) {
            case 2:
                Log.d("Switch to V52 mode", String.valueOf(enabled));
                break;
            case 4:
                setInsertMode(enabled);
                Log.d("setMode", String.format("Smooth scrolling = %s", String.valueOf(enabled)));
                break;
            case 20:
                Log.d("setMode", String.format("Set line feed to: %s", String.valueOf(enabled)));
                mLineFeedMode = enabled;
                break;
        }
    }

    /**
     * Fills each visible row using generateLineFill; j walks absolute rows while i counts screen
     * rows for the dirty marks.
     */
    public void setScreenAligmentDisplay() {
        int start = mScreenBackBuffer.getStartScreenY();
        int i = 0;
        for (int j = start; j < getRowsCount() + start; j++) {
            mScreenBackBuffer.setLine(j, mScreenBackBuffer.generateLineFill(getColumnsCount()));
            addDirtyLine(i++);
        }
    }

    /**
     * 0 clears the tab stop at the cursor column and 3 clears every stop of the active buffer;
     * other values do nothing.
     */
    public void resetTabStops(int s) {
        switch (s) {
            case 0:
                clearLineWithTabs();
                break;
            case 3:
                clearAllTabs();
                break;
            default:
                break;
        }
    }

    private void clearLineWithTabs() {
        int curX = getCursorX();
        if (curX < getColumnsCount()) {
            mScreenBackBuffer.getTabStops()[curX] = false;
        }
    }

    private void clearAllTabs() {

        boolean[] tabStops = mScreenBackBuffer.getTabStops();
        for (int i = 0; i < tabStops.length; i++) {
            tabStops[i] = false;
        }

    }

    /**
     * Converts a 1-based row to 0-based and clamps, so 1 gives row 0 and 0 also gives row 0.
     */
    public void setVerticalPositionAbsolute(int s) {
        setScreenCursorY(s - 1);
    }

    /**
     * Adds to the current screen row; the setter clamps the result to the screen.
     */
    public void setVerticalPositionRelative(int s) {
        setScreenCursorY(getScreenCursorY() + s);
    }

    /**
     * Only a column inside the tab stop array is set.
     */
    public void setTabStop() {
        int curX = getCursorX();
        boolean[] tabStops = mScreenBackBuffer.getTabStops();
        if (curX >= 0 && curX < tabStops.length) {
            tabStops[curX] = true;
        }
    }

    /**
     * 5 sends the fixed status reply; 6 reports the cursor as 1-based row;column, with the row
     * counted from the top margin in origin mode. E.g. column 9, row 4 without origin mode gives
     * ESC[5;10R, or ESC[?5;10R when question is true. Other values send nothing.
     */
    public void deviceReportRequest(int s, boolean question) {
        char ESC = 0x1B;
        switch (s) {
            case 5:
                sendTerminalAnswer(TerminalDisplayConstants.DEVICE_REPORT);
                break;
            case 6:
                String answer;
                int x = getCursorX() + 1;
                int y;
                if (mScreenBackBuffer.isOriginMode())
                    y = getScreenCursorY() - getScrollTop() + 1;
                else
                    y = getScreenCursorY() + 1;
                if (question) {
                    // Locale.US keeps the digits ASCII whatever the device locale.
                    answer = String.format(Locale.US, "%c[?%d;%dR", ESC, y, x);
                } else {
                    answer = String.format(Locale.US, "%c[%d;%dR", ESC, y, x);
                }
                sendTerminalAnswer(answer.getBytes());
                break;
        }
    }

    public void sendTerminalAnswer(byte[] terminalAnswer) {
        if (mTerminalDisplayStateQuery != null) {
            mTerminalDisplayStateQuery.onTerminalQuery(terminalAnswer);
        }
    }

    /**
     * Only asks the listener for 132 or 80 columns at the current row count; the display itself
     * changes size only if resize is later called.
     */
    private void makeResizeQuery(boolean _132_columns) {
        int rows = getRowsCount();
        int columns = _132_columns ? 132 : 80;
        if (mTerminalDisplayStateQuery != null) {
            mTerminalDisplayStateQuery.onResizeRequest(rows, columns);
        }
    }

    /**
     * Handles private modes; 1, 2, 4 and 8 only log and values without a case are ignored.
     */
    public void setPrivateModes(int s, boolean enabled) {
        switch (s) {
            case 1:
                Log.d("setMode", String.format("Control cursor via CSI = %s", String.valueOf(enabled)));
                break;
            case 2:
                Log.d("Switch to V52 mode", String.valueOf(enabled));
                break;
            case 3:
                // Column mode: normal margins reset, cursor homed, visible rows cleared and all
                // marked dirty before the width request goes to the listener.
                mScrollTop = 0;
                mScrollBottom = getRowsCount() - 1;
                move(0, 0, 0);
                clearAll();
                if (enabled)
                    Log.d("setMode", String.format("Set size to 132"));
                else
                    Log.d("setMode", String.format("Set size to 80"));
                addDirtyLine(0, getRowsCount());
                makeResizeQuery(enabled);
                break;
            case 4:
                Log.d("setMode", String.format("Smooth scrolling = %s", String.valueOf(enabled)));
                break;
            case 5:
                Log.d("setMode", String.format("Reverse video = %s", String.valueOf(enabled)));
                // All rows are marked so the whole screen is drawn with the new colours.
                mReverseVideoMode = enabled;
                addDirtyLine(0, getRowsCount());
                break;
            case 6:
                Log.d("setMode", String.format("Indepent lines on screen = %s", String.valueOf(enabled)));
                // Origin mode homes the cursor to the top margin when on, row 0 when off, and
                // column 0 either way.
                mScreenBackBuffer.setOriginMode(enabled);
                if (enabled) {
                    setScreenCursorY(getScrollTop());
                } else {
                    setScreenCursorY(0);
                }
                setCursorX(0);
                break;

            case 7:
                Log.d("setMode", String.format("SetAutoWrapLineMode = %s", String.valueOf(enabled)));
                mScreenBackBuffer.setIsAutoWrapping(enabled);
                break;
            case 8:
                Log.d("setMode", String.format("Set auto-repeate mode = %s", String.valueOf(enabled)));
                break;
            case 20:
                Log.d("setMode", String.format("Set line feed to: %s", String.valueOf(enabled)));
                mLineFeedMode = enabled;
                break;
            case 25:
                setCursorVisibility(enabled);
                break;
            case 1047:
                Log.d("setMode", String.format("Alternate screen using with clearing= %s", String.valueOf(enabled)));
                // Leaving the alternate screen blanks the region between its margins before
                // switching back to the normal buffer.
                if (enabled == false && mAlternateScreenMode == true) {
                    mScreenBackBuffer.blockSet(0, getScrollTop(), getColumnsCount(),
                            getScrollBottom() - getScrollTop() + 1, ' ', true);
                    addDirtyLine(0, getRowsCount());
                }
                changeAlternateScreen(enabled);
                break;
            case 1049:
                Log.d("setMode", String.format("Alternate screen using with saving cursor = %s", String.valueOf(enabled)));
                // saveCursor runs while the normal screen is still active, so the position is
                // stored in the normal slots, and restoreCursor runs after switching back, reading
                // the same slots.
                if (enabled) {
                    saveCursor();
                }
                changeAlternateScreen(enabled);
                // The alternate screen is blanked between its margins right after entering it.
                if (enabled) {
                    mScreenBackBuffer.blockSet(0, getScrollTop(), getColumnsCount(),
                            getScrollBottom() - getScrollTop() + 1, ' ', true);
                }
                if (!enabled) {
                    restoreCursor();
                }
                break;
            case 47:
                Log.d("setMode", String.format("Alternate screen using = %s", String.valueOf(enabled)));
                changeAlternateScreen(enabled);
                break;

        }
    }

    /**
     * character is passed as the column unchanged and the row stays the same; in origin mode
     * marg_clip 2 keeps the row inside the margins.
     */
    public void setCharacterPositionAbsolute(int character) {
        move(character, getScreenCursorY(), mScreenBackBuffer.isOriginMode() ? 2 : 0);
        addDirtyLine(getScreenCursorY());
    }

    /**
     * Moves forward count tab stops and marks only the row the cursor ends on.
     */
    public void makeCursorForwardTabulation(int count) {
        for (int i = 0; i < count; i++) {
            mScreenBackBuffer.horizontalTab();
        }
        addDirtyLine(getScreenCursorY());
    }

    public void makeCursorBackwardTabulation(int count) {
        for (int i = 0; i < count; i++) {
            mScreenBackBuffer.horizontalTabBackward();
        }
        addDirtyLine(getScreenCursorY());
    }

    /**
     * Shifts the cells at and after the cursor right by s and fills the gap with blank cells
     * carrying the current attributes and guard state; cells pushed past the end are lost.
     */
    public void insertBlank(int countBlanks) {
        ScreenBackBufferSettings uniqueSettings = mScreenBackBuffer.getSettings();

        int x = getCursorX();
        int y = getScreenCursorY();
        int start = mScreenBackBuffer.getStartScreenY();
        // Caps the shift at the cells left on the row; e.g. 80 columns, x = 70 and 20 blanks give
        // s = 10, so the copy length is 0 and cells 70 to 79 are just blanked.
        int s = Math.min(mScreenBackBuffer.getColumnsCount() - x, countBlanks);
        long[] d = mScreenBackBuffer.getLine(y + start);
        long value = BufferElementManager.setParams(
                BufferElementManager.EMPTY_ELEMENT,
                uniqueSettings.getBackColor(),
                uniqueSettings.getFontColor(),
                uniqueSettings.isBoldMode(),
                false,
                uniqueSettings.isUnderlineMode(),
                uniqueSettings.isInverseMode(),
                uniqueSettings.isHighlightMode(),
                uniqueSettings.isAlternativeCharset(),
                mScreenBackBuffer.isCharsGuarded(),
                uniqueSettings.isBlinkSlow(),
                uniqueSettings.isBlinkRapid()
        );
        // arraycopy handles the overlap; with x = 10 and s = 3, cells 10 to 76 move to 13 to 79
        // and cells 10 to 12 are blanked in the array returned by getLine.
        System.arraycopy(d, x, d, x + s, d.length - s - x);
        for (int i = x; i < x + s; i++) d[i] = value;
        addDirtyLine(y);
    }

    public void makeDeleteCharacters(int count) {

        mScreenBackBuffer.deleteChars(getCursorX(), getScreenCursorY(), count);
        addDirtyLine(getScreenCursorY());
    }

    /**
     * Erases without shifting, capped at the line end; e.g. x = 75, count 10 on 80 columns clears
     * 5 cells.
     */
    public void makeErasePsCharacters(int count) {
        int curX = getCursorX();
        int clearWidth = Math.min(getColumnsCount() - curX, count);
        mScreenBackBuffer.blockSet(curX, getScreenCursorY(), clearWidth, 1, ' ', false);
        addDirtyLine(getScreenCursorY());
    }

    /**
     * Each pass deletes the row at first and inserts a fresh row at the bottom margin, so rows
     * below the cursor move up while the region keeps its height.
     */
    public void makeDeleteLine(int countLines) {
        int first = getScreenCursorY();
        int top = getScrollTop();
        int bot = getScrollBottom();
        int offset = mScreenBackBuffer.getStartScreenY();
        long settedLine[] = mScreenBackBuffer.generateLineWithCurrentSettings(getColumnsCount());
        // Nothing happens when the cursor is on or below the bottom margin, or when the span ends
        // above the top margin.
        if ((first + countLines < top) || (first >= bot)) {
            return;
        }
        first = Math.max(first, top);
        // E.g. margins 0 to 23, cursor 20 and 10 lines give 4 passes; each inserted row is a
        // clone, so no two rows share one array.
        int s = Math.min(countLines, bot - first + 1);
        for (int i = 0; i < s; i++) {
            mScreenBackBuffer.deleteLine(offset + first);
            mScreenBackBuffer.insertLine(offset + bot, ArrayUtils.clone(settedLine));
        }
        addDirtyLine(first, bot + 1); // down scroll region
    }

    /**
     * Repeats a one-row region scroll psN times; zero or negative counts do nothing.
     */
    public void makeScroolDownPsLines(int psN) {
        for (int i = 0; i < psN; i++) {
            scrollDown(isMarginsOn(), getScrollTop(), getScrollBottom());
        }
    }

    public void makeScroolUpPsLines(int psN) {
        for (int i = 0; i < psN; i++) {
            scrollUp(isMarginsOn(), getScrollTop(), getScrollBottom());
        }
    }

    public void setInsertMode(boolean isInsert) {
        mScreenBackBuffer.setInsertMode(isInsert);
    }

    public void setCursorVisibility(boolean isVisibility) {
        mCursorVisibility = isVisibility;
    }

    /**
     * Copies the cell left of the cursor psN times, stopping at the line end, then moves the
     * cursor past the copies; e.g. x = 5 and psN 3 fill cells 5 to 7 with cell 4 and leave the
     * cursor at 8. At column 0 nothing happens.
     */
    public void makeRepeatCharacter(int psN) {
        if (getCursorX() != 0) {
            // Uses the absolute cursor row, not the screen-relative one.
            long[] line = mScreenBackBuffer.getLine(mScreenBackBuffer.getCursorY());
            int x = getCursorX();
            if (x > line.length) {
                return;
            }
            long repeatedChar = line[x - 1];
            int count = Math.min(psN, line.length - x);
            for (int i = 0; i < count; i++) {
                line[x + i] = repeatedChar;
            }
            setCursorX(x + count);
            addDirtyLine(getScreenCursorY());
        }
    }

    /**
     * Mirror of makeDeleteLine: each pass drops the row on the bottom margin and inserts a fresh
     * clone at the cursor row, pushing rows down within the region.
     */
    public void makeInsertLines(int countLines) {
        int first = getScreenCursorY();
        int top = getScrollTop();
        int bot = getScrollBottom();
        int offset = mScreenBackBuffer.getStartScreenY();

        if ((first + countLines < top) || (first >= bot)) {
            return;
        }
        first = Math.max(first, top);

        int s = Math.min(countLines, bot - first + 1);
        long settedLine[] = mScreenBackBuffer.generateLineWithCurrentSettings(getColumnsCount());
        for (int i = 0; i < s; i++) {
            mScreenBackBuffer.deleteLine(bot + offset);
            mScreenBackBuffer.insertLine(offset + first, ArrayUtils.clone(settedLine));
        }
        addDirtyLine(first, bot + 1);//down scroll region
    }

    /**
     * The guard flag is read back by insertBlank through isCharsGuarded when building blank cells.
     */
    public void setGuardArea(boolean isGuarded) {
        mScreenBackBuffer.setCharGuard(isGuarded);
    }


    public byte[] getTerminalId() {
        return mTerminalId;
    }

    /**
     * Writes the margin of the current mode, as do setScrollBottom below.
     */
    private void setScrollTop(int top) {
        if (mAlternateScreenMode == false) {
            mScrollTop = top;
        } else {
            mAlternateScrollTop = top;
        }
    }

    private void setScrollBottom(int bot) {
        if (mAlternateScreenMode == false) {
            mScrollBottom = bot;
        } else {
            mAlternateScrollBottom = bot;
        }
    }

    public void setOnlineMode(boolean isOnlineMode) {
        mIsOnlineMode = isOnlineMode;
    }

    /**
     * Returns null until constructBitmap has built a preview; on redraw a copy of the settings
     * with the font size divided by DEFAULT_SCALE and rounded (30 gives 10, plus mFixForFontSize)
     * is installed on the drawer and the whole preview is invalidated.
     */
    public Bitmap getSmallScreenBitmapBuffer(boolean needRedraw) {
        Rect invalidArea = null;
        TerminalSettings setting = null;
        if (mSmallScreenBitmapBuffer != null) {
            if (needRedraw) {
                invalidArea = new Rect(0, 0, mSmallScreenBitmapBuffer.getWidth(), mSmallScreenBitmapBuffer.getHeight());
                setting = new TerminalSettings(mTerminalSettings.getFontSize(), mTerminalSettings.getCursorChar());
                setting.setFontSize(Math.round(setting.getFontSize() / DEFAULT_SCALE) + mFixForFontSize);
                mTerminalDrawer.setTerminalSettings(setting);
            }
            // Without a redraw the invalid area and settings passed are null.
            mSmallScreenBitmapBuffer = mTerminalDrawer.getScreenBitmapBuffer(invalidArea, setting, TerminalDrawerManager.ViewTypeSize.SMALL_PREVIEW, needRedraw);
        }
        return mSmallScreenBitmapBuffer;
    }

    /**
     * The drawer receives the same settings object the full-screen calls pass later.
     */
    public void setTerminalSettings(TerminalSettings settings) {
        mTerminalDrawer.setTerminalSettings(settings);
        mTerminalSettings = settings;

    }

    public Bitmap getScreenBitmapBuffer(Rect invalidateArea, boolean needRedraw) {
        return mTerminalDrawer.getScreenBitmapBuffer(invalidateArea, mTerminalSettings, TerminalDrawerManager.ViewTypeSize.FULL_SCREEN, needRedraw);
    }

    /**
     * The full bitmap is rebuilt only when needRedraw is true, so it stays null if it has never
     * been built; the preview is rebuilt on every call at the zone size divided by DEFAULT_SCALE.
     */
    public Bitmap constructBitmap(int wZone, int hZone, boolean needRedraw) throws OutOfMemoryError {

        if (needRedraw)
            mScreenBitmapBuffer = mTerminalDrawer.constructBitmap(mScreenBitmapBuffer, wZone, hZone,
                    mTerminalSettings, TerminalDrawerManager.ViewTypeSize.FULL_SCREEN);
        TerminalSettings newSetting = new TerminalSettings(
                mTerminalSettings.getFontSize(), mTerminalSettings.getCursorChar());
        newSetting.setFontSize(Math.round(newSetting.getFontSize() / DEFAULT_SCALE) + mFixForFontSize
        );
        mSmallScreenBitmapBuffer = mTerminalDrawer.constructBitmap(mSmallScreenBitmapBuffer, Math.round(wZone / DEFAULT_SCALE), Math.round(hZone / DEFAULT_SCALE),
                newSetting, TerminalDrawerManager.ViewTypeSize.SMALL_PREVIEW);

        return mScreenBitmapBuffer;
    }

    /**
     * After the drawer drops the bitmap the local reference is cleared too, so
     * getSmallScreenBitmapBuffer returns null after a SMALL_PREVIEW discard until the next
     * constructBitmap.
     */
    public void discardBitmap(TerminalDrawerManager.ViewTypeSize typeSize) {
        mTerminalDrawer.discardBitmap(typeSize);
        switch (typeSize) {
            case FULL_SCREEN:
                mScreenBitmapBuffer = null;
                break;
            case SMALL_PREVIEW:
                mSmallScreenBitmapBuffer = null;
                break;
        }
    }

    public boolean isFullDrawMode() {
        return mFullDrawMode;
    }

    public void setFullRedrawMode(boolean isFullRedraw) {
        mFullDrawMode = isFullRedraw;
    }

    public void setColorScheme(TerminalColorScheme scheme) {
        mTerminalDrawer.setColorScheme(scheme);
    }

    /**
     * lines is a list of screen rows such as getDisplayBuffer produces.
     */
    public void drawBackground(Canvas canvas, Integer[] lines, Rect invalidateArea) {
        mTerminalDrawer.drawBackground(canvas, lines, invalidateArea, mTerminalSettings);
    }
    public boolean isOnlineMode() {
        return mIsOnlineMode;
    }

    /**
     * The preview gets the same offsets divided by DEFAULT_SCALE as floats, e.g. 30 becomes 10.0.
     */
    public void replaceCanvas(int currDrawingOffset, int currYOffset) {
        mTerminalDrawer.replaseCanvas(currDrawingOffset, currYOffset, TerminalDrawerManager.ViewTypeSize.FULL_SCREEN);
        mTerminalDrawer.replaseCanvas(currDrawingOffset / DEFAULT_SCALE, currYOffset / DEFAULT_SCALE, TerminalDrawerManager.ViewTypeSize.SMALL_PREVIEW);
    }
}
