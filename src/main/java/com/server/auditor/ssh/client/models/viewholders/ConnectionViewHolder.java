/*
 * Row holder for a connection list item, adding the connection and two state flags.
 */
package com.server.auditor.ssh.client.models.viewholders;

import com.server.auditor.ssh.client.models.SshConnection;

public class ConnectionViewHolder extends DBItemViewHolder {
    /**
     * Connection shown in this row; left null until code outside these classes assigns it.
     */
    public SshConnection connection;
    public boolean active = false;
    public boolean isInHosts = false;
}
