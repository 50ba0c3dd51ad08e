/*
 * Holds one SSH key (label, passphrase, private and public key text) with its local row id, server
 * id, sync status and datetime, and converts it between a database Cursor, ContentValues, a Parcel
 * and the server's SshKeyFullData. Key text stays plaintext in memory. toContentValues encrypts
 * the passphrase, private key and public key with the local key from the inherited encryption
 * helpers, and the Cursor constructor decrypts those same three columns, while the title is stored
 * as it is. The Parcel form carries plaintext and must read fields in the order writeToParcel
 * writes them.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.server.auditor.ssh.client.api.models.sshkey.SshKeyFullData;
import com.server.auditor.ssh.client.interfaces.ContentValuesable;
import com.server.auditor.ssh.client.interfaces.IdsAndStatusHavable;

public class SshKeyDBModel extends SshKeyDBModelAbstract implements ContentValuesable, Parcelable, IdsAndStatusHavable {

    private int mStatus;
    private long mIdInDatabase;
    /**
     * Server-side id; the four-argument constructor sets it to -1 to mark a key not yet sent to
     * the server.
     */
    private int mIdOnServer;
    private String mDateTime;

    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey, String datetime, long idInDatabase, int idOnServer, int status) {
        super(label, passphrase, privateKey, publicKey);
        mIdInDatabase = idInDatabase;
        mIdOnServer = idOnServer;
        mStatus = status;
        mDateTime = datetime;
    }

    /**
     * A new key, not on the server yet.
     */
    public SshKeyDBModel(String label, String passphrase, String privateKey, String publicKey) {
        // Only the key fields and server id are set here: the row id and status stay 0 and the
        // datetime stays null until assigned.
        super(label, passphrase, privateKey, publicKey);
        mIdOnServer = -1;
    }

    public SshKeyDBModel(SshKeyFullData sshkey, int idInDatabase, int status) {
        // The server record's updated-at time becomes the datetime and its id becomes the server
        // id; the row id and status come from the caller.
        this(sshkey.getLabel(), sshkey.getPassphrase(), sshkey.getPrivateKey(), sshkey.getPublicKey(), sshkey.getUpdatedAt(), idInDatabase, sshkey.getId(), status);
    }

    /*copy constructor*/
    public SshKeyDBModel(SshKeyDBModel object) {
        super(object.mLabel, object.mPassphrase, object.mPrivateKey, object.mPublicKey);
        mIdInDatabase = object.mIdInDatabase;
        mIdOnServer = object.mIdOnServer;
        mStatus = object.mStatus;
        mDateTime = object.mDateTime;
    }

    /**
     * Column names here must match those written by toContentValues, plus the "_id" column that
     * the database assigns.
     */
    public SshKeyDBModel(Cursor c) {
        // The title column is stored unencrypted, so it is read directly; the next three are
        // decrypted, and a null or empty value comes back unchanged.
        mLabel = c.getString(c.getColumnIndex("title"));
        mPassphrase = decryptStringForLocal(c.getString(c.getColumnIndex("passPhrase")));
        mPrivateKey = decryptStringForLocal(c.getString(c.getColumnIndex("privateKey")));
        mPublicKey = decryptStringForLocal(c.getString(c.getColumnIndex("publicKey")));
        mIdInDatabase = c.getInt(c.getColumnIndex("_id"));
        mIdOnServer = c.getInt(c.getColumnIndex("id_on_server"));
        mStatus = c.getInt(c.getColumnIndex("status"));
        mDateTime = c.getString(c.getColumnIndex("datetime"));

    }

    /**
     * The superclass reads label, passphrase, private key and public key first; the reads below
     * follow writeToParcel's order exactly, or fields would receive each other's values.
     */
    public SshKeyDBModel(Parcel in){
        super(in);
        mDateTime = in.readString();
        mIdInDatabase = in.readLong();
        mIdOnServer = in.readInt();
        mStatus = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(mDateTime);
        dest.writeLong(mIdInDatabase);
        dest.writeInt(mIdOnServer);
        dest.writeInt(mStatus);
    }

    /**
     * Lets Android rebuild instances from a Parcel through the Parcel constructor.
     */
    public static final Parcelable.Creator<SshKeyDBModel> CREATOR = new Parcelable.Creator<SshKeyDBModel>() {
        public SshKeyDBModel createFromParcel(Parcel in) {
            return new SshKeyDBModel(in);
        }

        public SshKeyDBModel[] newArray(int size) {
            return new SshKeyDBModel[size];
        }
    };

    @Override
    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }


    @Override
    public int getIdOnServer(){
        return mIdOnServer;
    }

    public String getDatetime(){
        return mDateTime;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = new ContentValues();
        // A null or empty label leaves "title" out of the values, so an update keeps the stored
        // title instead of blanking it.
        if (mLabel !=null && !TextUtils.isEmpty(mLabel))
            values.put("title", mLabel);

        // Each call encrypts with a fresh random IV, so the same key text gives a different column
        // value on every save; null or empty values are stored unchanged.
        values.put("passPhrase", encryptStringForLocal(mPassphrase));
        values.put("privateKey", encryptStringForLocal(mPrivateKey));
        values.put("publicKey", encryptStringForLocal(mPublicKey));
        values.put("id_on_server", mIdOnServer);
        values.put("status", mStatus);

        // A null datetime is likewise left out rather than written as null.
        if (mDateTime !=null)
            values.put("datetime", mDateTime);

        return values;
    }

    @Override
    public void setIdInDatabase(long id) {
        mIdInDatabase = Long.valueOf(id).intValue();
    }

    @Override
    public void setStatus(int status) {
        this.mStatus = status;
    }


    @Override
    public void setIdOnServer(int id){
        mIdOnServer = id;
    }

    public void setDatetime(String datetime){
        mDateTime = datetime;
    }

    @Override
    public boolean equals(Object object) {
        boolean isEqual = false;

        if (SshKeyDBModel.class.isInstance(object)) {
            SshKeyDBModel sshkey = (SshKeyDBModel) object;

            // Two nulls compare equal; a null on only one side makes the result false.
            if (TextUtils.equals(sshkey.mLabel, this.mLabel) &&
                    (sshkey.mIdInDatabase == this.mIdInDatabase) &&
                    (sshkey.mIdOnServer == this.mIdOnServer)
                    && TextUtils.equals(sshkey.mPassphrase, this.mPassphrase)
                    && TextUtils.equals(sshkey.mPrivateKey, this.mPrivateKey)
                    && TextUtils.equals(sshkey.mPublicKey, this.mPublicKey)
                    && TextUtils.equals(sshkey.mDateTime, this.mDateTime)
                    && sshkey.mStatus == this.mStatus)
                isEqual = true;

        }

        return isEqual;
    }

    /**
     * Ignores ids, status and datetime. Two nulls compare equal; a null on only one side makes
     * the result false.
     */
    public boolean equalsByLabelPrivatePublicAndPassphrase(SshKeyFullData sshkey) {
        boolean isEqual = false;

        // A null argument returns false before any field is read.
        if (sshkey != null &&
                TextUtils.equals(sshkey.getLabel(), this.mLabel) &&
                TextUtils.equals(sshkey.getPassphrase(), this.mPassphrase) &&
                TextUtils.equals(sshkey.getPrivateKey(), this.mPrivateKey) &&
                TextUtils.equals(sshkey.getPublicKey(), this.mPublicKey))
            isEqual = true;

        return isEqual;
    }
}
