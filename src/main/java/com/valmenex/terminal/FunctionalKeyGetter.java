/*
 * Maps a terminal type name to an ordered array of keys and returns the key at a given index. The
 * static block fills the map once when the class loads, so callers need no setup call. An unknown
 * type or an out-of-range index yields null rather than an exception.
 */
package com.valmenex.terminal;

import java.util.HashMap;

/**
 * Class <code>FunctionalKeyGetter</code>: returns functional keys by index from
 * TerminalKeys arrays initialized once per terminal type.
 */

public class FunctionalKeyGetter
{
    /**
     * The first nine entries of each array (Ctrl through Esc) are not function keys, so index 9 is
     * F1 for both terminal types.
     */
    public static final int COUNT_NON_FN_KEYS = 9;
    /**
     * 19 entries, ending at F10; positions must stay aligned with the xterm array so an index
     * means the same key for either type.
     */
    private static final TerminalKeys[] FUNCTIONAL_KEYS_VT100_ARRAY = new TerminalKeys[]{
            TerminalKeys.Key_Ctrl, TerminalKeys.Key_Alt, TerminalKeys.Key_Return, TerminalKeys.Key_BackSpace,
            TerminalKeys.Key_UpArrow, TerminalKeys.Key_DownArrow, TerminalKeys.Key_RightArrow, TerminalKeys.Key_LeftArrow,
            TerminalKeys.Key_Esc, TerminalKeys.Key_F1, TerminalKeys.Key_F2, TerminalKeys.Key_F3, TerminalKeys.Key_F4,
            TerminalKeys.Key_F5_VT100, TerminalKeys.Key_F6_VT100, TerminalKeys.Key_F7_VT100, TerminalKeys.Key_F8_VT100,
            TerminalKeys.Key_F9_VT100, TerminalKeys.Key_F10_VT100};
    /**
     * 21 entries: the same first 19 positions plus F11 and F12, so indexes 19 and 20 resolve only
     * for "xterm".
     */
    private static final TerminalKeys[] FUNCTIONAL_KEYS_XTERM_ARRAY = new TerminalKeys[]{
            TerminalKeys.Key_Ctrl, TerminalKeys.Key_Alt, TerminalKeys.Key_Return, TerminalKeys.Key_BackSpace,
            TerminalKeys.Key_UpArrow, TerminalKeys.Key_DownArrow, TerminalKeys.Key_RightArrow, TerminalKeys.Key_LeftArrow,
            TerminalKeys.Key_Esc, TerminalKeys.Key_F1, TerminalKeys.Key_F2, TerminalKeys.Key_F3, TerminalKeys.Key_F4,
            TerminalKeys.Key_F5_XTERM, TerminalKeys.Key_F6_XTERM, TerminalKeys.Key_F7_XTERM, TerminalKeys.Key_F8_XTERM,
            TerminalKeys.Key_F9_XTERM, TerminalKeys.Key_F10_XTERM, TerminalKeys.Key_F11_XTERM, TerminalKeys.Key_F12_XTERM};
    /**
     * Keys are matched exactly and case-sensitively; only "vt100" and "xterm" are ever stored.
     */
    private static final HashMap<String, TerminalKeys[]> FUNCTIONAL_KEYS_HASH_MAP= new HashMap<String, TerminalKeys[]>();

    private static void initTerminalKeysMap()
    {
        FUNCTIONAL_KEYS_HASH_MAP.put("vt100", FUNCTIONAL_KEYS_VT100_ARRAY);
        FUNCTIONAL_KEYS_HASH_MAP.put("xterm", FUNCTIONAL_KEYS_XTERM_ARRAY);
    }

    /**
     * Example: (9, "xterm") gives Key_F1, while (20, "vt100") gives null because that array has
     * length 19.
     */
    public static TerminalKeys getFunctionalKey(int index, String terminalType)
    {
        if(FUNCTIONAL_KEYS_HASH_MAP.containsKey(terminalType)) {
            TerminalKeys[] keys = FUNCTIONAL_KEYS_HASH_MAP.get(terminalType);
            if(index < 0 || index >= keys.length)
                return null;
            else
                return keys[index];
        }
        else
            return null;
    }

    /**
     * Static blocks run in textual order after the fields above them, so the arrays and map
     * already exist when the map is filled; moving this block above them would leave the map null.
     */
    static
    {
        initTerminalKeysMap();
    }
}
