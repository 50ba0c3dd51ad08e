/*
 * Passes a new font size and font name together in one call.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnFontSettingsChanged {
	public void onFontSettingsChanged(int fontSize, String fontName);
}
