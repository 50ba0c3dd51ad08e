/*
 * Connection payload for the password-change flow that adds the connection's server id and
 * resource URI to ConnectionWithKeyId's fields. Both value constructors build the URI from the id,
 * so the two stay in step. The parcel appends the URI and then the id after the parent's fields.
 */
package com.server.auditor.ssh.client.api.models.connection;

import android.os.Parcel;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.HostDBModel;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

import java.net.URI;

public class ConnectionChangePasswordModel extends ConnectionWithKeyId {

    /**
     * Used as the prefix of every resource URI built in the constructors below.
     */
    private static final String URI_RESOURCE = "/api/v1/terminal/connection/";

    @Expose
    @SerializedName("id")
    private int mIdOnServer;

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    public ConnectionChangePasswordModel() {
        super();
    }

    public ConnectionChangePasswordModel(Parcel in) {
        super(in);

        mResourceUri = in.readString();
        mIdOnServer = in.readInt();
    }

    public ConnectionChangePasswordModel(String colorScheme, String hostname, String label, int port,
                              String sshPassword, String sshUsername, Integer keyId, int id) {
        super(colorScheme, hostname, label, port, sshPassword, sshUsername, keyId);

        // For id 42 this gives "/api/v1/terminal/connection/42/".
        mResourceUri = URI_RESOURCE + Integer.toString(id) + "/";

        mIdOnServer = id;
    }

    /**
     * Host, port, username, label and key id come from the parent constructor's reading of the
     * URI, host record and key record; only the server id and its URI are added here.
     */
    public ConnectionChangePasswordModel(URI uri, HostDBModel connection,
                              String sshPassword, SshKeyDBModel apiKey, int id) {
        super(uri, connection, sshPassword, apiKey);

        mResourceUri =  URI_RESOURCE + Integer.toString(id) + "/";

        mIdOnServer = id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        // Parent fields first, then the URI, then the id, mirroring the Parcel constructor.
        super.writeToParcel(dest, i);

        dest.writeString(mResourceUri);
        dest.writeInt(mIdOnServer);
    }

    public static final Creator<ConnectionChangePasswordModel> CREATOR = new Creator<ConnectionChangePasswordModel>() {
        @Override
        public ConnectionChangePasswordModel createFromParcel(Parcel in) {
            return new ConnectionChangePasswordModel(in);
        }

        @Override
        public ConnectionChangePasswordModel[] newArray(int size) {
            return new ConnectionChangePasswordModel[size];
        }
    };
}
