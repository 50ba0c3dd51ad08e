/*
 * Syncs the terminal color scheme between the app's default SharedPreferences and the server's
 * mobile settings. The Context constructor reads the local preference and converts it to the API
 * name for upload. apply takes a server value, converts it back to the client name and stores it
 * under the same preference key.
 */
package com.server.auditor.ssh.client.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;

import com.valmenex.terminal.settings.TerminalColorSchemes;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.api.VariablesConverter;

@RestClientUri(uri = "/api/v1/setting/mobile/")
public class SASettings implements Parcelable {

    @Expose
    @SerializedName("color_scheme")
    private String mColorScheme;

    public SASettings(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // With no stored preference the global default scheme name is used, so a fresh install
        // still sends a converted default rather than a missing value.
        mColorScheme = VariablesConverter.deconvertToAPIColorScheme(mSharedPreferences.getString("color_scheme_settings", TerminalColorSchemes.getDefaultColorSchemeNameGlobal()));
    }

    public SASettings() {
    }

    public SASettings(Parcel in) {
        mColorScheme = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The color scheme is the only field in this parcel; subclasses append their own fields
        // after it.
        dest
                .writeString(mColorScheme);
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public void apply(Context context) {
        SharedPreferences mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String converted = VariablesConverter.convertToClientColorScheme(getColorScheme());
        if(converted.equals(TerminalColorSchemes.getDefaultColorSchemeNameGlobal())){

        }
        // commit writes synchronously before returning, and its boolean result is ignored; the key
        // matches the one read in the Context constructor.
        mSharedPreferences.edit().putString("color_scheme_settings", VariablesConverter.convertToClientColorScheme(getColorScheme())).commit();
    }

    public static final Creator<SASettings> CREATOR = new Creator<SASettings>() {
        @Override
        public SASettings createFromParcel(Parcel in) {
            return new SASettings(in);
        }

        @Override
        public SASettings[] newArray(int size) {
            return new SASettings[size];
        }
    };
}
