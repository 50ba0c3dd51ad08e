/*
 * A page of connections as returned by the connection endpoint: a "meta" block with paging values
 * and an "objects" list. Private subclasses give Gson and the Parcel readers concrete element
 * types: InnerMeta carries the CREATOR that readParcelable needs. Parceling writes the meta first
 * and then the list, and the Parcel constructor reads them back in that order. getObjects hands
 * out the list under the base type ConnectionFullData.
 */
package com.server.auditor.ssh.client.api.models.connection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.api.submodels.Meta;

import java.util.ArrayList;
import java.util.List;

@RestClientUri(uri = "/api/v1/terminal/connection/")
public class ConnectionsFullData implements Parcelable {
    @Expose
    @SerializedName("meta")
    private InnerMeta mMeta;
    @Expose
    @SerializedName("objects")
    private List<InnerConnection> mObjects;

    public ConnectionsFullData() {
    }

    public ConnectionsFullData(Parcel in) {
        // readParcelable uses InnerMeta's class loader to find its CREATOR. It must run before
        // readList to match the write order.
        mMeta = (InnerMeta) in.readParcelable(InnerMeta.class.getClassLoader());
        // readList fills an existing list, so the list is created empty first.
        mObjects = new ArrayList<>();
        in.readList(mObjects, InnerConnection.class.getClassLoader());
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

    public static final Creator<ConnectionsFullData> CREATOR = new Creator<ConnectionsFullData>() {
        @Override
        public ConnectionsFullData createFromParcel(Parcel in) {
            return new ConnectionsFullData(in);
        }

        @Override
        public ConnectionsFullData[] newArray(int size) {
            return new ConnectionsFullData[size];
        }
    };

    public Meta getMeta() {
        return mMeta;
    }

    public List<ConnectionFullData> getObjects() {
        // A new list is built on each call, so callers can modify the result without touching
        // mObjects. If mObjects is null, for example when the JSON had no "objects", addAll throws
        // a NullPointerException.
        List<ConnectionFullData> returnObjects = new ArrayList<>();
        returnObjects.addAll(mObjects);
        return returnObjects;
    }

    /**
     * Concrete Meta subclass whose CREATOR lets readParcelable rebuild the paging block.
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

        public static final Creator<InnerMeta> CREATOR = new Creator<InnerMeta>() {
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

    /**
     * Element type Gson instantiates for each "objects" entry; both constructors only forward to
     * ConnectionFullData.
     */
    private static class InnerConnection extends ConnectionFullData {
        public InnerConnection() {
        }

        public InnerConnection(Parcel in) {
            super(in);
        }
    }
}
