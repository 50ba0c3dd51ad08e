/*
 * Single callback that signals regenerated crypto specs are finished.
 */
package com.server.auditor.ssh.client.interfaces;

public interface IOnRegeneratedCryptoSpecsFinished {
	public void regeneratedCryptoSpecsFinished();
}
