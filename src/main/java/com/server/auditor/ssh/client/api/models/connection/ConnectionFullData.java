/*
 * Full server view of a terminal connection. It holds the ConnectionWithoutSshKey fields plus the
 * server id, resource URI, created and updated timestamps, and the linked SSH key as a nested
 * object. The parcel holds the parent fields, then id, URI, created and updated, with the key
 * last; the Parcel constructor reads them in that order.
 */
package com.server.auditor.ssh.client.api.models.connection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.api.submodels.WithResourseId;

@RestClientUri(uri = "/api/v1/terminal/connection/")
public class ConnectionFullData extends ConnectionWithoutSshKey implements Parcelable {

    @Expose
    @SerializedName("id")
    private int mId;

    @Expose
    @SerializedName("resource_uri")
    private String mResourseUri;

    /**
     * Unlike ConnectionWithKeyId, where "ssh_key" is a bare integer, here the same JSON key maps
     * to an object; it is null when the response carries no key object.
     */
    @Expose
    @SerializedName("ssh_key")
    private SshKeyId mSshKeyId;

    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;

    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;

    public ConnectionFullData() {
        super();
    }

    public ConnectionFullData(Parcel in) {
        super(in);
        mId = in.readInt();
        mResourseUri = in.readString();
        mCreatedAt = in.readString();
        mUpdatedAt = in.readString();
        // readValue returns null when writeValue was given null, and otherwise rebuilds the key
        // through SshKeyId.CREATOR with this class loader.
        mSshKeyId = (SshKeyId) in.readValue(SshKeyId.class.getClassLoader());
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
        // writeValue tags the value's type, so a null key is recorded as such and read back as
        // null.
        dest.writeValue(mSshKeyId);
    }

    public String getCreatedAt() {
        return mCreatedAt;
    }

    public String getUpdatedAt() {
        return mUpdatedAt;
    }

    public String getResourseUri() {
        return mResourseUri;
    }

    public int getId() {
        return mId;
    }

    /**
     * Returned as the parent type, so callers see only what WithResourseId offers.
     */
    public WithResourseId getSshKey() {
        return mSshKeyId;
    }

    public static final Creator<ConnectionFullData> CREATOR = new Creator<ConnectionFullData>() {
        @Override
        public ConnectionFullData createFromParcel(Parcel in) {
            return new ConnectionFullData(in);
        }

        @Override
        public ConnectionFullData[] newArray(int size) {
            return new ConnectionFullData[size];
        }
    };

    /**
     * Adds no fields to WithResourseId; its CREATOR is what readValue uses to rebuild the nested
     * key from a parcel.
     */
    public static class SshKeyId extends WithResourseId implements Parcelable {
        public SshKeyId() {
        }

        public SshKeyId(int id, String resourseUri) {
            super(id, resourseUri);
        }

        public SshKeyId(Parcel in) {
            super(in);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        public static final Creator<SshKeyId> CREATOR = new Creator<SshKeyId>() {
            @Override
            public SshKeyId createFromParcel(Parcel in) {
                return new SshKeyId(in);
            }

            @Override
            public SshKeyId[] newArray(int size) {
                return new SshKeyId[size];
            }
        };
    }
}
