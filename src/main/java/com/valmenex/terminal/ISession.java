/*
 * Connection wrapper exposing its SSH client and JSch session, plus connect and disconnect.
 */
package com.valmenex.terminal;

import com.valmenex.terminal.ssh.SshClient;
import com.jcraft.jsch.Session;

public interface ISession {
	public SshClient getClient();

	public Session getSession();

	public void connect();

	public void disconnect();
}
