/*
 * Maps ASCII characters to replacement characters for an alternate graphics character set. A
 * 128-entry table is filled once at class load: it starts as the identity mapping, and selected
 * letters and punctuation are then overwritten with other code points. getSpecialChar reads from
 * that table.
 */
package com.valmenex.terminal;

public class TerminalG_Engine {
    private final static int sLengthEngineArray = 128;
    private static final char [] mG_EngineCharset = new char[sLengthEngineArray];

    static {
        // The identity mapping comes first, so any character not overwritten below, such as 'A',
        // comes back unchanged.
        for (char i = 0; i < sLengthEngineArray; ++i)
            mG_EngineCharset[i] = i;

        mG_EngineCharset['_'] = ' ';
        mG_EngineCharset['b'] = 0x2409;
        mG_EngineCharset['c'] = 0x240C;
        mG_EngineCharset['d'] = 0x240D;
        mG_EngineCharset['e'] = 0x240A;
        mG_EngineCharset['h'] = 0x2424;
        mG_EngineCharset['i'] = 0x240B;
        mG_EngineCharset['}'] = 0x00A3;
        mG_EngineCharset['f'] = 0x00B0;
        mG_EngineCharset['`'] = 0x2b25;
        mG_EngineCharset['~'] = 0x2022;
        mG_EngineCharset['y'] = 0x2264;
        mG_EngineCharset['|'] = 0x2260;
        mG_EngineCharset['z'] = 0x2265;
        mG_EngineCharset['g'] = 0x00B1;
        mG_EngineCharset['{'] = 0x03c0;
        mG_EngineCharset['.'] = 0x25BC;
        mG_EngineCharset[','] = 0x25C0;
        mG_EngineCharset['+'] = 0x25B6;
        mG_EngineCharset['-'] = 0x25B2;
        // The static block runs top to bottom, so this later write to 'h' replaces the one made
        // above.
        mG_EngineCharset['h'] = 0x0023;
        mG_EngineCharset['a'] = 0x2592;
        mG_EngineCharset['0'] = 0x2588;

        mG_EngineCharset['q'] = 0x2500;
        mG_EngineCharset['x'] = 0x2502;
        mG_EngineCharset['m'] = 0x2514;
        mG_EngineCharset['j'] = 0x2518;
        mG_EngineCharset['l'] = 0x250C;
        mG_EngineCharset['k'] = 0x2510;
        mG_EngineCharset['w'] = 0x252C;
        mG_EngineCharset['u'] = 0x2524;
        mG_EngineCharset['t'] = 0x251C;
        mG_EngineCharset['v'] = 0x2534;
        mG_EngineCharset['n'] = 0x253C;

        mG_EngineCharset['o'] = 0x23BA;
        mG_EngineCharset['p'] = 0x23BB;
        mG_EngineCharset['r'] = 0x23BC;
        mG_EngineCharset['s'] = 0x23BD;
    }
    public static char getSpecialChar(char currentChar) {
        // Characters at or above 128 fall outside the table and come back as a space. For example,
        // 'q' returns its table entry, while 'é' returns ' '.
        return currentChar < TerminalG_Engine.sLengthEngineArray ? TerminalG_Engine.mG_EngineCharset[currentChar] : ' ';
    }
}
