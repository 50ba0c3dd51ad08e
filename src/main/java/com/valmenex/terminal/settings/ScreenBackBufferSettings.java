/*
 * Tracks the current text attributes in two forms: separate boolean and color fields read through
 * getters, and one packed long, mCurrentSettings, which setters rewrite through
 * BufferElementManager. Most setters update the field and the packed word in the same call.
 * Writing the public fields directly changes only the unpacked form and leaves the packed word as
 * it was. setCurrentSettings works the other way round and replaces only the packed word. equals
 * looks at the unpacked fields and ignores the packed word.
 */
package com.valmenex.terminal.settings;

import com.valmenex.terminal.BufferElementManager;

/**
 * Holds the current text attributes and their packed form used for buffer elements
 */
public class ScreenBackBufferSettings {

    private static final byte DEFAULT_FONT_COLOR = 39;

    private static final byte DEFAULT_BACK_COLOR = 49;

    public boolean mBold;

    public boolean mUnderline;

    public boolean mHighlight;

    public boolean mInverse;

    public boolean mAltCharset;

    public byte mFontColor;

    public byte mBackColor;

    /**
     * Slow Blink Effect
     */
    public boolean mBlinkSlow;
    /**
     * Rapid Blink Effect
     */
    public boolean mBlinkRapid;

    /**
     * Packed attribute word returned by getCurrentSettings. It starts as a fixed constant in
     * prepareSettings, and the setters that call BufferElementManager then rewrite it. Each of
     * those calls takes the previous value, so earlier attributes are kept.
     */
    public long mCurrentSettings;

    /**
     * Default constructor
     */
    public ScreenBackBufferSettings() {
        prepareSettings();
    }

    /**
     * Shared by the constructor and reset. It sets the mode flags and both colors to their
     * defaults and then assigns the packed word a literal constant instead of building it through
     * BufferElementManager. That constant and the default field values therefore have to be kept
     * consistent by hand.
     */
    private void prepareSettings() {
        mBold = false;
        mUnderline = false;
        mHighlight = false;
        mInverse = false;
        mAltCharset = false;

        mFontColor = DEFAULT_FONT_COLOR;
        mBackColor = DEFAULT_BACK_COLOR;

        // packed default attributes with the default foreground and background colors
        mCurrentSettings = 0x27310020L;
    }

    public boolean isBoldMode() {
        return mBold;
    }

    public void setBoldMode(boolean _new) {
        mBold = _new;
        mCurrentSettings = BufferElementManager.setBold(mCurrentSettings, mBold);
    }

    public boolean isUnderlineMode() {
        return mUnderline;
    }

    public void setUnderlineMode(boolean _new) {
        mUnderline = _new;
        mCurrentSettings = BufferElementManager.setUnderline(mCurrentSettings, _new);
    }

    public boolean isHighlightMode() {
        return mHighlight;
    }

    public void setHighLightMode(boolean _new) {
        mHighlight = _new;
        mCurrentSettings = BufferElementManager.setHighLight(mCurrentSettings, _new);
    }

    public boolean isInverseMode() {
        return mInverse;
    }

    public void setInverseMode(boolean _new) {
        mInverse = _new;
        mCurrentSettings = BufferElementManager.setInverse(mCurrentSettings, _new);
    }

    public boolean isAlternativeCharset() {
        return mAltCharset;
    }

    public void setIsAlternativeCharset(boolean _new) {
        mAltCharset = _new;
        mCurrentSettings = BufferElementManager.setAlt(mCurrentSettings, _new);
    }

    public void reset() {
        prepareSettings();
    }

    public void setColor(byte fontColor, byte backColor) {
        mFontColor = fontColor;
        mBackColor = backColor;
        // The background is packed first and the foreground second. Each step starts from the
        // result of the one before, so both colors end up in the word.
        mCurrentSettings = BufferElementManager.setColorBG(mCurrentSettings, backColor);
        mCurrentSettings = BufferElementManager.setColorFG(mCurrentSettings, fontColor);
    }

    public void setFontColor(byte _new) {
        mFontColor = _new;
        mCurrentSettings = BufferElementManager.setColorFG(mCurrentSettings, _new);
    }

    public void setBackColor(byte _new) {
        mBackColor = _new;
        mCurrentSettings = BufferElementManager.setColorBG(mCurrentSettings, _new);
    }

    public byte getFontColor() {
        return mFontColor;
    }

    public byte getBackColor() {
        return mBackColor;
    }

    public boolean isBlinkSlow() {
        return mBlinkSlow;
    }

    public void setBlinkSlow(boolean _new) {
        mBlinkSlow = _new;
        // Slow and rapid blink exclude each other. Turning slow on clears the rapid flag, while
        // turning slow off leaves the rapid flag unchanged.
        if (_new) {
            mBlinkRapid = false;
        }
        mCurrentSettings = BufferElementManager.setBlinkSlow(mCurrentSettings, _new);
    }

    public boolean isBlinkRapid() {
        return mBlinkRapid;
    }

    public void setBlinkRapid(boolean _new) {
        mBlinkRapid = _new;
        // Turning rapid blink on clears the slow flag in the same way.
        if (_new) {
            mBlinkSlow = false;
        }
    }

    public void setCurrentSettings( long _new )
    {
        // Replaces only the packed word. The flag and color fields keep their previous values, so
        // the getters can disagree with the new word afterwards.
        mCurrentSettings = _new;
    }

    public long getCurrentSettings()
    {
        return mCurrentSettings;
    }

    @Override
    public String toString() {
        return String.format(
                "%s\r\n Bold: %s\r\n Underline: %s\r\n Highlight: %s\r\n Inverse: %s\r\n FontColor: %s\r\n BackColor: %s\r\n",
                this.getClass().getName(),
                String.valueOf(isBoldMode()),
                String.valueOf(isUnderlineMode()),
                String.valueOf(isHighlightMode()),
                String.valueOf(isInverseMode()),
                String.valueOf(getFontColor()),
                String.valueOf(getBackColor())
        );
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        // isInstance returns false for null, so equals(null) is false. Instances of subclasses
        // also pass this check.
        if (ScreenBackBufferSettings.class.isInstance(obj)) {
            ScreenBackBufferSettings object = (ScreenBackBufferSettings) obj;
            // Objects with equal fields but different packed words, for example after
            // setCurrentSettings, still compare equal.
            if (mBold == object.mBold &&
                    mUnderline == object.mUnderline &&
                    mHighlight == object.mHighlight &&
                    mInverse == object.mInverse &&
                    mAltCharset == object.mAltCharset &&
                    mBlinkSlow == object.mBlinkSlow &&
                    mBlinkRapid == object.mBlinkRapid &&
                    mFontColor == object.mFontColor &&
                    mBackColor == object.mBackColor) {
                result = true;
            }
        }
        return result;
    }
}
