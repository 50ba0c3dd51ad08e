/*
 * Lets the user buy a monthly or yearly subscription through either Google Play in-app billing or
 * the Amazon purchasing library, chosen by CommonUtils.isGooglePlayStore(). On Google Play builds,
 * onCreate binds the billing service. The button handlers set mSkuCurrent and call
 * startPurchasingProcedure, which checks owned subscriptions before asking for a buy intent. The
 * buy result returns to onActivityResult under request code 1001, which saves the token and SKU to
 * mSharedPrefs and opens LoginActivity. On other builds, onStart registers an
 * AmazonPurchaseObserver, and continuePurchasing either buys mSkuCurrent or offers login or
 * registration for an existing token.
 */
package com.server.auditor.ssh.client;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;
import com.amazon.inapp.purchasing.Offset;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.android.vending.billing.IInAppBillingService;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.receivers.AmazonPurchaseObserver;
import com.server.auditor.ssh.client.utils.CommonUtils;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class InAppBillingActivity extends SshBaseFragmentActivity {
	
	public static final String SA_USER_KEY_PREF = "SA_KEY";
	public static final String SA_USER_NAME_PREF = "SA_USERNAME";
	public static final String SA_USER_SALT_PREF = "SA_SALT";
	public static final String SA_USER_HMAC_SALT_PREF = "SA_HMAC_SALT";
	public static final String SA_SERV_TIME_PREF = "SA_SERV_TIME";
	public static final String SA_USER_SUB_VALID_PREF = "SA_SUB_VALID";

	/**
	 * These SKUs are copied into mSkuCurrent and compared with owned item ids and purchase
	 * productId fields.
	 */
	public static final String SKU_SUBSCRIPTION_YEARLY = "sa_production_yearly";
	public static final String SKU_SUBSCRIPTION_MONTHLY = "sa_production_monthly";

	/**
	 * These keys hold the purchase token and SKU. A non-empty stored token makes
	 * isOwnedSubscription send an owner straight to registration.
	 */
	public static final String KEY_PREFS_TOOKEN = "sa_pro_purchase_tooken";
	public static final String KEY_PREFS_SUBSCRIPTION_SKU = "sa_pro_subscription_sku";
	/**
	 * This stays empty until a button handler sets it, and every purchase path reads it.
	 */
	private String mSkuCurrent = "";
	
	/**
	 * The version sent with each billing service call; SUBS is the purchase type for
	 * subscriptions.
	 */
	private static final int API_VERSION = 3; 
	private static final String SUBS = "subs";
	
	/**
	 * This is null until onServiceConnected runs and again after a disconnect. Purchase checks
	 * test it before calling the service.
	 */
	private IInAppBillingService mService;
	/**
	 * Set only on Google Play builds, so onDestroy unbinds only when a bind was made.
	 */
	private ServiceConnection mServiceConnection;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.in_app_billing_activity);
		initActionBar();

		// Binding is asynchronous, so mService can still be null when a button is pressed.
		// isOwnedSubscription then asks the user to try again.
		if (CommonUtils.isGooglePlayStore())
			initBillingServiceConnection();
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Google Play builds skip the Amazon setup; other builds register a new observer on each
		// start.
		if (CommonUtils.isGooglePlayStore())
			return;

		final AmazonPurchaseObserver purchaseObserver = new AmazonPurchaseObserver(
				this);
		PurchasingManager.registerObserver(purchaseObserver);
		PurchasingManager.initiateGetUserIdRequest();
	}


	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mServiceConnection != null)
			unbindService(mServiceConnection);
	}

	private void initActionBar() {
		ActionBar actionBar = getSupportActionBar();		
		actionBar.setTitle(R.string.premium_subscription);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.show();
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {   
		// Up ends the screen with RESULT_CANCELED. Every item is reported as handled by returning
		// true.
		if (item.getItemId() == android.R.id.home) {
			Intent intent = new Intent();
    		setResult(RESULT_CANCELED, intent);
    		finish();
        }
        return true;
    }
	
	private void initBillingServiceConnection(){
		mServiceConnection = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
			}
		};
		Intent serviceIntent = new Intent(
				"com.android.vending.billing.InAppBillingService.BIND");
		// setPackage makes the intent explicit, which newer Android versions require for
		// bindService.
		serviceIntent.setPackage("com.android.vending");
		bindService(serviceIntent, mServiceConnection, Context.BIND_AUTO_CREATE);
	}
	
	private void buyProVersionOnAmazonStore() {
		EasyTracker.getTracker().sendEvent("SshInAppBillingActivity", "Start Amazon Store Purchase", "", System.currentTimeMillis());
		// The Amazon path only asks for purchase updates here; the purchase request itself is made
		// in continuePurchasing.
		PurchasingManager.initiatePurchaseUpdatesRequest(Offset.BEGINNING);
	}
	
	private void buyProVersionOnGooglePlay() {
		EasyTracker.getTracker().sendEvent("SshInAppBillingActivity", "Start Google Play Purchase", "", System.currentTimeMillis());
		int res;
		Bundle buyIntentBundle = new Bundle();
		try {
			buyIntentBundle = mService.getBuyIntent(API_VERSION,
					getPackageName(), mSkuCurrent, SUBS, "");
		} catch (Exception e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.purhcase_failed, Toast.LENGTH_LONG).show();
		} 
		// Response codes with no matching case below end without any message.
		res = buyIntentBundle.getInt("RESPONSE_CODE");
	    
		switch (res) {
			case 0: { 
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				try {
					// Request code 1001 must match the check in onActivityResult. The three zeros
					// are the fill-in flag mask, the flag values and the extra flags.
					startIntentSenderForResult(pendingIntent.getIntentSender(),
							1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
							Integer.valueOf(0));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			}
			
			case 1: { // user press back or cancel a dialog
				EasyTracker.getTracker().sendException("User pressed back or canceled a dialog",
						false);
				showToast(getString(R.string.purchaes_canceled));
				break;
			}
			
			case 3: { // error billing api version is not supported for the type requested
				EasyTracker.getTracker().sendException("Billing API version is not supported for the type requested",
						false);
				showToast(getString(R.string.purchase_not_supported));
				break;
			}
			
			case 4: { // error requested product is not available for purchase
				EasyTracker.getTracker().sendException("Requested product is not available for purchase",
						false);
				showToast(getString(R.string.purchase_product_not_available));
				break;
			}
			
			case 5: { // error invalid arguments provided to the API
				EasyTracker.getTracker().sendException("Invalid arguments provided to the API. Developer error",
						false);
				showToast(getString(R.string.purchase_developer_error));
				break;
			}
			
			case 6: { // error fatal error during the API action
				EasyTracker.getTracker().sendException("Fatal error during the API action",
						false);
				showToast(getString(R.string.purcahse_fatal_errot));
				break;
			}
			
			case 7: { // error failure to purchase since item is already owned
				EasyTracker.getTracker().sendException("Failure to purchase since item is already owned",
						false);
				showToast(getString(R.string.purchase_already_have));
				break;
			}
			
			case 8 : { // error failure to consume since item is not owned
				EasyTracker.getTracker().sendException("Failure to consume since item is not owned",
						false);
				showToast(getString(R.string.purchase_failure_owned));
				break;
			}		
		}
		
	}
	
	private Boolean isGoogleAppBillingServiceAvailable(){
		if(mService != null)
			return true;
		else
			return false;
	}
	
	/**
	 * Amazon builds start at once. On Google builds a purchase starts only when
	 * isOwnedSubscription returns false, and it returns true when the service is not bound, when
	 * the SKU is owned, or on RemoteException.
	 */
	private void startPurchasingProcedure(){
		if (!CommonUtils.isGooglePlayStore())
			buyProVersionOnAmazonStore();
		else 
			if( !isOwnedSubscription()) {
				if(isGoogleAppBillingServiceAvailable())
					buyProVersionOnGooglePlay();
			    else 
				    showToast(getString(R.string.purchase_failed));
			}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data intent ends here with no message.
		if (requestCode == 1001) { 
			if (data != null) {
				// A missing response extra falls back to a non-zero default. The purchase counts
				// only when the code is 0 and the result is RESULT_OK, otherwise the canceled
				// toast is shown.
				int responseCode = data.getIntExtra("RESPONSE_CODE", 11);	
				if( (responseCode == 0) && (resultCode == RESULT_OK)){
					String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
					if (purchaseData != null && !TextUtils.isEmpty(purchaseData)) {
					
						if (resultCode == RESULT_OK) {
							JSONObject jo;
							try {
								jo = new JSONObject(purchaseData);
								// If either field is missing, the JSONException is caught and
								// logged, nothing is stored and the activity stays open.
								String sku = jo.getString("productId");
								String token = jo.getString("purchaseToken");
								// Each value is committed synchronously before LoginActivity
								// starts, so it can read both.
								mSharedPrefs.edit().putString(KEY_PREFS_TOOKEN, token).commit();
								mSharedPrefs.edit().putString(KEY_PREFS_SUBSCRIPTION_SKU, sku).commit();
								Intent intent = new Intent(this, LoginActivity.class);
								intent.setAction("sa_action_registration");
								startActivity(intent);
								finish();
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
						}
					} else
						showToast(getString(R.string.purcahse_fatal_errot));
				} else
					showToast(getString(R.string.purchaes_canceled));
			}
		}
	}
	
	public void getProVersionYearly(View view) {
		// When offline, checkNetworkConnection has already shown a toast, so this branch does
		// nothing more.
		if( !checkNetworkConnection()){
			
		} else {
		    mSkuCurrent = SKU_SUBSCRIPTION_YEARLY;
		    startPurchasingProcedure();
		}
	}
	
	public void getProVersionMonthly(View view) {
		if( !checkNetworkConnection()){
			
		} else {
			mSkuCurrent = SKU_SUBSCRIPTION_MONTHLY;
			startPurchasingProcedure();
		}		
	}
	
	/**
	 * A true result means "do not start a purchase", not only "owned": it is also returned when
	 * the service is missing or fails.
	 */
	private boolean isOwnedSubscription() {
		//You can check SKU here If some interested subscriptions of current app are already purchased 
		boolean isAlreadyOwnedSubscription = false;
		
		if(mService == null) {
			showToast(getString(R.string.please_try_again));
			isAlreadyOwnedSubscription = true;// if InApp service is not ready, it is the same when user already purchased subscription
		} else {
			try {
				Bundle ownedItems = mService.getPurchases(API_VERSION,
						getPackageName(), "subs", "");
				int res;
				// A null bundle or a non-zero response code counts as not owned, so a purchase may
				// follow.
				if (ownedItems == null)
					isAlreadyOwnedSubscription = false;
				else {
					res = ownedItems.getInt("RESPONSE_CODE");
					if (res == 0) {
						if (ownedItems
								.containsKey("INAPP_PURCHASE_ITEM_LIST")
								&& ownedItems
										.containsKey("INAPP_PURCHASE_DATA_LIST")) {
							ArrayList<String> ownedSkus = ownedItems
									.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
							Iterator<String> iter = ownedSkus.iterator();
							// The loop runs on after a match, so a SKU listed twice repeats the
							// work below.
							while (iter.hasNext()) {
								String tem = iter.next();
								if (tem.equals(mSkuCurrent)) {
									isAlreadyOwnedSubscription = true;
									// An empty stored token means this device never saved the
									// purchase. The purchase data list is searched for the same
									// productId, and its token is offered through the login or
									// registration dialog.
									String tokenPurchaseData = mSharedPrefs
											.getString(KEY_PREFS_TOOKEN, "");
									// check valid stored token
									if (TextUtils.isEmpty(tokenPurchaseData)) {
										//check Purchase Data
										ArrayList<String> purchseDataList = ownedItems
												.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
										Iterator<String> iterPD = purchseDataList
												.iterator();
										while (iterPD.hasNext()) {
											String temPD = iterPD.next();
											JSONObject jo;
											try {
												jo = new JSONObject(temPD);
												String skuPurchaseItem = jo.getString("productId");
												if (skuPurchaseItem.equals(mSkuCurrent)) {
													String tokenPurchaseItem = jo.getString("purchaseToken");
													// A dialog is shown for each matching entry. For
													// example, two entries with productId equal to
													// mSkuCurrent would open two dialogs.
													showDialogRegistrationLogin(tokenPurchaseItem);
												}
											} catch (JSONException e) {
												e.printStackTrace();
											}

										}
									} else {
										//valid token is stored (already was registration)
										Intent intent = new Intent(this, LoginActivity.class);
										intent.setAction("sa_action_registration");
										startActivity(intent);
										finish();
									}
								}
							}
					     } 
				    } else 
					    isAlreadyOwnedSubscription = false;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
				// A remote failure is treated as owned so that no buy intent is requested.
				isAlreadyOwnedSubscription = true;
			}
		}
		return isAlreadyOwnedSubscription;
	}
	
	/**
	 * "Login" opens LoginActivity with sa_action_login and stores nothing. "Registration" first
	 * stores the given token and mSkuCurrent, then opens sa_action_re-registration.
	 */
	private void showDialogRegistrationLogin(final String tokenPurchaseItem) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.already_has_this_subscription);
		builder.setMessage("Attention! You already have this subscription. If you have a ServerAuditor account please login. If you forgot your "
		+"password or username please register again. Note that all your data would be removed");

	    builder.setPositiveButton("Login", new DialogInterface.OnClickListener() {
	         public void onClick(DialogInterface dialog, int which) {
	        	Intent intent = new Intent(InAppBillingActivity.this, LoginActivity.class);
	    		intent.setAction("sa_action_login");
	    		startActivity(intent);
	    		finish();
	         }
	    });
	    builder.setNegativeButton("Registration", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) {
	    		// The token is stored before the activity starts, so re-registration can use it.
	    		mSharedPrefs.edit().putString(KEY_PREFS_TOOKEN, tokenPurchaseItem).commit();
	    		mSharedPrefs.edit().putString(KEY_PREFS_SUBSCRIPTION_SKU, mSkuCurrent).commit();
	    		Intent intent = new Intent(InAppBillingActivity.this, LoginActivity.class);
	    		intent.setAction("sa_action_re-registration");
	    		startActivity(intent);
	    		finish();
		    }
		});
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}
	
private void showToast(String text) {
		Toast.makeText(this, text, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * isOnline is inherited. On failure the toast is shown here, so callers only skip their work.
	 */
	private boolean checkNetworkConnection() {
		if (!isOnline()) {
			showToast(getString(R.string.toast_internet_available));
			return false;
		}
		return true;
	}

	/**
	 * This returns a fixed value that is neither subscription SKU.
	 */
	public String getSkuString() {
		return "sa_pro";
	}

	/**
	 * A null token starts an Amazon purchase of mSkuCurrent, so a button handler must have set it
	 * first. A non-null token means a purchase exists, so the login or registration choice is
	 * shown.
	 */
	public void continuePurchasing(final String token){
		if (token == null)
			PurchasingManager.initiatePurchaseRequest(mSkuCurrent);				
		else {
			showDialogRegistrationLogin(token);
		}
	}
    
}
