/*
 * Reports a profile fetch outcome as a boolean, with a separate error callback.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnGetUserProfile {
	public void onGetUserProfile(boolean result);
	public void onGetUserProfileError();
}
