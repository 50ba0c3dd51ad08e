/*
 * Declares connect, save and save-then-connect actions, plus hooks that make port-forwarding rules
 * for a connection and choose an SSH key given a navigation state.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.navigation.updater.StateFragmentNavigation;

public interface IConnectionExtraInformationHelper {
	public void connect();
	public void save();
	public void saveAndConnect();
	public void makePortForwardingRules(SshConnection connection);
	public void chooseSshKey(StateFragmentNavigation navigationState);
}
