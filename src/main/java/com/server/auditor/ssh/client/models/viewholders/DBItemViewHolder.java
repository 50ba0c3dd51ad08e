/*
 * Adds a database id to the basic row holder, starting at -1.
 */
package com.server.auditor.ssh.client.models.viewholders;

public class DBItemViewHolder extends ViewHolder{
    public long id = -1;
}
