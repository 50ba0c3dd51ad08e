/*
 * Extends the mobile settings model with the server's created and updated timestamps, kept as raw
 * strings. The parcel layout is the color scheme from SASettings first, then created, then
 * updated, and the Parcel constructor reads them back in that order.
 */
package com.server.auditor.ssh.client.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;

@RestClientUri(uri = "/api/v1/setting/mobile/")
public class SASettingsFullData extends SASettings implements Parcelable {

    @Expose
    @SerializedName("created_at")
    protected String mCreatedAt;

    @Expose
    @SerializedName("updated_at")
    protected String mUpdatedAt;

    public SASettingsFullData() {
        super();
    }

    public SASettingsFullData(Parcel in) {
        super(in);

        mCreatedAt = in.readString();
        mUpdatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must run before the timestamp writes so the layout matches the Parcel constructor, which
        // reads the parent field first.
        super.writeToParcel(dest, flags);

        dest.writeString(mCreatedAt);
        dest.writeString(mUpdatedAt);
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public static final Creator<SASettingsFullData> CREATOR = new Creator<SASettingsFullData>() {
        @Override
        public SASettingsFullData createFromParcel(Parcel in) {
            return new SASettingsFullData(in);
        }

        @Override
        public SASettingsFullData[] newArray(int size) {
            return new SASettingsFullData[size];
        }
    };
}
