/*
 * Wraps a SftpSessionRemoteChannel as an ISession and runs the connect step on a new thread,
 * reporting the outcome to an optional SessionStateChanged listener. connect marks the channel
 * connected in the background; if disconnect has already run, the channel is set back to not
 * connected and onConnect is not called. disconnect only drops the listener and sets the cancel
 * flag.
 */
package com.valmenex.terminal.sftp;

import com.valmenex.terminal.ISession;
import com.valmenex.terminal.SessionStateChanged;
import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.ssh.SshClient;
import com.jcraft.jsch.Session;

import java.io.File;

public class SftpSession implements ISession {
	private SftpSessionRemoteChannel mSftpSessionChannel;
	private SessionStateChanged mOnSessionStateChanged;
	private Runnable 				mConnectRunnable;
	private Thread 					mConnectThread;
	/**
	 * Written by disconnect and read on the connect thread, so volatile makes the write visible
	 * there. It is never reset, so a connect after disconnect always reverts itself.
	 */
	private volatile boolean 		mIsConnectionCanceled = false;

	public SftpSession(SftpSessionRemoteChannel sftpSessionChannel) {
		mSftpSessionChannel = sftpSessionChannel;
		init();
	}

	private void init() {
		mConnectRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					// Anything thrown here goes to the catch, which notifies the listener if one
					// is set and always the global caught-exception callback.
					mSftpSessionChannel.setConnected(true);
					if (mIsConnectionCanceled) {
						mSftpSessionChannel.setConnected(false);
					} else {
						if (mOnSessionStateChanged != null) {
							mOnSessionStateChanged.onConnect();
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					if (mOnSessionStateChanged != null) {
						mOnSessionStateChanged.onConnectionFailed(e);
					}
					CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
				}
			}
		};
	}
	
	@Override
	public void connect() {
		// Each call starts a fresh thread running the same runnable.
		mConnectThread = new Thread(mConnectRunnable);
		mConnectThread.start();
	}

	@Override
	public void disconnect() {
		// With the listener cleared, a connect still running reports nothing; the flag makes it
		// undo the connected state.
		mOnSessionStateChanged = null;
		mIsConnectionCanceled = true;
	}

	@Override
	public Session getSession() {
		return mSftpSessionChannel.getSession();
	}

	@Override
	public SshClient getClient() {
		return mSftpSessionChannel;
	}

	public void setKnownHostsFile(File input) {
		mSftpSessionChannel.setKnownHostsFile(input);
	}
	
	public void setOnSessionStateChangedListener(
			SessionStateChanged onSessionStateChanged) {
		this.mOnSessionStateChanged = onSessionStateChanged;
	}

	public SessionStateChanged getSessionStateChangedListener() {
		return mOnSessionStateChanged;
	}

}
