/*
 * Opens and closes a local forward with the JSch session's setPortForwardingL and
 * delPortForwardingL, keyed by the rule's bound address and local port.
 */
package com.valmenex.terminal.portforwarding;

import com.jcraft.jsch.JSchException;

public class LocalRuleController extends RuleController {

    public LocalRuleController(PortForwardingSession session, IPFRule rule) {
        super(session, rule);
    }

    @Override
    public Type getType() {
        return Type.Local;
    }

    @Override
    public void stopPF() throws JSchException {
        // Uses the rule's current local port, which startPF has already replaced with the port
        // actually bound.
        mSession.getSession().delPortForwardingL(mRule.getBoundAddress(), mRule.getLocalPort());
    }

    @Override
    public IPFRule startPF() throws Exception {
        String boundAddress = mRule.getBoundAddress();
        int lport = mRule.getLocalPort();
        String host = mRule.getHost();
        int rport = mRule.getRemotePort();
        if (!sessionIsReady()) {
            throw new JSchException(CUSTOM_MESSAGE);
        }
        // JSch returns the local port it bound, which differs from the request when the rule asked
        // for port 0. Writing it back lets the session check isLocalPortChanged and pass the
        // updated rule to its listener.
        lport = mSession.getSession().setPortForwardingL(boundAddress, lport, host, rport);
        mRule.setLocalPort(lport);
        return mRule;
    }
}
