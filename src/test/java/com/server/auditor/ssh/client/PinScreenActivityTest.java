/*
 * Checks the PIN lock end to end. Preferences turn a PIN on, and the launched main screen is
 * paused and stopped. PinCodeService is run by hand on each intent the screens send, and the
 * looper clock moves past the delay. The lock intent the service asks for is then opened, and its
 * unlock button is tried first with a wrong PIN and then with the right one.
 */
package com.server.auditor.ssh.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.server.auditor.ssh.client.services.PinCodeService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class PinScreenActivityTest {

    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Back after the PIN delay, the PIN screen shows; a wrong PIN keeps it, the right one opens the app. */
    @Test
    public void pinScreenAfterTheDelayOpensOnlyOnTheRightPin() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApp);
        // Turns the PIN on with code 1234 and a delay of 1. commit writes at once, before launch
        // reads the preferences.
        prefs.edit().putBoolean("use_pin_code", true).putString("pin_screen_intent_code", "1234")
                .putInt("pin_code_time", 1).commit();
        Activity main = AppStart.launch();
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();

        // the app goes to the background (home pressed) and stays there for the delay of one minute
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.<ActivityManager.RunningAppProcessInfo>emptyList());
        instrumentation.callActivityOnPause(main);
        instrumentation.callActivityOnStop(main);
        // The lifecycle steps only send intents, and Robolectric does not run services on its own,
        // so each intent is handed over here.
        runPinCodeService();
        // Moves the main looper's clock forward, so any work posted for the PIN delay becomes due
        // and runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));

        instrumentation.callActivityOnRestart(main);
        instrumentation.callActivityOnStart(main);
        runPinCodeService();
        // If no lock were requested this would be null, and the action marks the screen as the
        // enter-PIN mode.
        Intent lock = shadowOf(mApp).getNextStartedActivity();
        assertEquals("pin_screen_action_enter", lock.getAction());
        PinScreenActivity pin = Robolectric.buildActivity(PinScreenActivity.class, lock).setup().get();

        ((EditText) pin.findViewById(R.id.editTextPinCode)).setText("4321");
        pin.findViewById(R.id.buttonUnlock).performClick();
        // A wrong PIN keeps the screen open and shows the wrong-PIN text instead of finishing.
        assertFalse(pin.isFinishing());
        assertEquals(pin.getString(R.string.pin_screen_wrong_pin), ((TextView) pin.findViewById(R.id.textViewPinInfo)).getText());

        ((EditText) pin.findViewById(R.id.editTextPinCode)).setText("1234");
        pin.findViewById(R.id.buttonUnlock).performClick();
        assertTrue(pin.isFinishing());
        // The default true makes this check fail unless unlocking wrote PIN_CODE_TIME_LEFT as
        // false.
        assertFalse(prefs.getBoolean(PinCodeService.PIN_CODE_TIME_LEFT, true));
    }

    /** Hands the intents that the screens sent to PinCodeService to it, as Android would. */
    private void runPinCodeService() {
        Intent started;
        while ((started = shadowOf(mApp).getNextStartedService()) != null) {
            if (PinCodeService.class.getName().equals(started.getComponent().getClassName())) {
                // A fresh service is built for each intent, and startCommand gets no flags and
                // start id 1.
                Robolectric.buildService(PinCodeService.class, started).create().startCommand(0, 1);
            }
        }
    }
}
