/*
 * Checks that an email address is non-empty and matches Android's built-in email pattern.
 */
package com.server.auditor.ssh.client.utils;

import android.text.TextUtils;
import android.util.Patterns;

public class Validators {

    public static boolean validateEmail(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }
}
