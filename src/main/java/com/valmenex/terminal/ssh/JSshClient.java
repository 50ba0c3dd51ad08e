/*
 * Builds and connects a JSch session for password or public-key login, then keeps it alive and
 * watches it for drops. connect calls prepare, which creates the session, configures host-key
 * checking, compression, keep-alive and timeout, and connects it. connect then starts a keep-alive
 * timer and a 500 ms state poller. JSch's prompts go through UserInfoAdapter, which blocks the
 * connecting thread on syncObject until continueConnecting or stopConnecting sets the shared
 * IConcurrentUserInfo's accept flag and wakes it. setKnownHostsFile must be called before connect.
 */
package com.valmenex.terminal.ssh;

import android.text.TextUtils;
import android.util.Log;

import com.valmenex.terminal.SessionStateChanged;
import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.UIKeyboardInteractive;
import com.jcraft.jsch.UserInfo;

import java.io.File;
import java.io.IOException;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

public class JSshClient implements SshClient 
{
	/**
	 * Monitor on which each prompt waits and which continueConnecting and stopConnecting notify.
	 */
	public final Object syncObject = new Object();
	
	private static final int SECOND = 1000;
	
	/**
	 * Poll period of the session-state timer, in milliseconds.
	 */
	private static final int SESSION_STATE_INTERVAL = 500;	 
		
	private boolean mIsPublicKeyMode;
	
	/**
	 * Created once per instance. java.util.Timer rejects new tasks after cancel, so once
	 * stopReciever has cancelled it, connect with a non-zero keep-alive interval throws
	 * IllegalStateException.
	 */
	private Timer mKeepAliveSenderTimer = new Timer();
	
	private Timer mSessionStateTimer = new Timer();
	
	/**
	 * Stored as the CompressionLevel ordinal; 0 means Disabled and is the value isCompressionUsed
	 * tests.
	 */
	private int mCompressionLevel;
	
	private String mHostName;
	
	private String mUserName, mPassword;
	
	private String mPublicKey;
	
	private String mPrivateKey;
	
	private String mPassphrase;
	
	
	/**
	 * Must be set through setKnownHostsFile before connect, because getSshSession calls exists()
	 * on it.
	 */
	private File mKnownHostFile;
	
	private int mPort;
	
	private JSch mJschHandle;
		
	protected OnSshAnswer mOnSshAnswer;
	
	protected Session mSession;
	
	/**
	 * Seconds between keep-alive messages; 0 skips the keep-alive timer in connect. Also passed to
	 * JSch as the server-alive interval, converted to milliseconds.
	 */
	private int mKeepAliveIntervalSeconds = 0;
	
	
	/**
	 * How many unanswered server-alive messages JSch allows, passed to setServerAliveCountMax.
	 */
	private int mKeepAliveMaxCount = 1;
	
	/**
	 * Connect timeout in seconds. Constructors overwrite this default, and getSshSession
	 * multiplies it by SECOND, so 60 becomes 60000 ms.
	 */
	private int mTimeOutSeconds = 60;
	
	
	/**
	 * In password mode the data argument becomes the password and the key arguments are ignored.
	 * In key mode data is ignored, and the private key, public key and passphrase come from
	 * publicKeyData, password and pass respectively. Compression starts Disabled.
	 */
	public JSshClient(IConcurrentUserInfo sshUserInfo, String host, int port, String userName, String data, String password, String pass, String publicKeyData, boolean isKeyMode, int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeoutSeconds) throws JSchException {
		setKeyMode(isKeyMode);
		
		setHostName(host);
		
		setPort(port);
		
		setUserName(userName);
		
		if (!isKeyMode()) {
			setPassword(data);
		} else {
			setPrivateKeyData(publicKeyData);
			setPublicKeyData(password);
			setPassphrase(pass);
		}
		
		mSpecificUserInfo = sshUserInfo;
		
		mKeepAliveMaxCount = keepAliveMaxCount;
		
		mKeepAliveIntervalSeconds = keepAliveIntervalSeconds;
		
		mTimeOutSeconds = timeoutSeconds;
		
		setCompressionLevel(CompressionLevel.Disabled);
	}
	
