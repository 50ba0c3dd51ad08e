package com.valmenex.terminal;

/**
 * The object implementing this interface receives requests from the terminal client.
 */

public interface TerminalDisplayQuery
{
    /**
     * When the client wants to change window size.
     */
    public void onResizeRequest(int columns, int rows);

    /**
     * When the client queries information from the terminal.
     */
    public void onTerminalQuery(byte[] value);
}
