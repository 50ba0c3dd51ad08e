/*
 * Wraps JSshClient so the forwarding session can open or close the SSH connection with one call:
 * setConnected(true) connects and then calls onSshConnectionStateChanged, setConnected(false)
 * disconnects, and isOpened returns isConnected. The two constructors choose password or key
 * authentication and pass every setting to the superclass unchanged.
 */
package com.valmenex.terminal.portforwarding;

import com.valmenex.terminal.ssh.IConcurrentUserInfo;
import com.valmenex.terminal.ssh.JSshClient;
import com.jcraft.jsch.JSchException;

public class PortForwardingSessionChannel extends JSshClient {

    public PortForwardingSessionChannel(IConcurrentUserInfo sshUserInfo, String hostName,
            int port, String userName, String password,
            int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeout) throws JSchException {
        super(sshUserInfo, hostName, port, userName, password, keepAliveIntervalSeconds, keepAliveMaxCount, timeout);
    }

    public PortForwardingSessionChannel(IConcurrentUserInfo sshUserInfo, String hostName,
            int port, String userName, String publicKey, String passphrase, String privateKey,
            int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeout) throws JSchException {
        super(sshUserInfo, hostName, port, userName, publicKey, passphrase, privateKey,
                keepAliveIntervalSeconds, keepAliveMaxCount, timeout);
    }

    public void setConnected(boolean connected) throws Exception {
        if (connected) {
            connect();
            // Called only after connect returns without throwing, so a failed connect propagates
            // to the caller before this runs; the disconnect branch makes no such call.
            onSshConnectionStateChanged(connected);
        } else {
            disconnect();
        }
    }

    public boolean isOpened() {
        return isConnected();
    }
}
