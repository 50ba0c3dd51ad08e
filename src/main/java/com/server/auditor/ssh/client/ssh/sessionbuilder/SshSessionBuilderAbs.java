/*
 * Holds the connection settings shared by the SSH session builders and turns the chosen
 * authentication into a call to one of two abstract connect overloads that subclasses implement.
 * The setters return this for chaining but are typed as the base class. A chain that passes
 * through them can no longer reach subclass setters without a cast.
 */
package com.server.auditor.ssh.client.ssh.sessionbuilder;

import com.valmenex.terminal.ssh.IConcurrentUserInfo;
import com.server.auditor.ssh.client.database.models.SshKeyDBModelAbstract;
import com.server.auditor.ssh.client.models.Authentication;

import java.net.URI;

public abstract class SshSessionBuilderAbs<T> {
    protected URI mUri;

    protected IConcurrentUserInfo mUserInfo;

    protected Authentication mAuth;

    /**
     * These defaults apply when the setters are not called: compression 0, and a keep-alive
     * interval and max count of 1. mTimeout stays at Java's default of 0.
     */
    protected int mLevelCompression = 0;

    protected int mKeepAliveIntervalSeconds = 1;

    protected int mKeepAliveMaxCount = 1;

    protected int mTimeout;

    public SshSessionBuilderAbs<T> setUserInfo(IConcurrentUserInfo userInfo) {
        mUserInfo = userInfo;
        return this;
    }

    public SshSessionBuilderAbs<T> setURI(URI uri) {
        mUri = uri;
        return this;
    }

    public SshSessionBuilderAbs<T> setAuthentication(Authentication authentication) {
        mAuth = authentication;
        return this;
    }

    public SshSessionBuilderAbs<T> setCompressionLevel(int level) {
        mLevelCompression = level;
        return this;
    }

    public SshSessionBuilderAbs<T> setKeepAliveIntervalSeconds(int KeepAliveIntervalSeconds) {
        mKeepAliveIntervalSeconds = KeepAliveIntervalSeconds;
        return this;
    }

    public SshSessionBuilderAbs<T> setTimeout(int timeout) {
        mTimeout = timeout;
        return this;
    }

    public SshSessionBuilderAbs<T> setKeepAliveMax(int keepAliveMaxCount) {
        mKeepAliveMaxCount = keepAliveMaxCount;
        return this;
    }


    /**
     * Connects with the configured authentication; set URI, user info and authentication before calling.
     * @return the connected session
     * @throws Exception if connecting fails
     */
    public T build() throws Exception {
        // Password passes only the password. Key and PasswordAndKey both connect with the stored
        // key's public part, private part and passphrase, so the password of PasswordAndKey is not
        // used here. Any other type falls back to the password overload with an empty string. A
        // null mAuth or a null type throws NullPointerException.
        switch (mAuth.getType()) {
            case Password:
                return connect(mAuth.getPassword());
            case Key:
            case PasswordAndKey:
                SshKeyDBModelAbstract sshKey = mAuth.getSshKey();
                return connect(sshKey.getPublicKey(), sshKey.getPrivateKey(), sshKey.getPassphrase());
            default:
                return connect("");
        }
    }

    public abstract T connect(String password) throws Exception;

    public abstract T connect(String publicKey, String privateKey, String passPhrase) throws Exception;

}
