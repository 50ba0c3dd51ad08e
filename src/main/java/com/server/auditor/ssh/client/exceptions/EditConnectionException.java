/*
 * Checked exception with an optional detail message and no added fields or behavior.
 */
package com.server.auditor.ssh.client.exceptions;

public class EditConnectionException extends Exception {
    public EditConnectionException() {
    }

    public EditConnectionException(String detailMessage) {
        super(detailMessage);
    }
}
