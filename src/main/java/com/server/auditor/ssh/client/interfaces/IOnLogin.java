/*
 * Delivers a login outcome flag together with an ApiKey.
 */
package com.server.auditor.ssh.client.interfaces;

import com.server.auditor.ssh.client.api.models.ApiKey;

public interface IOnLogin {
	public void onLogin(boolean result, ApiKey apiKey);
}
