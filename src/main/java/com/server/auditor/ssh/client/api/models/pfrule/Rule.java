/*
 * A port-forwarding rule implementing SAPFRule. It can be built from typed values, from numeric
 * strings, or from a RuleDBModel, and it is passed between components as a Parcel. It carries no
 * Gson annotations. The id is kept as a long, but the constructor, setId and getId all pass it
 * through int, so only 32 bits survive. Both getRuleName and getLabel return mName, which only the
 * Parcel constructor assigns. Constructors end with setDescription, whose body here is empty.
 */
package com.server.auditor.ssh.client.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.database.models.RuleDBModel;
import com.server.auditor.ssh.client.interfaces.SAPFRule;

@RestClientUri(uri = "/api/v1/terminal/pf_rules/")
public class Rule implements Parcelable, SAPFRule {

    /**
     * Rule name, read back only from a Parcel.
     */
    private String mName;
    /**
     * Id of the host the rule belongs to; the RuleDBModel constructor fills it from getHostId.
     */
    private long mUriId;

    private String mType;
    private int mLocalPort;
    private int mRemotePort;
    private String mHost;
    private String mBoundAddress;
    private long mId;
    private boolean mAutoForwarding;

    public Rule() {
    }

    public Rule(String type, String boundAddress, int localPort, String host, int remotePort, long id, long uriId, boolean enable) {
        mType = type;
        mLocalPort = localPort;
        mRemotePort = remotePort;
        mHost = host;
        // The cast keeps the low 32 bits before the value is widened back to long. For example,
        // 4294967297 is stored as 1.
        mId = (int) id;
        mUriId = uriId;
        mAutoForwarding = enable;
        mBoundAddress = boundAddress;

        // Called last, so any override sees every field already set.
        setDescription();
    }

    public Rule(String type, String boundAddress, String localPort, String host, String remotePort, long id, long uriId, boolean enable) {
        // Integer.valueOf parses decimal text, so "8080" becomes 8080. Non-numeric or null text
        // throws NumberFormatException before any field is set.
        this(type, boundAddress, Integer.valueOf(localPort), host, Integer.valueOf(remotePort), id, uriId, enable);
    }

    public Rule(String type, String boundAddress, Integer localPort, String host, Integer remotePort, boolean enable) {
        // Rules built this way have id 0 and host id 0. Passing a null Integer port throws a
        // NullPointerException when it is unboxed to int.
        this(type, boundAddress, localPort, host, remotePort, 0, 0, enable);
    }

    public Rule(RuleDBModel ruleDBModel) {
        mType = ruleDBModel.getType();
        mHost = ruleDBModel.getHost();
        mBoundAddress = ruleDBModel.getBoundAddress();
        mLocalPort = ruleDBModel.getLocalPort();
        mRemotePort = ruleDBModel.getRemotePort();
        // The id is the row id in the local database, and uriId is the owning host's id.
        mId = ruleDBModel.getIdInDatabase();
        mUriId = ruleDBModel.getHostId();
        mAutoForwarding = ruleDBModel.isAutoForwarding();

        setDescription();
    }

    @Override
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public long getUriId() {
        return mUriId;
    }

    public void setUriId(long id) {
        mUriId = id;
    }

    @Override
    public void setLocalPort(int localPort) {
        mLocalPort = localPort;
    }

    public void setRemotePort(int remotePort) {
        mRemotePort = remotePort;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public void setBoundAddress(String boundAddress) {
        mBoundAddress = boundAddress;
    }

    public String getRuleName() {
        return mName;
    }

    @Override
    public int getLocalPort() {
        return mLocalPort;
    }

    @Override
    public int getRemotePort() {
        return mRemotePort;
    }

    @Override
    public String getHost() {
        return mHost;
    }

    @Override
    public String getBoundAddress() {
        return mBoundAddress;
    }

    /**
     * Reads name, host id, type, local port, host, remote port, id and auto-forwarding in the same
     * order writeToParcel writes them.
     */
    public Rule(Parcel in) {
        mName = in.readString();
        mUriId = in.readLong();
        mType = in.readString();
        mLocalPort = in.readInt();
        mHost = in.readString();
        mRemotePort = in.readInt();
        mId = in.readLong();
        // readValue returns a Boolean object, which the cast unboxes; a null stored value would
        // throw here.
        mAutoForwarding = (boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mName);
        dest.writeLong(mUriId);
        dest.writeString(mType);
        dest.writeInt(mLocalPort);
        dest.writeString(mHost);
        dest.writeInt(mRemotePort);
        dest.writeLong(mId);
        dest.writeValue(mAutoForwarding);
    }

    @Override
    public int getId() {
        // Narrowing cast; ids beyond the int range wrap.
        return (int) mId;
    }

    @Override
    public boolean isLocalPortChanged() {
        // Always false for this model.
        return false;
    }

    public void setId(long id) {
        mId = (int) id;
    }

    @Override
    public boolean isAutoForwarding() {
        return mAutoForwarding;
    }

    public void setAutoForwarding(boolean enable) {
        mAutoForwarding = enable;
    }

    public String getLabel() {
        return mName;
    }

    @Override
    public void setDescription() {
    }
}
