/*
 * Keeps a terminal's screen and scrollback as rows of packed long cells, each built by
 * BufferElementManager from a char, the current attribute settings and a guard flag. Text reaches
 * the rows through addChar, which goes to writeChar and then to replaceChar or insertChar at the
 * cursor, while addLine moves the cursor down, scrolls the live screen window and trims old rows
 * past the buffer limit. Two offsets share the row array: mStartScreenY marks where the live
 * screen begins, and mShowScreenOffset marks where getData starts copying rows for display. Most
 * row accessors first append empty rows until the requested index exists, so reading or moving
 * past the end grows the buffer. Rows may be shorter or longer than mColumnsCount, so copies are
 * cut or zero-padded to the current width.
 */
package com.valmenex.terminal.buffer;

import android.util.Log;

import com.valmenex.terminal.BufferElementManager;
import com.valmenex.terminal.TerminalG_Engine;
import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.settings.ScreenBackBufferSettings;

import java.util.Arrays;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;

public class ScreenBackBuffer {
    /**
     * Tab stops are set every TAB_SIZE columns across TABWINDOW slots, so columns 0, 8, 16 … 5992
     * start as stops.
     */
    public static final int TAB_SIZE = 8;
    public static final int TABWINDOW = 6000;

    public static final byte UNDERLINE_MODE = 1;
    public static final byte BOLD_MODE = 0;
    public static final byte INVERSE_MODE = 3;
    public static final byte HIGHLIGHT_MODE = 2;
    private final static String sLogTag = "ScreenBackBuffer";
    /**
     * Returned by getChar when the requested cell lies outside the stored rows.
     */
    public static final char EMPTY_CHAR = ' ';
    public static final char FILL_CHAR = 'E';
    private int mRowsCount;
    public int mColumnsCount;
    public int mCursorX;
    /**
     * Buffer row index of the live screen's top row; addLine raises it when the cursor passes the
     * screen's bottom.
     */
    public int mStartScreenY; // the first line of screen
    /**
     * Buffer row index where getData starts copying; scrollScreen moves it, and addLine snaps it
     * back to mStartScreenY.
     */
    private int mShowScreenOffset; // a scroll offset
    public int mCursorY;
    /**
     * Row count at which addLine stops growing the buffer; setBufferLimit keeps it no lower than
     * the screen row count.
     */
    private int mBackBufferLimit;
    /**
     * Template row of empty elements that generateEmptyLine copies from; it is replaced by a
     * longer one when a wider row is requested.
     */
    private long[] mTempEmpyLine;
    private boolean[] mTabStops;
    private boolean mUseAutoWrapping;
    private boolean mOriginMode;
    private boolean mInsertMode;
    private boolean mGuardedArea;
    private ScreenBackBufferSettings mSettings;
    private static final int BACK_BUFFER_DEFAULT_LIMIT = 1000;

    /**
     * Outer array is replaced, not resized, by every add or remove, so references taken earlier
     * through getBufferArray stop tracking it.
     */
    private long[][] mBackBufferArray;

    public ScreenBackBuffer(int rows, int columns) {
        init(rows, columns);
    }

    private void init(int rows, int columns) {
        Log.v(sLogTag, String.format("Rows = %d; Columns = %d", rows, columns));
        // The template is as wide as the larger dimension, e.g. 80 for a 24x80 screen, so row
        // copies usually avoid a fresh fill.
        mTempEmpyLine = generateLineWithCharacters(columns >= rows ? columns
                : rows,
                BufferElementManager.EMPTY_ELEMENT);
        mSettings = new ScreenBackBufferSettings();
        mTabStops = new boolean[TABWINDOW];
        mUseAutoWrapping = true;
        mOriginMode = false;
        mInsertMode = false;
        mGuardedArea = false;
        mRowsCount = rows;
        mColumnsCount = columns;
        // The allocated rows are overwritten next by initBuffer, so every cell starts as
        // EMPTY_ELEMENT instead of Java's default 0.
        mBackBufferArray = new long[mRowsCount][mColumnsCount];
        initBuffer();
        resetData();
    }

