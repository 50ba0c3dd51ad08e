/*
 * SSH channel contract for a terminal: sending bytes, resizing, stream and state listeners, and
 * per-session display settings such as charset, color scheme, font size and emulation type.
 */
package com.valmenex.terminal;

import com.valmenex.terminal.ssh.SshClient;
import com.jcraft.jsch.Session;

import java.io.File;

public interface ISessionChannel extends SshClient {
	void sendBytes(byte[] bytes);

	Session getSession();

	boolean isOpened();

	void resize(int rows, int columns, int width, int height);

	void setOnStandardStreamsListener(OnStandardStreamsEvent onStandardStreamsEventListener);

	void setKnownHostsFile(File knownHostsFile);

	public void setOnSessionStateChangedListener(SshSessionStateChanged onSessionStateChangedListener);

	public void removeOnSessionStateChangedListener();

	void setCharset(String charset);

	String getCharset();

	/**
	 * In the implementation shown, true registers the answer listener and connects; false
	 * disconnects and then unregisters it.
	 */
	void setConnected(boolean connected) throws Exception;

	void removeOnStandardStreamsListener();

	void setColorScheme(String colorSchemeName);

	String getColorScheme();

	int getWidth();

	int getHeight();

    int getFontSize();

    void setFontSize(int size);

	String getEmulationType();

	void setEmulationType(String emulationType);
}
