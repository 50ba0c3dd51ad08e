/*
 * Holds the error body returned for a rejected SSH key request. It has an optional message and,
 * under the JSON key "terminal/ssh_key", per-field lists of error strings for label, passphrase,
 * private key and public key. The outer writer always emits four string lists followed by the
 * message. The Parcel constructor always builds the nested holder, reads four lists, then reads
 * the message, so the two methods must change together.
 */
package com.server.auditor.ssh.client.api.models.sshkey;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;
import com.server.auditor.ssh.client.annotations.RestClientUri;

import java.util.ArrayList;
import java.util.List;

@RestClientUri(uri = "/api/v1/terminal/ssh_key/")
public class SshKeyBadRequest implements Parcelable {

    @Expose
    @SerializedName("terminal/ssh_key")
    private InnerSshKey mSshKey;

    @Expose
    @SerializedName("error_message")
    public String mMessage;

    public static final Parcelable.Creator<SshKeyBadRequest> CREATOR = new Parcelable.Creator<SshKeyBadRequest>() {
        @Override
        public SshKeyBadRequest createFromParcel(Parcel in) {
            return new SshKeyBadRequest(in);
        }

        @Override
        public SshKeyBadRequest[] newArray(int size) {
            return new SshKeyBadRequest[size];
        }
    };

    /**
     * The nested holder is created even if the sender had none, so after a Parcel round trip
     * mSshKey is never null. Its lists are then filled, or left empty, by what was written.
     */
    public SshKeyBadRequest(Parcel in) {
        this.mSshKey = new InnerSshKey(in);
        this.mMessage = in.readString();
    }

    public SshKeyBadRequest() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // mSshKey is null when the response has no per-field block; four absent lists are then
        // written so the reader still finds the same layout.
        if (this.mSshKey != null) {
            this.mSshKey.writeToParcel(dest, flags);
        } else {
            for (int i = 0; i < 4; i++) {
                dest.writeStringList(null);
            }
        }
        dest.writeString(mMessage);
    }

    /**
     * Per-field error messages, one list per key field. Its Parcel constructor and writeToParcel
     * use the same order: label, passphrase, private key, public key.
     */
    private static class InnerSshKey implements Parcelable {
        @SerializedName("label")
        private List<String> mLabel;

        @SerializedName("passphrase")
        private List<String> mPassphrase;

        @SerializedName("private_key")
        protected List<String> mPrivateKey;

        @SerializedName("public_key")
        protected List<String> mPublicKey;

        public InnerSshKey(Parcel in) {
            // readStringList fills an existing list, so the lists must exist first
            mLabel = new ArrayList<>();
            mPassphrase = new ArrayList<>();
            mPrivateKey = new ArrayList<>();
            mPublicKey = new ArrayList<>();
            in.readStringList(mLabel);
            in.readStringList(mPassphrase);
            in.readStringList(mPrivateKey);
            in.readStringList(mPublicKey);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Must match the read order in the InnerSshKey Parcel constructor, because the outer
         * reader relies on exactly four lists before the message.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeStringList(mLabel);
            dest.writeStringList(mPassphrase);
            dest.writeStringList(mPrivateKey);
            dest.writeStringList(mPublicKey);

        }
    }

}
