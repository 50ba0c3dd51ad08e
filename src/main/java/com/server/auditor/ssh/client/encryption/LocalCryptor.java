/*
 * Adapts BaseEncryption's local-key string encryption and decryption to the RealCryptor interface.
 */
package com.server.auditor.ssh.client.encryption;

import com.server.auditor.ssh.client.encryption.interfaces.RealCryptor;

public class LocalCryptor extends BaseEncryption implements RealCryptor {

    @Override
    public String encrypt(String string) {
        return super.encryptStringForLocal(string);
    }

    @Override
    public String decrypt(String string) {
        return super.decryptStringForLocal(string);
    }
}
