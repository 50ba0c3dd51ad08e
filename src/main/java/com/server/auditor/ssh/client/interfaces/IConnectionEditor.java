/*
 * Callback to edit the connection at a list position, given its URI.
 */
package com.server.auditor.ssh.client.interfaces;

import java.net.URI;

public interface IConnectionEditor {
	public void editConenction(int position, URI uri);
}
