/*
 * Binds to SshService and hands out SftpManager instances over either a local channel or a remote
 * SFTP session. Binding starts in the constructor. onServiceConnected stores the binder and
 * notifies the OnSftpFactoryListener, and getSftpManager throws while the binder is null, so it
 * must wait for that notice. For a remote URI it reuses a ready session held by the service or
 * builds and connects a new one, reporting through OnSftpConnectionListener. release unbinds and
 * can first ask the service to close all SFTP sessions.
 */
package com.server.auditor.ssh.client.sftp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import com.valmenex.terminal.SessionStateChanged;
import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.sftp.ISftpSessionChannel;
import com.valmenex.terminal.sftp.SftpSession;
import com.valmenex.terminal.sftp.SftpSessionLocalChannel;
import com.valmenex.terminal.sftp.SftpSessionRemoteChannel;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.ssh.SshUserInfoAbs;
import com.server.auditor.ssh.client.ssh.sessionbuilder.SshSftpSessionBuilder;

import java.net.URI;

public class SftpFactory implements ServiceConnection {

    public static final String LOG_TAG = "SFTP Factory";
    /**
     * Sentinel compared with equals in getSftpManager; a request for exactly this URI gets a local
     * channel instead of a network session.
     */
    public static final URI LOCAL_URI = URI.create("http://server_auditor_local_sftp.com");
    /**
     * Id given to SshUserInfoAbs for newly built sessions, whatever id is passed to
     * getSftpManager.
     */
    public static final long DEFAULT_ID = 0;

    private Activity mActivityRunner;
    private SshService.SshServiceBinder mServiceBinder;
    private OnSftpFactoryListener mOnSftpFactoryListener;
    /**
     * Terminal session looked up on each remote request and passed to the SftpManager; it stays
     * null if the lookup throws.
     */
    private TerminalSession mTerminalSession;

    public SftpFactory(Activity activityRunner, OnSftpFactoryListener listener) {
        Log.i(LOG_TAG, "create new SFTP manager");
        this.mActivityRunner = activityRunner;
        this.mOnSftpFactoryListener = listener;
        // The check runs after the fields are set but before binding, which needs a non-null
        // activity.
        if (mActivityRunner == null) {
            throw new NullPointerException();
        }
        bindService();
    }

