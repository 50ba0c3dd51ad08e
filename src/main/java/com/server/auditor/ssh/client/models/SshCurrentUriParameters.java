/*
 * Holds one session's colour scheme, charset and font size, and implements Parcelable so it can be
 * written into a Parcel and rebuilt from one. The private Parcel constructor must read the fields
 * in the same order that writeToParcel writes them.
 */
package com.server.auditor.ssh.client.models;

import android.os.Parcel;
import android.os.Parcelable;

public class SshCurrentUriParameters implements Parcelable {
    private String mColorScheme;
    private int mFontSize = -1;
    private String mCharset;

    private SshCurrentUriParameters(Parcel in) {
        mColorScheme = in.readString();
        // The read order (scheme, font size, charset) matches writeToParcel; changing one side
        // without the other shifts every field.
        mFontSize = in.readInt();
        mCharset = in.readString();
    }

    public SshCurrentUriParameters(String colorScheme, String charset, int fontSize) {
        mColorScheme = colorScheme;
        mCharset = charset;
        mFontSize = fontSize;
    }

    public String getColorScheme() {
        return mColorScheme;
    }

    public int getFontSize() {
        return mFontSize;
    }

    public String getCharset() {
        return mCharset;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the written data holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mColorScheme);
        dest.writeInt(mFontSize);
        dest.writeString(mCharset);
    }

    /**
     * Android looks up this field by the name CREATOR when it rebuilds objects from a Parcel.
     */
    public static final Creator<SshCurrentUriParameters> CREATOR = new Creator<SshCurrentUriParameters>() {
        @Override
        public SshCurrentUriParameters createFromParcel(Parcel in) {
            return new SshCurrentUriParameters(in);
        }

        @Override
        public SshCurrentUriParameters[] newArray(int size) {
            return new SshCurrentUriParameters[size];
        }
    };
}
