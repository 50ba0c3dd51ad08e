/*
 * Static helpers with no shared state: a connectivity check, the store flag from
 * ServerAuditorStorage, the installed app's version name and code, and a split of stored datetimes
 * into the date and time shown in views.
 */
package com.server.auditor.ssh.client.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.server.auditor.ssh.client.app.ServerAuditorStorage;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CommonUtils {

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Activity.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no active network, and that case counts
        // as offline.
        return netInfo != null && netInfo.isConnected();
    }

    public static boolean isGooglePlayStore() {
        return ServerAuditorStorage.IS_GOOGLE_PLAY_STORE;
    }

    /**
     * The version name of the installed app, or "" when it cannot be read.
     */
    public static String getCurrentAppVersion(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * Unlike getCurrentAppVersion, this passes the lookup failure on to the caller instead of
     * returning a default.
     */
    public static int getCurrentVersionCode(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
    }

    /**
     * Splits a stored "yyyy-MM-dd HH:mm:ss" datetime into {"yyyy-MM-dd", "HH:mm"}.
     */
    public static String[] convertSQLiteDatetimeToViewDatetime(String datetime) throws ParseException {
        // Throws ParseException if the text does not begin with the full pattern. Locale.US keeps
        // the digits ASCII, and seconds are dropped from the time part.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(datetime);
        return new String[]{new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date),
                new SimpleDateFormat("HH:mm", Locale.US).format(date)};
    }
}
