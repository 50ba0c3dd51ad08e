/*
 * Runs at launch to import data from a previous app package, then to load or derive encryption
 * keys and open the main navigation screen. onCreate first imports, one time only, the older
 * package's shared preferences, a known-hosts file and six content-provider tables into this app's
 * storage. It then picks a path by whether a stored API key and username both exist. Without them,
 * a local key is loaded or derived from the device id and the app starts at once. With them, the
 * user profile is requested and onServiceCallback drives the rest: the master-password prompt,
 * login, creation of the remote encryption and HMAC keys, and finally the local key and app start.
 */
package com.server.auditor.ssh.client;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.bugsense.trace.BugSenseHandler;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.api.models.ApiKey;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.database.adapters.ConnectionsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.HostsDBAdapter;
import com.server.auditor.ssh.client.database.adapters.PFRulesDBAdapter;
import com.server.auditor.ssh.client.database.adapters.SshKeyDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UrisDBAdapter;
import com.server.auditor.ssh.client.database.adapters.UsersAdditionalKeysAdapter;
import com.server.auditor.ssh.client.database.models.HistoryConnectionDBModel;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;
import com.server.auditor.ssh.client.database.models.SshUri;
import com.server.auditor.ssh.client.database.models.UsersAdditionalKeyDBModel;
import com.server.auditor.ssh.client.encryption.EncryptionKeyGenerator;
import com.server.auditor.ssh.client.encryption.EncryptionKeyStorage;
import com.server.auditor.ssh.client.encryption.MasterPasswordUtil;
import com.server.auditor.ssh.client.encryption.interfaces.IOnKeyStored;
import com.server.auditor.ssh.client.encryption.interfaces.IOnMasterPasswordUtilListener;
import com.server.auditor.ssh.client.encryption.listeners.GenerationKeyListener;
import com.server.auditor.ssh.client.interfaces.IOnHideReuestPasswordViewListener;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.server.auditor.ssh.client.synchronization.SyncCallbackResultReceiver;
import com.server.auditor.ssh.client.synchronization.SyncConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Map;

import javax.crypto.SecretKey;

public class SplashScreenActivity extends SherlockFragmentActivity implements SyncCallbackResultReceiver {
	
	/**
	 * Name of this app's preferences file, which gets the sPrefsAllDataShared flag after a
	 * successful import.
	 */
	private static final String sPrefsNewAppNae = "new_app_shared_prefs";
	/**
	 * Preferences file read from the previous package's context in loadSharedPrefsOldApp.
	 */
	private static final String sPrefsOldAppName = "backup_shared_prefs";
	private static final String sPrefsAllDataShared = "backup_data_sharing_finished";
	private static final String sOldPackageName = "com.valmenex.gloria";
	/**
	 * Flag in the default preferences; once true, loadUsersDataFromPreviousApp skips the whole
	 * import on later launches.
	 */
	private static final String sKeyAlreadyPatched = "users_data_already_loaded";
	
	/**
	 * Content-provider URIs of the previous package, one per table; loadDataBaseOldApp queries
	 * each of them in turn.
	 */
	private static final Uri sUris = Uri.parse("content://"+ sOldPackageName +".DataBase/uris");
	private static final Uri sHosts = Uri.parse("content://" + sOldPackageName + ".DataBase/hosts");
	private static final Uri sAuthentication = Uri.parse("content://" + sOldPackageName + ".DataBase/authentication");
	private static final Uri sPort_forwarding = Uri.parse("content://" + sOldPackageName + ".DataBase/port_forwarding");
	private static final Uri sSsh_connections = Uri.parse("content://"+ sOldPackageName + ".DataBase/ssh_connections");
	private static final Uri sUsers_keys = Uri.parse("content://" + sOldPackageName + ".DataBase/users_keys");
	
	/**
	 * Fallback input for local key derivation, used when Settings.Secure.ANDROID_ID is empty.
	 */
	public static final String DEFAULT_ANDROID_ID = "9f9bbb3bvma3n5b7mgu";
	
	/**
	 * Minimum splash duration in milliseconds in pro mode; also the length of the one-shot
	 * countdown in initializeTimer.
	 */
	private static final long WAIT_TIME = 2000;
	
