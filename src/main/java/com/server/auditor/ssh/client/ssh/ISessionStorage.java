/*
 * Declares three save operations, each keyed by a URI, for terminal, port-forwarding and SFTP
 * sessions; the terminal one also takes a filter query and a long.
 */
package com.server.auditor.ssh.client.ssh;

import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.portforwarding.PortForwardingSession;
import com.valmenex.terminal.sftp.SftpSession;

import java.net.URI;

public interface ISessionStorage {
    void saveSshTerminalSession(URI uri, TerminalSession s, String filterQuery, long dNumber);

    void saveSshPFSession(URI uri, PortForwardingSession session);

    void saveSftpSession(URI uri, SftpSession session);
}
