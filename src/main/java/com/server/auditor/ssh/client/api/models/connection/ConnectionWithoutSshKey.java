/*
 * A connection record that Gson reads from and writes to JSON through the @Expose and
 * @SerializedName fields, with label, hostname, username and password also marked @CryptField, and
 * that Android moves between components as a Parcel. The value constructor normalizes the port and
 * marks the entry as a favorite. The Parcel constructor and writeToParcel must keep the same field
 * order. getUri turns username, host and port into an SSH URI, and toSshConnection wraps that URI
 * with the label and a converted color scheme.
 */
package com.server.auditor.ssh.client.api.models.connection;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.CryptField;
import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.api.VariablesConverter;
import com.server.auditor.ssh.client.models.SshConnection;
import com.server.auditor.ssh.client.utils.SshUtils;

import java.net.URI;

@RestClientUri(uri = "/api/v1/terminal/connection/")
public abstract class ConnectionWithoutSshKey implements Parcelable {
    @Expose
    @SerializedName("label")
    @CryptField
    public String mLabel;
    @Expose
    @SerializedName("hostname")
    @CryptField
    public String mHostname;
    @Expose
    @SerializedName("port")
    private int mPort;
    @Expose
    @SerializedName("ssh_username")
    @CryptField
    public String mSshUsername;
    @Expose
    @SerializedName("ssh_password")
    @CryptField
    public String mSshPassword;
    @Expose
    @SerializedName("color_scheme")
    private String mColorScheme;
    @Expose
    @SerializedName("is_favorite")
    private Boolean mIsFavore;

    public ConnectionWithoutSshKey() {
    }

    public ConnectionWithoutSshKey(String colorScheme, String host, String label, int port, String password, String user) {
        mColorScheme = colorScheme;
        mHostname = host;
        mLabel = label;
        // A negative port falls back to 22, so -1 becomes 22, while 0 and any positive value are
        // kept as given.
        mPort = port < 0 ? 22 : port;
        mSshPassword = password;
        mSshUsername = user;
        // Every connection built through this constructor starts as a favorite, whatever the
        // caller passes.
        mIsFavore = true;
    }

    /**
     * Fields are read in the exact order writeToParcel writes them: color scheme, hostname, label,
     * port, password, username, favorite. Reordering either side alone shifts every later value.
     */
    public ConnectionWithoutSshKey(Parcel in) {
        mColorScheme = in.readString();
        mHostname = in.readString();
        mLabel = in.readString();
        mPort = in.readInt();
        mSshPassword = in.readString();
        mSshUsername = in.readString();
        // readValue is used instead of a primitive read so that a null Boolean survives the round
        // trip.
        mIsFavore = (Boolean) in.readValue(Boolean.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mColorScheme);
        dest.writeString(mHostname);
        dest.writeString(mLabel);
        dest.writeInt(mPort);
        dest.writeString(mSshPassword);
        dest.writeString(mSshUsername);
        dest.writeValue(mIsFavore);
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public String getHost() {
        return mHostname;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getPort() {
        return mPort;
    }

    public String getPassword() {
        return mSshPassword;
    }

    public String getUser() {
        return mSshUsername;
    }

    public URI getUri() {
        // Only username, hostname and port go into the URI. Label, password and color scheme are
        // left out.
        return SshUtils.makeSshUri(mSshUsername, mHostname, mPort);
    }

    public SshConnection toSshConnection() {
        // The password is not passed on, and the color scheme string is mapped to the client's
        // representation by VariablesConverter.
        return new SshConnection(getUri(), mLabel,
                VariablesConverter.convertToClientColorScheme(mColorScheme), -1, null);
    }
}
