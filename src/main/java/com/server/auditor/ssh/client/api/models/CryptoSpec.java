/*
 * Carries the two base64 salt strings, "salt" and "hmac_salt", that are mapped for the crypto
 * regenerate path and that subclasses such as ApiKey reuse. Subclasses call super first in both
 * parcel directions, so these two strings always lead their parcel layout.
 */
package com.server.auditor.ssh.client.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;

@RestClientUri(uri = "/api/v1/crypto/regenerate/")
public class CryptoSpec implements Parcelable {

    @Expose
    @SerializedName("salt")
    private String mBase64Salt;

    @Expose
    @SerializedName("hmac_salt")
    private String mBase64HmacSalt;

    public CryptoSpec() {
    }

    /**
     * Reads the salts in the same order writeToParcel writes them: salt first, then HMAC salt.
     */
    public CryptoSpec(Parcel in) {
        mBase64Salt = in.readString();
        mBase64HmacSalt = in.readString();
    }

    public String getBase64Salt() {
        return mBase64Salt;
    }

    public String getBase64HMacSalt() {
        return mBase64HmacSalt;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBase64Salt);
        dest.writeString(mBase64HmacSalt);
    }

    public static final Creator<CryptoSpec> CREATOR = new Creator<CryptoSpec>() {
        @Override
        public CryptoSpec createFromParcel(Parcel in) {
            return new CryptoSpec(in);
        }

        @Override
        public CryptoSpec[] newArray(int size) {
            return new CryptoSpec[size];
        }
    };
}
