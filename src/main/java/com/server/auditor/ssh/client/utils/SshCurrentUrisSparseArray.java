/*
 * Parcels as a count followed by key and value pairs. The private constructor reads them back in
 * the same order, so writeToParcel and that constructor must stay in step. Keys come out of keyAt
 * in ascending order, so each append on the reading side adds to the end.
 */
package com.server.auditor.ssh.client.utils;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.server.auditor.ssh.client.models.SshCurrentUriParameters;

/**
 * The open sessions by history id, with their display settings, parcelable so the service can
 * broadcast them.
 */
public class SshCurrentUrisSparseArray extends SparseArray<SshCurrentUriParameters> implements Parcelable {

    public SshCurrentUrisSparseArray() {
        super();
    }

    private SshCurrentUrisSparseArray(Parcel in) {
        int size = in.readInt();
        for (int i = 0; i < size; i++) {
            int key = in.readInt();
            // Uses the value class's loader so the parcel can resolve SshCurrentUriParameters when
            // it is read in another component.
            SshCurrentUriParameters value = in.readParcelable(SshCurrentUriParameters.class.getClassLoader());
            append(key, value);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The count is written first because the reading constructor needs it to know how many
        // pairs follow.
        dest.writeInt(size());
        for (int i = 0; i < size(); i++) {
            dest.writeInt(keyAt(i));
            dest.writeParcelable(valueAt(i), flags);
        }
    }

    public static final Creator<SshCurrentUrisSparseArray> CREATOR = new Creator<SshCurrentUrisSparseArray>() {
        @Override
        public SshCurrentUrisSparseArray createFromParcel(Parcel in) {
            return new SshCurrentUrisSparseArray(in);
        }

        @Override
        public SshCurrentUrisSparseArray[] newArray(int size) {
            return new SshCurrentUrisSparseArray[size];
        }
    };
}
