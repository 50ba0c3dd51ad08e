/*
 * Keeps SSH work alive in an Android service: interactive terminal connections, SFTP sessions and
 * port-forwarding sessions, each held in its own map keyed by the server URI. Clients bind to get
 * the in-process binder, which hands out session builders constructed with this service and offers
 * lookups; the service implements ISessionStorage so that finished sessions are registered through
 * its save methods. Started intents carry the actions that close connections, start or stop
 * forwarding rules, show or hide the notification, and arm or cancel a background shutdown timer.
 * After most changes the foreground notification is rebuilt and a local ACTION_FULL_UPDATE
 * broadcast lists per-connection display settings and running forwarding rule ids. Once every map
 * is empty the service leaves the foreground and stops itself.
 */
package com.server.auditor.ssh.client.ssh;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;

import com.valmenex.terminal.ISessionChannel;
import com.valmenex.terminal.SessionStateChanged;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.portforwarding.IPFRule;
import com.valmenex.terminal.portforwarding.PortForwardingSession;
import com.valmenex.terminal.sftp.SftpSession;
import com.jcraft.jsch.JSchException;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModelAbstract;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.interfaces.SAPFRule;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.models.SshConstants;
import com.server.auditor.ssh.client.models.SshCurrentUri;
import com.server.auditor.ssh.client.models.SshCurrentUriParameters;
import com.server.auditor.ssh.client.models.SshServerAuditorConnections;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.sessionbuilder.SshPFSessionBuilder;
import com.server.auditor.ssh.client.ssh.sessionbuilder.SshSftpSessionBuilder;
import com.server.auditor.ssh.client.ssh.sessionbuilder.SshTerminalSessionBuilder;
import com.server.auditor.ssh.client.utils.SshCurrentUrisSparseArray;
import com.server.auditor.ssh.client.utils.SshUtils;

import java.net.ConnectException;
import java.net.SocketException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

public class SshService extends Service implements ISessionStorage {
    private static final String TAG_SERVICE_SFTP = "Sftp Service";


    /**
     * Event kinds passed to updateNotification; each value selects the ticker text for the rebuilt
     * notification.
     */
    public enum NotificationType {
        NOTIFICATION_START_CONNECTION,
        NOTIFICATION_CONNECT,
        NOTIFICATION_DISCONNECT,
        NOTIFICATION_CONNECTION_FAILED,
        NOTIFICATION_DESTROY_SERVICE,
        NOTIFICATION_CONNECTION_CLOSED,
        NOTIFICATION_START_PORT_FORWARDING,
        NOTIFICATION_STOP_PORT_FORWARDING,
        NOTIFICATION_START_SFTP_SESSION,
        NOTIFICATION_STOP_SFTP_SESSION

    }

    /**
     * String.hashCode is fixed by the Java specification, so the id is the same on every run;
     * reusing it makes each startForeground call replace the previous notification, and
     * updateNotification(URI) posts under this id plus one to keep a second, separate
     * notification.
     */
    private static final int NOTIFICATION_ID = "ServerAuditor".hashCode();
    private static final String TAG = "SshService";

    /**
     * Used both as a start action, which only triggers a fresh broadcast, and as the action of the
     * local broadcast that notifyConnectionsChanged sends.
     */
    public static final String ACTION_FULL_UPDATE = "com.valmenex.gloria.FULL_UPDATE";
    public static final String ACTION_CLOSE_ALL_CONNECTION = "com.valmenex.gloria.CLOSE_ALL_CONNECTION";
    public static final String ACTION_CLOSE_ALL_CONNECTION_OF_URI = "com.valmenex.gloria.CLOSE_ALL_CONNECTION_OF_URI";
    public static final String ACTION_CLOSE_CONNECTION = "com.valmenex.gloria.CLOSE_CONNECTION";
    public static final String ACTION_CLOSE_SFTPSESSION = "com.valmenex.gloria.CLOSE_SFTP_SESSION";
    public static final String ACTION_CLOSE_ALL_SFTPSESSION = "com.valmenex.gloria.CLOSE_ALL_SFTP_SESSIONS";
    public static final String ACTION_CLOSE_NOTIFICATION = "com.valmenex.gloria.CLOSE_NOTIFICATION";
    public static final String ACTION_OPEN_NOTIFICATION = "com.valmenex.gloria._NOTIFICATION";
    public static final String ACTION_APP_GOES_TO_BACKGROUND = "com.valmenex.gloria.GOES_TO_BACKGROUND";
    public static final String ACTION_APP_GOES_FROM_BACKGROUND = "com.valmenex.gloria.GOES_FROM_BACKGROUND";
    public static final String ACTION_CONNECTION_AND_START_PFRULE = "com.valmenex.gloria.CONNECT_AND_START_PF_RULES";
    public static final String ACTION_STOP_PFRULE = "com.valmenex.gloria.STOP_PF_RULE";
    public static final String ACTION_START_PFRULE = "com.valmenex.gloria.START_PF_RULE";

    public static final String PFRULES = "pf_rules";
    public static final String CONNECTION = "connection_for_open_session";
    /**
     * Extra holding the background timeout in seconds; when it is missing, onStartCommand passes
     * -1, which startCountDownTimer treats as no timeout.
     */
    public static final String PARAMETR_TIME = "count_down_time";
    public static final String PARAMETR_CONNECTIONS = "connections";
    /**
     * Extra naming a terminal connection id; it is read as a long and cast to int before being
     * used as a key into a URI's SparseArray.
     */
    public static final String ID_OF_CLOSE_CONNECTION = "idOfCloseConnection";

