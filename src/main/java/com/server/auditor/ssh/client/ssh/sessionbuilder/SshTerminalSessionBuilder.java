/*
 * Builds an interactive terminal session. Each connect overload makes a SshSessionChannel from the
 * inherited URI, user info, keep-alive and timeout settings plus the charset and credentials.
 * createTerminalSession then applies compression, emulation, color scheme and font size to the
 * channel. It sizes the session from the terminal widget if one is set, and saves the session with
 * its type and id in the storage given to the constructor. All display settings must be set before
 * build, since they are read only at creation.
 */
package com.server.auditor.ssh.client.ssh.sessionbuilder;

import android.graphics.Rect;

import com.valmenex.terminal.SshSessionChannel;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.TerminalWidget;
import com.valmenex.terminal.ssh.CompressionLevel;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.ssh.ISessionStorage;

public class SshTerminalSessionBuilder extends SshSessionBuilderAbs<TerminalSession> {

    private String mEmulation;

    private String mColorScheme;

    private int mFontSize;

    private String mCharset;

    private TerminalWidget mTerminalWidget;

    private boolean mAllowGetOS;

    private String mType;

    /**
     * Session id passed to the storage along with the session; it stays 0 if setID is never
     * called.
     */
    private long mId;

    private final ISessionStorage mSessionStorage;

    public SshTerminalSessionBuilder(ISessionStorage sessionStorage) {
        mSessionStorage = sessionStorage;
    }

    public SshTerminalSessionBuilder setEmulation(String emulation) {
        mEmulation = emulation;
        return this;
    }

    public long getId() {
        return mId;
    }

    public SshTerminalSessionBuilder setID(long id) {
        // Non-positive ids are replaced by the current time in milliseconds. setID(42) keeps 42,
        // while setID(0) or setID(-1) stores the clock value.
        mId = id > 0 ? id : System.currentTimeMillis();
        return this;
    }

    public SshTerminalSessionBuilder setIsNeedToGetOSName(boolean getOSName) {
        mAllowGetOS = getOSName;
        return this;
    }

    public SshTerminalSessionBuilder setType(String type) {
        mType = type;
        return this;
    }

    public SshTerminalSessionBuilder setCharset(String charset) {
        mCharset = charset;
        return this;
    }

    public SshTerminalSessionBuilder setTerminalWidget(TerminalWidget terminalWidget) {
        mTerminalWidget = terminalWidget;
        return this;
    }

    @Override
    public TerminalSession connect(String password) throws Exception {

        SshSessionChannel sshSessionChannel =
                new SshSessionChannel(mUri.getHost(), mUri.getPort(), mUri.getUserInfo(),
                    password, mCharset, mUserInfo, mKeepAliveIntervalSeconds, mKeepAliveMaxCount, mTimeout);
        return createTerminalSession(sshSessionChannel);
    }

    @Override
    public TerminalSession connect(String publicKey, String privateKey, String passPhrase) throws Exception {
        SshSessionChannel sshSessionChannel =
                new SshSessionChannel(mUri.getHost(), mUri.getPort(), mUri.getUserInfo(),
                    publicKey, passPhrase, privateKey,  mCharset, mUserInfo,
                    mKeepAliveIntervalSeconds, mKeepAliveMaxCount, mTimeout);
        return createTerminalSession(sshSessionChannel);
    }

    public TerminalSession createTerminalSession(SshSessionChannel sshSessionChannel) {
        // The size values stay 0 when no widget is set, so the session is then created with zero
        // rows, columns and pixel dimensions.
        int col = 0;
        int row = 0;
        int width = 0;
        int height = 0;

        // Applies this builder's compression, emulation, color scheme and font size to whatever
        // channel is passed in, since this method is public and can be given a channel built
        // elsewhere.
        sshSessionChannel.setCompressionLevel(CompressionLevel.getLevel(mLevelCompression));
        sshSessionChannel.setEmulationType(mEmulation);
        sshSessionChannel.setColorScheme(mColorScheme);
        sshSessionChannel.setFontSize(mFontSize);

        if (mTerminalWidget != null) {
            row = mTerminalWidget.getRows();
            col = mTerminalWidget.getColumns();

            Rect rect = mTerminalWidget.getViewFrame();
            width = rect.width();
            height = rect.height();
        }

        // Pro mode is read from the app-wide storage singleton at creation time. The session is
        // then saved under the URI with the type and id before it is returned.
        TerminalSession terminalSession = new TerminalSession(row, col, width, height, sshSessionChannel,
                ServerAuditorStorage.getInstance().isProModeActive(), mAllowGetOS);

        mSessionStorage.saveSshTerminalSession(mUri, terminalSession, mType, mId);

        return terminalSession;
    }

    public SshTerminalSessionBuilder setColorScheme(String colorScheme) {
        mColorScheme = colorScheme;
        return this;
    }

    public SshTerminalSessionBuilder setFontSize(int fontSize) {
        mFontSize = fontSize;
        return this;
    }
}
