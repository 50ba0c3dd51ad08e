/*
 * Builds an SFTP session. Each connect overload makes a SftpSessionRemoteChannel from the
 * inherited URI host, port and user-info part, the user info, and the keep-alive and timeout
 * settings. createSftpSession then sets compression, wraps the channel in a SftpSession and saves
 * it in the storage keyed by the URI.
 */
package com.server.auditor.ssh.client.ssh.sessionbuilder;

import com.valmenex.terminal.sftp.SftpSession;
import com.valmenex.terminal.sftp.SftpSessionRemoteChannel;
import com.valmenex.terminal.ssh.CompressionLevel;
import com.server.auditor.ssh.client.ssh.ISessionStorage;

import java.net.URI;

public class SshSftpSessionBuilder extends SshSessionBuilderAbs<SftpSession>{
    private ISessionStorage mSftpsessionStorage;

    public SshSftpSessionBuilder(ISessionStorage sessionStorage){
        mSftpsessionStorage = sessionStorage;
    }

    @Override
    public SftpSession connect(String password) throws Exception {
        SftpSessionRemoteChannel sftpSessionChannel =
                new SftpSessionRemoteChannel(mUserInfo, mUri.getHost(), mUri.getPort(),
                    mUri.getUserInfo(), password, mKeepAliveIntervalSeconds, mKeepAliveMaxCount, mTimeout);
        return createSftpSession(sftpSessionChannel);
    }

    @Override
    public SftpSession connect(String publicKey, String privateKey, String  passphrase) throws Exception {
        SftpSessionRemoteChannel sftpSessionChannel =
                new SftpSessionRemoteChannel(mUserInfo, mUri.getHost(), mUri.getPort(),
                    mUri.getUserInfo(), publicKey, passphrase, privateKey,
                    mKeepAliveIntervalSeconds, mKeepAliveMaxCount, mTimeout);
        return createSftpSession(sftpSessionChannel);
    }

    /**
     * Compression is set on the channel before the session is built from it. The session is saved
     * under mUri before it is returned.
     */
    private SftpSession createSftpSession(SftpSessionRemoteChannel sftpSessionChannel) {
        sftpSessionChannel.setCompressionLevel(CompressionLevel.getLevel(mLevelCompression));
        SftpSession sftpSession = new SftpSession(sftpSessionChannel);
        mSftpsessionStorage.saveSftpSession(mUri, sftpSession);
        return sftpSession;
    }

    /**
     * Returns the URI used as the storage key, which stays null until setURI is called.
     */
    public URI getUri() {
        return mUri;
    }

}
