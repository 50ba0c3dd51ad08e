/*
 * Binds a terminal screen to the SSH background service, then either reattaches a running session
 * or builds and connects a new one. setIntent must come first, because onServiceConnected stores
 * the binder and runs makeASession, which reads everything from that intent. makeASession then
 * applies font size and color scheme to the widget and wires the known-hosts file and the state
 * listener. Outcomes go to the OnConnectedNotifier. The mProcessAuthorize flag absorbs one service
 * disconnect while a new connection authorizes. initViewPagerView attaches an already running
 * session to another widget using the same font rules.
 */
package com.server.auditor.ssh.client.ssh;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.valmenex.terminal.TerminalSession;
import com.valmenex.terminal.TerminalWidget;
import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.valmenex.terminal.settings.TerminalSettings;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.interfaces.ISessionStateChangedFactory;
import com.server.auditor.ssh.client.models.Authentication;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.models.SshConnectionWithAuthentication;
import com.server.auditor.ssh.client.models.SshServerAuditorConnections;
import com.server.auditor.ssh.client.ssh.sessionbuilder.SshTerminalSessionBuilder;
import com.server.auditor.ssh.client.utils.dialogs.SAProgressDialogBuilder;

import java.net.URI;

public abstract class SshServiceTerminalConnection implements ServiceConnection {

	/**
	 * Intent action meaning "reattach to a running session"; any other action, null included,
	 * starts a new connection.
	 */
	public static final String ACTION_CONNECT = "connect";
	/**
	 * Extra key for the id of the session to reattach; it is read as a long that defaults to 0.
	 */
	public static final String ID_OF_SESSION = "id_of_session";

	private final OnConnectedNotifier mConnectedNotifier;
	private final ISessionStateChangedFactory mListenerFactory;
	private final SAProgressDialogBuilder mSaProgressDialogBuilder;
	private final TerminalWidget mTerminalView;
	private final SshTerminalSessionParameters mSessionParameters;

	/**
	 * Id of the session this screen shows. It comes from the ID_OF_SESSION extra on reattach or
	 * from "parameter_history" on a new connection, and stays null until makeASession reaches
	 * either point.
	 */
	private Long mCurrentIdOfSession;
	private Authentication.AuthType mCurrentModeConnection;
	private Intent mIntent;
	private SshService.SshServiceBinder mServiceBinder;
	private TerminalSession mSession;
	private URI mUri;
	private Context mContext;

	/**
	 * Raised when a new connection starts authorizing, and cleared by the next
	 * onServiceDisconnected or by setProcessAuthorize.
	 */
	private boolean mProcessAuthorize;

	public SshServiceTerminalConnection(OnConnectedNotifier listener,
										ISessionStateChangedFactory listenerFactory,
										SAProgressDialogBuilder progressDialogBuilder,
										SshTerminalSessionParameters params,
										Context context,
										TerminalWidget terminalView) {
		mConnectedNotifier = listener;
		mListenerFactory = listenerFactory;
		mSaProgressDialogBuilder = progressDialogBuilder;
		mTerminalView = terminalView;
		mSessionParameters = params;
		mContext = context;
	}

	@Override
	public void onServiceConnected(ComponentName className, IBinder sshService) {
		// The binder is stored before makeASession, which uses it to look up, build and connect
		// sessions.
		mServiceBinder = (SshService.SshServiceBinder) sshService;
        // The boolean result is ignored, because failures already reach the notifier through
        // onFailedConnection; onServiceConnected is sent either way.
        makeASession();
		mConnectedNotifier.onServiceConnected(this, mServiceBinder);
	}

	@Override
	public void onServiceDisconnected(ComponentName className) {
		// While authorizing, one disconnect is absorbed by clearing the flag. Only a disconnect
		// with the flag clear dismisses the dialog, drops the session and reports onDisconnected.
		if (!mProcessAuthorize) {
			mSaProgressDialogBuilder.dismissProgressDialog();
			mSession = null;
			mConnectedNotifier.onDisconnected(this);
		} else {
			mProcessAuthorize = false;
		}
	}