	/**
	 * Password login: the fifth argument, publicKeyData, is passed on as data and becomes the
	 * password.
	 */
	public JSshClient(IConcurrentUserInfo sshUserInfo, String host, int port, String userName, String publicKeyData, int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeoutSeconds) throws JSchException {
		this(sshUserInfo, host, port, userName, publicKeyData, null, null, null, false, keepAliveIntervalSeconds, keepAliveMaxCount, timeoutSeconds);
	}
	
	/**
	 * Key login: through the main constructor, pass becomes the private key, publicKeyData the
	 * public key and password the passphrase.
	 */
	public JSshClient(IConcurrentUserInfo sshUserInfo, String host, int port, String userName, String publicKeyData, String password, String pass, int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeoutSeconds) throws JSchException {
		this(sshUserInfo, host, port, userName, "", publicKeyData, password, pass, true, keepAliveIntervalSeconds, keepAliveMaxCount, timeoutSeconds);
	}
	
	/**
	 * Leaves the user-info null, so every prompt answers false. setSpecificUserInfo must be called
	 * before disconnect, continueConnecting or stopConnecting, which dereference it. The last
	 * argument is used in seconds, like timeoutSeconds.
	 */
	protected JSshClient(String host, int port, String userName, String data, String password, String pass, String publicKeyData, boolean isKeyMode, int keepAliveIntervalSeconds, int keepAliveMax, int timeoutInMillis) throws JSchException {
		this(null, host, port, userName, data, password, pass, publicKeyData, isKeyMode, keepAliveIntervalSeconds, keepAliveMax, timeoutInMillis);
	}
	
	/**
	 * Private, so a subclass's own canConnect does not replace this check inside connect.
	 */
	private boolean canConnect() {
		return mSession != null;
	}
	
	/**
	 * connect calls this first; subclasses override it to add setup once the session exists.
	 */
	protected void prepare() throws JSchException, IOException {
		mSession = getSshSession(mHostName, mPort);
	}
	
	private Properties getSshDefaultProperties() 
	{
		Properties properties = new Properties();
		
		// With ask, an unknown host key is handed to promptYesNo, so the user-info decides whether
		// to continue.
		properties.put("StrictHostKeyChecking", "ask");
		
		if (isKeyMode()) {
			// In key mode, authentication is limited to public key.
			properties.put("PreferredAuthentications", "publickey");
		}
		
		return properties;
	}
	
	protected SessionStateChanged mSessionStateChanged;
	
	public void setOnSessionStateChanged(SessionStateChanged listener)
	{
		mSessionStateChanged = listener;
	}
	
	private Session getSshSession(String host, int port) throws JSchException, IOException {
		mJschHandle = new JSch();
		
		if (isKeyMode()) {
			try {
				byte[] pubKey = null;
				
				// An empty or null public key is replaced by a one-byte array before it reaches
				// addIdentity.
				if (TextUtils.isEmpty(getPublicKeyData())) {
					pubKey = new byte[1];
				} else {
					pubKey = getPublicKeyData().getBytes();
				}
				
				// A null private key or passphrase makes getBytes throw. That failure and any
				// addIdentity failure are reported to the caught-exception callback, and the
				// connection is still attempted.
				mJschHandle.addIdentity("Current keys", getPrivateKeyData().getBytes(), pubKey, getPassphrase().getBytes());
			}
			catch (Exception e) {
				CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
									
				e.printStackTrace();
			}
		}
		
		Session currentSession = mJschHandle.getSession(getUserName(), host, port);
		
		currentSession.setConfig(getSshDefaultProperties());
		applyCompression(currentSession, getCompressionLevel());
		
		currentSession.setServerAliveCountMax(mKeepAliveMaxCount);
		// The keep-alive interval is converted to milliseconds, so 30 seconds becomes 30000.
		currentSession.setServerAliveInterval(mKeepAliveIntervalSeconds * SECOND);

		// Known hosts load only when the file exists; otherwise every host is unknown and goes to
		// promptYesNo.
		if (mKnownHostFile.exists()) {
			mJschHandle.setKnownHosts(mKnownHostFile.getAbsolutePath());
		}
		
		if (!isKeyMode()) {
			// The password is set only in password mode; key mode relies on the identity added
			// above.
			currentSession.setPassword(getPassword());
		}
		
		// The adapter routes JSch's password, passphrase, host-key and keyboard-interactive
		// prompts to mSpecificUserInfo.
		currentSession.setUserInfo(new UserInfoAdapter());
		
		currentSession.setTimeout(mTimeOutSeconds * SECOND);
		
		// Connects here, blocking through any prompts, so prepare ends with a connected session or
		// an exception.
		currentSession.connect();
		
		return currentSession;
	}
	
