/*
 * Full server record of an SSH key: the base key fields plus id, resource URI, and creation and
 * update timestamps. It can be parceled with these four extra values after the base strings.
 * toContentValues turns it into values for a local database row, converting the update time from
 * an RFC 3339 string into device-local time.
 */
package com.server.auditor.ssh.client.api.models.sshkey;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.format.Time;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;

@RestClientUri(uri = "/api/v1/terminal/ssh_key/")
public class SshKeyFullData extends SshKey implements Parcelable {

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("resource_uri")
    private String mResourseUri;

    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    public static final Parcelable.Creator<SshKeyFullData> CREATOR = new Parcelable.Creator<SshKeyFullData>() {
        @Override
        public SshKeyFullData createFromParcel(Parcel in) {
            return new SshKeyFullData(in);
        }

        @Override
        public SshKeyFullData[] newArray(int size) {
            return new SshKeyFullData[size];
        }
    };

    public SshKeyFullData() {
    }

    /**
     * Reads in the order writeToParcel writes: the base strings, then id, resource URI, created
     * time and updated time.
     */
    public SshKeyFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourseUri = in.readString();
        mCreatedAt = in.readString();
        mUpdatedAt = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mId);
        dest.writeString(mResourseUri);
        dest.writeString(mCreatedAt);
        dest.writeString(mUpdatedAt);
    }

    public int getId() {
        return mId;
    }

    /**
     * Parses mUpdatedAt as RFC 3339 into a UTC Time, shifts it to the device time zone, then
     * formats it. For example, 12:00:00 UTC on a device in UTC+2 comes out as 14:00:00 in
     * "%Y-%m-%d %H:%M:%S" form. This needs updated_at to be set.
     */
    public String getUpdatedAt() {
        Time t = new Time("UTC+0:00");
        t.parse3339(mUpdatedAt);
        t.switchTimezone(Time.getCurrentTimezone());
        final String format = "%Y-%m-%d %H:%M:%S";
        return t.format(format);
    }

    /**
     * Keys are local column names: the label goes to "title" and the converted local update time
     * goes to "datetime". Building the values therefore calls getUpdatedAt and needs updated_at to
     * be present.
     */
    public ContentValues toContentValues(){
        final ContentValues values = new ContentValues();
        values.put("title", mLabel);
        values.put("privateKey", mPrivateKey);
        values.put("publicKey", mPublicKey);
        values.put("passPhrase", mPassphrase);
        values.put("datetime", getUpdatedAt());
        values.put("id_on_server", mId);
        return values;
    }

    public String getCreatedTime() {
        return mCreatedAt;
    }

}
