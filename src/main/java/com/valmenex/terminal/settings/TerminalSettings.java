package com.valmenex.terminal.settings;

import android.graphics.Paint;
import android.graphics.Typeface;

/**
 * terminal settings model class
 */
public class TerminalSettings {
    /**
     * Values are stored as given; no unit or scale is applied to them anywhere in this class.
     */
    public static final int DEFAULT_BLINK_RATE_RAPID = 100;
    public static final int DEFAULT_BLINK_RATE_SLOW = 200;
    public static final int DEFAULT_FONT_SIZE = 10;
    /**
     * Full block character, so the default cursor fills the whole cell.
     */
    public static final char DEFAULT_CURSOR = '\u2588';
    private static final String DEFAULT_CHAR = "X";
    private static final String TAB_CHAR = "\t";
    private Typeface mFont;
    private char mCursorChar;
    private int mFontSize;
    private int mFontDoubleSize;
    private int mCharHeight;
    private int mCharWidth;
    private int mTabWidth;
    private int mTabHeight;
    private int mTerminalBackColor;
    private int mTerminalForeColor;
    private int mTerminalCursorColor;
    private int mTerminalSelectionColor;
    private int mDoubleCharWidth;
    private int mDoubleCharHeight;
    private int mTabDoubleHeight;
    private int mTabDoubleWidth;
    private int mCharTop;
    private int mCharBottom;
    private int mDoubleCharTop;
    private int mDoubleCharBottom;
    private int mBlinkRateRapid;
    private int mBlinkRateSlow;


    /**
     * empty constructor
     */
    public TerminalSettings() {
        // Delegates to init so both constructors set every field in the same order.
        init(DEFAULT_FONT_SIZE, DEFAULT_CURSOR);
    }

    /**
     * constructor for setting standard params
     *
     * @param fontSize   - fontsize
     * @param cursorChar - the cursor char
     */
    public TerminalSettings(int fontSize, char cursorChar) {
        init(fontSize, cursorChar);
    }

    /**
     * init the standard params
     *
     * @param fontSize   - fontsize
     * @param cursorChar - the cursor char
     */
    private void init(int fontSize, char cursorChar) {
        // The font must be set before the size; setFont recalculates metrics, and setFontSize then
        // recalculates them again once the size is known.
        setFont(Typeface.MONOSPACE);
        setFontSize(fontSize);
        setCursorChar(cursorChar);
        // Colours are ARGB with full alpha: black background, white text, green cursor, yellow
        // selection.
        setTerminalBackColor(0xFF000000);
        setTerminalForeColor(0xFFffffff);
        setTerminalCursorColor(0xFF00ff00);
        setTerminalSelectionColor(0xFFffff00);
        setBlinkRateRapid(DEFAULT_BLINK_RATE_RAPID);
        setBlinkRateSlow(DEFAULT_BLINK_RATE_SLOW);
    }


    /**
     * Builds a throwaway Paint for measuring only; it is never used for drawing.
     */
    private Paint getPaintHelper(Typeface font, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(font);
        return paint;
    }

    /**
     * get the width of the first char of the string
     *
     * @return the char width
     */
    private int getCharWidth(Typeface font, int fontSize, String string) {
        // Only the first character's advance is returned, so a multi-character string measures
        // just its first glyph.
        Paint paint = getPaintHelper(font, fontSize);
        // An empty string would make widths[0] throw; callers only pass one-character constants.
        float[] widths = new float[string.length()];
        paint.getTextWidths(string, widths);
        // Truncates toward zero, so a 6.7 px advance becomes a 6 px cell width.
        return (int) widths[0];
    }

    /**
     * get font height
     *
     * @return the current font heigth
     */
    private int getCharHeight(Typeface font, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(font);

        // Top is negative (above the baseline), so bottom minus top gives the full line height;
        // for example bottom 3 and top -11 give 14.
        return paint.getFontMetricsInt().bottom - paint.getFontMetricsInt().top;
    }

    /**
     * get font top
     *
     * @param font Font
     * @param fontSize Font size
     *
     * @return the current font top
     */
    private int getCharTop(Typeface font, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(font);

        return paint.getFontMetricsInt().top;
    }

    /**
     * get font bottom
     *
     * @param font Font
     * @param fontSize Font size
     *
     * @return the current font bottom
     */
    private int getCharBottom(Typeface font, int fontSize) {
        Paint paint = new Paint();
        paint.setTextSize(fontSize);
        paint.setTypeface(font);

        return paint.getFontMetricsInt().bottom;
    }

    /**
     * Refreshes every cached metric for both the normal size and the doubled size. It must run
     * after any change to the font or the size, or the getters return stale values.
     */
    private void recalculateFontMetrics() {
        mCharWidth = getCharWidth(mFont, mFontSize, DEFAULT_CHAR);
        mCharHeight = getCharHeight(mFont, mFontSize);
        // Tab height is always equal to the character height; it is kept as a separate field for
        // callers.
        mTabHeight = getCharHeight(mFont, mFontSize);
        mTabWidth = getCharWidth(mFont, mFontSize, TAB_CHAR);
        // Double-size metrics are measured at twice the font size, not computed as twice the
        // normal metrics, so rounding can differ; for example 2 × 6 may not equal the width
        // measured at size 20.
        mDoubleCharWidth = getCharWidth(mFont, mFontDoubleSize, DEFAULT_CHAR);
        mDoubleCharHeight = getCharHeight(mFont, mFontDoubleSize);
        mTabDoubleHeight = getCharHeight(mFont, mFontDoubleSize);
        mTabDoubleWidth = getCharWidth(mFont, mFontDoubleSize, TAB_CHAR);
        mCharTop = getCharTop(mFont, mFontSize);
        mCharBottom = getCharBottom(mFont, mFontSize);
        mDoubleCharTop = getCharTop(mFont, mFontDoubleSize);
        mDoubleCharBottom = getCharBottom(mFont, mFontDoubleSize);
    }

