/*
 * Opens an interactive vt100 shell channel on the session JSshClient connects, and runs a
 * background reader that turns channel output into text for OnSshAnswer. connect runs the
 * inherited flow, whose prepare call reaches the override here that also opens the channel and
 * takes its streams. The channel is then connected, the reader thread started and the listener
 * told the connection is up. sendBytes writes straight to the channel and resize changes the pty
 * size. stopReciever shuts down the reader, channel and session under the lock the reader holds.
 */
package com.valmenex.terminal.ssh;

import android.util.Log;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class JSshShellClient extends JSshClient implements SshShellClient
{
	private final String EMULATION_TYPE = "vt100";
	
	private final String SHELL_CHANELL_NAME = "shell";
	
	private ChannelShell mShellChannel;
 
	private Thread mSshAnswerThread;
	
	
	private InputStream mInStream;
	
	private OutputStream mOutStream;
	
	/**
	 * Set by startReciever, and cleared by stopReciever or by the reader once the channel or
	 * session ends.
	 */
	private boolean mRecieverEnabled;
	
	private String mEmulationType;
	
	/**
	 * Charset name used for decoding output; with a null or unknown name each decode throws and
	 * its chunk is dropped.
	 */
	private String mCharset = null;
	
	/**
	 * read holds this for its whole run, so stopReciever, which also takes it, waits for the
	 * reader's cleanup.
	 */
	private Lock mLock = new ReentrantLock();
	
	/**
	 * The superclass receives password, key, passphrase and privateKey as its data, password, pass
	 * and publicKeyData, so privateKey becomes the private key and key the public key. The
	 * user-info stays null, and the reader thread is built but not started.
	 */
	private JSshShellClient(final int port, final String userName, final String password, final String key, final String passphrase, final String privateKey, boolean isPublicKeyMode, String charset, String host, int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeoutMillis) throws JSchException 
	{
		super(host, port, userName, password, key, passphrase, privateKey, isPublicKeyMode, keepAliveIntervalSeconds, keepAliveMaxCount, timeoutMillis);
		
		setEmulationType(EMULATION_TYPE);
		
		setCharset(charset);
		
		// The thread is built once per instance and a Thread can be started only once, so each
		// instance connects only once.
		constructRecieverThread();
		
		setCompressionLevel(CompressionLevel.Disabled);
	}
	
	public JSshShellClient(String host, int port, String userName, String password, String charset, int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeoutMillis) throws JSchException
	{
		this(port, userName, password, null, null, null, false, charset, host, keepAliveIntervalSeconds, keepAliveMaxCount, timeoutMillis);
	}
	
	public JSshShellClient(String host, int port, String user, String key, String pass, String path_private_key, String charset, int keepAliveIntervalSeconds, int keepAliveMaxCount, int timeoutMillis) throws JSchException
	{
		// path_private_key is passed on as private key content, and getSshSession uses its bytes
		// directly.
		this(port, user, "", key, pass, path_private_key, true, charset, host, keepAliveIntervalSeconds, keepAliveMaxCount, timeoutMillis);
	}
	
	/**
	 * Not an override: JSshClient.connect keeps its own check, and this one gates the channel
	 * steps in connect below.
	 */
	private boolean canConnect() {
		return mSession != null && mShellChannel != null;
	}
	
	private void constructRecieverThread() 
	{
		mSshAnswerThread = new Thread(new Runnable() 
		{ 
			@Override 
			public void run() 
			{ 
				try 
				{
					// An interrupt from stopReciever arrives as InterruptedException after read's
					// finally has disconnected.
					read(); 
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
									
					e.printStackTrace();
					
					JSshShellClient.this.OnSshError(e);
				}
			} 
		});
	}
	
	protected void prepare() throws JSchException, IOException 
	{
		super.prepare();
		
		if (mSession != null) 
		{
			// A null channel from a failed open leaves canConnect false, so connect skips the
			// channel and reader.
			mShellChannel = getShellChanel(mSession);
		}
	}
	
	private ChannelShell getShellChanel(Session session) 
	{
		ChannelShell shellChannel = null;
		
		try 
		{
			shellChannel = (ChannelShell) session.openChannel(SHELL_CHANELL_NAME);
			
			shellChannel.setPtyType(getEmulationType());
			
			// Streams are taken before the channel connects; write and read use these fields.
			setOutStream(shellChannel.getOutputStream());
			
			setInStream(shellChannel.getInputStream());
			
			shellChannel.setPty(true);
		} 
		catch (JSchException e) 
		{
			CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
			
			shellChannel = null;
			
			OnSshError(e);
			
			e.printStackTrace();
		} catch (IOException e) 
		{
			CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);		
		
			
			if (shellChannel != null && shellChannel.isConnected()) 
			{
				shellChannel.disconnect();
			}
			
			OnSshError(e);
			
			shellChannel = null;
			
			e.printStackTrace();
		}
		
		return shellChannel;
	}
	
	private void write(byte[] data) 
	{
		try 
		{
			mOutStream.write(data);
			
			mOutStream.flush();
		} 
		catch (IOException e) 
		{
			CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
				
			e.printStackTrace();
			
			OnSshError(e);
		}
	}
	
	private void read() throws InterruptedException, IOException 
	{
		mLock.lock();
		
		try
		{
		
		// The loop ends only once the receiver is disabled and the channel is both closed and at
		// EOF.
		while (mRecieverEnabled || !mShellChannel.isClosed() || !mShellChannel.isEOF()) 
		{ 
			// A closed or ended channel or a dropped session disables the receiver, so the loop
			// stops as soon as the channel also reports closed and EOF.
			if (mShellChannel.isClosed() || mShellChannel.isEOF() || !mSession.isConnected()) 
			{
				mRecieverEnabled = false;
			}
			
			// Checking available keeps the loop from blocking in read, so it keeps rechecking
			// channel state; with nothing buffered it sleeps 100 ms.
			int readBufferLength = mInStream.available();
			
			if (readBufferLength > 0) 
			{
				byte[] tmp = new byte[4096];
				
				// At most 4095 bytes are read per pass, one less than the buffer.
				int readSize = mInStream.read(tmp, 0, tmp.length - 1);
				
				if (readSize >= 0) 
				{
					try
					{
						// Each chunk is decoded on its own with mCharset; a decoding failure is
						// reported and the chunk dropped.
						String answerData = new String(tmp, 0, readSize, mCharset);				
						
						if (mOnSshAnswer != null) 
						{
							mOnSshAnswer.OnAnswerData(answerData);
						}
					}
					catch (Exception e) 
					{
						CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
										
						e.printStackTrace();
					}
				}
			} 
			else 
			{			
				Thread.sleep(100);
			}
		}
		
		}
		finally
		{
		// Runs on every exit, including interrupt and I/O errors, and closes both the channel and
		// the session.
		if (mShellChannel != null) 
		{
			mShellChannel.disconnect();

			Log.i("mChanel", "disconnect");
		}
		
		if (mSession != null) 
		{
			mSession.disconnect();
			
			Log.i("mSession", "disconnect");
		}
		
		mLock.unlock();
		}
	}
	
	private void OnSshError(Exception e) 
	{ 
		if (mOnSshAnswer != null) 
		{
			mOnSshAnswer.OnSshError(e);
		} 
	}
	
	@Override
	public void connect() throws Exception, JSchException 
	{
		// The inherited connect already runs the overridden prepare, so the channel exists before
		// the check below.
		super.connect();
		
		if (canConnect()) 
		{			
			mShellChannel.connect();
			
			startReciever();
			
			onSshConnectionStateChanged(true);
		}
	}
	
	@Override
	public void disconnect() 
	{
		// Needs a non-null user-info, which the constructors here leave null until
		// setSpecificUserInfo is called.
		mSpecificUserInfo.setAccepted(false);
		
		if (isConnected()) {			
			stopReciever();
			
			mSession = null;
			mShellChannel = null;
		}
	}

	@Override
	public boolean isConnected() 
	{
		return super.isConnected() && (mShellChannel != null) && mShellChannel.isConnected();
	}
	
	@Override
	public void sendBytes(byte[] data) 
	{
		write(data);
	}
	
	public boolean isRecieverEnabled() 
	{
		// Reports whether the reader thread is alive, not the mRecieverEnabled flag.
		return mSshAnswerThread.isAlive();
	}
	
	public void startReciever() 
	{
		mRecieverEnabled = true;
		
		mSshAnswerThread.start();
	}
	
	/**
	 * Needs a non-null channel. Session and keep-alive stop first, then the flag and channel.
	 * Taking mLock waits for a running reader to finish its cleanup before the interrupt check.
	 */
	public void stopReciever() 
	{
		super.stopReciever();
		
		mRecieverEnabled = false;
		mShellChannel.disconnect();
		
		mLock.lock();
		
		if (isRecieverEnabled()) 
		{
			mSshAnswerThread.interrupt();
		}
		
		mLock.unlock();
	}
	
	private OutputStream getOutStream() 
	{
		return mOutStream;
	}
	
	private void setOutStream(OutputStream outStream) 
	{
		this.mOutStream = outStream;
	}
	
	private InputStream getInStream() 
	{
		return mInStream;
	}
	
	private void setInStream(InputStream inStream) 
	{
		this.mInStream = inStream;
	}
	
	public void resize(int row, int col, int wp, int hp) throws Exception
	{
		if (mShellChannel != null) 
		{
			mShellChannel.setPty(true);
			
			// JSch takes columns first, so resize(24, 80, 640, 480) becomes setPtySize(80, 24,
			// 640, 480).
			mShellChannel.setPtySize(col, row, wp, hp);
		}
	}
	
	public String getEmulationType() 
	{
		return mEmulationType;
	}

	public void setEmulationType(String emulationType) 
	{
		this.mEmulationType = emulationType;
	}

	public void setCharset(String charset) 
	{
		this.mCharset = charset;
	}

	public String getCharset() 
	{
		return mCharset;
	}
}
