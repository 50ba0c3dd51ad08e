/*
 * Port forwarding rule row holder; isActive reads the state straight from the attached rule.
 */
package com.server.auditor.ssh.client.models.viewholders;

import com.server.auditor.ssh.client.models.PFRuleViewItem;

public class PFRuleViewHolder extends ConnectionViewHolder {
    public PFRuleViewItem rule;
    public boolean isActive(){
        // Throws NullPointerException if rule has not been assigned yet.
        return rule.isActive();
    }
}