	private EncryptionKeyStorage mKeyStorage;
	private SharedPreferences mSharedPreferences;
	private TextView mTextViewInfoRequest;
	private CountDownTimer mCountDownTimer;
	private EditText mEditTextPassword;
	private LinearLayout mLinLayoutButtons;
	private LinearLayout mLinLayoutCheckBox;
	private Button mButtonOk;
	private Button mButtonCancel;
	private Button mButtonLogout;
	/**
	 * Clear master password kept from login() until a successful login reply, when the remote keys
	 * are derived from it.
	 */
	private String mPassword;
	
	/**
	 * Built only on the pro-mode path by generateSecretKeyForRemoteData; onServiceCallback uses it
	 * to show the password prompt.
	 */
	private MasterPasswordUtil passwordUtil;
	
	/**
	 * Creation time, compared with WAIT_TIME by isNeedStartTimer to decide whether the splash must
	 * stay visible longer.
	 */
	private long mStartTime;
	
	/**
	 * Given to the password prompt so it can hide the prompt views when it closes.
	 */
	private IOnHideReuestPasswordViewListener mOnHideReuestPasswordViewListener = new IOnHideReuestPasswordViewListener() {
		
		@Override
		public void onHide() {
			hideAllViews();
		}
	};
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		EasyTracker.getInstance().setContext(this);
		BugSenseHandler.initAndStartSession(SplashScreenActivity.this, "YOUR_BUGSENSE_API_KEY");
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);             
		
		/*  Patch for loading user's data from previous app*/
		loadUsersDataFromPreviousApp();
		
		 if (Build.VERSION.SDK_INT >= 9) {
			 StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();             
			 StrictMode.setThreadPolicy(policy);
		 }             
		
		setContentView(R.layout.splash_screen);
		
		// View references must be bound before hideAllViews or any callback touches them.
		initViewComponents();
		
		hideAllViews();
		
		// Registered before startLoading, because startLoading may request the user profile and
		// its result comes back through onServiceCallback.
		SAFactory.getInstance().getSyncServiceHelper().addListener(this);
		
		// Recorded before loading so the elapsed time covers key loading and any network round
		// trip.
		mStartTime = System.currentTimeMillis();
		
		mKeyStorage = new EncryptionKeyStorage(mSharedPreferences);
		
		startLoading();
	}

	private void loadUsersDataFromPreviousApp() {
		// Import runs only while the flag is unset. The flag is set only after the database import
		// succeeds, so if it fails the whole import, preferences included, is tried again on the
		// next launch.
		if(!mSharedPreferences.getBoolean(sKeyAlreadyPatched, false)){
			// The known-hosts copy is tried only when the previous package's preferences could be
			// read.
			if(loadSharedPrefsOldApp()) {
				loadKnownHostsFile();
			}
			if(loadDataBaseOldApp()) {
				mSharedPreferences.edit().putBoolean(sKeyAlreadyPatched, true).commit();
				// Marks, in a separately named preferences file, that every data item has been
				// taken over.
				SharedPreferences prefs = getSharedPreferences(sPrefsNewAppNae, MODE_WORLD_READABLE);
				prefs.edit().putBoolean(sPrefsAllDataShared, true).commit();
			}
		}
	}

	@Override
	protected void onStart() {
	    super.onStart();
	    EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
	    super.onStop();
	    EasyTracker.getInstance().activityStop(this);
	}
	
    @Override
    public void onDestroy() {
		super.onDestroy();
		
	    // Stops a pending splash timer so it cannot start the navigation screen after this
	    // activity is gone.
	    if(mCountDownTimer != null){
	    	mCountDownTimer.cancel();
	    	mCountDownTimer = null;
	    }
	    
	    // Pairs with addListener in onCreate so no more sync callbacks reach this destroyed
	    // activity.
	    SAFactory.getInstance().getSyncServiceHelper().removeListener(this);
    }
	    
	
	@SuppressWarnings("unchecked")
	private boolean loadSharedPrefsOldApp(){
		boolean isSuccessfullyLoaded = false;
		 try {
             // Throws NameNotFoundException when the previous package is not installed; the method
             // then returns false and nothing is written.
             Context otherContext = createPackageContext(sOldPackageName, 0);
             SharedPreferences pref = otherContext.getSharedPreferences(sPrefsOldAppName, 0);
             Map<String,?> prefsShared = pref.getAll();
             
             SharedPreferences.Editor editor = mSharedPreferences.edit();
           
             // Copies each entry under the same key, overwriting any existing value. Only Integer,
             // String, Boolean, Long and Float values are carried over; entries of any other type
             // are skipped. An empty map still commits and counts as success.
             for (Iterator<String> iter = prefsShared.keySet().iterator(); iter.hasNext();) {
            	 String key = iter.next();
            	 Object storedValue = prefsShared.get(key);
            	 if (storedValue instanceof Integer) {
            		 editor.putInt(key, ((Integer)storedValue).intValue());
            	 }
            	 else if (storedValue instanceof String) {
            		 editor.putString(key, (String)storedValue);
            	 }
            	 else if (storedValue instanceof Boolean) {
            		 editor.putBoolean(key, ((Boolean)storedValue).booleanValue());
            	 }
            	 else if (storedValue instanceof Long) {
            		 editor.putLong(key, ((Long)storedValue).longValue());
            	 }
            	 else if (storedValue instanceof Float) {
            		 editor.putFloat(key, ((Float)storedValue).floatValue());
            	 }
            	 
             }
             editor.commit();
             isSuccessfullyLoaded = true;
		 } catch (PackageManager.NameNotFoundException e) {
			 Log.e("Not data shared", e.toString());
		 }
		return isSuccessfullyLoaded;
	}
	
	 public boolean loadDataBaseOldApp(){
		 // The per-table loaders catch their own exceptions and their results are not checked
		 // here, so this returns false only when a query itself throws. A null cursor makes that
		 // loader fail inside its own try and return false.
		 boolean isSuccessfullyLoaded = true;
		 try{
			 Cursor cursor = getContentResolver().query(sUris, null, null, null, null);
			 loadUrisTable(cursor);
			 	
			 cursor = getContentResolver().query(sHosts, null, null, null, null);
			 loadHostsTable(cursor);
			 
			 cursor = getContentResolver().query(sSsh_connections, null, null, null, null);
			 loadConnectionsTable(cursor);
			 	
			 cursor = getContentResolver().query(sAuthentication, null, null, null, null);
			 loadSshKeysTable(cursor);
			 
			 cursor = getContentResolver().query(sPort_forwarding, null, null, null, null);
			 loadPFRulesTable(cursor);
			 
			 cursor = getContentResolver().query(sUsers_keys, null, null, null, null); 
			 loadUserKeysTable(cursor);
			 
			 if(cursor!=null){
				 cursor.close();
			 }
		 }catch(Exception e){
			 e.printStackTrace();
			 isSuccessfullyLoaded = false;
		 }
		 return isSuccessfullyLoaded;
	 }
		 
	 private boolean loadUrisTable(Cursor cursor){
		 boolean loaded = true;
		 try{
		 	UrisDBAdapter urisDBAdapter = SAFactory.getInstance().getUrisDbAdapater();
		 
			 // moveToFirst is false for an empty cursor, so an empty table adds nothing; otherwise
			 // each row is built into a model and added. All five loaders below follow the same
			 // pattern.
			 if(cursor.moveToFirst()){
				 do{
					SshUri sshUri = new SshUri(cursor);
					urisDBAdapter.add(sshUri);
				 }while(cursor.moveToNext());
			}
		 }catch(Exception e){
			 e.printStackTrace();
			 loaded = false;
		 }
		 return loaded;
	 }
	 
	 private boolean loadHostsTable(Cursor cursor) {
		 boolean loaded = true;
		 try{
		 	HostsDBAdapter hostsDBAdapter = SAFactory.getInstance().getHostDbAdapter();
		 	if(cursor.moveToFirst()){
		 					
					do{
						HostDBModel hostDBModel = new HostDBModel(cursor);
                        hostsDBAdapter.add(hostDBModel);
					}while(cursor.moveToNext());
		 		}
		 	}catch(Exception e){
		 		e.printStackTrace();
		 		loaded = false;
		 	}
		 return loaded;	
		}
	 
	 private boolean loadConnectionsTable(Cursor cursor){
		 boolean loaded = true;
		 try{
		 	ConnectionsDBAdapter connectionsDBAdapter = SAFactory.getInstance().getConnectionsDbAdapter();
		 	if(cursor.moveToFirst()){
		 					
					do{
						HistoryConnectionDBModel historyConnectionDBModel = new HistoryConnectionDBModel(cursor);
						connectionsDBAdapter.add(historyConnectionDBModel);
					}while(cursor.moveToNext());
		 		}
		 	}catch(Exception e){
		 		e.printStackTrace();
		 		loaded = false;
		 	}
		 return loaded;
	 }
	 
	 private boolean loadSshKeysTable(Cursor cursor){
		 boolean loaded = true;
		 try{
		 	SshKeyDBAdapter sshKeyDBAdapter = SAFactory.getInstance().getSshKeyDbAdapter();
		 	if(cursor.moveToFirst()){
		 					
					do{
						SshKeyDBModel sshKeyDBModel = new SshKeyDBModel(cursor);
						sshKeyDBAdapter.add(sshKeyDBModel);
					}while(cursor.moveToNext());
		 		}
		 	}catch(Exception e){
		 		e.printStackTrace();
		 		loaded = false;
		 	}
		 return loaded;
	 }
	 
	 private boolean loadPFRulesTable(Cursor cursor){
		 boolean loaded = true;
		 try{
		 	PFRulesDBAdapter pfRulesDBAdapter = SAFactory.getInstance().getPFRulesDbAdapter();
		 	if(cursor.moveToFirst()){
		 					
					do{
						RuleDBModel ruleDBModel = new RuleDBModel(cursor);
						pfRulesDBAdapter.add(ruleDBModel);
					}while(cursor.moveToNext());
		 		}
		 	}catch(Exception e){
		 		e.printStackTrace();
		 		loaded = false;
		 	}
		 return loaded;
	 }
	 
	 private boolean loadUserKeysTable(Cursor cursor){
		 boolean loaded = true;
		 try{
			 UsersAdditionalKeysAdapter usersAdditionalKeysAdapter = SAFactory.getInstance().getUsersAdditionalKeysAdapter();
			 if(cursor.moveToFirst()){
				 do{
					 UsersAdditionalKeyDBModel usersAdditionalKeyDBModel = new UsersAdditionalKeyDBModel(cursor);
					 usersAdditionalKeysAdapter.add(usersAdditionalKeyDBModel);
				 }while(cursor.moveToNext());
			 }
		 }catch(Exception e){
			 e.printStackTrace();
			 loaded = false;
		 }
		 return loaded;
	 }
	 
	 /**
	  * Copies a known-hosts file with the same name as this app's file from the SA_temp folder on
	  * external storage. A missing source only logs and still returns true.
	  */
	 public boolean loadKnownHostsFile() {
		 boolean loaded = true;
		 File knownHostsFile = SAFactory.getInstance().getKnownHostsFile();
		 File tmp_folder = new File(Environment.getExternalStorageDirectory() + "/SA_temp/" + knownHostsFile.getName());
		 try {
			 if (tmp_folder.exists()) {
				 FileInputStream in = new FileInputStream(tmp_folder);
				 // Makes sure the target file exists before it is opened for writing.
				 knownHostsFile.createNewFile();
				 FileOutputStream out = new FileOutputStream(knownHostsFile);
				 byte[] buf = new byte[2048];
				 int len;
				 // Copies in 2048-byte chunks until read returns -1 at end of stream. For example,
				 // a 5000-byte file takes reads of 2048, 2048 and 904 bytes.
				 while ((len = in.read(buf)) > 0) {
					 out.write(buf, 0, len);
				 }
				 in.close();
				 out.close();
			 } else {
				 Log.e("Not Data Shared", "Free database file is missing");
			 }
		 } catch (Exception e) {
			 e.printStackTrace();
			 loaded = false;
		 } finally {
			 // The finally block always deletes the temporary file and then tries to delete its
			 // folder; the folder delete succeeds only if the folder is empty by then.
			 File parent = tmp_folder.getParentFile();
			 tmp_folder.delete();
			 parent.delete();
		 }
		 return loaded;
	 }
	
	private void initViewComponents(){
		mLinLayoutButtons = (LinearLayout)findViewById(R.id.groupWithButtons);
		mLinLayoutCheckBox = (LinearLayout)findViewById(R.id.groupWithCheckBox);
		mEditTextPassword = (EditText)findViewById(R.id.editTextMasterPassword);
		mButtonOk = (Button)findViewById(R.id.buttonOk);
		mButtonCancel = (Button)findViewById(R.id.buttonCancel);
		mButtonLogout = (Button)findViewById(R.id.buttonLogout);
		mTextViewInfoRequest = (TextView)findViewById(R.id.textViewInfoRequest);
	}
	
	/**
	 * Hides the password prompt parts until a profile or login result asks for the password.
	 */
	private void hideAllViews(){
		mLinLayoutButtons.setVisibility(View.INVISIBLE);
		mLinLayoutCheckBox.setVisibility(View.INVISIBLE);
		mEditTextPassword.setVisibility(View.INVISIBLE);
		mTextViewInfoRequest.setVisibility(View.INVISIBLE);
	}
	
	private void showAllViews(){
		mLinLayoutButtons.setVisibility(View.VISIBLE);
		mLinLayoutCheckBox.setVisibility(View.VISIBLE);
		mEditTextPassword.setVisibility(View.VISIBLE);
		mTextViewInfoRequest.setVisibility(View.VISIBLE);
	}
	
	private void initializeTimer(final boolean logout){		
    	// With interval and duration both WAIT_TIME, onTick has nothing to do and onFinish fires
    	// once after 2000 ms.
    	mCountDownTimer = new CountDownTimer(WAIT_TIME,WAIT_TIME) {
    		
    		@Override
    		public void onTick(long millisUntilFinished) {
    		}
    		
    		@Override
    		public void onFinish() {
    			startDefaultActivity(logout);
    		}
    	};
    	mCountDownTimer.start();
    }
	
	private void startLoading() {
		
		// Pro mode means both SA_KEY and SA_USERNAME are stored. The app then counts as logged in
		// and waits for the user profile reply before any key work.
		if (isLocalProModeActive()) {
			ServerAuditorStorage.getInstance().setLogined(true);
			
			// Generate HASH for master password
			generateSecretKeyForRemoteData();
			initializeUserProfile();
		} else {
			
			// Without pro mode, the widget flag and the pro and login state are cleared, and the
			// app continues with the local key only.
			mSharedPreferences.edit().putBoolean("is_widget_enabled", false).commit();
			ServerAuditorStorage.getInstance().setProModeActive(false);
			ServerAuditorStorage.getInstance().setLogined(false);
			// Generate HASH for local database
			generateSecretKeyForLocalStorage(false);
		}
	}
	
	/**
	 * Only builds and registers the listener; the password is asked for later, from
	 * onServiceCallback.
	 */
	private void generateSecretKeyForRemoteData() {
		IOnMasterPasswordUtilListener onMasterPasswordUtilListener = new IOnMasterPasswordUtilListener() {
			
			@Override
			public void onStartLoginWithNewPassword(String hashMasterPass, String masterPass) {
				// Keeps the clear password and sends the hash to the server; the reply arrives as
				// action_login.
				login(hashMasterPass, masterPass);
			}
			
			@Override
			public void onFinishGenerating() {
				// Reached after key generation finishes; continues with the local key and then
				// starts the app.
				generateSecretKeyForLocalStorage(false);
			}
			
			@Override
			public void onCancelDialog() {
				// Cancelling the prompt closes the splash without opening the navigation screen.
				finish();
			}

			@Override
			public void onLogoutClick() {
				// Logout still loads the local key, but startDefaultActivity(true) then finishes
				// without opening the navigation screen.
				generateSecretKeyForLocalStorage(true);
			}
		};
		passwordUtil = new MasterPasswordUtil(this);		
		passwordUtil.setOnMasterPasswordListener(onMasterPasswordUtilListener);
	}
	
	private void generateSecretKeyForLocalStorage(final boolean logout) {
		EncryptionKeyGenerator enGenerator = new EncryptionKeyGenerator();
		
		String localKey = mKeyStorage.loadSecretKey(EncryptionKeyStorage.KeyTypes.LOCAL);
		
		
		// When no local key is stored yet, one is derived from the device id and saved through
		// GenerationKeyListener, whose callback starts the app. When a key is stored, it is loaded
		// and the app starts at once.
		if (TextUtils.isEmpty(localKey)) {
			String android_id = Settings.Secure.getString(getContentResolver(),
			        Settings.Secure.ANDROID_ID);
			if (TextUtils.isEmpty(android_id)) {
				android_id = DEFAULT_ANDROID_ID;
			}
	        
			GenerationKeyListener listener = new GenerationKeyListener(EncryptionKeyStorage.KeyTypes.LOCAL, mKeyStorage, new IOnKeyStored() {
				public void onKeyStored() {
					lazyStartApp(logout);
				}
			});
			
			enGenerator.setOnKeyGenerationListener(listener);
			enGenerator.generateKeyForLocal(android_id);
		} else {
			
			SecretKey key = enGenerator.loadKey(localKey);
			// Any loaded key whose encoded form is not 32 bytes is reported as an analytics event
			// with its real length, but it is still stored and used.
			if (key != null && key.getEncoded().length != 32) {
				EasyTracker.getTracker().sendEvent("BUG_SEARCH", "Loading from Splash Screen", String.format("Secret Key Length = %d", key.getEncoded().length), (long) 0);
			}
			ServerAuditorStorage.getInstance().setEncryptionKeyLocal(key);
			lazyStartApp(logout);
		}
	}
	
	private void initializeUserProfile() {
		ServerAuditorStorage.getInstance().initFromPreferences(mSharedPreferences);
		// The reply comes back as action_get_user_profile in onServiceCallback.
		SAFactory.getInstance().getSyncServiceHelper().getUserProfile();
	}
	
	private void login(String passwordMD5hash, String passwordClear) {
		mPassword = passwordClear;
		// The username comes from the API key loaded by initFromPreferences in
		// initializeUserProfile.
		String login = ServerAuditorStorage.getInstance().getApiKey().getUsername();
		SAFactory.getInstance().getSyncServiceHelper().startLogin(login, passwordMD5hash);
	}
	
	private boolean isNeedStartTimer() {
		// True while less than WAIT_TIME has passed since onCreate.
		return System.currentTimeMillis() - mStartTime < WAIT_TIME;
	}
	
	private void lazyStartApp(boolean logout) {
		// In pro mode a fast start still waits a full WAIT_TIME, not the time that is left. For
		// example, if keys are ready after 500 ms, the timer starts then and the navigation screen
		// opens at about 2500 ms. Outside pro mode the app starts at once.
		if (isLocalProModeActive() && isNeedStartTimer()) {
			initializeTimer(logout);
		} else {
			startDefaultActivity(logout);
		}
	}
	
	private void startDefaultActivity(boolean logout) {
		if(!logout) {
			Intent intent;
			// A VIEW intent is reused and only given a new target class, so its action and data
			// reach the navigation screen.
			if(Intent.ACTION_VIEW.equals(getIntent().getAction())){
				intent = getIntent();
			} else {
				intent = new Intent();
			}
            intent.setClass(this, SshNavigationDrawerActivity.class);
            startActivity(intent);
		}
        // Finishes in both cases so the splash is not left on the back stack.
        finish();
	}
	
	private boolean isLocalProModeActive() {
		boolean isEmptyLogin = TextUtils.isEmpty(mSharedPreferences.getString("SA_KEY", ""));
		boolean isEmptyPassword = TextUtils.isEmpty(mSharedPreferences.getString("SA_USERNAME", ""));
		// False when either stored value is empty.
		return isEmptyLogin || isEmptyPassword ? false : true;
	}

	@Override
	public void onServiceCallback(int resultCode, Bundle data) {
		if (data != null && data.getString(SyncConstants.Bundle.BUNDLE_ACTION) != null) {
			String action = data.getString(SyncConstants.Bundle.BUNDLE_ACTION);
			// A profile reply of 200 shows the password prompt. The prompt text and the flag
			// passed to requestPasswordByActivity depend on whether the app counts as logged in.
			if (action.equals("action_get_user_profile")) {
				if (resultCode == 200) {
					if (ServerAuditorStorage.getInstance().isLogined()) {
						mTextViewInfoRequest.setText(R.string.set_password_on_dialog);
					} else {
						mTextViewInfoRequest.setText(R.string.set_changed_password);
					}
					showAllViews();
					passwordUtil.requestPasswordByActivity(this, !ServerAuditorStorage.getInstance().isLogined(), mButtonOk, mButtonCancel, mButtonLogout, mEditTextPassword, mOnHideReuestPasswordViewListener);
					
					// Getting subscription info
					SAFactory.getInstance().getSyncServiceHelper().getUSerSubscriptionInfo();
				} else {
					// On a failed profile request: outside pro mode, or on any error other than
					// UNAUTHORIZED, the app goes on with the local key only. UNAUTHORIZED shows
					// the prompt with true, the same flag used for a rejected login.
					if (!isLocalProModeActive()) {
						generateSecretKeyForLocalStorage(false);
					} else { 
						if (resultCode == SyncConstants.ResultCode.UNAUTHORIZED) {
							mTextViewInfoRequest.setText(R.string.set_password_on_dialog);
							showAllViews();
							passwordUtil.requestPasswordByActivity(this, true, mButtonOk, mButtonCancel, mButtonLogout, mEditTextPassword, mOnHideReuestPasswordViewListener);
						} else {
							generateSecretKeyForLocalStorage(false);
						}
					}
					
				}
			} else if (action.equals("action_login")) {
				if (resultCode == 200) {
					// The returned ApiKey gets the current username, is saved to preferences and
					// reloaded into shared storage before the profile is requested again.
					ApiKey apiKey = data.getParcelable(SyncConstants.Bundle.BUNDLE_API_KEY);
					
					String login = ServerAuditorStorage.getInstance().getApiKey().getUsername();
					apiKey.setUsername(login);
					apiKey.saveToPreferences(mSharedPreferences.edit()).commit();
					ServerAuditorStorage.getInstance().initFromPreferences(mSharedPreferences);
					ServerAuditorStorage.getInstance().setLogined(true);
					SAFactory.getInstance().getSyncServiceHelper().getUserProfile();
					EncryptionKeyGenerator keyGenerater = new EncryptionKeyGenerator();
					EncryptionKeyGenerator hmacKeyGenerater = new EncryptionKeyGenerator();
					
					// Shared by the encryption and HMAC key listeners. The local key step waits
					// until every sync key is stored, so it does not start after only the first of
					// the two keys is ready.
					IOnKeyStored callback = new IOnKeyStored() {
						@Override
						public void onKeyStored() {
							if(mKeyStorage.isAllSyncKeysNotEmpty()){
								generateSecretKeyForLocalStorage(false);
							}
						}
					};
					
					GenerationKeyListener listener = new GenerationKeyListener(EncryptionKeyStorage.KeyTypes.ENCRIPTION, mKeyStorage, callback);
					GenerationKeyListener hmacListener = new GenerationKeyListener(EncryptionKeyStorage.KeyTypes.HMAC, mKeyStorage, callback);
					keyGenerater.setOnKeyGenerationListener(listener);
					hmacKeyGenerater.setOnKeyGenerationListener(hmacListener);
					// Both remote keys are derived from the clear password kept by login().
					keyGenerater.generateKeyForRemote(mPassword);
					hmacKeyGenerater.generateHMacKeyForRemote(mPassword);
					
					// Getting subscription info
					SAFactory.getInstance().getSyncServiceHelper().getUSerSubscriptionInfo();
				} else {
					// A rejected login shows the password prompt again.
					showAllViews();
					passwordUtil.requestPasswordByActivity(this, true, mButtonOk, mButtonCancel, mButtonLogout, mEditTextPassword, mOnHideReuestPasswordViewListener);
				}

			}
		}
		
	}
}
