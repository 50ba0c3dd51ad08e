/*
 * Runs one of two flows, picked by the intent action in onCreate: logging out, or changing the
 * master password. Logout deletes stored connections, auth entries and SSH keys, clears account
 * preferences, and resets the ServerAuditorStorage singleton. A password change is a chain of
 * asynchronous sync-service calls that all land in onServiceCallback. First the crypto spec is
 * regenerated; then new encryption and HMAC keys are derived from the new password, stored items
 * are re-encrypted and sent, and the app logs in again. The old salts, keys and password are kept
 * in fields so every failure branch can put them back.
 */
package com.server.auditor.ssh.client;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.api.ApiAdapterAbstract;
import com.server.auditor.ssh.client.api.ChangePasswordConvertors;
import com.server.auditor.ssh.client.api.models.ApiKey;
import com.server.auditor.ssh.client.api.models.changepassword.ChangePasswordBadRequestModel;
import com.server.auditor.ssh.client.api.models.changepassword.ChangePasswordModel;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.database.adapters.DbAdapterAbstract;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.encryption.EncryptByAnnotation;
import com.server.auditor.ssh.client.encryption.EncryptionKeyGenerator;
import com.server.auditor.ssh.client.encryption.EncryptionKeyStorage;
import com.server.auditor.ssh.client.encryption.MasterPasswordUtil;
import com.server.auditor.ssh.client.encryption.RemoteCryptor;
import com.server.auditor.ssh.client.encryption.interfaces.IOnKeyStored;
import com.server.auditor.ssh.client.encryption.listeners.GenerationKeyListener;
import com.server.auditor.ssh.client.interfaces.ContentValuesable;
import com.server.auditor.ssh.client.models.AuthenticationStorage;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.ssh.SshService;
import com.server.auditor.ssh.client.synchronization.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.synchronization.SyncConstants;
import com.server.auditor.ssh.client.utils.EncryptionUtil;
import com.server.auditor.ssh.client.utils.dialogs.SAProgressDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import javax.crypto.SecretKey;

public class ChangePasswordActivity extends SshBaseFragmentActivity implements SyncCallbackResultReceiver {
	public  static final String USE_SETTINGS_SYNC = "sa_use_settings_sync";
	/**
	 * Compared with the intent action in onCreate. LOGOUT_ACTION relaunches the navigation drawer
	 * after logout, while LOGOUT_ACTION_PREFS returns RESULT_OK to the caller instead.
	 */
	public static final String LOGOUT_ACTION = "logout_action";
    public static final String LOGOUT_ACTION_PREFS = "logout_action_prefs";
    public static final String CHANGE_PASSWORD_ACTION = "change_password_action";
	private Button mButtonOk, mButtonCancel;
	private EditText mEditTextOldPassword, mEditTextNewPassword;
	private SharedPreferences mSharedPreferences;
	private SAProgressDialogBuilder mSaProgressDialogBuilder;
	private EncryptionKeyStorage mKeyStorage;
	private UrisDBAdapter mUrisDbAdapter;
	private AuthenticationStorage mAuthenticationStorage;
	/**
	 * Snapshot taken before regeneration, so the failure branch of "action_change_password" can
	 * restore both keys in memory and in mKeyStorage.
	 */
	private SecretKey mOldSecretKey, mOldHMacSecretKey;
	private byte[] mOldSalt, mOldHMACSalt;
	/**
	 * mAction is read again in logout to choose the result, so it must be set before logout runs.
	 */
	private String mOldPassword, mNewPassword, mAction;

	private SshKeyDBAdapter mSshKeyDbAdapter;
	private PFRulesDBAdapter mRuleDbAdapter;
	private HostsDBAdapter mHostsDbAdapter;
	/**
	 * Encrypts each API model in place before it is added to the change-password payload.
	 */
	private EncryptByAnnotation mEncryptor = new EncryptByAnnotation(new RemoteCryptor());
	private MasterPasswordUtil mMasterPasswordUtil;

