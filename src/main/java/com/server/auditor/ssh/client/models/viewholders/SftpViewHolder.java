/*
 * Adds three extra footer text views to the basic row holder for SFTP rows.
 */
package com.server.auditor.ssh.client.models.viewholders;

import android.widget.TextView;

public class SftpViewHolder extends ViewHolder{
    public TextView footer1;
    public TextView footer2;
    public TextView footer3;
}
