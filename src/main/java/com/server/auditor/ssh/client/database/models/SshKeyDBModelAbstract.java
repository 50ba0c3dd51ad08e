/*
 * Base for SSH key models: keeps the label, passphrase, private and public key text and inherits
 * the string encryption helpers, so subclasses can encrypt these fields for storage. It writes the
 * four fields to a Parcel in a fixed order, which subclasses extend by calling the superclass
 * first.
 */
package com.server.auditor.ssh.client.database.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.encryption.BaseEncryption;

public abstract class SshKeyDBModelAbstract extends BaseEncryption implements Parcelable {

    protected String mLabel;
    protected String mPassphrase;
    protected String mPrivateKey;
    protected String mPublicKey;

    /**
     * Lets a subclass fill the fields itself, as SshKeyDBModel's Cursor constructor does.
     */
    protected SshKeyDBModelAbstract(){

    }

    protected SshKeyDBModelAbstract(String label, String passphrase, String privateKey, String publicKey) {
        mLabel = label;
        mPassphrase = passphrase;
        mPrivateKey = privateKey;
        mPublicKey = publicKey;

    }

        /*Code for serialize object (start)*/
    protected SshKeyDBModelAbstract(Parcel in) {
        // Read order must match writeToParcel: label, passphrase, private key, then public key.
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
        /*Code for serialize object (end)*/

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

    public void setLabel(String label) {
        mLabel = label;
    }

    public void setBackuped() {
        // Appends "-backup" to the label: "work" becomes "work-backup", a second call gives
        // "work-backup-backup", and a null label becomes "null-backup".
        mLabel = String.format("%s-backup", mLabel);
    }

    public void setPassphrase(String passphrase) {
        mPassphrase = passphrase;
    }

    public void setPrivateKey(String privateKey) {
        mPrivateKey = privateKey;
    }

    public void setPublicKey(String publicKey) {
        mPublicKey = publicKey;
    }
}