    /**
     * Extra key of the integer list of running port-forwarding rule ids placed on the
     * ACTION_FULL_UPDATE broadcast.
     */
    public static final String PARAMETER_PFRULE_IDS = "pf_rule_ids";
    public static final String PFRULE_ID = "pf_rule_id";

    /**
     * Static flag set in onCreate and cleared in onDestroy, letting other code see whether an
     * instance exists without binding to it.
     */
    public static boolean isInstanceCreate;

    private NotificationManager mNotificationManager;
    /**
     * Non-null only while a background shutdown countdown is armed or after it ran; onStartCommand
     * checks for null so a second timer is not started on top of a running one.
     */
    private CountDownTimer mCountDownTimer;
    /**
     * Default shared preferences; the "notification" key gates every notification, and
     * createPFSessionAndStartPFRules reads session tuning parameters from the same store.
     */
    private SharedPreferences mSP;

    @Override
    public void onCreate() {
        isInstanceCreate = true;
        mSP = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        mNotificationManager = (NotificationManager) this
                .getSystemService(NOTIFICATION_SERVICE);
    }

    /**
     * Dispatches on the intent action; a null intent is ignored, and START_NOT_STICKY means the
     * system will not recreate the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            Log.d("SshService - onStartComand", "Action = " + action);

            if (ACTION_FULL_UPDATE.equals(action)) {
                notifyConnectionsChanged();
            } else if (ACTION_CLOSE_CONNECTION.equals(action)) {
                URI uriClose = SshUtils.extractUri(intent.getExtras());
                // A missing id defaults to 0, so the close only takes effect if a connection was
                // stored under key 0.
                long idOfCloseConnection = intent.getLongExtra(ID_OF_CLOSE_CONNECTION, 0);
                // Callers can pass NEED_NOTIFY=false to close without rebuilding the notification;
                // it defaults to true.
                closeConnection(uriClose, idOfCloseConnection, intent.getBooleanExtra("NEED_NOTIFY", true));
            } else if (ACTION_CLOSE_SFTPSESSION.equals(action)) {
                URI uriClose = SshUtils.extractUri(intent.getExtras());
                closeSftpSession(uriClose, intent.getBooleanExtra("NEED_NOTIFY", true));
            } else if ("action_close_current".equals(action)) {
                // URI.create throws IllegalArgumentException if the "uri_item" string is not a
                // valid URI; the default id of -1 only matches a connection stored under key -1.
                URI uri = URI.create(intent.getStringExtra("uri_item"));
                long idOfCurrentConnection = intent.getLongExtra(ID_OF_CLOSE_CONNECTION, -1);
                closeConnection(uri, idOfCurrentConnection, true);
            } else if (ACTION_CLOSE_ALL_CONNECTION_OF_URI.equals(action)) {
                URI uriClose = SshUtils.extractUri(intent.getExtras());
                closeConnection(uriClose);
            } else if (ACTION_CLOSE_ALL_CONNECTION.equals(action)) {
                closeAllConnection();
            } else if (ACTION_CLOSE_ALL_SFTPSESSION.equals(action)) {
                closeAllSftpSessions();
            } else if (ACTION_CLOSE_NOTIFICATION.equals(action)) {
                closeNotification();
            } else if (ACTION_STOP_PFRULE.equals(action)) {
                URI uri = SshUtils.extractUri(intent.getExtras());
                // A missing rule id defaults to 0, and stopPfRule skips stopping for any id that
                // is not positive.
                long idPFRule = intent.getLongExtra(PFRULE_ID, 0);
                stopPfRule(uri, idPFRule);
            } else if (ACTION_START_PFRULE.equals(action)) {
                URI uri = SshUtils.extractUri(intent.getExtras());
                ArrayList<? extends Parcelable> pfRules = intent.getParcelableArrayListExtra(PFRULES);
                startPFRules(uri, pfRules);
            } else if (ACTION_CONNECTION_AND_START_PFRULE.equals(action)) {
                createPFSessionAndStartPFRules(intent);
            } else if (ACTION_OPEN_NOTIFICATION.equals(action)) {
                openNotification();
            } else if (ACTION_APP_GOES_TO_BACKGROUND.equals(action)) {
                // While anything is live and no timer is pending, a timer is armed; with nothing
                // live the service stops at once. SFTP sessions are not part of either test.
                // Example: one terminal connection, no timer, PARAMETR_TIME 300 gives a 300000 ms
                // countdown; a second call while that timer is pending matches neither branch and
                // does nothing.
                if ((!mConnections.isEmpty() || !mPortForwardedSessions.isEmpty()) && mCountDownTimer == null) {
                    startCountDownTimer(intent.getIntExtra(PARAMETR_TIME, -1));
                } else if (mConnections.isEmpty() && mPortForwardedSessions.isEmpty()) {
                    stopSelf();
                }
            } else if (ACTION_APP_GOES_FROM_BACKGROUND.equals(action)) {
                // Returning to the foreground cancels a pending countdown so connections survive.
                stopCountDownTimer();
            }

        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed;
        // sessions are not restored.
        return START_NOT_STICKY;
    }

    /**
     * One binder instance is shared by every bound client.
     */
    private final SshServiceBinder mBinder = new SshServiceBinder();

    /**
     * Plain Binder subclass, so it works only inside this process; clients call straight into the
     * service's maps and methods through it.
     */
    public class SshServiceBinder extends Binder {

        /**
         * Each call returns a new builder constructed with this service as its storage.
         */
        public SshTerminalSessionBuilder getTerminalSessionBuilder() {
            return new SshTerminalSessionBuilder(SshService.this);
        }

        public SshSftpSessionBuilder getSftpSessionBuilder() {
            return new SshSftpSessionBuilder(SshService.this);
        }

        /**
         * Returns the port-forwarding session builder despite the PT in its name.
         */
        public SshPFSessionBuilder getPTSessionBuilder() {
            return new SshPFSessionBuilder(SshService.this);
        }

