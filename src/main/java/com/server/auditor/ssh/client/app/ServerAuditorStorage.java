/*
 * Holds the app's process-wide login state, API key, sync and HMAC keys, salts and the local
 * encryption key in one lazily created singleton. State is filled from SharedPreferences through
 * initFromPreferences, or from a Bundle through initFromSavedIntent, and saveDataToIntent writes
 * the same entries back. The local key is resolved on demand: first from the cached field, then
 * from EncryptionKeyStorage, and otherwise by generating a new one from the device ANDROID_ID.
 * Salts are held either as null or as exactly 8 bytes, and every setter returns this so calls can
 * be chained.
 */
package com.server.auditor.ssh.client.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.api.models.ApiKey;
import com.server.auditor.ssh.client.encryption.EncryptionKeyGenerator;
import com.server.auditor.ssh.client.encryption.EncryptionKeyStorage;
import com.server.auditor.ssh.client.encryption.interfaces.IOnKeyStored;
import com.server.auditor.ssh.client.encryption.listeners.GenerationKeyListener;
import com.server.auditor.ssh.client.utils.EncryptionUtil;

import javax.crypto.SecretKey;

public class ServerAuditorStorage {
    /**
     * Bundle keys shared by saveDataToIntent and initFromSavedIntent; renaming one breaks
     * restoring state saved under the old name.
     */
    public static final String KEY_HMAC_SALT = "ServerAuditorStorage.HMacSalt";
    public static final String KEY_SALT = "ServerAuditorStorage.Salt";
    public static final String KEY_APIKEY = "ServerAuditorStorage.ApiKey";
    public static final String KEY_IS_LOGIN = "ServerAuditorStorage.IsLogin";
    public static final String KEY_ENCRYPT_KEY_LOCAL = "ServerAuditorStorage.EncryptionKeyLocal";
    public static final String KEY_ENCRYPT_KEY_SYNC = "ServerAuditorStorage.EncryptionKeySync";
    public static final String KEY_HMAC_KEY_SYNC = "ServerAuditorStorage.HmacKeySync";
    public static final boolean IS_GOOGLE_PLAY_STORE = true;
    public static final boolean DEBUG = false;
    /**
     * Created on first getInstance call; the fields below are not synchronized, so only instance
     * creation is guarded.
     */
    private static ServerAuditorStorage sSingleton;

    /**
     * Kept only in memory: saveDataToIntent stores isLogined but not this flag, so it resets to
     * false in a new process.
     */
    private boolean isProMode = false;
    private boolean isLogined = false;

    private ApiKey mApiKey;
    private SecretKey mEncryptionKeySync;
    private SecretKey mEncryptionKeyLocal;
    private SecretKey mHMacKeySync;
    /**
     * Both salts are either null or exactly 8 bytes, enforced by every salt setter.
     */
    private byte[] mEncryptionSalt;
    private byte[] mHmacSalt;

