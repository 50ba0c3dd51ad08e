/*
 * Extends the SSH key model with the server id of an existing key and a resource URI derived from
 * that id, for requests that change a stored key. Its Parcel form is the four base strings
 * followed by the URI and then the id. The Parcel constructor and writeToParcel must keep that
 * order.
 */
package com.server.auditor.ssh.client.api.models.sshkey;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

public class SshKeyChangePasswordModel extends SshKey {

    @Expose
    @SerializedName("resource_uri")
    private String mResourceUri;

    @Expose
    @SerializedName("id")
    private int mIdOnServer;

    /**
     * Resource path prefix; the id and a trailing slash are appended to it, so id 42 gives
     * "/api/v1/terminal/ssh_key/42/".
     */
    private static final String URI_RESOURCE = "/api/v1/terminal/ssh_key/";

    public static final Parcelable.Creator<SshKeyChangePasswordModel> CREATOR = new Parcelable.Creator<SshKeyChangePasswordModel>() {

        @Override
        public SshKeyChangePasswordModel createFromParcel(Parcel in) {
            return new SshKeyChangePasswordModel(in);
        }

        @Override
        public SshKeyChangePasswordModel[] newArray(int size) {
            return new SshKeyChangePasswordModel[size];
        }
    };

    public SshKeyChangePasswordModel() {
    }

    public SshKeyChangePasswordModel(String label, String passphrase, String privateKey, String publicKey, int idOnServer) {
        super(label, passphrase, privateKey, publicKey);
        this.mIdOnServer = idOnServer;
        this.mResourceUri = URI_RESOURCE + Integer.toString(idOnServer) + "/";
    }

    /**
     * Values come from the database model through the base constructor, which turns nulls into
     * empty strings. The URI is derived the same way as in the other constructor.
     */
    public SshKeyChangePasswordModel(SshKeyDBModel sshKeyDBModel, int idOnServer) {
        super(sshKeyDBModel);
        this.mIdOnServer = idOnServer;
        this.mResourceUri = URI_RESOURCE + Integer.toString(idOnServer) + "/";
    }

    /**
     * super(in) consumes the four base strings first, so the URI and id are read only after them,
     * matching writeToParcel.
     */
    public SshKeyChangePasswordModel(Parcel in) {
        super(in);
        this.mResourceUri = in.readString();
        this.mIdOnServer = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.mResourceUri);
        dest.writeInt(this.mIdOnServer);
    }
}
