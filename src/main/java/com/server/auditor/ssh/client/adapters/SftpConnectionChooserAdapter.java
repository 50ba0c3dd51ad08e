/*
 * Builds a flat list of ScreenListItemModel entries: an optional temporary item, the shared Local
 * entry, then one entry per non-deleted host read from the database. A host counts as active when
 * its URI equals one in SAFactory's current-URI vector; it then takes that connection's first id,
 * an active icon and a count footer. getDropDownView renders alias and icon into a recycled
 * sa_host_item row. getView does the same and then appends the current path. notifyDataSetChanged
 * rebuilds everything from the database before notifying, so each refresh rereads hosts and
 * current connections.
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
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.ConnectionsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.hostinfo.HostIconFactory;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshCurrentUri;
import com.server.auditor.ssh.client.models.viewholders.HostViewHolder;
import com.server.auditor.ssh.client.screenwidget.ScreenListItemModel;
import com.server.auditor.ssh.client.sftp.SftpFactory;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * Lists the local file system and the saved hosts as SFTP connection choices.
 */
public class SftpConnectionChooserAdapter extends BaseAdapter {
    private static final String LOG_TAG = "RemoteViewsFactory";
    /**
     * When a URI's port equals this value, it is left out of the generated alias.
     */
    private static final int DEFAULT_PORT = 22;
    /**
     * Static and so shared by every adapter instance; each constructor call sets its URI to
     * SftpFactory.LOCAL_URI again.
     */
    private static ScreenListItemModel sLocalItem =
            new ScreenListItemModel("Local", 0,
                    R.drawable.local_sftp, ScreenListItemModel.TypeItem.Hosts);
    private Context mContext;
    private LayoutInflater mInflater;
    private List<ScreenListItemModel> mWidgetListItemModelList = new ArrayList<ScreenListItemModel>();
    /**
     * Inserted at index 0 on each rebuild, ahead of the Local entry.
     */
    private ScreenListItemModel mTempWidgetListItemModel;
    /**
     * Starts empty, so getView shows "alias:" until setPath supplies a path.
     */
    private String mPath = "";

    /**
     * Fills the list directly rather than through notifyDataSetChanged, so the first list holds
     * Local followed by the hosts, with no temporary item.
     */
    public SftpConnectionChooserAdapter(Context context) {
        super();
        mContext = context;
        mInflater = LayoutInflater.from(mContext);
        sLocalItem.setURI(SftpFactory.LOCAL_URI);
        mWidgetListItemModelList.add(sLocalItem);
        addHostModels();
    }

    @Override
    public void notifyDataSetChanged() {
        // Clears and refills in a fixed order: Local is added first, then the temporary item is
        // pushed in front of it, and the hosts follow.
        mWidgetListItemModelList.clear();
        mWidgetListItemModelList.add(sLocalItem);
        if (mTempWidgetListItemModel != null) {
            mWidgetListItemModelList.add(0, mTempWidgetListItemModel);
        }
        addHostModels();
        // Called only after the rebuild, so observers read the new count and items.
        super.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mWidgetListItemModelList.size();
    }

    @Override
    public long getItemId(int position) {
        // The Local entry was built with id 0; an active host carries the first id of its matching
        // connection.
        return mWidgetListItemModelList.get(position).getId();
    }

