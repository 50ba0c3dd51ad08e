/*
 * Reports a chosen color scheme by its numeric id and a theme color string.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IonColorSchemeChosen {
	public void onColorSchemeChosen(int id, String themeColor);
}
