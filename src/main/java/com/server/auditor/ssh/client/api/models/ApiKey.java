/*
 * Holds an account API key and an optional username on top of the two base64 salts inherited from
 * CryptoSpec. It carries them across Android parcels and into SharedPreferences. The parcel layout
 * is the CryptoSpec salts first, then the key, then the username, so the Parcel constructor and
 * writeToParcel must keep that order.
 */
package com.server.auditor.ssh.client.api.models;

import android.content.SharedPreferences;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class ApiKey extends CryptoSpec implements Parcelable {

    @Expose
    @SerializedName("key")
    private String mKey;

    /**
     * Has no Expose or SerializedName annotation, so a Gson instance set to keep only exposed
     * fields leaves it out of JSON; it is filled only through the constructors or setUsername.
     */
    private String mUsername;

    public ApiKey() {
    }

    public ApiKey(String key) {
        mKey = key;
    }

    public ApiKey(String key, String username) {
        mKey = key;
        mUsername = username;
    }

    public ApiKey(Parcel in) {
        super(in);

        mKey = in.readString();
        mUsername = in.readString();
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getKey() {
        return mKey;
    }

    /**
     * Stages the two salts, the username and the key under fixed preference keys but does not save
     * them; the caller must apply or commit the returned editor, which is the same one that was
     * passed in.
     */
    public SharedPreferences.Editor saveToPreferences(SharedPreferences.Editor sharedPreferencesEditor) {
        sharedPreferencesEditor.putString("SA_SALT", getBase64Salt())
                .putString("SA_HMAC_SALT", getBase64HMacSalt())
                .putString("SA_USERNAME", getUsername())
                .putString("SA_KEY", getKey());
        return sharedPreferencesEditor;
    }

    @Override
    public String toString() {
        // Renders "username:key"; with no username set, a key "abc" gives "null:abc".
        return String.format("%s:%s", mUsername, mKey);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeString(mKey);
        dest.writeString(mUsername);
    }

    public static final Creator<ApiKey> CREATOR = new Creator<ApiKey>() {
        @Override
        public ApiKey createFromParcel(Parcel in) {
            return new ApiKey(in);
        }

        @Override
        public ApiKey[] newArray(int size) {
            return new ApiKey[size];
        }
    };
}
