/*
 * Handles actions on the host list. It looks up stored authentication by URI, builds
 * SshConnectionWithAuthentication objects for editing, deletes hosts together with their
 * credentials, and starts SSH connections. Subclasses supply only onEdit(int,
 * SshConnectionWithAuthentication), and both other onEdit overloads end there. After each delete,
 * clone or connect-to-last, the NotifyHostsChanger is called so the list can refresh.
 */
package com.server.auditor.ssh.client.fragments.hosts;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.fragments.ConnectionManager;
import com.server.auditor.ssh.client.interfaces.IOnChangeItemState;
import com.server.auditor.ssh.client.interfaces.IUriTemplateUser;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.models.viewholders.ConnectionViewHolder;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;

import java.net.URI;

public abstract class OnHostItemStateListener implements IOnChangeItemState {
	private NotifyHostsChanger mNotifier;
	private CurrentSshConnectionsManager mCurrentConnectionsManager;
	private AuthenticationStorage mAuthenticationStorage;
	private ConnectionManager mConnectionManager;
	private IUriTemplateUser mUriTemplateUser;

	public OnHostItemStateListener(NotifyHostsChanger notifier,
			CurrentSshConnectionsManager currentConnectionsManager,
			AuthenticationStorage authenticationStorage, ConnectionManager manager, IUriTemplateUser uriTemplateUser) {
		mNotifier = notifier;
		mCurrentConnectionsManager = currentConnectionsManager;
		mAuthenticationStorage = authenticationStorage;
		mConnectionManager = manager;
		mUriTemplateUser = uriTemplateUser;
	}

	@Override
	public Authentication onGetAuthentication(URI uri) {
		return mAuthenticationStorage.getAuthenticationForUri(uri);
	}

	@Override
	public void onEdit(int id, SshConnection connection) {
		Authentication auth = mAuthenticationStorage
				.getAuthenticationForUri(connection.getUri());
		SshConnectionWithAuthentication conWithAuth = new SshConnectionWithAuthentication(
				connection, auth);
		onEdit(id, conWithAuth);
	}

	@Override
	public void onEdit(int id) {
		SAFactory factory = SAFactory.getInstance();
		HostsDBAdapter hosts = factory.getHostDbAdapter();
		UrisDBAdapter uris = factory.getUrisDbAdapater();
		// The host row is found by its local id and then its URI row by the stored uri id. A
		// missing host row makes the next line throw NullPointerException.
		HostDBModel model = hosts.getStorageItemByLocalId(id);
		SshUri uri = uris.getStorageItemByLocalId(model.getUriId());
		SshConnection connection = new SshConnection(uri.getURI(),
				model.getAlias(), model.getColorScheme(), model.getFontSize(),
				model.getCharset());
		// Credentials are stored separately from the host row, keyed by URI.
		Authentication auth = mAuthenticationStorage.getAuthenticationForUri(uri.getURI());
		SshConnectionWithAuthentication conWithAuth = new SshConnectionWithAuthentication(
				connection, auth);
		onEdit(id, conWithAuth);
	}

	@Override
	public void onDelete(long id) {
		// The URI is fetched before the connection is deleted. This single-id version removes the
		// credentials first, while the array version removes them after the connection.
		URI uri = mConnectionManager.getUriByHostId(id);
		mAuthenticationStorage.removeAuthenticationByUri(uri);
		mConnectionManager.deleteConnection(id);
		mNotifier.notifyHostsChanged();
	}

	@Override
	public void onClone(ConnectionViewHolder viewHolder) {
        // An analytics event is sent before a new SSH session is opened from the row's data.
        EasyTracker.getTracker().sendEvent("OnHostItemStateListener", "onClone", "", 0L);
		mCurrentConnectionsManager.connectViaSsh(new SshConnection(viewHolder));
		mNotifier.notifyHostsChanged();
	}

	@Override
	public void onDelete(long[] ids) {

		for (long id : ids) {
			URI uri = mConnectionManager.getUriByHostId(id);
			// The id is narrowed to int here, whereas the single-id onDelete passes the long
			// unchanged.
			mConnectionManager.deleteConnection((int) id);
			mAuthenticationStorage.removeAuthenticationByUri(uri);
		}
		mNotifier.notifyHostsChanged();
	}

	@Override
	public void onConnectToSelect(ConnectionViewHolder viewHolder) {
		mCurrentConnectionsManager.connectToLast(viewHolder);
		mNotifier.notifyHostsChanged();		
	}

	@Override
	public void onAddConnectionToHost(ConnectionViewHolder viewHolder) {
		
		
	}

	@Override
	public void onChangeAndConnect(ConnectionViewHolder viewHolder) {
		// Unlike the other connect actions, this one does not notify the host list.
		mUriTemplateUser.changeUriAndConnect(viewHolder.connection.getUri());
	}

	public abstract void onEdit(int id, SshConnectionWithAuthentication con);

	/**
	 * Callback that the listener calls after any change to the stored hosts or sessions.
	 */
	public interface NotifyHostsChanger {
		public void notifyHostsChanged();
	}

}
