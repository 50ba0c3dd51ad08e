/*
 * Unchecked exception, as an IllegalArgumentException, that requires a detail message.
 */
package com.server.auditor.ssh.client.exceptions;

public class InvalidKeySizeException extends IllegalArgumentException {
    public InvalidKeySizeException(String s) {
        super(s);
    }
}
