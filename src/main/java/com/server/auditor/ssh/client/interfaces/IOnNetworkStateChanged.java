/*
 * Paired callbacks for a network connection being made and being lost.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnNetworkStateChanged {
	public void onNetworkConnected();
	public void onNetworkDisconnected();
}
