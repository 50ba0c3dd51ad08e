/*
 * Keeps strings in SharedPreferences encrypted with the local key from BaseEncryption, under the
 * caller's uri with "encryption" appended. Writes, reads and removals use that same derived name,
 * and writes and removals commit synchronously and return the commit result.
 */
package com.server.auditor.ssh.client.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class EncryptionSharedPreferences extends BaseEncryption {

    private static final String ADDITION_FOR_URI = "encryption";

    private SharedPreferences mSharedPreferences;

    private Context mContext;

    public EncryptionSharedPreferences(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }

    /**
     * The context is left null here, and no method in this class reads it after construction.
     */
    public EncryptionSharedPreferences(SharedPreferences sharedPreferences) {
        mContext = null;
        mSharedPreferences = sharedPreferences;
    }

    public boolean setEncryptionString(String uri, String stringForEncryption) {
        String encryptionString = encryptStringForLocal(stringForEncryption);
        return mSharedPreferences.edit().putString(uri + ADDITION_FOR_URI, encryptionString).commit();
    }

    public String getDecryptionString(String uri, String defaultResult) {
        // When nothing is stored, getString returns defaultResult. A non-empty default is then
        // passed through decryption like stored ciphertext, while an empty or null one is returned
        // unchanged.
        String encryptionText = mSharedPreferences.getString(uri + ADDITION_FOR_URI, defaultResult);
        if (!TextUtils.isEmpty(encryptionText)) {
            return decryptStringForLocal(encryptionText);
        } else {
            return encryptionText;
        }
    }

    public boolean removeEncryptionPrefs(String uri) {
        return mSharedPreferences.edit().remove(uri + ADDITION_FOR_URI).commit();
    }
}
