package com.server.auditor.ssh.client.widget.morekeyboard.toggles;

/**
 * The modifier keys of the extra key row that stay on after a tap (On) or a second tap (Hold).
 */
public enum ToggleBtnType {
    /**
     * The constant names must equal the entries of ARRAY_ADDITIONAL_DIFFERENT_STATE, so rename
     * both together.
     */
    Ctrl,
    Alt
}
