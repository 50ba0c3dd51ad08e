/*
 * Receives the summed size of the chosen files once it is calculated.
 */
package com.server.auditor.ssh.client.sftp;

public interface OnSftpCalcSizeListener {

    public void onCalculateSizeChoosenFilesFinished(long totalSize);

}
