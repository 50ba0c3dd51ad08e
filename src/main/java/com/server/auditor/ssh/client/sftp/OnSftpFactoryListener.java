/*
 * Notified by SftpFactory when the SSH service binding can be used.
 */
package com.server.auditor.ssh.client.sftp;

public interface OnSftpFactoryListener {

	public void onServiceAvailabele();

}
