/*
 * Records per-line display state for a terminal: one of four mutually exclusive line styles, which
 * starts as single width, and a high-water index of the last meaningful character. Each setter
 * returns the same instance so that calls can be chained.
 */
package com.valmenex.terminal.settings;

public class LineSettings {

    private enum LineType {
        DoubleHeightTopHalf,
        DoubleHeightBottomHalf,
        DoubleWidth,
        SingleWidth
    }

    private LineType mLineStyle = LineType.SingleWidth;
    private int mLastMeaningCharIndex = 0;

    public LineSettings setDoubleHeightTopHalf() {
        mLineStyle = LineType.DoubleHeightTopHalf;
        return this;
    }

    public LineSettings setDoubleHeightBottomHalf() {
        mLineStyle = LineType.DoubleHeightBottomHalf;
        return this;
    }

    public LineSettings setDoubleWidth() {
        mLineStyle = LineType.DoubleWidth;
        return this;
    }

    public LineSettings setSingleWidth() {
        mLineStyle = LineType.SingleWidth;
        return this;
    }

    public LineSettings setLastMeaningCharIndex(int index) {
        // Keeps the larger of the stored and given values, so the index only grows: setting 5 and
        // then 3 leaves 5. No method here lowers it.
        mLastMeaningCharIndex = Math.max(index, mLastMeaningCharIndex);
        return this;
    }

    public boolean isDoubleHeightTopHalf() {
        return mLineStyle == LineType.DoubleHeightTopHalf;
    }

    public boolean isDoubleHeightBottomHalf() {
        return mLineStyle == LineType.DoubleHeightBottomHalf;
    }

    public boolean isDoubleWidth() {
        return mLineStyle == LineType.DoubleWidth;
    }

    public boolean isSingleWidth() {
        return mLineStyle == LineType.SingleWidth;
    }

    public int getLastMeaningCharIndex() {
        return mLastMeaningCharIndex;
    }

    @Override
    public String toString() {
        // Joins the class name, style name and index with no separators, so a single-width line
        // with index 4 ends in "SingleWidth4".
        return getClass().getName()
                + mLineStyle.toString()
                + ((Integer) mLastMeaningCharIndex).toString();
    }
}
