/*
 * Single callback telling a listener that a view was hidden.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnHideReuestPasswordViewListener {
	public void onHide();
}