        public SparseArray<SshServerAuditorConnections> getConnections(URI uri) {
            return SshService.this.getConnections(uri);
        }

        public HashMap<URI, SparseArray<SshServerAuditorConnections>> getConnectionsMap() {
            return SshService.this.getConnectionsMap();
        }

        public TerminalSession getSession(URI uri, long id) {
            return SshService.this.getSession(uri, id);
        }

        public SftpSession getSftpSession(URI uri) {
            return SshService.this.getSftpSession(uri);
        }

        /**
         * Returns the service's own map rather than a copy, so changes made by the caller affect
         * the service's state.
         */
        public HashMap<URI, SftpSession> getSftpSessionMap() {
            return mSftpSessions;
        }

        /**
         * Delegates to closeSftpSession, which disconnects the client and the session, drops the
         * entry and may stop the service.
         */
        public void removeSftpSession(URI uri) {
            closeSftpSession(uri, false);
        }

        public TerminalSession connectSession(TerminalSession session) {
            return SshService.this.connectSession(session);
        }

        public void updateNotification(NotificationType type) {
            SshService.this.updateNotification(type);
        }

        public PortForwardingSession getPFSession(URI uri) {
            return mPortForwardedSessions.get(uri);
        }

        public void notifyConnectionsChanged() {
            SshService.this.notifyConnectionsChanged();
        }

        public SshService getService() {
            return SshService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
        Log.i(TAG, "onRebind");
    }

    /**
     * The DESTROY notification is built first, while the maps still hold their entries, so its
     * message counts the connections being closed; terminal channels are then marked disconnected
     * and every forwarding session is disconnected and cleared.
     */
    @Override
    public void onDestroy() {
        Log.e(TAG, "onDestroy");
        isInstanceCreate = false;
        updateNotification(NotificationType.NOTIFICATION_DESTROY_SERVICE);
        closeAllConnection();
        stopPFRules();
    }

    /**
     * URI to SparseArray of terminal connections keyed by connection id. The shown add and remove
     * paths never leave a URI mapped to an empty array, so array sizes are live connection counts.
     * volatile covers only the field reference, not the contents of the HashMap.
     */
    private volatile HashMap<URI, SparseArray<SshServerAuditorConnections>> mConnections = new HashMap<>();
    private volatile HashMap<URI, SftpSession> mSftpSessions = new HashMap<>();
    /**
     * One forwarding session per URI; its rules are started and stopped on that session, and
     * removing the last session triggers onLastPFRemoved.
     */
    private volatile HashMap<URI, PortForwardingSession> mPortForwardedSessions = new HashMap<>();
    /**
     * Running rule count shown in the notification: saveSshPFSession adds one, startPFRules adds
     * the number of rules it started, and stopPfRule subtracts one when the session confirms a
     * stop.
     */
    private int mRuleCount = 0;

    public boolean containsConnection(URI uri) {
        return mConnections.containsKey(uri);
    }

    /**
     * Unlike the other getters, this throws IllegalArgumentException instead of returning null
     * when the URI or the id is unknown.
     */
    public TerminalSession getSession(URI uri, long id) {
        SparseArray<SshServerAuditorConnections> sshConnections = getConnections(uri);

        if (sshConnections == null) {
            throw new IllegalArgumentException("There are no session for uri " + uri);
        }

        // The long id is narrowed to int, so ids wrap past the int range; for example 4294967297L
        // becomes key 1.
        SshServerAuditorConnections connections = sshConnections.get((int) id);

        if (connections == null) {
            throw new IllegalArgumentException("There are no session for uri " + uri + id);
        }

        return connections.getSession();
    }

    public SftpSession getSftpSession(URI uri) {
        return mSftpSessions.get(uri);
    }

    public SparseArray<SshServerAuditorConnections> getConnections(URI uri) {
        return mConnections.get(uri);
    }

    public HashMap<URI, SparseArray<SshServerAuditorConnections>> getConnectionsMap() {
        return mConnections;
    }

    /**
     * Registers a started terminal session under its URI and id, creating the URI's SparseArray on
     * first use. SparseArray.append behaves like put when the key is not larger than every
     * existing key, so an id that is already present replaces the old entry.
     */
    @Override
    public void saveSshTerminalSession(URI uri, TerminalSession session,
                                       String connectionStateHistory, long idOfStartedConnection) {
        SshServerAuditorConnections connections = new SshServerAuditorConnections(session,
                connectionStateHistory);

        if (mConnections.containsKey(uri)) {
            getConnections(uri).append((int) idOfStartedConnection, connections);
        } else {
            SparseArray<SshServerAuditorConnections> connectionsVector = new SparseArray<>();
            connectionsVector.append((int) idOfStartedConnection, connections);
            mConnections.put(uri, connectionsVector);
        }

        // Connections marked "export_key_connection" are stored quietly, with no notification and
        // no broadcast; connectionStateHistory must not be null because equals is called on it.
        if (!connectionStateHistory.equals("export_key_connection")) {
            updateNotification(NotificationType.NOTIFICATION_START_CONNECTION);
            notifyConnectionsChanged();
        }
    }

    /**
     * Only the first forwarding session for a URI is kept; a later one for the same URI is ignored
     * and does not change the rule count or the notification.
     */
    @Override
    public void saveSshPFSession(URI uri, PortForwardingSession session) {
        if (!mPortForwardedSessions.containsKey(uri)) {
            mPortForwardedSessions.put(uri, session);
            mRuleCount++;
            updateNotification(NotificationType.NOTIFICATION_START_PORT_FORWARDING);
        }
    }

