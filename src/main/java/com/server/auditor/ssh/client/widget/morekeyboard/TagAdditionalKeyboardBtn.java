/*
 * Pairs an integer id with a string value in public fields.
 */
package com.server.auditor.ssh.client.widget.morekeyboard;

public class TagAdditionalKeyboardBtn {
    public int mId;
    public String mValue;

    public TagAdditionalKeyboardBtn(int id, String value) {
        mId = id;
        mValue = value;
    }
}
