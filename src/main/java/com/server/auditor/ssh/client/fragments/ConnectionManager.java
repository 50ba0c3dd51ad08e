/*
 * Creates, updates and deletes saved hosts, reading through the URI and host database adapters and
 * writing every host change through HostsApiAdapter's post, put or delete calls. The add and
 * update paths avoid giving a second host the same URI record. Authentication is stored per URI in
 * AuthenticationStorage. The overloads taking SshConnectionWithAuthentication store it first and
 * then delegate to the plain SshConnection versions.
 */
package com.server.auditor.ssh.client.fragments;

import com.server.auditor.ssh.client.api.HostsApiAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;

import java.net.URI;

public class ConnectionManager {
    private UrisDBAdapter mUrisDBAdapter;
    private HostsDBAdapter mHostsDBAdapter;
    private HostsApiAdapter mApiAdapter;

    private AuthenticationStorage mAuthenticationStorage;

    public ConnectionManager(
            UrisDBAdapter urisDBAdapter, HostsDBAdapter hostsDBAdapter, HostsApiAdapter apiAdapter,
            AuthenticationStorage authenticationStorage) {

        mUrisDBAdapter = urisDBAdapter;
        mHostsDBAdapter = hostsDBAdapter;
        mApiAdapter = apiAdapter;

        mAuthenticationStorage = authenticationStorage;
    }

    /**
     * Returns the local id of the host that holds this URI after the call.
     */
    public int addConnection(SshConnection connection) {
        // new local record: no local id, no server id, status 1
        HostDBModel connectionDb =
                connection.getConnectionDBModel(
                        -1L,
                        mUrisDBAdapter.getItemByUriCreateIfNotExist(
                                connection.getUri()).getId(), -1, 1);

        Long idInDatabase;
        // When a host already uses this URI the call becomes an update of that host, and its
        // existing id is returned whatever the update's result.
        HostDBModel sameUriConnectionDb = mHostsDBAdapter.getItemByUriId(connectionDb.getUriId());
        if (sameUriConnectionDb != null) {
            idInDatabase = sameUriConnectionDb.getIdInDatabase();
            updateConnection((int) (long) idInDatabase, connection);
        } else {
            // Otherwise the new host is posted and the id it returns is used.
            idInDatabase = mApiAdapter.postItem(connectionDb);
        }

        return (int) (long) idInDatabase;
    }


    /**
     * Authentication is stored by URI before the host is saved, so it is written whether the host
     * was new or updated, and a new host is sent to the server with it.
     */
    public int addConnection(SshConnectionWithAuthentication connection) {
        mAuthenticationStorage.safeAuthenticationByUri(
                connection.getUri(),
                connection.getAuthentication());

        return addConnection((SshConnection)connection);
    }

    /**
     * Authentication is saved before the update is tried, so it stays stored even if the update is
     * refused.
     */
    public boolean updateConnection(int id, SshConnectionWithAuthentication connection) {
        mAuthenticationStorage.safeAuthenticationByUri(
                connection.getUri(),
                connection.getAuthentication());

        return updateConnection(id, (SshConnection)connection);
    }

    /**
     * With no URI record, returns false and stores nothing. A URI without a host only stores the
     * authentication and returns false; otherwise the host is updated by its id.
     */
    public boolean updateConnection(SshConnectionWithAuthentication connection) {
        boolean isUpdated = false;
        SshUri uri = mUrisDBAdapter.getItemByUri(connection.getUri());

        if (uri != null) {
            HostDBModel model = mHostsDBAdapter.getItemByUriId(uri.getId());
            if (model == null) {
                mAuthenticationStorage.safeAuthenticationByUri(
                        connection.getUri(),
                        connection.getAuthentication());
            } else {
                isUpdated = updateConnection((int)model.getIdInDatabase(), connection);
            }
        }

        return isUpdated;
    }

    /**
     * Updates host id in place, keeping its server id and status; a URI record is created for the
     * new URI if absent, even when the update is then refused.
     */
    public boolean updateConnection(int id, SshConnection connection) {
        SshUri uri = mUrisDBAdapter.getItemByUriCreateIfNotExist(connection.getUri());

        HostDBModel oldConnectionDb = mHostsDBAdapter.getStorageItemByLocalId(id);

        boolean isUpdated;

        // Refused when the host moves to a URI another host already uses: host 5 on URI 2 changing
        // to URI 7, held by host 9, returns false.
        if (uri.getId() != oldConnectionDb.getUriId() &&
                mHostsDBAdapter.getItemByUriId(uri.getId())!=null) {
            isUpdated = false;
        } else {

            HostDBModel newConnectionDb =
                    connection.getConnectionDBModel(
                            (long) id,
                            uri.getId(),
                            oldConnectionDb.getIdOnServer(),
                            oldConnectionDb.getStatus());

            SshUri oldUri = mUrisDBAdapter.getStorageItemByLocalId(oldConnectionDb.getUriId());
            // When the URI changes, authentication stored under the old URI is removed; the
            // overloads with authentication have already stored it under the new one.
            if (oldUri.getId() != uri.getId()) {
                mAuthenticationStorage.removeAuthenticationByUri(oldUri.getURI());
            }
            // True only when putItem returns 1.
            isUpdated = mApiAdapter.putItem(newConnectionDb) == 1;
        }

        return isUpdated;
    }

    /**
     * Loads the stored host by local id and hands the whole model to the API adapter's delete.
     */
    public void deleteConnection(long id) {
        HostDBModel connectionDb = mHostsDBAdapter.getStorageItemByLocalId(id);
        mApiAdapter.deleteItem(connectionDb);
    }

    /**
     * Resolves a host's URI through its URI record id; an unknown host id throws
     * IllegalArgumentException.
     */
    public URI getUriByHostId(long id) {
        SshUri uriItem;

        HostDBModel item = mHostsDBAdapter.getStorageItemByLocalId(id);
        if (item == null) {
            throw new IllegalArgumentException("can not get item by id " + id);
        }

        uriItem = mUrisDBAdapter.getStorageItemByLocalId(item.getUriId());

        return uriItem.getURI();
    }
}
