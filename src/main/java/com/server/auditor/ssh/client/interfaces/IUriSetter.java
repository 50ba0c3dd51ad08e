/*
 * Lets a caller hand over a java.net.URI, with no return value.
 */
package com.server.auditor.ssh.client.interfaces;

import java.net.URI;

public interface IUriSetter {
	public void setUri(URI uri);
}
