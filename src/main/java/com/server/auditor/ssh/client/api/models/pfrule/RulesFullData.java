/*
 * A page of port-forwarding rules from the pf_rules endpoint: a "meta" paging block and an
 * "objects" list, filled by Gson. Private subclasses give concrete types for rebuilding: InnerMeta
 * has the CREATOR that readParcelable needs, and InnerRule is the element type. Parceling writes
 * the meta and then the list, and the Parcel constructor reads them in that order. getObjects
 * returns the list under the public type RuleFullData.
 */
package com.server.auditor.ssh.client.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.api.submodels.Meta;

import java.util.ArrayList;
import java.util.List;

@RestClientUri(uri = "/api/v1/terminal/pf_rules/")
public class RulesFullData implements Parcelable {
    @Expose
    @SerializedName("meta")
    private InnerMeta mMeta;
    @Expose
    @SerializedName("objects")
    private List<InnerRule> mObjects;

    public RulesFullData() {
    }

    public RulesFullData(Parcel in) {
        // The class loader lets readParcelable find InnerMeta's CREATOR. This read must come
        // before the list to match writeToParcel.
        mMeta = (InnerMeta) in.readParcelable(InnerMeta.class.getClassLoader());
        // readList appends into an existing list, so an empty one is created first.
        mObjects = new ArrayList<>();
        in.readList(mObjects, InnerRule.class.getClassLoader());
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

    public static final Creator<RulesFullData> CREATOR = new Creator<RulesFullData>() {
        @Override
        public RulesFullData createFromParcel(Parcel in) {
            return new RulesFullData(in);
        }

        @Override
        public RulesFullData[] newArray(int size) {
            return new RulesFullData[size];
        }
    };

    public Meta getMeta() {
        return mMeta;
    }

    public List<RuleFullData> getObjects() {
        // A fresh copy on each call keeps callers from changing mObjects. A null mObjects, as
        // after the no-argument constructor without JSON, makes addAll throw a
        // NullPointerException.
        List<RuleFullData> returnObjects = new ArrayList<>();
        returnObjects.addAll(mObjects);
        return returnObjects;
    }

    /**
     * Concrete Meta subclass whose CREATOR lets the paging block be rebuilt from a Parcel.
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
     * Element type for each entry in "objects"; it only forwards its constructors to RuleFullData.
     */
    private static class InnerRule extends RuleFullData {
        public InnerRule() {
        }

        public InnerRule(Parcel in) {
            super(in);
        }
    }
}
