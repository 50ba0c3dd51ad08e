/*
 * Callback that signals a request for a full sync.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnFullSynRequest {
	public void onFullSyncRequest();
}
