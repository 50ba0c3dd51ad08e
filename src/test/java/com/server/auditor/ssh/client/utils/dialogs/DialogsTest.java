/*
 * Checks two of the app's dialog flows under Robolectric by launching the drawer activity,
 * clicking views and reading the newest dialog from ShadowDialog. Progress is tracked in the
 * default SharedPreferences (A/B variant, launch count, don't-show flag, last installed version
 * code) and in the UserVoice contact-us launch counter. Both tests read counters before acting and
 * assert only the change, so earlier launches in the same process do not affect them. The second
 * test depends on preference state built up across its own steps, so those steps must run in
 * order.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.server.auditor.ssh.client.AppStart;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.navigation.SshNavigationDrawerActivity;
import com.uservoice.uservoicesdk.UserVoice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /** The drawer's Support & Feedback row opens the feedback form with the app's settings. */
    @Test
    public void supportRowOpensFeedbackWithAppSettings() {
        // Snapshot first so the check below measures only the one launch caused by the click.
        int launches = UserVoice.getContactUsLaunches();
        Activity main = AppStart.launch();
        AppStart.clickDrawerRow(main, "Support & Feedback");
        assertEquals(launches + 1, UserVoice.getContactUsLaunches());
        // The configuration's string form must end with these exact settings; the forum id is
        // compared as given.
        assertTrue(UserVoice.getConfig().toString().endsWith(" forumId=243650 showPostIdea=false showContactUs=false"));
    }

    /**
     * What's new shows on the first start of this version only; the rater waits for the third start
     * (non-pro), variant A's Rate opens the store and stops it, variant B's Report opens the feedback form.
     */
    @Test
    public void whatsNewOncePerVersionAndRaterAfterThreeStarts() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Fix the variant before the first launch so that the rater shown later is variant A's
        // Rate dialog.
        prefs.edit().putInt("A/B_rate_vs_like", AppRater.VERSION_A).commit();
        Activity main = AppStart.launch();
        AlertDialog whatsNew = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.what_new), shadowOf(whatsNew).getTitle());
        assertTrue(shadowOf(whatsNew).getMessage().toString().contains("Version 1.7.3"));
        // Tapping the positive button and letting the main looper run records the version as seen;
        // the stored code then reads 25.
        whatsNew.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle();
        assertEquals(25, prefs.getInt(NewFeatureDialog.LAST_INSTALLED_VERSION_CODE_KEY, 0));

        // (the first start of all creates the main screen twice: the Application starts the splash too)
        for (int started = prefs.getInt(AppRater.LAUNCH_COUNT_KEY, 0); started < 3; started++) {
            assertSame(whatsNew, ShadowDialog.getLatestDialog());
            main = start();
        }
        // By the third counted start the rater has replaced what's new as the latest dialog.
        Dialog rater = ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(rater).getTitle().toString().matches("Review .* 1.7.3"));
        rater.findViewById(R.id.rate_and_review_button).performClick();
        // Rate must have fired a view intent whose data ends in this app's package name.
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith(main.getPackageName()));
        assertFalse(rater.isShowing());
        // Three more starts must show no dialog at all, proving Rate turned the rater off.
        for (int i = 0; i < 3; i++) {
            start();
        }
        assertSame(rater, ShadowDialog.getLatestDialog());

        // Re-arm the rater for variant B: clear the flag and set the count to 2 so the next start
        // is the third.
        prefs.edit().putInt("A/B_rate_vs_like", AppRater.VERSION_B).putBoolean("dontshowagain", false)
                .putInt(AppRater.LAUNCH_COUNT_KEY, 2).commit();
        int feedback = UserVoice.getContactUsLaunches();
        start();
        Dialog like = ShadowDialog.getLatestDialog();
        assertEquals(main.getString(R.string.app_like_text), shadowOf(like).getTitle());
        like.findViewById(R.id.btnReport).performClick();
        assertEquals(feedback + 1, UserVoice.getContactUsLaunches());
        // Report both opens the feedback form and sets the flag that keeps the rater from showing
        // again.
        assertTrue(prefs.getBoolean("dontshowagain", false));
    }

    /**
     * Builds a fresh drawer activity and takes it through setup, which runs its lifecycle to the
     * resumed state.
     */
    private static Activity start() {
        return Robolectric.buildActivity(SshNavigationDrawerActivity.class).setup().get();
    }
}
