/*
 * Carries out item actions from the connections list. Deleting closes the live connection for an
 * entry's URI and removes its history row. Clone and connect go through the current-connections
 * manager, and the host actions pass the entry's URI to the URI template user. Most actions end by
 * calling the notifier so the list reloads; onGetAuthentication, onAddConnectionToHost and
 * onChangeAndConnect do not.
 */
package com.server.auditor.ssh.client.fragments.connections;

import com.server.auditor.ssh.client.database.adapters.ConnectionsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;
import com.server.auditor.ssh.client.interfaces.IOnChangeItemState;
import com.server.auditor.ssh.client.interfaces.IUriTemplateUser;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.models.viewholders.ConnectionViewHolder;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;

import java.net.URI;

public class OnConnectionsItemStateListener implements IOnChangeItemState {

	private final NotifyConnectionsChanger mNotifier;
	private final CurrentSshConnectionsManager mCurrentConnectionsManager;
	private final AuthenticationStorage mAuthenticationStorage;
	private final ConnectionsDBAdapter mDbAdapter;
	private final IUriTemplateUser mUriTemplateUser;
    private final UrisDBAdapter mUrisDBAdapter;

	public OnConnectionsItemStateListener(NotifyConnectionsChanger notifier, CurrentSshConnectionsManager currentConnectionsManager, AuthenticationStorage authenticationStorage, ConnectionsDBAdapter dbAdapter, IUriTemplateUser uriTemplateUser, UrisDBAdapter urisDBAdapter) {
		mNotifier = notifier;
		mCurrentConnectionsManager = currentConnectionsManager;
		mAuthenticationStorage = authenticationStorage;
		mDbAdapter = dbAdapter;
		mUriTemplateUser = uriTemplateUser;
        mUrisDBAdapter = urisDBAdapter;
	}

	@Override
	public Authentication onGetAuthentication(URI uri) {
		return mAuthenticationStorage.getAuthenticationForUri(uri);
	}

	@Override
	public void onEdit(int id, SshConnectionWithAuthentication connection) {
		mNotifier.notifyConnectionsChanged();
	}

	@Override
	public void onEdit(int id, SshConnection connection) {
		mNotifier.notifyConnectionsChanged();
	}

	@Override
	public void onEdit(int id) {
		mNotifier.notifyConnectionsChanged();
	}

	/**
	 * Deletes one entry without notifying, so a batch delete can notify once at the end. An ID
	 * with no history row is skipped, with no connection closed.
	 */
	private void deleteNotNotify(long id) {
		URI uri = getURI(id);
		if (uri != null) {
			mCurrentConnectionsManager.closeConnection(uri, id);
			mDbAdapter.removeItemByLocalId(id);
		}
	}

	@Override
	public void onDelete(long id) {
		deleteNotNotify(id);
		mNotifier.notifyConnectionsChanged();
	}

	@Override
	public void onClone(ConnectionViewHolder viewHolder) {
		mCurrentConnectionsManager.clone(new SshConnection(viewHolder));
		mNotifier.notifyConnectionsChanged();
	}

	@Override
	public void onDelete(long[] ids) {
		// An empty array deletes nothing but still notifies.
		for (long id : ids) {
			deleteNotNotify(id);
		}
		mNotifier.notifyConnectionsChanged();
	}

	@Override
	public void onConnectToSelect(ConnectionViewHolder viewHolder) {
		mCurrentConnectionsManager.connectToSelectTag(viewHolder);
		mNotifier.notifyConnectionsChanged();
	}

	@Override
	public void onAddConnectionToHost(ConnectionViewHolder viewHolder) {
		mUriTemplateUser.addToHosts(viewHolder.connection.getUri());
	}

	@Override
	public void onChangeAndConnect(ConnectionViewHolder viewHolder) {
		mUriTemplateUser.changeUriAndConnect(viewHolder.connection.getUri());
	}

	/**
	 * The history row holds a URI ID that is resolved through the URI table; null is returned only
	 * when the history row itself is missing.
	 */
	private URI getURI(long connectionID) {
		HistoryConnectionDBModel model = mDbAdapter.getStorageItemByLocalId(connectionID);
		if (model == null) {
			return null;
		}
		long uri_id = model.getUriId();
        return mUrisDBAdapter.getStorageItemByLocalId(uri_id).getURI();
	}

	/**
	 * Implemented by whoever owns the list, to reload it after a change.
	 */
	public interface NotifyConnectionsChanger {
		public void notifyConnectionsChanged();
	}
}
