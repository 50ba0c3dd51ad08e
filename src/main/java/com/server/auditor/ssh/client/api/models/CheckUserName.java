/*
 * Wraps the single boolean "result" of a username check and carries it through Android parcels.
 */
package com.server.auditor.ssh.client.api.models;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;

public class CheckUserName implements Parcelable {

    @SerializedName("result")
    private boolean mResult;

    public CheckUserName() {
    }

    public CheckUserName(Parcel in) {
        // The value travels as a one-element boolean array; readBooleanArray needs the array
        // length to match what writeToParcel wrote, so both sides must stay at one element.
        boolean[] booleens = new boolean[1];
        in.readBooleanArray(booleens);
        mResult = booleens[0];
    }

    public boolean getResult() {
        return mResult;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        boolean[] booleens = new boolean[] {mResult};
        dest.writeBooleanArray(booleens);
    }

    public static final Creator<CheckUserName> CREATOR = new Creator<CheckUserName>() {
        @Override
        public CheckUserName createFromParcel(Parcel in) {
            return new CheckUserName(in);
        }

        @Override
        public CheckUserName[] newArray(int size) {
            return new CheckUserName[size];
        }
    };
}
