package com.server.auditor.ssh.client.models;

import com.server.auditor.ssh.client.database.models.RuleDBModel;

import java.net.URI;

/**
 * A port forwarding rule as a list shows it: the host it runs on, the rule and whether it is
 * running.
 */
public class PFRuleViewItem extends ConnectionViewItem {

    private final RuleDBModel mRule;
    private final boolean mIsActive;

    public PFRuleViewItem(URI uri, String alias, String colorScheme, int fontSize, String charset,
                          RuleDBModel rule, boolean isActive) {
        super(uri, alias, colorScheme, fontSize, charset, rule.getIdInDatabase(), null);
        mRule = rule;
        mIsActive = isActive;
    }

    public boolean isActive() {
        return mIsActive;
    }

    public String getType() {
        return mRule.getType();
    }

    /**
     * Where the rule listens and where it forwards to; a remote rule listens on the server.
     */
    public String getDescription() {
        if ("Dynamic Rule".equals(mRule.getType())) {
            return String.format("%s:%d", mRule.getBoundAddress(), mRule.getLocalPort());
        } else if ("Remote Rule".equals(mRule.getType())) {
            return String.format("%s:%d -> %s:%d", mRule.getBoundAddress(), mRule.getRemotePort(),
                    mRule.getHost(), mRule.getLocalPort());
        }
        return String.format("%s:%d -> %s:%d", mRule.getBoundAddress(), mRule.getLocalPort(),
                mRule.getHost(), mRule.getRemotePort());
    }

    public RuleDBModel getDBModel(int hostId, int idOnServer, int status) {
        return new RuleDBModel(hostId, mRule.getType(), mRule.getBoundAddress(),
                mRule.getLocalPort(), mRule.getHost(), mRule.getRemotePort(),
                mRule.isAutoForwarding(), getId(), idOnServer, status);
    }
}
