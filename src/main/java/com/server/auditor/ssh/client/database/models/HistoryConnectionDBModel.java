/*
 * Maps one connection history row between a database cursor, ContentValues and plain fields: a row
 * id, the id of the connected uri and a datetime string. The datetime may stay null, and then it
 * is not written, while getDate and getTime return null.
 */
package com.server.auditor.ssh.client.database.models;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;

import com.server.auditor.ssh.client.interfaces.ContentValuesable;

public class HistoryConnectionDBModel implements ContentValuesable{

    private String mDatetime;
    private long mUriId;
    private long mId;

    public HistoryConnectionDBModel(long uriId, String datetime){
        setDatetime(datetime);
        setConnectionId(uriId);
    }

    public HistoryConnectionDBModel(long uriId){
        setConnectionId(uriId);
        mDatetime = null;
    }

    @SuppressLint("DefaultLocale")
    public HistoryConnectionDBModel(Cursor c){
        setId(c.getInt(c.getColumnIndex("_id")));
        setDatetime(c.getString(c.getColumnIndex("datetime")));
        // uri_id is read with getInt, so it is narrowed to int before it is stored in the long
        // field.
        setConnectionId(c.getInt(c.getColumnIndex("uri_id")));
    }

    @Override
    public ContentValues toContentValues() {
        ContentValues cv = new ContentValues();
        cv.put("uri_id", mUriId);
        // A null datetime leaves the column out of the values instead of writing null, and _id is
        // never written.
        if(mDatetime != null){
            cv.put("datetime", mDatetime);
        }
        return cv;
    }

    public long getConnectionId(){
        return mUriId;
    }

    public void setConnectionId(long connectionId){
        mUriId = connectionId;
    }

    public String getDatetime() {
        return mDatetime;
    }

    public void setDatetime(String datetime) {
        mDatetime = datetime;
    }

    /**
     * Splits on single spaces, so a value "D T" gives "D" here and "T" from getTime.
     */
    public String getDate(){
        return mDatetime == null ? null : mDatetime.split(" ")[0];
    }

    public String getTime(){
        return mDatetime == null ? null : mDatetime.split(" ")[1];
    }

    public long getId() {
        return mId;
    }

    public long getUriId() {
        return mUriId;
    }

    public void setId(long id) {
        this.mId = id;
    }
}
