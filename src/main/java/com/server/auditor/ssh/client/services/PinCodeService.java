/*
 * Turns app background and foreground events into a pin-lock decision kept in shared preferences.
 * ACTION_APP_SLEEP reads the lock timeout in minutes and either starts a one-shot timer or, for 0,
 * sets PIN_CODE_TIME_LEFT at once; the timer sets the same flag when it ends.
 * ACTION_GOES_FROM_BACKGROUND cancels any pending timer and, if the flag is set and a pin code or
 * lock pattern is in use, opens PinScreenActivity.
 */
package com.server.auditor.ssh.client.services;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.server.auditor.ssh.client.PinScreenActivity;

public class PinCodeService extends Service {

    private CountDownTimer mCountDownTimer;

    public final static String ACTION_GOES_FROM_BACKGROUND = "back_service_action_goes_from_background";
    public final static String ACTION_APP_SLEEP = "back_service_action_goes_to_background";
    /**
     * Preference flag meaning the lock timeout has passed; this service only ever sets it to true.
     */
    public final static String PIN_CODE_TIME_LEFT = "pin_code_time_left";
    private final static String PIN_CODE_TIME_PREF = "pin_code_time";

    private SharedPreferences sharedPreferences;

    @Override
    public void onCreate() {
        super.onCreate();
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action.equals(ACTION_APP_SLEEP)) {
                if (TextUtils.isEmpty(sharedPreferences.getString("pin_screen_intent_code", ""))) { // check is PinScreen initiated
                    stopSelf();
                }
                if (!sharedPreferences.getBoolean("use_pin_code", false) && !sharedPreferences.getBoolean("use_lock_pattern", false)) { // check is pin pincode/lock pattern is set
                    stopSelf();
                }
                // Timeouts of 0 and 21 skip the timer: 0 sets the flag as soon as the app goes to
                // the background, while 21 sets nothing.
                if (sharedPreferences.getInt(PIN_CODE_TIME_PREF, 5) != 21 && sharedPreferences.getInt(PIN_CODE_TIME_PREF, 5) != 0) { // 21 and 0 need no timer
                    startTimer(sharedPreferences.getInt(PIN_CODE_TIME_PREF, 5));
                } else {
                    // Lock pin-code after user goes out of the app
                    if (sharedPreferences.getInt(PIN_CODE_TIME_PREF, 5) == 0)
                        sharedPreferences.edit().putBoolean(PIN_CODE_TIME_LEFT, true).commit();
                    stopSelf();
                }
            } else if (action.equals(ACTION_GOES_FROM_BACKGROUND)) {
                stopTimer();
                if (sharedPreferences.getBoolean(PIN_CODE_TIME_LEFT, false)) {
                    if (!sharedPreferences.getBoolean("use_pin_code", false) && !sharedPreferences.getBoolean("use_lock_pattern", false)) {
                        stopSelf();
                    } else if (sharedPreferences.getInt(PIN_CODE_TIME_PREF, 0) != 21 && (!TextUtils.isEmpty(sharedPreferences.getString("pin_screen_intent_code", "")) || !TextUtils.isEmpty(sharedPreferences.getString("pin_screen_lock_code", "")))) {
                        Intent intent2 = new Intent(getBaseContext(), PinScreenActivity.class);
                        // NEW_TASK is required to start an activity from a service context;
                        // CLEAR_TOP removes activities above an existing PinScreenActivity in its
                        // task.
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent2.setAction("pin_screen_action_enter");
                        getApplication().startActivity(intent2);
                    } else{
                        stopSelf();
                    }
                }
                // Reached on every foreground event, so the service stops whether or not the lock
                // screen was shown.
                stopSelf();
            }
        }
        // If the process is killed while the timer is waiting, the service is not recreated, so
        // the pending timer is lost.
        return START_NOT_STICKY;
    }

    private void startTimer(int value) {
        // Converts minutes to milliseconds: the default of 5 gives 5 * 1000 * 60 = 300000 ms.
        long time = value * 1000L * 60L;
        // Using the full duration as the tick interval makes this a single delay, so onTick has
        // nothing to do.
        mCountDownTimer = new CountDownTimer(time, time) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                sharedPreferences.edit().putBoolean(PIN_CODE_TIME_LEFT, true).commit();
                stopSelf();
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Cancels and drops the timer, so a return before the timeout leaves PIN_CODE_TIME_LEFT unset.
     */
    private void stopTimer() {
        if (mCountDownTimer != null) {
            mCountDownTimer.cancel();
            mCountDownTimer = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
