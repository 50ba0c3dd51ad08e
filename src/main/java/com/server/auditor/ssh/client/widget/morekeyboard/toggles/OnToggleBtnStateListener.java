package com.server.auditor.ssh.client.widget.morekeyboard.toggles;

/**
 * Told when a Ctrl or Alt key of the extra key row is switched on for one key, held, or off.
 */
public interface OnToggleBtnStateListener {
    /**
     * On lasts for one key, Hold until turned off.
     */
    void StatusOn(ToggleBtnType type);

    void StatusOff(ToggleBtnType type);

    void StatusHold(ToggleBtnType type);
}
