/*
 * Stands in for EasyTracker of Google Analytics for Android v2 (com.google.analytics.tracking.android),
 * which is not served and would send usage data to Google: the app's analytics calls land here and
 * are dropped. getInstance() and getTracker() both return this one tracker.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

    private static final EasyTracker sInstance = new EasyTracker();

    public static EasyTracker getInstance() {
        return sInstance;
    }

    /**
     * Gives this EasyTracker; v2's getTracker() gives a Tracker.
     */
    public static EasyTracker getTracker() {
        return sInstance;
    }

    public void setContext(Context context) {
    }

    public void activityStart(Activity activity) {
    }

    public void activityStop(Activity activity) {
    }

    public void sendEvent(String category, String action, String label, Long value) {
    }

    public void sendException(String description, boolean fatal) {
    }
}
