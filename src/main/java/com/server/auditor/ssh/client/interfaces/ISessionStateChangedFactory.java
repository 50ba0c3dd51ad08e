package com.server.auditor.ssh.client.interfaces;

import android.os.Bundle;

import com.valmenex.terminal.SshSessionStateChanged;
import com.server.auditor.ssh.client.models.SshConnection;

/**
 * Factory interface for creating an own SshSessionStateChanged for a connection.
 */
public interface ISessionStateChangedFactory {

    /**
     * Builds a state listener for the given connection. The saved bundle may carry state from a
     * previous instance.
     */
    SshSessionStateChanged create(SshConnection connection, Bundle savedInstanceState);
}
