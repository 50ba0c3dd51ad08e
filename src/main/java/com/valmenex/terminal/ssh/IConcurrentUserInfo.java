/*
 * Holds the password, passphrase and accept flag that a connecting SSH client reads back after
 * each prompt. The prompt methods receive that client, whose continueConnecting or stopConnecting
 * supplies the answer.
 */
package com.valmenex.terminal.ssh;

public interface IConcurrentUserInfo 
{
	String getPassphrase();
	
	String getPassword();
	
	boolean isAccepted();
	
	void promptPassphrase(String message, SshClient sshClient);
	
	void promptPassword(String passMessage, SshClient sshClient);
	
	void promptYesNo(String message, SshClient sshClient);
	
	void setAccepted(boolean mAccepted);
	
	void setPassphrase(String mPasswordPhrase);
	
	void setPassword(String mPassword);
	
	void showMessage(String message);
}
