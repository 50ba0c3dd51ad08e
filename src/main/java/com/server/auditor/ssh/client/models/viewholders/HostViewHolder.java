/*
 * Host row holder that adds an icon id and its own isInHosts flag set to true.
 */
package com.server.auditor.ssh.client.models.viewholders;

import com.server.auditor.ssh.client.hostinfo.HostIconId;

public class HostViewHolder extends ConnectionViewHolder {
    public HostIconId iconId;
    public boolean isInHosts = true;
}
