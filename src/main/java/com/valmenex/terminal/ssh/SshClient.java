/*
 * Connection lifecycle, plus calls that answer a pending authentication or host-key prompt.
 */
package com.valmenex.terminal.ssh;

public interface SshClient 
{
	void connect() throws Exception;
	
	void disconnect();
	
	boolean isConnected();
	
	void continueConnecting();
	
	void stopConnecting();
	
	IConcurrentUserInfo getUserInfo();
}
