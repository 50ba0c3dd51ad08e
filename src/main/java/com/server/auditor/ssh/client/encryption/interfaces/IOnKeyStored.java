/*
 * Callback with no arguments, signalled after a generated key is stored.
 */
package com.server.auditor.ssh.client.encryption.interfaces;

public interface IOnKeyStored {
    void onKeyStored();
}
