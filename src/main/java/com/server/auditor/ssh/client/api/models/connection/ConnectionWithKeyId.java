/*
 * Connection payload whose "ssh_key" is the integer server id of an SSH key, or null for none. It
 * can be built from explicit values or from a parsed URI plus a local host record and key record.
 * The parcel holds the parent's fields, then the key id.
 */
package com.server.auditor.ssh.client.api.models.connection;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.api.VariablesConverter;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.net.URI;

public class ConnectionWithKeyId extends ConnectionWithoutSshKey {

    @Expose
    @SerializedName("ssh_key")
    private Integer mSshKeyId;

    public ConnectionWithKeyId() {
        super();
    }

    public ConnectionWithKeyId(String colorScheme, String hostname, String label, int port,
                               String sshPassword, String sshUsername, Integer keyId) {
        super(colorScheme, hostname, label, port, sshPassword, sshUsername);

        mSshKeyId = keyId;
    }

    public ConnectionWithKeyId(URI uri, HostDBModel connection,
                               String sshPassword, SshKeyDBModel apiKey) {
        super(VariablesConverter.deconvertToAPIColorScheme(connection.getColorScheme()),
              uri.getHost(), connection.getAlias(), uri.getPort(), sshPassword, uri.getUserInfo());

        // Stays null when no key record is given or when the record carries the id -1.
        mSshKeyId = null;
        if (apiKey != null) {
            if (apiKey.getIdOnServer() != -1) { // we have key on server
                mSshKeyId = apiKey.getIdOnServer();
            }
        }
    }

    public ConnectionWithKeyId(Parcel in) {
        super(in);

        // Using readValue with writeValue keeps null distinct from a number, which a plain readInt
        // could not do.
        mSshKeyId = (Integer) in.readValue(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);

        dest.writeValue(mSshKeyId);
    }

    public Integer getKeyId() {
        return mSshKeyId;
    }

    public static final Creator<ConnectionWithKeyId> CREATOR = new Creator<ConnectionWithKeyId>() {
        @Override
        public ConnectionWithKeyId createFromParcel(Parcel in) {
            return new ConnectionWithKeyId(in);
        }

        @Override
        public ConnectionWithKeyId[] newArray(int size) {
            return new ConnectionWithKeyId[size];
        }
    };
}