	@Override
	protected void onCreate(Bundle onSavedInstance) {
		super.onCreate(onSavedInstance);
		setContentView(R.layout.logout_activity);
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		mKeyStorage = new EncryptionKeyStorage(mSharedPreferences);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(R.string.change_master_password_title);
		actionBar.setDisplayHomeAsUpEnabled(true);
		SAFactory saFactory = SAFactory.getInstance();
		mSshKeyDbAdapter = saFactory.getSshKeyDbAdapter();
		mRuleDbAdapter = saFactory.getPFRulesDbAdapter();
		mHostsDbAdapter = saFactory.getHostDbAdapter();
		mUrisDbAdapter = saFactory.getUrisDbAdapater();
		mAuthenticationStorage = saFactory.getAuthenticationStorage();
		// A null or unrecognised action sets up no views or handlers; only the layout is shown,
		// and the listener is still registered below.
		mAction = getIntent().getAction();
		if (mAction != null) {
			if (mAction.equals(LOGOUT_ACTION)) {
				closeAllConnections();
				logout(true);
			} else if (mAction.equals(LOGOUT_ACTION_PREFS)) {
				closeAllConnections();
				logout(false);
			} else if (mAction.equals(CHANGE_PASSWORD_ACTION)) {
				initViews();
				// Created only on the change-password path; mKeyStoredCallback and
				// onServiceCallback use it only after this path has started.
				mMasterPasswordUtil = new MasterPasswordUtil(this);
			}
		}
		// Registered for every action so onServiceCallback gets sync results; onDestroy removes
		// the same listener.
		SAFactory.getInstance().getSyncServiceHelper().addListener(this);
	}