    /**
     * The first SFTP session per URI is kept, but the notification is rebuilt on every call,
     * including duplicates.
     */
    @Override
    public void saveSftpSession(URI uri, SftpSession session) {
        Log.i(TAG_SERVICE_SFTP, "save sftp sesion for URI = " + uri.getAuthority());

        if (!mSftpSessions.containsKey(uri)) {
            mSftpSessions.put(uri, session);
        }

        updateNotification(NotificationType.NOTIFICATION_START_SFTP_SESSION);
    }

    /**
     * Drops every connection id under the URI at once; the notification is rebuilt only if the URI
     * was present, but the broadcast is always sent.
     */
    private void removeTerminalConnection(URI uri) {

        if (mConnections.remove(uri) != null) {
            updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        }
        if (mConnections.isEmpty()) {
            onLastConnectionRemoved();
        }
        notifyConnectionsChanged();

    }

    /**
     * Empties the terminal map unconditionally, so onLastConnectionRemoved always runs and the
     * service stops unless SFTP or forwarding sessions remain.
     */
    private void removeAllConnections() {
        mConnections.clear();
        updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        if (mConnections.isEmpty()) {
            onLastConnectionRemoved();
        }
        notifyConnectionsChanged();
    }

    /**
     * The URI must be in the map, since the array is dereferenced without a check. With a single
     * entry left, the whole URI key is removed rather than the id, which keeps any URI from
     * mapping to an empty array.
     */
    private void removeConnection(URI uri, long idOfCloseConnection, boolean needNotify) {
        SparseArray<SshServerAuditorConnections> array = getConnections(uri);

        if (array.size() == 1) {
            mConnections.remove(uri);
        } else {
            array.remove((int) idOfCloseConnection);
        }
        if (needNotify) {
            updateNotification(NotificationType.NOTIFICATION_CONNECTION_CLOSED);
        }
        if (mConnections.isEmpty()) {
            onLastConnectionRemoved();
        }
        notifyConnectionsChanged();

    }

    /**
     * Builds the ACTION_FULL_UPDATE broadcast: one SshCurrentUriParameters entry (color scheme,
     * charset, font size) per connection id, plus the ids of all running forwarding rules.
     * Forwarding sessions with no rules left are stopped during the walk. The method is
     * synchronized and the lock is reentrant, so the nested call that stopPfRules makes through
     * removePFSession runs on the same thread without blocking.
     */
    private synchronized void notifyConnectionsChanged() {
        Intent intent = new Intent(ACTION_FULL_UPDATE);
        final Set<URI> urisSet = mConnections.keySet();
        SshCurrentUrisSparseArray parsalableConnections = new SshCurrentUrisSparseArray();
        for (URI tempUri : urisSet) {
            SparseArray<SshServerAuditorConnections> sparseArray = getConnections(tempUri);
            for (int j = 0; j < sparseArray.size(); j++) {
                ISessionChannel iSessionChannel = sparseArray.valueAt(j).getSession().getSessionChannel();
                final SshCurrentUriParameters parameters = new SshCurrentUriParameters(iSessionChannel.getColorScheme(), iSessionChannel.getCharset(), iSessionChannel.getFontSize());
                parsalableConnections.append(sparseArray.keyAt(j), parameters);
            }
        }
        intent.putExtra(PARAMETR_CONNECTIONS, parsalableConnections);
        // Iterates a copy of the key set because stopPfRules removes entries from
        // mPortForwardedSessions inside the loop, which would otherwise throw
        // ConcurrentModificationException.
        Set<URI> uris = new HashSet<>();
        uris.addAll(mPortForwardedSessions.keySet());
        final ArrayList<Integer> startedPFIds = new ArrayList<>();
        for (URI i : uris) {
            final PortForwardingSession pfSession = mPortForwardedSessions.get(i);
            // An entry may already be gone, because the nested call made while stopping an earlier
            // session could have removed it.
            if (pfSession == null) {
                continue;
            }
            final Set<Integer> ids = pfSession.getPFIdsSet();
            if (ids.isEmpty()) {
                stopPfRules(i);
            } else {
                startedPFIds.addAll(ids);
            }
        }
        // The shared current-URI list is refreshed before receivers get the broadcast.
        updateCurrentConnections();
        intent.putIntegerArrayListExtra(PARAMETER_PFRULE_IDS, startedPFIds);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

        // A second, system-wide broadcast with no extras follows the local one.
        Intent appWidgetIntent = new Intent("action_send_connections");
        sendBroadcast(appWidgetIntent);
    }