	public SshTerminalSessionParameters getSessionParams() {
		return mSessionParameters;
	}

	/**
	 * Lets a subclass decide whether a progress dialog appears while a new connection authorizes.
	 */
	public abstract boolean isCanShowProgressDialog();

	// make both session, with connection to current uri if its exists, or with a new connection if not
	public boolean makeASession() {

		// Get intent
		Intent currentIntent = getIntent();
		// Without an intent from setIntent there is nothing to connect to, and no notifier
		// callback is made.
		if (currentIntent == null) {
			return false;
		}

		// Get action, that has been called this activity
		String action = currentIntent.getAction();

		// Get parameters from intent, which included into dialog
		Bundle extra = currentIntent.getExtras();
		SshConnection connection = (SshConnection) currentIntent.getParcelableExtra("parameter_connection");
		// The id a new session is built under, which also becomes mCurrentIdOfSession; it is -1
		// when the extra is absent.
		long connection_id = currentIntent.getLongExtra("parameter_history", -1L);
		final URI uri = connection.getUri();
		// save
		mUri = uri;

		// Get array of channels, which are associated with uri
		SparseArray<SshServerAuditorConnections> mSSHConnections = mServiceBinder.getConnections(uri);

		boolean isCanGetOsType = false;

		// The OS name is requested only when the binder holds no channel for this uri and the
		// preference allows it. For example, an empty map with the preference on gives true, while
		// one existing channel gives false.
		if ((mSSHConnections == null || mSSHConnections.size() == 0) && mSessionParameters.isCanGetOsType()) {
			isCanGetOsType = true;
		}

		// if action is action to connect to current uri if there is connection
		if (ACTION_CONNECT.equals(action)) {
			mCurrentIdOfSession = null;
			long idOfSession = currentIntent.getLongExtra(ID_OF_SESSION, 0);

			Log.d("SshActivity - connect to current", String.format("Uri = %s Id = %s", uri, idOfSession));

			try {
				// An IllegalArgumentException from the binder and a null result both end in
				// onFailedConnection and false, leaving mCurrentIdOfSession null.
				mSession = mServiceBinder.getSession(uri, idOfSession);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				mConnectedNotifier.onFailedConnection(this);
				return false;
			}
			if (mSession == null) {
				mConnectedNotifier.onFailedConnection(this);
				return false;
			}
			
			// The id is recorded before onContinueSession, so the notifier can read it through
			// getCurrentIdOfSession.
			mCurrentIdOfSession = idOfSession;

			mConnectedNotifier.onContinueSession(this);
		} else {
            // A new connection requires the parcelled connection to carry authentication; the cast
            // throws for a plain SshConnection.
            SshConnectionWithAuthentication sshConnection = (SshConnectionWithAuthentication) connection;
            Authentication auth = sshConnection.getAuthentication();

			// The user-info callback forwards each change to the binder's
			// notifyConnectionsChanged.
			SshUserInfoAbs userInfo = new SshUserInfoAbs(mContext, uri, connection_id) {

				@Override
				public void onChanged() {
					mServiceBinder.notifyConnectionsChanged();
				}

			};

			mCurrentModeConnection = auth.getType();

			// A dialog left over from earlier is dismissed first; a new one appears only if the
			// subclass allows it.
			mSaProgressDialogBuilder.dismissProgressDialog();

			// Set before building, so the disconnect the service sends during authorization is
			// absorbed rather than treated as loss.
			mProcessAuthorize = true;

			if(isCanShowProgressDialog()){
				mSaProgressDialogBuilder.showProgressDialog();
			}

			SshTerminalSessionBuilder sessionbuilder = mServiceBinder.getTerminalSessionBuilder();
			// The id is recorded here even when the build below fails or is refused.
			mCurrentIdOfSession = connection_id;
			sessionbuilder
					.setID(connection_id)
					.setCharset(sshConnection.getCharset())
                    .setColorScheme(sshConnection.getColorScheme())
                    .setFontSize(sshConnection.getFontSize())
					.setTerminalWidget(mTerminalView)
					.setIsNeedToGetOSName(isCanGetOsType)
					.setType("terminal_connection")
					.setEmulation(mSessionParameters.getEmulationType())
					.setURI(uri)
					.setCompressionLevel(mSessionParameters.getLevelCompression())
					.setUserInfo(userInfo)
					.setKeepAliveMax(mSessionParameters.getKeepAliveMaxCount())
					.setTimeout(mSessionParameters.getTimeout())
					.setKeepAliveIntervalSeconds(mSessionParameters.getKeepAliveInterval())
					.setAuthentication(auth);

			try {
				// A connection without authentication is reported as failed before any session is
				// built.
				if (mCurrentModeConnection == Authentication.AuthType.WithoutAuth){
					mConnectedNotifier.onFailedConnection(this);
					return false;
				}else {
					mSession = sessionbuilder.build();
					// Scrollback comes from the "sizeBackBuffer" preference parsed by the
					// parameters.
					mSession.getTerminalDisplay().setScrollBackSize(mSessionParameters.getBackBufferSize());
				}
			} catch (Exception e) {
				// Any build exception is passed on with the failure so the notifier can show its
				// cause.
				mConnectedNotifier.onFailedConnection(this, e);
				return false;
			}

			/* Get Font size of connection, if exists */
		}
		// Display setup runs only when a widget was given; without one, the session is still wired
		// and connected below.
		if (mTerminalView != null) {
            setColorScheme(connection.getColorScheme());
 			if (mTerminalView != null){
				TerminalSettings settings = mSessionParameters.getSettings();
				HostsDBAdapter hostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
				UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();

				SshUri sshUri = urisDBAdapter.getItemByUri(connection.getUri());
				HostDBModel hostDBModel = hostsDBAdapter.getItemByUriId(sshUri.getId());

				// A host font size other than -1 wins: the channel keeps it unscaled and the
				// widget gets it times scaled density, so 14 at density 2.0 becomes 28. Without a
				// host record, the channel's own size, if positive, is scaled the same way.
				if (hostDBModel != null) {
					/* if font size is not equals default */
					if (hostDBModel.getFontSize() != -1) {
						settings.setFontSize((int) (hostDBModel.getFontSize() * mSessionParameters.getScaledDensity()));
						mSession.getSessionChannel().setFontSize(hostDBModel.getFontSize());
					}
				} else {
					int currentFontSize = mSession.getSessionChannel().getFontSize();
					if(currentFontSize > 0){
						settings.setFontSize((int) (currentFontSize * mSessionParameters.getScaledDensity()));
					}
				}
				// The settings object from the parameters is changed in place and shared, then
				// applied and fitted before the session is attached.
				mTerminalView.setTerminalSettings(settings);
				mTerminalView.fitTerminal();
			}
			mTerminalView.setTerminalSession(mSession);
		}
		mSession.setKnownHostsFile(SAFactory.getInstance().getKnownHostsFile());
		// The state listener is built from the same connection and the intent's extras.
		mSession.setOnSessionStateChangedListener(mListenerFactory.create(connection, extra));

		/* if it's continue than we don't need to reconnect, otherwise force reconnect immediately */
		if (!ACTION_CONNECT.equals(action)) {
			// Only a new session is connected, and the binder's returned session replaces
			// mSession; a reattached session is left as it was.
			mSession = mServiceBinder.connectSession(mSession);
		}
		return true;
	}