	private void applyCompression(Session session, CompressionLevel compressionLevel)
	{
		// Only Low to High enable compression, and the level sent is the ordinal, so Normal gives
		// 2.
		if (isCompressionUsed())
		{
			session.setConfig("compression.s2c", "zlib@openssh.com,zlib,none");
			session.setConfig("compression.c2s", "zlib@openssh.com,zlib,none");
			session.setConfig("compression_level", String.valueOf(CompressionLevel.getValue(compressionLevel)));
		}
	}
	
	/**
	 * Returns false when there is no connected session or sending throws, which makes the
	 * keep-alive task cancel itself.
	 */
	private boolean sendKeepAlive() {
		try {
			if (mSession != null && mSession.isConnected()) {
				Log.d("Keep Alive Message", "send");
				
				mSession.sendKeepAliveMsg();
				
				return true;
			} else {
				return false;
			}
		}
		catch (Exception e) {
			CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
							
			return false;
		}
	}
	
	/**
	 * Does nothing without a listener; JSshShellClient calls it with true once its channel
	 * connects.
	 */
	protected void onSshConnectionStateChanged(boolean isConnected) 
	{
		if (mOnSshAnswer != null) 
		{
			mOnSshAnswer.OnConnectionStateChanged(isConnected);
		}
	}
	
	protected boolean isKeyMode() 
	{
		return mIsPublicKeyMode;
	}
	
	private void setKeyMode(boolean isMode) 
	{
		mIsPublicKeyMode = isMode;
	}
	
