/*
 * Puts a generated sync encryption key into the ServerAuditorStorage singleton as given, with no
 * checks on the key.
 */
package com.server.auditor.ssh.client.encryption.listeners;

import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.encryption.interfaces.IOnGenerationKeyListener;

import javax.crypto.SecretKey;

public class SyncEncryptionKeyListener implements IOnGenerationKeyListener {

    @Override
    public void onFinishGenerating(SecretKey encryptionKey) {
        ServerAuditorStorage.getInstance().setEncryptionKeySync(encryptionKey);
    }
}
