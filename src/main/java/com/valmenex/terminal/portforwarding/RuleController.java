/*
 * Base class for the three forward kinds. It holds the owning session and the rule, offers
 * sessionIsReady for subclasses to check before starting, and in createController builds the
 * matching subclass from the rule's type string through TYPES_MAP. Subclasses implement startPF
 * and stopPF against the session's JSch Session.
 */
package com.valmenex.terminal.portforwarding;

import com.jcraft.jsch.JSchException;

import java.util.HashMap;
import java.util.Map;

abstract public class RuleController {

    public static final String LOCAL = "Local Rule";
    public static final String REMOTE = "Remote Rule";
    public static final String DYNAMIC = "Dynamic Rule";

    protected IPFRule mRule;

    protected PortForwardingSession mSession;

    protected static final String CUSTOM_MESSAGE = "Sorry, can not create port forwarding.";
    protected static final String TAG = "RuleController";

    /**
     * Maps the three rule-type strings to Type; a rule's getType must return one of these strings
     * exactly for createController to pick a controller.
     */
    public static Map<String, Type> TYPES_MAP = new HashMap<String, Type>();

    static {
        TYPES_MAP.put(LOCAL, Type.Local);
        TYPES_MAP.put(REMOTE, Type.Remote);
        TYPES_MAP.put(DYNAMIC, Type.Dynamic);
    }


    protected RuleController(PortForwardingSession session, IPFRule rule) {
        mSession = session;
        mRule = rule;
    }

    public IPFRule getRule() {
        return mRule;
    }

    public PortForwardingSession getSession() {
        return mSession;
    }

    public boolean sessionIsReady() {
        // The checks run in order, so a null session or a null JSch session gives false instead of
        // throwing; every startPF throws JSchException with CUSTOM_MESSAGE when this is false.
        return mSession != null && mSession.getSession() != null && mSession.getSession().isConnected();
    }

    public abstract Type getType();

    public abstract void stopPF() throws JSchException;

    public abstract IPFRule startPF() throws Exception;

    public static RuleController createController(PortForwardingSession session, IPFRule rule) {

        RuleController controller = null;

        // For example, a rule whose type is "Remote Rule" gets a RemoteRuleController. The
        // controller is only built here; the caller starts it.
        switch (TYPES_MAP.get(rule.getType())) {
            case Local:
                controller = new LocalRuleController(session, rule);
                break;
            case Remote:
                controller = new RemoteRuleController(session, rule);
                break;
            case Dynamic:
                controller = new DynamicController(session, rule);
                break;
            default:
                throw new IllegalArgumentException(String.format("Rule Type %s is now allowed", rule.getType()));
        }

        return controller;
    }

    enum Type { Local, Remote, Dynamic };
}