    /**
     * Static arrays returned as-is by getLocalSalt and getLocalIV, so every caller shares the same
     * 8-byte and 16-byte arrays and a change by one caller is seen by all.
     */
    private static byte[] sEncryptionSaltForLocal = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};
    private static byte[] sIvForLocal = new byte[]{0x00, 0x00, 0x00, 0x00, 0x00,
            0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

    private ServerAuditorStorage() {
    }

    /**
     * Synchronized on the class so two threads racing on the first call cannot create two
     * instances.
     */
    public static synchronized ServerAuditorStorage getInstance() {
        if (sSingleton == null) {
            sSingleton = new ServerAuditorStorage();
        }
        return sSingleton;
    }

    /**
     * Missing SA_KEY or SA_USERNAME become empty strings, which makes isEmptyApiKey return true.
     * The API key is set before the salts, so a salt of the wrong length throws after the key is
     * already replaced; the HMAC salt is set first, so if it fails the encryption salt is left
     * unchanged.
     */
    public void initFromPreferences(SharedPreferences pref) {
        ApiKey apiKey = new ApiKey(
                pref.getString("SA_KEY", ""),
                pref.getString("SA_USERNAME", ""));
        setApiKey(apiKey);
        setHMacSalt(pref.getString("SA_HMAC_SALT", null));
        setSalt(pref.getString("SA_SALT", null));
    }

    public boolean isLogined() {
        return isLogined;
    }

    public ServerAuditorStorage setLogined(boolean isLogined) {
        this.isLogined = isLogined;
        return this;
    }

    public boolean isProModeActive() {
        return isProMode;
    }

    /**
     * Sets the pro-mode flag despite the parameter name.
     */
    public ServerAuditorStorage setProModeActive(boolean islogined) {
        this.isProMode = islogined;
        return this;
    }

    public ApiKey getApiKey() {
        return mApiKey;
    }

    public ServerAuditorStorage setApiKey(ApiKey apiKey) {
        this.mApiKey = apiKey;
        return this;
    }

    public SecretKey getEncryptionKeySync() {
        return mEncryptionKeySync;
    }

    public SecretKey getHMacKeySync() {
        return mHMacKeySync;
    }

    public ServerAuditorStorage setEncryptionKeySync(SecretKey encryptionKey) {
        this.mEncryptionKeySync = encryptionKey;
        return this;
    }

    public ServerAuditorStorage setHMacKeySync(SecretKey encryptionKey) {
        this.mHMacKeySync = encryptionKey;
        return this;
    }

    /**
     * Resolves the local key in three steps: the cached field, then the string stored under
     * KeyTypes.LOCAL parsed by loadKey, then a freshly generated key. A loaded key whose encoded
     * form is not 32 bytes is still used, but an analytics event records its length, e.g. 16 for a
     * 128-bit key.
     */
    public SecretKey getEncryptionKeyLocal() {
        if (mEncryptionKeyLocal == null) {
            // Without an application context the stored key cannot be read, so the method falls
            // through to generation.
            if (GloriaApplication.getServerAuditorAppContext() != null) {
                EncryptionKeyStorage keyStorage = new EncryptionKeyStorage(
                        PreferenceManager.getDefaultSharedPreferences(
                                GloriaApplication.getServerAuditorAppContext()));
                String localKey = keyStorage.loadSecretKey(EncryptionKeyStorage.KeyTypes.LOCAL);
                EncryptionKeyGenerator enGenerator = new EncryptionKeyGenerator();
                mEncryptionKeyLocal = enGenerator.loadKey(localKey);
                if (mEncryptionKeyLocal != null && mEncryptionKeyLocal.getEncoded().length != 32) {
                    EasyTracker.getTracker().sendEvent("BUG_SEARCH", "Loading from getEncryptionKeyLocal", String.format(
                            "Secret Key Length = %d", mEncryptionKeyLocal.getEncoded().length), 0L);
                }
                Log.d("GetLocalKey", "Loaded");
            }
        }
        if (mEncryptionKeyLocal != null) {
            return mEncryptionKeyLocal;
        } else {
            Log.d("GetLocalKey", "Generate");
            EncryptionKeyGenerator enGenerator = new EncryptionKeyGenerator();
            EncryptionKeyStorage keyStorage = new EncryptionKeyStorage(
                    PreferenceManager.getDefaultSharedPreferences(GloriaApplication.getServerAuditorAppContext()));
            // The listener stores the generated key under KeyTypes.LOCAL through keyStorage, and
            // onKeyStored then runs the same 32-byte length check on the mEncryptionKeyLocal
            // field.
            enGenerator.setOnKeyGenerationListener(new GenerationKeyListener(EncryptionKeyStorage.KeyTypes.LOCAL, keyStorage, new IOnKeyStored() {
                @Override
                public void onKeyStored() {
                    Log.d("GetLocalKey", "Generated");
                    if (mEncryptionKeyLocal != null && mEncryptionKeyLocal.getEncoded().length != 32) {
                        EasyTracker.getTracker().sendEvent("BUG_SEARCH", "Regenerating from getEncryptionKeyLocal", String.format(
                                "Secret Key Length = %d", mEncryptionKeyLocal.getEncoded().length), 0L);
                    }
                }
            }));
            String android_id = Settings.Secure.getString(GloriaApplication.getServerAuditorAppContext().getContentResolver(),
                    Settings.Secure.ANDROID_ID);
            // Settings.Secure can return null or an empty id, so a fixed string is used as the
            // generation input instead.
            if (TextUtils.isEmpty(android_id)) {
                android_id = "9f9bbb3bvma3n5b7mgu";
            }
            // The generated key is returned straight from the generator rather than read back from
            // mEncryptionKeyLocal.
            return enGenerator.forceGenerateSecretKeyForLocal(android_id);
        }
    }

    public ServerAuditorStorage setEncryptionKeyLocal(SecretKey secretKey) {
        mEncryptionKeyLocal = secretKey;
        return this;
    }

    /**
     * True for a missing ApiKey or one whose key or username is null or empty.
     */
    public boolean isEmptyApiKey() {
        return mApiKey == null || TextUtils.isEmpty(mApiKey.getKey()) || TextUtils.isEmpty(mApiKey.getUsername());
    }

    /**
     * A decoded length other than 8 clears the field before throwing, so a failed call also drops
     * the previous salt. For example, a 12-character unpadded string decodes to 9 bytes and is
     * rejected; malformed Base64 makes Base64.decode itself throw.
     */
    public ServerAuditorStorage setSalt(String base64Salt) {
        mEncryptionSalt = base64Salt == null ? null : Base64.decode(base64Salt, Base64.NO_WRAP);
        if (mEncryptionSalt != null && mEncryptionSalt.length != 8) {
            mEncryptionSalt = null;
            throw new IllegalArgumentException("Salt must have 8 element");
        }
        return this;
    }

    public ServerAuditorStorage setHMacSalt(String base64HMacSalt) {
        mHmacSalt = base64HMacSalt == null ? null : Base64.decode(base64HMacSalt, Base64.NO_WRAP);
        if (mHmacSalt != null && mHmacSalt.length != 8) {
            mHmacSalt = null;
            throw new IllegalArgumentException("HmacSalt must have 8 element");
        }
        return this;
    }

    /**
     * Unlike the String overload, the length check runs before assignment, so a rejected array
     * leaves the previous salt in place.
     */
    public ServerAuditorStorage setSalt(byte[] salt) {
        if (salt != null && salt.length != 8) {
            throw new IllegalArgumentException("Salt must have 8 element");
        }
        mEncryptionSalt = salt;
        return this;
    }

    public ServerAuditorStorage setHMacSalt(byte[] hmacSalt) {
        if (hmacSalt != null && hmacSalt.length != 8) {
            throw new IllegalArgumentException("HMac Salt must have 8 element");
        }
        mHmacSalt = hmacSalt;
        return this;
    }

    public byte[] getSalt() {
        return mEncryptionSalt;
    }

    public byte[] getHMacSalt() {
        return mHmacSalt;
    }

    public byte[] getLocalSalt() {
        return sEncryptionSaltForLocal;
    }

    public byte[] getLocalIV() {
        return sIvForLocal;
    }

    public String getBase64Salt() {
        return Base64.encodeToString(mEncryptionSalt, Base64.NO_WRAP);
    }

    public String getBase64HMacSalt() {
        return Base64.encodeToString(mHmacSalt, Base64.NO_WRAP);
    }

    /**
     * Writes seven entries; getEncryptionKeyLocal may load or even generate and store a local key
     * as a side effect of saving.
     */
    public void saveDataToIntent(Bundle outState) {
        outState.putByteArray(KEY_HMAC_SALT, getHMacSalt());
        outState.putByteArray(KEY_SALT, getSalt());
        outState.putParcelable(KEY_APIKEY, getApiKey());
        outState.putBoolean(KEY_IS_LOGIN, isLogined());
        outState.putString(KEY_ENCRYPT_KEY_LOCAL, EncryptionUtil.secretKeyToString(getEncryptionKeyLocal()));
        outState.putString(KEY_ENCRYPT_KEY_SYNC, EncryptionUtil.secretKeyToString(getEncryptionKeySync()));
        outState.putString(KEY_HMAC_KEY_SYNC, EncryptionUtil.secretKeyToString(getHMacKeySync()));
    }

    /**
     * Restores state only when all six required keys are present; otherwise the singleton is left
     * untouched. KEY_HMAC_KEY_SYNC is not required, so when it is absent getString yields null and
     * that null is passed to loadKey.
     */
    public ServerAuditorStorage initFromSavedIntent(final Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_HMAC_SALT)
                && savedInstanceState.containsKey(KEY_SALT)
                && savedInstanceState.containsKey(KEY_APIKEY)
                && savedInstanceState.containsKey(KEY_IS_LOGIN)
                && savedInstanceState.containsKey(KEY_ENCRYPT_KEY_LOCAL)
                && savedInstanceState.containsKey(KEY_ENCRYPT_KEY_SYNC)) {
            // Salts are restored first, so a saved salt of the wrong length throws before the API
            // key, login flag or keys are changed.
            setHMacSalt(savedInstanceState.getByteArray(KEY_HMAC_SALT));
            setSalt(savedInstanceState.getByteArray(KEY_SALT));
            setApiKey((ApiKey) savedInstanceState.getParcelable(KEY_APIKEY));
            // The current login flag is the fallback value for getBoolean.
            setLogined(savedInstanceState.getBoolean(KEY_IS_LOGIN, isLogined()));
            EncryptionKeyGenerator keyGenerator = new EncryptionKeyGenerator();
            final SecretKey localSecretKey =
                    keyGenerator.loadKey(savedInstanceState.getString(KEY_ENCRYPT_KEY_LOCAL));
            // Set even when null, replacing any cached key; a null here makes the next
            // getEncryptionKeyLocal call reload or regenerate the key.
            setEncryptionKeyLocal(localSecretKey);
            if (localSecretKey != null && localSecretKey.getEncoded().length != 32) {
                EasyTracker.getTracker().sendEvent("BUG_SEARCH", "Loading from Bundle", String.format(
                        "Secret Key Length = %d", localSecretKey.getEncoded().length), 0L);
            }
            setEncryptionKeySync(keyGenerator.loadKey(savedInstanceState.getString(KEY_ENCRYPT_KEY_SYNC)));
            setHMacKeySync(keyGenerator.loadKey(savedInstanceState.getString(KEY_HMAC_KEY_SYNC)));
        }
        return this;
    }
}
