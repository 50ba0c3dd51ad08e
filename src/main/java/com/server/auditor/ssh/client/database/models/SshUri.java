/*
 * Wraps an ssh URI with its database row id and converts it to and from a Cursor row,
 * ContentValues and a Parcel. The row stores host, port and username as separate columns, and the
 * Cursor constructor joins them back into a URI through SshUtils.makeSshUri.
 */
package com.server.auditor.ssh.client.database.models;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.server.auditor.ssh.client.interfaces.ContentValuesable;
import com.server.auditor.ssh.client.utils.SshUtils;

import java.net.URI;

public class SshUri implements ContentValuesable, Parcelable {

    private URI mUri;
    private long mId;

    public SshUri(URI uri, long id) {
        mUri = uri;
        mId = id;
    }

    public SshUri(URI uri) {
        // An id of -1 marks a URI not yet stored in the database.
        this(uri, -1);
    }

    public SshUri(Parcel in) {
        mUri = (URI) in.readSerializable();
        mId = in.readLong();
    }

    public SshUri(Cursor c) {
        String host = c.getString(c.getColumnIndex("host"));
        String user = c.getString(c.getColumnIndex("username"));
        int port = c.getInt(c.getColumnIndex("port"));
        mUri = SshUtils.makeSshUri(user, host, port);
        mId = c.getLong(c.getColumnIndex("_id"));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        // The id is not written, so the database assigns or keeps "_id"; a URI without a port
        // gives -1 from getPort, and one without user info stores a null username.
        cv.put("host", mUri.getHost());
        cv.put("port", mUri.getPort());
        cv.put("username", mUri.getUserInfo());
        return cv;
    }

    public URI getURI() {
        return mUri;
    }

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    public void setURI(URI uri) {
        mUri = uri;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The URI travels as a Serializable; the Parcel constructor reads it and then the id in
        // this same order.
        dest.writeSerializable(getURI());
        dest.writeLong(getId());
    }

}
