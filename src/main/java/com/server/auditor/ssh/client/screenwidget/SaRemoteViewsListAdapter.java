/*
 * Supplies the rows of the home-screen widget list. On each onDataSetChanged it clears its list
 * and, if the widget preference is true, refills it from SAFactory and the databases. Active
 * connections come first, one row per connection id, followed by one row per non-deleted host.
 * getViewAt turns a row into RemoteViews and adds fill-in extras that SaListWidgetProvider's click
 * template merges in, so both classes depend on the same EXTRA_* keys. The first row of each group
 * shows a section header with the group name.
 */
package com.server.auditor.ssh.client.screenwidget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.ConnectionsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.hostinfo.HostIconFactory;
import com.server.auditor.ssh.client.models.SshCurrentUri;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

@TargetApi(11)
public class SaRemoteViewsListAdapter implements RemoteViewsService.RemoteViewsFactory {
    private static final String LOG_TAG = "RemoteViewsFactory";
    /**
     * This port is left out of built aliases, and any other port is appended; for example, user
     * root on host srv at port 2222 gives "root@srv:2222".
     */
    private static final int DEFAULT_PORT = 22;


    private Context mContext;
    /**
     * Written only by onDataSetChanged and its helpers, and read by getCount and getViewAt. All
     * active rows come before all host rows.
     */
    private List<ScreenListItemModel> mWidgetListItemModelList = new ArrayList<>();
    private SharedPreferences mSharedPreferences;

    public SaRemoteViewsListAdapter(Context context, Intent intent) {
        mContext = context;

        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
    }


    @Override
    public void onCreate() {

    }


