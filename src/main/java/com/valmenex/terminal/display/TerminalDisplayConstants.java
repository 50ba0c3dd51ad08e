/*
 * Shared display constants: identification replies and a device report as ESC (27) prefixed byte
 * sequences, special character values, and ANSI SGR color codes (39 default foreground, 49 default
 * background, 30 black).
 */
package com.valmenex.terminal.display;

public class TerminalDisplayConstants {
    protected final static byte[] VT100_ID = new byte[] { 27, '[', '?', '1', ';', '0', 'c' };
    protected final static byte[] XTERM_ID = new byte[] { 27, '[', '?', '1', ';', '2', 'c' };

    public static final char BACKSPACE_CHARACTER_INACTIVE = (char) 0xafaf;
    public static final char REPLACEMENT_CHARACTER = (char) 0xfffd;

    public static final byte[] DEVICE_REPORT = new byte[]{27, '[', '0', 'n'};

    public static final byte DEFAULT_BACK_COLOR = 49;
    public static final byte DEFAULT_FONT_COLOR = 39;
    public static final byte FONT_COLOR_BLACK = 30;
}
