/*
 * Feeds a spinner with connections, each drawn as a single-line row that reuses the host item
 * layout. getView labels the row with the connection's label or, when that is empty, a user@host
 * string. It hides the icon, the more button and the footer, and stores the converted connection
 * on the row's holder.
 */
package com.server.auditor.ssh.client.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.api.models.connection.ConnectionWithoutSshKey;
import com.server.auditor.ssh.client.models.viewholders.HostViewHolder;

import java.net.URI;
import java.util.ArrayList;

public class ConnectionsSpinnerAdapter extends BaseAdapter {

    /**
     * The caller's list is held as is, so count and items follow any later changes to it.
     */
    private ArrayList<ConnectionWithoutSshKey> mList;
    private LayoutInflater mInflater;

    public ConnectionsSpinnerAdapter(final Context aContext, ArrayList<ConnectionWithoutSshKey> aArrayList) {
        mList = aArrayList;
        mInflater = (LayoutInflater) aContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;

        if (null == view) {
            view = mInflater.inflate(R.layout.sa_host_item, null);
        }

        final ConnectionWithoutSshKey currentConnection = mList.get(position);
        final String alias = currentConnection.getLabel();
        final URI uri = currentConnection.getUri();
        // A reused view already carries its holder, so the child lookups run only for a new view.
        HostViewHolder hostViewHolder = (HostViewHolder) view.getTag();

        if (hostViewHolder == null) {
            hostViewHolder = new HostViewHolder();
            hostViewHolder.header = (TextView) view.findViewById(R.id.header_text);
            hostViewHolder.footer = (TextView) view.findViewById(R.id.footer_text);
            hostViewHolder.moreButton = (ImageView) view.findViewById(R.id.button_more);
            hostViewHolder.icon = (ImageView) view.findViewById(R.id.icon_image);
        }

        if (TextUtils.isEmpty(alias)) {
            // The check reads the connection's port, while the text uses the URI's port. For
            // example, port 2222 gives "user@host:2222" and port 22 gives "user@host".
            if (currentConnection.getPort() != 22) {
                hostViewHolder.header.setText(String.format("%s@%s:%d", uri.getUserInfo(), uri.getHost(),
                        uri.getPort()));
            } else {
                hostViewHolder.header.setText(String.format("%s@%s", uri.getUserInfo(), uri.getHost()));
            }

        } else {
            hostViewHolder.header.setText(alias);
        }

        hostViewHolder.header.setPadding(10, 15, 20, 20);

        hostViewHolder.icon.setVisibility(View.INVISIBLE);
        // An invisible view still takes its space, so its width is set to 0 to pull the header to
        // the left edge.
        ViewGroup.LayoutParams param = hostViewHolder.icon.getLayoutParams();
        param.width = 0;
        hostViewHolder.icon.setLayoutParams(param);

        hostViewHolder.moreButton.setVisibility(View.INVISIBLE);
        hostViewHolder.footer.setVisibility(View.INVISIBLE);
        // The holder keeps the converted connection so that code reading the selected view's tag
        // can reach it.
        hostViewHolder.connection = currentConnection.toSshConnection();
        view.setTag(hostViewHolder);

        return view;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        Object object;

        // An out-of-range position is logged and yields the Integer 0 instead of throwing, so
        // callers should check the type before casting.
        try {
            object = mList.get(position);
        } catch (Exception e) {
            e.printStackTrace();
            object = 0;
        }

        return object;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable if the list order changes.
        return position;
    }
}
