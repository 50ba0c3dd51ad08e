/*
 * SSH-key sync adapter over ApiAdapterAbstract: keys are stored through the key DB adapter,
 * converted directly into SshKey models and forwarded via SyncServiceHelper's key methods.
 * Deleting a key first detaches it from each uri whose stored authentication refers to it. The
 * adapter's context is used to open that AuthenticationStorage.
 */
package com.server.auditor.ssh.client.api;

import android.content.Context;

import com.server.auditor.ssh.client.api.models.sshkey.SshKey;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

import java.util.List;

public class SshKeyApiAdapter extends ApiAdapterAbstract<SshKeyDBModel, SshKey> {

    private SshKeyDBAdapter mSshKeyDBAdapter;
    /**
     * Used only by deleteItem to build AuthenticationStorage.
     */
    private Context mContext;

    public SshKeyApiAdapter(Context context) {
        mContext = context;
        mSshKeyDBAdapter = SAFactory.getInstance().getSshKeyDbAdapter();
        setApiCaller(new ApiCaller(SAFactory.getInstance().getSyncServiceHelper()));
        setDBAdapter(mSshKeyDBAdapter);
        setToApiConverter(new SshKeyToApiConvertor());
    }

    public SshKeyApiAdapter(SshKeyDBAdapter adapter, SyncServiceHelper syncServiceHelper, Context context) {
        mSshKeyDBAdapter = adapter;
        setApiCaller(new ApiCaller(syncServiceHelper));
        setDBAdapter(mSshKeyDBAdapter);
        setToApiConverter(new SshKeyToApiConvertor());
        mContext = context;
    }

    /**
     * mContext is taken from the adapter instance that created the convertor.
     */
    public SshKeyApiAdapter(SshKeyDBAdapter adapter, SyncServiceHelper syncServiceHelper,
            SshKeyToApiConvertor convertor) {
        mSshKeyDBAdapter = adapter;
        setApiCaller(new ApiCaller(syncServiceHelper));
        setDBAdapter(mSshKeyDBAdapter);
        setToApiConverter(convertor);
        // Works because SshKeyToApiConvertor is a non-static inner class holding its creating
        // adapter, and its private accessor is reachable from this outer class.
        mContext = convertor.getOuterContext();
    }

    @Override
    public void deleteItem(SshKeyDBModel item) {
        AuthenticationStorage authenticationStorage = new AuthenticationStorage(mContext);
        UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();
        List<SshUri> urisList = urisDBAdapter.getAllUris();
        for (SshUri uriItem : urisList) {
            if (authenticationStorage.getKeyIdByUri(uriItem.getURI()) == item.getIdInDatabase()) {
                authenticationStorage.removeKeyByUri(uriItem.getURI());
            }
        }
        super.deleteItem(item);
    }

    /**
     * Conversion needs no lookup. The enclosing adapter reference exists only so getOuterContext
     * can return that adapter's context.
     */
    public class SshKeyToApiConvertor implements ApiAdapterAbstract.ConverterToApi<SshKeyDBModel, SshKey> {
        public SshKey toApiModel(SshKeyDBModel obj) {
            return new SshKey(obj);
        }

        private Context getOuterContext() {
            return mContext;
        }
    }

    /**
     * Passes the ids through in interface order to SyncServiceHelper's key methods.
     */
    private static class ApiCaller implements ApiAdapterInterface<SshKey> {

        private SyncServiceHelper mSyncServiceHelper;

        public ApiCaller(SyncServiceHelper helper) {
            mSyncServiceHelper = helper;
        }

        public void postItem(SshKey item, int idInDb) {
            mSyncServiceHelper.postSshKey(item, idInDb);
        }

        public void putItem(SshKey item, int idOnServer, int idInDb) {
            mSyncServiceHelper.putSshKey(item, idOnServer, idInDb);
        }

        public void deleteItem(int idOnServer, int idInDb) {
            mSyncServiceHelper.deleteSshKey(idOnServer, idInDb);
        }
    }
}
