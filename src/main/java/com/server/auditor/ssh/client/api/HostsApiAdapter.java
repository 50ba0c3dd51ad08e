/*
 * Host-specific sync adapter that wires three things into the base class: the host DB adapter, an
 * ApiCaller forwarding to SyncServiceHelper's host methods, and a converter that joins each host
 * with its uri and stored credentials. The constructors differ only in which of these come from
 * SAFactory and which are passed in. Each sets the caller, the DB adapter and the converter, so
 * every instance is ready for post, put and delete once built.
 */
package com.server.auditor.ssh.client.api;

import android.content.Context;

import com.server.auditor.ssh.client.api.models.connection.ConnectionWithKeyId;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

@SuppressWarnings("unused")
public class HostsApiAdapter extends ApiAdapterAbstract<HostDBModel, ConnectionWithKeyId> {

    /**
     * The same adapter instance that is handed to the base class through setDBAdapter.
     */
    private HostsDBAdapter mHostsDBAdapter;

    /**
     * Takes everything from the SAFactory singleton; the context serves only to create the
     * AuthenticationStorage.
     */
    public HostsApiAdapter(Context context) {
        mHostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
        setApiCaller(new ApiCaller(SAFactory.getInstance().getSyncServiceHelper()));
        setDBAdapter(mHostsDBAdapter);
        AuthenticationStorage authStorage = new AuthenticationStorage(context);
        UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();
        setToApiConverter(new ConnectionToApiConvertor(authStorage, urisDBAdapter));
    }

    public HostsApiAdapter(Context context, SyncServiceHelper syncServiceHelper) {
        mHostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
        setApiCaller(new ApiCaller(syncServiceHelper));
        setDBAdapter(mHostsDBAdapter);
        AuthenticationStorage authStorage = new AuthenticationStorage(context);
        UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();
        setToApiConverter(new ConnectionToApiConvertor(authStorage, urisDBAdapter));
    }

    /**
     * Fully injected variant that uses no SAFactory lookups; the given uri adapter and storage go
     * into a new convertor.
     */
    public HostsApiAdapter(UrisDBAdapter urisDBAdapter, HostsDBAdapter hostsDBAdapter,
            SyncServiceHelper syncServiceHelper, AuthenticationStorage authStorage) {
        mHostsDBAdapter = hostsDBAdapter;
        setApiCaller(new ApiCaller(syncServiceHelper));
        setDBAdapter(mHostsDBAdapter);
        setToApiConverter(new ConnectionToApiConvertor(authStorage, urisDBAdapter));
    }

    /**
     * Accepts a ready convertor, so the uri adapter and storage it reads are whatever the caller
     * built it with.
     */
    public HostsApiAdapter(HostsDBAdapter hostsDBAdapter,
            SyncServiceHelper syncServiceHelper, ConnectionToApiConvertor convertor) {
        mHostsDBAdapter = hostsDBAdapter;
        setApiCaller(new ApiCaller(syncServiceHelper));
        setDBAdapter(mHostsDBAdapter);
        setToApiConverter(convertor);
    }

    private static class ApiCaller implements ApiAdapterInterface<ConnectionWithKeyId> {

        private SyncServiceHelper mSyncServiceHelper;

        public ApiCaller(SyncServiceHelper helper) {
            mSyncServiceHelper = helper;
        }

        public void postItem(ConnectionWithKeyId item, int idInDb) {
            mSyncServiceHelper.postHost(item, idInDb);
        }

        /**
         * Passes the local id before the server id to putHost, the reverse of the order in this
         * interface and in the rule and key callers.
         */
        public void putItem(ConnectionWithKeyId item, int idOnServer, int idInDb) {
            mSyncServiceHelper.putHost(item, idInDb, idOnServer);
        }

        public void deleteItem(int idOnServer, int idInDb) {
            mSyncServiceHelper.deleteHost(idOnServer, idInDb);
        }
    }

    public static class ConnectionToApiConvertor implements ApiAdapterAbstract.ConverterToApi<HostDBModel, ConnectionWithKeyId> {
        private AuthenticationStorage mAuthStorage;
        private UrisDBAdapter mUrisDBAdapter;
        public ConnectionToApiConvertor(AuthenticationStorage authStorage, UrisDBAdapter urisDBAdapter) {
            mAuthStorage = authStorage;
            mUrisDBAdapter = urisDBAdapter;
        }

        /**
         * Throws if the host's uri row is missing or no authentication is stored for its uri,
         * since both are dereferenced. The stored password and key go into the model alongside the
         * host.
         */
        public ConnectionWithKeyId toApiModel(HostDBModel obj){
            SshUri uri = mUrisDBAdapter.getStorageItemByLocalId(obj.getUriId());
            Authentication auth = mAuthStorage.getAuthenticationForUri(uri.getURI());
            return new ConnectionWithKeyId(uri.getURI(), obj, auth.getPassword(), auth.getSshKey());
        }
    }
}