    public URI getItemUri(int position) {
        return mWidgetListItemModelList.get(position).getUri();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    private void addActiveConnectionsModels(Vector<SshCurrentUri> currentConnectionsVector) {

        if (currentConnectionsVector != null) {
            ConnectionsDBAdapter dbAdapter = SAFactory.getInstance().getConnectionsDbAdapter();
            int activeConnectionIds[];
            boolean flagHeader = true;
            for (SshCurrentUri uri : currentConnectionsVector) {
                activeConnectionIds = uri.getIds();
                for (int id : activeConnectionIds) {
                    ScreenListItemModel model = new ScreenListItemModel();
                    URI uriFromUri = uri.getUri();
                    String activeConnectionAlias = uri.getAlias();
                    if (TextUtils.isEmpty(activeConnectionAlias)) {
                        activeConnectionAlias = String.format("%s@%s",
                                uriFromUri.getUserInfo(), uriFromUri.getHost());
                        if (uriFromUri.getPort() != DEFAULT_PORT)
                            activeConnectionAlias += String.format(":%d",
                                    uriFromUri.getPort());
                    }
                    model.setAlias(activeConnectionAlias);
                    model.setIconResId(R.drawable.green);
                    model.setTypeItem(ScreenListItemModel.TypeItem.Active);
                    HistoryConnectionDBModel connection = dbAdapter.getStorageItemByLocalId(id);
                    model.setFooter(connection.getDatetime());
                    model.setURI(uriFromUri);
                    model.setId(id);
                    if (flagHeader) {
                        model.setHeader(true);
                    }
                    flagHeader = false;
                }
            }

        }
    }

    /**
     * Walks the non-deleted hosts and resolves each one's URI row by uriId; the lookup result is
     * dereferenced without a null check.
     */
    private void addHostModels() {
        Vector<SshCurrentUri> currentConnectionsVector = SAFactory.getInstance().getCurrentUris();
        HostsDBAdapter dbAdapter = SAFactory.getInstance().getHostDbAdapter();
        UrisDBAdapter uriDbAdapter = SAFactory.getInstance().getUrisDbAdapater();
        List<HostDBModel> recentHostModelList = dbAdapter.getStorageItemListWhichNotDeleted();
        SshUri sshUri;
        boolean flagHeader = true;
        for (HostDBModel recentHostModel : recentHostModelList) {
            ScreenListItemModel widgetItem = new ScreenListItemModel();
            sshUri = uriDbAdapter.getStorageItemByLocalId(recentHostModel.getUriId());
            URI uri = sshUri.getURI();
            widgetItem.setURI(uri);
            if (!TextUtils.isEmpty(recentHostModel.getAlias())) {
                widgetItem.setAlias(recentHostModel.getAlias());
            } else {
                String alias = String.format("%s@%s", uri.getUserInfo(), uri.getHost());
                if (uri.getPort() != DEFAULT_PORT)
                    alias += String.format(":%d", uri.getPort());
                widgetItem.setAlias(alias);
            }
            widgetItem.setTypeItem(ScreenListItemModel.TypeItem.Hosts);
            // flagHeader is cleared after the first host, so only that host is marked as a header.
            if (flagHeader)
                widgetItem.setHeader(true);
            boolean isActive = false;
            if (null != currentConnectionsVector) {
                for (SshCurrentUri currentSshUri : currentConnectionsVector) {
                    // Compares with URI.equals, and the first match wins. The footer counts that
                    // connection's ids, so two ids give "Active: 2".
                    if (currentSshUri.getUri().equals(sshUri.getURI())) {
                        widgetItem.setIconResId(HostIconFactory.getIcon(recentHostModel.getOsName()).getActiveId());
                        widgetItem.setFooter(String.format("Active: %d", currentSshUri.getIds().length));
                        isActive = true;
                        widgetItem.setId(currentSshUri.getIds()[0]);
                        break;
                    }
                }
            }
            if (!isActive) {
                widgetItem.setIconResId(HostIconFactory.getIcon(recentHostModel.getOsName()).getInactiveId());
                widgetItem.setFooter("No Active");
            }
            flagHeader = false;
            mWidgetListItemModelList.add(widgetItem);
        }
    }


    @Override
    public Object getItem(int position) {
        return mWidgetListItemModelList.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rendering is shared with getDropDownView, which resets the header to the alias; so the
        // suffix below is added once per bind and never piles up.
        View view = getDropDownView(position, convertView, parent);
        HostViewHolder holder = (HostViewHolder) view.getTag();
        // With alias "root@host" and path "/var/log", the header reads "root@host:/var/log".
        holder.header.setText(holder.header.getText() + ":" + mPath);
        // Truncating at the start keeps the end of a long path visible.
        holder.header.setEllipsize(TextUtils.TruncateAt.START);
        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        if (v == null || v.getTag() == null) {
            v = createView(mInflater, parent);
        }

        ScreenListItemModel item = mWidgetListItemModelList.get(position);

        HostViewHolder holder = (HostViewHolder) v.getTag();
        holder.header.setText(item.getAlias());
        holder.icon.setImageResource(item.getIconResourceId());
        // Hidden with INVISIBLE rather than GONE, so the row keeps the button's space.
        holder.moreButton.setVisibility(View.INVISIBLE);
        // Carries only the URI and alias; the remaining constructor arguments are null or 0.
        holder.connection = new SshConnection(item.getUri(), item.getAlias(), null, 0, null);
        v.setTag(holder);

        return v;
    }

    private View createView(LayoutInflater inflater, ViewGroup parent) {
        View v = inflater.inflate(R.layout.sa_host_item, parent, false);
        HostViewHolder viewHolder = new HostViewHolder();
        viewHolder.header = (TextView) v.findViewById(R.id.header_text);
        viewHolder.footer = (TextView) v.findViewById(R.id.footer_text);
        viewHolder.icon = (ImageView) v.findViewById(R.id.icon_image);
        viewHolder.moreButton = (ImageView) v.findViewById(R.id.button_more);
        v.setTag(viewHolder);
        return v;
    }

    public void setPath(String path) {
        // A null path is ignored and the previous path is kept.
        if (path != null)
            mPath = path;
    }

    /**
     * Triggers a full rebuild from the database; passing null drops the temporary entry on that
     * rebuild.
     */
    public void setTempItem(ScreenListItemModel item) {
        mTempWidgetListItemModel = item;
        notifyDataSetChanged();
    }
}
