package com.server.auditor.ssh.client.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class StoreUtils {


    /**
     * Chooses the store link from CommonUtils.isGooglePlayStore; if the package cannot be found
     * the link ends with an empty id.
     */
    public static String getApplicationMarketUri(Context aContext){
        String appPname = "";
        try {
            PackageInfo pInfo = aContext.getPackageManager().getPackageInfo(aContext.getPackageName(), 0);
            appPname = pInfo.packageName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty package name.
        }
        if(CommonUtils.isGooglePlayStore())
            return "market://details?id=" + appPname;
        else
            return "http://www.amazon.com/gp/mas/dl/android?p="+appPname;
    }
}
