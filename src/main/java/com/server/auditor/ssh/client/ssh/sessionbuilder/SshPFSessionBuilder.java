/*
 * Builds a port-forwarding session. The inherited build picks a connect overload from the
 * configured authentication. Each overload makes a PortForwardingSessionChannel from the base
 * class's URI, user info, keep-alive and timeout fields plus the credentials. createPFSession then
 * sets compression, wraps the channel with the rule list and saves the session in the storage
 * given to the constructor. Rules are read only at that point, so they must be set before build.
 */
package com.server.auditor.ssh.client.ssh.sessionbuilder;

import android.os.Parcelable;

import com.valmenex.terminal.portforwarding.IPFRule;
import com.valmenex.terminal.portforwarding.PortForwardingSession;
import com.valmenex.terminal.portforwarding.PortForwardingSessionChannel;
import com.valmenex.terminal.ssh.CompressionLevel;
import com.server.auditor.ssh.client.ssh.ISessionStorage;

import java.util.ArrayList;
import java.util.List;

public class SshPFSessionBuilder extends SshSessionBuilderAbs<PortForwardingSession> {
    /**
     * Starts as an empty list, so a session built without rules gets none; setPFRules replaces it
     * with the caller's list object itself.
     */
    private List<IPFRule> mPFRules = new ArrayList<IPFRule>();

    private final ISessionStorage mSessionStorage;

    public SshPFSessionBuilder(ISessionStorage sessionStorage) {
        mSessionStorage = sessionStorage;
    }

    public SshPFSessionBuilder setPFRules(List<IPFRule> pfRules) {
        if (pfRules != null) {
            mPFRules = pfRules;
        }
        return this;
    }

    public SshPFSessionBuilder setPFRulesParcelable(List<Parcelable> pfRules) {
        if (pfRules != null) {
            // Clears and refills whichever list is held now, which after setPFRules is the
            // caller's list. Each element is cast to IPFRule, so a Parcelable that does not
            // implement it throws ClassCastException.
            mPFRules.clear();
            for (Parcelable parcelable : pfRules) {
                mPFRules.add((IPFRule) parcelable);
            }
        } else {
            return this;
        }
        return this;
    }

    @Override
    public PortForwardingSession connect(String password) throws Exception {
        PortForwardingSessionChannel chanel =
                new PortForwardingSessionChannel(mUserInfo, mUri.getHost(), mUri.getPort(),
                mUri.getUserInfo(), password, mKeepAliveIntervalSeconds,mKeepAliveMaxCount, mTimeout);
        return createPFSession(chanel);
    }

    @Override
    public PortForwardingSession connect(String publicKey, String privateKey, String passPhrase) throws Exception {
        PortForwardingSessionChannel chanel =
                new PortForwardingSessionChannel(mUserInfo, mUri.getHost(), mUri.getPort(),
                mUri.getUserInfo(), publicKey, passPhrase, privateKey, mKeepAliveIntervalSeconds, mKeepAliveMaxCount ,mTimeout);
        return createPFSession(chanel);
    }

    private PortForwardingSession createPFSession(PortForwardingSessionChannel chanel) {
        chanel.setCompressionLevel(CompressionLevel.getLevel(mLevelCompression));

        PortForwardingSession pfSession = new PortForwardingSession(chanel, mPFRules);
        mSessionStorage.saveSshPFSession(mUri, pfSession);

        return pfSession;
    }
}
