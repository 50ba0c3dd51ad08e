/*
 * Holds only a nested callback interface that reports key changes or an error message.
 */
package com.server.auditor.ssh.client.fragments.sshkeys;

public abstract class OnKeysItemStateListener {

    public interface NotifyKeysChanger {
        public void notifyKeysChanged();
        public void onError(String msg);
    }

}
