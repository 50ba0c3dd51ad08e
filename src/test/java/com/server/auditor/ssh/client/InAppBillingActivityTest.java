/*
 * Opens the purchase screen through the home-screen widget's pro link and checks that, when no
 * purchase can be made, both plan buttons only show a toast and change no stored state.
 */
package com.server.auditor.ssh.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.screenwidget.SaListWidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingActivityTest {

    /** The widget's pro link opens the purchase screen; both buttons get the store's unpaid answer, shown, and nothing is stored. */
    @Test
    public void purchaseButtonsGetTheUnpaidAnswer() {
        Application app = RuntimeEnvironment.getApplication();
        AppStart.launch();
        // The broadcast goes straight to the provider with the application as its context, so the
        // started intent is read from the application's shadow.
        new SaListWidgetProvider().onReceive(app, new Intent(SaListWidgetProvider.ACTION_LEARN_MORE_PRO));
        Activity billing = AppStart.follow(shadowOf(app).getNextStartedActivity());
        assertTrue(billing instanceof InAppBillingActivity);

        for (int button : new int[]{R.id.buttonProVersionYearly, R.id.buttonProVersionMonthly}) {
            // The toasts are cleared first, so each button must show its own message and cannot
            // pass on the one before.
            ShadowToast.reset();
            billing.findViewById(button).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(billing.getString(R.string.purchase_not_supported), ShadowToast.getTextOfLatestToast());
        }
        // With no activity started, no token stored and pro mode still off, the unpaid answer
        // leaves the app on the free version.
        assertNull(shadowOf(billing).getNextStartedActivity());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains(InAppBillingActivity.KEY_PREFS_TOOKEN));
        assertFalse(ServerAuditorStorage.getInstance().isProModeActive());
    }
}