    private void initBuffer() {
        for (int i = 0; i < mRowsCount; i++) {
            mBackBufferArray[i] = generateEmptyLine(mColumnsCount);
        }
    }

    private void resetData() {
        mStartScreenY = 0;
        mShowScreenOffset = 0;
        mBackBufferLimit = BACK_BUFFER_DEFAULT_LIMIT;
        // Besides setting the cursor row, setCursorY appends rows until row 0 exists.
        setCursorY(0);
        setCursorY(0);
        // All stops are cleared first, then the regular stops every TAB_SIZE columns are set
        // again.
        for (int i = 0; i < mTabStops.length; i++) {
            mTabStops[i] = false;
        }
        for (int i = 0; i < TABWINDOW; i += TAB_SIZE) {
            mTabStops[i] = true;
        }
    }

    private long[] generateLineWithCharacters(int length, long fillLong) {
        long[] line = new long[length];
        Arrays.fill(line, fillLong);
        return line;
    }

    /**
     * When length fits the template, the row is a plain copy of it; otherwise the row is filled
     * and a copy of it becomes the new template, e.g. an 80-wide template grows to 132 after one
     * request for 132.
     */
    public long[] generateEmptyLine(int length) {
        long[] newEmptyLine = new long[length];
        if (length <= mTempEmpyLine.length) {
            System.arraycopy(mTempEmpyLine, 0, newEmptyLine, 0, length);
        } else {
            Arrays.fill(newEmptyLine, BufferElementManager.EMPTY_ELEMENT);
            mTempEmpyLine = new long[length];
            System.arraycopy(newEmptyLine, 0, mTempEmpyLine, 0, length);
        }
        return newEmptyLine;
    }

    /**
     * Every cell carries the current attributes plus the guard flag; this is used to pad widened
     * rows and the tail left by deleteChars.
     */
    public long[] generateLineWithCurrentSettings(int length) {
        long temp = mSettings.mCurrentSettings;
        temp = BufferElementManager.setGuard(temp, mGuardedArea);
        return generateLineWithCharacters(length,temp);
    }

    public long[] generateLineFill(int length) {
        return generateLineWithCharacters(length,BufferElementManager.FILL_ELEMENT);
    }

    public void makeNewLine() {
        long[] temp = generateEmptyLine(mColumnsCount);
        // ArrayUtils.add returns a new outer array with the empty row appended at the end.
        mBackBufferArray = ArrayUtils.add(mBackBufferArray,
                mBackBufferArray.length, temp);
    }

    /**
     * Writes are ignored when pos is past the line. A line shorter than the screen is widened; when
     * it is the cursor row, the stored row is replaced by the wider copy.
     */
    public void replaceChar(long[] currentLine, int pos, char charValue) {
        int currentLineLength = currentLine.length;
        if (currentLineLength != 0 && currentLineLength > pos) {
            if (mColumnsCount > currentLineLength) {
                long[] newLine = generateLineWithCurrentSettings(mColumnsCount);
                System.arraycopy(currentLine, 0, newLine, 0, currentLineLength);
                // The identity check ensures the stored cursor row is swapped only when the caller
                // passed that exact array.
                if (mCursorY < mBackBufferArray.length && mBackBufferArray[mCursorY] == currentLine)
                    mBackBufferArray[mCursorY] = newLine;
                currentLine = newLine;
            }
            long data = mSettings.mCurrentSettings;
            data = BufferElementManager.setGuard(data, mGuardedArea);
            char forSet;
            // If char going on setting to Alt Char set
            if (!mSettings.mAltCharset) {
                forSet = charValue;
            } else {
                forSet = TerminalG_Engine.getSpecialChar(charValue);
            }
            // The cell combines the current attributes, the guard flag and the char, mapped
            // through the alternate charset when it is on.
            currentLine[pos] = BufferElementManager.setChar(data, forSet);
        }
    }

