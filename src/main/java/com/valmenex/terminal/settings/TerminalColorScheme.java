/*
 * Holds a fixed palette of ten rows, each with a normal, a bold and a background color, plus
 * separate selection and cursor colors. All of these are set once in the constructor.
 */
package com.valmenex.terminal.settings;

public class TerminalColorScheme {
    private int[][] mText;

    private int mSelect;

    private int mCursor;

    public TerminalColorScheme(int background, int select, int cursor,
            int text0,       int boldText0,
            int text1,       int boldText1,
            int text2,       int boldText2,
            int text3,       int boldText3,
            int text4,       int boldText4,
            int text5,       int boldText5,
            int text6,       int boldText6,
            int text7,       int boldText7,
            int text9,       int boldText9) {

        // The columns are normal, bold and background. Rows 0–7 reuse the normal color as their
        // background, and row 8 is 0xFFFFFFFF in every column. Only row 9 holds the background
        // parameter.
        mText = new int[][]{
                {text0,       boldText0,       text0},
                {text1,       boldText1,       text1},
                {text2,       boldText2,       text2},
                {text3,       boldText3,       text3},
                {text4,       boldText4,       text4},
                {text5,       boldText5,       text5},
                {text6,       boldText6,       text6},
                {text7,       boldText7,       text7},
                {0xFFFFFFFF,  0xFFFFFFFF,      0xFFFFFFFF},
                {text9,       boldText9,       background}};

        mSelect = select;
        mCursor = cursor;
    }

    public int getBackgroundColor(int index) {
        // Indexes outside 0–9 fall back to row 9, so getBackgroundColor(12) returns background,
        // while getBackgroundColor(3) returns text3.
        return (index > -1 && index < mText.length) ? mText[index][2] : mText[mText.length-1][2];
    }

    public int getTextColor(int index, boolean bold) {
        // Out-of-range indexes return row 9's normal color whatever the bold flag:
        // getTextColor(10, true) gives text9.
        return (index > -1 && index < mText.length) ? ((bold) ? mText[index][1] : mText[index][0]) :
                mText[mText.length-1][0];
    }

    public int getSelectColor() {
        return mSelect;
    }

    public int getCursorColor() {
        return mCursor;
    }
}
