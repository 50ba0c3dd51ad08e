/*
 * Host settings row that adds three sync fields to HostDBModelAbstract: the local row id, the id
 * on the server and a status integer. Each conversion is layered in the same way. The base class
 * handles the shared settings columns or parcel fields first, and this class then adds its own, so
 * the cursor, ContentValues and Parcel paths stay in step with the base layout.
 */
package com.server.auditor.ssh.client.database.models;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.api.VariablesConverter;
import com.server.auditor.ssh.client.api.models.connection.ConnectionFullData;
import com.server.auditor.ssh.client.interfaces.ContentValuesable;
import com.server.auditor.ssh.client.interfaces.IdsAndStatusHavable;

public class HostDBModel extends HostDBModelAbstract implements ContentValuesable, Parcelable,
        IdsAndStatusHavable {
    private long mIdInDatabase;
    private int mIdOnServer;
    private int mStatus;

    public HostDBModel(String colorScheme, int fontSize, String charset, String alias,
                       long mIdInDatabase, int mIdOnServer, int status, long hostId) {
        super(colorScheme, fontSize, charset, alias, hostId);
        init(mIdInDatabase, mIdOnServer, status);
    }

    /**
     * Builds the row from server data. The server's color scheme is converted to the client name
     * and font size is set to -1, the same value getFontSizeSafely returns for a null host. The
     * label becomes the alias, and connection.getId() becomes the server id.
     */
    public HostDBModel(ConnectionFullData connection, String charzet, long idInDatabase, int status, long hostId){
        super(VariablesConverter.convertToClientColorScheme(connection.getColorScheme()), -1, charzet, connection.getLabel(), hostId);
        init(idInDatabase, connection.getId(), status);
    }

    @SuppressLint("DefaultLocale")
    public HostDBModel(Cursor c){
        super(c);
        // The ids are read with getInt, so a _id beyond int range would be narrowed before it
        // lands in the long field.
        this.mIdInDatabase = c.getInt(c.getColumnIndex("_id"));
        this.mIdOnServer = c.getInt(c.getColumnIndex("id_on_server"));
        this.mStatus = c.getInt(c.getColumnIndex("status"));
    }

    public HostDBModel(Parcel in) {
        // The base fields must be read first because writeToParcel writes them first, and these
        // three follow in the same order.
        super(in);
        this.mIdInDatabase = in.readLong();
        this.mIdOnServer = in.readInt();
        this.mStatus = in.readInt();
    }

    private void init(long idInDatabase, int idOnServer, int status){
        this.mIdInDatabase = idInDatabase;
        this.mIdOnServer = idOnServer;
        this.mStatus = status;
    }

    public static final Creator<HostDBModel> CREATOR = new Creator<HostDBModel>() {
        @Override
        public HostDBModel createFromParcel(Parcel in) {
            return new HostDBModel(in);
        }

        @Override
        public HostDBModel[] newArray(int size) { return new HostDBModel[size]; }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues values = super.toContentValues();
        values.put("id_on_server", mIdOnServer);
        values.put("status", mStatus);
        return values;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(mIdInDatabase);
        dest.writeInt(mIdOnServer);
        dest.writeInt(mStatus);
    }

    @Override
    public long getIdInDatabase() {
        return mIdInDatabase;
    }

    @Override
    public int getIdOnServer() {
        return mIdOnServer;
    }

    @Override
    public int getStatus() {
        return mStatus;
    }

    @Override
    public void setIdOnServer(int idOnServer){
        mIdOnServer = idOnServer;
    }

    @Override
    public void setIdInDatabase(long idInDatabase) {mIdInDatabase = idInDatabase;}

    @Override
    public void setStatus(int status) {
        mStatus = status;
    }

    @Override
    public boolean equals(Object object) {
        boolean result = false;
        // Null passes this check, but super.equals returns false for null before any field is
        // read, so the result is false. Otherwise the objects are equal only when the base
        // settings match and status, server id and row id are all the same.
        if (object == null || HostDBModel.class.isInstance(object)) {
            HostDBModel equalsConnection = (HostDBModel) object;
            if (super.equals(equalsConnection) && equalsConnection.mStatus == this.mStatus &&
                    equalsConnection.mIdOnServer == this.mIdOnServer &&
                    equalsConnection.mIdInDatabase == this.mIdInDatabase) {
                result = true;
            }
        }
        return result;
    }
}