    @Override
    public int getCount() {
        return mWidgetListItemModelList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public RemoteViews getLoadingView() {
        return null;
    }


    @Override
    public RemoteViews getViewAt(int position) {

        RemoteViews rView = new RemoteViews(mContext.getPackageName(),
                R.layout.home_screen_widget_list_item);

        // A position past the end of the list gets the item layout with nothing set on it.
        if (position < mWidgetListItemModelList.size()) {

            ScreenListItemModel itemModel = mWidgetListItemModelList.get(position);

            rView.setTextViewText(R.id.header_text, itemModel.getAlias());

            rView.setImageViewResource(R.id.icon_image, itemModel.getIconResourceId());

            rView.setTextViewText(R.id.footer_text, itemModel.getFooter());

            // The section title is the enum constant's name, so it reads "Active" or "Hosts".
            if (mWidgetListItemModelList.get(position).hasHeader()) {
                rView.setViewVisibility(R.id.tvHeaderListItem, View.VISIBLE);
                rView.setTextViewText(R.id.tvHeaderListItem, mWidgetListItemModelList.get(position).getTypeItem().toString());
            } else {
                rView.setViewVisibility(R.id.tvHeaderListItem, View.GONE);
            }

            Intent onClickIntent = new Intent();
            onClickIntent.putExtra(SaListWidgetProvider.EXTRA_URI, itemModel.getUri().toString());

            // Active rows show a cancel image on button_more, which has its own fill-in carrying
            // the close id. Tapping the button sends EXTRA_CONNECTION_ID_CLOSE to the provider,
            // while tapping the rest of the row sends EXTRA_ACTIVE_CONNECTION_ID.
            if (itemModel.getTypeItem() == ScreenListItemModel.TypeItem.Active) {
                rView.setViewVisibility(R.id.button_more,View.VISIBLE);

                rView.setImageViewResource(R.id.button_more,R.drawable.ic_action_cancel_white);

                onClickIntent.putExtra(SaListWidgetProvider.EXTRA_ACTIVE_CONNECTION_ID, itemModel.getId());

                Intent onClickCollose = new Intent();
                onClickCollose.putExtra(SaListWidgetProvider.EXTRA_URI, itemModel.getUri().toString());
                onClickCollose.putExtra(SaListWidgetProvider.EXTRA_CONNECTION_ID_CLOSE, itemModel.getId());

                rView.setOnClickFillInIntent(R.id.button_more,onClickCollose);
            } else {
                // INVISIBLE, not GONE, so the hidden button still takes up its space in host rows.
                rView.setViewVisibility(R.id.button_more,View.INVISIBLE);

                onClickIntent.putExtra(SaListWidgetProvider.EXTRA_HOST_ID, itemModel.getId());
            }

            rView.setOnClickFillInIntent(R.id.llHomeScreenListViewItem, onClickIntent);
        }

        return rView;
    }


    @Override
    public int getViewTypeCount() {
        // Every row uses the single home_screen_widget_list_item layout.
        return 1;
    }


    @Override
    public boolean hasStableIds() {
        return true;
    }


    @Override
    public void onDataSetChanged() {
        // This is triggered when you call AppWidgetManager notifyAppWidgetViewDataChanged
        // on the collection view corresponding to this factory. You can do heaving lifting in
        // here, synchronously. For example, if you need to process an image, fetch something
        // from the network, etc., it is ok to do it here, synchronously. The widget will remain
        // in its current state while work is being done here, so you don't need to worry about
        // locking up the widget.
        if (mSharedPreferences.getBoolean(SaListWidgetProvider.PREFS_IS_WIDGET_ENABLED, false)) {
            // Both branches clear the list first. When the preference is off, getCount therefore
            // returns 0 and the list shows its empty view.
            mWidgetListItemModelList.clear();
            Vector<SshCurrentUri> currentConnectionsVector = SAFactory.getInstance().getCurrentUris();

            Log.v(LOG_TAG, "Vector.size = " + currentConnectionsVector.size());

            // Both helpers get the same snapshot of current connections, so the host rows' active
            // state matches the active rows above them.
            addActiveConnectionsModels(currentConnectionsVector);
            addHostModels(currentConnectionsVector);
        } else {
            mWidgetListItemModelList.clear();
        }
    }

    /**
     * Adds one row per id in each SshCurrentUri, so a uri with ids [3, 5] gives two rows with the
     * same alias and uri. Only the first row added gets the header. Each footer is the datetime
     * stored for that connection id.
     */
    private void addActiveConnectionsModels(Vector<SshCurrentUri> currentConnectionsVector) {

        if (currentConnectionsVector != null) {
            ConnectionsDBAdapter connectionsDBAdapter = SAFactory.getInstance().getConnectionsDbAdapter();

            String alias;
            boolean flagHeader = true;

            for (SshCurrentUri currentConnection : currentConnectionsVector) {
                for (int id : currentConnection.getIds()) {
                    ScreenListItemModel model = new ScreenListItemModel();
                    URI uri = currentConnection.getUri();

                    alias = currentConnection.getAlias();

                    // With no alias, builds user@host from the uri and appends the port unless it
                    // equals DEFAULT_PORT.
                    if (TextUtils.isEmpty(alias)) {
                        alias = String.format("%s@%s", uri.getUserInfo(), uri.getHost());

                        if (uri.getPort() != DEFAULT_PORT) {
                            alias += String.format(":%d", uri.getPort());
                        }
                    }

                    model.setAlias(alias);
                    model.setIconResId(R.drawable.green);
                    model.setTypeItem(ScreenListItemModel.TypeItem.Active);
                    HistoryConnectionDBModel connectionDBModel = connectionsDBAdapter.getStorageItemByLocalId(id);
                    model.setFooter(connectionDBModel.getDatetime());
                    model.setURI(uri);
                    model.setId(id);

                    if (flagHeader) {
                        model.setHeader(true);
                    }

                    mWidgetListItemModelList.add(model);
                    flagHeader = false;
                }
            }
        }
    }


    /**
     * Adds one row per non-deleted host, in the order the hosts adapter returns them. Each row's
     * uri comes from the host's stored SshUri, and its id is the host's database id narrowed to
     * int.
     */
    private void addHostModels(Vector<SshCurrentUri> currentConnectionsVector) {

        HostsDBAdapter hostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
        UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();

        List<HostDBModel> hostsModelList = hostsDBAdapter.getStorageItemListWhichNotDeleted();

        boolean flagHeader = true;

        for (HostDBModel host : hostsModelList) {
            ScreenListItemModel modelWidgetItem = new ScreenListItemModel();

            SshUri sshUri = urisDBAdapter.getStorageItemByLocalId(host.getUriId());

            URI uri = sshUri.getURI();
            modelWidgetItem.setURI(uri);

            if (!TextUtils.isEmpty(host.getAlias())) {
                modelWidgetItem.setAlias(host.getAlias());
            } else {
                String alias = String.format("%s@%s", uri.getUserInfo(), uri.getHost());

                if (uri.getPort() != DEFAULT_PORT) {
                    alias += String.format(":%d", uri.getPort());
                }
                modelWidgetItem.setAlias(alias);
            }

            modelWidgetItem.setTypeItem(ScreenListItemModel.TypeItem.Hosts);
            modelWidgetItem.setId((int) host.getIdInDatabase());

            if (flagHeader) {
                modelWidgetItem.setHeader(true);
            }

            boolean isActive = false;

            // A host counts as active when a current connection's URI equals its stored URI. It
            // then gets the OS's active icon and a footer counting that connection's ids, for
            // example "Active: 2". Otherwise it gets the inactive icon and "No Active".
            if (currentConnectionsVector != null) {
                for (SshCurrentUri currentConnection : currentConnectionsVector) {
                    // The comparison uses full java.net.URI equality, so every part of the two
                    // URIs must match.
                    if (currentConnection.getUri().equals(sshUri.getURI())) {
                        modelWidgetItem.setIconResId(HostIconFactory.getIcon(host.getOsName()).getActiveId());
                        modelWidgetItem.setFooter(String.format("Active: %d", currentConnection.getIds().length));

                        isActive = true;
                        // Only the first matching connection is counted.
                        break;
                    }
                }
            }

            if (!isActive) {
                modelWidgetItem.setIconResId(HostIconFactory.getIcon(host.getOsName()).getInactiveId());
                modelWidgetItem.setFooter("No Active");
            }

            flagHeader = false;
            mWidgetListItemModelList.add(modelWidgetItem);
        }
    }


    @Override
    public void onDestroy() {

    }

}