    private void bindService() {
        Intent intent = new Intent(mActivityRunner, SshService.class);
        mActivityRunner.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Replaces the listener, then notifies it at once when the binder is held; otherwise it binds
     * again and onServiceConnected notifies it.
     */
    public void checkServiceAvailable(OnSftpFactoryListener listener) {
        this.mOnSftpFactoryListener = listener;
        if (mServiceBinder != null) {
            mOnSftpFactoryListener.onServiceAvailabele();
        } else {
            bindService();
        }
    }

    public void release(boolean withForceCloseSftpSession) {
        if (withForceCloseSftpSession) {
            Intent closeAllSftpSession = new Intent(mActivityRunner, SshService.class);
            closeAllSftpSession.setAction("com.valmenex.gloria.CLOSE_ALL_SFTP_SESSIONS");
            mActivityRunner.startService(closeAllSftpSession);
        }
        if (mActivityRunner != null) {
            mActivityRunner.unbindService(this);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        Log.i(LOG_TAG, "onServiceConnected");
        mServiceBinder = (SshService.SshServiceBinder) service;
        mOnSftpFactoryListener.onServiceAvailabele();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        Log.i(LOG_TAG, "onServiceDisconnected");
        // Until the next connection, getSftpManager throws because the binder is null.
        mServiceBinder = null;
    }

    public void getSftpManager(final URI uri, final long id, final OnSftpConnectionListener callback) {
        if (uri == null) {
            throw new IllegalArgumentException("URI cannot be null");
        } else if (callback == null) {
            throw new IllegalArgumentException("SftpConnectionListener cannot be null");
        } else if (mServiceBinder == null) {
            throw new NullPointerException("Service Binder is null");
        }

        // The local manager is created through runOnUiThread, so the callback runs on the UI
        // thread.
        if (uri.equals(LOCAL_URI)) {
            mActivityRunner.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    SftpManager manager = new SftpManager(initLocalSftpChannel(), uri);
                    callback.onSessionConnected(manager);
                }
            });
        } else {
            initRemoteSftpChannel(callback, uri, id);
        }
    }

    private ISftpSessionChannel initLocalSftpChannel() {
        return new SftpSessionLocalChannel();
    }

    private void initRemoteSftpChannel(final OnSftpConnectionListener listener, final URI uri, long id) {
	    SftpSession sftpSession = mServiceBinder.getSftpSession(uri);
	    try {
		    // Reset first so a failed lookup leaves null rather than the session from an earlier
		    // request.
		    mTerminalSession = null;
		    mTerminalSession = mServiceBinder.getSession(uri, id);
	    } catch(Exception e) {
		    Log.w("SFTP Factory","Error in initRemoteSftpChannel = " + e.getMessage());
	    }

        //try to reuse an active sftp session
        SftpSessionRemoteChannel sftpSessionRemote = null;
        if (sftpSession != null) {
            sftpSessionRemote = (SftpSessionRemoteChannel) sftpSession.getClient();
        }
        // A held session is reused only if its client channel reports ready; the callback then
        // runs directly on the calling thread.
        if (sftpSessionRemote != null && sftpSessionRemote.isReady()) {
            SftpManager manager = new SftpManager(sftpSessionRemote, uri, mTerminalSession);
            listener.onSessionConnected(manager);
        } else {
            final AuthenticationStorage storageAuth = SAFactory.getInstance().getAuthenticationStorage();
            final SshUserInfoAbs userInfoAbs = new SshUserInfoAbs(mActivityRunner, uri, DEFAULT_ID) {
                @Override
                public void onChanged() {
                    Log.v("SshUserInfo", "onChanged");
                }
            };

            final SshSftpSessionBuilder builder = mServiceBinder.getSftpSessionBuilder();
            try {
                // Built with the stored authentication for the URI and a 60-second keep-alive.
                final SftpSession sftpSessionCreating = ((SshSftpSessionBuilder) builder.setURI(uri))
                        .setAuthentication(storageAuth.getAuthenticationForUri(uri))
                        .setUserInfo(userInfoAbs)
                        .setKeepAliveIntervalSeconds(60)
                        .build();
                sftpSessionCreating.setKnownHostsFile(SAFactory.getInstance().getKnownHostsFile());
                sftpSessionCreating.setOnSessionStateChangedListener(new SessionStateChanged() {
                    @Override
                    public void onDisconnect() {
                        // Removes the session from the service so a later request builds a new one
                        // instead of finding this one.
                        mServiceBinder.removeSftpSession(uri);
                        Log.d(LOG_TAG, "onDisconnect for URI = " + builder.getUri());
                    }

                    @Override
                    public void onConnectionFailed(Exception exception) {
                        Log.d(LOG_TAG, "onConnectionFailed for URI = " + builder.getUri());
                        // The binder may be gone when a failure arrives. The listener is called on
                        // whatever thread reports the failure.
                        if (mServiceBinder != null) {
                            mServiceBinder.removeSftpSession(uri);
                        }
                        Log.w(LOG_TAG, "onConnectionFailed for REAL URI = " + uri);
	                    listener.onSessionConnectionFailed(exception.getMessage());

                    }

                    @Override
                    public void onConnect() {
                        Log.d(LOG_TAG, "onConnect");
                        // The channel is read only after connecting, and the manager gets
                        // mTerminalSession as it stands when this callback runs.
                        ISftpSessionChannel sftpSessionChannel = (SftpSessionRemoteChannel) sftpSessionCreating
                                .getClient();
                        final SftpManager sftpManager = new SftpManager(
                                sftpSessionChannel, builder.getUri(), mTerminalSession);
                        // Posted so the listener runs on the UI thread.
                        mActivityRunner.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
	                             listener.onSessionConnected(sftpManager);
                            }
                        });
                    }
                });
                // Listeners are attached before connect, so every state change reaches them.
                sftpSessionCreating.connect();
            } catch (Exception e) {
                e.printStackTrace();
                // Exceptions from building or connecting reach the same failure callback, called
                // directly from here.
                listener.onSessionConnectionFailed(e.getMessage());
            }
        }
    }

}
