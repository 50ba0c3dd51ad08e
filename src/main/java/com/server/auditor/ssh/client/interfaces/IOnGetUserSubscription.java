/*
 * Callback for a user subscription request, carrying no data.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnGetUserSubscription {
	public void onGetUserSubscription();
}
