/*
 * Opens and closes a remote forward with the JSch session's setPortForwardingR and
 * delPortForwardingR. The server listens on the rule's remote port, and connections are sent to
 * the rule's host and local port from this side.
 */
package com.valmenex.terminal.portforwarding;

import com.jcraft.jsch.JSchException;

public class RemoteRuleController extends RuleController {

    public RemoteRuleController(PortForwardingSession session, IPFRule rule) {
        super(session, rule);
    }

    @Override
    public Type getType() {
        return Type.Remote;
    }

    @Override
    public void stopPF() throws JSchException {
        // Removal is keyed by the remote port, since that is the port the server listens on.
        mSession.getSession().delPortForwardingR(mRule.getBoundAddress(), mRule.getRemotePort());
    }

    @Override
    public IPFRule startPF() throws JSchException {
        String boundAddress = mRule.getBoundAddress();
        int lport = mRule.getLocalPort();
        String host = mRule.getHost();
        int rport = mRule.getRemotePort();
        if (!sessionIsReady()) {
            throw new JSchException(CUSTOM_MESSAGE);
        }
        // The argument order is the reverse of the local case: the remote port comes first, then
        // the host and local port that connections go to. The rule is returned unchanged.
        mSession.getSession().setPortForwardingR(boundAddress, rport, host, lport);
        return mRule;
    }
}
