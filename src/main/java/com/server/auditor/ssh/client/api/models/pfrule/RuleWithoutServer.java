/*
 * An abstract base for port-forwarding rule payloads. Gson maps its fields, and the hostname is
 * marked @CryptField. Ports and the auto-forwarding flag are boxed, so a key missing from JSON
 * stays null. The LOCAL, REMOTE and DYNAMIC constants give the type strings. Parceling carries
 * only type, local port, host and remote port, in that order, and subclasses append their own
 * fields after these.
 */
package com.server.auditor.ssh.client.api.models.pfrule;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.CryptField;
import com.server.auditor.ssh.client.annotations.RestClientUri;

@RestClientUri(uri = "/api/v1/terminal/pf_rules/")
public abstract class RuleWithoutServer implements Parcelable {
    /**
     * Text values for the rule type held in mType.
     */
    public static final String LOCAL = "Local Rule";
    public static final String REMOTE = "Remote Rule";
    public static final String DYNAMIC = "Dynamic Rule";
    @CryptField
    @Expose
    @SerializedName("hostname")
    public String mHost;
    @Expose
    @SerializedName("pf_type")
    public String mType;
    /**
     * Integer rather than int so an absent port stays null; writeValue and readValue preserve that
     * null through a Parcel.
     */
    @Expose
    @SerializedName("local_port")
    private Integer mLocalPort;
    @Expose
    @SerializedName("remote_port")
    private Integer mRemotePort;
    @Expose
    @SerializedName("bound_address")
    private String mBoundAddress;
    @Expose
    @SerializedName("auto_forwarding")
    private Boolean mAutoForwarding;

    public RuleWithoutServer() {
    }

    public RuleWithoutServer(String type, String bindAdress, Integer localPort, Integer remotePort, String host) {
        mType = type;
        mBoundAddress = bindAdress;

        mLocalPort = localPort;
        mRemotePort = remotePort;
        mHost = host;
    }

    /**
     * Reads type, local port, host and remote port in the order writeToParcel writes them;
     * subclass reads continue from the same position.
     */
    public RuleWithoutServer(Parcel in) {
        mType = in.readString();
        mLocalPort = (Integer) in.readValue(Integer.class.getClassLoader());
        mHost = in.readString();
        mRemotePort = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public void setLocalPort(Integer localPort) {
        mLocalPort = localPort;
    }

    public void setRemotePort(Integer remotePort) {
        mRemotePort = remotePort;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public Integer getLocalPort() {
        return mLocalPort;
    }

    public Integer getRemotePort() {
        return mRemotePort;
    }

    public String getHost() {
        return mHost;
    }

    public String getBoundAddress() {
        return mBoundAddress;
    }

    public void setBoundAddress(String boundAddress) {
        mBoundAddress = boundAddress;
    }

    public boolean isAutoForwarding() {
        // A missing flag counts as false.
        return mAutoForwarding == null ? false : mAutoForwarding;
    }

    public void setAutoForwarding(boolean enable) {
        mAutoForwarding = enable;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mType);
        dest.writeValue(mLocalPort);
        dest.writeString(mHost);
        dest.writeValue(mRemotePort);
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
