package com.server.auditor.ssh.client.sftp;

public interface OnSftpConnectionListener {
    /**
     * SftpSession is connected and ready to use
     * Send SftpManager as parameter
     *
     * @param manager the manager for the connected session
     */
    public void onSessionConnected(SftpManager manager);

    /**
     * Receives the failure message, which may be null when the exception has none.
     */
    public void onSessionConnectionFailed(String exception_message);

}