	/**
	 * Rejects null, unlike setConnection, which stores any session.
	 */
	public void setTerminalSession(TerminalSession session){
		if (session == null){
			throw new IllegalArgumentException("Terminal Session should not be null");
		}
		mSession = session;
	}
	
	public TerminalSession getSession(){
		return mSession;
	}

	public Intent getIntent() {
		return mIntent;
	}
	
	public void setIntent(Intent intent){
		mIntent = intent;
	}

	public void setUri(URI uri) {
		mUri = uri;
	}

	public URI getUri() {
		return mUri;
	}

	/**
	 * Replaces session and uri together, leaving the id, intent and authorization flag untouched.
	 */
	public void setConnection(URI uri, TerminalSession session){
		mSession = session;
		mUri = uri;
	}

	public Long getCurrentIdOfSession() {
		return mCurrentIdOfSession;
	}

	public Authentication.AuthType getCurrentModeConnection() {
		return mCurrentModeConnection;
	}

	public void notifyConnected() {
		// Needs a bound service, since mServiceBinder is set only in onServiceConnected.
		mServiceBinder.updateNotification(SshService.NotificationType.NOTIFICATION_CONNECT);
	}

	public SshService.SshServiceBinder getServiceBinder() {
		return mServiceBinder;
	}

    /**
     * The widget's default scheme name is replaced by the user's default from the parameters; any
     * other name is used as is. A null argument throws.
     */
    public void setColorScheme(String colorScheme) {
        String colorSchemeLocal = mSessionParameters.getDefaultColorScheme();
        if (!colorScheme.equals(TerminalColorSchemes.getDefaultColorSchemeName())) {
            colorSchemeLocal = colorScheme;
        }
        mTerminalView.setColorScheme(colorSchemeLocal);
    }

