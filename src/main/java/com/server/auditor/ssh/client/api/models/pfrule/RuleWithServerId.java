/*
 * A port-forwarding rule payload that points to its server by an integer id under "server".
 * Constructors chain together: string ports are parsed to Integer, a missing server id becomes 0,
 * and the database constructor takes the server id from the host record and checks that the rule
 * belongs to that host. Parceling adds the server id after the parent's fields.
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
public class RuleWithServerId extends RuleWithoutServer {
    @Expose
    @SerializedName("server")
    private int mUriId;

    public RuleWithServerId() {
    }

    public RuleWithServerId(String type, String bindAdress, Integer localPort, Integer remotePort, String host, int uriId) {
        super(type, bindAdress, localPort, remotePort, host);

        mUriId = uriId;
    }

    public RuleWithServerId(String type, String bindAdress, String localPort, String remotePort, String host, int uriId) {
        // Integer.valueOf throws NumberFormatException for non-numeric or null port text.
        this(type, bindAdress, Integer.valueOf(localPort), Integer.valueOf(remotePort), host, uriId);
    }

    public RuleWithServerId(String type, String bindAdress, Integer localPort, Integer remotePort, String host) {
        this(type, bindAdress, localPort, remotePort, host, 0);
    }

    public RuleWithServerId(RuleDBModel ruleDBModel, HostDBModel connection) {
        // Type, bound address and host start as empty strings. Only non-null database values
        // replace them, so a null column stays "".
        this("", "", ruleDBModel.getLocalPort(), ruleDBModel.getRemotePort(), "", connection.getIdOnServer());

        // The rule's host id must equal the connection's local database id. For example, a rule
        // with host id 5 and a connection with database id 7 throws after the fields are already
        // set.
        if (ruleDBModel.getHostId() != connection.getIdInDatabase()) {
            throw new IllegalArgumentException("uri id in rule not the same as connection id");
        }

        if (ruleDBModel.getType() != null){
            super.setType(ruleDBModel.getType());
        }

        if (ruleDBModel.getHost() != null){
            super.setHost(ruleDBModel.getHost());
        }

        if (ruleDBModel.getBoundAddress() != null){
            super.setBoundAddress(ruleDBModel.getBoundAddress());
        }
    }

    /**
     * The parent's fields come first, then the server id, matching writeToParcel.
     */
    public RuleWithServerId(Parcel in) {
        super(in);

        mUriId = in.readInt();
    }

    public static final Creator<RuleWithServerId> CREATOR = new Creator<RuleWithServerId>() {
        @Override
        public RuleWithServerId createFromParcel(Parcel in) {
            return new RuleWithServerId(in);
        }

        @Override
        public RuleWithServerId[] newArray(int size) {
            return new RuleWithServerId[size];
        }
    };

    public int getUriId() {
        return mUriId;
    }

    public void setUriId(int id) {
        mUriId = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(mUriId);
    }
}