    /**
     * Rebuilds the shared SshCurrentUri list from scratch. Each live connection id is looked up in
     * the history table to find its URI row id, and connections are grouped by that row id; then
     * one entry per URI row is added, carrying the host's alias, color scheme, font size and
     * charset. Example: connections 5 and 7 whose history rows both point to URI row 3 give a
     * single entry holding both parameter sets.
     */
    private void updateCurrentConnections() {
        Vector<SshCurrentUri> sshCurrentUris = SAFactory.getInstance().getCurrentUris();
        sshCurrentUris.clear();
        final Set<URI> urisSet = mConnections.keySet();
        SshCurrentUrisSparseArray parsalableConnections = new SshCurrentUrisSparseArray();
        for (URI tempUri : urisSet) {
            SparseArray<SshServerAuditorConnections> sparseArray = getConnections(tempUri);
            for (int j = 0; j < sparseArray.size(); j++) {
                ISessionChannel iSessionChannel = sparseArray.valueAt(j).getSession().getSessionChannel();
                final SshCurrentUriParameters parameters = new SshCurrentUriParameters(iSessionChannel.getColorScheme(), iSessionChannel.getCharset(), iSessionChannel.getFontSize());
                parsalableConnections.append(sparseArray.keyAt(j), parameters);
            }
        }
        SparseArray<SparseArray<SshCurrentUriParameters>> uriMap = new SparseArray<>();
        SparseArray<URI> urisId = new SparseArray<>();
        for (int i = 0; i < parsalableConnections.size(); i++) {
            final HistoryConnectionDBModel connectionDBModel = SAFactory.getInstance().getConnectionsDbAdapter().getStorageItemByLocalId(parsalableConnections.keyAt(i));

            // A connection id with no history row is skipped; the rest are still grouped.
            if (connectionDBModel == null) {
                continue;
            }

            final SshUri sshUri = SAFactory.getInstance().getUrisDbAdapater().getStorageItemByLocalId(connectionDBModel.getUriId());
            // The database id is narrowed to int so it can serve as a SparseArray key.
            final int uriKey = (int) sshUri.getId();
            URI tempUriQ = urisId.get(uriKey);
            // The first URI seen for a row id is the one kept for it.
            if (tempUriQ == null) {
                URI uri = sshUri.getURI();
                urisId.append(uriKey, uri);
            }
            SparseArray<SshCurrentUriParameters> connectionsIds = uriMap.get(uriKey);
            if (connectionsIds == null) {
                connectionsIds = new SparseArray<>();
            }
            connectionsIds.append(parsalableConnections.keyAt(i), parsalableConnections.valueAt(i));
            // The put is needed because a newly created inner array is not in uriMap yet; for an
            // existing array it just stores the same object again.
            uriMap.put(uriKey, connectionsIds);
        }

        for (int i = 0; i < urisId.size(); i++) {
            // Host values are read through the HostDBModelAbstract helper methods from the host
            // row that belongs to the URI row id.
            final HostDBModel hostDb = SAFactory.getInstance().getHostDbAdapter().getItemByUriId(urisId.keyAt(i));
            sshCurrentUris.add(new SshCurrentUri(urisId.valueAt(i), uriMap.get(urisId.keyAt(i)), HostDBModelAbstract.getAliasSafely(hostDb), HostDBModelAbstract.getColorSchemeSafely(hostDb), HostDBModelAbstract.getFontSizeSafely(hostDb), HostDBModelAbstract.getCharsetSafely(hostDb)));
        }
    }

    /**
     * Starts the connection on the given session and returns the same instance.
     */
    public TerminalSession connectSession(TerminalSession session) {
        session.connect();
        return session;
    }

