/*
 * Stands in for CryptorException of JNCryptor (org.cryptonode.jncryptor): the served jar cannot be
 * used with the app's encryption code (see AES256v2Ciphertext), so the package's three classes the
 * app uses are written here. Thrown when encrypting or decrypting fails.
 */
package org.cryptonode.jncryptor;

public class CryptorException extends Exception {

    public CryptorException(String message) {
        super(message);
    }

    public CryptorException(String message, Throwable cause) {
        super(message, cause);
    }
}
