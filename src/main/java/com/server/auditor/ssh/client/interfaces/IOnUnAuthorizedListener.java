/*
 * Single callback for an unauthorized state, carrying no details.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnUnAuthorizedListener {
	public void onUnAuthorized();
}
