/*
 * Callbacks for soft keyboard open and close, and for a help click.
 */
package com.server.auditor.ssh.client.widget.morekeyboard;

public interface IOnAdditionalKeyboardListener {
    void onSoftKeyboardOpen();

    void onSoftKeyboardClose();

    void onHelpClick();
}
