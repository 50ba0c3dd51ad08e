package com.valmenex.terminal;

/**
 * Packs one terminal cell into a long: bits 0-15 hold the char, 16-23 the background color, 24-31
 * the font color and bits 32-41 one flag each; bits 42-63 stay zero.
 */
public final class BufferElementManager {
	//Masks for [2 bytes char][1 byte color back][1 byte color font][flag bits]
	private static final long CH_MASK = 0x000000000000FFFFL;
	private static final long COLOR_BG_MASK = 0x0000000000FF0000L;
	private static final long COLOR_FG_MASK = 0x00000000FF000000L;
	private static final long BOLD_MASK = 0x0000000100000000L;
	private static final long ITALIC_MASK = 0x0000000200000000L;
	private static final long UNDERLINE_MASK = 0x0000000400000000L;
	private static final long INVERSE_MASK = 0x0000000800000000L;
	private static final long HIGHLIGHT_MASK = 0x0000001000000000L;
	private static final long ALT_MASK = 0x0000002000000000L;
	private static final long GUARD_MASK = 0x0000004000000000L;
	private static final long BLINK_SLOW_MASK = 0x0000008000000000L;
	private static final long BLINK_RAPID_MASK = 0x0000010000000000L;
	private static final long NEW_LINE_MASK = 0x0000020000000000L;

	private static final long PARAMS_RESET = 0xFFFFFFFFFFFF0000L;

	// ' ' with the default background (49) and font (39) colors
	public static final long EMPTY_ELEMENT = 657522720L;
	// 'E' with the default background (49) and font (39) colors
	public static final long FILL_ELEMENT = 657522757L;

	//Default colors
	public static byte DEFAULT_FONT_COLOR = 39;
	/**
	 * These are not final, so any caller can change the colors used by setDefaultParams.
	 */
	public static byte DEFAULT_BACK_COLOR = 49;

    private BufferElementManager()
    {
    }

    /** Returns 64 bit empty element */
	public static long getEmptyElement() {
		return EMPTY_ELEMENT;
	}

	/** Returns char from element */
	public static char getChar(long data) {
		return (char) (data & CH_MASK);
	}

	/** Returns background color from element */
	public static byte getColorBG(long data) {
		// The byte cast keeps only bits 16-23, so a stored value above 127 reads back negative.
		return (byte) ((data & COLOR_BG_MASK) >> 16);
	}

	/** Returns font color from element */
	public static byte getColorFG(long data) {
		return (byte) ((data & COLOR_FG_MASK) >> 24);
	}

	/** Returns true if bold, false otherwise */
	public static boolean isBold(long data) {
		// The mask leaves at most one bit, so after the shift the value is exactly 0 or 1.
		return ((data & BOLD_MASK) >> 32) == 1;
	}

	/** Returns true if italic, false otherwise */
	public static boolean isItalic(long data) {
		return ((data & ITALIC_MASK) >> 33) == 1;
	}

	/** Returns true if underline, false otherwise */
	public static boolean isUnderline(long data) {
		return ((data & UNDERLINE_MASK) >> 34) == 1;
	}

	/** Returns true if inverse, false otherwise */
	public static boolean isInverse(long data) {
		return ((data & INVERSE_MASK) >> 35) == 1;
	}

	/** Returns true if highlight, false otherwise */
	public static boolean isHighLight(long data) {
		return ((data & HIGHLIGHT_MASK) >> 36) == 1;
	}

	/** Returns true if ALT, false otherwise */
	public static boolean isALT(long data) {
		return ((data & ALT_MASK) >> 37) == 1;
	}

	/** Returns true if guard, false otherwise */
	public static boolean isGuard(long data) {
		return ((data & GUARD_MASK) >> 38) == 1;
	}

	/** Returns true if slow blink, false otherwise */
	public static boolean isBlinkSlow(long data) {
		return ((data & BLINK_SLOW_MASK) >> 39) == 1;
	}

	/** Returns true if rapid blink, false otherwise */
	public static boolean isBlinkRapid(long data) {
		return ((data & BLINK_RAPID_MASK) >> 40) == 1;
	}

	/** Returns true if new line, false otherwise */
	public static boolean isNewLine(long data) {
		return ((data & NEW_LINE_MASK) >> 41) == 1;
	}

	/** Returns 64 bit element which includes passed data */
	public static long setAll(
			long data, char ch, byte colorBg, byte colorFg,
			boolean isBold, boolean isItalic, boolean isUnderline,
			boolean isInverse, boolean isHighLight,
			boolean isALT, boolean isGuard, boolean isBlinkSlow,
			boolean isBlinkRapid)
	{
		// The data argument is ignored and every field is rebuilt, so the new-line flag is always
		// cleared. Colors must be 0-127: a negative byte sign-extends when widened and sets every
		// bit above its field, flags included.
		data = 0x0000000000000000L | ch | ((long) colorBg) << 16 | ((long) colorFg) << 24;
		if (isBold) data |= BOLD_MASK;
		if (isItalic) data |= ITALIC_MASK;
		if (isUnderline) data |= UNDERLINE_MASK;
		if (isInverse) data |= INVERSE_MASK;
		if (isHighLight) data |= HIGHLIGHT_MASK;
		if (isALT) data |= ALT_MASK;
		if (isGuard) data |= GUARD_MASK;
		if (isBlinkSlow) data |= BLINK_SLOW_MASK;
		if (isBlinkRapid) data |= BLINK_RAPID_MASK;
		return data;
	}

