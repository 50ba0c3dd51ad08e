/*
 * Extends JSch's SftpProgressMonitor with a stop call, a continue check and a total size.
 */
package com.server.auditor.ssh.client.sftp;

import com.jcraft.jsch.SftpProgressMonitor;

public interface SftpTransferProgressMonitor extends SftpProgressMonitor {
    void stop();
    boolean isContinue();
    void totalSize(long totalSize);
}