	@Override
	public void connect() throws Exception, JSchException 
	{
		// prepare is dispatched dynamically, so JSshShellClient's version, which also opens the
		// shell channel, runs here.
		prepare();
		
		if (canConnect()) 
		{
			// getSshSession already connected the session, so this connect runs only if the
			// session has dropped since.
			if (!mSession.isConnected()) 
			{
				mSession.connect();
			}
			
			// A zero interval disables keep-alives; the first waits one interval, so that it does
			// not race the session's first global requests (port forwarding) for their reply, and
			// the task cancels itself on the first failed send.
			if (mKeepAliveIntervalSeconds != 0) {
				mKeepAliveSenderTimer.scheduleAtFixedRate(new TimerTask() {
					@Override
					public void run() {
						if (!sendKeepAlive()) {
							cancel();
						}
					}
				}, mKeepAliveIntervalSeconds * SECOND, mKeepAliveIntervalSeconds * SECOND);
			}
			
			// Polls the session and reports a dropped connection once
			mSessionStateTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					// Without a listener the task keeps polling instead of cancelling.
					if ((mSession == null || !mSession.isConnected()) && mSessionStateChanged != null) {
						mSessionStateChanged.onDisconnect();
						
						cancel();
					}
				}
			}, 0, SESSION_STATE_INTERVAL);
		}
	}
	
	@Override
	public void disconnect() 
	{
		// Clears the accept flag even when not connected, so mSpecificUserInfo must be non-null.
		mSpecificUserInfo.setAccepted(false);
		
		// Only a connected client is stopped and has its session reference dropped.
		if (isConnected()) {
			stopReciever();
			
			mSession = null;
		}
	}

	@Override
	public boolean isConnected() 
	{
		return mSession != null && mSession.isConnected();
	}

	@Override
	public void continueConnecting() 
	{
		// The flag is set before notifyAll while holding syncObject, so the woken prompt reads it.
		// A prompt holds syncObject from asking the UI until wait releases it, so this notify
		// cannot come before that wait.
		synchronized (syncObject) 
		{
			mSpecificUserInfo.setAccepted(true);
			
			syncObject.notifyAll();
		}
	}

	@Override
	public void stopConnecting() 
	{
		synchronized (syncObject) 
		{
			// Clearing the credentials as well makes the adapter's getPassword and getPassphrase
			// return null after a cancel.
			mSpecificUserInfo.setAccepted(false);
			
			mSpecificUserInfo.setPassword(null);
			
			mSpecificUserInfo.setPassphrase(null);
			
			syncObject.notifyAll();
		}
	}
	
	protected IConcurrentUserInfo mSpecificUserInfo;

	@Override
	public IConcurrentUserInfo getUserInfo() {
		return mSpecificUserInfo;
	}

	
	public void setKnownHostsFile(File knownHostFile)
	{
		this.mKnownHostFile = knownHostFile;
	}
	
	/**
	 * Requires a non-null session. Disconnects it and stops the keep-alive timer; the state poller
	 * then sees the drop and reports it.
	 */
	public void stopReciever() {
		mSession.disconnect();
		
		mKeepAliveSenderTimer.cancel();
		
		
		mKeepAliveSenderTimer.purge();
		
	}
	
	public void setOnSshAnswerListener(OnSshAnswer onSshAnswer) 
	{
		this.mOnSshAnswer = onSshAnswer;
	}
	
	public void removeOnSshAnswerListener() 
	{
		if (mOnSshAnswer != null) 
		{
			mOnSshAnswer = null;
		}
	}
	
	public String getHostName() 
	{
		return mHostName;
	}
	
	public void setHostName(String mHostName) 
	{
		this.mHostName = mHostName;
	}
	
	public int getPort() 
	{
		return mPort;
	}
	
	public void setPort(int port) 
	{
		this.mPort = port;
	}
	
	public String getUserName() 
	{
		return mUserName;
	}
	
	public void setUserName(String mUserName) 
	{
		this.mUserName = mUserName;
	}
	
	public String getPassword() 
	{
		return mPassword;
	}

	public void setPassword(String authData) 
	{
		this.mPassword = authData;
	}

	public String getPublicKeyData() 
	{
		return mPublicKey;
	}

	public void setPublicKeyData(String publicKeyData) 
	{
		this.mPublicKey = publicKeyData;
	}

	public String getPassphrase() 
	{
		return mPassphrase;
	}

	public String getPrivateKeyData() 
	{
		return mPrivateKey;
	}

	public void setPrivateKeyData(String privateKeyData) 
	{
		this.mPrivateKey = privateKeyData;
	}

	public void setPassphrase(String password) 
	{
		this.mPassphrase = password;
	}

	public boolean isPublicKeyMode() 
	{
		return mIsPublicKeyMode;
	}

	public void setPublicKeyMode(boolean mIsPublicKeyMode) 
	{
		this.mIsPublicKeyMode = mIsPublicKeyMode;
	}

	/**
	 * Rebuilds the enum from the stored ordinal; out-of-range values read as Disabled.
	 */
	public CompressionLevel getCompressionLevel() 
	{
		return CompressionLevel.getLevel(mCompressionLevel);
	}

	public void setCompressionLevel(CompressionLevel compressionLevel) 
	{
		this.mCompressionLevel = CompressionLevel.getValue(compressionLevel);
	}
	
	public boolean isCompressionUsed()
	{
		// Read only while the session is built, so the level must be set before connect to take
		// effect.
		return this.mCompressionLevel != 0;
	}


	
	public Session getSession()
	{
		return mSession;
	}
	
	public void setSpecificUserInfo(IConcurrentUserInfo userInfo)
	{
		mSpecificUserInfo = userInfo;
	}
	
	// Each prompt blocks the connecting thread until continueConnecting() or stopConnecting() is called
	private class UserInfoAdapter implements UserInfo, UIKeyboardInteractive 
	{
		@Override
		public String getPassphrase() 
		{
			return  mSpecificUserInfo.getPassphrase();
		}

		@Override
		public String getPassword() 
		{
			return mSpecificUserInfo.getPassword();
		}

		@Override
		public boolean promptPassword(String passwordMessage) 
		{
			boolean result = false;
			
			// With no user-info, JSch is told the prompt was declined.
			if (mSpecificUserInfo == null)
			{
				result = false;
			} 
			else 			
			{
				synchronized (syncObject) 
				{
					// The UI is asked while syncObject is held, and wait releases it. An answer
					// from another thread therefore blocks until the wait has begun.
					mSpecificUserInfo.promptPassword(passwordMessage, JSshClient.this);
					
					try 
					{
						// Waits with no timeout; after an interrupt, the result is whatever the
						// accept flag holds.
						syncObject.wait();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				
				// True only if continueConnecting set the flag; JSch then reads the password
				// through getPassword.
				result = mSpecificUserInfo.isAccepted();
			}
			
			return result;
		}

		@Override
		public boolean promptPassphrase(String passPhraseMessage) 
		{
			boolean result = false;
			
			if (mSpecificUserInfo == null) 
			{
				result = false;
			} 
			else 			
			{
				synchronized (syncObject) 
				{	
					mSpecificUserInfo.promptPassphrase(passPhraseMessage, JSshClient.this);
					
					try 
					{
						syncObject.wait();
					} catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				
				result = mSpecificUserInfo.isAccepted();
			}
			
			return result;
		}

		@Override
		public boolean promptYesNo(String message) 
		{
			boolean result = false;
			
			if (mSpecificUserInfo == null) 
			{
				result = false;
			} 
			else 			
			{
				synchronized (syncObject) 
				{	
					// For host-key questions, true from continueConnecting means yes.
					mSpecificUserInfo.promptYesNo(message, JSshClient.this);
					
					try 
					{
						syncObject.wait();
					} 
					catch (InterruptedException e) 
					{
						e.printStackTrace();
					}
				}
				
				result = mSpecificUserInfo.isAccepted();
			}
			
			return result;
		}

		@Override
		public void showMessage(String message) 
		{
			if (mSpecificUserInfo != null)
			{
				mSpecificUserInfo.showMessage(message);
			}
		}

		@Override
		public String[] promptKeyboardInteractive(String destination,
				String name, String instruction, String[] prompt, boolean[] echo) 
		{
			// Each prompt is asked in turn and gets one answer; a cancelled prompt ends this method
			// with no answers, and an empty prompt array gets an empty reply.
			String[] answers = new String[prompt.length];
			
			// For example, destination host and prompt Password: give the message host Password:
			// for that step.
			for (int i = 0; i < prompt.length; i++)
			{
				// Password mode answers with the password and key mode with the passphrase, each
				// read back after its prompt.
				if (!isKeyMode())
				{
					if (promptPassword(String.format("%s %s", destination, prompt[i])))
					{
						answers[i] = mSpecificUserInfo.getPassword();
					}
					else
					{
						// Returning null tells JSch the user cancelled.
						return null;
					}
				}
				else
				{
					if (promptPassphrase(String.format("%s %s", destination, prompt[i])))
					{
						answers[i] = mSpecificUserInfo.getPassphrase();
					}
					else
					{
						return null;
					}
				}
			}
			
			return answers;
		}
	}
}