	/** Returns 64 bit element which parameters are set as passed */
	public static long setParams(
            long data, byte colorBg, byte colorFg,
			boolean isBold, boolean isItalic, boolean isUnderline,
			boolean isInverse, boolean isHighLight,
			boolean isALT, boolean isGuard, boolean isBlinkSlow,
			boolean isBlinkRapid)
	{
		// Only the char survives; all flags, including new-line, are cleared before the new ones
		// are set.
		data &= CH_MASK;
		// Same 0-127 range rule for colors as in setAll.
		data |= ((long) colorBg) << 16 | ((long) colorFg) << 24;
		if (isBold) data |= BOLD_MASK;
		if (isItalic) data |= ITALIC_MASK;
		if (isUnderline) data |= UNDERLINE_MASK;
		if (isInverse) data |= INVERSE_MASK;
		if (isHighLight) data |= HIGHLIGHT_MASK;
		if (isALT) data |= ALT_MASK;
		if (isGuard) data |= GUARD_MASK;
		if (isBlinkSlow) data |= BLINK_SLOW_MASK;
		if (isBlinkRapid) data |= BLINK_RAPID_MASK;
		return data;
	}

	/** Resets parameters to default state, including the default colors. */
	public static long setDefaultParams(long data) {
		// Gives background 49 and font 39 with no flags, so the cell keeps its char and matches
		// EMPTY_ELEMENT's attributes.
		return setParams(data, DEFAULT_BACK_COLOR, DEFAULT_FONT_COLOR, false, false, false, false, false, false, false, false, false);
	}

	/** Returns 64 bit element which has passed char */
	public static long setChar(long data, char ch) {
		return (data & (~CH_MASK)) | ch;
	}

	/** Returns 64 bit element which has passed color of background */
	public static long setColorBG(long data, byte color) {
		// A negative color sign-extends and overwrites the font color and all flag bits.
		return (data & (~COLOR_BG_MASK)) | (((long) color) << 16);
	}

	/** Returns 64 bit element which has passed color of font */
	public static long setColorFG(long data, byte color) {
		// A negative color sign-extends and sets every flag bit above bit 31.
		return (data & (~COLOR_FG_MASK)) | (((long) color) << 24);
	}

	/** Returns 64 bit element and sets to it passed "bold" state */
	public static long setBold(long data, boolean isBold) {
		data &= (~BOLD_MASK);
		if (isBold) data |= BOLD_MASK;
		return data;
	}

	/** Returns 64 bit element and sets to it passed "italic" state */
	public static long setItalic(long data, boolean isItalic) {
		data &= (~ITALIC_MASK);
		if (isItalic) data |= ITALIC_MASK;
		return data;
	}

	/** Returns 64 bit element and sets to it passed "underline" state */
	public static long setUnderline(long data, boolean isUnderline) {
		data &= (~UNDERLINE_MASK);
		if (isUnderline) data |= UNDERLINE_MASK;
		return data;
	}

	/** Returns 64 bit element and sets to it passed "inverse" state */
	public static long setInverse(long data, boolean isInverse) {
		data &= (~INVERSE_MASK);
		if (isInverse) data |= INVERSE_MASK;
		return data;
	}

	/** Returns 64 bit element and sets to it passed "highlight" state */
	public static long setHighLight(long data, boolean isHigh) {
		data &= (~HIGHLIGHT_MASK);
		if (isHigh) data |= HIGHLIGHT_MASK;
		return data;
	}

	/** Returns 64 bit element and sets to it passed "ALT" state */
	public static long setAlt(long data, boolean isAlt) {
		data &= (~ALT_MASK);
		if (isAlt) data |= ALT_MASK;
		return data;
	}

	/** Returns 64 bit element and sets to it passed "guard" state */
	public static long setGuard(long data, boolean isGuard) {
		data &= (~GUARD_MASK);
		if (isGuard) data |= GUARD_MASK;
		return data;
	}

	/** Returns 64 bit element and sets to it passed "blink slow" state */
	public static long setBlinkSlow(long data, boolean isBlinkSlow) {
		data &= (~BLINK_SLOW_MASK);
		if (isBlinkSlow) data |= BLINK_SLOW_MASK;
		return data;
	}

	/** Returns 64 bit element and sets to it passed "blink rapid" state */
	public static long setBlinkRapid(long data, boolean isBlinkRapid) {
		data &= (~BLINK_RAPID_MASK);
		if (isBlinkRapid) data |= BLINK_RAPID_MASK;
		return data;
	}

	/** Returns 64 bit element and sets to it passed "new line" state */
	public static long setNewLineMask(long data, boolean isNewLine) {
		data &= (~NEW_LINE_MASK);
		if (isNewLine) data |= NEW_LINE_MASK;
		return data;
	}
}
