/*
 * Rebuilds two caller-owned lists from a broadcast: one of active SSH connections grouped by URI,
 * and one of active port-forwarding rules. It then tells the listener that they changed. The lists
 * passed to the constructor are cleared and refilled in place, so their owner sees the new
 * contents through the same references. Connections are grouped by the id of their URI record: for
 * example, connections 7 and 9 on URI 3 and connection 12 on URI 5 give uriMap {3:{7,9}, 5:{12}}
 * and two SshCurrentUri entries. The notification is sent only after both lists are filled.
 */
package com.server.auditor.ssh.client.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.SparseArray;

import com.server.auditor.ssh.client.database.adapters.ConnectionsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModelAbstract;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.models.PFRuleViewItem;
import com.server.auditor.ssh.client.models.SshCurrentUri;
import com.server.auditor.ssh.client.models.SshCurrentUriParameters;
import com.server.auditor.ssh.client.utils.SshCurrentUrisSparseArray;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class ConnectionReceiver extends BroadcastReceiver {
    /**
     * Shared with the owner of this receiver and replaced wholesale on every broadcast; the same
     * applies to the rule list below.
     */
    private final List<SshCurrentUri> mCurrentUris;
    private final List<PFRuleViewItem> mCurentPFRules;
    private final HostsDBAdapter mHostsDbAdapter;
    private final PFRulesDBAdapter mPFRulesDBAdapter;
    private final ConnectionsDBAdapter mConnectionsDbAdapter;
    private final UrisDBAdapter mUrisAdapter;
    private final NotifyCurrentConnectionsChanged mNotifyChanger;

    public ConnectionReceiver(List<SshCurrentUri> currentUris,
                              List<PFRuleViewItem> currentPFRules,
                              HostsDBAdapter hostsDbAdapter,
                              UrisDBAdapter urisAdapter,
                              PFRulesDBAdapter pfRulesDBAdapter,
                              ConnectionsDBAdapter connectionDBAdapter,
                              NotifyCurrentConnectionsChanged notifyChanger) {
        mConnectionsDbAdapter = connectionDBAdapter;
        this.mCurrentUris = currentUris;
        this.mCurentPFRules = currentPFRules;
        this.mHostsDbAdapter = hostsDbAdapter;
        this.mNotifyChanger = notifyChanger;
        this.mUrisAdapter = urisAdapter;
        this.mPFRulesDBAdapter = pfRulesDBAdapter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Keys are connection local ids, looked up in the connections table below, and values are
        // the parameters of each live connection.
        SshCurrentUrisSparseArray connections = intent.getParcelableExtra("connections");
        SparseArray<SparseArray<SshCurrentUriParameters>> uriMap = new SparseArray<SparseArray<SshCurrentUriParameters>>();
        SparseArray<URI> urisId = new SparseArray<URI>();
        // Both lists are cleared first, so anything missing from this broadcast disappears rather
        // than lingering from the previous one.
        mCurrentUris.clear();
        mCurentPFRules.clear();
        for (int i = 0; i < connections.size(); i++) {
            HistoryConnectionDBModel connectionDBModel =
                    mConnectionsDbAdapter.getStorageItemByLocalId(connections.keyAt(i));
            if (connectionDBModel == null) {
                // A connection with no stored record is skipped; the rest are still grouped.
                continue;
            }
            SshUri sshUri = mUrisAdapter.getStorageItemByLocalId(connectionDBModel.getUriId());
            // The URI id is narrowed to int because SparseArray keys are ints; it groups
            // connections and also looks up the host later.
            int id = (int) sshUri.getId();
            URI uri = urisId.get(id);
            if (uri == null) {
                uri = sshUri.getURI();
                // Each distinct URI is resolved once and remembered; later connections on the same
                // URI reuse it.
                urisId.append(id, uri);
            }
            SparseArray<SshCurrentUriParameters> connectionsIds = uriMap.get(id);
            if (connectionsIds == null) {
                connectionsIds = new SparseArray<SshCurrentUriParameters>();
            }
            // SparseArray.append is fast when the key is larger than all existing keys and
            // otherwise acts like put, so any key order is handled.
            connectionsIds.append(connections.keyAt(i), connections.valueAt(i));
            // The put is needed to store a freshly created group; for an existing group it simply
            // stores the same object again.
            uriMap.put(id, connectionsIds);
        }

        for (int i = 0; i < urisId.size(); i++) {
            // Each grouped URI gets the alias, color scheme, font size and charset of the host
            // bound to it, read through the HostDBModelAbstract helpers.
            HostDBModel hostDb = mHostsDbAdapter.getItemByUriId(urisId.keyAt(i));
            mCurrentUris.add(
                    new SshCurrentUri(urisId.valueAt(i),
                            uriMap.get(urisId.keyAt(i)),
                            HostDBModelAbstract.getAliasSafely(hostDb),
                            HostDBModelAbstract.getColorSchemeSafely(hostDb),
                            HostDBModelAbstract.getFontSizeSafely(hostDb),
                            HostDBModelAbstract.getCharsetSafely(hostDb)
                    ));
        }

        ArrayList<Integer> connectionPFId = intent.getIntegerArrayListExtra("pf_rule_ids");
        // Each rule id is resolved in a chain of rule, then its host, then that host's URI, and
        // these supply the view item's address and display settings.
        for (int id : connectionPFId) {
            RuleDBModel model = mPFRulesDBAdapter.getStorageItemByLocalId(id);
            HostDBModel hostDB = mHostsDbAdapter.getStorageItemByLocalId(model.getHostId());
            SshUri sshUri = mUrisAdapter.getStorageItemByLocalId(hostDB.getUriId());
            mCurentPFRules.add(new PFRuleViewItem(sshUri.getURI(),
                    HostDBModelAbstract.getAliasSafely(hostDB),
                    HostDBModelAbstract.getColorSchemeSafely(hostDB),
                    HostDBModelAbstract.getFontSizeSafely(hostDB),
                    HostDBModelAbstract.getCharsetSafely(hostDB), model, true));
        }

        // This is called once per broadcast, after both lists are complete, so the listener never
        // sees a half-built state.
        mNotifyChanger.notifyCurrentConnectionsChanged();
    }

    public interface NotifyCurrentConnectionsChanged {
        void notifyCurrentConnectionsChanged();
    }

}