    /**
     * Widens the row like replaceChar, then shifts cells from pos one place right; the last cell
     * falls off, e.g. [a,b,c,d] with x at 1 becomes [a,x,b,c].
     */
    public void insertChar(long[] currentLine, int pos, char charValue) {
        if (mColumnsCount > currentLine.length) {
            long[] newLine = generateLineWithCurrentSettings(mColumnsCount);
            System.arraycopy(currentLine, 0, newLine, 0, currentLine.length);
            if (mCursorY < mBackBufferArray.length && mBackBufferArray[mCursorY] == currentLine)
                mBackBufferArray[mCursorY] = newLine;
            currentLine = newLine;
        }
        long data = mSettings.mCurrentSettings;
        data = BufferElementManager.setGuard(data, mGuardedArea);
        char forSet;
        // If char going on setting to Alt Char set
        if (!mSettings.isAlternativeCharset()) {
            forSet = charValue;
        } else {
            forSet = TerminalG_Engine.getSpecialChar(charValue);
        }
        System.arraycopy(currentLine, pos, currentLine, pos + 1,
                currentLine.length - pos - 1);
        currentLine[pos] = BufferElementManager.setChar(data, forSet);
    }

    public void insertLine(int y, long[] data) {
        // y is checked against the buffer limit, not against the current row count.
        if (y >= 0 && y <= getBufferLimit())
            mBackBufferArray = ArrayUtils.add(mBackBufferArray, y, data);
    }

    public int getTotalScreens() {
        // Integer division: 50 rows on a 24-row screen gives 2.
        return mBackBufferArray.length / mRowsCount;
    }

    /**
     * Move to nearest tab stop inside screen (buffer)
     */
    public void horizontalTab() {
        int columnSize = getColumnsCount();
        // Stepping once before the scan means a cursor already on a stop moves to the next one,
        // e.g. 8 goes to 16.
        mCursorX++;
        while (!mTabStops[mCursorX] && mCursorX < columnSize)
            mCursorX++;
        // If no stop is found inside the row, the cursor ends on the last column.
        if (mCursorX >= columnSize)
            mCursorX = columnSize - 1;
    }

    /**
     * Move to nearest left tab stop
     */
    public void horizontalTabBackward() {
        // From 10 the cursor scans back to the stop at 8; from 0 it reaches -1 and is clamped back
        // to 0.
        mCursorX--;
        while (mCursorX > 0 && !mTabStops[mCursorX])
            mCursorX--;
        if (mCursorX < 0)
            mCursorX = 0;
    }

    public void returnCar() {
        setCursorX(0);
    }

    public void backspace(boolean active) {
        int currentX = getCursorX();
        // Erasing mode clears the previous cell and moves left only when the cursor is at column 2
        // or later and either the previous cell is not empty or the cell two back is neither '?'
        // nor ':'; e.g. after "Name: " the empty cell preceded by ':' stops it.
        if (!active) {
            if (currentX >= 2
                    && (mBackBufferArray[getCursorY()][currentX - 1] != BufferElementManager
                    .getEmptyElement() || (BufferElementManager
                    .getChar(mBackBufferArray[getCursorY()][currentX - 2]) != '?' && BufferElementManager
                    .getChar(mBackBufferArray[getCursorY()][currentX - 2]) != ':'))) {
                mBackBufferArray[getCursorY()][currentX - 1] = BufferElementManager
                        .getEmptyElement();
                setCursorX(currentX - 1);
            }
        } else {
            if (currentX > 0) {
                // Column mColumnsCount is only reachable with auto-wrapping, and from there the
                // cursor moves back two, e.g. 80 columns: 80 to 78.
                if (currentX >= mColumnsCount) {
                    currentX -= 2;
                } else {
                    currentX -= 1;
                }
            } else {
                currentX = 0;
            }
            setCursorX(currentX);
        }
    }

