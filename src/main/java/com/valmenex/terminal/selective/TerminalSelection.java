/*
 * Holds a selection's handle positions in view pixels and its bounds in buffer coordinates, plus
 * the grid and cell sizes used to convert between them. The buffer setters turn pixel offsets into
 * a column and row through SizeUtils, using the row and column counts and the character size. They
 * then add showScreenOffset to the row, so setRowColCount, setCharHeight and setCharWidth must be
 * called first. The getters return the internal Point instances, so a caller that changes them
 * changes the selection state directly.
 */
package com.valmenex.terminal.selective;

import android.graphics.Point;

import com.valmenex.terminal.utils.SizeUtils;

public class TerminalSelection {
    /**
     * TerminalSelectionDrawing treats the start y as the top of the first selected row and the end
     * y as the bottom of the last selected row.
     */
    private Point mStartPointerPos = new Point(0, 0);
    private Point mEndPointerPos = new Point(40, 0);
    private Point mPastePointerPos = new Point(0, 0);

    /* selection bounds in buffer coordinates (column, row) */
    private Point mStartBufferPos = new Point();
    private Point mEndBufferPos = new Point();

    private int mRowsCount;
    private int mColumnsCount;

    private int mCharHeight;
    private int mCharWidth;

    private int mTerminalWidth;
    private int mTerminalHeight;

    public void setStartPointerPos(int left, int top) {
        mStartPointerPos.x = left;
        mStartPointerPos.y = top;
    }

    /**
     * Moves only the row of the handle; x stays as last set.
     */
    public void setStartPointerPosY(int top) {
        mStartPointerPos.y = top;
    }

    public Point getStartPointerPos(){
        return mStartPointerPos;
    }

    public void setEndPointerPos(int left, int top) {
        mEndPointerPos.x = left;
        mEndPointerPos.y = top;
    }

    public void setEndPointerPosY(int top) {
        mEndPointerPos.y = top;
    }

    public Point getEndPointerPos() {
        return mEndPointerPos;
    }

    public void setPastePointerPos(int left, int top) {
        mPastePointerPos.x = left;
        mPastePointerPos.y = top;
    }

    public Point getPasterPointerPos(){
        return mPastePointerPos;
    }

    public void setStartBufferPos(int left, int top, int showScreenOffset) {
        int y = SizeUtils.pixelsToLineNumber(top, mRowsCount, mCharHeight);
        int x = SizeUtils.pixelsToColumnNumber(left, mColumnsCount, mCharWidth);
        mStartBufferPos.x = x;
        mStartBufferPos.y = y + showScreenOffset;
    }

    /**
     * Updates only the row; the column from the last setStartBufferPos call is kept.
     */
    public void setStartBufferPosY(int top, int showScreenOffset) {
        mStartBufferPos.y = top;
        int y = SizeUtils.pixelsToLineNumber(top, mRowsCount, mCharHeight);
        mStartBufferPos.y = y + showScreenOffset;
    }

    public Point getStartBufferPos(){
        return mStartBufferPos;
    }

    public void setEndBufferPos(int left, int top, int showScreenOffset) {
        mEndBufferPos.x = left;
        mEndBufferPos.y = top;
        int y = SizeUtils.pixelsToLineNumber(top, mRowsCount, mCharHeight);
        int x = SizeUtils.pixelsToColumnNumber(left, mColumnsCount, mCharWidth);
        mEndBufferPos.x = x;
        mEndBufferPos.y = y + showScreenOffset;
    }

    public void setEndBufferPosY(int top, int showScreenOffset) {
        mEndBufferPos.y = top;
        int y = SizeUtils.pixelsToLineNumber(top, mRowsCount, mCharHeight);
        mEndBufferPos.y = y + showScreenOffset;
    }

    public Point getEndBufferPos(){
        return mEndBufferPos;
    }

    public void setCharHeight(int charHeight) {
        mCharHeight = charHeight;
    }

    public int getCharHeight() {
        return mCharHeight;
    }

    public void setCharWidth(int charWidth) {
        mCharWidth = charWidth;
    }

    /**
     * View size in pixels. The drawing code uses the width as the right edge of full rows and the
     * point where handles flip, and the height to clamp the end of the path.
     */
    public void setTerminalWidth(int mTermWidth) {
        mTerminalWidth = mTermWidth;
    }

    public void setTerminalHeight(int mTermHeight) {
        mTerminalHeight = mTermHeight;
    }

    public int getTerminalWidth() {
        return mTerminalWidth;
    }

    public int getTerminalHeight() {
        return mTerminalHeight;
    }

    public void setRowColCount(int mRow, int mColumns) {
        mRowsCount = mRow;
        mColumnsCount = mColumns;
    }
}
