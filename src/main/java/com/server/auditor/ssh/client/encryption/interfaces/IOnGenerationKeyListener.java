/*
 * Callback that receives a secret key once its generation has finished.
 */
package com.server.auditor.ssh.client.encryption.interfaces;

import javax.crypto.SecretKey;

public interface IOnGenerationKeyListener {
    public void onFinishGenerating(SecretKey encryptionKey);
}
