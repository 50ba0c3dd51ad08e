/*
 * Port forwarding rule row that adds a local row id, a server id and a status to the rule fields
 * of RuleDBModelAbstract. It can be built from explicit values, server rule data, another Rule, a
 * cursor or a parcel. It is written out as ContentValues or a parcel, and the parcel carries the
 * base fields first and these three after them. getId exposes the local row id as the rule's id.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.api.models.pfrule.Rule;
import com.server.auditor.ssh.client.api.models.pfrule.RuleFullData;
import com.server.auditor.ssh.client.interfaces.ContentValuesable;
import com.server.auditor.ssh.client.interfaces.IdsAndStatusHavable;
import com.server.auditor.ssh.client.interfaces.SAPFRule;

public class RuleDBModel extends RuleDBModelAbstract implements ContentValuesable, Parcelable,
        IdsAndStatusHavable, SAPFRule {
    private long mIdInDatabase;
    private int mIdOnServer;
    private int mStatus;

    public RuleDBModel(long hostId, String type, String boundAddress, int localPort, String host,
                       int remotePort, boolean autoForwarding, long id, int idOnServer, int status){
        super(hostId, type, boundAddress, localPort, host, remotePort, autoForwarding);
        this.mIdInDatabase = id;
        this.mIdOnServer = idOnServer;
        this.mStatus = status;
    }

    public RuleDBModel(RuleFullData rule, long hostId, long id, int status){
        this(hostId, rule.getType(), "127.0.0.1", rule.getLocalPort(), rule.getHost(),
                rule.getRemotePort(), rule.isAutoForwarding(), id, rule.getId(), status);
    }

    /**
     * This constructor takes no host id. The base sets it to -1 and auto forwarding to true, and
     * the row id, server id and status keep their default of 0.
     */
    public RuleDBModel(String type, String boundAddress, int localPort, String host, int remotePort){
        super(type, boundAddress, localPort, host, remotePort);
    }

    public RuleDBModel(long hostId, String type, String boundAddress, int localPort, String host,
                       int remotePort, boolean autoForwarding){
        super(hostId, type, boundAddress, localPort, host, remotePort, autoForwarding);
    }

    /**
     * Uses the base no-argument constructor, so none of the Validate checks of the other
     * constructors run on cursor data. host_id and _id are read with getInt and narrowed to int.
     */
    public RuleDBModel(Cursor c){
        mHostId = c.getInt(c.getColumnIndex("host_id"));
        mType = c.getString(c.getColumnIndex("type"));
        mBoundAddress = c.getString(c.getColumnIndex("bound_address"));
        mLocalPort = c.getInt(c.getColumnIndex("local_port"));
        mHost = c.getString(c.getColumnIndex("forwarding_host"));
        mRemotePort = c.getInt(c.getColumnIndex("remote_port"));
        mIdInDatabase = c.getInt(c.getColumnIndex("_id"));
        mIdOnServer = c.getInt(c.getColumnIndex("id_on_server"));
        mStatus= c.getInt(c.getColumnIndex("status"));
        // Auto forwarding is true only when the column holds exactly 1, and any other value, such
        // as 0, gives false.
        mAutoForwarding = c.getInt(c.getColumnIndex("auto_forwarding")) == 1;
    }

    public RuleDBModel(Parcel in) {
        // The base fields are read first to mirror writeToParcel, which writes them before the
        // three ids.
        super(in);
        mIdInDatabase = in.readLong();
        mIdOnServer = in.readInt();
        mStatus = in.readInt();
    }

    /**
     * Copies only the rule fields, so row id, server id and status stay 0. The rule's uri id must
     * be above 0 to pass the base validation.
     */
    public RuleDBModel(Rule rule){
        this(rule.getUriId(), rule.getType(), rule.getBoundAddress(), rule.getLocalPort(),
                rule.getHost(), rule.getRemotePort(), rule.isAutoForwarding());
    }

    public static final Creator<RuleDBModel> CREATOR = new Creator<RuleDBModel>() {
        @Override
        public RuleDBModel createFromParcel(Parcel in) {
            return new RuleDBModel(in);
        }

        @Override
        public RuleDBModel[] newArray(int size) {
            return new RuleDBModel[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mIdInDatabase);
        dest.writeInt(mIdOnServer);
        dest.writeInt(mStatus);
    }

    @Override
    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public int getIdOnServer() {
        return mIdOnServer;
    }

    @Override
    public ContentValues toContentValues() {
        // Built from scratch, since the base class has no toContentValues. _id is not written, so
        // the local row id stays out of inserts and updates.
        ContentValues values = new ContentValues();
        values.put("host_id", mHostId);
        values.put("type", mType);
        values.put("bound_address", mBoundAddress);
        values.put("local_port", mLocalPort);
        values.put("forwarding_host", mHost);
        values.put("remote_port", mRemotePort);
        values.put("auto_forwarding", mAutoForwarding);
        values.put("id_on_server", mIdOnServer);
        values.put("status", mStatus);
        return values;
    }

    @Override
    public void setIdInDatabase(long idInDatabase) {
        mIdInDatabase = idInDatabase;
    }

    @Override
    public void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public void setIdOnServer(int idOnServer) {
        mIdOnServer = idOnServer;
    }

    /**
     * Auto forwarding and type are not compared. Two nulls compare equal; a null on only one side
     * makes the result false.
     */
    @Override
    public boolean equals(Object object) {
        boolean result = false;
        if(RuleDBModel.class.isInstance(object)){
            RuleDBModel rule = (RuleDBModel) object;
            if(rule.mIdInDatabase == this.mIdInDatabase && rule.mIdOnServer == this.mIdOnServer &&
                    TextUtils.equals(rule.mBoundAddress, this.mBoundAddress) &&
                    rule.mLocalPort == this.mLocalPort &&
                    TextUtils.equals(rule.mHost, this.mHost) &&
                    rule.mHostId == this.mHostId && rule.mRemotePort == this.mRemotePort &&
                    rule.mStatus == this.mStatus){
                result = true;
            }
        }
        return result;
    }

    @Override
    public int getId() {
        // Narrows the long row id to int, so a value above Integer.MAX_VALUE would wrap.
        return (int) getIdInDatabase();
    }

    @Override
    public void setDescription() {
    }
}
