/*
 * Turns keyboard input into characters or character sequences for a terminal. A static map, built
 * once at class load, holds the escape sequence for each special key. decodeKey(TerminalKeys)
 * returns that sequence, or null for a key with no entry, such as Key_Return. convertToControl
 * turns a character into its Ctrl code, and decodeKey(int, KeyEvent) resolves an Android key press
 * to a single character with Ctrl and Meta ignored.
 */
package com.valmenex.terminal;

import android.view.KeyCharacterMap;
import android.view.KeyEvent;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

public class TerminalKeyConverter {
    /**
     * LOWER to UPPER spans '@' through '_', the characters that become codes 0 through 31 when
     * LOWER is subtracted.
     */
    private static final int LOWER = 0x40;
    private static final int UPPER = 0x5f;
    private static final char ESC = 27;
    private static final int CTRL_CODE_OFFSET = LOWER;

    private static HashMap<TerminalKeys, char[]> mKeyCodes = new HashMap<TerminalKeys, char[]>();

    static {
        initKeyCodes();
    }

    private static void initKeyCodes() {
        writeCode(TerminalKeys.Key_Esc, ESC);
        writeCode(TerminalKeys.Key_UpArrow, ESC, 'O', 'A');
        writeCode(TerminalKeys.Key_DownArrow, ESC, 'O', 'B');
        writeCode(TerminalKeys.Key_RightArrow, ESC, 'O', 'C');
        writeCode(TerminalKeys.Key_LeftArrow, ESC, 'O', 'D');
        writeCode(TerminalKeys.Key_F1, ESC, 'O', 'P');
        writeCode(TerminalKeys.Key_F2, ESC, 'O', 'Q');
        writeCode(TerminalKeys.Key_F3, ESC, 'O', 'R');
        writeCode(TerminalKeys.Key_F4, ESC, 'O', 'S');

        writeCode(TerminalKeys.Key_F5_XTERM, ESC, '[', '1', '5', '~');
        writeCode(TerminalKeys.Key_F6_XTERM, ESC, '[', '1', '7', '~');
        writeCode(TerminalKeys.Key_F7_XTERM, ESC, '[', '1', '8', '~');
        writeCode(TerminalKeys.Key_F8_XTERM, ESC, '[', '1', '9', '~');
        writeCode(TerminalKeys.Key_F9_XTERM, ESC, '[', '2', '0', '~');
        writeCode(TerminalKeys.Key_F10_XTERM, ESC, '[', '2', '1', '~');
        writeCode(TerminalKeys.Key_F11_XTERM, ESC, '[', '2', '3', '~');
        writeCode(TerminalKeys.Key_F12_XTERM, ESC, '[', '2', '4', '~');

        writeCode(TerminalKeys.Key_F5_VT100, ESC, 'O', 't');
        writeCode(TerminalKeys.Key_F6_VT100, ESC, 'O', 'u');
        writeCode(TerminalKeys.Key_F7_VT100, ESC, 'O', 'v');
        writeCode(TerminalKeys.Key_F8_VT100, ESC, 'O', 'l');
        writeCode(TerminalKeys.Key_F9_VT100, ESC, 'O', 'w');
        writeCode(TerminalKeys.Key_F10_VT100, ESC, 'O', 'x');
        writeCode(TerminalKeys.Key_Page_Up, ESC, '[', '5', '~');
        writeCode(TerminalKeys.Key_Page_Down, ESC, '[', '6', '~');
        writeCode(TerminalKeys.Key_Home, ESC, 'O', 'H');
        writeCode(TerminalKeys.Key_End, ESC, 'O', 'F');
        // Backspace sends DEL rather than the Ctrl+H code.
        writeCode(TerminalKeys.Key_BackSpace, (char)0x7F);
    }

    /**
     * Copies the varargs into a new array and stores it, replacing any earlier entry for the same
     * key.
     */
    private static void writeCode(TerminalKeys key, char... values) {
        char[] codes = new char[values.length];

        int i = 0;
        for (char currentByte : values)
            codes[i++] = currentByte;

        mKeyCodes.put(key, codes);
    }

    public static char convertToControl(char value) {
        // Uppercasing first lets both 'c' and 'C' map to 0x43 - 0x40 = 0x03.
        char result = Character.toUpperCase(value);

        if (result <= UPPER && result >= LOWER) {
            value = (char) (result - CTRL_CODE_OFFSET);
        } else {
            switch (value) {
                // There is no break here, so space falls through to the '2' case and also yields
                // 0.
                case ' ': {
                }
                case '2': {
                    value = 0x0;
                    break;
                }
                case '7':
                case '?': {
                    value = 0x7f;
                    break;
                }
                case '`':
                case '~': {
                    value = 0x1e;
                    break;
                }
            }
        }
        // Characters outside the range and not listed above, such as '5', are returned unchanged.
        return value;
    }

    public static char decodeKey(int keyCode, KeyEvent event) throws UnsupportedEncodingException {
        char result = 0;

        KeyCharacterMap keys = KeyCharacterMap.load(event.getDeviceId());
        int mod = event.getMetaState();

        // When a left or right Alt flag is present, drop all Alt flags
        if ((mod & (~KeyEvent.META_ALT_MASK)) != ((mod & (~KeyEvent.META_ALT_ON)))) {
            mod = mod & (~(KeyEvent.META_ALT_ON |
                    KeyEvent.META_ALT_RIGHT_ON |
                    KeyEvent.META_ALT_LEFT_ON));
        }

        // Ctrl and Meta are cleared so the character map gives the plain character for the key.
        mod = mod
                & (~KeyEvent.META_CTRL_MASK)
                & (~KeyEvent.META_META_MASK);

        // The mapped character is kept whole.
        int k = keys.get(keyCode, mod);


        // A result of 0 means the map has no character for this key and modifier state. The cast
        // to char keeps only the low 16 bits of k.
        if (k != 0) {
            String st = String.valueOf((char) k);
            char[] carr = st.toCharArray();
            result = carr[0];
        } else {
            // As a fallback, the event's own characters are re-decoded as ASCII and the first one
            // is taken. If there are none, the method returns 0.
            String st = new String(event.getCharacters().getBytes(), "ASCII");
            if (st.length() > 0) {
                char[] carr = st.toCharArray();
                result = carr[0];
            }
        }

        return result;
    }

    public static char[] decodeKey(TerminalKeys key) {
        return mKeyCodes.get(key);
    }
}
