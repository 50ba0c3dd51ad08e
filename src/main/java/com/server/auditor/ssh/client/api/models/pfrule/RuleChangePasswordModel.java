/*
 * Adds a server-side id and its resource URI to a RuleWithServerId payload, serialized by Gson as
 * "id" and "resource_uri". Both value constructors derive the URI as the pf_rules base path plus
 * the id and a trailing slash, so id 42 gives "/api/v1/terminal/pf_rules/42/". The parent fills in
 * all rule fields first. Parceling appends the resource URI and then the id after the parent's
 * fields, and the Parcel constructor reads them in the same order.
 */
package com.server.auditor.ssh.client.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.RuleDBModel;

@RestClientUri(uri = "/api/v1/terminal/pf_rules/")
public class RuleChangePasswordModel extends RuleWithServerId {
    private static final String URI_RESOURCE = "/api/v1/terminal/pf_rules/";
    @Expose
    @SerializedName("id")
    private int mIdOnServer;
    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    public RuleChangePasswordModel() {
    }

    public RuleChangePasswordModel(String name, String bindAdress, Integer localPort, Integer remotePort, String host,
                                   int uriId, int idOnServer) {
        // The first argument goes into the parent's type parameter.
        super(name, bindAdress, localPort, remotePort, host, uriId);

        mIdOnServer = idOnServer;
        // %s formats the int in decimal, giving the same text as the concatenation in the other
        // constructor.
        mResourceUri = String.format("%s%s/", URI_RESOURCE, idOnServer);
    }

    public RuleChangePasswordModel(RuleDBModel pfRuleDBModel, HostDBModel connectionDb, int idOnServer) {
        // The parent takes the server id from the connection and throws IllegalArgumentException
        // if the rule's host id differs from the connection's database id.
        super(pfRuleDBModel, connectionDb);

        mIdOnServer = idOnServer;
        mResourceUri = URI_RESOURCE + Integer.toString(idOnServer) + "/";
    }

    public RuleChangePasswordModel(Parcel in) {
        // super reads the parent's fields first, so this class's two fields must come after, in
        // writeToParcel's order.
        super(in);
        mResourceUri = in.readString();
        mIdOnServer = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mResourceUri);
        dest.writeInt(mIdOnServer);
    }

    public static final Creator<RuleChangePasswordModel> CREATOR = new Creator<RuleChangePasswordModel>() {
        @Override
        public RuleChangePasswordModel createFromParcel(Parcel in) {
            return new RuleChangePasswordModel(in);
        }

        @Override
        public RuleChangePasswordModel[] newArray(int size) {
            return new RuleChangePasswordModel[size];
        }
    };

}
