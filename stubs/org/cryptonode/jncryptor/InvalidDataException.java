/*
 * Stands in for InvalidDataException of JNCryptor (org.cryptonode.jncryptor), which the served jar
 * keeps package-private: thrown when bytes do not parse as an AES256v2Ciphertext.
 */
package org.cryptonode.jncryptor;

public class InvalidDataException extends Exception {

    public InvalidDataException(String message) {
        super(message);
    }
}
