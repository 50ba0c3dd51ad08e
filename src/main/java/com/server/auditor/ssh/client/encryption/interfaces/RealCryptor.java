/*
 * Contract for turning a string into an encoded string and back.
 */
package com.server.auditor.ssh.client.encryption.interfaces;

public interface RealCryptor {
    String encrypt(String data);
    String decrypt(String encodedData);
}
