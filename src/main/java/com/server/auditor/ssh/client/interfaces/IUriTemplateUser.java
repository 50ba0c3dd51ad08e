/*
 * Given a URI, either change to it and connect, or add it to hosts.
 */
package com.server.auditor.ssh.client.interfaces;

import java.net.URI;

public interface IUriTemplateUser {
	public void changeUriAndConnect(URI uri);
	public void addToHosts(URI uri);
}
