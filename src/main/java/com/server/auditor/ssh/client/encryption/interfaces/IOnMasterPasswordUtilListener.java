/*
 * Callbacks for a new-password login request, finished generation, a cancelled dialog or a logout
 * click.
 */
package com.server.auditor.ssh.client.encryption.interfaces;

public interface IOnMasterPasswordUtilListener {
    void onStartLoginWithNewPassword(String stringRequest, String endpoint);
    void onFinishGenerating();
    void onCancelDialog();
    void onLogoutClick();
}
