/*
 * Carries one SSH key's label, passphrase, private key and public key as a Gson-mapped REST model
 * that can also be passed between Android components as a Parcelable. An instance is filled by the
 * all-values constructor, by copying from a database model, by reading a Parcel, or by Gson
 * through the no-arg constructor. writeToParcel and the Parcel constructor share a fixed
 * four-string order, and subclasses append their own fields after these four.
 */
package com.server.auditor.ssh.client.api.models.sshkey;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.CryptField;
import com.server.auditor.ssh.client.annotations.RestClientUri;
import com.server.auditor.ssh.client.database.models.SshKeyDBModel;

@RestClientUri(uri = "/api/v1/terminal/ssh_key/")
public class SshKey implements Parcelable {

    @Expose
    @CryptField
    @SerializedName("label")
    public String mLabel;

    @Expose
    @CryptField
    @SerializedName("passphrase")
    public String mPassphrase;

    @Expose
    @CryptField
    @SerializedName("private_key")
    public String mPrivateKey;

    @Expose
    @CryptField
    @SerializedName("public_key")
    public String mPublicKey;

    public static final Parcelable.Creator<SshKey> CREATOR = new Parcelable.Creator<SshKey>() {
        @Override
        public SshKey createFromParcel(Parcel in) {
            return new SshKey(in);
        }

        @Override
        public SshKey[] newArray(int size) {
            return new SshKey[size];
        }
    };

    public SshKey() {
    }

    public SshKey(String label, String passphrase, String privateKey, String publicKey) {
        this.mLabel = label;
        this.mPassphrase = passphrase;
        this.mPrivateKey = privateKey;
        this.mPublicKey = publicKey;
    }

    /**
     * Each null value from the database model becomes an empty string, so an object built here
     * never holds null in any of the four fields. Objects built by the other constructors or by
     * Gson can hold null.
     */
    public SshKey(SshKeyDBModel sshKeyDBModel) {
        if (sshKeyDBModel.getLabel() != null) {
            mLabel = sshKeyDBModel.getLabel();
        } else {
            mLabel = "";
        }
        if (sshKeyDBModel.getPassphrase() != null) {
            mPassphrase = sshKeyDBModel.getPassphrase();
        } else {
            mPassphrase = "";
        }
        if (sshKeyDBModel.getPrivateKey() != null) {
            mPrivateKey = sshKeyDBModel.getPrivateKey();
        } else {
            mPrivateKey = "";
        }
        if (sshKeyDBModel.getPublicKey() != null) {
            mPublicKey = sshKeyDBModel.getPublicKey();
        } else {
            mPublicKey = "";
        }
    }

    /**
     * Reads in exactly the order writeToParcel writes: label, passphrase, private key, public key.
     * Subclass Parcel constructors call this first and then read their own fields, so reordering
     * here breaks every subclass as well.
     */
    public SshKey(Parcel in) {
        mLabel = in.readString();
        mPassphrase = in.readString();
        mPrivateKey = in.readString();
        mPublicKey = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mLabel);
        dest.writeString(mPassphrase);
        dest.writeString(mPrivateKey);
        dest.writeString(mPublicKey);
    }

    public String getLabel() {
        return mLabel;
    }

    public String getPassphrase() {
        return mPassphrase;
    }

    public String getPrivateKey() {
        return mPrivateKey;
    }

    public String getPublicKey() {
        return mPublicKey;
    }
}
