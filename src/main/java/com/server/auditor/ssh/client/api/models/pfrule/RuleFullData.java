/*
 * The full server form of a port-forwarding rule: the RuleWithoutServer fields plus resource URI,
 * numeric id, creation and update timestamps, and a nested "server" reference. Gson fills the
 * fields from JSON. Parceling writes the parent's fields, then server, id, resource URI, created
 * and updated, and the Parcel constructor reads them in that same sequence. ServerId is a
 * Parcelable WithResourseId, so the server reference can be carried with writeValue and readValue.
 */
package com.server.auditor.ssh.client.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.api.submodels.WithResourseId;

@RestClientUri(uri = "/api/v1/terminal/pf_rules/")
public class RuleFullData extends RuleWithoutServer implements Parcelable {
    @Expose
    @SerializedName("resource_uri")
    private String mResourseUri;
    @Expose
    @SerializedName("id")
    private int mId;
    /**
     * Timestamps are kept as the strings received and are not parsed.
     */
    @Expose
    @SerializedName("created_at")
    private String mCreatedAt;
    @Expose
    @SerializedName("updated_at")
    private String mUpdatedAt;
    /**
     * Here "server" maps to an object, unlike RuleWithServerId, where the same key is a plain int.
     */
    @Expose
    @SerializedName("server")
    private ServerId mUriId;

    public RuleFullData() {
    }

    public RuleFullData(Parcel in) {
        super(in);

        // readValue locates ServerId's CREATOR through the given class loader and returns null if
        // null was written.
        mUriId = (ServerId) in.readValue(ServerId.class.getClassLoader());
        mId = in.readInt();
        mResourseUri = in.readString();
        mCreatedAt = in.readString();
        mUpdatedAt = in.readString();
    }

    /**
     * Exposed under the base type WithResourseId.
     */
    public WithResourseId getUriId() {
        return mUriId;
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
     * Parcelable wrapper around WithResourseId; its writeToParcel adds nothing to the parent's,
     * and its CREATOR lets readValue rebuild it.
     */
    public static class ServerId extends WithResourseId implements Parcelable {
        public ServerId() {
        }

        public ServerId(int id, String uri) {
            super(id, uri);
        }

        public ServerId(Parcel in) {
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

        public static final Creator<ServerId> CREATOR = new Creator<ServerId>() {
            @Override
            public ServerId createFromParcel(Parcel in) {
                return new ServerId(in);
            }

            @Override
            public ServerId[] newArray(int size) {
                return new ServerId[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeValue(mUriId);
        dest.writeInt(mId);
        dest.writeString(mResourseUri);
        dest.writeString(mCreatedAt);
        dest.writeString(mUpdatedAt);
    }

    public static final Creator<RuleFullData> CREATOR = new Creator<RuleFullData>() {
        @Override
        public RuleFullData createFromParcel(Parcel in) {
            return new RuleFullData(in);
        }

        @Override
        public RuleFullData[] newArray(int size) {
            return new RuleFullData[size];
        }
    };
}
