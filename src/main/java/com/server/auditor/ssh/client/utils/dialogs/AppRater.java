/*
 * Decides whether to ask a free-mode user for a store review, and shows one of two dialog variants
 * chosen by a stored coin flip. prepareAppRaterABTesting must run first to load the variant into
 * the static sCurrentVersionDialog; until it runs the value is 0, and variant B is used.
 * incrementLaunchCount raises a launch counter. tryToShowAppRaterDialog reads the default shared
 * preferences, resets the counter and the opt-out when the app version changes, and shows the
 * variant's dialog once the counter reaches LAUNCHES_UNTIL_PROMPT. Both dialogs write through one
 * shared Editor: rating, skipping, cancelling or reporting sets "dontshowagain", while "later" or
 * any dismissal zeroes the counter.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.google.analytics.tracking.android.EasyTracker;
import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.app.ServerAuditorStorage;
import com.server.auditor.ssh.client.utils.CommonUtils;
import com.server.auditor.ssh.client.utils.StoreUtils;
import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.UserVoice;

public class AppRater {
    private final static String APP_TITLE = "Server Auditor";
    /**
     * Public so other code can read or write the same launch counter; tryToShowAppRaterDialog
     * reads it from the default shared preferences.
     */
    public final static String LAUNCH_COUNT_KEY = "com.server.auditor.ssh.client.utils.dialog.AppRater.launch_count";
    //GA const
    private static final String GA_ACTION_SHOW_RATE_DIALOG = "Rate Dialog Shown";
    private static final String GA_ACTION_RATE_NOW = "Rate Now Clicked";
    private static final String GA_ACTION_RATE_LATER = "Rate Later Clicked";
    private static final String GA_ACTION_SKIP_RATE = "Skip Rate Clicked";
    private static final String GA_ACTION_SHOW = "Show Like Dialog";
    private static final String GA_ACTION_NO_REPORT = "No, Report Clicked";
    private static final String GA_ACTION_YES_RATE = "Yes, Rate Clicked";
    private static final String GA_ACTION_LATER = "Later Clicked";
    private static final String GA_ACTION_CANCEL = "Cancel Clicked";
    /**
     * The "#1:" strings are sent as the event action and tell the two variants apart in analytics;
     * the constants above them are sent as the event label.
     */
    private static final String GA_ACTION_RATE_US = "#1: RATE_US";
    private static final String GA_ACTION_LIKE_US = "#1: LIKE_US";

    //A/B App rater logic
    private static final String sTag = "AppRaterDialog";
    /**
     * Preference key that holds the assigned variant, so a user keeps the same dialog across
     * launches.
     */
    private static final String VERSION_APP_RATER_PREFS_KEY = "A/B_rate_vs_like";
    public static final int VERSION_A = 1;
    public static final int VERSION_B = 2;
    /**
     * Variant in use for this process; it is 0 until prepareAppRaterABTesting runs, and any value
     * other than VERSION_A selects variant B.
     */
    public static int sCurrentVersionDialog;


    /**
     * Assigns a variant once: if nothing is stored, a random draw below 0.5 picks A and anything
     * else picks B, and the choice is committed. Users are therefore split about evenly, and later
     * calls only reload the stored choice.
     */
    public static void prepareAppRaterABTesting(SharedPreferences preferences) {
        if(!preferences.contains(VERSION_APP_RATER_PREFS_KEY)){
            double rand = Math.random();
            Log.d(sTag, Double.toString(rand));
            if(rand < 0.5) {
                sCurrentVersionDialog = VERSION_A;
                preferences.edit().putInt(VERSION_APP_RATER_PREFS_KEY, VERSION_A).commit();
            } else {
                sCurrentVersionDialog = VERSION_B;
                preferences.edit().putInt(VERSION_APP_RATER_PREFS_KEY, VERSION_B).commit();
            }
        } else {
            sCurrentVersionDialog = preferences.getInt(VERSION_APP_RATER_PREFS_KEY, VERSION_A);
        }
    }

    /**
     * Reads the counter, adds one and commits; a missing value counts as 0, so the first call
     * stores 1.
     */
    public static void incrementLaunchCount(SharedPreferences sp) {
        int launch_count = sp.getInt(LAUNCH_COUNT_KEY, 0);
        launch_count += 1;
        sp.edit().putInt(LAUNCH_COUNT_KEY, launch_count).commit();
    }

    public static void tryToShowAppRaterDialog(final Context mContext){
        // Pro users are never prompted, and their counter and version record stay untouched.
        if(ServerAuditorStorage.getInstance().isProModeActive())
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        Editor editor = prefs.edit();
        // An empty value means no version has been recorded yet.
        String lastVersionReviewed = prefs.getString("last_reviewed_version", "");
        String current_version = CommonUtils.getCurrentAppVersion(mContext);
        if("".equals(lastVersionReviewed)) {
            editor.putString("last_reviewed_version", current_version);
            editor.commit();
        } else if (!lastVersionReviewed.equals(current_version)) {
            resetAppNewVersion(editor);
            editor.putString("last_reviewed_version", current_version);
            editor.commit();
        }

        // Read after the commits above, so a reset for a new version takes effect in this same
        // call.
        if (!prefs.getBoolean("dontshowagain", false)) {
            if(sCurrentVersionDialog == VERSION_A){
                startAppRaterA(mContext, editor, prefs);
            } else {
                startAppRaterB(mContext, editor, prefs);
            }
        }
    }

    /**
     * Shows the rate dialog once the stored count reaches LAUNCHES_UNTIL_PROMPT. With a threshold
     * of 3, counts 0 to 2 show nothing and 3 or more show the dialog. The trailing commit flushes
     * anything still pending on the shared editor.
     */
    private static void startAppRaterA( Context mContext, Editor editor,  SharedPreferences prefs) {
        int launch_count = prefs.getInt(LAUNCH_COUNT_KEY, 0);
        if (launch_count >= LAUNCHES_UNTIL_PROMPT) {
            showRateDialog(mContext, editor);
        }
        editor.commit();
    }

    /**
     * Uses the same launch-count gate as startAppRaterA but shows variant B's like dialog.
     */
    private static void startAppRaterB(Context mContext, Editor editor, SharedPreferences prefs) {
        int launch_count = prefs.getInt(LAUNCH_COUNT_KEY, 0);
        if(launch_count >= LAUNCHES_UNTIL_PROMPT) {
            showLikeDialog(mContext, editor);
        }
        editor.commit();
    }

    /**
     * Rate dialog(A version)
     */
    public static void showRateDialog(final Context mContext, final Editor editor) {
        EasyTracker.getTracker().sendEvent("A/B tests category", GA_ACTION_RATE_US, GA_ACTION_SHOW_RATE_DIALOG, (long) 0);
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(compileDialogTitle(mContext));
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.app_rate_a, null);
        Button btnRateAndReview = (Button) v.findViewById(R.id.rate_and_review_button);
        Button btnRateLater = (Button) v.findViewById(R.id.rate_later_button);
        Button btnSkipRating = (Button) v.findViewById(R.id.skip_rate_button);

        btnRateAndReview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("A/B tests category", GA_ACTION_RATE_US, GA_ACTION_RATE_NOW, (long) 0);
                // The opt-out is committed before the store is opened, so it stays set whatever
                // happens next.
                editor.putBoolean("dontshowagain", true);
                editor.commit();
                dialog.dismiss();
                try {
                    // Opens the store page by URI; if no installed app can handle it, the
                    // exception is caught and only logged, and the opt-out remains set.
                    mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtils.getApplicationMarketUri(mContext))));
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }
                editor.putString("last_reviewed_version", CommonUtils.getCurrentAppVersion(mContext));
            }
        });

        btnRateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("A/B tests category", GA_ACTION_RATE_US, GA_ACTION_RATE_LATER, (long) 0);
                // Zeroes the counter without setting the opt-out, so the dialog returns after
                // another LAUNCHES_UNTIL_PROMPT launches.
                resetAppRater(editor);
                dialog.dismiss();
            }
        });

        btnSkipRating.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EasyTracker.getTracker().sendEvent("A/B tests category", GA_ACTION_RATE_US, GA_ACTION_SKIP_RATE, (long) 0);
                if(editor != null){
                    editor.putBoolean("dontshowagain", true);
                    editor.commit();
                }
                dialog.dismiss();
            }
        });

        // Runs on every dismissal, including a back press and the buttons' own dismiss calls, so
        // the counter is zeroed however the dialog closes; the opt-out flag is not touched here.
        dialog.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetAppRater(editor);
            }
        });

        dialog.setContentView(v);
        dialog.show();
    }

    //settings const
    private static final int LAUNCHES_UNTIL_PROMPT = 3;

    // Like dialog (B version)
    public static void showLikeDialog(final Context mContext, final Editor editor) {
        EasyTracker.getTracker().sendEvent("A/B tests category", GA_ACTION_LIKE_US, GA_ACTION_SHOW, (long) 0);
        final Dialog dialog = new Dialog(mContext);
        dialog.setTitle(R.string.app_like_text);
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.app_rate_b, null);
        Button btnRateNow = (Button) v.findViewById(R.id.btnRate);
        Button btnFeedback = (Button) v.findViewById(R.id.btnReport);
        Button btnCancel = (Button) v.findViewById(R.id.btnCancel);
        Button btnLater = (Button) v.findViewById(R.id.btnLater);

        // One listener serves all four buttons by switching on the view id. After the switch the
        // dialog is always dismissed, which fires the dismiss listener and zeroes the counter.
        OnClickListener buttonsListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (v.getId()) {
                    case R.id.btnRate:
                        EasyTracker.getTracker().sendEvent("A/B tests category", GA_ACTION_LIKE_US, GA_ACTION_YES_RATE, (long) 0);
                        // Rating works as in variant A: it commits the opt-out, then opens the
                        // store page and catches a missing store app.
                        editor.putBoolean("dontshowagain", true);
                        editor.commit();
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(StoreUtils.getApplicationMarketUri(mContext))));
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        }
                        editor.putString("last_reviewed_version", CommonUtils.getCurrentAppVersion(mContext));
                        break;

                    case R.id.btnReport:
                        // "No, report" also opts out, but opens the feedback form instead of the
                        // store.
                        EasyTracker.getTracker().sendEvent("A/B tests category", GA_ACTION_LIKE_US, GA_ACTION_NO_REPORT, (long) 0);
                        if(editor != null){
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }

                        launchFeedback(mContext);
                        break;

                    case R.id.btnCancel:
                        // Cancel opts out for good without opening anything.
                        EasyTracker.getTracker().sendEvent("A/B tests category", GA_ACTION_LIKE_US, GA_ACTION_CANCEL, (long) 0);
                        if(editor != null){
                            editor.putBoolean("dontshowagain", true);
                            editor.commit();
                        }
                        break;

                    case R.id.btnLater:
                        // "Later" keeps the prompt alive and only zeroes the counter.
                        EasyTracker.getTracker().sendEvent("A/B tests category", GA_ACTION_LIKE_US, GA_ACTION_LATER, (long) 0);
                        resetAppRater(editor);
                        dialog.dismiss();
                        break;
                    default:

                        break;
                }
                dialog.dismiss();
            }
        };

        btnRateNow.setOnClickListener(buttonsListener);
        btnFeedback.setOnClickListener(buttonsListener);
        btnCancel.setOnClickListener(buttonsListener);
        btnLater.setOnClickListener(buttonsListener);

        dialog.setContentView(v);
        dialog.show();
        // Attached right after show, yet it still runs for every later dismissal, including those
        // the buttons cause.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                resetAppRater(editor);
            }
        });
    }

    /**
     * Sets up the UserVoice SDK with the app's settings and opens its contact form; also the
     * drawer's Support & Feedback row.
     */
    public static void launchFeedback(Context mContext) {
        // UserVoice has to be configured and initialised with this config before launchContactUs
        // opens the contact form.
        Config config = new Config("serverauditor.uservoice.com");
        config.setShowPostIdea(false);
        config.setForumId(243650); // feedback forum id
        config.setShowContactUs(false);
        UserVoice.init(config, mContext);
        UserVoice.launchContactUs(mContext);
    }

    /**
     * Zeroes the launch counter and "date_firstlaunch" and commits; the opt-out flag is not
     * changed.
     */
    private static void resetAppRater(Editor editor) {
        editor.putInt(LAUNCH_COUNT_KEY, 0);
        editor.putLong("date_firstlaunch", (long) 0);
        editor.commit();
    }

    /**
     * Used when the app version changes. The counter reset is committed inside resetAppRater, but
     * the cleared opt-out stays pending until the caller commits.
     */
    private static void resetAppNewVersion(Editor editor) {
        resetAppRater(editor);
        editor.putBoolean("dontshowagain", false);
    }

    /**
     * Appends the current version to "Review " + APP_TITLE when one is available; an empty or null
     * version leaves the title as "Review Server Auditor".
     */
    private static String compileDialogTitle(final Context mContext) {
        String dialogTitle = "Review " + APP_TITLE;
        String currentVersion = CommonUtils.getCurrentAppVersion(mContext);
        // "".equals is null-safe, so a null version passes this first test and is then stopped by
        // the null check.
        if (!"".equals(currentVersion) && currentVersion != null) {
            dialogTitle = dialogTitle + " " + currentVersion;
        }

        return dialogTitle;
    }
}
