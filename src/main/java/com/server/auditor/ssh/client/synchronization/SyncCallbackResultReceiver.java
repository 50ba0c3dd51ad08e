package com.server.auditor.ssh.client.synchronization;

import android.os.Bundle;

/**
 * Interface for the result of the service activity
 */
public interface SyncCallbackResultReceiver {
    /**
     * resultCode holds values such as those in SyncConstants.ResultCode, and bundle carries the
     * keys from SyncConstants.Bundle.
     */
    void onServiceCallback(int resultCode, Bundle bundle);
}
