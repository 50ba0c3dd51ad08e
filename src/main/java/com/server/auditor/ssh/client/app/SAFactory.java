/*
 * Holds the process-wide object graph of the SSH client: one lazily created instance builds and
 * caches the database, its table adapters, preferences, authentication storage, API adapters and
 * the connection manager, wiring each from the others it needs. Getters call one another, so
 * asking for a high-level object such as getConnectionManager also creates every dependency below
 * it, down to getDb. The lists of current URIs and port forwarding rules live here and are passed
 * to each connection manager, receiver and listener the factory builds. The application context
 * must be set before the first getInstance call.
 */
package com.server.auditor.ssh.client.app;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.api.HostsApiAdapter;
import com.server.auditor.ssh.client.api.PFApiAdapter;
import com.server.auditor.ssh.client.api.SshKeyApiAdapter;
import com.server.auditor.ssh.client.database.SshConnectionsSQLiteHelper;
import com.server.auditor.ssh.client.database.adapters.ConnectionsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UsersAdditionalKeysAdapter;
import com.server.auditor.ssh.client.encryption.EncryptionSharedPreferences;
import com.server.auditor.ssh.client.encryption.MasterPasswordUtil;
import com.server.auditor.ssh.client.fragments.ConnectionManager;
import com.server.auditor.ssh.client.fragments.connections.OnConnectionsItemStateListener;
import com.server.auditor.ssh.client.interfaces.IUriTemplateUser;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.models.PFRuleViewItem;
import com.server.auditor.ssh.client.models.SshCurrentUri;
import com.server.auditor.ssh.client.receivers.ConnectionReceiver;
import com.server.auditor.ssh.client.ssh.CurrentSshConnectionsManager;
import com.server.auditor.ssh.client.synchronization.SyncServiceHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class SAFactory {

	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static SAFactory sSingleton;
	/**
	 * The same Vector instance is passed to every CurrentSshConnectionsManager and
	 * ConnectionReceiver built here.
	 */
	private final Vector<SshCurrentUri> mCurrentUris;
	//cache of current Port Forwarding rules
	private final List<PFRuleViewItem> mCurrentPFRules;

	private SyncServiceHelper mSyncServiceHelper;
	private Resources mRes;
	private SQLiteDatabase mDb;
	private SshConnectionsSQLiteHelper mDbHelper;
	private UrisDBAdapter mUrisDbAdapter;
	private HostsDBAdapter mHostDbAdapter;
	private PFRulesDBAdapter mPFRuleDbAdapter;
	private ConnectionsDBAdapter mConnectionDbAdapter;
	private SshKeyDBAdapter mSshKeyDbAdapter;
	private AuthenticationStorage mAuthStorage;
	private UsersAdditionalKeysAdapter mUsersAdditionalKeysAdapter;
	private PFApiAdapter mPFRulesApiAdapter;
	private HostsApiAdapter mHostsApiAdapter;
	private SshKeyApiAdapter mSshKeyApiAdapter;
	private ConnectionManager mConnectionManager;
	private SharedPreferences mSharedPreferences;
	private EncryptionSharedPreferences mEncryptionSP;
	private MasterPasswordUtil mMasterPasswordUtil;

	private final Context mContext;


	private SAFactory() {
		mCurrentUris = new Vector<SshCurrentUri>();
		mCurrentPFRules = new ArrayList<PFRuleViewItem>();
		// Read only once; if GloriaApplication.onCreate has not yet run this stays null, and
		// getters that call methods on it, such as getRes or getKnownHostsFile, throw.
		mContext = GloriaApplication.getServerAuditorAppContext();
	}

	public static SAFactory getInstance() {
		if (sSingleton == null) {
			sSingleton = new SAFactory();
		}
		return  sSingleton;
	}

	public SyncServiceHelper getSyncServiceHelper() {
		if (mSyncServiceHelper == null) {
			mSyncServiceHelper = new SyncServiceHelper(GloriaApplication.
					getServerAuditorAppContext());
		}
		return mSyncServiceHelper;
	}

	public Resources getRes() {
		if (mRes == null) {
			mRes = mContext.getResources();
		}
		return mRes;
	}

	public SQLiteDatabase getDb() {
		// Reopens through the helper when the cached handle was closed, so callers get an open
		// database; adapters already built keep the handle they were given at creation.
		if (mDb == null || !mDb.isOpen()) {
			mDb = getDbHelper().getWritableDatabase();
		}
		return mDb;
	}

	public SshConnectionsSQLiteHelper getDbHelper() {
		if (mDbHelper == null) {
			mDbHelper = new SshConnectionsSQLiteHelper(mContext);
		}
		return mDbHelper;
	}

	public Vector<SshCurrentUri> getCurrentUris() {
		return mCurrentUris;
	}

	public UrisDBAdapter getUrisDbAdapater() {
		if (mUrisDbAdapter == null) {
			// Each DB adapter getter follows this pattern: create the adapter once, then attach
			// the database returned by getDb at that moment.
			mUrisDbAdapter = new UrisDBAdapter();
			mUrisDbAdapter.setDb(getDb());
		}
		return mUrisDbAdapter;
	}

	public HostsDBAdapter getHostDbAdapter() {
		if (mHostDbAdapter == null) {
			mHostDbAdapter = new HostsDBAdapter();
			mHostDbAdapter.setDb(getDb());
		}
        return mHostDbAdapter;
	}

	public ConnectionsDBAdapter getConnectionsDbAdapter() {
		if (mConnectionDbAdapter == null) {
			mConnectionDbAdapter = new ConnectionsDBAdapter();
			mConnectionDbAdapter.setDb(getDb());
		}
		return mConnectionDbAdapter;
	}

	public PFRulesDBAdapter getPFRulesDbAdapter() {
		if (mPFRuleDbAdapter == null) {
			mPFRuleDbAdapter = new PFRulesDBAdapter();
			mPFRuleDbAdapter.setDb(getDb());
		}
		return mPFRuleDbAdapter;
	}

	public SshKeyDBAdapter getSshKeyDbAdapter() {
		if (mSshKeyDbAdapter == null) {
			mSshKeyDbAdapter = new SshKeyDBAdapter();
			mSshKeyDbAdapter.setDb(getDb());
		}
		return mSshKeyDbAdapter;
	}

	public UsersAdditionalKeysAdapter getUsersAdditionalKeysAdapter() {
		if (mUsersAdditionalKeysAdapter == null) {
			mUsersAdditionalKeysAdapter = new UsersAdditionalKeysAdapter();
			mUsersAdditionalKeysAdapter.setDb(getDb());
		}
		return mUsersAdditionalKeysAdapter;
	}

	public SharedPreferences getSharedPreference() {
		if (mSharedPreferences == null) {
			mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
		}
		return mSharedPreferences;
	}

	public EncryptionSharedPreferences getEncryptionSharedPreference() {
		if (mEncryptionSP == null) {
			mEncryptionSP = new EncryptionSharedPreferences(getSharedPreference());
		}
		return mEncryptionSP;
	}

	public AuthenticationStorage getAuthenticationStorage() {
		if (mAuthStorage == null) {
			// Depends on both preference wrappers and the SSH key adapter, so the first call also
			// creates any of those not yet built.
			mAuthStorage = new AuthenticationStorage(getEncryptionSharedPreference(),
					getSharedPreference(), getSshKeyDbAdapter());
		}
		return mAuthStorage;
	}

	public HostsApiAdapter getHostsApiAdapter() {
		if (mHostsApiAdapter == null) {
			// The first call here may also build the URI and host adapters, the sync helper and
			// the authentication storage.
			mHostsApiAdapter = new HostsApiAdapter(getUrisDbAdapater(), getHostDbAdapter(),
					getSyncServiceHelper(), getAuthenticationStorage());
		}
		return mHostsApiAdapter;
	}

	public SshKeyApiAdapter getSshKeyApiAdapter() {
		if (mSshKeyApiAdapter == null) {
			mSshKeyApiAdapter = new SshKeyApiAdapter(getSshKeyDbAdapter(), getSyncServiceHelper(),
					mContext);
		}
		return mSshKeyApiAdapter;
	}

	public PFApiAdapter getPFRulesApiAdapter() {
		if (mPFRulesApiAdapter == null) {
			mPFRulesApiAdapter = new PFApiAdapter(mContext);
		}
		return mPFRulesApiAdapter;
	}

	public ConnectionManager getConnectionManager() {
		if (mConnectionManager == null) {
			mConnectionManager = new ConnectionManager(getUrisDbAdapater(),
					getHostDbAdapter(), getHostsApiAdapter(), getAuthenticationStorage());
		}
		return mConnectionManager;
	}

	public CurrentSshConnectionsManager getCurrentConnectionManager(Activity activity) {
		// Not cached: each call builds a new manager bound to the given activity, while passing it
		// the shared current URI and rule lists and the cached adapters.
		return new CurrentSshConnectionsManager(activity, getUrisDbAdapater(),
				getConnectionsDbAdapter(), getCurrentUris(), getCurrentPFRules(),
				getAuthenticationStorage(), getHostDbAdapter());
	}

	public ConnectionReceiver getConnectionReceiver(
			ConnectionReceiver.NotifyCurrentConnectionsChanged changer) {
		// Also a new object on every call, given the shared current lists, the cached adapters and
		// the caller's change callback.
		return new ConnectionReceiver(getCurrentUris(), getCurrentPFRules(), getHostDbAdapter(),
				getUrisDbAdapater(), getPFRulesDbAdapter(), getConnectionsDbAdapter(), changer);
	}

	public OnConnectionsItemStateListener getOnConnectionsStateListener(
			OnConnectionsItemStateListener.NotifyConnectionsChanger notifier,
			Activity activity, IUriTemplateUser uriTemplateUser) {
		// Builds a fresh manager for the given activity; the other overload takes an existing
		// manager instead.
		return new OnConnectionsItemStateListener(notifier,
				getCurrentConnectionManager(activity),
				getAuthenticationStorage(), getConnectionsDbAdapter(), uriTemplateUser,
				getUrisDbAdapater());
	}

	public OnConnectionsItemStateListener getOnConnectionsStateListener(
			OnConnectionsItemStateListener.NotifyConnectionsChanger notifier,
			CurrentSshConnectionsManager manager,
			IUriTemplateUser uriTemplateUser) {
		return new OnConnectionsItemStateListener(notifier,
				manager, getAuthenticationStorage(), getConnectionsDbAdapter(),
				uriTemplateUser, getUrisDbAdapater());
	}

	public File getKnownHostsFile() {
		// The file sits in the app cache directory and is created empty when absent; a failed
		// create is only printed and the File is returned anyway, possibly pointing to nothing.
		File knownHostsDir = mContext.getCacheDir();
		File knownHosts = new File(knownHostsDir, "known_hosts.txt");
		if (!knownHosts.exists()) {
			try {
				knownHosts.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return knownHosts;
	}

	public MasterPasswordUtil getMasterPasswordUtils(Context context) {
		// Unlike the cached getters, this builds a new instance from the caller's context on every
		// call and replaces the stored one.
		mMasterPasswordUtil = new MasterPasswordUtil(context);
		return mMasterPasswordUtil;
	}

	/**
	 * Returns the live list, not a copy; additions or removals through it show up in every object
	 * that was given this list.
	 */
	public List<PFRuleViewItem> getCurrentPFRules() {
		return mCurrentPFRules;
	}
}
