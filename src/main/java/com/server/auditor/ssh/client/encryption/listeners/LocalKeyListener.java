/*
 * Puts a generated local key into the ServerAuditorStorage singleton, first sending an analytics
 * event with the actual byte length whenever a non-null key is not 32 bytes.
 */
package com.server.auditor.ssh.client.encryption.listeners;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.encryption.interfaces.IOnGenerationKeyListener;

import javax.crypto.SecretKey;

public class LocalKeyListener implements IOnGenerationKeyListener {

    @Override
    public void onFinishGenerating(SecretKey encryptionKey) {
        // a local key is expected to be 32 bytes long
        if (encryptionKey != null && encryptionKey.getEncoded().length != 32) {
            EasyTracker easyTracker = EasyTracker.getTracker();
            easyTracker.sendEvent("BUG_SEARCH", "On Finish Local Key Generating", String.format("Secret Key Length = %d", encryptionKey.getEncoded().length), 0L);
        }
        // The key is stored even when its length is off or it is null; the event only reports the
        // length.
        ServerAuditorStorage.getInstance().setEncryptionKeyLocal(encryptionKey);
    }
}
