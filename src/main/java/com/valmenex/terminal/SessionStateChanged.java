/*
 * Connection lifecycle listener: connected, disconnected, or failed with an exception.
 */
package com.valmenex.terminal;

public interface SessionStateChanged {

	public void onConnect();

	public void onDisconnect();

	public abstract void onConnectionFailed(Exception e);
}
