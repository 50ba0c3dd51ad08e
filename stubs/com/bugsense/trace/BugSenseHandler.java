/*
 * Stands in for BugSenseHandler of the BugSense crash-report SDK (com.bugsense.trace), which is not
 * served and would send crash reports to its service: starting a session does nothing here.
 */
package com.bugsense.trace;

import android.content.Context;

public class BugSenseHandler {

    public static void initAndStartSession(Context context, String apiKey) {
    }
}
