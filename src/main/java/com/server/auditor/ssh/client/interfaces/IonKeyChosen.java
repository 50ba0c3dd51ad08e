/*
 * Reports the integer id of a chosen key.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IonKeyChosen {
	public void onKeyChosen(int id);
}
