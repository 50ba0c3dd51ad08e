package com.server.auditor.ssh.client.ssh;

import android.content.SharedPreferences;

/**
 * SSH timing and compression settings read from preferences, with defaults kept when a value is
 * missing or not a number.
 */
public class SshSessionParameters {

    private int mKeepAliveInterval = 60;
	private int mKeepAliveMaxCount = 1;
	private int mTimeout = 60;
	private int mLevelCompression = 0;

	public SshSessionParameters() {
	}

	SshSessionParameters(SharedPreferences sp) {
		init(sp);
	}

	public void init(SharedPreferences sp) {
		// These three are stored as strings, so each is parsed separately below.
		String keepAliveIntervalSetting = sp.getString("keep_alive_interval", String.valueOf(60));
		String keepAliveMaxCountSetting = sp.getString("keep_alive_max_count", String.valueOf(1));
		String timeoutSetting = sp.getString("ssh_connection_timeout", String.valueOf(60));

		mLevelCompression = sp.getInt("compression_level_new", 0);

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
