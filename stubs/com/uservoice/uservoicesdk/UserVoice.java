/*
 * Stands in for UserVoice of the UserVoice feedback SDK (com.uservoice.uservoicesdk), which is not
 * served and would open the UserVoice service's screens: it records the settings it was started
 * with and how often the contact form was asked for, and shows nothing.
 */
package com.uservoice.uservoicesdk;

import android.content.Context;

public class UserVoice {

    private static Config sConfig;
    private static int sContactUsLaunches;

    public static void init(Config config, Context context) {
        sConfig = config;
    }

    /**
     * Only counts the call; the real SDK starts its contact screen here.
     */
    public static void launchContactUs(Context context) {
        sContactUsLaunches++;
    }

    /** The settings of the last init, for tests. */
    public static Config getConfig() {
        return sConfig;
    }

    /** How many times the contact form was asked for, for tests. */
    public static int getContactUsLaunches() {
        return sContactUsLaunches;
    }
}
