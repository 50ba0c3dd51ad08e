/*
 * Callback for Android key-down and key-up events, each with its key code.
 */
package com.valmenex.terminal;

import android.view.KeyEvent;

public interface TerminalKeyEvent {
    void onKeyDown(int keyCode, KeyEvent event);

    void onKeyUp(int keyCode, KeyEvent event);
}
