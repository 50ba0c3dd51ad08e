/*
 * Turns requests to open, reuse or close SSH connections, and to start or stop port-forwarding
 * rules, into Android intents. New terminal sessions go to SshTerminalActivity; closing,
 * refreshing and port-forwarding go to SshService as actions. Before a new session it looks up the
 * saved host row and stored authentication for the URI, using defaults when no host row exists. It
 * also records a history row and checks the network unless the host is a loopback name. Reuse
 * paths search the live-session list mCurrentUris by URI and reattach to an existing session id
 * instead of opening another.
 */
package com.server.auditor.ssh.client.ssh;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.database.adapters.ConnectionsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModelAbstract;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.interfaces.SAPFRule;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.PFRuleViewItem;
import com.server.auditor.ssh.client.models.SnippetItem;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.models.SshCurrentUri;
import com.server.auditor.ssh.client.models.viewholders.ConnectionViewHolder;
import com.server.auditor.ssh.client.ssh.terminal.SshTerminalActivity;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.SshUtils;
import com.server.auditor.ssh.client.utils.dialogs.AlertDialogBuilderUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.apache.commons.lang3.Validate;

public class CurrentSshConnectionsManager {
    /**
     * Extra key that marks an intent as coming from connectAndStartRules. connect(Intent) reads it
     * to send a retried attempt back to the service instead of opening a terminal.
     */
    private static final String PREVIOUS_ACTION = "com.valmenex.gloria.PREVIOUS_CONNECT_ACTION";

    // Hosts that are connected to without checking the network state
    private static final String sExceptForNetworkCheck1 = "localhost";
    private static final String sExceptForNetworkCheck2 = "127.0.0.1";

    private final Context mContext;
    private final UrisDBAdapter mUrisDBAdapter;
    private final ConnectionsDBAdapter mHistoryAdapter;
    /**
     * Live sessions, one entry per URI, each holding the ids of its open sessions. The reference
     * comes from the caller and is kept, so changes the caller makes are seen by every lookup
     * here.
     */
    private final Vector<SshCurrentUri> mCurrentUris;
    private final AuthenticationStorage mAuthenticationStorage;
    private final HostsDBAdapter mConnectionAdapter;
    private final List<PFRuleViewItem> mCurrentPFRules;

    public CurrentSshConnectionsManager(Context context, UrisDBAdapter urisDBAdapter
            , ConnectionsDBAdapter historyAdapter
            , Vector<SshCurrentUri> currentUris
            , List<PFRuleViewItem> currentPFRules
            , AuthenticationStorage authenticationStorage
            , HostsDBAdapter connectionAdapter) {
        mContext = context;
        mUrisDBAdapter = urisDBAdapter;
        mHistoryAdapter = historyAdapter;
        mCurrentUris = currentUris;
        mAuthenticationStorage = authenticationStorage;
        mConnectionAdapter = connectionAdapter;
        mCurrentPFRules = currentPFRules;
    }

