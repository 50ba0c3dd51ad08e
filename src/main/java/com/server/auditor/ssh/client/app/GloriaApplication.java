/*
 * Boots the application process: at class load a static block installs a handler that forwards
 * caught exceptions and reported issues to Google Analytics through EasyTracker. onCreate then
 * forces the overflow menu setting and stores the application context in a static field that other
 * code reads through getServerAuditorAppContext. It then opens the splash activity when no local
 * secret key is stored.
 */
package com.server.auditor.ssh.client.app;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ViewConfiguration;

import com.valmenex.terminal.caughtexception.CaughtExceptionSingleton;
import com.valmenex.terminal.caughtexception.IOnCaughtException;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.SplashScreenActivity;
import com.server.auditor.ssh.client.encryption.EncryptionKeyStorage;

import java.lang.reflect.Field;

public class GloriaApplication extends Application {
	
	
	private static Context mServerAuditorAppContext;
	
	
	static {
		// Runs once when the class loads, before any instance exists, so code that runs during
		// startup already has a handler; every exception report is sent with the fatal flag false.
		CaughtExceptionSingleton.newInstance(new IOnCaughtException() {
			
			@Override
			public void onCaughtException(String errorMessage) {
				EasyTracker.getTracker().
						sendException(String.format("Error Message: %s", errorMessage), false);
			}
			
			@Override
			public void onCaughtException(Throwable exception) {
				// Message and frames are joined as they are: a message "boom" with frames a and b
				// gives "Stack Trace:boom\r\na\r\nb".
				StringBuilder builderStackTrace = new StringBuilder("Stack Trace:");
				builderStackTrace.append(exception.getMessage());
				for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
					builderStackTrace.append("\r\n");
					builderStackTrace.append(stackTraceElement.toString());
				}
				EasyTracker.getTracker().
						sendException(builderStackTrace.toString(), false);
			}
			
			@Override
			public void onCaughtException(Throwable exception, String detailMessage) {
				// The detail message and the exception message are appended back to back with no
				// separator, and each stack frame then follows on its own line.
				StringBuilder builderStackTrace = new StringBuilder("Detail Message:");
				builderStackTrace.append(detailMessage);
				builderStackTrace.append(exception.getMessage());
				builderStackTrace.append("\r\n Stack Trace:");
				for (StackTraceElement stackTraceElement : exception.getStackTrace()) {
					builderStackTrace.append("\r\n");
					builderStackTrace.append(stackTraceElement.toString());
				}
				EasyTracker.getTracker().
						sendException(builderStackTrace.toString(), false);
			}
			
			@Override
			public void onCaughtIssue(String action, String label) {
				EasyTracker.getTracker().
						sendEvent("BUG_SEARCG",
								action, label, 0L);
			}
		});
	}
	
	@Override
	public void onCreate() {
		// Runs first in startup, ahead of super.onCreate and of anything that reads the view
		// configuration.
		getOverflowMenu();
		super.onCreate();
		// Must be set before anything calls SAFactory.getInstance, because its constructor reads
		// this context once.
		mServerAuditorAppContext = getApplicationContext();
		EncryptionKeyStorage keyStorage =
				new EncryptionKeyStorage(PreferenceManager.getDefaultSharedPreferences(
						mServerAuditorAppContext));
		String localKey = keyStorage.loadSecretKey(EncryptionKeyStorage.KeyTypes.LOCAL);
		// An empty or missing local key sends the user to SplashScreenActivity;
		// FLAG_ACTIVITY_NEW_TASK is needed because the start comes from an application context,
		// not an activity.
		if (TextUtils.isEmpty(localKey)) {
			Intent intent = new Intent(mServerAuditorAppContext, SplashScreenActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			mServerAuditorAppContext.startActivity(intent);
		}
	}
	
	/**
	 * Returns null if called before onCreate has run.
	 */
	public static Context getServerAuditorAppContext() {
		return mServerAuditorAppContext;
	}
	
	private void getOverflowMenu() {
		
		try {
			ViewConfiguration config = ViewConfiguration.get(this);
			// Sets the private sHasPermanentMenuKey flag of the shared ViewConfiguration to false
			// through reflection, so the configuration reports no hardware menu key; any failure,
			// such as the field not existing on a platform version, is printed and startup
			// continues.
			Field menuKeyField = ViewConfiguration.class.getDeclaredField("sHasPermanentMenuKey");
			if(menuKeyField != null) {
				menuKeyField.setAccessible(true);
				menuKeyField.setBoolean(config, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
