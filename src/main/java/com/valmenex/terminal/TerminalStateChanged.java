/*
 * Callbacks from the terminal display for bell, resize requests, flushes and cursor moves.
 */
package com.valmenex.terminal;

public interface TerminalStateChanged {
    void onBell();
    void onInternalResizeRequest(int rows, int columns);
    void onFlushed();
    void onCursorPosChanged(int x, int y);
}