    /**
     * Returns true when online. When offline it shows a dialog and returns false at once, so the
     * user's answer never changes the result and the caller simply does not connect.
     */
    private boolean checkNetworkState() {
        boolean allDataIsActive = true;
        if (!CommonUtils.isOnline(mContext)) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mContext);
            AlertDialogBuilderUtils alertDialogBuilderUtils = new AlertDialogBuilderUtils(alertDialogBuilder);
            DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int id) {
                    // Both buttons share this listener, so only the positive button opens the
                    // wireless settings screen; "no" just closes the dialog.
                    if (id == DialogInterface.BUTTON_POSITIVE)
                        mContext.startActivity(new Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS));
                }
            };
            alertDialogBuilderUtils.buildAskNetworkDialog()
                    .setPositiveButton(android.R.string.yes, positiveListener)
                    .setNegativeButton(android.R.string.no, positiveListener)
                    .create().show();
            allDataIsActive = false;
        }
        return allDataIsActive;
    }

    public void startActivityForConnect(SshConnectionWithAuthentication connection
            , long uriId, SnippetItem startCommand) {

        // Exact string comparison against the two loopback names; because of the short-circuit,
        // checkNetworkState and its dialog are skipped entirely for them.
        if ((connection.getHost().equals(sExceptForNetworkCheck1) ||
                connection.getHost().equals(sExceptForNetworkCheck2)) ||
                checkNetworkState()) {

            try {
                Intent intent = new Intent(mContext, SshTerminalActivity.class);
                // A history row is written before the terminal starts, and its id travels in the
                // intent. FailConnectReceiver reads that id to handle each failed attempt once. A
                // result of -1 means the row could not be created.
                long historyId = mHistoryAdapter.add(new HistoryConnectionDBModel(uriId));
                if (historyId == -1L) {
                    // Thrown only to leave the block: the empty catch below swallows it, so no
                    // activity is started and the caller gets no signal.
                    throw new IllegalArgumentException("Can not create history");
                }
                intent.putExtra("parameter_connection", connection)
                        .putExtra("parameter_history", historyId)
                        .putExtra("start_command", startCommand);

                mContext.startActivity(intent);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    /**
     * Reattaches to an already open session rather than opening a new one: the "connect" action
     * plus id_of_session tell SshTerminalActivity which session to show. The empty Bundle adds no
     * extras.
     */
    public void connectToCurrent(long idOfSessions, SshConnection connection, SnippetItem snippetItem) {
        Intent intent = new Intent(mContext, SshTerminalActivity.class);
        Bundle extras = new Bundle();
        intent.putExtra("parameter_connection", connection)
                .setAction("connect")
                .putExtra("id_of_session", idOfSessions)
                .putExtra("start_command", snippetItem)
                .putExtras(extras);
        mContext.startActivity(intent);
    }

    /**
     * Looks for a live session with this URI whose id list contains connectionId and reattaches to
     * it. For example, ids {3, 7} and connectionId 7 connect to session 7 and return true. It
     * returns false when no URI matches or the id is absent, and callers then open a new
     * connection.
     */
    public boolean tryToConnectToCurrent(long connectionId, URI uri) {
        boolean connectTag = false;
        for (SshCurrentUri temp : mCurrentUris) {
            if (temp.getUri().equals(uri)) {
                // Works on a new SshCurrentUri built from the list entry, and changeURIsParameters
                // is applied to that object before it is handed to the activity.
                SshCurrentUri connectionUri = new SshCurrentUri(temp);
                int[] ids = connectionUri.getIds();
                for (int id : ids) {
                    if (id == (int) connectionId) {
                        connectionUri.changeURIsParameters(id);
                        connectToCurrent(id, connectionUri, null);
                        return true;
                    }
                }
            }
        }
        return connectTag;
    }

    /**
     * Base intent for the close actions; the URI is packed into the extras through
     * SshUtils.insertUri, so the service can tell which server's sessions are meant.
     */
    private Intent getCloseConnectionIntent(URI uri) {
        return new Intent(mContext, SshService.class)
                .putExtras(SshUtils.insertUri(uri, new Bundle()));
    }

    public void closeConnection(URI uri) {
        Intent intent = getCloseConnectionIntent(uri).setAction("com.valmenex.gloria.CLOSE_ALL_CONNECTION_OF_URI");
        mContext.startService(intent);
    }

    /**
     * Closes one session of the URI, identified by idOfCloseConnection, whereas the one-argument
     * overload closes every session of that URI.
     */
    public void closeConnection(URI uri, long id) {
        Intent intent = getCloseConnectionIntent(uri)
                .putExtra("idOfCloseConnection", id)
                .setAction("com.valmenex.gloria.CLOSE_CONNECTION");
        mContext.startService(intent);
    }

    public void closeAllConnections() {
        Intent intent = new Intent(mContext, SshService.class).setAction("com.valmenex.gloria.CLOSE_ALL_CONNECTION");
        mContext.startService(intent);
    }

    /**
     * Builds the connection object for a saved URI from its host row (alias, color scheme, font
     * size, charset) and the stored authentication for the URI. With no host row it uses an empty
     * alias, the default color scheme, font size -1 and UTF-8.
     */
    private SshConnectionWithAuthentication getConnectionWithAuthentication(long uriId, URI uri) {
        final SshConnectionWithAuthentication connection;
        HostDBModel hostDbModel = mConnectionAdapter.getItemByUriId(uriId);
        Authentication auth = mAuthenticationStorage.getAuthenticationForUri(uri);

        String alias;
        String colorScheme;
        int fontSize;
        String charset;
        if (hostDbModel != null) {
            alias = hostDbModel.getAlias();
            colorScheme = hostDbModel.getColorScheme();
            fontSize = hostDbModel.getFontSize();
            charset = hostDbModel.getCharset();
        } else {
            alias = "";
            colorScheme = TerminalColorSchemes.getDefaultColorSchemeName();
            fontSize = -1;
            charset = "UTF-8";
        }
        connection = new SshConnectionWithAuthentication(uri, alias, colorScheme, fontSize, charset, auth);
        return connection;
    }

    /**
     * Keeps all display settings of the given connection and only attaches the stored
     * authentication for its URI.
     */
    private SshConnectionWithAuthentication getConnectionWithAuthentication(SshConnection connection) {
        final SshConnectionWithAuthentication savedConnection;

        Authentication auth = mAuthenticationStorage.getAuthenticationForUri(connection.getUri());
        savedConnection = new SshConnectionWithAuthentication(connection, auth);

        return savedConnection;
    }

    public void connectViaSsh(URI uri, SnippetItem startCommand) {
        // A missing URI, host or user part only sends an analytics event; no connection is
        // attempted.
        if (uri == null || uri.getHost() == null || uri.getUserInfo() == null) {
            EasyTracker.getTracker().sendEvent("BUG_SEARCH", "Connect via SSH", "null", 0L);
        } else {
            // The URI must already exist in the URI table; its row id serves both to find the host
            // row and to tag the history entry.
            SshUri sshUri = mUrisDBAdapter.getItemByUri(uri);
            startActivityForConnect(getConnectionWithAuthentication(sshUri.getId(), sshUri.getURI()), sshUri.getId(), startCommand);
        }

    }

    /**
     * Only the URI of the given connection is used; its settings are read again from the database
     * by the URI overload.
     */
    public void connectViaSsh(SshConnection connection) {
        URI uri = connection.getUri();
        connectViaSsh(uri, null);
    }

    /**
     * Unlike connectViaSsh(SshConnection), this keeps the connection's own settings and always
     * opens a further terminal session with a new history row, even if one is already live.
     */
    public void clone(SshConnection connection) {
        URI uri = connection.getUri();
        SshUri sshUri = mUrisDBAdapter.getItemByUri(uri);
        startActivityForConnect(getConnectionWithAuthentication(connection), sshUri.getId(), null);
    }

    /**
     * Keeps the caller's authentication but refreshes alias, color scheme, font size and charset
     * from the host row. The *Safely helpers receive the possibly null hostDbModel. Nothing
     * happens when the URI is not in the URI table.
     */
    public void connectViaSsh(SshConnectionWithAuthentication connection) {
        SshConnectionWithAuthentication connectionWithAuthentication;
        URI uri = connection.getUri();
        SshUri sshUri = mUrisDBAdapter.getItemByUri(uri);
        if (sshUri != null) {
            HostDBModel hostDbModel = mConnectionAdapter.getItemByUriId(sshUri.getId());
            connectionWithAuthentication = new SshConnectionWithAuthentication(uri
                    , HostDBModelAbstract.getAliasSafely(hostDbModel)
                    , HostDBModelAbstract.getColorSchemeSafely(hostDbModel)
                    , HostDBModelAbstract.getFontSizeSafely(hostDbModel)
                    , HostDBModelAbstract.getCharsetSafely(hostDbModel)
                    , connection.getAuthentication());
            startActivityForConnect(connectionWithAuthentication, sshUri.getId(), null);
        }
    }

    /**
     * Retry entry point used by FailConnectReceiver after it has put an updated connection into
     * the failed intent.
     */
    public void connect(Intent intent) {
        // Intents carrying the PREVIOUS_ACTION marker came from connectAndStartRules; they are
        // resent to SshService unchanged apart from action and class, so the rule list in the
        // extras is reused.
        if ("com.valmenex.gloria.CONNECT_AND_START_PF_RULES".equals(intent.getStringExtra(PREVIOUS_ACTION))) {
            intent.setAction("com.valmenex.gloria.CONNECT_AND_START_PF_RULES");
            intent.setClass(mContext, SshService.class);
            mContext.startService(intent);
        } else {
            SshConnectionWithAuthentication connection = intent.getParcelableExtra("parameter_connection");
            // The variable's static type picks the SshConnectionWithAuthentication overload, so
            // the authentication just entered by the user is kept.
            connectViaSsh(connection);
        }
    }

    /**
     * Prefers the live session whose id equals the holder's id; only when none exists does it open
     * a new connection built from the holder.
     */
    public void connectToSelectTag(ConnectionViewHolder viewHolder) {
        if (!tryToConnectToCurrent(viewHolder.id, viewHolder.connection.getUri())) {
            connectViaSsh(new SshConnection(viewHolder));
        }

    }

    /**
     * Reattaches to the newest session of the holder's URI, applying the holder's color scheme and
     * font size; with no live session it opens a new one.
     */
    public void connectToLast(ConnectionViewHolder viewHolder) {
        Validate.notNull(viewHolder);
        URI uri = viewHolder.connection.getUri();
        SshCurrentUri connectionUri = null;
        for (SshCurrentUri temp : mCurrentUris) {
            if (temp.getUri().equals(uri)) {
                connectionUri = new SshCurrentUri(temp);
                connectionUri.setColorScheme(viewHolder.connection.getColorScheme());
                connectionUri.setFontSize(viewHolder.connection.getFontSize());
                break;
            }
        }
        if (connectionUri == null) {
            connectViaSsh(new SshConnection(viewHolder));
        } else {
            int[] ids = connectionUri.getIds();
            // Sorting makes the last element the largest id. For example, ids {5, 2, 9} become {2,
            // 5, 9}, and session 9 is chosen.
            Arrays.sort(ids);
            connectToCurrent(ids[ids.length - 1], connectionUri, null);
        }

    }

    /**
     * Same choice of the highest session id as the holder variant, but the live session keeps its
     * own settings and the snippet is passed on as the start command, both when reusing and when
     * opening anew.
     */
    public void connectToLast(URI uri, SnippetItem snippetItem) {
        SshCurrentUri connectionUri = null;
        for (SshCurrentUri temp : mCurrentUris) {
            if (temp.getUri().equals(uri)) {
                connectionUri = new SshCurrentUri(temp);
                break;
            }
        }
        if (connectionUri == null) {
            connectViaSsh(uri, snippetItem);
        } else {
            int[] ids = connectionUri.getIds();
            Arrays.sort(ids);
            connectToCurrent(ids[ids.length - 1], connectionUri, snippetItem);
        }
    }

    /**
     * Asks SshService for a full update of its state; nothing is returned here.
     */
    public void updateCurrentConnections() {
        Intent updateIntent = new Intent(mContext, SshService.class);
        updateIntent.setAction("com.valmenex.gloria.FULL_UPDATE");
        mContext.startService(updateIntent);

    }

    /**
     * Stops one running port-forwarding rule; the service receives both the URI and the rule id.
     */
    public void stopPFRule(URI uri, long pfId) {
        Validate.notNull(uri);
        Intent intent = new Intent(mContext, SshService.class)
                .putExtras(SshUtils.insertUri(uri, new Bundle()))
                .putExtra("pf_rule_id", pfId)
                .setAction("com.valmenex.gloria.STOP_PF_RULE");
        mContext.startService(intent);
    }

    public void connectAndStartRule(long hostId, SAPFRule rule) {
        ArrayList<SAPFRule> rules = new ArrayList<SAPFRule>();
        rules.add(rule);
        connectAndStartRules(hostId, rules);
    }

    /**
     * Resolves the host's local id to its host row and then to its URI row before delegating.
     */
    public void connectAndStartRules(long hostId, ArrayList<SAPFRule> rules) {
        HostDBModel model = mConnectionAdapter.getStorageItemByLocalId(hostId);
        SshUri uri = mUrisDBAdapter.getStorageItemByLocalId(model.getUriId());
        connectAndStartRules(uri.getId(), uri.getURI(), rules);
    }

    /**
     * Unlike startActivityForConnect, this always checks the network, with no loopback exception.
     */
    public void connectAndStartRules(long uriId, URI uri, ArrayList<SAPFRule> rules) {
        Validate.notNull(uri);
        Validate.notNull(rules);

        if (checkNetworkState()) {
            SshConnectionWithAuthentication connection = getConnectionWithAuthentication(uriId, uri);
            Intent intent = new Intent(mContext, SshService.class);
            // The PREVIOUS_ACTION marker rides along so that, if this intent comes back through
            // connect(Intent), it is routed to the service again with the same rules.
            intent.putExtra("parameter_connection", connection)
                    .setAction("com.valmenex.gloria.CONNECT_AND_START_PF_RULES")
                    .putParcelableArrayListExtra("pf_rules", rules)
                    .putExtra(PREVIOUS_ACTION, "com.valmenex.gloria.CONNECT_AND_START_PF_RULES");

            mContext.startService(intent);
        }
    }

    /**
     * Finds the rule by id among the currently running rules and stops the first match using its
     * URI; an unknown id does nothing.
     */
    public void stopPFRule(long id) {
        for (PFRuleViewItem i : mCurrentPFRules) {
            if (id == i.getId()) {
                URI uri = i.getUri();
                stopPFRule(uri, id);
                break;
            }
        }
    }
}