    public void clearLine(int lineNumber) {
        // The buffer is first grown so the index exists, then the row becomes a fresh empty row,
        // not one with the current attributes.
        if (lineNumber >= mBackBufferArray.length)
            while (mBackBufferArray.length <= lineNumber)
                makeNewLine();
        mBackBufferArray[lineNumber] = generateEmptyLine(mColumnsCount);
    }

    public void addLine() {
        int totalRowsCount = mBackBufferArray.length;
        int cursorY = getCursorY();
        // With the default limit of 1000, a cursor on row 999 takes this branch: rows move up one
        // place inside the same array and the cursor stays put.
        if (cursorY + 1 >= mBackBufferLimit)
            System.arraycopy(mBackBufferArray, 1, mBackBufferArray, 0,
                    mBackBufferArray.length - 1);
        else {
            if (cursorY + 1 >= totalRowsCount)
                makeNewLine();
            cursorY++;
            // When the cursor reaches the row just below the screen, e.g. 24 with start 0 and 24
            // rows, the screen window moves down one.
            int maxRows = getStartScreenY() + getRowsCount();
            if (cursorY == maxRows)
                incrementLinePos();
            setCursorY(cursorY);
            // Any scrolled-back view is pulled back to the live screen once a line is added.
            if (getStartScreenY() != getShowScreenOffset())
                setShowScreenOffset(getStartScreenY());
            int totalSize = mBackBufferArray.length;
            int bufferLimit = getBufferLimit();
            if (totalSize > bufferLimit) {
                // Each row dropped from the top shifts the screen start and the cursor up one, so
                // they still point at the same content.
                while (mBackBufferArray.length > bufferLimit) {
                    deleteLine(0);
                    decrementLinePos();
                    setCursorY(getCursorY() - 1);
                }
                setShowScreenOffset(getStartScreenY());
            }
        }
    }

    /**
     * No bounds check here; position must lie between 0 and the current row count.
     */
    public void addLine(int position, long[] line) {
        mBackBufferArray = ArrayUtils.add(mBackBufferArray, position, line);
    }

