/*
 * Receives a chosen color scheme, either as text or as an index.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IColorSchemeSetter {
	void setColorSchemeText(String colorScheme);
	void setColorSchemeIndex(int index);
}
