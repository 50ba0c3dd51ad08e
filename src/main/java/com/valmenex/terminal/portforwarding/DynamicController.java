/*
 * Runs a dynamic forward by owning one DynamicForwarder built on the session's connected JSch
 * session. startPF replaces any running forwarder and throws any exception the new forwarder
 * recorded, and stopPF stops the forwarder and drops it.
 */
package com.valmenex.terminal.portforwarding;

import com.jcraft.jsch.JSchException;

public class DynamicController extends RuleController {

    private DynamicForwarder mDynamicForwarder;

    public DynamicController(PortForwardingSession session, IPFRule rule) {
        super(session, rule);
    }

    @Override
    public Type getType() {
        return Type.Dynamic;
    }

    @Override
    public void stopPF() {
        // The null check makes stopPF do nothing when no forwarder was started or it was already
        // stopped.
        if (mDynamicForwarder != null) {
            mDynamicForwarder.stop();
            mDynamicForwarder = null;
        }
    }

    @Override
    public IPFRule startPF() throws Exception {
        int lport = mRule.getLocalPort();
        String boundAddress = mRule.getBoundAddress();
        if (!sessionIsReady()) {
            throw new JSchException(CUSTOM_MESSAGE);
        }
        // The previous forwarder is stopped before a new one is built, so a second start does not
        // leave the old one running.
        if (mDynamicForwarder != null) {
            mDynamicForwarder.stop();
        }
        mDynamicForwarder = new DynamicForwarder(lport, mSession.getSession(), boundAddress);
        // A failure the forwarder recorded is read back and thrown here, so the session counts the
        // rule as failed; the field still holds that forwarder afterwards.
        Exception e = mDynamicForwarder.getException();
        if (e != null) {
            throw e;
        }
        return mRule;
    }
}