    /**
     * get font
     *
     * @return the current font
     */
    public Typeface getFont() {
        return mFont;
    }

    /**
     * set font and calculates the correct height and width
     *
     * @param font - the current font
     */
    public void setFont(Typeface font) {
        mFont = font;
        // During the first init call the size is still 0, so the metrics are measured at size 0
        // and then overwritten by setFontSize.
        recalculateFontMetrics();
    }

    /**
     * get fontsize
     *
     * @return fontsize
     */
    public int getFontSize() {
        return mFontSize;
    }

    /**
     * set fontsize and calculates the correct height and width
     *
     * @param size fontsize
     */
    public void setFontSize(int size) {
        mFontSize = size;
        // The doubled size is derived here only, so it stays in step with every size change; 10
        // becomes 20.
        mFontDoubleSize = size * 2;
        recalculateFontMetrics();
    }

    /**
     * get the current cursor character
     *
     * @return char the cursor char
     */
    public char getCursorChar() {
        return mCursorChar;
    }

    /**
     * set the current cursor character
     *
     * @param cursorChar the cursor char
     */
    public void setCursorChar(char cursorChar) {
        mCursorChar = cursorChar;
    }


    /**
     * get the current char height
     *
     * @return height in px
     */
    public int getCharHeight() {
        return mCharHeight;
    }

    /**
     * get the current char with
     *
     * @return width in px
     */
    public int getCharWidth() {
        return mCharWidth;
    }

    /**
     * get the current tab width
     *
     * @return width in px
     */
    public int getTabWidth() {
        return mTabWidth;
    }

    /**
     * get the current tab height
     *
     * @return height in px
     */
    public int getTabHeight() {
        return mTabHeight;
    }


    /**
     * get the current terminal background color
     *
     * @return color value
     */
    public int getTerminalBackColor() {
        return mTerminalBackColor;
    }

    /**
     * set the current terminal background color
     *
     * @param terminalBackColor color value
     */
    public void setTerminalBackColor(int terminalBackColor) {
        mTerminalBackColor = terminalBackColor;
    }

    /**
     * get the current terminal foreground color
     *
     * @return color value
     */
    public int getTerminalForeColor() {
        return mTerminalForeColor;
    }

    /**
     * set the current terminal foreground color
     *
     * @param terminalForeColor color value
     */
    public void setTerminalForeColor(int terminalForeColor) {
        mTerminalForeColor = terminalForeColor;
    }

    /**
     * get the current terminal cursor color
     *
     * @return color value
     */
    public int getTerminalCursorColor() {
        return mTerminalCursorColor;
    }

    /**
     * set the current terminal cursor color
     *
     * @param terminalCursorColor color value
     */
    public void setTerminalCursorColor(int terminalCursorColor) {
        mTerminalCursorColor = terminalCursorColor;
    }

    /**
     * get the current terminal selection color
     *
     * @return color value
     */
    public int getTerminalSelectionColor() {
        return mTerminalSelectionColor;
    }

    /**
     * set the current terminal selection color
     *
     * @param terminalSelectionColor color value
     */
    public void setTerminalSelectionColor(int terminalSelectionColor) {
        mTerminalSelectionColor = terminalSelectionColor;
    }

    /**
     * display it in human readable format
     */
    @Override
    public String toString() {
        // Lists only the font and size; colours and metrics are left out.
        return String.format(
                "Terminal Settings\r\n" +
                        "Font name: %s\r\n" +
                        "Font size: %d\r\n",
                mFont,
                mFontSize
        );
    }

    public int getDoubleCharHeight() {
        return mDoubleCharHeight;
    }

    public int getDoubleCharWidth() {
        return mDoubleCharWidth;
    }

    public int getTabDoubleWidth() {
        return mTabDoubleWidth;
    }

    public int getTabDoubleHeight() {
        return mTabDoubleHeight;
    }

    public int getCharTop() {
        return mCharTop;
    }

    public int getCharBottom() {
        return mCharBottom;
    }

    public int getDoubleCharTop() {
        return mDoubleCharTop;
    }

    public int getDoubleCharBottom() {
        return mDoubleCharBottom;
    }

    public void setBlinkRateRapid(int blinkRateRapid) {
        mBlinkRateRapid = blinkRateRapid;
    }

    public int getBlinkRateRapid() {
        return mBlinkRateRapid;
    }

    public void setBlinkRateSlow(int blinkRateSlow) {
        mBlinkRateSlow = blinkRateSlow;
    }

    public int getBlinkRateSlow() {
        return mBlinkRateSlow;
    }
}
