/*
 * Represents one page of the SSH key list response: key objects under "objects" and paging data
 * under "meta". Both are held as private nested subclasses. writeToParcel writes the meta and then
 * the list, and the Parcel constructor reads them back in that order using the nested classes'
 * loaders. Callers reach them through getObjects, which returns a new list typed as
 * SshKeyFullData, and getMeta, which returns the Meta base type.
 */
package com.server.auditor.ssh.client.api.models.sshkey;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.api.submodels.Meta;

import java.util.ArrayList;
import java.util.List;

@RestClientUri(uri = "/api/v1/terminal/ssh_key/")
public class SshKeysFullData implements Parcelable {

    @Expose
    @SerializedName("objects")
    private List<InnerSshKey> mObjects;

    @Expose
    @SerializedName("meta")
    private InnerMeta mMeta;

    public static final Parcelable.Creator<SshKeysFullData> CREATOR = new Parcelable.Creator<SshKeysFullData>() {
        @Override
        public SshKeysFullData createFromParcel(Parcel in) {
            return new SshKeysFullData(in);
        }

        @Override
        public SshKeysFullData[] newArray(int size) {
            return new SshKeysFullData[size];
        }
    };

    public SshKeysFullData() {
    }

    public SshKeysFullData(Parcel in) {
        // writeParcelable records the class name. readParcelable uses it with InnerMeta's class
        // loader and the CREATOR declared below to rebuild the meta.
        mMeta = in.readParcelable(InnerMeta.class.getClassLoader());
        // readList fills an existing list, so it must exist first
        mObjects = new ArrayList<>();
        in.readList(mObjects, InnerSshKey.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(mMeta, flags);
        dest.writeList(mObjects);
    }

    /**
     * Copies into a new list, so changes to the returned list leave mObjects untouched. Each
     * element is an InnerSshKey, which is a SshKeyFullData. This needs mObjects to be set, as it
     * is after the Parcel constructor or after Gson has parsed a response containing objects.
     */
    public List<SshKeyFullData> getObjects() {
        final List<SshKeyFullData> returnObjects = new ArrayList<>();
        returnObjects.addAll(mObjects);
        return returnObjects;
    }

    public Meta getMeta() {
        return mMeta;
    }

    private static class InnerSshKey extends SshKeyFullData {
        public InnerSshKey() {
            super();
        }

        public InnerSshKey(Parcel in) {
            super(in);
        }
    }

    /**
     * Declares its own CREATOR returning InnerMeta so readParcelable can rebuild the meta. Its
     * constructors pass straight through to Meta's.
     */
    private static class InnerMeta extends Meta {
        public InnerMeta() {
        }

        public InnerMeta(int limit, String next, int offset, String previous, int totalCount) {
            super(limit, next, offset, previous, totalCount);
        }

        public InnerMeta(Parcel in) {
            super(in);
        }

        public static final Parcelable.Creator<InnerMeta> CREATOR = new Parcelable.Creator<InnerMeta>() {
            @Override
            public InnerMeta createFromParcel(Parcel in) {
                return new InnerMeta(in);
            }

            @Override
            public InnerMeta[] newArray(int size) {
                return new InnerMeta[size];
            }
        };
    }
}
