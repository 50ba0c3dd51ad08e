/*
 * Checked exception with an optional detail message and no added fields or behavior.
 */
package com.server.auditor.ssh.client.exceptions;

public class IllegalFieldsValue extends Exception {
    public IllegalFieldsValue() {
    }

    public IllegalFieldsValue(String detailMessage) {
        super(detailMessage);
    }
}
