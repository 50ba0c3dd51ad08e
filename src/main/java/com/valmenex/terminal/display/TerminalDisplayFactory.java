/*
 * Builds a TerminalDisplay with the VT100 ID for exactly "vt100" and the xterm ID for anything
 * else. A null type throws NullPointerException.
 */
package com.valmenex.terminal.display;

public class TerminalDisplayFactory {
    public static TerminalDisplay createTerminalDisplay(String terminalType, int rowsCount, int columnsCount) {
        if (terminalType.equals("vt100")) {
            return new TerminalDisplay(rowsCount, columnsCount, TerminalDisplayConstants.VT100_ID);
        }
        return new TerminalDisplay(rowsCount, columnsCount, TerminalDisplayConstants.XTERM_ID);
    }
}
