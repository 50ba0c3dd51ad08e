/*
 * Adds an output listener and raw byte input to an SSH client.
 */
package com.valmenex.terminal.ssh;

public interface SshShellClient extends SshClient 
{
	void setOnSshAnswerListener(OnSshAnswer onSshAnswer);
	
	void sendBytes(byte[] data);
}
