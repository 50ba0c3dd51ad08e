/*
 * Rule-specific sync adapter: the base class stores each rule through the rules DB adapter and
 * forwards it via SyncServiceHelper's rule methods. The converter sends a rule only once its host
 * has a server id.
 */
package com.server.auditor.ssh.client.api;

import android.content.Context;

import com.server.auditor.ssh.client.api.models.pfrule.RuleWithServerId;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

public class PFApiAdapter extends ApiAdapterAbstract<RuleDBModel, RuleWithServerId> {

    private PFRulesDBAdapter mRulesDBAdapter;
    /**
     * Read by the inner RuleToApiConvertor through its enclosing instance.
     */
    private HostsDBAdapter mHostsDBAdapter;

    /**
     * The hosts adapter is assigned after the convertor is set. This works because the convertor
     * reads the field only when toApiModel runs.
     */
    public PFApiAdapter(Context context) {
        mRulesDBAdapter = SAFactory.getInstance().getPFRulesDbAdapter();
        setApiCaller(new ApiCaller(SAFactory.getInstance().getSyncServiceHelper()));
        setDBAdapter(mRulesDBAdapter);
        setToApiConverter(new RuleToApiConvertor());
        mHostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
    }

    public PFApiAdapter(Context context, SyncServiceHelper syncServiceHelper,
            PFRulesDBAdapter pfRulesDBAdapter) {
        mRulesDBAdapter = pfRulesDBAdapter;
        setApiCaller(new ApiCaller(syncServiceHelper));
        setDBAdapter(mRulesDBAdapter);
        setToApiConverter(new RuleToApiConvertor());
        mHostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
    }

    private static class ApiCaller implements ApiAdapterInterface<RuleWithServerId> {

        private SyncServiceHelper mSyncServiceHelper;

        public ApiCaller(SyncServiceHelper helper) {
            mSyncServiceHelper = helper;
        }

        public void postItem(RuleWithServerId item, int idInDb) {
            mSyncServiceHelper.postRule(item, idInDb);
        }

        public void putItem(RuleWithServerId item, int idOnServer, int idInDb) {
            mSyncServiceHelper.putRule(item, idOnServer, idInDb);
        }

        public void deleteItem(int idOnServer, int idInDb) {
            mSyncServiceHelper.deleteRule(idOnServer, idInDb);
        }
    }

    private class RuleToApiConvertor implements ApiAdapterAbstract.ConverterToApi<RuleDBModel, RuleWithServerId> {
        public RuleWithServerId toApiModel(RuleDBModel obj) {
            // Returns null when the host row is missing or its server id is -1, so the base class
            // saves the rule locally but sends nothing. For example, a rule on a host not yet
            // posted stays local. A later putItem reruns this check and posts the rule if the host
            // has since received a server id.
            HostDBModel connectionDb = mHostsDBAdapter.getStorageItemByLocalId(obj.getHostId());
            return connectionDb!=null && connectionDb.getIdOnServer()!=-1
                    ? new RuleWithServerId(obj, connectionDb) : null;
        }
    }
}
