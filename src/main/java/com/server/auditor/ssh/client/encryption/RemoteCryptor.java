/*
 * Adapts BaseEncryption's remote-key encryption to RealCryptor. decrypt returns null when a
 * NullPointerException is raised during decryption, instead of passing it on.
 */
package com.server.auditor.ssh.client.encryption;

import com.server.auditor.ssh.client.encryption.interfaces.RealCryptor;

public class RemoteCryptor extends BaseEncryption implements RealCryptor {

    @Override
    public String encrypt(String string) {
        return super.encryptStringForRemote(string);
    }

    @Override
    public String decrypt(String string) {
        String decryptedString = null;
        try {
            decryptedString = super.decryptStringForRemote(string);
        } catch (java.lang.NullPointerException e) {
            e.printStackTrace();
        }
        return decryptedString;
    }
}
