/*
 * Carries a snippet's script text and id, and flattens them into an Android Parcel and back
 * through CREATOR.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SnippetItem implements Parcelable {

    private String mScript;
    private int mId;

    public SnippetItem(String script, int id) {
        mScript = script;
        mId = id;
    }

    /**
     * Reads the string first, then the int, in the same order writeToParcel writes them. Changing
     * one order without the other scrambles the fields.
     */
    public SnippetItem(Parcel in) {
        mScript = in.readString();
        mId = in.readInt();
    }

    public static final Parcelable.Creator<SnippetItem> CREATOR
            = new Parcelable.Creator<SnippetItem>() {
        public SnippetItem createFromParcel(Parcel in) {
            return new SnippetItem(in);
        }

        public SnippetItem[] newArray(int size) {
            return new SnippetItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mScript);
        dest.writeInt(mId);
    }

    public String getScript() {
        return mScript;
    }

    public int getId() {
        return mId;
    }
}
