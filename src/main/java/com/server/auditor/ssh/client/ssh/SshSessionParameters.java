/*
 * Holds SSH tuning values: keep-alive interval, keep-alive max count, timeout and compression
 * level. They start from SshConstants defaults and can be reloaded from SharedPreferences by init.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.SharedPreferences;

import com.server.auditor.ssh.client.models.SshConstants;

public class SshSessionParameters {

    private int mKeepAliveInterval = SshConstants.PreferencesConstants.DEFAULT_KEEP_ALIVE_INTERVAL;
	private int mKeepAliveMaxCount = SshConstants.PreferencesConstants.DEFAULT_KEEP_ALIVE_MAX_COUNT;
	private int mTimeout = SshConstants.PreferencesConstants.DEFAULT_TIMEOUT;
	/**
	 * Stays 0 unless the "compression_level_new" preference holds another int.
	 */
	private int mLevelCompression = 0;

	public SshSessionParameters() {
	}

	SshSessionParameters(SharedPreferences sp) {
		init(sp);
	}

	public void init(SharedPreferences sp) {
		// These three preferences are stored as strings, with their defaults given in string form,
		// so each is parsed on its own.
		String keepAliveIntervalSetting = sp.getString("keep_alive_interval", String.valueOf(SshConstants.PreferencesConstants.DEFAULT_KEEP_ALIVE_INTERVAL));
		String keepAliveMaxCountSetting = sp.getString("keep_alive_max_count", String.valueOf(SshConstants.PreferencesConstants.DEFAULT_KEEP_ALIVE_MAX_COUNT));
		String timeoutSetting = sp.getString("ssh_connection_timeout", String.valueOf(SshConstants.PreferencesConstants.DEFAULT_TIMEOUT));

		mLevelCompression = sp.getInt("compression_level_new", 0);

		// A value that fails to parse leaves the field as it was, either the constant default or
		// what an earlier init set; for example, "abc" keeps the previous interval.
		try {
			mKeepAliveInterval = Integer.parseInt(keepAliveIntervalSetting);
		} catch (NumberFormatException e) {
		}

		try {
			mKeepAliveMaxCount = Integer.parseInt(keepAliveMaxCountSetting);
		} catch (NumberFormatException e) {
		}

		try {
			mTimeout = Integer.parseInt(timeoutSetting);
		} catch (NumberFormatException e) {
		}
	}

	public int getKeepAliveInterval() {
		return mKeepAliveInterval;
	}

	public int getKeepAliveMaxCount() {
		return mKeepAliveMaxCount;
	}

	public int getLevelCompression() {
		return mLevelCompression;
	}

	public int getTimeout() {
		return mTimeout;
	}
}
