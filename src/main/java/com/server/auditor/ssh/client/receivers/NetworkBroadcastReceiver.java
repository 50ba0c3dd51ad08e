/*
 * Turns connectivity broadcasts into connect and disconnect callbacks on an optional listener.
 * Connect callbacks are throttled to at most one per five seconds, while disconnects always pass
 * straight through.
 */
package com.server.auditor.ssh.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.server.auditor.ssh.client.interfaces.IOnNetworkStateChanged;

public class NetworkBroadcastReceiver extends BroadcastReceiver {

    private static final long sPeriod = 5000;
    private long mLastBroadcastReceive = 0;

    private IOnNetworkStateChanged mNetworkStateChanged;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);

        if(!noConnectivity) {
            long currentTime = System.currentTimeMillis();
            // The first connect always fires because the timestamp starts at 0; for example, a
            // connect at 1000 ms followed by one at 4000 ms is dropped (3000 < 5000), while abs
            // also treats a clock moved backwards by five seconds or more as elapsed time.
            if(mLastBroadcastReceive == 0 || (Math.abs(currentTime - mLastBroadcastReceive) >= sPeriod)) {
                // The timestamp moves only when the window has passed, so dropped broadcasts do
                // not extend the window, and it moves even when no listener is set.
                mLastBroadcastReceive = currentTime;
                if(mNetworkStateChanged != null) {
                    mNetworkStateChanged.onNetworkConnected();
                }
            }
        } else {
            if(mNetworkStateChanged != null) {
                mNetworkStateChanged.onNetworkDisconnected();
            }
        }
    }

    public void setNetworkStateListener(IOnNetworkStateChanged networkStateChanged) {
        mNetworkStateChanged = networkStateChanged;
    }
}
