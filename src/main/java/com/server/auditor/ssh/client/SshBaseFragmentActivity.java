/*
 * Base activity that detects when the app leaves or returns to the foreground and reacts to it.
 * onStop decides whether the app went to the background, either because no process of this package
 * has foreground importance or because the screen is off. In that case it starts the SSH service
 * countdown, notifies PinCodeService, sets the IS_APP_GOES_FROM_BG preference flag and broadcasts
 * an intent. The next onStart cancels the countdown, notifies PinCodeService of the return, and
 * runs one full sync if the flag was set. Shared storage is carried across recreation through the
 * saved-state bundle, and mCurrentActivity holds whichever subclass is resumed.
 */
package com.server.auditor.ssh.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.app.SAFactory;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.interfaces.IBackgroundWorking;
import com.server.auditor.ssh.client.services.PinCodeService;
import com.server.auditor.ssh.client.ssh.SshService;

import java.util.List;

@SuppressWarnings("deprecation")
public abstract class SshBaseFragmentActivity extends SherlockFragmentActivity implements IBackgroundWorking {

    public static final String LOG_TAG = "Base";
    public static final String IS_APP_GOES_FROM_BG = "is_app_goes_from_bg";

    /**
     * Set in onResume and cleared in onPause, so it is null whenever no subclass instance is
     * between those two callbacks.
     */
    public static Activity mCurrentActivity = null;
    protected SharedPreferences mSharedPrefs;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads back what onSaveInstanceState wrote with saveDataToIntent into this same bundle.
        ServerAuditorStorage.getInstance().initFromSavedIntent(savedInstanceState);
        // Must be assigned here, because onStart, onStop and isLocalProModeActive read it without
        // a null check.
        mSharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();
        EasyTracker.getInstance().activityStart(this);

        // The activity is visible again, so any countdown that an earlier onStop started on the
        // SSH service is cancelled.
        onStopCountDownTimer();

        Intent serviceIntent = new Intent(this, PinCodeService.class);
        serviceIntent.setAction("back_service_action_goes_from_background");
        startService(serviceIntent);
        
        // The flag is set only by onStop when the app went to the background. Clearing it after
        // the sync means the sync runs once per return, not on every onStart.
        if(mSharedPrefs.getBoolean(IS_APP_GOES_FROM_BG, false)){
        	SAFactory.getInstance().getSyncServiceHelper().startFullSync();
			mSharedPrefs.edit().putBoolean(IS_APP_GOES_FROM_BG, false).commit();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        mCurrentActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCurrentActivity = null;
    }
    
    @Override
    protected void onStop() {
        super.onStop();

        PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
        boolean isScreenTurnedOn = powerManager.isScreenOn();
        // Switching between two of the app's own activities leaves its process in the foreground,
        // so that does not trigger this. A screen that is off counts as background even while the
        // process is still foreground.
        if (isApplicationBroughtToBackground(this) || !isScreenTurnedOn) {
            onStartCountDownTimer();

            Intent serviceIntent = new Intent(this, PinCodeService.class);
            serviceIntent.setAction("back_service_action_goes_to_background");
            startService(serviceIntent);
            
            mSharedPrefs.edit().putBoolean(IS_APP_GOES_FROM_BG, true).commit();
            
            Intent intent = new Intent("action_send_connections");
            sendBroadcast(intent);
            
        }
        EasyTracker.getInstance().activityStop(this);
    }

    /**
     * Returns false as soon as a process named like this package has IMPORTANCE_FOREGROUND. If no
     * such process is found, or the process list is null, it returns true.
     */
    public static boolean isApplicationBroughtToBackground(Activity activity) {
        ActivityManager am = (ActivityManager) activity.getSystemService(Activity.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> tasks = am.getRunningAppProcesses();
        if (tasks != null) {
            final String packageName = activity.getPackageName();
            for (ActivityManager.RunningAppProcessInfo task : tasks) {
                if (ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND == task.importance
                        && task.processName.equals(packageName)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void onStartCountDownTimer() {
        // The countdown is sent only when the service instance already exists, so this never
        // starts the service just to deliver it.
        if (SshService.isInstanceCreate) {
            Intent bgIntent = new Intent(this, SshService.class);
            bgIntent.setAction("com.valmenex.gloria.GOES_TO_BACKGROUND");
            // The setting is stored as a string. A missing key gives "-1", which parses to -1, and
            // a non-numeric value makes parseInt throw NumberFormatException.
            int time = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(SshBaseFragmentActivity.this)
                    .getString("timeClosing", "-1"));
            bgIntent.putExtra("count_down_time", time);
            startService(bgIntent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStopCountDownTimer() {
        if (SshService.isInstanceCreate) {
            Intent fgIntent = new Intent(this, SshService.class);
            fgIntent.setAction("com.valmenex.gloria.GOES_FROM_BACKGROUND");
            startService(fgIntent);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {        
		super.onSaveInstanceState(outState);
        // Runs after super so the shared storage is added to the same bundle that onCreate later
        // restores from.
        ServerAuditorStorage.getInstance().saveDataToIntent(outState);
	}
    
    protected boolean isOnline(){

    	ConnectivityManager cm = (ConnectivityManager) getSystemService(Activity.CONNECTIVITY_SERVICE);
    	NetworkInfo netInfo = cm.getActiveNetworkInfo();
    	// getActiveNetworkInfo returns null when there is no active network, and that case is
    	// reported as offline.
    	return netInfo != null && netInfo.isConnected();

    }//isOnline

    protected boolean isLocalProModeActive() {
        // True only when both stored strings are non-empty. A missing key falls back to "", which
        // counts as empty.
        return !TextUtils.isEmpty(mSharedPrefs.getString("SA_KEY", "")) && !TextUtils.isEmpty(mSharedPrefs.getString("SA_USERNAME", ""));
    }
}
