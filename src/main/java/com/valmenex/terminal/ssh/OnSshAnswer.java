/*
 * Callbacks for shell output text, errors and connection-state changes.
 */
package com.valmenex.terminal.ssh;

public interface OnSshAnswer 
{
	void OnSshError(Exception e);
	void OnAnswerData(String data);
	void OnConnectionStateChanged(boolean isConnected);
}
