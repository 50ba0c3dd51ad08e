/*
 * Stores a list of key strings in the default shared preferences as one string joined by three
 * spaces, and seeds it from AdditionalPanelKeys defaults on first use. loadArray splits the string
 * back into a list, and storeOneKey replaces one entry and rewrites the whole string.
 */
package com.server.auditor.ssh.client.widget.morekeyboard;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesAdditionalKeyboard {
    private static final String sKeySharedPrefs = "key_shared_prefs";

    private Context mContext;
    private SharedPreferences mSharedPreferences;

    public PreferencesAdditionalKeyboard(Context context) {
        mContext = context;
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        setUpIfNeeded();
    }

    private void setUpIfNeeded() {
        if (!mSharedPreferences.contains(sKeySharedPrefs)) {
            storeArray(AdditionalPanelKeys.ARRAY_ADDITIONAL_KEYS_DEFAULT);
        }
    }

    public void storeArray(String[] values) {
        StringBuilder builder = new StringBuilder();
        for (String value : values) {
            // Each value is followed by the separator, so {"a","b"} becomes "a   b   "; split then
            // drops trailing empty entries, so empty values at the end are lost on load.
            builder.append(value).append("   ");
        }

        // commit writes synchronously before returning.
        mSharedPreferences.edit().putString(sKeySharedPrefs, builder.toString()).commit();
    }

    public String[] loadArray() {
        if (!mSharedPreferences.contains(sKeySharedPrefs)) {
            return new String[]{};
        }
        return mSharedPreferences.getString(sKeySharedPrefs, "").split("   ");
    }

    public void storeOneKey(int id, String value) {
        if (!mSharedPreferences.contains(sKeySharedPrefs)) {
            return;
        }

        String[] oldKeyArray = mSharedPreferences.getString(sKeySharedPrefs, "")
                .split("   ");
        // id must be within the loaded array, or this throws ArrayIndexOutOfBoundsException.
        oldKeyArray[id] = value;
        storeArray(oldKeyArray);
    }
}
