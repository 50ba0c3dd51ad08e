/*
 * Adapts the JSch-based shell client to ISessionChannel. An OnSshAnswer built in the instance
 * initializer forwards output and error text to the standard-streams listener and turns connection
 * changes into onConnect or onDisconnect calls. setConnected attaches that answer listener before
 * connecting and detaches it after disconnecting. Width, height, color scheme and font size are
 * only stored here for callers to read back.
 */
package com.valmenex.terminal;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.ssh.IConcurrentUserInfo;
import com.valmenex.terminal.ssh.JSshShellClient;
import com.valmenex.terminal.ssh.OnSshAnswer;

public class SshSessionChannel extends JSshShellClient implements ISessionChannel {
	private OnSshAnswer mOnSshAnswer;
	private SshSessionStateChanged mOnTerminalSessionStateChanged;
	private OnStandardStreamsEvent mOnStandardStreamsListener;
	private int mChannelWidth;
	private int mChannelHeight;
	private String mColorScheme;
	private int mFontSize;

	{
		// The callbacks read the listener fields each time they fire, so setting or removing a
		// listener later takes effect without re-registering this object.
		mOnSshAnswer = new OnSshAnswer() {
			@Override
			public void OnAnswerData(String data) {
				if (mOnStandardStreamsListener != null)
					mOnStandardStreamsListener.onStdOut(data);
			}

			@Override
			public void OnConnectionStateChanged(boolean isConnected) {
				onSessionStateChanged(isConnected);
			}

			@Override
			public void OnSshError(Exception ex) {
				// An exception may have a null message; falling back to toString keeps msg
				// non-null so its length can be passed along.
				final String msg = ex.getMessage() != null ? ex.getMessage() : ex.toString();
				if (mOnStandardStreamsListener != null)
					mOnStandardStreamsListener.onStdErr(msg, msg.length());
			}
		};
	}

	public SshSessionChannel(String connectionString, int port, String login,
			String password, String charset, IConcurrentUserInfo userInfo, int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeoutSeconds)
			throws Exception {
		super(connectionString, port, login, password, charset, keepAliveIntervalSeconds, keepAliveMaxCount, timeoutSeconds);
		setSpecificUserInfo(userInfo);
	}
	
	public SshSessionChannel(String connectionString, int port, String login,
			String password, String passPhrase, String certificateFilePath, String charset,
			IConcurrentUserInfo userInfo, int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeoutSeconds) throws Exception {
		super(connectionString, port, login, password, passPhrase, certificateFilePath, charset, keepAliveIntervalSeconds, keepAliveMaxCount, timeoutSeconds);
		setSpecificUserInfo(userInfo);
	}

	/**
	 * The else belongs to the inner if; with no listener set, state changes are dropped.
	 */
	private void onSessionStateChanged(boolean isConnected) {
		if (mOnTerminalSessionStateChanged != null)
			if (isConnected)
				mOnTerminalSessionStateChanged.onConnect();
			else
				mOnTerminalSessionStateChanged.onDisconnect();
	}

	@Override
	public void setConnected(boolean state) throws Exception {
		if (state) {
			// The answer listener is attached before connect and removed after disconnect so that
			// data and state events raised during those calls can reach it.
			setOnSshAnswerListener(mOnSshAnswer);
			connect();
		} else {
			disconnect();
			removeOnSshAnswerListener();
		}
	}

	@Override
	public boolean isOpened() {
		return super.isConnected();
	}

	public void sendBytes(byte[] data) {
		// Bytes sent while not connected are discarded without notice.
		if (isConnected())
			super.sendBytes(data);
	}

	@Override
	public void setOnStandardStreamsListener(
			OnStandardStreamsEvent onStandardStreamsEventListener) {
		mOnStandardStreamsListener = onStandardStreamsEventListener;
	}

	@Override
	public int getWidth() {
		return mChannelWidth;
	}

	@Override
	public int getHeight() {
		return mChannelHeight;
	}

	@Override
	public String getColorScheme() {
		return mColorScheme;
	}

	@Override
	public void setColorScheme(String colorscheme) {
		mColorScheme = colorscheme;
	}

	public void resize(int columns, int rows, int width, int height) {
		try {
			// Width and height are stored only once the base resize returns; on an exception the
			// previous values remain, and the error goes to the shared caught-exception callback
			// and the stack trace.
			super.resize(columns, rows, width, height);

			mChannelWidth = width;
			mChannelHeight = height;
		} catch (Exception ex) {
			CaughtExceptionSingleton.getInstance().getCallback()
					.onCaughtException(ex);
			ex.printStackTrace();
		}

	}

	public void removeOnStandardStreamsListener() {
		mOnStandardStreamsListener = null;
	}

	public void setOnSessionStateChangedListener(
			SshSessionStateChanged onTerminalSessionStateChangedListener) {
		mOnTerminalSessionStateChanged = onTerminalSessionStateChangedListener;
        // The listener is kept locally for onConnect and onDisconnect from the answer listener,
        // and also handed to the base client.
        setOnSessionStateChanged(onTerminalSessionStateChangedListener);
	}

	@Override
	public void removeOnSessionStateChangedListener() {
		// Clears only the local field; the registration handed to the base client is left as it
		// was.
		mOnTerminalSessionStateChanged = null;
	}

    @Override
    public int getFontSize() {
        return mFontSize;
    }

    @Override
    public void setFontSize(int size) {
        mFontSize = size;
    }

}