	/**
	 * Callbacks through which makeASession and the service callbacks report results, each passing
	 * this connection as self.
	 */
	public interface OnConnectedNotifier {
        void onServiceConnected(SshServiceTerminalConnection self, SshService.SshServiceBinder serviceBinder);
        void onContinueSession(SshServiceTerminalConnection self);
        void onDisconnected(SshServiceTerminalConnection self);
        void onFailedConnection(SshServiceTerminalConnection self);
        void onFailedConnection(SshServiceTerminalConnection self, Exception exception);
    }

	public boolean isProcessAuthorize() {
		return mProcessAuthorize;
	}

	public void setProcessAuthorize(boolean process) {
		this.mProcessAuthorize = process;
	}

    public void initViewPagerView(URI uri, int id, TerminalWidget terminalWidget) {
        TerminalSession session = mServiceBinder.getSession(uri, id);

        // A fresh settings object is used here, unlike makeASession, which edits the shared one
        // from the parameters.
        TerminalSettings settings = new TerminalSettings();
        HostsDBAdapter hostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
        UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();

        SshUri sshUri = urisDBAdapter.getItemByUri(uri);
        HostDBModel hostDBModel = hostsDBAdapter.getItemByUriId(sshUri.getId());

        // Unlike makeASession, every branch ends with a font size. When neither host nor channel
        // has one, the scaled default goes to the widget and is divided by density for the
        // channel, so a default of 24 at density 2.0 stores 12.
        if (hostDBModel != null) {
			if (hostDBModel.getFontSize() != -1) {
				settings.setFontSize((int) (hostDBModel.getFontSize() * mSessionParameters.getScaledDensity()));
				session.getSessionChannel().setFontSize(hostDBModel.getFontSize());
			} else {
				settings.setFontSize(mSessionParameters.getDefaultFontSize());
				session.getSessionChannel().setFontSize((int)(mSessionParameters.getDefaultFontSize() / mSessionParameters.getScaledDensity()));
			}
		} else {
			int currentFontSize = session.getSessionChannel().getFontSize();
			if(currentFontSize > 0){
				settings.setFontSize((int) (currentFontSize * mSessionParameters.getScaledDensity()));
			} else {
				settings.setFontSize(mSessionParameters.getDefaultFontSize());
				session.getSessionChannel().setFontSize((int)(mSessionParameters.getDefaultFontSize() / mSessionParameters.getScaledDensity()));
			}
		}
		// The host's scheme, or without a host record the one the session was started with; throws
		// if it is null.
		String colorScheme = hostDBModel != null ? hostDBModel.getColorScheme() : session.getSessionChannel().getColorScheme();
		if (colorScheme.equals("Default")) {
			colorScheme = mSessionParameters.getDefaultColorScheme();
		}
		terminalWidget.setColorScheme(colorScheme);
		// The resolved name is written back to the channel, so later reads see the concrete scheme
		// rather than "Default".
		session.getSessionChannel().setColorScheme(colorScheme);
		terminalWidget.setTerminalSettings(settings);
		terminalWidget.fitTerminal();
		terminalWidget.setTerminalSession(session);
	}
}
