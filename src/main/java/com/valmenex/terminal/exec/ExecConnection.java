/*
 * Runs one command over a JSch exec channel on an already open session and returns its text
 * output. connect opens the channel, sets the command and starts it; on failure it passes the
 * exception to the CaughtExceptionSingleton callback and returns false. getOutput must follow a
 * successful connect, and it reads the output and then disconnects.
 */
package com.valmenex.terminal.exec;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.jcraft.jsch.ChannelExec;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;

public class ExecConnection {
    public static final String EXEC_CHANNEL_NAME = "exec";

	private InputStream mInputStream;
	private ChannelExec channel;
	private String mExecString;

	public ExecConnection(final String execString) {
		mExecString = execString;
	}

    public boolean connect(Session session) {
        boolean isConnected = false;
		try {
			channel = (ChannelExec) session.openChannel(EXEC_CHANNEL_NAME);
			channel.setCommand(mExecString);
			// The stream is taken before connect() so that output written right after the command
			// starts goes into it.
			mInputStream = channel.getInputStream();
			channel.connect();
			isConnected = channel.isConnected();
		} catch (Exception e) {
			CaughtExceptionSingleton.getInstance().getCallback().onCaughtException(e);
			e.printStackTrace();
		}
        return isConnected;
    }

    public String getOutput() throws IOException {
        byte[] buffer = new byte[1024];
        StringBuilder builder = new StringBuilder();
        // A finished command has only buffered bytes left, which are drained while available()
        // reports any; a running command is read until the channel stops being connected.
        if(channel.isClosed()) {
            while (mInputStream.available() > 0) {
                int i = mInputStream.read(buffer);
                if (i != -1)
                    builder.append(new String(buffer, 0, i));
            }
        }
        else {
            while (channel.isConnected()) {
                int i = mInputStream.read(buffer);
                if (i != -1)
                    builder.append(new String(buffer, 0, i));
            }
        }
        // On a normal return the stream and channel are closed, so each instance serves a single
        // command.
        disconnect();
        return builder.toString();
    }

    public void disconnect() {
        if (mInputStream != null) {
            try {
                mInputStream.close();
            } catch (IOException e) {
            }
        }
        if(channel != null){
            channel.disconnect();
        }
    }

}
