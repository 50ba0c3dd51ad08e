/*
 * Plain set of references to a list row's widgets: icon, header, footer, date, time and a more
 * button.
 */
package com.server.auditor.ssh.client.models.viewholders;

import android.widget.ImageView;
import android.widget.TextView;

public class ViewHolder {

    public ImageView icon;
    public TextView header;
    public TextView footer;
    public TextView date;
    public TextView time;
    public ImageView moreButton;

}
