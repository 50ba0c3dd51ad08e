/*
 * Callback for the end of a full sync, carrying no result.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnFinishFullSync {
	public void finishFullSync();
}