    /**
     * Returns the stored row itself, so writes to it change the buffer; negative indexes give a
     * new zeroed row that is not stored.
     */
    public long[] getLine(int lineNumber) {
        long[] line;
        try {
            if (lineNumber < 0) {
                line = new long[getColumnsCount()];
            } else {
                if (lineNumber >= mBackBufferArray.length)
                    while (mBackBufferArray.length <= lineNumber)
                        makeNewLine();
                line = mBackBufferArray[lineNumber];
            }
        } catch (Exception e) {
            // Any failure is reported through the caught-exception callback and logged, and the
            // caller gets a zeroed row instead.
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e, String.format("Line number: %d, Total lines: %d, Screen offset: %d",lineNumber ,mBackBufferArray.length, mStartScreenY));
            Log.d("ScreenBackBuffer.getLine", String.format("Line number: %d, Total lines: %d, Screen offset: %d", lineNumber,
                    mBackBufferArray.length, mStartScreenY));
            line = new long[getColumnsCount()];
        }
        return line;
    }

    public long[][] getBufferArray() {
        return mBackBufferArray;
    }

    public long[] getLineCopy(int lineNumber) {
        long[] line;
        try {
            if (lineNumber < 0) {
                line = new long[getColumnsCount()];
            } else {
                if (lineNumber >= mBackBufferArray.length)
                    while (mBackBufferArray.length <= lineNumber)
                        makeNewLine();
                // The copy is always mColumnsCount wide. A stored row longer than that is cut.
                line = new long[mColumnsCount];
                // Shorter rows leave the copy's tail at zero, e.g. a 40-cell row copied at 80
                // columns has zeros in cells 40 to 79.
                System.arraycopy(mBackBufferArray[lineNumber], 0, line, 0, Math.min(mBackBufferArray[lineNumber].length, mColumnsCount));
            }
        } catch (Exception e) {
            CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e, String.format("Line number: %d, Total lines: %d, Screen offset: %d",lineNumber ,mBackBufferArray.length, mStartScreenY));
            Log.d("ScreenBackBuffer.getLine", String.format("Line number: %d, Total lines: %d, Screen offset: %d", lineNumber,
                    mBackBufferArray.length, mStartScreenY));
            line = new long[mColumnsCount];
        }
        return line;
    }

    /**
     * Stores the given array itself; negative indexes are ignored and a row past the end grows the
     * buffer first.
     */
    public void setLine(int lineNumber, long[] currentLine) {
        if (lineNumber >= 0) {
            if (lineNumber >= mBackBufferArray.length)
                while (mBackBufferArray.length <= lineNumber)
                    makeNewLine();
            mBackBufferArray[lineNumber] = currentLine;
        }
    }

    public void deleteLine(int lineNumber) {
        // Growing first keeps the removal in range; deleting row 12 of a 10-row buffer grows it to
        // 13 and leaves 12.
        if (lineNumber >= mBackBufferArray.length)
            while (mBackBufferArray.length <= lineNumber)
                makeNewLine();
        mBackBufferArray = ArrayUtils.remove(mBackBufferArray, lineNumber);
    }

    private void writeChar(char charValue) {
        // Guarantees the cursor row exists before its array is handed to replaceChar or
        // insertChar.
        if (mCursorY >= mBackBufferArray.length)
            while (mCursorY >= mBackBufferArray.length)
                makeNewLine();
        if (!mInsertMode) {
            replaceChar(mBackBufferArray[mCursorY], mCursorX, charValue);
        } else {
            insertChar(mBackBufferArray[mCursorY], mCursorX, charValue);
        }
    }

    public void addChar(char charValue) {
        writeChar(charValue);
        // At the last column with auto-wrapping the cursor goes to mColumnsCount, where
        // replaceChar ignores further writes until the cursor moves.
        setCursorX(mCursorX + 1);
    }

    public char getChar(int cursorX, int cursorY) {
        char result = EMPTY_CHAR;
        if ((cursorY < mBackBufferArray.length)
                && (cursorX < mBackBufferArray[cursorY].length)) {
            result = BufferElementManager
                    .getChar(mBackBufferArray[cursorY][cursorX]);
        }
        return result;
    }

    public void deleteChars(int x, int y, int width) {
        // Reads the row at mCursorY but stores the result at mStartScreenY + y. Cells after
        // the removed span shift left, and the tail is filled with current attributes.
        if (mCursorY < mBackBufferArray.length) {
            // The span is cut to the row end, e.g. x 8 and width 5 on 10 columns gives width 2.
            if (x + width > mColumnsCount) {
                width = mColumnsCount - x;
            }
            if ((y <= mRowsCount) && (y >= 0) && (x + width >= 0) && (x >= 0)) {
                long[] line = mBackBufferArray[mCursorY];
                long[] temp = generateLineWithCurrentSettings(mColumnsCount);
                // For x 2 and width 3 on 10 columns, cells 0-1 stay, cells 5-9 move to 2-6, and
                // 7-9 keep the current attributes.
                System.arraycopy(line, 0, temp, 0, x);
                System.arraycopy(line, x + width, temp, x, line.length - x
                        - width);
                setLine(mStartScreenY + y, temp);
            }
        }
    }

    /**
     * Get rows count for show screen
     */
    public synchronized int getRowsCount() {
        return mRowsCount;
    }

    public synchronized void setRowsCount(int rows) {
        if (rows > 0) {
            mRowsCount = rows;
            // Raising the limit to mRowsCount makes the limit equal to the row count, since
            // setBufferLimit only adds one when asked for less.
            if (getBufferLimit() < mRowsCount)
                setBufferLimit(mRowsCount);
        }
    }

    public synchronized int getColumnsCount() {
        return mColumnsCount;
    }

    /**
     * Existing rows keep their lengths; replaceChar and insertChar widen them later, and copies
     * are cut or padded.
     */
    public synchronized void setColumnsCount(int columns) {
        if (columns > 0) {
            mColumnsCount = columns;
        }
    }

    /**
     * Get total rows used by buffer
     */
    public synchronized int getTotalRows() {
        return mBackBufferArray.length;
    }

    public int getCursorX() {
        return mCursorX;
    }

    public void setCursorX(int x) {
        // Out-of-range values are clamped: with 80 columns, -3 becomes 0 and 85 becomes 80 with
        // auto-wrapping or 79 without.
        if (x >= 0 && x < mColumnsCount) {
            mCursorX = x;
        } else {
            if (x < 0)
                x = 0;
            if (x >= mColumnsCount) {
                if (mUseAutoWrapping) {
                    x = mColumnsCount;
                } else
                    x = mColumnsCount - 1;

            }
            mCursorX = x;
        }
    }

    public int getCursorY() {
        return mCursorY;
    }

    public void setCursorY(int y) {
        // Negatives become 0, and the buffer grows until the row exists; the buffer limit is not
        // checked here.
        if (y < 0)
            y = 0;
        if (y >= mBackBufferArray.length)
            while (mBackBufferArray.length <= y)
                makeNewLine();
        mCursorY = y;
    }

    public int getBufferLimit() {
        return mBackBufferLimit;
    }

    public void setBufferLimit(int limit) {
        // A limit below the screen height becomes one more than it, e.g. 24 rows and 10 give 25.
        if (limit < getRowsCount())
            limit = getRowsCount() + 1;
        mBackBufferLimit = limit;
        Log.v(sLogTag, "Back Buffer Limit = " + Integer.toString(limit));
    }

    public int getStartScreenY() {
        return mStartScreenY;
    }

    public void incrementLinePos() {
        mStartScreenY++;
    }

    public void decrementLinePos() {
        mStartScreenY--;
    }

    public void setStartScreenY(int startScreenY) {
        this.mStartScreenY = startScreenY;
    }

    public void setShowScreenOffset(int mStartShowScreenPoint) {
        this.mShowScreenOffset = mStartShowScreenPoint;
    }

    public int getShowScreenOffset() {
        return mShowScreenOffset;
    }

    /**
     * get back buffer length to copy to new Buffer
     */
    private int getBufferMetrics() {
        // The result is always mRowsCount; the loop only makes sure every row of the shown window
        // exists.
        int lenToCopy = mRowsCount;
        if (mShowScreenOffset + lenToCopy > mBackBufferArray.length) {
            while (mBackBufferArray.length < mShowScreenOffset + lenToCopy) {
                makeNewLine();
            }

            return lenToCopy;
        } else {

            return lenToCopy;
        }
    }

    public long[][] getData() {
        int size = getBufferMetrics();
        long[][] bufferData = new long[mRowsCount][mColumnsCount];
        // Rows are copied from mShowScreenOffset on, each cut or padded to mColumnsCount by
        // getLineCopy.
        for (int i = mShowScreenOffset, j = 0; i < mShowScreenOffset + size; i++, j++) {
            try {
                bufferData[j] = getLineCopy(i);
            } catch (Exception e) {
                // A row that fails to copy is reported and left as the zero-filled row from the
                // allocation.
                CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(
                        e,
                        String.format("mShowScreenOffset = %d; size = %d; i = %d; mBackBufferData.size = %d",
                                mShowScreenOffset,
                                size,
                                i,
                                mBackBufferArray.length));
            }
        }
        return bufferData;
    }

    public long[][] getAllData() {
        long[][] bufferCopied;
        int rowsBuffer = mBackBufferArray.length;
        bufferCopied = new long[rowsBuffer][mColumnsCount];
        for (int i = 0; i < rowsBuffer; i++) {
            // Every row in the buffer is copied at the current width, cut or zero-padded the same
            // way as getLineCopy.
            System.arraycopy(mBackBufferArray[i], 0, bufferCopied[i], 0, Math.min(mBackBufferArray[i].length, mColumnsCount));
        }
        return bufferCopied;
    }

    public boolean isAutoWrapping() {
        return mUseAutoWrapping;
    }

    public void setIsAutoWrapping(boolean use) {
        mUseAutoWrapping = use;
    }

    public ScreenBackBufferSettings getSettings() {
        return mSettings;
    }

    public boolean isOriginMode() {
        return mOriginMode;
    }

    public void setOriginMode(boolean originMode) {
        this.mOriginMode = originMode;
    }

    public boolean isInsertMode() {
        return mInsertMode;
    }

    public void setInsertMode(boolean insertMode) {
        this.mInsertMode = insertMode;
    }

    public boolean isCharsGuarded() {
        return mGuardedArea;
    }

    public void setCharGuard(boolean enabled) {
        this.mGuardedArea = enabled;
    }

    /**
     * Returns the live array, so changes made through it alter where horizontalTab stops.
     */
    public boolean[] getTabStops() {
        return mTabStops;
    }

    public void scrollScreen(int lines, boolean toUp) {
        if (!toUp) {
            // Scrolling down is skipped only when the offset is exactly 0.
            if (mShowScreenOffset != 0) {
                mShowScreenOffset -= lines;
            }
        } else {
            // A larger offset shows rows further down the buffer.
            mShowScreenOffset += lines;
        }
    }

    public void blockSet(int x, int y, int width, int height, char value,
                         boolean isSrceenClear) {
        // Cells get the current attributes and guard flag; guarded cells are skipped, so protected
        // text survives a block fill.
        long temp = mSettings.mCurrentSettings;
        int rowsCountBuffer = mBackBufferArray.length;
        temp = BufferElementManager.setGuard(temp, mGuardedArea);
        // y is relative to the screen start; with 100 rows, start 76, y 20 and height 10, min is
        // 4, so rows 96 to 99 are filled.
        int min = Math.min(rowsCountBuffer - y - mStartScreenY, height);
        for (int pos_y = y + mStartScreenY; pos_y < mStartScreenY + y + min
                && pos_y < rowsCountBuffer; pos_y++) {
            long[] currentLine = mBackBufferArray[pos_y];
            int length = currentLine.length;
            for (int pos_x = x; pos_x < x + width && pos_x < length; pos_x++) {
                if (BufferElementManager.isGuard(currentLine[pos_x])) {
                    continue;
                }
                currentLine[pos_x] = temp;
            }
        }
    }

    @Override
    public String toString() {
        // getData may append rows to cover the shown window, so printing can grow the buffer.
        long[][] data = getData();
        return String.format(Locale.US,
                "Screen Back Buffer: %dx%d%n" +
                        "Current offset for drawing: %d%n" +
                        "Current offset for screen: %d%n" +
                        "Total lines on screen: %d%n" +
                        "Cursor: %dx%d%n" +
                        "%s",
                getRowsCount(), getColumnsCount(),
                mShowScreenOffset, mStartScreenY,
                mBackBufferArray.length, mCursorX, mCursorY,
                getReadableBuffer(data));
    }

    public String listOfLongsToString(long[] buffer) {
        StringBuilder builder = new StringBuilder();
        // One char is taken per cell, so the text is exactly as long as the row.
        for (long aBuffer : buffer) {
            builder.append(BufferElementManager.getChar(aBuffer));
        }
        return builder.toString();
    }

    private String getReadableBuffer(long[][] buffer) {
        // Rows are joined with CRLF between two dashed separator lines.
        String resultBuffer = "--------\r\n";
        for (long[] aBuffer : buffer) {
            resultBuffer += listOfLongsToString(aBuffer) + "\r\n";
        }
        resultBuffer += "--------";
        return resultBuffer;
    }
}