	private void initViews() {
		mButtonOk = (Button) findViewById(R.id.buttonOk);
		mButtonCancel = (Button) findViewById(R.id.buttonCancel);
		mEditTextOldPassword = (EditText) findViewById(R.id.oldPassword);
		mEditTextNewPassword = (EditText) findViewById(R.id.newPassword);
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.buttonOk:
					// Sessions are closed before the network and empty-field checks, so even a
					// rejected attempt closes them.
					closeAllConnections();
					changePasswordDialogRequest();
					break;
				case R.id.buttonCancel:
					finish();
					break;
				}
			}
		};
		mButtonOk.setOnClickListener(onClickListener);
		mButtonCancel.setOnClickListener(onClickListener);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
            // Up navigation reports RESULT_CANCELED, unlike a prefs-triggered logout, which
            // reports RESULT_OK.
            Intent intent = new Intent();
            setResult(RESULT_CANCELED, intent);
            finish();
			break;
		}
		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		SAFactory.getInstance().getSyncServiceHelper().removeListener(this);
	}


	private void logout(boolean isStartApp) {
		EasyTracker tracker = EasyTracker.getTracker();
		tracker.sendEvent("ChangePasswordActivity", "Logout", "",
				System.currentTimeMillis());

		// Hosts are removed before keys; each removal sends a synchronous local broadcast so open
		// lists refresh before the preferences are cleared.
		removeAllConnection();
		removeAllSshKeys();

		// Removes the stored username, key material, both salts, the last sync time and the master
		// password hash in a single committed edit.
		mSharedPreferences.edit().remove("SA_USERNAME")
				.remove("SA_KEY").remove("SA_SALT")
				.remove("last_sync_datetime")
				.remove("SA_HMAC_SALT")
				.remove("remote_secret_key")
				.remove("remote_hmac_secret_key")
				.remove("master_password_hash")
				.remove("SA_SUB_VALID")
				.remove("SA_SERV_TIME").commit();
		// Resets the in-memory singleton to match the cleared preferences, so the running process
		// stops using the old keys and API key without a restart.
		ServerAuditorStorage.getInstance().setProModeActive(false)
				.setLogined(false).setApiKey(new ApiKey("", ""))
				.setEncryptionKeySync(null).setHMacKeySync(null).setHMacSalt((byte[])null).setSalt((byte[])null);

		mSharedPreferences.edit().putBoolean("is_widget_enabled", false)
				.commit();
		mSharedPreferences.edit().putBoolean("use_lock_pattern", false).commit();
		// Global broadcast, unlike the local ones sent from removeAllConnection and
		// removeAllSshKeys.
		final Intent i = new Intent("action_send_connections");
		sendBroadcast(i);
		if (isStartApp) {
			Intent login = new Intent(this, SshNavigationDrawerActivity.class);
			startActivity(login);
		}
		// Only a prefs-triggered logout sets a result; LOGOUT_ACTION starts the drawer activity
		// instead.
		if (mAction.equals(LOGOUT_ACTION_PREFS)) {
			Intent result = new Intent();
            setResult(RESULT_OK, result);
		}
		finish();
	}

	private void changePasswordDialogRequest() {
		EasyTracker tracker = EasyTracker.getTracker();
		tracker.sendEvent("ChangePasswordActivity", "Change password", "click",
				System.currentTimeMillis());
		if (!isOnline()) {
			toast("You don't have network connection!");
		} else {
			// Both fields are trimmed, so whitespace-only input such as "   " becomes "" and is
			// rejected by the emptiness check.
			String oldPassword = mEditTextOldPassword.getEditableText()
					.toString().trim();
			String newPassword = mEditTextNewPassword.getEditableText()
					.toString().trim();
			if (TextUtils.isEmpty(newPassword) || TextUtils.isEmpty(oldPassword))
				toast("Old password and new password shouldn't be empty");
			else {
				changePasswordOnServer(newPassword, oldPassword);
			}
		}
	}

	private void changePasswordOnServer(String newPassword, String oldPassword) {
		// The dialog stays up through regeneration, key generation and the server change. It is
		// dismissed only on a failure branch or when the login result arrives.
		mSaProgressDialogBuilder = new SAProgressDialogBuilder(this,
				android.R.drawable.ic_dialog_info, "Changing Password",
				"Please wait while changing password will be finished", false);
		mNewPassword = newPassword;
		mOldPassword = oldPassword;
		mSaProgressDialogBuilder.showProgressDialog();
		ServerAuditorStorage saStorage = ServerAuditorStorage.getInstance();
		// Salts are saved before being nulled; both failure branches in onServiceCallback restore
		// them from these fields.
		mOldSalt = saStorage.getSalt();
		mOldHMACSalt = saStorage.getHMacSalt();
		saStorage.setSalt((byte[]) null).setHMacSalt((byte[]) null);
		// Only snapshots the current keys; it must run before regeneration succeeds, because that
		// branch sets both keys to null.
		updateMasterPassword();
		// Asynchronous; the result comes back to onServiceCallback with the action
		// "action_regenerate_crypto_specs".
		SAFactory.getInstance().getSyncServiceHelper().regenerateCryptoSpec();
	}

	private void closeAllConnections() {
		Intent i = new Intent(this, SshService.class);
		i.setAction("com.valmenex.gloria.CLOSE_ALL_CONNECTION");
		startService(i);
	}

	private void removeAllConnection() {
		// Auth entries are looked up by each URI before the URI table is emptied, since the URIs
		// can no longer be listed afterwards.
		List<SshUri> uris = mUrisDbAdapter.getStorageItemList(null);
		for (SshUri i : uris) {
			mAuthenticationStorage.removeAuthenticationByUri(i.getURI());
		}
		mUrisDbAdapter.removeStorage(null);
		Intent localIntent = new Intent("com.valmenex.gloria.SA_REFRESH_CONNECTIONS");
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
	}

	private void removeAllSshKeys() {
		mSshKeyDbAdapter.removeStorage(null);
		Intent localIntent = new Intent("com.valmenex.gloria.SA_REFRESH_SSH_KEYS");
		LocalBroadcastManager.getInstance(this).sendBroadcastSync(localIntent);
	}

	private void toast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_LONG).show();
	}

	private void updateMasterPassword() {
		mOldSecretKey = ServerAuditorStorage.getInstance().getEncryptionKeySync();
		mOldHMacSecretKey = ServerAuditorStorage.getInstance().getHMacKeySync();
	}

	/**
	 * Reads the adapter's rows, converts each to its API model and encrypts it in place with
	 * whatever keys storage holds at call time. That is why it runs only from mKeyStoredCallback,
	 * after both new keys exist.
	 */
	private <T extends ContentValuesable, Ta> void addItemsToChangePasswordList(ApiAdapterAbstract.ConverterToApi<T, Ta> convertor, DbAdapterAbstract<T> adapter, List<Object> list) {
		List<T> dbItems = adapter.getStorageItemList(null);
		for (T i : dbItems) {
			Ta apiModel = convertor.toApiModel(i);
			mEncryptor.encrypt(apiModel, apiModel.getClass());
			list.add(apiModel);
		}
	}

	private void addSshKeyToList(List<Object> list) {
		addItemsToChangePasswordList(new ChangePasswordConvertors.SshKeyConvertor(), mSshKeyDbAdapter, list);
	}

	private void addConnectionToList(List<Object> list) {
		addItemsToChangePasswordList(new ChangePasswordConvertors.ConnectionConvertor(
				mAuthenticationStorage, mUrisDbAdapter), mHostsDbAdapter, list);
	}

	private void addRulesToList(List<Object> list) {
		addItemsToChangePasswordList(new ChangePasswordConvertors.RuleConvertor(mHostsDbAdapter),
				mRuleDbAdapter, list);
	}

	// Called after each generated key is stored; proceeds once both keys are present
	private IOnKeyStored mKeyStoredCallback = new IOnKeyStored() {
		@Override
		public void onKeyStored() {
			// Each of the two key listeners calls this. When the first key is stored the other is
			// still null, so nothing happens; the work proceeds once both are non-null.
			if (ServerAuditorStorage.getInstance().getEncryptionKeySync() != null
					&& ServerAuditorStorage.getInstance().getHMacKeySync() != null) {
				// The local hash changes before the server confirms; the non-201 branch of
				// onServiceCallback writes the old password's hash back.
				mMasterPasswordUtil.storeLocalHashMasterPass(mNewPassword);

				// The server receives SHA-256 hashes of both passwords, not the plain text.
				String newPasswordHash = EncryptionUtil.getSHA256(mNewPassword);
				String oldPasswordHash = EncryptionUtil.getSHA256(mOldPassword);
				// SSH keys, then hosts, then rules are appended to one mixed list of encrypted API
				// models.
				List<Object> listReEncryptionObjects = new ArrayList<>();
				addSshKeyToList(listReEncryptionObjects);
				addConnectionToList(listReEncryptionObjects);
				addRulesToList(listReEncryptionObjects);
				ChangePasswordModel changePasswordModel = new ChangePasswordModel(
						newPasswordHash,
						oldPasswordHash,
						listReEncryptionObjects,
						ServerAuditorStorage.getInstance().getBase64Salt(),
						ServerAuditorStorage.getInstance().getBase64HMacSalt()
				);
				// The result arrives in onServiceCallback as "action_change_password".
				SAFactory.getInstance().getSyncServiceHelper().startChangePassword(changePasswordModel);
			}
		}
	};


	@Override
	public void onServiceCallback(int code, Bundle resultData) {
		// Results with no action, or with an action not handled here, are ignored.
		String action = resultData.getString(SyncConstants.Bundle.BUNDLE_ACTION);
		if (action != null) {
			if (action.equals("action_change_password")) {
				ServerAuditorStorage saStorage = ServerAuditorStorage
						.getInstance();
				// 201 means the change was accepted. The app then logs in with the stored username
				// and the new password's hash, and the dialog stays open until "action_login"
				// returns.
				if (code == 201) {
					Toast.makeText(this, "Password have been changed successfully",Toast.LENGTH_LONG).show();
					SAFactory.getInstance().getSyncServiceHelper().startLogin(saStorage.getApiKey().getUsername(),  EncryptionUtil.getSHA256(mNewPassword));
				} else {
					//Store previous master password
					mMasterPasswordUtil.storeLocalHashMasterPass(mOldPassword);
					//Restore previous encryption keys, in memory and stored
					saStorage.setEncryptionKeySync(mOldSecretKey)
							.setHMacKeySync(mOldHMacSecretKey)
							.setSalt(mOldSalt)
							.setHMacSalt(mOldHMACSalt);
					// Key storage is given back the old keys as well, since the generation
					// listeners were handed mKeyStorage along with the new keys.
					mKeyStorage.storeSecretKey(EncryptionKeyStorage.KeyTypes.ENCRIPTION, mOldSecretKey);
					mKeyStorage.storeSecretKey(EncryptionKeyStorage.KeyTypes.HMAC, mOldHMacSecretKey);
					mSaProgressDialogBuilder.dismissProgressDialog();
					ChangePasswordBadRequestModel changePasswordModel = resultData
							.getParcelable(SyncConstants.Bundle.BUNDLE_RESULT);
					// A server error message is shown only when present and non-empty; otherwise
					// the dialog just closes.
					if (changePasswordModel != null
							&& changePasswordModel.getErrormessage() != null
							&& !TextUtils.isEmpty(changePasswordModel
									.getErrormessage())) {
						Toast.makeText(this,
								changePasswordModel.getErrormessage(),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if (action.equals("action_login")) {
				// Dismissed for every login result; only code 200 saves the API key and finishes.
				mSaProgressDialogBuilder.dismissProgressDialog();
				if (code == 200) {
					ApiKey apiKey = resultData
							.getParcelable(SyncConstants.Bundle.BUNDLE_API_KEY);
                    // The returned key gets the current username before it is committed. Storage
                    // is then reloaded from preferences so it picks up the saved API key.
                    apiKey.setUsername(ServerAuditorStorage.getInstance().getApiKey().getUsername());
					apiKey.saveToPreferences(mSharedPreferences.edit())
							.commit();
					ServerAuditorStorage.getInstance().initFromPreferences(
							mSharedPreferences);
					ServerAuditorStorage.getInstance().setLogined(true);
					SAFactory.getInstance().getSyncServiceHelper().getUserProfile();
					finish();
				}
			}else if(action.equals("action_regenerate_crypto_specs")){
				// Both keys are nulled first, so mKeyStoredCallback waits until both new ones
				// exist. Two separate generators then run, each with its own listener and key
				// type, and both report to the same callback.
				if (code == 200) {
					ServerAuditorStorage.getInstance()
							.setEncryptionKeySync(null).setHMacKeySync(null);
					EncryptionKeyGenerator cryptor = new EncryptionKeyGenerator();
					EncryptionKeyGenerator HMacCryptor = new EncryptionKeyGenerator();
					GenerationKeyListener listener = new GenerationKeyListener(
							EncryptionKeyStorage.KeyTypes.ENCRIPTION,
							mKeyStorage, mKeyStoredCallback);
					GenerationKeyListener HMacListener = new GenerationKeyListener(
							EncryptionKeyStorage.KeyTypes.HMAC, mKeyStorage,
							mKeyStoredCallback);
					cryptor.setOnKeyGenerationListener(listener);
					HMacCryptor.setOnKeyGenerationListener(HMacListener);
					cryptor.generateKeyForRemote(mNewPassword);
					HMacCryptor.generateHMacKeyForRemote(mNewPassword);
				} else {
					// Only the salts need restoring here, because the keys are nulled only on
					// success; a toast is shown only for NULL_RESPONCE.
					ServerAuditorStorage.getInstance().setSalt(mOldSalt)
							.setHMacSalt(mOldHMACSalt);
					mSaProgressDialogBuilder.dismissProgressDialog();
					if (code == SyncConstants.ResultCode.NULL_RESPONCE) {
						Toast.makeText(this,
								R.string.toast_internet_available,
								Toast.LENGTH_LONG).show();
					}
				}
			}
		}
	}

}
