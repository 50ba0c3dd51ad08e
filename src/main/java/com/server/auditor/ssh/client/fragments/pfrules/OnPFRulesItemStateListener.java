/*
 * Handles list actions on saved port-forwarding rules: edit, toggling auto-run, delete, starting
 * one rule, and starting many rules grouped by host. Rules are read through PFRulesDBAdapter,
 * deleted through PFApiAdapter, and started or stopped through CurrentSshConnectionsManager.
 * Changes and errors are reported through NotifyPFRulesChanger. Subclasses supply onEdit(int,
 * RuleDBModel), which the other rule edit paths call. The caller-owned list of running rules is
 * only read here, to refuse starting a rule twice.
 */
package com.server.auditor.ssh.client.fragments.pfrules;

import android.util.SparseArray;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.api.PFApiAdapter;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.interfaces.IOnChangeItemState;
import com.server.auditor.ssh.client.interfaces.SAPFRule;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.PFRuleViewItem;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.models.viewholders.ConnectionViewHolder;
import com.server.auditor.ssh.client.models.viewholders.PFRuleViewHolder;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public abstract class OnPFRulesItemStateListener implements IOnChangeItemState {
    private final NotifyPFRulesChanger mNotifier;
    private final CurrentSshConnectionsManager mCurrentConnectionsManager;
    private final PFRulesDBAdapter mPFRulesDbAdapter;
    private final PFApiAdapter mPFApiAdapter;
    /**
     * Rules currently running; the caller owns and updates it, and this class only reads it.
     */
    private final List<PFRuleViewItem> mCurrentPFRules;

    public OnPFRulesItemStateListener(NotifyPFRulesChanger notifier,
                                      CurrentSshConnectionsManager currentConnectionsManager,
                                      List<PFRuleViewItem> currentPFRules,
                                      PFRulesDBAdapter manager) {
        this.mNotifier = notifier;
        this.mCurrentConnectionsManager = currentConnectionsManager;
        this.mPFRulesDbAdapter = manager;
        // The API adapter is taken from the factory singleton and not passed in like the other
        // collaborators.
        this.mPFApiAdapter = SAFactory.getInstance().getPFRulesApiAdapter();
        this.mCurrentPFRules = currentPFRules;
    }

    @Override
    public Authentication onGetAuthentication(URI uri) {
        // Rules need no credentials here, so no authentication is supplied.
        return null;
    }

    @Override
    public void onEdit(int id, SshConnectionWithAuthentication rule) { }

    @Override
    public void onEdit(int id, SshConnection connection) { }

    /**
     * The view item does not supply the host id, server id or status, so the stored model is
     * loaded to supply them before the edit is passed on.
     */
    public void onEdit(PFRuleViewItem rule) {
        RuleDBModel oldModel = mPFRulesDbAdapter.getStorageItemByLocalId(rule.getId());
        RuleDBModel db = rule.getDBModel((int) oldModel.getHostId(), oldModel.getIdOnServer(),
                oldModel.getStatus());
        onEdit((int)rule.getId(), db);
    }

    /**
     * Flips the auto-run flag in storage, then asks the list to refresh.
     */
    public void toogleAutoRunState(PFRuleViewItem rule) {
        mPFRulesDbAdapter.toggleAutoRun(rule.getId());
        mNotifier.notifyPFRulesChanged();
    }

    @Override
    public void onEdit(int id) {
        // Looks up the adapter through the factory instead of using the field; the result is
        // passed to the abstract onEdit.
        PFRulesDBAdapter pfRulesDBAdapter = SAFactory.getInstance().getPFRulesDbAdapter();
        RuleDBModel rule = pfRulesDBAdapter.getStorageItemByLocalId(id);
        onEdit(id, rule);
    }

    @Override
    public void onDelete(long id) {
        // Stops any running forwarding for the rule first, then deletes the stored rule through
        // the API adapter and refreshes once.
        mCurrentConnectionsManager.stopPFRule(id);
        RuleDBModel ruleDBModel = mPFRulesDbAdapter.getStorageItemByLocalId(id);
        mPFApiAdapter.deleteItem(ruleDBModel);
        mNotifier.notifyPFRulesChanged();
    }

    public abstract void onEdit(int id, RuleDBModel rule);

    @Override
    public void onClone(ConnectionViewHolder viewHolder) {
        // Rules cannot be duplicated, so this throws an Error instead of doing nothing.
        throw new NoSuchMethodError("PF state listener must not create duplicate");
    }

    @Override
    public void onDelete(long[] array) {
        // Each id is stopped and deleted in turn, and the list is refreshed only once after the
        // loop.
        for (long id : array) {
            mCurrentConnectionsManager.stopPFRule(id);
            RuleDBModel ruleDBModel = mPFRulesDbAdapter.getStorageItemByLocalId(id);
            mPFApiAdapter.deleteItem(ruleDBModel);
        }

        mNotifier.notifyPFRulesChanged();
    }

    @Override
    public void onChangeAndConnect(ConnectionViewHolder connection) {
    }

    @Override
    public void onConnectToSelect(ConnectionViewHolder viewHolder) {
        EasyTracker.getTracker().sendEvent("OnPFRulesItemStateListener", "onConnectToSelected", "", 0L);
        ArrayList<SAPFRule> array = new  ArrayList<SAPFRule>();

        // Only rule view holders carry the PFRuleViewItem needed below.
        if (!(viewHolder instanceof PFRuleViewHolder)) {
            throw new IllegalArgumentException("This call back created for serving to pf rules");
        }
        PFRuleViewItem rule = ((PFRuleViewHolder) viewHolder).rule;

        // reject of running already started rules
        for (PFRuleViewItem i : this.mCurrentPFRules) {
            if (i.getId() == rule.getId()) {
                mNotifier.onError("This Rule already started");
                return;
            }
        }

        RuleDBModel db = mPFRulesDbAdapter.getStorageItemByLocalId(rule.getId());
        // The rule is rebuilt with the stored host id, server id and status, then started on that
        // host as a one-element list.
        array.add(rule.getDBModel((int)db.getHostId(), db.getIdOnServer(), db.getStatus()));
        this.mCurrentConnectionsManager.connectAndStartRules(db.getHostId(), array);
    }

    /**
     * Groups the rules by host so each host gets a single connectAndStartRules call. Example:
     * rules on hosts 3, 3 and 8 lead to two calls, one for host 3 with two rules and one for host
     * 8 with one rule.
     */
    public void runManyRules(List<Long> rulesIds) {
        List<RuleDBModel> rules = mPFRulesDbAdapter.getRulesInArrayOrderByHosts(rulesIds);

        SparseArray<ArrayList<SAPFRule>> sortedContent = new SparseArray<ArrayList<SAPFRule>>();
        for (RuleDBModel rule: rules) {
            int uriId = (int) rule.getHostId();
            ArrayList<SAPFRule> list =  sortedContent.get(uriId);
            if (list == null) {
                list = new ArrayList<SAPFRule>();
            }
            list.add(rule);
            // The put is needed when the list was just created; putting an existing list again
            // replaces it with itself.
            sortedContent.put(uriId, list);
        }

        // SparseArray keys are kept sorted, so hosts are started in ascending id order.
        for (int i = 0; i < sortedContent.size(); i++) {
            int key = sortedContent.keyAt(i);
            mCurrentConnectionsManager.connectAndStartRules(key, sortedContent.get(key));
        }
    }

    @Override
    public void onAddConnectionToHost(ConnectionViewHolder connection) {
    }

    public interface NotifyPFRulesChanger {
        void notifyPFRulesChanged();
        void onError(String errorMessage);
    }
}
