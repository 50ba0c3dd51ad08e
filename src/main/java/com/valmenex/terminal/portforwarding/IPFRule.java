/*
 * A forwarding rule as the controllers read it: bound address, ports and host, a type string that
 * RuleController maps to a controller kind, and the id that PortForwardingSession keys controllers
 * by.
 */
package com.valmenex.terminal.portforwarding;

public interface IPFRule {

    public String getBoundAddress();

    public int getLocalPort();

    public String getHost();

    public int getRemotePort();

    public String getType();

    public int getId();

    public boolean isLocalPortChanged();

    public void setLocalPort(int localPort);

    public void setDescription();

    public boolean isAutoForwarding();
}
