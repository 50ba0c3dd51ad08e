package com.server.auditor.ssh.client.adapters.utils;

/**
 * Callbacks to dismiss, disable or re-enable a quick action menu.
 */
public interface QuickActionDismissListener {
    public void dismissQuickActionMenu();
    public void disableQuickActionMenu();
    public void enableQuickActionMenu();
}
