/*
 * Saves and reads the string forms of derived keys in SharedPreferences, with one fixed preference
 * name per key type. A store converts the key with EncryptionUtil.secretKeyToString and commits
 * synchronously. A load returns an empty string when nothing is stored.
 */
package com.server.auditor.ssh.client.encryption;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.server.auditor.ssh.client.utils.EncryptionUtil;

import java.util.EnumMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class EncryptionKeyStorage {

    private SharedPreferences mPreferences;

    public EncryptionKeyStorage(SharedPreferences preferences) {
        mPreferences = preferences;
    }

    /**
     * Maps each enum constant to its preference name. All three constants are present, so get
     * never returns null for a valid type.
     */
    private static final Map<KeyTypes, String> sKeys = new EnumMap<KeyTypes, String>(KeyTypes.class);

    static {
        sKeys.put(KeyTypes.LOCAL, "local_secret_key");
        sKeys.put(KeyTypes.ENCRIPTION, "remote_secret_key");
        sKeys.put(KeyTypes.HMAC, "remote_hmac_secret_key");
    }

    public enum KeyTypes {
        LOCAL, ENCRIPTION, HMAC
    }

    public void storeSecretKey(KeyTypes key, SecretKey secretKey) {
        storeSecretKeyString(sKeys.get(key), EncryptionUtil.secretKeyToString(secretKey));
    }

    private void storeSecretKeyString(String key, String secretKey) {
        mPreferences.edit().putString(key, secretKey).commit();
    }

    public String loadSecretKey(KeyTypes key) {
        return mPreferences.getString(sKeys.get(key), "");
    }

    /**
     * Checks only the two sync keys and ignores LOCAL. It is true only when both are stored and
     * non-empty.
     */
    public boolean isAllSyncKeysNotEmpty() {
        return !(TextUtils.isEmpty(loadSecretKey(KeyTypes.ENCRIPTION)) || TextUtils.isEmpty(loadSecretKey(KeyTypes.HMAC)));
    }

}
