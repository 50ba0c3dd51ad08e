/*
 * Gets and sets a SshNavigationDrawerActivity.ViewMode; one getter overload takes a flag that asks
 * for the mode used by the toolbar.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;

public interface IModeAdapter {
	public SshNavigationDrawerActivity.ViewMode getMode();
	public SshNavigationDrawerActivity.ViewMode getMode(boolean forToolBar);
	public void setMode(SshNavigationDrawerActivity.ViewMode mode);
}
