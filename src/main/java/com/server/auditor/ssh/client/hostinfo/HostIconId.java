/*
 * Pairs an icon's active drawable id with its inactive one; the constructor takes the active id
 * first.
 */
package com.server.auditor.ssh.client.hostinfo;

public class HostIconId {
	int mInactive;
	int mActive;

	HostIconId(int ActiveIconId, int inactiveIconId) {
		mInactive = inactiveIconId;
		mActive = ActiveIconId;
	}
	public int getActiveId() {return mActive;}
	public int getInactiveId() {return mInactive;}
}
