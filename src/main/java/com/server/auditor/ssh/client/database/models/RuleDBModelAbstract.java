/*
 * Base for port forwarding rules, holding a host id, type, bound address, local and remote ports,
 * forwarding host and an auto forwarding flag, with Parcel support. The field constructors check
 * their inputs with Validate and throw on a null bound address, an empty host or a negative port.
 * The local port setter also records whether its last call changed the value.
 */
package com.server.auditor.ssh.client.database.models;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.Validate;

public abstract class RuleDBModelAbstract implements Parcelable {

    protected long mHostId;
    protected String mType;
    protected int mLocalPort;
    protected String mHost;
    protected int mRemotePort;
    protected boolean mAutoForwarding;
    protected String mBoundAddress;
    /**
     * Not written to or read from a parcel, so a copy made through a parcel always starts with
     * false.
     */
    private boolean mIsLocalPortChanged;

    protected RuleDBModelAbstract(){

    }

    /**
     * Used for rules not yet tied to a host: the host id is set to -1 and auto forwarding defaults
     * to true.
     */
    protected RuleDBModelAbstract(String type, String boundAddress, int localPort, String host, int remotePort){
        Validate.notNull(boundAddress);
        Validate.notEmpty(host);
        Validate.isTrue(remotePort >= 0);
        Validate.isTrue(localPort >= 0);
        this.mHostId = -1;
        this.mType = type;
        this.mLocalPort = localPort;
        this.mHost = host;
        this.mRemotePort = remotePort;
        this.mAutoForwarding = true;
        this.mBoundAddress = boundAddress;
    }

    protected RuleDBModelAbstract(long hostId, String type, String boundAddress, int localPort,
                                  String host, int remotePort, boolean autoForwarding){
        Validate.notNull(boundAddress);
        Validate.notEmpty(host);
        // The host id must be strictly positive here, so the -1 used by the other constructor is
        // rejected.
        Validate.isTrue(hostId > 0);
        Validate.isTrue(remotePort >= 0);
        Validate.isTrue(localPort >= 0);
        this.mHostId = hostId;
        this.mType = type;
        this.mLocalPort = localPort;
        this.mHost = host;
        this.mRemotePort = remotePort;
        this.mAutoForwarding = autoForwarding;
        this.mBoundAddress = boundAddress;
    }

    protected RuleDBModelAbstract(Parcel in){
        mHostId = in.readLong();
        mType = in.readString();
        mBoundAddress = in.readString();
        // Ports and the flag are boxed through writeValue and readValue, so the casts here unbox
        // them. Reads must follow the exact write order of writeToParcel.
        mLocalPort = (Integer) in.readValue(Integer.class.getClassLoader());
        mHost = in.readString();
        mRemotePort = (Integer) in.readValue(Integer.class.getClassLoader());
        mAutoForwarding = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(mHostId);
        dest.writeString(mType);
        dest.writeString(mBoundAddress);
        dest.writeValue(mLocalPort);
        dest.writeString(mHost);
        dest.writeValue(mRemotePort);
        dest.writeValue(mAutoForwarding);
    }


    public long getHostId() {
        return mHostId;
    }

    public String getType() {
        return mType;
    }

    public int getLocalPort() {
        return mLocalPort;
    }

    public String getHost() {
        return mHost;
    }

    public int getRemotePort() {
        return mRemotePort;
    }

    public void setHostId(int hostId) {
        this.mHostId = hostId;
    }

    public void setType(String type) {
        this.mType = type;
    }

    public void setLocalPort(int localPort) {
        // Compares with the current port before overwriting. With port 22, setLocalPort(2222) sets
        // the flag to true, and a second setLocalPort(2222) sets it back to false.
        this.mIsLocalPortChanged = localPort != mLocalPort;
        this.mLocalPort = localPort;
    }

    public void setHost(String host) {
        this.mHost = host;
    }

    public void setRemotePort(int remotePort) {
        this.mRemotePort = remotePort;
    }

    public String getBoundAddress() {
        return mBoundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        mBoundAddress = boundAddress;
    }

    public boolean isAutoForwarding() {
        return mAutoForwarding;
    }

    public void setAutoForwarding(boolean autoForwarding) {
        this.mAutoForwarding = autoForwarding;
    }

    public boolean isLocalPortChanged(){
        return mIsLocalPortChanged;
    }
}
