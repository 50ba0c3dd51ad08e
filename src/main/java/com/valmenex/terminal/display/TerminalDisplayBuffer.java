/*
 * Snapshot of screen cells handed to the drawer: rows of packed long cells plus the line numbers
 * that changed. Arrays are kept by reference. The no-arg constructor leaves them null and both
 * sizes zero.
 */
package com.valmenex.terminal.display;

public class TerminalDisplayBuffer {
    private long[][] mDisplayData;
    private Integer[] mDirtyLines;
    private int mRows;
    private int mColumns;

    public TerminalDisplayBuffer() {
    }

    public TerminalDisplayBuffer(final Integer[] dirtyLines, final int rows, final int columns, final long[][] displayData) {
        mDisplayData = displayData;
        mRows = rows;
        mColumns = columns;
        mDirtyLines = dirtyLines;
    }

    public long[][] getDisplayData() {
        return mDisplayData;
    }

    public Integer[] getDirtyLines() {
        return mDirtyLines;
    }

    public int getRows() {
        return mRows;
    }

    public int getColumns() {
        return mColumns;
    }
}
