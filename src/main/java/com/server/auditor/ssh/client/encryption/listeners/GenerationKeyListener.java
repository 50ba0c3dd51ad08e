/*
 * Handles a finished key generation for the key type given at construction, in three steps. First,
 * a per-type listener from a shared static table places the key in the ServerAuditorStorage
 * singleton. Next, the key is persisted through the given EncryptionKeyStorage under that type.
 * Finally, the optional callback is told the key is stored.
 */
package com.server.auditor.ssh.client.encryption.listeners;

import com.server.auditor.ssh.client.encryption.EncryptionKeyStorage;
import com.server.auditor.ssh.client.encryption.interfaces.IOnGenerationKeyListener;
import com.server.auditor.ssh.client.encryption.interfaces.IOnKeyStored;

import java.util.EnumMap;
import java.util.Map;

import javax.crypto.SecretKey;

public class GenerationKeyListener implements IOnGenerationKeyListener {

    /**
     * Filled once when the class loads, so every instance shares the same three stateless
     * listeners, one per registered key type.
     */
    private static final Map<EncryptionKeyStorage.KeyTypes, IOnGenerationKeyListener> sListeners;

    static {
        sListeners = new EnumMap<EncryptionKeyStorage.KeyTypes, IOnGenerationKeyListener>(EncryptionKeyStorage.KeyTypes.class);
        sListeners.put(EncryptionKeyStorage.KeyTypes.LOCAL, new LocalKeyListener());
        sListeners.put(EncryptionKeyStorage.KeyTypes.ENCRIPTION, new SyncEncryptionKeyListener());
        sListeners.put(EncryptionKeyStorage.KeyTypes.HMAC, new SyncHMacKeyListener());
    }

    private IOnKeyStored mGenerationCallback;
    /**
     * Selects both the table entry and the storage slot; the constructor replaces this default
     * with its non-null argument.
     */
    public EncryptionKeyStorage.KeyTypes mType = EncryptionKeyStorage.KeyTypes.ENCRIPTION;
    private EncryptionKeyStorage mKeyStorage;

    public GenerationKeyListener(EncryptionKeyStorage.KeyTypes type, EncryptionKeyStorage keyStorage, IOnKeyStored generationCallback) {
        if (type == null || keyStorage == null) {
            throw new IllegalArgumentException("key type and key storage must be not null");
        }
        this.mType = type;
        this.mGenerationCallback = generationCallback;
        this.mKeyStorage = keyStorage;
    }

    @Override
    public void onFinishGenerating(SecretKey encryptionKey) {
        // The in-memory key is set before it is persisted, and the callback fires only after both
        // steps.
        sListeners.get(mType).onFinishGenerating(encryptionKey);
        mKeyStorage.storeSecretKey(mType, encryptionKey);
        if (mGenerationCallback != null) {
            mGenerationCallback.onKeyStored();
        }
    }
}
