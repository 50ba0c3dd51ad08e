/*
 * Lets a caller toggle a button's visibility or set its state to a boolean.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnButtonStateChanger {
	public void changeButtonVisibility();
	public void setButtonState(boolean status);
}
