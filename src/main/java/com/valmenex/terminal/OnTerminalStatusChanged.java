/*
 * Callbacks a terminal view raises to its host: resize failures, taps, memory errors, search, copy
 * and paste, keyboard visibility, bell and special-key mode changes.
 */
package com.valmenex.terminal;

public interface OnTerminalStatusChanged {
    void onInternalResizeFailed(int columns, int rows, int width, int height);

    void onTapUp();

    void onOutOfMemoryError();

    void onGoogleFindReqest(String searchString, int flags);

    void onCopyStarted();

    void onCopyFinished(String copyText, int selectMode);

    void onServerFaultRequest(String request, int repeatCount);

    void onPaste();

    void onSoftwareKeyboardAction(boolean show);

    void onBell();

    void onSpecialKeyModeChanged(TerminalKeys key, boolean activate);
}
