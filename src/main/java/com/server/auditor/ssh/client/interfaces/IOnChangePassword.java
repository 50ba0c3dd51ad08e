/*
 * Reports a password change outcome as a single boolean.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnChangePassword {
	public void onChanged(boolean result);
}