    /**
     * Does nothing unless the URI, the id and its session all exist. An exception from disconnect
     * is only logged, and the entry is still removed, so a failing session cannot stay listed.
     */
    private void closeConnection(URI uri, long id, boolean needNotify) {
        if (mConnections.containsKey(uri)) {
            SparseArray<SshServerAuditorConnections> sshConnections = getConnections(uri);

            // Passing null as the default returns null for a missing id rather than throwing.
            SshServerAuditorConnections sshConnection = sshConnections.get((int) id, null);

            if (sshConnection != null) {
                TerminalSession session = sshConnection.getSession();

                if (session != null) {
                    try {
                        session.disconnect();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    removeConnection(uri, id, needNotify);
                }
            }
        }
    }

    /**
     * Closes every connection of a URI by marking its channels not connected instead of calling
     * disconnect. Any exception, such as the null array for an unknown URI, is logged, and
     * removeTerminalConnection still runs and still broadcasts.
     */
    private void closeConnection(URI uri) {
        try {
            SparseArray<SshServerAuditorConnections> sshConnections = getConnections(uri);

            for (int i = 0; i < sshConnections.size(); i++) {
                ISessionChannel sessionChannel = sshConnections.valueAt(i).getSession().getSessionChannel();
                sessionChannel.setConnected(false);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        removeTerminalConnection(uri);
    }

    /**
     * Marks every terminal channel as not connected, then clears the map through
     * removeAllConnections; an empty map skips all of it, including the notification.
     */
    private void closeAllConnection() {
        try {
            if (!mConnections.isEmpty()) {

                HashMap<URI, SparseArray<SshServerAuditorConnections>> tempConnections =
                        mConnections;

                for (URI uri : tempConnections.keySet()) {
                    SparseArray<SshServerAuditorConnections> sshConnections = getConnections(uri);
                    for (int i = 0; i < sshConnections.size(); i++) {
                        ISessionChannel sessionChannel = sshConnections.valueAt(i).getSession().getSessionChannel();
                        sessionChannel.setConnected(false);
                    }
                }
                removeAllConnections();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disconnects the client before the session, then drops the entry. The STOP notification and
     * the stop check run even when the URI had no SFTP session.
     */
    private void closeSftpSession(URI uri, boolean needNotify) {
        Log.i(TAG_SERVICE_SFTP, "closeSftpSession: URI = " + uri.getAuthority());

        if (mSftpSessions.containsKey(uri)) {
            SftpSession sftpSession = getSftpSession(uri);
            sftpSession.getClient().disconnect();
            sftpSession.disconnect();
            mSftpSessions.remove(uri);
        }

        updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);

        onLastConnectionRemoved();
    }

    /**
     * Disconnects every SFTP session and clears the map. Any exception thrown part way through is
     * logged and skips the clear and the notification.
     */
    private void closeAllSftpSessions() {
        Log.i(TAG_SERVICE_SFTP, "closeAllSftpSessions");

        try {
            if (!mSftpSessions.isEmpty()) {
                HashMap<URI, SftpSession> temp = mSftpSessions;

                for (URI uri : temp.keySet()) {
                    SftpSession sftpSession = mSftpSessions.get(uri);
                    sftpSession.getClient().disconnect();
                    sftpSession.disconnect();
                }
                mSftpSessions.clear();
                updateNotification(NotificationType.NOTIFICATION_STOP_SFTP_SESSION);
                onLastConnectionRemoved();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts rules on an existing forwarding session and returns whether one existed, which lets
     * createPFSessionAndStartPFRules decide to open a new session instead. Only IPFRule instances
     * are kept; for example, three parcelables of which two are IPFRule start two rules and raise
     * mRuleCount by two. rules must be non-null whenever a session exists.
     */
    private boolean startPFRules(URI uri, ArrayList<? extends Parcelable> rules) {
        PortForwardingSession session = mPortForwardedSessions.get(uri);
        if (session != null) {
            final ArrayList<IPFRule> pfRules = new ArrayList<>();
            for (Parcelable i : rules) {
                if (i instanceof IPFRule) {
                    pfRules.add((SAPFRule) i);
                }
            }
            session.startPFRule(pfRules);
            mRuleCount = mRuleCount + pfRules.size();
            updateNotification(NotificationType.NOTIFICATION_START_PORT_FORWARDING);
        }
        return session != null;
    }

    /**
     * Stops one rule; ids that are not positive stop nothing. The counter drops only when the
     * session reports that the rule was stopped, and a session left with no rules is disconnected
     * and removed. The stop check runs in every case.
     */
    private synchronized void stopPfRule(URI uri, long idPf) {
        PortForwardingSession session = mPortForwardedSessions.get(uri);
        if (session != null) {
            if (idPf > 0) {
                if (session.stopPFRule(idPf)) {
                    mRuleCount--;
                    updateNotification(NotificationType.NOTIFICATION_STOP_PORT_FORWARDING);
                }
                if (session.getPFIdsSet().isEmpty()) {
                    session.disconnect();
                    removePFSession(uri);
                }
            }
        }
        onLastConnectionRemoved();
    }

    /**
     * The session is removed from the map before disconnect is tried, so the removal broadcast
     * happens even if disconnect throws, which is only logged.
     */
    private void stopPfRules(URI uri) {
        PortForwardingSession session = mPortForwardedSessions.get(uri);
        if (session != null) {
            removePFSession(uri);
            try {
                session.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Disconnects and clears every forwarding session in one pass, then broadcasts once.
     */
    private void stopPFRules() {
        for (PortForwardingSession i : mPortForwardedSessions.values()) {
            i.disconnect();
        }
        mPortForwardedSessions.clear();
        notifyConnectionsChanged();
    }

    /**
     * A removal that finds nothing does no work; otherwise it checks for the last session and
     * broadcasts.
     */
    private synchronized void removePFSession(URI uri) {

        if (mPortForwardedSessions.remove(uri) != null) {
            if (mPortForwardedSessions.isEmpty()) {
                onLastPFRemoved();
            }

            notifyConnectionsChanged();
        }

    }

    /**
     * Leaves the foreground and stops only when terminal, SFTP and forwarding maps are all empty.
     */
    private void onLastConnectionRemoved() {
        if (mPortForwardedSessions.isEmpty() && mSftpSessions.isEmpty() && mConnections.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Checks only the terminal map; open SFTP sessions are not considered here.
     */
    private void onLastPFRemoved() {
        if (mConnections.isEmpty()) {
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Rebuilds the foreground notification unless the "notification" preference is off. It adds
     * one line each for connection count, rule count and SFTP session count, skipping zero counts,
     * and the tap action prefers connections, then forwarding, then SFTP. Example: two connections
     * over any URIs, one rule and no SFTP give two lines and the VIEW_CONNECTIONS action.
     * startForeground under the fixed id both promotes the service and replaces the old
     * notification.
     */
    public void updateNotification(NotificationType type) {
        final boolean isNotificationEnable = mSP.getBoolean("notification", true);

        if (!isNotificationEnable) return;

        int connectionsSize = 0;
        for (URI uri : mConnections.keySet()) {
            connectionsSize += getConnections(uri).size();
        }
        int portForwardingSize = mRuleCount;

        Intent intent = new Intent(getApplicationContext(), SshNavigationDrawerActivity.class);

        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        CharSequence message = "";

        if (connectionsSize != 0) {
            message = message + String.format(getString(R.string.current_connections_1d), connectionsSize);
            intent.setAction("VIEW_CONNECTIONS");
        } else if (mRuleCount > 0)
            intent.setAction("VIEW_PORT_FORWARDING");
        else
            intent.setAction("VIEW_SFTP");

        if (portForwardingSize != 0) {
            if (!TextUtils.isEmpty(message)) {
                message = message + "\n";
            }
            message = message + String.format(getString(R.string.current_port_forwardings_1d), portForwardingSize);
        }

        if (mSftpSessions.size() != 0) {
            if (!TextUtils.isEmpty(message)) {
                message = message + "\n";
            }
            message = message + String.format(getString(R.string.current_sftp_session_1d), mSftpSessions.size());
        }

        CharSequence tickerText = null;
        switch (type) {
            case NOTIFICATION_START_CONNECTION:
                tickerText = getString(R.string.notification_start_connecting);
                break;
            case NOTIFICATION_CONNECT:
                tickerText = getString(R.string.notification_connect);
                break;
            case NOTIFICATION_DISCONNECT:
                tickerText = getString(R.string.notification_disconnect);
                break;
            case NOTIFICATION_CONNECTION_FAILED:
                tickerText = getString(R.string.notification_connection_failed);
                break;
            case NOTIFICATION_DESTROY_SERVICE:
                tickerText = getString(R.string.notification_connections_closed);
                break;
            case NOTIFICATION_CONNECTION_CLOSED:
                tickerText = getString(R.string.notification_close_connection);
                break;
            case NOTIFICATION_START_PORT_FORWARDING:
                tickerText = getString(R.string.notification_start_port_forwarding);
                break;
            case NOTIFICATION_STOP_PORT_FORWARDING:
                tickerText = getString(R.string.notification_stop_port_forwarding);
                break;
            case NOTIFICATION_START_SFTP_SESSION:
                tickerText = getString(R.string.notification_start_sftp_session);
                break;
            case NOTIFICATION_STOP_SFTP_SESSION:
                tickerText = getString(R.string.notification_stop_sftp_session);
                break;
        }

        // With flags 0, an existing PendingIntent that matches is reused; the action is part of
        // intent matching, so each of the three actions gets its own PendingIntent.
        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

        notificationBuilder
                .setContentIntent(pendingIntent)
                .setTicker(tickerText)
                .setSmallIcon(R.drawable.ic_notification_terminal)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.icon))
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setOngoing(false)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(message);
        Notification notification = notificationBuilder.build();
        startForeground(NOTIFICATION_ID, notification);
    }

    /**
     * Standard SSH port; URIs using it are shown without a port number.
     */
    private static final int sDefaultPort = 22;

    /**
     * Posts a separate notification for the given URI through NotificationManager under
     * NOTIFICATION_ID + 1, leaving the foreground notification alone. Example: a URI with user
     * info "u", host "h" and port 2222 reads "...:  u@h:2222", while port 22 reads "...:  u@h".
     */
    public void updateNotification(URI uri) {

        CharSequence connectionInfo;
        if (uri.getPort() == sDefaultPort) {
            connectionInfo = String.format(getString(R.string.notification_close_connection) + ":  %s@%s", uri.getUserInfo(), uri.getHost());
        } else {
            connectionInfo = String.format(getString(R.string.notification_close_connection) + ":  %s@%s:%d", uri.getUserInfo(), uri.getHost(), uri.getPort());
        }
        Intent intent = new Intent(this, SshNavigationDrawerActivity.class);

        // The tap opens the connections view when no terminal connections remain, and the
        // port-forwarding view otherwise.
        if (mConnections.size() == 0) {
            intent.setAction("VIEW_CONNECTIONS");
        } else {
            intent.setAction("VIEW_PORT_FORWARDING");
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        Notification notification = new NotificationCompat.Builder(this)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.icon))
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_notification_terminal)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                .setContentText(connectionInfo)
                .setContentTitle(getString(R.string.server_auditro))
                .setContentIntent(contentIntent)
                .build();
        mNotificationManager.notify(NOTIFICATION_ID + 1, notification);
    }

    /**
     * Removes the foreground notification and leaves the foreground, but the service and its
     * sessions keep running.
     */
    private void closeNotification() {
        stopForeground(true);
    }

    /**
     * Arms a one-shot shutdown timer; -1 means no timeout. Seconds are converted to milliseconds
     * with int arithmetic before widening, so 600 gives 600000 ms, but values above 2147483
     * seconds wrap. The tick interval equals the whole duration, and onTick does nothing.
     */
    private void startCountDownTimer(int time) {

        if (time != -1) {

            long countTimer = time * 1000;

            mCountDownTimer = new CountDownTimer(countTimer, countTimer) {

                @Override
                public void onTick(long millisUntilFinished) {
                }

                @Override
                public void onFinish() {
                    // On expiry, terminal connections are closed and forwarding sessions are
                    // disconnected; SFTP sessions are left open.
                    closeAllConnection();
                    stopPFRules();
                    Log.e(getClass().toString(), "onCountDown()");
                }
            };

            mCountDownTimer.start();

        }

    }

    /**
     * Nulling the field lets the next background event arm a new timer.
     */
    private void stopCountDownTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }

    }

    /**
     * Shows a high-priority foreground notification, but only when notifications are enabled and
     * at least one terminal connection exists. Because no URI maps to an empty array, the
     * connection line is normally present; the forwarding line, when shown, counts forwarding
     * sessions rather than rules.
     */
    private void openNotification() {

        final boolean isNotificationEnable = mSP.getBoolean("notification", true);

        if (isNotificationEnable && !mConnections.isEmpty()) {

            int connectionsSize = 0;
            for (URI uri : mConnections.keySet()) {
                connectionsSize += getConnections(uri).size();
            }
            int portForwardingSize = mRuleCount;

            Intent intent = new Intent(this, SshNavigationDrawerActivity.class);

            intent.setAction("VIEW_CONNECTIONS");

            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);


            CharSequence message = "";

            if (connectionsSize != 0) {
                message = message + String.format(getString(R.string.current_connections_1d), connectionsSize);
                intent.setAction("VIEW_CONNECTIONS");
            } else
                intent.setAction("VIEW_PORT_FORWARDING");


            if (portForwardingSize != 0) {
                if (!TextUtils.isEmpty(message)) {
                    message = message + "\n";
                }
                message = message + String.format(getString(R.string.current_port_forwardings_1d), mPortForwardedSessions.size());
            }


            final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                    intent, 0);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this);

            notificationBuilder.setContentIntent(pendingIntent)
                    .setSmallIcon(R.drawable.ic_notification_terminal)
                    .setLargeIcon(
                            BitmapFactory.decodeResource(this.getResources(),
                                    R.drawable.icon))
                    .setTicker(getString(R.string.app_name))
                    .setWhen(System.currentTimeMillis()).setAutoCancel(true)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setContentTitle(getString(R.string.app_name)).setContentText(message);

            Notification notification = notificationBuilder.build();

            startForeground(NOTIFICATION_ID, notification);
        }
    }

    /**
     * Starts rules on the URI's existing forwarding session; otherwise it builds a new session
     * from the intent's connection and authentication plus compression, keep-alive and timeout
     * values read from preferences. A build failure sends an error broadcast with code -1 and
     * returns; on success the session gets the known-hosts file and its listeners before connect.
     */
    private void createPFSessionAndStartPFRules(final Intent intent) {
        // The "parameter_connection" extra must be present, because its URI is read without a null
        // check.
        SshConnectionWithAuthentication connection = intent.getParcelableExtra("parameter_connection");
        final URI uri = connection.getUri();
        final ArrayList<Parcelable> pfRules = intent.getParcelableArrayListExtra(PFRULES);

        // Reuse an existing session for this uri; otherwise open a new one.
        if (!startPFRules(uri, pfRules)) {


            // The same object is passed to the builder and also set as the forwarding state
            // listener; its onChanged hook rebroadcasts the connection state.
            SshUserInfoAbs userInfo = new SshUserInfoAbs(getApplicationContext(), uri) {
                @Override
                public void onChanged() {
                    SshService.this.notifyConnectionsChanged();
                }
            };

            final SshSessionParameters params = new SshSessionParameters(mSP);

            SshPFSessionBuilder builder = mBinder.getPTSessionBuilder();

            builder.setPFRulesParcelable(pfRules)
                    .setURI(connection.getUri())
                    .setAuthentication(connection.getAuthentication())
                    .setCompressionLevel(params.getLevelCompression())
                    .setKeepAliveIntervalSeconds(params.getKeepAliveInterval())
                    .setTimeout(params.getTimeout())
                    .setKeepAliveMax(params.getKeepAliveMaxCount())
                    .setUserInfo(userInfo);

            PortForwardingSession session;
            try {
                session = builder.build();
            } catch (Exception e) {
                // The failure broadcast reuses the starting intent's extras, so the receiver gets
                // back the original request along with the error code.
                sendBroadcastWithError(-1, SshConstants.SshConnections.REQUEST_PASSWORD_AND_CONNECT, uri, intent.getExtras());
                e.printStackTrace();
                return;
            }

            // Both listeners are attached before connect so that an early failure is reported and
            // cleans up the forwarding entry.
            session.setKnownHostsFile(SAFactory.getInstance().getKnownHostsFile());
            session.setOnSessionStateChangedListener(new PFSessionStateChangedImpl(connection.getAuthentication().getType(), uri, intent.getExtras()));
            session.setPFStateListener(userInfo);

            session.connect();
        }
    }

    /**
     * Connection listener for one new forwarding session; it keeps the auth type, URI and starting
     * extras so that a failure can be reported with the original request.
     */
    public class PFSessionStateChangedImpl implements SessionStateChanged {
        private final Authentication.AuthType mAuthType;
        private final URI mUri;
        private final Bundle mExtras;

        public PFSessionStateChangedImpl(Authentication.AuthType authType, URI uri, Bundle extras) {
            this.mAuthType = authType;
            this.mUri = uri;
            this.mExtras = extras;
        }

        @Override
        public void onConnect() {
        }

        @Override
        public void onDisconnect() {
            // A dropped session removes its forwarding entry, which also broadcasts the change.
            stopPfRules(mUri);
        }

        @Override
        public void onConnectionFailed(Exception e) {
            // The forwarding entry is removed first; an error is broadcast only when an exception
            // with a non-null message is given.
            stopPfRules(mUri);
            if (e != null) {
                String tag = e.getMessage();
                if (tag != null) {
                    int err;
                    // map the failure to a result error code
                    if (e.getCause() instanceof SocketException) {
                        err = SshConstants.EXCEPTION.EXCEPTION_JAVA_SOCKET;
                    } else if (e.getCause() instanceof UnknownHostException) {
                        err = SshConstants.EXCEPTION.EXCEPTION_JAVA_UNKNOWN_HOST;
                    } else if (e.getCause() instanceof ConnectException) {
                        err = SshConstants.EXCEPTION.EXCEPTION_JAVA_CONNECT;
                    } else if (e instanceof JSchException) {
                        if (e.getMessage().contains("Auth cancel")) {
                            err = SshConstants.EXCEPTION.EXCEPTION_JSCH_AUTORIZE;
                        } else if (e.getMessage().contains("invalid private key")) {
                            err = SshConstants.EXCEPTION.EXCEPTION_JSCH_INVALIDE_KEY;
                        } else if (e.getMessage().contains("reject HostKey")) {
                            err = SshConstants.EXCEPTION.EXCEPTION_JSCH_REJECT_HOST_KEY;
                        } else {
                            err = SshConstants.EXCEPTION.EXCEPTION_UNKNOWN;
                        }
                    } else {
                        err = SshConstants.EXCEPTION.EXCEPTION_UNKNOWN;
                    }

                    Log.e(TAG, "onConnectionFailed - Error code = " + err);

                    // Password-and-key logins report with the save-password result code, while
                    // every other auth type uses the generic connect-exception code.
                    switch (mAuthType) {
                        case PasswordAndKey:
                            sendBroadcastWithError(err, SshConstants.SshResultActivityCode.RESULT_REQUEST_SAVEV_PASSWORD, mUri, mExtras);
                            break;
                        default:
                            sendBroadcastWithError(err, SshConstants.SshResultActivityCode.RESULT_CONNECT_EXCEPTION, mUri, mExtras);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Writes the result code and exception type into the given bundle, which must not be null and
     * is changed for the caller, then sends it as the extras of a local FAIL_TO_CONNECT broadcast.
     */
    public void sendBroadcastWithError(final int exceptionType, int resultCode, URI uri, Bundle extras) {
        final Intent intentResult = new Intent("com.valmenex.gloria.FAIL_TO_CONNECT");
        extras.putInt("result_code_key", resultCode);
        extras.putInt("exceptionMessage", exceptionType);
        intentResult.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
}
