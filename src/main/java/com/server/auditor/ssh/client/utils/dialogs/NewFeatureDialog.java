/*
 * Shows a "what's new" dialog listing the release notes for every version code newer than the one
 * the user last acknowledged. The acknowledged code is kept in the default shared preferences and
 * updated only when OK is pressed, so closing the dialog any other way shows it again next time.
 * The notes come from WHATS_NEW, keyed by version code and rendered as HTML.
 */
package com.server.auditor.ssh.client.utils.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;

import com.server.auditor.ssh.client.R;
import com.server.auditor.ssh.client.utils.CommonUtils;

public class NewFeatureDialog {
    public static final String LAST_INSTALLED_VERSION_CODE_KEY = "last_installed_version_code";
    /**
     * Baseline for both a missing stored code and an unreadable current code. A code must be
     * greater than the stored one to be shown, so with nothing stored, entry 24 never appears.
     */
    public static final int DEFAULT_VERSION_CODE = 24;
    /**
     * HTML notes keyed by version code; codes with no entry add nothing to the message.
     */
    public static final SparseArray<String> WHATS_NEW = new SparseArray<String>();

    static {
        WHATS_NEW.put(24, "<i>Version 1.5.1</i><br/>---------<br/> + New version");
        WHATS_NEW.put(25, "<i>Version 1.7.3</i><br/>---------<br/> + Nothing new");
    }

    public static void showWhatsNew(Context context) {
        final AlertDialog.Builder newFeatureDialog = new AlertDialog.Builder(context);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        int lastVersionCode = getLastVersionCode(prefs);
        int currentVersionCode = DEFAULT_VERSION_CODE;
        try {
            // If the package cannot be found, the current code stays at 24, and with nothing
            // stored no dialog appears.
            currentVersionCode = CommonUtils.getCurrentVersionCode(context);
        } catch (PackageManager.NameNotFoundException ignored) {}
        if (lastVersionCode < currentVersionCode) {
            final int finalCurrentVersionCode = currentVersionCode;
            newFeatureDialog
                    .setTitle(R.string.what_new)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .setMessage(constructMessage(currentVersionCode, lastVersionCode))
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setLastVersionCode(prefs, finalCurrentVersionCode);
                        }
                    })
                    .create()
                    .show();
        }
    }

    private static int getLastVersionCode(SharedPreferences preferences) {
        return preferences.getInt(LAST_INSTALLED_VERSION_CODE_KEY, DEFAULT_VERSION_CODE);
    }

    private static void setLastVersionCode(SharedPreferences preferences, int versionCodes) {
        preferences.edit().putInt(LAST_INSTALLED_VERSION_CODE_KEY, versionCodes).commit();
    }

    private static Spanned constructMessage(int currentCode, int lastCode) {
        final StringBuilder stringBuilder = new StringBuilder();
        // Joins the entries for codes lastCode+1 through currentCode: last 23 and current 25 joins
        // entries 24 and 25, while last 24 and current 25 gives only entry 25.
        for(int i = lastCode + 1; i <= currentCode; i++) {
            final String item = WHATS_NEW.get(i);
            if(item != null) stringBuilder.append(item);
        }
        return Html.fromHtml(stringBuilder.toString());
    }
}
